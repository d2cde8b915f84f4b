import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.Before;
import org.junit.Test;

/**
 * The objects of the stages (formats.md "objects" and "stage contents"): each stage's objects run, and the rules
 * of the enemies and platforms act on the player.
 */
public class ObjectsTest
{
	@Before
	public void home() throws Exception
	{
		Phone.home();
	}

	/**
	 * Every stage, 0 to 8: the player is carried across it over its ground (the cheat's shield on, so that hurts do
	 * not end the walk) while its objects run frame by frame. None may fail, and the objects that move by themselves
	 * (enemies on paths, platforms, path movers, bouncers: subtypes 6, 8, 17, 64) have moved or are gone.
	 */
	@Test(timeout = 120000)
	public void everyStageRunsItsObjects() throws Exception
	{
		StringBuilder failures = new StringBuilder();
		// Each stage starts from the main menu and its failure is caught, so one stage does not
		// hide the others; all are reported at once.
		for (int stage = 0; stage <= 8; stage++)
		{
			Phone.home();
			try
			{
				String still = sweep(stage);
				if (still.length() > 0) failures.append("stage " + stage + ": did not move: " + still + "\n");
			} catch (Throwable t) {
				failures.append("stage " + stage + ": " + t + " at " + t.getStackTrace()[0] + "\n");
			}
		}
		assertEquals("", failures.toString());
	}

	/** Walks the stage; returns the kinds of the self-moving objects that stayed where they were. */
	private static String sweep(int stage) throws Exception
	{
		Phone.play(stage);
		Hashtable start = new Hashtable();
		for (int k = 0; k < GameData.actors.length; k++)
		{
			Actor a = GameData.actors[k];
			// Start positions of the self-moving objects, compared after the walk.
			if (a != null && (a.subtype == 6 || a.subtype == 8 || a.subtype == 17 || a.subtype == 64))
			{
				start.put(a, new int[] { a.posX, a.posY });
			}
		}
		// -1 in counter 6 is the cheat's shield.
		GameData.counters[6] = -1;
		Actor player = GameData.playerRef;
		int y = player.posY;
		// Steps of 48 px (two cells), 36 px clear of both map edges; the walk stops once the
		// screen leaves 10, as at the results.
		for (int x = 36; x < GameData.mapWidth * 24 - 36 && GameData.curScreen == 10; x += 48)
		{
			// He is set down only where the tile at his row is type 6, over the ground.
			if (GameFlow.getTileType(x / 24, y / 24, 0) != 6) continue;
			player.moveTo(x << 8, y << 8);
			for (int n = 0; n < 8 && GameData.curScreen == 10; n++)
			{
				// Full-screen text (type 3) turns with the right soft key, other dialogs with
				// Select; either way the frames go on.
				if (GameData.dialog != null) Phone.press(GameData.dialogType == 3 ? Phone.KEY_RIGHT_SOFT : Phone.KEY_FIRE);
				else Phone.frame();
			}
		}
		String still = "";
		for (java.util.Enumeration e = start.keys(); e.hasMoreElements();)
		{
			Actor a = (Actor)e.nextElement();
			int[] at = (int[])start.get(a);
			// An object counts as still only while it is in actors; one that is gone has not
			// failed.
			if (a.posX == at[0] && a.posY == at[1] && java.util.Arrays.asList(GameData.actors).contains(a))
			{
				still += a.kind + " ";
			}
		}
		return still;
	}

	/** An enemy walking its path into the player hurts him by a fifth of his health. */
	@Test
	public void anEnemyTouchHurtsThePlayer() throws Exception
	{
		Phone.play(0);
		Phone.skipDialogs();
		GameData.playerRef.moveTo(780 << 8, 288 << 8);
		Phone.until("hurt", () -> GameData.getStat(3) < 31, 90);
		assertEquals(24, GameData.getStat(3));
	}

	/**
	 * The runner (from x 732) touches the player on his jump up from x 690: the hurt state holds him at the height
	 * of the hit, ends, and he falls and lands.
	 */
	@Test
	public void aTouchInTheAirEndsAndThePlayerLands() throws Exception
	{
		Phone.play(0);
		Phone.skipDialogs();
		Actor player = GameData.playerRef;
		player.moveTo(690 << 8, 288 << 8);
		Phone.press(Phone.KEY_UP);
		Phone.until("hurt", () -> Actor.playerState == 10, 15);
		assertTrue("in the air at " + player.posY, player.posY < 288);
		Phone.until("the hurt ends", () -> Actor.playerState != 10, 30);
		Phone.until("landed", () -> player.posY == 288 && Actor.playerState == 0, 15);
	}

	/**
	 * A pickup with option 8 bursts into ten sparks: each waits out its hitstun (Collision.tickTimers, once a frame),
	 * then flies to the player and is taken: ten coins.
	 */
	@Test
	public void aBurstPickupsSparksFlyToThePlayer() throws Exception
	{
		Phone.play(0);
		Phone.skipDialogs();
		Actor item = null;
		for (int k = 0; k < GameData.actors.length; k++)
		{
			if (GameData.actors[k] != null && GameData.actors[k].type == 2) item = GameData.actors[k];
		}
		item.extra[1] = 8;
		Actor.lastTouch = item.extra[2];
		int coins = GameData.getStat(0);
		GameData.playerRef.moveTo(item.posX << 8, 288 << 8);
		Phone.frames(30);
		// Ten sparks taken within 30 frames: ten coins.
		assertEquals(coins + 10, GameData.getStat(0));
	}

	/** Stage 1's platform goes to and fro between its path nodes 1 (x 468) and 2 (x 540) over the pit, resting at each. */
	@Test
	public void aPlatformFollowsItsPath() throws Exception
	{
		Phone.play(1);
		Actor platform = withSubtype(8);
		assertNotNull(platform);
		GameData.playerRef.moveTo(420 << 8, 288 << 8);
		int min = platform.posX, max = platform.posX;
		for (int n = 0; n < 120; n++)
		{
			Phone.frame();
			min = Math.min(min, platform.posX);
			max = Math.max(max, platform.posX);
		}
		// min must be node 1's 468 exactly; 539 allows one px short of node 2's 540.
		assertTrue("from " + min + " to " + max, min == 468 && max >= 539);
	}

	/**
	 * Stage 1's saw on its path: nodes 5 and 6 made speed nodes (action 10) one after the other, and node 6 leading
	 * on to node 1; the saw takes both speeds and heads for node 1 at the last.
	 */
	@Test
	public void aPathMoverPassesItsSpeedNodes() throws Exception
	{
		Phone.play(1);
		Actor saw = withSubtype(17);
		GameData.playerRef.moveTo(1000 << 8, 288 << 8);
		Phone.frames(30);
		// Five ints per node from nodeSlot(n) * 5: [0] x, [2] next node, [3] action, [4] speed.
		int five = Collision.nodeSlot(5) * 5, six = Collision.nodeSlot(6) * 5, one = Collision.nodeSlot(1) * 5;
		Actor.nodes[five + 3] = 10;
		Actor.nodes[five + 4] = 3;
		Actor.nodes[six + 2] = 1;
		Actor.nodes[six + 3] = 10;
		Actor.nodes[six + 4] = 4;
		saw.mode = 0;
		// Phone.ends fails the test if the frame does not return within 5000.
		Phone.ends("the frame ends", () -> { Phone.frame(); return null; }, 5000);
		// extra[2] ends at node 6's speed 4, the later of the two.
		assertEquals(4, saw.extra[2]);
		assertEquals(Integer.signum(Actor.nodes[one] - saw.posX), Integer.signum(saw.motion[2]));
	}

	/** With all 64 effect slots busy, the shield's sparks find no slot: none is spawned and the frames go on. */
	@Test
	public void aFullEffectPoolSpawnsNoMore() throws Exception
	{
		Phone.play(0);
		Phone.skipDialogs();
		GameData.counters[6] = -1;
		while (Actor.poolCount < 64) Actor.spawnEffect(GameData.loadSprite(3, 13), 17, 0, 0, 11, 0);
		Phone.frames(40);
		// The count stays at 64: the shield's sparks found no slot.
		assertEquals(64, Actor.poolCount);
	}

	/** The stage's last actor of the subtype, or null. */
	private static Actor withSubtype(int subtype)
	{
		Actor found = null;
		for (int k = 0; k < GameData.actors.length; k++)
		{
			if (GameData.actors[k] != null && GameData.actors[k].subtype == subtype) found = GameData.actors[k];
		}
		return found;
	}
}
