/*
 * Drives the running MIDlet through its login and register dialogs, the menu, message screens and
 * the status line. It sends key codes to the canvas and paints the canvas off screen. Each test
 * starts from the offline login dialog that offline() restores.
 */
package tortatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.Test;

public class DialogTest extends Emulator {

	@Before
	public void toLoginDialog() throws Exception {
		start();
		offline();
	}

	/**
	 * Paints on the test thread into a mutable image of the canvas's size; each paint also
	 * advances counters such as retryTick and scrollTick.
	 */
	private static Image paint() {
		Image image = Image.createImage(176, 208);
		GameState.instance.paint(image.getGraphics());
		return image;
	}

	/** Whether the status line at the bottom shows yellow text. */
	private static boolean statusShown() {
		int[] pixels = new int[176 * 18];
		paint().getRGB(pixels, 0, 176, 0, 190, 176, 18);
		for (int pixel : pixels) {
			// The alpha byte is masked off, so only the yellow that paint uses for the status
			// counts.
			if ((pixel & 0xFFFFFF) == 0xFFFF00) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void loginDialogChecksPhoneAndPasswordMovesFocusAndErases() throws Exception {
		LoginInput dialog = GameState.dialog;
		type("1380013800");
		press(-2);
		assertEquals(1, dialog.focus);
		type("12345");
		press(-2, -2, -2);
		assertEquals(4, dialog.focus);
		press(-5); // a 10-digit phone sends focus back to it
		assertEquals(0, dialog.focus);
		assertEquals("1380013800", dialog.text);
		type("09"); // the 12th digit is not taken
		assertEquals("13800138000", dialog.text);
		// -8 reaches the dialog as key 1 through keyPressed and erases the last digit.
		press(-8);
		assertEquals("1380013800", dialog.text);
		type("0");
		press(-2);
		assertEquals("12345", dialog.text);
		press(-2, -2, -2, -5); // a 5-character password sends focus back to it
		assertEquals(1, dialog.focus);
		type("6");
		// Confirming the six-character password stores it in GameState.password, and focus then
		// sits on 3.
		press(-5, -1);
		assertEquals("123456", GameState.password);
		assertEquals(3, dialog.focus);
		press(-5);
		// Confirming focus 3 sets the connection mode and proxyMode to 1; the next pair of presses
		// sets the mode back to 0.
		assertEquals(1, GameState.connectionMode);
		assertEquals(1, PollingConnection.proxyMode);
		press(-3, -5);
		assertEquals(0, GameState.connectionMode);
		paint();
		// The first soft-key press moves focus to 5, the second opens the menu.
		press(-7, -7);
		assertEquals(5, dialog.focus);
		waitFor("the menu", () -> current() == GameMidlet.menuScreen);
	}

	@Test
	public void menuOpensRegisterDialogWhoseNoticeScrollsAndWhichWantsElevenDigits() throws Exception {
		GameMidlet.showMenu();
		waitFor("the menu", () -> current() == GameMidlet.menuScreen);
		GameMidlet.menuScreen.setSelectedIndex(1, true);
		GameMidlet.menuScreen.commandAction(List.SELECT_COMMAND, GameMidlet.menuScreen);
		waitFor("the canvas", () -> current() == GameState.instance);
		LoginInput dialog = GameState.dialog;
		assertEquals(0, PollingConnection.proxyMode);
		int tick = UiController.scrollTick;
		paint();
		paint();
		// Masked with 255 because scrollTick wraps there.
		assertEquals((tick + 2) & 255, UiController.scrollTick);
		type("138");
		press(-2, -5);
		assertEquals(1, dialog.focus);
		assertEquals(0, GameState.connectionMode);
		// Without 11 digits the confirm sends focus back to the phone, and the same dialog stays
		// up.
		press(-2, -2, -5);
		assertEquals(0, dialog.focus);
		assertSame(dialog, GameState.dialog);
		press(-7, -7);
		waitFor("the menu", () -> current() == GameMidlet.menuScreen);
		GameMidlet.menuScreen.setSelectedIndex(0, true);
		GameMidlet.menuScreen.commandAction(List.SELECT_COMMAND, GameMidlet.menuScreen);
		waitFor("the canvas", () -> current() == GameState.instance);
		// a login dialog, which starts from the phone number typed so far
		assertTrue(GameState.dialog != dialog);
		assertEquals("138", GameState.dialog.text);
	}

	@Test
	public void messagesReturnToTheGameAndTheInputFormGoesBackToTheMessage() throws Exception {
		GameMidlet.showMessage((byte) 1, "这是一条很长的消息，它需要折行才能在屏幕上显示完整。");
		waitFor("the message", () -> current() == GameMidlet.messageScreen);
		// active is false while the message covers the canvas.
		assertEquals(false, GameState.active);
		Image image = Image.createImage(176, 208);
		GameMidlet.messageScreen.paint(image.getGraphics());
		dismissMessage();
		assertTrue(GameState.active);
		assertNull(GameMidlet.messageScreen);

		GameMidlet.showMessage((byte) 4, "请输入你的昵称");
		waitFor("the input form", () -> current() == MessageScreen.inputForm);
		// BACK takes the display from the form back to the message screen, which dismissMessage
		// then closes by a key.
		GameMidlet.messageScreen.commandAction(new Command("返回", Command.BACK, 1), MessageScreen.inputForm);
		dismissMessage();
	}

	@Test
	public void networkTroubleShowsOnTheCanvasForAWhile() throws Exception {
		assertEquals(false, statusShown());
		GameState.showNetError(0);
		GameMidlet.returnToTitle();
		assertTrue(statusShown());
		// Moving errorTime back by NOTICE_TIME makes the notice count as expired.
		GameState.errorTime -= GameState.NOTICE_TIME;
		assertEquals(false, statusShown());
		// The waiting hint then takes the status line.
		GameData.waiting = true;
		assertTrue(statusShown());
	}
}
