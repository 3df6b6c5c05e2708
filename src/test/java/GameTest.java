/*
 * Starts GameMIDlet in MicroEmulator's Headless host, presses keys and sends commands through the
 * host's display, then reads and calls the game's public statics and fields by reflection. launch
 * must run before any name-based get, call or type, because it sets loader to the class loader of
 * the MIDlet it started, and those lookups go through that loader. game() reuses the canvas from
 * the last start until the MIDlet ends. settle waits for the host's event thread so that each
 * check sees the outcome of the key or command sent before it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

/**
 * Starts the game in MicroEmulator's Headless host, drives it as a user does through the display,
 * and reads the game's public members through the MIDlet class loader that holds them.
 */
public class GameTest {

	/**
	 * The build output used as the app class path. The error test copies it without cmcc.png.
	 */
	private static final String CLASSES = "target/classes";
	/**
	 * Filled by the listener in the static block and cleared by each launch, so a test sees only
	 * the messages from its own run.
	 */
	private static final Vector messages = new Vector();
	private static Object game;
	/** The MIDlet class loader of the last start, which holds the game's classes and statics. */
	private static ClassLoader loader;

	static {
		// the host reports platformRequest as an info message
		Message.addListener((level, title, text, error) -> messages.addElement(text));
	}

	/**
	 * Polls every 10 ms and fails with "timed out" after 10 seconds. A condition that is already
	 * true returns before any sleep.
	 */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	private static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** Starts the MIDlet from classPath and waits until the displayable it shows is up. */
	private static Displayable launch(String classPath) throws Exception {
		// Cleared here, before the host starts, so messages from earlier tests are gone.
		messages.removeAllElements();
		Headless.main(new String[] { "--appclasspath", classPath, "GameMIDlet" });
		waitFor(() -> display().getCurrent() != null);
		// Read only once a displayable is up, when the host holds the started MIDlet.
		loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
		return display().getCurrent();
	}

	/**
	 * Starts the game and waits until the menu has put up its soft key, the last step before the
	 * loop; states holds each state the canvas showed.
	 */
	private static Object start(StringBuffer states) throws Exception {
		Object canvas = launch(CLASSES);
		// getCommandListener is not public on Displayable, so setAccessible is needed before it
		// can be invoked.
		Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
		listener.setAccessible(true);
		byte[] last = { 0 };
		waitFor(() -> {
			byte state = (Byte) get(canvas, "state");
			// The first sample is kept even when it equals last's starting 0, and after that only
			// changes are kept; the samples -1, -1, 1, 2, -1 give "-1 1 2 -1".
			if (states.length() == 0 || state != last[0]) {
				states.append(states.length() == 0 ? "" : " ").append(state);
				last[0] = state;
			}
			// A listener on the canvas is the sign that GameState.start has set its soft key.
			return listener.invoke(canvas) != null;
		});
		return game = canvas;
	}

	/** The running game, started anew only when the last one has ended. */
	private static Object game() throws Exception {
		return game != null && !ended() ? game : start(new StringBuffer());
	}

	private static boolean ended() {
		// Once the game ends, the host's current MIDlet is no longer GameMIDlet.
		return !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GameMIDlet");
	}

	private static Class type(String name) throws Exception {
		return loader.loadClass(name);
	}

	/** A public field of an object, or of a game class when target names one. */
	private static Object get(Object target, String field) throws Exception {
		// A String target reads a static field through loader. getField only finds public fields.
		return target instanceof String ? type((String) target).getField(field).get(null)
				: target.getClass().getField(field).get(target);
	}

	private static Object call(Object target, String method, Object... args) throws Exception {
		Class c = target instanceof String ? type((String) target) : target.getClass();
		for (Method m : c.getMethods()) {
			// Takes the first public method with this name and argument count, without checking
			// parameter types, so overloads with equal counts are not told apart.
			if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
				return m.invoke(target instanceof String ? null : target, args);
			}
		}
		throw new NoSuchMethodException(method);
	}

	/** Waits until the host's event thread has handled every event put before this call. */
	private static void settle() throws Exception {
		boolean[] done = { false };
		// The runnable is queued behind all pending events, so done turns true only after they are
		// handled. The array lets the lambda write to it.
		display().getDisplay().callSerially(() -> done[0] = true);
		waitFor(() -> done[0]);
	}

	private static void press(int keyCode) throws Exception {
		// Both press and release are sent, so a test that needs the key held calls keyPressed by
		// itself.
		display().keyPressed(keyCode);
		display().keyReleased(keyCode);
		settle();
	}

	@Test
	public void startShowsSplashLogoThenMenuWithTablesAndText() throws Exception {
		StringBuffer states = new StringBuffer();
		Object canvas = start(states);
		assertEquals("-1 1 2 -1", states.toString());
		assertEquals("GameState", get(canvas, "screen").getClass().getName());
		assertArrayEquals(new byte[][] { { 1, 2, 3 }, { 4, 5, 6 } }, (byte[][]) get("Tables", "mapData"));
		assertArrayEquals(new short[] { 256, -1 }, (short[]) get("Tables", "mapFlags"));
		assertArrayEquals(new byte[][] { { 9, 8, 7, 6 } }, (byte[][]) get("Tables", "spriteData"));
		assertArrayEquals(new byte[][] { { 10, 11 }, { 12, 13 } }, (byte[][]) get("Tables", "animData"));
		assertArrayEquals(new byte[][] { { 32 } }, (byte[][]) get("Tables", "soundData"));
		assertArrayEquals(new Object[] { "More games", "Exit" }, (Object[]) get("GameCanvas", "strings"));
		assertEquals("Paused: press * to play on", call("Resources", "getString", 16));
	}

	@Test
	public void menuCursorStopsAtTheEndsAndFireOnTheLastEntryExits() throws Exception {
		Object menu = get(start(new StringBuffer()), "screen");
		// Up at cursor 0 stays at 0. With two strings, lastStringIndex is 1, so the second down
		// stops at 1 and fire then exits.
		press(Canvas.KEY_NUM2);
		assertEquals(0, get(menu, "cursor"));
		press(Canvas.KEY_NUM8);
		press(Canvas.KEY_NUM8);
		assertEquals(1, get(menu, "cursor"));
		press(Canvas.KEY_NUM5);
		waitFor(GameTest::ended);
		// loader still points at the ended game's loader, so its statics can still be read.
		assertEquals(false, get("GameCanvas", "openNews"));
		assertTrue(messages.isEmpty());
	}

	@Test
	public void fireOnTheFirstEntryOpensTheNewsPageThenExits() throws Exception {
		start(new StringBuffer());
		press(Canvas.KEY_NUM5);
		waitFor(GameTest::ended);
		assertEquals(true, get("GameCanvas", "openNews"));
		// The host reports the news page request as an info message, which the listener stores.
		assertTrue(messages.toString().contains("news.do"));
	}

	@Test
	public void rightSoftKeyReachesTheScreenAndBackLabelGivesBackCommand() throws Exception {
		Object canvas = start(new StringBuffer());
		Command exit = (Command) get(canvas, "rightCommand");
		assertEquals("Exit", exit.getLabel());
		display().commandAction(exit, (Displayable) canvas);
		waitFor(GameTest::ended);
		Object back = ((Object[]) get("Resources", "labels"))[28];
		call(canvas, "setCommands", back, null);
		Command left = (Command) get(canvas, "leftCommand");
		assertEquals(Command.BACK, left.getCommandType());
		assertEquals("Back", left.getLabel());
	}

	@Test
	public void anyOtherCommandStopsTheLoop() throws Exception {
		Object canvas = start(new StringBuffer());
		display().commandAction(new Command("Other", Command.OK, 1), (Displayable) canvas);
		waitFor(GameTest::ended);
	}

	/** Hides the canvas behind another screen, then shows it again, still paused. */
	private static void hideAndShow(Object canvas) throws Exception {
		// Showing another screen hides the canvas, which sets paused.
		display().setCurrent(new Form("Call"));
		settle();
		assertEquals(true, get("GameCanvas", "paused"));
		display().setCurrent((Displayable) canvas);
		settle();
	}

	@Test
	public void hiddenCanvasPausesUntilStar() throws Exception {
		Object canvas = start(new StringBuffer());
		hideAndShow(canvas);
		press(Canvas.KEY_NUM8);
		// The sleep makes the pause last at least 300 ms, which gives pauseTime its lower bound.
		Thread.sleep(300);
		press(Canvas.KEY_STAR);
		assertEquals(false, get("GameCanvas", "paused"));
		assertEquals(0, get(get(canvas, "screen"), "cursor"));
		long pause = (Long) get("GameState", "pauseTime");
		assertTrue("pause length " + pause, pause >= 300 && pause < 10000);
		hideAndShow(canvas);
		// The right soft key is sent while paused. The loop must not end until star resumes play,
		// after which the pending press stops it.
		display().commandAction((Command) get(canvas, "rightCommand"), (Displayable) canvas);
		Thread.sleep(300);
		assertFalse("the paused loop must not update", ended());
		press(Canvas.KEY_STAR);
		waitFor(GameTest::ended);
	}

	@Test
	public void keysBecomeBitsReportedOnceAndHeld() throws Exception {
		Object canvas = game();
		// No release is sent, so the key stays held for the checks below.
		display().keyPressed(Canvas.KEY_NUM0);
		settle();
		assertEquals(true, call(canvas, "wasPressed", 32));
		// wasPressed reports a press once; the second call returns false.
		assertEquals(false, call(canvas, "wasPressed", 32));
		assertEquals(true, call(canvas, "isHeld", 32));
		assertEquals(false, call(canvas, "isHeldLong", 32));
		// The canvas is expected to count a key as held long only after 450 ms.
		Thread.sleep(450);
		assertEquals(true, call(canvas, "isHeldLong", 32));
		display().keyReleased(Canvas.KEY_NUM0);
		settle();
		assertEquals(false, call(canvas, "isHeld", 32));
		assertEquals(false, call(canvas, "isHeldLong", 32));
		// Game action LEFT is turned into its key code and pressed; it is expected to set key bit
		// 4.
		press((Integer) call(canvas, "getKeyCode", Canvas.LEFT));
		assertEquals(true, call(canvas, "wasPressed", 4));
		assertEquals("5", call(canvas, "getKeyLabel", 16));
	}

	/** Draws "12" in the white placeholder font on black at (50, 40); returns where it is lit. */
	private static String litArea(int anchor) throws Exception {
		// With nothing lit, the result is "100,60 to -1,-1".
		Image image = Image.createImage(100, 60);
		Graphics g = image.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 100, 60);
		call("GameCanvas", "drawAlignedText", g, "12", 50, 40, 0, anchor);
		int[] rgb = new int[6000];
		image.getRGB(rgb, 0, 100, 0, 0, 100, 60);
		int left = 100, top = 60, right = -1, bottom = -1;
		for (int i = 0; i < rgb.length; i++) {
			if ((rgb[i] & 0xFFFFFF) != 0) {
				// Pixel i of the 100-wide image is at x = i % 100, y = i / 100.
				left = Math.min(left, i % 100);
				top = Math.min(top, i / 100);
				right = Math.max(right, i % 100);
				bottom = Math.max(bottom, i / 100);
			}
		}
		return left + "," + top + " to " + right + "," + bottom;
	}

	@Test
	public void spriteFontTextIsPlacedByItsAnchor() throws Exception {
		game();
		call("GameCanvas", "loadNumberSprite");
		// "12" counts 2 * (8 + 1) pixels wide and 8 high, and its two 8-pixel glyphs are drawn
		assertEquals("32,32 to 47,39", litArea(Graphics.RIGHT | Graphics.BOTTOM));
		// Centered, the box starts at (50-9, 40-4) = (41, 36).
		assertEquals("41,36 to 56,43", litArea(Graphics.HCENTER | Graphics.VCENTER));
		assertEquals("50,40 to 65,47", litArea(Graphics.LEFT | Graphics.TOP));
	}

	@Test
	public void recordsPadOverwriteAndCloseAfterReadingPastTheEnd() throws Exception {
		game();
		// Writing record 2 into an empty store is expected to pad the records before it.
		call("GameCanvas", "writeRecord", "save", 2, new byte[] { 7 });
		assertArrayEquals(new byte[] { 7 }, (byte[]) call("GameCanvas", "readRecord", "save", 2));
		call("GameCanvas", "writeRecord", "save", 0, new byte[] { 9, 9 });
		assertArrayEquals(new byte[] { 9, 9 }, (byte[]) call("GameCanvas", "readRecord", "save", 0));
		// Record 3 is past the end, so the read returns null.
		assertNull(call("GameCanvas", "readRecord", "save", 3));
		// throws while a read left the store open
		RecordStore.deleteRecordStore("save");
	}

	@Test
	public void randomDrawsStayInRangeEvenForMinValue() throws Exception {
		game();
		Object saved = get("GameCanvas", "random");
		// Integer.MIN_VALUE has no positive int, and negating it gives itself back, so the draws
		// must still land in range for this value.
		type("GameCanvas").getField("random").set(null, new Random() {
			public int nextInt() {
				return Integer.MIN_VALUE;
			}
		});
		try {
			int value = (Integer) call("GameCanvas", "randomInRange", 2, 4);
			assertTrue("randomInRange(2, 4) gave " + value, value >= 2 && value <= 4);
			value = (Integer) call("GameCanvas", "randomBelow", 3);
			assertTrue("randomBelow(3) gave " + value, value >= 0 && value <= 2);
		} finally {
			// The field is static and shared by later tests in the same loader, so it is put back
			// even when an assertion fails.
			type("GameCanvas").getField("random").set(null, saved);
		}
	}

	@Test
	public void failureInTheGameThreadShowsTheErrorFormWhoseExitEndsTheMidlet() throws Exception {
		Path copy = Files.createTempDirectory("game");
		for (File f : new File(CLASSES).listFiles()) {
			// Without this image, readImageBytes returns null and the image constructor throws a
			// NullPointerException in the game thread.
			if (!f.getName().equals("cmcc.png")) {
				Files.copy(f.toPath(), copy.resolve(f.getName()), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		launch(copy.toString());
		waitFor(() -> display().getCurrent() instanceof Form);
		Form form = (Form) display().getCurrent();
		assertEquals("Error", form.getTitle());
		assertTrue(((StringItem) form.get(0)).getText().startsWith("Game error: java.lang.NullPointerException"));
		// The form's Exit reaches GameMIDlet.commandAction, whose destroyApp clears instance.
		display().commandAction(new Command("Exit", Command.EXIT, 1), form);
		waitFor(GameTest::ended);
		assertNull(get("GameMIDlet", "instance"));
	}
}
