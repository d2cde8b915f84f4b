import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * What the phone offers around the canvas: a touch screen, keys, and the "more games" link (the JAD property
 * MIDlet-Link) that the phone opens outside the game.
 */
class Platform
{
	/** -1 no link notice; 0 the notice of the link request is shown until a key or a tap. */
	static int externalMode = -1;
	/** The phone took the link. */
	private static boolean linkOpened;
	/** The phone opens the link only once the MIDlet has ended. */
	private static boolean exitForLink;

	static boolean isTouch()
	{
		return GloftSHFA.game != null && GloftSHFA.game.hasPointerEvents();
	}

	/** The phone has keys: its fire game action has a key. */
	static boolean hasKeys()
	{
		try
		{
			// Any failure counts as no keys.
			return GloftSHFA.game.getKeyCode(Canvas.FIRE) != 0;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/** Hands the MIDlet-Link page to the phone; with no such property nothing is opened. */
	static void openExternal()
	{
		// Reset first, so a missing property or a failed request shows the no-link text (label 26)
		// instead of a previous result.
		linkOpened = false;
		exitForLink = false;
		String link = GloftSHFA.instance.getAppProperty("MIDlet-Link");
		if (link == null || link.length() == 0)
		{
			return;
		}

		try
		{
			// By MIDP, true means the phone opens the link only after the MIDlet exits, so closing
			// the notice must end it.
			exitForLink = GloftSHFA.instance.platformRequest(link);
			linkOpened = true;
		}
		catch (Exception e)
		{
		}
	}

	/** Shows (0) or closes (-1) the link notice; closing it ends the MIDlet when the phone waits for that. */
	static void setExternalMode(int mode)
	{
		externalMode = mode;
		// Only closing ends the MIDlet; showing the notice never does.
		if (mode < 0 && exitForLink)
		{
			GloftSHFA.instance.destroyApp(true);
		}
	}

	/** The link notice over the menu: the link was handed to the phone, or there is none. */
	static void drawExternal(Graphics g)
	{
		// Full-screen clip, so an earlier clip cannot cut off the notice.
		g.setClip(0, 0, 240, 320);
		MenuScreen.drawFrame(g, 10, 110, 220, 100, -13148160, -16711936);
		GameData.fonts[0].setPalette(6);
		GameData.fonts[0].drawWrapped(g, GameFlow.getLabelText(linkOpened ? 25 : 26), 120, 160, 3, 200, 0, -1);
	}
}
