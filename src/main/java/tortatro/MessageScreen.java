/*
 * Shows one server message full-screen with its text wrapped to the width, and any key press ends
 * in GameMidlet.returnToTitle. For type 4 the constructor also builds inputForm, a 16-character
 * text field labelled with the message. Its commands reach GameMidlet.forwardKey as keys: OK as
 * CONFIRM, which onKey answers with an "answer" request carrying the typed text, and anything else
 * as 'z'.
 */
package tortatro;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

/**
 * A message from the server over the canvas; any key returns to the game. Type 4 asks for an
 * answer through inputForm, whose OK sends the typed text.
 */
public final class MessageScreen extends Canvas implements CommandListener {

	/** The answer form of the latest type-4 message. */
	protected static Form inputForm;

	/** The key that inputForm's OK forwards. */
	protected static final char CONFIRM = '\n';

	byte type;

	String text;

	public MessageScreen(byte type, String text) {
		this.type = type;
		this.text = text;
		setFullScreenMode(true);
		if (type == 4) {
			inputForm = new Form("");
			inputForm.append(new TextField(text, "", 16, TextField.ANY));
			inputForm.addCommand(new Command("确定", Command.OK, 1));
			inputForm.addCommand(new Command("返回", Command.BACK, 1));
			inputForm.setCommandListener(this);
		}
	}

	protected final void paint(Graphics g) {
		g.setColor(GameState.BACKGROUND);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0xFFFFFF);
		Font font = g.getFont();
		int lineStart = 0;
		int y = 8;
		// Wrapped by width, character by character, as the text has no spaces to break at.
		for (int i = 1; i <= text.length(); i++) {
			// At i == length the rest is drawn before substringWidth could read past the end.
			// Otherwise, on a 176-pixel screen with 12-pixel characters, the 14th character gives
			// 168 > 160, and the 13 before it are drawn.
			if (i == text.length() || font.substringWidth(text, lineStart, i + 1 - lineStart) > getWidth() - 16) {
				g.drawSubstring(text, lineStart, i - lineStart, 8, y, Graphics.TOP | Graphics.LEFT);
				lineStart = i;
				y += font.getHeight();
			}
		}
	}

	protected final void keyPressed(int keyCode) {
		// A negative key code becomes a large char that never equals CONFIRM.
		onKey((char) keyCode);
	}

	protected final void onKey(char key) {
		if (key == CONFIRM && type == 4) {
			Request request = new Request();
			request.setCommand("answer");
			request.addField(((TextField) inputForm.get(0)).getString());
			GameData.senderThread.enqueue(request.build(GameState.player.id), false);
		}
		GameMidlet.returnToTitle();
	}

	public final void commandAction(Command command, Displayable displayable) {
		GameMidlet.forwardKey(command.getCommandType() == Command.OK ? CONFIRM : 'z');
	}
}
