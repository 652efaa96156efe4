/*
 * An implicit list whose selection acts at once: exit destroys the MIDlet, while login and
 * register drop an online connection and put a fresh dialog on screen 2.
 */
package tortatro;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * The menu behind the dialogs' cancel and the online screen's right soft key.
 */
public final class MenuScreen extends List implements CommandListener {

	public MenuScreen() {
		super("菜单", List.IMPLICIT);
		append("登录", null);
		append("注册", null);
		append("退出", null);
		setCommandListener(this);
	}

	public final void commandAction(Command command, Displayable displayable) {
		int choice = getSelectedIndex();
		if (choice == 2) {
			GameMidlet.midlet.destroyApp(true);
			return;
		}
		// A dialog starts a new login, so the connection of the old one goes first.
		if (GameState.screenMode == 9) {
			PollingConnection.shutdown();
		}
		GameState.setScreen((byte) 2);
		if (choice == 1) {
			// Replaces the login dialog that setScreen just made; registerSent stays false, as
			// setScreen cleared it.
			GameState.dialog = new LoginInput("注册");
		}
		GameMidlet.returnToTitle();
	}
}
