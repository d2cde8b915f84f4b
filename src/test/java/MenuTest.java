import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

/**
 * The menus as a player uses them, from the main menu of a first start: keys through the canvas, what the menus
 * show and what the save record keeps.
 */
public class MenuTest
{
	@Before
	public void home() throws Exception
	{
		Phone.home();
	}

	/** With no saved game Continue is hidden; the arrows wrap around it; Back gives the row it left. */
	@Test
	public void mainMenuNavigation() throws Exception
	{
		// Row 0, Continue, is hidden (flag 2) without a saved game, so New Game is selected first.
		assertEquals(65542, GameData.menuItems[GameData.selection]);
		assertEquals(2, GameData.rowFlags[0] & 2);
		assertEquals(17, GameData.softKeyLabels[0]);
		// Up from the first shown row wraps to the last; Down wraps back to row 1, over the hidden
		// row 0.
		Phone.press(Phone.KEY_UP);
		assertEquals(GameData.totalItems - 1, GameData.selection);
		Phone.press(Phone.KEY_DOWN);
		assertEquals(1, GameData.selection);

		Phone.choose(65538);
		assertEquals(29, GameData.menuState);
		assertEquals(3, GameData.menuMode);
		assertEquals(18, GameData.softKeyLabels[1]);
		// The title is drawn after the soft key strip.
		boolean title = false;
		for (int x = 0; x < 240; x++) title |= Phone.pixel(x, GameData.titleY) == 0xFFE040;
		assertTrue("title", title);
		Phone.press(Phone.KEY_RIGHT_SOFT);
		assertEquals(0, GameData.menuState);
		assertEquals(65538, GameData.menuItems[GameData.selection]);
	}

	/** Each toggle of the options is written to the record store at once: Select, left and right all toggle. */
	@Test
	public void optionTogglesAreSaved() throws Exception
	{
		boolean vibration = GameData.vibrationOn, hints = GameData.hintsOn;
		Phone.choose(65538);
		int y = GameData.leftArrow.posY;
		// -1, -2 and -4 are the vibration, hints and sound rows; a header row lies before the
		// sound row.
		Phone.choose(-1);
		assertEquals(!vibration, GameData.vibrationOn);
		// The arrows stay beside the row.
		assertEquals(y, GameData.leftArrow.posY);
		assertEquals(y, GameData.rightArrow.posY);
		// The record is read back from the store right after the toggle: byte 3 vibration, 91
		// hints, 1 sound.
		assertEquals(vibration ? 0 : 1, Phone.record()[3]);
		Phone.press(Phone.KEY_DOWN, Phone.KEY_RIGHT);
		assertEquals(-2, GameData.menuItems[GameData.selection]);
		assertEquals(!hints, GameData.hintsOn);
		assertEquals(hints ? 0 : 1, Phone.record()[91]);
		Phone.press(Phone.KEY_DOWN, Phone.KEY_LEFT);
		assertFalse(GameData.soundOn);
		assertEquals(0, Phone.record()[1]);
		// Header rows cannot be chosen: the arrows step over them.
		assertEquals(4, GameData.rowFlags[GameData.selection - 1] & 4);
	}

	/** Reset saved data asks first: No keeps the save, Yes clears the progress and keeps the vibration setting. */
	@Test
	public void resetSavedDataAsksAndKeepsTheSettings() throws Exception
	{
		// Stage 0 stored as done gives the reset progress to clear (byte 4 becomes 1).
		GameData.storeStageResult(0, 900, 1);
		Phone.choose(65538);
		Phone.choose(-1);
		Phone.choose(22);
		assertEquals(22, GameData.menuState);
		assertEquals(23, GameData.popupTextId);
		// 14 is No: the question closes back to the options with the save kept; 13 below is Yes.
		Phone.choose(14);
		assertEquals(29, GameData.menuState);
		assertEquals(1, Phone.record()[4]);

		Phone.choose(22);
		Phone.choose(13);
		assertEquals(29, GameData.menuState);
		byte[] record = Phone.record();
		assertEquals(-1, record[4]);
		assertEquals(0, GameData.getProgress(1));
		assertEquals(1, record[3]);
		assertFalse(GameData.hasProgress);
		// Without progress the reset row is grey.
		assertEquals(1, GameData.rowFlags[GameData.totalItems - 1] & 1);
	}

	/** Help turns its topics with left and right; About shows the MIDlet version in place of X.X.X. */
	@Test
	public void helpAndAboutPages() throws Exception
	{
		Phone.choose(65545);
		assertEquals(25, GameData.menuState);
		assertEquals(5, GameData.menuMode);
		assertEquals(65545, GameData.titleId);
		Phone.press(Phone.KEY_RIGHT);
		assertEquals(1, GameData.selection);
		Phone.press(Phone.KEY_LEFT, Phone.KEY_LEFT);
		// Two lefts from topic 1 wrap past 0 to the last topic, 2.
		assertEquals(2, GameData.selection);
		// Select runs no row of a page (row 2 of the menu under it).
		Phone.press(Phone.KEY_FIRE);
		assertEquals(6, GameData.curScreen);
		assertEquals(25, GameData.menuState);
		Phone.press(Phone.KEY_RIGHT_SOFT);
		assertEquals(0, GameData.menuState);

		Phone.choose(65546);
		assertEquals(25, GameData.menuState);
		assertTrue(GameData.textPageMode);
		assertEquals(65618, GameData.textPageId);
		assertTrue(GameData.versionText, GameData.versionText.indexOf("1.0.0") >= 0);
		assertEquals(-1, GameData.versionText.indexOf("X.X.X"));
		Phone.press(Phone.KEY_RIGHT_SOFT);
		assertEquals(0, GameData.menuState);
		assertFalse(GameData.textPageMode);
		// Select closes the page as Back does, and does not open it again.
		Phone.choose(65546);
		Phone.press(Phone.KEY_FIRE);
		assertEquals(-1, GameData.stackTop);
	}

	/**
	 * New Game starts stage 0 of the current world; once a stage is finished the main menu offers Continue first,
	 * which goes on at the saved stage; New Game over a saved game asks first.
	 */
	@Test
	public void newGameAndContinue() throws Exception
	{
		Phone.choose(65542);
		Phone.until("stage 0", () -> GameData.loadStep == GameData.LOADED && GameData.levelReady, 10);
		assertEquals(0, GameData.stageNumber);
		assertEquals(1, GameData.selectedWorld);

		// Stage 2 finished (what the results store), then quit through the pause menu.
		GameData.storeStageResult(2, 100, 0);
		Phone.press(Phone.KEY_LEFT_SOFT);
		// 65536 is Quit in the pause menu; its question is popup 6, and 13 is Yes.
		Phone.choose(65536);
		assertEquals(6, GameData.popupTextId);
		Phone.choose(13);
		assertEquals(0, GameData.menuState);
		assertEquals(0, GameData.selection);
		assertEquals(0, GameData.rowFlags[0] & 2);
		Phone.press(Phone.KEY_FIRE);
		Phone.until("stage 3", () -> GameData.loadStep == GameData.LOADED && GameData.levelReady, 10);
		assertEquals(3, GameData.stageNumber);

		GameFlow.resetGameState();
		GameData.openMenus(6);
		Phone.choose(65542);
		// Popup 7 asks before New Game replaces the saved game; Yes sets the saved stage (byte 4)
		// to 0.
		assertEquals(7, GameData.popupTextId);
		Phone.choose(13);
		Phone.until("stage 0", () -> GameData.loadStep == GameData.LOADED && GameData.levelReady, 10);
		assertEquals(0, GameData.stageNumber);
		assertEquals(0, Phone.record()[4]);
	}

	/** The bonus stage 7 is played only with all ten pieces of the world; else Continue goes to stage 6. */
	@Test
	public void continueToTheBonusStageNeedsAllPieces() throws Exception
	{
		GameData.setSavedLevel(7, 1);
		GameData.openMenus(6);
		Phone.choose(65541);
		assertEquals(6, GameData.stageNumber);

		Phone.home();
		GameData.setSavedLevel(7, 1);
		// 1023 = 2^10 - 1, the ten piece bits of the world; storing a result also moves the saved
		// stage, so stage 7 is set again after it.
		GameData.storeStageResult(5, 0, 1023);
		GameData.setSavedLevel(7, 1);
		GameData.openMenus(6);
		Phone.choose(65541);
		assertEquals(7, GameData.stageNumber);
	}

	/** World 2 is hidden until world 1 is finished; then it can be chosen and a new game starts in it. */
	@Test
	public void worldsOpenOneAfterTheOther() throws Exception
	{
		Phone.choose(65543);
		assertEquals(27, GameData.menuState);
		assertEquals(6, GameData.menuMode);
		assertEquals(2, GameData.rowFlags[1] & 2);
		Phone.press(Phone.KEY_RIGHT_SOFT);

		GameData.selectedWorld = 1;
		GameData.storeStageResult(8, 0, 0);
		assertTrue(GameData.isWorldFinished(1));
		// Finishing stage 8 ends world 1 and leaves no saved stage (-1).
		assertEquals(-1, GameData.findSavedLevel(1));
		GameData.openMenus(6);
		Phone.choose(65543);
		assertEquals(0, GameData.rowFlags[1] & 2);
		Phone.choose(65557);
		Phone.until("world 2", () -> GameData.loadStep == GameData.LOADED && GameData.levelReady, 10);
		assertEquals(2, GameData.selectedWorld);
		byte[] record = Phone.record();
		assertEquals(2, record[0]);
		assertEquals(0, record[46]);
	}

	/** The records list the best scores of the shown world; left and right show the other world once it is open. */
	@Test
	public void recordsShowTheBestScores() throws Exception
	{
		GameData.selectedWorld = 1;
		GameData.storeStageResult(0, 1200, 0);
		GameData.storeStageResult(1, 800, 0);
		// A worse score does not replace the best.
		GameData.storeStageResult(0, 500, 0);
		Phone.choose(65544);
		assertEquals(7, GameData.menuState);
		// 1200 + 800 = 2000: the later 500 did not replace the 1200.
		assertEquals(2000, GameData.recordTotal);
		Phone.press(Phone.KEY_RIGHT);
		// World 2 is not open yet, so Right stays on world 1.
		assertEquals(1, GameData.selectedWorld);

		Phone.press(Phone.KEY_RIGHT_SOFT);
		GameData.storeStageResult(8, 0, 0);
		GameData.selectedWorld = 2;
		GameData.storeStageResult(0, 300, 0);
		Phone.choose(65544);
		Phone.press(Phone.KEY_RIGHT);
		assertEquals(2, GameData.selectedWorld);
		assertEquals(300, GameData.recordTotal);
	}

	/** More games hands the link to the phone and shows a notice over the menu until a key; the music stops meanwhile. */
	@Test
	public void moreGamesLink() throws Exception
	{
		Phone.choose(65549);
		// externalMode is 0 while the notice shows; a key sets it back to -1.
		assertEquals(0, Platform.externalMode);
		Phone.frame();
		assertEquals(0x376000, Phone.pixel(120, 205));
		Phone.waitMs(() -> channel("playState") == 0, 2000);
		Phone.press('1');
		assertEquals(-1, Platform.externalMode);
		assertEquals(0, GameData.menuState);
		assertEquals(0, GameData.currentTrack);
		Phone.waitMs(() -> channel("playState") == 2 && channel("currentSound") == 0, 2000);
	}

	/** A tap runs the menu row under it; a tap on the soft key strip is a soft key; a tap that closes a notice does
	 * nothing else. */
	@Test
	public void touchInput() throws Exception
	{
		assertTrue(Platform.isTouch());
		// Rows are 19 px apart from menuY; the hidden Continue row takes no place.
		Phone.tap(120, GameData.menuY + 2 * 19 + 4);
		assertEquals(29, GameData.menuState);
		Phone.tap(230, 315);
		assertEquals(0, GameData.menuState);

		Phone.choose(65549);
		Phone.tap(120, GameData.menuY + 4);
		// This tap only closes the notice: menuState stays 0 and New Game under it does not run.
		assertEquals(-1, Platform.externalMode);
		assertEquals(0, GameData.menuState);
		Phone.tap(10, 315);
		// The left soft key on the strip runs the selected row, More games, again.
		assertEquals(65549, GameData.menuItems[GameData.selection]);
		assertEquals(0, Platform.externalMode);
	}

	/** Sound off stops the music and keeps it off; on again, the music plays. */
	@Test
	public void soundOnAndOff() throws Exception
	{
		Phone.waitMs(() -> channel("playState") == 2 && channel("currentSound") == 0, 2000);
		Phone.choose(65538);
		Phone.choose(-4);
		assertFalse(GameData.soundOn);
		Phone.waitMs(() -> channel("playState") == 0, 2000);
		GameData.playMusic(0);
		// With the sound off, playMusic must stay silent through these 300 ms.
		Thread.sleep(300);
		assertEquals(0, channel("playState"));
		Phone.press(Phone.KEY_FIRE);
		assertTrue(GameData.soundOn);
		assertEquals(1, Phone.record()[1]);
		Phone.waitMs(() -> channel("playState") == 2 && channel("currentSound") == 0, 2000);
	}

	/**
	 * The record store outlives the game: a new start reads the settings and the progress back from it. A second
	 * MIDlet start cannot run in this JVM (the host and the game's statics are per JVM), so the restart is what the
	 * canvas's boot does with the record store: the game's copy is dropped and GameFlow.loadRecordStore reads it.
	 */
	@Test
	public void saveAndLoadAcrossRestarts() throws Exception
	{
		Phone.choose(65538);
		Phone.choose(-1);
		Phone.press(Phone.KEY_DOWN, Phone.KEY_FIRE);
		GameData.selectedWorld = 1;
		GameData.storeStageResult(2, 4321, 8);
		byte[] saved = GameData.saveBuffer.clone();

		// The game's copy and flags are cleared so that only the load can bring them back.
		GameData.saveBuffer = null;
		GameData.vibrationOn = false;
		GameData.hintsOn = false;
		GameData.soundOn = false;
		GameFlow.loadRecordStore();
		assertArrayEquals(saved, GameData.saveBuffer);
		assertTrue(GameData.vibrationOn && GameData.hintsOn && GameData.soundOn);
		// Stage 2 done gives saved stage 3; the completion mask 8 and best score 4321 come back as
		// stored.
		assertEquals(3, GameData.findSavedLevel(1));
		assertEquals(4321, GameData.getBestScore(2, 1));
		assertEquals(8, GameData.getCompletionMask(1));

		// A first start finds no record store: the defaults are written and read.
		RecordStore.deleteRecordStore("Shrek4_600k");
		GameData.saveBuffer = null;
		GameFlow.loadRecordStore();
		assertEquals(-1, GameData.findSavedLevel(1));
		assertEquals(1, GameData.saveBuffer[89]);
		assertTrue(GameData.soundOn);
		assertArrayEquals(GameData.saveBuffer, Phone.record());

		// A first start on a full phone (no byte free) cannot write the record: the defaults are read from memory.
		Common phone = (Common)MIDletBridge.getMicroEmulator();
		RecordStoreManager stores = phone.getRecordStoreManager();
		phone.setRecordStoreManager(new MemoryRecordStoreManager()
		{
			public int getSizeAvailable(RecordStoreImpl store)
			{
				// No byte free makes every write fail, as on a full phone.
				return 0;
			}
		});
		try
		{
			GameData.saveBuffer = null;
			GameData.soundOn = false;
			// Phone.ends fails the test unless the load returns within 5000.
			Phone.ends("the start ends", () -> { GameFlow.loadRecordStore(); return null; }, 5000);
			assertEquals(1, GameData.saveBuffer[89]);
			assertTrue(GameData.soundOn);
		} finally {
			// The record store manager is put back so later tests write to a working store.
			phone.setRecordStoreManager(stores);
		}
	}

	/** SoundPlayer's channel 0: its play state (0 released, 2 playing) and the sound slot in it. */
	private static int channel(String name)
	{
		try
		{
			Field field = SoundPlayer.class.getDeclaredField(name);
			field.setAccessible(true);
			return ((int[])field.get(null))[0];
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
