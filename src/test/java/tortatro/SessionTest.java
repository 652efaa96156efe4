/*
 * Drives registration, login, polling, the number dialog, relogin, every proxy mode, proxy
 * fallback and the idle timeout through the emulator's screens and keys, then checks the static
 * state in GameState, GameData and PollingConnection. Before each test the emulator is started and
 * a new phone number is taken, so no two tests in one run register the same number.
 */
package tortatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;

public class SessionTest extends Emulator {

	/**
	 * JUnit creates a new instance for each test, so the counter must be static. The first test
	 * gets 13900001001, the second 13900001002.
	 */
	private static int phones = 0;

	private String phone;

	@Before
	public void startOffline() throws Exception {
		start();
		phone = "1390000" + (1000 + ++phones);
	}

	@Test
	public void registerByKeysThenLoginByKeysGoesOnlineAndIsRemembered() throws Exception {
		GameState.password = "";
		offline();
		GameMidlet.showMenu();
		// Passes the menu's select command directly, just as a key press would, choosing item 1,
		// which the test expects to open the register dialog on the game canvas.
		GameMidlet.menuScreen.setSelectedIndex(1, true);
		GameMidlet.menuScreen.commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, GameMidlet.menuScreen);
		waitFor("the register dialog", () -> current() == GameState.instance);
		LoginInput registerDialog = GameState.dialog;
		type(phone);
		press(-2, -2, -5, -2, -5); // direct connection, then confirm
		// The direct connection chosen in the dialog is proxy mode 1.
		assertEquals(1, PollingConnection.proxyMode);
		assertTrue(dismissMessage().contains(phone));
		// The register and login dialogs are different LoginInput objects, so a changed reference
		// shows that the login dialog has replaced the register dialog.
		waitFor("the login dialog", () -> GameState.dialog != registerDialog);
		assertEquals(phone, GameState.dialog.text);
		String password = sms(phone);
		assertEquals(4, GameState.dialog.focus); // a full phone number puts focus on confirm
		// The three -1 presses move focus away from confirm (4) to the place where the password is
		// typed. The two -5 presses then submit it.
		press(-1, -1, -1);
		type(password);
		press(-5, -5);
		waitFor("the online screen", () -> GameState.screen == 3 && GameState.screenMode == 9);
		assertEquals(3, GameData.state);
		// Player ids handed out by the server in this setup start at 10001.
		assertTrue(GameState.player.id > 10000);
		assertEquals(1, Math.abs(PollingConnection.sessionPrefixFlag)); // the session id goes first
		assertNotNull(GameData.handshake);
		assertNotNull(GameState.portrait);
		assertEquals("badge", GameState.selectedResource);
		// the accepted login is stored and fills the next login dialog
		offline();
		// With both fields cleared, a new LoginInput has to restore the number and password from
		// storage. It also puts focus on confirm, as it does for any full number.
		GameState.phoneNumber = "";
		GameState.password = "";
		LoginInput dialog = new LoginInput("登录");
		assertEquals(phone, dialog.text);
		assertEquals(password, GameState.password);
		assertEquals(4, dialog.focus);
		assertEquals(1, PollingConnection.proxyMode);
	}

	@Test
	public void aWrongPasswordShowsTheServersMessage() throws Exception {
		String password = register(phone);
		offline();
		GameState.phoneNumber = phone;
		// Picks whichever of the two six-digit strings differs from the real password, so the
		// login fails even if registration happened to issue 000000.
		GameState.password = password.equals("000000") ? "111111" : "000000";
		// Focus 4 is confirm, so a single -5 submits the number and password placed directly in
		// GameState.
		GameState.dialog.focus = 4;
		press(-5);
		assertEquals("密码错误", dismissMessage());
		assertEquals(2, GameState.screen);
	}

	@Test
	public void pollingBringsTheNicknamePromptAndTheAnswerComesBackAsWelcome() throws Exception {
		login(phone, register(phone), 1);
		waitFor("the prompt", () -> current() == MessageScreen.inputForm && MessageScreen.inputForm != null);
		((TextField) MessageScreen.inputForm.get(0)).setString("小明");
		GameMidlet.messageScreen.commandAction(new Command("确定", Command.OK, 1), MessageScreen.inputForm);
		assertEquals("欢迎你，小明！", dismissMessage().trim());
		// polling goes on every 2.5 s
		long answered = PollingConnection.lastActivityTime;
		waitFor("two more polls", () -> PollingConnection.lastActivityTime > answered + 3000);
	}

	@Test
	public void theNumberDialogLooksUpAPortraitAndRightSoftOpensTheMenu() throws Exception {
		login(phone, register(phone), 4);
		press(-5);
		assertNotNull(GameState.dialog);
		type("10001");
		press(-5);
		assertNull(GameState.dialog);
		waitFor("the portrait", () -> PortraitLoader.loaded);
		assertEquals("10001", PortraitLoader.pendingName);
		assertEquals(32, PortraitLoader.image.getWidth());
		press(-7);
		waitFor("the menu", () -> current() == GameMidlet.menuScreen);
	}

	@Test
	public void aReloginReplyLogsInAgainByItself() throws Exception {
		login(phone, register(phone), 1);
		// The session is replaced with one the server never issued and the session-first flag is
		// set. The next poll should draw a relogin reply, and the client should get a new session
		// without going back to the login dialog (screen stays 3).
		GameData.sessionId = "999";
		PollingConnection.sessionPrefixFlag = 1;
		waitFor("the new session", () -> !GameData.sessionId.equals("999") && GameData.state == 3);
		assertEquals(1, GameState.disconnectReason);
		assertEquals(3, GameState.screen);
	}

	@Test
	public void everyProxyModeCarriesALogin() throws Exception {
		String password = register(phone);
		// Mode 3 comes last because it is the only mode that starts a receiver thread, and the
		// shutdown check after the loop needs that thread.
		for (int mode : new int[] { 0, 1, 2, 4, 3 }) {
			login(phone, password, mode);
			assertEquals(mode, PollingConnection.proxyMode);
			assertEquals(mode == 3, GameData.receiverThread != null);
		}
		// shutdown stops the threads and leaves the online screen
		Thread sender = GameData.senderThread;
		Thread receiver = GameData.receiverThread;
		PollingConnection.shutdown();
		// Each join waits at most 5 s, so a thread that keeps running makes the assertion fail
		// instead of hanging the test.
		sender.join(5000);
		receiver.join(5000);
		assertTrue(!sender.isAlive() && !receiver.isAlive());
		assertEquals(2, GameState.screen);
		assertEquals(0, GameData.state);
	}

	@Test
	public void aClosedProxyFallsBackToTheSocketWithAReceiver() throws Exception {
		String password = register(phone);
		try (ServerSocket closed = new ServerSocket(0)) {
			// Points the proxy at a port that was just closed, so the first login with mode 0
			// cannot reach it. The finally block restores the real address so later tests are not
			// affected.
			PollingConnection.proxyAddress = "127.0.0.1:" + closed.getLocalPort();
		}
		offline();
		PollingConnection.firstRun = true;
		try {
			confirmLogin(phone, password, 0);
			assertEquals(GameData.defaultProxyMode, PollingConnection.proxyMode);
			assertNotNull(GameData.receiverThread);
		} finally {
			PollingConnection.proxyAddress = address();
		}
	}

	@Test
	public void anIdleQueueShutsDownAndShowsTheTimeOutNotice() throws Exception {
		offline();
		PollingConnection idle = new PollingConnection(true);
		// Makes the last activity 180000 ms (3 minutes) old before queuing the polls, so the queue
		// counts as idle and an Alert notice is expected.
		PollingConnection.lastActivityTime = System.currentTimeMillis() - 180000L;
		for (int i = 0; i < 4; i++) {
			idle.enqueue("Cpoll&1&", false);
		}
		waitFor("the notice", () -> current() instanceof Alert);
	}
}
