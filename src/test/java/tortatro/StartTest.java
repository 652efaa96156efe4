/*
 * Starts the MIDlet and checks that the login screen (2) is shown with both server and proxy
 * addresses set. A second startApp, as on resume, must keep the same GameState. A key press
 * reaching the dialog shows the frame loop is running, and menu item 2 ends the MIDlet.
 */
package tortatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest extends Emulator {

	@Test
	public void startShowsTheLoginDialogResumeKeepsTheLoopAndExitEndsTheMidlet() throws Exception {
		start();
		GameState game = GameState.instance;
		assertSame(game, current());
		assertEquals(2, GameState.screen);
		assertEquals(address(), PollingConnection.serverAddress);
		assertEquals(address(), PollingConnection.proxyAddress);
		GameMidlet.midlet.startApp();
		assertSame(game, GameState.instance);
		// the frame loop runs: it takes the keys
		press('1');
		assertEquals("1", GameState.dialog.text);

		GameMidlet.showMenu();
		waitFor("the menu", () -> current() == GameMidlet.menuScreen);
		GameMidlet.menuScreen.setSelectedIndex(2, true);
		GameMidlet.menuScreen.commandAction(List.SELECT_COMMAND, GameMidlet.menuScreen);
		// The test takes a null MIDlet context from the emulator bridge as proof that the MIDlet
		// has ended.
		assertNull(MIDletBridge.getMIDletContext(GameMidlet.midlet));
	}
}
