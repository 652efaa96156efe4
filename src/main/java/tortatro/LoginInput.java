/*
 * Runs a digit-entry form in one of three modes, picked by the title: mode 0 edits a phone number
 * and a password, mode 1 only a phone number, and mode 2 a single text field. Each handleInput
 * call turns key presses into digits, focus moves and commits into GameState.phoneNumber,
 * GameState.password and the shared connection mode. It ends by setting finished or cancelled. In
 * modes 0 and 1, focus walks the phone field, two connection-mode options, then the confirm and
 * cancel buttons. The paint methods draw the matching layout from the same focus and text.
 */
package tortatro;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LoginInput {


	public LoginInput(String title) {
		this.title = title;
		focus = 0;
		GameState.clearKeys();
		
		// The first title literal gives mode 0 and preloads the saved USER record, the second
		// gives mode 1 with connection mode reset to 0, and any other title gives mode 2.
		if (this.title.equals("登录")) {
			// inputImage is static and loaded once for all instances.
			if (inputImage == null) {
				inputImage = GameState.loadImage("/res/input.png");
			}
			mode = 0;
			GameState.loadRecord("USER");
			// Only two connection options exist, so a stored value above 1 is clamped before it is
			// copied to the connection.
			if (GameState.connectionMode > 1) {
				GameState.connectionMode = 1;
			}
			PollingConnection.proxyMode = GameState.connectionMode;
			// A stored phone number of 11 or more characters starts focus on the confirm button
			// instead of the phone field.
			if (GameState.phoneNumber.length() > 10) {
				focus = 4;
			}
			buffer.append(GameState.phoneNumber);
			text = GameState.phoneNumber;
		} else {
			if (this.title.equals("注册")) {
				if (inputImage == null) {
					inputImage = GameState.loadImage("/res/input.png");
				}
				
				GameState.connectionMode = PollingConnection.proxyMode = 0;
				mode = 1;
			} else {
				mode = 2;
			}
		}
	}
	
	public final void handleInput() {
		
		boolean backPressed = false;
		
		// Digits are accepted only while fewer than 11 are held, so input stops at 11 characters;
		// the else-if chain takes at most one digit per call.
		if (buffer.length() < 11) {
			
			if (GameState.isKeyPressed(Canvas.KEY_NUM0)) {
				buffer.append("0");
				text = buffer.toString();
			} else if (GameState.isKeyPressed(Canvas.KEY_NUM1)) {
				buffer.append("1");
				text = buffer.toString();
			} else if (GameState.isKeyPressed(Canvas.KEY_NUM2)) {
				buffer.append("2");
				text = buffer.toString();
			} else if (GameState.isKeyPressed(Canvas.KEY_NUM3)) {
				buffer.append("3");
				text = buffer.toString();
			} else if (GameState.isKeyPressed(Canvas.KEY_NUM4)) {
				buffer.append("4");
				text = buffer.toString();
			} else if (GameState.isKeyPressed(Canvas.KEY_NUM5)) {
				buffer.append("5");
				text = buffer.toString();
			} else if (GameState.isKeyPressed(Canvas.KEY_NUM6)) {
				buffer.append("6");
				text = buffer.toString();
			} else if (GameState.isKeyPressed(Canvas.KEY_NUM7)) {
				buffer.append("7");
				text = buffer.toString();
			} else if (GameState.isKeyPressed(Canvas.KEY_NUM8)) {
				buffer.append("8");
				text = buffer.toString();
			} else if (GameState.isKeyPressed(Canvas.KEY_NUM9)) {
				buffer.append("9");
				text = buffer.toString();
			}
		}

		// Key 1 deletes the last character and returns only when focus is on an editable field;
		// anywhere else backPressed falls through and moves focus back like key 2.
		if ((backPressed = GameState.isKeyPressed(1)) &&
				(mode == 2 || (mode == 0 && focus < 2) || (mode == 1 && focus == 0))) {
			int len;
			if ((len = buffer.length()) > 0) {
				buffer.deleteCharAt(len - 1);
				text = buffer.toString();
			}
			return;
		}

		if (mode != 2) {
			if (GameState.isKeyPressed(2) || backPressed) {
				
				if (focus > 0) {
					focus--;
					
					// Stepping back from password to phone saves the typed text as the password
					// before the buffer is reloaded.
					if (mode == 0 && focus == 0) {
						GameState.password = text;
					}
				}
				
				// The buffer is reset on each backward step so it holds the content of the field
				// now focused; option and button positions get an empty buffer.
				if (mode == 0) {
					buffer.setLength(0);
					if (focus == 0) {
						buffer.append(GameState.phoneNumber);
						text = buffer.toString();
					}
					if (focus == 1) {
						buffer.append(GameState.password);
						text = buffer.toString();
					}
				}
			}

			// Moving forward commits the field being left and preloads the next one; focus stops
			// at the cancel button, 5 in mode 0 and 4 in mode 1.
			if (GameState.isKeyPressed(4) || GameState.isKeyPressed(3)) {
				if (mode == 0) {
					if (focus == 0) {
						GameState.phoneNumber = text;
						buffer.setLength(0);
						buffer.append(GameState.password);
						text = GameState.password;
					}

					if (focus == 1) {
						GameState.password = text;
						buffer.setLength(0);
					}
					
					if (focus < 5) {
						++focus;
					}
				} else {

					if (focus == 0) {
						GameState.phoneNumber = text;
					}

					if (focus < 4) {
						++focus;
					}
				}
			}
		}
		
		// Without a confirm key (-6 or 8), only key -7 is handled. Its first press moves focus to
		// the cancel button, and a second press, or any press in mode 2, sets cancelled.
		if (!GameState.isKeyPressed(-6) && !GameState.isKeyPressed(8)) {
			if (GameState.isKeyPressed(-7)) {

				if (mode == 2) {
					cancelled = true;
				} else {
					if (mode == 0) {
						
						if (focus == 5) {
							cancelled = true;
						} else {
							focus = 5;
						}
					}

					if (mode == 1) {
						if (focus == 4) {
							cancelled = true;
						} else {
							focus = 4;
						}
					}
				}
			}

			return;
		}
		
		int length = buffer.length();
		
		// Confirm on an option picks the connection mode from the focus offset: mode 0 focus 2 or
		// 3 and mode 1 focus 1 or 2 both give 0 or 1.
		if (mode == 0 && (focus == 2 || focus == 3)) {
			GameState.connectionMode = PollingConnection.proxyMode = (byte) (focus - 2);
		} else {
			if (mode == 1 && (focus == 1 || focus == 2)) {
				GameState.connectionMode = PollingConnection.proxyMode = (byte) (focus - 1);
			} else {
				if ((mode == 0 && focus == 5) || (mode == 1 && focus == 4)) {
					cancelled = true;
				}
				
				// An empty buffer clears text without touching the stored field, so confirming an
				// empty field keeps the earlier value.
				if (length > 0) {
					text = buffer.toString();
					if (mode == 0) {
						if (focus == 0) {
							GameState.phoneNumber = text;
						} else if (focus == 1) {
							GameState.password = text;
						}

					} else if (mode == 1 && focus == 0) {
						GameState.phoneNumber = text;
					}
				} else {
					text = "";
				}

				if (mode == 2) {
					finished = true;
					
				} else {

					// Mode 0 finishes only with a phone of at least 11 characters and a password
					// of at least 6. Otherwise focus returns to the first failing field; a
					// 5-character password sends focus to 1 with it in the buffer.
					if (mode == 0 && focus == 4) {
						
						boolean phoneValid = false;
						
						if (GameState.phoneNumber != null && GameState.phoneNumber.length() >= 11) {
							phoneValid = true;
						}
						
						if (phoneValid && GameState.password != null && GameState.password.length() >= 6) {
							finished = true;
						} else {
							
							buffer.setLength(0);
							
							if (!phoneValid) {
								buffer.append(GameState.phoneNumber);
								text = GameState.phoneNumber;
								focus = 0;
							} else {
								buffer.append(GameState.password);
								text = GameState.password;
								focus = 1;
							}
						}

					} else {
						
						// Confirm on any other mode 0 position saves the current field and jumps
						// straight to the confirm button.
						if (mode == 0) {

							if (focus == 0) {
								GameState.phoneNumber = text;
							} else if (focus == 1) {
								GameState.password = text;
							}
							
							buffer.setLength(0);
							focus = 4;
						}
					}

					// Mode 1 finishes from its confirm button only with a phone of 11 or more
					// characters, otherwise it returns to the phone field; confirm elsewhere saves
					// the phone and jumps to that button.
					if (mode == 1 && focus == 3) {
						if (GameState.phoneNumber != null && GameState.phoneNumber.length() >= 11) {
							finished = true;
						} else {
							focus = 0;
						}
					} else {
						if (mode == 1) {
							GameState.phoneNumber = text;
							focus = 3;
						}
					}
				}
			}
		}
	}
	
	public final void paintDialog(Graphics g) {
		Draw.drawBox(33, 50, 100, 100, g);
		g.setColor(255, 255, 0);
		Draw.drawLine(41, 84, 16, true, g);
		Draw.drawLine(120, 84, 16, true, g);
		Draw.drawLine(43, 83, 78, false, g);
		Draw.drawLine(43, 99, 78, false, g);
		g.drawString(title, 43, 60, Graphics.TOP | Graphics.LEFT);
		g.drawString("取消", 103, 128, Graphics.TOP | Graphics.LEFT);
		g.drawString("确认", 41, 128, Graphics.TOP | Graphics.LEFT);
		// blinkTick runs 0 to 6, so the cursor bar is drawn once every seven paints.
		++blinkTick;
		if (blinkTick > 6) {
			blinkTick = 0;
		}
		if (blinkTick == 0) {
			g.drawString(text + "|", 48, 85, Graphics.TOP | Graphics.LEFT);
		} else {
			g.drawString(text, 48, 85, Graphics.TOP | Graphics.LEFT);
		}
		Draw.drawLine(33, 47, 100, false, g);
		Draw.drawLine(33, 50, 100, false, g);
		Draw.drawLine(33, 150, 100, false, g);
		Draw.drawLine(33, 50, 100, true, g);
		Draw.drawLine(131, 50, 100, true, g);
	}

	/**
	 * Draws the raw buffer rather than text, inside a frame 80 pixels wide and 16 high.
	 */
	public final void paintField(Graphics g, int x, int y) {
		
		++blinkTick;
		if (blinkTick > 6) {
			blinkTick = 0;
		}
		
		Draw.drawLine(x - 2, y + 1, 16, true, g);
		Draw.drawLine(x + 79, y + 1, 16, true, g);
		
		Draw.drawLine(x, y, 80, false, g);
		Draw.drawLine(x, y + 16, 80, false, g);
		
		if (blinkTick == 0) {
			g.drawString(buffer.toString() + "|", x + 2, y, Graphics.TOP | Graphics.LEFT);
		} else {
			g.drawString(buffer.toString(), x + 2, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	public final void paint(Graphics g) {
		int length = 0;
		int lineY = 0;
		if (mode == 0) {
			g.drawImage(inputImage, 24, 60, Graphics.TOP | Graphics.LEFT);
			if (focus == 0) {

				this.paintText(g, 55, 67);
				
				// Typed passwords hold at most 11 characters, which the asterisk strings cover, so
				// one asterisk is shown per character.
				if (!GameState.password.equals("")) {
					g.drawSubstring("************", 0, GameState.password.length(), 56, 90, Graphics.TOP | Graphics.LEFT);
				}
			} else if (focus == 1) {
				
				if (GameState.phoneNumber != null) {
					g.drawString(GameState.phoneNumber, 56, 67, Graphics.TOP | Graphics.LEFT);
				}

				this.paintText(g, 55, 89);
			} else {
				if (GameState.phoneNumber != null) {
					g.drawString(GameState.phoneNumber, 56, 67, Graphics.TOP | Graphics.LEFT);
				}
				if (!GameState.password.equals("")) {
					g.drawSubstring("***********", 0, GameState.password.length(), 56, 90, Graphics.TOP | Graphics.LEFT);
				}

			}
			this.paintButtons(g, 24, 60);
			g.setColor(0);
			drawSprite(g, 37, 134, 0);
			drawSprite(g, 112, 134, 6);
		} else {
			if (mode == 1) {
				// The clipped draws place pieces of inputImage above and beside a filled panel to
				// build the taller mode 1 frame, restoring the full 176x208 clip afterwards.
				g.setClip(0, 0, 176, 208);
				g.drawImage(inputImage, 24, 75, Graphics.TOP | Graphics.LEFT);
				g.setColor(14077349);
				g.fillRect(24, 20, 127, 76);
				g.setClip(24, 15, 127, 6);
				g.drawImage(inputImage, 24, 15, Graphics.TOP | Graphics.LEFT);
				g.setClip(28, 101, 30, 22);
				g.drawImage(inputImage, 0, 96, Graphics.TOP | Graphics.LEFT);
				g.setClip(0, 0, 176, 208);
				
				String notice = "请输入真实手机号，密码将通过短信发送到该号码，完全免费注册，承诺不会被用作任何其他用途";
				length = notice.length();
				// fontMetrics packs the character width in bits 5-9 and the line height in bits
				// 0-4. With a width field of 10, charsPerLine is 128/10 = 12, and a 43-character
				// notice gets lineCount 4.
				int charsPerLine = 128 / (GameState.fontMetrics >> 5 & 31);
				int lineCount = length / charsPerLine + (length % charsPerLine == 0 ? 0 : 1);
				byte lineHeight = (byte) (GameState.fontMetrics & 31);
				byte visibleLines = (byte) (70 / lineHeight);
				byte firstLine = 1;
				lineY = 18;
				g.setColor(0);
				g.setClip(28, 18, 126, 70);
				UiController.scrollTick = ++UiController.scrollTick & 255;
				// scroll the notice page by page when it does not fit the box
				if (lineCount > visibleLines) {
					if (UiController.scrollTick < 84) {
						firstLine = 1;
						// Near each phase's end the text slides up one pixel on every even tick;
						// with lineHeight 12 that covers even ticks 62 to 82, 11 pixels.
						if (UiController.scrollTick > 85 - lineHeight - lineHeight && (UiController.scrollTick & 1) == 0) {
							--lineY;
						}
					} else {
						if (UiController.scrollTick < 168) {
							firstLine = 2;
							if (UiController.scrollTick > 169 - lineHeight - lineHeight && (UiController.scrollTick & 1) == 0) {
								--lineY;
							}
						} else {
							firstLine = 3;
						}
					}
				}

				// At most visibleLines lines are drawn from firstLine; the last line uses
				// substring to the end because it may hold fewer than charsPerLine characters.
				for (int line = firstLine; line <= lineCount && line - firstLine < visibleLines; lineY += lineHeight) {

					if (line * charsPerLine > length) {
						g.drawString(notice.substring(line * charsPerLine - charsPerLine), 28, lineY, Graphics.TOP | Graphics.LEFT);
					} else {
						g.drawSubstring(notice, line * charsPerLine - charsPerLine, charsPerLine, 28, lineY, Graphics.TOP | Graphics.LEFT);
					}
					++line;
				}

				g.setClip(0, 0, 176, 208);
				g.drawString("手机号:", 28, 85, Graphics.TOP | Graphics.LEFT);
				g.setColor(16777215);
				if (focus == 0) {

					this.paintText(g, 31, 102);
				} else {
					if (GameState.phoneNumber != null) {
						g.drawString(GameState.phoneNumber, 32, 102, Graphics.TOP | Graphics.LEFT);
					}

				}
				this.paintButtons(g, 24, 75);
				g.setColor(0);
				drawSprite(g, 37, 150, 1);
				drawSprite(g, 112, 150, 6);
			}
		}
	}

	/**
	 * option is the focus of the first connection box (2 in mode 0, 1 in mode 1), ringed at x+12
	 * with its partner at x+69; the dot marks the chosen mode, with the two positions 56 pixels
	 * apart.
	 */
	private void paintButtons(Graphics g, int x, int y) {
		int option = 0;
		if (mode == 0) {
			option = 2;
		} else if (mode == 1) {
			option = 1;
		}
		if (focus == option) {
			g.drawRect(x + 12, y + 45, 13, 13);
		} else if (focus == option + 1) {
			g.drawRect(x + 69, y + 45, 13, 13);
		}
		g.setColor(0);
		g.fillArc(x + 17 + GameState.connectionMode * 56, y + 49, 6, 6, 0, 360);
		Draw.drawButton(g, x + 5, y + 70, 0);
		Draw.drawButton(g, x + 80, y + 70, 0);
		g.setColor(14077349);
		g.fillRect(x + 7, y + 73, 40, 16);
		g.fillRect(x + 82, y + 73, 40, 16);
		g.setColor(16777215);
		// option is reused as the confirm button's focus, and the focused button is filled white
		// over the default fill.
		if (mode == 0) {
			option = 4;
		} else if (mode == 1) {
			option = 3;
		}
		if (focus == option) {
			g.fillRect(x + 7, y + 73, 40, 16);
			return;
		}

		if (focus == option + 1) {
			g.fillRect(x + 82, y + 73, 40, 16);
			return;
		}

	}
	
	public final void paintText(Graphics gc, int x, int y) {
		
		// paintText shares blinkTick with the other paint methods, so calling more than one of
		// them per frame makes the cursor blink faster.
		++blinkTick;
		if (blinkTick > 6) {
			blinkTick = 0;
		}
		
		if (blinkTick == 0) {
			gc.drawString(text + "|", x + 1, y, Graphics.TOP | Graphics.LEFT);
		} else {
			gc.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
		}
	}
	
	/**
	 * labelImage is a strip of 28x14 cells. The clip exposes the cell at index, and the full
	 * 176x208 clip is restored afterwards.
	 */
	protected static final void drawSprite(Graphics gc, int x, int y, int index) {
		gc.setClip(x, y, 28, 14);
		gc.drawImage(labelImage, x - index * 28, y, Graphics.TOP | Graphics.LEFT);
		gc.setClip(0, 0, 176, 208);
	}

	protected static Image labelImage;

	public static Image inputImage;

	private StringBuffer buffer = new StringBuffer();

	private String title;

	public String text = "";

	public boolean finished;
	public boolean cancelled;

	public byte focus;

	private byte mode;

	private byte blinkTick;
}
