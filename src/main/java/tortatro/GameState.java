/*
 * The MIDlet's canvas. A frame thread applies the state left in GameData.nextState, takes the keys
 * keyPressed collected, runs update and repaints, then sleeps 50 ms. keyPressed folds device codes
 * into bits through keyBit, and isKeyPressed tests them against the frame's snapshot. Screen 2
 * passes keys to a LoginInput and, on confirm, connects through GameData and queues a login or
 * register request; screen 3 opens a number dialog for PortraitLoader. paint draws the screen and
 * a status line for waiting, retries and lost connections.
 */
package tortatro;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The game canvas and its frame loop. Screen 2 is the login or register dialog, screen 3 the
 * online screen with its number dialog for a portrait lookup.
 */
public final class GameState extends Canvas implements Runnable {

	protected static GameState instance;

	/**
	 * 2 or 3, set through setScreen, which also replaces the dialog.
	 */
	protected static byte screen;

	/** False while a MessageScreen is up. */
	protected static boolean active = true;

	/** Keys pressed since the last frame, one bit each in LoginInput's codes. */
	protected static int keyStates;

	/** True while the canvas is hidden. */
	protected static boolean paused;

	/**
	 * 0 or 1, switched by the login dialog and saved with the login by GameData.saveLogin.
	 */
	protected static byte connectionMode;
	protected static String phoneNumber;
	protected static String password;

	/** Character width << 5 | line height of the default font. */
	protected static int fontMetrics;

	protected static Player player = new Player();

	/** 1 offline, 9 online, 0 connection lost, 2 in a match. */
	protected static byte screenMode = 1;

	/**
	 * When the latest network error came; paint shows the notice while less than NOTICE_TIME has
	 * passed, and update times the lost-connection screen from it.
	 */
	protected static long errorTime;

	/** Frames of the "retrying" hint; below 0 the canvas shows the network error instead. */
	protected static int retryTick;

	/** 0 in a match, 1 otherwise, -100 when the server asks for a new login. */
	protected static int disconnectReason = 1;

	protected static Image portrait;

	/** Name of the type-1 resource shown on the online screen. */
	protected static String selectedResource;

	protected static boolean refreshPending;

	/** Screen 2's dialog, or the number dialog open on screen 3. */
	static LoginInput dialog;

	/** The keys this frame handles. */
	private static int frameKeys;

	private static int netError;

	/** The register request is out; a fresh login dialog follows its reply. */
	private static boolean registerSent;

	private static Image resourceImage;

	/** How long network trouble stays on the canvas. */
	protected static final int NOTICE_TIME = 3000;

	protected static final int FRAME_TIME = 50;

	protected static final int BACKGROUND = 0x303850;

	/**
	 * Each new canvas takes over instance, which ends the frame loop of an earlier one.
	 */
	public GameState() {
		instance = this;
		setFullScreenMode(true);
	}

	protected static final void initialize() {
		Font font = Font.getDefaultFont();
		// With a 12-pixel character and a 14-pixel height this packs 12 << 5 | 14 = 398; the
		// height fits only while it is below 32.
		fontMetrics = font.charWidth('中') << 5 | font.getHeight();
		LoginInput.labelImage = loadImage("/res/label.png");
		phoneNumber = "";
		password = "";
	}

	/** The frame loop; it ends when a newer GameState has replaced this one. */
	public final void run() {
		while (instance == this) {
			try {
				// The field is read and cleared before setState, so a state set during the call
				// waits for the next frame.
				if (GameData.nextState != 0) {
					byte next = GameData.nextState;
					GameData.nextState = 0;
					GameData.setState(next);
				}
				// The same lock as keyPressed, so a key pressed during the swap lands in this
				// frame or the next, never in neither.
				synchronized (GameState.class) {
					frameKeys = keyStates;
					keyStates = 0;
				}
				update();
				repaint();
				serviceRepaints();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				Thread.sleep(FRAME_TIME);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private void update() {
		if (screenMode == 0) {
			// The lost connection is shut down at once, so that no further failure renews
			// errorTime; the canvas says so for a while, then the player logs in again.
			if (GameData.senderThread != null) {
				PollingConnection.shutdown();
			}
			if (System.currentTimeMillis() - errorTime > NOTICE_TIME) {
				screenMode = 1;
				leaveScreen();
			}
			return;
		}
		// Nothing is handled while a MessageScreen or an alert covers the canvas.
		if (!active || UiController.alertState != 0) {
			return;
		}
		// The network thread may change the screen meanwhile: the dialog is read once.
		LoginInput input = dialog;
		if (screen == 2 && input != null) {
			input.handleInput();
			if (input.cancelled) {
				input.cancelled = false;
				GameMidlet.showMenu();
			} else if (input.finished) {
				// Login confirms on focus 4, register on focus 3.
				input.finished = false;
				GameData.waiting = true;
				GameData.setState((byte) 4);
				// Both paths run setState(4) first, which creates the sender thread the request is
				// queued on.
				if (input.focus == 4) {
					GameData.senderThread.enqueue(GameData.loginRequest(), false);
				} else {
					Request request = new Request();
					request.setCommand("register");
					request.addField(phoneNumber);
					request.addField(GameMidlet.version);
					request.addField(GameMidlet.spreaderCode);
					GameData.senderThread.enqueue(request.build(player.id), false);
					registerSent = true;
				}
			} else if (registerSent && !GameData.waiting) {
				// The reply has come: the player logs in with the password it announced.
				setScreen((byte) 2);
			}
		} else if (screen == 3) {
			if (input != null) {
				input.handleInput();
				// An empty number sends no lookup; the dialog closes either way.
				if (input.finished && input.text.length() > 0) {
					PortraitLoader.load(input.text);
				}
				if (input.finished || input.cancelled) {
					dialog = null;
				}
			} else if (isKeyPressed(8) || isKeyPressed(-6)) {
				dialog = new LoginInput("玩家ID");
			} else if (isKeyPressed(-7)) {
				GameMidlet.showMenu();
			}
		}
	}

	protected final void paint(Graphics g) {
		// The canvas is drawn as a fixed 176x208 area, whatever the display's size.
		g.setClip(0, 0, 176, 208);
		// The dialogs redraw their own areas; the online screen is drawn anew each frame.
		if (UiController.redrawAll || screen == 3) {
			UiController.redrawAll = false;
			g.setColor(BACKGROUND);
			g.fillRect(0, 0, 176, 208);
		} else {
			g.setColor(BACKGROUND);
			// Only the status strip from 190 to 208 is cleared, so an old status text goes without
			// a full redraw.
			g.fillRect(0, 190, 176, 18);
		}
		LoginInput input = dialog;
		g.setColor(0xFFFFFF);
		if (screen == 2 && input != null) {
			input.paint(g);
		} else if (screen == 3) {
			g.drawString("玩家ID: " + player.id, 4, 4, Graphics.TOP | Graphics.LEFT);
			if (portrait != null) {
				g.drawImage(portrait, 4, 24, Graphics.TOP | Graphics.LEFT);
			}
			if (resourceImage != null) {
				g.drawImage(resourceImage, 172, 24, Graphics.TOP | Graphics.RIGHT);
			}
			if (PortraitLoader.loaded) {
				g.drawString(PortraitLoader.pendingName, 88, 96, Graphics.TOP | Graphics.HCENTER);
				g.drawImage(PortraitLoader.image, 88, 116, Graphics.TOP | Graphics.HCENTER);
			}
			g.drawString("查询", 2, 206, Graphics.BOTTOM | Graphics.LEFT);
			g.drawString("菜单", 174, 206, Graphics.BOTTOM | Graphics.RIGHT);
			if (input != null) {
				input.paintDialog(g);
			}
		}
		g.setClip(0, 0, 176, 208);
		g.setColor(0xFFFF00);
		String status = null;
		if (screenMode == 0) {
			status = disconnectReason == 0 ? "对局连接中断" : "网络连接中断";
		} else if (System.currentTimeMillis() - errorTime < NOTICE_TIME) {
			// showNetError sets retryTick to -1; any value from 0 up is the retry hint.
			if (retryTick < 0) {
				status = "网络错误" + netError;
			} else {
				// The dots grow every fourth paint: ticks 1 to 3 show none, 4 to 7 one, 8 to 11
				// two, 12 to 15 three, and 16 starts over.
				status = "重试中" + "...".substring(0, ++retryTick / 4 % 4);
			}
		} else if (GameData.waiting) {
			status = "连接中...";
		}
		if (status != null) {
			g.drawString(status, 88, 206, Graphics.BOTTOM | Graphics.HCENTER);
		}
	}

	protected final void keyPressed(int keyCode) {
		int key = keyCode;
		// -8 becomes key 1; digits and the soft keys -6 and -7 keep their codes; any other key
		// goes by its game action, UP and LEFT both to 2, and a key with no mapped action is
		// dropped.
		if (keyCode == -8) {
			key = 1;
		} else if ((keyCode < KEY_NUM0 || keyCode > KEY_NUM9) && keyCode != -6 && keyCode != -7) {
			int action = getGameAction(keyCode);
			if (action == UP || action == LEFT) {
				key = 2;
			} else if (action == RIGHT) {
				key = 3;
			} else if (action == DOWN) {
				key = 4;
			} else if (action == FIRE) {
				key = 8;
			} else {
				return;
			}
		}
		synchronized (GameState.class) {
			keyStates |= keyBit(key);
		}
	}

	protected final void showNotify() {
		paused = false;
		UiController.alertState = 0;
		UiController.redrawAll = true;
	}

	/** A display that shows the canvas again while it is current hides it afterwards: it stays shown. */
	protected final void hideNotify() {
		paused = !isShown();
	}

	/** Bits 1..8 for the dialog keys, 10..19 for the digits, 21 and 22 for the soft keys. */
	protected static final int keyBit(int key) {
		if (key < 0) {
			// -6 gives 1 << 21 and -7 gives 1 << 22; the digit '5', code 53, gives 1 << (53 - 48 +
			// 10) = 1 << 15.
			return 1 << (15 - key);
		}
		return key < KEY_NUM0 ? 1 << key : 1 << (key - KEY_NUM0 + 10);
	}

	protected static final boolean isKeyPressed(int key) {
		return (frameKeys & keyBit(key)) != 0;
	}

	protected static final void clearKeys() {
		keyStates = 0;
		frameKeys = 0;
	}

	/** 2 opens a fresh login dialog, 3 the online screen. */
	protected static final void setScreen(byte newScreen) {
		// Cleared on every screen change, so a pending register reply no longer reopens the
		// dialog.
		registerSent = false;
		dialog = newScreen == 2 ? new LoginInput("登录") : null;
		screen = newScreen;
		UiController.redrawAll = true;
	}

	/** Leaves the online screen, and the session with it, for the login dialog. */
	protected static final void leaveScreen() {
		// Writing state directly skips setState, so no thread is started or stopped here.
		GameData.state = 0;
		GameData.handshake = null;
		setScreen((byte) 2);
	}

	protected static final Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (Exception e) {
			return null;
		}
	}

	/** Reads phone number, password and connection mode from the record store, where there is one. */
	protected static final void loadRecord(String name) {
		try {
			// With create false, a store that does not exist throws; if a read fails part way, the
			// fields read before it keep their new values.
			RecordStore store = RecordStore.openRecordStore(name, false);
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
			phoneNumber = in.readUTF();
			password = in.readUTF();
			connectionMode = in.readByte();
			store.closeRecordStore();
		} catch (Exception e) {
			// No stored login yet: the dialog keeps what it has.
		}
	}

	protected static final void showNetError(int error) {
		netError = error;
		// -1 makes paint show "网络错误" and the error number instead of the retry dots.
		retryTick = -1;
		errorTime = System.currentTimeMillis();
	}

	/** A reply changed the resources: the selected one is decoded for the online screen. */
	protected static final void refresh() {
		refreshPending = false;
		// A missing entry clears the image; data that is not a decodable image makes createImage
		// throw out of refresh.
		byte[] data = (byte[]) GameData.resources.get(selectedResource == null ? "" : selectedResource);
		resourceImage = data == null ? null : Image.createImage(data, 0, data.length);
		UiController.redrawAll = true;
	}
}
