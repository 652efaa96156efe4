/*
 * Builds one outgoing request string and hands the fields of a split reply on to GameData,
 * GameMidlet and GameState.
 */
package tortatro;

/**
 * One request to the game server, and the dispatch of its replies. A request is "C" + command word,
 * then the player id and the fields, each behind '&', and a closing '&' so that several queued
 * requests sent in one message stay separable. Replies are "C" + number with '&'-separated fields:
 * C1 nothing, C2 login accepted (session id, player id), C3 message (type, text), C4 log in again.
 */
public final class Request {

	private String command;

	private StringBuffer fields = new StringBuffer();

	protected final void setCommand(String command) {
		this.command = command;
	}

	protected final void addField(String field) {
		fields.append('&').append(field);
	}

	protected final String build(int id) {
		// setCommand("login"), fields "138" and "pw", then build(5) give "Clogin&5&138&pw&".
		return new StringBuffer().append('C').append(command).append('&').append(id).append(fields).append('&').toString();
	}

	/**
	 * Handles the replies in a split payload. Anything else, such as "C1" or the padding that
	 * keeps a short reply decodable, is passed over.
	 */
	protected static final void dispatch(String[] reply) {
		boolean handled = false;
		for (int i = 0; i < reply.length; i++) {
			// The length checks make a C2 or C3 without both its fields fall through to the
			// skipping branch.
			if (reply[i].equals("C2") && i + 2 < reply.length) {
				GameData.sessionId = reply[++i];
				// A player id that is not a number throws NumberFormatException out of dispatch.
				GameState.player.id = Integer.parseInt(reply[++i]);
				GameData.setState((byte) 3);
			} else if (reply[i].equals("C3") && i + 2 < reply.length) {
				byte type = Byte.parseByte(reply[++i]);
				GameMidlet.showMessage(type, reply[++i]);
			} else if (reply[i].equals("C4")) {
				GameState.disconnectReason = -100;
				// Left to the frame loop through nextState, which enters the log-in state there.
				GameData.nextState = 7;
			} else {
				continue;
			}
			handled = true;
		}
		// As readResponse does for replies that carry a resource.
		if (handled && GameState.screenMode != 2) {
			// In a match (screenMode 2) the waiting hint stays.
			GameData.clearWaiting();
		}
	}
}
