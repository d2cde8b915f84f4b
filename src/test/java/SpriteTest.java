import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The sprites and fonts as the game loads them from its files (formats.md "sprites"): the menus' font font_0 (space
 * and 'i' 4 px a character, 'a' and digits 7) and the UI sprite (1, 12).
 */
public class SpriteTest
{
	@BeforeClass
	public static void boot() throws Exception
	{
		Phone.boot();
	}

	/** Text is measured by its widest line, and wrapped at the last space that fits, at its own line breaks, and
	 * inside a word wider than the line; Font.measure counts the wrapped lines up to an end index. */
	@Test
	public void textMeasuresAndWraps()
	{
		Font font = GameData.fonts[0];
		// The widest line is "a a": 7 + 4 + 7 = 18. "i" is 4 and "aa" is 14.
		assertEquals(7 + 4 + 7, font.textWidth("a a\ni\naa"));
		// "aaa aaa" is 7 * 6 + 4 = 46 and fits in 49. Adding " aaa" would make it 71.
		assertEquals("aaa aaa\naaa", font.wrapText("aaa aaa aaa", 49));
		assertEquals("aaa\naaa aaa", font.wrapText("aaa\naaa aaa", 49));
		// Width 35 holds five 'a's, so the ten-'a' word is split as 5 + 5.
		assertEquals("aa\naaaaa\naaaaa", font.wrapText("aa aaaaaaaaaa", 35));
		// Index 10 falls in the second wrapped line, which starts at index 8. Index 6 is still in
		// the first.
		assertEquals(2, font.measure("aaa aaa aaa", 0, 10, 49));
		assertEquals(1, font.measure("aaa aaa aaa", 0, 6, 49));
	}

	/** \d and \s take the queued numbers and strings in their order, in the next text drawn only. */
	@Test
	public void substitutionsFillTheNextTextDrawn()
	{
		Font font = GameData.fonts[0];
		int[] off = render(font, GameCanvas.getString(12));
		Font.addString(12);
		assertArrayEquals(off, render(font, "\\s"));
		// Four digits a line: "1 123456" takes 3 lines, "123456 1" and the text itself ("\d \d") 2.
		Graphics g = Image.createImage(240, 60).getGraphics();
		Font.addNumber(1);
		Font.addNumber(123456);
		assertEquals(3, font.drawWrapped(g, "\\d \\d", 0, 0, 20, 28, 0, -1));
		assertEquals(2, font.drawWrapped(g, "\\d \\d", 0, 0, 20, 28, 0, -1));
	}

	/**
	 * The UI sprite: 53 frames, 26 animations of one aframe each showing the frame of its number (8: a 210 x 6 bar
	 * standing on its origin, 9: a 12 x 12 box below and right of it, 52: a 32 x 32 icon above it). A flip X mirrors
	 * the rectangle around the origin.
	 */
	@Test
	public void spriteFramesAndRectangles()
	{
		Font ui = GameData.loadSprite(1, 12);
		assertEquals(53, ui.getFrameCount());
		assertEquals(26, ui.animationCount());
		assertEquals(1, ui.frameCount(25));
		assertEquals(4, ui.getFrameLength(25, 0));
		int[] rc = new int[4];
		ui.getBounds(rc, 52, 10, 20, 0);
		// The array holds left, top, right, bottom. The 32 x 32 icon ends at y 20, so its top is
		// 20 - 32 = -12.
		assertArrayEquals(new int[] { 10, -12, 42, 20 }, rc);
		ui.getFrameRect(rc, 8, 0, 100, 50, 0);
		assertArrayEquals(new int[] { 100, 44, 310, 50 }, rc);
		ui.getFrameRect(rc, 8, 0, 100, 50, 1);
		// Mirrored around x 100, so the left edge is 100 - 210 = -110.
		assertArrayEquals(new int[] { -110, 44, 100, 50 }, rc);
		ui.getFrameRect(rc, 9, 0, 100, 50, 1);
		// The 12-wide box flips to the left of the origin: 100 - 12 = 88.
		assertArrayEquals(new int[] { 88, 50, 100, 62 }, rc);
	}

	/** The pixels of the text drawn on black in one line. */
	private static int[] render(Font font, String text)
	{
		// Black background, so equal pixel arrays mean the same glyphs were drawn.
		Image image = Image.createImage(60, 20);
		Graphics g = image.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 60, 20);
		// Anchor 20 is Graphics.TOP | LEFT (16 + 4).
		font.drawString(g, text, 0, 0, 20);
		int[] rgb = new int[60 * 20];
		image.getRGB(rgb, 0, 60, 0, 0, 60, 20);
		return rgb;
	}
}
