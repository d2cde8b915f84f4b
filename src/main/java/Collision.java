/**
 * Static helpers that move, collide, animate and steer the game's actors, working through shared
 * static state in Actor and GameData rather than state of their own. Per-frame loops walk the
 * first Actor.poolCount pooled actors to tick, refresh or draw them, while tile queries turn
 * 24-pixel map cells into flag bits and ground heights for movement and edge checks. Player state
 * code reads keys through Actor.isKeyDown and passes jump settings through Actor.stateParams:
 * startLaunchJump and beginGlide fill them before setState(3), and startJump and updateJump read
 * them. Target selection lives in Actor.lockedKind, blockingActor, nearestKind and nearestActor,
 * which resetSelection, resetAction and reset clear in widening steps. Actor.moveResult is one
 * shared result word that snapToGround adds bits to, isBlockedVertically reads, and nudgeCells
 * saves and restores around its own move.
 */
class Collision {
   /**
    * Moves an actor by (dx, dy) in 1/256-pixel units by loading the move into motion[2] and
    * motion[3] and running applyMotion. If applyMotion reports a blocked x axis (moveResult bit 4)
    * or y axis (bit 8), applyMove is then called with moveDx - dx or moveDy - dy on that axis and
    * 0 on a free axis. Actors without moveFlags bit 16777216 are not moved at all.
    */
   public static void nudgeCells(Actor actor, int dx, int dy) {
      if (!BitUtil.hasBits(actor.moveFlags, 16777216)) {
         return;
      }

      // Everything this move overwrites is saved here: applyMotion sets moveResult, and the move
      // borrows the velocity slots motion[2] and motion[3].
      int savedResult = Actor.moveResult;
      int savedFlags = actor.moveFlags;
      int savedMotionX = actor.motion[2];
      int savedMotionY = actor.motion[3];
      // Bits 512 and 1 are cleared only for this one move; the end restores the saved flags.
      actor.moveFlags &= -513;
      actor.moveFlags &= -2;
      actor.motion[2] = dx;
      actor.motion[3] = dy;
      // moves smaller than one pixel (256 in fixed point) are rounded up to one pixel
      if (dx != 0 && Math.abs(dx) < 256) {
         actor.motion[2] = dx < 0 ? -256 : 256;
      }

      if (dy != 0 && Math.abs(dy) < 256) {
         actor.motion[3] = dy < 0 ? -256 : 256;
      }

      actor.applyMotion();
      // A zero result means neither axis was stopped, so no correction is applied.
      if (Actor.moveResult != 0) {
         int reachedX = dx;
         int reachedY = dy;
         if (BitUtil.hasBits(Actor.moveResult, 4)) {
            reachedX = Actor.moveDx;
         }

         if (BitUtil.hasBits(Actor.moveResult, 8)) {
            reachedY = Actor.moveDy;
         }

         // The correction uses the requested dx and dy, not the rounded values. For example, dx
         // 512 stopped with moveDx 200 gives applyMove(-312, 0).
         actor.applyMove(reachedX - dx, reachedY - dy);
      }

      // Actor.moveResult is static and shared, so it must be restored, or isBlockedVertically and
      // later moves would read this move's result.
      Actor.moveResult = savedResult;
      actor.moveFlags = savedFlags;
      actor.motion[2] = savedMotionX;
      actor.motion[3] = savedMotionY;
   }

   /**
    * Advances one actor's animation by one tick. frameTimer counts ticks within the current frame,
    * frameTick is the frame index, and frameElapsed counts ticks since the clip began and indexes
    * frameMoves. Nothing happens for actors with flags bit 64, without an animFont, or of type 18
    * or 19.
    */
   public static void advanceAnimation(Actor actor) {
      if (!BitUtil.hasBits(actor.flags, 64) && actor.animFont != null) {
         if (actor.type == 18 || actor.type == 19) {
            return;
         }

         int duration;
         // A frame length of 0 holds the frame: the method returns before any counter changes.
         if ((duration = actor.animFont.getFrameLength(actor.animId, actor.frameTick)) == 0) {
            return;
         }

         actor.frameTimer++;
         actor.frameElapsed++;
         // With a duration of 3, the first two calls only count and the third resets frameTimer
         // and moves to the next frame.
         if (actor.frameTimer < duration) {
            return;
         }

         actor.frameTimer = 0;
         actor.frameTick++;
         // At the end of a clip, a pending queuedAnim different from the current frame is played;
         // otherwise the clip loops and the target is cleared.
         if (actor.frameTick >= actor.animFont.frameCount(actor.animId)) {
            if (actor.queuedAnim >= 0 && actor.queuedAnim != actor.animId) {
               actor.setAnimation(actor.queuedAnim);
            } else {
               actor.frameTick = 0;
               actor.frameElapsed = 0;
               // frameRepeats counts how many times the clip has looped.
               actor.frameRepeats++;
               actor.queuedAnim = -1;
            }
         }

         int clipIndex;
         // frameMoves holds (x, y) pairs indexed by frameElapsed, so the pair at frameElapsed*2
         // must lie fully inside the array. Offsets are shifted into the same 1/256 units as
         // applyMove.
         if (actor.usesAnim && Actor.frameMoves != null && (clipIndex = actor.frameElapsed << 1) + 1 < Actor.frameMoves.length) {
            // The shift by 8 turns a pixel value into 1/256 units, so a stored 3 becomes 768.
            int offsetX = Actor.frameMoves[clipIndex] << 8;
            int offsetY = Actor.frameMoves[clipIndex + 1] << 8;
            // The x offset is negated when the player's facingLeft differs from
            // isWalkableType(actor). A player facing right mirrors walkable types, and a player
            // facing left mirrors the others.
            if (!GameData.playerRef.facingLeft && isWalkableType(actor) || GameData.playerRef.facingLeft && !isWalkableType(actor)) {
               offsetX = -offsetX;
            }

            actor.applyMove(offsetX, offsetY);
         }

         return;
      }
   }

   /**
    * Ticks every pooled actor in pool order. Flag 4096 is cleared after each tick, so the tick
    * itself still sees the bit that markHidden set.
    */
   static void tickEffects() {
      for (int index = 0; index < Actor.poolCount; index++) {
         Actor.pool[index].tick();
         Actor.pool[index].flags &= -4097;
      }
   }

   /**
    * Bit 64 makes advanceAnimation and drawLayer skip the actor; bit 4096 lasts until
    * tickEffects.
    */
   public static void markHidden(Actor actor) {
      actor.flags |= 64;
      actor.flags |= 4096;
   }

   /**
    * Calls refresh on each of the first Actor.poolCount pooled actors, in pool order.
    */
   static void updateAll() {
      for (int index = 0; index < Actor.poolCount; index++) {
         Actor.pool[index].refresh();
      }
   }

   /**
    * Refreshes only the pooled actors whose group is 11, in pool order.
    */
   static void refreshEleven(int code) {
      for (int index = 0; index < Actor.poolCount; index++) {
         Actor actor;
         if ((actor = Actor.pool[index]).group == 11) {
            actor.refresh();
         }
      }
   }

   /**
    * Draws the pooled actors of one group in pool order, skipping those with flags bit 64. Before
    * drawing, drawFlags bit 1 follows facingLeft, flag 2048 carries the actor along with the
    * scroll, and drawFlags 262144 marks a dirty rectangle first and plays GameData.sfxIndex after
    * the draw.
    */
   static void drawLayer(int group) {
      for (int index = 0; index < Actor.poolCount; index++) {
         Actor actor;
         if ((actor = Actor.pool[index]).group == group && !BitUtil.hasBits(actor.flags, 64)) {
            // drawFlags bit 1 is set from facingLeft on every draw, as tickTimers also does, so a
            // turn shows on the same frame.
            if (actor.facingLeft) {
               actor.drawFlags |= 1;
            } else {
               actor.drawFlags &= -2;
            }

            // An actor is skipped only when it is idle and has drawFlags bit 8192; a busy actor
            // with that bit still draws.
            if (!actor.isIdle() || !BitUtil.hasBits(actor.drawFlags, 8192)) {
               if (BitUtil.hasBits(actor.drawFlags, 262144)) {
                  // measureFrame fills GameData.rectBuf, and the next line reads its width and
                  // height from entries 2 and 3.
                  MenuScreen.measureFrame(actor.animFont, actor.animId, Actor.pool[index].frameTick);
                  // Dirty rectangle centred on x and reaching rectBuf[3] up from y. For
                  // example, x 100, y 200, size 24x40 gives (88, 160, 25, 40).
                  GameData.markDirty(actor.posX - (GameData.rectBuf[2] >> 1), actor.posY - GameData.rectBuf[3], GameData.rectBuf[2] + 1, GameData.rectBuf[3]);
               }

               // Visibility is read before the scroll move and cacheAnimation.
               boolean visible = !BitUtil.hasBits(actor.drawFlags, 131072) && !BitUtil.hasBits(actor.flags, 1024);
               // scrollSpeed is shifted into 1/256 units, so a scroll speed of 2 moves the actor
               // by 512, which is two pixels.
               if (BitUtil.hasBits(actor.flags, 2048)) {
                  actor.applyMove(GameData.scrollSpeed << 8, 0);
               }

               actor.animFont.cacheAnimation(actor.animId);
               actor.drawSelf(visible);
               if (BitUtil.hasBits(actor.drawFlags, 262144)) {
                  GameData.playSound(GameData.sfxIndex);
               }
            }
         }
      }
   }

   /**
    * While the shield (counter 6) is up, a spark of the particle animation (global sprite 63,
    * anim 17) lights at a random point of the player's box, drawn in front of the player and gone
    * when its animation ends. The player's update calls this on a tenth of its frames.
    */
   public static void spawnAmbient() {
      Actor player = GameData.playerRef;
      if (Actor.hasShield() && GameData.sprites[63] != null) {
         int x = GameData.randomRange(player.bounds[0], player.bounds[2]);
         int y = GameData.randomRange(player.bounds[1], player.bounds[3]);
         Actor.spawnEffect(GameData.sprites[63], 17, x, y, 11, 8192);
      }
   }

   /**
    * Sets bit 1 of Actor.flagsB. resetJump clears it, and startJump and updateJump set it.
    */
   private static void setGlobalFlag() {
      Actor.flagsB |= 1;
   }

   /**
    * Clears only bit 1 of Actor.flagsB, the bit that setGlobalFlag sets.
    */
   public static void resetJump() {
      Actor.flagsB &= -2;
   }

   /**
    * Forgets the active actor (the checkpoint that recordCheckpoint recorded, or the overlay that
    * sequence command 130 shows) when the ending takes over.
    */
   public static void clearActive() {
      Actor.activeActor = null;
   }

   /**
    * Counts a pickup or event in GameData.stageStats. Event 0 finishes the level unless detail is
    * 4 or 8. Event 1 counts stageStats[9], starts a 40-tick boost and raises counter 5 by one on
    * each fifth count. Event 5 counts stageStats[8]. Other events change nothing.
    */
   public static void grantPickup(int event, int detail) {
      switch(event) {
         case 0:
            if (detail == 4 || detail == 8) {
               return;
            }

            GameData.stageStats[7]++;
            GameData.levelDone = true;
            return;
         case 1:
            GameData.stageStats[9]++;
            GameData.boostTimer = 40;
            // For example, the tenth count gives 10 % 5 == 0, so counter 5 goes up and the HUD is
            // marked for redraw, while the ninth does neither.
            if (GameData.stageStats[9] % 5 == 0 && GameData.stageStats[9] > 0) {
               GameFlow.setCounter(5, GameData.getStat(5) + 1, false);
               GameData.hudDirty = true;
            }
         // Case 1 has no break, so it falls through to the return shared by 2, 3, 4 and default.
         case 2:
         case 3:
         case 4:
         default:
            return;
         case 5:
            // Case 5 is the last label, so the switch ends after this count.
            GameData.stageStats[8]++;
      }
   }

   /**
    * True once the player holds a key: counter 1 has a bit for each key piece picked up (pickup
    * kind 1), and a switch with option 1 opens for any of them.
    */
   public static boolean hasKey() {
      return GameData.getStat(1) != 0;
   }

   /**
    * Returns 2 for an input of 2 and 0 for every other value.
    */
   public static int spriteField(int value) {
      if (value == 2) {
         return 2;
      } else {
         return 0;
      }
   }

   /**
    * Subtypes 6 and 37 carry a hit box in their record: extra[1..4] = width, height, x offset,
    * y offset (the bounds that Actor.setRect gives them).
    */
   public static boolean hasHitbox(Actor actor) {
      return actor.subtype == 6 || actor.subtype == 37;
   }

   static void resetSelection() {
      // 8 is also the value resetAction gives nearestKind.
      Actor.lockedKind = 8;
      Actor.blockingActor = null;
   }

   /**
    * Ends the player's current action: the locked target is let go and this frame's offers are
    * dropped, so nothing the action pointed at is used again.
    */
   public static void resetAction() {
      resetSelection();
      Actor.nearestKind = 8;
      Actor.nearestActor = null;
   }

   /**
    * Drops what the collision code still holds of the level being unloaded: the locked target,
    * the ride and the scan cursor of findTarget.
    */
   public static void reset() {
      resetAction();
      Actor.rideActor = null;
      Actor.spawnTotal = 0;
   }

   /**
    * Sets contact bits on target when the hitter is the player and playerState is not 39. State 5
    * (tryAction's) gets bit 1048576 and state 16 (the dash of tryDash and tryFall) gets 4194304.
    * Any other state gets a side bit from markContactSide. A contact from above then adds 131072
    * in state 7, or 2097152 unless the target is type 68 and the player is not in state 2.
    */
   public static void applyCollision(Actor source, Actor hitter, Actor target) {
      if (hitter == GameData.playerRef && 39 != Actor.playerState) {
         if (Actor.playerState == 5) {
            target.setCollisionBit(1048576);
         } else if (Actor.playerState == 16) {
            target.setCollisionBit(4194304);
         } else {
            markContactSide(target);
            // Bit 8 is the bit markContactSide sets when the player's lower line is at or above
            // the target's top and the player is not rising.
            if (target.hasCollisionBit(8)) {
               if (Actor.playerState == 7) {
                  target.setCollisionBit(131072);
               } else if (target.type != 68 || Actor.playerState == 2) {
                  target.setCollisionBit(2097152);
               }
            }
         }
      }
   }

   /**
    * Once a frame, after the actors' updates: every active actor that takes contacts (moveFlags 4,
    * flag 128, as findTarget and the sweep test them) and touches the player gets the contact
    * bits for its next update.
    */
   public static void checkHits(Actor player) {
      for (int index = 0; index < GameData.activeCount; index++) {
         Actor other = GameData.activeList[index];
         if (other != null && other != player && (other.moveFlags & 4) != 0 && BitUtil.hasBits(other.flags, 128)
               && Actor.rectsOverlap(other.bounds, player.bounds)) {
            // The touching actor is passed as both source and target, and the player as the
            // hitter, which is what applyCollision's player test requires.
            applyCollision(other, player, other);
         }
      }
   }

   /**
    * A breakable block (subtype 18) hit from below by the player: it plays its break animation
    * (type field 13) and goes, or goes at once without one; the hit stops the player's rise.
    */
   public static void breakBlock(Actor block, boolean byPlayer) {
      GameData.playSound(10);
      int breakAnim = block.readTypeData(13);
      if (breakAnim >= 0) {
         block.becomeEffect(breakAnim);
      } else {
         GameFlow.removeEntity(block, true);
      }

      // Only an upward speed (negative motion[3]) is zeroed; a player already falling keeps its
      // speed.
      if (byPlayer && GameData.playerRef.motion[3] < 0) {
         GameData.playerRef.motion[3] = 0;
      }
   }

   /**
    * Resumable scan over GameData.actors with Actor.spawnTotal as the cursor; restart goes back to
    * 0. When the player overlaps the box, the player is returned on every call before the scan
    * resumes.
    */
   public static Actor findTarget(Actor actor, boolean restart, short[] box) {
      if (restart) {
         Actor.spawnTotal = 0;
      }

      // moveFlags bit 256 enables the player test and bit 512 enables the actor scan. An actor
      // with neither always gets null.
      if (BitUtil.hasBits(actor.moveFlags, 256) && GameData.playerRef.overlapsRect(box)) {
         return GameData.playerRef;
      } else if (BitUtil.hasBits(actor.moveFlags, 512)) {
         while (Actor.spawnTotal < GameData.actorCount) {
            Actor candidate;
            if ((candidate = GameData.actors[Actor.spawnTotal]) != null) {
               // The cursor moves past a candidate before any return, so the next call resumes
               // after the actor just returned.
               Actor.spawnTotal++;
               if (candidate != actor) {
                  // Subtype 41 is returned without the box test.
                  if (candidate.subtype == 41) {
                     return candidate;
                  }

                  // moveFlags bit 4 is the same contact bit that checkHits requires.
                  if ((candidate.moveFlags & 4) != 0 && candidate.overlapsRect(box)) {
                     return candidate;
                  }

                  // When the player is the one searching, subtype 8 and 88 actors that are passed
                  // over are handed to ActorLogic.dropRider.
                  if (actor == GameData.playerRef && (candidate.subtype == 8 || candidate.subtype == 88)) {
                     ActorLogic.dropRider(candidate);
                  }
               }
            } else {
               Actor.spawnTotal++;
            }
         }

         // Null here means the cursor reached GameData.actorCount; the next call without restart
         // returns null at once.
         return null;
      } else {
         return null;
      }
   }

   /**
    * Walks down from pixel (x, y) in 24-pixel tiles until a tile has a bit of mask. It returns
    * that row's top in pixels, or mapHeight*24 if none is found. For example, y 50 starts at row 2;
    * a hit at row 4 returns 96.
    */
   public static int scanColumn(Actor actor, int x, int y, int mask) {
      x /= 24;

      // The loop body is empty: the header steps down row by row and stops at the first tile with
      // a bit of mask, or at mapHeight.
      for (y /= 24; y < GameData.mapHeight && !BitUtil.hasBits(computeTileFlags(actor, x, y), mask); y++) {
      }

      int result = y * 24;
      // Only mask 8 uses snapToGround to refine the row top to the ground height inside the tile;
      // a -1 from it keeps the row top. y is reused here to hold that height.
      if (mask == 8 && (y = snapToGround(x * 24, y * 24)) != -1) {
         result = y;
      }

      return result;
   }

   /**
    * Turns the tile at (column, row) into the collision flag bits this actor sees there. The tile
    * type becomes a single bit, 1 << type, which is tested against masks, and each match ORs in
    * flag bits. Solid tiles skip all of that and return 12, which is bits 4 and 8 together.
    */
   public static int computeTileFlags(Actor actor, int column, int row) {
      int layers = 1;
      // The player with the shield counter up reads layers 1 and 2 (value 3); everyone else reads
      // layer 1 only.
      if (actor == GameData.playerRef && Actor.hasShield()) {
         layers = 1 | 2;
      }

      // Masking with 31 keeps the shift in range. Type 31 gives 1 << 31, which is negative, so the
      // tileBit > 0 test below fails for it.
      int tileType = GameFlow.getTileType(column, row, layers) & 31;
      int tileBit = 1 << tileType;
      if (GameFlow.isSolidTile(column, row) && tileBit > 0) {
         // Subtype 4 plays sound 10 and then falls into default, so every subtype gets 12.
         switch(actor.subtype) {
            case 4:
               GameData.playSound(10);
            default:
               return 12;
         }
      } else {
         int flags = 0;
         if (0 != 0) {
            flags |= 786432;
         }

         if ((tileBit & 229568) != 0) {
            flags |= 4;
         }

         // Tile type 15 adds bit 8 only for the player; for other actors it does not.
         if ((tileBit & 229696) != 0 && (actor == GameData.playerRef || tileType != 15)) {
            flags |= 8;
         }

         // 1073741832 is 1073741824 plus 8, so these tiles also set bit 8.
         if ((tileBit & 1077936128) != 0) {
            flags |= 1073741832;
         }

         if (BitUtil.hasBits(tileBit, 536870912)) {
            flags |= 4194304;
         }

         if ((tileBit & 15872) != 0) {
            flags |= 8388608;
         }

         if ((tileBit & 1048576) != 0) {
            // -2147483648 is bit 31 on its own.
            flags |= -2147483648;
         }

         if ((tileBit & 8388608) != 0) {
            flags |= 1073741832;
            flags |= 16777216;
         }

         if ((tileBit & 2097152) != 0) {
            flags |= 67108864;
         }

         if ((tileBit & 16777216) != 0) {
            flags |= 33554432;
         }

         return flags;
      }
   }

   /**
    * Returns the pixel y of the ground for point (x, y), or -1 when no ground tile lies at or next
    * to y. The tile checked first is in the row holding pixel y - 1, the pixel just above the
    * point. Tiles in mask 504103103 get a measured height, and other tiles in mask 520880575 give
    * their row top.
    */
   public static int snapToGround(int x, int y) {
      int column = x / 24;
      // For example, y 48 checks row 47 / 24 = 1, the row just above the boundary at 48.
      int row = (y - 1) / 24;
      int tileType = GameFlow.getTileType(column, row, 1);
      int tileBit = 1 << tileType;
      if ((tileBit & 520880575) == 0) {
         int offset = y % 24;
         // Offsets 0, 1 and 23, within one pixel of a tile boundary, may still check the row
         // below. For example, y 50 has offset 2 and gives -1, while y 49 has offset 1 and checks
         // row 50 / 24 = 2.
         if (offset > 1 && offset < 23) {
            return -1;
         }

         row = (y + 1) / 24;
         tileType = GameFlow.getTileType(column, row, 1);
         tileBit = 1 << tileType;
         if ((tileBit & 520880575) == 0) {
            return -1;
         }
      } else if ((tileBit & 256) != 0) {
         // For a tile with bit 256, the row above is used if its tile matches the ground mask;
         // otherwise the original row is read back.
         row--;
         tileType = GameFlow.getTileType(column, row, 1);
         tileBit = 1 << tileType;
         if ((tileBit & 520880575) == 0) {
            row++;
            tileType = GameFlow.getTileType(column, row, 1);
            tileBit = 1 << tileType;
         }
      }

      int groundY;
      if ((tileBit & 504103103) != 0) {
         int offsetX = x % 24;
         // Mirrored maps measure the slope from the other edge. Bits 64 and 128 of moveResult
         // record which way, and isBlockedVertically checks them.
         if (GameData.mirrored) {
            // After the flip, offset 0 becomes 24, so the height is measured from the right edge.
            offsetX = 24 - offsetX;
            Actor.moveResult |= 64;
         } else {
            Actor.moveResult |= 128;
         }

         // sloped tiles: the height follows the horizontal position inside the tile
         if (BitUtil.hasBits(tileBit, 503316495)) {
            // After the adjustment, a type value of 1 in row 3 with offsetX 8 gives 72 + (24 + 8)
            // / 4 = 80: the ground drops one pixel per four pixels across.
            tileType -= BitUtil.hasBits(tileBit, 15) ? 0 : 25;
            groundY = row * 24 + (tileType * 24 + offsetX) / 4;
         } else if (BitUtil.hasBits(tileBit, 786480)) {
            tileType -= BitUtil.hasBits(tileBit, 48) ? 4 : 18;
            // This slope falls one pixel per two across; a type value of 1 in row 2 with offsetX 6
            // gives 48 + (24 + 6) / 2 = 63. moveResult bit 256 marks this kind of slope.
            groundY = row * 24 + (tileType * 24 + offsetX) / 2;
            Actor.moveResult |= 256;
         } else {
            // The remaining tiles of the slope mask have a flat top halfway down the tile.
            groundY = row * 24 + 12;
         }
      } else {
         groundY = row * 24;
      }

      return groundY;
   }

   /**
    * Runs an actor's respawn countdown and then its ordinary timers. vars[0] counts down and is
    * negative when no countdown runs (resetToSpawn sets -1). vars[1] and vars[2] hold the spawn
    * point.
    */
   public static void tickTimers(Actor actor) {
      if (actor.vars != null && actor.vars[0] >= 0) {
         actor.vars[0]--;
         if (actor.vars[0] <= 0) {
            int width = actor.bounds[2] - actor.bounds[0];
            int height = actor.bounds[3] - actor.bounds[1];
            int distanceX = Math.abs(GameData.cameraX - actor.vars[1]);
            int distanceY = Math.abs(GameData.camY - actor.vars[2]);
            // wait while the spawn point is still near the camera
            if (distanceX <= 120 + width / 2 && distanceY <= 268 + height / 2 && actor.type != 49) {
               // The increment cancels this tick's decrement, so the countdown waits at 1. For
               // example, an actor 40 wide whose spawn x is 100 pixels from cameraX is within 120
               // + 20 = 140, so it waits. Type 49 never waits.
               actor.vars[0]++;
            } else {
               resetToSpawn(actor);
            }
         }
      }

      // advanceTimers and the facing bit run on every call, with or without a countdown.
      actor.advanceTimers();
      if (actor.facingLeft) {
         actor.drawFlags |= 1;
      } else {
         actor.drawFlags &= -2;
      }
   }

   /**
    * Puts an actor into mode 11, or into mode 1 when attach is true and it was on animation 1.
    * Without attach, animation 1 is replaced by animation 2. With attach, the player also attaches
    * the actor.
    */
   public static void bounce(Actor actor, boolean attach) {
      // The animation is read before any change below, because setAnimation(2) would alter it.
      boolean firstFrame = actor.animId == 1;
      actor.mode = 11;
      if (firstFrame) {
         if (attach) {
            actor.mode = 1;
         } else {
            actor.setAnimation(2);
         }
      }

      if (attach) {
         GameData.playerRef.attachActor(actor, 1, true);
      }

      // Clears the flag that makes drawLayer carry the actor with the scroll.
      actor.flags &= -2049;
   }

   public static boolean isWalkableType(Actor actor) {
      // isClimbable is called only when the type is not 11, 57 or 16, since the || stops at the
      // first true test.
      if (actor.type == 11 || actor.type == 57 || actor.type == 16 || actor.isClimbable() || actor.type == 53 || actor.type == 41 || actor.type == 46) {
         return true;
      }

      return false;
   }

   public static void markContactSide(Actor actor) {
      // The line lies two thirds of the way down the player's box. For example, top 100 and bottom
      // 160 give (100 + 320) / 3 = 140.
      int playerLine = (GameData.playerRef.bounds[1] + (GameData.playerRef.bounds[3] << 1)) / 3;
      // Exactly one bit is set per call. 8192 is set while the player is invulnerable; otherwise 8
      // for a contact from above while not rising, 16 for one from below while rising, and 4 for
      // anything else.
      if (Actor.isPlayerInvulnerable()) {
         actor.setCollisionBit(8192);
      } else if (playerLine <= actor.bounds[1] && GameData.playerRef.motion[3] >= 0) {
         actor.setCollisionBit(8);
      } else if (playerLine >= actor.bounds[3] && GameData.playerRef.motion[3] < 0) {
         actor.setCollisionBit(16);
      } else {
         actor.setCollisionBit(4);
      }
   }

   /**
    * Records the actor's position in GameData.lastX and lastY, then puts a type 7 or 34 actor at
    * the source's motion[4] and motion[5]. Both clear moveFlags bit 1 and play takeSound. Type 34
    * also copies the source's facing, enters mode 6 and sets the player to state 22. Other types
    * only have their position recorded.
    */
   public static void takeHold(Actor actor, Actor source) {
      GameData.lastX = actor.posX;
      GameData.lastY = actor.posY;
      switch(actor.type) {
         case 7:
            int offset = 0;
            if (GameData.playerRef.type == 0) {
               // -6400 is 25 pixels in 1/256 units, applied only when the player's type is 0.
               offset = -6400;
            }

            actor.moveTo(source.motion[4], source.motion[5] + offset);
            actor.playAnim(4, actor.animId, true);
            actor.moveFlags &= -2;
            GameData.playSound(GameData.takeSound);
            break;
         case 34:
            actor.facingLeft = source.facingLeft;
            int lift = 0;
            if (GameData.playerRef.type == 0) {
               lift = -6400;
            }

            actor.moveTo(source.motion[4], source.motion[5] + lift);
            actor.playAnim(3, 0, true);
            actor.mode = 6;
            actor.moveFlags &= -2;
            GameData.playSound(GameData.takeSound);
            GameData.playerRef.setState(22);
      }
   }

   /**
    * Subtype 6 gets collision bit 8192 and every other subtype 65536. The result is always true.
    */
   public static boolean consume(Actor actor) {
      if (actor.subtype == 6) {
         actor.setCollisionBit(8192);
      } else {
         actor.setCollisionBit(65536);
      }

      return true;
   }

   /**
    * Only type 7 reacts. Its respawn delay is readShort(2) plus the length of animation 5, and it
    * becomes a timed effect on animation 5. Case 7 then falls into default's break.
    */
   public static void explode(Actor actor) {
      switch(actor.type) {
         case 7:
            actor.stop();
            actor.setRespawnTicks(actor.readShort(2) + actor.animFont.animDuration(5));
            actor.becomeTimedEffect(5);
         default:
            break;
      }
   }

   public static void emit(Actor actor, int sequenceIndex) {
      short[] sequence = GameData.reloadSequences[sequenceIndex];
      // With a linked actor nothing happens, and the countdown stays where it is.
      if (actor.linkedActor == null) {
         // The countdown drops only on ticks where GameData.isCooldownOver() allows it. A zero table
         // entry is raised to 1 so the reload waits at least one tick. hitCount*2 must index
         // inside the sequence.
         if (actor.countdown > 0) {
            if (GameData.isCooldownOver()) {
               actor.countdown--;
               return;
            }

            // When the cooldown is not over, the countdown holds this tick.
            return;
         }

         actor.countdown = sequence[actor.hitCount << 1];
         if (actor.countdown == 0) {
            actor.countdown = 1;
         }

         // Each reload drops one object: the pair is (wait, kind), the kind one that
         // ActorLogic.createActor builds, and the next reload takes the next pair.
         ActorLogic.createActor(sequence[(actor.hitCount << 1) + 1], actor.posX, actor.posY);
         // The index wraps by pair count. For example, a six-entry sequence has 3 pairs, so
         // hitCount 2 goes back to 0.
         actor.hitCount = (actor.hitCount + 1) % (sequence.length >> 1);
      }
   }

   /**
    * Returns false when first's top (entry 1) is above second's bottom (entry 3). Otherwise it
    * compares the larger of the right-edge and left-edge differences with the wider box's width.
    * For example, first (0,50,20,70) and second (10,10,30,40) give max(10, 10) = 10, which is at
    * most 20, so the result is true.
    */
   public static boolean overlaps(short[] first, short[] second) {
      if (first[1] < second[3]) {
         return false;
      } else {
         int maxWidth = Math.max(second[2] - second[0], first[2] - first[0]);
         if (Math.abs(Math.max(second[2] - first[2], second[0] - first[0])) > maxWidth) {
            return false;
         } else {
            return true;
         }
      }
   }

   /**
    * Launches a freshly spawned pickup upward with a random sideways direction. Speeds are limited
    * to ±1958 horizontally and ±10240 vertically. motion[0] and motion[1] are the values
    * reachLimit pairs with motion[2] and motion[3]; motion[1] is 435 here.
    */
   public static void setupPickup(Actor actor) {
      actor.centerOn(12, 40);
      actor.moveFlags = 16777216;
      actor.setRange(-1958, 1958);
      actor.setVerticalRange(-10240, 10240);
      if (GameData.randomInt(100) <= 50) {
         actor.motion[2] = 1958;
      } else {
         actor.motion[2] = -1958;
      }

      actor.motion[3] = -3622;
      actor.motion[0] = 0;
      actor.motion[1] = 435;
      actor.hitCount = 0;
      // moveFlags was replaced outright above, which leaves only the bit that nudgeCells needs.
      actor.flags |= 655376;
   }

   public static void launchRider(Actor source, Actor target, int holdTick) {
      // animId baseAnim + 1 is the launch clip. The first call switches to it, and later calls
      // wait on it until frameTick reaches holdTick.
      if (source.animId == source.baseAnim + 1) {
         if (holdTick == 0) {
            // With holdTick 0, a call made while the clip plays does nothing; only the call that
            // starts the clip launches.
            return;
         }

         // Until frameTick reaches holdTick, the target is pinned to source.posY plus rideOffsets,
         // with the tick clamped to the last entry. The addition happens before the shift.
         if (source.frameTick != holdTick) {
            int tick = source.frameTick;
            if (tick >= Actor.rideOffsets.length) {
               tick = Actor.rideOffsets.length - 1;
            }

            // For example, posY 200 with offset -10 gives 190 << 8 = 48640.
            target.moveTo(target.posX << 8, source.posY + Actor.rideOffsets[tick] << 8);
            return;
         }
      } else {
         source.setAnimation(source.baseAnim + 1);
         if (holdTick != 0) {
            target.moveTo(target.posX << 8, source.posY + Actor.rideOffsets[source.frameTick] << 8);
            // Power 0 starts a short jump with no timed rumble (isTimed false) and launch mode 1,
            // so the target cannot steer.
            startLaunchJump(target, 0, 1, source.type, 0);
            return;
         }
      }

      short launchDirection = source.readShort(0);
      short launchMode = source.readShort(1);
      if (target.subtype != 2 && !BitUtil.hasBits(target.flags, 514)) {
         // The target is centred on the source's vertical midpoint, unless it is subtype 2 or has
         // a flag from mask 514.
         target.moveTo(target.posX << 8, (source.bounds[1] + source.bounds[3]) / 2 << 8);
      }

      target.stop();
      if (target == GameData.playerRef) {
         startLaunchJump(target, launchDirection, launchMode, source.type, source.readShort(2));
      } else {
         // Non-player targets get fixed speeds of 2560 (10 pixels), where a negative motion[3] is
         // upward. Direction 0 goes straight up, 2 up and left, 3 up and right, and 1 sets
         // nothing.
         switch(launchDirection) {
            case 0:
               target.setRange(0, 0);
               target.setVerticalRange(-2560, 2560);
               target.motion[3] = -2560;
               break;
            case 1:
            default:
               break;
            case 2:
               target.setRange(-2560, 2560);
               target.motion[2] = -2560;
               target.setVerticalRange(-2560, 2560);
               target.motion[3] = -2560;
               break;
            case 3:
               target.setRange(-2560, 2560);
               target.motion[2] = 2560;
               target.setVerticalRange(-2560, 2560);
               target.motion[3] = -2560;
         }
      }
   }

   /**
    * Puts an actor back to its spawn record and sets flags 32 and 128. vars[1] and vars[2] give
    * the position, vars[3] the animation and vars[5] the facing. A vars[1] of -1 skips the move
    * and changes only the flags and the countdown.
    */
   public static void resetToSpawn(Actor actor) {
      actor.flags |= 32;
      actor.flags |= 128;
      if (actor.vars[1] != -1) {
         actor.moveTo(actor.vars[1] << 8, actor.vars[2] << 8);
         actor.setAnimation(actor.vars[3]);
         actor.facingLeft = actor.vars[5] != 0;
         actor.setFacingLeft(actor.facingLeft);
         actor.stop();
         actor.mode = 0;
         actor.moveFlags = 0;
      }

      if (actor.vars != null) {
         // -1 ends the countdown that tickTimers runs.
         actor.vars[0] = -1;
      }
   }

   public static boolean contains(short[] box, int x, int y) {
      // All four edges count as inside. For example, box (10,10,20,20) contains (20,15).
      if (box[0] <= x && box[2] >= x && box[1] <= y && box[3] >= y) {
         return true;
      }

      return false;
   }

   /**
    * For the player, this clears counters 3, 2 and 8, stops movement and music, then resets the
    * player entity. A subtype 0 player also vibrates and enters a new action first. Any other
    * actor goes into mode 1.
    */
   public static void restartLevel(Actor actor) {
      if (GameData.playerRef == actor) {
         GameFlow.setCounter(3, 0, false);
         GameData.hudDirty = true;
         actor.resetVelocity();
         actor.halt();
         actor.stop();
         // linkedFlag is cleared here, so endState afterwards picks state 0 rather than 17.
         Actor.linkedFlag = false;
         GameFlow.setCounter(2, 0, false);
         GameFlow.setCounter(8, 0, false);
         GameData.stopMusic(-1);
         if (actor.subtype == 0) {
            GameData.vibrate(400);
            // Spawns type 7 or 34, the two types takeHold positions.
            actor.playThenEnter(!Actor.useAltMode ? 7 : 34, 16777237);
            // countdown is 0 while advanceState(2) runs and 15 after it.
            GameData.playerRef.countdown = 0;
            Actor.advanceState(2);
            GameData.playerRef.countdown = 15;
            GameData.pendingLevel = -1;
         }

         GameFlow.resetPlayerEntity();
      } else {
         actor.mode = 1;
      }
   }

   /**
    * A child (children[]) of an actor that dies or goes: it stops and dies too, in mode 1, the
    * dying mode of the actor updaters.
    */
   public static void release(Actor child) {
      child.stop();
      child.mode = 1;
   }

   /**
    * Copies four shorts from Actor.rects, starting at rectOffset(index), into the shared
    * Actor.lookupRect; each call overwrites the previous contents.
    */
   static void loadLookup(int index) {
      index = Actor.rectOffset(index);

      // rects must hold four entries from the offset that rectOffset gives.
      for (int slot = 0; slot < 4; slot++) {
         Actor.lookupRect[slot] = Actor.rects[index + slot];
      }
   }

   /**
    * Linear search of Actor.rectIds over the first rectCount entries. The first match wins, and
    * ids of 0 or less return -1 without a search.
    */
   static int findIndex(int id) {
      if (id <= 0) {
         return -1;
      } else {
         for (int index = 0; index < Actor.rectCount; index++) {
            if (Actor.rectIds[index] == id) {
               return index;
            }
         }

         return -1;
      }
   }

   /**
    * Fences the actor into the lookup rect with that id (an entry 2000 of the level): its clip
    * bounds become the rect, as a bouncer keeps inside its region.
    */
   public static void clipToRegion(Actor actor, short id) {
      int region = findIndex(id);
      if (region < 0) {
         return;
      }

      loadLookup(region);
      BitUtil.sizeToEnd(Actor.lookupRect);
      // The array is created once and then refilled on later calls.
      if (actor.clipBounds == null) {
         actor.clipBounds = new short[4];
      }

      Actor.fillRect(actor.clipBounds, Actor.lookupRect[0], Actor.lookupRect[1], Actor.lookupRect[2], Actor.lookupRect[3]);
   }

   /**
    * The player enters a harvest zone: the zone becomes the player's active target and the player
    * goes into state 22, where the action key makes it drop its items.
    */
   public static void enterHarvestZone(Actor zone, Actor player) {
      Actor.activeTarget = zone;
      player.setState(22);
   }

   /**
    * Tests whether the next step, position motion[baseAxis] plus speed motion[axis] plus
    * motion[accelAxis], would pass limit in the direction of travel. When it would and apply is
    * set, the speed is cut so the step lands exactly on limit. For example, base 1000, speed 300,
    * value 50 and limit 1200 give 1350, so speed becomes 150. The result is true for zero speed,
    * for a crossing without apply, or when the base already equals limit.
    */
   public static boolean reachLimit(Actor actor, int limit, int axis, int baseAxis, boolean apply) {
      if (actor.motion[axis] == 0) {
         return true;
      } else {
         // Axis 2 pairs with motion[0]; every other axis pairs with motion[1].
         int accelAxis = axis == 2 ? 0 : 1;
         int next = actor.motion[baseAxis] + actor.motion[axis] + actor.motion[accelAxis];
         if (actor.motion[axis] < 0 && next < limit || actor.motion[axis] > 0 && next > limit) {
            if (!apply) {
               return true;
            }

            actor.motion[axis] = limit - actor.motion[baseAxis] - actor.motion[accelAxis];
         }

         if (limit == actor.motion[baseAxis]) {
            return true;
         } else {
            return false;
         }
      }
   }

   /**
    * The same linear search as findIndex, over Actor.nodeIds and nodeCount.
    */
   public static int nodeSlot(int id) {
      if (id <= 0) {
         return -1;
      } else {
         for (int index = 0; index < Actor.nodeCount; index++) {
            if (Actor.nodeIds[index] == id) {
               return index;
            }
         }

         return -1;
      }
   }

   public static void endState() {
      if (Actor.linkedFlag) {
         // The parameter is written before setState, so state 17 reads 2048 when it starts.
         Actor.stateParams[0] = 2048;
         GameData.playerRef.setState(17);
      } else {
         GameData.playerRef.setState(0);
      }
   }

   /**
    * Tests the layer 1 tile under pixel (x, y) against mask.
    */
   static boolean isTileOf(int x, int y, int mask) {
      x /= 24;
      int tileBit = 1 << GameFlow.getTileType(x, y / 24, 1);
      return BitUtil.hasBits(tileBit, mask);
   }

   /**
    * Returns whether the actor stands at a ledge in the direction it moves. Flag 268435456, or a
    * centre tile in the measured-ground mask, always gives false, and so does having neither side
    * tile or moving in direction 0. Moving left gives true only when the left tile is missing and
    * the right one present, and moving right the reverse. For example, direction 1 with the left
    * tile present and the right missing gives true.
    */
   public static boolean atEdge(Actor actor, int direction) {
      if (BitUtil.hasBits(actor.flags, 268435456)) {
         return false;
      } else if (actor.tileAtCenter(504103103)) {
         return false;
      } else {
         boolean blockedLeft = actor.tileAtLeft(1592754687);
         boolean blockedRight = actor.tileAtRight(1592754687);
         if (!blockedLeft && !blockedRight) {
            return false;
         } else if (direction >= 0 || blockedLeft) {
            return direction > 0 && !blockedRight ? true : false;
         } else {
            return true;
         }
      }
   }

   /**
    * Sets up the jump state from Actor.stateParams, which startLaunchJump or beginGlide fill. It
    * clears the spin and sprint latches, copies the jump curve and applies the first step.
    * updateJump then takes over once per tick.
    */
   public static void startJump(Actor actor) {
      Actor.turnFlag = false;
      actor.isAirborne = false;
      actor.setRange(0, 0);
      if (Actor.stateParams[5] != -1) {
         actor.setAnimation(Actor.stateParams[5]);
      }

      setGlobalFlag();
      Actor.sprinting = false;
      Actor.sprintFlag = false;
      Actor.spinActive = false;
      // Take-off faster than 2432, the same limit updateJump steers with, latches sprinting.
      if (Math.abs(actor.motion[2]) > 2432) {
         Actor.sprinting = true;
         Actor.sprintFlag = true;
      }

      Actor.jumpCurve = GameData.jumpCurve;
      if ((Actor.focusY = Math.abs(actor.motion[2])) > 0) {
         Actor.focusY = 0;
      }

      // The curve is copied from GameData with its step reset to 0. Each later call of startJump
      // or updateJump advances the step by one.
      Actor.jumpCurveStep = 0;
      Actor.jumpCurveLength = Actor.jumpCurve.length;
      actor.moveFlags &= -2;
      actor.motion[0] = 0;
      actor.motion[1] = 0;
      actor.setGait(0);
      if (Actor.canUseSpeed()) {
         // The direction comes from stateParams[0], which is -1, 0 or 1 after startLaunchJump or
         // beginGlide.
         actor.motion[2] = 2278 * Actor.stateParams[0];
      } else {
         actor.setRange(-25600, 25600);
      }

      // Both velocities are applied as supported. The step is then advanced, so the first
      // updateJump works from step 1.
      actor.applyJumpVelocity(true);
      actor.applyWalkVelocity(true);
      Actor.jumpCurveStep++;
      if (Actor.isTimed) {
         GameData.rumbleLevel = 1;
      }

      actor.setVerticalRange(-25600, 25600);
      // Taking off drops any locked target.
      resetSelection();
      actor.commitState();
   }

   /**
    * Runs one tick of the jump. It steers in the air, latches the spin, applies the jump curve and
    * reacts to a vertical block.
    */
   public static void updateJump(Actor actor) {
      if (Actor.isTimed) {
         GameData.rumbleLevel = 1;
      }

      // Outside auto-scroll, a busy actor skips the whole tick, including the curve step.
      if (!GameData.isAutoScroll() && actor.isBusy()) {
         return;
      }

      // The mask is 0 with no direction, 8 for left and 16 for right, and it is combined with
      // 524292 for the key test. Animations 9 and 19 always count as supported.
      int directionMask = Actor.stateParams[0] == 0 ? 0 : (Actor.stateParams[0] < 0 ? 8 : 16);
      boolean supported = Actor.isKeyDown(directionMask | 524292);
      boolean blocked;
      if (actor.animId == 9 || actor.animId == 19) {
         supported = true;
      }

      // Spin latches once, on a vertical block or after four command ticks, and stays on until
      // startJump clears it. A vertical block also cancels vertical velocity.
      if (!Actor.spinActive && ((blocked = isBlockedVertically()) || Actor.stateTicks >= 4)) {
         if (blocked) {
            actor.motion[3] = 0;
         }

         Actor.spinActive = true;
      }

      if (!supported) {
         actor.isAirborne = true;
         // Losing support makes the actor airborne and resets its horizontal speed to 1536 in the
         // launch direction, so direction -1 gives -1536.
         actor.motion[2] = 1536 * Actor.stateParams[0];
      }

      if (actor.isAirborne && Actor.stateParams[6] == 0) {
         boolean steered = false;
         int speedLimit = 2432;
         // Masks 9 and 18 are the same left and right masks as applyRun with altKeys. When both
         // keys are down, the sign of the current speed picks the side.
         boolean steerLeft = Actor.isKeyDown(9) && (!Actor.isKeyDown(18) || actor.motion[2] <= 0);
         boolean steerRight = Actor.isKeyDown(18) && (!Actor.isKeyDown(9) || actor.motion[2] >= 0);
         if (steerLeft) {
            // While the view scrolls by itself, steering left keeps the actor facing right.
            if (GameData.isAutoScroll()) {
               actor.facingLeft = false;
            } else {
               actor.facingLeft = true;
            }

            if (actor.motion[2] >= -speedLimit) {
               // Steering left is allowed only while speed is at least -2432. The range reaches
               // -2432, and its upper end is -2432 or the current rightward speed.
               actor.setRange(-speedLimit, actor.motion[2] <= 0 ? -speedLimit : actor.motion[2]);
               steered = true;
            }
         } else if (steerRight) {
            actor.facingLeft = false;
            if (actor.motion[2] <= speedLimit) {
               actor.setRange(actor.motion[2] >= 0 ? speedLimit : actor.motion[2], speedLimit);
               steered = true;
            }
         }

         // Once steering happens, stateParams[0] becomes 0 after its last use. Later ticks then
         // act as a jump with no direction: key mask 0, no spin range and zero support speed.
         if (steered) {
            actor.motion[0] = 0;
            actor.motion[2] = 1536 * Actor.stateParams[0];
            Actor.stateParams[0] = 0;
            if (Actor.isKeyDown(524316)) {
               setGlobalFlag();
            }
         }
      }

      if (Actor.spinActive && !Actor.turnFlag) {
         // Spinning keeps at least 384 of speed in the launch direction, up to stateParams[1].
         if (Actor.stateParams[0] < 0) {
            actor.setRange(-Actor.stateParams[1], -384);
         } else if (Actor.stateParams[0] > 0) {
            actor.setRange(384, Actor.stateParams[1]);
         }

         if (actor.isAirborne) {
            // The value points against the launch direction; direction 1 gives -512.
            actor.motion[0] = -(512 * Actor.stateParams[0]);
         }

         actor.motion[1] = 768;
      } else {
         // Walking velocity is applied fully when turnFlag is set or the actor is supported; jump
         // velocity only when supported.
         actor.applyWalkVelocity(Actor.turnFlag || supported);
         actor.applyJumpVelocity(supported);
      }

      Actor.jumpCurveStep++;
      // Falling with no forced animation (stateParams[5] == -1) switches to animation 10.
      if (actor.motion[3] > 0 && Actor.stateParams[5] == -1) {
         actor.setAnimation(10);
      }

      if (actor.motion[3] < 0 && isBlockedVertically()) {
         // Rising into a vertical block multiplies horizontal speed by 281/256: 2432 becomes 2669.
         actor.motion[2] = actor.motion[2] * 281 >> 8;
         actor.setVerticalRange(0, 25600);
      }
   }

   /**
    * Starts a combo in state 12 with sound 7. The starting comboIndex comes from
    * blockingActor.dataBuf[2]: 1 gives 2, 2 gives 1, and any other value or a missing blocker
    * gives 0.
    */
   public static void beginCombo(Actor actor) {
      Actor.comboPlayed = -1;
      Actor.comboIndex = 0;
      if (Actor.blockingActor != null && Actor.blockingActor.dataBuf != null && Actor.blockingActor.dataBuf[2] > 0 && Actor.blockingActor.dataBuf[2] < 3) {
         Actor.comboIndex = 3 - Actor.blockingActor.dataBuf[2];
      }

      GameData.playSound(7);
      actor.setState(12);
   }

   /**
    * Phase 0 sets up aiming. Phase 1 throws when key 128 is down, returns to state 1 on keys 3075
    * when nothing is held, and otherwise swings the aim angle.
    */
   public static void updateAimThrow(Actor actor, int phase) {
      if (phase == 1 && Actor.isKeyDown(128)) {
         Actor.blockingActor.startLaunch(2, actor.facingLeft ? -1 : 1, ((Actor)null).posX, ((Actor)null).posY, 4);
         actor.playThenEnter(30, 0);
         actor.linkedActor = null;
         resetSelection();
      } else if (phase == 1 && !actor.isHolding() && Actor.isKeyDown(3075)) {
         actor.setState(1);
      } else if (phase == 1) {
         // swing back and forth between -60 and 60 degrees
         if (Actor.prevCommandArg == 0) {
            // prevCommandArg 0 counts down and 2 counts up, in steps of 5. From 0 it takes 12
            // ticks to reach -60 and then 24 ticks to reach 60. The equality tests depend on
            // starting from a multiple of 5, as phase 0 does.
            if ((Actor.prevCommand -= 5) == -60) {
               Actor.prevCommandArg = 2;
            }
         } else if (Actor.prevCommandArg == 2) {
            if ((Actor.prevCommand += 5) == 60) {
               Actor.prevCommandArg = 0;
            }
         }

         int direction = actor.facingLeft ? -1 : 1;
         int swingAngle = Actor.prevCommand;
         ((Actor)null).posX = Actor.blockingActor.posX + direction * (100 * GameFlow.sinDeg(swingAngle + GameData.angleQuarter) >> 14);
         ((Actor)null).posY = Actor.blockingActor.posY + (100 * GameFlow.sinDeg(Actor.prevCommand) >> 14);
      } else if (phase == 0) {
         actor.stop();
         actor.resetVelocity();
         actor.halt();
         // Phase 0 starts the swing at angle 0, heading down.
         Actor.prevCommand = 0;
         Actor.prevCommandArg = 0;
         GameFlow.resetCamera();
         actor.setAnimation(32);
      }
   }

   /**
    * Moves the player between slide levels -1, 0 and 1. Going from 1 to 0 pushes it up out of
    * blocking tiles, and going from -1 to 0 drops it down. The new level is stored and its
    * animation set. Vertical speed and motion[1] are zeroed on every call.
    */
   public static void updateSlide(Actor actor, int level) {
      if (Actor.playerLevel == 1 && level == 0) {
         actor.pushUpOutOf(0, -1, 2097152);
      }

      if (Actor.playerLevel == -1 && level == 0) {
         // Narrows the bounds by 2 pixels on each side only for dropDownTo; the lines after it undo
         // this exactly.
         actor.bounds[0] += 2;
         actor.bounds[2] -= 2;
         actor.dropDownTo(0, 1, 2097152);
         actor.bounds[0] -= 2;
         actor.bounds[2] += 2;
      }

      Actor.playerLevel = level;
      if (level == 1) {
         actor.setAnimation(93);
      }

      if (level == -1) {
         actor.setAnimation(94);
      }

      actor.motion[3] = 0;
      actor.motion[1] = 0;
   }

   /**
    * Phase 0 mounts the ride, phase 1 runs each tick, and phase 2 dismounts and releases
    * Actor.rideActor.
    */
   public static void updateRide(Actor actor, int phase) {
      if (phase == 1) {
         actor.stop();
         // dataBuf[0] holds a segment in its high bits and progress in the low 8 bits. For
         // example, 773 is segment 3, progress 5. Each segment has an (x, y, angle) triple
         // starting at dataBuf[2 + segment * 3].
         int segment = Actor.rideActor.dataBuf[0] >> 8;
         int progress = Actor.rideActor.dataBuf[0] & 255;
         int angle = Actor.rideActor.dataBuf[2 + segment * 3 + 2];
         int baseX = Actor.rideActor.dataBuf[2 + segment * 3];
         int baseY = Actor.rideActor.dataBuf[2 + segment * 3 + 1];
         int offsetY;
         int offsetX;
         if (Actor.rideActor.type == 45) {
            int reach = (actor.height() << 8) + progress * 19 - 20000;
            offsetY = BitUtil.mulFixed(reach, GameFlow.sin(angle)) + 20000;
            offsetX = -BitUtil.mulFixed(reach / 7, GameFlow.cos(angle));
         } else {
            int reach = (actor.height() << 8) + progress * 19 - 17000;
            offsetY = BitUtil.mulFixed(reach, GameFlow.sin(angle)) + 18000;
            reach += 20000;
            offsetX = BitUtil.mulFixed(reach / 3, GameFlow.cos(angle));
         }

         actor.moveTo((Actor.rideActor.posX << 8) + baseX + offsetX, (Actor.rideActor.posY << 8) + baseY + offsetY);
         // For example, an angle value of 23040 gives 90 - 90 = 0. Circle mode 1 picks its
         // animation at ±24 and other modes at ±15.
         actor.angle = (angle >> 8) - 90;
         int animation = 56;
         if (Actor.rideActor.circleMode != 1) {
            if (actor.angle < -15) {
               animation = 68;
            } else if (actor.angle > 15) {
               animation = 67;
            }
         } else if (actor.angle > 24) {
            animation = 88;
         } else if (actor.angle < -24) {
            animation = 89;
         } else {
            animation = 87;
         }

         // Without free ride, progress is pinned to its end value (extra[0] << 8) - 1 on each
         // tick.
         boolean freeRide = Actor.rideActor.extra[1] == 0;
         if (freeRide) {
            if (GameData.isKeyPressed(4112)) {
               actor.facingLeft = false;
            } else if (GameData.isKeyPressed(8256)) {
               actor.facingLeft = true;
            } else if (GameData.isKeyPressed(16388)) {
               // Climbing takes 102 off per tick but stops at 170 (segment 0, progress 170);
               // animation 52 shows only while above that.
               if (Actor.rideActor.dataBuf[0] > 170) {
                  animation = 52;
                  Actor.rideActor.dataBuf[0] = Math.max(Actor.rideActor.dataBuf[0] - 102, 170);
               }
            } else if (GameData.isKeyPressed(33024)) {
               // The end value for extra[0] 4 is 1023, segment 3 progress 255. Reaching it sends
               // the player down at 5120 in state 2 and returns before setAnimation.
               Actor.rideActor.dataBuf[0] = Math.min(Actor.rideActor.dataBuf[0] + 153, (Actor.rideActor.extra[0] << 8) - 1);
               if (Actor.rideActor.dataBuf[0] == (Actor.rideActor.extra[0] << 8) - 1) {
                  GameData.playerRef.motion[3] = 5120;
                  GameData.playerRef.setState(2);
                  return;
               }
            }
         } else {
            Actor.rideActor.dataBuf[0] = (Actor.rideActor.extra[0] << 8) - 1;
         }

         actor.setAnimation(animation);
         // hitCount blocks jumping off while above 0; mounting and dismounting both set it to 18.
         if (Actor.isKeyDown(8) && Actor.rideActor.hitCount <= 0) {
            actor.facingLeft = true;
            if (Actor.rideActor.circleMode == 1) {
               Actor.rideActor.swingLength = 0;
            }

            if (!freeRide) {
               beginGlide(actor, -1);
            } else {
               actor.jump(-1);
            }
         } else if (Actor.isKeyDown(16) && Actor.rideActor.hitCount <= 0) {
            actor.facingLeft = false;
            if (Actor.rideActor.circleMode == 1) {
               Actor.rideActor.swingLength = 0;
            }

            if (!freeRide) {
               beginGlide(actor, 1);
            } else {
               actor.jump(1);
            }
         } else if (Actor.rideActor.circleMode == 1 && Actor.rideActor.dataBuf[1] == 21504) {
            if (GameData.isKeyPressed(4112)) {
               if (Actor.rideActor.spinClockwise) {
                  Actor.rideActor.swingLength += 128;
               } else {
                  Actor.rideActor.swingLength -= 128;
               }
            } else if (GameData.isKeyPressed(8256)) {
               if (!Actor.rideActor.spinClockwise) {
                  Actor.rideActor.swingLength += 128;
               } else {
                  Actor.rideActor.swingLength -= 128;
               }
            }

            // swingLength moves in steps of 128 and is held within 128..768. spinClockwise flips
            // which key raises it.
            if (Actor.rideActor.swingLength > 768) {
               Actor.rideActor.swingLength = 768;
               return;
            }

            if (Actor.rideActor.swingLength < 128) {
               Actor.rideActor.swingLength = 128;
               return;
            }
         }
      } else if (phase == 0) {
         Actor.rideActor.hitCount = 18;
         actor.moveFlags &= -2;
         actor.resetVelocity();
         actor.halt();
         actor.setAnimation(56);
      } else if (phase == 2) {
         Actor.rideActor.hitCount = 18;
         Actor.rideActor = null;
         actor.angle = 0;
      }
   }

   /**
    * Sets a horizontal speed range from the left and right keys and returns whether either
    * applied. Masks 1 and 2, or 9 and 18 with altKeys, are read. The facing follows the key except
    * that left keeps it right under auto-scroll. For example, min 512, max 2432, moving right at
    * 1000 with keepSpeed, then pressing left gives range(-2432, 1000).
    */
   public static boolean applyRun(Actor actor, int minSpeed, int maxSpeed, boolean keepSpeed, boolean altKeys) {
      int leftMask = 1;
      int rightMask = 2;
      if (altKeys) {
         leftMask = 9;
         rightMask = 18;
      }

      boolean moveLeft = Actor.isKeyDown(leftMask) && (!Actor.isKeyDown(rightMask) || actor.motion[2] <= 0);
      boolean moveRight = Actor.isKeyDown(rightMask) && (!Actor.isKeyDown(leftMask) || actor.motion[2] >= 0);
      if (moveLeft) {
         if (GameData.isAutoScroll()) {
            actor.facingLeft = false;
         } else {
            actor.facingLeft = true;
         }

         actor.setRange(-maxSpeed, actor.motion[2] <= 0 || !keepSpeed ? -minSpeed : actor.motion[2]);
         return true;
      } else if (moveRight) {
         actor.facingLeft = false;
         actor.setRange(actor.motion[2] >= 0 || !keepSpeed ? minSpeed : actor.motion[2], maxSpeed);
         return true;
      } else {
         return false;
      }
   }

   /**
    * Handles key 128 in priority order. First it checks a nearest kind 2 (lock, animation 27,
    * state 19) or kind 6 (mode 6 and a key block). Then, with a target locked as kind 3, it throws
    * it. Without a target, it checks a nearest kind 3 (pick up), then a combo if facing, else
    * state 5. The result is true whenever key 128 is down, even when no branch acted.
    */
   public static boolean tryAction(Actor actor) {
      if (Actor.isKeyDown(128)) {
         if (Actor.isNearestKindTwo()) {
            Actor.lockTarget();
            actor.setAnimation(27);
            actor.setState(19);
            return true;
         }

         if (Actor.isNearestKindSix()) {
            Actor.nearestActor.mode = 6;
            actor.playAnim(27, 0, false);
            Actor.blockKeys(128, 7);
            return true;
         }
      }

      // This second check runs only when neither nearest-kind branch above returned.
      if (Actor.isKeyDown(128)) {
         if (Actor.hasTarget()) {
            if (Actor.lockedKind == 3) {
               Actor.blockingActor.startLaunch(1, actor.facingLeft ? -1 : 1, 0, 0, 4);
               actor.playThenEnter(30, 0);
               actor.linkedActor = null;
               resetSelection();
               return true;
            }
         } else {
            if (Actor.nearestKind == 3) {
               Actor.lockTarget();
               takeHold(Actor.blockingActor, actor);
               actor.linkedActor = Actor.blockingActor;
               actor.stop();
               actor.resetVelocity();
               actor.playThenEnter(28, 0);
               return true;
            }

            if (actor.facingTarget()) {
               Actor.lockTarget();
               beginCombo(actor);
            } else {
               actor.setState(5);
            }
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Handles key 65536. A blocking actor with flag 16384 makes it a fall step, except that subtype
    * 8 counts only when isPlayerCarried. With no blocker, the actor falls when every tile under
    * its width is type 22 or -1. Otherwise it dashes like tryDash when allowed and key 32 is up.
    */
   public static boolean tryFall(Actor actor, boolean updateFacing, boolean facingLeft) {
      boolean handled = false;
      if (Actor.isKeyDown(65536)) {
         if (Actor.blockingActor != null && (handled = BitUtil.hasBits(Actor.blockingActor.flags, 16384))) {
            if (Actor.blockingActor.subtype == 8) {
               // The pickup is collected either way; only isPlayerCarried decides whether the press
               // counts as handled.
               handled = Actor.blockingActor.isPlayerCarried();
               ActorLogic.dropRider(Actor.blockingActor);
            }
         }

         if (!handled) {
            if (Actor.blockingActor == null) {
               // The columns span the actor's width minus one pixel per side. For example, bounds
               // 30..70 give columns 31 / 24 = 1 through 69 / 24 = 2.
               int column = (actor.bounds[0] + 1) / 24;
               int lastColumn = (actor.bounds[2] - 1) / 24;
               int row = actor.cellRow(2);
               boolean allPassable = true;

               for (; column <= lastColumn; column++) {
                  int tile;
                  if ((tile = GameFlow.getTileType(column, row, 1)) != 22 && tile != -1) {
                     allPassable = false;
                     break;
                  }
               }

               if (allPassable) {
                  return actor.startFallStep();
               }
            }

            if (actor.canDash() && !Actor.isKeyDown(32)) {
               if (updateFacing) {
                  actor.facingLeft = facingLeft;
               }

               Actor.stateParams[0] = 3072;
               actor.setState(16);
               return true;
            } else {
               return false;
            }
         } else {
            return actor.startFallStep();
         }
      } else {
         return false;
      }
   }

   public static boolean tryDash(Actor actor) {
      // 393216 is 131072 plus 262144; key 131072 picks the left facing. stateParams[0] is written
      // before setState(16) so the dash reads it.
      if (Actor.isKeyDown(393216) && actor.canDash()) {
         actor.facingLeft = Actor.isKeyDown(131072);
         Actor.stateParams[0] = 3072;
         actor.setState(16);
         return true;
      } else {
         return false;
      }
   }

   /**
    * True when the last move stopped on the y axis (bit 8) without bit 1048576. A stop on a slope
    * that snapToGround measured (bits 64 or 128) does not count.
    */
   private static boolean isBlockedVertically() {
      if (BitUtil.hasBits(Actor.moveResult, 8) && !BitUtil.hasBits(Actor.moveResult, 1048576)) {
         return !BitUtil.hasBits(Actor.moveResult, 192);
      } else {
         return false;
      }
   }

   /**
    * Returns -1, 0 or 1 for the next move and may set the facing. Key 4 gives 0. Under keys
    * 524292, the current facing is kept when already moving with keepMoving, or when key 524288
    * finds room to advance. Otherwise key 8 picks left and its absence right.
    */
   public static int computeDirection(Actor actor, boolean keepMoving) {
      if (Actor.isKeyDown(4)) {
         return 0;
      } else {
         int direction;
         if (Actor.isKeyDown(524292)) {
            direction = 0;
            boolean canAdvance = false;
            if (Actor.isKeyDown(524288)) {
               int column = actor.cellColumn(1);
               // The column is scanned upward over five rows starting two rows below cellRow(0).
               // For example, row 10 checks rows 12 down to 8.
               int row = actor.cellRow(0) + 2;
               boolean clear = true;

               for (int step = 0; step < 5; step++) {
                  if (BitUtil.hasBits(computeTileFlags(actor, column, row - step), 4194312)) {
                     clear = false;
                     break;
                  }
               }

               if (clear) {
                  // The scratch box has the actor's width and one body height, directly above its
                  // top.
                  Actor.fillRect(Actor.scratchRect, actor.bounds[0], actor.bounds[1] - actor.height(), actor.bounds[2], actor.bounds[1]);
                  short[] area = Actor.scratchRect;
                  int index = 0;

                  boolean occupied;
                  // The loop ends at the first subtype 8 actor with flag 32 inside the box
                  // (occupied) or after all actors (free).
                  while (true) {
                     if (index < GameData.actorCount) {
                        Actor other = GameData.actors[index];
                        if (other == null || other.subtype != 8 || !BitUtil.hasBits(other.flags, 32) || !Actor.rectsOverlap(other.bounds, area)) {
                           index++;
                           continue;
                        }

                        occupied = true;
                     } else {
                        occupied = false;
                     }

                     break;
                  }

                  canAdvance = !occupied;
               }

               // A blocking actor with flag 134217728 stops the advance even when the space is
               // free.
               if (Actor.blockingActor != null && BitUtil.hasBits(Actor.blockingActor.flags, 134217728)) {
                  canAdvance = false;
               }
            }

            if (actor.motion[2] != 0 && keepMoving || canAdvance) {
               direction = actor.facingLeft ? -1 : 1;
            }
         } else {
            direction = Actor.isKeyDown(8) ? -1 : 1;
            actor.facingLeft = direction == -1;
         }

         return direction;
      }
   }

   /**
    * Running down a gentle slope the way it falls, the jump key takes off in a glide down the
    * slope (beginGlide: no steering in the air) instead of a plain jump.
    */
   public static boolean tryConveyorJump(Actor actor, boolean allowed, boolean downhillLeft) {
      if (!allowed || Actor.playerState != 1 || !Actor.isKeyDown(64)) {
         return false;
      }

      beginGlide(actor, downhillLeft ? -1 : 1);
      return true;
   }

   /**
    * Fills Actor.stateParams like startLaunchJump does, with glide values, and enters state 3. A
    * direction of 99 asks computeDirection instead. Type 0 actors get 384 in stateParams[4] and
    * others 307.
    */
   private static void beginGlide(Actor actor, int direction) {
      Actor.stateParams[0] = direction != 99 ? direction : computeDirection(actor, true);
      Actor.stateParams[1] = 3302;
      Actor.stateParams[2] = 3302;
      Actor.stateParams[3] = 204;
      Actor.stateParams[4] = actor.type == 0 ? 384 : 307;
      Actor.stateParams[5] = 6;
      Actor.stateParams[6] = 1;
      actor.setState(3);
      Actor.turnFlag = true;
   }

   /**
    * Fills Actor.stateParams for a launch and enters state 3: [0] direction, [1] and [2] speed
    * limits, [3] and [4] from power, [5] the forced animation, and [6] the launch mode. turnFlag
    * is set after setState.
    */
   private static void startLaunchJump(Actor actor, int launchDirection, int launchMode, int sourceType, int power) {
      GameData.playSound(5);
      // Any nonzero power, including -1, makes the jump timed; -1 then counts as 130.
      Actor.isTimed = power != 0;
      if (power == -1) {
         power = 130;
      }

      switch(launchDirection) {
         case 0:
            Actor.stateParams[0] = 0;
            break;
         case 1:
            // Direction 1 follows the facing only while a key from mask 27 is down; otherwise the
            // launch goes straight up.
            if (!Actor.isKeyDown(27)) {
               Actor.stateParams[0] = 0;
               break;
            }

            Actor.stateParams[0] = actor.facingLeft ? -1 : 1;
            break;
         case 2:
            actor.facingLeft = true;
            Actor.stateParams[0] = -1;
            break;
         case 3:
            actor.facingLeft = false;
            Actor.stateParams[0] = 1;
      }

      Actor.stateParams[1] = 3712;
      Actor.stateParams[2] = 3712;
      // The division happens before the shift. Power 130 gives 1 << 8 = 256, power 148 gives 512,
      // and power 0 gives 0.
      Actor.stateParams[3] = power / 74 << 8;
      Actor.stateParams[4] = power / 74 << 8;
      // For a source of type 40, a positive power gives 41 for a type 0 actor and -1 otherwise,
      // and power 0 or less gives 19. Other sources give 36 for type 0 and -1 otherwise.
      if (sourceType == 40) {
         int animation = -1;
         if (actor.type == 0) {
            animation = 41;
         }

         Actor.stateParams[5] = power > 0 ? animation : 19;
      } else if (actor.type == 0) {
         Actor.stateParams[5] = 36;
      } else {
         Actor.stateParams[5] = -1;
      }

      // Launch mode 0 allows air steering in updateJump; beginGlide uses 1 to block it.
      Actor.stateParams[6] = launchMode;
      actor.setState(3);
      Actor.turnFlag = true;
   }

   /**
    * Knocks the actor back in the direction the player faces. Stage 6 uses its own knockback
    * values.
    */
   public static void kill(Actor actor, int direction) {
      direction = GameData.playerRef.facingLeft ? -1 : 1;
      if (GameData.stageNumber == 6) {
         actor.startKnockback(direction, 19, -2048, 6553, -1000, 819);
      } else {
         actor.startKnockback(direction, 19, 2048, 6553, 0, 819);
      }
   }

   /**
    * True in states 5 (tryAction), 16 (the dash), 15 and 12 (beginCombo).
    */
   public static boolean isSpecialState() {
      if (Actor.playerState != 5 && Actor.playerState != 16 && Actor.playerState != 15 && Actor.playerState != 12) {
         return false;
      } else {
         return true;
      }
   }

   /**
    * Reads Actor.stateAnims at index.
    */
   public static int lookupMeta(int index) {
      return Actor.stateAnims[index];
   }
}
