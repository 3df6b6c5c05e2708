import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A whole image, such as the splash, read from name + ".png".
 */
public final class Screen {

	public Image image;

	/**
	 * A missing image leaves readImageBytes with null, and the NullPointerException here then
	 * reaches the game thread's error form.
	 */
	public Screen(String name) {
		byte[] data = GameCanvas.readImageBytes(name);
		// Decodes the whole byte array as one image; undecodable data throws.
		image = Image.createImage(data, 0, data.length);
	}

	public final void draw(Graphics g, int x, int y, int anchor) {
		g.drawImage(image, x, y, anchor);
	}
}
