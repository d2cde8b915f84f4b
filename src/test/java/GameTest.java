import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * Playing: a new game from the main menu starts stage 0 (48 x 14 cells of 24 px, the ground's top at y 288: the
 * player starts at x 60 in the intro zone, a pit at x 432-480, piece 0 at x 540, spikes at x 648-672, piece 1 at
 * x 1044, the goal at x 1092).
 */
public class GameTest
{
	@Before
	public void newGame() throws Exception
	{
		Phone.home();
		Phone.choose(65542);
	}

	private static void loaded() throws Exception
	{
		Phone.until("stage loaded", () -> GameData.levelReady && GameData.loadStep == GameData.LOADED, 10);
	}

	/** Walks from x with the key held until the condition holds. */
	private static void walk(int x, int key, java.util.function.BooleanSupplier until, int max) throws Exception
	{
		// moveTo takes fixed point with 8 fraction bits, while posX and posY read whole pixels:
		// 100 << 8 = 25600 is x 100.
		GameData.playerRef.moveTo(x << 8, 288 << 8);
		Phone.hold(key);
		try
		{
			Phone.until("walked", until, max);
		} finally {
			// Released in finally so that a failed wait does not leave the key held into the next
			// test.
			Phone.release(key);
		}
	}

	/** The stage loads in a few frames under the loading screen, then the player, the HUD and the music are there. */
	@Test
	public void stageLoading() throws Exception
	{
		assertEquals(10, GameData.curScreen);
		assertFalse(GameData.levelReady);
		Phone.frame();
		assertEquals("the loading screen", 0, Phone.pixel(2, 100));
		loaded();
		assertEquals(0, GameData.stageNumber);
		assertNotNull(GameData.playerRef);
		assertEquals(60, GameData.playerRef.posX);
		assertEquals(288, GameData.playerRef.posY);
		assertEquals(31, GameData.getStat(3));
		assertEquals(3, GameData.getStat(5));
		assertEquals(2, GameData.currentTrack);
		Phone.frame();
		assertEquals("the HUD strip", 0x203048, Phone.pixel(116, 48));
		assertEquals("the health bar", 0xD02020, Phone.pixel(100, 8));
	}

	/** Left and right walk, up jumps and lands on the ground again; the map's edge stops the player. */
	@Test
	public void playerMovementAndCollision() throws Exception
	{
		loaded();
		Phone.skipDialogs();
		Actor player = GameData.playerRef;
		walk(100, Phone.KEY_RIGHT, () -> player.posX > 120, 8);
		// On to the ledge of row 10 (y 240-264, from x 240): the player's body (x +-13, 63 high) stops at it.
		Phone.hold(Phone.KEY_RIGHT);
		Phone.frames(20);
		Phone.release(Phone.KEY_RIGHT);
		// 227 = 240 - 13: the ledge begins at x 240 and the body reaches 13 px ahead of posX.
		assertEquals(227, player.posX);
		assertEquals(288, player.posY);

		player.moveTo(60 << 8, 288 << 8);
		Phone.frames(5);
		Phone.press(Phone.KEY_UP);
		int top = player.posY;
		for (int n = 0; n < 30; n++)
		{
			Phone.frame();
			top = Math.min(top, player.posY);
		}
		// He must rise more than one 24-px cell above the ground's top, then land back at 288.
		assertTrue("jumped " + top, top < 288 - 24);
		assertEquals(288, player.posY);

		player.moveTo(40 << 8, 288 << 8);
		Phone.hold(Phone.KEY_LEFT);
		Phone.frames(15);
		Phone.release(Phone.KEY_LEFT);
		// The map's edge keeps posX from going below 0 during 15 frames of Left from x 40.
		assertTrue("x " + player.posX, player.posX >= 0 && player.posX < 40);
		assertEquals(288, player.posY);
	}

	/**
	 * Down crouches (state 4) and the player stays down until Up stands him up (Actor.tryCrouch); walking off the
	 * step he falls (state 2, Actor.startFalling); Down in a fall slams him down (state 7, Actor.trySpecialAction).
	 */
	@Test
	public void crouchFallAndSlam() throws Exception
	{
		loaded();
		Phone.skipDialogs();
		Phone.press(Phone.KEY_DOWN);
		Phone.until("crouched", () -> Actor.playerState == 4, 10);
		// Down was pressed, not held: the crouch must last by itself through these 10 frames.
		Phone.frames(10);
		assertEquals(4, Actor.playerState);
		Phone.press(Phone.KEY_UP);
		Phone.until("standing", () -> Actor.playerState == 0, 10);

		// y 264 is one cell above the ground's top at 288.
		GameData.playerRef.moveTo(300 << 8, 264 << 8);
		Phone.frames(2);
		Phone.hold(Phone.KEY_RIGHT);
		Phone.until("off the step", () -> Actor.playerState == 2, 15);
		Phone.release(Phone.KEY_RIGHT);

		// From x 400 the pit at 432-480 lies ahead; the walk stops as soon as he falls.
		walk(400, Phone.KEY_RIGHT, () -> Actor.playerState == 2, 20);
		Phone.press(Phone.KEY_DOWN);
		assertEquals(7, Actor.playerState);
	}

	/** A piece counts in counter 1 and shows on the HUD; the spikes take a fifth of the health off the HUD's bar. */
	@Test
	public void pickupsCountersAndHud() throws Exception
	{
		loaded();
		Phone.skipDialogs();
		assertEquals(0x506070, Phone.pixel(9, 30));
		walk(500, Phone.KEY_RIGHT, () -> GameData.getStat(1) != 0, 20);
		assertEquals(1, GameData.getStat(1));
		Phone.frame();
		assertNotEquals("piece 0 on the HUD", 0x506070, Phone.pixel(9, 30));

		walk(610, Phone.KEY_RIGHT, () -> GameData.getStat(3) < 31, 20);
		// 31 - 24 = 7 off; the bar stays red at x 50 but no longer at x 100.
		assertEquals(24, GameData.getStat(3));
		Phone.frames(2);
		assertEquals(0xD02020, Phone.pixel(50, 8));
		assertNotEquals(0xD02020, Phone.pixel(100, 8));
	}

	/**
	 * Stage 0's intro sequence takes the keys away and shows its dialogs page by page (Select turns them); it gives
	 * the keys back when it ends. The right soft key skips a sequence.
	 */
	@Test
	public void sequencesAndDialogs() throws Exception
	{
		loaded();
		Phone.until("dialog", () -> GameData.dialog != null, 30);
		assertTrue(GameData.isSequenceRunning());
		assertEquals(GameCanvas.getString(196608), GameData.dialog);
		Phone.hold(Phone.KEY_RIGHT);
		Phone.frames(5);
		Phone.release(Phone.KEY_RIGHT);
		// Input is blocked while the sequence runs: five frames of Right leave him at x 60.
		assertEquals(60, GameData.playerRef.posX);
		Phone.press(Phone.KEY_FIRE);
		Phone.until("second page", () -> GameCanvas.getString(196609).equals(GameData.dialog), 10);
		Phone.skipDialogs();
		assertFalse(GameData.isInputBlocked());
		Phone.frames(10);
		assertFalse("the zone was switched off", GameData.isSequenceRunning());

		// Playing stage 0 again runs its intro sequence again.
		Phone.play(0);
		Phone.until("skip label", () -> GameData.startPressed, 30);
		Phone.press(Phone.KEY_RIGHT_SOFT);
		Phone.frame();
		assertFalse(GameData.isSequenceRunning());
		assertEquals(null, GameData.dialog);
		assertFalse(GameData.isInputBlocked());
	}

	/** Falling into a pit kills the player; the restart question comes over the pause menu; Yes starts the stage
	 * again with full health at its start. */
	@Test
	public void deathAndRespawn() throws Exception
	{
		loaded();
		Phone.skipDialogs();
		walk(400, Phone.KEY_RIGHT, () -> GameData.getStat(3) <= 0, 40);
		Phone.until("restart question", () -> GameData.menuState == 22, 150);
		assertEquals(21, GameData.popupTextId);
		// The pause menu (state 19) lies under the restart question on the state stack.
		assertEquals(19, GameData.stateStack[0]);
		assertEquals(1, GameData.stageStats[11]);
		Phone.choose(13);
		loaded();
		assertEquals(0, GameData.stageNumber);
		assertEquals(31, GameData.getStat(3));
		assertEquals(60, GameData.playerRef.posX);
	}

	/** Restarting after a death plays the stage again with the counters it began with (GameFlow.resetAfterFail). */
	@Test
	public void aRestartGivesBackTheStageStartCounters() throws Exception
	{
		Phone.play(1);
		int coins = GameData.getStat(0);
		// The coins change after the stage began, so only a restore to the stage-start value
		// passes the check below.
		GameFlow.setCounter(0, coins + 5, false);
		GameData.playerRef.kill();
		Phone.until("restart question", () -> GameData.menuState == 22, 150);
		Phone.choose(13);
		loaded();
		assertEquals(1, GameData.stageNumber);
		assertEquals(coins, GameData.getStat(0));
	}

	/** The goal ends the stage: the results, the record (stage done, best score, next stage saved and unlocked),
	 * then Select starts the next stage. */
	@Test
	public void stageCompletionResultsAndUnlocking() throws Exception
	{
		loaded();
		Phone.skipDialogs();
		walk(1000, Phone.KEY_RIGHT, () -> GameData.curScreen == 28, 80);
		Phone.frame();
		// The goal recorded the player's checkpoint (Actor.recordCheckpoint) before it ended the stage.
		assertEquals(GameData.playerRef, Actor.activeActor);
		byte[] record = Phone.record();
		// Byte 4 holds the saved stage (1, the next), byte 10 bit 0 stage 0 done, byte 89 bit 1
		// the unlock, bytes 14 on the best score.
		assertEquals(1, record[4]);
		assertEquals(1, record[10] & 1);
		assertEquals(2, record[89] & 2);
		assertTrue(GameData.stageStats[5] > 0);
		assertEquals(GameData.stageStats[5], BitUtil.readInt(record, 14));
		assertEquals(19, GameData.softKeyLabels[0]);
		Phone.press(Phone.KEY_FIRE);
		loaded();
		assertEquals(1, GameData.stageNumber);
	}

	/** After the ending (stage 8) the results lead to the records, then the credits page, then the main menu. */
	@Test
	public void theEndingLeadsToRecordsAndCredits() throws Exception
	{
		Phone.play(8);
		Phone.until("full-screen text", () -> GameData.dialogType == 3 && GameData.dialog != null, 30);
		Phone.press(Phone.KEY_RIGHT_SOFT);
		Phone.until("results", () -> GameData.curScreen == 28, 60);
		Phone.press(Phone.KEY_FIRE);
		assertEquals(7, GameData.menuState);
		assertTrue(GameData.isWorldFinished(1));
		Phone.press(Phone.KEY_FIRE);
		// The credits use the same text page as About (65618).
		assertEquals(65618, GameData.textPageId);
		Phone.press(Phone.KEY_FIRE);
		assertEquals(0, GameData.menuState);
		assertEquals(-1, GameData.stackTop);
	}

	/** The left soft key pauses (the game stands, the music stops); Resume goes on with the stage as it was. An
	 * application pause opens the pause menu when the phone gives the game back. */
	@Test
	public void pauseAndResume() throws Exception
	{
		loaded();
		Phone.skipDialogs();
		Actor player = GameData.playerRef;
		int x = player.posX;
		Phone.press(Phone.KEY_LEFT_SOFT);
		assertEquals(6, GameData.curScreen);
		assertEquals(19, GameData.menuState);
		assertEquals(1, GameData.menuMode);
		Phone.waitMs(() -> channel() == 0, 2000);
		Phone.choose(2);
		Phone.frame();
		assertEquals(10, GameData.curScreen);
		assertTrue(GameData.levelReady && GameData.loadStep == GameData.LOADED);
		assertEquals(player, GameData.playerRef);
		assertEquals(x, player.posX);
		Phone.waitMs(() -> channel() == 2, 2000);

		MIDletAccess midlet = MIDletBridge.getMIDletAccess(GloftSHFA.instance);
		midlet.pauseApp();
		Phone.waitMs(() -> channel() == 0, 2000);
		midlet.startApp();
		try
		{
			Phone.waitMs(() -> GameData.menuState == 19 && GameData.curScreen == 6, 3000);
		} finally {
			// In finally so the loop setting is put back even when the wait times out.
			Phone.loop(false);
		}
	}

	/** 7-3-3-7-0 makes the player invulnerable, typed again it ends; a wrong key starts the matching again. */
	@Test
	public void cheatCodes() throws Exception
	{
		loaded();
		Phone.skipDialogs();
		Phone.press('7', '3', '3', '7', '0');
		// Stat 6 at -1 is the invulnerability; across the spikes the health stays 31.
		assertEquals(-1, GameData.getStat(6));
		walk(610, Phone.KEY_RIGHT, () -> GameData.playerRef.posX > 700, 40);
		assertEquals(31, GameData.getStat(3));
		Phone.press('7', '3', '3', '7', '0');
		assertEquals(0, GameData.getStat(6));

		// 5 breaks the code: matching starts over (index -1), so 3-7-0 alone changes nothing.
		Phone.press('7', '3', '5');
		assertEquals(-1, GameData.cheatIndex);
		Phone.press('3', '7', '0');
		assertEquals(0, GameData.getStat(6));
	}

	/** A tap in the game is kept in world pixels for the touch triggers; a tap on the soft key strip pauses. */
	@Test
	public void touchInGame() throws Exception
	{
		loaded();
		Phone.skipDialogs();
		Phone.tap(100, 200);
		// World x = screen x + cameraX - 120: with cameraX 240, a tap at x 100 is kept as 220.
		assertEquals(100 + GameData.cameraX - 120, GameData.tapX);
		assertEquals(200 - 52 + GameData.camY - 134, GameData.tapY);
		// y 315 is on the soft key strip; x 10 is the left soft key, which pauses.
		Phone.tap(10, 315);
		assertEquals(19, GameData.menuState);
	}

	/** SoundPlayer's channel 0: 0 released, 2 playing. */
	private static int channel()
	{
		try
		{
			// Read by reflection: a renamed SoundPlayer.playState fails here at run time, as
			// IllegalStateException.
			Field field = SoundPlayer.class.getDeclaredField("playState");
			field.setAccessible(true);
			return ((int[])field.get(null))[0];
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
