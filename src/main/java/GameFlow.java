/*
 * Runs the game's per-frame flow and the helpers around it: tearing down and starting a stage,
 * building its actors from the spawn table, ticking and drawing the world, dialogs, letterbox and
 * soft-key strip, plus the save record, sine and angle tables and cheat input. updateFrame is the
 * hub: mode 0 advances one tick of input, dialogs, sequences, actors and camera, and starts any
 * stage asked for; mode 1 draws the scrolled tile buffer, entity and effect layers, letterbox,
 * dialog and bottom strip. All state lives in static fields of GameData, Actor and MenuScreen. The
 * teardown in startLevel and resetAfterFail nulls the stage tables (mapData, spawnTable,
 * nibbleData, hashCache, tableKeys), so they must be in place again before loadLevel runs. Object
 * changes survive a rebuild through nibble bytes: clearObjectFlag writes nibbleData, and loadLevel
 * reads it back through computeFlagBits.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

class GameFlow
{

	// ================= RENDER UTIL =================

	static void drawBlinkLabel(int x, int y, int textY, int anchor, int extra, int slot, int palette)
	{
		// Shown for 8 frames of every 16: phases 0–7 draw, 8–15 leave it blank. It always draws
		// label 0 at x 120 and textY, whatever x and y hold; popLevelStack resets frameCounter,
		// which restarts the blink in its visible half.
		int phase = GameCanvas.frameCounter % 16;

		if (phase < 8)
		{
			GameData.fonts[slot].setPalette(palette);
			GameData.fonts[slot].drawString(GameData.screen, getLabelText(0), 120, textY, anchor);
		}

	}

	// ================= LEVEL SETUP =================

	static void startLoadingLayout()
	{
		int[] data;
		int length, i, layout;

		// Set true here; initLevelHud sets it back to false when a stage's HUD is set up.
		GameData.levelReady = true;

		// The layout is picked at random and its index kept, so drawLoadingTexts later draws the
		// texts that match these sprites.
		GameData.layoutIndex = GameData.randomInt(GameData.layoutOrder.length);

		layout = GameData.layoutOrder[GameData.layoutIndex];

		data = GameData.loadingSprites[layout];

		length = data.length;

		// Records come in groups of five: sprite set and id for loadSprite, then three values
		// passed on to Actor.spawnEffect.
		for (i = 0; i < length; i += 5)
			Actor.spawnEffect(GameData.loadSprite(data[i], data[i + 1]), data[i + 2], data[i + 3], data[i + 4], 2, 131072);
	}

	static void drawLoadingTexts()
	{
		int[] data;
		int i, length;

		// Effect layer 2, where the loading sprites above were spawned, is drawn first so the
		// texts sit on top.
		Collision.drawLayer(2);

		data = GameData.loadingTexts[GameData.layoutOrder[GameData.layoutIndex]];

		length = data.length;

		// Records come in threes, text id, x and y; each text is wrapped to 220 pixels in palette
		// 6.
		for (i = 0; i < length; i += 3)
		{
			GameData.fonts[0].setPalette(6);

			GameData.fonts[0].drawWrapped(GameData.screen, getLabelText(data[i]), data[i + 1], data[i + 2], 16777219, 220, 0, -1);
		}

	}

	public static void resetGameState()
	{
		GameData.hasPendingInput = false;
		GameData.pendingCount = 0;

		// The session clear comes first, while the sprite-slot and pool tables it walks still
		// exist; after it, tilesets, sounds, actor arrays, blocks and font pools are dropped, so
		// the next loadLevel allocates GameData.actors anew.
		clearSessionState();

		for (int i = 0; i < 2; i++)
		{
			if (GameData.tilesets[i] != null)
			{
				GameData.tilesets[i] = null;
			}
		}

		Actor.pendingActor = null;

		Collision.reset();

		for (int i = 0; i < Actor.pool.length; i++)
		{
			if (Actor.pool[i] != null)
			{
				// Links from pool entries still present to their parents are cut.
				Actor.pool[i].parentActor = null;
			}
		}

		// Of tracks 0 to 10, only track 9 stays loaded.
		for (int i = 0; i < 11; i++)
		{
			if (i != 9)
			{
				unloadSound(i);
			}
		}

		GameData.actors = null;
		GameData.actorStates = null;

		// blocks may not exist yet; blockCount is reset only together with the array.
		if (Actor.blocks != null)
		{
			for (int i = 0; i < Actor.blocks.length; i++)
			{
				Actor.blocks[i] = null;
			}
			Actor.blockCount = 0;
		}

		Font.releasePool(0);
		Font.releasePool(1);

		System.gc();

	}

	private static void clearSessionState()
	{
		// Counters 2 and 8 are set to zero without force, so setCounter's slot-0 rollover cannot
		// apply; a counter that changes still marks its dirtyMask bit.
		setCounter(2, 0, false);
		setCounter(8, 0, false);

		GameData.shownSlot = -1;

		clearSelection();

		// A slotCounts entry below 0 marks a free slot; only slots in use are freed, and both
		// dirty flags make the HUD redraw them.
		if (GameData.spriteSlots != null)
		{
			for (int i = 0; i < GameData.slotKinds.length; i++)
			{
				if (GameData.slotCounts[i] >= 0)
				{
					GameData.freeSlot(i);
				}
			}

			GameData.slotsDirty = true;
			GameData.countsDirty = true;
		}

		GameData.wasPaused = false;

		// pendingReset skips stopping effects for this one clear only; it is cleared right after
		// either way.
		if (!GameData.pendingReset)
		{
			GameData.stopEffects(-1);
		}
		GameData.pendingReset = false;

		GameData.idNibbles = null;

		for (int i = 0; i < GameData.counterBytes.length; i++)
		{
			GameData.counterBytes[i] = 0;
		}

		// Drops the player and the active list before the stage tables below are nulled.
		clearEntities(true);

		GameData.nibbleData = null;
		GameData.spawnTable = null;
		GameData.mapData = null;
		GameData.tableKeys = null;
		GameData.hashCache = null;

		// Only the first poolCount entries are cleared; poolCount is the live length.
		for (int i = 0; i < Actor.poolCount; i++)
		{
			if (Actor.pool[i] != null)
			{
				Actor.pool[i] = null;
			}
		}
		Actor.poolCount = 0;
		GameData.focusActor = null;

		GameData.resetInput();
		MenuScreen.clearTileLayers();

		System.gc();

	}

	public static void restartLevel()
	{
		// The player's current level is unlocked before stage 0 is started.
		GameData.unlockLevel(GameData.playerLevel);

		startLevel(0);

	}

	public static void startLevel(int level)
	{
		MenuScreen.releaseImages();
		GameData.stopEffects(-1);
		unloadSound(0);
		GameData.sprites[175] = null;

		GameData.hasPendingInput = false;
		GameData.pendingCount = 0;

		if ((GameData.sprites[175] != null) && (GameData.sprites[175].getFrames(0) != null))
		{
			System.gc();
		}

		// currentLevel is set before the teardown; updateFrame restarts the stage whenever it
		// differs from stageNumber, and both equal level below, so that check stays quiet.
		GameData.currentLevel = level;

		resetGameState();

		// Makes the next refreshView draw every visible tile instead of only newly exposed columns
		// and rows.
		GameData.forceFullRedraw = true;
		GameData.stageNumber = level;

		// Trigger zones start empty: a 3 by 9 array of zeros.
		Actor.zones = new int[3][9];

		initLevelHud();
	}

	/**
	 * Leaves for stage level (a sequence's command, or the ending, stage 8), the one being played included:
	 * updateFrame starts it at the end of this tick (GameData.pendingLevel, -1 for none). The player enters at the
	 * lookup rect with id entry (GameData.entryPoint, placed when the stage is entered); 0 keeps the stage's own
	 * start.
	 */
	public static void startLevelAt(int level, int entry)
	{
		GameData.entryPoint = entry;
		GameData.pendingLevel = level;
	}

	private static void initLevelHud()
	{
		GameData.resetStats();

		// HUD stats are set fresh: stat 0 to 5, stat 1 to the stage number, stat 3 to 31.
		GameData.setStat(0, 5);
		GameData.setStat(1, GameData.stageNumber);
		GameData.setStat(3, 31);

		MenuScreen.setScreen(10);

		// Stage 6 alone resets the boss.
		if (GameData.stageNumber == 6)
		{
			Actor.resetBoss();
		}

		// Cleared here and set again by startLoadingLayout.
		GameData.levelReady = false;
		GameData.slotsDirty = true;
		GameData.countsDirty = true;

		Font.releasePool(0);
		Font.releasePool(1);

	}

	public static void resetAfterFail()
	{
		// Unlike resetGameState this keeps the tilesets, loaded sounds, actor arrays and blocks;
		// only the session and HUD are reset, with forceRestart raised.
		GameData.hasPendingInput = false;
		GameData.pendingCount = 0;

		clearSessionState();

		GameData.forceRestart = true;

		initLevelHud();
	}

	// ================= STATE =================

	static void clearObjectFlag(int id, int flags)
	{
		int i;
		Actor a;

		// The live actor, when there is one, loses the flags at once.
		if ((a = MenuScreen.findActorById(id)) != null)
		{
			a.flags = a.flags & ~flags;
		}

		// Ids of 9999 and above have no table record, so only the live actor changes.
		if (id < 9999)
		{
			if ((i = findTableIndex(id)) != -1)
			{
				// Bits 4–7 of flags become a nibble stored in the record's high half, which
				// computeFlagBits treats as flags to clear when loadLevel rebuilds the actor.
				// Example: flags 48 give nibble 3, so a rebuild clears flag bits 16 and 32.
				int nibble = flags >> 4 & 15;

				GameData.nibbleData[i] = BitUtil.clearBitsOfByte(GameData.nibbleData[i], nibble);
				GameData.nibbleData[i] = (byte)(GameData.nibbleData[i] | nibble << 4);
			}
		}

	}

	public static int computeFlagBits(int slot, int flags)
	{
		int low = GameData.nibbleData[slot] & 15; // flags to set
		int high = GameData.nibbleData[slot] >> 4 & 15; // flags to clear

		// convert to bit mask (0x10,0x20,0x40,0x80)
		low <<= 4;
		high <<= 4;

		// Setting comes before clearing, so a flag marked in both nibbles ends up cleared.
		// Example: byte 0x21 on flags 0 sets 16 and clears 32, giving 16.
		flags |= low;
		flags &= ~high;

		return flags;

	}

	// ================= ENTITY SYSTEM =================

	public static Actor registerEntity(short[] data, int length, int offset)
	{
		// wrap the index when the array is full
		if (GameData.actorCount >= GameData.actors.length)
		{
			// The first spawnTable.length - 1 slots belong to stage records and the rest to
			// runtime entities; once those fill, the index restarts at the first runtime slot.
			// Example: 10 records and 40 slots, index 40 goes back to 10, overwriting the entity
			// there.
			GameData.actorCount = GameData.spawnTable.length - 1;
		}

		if (GameData.actorCount >= GameData.spawnTable.length - 1)
		{
			// Runtime slots get state 99; stage-record slots keep the state loadLevel gave them.
			GameData.actorStates[GameData.actorCount] = 99;
		}

		GameData.actors[GameData.actorCount] = null;

		GameData.actors[GameData.actorCount] = new Actor();

		GameData.actors[GameData.actorCount].resetState();

		GameData.actors[GameData.actorCount].setRect(data, length, offset);
		GameData.actors[GameData.actorCount].loadSprite();
		// slotIndex is how removeEntity finds the actor's actorStates entry.
		GameData.actors[GameData.actorCount].slotIndex = GameData.actorCount;

		GameData.actorCount++;

		// actorCount already points past the new actor, so it sits at actorCount - 1.
		return GameData.actors[GameData.actorCount - 1];
	}

	static int findEntitySlot(int kind)
	{
		int i;

		// Only the first actorCount slots are searched; the first match wins, -1 when none.
		for (i = 0; i < GameData.actorCount; i++)
		{
			if (GameData.actors[i] != null)
			{
				if (GameData.actors[i].kind == kind)
				{
					return i;
				}
			}
		}

		return -1;

	}

	public static int findTableIndex(int key)
	{
		int i;
		int result = -1;

		// Linear scan, first matching key wins, -1 when absent; tableKeys must be loaded, since
		// clearSessionState nulls it.
		for (i = 0; i < GameData.tableKeys.length; i++)
		{
			if (GameData.tableKeys[i] == key)
			{
				result = i;
				break;
			}
		}

		return result;
	}

	public static int previousMenuState(int level)
	{
		int i;

		// check the active level
		if (GameData.menuState == level)
		{
			// The menuState is not on the stack, so its predecessor is the current top.
			return GameData.stateStack[GameData.stackTop];
		}

		// scan through stack
		for (i = 1; i <= GameData.stackTop; i++)
		{
			// Index 0 is never compared, having no entry below it to return; a level found only
			// there, or nowhere, gives -1.
			if (GameData.stateStack[i] == level)
			{
				return GameData.stateStack[i - 1];
			}
		}

		return -1;
	}

	/**
	 * What the menus opened from a screen (GameData.menuOrigin) belong to: 0 the boot (its confirm is the sound
	 * question), 19 the game (10; the pause menu), 17 the ending (28; records and credits), 6 the main menus.
	 */
	static int menuContext(int mode)
	{
		switch (mode)
		{
			case 21:
				return 0;
			case 10:
				return 19;
			case 28:
				return 17;
			default:
				return 6;
		}
	}

	public static void triggerEvent(int state)
	{
		// The event is handled at once by processEvent rather than on a later tick; the fields are
		// set before that call.
		GameData.eventType = 1;
		GameData.eventArg = state;

		GameData.eventPending = true;

		GameData.processEvent();

	}

	/**
	 * A trigger zone whose delay is negative waits on a sound rather than a time: the sound plays and the game
	 * timer (GameData.setTimer / isTimedOut) runs for ticks frames.
	 */
	static void startTimer(int sound, int ticks)
	{
		GameData.playSound(sound);
		GameData.setTimer(ticks);
	}

	// ================= LEVEL FLOW =================

	public static void popLevelStack()
	{
		int prev;

		// clear current level flag 3
		GameData.notifyMenuState(GameData.menuState, 3);

		// pop previous level
		prev = GameData.stateStack[GameData.stackTop];

		// The outgoing state is notified with 3 and the popped one with 9.
		GameData.notifyMenuState(GameData.menuState = prev, 9);

		// restore state
		GameData.menuMode = GameData.stackLayouts[GameData.stackTop];
		// Layout and selection are read at the same stackTop as the state before it is
		// decremented, because the three stacks share that index.
		prev = GameData.stackSelections[GameData.stackTop];
		GameData.stackTop--;

		// reset timers
		GameCanvas.frameCounter = 0;

		// apply music
		MenuScreen.setupMenu(GameData.menuMode);

		// mark for refresh
		GameData.poppedSelection = prev;
		// The saved selection is handed on in poppedSelection rather than applied here.
		GameData.needRefresh = true;

	}

	public static void tryUseItem()
	{
		short itemId;
		int slot;

		// Field 3 of the player's data names the item; findItem gives -1 when it is not held,
		// which leads to screen 28 instead of 13.
		itemId = GameData.playerRef.readShort(3);

		if ((slot = GameData.findItem(itemId)) != -1)
		{
			GameData.setLetterbox(320);
			GameData.useItem(slot);

			MenuScreen.setScreen(13);
		}
		else
		{
			MenuScreen.setScreen(28);
		}

	}

	// ================= HUD =================

	public static void drawLevelCard(Font font, int icon, int x, int y, int time, int total, int count, int lives, boolean timed)
	{

		// measureFrame leaves frame 0's bounds in rectBuf, [2] and [3] being width and height as
		// loadLevel reads them; the icon is centred on x with its bottom at y + 30. Example:
		// rectBuf[0] -10, width 40 and x 100 give iconX 90.
		MenuScreen.measureFrame(font, 0, 0);

		int iconX = x - (GameData.rectBuf[0] + (GameData.rectBuf[2] >> 1));
		int iconY = y + 30 - (GameData.rectBuf[1] + GameData.rectBuf[3]);

		// Icon 51 is drawn 8 pixels right of and 15 below the others.
		if (51 == icon)
		{
			font.drawSprite(GameData.screen, icon, iconX + 8, iconY + 15, 0, 0, 0);
		}
		else
		{
			font.drawSprite(GameData.screen, icon, iconX, iconY, 0, 0, 0);
		}

		font = GameData.fonts[0];
		font.setPalette(5);

		// Timed cards show total then time as m:ss, seconds always two digits: total 125 and time
		// 9 give "2:05 - 0:09". Untimed cards show "time / total".
		if (timed)
		{

			int minutes = time / 60;
			int seconds = time % 60;

			font.drawString(GameData.screen, new StringBuffer().append(total / 60).append(":").append((total % 60) / 10).append((total % 60) % 10).append(" - ").append(minutes).append(":").append(seconds / 10).append(seconds % 10).toString(), x + 24, y, Graphics.TOP | Graphics.LEFT);
		}
		else
		{
			font.drawString(GameData.screen, new StringBuffer().append(time).append(" / ").append(total).toString(), x + 24, y, Graphics.TOP | Graphics.LEFT);
		}

		font.setPalette(2);

		font.drawString(GameData.screen, new StringBuffer().append("X ").append(count).toString(), x + 24, y + 17, Graphics.TOP | Graphics.LEFT);

		// The lives number is right-aligned at x + 180, pulled in by 10 for icon 51 and by 5 for
		// icon 0.
		if (51 == icon)
		{
			font.drawString(GameData.screen, new StringBuffer().append("").append(lives).toString(), (x + 180) - 10, y + 17, Graphics.TOP | Graphics.RIGHT);
		}
		else if (icon == 0)
		{
			font.drawString(GameData.screen, new StringBuffer().append("").append(lives).toString(), (x + 180) - 5, y + 17, Graphics.TOP | Graphics.RIGHT);
		}
		else
		{
			font.drawString(GameData.screen, new StringBuffer().append("").append(lives).toString(), x + 180, y + 17, Graphics.TOP | Graphics.RIGHT);
		}

	}

	public static int computeScore()
	{
		// stageStats[10] counts frames without touch input. It is divided by 15 and subtracted
		// from a 300 allowance. For example, 1500 frames gives 100, so the bonus is (300 - 100) *
		// 100 = 20000.
		int timeBonus = GameData.stageStats[10] / 15;
		// Zeroed first, so 4500 or more counted frames (300 after division) give no time bonus
		// rather than a negative one.
		GameData.stageStats[3] = 0;

		if (timeBonus < 300)
		{
			GameData.stageStats[3] = (300 - timeBonus) * 100;
		}

		// Weights: stat 7 × 100, stat 8 × 300, stat 9 × 50, and stat 11 × 500 taken off. Example:
		// time bonus 20000 with counts 10, 2, 4 and 1 gives 20000 + 1000 + 600 + 200 - 500 =
		// 21300.
		GameData.stageStats[0] = GameData.stageStats[7] * 100;
		GameData.stageStats[1] = GameData.stageStats[8] * 300;
		GameData.stageStats[2] = GameData.stageStats[9] * 50;
		GameData.stageStats[4] = GameData.stageStats[11] * 500;

		GameData.stageStats[5] = ((GameData.stageStats[3] + GameData.stageStats[0]) + GameData.stageStats[1] + GameData.stageStats[2]) - GameData.stageStats[4];

		// The total never goes below zero.
		if (GameData.stageStats[5] < 0)
			GameData.stageStats[5] = 0;

		return GameData.stageStats[5];

	}

	public static void onStateEvent(int kind, int arg)
	{

		// Kind 2 counts toward itemTotal by arg: 4 adds nothing, 8 adds 10, any other adds 1. Kind
		// 8 counts one pickup; other kinds change nothing.
		switch (kind)
		{

			case 2:

				switch (arg)
				{

					case 4:
						break;

					case 8:
						GameData.itemTotal = GameData.itemTotal + 10;
						break;

					default:
						GameData.itemTotal++;
						break;

				}

				break;

			case 8:
				GameData.pickups++;
				break;
		}

	}

	public static void setCameraNudge(int x, int y)
	{

		// 30000 leaves that axis unchanged; any other value, 30001 included, is stored.
		// updateFrame passes (30001, 30000) to set only the x nudge.
		if (x != 30000)
			GameData.nudgeX = x;
		if (y != 30000)
			GameData.nudgeY = y;

	}

	public static void setViewRect(int left, int top, int right, int bottom)
	{

		// The old bounds are copied out before being replaced, so prevViewBounds holds the rect
		// from before the latest call.
		GameData.prevViewBounds[0] = GameData.viewBounds[0];
		GameData.prevViewBounds[1] = GameData.viewBounds[1];
		GameData.prevViewBounds[2] = GameData.viewBounds[2];
		GameData.prevViewBounds[3] = GameData.viewBounds[3];

		GameData.viewBounds[0] = left;
		GameData.viewBounds[1] = top;
		GameData.viewBounds[2] = right;
		GameData.viewBounds[3] = bottom;

	}

	public static void resetCamera()
	{
		GameData.cameraX = 0;
		GameData.camY = 0;
		GameData.lastScrollX = 0;
		GameData.lastScrollY = 0;
		GameData.scrollSpeedX = 0;
		GameData.scrollSpeedY = 0;
		GameData.cameraLocked = false;

		// updateCamera runs after position and scroll values are zeroed.
		MenuScreen.updateCamera(false);

		GameData.dirInput = 99;

		setCameraNudge(30001, 30001);
		// The view rect spans the whole world, from 0,0 to worldWidth, worldHeight.
		setViewRect(0, 0, GameData.worldWidth, GameData.worldHeight);

		GameData.hasPendingInput = false;
		GameData.pendingCount = 0;
	}

	public static void setFocus(int x, int y)
	{

		// Panels are reset on every call; updateFrame calls this with (-1, -1) each tick.
		GameData.resetLevelPanels();

		GameData.focusX = x;
		GameData.focusY = y;

	}

	public static void updateFrame(int mode)
	{

		// Mode 0 advances one tick, mode 1 draws the frame, modes 2, 4 and 5 set the clip, stop
		// sound or open the pause menu; any other mode does nothing.
		if (mode == 0)
		{

			// Read before this tick's skip handling, so a sequence that ends during the tick still
			// counts as running further down.
			boolean sequenceRunning = GameData.isSequenceRunning();

			// A direction input of -1 or 1 is consumed: it becomes 66 and sets only the x nudge to
			// 30001.
			if (GameData.dirInput == -1 || GameData.dirInput == 1)
			{
				GameData.dirInput = 66;
				setCameraNudge(30001, 30000);
			}

			GameData.frameCount++;

			if (GameData.cheatTimer > 0)
			{
				GameData.cheatTimer--;
			}

			// While start is held and no skip is pending, key 131072 skips the running sequence
			// and closes any dialog, and key 262144 opens the pause menu and ends the tick. Soft
			// key 15 shows on the right either way.
			if (GameData.startPressed && !GameData.pausedOnce)
			{

				if (GameData.isKeyPressed(131072))
				{
					GameData.pausedOnce = true;

					GameData.skipSequence();
					clearSelection();
					GameData.needRefresh = true;

				}
				else if (GameData.isKeyPressed(262144))
				{
					GameData.openPauseMenu();
					return;
				}

				setOptions(15, -1);
				setFocus(-1, -1);
			}
			else
			{
				// Otherwise no soft keys show, and the pause key opens the menu unless a type-3
				// dialog is up.
				setOptions(-1, -1);
				setFocus(-1, -1);

				if (GameData.isKeyPressed(262144) && (GameData.dialog == null || GameData.dialogType != 3))
				{
					GameData.openPauseMenu();
					return;
				}

			}

			GameData.showPanel = true;

			GameData.updateScroll();

			{
				// Only stage-record slots are checked, never runtime slots. Each is updated on
				// every third tick by its index (at frameTick 7: indices 1, 4, 7, ...), but an
				// actor with visibility 1 or less every tick. States of -98 and below, which
				// removeEntity sets, are skipped.
				int count = GameData.spawnTable.length - 1;
				int i;

				GameData.frameTick = GameData.frameTick + 1;

				for (i = 0; i < count; i++)
				{
					if (GameData.actors[i] != null && (i % 3 == GameData.frameTick % 3 || GameData.actors[i].visibility <= 1))
					{
						if (GameData.actors[i] != null)
						{
							if (GameData.actorStates[i] > -98)
							{
								GameData.actors[i].updateVisibility();
							}
						}
					}
				}
			}

			GameData.updateSprites();

			// The letterbox only steps toward its target when GameData reports it moving.
			if (GameData.letterboxMoves())
				updateLetterbox();

			{

				boolean returnEarly;

				// The labelled block settles returnEarly; break dialogCheck leaves it with the
				// tick going on.
				dialogCheck:
				{

					if (GameData.dialog != null)
					{

						// Keys act on a dialog only once Actor's timer is ready. Type 3 closes on
						// key 131072 through clearSelection; other types advance on key 327712 to
						// the next dialog with dialogTimer refilled.
						if (Actor.isTimerReady())
						{

							if ((GameData.dialogType != 3 && GameData.isKeyPressed(327712)) || (GameData.dialogType == 3 && GameData.isKeyPressed(131072)))
							{

								if (GameData.dialogType == 3)
								{
									GameData.needRefresh = true;
									clearSelection();
									returnEarly = false;
									break dialogCheck;
								}
								else
								{
									GameData.endDialog();
									GameData.dialogTimer = GameData.dialogTimerMax;
									GameData.startDialog();
								}

							}

						}

						if (GameData.dialogType == 3)
						{
							setOptions(15, -1);
							setFocus(-1, -1);

							GameData.showPanel = true;

							// Key 65568 scrolls the text up by 260; textPush is capped at 0, so
							// the text never sits below its start.
							if (GameData.isKeyPressed(65568))
							{
								GameData.needRefresh = true;
								GameData.textPush -= 260;
							}

							if (GameData.textPush > 0)
							{
								GameData.textPush = 0;
							}

							// The text closes once its top is above minY + 24 - 70. Example: font
							// height 12 and 20 lines give minY -240, so it closes when textTop +
							// textPush is -286 or less.
							int h = GameData.fonts[GameData.dialogLayouts[3][0]].fontHeight();

							int minY = -h * GameData.pageLines;

							if ((GameData.textTop + GameData.textPush) <= (minY + 24 - 70))
							{
								GameData.endDialog();
								GameData.dialogTimer = GameData.dialogTimerMax;
							}

						}
						else
						{
							if (GameData.isKeyPressed(327712))
							{
								GameData.endDialog();
								GameData.startDialog();
							}
						}

						if (GameData.dialog == null)
						{
							clearSelection();
						}

						// An open dialog whose dialogTimer is 0 or less ends the tick here, so the
						// world waits until it is dismissed.
						returnEarly = (GameData.dialog != null) && (GameData.dialogTimer <= 0);

					}
					else
					{
						returnEarly = false;
					}

				}

				if (returnEarly)
				{
					return;
				}

				checkCheatCodes();

				// Canvas flag 2 resumes the game once no sequence runs and ends the tick;
				// otherwise flag 1, if set, is consumed and counter 5 is set to stat 5 plus one.
				if (BitUtil.hasCanvasFlag(2) && !GameData.isSequenceRunning())
				{
					GameData.resumeGame();
					BitUtil.clearCanvasFlag(2);
					return;
				}
				else
				{
					if (BitUtil.hasCanvasFlag(1))
					{
						BitUtil.clearCanvasFlag(1);
						setCounter(5, GameData.getStat(5) + 1, false);
					}
				}

				// With a skip pending, the sequence is stepped to its end in one tick and the
				// pending action applied; otherwise it advances one step. Only ticks with no
				// sequence running add to stageStats[10], which computeScore turns into the time
				// bonus.
				if (sequenceRunning)
				{
					if (GameData.pausedOnce)
					{
						// catch up: each MenuScreen.updateSequences() advances one tick
						while (GameData.isSequenceRunning())
						{
							MenuScreen.updateSequences();
							GameData.skipSequence();
							clearSelection();
						}

						tryPendingAction();

						GameData.pausedOnce = false;
					}
					else
					{
						MenuScreen.updateSequences();

						tryPendingAction();
					}
				}
				else
				{
					GameData.stageStats[10]++;
				}

			}

			// The offset comes from shakeTable at the remaining tick count, wrapped to the table
			// length; it is 0 once shaking ends.
			if (GameData.shakeTicks > 0)
			{
				GameData.shakeTicks--;
				GameData.shakeOffset = GameData.shakeTable[GameData.shakeTicks % GameData.shakeTable.length];
			}
			else
			{
				GameData.shakeOffset = 0;
			}

			// The world stands still while a type-3 dialog is open. Only active actors with flag
			// 32 are updated; the player is hit-tested and updated after them, and the camera
			// follows.
			if (GameData.dialog == null || GameData.dialogType != 3)
			{

				Collision.tickEffects();
				Actor.nearestActor = null;
				Actor.nearestKind = 8;

				for (int i = 0; i < GameData.activeCount; i++)
				{

					if ((GameData.activeList[i].flags & 32) == 0)
					{
						continue;
					}

					GameData.activeList[i].update();
				}

				Collision.checkHits(GameData.playerRef);
				GameData.playerRef.updateVisibility();
				GameData.playerRef.update();
				MenuScreen.updateCamera(true);

			}

			// A stage that startLevelAt asked for, the one being played as well; the player's death
			// in between cancels it (Collision.restartLevel).
			if (GameData.pendingLevel >= 0)
			{
				GameData.currentLevel = GameData.pendingLevel;
				GameData.pendingLevel = -1;
				startLevel(GameData.currentLevel);
			}

			// Catches currentLevel changed elsewhere; startLevel sets stageNumber to match, so
			// this fires once per change.
			if (GameData.currentLevel != GameData.stageNumber)
			{
				startLevel(GameData.currentLevel);
			}

		}
		else
		{

			if (mode == 1)
			{

				try
				{
					// backBuffer is pointed at the current screen graphics on each draw.
					GameData.backBuffer = GameData.screen;
				}
				catch (Exception e)
				{
				}

				// A type-3 dialog covers the world, so tiles and entities are not drawn and only
				// soft key 15 is set.
				if (GameData.dialog != null && GameData.dialogType == 3)
				{
					setOptions(15, -1);
				}
				else
				{
					GameData.updateScroll();

					if (GameData.dialog == null || GameData.dialogType != 3)
					{
						// refreshView draws to GameData.screen, so screen is swapped to backBuffer
						// for the call and restored after.
						GameData.tempBuffer = GameData.screen;
						GameData.screen = GameData.backBuffer;
						refreshView();
						GameData.screen = GameData.tempBuffer;
					}

					GameData.checkDeath();
					// Scroll deltas are zeroed once the frame is drawn.
					GameData.lastScrollX = 0;
					GameData.lastScrollY = 0;
				}

				// Letterbox and dialog are drawn only when needRefresh is set; a type-3 dialog
				// clears it, other cases leave it set.
				if (GameData.needRefresh)
				{

					if (GameData.dialog != null && GameData.dialogType == 3)
					{
						GameData.needRefresh = false;
					}
					else
					{
						drawLetterbox();
					}
					drawDialog();

				}

				// Under scrolling text a strip is filled and label 0 blinks in it.
				if (GameData.dialog != null && GameData.dialogType == 3)
				{
					GameData.screen.setColor(15259808);
					GameData.screen.fillRect(60, 301, 231, 16);
					drawBlinkLabel(8, 120, 304, Graphics.TOP | Graphics.HCENTER, 0, 0, 6);

				}

				drawBottomPanel();

			}
			else if (mode == 4)
			{
				// Mode 4 stops all effects and sound channel 0.
				GameData.stopEffects(-1);
				SoundPlayer.stopChannel(0);
			}
			else if (mode == 5)
			{

				// Mode 5 opens the pause menu unless scrolling text is up.
				if (GameData.dialog != null && GameData.dialogType == 3)
				{
					return;
				}

				GameData.openPauseMenu();

			}
			else if (mode == 2)
			{
				setFocus(-1, -1);
				// The offscreen is clipped to the 264 by 312 tile buffer that refreshView wraps
				// by.
				GameData.offscreen.setClip(0, 0, 264, 312);
			}

		}

		return;

	}

	static void addActive(Actor a)
	{

		if (a == null)
		{
			return;
		}

		// Visibility is refreshed first because the check below reads it.
		a.updateVisibility();

		if ((a.flags & 32) != 0)
		{
			// An actor joins only with flag 32 and either visibility 1 or less or a bit of 131088
			// set. activeList is not bounds-checked, so it must have room.
			if (a.visibility <= 1 || (a.flags & 131088) != 0)
			{
				GameData.activeList[GameData.activeCount++] = a;
			}
		}
	}

	private static void drawEntities(int layer)
	{
		Actor a;
		for (int i = 0; i < GameData.activeCount; ++i)
		{
			a = GameData.activeList[i];
			// A negative layer draws every group; otherwise only actors of that group. Only actors
			// with flag 128 and visibility 0 are drawn.
			if (layer != a.group && layer >= 0)
				continue;

			if ((a.flags & 128) == 0 || GameData.activeList[i].visibility != 0)
				continue;

			GameData.activeList[i].draw();
		}

	}

	public static void drawDialog()
	{

		Font font;
		int[] bounds;
		int i, j, anim, maxLines;
		int[] layout;

		if (GameData.dialog == null)
			return;

		// A type-2 dialog is not drawn while canOpenMenu is false.
		if (!GameData.canOpenMenu && GameData.dialogType == 2)
			return;

		// Type 2 gets a panel from y 203 to the bottom, with a frame at its top right and lines at
		// 204 and 318.
		if (GameData.dialogType == 2)
		{
			GameData.screen.setClip(0, 203, 240, 117);
			GameData.screen.setColor(0);
			GameData.screen.fillRect(0, 203, 240, 117);
			GameData.screen.setColor(9291327);
			GameData.screen.drawLine(0, 204, 240, 204);

			font = GameData.loadSprite(1, 12);
			bounds = new int[4];
			font.getBounds(bounds, 52, 0, 0, 0);
			font.drawSprite(GameData.screen, 52, 240 - (bounds[2] - bounds[0]), 204 + (bounds[3] - bounds[1]), 0, 0, 0);
			GameData.screen.setColor(9291327);
			GameData.screen.drawLine(0, 318, 240, 318);

			// dialogIcons holds three entries per icon; it is drawn only when all three are 0 or
			// more and its sprite loads.
			if (GameData.dialogIcon >= 0)
			{
				i = GameData.dialogIcons[GameData.dialogIcon * 3];
				j = GameData.dialogIcons[GameData.dialogIcon * 3 + 1];
				anim = GameData.dialogIcons[GameData.dialogIcon * 3 + 2];
				if (i >= 0)
				{
					if (j >= 0)
					{
						if (anim >= 0)
						{
							font = GameData.loadSprite(j, i);
							if (font != null)
								font.draw(GameData.screen, anim, 0, 0, 245, 0, 0, 0);
						}
					}
				}
			}
		}

		layout = GameData.dialogLayouts[GameData.dialogType];
		font = GameData.fonts[layout[0]];

		// Type 3 fills the screen and starts the text at textTop + textPush, 40 lower on stages 1
		// and above except stage 3.
		if (GameData.dialogType == 3)
		{
			GameData.screen.setClip(0, 0, 240, 320);
			GameData.screen.setColor(15259808);
			GameData.screen.fillRect(0, 0, 240, 320);

			drawAnimAt(164, 2, GameData.getTime(), 120, 175, 0);

			maxLines = GameData.dialogLines;
			i = GameData.textTop + GameData.textPush;

			if (GameData.stageNumber >= 1 && GameData.stageNumber != 3)
			{
				i += 40;
			}

			font.setPalette(6);
		}
		else
		{
			// Paged types show at most layout[7] of the lines left; if exactly one would be left
			// over, one fewer is shown so the last page gets two. Example: 5 left and 4 per page
			// show 3, then 2.
			i = GameData.dialogLines - GameData.pageLine;
			maxLines = ((layout[7] < i) ? layout[7] : i);

			if ((i - maxLines) == 1)
				maxLines--;

			i = layout[4];
			font.setPalette(layout[1]);
		}

		// layout supplies font [0], palette [1], x [3], y [4], width [5] + 2, and [8] as
		// drawWrapped's fifth argument.
		j = layout[3];

		if (GameData.dialogType == 3)
		{
			GameData.screen.setClip(0, 24, 240, 262);
		}

		// drawWrapped's result goes to pageLines, which the type-3 scroll limit in updateFrame
		// uses.
		GameData.pageLines = font.drawWrapped(GameData.screen, GameData.dialog, j, i, layout[8], layout[5] + 2, GameData.pageLine, maxLines);
		return;
	}

	public static void clearSelection()
	{
		// Closing a type-2 dialog sets every dirtyMask bit; closing type 3 sets the letterbox to
		// 0.
		if (GameData.dialogType == 2)
		{
			GameData.dirtyMask = -1;
		}
		else if (GameData.dialogType == 3)
		{
			GameData.setLetterbox(0);
		}

		GameData.dialog = null;
		GameData.dialogType = -1;
		GameData.dialogIcon = -1;

	}

	public static void updateLetterbox()
	{
		if (GameData.letterboxTarget == GameData.letterboxHeight)
		{
			return;
		}

		// Moves 10 pixels per call toward the target and snaps once within 10. Example: 0 toward
		// 66 goes 10, 20, ..., 60, then 66.
		int diff = GameData.letterboxTarget - GameData.letterboxHeight;

		if ((diff > -10) && (diff < 10))
		{
			GameData.letterboxHeight = GameData.letterboxTarget;
		}
		else
		{
			GameData.letterboxHeight += (diff > 0) ? 10 : -10;
		}

		// While shrinking, every dirtyMask bit is set; once at 0 or below, the slot and count
		// flags are set too.
		if (diff < 0)
		{
			GameData.dirtyMask = -1;
		}

		if (GameData.letterboxHeight <= 0)
		{
			GameData.slotsDirty = true;
			GameData.countsDirty = true;
		}

	}

	public static void drawLetterbox()
	{

		if (GameData.letterboxHeight <= 0)
		{
			return;
		}

		GameData.screen.setClip(0, 0, 240, 320);
		GameData.screen.setColor(0);
		// The top bar is the height plus 3. While a sequence runs at height exactly 66, the bottom
		// bar is exactly 66 from y 254; otherwise it starts at 320 minus the height and runs 3
		// past the screen.
		GameData.screen.fillRect(0, 0, 240, GameData.letterboxHeight + 3);

		if (GameData.isSequenceRunning() && GameData.letterboxHeight == 66)
		{
			GameData.screen.fillRect(0, 320 - 66, 240, 66);
			return;
		}

		GameData.screen.fillRect(0, (320 - GameData.letterboxHeight), 240, GameData.letterboxHeight + 3);

	}

	// ================= COUNTERS SYSTEM =================

	static void applyUpgrade(int kind)
	{
		// Kind 1 falls through into case 3: it adds to counter 5 and sets upgrade bit value 2;
		// kind 3 sets bit value 8 alone; other kinds change nothing.
		switch (kind)
		{
			case 1:
				setCounter(5, GameData.getStat(5) + 1, false);
			case 3:
				GameData.upgrades |= 1 << kind;
				break;
		}
	}

	static void setCounter(int slot, int value, boolean force)
	{
		int base = GameData.getTableBase(slot);

		// A forced 100 in slot 0 rolls over to 0 and applies upgrade 1 instead.
		if (force && slot == 0 && value == 100)
		{
			applyUpgrade(1);
			value = 0;
		}

		// The value is clamped to the min/max pair stored at counterLimits[base] and counterLimits[base+1].
		int newVal = clamp(value, GameData.counterLimits[base], GameData.counterLimits[base + 1]);

		// Only a real change marks the slot's dirtyMask bit; slot 5, for example, sets bit value
		// 32.
		if (newVal != GameData.counters[slot])
		{
			GameData.dirtyMask |= 1 << slot;
			GameData.counters[slot] = newVal;
		}
	}

	/**
	 * Something the HUD shows changed outside the counters (the pieces' display): it is drawn again.
	 */
	static void refreshHud()
	{
		GameData.hudDirty = true;
	}

	private static void setOptionPair(int index, int value)
	{
		// Index 0 writes label 1 and index 1 writes label 0, so setOptions' rightLabel lands in
		// softKeyLabels[1], which drawBottomPanel right-aligns. A label's dirtyFlags bit is set
		// only when it changes.
		int other = (index == 0) ? 1 : 0;

		if (GameData.softKeyLabels[other] != value)
		{
			GameData.softKeyLabels[other] = value;
			GameData.dirtyFlags |= 1 << other;
		}
	}

	public static void setOptions(int rightLabel, int leftLabel)
	{
		setOptionPair(0, rightLabel);
		setOptionPair(1, leftLabel);

		// Setting soft keys hides the panel frame and moves hudColor off -1, which lets
		// drawBottomPanel draw its left frame.
		GameData.showPanel = false;
		GameData.hudColor = -13148160;

	}

	// ================= UI =================

	public static void drawBottomPanel()
	{

		Font font;
		final int pad = 2;
		int h, y;

		// The strip is the font height plus 7 tall, and the clip keeps all drawing inside it.
		h = GameData.fonts[0].fontHeight();
		h += 5 + pad;

		y = 320 - h;

		GameData.screen.setClip(0, y, 240, h);

		if (GameData.hudColor != -1)
		{
			if (GameData.hudColor != -1)
			{
				// The left frame is skipped in menu modes 0 and 8, and in mode 4 when the state
				// before menuState is 0.
				if (GameData.menuMode != 4 || previousMenuState(GameData.menuState) != 0)
				{
					if (GameData.menuMode != 0 && GameData.menuMode != 8)
					{
						font = GameData.loadSprite(1, 12);
						font.drawSprite(GameData.screen, 42, 0, y, 0, 0, 0);
					}

				}

			}

		}

		if (GameData.showPanel)
		{
			font = GameData.loadSprite(1, 12);
			font.draw(GameData.screen, 8, 0, 15, 320, 0, 0, 0);
		}

		GameData.fonts[0].setPalette(6);

		// Labels of 0 or below stay blank; label 0 is left-aligned and label 1 right-aligned, 2
		// pixels from the edges.
		if (GameData.softKeyLabels[0] > 0)
		{
			String s = getLabelText(GameData.softKeyLabels[0]);
			GameData.fonts[0].drawString(GameData.screen, s, 0 + pad, 320, Graphics.BOTTOM | Graphics.LEFT);
		}

		if (GameData.softKeyLabels[1] > 0)
		{
			String s = getLabelText(GameData.softKeyLabels[1]);
			GameData.fonts[0].drawString(GameData.screen, s, 240 - pad, 320, Graphics.BOTTOM | Graphics.RIGHT);
		}

	}

	// ================= TILE RENDER =================

	static void drawTiles(int x0, int y0, int x1, int y1)
	{
		short mapW = GameData.tileDims[0][0];
		short layer1Width = GameData.tileDims[1][0];

		for (int row = y0; row <= y1; row++)
		{
			// Tiles go into a wrapping offscreen buffer of 11 by 13 cells of 24 pixels (264 by
			// 312), so a cell's place is its column mod 11 and row mod 13.
			int ry = row % 13;

			for (int col = x0; col <= x1; col++)
			{
				int rx = col % 11;

				// Layer 0 is drawn only for maps more than one tile wide; its index wraps the
				// column by mapW.
				if (mapW > 1)
				{
					Graphics offscreen = GameData.offscreen;
					int index = (col % mapW) + (row * mapW);
					int py = ry * 24;
					int px = rx * 24;
					int tileFlip = 0;

					// Tile 255 marks an empty cell.
					int tile = GameData.tileData[0][index] & 0xFF;

					if (tile >= 0 && tile < 255)
					{
						// Two flip bits per tile, four tiles per byte: tile 6 uses bits 4–5 of
						// byte 1. Each flip moves the draw position 24 pixels along that axis.
						int bits = (GameData.tileMask[0][index / 4] >> ((index % 4) * 2)) & 3;
						if (bits != 0)
						{
							if ((bits & 1) != 0)
							{
								tileFlip = 1;
								px += 24;
							}
							if ((bits & 2) != 0)
							{
								tileFlip |= 2;
								py += 24;
							}
						}
						GameData.tilesets[0].drawSprite(offscreen, tile, px, py, tileFlip, 0, 0);
					}
				}

				// Layer 1 is drawn into every cell by drawCell, indexed with its own width.
				GameData.drawCell(1, GameData.offscreen, rx * 24, ry * 24, col + (row * layer1Width));
			}
		}

	}

	public static void refreshView()
	{
		short mapW, mapH;
		int startX, startY;
		int col0, row0, col1, row1;
		int drawCol0, drawCol1;
		int drawX, drawY;
		int wrapX, wrapY;
		int endX, endY;

		startX = GameData.cameraX;
		startY = GameData.camY;

		// The view's corner is 120 left and 134 above the camera, clamped at 0.
		startX -= 120;
		startY -= 134;

		if (startY < 0)
			startY = 0;
		if (startX < 0)
			startX = 0;

		mapW = GameData.tileDims[1][0];
		mapH = GameData.tileDims[1][1];

		if (startY < 0)
		{
			startY -= 24;
		}

		// Visible columns span 240 pixels and rows 268.
		drawCol0 = col0 = startX / 24;
		drawCol1 = col1 = (startX + 240 - 1) / 24;
		row0 = startY / 24;
		row1 = (startY + 268 - 1) / 24;

		if (startY < 0)
		{
			startY += 24;
		}

		if (col0 < 0)
		{
			col0 = 0;
			drawCol0 = 0;
		}
		else if (col0 > mapW - 1)
		{
			col0 = mapW - 1;
		}

		if (row0 > mapH - 1)
		{
			row0 = mapH - 1;
		}

		// A scroll that overlaps the last range draws only the newly exposed columns on one side
		// and narrows drawCol0 or drawCol1 so the row pass skips them. Example: last columns 5–14,
		// now 6–15, so only column 15 is drawn. No overlap forces a full redraw.
		if (!GameData.forceFullRedraw)
		{
			if (col0 != GameData.lastCol0 || col1 != GameData.lastCol1)
			{
				if (col1 >= GameData.lastCol0 && col0 <= GameData.lastCol1)
				{
					if (col0 < GameData.lastCol0)
					{
						drawCol0 = GameData.lastCol0;
						drawTiles(col0, row0, GameData.lastCol0 - 1, row1);
					}

					else if (col1 > GameData.lastCol1)
					{
						drawCol1 = GameData.lastCol1;
						drawTiles(GameData.lastCol1 + 1, row0, col1, row1);
					}

				}
				else
				{
					GameData.forceFullRedraw = true;
				}

			}

		}

		// Rows are handled the same way, across drawCol0 to drawCol1 only.
		if (!GameData.forceFullRedraw)
		{
			if (row0 != GameData.lastRow0 || row1 != GameData.lastRow1)
			{
				if (row1 >= GameData.lastRow0 && row0 <= GameData.lastRow1)
				{
					if (row0 < GameData.lastRow0)
					{
						drawTiles(drawCol0, row0, drawCol1, GameData.lastRow0 - 1);
					}

					else if (row1 > GameData.lastRow1)
					{
						drawTiles(drawCol0, GameData.lastRow1 + 1, drawCol1, row1);
					}

				}
				else
				{
					GameData.forceFullRedraw = true;
				}

			}

		}

		if (GameData.forceFullRedraw)
		{
			GameData.forceFullRedraw = false;
			drawTiles(col0, row0, col1, row1);
		}

		// Saved for the next call's comparison.
		GameData.lastCol0 = col0;
		GameData.lastRow0 = row0;
		GameData.lastCol1 = col1;
		GameData.lastRow1 = row1;

		wrapX = startX;
		wrapY = startY;

		if (wrapY < 0)
		{
			wrapY = wrapY % 312 + 312;
		}

		// The buffer is copied to the screen at y 52 in up to four blocks where the 264 by 312
		// buffer wraps. Example: startX 300 gives drawX 36 and endX 12, so 228 pixels come from 36
		// onward and 12 from 0, landing at screen x 228.
		drawX = wrapX % 264;
		drawY = wrapY % 312;

		endX = (wrapX + 240) % 264;
		endY = (wrapY + 268) % 312;

		if (endX > drawX)
		{
			if (endY > drawY)
			{
				GameData.drawBlock(drawX, drawY, 240, 268, 0, 52);
			}
			else
			{
				GameData.drawBlock(drawX, drawY, 240, 268 - endY, 0, 52);
				GameData.drawBlock(drawX, 0, 240, endY, 0, 320 - endY);
			}

		}
		else
		{
			if (endY > drawY)
			{
				GameData.drawBlock(drawX, drawY, 240 - endX, 268, 0, 52);
				GameData.drawBlock(0, drawY, endX, 268, 240 - endX, 52);
			}
			else
			{
				GameData.drawBlock(drawX, drawY, 240 - endX, 268 - endY, 0, 52);
				GameData.drawBlock(drawX, 0, 240 - endX, endY, 0, 320 - endY);
				GameData.drawBlock(0, drawY, endX, 268 - endY, 240 - endX, 52);
				GameData.drawBlock(0, 0, endX, endY, 240 - endX, 320 - endY);
			}

		}

		// Draw order, later covering earlier: sprites, entity group 1, effect layer 9, group 9,
		// layer 10, group 10, layer 13, the player, group 11, layer 11, group 12, layer 12.
		GameData.drawSprites(GameData.screen);

		drawEntities(1);
		Collision.drawLayer(9);
		drawEntities(9);
		Collision.drawLayer(10);
		drawEntities(10);
		Collision.drawLayer(13);

		// An invulnerable player blinks, hidden on one count in three (its countdown for subtype
		// 0, stat 6 otherwise), unless its kind is among the ids of a sprite slot in use.
		if (!Actor.isPlayerInvulnerable() || isEntityActive(GameData.playerRef) ||
				(((GameData.playerRef.subtype == 0) ? GameData.playerRef.countdown : GameData.getStat(6)) % 3) < 2)
		{
			GameData.playerRef.draw();
		}

		drawEntities(11);
		Collision.drawLayer(11);
		drawEntities(12);
		Collision.drawLayer(12);

		// The death effect is drawn while deathDelay counts down, one per frame.
		if (GameData.deathDelay > 0)
		{
			GameData.drawDeath();
			GameData.deathDelay--;
		}

		return;
	}

	public static void removeEntity(Actor a, boolean remove)
	{

		if (a == null)
			return;

		// Only the first match among the first actorCount slots is handled. Its persistence nibble
		// becomes 1 (both halves for a special pickup), flag 128 is cleared so it is no longer
		// drawn, and its state becomes -98, which updateFrame's visibility pass skips; the slot
		// itself stays filled.
		for (int i = 0; i < GameData.actorCount; i++)
		{
			if (GameData.actors[i] == a)
			{
				setNibbleFlag(GameData.actors[i].persistId, 1, GameData.actors[i].isSpecialPickup());

				if (a.isPlayerType())
					GameData.lastActor = null;

				a.flags = a.flags & ~128;

				int slot = GameData.actors[i].slotIndex;

				if (GameData.actorStates[slot] > -98)
				{
					GameData.actorStates[slot] = -98;
				}

				return;
			}
		}

	}

	public static void clearEntities(boolean clearPlayer)
	{

		// The player is dropped only when initialActors exists; lastActor and the active list are
		// cleared in every case.
		if (clearPlayer && GameData.initialActors != null)
		{
			GameData.playerRef = null;

			for (int i = 0; i < 1; i++)
			{
				if (GameData.initialActors[0] != null)
				{
					GameData.initialActors[0] = null;
				}
			}

		}

		if (GameData.activeList != null)
		{
			for (int i = 0; i < GameData.activeList.length; i++)
			{
				GameData.activeList[i] = null;
			}

		}

		GameData.activeCount = 0;
		GameData.lastActor = null;

	}

	public static void loadLevel()
	{

		GameData.loadStats();

		Actor.lastSlot = -1;
		Actor.frozen = false;

		// With a player kept, only non-player records are rebuilt and actors in state -99 keep
		// that state; with none, everything is rebuilt.
		if (GameData.playerRef == null)
		{
			GameData.noPlayer = true;
		}
		else
		{
			GameData.noPlayer = false;
		}

		int i = 0;
		int j = 0;
		int length = GameData.spawnTable.length - 1;

		if (GameData.initialActors == null)
		{
			GameData.initialActors = new Actor[1];
		}

		// Slots for the stage records plus 30 runtime slots; an existing array keeps the slots
		// before length - 1 and clears the rest to state 99.
		if (GameData.actors == null)
		{
			GameData.actors = new Actor[length + 30];
			GameData.actorStates = new byte[length + 30];
		}

		else
		{
			for (int k = length - 1; k < GameData.actors.length; k++)
			{
				GameData.actors[k] = null;
				GameData.actorStates[k] = 99;
			}

		}

		Actor.blocks = new Actor[Actor.blockCapacity];
		Actor.blockCount = 0;
		GameData.actorCount = 0;

		short offset;
		short type, kind, anim;
		int subtype;

		try
		{
			for (; i < length; i++)
			{

				// Each record sits at its spawnTable offset in mapData: [0] type, [1] kind, [2] x,
				// [3] y, [5] anim, [6] flags, parameters from [7].
				offset = GameData.spawnTable[i];
				int recordLength = BitUtil.spawnEntryLength(i);

				type = GameData.mapData[offset];
				kind = GameData.mapData[offset + 1];
				subtype = Actor.getDataField(type, 5);
				anim = GameData.mapData[offset + 5];

				// Subtype 0, from the type's data field 5, is the player; initialActors has one
				// slot, taken as playerRef at the end.
				if (subtype == 0)
				{
					if (GameData.noPlayer)
					{
						GameData.initialActors[j++] = new Actor();
						GameData.initialActors[j - 1].setRect(GameData.mapData, recordLength, offset);
					}

				}
				else
				{
					if (GameData.noPlayer || GameData.actorStates[GameData.actorCount] != -99)
					{
						GameData.actorStates[GameData.actorCount] = 99;
					}

					int w = Actor.getDataField(type, 6);
					int h = Actor.getDataField(type, 7);

					// Size comes from data fields 6 and 7 when both are 0 or more, scaled by
					// record parameters for types 14, 32, 33, 36, 38 and 44; otherwise it is
					// measured from a sprite frame or shape into rectBuf.
					if (w >= 0 && h >= 0)
					{

						if (type == 14)
						{
							GameData.rectBuf[2] = w * GameData.mapData[offset + 7 + 2];
							GameData.rectBuf[3] = h;
							w = GameData.rectBuf[2];
						}

						else if (type == 33 || type == 44)
						{
							GameData.rectBuf[2] = w * GameData.mapData[offset + 7];
							GameData.rectBuf[3] = h;
							w = GameData.rectBuf[2];
						}

						else if (type == 36)
						{
							GameData.rectBuf[2] = w * GameData.mapData[offset + 7];
							GameData.rectBuf[3] = h;
							w = GameData.rectBuf[2];
						}

						else if (type == 32)
						{
							GameData.rectBuf[2] = w;
							GameData.rectBuf[3] = h * GameData.mapData[offset + 7];
							h = GameData.rectBuf[3];
						}

						else if (type == 38)
						{
							GameData.rectBuf[2] = w * GameData.mapData[offset + 7];
							GameData.rectBuf[3] = h * GameData.mapData[offset + 7 + 2];
							w = GameData.rectBuf[2];
							h = GameData.rectBuf[3];
						}

					}
					else
					{
						if (type != 18 && type != 19)
						{
							if (type == 2)
							{
								short spriteId = GameData.mapData[offset + 7 + Collision.spriteField(type)];
								MenuScreen.measureFrame(GameData.sprites[spriteId], anim, 0);
							}
							else if (type != 29 && type != 31)
							{
								MenuScreen.measureFrame(GameData.loadSprite(Actor.getDataField(type, 2), Actor.getDataField(type, 3)), anim, 0);
							}
							else
							{
								Actor.applyShape(offset, GameData.rectBuf);
							}

						}
						else
						{
							short spriteId = GameData.mapData[offset + 7 + Collision.spriteField(type)];
							MenuScreen.measureFrame(GameData.sprites[spriteId], -1, anim);
						}

						w = GameData.rectBuf[2];
						h = GameData.rectBuf[3];
					}

					int cx = GameData.mapData[offset + 2];
					int cy = GameData.mapData[offset + 3];

					// The scaled strip types give their left edge, so x moves by half the width;
					// types 25, 29, 32 and 38 move y down by the height.
					if (type == 14 || type == 33 || type == 44 || type == 36 || type == 38)
					{
						cx += w / 2;
					}

					if (type == 25 || type == 29 || type == 32 || type == 38)
					{
						cy += h;
					}

					// Default rect, centred on cx with its bottom at cy. Example: cx 100, cy 50, w
					// 20, h 30 give 90, 20, 110, 50.
					GameData.rectBuf[0] = (short)(cx - (w >> 1));
					GameData.rectBuf[1] = (short)(cy - h);
					GameData.rectBuf[2] = (short)(cx + (w >> 1));
					GameData.rectBuf[3] = (short)(cy);

					// Subtypes 10, 6 and 37, 4 and 8 replace it with a rect built from their own
					// record fields.
					if (subtype == 10)
					{
						short rw = GameData.mapData[offset + 7];
						short rh = GameData.mapData[offset + 7 + 1];

						GameData.rectBuf[0] = (short)(cx);
						GameData.rectBuf[1] = (short)(cy);
						GameData.rectBuf[2] = (short)(cx + rw);
						GameData.rectBuf[3] = (short)(cy + rh);
					}

					else if (subtype == 6 || subtype == 37)
					{
						short oX = GameData.mapData[offset + 7 + 3];
						short oY = GameData.mapData[offset + 7 + 4];
						short rw = GameData.mapData[offset + 7 + 1];
						short rh = GameData.mapData[offset + 7 + 2];

						GameData.rectBuf[0] = (short)(cx + oX);
						GameData.rectBuf[1] = (short)(cy + oY);
						GameData.rectBuf[2] = (short)(GameData.rectBuf[0] + rw);
						GameData.rectBuf[3] = (short)(GameData.rectBuf[1] + rh);
					}

					else if (subtype == 4)
					{
						short cols = GameData.mapData[offset + 7 + 3];
						short rows = GameData.mapData[offset + 7 + 4];
						int areaW = cols * w;
						int areaH = rows * h;

						// snap to the grid of the object's own size
						int x1 = cx / w * w;
						int y1 = (cy - (h >> 1)) / h * h;

						// Example: w and h 24, cx 50, cy 60 snap to 48 and 48; with 3 columns and
						// 2 rows the rect is 48, 48 to 120, 96.
						int x2 = x1 + (areaW >> 1);
						int y2 = y1 + areaH;

						GameData.rectBuf[0] = (short)(x2 - (areaW >> 1));
						GameData.rectBuf[1] = (short)(y2 - areaH);
						GameData.rectBuf[2] = (short)(x2 + (areaW >> 1));
						GameData.rectBuf[3] = (short)(y2);
					}

					else if (subtype == 8)
					{
						short px = GameData.mapData[offset + 2];
						short py = GameData.mapData[offset + 3];
						int bw = Actor.getDataField(type, 13);
						int bh = Actor.getDataField(type, 12);

						GameData.rectBuf[0] = (short)(px - (bw >> 1));
						GameData.rectBuf[1] = (short)(py - bh);
						GameData.rectBuf[2] = (short)(px + (bw >> 1));
						GameData.rectBuf[3] = (short)(py);
					}

					// Record flags, joined with the type's default flags, pass through
					// computeFlagBits so changes kept in nibbleData survive the rebuild.
					int objFlags = GameData.mapData[offset + 6] & 0xFFFF;
					objFlags = computeFlagBits(i, objFlags | Actor.getDataField(type, 8));

					// The packed rect is computed once per record; later loads keep the cached
					// value.
					if (GameData.hashCache[i] == -1)
					{
						GameData.hashCache[i] = GameData.packRect(GameData.rectBuf);
					}

					GameData.actors[GameData.actorCount] = new Actor();

					recordLength = BitUtil.spawnEntryLength(i);

					registerEntity(GameData.mapData, recordLength, offset);

					// setPersistId gets 16777216 and the record index; ids with that bit select
					// idNibbles in getNibbleFlag and setNibbleFlag.
					GameData.actors[GameData.actorCount - 1].setPersistId(16777216, i);

					GameData.actors[GameData.actorCount - 1].flags = objFlags;

					// Subtype 45 adds its field 1 to itemTotal, except in menu state 21.
					if (subtype == 45 && GameData.menuState != 21)
					{
						GameData.itemTotal += GameData.actors[GameData.actorCount - 1].readShort(1);
					}

				}
			}

		}
		catch (Exception e)
		{
			// An exception ends the loop with later records unbuilt; the player is still taken
			// from initialActors[0].
			e.printStackTrace();
		}

		GameData.playerRef = GameData.initialActors[0];
	}

	public static boolean isNotLocked(byte[] data, int index, int extra)
	{

		// Only a low nibble of 1 counts as locked.
		int nib = data[index] & 15;

		if (nib != 1)
		{
			return true;
		}

		return false;
	}

	public static void expandNibbles(byte[] data, int count)
	{
		for (int i = 0; i < count; i++)
		{
			// Copies the low nibble into the high: 0x3A becomes 0xAA.
			int nib = data[i] & 15;
			data[i] = (byte)((nib << 4) | nib);
		}
	}

	public static void compressNibbles(byte[] data, int count)
	{
		for (int i = 0; i < count; i++)
		{
			// Copies the high nibble into the low: 0x3A becomes 0x33.
			int nib = (data[i] & 240) >> 4;
			data[i] = (byte)((nib << 4) | nib);
		}
	}

	public static int getNibbleFlag(int id, int shift)
	{
		int index = id & 0xFFFFFF;

		// Bit 24 of id selects idNibbles, otherwise counterBytes; the low 24 bits are the index
		// and only the low nibble is returned.
		if (BitUtil.hasBits(id, 16777216))
		{
			return GameData.idNibbles[index] & 0xF;
		}

		return GameData.counterBytes[index] & 0xF;

	}

	public static void setNibbleFlag(int id, int value, boolean bothNibbles)
	{
		// Id 0 is ignored.
		if (id == 0)
		{
			return;
		}

		int index = id & 0xFFFFFF;
		byte[] target;
		int high;

		if (BitUtil.hasBits(id, 16777216))
		{
			target = GameData.idNibbles;
		}
		else
		{
			target = GameData.counterBytes;
		}

		// When bothNibbles is true, both nibbles take the value. Otherwise the stored high nibble is
		// preserved.
		if (bothNibbles)
		{
			high = value << 4 & 0xF0;
		}
		else
		{
			high = target[index] & 0xF0;
		}

		// Example: value 1 with bothNibbles gives 0x11; without it, a stored 0x20 becomes 0x21.
		target[index] = (byte)(high | value & 0x0F);
	}

	/**
	 * The flags word of switch index's stage record, as a checkpoint keeps it: a switch turned on since the last
	 * checkpoint (switchStates) has opened for good, so its record loses flags 32 and 128 (updated, drawn) and a
	 * restart does not build its block again.
	 */
	public static int resetSwitch(int index, int flags)
	{
		if (GameData.switchStates[index] != 0)
		{
			return flags & ~160;
		}

		return flags;
	}
	// ================= WORLD =================

	public static void giveItem(int kind, int sprite)
	{
		int slot;

		slot = GameData.findItemSlot(kind, sprite);

		GameData.showSlot(slot);

		// A held item keeps its count; an empty slot gets addItem with 17.
		if (GameData.getItemCount(slot) == 0)
		{
			GameData.addItem(slot, 17);
		}

	}

	static String getLabelText(int id)
	{
		return GameCanvas.getString(id);
	}

	private static boolean tryPendingAction()
	{

		// Waits until no sequence runs; the queued item is then spawned, used and reset to -1 so
		// it acts once.
		if (!GameData.isSequenceRunning())
		{

			if (GameData.pendingAction >= 0)
			{
				GameData.spawnItem(GameData.pendingAction);
				GameData.useItem(GameData.pendingAction);

				GameData.pendingAction = -1;
				return true;
			}

		}

		return false;

	}

	public static boolean isEntityActive(Actor a)
	{

		int kind = a.kind;

		// True when the actor's kind appears among the ids of any slot in use, slotCounts 0 or
		// more.
		for (int i = 0; i < GameData.slotKinds.length; i++)
		{

			if (GameData.slotCounts[i] < 0)
			{
				continue;
			}

			for (int j = 0; j < GameData.spriteSlots[i].length; j++)
			{
				if (GameData.slotIds[i][j] == kind)
				{
					return true;
				}
			}

		}

		return false;

	}

	/**
	 * True while the actor is carried: the player standing on a platform (flag bit 28, which the ride check sets)
	 * or an object the player holds. A carried actor does not probe for the ground itself.
	 */
	public static boolean isRiding(Actor a)
	{
		return BitUtil.hasBits(a.flags, 268435456) || GameData.playerRef.linkedActor == a;
	}

	static void resetPlayerEntity()
	{
		// Focus goes to 0,0, the timer to 9, and flag 512 is cleared on the player.
		setFocus(0, 0);
		GameData.setTimer(9);
		GameData.playerRef.flags = GameData.playerRef.flags & ~512;

	}

	static void resetPlayerAndFlags()
	{
		// Actors are unfrozen and the player's state reset before the common reset; frame event 32
		// is queued last.
		Actor.frozen = false;
		GameData.playerRef.setState(0);

		resetPlayerEntity();

		GameData.playerRef.flags = GameData.playerRef.flags & ~512;
		Actor.addFrameEvent(32);

	}

	public static int getTileType(int x, int y, int mode)
	{
		int type;

		// Off either side counts as type 6. Above the map gives -1; below it gives -1 for the
		// first 72 and 6 beyond.
		if (x < 0 || x >= GameData.mapWidth)
		{
			return 6;
		}

		if (y < 0)
		{
			return -1;
		}

		if (y >= GameData.mapHeight)
		{
			if (y - GameData.mapHeight > 72)
			{
				return 6;
			}

			return -1;
		}

		// Mode bit 1 makes solid tiles report 6.
		if (isSolidTile(x, y) && (mode & 1) != 0)
		{
			return 6;
		}

		if ((type = GameData.mapTiles[x + y * GameData.mapWidth] & 31) == -1)
		{
			if ((mode & 2) != 0)
			{
				return 6;
			}
			else
			{
				return -1;
			}
		}

		// lastTileFlag records whether bits 192 are set on the tile just read, for callers to
		// check after this returns.
		GameData.lastTileFlag = (GameData.mapTiles[x + y * GameData.mapWidth] != -1
								 && BitUtil.hasBits(GameData.mapTiles[x + y * GameData.mapWidth], 192));

		return type;
	}

	public static boolean isSolidTile(int x, int y)
	{

		if (x < 0 || x >= GameData.mapWidth || y >= GameData.mapHeight || y < 0)
		{
			return false;
		}

		int tile;

		// Solid means a positive tile value with bit 32 set; cells outside the map are never
		// solid.
		if ((tile = GameData.mapTiles[x + y * GameData.mapWidth]) > 0 && (tile & 32) != 0)
		{
			return true;
		}

		return false;
	}

	// ================= SAVE SYSTEM =================

	public static void saveRecordStore()
	{
		RecordStore store = null;
		try
		{
			store = RecordStore.openRecordStore("Shrek4_600k", true);

			// The save is one 139-byte record with id 1: added when the store is empty,
			// overwritten after.
			if (store.getNumRecords() <= 0)
			{
				store.addRecord(GameData.saveBuffer, 0, 139);
			}
			else
			{
				store.setRecord(1, GameData.saveBuffer, 0, 139);
			}

			store.closeRecordStore();
			System.gc();

		}
		catch (Exception e)
		{
			// On failure the store is closed and nothing is reported; saveBuffer keeps its
			// contents.
			closeStore(store);
		}

	}

	public static void loadRecordStore()
	{
		RecordStore store = null;
		try
		{
			store = RecordStore.openRecordStore("Shrek4_600k", true);

			// With no record yet and none loaded, the defaults are written and loaded again through resetSaveData.
			if (store.getNumRecords() <= 0 && GameData.saveBuffer == null)
			{
				store.closeRecordStore();
				System.gc();
				// resetSaveData writes defaults and calls this method again; saveBuffer is set by
				// then, so the nested call reads the record instead of coming back here, and
				// applies the settings itself.
				resetSaveData(true);
				return;
			}
			else
			{
				// Read in full before it replaces the buffer, so a failed read keeps the one loaded.
				byte[] record = new byte[139];
				store.getRecord(1, record, 0);
				GameData.saveBuffer = record;
				store.closeRecordStore();
				System.gc();
			}

		}
		catch (Exception e)
		{
			closeStore(store);
			// A failed read keeps an earlier buffer; defaults are built only when none was ever
			// loaded.
			if (GameData.saveBuffer == null)
			{
				resetSaveData(true);
			}
		}

		// Settings bytes: 1 sound, 3 vibration, 91 hints, and an int at 92.
		GameData.soundOn = GameData.saveBuffer[1] != 0;
		GameData.vibrationOn = GameData.saveBuffer[3] != 0;
		GameData.hintsOn = GameData.saveBuffer[91] != 0;
		GameData.savedFlagsValue = BitUtil.readInt(GameData.saveBuffer, 92);

	}

	// Closes a store that a failed read or write left open.
	private static void closeStore(RecordStore store)
	{
		try
		{
			if (store != null)
			{
				store.closeRecordStore();
			}
		}
		catch (Exception e)
		{
		}
	}

	public static void resetSaveData(boolean fresh)
	{
		byte keepA=0, keepB=0;

		// A reset that is not fresh keeps bytes 2 and 3 across the wipe.
		if (!fresh)
		{
			keepA = GameData.saveBuffer[3];
			keepB = GameData.saveBuffer[2];
		}

		GameData.saveBuffer = new byte[139];

		for (int i = 0; i < GameData.saveBuffer.length; i++)
		{
			GameData.saveBuffer[i] = 0;
		}

		// Save slots 1 and 2 get the same defaults.
		for (int i = 1; i <= 2; i++)
		{
			int slot = i;

			GameData.setSound(10, slot);
			GameData.setVolume(2, slot);
			GameData.setSavedLevel(-1, slot);
			GameData.resetSlot(slot);
			GameData.setRank(0, slot);
			GameData.setItem(0, slot);
		}

		// Byte 89, the unlock mask findMaxUnlocked reads, starts at 1, and byte 1, sound, starts
		// on.
		GameData.saveBuffer[89] = 1;
		GameData.saveBuffer[1] = 1;
		GameData.saveBuffer[90] = 0;

		for (int i = 1; i <= 1; i++)
		{
			GameData.setWorldFinished(0, 1);
		}

		if (!fresh)
		{
			GameData.saveBuffer[3] = keepA;
			GameData.saveBuffer[2] = keepB;
		}

		// Written out, then read back so the flags loadRecordStore derives match the new buffer.
		saveRecordStore();
		loadRecordStore();

	}

	public static void persistFlags()
	{
		// Only sound and vibration are copied from the live flags before saving.
		GameData.saveBuffer[1] = (byte)(GameData.soundOn ? 1 : 0);
		GameData.saveBuffer[3] = (byte)(GameData.vibrationOn ? 1 : 0);

		saveRecordStore();

	}

	public static void writeInt(int index, int value)
	{
		// Big-endian: 0x01020304 at index 10 fills bytes 10–13 with 1, 2, 3 and 4.
		GameData.saveBuffer[index] = (byte)(value >> 24);
		GameData.saveBuffer[index + 1] = (byte)((value >> 16) & 0xFF);
		GameData.saveBuffer[index + 2] = (byte)((value >> 8) & 0xFF);
		GameData.saveBuffer[index + 3] = (byte)(value);
	}

	public static int findMaxUnlocked()
	{
		byte mask = GameData.saveBuffer[89];

		// Checks 6 down to 1 against byte 89's mask; the first unlocked wins, -1 when none.
		for (int i = 6; i > 0; i--)
		{
			if (GameData.isUnlocked(i, mask))
			{
				return i;
			}
		}

		return -1;
	}

	// ================= MATH =================

	// sine of a whole-degree angle from the 0..90 table
	static int sinDeg(int angle)
	{
		// Normalises to 0..359, negates the mirror above 180 and folds 91..180 onto 89..0.
		// Example: 200 gives minus sin 20; 120 gives sin 60.
		while (true)
		{
			if (angle >= 360)
			{
				angle -= 360;
				continue;
			}

			if (angle < 0)
			{
				angle += 360;
				continue;
			}

			if (angle > 180)
			{
				return -sinDeg(angle - 180);
			}

			if (angle <= 90)
			{
				return GameData.sinTable[angle];
			}

			angle = 180 - angle;
		}
	}

	// angle in degrees << 14, interpolated between table entries
	static int sinFixed(int angle)
	{
		// Whole degrees are angle >> 14; the low 14 bits weigh the next degree through mapRange.
		// Example: 10.5 degrees is 172032, fraction 8192 of 16384.
		return GameData.mapRange(sinDeg(angle >> 14), sinDeg((angle >> 14) + 1), angle & 0x3fff, 0, 16384);
	}

	static int sin(int angle)
	{
		// Input is in degrees << 8: shifting by 6 gives sinFixed's 14-bit form, and the result is
		// shifted back by 6.
		return sinFixed(angle << 6) >> 6;
	}

	static int cos(int angle)
	{
		// 1474560 is 90 << 14, a quarter turn added to the sine.
		return sinFixed((angle << 6) + 1474560) >> 6;
	}

	// angle in degrees of the vector (dx, dy), 0..359
	static int angleOf(int dx, int dy)
	{
		if (GameData.tanTable == null)
		{
			// Built once: tanTable[i] is tan of i degrees in 14-bit fixed point from the sine
			// table, for 0..45.
			GameData.tanTable = new int[46];

			for (int i = 0; i <= 45; i++)
			{
				GameData.tanTable[i] = (GameData.sinTable[i] << 14) / GameData.sinTable[90 - i];
			}
		}

		int ax = dx >= 0 ? dx : -dx;
		int ay = dy >= 0 ? dy : -dy;

		if (ax == 0 && ay == 0)
		{
			return 0;
		}

		// The smaller component over the larger folds the vector into 0..45 degrees; a binary
		// search then brackets the ratio between two table entries.
		int ratio = ax > ay ? (ay << 14) / ax : (ax << 14) / ay;
		int lo = 0;
		int hi = 45;

		while (lo + 1 < hi)
		{
			int mid = (lo + hi) / 2;

			if (GameData.tanTable[mid] > ratio)
			{
				hi = mid;
			}
			else
			{
				lo = mid;
			}
		}

		// Whichever of lo and hi lies closer to the ratio is taken.
		int angle = GameData.tanTable[hi] - ratio < ratio - GameData.tanTable[lo] ? hi : lo;

		// A steeper vector maps to 90 minus the angle, and the signs pick the quadrant. Example:
		// (-10, 10) gives ratio 16384, angle 45, and 180 - 45 = 135.
		if (ay > ax)
		{
			angle = 90 - angle;
		}

		if (dx >= 0)
		{
			if (dy >= 0)
			{
				return angle;
			}

			return 360 - angle;
		}

		if (dy >= 0)
		{
			return 180 - angle;
		}

		return angle + 180;
	}

	// ================= INPUT =================

	/**
	 * Key repeat in the menu lists (MenuScreen.handleInput polls it first): up or down held for 8 frames moves the
	 * selection again every second frame, as a press would.
	 */
	static void pollKeys()
	{
		int arrows = GameCanvas.keysHeld & (16388 | 33024);

		// A fresh press of a held arrow resets the count, as does text page mode in menu mode 5.
		// Repeats fire at counts 8, 10, 12 and on, adding the held arrows to keysPressed before
		// moveSelection.
		if (arrows == 0 || (GameCanvas.keysPressed & arrows) != 0 || GameData.menuMode == 5 && GameData.textPageMode)
		{
			menuRepeat = 0;
			return;
		}

		if (++menuRepeat >= 8 && (menuRepeat & 1) == 0)
		{
			GameCanvas.keysPressed |= arrows;
			MenuScreen.moveSelection();
		}
	}

	// Frames the menu's up or down key has been held (pollKeys).
	private static int menuRepeat;

	// follows key sequences listed in cheatCodes
	public static void checkCheatCodes()
	{
		if (GameData.anyKeyPressed())
		{
			// With no code in progress, a key that matches the first key of any code starts it;
			// the first listed code wins.
			if (GameData.cheatIndex == -1)
			{
				for (int i = 0; i < GameData.cheatCodes.length; i++)
				{
					if (GameData.isKeyPressed(GameData.cheatCodes[i][0]))
					{
						GameData.cheatIndex = i;
						GameData.cheatStep++;
						return;
					}
				}
			}
			else
			{
				// Any other key aborts the code; that key is not tried as a new start.
				if (!GameData.isKeyPressed(GameData.cheatCodes[GameData.cheatIndex][GameData.cheatStep]))
				{
					GameData.cheatStep = 0;
					GameData.cheatIndex = -1;
					return;
				}

				GameData.cheatStep++;

				// On the last key, code 0 toggles cheat bit 0 and sets counter 6 to -1 while on
				// and 0 when off; code n sets bit n. Step and index then reset.
				if (GameData.cheatCodes[GameData.cheatIndex].length == GameData.cheatStep)
				{
					switch (GameData.cheatIndex)
					{
						case 0:
							GameData.cheatFlags ^= 1;

							if (BitUtil.hasBits(GameData.cheatFlags, 1))
							{
								GameData.counters[6] = -1;
								break;
							}

							GameData.counters[6] = 0;
							break;

						default:
							GameData.cheatFlags |= 1 << GameData.cheatIndex;
							break;
					}

					GameData.cheatStep = 0;
					GameData.cheatIndex = -1;
				}
			}
		}
	}

	private static void unloadSound(int track)
	{
		// Failures are printed and swallowed so the teardown carries on; channel 0 is released on
		// every call.
		try
		{
			SoundPlayer.unloadSound(track);
			SoundPlayer.releaseChannel(0);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	// ================= HELPERS =================

	static int clamp(int value, int min, int max)
	{
		// Bounds are inclusive; a value within them is returned unchanged.
		if (value < min)
			value = min;
		else if (value > max)
			value = max;
		return value;
	}

	public static void drawAnimAt(int spriteId, int anim, long time, int x, int y, int param)
	{
		Font sprite = GameData.sprites[spriteId];

		int index = 0;
		int start = 0;
		int count = 0;

		// A missing sprite draws nothing. The frame lengths must total more than 0, or the modulo
		// below throws.
		if (sprite != null)
		{
			// total duration of the animation
			for (int i = 0; i < (sprite.frameCount(anim) & 0xFF); i++)
			{
				count += sprite.getFrameLength(anim, i);
			}

			// The time modulo the total animation length picks a point in it. For example, with frame
			// lengths 3 and 5, time 4 selects frame 1.
			int animTime = (int)(time % count);
			count = 0;

			// find the frame that covers the chosen time
			while (index < (sprite.frameCount(anim) & 0xFF))
			{
				count += sprite.getFrameLength(anim, index);
				// start marks where the current frame begins and count where it ends; the loop
				// stops at the frame whose span holds animTime.
				if (animTime < start || animTime >= count)
				{
					start += sprite.getFrameLength(anim, index);
					index++;
				}
				else
				{
					break;
				}
			}

			sprite.draw(GameData.screen, anim, index, x, y, 0, 0, 0);
		}
	}
}
