import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Exit from the main menu ends the MIDlet (in a JVM of its own: the host starts its launcher after it).
 */
public class ExitTest
{
	/** Exit asks first (No preselected); Yes writes the save record and hands the end of the MIDlet to the phone. */
	@Test
	public void exitSavesAndEndsTheMidlet() throws Exception
	{
		Phone.home();
		Phone.choose(65539);
		assertEquals(4, GameData.popupTextId);
		assertEquals(1, GameData.selection);
		// Select on the preselected No only closes the question: the main menu is back and the
		// MIDlet still runs.
		Phone.press(Phone.KEY_FIRE);
		assertEquals(0, GameData.menuState);
		assertSame(GloftSHFA.instance, MIDletBridge.getCurrentMIDlet());

		// A byte of the record no menu writes: only the exit's save can have put it in the record store.
		GameData.saveBuffer[88] = 42;
		Phone.choose(65539);
		// Up moves the choice from No to Yes; Select then confirms the exit.
		Phone.press(Phone.KEY_UP, Phone.KEY_FIRE);
		assertNotSame(GloftSHFA.instance, MIDletBridge.getCurrentMIDlet());
		assertEquals(42, Phone.record()[88]);
	}
}
