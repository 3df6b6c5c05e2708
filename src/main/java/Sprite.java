import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A row of square frames read from name + ".png", the frame side being the image's height. The
 * logo plays it through once; a sprite font picks one frame per character.
 */
public final class Sprite {

	public Image image;
	public int charWidth;
	public int height;
	public boolean done;
	private int frame;
	private int frameCount;

	/**
	 * A missing image throws a NullPointerException, as in Screen.
	 */
	public Sprite(String name) {
		byte[] data = GameCanvas.readImageBytes(name);
		image = Image.createImage(data, 0, data.length);
		height = image.getHeight();
		// Frames are square, so a frame is as wide as the image is high.
		charWidth = height;
		// A 64 by 16 image gives 4 frames; columns left over by the integer division are never
		// drawn.
		frameCount = image.getWidth() / charWidth;
	}

	public final void setFrame(int frame) {
		this.frame = frame;
	}

	/**
	 * Steps one frame and stays on the last, which sets done.
	 */
	public final void update() {
		if (frame < frameCount - 1) {
			frame++;
		}
		// An image narrower than it is high gives frameCount 0, and done is then never set.
		if (frame == frameCount - 1) {
			done = true;
		}
	}

	public final void draw(Graphics g, int x, int y) {
		draw(g, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * The anchor places the one frame, not the whole row. Transform 0 draws it unturned.
	 */
	public final void draw(Graphics g, int x, int y, int anchor) {
		// Frame 2 of 16-pixel frames starts at source x 32.
		g.drawRegion(image, frame * charWidth, 0, charWidth, height, 0, x, y, anchor);
	}
}
