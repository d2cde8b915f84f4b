import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The MIDlet started in MicroEmulator's headless host: the canvas GameCanvas runs its loop, latches the keys the display
 * hands it, and boots to the sound question over the main menu.
 */
public class CanvasTest
{
	@BeforeClass
	public static void boot() throws Exception
	{
		Phone.boot();
	}

	@Test(timeout = 30000)
	public void canvasRunsTheLoopAndLatchesKeys() throws Exception
	{
		assertSame(GloftSHFA.game, Phone.display.getCurrent());
		assertTrue(Phone.display.isFullScreenMode());
		assertEquals(320, GloftSHFA.game.getHeight());
		Phone.loop(true);
		int frame = GameCanvas.frameCounter;
		Thread.sleep(300);
		// At least two frames within 300 ms show the loop is running on its own thread.
		assertTrue(GameCanvas.frameCounter > frame + 1);
		// The first frame loaded the strings: the About page needs X.X.X, an unknown id is "".
		assertTrue(GameCanvas.getString(65618).indexOf("X.X.X") >= 0);
		assertEquals("", GameCanvas.getString(65535));

		// '2' is bit 2 and not also up; the up arrow reaches bit 14 through its game action.
		press('2', 1 << 2);
		press(-1, 1 << 14);
		Phone.loop(false);
	}

	/** Boot: strings, sounds, the record store and the fonts, then the sound question (Yes first) on black. */
	@Test
	public void bootAsksForSoundOverTheMainMenu() throws Exception
	{
		assertEquals(6, Phone.bootScreen);
		assertEquals(4, Phone.bootState);
		assertEquals(5, Phone.bootQuestion);
		assertEquals(0, Phone.bootSelection);
		assertEquals(0, Phone.bootPixel);
		assertEquals("a new record store was written", 139, Phone.record().length);

		// No: the main menu comes up with the sound off, and the record keeps it.
		Phone.choose(14);
		Phone.frame();
		assertEquals(0, GameData.menuState);
		assertEquals(0, GameData.menuMode);
		assertEquals(-1, GameData.stackTop);
		assertTrue(!GameData.soundOn);
		assertEquals(0, Phone.record()[1]);
		// The menu background is drawn where the question had black.
		assertNotEquals(0, Phone.pixel(2, 2));
		// The main menu is a screen of its own after the question: a later confirm preselects No.
		Phone.choose(65539);
		assertEquals(1, GameData.selection);
		Phone.press(Phone.KEY_FIRE);

		// The question again, as the canvas's boot screen 21 asks it: Yes turns the sound on and the menu music plays.
		MenuScreen.setScreen(21);
		Phone.frame();
		assertEquals(5, GameData.popupTextId);
		Phone.choose(13);
		assertTrue(GameData.soundOn);
		assertEquals(1, Phone.record()[1]);
		assertEquals(0, GameData.currentTrack);
		assertEquals(0, GameData.menuState);
	}

	private static void press(int keyCode, int bit) throws Exception
	{
		Phone.display.keyPressed(keyCode);
		int frame = waitFor(bit);
		assertEquals(bit, GameCanvas.keysHeld);
		waitFrame(frame);
		// After one frame, the edge bit clears while the held bit stays.
		assertEquals(0, GameCanvas.keysPressed);
		assertEquals(bit, GameCanvas.keysHeld);
		Phone.display.keyReleased(keyCode);
		frame = GameCanvas.frameCounter;
		waitFrame(frame);
		// Two frames after release, so the release has certainly been latched.
		waitFrame(frame + 1);
		assertEquals(0, GameCanvas.keysHeld);
	}

	/** Waits until the edge bits equal bit and returns that frame. */
	private static int waitFor(int bit) throws Exception
	{
		// Polls for up to about a second for the pressed edge to appear.
		for (int n = 0; n < 1000 && GameCanvas.keysPressed != bit; n++) Thread.sleep(1);
		assertEquals(bit, GameCanvas.keysPressed);
		return GameCanvas.frameCounter;
	}

	private static void waitFrame(int frame) throws Exception
	{
		while (GameCanvas.frameCounter <= frame) Thread.sleep(1);
	}
}
