/*
 * Static helpers shared by the game: the view's top-left from the camera position, 24-pixel tile
 * conversions, 8.8 fixed-point math, bit-mask tests, and integer decoding from byte arrays or from
 * the static input stream. readInt32 reads its four bytes through readByte, which counts each byte
 * read in bytesRead, so input must be set first.
 */
import java.io.IOException;
import java.io.InputStream;

public class BitUtil {
	static int bytesRead;
	public static InputStream input;

	/**
	 * The view's left edge is 120 pixels left of the camera; cameraX 200 gives 80.
	 */
	public static int viewLeft() { return GameData.cameraX - 120; }
	public static int viewTop() { return GameData.camY - 134; }
	/**
	 * Integer division truncates toward zero, so pixel -1 maps to tile 0, not -1.
	 */
	public static int pixelToTile(int value) { return value / 24; }
	public static int tileToPixel(int value) { return value * 24; }
	/**
	 * Turns (x, y, width, height) into (x, y, right, bottom) in place; {10, 20, 5, 6} becomes {10,
	 * 20, 15, 26}.
	 */
	public static void sizeToEnd(short[] coord) { coord[2] = (short)(coord[0] + coord[2]); coord[3] = (short)(coord[1] + coord[3]); }
	/**
	 * In 8.8 fixed point, 256 is 1.0, and the long product cannot overflow; mulFixed(512, 384) is
	 * 196608 >> 8 = 768, which is 2.0 × 1.5 = 3.0.
	 */
	public static int mulFixed(int value, int factor) { return (int)((long)value * factor >> 8); }
	/**
	 * divide(3, 2) gives 768 / 2 = 384, which is 1.5 in 8.8; a divisor of 0 throws
	 * ArithmeticException.
	 */
	public static int divide(int value, int divisor) { return (int)(((long)value << 8) / divisor); }
	public static int setBits(int value, int bitMask) { return value | bitMask; }
	public static int clearBits(int value, int bitMask) { return value & ~bitMask; }
	public static byte clearBitsOfByte(byte value, int bitMask) { return (byte)(value & ~bitMask); }
	public static boolean hasBits(int value, int bitMask) { return 0 != (value & bitMask); }
	public static void clearCanvasFlag(int flag) { GameCanvas.flags &= ~(1 << flag); }
	public static boolean hasCanvasFlag(int flag) {return hasBits(GameCanvas.flags, 1 << flag); }
	public static boolean isSpecial(int key) { return key == 2001 || key == 2000 || key == 2002; }

	public static int spawnEntryLength(int index) { return GameData.spawnTable[index + 1] - GameData.spawnTable[index]; }
	public static int readInt(byte[] data, int offset) { return (data[offset] & 0xff) << 24 | (data[offset+1] & 0xff)<<16 | (data[offset+2] & 0xff)<<8 | (data[offset+3] & 0xff); }

	/**
	 * Little-endian and unsigned, unlike readInt above, which is big-endian.
	 */
	public static int readShort(byte[] data, int offset) { return (data[offset] & 0xff) | (data[offset+1] & 0xff)<<8; }
	static int readInt32() throws IOException
	{
				// Operands are evaluated left to right, so the first byte read is the most
				// significant; at end of stream each -1 masks to 0xff.
				return (readByte() & 0xff) << 24 | (readByte() & 0xff)<<16 | (readByte() & 0xff)<<8 | (readByte() & 0xff);
	}

/**
 * Reads the next byte from the input stream and counts it.
 *
 * @return The byte value (0-255) read from the input stream, or -1 at the end of the stream
 * @throws IOException If an I/O error occurs during read
 */
	private static int readByte() throws IOException
	{
				int b;
		// Only real bytes are counted; end of stream leaves bytesRead unchanged.
		if((b = input.read()) >= 0)
			bytesRead++;
		return b;
	}




}
