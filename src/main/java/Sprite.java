import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite and font base class of Font. File format (numbers little-endian; bytes after the end are ignored):
 * u16 modules, each u16 x, u16 y, u8 width, u8 height (a rectangle of the palette images);
 * u16 frames, each u8 parts, each u8 module, s16 dx, s16 dy, u8 flags (1 flip X, 2 flip Y);
 * u16 animations, each u8 frame count; then all animation frames: u16 frame, u8 time, s8 dx, s8 dy, u8 flags;
 * u8 palettes, each u32 length and a PNG (all palettes the same size and layout);
 * u8 text height, u8 line gap, u16 characters, each u16 char, u16 frame, u8 advance.
 */
public class Sprite
{

	/** Cache pools of frame images: key palette << 10 | image index, and the sprite holding it. */
	static short[][] cacheKeys = new short[2][256];
	static Sprite[][] cacheOwners = new Sprite[2][256];
	private static int[] cacheNext = new int[2];

	int spriteFlags;
	/** Number of palettes. */
	int paletteCount;
	/** Pixels of each palette image, the source of the frame images. */
	int[][] tables;
	/** Per palette: the image of each frame, then the mirrored copy of each frame. */
	Image[][] imageSets;
	/** Per frame: module, dx, dy and flags of each part. */
	Object[] frameData;
	short[] moduleX;
	short[] moduleY;
	byte[] moduleWidths;
	byte[] moduleHeights;
	/** First animation frame of each animation, and the total at the end. */
	short[] animOffsets;
	byte[] frameIds;
	/** Flip bits 0-1, and bits 6-7 = bits 8-9 of the frame id. */
	byte[] frameFlags;
	byte[] frameTimes;
	byte[] frameX;
	byte[] frameY;
	char[] textChars;
	short[] textFrames;
	byte[] textAdvances;
	int textHeight;
	int textGap;
	int measuredWidth;
	int measuredLines;
	int measuredColumns;

	private int tableWidth;
	private int palette;
	private int alpha;
	private boolean mirror;
	private byte[][] mappings;
	private int mapping = -1;
	private int boundsX;
	private int boundsY;
	private int boundsWidth = -1;
	private int boundsHeight = -1;
	private int position;
	private int[] rect = new int[4];

	/**
	 * Little-endian. Example: bytes 0x34, 0x12 read as 0x1234. Up to 3 bytes the result is
	 * non-negative; 4 bytes can give a negative int.
	 */
	private int read(byte[] data, int bytes)
	{
		int value = 0;
		for (int i = 0; i < bytes; i++)
			value |= (data[position++] & 0xff) << (i * 8);
		return value;
	}

	void parseData(byte[] data, int offset)
	{
		position = offset;
		int count = read(data, 2);
		moduleX = new short[count];
		moduleY = new short[count];
		moduleWidths = new byte[count];
		moduleHeights = new byte[count];
		for (int i = 0; i < count; i++)
		{
			moduleX[i] = (short)read(data, 2);
			moduleY[i] = (short)read(data, 2);
			moduleWidths[i] = (byte)read(data, 1);
			moduleHeights[i] = (byte)read(data, 1);
		}
		frameData = new Object[read(data, 2)];
		for (int i = 0; i < frameData.length; i++)
		{
			short[] parts = new short[read(data, 1) * 4];
			for (int j = 0; j < parts.length; j += 4)
			{
				parts[j] = (short)read(data, 1);
				parts[j + 1] = (short)read(data, 2);
				parts[j + 2] = (short)read(data, 2);
				parts[j + 3] = (short)read(data, 1);
			}
			frameData[i] = parts;
		}
		count = read(data, 2);
		// Prefix sums of the frame counts. Example: counts 3 and 2 give 0, 3, 5.
		animOffsets = new short[count + 1];
		for (int i = 0; i < count; i++)
			animOffsets[i + 1] = (short)(animOffsets[i] + read(data, 1));
		count = animOffsets[count];
		frameIds = new byte[count];
		frameFlags = new byte[count];
		frameTimes = new byte[count];
		frameX = new byte[count];
		frameY = new byte[count];
		for (int i = 0; i < count; i++)
		{
			int frame = read(data, 2);
			// Only the low 8 bits are kept here. Bits 8-9 go to flag bits 6-7. Example: frame 421
			// (0x1A5) stores 0xA5 and flag bits 0x40, and frameAt rebuilds 0xA5 | 0x40 << 2 = 421.
			// Ids above 1023 lose their top bits.
			frameIds[i] = (byte)frame;
			frameTimes[i] = (byte)read(data, 1);
			frameX[i] = (byte)read(data, 1);
			frameY[i] = (byte)read(data, 1);
			frameFlags[i] = (byte)(read(data, 1) | (frame >> 2 & 0xc0));
		}
		paletteCount = read(data, 1);
		tables = new int[paletteCount][];
		// Twice the frame count, so index frames + f holds the mirrored copy of frame f.
		imageSets = new Image[paletteCount][frameData.length * 2];
		for (int i = 0; i < paletteCount; i++)
		{
			int length = read(data, 4);
			setTable(i, Image.createImage(data, position, length));
			position += length;
		}
		textHeight = read(data, 1);
		textGap = read(data, 1);
		count = read(data, 2);
		textChars = new char[count];
		textFrames = new short[count];
		textAdvances = new byte[count];
		for (int i = 0; i < count; i++)
		{
			textChars[i] = (char)read(data, 2);
			textFrames[i] = (short)read(data, 2);
			textAdvances[i] = (byte)read(data, 1);
		}
	}

	private void setTable(int index, Image image)
	{
		int width = image.getWidth();
		int height = image.getHeight();
		// One width serves every palette; fillPixels relies on all tables sharing this layout.
		tableWidth = width;
		tables[index] = new int[width * height];
		image.getRGB(tables[index], 0, width, 0, 0, width, height);
	}

	/**
	 * Parses the sprite at offset, adds flags to spriteFlags and, if an image is given, takes its
	 * pixels for that palette.
	 */
	void loadArchive(byte[] data, int offset, int flags, int pal, Image image)
	{
		parseData(data, offset);
		spriteFlags |= flags;
		if (image != null)
		{
			setTable(pal, image);
		}
	}

	/**
	 * Stores a module mapping: while it is selected, module m is drawn as module map[m].
	 */
	void setMapping(int index, byte[] map)
	{
		if (mappings == null || index >= mappings.length)
		{
			byte[][] grown = new byte[index + 1][];
			if (mappings != null)
				System.arraycopy(mappings, 0, grown, 0, mappings.length);
			mappings = grown;
		}
		mappings[index] = map;
	}

	/**
	 * Selects a module mapping (-1 none) and drops the frame images built with the previous one.
	 */
	void selectMapping(int index)
	{
		mapping = index;
		refresh();
	}

	/**
	 * Drops every frame image, so that they are built again from the tables.
	 */
	void refresh()
	{
		for (int i = 0; i < paletteCount; i++)
			imageSets[i] = new Image[imageSets[i].length];
	}

	/**
	 * Limits drawing to the rectangle at (x, y) from each drawn frame's origin; a negative width
	 * draws whole frames.
	 */
	void updateBounds(int x, int y, int width, int height)
	{
		boundsX = x;
		boundsY = y;
		boundsWidth = width;
		boundsHeight = height;
	}

	/**
	 * Frees what only building frame images needs: the tables and the module mappings.
	 */
	void release()
	{
		// Frames not cached by now can no longer be built, and drawSprite skips them.
		tables = null;
		mappings = null;
		mapping = -1;
	}

	/**
	 * Frees one image of a palette (a frame, or its mirrored copy after the frames).
	 */
	void release(int pal, int index)
	{
		imageSets[pal][index] = null;
	}

	void setPalette(int pal)
	{
		palette = pal;
	}

	int getPalette()
	{
		return palette;
	}

	/**
	 * 1 to 254 draws the frames that translucent; 0 and 255 draw them opaque.
	 */
	void setAlpha(int value)
	{
		alpha = value;
	}

	void setFlag(int flag)
	{
		spriteFlags |= flag;
	}

	/**
	 * When set, caching builds the mirrored copy of each frame as well.
	 */
	void setMirror(boolean value)
	{
		mirror = value;
	}

	int animationCount()
	{
		return animOffsets.length - 1;
	}

	int frameCount(int anim)
	{
		return animOffsets[anim + 1] - animOffsets[anim];
	}

	int getFrameLength(int anim, int index)
	{
		return frameTimes[animOffsets[anim] + index] & 0xff;
	}

	private int frameAt(int index)
	{
		return frameIds[index] & 0xff | (frameFlags[index] & 0xc0) << 2;
	}

	/**
	 * Copies the rectangle (x, y, width, height) of the current palette's table into pixels.
	 */
	void fillPixels(int[] pixels, int x, int y, int width, int height)
	{
		for (int j = 0; j < height; j++)
			System.arraycopy(tables[palette], (y + j) * tableWidth + x, pixels, j * width, width);
	}

	/**
	 * Copies a module of the current palette, through the selected mapping and flipped by flags,
	 * into pixels (rows of width) at (x, y), leaving out its transparent pixels.
	 */
	void renderPixels(int[] pixels, int x, int y, int module, int flags, int width)
	{
		if (mapping >= 0 && mappings[mapping] != null && module < mappings[mapping].length)
			module = mappings[mapping][module] & 0xff;
		int w = moduleWidths[module] & 0xff;
		int h = moduleHeights[module] & 0xff;
		int[] source = new int[w * h];
		fillPixels(source, moduleX[module], moduleY[module], w, h);
		for (int j = 0; j < h; j++)
			for (int i = 0; i < w; i++)
				if (source[j * w + i] >>> 24 != 0)
					pixels[(y + ((flags & 2) != 0 ? h - 1 - j : j)) * width + x + ((flags & 1) != 0 ? w - 1 - i : i)] = source[j * w + i];
	}

	/**
	 * Builds the missing images of frames from to to (-1: the last) in a palette, with setMirror
	 * their mirrored copies too. With pool 0 or 1 each image enters that cache pool (mirrored
	 * copies pool 1); a full pool releases its oldest entry.
	 */
	void cacheImage(int pal, int from, int to, int pool)
	{
		int frames = frameData.length;
		int saved = palette;
		palette = pal;
		for (int f = from; f <= (to < 0 ? frames - 1 : to); f++)
		{
			// rect[0..1] may be negative; parts are shifted by -rect[0], -rect[1] so the image
			// starts at 0.
			getBounds(rect, f, 0, 0, 0);
			int width = rect[2] - rect[0];
			int height = rect[3] - rect[1];
			// A frame with no parts has bounds 0, 0, 0, 0 and gets no image.
			if (imageSets[pal][f] == null && tables != null && width > 0 && height > 0)
			{
				int[] pixels = new int[width * height];
				short[] parts = (short[])frameData[f];
				for (int i = 0; i < parts.length; i += 4)
					renderPixels(pixels, parts[i + 1] - rect[0], parts[i + 2] - rect[1], parts[i], parts[i + 3], width);
				// The pool entry is taken before the image is stored. An eviction that happens to
				// hit this same key therefore cannot null the image just built.
				addToPool(pool, pal, f);
				imageSets[pal][f] = Image.createRGBImage(pixels, width, height, true);
			}
			if (mirror && imageSets[pal][f] != null && imageSets[pal][frames + f] == null)
			{
				addToPool(pool < 0 ? pool : 1, pal, frames + f);
				// 2 is Sprite.TRANS_MIRROR.
				imageSets[pal][frames + f] = Image.createImage(imageSets[pal][f], 0, 0, width, height, 2);
			}
		}
		palette = saved;
	}

	private void addToPool(int pool, int pal, int index)
	{
		if (pool < 0)
			return;
		Sprite[] owners = cacheOwners[pool];
		int slot = 0;
		while (slot < owners.length && owners[slot] != null)
			slot++;
		// With no free slot, pool entries are evicted round-robin from cacheNext, so the oldest
		// insertion goes first.
		if (slot == owners.length)
		{
			slot = cacheNext[pool];
			// Key layout: palette in the bits above 10, index in the low 10. Example: palette 1,
			// image 5 gives 1029. This limits images to 1023 and palettes to 31.
			owners[slot].release(cacheKeys[pool][slot] >> 10, cacheKeys[pool][slot] & 1023);
		}
		cacheNext[pool] = (slot + 1) % owners.length;
		cacheKeys[pool][slot] = (short)(pal << 10 | index);
		owners[slot] = this;
	}

	/**
	 * Caches frames from to to (-1: the last) of a palette; those of a sprite with flag 1 go
	 * through cache pool 0.
	 */
	void cacheSprite(int pal, int from, int to)
	{
		cacheImage(pal, from, to, (spriteFlags & 1) != 0 ? 0 : -1);
	}

	/**
	 * Caches the frames of an animation in the current palette.
	 */
	void cacheAnimation(int anim)
	{
		for (int i = animOffsets[anim]; i < animOffsets[anim + 1]; i++)
			cacheSprite(palette, frameAt(i), frameAt(i));
	}

	/**
	 * Puts the rectangle of a frame drawn at (x, y) with flags into rc as left, top, right, bottom.
	 */
	void getBounds(int[] rc, int frame, int x, int y, int flags)
	{
		short[] parts = (short[])frameData[frame];
		int left = 0;
		int top = 0;
		int right = 0;
		int bottom = 0;
		for (int i = 0; i < parts.length; i += 4)
		{
			int w = moduleWidths[parts[i]] & 0xff;
			int h = moduleHeights[parts[i]] & 0xff;
			// A flip mirrors the frame around its origin.
			int px = (flags & 1) != 0 ? -parts[i + 1] - w : parts[i + 1];
			int py = (flags & 2) != 0 ? -parts[i + 2] - h : parts[i + 2];
			if (i == 0 || px < left)
				left = px;
			if (i == 0 || py < top)
				top = py;
			if (i == 0 || px + w > right)
				right = px + w;
			if (i == 0 || py + h > bottom)
				bottom = py + h;
		}
		rc[0] = x + left;
		rc[1] = y + top;
		rc[2] = x + right;
		rc[3] = y + bottom;
	}

	/**
	 * Same as getBounds for frame aframe of an animation, with its offset and flips.
	 */
	void getFrameRect(int[] rc, int anim, int aframe, int x, int y, int flags)
	{
		int i = animOffsets[anim] + aframe;
		// Under a flip, the animation offset is negated. The frame's own flip bits are XORed in,
		// so a frame stored flipped in X and drawn flipped in X comes out unflipped.
		getBounds(rc, frameAt(i), x + ((flags & 1) != 0 ? -frameX[i] : frameX[i]),
				y + ((flags & 2) != 0 ? -frameY[i] : frameY[i]), flags ^ frameFlags[i] & 3);
	}

	/**
	 * Same as getFrameRect in 8.8 fixed point, with x and y in 8.8 fixed point.
	 */
	void getFrameBounds(int[] rc, int anim, int aframe, int x, int y, int flags)
	{
		getFrameRect(rc, anim, aframe, 0, 0, flags);
		for (int i = 0; i < 4; i++)
			rc[i] = (rc[i] << 8) + ((i & 1) == 0 ? x : y);
	}

	/**
	 * Draws a frame with its origin at (x + offsetX, y + offsetY) in the current palette and alpha,
	 * flipped by flags bits 0 (X) and 1 (Y); a frame that is not cached yet is cached first.
	 */
	void drawSprite(Graphics graphics, int frame, int x, int y, int flags, int offsetX, int offsetY)
	{
		Image[] images = imageSets[palette];
		if (images[frame] == null)
			cacheSprite(palette, frame, frame);
		Image image = images[frame];
		if (image == null)
			return;
		getBounds(rect, frame, x + offsetX, y + offsetY, flags);
		// Sprite.TRANS_NONE, TRANS_MIRROR (flip X), TRANS_MIRROR_ROT180 (flip Y), TRANS_ROT180 (both).
		int transform = "\0\2\1\3".charAt(flags & 3);
		// A prebuilt mirrored copy already carries the X flip, so only Y is left: 1 selects
		// TRANS_MIRROR_ROT180, a vertical flip.
		if ((flags & 1) != 0 && images[frameData.length + frame] != null)
		{
			image = images[frameData.length + frame];
			transform = flags >> 1 & 1;
		}
		int width = image.getWidth();
		int height = image.getHeight();
		if (alpha > 0 && alpha < 255)
		{
			int[] pixels = new int[width * height];
			image.getRGB(pixels, 0, width, 0, 0, width, height);
			for (int i = 0; i < pixels.length; i++)
				pixels[i] = (pixels[i] >>> 24) * alpha / 255 << 24 | pixels[i] & 0xffffff;
			image = Image.createRGBImage(pixels, width, height, true);
		}
		if (boundsWidth < 0)
		{
			graphics.drawRegion(image, 0, 0, width, height, transform, rect[0], rect[1], Graphics.TOP | Graphics.LEFT);
			return;
		}
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		// The bounds rectangle is relative to (x, y) without the offset. clipRect intersects with
		// the current clip, which is restored afterwards.
		graphics.clipRect(x + boundsX, y + boundsY, boundsWidth, boundsHeight);
		graphics.drawRegion(image, 0, 0, width, height, transform, rect[0], rect[1], Graphics.TOP | Graphics.LEFT);
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Draws frame aframe of an animation: its frame at its offset, with its flips added to flags.
	 */
	void draw(Graphics graphics, int anim, int aframe, int x, int y, int flags, int offsetX, int offsetY)
	{
		int i = animOffsets[anim] + aframe;
		drawSprite(graphics, frameAt(i), x + ((flags & 1) != 0 ? -frameX[i] : frameX[i]),
				y + ((flags & 2) != 0 ? -frameY[i] : frameY[i]), flags ^ frameFlags[i] & 3, offsetX, offsetY);
	}

	int fontHeight()
	{
		return textHeight;
	}

	int lineGap()
	{
		return textGap;
	}

	int lineHeight()
	{
		return textHeight + textGap;
	}

	private int glyph(char c)
	{
		for (int i = 0; i < textChars.length; i++)
			if (textChars[i] == c)
				return i;
		return -1;
	}

	private int lineWidth(String text, int start, int end)
	{
		int width = 0;
		for (int i = start; i < end; i++)
		{
			int index = glyph(text.charAt(i));
			if (index >= 0)
				width += textAdvances[index] & 0xff;
		}
		return width;
	}

	/**
	 * Measures the lines of the text: measuredWidth is the widest in pixels, measuredLines their
	 * number and measuredColumns the longest in characters. lineWidths, if given, gets each width.
	 */
	void measure(String text, int[] lineWidths)
	{
		measuredWidth = 0;
		measuredLines = 0;
		measuredColumns = 0;
		// <= lets a trailing newline count as one more empty line; "" measures as 1 line.
		for (int start = 0; start <= text.length(); measuredLines++)
		{
			int end = text.indexOf('\n', start);
			if (end < 0)
				end = text.length();
			int width = lineWidth(text, start, end);
			if (lineWidths != null && measuredLines < lineWidths.length)
				lineWidths[measuredLines] = width;
			measuredWidth = Math.max(measuredWidth, width);
			measuredColumns = Math.max(measuredColumns, end - start);
			start = end + 1;
		}
	}

	int rowCount()
	{
		return measuredLines;
	}

	int columnCount()
	{
		return measuredColumns;
	}

	/**
	 * Breaks the text into lines no wider than width: at the last space that fits (the space
	 * becomes '\n'), or inside a word that alone is wider.
	 */
	String wrapText(String text, int width)
	{
		StringBuffer out = new StringBuffer();
		int used = 0;
		int space = -1;
		int afterSpace = 0;
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			int w = lineWidth(text, i, i + 1);
			if (c == '\n')
			{
				used = 0;
				space = -1;
			}
			else
			{
				// Breaks at the last space instead: the space becomes '\n', and the line restarts
				// with the width of the word typed since.
				if (used + w > width && space >= 0 && c != ' ')
				{
					out.setCharAt(space, '\n');
					used = afterSpace;
					space = -1;
				}
				// Still too wide, so the word alone exceeds the width and is broken here. A space
				// at a break is dropped.
				if (used + w > width && used > 0)
				{
					out.append('\n');
					used = 0;
					space = -1;
					if (c == ' ')
						continue;
				}
				if (c == ' ')
				{
					space = out.length();
					afterSpace = 0;
				}
				else
				{
					afterSpace += w;
				}
				used += w;
			}
			out.append(c);
		}
		return out.toString();
	}

	/**
	 * Draws the characters start to end of the text, line by line: horizontal anchor per line,
	 * vertical anchor (VCENTER, BOTTOM or BASELINE, else TOP) for the whole block.
	 */
	void drawStringRange(Graphics graphics, String text, int x, int y, int anchor, int start, int end)
	{
		int lines = 1;
		for (int i = start; i < end; i++)
			if (text.charAt(i) == '\n')
				lines++;
		// The gap sits only between lines. Example: 2 lines, height 10, gap 2 give 22.
		int height = lines * lineHeight() - textGap;
		if ((anchor & Graphics.VCENTER) != 0)
			y -= height >> 1;
		else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0)
			y -= height;
		// The inner loop stops at the '\n'. This loop's i++ then steps past it, and <= still draws
		// a final empty range.
		for (int i = start; i <= end; i++)
		{
			int lineEnd = text.indexOf('\n', i);
			if (lineEnd < 0 || lineEnd > end)
				lineEnd = end;
			int left = x;
			if ((anchor & Graphics.HCENTER) != 0)
				left -= lineWidth(text, i, lineEnd) >> 1;
			else if ((anchor & Graphics.RIGHT) != 0)
				left -= lineWidth(text, i, lineEnd);
			for (; i < lineEnd; i++)
			{
				int index = glyph(text.charAt(i));
				if (index >= 0)
				{
					drawSprite(graphics, textFrames[index], left, y, 0, 0, 0);
					left += textAdvances[index] & 0xff;
				}
			}
			y += lineHeight();
		}
	}

	/**
	 * Draws the text with the anchor: all its lines, or only the first if lines is false.
	 */
	void drawString(Graphics graphics, String text, int x, int y, int anchor, boolean lines)
	{
		int end = text.indexOf('\n');
		drawStringRange(graphics, text, x, y, anchor, 0, lines || end < 0 ? text.length() : end);
	}

	static
	{
		for (int i = 0; i < 2; i++)
			for (int j = 0; j < cacheKeys[i].length; j++)
				cacheKeys[i][j] = -1;
	}
}
