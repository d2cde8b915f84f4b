/*
 * Drives the game's menus, its camera and its scripted sequences, all through static fields shared
 * in GameData, Actor and GameFlow. setupMenu(mode) fills the layout fields and rowFlags that
 * moveSelection, handleInput and render then read every frame, so it has to run again whenever the
 * menu changes. setScreen and releaseImages drop the arrow actors that drawLabel spawns beside
 * labels. On the stage side, parseData splits the entry script into rect, node and item tables
 * plus spawn tables, and parseSequences cuts sequence data into per-track blocks. updateSequences
 * then plays those blocks one frame at a time, calling updateCamera and setWaitState, while the
 * remaining helpers load tile layers and graphics and evaluate cached stack scripts.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Declares no fields of its own; every method reads or writes static state in GameData, Actor and
 * GameFlow, so the order of calls between methods matters more than any single call.
 */
class MenuScreen {
  /**
   * Chooses the screen that follows: when stateVars[0] is 5 it clears menu sprite 175, resets the
   * view, grants two items and goes to screen 10, and for any other value it goes straight to
   * screen 6.
   */
  public static void resumeOrStart() {
    boolean resume = GameData.stateVars[0] == 5;
    if (resume) {
      // Drop the menu background sprite
      GameData.sprites[175] = null;
    }
    if (resume) {
      // menuOrigin is the value that setupMenu and render pass to GameFlow.menuContext when they
      // pick titles, labels and backgrounds.
      GameData.menuOrigin = 10;
      GameData.pendingValue = 0;
      GameData.resetView();
      GameFlow.giveItem(0, 4);
      GameFlow.giveItem(3, 6);
      // needsReload makes the next setupMenu(0) call play music 0 and then clear the flag, so the
      // music restarts only once.
      GameData.needsReload = true;
      setScreen(10);
    } else {
      setScreen(6);
    }
  }
  
  /**
   * Switches to screen mode and records the old one in prevScreen; setupMenu case 4 compares
   * prevScreen with 21 to choose the popup's default row.
   */
  public static void setScreen(int mode) {
    GameData.screenTick = 0;
    GameData.prevScreen = GameData.curScreen;
    GameData.curScreen = mode;
    // screenDirty makes render stop after drawing the background, until the flag is cleared.
    GameData.screenDirty = true;
    
    // Releasing the arrow actors here means the next drawLabel call spawns fresh ones at the new
    // screen's label instead of moving the old ones.
    releaseImages();
  }
  
  /**
   * Asks question id (popupTextId) in the confirm popup, from the game: player state 23 does this
   * when its argument has bit 24, which the player's death gives it (21, restart the stage). The
   * pause menu is under the popup, so No leads back to it and on to play.
   */
  public static void open(int id) {
    GameData.openPauseMenu();
    // popupTextId has to be set before event 22, because setupMenu case 4 copies it into titleId
    // when the popup is laid out.
    GameData.popupTextId = id;
    GameFlow.triggerEvent(22);
  }
  
  /**
   * Shows or hides the menu's rows and title (menuHidden); either way the menu is drawn again.
   */
  public static void setVisible(boolean visible) {
    GameData.menuHidden = !visible;
    // render returns straight away unless redraw is set, so both flags are raised to force a full
    // repaint whichever way visibility changed.
    GameData.redraw = true;
    GameData.fullRedraw = true;
  }
  
  /**
   * Moves the camera for one frame. Unless cameraLocked is set, it builds a target from either a
   * focus actor or an eased horizontal lead (camNudgeX) and vertical drop (camNudgeY), then
   * reaches that target by fast follow, instant snap (isFollowing false) or a smoothed step with
   * shake, auto-scroll and axis locks. In every case the result is clamped inside viewBounds at
   * the end.
   */
  public static void updateCamera(boolean isFollowing) {
    int vx = 0;      // player x relative to camera
    int vy = 0;      // player y relative to camera
    // Velocities start at zero each frame; the snap and axis-lock paths leave them there, and the
    // check at the end of the method reads camVelX.
    GameData.camVelX = 0;
    GameData.camVelY = 0;
    // ox and oy keep the position from before this frame, so the shake and axis-lock code can
    // measure this frame's move or undo it.
    int ox = GameData.cameraX;  // old camera x
    int oy = GameData.camY;  // old camera y
    
    // With cameraLocked set, everything down to the offset reset is skipped and only the bounds
    // clamp and the dirInput reset run; updateSequences lifts the lock around its own calls.
    if (!GameData.cameraLocked) {
      // Focus actor set: center camera between player and that actor
      if (GameData.lockActor != null && GameData.lockActor.collisionBits <= 1
          && BitUtil.hasBits(GameData.lockActor.flags, 32)) {
        // The offsets are half the gap, so the target sits midway between player and actor; for
        // example an actor 300 px to the right gives camOffX 150, which the clamp below cuts to
        // 109.
        int dx = GameData.lockActor.posX - GameData.playerRef.posX;
        GameData.camOffX = dx / 2;
        // Clamp to screen bounds
        GameData.camOffX = GameFlow.clamp(GameData.camOffX, -109, 109);
        int dy = GameData.lockActor.posY - GameData.playerRef.posY;
        GameData.camOffY = dy / 2;
        GameData.camOffY = GameFlow.clamp(GameData.camOffY, -164, 164);
      } else {
        // Normal: update camera nudge based on player movement
        int velX = GameData.playerRef.motion[2];   // horizontal velocity
        boolean onLastFrame = GameData.playerRef.isLastFrame();
        boolean isCarrying = Actor.lockedKind == 3;
        boolean isFalling = BitUtil.hasBits(GameData.cameraMode, 16);
        
        // Determine if we should nudge camera based on direction
        boolean nudgeLeft = false;
        boolean nudgeRight = false;
        boolean useVelocity = false;
        
        // dirInput values 99 and 66 take the lead from keys or velocity; any other value is read
        // directly, with -1 leading left and 1 leading right.
        if (GameData.dirInput == 99 || GameData.dirInput == 66) {
          // Check movement keys
          if (GameData.dirInput != 66 &&
              !(BitUtil.hasBits(GameData.cameraMode, 2)) && !onLastFrame
              && !isCarrying) {
            // jumpDetected ends true only when the player has horizontal velocity and either
            // cameraMode bit 16 is set or coyoteTimer is above zero; otherwise neither nudge
            // applies.
            boolean jumpDetected = false;
            if (!onLastFrame) {
              if (velX != 0) jumpDetected = true;
              if (jumpDetected) {
                boolean wasFalling = false;
                if (isFalling) wasFalling = true;
                else if (GameData.coyoteTimer > 0) wasFalling = true;
                jumpDetected = wasFalling;
              } else {
                jumpDetected = false;
              }
            }
            useVelocity = onLastFrame;
            if (!jumpDetected) {
              nudgeRight = false;
              nudgeLeft = false;
            } else {
              // When a lead applies, it follows the held key on the side the player faces: key
              // mask 4240 while facing left, 8768 while facing right.
              nudgeLeft = GameData.playerRef.facingLeft && GameData.isKeyHeld(4240);
              nudgeRight = !GameData.playerRef.facingLeft && GameData.isKeyHeld(8768);
            }
          } else {
            // Use velocity direction
            nudgeLeft = GameData.playerRef.facingLeft && velX < 0;
            // In this branch velocity and facing must agree, so a player facing left while sliding
            // right gets no lead at all.
            nudgeRight = !GameData.playerRef.facingLeft && velX > 0;
          }
        } else {
          // Only -1 and 1 produce a lead here; any other value leaves both flags false and
          // camNudgeX keeps its last value.
          nudgeLeft = GameData.dirInput == -1;
          nudgeRight = GameData.dirInput == 1;
        }
        
        // Apply camera nudge based on directional input
        if (nudgeLeft || nudgeRight || useVelocity || GameData.nudgeX != 30001) {
          int targetNudge = 0;
          // Speeds of at least 5120 in either direction lead by 91 px instead of 51.
          boolean movingFast = Math.abs(velX) >= 5120;
          if (GameData.nudgeX != 30001) {
            boolean movingLeft = GameData.dirInput != 99 && GameData.dirInput == -1;
            targetNudge = movingLeft ? -GameData.nudgeX : GameData.nudgeX;
          } else if (nudgeRight) {
            targetNudge = movingFast ? 91 : 51;
          } else if (nudgeLeft) {
            targetNudge = movingFast ? -91 : -51;
          } else if (useVelocity) {
            targetNudge = 0;
          }
          
          // Eases by half the remaining gap, capped at 16 px per frame, and snaps once the
          // half-step drops under 16; from 0 toward 91 the lead goes 16, 32, 48, 64 and then snaps
          // to 91.
          int delta = (targetNudge - GameData.camNudgeX) / 2;
          if (Math.abs(delta) < 16) {
            GameData.camNudgeX = targetNudge;
          } else {
            delta = GameFlow.clamp(delta, -16, 16);
            GameData.camNudgeX += delta;
          }
        }
        
        // Shift the view down when the surface below the player is far away
        Actor p = GameData.playerRef;
        int cam = GameData.camY;
        boolean groundFar = false;
        // The drop is only considered after playerState 2 has lasted at least 2 ticks; otherwise
        // groundFar stays false and the view eases back to 0.
        if (Actor.playerState == 2 && Actor.stateTicks >= 2) {
          int probeX = 0;
          for (int i = 0; i < 2; i++) {
            // Probes two columns, under the player and 24 px ahead in the facing direction;
            // groundFar ends true only when both results lie 259 px or more below camY, and the
            // first near result stops the loop.
            int top = Collision.scanColumn(p, p.posX + probeX, p.posY, 8 | 0x800000);
            int dist = top - cam;
            if (dist < 259) {
              groundFar = false;
              break;
            }
            int step = p.facingLeft ? -24 : 24;
            probeX += step;
            groundFar = true;
          }
        }
        
        // The vertical drop uses the same halving ease as the lead, but toward 0 or 170 with a 24
        // px cap: from 0 it goes 24, 48, 72, then 85 px is still above 24 and moves to 96, and so
        // on until it snaps.
        int targetY = groundFar ? 170 : 0;
        int dy2 = (targetY - GameData.camNudgeY) / 2;
        if (Math.abs(dy2) < 24) {
          GameData.camNudgeY = targetY;
        } else {
          dy2 = GameFlow.clamp(dy2, -24, 24);
          GameData.camNudgeY += dy2;
        }
        
        // Copying the eased values into camOffX/Y lets the shared target calculation below treat
        // both branches alike.
        GameData.camOffX = GameData.camNudgeX;
        GameData.camOffY = GameData.camNudgeY;
        
        // Compute local camera position (player relative)
        vx = GameData.playerRef.getPosX() - GameData.cameraX;
        // vx and vy are the player's offset from the camera, so the camera position plus vx gives
        // the player's x and the target becomes player position plus lead; in the focus-actor
        // branch they stay 0.
        vy = GameData.playerRef.getPosY() - GameData.camY;
        
        // Apply vertical offset
        if (GameData.nudgeY != 30001) {
          // Same 30001 "not set" value as nudgeX; any other nudgeY shifts the vertical target by
          // that many pixels.
          vy += GameData.nudgeY;
        }
        
        // Dampen small vertical offsets
        if (vy != 0 && (vy > 0 && vy < 45 || vy < 0 && vy > -223) && GameData.scaleDiv != 0) {
          // Offsets inside (0, 45) or (-223, 0) come out as roughly vy divided by scaleDiv: vy 40
          // with scaleDiv 4 gives 10240 / 4 = 2560, shifted right by 8 gives 10. A scaleDiv of 0
          // skips the scaling.
          vy = (vy << 8) / GameData.scaleDiv >> 8;
        }
      }
      
      // Determine target camera position
      int targetCamX, targetCamY;
      // cameraMode bit 32 ignores all offsets and centres on the player's middle, posY minus half
      // the player's height.
      if (BitUtil.hasBits(GameData.cameraMode, 32)) {
        // Center on the player
        targetCamX = GameData.playerRef.posX;
        targetCamY = GameData.playerRef.posY - (GameData.playerRef.height() >> 1);
      } else {
        targetCamX = GameData.cameraX + vx + GameData.camOffX;
        targetCamY = GameData.camY + vy + GameData.camOffY;
      }
      
      // Handle camera movement
      if (GameData.fastFollow) {
        // Fast follow
        if (GameData.camY <= GameData.playerRef.posY) {
          // fastFollow, set by script action 3 with camStep and cleared by action 4, moves camY
          // down by camStep while the camera is at or above the player and eases it up by a
          // quarter of cameraStep otherwise, while X is pinned to the player.
          GameData.camY += GameData.camStep;
        } else {
          GameData.camVelY = GameData.cameraStep(GameData.playerRef.posY - GameData.camY) >> 2;
          GameData.camY += GameData.camVelY;
        }
        GameData.cameraX = GameData.playerRef.posX;
      } else if (!isFollowing) {
        // Instant snap
        GameData.cameraX = targetCamX;
        GameData.camY = targetCamY;
        GameData.camVelX = 0;
        GameData.camVelY = 0;
      } else {
        // Smooth follow with velocity
        GameData.camVelX = GameData.cameraStep(targetCamX - GameData.cameraX);
        GameData.camVelY = GameData.cameraStep(targetCamY - GameData.camY);
        GameData.cameraX += GameData.camVelX;
        GameData.camY += GameData.camVelY;
        
        // Apply screen shake
        if (BitUtil.hasBits(GameData.cameraMode, 64)) {
          // shakeTimer counts down while positive and turns into -1 on the frame it reaches zero,
          // so shaking starts that same frame; a timer of 0 or above holds the camera still.
          if (GameData.shakeTimer > 0 && --GameData.shakeTimer == 0) {
            GameData.shakeTimer = -1;
          }
          if (GameData.shakeTimer < 0) {
            // Rewrites the frame's move so the camera ends at ox + shakeX (for example ox 500 and
            // shakeX 3 give 503), dropping the smoothed step entirely.
            GameData.cameraX += GameData.shakeX - (GameData.cameraX - ox);
            GameData.camY += GameData.shakeY - (GameData.camY - oy);
            GameData.camVelX = GameData.shakeX;
            GameData.camVelY = GameData.shakeY;
          } else {
            GameData.cameraX = ox;
            GameData.camY = oy;
            GameData.camVelX = 0;
            GameData.camVelY = 0;
          }
        } else if (Actor.playerState == 38) {
          // Auto-scroll with scaled offset
          GameData.cameraX += (BitUtil.mulFixed(Actor.autoRunSpeed, 2048) >> 8) - GameData.camVelX;
          // In auto-run state 38 the camera's X move is replaced: camVelX is subtracted to cancel
          // the smoothed step and the scaled autoRunSpeed is added. A player left more than 120 px
          // behind the camera is sent back by resetPosition.
          if (GameData.playerRef.posX - GameData.cameraX < -120) {
            GameData.playerRef.resetPosition();
          }
        } else if (GameData.isFollowing() && !GameData.isFreeCam()) {
          // Same scroll with factor 3072 instead of 2048, used while following outside free-cam.
          GameData.cameraX += (BitUtil.mulFixed(Actor.autoRunSpeed, 3072) >> 8) - GameData.camVelX;
          if (GameData.playerRef.posX - GameData.cameraX < -120) {
            GameData.playerRef.resetPosition();
          }
        }
        
        // Lock axes if needed
        boolean lockX = BitUtil.hasBits(GameData.cameraMode, 32)
            || BitUtil.hasBits(GameData.cameraMode, 1) || BitUtil.hasBits(GameData.cameraMode, 2);
        boolean lockY = BitUtil.hasBits(GameData.cameraMode, 32)
            || BitUtil.hasBits(GameData.cameraMode, 4) || BitUtil.hasBits(GameData.cameraMode, 8);
        // An axis keeps this frame's movement only when cameraMode has bit 32 or that axis's own
        // bits (1 or 2 for X, 4 or 8 for Y); otherwise it goes back to its position at the start
        // of the frame.
        if (!lockX) {
          GameData.cameraX = ox;
          GameData.camVelX = 0;
        }
        if (!lockY) {
          GameData.camY = oy;
          GameData.camVelY = 0;
        }
      }
      
      // Reset offsets for next frame
      GameData.camOffX = 0;
      // Both offsets are cleared once used: next frame the normal branch copies them from
      // camNudgeX/Y again and the focus branch recomputes them.
      GameData.camOffY = 0;
    }
    
    // Clamp camera to world bounds (120 x, 134 y = view offsets)
    GameData.cameraX = GameFlow.clamp(GameData.cameraX, GameData.viewBounds[0] + 120, GameData.viewBounds[2] - 120);
    // This clamp also runs when cameraLocked skipped everything above, so even a locked camera
    // stays 120 px inside the horizontal bounds and 134 px inside the vertical ones.
    GameData.camY = GameFlow.clamp(GameData.camY, GameData.viewBounds[1] + 134, GameData.viewBounds[3] - 134);
    
    // Reset camera nudge if not moving and keys idle
    if (GameData.camVelX == 0 && GameData.dirInput == 66) {
      GameData.dirInput = 99;
    }
  }
  
  /**
   * Moves the selection on up or down presses, wrapping modulo totalItems, then steps past rows
   * whose flags carry bit 1, 2 or 4 in the direction of travel. Nothing happens when the list is
   * empty.
   */
  public static void moveSelection() {
    // Handle D-pad input for menu navigation
    int count = GameData.totalItems;
    if (count > 0) {
      int stepBack = 0;
      // Key masks 16388 and 33024 are the same up and down keys that make handleInput raise
      // redraw.
      if (GameData.isKeyPressed(16388)) {
        // Page up / up
        if (GameData.menuMode == 7) {
          // In the level list, selection only rests on the last row of a page or on the last item,
          // which render shows as the bottom of the window. With pageSize 8 and 20 items, up goes
          // 7 to 19, 19 to 11 and 15 to 7.
          if (GameData.selection == GameData.pageSize - 1) {
            GameData.selection = GameData.totalItems - 1;
          } else if (GameData.selection - GameData.pageSize <= GameData.pageSize - 1) {
            GameData.selection = GameData.pageSize - 1;
          } else {
            GameData.selection -= GameData.pageSize;
          }
        } else {
          // Adding count - 1 and reducing modulo count below is a step back with wrap: selection 0
          // with 5 items becomes 4.
          GameData.selection += count - 1;
        }
        // stepBack makes the skip loop below search backwards after an up press; without a key
        // press it stays 0 and the search runs forwards.
        stepBack = 1;
        GameData.redraw = true;
        // Resetting the scroll state restarts the long-label scroll in drawMenuItem from the first
        // character on the new row.
        GameData.scrollTimer = 0;
        GameData.scrollPos = 0;
        GameData.scrollDir = 1;
      } else if (GameData.isKeyPressed(33024)) {
        // Page down / down
        if (GameData.menuMode == 7) {
          // Down in the level list mirrors the up case: from the last item it goes back to the
          // first page's bottom row, otherwise it moves a page and stops at the last item; 7 goes
          // to 15, then 15 goes to 19 with 20 items.
          if (GameData.selection == GameData.totalItems - 1) {
            GameData.selection = GameData.pageSize - 1;
          } else if (GameData.selection + GameData.pageSize >= GameData.totalItems) {
            GameData.selection = GameData.totalItems - 1;
          } else {
            GameData.selection += GameData.pageSize;
          }
        } else {
          GameData.selection++;
        }
        stepBack = 0;
        GameData.redraw = true;
        GameData.scrollTimer = 0;
        GameData.scrollPos = 0;
        GameData.scrollDir = 1;
      }
      
      // The modulo brings an overflowing selection back into range and leaves one already in range
      // unchanged; count is known to be above zero here.
      GameData.selection = GameData.selection % count;
      
      // Skip disabled items
      int startSel;
      // Advances until it reaches a row with none of bits 1, 2 and 4, or until it comes round to
      // the start row again; if every row is disabled the selection ends where it started.
      for (startSel = GameData.selection; ((GameData.rowFlags[GameData.selection] & 2) != 0
          || (GameData.rowFlags[GameData.selection] & 1) != 0
          || (GameData.rowFlags[GameData.selection] & 4) != 0)
          && (GameData.selection = (GameData.selection + (stepBack == 0 ? 1 : count - 1)) % count) != startSel; ) {
      }
    }
  }
  
  /**
   * Fills a black band of the given height across the 240 px width and draws colour lines on its
   * top and bottom edges.
   */
  private static void drawBar(Graphics g, int y, int height, int color) {
    // The clip reaches one pixel above and below the band so that the bottom line at y + height is
    // still drawn.
    g.setClip(0, y - 1, 240, height + 2);
    g.setColor(0);
    g.fillRect(0, y, 240, height);
    g.setColor(color);
    g.drawLine(0, y, 240, y);
    g.drawLine(0, y + height, 240, y + height);
  }
  
  /**
   * Draws one menu row at slot (index - skipped - first), 19 px per slot below menuY. Returns
   * false only for hidden rows (bit 2), so render counts them and draws one more row; indices past
   * the end of menuItems return true and draw nothing.
   */
  private static boolean drawMenuItem(int index, int first, int skipped) {
    int x = GameData.menuX;
    int y = GameData.menuY;
    if (index >= GameData.menuItems.length) return true;
    // Palette follows the first match: bit 1 uses palette 12, bit 4 palette 5, the selected row
    // outside the level list gets selectedPalette and a highlight bar, and any other row uses
    // textPalette.
    if ((GameData.rowFlags[index] & 2) != 0) return false;
    if ((GameData.rowFlags[index] & 1) != 0) {
      GameData.fonts[0].setPalette(12);
    } else if ((GameData.rowFlags[index] & 4) != 0) {
      GameData.fonts[0].setPalette(5);
    } else if (GameData.selection == index && GameData.menuMode != 7) {
      GameData.fonts[0].setPalette(GameData.selectedPalette);
      GameData.screen.setColor(GameData.highlightColor);
      // The highlight bar is 19 px high and starts 3 px above the text; for example index 5 with
      // first 3 and one skipped row sits in slot 1, so the bar begins at menuY + 16.
      int rowY = 19 * (index - skipped - first) + y;
      GameData.highlightY = rowY - 3;
      GameData.screen.fillRect(0, rowY - 3, 240, 19);
    } else {
      GameData.fonts[0].setPalette(GameData.textPalette);
    }
    
    // Get menu option string
    String optionText;
    int scratchVal = GameData.menuItems[index];
    // Items 65549 and 65550 always use palette 3, overriding the selection palette chosen above.
    if (scratchVal == 65550 || scratchVal == 65549) {
      GameData.fonts[0].setPalette(3);
      optionText = GameFlow.getLabelText(scratchVal);
    } else if (scratchVal >= 0) {
      optionText = GameFlow.getLabelText(scratchVal);
    } else {
      // Negative ids are toggles and share string 30
      optionText = GameFlow.getLabelText(30);
    }
    
    int textVal = scratchVal;
    // The toggle rows (-1 vibration, -2 hints, -4 sound) pass string 11 or 12 to Font.addString,
    // chosen by the current setting, before label 30 is drawn.
    if (textVal == -1) {
      Font.addString(GameData.vibrationOn ? 11 : 12);
    } else if (textVal == -2) {
      Font.addString(GameData.hintsOn ? 11 : 12);
    } else if (textVal == -4) {
      Font.addString(GameData.soundOn ? 11 : 12);
    }
    
    // yPos is the same slot position as the highlight bar, without the 3 px lift.
    int yPos = 19 * (index - skipped - first) + y;
    
    if (GameData.selection == index) {
      // Scroll long text
      if (optionText.length() > 35 && GameData.menuMode != 7) {
        // Only the selected row with more than 35 characters scrolls: scrollPos moves by scrollDir
        // on every sixth call, and reaching either end reverses direction and sets the timer to
        // -20, so the next step comes 26 calls later.
        if (++GameData.scrollTimer > 5) {
          GameData.scrollTimer = 0;
          GameData.scrollPos += GameData.scrollDir;
          if (GameData.scrollPos >= optionText.length() - 35) {
            GameData.scrollDir = -1;
            GameData.scrollTimer = -20;
          }
          if (GameData.scrollPos < 1) {
            GameData.scrollDir = 1;
            GameData.scrollTimer = -20;
          }
        }
      }
      
      // Flag 8: draw with arrows on both sides
      if (BitUtil.hasBits(GameData.rowFlags[index], 8)) {
        // Rows with bit 8 go through drawLabel, which spawns or moves the arrow actors on both
        // sides; options mode 3 draws them 3 px lower.
        if (GameData.menuMode == 3) {
          drawLabel(GameData.screen, optionText, GameData.fonts[0], x, yPos + 3,
              GameData.menuAnchor, GameData.loadSprite(0, 12), 0, 1);
        } else {
          drawLabel(GameData.screen, optionText, GameData.fonts[0], x, yPos,
              GameData.menuAnchor, GameData.loadSprite(0, 12), 0, 1);
        }
      } else {
        // Rows without bit 8 remove any arrows so they do not stay beside another row, except in
        // the level list, whose description label at the top owns the arrows.
        if (GameData.menuMode != 7) {
          if (GameData.leftArrow != null) {
            GameData.leftArrow.remove();
            GameData.leftArrow = null;
          }
          if (GameData.rightArrow != null) {
            GameData.rightArrow.remove();
            GameData.rightArrow = null;
          }
        }
        GameData.fonts[0].drawString(GameData.screen, optionText, x, yPos, GameData.menuAnchor);
      }
    } else {
      GameData.fonts[0].drawString(GameData.screen, optionText, x, yPos, GameData.menuAnchor);
    }
    
    // Draw icon if present
    if (GameData.rowIcons[index] != null) {
      // Row icons come from setupMenu (case 6 puts animation 9 on row 1) and are drawn 40 px right
      // of menuX on the row's line.
      GameData.rowIcons[index].draw(GameData.screen, GameData.rowAnims[index],
          0, x + 40, yPos, 0, 0, 0);
    }
    
    // Draw per-level value for the level list
    if (GameData.menuMode == 7) {
      // The level list prints each row's best score for selectedWorld in palette 7 at x 230,
      // passing it with Font.addNumber before label 24, then sets palette 6 for the following row.
      String starStr = GameFlow.getLabelText(24);
      int starVal = GameData.getBestScore(index, GameData.selectedWorld);
      GameData.fonts[0].setPalette(7);
      Font.addNumber(starVal);
      GameData.fonts[0].drawString(GameData.screen, starStr, 230, yPos, 8);
      GameData.fonts[0].setPalette(6);
    }
    
    // On touch devices the y of item 65550 is kept in touchY, one pixel below the row's text.
    if (Platform.isTouch() && scratchVal == 65550) {
      GameData.touchY = yPos + 1;
    }
    
    return true;
  }
  
  /**
   * Paints the menu when redraw is set: background and frame first, then, unless screenDirty is
   * set, the row list, a text page or a help page, then only the selected row when the list was
   * not drawn, and finally the arrow actors.
   */
  public static void render() {
    // Everything below runs only while redraw is set; setVisible, moveSelection and handleInput
    // raise it.
    if (!GameData.redraw) return;
    
    // Draw background
    if (GameData.redraw || GameData.fullRedraw || GameData.textPageMode) {
      // Mode 8, mode 1 and a popup opened in context 19 skip the full-screen background and draw
      // only the bar.
      if (GameData.menuMode != 8 && GameData.menuMode != 1
          && (GameData.menuMode != 4 || GameFlow.menuContext(GameData.menuOrigin) != 19)) {
        // A popup opened in context 0 and the version text page clear the screen to black; other
        // menus use sprite 175 centred at (120, 160), or a flat colour when that sprite was
        // cleared.
        if (GameData.menuMode == 4 && GameFlow.menuContext(GameData.menuOrigin) == 0
            || GameData.textPageMode && GameData.textPageId == 65618) {
          GameData.screen.setColor(0);
          GameData.screen.fillRect(0, 0, 240, 320);
        } else if (GameData.sprites[175] != null) {
          GameData.sprites[175].drawSprite(GameData.screen, 0, 120, 160, 0, 0, 0);
        } else {
          GameData.screen.setColor(15263912);
          GameData.screen.fillRect(0, 0, 240, 320);
        }
        
        // drawPanel draws an outlined box of frameWidth by frameHeight at frameY; drawBars draws a
        // band at the same y instead. setupMenu picks one or neither per mode.
        if (GameData.drawPanel) {
          drawFrame(GameData.screen, 0, GameData.frameY, GameData.frameWidth, GameData.frameHeight,
              -13148160, -16711936);
        } else if (GameData.drawBars) {
          drawBar(GameData.screen, GameData.frameY, GameData.frameHeight, -5592406);
        }
      } else if (GameData.drawBars) {
        drawBar(GameData.screen, GameData.frameY, GameData.frameHeight, -16711936);
      }
    }
    
    // After setScreen, only the background is painted until screenDirty is cleared.
    if (GameData.screenDirty) return;
    
    // Redraw the background behind the arrow actors
    if (GameData.leftArrow != null && !GameData.fullRedraw && !GameData.redraw) {
      // Repaints the background only inside the 12 by 12 square behind each arrow, starting 7 px
      // left of the left arrow's x.
      GameData.screen.setClip(GameData.leftArrow.posX - 12 + 5,
          GameData.leftArrow.posY, 12, 12);
      GameData.drawMenuBackground(GameData.screen, 0, 0);
    }
    if (GameData.rightArrow != null && !GameData.fullRedraw && !GameData.redraw) {
      GameData.screen.setClip(GameData.rightArrow.posX, GameData.rightArrow.posY, 12, 12);
      GameData.drawMenuBackground(GameData.screen, 0, 0);
    }
    
    // drewList tells the selected-row pass below whether the full list was already painted in this
    // call.
    boolean drewList = false;
    if (GameData.fullRedraw || GameData.redraw || GameData.textPageMode) {
      if (!GameData.menuHidden) {
        int savedX = GameData.menuX;
        GameData.screen.setClip(0, 0, 240, 320);
        // Mode 5 is the help or text page; every other mode draws the row list.
        if (GameData.menuMode != 5) {
          // Draw menu items
          drewList = true;
          int skipCount = 0;
          // The window ends on the selected row once selection passes the first page: pageSize 5
          // and selection 7 give first 3 and last 8, so rows 3 to 7. Each hidden row found extends
          // the loop by one, so the page still fills.
          int first = GameFlow.clamp(GameData.selection + 1 - GameData.pageSize, 0, GameData.totalItems);
          int last = GameFlow.clamp(first + GameData.pageSize, 0, GameData.totalItems);
          
          for (int i = first; i < last + skipCount; i++) {
            if (!drawMenuItem(i, first, skipCount)) {
              skipCount++;
            }
          }
          
          // Draw status bar for the level list
          if (GameData.menuMode == 7) {
            // The level list adds a status bar at y 279 with label 42 on the left and recordTotal
            // followed by label 24 on the right; parseData resets recordTotal to 0.
            GameData.screen.setColor(GameData.highlightColor);
            GameData.screen.fillRect(0, 279, 240, 14);
            
            String starStr = GameFlow.getLabelText(24);
            GameData.fonts[0].setPalette(2);
            GameData.fonts[0].drawString(GameData.screen, GameFlow.getLabelText(42),
                savedX, 280, 0);
            GameData.fonts[0].setPalette(7);
            Font.addNumber(GameData.recordTotal);
            GameData.fonts[0].drawString(GameData.screen, starStr, 230, 280, 8);
            GameData.fonts[0].setPalette(0);
            // World descriptions are consecutive labels starting at 65556 for world 1, so world 2
            // uses 65557; drawLabel puts the arrows around this title.
            String descStr = GameFlow.getLabelText(65556 + (GameData.selectedWorld - 1));
            drawLabel(GameData.screen, descStr, GameData.fonts[0], 120, 25,
                1, GameData.loadSprite(0, 12), 0, 1);
          }
        } else if (GameData.textPageMode) {
          // Draw a full text page
          String pageStr = GameFlow.getLabelText(GameData.textPageId);
          // drawWrapped's return value is kept in textLines; the version page uses versionText
          // built by showVersion.
          GameData.fonts[0].setPalette(GameData.textPalette);
          GameData.screen.setClip(0, 0, 240, 300);
          
          // The version page is clipped to 16 lines of font height plus gap and starts 25 px lower
          // while textScroll is 0.
          if (GameData.textPageId == 65618) {
            int maxLines = 16 * (GameData.fonts[0].fontHeight() + GameData.fonts[0].lineGap());
            GameData.screen.setClip(0, 1, 240, maxLines);
            int yPos = GameData.textScroll + (GameData.textScroll == 0 ? 25 : 0);
            GameData.textLines = GameData.fonts[0].drawWrapped(GameData.screen,
                GameData.versionText, 120, yPos, 16777233, 236, 0, -1);
          } else {
            GameData.textLines = GameData.fonts[0].drawWrapped(GameData.screen,
                GameData.textPageId == 65618 ? GameData.versionText : pageStr,
                120, GameData.menuY + GameData.textScroll, 16777233,
                214, 0, -1);
          }
          
          GameData.screen.setClip(0, 0, 240, 320);
        } else {
          // Draw option descriptions
          int optIdx = GameData.menuItems[GameData.selection];
          // helpPages[id] holds a string id every fourth entry; each string is wrapped at 229 px
          // and stacked below the previous one by its line count times lineHeight, starting at y
          // 55 + textScroll.
          int[] options = GameData.helpPages[optIdx];
          GameData.pageLength = options.length;
          int y = 0;
          GameData.fonts[0].setPalette(GameData.textPalette);
          
          for (int i = 0; i < options.length; i += 4) {
            String descStr = GameFlow.getLabelText(options[i]);
            int lines = GameData.fonts[0].drawWrapped(GameData.screen,
                descStr, 120, y + 55 + GameData.textScroll, 16777233, 240 - 11, 0, -1);
            GameData.textLines = lines;
            y += lines * GameData.fonts[0].lineHeight();
          }
          
          // The two numbers are the page position and the page count, passed through
          // Font.addNumber before pageText is drawn at the bottom.
          Font.addNumber(GameData.selection + 1);
          Font.addNumber(GameData.totalItems);
          GameData.fonts[0].setPalette(2);
          drawLabel(GameData.screen, GameData.pageText + "", GameData.fonts[0], 120, 298,
              3, GameData.loadSprite(0, 12), 0, 1);
        }
        
        // Draw scroll arrows for main menu
        if (GameData.menuMode == 0
            && GameData.pageSize < GameData.menuItems.length) {
          // The main menu shows frames 24 and 25 of sprite set 1 above and below the frame when it
          // has more items than fit on a page.
          Font ui = GameData.loadSprite(1, 12);
          ui.draw(GameData.screen, 24, 0, 120, GameData.frameY - 8, 0, 0, 0);
          ui = GameData.loadSprite(1, 12);
          ui.draw(GameData.screen, 25, 0, 120,
              GameData.frameY + GameData.frameHeight + 8, 0, 0, 0);
        }
        
        GameFlow.drawBottomPanel();
        // redraw and fullRedraw are cleared only when the menu is visible; while menuHidden is set
        // they stay raised, so the background is repainted on every call.
        GameData.redraw = false;
        GameData.fullRedraw = false;
      }
    }
    
    // Draw selected item only
    if (GameData.menuMode != 5 && !drewList) {
      // Runs whenever the list was not drawn in this call, menuHidden included; it walks the same
      // window and counts hidden rows so the selected row lands in the same slot as in a full
      // draw.
      GameData.screen.setClip(0, 0, 240, 320);
      int skipCount = 0;
      int first = GameFlow.clamp(GameData.selection + 1 - GameData.pageSize, 0, GameData.totalItems);
      int last = GameFlow.clamp(first + GameData.pageSize, 0, GameData.totalItems);
      
      for (int i = first; i < last + skipCount; i++) {
        if ((GameData.rowFlags[i] & 2) != 0) {
          ++skipCount;
        } else if (GameData.selection == i) {
          drawMenuItem(i, first, skipCount);
          break;
        }
      }
    }
    
    // Update arrow actor animations
    if (GameData.leftArrow != null) {
      // The left arrow is pinned to x 60; each arrow's clip is set to its 12 by 12 square before
      // updateFacing is called on it.
      GameData.leftArrow.posX = 60;
      GameData.screen.setClip(GameData.leftArrow.posX - 12 + 5,
          GameData.leftArrow.posY, 12, 12);
      GameData.leftArrow.updateFacing(false);
    }
    if (GameData.rightArrow != null) {
      GameData.screen.setClip(GameData.rightArrow.posX, GameData.rightArrow.posY, 12, 12);
      GameData.rightArrow.updateFacing(false);
    }
  }
  
  /**
   * Fills the box and draws a one-pixel outline just outside its left, top and right edges and
   * along row y + h at the bottom.
   */
  public static void drawFrame(Graphics g, int x, int y, int w, int h,
      int fillColor, int lineColor) {
    g.setColor(fillColor);
    g.fillRect(x, y, w, h);
    g.setColor(lineColor);
    g.drawLine(x - 1, y - 1, x + w, y - 1);
    g.drawLine(x, y + h, x + w, y + h);
    g.drawLine(x - 1, y, x - 1, y + h);
    g.drawLine(x + w, y, x + w, y + h);
  }
  
  /**
   * Configures every layout field for menu mode state and then stores it in menuMode. Row flags,
   * icons and scroll state are reset first; pageSize -1 means "whole list" and becomes totalItems
   * after the switch. A negative state leaves everything untouched, and unknown states keep the
   * previous menuItems.
   */
  public static void setupMenu(int state) {
    if (state < 0) return;
    
    int rightLabel = -1;
    int leftLabel = -1;
    GameData.scrollTimer = 0;
    GameData.scrollPos = 0;
    GameData.scrollDir = 1;
    
    // Row flags used in this file: bits 1 and 4 make a row unselectable and change its palette,
    // bit 2 hides it, and bit 8 draws it between arrows.
    for (int i = 0; i < GameData.rowFlags.length; i++) {
      GameData.rowFlags[i] = 0;
    }
    
    for (int i = 0; i < GameData.rowIcons.length; i++) {
      GameData.rowIcons[i] = null;
      GameData.rowAnims[i] = -1;
    }
    
    GameData.pageSize = -1;
    
    switch (state) {
      case 0:
        // versionText, built by showVersion, is dropped when the main menu opens, with a garbage
        // collection request to reclaim it.
        if (GameData.versionText != null) {
          GameData.versionText = null;
          System.gc();
        }
        
        if (GameData.needsReload) {
          GameData.needsReload = false;
          GameData.playMusic(0);
        }
        
        if (Platform.isTouch()) {
          GameData.menuItems = GameData.touchMainMenuItems;
          if (!Platform.hasKeys()) {
            // On touch screens without keys, row 4 of the touch layout is hidden.
            GameData.rowFlags[4] |= 2;
          }
        } else {
          GameData.menuItems = GameData.mainMenuItems;
        }
        
        GameData.titleId = 65536;
        GameData.menuCounter = 0;
        GameData.textPalette = 6;
        GameData.selectedPalette = 10;
        GameData.highlightColor = 12963361;
        rightLabel = -1;
        leftLabel = 17;
        GameData.titleY = 31;
        GameData.menuX = 120;
        GameData.menuY = 153;
        GameData.menuAnchor = 17;
        GameData.frameX = 0;
        GameData.frameY = 140;
        GameData.frameWidth = 240;
        GameData.frameHeight = 115;
        GameData.horizontalMenu = false;
        GameData.levelListMode = false;
        GameData.drawPanel = true;
        GameData.drawBars = false;
        GameData.pageSize = 5;
        GameData.selection = 0;
        GameData.fullScreenMenu = true;
        GameData.menuOffset = 0;
        
        // Row 0 is hidden and the cursor starts on row 1 when nothing is unlocked and there is no
        // progress, or when the current world has progress and is finished.
        if (GameFlow.findMaxUnlocked() == -1 && !GameData.hasProgress
            || GameData.getProgress(GameData.getCurrentWorld()) > 0
            && GameData.isWorldFinished(GameData.getCurrentWorld())) {
          GameData.rowFlags[0] |= 2;
          GameData.selection = 1;
        }
        
        // reopenOptions, set when item 65550 is chosen, brings the cursor back to row 3 on return,
        // once.
        if (GameData.reopenOptions) {
          GameData.selection = 3;
          GameData.reopenOptions = false;
        }
        break;
      case 1: {
        // totalItems is set here already because the frame height below needs it before the
        // general assignment at the end of the method.
        GameData.totalItems = (GameData.menuItems = GameData.pauseMenuItems).length;
        GameData.titleId = -1;
        GameData.menuCounter = 0;
        GameData.textPalette = 6;
        GameData.selectedPalette = 10;
        GameData.highlightColor = 12963361;
        rightLabel = -1;
        leftLabel = 17;
        GameData.menuX = 120;
        GameData.frameX = 0;
        GameData.frameWidth = 240;
        GameData.horizontalMenu = false;
        GameData.levelListMode = false;
        GameData.drawPanel = false;
        GameData.drawBars = true;
        GameData.fullScreenMenu = false;
        GameData.menuOffset = 0;
        GameData.selection = 0;
        
        GameData.menuX = 120;
        GameData.wrapWidth = 230;
        int titleLines = 0;
        if (GameData.titleId != -1) {
          String title = GameFlow.getLabelText(GameData.titleId);
          titleLines = GameData.fonts[0].measure(title, 0, title.length() - 1, GameData.wrapWidth);
        }
        // titleLines is the title height in lines and titleHalf half of it in pixels. The frame is centred on y
        // 160. With 3 items and no title: 3*19+37 = 94 high, top at 113.
        int titleHalf = titleLines * 19 >> 1;
        GameData.frameHeight = (GameData.totalItems + titleLines) * 19 + 5 + 32;
        GameData.frameY = 160 - (GameData.frameHeight >> 1);
        GameData.titleY = GameData.frameY + titleHalf + 16;
        GameData.menuY = GameData.titleY + titleHalf + 5;
        break;
      }
      case 2:
        GameData.menuItems = GameData.levelMenuItems;
        GameData.titleId = 65547;
        GameData.menuCounter = 0;
        GameData.textPalette = 11;
        GameData.selectedPalette = 6;
        GameData.highlightColor = 21759;
        rightLabel = 18;
        leftLabel = 17;
        GameData.titleY = 31;
        GameData.menuX = 120;
        GameData.menuY = 63;
        GameData.menuAnchor = 17;
        GameData.frameX = 0;
        GameData.frameY = 0;
        GameData.frameWidth = 240;
        GameData.frameHeight = 320;
        GameData.horizontalMenu = false;
        GameData.levelListMode = false;
        GameData.pageSize = 7;
        GameData.drawPanel = false;
        GameData.drawBars = false;
        GameData.fullScreenMenu = true;
        GameData.redraw = true;
        GameData.menuOffset = 0;
        break;
      case 3:
        GameData.menuItems = GameData.optionsMenuItems;
        GameData.titleId = 65538;
        GameData.menuCounter = 0;
        GameData.textPalette = 6;
        GameData.selectedPalette = 10;
        GameData.highlightColor = 12963361;
        rightLabel = 18;
        leftLabel = 17;
        GameData.titleY = 31;
        GameData.menuX = 120;
        GameData.menuY = 93;
        GameData.menuAnchor = 17;
        GameData.frameX = 0;
        GameData.frameY = 0;
        GameData.frameWidth = 240;
        GameData.frameHeight = 320;
        GameData.horizontalMenu = false;
        GameData.levelListMode = false;
        GameData.pageSize = 10;
        GameData.drawPanel = false;
        GameData.drawBars = false;
        GameData.fullScreenMenu = true;
        GameData.redraw = true;
        GameData.menuOffset = 0;
        GameData.selection = 1;
        
        // Items 8, 9 and 10 become label-only rows (bit 4) and mark the following row for arrows
        // (bit 8); item 29 is label-only too.
        for (int i = 0; i < GameData.menuItems.length; i++) {
          if (GameData.menuItems[i] == 9 || GameData.menuItems[i] == 8
              || GameData.menuItems[i] == 10) {
            GameData.rowFlags[i] |= 4;
            GameData.rowFlags[i + 1] |= 8;
          } else if (GameData.menuItems[i] == 29) {
            GameData.rowFlags[i] |= 4;
          } else if (GameData.menuItems[i] == 22
              && GameFlow.menuContext(GameData.menuOrigin) == 19) {
            // Item 22 is greyed and unselectable (bits 1 and 4) when the options were opened from
            // context 19.
            GameData.rowFlags[i] |= 5;
          } else if (GameData.menuItems[i] == 65669) {
            // Item 65669 hides itself and the row after it, and i is advanced so that row is not
            // tested again.
            GameData.rowFlags[i] |= 2;
            i++;
            GameData.rowFlags[i] |= 2;
          }
        }
        
        // The last row is disabled (bit 1) when nothing is unlocked and there is no progress, or
        // when the current world is finished without progress.
        if (GameFlow.findMaxUnlocked() == -1 && !GameData.hasProgress
            || GameData.getProgress(GameData.getCurrentWorld()) <= 0
            && GameData.isWorldFinished(GameData.getCurrentWorld())) {
          GameData.rowFlags[GameData.menuItems.length - 1] |= 1;
        }
        break;
      case 4: {
        // The popup's title is the question set by open() or handleInput; context 0 replaces it
        // with string 5 and draws the panel instead of bars.
        GameData.titleId = GameData.popupTextId;
        GameData.menuCounter = 0;
        GameData.textPalette = 6;
        GameData.selectedPalette = 10;
        GameData.highlightColor = 12963361;
        rightLabel = -1;
        leftLabel = 17;
        GameData.horizontalMenu = false;
        GameData.levelListMode = false;
        GameData.menuAnchor = 17;
        
        switch (GameFlow.menuContext(GameData.menuOrigin)) {
          case 0:
            GameData.titleId = 5;
            GameData.drawPanel = true;
            GameData.drawBars = false;
            break;
          default:
            GameData.drawPanel = false;
            GameData.drawBars = true;
            break;
        }
        
        GameData.frameX = 0;
        GameData.frameWidth = 240;
        
        // Coming from screen 21 the cursor starts on row 0, otherwise on row 1.
        if (GameData.prevScreen == 21) {
          GameData.selection = 0;
        } else {
          GameData.selection = 1;
        }
        GameData.menuItems = GameData.confirmMenuItems;
        GameData.totalItems = GameData.menuItems.length;
        GameData.menuX = 120;
        GameData.wrapWidth = 230;
        String title = GameFlow.getLabelText(GameData.titleId);
        int titleLines = GameData.fonts[0].measure(title, 0, title.length() - 1, GameData.wrapWidth);
        int titleHalf = titleLines * 19 >> 1;
        // The popup is centred on y 160 with 42 px of padding: 2 rows and a 2-line title give
        // height 4 * 19 + 42 = 118, frameY 101, titleHalf 19, titleY 136 and menuY 165.
        GameData.frameHeight = (GameData.totalItems + titleLines) * 19 + 10 + 32;
        GameData.frameY = 160 - (GameData.frameHeight >> 1);
        GameData.titleY = GameData.frameY + titleHalf + 16;
        GameData.menuY = GameData.titleY + titleHalf + 10;
        GameData.fullScreenMenu = false;
        GameData.menuOffset = 0;
        break;
      }
      // The help list or a text page; menuItems is not assigned here, so the caller sets it before
      // the event that leads here, as handleInput does with helpMenuItems.
      case 5:
        GameData.menuCounter = 0;
        GameData.frameX = 0;
        GameData.frameWidth = 240;
        GameData.horizontalMenu = false;
        GameData.levelListMode = false;
        GameData.drawPanel = false;
        GameData.menuAnchor = 17;
        
        // Without textPageMode this is a 235 px high help frame at y 40 with only the right label
        // 18.
        if (!GameData.textPageMode) {
          GameData.frameY = 40;
          GameData.frameHeight = 235;
          GameData.selection = 0;
          rightLabel = 18;
          GameData.menuY = 63;
          GameData.titleY = 31;
          GameData.fullScreenMenu = true;
          GameData.textPalette = 6;
          GameData.drawBars = true;
        } else {
          GameData.frameY = 0;
          GameData.frameHeight = 320;
          leftLabel = -1;
          rightLabel = -1;
          GameData.menuY = 304;
          GameData.fullScreenMenu = false;
          GameData.titleId = -1;
          GameData.textPalette = 8;
          GameData.drawBars = false;
          
          // The version page gets left label 19, plus right label 18 unless the context is 17;
          // other text pages only get right label 18.
          if (GameData.textPageId == 65618) {
            if (GameFlow.menuContext(GameData.menuOrigin) == 17) {
              leftLabel = 19;
            } else {
              leftLabel = 19;
              rightLabel = 18;
            }
          } else {
            rightLabel = 18;
          }
        }
        
        GameData.selectedPalette = 10;
        GameData.highlightColor = 12963361;
        GameData.menuOffset = 0;
        break;
      case 6: {
        // The world list starts on the current world (world 1 is row 0); row 1 is hidden unless
        // checkProgress(0, 2) passes, and gets animation 9 of sprite set 1 as its icon once world
        // 1 is finished.
        GameData.menuItems = GameData.worldMenuItems;
        GameData.titleId = 65554;
        GameData.menuCounter = 0;
        GameData.textPalette = 11;
        GameData.selectedPalette = 6;
        GameData.highlightColor = 21759;
        rightLabel = 18;
        leftLabel = 17;
        GameData.titleY = 31;
        GameData.menuX = 120;
        GameData.menuY = 115;
        GameData.menuAnchor = 17;
        GameData.frameX = 0;
        GameData.frameY = 0;
        GameData.frameWidth = 240;
        GameData.frameHeight = 320;
        GameData.selection = GameData.getCurrentWorld() - 1;
        GameData.horizontalMenu = false;
        GameData.levelListMode = false;
        GameData.drawPanel = false;
        GameData.drawBars = false;
        GameData.fullScreenMenu = true;
        GameData.menuOffset = 0;
        
        if (!GameData.checkProgress(0, 2)) {
          GameData.rowFlags[1] |= 2;
        }
        
        Font ui = GameData.loadSprite(1, 12);
        if (GameData.isWorldFinished(1)) {
          GameData.rowIcons[1] = ui;
          GameData.rowAnims[1] = 9;
        }
        break;
      }
      // Level list: 8 rows per page with the cursor on row 7, the bottom of the first page, which
      // is where moveSelection's page stepping expects it.
      case 7:
        rightLabel = -1;
        leftLabel = -1;
        GameData.menuItems = GameData.levelMenuItems;
        GameData.titleId = 65544;
        GameData.menuCounter = 0;
        GameData.textPalette = 6;
        GameData.selectedPalette = 6;
        GameData.highlightColor = 12963361;
        
        // Context 17 shows left label 19 only; any other context shows right label 18 only.
        if (GameFlow.menuContext(GameData.menuOrigin) == 17) {
          leftLabel = 19;
        } else {
          rightLabel = 18;
        }
        
        GameData.titleY = 25;
        GameData.menuX = 10;
        GameData.menuY = 88;
        GameData.menuAnchor = 20;
        GameData.frameX = 0;
        GameData.frameY = 15;
        GameData.frameWidth = 240;
        GameData.frameHeight = 280;
        GameData.horizontalMenu = false;
        GameData.levelListMode = true;
        GameData.pageSize = 8;
        GameData.drawPanel = false;
        GameData.drawBars = true;
        GameData.levelInfoX = 114;
        GameData.levelInfoY = 114;
        GameData.selection = GameData.pageSize - 1;
        GameData.fullScreenMenu = true;
        GameData.menuOffset = 0;
        break;
      default:
        break;
    }
    
    GameData.menuMode = state;
    GameData.totalItems = GameData.menuItems.length;
    // Modes that leave pageSize at -1 show all their rows on one page.
    if (GameData.pageSize == -1) {
      GameData.pageSize = GameData.totalItems;
    }
    
    // The right and left soft-key labels are passed as chosen above; -1 is passed unchanged for a
    // side without a label.
    GameFlow.setOptions(rightLabel, leftLabel);
  }
  
  /**
   * Reads keys and acts on the selected row: the select key (or the same value in pendingKey) runs
   * the row's action, while the side keys only flip toggle rows. Any navigation or select press
   * first raises redraw.
   */
  public static void handleInput() {
    GameFlow.pollKeys();
    
    if (GameData.isKeyPressed(16388) || GameData.isKeyPressed(33024)
        || GameData.isKeyPressed(4240) || GameData.isKeyPressed(8768)
        || GameData.isKeyPressed(0x10020)) {
      GameData.redraw = true;
    }
    
    // pendingKey can carry a key value into this call from elsewhere; it is cleared before acting
    // so the same value fires only once.
    if (GameData.isKeyPressed(327712) || GameData.pendingKey == 327712) {
      GameData.pendingKey = 0;
      // The same rule as moveSelection: rows with bit 1, 2 or 4 ignore the select key, though
      // redraw may already be set.
      if ((GameData.rowFlags[GameData.selection] & 2) != 0
          || (GameData.rowFlags[GameData.selection] & 1) != 0
          || (GameData.rowFlags[GameData.selection] & 4) != 0) {
        return;
      }
      
      // Values 21, 23, 6, 7 and 4 written to popupTextId below open a confirm question through
      // event 22, the same route open() takes.
      switch (GameData.menuItems[GameData.selection]) {
        case -1:
          GameData.redraw = true;
          GameData.toggleVibration();
          break;
        case -2:
          GameData.redraw = true;
          GameData.toggleHints();
          break;
        case -4:
          GameData.redraw = true;
          GameData.soundOn = !GameData.soundOn;
          GameData.updateSoundSetting();
          // Gives audible feedback with the new sound setting already applied.
          GameData.playFeedback(100);
          break;
        case 2:
          GameData.selectedOption = -1;
          // selectedOption is reset to -1 before screen 13 opens.
          MenuScreen.setScreen(13);
          break;
        case 3:
          GameData.popupTextId = 21;
          GameFlow.triggerEvent(22);
          break;
        case 22:
          GameData.popupTextId = 23;
          GameFlow.triggerEvent(22);
          break;
        case 65536:
          GameData.popupTextId = 6;
          GameFlow.triggerEvent(22);
          break;
        case 65538:
          GameData.menuItems = GameData.optionsMenuItems;
          GameFlow.triggerEvent(29);
          break;
        case 65539:
          GameData.popupTextId = 4;
          GameFlow.triggerEvent(22);
          break;
        case 65541: {
          // Continue: the current world's saved level wins. Level 7 drops to 6 unless the world's
          // completion mask has all ten low bits set (1023), so saved level 7 with an incomplete
          // mask starts level 6.
          int level = GameData.findSavedLevel(GameData.selectedWorld = GameData.getCurrentWorld());
          if (level >= 0) {
            if (level == 7 && GameData.getCompletionMask(GameData.selectedWorld) != 1023) {
              --level;
            }
            GameFlow.startLevel(level);
            break;
          }
          
          // Without a save, the highest unlocked level is used; if none is unlocked, level 0 is
          // started and saved for the world.
          level = GameFlow.findMaxUnlocked();
          if (level < 0) {
            level = 0;
            GameData.setSavedLevel(0, GameData.selectedWorld);
          }
          if (level == 7 && GameData.getCompletionMask(GameData.selectedWorld) != 1023) {
            --level;
          }
          GameFlow.startLevel(level);
          break;
        }
        case 65542: {
          // New game asks question 7 when a save exists, opens event 27 like item 65543 when world
          // 1 is finished, and otherwise restarts in the current world.
          int world = GameData.getCurrentWorld();
          if (GameData.findSavedLevel(world) >= 0) {
            GameData.popupTextId = 7;
            GameFlow.triggerEvent(22);
            break;
          }
          
          if (GameData.isWorldFinished(1)) {
            GameFlow.triggerEvent(27);
            break;
          }
          
          GameData.selectedWorld = GameData.getCurrentWorld();
          GameFlow.restartLevel();
          break;
        }
        case 65543:
          GameFlow.triggerEvent(27);
          break;
        case 65544:
          GameData.titleId = 65544;
          GameData.menuItems = GameData.levelMenuItems;
          GameData.selectedWorld = 1;
          GameFlow.triggerEvent(7);
          break;
        case 65545:
          GameData.titleId = 65545;
          // menuItems is set before event 25 because setupMenu case 5 keeps whatever list it
          // finds.
          GameData.menuItems = GameData.helpMenuItems;
          GameFlow.triggerEvent(25);
          break;
        case 65546:
          showVersion();
          break;
        case 65549:
          GameData.stopMusic(-1);
          Platform.openExternal();
          Platform.setExternalMode(0);
          // Music stops first, then control passes to the platform's external mode, which draws on
          // the shared screen.
          Platform.drawExternal(GameData.screen);
          break;
        case 65550:
          GameData.stopMusic(-1);
          setScreen(8);
          // reopenOptions makes the next main menu start on row 3, and the record store is saved
          // before leaving.
          GameData.reopenOptions = true;
          GameFlow.saveRecordStore();
          break;
        default:
          break;
      }
    } else if (GameData.isKeyPressed(4112) || GameData.isKeyPressed(8256)
        || GameData.pendingKey == 4112 || GameData.pendingKey == 8256) {
      // Only the three toggle ids react to the side keys; every other row ignores them.
      switch (GameData.menuItems[GameData.selection]) {
        case -1:
          GameData.redraw = true;
          GameData.toggleVibration();
          break;
        case -2:
          GameData.redraw = true;
          GameData.toggleHints();
          break;
        case -4:
          GameData.redraw = true;
          GameData.soundOn = !GameData.soundOn;
          GameData.updateSoundSetting();
          GameData.playFeedback(100);
          break;
        default:
          break;
      }
      
      GameData.pendingKey = 0;
    }
  }

  /**
   * Frees the overlay pair and removes both arrow actors; the fields are nulled so drawLabel
   * spawns new arrows next time.
   */
  public static void releaseImages() {
    // overlayB is released together with overlayA, guarded only by the test on overlayA.
    if (GameData.overlayA != null) {
      GameData.overlayA.release();
      GameData.overlayA = null;
      GameData.overlayB.release();
      GameData.overlayB = null;
    }
    if (GameData.leftArrow != null) {
      GameData.leftArrow.remove();
      GameData.leftArrow = null;
    }
    if (GameData.rightArrow != null) {
      GameData.rightArrow.remove();
      GameData.rightArrow = null;
    }
  }
  
  /**
   * Switches to the version text page and raises event 25; the text is built once and kept in
   * versionText until setupMenu(0) drops it.
   */
  public static void showVersion() {
    GameData.textPageMode = true;
    GameData.textPageId = 65618;
    GameData.drawBars = false;
    GameData.drawPanel = false;
    if (GameData.versionText == null) {
      String text = GameFlow.getLabelText(GameData.textPageId);
      // The label must contain the five-character marker X.X.X; it is replaced by the running
      // MIDlet's MIDlet-Version property, and the rest of the label is kept.
      int mark = text.indexOf("X.X.X");
      GameData.versionText = text.substring(0, mark) + ((MIDlet) GloftSHFA.instance).getAppProperty("MIDlet-Version")
          + text.substring(mark + 5);
      System.gc();
    }
    GameFlow.triggerEvent(25);
  }
  
  // Draws a menu label with arrow actors on either side
  public static void drawLabel(Graphics g, String text, Font font,
      int x, int y, int anchor, 
      Font img, int w, int h) {
    // Arrows are placed 35 px beyond each half of the text: text 100 px wide at x 120 puts them at
    // 35 and 205.
    int width = font.textWidth(text);
    int arrowOffset = (width >> 1) + 35;
    int y2 = y;
    
    // With anchor bit 2 the reference moves up half a font height, so the arrows line up with the
    // text's middle.
    if (BitUtil.hasBits(anchor, 2)) {
      y2 = y - (font.fontHeight() >> 1);
    }
    
    // The arrow is centred on that line using the low byte of the image's moduleWidths[0].
    int posY = y2 - ((img.moduleWidths[0] & 0xff) >> 1);
    
    if (GameData.leftArrow == null) {
      GameData.leftArrow = Actor.spawnEffect(img, 0, x - arrowOffset, posY, 2, 0);
    } else {
      // moveTo takes positions shifted left by 8 bits, while spawnEffect takes plain pixels.
      GameData.leftArrow.moveTo(x - arrowOffset << 8, posY << 8);
    }
    
    if (GameData.rightArrow == null) {
      GameData.rightArrow = Actor.spawnEffect(img, 1, x + arrowOffset, posY, 2, 0);
    } else {
      GameData.rightArrow.moveTo(x + arrowOffset << 8, posY << 8);
    }
    // The text itself is drawn 2 px above y.
    font.drawString(g, text, x, y - 2, anchor);
  }
  
  /**
   * Writes tile into every cell of layer whose 24 px square has its centre inside the pixel
   * rectangle bounds; right and bottom act as exclusive edges.
   */
  public static void fillTileRegion(int layer, int tile,
      short[] bounds) {
    // Adding 12, half a tile, rounds each edge to the nearest tile border: bounds (0, 0, 48, 24)
    // give tile columns 0 to 1 and row 0, which is two cells.
    int left = bounds[0] + 12;
    int top = bounds[1] + 12;
    int right = bounds[2] + 12;
    int bottom = bounds[3] + 12;
    int minTileX = left / 24;
    int minTileY = top / 24;
    int maxTileX = right / 24;
    int maxTileY = bottom / 24;
    int width_x = GameData.tileDims[layer][0];
    
    for (int y = minTileY; y < maxTileY; ++y) {
      for (int x = minTileX; x < maxTileX; ++x) {
        // Cells are stored row by row, so the cell index is x + y * layer width.
        GameData.setTile(layer, tile, x + y * width_x);
      }
    }
  }
  
  /**
   * The switch block of a switch-block wall: the wall's cells carry the block's index in
   * Actor.blocks (the switch blocks in the order the stage registered them) as their type.
   */
  public static Actor actorAt(int index) {
    return Actor.blocks[index];
  }
  
  /**
   * Looks in initialActors[0] first, then scans the first actorCount slots of actors, skipping
   * nulls. Returns the first actor whose kind equals id, or null.
   */
  public static Actor findActorById(int id) {
    // Fast path for first slot
    if (id == GameData.initialActors[0].kind) {
      return GameData.initialActors[0];
    }
    
    // Search actor list
    for (int i = 0; i < GameData.actorCount; i++) {
      if (GameData.actors[i] != null && GameData.actors[i].kind == id) {
        return GameData.actors[i];
      }
    }
    
    return null;
  }
  
  /**
   * Walks scriptData with the record layout parseData uses and loads every sprite the records
   * need, skipping the special ids that parseData stores as rects, nodes and items.
   */
  public static void loadEntrySprites() {
    byte length;
    
    // Each entry: word count, then that many 16-bit words
    for (int k = 0; k < GameData.scriptData.length; k += length << 1) {
      // k points at the count byte; the loop step then skips count 16-bit words, so a record with
      // count 3 advances k by 1 + 6 bytes.
      length = GameData.scriptData[k++];
      // Words are little-endian; the high byte is not masked, so the result is a signed short.
      short id = (short) ((GameData.scriptData[k] & 0xff) + (GameData.scriptData[k + 1] << 8));
      
      if (!BitUtil.isSpecial(id)) {
        // Ordinary ids load the sprite given in field 2 of their data, with field 3 as the second
        // argument, when field 2 is not negative.
        if (id != 18 && id != 19 && id != 2) {
          int sprite = Actor.getDataField(id, 2);
          if (sprite >= 0) {
            GameData.loadSprite(sprite, Actor.getDataField(id, 3));
          }
        } else {
          // Skips the id and six more words (14 bytes), then picks the word Collision.spriteField chooses.
          int argIdx = k + 14 + (Collision.spriteField(id) << 1);
          short a = (short) ((GameData.scriptData[argIdx] & 0xff) + (GameData.scriptData[argIdx + 1] << 8));
          
          // For id 2 the word just before the chosen one is also read, and when it is not 4 the
          // chosen word goes into Actor.lastTouch.
          if (id == 2) {
            short b = (short) ((GameData.scriptData[argIdx - 2] & 0xff)
                + (GameData.scriptData[argIdx - 1] << 8));
            if (b != 4) {
              Actor.lastTouch = a;
            }
          }
          
          if (a >= 0) {
            for (int i = 0; i < GameData.packBases.length; i++) {
              // packBases holds ascending global start indices. The value becomes an index local
              // to the range it falls in.
              if (a < GameData.packBases[i]) {
                // Finds the first base above a and loads a relative to the previous base in set i
                // + 11; with bases {0, 100, 250}, a = 120 loads entry 20 of set 13. A value beyond
                // the last base loads nothing.
                GameData.loadSprite(a - GameData.packBases[i - 1], i + 12 - 1);
                break;
              }
            }
          }
        }
      }
    }
  }
  
  /**
   * Two passes over scriptData, whose records are a count byte and count little-endian words with
   * the id first. The first pass stores ids 2000, 2001 and 2002 into Actor's rect, node and item
   * tables and counts every non-special record; the second copies those records into mapData,
   * indexed through spawnTable.
   */
  public static void parseData() {
    Actor.resetNodeCount();
    Actor.resetRectCount();
    Actor.resetItemCount();
    // Counters are cleared before the records are read, since onStateEvent and the Actor tables
    // count up from here.
    GameData.pickupCount = 0;
    GameData.bonusCount = 0;
    GameData.recordTotal = 0;
    // args is a shared buffer: args[0] holds the id and args[1] to args[count - 1] the following
    // words, so it has to be as long as the longest record.
    short[] args = GameData.entryArgs;
    int k = 0;
    int wordCount = 0;
    int entryCount = 0;
    
    // First pass: count entries
    while (k < GameData.scriptData.length) {
      byte count = GameData.scriptData[k++];
      
      args[0] = (short) ((GameData.scriptData[k++] & 0xff)
          + (GameData.scriptData[k++] << 8));
      
      short id = args[0];
      
      // Special ids are stored here and left out of entryCount and wordCount, so they never reach
      // mapData.
      if (BitUtil.isSpecial(id)) {
        switch (id) {
          // Rect record: word 1 is its id, words 2 to 5 the left, top, right and bottom bounds.
          case 2000:
            for (int i = 1; i < count; i++) {
              args[i] = (short) ((GameData.scriptData[k++] & 0xff)
                  + (GameData.scriptData[k++] << 8));
            }
            
            short bounds_left = args[2];
            short bounds_top = args[3];
            short bounds_right = args[4];
            short bounds_bottom = args[5];
            short rectId = args[1];
            
            // Bounds go four to a slot in rects, and the id goes by entry number in rectIds.
            int rectBase = Actor.rectOffset(Actor.rectCount);

            Actor.rects[rectBase] = bounds_left;
            Actor.rects[rectBase + 1] = bounds_top;
            Actor.rects[rectBase + 2] = bounds_right;
            Actor.rects[rectBase + 3] = bounds_bottom;
            Actor.rectIds[Actor.rectCount] = rectId;
            
            Actor.rectCount++;
            break;
          // Node record: word 1 is its id, then x, y, the next node, an action and a parameter, in
          // five slots per node.
          case 2001:
            for (int i = 1; i < count; i++) {
              args[i] = (short) ((GameData.scriptData[k++] & 0xff)
                  + (GameData.scriptData[k++] << 8));
            }
            
            short nodeX = args[2];
            short nodeY = args[3];
            short nextNode = args[4];
            short action = args[5];
            short nodeParam = args[6];
            short nodeId = args[1];
            
            int nodeBase = Actor.nodeOffset(Actor.nodeCount);

            Actor.nodes[nodeBase] = nodeX;
            Actor.nodes[nodeBase + 1] = nodeY;
            Actor.nodes[nodeBase + 2] = nextNode;
            Actor.nodes[nodeBase + 3] = action;
            Actor.nodes[nodeBase + 4] = nodeParam;
            Actor.nodeIds[Actor.nodeCount] = nodeId;
            
            Actor.nodeCount++;
            break;
          case 2002:
            for (int i = 1; i < count; i++) {
              args[i] = (short) ((GameData.scriptData[k++] & 0xff)
                  + (GameData.scriptData[k++] << 8));
            }
            
            // Item record: word 1 is its id and words 2 to 10 fill nine slots; words 5 and 6 are
            // also passed to onStateEvent.
            int itemBase = Actor.itemOffset(Actor.itemCount);

            Actor.items[itemBase] = args[2];
            Actor.items[itemBase + 1] = args[3];
            Actor.items[itemBase + 2] = args[4];
            Actor.items[itemBase + 3] = args[5];
            Actor.items[itemBase + 4] = args[6];
            Actor.items[itemBase + 5] = args[7];
            Actor.items[itemBase + 6] = args[8];
            Actor.items[itemBase + 7] = args[9];
            Actor.items[itemBase + 8] = args[10];
            
            GameFlow.onStateEvent(args[5], args[6]);
            
            Actor.itemIds[Actor.itemCount] = args[1];

            Actor.itemCount++;
            
            break;
          default:
            // Other special ids are read past and dropped.
            for (int i = 1; i < count; i++) {
              args[i] = (short) ((GameData.scriptData[k++] & 0xff)
                  + (GameData.scriptData[k++] << 8));
            }
            break;
        }
      } else {
        // Read args into array
        for (int i = 1; i < count; i++) {
          args[i] = (short) ((GameData.scriptData[k++] & 0xff)
              + (GameData.scriptData[k++] << 8));
        }
        
        // count includes the id word, so wordCount ends as the exact size mapData needs.
        entryCount++;
        wordCount += count;
        
        // Id 2 passes word 8 to onStateEvent; every other ordinary id passes 0.
        if (id == 2) {
          GameFlow.onStateEvent(id, args[8]);
        } else {
          GameFlow.onStateEvent(id, 0);
        }
      }
    }
    
    // Non-special entries: spawnTable holds each entry's start in mapData and has one extra
    // slot. Entry n's words therefore run from spawnTable[n] to spawnTable[n+1].
    GameData.nibbleData = new byte[entryCount];
    GameData.spawnTable = new short[entryCount + 1];
    GameData.mapData = new short[wordCount];
    GameData.idNibbles = new byte[entryCount];
    GameData.tableKeys = new short[entryCount];
    // All per-entry arrays are sized by the first pass; nibbleData, which command 101 in
    // updateSequences changes, starts as all zeros.
    GameData.hashCache = new long[entryCount];
    
    for (int i = 0; i < entryCount; ++i) {
      // Every hashCache slot starts at -1.
      GameData.hashCache[i] = -1L;
    }
    
    int index = 0;
    int wordIndex = 0;
    // The second pass has to skip records exactly as the first did, or spawnTable and mapData
    // would fall out of step.
    for (int i = 0; i < GameData.scriptData.length;) {
      byte count = GameData.scriptData[i++];
      
      short id = (short) ((GameData.scriptData[i++] & 0xff)
          + (GameData.scriptData[i++] << 8));
      
      if (BitUtil.isSpecial(id)) {
        // Skips the remaining count - 1 words of a special record.
        i += count - 1 << 1;
      } else {
        GameData.spawnTable[index] = (short) wordIndex;
        GameData.mapData[wordIndex++] = id;
        for (int l = 1; l < count; l++) {
          GameData.mapData[wordIndex++] = (short) ((GameData.scriptData[i++] & 0xff)
              + (GameData.scriptData[i++] << 8));
        }
        
        // tableKeys[n] is word 1 of entry n, so each ordinary record needs at least two words.
        GameData.tableKeys[index] = GameData.mapData[GameData.spawnTable[index] + 1];
        ++index;
      }
    }
    
    // The extra slot marks the end of the last entry.
    GameData.spawnTable[index] = (short) wordIndex;
  }
  
  /**
   * Reads sequence data: a count byte, then per entry an id word, a track count byte and two bytes
   * left unread, then each track's type byte, one unread byte, an actor id word for type 2, a step
   * count word and the steps. Each track is measured, copied into its own block with two extra
   * trailing bytes, and all clocks start stopped.
   */
  public static void parseSequences(byte[] data) {
    // Initialise level entry tracking values
    GameData.sequenceCameraBits = 0;
    // Clears the camera-follow bit and the slot that command 107 sets.
    GameData.spriteIndex = -1;
    
    int offset = 0;
    
    // First byte of data is how many level entry types we have
    short count = (short) data[offset++];
    
    GameData.sequenceTracks = new byte[count][][];
    GameData.sequenceIds = new short[count];
    GameData.trackPositions = new int[count][];
    GameData.trackActorIds = new int[count][];
    
    for (int entry = 0; entry < count; entry++) {
      // Read id of entry
      GameData.sequenceIds[entry] = (short) ((data[offset] & 0xff)
          + ((data[offset + 1] & 0xff) << 8));
      offset += 2;
      
      // Read number of sub-entries
      byte subAmount = data[offset++];
      
      // Two bytes after the track count are not used.
      offset += 2;
      
      GameData.sequenceTracks[entry] = new byte[subAmount][];
      GameData.trackPositions[entry] = new int[subAmount];
      GameData.trackActorIds[entry] = new int[subAmount];
      
      for (int sub = 0; sub < subAmount; sub++) {
        int subDataStart = offset;
        
        // Read in type of sub-entry
        byte type = (data[offset++]);
        
        // One byte after the type byte is not used.
        offset++;
        
        switch (type) {
          case 2: {
            // Read id of actor
            int actorId = (data[offset] & 0xff)
                + ((data[offset + 1] & 0xff) << 8);
            
            // Only type 2 tracks name an actor; updateSequences looks it up by this id every
            // frame.
            GameData.trackActorIds[entry][sub] = actorId;
            offset += 2;
            break;
          }
          default:
            break;
        }
        
        // Read in number of timed steps
        short length = (short) ((data[offset] & 0xff)
            + ((data[offset + 1] & 0xff) << 8));
        
        offset += 2;
        // stepsStart marks the first step, just after the step count word.
        int stepsStart = offset;
        
        for (int step = 0; step < length; step++) {
          // Each step starts with a 16-bit time, followed by its command count byte.
          offset += 2;
          
          // Read in number of commands
          byte amount = data[offset++];
          
          for (int i = 0; i < amount; i++) {
            int commandByte = data[offset++] & 0xff;
            
            // Commands 100 and up have a length given by commandLength. The lengths below must
            // match what updateSequences() reads for the same command, or every later byte is read out of
            // step.
            if (commandByte >= 100) {
              offset += GameData.commandLength(commandByte);
            } else {
              // Operand sizes below 100: 11, 12, 21, 31 and 41 take x and y words; 13 a byte and
              // two words; 22, 32 and 42 one byte; 23, 24, 43 and 44 four bytes; 34 to 36 a target
              // word plus argCount words; 37 to 39 argCount words; anything else none.
              switch (commandByte) {
                case 11:
                case 12:
                case 21:
                case 31:
                case 41:
                  offset += 2;
                  offset += 2;
                  break;
                
                case 13:
                  ++offset;
                  offset += 2;
                  offset += 2;
                  break;
                
                case 22:
                case 32:
                case 42:
                  ++offset;
                  break;
                
                case 23:
                case 24:
                case 43:
                case 44:
                  offset += 4;
                  break;
                
                case 34:
                case 35:
                case 36:
                  offset += (GameData.argCount(commandByte) << 1) + 2;
                  break;
                
                case 37:
                case 38:
                case 39:
                  offset += GameData.argCount(commandByte) << 1;
                  break;
                
                default:
                  break;
              }
            }
          }
        }
        
        // Everything read, now calculate sub-entry length.
        int blockLength = offset - subDataStart;
        GameData.sequenceTracks[entry][sub] = new byte[blockLength + 2];
        // Record where the timed steps start in the sub-entry.
        GameData.trackPositions[entry][sub] = stepsStart - subDataStart;
        // Read in the data for this sub-entry
        System.arraycopy(data, subDataStart, GameData.sequenceTracks[entry][sub], 0, blockLength);
        // Append the start offset as two trailing bytes
        GameData.sequenceTracks[entry][sub][blockLength] = (byte) GameData.trackPositions[entry][sub];
        // The offset is stored little-endian in the last two bytes. updateSequences() treats a read
        // position at or past length-2 as finished.
        GameData.sequenceTracks[entry][sub][blockLength + 1] = (byte) (GameData
            .trackPositions[entry][sub] >> 8);
      }
    }
    
    // Initialize and clear tracking for time of entries
    GameData.sequenceClocks = new short[count];
    // sequenceWaiting starts false so the first updateSequences call can advance tracks.
    GameData.sequenceWaiting = false;
    
    for (int i = 0; i < GameData.sequenceClocks.length; i++) {
      // A delay of -1 marks an entry as not running. updateSequences() skips it until something sets the
      // delay to zero or more.
      GameData.sequenceClocks[i] = -1;
    }
    
    // Reset each sub-entry's read position from its trailing bytes
    for (int entry = 0; entry < GameData.sequenceIds.length; entry++) {
      // Each track's read position starts again at its first step, read from the block's trailing
      // bytes.
      byte[][] blocks = GameData.sequenceTracks[entry];
      for (int sub = 0; sub < blocks.length; sub++) {
        byte[] block = blocks[sub];
        GameData.trackPositions[entry][sub] = (block[block.length - 2] & 0xff) + (block[block.length - 1] << 8 & 0xff);
      }
    }
  }
  
  /**
   * Runs one frame of every active sequence. sequenceClocks[i] is that entry's frame clock and goes
   * up by one per call. Each sub-entry reads the step at its stored position and moves past it
   * only once the clock has reached the step's time.
   */
  public static void updateSequences() {
    // Bit 2 of sequenceCameraBits means the camera follows every frame. The lock is lifted just for this
    // call so updateCamera does its work, then put back.
    if (BitUtil.hasBits(GameData.sequenceCameraBits, 2)) {
      // The lock is saved and put back so this forced follow does not change whether normal play
      // may move the camera.
      boolean wasLocked = GameData.cameraLocked; // Save old camera state
      GameData.cameraLocked = false;        // Unlock camera
      MenuScreen.updateCamera(true);
      GameData.cameraLocked = wasLocked;         // Restore camera state
    }
    
    // waitMode 8 skips all wait handling; each other mode calls finishWait once its condition is
    // met.
    if (GameData.waitMode != 8) {
      if (GameData.waitMode == 0) {
        if (!GameData.waitForDialog()) {
          GameData.finishWait();
        }
      } else if (GameData.waitMode == 1) {
        if (!GameData.waitForAnimation()) {
          GameData.finishWait();
        }
      } else if (GameData.waitMode == 2) {
        // A camera wait also clears bit 2 of sequenceCameraBits (-3 keeps every other bit), ending
        // the per-frame follow that command 118 set up.
        if (!GameData.waitForCamera()) {
          GameData.finishWait();
          GameData.sequenceCameraBits &= -3;
        }
      } else if (GameData.waitMode == 6) {
        // Mode 6 halves the player's horizontal speed every frame until playerState is 0, 14 or
        // 40; until then the camera stays unlocked.
        GameData.playerRef.motion[2] = GameData.playerRef.motion[2] / 2;
        boolean isInAir = Actor.playerState == 0
            || Actor.playerState == 14
            || Actor.playerState == 40;
        if (isInAir) {
          GameData.finishWait();
        } else {
          GameData.cameraLocked = false;
        }
      } else if (GameData.waitMode == 3) {
        // The timer is tested before it counts down, so a timer of 2 finishes on the third call.
        if (GameData.waitTimer-- <= 0) {
          GameData.finishWait();
        }
      } else if (GameData.waitMode == 4) {
        GameData.finishWait();
      }
    }
    
    // While waiting, no clock ticks and no track advances.
    if (GameData.sequenceWaiting) {
      return;
    }
    
    // Actor addressed by commands 34-36, kept until its arguments are applied
    Actor target = null;
    
    for (int entry = 0; entry < GameData.sequenceIds.length; entry++) {
      // A clock below 0 means the entry is stopped.
      if (GameData.sequenceClocks[entry] < 0) {
        continue;
      }
      
      // finished stays true only when every track of the entry has read to its end.
      boolean finished = true;
      byte[][] blocks = GameData.sequenceTracks[entry];
      // The entry's clock moves up by one per call; time holds its value for this frame.
      short time = GameData.sequenceClocks[entry]++;
      
      // Process each sub-entry in the level entry
      for (int sub = 0; sub < blocks.length; sub++) {
        Actor actor = null;
        byte[] block = blocks[sub];
        
        // Skip sub-entries that were read to the end
        if (GameData.trackPositions[entry][sub] >= block.length - 2) {
          continue;
        }
        
        // Type 1 tracks drive the camera and keep it locked every frame; type 2 tracks drive the
        // actor found by id (null when none matches); other types drive neither.
        byte type = block[0];
        switch (type) {
          case 1:
            GameData.cameraLocked = true;
            break;
          case 2:
            actor = findActorById(GameData.trackActorIds[entry][sub]);
            break;
          default:
            break;
        }
        
        // Only the step at the stored position is read. Its commands are parsed on every frame
        // until its time arrives, and the position moves past the step only once the clock reaches
        // that time.
        int pointer = GameData.trackPositions[entry][sub];
        int targetX = 0;
        int targetY = 0;
        short dueTime = -1;
        short stepTime = (short) ((block[pointer] & 0xff) + ((block[pointer + 1] & 0xff) << 8));
        pointer += 2;
        
        byte amount = block[pointer++];
        int commandByte = 0;
        
        for (int i = 0; i < amount; i++) {
          // Commands 100 and above act only on the frame that matches the step's time; afterwards
          // pointer jumps to the command's start plus commandLength, whatever the handler itself
          // read.
          if ((commandByte = block[pointer++] & 0xff) >= 100) {
            int commandStart = pointer;
            int cmdLength = GameData.commandLength(commandByte);
            if (time == stepTime) {
              switch (commandByte) {
                case 100: {
                  // Fill a collision area with tiles
                  short rectId = (short) ((block[pointer] & 0xff) + ((block[pointer + 1] & 0xff) << 8));
                  pointer += 2;
                  // Layer and rect id: the rect's area in that layer is filled with tile -1 when
                  // the rect exists.
                  short layer = (short) ((block[pointer] & 0xff) + ((block[pointer + 1] & 0xff) << 8));
                  int rectIndex = Collision.findIndex(rectId);
                  if (rectIndex != -1) {
                    Collision.loadLookup(rectIndex);
                    BitUtil.sizeToEnd(Actor.lookupRect);
                    fillTileRegion(layer, -1, Actor.lookupRect);
                  }
                  break;
                }
                case 101: {
                  // Set actor flags
                  short targetId = (short) ((block[pointer] & 0xff) + ((block[pointer + 1] & 0xff) << 8));
                  pointer += 2;
                  int flagBits = (short) ((block[pointer] & 0xff) + ((block[pointer + 1] & 0xff) << 8));
                  
                  // Flag value 16 also gets bit 0x80000; command 104 applies the same rule when
                  // clearing.
                  if (flagBits == 16) {
                    flagBits |= 0x80000;
                  }
                  
                  Actor found = findActorById(targetId);
                  if (found != null) {
                    found.flags |= flagBits;
                  }
                  
                  // For ids below 9999, bits 4 to 7 of flagBits are set in the entry's nibble and
                  // shifted up by 4 to clear: flagBits 0x30 sets nibble bits 0 and 1 and clears
                  // bits 4 and 5.
                  if (targetId < 9999) {
                    int slot = GameFlow.findTableIndex(targetId);
                    int setBits = flagBits >> 4 & 0xf;
                    int clearBits = setBits << 4;
                    GameData.nibbleData[slot] = (byte) (GameData.nibbleData[slot] | setBits);
                    GameData.nibbleData[slot] = BitUtil.clearBitsOfByte(GameData.nibbleData[slot], clearBits);
                  }
                  
                  break;
                }
                case 102: {
                  short icon = (short) ((block[pointer] & 0xff) + ((block[pointer + 1] & 0xff) << 8));
                  pointer += 2;
                  int text = (block[pointer] & 0xff) + ((block[pointer + 1] & 0xff) << 8) + ((block[pointer + 2] & 0xff) << 16) + ((block[pointer + 3] & 0xff) << 24);
                  pointer += 4;
                  short millis = (short) ((block[pointer] & 0xff) + ((block[pointer + 1] & 0xff) << 8));
                  if (!GameData.muteEffects) {
                    // Durations in milliseconds become frames at 15 per second, rounded to
                    // nearest: 2000 ms gives (30000 + 500) / 1000 = 30 frames. muteEffects skips
                    // the dialog.
                    GameData.openDialog(text, icon, (millis * 15 + 500) / 1000, 2);
                  }
                  break;
                }
                case 104: {
                  short targetId = (short) ((block[pointer] & 0xff) + ((block[pointer + 1] & 0xff) << 8));
                  pointer += 2;
                  int flagBits = (short) ((block[pointer] & 0xff) + ((block[pointer + 1] & 0xff) << 8));
                  
                  if (flagBits == 16) {
                    flagBits |= 0x80000;
                  }
                  // The actor's flags are cleared through GameFlow rather than here.
                  GameFlow.clearObjectFlag(targetId, flagBits);
                  break;
                }
                case 105: {
                  short targetId = (short) ((block[pointer] & 0xff) + ((block[pointer + 1] & 0xff) << 8));
                  Actor found = findActorById(targetId);
                  // Puts the actor into mode 7 with position and range taken from its first two
                  // data shorts (negated and plain), then clips it to the rect in its third short
                  // when that is not negative.
                  found.flags |= 160;
                  found.mode = 7;
                  found.setPosition(-found.readShort(0), found.readShort(0));
                  found.setRange(-found.readShort(1), found.readShort(1));
                  found.currentCommand |= 64;
                  found.counter = 0;
                  short rectId = found.readShort(2);
                  if (rectId >= 0) {
                    Collision.clipToRegion(found, rectId);
                  }
                  found.flags |= 131072;
                  break;
                }
                case 106: {
                  // Unlink and clear flag 0x20000
                  short targetId = (short) ((block[pointer] & 0xff) + ((block[pointer + 1] & 0xff) << 8));
                  Actor found = findActorById(targetId);
                  if (found != null) {
                    found.cancelLink();
                    found.flags &= ~131072;
                  }
                  break;
                }
                case 107: {
                  short key = (short) ((block[pointer] & 0xff) + ((block[pointer + 1] & 0xff) << 8));
                  // spriteIndex keeps the slot found for the key until another command 107 or
                  // parseSequences resets it.
                  GameData.spriteIndex = GameFlow.findEntitySlot(key);
                  break;
                }
                case 108:
                  if (!GameData.muteEffects) {
                    short track = (short) ((block[pointer] & 0xff) + ((block[pointer + 1] & 0xff) << 8));
                    GameData.playMusic(track);
                  }
                  break;
                case 109:
                  GameData.stopMusic(-1);
                  // currentTrack -1 records that no music is playing.
                  GameData.currentTrack = -1;
                  break;
                case 110: {
                  short player_anim = (short) ((block[pointer] & 0xff) + ((block[pointer + 1] & 0xff) << 8));
                  GameData.playerRef.setAnimation(player_anim);
                  break;
                }
                case 111: {
                  // Set view rectangle
                  short rectId = (short) ((block[pointer] & 0xff) + ((block[pointer + 1] & 0xff) << 8));
                  // With the rect found, the view is limited to it; otherwise the view goes back
                  // to the whole world.
                  int rectIndex = Collision.findIndex(rectId);
                  
                  if (rectIndex != -1) {
                    Collision.loadLookup(rectIndex);
                    BitUtil.sizeToEnd(Actor.lookupRect);
                    GameFlow.setViewRect(Actor.lookupRect[0], Actor.lookupRect[1], Actor.lookupRect[2],
                        Actor.lookupRect[3]);
                    break;
                  }
                  GameFlow.setViewRect(0, 0, GameData.worldWidth, GameData.worldHeight);
                  break;
                }
                case 112: {
                  // Loads the rect into Actor.lookupRect and changes nothing else.
                  short rectId = (short) ((block[pointer] & 0xff) + ((block[pointer + 1] & 0xff) << 8));
                  int rectIndex = Collision.findIndex(rectId);
                  Collision.loadLookup(rectIndex);
                  BitUtil.sizeToEnd(Actor.lookupRect);
                  break;
                }
                case 113: {
                  short targetId = (short) ((block[pointer] & 0xff) + ((block[pointer + 1] & 0xff) << 8));
                  pointer += 2;
                  short attack_type = (short) ((block[pointer] & 0xff) + ((block[pointer + 1] & 0xff) << 8));
                  
                  Actor found = findActorById(targetId);
                  if (found != null) {
                    // Actors in mode 18 ignore the attack; otherwise mode 9 starts, with animation
                    // 2 for attack type 1 and animation 1 for anything else.
                    if (found.mode != 18) {
                      found.flags |= 131072;
                      found.mode = 9;
                      found.setAnimation(attack_type == 1 ? 2 : 1);
                    }
                  }
                  break;
                }
                case 115: {
                  // Same dialog as command 102 with the dialog type read as a fourth field instead
                  // of fixed at 2.
                  short icon = (short) ((block[pointer] & 0xff) + ((block[pointer + 1] & 0xff) << 8));
                  pointer += 2;
                  int text = (block[pointer] & 0xff) + ((block[pointer + 1] & 0xff) << 8) + ((block[pointer + 2] & 0xff) << 16) + ((block[pointer + 3] & 0xff) << 24);
                  pointer += 4;
                  short millis = (short) ((block[pointer] & 0xff) + ((block[pointer + 1] & 0xff) << 8));
                  pointer += 2;
                  short dialogType = (short) ((block[pointer] & 0xff) + ((block[pointer + 1] & 0xff) << 8));
                  
                  if (!GameData.muteEffects) {
                    GameData.openDialog(text, icon, (millis * 15 + 500) / 1000, dialogType);
                  }
                  break;
                }
                case 116:
                  if (!GameData.muteEffects) {
                    // A wait command is skipped while effects are muted, so the sequence does not
                    // pause.
                    short waitState = (short) ((block[pointer] & 0xff) + ((block[pointer + 1] & 0xff) << 8));
                    pointer += 2;
                    setWaitState(waitState, (short) ((block[pointer] & 0xff) + ((block[pointer + 1] & 0xff) << 8)));
                  }
                  break;
                case 117: {
                  short speedLimit = (short) ((block[pointer] & 0xff) + ((block[pointer + 1] & 0xff) << 8));
                  pointer += 2;
                  GameFlow.setCameraNudge(speedLimit, (short) ((block[pointer] & 0xff) + ((block[pointer + 1] & 0xff) << 8)));
                  break;
                }
                case 118: {
                  // Snap the camera, or let it follow
                  short cameraMode = (short) ((block[pointer] & 0xff) + ((block[pointer + 1] & 0xff) << 8));
                  // Mode 0 snaps the camera once with the lock lifted; any other mode sets bit 2
                  // so the camera follows every frame, and mode 2 also waits until the camera
                  // arrives.
                  if (cameraMode == 0) {
                    boolean wasLocked = GameData.cameraLocked;
                    GameData.cameraLocked = false;
                    MenuScreen.updateCamera(false);
                    GameData.cameraLocked = wasLocked;
                    break;
                  }
                  GameData.sequenceCameraBits |= 2;
                  if (cameraMode == 2) {
                    setWaitState(2, 0);
                  }
                  break;
                }
                case 119: {
                  short playerId = (short) ((block[pointer] & 0xff) + ((block[pointer + 1] & 0xff) << 8));
                  // The player reference becomes initialActors[0] when its kind matches the id,
                  // and null otherwise.
                  GameData.playerRef = playerId == GameData.initialActors[0].kind ? GameData.initialActors[0] : null;
                  break;
                }
                case 124: {
                  short level = (short) ((block[pointer] & 0xff) + ((block[pointer + 1] & 0xff) << 8));
                  // Ends the stage with the given level and 15, then plays music 8 unless effects
                  // are muted.
                  Actor.endStage(level, 15);
                  if (!GameData.muteEffects) {
                    GameData.playMusic(8);
                  }
                  break;
                }
                case 125:
                  GameData.playerRef.resetPowers();
                  // cooldown is set to 60 after the powers are reset.
                  GameData.cooldown = 60;
                  break;
                case 126:
                  if (!GameData.muteEffects) {
                    short sound = (short) ((block[pointer] & 0xff) + ((block[pointer + 1] & 0xff) << 8));
                    GameData.playSound(sound);
                  }
                  break;
                case 127:
                  GameData.playerRef.setAnimation(38);
                  break;
                case 128:
                  GameData.hudHighlight = true;
                  GameData.hudFonts[0].setPalette(2);
                  break;
                case 130: {
                  short enable = (short) ((block[pointer] & 0xff) + ((block[pointer + 1] & 0xff) << 8));
                  if (enable == 0) {
                    // autoRunSpeed 256 with no effect actor ends auto-run; 460 with an effect
                    // spawned at the camera starts it, and updateCamera scales this speed for its
                    // scroll.
                    Actor.autoRunSpeed = 256;
                    if (Actor.activeActor != null) {
                      Actor.activeActor.release();
                      Actor.activeActor = null;
                    }
                    break;
                  }
                  Actor.autoRunSpeed = 460;
                  Actor.activeActor = Actor.spawnEffect(GameData.loadSprite(83, 14), 0, GameData.cameraX, GameData.camY, 2, 8192);
                  break;
                }
                case 131:
                  GameData.playerRef.setAnimation(40);
                  break;
                default:
                  break;
              }
            }
            
            // Keeps the block in step with parseSequences even for commands whose time has not
            // come yet.
            pointer = commandStart + cmdLength;
          } else {
            // Commands below 100 that end in continue carry their own operands; 34 to 39 fall
            // through to the shared argument reader below.
            boolean addressed = false;
            switch (commandByte) {
              case 11:
              case 12:
              case 21:
              case 31:
              case 41: {
                int px = (short) ((block[pointer] & 0xff) + ((block[pointer + 1] & 0xff) << 8));
                pointer += 2;
                int py = (short) ((block[pointer] & 0xff) + ((block[pointer + 1] & 0xff) << 8));
                pointer += 2;
                
                // -1 in x or y keeps the actor's current coordinate, or the camera's when there is
                // no actor.
                boolean keepX = px == -1;
                boolean keepY = py == -1;
                
                if (keepX) {
                  if (actor != null) {
                    px = actor.posX;
                  } else {
                    px = GameData.cameraX;
                  }
                }
                
                if (keepY) {
                  if (actor != null) {
                    py = actor.posY;
                  } else {
                    py = GameData.camY;
                  }
                }
                // Move targets apply only while the step is still ahead; the last move read in a
                // step wins, and dueTime records when it must be reached.
                if (time <= stepTime) {
                  targetX = px;
                  targetY = py;
                  // Command 11 adds 120 and 134 to the coordinates it sets, the same margins the
                  // camera clamps use.
                  if (commandByte == 11) {
                    if (!keepX) {
                      targetX += 120;
                    }
                    if (!keepY) {
                      targetY += 134;
                    }
                  }
                  dueTime = stepTime;
                }
                continue;
              }
              
              case 13: {
                // The target is relative to the actor of another track in this entry, picked by
                // track index; that actor has to exist.
                short anchorSub = (short) (block[pointer++] & 0xff);
                short offX = (short) ((block[pointer] & 0xff) + ((block[pointer + 1] & 0xff) << 8));
                pointer += 2;
                short offY = (short) ((block[pointer] & 0xff) + ((block[pointer + 1] & 0xff) << 8));
                pointer += 2;
                if (time <= stepTime) {
                  Actor anchor = findActorById(GameData.trackActorIds[entry][anchorSub]);
                  targetX = anchor.posX + offX;
                  targetY = anchor.posY + offY;
                  dueTime = stepTime;
                }
                continue;
              }
              
              case 22:
              case 32:
              case 42:
                // Needs a track actor, so only type 2 tracks with a found actor should hold these
                // commands.
                if (stepTime <= time) {
                  actor.setAnimation(block[pointer]);
                }
                pointer++;
                continue;

              case 23:
              case 43:
                if (stepTime <= time) {
                  // Bit 65536 turns the actor with setFacing(true), the value the move code uses
                  // for leftward steps; otherwise bit 8388608 clears flag 0x80. Commands 24 and 44
                  // do the opposite.
                  int bits = (block[pointer] & 0xff) + ((block[pointer + 1] & 0xff) << 8) + ((block[pointer + 2] & 0xff) << 16) + ((block[pointer + 3] & 0xff) << 24);
                  if (BitUtil.hasBits(bits, 65536)) {
                    actor.setFacing(true);
                  } else if (BitUtil.hasBits(bits, 8388608)) {
                    actor.flags &= ~0x80;
                  }
                }
                pointer += 4;
                continue;
              case 24:
              case 44:
                if (stepTime <= time) {
                  int bits = (block[pointer] & 0xff) + ((block[pointer + 1] & 0xff) << 8) + ((block[pointer + 2] & 0xff) << 16) + ((block[pointer + 3] & 0xff) << 24);
                  if (BitUtil.hasBits(bits, 65536)) {
                    actor.setFacing(false);
                  } else if (BitUtil.hasBits(bits, 8388608)) {
                    actor.flags |= 0x80;
                  }
                }
                pointer += 4;
                continue;
              
              case 34:
              case 35:
              case 36: {
                // The addressed actor receives the arguments read below, but only on the step's
                // exact frame.
                short targetId = (short) ((block[pointer] & 0xff) + ((block[pointer + 1] & 0xff) << 8));
                pointer += 2;
                target = findActorById(targetId);
                addressed = true;
                break;
              }
              case 37:
              case 38:
              case 39:
                break;
              default:
                continue;
            }
            
            // argCount says how many 16-bit arguments follow; arguments not present stay -1.
            int argCount = GameData.argCount(commandByte);
            short arg2 = -1;
            short arg1 = -1;
            short arg0 = -1;
            
            if (argCount >= 1) {
              arg0 = (short) ((block[pointer] & 0xff) + ((block[pointer + 1] & 0xff) << 8));
              pointer += 2;
            }
            
            if (argCount >= 2) {
              arg1 = (short) ((block[pointer] & 0xff) + ((block[pointer + 1] & 0xff) << 8));
              pointer += 2;
            }
            
            if (argCount >= 3) {
              arg2 = (short) ((block[pointer] & 0xff) + ((block[pointer + 1] & 0xff) << 8));
              pointer += 2;
            }
            
            // target is cleared after use, so arguments never carry over to another command.
            // addressed stops a 34 to 36 command whose actor was not found from running as a
            // global action.
            if (target != null) {
              if (stepTime == time) {
                target.setFlagsArgs(arg0, arg1, arg2, argCount);
              }
              target = null;
            } else if (!addressed && stepTime == time) {
              // One-argument actions change cutscene mode, input blocking, the player and the
              // camera; action 9 snaps the camera like command 118 mode 0.
              if (argCount == 1) {
                switch (arg0) {
                  case 0:
                    GameData.endCutscene();
                    break;
                  case 1:
                    GameData.cutsceneMode = 66;
                    break;
                  case 2:
                    GameData.inputBlocked = false;
                    GameData.cutsceneMode = 0;
                    break;
                  case 3:
                    GameFlow.resetPlayerEntity();
                    GameData.playerReset = true;
                    break;
                  case 4:
                    GameData.inputBlocked = true;
                    break;
                  case 5:
                    GameData.inputBlocked = false;
                    break;
                  case 6:
                    // Passes Integer.MAX_VALUE to Actor.addLives, and action 7 does the same with
                    // coins.
                    Actor.addLives(Integer.MAX_VALUE);
                    break;
                  case 7:
                    Actor.addCoins(Integer.MAX_VALUE);
                    break;
                  case 8:
                    GameFlow.resetPlayerAndFlags();
                    break;
                  case 9: {
                    boolean wasLocked = GameData.cameraLocked;
                    GameData.cameraLocked = false;
                    MenuScreen.updateCamera(false);
                    GameData.cameraLocked = wasLocked;
                    break;
                  }
                  case 10:
                    // Holding an item gives animation 14; otherwise animation 0, except in player
                    // states 2, 3, 38 and 40. Then it waits in mode 6 and sets camera bit 1.
                    if (Actor.hasItem()) {
                      GameData.playerRef.setAnimation(14);
                    } else if (Actor.playerState != 2 && Actor.playerState != 3
                        && Actor.playerState != 38 && Actor.playerState != 40) {
                      GameData.playerRef.setAnimation(0);
                    }
                    setWaitState(6, 0);
                    GameData.sequenceCameraBits |= 1;
                    break;
                  case 11:
                    setScreen(28);
                    break;
                  case 13:
                    if (GameData.playerRef.heldItem != 0) {
                      Actor.flagArray[0] = 0;
                      GameData.playerRef.setAnimation(32);
                    }
                    break;
                  default:
                    break;
                }
              } else if (argCount == 2) {
                switch (arg0) {
                  case 0:
                    GameData.cutsceneMode = 160;
                    break;
                  case 1:
                    GameFlow.clearSelection();
                    GameData.cutsceneMode = 0;
                    break;
                  case 2:
                    // Scene variants outside 0 to 6 are ignored.
                    if (arg1 >= 0 && arg1 < 7) {
                      GameData.sceneVariant = arg1;
                    }
                    break;
                  case 3:
                    // Action 3 turns on updateCamera's fast follow with camStep as the downward
                    // speed, and action 4 turns it off.
                    GameData.camStep = arg1;
                    GameData.fastFollow = true;
                    break;
                  case 4:
                    GameData.fastFollow = false;
                    break;
                  default:
                    break;
                }
              } else if (argCount == 3) {
                switch (arg0) {
                  case 0: {
                    // Starts at the given level and position, plays effect 74 and sets player flag
                    // 512; action 1 does the same at level 8, position 0, after marking the level
                    // as ending.
                    GameFlow.startLevelAt(arg1, arg2);
                    GameData.playEffect(74);
                    GameData.playerRef.flags |= 512;
                    break;
                  }
                  case 1: {
                    Actor.levelEnding = true;
                    Collision.clearActive();
                    GameFlow.startLevelAt(8, 0);
                    GameData.playEffect(74);
                    GameData.playerRef.flags |= 512;
                    break;
                  }
                  default:
                    break;
                }
              }
            }
          }
        }
        
        // Moving past the step only once its time has come makes the next frame read the same step
        // again until then.
        if (stepTime <= time) {
          GameData.trackPositions[entry][sub] = pointer;
        }
        
        if (GameData.trackPositions[entry][sub] < block.length - 2) {
          finished = false;
        }
        
        // dueTime is set only by move commands in a step that is still ahead, so movement stops
        // once the step has passed.
        if (dueTime >= 0) {
          if (type == 1 && !BitUtil.hasBits(GameData.sequenceCameraBits, 2)) {
            // Move the camera toward the target
            if (commandByte == 13) {
              // Command 13 places the camera at once; the clamps keep it 120 and 134 px inside the
              // world.
              GameData.cameraX = GameFlow.clamp(targetX, 120, GameData.worldWidth - 120);
              GameData.camY = GameFlow.clamp(targetY, 134, GameData.worldHeight - 134);
            } else {
              // Each frame covers the remaining distance divided by the frames left, this one
              // included: 100 px to go with dueTime 10 and time 6 gives 100 / 5 = 20 px.
              // commandByte here is the last command in the step.
              int stepX = (targetX - GameData.cameraX) / (dueTime - time + 1);
              int stepY = (targetY - GameData.camY) / (dueTime - time + 1);
              GameData.cameraX = GameFlow.clamp(GameData.cameraX + stepX, 120, GameData.worldWidth - 120);
              GameData.camY = GameFlow.clamp(GameData.camY + stepY, 134, GameData.worldHeight - 134);
            }
          } else if (actor != null) {
            // Move the actor toward the target
            int stepX = (targetX - actor.posX) / (dueTime - time + 1);
            // The same division gives actor velocities, shifted left by 8 before setVelocity, and
            // the player turns to face the direction of travel.
            actor.setVelocity(stepX << 8, (targetY - actor.posY) / (dueTime - time + 1) << 8);
            actor.applyVelocity();
            if (actor == GameData.playerRef) {
              if (stepX < 0) {
                actor.setFacing(true);
              } else if (stepX > 0) {
                actor.setFacing(false);
              }
            }
          }
        }
      }
      if (finished) {
        // finishSequence is called once every track of the entry has read to its end.
        GameData.finishSequence(entry);
      }
    }
  }
  
  /**
   * Ends the current wait through endWait before storing the new mode, so a wait already running
   * never overlaps the new one.
   */
  static void setWaitState(int state, int value) {
    GameData.endWait();           // Exit old state
    GameData.waitMode = state;    // Switch state
    
    // Timed wait: convert milliseconds to frames
    if (state == 3) {
      // Milliseconds become frames at 15 per second, rounded: 1000 ms gives (15000 + 500) / 1000 =
      // 15.
      GameData.waitTimer = (value * 15 + 500) / 1000;
    }
  }
  
  /**
   * Loads up to three tile layers, each from three resources at k * 3 (cells, header, attributes).
   * flags 0 loads all of them; otherwise bit k selects layer k. Layers 0 and 1 fill tileData and a
   * packed tileMask, layer 2 fills mapTiles, and worldWidth/Height grow to the widest and tallest
   * loaded layer.
   */
  public static void loadTileLayers(int mode,
      int flags) {
    // Collects garbage before the large tile arrays are allocated.
    System.gc();
    
    int i;
    int j;
    byte[] cells;
    
    for (int k = 0; k < 3; k++) {
      i = k * 3;
      // A skipped layer keeps its old data and is left out of the world size check.
      if (flags != 0 && (flags & 1 << k) == 0) {
        continue;
      }
      
      j = k;
      int base = i;
      GameData.tileDims[j][0] = 0;
      GameData.tileDims[j][1] = 0;
      
      // A missing cell resource clears the layer and leaves its size at 0 by 0.
      if ((cells = GameData.loadBytes(base)) == null) {
        GameData.tileData[j] = null;
        GameData.tileMask[j] = null;
      } else {
        byte[] header = GameData.loadBytes(base + 1);
        
        // The header holds width and height shorts at bytes 0 and 2, a tile count at byte 4, and
        // then two bytes per tile.
        GameData.tileDims[j][0] = (short) BitUtil.readShort(header, 0);
        GameData.tileDims[j][1] = (short) BitUtil.readShort(header, 2);
        
        byte[] tiles = new byte[(header[4] & 0xff) << 1];
        System.arraycopy(header, 5, tiles, 0, tiles.length);
        
        byte[] attrs = GameData.loadBytes(base + 2);
        
        if (j != 2) {
          GameData.tileData[j] = new byte[GameData.tileDims[j][0]
              * GameData.tileDims[j][1]];
          // Four cells share a mask byte: 80 cells need 80 / 4 + 1 = 21 bytes.
          GameData.tileMask[j] = new byte[GameData.tileDims[j][0]
              * GameData.tileDims[j][1] / 4 + 1];
        }
        
        int cellCount = GameData.tileDims[j][0] * GameData.tileDims[j][1];
        
        for (int cell = 0; cell < cellCount; cell++) {
          // Each cell byte picks a tile; its first header byte is the stored value.
          int tileOffset = (cells[cell] & 0xff) << 1;
          if (j == 2) {
            // mapTiles is created only while null, so an array from an earlier load is reused.
            if (GameData.mapTiles == null) {
              GameData.mapTiles = new byte[cellCount];
            }
            // Layer 2 packs the tile byte with the cell's attribute shifted into bit 6 and up.
            GameData.mapTiles[cell] = (byte) ((tiles[tileOffset] & 0xff) | ((attrs[cell] & 0xff) << 6));
            
          } else {
            GameData.tileData[j][cell] = tiles[tileOffset];
            if (attrs[cell] != 0) {
              // A cell uses bits (cell%4)*2 of byte cell/4. The attribute is assumed to fit in two
              // bits.
              GameData.tileMask[j][cell / 4] |= attrs[cell] << (cell % 4 << 1);
            }
          }
        }
      }
      
      // Layers are in 24 px tiles; the world size only grows here, never shrinks.
      int widthPx = GameData.tileDims[k][0] * 24;
      int heightPx = GameData.tileDims[k][1] * 24;
      if (GameData.worldWidth < widthPx) {
        GameData.worldWidth = widthPx;
      }
      if (GameData.worldHeight < heightPx) {
        GameData.worldHeight = heightPx;
      }
      
      // Modes for which isCollisionHidden is true drop layer 2's tileData.
      if (GameData.isCollisionHidden(mode) && k == 2) {
        GameData.tileData[k] = null;
      }
      
      if (k == 2) {
        // mapWidth and mapHeight are taken from layer 2's size, in tiles.
        GameData.mapWidth = GameData.tileDims[2][0];
        GameData.mapHeight = GameData.tileDims[2][1];
      }
    }
  }
  
  /**
   * Drops all three layers and the packed layer 2 map.
   */
  public static void clearTileLayers() {
    for (int i = 0; i < 3; i++) {
      GameData.tileMask[i] = null;
      GameData.tileData[i] = null;
    }
    GameData.mapTiles = null;
  }
  
  // Fills the shared rectangle buffer with a frame's bounds as x, y, width, height
  static void measureFrame(Font font, int anim,
      int frame) {
    // A non-negative anim measures that animation's frame; otherwise frame is measured directly.
    if (anim >= 0) {
      font.getFrameRect(GameData.rectBuf, anim, frame, 0, 0, 0);
    } else {
      font.getBounds(GameData.rectBuf, frame, 0, 0, 0);
    }
    // The buffer starts as left, top, right and bottom; subtracting gives width and height, so
    // (10, 20, 50, 60) becomes (10, 20, 40, 40).
    GameData.rectBuf[2] -= GameData.rectBuf[0];
    GameData.rectBuf[3] -= GameData.rectBuf[1];
  }
  
  // Evaluates a stack-based condition script, caching the result
  public static int evalScript(int zone) {
    
    // Each zone is evaluated once; later calls return the cached result until scriptCached is
    // cleared.
    if (GameData.scriptCached[zone]) {
      return GameData.scriptResults[zone];
    }
    
    int k = 0;
    byte[] code = GameData.scripts[zone];
    int end = code.length;
    
    // Opcodes are one byte, and 2, 4 and 6 carry a 4-byte operand. Unknown opcodes are skipped
    // without operand bytes, so the script must hold only known ones.
    while (k < end) {
      int op = code[k];
      k++;
      
      switch (op) {
        case 2: {
          // Push constant
          int value = BitUtil.readInt(code, k);
          k += 4;
          GameData.push(value);
          break;
        }
          
        case 4: {
          // Push state variable
          int index = BitUtil.readInt(code, k);
          k += 4;
          GameData.push(GameData.stateVars[index]);
          break;
        }
          
        case 6: {
          // Push result of another script
          int sub = BitUtil.readInt(code, k);
          k += 4;
          // Sub-scripts evaluate recursively and cache their own results as well.
          GameData.push(evalScript(sub));
          break;
        }
          
        case 7: {
          // Conditional select
          int whenFalse = GameData.pop();
          int whenTrue = GameData.pop();
          int condition = GameData.pop();
          
          if (condition > 0) {
            GameData.push(whenTrue);
          } else {
            GameData.push(whenFalse);
          }
          break;
        }
          
        case 9: {
          int b = GameData.pop();
          int a = GameData.pop();
          
          // Logical OR on positive values: pushes 1 when either operand is above 0.
          GameData.push(a <= 0 && b <= 0 ? 0 : 1);
          break;
        }
          
        case 10: {
          int b = GameData.pop();
          int a = GameData.pop();
          
          // Logical AND: 1 only when both operands are above 0.
          GameData.push(a > 0 && b > 0 ? 1 : 0);
          break;
        }
        
        case 11: {
          int b = GameData.pop();
          int a = GameData.pop();
          
          GameData.push(a | b);
          break;
        }
        
        case 12: {
          int b = GameData.pop();
          int a = GameData.pop();
          
          GameData.push(a ^ b);
          break;
        }
        
        case 13: {
          int b = GameData.pop();
          int a = GameData.pop();
          
          GameData.push(a & b);
          break;
        }
        
        case 14: {
          int b = GameData.pop();
          int a = GameData.pop();
          
          // Comparisons push 1 or 0 with the first pushed value on the left: push a, push b, then
          // 17 gives a > b.
          GameData.push(a == b ? 1 : 0);
          break;
        }
        
        case 15: {
          int b = GameData.pop();
          int a = GameData.pop();
          
          GameData.push(a != b ? 1 : 0);
          break;
        }
        
        case 16: {
          int b = GameData.pop();
          int a = GameData.pop();
          
          GameData.push(a < b ? 1 : 0);
          break;
        }
        
        case 17: {
          int b = GameData.pop();
          int a = GameData.pop();
          
          GameData.push(a > b ? 1 : 0);
          break;
        }
        
        case 18: {
          int b = GameData.pop();
          int a = GameData.pop();
          
          GameData.push(a <= b ? 1 : 0);
          break;
        }
        
        case 19: {
          int b = GameData.pop();
          int a = GameData.pop();
          
          GameData.push(a >= b ? 1 : 0);
          break;
        }
        
        case 20: {
          int shift = GameData.pop();
          int value = GameData.pop();
          
          GameData.push(value << shift);
          break;
        }
        
        case 21: {
          int shift = GameData.pop();
          int value = GameData.pop();
          
          GameData.push(value >> shift);
          break;
        }
        
        case 22: {
          int b = GameData.pop();
          int a = GameData.pop();
          
          GameData.push(a + b);
          break;
        }
        
        case 23: {
          int b = GameData.pop();
          int a = GameData.pop();
          
          GameData.push(a - b);
          break;
        }
        
        case 24: {
          int b = GameData.pop();
          int a = GameData.pop();
          
          GameData.push(a * b);
          break;
        }
        
        case 26: {
          int b = GameData.pop();
          int a = GameData.pop();
          
          // Integer division and remainder; a zero divisor throws ArithmeticException, as Java
          // integer division does.
          GameData.push(a / b);
          break;
        }
        
        case 27: {
          int b = GameData.pop();
          int a = GameData.pop();
          
          GameData.push(a % b);
          break;
        }
        
        case 28: {
          int value = GameData.pop();
          // Logical NOT: values above 0 give 0, and zero or negative values give 1.
          GameData.push(value > 0 ? 0 : 1);
          break;
        }
        
        case 29: {
          int value = GameData.pop();
          GameData.push(~value);
          break;
        }

        case 30: {
          int value = GameData.pop();
          GameData.push(-value);
          break;
        }
        
        case 31: {
          int value = GameData.pop();
          // Leaves the stack unchanged.
          GameData.push(value);
          break;
        }
        
        default:
          break;
      }
    }
    
    // The result is whatever value is on top of the stack when the script ends.
    int result = GameData.pop();
    GameData.scriptCached[zone] = true;
    GameData.scriptResults[zone] = result;
    return result;
  }
  
  /**
   * Loads graphic id into fonts[slot] unless that slot is already filled or the data is empty,
   * then pre-renders palettes as the low four bits of flags say.
   */
  public static void loadGraphic(Font[] fonts, int id, int slot,
      int flags) {
    // Slot already loaded
    if (fonts[slot] != null) {
      return;
    }
    // Nothing is stored for empty data, so the slot stays null and a later call tries again.
    Font img = new Font();
    byte[] data = GameData.loadBytes(id);
    
    if (data.length <= 0) {
      return;
    }
    
    img.loadData(data, 0);
    
    // Bit 0x100000 is always set here, so the final branch returns without releasing the graphic.
    flags |= 0x100000;
    
    // Graphics loaded into arrays other than the two font sets get flag 1.
    if (fonts != GameData.hudFonts && fonts != GameData.fonts) {
      img.setFlag(1);
    }
    
    // The slot is filled before caching, so the graphic is already visible to other code.
    fonts[slot] = img;
    
    // The low nibble picks what is pre-rendered. Bits 4-19 pick palettes: bit 4+i for palette i, and
    // none set means all palettes.
    int cacheMode = flags & 0xf;        // low nibble: caching mode
    int paletteMask = flags & 0xffff0;  // one bit per palette, starting at 0x10
    boolean allPalettes = paletteMask == 0;
    
    // Mode 1 caches images, 2 sprites, 3 mirrored images and 5 mirrored sprites; any other mode
    // caches nothing.
    if (cacheMode == 1 || cacheMode == 5 || cacheMode == 2 || cacheMode == 3) {
      for (int pal = 0, n = img.paletteCount; pal < n; pal++) {
        // 16 << pal is bit 4+pal. For example, a mask of 0x30 caches palettes 0 and 1.
        if (allPalettes || (paletteMask & 16 << pal) != 0) {
          if (cacheMode == 1) {
            img.cacheImage(pal, 0, -1, -1);
          }
          
          if (cacheMode == 5) {
            img.setMirror(true);
            img.cacheSprite(pal, 0, -1);
          }
          
          if (cacheMode == 2) {
            img.cacheSprite(pal, 0, -1);
          }
          
          if (cacheMode == 3) {
            img.setMirror(true);
            img.cacheImage(pal, 0, -1, -1);
          }
        }
      }
    }
    
    // Mode 4 stops after loading.
    if (cacheMode == 4) {
      return;
    }
    
    if ((flags & 0x100000) == 0) {
      // Mode 6 keeps the tables across the release
      if (cacheMode == 6) {
        int tables[][] = img.tables;
        img.release();
        img.tables = tables;
        return;
      } else {
        img.release();
        return;
      }
    } else {
      return;
    }
  }
}
