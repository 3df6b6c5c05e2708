import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the host starts. It makes the one GameCanvas, whose thread runs the game and
 * destroys the MIDlet when it ends.
 */
public final class GameMIDlet extends MIDlet implements CommandListener {

	/**
	 * Set by the constructor, before startApp runs, and never cleared, unlike instance.
	 */
	public static GameMIDlet midlet;
	/**
	 * Set while the game runs and cleared in destroyApp, so GameCanvas.run does not destroy the
	 * MIDlet a second time.
	 */
	public static GameMIDlet instance;
	private GameCanvas canvas;

	public GameMIDlet() {
		midlet = this;
	}

	/**
	 * The host calls this again on each resume, so the canvas is made on the first call only.
	 */
	public final void startApp() {
		if (canvas == null) {
			instance = this;
			canvas = new GameCanvas(this);
		}
	}

	public final void pauseApp() {
	}

	public final void destroyApp(boolean unconditional) {
		instance = null;
		// destroyApp is also called directly from commandAction, so it must tell the host itself
		// that the MIDlet has ended.
		notifyDestroyed();
	}

	/**
	 * The only command sent here is the error form's Exit.
	 */
	public final void commandAction(Command cmd, Displayable d) {
		destroyApp(true);
	}
}
