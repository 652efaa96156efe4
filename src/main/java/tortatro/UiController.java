package tortatro;

/**
 * Drawing state shared by the canvas and the screens that cover it.
 */
public final class UiController {
	/** 1 while an Alert covers the online screen; the canvas clears it when it shows again. */
	protected static byte alertState;

	/** The next paint clears and redraws the whole canvas, as after another screen covered it. */
	protected static boolean redrawAll;

	/** Frames of the register notice's scroll, 0..255. */
	protected static int scrollTick;
}
