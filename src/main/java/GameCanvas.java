import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The full-screen game canvas. Its own thread runs the frame loop at 15 frames a second: it
 * latches the keys and the pointer, calls update, and copies the back buffer to the screen.
 */
public class GameCanvas extends Canvas
implements Runnable
{
	/** Interruption flags read through BitUtil.hasCanvasFlag / BitUtil.clearCanvasFlag; bit 2 = the game was interrupted. */
	static int flags;
	/** Frames the loop has run. */
	static int frameCounter;

	/** The Graphics of the persistent 240x320 back buffer the game draws into every frame. */
	static Graphics bufferGraphics;
	private static Image buffer;

	/** Key bits held now (level) and pressed since the last frame (edge), latched once a frame. */
	static int keysHeld;
	static int keysPressed;
	/** Key bits as the key events leave them between two frames. */
	private static int keysDown;
	private static int keysHit;

	/** Screen coordinates of the last pointer press, drag or release. */
	static int pointerX;
	static int pointerY;
	/** Pointer pressed and released since the last frame, latched once a frame. */
	static boolean pointerPressed;
	static boolean pointerReleased;
	/** Pointer state between two frames: bit 0 down, bit 1 pressed, bit 2 released. */
	private static int pointerState;

	/** Strings by id, from /strings.txt; null until the boot loads them. */
	private static Hashtable strings;
	/** MIME type per sound type code given to SoundPlayer.loadSound. */
	private static final String[] contentTypes = { "audio/midi", "audio/x-wav" };

	private static Thread thread;
	private static boolean running;
	private static boolean paused;
	/** Set when the loop runs again after an interruption. */
	private static boolean resumed;

	GameCanvas(GloftSHFA midlet, Display display)
	{
		setFullScreenMode(true);
		// Fixed at 240x320 whatever the screen size; every screen of the game draws into this
		// size.
		buffer = Image.createImage(240, 320);
		bufferGraphics = buffer.getGraphics();
		display.setCurrent(this);
	}

	/**
	 * Starts the loop on the first start, and lets it run again after a pause.
	 */
	void onStart()
	{
		// Only a start that follows onPause sets resumed, so the first start skips the resume step
		// in update.
		resumed = paused;
		paused = false;
		// thread is null on the first start and after onDestroy. A start after a pause keeps the
		// loop that is already running.
		if (thread == null)
		{
			running = true;
			thread = new Thread(this);
			thread.start();
		}
	}

	static void onPause()
	{
		flags |= 4;
		paused = true;
		if (inGame()) GameFlow.updateFrame(4);
	}

	/**
	 * Ends the loop and waits for its thread, unless the loop itself is the caller.
	 */
	static void onDestroy()
	{
		running = false;
		// Joining the current thread would wait for ever. When the loop itself calls this, it only
		// clears running and leaves on its next check.
		if (thread != null && thread != Thread.currentThread())
		{
			try
			{
				thread.join();
			} catch (InterruptedException e) {
			}
		}
		thread = null;
	}

	public void run()
	{
		while (running)
		{
			long start = System.currentTimeMillis();
			if (!paused)
			{
				// Input is latched before update, so one frame sees one fixed set of keys. Events
				// that arrive during update count for the next frame.
				latchInput();
				frameCounter++;
				update();
				repaint();
				serviceRepaints();
			}
			// A frame lasts 67 ms, so the rest of it is slept.
			long rest = 67 - (System.currentTimeMillis() - start);
			try
			{
				// At least 1 ms, so a frame that ran over still yields: 80 ms of work gives a rest
				// of -13 and a 1 ms sleep.
				Thread.sleep(rest > 1 ? rest : 1);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * The game's work for one frame, drawn into bufferGraphics. The first frame boots: strings
	 * and the sound player.
	 */
	static void update()
	{
		// loadStrings always leaves a table, an empty one when the file is missing, so this boot
		// block runs only once.
		if (strings == null)
		{
			loadStrings();
			SoundPlayer.init(1);
			GameData.screen = bufferGraphics;
			GameFlow.loadRecordStore();
			GameData.loadFonts();
			MenuScreen.setScreen(21);
		}
		if (resumed)
		{
			resumed = false;
			if (inGame())
			{
				// Bit number 2 is the value 4 that onPause and hideNotify set.
				BitUtil.clearCanvasFlag(2);
				GameFlow.updateFrame(5);
			}
		}
		GameData.readInput();
		switch (GameData.curScreen)
		{
		case 21:
			GameData.openMenus(21);
			break;
		case 6:
			GameData.updateMenu();
			break;
		case 10:
			GameData.updateGame();
			break;
		case 13:
			GameData.resumeGame();
			break;
		case 28:
			GameData.showResults();
			break;
		}
	}

	/**
	 * True while a loaded stage is being played (screen 10).
	 */
	private static boolean inGame()
	{
		return GameData.curScreen == 10 && GameData.loadStep == GameData.LOADED;
	}

	private static synchronized void latchInput()
	{
		// A key pressed and released between two frames is still held for this one frame, because
		// keysHit keeps it.
		keysHeld = keysDown | keysHit;
		keysPressed = keysHit;
		keysHit = 0;
		pointerPressed = (pointerState & 2) != 0;
		pointerReleased = (pointerState & 4) != 0;
		// Keeps only the down bit; the press and release edges have been consumed.
		pointerState &= 1;
	}

	protected void paint(Graphics g)
	{
		g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * The key bit of a key code: digits 0-9 are bits 0-9, '*' 10, '#' 11, left 12, right 13,
	 * up 14, down 15, fire 16, right soft key 17, left soft key 18. The code decides before the
	 * game action, so '2' is not also up.
	 */
	private int keyBit(int keyCode)
	{
		// The MIDP key codes for 0 to 9 are consecutive, so '5' gives 1 << 5 = 32.
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) return 1 << (keyCode - KEY_NUM0);
		switch (keyCode)
		{
		case KEY_STAR: return 1 << 10;
		case KEY_POUND: return 1 << 11;
		case -7: case -22: return 1 << 17;
		case -6: case -21: return 1 << 18;
		}
		switch (getGameAction(keyCode))
		{
		case LEFT: return 1 << 12;
		case RIGHT: return 1 << 13;
		case UP: return 1 << 14;
		case DOWN: return 1 << 15;
		case FIRE: return 1 << 16;
		}
		return 0;
	}

	protected void keyPressed(int keyCode)
	{
		int bit = keyBit(keyCode);
		synchronized (GameCanvas.class)
		{
			keysDown |= bit;
			// keyReleased clears only keysDown, so every press reaches the next latchInput.
			keysHit |= bit;
		}
	}

	protected void keyReleased(int keyCode)
	{
		int bit = keyBit(keyCode);
		synchronized (GameCanvas.class)
		{
			keysDown &= ~bit;
		}
	}

	protected void pointerPressed(int x, int y)
	{
		synchronized (GameCanvas.class)
		{
			pointerX = x;
			pointerY = y;
			pointerState |= 3;
		}
	}

	protected void pointerDragged(int x, int y)
	{
		// Only the position changes here, so no lock is taken and pointerState is not touched.
		pointerX = x;
		pointerY = y;
	}

	protected void pointerReleased(int x, int y)
	{
		synchronized (GameCanvas.class)
		{
			pointerX = x;
			pointerY = y;
			// A press bit that has not been latched yet stays set, so a tap pressed and released
			// within one frame reports both.
			pointerState = (pointerState & ~1) | 4;
		}
	}

	/**
	 * An interruption: the game sees bit 2 of flags, and keys held now get no release.
	 */
	protected void hideNotify()
	{
		synchronized (GameCanvas.class)
		{
			flags |= 4;
			// keysHit stays, so a key pressed just before still counts once on the next frame.
			keysDown = 0;
		}
		if (inGame()) GameFlow.updateFrame(4);
	}

	/**
	 * Back from an interruption: in the game, the next frame opens the pause menu.
	 */
	protected void showNotify()
	{
		// Set only when an interruption was recorded; update clears the flag bit itself.
		resumed = (flags & 4) != 0;
	}

	/**
	 * The string of an id (table << 16 | index), or "" when there is none.
	 */
	static String getString(int id)
	{
		// Hashtable compares keys by value, so new Integer(id) finds the Integer.valueOf keys that
		// loadStrings stored.
		Object string = strings == null ? null : strings.get(new Integer(id));
		return string == null ? "" : (String)string;
	}

	static String getContentType(int type)
	{
		return contentTypes[type];
	}

	/**
	 * Reads /strings.txt: one string a line, "<id>=<text>"; "\n" in a text is a line break, the
	 * other escapes are kept for Font. Lines starting with '#' and empty lines are skipped.
	 */
	private static void loadStrings()
	{
		Hashtable loaded = new Hashtable();
		String text = "";
		try
		{
			byte[] data = readResource("/strings.txt");
			// A missing file leaves text empty, so strings becomes an empty table and getString
			// returns "".
			if (data != null) text = new String(data, "UTF-8");
		} catch (IOException e) {
		}
		int start = 0;
		while (start < text.length())
		{
			int end = text.indexOf('\n', start);
			if (end < 0) end = text.length();
			// Drops the \r of a CRLF line end: "5=Hi\r" becomes "5=Hi".
			String line = text.substring(start, end > start && text.charAt(end - 1) == '\r' ? end - 1 : end);
			start = end + 1;
			int equals = line.indexOf('=');
			// Empty lines have no '=', so the second test skips them.
			if (line.startsWith("#") || equals < 0) continue;
			StringBuffer string = new StringBuffer();
			for (int c = equals + 1; c < line.length(); c++)
			{
				// Only backslash-n becomes a newline. Other backslash pairs are copied unchanged
				// for Font.expandEscapes.
				if (line.charAt(c) == '\\' && c + 1 < line.length() && line.charAt(c + 1) == 'n')
				{
					string.append('\n');
					c++;
				}
				else
				{
					string.append(line.charAt(c));
				}
			}
			// Only the id is trimmed; the text keeps its spaces. A repeated id replaces the
			// earlier text, and an id that is not a number throws NumberFormatException out of
			// this method.
			loaded.put(Integer.valueOf(line.substring(0, equals).trim()), string.toString());
		}
		strings = loaded;
	}

	/**
	 * The bytes of a resource in the MIDlet jar, or null when it is missing.
	 */
	static byte[] readResource(String path)
	{
		InputStream in = GameCanvas.class.getResourceAsStream(path);
		if (in == null) return null;
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] chunk = new byte[1024];
			for (int n; (n = in.read(chunk)) > 0; )
			{
				out.write(chunk, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch (IOException e) {
			return null;
		}
	}
}
