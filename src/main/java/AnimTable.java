/**
 * Static tables only. They stay null until other code assigns them.
 */
final class AnimTable
{

	static int[][] tileTable;
	static int[][] tileFlagTable;

	static int[][] spriteTable;
	static int[][] spriteFlagTable;

	static int[][] frameTable;
	static int[][] frameFlagTable;

	static int[][] paletteTable;

	/*
	 * Enemy rules for ActorLogic.updateEnemy: a row per mode, two ints per rule,
	 * (condition mask << 12 | command << 6 | next mode) and the command's operand. The first rule
	 * whose mask meets the actor's pending flags runs. Next mode 63 (CHAIN) also runs the command of
	 * the rule after it, so a rule with mask 0 only ends a chain. Modes: 0 start (the route picks 2
	 * or 3), 1 dying, 2 standing (no path), 3 walking its path, 4 and 5 waiting at a node, 6 chasing
	 * the player, 7 summoning or dropping, 8 firing, 9 recoiling, 10 open to hits.
	 */
	private static final int ALWAYS = 1 << 12;
	// the player is in the actor's hit box (canSee)
	private static final int SEEN = 2 << 12;
	// the player touches it from the side (4), above (8) or below (16)
	private static final int TOUCH = 28 << 12;
	private static final int EXPIRED = 0x20 << 12;
	private static final int RUNNING = 0x80 << 12;
	private static final int NO_PATH = 0x400 << 12;
	// a combo step of player state 12 struck it
	private static final int COMBO = 0x800 << 12;
	// the chase went past its target
	private static final int PASSED = 0x1000 << 12;
	// player state 7 came down on it
	private static final int POUND = 0x20000 << 12;
	private static final int CHAIN = 63;

	// commands (ActorLogic.runStateAction)
	private static final int HURT = 2 << 6;
	private static final int CONTACT = 4 << 6;
	private static final int SUMMON = 7 << 6;
	private static final int CHASE = 8 << 6;
	private static final int TIMER = 12 << 6;
	private static final int ATTACK = 22 << 6;
	private static final int HALT = 23 << 6;
	private static final int HIT = 28 << 6;
	private static final int DROP = 35 << 6;
	private static final int SHOOT = 59 << 6;

	// for modes a kind does not use: back to its path, or standing without one
	private static final int[] RETURN = {NO_PATH | 2, 0, ALWAYS | 3, 0};

	/**
	 * Animation per mode for each enemy category (type 11: 0, 46 and 57: 2, 16: 5, 41: 12, 53: 15);
	 * -1 keeps the current one. The dying anims match the ones the hit commands play.
	 */
	static int[][] modeAnims = {
		{-1, 3, 0, 1, 0, 0, 1, -1, -1, -1, -1, -1}, null,
		{-1, 2, 0, 1, 0, 0, 1, -1, -1, -1, 8, -1}, null, null,
		{-1, 3, 0, 1, 0, 0, 1, 5, -1, -1, -1, -1}, null, null, null, null, null, null,
		{-1, 7, 0, 1, 0, 0, 1, 5, -1, -1, -1, -1}, null, null,
		{-1, 45, 0, 1, 0, 0, 1, -1, -1, -1, -1, -1}};

	/** Type 11: walks its path fast, chases the player it sees, dies to an attack from the front. */
	static int[][] rules11 = chaser(1280);

	/** Type 57: chases more slowly and takes three combo hits, recoiling from each. */
	static int[][] rules57 = chaser(1024);

	/** Type 46: armoured while it charges; tired afterwards (mode 10), when it can be hurt. */
	static int[][] rules46 = {
		{},
		{},
		{TOUCH | HURT | CHAIN, 1, 2, 0, SEEN | TIMER | CHAIN, 45, CHASE | 6, 1536},
		{TOUCH | HURT | CHAIN, 1, 3, 0, SEEN | TIMER | CHAIN, 45, CHASE | 6, 1536},
		{TOUCH | HURT | CHAIN, 1, 4, 0, SEEN | TIMER | CHAIN, 45, CHASE | 6, 1536, NO_PATH | 2, 0, EXPIRED | 3, 0},
		{TOUCH | HURT | CHAIN, 1, 5, 0, SEEN | TIMER | CHAIN, 45, CHASE | 6, 1536, NO_PATH | 2, 0, EXPIRED | 3, 0},
		{EXPIRED | TIMER | CHAIN, 60, HALT | 10, 0, TOUCH | HURT | CHAIN, 1, 6, 0, PASSED | CHASE | 6, 1536, RUNNING | 6, 0, ALWAYS | TIMER | CHAIN, 60, HALT | 10, 0},
		RETURN,
		RETURN,
		RETURN,
		{COMBO | HIT | CHAIN, 0, 10, 0, POUND | 1, 0, TOUCH | CONTACT | CHAIN, 0, 10, 0, RUNNING | 10, 0, NO_PATH | 2, 0, ALWAYS | 3, 0},
		RETURN};

	/** Type 16: stops to summon a kind 17 bomb when it sees the player, once every 60 frames. */
	static int[][] rules16 = {
		{},
		{},
		hits(2, new int[] {RUNNING | 2, 0, SEEN | TIMER | CHAIN, 15, SUMMON | CHAIN, 17, HALT | 7, 0}),
		hits(3, new int[] {RUNNING | 3, 0, SEEN | TIMER | CHAIN, 15, SUMMON | CHAIN, 17, HALT | 7, 0}),
		hits(4, new int[] {NO_PATH | 2, 0, EXPIRED | 3, 0}),
		hits(5, new int[] {NO_PATH | 2, 0, EXPIRED | 3, 0}),
		RETURN,
		hits(7, new int[] {RUNNING | 7, 0, NO_PATH | TIMER | 2, 60, ALWAYS | TIMER | 3, 60}),
		RETURN,
		RETURN,
		RETURN,
		RETURN};

	/** Type 41: flies its path and drops a kind 17 bomb on the player below, every 40 frames. */
	static int[][] rules41 = {
		{},
		{},
		hits(2, new int[] {RUNNING | 2, 0, SEEN | TIMER | CHAIN, 12, DROP | 7, 0}),
		hits(3, new int[] {RUNNING | 3, 0, SEEN | TIMER | CHAIN, 12, DROP | 7, 0}),
		hits(4, new int[] {NO_PATH | 2, 0, EXPIRED | 3, 0}),
		hits(5, new int[] {NO_PATH | 2, 0, EXPIRED | 3, 0}),
		RETURN,
		hits(7, new int[] {RUNNING | 7, 0, NO_PATH | TIMER | 2, 40, ALWAYS | TIMER | 3, 40}),
		RETURN,
		RETURN,
		RETURN,
		RETURN};

	/**
	 * Type 53: stops to fire a kind 54 shot at the player it sees. Each shot spends a hit point
	 * (the attack cycle), so it vanishes after its second shot.
	 */
	static int[][] rules53 = {
		{},
		{},
		hits(2, new int[] {RUNNING | 2, 0, SEEN | TIMER | CHAIN, 40, SHOOT | CHAIN, 0, HALT | CHAIN, 0, ATTACK | CHAIN, 0}),
		hits(3, new int[] {RUNNING | 3, 0, SEEN | TIMER | CHAIN, 40, SHOOT | CHAIN, 0, HALT | CHAIN, 0, ATTACK | CHAIN, 0}),
		hits(4, new int[] {NO_PATH | 2, 0, EXPIRED | 3, 0}),
		hits(5, new int[] {NO_PATH | 2, 0, EXPIRED | 3, 0}),
		RETURN,
		RETURN,
		hits(8, new int[] {RUNNING | 8, 0, NO_PATH | 2, 0, ALWAYS | 3, 0}),
		RETURN,
		RETURN,
		RETURN};

	/**
	 * Puts the hit rules of mode in front of a row: a combo step hurts (cmd 28), player state 7
	 * landing on it kills, and a touch (cmd 4) kills it while the player attacks or else deals the
	 * player 1 damage. Each chain ends by staying in mode.
	 */
	private static int[] hits(int mode, int[] rules)
	{
		int[] row = new int[10 + rules.length];
		int[] head = {COMBO | HIT | CHAIN, 0, mode, 0, POUND | 1, 0, TOUCH | CONTACT | CHAIN, 1 << 8, mode, 0};
		System.arraycopy(head, 0, row, 0, 10);
		System.arraycopy(rules, 0, row, 10, rules.length);
		return row;
	}

	/** Walks its path, and chases the player it sees at up to speed for 45 frames after the last sight. */
	private static int[][] chaser(int speed)
	{
		int[] notice = {SEEN | TIMER | CHAIN, 45, CHASE | 6, speed};
		return new int[][] {
			{},
			{},
			hits(2, notice),
			hits(3, notice),
			hits(4, new int[] {SEEN | TIMER | CHAIN, 45, CHASE | 6, speed, NO_PATH | 2, 0, EXPIRED | 3, 0}),
			hits(5, new int[] {SEEN | TIMER | CHAIN, 45, CHASE | 6, speed, NO_PATH | 2, 0, EXPIRED | 3, 0}),
			hits(6, new int[] {PASSED | CHASE | 6, speed, SEEN | TIMER | 6, 45, RUNNING | 6, 0, NO_PATH | HALT | 2, 0, ALWAYS | 3, 0}),
			RETURN,
			RETURN,
			hits(9, new int[] {RUNNING | HALT | 9, 0, NO_PATH | 2, 0, ALWAYS | 3, 0}),
			RETURN,
			RETURN};
	}

}
