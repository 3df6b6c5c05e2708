/*
 * Loads the binary tables, shows a splash screen and then a phased logo animation, and after that
 * drives the current Resources screen in a fixed-rate loop on its own thread. Device keys and the
 * two soft commands are turned into bit masks held in keysHeld, keysPressed and lastKey, which
 * screens poll through wasPressed, isHeld and isHeldLong. Static helpers draw strings with a
 * bitmap-font sprite, pick random numbers, and read resources and record stores. The constructor
 * must run first: it sets Resources.canvas, loads t.bin and starts the thread, and the loop runs
 * until stop or an unmapped command clears running.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {

	public static final int[] colorTable = { 1960598, 3862775, 16246586, 16293473 };
	public static Display display;
	public Resources screen;
	public static int screenWidth;
	public static int screenHeight;
	public static int halfWidth;
	public static int halfHeight;
	public static String[] strings;
	public static byte lastStringIndex = 2;
	public static boolean[] flags = { true, true, true };
	public static final Font font =Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static final Font fallbackFont = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);
	public static final int fontBaseline = font.getBaselinePosition();
	/**
	 * Line height is the font baseline plus 6 pixels of spacing.
	 */
	public static final int fontLineHeight = fontBaseline + 6;
	public static final int fallbackFontBaseline = fallbackFont.getBaselinePosition();
	public static final int fallbackFontLineHeight = fallbackFontBaseline + 6;
	private long phaseStartTime;
	private long now;
	/**
	 * Logo animation phase, advanced every 120 ms by updateLogo; paint draws coloured blocks for
	 * phases 1 to 3 and the logo sprite from phase 4 on.
	 */
	private byte phase = 0;
	private long frameDelay = 60L;
	private volatile boolean running;
	/**
	 * paint draws nothing until run has built the GameState and cleared this flag.
	 */
	private static boolean loading = true;
	public static boolean paused = false;
	public static boolean openNews = false;
	public static boolean useWapUrl = false;
	public static Random random = new Random();
	public static Sprite[] sprites = new Sprite[1];
	/**
	 * charStart and charEnd give, per font index, the inclusive character range that drawGlyphs
	 * handles; glyphMap is indexed by ch - charStart and gives the sprite frame, or -1 for the
	 * system font. For font 0, '5' (53) maps to index 10, which is frame 5.
	 */
	public static final short[] charStart = { 43, 57 };
	public static final short[] charEnd = { 57, 56 };
	public static final byte[][] glyphMap = { { 11, -1, 12, -1, 10, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 },
			{ 10, 11, -1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 } };
	public static byte[][] recordData;
	public static String[] recordNames;
	public static int frameTime;
	public Sprite logoSprite;
	public Screen splashScreen;
	/**
	 * Selects what paint shows: 1 is the splash screen, 2 the logo phases, and anything else the
	 * current game screen.
	 */
	public byte state = -1;
	/**
	 * keysHeld has a bit for each key now down, keysPressed a bit for each press not yet consumed
	 * by wasPressed, and lastKey with keyTime tracks the most recent press for isHeldLong.
	 */
	public int keysHeld = 0;
	public int lastKey = 0;
	public int keysPressed;
	public long keyTime;
	public Command leftCommand;
	public Command rightCommand;
	public boolean hasLeftCommand;
	public boolean hasRightCommand;

	public GameCanvas(GameMIDlet midlet) {
		try {
			// Resources.canvas is set before the data is loaded, so Resources code that runs later
			// can reach this canvas.
			Resources.canvas = this;
			loadDataFile("/t.bin");
			screenWidth = getScreenWidth();
			screenHeight = getScreenHeight();
			halfWidth = screenWidth >> 1;
			halfHeight = screenHeight >> 1;
			display = Display.getDisplay(midlet);
			display.setCurrent(this);
			// running is set before the game thread starts, so a stop() during the splash or logo
			// holds; it is cleared from stop() or commandAction on other threads.
			running = true;
			new Thread(this).start();
		} catch (Exception ex) {
		}
	}

	public final int getScreenWidth() {
		return getWidth();
	}

	public final int getScreenHeight() {
		return getHeight();
	}

	public final void showNotify() {
		clearKeys();
	}

	public final void hideNotify() {
		clearKeys();
		paused = true;
		// Records when the pause began; keyPressed later turns this into the pause length.
		GameState.pauseTime = System.currentTimeMillis();
	}

	public static void loadNumberSprite() throws Exception {
		sprites[0] = new Sprite("number");
	}

	public final void run() {
		try {
			strings = new String[] { Resources.getString(11), Resources.getString(46) };
			// With the two strings above, this is 1.
			lastStringIndex = (byte) (strings.length - 1);
			GameState loaded = new GameState();
			screen =  loaded;
			// loading is cleared only after GameState exists, so paint never reaches screen.draw
			// with a null screen.
			loading = false;
			splashScreen = new Screen("cmcc");
			state = 1;
			logoSprite = new Sprite("logo");
			repaintNow();
			// Keeps the splash up for 1.5 s, then switches to state 2 for the logo.
			showIntro();
			if (logoSprite != null) {
				phaseStartTime = System.currentTimeMillis();
				// Each pass of updateLogo sleeps at least frameDelay, so this loop does not spin.
				while (!logoSprite.done) {
					now = System.currentTimeMillis();
					updateLogo();
				}
				if (logoSprite.done) {
					logoSprite.setFrame(4);
				}
				state = -1;
				logoSprite = null;
			} else {
				state = -1;
				logoSprite = null;
			}
			System.gc();
			// The game screen starts only after the logo, once state is back to -1 and paint hands
			// drawing to screen.draw.
			loaded.start();
			for (;;) {
				if (!running) {
					break;
				}
				long frameStart = System.currentTimeMillis();
				if (!paused) {
					screen.update();
					repaintNow();
				}
				// Time spent in update and paint. With a 40 ms frame the thread sleeps 25 ms; with
				// 60 ms or more it sleeps the 10 ms minimum.
				frameTime = (int) (System.currentTimeMillis() - frameStart);
				// aim for roughly 65 ms per frame, but always yield at least 10 ms
				int sleepMs = 65 - frameTime;
				if (sleepMs < 10) {
					sleepMs = 10;
				}
				if (sleepMs > 0) {
					try {
						Thread.sleep(sleepMs);
					} catch (Exception ex) {
					}
				}
			}
			// After the loop ends, a page may be opened through the platform before the MIDlet is
			// destroyed; useWapUrl picks which address.
			if (openNews) {
				if (useWapUrl) {
					GameMIDlet.midlet.platformRequest("http://wap.portal.example");
				} else {
					GameMIDlet.midlet.platformRequest("http://www.portal.example/wap/news.do?userkey=0&id=154");
				}
			}
			if (GameMIDlet.instance != null) {
				GameMIDlet.midlet.destroyApp(true);
			}
		} catch (Exception ex) {
			// Any failure in the loop replaces the display with an error form; the MIDlet is
			// destroyed here only when openNews is set.
			showError("Game error: " + ex.toString());
			if (GameMIDlet.instance != null && openNews) {
				GameMIDlet.midlet.destroyApp(true);
			}
		}
	}

	/**
	 * The parameter is not read; any call ends the game loop after the current frame.
	 */
	public final void stop(boolean index) {
		running = false;
	}

	/**
	 * Returns a value in [min, max] inclusive, provided max >= min. For example, randomInRange(2,
	 * 4) gives value % 3 + 2. A negative draw is flipped with ~, not negated, since
	 * Integer.MIN_VALUE stays negative after negation.
	 */
	public static int randomInRange(int min, int max) {
		int value = random.nextInt();
		if (value < 0) {
			value = ~value;
		}
		return value % (max - min + 1) + min;
	}

	public static int nextRandom() {
		return random.nextInt();
	}

	/**
	 * n must be at least 1; randomBelow(5) gives 0 to 4.
	 */
	public static int randomBelow(int n) {
		return randomInRange(0, n - 1);
	}

	/**
	 * Each character is counted as charWidth + 1 pixels, so with charWidth 5 the string "123"
	 * measures 18.
	 */
	public static int stringWidth(byte index, String str) {
		return (sprites[index].charWidth + 1) * str.length();
	}

	public static int textWidthForCount(byte index, int count) {
		return (sprites[index].charWidth + 1) * count;
	}

	public static int getLineHeight(byte index) {
		return sprites[index].height;
	}

	public static void setColor(Graphics g, int color) {
		g.setColor(color);
	}

	/**
	 * drawGlyphs always draws from the top-left corner, so the anchor is applied by shifting x and
	 * y first. For example, HCENTER at x 100 with an 18-pixel string starts drawing at 91.
	 */
	public static void drawAlignedText(Graphics g, String str, int x, int y, int fontIndex, int anchor) {
		if ((anchor & Graphics.RIGHT) != 0) {
			x -= stringWidth((byte) fontIndex, str);
		} else if ((anchor & Graphics.HCENTER) != 0) {
			x -= stringWidth((byte) fontIndex, str) / 2;
		}
		if ((anchor & Graphics.BOTTOM) != 0) {
			y -= getLineHeight((byte) fontIndex);
		} else if ((anchor & Graphics.VCENTER) != 0) {
			y -= getLineHeight((byte) fontIndex) / 2;
		}
		drawGlyphs(g, str, x, y, fontIndex);
	}

	/**
	 * Characters outside the font's range are skipped with no advance; mapped glyphs advance by
	 * charWidth, and system-font fallbacks advance by a fixed 6 pixels.
	 */
	private static void drawGlyphs(Graphics g, String str, int x, int y, int fontIndex) {
		byte mapped = 0;
		char ch = 0;
		int len = str.length();
		for (int i = 0; i < len; i++) {
			ch = str.charAt(i);
			if (ch >= charStart[fontIndex] && ch <= charEnd[fontIndex]) {
				mapped = glyphMap[fontIndex][ch - charStart[fontIndex]];
				if (mapped != -1) {
					sprites[fontIndex].setFrame(mapped);
					sprites[fontIndex].draw(g, x, y);
					x += sprites[fontIndex].charWidth;
				} else {
					// characters without a glyph fall back to the system font
					byte[] buf = new byte[] { (byte) ch };
					g.drawString(new String(buf), x, y, Graphics.TOP | Graphics.LEFT);
					x += 6;
				}
			}
		}
	}

	public static void drawText(Graphics g, String str, int x, int y, int anchor) {
		g.drawString(str, x, y, anchor);
	}

	/**
	 * The outgoing screen gets onHide before the new one gets onShow, and pending key bits are
	 * dropped so a press does not carry over; screen must already be non-null.
	 */
	public final void setScreen(Resources next) {
		clearKeys();
		screen.onHide();
		this.screen = next;
		next.onShow();
	}

	/**
	 * Layout per table: a row-count byte, a row-length byte, then the rows in order; mapFlags has
	 * a count byte followed by that many shorts. Counts are read as signed bytes, so each must be
	 * at most 127, and the tables must appear in exactly this order.
	 */
	public static void loadDataFile(String path) throws Exception {
		InputStream is = "".getClass().getResourceAsStream(path);
		DataInputStream dis = new DataInputStream(is);
		int i = 0;
		Tables.mapData = new byte[dis.readByte()][dis.readByte()];
		for (i = 0; i < Tables.mapData.length; i++) {
			dis.readFully(Tables.mapData[i]);
		}
		Tables.mapFlags = new short[dis.readByte()];
		for (i = 0; i < Tables.mapFlags.length; i++) {
			Tables.mapFlags[i] = dis.readShort();
		}
		Tables.spriteData = new byte[dis.readByte()][dis.readByte()];
		for (i = 0; i < Tables.spriteData.length; i++) {
			dis.readFully(Tables.spriteData[i]);
		}
		Tables.animData = new byte[dis.readByte()][dis.readByte()];
		for (i = 0; i < Tables.animData.length; i++) {
			dis.readFully(Tables.animData[i]);
		}
		Tables.soundData = new byte[dis.readByte()][dis.readByte()];
		for (i = 0; i < Tables.soundData.length; i++) {
			dis.readFully(Tables.soundData[i]);
		}
		dis.close();
	}

	/**
	 * Linear search over the parallel recordNames and recordData arrays; returns null when no
	 * names are loaded or none matches.
	 */
	public static byte[] getDataByName(String name) throws Exception {
		if (recordNames == null)
			return null;
		int count = recordNames.length;
		for (int i = 0; i < count; i++) {
			if (name.equals(recordNames[i])) {
				return recordData[i];
			}
		}
		return null;
	}

	public static InputStream getResourceStream(String path) throws Exception {
		return GameMIDlet.instance.getClass().getResourceAsStream("/" + path);
	}

	static byte[] readResourceBytes(String path) throws Exception {
		// Reads the whole resource in chunks of up to 4000 bytes until end of stream.
		InputStream is = GameMIDlet.instance.getClass().getResourceAsStream("/" + path);
		DataInputStream dis = new DataInputStream(is);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buf = new byte[4000];
		int read = 0;
		while ((read = dis.read(buf)) != -1) {
			baos.write(buf, 0, read);
		}
		dis.close();
		return baos.toByteArray();
	}

	/**
	 * Appends ".png" to the name and returns a copy of the bytes, or null on any exception.
	 */
	public static byte[] readImageBytes(String name) {
		byte[] result = null;
		try {
			byte[] temp = readResourceBytes(name + ".png");
			if (temp == null)
				return null;
			result = new byte[temp.length];
			System.arraycopy(temp, 0, result, 0, result.length);
			return result;
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * index is zero-based, while record IDs start at 1. If the store is empty or the index is past
	 * the end, the method closes the store and returns null.
	 */
	public static byte[] readRecord(String storeName, int index) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(storeName, true);
		int count = rs.getNumRecords();
		if (count != 0 && index < count) {
			byte[] data = rs.getRecord(index + 1);
			rs.closeRecordStore();
			return data;
		}
		rs.closeRecordStore();
		return null;
	}

	/**
	 * index is zero-based like readRecord. With one record stored and index 3, the loop adds two
	 * empty records (IDs 2 and 3) and the data becomes ID 4, that is index 3; an existing index is
	 * overwritten in place at ID index + 1.
	 */
	public static void writeRecord(String storeName, int index, byte[] data) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(storeName, true);
		int count = rs.getNumRecords();
		if (count <= index) {
			// pad with empty records so the new one lands at the requested index
			while (count < index) {
				rs.addRecord(null, 0, 0);
				count++;
			}
			rs.addRecord(data, 0, data.length);
		} else {
			rs.setRecord(index + 1, data, 0, data.length);
		}
		rs.closeRecordStore();
	}

	public final void repaintNow() {
		repaint();
		// serviceRepaints blocks until paint finishes, so on the game thread the next update never
		// overlaps a paint.
		serviceRepaints();
	}

	public final void paint(Graphics g) {
		if (loading)
			return;
		// The pause overlay takes priority over every state, including the splash and logo.
		if (paused) {
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(0x00FFFFFF);
			g.drawString(Resources.getString(16), screenWidth >> 1, (screenHeight >> 1) - 10,
					Graphics.HCENTER | Graphics.TOP);
			return;
		}
		if (state == 1) {
			g.setColor(0x00FFFFFF);
			g.fillRect(0, 0, screenWidth, screenHeight);
			if (splashScreen != null) {
				splashScreen.draw(g, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
			}
			return;
		}
		if (state == 2) {
			g.setColor(6467659);
			g.fillRect(0, 0, screenWidth, screenHeight);
			if (phase == 1) {
				g.setColor(7584341);
				g.fillRect(0, 0, halfWidth, halfHeight - 15);
				g.setColor(8963946);
				g.fillRect(halfWidth, halfHeight, halfWidth, halfHeight - 15);
			} else if (phase == 2) {
				g.setColor(9817705);
				g.fillRect(80, 15, 80, 80);
				g.setColor(6665805);
				g.fillRect(0, 96, 80, 80);
				g.setColor(7584341);
				g.fillRect(81, 16, 80, 80);
			} else if (phase == 3) {
				g.setColor(7584341);
				g.fillRect(0, 0, 70, 70);
				g.setColor(7584341);
				g.fillRect(71, 71, 70, 70);
				g.setColor(7584341);
				g.fillRect(0, 142, 70, 70);
			} else if (phase >= 4) {
				if (logoSprite != null) {
					g.setColor(0x00FFFFFF);
					g.fillRect(0, 0, screenWidth, screenHeight);
					logoSprite.draw(g, halfWidth, halfHeight, Graphics.HCENTER | Graphics.VCENTER);
				}
			}
		} else {
			screen.draw(g);
		}
	}

	/**
	 * The splash is dropped and rebuilt after a garbage collection, then state 2 hands paint over
	 * to the logo phases.
	 */
	private void showIntro() {
		try {
			Thread.sleep(1500L);
			splashScreen = null;
			System.gc();
			splashScreen = new Screen("cmcc");
			state = 2;
		} catch (Exception ex) {
		}
	}

	/**
	 * The sprite animates only from phase 4. Once it reports done it is held on frame 4, and the
	 * extra 1 s sleep keeps the last frame visible before run leaves its loop.
	 */
	private void updateLogo() {
		if (phase >= 4) {
			logoSprite.update();
		}
		if (logoSprite.done) {
			logoSprite.setFrame(4);
			logoSprite.done = true;
		}
		// For example, with frameDelay 60 the phase usually advances every second or third call.
		if (now - phaseStartTime >= 120L) {
			phase++;
			phaseStartTime = now;
		}
		repaintNow();
		try {
			Thread.sleep(frameDelay);
			if (logoSprite.done) {
				Thread.sleep(1000L);
			}
		} catch (Exception ex) {
		}
	}

	// translates a device key code into the game's key bit mask
	private int mapKeyCode(int keyCode) {
		switch (keyCode) {
		case Canvas.KEY_NUM0:
			return 32;
		case Canvas.KEY_NUM1:
			return 64;
		case Canvas.KEY_NUM2:
			return 1;
		case Canvas.KEY_NUM3:
			return 128;
		case Canvas.KEY_NUM4:
			return 4;
		case Canvas.KEY_NUM5:
			return 16;
		case Canvas.KEY_NUM6:
			return 8;
		case Canvas.KEY_NUM7:
			return 256;
		case Canvas.KEY_NUM8:
			return 2;
		case Canvas.KEY_NUM9:
			return 512;
		case Canvas.KEY_STAR:
			return 262144;
		case Canvas.KEY_POUND:
			return 524288;
		default: {
			// Keys that are not digits, star or pound go through getGameAction, so arrow keys and
			// fire share bits with 2, 8, 4, 6 and 5; anything else gives 0, which sets no bit.
			int action = getGameAction(keyCode);
			switch (action) {
			case Canvas.UP:
				return 1;
			case Canvas.LEFT:
				return 4;
			case Canvas.RIGHT:
				return 8;
			case Canvas.DOWN:
				return 2;
			case Canvas.FIRE:
				return 16;
			default:
				break;
			}
			return 0;
		}
		}
	}

	/**
	 * Reverses the digit mapping of mapKeyCode and returns the last character of the device's name
	 * for that key.
	 */
	public final String getKeyLabel(int key) {
		int code = 0;
		switch (key) {
		case 1:
			code = Canvas.KEY_NUM2;
			break;
		case 2:
			code = Canvas.KEY_NUM8;
			break;
		case 4:
			code = Canvas.KEY_NUM4;
			break;
		case 8:
			code = Canvas.KEY_NUM6;
			break;
		case 16:
			code = Canvas.KEY_NUM5;
			break;
		case 32:
			code = Canvas.KEY_NUM0;
			break;
		case 64:
			code = Canvas.KEY_NUM1;
			break;
		case 128:
			code = Canvas.KEY_NUM3;
			break;
		case 256:
			code = Canvas.KEY_NUM7;
			break;
		case 512:
			code = Canvas.KEY_NUM9;
			break;
		}
		String name = getKeyName(code);
		return name.substring(name.length() - 1);
	}

	public final void keyPressed(int keyCode) {
		int key;
		// While paused, every key except star is ignored; star resumes and turns pauseTime into
		// the length of the pause.
		if (paused) {
			if (keyCode == Canvas.KEY_STAR) {
				paused = false;
				GameState.pauseTime = System.currentTimeMillis() - GameState.pauseTime;
				if (screen != null) {
					screen.onHide();
				}
			}
			return;
		}
		key = mapKeyCode(keyCode);
		setKeyPressed(key);
		if (screen != null) {
			screen.handleKey(key);
		}
	}

	/**
	 * Shared by real keys and soft commands, so screens see both the same way.
	 */
	public final void setKeyPressed(int key) {
		lastKey = key;
		keyTime = System.currentTimeMillis();
		keysHeld |= key;
		keysPressed |= key;
	}

	public final boolean isAnyKeyHeld() {
		if (keysHeld != 0) {
			return true;
		}
		return false;
	}

	public final void clearKeys() {
		lastKey = 0;
		keysHeld = 0;
		keysPressed = 0;
	}

	/**
	 * Clears the bit as it reads it, so each press is reported once.
	 */
	public final boolean wasPressed(int key) {
		boolean was = (keysPressed & key) != 0;
		keysPressed &= ~key;
		return was;
	}

	public final boolean isHeldLong(int key) {
		// Only the most recent key counts, and only after 400 ms without a release.
		if (lastKey == key && System.currentTimeMillis() - keyTime >= 400L) {
			return true;
		}
		return false;
	}

	public final boolean isHeld(int key) {
		if ((keysHeld & key) != 0) {
			return true;
		}
		return false;
	}

	public final void keyReleased(int keyCode) {
		releaseKey(mapKeyCode(keyCode));
	}

	/**
	 * keysPressed is left alone, so a tap released before the next frame is still seen by
	 * wasPressed.
	 */
	public final void releaseKey(int key) {
		if (key == lastKey) {
			lastKey = 0;
		}
		keysHeld &= ~key;
	}

	public static void showError(String msg) {
		Form form = new Form("Error");
		form.append(msg);
		form.append("Please report to the developer,thank you!");
		form.addCommand(new Command("Exit", Command.EXIT, 1));
		// Commands on this form go to GameMIDlet.instance, not to the canvas.
		form.setCommandListener(GameMIDlet.instance);
		display.setCurrent(form);
	}

	public final void clearCommands() {
		if (leftCommand != null) {
			removeCommand(leftCommand);
			leftCommand = null;
		}
		if (rightCommand != null) {
			removeCommand(rightCommand);
			rightCommand = null;
		}
		hasLeftCommand = false;
		hasRightCommand = false;
	}

	/**
	 * Old commands are removed first. A left label equal to Resources.labels[28] becomes a BACK
	 * command titled with string 28; the right command is always of type BACK.
	 */
	public final void setCommands(String left, String right) {
		clearCommands();
		if (left != null) {
			if (left.equals(Resources.labels[28])) {
				leftCommand = new Command(Resources.getString(28), Command.BACK, 1);
			} else {
				leftCommand = new Command(left, Command.OK, 1);
			}
			addCommand(leftCommand);
			hasLeftCommand = true;
		}
		if (right != null) {
			rightCommand = new Command(right, Command.BACK, 1);
			addCommand(rightCommand);
			hasRightCommand = true;
		}
		setCommandListener(this);
	}

	public final void commandAction(Command cmd, Displayable d) {
		// Soft commands become key bits 1024 and 2048, so screens poll them like keys; any other
		// command stops the loop and brings the canvas back to the display.
		if (cmd == leftCommand) {
			setKeyPressed(1024);
		} else if (cmd == rightCommand) {
			setKeyPressed(2048);
		} else {
			running = false;
			display.setCurrent(this);
		}
	}
}
