/*
 * Queues a "portrait" request for a typed player id and keeps that id, which the online screen
 * shows with the image once loaded is set.
 */
package tortatro;

import javax.microedition.lcdui.Image;

/**
 * Looks up another player's portrait. The reply embeds it as a resource named by the player id,
 * which PollingConnection.readResponse turns into image.
 */
public final class PortraitLoader {
	protected static String pendingName;

	protected static Image image;

	protected static boolean loaded;

	protected static final void load(String playerId) {
		pendingName = playerId;
		// Cleared first, so paint stops showing the previous lookup.
		loaded = false;
		Request request = new Request();
		request.setCommand("portrait");
		request.addField(playerId);
		GameData.senderThread.enqueue(request.build(GameState.player.id), false);
	}
}
