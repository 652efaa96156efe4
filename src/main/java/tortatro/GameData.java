/*
 * Drives the connection through its states. setState starts the sender thread on 4, and also a
 * receiver thread in proxy mode 3. It queues the login on 7, and on 3 it builds the handshake,
 * saves the login and opens the online screen. Network code hands a state to nextState for the
 * frame loop to apply, and the reply handlers fill sessionId and resources. split cuts the
 * '&'-separated text that Request.dispatch walks.
 */
package tortatro;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * The session: its state, the network threads, the session id and what the replies brought.
 * States: 4 connect, 7 log in, 3 online.
 */
public final class GameData {
	/**
	 * setState writes it last, after the step for the new state has run, so that step still sees
	 * the old state, as the check for 3 on a reconnect needs.
	 */
	protected static byte state;

	/** Set by the network threads, applied and cleared by the frame loop. */
	protected static byte nextState;

	/**
	 * Set back to 0 when the online state is entered.
	 */
	protected static byte loginRetry;

	/** handleError's first failure falls back to a socket with a receiver thread. */
	protected static final byte defaultProxyMode = 3;

	/** Null until logged in; then the request that binds a newly opened socket to the player. */
	protected static String handshake;

	protected static String sessionId;

	protected static PollingConnection senderThread;

	protected static PollingConnection receiverThread;

	/** True while the canvas shows the "connecting" hint. */
	protected static boolean waiting;

	/** Resources from the replies, by name. */
	protected static Hashtable resources = new Hashtable();

	protected static final void setState(byte newState) {
		if (newState == 4) {
			PollingConnection.setServer(PollingConnection.serverAddress);
			if (senderThread == null) {
				senderThread = new PollingConnection(true);
				senderThread.start();
			}
			// Each thread is started once and reused by later connects while the field is
			// non-null.
			if (PollingConnection.proxyMode == 3 && receiverThread == null) {
				receiverThread = new PollingConnection(false);
				receiverThread.start();
			}
			// A reconnect while online keeps the session: the handshake tells the server whose
			// socket the new one is.
			if (state == 3) {
				return;
			}
		} else if (newState == 7) {
			PollingConnection.clearQueue(true);
			// senderThread must already exist here; setState(4) is what creates it.
			senderThread.enqueue(loginRequest(), false);
		} else if (newState == 3) {
			PollingConnection.sessionPrefixFlag = 1;
			Request request = new Request();
			request.setCommand("handshake");
			handshake = request.build(GameState.player.id);
			PollingConnection.sendPoll();
			loginRetry = 0;
			GameState.disconnectReason = 1;
			GameState.screenMode = 9;
			GameState.setScreen((byte) 3);
			// Saved on entering the online state, after the accepting reply, so the stored login
			// is one the server took.
			saveLogin();
		}
		state = newState;
	}

	/** The login request: phone, password, version and spreader code. */
	protected static final String loginRequest() {
		Request request = new Request();
		request.setCommand("login");
		request.addField(GameState.phoneNumber);
		request.addField(GameState.password);
		request.addField(GameMidlet.version);
		request.addField(GameMidlet.spreaderCode);
		return request.build(GameState.player.id);
	}

	/** Writes the accepted login to the "USER" record that GameState.loadRecord reads. */
	private static void saveLogin() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeUTF(GameState.phoneNumber);
			out.writeUTF(GameState.password);
			out.writeByte(GameState.connectionMode);
			byte[] record = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore("USER", true);
			// A new store gets record 1 from addRecord; later logins overwrite that record, which
			// loadRecord reads back.
			if (store.getNumRecords() == 0) {
				store.addRecord(record, 0, record.length);
			} else {
				store.setRecord(1, record, 0, record.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
			// Without a record the next start asks for the login again.
		}
	}

	/** The pieces of text between the separators, empty ones included. */
	protected static final String[] split(String text, char separator) {
		// "a&&" traces as "a", then "" between the separators, then "" after the last one, three
		// pieces; text without the separator gives a one-element array.
		Vector pieces = new Vector();
		int start = 0;
		int end;
		while ((end = text.indexOf(separator, start)) != -1) {
			pieces.addElement(text.substring(start, end));
			start = end + 1;
		}
		pieces.addElement(text.substring(start));
		String[] result = new String[pieces.size()];
		pieces.copyInto(result);
		return result;
	}

	protected static final void clearWaiting() {
		waiting = false;
	}

	/** Notice 10: the connection was idle too long and has been shut down. */
	protected static final void showNotice(int notice) {
		if (notice == 10) {
			GameMidlet.showAlert("网络超时，请重新登录", 3000);
		}
	}

	protected static final void storeResource(String name, byte[] data) {
		resources.put(name, data);
		// Marks the online screen's image stale; refresh clears the flag and decodes the selected
		// resource.
		GameState.refreshPending = true;
	}
}
