import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Base of the screens that GameCanvas runs, and the holder of the game's text.
 */
public abstract class Resources {

	/**
	 * One canvas shared by every screen.
	 */
	public static GameCanvas canvas;
	/**
	 * The lines of labels.txt, line N+1 holding index N. Read on first use by getString.
	 */
	public static String[] labels;

	public abstract void update();

	public abstract void draw(Graphics g);

	public abstract void handleKey(int key);

	public abstract void onHide();

	public abstract void onShow();

	/**
	 * Callers such as paint take no checked exception, so a failed read leaves labels null and the
	 * lookup throws, which the game thread shows on its error form.
	 */
	public static String getString(int index) {
		if (labels == null) {
			try {
				labels = readLines("labels.txt");
			} catch (Exception ex) {
			}
		}
		// A failed read leaves labels null, so each later call tries the read again before
		// throwing.
		return labels[index];
	}

	/**
	 * Splits a UTF-8 text file on '\n'. The text after the last '\n' is a line too.
	 */
	private static String[] readLines(String path) throws Exception {
		String text = new String(GameCanvas.readResourceBytes(path), "UTF-8");
		Vector lines = new Vector();
		int start = 0;
		// A '\r' before '\n' stays at the line's end. "a\nb\n" gives "a", "b" and "".
		for (int end; (end = text.indexOf('\n', start)) != -1; start = end + 1) {
			lines.addElement(text.substring(start, end));
		}
		lines.addElement(text.substring(start));
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}
}
