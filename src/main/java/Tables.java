/**
 * The game's tables, filled from /t.bin by GameCanvas.loadDataFile in the order below.
 */
public final class Tables {

	public static byte[][] mapData;
	/**
	 * Values are signed: the test data holds -1 beside 256.
	 */
	public static short[] mapFlags;
	public static byte[][] spriteData;
	public static byte[][] animData;
	public static byte[][] soundData;
}
