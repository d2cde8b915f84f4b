/**
 * Models game objects (the player, enemies, pickups, platforms, switch blocks, boss parts and
 * pooled effects) with a pixel position, a collision rect, optional 8-bit fixed-point motion,
 * animation timing and per-type data read from the shared typeData table. Each update call
 * advances the animation, integrates motion by sweeping the bounds through sweepMove and moving
 * with applyMove, carries any linked rider, then runs the behaviour chosen by subtype, much of it
 * in ActorLogic. The player's input, state machine (setState, stateParams, stateTicks) and the
 * stage-6 boss fight live in static fields shared by all instances, so they describe a single
 * player and a single boss. Level records become actors through setRect and then loadSprite, and
 * draw renders them in screen coordinates; pooled effects go through spawnEffect, tick and
 * updateFacing instead.
 */
public
class Actor
{
	/**
	 * unlock releases this actor and clears the reference before opening.
	 */
	static Actor grabbedActor;
	static short[] scratchRect = new short[4];
	/**
	 * Scratch rect shared by collectPickup (the player's bounds) and pressSwitch (the cell above a
	 * block); each call overwrites it, so its contents only hold within one call.
	 */
	static short[] playerRect = new short[4];
	/**
	 * The player's bounds shifted by one tick of horizontal velocity (motion[2] >> 8), built by
	 * pressSwitch to test whether the player is about to move into the cell above a block.
	 */
	private static short[] movedRect = new short[4];
	public int userValue;
	// 0 = on screen, 1 = near the screen, 3 = far away
	public int visibility = 3;
	/**
	 * Whole-pixel position. When motion exists, applyMove keeps it equal to motion[4..5] >> 8 and
	 * shifts the bounds by every whole-pixel change, so the bounds follow the position.
	 */
	public int posX;
	public int posY;
	// Collision rect [x1,y1,x2,y2] in world coordinates
	public short[] bounds = new short[4];
	// Extended collision rect for complex entities
	public short[] clipBounds;
	/**
	 * Last argument to GameData.drawSprite in drawFrame; subtype 101 adds scrollFactor times its
	 * remaining extra[4] to it on each update.
	 */
	public int drawArg;
	// [0-1]=acceleration, [2-3]=velocity, [4-5]=position (all 8-bit fixed point), [6-9]=velocity limits
	public int[] motion;
	/**
	 * Bit set built by setRect from the low 16 bits of the level record and type-data field 8. Bit
	 * 1 gives the spawn facing, bit 128 marks an actor in play, bit 64 a free pool slot and bit
	 * 4096 a slot reserved until the next tick.
	 */
	public int flags;
	/**
	 * Mirrored into drawFlags bit 1 at the end of update and by setFacing and setFacingLeft, so
	 * the sprite draws flipped.
	 */
	public boolean facingLeft;
	/**
	 * Set while the player swims (state 14); it doubles the push-out in damage and adds a vertical
	 * push. resetPhysics clears it.
	 */
	public static boolean submerged;
	public static boolean climbing;
	/**
	 * Entity id, taken from the level record or from nextId (10000 upward) for actors made at run
	 * time; the default mode of subtype 2 uses kind >= 9999 to tell the run-time ones apart.
	 */
	public int kind;
	/**
	 * Key for GameFlow.setNibbleFlag; setPersistId merges its top 8 bits and its low 24 bits from
	 * two sources.
	 */
	public int persistId;
	/**
	 * Selects this actor's row of typeData through typeOffsets; every readTypeData call depends on
	 * it.
	 */
	public int type;
	/**
	 * Chooses the behaviour branch in update and special cases in draw, loadSprite and sweepMove;
	 * setRect reads it from type-data field 5, and becomeEffect and becomeTimedEffect rewrite it.
	 */
	public int subtype;
	/**
	 * nextId pre-increments, so the first generated id is 10000.
	 */
	private static short idCounter = 9999;
	public int group;
	// optional data array, allocated on demand
	public short[] extra;
	/**
	 * Path node index or -1; setTarget accepts only indices below nodeCount, and pickRoute enters
	 * mode 3 for a valid one and mode 2 otherwise.
	 */
	public int slot;
	/**
	 * Per-type ints allocated by setRect for some types: dataBuf[2] is the count damage(int)
	 * subtracts from (3 for types 16, 41, 46, 53 and 57), dataBuf[1] an angle for rotateIndex,
	 * dataBuf[8] the amount tryConsume spends, and subtype 52 chains keep an (x, y, angle)
	 * fixed-point triple per segment from index 2.
	 */
	public int[] dataBuf = null;
	public Actor[] children = null;
	// low 24 bits = behaviour state, high bits = runtime flags
	public int mode;
	/**
	 * Mode that advanceTimers restores when the countdown started by startHitstun reaches zero.
	 */
	private int resumeMode;
	/**
	 * Multi-purpose tick counter: an effect's lifetime in tick (negative is off), the player's
	 * invulnerability while above zero, the length of hitstun in mode 8, and the wait that
	 * tickLinked runs down.
	 */
	public int countdown = 0;
	public boolean pendingRemoval = false;
	/**
	 * Step counter: launch steps in mode 24 (stopped at hitLimit) and floor bounces in mode 40.
	 */
	public int hitCount = 0;
	public int hitLimit = 0;
	/**
	 * startLaunch stores the throw direction here (-1 is left) for mode 24 to read.
	 */
	public int waitTicks = 0;
	/**
	 * Actor carried along by this one's movement in update (a rider on a platform, or the object
	 * the player holds); nudge shifts it as well.
	 */
	public Actor linkedActor;
	/**
	 * Per-actor bits: applyMove sets 16 or 32 when it clamps x or y to the allowed box, and
	 * markSeen ORs in other bits; release hands whatever is left to pendingBits.
	 */
	public int collisionBits = 1;
	/**
	 * Event bits for the current tick, cleared at the start of the player's update; hasFrameEvent
	 * lets actors updated afterwards react to events added during that tick.
	 */
	static int frameEvents;
	private static int pendingBits = 0;
	/**
	 * Start x of a thrown actor; modes 5 and 36 explode it once it is 180 pixels away from here.
	 */
	public int savedPosX;
	/**
	 * applyWallBreakBounce action 1 stores posX here when it starts mode 31.
	 */
	public int savedPosZ;
	public int savedPosY;
	/**
	 * Respawn record from saveSpawn: [0] respawn ticks (-1 none), [1..2] x and y, [3] animation,
	 * [4] subtype, [5] facing as 0 or 1, [6] 100. The end of a timed effect and setRespawnTicks
	 * need it allocated.
	 */
	public int[] vars;
	/**
	 * Parameters of the current player state, filled before setState: for jumps [0] direction,
	 * [1..2] short and held horizontal speed, [3..4] short and held jump power, [5..6] extras;
	 * knockback uses [0] as its duration and the hurt state [0..3] as target x, animation, variant
	 * and y.
	 */
	static int[] stateParams = new int[9];
	/**
	 * Current player state; -1 until the first setState. It indexes stateAnims for the entry
	 * animation.
	 */
	static int playerState = -1;
	/**
	 * Ticks since the last setState; incremented after the player's update step.
	 */
	static int stateTicks;
	/**
	 * Input bits rebuilt from the keys at the start of every player update, then masked by
	 * inputMask; isKeyDown reads it.
	 */
	static int controllerInput;
	/**
	 * Bits removed from controllerInput on every player update; a value of Integer.MAX_VALUE makes
	 * isBusy true.
	 */
	static int inputMask;
	/**
	 * Ticks until the whole inputMask is cleared, -1 when off. With blockKeys(f, 2) the player
	 * update counts 2, 1, 0, -1, clearing the mask on the third update.
	 */
	static int maskTimer = -1;
	/**
	 * Bit 2 adds input 2 on every update; bit 1 makes the left and right keys add inputs 1 and 2
	 * as well.
	 */
	static int inputOptions = 0;
	/**
	 * Updates left before the player is killed; set to 8 when the player drops through tile 15.
	 */
	static int respawnDelay = -1;
	static Actor blockingActor;
	/**
	 * Kind of the last locked target, copied from nearestKind by lockTarget; 3 means the player
	 * carries an object (hasItem), which changes the idle, fall and turn animations.
	 */
	static int lockedKind = 8;
	/**
	 * Contact candidate with the smallest kind reported through notifyContact or attachActor;
	 * lockTarget promotes it.
	 */
	static Actor nearestActor;
	static int nearestKind;
	/**
	 * Added to the walking speed in applyWalkVelocity before the clamp to ±5120.
	 */
	static int speedBonus;
	static int jumpStep;
	static int jumpCurveStep;
	/**
	 * Per-step jump factors; applyJumpVelocity multiplies the entry at jumpCurveStep by the jump
	 * power and uses 0 past the end.
	 */
	static int[] jumpCurve;
	/**
	 * Selects the held speed stateParams[2] even without the held key.
	 */
	static boolean sprinting;
	/**
	 * Selects the held jump power stateParams[4] even without the held key.
	 */
	static boolean sprintFlag;
	static boolean stateFlag;
	/**
	 * Set from counter 2 after a kind-2 pickup; rideTime likewise from counter 8 after a kind-8
	 * pickup.
	 */
	static int bounceTime = -1;
	static int rideTime = -1;
	static boolean stopFlag;
	static int pendingIndex = -1;
	/**
	 * Animation and next state stored by playThenEnter for state 23 to play and then enter.
	 */
	static int playThenAnim;
	static int playThenNext;
	static int spareCount;
	static int spareIndex = -1;
	static boolean spareFlag;
	static boolean cameraCap = false;
	static int clearCounter;
	static int continueStage;
	/**
	 * Whole-pixel movement from sweepMove, in 8-bit fixed point, after tile, actor and ground
	 * clipping; update reads both and zeroes them.
	 */
	public static int moveDx;
	public static int moveDy;
	/**
	 * Copy of bounds taken at the start of sweepMove; the actor pass compares against other
	 * actors' moveRect, so it holds their bounds as last copied.
	 */
	public short[] moveRect = new short[4];
	private static short[] spareRect = new short[4];
	/**
	 * Sweep options: 0x1000000 enables sweepMove, bit 1 the downward ground probe, bit 8 standing
	 * still when the probe finds nothing, 0x300 the pass against actors, and 64 makes update move
	 * by the raw velocity instead of the clipped result.
	 */
	public int moveFlags;
	/**
	 * Bits from the last sweep: 4 horizontal stop, 8 vertical stop, 1 a ground probe that found no
	 * floor, 2 a stop from moveFlags bit 8, 0x2000000 a conveyor cell, 0x100000 a vertical stop
	 * while moving down (read by isInAir).
	 */
	public static int moveResult;
	/**
	 * kind of the actor that clipped the vertical move in the last actor pass, -1 if none.
	 */
	public static int blockerId;
	/**
	 * Last actor that gave a nonzero response in the actor pass of sweepMove.
	 */
	public static Actor touchedActor;
	public static Actor lastHitActor;
	/**
	 * Int copies of the swept rect (destRect) and of the starting rect (startRect), written at the
	 * end of sweepMove.
	 */
	public static int[] destRect = new int[4];
	public static int[] startRect = new int[4];
	/**
	 * Rect being swept: moveRect with its leading edges pushed by the velocity, then clipped in
	 * place by tiles and actors.
	 */
	public static short[] sweepRect = new short[4];
	/**
	 * Palette index; -1 falls back to the low byte of type-data field 4 in draw.
	 */
	int palette = -1;
	int animId = -1;
	/**
	 * Index of the current frame; frameTimer and frameElapsed time it, and frameRepeats counts
	 * completed play-throughs, all advanced by Collision.advanceAnimation.
	 */
	int frameTick;
	int frameTimer;
	int frameElapsed;
	int drawFlags;
	/**
	 * Animation asked for after the current one (playAnim, queueAnim); -1 means none.
	 */
	int queuedAnim;
	int frameRepeats;
	/**
	 * Set by playAnim and cleared by setAnimation; isLocked reports it.
	 */
	boolean animLock;
	Font animFont;
	static short[] sharedData;
	/**
	 * Effect pool filled by spawnEffect; poolCount counts the slots it has allocated.
	 */
	public static Actor[] pool = new Actor[64];
	public static int poolCount = 0;
	/**
	 * Frame rect from getFrameBounds in 8-bit fixed point; updateBoundsFromFrame shifts it right
	 * by 8.
	 */
	private static int[] frameRect = new int[4];
	public static int spareStat;
	/**
	 * Cell-edge adjustment per rect edge for sweepMove: moving left or up (edges 0, 1) the rect
	 * stops at the far side of the blocking cell, moving right or down (2, 3) at its near side.
	 * Example: moving left into column 5 sets the left edge to (5 + 1) * 24 = 144.
	 */
	private static short[] edgeOffset = {1, 1, 0, 0};
	/**
	 * Actor that last called recordCheckpoint.
	 */
	static Actor activeActor = null;
	/**
	 * Last three player snapshots [x, y, animation, frame, drawFlags], oldest first; update
	 * rotates them for subtype 0 and draw paints them as ghosts while showTrail is set.
	 */
	private static int[][] trail = new int[3][5];
	public int launchMode;
	public int launchX;
	public int launchY;
	public static int lastPickupValue;
	public static int defaultDelay = 30;
	/**
	 * Switch blocks (subtype 4) registered by loadSprite, blockCount of them; pressSwitch scans
	 * them in order.
	 */
	public static Actor[] blocks;
	public static int blockCount = 0;
	public int baseAnim;
	/**
	 * Integer division runs left to right, so this is (3 * angleUnits) / 360, three degrees in
	 * angle units; the quarter version divides that result by 4 again.
	 */
	public static final int ANGLE_STEP = 3 * GameData.angleUnits / 360;
	public static final int ANGLE_STEP_QUARTER = 3 * GameData.angleUnits / 360 / 4;
	public static int scrollFactor;
	/**
	 * Lift's resting animation; once animation restAnim + 1 finishes, updateLift returns to
	 * restAnim with sound 5.
	 */
	public int restAnim;
	/**
	 * Three zones of nine ints; a zone counts when [0] is nonzero, and the player gets flag 8192
	 * while its x is between [4] and [6] and its y within 320 of [5].
	 */
	static int[][] zones = new int[3][9];
	static int unlockBits;
	/**
	 * Lookup rects, four shorts each (rectOffset), tagged by rectIds; lookupLeft to lookupBottom
	 * load one into lookupRect through Collision.loadLookup.
	 */
	public static int[] rectIds = new int[64];
	public static short[] rects = new short[128];
	public static int rectCount;
	public static short[] lookupRect = new short[4];
	public static int itemCount = 0;
	/**
	 * Item table, nine shorts per item (576 = 64 * 9): [3] lane, [4] speed, [5] value, [8] flags.
	 */
	public static short[] items = new short[576];
	public static int[] itemIds = new int[64];
	public static int[] nodeIds = new int[80];
	/**
	 * Path nodes, five ints each (400 = 80 * 5): [0] x, [1] y, [2] id of the next node, [3] action
	 * (9 sets an animation, 10 sets a speed), [4] its argument. The first nodeCount are valid.
	 */
	public static int[] nodes = new int[400];
	public static int nodeCount;
	/**
	 * One node copied by loadNode; followSlope and steerToNode read it right after, and any later
	 * loadNode overwrites it.
	 */
	public static int[] scratch = new int[5];
	/**
	 * Entry animation per player state for setState; -1 keeps the current animation.
	 */
	static int[] stateAnims = {0, 2, 10, 6, 12, 5, 2, 19, 15, 81, 9, 16, -1, 22, -1, 37, 36, 2, 54, -1, 80, 76, 79};
	static int[] comboAnims = new int[]{25, 26, 27};
	static final int[] stateTableB = new int[]{-1, -1, 29};
	/**
	 * Indexed by comboIndex, in step with comboAnims.
	 */
	static int[] comboHitFrames = new int[]{2, 2, 1};
	/**
	 * (x, y) offsets from the player for each step of mode 24, x mirrored when the player faces
	 * left. Seven pairs; the first step reads pair 1 because hitCount is incremented before the
	 * read.
	 */
	static final int[] launchPath = new int[]{-11, -85, -39, -74, -41, -63, -41, -63, -8, -80, 27, -75, 33, -18};
	/**
	 * [0] is the player's y offset when seated on a type-40 lift; the array's length is passed to
	 * Collision.launchRider.
	 */
	static final int[] rideOffsets = new int[]{-17, -10, -10, -2, -2};
	static boolean toggleA = false;
	public static boolean toggleB = false;
	public boolean markedFlag;
	static boolean enabledFlag = true;
	public boolean touchedFlag;
	public static int bonusScore;
	public static int bonusCombo;
	public static int bonusTimer;
	static int spawnTimer = 0;
	static int spawnCount = 0;
	static boolean spawnPaused;
	static int slideBoostTime = 0;
	/**
	 * Boss fight state; bossHits (private) counts the hits that move the boss through its phases:
	 * up to 2, 3 to 5, and 6 or more.
	 */
	public static int bossPhase = 0;
	public static int bossLives = 3;
	public static int bossTimer;
	static Actor bossActor = null;
	static int bossX = 0;
	static int bossY = 0;
	static boolean moveBlocked = false;
	static int bossStep = 0;
	static int bossDelay = 0;
	static int bossCount = 0;
	static boolean bossReady = false;
	static Actor bossPartA = null;
	static Actor bossPartB = null;
	static int bossTargetIndex = -1;
	static boolean showTrail = false;
	static Actor bossPartC = null;
	public boolean active = true;
	static int autoRunSpeed = 256;
	/**
	 * Flat per-type table; a type's row starts at typeOffsets[type]. Fields read here: 2 and 3
	 * sprite, 4 palette (low byte) and alpha (next byte), 5 subtype, 6 and 7 width and height, 8
	 * flags, 9 group, 12 pickup kind, 13 follow-up animation.
	 */
	static int[] typeData;
	static int[] typeOffsets;
	public int counterValue = 0;
	public int counterStep = 0;
	static int globalCount = 0;
	public int orderIndex;
	/**
	 * The boss flies back to its home point (bossHomeX, bossHomeY) instead of diving; each landing
	 * in animation 33 toggles it.
	 */
	private static boolean bossReturning;
	/**
	 * Set while the helper's throw runs; it stops the helper walking and blocks another throw.
	 */
	private static boolean bossThrowing;
	private static Actor bossHelper;
	private static Actor bossSummon;
	private static Actor bossProjectile;
	private static int bossHomeX = 0;
	private static int bossHomeY = 0;
	private static int bossHits = 0;
	/**
	 * Summon made when animation 19 ends: -1 none, 0 and 2 two summons, 1 the helper;
	 * bossLastSummon keeps the previous one so that 0 and 2 alternate.
	 */
	private static int bossSummonKind;
	private static int bossLastSummon;
	private static int bossAttackCount = 0;
	/**
	 * Boss hit points, 9 after resetBoss; at 0 type 58 plays the defeat animation 43.
	 */
	public static int bossHealth;
	/**
	 * Progress of the floor strip attack: 0 spawned, 1 armed (animation 40), 2 touched by the
	 * player, 3 finished, -1 none.
	 */
	public static int phaseState;
	/**
	 * Point a bomb or floor strip aims at; resetBoss allocates it.
	 */
	private static int[] bossAim;
	/**
	 * x and y of the arena that placeBossWalls encloses.
	 */
	private static int[] bossWall = new int[2];
	// The target of the player's last lock (harvest zone, combo enemy, item box); lockTarget sets it
	static Actor activeTarget;
	static int harvestCount;
	static int harvestTimer = -1;
	static int harvestTimerMax;
	static boolean jumpLatch;
	static boolean runLatch;
	static boolean jumpStarted;
	static boolean resetOnLand;
	static boolean launched;
	static boolean edgeGrabbed;
	static int surfaceType;
	static int playerLevel;
	static int pendingHang = -1;
	static boolean hangReleased;
	static boolean slideLeft;
	static int slideMin;
	static int slideMax;
	static int comboIndex;
	static int comboPlayed = -1;
	static boolean comboQueued;
	static int pedalTime;
	static int pedalDelay;
	static boolean rideJumping;
	static Actor promptEffect;
	// The chain the player rides (player state 33)
	static Actor rideActor;
	// cannon is the one the player sits in (player state 31), cannonLink the one that caught the player
	static Actor cannon;
	static Actor cannonLink;
	static int cannonTimer = -1;
	static int swingPos;
	static int swingSpeed;
	static int swingAngle;
	static int swingDelay;
	static int swingPressTime;
	static int chaseTicks;
	/**
	 * Half and a quarter of the 24-pixel cell used by all the tile code.
	 */
	static int gridHalfWidth = 12;
	static int gridQuarterWidth = 6;
	static int speedScale;
	static int lastTouch;
	static int spawnTotal;
	// Steps in the jump curve; jumpCurveStep counts the steps taken
	static int jumpCurveLength;
	static int focusY;
	static boolean turnFlag;
	static boolean spinActive;
	static boolean isTimed;
	static boolean linkedFlag;
	static boolean useAltMode;
	static int prevCommand;
	static int prevCommandArg;
	static int flagsB;
	// (x, y) offsets by elapsed frame that advanceAnimation moves actors with usesAnim by
	static short[] frameMoves;
	// The collision bits a landing blast gives the actors it covers (markSeen)
	static int blastBits = 65536;
	static int[] flagArray = new int[1];
	static boolean levelEnding;
	/**
	 * Returned by isStunned.
	 */
	static boolean frozen;
	static int lastSlot = -1;
	// Capacity of blocks[], allocated at each level start
	static int blockCapacity = 64;
	static Actor pendingActor;
	public int angle;
	public boolean actionPressed;
	public boolean isAirborne;
	public boolean usesAnim;
	public int circleMode;
	public int swingLength;
	public boolean spinClockwise;
	public int spinTimer;
	public int springPower;
	// A dying rule-table actor with flag bit 31 is kept unless it has more than one hit point
	public int hitPoints = 1;
	public int soundId;
	public int heldItem;
	public int counter;
	public int currentCommand;
	public int slotIndex;
	public Actor parentActor;
	public short[] dataBuf2 = new short[4];

	static
	{
		int[] animOverrides = {-1, -1, -1, -1, -1, 5, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
		int[] flagOverrides = {0, 0, 0, 0, 0, 2105344, 0, 0, 2097152, 0, 0, 0, 0, 0, 0, 0, 0, 0};
		int[] jointOffsets = {35, -22, 35, -22, 3, -52, 3, -52, 36, -36, 36, -36};
	}

	/**
	 * Sets both horizontal velocity limits to 0, so the clamp in update forces motion[2] to zero
	 * from the next update while acceleration is kept. Needs motion allocated.
	 */
	public final void resetVelocity()
	{
		this.setRange(0, 0);
	}

	/**
	 * Vertical counterpart: limits of 0 and 0 hold motion[3] at zero in update.
	 */
	public final void halt()
	{
		this.setVerticalRange(0, 0);
	}

	private boolean hasMotion()
	{
		return this.motion != null;
	}

	/**
	 * Allocates the ten-int motion block once; later calls keep the values already there.
	 */
	public final void allocMotion()
	{
		if(!this.hasMotion())
		{
			this.motion = new int[10];
		}
	}

	/**
	 * Moves horizontally with collision by dx (8-bit fixed point), then shifts the linked actor by
	 * the whole-pixel change actually made, converted back to fixed point, so a rider moves no
	 * further than the mover did.
	 */
	public final void nudge(int dx, int dy)
	{
		int oldX = this.posX;
		int oldY = this.posY;
		this.moveWithCollision(dx, 0);
		if(this.linkedActor != null)
		{
			this.linkedActor.applyMove(this.posX - oldX << 8, this.posY - oldY << 8);
		}
	}

	// Moves by the given amount, stopping at walls and floors
	public final void moveWithCollision(int dx, int dy)
	{
		// Saves the sweep state so that the caller's moveResult, moveFlags and velocity are as
		// they were once this move is done.
		int savedResult = moveResult;
		int savedFlags = this.moveFlags;
		int savedVelX = this.motion[2];
		int savedVelY = this.motion[3];
		// Bits 512 and 1 are cleared for this sweep; bit 1 would replace dy with the 18-pixel
		// ground probe.
		this.moveFlags &= ~512;
		this.moveFlags &= ~1;
		this.motion[2] = dx;
		this.motion[3] = dy;
		// The sweep steps in whole pixels (velocity >> 8), so a move of less than a pixel is swept
		// as one full pixel; dx = 100 sweeps 256 but, when nothing blocks, moves only 100.
		if(dx != 0 && Math.abs(dx) < 256)
		{
			this.motion[2] = dx < 0 ? -256 : 256;
		}

		if(dy != 0 && Math.abs(dy) < 256)
		{
			this.motion[3] = dy < 0 ? -256 : 256;
		}

		this.sweepMove();
		// With no hits the full requested move is made; otherwise only axes whose stop bit is set
		// (4 horizontal, 8 vertical) take the clipped moveDx or moveDy.
		if(moveResult == 0)
		{
			this.applyMove(dx, dy);
		}
		else
		{
			int stepX = dx;
			int stepY = dy;
			if(BitUtil.hasBits(moveResult, 4))
			{
				stepX = moveDx;
			}

			if(BitUtil.hasBits(moveResult, 8))
			{
				stepY = moveDy;
			}

			this.applyMove(stepX, stepY);
		}

		moveResult = savedResult;
		this.moveFlags = savedFlags;
		this.motion[2] = savedVelX;
		this.motion[3] = savedVelY;
	}

	/**
	 * dx and dy are 8-bit fixed point, 256 per pixel.
	 */
	public final void applyMove(int dx, int dy)
	{
		int oldX = this.posX;
		int oldY = this.posY;
		if(this.hasMotion())
		{
			// Re-bases the fixed-point position on posX and posY first, keeping the fraction, so a
			// direct write to posX is not undone. Example: motion[4] = 2580 (10 + 20/256) with
			// posX set to 20 gives 2580 + 10 * 256 = 5140, which is 20 + 20/256.
			this.motion[4] += this.posX - (this.motion[4] >> 8) << 8;
			this.motion[5] += this.posY - (this.motion[5] >> 8) << 8;
			this.motion[4] += dx;
			this.motion[5] += dy;
			this.posX = this.motion[4] >> 8;
			this.posY = this.motion[5] >> 8;
			// Actors whose flags hold bits 514 are kept in a box: the room's viewBounds with bit
			// 2, otherwise the 240 by 268 area around the camera; x stays half a width inside and
			// y a full height inside.
			if(BitUtil.hasBits(this.flags, 514))
			{
				// The clamp bits are cleared first so that they describe only this move.
				this.consumeCollisionBit(16);
				this.consumeCollisionBit(32);
				int halfWidth = this.width() >> 1;
				int height = this.height();
				int clampedX;
				int clampedY;
				if(BitUtil.hasBits(this.flags, 2))
				{
					clampedX = GameFlow.clamp(this.posX, GameData.viewBounds[0] + halfWidth, GameData.viewBounds[2] - halfWidth);
					clampedY = GameFlow.clamp(this.posY, GameData.viewBounds[1] + height, GameData.viewBounds[3]);
				}
				else
				{
					clampedX = GameFlow.clamp(this.posX, GameData.cameraX - 120 + halfWidth, GameData.cameraX + 120 - halfWidth);
					clampedY = GameFlow.clamp(this.posY, GameData.camY - 134 + height, GameData.camY + 134);
				}

				// A clamped axis sets collision bit 16 (x) or 32 (y) and drops its fraction;
				// update reads these bits to recompute the step it passes on to the linked actor.
				if(clampedX != this.posX)
				{
					this.setCollisionBit(16);
					this.posX = clampedX;
					this.motion[4] = clampedX << 8;
				}

				if(clampedY != this.posY)
				{
					this.setCollisionBit(32);
					this.posY = clampedY;
					this.motion[5] = clampedY << 8;
				}
			}
		}
		else
		{
			// Without motion the fraction is lost: >> 8 floors, so dx = 100 moves 0 pixels and dx
			// = -100 moves -1.
			this.posX += dx >> 8;
			this.posY += dy >> 8;
		}

		// The bounds shift by the same whole-pixel change so they stay attached to the position.
		if(oldX != this.posX || oldY != this.posY)
		{
			int shiftX = this.posX - oldX;
			int shiftY = this.posY - oldY;
			this.bounds[0] += (short)shiftX;
			this.bounds[1] += (short)shiftY;
			this.bounds[2] += (short)shiftX;
			this.bounds[3] += (short)shiftY;
		}
	}

	/**
	 * Zeroes acceleration and velocity; the position and the velocity limits stay.
	 */
	public final void stop()
	{
		if(this.hasMotion())
		{
			this.motion[1] = 0;
			this.motion[3] = 0;
			this.motion[2] = 0;
			this.motion[0] = 0;
		}
	}

	/**
	 * x and y are fixed-point targets; the delta is taken from the fixed position when motion
	 * exists, else from posX and posY shifted left by 8.
	 */
	public final void moveTo(int x, int y)
	{
		this.applyMove(x - (this.hasMotion() ? this.motion[4] : this.posX << 8), y - (this.hasMotion() ? this.motion[5] : this.posY << 8));
	}

	/**
	 * Horizontal velocity limits applied by the clamp in update; needs motion.
	 */
	public final void setRange(int min, int max)
	{
		this.motion[6] = min;
		this.motion[7] = max;
	}

	public final void setVerticalRange(int min, int max)
	{
		this.motion[8] = min;
		this.motion[9] = max;
	}

	final void resetAnimation()
	{
		this.animFont = null;
		this.animId = -1;
	}

	/**
	 * Returns true only for a new id; asking for the current animation leaves its frames running,
	 * so callers may call it on every update. A change resets frame timing, the lock, the queued
	 * animation, flags bit 64 and drawFlags bit 32.
	 */
	final boolean setAnimation(int animId)
	{
		if(animId != this.animId)
		{
			this.animLock = false;
			this.animId = animId;
			this.queuedAnim = -1;
			this.frameTick = 0;
			this.frameElapsed = 0;
			this.frameTimer = 0;
			this.frameRepeats = 0;
			this.flags &= ~64;
			this.drawFlags &= ~32;
			return true;
		}

		return false;
	}

	/**
	 * Same reset as a new animation, but with no animation (-1) and animLock left as it is.
	 */
	private void stopAnimation()
	{
		this.animId = -1;
		this.queuedAnim = -1;
		this.frameTick = 0;
		this.frameElapsed = 0;
		this.frameTimer = 0;
		this.frameRepeats = 0;
		this.flags &= ~64;
		this.drawFlags &= ~32;
	}

	final void setPosition(int x, int y)
	{
		this.posX = x;
		this.posY = y;
	}

	public static void setSharedData(short[] data)
	{
		sharedData = data;
	}

	/**
	 * When the animation is unchanged, only the queued animation is updated and the lock flag is
	 * left as it was.
	 */
	final boolean playAnim(int animId, int queuedAnim, boolean lock)
	{
		if(animId != this.animId)
		{
			this.setAnimation(animId);
			this.queuedAnim = queuedAnim;
			this.animLock = lock;
			return true;
		}

		this.queuedAnim = queuedAnim;
		return false;
	}

	/**
	 * True once the animation has completed at least one play-through and is back at frame 0 with
	 * its timer at 0; most behaviours read it as the end of the animation.
	 */
	final boolean isIdle()
	{
		return this.frameRepeats >= 1 && this.frameTick == 0 && this.frameTimer == 0;
	}

	final boolean isLastFrame()
	{
		// True on the final frame; false with no sheet or no animation.
		return this.animFont != null && this.animId >= 0 && this.frameTick >= this.animFont.frameCount(this.animId) - 1;
	}

	/**
	 * Draws the current frame at screen point (x, y). The sheet loaded as (58, 12) draws a
	 * vertical stack of extra[0] copies 23 pixels apart; types 38, 36 and 14 draw rows or columns
	 * of 24-pixel pieces with end caps; types 18 and 19 draw animId as a single sprite.
	 */
	private void drawFrame(int x, int y, int options)
	{
		if(this.animFont == null)
		{
			return;
		}

		if(this.animFont == GameData.loadSprite(4, 12) && this.animId == 1)
		{
			this.animFont.draw(GameData.screen, this.animId, this.frameTick, x, y, options, 0, 0);
			return;
		}

		// GameData.stackParam takes extra[2] before the stack is drawn.
		if(this.animFont == GameData.loadSprite(58, 12))
		{
			GameData.stackParam = this.readShort(2);
			short count = this.readShort(0);
			for(int i = 0; i < count; i++)
			{
				GameData.drawSprite(this.animFont, this.animId, this.frameTick, x, y + i * 23, options, 100, this.drawArg);
			}
		}
		else if(this.type == 38)
		{
			// extra[3] == 0 gives a horizontal row of extra[0] pieces: the first uses animId + 1
			// when extra[1] has bit 2, the last animId - 1 when extra[1] has both bits 1 and 4.
			if(this.readShort(3) == 0)
			{
				short count = this.readShort(0);
				for(int i = 0; i < count; i++)
				{
					if(i == 0 && (this.readShort(1) & 2) == 2)
					{
						GameData.drawSprite(this.animFont, this.animId + 1, this.frameTick, x + i * 24, y, options, 100, this.drawArg);
					}
					else if(i == count - 1 && (this.readShort(1) & 5) == 5)
					{
						GameData.drawSprite(this.animFont, this.animId - 1, this.frameTick, x + i * 24, y, options, 100, this.drawArg);
					}
					else
					{
						GameData.drawSprite(this.animFont, this.animId, this.frameTick, x + i * 24, y, options, 100, this.drawArg);
					}
				}
			}
			else
			{
				// Otherwise a vertical column of extra[2] pieces, with caps chosen by extra[1] bit
				// 1 for the first and bits 2 and 4 for the last.
				short count = this.readShort(2);
				for(int i = 0; i < count; i++)
				{
					if(i == 0 && (this.readShort(1) & 1) == 1)
					{
						GameData.drawSprite(this.animFont, this.animId + 1, this.frameTick, x - 2, y + i * 24, options, 100, this.drawArg);
					}
					else if(i == count - 1 && (this.readShort(1) & 6) == 6)
					{
						GameData.drawSprite(this.animFont, this.animId - 1, this.frameTick, x, y + i * 24, options, 100, this.drawArg);
					}
					else
					{
						GameData.drawSprite(this.animFont, this.animId, this.frameTick, x, y - 10 + i * 24, options, 100, this.drawArg);
					}
				}
			}
		}
		else if(this.type == 36)
		{
			short count = this.readShort(0);
			for(int i = 0; i < count; i++)
			{
				if(i == 0 && (this.readShort(1) & 2) == 2)
				{
					// The caps swap their ±1 animation offsets when options bit 1 (the mirror bit
					// set from facing) is on.
					GameData.drawSprite(this.animFont, (options & 1) != 0 ? this.animId - 1 : this.animId + 1, this.frameTick, x + i * 24, y, options, 100, this.drawArg);
				}
				else if(i == count - 1 && (this.readShort(1) & 5) == 5)
				{
					GameData.drawSprite(this.animFont, (options & 1) != 0 ? this.animId + 1 : this.animId - 1, this.frameTick, x + i * 24, y, options, 100, this.drawArg);
				}
				else
				{
					GameData.drawSprite(this.animFont, this.animId, this.frameTick, x + i * 24, y, options, 100, this.drawArg);
				}
			}
		}
		else if(this.type == 14)
		{
			// Type 14 takes its count from extra[2] and its cap bits from extra[3], with caps four
			// animations away, also swapped when mirrored.
			short count = this.readShort(2);
			for(int i = 0; i < count; i++)
			{
				if(i == 0 && (this.readShort(3) & 2) == 2)
				{
					GameData.drawSprite(this.animFont, (options & 1) != 0 ? this.animId + 4 : this.animId - 4, this.frameTick, x + i * 24, y, options, 100, this.drawArg);
				}
				else if(i == count - 1 && (this.readShort(3) & 5) == 5)
				{
					GameData.drawSprite(this.animFont, (options & 1) != 0 ? this.animId - 4 : this.animId + 4, this.frameTick, x + i * 24, y, options, 100, this.drawArg);
				}
				else
				{
					GameData.drawSprite(this.animFont, this.animId, this.frameTick, x + i * 24, y, options, 100, this.drawArg);
				}
			}
		}
		else
		{
			if(this.type == 67 && this.extra != null)
			{
				// Type 67 with data uses palette 0 when extra[0] is 8, else palette 1.
				if(this.readShort(0) == 8)
				{
					this.animFont.setPalette(0);
				}
				else
				{
					this.animFont.setPalette(1);
				}
			}

			// Types 18 and 19 hold a frame index in animId and draw without frame timing.
			if(this.type == 18 || this.type == 19)
			{
				this.animFont.drawSprite(GameData.screen, this.animId, x, y, options, 0, 0);
				return;
			}

			this.animFont.draw(GameData.screen, this.animId, this.frameTick, x, y, options, 0, 0);
		}
	}

	/**
	 * Converts world to screen coordinates when asked: the view's left edge is cameraX - 120 and
	 * its top camY - 134, drawn 52 pixels down. Example: posX 500 with cameraX 400 gives x 220,
	 * posY 300 with camY 200 gives y 286. Flag 1048576 adds the shake offset.
	 */
	final void drawSelf(boolean toScreen)
	{
		if(this.animFont == null)
		{
			return;
		}

		int x = this.posX;
		int y = this.posY;
		if(toScreen)
		{
			x -= GameData.cameraX - 120;
			y = y - (GameData.camY - 134) + 52;
		}

		this.drawFrame(x, y + (BitUtil.hasBits(this.flags, 1048576) ? GameData.shakeOffset : 0), this.drawFlags);
	}

	static Actor spawnEffect(Font sprite, int anim, int x, int y, int group)
	{
		return spawnEffect(sprite, anim, x, y, group, 0, 0);
	}

	static Actor spawnEffect(Font sprite, int anim, int x, int y, int group, int drawFlags)
	{
		return spawnEffect(sprite, anim, x, y, group, drawFlags, 0);
	}

	/**
	 * Reuses the first pool slot that is free (flag 64) and not reserved this frame (flag 4096),
	 * or allocates into the first null slot. If all 64 slots are busy, no effect is spawned and
	 * null is returned.
	 */
	private static Actor spawnEffect(Font sprite, int anim, int x, int y, int group, int drawFlags, int unused)
	{
		// Scans for the first null slot (a new actor with a fresh id) or the first slot with flag
		// 64 and without 4096; when neither exists the loop ends with index == pool.length.
		int index = 0;
		while(index < pool.length)
		{
			if(pool[index] == null)
			{
				pool[index] = new Actor();
				pool[index].kind = nextId();
				poolCount++;
				break;
			}

			if(!BitUtil.hasBits(pool[index].flags, 64) || BitUtil.hasBits(pool[index].flags, 4096))
			{
				index++;
				continue;
			}

			// Clearing bit 64 claims the reused slot.
			pool[index].flags &= ~64;
			break;
		}

		if(index == pool.length)
		{
			return null;
		}

		Actor effect = pool[index];
		// Only bit 2048 is cleared here; a slot freed by remove holds flags 64 alone, so after the
		// claim it starts at 0.
		effect.flags &= ~2048;
		effect.animFont = sprite;
		effect.setAnimation(anim);
		effect.posX = x;
		effect.posY = y;
		effect.group = group;
		effect.drawFlags = drawFlags;
		effect.collisionBits = 0;
		// countdown -1 means tick does not expire the effect; callers give a lifetime with
		// setTimer.
		effect.countdown = -1;
		effect.palette = 0;
		effect.drawArg = 0;
		return effect;
	}

	/**
	 * Hides the actor: zeroes flags and draw flags, stops its animation and clears facing. Flags
	 * end at 0, not 64, so spawnEffect does not take the slot until remove marks it free.
	 */
	final void release()
	{
		if(this.collisionBits != 0)
		{
			pendingBits |= this.collisionBits;
			this.collisionBits = 0;
		}

		this.flags = 0;
		this.drawFlags = 0;
		this.stopAnimation();
		this.facingLeft = false;
		Collision.markHidden(this);
	}

	/**
	 * Releases, then marks the slot free (flag 64) for spawnEffect.
	 */
	final void remove()
	{
		this.release();
		this.flags = 0;
		this.flags |= 64;
	}

	/**
	 * One update of a pooled effect: lifts the one-update reservation (4096), advances the
	 * animation, and releases the effect when its countdown ends or, with drawFlags 8192, once it
	 * has played through.
	 */
	public final void tick()
	{
		if(BitUtil.hasBits(this.flags, 4096))
		{
			this.flags &= ~4096;
		}

		// drawFlags 524288 holds the effect on its last frame instead of advancing.
		if(!BitUtil.hasBits(this.drawFlags, 524288) || !this.isLastFrame())
		{
			Collision.advanceAnimation(this);
		}

		// A positive countdown releases at 0, so setTimer(3) releases on the third tick; negative
		// values leave the effect alone.
		if(this.countdown >= 0)
		{
			--this.countdown;
			if(this.countdown == 0)
			{
				this.release();
				this.countdown = -1;
			}
		}

		if(BitUtil.hasBits(this.drawFlags, 8192) && this.isIdle())
		{
			this.release();
		}
	}

	/**
	 * Draws a live pooled effect in world coordinates (drawSelf(false)) with its palette and
	 * facing; a finished one-shot (drawFlags 8192 and idle) is skipped.
	 */
	final void updateFacing(boolean unused)
	{
		if(!BitUtil.hasBits(this.flags, 64))
		{
			if(this.facingLeft)
			{
				this.drawFlags |= 1;
			}
			else
			{
				this.drawFlags &= ~1;
			}

			this.animFont.setPalette(this.palette);
			if(!this.isIdle() || !BitUtil.hasBits(this.drawFlags, 8192))
			{
				this.drawSelf(false);
			}
		}
	}

	/**
	 * Input counts as blocked when game flag 1 is set or every mask bit below the sign bit is set.
	 */
	static boolean isBusy()
	{
		return BitUtil.hasBits(GameData.gameFlags, 1) || inputMask == Integer.MAX_VALUE;
	}

	static void addInputMask(int flag)
	{
		inputMask |= flag;
	}

	static void removeInputMask(int flag)
	{
		inputMask &= ~flag;
	}

	/**
	 * Adds mask bits and starts the countdown; when it runs out the player update clears the whole
	 * mask, not just these bits.
	 */
	static void blockKeys(int flag, int timer)
	{
		inputMask |= flag;
		maskTimer = timer;
	}

	static void clearInputMask()
	{
		inputMask = 0;
	}

	public static void addInput(int flag)
	{
		controllerInput |= flag;
	}

	public static void removeInput(int flag)
	{
		controllerInput &= ~flag;
	}

	public static boolean isKeyDown(int flag)
	{
		return BitUtil.hasBits(controllerInput, flag);
	}

	final int getPosX()
	{
		return this.posX;
	}

	/**
	 * Point 89 pixels above posY.
	 */
	final int getPosY()
	{
		return this.posY - 89;
	}

	public Actor()
	{
		this.drawArg = 0;
	}

	/**
	 * Sizes the bounds to the current frame: MenuScreen.measureFrame writes width and height to
	 * rectBuf[2..3], and centerOn resizes around the bottom edge. Types 18 and 19 are measured
	 * with animId as the frame.
	 */
	public final void updateSprite()
	{
		if(this.type != 18 && this.type != 19)
		{
			MenuScreen.measureFrame(this.animFont, this.animId, this.frameTick);
		}
		else
		{
			MenuScreen.measureFrame(this.animFont, -1, this.animId);
		}

		this.centerOn(GameData.rectBuf[2], GameData.rectBuf[3]);
	}

	/**
	 * Builds the actor from a level record at data[offset]: type, id, x, y, animation, flags, then
	 * extra shorts from index 7 onward. Per-type defaults come from typeData through readTypeData.
	 */
	final void setRect(short[] data, int length, int offset)
	{
		this.drawArg = 0;
		this.type = data[offset];
		this.kind = data[offset + 1];
		this.flags = 0;
		// Low 16 bits of the record's flags, with type-data field 8 ORed in.
		this.flags |= data[offset + 6] & 0xffff;
		this.flags |= this.readTypeData(8);
		this.facingLeft = BitUtil.hasBits(this.flags, 1);
		this.subtype = this.readTypeData(5);
		// Motion is allocated before moveTo so that the position is written into the fixed-point
		// fields too.
		if(BitUtil.hasBits(this.flags, 4194304))
		{
			this.allocMotion();
		}

		// The bounds are sized by the type's width and height around the current bounds, then
		// moved with the position by moveTo.
		this.centerOn(this.readTypeData(6), this.readTypeData(7));
		this.moveTo(data[offset + 2] << 8, data[offset + 3] << 8);
		this.setAnimation(data[offset + 5]);
		this.group = this.readTypeData(9);

		int extraCount;
		if((extraCount = length - 7) > 0)
		{
			this.extra = new short[extraCount];

			for(int i = 0; i < extraCount; ++i)
			{
				this.extra[i] = data[offset + 7 + i];
			}
		}

		// Actors with a hit box take it from extra: offsets extra[3] and extra[4], size extra[1]
		// and extra[2]; path movers (subtype 17) remember their start point.
		if(Collision.hasHitbox(this))
		{
			this.setBounds(this.readShort(3), this.readShort(4), this.readShort(1), this.readShort(2));
		}
		else if(this.subtype == 17)
		{
			this.savedPosX = this.posX;
			this.savedPosY = this.posY;
		}

		if(BitUtil.hasBits(this.flags, 16777216))
		{
			this.moveFlags |= 4;
		}

		// Flag 8388608 records spawn x, y and animation in vars (saveSpawn).
		if(BitUtil.hasBits(this.flags, 8388608))
		{
			this.saveSpawn(this.posX, this.posY, data[offset + 5]);
		}

		// Trigger zones (subtype 10): the bounds span extra[0] by extra[1] from the position, the
		// position moves to the bottom centre, and extra[3] is replaced by the event index for
		// that event code, which is rewound.
		if(this.subtype == 10)
		{
			short width = this.readShort(0);
			short height = this.readShort(1);
			fillRect(this.bounds, this.posX, this.posY, this.posX + width, this.posY + height);
			this.posX += width >> 1;
			this.posY += height;
			this.setArg(3, GameData.eventForCode(this.readShort(3)));
			GameData.rewindEvent(this.readShort(3));
			this.mode = 2;
		}

		this.mode = 0;
		// Type 0 (the player) gets a data buffer, the 26 by 63 shape and state 0; types 16, 41,
		// 46, 53 and 57 start with 3 in dataBuf[2], so damage(1) returns true on the third hit (2,
		// 1, 0).
		switch(this.type)
		{
			case 0:
				this.dataBuf = new int[9];
				this.setGait(0);
				this.setState(0);
				return;
			case 11:
				this.dataBuf = new int[9];
				this.children = new Actor[1];
				return;
			case 16:
			case 41:
			case 46:
			case 53:
			case 57:
				this.dataBuf = new int[9];
				this.dataBuf[2] = 3;
				return;
			case 27:
				this.dataBuf = new int[9];
				break;
			default:
				break;
		}
	}

	/**
	 * Clears everything setRect and loadSprite fill in, with visibility back to far away (3).
	 */
	final void resetState()
	{
		this.visibility = 3;
		this.vars = null;
		this.slot = 0;
		this.moveFlags = 0;
		this.posX = 0;
		this.posY = 0;
		this.bounds[3] = 0;
		this.bounds[2] = 0;
		this.bounds[1] = 0;
		this.bounds[0] = 0;
		this.clipBounds = null;
		this.motion = null;
		this.flags = 0;
		this.extra = null;
		this.dataBuf = null;
		this.children = null;
		this.countdown = 0;
		this.hitCount = 0;
		this.linkedActor = null;
		this.collisionBits = 0;
		this.waitTicks = 0;
		this.mode = 0;
		this.resumeMode = 0;
		this.persistId = 0;
		this.palette = -1;
		this.animId = -1;
		this.frameTick = 0;
		this.frameTimer = 0;
		this.frameElapsed = 0;
		this.drawFlags = 0;
		this.queuedAnim = 0;
		this.frameRepeats = 0;
		this.animFont = null;
	}

	public static short nextId()
	{
		return ++idCounter;
	}

	/**
	 * Field of this actor's type row; readTypeData(5) is the subtype.
	 */
	final int readTypeData(int index)
	{
		return typeData[typeOffsets[this.type] + index];
	}

	/**
	 * Writes into the shared row, so every actor of this type sees the change; draw caches the
	 * measured size of subtype 13 this way.
	 */
	private void writeTypeData(int index, int value)
	{
		typeData[typeOffsets[this.type] + index] = value;
	}

	static int getDataField(int actorType, int index)
	{
		return typeData[typeOffsets[actorType] + index];
	}

	/**
	 * Overwrites the respawn record, allocating it once; vars[0] = -1 means no respawn wait.
	 */
	public final void saveSpawn(int x, int y, int anim)
	{
		if(this.vars == null)
		{
			this.vars = new int[7];
		}

		this.vars[1] = x;
		this.vars[2] = y;
		this.vars[3] = anim;
		this.vars[5] = this.facingLeft ? 1 : 0;
		this.vars[6] = 100;
		this.vars[4] = this.subtype;
		this.vars[0] = -1;
	}

	/**
	 * Attaches the sprite sheet and finishes the layout after setRect: types 18, 19 and 2 take a
	 * sheet from GameData.sprites through the extra field Collision.spriteField gives, other types
	 * load sprite (field 2, field 3) when field 2 is not negative.
	 */
	final void loadSprite()
	{
		if(this.type != 18 && this.type != 19 && this.type != 2)
		{
			int spriteId;
			if((spriteId = this.readTypeData(2)) >= 0)
			{
				this.animFont = GameData.loadSprite(spriteId, this.readTypeData(3));
			}
		}
		else
		{
			short spriteIndex;
			if((spriteIndex = this.readShort(Collision.spriteField(this.type))) >= 0)
			{
				this.animFont = GameData.sprites[spriteIndex];
			}
		}

		// Type 32 stacks extra[0] copies of its height: the bounds move down by half the stack and
		// grow upward to its full size.
		if(this.type == 32)
		{
			int size = this.height() * this.readShort(0);
			this.offsetBounds(0, size >> 1);
			this.centerOn(this.width(), size);
		}
		else if(this.width() < 0 || this.height() < 0)
		{
			// A width or height still negative is taken from the current frame.
			this.updateSprite();
		}

		this.updateVisibility();
		if(this.subtype == 4)
		{
			// Switch blocks snap to the 24-pixel grid. Example: 2 by 1 cells of 24 at (110, 200):
			// left (110 - 12) / 24 * 24 = 96, top 168, centre 120, so posX becomes 120 (10 away,
			// within 12) and posY 192, with bounds 96, 168, 144, 192.
			short columns = this.readShort(3);
			short rows = this.readShort(4);
			int cellWidth = this.readTypeData(6);
			int cellHeight = this.readTypeData(7);
			int totalWidth = columns * cellWidth;
			int totalHeight = rows * cellHeight;
			int left = (this.posX - (cellWidth >> 1)) / 24 * 24;
			int top = (this.posY - cellHeight) / 24 * 24;
			int centerX = left + (totalWidth >> 1);
			this.posX = centerX + (Math.abs(this.posX - centerX) > 12 ? 24 : 0);
			int bottom = top + totalHeight;
			this.posY = bottom + (Math.abs(this.posY - bottom) > 12 ? 24 : 0);
			fillRect(this.bounds, this.posX - (totalWidth >> 1), this.posY - totalHeight, this.posX + (totalWidth >> 1), this.posY);
			// Registers the block for pressSwitch; blocks has blockCapacity entries.
			blocks[blockCount] = this;
			blockCount++;
			return;
		}

		// Horizontal bars: extra[0] cells wide from posX rightwards, one cell tall and centred on
		// posY.
		if(this.subtype == 61 || this.subtype == 75)
		{
			int cellWidth = this.readTypeData(6);
			int cellHeight = this.readTypeData(7);
			int totalWidth = this.readShort(0) * cellWidth;
			fillRect(this.bounds, this.posX, this.posY - (cellHeight >> 1), this.posX + totalWidth, this.posY + (cellHeight >> 1));
		}
	}

	/**
	 * Copies the current frame's rect (fixed point, mirrored when facing left) into the bounds
	 * around the position.
	 */
	public final void updateBoundsFromFrame()
	{
		this.animFont.getFrameBounds(frameRect, this.animId, this.frameTick, 0, 0, this.facingLeft ? 1 : 0);
		this.bounds[0] = (short)((frameRect[0] >> 8) + this.posX);
		this.bounds[1] = (short)((frameRect[1] >> 8) + this.posY);
		this.bounds[2] = (short)((frameRect[2] >> 8) + this.posX);
		this.bounds[3] = (short)((frameRect[3] >> 8) + this.posY);
	}

	/**
	 * Keeps the candidate with the smallest kind; a later contact of equal kind does not replace
	 * it.
	 */
	public static void notifyContact(Actor actor, int targetKind)
	{
		if(targetKind < nearestKind)
		{
			nearestKind = targetKind;
			nearestActor = actor;
		}
	}

	public static boolean hasTarget()
	{
		return blockingActor != null;
	}

	/**
	 * Locks the current candidate as both the blocking actor (hasTarget) and activeTarget.
	 */
	public static void lockTarget()
	{
		lockedKind = nearestKind;
		blockingActor = nearestActor;
		activeTarget = nearestActor;
	}

	/**
	 * Draws one world actor in screen coordinates. Subtype 28 draws nothing and subtype 13 is a
	 * repeating parallax strip; the rest draw only while on screen (visibility 0) and in play
	 * (flag 128), with special layouts for chains (52) and bars (61, 75).
	 */
	final void draw()
	{
		try
		{
			// animId is restored at the end because the trail drawing changes it.
			int savedAnim = this.animId;
			int baseX = this.posX;
			int baseY = this.posY;
			// Subtype 8 with a target draws seven dots 10 to 70 pixels out from a point 55 pixels
			// below the target, along the direction towards this actor; the sine products are
			// shifted right by 14 to give pixels.
			if(this.subtype == 8)
			{
				Actor target;
				if((target = this.findTarget()) != null)
				{
					int anchorX = target.posX;
					int anchorY = target.posY + 55;
					int angle = GameFlow.angleOf(this.posX - target.posX, this.posY - target.posY) * GameData.angleUnits / 360;
					int cos = GameFlow.sinDeg(GameData.angleQuarter - angle);
					int sin = GameFlow.sinDeg(angle);
					for(int dist = 10; dist < 80; dist += 10)
					{
						GameFlow.drawAnimAt(63, 17, 0L, (sin * dist >> 14) + anchorX - (GameData.cameraX - 120), (cos * dist >> 14) + anchorY - (GameData.camY - 134), 0);
					}
				}
			}

			if(this.subtype != 28)
			{
				if(this.subtype == 13)
				{
					// The first draw with a zero size measures the frame and stores it in the
					// shared type row, so later draws of this type skip the measure.
					if(this.readTypeData(6) == 0 && this.readTypeData(7) == 0)
					{
						MenuScreen.measureFrame(this.animFont, this.animId, this.frameTick);
						this.writeTypeData(6, GameData.rectBuf[2]);
						this.writeTypeData(7, GameData.rectBuf[3]);
					}

					// Parallax strip repeated across the screen
					int scrolledX = baseX - (GameData.cameraX - 120) * this.readShort(1) / this.readShort(2);
					int drawY = baseY - (GameData.camY - 134);
					// The strip scrolls at extra[1]/extra[2] of the camera's speed and repeats
					// every extra[0] pixels. Java's % keeps the sign, so a negative start lies
					// left of the screen and copies wholly off the left are skipped. Example:
					// scrolledX 500, spacing 100, half width 30 draws at 0, 100 and 200, stopping
					// before 270.
					short spacing = this.readShort(0);
					int halfWidth = this.readTypeData(6) >> 1;
					int end = halfWidth + 240;
					for(int drawX = scrolledX % spacing; drawX < end; drawX += spacing)
					{
						if(drawX + halfWidth >= 0)
						{
							this.drawFrame(drawX, drawY, this.drawFlags);
						}
					}
				}
				else if(this.visibility <= 0 && BitUtil.hasBits(this.flags, 128))
				{
					if(this.animFont == null)
					{
						return;
					}

					if(this.subtype == 52)
					{
						short count = this.readShort(0);
						int originX = 0 + (this.posX - (GameData.cameraX - 120));
						int originY = 52 + (this.posY - (GameData.camY - 134));
						// Chains: type 31 first draws animation 2 under every segment, then each
						// segment is drawn at its (x, y) from dataBuf.
						if(this.type == 31)
						{
							for(int i = 0; i < count; i++)
							{
								int x = originX + (this.dataBuf[2 + i * 3] >> 8);
								int y = originY + (this.dataBuf[2 + i * 3 + 1] >> 8);
								GameData.drawSprite(this.animFont, 2, 0, x, y, 0, 100, 0);
							}
						}

						for(int i = 0; i < count; i++)
						{
							int x = originX + (this.dataBuf[2 + i * 3] >> 8);
							int y = originY + (this.dataBuf[2 + i * 3 + 1] >> 8);
							int angle;
							// Raw angles within 2 of 90 count as straight; frame = 19 * (90 -
							// angle) / 180 maps -90..90 to 19..0 (type 31 uses 9 frames). Example:
							// a raw angle of 135 gives 45 and frame 4.
							if((angle = (this.dataBuf[2 + i * 3 + 2] >> 8) - 90) >= -2 && angle <= 2)
							{
								angle = 0;
							}

							if(this.type == 29)
							{
								int anim = 0 + i % 2;
								int frame = 19 * (90 - angle) / 180;
								GameData.drawSprite(this.animFont, anim, frame, x, y, 0, 100, 0);
							}
							else if(this.type == 31)
							{
								int frame = 9 * (90 - angle) / 180;
								GameData.drawSprite(this.animFont, 4, frame, x, y, 0, 100, 0);
							}
							else if(this.type == 45)
							{
								// Type 45 alternates two animations along the chain, with its own
								// pair for the last segment.
								int anim;
								if(i == count - 1)
								{
									anim = 12 + i % 2;
								}
								else
								{
									anim = 9 + i % 2;
								}

								int frame = 19 * (90 - angle) / 180;
								GameData.drawSprite(this.animFont, anim, frame, x, y, 0, 100, 0);
							}
							else
							{
								int frame = 19 * (90 - angle) / 180;
								GameData.drawSprite(this.animFont, this.animId, frame, x, y, 0, 100, 0);
							}
						}

						return;
					}

					if(this.subtype == 31)
					{
						return;
					}

					if(this.subtype == 30)
					{
						return;
					}

					// Flag 2048 moves the actor by the scroll speed each time it is drawn.
					if(BitUtil.hasBits(this.flags, 2048))
					{
						this.applyMove(GameData.scrollSpeed << 8, 0);
					}

					if(BitUtil.hasBits(this.flags, 262144))
					{
						baseX = GameData.camY;
						MenuScreen.measureFrame(this.animFont, this.animId, this.frameTick);
						baseY += GameData.rectBuf[3] >> 1;
					}

					int screenX = baseX;
					int screenY = baseY;
					// Flag 1024 means the position is already in screen coordinates.
					if(!BitUtil.hasBits(this.flags, 1024))
					{
						screenX -= GameData.cameraX - 120;
						screenY = screenY - (GameData.camY - 134) + 52;
					}

					int drawY = screenY + (BitUtil.hasBits(this.flags, 1048576) ? GameData.shakeOffset : 0);
					int paletteIndex;
					// A negative palette falls back to the type's palette byte; -1 from either
					// leaves the sheet's palette alone.
					if((paletteIndex = this.palette) < 0)
					{
						paletteIndex = this.readTypeData(4) & 0xff;
					}

					if(paletteIndex != -1)
					{
						this.animFont.setPalette(paletteIndex);
					}

					// Alpha comes from the second byte of type-data field 4.
					this.animFont.setAlpha(this.readTypeData(4) >> 8 & 0xff);
					if(this.subtype == 4)
					{
						this.drawSelf(true);
					}
					else if(this.subtype != 61 && this.subtype != 75)
					{
						if(this.subtype != 78)
						{
							// Player trail: each snapshot is drawn halfway between the player and
							// where it was, with palettes 1 to 3; animation, frame, flags and
							// palette are restored afterwards.
							if(showTrail && GameData.playerRef == this)
							{
								int savedFrameIndex = this.animId;
								int savedFrameTick = this.frameTick;
								int savedDrawFlags = this.drawFlags;
								int savedPalette = this.animFont.getPalette();
								for(int i = 0; i < trail.length; i++)
								{
									int offsetX = (trail[i][0] - this.posX) / 2;
									int offsetY = (trail[i][1] - this.posY) / 2;
									this.animId = trail[i][2];
									this.frameTick = trail[i][3];
									this.drawFlags = trail[i][4];
									this.animFont.setPalette(i + 1);
									this.drawFrame(screenX + offsetX, drawY + offsetY, this.drawFlags);
								}

								this.animId = savedFrameIndex;
								this.frameTick = savedFrameTick;
								this.drawFlags = savedDrawFlags;
								this.animFont.setPalette(savedPalette);
							}

							this.drawFrame(screenX, drawY, this.drawFlags);
						}
					}
					else
					{
						// Bars: the bounds follow any offset given to the base position above and
						// are drawn relative to layer 1's scroll offset; the view top is clamped
						// when all four stage edge entries read are 1.
						int shiftX = baseX - this.posX;
						int shiftY = baseY - this.posY;
						this.bounds[0] += shiftX;
						this.bounds[1] += shiftY;
						int cellWidth = this.readTypeData(6);
						short count = this.readShort(0);
						int layerOffset = GameData.getLayerOffset(1);
						int viewTop = GameData.camY - 134;
						// Each stage has eight edge entries; this reads the four from index 4.
						int edgeIndex = (GameData.stageNumber << 3) + (1 << 2);
						int edgeA = GameData.stageEdges[edgeIndex];
						int edgeB = GameData.stageEdges[edgeIndex + 1];
						int edgeC = GameData.stageEdges[edgeIndex + 2];
						int edgeD = GameData.stageEdges[edgeIndex + 3];
						if(edgeA == 1 && edgeC == 1 && edgeB == 1 && edgeD == 1)
						{
							viewTop = GameFlow.clamp(viewTop - GameData.shakeOffset, -52, GameData.levelHeight - 320);
						}

						int leftX = this.bounds[0] - layerOffset;
						int rightX = this.bounds[2] - layerOffset;
						int rowY = this.posY - viewTop + 52;
						// Type 51 uses animations 4 and 5 for the ends and 3 for the cells, other
						// bars 1, 2 and 0.
						if(this.type == 51)
						{
							GameData.drawSprite(this.animFont, 4, 0, leftX, rowY, 0, 100, 0);
							GameData.drawSprite(this.animFont, 5, 0, rightX, rowY, 0, 100, 0);
							for(int i = 0; i < count; i++)
							{
								GameData.drawSprite(this.animFont, 3, 0, leftX + i * cellWidth, rowY, 0, 100, 0);
							}
						}
						else
						{
							GameData.drawSprite(this.animFont, 1, 0, leftX, rowY, 0, 100, 0);
							GameData.drawSprite(this.animFont, 2, 0, rightX, rowY, 0, 100, 0);
							for(int i = 0; i < count; i++)
							{
								GameData.drawSprite(this.animFont, 0, 0, leftX + i * cellWidth, rowY, 0, 100, 0);
							}
						}
					}
				}
			}

			this.animId = savedAnim;
		}
		catch(RuntimeException ex)
		{
			// Prints and rethrows, so the failure still reaches the caller.
			ex.printStackTrace();
			throw ex;
		}
	}

	// Lets the rider stand on a moving platform when it comes from above
	private static int rideCheck(Actor rider, Actor platform)
	{
		// The rider must be falling, or not rising faster than the platform, and be at or above
		// the platform's position before its last vertical step.
		if((rider.motion[3] >= 0 || rider.motion[3] >= platform.motion[3]) && rider.posY <= platform.posY - (platform.motion[3] >> 8))
		{
			// A moving platform (subtype 8) takes the player only while the last sweep reported no
			// downward stop and nothing rides it; platforms flagged 33554432 or 65536 in modes 2
			// or 3 get the mode's sign bit, the first also switching to baseAnim + 1.
			if(platform.subtype == 8)
			{
				if(!isInAir())
				{
					int platformMode = platform.mode & 0xffffff;
					if(platform.linkedActor == null && ActorLogic.isMoving(platform))
					{
						platform.linkedActor = GameData.playerRef;
						GameData.playerRef.flags |= 268435456;
						if(BitUtil.hasBits(platform.flags, 33554432) && (platformMode == 2 || platformMode == 3))
						{
							platform.mode |= Integer.MIN_VALUE;
							platform.setAnimation(platform.baseAnim + 1);
						}
						else if(BitUtil.hasBits(platform.flags, 65536) && (platformMode == 2 || platformMode == 3))
						{
							platform.mode |= Integer.MIN_VALUE;
						}
					}
				}
			}
			else if(platform.subtype == 88 && platform.linkedActor == null)
			{
				platform.linkedActor = GameData.playerRef;
				GameData.playerRef.flags |= 268435456;
			}

			// 1056 sets bits 0x400 and 0x20, which sweepMove treats as a vertical stop against the
			// platform; in every other case the platform drops any rider.
			if(platform.linkedActor == GameData.playerRef)
			{
				return 1056;
			}
		}

		ActorLogic.dropRider(platform);
		return 0;
	}

	public final void copyBounds(short[] rect)
	{
		rect[0] = this.bounds[0];
		rect[1] = this.bounds[1];
		rect[2] = this.bounds[2];
		rect[3] = this.bounds[3];
	}

	// Sweeps the bounds along the velocity against tiles and solid actors; results go to moveResult, moveDx and moveDy
	public final void sweepMove()
	{
		moveBlocked = false;
		// Only actors with moveFlags 0x1000000 sweep; otherwise the previous results stay as they
		// are.
		if(BitUtil.hasBits(this.moveFlags, 16777216))
		{
			touchedActor = null;
			lastHitActor = null;
			moveDx = 0;
			moveDy = 0;
			this.copyBounds(this.moveRect);
			moveResult = 0;
			// A rect of zero width or height has nothing to sweep.
			if(this.moveRect[0] == this.moveRect[2] || this.moveRect[1] == this.moveRect[3])
			{
				return;
			}

			int velX = this.motion[2];
			int velY = this.motion[3];
			// Ground probe: while not rising, with moveFlags bit 1 and not riding, the sweep runs
			// 18 pixels (4608) down so the actor follows the floor; result bit 1 marks the probe
			// until it is settled below.
			if(this.motion[3] >= 0 && (this.moveFlags & 1) != 0 && !GameFlow.isRiding(this))
			{
				moveResult |= 1;
				velY = 4608;
				this.motion[3] = 4608;
			}

			// Leading edges: right (2) when moving right or still, else left (0); bottom (3) when
			// moving down or still, else top (1).
			int edgeX = velX >= 0 ? 2 : 0;
			int edgeY = velY >= 0 ? 3 : 1;
			int stepX = Math.abs(velX) >> 8;
			int stepY = Math.abs(velY) >> 8;
			if(edgeX == 0)
			{
				stepX = -stepX;
			}

			if(edgeY == 1)
			{
				stepY = -stepY;
			}

			// sweepRect is moveRect with its leading edges pushed by whole-pixel steps; the tile
			// pass clips these edges in place.
			System.arraycopy(this.moveRect, 0, sweepRect, 0, 4);
			sweepRect[edgeX] += stepX;
			sweepRect[edgeY] += stepY;
			short[] from = this.moveRect;
			short[] to = sweepRect;
			int tileHits = 0;
			int tileResult;
			sweep:
			{
				if(to[edgeX] != from[edgeX] || to[edgeY] != from[edgeY])
				{
					// Leading edges at index 2 or 3 are exclusive, so one is subtracted; lead and
					// trail then name the first and last pixel columns and rows of the rect on
					// each side.
					int insetX = edgeX >> 1;
					int insetY = edgeY >> 1;
					int fromLeadX = from[edgeX] - insetX;
					int fromLeadY = from[edgeY] - insetY;
					int fromTrailX = from[2 - edgeX] - 1 + insetX;
					int fromTrailY = from[4 - edgeY] - 1 + insetY;
					int toLeadX = to[edgeX] - insetX;
					int toLeadY = to[edgeY] - insetY;
					int fromCol = fromLeadX / 24;
					int trailCol = fromTrailX / 24;
					int toCol = toLeadX / 24;
					int fromRow = fromLeadY / 24;
					int trailRow = fromTrailY / 24;
					int toRow = toLeadY / 24;
					// dirX and dirY are +1 or -1, the scan direction on each axis.
					int dirX = edgeX - 1;
					int dirY = edgeY - 2;
					boolean sameRow = fromRow == toRow;
					// When the move stays in the same row, only columns past the leading one are
					// scanned; otherwise scanning starts at the trailing column so that cells
					// entered from above or below are tested too.
					int col = sameRow ? fromCol + dirX : trailCol;
					int endCol = toCol + dirX;
					int endRow = toRow + dirY;
					// Cells in columns past the starting lead are entered sideways (sameRow) and
					// only their wall bit 4 counts; cells in rows past the starting lead are
					// entered vertically (newRow) and only their floor bit 8 counts.
					for(; col != endCol; col += dirX)
					{
						if(!sameRow)
						{
							sameRow = col == fromCol + dirX;
						}

						boolean newRow = !sameRow;
						int row = sameRow ? trailRow : fromRow + dirY;
						while(true)
						{
							int cell = row;
							if(row == endRow)
							{
								break;
							}

							if(!newRow)
							{
								newRow = cell == fromRow + dirY;
							}

							int tile = Collision.computeTileFlags(this, col, cell);
							// Tiles with bit 1073741824 lose their floor bit when moving up, so
							// they are passed from below.
							if(this.motion[3] < 0 && BitUtil.hasBits(tile, 1073741824))
							{
								tile &= ~8;
							}

							// 0x2000000 cells are recorded even when passed; they later add six
							// pixels of sideways drift.
							if((tile & 0x2000000) != 0)
							{
								tileHits |= 0x2000000;
							}

							int solid = tile & ~1048576;
							// A floor cell in a newly entered row stops the vertical move.
							if(newRow && (solid & 8) != 0)
							{
								// Floor cells with 0x80000 report no hit when moveFlags has
								// 0x8000, but still clip.
								if((solid & 0x80000) == 0 || (this.moveFlags & 0x8000) == 0)
								{
									tileHits |= 8;
								}

								// Subtype 46 is not clipped by floors; others stop the leading
								// edge at the cell boundary and scan no further rows. Example:
								// moving down into a solid row 5 sets the bottom edge to 120.
								if(this.subtype != 46)
								{
									to[edgeY] = (short)((cell + edgeOffset[edgeY]) * 24);
									endRow = cell + dirY;
									break;
								}
							}
							else if(sameRow && (solid & 4) != 0)
							{
								// Switch cells (0x40000) with moveFlags 0x8000 look up their
								// block: unless it has flag 32 and pressSwitch fails, the cell is
								// passed and 0x40000 recorded.
								if((solid & 0x40000) != 0 && (this.moveFlags & 0x8000) != 0)
								{
									Actor blocker = MenuScreen.actorAt(GameFlow.getTileType(col, cell, 0));
									if(!(BitUtil.hasBits(blocker.flags, 32) && !blocker.pressSwitch(this)))
									{
										tileHits |= 0x40000;
										row = cell + dirY;
										continue;
									}

									tileHits |= 4;
								}
								else
								{
									tileHits |= 4;
								}

								// Subtype 46 and kind-4 pickups (subtype 2) are not clipped by
								// walls; others stop the leading edge at the wall's boundary and
								// the whole tile pass ends.
								if(this.subtype != 46 && (this.subtype != 2 || this.readTypeData(12) != 4))
								{
									to[edgeX] = (short)((col + edgeOffset[edgeX]) * 24);
									tileResult = tileHits;
									break sweep;
								}
							}

							row = cell + dirY;
						}
					}

					if(this.subtype != 46)
					{
						tileResult = tileHits;
					}
					else
					{
						tileResult = 0;
					}
				}
				else
				{
					tileResult = 0;
				}
			}

			moveResult |= tileResult;
			destRect[0] = sweepRect[0];
			destRect[1] = sweepRect[1];
			destRect[2] = sweepRect[2];
			destRect[3] = sweepRect[3];
			// The actor pass runs when moveFlags has 0x100 or 0x200.
			if((this.moveFlags & 0x300) != 0)
			{
				short[] origin = this.moveRect;
				short[] target = sweepRect;
				int hits = 0;
				int deltaX = target[edgeX] - origin[edgeX];
				int deltaY = target[edgeY] - origin[edgeY];
				blockerId = -1;
				int actorResult;
				// With no movement the pass is skipped unless moveFlags has 0x100000.
				if(deltaX == 0 && deltaY == 0 && (this.moveFlags & 0x100000) == 0)
				{
					actorResult = 0;
				}
				else
				{
					// findTarget with true starts a walk over candidate actors for the swept rect
					// and with false continues it; the walk ends once the player has been handled.
					Actor other = Collision.findTarget(this, true, target);
					while(other != null)
					{
						int response = 0;
						if(BitUtil.hasBits(other.flags, 128))
						{
							// A moving platform (subtype 8) sweeping into the player offers it a
							// ride.
							if(other == GameData.playerRef)
							{
								switch(this.subtype)
								{
									case 8:
										rideCheck(other, this);
										break;
									default:
										break;
								}
							}

							switch(other.subtype)
							{
								case 6:
									if(this == GameData.playerRef)
									{
										if(other.isVehicle())
										{
											Collision.applyCollision(this, this, other);
										}
										else
										{
											Collision.markContactSide(other);
										}
									}

									// 1072 is 0x400 | 0x20 | 0x10, a block on both axes.
									response = 1072;
									break;
								case 8:
									response = rideCheck(this, other);
									break;
								// The player breaks subtype-18 blocks whose position is above the
								// player's middle.
								case 18:
									if(this == GameData.playerRef && other.posY < GameData.playerRef.posY - (GameData.playerRef.height() >> 1))
									{
										Collision.breakBlock(other, true);
									}
									break;
								case 46:
									if(other.type == 68)
									{
										Collision.applyCollision(this, this, other);
									}
									break;
								default:
									response = 1072;
									break;
							}
						}

						if(response != 0)
						{
							touchedActor = other;
						}

						if((response & 0x400) != 0)
						{
							int gapY;
							// Vertical clip: the gap from this leading edge to the other's facing
							// edge is taken when it lies within the move in the same direction, or
							// always with 0x20000. Example: moving down 10 with the bottom at 100
							// against a top at 104 gives gap 4, so the move shrinks to 4 and hits
							// gets 0x28.
							if((response & 0x20) != 0 && deltaY != 0 && ((gapY = other.moveRect[4 - edgeY] - origin[edgeY]) < deltaY && gapY >= 0
									|| gapY > deltaY && gapY <= 0 || (response & 0x20000) != 0))
							{
								deltaY = gapY;
								target[edgeY] = (short)(origin[edgeY] + deltaY);
								hits |= 0x28;
								blockerId = other.kind;
							}

							int gapX;
							// The actor that already clipped vertically is not used for a
							// horizontal clip, so landing on it does not also stop sideways
							// movement.
							if(blockerId != other.kind && (response & 0x10) != 0 && deltaX != 0
									&& ((gapX = other.moveRect[2 - edgeX] - origin[edgeX]) < deltaX && gapX >= 0 || gapX > deltaX && gapX <= 0))
							{
								deltaX = gapX;
								target[edgeX] = (short)(origin[edgeX] + deltaX);
								hits |= 0x14;
							}
						}
						else if((response & 0x200) != 0)
						{
							hits |= 0x200;
						}

						if(other != GameData.playerRef)
						{
							other = Collision.findTarget(this, false, target);
							continue;
						}

						other = null;
					}

					actorResult = hits;
				}

				moveResult |= actorResult;
			}

			startRect[0] = this.moveRect[0];
			startRect[1] = this.moveRect[1];
			startRect[2] = this.moveRect[2];
			startRect[3] = this.moveRect[3];
			destRect[0] = sweepRect[0];
			destRect[1] = sweepRect[1];
			destRect[2] = sweepRect[2];
			destRect[3] = sweepRect[3];
			// Final whole-pixel moves on each axis after both passes.
			int moveX = destRect[edgeX] - startRect[edgeX];
			int moveY = destRect[edgeY] - startRect[edgeY];
			// Conveyor cells push six pixels sideways, direction from GameData.conveyorLeft,
			// unless the move was blocked horizontally.
			if((moveResult & 0x2000000) != 0 && !BitUtil.hasBits(moveResult, 4))
			{
				moveX += GameData.conveyorLeft ? -6 : 6;
			}

			// A probe that moved its full 18 pixels found no floor: with moveFlags 8 the actor
			// stays put and bit 2 replaces bit 1, otherwise bit 1 stays (startFalling reads it). A
			// shorter probe met a floor and bit 1 is cleared.
			if((moveResult & 1) != 0)
			{
				if(moveY == velY >> 8)
				{
					if((this.moveFlags & 8) != 0)
					{
						moveX = 0;
						moveY = 0;
						moveResult = (moveResult & ~1) | 2;
					}
				}
				else
				{
					moveResult &= ~1;
				}
			}

			// While not rising, the destination is checked with Collision.snapToGround; the move
			// is pulled to that height when probing or when it lies above the destination, setting
			// bit 8.
			if(this.motion[3] >= 0)
			{
				int nextX = (this.posX << 8 >> 8) + moveX;
				int nextY = (this.posY << 8 >> 8) + moveY;
				int ground;
				if((ground = Collision.snapToGround(nextX, nextY)) >= 0 && ((this.moveFlags & 1) != 0 || ground < nextY))
				{
					moveY += ground - nextY;
					moveResult |= 8;
				}
			}

			if(this.moveFlags != 0)
			{
				moveDx = moveX << 8;
				moveDy = moveY << 8;
			}

			// 0x100000 records a vertical stop while moving down, which isInAir reports.
			if((moveResult & 8) != 0 && velY > 0)
			{
				moveResult |= 0x100000;
			}
		}
	}

	/**
	 * Strict comparisons: rects that only touch do not overlap, unlike rectsOverlap. Overwrites
	 * moveRect.
	 */
	public final boolean overlapsRect(short[] rect)
	{
		this.copyBounds(this.moveRect);
		return this.moveRect[0] < rect[2] && this.moveRect[1] < rect[3] && this.moveRect[2] > rect[0] && this.moveRect[3] > rect[1];
	}

	/**
	 * Row of a body part in 24-pixel cells: 0 is 12 pixels above the top, 1 the middle, 2 the
	 * bottom edge, which being exclusive is the cell the feet rest on. Example: bottom 120 gives
	 * row 5.
	 */
	public final int cellRow(int part)
	{
		int y;
		if(part == 0)
		{
			y = this.bounds[1] - 12;
		}
		else if(part == 1)
		{
			y = this.bounds[1] + (this.bounds[3] - this.bounds[1] >> 1);
		}
		else
		{
			y = this.bounds[3];
		}

		return y / 24;
	}

	/**
	 * Column of the centre (0), front edge (1) or back edge (-1), where front follows facing.
	 */
	public final int cellColumn(int side)
	{
		int x = this.posX;
		if(side == 1)
		{
			x = this.facingLeft ? this.bounds[0] : this.bounds[2];
		}
		else if(side == -1)
		{
			x = this.facingLeft ? this.bounds[2] : this.bounds[0];
		}

		return x / 24;
	}

	/**
	 * Tile type in layer 1 at that column and row.
	 */
	public final int cellTile(int side, int part)
	{
		return GameFlow.getTileType(this.cellColumn(side), this.cellRow(part), 1);
	}

	public final int tileBelow(int unused)
	{
		return this.cellTile(0, 2);
	}

	/**
	 * Collision flags (not the tile type) of the cell under the centre of the feet.
	 */
	public final int collisionBelow(int unused)
	{
		return Collision.computeTileFlags(this, this.cellColumn(0), this.cellRow(2));
	}

	/**
	 * One update of a world actor: trail snapshot, animation, block presses, motion, then subtype
	 * behaviour, and finally facing passed to drawFlags and to the linked actor.
	 */
	final void update()
	{
		if(this.subtype == 0)
		{
			// Rotates the three snapshot arrays, reusing the oldest for the newest so nothing is
			// allocated.
			int[] oldest = trail[0];
			for(int i = 0; i < trail.length - 1; ++i)
			{
				trail[i] = trail[i + 1];
			}

			trail[trail.length - 1] = oldest;
			trail[trail.length - 1][0] = this.posX;
			trail[trail.length - 1][1] = this.posY;
			trail[trail.length - 1][2] = this.animId;
			trail[trail.length - 1][3] = this.frameTick;
			trail[trail.length - 1][4] = this.drawFlags;
		}

		Collision.advanceAnimation(this);
		// Types 28, 7 and 0 test the switch blocks on every update.
		if(this.type == 28 || this.type == 7 || this.type == 0)
		{
			this.pressSwitch(this);
		}

		// Physics: velocity += acceleration, clamped to the ranges, swept, then moved by the
		// clipped step (or the raw velocity when not sweeping or with moveFlags 64). Example:
		// velocity 1000, acceleration 768, limit 2048 gives 1768, then 2048 (8 pixels an update)
		// the next time.
		if(this.hasMotion())
		{
			moveResult = 0;
			this.motion[2] += this.motion[0];
			this.motion[2] = GameFlow.clamp(this.motion[2], this.motion[6], this.motion[7]);
			this.motion[3] += this.motion[1];
			this.motion[3] = GameFlow.clamp(this.motion[3], this.motion[8], this.motion[9]);
			this.sweepMove();
			boolean useSwept = BitUtil.hasBits(this.moveFlags, 16777216) && !BitUtil.hasBits(this.moveFlags, 64);
			int stepX = useSwept ? moveDx : this.motion[2];
			int stepY = useSwept ? moveDy : this.motion[3];
			moveDy = 0;
			moveDx = 0;
			int oldX = this.posX;
			int oldY = this.posY;
			this.applyMove(stepX, stepY);
			// A clamped axis replaces the step with the move actually made, so the linked actor
			// follows only that.
			if(this.hasCollisionBit(16))
			{
				stepX = this.posX - oldX << 8;
			}

			if(this.hasCollisionBit(32))
			{
				stepY = this.posY - oldY << 8;
			}

			if(this.linkedActor != null)
			{
				// A riding player moves with collision and is then corrected: x so its fraction
				// matches the platform's, y so its fixed-point y equals the platform's top
				// (motion[5] minus the height). During a cutscene it moves like any other linked
				// actor, without collision.
				if(this.linkedActor == GameData.playerRef && !GameData.isCutscene())
				{
					this.linkedActor.moveWithCollision(stepX, stepY);
					int driftX = this.motion[4] - (this.posX << 8) - (this.linkedActor.motion[4] - (this.linkedActor.posX << 8));
					int driftY = this.motion[5] - (this.height() << 8) - this.linkedActor.motion[5];
					if(driftX != 0 || driftY != 0)
					{
						this.linkedActor.moveWithCollision(driftX, driftY);
					}
				}
				else
				{
					// Other linked actors move without collision and have both fractions aligned
					// to this actor's.
					this.linkedActor.applyMove(stepX, stepY);
					int driftX = this.motion[4] - (this.posX << 8) - (this.linkedActor.motion[4] - (this.linkedActor.posX << 8));
					int driftY = this.motion[5] - (this.posY << 8) - (this.linkedActor.motion[5] - (this.linkedActor.posY << 8));
					if(driftX != 0 || driftY != 0)
					{
						this.linkedActor.applyMove(driftX, driftY);
					}
				}
			}
		}

		behavior:
		switch(this.subtype)
		{
			// Player (subtype 0): zone flag, timers, attack box and input first, then tile
			// hazards, water, ladders and slopes, and last the update step of the current state.
			case 0:
			{
				// In stage 6 the input is reset on every update while phaseState is 2.
				if(GameData.stageNumber == 6 && phaseState == 2)
				{
					GameData.resetInput();
				}

				this.flags = BitUtil.clearBits(this.flags, 8192);
				for(int i = 0; i < 3; i++)
				{
					int[] zone;
					if((zone = zones[i])[0] != 0 && zone[4] <= this.posX && this.posX <= zone[6] && zone[5] - 320 <= this.posY
							&& this.posY <= zone[5] + 320)
					{
						this.flags = BitUtil.setBits(this.flags, 8192);
						break;
					}
				}

				// frameEvents starts empty with the player's update.
				frameEvents = 0;
				// The player's countdown is the invulnerability timer that applyDamage sets.
				this.countdown--;
				if(GameData.counters[6] > 0)
				{
					GameData.counters[6]--;
				}

				if(this.clipBounds == null)
				{
					this.clipBounds = new short[4];
				}

				// The player's clip box: 66 by 90 pixels in front of posX (to the left when facing
				// left), its bottom 3 pixels above the feet.
				int offset = 0;
				if(this.facingLeft)
				{
					offset = 66;
				}

				this.clipBounds[0] = (short)(this.posX - offset);
				this.clipBounds[1] = (short)(this.posY - 90 - 3);
				this.clipBounds[2] = (short)(this.clipBounds[0] + 66);
				this.clipBounds[3] = (short)(this.clipBounds[1] + 90);
				if(GameData.chance(10))
				{
					Collision.spawnAmbient();
				}

				if(maskTimer >= 0 && --maskTimer < 0)
				{
					removeInputMask(Integer.MAX_VALUE);
				}

				// The input bits are rebuilt from the keys: some keys give one bit set on their
				// first update and a different set while held (1024 against 1025), and the last
				// key test before the mask also feeds a second bit from the same keys.
				controllerInput = 0;
				if(BitUtil.hasBits(inputOptions, 2))
				{
					addInput(2);
				}

				if(GameData.isKeyPressed(4240))
				{
					addInput(1024);
				}
				else if(GameData.isKeyHeld(4240))
				{
					addInput(1025);
				}

				if(GameData.isKeyPressed(8768))
				{
					addInput(2048);
				}
				else if(GameData.isKeyHeld(8768))
				{
					addInput(2050);
				}

				if(GameData.isKeyHeld(16384))
				{
					addInput(524288);
				}

				if(GameData.isKeyHeld(4))
				{
					if(GameData.isKeyHeld(16))
					{
						removeInput(1);
						addInput(8);
					}
					else if(GameData.isKeyHeld(64))
					{
						removeInput(2);
						addInput(16);
					}
					else
					{
						addInput(4);
					}
				}

				if(GameData.isKeyHeld(2))
				{
					if(BitUtil.hasBits(inputOptions, 1))
					{
						addInput(1);
					}

					addInput(8);
				}

				if(GameData.isKeyHeld(8))
				{
					if(BitUtil.hasBits(inputOptions, 1))
					{
						addInput(2);
					}

					addInput(16);
				}

				if(GameData.isKeyHeld(33024))
				{
					addInput(32);
				}

				if(GameData.isKeyHeld(65568))
				{
					addInput(128);
				}

				if(GameData.isKeyHeld(1))
				{
					addInput(1048576);
				}

				if(GameData.isKeyHeld(13008))
				{
					addInput(256);
				}

				if(GameData.isKeyHeld(33024))
				{
					addInput(512);
				}

				if(GameData.isKeyHeld(16398))
				{
					addInput(64);
				}

				if(GameData.isKeyHeld(16398))
				{
					addInput(4096);
				}

				if(GameData.isKeyHeld(33664))
				{
					addInput(8192);
				}

				if(GameData.isKeyHeld(4242))
				{
					addInput(16384);
				}

				if(GameData.isKeyHeld(8776))
				{
					addInput(32768);
				}

				if(GameData.isKeyHeld(33664))
				{
					addInput(65536);
				}

				if(GameData.isKeyHeld(128))
				{
					addInput(131072);
				}

				if(GameData.isKeyHeld(512))
				{
					addInput(262144);
				}

				// Masked bits are dropped; game flag 1 or GameData.isInputBlocked drops all input.
				controllerInput = BitUtil.clearBits(controllerInput, inputMask);
				if(BitUtil.hasBits(GameData.gameFlags, 1) || GameData.isInputBlocked())
				{
					controllerInput = 0;
				}

				// A pending kill fires when respawnDelay counts down to 0.
				if(respawnDelay > 0 && --respawnDelay == 0)
				{
					this.kill();
					break;
				}

				// Out of health outside states 10, 11 and 23 restarts the level.
				if(playerState != 10 && playerState != 11 && playerState != 23 && GameData.getStat(3) <= 0)
				{
					Collision.restartLevel(this);
					break;
				}

				if(!isDead())
				{
					// Tile checks test 1 << tile against a mask of tile types; 98304 holds tiles
					// 15 and 16. Tile 15 starts a fall with the view fixed and kills 8 updates
					// later (keeping animation 19 or 36); tile 16 kills at once.
					int tile = this.cellTile(0, 2);
					int tileBit;
					if(BitUtil.hasBits(tileBit = 1 << tile, 98304))
					{
						if(tile == 15)
						{
							int anim = this.animId;
							GameFlow.setViewRect(BitUtil.viewLeft(), BitUtil.viewTop(), BitUtil.viewLeft() + 240, BitUtil.viewTop() + 268);
							this.startFallStep();
							if(anim == 19 || anim == 36)
							{
								this.setAnimation(anim);
							}

							respawnDelay = 8;
							break;
						}

						if(tile == 16)
						{
							this.kill();
						}

						break;
					}

					// 131072 is tile 17: under the feet it hurts and knocks back opposite the
					// facing; at the front edge at mid-height it hurts only.
					if(BitUtil.hasBits(tileBit, 131072) && !isPlayerInvulnerable())
					{
						this.takeHit(0, 0, 1, true);
						this.startKnockback(this.facingLeft ? 1 : -1, 9, 512, 3072, 0, 512);
						break;
					}

					if(BitUtil.hasBits(1 << this.cellTile(1, 1), 131072) && !isPlayerInvulnerable())
					{
						this.takeHit(0, 0, 1, true);
						break;
					}

					if(!isSubmerged() && !isClimbing())
					{
						// Water cells at mid-height while not rising start swimming: state 14,
						// submerged set after setState, the surface found by scanColumn, sinking
						// at 4 pixels an update.
						if(BitUtil.hasBits(1 << this.cellTile(0, 1), 15872) && this.motion[3] >= 0)
						{
							this.setState(14);
							submerged = true;
							Collision.scanColumn(this, this.posX, this.bounds[1], 8388608);
							this.motion[3] = 1024;
							break;
						}

						// 1048576 is tile 20: at mid-height while not rising it ends the checks
						// for this update.
						if(BitUtil.hasBits(1 << this.cellTile(0, 1), 1048576) && this.motion[3] >= 0)
						{
							break;
						}

						// Tile 21 (2097152) under the feet starts climbing unless
						// GameData.conveyorLeft is set.
						if(BitUtil.hasBits(1 << this.cellTile(0, 2), 2097152))
						{
							if(!GameData.conveyorLeft)
							{
								this.enterClimb();
								Collision.updateSlide(this, 0);
							}

							break;
						}

						// With input 32 next to a ladder the player snaps to its column's left
						// edge and climbs; the centre column beats the back edge, which beats the
						// front edge, because later tests overwrite snapX.
						if(isKeyDown(32))
						{
							int rightTile = this.cellTile(1, 2);
							int leftTile = this.cellTile(-1, 2);
							int centerTile = this.cellTile(0, 2);
							int snapX = this.posX;
							boolean found = false;
							if(BitUtil.hasBits(1 << rightTile, 2097152))
							{
								snapX = this.cellColumn(1) * 24;
								found = true;
							}

							if(BitUtil.hasBits(1 << leftTile, 2097152))
							{
								snapX = this.cellColumn(-1) * 24;
								found = true;
							}

							if(BitUtil.hasBits(1 << centerTile, 2097152))
							{
								snapX = this.cellColumn(0) * 24;
								found = true;
							}

							if(found)
							{
								this.applyMove(snapX - this.posX << 8, 0);
								this.enterClimb();
								Collision.updateSlide(this, -1);
							}
						}

						this.collisionBelow(0);
						int slope;
						// On slope codes 196611 and 196612 a player with no vertical move, not in
						// states 3, 8, 10, 11 or 23, starts sliding (state 8); 196611 is faster
						// (7680 against 6400) and also masks one direction input chosen by
						// conveyorLeft. Codes 65537 and 196610 facing the conveyor direction may
						// start a conveyor jump.
						if((slope = ActorLogic.slopeCode(this)) != 196611 && slope != 196612)
						{
							if((slope == 65537 || slope == 196610) && GameData.conveyorLeft == this.facingLeft
									&& Collision.tryConveyorJump(this, true, GameData.conveyorLeft))
							{
								break;
							}
						}
						else
						{
							if(moveDy == 0 && playerState != 8 && playerState != 3 && playerState != 23 && playerState != 11 && playerState != 10)
							{
								if(slope == 196611)
								{
									stateParams[0] = 64;
									stateParams[1] = 512;
									stateParams[2] = 7680;
								}
								else
								{
									stateParams[0] = 64;
									stateParams[1] = 512;
									stateParams[2] = 6400;
								}

								// A slide entered from state 5 gets a 10-update boost.
								if(playerState == 5)
								{
									slideBoostTime = 10;
								}
								else
								{
									slideBoostTime = 0;
								}

								this.setState(8);
							}

							if(slope == 196611)
							{
								if(GameData.conveyorLeft)
								{
									addInputMask(16);
								}
								else
								{
									addInputMask(8);
								}
							}
						}
					}
				}

				// Step 1 runs the update of the current player state.
				ActorLogic.updatePlayerState(this, playerState, 1);
				stateTicks++;
				break;
			}
			case 2:
			{
				switch(this.mode)
				{
					// Thrown: touching an actor consumes it and explodes; any tile or actor result
					// outside bits 0x40000 and 0x80000 explodes unless 0x200000 is set; 180 pixels
					// from the start also explodes.
					case 5:
						if(touchedActor != null)
						{
							Collision.consume(touchedActor);
							Collision.explode(this);
							touchedActor = null;
							break behavior;
						}

						if((moveResult & ~786432) != 0)
						{
							if((moveResult & 0x200000) == 0)
							{
								Collision.explode(this);
							}

							break behavior;
						}

						if(Math.abs(this.posX - this.savedPosX) >= 180)
						{
							Collision.explode(this);
						}

						break behavior;
					case 6:
						break behavior;
					// Homing: moves towards the player at up to 12 pixels an update per axis,
					// taking the exact remainder when closer, and is collected on touch.
					case 7:
						if(this.posX > GameData.playerRef.posX)
						{
							int distance = this.posX - GameData.playerRef.posX << 8;
							this.motion[2] = -Math.min(3072, distance);
						}
						else
						{
							int distance = GameData.playerRef.posX - this.posX << 8;
							this.motion[2] = Math.min(3072, distance);
						}

						if(this.posY > GameData.playerRef.posY)
						{
							int distance = this.posY - GameData.playerRef.posY << 8;
							this.motion[3] = -Math.min(3072, distance);
						}
						else
						{
							int distance = GameData.playerRef.posY - this.posY << 8;
							this.motion[3] = Math.min(3072, distance);
						}

						this.collectPickup(true);
						break behavior;
					// Once its animation ends it pops 15 pixels sideways (left for animation 1)
					// and 5 down, then falls with the ground probe in mode 18.
					case 9:
						if(this.isIdle())
						{
							int pushX;
							if(this.animId == 1)
							{
								pushX = -3840;
							}
							else
							{
								pushX = 3840;
							}

							this.applyMove(pushX, 1280);
							this.setAnimation(3);
							this.allocMotion();
							this.moveFlags = 0x1000000 | 1;
							this.mode = 18;
						}

						break behavior;
					case 18:
						break;
					// Carried: flies to 85 pixels above the player at up to 6 pixels an update;
					// once there it becomes the player's linked actor (player animation 59) and
					// returns to mode 2.
					case 19:
					{
						if(this.posX > GameData.playerRef.posX)
						{
							int distance = this.posX - GameData.playerRef.posX << 8;
							this.motion[2] = -Math.min(1536, distance);
						}
						else
						{
							int distance = GameData.playerRef.posX - this.posX << 8;
							this.motion[2] = Math.min(1536, distance);
						}

						int targetY = GameData.playerRef.posY - 85;
						if(this.posY > targetY)
						{
							int distance = this.posY - targetY << 8;
							this.motion[3] = -Math.min(1536, distance);
						}
						else
						{
							int distance = targetY - this.posY << 8;
							this.motion[3] = Math.min(1536, distance);
						}

						if(this.motion[2] == 0 && this.motion[3] == 0)
						{
							this.stop();
							GameData.playerRef.linkedActor = this;
							GameData.playerRef.setAnimation(59);
							this.mode = 2;
						}

						break behavior;
					}
					// Launch: steps along launchPath beside the player and is released after
					// hitLimit steps (4 from startLaunch) or at the last pair of the path.
					case 24:
					{
						this.hitCount++;
						int offsetX = launchPath[this.hitCount << 1];
						int offsetY = launchPath[(this.hitCount << 1) + 1];
						this.moveTo(GameData.playerRef.posX + (GameData.playerRef.facingLeft ? -offsetX : offsetX) << 8, GameData.playerRef.posY + offsetY << 8);
						if(this.hitCount < this.hitLimit && this.hitCount < (launchPath.length >> 1) - 1)
						{
							break behavior;
						}

						int launchKind = this.launchMode;
						int direction = this.waitTicks;
						int targetX = this.launchX;
						int targetY = this.launchY;
						this.flags = BitUtil.clearBits(this.flags, 512);
						// Kind 1 throws straight at 20 pixels an update; kind 2 aims at (launchX,
						// launchY) over |dx| / 20 + 1 updates. Example: a target 100 right and 40
						// down gives 6 steps, velocity 25600 / 6 = 4266 and 10240 / 6 = 1706.
						// Other kinds drop it on the player and move the focus there.
						if(launchKind == 1)
						{
							this.setRange(-5120, 5120);
							this.motion[2] = direction == -1 ? -5120 : 5120;
							this.moveFlags = 0x1000000 | 2 | 4 | 0x200;
							this.mode = 5;
							this.savedPosX = this.posX;
							this.flags = BitUtil.setBits(this.flags, 131072);
						}
						else if(launchKind == 2)
						{
							this.setRange(-10000, 10000);
							this.setVerticalRange(-10000, 10000);
							int steps = Math.abs(targetX - this.posX) / 20 + 1;
							this.motion[2] = (targetX - this.posX << 8) / steps;
							this.motion[3] = (targetY - this.posY << 8) / steps;
							this.moveFlags = 0x1000000 | 2 | 4 | 0x200;
							this.mode = 5;
							this.savedPosX = this.posX;
							this.flags = BitUtil.setBits(this.flags, 131072);
						}
						else
						{
							this.moveTo(GameData.playerRef.posX << 8, GameData.playerRef.posY << 8);
							GameData.focusX = this.posX;
							GameData.focusY = this.posY;
						}

						this.moveFlags = BitUtil.setBits(this.moveFlags, 512);
						break behavior;
					}
					// Removed once its collect animation ends.
					case 25:
						if(this.isIdle())
						{
							GameFlow.removeEntity(this, true);
						}

						break behavior;
					// Gets physics with the ground probe and falls (mode 28).
					case 27:
						if(this.motion == null)
						{
							this.allocMotion();
						}

						this.moveFlags = 0x1000000 | 1;
						this.mode = 28;
						break behavior;
					// Keeps falling while no downward stop was reported and it is near the screen;
					// then it stops and returns to mode 2. Type 7 explodes at that point, and
					// pendingRemoval removes it.
					case 28:
						if(!isInAir() && this.visibility <= 1)
						{
							break;
						}

						this.stop();
						this.mode = 2;
						this.moveFlags = BitUtil.clearBits(this.moveFlags, 1);
						if(this.type == 7)
						{
							Collision.explode(this);
							break behavior;
						}

						if(this.pendingRemoval)
						{
							GameFlow.removeEntity(this, true);
						}

						break;
					// Thrown by the player: touching an actor consumes it, moves onto it, shakes
					// and locks the camera and spawns type 8 60 pixels above; otherwise it
					// explodes like mode 5 and clears GameData.thrownActor.
					case 36:
						if(touchedActor != null)
						{
							Collision.consume(touchedActor);
							this.stop();
							this.moveTo(touchedActor.posX << 8, touchedActor.posY << 8);
							this.mode = 41;
							this.setAnimation(7);
							GameData.cameraShake = true;
							GameData.cameraLocked = true;
							ActorLogic.createActor(8, this.posX, this.posY - 60).facingLeft = this.facingLeft;
							break behavior;
						}

						if((moveResult & ~786432) != 0)
						{
							if((moveResult & 0x200000) == 0)
							{
								GameData.thrownActor = null;
								Collision.explode(this);
							}

							break behavior;
						}

						if(Math.abs(this.posX - this.savedPosX) >= 180)
						{
							GameData.thrownActor = null;
							Collision.explode(this);
						}

						break behavior;
					// Bouncing: walls reverse x at 1958; floors add a hit and bounce back with a
					// speed that depends on the hit count; after 10 floor hits it loses collision
					// while falling.
					case 40:
						if(BitUtil.hasBits(moveResult, 4))
						{
							if(this.motion[2] > 0)
							{
								this.motion[2] = -1958;
							}
							else
							{
								this.motion[2] = 1958;
							}
						}

						if(BitUtil.hasBits(moveResult, 8))
						{
							this.hitCount++;
							int bounce = -3622 + this.hitCount * BitUtil.mulFixed(76, -3622);
							if(this.motion[3] > 0)
							{
								this.motion[3] = bounce;
							}
							else
							{
								this.motion[3] = -bounce;
							}

							this.setVerticalRange(-10240, 10240);
						}

						if(this.hitCount >= 10 && this.motion[3] > 0)
						{
							this.disableCollision();
							break behavior;
						}

						this.collectPickup(true);
						break behavior;
					// Once animation 5 ends it is thrown forward at 20 pixels an update and
					// becomes GameData.thrownActor in mode 36.
					case 42:
						if(this.animId == 5 && this.isIdle())
						{
							this.setRange(-5120, 5120);
							this.motion[2] = this.facingLeft ? -5120 : 5120;
							this.moveFlags = 0x1000000 | 2 | 4 | 0x200;
							this.savedPosX = this.posX;
							GameData.thrownActor = this;
							this.mode = 36;
							this.setAnimation(8);
						}

						break behavior;
					// Frame event 32 removes run-time spawned ones (kind >= 9999); otherwise flag
					// 131072 is cleared and it is collected on touch unless in hitstun (mode 8).
					default:
						if(hasFrameEvent(32) && this.kind >= 9999)
						{
							GameFlow.removeEntity(this, true);
							break behavior;
						}

						this.flags = BitUtil.clearBits(this.flags, 131072);
						if(this.mode != 8)
						{
							this.collectPickup(true);
						}

						break behavior;
				}

				// Modes that leave only the inner switch (18 and 28) are collected here on touch.
				this.collectPickup(true);
				break;
			}
			// Effects from becomeEffect are removed once their animation ends.
			case 3:
				if(this.isIdle())
				{
					GameFlow.removeEntity(this, true);
				}
				break;
			// A switch block fills its cells with tile 38 in layer 2 on its first update, and is
			// removed once its opening animation in mode 6 ends.
			case 4:
				if(this.mode == 0)
				{
					this.mode = 2;
					MenuScreen.fillTileRegion(2, 38, this.bounds);
					break;
				}

				if(this.mode == 6 && this.isIdle())
				{
					GameFlow.removeEntity(this, true);
				}
				break;
			case 6:
				ActorLogic.updateEnemy(this);
				break;
			case 8:
				ActorLogic.updatePlatform(this);
				break;
			case 9:
				this.updateLift();
				break;
			case 10:
				ActorLogic.updateTriggerZone(this);
				break;
			case 11:
				if(this.isIdle())
				{
					this.subtype = this.vars[4];
					this.disableCollision();
				}
				break;
			case 12:
				ActorLogic.updateChase(this);
				break;
			case 15:
			case 18:
			case 26:
			case 54:
			case 70:
			case 73:
			case 82:
			case 84:
			case 85:
			case 86:
				ActorLogic.updateProjectile(this);
				break;
			case 17:
				ActorLogic.updatePathMover(this);
				break;
			case 37:
				ActorLogic.updateItemBox(this);
				break;
			case 38:
				ActorLogic.updateSlideZone(this);
				break;
			case 44:
				ActorLogic.updateCannon(this);
				break;
			case 45:
				ActorLogic.updateHarvestZone(this);
				break;
			case 46:
				ActorLogic.updateSpawner(this);
				break;
			case 52:
				ActorLogic.updateCircling(this);
				break;
			case 57:
				ActorLogic.updateRoller(this);
				break;
			case 61:
				ActorLogic.updateZipline(this);
				break;
			case 64:
				ActorLogic.updateBouncer(this);
				break;
			case 71:
				ActorLogic.updateFlyer(this);
				break;
			case 74:
				ActorLogic.updateCheckpoint(this);
				break;
			case 75:
				ActorLogic.updateMonkeyBar(this);
				break;
			// Floor strips (94, 96 to 99) kill the player whose feet are inside their width and
			// within 5 pixels of their top edge, then fall through to the stage-6 behaviour below.
			case 94:
			case 96:
			case 97:
			case 98:
			case 99:
				if(GameData.playerRef.posX < this.bounds[2] && GameData.playerRef.posX > this.bounds[0] && GameData.playerRef.posY > this.bounds[1] - 5
						&& GameData.playerRef.posY < this.bounds[1] + 5)
				{
					Collision.kill(GameData.playerRef, 99);
				}
			case 95:
			{
				if(GameData.stageNumber == 6)
				{
					switch(this.animId)
					{
						// Helper: starts walking left at 8 pixels an update once its intro ends.
						case 1:
							if(this.isIdle())
							{
								this.motion[2] = -2048;
								this.setRange(-2048, 2048);
								this.setAnimation(2);
							}
							break;
						// Walks, stops for the boss's throw within 96 pixels of x 375, turns at
						// the view edges, and starts its own throw (animation 6) when the clock in
						// milliseconds modulo 99 is below 3.
						case 2:
							this.applyMove(this.motion[2], this.motion[3]);
							if(Math.abs(375 - this.posX) < 96 && bossThrowing)
							{
								this.motion[2] = 0;
								this.motion[3] = 0;
								this.setAnimation(3);
							}
							else if(this.posX < GameData.cameraX - 120 || this.posX > GameData.cameraX + 120)
							{
								this.applyMove((this.facingLeft ? GameData.cameraX + 120 - this.posX : GameData.cameraX - 120 - this.posX) << 8, 0);
								this.facingLeft = !this.facingLeft;
								this.motion[2] = -this.motion[2];
							}

							if(System.currentTimeMillis() % 99L < 3L && !bossThrowing)
							{
								this.setAnimation(6);
							}
							break;
						case 3:
							if(this.isIdle())
							{
								this.setAnimation(0);
								bossThrowing = false;
								this.facingLeft = false;
							}
							break;
						// Spawns a falling prop (type 60, subtype 96) 34 pixels ahead, falling at
						// 4 pixels an update up to 7.
						case 6:
							if(this.isIdle())
							{
								this.setAnimation(2);
								bossThrowing = true;
								Actor prop = spawnBossProp(60, this.posX + (this.facingLeft ? -34 : 34), this.posY + 27, 7, 160, this.facingLeft, -11, -11, 22, 22);
								prop.subtype = 96;
								prop.motion[3] = 1024;
								prop.setVerticalRange(0, 1792);
							}
							break;
						// Falls until supported, snaps down to its 24-pixel row, and shows
						// animation 8, which hurts once on touch.
						case 7:
							this.applyMove(this.motion[2], this.motion[3]);
							if(!this.isUnsupported() && this.motion[3] != 0)
							{
								this.motion[3] = 0;
								this.applyMove(0, this.posY / 24 * 24 - this.posY << 8);
								this.setAnimation(8);
							}
							break;
						case 8:
							if(rectsOverlap(this.bounds, GameData.playerRef.bounds) && playerState != 10 && bossHealth > 0)
							{
								GameData.playerRef.damage(this, 1, false);
								GameFlow.removeEntity(this, true);
								break;
							}

							if(this.isIdle())
							{
								GameFlow.removeEntity(this, true);
							}
							break;
						// Boss idle. While isUnsupported: the first time it records home, closes
						// the arena walls at x 375, y 257 and marks the boss active; then it
						// starts a pending summon in phase 1, waits while a summon is still
						// acting, calls the helper when a summon exists without one, or else rises
						// (30) facing the player's side.
						case 11:
						{
							if(this.isUnsupported())
							{
								if(bossHomeX == 0 && bossHomeY == 0)
								{
									bossHomeX = this.posX;
									bossHomeY = this.posY;
									bossWall[0] = 375;
									bossWall[1] = 257;
									GameData.bossActive = true;
									placeBossWalls(bossWall[0], bossWall[1], true);
								}

								if(bossSummonKind > -1)
								{
									if(bossHits <= 2)
									{
										this.setAnimation(19);
									}
									break;
								}

								if(bossSummon != null && bossSummon.mode != 1)
								{
									break;
								}

								if(bossSummon != null && bossHelper == null)
								{
									this.setAnimation(19);
									bossSummonKind = 1;
									break;
								}

								if((bossHits <= 2 || bossHits >= 6) && bossHelper != null && !bossThrowing && bossHelper.animId != 2)
								{
									bossHelper.setAnimation(1);
								}

								this.setAnimation(30);
								this.facingLeft = GameData.playerRef.posX >= GameData.cameraX;
								break;
							}

							// Otherwise it attacks: in phase 2 (3 to 5 hits) with the floor strip
							// from 20, else with the throw chain from 13.
							bossAttackCount = 0;
							if(bossHits > 2 && bossHits < 6)
							{
								this.setAnimation(20);
								break;
							}

							this.setAnimation(13);
							break;
						}
						// Contact with the player's clip box hurts the player; a player in state
						// 12 or 16 overlapping the boss lands a hit instead, lowering bossHealth,
						// raising bossHits and playing 27.
						case 13:
						case 14:
						case 15:
						case 38:
							this.checkPlayerAttack();
							if(rectsOverlap(this.bounds, GameData.playerRef.bounds) && (playerState == 12 || playerState == 16))
							{
								if(playerState == 12)
								{
									GameData.playerRef.setState(12);
								}
								else
								{
									GameData.playerRef.setState(0);
								}

								GameData.resetInput();
								this.setAnimation(27);
								bossHealth--;
								bossHits++;
							}

							// Chain 13, 14, 15 (throws prop 61 at 12 pixels an update), 38; after
							// three attacks in phase 1 it rises to summon, alternating kinds 0 and
							// 2, and in phase 3 after three attacks it charges (16).
							if(this.isIdle())
							{
								if(this.animId == 13)
								{
									this.setAnimation(14);
									break;
								}

								if(this.animId == 14)
								{
									this.setAnimation(15);
									Actor prop = spawnBossProp(61, this.posX, this.posY - 15, 34, 160, this.facingLeft, -8, -4, 24, 12);
									prop.subtype = 97;
									prop.motion[2] = this.facingLeft ? 3072 : -3072;
									prop.setRange(-3072, 3072);
									break;
								}

								if(this.animId == 15)
								{
									this.setAnimation(38);
									break;
								}

								if(++bossAttackCount > 2 && bossHits <= 2)
								{
									this.setAnimation(30);
									if(bossLastSummon != 2 && bossLastSummon != -1)
									{
										bossSummonKind = 2;
										break;
									}

									bossSummonKind = 0;
									break;
								}

								if(bossHits >= 6 && bossAttackCount > 2)
								{
									this.setAnimation(16);
									bossAttackCount = 0;
									break;
								}

								if(bossHits <= 2)
								{
									this.setAnimation(13);
								}
							}
							break;
						// Charges at 15 pixels an update, hurting on touch; then in phases 1 and 2
						// it flies home (phaseState 3 ends the strip), or in phase 3 attacks
						// again, turning round.
						case 16:
							if(this.isIdle())
							{
								this.setAnimation(17);
								this.motion[2] = this.facingLeft ? 3840 : -3840;
								this.setRange(-3840, 3840);
							}
							break;
						case 17:
							if(rectsOverlap(this.bounds, GameData.playerRef.bounds) && playerState != 10)
							{
								GameData.playerRef.damage(this, 1, false);
							}

							if(this.isIdle())
							{
								this.motion[2] = 0;
								this.setAnimation(18);
							}

							this.applyMove(this.motion[2], this.motion[3]);
							break;
						case 18:
							if(this.isIdle())
							{
								if(bossHits < 6)
								{
									this.setAnimation(30);
									bossReturning = true;
									phaseState = 3;
								}
								else
								{
									this.setAnimation(13);
								}

								this.facingLeft = !this.facingLeft;
							}
							break;
						// Summons: kind 0 spawns type 53, kind 2 type 46, at x 400 or 600 by the
						// player's side of the camera; kind 1 spawns the helper (type 59) at 437
						// walking left. The kind is then recorded and the pending kind cleared.
						case 19:
							if(this.isIdle())
							{
								if(bossSummonKind == 0)
								{
									bossSummon = null;
									(bossSummon = spawnBossProp(53, GameData.playerRef.posX > GameData.cameraX ? 400 : 600, 380, 0, 160, GameData.playerRef.posX > GameData.cameraX, -90,
											-110, 120, 220)).subtype = 6;
									bossSummon.setArg(0, GameData.playerRef.posX > GameData.cameraX ? 22 : 23);
									bossSummon.stop();
								}
								else if(bossSummonKind == 2)
								{
									bossSummon = null;
									(bossSummon = spawnBossProp(46, GameData.playerRef.posX > GameData.cameraX ? 400 : 600, 380, 0, 160, GameData.playerRef.posX > GameData.cameraX, -60,
											-30, 80, 30)).subtype = 6;
									bossSummon.setArg(0, GameData.playerRef.posX > GameData.cameraX ? 22 : 23);
									bossSummon.stop();
								}
								else if(bossSummonKind == 1)
								{
									(bossHelper = spawnBossProp(59, 437, 380, 2, 160, false, -50, -30, 70, 70)).subtype = 95;
									bossHelper.stop();
									bossHelper.motion[2] = -3072;
									bossHelper.setRange(-3072, 3072);
								}

								if(bossSummonKind == 1)
								{
									this.setAnimation(30);
								}
								else
								{
									// After a summon of kind 0 or 2 it aims at the player and
									// throws a bomb (35).
									this.facingLeft = GameData.playerRef.posX > GameData.cameraX;
									bossAim[0] = GameData.playerRef.posX;
									bossAim[1] = GameData.playerRef.posY;
									this.setAnimation(35);
								}

								bossLastSummon = bossSummonKind;
								bossSummonKind = -1;
							}
							break;
						// Floor strip: after 20 and 22 it aims at the player's x and spawns the
						// strip (type 63, subtype 99) there, with phaseState 0.
						case 20:
						case 22:
							this.checkPlayerAttack();
							if(rectsOverlap(this.bounds, GameData.playerRef.bounds) && (playerState == 12 || playerState == 16))
							{
								if(playerState == 12)
								{
									GameData.playerRef.setState(12);
								}
								else
								{
									GameData.playerRef.setState(0);
								}

								GameData.resetInput();
								this.setAnimation(27);
								bossHealth--;
								bossHits++;
							}

							if(this.isIdle())
							{
								if(this.animId == 20)
								{
									this.setAnimation(22);
									break;
								}

								bossAim[0] = GameData.playerRef.posX;
								bossAim[1] = this.posY;
								this.setAnimation(23);
								phaseState = 0;
								spawnBossProp(63, bossAim[0], bossAim[1], 39, 160, this.facingLeft, -20, -8, 40, 16).subtype = 99;
							}
							break;
						// Waits for the strip to arm (phaseState 1), then charges.
						case 23:
							if(this.isIdle() && phaseState == 1)
							{
								this.setAnimation(16);
							}
							break;
						// Hurt (27 to 29): from phase 2 on it steps the animation id on to 29
						// before rising; in phase 1 it rises to summon next.
						case 27:
						case 28:
						case 29:
							this.checkPlayerAttack();
							if(this.isIdle())
							{
								if(bossHits > 2 && this.animId < 29)
								{
									this.animId++;
									break;
								}

								this.setAnimation(30);
								if(bossHits <= 2)
								{
									if(bossLastSummon != 2 && bossLastSummon != -1)
									{
										bossSummonKind = 2;
										break;
									}

									bossSummonKind = 0;
								}
							}
							break;
						// Rises at 12 pixels an update.
						case 30:
							if(this.isIdle())
							{
								this.motion[3] = -3072;
								this.setVerticalRange(0, 6144);
								this.setAnimation(31);
							}
							break;
						// Once still it dives towards its facing side or, when returning, flies
						// back; each axis snaps to home within 12 pixels, and animation 33 plays
						// when home.
						case 31:
							if(this.isIdle() && this.motion[2] == 0 && this.motion[3] == 0)
							{
								if(!bossReturning)
								{
									this.motion[2] = this.facingLeft ? -3072 : 3072;
									this.motion[3] = 3072;
									this.setAnimation(32);
								}
								else
								{
									this.motion[2] = this.facingLeft ? 3072 : -3072;
									this.motion[3] = -3072;
								}

								this.setRange(-3072, 3072);
								this.setVerticalRange(-3072, 3072);
							}

							this.applyMove(this.motion[2], this.motion[3]);
							if(bossReturning)
							{
								if(Math.abs(this.posX - bossHomeX) < 12)
								{
									this.motion[2] = 0;
									this.applyMove(bossHomeX - this.posX << 8, 0);
								}

								if(Math.abs(this.posY - bossHomeY) < 12)
								{
									this.motion[3] = 0;
									this.applyMove(0, bossHomeY - this.posY << 8);
								}

								if(this.posX == bossHomeX && this.posY == bossHomeY)
								{
									this.setAnimation(33);
								}
							}
							break;
						// Lands snapped to its row.
						case 32:
							if(!this.isUnsupported())
							{
								this.motion[3] = 0;
								this.motion[2] = 0;
								this.applyMove(0, this.posY / 24 * 24 - this.posY << 8);
								this.setAnimation(33);
								break;
							}

							this.applyMove(this.motion[2], this.motion[3]);
							break;
						// After landing it idles again, switching between diving and returning.
						case 33:
							this.checkPlayerAttack();
							if(this.isIdle())
							{
								this.setAnimation(11);
								bossReturning = !bossReturning;
							}
							break;
						// Thrown prop 61: hurts once, and leaves when wholly outside the view.
						case 34:
							if(rectsOverlap(this.bounds, GameData.playerRef.bounds) && playerState != 10)
							{
								GameData.playerRef.damage(this, 1, false);
								GameFlow.removeEntity(this, true);
								break;
							}

							if(this.bounds[0] <= GameData.cameraX + 120 && this.bounds[2] >= GameData.cameraX - 120)
							{
								break;
							}

							GameFlow.removeEntity(this, true);
							break;
						// Throws a bomb (type 62, subtype 98) from 48 pixels up at 4 pixels an
						// update on each axis.
						case 35:
							if(this.isIdle())
							{
								this.setAnimation(36);
								(bossProjectile = spawnBossProp(62, this.posX, this.posY - 48, 37, 160, this.facingLeft, -11, -11, 22, 22)).subtype = 98;
								bossProjectile.motion[2] = this.facingLeft ? 1024 : -1024;
								bossProjectile.motion[3] = 1024;
								bossProjectile.setRange(-1024, 1024);
								bossProjectile.setVerticalRange(0, 1792);
							}
							break;
						case 36:
							if(this.isIdle())
							{
								this.setAnimation(11);
							}
							break;
						// Bomb: stops over the aim x within 12 pixels, lands on its row, and
						// explodes (45) once still.
						case 37:
							if(Math.abs(bossAim[0] - this.posX) <= 12 && this.motion[2] != 0)
							{
								this.motion[2] = 0;
								this.applyMove(bossAim[0] - this.posX << 8, 0);
							}

							if(!this.isUnsupported() && this.motion[3] != 0)
							{
								this.motion[3] = 0;
								this.applyMove(0, this.posY / 24 * 24 - this.posY << 8);
							}

							if(this.motion[2] == 0 && this.motion[3] == 0 && this.isIdle())
							{
								this.setAnimation(45);
								break;
							}

							this.applyMove(this.motion[2], this.motion[3]);
							break;
						// The strip arms (40) and sets phaseState 1; a player touch sets 2, and
						// phaseState 3 removes it.
						case 39:
							if(this.isIdle())
							{
								this.setAnimation(40);
								phaseState = 1;
							}
							break;
						case 40:
							if(rectsOverlap(this.bounds, GameData.playerRef.bounds) && phaseState == 1)
							{
								phaseState = 2;
							}

							if(phaseState == 3)
							{
								GameFlow.removeEntity(this, true);
								phaseState = -1;
							}
							break;
						// Defeat: opens the walls, runs the event for code extra[5] from its start
						// and removes the boss.
						case 43:
						{
							placeBossWalls(bossWall[0], bossWall[1], false);
							int event;
							GameData.rewindEvent(event = GameData.eventForCode(this.readShort(5)));
							GameData.runEvent(event);
							GameFlow.removeEntity(this, true);
							break;
						}
						// The explosion hurts on touch and frees bossProjectile when done.
						case 45:
							if(rectsOverlap(this.bounds, GameData.playerRef.bounds) && playerState != 10)
							{
								GameData.playerRef.damage(this, 1, false);
							}

							if(this.isIdle())
							{
								GameFlow.removeEntity(this, true);
								bossProjectile = null;
							}
							break;
						default:
							break;
					}

					// The boss (type 58) is held 24 pixels inside the view edges; at 0 health it
					// plays the defeat animation and the player returns to state 0.
					if(this.type == 58)
					{
						if(this.posX < GameData.cameraX - 120 + 24 && this.motion[2] < 0)
						{
							this.motion[2] = 0;
							this.applyMove(GameData.cameraX - 120 + 24 - this.posX << 8, 0);
						}

						if(this.posX > GameData.cameraX + 120 - 24 && this.motion[2] > 0)
						{
							this.motion[2] = 0;
							this.applyMove(GameData.cameraX + 120 - 24 - this.posX << 8, 0);
						}

						if(bossHealth <= 0)
						{
							this.setAnimation(43);
							GameData.playerRef.setState(0);
						}
					}
				}
				break;
			}
			// A 45 by 5 strip centred on posX; while nothing is linked, extra[4] falls by
			// ANGLE_STEP_QUARTER each update down to 0 and drawArg grows by scrollFactor times
			// what is left.
			case 101:
			{
				this.bounds[0] = (short)(this.posX - 22);
				this.bounds[1] = (short)(this.posY - 3);
				this.bounds[2] = (short)(this.bounds[0] + 45);
				this.bounds[3] = (short)(this.bounds[1] + 5);
				if(this.linkedActor == null)
				{
					int remaining;
					if((remaining = this.readShort(4) - ANGLE_STEP_QUARTER) < 0)
					{
						remaining = 0;
					}

					if(remaining != 0)
					{
						this.drawArg += scrollFactor * remaining;
					}

					this.setArg(4, remaining);
				}
				break;
			}
			default:
				break;
		}

		if(this.facingLeft)
		{
			this.drawFlags = BitUtil.setBits(this.drawFlags, 1);
		}
		else
		{
			this.drawFlags = BitUtil.clearBits(this.drawFlags, 1);
		}

		// The linked actor takes this facing when this is a moving platform or no ground-probe bit
		// is set, unless flag 67108864.
		if(this.linkedActor != null && (this.subtype == 8 || !BitUtil.hasBits(moveResult, 1)) && !BitUtil.hasBits(this.flags, 67108864))
		{
			this.linkedActor.setFacing(this.facingLeft);
		}
	}

	public final void setFacing(boolean left)
	{
		this.setFacingLeft(left);
		if(left)
		{
			this.drawFlags |= 1;
			return;
		}

		this.drawFlags &= ~1;
	}

	/**
	 * Hurts the player by 1 unless invulnerable, with sound 8 and a knockback away from source: 8
	 * pixels an update sideways slowing by 0.5, 16 up under gravity of 2 pixels per update, for 9
	 * updates.
	 */
	public static void strikePlayer(Actor source, int unused)
	{
		if(!isPlayerInvulnerable())
		{
			applyDamage(1, 15);
			GameData.playSound(8);
			int direction = GameData.playerRef.posX < source.posX ? -1 : 1;
			GameData.playerRef.startKnockback(direction, 9, 2048, 4096, 128, 512);
		}
	}

	/**
	 * Strikes the player when the player's clip box overlaps this actor's bounds.
	 */
	public final void checkPlayerAttack()
	{
		if(GameData.playerRef.clipBounds != null && rectsOverlap(this.bounds, GameData.playerRef.clipBounds))
		{
			strikePlayer(this, 1);
		}
	}

	/**
	 * Makes this actor the active checkpoint: the player (subtype 0) saves a spawn on the floor
	 * below it, then the game state, room rect and camera are saved and every switch slot returns
	 * to its reset value with state 0 (switchOffsets holds one entry more than there are slots).
	 */
	final void recordCheckpoint()
	{
		activeActor = this;
		if(this.subtype == 0)
		{
			int floorY = Collision.scanColumn(this, this.posX, this.posY, 8);
			this.saveSpawn(this.posX, floorY, 0);
		}

		GameData.saveCheckpoint();
		System.arraycopy(GameData.viewBounds, 0, GameData.savedRoomRect, 0, 4);
		GameData.checkpointCameraX = GameData.cameraX;
		GameData.checkpointCameraY = GameData.camY;
		int count = GameData.switchOffsets.length - 1;
		for(int i = 0; i < count; ++i)
		{
			int index = GameData.switchOffsets[i] + 6;
			GameData.mapData[index] = (short)GameFlow.resetSwitch(i, GameData.mapData[index]);
			GameData.switchStates[i] = 0;
		}
	}

	/**
	 * A switch slot is active while its switch is in the level and has not been switched on since
	 * the last checkpoint.
	 */
	static boolean isActive(int slot)
	{
		return slot >= 0 && slot < GameData.switchOffsets.length - 1 && GameData.switchStates[slot] == 0;
	}

	/**
	 * Switches a slot on. Its block, the record at switchOffsets[slot], opens the way a press opens
	 * it: the open animation (extra[1]), then its cells are cleared and it goes once idle.
	 */
	static void activate(int slot)
	{
		GameData.switchStates[slot] = 1;
		// The block is found by the id in field 1 of its map record; it opens only if it is a
		// closed switch block (subtype 4, mode 2).
		int index = GameFlow.findEntitySlot(GameData.mapData[GameData.switchOffsets[slot] + 1]);
		Actor block;
		if(index >= 0 && (block = GameData.actors[index]).subtype == 4 && block.mode == 2)
		{
			block.setAnimation(block.readShort(1));
			block.mode = 6;
			MenuScreen.fillTileRegion(2, -1, block.bounds);
		}
	}

	public final void react()
	{
		this.mode = 6;
	}

	/**
	 * Example: high 0x12000000 and low 0x345 give 0x12000345.
	 */
	final void setPersistId(int high, int low)
	{
		this.persistId = high & ~0xffffff | low & 0xffffff;
	}

	final boolean isSpecialPickup()
	{
		if(this.subtype == 2)
		{
			return this.readTypeData(12) == 5;
		}

		return false;
	}

	final boolean isVehicle()
	{
		return this.type == 59 || this.type == 58;
	}

	public final boolean canSee(Actor other)
	{
		return rectsOverlap(this.clipBounds, other.bounds);
	}

	public final boolean boundsHit(Actor other)
	{
		return rectsOverlap(this.bounds, other.bounds);
	}

	public final void pause(int ticks)
	{
		if(ticks > 0)
		{
			this.countdown = ticks;
			this.mode = 5;
		}
	}

	public final void pickRoute()
	{
		this.mode = isValidNode(this.slot) ? 3 : 2;
	}

	/**
	 * Sets acceleration and per-axis limits along the unit vector to the target, in 8-bit fixed
	 * point. Example: dx 30, dy 40 gives distance 50 and direction (153, 204); acceleration 256
	 * gives (153, 204), maxSpeed 1024 limits of 612 and 816. At the target it only stops.
	 */
	public final void moveToward(int targetX, int targetY, int acceleration, int maxSpeed)
	{
		int dx = targetX - this.posX;
		int dy = targetY - this.posY;
		int distanceSquared = dx * dx + dy * dy;
		this.stop();
		if(distanceSquared == 0)
		{
			return;
		}

		int distance = GameData.sqrt(distanceSquared);
		int dirX = (dx << 8) / distance;
		int dirY = (dy << 8) / distance;
		this.motion[0] = acceleration * dirX >> 8;
		this.motion[1] = acceleration * dirY >> 8;
		int limitX = Math.abs(maxSpeed * dirX >> 8);
		int limitY = Math.abs(maxSpeed * dirY >> 8);
		this.setRange(-limitX, limitX);
		this.setVerticalRange(-limitY, limitY);
	}

	/**
	 * Actors without a data buffer die on any hit.
	 */
	public final boolean damage(int amount)
	{
		if(this.dataBuf != null)
		{
			this.dataBuf[2] -= amount;
			return this.dataBuf[2] <= 0;
		}

		return true;
	}

	/**
	 * extra[index] of -1 means no event; an event is rewound so it runs from its start.
	 */
	public final boolean triggerEvent(int index)
	{
		if(GameData.eventsEnabled)
		{
			short event;
			if((event = this.readShort(index)) != -1)
			{
				GameData.rewindEvent(event);
				GameData.runEvent(event);
				return true;
			}

			return false;
		}

		return false;
	}

	/**
	 * Stores the launch parameters, resets input and enters mode 24.
	 */
	public final void startLaunch(int launchMode, int direction, int targetX, int targetY, int unused)
	{
		this.launchMode = launchMode;
		this.waitTicks = direction;
		this.launchX = targetX;
		this.launchY = targetY;
		this.hitCount = 0;
		this.hitLimit = 4;
		GameData.resetInput();
		this.mode = 24;
	}

	/**
	 * Gives the pickup's reward when the player touches it (or at once with requireTouch false),
	 * then removes it, turns it into an effect, starts its respawn or sends it flying, by its kind
	 * (type-data field 12) and option bits (extra[1]).
	 */
	public final void collectPickup(boolean requireTouch)
	{
		copyRect(GameData.playerRef.bounds, playerRect);
		// For type 0 only the 63 pixels above the player's feet count.
		if(this.type == 0)
		{
			playerRect[1] = (short)(playerRect[3] - 63);
		}

		// extra[0] of 0 is an empty pickup and gives nothing.
		if(this.extra != null && this.extra[0] == 0)
		{
			return;
		}

		if(!requireTouch || rectsOverlap(this.bounds, playerRect))
		{
			int pickupKind = this.readTypeData(12);
			short options = this.readShort(1);
			// Kind 7 touched starts being carried (mode 19, player state 19).
			if(pickupKind == 7 && requireTouch)
			{
				this.allocMotion();
				this.setRange(-1536, 1536);
				this.setVerticalRange(-1536, 1536);
				this.setAnimation(1);
				this.mode = 19;
				GameData.playerRef.setState(19);
				GameData.playerRef.setAnimation(0);
				return;
			}

			// Option 4 gives kind 1 and sets the persistent flag instead of the pickup's own kind.
			if(BitUtil.hasBits(options, 4))
			{
				GameFlow.setNibbleFlag(this.persistId, 1, true);
				Collision.grantPickup(1, options);
			}
			else
			{
				Collision.grantPickup(pickupKind, options);
			}

			// Kind 4 hurts the player only while lying still: not launched, thrown, falling or
			// ridden.
			if(pickupKind == 4)
			{
				if(this.mode != 24 && this.mode != 5 && this.mode != 27 && this.mode != 28 && !GameFlow.isRiding(this) && this.hasMotion()
						&& this.motion[2] == 0 && this.motion[3] == 0)
				{
					strikePlayer(this, 3);
				}

				return;
			}

			if(!BitUtil.hasBits(options, 4))
			{
				if(pickupKind == 0)
				{
					lastPickupValue = this.readShort(2);
				}

				// Option 8 bursts into ten sparks, each held 0 to 9 updates in hitstun before
				// homing (mode 7).
				if(BitUtil.hasBits(options, 8))
				{
					for(int i = 0; i < 10; i++)
					{
						Actor spark = ActorLogic.createActor(2, this.posX, this.posY);
						spark.moveFlags = 16777280;
						spark.allocMotion();
						spark.setRange(-3072, 3072);
						spark.setVerticalRange(-3072, 3072);
						spark.flags |= 655376;
						spark.startHitstun(i, 7);
						GameFlow.addActive(spark);
					}
				}
				else
				{
					short amount = this.readShort(0);
					switch(pickupKind)
					{
						// Kind 1 sets bit animId of stat 1 (ids 0 to 9) and redraws the pieces.
						case 1:
							if(this.animId <= 9)
							{
								GameFlow.setCounter(1, GameData.getStat(1) | 1 << this.animId, true);
								GameData.showPieces(GameData.getStat(1), GameData.keyIcon);
								GameFlow.refreshHud();
							}
							break;
						case 3:
						{
							// Health is only added while alive; effect 3 plays when below stat 9.
							int health;
							if((health = GameData.getStat(3)) > 0)
							{
								if(health < GameData.getStat(9))
								{
									GameData.playEffect(3);
								}

								GameFlow.setCounter(pickupKind, GameData.getStat(pickupKind) + GameData.scaleValue(amount, false), true);
								GameData.hudDirty = true;
							}
							break;
						}
						// Kind 5 adds one less than amount.
						case 5:
							GameData.playEffect(1);
							if(amount > 1)
							{
								GameFlow.setCounter(pickupKind, GameData.getStat(pickupKind) + amount - 1, true);
							}

							GameData.hudDirty = true;
							break;
						case 7:
							GameData.showMessage(11);
							break;
						default:
							GameFlow.setCounter(pickupKind, GameData.getStat(pickupKind) + amount, true);
							break;
					}
				}
			}

			// Kind 1 clears its persistent flag and is removed.
			if(pickupKind == 1)
			{
				GameFlow.setNibbleFlag(this.persistId, 1, false);
				GameFlow.removeEntity(this, true);
				return;
			}

			// Kinds 2 and 8 start a timed power: the counter becomes (value * 15 + 500) / 1000, so
			// 2000 gives 30.
			if(pickupKind == 2)
			{
				int value = GameData.getStat(2);
				GameData.playerRef.setState(13);
				GameFlow.setCounter(2, (value * 15 + 500) / 1000, false);
				bounceTime = GameData.getStat(2);
			}
			else if(pickupKind == 8)
			{
				GameData.playerRef.motion[3] = 0;
				GameData.playerRef.motion[2] = 0;
				int value = GameData.getStat(8);
				GameData.playerRef.setState(20);
				GameFlow.setCounter(8, (value * 15 + 500) / 1000, false);
				rideTime = GameData.getStat(8);
			}

			// Option 1 keeps the pickup for respawn after extra[2] updates with collision off;
			// needs vars.
			if(BitUtil.hasBits(options, 1))
			{
				this.vars[0] = this.readShort(2);
				this.disableCollision();
			}
			else if(pickupKind != 1)
			{
				// Kind 0 plays its collect animation 3 when the sheet has it (option 8 takes it
				// out of play instead), stands still for items with lane 2 and speed 8, and is
				// removed in mode 25 once idle.
				if(pickupKind == 0)
				{
					if(!BitUtil.hasBits(options, 4) && !BitUtil.hasBits(options, 8))
					{
						if(this.animFont.animationCount() >= 3)
						{
							this.setAnimation(3);
						}

						GameData.playSound(9);
					}
					else if(BitUtil.hasBits(options, 8))
					{
						this.flags &= ~128;
					}

					this.allocMotion();
					short entry = this.readShort(0);
					int lane = itemLane(entry);
					int speed = itemSpeed(entry);
					if(lane == 2 && speed == 8)
					{
						this.setRange(0, 0);
						this.setVerticalRange(0, 0);
					}

					this.mode = 25;
					if(this.isIdle())
					{
						GameFlow.removeEntity(this, true);
					}

					return;
				}

				// Other kinds become an effect on sheet (12, 12) with the animation from type-data
				// field 13, or are removed with the persistent flag set only for kind 5.
				int nextAnim;
				if((nextAnim = this.readTypeData(13)) >= 0)
				{
					this.animFont = GameData.loadSprite(12, 12);
					this.stopAnimation();
					this.becomeEffect(nextAnim);
				}
				else
				{
					GameFlow.setNibbleFlag(this.persistId, 1, pickupKind == 5);
					GameFlow.removeEntity(this, true);
				}
			}

			this.stop();
			this.moveFlags = 0;
		}
	}

	static boolean isPlayerInvulnerable()
	{
		return GameData.playerRef.countdown > 0 || hasShield();
	}

	public static boolean hasShield()
	{
		return GameData.getStat(6) != 0;
	}

	/**
	 * Hurts the player by extra[3] on overlap; 0 or less does nothing.
	 */
	public final void damagePlayerOnTouch()
	{
		if(rectsOverlap(this.bounds, GameData.playerRef.bounds))
		{
			short amount;
			if((amount = this.readShort(3)) > 0)
			{
				GameData.playerRef.damage(this, amount, false);
			}
		}
	}

	/**
	 * Counts the countdown down while something is linked and the world runs; hitCount goes up
	 * once when it reaches 0.
	 */
	public final void tickLinked()
	{
		if(this.linkedActor != null && this.countdown > 0)
		{
			if(GameData.isWorldRunning())
			{
				--this.countdown;
			}

			if(this.countdown == 0)
			{
				++this.hitCount;
			}
		}
	}

	/**
	 * Ends the link: back to mode 2, stopped, and the linked actor removed.
	 */
	final void cancelLink()
	{
		this.mode = 2;
		this.stop();
		if(this.linkedActor != null)
		{
			GameFlow.removeEntity(this.linkedActor, true);
			this.linkedActor = null;
		}
	}

	/**
	 * Subtype 3 removes the actor once the animation ends.
	 */
	public final void becomeEffect(int anim)
	{
		this.flags |= 131072;
		this.setAnimation(anim);
		this.subtype = 3;
		this.moveFlags = 0;
	}

	/**
	 * Subtype 11 restores the subtype from vars[4] and drops collision once the animation ends.
	 */
	public final void becomeTimedEffect(int anim)
	{
		this.flags |= 131072;
		this.setAnimation(anim);
		this.subtype = 11;
		this.moveFlags = 0;
	}

	public final void setRespawnTicks(int respawnTicks)
	{
		this.vars[0] = respawnTicks;
	}

	// Presses a block switch the presser stands on or pushes into
	private boolean pressSwitch(Actor presser)
	{
		Actor block = null;
		// Each block is widened 12 pixels on both sides for the overlap test and restored before
		// the next; the first closed block (mode 2) overlapping the presser is used.
		for(int i = 0; i < blockCount; i++)
		{
			blocks[i].bounds[0] -= 12;
			blocks[i].bounds[2] += 12;
			if(rectsOverlap(presser.bounds, blocks[i].bounds) && blocks[i].mode == 2)
			{
				block = blocks[i];
				blocks[i].bounds[0] += 12;
				blocks[i].bounds[2] -= 12;
				break;
			}

			blocks[i].bounds[0] += 12;
			blocks[i].bounds[2] -= 12;
		}

		if(block == null)
		{
			return false;
		}

		boolean pressed = false;
		// Option bits come from the block's extra[0].
		short options = block.readShort(0);
		check:
		{
			playerCheck:
			{
				if(presser == GameData.playerRef)
				{
					trigger:
					{
						// Player: bit 1 with a key presses at once; bit 2 on a type-47 block
						// presses when the player is in the cell above its left edge and not
						// falling, or is about to move into it while rising; bit 4 presses in
						// player state 7. Otherwise the player reaches the non-player rules, which
						// do not match it.
						if((options & 1) == 0 || !Collision.hasKey())
						{
							if((options & 2) != 0)
							{
								int cellWidth = block.readTypeData(6);
								int cellHeight = block.readTypeData(7);
								int left = block.bounds[0];
								int top = block.bounds[1] - cellHeight;
								fillRect(playerRect, left, top, left + cellWidth, top + cellHeight);
								boolean onTop;
								if(Collision.overlaps(GameData.playerRef.bounds, playerRect) && GameData.playerRef.motion[3] <= 0)
								{
									onTop = true;
								}
								else
								{
									fillRect(movedRect, GameData.playerRef.bounds[0] + (GameData.playerRef.motion[2] >> 8), GameData.playerRef.bounds[1],
											GameData.playerRef.bounds[2] + (GameData.playerRef.motion[2] >> 8), GameData.playerRef.bounds[3]);
									onTop = Collision.overlaps(movedRect, playerRect) && GameData.playerRef.motion[3] < 0;
								}

								if(onTop && block.type == 47)
								{
									break trigger;
								}
							}

							if((options & 4) == 0 || playerState != 7)
							{
								break playerCheck;
							}
						}
					}

					GameData.playSound(10);
					block.setAnimation(block.readShort(1));
					block.mode = 6;
					pressed = true;
					break check;
				}
			}

			// A type-7 actor in mode 5 presses bit-8 blocks while the player faces right, and this
			// actor shows effect 5 and respawns after extra[2] plus that animation's length; type
			// 28 presses any block.
			if(presser.type == 7 && !GameData.playerRef.facingLeft && presser.mode == 5 && (options & 8) != 0)
			{
				GameData.playSound(10);
				this.stop();
				int respawnTicks = this.readShort(2) + this.animFont.animDuration(5);
				this.vars[0] = respawnTicks;
				this.becomeTimedEffect(5);
				block.setAnimation(block.readShort(1));
				block.mode = 6;
				pressed = true;
			}
			else if(presser.type == 28)
			{
				block.setAnimation(block.readShort(1));
				block.mode = 6;
				pressed = true;
			}
		}

		if(pressed)
		{
			// A pressed block's cells are cleared from layer 2.
			MenuScreen.fillTileRegion(2, -1, block.bounds);
			return true;
		}

		return false;
	}

	// Places the actor on the line between its path node and the next one
	public static int followSlope(Actor actor, int x)
	{
		// Linear interpolation between the node in extra[1] and its next node. Example: from (0,
		// 100) to (48, 76), x 24 gives y 100 + 24 * -24 / 48 = 88.
		short node = actor.readShort(1);
		loadNode(Collision.nodeSlot(node));
		int startX = scratch[0];
		int startY = scratch[1];
		int nextNode = scratch[2];
		loadNode(Collision.nodeSlot(nextNode));
		int endX = scratch[0];
		actor.applyMove(0, (x - startX) * (scratch[1] - startY) / (endX - startX) + startY - actor.posY << 8);
		return actor.posY;
	}

	public final Actor findTarget()
	{
		short index;
		int actorIndex;
		// extra[1] that is not a valid node index is taken as an entity id.
		if(!isValidNode(index = this.readShort(1)) && (actorIndex = GameFlow.findEntitySlot(index)) >= 0)
		{
			return GameData.actors[actorIndex];
		}

		return null;
	}

	/**
	 * With replace false the top 8 runtime-flag bits stay and the low 24-bit state is swapped.
	 * Example: mode 0x80000002 with 5 becomes 0x80000005.
	 */
	public final void enterState(int newMode, boolean replace)
	{
		if(replace)
		{
			this.mode = newMode;
			return;
		}

		this.mode = this.mode & ~0xffffff | newMode;
	}

	/**
	 * Lift (subtype 9): settles onto a floor within 4 pixels, then launches the player landing on
	 * it from above, or a kind-4 pickup it touches.
	 */
	private void updateLift()
	{
		switch(this.mode)
		{
			case 0:
			{
				int height = this.height();
				int probeY = this.posY - (height >> 1);
				int floorY;
				int gap;
				if((gap = (floorY = Collision.scanColumn(this, this.posX, probeY, 8 | 0x800000 | 0x80000000 | 0x1000000)) - this.posY) != 0
						&& Math.abs(gap) < 4)
				{
					this.applyMove(0, gap << 8);
				}

				this.allocMotion();
				this.moveFlags = 17826304;
				this.mode = 2;
				this.restAnim = this.animId;
				break;
			}
			case 2:
				if(!GameData.isCutscene())
				{
					if(GameData.playerRef.posY <= this.posY && GameData.playerRef.animId != 7 && rectsOverlap(this.bounds, GameData.playerRef.bounds)
							&& GameData.playerRef.motion[3] >= 0)
					{
						if(this.type == 40)
						{
							GameData.playerRef.moveTo(this.posX << 8, this.posY + rideOffsets[0] << 8);
							Collision.launchRider(this, GameData.playerRef, rideOffsets.length);
							break;
						}

						Collision.launchRider(this, GameData.playerRef, 0);
						break;
					}

					if(touchedActor != null && touchedActor.subtype == 2 && touchedActor.readTypeData(12) == 4)
					{
						Collision.launchRider(this, touchedActor, 0);
					}
				}
				break;
			// Mode 27 drops it with the ground probe; in mode 28 it stops and rises a pixel once
			// isInAir reports a downward stop.
			case 27:
			{
				if(this.motion == null)
				{
					this.allocMotion();
				}

				this.moveFlags |= 1;
				this.mode = 28;
				break;
			}
			case 28:
				if(isInAir())
				{
					this.stop();
					this.applyMove(0, -256);
					this.moveFlags &= ~1;
					this.mode = 2;
				}
				break;
			default:
				break;
		}

		// After its launch animation (restAnim + 1) ends, the lift returns to rest with sound 5.
		if(this.animId == this.restAnim + 1 && this.isIdle())
		{
			GameData.playSound(5);
			this.setAnimation(this.restAnim);
		}
	}

	/**
	 * Drops a grabbed actor, sets progress flag 1 (so isFirstActivation turns false) and opens:
	 * animation 1, mode 6.
	 */
	public final void unlock()
	{
		if(grabbedActor != null)
		{
			grabbedActor.release();
			grabbedActor = null;
		}

		GameData.progressFlags |= 1;
		this.setAnimation(1);
		this.mode = 6;
	}

	/**
	 * Aims at a node: action 9 sets the node's animation and targets it; action 10 stores a new
	 * speed in extra[2] and moves on to the next node, repeating; other nodes are targeted
	 * directly. Limits become ±speed pixels an update; a negative node does nothing.
	 */
	final void followPath(int node, int speed)
	{
		int targetX;
		int targetY;
		while(true)
		{
			if(node < 0)
			{
				return;
			}

			int base = node * 5;
			targetX = nodes[base];
			targetY = nodes[base + 1];
			int action;
			if((action = nodes[base + 3]) == 9)
			{
				this.setAnimation(nodes[base + 4]);
				break;
			}

			if(action != 10)
			{
				break;
			}

			this.extra[2] = (short)nodes[base + 4];
			int nextNode = Collision.nodeSlot(nodes[base + 2]);
			speed = this.extra[2];
			node = nextNode;
		}

		this.setVerticalRange(-(speed << 8), speed << 8);
		this.setRange(-(speed << 8), speed << 8);
		this.motion[2] = targetX - this.posX << 8;
		this.motion[3] = targetY - this.posY << 8;
		int distance;
		if((distance = (int)GameData.sqrtLong((long)this.motion[2] * this.motion[2] + (long)this.motion[3] * this.motion[3])) != 0)
		{
			this.motion[2] = BitUtil.divide(speed * this.motion[2], distance);
			this.motion[3] = BitUtil.divide(speed * this.motion[3], distance);
		}
	}

	/**
	 * Saves a blank spawn (-1), drops collision and starts the respawn wait.
	 */
	public final void stopAndStore(int respawnTicks)
	{
		this.saveSpawn(-1, -1, -1);
		this.disableCollision();
		this.vars[0] = respawnTicks;
	}

	public final void disableCollision()
	{
		this.flags &= ~32;
		this.flags &= ~128;
	}

	/**
	 * Hitstun (mode 8) ends when its countdown reaches 0, returning to resumeMode; subtype 6 is
	 * skipped.
	 */
	public final void advanceTimers()
	{
		if(this.subtype != 6 && this.mode == 8 && --this.countdown <= 0)
		{
			this.mode = this.resumeMode;
		}
	}

	public final void startHitstun(int ticks, int resume)
	{
		this.countdown = ticks;
		this.resumeMode = resume;
		this.mode = 8;
	}

	final void setFacingLeft(boolean left)
	{
		this.facingLeft = left;
		if(this.facingLeft)
		{
			this.drawFlags |= 1;
			return;
		}

		this.drawFlags &= ~1;
	}

	final short readShort(int index)
	{
		return this.extra[index];
	}

	/**
	 * Stored as a short, so values outside -32768..32767 wrap.
	 */
	public final void setArg(int index, int value)
	{
		this.extra[index] = (short)value;
	}

	final void offsetBounds(int dx, int dy)
	{
		this.bounds[0] += dx;
		this.bounds[1] += dy;
		this.bounds[2] += dx;
		this.bounds[3] += dy;
	}

	/**
	 * Resizes the bounds to width (rounded up to even) by height, growing symmetrically sideways
	 * and only upward, so the bottom stays. Example: empty bounds and centerOn(25, 63) give -13,
	 * -63, 13, 0. A player with a width first lets Collision.nudgeCells make room.
	 */
	final void centerOn(int width, int height)
	{
		int growX = width + width % 2 - this.width();
		int growY = height - this.height();
		if(this.subtype == 0 && this.width() != 0)
		{
			if(growX > 0 && growY > 0)
			{
				Collision.nudgeCells(this, growX >> 1 << 8, -growY << 8);
				Collision.nudgeCells(this, -(growX >> 1) << 8, -growY << 8);
			}
			else if(growX > 0)
			{
				Collision.nudgeCells(this, growX >> 1 << 8, 0);
				Collision.nudgeCells(this, -(growX >> 1) << 8, 0);
			}
			else if(growY > 0)
			{
				Collision.nudgeCells(this, 0, -growY << 8);
			}
		}

		this.bounds[0] -= (short)(growX >> 1);
		this.bounds[1] -= (short)growY;
		this.bounds[2] += (short)(growX >> 1);
	}

	/**
	 * Player shapes, width by height: 0 26x63, 1 26x40, 2 40x33, 3 80x33, 4 64x26, and 5 24x63
	 * narrowed by a pixel on each side to 22.
	 */
	final void setGait(int shape)
	{
		if(this.type == 0)
		{
			switch(shape)
			{
				case 0:
					this.centerOn(26, 63);
					return;
				case 1:
					this.centerOn(26, 40);
					return;
				case 2:
					this.centerOn(40, 33);
					return;
				case 3:
					this.centerOn(80, 33);
					return;
				case 4:
					this.centerOn(64, 26);
					return;
				case 5:
					this.centerOn(24, 63);
					this.centerOn(24, 63);
					this.bounds[0]++;
					this.bounds[2]--;
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Places the clip box from offsets and size relative to the position, mirrored when facing
	 * differs from the spawn facing (flag 1). Example: offsetX 10, width 30 becomes -40, covering
	 * posX - 40 to posX - 10. The box sits 3 pixels higher.
	 */
	public final void setBounds(int offsetX, int offsetY, int width, int height)
	{
		if(this.clipBounds == null)
		{
			this.clipBounds = new short[4];
		}

		if(this.facingLeft != BitUtil.hasBits(this.flags, 1))
		{
			offsetX = -width - offsetX;
		}

		this.clipBounds[0] = (short)(this.posX + offsetX);
		this.clipBounds[1] = (short)(this.posY + offsetY - 3);
		this.clipBounds[2] = (short)(this.clipBounds[0] + width);
		this.clipBounds[3] = (short)(this.clipBounds[1] + height);
	}

	/**
	 * Inclusive test: rects sharing an edge overlap, so [0, 0, 10, 10] and [10, 0, 20, 10] overlap
	 * here though overlapsRect says no.
	 */
	static boolean rectsOverlap(short[] rect, short[] other)
	{
		if(rect[0] > other[2])
		{
			return false;
		}

		if(rect[2] < other[0])
		{
			return false;
		}

		if(rect[1] > other[3])
		{
			return false;
		}

		if(rect[3] < other[1])
		{
			return false;
		}

		return true;
	}

	/**
	 * Pushes this actor out of source by their horizontal overlap plus 10 pixels (20 in water),
	 * away from source; in water also vertically, with an axis zeroed when centres are within 5
	 * pixels. Example: widths 20 and 30, 15 apart: overlap 10, push 20 pixels.
	 */
	public final boolean damage(Actor source, int damage, boolean force)
	{
		int dx = this.posX - source.posX;
		int overlapX = (this.bounds[2] - this.bounds[0] >> 1) + (source.bounds[2] - source.bounds[0] >> 1) - Math.abs(dx);
		int pushX = (overlapX << 8) + (submerged ? 5120 : 2560);
		if(this.posX <= source.posX)
		{
			pushX = -pushX;
		}

		int pushY = 0;
		if(submerged)
		{
			int dy = this.posY - source.posY;
			int ownHeight = this.bounds[3] - this.bounds[1];
			int otherHeight = source.bounds[3] - source.bounds[1];
			int overlapY = 0;
			if(dy > 0)
			{
				overlapY = ownHeight - Math.abs(dy);
			}
			else if(dy < 0)
			{
				overlapY = Math.abs(dy) - otherHeight;
			}

			pushY = (overlapY << 8) + 5120;
			if(this.posY <= source.posY)
			{
				pushY = -pushY;
			}

			if(Math.abs(this.posX - source.posX) <= 5)
			{
				pushX = 0;
			}

			if(Math.abs(this.posY - source.posY) <= 5)
			{
				pushY = 0;
			}
		}

		return this.takeHit(pushX, pushY, damage, force);
	}

	/**
	 * Returns true whenever the player can take a hit (not in state 10, health above 0), even if
	 * invulnerability stops the damage; the hurt state 10 gets its target x, animation, variant (4
	 * without headroom) and y, while states 39 and 21 only play a sound.
	 */
	public final boolean takeHit(int pushX, int pushY, int damage, boolean force)
	{
		if(playerState != 10 && GameData.getStat(3) > 0)
		{
			if(!isPlayerInvulnerable() || force)
			{
				GameData.vibrate(100);
				applyDamage(damage, 15);
				if(playerState != 39 && playerState != 21)
				{
					stateParams[0] = this.motion[4] + pushX;
					if(submerged)
					{
						stateParams[1] = 34;
						stateParams[2] = 14;
						stateParams[3] = this.motion[5] + pushY;
					}
					else
					{
						stateParams[1] = stateAnims[10];
						stateParams[2] = this.hasHeadroom() ? 0 : 4;
						stateParams[3] = this.motion[5];
					}

					this.setState(10);
				}
				else
				{
					GameData.playSound(8);
				}
			}

			return true;
		}

		return false;
	}

	/**
	 * Sets 15 updates of invulnerability and lowers stat 3 by the scaled damage; nothing happens
	 * while invulnerable or for 0.
	 */
	static void applyDamage(int damage, int unused)
	{
		if(!isPlayerInvulnerable() && damage != 0)
		{
			GameData.playerRef.countdown = 15;
			GameFlow.setCounter(3, GameData.getStat(3) - GameData.scaleValue(damage, true), false);
			GameData.hudDirty = true;
		}
	}

	static void addFrameEvent(int flag)
	{
		frameEvents |= flag;
	}

	public static boolean hasFrameEvent(int flag)
	{
		return BitUtil.hasBits(frameEvents, flag);
	}

	public final void setCollisionBit(int flag)
	{
		this.collisionBits |= flag;
	}

	final boolean hasCollisionBit(int flag)
	{
		return BitUtil.hasBits(this.collisionBits, flag);
	}

	/**
	 * Clears the bit and reports whether it was set, so each set is seen once.
	 */
	public final boolean consumeCollisionBit(int flag)
	{
		if(BitUtil.hasBits(this.collisionBits, flag))
		{
			this.collisionBits &= ~flag;
			return true;
		}

		return false;
	}

	public static boolean isDead()
	{
		return GameData.getStat(3) <= 0;
	}

	/**
	 * Sets health to 0, vibrates and restarts the level; nothing happens when already dead.
	 */
	final void kill()
	{
		if(!isDead())
		{
			GameFlow.setCounter(3, 0, false);
			GameData.vibrate(400);
			GameData.hudDirty = true;
			Collision.restartLevel(this);
		}
	}

	/**
	 * Visibility from the camera: with flag 0x400 (screen coordinates) on screen means inside
	 * 0..240 and 52..320; otherwise by distance from the view centre, on screen within half width
	 * + 240, near within half width + 480, both also within half height + 536 unless flag 0x40000.
	 * Example: camera 400, centre 700, half width 20 gives 300, so near (1).
	 */
	final void updateVisibility()
	{
		boolean near = false;
		boolean onScreen;
		if((this.flags & 0x400) != 0)
		{
			int width = this.bounds[2] - this.bounds[0];
			int height = this.bounds[3] - this.bounds[1];
			onScreen = this.posX + (width >> 1) > 0 && this.posX - (width >> 1) < 240 && this.posY > 52 && this.posY - height < 320;
		}
		else
		{
			short[] rect = this.subtype == 6 && this.clipBounds != null ? this.clipBounds : this.bounds;
			int halfWidth = rect[2] - rect[0] >> 1;
			int halfHeight = rect[3] - rect[1] >> 1;
			int centerX = rect[0] + halfWidth;
			int centerY = rect[1] + halfHeight;
			int distX = GameData.cameraX - centerX;
			int distY = GameData.camY - centerY;
			if(distX < 0)
			{
				distX = -distX;
			}

			if(distY < 0)
			{
				distY = -distY;
			}

			onScreen = distX < halfWidth + 240;
			if((this.flags & 0x40000) == 0)
			{
				onScreen = onScreen && distY < halfHeight + 536;
			}

			if(!onScreen)
			{
				near = distX < halfWidth + 480;
				if((this.flags & 0x40000) == 0)
				{
					near = near && distY < halfHeight + 536;
				}
			}
		}

		if(onScreen)
		{
			this.visibility = 0;
			return;
		}

		if(near)
		{
			this.visibility = 1;
			return;
		}

		this.visibility = 3;
	}

	final boolean isPlayerCarried()
	{
		return BitUtil.hasBits(GameData.playerRef.flags, 268435456);
	}

	static void copyRect(short[] source, short[] target)
	{
		target[0] = source[0];
		target[1] = source[1];
		target[2] = source[2];
		target[3] = source[3];
	}

	/**
	 * Values are cut to shorts.
	 */
	public static void fillRect(short[] rect, int x1, int y1, int x2, int y2)
	{
		rect[0] = (short)x1;
		rect[1] = (short)y1;
		rect[2] = (short)x2;
		rect[3] = (short)y2;
	}

	final int width()
	{
		return this.bounds[2] - this.bounds[0];
	}

	final int height()
	{
		return this.bounds[3] - this.bounds[1];
	}

	public static boolean lacksUnlock(int flag)
	{
		return !BitUtil.hasBits(unlockBits, flag);
	}

	public static void addUnlock(int flag)
	{
		unlockBits |= flag;
	}

	public static boolean isFirstActivation(int unused)
	{
		return !BitUtil.hasBits(GameData.progressFlags, 1);
	}

	/**
	 * Only phase 3 acts. Action 0 places the actor at (x, y) and for the player resets its stance
	 * and state; action 1 uses x as sideways acceleration in pixels, y as countdown updates, and
	 * enters mode 31 from the current x.
	 */
	final void applyWallBreakBounce(int action, int x, int y, int phase)
	{
		if(phase == 3)
		{
			switch(action)
			{
				case 0:
				{
					GameData.transitionState = 0;
					this.moveTo(x << 8, y << 8);
					if(this == GameData.playerRef)
					{
						GameData.playerRef.resetStance();
						this.setState(0);
					}
					return;
				}
				case 1:
				{
					short ticks = (short)y;
					short speed = (short)x;
					this.motion[0] = speed << 8;
					this.setRange(-25600, 25600);
					this.countdown = ticks;
					this.savedPosZ = this.posX;
					this.mode = 31;
					break;
				}
				default:
					break;
			}
		}
	}

	/**
	 * Start of a rect in rects, four shorts each.
	 */
	public static int rectOffset(int value)
	{
		return value << 2;
	}

	static void resetRectCount()
	{
		rectCount = 0;
	}

	public static int lookupLeft(int index)
	{
		Collision.loadLookup(index);
		return lookupRect[0];
	}

	public static int lookupTop(int index)
	{
		Collision.loadLookup(index);
		return lookupRect[1];
	}

	public static int lookupRight(int index)
	{
		Collision.loadLookup(index);
		return lookupRect[2];
	}

	public static int lookupBottom(int index)
	{
		Collision.loadLookup(index);
		return lookupRect[3];
	}

	public static int itemOffset(int index)
	{
		return index * 9;
	}

	static void resetItemCount()
	{
		itemCount = 0;
	}

	/**
	 * index is an item number; its fields sit at index * 9 + 3, 4, 5 and 8.
	 */
	public static int itemLane(int index)
	{
		return items[index * 9 + 3];
	}

	public static int itemSpeed(int index)
	{
		return items[index * 9 + 4];
	}

	public static int itemValue(int index)
	{
		return items[index * 9 + 5];
	}

	public static int itemFlags(int index)
	{
		return items[index * 9 + 8];
	}

	static int nodeOffset(int index)
	{
		return index * 5;
	}

	static void resetNodeCount()
	{
		nodeCount = 0;
	}

	/**
	 * Copies the node's five fields into scratch, the shared buffer the path code reads.
	 */
	public static void loadNode(int node)
	{
		int base = node * 5;
		for(int i = 0; i < 5; i++)
		{
			scratch[i] = nodes[base + i];
		}
	}

	public final void setTarget(int slot)
	{
		this.slot = -1;
		if(isValidNode(slot))
		{
			this.slot = slot;
		}
	}

	public static boolean isValidNode(int node)
	{
		return node >= 0 && node < nodeCount;
	}

	/**
	 * Predicts the next fixed-point position (position plus velocity) and tests whether it passes
	 * the node on the longer axis (vertical only without the ground probe). On overshoot the
	 * velocity becomes target - position - acceleration, since update adds acceleration before
	 * moving, so the actor lands on the node; returns true then or when already there.
	 */
	public final boolean steerToNode(int node)
	{
		loadNode(node);
		int targetX = scratch[0] << 8;
		int targetY = scratch[1] << 8;
		int remainingX = targetX - (this.motion[4] + this.motion[2]);
		int remainingY = targetY - (this.motion[5] + this.motion[3]);
		boolean overshoot;
		if(Math.abs(remainingX) < Math.abs(remainingY) && !BitUtil.hasBits(this.moveFlags, 1))
		{
			overshoot = this.motion[3] > 0 && remainingY < 0 || this.motion[3] < 0 && remainingY > 0;
		}
		else
		{
			overshoot = this.motion[2] > 0 && remainingX < 0 || this.motion[2] < 0 && remainingX > 0;
		}

		if(overshoot)
		{
			this.motion[2] = targetX - this.motion[4] - this.motion[0];
			this.motion[3] = targetY - this.motion[5] - this.motion[1];
			return true;
		}

		return this.posX << 8 == targetX && this.posY << 8 == targetY;
	}

	/**
	 * Collision.reachLimit on velocity index 2 and position index 4; reachY uses 3 and 5.
	 */
	public final boolean reachX(int limit, boolean unused)
	{
		return Collision.reachLimit(this, limit, 2, 4, true);
	}

	public final boolean reachY(int limit, boolean unused)
	{
		return Collision.reachLimit(this, limit, 3, 5, true);
	}

	static int nextNodeOfScratch()
	{
		return scratch[2];
	}

	/**
	 * Duration goes to stateParams[0] before state 11. Moving left, velocity -speedX with +accelX
	 * slowing it and limits -speedX..0 so it stops rather than reversing; vertically it starts up
	 * at speedY under accelY. Nothing happens without health.
	 */
	public final void startKnockback(int direction, int duration, int speedX, int speedY, int accelX, int accelY)
	{
		if(GameData.getStat(3) <= 0)
		{
			return;
		}

		stateParams[0] = duration;
		this.setState(11);
		if(direction == -1)
		{
			this.motion[2] = -speedX;
			this.motion[0] = accelX;
			this.setRange(-speedX, 0);
		}
		else
		{
			this.motion[2] = speedX;
			this.motion[0] = -accelX;
			this.setRange(0, speedX);
		}

		this.motion[3] = -speedY;
		this.motion[1] = accelY;
		this.setVerticalRange(-speedY, speedY);
	}

	/**
	 * Gives the state at least four more updates. Example: stateTicks 10 with 12 becomes 14.
	 */
	public static void extendStateTime()
	{
		int minimum = stateTicks + 4;
		if(stateParams[0] < minimum)
		{
			stateParams[0] = minimum;
		}
	}

	public static int getLives()
	{
		return GameData.getStat(5);
	}

	/**
	 * Lock kind 3 resets the selection; a linked actor is let go to fall (flag 131072, mode 27);
	 * states 1 and 0 then take the fall or idle animation.
	 */
	public final void resetStance()
	{
		if(hasTarget())
		{
			switch(lockedKind)
			{
				case 3:
					Collision.resetSelection();
					break;
				default:
					break;
			}
		}

		if(this.linkedActor != null)
		{
			this.linkedActor.flags |= 131072;
			this.linkedActor.mode = 27;
			this.linkedActor = null;
		}

		if(playerState == 1)
		{
			this.setAnimation(fallAnim(0));
			return;
		}

		if(playerState == 0)
		{
			this.setAnimation(idleAnim());
		}
	}

	/**
	 * Carrying (lock kind 3) uses 71 and 73, otherwise 70 and 72, chosen by the turn against the
	 * facing.
	 */
	final int turnAnim(boolean towards)
	{
		if(lockedKind == 3)
		{
			return towards && this.facingLeft || !towards && !this.facingLeft ? 71 : 73;
		}

		return towards && this.facingLeft || !towards && !this.facingLeft ? 70 : 72;
	}

	final boolean tileAtLeft(int mask)
	{
		return Collision.isTileOf(this.bounds[0], this.posY, mask);
	}

	final boolean tileAtCenter(int mask)
	{
		return Collision.isTileOf(this.posX, this.posY, mask);
	}

	final boolean tileAtRight(int mask)
	{
		return Collision.isTileOf(this.bounds[2], this.posY, mask);
	}

	/**
	 * Unsupported when not carried (flag 268435456, set when riding) and with no support tile at
	 * the centre and at least one edge lacking one.
	 */
	final boolean isUnsupported()
	{
		return !BitUtil.hasBits(this.flags, 268435456) && !this.tileAtCenter(1592754687) && (!this.tileAtLeft(1592754687) || !this.tileAtRight(1592754687));
	}

	public static boolean isDefaultWalk()
	{
		return stateParams[1] == 3302 && stateParams[2] == 3302;
	}

	/**
	 * Short or held power chosen by the key or sprintFlag; motion[3] = curve * power >> 8.
	 * Example: curve -1024 with power 384 gives -1536, 6 pixels up.
	 */
	public final void applyJumpVelocity(boolean held)
	{
		int power = !held && !sprintFlag ? stateParams[3] : stateParams[4];
		int curveValue = 0;
		if(jumpCurveStep < jumpCurve.length)
		{
			curveValue = jumpCurve[jumpCurveStep];
		}

		this.motion[3] = curveValue * power >> 8;
	}

	/**
	 * The default walk (both speeds 3302, set by jump) steers by acceleration and limits: when not
	 * held and not rising it brakes at 1152 per unit of direction, and the range keeps at least
	 * 384 (1.5 pixels) in the direction up to the speed plus speedBonus. Other walks set the
	 * velocity directly: speed plus bonus times direction, e.g. 4096 with -1 gives -4096.
	 */
	public final void applyWalkVelocity(boolean held)
	{
		if(isDefaultWalk() && stateParams[0] != 0)
		{
			if(this.motion[3] < 0)
			{
				if(held)
				{
					// With the key held there is no acceleration.
					this.motion[0] = 0;
				}
			}
			else if(held)
			{
				this.motion[0] = 0;
			}
			else
			{
				this.motion[0] = -(1152 * stateParams[0]);
			}

			int speed;
			if(!held && !sprinting)
			{
				speed = stateParams[1];
			}
			else
			{
				speed = stateParams[2];
			}

			int limit = GameFlow.clamp(speed + speedBonus, -5120, 5120);
			if(stateParams[0] < 0)
			{
				this.setRange(-limit, -384);
				return;
			}

			if(stateParams[0] > 0)
			{
				this.setRange(384, limit);
				return;
			}
		}
		else
		{
			this.motion[2] = !held && !sprinting ? stateParams[1] : stateParams[2];
			this.motion[2] += speedBonus;
			this.motion[2] *= stateParams[0];
			this.motion[0] = 0;
		}
	}

	public final void playThenEnter(int anim, int nextState)
	{
		playThenAnim = anim;
		playThenNext = nextState;
		this.setState(23);
	}

	/**
	 * Raises the lower velocity limit by the conveyor speed in pixels while the world runs.
	 */
	public final void updateRun()
	{
		int speed;
		if(GameData.isWorldRunning() && (speed = GameData.conveyorSpeed) > 0)
		{
			this.setRange(this.motion[6] + (speed << 8), this.motion[7]);
		}
	}

	/**
	 * Steps up 24 pixels while the tile under the feet is in mask, then puts posY on the last
	 * pixel of that row (row * 24 + 23).
	 */
	public final void pushUpOutOf(int unusedA, int unusedB, int mask)
	{
		for(int tile = this.cellTile(0, 2); BitUtil.hasBits(1 << tile, mask); tile = this.cellTile(0, 2))
		{
			this.applyMove(0, -6144);
		}

		this.applyMove(0, this.cellRow(2) * 24 + 24 - 1 - this.posY << 8);
	}

	/**
	 * Steps down 24 pixels until the tile 12 pixels above the top is in mask, then sets posY to 20
	 * pixels below the top of the row above the feet (row * 24 - 20).
	 */
	public final void dropDownTo(int unusedA, int unusedB, int mask)
	{
		for(int tile = this.cellTile(0, 0); !BitUtil.hasBits(1 << tile, mask); tile = this.cellTile(0, 0))
		{
			this.applyMove(0, 6144);
		}

		this.applyMove(0, this.cellRow(2) * 24 - 24 + 4 - this.posY << 8);
	}

	// Offsets an animation id by the octant of dataBuf[1]
	private int rotateIndex(int anim)
	{
		// Adding 22 centres the octants: -22..22 degrees give octant 0. Example: dataBuf[1] -30
		// gives 52, octant 1, anim + 4; dataBuf[1] 100 gives -78, wrapped to 282, octant 6, anim +
		// 24.
		int angle = -this.dataBuf[1] + 22;
		return anim + 4 * ((angle >= 0 ? angle % 360 : angle + 360 * (1 - (angle + 1) / 360)) / 45);
	}

	/**
	 * Both animations are offset by the octant; the lock is false.
	 */
	final void setPose(int anim, int queuedAnim, boolean unused)
	{
		this.playAnim(this.rotateIndex(anim), this.rotateIndex(queuedAnim), false);
	}

	/**
	 * Turns left on input 1024 when facing right, or right on 2048 when facing left; true when it
	 * turned.
	 */
	public final boolean turnFromInput()
	{
		if(!this.facingLeft && BitUtil.hasBits(controllerInput, 1024))
		{
			this.facingLeft = true;
		}
		else
		{
			if(!this.facingLeft || !BitUtil.hasBits(controllerInput, 2048))
			{
				return false;
			}

			this.facingLeft = false;
		}

		return true;
	}

	/**
	 * True on a horizontal stop not caused by clipping against an enemy actor (subtype 6).
	 */
	public static boolean isPlayerFree()
	{
		return BitUtil.hasBits(moveResult, 4) && (!BitUtil.hasBits(moveResult, 16) || touchedActor == null || touchedActor.subtype != 6);
	}

	public static int idleAnim()
	{
		if(lockedKind == 3)
		{
			return 32;
		}

		return stateAnims[0];
	}

	/**
	 * Carrying uses 31; a speed above 2393 (about 9.3 pixels an update) uses animation 2.
	 */
	public static int fallAnim(int speed)
	{
		if(lockedKind == 3)
		{
			return 31;
		}

		if(Math.abs(speed) > 2393)
		{
			return 2;
		}

		return stateAnims[1];
	}

	/**
	 * When the ground probe found nothing (bit 1), without bits 64 and 128 or a downward stop, the
	 * player falls at 20 pixels an update.
	 */
	public final boolean startFalling()
	{
		if(BitUtil.hasBits(moveResult, 1) && !BitUtil.hasBits(moveResult, 192) && !BitUtil.hasBits(moveResult, 1048576))
		{
			this.motion[3] = 5120;
			this.setState(2);
			return true;
		}

		return false;
	}

	public final boolean facingTarget()
	{
		if(nearestKind == 1)
		{
			if(nearestActor.posX < this.posX && this.facingLeft)
			{
				return true;
			}

			if(nearestActor.posX > this.posX && !this.facingLeft)
			{
				return true;
			}
		}

		return false;
	}

	public static boolean isNearestKindTwo()
	{
		return nearestKind == 2;
	}

	public static boolean isNearestKindSix()
	{
		return nearestKind == 6;
	}

	/**
	 * Without a target in front, stateTicks is set back to 1.
	 */
	public final boolean tryGrab()
	{
		if(BitUtil.hasBits(controllerInput, 128))
		{
			if(this.facingTarget())
			{
				lockTarget();
				Collision.beginCombo(this);
				return true;
			}

			stateTicks = 1;
		}

		return false;
	}

	public static boolean isInAir()
	{
		return BitUtil.hasBits(moveResult, 1048576);
	}

	/**
	 * Moves 4 pixels down, enters state 2 and resets input; always reports true.
	 */
	public final boolean startFallStep()
	{
		this.applyMove(0, 1024);
		this.setState(2);
		GameData.resetInput();
		return true;
	}

	/**
	 * Only the player; false while touching an actor with flag 32768.
	 */
	public final boolean isStanding()
	{
		if(this.type != 0)
		{
			return false;
		}

		if(touchedActor != null)
		{
			return !BitUtil.hasBits(touchedActor.flags, 32768);
		}

		return true;
	}

	/**
	 * For the player, tests the row 63 pixels above the feet in the columns of both edges; a floor
	 * cell blocks unless passable from below (1073741824).
	 */
	public final boolean hasHeadroom()
	{
		int leftCol = this.bounds[0] / 24;
		int rightCol = (this.bounds[2] - 1) / 24;
		int headRow = 0;
		if(this.type == 0)
		{
			headRow = (this.bounds[3] - 63) / 24;
		}

		int tile;
		if(BitUtil.hasBits(tile = Collision.computeTileFlags(this, leftCol, headRow), 8) && !BitUtil.hasBits(tile, 1073741824))
		{
			return false;
		}

		if(BitUtil.hasBits(tile = Collision.computeTileFlags(this, rightCol, headRow), 8) && !BitUtil.hasBits(tile, 1073741824))
		{
			return false;
		}

		return true;
	}

	public final boolean tryCrouch()
	{
		if(this.hasHeadroom() && BitUtil.hasBits(controllerInput, 64))
		{
			this.setGait(0);
			this.playThenEnter(14, 0);
			return true;
		}

		return false;
	}

	public final boolean trySpecialAction()
	{
		if(BitUtil.hasBits(controllerInput, 512))
		{
			this.setState(7);
			return true;
		}

		return false;
	}

	/**
	 * Direction 99 asks Collision.computeDirection; the jump plays animation 3 before entering
	 * state 3.
	 */
	public final void jump(int direction)
	{
		stateParams[0] = direction != 99 ? direction : Collision.computeDirection(this, true);
		stateParams[1] = 3302;
		stateParams[2] = 3302;
		stateParams[3] = 204;
		stateParams[4] = this.type == 0 ? 384 : 307;
		stateParams[5] = -1;
		stateParams[6] = 0;
		this.playThenEnter(3, 3);
	}

	/**
	 * Direction 99 uses the facing; the leap enters state 3 only when asked.
	 */
	public final void leap(int unused, int direction, boolean enter)
	{
		int facing = this.facingLeft ? -1 : 1;
		stateParams[0] = direction != 99 ? direction : facing;
		stateParams[1] = 4096;
		stateParams[2] = 4096;
		stateParams[3] = 256;
		stateParams[4] = 256;
		stateParams[5] = 41;
		stateParams[6] = 0;
		if(enter)
		{
			this.setState(3);
		}
	}

	public final void enterClimb()
	{
		this.setState(27);
		climbing = true;
	}

	/**
	 * No vertical move and any jump input held.
	 */
	public static boolean isIdleInput()
	{
		return moveDy == 0 && BitUtil.hasBits(controllerInput, 524316);
	}

	static boolean isSubmerged()
	{
		return submerged;
	}

	static boolean isClimbing()
	{
		return climbing;
	}

	//Main state changer for player
	final void setState(int newState)
	{
		// The leave step (2) of the old state runs first, even when the new state is the same one.
		ActorLogic.updatePlayerState(this, playerState, 2);
		if(playerState != newState)
		{
			// A real change resets moveFlags to the standard sweep set and plays the state's entry
			// animation.
			this.moveFlags = 16777731;
			if(newState < stateAnims.length && stateAnims[newState] >= 0)
			{
				this.setAnimation(stateAnims[newState]);
			}
		}

		playerState = newState;
		stateTicks = 0;
		// Effect 9 stops for every state but 3 unless track 74 is playing.
		if(GameData.currentTrack != 74 && newState != 3)
		{
			GameData.stopEffect(9);
		}

		// Enter step (0) of the new state.
		ActorLogic.updatePlayerState(this, playerState, 0);
	}

	/**
	 * Size of a chained map record: 19 wide and 19 per segment given in field 7.
	 */
	static void applyShape(int index, int[] size)
	{
		short segments = GameData.mapData[index + 7];
		size[2] = 19;
		size[3] = segments * 19;
	}

	/**
	 * Resets the boss state and clears any walls at bossWall once map tiles exist.
	 */
	public static void resetBoss()
	{
		bossHealth = 9;
		GameData.bossActive = false;
		bossHomeX = 0;
		bossHomeY = 0;
		bossAttackCount = 0;
		bossHits = 0;
		bossSummonKind = -1;
		bossLastSummon = -1;
		bossHelper = null;
		bossSummon = null;
		bossProjectile = null;
		phaseState = -1;
		bossAim = new int[2];
		if(bossWall[0] > 0 && bossWall[1] > 0 && GameData.mapTiles != null)
		{
			placeBossWalls(bossWall[0], bossWall[1], false);
		}
	}

	/**
	 * Fills two 24-wide, 320-tall columns in layer 2, x - 48 to x - 24 and x + 240 to x + 264 from
	 * y: tile 6 when solid, -1 to clear.
	 */
	private static void placeBossWalls(int x, int y, boolean solid)
	{
		short[] rect = new short[4];
		int tile = solid ? 6 : -1;
		fillRect(rect, x - 48, y, x - 24, y + 320);
		MenuScreen.fillTileRegion(2, tile, rect);
		fillRect(rect, x + 240, y, x + 240 + 24, y + 320);
		MenuScreen.fillTileRegion(2, tile, rect);
	}

	/**
	 * Builds a 12-short level record and spawns it: extra starts at index 7, so extra[1..4] hold
	 * width, height and hit-box offsets as setRect reads them; flags are 160 and extra[0] is 0.
	 */
	private static Actor spawnBossProp(int type, int x, int y, int anim, int unused, boolean facingLeft, int offsetX, int offsetY, int width, int height)
	{
		short[] data = new short[12];
		data[0] = (short)type;
		data[1] = nextId();
		data[2] = (short)x;
		data[3] = (short)y;
		data[5] = (short)anim;
		data[6] = 160;
		data[8] = (short)width;
		data[9] = (short)height;
		data[10] = (short)offsetX;
		data[11] = (short)offsetY;
		Actor prop;
		(prop = GameData.spawn(data, data.length)).facingLeft = facingLeft;
		GameFlow.addActive(prop);
		return prop;
	}

	/**
	 * Adds to counter 0, capped so that a huge amount (Integer.MAX_VALUE) cannot overflow before
	 * setCounter clamps it.
	 */
	static void addCoins(int amount)
	{
		GameFlow.setCounter(0, addCapped(GameData.getStat(0), amount), true);
	}

	static void addLives(int amount)
	{
		GameFlow.setCounter(5, addCapped(getLives(), amount), false);
	}

	/**
	 * Only positive overflow is capped. Example: value Integer.MAX_VALUE - 5 with amount 10 gives
	 * Integer.MAX_VALUE.
	 */
	private static int addCapped(int value, int amount)
	{
		return amount > Integer.MAX_VALUE - value ? Integer.MAX_VALUE : value + amount;
	}

	/**
	 * Runs one step (0 enter, 1 update, 2 leave) of the player's current state.
	 */
	static void advanceState(int step)
	{
		ActorLogic.updatePlayerState(GameData.playerRef, playerState, step);
	}

	/**
	 * Sweeps the velocity motion[2..3] against tiles and actors (moveResult, moveDx, moveDy), then
	 * moves by the velocity itself; a caller that needs the clipped distance corrects by moveDx or
	 * moveDy.
	 */
	public final void applyMotion()
	{
		this.sweepMove();
		this.applyMove(this.motion[2], this.motion[3]);
	}

	public final void setVelocity(int velX, int velY)
	{
		this.allocMotion();
		this.motion[2] = velX;
		this.motion[3] = velY;
	}

	/**
	 * Moves by the velocity that setVelocity gave and uses it up, so the physics step does not move
	 * the actor a second time.
	 */
	public final void applyVelocity()
	{
		this.applyMove(this.motion[2], this.motion[3]);
		this.motion[2] = 0;
		this.motion[3] = 0;
	}

	/**
	 * Only the player dashes, and only standing on something, carrying nothing, out of water and
	 * off ladders.
	 */
	public final boolean canDash()
	{
		return this.type == 0 && !this.isUnsupported() && lockedKind != 3 && !submerged && !climbing;
	}

	/**
	 * A jump with a direction starts at the launch speed; a straight one keeps the speed it has.
	 */
	static boolean canUseSpeed()
	{
		return stateParams[0] != 0;
	}

	static void clearInput()
	{
		controllerInput = 0;
	}

	/**
	 * The jump that Collision.startJump set up is running; jumpStarted is set again when it ends.
	 */
	final void commitState()
	{
		jumpStarted = false;
	}

	final void detach()
	{
		this.linkedActor = null;
	}

	/**
	 * True while the player carries an object (lock kind 3).
	 */
	static boolean hasItem()
	{
		return lockedKind == 3;
	}

	static boolean hasStageFlag(int flag)
	{
		return BitUtil.hasBits(GameData.progressFlags, flag);
	}

	/**
	 * True once the animation has played through; setting another animation clears it.
	 */
	final boolean isAnimLooped()
	{
		return this.frameRepeats > 0;
	}

	final boolean isClimbable()
	{
		return this.cellTile(0, 1) == 21;
	}

	/**
	 * A combo or pickup runs while the locked target is still in play (flag 128).
	 */
	static boolean isComboActive()
	{
		return activeTarget != null && BitUtil.hasBits(activeTarget.flags, 128);
	}

	/**
	 * The frame of the current attack that strikes (comboHitFrames gives one per combo step).
	 */
	final boolean isHitFrame()
	{
		return this.frameTick == comboHitFrames[comboIndex];
	}

	final boolean isHolding()
	{
		return this.linkedActor != null;
	}

	/**
	 * An animation started with the lock set must play out before the actor moves on.
	 */
	final boolean isLocked()
	{
		return this.animLock;
	}

	/**
	 * True while the player is thrown back by a hit (states 10 and 11).
	 */
	static boolean isKnockedBack()
	{
		return playerState == 10 || playerState == 11;
	}

	final boolean isPlayerType()
	{
		return this.type == 0;
	}

	final boolean isStunned()
	{
		return frozen;
	}

	/**
	 * False while a timed input mask (setInputMask) is still running.
	 */
	static boolean isTimerReady()
	{
		return maskTimer < 0;
	}

	/**
	 * True on the tick the jump input comes; it must be let go before this is true again. The
	 * states clear jumpLatch where a held key may jump at once.
	 */
	static boolean jumpPressed()
	{
		if(!isKeyDown(524316))
		{
			jumpLatch = false;
			return false;
		}

		if(jumpLatch)
		{
			return false;
		}

		jumpLatch = true;
		return true;
	}

	/**
	 * Re-reads the bounds of a live effect from its current frame.
	 */
	final void refresh()
	{
		if(!BitUtil.hasBits(this.flags, 64) && this.animFont != null && this.animId >= 0)
		{
			this.updateBoundsFromFrame();
		}
	}

	/**
	 * Plain physics again: gravity of 3 pixels per tick, but none in the hurt state (10), which
	 * moves the player to the height of the hit itself; and the water and ladder modes end (the
	 * swim and climb entries set their flag after setState).
	 */
	public final void resetPhysics()
	{
		this.motion[1] = playerState == 10 ? 0 : 768;
		submerged = false;
		climbing = false;
	}

	/**
	 * A pickup the player held is let go and taken (without the touch test that would start
	 * carrying it again).
	 */
	final void setCarried(boolean carried)
	{
		if(carried)
		{
			this.mode = 19;
			return;
		}

		this.mode = 2;
		this.collectPickup(false);
	}

	/**
	 * A sequence command addressed to this actor: its new behaviour mode (runtime flags kept), then
	 * its first two arguments.
	 */
	final void setFlagsArgs(short newMode, short argA, short argB, int count)
	{
		if(count >= 1)
		{
			this.enterState(newMode, false);
		}

		if(count >= 2 && this.extra != null)
		{
			this.setArg(0, argA);
		}

		if(count >= 3 && this.extra != null && this.extra.length > 1)
		{
			this.setArg(1, argB);
		}
	}

	final void setSprite(int index, int anim)
	{
		this.animFont = GameData.loadSprite(index, 12);
		this.setAnimation(anim);
	}

	/**
	 * -1 turns the countdown off.
	 */
	public final void setTimer(int ticks)
	{
		this.countdown = ticks;
	}

	/**
	 * Sets a spawned actor off: mode 27 gives it physics, and it falls until it lands.
	 */
	final void start()
	{
		this.mode = 27;
	}

	/**
	 * Drops the sub-pixel remainder, so the fixed-point position is posX/posY again.
	 */
	public final void syncPosition()
	{
		if(this.hasMotion())
		{
			this.motion[4] = this.posX << 8;
			this.motion[5] = this.posY << 8;
		}
	}

	static void triggerLanding(int strength)
	{
		GameData.shakeScreen(strength << 2);
	}

	/**
	 * Takes amount from the count the rules keep in dataBuf[8] (command 12, selector 1); with too
	 * little, nothing is taken.
	 */
	public final boolean tryConsume(int amount)
	{
		if(this.dataBuf == null || this.dataBuf[8] < amount)
		{
			return false;
		}

		this.dataBuf[8] -= amount;
		return true;
	}

	/**
	 * Sequence command 124: the stage ends into the given level (updateFrame starts it at the end
	 * of the tick, GameData.pendingLevel), with a flash of the given ticks.
	 */
	static void endStage(short level, int flashTicks)
	{
		GameData.flashTime = flashTicks;
		GameData.pendingLevel = level;
	}

	/**
	 * Brings the player back inside the left edge of the view once the scrolling camera has passed
	 * it.
	 */
	final void resetPosition()
	{
		this.applyMove(BitUtil.viewLeft() + (this.width() >> 1) - this.posX << 8, 0);
	}

	/**
	 * Ends the timed powers: the bounce (counter 2), the shield (6) and the ride (8).
	 */
	final void resetPowers()
	{
		GameFlow.setCounter(2, 0, false);
		GameFlow.setCounter(6, 0, false);
		GameFlow.setCounter(8, 0, false);
	}

	/**
	 * Makes target the candidate of the given kind, as a contact would, and locks it at once with
	 * lock.
	 */
	final void attachActor(Actor target, int kind, boolean lock)
	{
		nearestKind = kind;
		nearestActor = target;
		if(lock)
		{
			lockTarget();
		}
	}

	/**
	 * Gives the collision bits to every actor in play inside rect.
	 */
	static void markSeen(short[] rect, int bits)
	{
		for(int i = 0; i < GameData.actorCount; i++)
		{
			Actor other = GameData.actors[i];
			if(other != null && BitUtil.hasBits(other.flags, 128) && rectsOverlap(other.bounds, rect))
			{
				other.setCollisionBit(bits);
			}
		}
	}

	/**
	 * Plays anim once the current animation has run to its end.
	 */
	final void queueAnim(int anim)
	{
		this.queuedAnim = anim;
	}

	/**
	 * Copies the hit box (the clip box where there is one, else the bounds) into rect.
	 */
	final void writeHitbox(short[] rect)
	{
		copyRect(this.clipBounds != null ? this.clipBounds : this.bounds, rect);
	}
}
