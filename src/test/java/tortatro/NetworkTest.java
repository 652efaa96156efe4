/*
 * Checks connection handling from a started emulator that has been taken offline: a server that
 * stops answering, an HTTP reply that ends before its stated length, and the request encoding. The
 * tests set PollingConnection's static fields (firstRun, serverUrl, proxyMode) directly, so each
 * field must be set before the call or poll that reads it.
 */
package tortatro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Before;
import org.junit.Test;

public class NetworkTest extends Emulator {

	@Before
	public void startOffline() throws Exception {
		start();
		offline();
	}

	@Test
	public void aLostConnectionWhileOnlineReturnsToTheLoginDialog() throws Exception {
		String phone = "13911112222";
		login(phone, register(phone), 1);
		PollingConnection.firstRun = false;
		// Binding port 0 takes a free port, and the try closes it at once, so serverUrl names a
		// local port where nothing listens and the next polls cannot connect.
		try (ServerSocket closed = new ServerSocket(0)) {
			PollingConnection.serverUrl = "http://127.0.0.1:" + closed.getLocalPort() + "/proxyserver";
		}
		waitFor("the lost connection", () -> GameState.screenMode == 0);
		assertEquals(1, GameState.disconnectReason);
		waitFor("the login dialog", () -> GameState.screen == 2 && GameState.screenMode == 1);
		assertNull(GameData.senderThread);
		assertEquals(0, GameData.state);
	}

	@Test
	public void aReplyCutShortOfItsLengthIsNotTaken() throws Exception {
		try (ServerSocket cut = new ServerSocket(0)) {
			new Thread(() -> {
				try (Socket s = cut.accept()) {
					// The body starts with the decimal length 40, then the encoded reply.
					// shutdownOutput ends the client's input after those bytes, and readAllBytes
					// holds the socket open until the client closes it.
					s.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n40".getBytes("US-ASCII"));
					s.getOutputStream().write(PollingConnection.encode("C3&1&cut short&"));
					s.shutdownOutput();
					s.getInputStream().readAllBytes();
				} catch (IOException e) {
					// the client went away
				}
			}).start();
			PollingConnection.proxyMode = 1;
			PollingConnection.serverUrl = "http://127.0.0.1:" + cut.getLocalPort() + "/proxyserver";
			// sendRequest only has to succeed; the reply is read by a separate connection, which
			// must return null instead of taking the short text.
			assertTrue(PollingConnection.sendRequest("Cpoll&1&"));
			assertNull(new PollingConnection(true).readResponse());
		}
	}

	@Test
	public void encodedRequestsDecodeAndStaySeparable() throws Exception {
		Request portrait = new Request();
		portrait.setCommand("portrait");
		portrait.addField("10001");
		Request answer = new Request();
		answer.setCommand("answer");
		answer.addField("小明 a-z");
		// Both requests use session 7, so message is "Cportrait&7&10001&Canswer&7&小明 a-z&". Each
		// build ends with '&', so the split yields seven tokens, the last one empty.
		String message = portrait.build(7) + answer.build(7);
		assertEquals(message, PollingConnection.decode(PollingConnection.encode(message)));
		assertArrayEquals(new String[] { "Cportrait", "7", "10001", "Canswer", "7", "小明 a-z", "" },
				GameData.split(message, '&'));
		// Replies that are too short are refused: the encoded "C1" decodes to null, and "C1"
		// padded with spaces to seven characters gives no payload.
		assertNull(PollingConnection.decode(PollingConnection.encode("C1")));
		assertNull(PollingConnection.extractPayload("C1     "));
	}
}
