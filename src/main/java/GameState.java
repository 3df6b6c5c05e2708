import javax.microedition.lcdui.Graphics;

/**
 * The first screen after the logo: a menu over GameCanvas.strings[0..lastStringIndex]. The first
 * entry opens the news page on the way out, the last one leaves the game.
 */
public final class GameState extends Resources {

	/**
	 * When the canvas was hidden, then, once play resumes, how long the pause lasted.
	 */
	public static long pauseTime;
	public int cursor;

	/**
	 * Puts up the right soft key, which reaches update as key bit 2048.
	 */
	public final void start() {
		canvas.setCommands(null, getString(46));
	}

	public final void update() {
		if (canvas.wasPressed(2048)) {
			canvas.stop(true);
		}
	}

	public final void draw(Graphics g) {
		g.setColor(GameCanvas.colorTable[0]);
		g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		// Centres the whole list: with 2 entries, 16-pixel lines and halfHeight 100, y starts at
		// 100 - 2 * 16 / 2 = 84.
		int y = GameCanvas.halfHeight - (GameCanvas.lastStringIndex + 1) * GameCanvas.fontLineHeight / 2;
		for (int i = 0; i <= GameCanvas.lastStringIndex; i++) {
			// Colour 2 marks the cursor entry, colour 3 the others.
			g.setColor(GameCanvas.colorTable[i == cursor ? 2 : 3]);
			GameCanvas.drawText(g, GameCanvas.strings[i], GameCanvas.halfWidth, y, Graphics.HCENTER | Graphics.TOP);
			y += GameCanvas.fontLineHeight;
		}
	}

	/**
	 * Up and down stop at the first and last entries. Stopping the loop ends the MIDlet, and
	 * openNews makes GameCanvas open the news page first.
	 */
	public final void handleKey(int key) {
		// Only the first of bits 1, 2 and 16 that is set acts, so a key with several bits moves or
		// fires once.
		if ((key & 1) != 0) {
			if (cursor > 0) {
				cursor--;
			}
		} else if ((key & 2) != 0) {
			if (cursor < GameCanvas.lastStringIndex) {
				cursor++;
			}
		} else if ((key & 16) != 0) {
			// With a one-entry menu, cursor 0 takes this news branch, never the plain exit.
			if (cursor == 0) {
				GameCanvas.openNews = true;
				canvas.stop(true);
			} else if (cursor == GameCanvas.lastStringIndex) {
				canvas.stop(true);
			}
		}
	}

	public final void onHide() {
	}

	public final void onShow() {
	}
}
