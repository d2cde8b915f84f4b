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

}
