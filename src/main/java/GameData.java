import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import java.util.Vector;
import java.util.Random;

/**
 * The game's static state and logic that the screens, the actors and the level code share.
 */
class GameData
{

	// ================= MENUS =================

	/** Main menu rows (string ids handleInput acts on); row 0 Continue, row 3 Options (reopenOptions). */
	static int[] mainMenuItems = { 65541, 65542, 65543, 65538, 65544, 65545, 65546, 65549, 65539 };
	/** Main menu on touch screens: row 4 (Help, which describes the keys) is hidden when the phone has no keys. */
	static int[] touchMainMenuItems = { 65541, 65542, 65543, 65538, 65545, 65544, 65546, 65549, 65539 };
	/** Pause menu: resume, restart the stage, options, help, quit to the main menu. */
	static int[] pauseMenuItems = { 2, 3, 65538, 65545, 65536 };
	/** Options: a header row (8, 9, 10, 29) above each setting; -1 vibration, -2 hints, -4 sound, 22 reset. */
	static int[] optionsMenuItems = { 8, -1, 9, -2, 10, -4, 29, 22 };
	/** Stage names of the records list, stages 0 to 7. */
	static int[] levelMenuItems = { 65560, 65561, 65562, 65563, 65564, 65565, 65566, 65567 };
	/** World names, world 1 and 2. */
	static int[] worldMenuItems = { 65556, 65557 };
	/** Yes, No. */
	static int[] confirmMenuItems = { 13, 14 };
	/** Help topics: indices into helpPages. */
	static int[] helpMenuItems = { 0, 1, 2 };
	/** Help pages: groups of 4 ints, the first of each a string id (a heading, then its text). */
	static int[][] helpPages = {
		{ 65570, 0, 0, 0, 65571, 0, 0, 0 },
		{ 65572, 0, 0, 0, 65573, 0, 0, 0 },
		{ 65574, 0, 0, 0, 65575, 0, 0, 0 } };
	/** The help page number, "page/pages". */
	static String pageText = "\\d/\\d";

	/** Row flags of the shown menu: 1 disabled, 2 hidden, 4 header, 8 drawn between arrows. */
	static int[] rowFlags = new int[mainMenuItems.length];
	/** Row icons and their animations (-1 none). */
	static Font[] rowIcons = new Font[mainMenuItems.length];
	/**
	 * rowFlags, rowIcons and rowAnims are sized to the main menu's 9 rows, so no menu may have
	 * more rows than that.
	 */
	static int[] rowAnims = new int[mainMenuItems.length];

	/** The rows of the shown menu, their count, the selected row and the rows a page shows. */
	static int[] menuItems = mainMenuItems;
	static int totalItems;
	static int selection;
	static int pageSize;
	/** The layout MenuScreen.setupMenu built last (0 main .. 7 records). */
	static int menuMode;
	static int titleId = -1;
	static int titleY;
	static int menuX;
	static int menuY;
	static int menuAnchor;
	static int frameX;
	static int frameY;
	static int frameWidth;
	static int frameHeight;
	static int wrapWidth = 230;
	static boolean drawPanel;
	static boolean drawBars;
	static boolean fullScreenMenu;
	static boolean horizontalMenu;
	static boolean levelListMode;
	static boolean menuHidden;
	static int menuOffset;
	static int menuCounter;
	static int levelInfoX;
	static int levelInfoY;
	static int textPalette;
	static int selectedPalette;
	static int highlightColor;
	static int highlightY;
	static int touchY;
	/** Scrolling of a selected row longer than 35 characters. */
	static int scrollTimer;
	static int scrollPos;
	static int scrollDir = 1;
	/** render draws the menu only when redraw is set; fullRedraw also redraws the background behind the arrows. */
	static boolean redraw;
	static boolean fullRedraw;
	/** A text page (textPageId, scrolled by textScroll, textLines lines drawn) instead of the help topics. */
	static boolean textPageMode;
	static int textPageId;
	static int textScroll;
	static int textLines;
	static int pageLength;
	/** The About page with the MIDlet version in it. */
	static String versionText;
	static boolean reopenOptions;
	/** The main menu starts the menu music again. */
	static boolean needsReload;
	/** Some world has a saved game or a finished stage. */
	static boolean hasProgress;
	/** The records list's total of the best scores. */
	static int recordTotal;
	static int selectedWorld = 1;
	static int selectedOption;
	/** The confirm popup's question: 5 sound, 21 restart, 23 reset, 6 quit, 4 exit, 7 new game. */
	static int popupTextId;
	/** The screen that opened the menus: 21 the boot, 6 the main menu, 10 the game, 28 the ending. */
	static int menuOrigin = 21;
	static int pendingValue;
	/** The soft key labels: [0] bottom left (left soft key), [1] bottom right (right soft key). */
	static int[] softKeyLabels = { -1, -1 };
	/** The arrow actors of a flag-8 row. */
	static Actor leftArrow;
	static Actor rightArrow;
	static Font overlayA;
	static Font overlayB;

	/** Top-level screen (6 menus, 10 game, 13 back to the game, 21 boot), the one before, frames since. */
	static int curScreen;
	static int prevScreen;
	static boolean screenDirty;
	static int screenTick;

	/**
	 * The menu stack: menuState is the shown menu state (0 main menu, 19 pause, 7 records, 22 confirm, 25 help or
	 * text page, 27 worlds, 29 options); below it stateStack[0..stackTop] with the layout and the selection each had.
	 */
	static int menuState;
	/**
	 * stateStack and its two companions hold 8 entries. processEvent pushes without a check, so a
	 * ninth nested state throws ArrayIndexOutOfBoundsException.
	 */
	static int[] stateStack = new int[8];
	static int[] stackLayouts = new int[8];
	static int[] stackSelections = new int[8];
	static int stackTop = -1;
	/** The selection popLevelStack gives back. */
	static int poppedSelection;
	/** A menu event triggerEvent leaves for processEvent: type 1 opens the menu state eventArg. */
	static int eventType;
	static int eventArg;
	static boolean eventPending;

	/**
	 * Runs the menu event triggerEvent left: the shown state is pushed (popLevelStack takes it back) and the state
	 * eventArg is shown with its layout: 7 records, 22 confirm, 25 help or text page, 27 worlds, 29 options.
	 */
	static void processEvent()
	{
		if (!eventPending)
		{
			return;
		}
		eventPending = false;

		if (eventType != 1)
		{
			return;
		}

		stackTop++;
		stateStack[stackTop] = menuState;
		stackLayouts[stackTop] = menuMode;
		stackSelections[stackTop] = selection;
		menuState = eventArg;
		textScroll = 0;

		// States not listed here pass -1 to MenuScreen.setupMenu.
		int layout = -1;
		switch (eventArg)
		{
			case 7:
				countRecords();
				layout = 7;
				break;
			case 22:
				layout = 4;
				break;
			case 25:
				layout = 5;
				break;
			case 27:
				layout = 6;
				break;
			case 29:
				layout = 3;
				break;
		}
		MenuScreen.setupMenu(layout);
		redraw = true;
		fullRedraw = true;
	}

	/**
	 * Tells a menu state that popLevelStack closes it (message 3) or shows it again (9): the text page mode ends with
	 * the help state 25, the main menu looks at the saved games again and the pause menu gets the game's frame under it.
	 */
	static void notifyMenuState(int state, int message)
	{
		if (message == 3 && state == 25)
		{
			textPageMode = false;
			textScroll = 0;
		}
		else if (message == 9)
		{
			if (state == 0)
			{
				refreshProgress();
			}
			else if (state == 19 && levelReady)
			{
				GameFlow.updateFrame(1);
			}
		}
	}

	/**
	 * Draws the menu background inside the clip again (behind the arrow actors): the background sprite, or the plain
	 * colour, and the panel or bars of the layout. x and y move it.
	 */
	static void drawMenuBackground(Graphics g, int x, int y)
	{
		if (sprites[175] != null)
		{
			// 120, 160 is the centre of the 240x320 screen, moved by x and y.
			sprites[175].drawSprite(g, 0, 120 + x, 160 + y, 0, 0, 0);
		}
		else
		{
			g.setColor(15263912);
			g.fillRect(x, y, 240, 320);
		}

		if (drawPanel)
		{
			MenuScreen.drawFrame(g, x, frameY + y, frameWidth, frameHeight, -13148160, -16711936);
		}
		else if (drawBars)
		{
			g.setColor(0);
			g.fillRect(x, frameY + y, 240, frameHeight);
		}
	}

	/**
	 * Opens the menus on screen 6, the main menu at the bottom of the stack. From the boot (21) the sound question
	 * comes first, after the ending (28) the records and then the credits page.
	 */
	static void openMenus(int from)
	{
		menuOrigin = from;
		// The stack is emptied directly; none of the states on it is popped.
		stackTop = -1;
		menuState = 0;
		textPageMode = false;
		Platform.externalMode = -1;
		// The menu background (global sprite 175; startLevel lets it go).
		loadSprite(15, 14);
		MenuScreen.setScreen(6);
		refreshProgress();
		// From the boot the main menu starts no music yet. answerConfirm sets needsReload once the
		// sound question is answered.
		needsReload = from != 21;
		MenuScreen.setupMenu(0);

		if (from == 21)
		{
			popupTextId = 5;
			GameFlow.triggerEvent(22);
		}
		else if (from == 28)
		{
			titleId = 65544;
			// The records list's rows are set before its state is opened.
			menuItems = levelMenuItems;
			selectedWorld = getCurrentWorld();
			GameFlow.triggerEvent(7);
		}
	}

	/**
	 * Pauses the game under the pause menu: the sound stops, the menus open on screen 6 with the pause state 19 at the
	 * bottom of the stack, drawn over the last game frame. The level stays loaded (resumeGame goes back to it).
	 */
	static void openPauseMenu()
	{
		SoundPlayer.stopChannel(0);
		menuOrigin = 10;
		stackTop = -1;
		menuState = 19;
		textPageMode = false;
		MenuScreen.setScreen(6);
		MenuScreen.setupMenu(1);
	}

	/**
	 * Back to the game. Called on screen 13 (the pause menu's Resume) it shows the loaded level again, whole, and
	 * starts its music again; called in the game after an interruption (GameCanvas.flags bit 2) it pauses the game.
	 */
	static void resumeGame()
	{
		if (curScreen == 10)
		{
			openPauseMenu();
			return;
		}

		MenuScreen.setScreen(10);
		// The menu drew over the view and the HUD, so both are drawn again in full.
		forceFullRedraw = true;
		slotsDirty = true;
		countsDirty = true;
		dirtyMask = -1;
		hudDirty = true;
		// Forgets the key or tap that chose Resume, so it does not also act in the game.
		resetInput();

		// -1 means no track was playing when the game was paused.
		if (currentTrack >= 0)
		{
			playMusic(currentTrack);
		}
	}

	/**
	 * One frame of the menu screen 6: navigation, MenuScreen.handleInput, then what handleInput leaves to the menus
	 * (the confirm answers, the world choice, Back, Continue, text scrolling, help pages, the records' world), then
	 * MenuScreen.render and the title.
	 */
	static void updateMenu()
	{
		screen = GameCanvas.bufferGraphics;
		// Each frame draws from the whole screen; the soft key strip left its clip at the bottom.
		screen.setClip(0, 0, 240, 320);

		if (screenDirty)
		{
			screenDirty = false;
			redraw = true;
			fullRedraw = true;
		}

		if (Platform.externalMode >= 0)
		{
			// The link notice stays until a key or a tap.
			if (GameCanvas.keysPressed != 0 || GameCanvas.pointerPressed)
			{
				Platform.setExternalMode(-1);
				playMusic(0);
				redraw = true;
				fullRedraw = true;
			}
			return;
		}

		// Taken before the input is handled, so the check below can tell whether this frame's key
		// left the same state.
		int state = menuState;
		int depth = stackTop;
		int mode = menuMode;
		// 327712 is 1 << 18 | 1 << 16 | 1 << 5: the left soft key, fire or '5'
		// (GameCanvas.keyBit). A tapped row counts as Select through pendingKey.
		boolean select = isKeyPressed(327712) || pendingKey == 327712;

		if (mode == 5 && textPageMode)
		{
			scrollText();
		}
		else
		{
			MenuScreen.moveSelection();
		}

		// The help and text pages have no rows to run: their keys turn, scroll and close the page (below).
		if (mode != 5)
		{
			MenuScreen.handleInput();
		}

		if (Platform.externalMode >= 0 || curScreen != 6)
		{
			return;
		}

		// A key that opened another state this frame does not act on it too.
		if (menuState == state && stackTop == depth && menuMode == mode)
		{
			if (select && mode == 4)
			{
				answerConfirm(selection == 0);
			}
			else if (select && mode == 6)
			{
				pickWorld(selection + 1);
			}
			else if (isKeyPressed(131072) && softKeyLabels[1] == 18)
			{
				back();
			}
			else if (select && softKeyLabels[0] == 19)
			{
				next();
			}
			else if (isKeyPressed(12368))
			{
				// 12368 is 4112 | 8256. 4112 is 1 << 12 | 1 << 4 (left or '4') and gives step -1;
				// 8256 is right or '6' and gives 1.
				int step = isKeyPressed(4112) ? -1 : 1;
				// checkProgress(0, 2) is true only once world 1 is finished, so the records switch
				// worlds only after that. 3 - selectedWorld swaps 1 and 2.
				if (mode == 7 && checkProgress(0, 2))
				{
					// The records list shows the other world.
					selectedWorld = 3 - selectedWorld;
					countRecords();
					redraw = true;
					fullRedraw = true;
				}
				else if (mode == 5 && !textPageMode)
				{
					// Wraps both ways: with 3 items, row 0 and step -1 give row 2. A totalItems of
					// 0 would divide by zero.
					selection = (selection + step + totalItems) % totalItems;
					textScroll = 0;
					redraw = true;
				}
			}
		}

		if (curScreen != 6 || Platform.externalMode >= 0)
		{
			return;
		}

		// Read before render. The title is drawn only on frames that redraw a menu that is not
		// hidden.
		boolean full = redraw && !menuHidden;
		MenuScreen.render();

		if (full && titleId >= 0)
		{
			// The records list has its world's name at titleY, so its title stands above it.
			screen.setClip(0, 0, 240, 320);
			fonts[0].setPalette(2);
			// 33 is Graphics.BOTTOM | HCENTER, so the records title ends at titleY. 3 is HCENTER |
			// VCENTER, which centres the title on titleY.
			fonts[0].drawWrapped(screen, GameFlow.getLabelText(titleId), 120, titleY, menuMode == 7 ? 33 : 3,
					wrapWidth, 0, -1);
		}
	}

	/**
	 * The confirm popup's answer, for the question popupTextId. The popup is closed first; No only closes it (and
	 * turns the sound off at the boot question).
	 */
	private static void answerConfirm(boolean yes)
	{
		// Kept before back() closes the popup, because the answer is acted on afterwards.
		int question = popupTextId;

		if (question == 5)
		{
			// The main menu under the question starts its music when the stack gives it back. It is a screen of its
			// own: setScreen(6) makes prevScreen 6, so its confirm popups preselect No (MenuScreen.setupMenu).
			soundOn = yes;
			menuOrigin = 6;
			MenuScreen.setScreen(6);
			needsReload = true;
			updateSoundSetting();
		}
		else if (yes && question == 23)
		{
			// Reset before the options come back, so their rows see the empty record.
			GameFlow.resetSaveData(false);
			refreshProgress();
		}

		// The popup closes before the answer acts, so openMenus and triggerEvent below act on the
		// state under it.
		back();

		// For question 5, No has already turned the sound off above.
		if (!yes)
		{
			return;
		}

		switch (question)
		{
			case 21:
				GameFlow.resetAfterFail();
				break;
			case 6:
				GameFlow.resetGameState();
				openMenus(6);
				break;
			case 4:
				GameFlow.saveRecordStore();
				GloftSHFA.instance.destroyApp(true);
				break;
			case 7:
				// A new game drops the current world's saved stage. With world 1 finished the
				// world choice opens; otherwise pickWorld starts the current world at stage 0.
				setSavedLevel(-1, getCurrentWorld());
				if (isWorldFinished(1))
				{
					GameFlow.triggerEvent(27);
				}
				else
				{
					pickWorld(getCurrentWorld());
				}
				break;
		}
	}

	/**
	 * A world chosen: it becomes the current world; its saved game waits in the main menu (Continue), or a new
	 * game starts in it.
	 */
	private static void pickWorld(int world)
	{
		// Byte 0 of the record is the current world (getCurrentWorld).
		saveBuffer[0] = (byte)world;
		selectedWorld = world;

		// A world with a saved game is only made current; its game is taken up through Continue.
		if (findSavedLevel(world) >= 0)
		{
			GameFlow.saveRecordStore();
			if (menuState == 27)
			{
				back();
			}
			return;
		}

		setSavedLevel(0, world);
		GameFlow.saveRecordStore();
		GameFlow.restartLevel();
	}

	/** Back: the state under the shown one comes back, with the row it had selected. */
	private static void back()
	{
		if (stackTop < 0)
		{
			return;
		}

		GameFlow.popLevelStack();

		// The old row comes back only if it still exists and is not disabled, hidden or a header
		// (flags 1 | 2 | 4).
		if (poppedSelection >= 0 && poppedSelection < totalItems && (rowFlags[poppedSelection] & 7) == 0)
		{
			selection = poppedSelection;
		}
		redraw = true;
		fullRedraw = true;
	}

	/**
	 * Continue (label 19): after the ending the records lead to the credits page and that to the main menu; otherwise
	 * the page closes like Back.
	 */
	private static void next()
	{
		if (GameFlow.menuContext(menuOrigin) != 17)
		{
			back();
		}
		else if (menuMode == 7)
		{
			MenuScreen.showVersion();
		}
		else
		{
			openMenus(6);
		}
	}

	/** Up and down move a text page by a line, within its length (16 lines are shown). */
	private static void scrollText()
	{
		int line = fonts[0].lineHeight();

		// textScroll runs from 0 downward. 16388 is up or '2', and 33024 is down or '8'. Down
		// stops once the rest fits in 16 lines: 20 lines of 10 px stop at a textScroll of -40.
		if (isKeyPressed(16388) && textScroll < 0)
		{
			textScroll += line;
			redraw = true;
		}
		else if (isKeyPressed(33024) && textLines * line + textScroll > 16 * line)
		{
			textScroll -= line;
			redraw = true;
		}
	}

	/** The records' total: the best scores of the stages of the shown world. */
	private static void countRecords()
	{
		recordTotal = 0;
		for (int level = 0; level < levelMenuItems.length; level++)
		{
			recordTotal += getBestScore(level, selectedWorld);
		}
	}

	/** hasProgress: some world has a saved game or a finished stage. */
	private static void refreshProgress()
	{
		hasProgress = false;
		for (int world = 1; world <= 2; world++)
		{
			if (findSavedLevel(world) >= 0 || getProgress(world) > 0)
			{
				hasProgress = true;
			}
		}
	}

	// ================= OPTIONS AND SAVE RECORD =================

	/** The settings; saved in record bytes 1 (sound), 3 (vibration) and 91 (hints). */
	static boolean soundOn = true;
	static boolean vibrationOn = true;
	static boolean hintsOn = true;
	/**
	 * The save record (139 bytes, record 1; layout in GameFlow's save code and below): [0] current world, [1] sound,
	 * [2] kept by a partial reset, [3] vibration, a block per world, [89] unlocked stages, [91] hints, [92] an int.
	 */
	static byte[] saveBuffer;
	/** The int at record byte 92. */
	static int savedFlagsValue;
	/** The stage a new game unlocks (restartLevel). */
	static int playerLevel;

	/**
	 * World w's block starts at 4 + (w - 1) * 42: +0 saved stage (-1 none), +1 sound, +2 volume, +3 rank, +4 item,
	 * +5 finished, +6 finished stages (bit per stage), +8 pieces (16 bits), +10 best score of stages 0 to 7 (ints).
	 */
	private static int worldBase(int world)
	{
		// World 1's block is bytes 4 to 45 and world 2's is bytes 46 to 87. Each block is 42
		// bytes: 10 bytes of fields plus 8 ints of best scores.
		return 4 + (world - 1) * 42;
	}

	/** Vibration on or off (the options' toggle -1), saved at once; it buzzes when turned on. */
	static void toggleVibration()
	{
		vibrationOn = !vibrationOn;
		GameFlow.persistFlags();
		// vibrate checks vibrationOn, so only turning vibration on buzzes.
		vibrate(100);
	}

	/** Hints on or off (the options' toggle -2), saved at once. */
	static void toggleHints()
	{
		hintsOn = !hintsOn;
		// Stored as 1 or 0 at byte 91, then the whole record is written.
		saveBuffer[91] = (byte)(hintsOn ? 1 : 0);
		GameFlow.saveRecordStore();
	}

	/** Applies soundOn after it changed: off silences everything; saved at once. */
	static void updateSoundSetting()
	{
		if (!soundOn)
		{
			SoundPlayer.stopChannel(0);
		}
		GameFlow.persistFlags();
	}

	/** Lets the player notice a changed sound setting: the music plays again, or the phone buzzes for ms. */
	static void playFeedback(int ms)
	{
		if (soundOn)
		{
			playMusic(currentTrack >= 0 ? currentTrack : 0);
		}
		else
		{
			vibrate(ms);
		}
	}

	/** Vibrates for ms milliseconds when vibration is on. */
	static void vibrate(int ms)
	{
		if (vibrationOn)
		{
			Display.getDisplay(GloftSHFA.instance).vibrate(ms);
		}
	}

	/** The world played last or chosen, 1 or 2. */
	static int getCurrentWorld()
	{
		// Any value but 2 reads as world 1, 0 included.
		return saveBuffer[0] == 2 ? 2 : 1;
	}

	/** The stage a saved game of the world goes on at, or -1 when it has none. */
	static int findSavedLevel(int world)
	{
		// The byte is signed, so a stored -1 reads back as -1; a stage above 127 would read
		// negative.
		return saveBuffer[worldBase(world)];
	}

	static void setSavedLevel(int level, int world)
	{
		saveBuffer[worldBase(world)] = (byte)level;
	}

	static void setSound(int value, int world)
	{
		saveBuffer[worldBase(world) + 1] = (byte)value;
	}

	static void setVolume(int value, int world)
	{
		saveBuffer[worldBase(world) + 2] = (byte)value;
	}

	static void setRank(int value, int world)
	{
		saveBuffer[worldBase(world) + 3] = (byte)value;
	}

	static void setItem(int value, int world)
	{
		saveBuffer[worldBase(world) + 4] = (byte)value;
	}

	/** The world's finished flag: 1 when its last stage is done (isWorldFinished). */
	static void setWorldFinished(int value, int world)
	{
		saveBuffer[worldBase(world) + 5] = (byte)value;
	}

	/** The world is finished: its game is over (no Continue), and the next world opens. */
	static boolean isWorldFinished(int world)
	{
		return saveBuffer[worldBase(world) + 5] != 0;
	}

	/** Clears the world's progress: finished stages, pieces and best scores. */
	static void resetSlot(int world)
	{
		int base = worldBase(world);
		// Clears offsets 6 to 41 only. The saved stage, sound, volume, rank, item and finished
		// flag stay.
		for (int n = base + 6; n < base + 42; n++)
		{
			saveBuffer[n] = 0;
		}
	}

	/** The pieces found in the world, a bit each; 1023 (all ten) opens the bonus stage 7. */
	static int getCompletionMask(int world)
	{
		int base = worldBase(world) + 8;
		// Big-endian: +8 holds pieces 8 and up, and +9 holds pieces 0 to 7.
		return (saveBuffer[base] & 0xff) << 8 | saveBuffer[base + 1] & 0xff;
	}

	/** The number of stages finished in the world. */
	static int getProgress(int world)
	{
		int done = saveBuffer[worldBase(world) + 6] & 0xff;
		int count = 0;
		// Counts the set bits of one byte, so only stages 0 to 7 count: 0b1011 gives 3.
		for (; done != 0; done >>= 1)
		{
			count += done & 1;
		}
		return count;
	}

	/**
	 * The stage can be played in the world: the world is open (world 1, or the one before it is finished) and at
	 * least level of its stages are finished.
	 */
	static boolean checkProgress(int level, int world)
	{
		// Counts how many stages are finished, not which ones: with 2 finished, stages 0 to 2 can
		// be played.
		return (world == 1 || isWorldFinished(world - 1)) && level <= getProgress(world);
	}

	/** The best score of the stage in the world (the records list). */
	static int getBestScore(int level, int world)
	{
		// Stage 2 of world 1 is the big-endian int at bytes 4 + 10 + 8 = 22 to 25.
		return BitUtil.readInt(saveBuffer, worldBase(world) + 10 + level * 4);
	}

	/** Unlocks the stage in the record's unlock mask (byte 89) that findMaxUnlocked reads. */
	static void unlockLevel(int level)
	{
		// The cast keeps only 8 bits. Level 7 sets the sign bit, and level 8 or more sets nothing.
		saveBuffer[89] |= (byte)(1 << level);
	}

	static boolean isUnlocked(int level, byte mask)
	{
		// The byte is sign-extended, which leaves bits 0 to 7 as they were.
		return (mask & 1 << level) != 0;
	}

	/**
	 * Keeps a finished stage in the record of the world being played (selectedWorld) and writes the record: the
	 * stage counts as finished, its best score and the pieces found are kept, the next stage is unlocked and becomes
	 * the saved one; after the ending stage 8 the world is finished and has no saved game.
	 */
	static void storeStageResult(int level, int score, int pieces)
	{
		int world = selectedWorld;
		int base = worldBase(world);

		// Stages 0 to 7 are played stages; 8 is the ending.
		if (level < 8)
		{
			saveBuffer[base + 6] |= (byte)(1 << level);
			// Only a higher score is written; a tie keeps the stored one.
			if (score > getBestScore(level, world))
			{
				GameFlow.writeInt(base + 10 + level * 4, score);
			}
			// Pieces only accumulate: the saved mask is ORed in and never cleared here.
			pieces |= getCompletionMask(world);
			saveBuffer[base + 8] = (byte)(pieces >> 8);
			saveBuffer[base + 9] = (byte)pieces;
			unlockLevel(level + 1);
			setSavedLevel(level + 1, world);
		}
		else
		{
			setWorldFinished(1, world);
			setSavedLevel(-1, world);
		}

		hasProgress = true;
		GameFlow.saveRecordStore();
	}

	// ================= SOUND =================

	/** The music (or jingle) playing or to play again after a pause; -1 none. */
	static int currentTrack = -1;
	/** The effect started last; -1 none. */
	private static int lastEffect = -1;
	/** The effect Collision.takeHold plays when the player takes hold of an object (kinds 7 and 34): the take
	 * sound of collectPickup. */
	static int takeSound = 9;
	/** The effect an effect actor with draw flag 262144 plays each frame it is drawn (Collision.drawLayer); -1 none. */
	static int sfxIndex = -1;

	/**
	 * Puts the sound of a slot into SoundPlayer (/snd/<slot>.mid) when it is not there: its first play, or after the level reset
	 * unloaded it. Returns false for an id that has no slot or no file.
	 */
	private static boolean loadSlot(int id)
	{
		// Only slots 0 to 10 exist.
		if (id < 0 || id > 10)
		{
			return false;
		}
		if (!SoundPlayer.hasSound(id))
		{
			// A missing file reaches loadSound as null; the hasSound check after it decides the
			// result.
			SoundPlayer.loadSound(GameCanvas.readResource("/snd/" + id + ".mid"), 0, id, false);
		}
		return SoundPlayer.hasSound(id);
	}

	/** Plays a slot unless the sound is off (loops 0: for ever); an effect (priority 0) is kept for stopEffect. */
	private static void play(int id, int loops, int priority)
	{
		if (soundOn && loadSlot(id))
		{
			SoundPlayer.playSound(0, id, loops, 0, priority);
			// Music (priority 1) clears lastEffect, so stopEffect never stops music.
			lastEffect = priority == 0 ? id : -1;
		}
	}

	/** Plays the music of a slot, looping, unless the sound is off; it stays the current track. */
	static void playMusic(int track)
	{
		currentTrack = track;
		play(track, 0, 1);
	}

	/** Stops the music. */
	static void stopMusic(int track)
	{
		// track is not used: channel 0 is stopped whatever is playing on it.
		SoundPlayer.stopChannel(0);
	}

	/** Plays an effect once; it cuts the music (SoundPlayer has one channel). */
	static void playSound(int id)
	{
		play(id, 1, 0);
	}

	/**
	 * Plays a jingle once as the current track: the id stays in currentTrack while it lasts (74, the stage change,
	 * has no sound of its own and only marks it).
	 */
	static void playEffect(int id)
	{
		// Set before play checks soundOn, so the track is kept even while the sound is off.
		currentTrack = id;
		play(id, 1, 1);
	}

	/** Stops the effect if it is the last sound started (player states stop 9 this way). */
	static void stopEffect(int id)
	{
		if (lastEffect == id)
		{
			SoundPlayer.stopChannel(0);
			lastEffect = -1;
		}
	}

	// ================= INPUT =================

	/** Keys a tap gives for this frame (soft keys, menu arrows), seen by isKeyPressed and isKeyHeld. */
	private static int touchKeys;
	/** A menu key a tap leaves for MenuScreen.handleInput: 327712 select the row, 4112 / 8256 left / right. */
	static int pendingKey;
	/** Where the pointer was pressed and released, in world pixels; -1 when none is waiting (triggers 8 and 9). */
	static int tapX = -1;
	static int tapY = -1;
	static int releaseX = -1;
	static int releaseY = -1;
	/** A sequence takes the player's controls away. */
	static boolean inputBlocked;
	/** The cheats' key sequences (digit keys); cheat 0 makes the player invulnerable (counter 6). */
	static int[][] cheatCodes = { { 128, 8, 8, 128, 1 } };
	/** The cheat being typed and how many of its keys came; -1 none. */
	static int cheatIndex = -1;
	static int cheatStep;
	static int cheatTimer;
	/** The cheats on, a bit each. */
	static int cheatFlags;

	/** Some key of the mask was pressed this frame. */
	static boolean isKeyPressed(int mask)
	{
		// touchKeys counts as both pressed and held for the frame that readInput set it in.
		return ((GameCanvas.keysPressed | touchKeys) & mask) != 0;
	}

	/** Some key of the mask is held. */
	static boolean isKeyHeld(int mask)
	{
		return ((GameCanvas.keysHeld | touchKeys) & mask) != 0;
	}

	/** Forgets this frame's keys and the waiting taps. */
	static void resetInput()
	{
		GameCanvas.keysPressed = 0;
		GameCanvas.keysHeld = 0;
		touchKeys = 0;
		tapX = -1;
		tapY = -1;
		releaseX = -1;
		releaseY = -1;
	}

	/** A key was pressed this frame: the cheat matcher takes a step. */
	static boolean anyKeyPressed()
	{
		return GameCanvas.keysPressed != 0;
	}

	static boolean isInputBlocked()
	{
		return inputBlocked;
	}

	/**
	 * Reads the pointer once a frame, before the screens: a tap on the soft key strip is the left or right soft key;
	 * on the menu screen a tap selects and runs a row (or moves like the arrow keys where there are no rows); in the
	 * game a press and a release are kept in world pixels (the view is 240x268 at y 52, centred on the camera).
	 */
	static void readInput()
	{
		touchKeys = 0;
		int x = GameCanvas.pointerX;
		int y = GameCanvas.pointerY;

		if (GameCanvas.pointerPressed)
		{
			// The soft key strip at the bottom is the font's height plus 7, or 19 px when no font
			// is loaded.
			if (y >= 320 - (fonts[0] != null ? fonts[0].fontHeight() + 7 : 19))
			{
				// 262144 is 1 << 18, the left soft key, and 131072 is 1 << 17, the right one. The
				// middle third gives no key.
				touchKeys = x < 80 ? 262144 : x >= 160 ? 131072 : 0;
			}
			else if (curScreen == 6)
			{
				// A tap that closes the link notice does not reach the menu under it.
				if (Platform.externalMode < 0)
				{
					touchMenu(x, y);
				}
			}
			else
			{
				// Screen to world: the view starts 52 px down, below the HUD. With the camera at
				// 500, 300, a tap at 0, 52 gives 380, 166.
				tapX = x + BitUtil.viewLeft();
				tapY = y - 52 + BitUtil.viewTop();
			}
		}

		// Releases are kept only outside the menu screen.
		if (GameCanvas.pointerReleased && curScreen != 6)
		{
			releaseX = x + BitUtil.viewLeft();
			releaseY = y - 52 + BitUtil.viewTop();
		}
	}

	/** A tap on the menu: the row under it (rows 19 px apart from menuY, as render draws them) is selected and run. */
	private static void touchMenu(int x, int y)
	{
		if (menuMode == 5 || menuMode == 7)
		{
			// Pages: the sides turn them, the top and bottom halves scroll.
			touchKeys = x < 60 ? 4096 : x >= 180 ? 8192 : y < 160 ? 16384 : 32768;
			return;
		}

		// The page ends at the selection: selection 7 with pageSize 5 shows rows 3 to 7.
		int first = GameFlow.clamp(selection + 1 - pageSize, 0, totalItems);
		int last = GameFlow.clamp(first + pageSize, 0, totalItems);
		int skipped = 0;

		// Hidden rows take no screen row, so the loop runs one row further for each row it
		// skipped.
		for (int row = first; row < last + skipped && row < totalItems; row++)
		{
			if ((rowFlags[row] & 2) != 0)
			{
				skipped++;
				continue;
			}

			int rowY = menuY + 19 * (row - skipped - first);
			// The hit band runs from 3 px above the row to 16 px below it. That is 19 px, the row
			// spacing, so the bands do not overlap.
			if (y >= rowY - 3 && y < rowY + 16)
			{
				// A disabled row or a header takes the tap without being selected.
				if ((rowFlags[row] & 5) == 0)
				{
					selection = row;
					pendingKey = 327712;
					redraw = true;
				}
				return;
			}
		}

		// Off the rows of a longer list: the scroll arrows.
		if (pageSize < totalItems)
		{
			// A tap above the first row scrolls up; a tap anywhere below it scrolls down.
			touchKeys = y < menuY ? 16384 : 32768;
		}
	}

	// ================= STAGE LOADING =================

	/** Start of the paths loadBytes reads: a stage (/lvl/<stage>/), a sprite pack (/spr/<pack>_), the fonts or tilesets. */
	static String resourcePath = "/lvl/0/";
	/** End of those paths: ".bin" for sprites, fonts and tilesets, nothing for stage data. */
	static String resourceExt = "";
	/** False from GameFlow.initLevelHud until GameFlow.startLoadingLayout has set up the loading screen. */
	static boolean levelReady;
	/** The next step of loading the stage; LOADED once the stage is entered. */
	static int loadStep;
	static final int LOADED = 4;
	static int currentLevel;
	static int stageNumber;
	/** Set by GameFlow.resetAfterFail: loadStats puts the counters back as they were when the stage began. */
	static boolean forceRestart;
	/** Id of the lookup rect (entity 2000) where the player enters the stage; 0 keeps the player's own start. */
	static int entryPoint;
	/** True once the stage's results are stored (completeStage). */
	static boolean stageCleared;
	/** The stage the results screen goes on to. */
	static int nextStage;
	static byte[] scriptData;
	static short[] entryArgs = new short[128];
	/** Condition scripts of the stage's zones (MenuScreen.evalScript), and their cached results. */
	static byte[][] scripts = new byte[0][];
	static boolean[] scriptCached = new boolean[0];
	static int[] scriptResults = new int[0];
	/** State variables: the conditions read them; setStat writes them (0 = 5 while a game runs, 1 = the stage). */
	static int[] stateVars = new int[16];
	static int pickupCount;
	static int bonusCount;
	static int pickups;
	/** Items placed in the stage, counted by GameFlow.onStateEvent while the entities are parsed. */
	static int itemTotal;
	static boolean noPlayer;
	static Font[] fonts = new Font[2];
	static Font[] hudFonts = new Font[1];
	/** First global sprite id of each pack from 12 on, and the total: global id = packBases[pack - 12] + index. */
	static int[] packBases = { 0, 60, 160, 260 };
	static Font[] sprites = new Font[260];
	/** Tilesets of tile layers 0 and 1 (frame = tile). */
	static Font[] tilesets = new Font[2];
	/** The frame Graphics (GameCanvas.bufferGraphics); GameFlow swaps it through backBuffer and tempBuffer while it draws the view. */
	static Graphics screen;
	static Graphics backBuffer;
	static Graphics tempBuffer;
	/** The 264x312 ring of 11x13 tiles the map is drawn into, and its Graphics. */
	static Image offscreenImage;
	static Graphics offscreen;
	/** Loading screen layouts: layoutOrder lists the layouts startLoadingLayout picks from; loadingSprites has 5 ints a sprite
	 * (index, pack, animation, x, y on the screen), loadingTexts 3 ints a text (string id, x, y). */
	static int[] layoutOrder = { 0, 1 };
	static int[][] loadingSprites = { { 0, 13, 0, 120, 230 }, { 4, 12, 1, 120, 230 } };
	static int[][] loadingTexts = { { 131072, 120, 270, 131073, 120, 110 }, { 131072, 120, 270, 131074, 120, 110 } };
	static int layoutIndex;

	/**
	 * The resource n of the group the last openGroup chose (stage data /lvl/<stage>/<n>, fonts /spr/font_<n>.bin,
	 * a pack's sprites /spr/<pack>_<n>.bin, tilesets /spr/tiles_<n>.bin), or null when there is none.
	 */
	static byte[] loadBytes(int n)
	{
		return GameCanvas.readResource(resourcePath + n + resourceExt);
	}

	static void openGroup(String path, String ext)
	{
		resourcePath = path;
		resourceExt = ext;
	}

	/**
	 * The sprite index of a pack (12, 13 or 14), loaded once into sprites[] by its global id; null when the pack
	 * has no such sprite.
	 */
	static Font loadSprite(int index, int pack)
	{
		// Pack 14, index 15 gives 160 + 15 = 175, the menu background that drawMenuBackground
		// checks. Pack 15 or more throws ArrayIndexOutOfBoundsException.
		int id = packBases[pack - 12] + index;

		if (sprites[id] == null)
		{
			openGroup("/spr/" + pack + "_", ".bin");

			// The bytes are only tested for null; loadGraphic gets the index, not the data.
			if (loadBytes(index) != null)
			{
				MenuScreen.loadGraphic(sprites, index, id, 0);
			}
		}

		return sprites[id];
	}

	/**
	 * Loads the text fonts (fonts[0] everywhere, fonts[1] in dialogs) and the HUD font once.
	 */
	static void loadFonts()
	{
		openGroup("/spr/font_", ".bin");
		MenuScreen.loadGraphic(fonts, 0, 0, 0);
		MenuScreen.loadGraphic(fonts, 1, 1, 0);
		// The HUD font is font file 2, loaded into slot 0 of hudFonts.
		MenuScreen.loadGraphic(hudFonts, 2, 0, 0);
	}

	/**
	 * Reads the type table /types.bin into Actor.typeData and Actor.typeOffsets: u16 LE kind count, u8 fields per
	 * kind, then the fields of each kind as s32 big-endian.
	 */
	static void loadTypes()
	{
		byte[] data = GameCanvas.readResource("/types.bin");
		// A missing /types.bin leaves data null, and this line throws NullPointerException.
		int count = BitUtil.readShort(data, 0);
		int fields = data[2] & 0xFF;

		Actor.typeData = new int[count * fields];
		Actor.typeOffsets = new int[count];

		for (int k = 0; k < count; k++)
		{
			Actor.typeOffsets[k] = k * fields;
			for (int f = k * fields; f < (k + 1) * fields; f++)
			{
				// Field f is at byte 3 + 4f, after the 3-byte header: with 6 fields, kind 1's
				// first field starts at byte 27.
				Actor.typeData[f] = BitUtil.readInt(data, 3 + (f << 2));
			}
		}
	}

	/**
	 * One frame of screen 10: while the stage stageNumber loads, a loading step under the loading screen; then the
	 * game tick, the view and the HUD.
	 */
	static void updateGame()
	{
		screen = GameCanvas.bufferGraphics;

		// One load step a frame, so the loading screen keeps being shown between the steps.
		if (!levelReady || loadStep < LOADED)
		{
			loadStage();
			return;
		}

		GameFlow.updateFrame(0);

		// The tick may have left the game: the pause menu, the results, or the next stage to load.
		if (curScreen == 10 && levelReady && loadStep == LOADED)
		{
			GameFlow.updateFrame(1);
			drawHud();
		}
	}

	/**
	 * One step of loading the stage, in the order its parsers need: the loading screen, the tile layers and
	 * tilesets, the entities, sequences and scripts, the sprites they use, then the actors, the ring, the camera,
	 * and the stage is entered.
	 */
	private static void loadStage()
	{
		if (!levelReady)
		{
			GameFlow.startLoadingLayout();
			// levelReady is set by startLoadingLayout, so the next frame goes on with step 0.
			loadStep = 0;
		}
		else if (loadStep == 0)
		{
			if (Actor.typeData == null)
			{
				loadTypes();
			}

			openGroup("/lvl/" + stageNumber + "/", "");
			// Reset first, because loadTileLayers only grows the world size.
			worldWidth = 0;
			worldHeight = 0;
			MenuScreen.loadTileLayers(3, 0);
			levelHeight = worldHeight;

			openGroup("/spr/tiles_", ".bin");
			MenuScreen.loadGraphic(tilesets, 0, 0, 0);
			MenuScreen.loadGraphic(tilesets, 1, 1, 0);
			loadStep++;
		}
		else if (loadStep == 1)
		{
			// Step 0 left the tileset group open, so the stage group is opened again.
			openGroup("/lvl/" + stageNumber + "/", "");
			scriptData = loadBytes(9);
			MenuScreen.parseData();

			int[] offsets = new int[spawnTable.length];
			int switches = 0;

			// The last spawnTable entry is the end offset, not a record.
			for (int k = 0; k < spawnTable.length - 1; k++)
			{
				if (Actor.getDataField(mapData[spawnTable[k]], 5) == 4)
				{
					offsets[switches++] = spawnTable[k];
				}
			}

			switchOffsets = new int[switches + 1];
			System.arraycopy(offsets, 0, switchOffsets, 0, switches);
			// The end entry lets switch k span switchOffsets[k] up to switchOffsets[k + 1].
			switchOffsets[switches] = mapData.length;
			switchStates = new byte[switches];

			byte[] data = loadBytes(10);
			// A stage without sequence data parses a single zero byte.
			MenuScreen.parseSequences(data != null ? data : new byte[1]);

			Vector found = new Vector();

			// Scripts are files 11, 12 and on, up to the first missing one; a gap ends the list.
			while ((data = loadBytes(11 + found.size())) != null)
			{
				found.addElement(data);
			}

			scripts = new byte[found.size()][];
			found.copyInto(scripts);
			scriptCached = new boolean[scripts.length];
			scriptResults = new int[scripts.length];
			loadStep++;
		}
		else if (loadStep == 2)
		{
			// The sprites the entities name, and those every stage draws (the player, the panels).
			MenuScreen.loadEntrySprites();
			loadSprite(0, 13);
			loadSprite(1, 12);
			loadStep++;
		}
		else
		{
			// The last step returns before the loading screen is drawn again.
			enterStage();
			return;
		}

		// The loading screen is drawn again after each step.
		screen.setClip(0, 0, 240, 320);
		screen.setColor(0);
		screen.fillRect(0, 0, 240, 320);
		GameFlow.drawLoadingTexts();
	}

	/**
	 * Builds the actors, the ring buffer and the camera, puts the game state of a fresh stage in place and enters it.
	 */
	private static void enterStage()
	{
		GameFlow.loadLevel();
		// The player is built by loadLevel without a sprite (registerEntity gives the others theirs).
		playerRef.loadSprite();

		activeList = new Actor[actors.length];

		int region = Collision.findIndex(entryPoint);
		if (region != -1)
		{
			Collision.loadLookup(region);
			BitUtil.sizeToEnd(Actor.lookupRect);
			// After sizeToEnd the rect is x0, y0, x1, y1, and the player is placed at the middle
			// of its bottom edge in 8.8. x0 100 and x1 120 give (100 + 120) << 7 = 28160, which is
			// 110.0.
			playerRef.moveTo((Actor.lookupRect[0] + Actor.lookupRect[2]) << 7, Actor.lookupRect[3] << 8);
		}

		// Cleared, so a later reload keeps the player's own start.
		entryPoint = 0;

		// The loading screen's sprites are group 2 effects.
		for (int k = 0; k < Actor.poolCount; k++)
		{
			if (Actor.pool[k] != null && Actor.pool[k].group == 2)
			{
				Actor.pool[k].release();
			}
		}

		// Created once and kept for later stages.
		if (offscreen == null)
		{
			offscreenImage = Image.createImage(264, 312);
			offscreen = offscreenImage.getGraphics();
		}

		resetWorld();
		resetSequences();
		stageCleared = false;
		levelDone = false;
		nextStage = stageNumber + 1;

		GameFlow.setViewRect(0, 0, worldWidth, worldHeight);
		GameFlow.resetCamera();

		dirtyMask = -1;
		slotsDirty = true;
		countsDirty = true;
		needRefresh = true;
		loadStep = LOADED;

		GameFlow.updateFrame(2);
		playMusic(stageNumber == 6 ? 4 : 2);
	}

	/**
	 * Enters the stage anew (MenuScreen.resumeOrStart): screen 10 loads stageNumber again.
	 */
	static void resetView()
	{
		levelReady = false;
		loadStep = 0;
		forceFullRedraw = true;
		dirtyMask = -1;
	}

	// ================= WORLD AND CAMERA =================

	/** Tile layers 0 and 1 (MenuScreen.loadTileLayers): tile of each cell (255 = empty), 2 flip bits a cell, width and height. */
	static byte[][] tileData = new byte[3][];
	static byte[][] tileMask = new byte[3][];
	static short[][] tileDims = new short[3][2];
	/** Collision layer 2: type | attribute << 6 a cell, 0xFF empty. */
	static byte[] mapTiles;
	static int mapWidth;
	static int mapHeight;
	/** Size of the world in pixels, the largest tile layer (MenuScreen.loadTileLayers only grows it, the loader resets it). */
	static int worldWidth;
	static int worldHeight;
	static int levelHeight;
	/** Level entity tables (MenuScreen.parseData): records, record offsets (one more than records), ids, nibbles. */
	static short[] mapData;
	static short[] spawnTable;
	static short[] tableKeys;
	static byte[] nibbleData;
	static byte[] idNibbles;
	static long[] hashCache;
	/** Nibble flags of the objects named by id (collected items, GameFlow.get/setNibbleFlag without bit 24). */
	static byte[] counterBytes = new byte[256];
	/** Switches (the subtype-4 block records): their offsets in mapData, one more than switches, and whether each was
	 * switched since the last checkpoint (Actor.isActive / activate). */
	static int[] switchOffsets = new int[1];
	static byte[] switchStates = new byte[0];
	/** Per stage 8 ints; [4], [5] and [7] all 1 let the parallax rows clamp to the level height. */
	static int[] stageEdges = new int[9 << 3];
	static boolean forceFullRedraw;
	static int lastCol0;
	static int lastCol1;
	static int lastRow0;
	static int lastRow1;
	static boolean lastTileFlag;
	static boolean mirrored;
	static boolean conveyorLeft;
	static int conveyorSpeed;
	static boolean slopeLeft;
	/** Camera centre in world pixels; the view is 240x268 around it. */
	static int cameraX;
	static int camY;
	static int camVelX;
	static int camVelY;
	static int camOffX;
	static int camOffY;
	static int camNudgeX;
	static int camNudgeY;
	static int camStep;
	static boolean fastFollow;
	static boolean cameraLocked;
	static boolean cameraShake;
	static Actor lockActor;
	static Actor cameraTarget;
	/** Camera bounds (left, top, right, bottom) GameFlow.setViewRect sets, and the ones before. */
	static int[] viewBounds = new int[4];
	static int[] prevViewBounds = new int[4];
	static int[] savedRoomRect = new int[4];
	static int checkpointCameraX;
	static int checkpointCameraY;
	/** Camera nudge: dirInput 99 none, 66 released, -1/1 held left/right; nudgeX and nudgeY 30001 none. */
	static int dirInput = 99;
	static int nudgeX = 30001;
	static int nudgeY = 30001;
	/** Camera mode bits (setCameraMode): 1|2 follow x, 4|8 follow y, 16 falling, 32 centred on the player, 64 shake. */
	static int cameraMode = 9;
	/** Small vertical camera moves are divided by this (0 leaves them whole): halved, the camera still settles on the player. */
	static int scaleDiv = 2;
	static int coyoteTimer;
	static int shakeTimer;
	static int shakeX;
	static int shakeY;
	/** Screen shake: shakeOffset, the y offset of shaking actors, steps through shakeTable while shakeTicks runs down. */
	static int shakeOffset;
	static int shakeTicks;
	static int[] shakeTable = { 0, 3, 0, -3 };
	static int rumbleLevel;
	static int lastScrollX;
	static int lastScrollY;
	static int scrollSpeedY;
	/** The camera's x movement in the last frame (scrollSpeed holds the same value). */
	static int scrollSpeedX;
	static int scrollSpeed;
	private static int scrolledX;
	static int focusX = -1;
	static int focusY = -1;
	static Actor focusActor;
	static int frameTick;
	static int frameCount;

	static
	{
		for (int k = 0; k < stageEdges.length; k++)
		{
			// All entries start at 1, so by default every stage has [4], [5] and [7] set.
			stageEdges[k] = 1;
		}
	}

	/**
	 * Sets cell index of a tile layer (2 = collision) to tile (-1 empties it) and draws the cell again.
	 */
	static void setTile(int layer, int tile, int index)
	{
		if (layer == 2)
		{
			// The byte cast stores -1 as 0xFF, the empty cell.
			mapTiles[index] = (byte)tile;
		}
		else if (tileData[layer] != null)
		{
			tileData[layer][index] = (byte)tile;
		}

		int w = tileDims[layer][0];

		// A layer with no width is changed but not redrawn. With width 10, index 30 is column 0,
		// row 3, at pixels 0, 72.
		if (w > 0)
		{
			markDirty(index % w * 24, index / w * 24, 24, 24);
		}
	}

	/**
	 * Draws again the tiles under a world rectangle that are in the ring buffer now.
	 */
	static void markDirty(int x, int y, int w, int h)
	{
		// Clipped to the tiles in the ring. Using x + w - 1 keeps a 24-px rect at x 24 in column 1
		// alone. After resetWorld the last columns are -1, so no cell is drawn.
		int col0 = Math.max(x / 24, lastCol0);
		int row0 = Math.max(y / 24, lastRow0);
		int col1 = Math.min((x + w - 1) / 24, lastCol1);
		int row1 = Math.min((y + h - 1) / 24, lastRow1);

		// offscreen is null until the first stage is entered.
		if (offscreen != null && col0 <= col1 && row0 <= row1)
		{
			GameFlow.drawTiles(col0, row0, col1, row1);
		}
	}

	/**
	 * Copies a w x h block of the ring buffer at (sx, sy) onto the screen at (dx, dy).
	 */
	static void drawBlock(int sx, int sy, int w, int h, int dx, int dy)
	{
		if (w > 0 && h > 0)
		{
			screen.setClip(dx, dy, w, h);
			screen.drawRegion(offscreenImage, sx, sy, w, h, 0, dx, dy, Graphics.TOP | Graphics.LEFT);
		}

		// The sprites drawn after the blocks are clipped to the whole view, not to the last block.
		screen.setClip(0, 52, 240, 268);
	}

	/**
	 * Draws cell index of a tile layer at (x, y) of the ring, with its flips. Layer 1 first clears a cell that
	 * layer 0 left empty.
	 */
	static void drawCell(int layer, Graphics g, int x, int y, int index)
	{
		int w = tileDims[layer][0];

		if (layer == 1 && w > 0)
		{
			int backWidth = tileDims[0][0];
			int row = index / w;

			// Black shows where layer 0 has no tile: its cell is 255, layer 0 is one column wide
			// or less, or the row lies below layer 0. Columns wrap at layer 0's width.
			if (backWidth <= 1 || row >= tileDims[0][1] || (tileData[0][index % w % backWidth + row * backWidth] & 0xFF) == 255)
			{
				g.setColor(0);
				g.fillRect(x, y, 24, 24);
			}
		}

		// Checked after the fill, so a cell outside layer 1 is still cleared.
		if (tileData[layer] == null || index < 0 || index >= tileData[layer].length)
		{
			return;
		}

		int tile = tileData[layer][index] & 0xFF;

		if (tile < 255)
		{
			// Two flip bits a cell and four cells a byte: index 6 reads byte 1, bits 4 and 5.
			int bits = tileMask[layer][index >> 2] >> ((index & 3) << 1) & 3;

			// A flipped tile is drawn from its opposite corner.
			tilesets[layer].drawSprite(g, tile, x + ((bits & 1) != 0 ? 24 : 0), y + ((bits & 2) != 0 ? 24 : 0), bits, 0, 0);
		}
	}

	/**
	 * The world x of the view's left edge in a tile layer; layer 0 repeats at its width.
	 */
	static int getLayerOffset(int layer)
	{
		int x = Math.max(0, BitUtil.viewLeft());
		int w = tileDims[layer][0] * 24;

		// Layer 0 repeats: 10 tiles are 240 px, so a view at 500 draws it from 20. A one-tile
		// layer does not wrap.
		return layer == 0 && w > 24 ? x % w : x;
	}

	/**
	 * MenuScreen.loadTileLayers' mode is the set of drawn layers, a bit each; the collision layer 2 is normally hidden.
	 */
	static boolean isCollisionHidden(int mode)
	{
		return (mode & 4) == 0;
	}

	/**
	 * Takes the camera's x movement since the last call into scrollSpeedX and scrollSpeed.
	 */
	static void updateScroll()
	{
		// A second call with the camera unmoved gives 0.
		scrollSpeedX = cameraX - scrolledX;
		scrollSpeed = scrollSpeedX;
		scrolledX = cameraX;
	}

	/**
	 * Sets the camera mode bits MenuScreen.updateCamera reads (see cameraMode).
	 */
	static void setCameraMode(int mode)
	{
		cameraMode = mode;
	}

	/**
	 * True while a sequence has the camera follow its scene (command 118), which scrolls on by itself.
	 */
	static boolean isFollowing()
	{
		return BitUtil.hasBits(sequenceCameraBits, 2);
	}

	/**
	 * True while the sequence waits for the camera to come to rest (wait mode 2): it moves freely, without the scroll.
	 */
	static boolean isFreeCam()
	{
		return waitMode == 2;
	}

	/**
	 * True while the view scrolls by itself, so the player runs along with it.
	 */
	static boolean isAutoScroll()
	{
		return isFollowing() && !isFreeCam();
	}

	/**
	 * Shakes the screen for strength rounds of shakeTable.
	 */
	static void shakeScreen(int strength)
	{
		// Strength 2 gives 8 ticks, two rounds of the 4 entries.
		shakeTicks = strength * shakeTable.length;
	}

	/**
	 * Stops what runs on over frames when the game is interrupted or a stage ends: the screen shake and the
	 * effects' cooldown and the flash.
	 */
	static void stopEffects(int which)
	{
		// which is not used.
		shakeTicks = 0;
		shakeOffset = 0;
		cooldown = 0;
		flashTime = 0;
	}

	/**
	 * Puts the camera and the world's drawing state of a new stage in place (the loader, before GameFlow.resetCamera).
	 */
	private static void resetWorld()
	{
		cameraMode = 9;
		cameraLocked = false;
		fastFollow = false;
		lockActor = null;
		camNudgeX = 0;
		camNudgeY = 0;
		shakeTimer = 0;
		stopEffects(-1);
		forceFullRedraw = true;
		lastCol0 = -1;
		lastCol1 = -1;
		lastRow0 = -1;
		lastRow1 = -1;
		scrolledX = 0;
		focusX = -1;
		focusY = -1;
	}

	// ================= ACTORS =================

	/** Actors of the stage: one slot per entity record, then 30 for actors spawned in play. */
	static Actor[] actors;
	/** State of each actor slot: 99 live, -98 removed, -99 removed for good across reloads. */
	static byte[] actorStates;
	static int actorCount;
	/** The actors updated this frame (rebuilt by updateSprites). */
	static Actor[] activeList;
	static int activeCount;
	/** Slot 0 holds the player found in the stage. */
	static Actor[] initialActors;
	static Actor playerRef;
	static Actor lastActor;
	static Actor thrownActor;
	/** Frame rectangle buffer: MenuScreen.measureFrame writes x, y, width, height. */
	static int[] rectBuf = new int[4];
	static int stackParam;
	static boolean bossActive;
	static boolean levelDone;
	static int pendingLevel = -1;
	static int lastX;
	static int lastY;
	/** The jump curve (Collision.startJump, Actor.applyJumpVelocity): the vertical speed of each frame of a jump in 8.8
	 * pixels, up negative, times the jump power; after it the jump has no lift left. */
	static int[] jumpCurve = { -2816, -2560, -2304, -2048, -1792, -1536, -1280, -1024, -768, -512, -256, 0 };
	/** Reload sequences of the shooters (Collision.emit): frames before each shot, two shorts a shot. */
	static short[][] reloadSequences = { { 15, 0, 15, 0, 45, 0 } };
	static int airborneFlag;
	static boolean ledgeClimbed;
	static int padDirection;
	static int slideFrames;
	static boolean tutorialDone;
	static boolean showHint;
	static int hintTimer;
	/** True while the player has the controls, which some trigger zones wait for. */
	static boolean hasFocus = true;
	static int flashTime;
	static int gameFlags;
	static int progressFlags;
	static int transitionState;
	static boolean eventsEnabled = true;
	static int eventCode;
	static boolean wasPaused;
	static boolean pendingReset;
	static boolean hasPendingInput;
	static int pendingCount;
	/** Inventory slots (keys and other items the player carries): the item kind held, -1 for none. */
	static int[] slotKinds = { -1, -1, -1, -1 };
	/** Count of the item in each slot, -1 when the slot is free. */
	static int[] slotCounts = { -1, -1, -1, -1 };
	/** Per slot: the kinds the item stands for (GameFlow.isEntityActive), and the global sprite of each. */
	static int[][] slotIds = new int[4][0];
	static int[][] spriteSlots = new int[4][0];
	static int shownSlot = -1;
	/** A slot whose item is dropped and used once no sequence runs (GameFlow.tryPendingAction), -1 for none. */
	static int pendingAction = -1;

	/**
	 * Adds an actor built from a level record (kind, id, x, y, 0, animation, flags, extras) of length words.
	 */
	static Actor spawn(short[] data, int length)
	{
		return GameFlow.registerEntity(data, length, 0);
	}

	/**
	 * Rebuilds the list of actors updated this frame from the live ones (GameFlow.addActive picks them) after
	 * their own timers ran (Collision.tickTimers: the respawn countdown of a switched-off object, the hitstun), and
	 * runs the game's frame timers.
	 */
	static void updateSprites()
	{
		activeCount = 0;

		for (int k = 0; k < actors.length; k++)
		{
			// Only live slots: -98 and -99 mark removed ones.
			if (actors[k] != null && actorStates[k] > -98)
			{
				Collision.tickTimers(actors[k]);
				GameFlow.addActive(actors[k]);
			}
		}

		tickTimers();
	}

	/**
	 * Draws the effects of draw group 1, under the actors, into the frame Graphics g.
	 */
	static void drawSprites(Graphics g)
	{
		screen = g;
		Collision.drawLayer(1);
	}

	/**
	 * Draws frame aframe of an animation of sprite at (x, y) on the screen. scale is in percent and angle in
	 * degrees; neither is drawn (MIDP turns sprites only by quarter turns), so the sprite keeps its own size and
	 * direction.
	 */
	static void drawSprite(Font sprite, int anim, int aframe, int x, int y, int flags, int scale, int angle)
	{
		sprite.draw(screen, anim, aframe, x, y, flags, 0, 0);
	}

	/**
	 * The slot holding items of kind, or a free slot given to it (sprite: the item's global sprite id); -1 when all
	 * slots are taken.
	 */
	static int findItemSlot(int kind, int sprite)
	{
		int free = -1;

		for (int n = 0; n < slotKinds.length; n++)
		{
			// A slot already holding kind wins over a free slot, even an earlier one.
			if (slotCounts[n] >= 0 && slotKinds[n] == kind)
			{
				return n;
			}

			if (slotCounts[n] < 0 && free < 0)
			{
				free = n;
			}
		}

		if (free >= 0)
		{
			slotKinds[free] = kind;
			// The new slot holds 0, so findItem skips it until addItem adds to it.
			slotCounts[free] = 0;
			slotIds[free] = new int[] { kind };
			spriteSlots[free] = new int[] { sprite };
		}

		return free;
	}

	/**
	 * Makes slot the one the HUD shows.
	 */
	static void showSlot(int slot)
	{
		shownSlot = slot;
		slotsDirty = true;
	}

	/**
	 * How many items the slot holds; -1 for no slot.
	 */
	static int getItemCount(int slot)
	{
		return slot < 0 ? -1 : slotCounts[slot];
	}

	static void addItem(int slot, int count)
	{
		slotCounts[slot] += count;
		countsDirty = true;
	}

	/**
	 * The slot that holds at least one item of kind, or -1.
	 */
	static int findItem(int kind)
	{
		for (int n = 0; n < slotKinds.length; n++)
		{
			if (slotCounts[n] > 0 && slotKinds[n] == kind)
			{
				return n;
			}
		}

		return -1;
	}

	/**
	 * Uses up one item of the slot; the last one frees it.
	 */
	static void useItem(int slot)
	{
		// Frees the slot at 0, and also when the count was already 0.
		if (--slotCounts[slot] <= 0)
		{
			freeSlot(slot);
		}

		countsDirty = true;
	}

	/**
	 * Drops an item of the slot's kind at the player.
	 */
	static void spawnItem(int slot)
	{
		ActorLogic.createActor(slotKinds[slot], playerRef.posX, playerRef.posY - 24);
	}

	static void freeSlot(int slot)
	{
		slotKinds[slot] = -1;
		slotCounts[slot] = -1;
		// Empty arrays, not null, so the slot's lists can still be read.
		slotIds[slot] = new int[0];
		spriteSlots[slot] = new int[0];

		if (shownSlot == slot)
		{
			shownSlot = -1;
		}
	}

	/**
	 * The player did what the hint was showing.
	 */
	static void markAction()
	{
		tutorialDone = true;
	}

	/**
	 * True on frames the world moves (no sequence and no dialog holds it).
	 */
	static boolean isWorldRunning()
	{
		return !isPaused();
	}

	/**
	 * True once the cooldown a sequence set (command 125) is over, so the shooters reload again.
	 */
	static boolean isCooldownOver()
	{
		return cooldown <= 0;
	}

	/**
	 * Saves the objects' state at a checkpoint: the high nibbles take the current ones (GameFlow.compressNibbles puts
	 * them back).
	 */
	static void saveCheckpoint()
	{
		GameFlow.expandNibbles(idNibbles, idNibbles.length);
		GameFlow.expandNibbles(counterBytes, counterBytes.length);
	}

	// ================= HUD AND COUNTERS =================

	/**
	 * Counters (GameFlow.setCounter): 0 coins, 1 pieces (a bit each of 10), 2 and 8 power timers, 3 health, 5 lives,
	 * 6 shield, 9 full health.
	 */
	static int[] counters = new int[12];
	/** Minimum and maximum of each counter, from getTableBase(counter). */
	static int[] counterLimits = { 0, 100, 0, 1023, 0, 32767, 0, 31, 0, 99, 0, 99, -1, 32767, 0, 9999, 0, 32767, 0, 31, 0, 9999, 0, 9999 };
	/** The counters as the stage began, for a restart (forceRestart). */
	private static int[] stageStartValues = new int[12];
	/** Stage statistics: 7 items, 8 enemies, 9 bonus events, 10 frames played, 11 falls; 0-5 the score computeScore makes. */
	static int[] stageStats = new int[12];
	static int upgrades;
	static int boostTimer;
	/** HUD redraw: a bit per counter changed, the slot panel (A) and the counts (B), any counter (hudDirty), soft keys. */
	static int dirtyMask;
	static boolean slotsDirty;
	static boolean countsDirty;
	static boolean hudDirty;
	static int dirtyFlags;
	static int hudColor = -1;
	static boolean showPanel;
	static boolean hudHighlight;
	/** Pieces the HUD shows (counter 1 bits) and the animation of the UI sprite drawn for each. */
	static int piecesShown;
	static int keyIcon = 10;
	private static int pieceIcon = 10;
	static int deathDelay;
	private static boolean playerDying;
	/** The frame timer setTimer starts: it reaches 0 (isTimedOut) for one frame, then rests at -1. */
	private static int gameTimer = -1;
	static int cooldown;

	static int getStat(int counter)
	{
		return counters[counter];
	}

	/**
	 * Sets state variable index (read by the stage's conditions).
	 */
	static void setStat(int index, int value)
	{
		stateVars[index] = value;
	}

	static int getTableBase(int counter)
	{
		// Two entries a counter, minimum then maximum: counter 3 reads counterLimits[6] and [7],
		// which are 0 and 31.
		return counter << 1;
	}

	/**
	 * Starts a stage's bookkeeping: no state variables, no statistics, nothing counted yet.
	 */
	static void resetStats()
	{
		for (int k = 0; k < stateVars.length; k++)
		{
			stateVars[k] = 0;
		}

		for (int k = 0; k < stageStats.length; k++)
		{
			stageStats[k] = 0;
		}

		itemTotal = 0;
		deathDelay = 0;
		dirtyMask = -1;
	}

	/**
	 * The counters a stage starts with (GameFlow.loadLevel): those kept from the stage before (none at stage 0), or
	 * after a restart those the stage began with; three lives when none are left; full health, no power timers.
	 */
	static void loadStats()
	{
		if (forceRestart)
		{
			System.arraycopy(stageStartValues, 0, counters, 0, counters.length);
			forceRestart = false;
		}
		else
		{
			// A game starts at stage 0 with nothing collected.
			if (stageNumber == 0)
			{
				// Lives are zeroed too, then set to 3 just below.
				for (int k = 0; k < counters.length; k++)
				{
					counters[k] = 0;
				}
			}

			if (counters[5] <= 0)
			{
				counters[5] = 3;
			}

			if (counters[9] <= 0)
			{
				counters[9] = 31;
			}

			// Saved after the defaults, so a restart begins with at least 3 lives and a full
			// health above 0.
			System.arraycopy(counters, 0, stageStartValues, 0, counters.length);
		}

		counters[2] = 0;
		counters[3] = counters[9];
		counters[8] = 0;
		piecesShown = counters[1];
		dirtyMask = -1;
	}

	/**
	 * A value of health changed by a pickup or a hit: a point is a fifth of full health; a hit takes at least it.
	 */
	static int scaleValue(int value, boolean damage)
	{
		// With full health 31, a pickup of 1 gives 31 / 5 = 6 and a hit of 1 gives 35 / 5 = 7, so
		// damage rounds up.
		return damage ? (value * getStat(9) + 4) / 5 : value * getStat(9) / 5;
	}

	/**
	 * The HUD shows the pieces of mask, each with animation icon of the UI sprite.
	 */
	static void showPieces(int mask, int icon)
	{
		piecesShown = mask;
		pieceIcon = icon;
		dirtyMask |= 2;
	}

	/**
	 * The HUD panels showing what the focus pointed at are drawn again (GameFlow.setFocus).
	 */
	static void resetLevelPanels()
	{
		if (focusX >= 0 || focusY >= 0)
		{
			slotsDirty = true;
		}
	}

	static void setTimer(int frames)
	{
		// setTimer(0) reads as timed out at once, until the next tick. setTimer(3) reads as timed
		// out after the third tick.
		gameTimer = frames;
	}

	static boolean isTimedOut()
	{
		return gameTimer == 0;
	}

	/**
	 * Frames played in this stage (the seed of animations drawn by time).
	 */
	static int getTime()
	{
		return frameCount;
	}

	/**
	 * Once a frame: the timers of the game, the dialog's page and the scrolling text.
	 */
	private static void tickTimers()
	{
		if (gameTimer >= 0)
		{
			gameTimer--;
		}

		if (cooldown > 0)
		{
			cooldown--;
		}

		if (boostTimer > 0)
		{
			boostTimer--;
		}

		if (flashTime > 0)
		{
			flashTime--;
		}

		hasFocus = !inputBlocked && !isSequenceRunning();

		// The scrolling text moves every frame. A timed page goes on when its count reaches 0, and
		// a count of 0 waits for Select, because it is decremented only while above 0.
		if (dialog != null && dialogType == 3)
		{
			textTop -= 2;
			needRefresh = true;
		}
		else if (dialog != null && dialogTimer > 0 && --dialogTimer == 0)
		{
			// A timed page goes on by itself.
			endDialog();
			// endDialog may close the dialog, and startDialog then does nothing.
			startDialog();
		}
	}

	/**
	 * Draws the HUD strip (screen y 0 to 51) when something on it changed: health, lives, coins, the pieces and
	 * the key slots. It waits while the letterbox or the full-screen text covers it.
	 */
	static void drawHud()
	{
		// && binds before ||: this returns when nothing is dirty, or when the bars or the
		// full-screen text cover the strip. The dirty state is kept until a draw happens.
		if (dirtyMask == 0 && !slotsDirty && !countsDirty && !hudDirty && dirtyFlags == 0 || letterboxHeight > 0 || dialogType == 3)
		{
			return;
		}

		Graphics hud = screen;
		hud.setClip(0, 0, 240, 52);
		hud.setColor(0x203048);
		hud.fillRect(0, 0, 240, 52);

		hud.setColor(0xFFFFFF);
		hud.drawRect(5, 5, 101, 9);
		hud.setColor(0xD02020);
		// Health 15 of 31 fills 48 of the 100 px. loadStats keeps full health above 0 for this
		// division.
		hud.fillRect(6, 6, Math.max(0, getStat(3)) * 100 / getStat(9), 8);

		// The power timers run down under the health bar.
		hud.setColor(0x40C0F0);
		// 300 frames, 20 s at 15 frames a second, fill the 100-px bar.
		hud.fillRect(6, 16, Math.min(100, getStat(2) / 3), 2);
		hud.setColor(0xF0C040);
		hud.fillRect(6, 19, Math.min(100, getStat(8) / 3), 2);

		Font ui = loadSprite(1, 12);

		for (int n = 0; n < 10; n++)
		{
			if ((piecesShown & 1 << n) != 0 && ui != null)
			{
				// Ten pieces 11 px apart, from x 6 to x 105.
				ui.draw(hud, pieceIcon, 0, 6 + n * 11, 26, 0, 0, 0);
			}
			else
			{
				hud.setColor(0x506070);
				hud.fillRect(6 + n * 11, 26, 9, 9);
			}
		}

		for (int n = 0; n < slotKinds.length; n++)
		{
			hud.setColor(n == shownSlot ? 0xF0F0F0 : 0x506070);
			hud.drawRect(124 + n * 18, 28, 15, 15);

			if (slotCounts[n] > 0)
			{
				hud.setColor(0xF0C040);
				hud.fillRect(127 + n * 18, 31, 10, 10);
			}
		}

		Font font = hudFonts[0] != null ? hudFonts[0] : fonts[0];
		font.setPalette(hudHighlight ? 2 : 0);
		font.drawString(hud, "x" + getStat(5), 234, 5, Graphics.TOP | Graphics.RIGHT);
		font.drawString(hud, "" + getStat(0), 180, 5, Graphics.TOP | Graphics.RIGHT);

		// Cleared only after a full draw.
		dirtyMask = 0;
		slotsDirty = false;
		countsDirty = false;
		hudDirty = false;
		dirtyFlags = 0;
	}

	/**
	 * After the view is drawn: starts the death effect when the player's health has run out.
	 */
	static void checkDeath()
	{
		boolean dying = playerRef != null && getStat(3) <= 0;

		// Only the change to dying counts a fall and starts the 15-frame effect.
		if (dying && !playerDying)
		{
			deathDelay = 15;
			stageStats[11]++;
		}

		playerDying = dying;
	}

	/**
	 * Draws a frame of the death effect over the view: a red frame that closes in while deathDelay runs down.
	 */
	static void drawDeath()
	{
		// deathDelay 15 gives a 6-px frame and 0 gives 96 px; the side bars never meet across the
		// 240-px width.
		int edge = (16 - deathDelay) * 6;

		screen.setClip(0, 52, 240, 268);
		screen.setColor(0xB00000);
		screen.fillRect(0, 52, 240, edge);
		screen.fillRect(0, 320 - edge, 240, edge);
		screen.fillRect(0, 52, edge, 268);
		screen.fillRect(240 - edge, 52, edge, 268);
	}

	/**
	 * The goal was reached: the score is made up and the result stored in the save record, then the results screen.
	 */
	static void completeStage()
	{
		// The guard stores the result only once, whichever caller comes first.
		if (!stageCleared)
		{
			stageCleared = true;
			GameFlow.computeScore();
			storeStageResult(stageNumber, stageStats[5], getStat(1));
			// The bonus stage 7 follows the boss only with all ten pieces.
			nextStage = stageNumber == 6 && getCompletionMask(selectedWorld) != 1023 ? 8 : stageNumber + 1;
		}

		MenuScreen.setScreen(28);
	}

	/**
	 * True once the stage's goal item was taken.
	 */
	static boolean isExitReached()
	{
		return levelDone;
	}

	/**
	 * One frame of screen 28, the results of the stage: its score card until Select, then the next stage (after the
	 * ending, the menus).
	 */
	static void showResults()
	{
		screen = GameCanvas.bufferGraphics;

		if (!stageCleared)
		{
			completeStage();
		}

		Font ui = loadSprite(1, 12);
		screen.setClip(0, 0, 240, 320);
		screen.setColor(0);
		screen.fillRect(0, 0, 240, 320);
		fonts[0].setPalette(0);
		fonts[0].drawString(screen, GameCanvas.getString(131075), 120, 16, Graphics.TOP | Graphics.HCENTER);

		// Rows: the time against its 300 s allowance, the items of the stage, the enemies, the falls; each with the
		// points it gives.
		int[] rows = { stageStats[10] / 15, 300, stageStats[3], stageStats[7], itemTotal, stageStats[0], stageStats[8], stageStats[8], stageStats[1], stageStats[11], stageStats[11], -stageStats[4] };

		int[] icons = { 0, 51, 10, 11 };

		for (int r = 0; r < 4; r++)
		{
			int y = 62 + r * 52;
			fonts[0].setPalette(0);
			fonts[0].drawString(screen, GameCanvas.getString(131076 + r), 16, y - 16, Graphics.TOP | Graphics.LEFT);
			// Each row takes three entries a, b, c of rows and passes them as a, b, a, c. Frames /
			// 15 are seconds: 4500 frames make the 300 s allowance.
			GameFlow.drawLevelCard(ui, icons[r], 16, y, rows[r * 3], rows[r * 3 + 1], rows[r * 3], rows[r * 3 + 2], r == 0);
		}

		// Queued for the next drawString on any Font, which is the score line below.
		Font.addNumber(stageStats[5]);
		fonts[0].setPalette(2);
		fonts[0].drawString(screen, GameCanvas.getString(131080), 120, 268, Graphics.TOP | Graphics.HCENTER);
		GameFlow.setOptions(-1, 19);
		GameFlow.drawBottomPanel();

		if (isKeyPressed(327712))
		{
			// Stage 8 is the ending, so Select goes back to the menus.
			if (stageNumber >= 8)
			{
				openMenus(28);
			}
			else
			{
				GameFlow.startLevel(nextStage);
			}
		}
	}

	// ================= DIALOGS AND SEQUENCES =================

	/** The open dialog's text (null: none), its type (2 box at the bottom, 3 full-screen scrolling text, -1 none). */
	static String dialog;
	static int dialogType = -1;
	/** Frames the page still shows by itself, and the page time the dialog was opened with (0: until Select). */
	static int dialogTimer;
	static int dialogTimerMax;
	/** Per dialog type: font slot, palette, -, x, y, wrap width - 2, -, lines a page, anchor. */
	static int[][] dialogLayouts = {
		{ 1, 0, 0, 30, 212, 200, 0, 5, 20 },
		{ 1, 0, 0, 30, 212, 200, 0, 5, 20 },
		{ 1, 0, 0, 30, 212, 200, 0, 5, 20 },
		{ 0, 6, 0, 120, 0, 218, 0, 0, 17 }
	};
	/** Dialog icons, 3 ints each: pack, sprite index, animation (drawn at the box's left). */
	static int[] dialogIcons = { 12, 58, 0, 12, 58, 1 };
	/** The open dialog's icon, -1 for none. */
	static int dialogIcon = -1;
	static boolean canOpenMenu = true;
	/** Lines of the dialog's text, and the first line of its page. */
	static int dialogLines;
	static int pageLine;
	/** Lines the last draw showed (GameFlow.drawDialog). */
	static int pageLines;
	/** Top of the scrolling text (it moves up 2 px a frame) and how far FIRE has pushed it. */
	static int textTop;
	static int textPush;
	static boolean needRefresh;
	/** Letterbox bars: the height they move to (setLetterbox) and the height drawn; cutsceneMode is what a sequence asks. */
	static int letterboxTarget;
	static int letterboxHeight;
	static int cutsceneMode;
	private static int cutsceneShown;
	private static int dialogFrame = -1;
	/** Sequences (MenuScreen.parseSequences): per entry its id, its tracks, their read positions and actor ids. */
	static byte[][][] sequenceTracks;
	static short[] sequenceIds;
	static int[][] trackPositions;
	static int[][] trackActorIds;
	/** Clock of each sequence, -1 when it does not run. */
	static short[] sequenceClocks = new short[0];
	/** True while a wait holds the sequences. */
	static boolean sequenceWaiting;
	/** Sequence camera bits: 1 waiting for the player to settle, 2 the camera follows the scene. */
	static int sequenceCameraBits;
	static int spriteIndex;
	/** The wait (MenuScreen.setWaitState): 0 dialog, 1 player animation, 2 camera, 3 waitTimer frames, 4 a frame, 6 player at rest, 8 none. */
	static int waitMode = 8;
	static int waitTimer;
	/** True while a skipped sequence runs to its end: its sounds, dialogs, effects and waits are left out. */
	static boolean muteEffects;
	/** The running sequence can be skipped (right soft key), and a skip was asked for. */
	static boolean startPressed;
	static boolean pausedOnce;
	static boolean playerReset;
	static int sceneVariant;
	/** Stack of the condition scripts (MenuScreen.evalScript). */
	private static int[] scriptStack = new int[32];
	private static int scriptTop;

	/**
	 * Opens a dialog (sequence commands 102 and 115): text is a string id, icon an index of dialogIcons (-1 none),
	 * frames how long each page shows by itself (0: until Select), type 2 (box) or 3 (full-screen scrolling text).
	 */
	static void openDialog(int text, int icon, int frames, int type)
	{
		dialog = GameCanvas.getString(text);
		dialogType = type;
		dialogIcon = icon;
		// The full-screen text holds the game until it has scrolled out.
		dialogTimerMax = type == 3 ? 0 : frames;

		int[] layout = dialogLayouts[type];
		// measure's end is inclusive, hence length - 1. The layout stores the wrap width minus 2,
		// hence the + 2.
		dialogLines = dialog.length() > 0 ? fonts[layout[0]].measure(dialog, 0, dialog.length() - 1, layout[5] + 2) : 0;
		pageLine = 0;
		pageLines = 0;
		textTop = 286;
		textPush = 0;

		if (type == 3)
		{
			// The screen goes behind the text; the bars open again when it closes (GameFlow.clearSelection).
			letterboxTarget = 160;
		}

		startDialog();
	}

	/**
	 * Shows message n (string 131072 + n) in the dialog box until Select.
	 */
	static void showMessage(int n)
	{
		openDialog(131072 + n, -1, 0, 2);
	}

	/**
	 * Shows the dialog's current page anew: its time starts again and the overlay is drawn.
	 */
	static void startDialog()
	{
		if (dialog != null)
		{
			dialogTimer = dialogTimerMax;
			needRefresh = true;
		}
	}

	/**
	 * Leaves the current page: the next one follows; after the last page, or for the scrolling text, the dialog
	 * closes. A page is left once a frame at most.
	 */
	static void endDialog()
	{
		// dialogFrame keeps two calls in one frame from skipping two pages.
		if (dialog == null || dialogFrame == frameCount)
		{
			return;
		}

		dialogFrame = frameCount;

		// The Select key that turns the page does nothing else this frame (the player would act on it, pressed or
		// held); the other keys and the taps stay.
		if (isKeyPressed(327712))
		{
			GameCanvas.keysPressed &= ~327712;
			GameCanvas.keysHeld &= ~327712;
		}

		// pageLine moves on by the lines just shown: 12 lines at 5 a page close on the third call
		// (0, 5, 10, 15).
		if (dialogType == 3 || (pageLine += pageLines) >= dialogLines)
		{
			dialog = null;
		}
	}

	/**
	 * Sets the height the letterbox bars move to (0 open, 66 cinema, 160 or more closed).
	 */
	static void setLetterbox(int height)
	{
		letterboxTarget = height;
	}

	/**
	 * Once a frame before the letterbox moves: the bars follow a new cutscene mode of a sequence. True while they
	 * have to move.
	 */
	static boolean letterboxMoves()
	{
		if (cutsceneMode != cutsceneShown)
		{
			cutsceneShown = cutsceneMode;
			letterboxTarget = cutsceneMode;
		}

		if (letterboxTarget != letterboxHeight)
		{
			// The moving bars are drawn (GameFlow.drawLetterbox) even after the full-screen text cleared needRefresh.
			needRefresh = true;
			return true;
		}

		return false;
	}

	static boolean isCutscene()
	{
		return cutsceneMode != 0;
	}

	/**
	 * True while a sequence (a cutscene) runs: the sequencer works and the level time stands still.
	 */
	static boolean isSequenceRunning()
	{
		for (int k = 0; k < sequenceClocks.length; k++)
		{
			if (sequenceClocks[k] >= 0)
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * True while the world waits: a sequence runs or a dialog is open.
	 */
	static boolean isPaused()
	{
		return isSequenceRunning() || dialog != null;
	}

	/**
	 * Skips ahead in the running sequences (after the right soft key): the rest runs without its sounds, dialogs,
	 * effects and waits, and the current wait ends.
	 */
	static void skipSequence()
	{
		// Effects are muted only when pausedOnce is set; the wait ends either way.
		muteEffects = pausedOnce;
		finishWait();
	}

	/**
	 * Sequence entry index has run to its end: it is rewound and frees the camera it drove; after the last one the
	 * skip and the camera's follow end.
	 */
	static void finishSequence(int index)
	{
		sequenceClocks[index] = -1;
		rewindEvent(index);

		for (int k = 0; k < sequenceTracks[index].length; k++)
		{
			// A camera track locked the camera while it ran.
			if (sequenceTracks[index][k][0] == 1)
			{
				cameraLocked = false;
			}
		}

		if (!isSequenceRunning())
		{
			sequenceCameraBits = 0;
			startPressed = false;
			muteEffects = false;
		}
	}

	/**
	 * Ends the current wait; the sequences go on.
	 */
	static void finishWait()
	{
		waitMode = 8;
		sequenceWaiting = false;
	}

	/**
	 * Closes the current wait before MenuScreen.setWaitState sets the next one, which then holds the sequences
	 * until it is finished.
	 */
	static void endWait()
	{
		if (waitMode == 6)
		{
			sequenceCameraBits &= ~1;
		}

		sequenceWaiting = true;
	}

	static boolean waitForDialog()
	{
		return dialog != null;
	}

	/**
	 * True until the player's animation has played through.
	 */
	static boolean waitForAnimation()
	{
		return playerRef != null && !playerRef.isIdle();
	}

	/**
	 * True while the camera still moves.
	 */
	static boolean waitForCamera()
	{
		return camVelX != 0 || camVelY != 0;
	}

	/**
	 * Sequence command 37 with value 0: the cutscene is over; the bars open, the player has the keys and the camera
	 * follows the player again.
	 */
	static void endCutscene()
	{
		cutsceneMode = 0;
		inputBlocked = false;
		fastFollow = false;
		sequenceCameraBits = 0;
		startPressed = false;
	}

	/**
	 * The sequence entry whose id is code (trigger zones and bosses name their event so), or -1.
	 */
	static int eventForCode(int code)
	{
		for (int k = 0; k < sequenceIds.length; k++)
		{
			if (sequenceIds[k] == code)
			{
				return k;
			}
		}

		return -1;
	}

	/**
	 * Readies sequence entry event: its tracks go back to their first step.
	 */
	static void rewindEvent(int event)
	{
		if (event < 0 || event >= sequenceTracks.length)
		{
			return;
		}

		for (int k = 0; k < sequenceTracks[event].length; k++)
		{
			byte[] block = sequenceTracks[event][k];
			// The start position is the little-endian short in the last two bytes: 0x10 0x00 give
			// 16.
			trackPositions[event][k] = (block[block.length - 2] & 0xFF) + ((block[block.length - 1] & 0xFF) << 8);
		}
	}

	/**
	 * Starts sequence entry event; the player may skip it.
	 */
	static void runEvent(int event)
	{
		if (event >= 0 && event < sequenceClocks.length)
		{
			// Clock 0 starts the sequence; -1 marks it stopped.
			sequenceClocks[event] = 0;
			startPressed = true;
		}
	}

	/**
	 * A trigger zone starts its event from the beginning.
	 */
	static void startEvent(int event)
	{
		rewindEvent(event);
		runEvent(event);
	}

	/**
	 * A trigger zone's event is over: if it still runs it is ended, and the cutscene state it left is undone.
	 */
	static void endEvent(int event)
	{
		if (event >= 0 && event < sequenceClocks.length && sequenceClocks[event] >= 0)
		{
			finishSequence(event);
		}

		if (!isSequenceRunning())
		{
			endCutscene();
		}
	}

	/**
	 * Bytes of a sequence command from 100 on after its opcode (they match what MenuScreen.updateSequences reads).
	 */
	static int commandLength(int op)
	{
		switch (op)
		{
			case 100:
			case 101:
			case 104:
			case 113:
			case 116:
			case 117:
				return 4;

			case 102:
				return 8;

			case 115:
				return 10;

			case 105:
			case 106:
			case 107:
			case 108:
			case 110:
			case 111:
			case 112:
			case 118:
			case 119:
			case 124:
			case 126:
			case 130:
				return 2;

			default:
				return 0;
		}
	}

	/**
	 * Arguments (s16) of sequence commands 34-36 (to an actor) and 37-39 (global): one, two or three.
	 */
	static int argCount(int op)
	{
		// 34 gives 1, 35 gives 2 and 36 gives 3; 37 to 39 repeat 1 to 3.
		return op >= 34 && op <= 39 ? (op - 34) % 3 + 1 : 0;
	}

	static void push(int value)
	{
		// 32 entries with no check: pushing past them, or popping when empty, throws
		// ArrayIndexOutOfBoundsException.
		scriptStack[scriptTop++] = value;
	}

	static int pop()
	{
		return scriptStack[--scriptTop];
	}

	/**
	 * Puts the sequences, waits, dialog and letterbox of a new stage in place (the loader).
	 */
	private static void resetSequences()
	{
		waitMode = 8;
		sequenceWaiting = false;
		sequenceCameraBits = 0;
		muteEffects = false;
		startPressed = false;
		pausedOnce = false;
		inputBlocked = false;
		cutsceneMode = 0;
		cutsceneShown = 0;
		letterboxTarget = 0;
		letterboxHeight = 0;
		dialog = null;
		dialogType = -1;
		dialogIcon = -1;
		scriptTop = 0;
	}

	// ================= MATH =================

	/** sin of 0..90 degrees, 16384 = 1.0 (GameFlow.sinDeg); GameFlow.angleOf builds tanTable from it. */
	static int[] sinTable = {
		0, 286, 572, 857, 1143, 1428, 1713, 1997, 2280, 2563, 2845, 3126, 3406, 3686, 3964, 4240, 4516, 4790, 5063,
		5334, 5604, 5872, 6138, 6402, 6664, 6924, 7182, 7438, 7692, 7943, 8192, 8438, 8682, 8923, 9162, 9397, 9630,
		9860, 10087, 10311, 10531, 10749, 10963, 11174, 11381, 11585, 11786, 11982, 12176, 12365, 12551, 12733, 12911,
		13085, 13255, 13421, 13583, 13741, 13894, 14044, 14189, 14330, 14466, 14598, 14726, 14849, 14968, 15082, 15191,
		15296, 15396, 15491, 15582, 15668, 15749, 15826, 15897, 15964, 16026, 16083, 16135, 16182, 16225, 16262, 16294,
		16322, 16344, 16362, 16374, 16382, 16384
	};
	/**
	 * sinTable[30] is 8192, half of 16384, since sin 30 is 0.5.
	 */
	static int[] tanTable;
	/** Angles are whole degrees. */
	static final int angleUnits = 360;
	static final int angleQuarter = 90;
	private static Random random = new Random();

	/**
	 * A random number from 0 to n - 1.
	 */
	static int randomInt(int n)
	{
		// n must be positive, or Random.nextInt throws IllegalArgumentException.
		return random.nextInt(n);
	}

	/**
	 * A random number from min to max.
	 */
	static int randomRange(int min, int max)
	{
		// Both ends are included: 3, 5 draws from nextInt(3) and gives 3 to 5. A max below min
		// throws.
		return min + random.nextInt(max - min + 1);
	}

	/**
	 * True with the given chance in percent.
	 */
	static boolean chance(int percent)
	{
		// A percent of 0 is never true, and 100 is always true.
		return random.nextInt(100) < percent;
	}

	/**
	 * Integer square root (rounded down); 0 for negative values.
	 */
	static int sqrt(int value)
	{
		return (int)sqrtLong(value);
	}

	static long sqrtLong(long value)
	{
		long root = 0;

		if (value > 0)
		{
			// Starts at the highest power of four a long holds and drops to the largest one not
			// above value. For 10, bit 4 leaves value 6 and root 4, then bit 1 leaves root 3.
			long bit = 1L << 62;

			while (bit > value)
			{
				bit >>= 2;
			}

			for (; bit != 0; bit >>= 2)
			{
				if (value >= root + bit)
				{
					value -= root + bit;
					root = (root >> 1) + bit;
				}
				else
				{
					root >>= 1;
				}
			}
		}

		return root;
	}

	/**
	 * Maps x from inMin..inMax onto outA..outB in a straight line.
	 */
	static int mapRange(int outA, int outB, int x, int inMin, int inMax)
	{
		if (inMax == inMin)
		{
			return outA;
		}

		// The long product keeps (outB - outA) * (x - inMin) from overflowing, and the division
		// truncates toward zero. mapRange(0, 100, 5, 0, 10) gives 50; an x outside the input range
		// extrapolates.
		return outA + (int)((long)(outB - outA) * (x - inMin) / (inMax - inMin));
	}

	/**
	 * The camera's step towards a target distance away: a quarter of it, at least a pixel.
	 */
	static int cameraStep(int distance)
	{
		// Rounds away from zero before taking the quarter: 10 gives 3, 1 gives 1 and -10 gives -3.
		return distance == 0 ? 0 : (distance + (distance > 0 ? 3 : -3)) / 4;
	}

	/**
	 * The four values of a rectangle packed in a long, 16 bits each.
	 */
	static long packRect(int[] rect)
	{
		// Each value keeps only its low 16 bits, so -1 packs as 0xFFFF and values above 65535 lose
		// bits. rect[0] takes the top 16 bits.
		return (long)(rect[0] & 0xFFFF) << 48 | (long)(rect[1] & 0xFFFF) << 32 | (long)(rect[2] & 0xFFFF) << 16 | rect[3] & 0xFFFF;
	}

}
