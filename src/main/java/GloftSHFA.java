/*
 * Runs the MIDlet lifecycle. On the first start it loads twelve classes by name, one at a time
 * with a 400 ms pause after each. It then builds the GameCanvas once and calls onStart on every
 * start. Pause and destroy call GameCanvas's static hooks before notifying the platform.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point. It holds the one game object, and a static reference to itself that other
 * classes read, such as Font when it expands \v.
 */
public class GloftSHFA extends MIDlet
{
	static GameCanvas game;
	static GloftSHFA instance;
	
	public void startApp()
	{
		// game stays null until it is constructed below, so the preload runs only on the first
		// start.
		if (game == null)
		{
			// The index chooses which class to load; Class.forName loads and initializes it, and a
			// missing class only prints a stack trace without stopping the loop.
			for (int i=0; i<=11; i++)
			{
				if (i == 0)
				{
					try {
						Class.forName("Sprite");
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					}
				}
				else if (i == 1)
				{
					try {
						Class.forName("GLLib");
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					}
				}
				else if (i == 2)
				{
					try {
						Class.forName("GameCanvas");
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					}
				}
				else if (i == 3)
				{
					try {
						Class.forName("e");
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					}
				}
				else if (i == 4)
				{
					try {
						Class.forName("b");
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					}
				}
				else if (i == 5)
				{
					try {
						Class.forName("m");
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					}
				}
				else if (i == 6)
				{
					try {
						Class.forName("c");
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					}
				}
				else if (i == 7)
				{
					try {
						Class.forName("a");
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					}
				}
				else if (i == 8)
				{
					try {
						Class.forName("SoundPlayer");
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					}
				}
				else if (i == 9)
				{
					try {
						Class.forName("f");
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					}
				}
				else if (i == 10)
				{
					try {
						Class.forName("Font");
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					}
				}
				else if (i == 11)
				{
					try {
						Class.forName("BitUtil");
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					}
				}
				
				try
				{
					Thread.sleep(400L);
				} catch (Throwable throwable) {
					// If the sleep throws, the same index repeats, so that class is requested
					// again and the pause retried.
					i--;
				}
			}

		}
		// This is assigned before GameCanvas is constructed, so GloftSHFA.instance is already non-null
		// during construction and in onStart.
		instance = this;
		// The canvas is built once; each later startApp, such as a resume after pauseApp, reuses
		// it.
		if (game == null) game = new GameCanvas(this, Display.getDisplay(this));
		// onStart runs on every startApp call, not only the first.
		if (game != null) game.onStart();
	}

	public void pauseApp()
	{
		// The game is told to pause before the platform is notified.
		if (game != null) GameCanvas.onPause();
		notifyPaused();
	}

	public void destroyApp(boolean unconditional)
	{
		// The game's destroy hook runs before the MIDlet reports that it is destroyed.
		if (game != null) GameCanvas.onDestroy();
		notifyDestroyed();
	}
}
