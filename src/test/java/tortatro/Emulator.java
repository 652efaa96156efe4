/*
 * Test base that starts GameServerStub and the MIDlet in MicroEmulator's Headless launcher, once
 * per JVM. The tests then drive GameState.instance by calling keyPressed and waiting for frames.
 * Helpers reset to the offline login dialog, register and log in through the dialogs, close
 * message screens and read the passwords the stub prints as SMS lines. Static state is shared by
 * every test in the JVM, so each begins with offline().
 */
package tortatro;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.app.Headless;

/**
 * Starts the game server stand-in and, once per test JVM, the real MIDlet in MicroEmulator's
 * Headless launcher, the way the emulator does; the tests then drive GameState.instance by keys.
 */
public abstract class Emulator {

	protected static GameServerStub server;

	private static final ByteArrayOutputStream SMS = new ByteArrayOutputStream();

	protected static synchronized void start() throws Exception {
		// With the method synchronized, later calls return at once, so the server and the MIDlet
		// start only once per JVM.
		if (server != null) {
			return;
		}
		server = new GameServerStub(0, new PrintStream(SMS, true, "UTF-8"));
		File jad = File.createTempFile("tortatro", ".jad");
		jad.deleteOnExit();
		// Both properties point at the stub's address.
		Files.write(jad.toPath(), ("MIDlet-Name: tortatro\nMIDlet-Version: 2.1\nMIDlet-Vendor: tortatro\n"
				+ "MIDlet-1: tortatro,,tortatro.GameMidlet\nGame-Server: " + address() + "\nCarrier-Proxy: "
				+ address() + "\n").getBytes("UTF-8"));
		// The 176x208 device matches the area GameState paints; "--rms memory" keeps the record
		// store in memory.
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "--resizableDevice", "176",
				"208", "tortatro.GameMidlet", "--propertiesjad", jad.getPath() });
		waitFor("the login dialog", () -> GameState.instance != null && GameState.screen == 2
				&& current() == GameState.instance);
	}

	protected static Displayable current() {
		return Display.getDisplay(GameMidlet.midlet).getCurrent();
	}

	protected static String address() {
		return "127.0.0.1:" + server.getPort();
	}

	protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		// Polls every 20 ms and fails the test after 20 seconds.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** One key press, handled by the next frame. */
	protected static void press(int... keys) throws InterruptedException {
		for (int key : keys) {
			GameState.instance.keyPressed(key);
			// keyStates is back to 0 once the frame loop has taken the key; sleeping two frames
			// then lets update act on it before the next key.
			waitFor("the frame to take the key", () -> GameState.keyStates == 0);
			Thread.sleep(GameState.FRAME_TIME * 2);
		}
	}

	protected static void type(String digits) throws InterruptedException {
		for (char digit : digits.toCharArray()) {
			// KEY_NUM0 to KEY_NUM9 equal the codes of '0' to '9', so each character is the digit's
			// key code.
			press(digit);
		}
	}

	/** Back to the login dialog with no connection, as after a fresh start. */
	protected static void offline() throws Exception {
		// a thread that the shutdown interrupts fails once: that is no first failure to fall back on
		PollingConnection.firstRun = false;
		Thread sender = GameData.senderThread;
		Thread receiver = GameData.receiverThread;
		PollingConnection.shutdown();
		// Joins both old threads, up to 5 seconds each, so neither acts on the state reset below.
		for (Thread thread : new Thread[] { sender, receiver }) {
			if (thread != null) {
				thread.join(5000);
			}
		}
		GameData.state = 0;
		GameData.nextState = 0;
		GameData.waiting = false;
		GameState.screenMode = 1;
		GameMidlet.returnToTitle();
		GameState.setScreen((byte) 2);
		waitFor("the canvas", () -> current() == GameState.instance);
	}

	/** Registers phone through the register dialog and returns the password of its SMS. */
	protected static String register(String phone) throws Exception {
		offline();
		LoginInput dialog = new LoginInput("注册");
		GameState.dialog = dialog;
		GameState.phoneNumber = phone;
		// Focus 3 with a confirm press sends the register request instead of a login.
		dialog.focus = 3;
		press(-5);
		// The registration's reply brings a message, which is closed first.
		dismissMessage();
		// update opens the fresh login dialog once the reply clears waiting.
		waitFor("the fresh login dialog", () -> GameState.dialog != dialog);
		return sms(phone);
	}

	/** Confirms the login dialog with phone and password in proxy mode, and waits until online. */
	protected static void login(String phone, String password, int mode) throws Exception {
		offline();
		confirmLogin(phone, password, mode);
	}

	protected static void confirmLogin(String phone, String password, int mode) throws Exception {
		GameState.phoneNumber = phone;
		GameState.password = password;
		PollingConnection.proxyMode = (byte) mode;
		GameState.dialog.focus = 4;
		press(-5);
		// setState(3) sets both after the accepting C2 reply.
		waitFor("the online screen", () -> GameState.screen == 3 && GameData.state == 3);
	}

	/** Waits for a MessageScreen, returns its text and closes it by a key. */
	protected static String dismissMessage() throws Exception {
		waitFor("a message", () -> GameMidlet.messageScreen != null && current() == GameMidlet.messageScreen);
		String text = GameMidlet.messageScreen.text;
		// '5' is not CONFIRM, so even a type-4 message sends no answer.
		GameMidlet.messageScreen.keyPressed('5');
		waitFor("the canvas", () -> current() == GameState.instance);
		return text;
	}

	/** The password in the latest SMS to phone. */
	protected static String sms(String phone) throws Exception {
		// The last match wins, so a repeated registration yields the newest password; no match
		// gives null.
		Matcher m = Pattern.compile("SMS to " + phone + ": \\D*(\\d{6})").matcher(SMS.toString("UTF-8"));
		String password = null;
		while (m.find()) {
			password = m.group(1);
		}
		return password;
	}
}
