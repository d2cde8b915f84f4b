import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The phone the tests play on: the MIDlet GloftSHFA started once per JVM by MicroEmulator's headless host (with an
 * in-memory record store), keys and taps fed through its display to the canvas GameCanvas. The canvas's own loop thread runs
 * the boot; then the tests step the frames themselves with the loop's body (latch the input, count the frame,
 * GameCanvas.update), so that each frame's state can be read between frames and no frame waits 67 ms.
 */
final class Phone
{
	static DisplayAccess display;
	/** What the boot showed: the screen, the menu state and the question, read before any test ran. */
	static int bootScreen, bootState, bootQuestion, bootSelection, bootPixel;
	private static Method latch, keyBit;
	private static Field keysDown, keysHit, pointerState;

	static synchronized void boot() throws Exception
	{
		// Boots once per JVM; later calls return at once. Synchronized so two test classes
		// starting together cannot start two hosts.
		if (display != null) return;
		// The JAD properties a phone gives the MIDlet: its version (the About page) and the more-games link.
		File jad = File.createTempFile("GloftSHFA", ".jad");
		jad.deleteOnExit();
		FileWriter out = new FileWriter(jad);
		out.write("MIDlet-1: GloftSHFA, , GloftSHFA\nMIDlet-Name: GloftSHFA\nMIDlet-Vendor: GloftSHFA\n"
				+ "MIDlet-Version: 1.0.0\nMIDlet-Link: http://localhost:8080/\n");
		out.close();
		Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "240", "320", "GloftSHFA",
				"--propertiesjad", jad.getPath() });
		display = MIDletBridge.getMIDletAccess(GloftSHFA.instance).getDisplayAccess();
		// These members are not public, so they are reached by reflection and opened with
		// setAccessible.
		latch = GameCanvas.class.getDeclaredMethod("latchInput");
		keyBit = GameCanvas.class.getDeclaredMethod("keyBit", int.class);
		keysDown = GameCanvas.class.getDeclaredField("keysDown");
		keysHit = GameCanvas.class.getDeclaredField("keysHit");
		pointerState = GameCanvas.class.getDeclaredField("pointerState");
		latch.setAccessible(true);
		keyBit.setAccessible(true);
		keysDown.setAccessible(true);
		keysHit.setAccessible(true);
		pointerState.setAccessible(true);
		// The loop boots the game and shows its first question.
		waitMs(() -> GameData.curScreen == 6 && GameData.menuState == 22, 20000);
		// Stops the loop thread so that from here on only the tests step frames and no frame runs
		// between two reads.
		loop(false);
		// The frame that draws the question (the loop may have stopped before it).
		frame();
		bootScreen = GameData.curScreen;
		bootState = GameData.menuMode;
		bootQuestion = GameData.popupTextId;
		bootSelection = GameData.selection;
		bootPixel = pixel(2, 2);
	}

	/** Starts (as startApp does) or ends the canvas's own loop thread. */
	static void loop(boolean on)
	{
		if (on) GloftSHFA.game.onStart();
		else GameCanvas.onDestroy();
	}

	/** One frame, as the loop runs it. */
	static void frame() throws Exception
	{
		// Latching comes first, as in the loop, so this frame sees the keys and taps delivered
		// since the last one.
		latch.invoke(null);
		GameCanvas.frameCounter++;
		GameCanvas.update();
	}

	static void frames(int n) throws Exception
	{
		while (n-- > 0) frame();
	}

	/** Steps frames until the condition holds; fails after max frames. Returns the frames it took. */
	static int until(String what, BooleanSupplier condition, int max) throws Exception
	{
		int n = 0;
		// The condition is checked before each frame, so this returns 0 if it already holds and
		// steps at most max frames.
		for (; n < max && !condition.getAsBoolean(); n++) frame();
		assertTrue(what, condition.getAsBoolean());
		return n;
	}

	static void waitMs(BooleanSupplier condition, int ms) throws Exception
	{
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) Thread.sleep(1);
		assertTrue(condition.getAsBoolean());
	}

	/** Runs the step in a thread of its own and fails if it has not ended in ms (one that never ends stays, a daemon). */
	static void ends(String what, java.util.concurrent.Callable<?> step, int ms) throws Exception
	{
		Thread thread = new Thread(() -> {
			try
			{
				step.call();
			} catch (Exception e) {
				// Runnable cannot throw checked exceptions. A failure ends the thread, so join
				// returns at once.
				throw new IllegalStateException(e);
			}
		});
		// A daemon thread, so a step that never ends cannot keep the JVM alive after the tests.
		thread.setDaemon(true);
		thread.start();
		thread.join(ms);
		assertTrue(what, !thread.isAlive());
	}

	/** Presses the key and keeps it down (the event reaches the canvas through MicroEmulator's event thread). */
	static void hold(int keyCode) throws Exception
	{
		int bit = (Integer)keyBit.invoke(GloftSHFA.game, keyCode);
		display.keyPressed(keyCode);
		// The event is delivered on MicroEmulator's event thread, so this waits until the canvas
		// has recorded the key's bit.
		waitMs(() -> (get(keysDown) & bit) != 0, 2000);
	}

	static void release(int keyCode) throws Exception
	{
		int bit = (Integer)keyBit.invoke(GloftSHFA.game, keyCode);
		display.keyReleased(keyCode);
		waitMs(() -> (get(keysDown) & bit) == 0, 2000);
	}

	/** A key pressed and let go within one frame. */
	static void press(int keyCode) throws Exception
	{
		hold(keyCode);
		// One frame between press and release, so the latch sees the key down for exactly that
		// frame.
		frame();
		release(keyCode);
	}

	/** Several keys one after the other, a frame each. */
	static void press(int... keyCodes) throws Exception
	{
		for (int code : keyCodes) press(code);
	}

	/** A tap on the touch screen: pressed in one frame, released in the next. */
	static void tap(int x, int y) throws Exception
	{
		display.pointerPressed(x, y);
		// Waits for bit 2 after the press and bit 4 after the release, each before its own frame.
		waitMs(() -> (get(pointerState) & 2) != 0, 2000);
		frame();
		display.pointerReleased(x, y);
		waitMs(() -> (get(pointerState) & 4) != 0, 2000);
		frame();
	}

	private static int get(Field field)
	{
		try
		{
			return field.getInt(null);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The main menu of a first start: a new save record, the settings it gives, no stage loaded, the sound on.
	 */
	static void home() throws Exception
	{
		boot();
		// The game state is reset only when a stage is loaded.
		if (GameData.actors != null) GameFlow.resetGameState();
		GameFlow.resetSaveData(true);
		GameCanvas.flags = 0;
		GameData.openMenus(6);
		until("main menu", () -> GameData.curScreen == 6 && GameData.menuState == 0 && !GameData.screenDirty, 5);
	}

	/** Picks the row of a menu item with the arrow keys, then selects it with fire. */
	static void choose(int item) throws Exception
	{
		// At most 20 presses; the assert below fails if the item is not reached by then.
		for (int n = 0; n < 20 && GameData.menuItems[GameData.selection] != item; n++) press(KEY_DOWN);
		assertTrue("row " + item, GameData.menuItems[GameData.selection] == item);
		press(KEY_FIRE);
	}

	/** The save record as the record store keeps it (record 1 of the store GameFlow names). */
	static byte[] record() throws Exception
	{
		// With false the store is not created; opening fails if the game has not written it.
		javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("Shrek4_600k", false);
		byte[] record = store.getRecord(1);
		store.closeRecordStore();
		return record;
	}

	/** Starts the stage (as Continue does) and steps until it is loaded and entered. */
	static void play(int stage) throws Exception
	{
		GameFlow.startLevel(stage);
		until("stage " + stage + " loaded", () -> GameData.curScreen == 10 && GameData.levelReady
				&& GameData.loadStep == GameData.LOADED, 10);
	}

	/** Waits for the stage's opening sequence and lets it run out (its dialogs closed with Select) and its bars open. */
	static void skipDialogs() throws Exception
	{
		until("the opening sequence", GameData::isSequenceRunning, 10);
		// A dialog is closed with fire, otherwise a plain frame is stepped, for at most 300 steps.
		for (int n = 0; n < 300 && (GameData.dialog != null || GameData.isSequenceRunning()); n++)
		{
			if (GameData.dialog != null) press(KEY_FIRE);
			else frame();
		}
		assertTrue("sequence over", GameData.dialog == null && !GameData.isSequenceRunning());
		until("letterbox open", () -> GameData.letterboxHeight == 0, 20);
		frame();
	}

	/** The pixel of the back buffer at x, y (0xRRGGBB). */
	static int pixel(int x, int y) throws Exception
	{
		Field buffer = GameCanvas.class.getDeclaredField("buffer");
		buffer.setAccessible(true);
		int[] rgb = new int[1];
		((javax.microedition.lcdui.Image)buffer.get(null)).getRGB(rgb, 0, 1, x, y, 1, 1);
		// The mask drops the alpha byte.
		return rgb[0] & 0xFFFFFF;
	}

	/** MicroEmulator's key codes: soft keys -6 / -7, arrows -1 up, -2 down, -3 left, -4 right, -5 fire. */
	static final int KEY_LEFT_SOFT = -6, KEY_RIGHT_SOFT = -7, KEY_UP = -1, KEY_DOWN = -2, KEY_LEFT = -3,
			KEY_RIGHT = -4, KEY_FIRE = -5;
}
