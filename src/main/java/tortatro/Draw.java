/*
 * Draws the dialogs' filled box, lines of an exact pixel length and the rounded button frame, each
 * with a Graphics the caller passes in; nothing is kept between calls.
 */
package tortatro;

import javax.microedition.lcdui.Graphics;

/**
 * Plain frames and lines for the dialogs.
 */
public final class Draw {

	/** A filled dark box with a light border. */
	protected static final void drawBox(int x, int y, int width, int height, Graphics g) {
		g.setColor(0x202840);
		g.fillRect(x, y, width, height);
		g.setColor(0xD6CCA5);
		// drawRect covers width + 1 pixels, so a border drawn at width - 1 stays on the filled
		// area.
		g.drawRect(x, y, width - 1, height - 1);
	}

	/** A line of length pixels, running down when vertical, else right. */
	protected static final void drawLine(int x, int y, int length, boolean vertical, Graphics g) {
		if (vertical) {
			g.drawLine(x, y, x, y + length - 1);
		} else {
			g.drawLine(x, y, x + length - 1, y);
		}
	}

	/**
	 * The frame around a 40x16 button face that the caller fills at (x + 2, y + 3). Style 0, the
	 * only one drawn, is the dark frame.
	 */
	protected static final void drawButton(Graphics g, int x, int y, int style) {
		g.setColor(style == 0 ? 0x5A3C1E : 0xFFFFFF);
		g.fillRoundRect(x, y, 44, 22, 6, 6);
	}
}
