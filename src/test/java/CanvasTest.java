import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless host and drives the canvas i through the display.
 */
public class CanvasTest
{
	@Test(timeout = 30000)
	public void canvasRunsTheLoopAndLatchesKeys() throws Exception
	{
		Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "240", "320", "GloftSHFA" });
		DisplayAccess display = MIDletBridge.getMIDletAccess(GloftSHFA.instance).getDisplayAccess();
		for (int n = 0; n < 1000 && display.getCurrent() == null; n++) Thread.sleep(1);
		assertSame(GloftSHFA.game, display.getCurrent());
		assertTrue(display.isFullScreenMode());
		assertEquals(320, GloftSHFA.game.getHeight());
		int frame = i.frameCounter;
		Thread.sleep(300);
		assertTrue(i.frameCounter > frame + 1);
		// The first frame loaded the strings: the About page needs X.X.X, an unknown id is "".
		assertTrue(i.getString(65618).indexOf("X.X.X") >= 0);
		assertEquals("", i.getString(65535));

		// '2' is bit 2 and not also up; the up arrow reaches bit 14 through its game action.
		press(display, '2', 1 << 2);
		press(display, -1, 1 << 14);
		i.onDestroy();
	}

	private static void press(DisplayAccess display, int keyCode, int bit) throws Exception
	{
		display.keyPressed(keyCode);
		int frame = waitFor(bit);
		assertEquals(bit, i.keysHeld);
		waitFrame(frame);
		assertEquals(0, i.keysPressed);
		assertEquals(bit, i.keysHeld);
		display.keyReleased(keyCode);
		frame = i.frameCounter;
		waitFrame(frame);
		waitFrame(frame + 1);
		assertEquals(0, i.keysHeld);
	}

	/** Waits until the edge bits equal bit and returns that frame. */
	private static int waitFor(int bit) throws Exception
	{
		for (int n = 0; n < 1000 && i.keysPressed != bit; n++) Thread.sleep(1);
		assertEquals(bit, i.keysPressed);
		return i.frameCounter;
	}

	private static void waitFrame(int frame) throws Exception
	{
		while (i.frameCounter <= frame) Thread.sleep(1);
	}
}
