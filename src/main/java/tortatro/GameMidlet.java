/*
 * Sets up the game from the application descriptor, then decides which screen the single Display
 * shows. startApp reads properties with fallbacks, passes the server and proxy addresses to
 * PollingConnection, and starts the game once. The static helpers then switch between the game
 * canvas, alerts, the menu and message screens. While a message is up they clear GameState.active
 * and the key state.
 */
package tortatro;

import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
	protected static GameMidlet midlet = null;

	protected static boolean started = false;

	private static Display display;
	
	protected static String version;
	protected static String spreaderCode;

	private static Random random = new Random();

	protected static MessageScreen messageScreen = null;
	static MenuScreen menuScreen = null;
	
	public final void startApp() {
		spreaderCode = this.getAppProperty("Spreader-Code");
		if (spreaderCode == null) {
			spreaderCode = "finger";
		}
		
		version = this.getAppProperty("MIDlet-Version");
		if (version == null) {
			version = "2.1";
		}

		// The game server and the carrier proxy come from the descriptor where it names them.
		String address = this.getAppProperty("Game-Server");
		if (address != null) {
			PollingConnection.serverAddress = address;
		}
		address = this.getAppProperty("Carrier-Proxy");
		if (address != null) {
			PollingConnection.proxyAddress = address;
		}

		// startApp runs again when the platform resumes the MIDlet, so the started flag keeps a
		// second game thread from being launched.
		if (!started) {
			startGame(this, new GameState());
		}
	}

	public final void pauseApp() {
	}

	public final void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}

	public final void startGame(GameMidlet owner, GameState game) {
		started = true;
		midlet = owner;
		GameState.initialize();

		display = Display.getDisplay(owner);
		display.numAlphaLevels();
		display.setCurrent(game);

		// The screen is set before the game thread starts, so the thread's first pass already sees
		// screen 2.
		GameState.setScreen((byte) 2);

		new Thread(game).start();
	}
	
	protected static final void showAlert(String message, int timeout) {
		Alert alert = new Alert("");
		alert.setString(message);
		alert.setTimeout(timeout);
		display.setCurrent(alert);
		if (GameState.screen == 3) {
			UiController.alertState = 1;
		}
	}

	protected static final void showMessage(byte messageType, String text) {
		GameState.active = false;
		GameState.keyStates = 0;
		messageScreen = new MessageScreen(messageType, text);
		// Type 4 shows the shared input form rather than the message screen itself, but the new
		// screen is still kept for forwardKey.
		if (messageType == 4) {
			display.setCurrent(MessageScreen.inputForm);
		} else {
			display.setCurrent(messageScreen);
		}
	}

	protected static final void forwardKey(char key) {
		if (messageScreen != null) {
			display.setCurrent(messageScreen);
			// 'z' only brings the message screen back to the display without feeding it a key.
			if (key != 'z') {
				messageScreen.onKey(key);
			}
		}
	}
	
	protected static final void showMenu() {
		if (menuScreen == null) {
			menuScreen = new MenuScreen();
		}
		display.setCurrent(menuScreen);
	}
	
	protected static final void returnToTitle() {
		GameState.active = true;
		UiController.redrawAll = true;
		display.setCurrent(GameState.instance);
		messageScreen = null;
	}
	
	protected static final int randomInt(int bound) {
		// Masking the sign bit keeps the value non-negative, so the result lies in 0 to bound-1; a
		// zero bound throws ArithmeticException.
		return (random.nextInt() & 0x7fffffff) % bound;
	}

	

}
