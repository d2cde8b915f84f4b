import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's static state and logic that the screens, the actors and the level code share.
 */
class GameData
{

	// ================= MENUS =================

	// ================= OPTIONS AND SAVE RECORD =================

	// ================= SOUND =================

	// ================= INPUT =================

	// ================= STAGE LOADING =================

	// ================= WORLD AND CAMERA =================

	// ================= ACTORS =================

	// ================= HUD AND COUNTERS =================

	// ================= DIALOGS AND SEQUENCES =================

	// ================= MATH =================

}
