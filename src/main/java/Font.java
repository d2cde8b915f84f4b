import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Subclass of Sprite. Several of its overrides ignore their arguments or only reset the bounds. It also
 * keeps a static 16-slot queue of text substitutions that is shared by all instances.
 */
public class Font
extends Sprite
{

	/**
	 * Shared by every Font, so substitutions queued through one instance are used by whichever
	 * instance draws next.
	 */
	private static String[] texts;
	/**
	 * The next slot addNumber and addString fill. expandEscapes reuses it as its read position and
	 * resets it to 0, so queuing and expanding must not overlap.
	 */
	private static int textIndex;
	/**
	 * Set by addNumber and addString. Only drawString and drawWrapped clear it, so textWidth and
	 * other drawing leave the queue waiting.
	 */
	private static boolean needsEscapeParse;

	/**
	 * Resets to the full bounds and refreshes.
	 */
	final void reset(boolean flag, int x, int y, int width, int height)
	{
		// The arguments are not used. The base call always gets 0, 0, -1, -1, because this class's
		// own updateBounds does nothing.
		super.updateBounds(0, 0, -1, -1);
		refresh();
	}

	/**
	 * Caches every frame listed in item group 8, unless the
	 * 0x20000000 flag is set.
	 */
	final void prepareCache(int frameNum, int filter)
	{
		// When this flag is set, nothing is cached, whatever frameNum and filter are.
		if ((spriteFlags & 0x20000000) != 0)
		{
			return;
		}
		int count = frameCount(8);
		for (int i = 0; i < count; i++)
		{
			int index = animOffsets[8] + i;
			// The frame id is the signed byte plus two high bits taken from the flags
			int frame = frameIds[index] | (frameFlags[index] & 0xc0) << 2;
			// Example: id 5 with flag byte 0x40 gives 5 | (0x40 << 2) = 261.
			cacheSprite(0, frame, frame);
		}
	}

	/**
	 * Returns the number of frames.
	 */
	public final int getFrameCount()
	{
		return frameData.length;
	}

	/**
	 * Returns the image set of slot 0, regardless of the argument.
	 */
	public final Image[] getFrames(int slot)
	{
		return imageSets[0];
	}

	/**
	 * Does nothing for this class.
	 */
	final void updateBounds(int x, int y, int width, int height)
	{
	}

	/**
	 * Resets to the full bounds, refreshes, and always reports the event as handled.
	 */
	final boolean handleTouch(int event, int x, int y, int extra)
	{
		// Same reset as reset(); the event and the position are not looked at.
		super.updateBounds(0, 0, -1, -1);
		refresh();
		return true;
	}

	/**
	 * Parses the data starting at offset 0; the second argument is ignored.
	 */
	final void loadData(byte[] data, int width)
	{
		parseData(data, 0);
	}

	/**
	 * Loads the data and image through the base implementation.
	 * If the data ends with the 17-character suffix "WithModuleMapping",
	 * the four bytes before it hold the little-endian offset of a table of
	 * length-prefixed mapping blocks, which are read into the mappings.
	 * Otherwise mapping 0 is cleared and -1 is selected.
	 */
	final void loadArchive(byte[] data, int offset, int flags, int pal, Image image)
	{
		// The suffix is built by prepending, so it reads in data order, starting with the byte at
		// length - 17.
		int length = data.length;

		// Read ASCII string of 17 characters from end of data array
		String suffix = "";
		// The data must be at least 17 bytes long, otherwise this throws
		// ArrayIndexOutOfBoundsException. Each byte is cast straight to a char.
		for(int i = 1; i <= 17; i++)
			suffix = (char)data[length - i] + suffix;

		// Offset of the mapping table, and whether one is present
		int tableOffset = 0;
		int mapping = 0;

		// Check if mapping mode string is present
		if("WithModuleMapping".equals(suffix))
		{
			// Only zero versus non-zero matters here; any non-zero value selects the table branch.
			mapping = 3;
						// Example: for 1000 bytes of data, the offset is read from bytes 979 to
						// 982, least significant byte first.
						int offsetPos = (length - 17) - 4;
						byte[] buf = data;
						tableOffset = buf[offsetPos] & 0xff |
								(buf[offsetPos + 1] & 0xff) << 8 |
								(buf[offsetPos + 2] & 0xff) << 16 |
								(buf[offsetPos + 3] & 0xff) << 24;
		}

		// Call super initializer
		super.loadArchive(data, offset, flags, pal, image);

		// If no mapping mode, set defaults
		if(mapping == 0)
		{
			setMapping(0, null);
			selectMapping(-1);
		}
		else
		{
			int count;
			// The offset is absolute within data. The table is a 2-byte little-endian count, then
			// for each entry a 2-byte length followed by that many bytes. Entries fill mapping
			// slots 0 to count-1.
			int pos = tableOffset;

			// Read short count, then entry data for each slot
			count = BitUtil.readShort(data, pos);
			pos += 2;
			// A count of 0 sets no slot. Slots from count upward are not touched here.
			for(int j = 0; j < count; j++)
			{
				int entryLen = BitUtil.readShort(data, pos);
				pos += 2;

				// entryLen is unsigned, up to 65535. An entry that runs past the end of data makes
				// System.arraycopy throw.
				byte[] entry = new byte[entryLen];
				System.arraycopy(data, pos, entry, 0, entryLen);
				pos += entryLen;
				setMapping(j, entry);
			}
		}
	}

	/**
	 * Delegates to the base implementation.
	 */
	final void fillPixels(int[] pixels, int x, int y, int width, int height)
	{
		super.fillPixels(pixels, x, y, width, height);
	}

	/**
	 * Renders module 0, unflipped, into the pixels at (x, y); srcX and srcY are ignored.
	 */
	final void drawPixels(int[] pixels, int x, int y,
			int srcX, int srcY, int width)
	{
		renderPixels(pixels, x, y, 0, 0, width);
	}

	/**
	 * Sums the frame times of the animation.
	 */
	final int animDuration(int anim)
	{
		// An animation with no frames gives 0.
		int count = 0;
		int frameCount = frameCount(anim);
		for (int i = 0; i < frameCount; i++) count += getFrameLength(anim, i);
		return count;
	}

	/**
	 * Simply returns rowCount().
	 */
	final int getRowCount()
	{
		return rowCount();
	}

	/**
	 * Simply returns columnCount().
	 */
	final int getColumnCount()
	{
		return columnCount();
	}

	/**
	 * Measures the given text and returns the measured width.
	 */
	final int textWidth(String text)
	{
		// measuredWidth is read after the call, so the two must stay in this order.
		measure(text, null);
		return measuredWidth;
	}

	/**
	 * Expands escape sequences in a template string:
	 * \b or \B becomes '^', \d, \D, \s or \S takes the next queued substitution,
	 * \v or \V becomes the MIDlet version. Other escaped characters are dropped,
	 * as is a trailing backslash.
	 */
	private static String expandEscapes(String template)
	{
		// Substitutions are consumed from slot 0 in the order addNumber and addString queued them.
		textIndex = 0;
		StringBuffer buffer = new StringBuffer();
		int length = template.length();
		for (int i = 0; i < length; i++)
		{
			if ('\\' == template.charAt(i))
			{
				if (i >= length - 1)
				{
					break;
				}
				char next = template.charAt(i + 1);
				// This test and the next are independent. 'b' is not d, s or v, so it adds only
				// the '^': a, backslash, b, c expands to a^c.
				if (next == 'b' || next == 'B')
				{
					buffer.append('^');
				}
				if (next != 'd' && next != 'D' && next != 's' && next != 'S')
				{
					if (next == 'v' || next == 'V')
					{
						// When the property is absent, getAppProperty returns null and
						// StringBuffer appends the text "null".
						buffer.append(GloftSHFA.instance.getAppProperty("MIDlet-Version"));
					}
				}
				else
				{
					// Slots are read by position without checking how many were queued. A slot
					// never filled appends "null", and a 17th placeholder throws
					// ArrayIndexOutOfBoundsException.
					buffer.append(texts[textIndex]);
					textIndex++;
				}
				// Skips the escaped character so it is not copied into the output.
				i++;
			}
			else
			{
				buffer.append(template.charAt(i));
			}
		}
		return buffer.toString();
	}

	/**
	 * Draws the text at the given position, first expanding escape
	 * sequences if substitutions were queued. Always returns 0.
	 */
	final int drawString(Graphics graphics, String text, int origX, int origY, int anchor)
	{
		// Queued substitutions apply only to the first text drawn after they were queued. The
		// index is cleared so the next addNumber or addString fills from slot 0.
		if(needsEscapeParse)
		{
			text = expandEscapes(text);
			needsEscapeParse = false;
			textIndex = 0;
		}
		drawString(graphics, text, origX, origY, anchor, true);
		return 0;
	}

	private static int countLines(String text)
	{
		// Starts at 1: an empty string is one line, and a trailing newline adds an empty last
		// line. "a\nb" gives 2.
		int count = 1;
		for (int i = 0; i < text.length(); i++)
			if (text.charAt(i) == '\n') count++;

		return count;
	}

	/**
	 * Wraps the text to the given width and draws it, first expanding
	 * escape sequences if substitutions were queued.
	 * If a start line or a line limit is given, only that range of
	 * lines is drawn. Returns the number of lines drawn.
	 */
	final int drawWrapped(Graphics graphics, String text,
			int x, int y, int anchor,
			int wrapWidth, int startLine, int maxLines)
	{
		// Preprocess escape sequences
		if(needsEscapeParse)
		{
			text = expandEscapes(text);
			textIndex = 0;
			needsEscapeParse = false;
		}

		// Count total lines in the text
		text = wrapText(text, wrapWidth);
		// totalLines is used only when the whole text is drawn.
		int totalLines = countLines(text);

		// Extract the line range to draw
		int line, linesDrawn;
		// The pair startLine 0 and maxLines -1 means the whole wrapped text is drawn.
		if(startLine != 0 || maxLines != -1)
		{
			int startPos = -1;
			// Starts at 1 because the first line of the range counts before any newline is seen.
			linesDrawn = 1;
			int endPos = -1;
			line = 0;

			// find start line pos
			for(int i = 0; i < text.length();
			i++){
				// startPos takes the first character seen on startLine; for startLine 0 that is 0.
				if(line == startLine)
				{
					if(startPos < 0)
						startPos = i;

				}

				if(text.charAt(i) == '\n')
				{
					if(++line == startLine + maxLines)
					{
						// endPos is the newline that closes the range. substring leaves it out, so
						// the drawn text has no trailing newline.
						endPos = i;
						break;
					}

					// Counts the drawn lines. Example: "a\nb\nc\nd" with startLine 1 and maxLines
					// 2 draws "b\nc" and returns 2.
					if(startPos >= 0)
						linesDrawn++;
				}
			}
			// If startLine is beyond the last line, the range starts at character 0.
			if(startPos == -1)
				startPos = 0;

			// When no closing newline is found, the range runs to the end of the text.
			if(endPos == -1)
				endPos = text.length();

			text = text.substring(startPos, endPos);
			drawStringRange(graphics, text, x, y, anchor, 0, text.length());
		}
		else
		{
			drawStringRange(graphics, text, x, y, anchor, 0, text.length());
			linesDrawn = totalLines;
		}
		return linesDrawn;
	}

	/**
	 * Same as drawWrapped().
	 */
	final int drawTextBlock(Graphics graphics, String text,
			int x, int y, int anchor,
			int wrapWidth, int startLine, int maxLines)
	{
		return drawWrapped(graphics, text, x, y, anchor,
				wrapWidth, startLine, maxLines);
	}

	/**
	 * Counts the number of lines needed to display text up to a specific
	 * character index, given a maximum width for wrapping.
	 */
	final int measure(String text, int start, int end, int wrapWidth)
	{
		// start is ignored. end is inclusive, so it must be below text.length().
		return countLines(wrapText(text.substring(0, end + 1), wrapWidth));
	}

	/**
	 * Queues a number as the next substitution for \d or \s placeholders.
	 */
	static void addNumber(int value)
	{
		// At most 16 values may be queued between draws, because texts has 16 slots.
		texts[textIndex] = "" + value;
		textIndex++;
		needsEscapeParse = true;
	}

	/**
	 * Queues a string from the string table (by index) as the next substitution.
	 */
	static void addString(int stringId)
	{
		// getString gives "" for an unknown id, so the slot is still filled and its placeholder
		// expands to nothing.
		texts[textIndex] = GameCanvas.getString(stringId);
		textIndex++;
		needsEscapeParse = true;
	}

	/**
	 * Clears every cache entry of the given cache pool and releases the
	 * frame each entry referred to.
	 */
	public static void releasePool(int pool)
	{
		for(int i = 0; i < Sprite.cacheKeys[pool].length;
		i++){
			// The key is read before its slot is set to -1, the empty marker. Example: key 3077
			// releases (3077 >> 10, 3077 & 1023) = (3, 5).
			short key = Sprite.cacheKeys[pool][i];
			Sprite.cacheKeys[pool][i] = (short)(-1);
			// A slot without an owner only has its key cleared.
			if(Sprite.cacheOwners[pool][i]!= null)
			{
				Sprite.cacheOwners[pool][i].release(key>>10, key&1023);
				Sprite.cacheOwners[pool][i] = null;
			}
		}

		// Runs once, after the whole pool is released, not once per entry.
		System.gc();
	}

	/**
	 * Delegates to the base implementation.
	 */
	final void renderPixels(int[] pixels, int x, int y,
			int module, int flags, int width)
	{
		super.renderPixels(pixels, x, y, module, flags, width);
	}

	static
	{
		// Sets the substitution queue at a fixed 16 entries.
		texts = new String[16];
	}
}
