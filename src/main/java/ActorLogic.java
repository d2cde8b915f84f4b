// Per-type actor behaviours and the player's state handlers.
class ActorLogic {

    // Builds the spawn record for the given actor kind and spawns it at (x, y).
    // Returns null for kinds that have no spawn record here.
    public static Actor createActor(int kind, int x, int y) {
        // Stays null for any kind without a case below, so callers such as state-table opcode 7
        // and updateItemBox get null back for an unlisted kind.
        Actor actor = null;

        switch (kind) {
            case 2:
                {
                    // Every record puts the kind in slot 0, a fresh id from Actor.nextId() in slot
                    // 1 and the spawn x and y in slots 2 and 3. Slot 4 is never written, and any
                    // slot not assigned keeps Java's zero default.
                    short[] init = new short[10];
                    init[0] = 2;
                    init[1] = Actor.nextId();
                    // The casts keep only the low 16 bits, so a coordinate outside -32768..32767
                    // wraps instead of failing.
                    init[2] = (short) x;
                    init[3] = (short) y;
                    init[5] = 0;
                    init[6] = 160;
                    init[7] = 1;
                    // Kind 2 is the only kind that carries Actor.lastTouch, in slot 9.
                    // updateItemBox stores an item value there just before it creates a kind-2
                    // item, while harvest drops reuse whatever value was stored last.
                    init[9] = (short) Actor.lastTouch;
                    // The whole array length is passed as the record size, so each record's size
                    // comes from the new short[n] above: 10, 12 or 7 here.
                    actor = GameData.spawn(init, init.length);
                }
                break;

            case 4:
                {
                    short[] init = new short[10];
                    init[0] = 4;
                    init[1] = Actor.nextId();
                    init[2] = (short) x;
                    init[3] = (short) y;
                    init[5] = 0;
                    init[6] = 160;
                    init[7] = 1;
                    actor = GameData.spawn(init, init.length);
                }
                break;

            case 7:
                {
                    short[] init = new short[10];
                    init[0] = 7;
                    init[1] = Actor.nextId();
                    init[2] = (short) x;
                    init[3] = (short) y;
                    init[5] = 0;
                    init[6] = 160;
                    // Kind 7 differs from kinds 2, 4 and 8 only in slot 7, which is 3 instead of
                    // 1. The explicit zeros in slots 8 and 9 match the array's default.
                    init[7] = 3;
                    init[8] = 0;
                    init[9] = 0;
                    actor = GameData.spawn(init, init.length);
                }
                break;

            case 8:
                {
                    short[] init = new short[10];
                    init[0] = 8;
                    init[1] = Actor.nextId();
                    init[2] = (short) x;
                    init[3] = (short) y;
                    init[5] = 0;
                    init[6] = 160;
                    init[7] = 1;
                    actor = GameData.spawn(init, init.length);
                }
                break;

            case 17:
                {
                    // Kind 17 is the twelve-slot record that state-table opcode 35 spawns forty
                    // pixels below its owner. Slot 11 stays zero.
                    short[] init = new short[12];
                    init[0] = 17;
                    init[1] = Actor.nextId();
                    init[2] = (short) x;
                    init[3] = (short) y;
                    init[5] = 2;
                    init[6] = 160;
                    init[7] = 25;
                    init[8] = 12;
                    // Slots 9 and 10 of this record are the only negative values among these spawn
                    // records.
                    init[9] = -12;
                    init[10] = -12;
                    actor = GameData.spawn(init, init.length);
                }
                break;

            case 27:
                {
                    // Kind 27 uses a short seven-slot record. updateSpawner creates it, then sets
                    // its animation and starts it.
                    short[] init = new short[7];
                    init[0] = (short) kind;
                    init[1] = Actor.nextId();
                    init[2] = (short) x;
                    init[3] = (short) y;
                    // Slot 5 is 9 here and slot 6 is 176, where the other kinds use 160.
                    init[5] = 9;
                    init[6] = 176;
                    actor = GameData.spawn(init, init.length);
                }
                break;

            case 54:
                {
                    // Kind 54 is spawned by state-table opcode 59 at the owner's position. Apart
                    // from the header, only slots 5 and 6 are set.
                    short[] init = new short[12];
                    init[0] = 54;
                    init[1] = Actor.nextId();
                    init[2] = (short) x;
                    init[3] = (short) y;
                    init[5] = 47;
                    init[6] = 160;
                    actor = GameData.spawn(init, init.length);
                }
                break;

            default:
                break;
        }

        return actor;
    }

    // Per-frame update of thrown and flying objects, dispatched on mode and subtype.
    public static void updateProjectile(Actor actor) {
        // Bounds are rebuilt from args 2, 3, 0 and 1 every frame before the mode switch, so each
        // overlap test below uses this frame's position.
        actor.setBounds(actor.readShort(2), actor.readShort(3), actor.readShort(0), actor.readShort(1));
        // The countdown drops every frame in every mode, even mode 0, where some subtypes then
        // overwrite it. A countdown of 38 set at launch reaches -1, the expiry tested in mode 6,
        // 39 frames later.
        actor.countdown--;
        switch (actor.mode) {
            case 0:
                // Fresh: enable physics flags, then set the launch motion per subtype.
                actor.moveFlags |= 0x1000002;
                // Limits of ±25600 are 100 pixels per frame at 256 units per pixel, well above any
                // launch speed set below.
                actor.setRange(-25600, 25600);
                actor.setVerticalRange(-25600, 25600);

                if (actor.subtype == 14) {
                    // The signs of velocity and acceleration follow the player's side. With the
                    // player to the right they are +1280 (5 px per frame) and +256; to the left
                    // they are the negatives.
                    actor.motion[2] = (actor.posX < GameData.playerRef.posX) ? 1280 : -1280;
                    actor.motion[3] = 25;
                    actor.motion[0] = (actor.posX < GameData.playerRef.posX) ? 256 : -256;
                    actor.motion[1] = 25;
                    // The projectile is also shifted 55 px toward the player and 25 px up before
                    // it moves. 14080 and 6400 are 55 << 8 and 25 << 8.
                    if (actor.posX < GameData.playerRef.posX) {
                        actor.applyMove(14080, -6400);
                    } else {
                        actor.applyMove(-14080, -6400);
                    }
                    // Arg 4 is the hit latch. It is cleared at launch and set to 1 once the
                    // projectile has struck the player. In mode 11 a landed projectile only deals
                    // contact damage while it still reads 0.
                    actor.setArg(4, 0);
                    // This gives 38 frames of flight, after which mode 6 sends subtype 14 to mode
                    // 1.
                    actor.countdown = 38;
                    actor.mode = 6;
                } else if (actor.subtype == 26) {
                    actor.setArg(4, 0);
                    actor.mode = 6;
                } else if (actor.subtype == 15) {
                    // Subtype 15 drops straight down at 2560 (10 px per frame) with a downward
                    // acceleration of 256.
                    actor.motion[2] = 0;
                    actor.motion[3] = 2560;
                    if (actor.facingLeft != (GameData.playerRef.posX > actor.posX)) {
                        actor.motion[2] = -actor.motion[2];
                    }
                    actor.motion[0] = 0;
                    actor.motion[1] = 256;
                    actor.setArg(4, 0);
                    actor.mode = 6;
                } else if (actor.subtype == 90) {
                    actor.motion[2] = 0;
                    actor.motion[3] = 2560;
                    actor.motion[0] = 0;
                    actor.motion[1] = 256;
                    actor.setArg(4, 0);
                    actor.mode = 6;
                } else if (actor.subtype == 36) {
                    // Subtype 36 is the faster lob: 3072 (12 px per frame) toward the player with
                    // a small upward start of -256. Before it moves it is offset 70 px sideways
                    // and 38 px up.
                    actor.motion[2] = (actor.posX < GameData.playerRef.posX) ? 3072 : -3072;
                    actor.motion[3] = -256;
                    actor.motion[0] = (actor.posX < GameData.playerRef.posX) ? 384 : -384;
                    actor.motion[1] = 128;
                    actor.applyMove((actor.posX < GameData.playerRef.posX) ? 17920 : -17920, -9728);
                    actor.setArg(4, 0);
                    // This gives 53 frames of flight before mode 6 expires it, the same span
                    // subtypes 51, 69 and 70 use.
                    actor.countdown = 53;
                    actor.mode = 6;
                } else if (actor.subtype == 51) {
                    // Subtypes 51, 69 and 84 aim by their own facingLeft, not by the player's
                    // side. facingLeft true selects the positive, rightward values throughout.
                    actor.motion[2] = (actor.facingLeft) ? 3072 : -3072;
                    actor.motion[3] = -256;
                    actor.motion[0] = (actor.facingLeft) ? 76 : -76;
                    actor.motion[1] = 128;
                    // 11776 and 7680 are 46 px and 30 px in fixed point.
                    actor.applyMove((actor.facingLeft) ? 11776 : -11776, -7680);
                    actor.setArg(4, 0);
                    actor.countdown = 53;
                    actor.mode = 6;
                } else if (actor.subtype == 69) {
                    actor.motion[2] = (actor.facingLeft) ? 3072 : -3072;
                    // Unlike subtype 51, subtype 69 starts moving downward (+256) and is not
                    // raised before launch.
                    actor.motion[3] = 256;
                    actor.motion[0] = (actor.facingLeft) ? 76 : -76;
                    actor.motion[1] = 128;
                    actor.applyMove((actor.facingLeft) ? 11776 : -11776, 0);
                    actor.setArg(4, 0);
                    actor.countdown = 53;
                    actor.mode = 6;
                } else if (actor.subtype == 84) {
                    actor.motion[2] = (actor.facingLeft) ? 3072 : -3072;
                    // Subtype 84 flies level, with no vertical speed or acceleration, and lives
                    // only 23 frames.
                    actor.motion[3] = 0;
                    actor.motion[0] = (actor.facingLeft) ? 76 : -76;
                    actor.motion[1] = 0;
                    actor.applyMove((actor.facingLeft) ? 11776 : -11776, 0);
                    actor.setArg(4, 0);
                    actor.countdown = 23;
                    actor.mode = 6;
                } else if (actor.subtype == 70) {
                    // Subtype 70 picks its launch from the current animation: 9 flies level and 12
                    // falls diagonally. With any other animation the mode stays 0, so this check
                    // repeats next frame.
                    if (actor.animId == 9) {
                        actor.motion[2] = (actor.facingLeft) ? 3072 : -3072;
                        actor.motion[3] = 0;
                        actor.motion[0] = (actor.facingLeft) ? 76 : -76;
                        actor.motion[1] = 0;
                        actor.applyMove((actor.facingLeft) ? 11776 : -11776, 0);
                        actor.setArg(4, 0);
                        actor.countdown = 53;
                        actor.mode = 6;
                    } else if (actor.animId == 12) {
                        // The diagonal ignores facing. It always moves 5 px right and 5 px down
                        // per frame, after a first shift of 5 px down and right.
                        actor.motion[2] = 1280;
                        actor.motion[3] = 1280;
                        actor.motion[0] = 0;
                        actor.motion[1] = 128;
                        actor.applyMove(1280, 1280);
                        actor.setArg(4, 0);
                        actor.countdown = 53;
                        actor.mode = 6;
                    }
                } else if (actor.subtype == 82) {
                    // Subtype 82 sets no motion here. It only gets a 15-frame countdown that
                    // bounds its contact check in mode 6.
                    actor.countdown = 15;
                    actor.mode = 6;
                } else if (actor.subtype == 54) {
                    // Subtype 54 falls at 10 px per frame. In mode 6 it turns into an effect when
                    // Actor.isInAir() reports true.
                    actor.motion[3] = 2560;
                    actor.mode = 6;
                } else {
                    // Mode 2 has no case in this switch, so an unlisted subtype from now on only
                    // gets its bounds refreshed and its countdown decremented.
                    actor.mode = 2;
                }
                break;

            case 1:
                // Dying
                if (actor.children != null && actor.children[0] != null &&
                    actor.children[0].dataBuf != null && actor.children[0].dataBuf.length > 6) {
                    // The first child's dataBuf[6] is decremented once for each projectile that
                    // reaches this mode. When it hits 0 the child gets collision bit 524288. The
                    // guard skips owners without children or with a buffer of six entries or
                    // fewer.
                    actor.children[0].dataBuf[6]--;
                    if (actor.children[0].dataBuf[6] == 0) {
                        actor.children[0].setCollisionBit(524288);
                    }
                }
                // Removal follows in the same frame as the decrement.
                GameFlow.removeEntity(actor, true);
                break;

            case 5:
                // Mode 5 re-applies a fixed acceleration of 4 px right and 8 px up, with its
                // limits, every frame. Nothing in this method moves it out of mode 5.
                actor.motion[0] = 1024;
                actor.motion[1] = -2048;
                actor.setRange(0, 3072);
                actor.setVerticalRange(-6144, 0);
                break;

            case 6:
                // In flight
                if (actor.subtype == 14) {
                    // For subtype 14, dataBuf[0] tracks its phase: 0 is untouched, 1 is
                    // overlapping the player, 2 is deflected back toward its owner. Past the
                    // 38-frame countdown it simply stops and dies.
                    if (actor.countdown < 0) {
                        actor.mode = 1;
                        actor.stop();
                    } else {
                        // Collision bit 2048 is the bit player state 12 passes to setCollisionBit
                        // on its target at a combo hit frame. Consuming it here turns the
                        // projectile around: it is shifted 60 px against its facing and sent along
                        // the player's facing at 10 px per frame.
                        if (actor.consumeCollisionBit(2048)) {
                            if (actor.facingLeft) {
                                actor.applyMove(-15360, 0);
                            } else {
                                actor.applyMove(15360, 0);
                            }
                            actor.motion[2] = (GameData.playerRef.facingLeft) ? -2560 : 2560;
                            actor.motion[3] = 25;
                            actor.motion[0] = (GameData.playerRef.facingLeft) ? -384 : 384;
                            actor.motion[1] = 25;
                            actor.dataBuf[0] = 2;
                        }

                        // Touching the player only arms phase 1. It deals no damage yet, and it
                        // does not arm while Actor.isKnockedBack() is true.
                        if (actor.dataBuf[0] == 0 &&
                            !Actor.isKnockedBack() && Actor.rectsOverlap(GameData.playerRef.bounds, actor.bounds)) {
                            actor.dataBuf[0] = 1;
                        }

                        // In phase 1 the strike lands when the player leaves the overlap. The
                        // projectile then stops and dies, and the break skips the checks below for
                        // this frame.
                        if (actor.dataBuf[0] == 1 &&
                            !Actor.rectsOverlap(GameData.playerRef.bounds, actor.bounds)) {
                            actor.mode = 1;
                            Actor.strikePlayer(actor, 1);
                            actor.setArg(4, 1);
                            actor.stop();
                            break;
                        }

                        // A deflected projectile that reaches the box of children[0] runs command
                        // 53 on that child and dies.
                        if (actor.dataBuf[0] == 2 &&
                            Actor.rectsOverlap(actor.children[0].bounds, actor.bounds)) {
                            runStateAction(actor.children[0], 53, 53, -1);
                            actor.stop();
                            actor.mode = 1;
                            break;
                        }

                        // When Actor.isInAir() reports true the projectile stops and dies. If it
                        // was still in phase 1 it strikes the player first.
                        if (Actor.isInAir()) {
                            if (actor.dataBuf[0] == 1) {
                                Actor.strikePlayer(actor, 1);
                                actor.setArg(4, 1);
                            }
                            actor.stop();
                            actor.mode = 1;
                        }
                    }

                    // While still flying, the projectile is detached unless it is
                    // Actor.activeTarget.
                    if (actor.mode == 6 && Actor.activeTarget != actor) {
                        actor.detach();
                    }
                } else if (actor.subtype == 26) {
                    // Subtype 26 with an owner expires once it is more than 120 px from the camera
                    // centre on the side away from the owner. Example: owner right of the player,
                    // camera centre 500 and projectile at 370 give -130 < -120, so it dies. With
                    // no owner it lands (mode 11) when Actor.isInAir() reports true.
                    if (actor.children[0] != null) {
                        boolean decayed;
                        if (actor.children[0].posX > GameData.playerRef.posX) {
                            decayed = actor.posX - GameData.cameraX < -120;
                        } else {
                            decayed = actor.posX - GameData.cameraX > 120;
                        }
                        if (decayed) {
                            actor.mode = 1;
                            break;
                        }
                    } else if (Actor.isInAir()) {
                        actor.stop();
                        actor.mode = 11;
                    }

                    // Contact damages the player and sets the hit latch, then switches to mode 11
                    // instead of dying, so subtype 26 runs the landed logic afterwards.
                    if (Actor.rectsOverlap(GameData.playerRef.bounds, actor.bounds)) {
                        actor.mode = 11;
                        GameData.playerRef.damage(actor, 1, false);
                        actor.setArg(4, 1);
                        actor.stop();
                        break;
                    }
                } else if (actor.subtype == 16) {
                    // Subtype 16 damages the player and dies on contact. It lands when
                    // Actor.isInAir() reports true.
                    if (Actor.rectsOverlap(GameData.playerRef.bounds, actor.bounds)) {
                        actor.mode = 1;
                        GameData.playerRef.damage(actor, 1, false);
                        break;
                    }

                    if (Actor.isInAir()) {
                        actor.stop();
                        actor.mode = 11;
                        break;
                    }
                } else if ((actor.subtype == 34) || (actor.subtype == 35)) {
                    // Subtypes 34 and 35 share this contact rule. Subtype 34 then only checks
                    // whether it has gone 240 px past the camera centre and breaks, so it never
                    // lands. Subtype 35 lands like 16.
                    if (Actor.rectsOverlap(GameData.playerRef.bounds, actor.bounds)) {
                        actor.mode = 1;
                        GameData.playerRef.damage(actor, 1, false);
                        break;
                    }

                    if (actor.subtype == 34) {
                        boolean decayed;
                        // The side checked follows the sign of the horizontal velocity. A leftward
                        // projectile expires past cameraX - 240 and a rightward one past cameraX +
                        // 240.
                        if (actor.motion[2] < 0) {
                            decayed = actor.posX - GameData.cameraX < -240;
                        } else {
                            decayed = actor.posX - GameData.cameraX > 240;
                        }
                        if (decayed) {
                            actor.mode = 1;
                        }
                        break;
                    }

                    if (Actor.isInAir()) {
                        actor.stop();
                        actor.mode = 11;
                        break;
                    }
                } else if (actor.subtype == 60) {
                    // Subtype 60 has contact damage and the off-screen expiry but no landing
                    // check.
                    if (Actor.rectsOverlap(GameData.playerRef.bounds, actor.bounds)) {
                        actor.mode = 1;
                        GameData.playerRef.damage(actor, 1, false);
                        break;
                    }

                    boolean decayed;
                    if (actor.motion[2] < 0) {
                        decayed = actor.posX - GameData.cameraX < -240;
                    } else {
                        decayed = actor.posX - GameData.cameraX > 240;
                    }
                    if (decayed) {
                        actor.mode = 1;
                        break;
                    }
                } else if (actor.subtype == 15) {
                    // Subtype 15 also calls Collision.resetAction() on a hit; otherwise it behaves
                    // like subtype 16.
                    if (Actor.rectsOverlap(GameData.playerRef.bounds, actor.bounds)) {
                        actor.mode = 1;
                        GameData.playerRef.damage(actor, 1, false);
                        Collision.resetAction();
                        break;
                    }

                    if (Actor.isInAir()) {
                        actor.stop();
                        actor.mode = 11;
                        break;
                    }
                } else if (actor.subtype == 90) {
                    if (Actor.rectsOverlap(GameData.playerRef.bounds, actor.bounds)) {
                        actor.mode = 1;
                        GameData.playerRef.damage(actor, 1, false);
                        Collision.resetAction();
                        break;
                    }

                    if (Actor.isInAir()) {
                        actor.stop();
                        actor.mode = 11;
                        break;
                    }
                } else if (actor.subtype == 36) {
                    // Subtypes 36, 51, 69, 84, 70 and 82 share a pattern: expire when the
                    // countdown drops below 0, and hit the player on contact unless knocked back.
                    // All but 82 then die on Actor.isInAir(), except 84, which dies on
                    // Actor.isPlayerFree().
                    if (actor.countdown < 0) {
                        actor.mode = 1;
                        actor.stop();
                        break;
                    }

                    // Contact only counts when Actor.isKnockedBack() is false.
                    if (!Actor.isKnockedBack() && Actor.rectsOverlap(GameData.playerRef.bounds, actor.bounds)) {
                        actor.mode = 1;
                        // Subtype 36 strikes through Actor.strikePlayer, while 69 and 84 call the
                        // player's damage method directly. Both routes set the hit latch.
                        Actor.strikePlayer(actor, 1);
                        actor.setArg(4, 1);
                        actor.stop();
                        break;
                    }

                    if (Actor.isInAir()) {
                        actor.stop();
                        actor.mode = 1;
                        break;
                    }
                } else if (actor.subtype == 51) {
                    if (actor.countdown < 0) {
                        actor.mode = 1;
                        actor.stop();
                        break;
                    }

                    if (!Actor.isKnockedBack() && Actor.rectsOverlap(GameData.playerRef.bounds, actor.bounds)) {
                        actor.mode = 1;
                        Actor.strikePlayer(actor, 1);
                        actor.setArg(4, 1);
                        actor.stop();
                        break;
                    }

                    if (Actor.isInAir()) {
                        actor.stop();
                        actor.mode = 1;
                        break;
                    }
                } else if (actor.subtype == 69) {
                    if (actor.countdown < 0) {
                        actor.mode = 1;
                        actor.stop();
                        break;
                    }

                    if (!Actor.isKnockedBack() && Actor.rectsOverlap(GameData.playerRef.bounds, actor.bounds)) {
                        actor.mode = 1;
                        GameData.playerRef.damage(actor, 1, false);
                        actor.setArg(4, 1);
                        actor.stop();
                        break;
                    }

                    if (Actor.isInAir()) {
                        actor.stop();
                        actor.mode = 1;
                        break;
                    }
                } else if (actor.subtype == 84) {
                    if (actor.countdown < 0) {
                        actor.mode = 1;
                        actor.stop();
                        break;
                    }

                    if (!Actor.isKnockedBack() && Actor.rectsOverlap(GameData.playerRef.bounds, actor.bounds)) {
                        actor.mode = 1;
                        GameData.playerRef.damage(actor, 1, false);
                        actor.setArg(4, 1);
                        actor.stop();
                        break;
                    }

                    if (Actor.isPlayerFree()) {
                        actor.stop();
                        actor.mode = 1;
                        break;
                    }
                } else if (actor.subtype == 70) {
                    // For subtype 70 the expiry branch does not break, so an expired animation-12
                    // projectile can still run the landing check below in the same frame, which
                    // sets the same mode 1.
                    if (actor.countdown < 0) {
                        actor.mode = 1;
                        actor.stop();
                    } else if (!Actor.isKnockedBack() && Actor.rectsOverlap(GameData.playerRef.bounds, actor.bounds)) {
                        actor.mode = 1;
                        Actor.strikePlayer(actor, 1);
                        actor.setArg(4, 1);
                        actor.stop();
                        break;
                    }

                    if ((actor.animId == 12) && Actor.isInAir()) {
                        actor.stop();
                        actor.mode = 1;
                        break;
                    }
                } else if (actor.subtype == 82) {
                    if (actor.countdown < 0) {
                        actor.mode = 1;
                        actor.stop();
                        break;
                    }

                    if (!Actor.isKnockedBack() && Actor.rectsOverlap(GameData.playerRef.bounds, actor.bounds)) {
                        actor.mode = 1;
                        Actor.strikePlayer(actor, 1);
                        actor.setArg(4, 1);
                        actor.stop();
                        break;
                    }
                } else if (actor.subtype == 54) {
                    // Subtype 54 ends by turning into effect 0 instead of dying.
                    if (Actor.isInAir()) {
                        actor.stop();
                        actor.becomeEffect(0);
                        break;
                    }
                } else {
                    // Any other subtype bounces off whatever blocked it; the call is told whether
                    // the blocker is the player.
                    if (Actor.isInAir()) {
                        Collision.bounce(actor, Actor.blockingActor == GameData.playerRef);
                        break;
                    }
                }
                break;

            case 11:
                // Landed
                if (actor.subtype == 16 ||
                    actor.subtype == 26 ||
                    actor.subtype == 35 ||
                    actor.subtype == 15 ||
                    actor.subtype == 90) {

                    // Subtypes 16, 26, 35, 15 and 90 linger after landing as hazards tested
                    // against clipBounds instead of bounds. The arg-4 latch limits each to one
                    // hit, and none hits while Actor.isKnockedBack() is true.
                    if (!Actor.isKnockedBack() &&
                        Actor.rectsOverlap(GameData.playerRef.bounds, actor.clipBounds) &&
                        actor.readShort(4) == 0) {
                        // Subtypes 15 and 90 hurt through the player's damage method, the others
                        // through Actor.strikePlayer.
                        if (actor.subtype == 15 || actor.subtype == 90) {
                            GameData.playerRef.damage(actor, 1, false);
                        } else {
                            Actor.strikePlayer(actor, 1);
                        }
                        actor.setArg(4, 1);
                    }

                    // Animations 3 and 7 are the landing animations chosen just below for subtypes
                    // 15 and 90. The projectile is removed once that animation has finished
                    // (isIdle).
                    if (actor.animId == 3 || actor.animId == 7) {
                        if (actor.isIdle()) {
                            GameFlow.removeEntity(actor, true);
                        }
                    } else if (actor.subtype == 15) {
                        actor.setAnimation(3);
                    } else if (actor.subtype == 90) {
                        actor.setAnimation(7);
                    }
                } else {
                    // Every other landed subtype explodes. It stops, marks its bounds in
                    // Actor.blastBits and knocks an overlapping player back with takeHit(5120, …),
                    // i.e. 20 px, unless its animation is 2. It dies once its animation finishes.
                    actor.stop();
                    boolean special = actor.animId == 2;

                    if (!special) {
                        Actor.markSeen(actor.bounds, Actor.blastBits);
                        if (Actor.rectsOverlap(GameData.playerRef.bounds, actor.bounds)) {
                            GameData.playerRef.takeHit(5120, 0, 1, false);
                        }
                    }

                    if (actor.isIdle()) {
                        actor.mode = 1;
                    }
                }
                // Bit 4 of moveFlags is cleared on every landed frame, for both groups above.
                actor.moveFlags &= ~4;
                break;
        }
    }

    // Checkpoint actor: activates when the player touches it.
    public static void updateCheckpoint(Actor actor) {
        switch (actor.mode) {
            case 0:
                // getNibbleFlag(persistId, 15) returning 2 marks a checkpoint already reached.
                // Such a checkpoint is unlocked and shown with animation 2, and its mode stays 0,
                // so this repeats every frame. A fresh checkpoint shows animation 0 and waits in
                // mode 2.
                if (GameFlow.getNibbleFlag(actor.persistId, 15) == 2) {
                    actor.unlock();
                    actor.setAnimation(2);
                } else {
                    actor.setAnimation(0);
                    actor.mode = 2;
                }

                // Flag 262144 stretches the box over the whole world height, so only the player's
                // x position decides the touch.
                if (BitUtil.hasBits(actor.flags, 262144)) {
                    actor.bounds[1] = 0;
                    actor.bounds[3] = (short) GameData.worldHeight;
                }

                break;
            case 2:
                // Touching the checkpoint flashes the screen for 60 frames only on the first
                // visit, when the stored value is not yet 2. It then stores 2, unlocks, records
                // the player's checkpoint and plays sound 6. Nothing in this method leaves mode 2,
                // so these calls repeat on every overlapping frame.
                if (Actor.rectsOverlap(actor.bounds, GameData.playerRef.bounds)) {
                    if (GameFlow.getNibbleFlag(actor.persistId, 15) != 2) {
                        GameData.flashTime = 60;
                    }

                    GameFlow.setNibbleFlag(actor.persistId, 2, true);
                    actor.unlock();
                    GameData.playerRef.recordCheckpoint();
                    GameData.playSound(6);
                    actor.setAnimation(1);
                }
                break;
            case 6:
                // Mode 6 ends the stage once activation animation 1 has finished, switching to
                // animation 2 first.
                if (((actor.animId == 1)) && ((actor.isIdle()))) {
                    actor.setAnimation(2);
                    GameData.completeStage();
                }
                break;
        }
    }

    // Executes one state-table command on `actor`. Returns the new mode,
    // or 0x3F to continue with the next command.
    private static int runStateAction(Actor actor, int conditionFlags, int opcode, int operand) {
        // 0x3F (63) is the largest value the 6-bit mode field of a rule can hold; updateEnemy
        // reads it as "keep going". Any opcode without a case here leaves it unchanged.
        int result = 0x3F;

        switch (opcode) {
            case 2:
                // Opcode 2 damages the player by the operand. Opcodes 4 and 29 reuse it by calling
                // this method recursively.
                GameData.playerRef.damage(actor, operand, false);
                break;

            case 3:
                // Die: kill the player on contact unless this is type 11, and release children.
                if (BitUtil.hasBits(conditionFlags, 8) && (actor.type != 11)) {
                    Collision.kill(GameData.playerRef, 99);
                }

                // Every non-null child is handed to Collision.release.
                if (actor.children != null) {
                    for (int i = 0; i < actor.children.length; i++) {
                        if (actor.children[i] != null) {
                            Collision.release(actor.children[i]);
                        }
                    }
                }
                break;

            case 4:
                // Only takes the hit when the player is attacking or the player state is 8.
                // Otherwise it may hurt the player instead (below).
                if (Collision.isSpecialState() ||
                    (Actor.playerState == 8)) {
                    // In player state 12 the hit is ignored while attacks remain in dataBuf[2].
                    if ((Actor.playerState == 12) &&
                        (actor.dataBuf != null) &&
                        (actor.dataBuf[2] > 0)) {
                        break;
                    }

                    // Taking the hit stops the enemy and returns mode 1, which updateEnemy treats
                    // as death.
                    actor.stop();
                    result = 1;

                    // A hit made from player state 5 extends the time of that state.
                    if (Actor.playerState == 5) {
                        Actor.extendStateTime();
                    }

                    // Types 11 and 53 play a death sequence and type 41 jumps to animation 7.
                    // Other types keep their current animation.
                    if (actor.type == 11) {
                        actor.playAnim(3, 4, false);
                    } else if (actor.type == 53) {
                        actor.playAnim(45, 46, false);
                    } else if (actor.type == 41) {
                        actor.setAnimation(7);
                    }

                    break;
                }

                // Otherwise bits 8 to 15 of the operand are contact damage, dealt through opcode
                // 2; for example operand 0x0300 deals 3. No damage is dealt in mode 8 or when that
                // byte is 0.
                if ((actor.mode == 8) || ((operand >> 8 & 0xFF) <= 0)) {
                    break;
                }

                runStateAction(actor, conditionFlags, 2, operand >> 8 & 0xFF);
                break;

            case 5:
            case 6:
                // facingLeft becomes true when the player is to the right, and opcode 6 then flips
                // it. Opcode 28 uses the same pairing, as does updateEnemy when it sets facingLeft
                // from a positive x velocity.
                actor.facingLeft = actor.posX < GameData.playerRef.posX;

                if (opcode == 6) {
                    actor.facingLeft = !actor.facingLeft;
                }
                break;

            case 7:
                {
                    // Summon a minion, stepping forward first for type 16.
                    boolean stepForward = false;

                    if (actor.type == 16) {
                        stepForward = true;
                    }

                    if (stepForward) {
                        // measureFrame fills GameData.rectBuf for the last frame of the current
                        // animation, and the step is its x offset plus half its width. Example:
                        // rectBuf[0] 10 and rectBuf[2] 20 give 20 px, passed as 5120.
                        MenuScreen.measureFrame(actor.animFont, actor.animId, actor.animFont.frameCount(actor.animId) - 1);

                        if (actor.facingLeft) {
                            actor.applyMove((-GameData.rectBuf[0] - (GameData.rectBuf[2] >> 1)) << 8, 0);
                        } else {
                            actor.applyMove((GameData.rectBuf[0] + (GameData.rectBuf[2] >> 1)) << 8, 0);
                        }
                    }

                    // The operand is the kind passed to createActor. The minion spawns at the
                    // summoner's position, after any step forward.
                    Actor minion = createActor(operand, actor.posX, actor.posY);
                    minion.allocMotion();

                    switch (minion.type) {
                        case 2:
                            if (BitUtil.hasBits(0, 8)) {
                                Collision.setupPickup(minion);
                            } else {
                                // In this branch a kind-2 minion gets sprite 12/7 and ±12 px per
                                // frame limits on both axes. It also gets flags 655376 (0xA0010),
                                // exactly the bits updateEnemy clears when an enemy enters mode 1.
                                minion.setSprite(12, 7);
                                minion.moveFlags = 16777280;
                                minion.setRange(-3072, 3072);
                                minion.setVerticalRange(-3072, 3072);
                                minion.flags |= 655376;
                            }
                            break;

                        case 4:
                            // Kind-4 minions get moveFlags 0x1000001. Kind-8 minions become
                            // pickups with animation 1.
                            minion.moveFlags = 16777216 | 1;
                            break;

                        case 8:
                            Collision.setupPickup(minion);
                            minion.setAnimation(1);
                            break;
                    }

                    // Every minion, whatever its kind, gets timer 8 and flag 128.
                    minion.setTimer(8);
                    minion.flags |= 128;
                }
                break;

            case 8:
                {
                    // Head for the player; the target is kept in dataBuf[0..1].
                    int targetX = GameData.playerRef.posX;
                    int targetY = actor.posY;

                    // Unless Actor.isSubmerged(), the target keeps the actor's own height, so it only
                    // closes in horizontally.
                    if (Actor.isSubmerged()) {
                        targetY = GameData.playerRef.posY;
                    }

                    // dataBuf[0..1] are read by updateEnemy to set the "target passed" flag
                    // 0x1000.
                    actor.dataBuf[0] = targetX;
                    actor.dataBuf[1] = targetY;

                    // An operand of 0 selects the default speed of 1024 (4 px per frame). The
                    // acceleration is always 128.
                    int speed = (operand == 0) ? 1024 : operand;
                    actor.moveToward(targetX, targetY, 128, speed);
                }
                break;

            case 9:
                {
                    // Walk the path forward to the first node that lies away from the player.
                    int px = GameData.playerRef.posX - actor.posX;
                    int py = GameData.playerRef.posY - actor.posY;
                    boolean done = false;

                    // The walk starts at the node whose key is arg 0.
                    actor.setTarget(Collision.nodeSlot(actor.readShort(0)));
                    int start = actor.slot;

                    while (!done) {
                        Actor.loadNode(actor.slot);
                        done = (Actor.scratch[0] - actor.posX) * px + (Actor.scratch[1] - actor.posY) * py < 0;
                        if (!done) {
                            int next = Collision.nodeSlot(Actor.scratch[2]);
                            done = next == start || next == -1;
                            if (!done) {
                                actor.setTarget(next);
                            }
                        }
                    }

                    // The node is reloaded so that Actor.scratch matches actor.slot before the
                    // move is set up at acceleration 128 and speed 512.
                    Actor.loadNode(actor.slot);
                    actor.moveToward(Actor.scratch[0], Actor.scratch[1], 128, 512);
                }
                break;

            case 10:
                // The same movement flags are used by updatePlatform when a platform starts falling.
                actor.moveFlags = 16777216 | 1 | 4 | 256 | 2;
                break;

            case 11:
                // Opcode 11 only publishes the operand as GameData.eventCode.
                GameData.eventCode = operand;
                break;

            case 12:
                // Timer: low 16 bits = value (0x8000 bit reads it from dataBuf),
                // high 16 bits = selector (1 = dataBuf[8], else countdown).
                {
                    int selector = operand >> 16 & 0xFFFF;
                    int value = operand & 0xFFFF;

                    if ((value & 0x8000) != 0) {
                        // The low 15 bits index dataBuf. For example, operand 0x8003 sets the
                        // countdown to dataBuf[3], while 0x0001001E writes 30 to dataBuf[8].
                        value = actor.dataBuf[value & 32767];
                    }

                    if (selector == 1) {
                        actor.dataBuf[8] = value;
                    } else {
                        actor.countdown = value;
                    }
                }
                break;

            case 13:
                // Opcode 13 switches to the animation the operand names.
                actor.setAnimation(operand);
                break;

            case 14:
                {
                    // Opcode 14 charges to the right. It records a target 800 px right in
                    // dataBuf[0..1], so updateEnemy raises bit 0x1000 once the enemy passes it,
                    // and it moves at acceleration 384 up to 3072 (12 px per frame). Flag 131072
                    // is set first.
                    actor.flags |= 131072;
                    actor.dataBuf[0] = actor.posX + 800;
                    actor.dataBuf[1] = actor.posY;
                    actor.moveToward(actor.posX + 800, actor.posY, 384, 3072);
                }
                break;

            case 16:
                {
                    actor.flags |= 131072;
                    // Opcode 16 only records a target and starts no motion. With facingLeft true
                    // the target is 27 px past the right edge (bounds[2]); with false it is 27 px
                    // past the left edge.
                    int targetX = actor.facingLeft ?
                        (actor.bounds[2] + 27) : (actor.bounds[0] - 27);
                    int targetY = actor.posY;
                    actor.dataBuf[0] = targetX;
                    actor.dataBuf[1] = targetY;
                }
                break;

            case 18:
                // Opcode 18 centres the actor on type data 6 and 7.
                actor.centerOn(actor.readTypeData(6), actor.readTypeData(7));
                break;

            case 21:
                // Opcode 21 removes the actor and releases its children, like opcode 3 but without
                // the player kill check.
                GameFlow.removeEntity(actor, true);

                if (actor.children != null) {
                    for (int i = 0; i < actor.children.length; i++) {
                        if (actor.children[i] != null) {
                            Collision.release(actor.children[i]);
                        }
                    }
                }
                break;

            case 22:
                // Attack cycle. dataBuf[2] = attacks remaining.
                {
                    // The default fire and cooldown animation pairs are 7/0 and 8/9. Type 53 uses
                    // 43/44 and 45/46 instead.
                    int fireStart = 7;
                    int fireEnd = 0;
                    int cooldownStart = 8;
                    int cooldownEnd = 9;

                    // The count drops before the test. Starting at 3, the first two calls fire and
                    // return mode 8. The third plays the cooldown, copies the player's facing and
                    // returns mode 1.
                    actor.dataBuf[2]--;

                    if (actor.type == 53) {
                        fireStart = 43;
                        fireEnd = 44;
                        cooldownStart = 45;
                        cooldownEnd = 46;
                    }

                    if (actor.dataBuf[2] <= 0) {
                        actor.facingLeft = GameData.playerRef.facingLeft;
                        actor.playAnim(cooldownStart, cooldownEnd, false);
                        result = 1;
                    } else {
                        actor.playAnim(fireStart, fireEnd, false);
                        result = 8;
                    }
                }
                break;

            case 23:
                // Fixed velocity: operand = (x speed << 16) | y speed.
                actor.motion[0] = 0;
                actor.motion[1] = 0;
                // The arithmetic shift keeps the sign of the x speed, but the mask makes y
                // non-negative, 0..65535. Example: 0x02000100 gives x 512 and y 256, i.e. 2 and 1
                // px per frame. Limits equal to the speed pin the velocity there.
                actor.motion[2] = operand >> 16;
                actor.motion[3] = operand & 0xFFFF;
                actor.setRange(actor.motion[2], actor.motion[2]);
                actor.setVerticalRange(actor.motion[3], actor.motion[3]);
                break;

            case 25:
                // conditionFlags bit 4 is read as side contact. The player is launched forward unless
                // the player state is 11 or 12.
                if (BitUtil.hasBits(conditionFlags, 4)) {
                    if ((Actor.playerState != 11) && (Actor.playerState != 12)) {
                        int forwardDir = 1;

                        if (GameData.playerRef.facingLeft) {
                            forwardDir = -1;
                        }

                        // Side contact in a player state other than 11 or 12 knocks the player
                        // along the player's own facing, through startKnockback(dir, 16, 2048,
                        // 4096, 0, 1024).
                        GameData.playerRef.startKnockback(forwardDir, 16, 2048, 4096, 0, 1024);
                    }
                } else {
                    // Other contact launches the player into state 3. The direction comes from the
                    // player's horizontal velocity, or from the player's side of the actor when
                    // the player is still. Slots 0 to 4 follow the layout the spring, zipline and
                    // water states fill before state 3; slots 5 and 6 keep their earlier values.
                    int forwardDir;

                    if (GameData.playerRef.motion[2] == 0) {
                        forwardDir = (GameData.playerRef.posX > actor.posX) ? 1 : -1;
                    } else {
                        forwardDir = (GameData.playerRef.motion[2] > 0) ? 1 : -1;
                    }

                    Actor.stateParams[0] = forwardDir;
                    Actor.stateParams[1] = 1024;
                    Actor.stateParams[2] = 1024;
                    Actor.stateParams[3] = 94;
                    Actor.stateParams[4] = 94;
                    GameData.playerRef.setState(3);
                }
                break;

            case 28:
                {
                    // A hit only counts while attacking (or in player state 8) and only from the
                    // front. The player's facing must point at the actor.
                    if (!Collision.isSpecialState() && (Actor.playerState != 8)) {
                        break;
                    }

                    // The hit continues only when the player's facingLeft equals "player is right
                    // of the actor", the same pairing opcode 5 uses.
                    if (GameData.playerRef.facingLeft != (GameData.playerRef.posX > actor.posX)) {
                        break;
                    }

                    if (Actor.playerState == 12) {
                        // Inside player state 12 a hit also needs bit 2048 of the condition flags,
                        // the bit state 12 passes to setCollisionBit on its target at each combo
                        // hit frame. The enemy then turns to the player's facing, and type 46 is
                        // only hurt in mode 10.
                        if (BitUtil.hasBits(conditionFlags, 2048)) {
                            actor.facingLeft = GameData.playerRef.facingLeft;

                            if ((actor.type != 46) || (actor.mode == 10)) {
                                // When damage(1) returns true, the defeat animations play and mode
                                // 1 is returned. Otherwise type 57 flinches with animation 27, and
                                // an enemy in mode 6 returns mode 9 after opcode 12 with operand
                                // 30 has set its countdown to 30.
                                if (actor.damage(1)) {
                                    switch (actor.type) {
                                        case 46:
                                        case 57:
                                            actor.playAnim(2, 3, false);
                                            break;

                                        case 53:
                                            actor.playAnim(45, 46, false);
                                            break;
                                    }

                                    result = 1;
                                } else {
                                    switch (actor.type) {
                                        case 57:
                                            actor.playAnim(27, 0, false);
                                            break;
                                    }

                                    if (actor.mode == 6) {
                                        result = 9;
                                        runStateAction(actor, conditionFlags, 12, 30);
                                    }
                                }
                            }
                        }

                        break;
                    }

                    switch (actor.type) {
                        case 46:
                        case 57:
                            // Away from player state 12 the hit is fatal at once (result 1), with no
                            // takeHit check.
                            if ((actor.type != 46) || (actor.mode == 10)) {
                                actor.playAnim(2, 3, false);
                            }
                            break;

                        case 53:
                            actor.playAnim(45, 46, false);
                            break;
                    }

                    if ((actor.type != 46) || (actor.mode == 10)) {
                        result = 1;
                    }
                }
                break;

            case 29:
                // Opcode 29 deals 1 damage when the actor can see the player.
                if (actor.canSee(GameData.playerRef)) {
                    runStateAction(actor, conditionFlags, 2, 1);
                }
                break;

            case 34:
                // Opcode 34 plays the operand animation and then returns to the current one,
                // unless the actor is already showing it.
                if (actor.animId != operand) {
                    actor.playAnim(operand, actor.animId, false);
                }
                break;

            case 35:
                {
                    actor.flags |= 131072;
                    // Kind 17 has a record in createActor, spawned 40 px below this actor and
                    // given its facing.
                    Actor child = createActor(17, actor.posX, actor.posY + 40);
                    child.facingLeft = actor.facingLeft;
                }
                break;

            case 38:
                {
                    // The operand packs a slot in its high 16 bits and an amount in its low 8
                    // bits. Example: 0x00050003 checks that slot 5 is active, tries to consume 3
                    // and, on success, activates slot 5.
                    int slot = operand >> 16 & 0xFFFF;

                    if (Actor.isActive(slot)) {
                        if (actor.tryConsume(operand & 0xFF)) {
                            Actor.activate(slot);
                        }
                    }
                }
                break;

            case 46:
                // Opcodes 46 and 47 set and clear bit 4 of moveFlags.
                actor.moveFlags |= 4;
                break;

            case 47:
                actor.moveFlags &= ~4;
                break;

            case 59:
                {
                    actor.flags |= 131072;
                    // Opcode 59 spawns kind 54, which also has a record in createActor.
                    Actor child = createActor(54, actor.posX, actor.posY);
                    child.facingLeft = actor.facingLeft;
                }
                break;
        }

        return result;
    }



    // Table-driven enemy update: gathers condition flags, then runs the first matching rule
    // of the current mode's table.
    public static void updateEnemy(Actor actor) {
        // category selects the row of AnimTable.modeAnims, and table is the rule list for the
        // current mode.
        int category;
        int[] table;

        // Bounds come from args 3, 4, 1, 2, an order different from updateProjectile's.
        actor.setBounds(actor.readShort(3), actor.readShort(4), actor.readShort(1), actor.readShort(2));

        // An enemy stunned in mode 30, or any enemy while paused, skips the whole update. That
        // includes the reset of collisionBits at the end, so bits gathered earlier stay in place.
        if ((actor.isStunned() && actor.mode == 30) || GameData.isPaused()) {
            return;
        }

        // Only types 11, 16, 57, 46, 53 and 41 have rule tables, and any other type returns here.
        // Types 57 and 46 share category 2.
        if (actor.type == 11) {
            category = 0;
            table = AnimTable.rules11[actor.mode];
        } else if (actor.type == 16) {
            category = 5;
            table = AnimTable.rules16[actor.mode];
        } else if (actor.type == 57) {
            category = 2;
            table = AnimTable.rules57[actor.mode];
        } else if (actor.type == 46) {
            category = 2;
            table = AnimTable.rules46[actor.mode];
        } else if (actor.type == 53) {
            category = 15;
            table = AnimTable.rules53[actor.mode];
        } else if (actor.type != 41) {
            return;
        } else {
            category = 12;
            table = AnimTable.rules41[actor.mode];
        }

        if (actor.canSee(GameData.playerRef)) {
            // Each bit set below is a condition the rule masks can test: 2 visible, 0x20 countdown
            // expired, 0x80 countdown running, 0x400 no valid node, 0x1000 target passed, 0x4000
            // off screen, 0x8000 node links to itself, 0x40000 patrol limit, 0x80000
            // Actor.isInAir(), 0x200 room to approach.
            actor.collisionBits |= 2;
        }

        // A dead enemy is removed once its death animation ends.
        if ((actor.mode == 1) && (actor.isIdle())) {
            GameFlow.removeEntity(actor, true);
            return;
        }

        // Only types 53 and 41 reach this call. They run opcode 0x2C while alive and within 165 px
        // horizontally and 60 px vertically of the player.
        if (((actor.mode != 1) &&
             (Math.abs(actor.posX - GameData.playerRef.posX) < 165) &&
             (Math.abs(actor.posY - GameData.playerRef.posY) < 60)) &&
             (actor.type != 16) &&
             (actor.type != 57) &&
             (actor.type != 46) &&
             (actor.type != 11)) {
            runStateAction(actor, 1, 0x2C, 0);
        }

        // Box contact with the player lets Collision.markContactSide record the side that was
        // touched.
        if (actor.boundsHit(GameData.playerRef)) {
            Collision.markContactSide(actor);
        }

        // A countdown of 0 or less raises 0x20 and a positive one raises 0x80, so exactly one of
        // the two is set every frame.
        actor.countdown--;

        if (actor.countdown <= 0) {
            actor.collisionBits |= 0x20;
        } else {
            actor.collisionBits |= 0x80;
        }

        if (!Actor.isValidNode(actor.slot)) {
            actor.collisionBits |= 0x400;
        }

        if (actor.dataBuf != null) {
            // The position predicted one frame ahead is compared with the target in dataBuf[0..1]
            // on the axis with the larger gap. 0x1000 is set when the velocity points away from
            // the target, or when both are zero. Example: target x 200, posX 198 and motion[2] 768
            // (3 px) predict 201, a gap of -1 against a rightward velocity, so the target counts
            // as passed.
            int pursuitX = actor.dataBuf[0] - (actor.posX + (actor.motion[2] >> 8));
            int pursuitY = actor.dataBuf[1] - (actor.posY + (actor.motion[3] >> 8));

            if (Math.abs(pursuitX) >= Math.abs(pursuitY)) {
                if (((actor.motion[2] > 0) && (pursuitX < 0)) ||
                    ((actor.motion[2] < 0) && (pursuitX > 0)) ||
                    ((actor.motion[2] == 0) && (pursuitX == 0))) {
                    actor.collisionBits |= 0x1000;
                }
            } else if (((actor.motion[3] > 0) && (pursuitY < 0)) ||
                       ((actor.motion[3] < 0) && (pursuitY > 0)) ||
                       ((actor.motion[3] == 0) && (pursuitY == 0))) {
                actor.collisionBits |= 0x1000;
            }
        }

        // cameraDist is the distance from the camera centre. 134 plus half the actor's width means it is
        // completely off screen.
        int cameraDist = actor.posX - GameData.cameraX;
        // cameraDist is made absolute here.
        if (cameraDist < 0) {
            cameraDist = -cameraDist;
        }

        // Example: an actor 20 px wide counts as off screen beyond 144 px.
        if (cameraDist > (134 + (actor.width() >> 1))) {
            actor.collisionBits |= 0x4000;
        }

        // This uses whatever node Actor.scratch last held. The bit is set when that node's next
        // link resolves to actor.slot.
        if (Actor.isValidNode(actor.slot) && (Collision.nodeSlot(Actor.nextNodeOfScratch()) == actor.slot)) {
            actor.collisionBits |= 0x8000;
        }

        // nextX is the fixed-point x after this frame's acceleration and velocity. It is checked
        // against the patrol limits dataBuf[5] and dataBuf[6], which are in pixels; dataBuf[6] of
        // 300, for instance, compares as 76800. 0x40000 is set when nextX would leave the limits,
        // or sits exactly on one with no motion.
        int nextX = actor.motion[4] + actor.motion[2] + actor.motion[0];
        if (actor.dataBuf != null) {
            if (((nextX < (actor.dataBuf[5] << 8)) ||
                 (nextX > (actor.dataBuf[6] << 8)) ||
                ((nextX == actor.motion[4]) &&
                 ((nextX == (actor.dataBuf[5] << 8)) || (nextX == (actor.dataBuf[6] << 8)))))) {
                actor.collisionBits |= 0x40000;
            }
        }

        if (Actor.isInAir()) {
            actor.collisionBits |= 0x80000;
        }

        // aheadX is half a pixel ahead. 0x200 is set when the player is to the left and there is
        // room above dataBuf[5], or the player is to the right and there is room below dataBuf[6].
        int aheadX = actor.motion[4] + 128;
        if ((actor.dataBuf != null) &&
            (((aheadX > (GameData.playerRef.posX << 8)) && (aheadX > (actor.dataBuf[5] << 8))) ||
            ((aheadX < (GameData.playerRef.posX << 8)) && (aheadX < (actor.dataBuf[6] << 8))))) {
            actor.collisionBits |= 0x200;
        }

        if (actor.mode == 0) {
            // On the first frame moveFlags becomes 0x1000004, and category 5 (type 16) has bit 4
            // cleared; -5 equals ~4.
            actor.moveFlags = 16777216 | 4;

            if (category == 5) {
                actor.moveFlags &= -5;
            }

            actor.setTarget(Collision.nodeSlot(actor.readShort(0)));
            // pickRoute decides the starting mode. In mode 3 the enemy snaps onto the first node
            // and stops; otherwise bit 0x1000000 is dropped.
            actor.pickRoute();

            if (actor.mode == 3) {
                Actor.loadNode(actor.slot);
                actor.moveTo(Actor.scratch[0] << 8, Actor.scratch[1] << 8);
                actor.stop();
            } else {
                actor.moveFlags &= ~16777216;
            }

            // A value of -1 in AnimTable.modeAnims means the current animation is kept.
            int newAnim = AnimTable.modeAnims[category][actor.mode];
            if (newAnim != -1) {
                actor.setAnimation(newAnim);
            }
        }

        int oldMode = actor.mode;

        // Each rule is two ints: (condition mask << 12 | command << 6 | mode) and the operand.
        int i = 0;
        // The first rule whose mask shares any bit with collisionBits wins. Without a match the
        // mode is kept.
        while ((i < table.length) && !BitUtil.hasBits(actor.collisionBits, ((table[i] >> 12) & 1048575))) {
            i += 2;
        }

        if (i < table.length) {
            int newMode;

            // Rules then execute in order from the match. Each command runs, and a result other
            // than 0x3F replaces the rule's mode. While the mode is 0x3F the next rule runs
            // without its mask being checked, so a table needs a rule that yields a mode after any
            // 0x3F rule; this loop does not test table.length.
            do {
                int cmd = table[i] >> 6 & 0x3F;
                newMode = table[i] & 0x3F;
                int param = table[i + 1];
                int r = runStateAction(actor, actor.collisionBits, cmd, param);

                if (r != 0x3F) {
                    newMode = r;
                }

                i += 2;
            } while (newMode == 0x3F);

            if (category == 3) {
                category = 2;
            }

            // The new mode and its animation are applied even when the mode is unchanged.
            actor.mode = newMode;
            int newAnim = AnimTable.modeAnims[category][newMode];
            if (newAnim != -1) {
                actor.setAnimation(newAnim);
            }

            // Entering mode 1 this frame sets flag 131072, clears bit 4 of moveFlags and runs
            // opcode 3 (kill check and child release) once.
            if ((oldMode != newMode) && (newMode == 1)) {
                if (actor.type == 11) {
                    // Type 11 only dies when it is right of the player while the player's
                    // facingLeft is false, or left of the player while facingLeft is true.
                    // Otherwise it returns to its old mode with animation 2.
                    if (((actor.posX > GameData.playerRef.posX) && !GameData.playerRef.facingLeft) ||
                        ((actor.posX < GameData.playerRef.posX) && GameData.playerRef.facingLeft)) {
                        actor.flags |= 131072;
                        actor.moveFlags &= -5;
                        runStateAction(actor, actor.collisionBits, 0x3, -1);
                    } else {
                        actor.mode = oldMode;
                        actor.setAnimation(2);
                    }
                } else {
                    actor.flags |= 131072;
                    actor.moveFlags &= -5;
                    runStateAction(actor, actor.collisionBits, 0x3, -1);
                }
            }
        }

        if (actor.mode == 1) {
            // -655377 is ~0xA0010, which clears the flag bits opcode 7 sets on kind-2 minions.
            actor.flags &= -655377;
            actor.stop();

            // The enemy's persistent flag is written with value 1 and false.
            GameFlow.setNibbleFlag(actor.persistId, 1, false);

            boolean dying;

            if ((AnimTable.modeAnims[category][actor.mode] == -1) &&
                (category != 5) &&
                (category != 2) &&
                (category != 0) &&
                (category != 15) &&
                (category != 12)) {
                dying = true;
                runStateAction(actor, actor.collisionBits, 0x3, -1);
            } else {
                // Here dying waits for the death animation to finish.
                dying = actor.isIdle();
            }

            // Removal also needs more than 1 hit point, or the sign bit of flags clear.
            if (dying && ((actor.hitPoints > 1) || !BitUtil.hasBits(actor.flags, Integer.MIN_VALUE))) {
                GameFlow.removeEntity(actor, true);
            }
            return;
        }

        // Modes 4 and 5 hold the enemy still.
        if ((actor.mode == 5) || (actor.mode == 4)) {
            actor.stop();
        } else if (actor.mode == 3) {
            // Mode 3 follows the path. While the node is not yet reached, motion is only set up on
            // the frame the mode is entered. Type 11 moves at 384/1280 instead of 128/512.
            if (!actor.steerToNode(actor.slot)) {
                if (oldMode != 3) {
                    Actor.loadNode(actor.slot);

                    if (actor.type != 11) {
                        actor.moveToward(Actor.scratch[0], Actor.scratch[1], 128, 512);
                    } else {
                        actor.moveToward(Actor.scratch[0], Actor.scratch[1], 384, 1280);
                    }
                }
            } else {
                // On arrival the next node comes from scratch[2] and pickRoute decides again. If
                // the mode stays 3 the enemy heads on; otherwise it pauses for scratch[4] scaled
                // by 15/1000 with rounding, so 2000 gives 30.
                actor.setTarget(Collision.nodeSlot(Actor.scratch[2]));
                actor.pickRoute();

                if (actor.mode == 3) {
                    Actor.loadNode(actor.slot);

                    int acceleration = 128;
                    int maxSpeed = 512;

                    if (actor.type == 11) {
                        acceleration = 384;
                        maxSpeed = 1280;
                    }

                    actor.moveToward(Actor.scratch[0], Actor.scratch[1], acceleration, maxSpeed);
                } else {
                    int wait = (Actor.scratch[4] * 15 + 500) / 1000;
                    actor.pause(wait);
                    int newAnim = AnimTable.modeAnims[category][actor.mode];
                    if (newAnim != -1) {
                        actor.setAnimation(newAnim);
                    }
                }
            }
        }

        // A positive (rightward) x velocity sets facingLeft true, matching opcode 5's pairing.
        // With zero velocity the facing is kept.
        if (actor.motion[2] != 0) {
            actor.facingLeft = actor.motion[2] > 0;
        }

        // collisionBits is reset to 1 each frame, so bit 1 is always present for rules that should
        // always match.
        actor.collisionBits = 1;

        // Contact with the player's clipBounds sends notification 1, unless the enemy is dead or
        // stunned.
        if ((GameData.playerRef.clipBounds != null) &&
            Actor.rectsOverlap(actor.bounds, GameData.playerRef.clipBounds) && (actor.mode != 1) &&
            !actor.isStunned()) {
            Actor.notifyContact(actor, 1);
        }
    }



    // Chaser that follows the player horizontally within the camera view.
    public static void updateChase(Actor actor) {
        // Arg 2 is the index passed to Collision.emit after each move; a negative value turns
        // emission off.
        short sequenceIndex = actor.readShort(2);

        if (actor.mode != 0) {
            if (actor.mode == 2) {
                // Mode 2 is idle, and nothing in this method moves the chaser out of it.
                return;
            }

            // Mode 36 waits for its animation, then clears flags 32 and 128 and parks in mode 2.
            if (actor.mode == 36) {
                if (actor.isIdle()) {
                    actor.flags &= -33;
                    actor.flags &= -129;
                    actor.mode = 2;
                }

                return;
            }

            if (actor.mode == 31) {
                // Mode 31 is the run-in. Each frame savedPosY, used here as a moving x target,
                // shifts left by arg 0 >> 8 pixels. When the countdown runs out the acceleration
                // stops, and mode 32 starts with limits of ±arg 0 and animation 2.
                actor.applyMotion();
                actor.savedPosY -= actor.readShort(0) >> 8;

                if (actor.countdown > 0) {
                    actor.countdown--;
                } else {
                    actor.motion[0] = 0;
                    actor.mode = 32;
                    actor.setRange(-actor.readShort(0), actor.readShort(0));
                    actor.setAnimation(2);
                }

                return;
            }

            if (actor.mode == 32) {
                // Mode 32 keeps moving that target left. It switches to the player chase (mode 7)
                // once the target is at or left of posX, and in both modes the steering below runs
                // this frame.
                actor.savedPosY -= actor.readShort(0) >> 8;

                if (actor.savedPosY <= actor.posX) {
                    actor.mode = 7;
                }
            }

            if ((actor.mode != 7) && (actor.mode != 32)) {
                return;
            }

            short offset = actor.readShort(4);
            int targetX;

            if (actor.mode == 32) {
                // In mode 32 the target is the tracked position itself.
                targetX = actor.savedPosY;
            } else {
                // In mode 7, an arg 4 of -1 chases the player's x. Any other value holds a fixed
                // screen x measured from the left edge, cameraX - 120; for example, cameraX 500
                // and offset 60 give 440.
                if (offset == -1) {
                    targetX = GameData.playerRef.posX;
                } else {
                    targetX = (GameData.cameraX - 120) + offset;
                }
            }

            if (actor.posX > targetX) {
                // The velocity is the remaining distance in fixed point, capped by arg 0. Example:
                // a target 3 px to the left gives -768, capped at -512 when arg 0 is 512. A gap
                // within the cap is closed in a single frame.
                actor.motion[2] = Math.max((targetX - actor.posX) << 8, -actor.readShort(0));
            } else {
                actor.motion[2] = Math.min((targetX - actor.posX) << 8, actor.readShort(0));

                if (actor.mode != 32) {
                    // The facing is only set when moving right, and not in mode 32.
                    actor.setFacing(true);
                }
            }

            if (actor.posY > GameData.playerRef.posY) {
                // The vertical speed tracks the player's y in the same way, capped by arg 1.
                actor.motion[3] = Math.max((GameData.playerRef.posY - actor.posY) << 8, -actor.readShort(1));
            } else {
                actor.motion[3] = Math.min((GameData.playerRef.posY - actor.posY) << 8, actor.readShort(1));
            }

            actor.applyMotion();

            if (sequenceIndex >= 0) {
                // Emission and syncPosition happen after applyMotion, so they see the new
                // position.
                Collision.emit(actor, sequenceIndex);
                actor.syncPosition();
            }
        } else {
            // Mode 0 stops the chaser, sets moveFlags 0x1000004 and goes idle in mode 2.
            actor.stop();
            actor.moveFlags = 16777216 | 4;
            actor.mode = 2;
        }
    }



    // Diagonal bouncer that stays inside its clip rectangle and hurts the player on contact.
    public static void updateBouncer(Actor actor) {
        if (GameData.isPaused()) {
            return;
        }

        switch (actor.mode) {
            case 0:
                {
                    // Arg 0 is the speed in pixels per frame, so a speed of 2 gives ±512 limits.
                    // Arg 1 is a key that Collision.findIndex resolves to the clip region.
                    short speed = actor.readShort(0);
                    int region = Collision.findIndex(actor.readShort(1));

                    actor.stop();
                    actor.setRange(-(speed << 8), speed << 8);
                    actor.setVerticalRange(-(speed << 8), speed << 8);

                    actor.motion[2] = (speed << 8);
                    // The bouncer starts moving right and toward bounds[1] (negative y), at full
                    // speed on both axes.
                    actor.motion[3] = -(speed << 8);

                    // A newly created clipBounds stays all zero if the region index is not
                    // positive.
                    if (actor.clipBounds == null) {
                        actor.clipBounds = new short[4];
                    }

                    if (region > 0) {
                        Collision.loadLookup(region);
                        BitUtil.sizeToEnd(Actor.lookupRect);
                        Actor.fillRect(actor.clipBounds, Actor.lookupRect[0], Actor.lookupRect[1], Actor.lookupRect[2], Actor.lookupRect[3]);
                    }

                    // savedPosX and savedPosZ keep the start point that mode 42 returns to.
                    actor.savedPosX = actor.posX;
                    actor.savedPosZ = actor.posY;
                    actor.flags |= 131072;
                    actor.mode = 3;
                }
                break;

            case 3:
                if (Actor.rectsOverlap(GameData.playerRef.bounds, actor.bounds)) {
                    GameData.playerRef.damage(actor, 1, false);
                }

                // The edge indices follow the bounds layout [left, top, right, bottom]: moving
                // right tests index 2, left 0, down 3 and up 1.
                int horizEdge = 2;

                if (actor.motion[2] < 0) {
                    horizEdge = 0;
                }

                int vertEdge = 3;

                if (actor.motion[3] < 0) {
                    vertEdge = 1;
                }

                // (horizEdge - 1) is +1 on the right edge and -1 on the left, so the overlap is
                // positive only past the clip edge in the direction of travel. Example: a right
                // edge of 210 against a clip of 200 gives 10; a left edge of 95 against 100 gives
                // (-1)(-5) = 5.
                int horizOverlap = (horizEdge - 1) * (actor.bounds[horizEdge] - actor.clipBounds[horizEdge]);
                // (vertEdge - 2) does the same: +1 for the bottom edge, -1 for the top.
                int vertOverlap = (vertEdge - 2) * (actor.bounds[vertEdge] - actor.clipBounds[vertEdge]);

                // Past the clip rectangle: reverse the component that overshot more.
                if ((horizOverlap > 0) || (vertOverlap > 0)) {
                    // On a tie the vertical component flips. The contact damage above is checked
                    // every overlapping frame, before any reversal.
                    if (horizOverlap > vertOverlap) {
                        actor.motion[2] = -actor.motion[2];
                    } else {
                        actor.motion[3] = -actor.motion[3];
                    }
                }
                break;

            case 42:
                // Mode 42 waits for its countdown, then jumps back to the saved start point and
                // restarts bouncing with flag 128 set.
                actor.countdown--;

                if (actor.countdown < 0) {
                    short speed = actor.readShort(0);

                    actor.motion[2] = (speed << 8);
                    actor.motion[3] = -(speed << 8);
                    actor.flags |= 128;
                    actor.setAnimation(0);
                    actor.moveTo(actor.savedPosX << 8, actor.savedPosZ << 8);
                    actor.mode = 3;
                }
                break;

            case 43:
                // Mode 43 clears flag 128 and parks in mode 2 once its animation ends.
                if (actor.isIdle()) {
                    actor.flags &= -129;
                    actor.mode = 2;
                }
                break;
        }
    }



    // Platform that travels along a node path; also handles platforms hanging from a
    // swinging anchor and falling/rising platforms.
    public static void updatePlatform(Actor actor) {
        // Both checks drop the rider before anything else, so no rider stays linked while
        // Actor.isSubmerged() or Actor.isPlayerInvulnerable() is true.
        if (Actor.isSubmerged()) {
            dropRider(actor);
        }

        if (Actor.isPlayerInvulnerable()) {
            dropRider(actor);
        }

        // From here Actor.scratch holds the current node. nextSlot is read now, before any state
        // changes the slot.
        Actor.loadNode(actor.slot);

        int nextSlot = Collision.nodeSlot(Actor.scratch[2]);

        // The sign bit of mode marks a platform counting down to collapse, and the low 24 bits
        // hold the state. The count is skipped while the platform is in state 9 or 13.
        if (BitUtil.hasBits(actor.mode, Integer.MIN_VALUE) &&
            ((actor.mode & 16777215) != 9) && ((actor.mode & 16777215) != 13)) {
            actor.hitCount--;

            if (actor.hitCount <= 0) {
                // Flag 33554432 makes the platform fall in state 9, with the same moveFlags as
                // opcode 10 and vertical limits of ±10 px per frame. Flag 65536 sinks it in state
                // 13 instead.
                if (BitUtil.hasBits(actor.flags, 33554432)) {
                    actor.moveFlags = 16777216 | 1 | 4 | 2 | 256;
                    actor.setVerticalRange(-2560, 2560);
                    actor.enterState(9, true);
                    actor.stop();
                    actor.flags |= 131072;
                } else if (BitUtil.hasBits(actor.flags, 65536)) {
                    // The sinking branch plays the base animation in dataBuf[0] plus 1 to 3. It
                    // starts downward at 6 px per frame with -64 acceleration, clears the sign bit
                    // and saves the resting y in savedPosZ for state 14.
                    actor.playAnim(actor.dataBuf[0] + 1, actor.dataBuf[0] + 3, false);
                    actor.stop();
                    actor.moveFlags = 68;
                    actor.setVerticalRange(-5120, 5120);
                    actor.setRange(0, 0);
                    actor.motion[3] = 1536;
                    actor.motion[1] = -64;
                    actor.mode &= 2147483647;
                    actor.enterState(13, true);
                    actor.savedPosZ = actor.posY;
                }
            }
        }

        switch (actor.mode & 16777215) {
            case 0:
                // State 0 resets moveFlags to 64, adds bit 4 unless the animation is 15, and
                // records the current animation as baseAnim.
                actor.moveFlags = 0;
                actor.moveFlags |= 64;

                if (actor.animId != 15) {
                    actor.moveFlags |= 4;
                }

                int newTarget = Collision.nodeSlot(actor.readShort(1));
                actor.stop();
                actor.baseAnim = actor.animId;

                // A valid node from arg 1 starts path travel; without one the platform stays in
                // state 2.
                if (Actor.isValidNode(newTarget)) {
                    actor.setTarget(newTarget);
                    headForNode(actor);
                } else {
                    actor.mode = 2;
                }

                if (BitUtil.hasBits(actor.flags, 33554432)) {
                    if (actor.type == 49) {
                        // The collapse delay for type 49 is arg 2 scaled by 15/1000 with rounding,
                        // so 2000 gives 30 frames. Other falling platforms use 23 and sinking ones
                        // 8.
                        actor.hitCount = (actor.readShort(2) * 15 + 500) / 1000;
                    } else {
                        actor.hitCount = 23;
                    }

                    if (actor.type == 14) {
                        // Type 14's width is arg 2 times type data 6; for example, 4 × 24 puts the
                        // right edge 96 px past the left.
                        actor.bounds[2] = (short) (actor.bounds[0] + actor.readShort(2) * actor.readTypeData(6));
                    }
                } else if (BitUtil.hasBits(actor.flags, 65536)) {
                    actor.hitCount = 8;
                }

                actor.saveSpawn(actor.posX, actor.posY, actor.animId);

                // dataBuf[0] is set once and keeps the base animation for the later +1 to +3
                // offsets.
                if (actor.dataBuf == null) {
                    actor.dataBuf = new int[] { actor.animId };
                }
                break;

            case 2:
                {
                    if (actor.animId != 15) {
                        actor.moveFlags |= 4;
                    }

                    actor.stop();

                    // State 2 handles a platform hanging from an anchor found by findTarget.
                    // Without an anchor it does nothing.
                    Actor target = actor.findTarget();

                    if (target == null) {
                        break;
                    }

                    // Outside ±100 px horizontally or ±80 px vertically of the anchor, the whole
                    // update stops.
                    if (GameData.playerRef.posX < target.posX - 100 || GameData.playerRef.posX > target.posX + 100
                            || GameData.playerRef.posY < target.posY - 80 || GameData.playerRef.posY > target.posY + 80) {
                        return;
                    }

                    // Hang from the anchor's arm end.
                    int x = actor.posX;
                    int y = actor.posY;
                    short ownLength = actor.readShort(2);
                    short targetLength = target.readShort(2);
                    int baseAngle = target.angle;
                    short radius = target.readShort(3);
                    int pivotX = target.posX;
                    // The pivot's y follows the anchor's slope at its x.
                    int pivotY = Actor.followSlope(target, target.posX);
                    int totalLength = targetLength + ownLength;
                    // The arm angle adds both lengths, read as degrees and scaled to angleUnits
                    // per turn. Sines are 1.14 fixed point, hence >> 14.
                    int armAngle = baseAngle + totalLength * GameData.angleUnits / 360;
                    // sin(quarter - angle) serves as the cosine here.
                    int cosine = GameFlow.sinDeg(GameData.angleQuarter - armAngle);
                    int offsetX = radius * GameFlow.sinDeg(armAngle) >> 14;
                    int offsetY = radius * cosine >> 14;
                    // dx, dy is the gap from the platform to the arm end in fixed point, so
                    // applyMove places the platform there in one step.
                    int dx = pivotX + offsetX - x << 8;
                    int dy = pivotY + offsetY - y << 8;
                    actor.applyMove(dx, dy);

                    // The anchor runs on a rail between two path nodes.
                    Actor.loadNode(Collision.nodeSlot(target.readShort(1)));
                    int railX1 = Actor.scratch[0];
                    int railY1 = Actor.scratch[1];
                    Actor.loadNode(Collision.nodeSlot(Actor.scratch[2]));
                    int railX2 = Actor.scratch[0];
                    int railY2 = Actor.scratch[1];
                    // railSine is the sine of the rail's direction; it scales every slide along
                    // the rail below.
                    int railSine = GameFlow.sinDeg(GameFlow.angleOf(railX2 - railX1, railY2 - railY1));

                    // With a rider, the anchor records this platform, the rider is carried by the
                    // same dx, dy, and the anchor's idle counter resets.
                    if (actor.linkedActor != null) {
                        target.linkedActor = actor;
                        actor.linkedActor.applyMove(dx, dy);
                        target.hitCount = 0;

                        // A rider more than 6 px from the pivot swings it. The step grows by
                        // Actor.gridQuarterWidth each frame up to Actor.gridHalfWidth, and is kept
                        // in the anchor's arg 4.
                        if (Math.abs(actor.linkedActor.posX - pivotX) > 6) {
                            int swingStep = target.readShort(4) + Actor.gridQuarterWidth;

                            if (swingStep > Actor.gridHalfWidth) {
                                swingStep = Actor.gridHalfWidth;
                            }

                            target.setArg(4, swingStep);

                            // A rider left of the pivot turns the angle down and sets
                            // Actor.speedScale to -1; a rider right of it turns the angle up and
                            // sets +1.
                            if (actor.linkedActor.posX < pivotX) {
                                target.angle -= swingStep;
                                Actor.speedScale = -1;
                            }

                            if (actor.linkedActor.posX > pivotX) {
                                target.angle += swingStep;
                                Actor.speedScale = 1;
                            }

                            // 51472 / 16384 is about π, so this is roughly the arc
                            // 2·swingStep·π·radius / angleUnits.
                            int slide = (swingStep << 1) * 51472 * radius / GameData.angleUnits >> 14;

                            if (actor.linkedActor.posX < pivotX) {
                                slide = -slide;
                            }

                            // The slide along the rail is projected by railSine and clamped
                            // between the two rail ends.
                            target.posX += slide * railSine >> 14;

                            int minX = Math.min(railX2, railX1);
                            int maxX = Math.max(railX2, railX1);

                            if (target.posX < minX) {
                                target.posX = minX;
                            }

                            if (target.posX > maxX) {
                                target.posX = maxX;
                            }

                            // The anchor's y is re-snapped to the rail after moving, and the
                            // return skips the rest of this frame.
                            Actor.followSlope(target, target.posX);
                            return;
                        }
                        break;
                    }

                    // With no rider, the anchor's link to this platform is cleared.
                    if (actor.equals(target.linkedActor)) {
                        target.linkedActor = null;
                    }

                    if (target.linkedActor == null) {
                        // hitCount counts frames without a rider. Past 300 frames the anchor
                        // drifts 2 px per frame, scaled by railSine, toward whichever rail end is
                        // nearer the player, comparing squared distances.
                        target.hitCount++;

                        // Unused for a while: drift back towards the rail end nearer the player.
                        if (target.hitCount > 300) {
                            int playerX = GameData.playerRef.posX;
                            int playerY = GameData.playerRef.posY;
                            int side;

                            if ((playerX - railX2) * (playerX - railX2) + (playerY - railY2) * (playerY - railY2)
                                    < (playerX - railX1) * (playerX - railX1) + (playerY - railY1) * (playerY - railY1)) {
                                side = target.posX < railX2 ? 2 : -2;

                                // When the anchor is already at that end, nothing moves.
                                if (target.posX == railX2) {
                                    return;
                                }
                            } else {
                                side = target.posX < railX1 ? 2 : -2;

                                if (target.posX == railX1) {
                                    return;
                                }
                            }

                            int oldX = target.posX;
                            int newX = oldX + (side * railSine >> 14);
                            int minX = Math.min(railX2, railX1);
                            int maxX = Math.max(railX2, railX1);

                            if (newX < minX) {
                                newX = minX;
                            }

                            if (newX > maxX) {
                                newX = maxX;
                            }

                            if (oldX != newX) {
                                target.posX = newX;
                                Actor.followSlope(target, target.posX);
                                return;
                            }

                            // When clamping leaves the anchor in place, the idle counter restarts,
                            // so the drift is tried again after another 300 frames.
                            target.hitCount = 0;
                            return;
                        }
                    }
                }
                break;

            case 3:
                // Flags 256 and 0x1000000 are on only while travelling to a node, and are cleared
                // on arrival.
                actor.moveFlags |= 256;
                actor.moveFlags |= 16777216;

                // On arrival the target becomes the next node, and the wait is scratch[4] of the
                // reached node (loaded at the top of this method) scaled by 15/1000 with rounding.
                // A wait of 0 heads on at once; otherwise state 4 counts it down.
                if (actor.steerToNode(actor.slot)) {
                    actor.stop();
                    actor.setTarget(nextSlot);

                    int wait = (Actor.scratch[4] * 15 + 500) / 1000;

                    if (wait > 0) {
                        actor.countdown = wait;
                        actor.enterState(4, false);
                    } else {
                        headForNode(actor);
                    }

                    actor.moveFlags &= ~256;
                    actor.moveFlags &= ~16777216;
                }
                break;

            case 4:
                // State 4 moves on when the countdown reaches 0.
                actor.countdown--;

                if (actor.countdown <= 0) {
                    headForNode(actor);
                }
                break;

            case 9:
                {
                    // State 9 is the fall: animation baseAnim + 2, vertical limits of ±1 unit, and
                    // the hitbox written to dataBuf2.
                    actor.setAnimation(actor.baseAnim + 2);
                    actor.setVerticalRange(-1, 1);
                    actor.writeHitbox(actor.dataBuf2);

                    // A player whose top-edge point at posX lies inside the hitbox becomes
                    // Actor.blockingActor, and flag 256 is cleared.
                    if (Collision.contains(actor.dataBuf2, GameData.playerRef.posX, GameData.playerRef.bounds[1])) {
                        Actor.blockingActor = GameData.playerRef;
                        actor.moveFlags &= ~256;
                    }

                    if ((Actor.blockingActor != null) && (Actor.blockingActor != GameData.playerRef)) {
                        // For another actor blocking the fall, subtype 0 is damaged when flag
                        // 1073741824 is set and ends the fall; subtype 6 gets collision bit 8.
                        switch (Actor.blockingActor.subtype) {
                            case 0:
                                if (BitUtil.hasBits(actor.flags, 1073741824)) {
                                    Actor.blockingActor.damage(actor, 1, false);
                                }

                                startCooldown(actor);
                                break;

                            case 6:
                                Actor.blockingActor.setCollisionBit(8);
                                break;
                        }
                    }

                    // The fall ends once the platform is more than 134 px below camY, or when
                    // Actor.isInAir() reports true.
                    if ((actor.posY > (GameData.camY + 134)) || Actor.isInAir()) {
                        actor.moveFlags &= -5;
                        startCooldown(actor);
                    }
                }
                break;

            case 13:
                // State 13 sinks. Starting at 1536 with -64 acceleration, the downward speed
                // reaches 0 after 24 frames, and the platform then rises in state 14 at up to 4 px
                // per frame.
                if (Actor.isInAir()) {
                    startCooldown(actor);
                }

                if (actor.motion[3] <= 0) {
                    actor.stop();
                    actor.moveFlags = 64;
                    actor.setVerticalRange(-1024, 1024);
                    actor.setRange(0, 0);
                    actor.motion[3] = -1024;
                    actor.motion[1] = -1024;
                    actor.enterState(14, true);
                }
                break;

            case 14:
                // State 14 stops exactly at savedPosZ, whether it is already there or about to
                // pass it; in the second case the velocity is set to the remaining gap. Example:
                // posY 103, savedPosZ 100 and velocity -1024 would reach 99, so the velocity
                // becomes -768.
                if (actor.posY == actor.savedPosZ) {
                    actor.stop();
                    actor.enterState(0, false);
                } else if ((actor.posY + (actor.motion[3] >> 8)) <= actor.savedPosZ) {
                    actor.stop();
                    actor.motion[3] = (actor.savedPosZ - actor.posY) << 8;
                    actor.enterState(0, false);
                } else if (actor.posY <= (actor.savedPosZ + actor.bounds[3] - actor.bounds[1])) {
                    // Within one platform height of the resting y, restore animation dataBuf[0] +
                    // 2 plays back to the base animation.
                    actor.playAnim(actor.dataBuf[0] + 2, actor.dataBuf[0], false);
                }
                break;
        }
    }



    // Sets off towards the current path node, or parks when there is none.
    private static void headForNode(Actor actor) {
        actor.stop();

        if (Actor.isValidNode(actor.slot)) {
            Actor.loadNode(actor.slot);

            // Arg 0 is the speed in pixels per frame, and both axis limits are set to it.
            int speed = actor.readShort(0) << 8;

            actor.setVerticalRange(-speed, speed);
            actor.setRange(-speed, speed);
            actor.moveToward(Actor.scratch[0], Actor.scratch[1], 256, speed);

            int length;
            // With no wait at the node and a non-zero acceleration from moveToward, the direction
            // of that acceleration is turned into full-speed velocity. Example: acceleration (256,
            // 0) and speed 1024 give length 256 and velocity (1024, 0). The long cast keeps the
            // product from overflowing int.
            if ((Actor.scratch[4] == 0) &&
               ((length = GameData.sqrt((actor.motion[0] * actor.motion[0]) + (actor.motion[1] * actor.motion[1]))) != 0)) {
                // Move at full speed straight away instead of accelerating.
                actor.motion[2] = (int) ((long) actor.motion[0] * speed / length);
                actor.motion[3] = (int) ((long) actor.motion[1] * speed / length);

                actor.motion[0] = (actor.motion[1] = 0);
            }

            // State 3 travels to the node; state 2 parks when there is no valid node.
            actor.enterState(3, false);
        } else {
            actor.enterState(2, false);
        }
    }

    public static void dropRider(Actor actor) {
        // With a rider, this clears the link and bit 0x10000000 of the player's flags (-268435457
        // is its complement), the bit states 10 and 12 test. Without a rider nothing happens.
        if (actor.linkedActor != null) {
            actor.linkedActor = null;
            GameData.playerRef.flags &= -268435457;
        }
    }

    // False while the actor is in one of its falling or rising states (9, 13, 14).
    public static boolean isMoving(Actor actor) {
        // Only the low 24 bits count, so the collapse sign bit does not affect the result.
        switch (actor.mode & 16777215) {
            case 9:
            case 13:
            case 14:
                return false;

        }

        return true;
    }

    private static void startCooldown(Actor actor) {
        // Drops the rider, sets vars[0] to animation 2's duration plus 15 frames and queues
        // baseAnim + 3.
        dropRider(actor);
        actor.vars[0] = actor.animFont.animDuration(2) + 15;
        actor.queueAnim(actor.baseAnim + 3);
    }

    // Trigger zone: starts a scripted event when its condition is met while the player is inside.
    public static void updateTriggerZone(Actor actor) {
        // Flag 128 is cleared every frame.
        actor.flags &= -129;

        boolean triggered = false;
        // The point tested is half the player's height above posY.
        boolean inside = Collision.contains(actor.bounds, GameData.playerRef.posX, GameData.playerRef.posY - (GameData.playerRef.height() >> 1));

        // Mode 6 waits until the game is unpaused, then ends event arg 3 and rearms in mode 2.
        if (actor.mode == 6) {
            if (!GameData.isPaused()) {
                GameData.endEvent(actor.readShort(3));
                actor.mode = 2;
            }
            return;
        }

        short kind = actor.readShort(2);

        if (inside) {
            // 99999 means no key is needed. Kinds that set a key fire on that key while the player
            // is inside.
            int key = 99999;

            switch (kind) {
                case 0:
                    triggered = true;
                    break;

                case 1:
                    // Kind 1 fires when key mask 327712 is pressed or held.
                    key = 327712;
                    break;

                case 2:
                    if ((Actor.playerState == 0) || (Actor.playerState == 6)) {
                        // Kind 2 fires on mask 0x4004, but only in player states 0 and 6.
                        key = 0x4004;
                    }
                    break;

                case 3:
                    triggered = Actor.hasStageFlag(1);
                    break;

                case 5:
                    // facingLeft is reused to mean "player was inside last frame" and is written
                    // below. So kind 5 fires on the frame the player enters, and kind 4, tested
                    // outside, on the frame the player leaves.
                    triggered = !actor.facingLeft;
                    break;

                case 6:
                    triggered = Actor.playerState == 5;
                    break;

                case 7:
                    triggered = Actor.playerState == 11;
                    break;

                case 8:
                    // A pending tap is consumed whether or not it lies in the zone, but only while
                    // the player is inside. Kind 9 does the same with the release point.
                    if (GameData.tapX != -1) {
                        triggered = Collision.contains(actor.bounds, GameData.tapX, GameData.tapY);
                        GameData.tapX = -1;
                        GameData.tapY = -1;
                    }
                    break;

                case 9:
                    if (GameData.releaseX != -1) {
                        triggered = Collision.contains(actor.bounds, GameData.releaseX, GameData.releaseY);
                        GameData.releaseX = -1;
                        GameData.releaseY = -1;
                    }
                    break;

                case 10:
                    // Kind 10 fires while the player shows animation 25, 26 or 27.
                    if ((GameData.playerRef.animId == 25) ||
                        (GameData.playerRef.animId == 26) ||
                        (GameData.playerRef.animId == 27)) {
                        triggered = true;
                    }
                    break;
            }

            if (key != 99999) {
                triggered = GameData.isKeyPressed(key);

                if (key == 327712) {
                    triggered = triggered || GameData.isKeyHeld(key);
                }
            }
        } else if (kind == 4) {
            triggered = actor.facingLeft;
        }

        actor.facingLeft = inside;

        if (triggered) {
            // arg(5) == 1 waits for focus. The trigger is dropped rather than queued if any gate
            // fails, and retried next frame.
            if ((actor.readShort(5) == 1) && !GameData.hasFocus) {
                return;
            }

            if (Actor.isBusy()) {
                return;
            }

            if (GameData.isPaused()) {
                return;
            }

            // Starts event arg 3 and waits in mode 6 for it to end.
            GameData.startEvent(actor.readShort(3));
            actor.mode = 6;

            short delay = actor.readShort(4);
            // Arg 4 scaled by 15/1000 with rounding sets a timer, so 1000 gives 15 ticks. Values
            // from 0 to 33 give 0 ticks and no timer, while a negative value calls
            // GameFlow.startTimer(soundId, 160) and sets the timer to -1.
            int ticks = (delay * 15 + 500) / 1000;

            if (ticks > 0) {
                actor.setTimer(ticks);
            } else if (delay < 0) {
                GameFlow.startTimer(actor.soundId, 160);
                actor.setTimer(-1);
            }
        }
    }



    // Spawns an actor of kind 27 a while after the player steps on it.
    public static void updateSpawner(Actor actor) {
        // extra[4] is the delay before spawning and extra[5] the delay before rearming, both
        // counted in frames below.
        short spawnDelay = actor.extra[4];
        short rearmDelay = actor.extra[5];

        // dataBuf[0] captures the base animation once. The idle, active, spent and spawned
        // animations are base, +1, +2 and +3.
        if (actor.dataBuf == null) {
            actor.dataBuf = new int[] { actor.animId };
        }

        int baseAnim = actor.dataBuf[0];

        switch (actor.mode) {
            case 0:
                // The trigger box sits at offset extra[2], extra[3] from the position and is
                // extra[0] wide and extra[1] tall.
                actor.bounds[0] = (short) (actor.posX + actor.extra[2]);
                actor.bounds[1] = (short) (actor.posY + actor.extra[3]);
                actor.bounds[2] = (short) (actor.bounds[0] + actor.extra[0]);
                actor.bounds[3] = (short) (actor.bounds[1] + actor.extra[1]);
                actor.mode = 2;
                break;

            case 2:
                actor.setAnimation(baseAnim);

                if (Actor.rectsOverlap(actor.bounds, GameData.playerRef.bounds)) {
                    // Overlap with the player starts the spawn countdown.
                    actor.mode = 23;
                    actor.hitCount = spawnDelay;
                }
                break;

            case 23:
                actor.setAnimation(baseAnim + 1);

                // Post-decrement, so a spawnDelay of n takes n + 1 frames. A negative spawnDelay passes
                // zero and then never fires.
                if (actor.hitCount-- == 0) {
                    // The spawned kind-27 actor plays base + 3, and the spawner moves to mode 9 to
                    // wait before rearming.
                    Actor spawned = createActor(27, actor.posX, actor.posY);
                    spawned.setAnimation(baseAnim + 3);
                    spawned.start();
                    actor.mode = 9;
                    actor.hitCount = rearmDelay;
                }
                break;

            case 9:
                actor.setAnimation(baseAnim + 2);

                // Rearming takes rearmDelay + 1 frames by the same post-decrement, and a spawner
                // with 0 hit points stays spent in mode 9.
                if ((actor.hitCount-- <= 0) && (actor.hitPoints != 0)) {
                    actor.mode = 2;
                }
                break;
        }
    }



    // Moves in a fixed direction until it hits the player or a wall.
    public static void updateRoller(Actor actor) {
        // dataBuf[0] is set once to the starting animation.
        if (actor.dataBuf == null) {
            actor.dataBuf = new int[] { actor.animId };
        }

        // Stage flag 16 turns the roller into its effect (animation + 1) before anything else.
        if (Actor.hasStageFlag(16)) {
            actor.becomeEffect(actor.animId + 1);
            return;
        }

        switch (actor.mode) {
            case 0:
                actor.moveFlags |= 16777216;
                actor.moveFlags |= 2;
                actor.setRange(-25600, 25600);
                actor.setVerticalRange(-25600, 25600);

                // The animation sets the direction at 4352 (17 px per frame): 9 down, 14 right, 19
                // left. Any other animation keeps the current velocity.
                switch (actor.animId) {
                    case 9:
                        actor.motion[2] = 0;
                        actor.motion[3] = 4352;
                        break;

                    case 14:
                        actor.motion[2] = 4352;
                        actor.motion[3] = 0;
                        break;

                    case 19:
                        actor.motion[2] = -4352;
                        actor.motion[3] = 0;
                        break;
                }

                // With no acceleration, the roller keeps its speed.
                actor.motion[0] = (actor.motion[1] = 0);
                actor.mode = 9;
                break;

            case 9:
                {
                    boolean trigger = Actor.rectsOverlap(actor.bounds, GameData.playerRef.bounds);

                    // The roller stops and becomes its effect on touching the player or on
                    // moveResult bit 0x100000 or 4. Only the player case deals damage.
                    if (trigger || (BitUtil.hasBits(Actor.moveResult, 0x100000)) || (BitUtil.hasBits(Actor.moveResult, 4))) {
                        actor.stop();
                        actor.becomeEffect(actor.animId + 1);

                        if (trigger) {
                            GameData.playerRef.damage(actor, 1, false);
                        }
                    }
                }
                break;
        }
    }

    // Item box: hands out the item with id arg(0) unless it is already owned.
    public static void updateItemBox(Actor actor) {
        switch (actor.mode) {
            case 0:
                {
                    actor.stop();

                    // Arg 0 is an item id looked up in Actor.itemIds, and the first match wins.
                    // Ids of 0 or less skip the search.
                    int index = -1;
                    short id = actor.readShort(0);

                    if (id > 0) {
                        for (int i = 0; i < Actor.itemCount; i++) {
                            if (Actor.itemIds[i] == id) {
                                index = i;
                                break;
                            }
                        }
                    }

                    if (index > -1) {
                        // Once found, arg 0 is overwritten with the table index, which mode 6
                        // later reads back and passes to the item lookups. An id that is not in
                        // the table stays as it was.
                        actor.setArg(0, index);
                    }

                    // The bounds come from args 3, 4, 1 and 2.
                    actor.setBounds(actor.readShort(3), actor.readShort(4), actor.readShort(1), actor.readShort(2));

                    // A box whose item is already owned opens at once: mode 37, animation 2 and
                    // bit 4 of moveFlags cleared.
                    if (index >= 0 && !GameFlow.isNotLocked(GameData.counterBytes, index, -1)) {
                        actor.moveFlags &= ~4;
                        actor.setAnimation(2);
                        actor.mode = 37;
                        return;
                    }

                    actor.mode = 2;
                }
                break;

            case 2:
                // Collision bit 131072 is the bit player state 7 sets on Actor.blockingActor when
                // it lands. Here it opens the box and puts the player in state 19.
                if (BitUtil.hasBits(actor.collisionBits, 131072)) {
                    Actor.notifyContact(actor, 2);
                    Actor.clearInput();
                    GameData.playerRef.setState(19);
                    actor.moveFlags &= ~4;
                }

                if (Actor.rectsOverlap(actor.clipBounds, GameData.playerRef.bounds)) {
                    // The prompt effect appears 65 px above the box once, when none exists and
                    // Actor.isFirstActivation(1) allows it. It is removed when the player leaves
                    // clipBounds.
                    if (Actor.promptEffect == null && Actor.isFirstActivation(1)) {
                        Actor.promptEffect = Actor.spawnEffect(GameData.loadSprite(14, 12), 12, actor.posX, actor.posY - 65, 2);
                    }

                    Actor.notifyContact(actor, 2);
                    return;
                }

                if (Actor.promptEffect != null) {
                    Actor.promptEffect.remove();
                    Actor.promptEffect = null;
                }
                break;

            case 6:
                {
                    short id;

                    // The item is spawned on animation tick 2, 24 px above the box, only when arg
                    // 0 is non-negative and GameFlow.isNotLocked allows it.
                    if (actor.frameTick == 2 && (id = actor.readShort(0)) >= 0 && GameFlow.isNotLocked(GameData.counterBytes, id, -1)) {
                        int kind = Actor.itemLane(id);
                        int variant = Actor.itemSpeed(id);

                        // For kind 2 other than variant 4, the item value travels through
                        // Actor.lastTouch, which createActor copies into slot 9 of the spawn
                        // record.
                        if (kind == 2 && variant != 4) {
                            Actor.lastTouch = Actor.itemValue(id);
                        }

                        Actor item = createActor(kind, actor.posX, actor.posY - 24);

                        if (kind == 2 && variant == 4) {
                            // Variant 4 takes its sprite set from the item value and its animation
                            // from the item flags.
                            item.extra[1] = 4;
                            item.extra[2] = (short) Actor.itemValue(id);
                            item.animFont = GameData.sprites[item.extra[2]];
                            item.setAnimation(Actor.itemFlags(id));
                        } else if (kind == 2 && variant == 8) {
                            item.extra[1] = 8;
                        }

                        item.setPersistId(33554432, id);
                        item.allocMotion();
                        item.setRange(-1536, 1536);
                        item.setVerticalRange(-1536, 1536);
                        // The item, tagged with its persist id, floats out in mode 19 with limits
                        // of ±6 px per frame.
                        item.mode = 19;
                    }

                    // When the opening animation finishes, the box records its flag and stays open
                    // in mode 37.
                    if (actor.isIdle()) {
                        GameFlow.setNibbleFlag(actor.persistId, 1, false);
                        actor.moveFlags &= ~4;
                        actor.setAnimation(2);
                        actor.mode = 37;
                    }
                }
                break;
        }
    }



    // Starts the player's collect state when the player enters the zone.
    public static void updateHarvestZone(Actor actor) {
        switch (actor.mode) {
            case 0:
                actor.stop();
                // The bounds come from args 5, 6, 3 and 4.
                actor.setBounds(actor.readShort(5), actor.readShort(6), actor.readShort(3), actor.readShort(4));
                actor.mode = 2;
                break;

            case 2:
                // Entry needs overlap with clipBounds, a supported player (isUnsupported false),
                // and a player not already in state 22.
                if (Actor.rectsOverlap(actor.clipBounds, GameData.playerRef.bounds) && !GameData.playerRef.isUnsupported() && Actor.playerState != 22) {
                    Actor.notifyContact(actor, 3);
                    Actor.clearInput();
                    // The timer and its maximum start equal, at arg 0 scaled by 15/1000 with
                    // rounding; 4000 gives 60 frames.
                    Actor.harvestTimer = Actor.harvestTimerMax = ((actor.readShort(0) * 15) + 500) / 1000;
                    Actor.harvestCount = 0;
                    Collision.enterHarvestZone(actor, GameData.playerRef);
                    actor.moveFlags &= -5;
                }
                break;
        }
    }

    // Platform moving along a node path, optionally carried along by a parent actor.
    public static void updatePathMover(Actor actor) {
        // extra[0] is the first node key, extra[1] a parent entity id (-1 for none), extra[2] the
        // speed and extra[3] the contact damage.
        short nodeKey = actor.extra[0];
        short parentId = actor.extra[1];
        short speed = actor.extra[2];
        short damage = actor.extra[3];

        switch (actor.mode) {
            case 0:
                actor.slot = Collision.nodeSlot(nodeKey);

                // The parent's position at start is kept in dataBuf, so each later frame can move
                // by the parent's change.
                if ((parentId != -1) && (actor.dataBuf == null)) {
                    int parentSlot = GameFlow.findEntitySlot(parentId);

                    if (parentSlot >= 0) {
                        Actor parent = GameData.actors[parentSlot];
                        actor.dataBuf = new int[] { parent.posX, parent.posY };
                    }
                }

                if (actor.slot >= 0) {
                    // Without a valid node the mover still enters mode 2 with slot -1 and never
                    // moves along a path.
                    actor.followPath(actor.slot, speed);
                }

                actor.mode = 2;
                break;

            case 2:
                boolean noPath;

                if (parentId != -1) {
                    int parentSlot = GameFlow.findEntitySlot(parentId);

                    if (parentSlot >= 0) {
                        Actor parent = GameData.actors[parentSlot];
                        int dx = parent.posX - actor.dataBuf[0];
                        int dy = parent.posY - actor.dataBuf[1];

                        // Shift the actor and every node of its loop by the parent's movement.
                        if ((dx != 0) || (dy != 0)) {
                            // The node walk runs until it returns to actor.slot, so a parented
                            // mover's path must be a closed loop containing its current node.
                            actor.applyMove(dx << 8, dy << 8);

                            int slot = actor.slot;
                            int idx;

                            do {
                                idx = Actor.nodeOffset(slot);
                                Actor.nodes[idx] += dx;
                                Actor.nodes[idx + 1] += dy;
                                slot = Collision.nodeSlot(Actor.nodes[idx + 2]);
                            } while (slot != actor.slot);

                            actor.dataBuf[0] = parent.posX;
                            actor.dataBuf[1] = parent.posY;
                        }
                    }
                }

                // noPath is read before this frame's step, so a mover whose path ends this frame
                // still hurts the player this frame.
                noPath = actor.slot == -1;

                if ((actor.slot != -1) && (actor.steerToNode(actor.slot))) {
                    // The raw next key is read first. -1 ends the path and zeroes the velocity;
                    // any other key is resolved to a slot and followed.
                    actor.slot = Actor.nodes[Actor.nodeOffset(actor.slot) + 2];

                    if (actor.slot != -1) {
                        actor.slot = Collision.nodeSlot(actor.slot);
                        actor.followPath(actor.slot, speed);
                    } else {
                        actor.motion[3] = (actor.motion[2] = 0);
                    }
                }

                // The damage is extra[3], dealt on every frame of overlap.
                if (Actor.rectsOverlap(actor.bounds, GameData.playerRef.bounds) && !noPath) {
                    GameData.playerRef.damage(actor, damage, false);
                }

                // Type 28 shakes the screen on tick 0 of animation 1.
                if ((actor.type == 28) && (actor.animId == 1) && (actor.frameTick == 0)) {
                    GameData.shakeScreen(3);
                }

                break;
        }
    }

    // Player state 22: pressing the action key makes the target drop its items.
    private static void updateHarvest(Actor actor, int step) {
        if (step == 1) {
            // The harvest ends when the timer has run out or arg 1 drops have been made. The
            // target is then removed and the player returns to state 0.
            if (Actor.harvestTimer <= 0 || Actor.harvestCount >= Actor.activeTarget.readShort(1)) {
                Actor.harvestTimer = -1;
                actor.actionPressed = false;
                GameFlow.removeEntity(Actor.activeTarget, true);
                actor.resetPhysics();
                actor.setAnimation(0);
                actor.setState(0);
                return;
            }

            // The timer only runs once it is below its maximum. The first key-128 press starts it
            // by taking one off, so waiting before the first press costs no time.
            if (Actor.harvestTimer < Actor.harvestTimerMax) {
                Actor.harvestTimer--;
            }

            if (Actor.isKeyDown(128)) {
                actor.actionPressed = true;
                GameData.playSound(9);

                if (Actor.harvestTimer == Actor.harvestTimerMax) {
                    Actor.harvestTimer--;
                }
            }

            // This runs at the end of each animation cycle. With no press since the last cycle,
            // idle animations 32 and 0 show. With a press, 79 plays on the player and 4 on the
            // target, and arg 2 drops are released.
            if (actor.isIdle()) {
                if (!actor.actionPressed) {
                    Actor.activeTarget.setAnimation(0);
                    actor.setAnimation(32);
                    return;
                }

                actor.setAnimation(79);
                Actor.activeTarget.setAnimation(4);
                actor.actionPressed = false;

                if (Actor.harvestCount < Actor.activeTarget.readShort(1)) {
                    short drops = Actor.activeTarget.readShort(2);

                    for (int i = 0; i < drops; i++) {
                        // Kind 2 has a record in createActor, so each drop takes its slot 9 from
                        // whatever Actor.lastTouch holds.
                        Actor drop = createActor(2, Actor.activeTarget.posX, Actor.activeTarget.posY);

                        drop.allocMotion();

                        drop.setRange(-1280, 1280);
                        drop.setVerticalRange(-8192, 0);

                        // Each drop flies out at up to 5 px per frame sideways and 12 to 32 px per
                        // frame upward, with 3 px of downward acceleration.
                        drop.motion[2] = GameData.randomRange(-1280, 1280);
                        drop.motion[3] = -GameData.randomRange(3072, 8192);
                        drop.motion[1] = 768;
                        drop.mode = 27;
                        drop.pendingRemoval = true;
                        drop.extra[0] = 0;

                        // Each drop raises counter 0 by one, along with stage stat 7, and marks
                        // the HUD for redraw.
                        GameFlow.setCounter(0, GameData.getStat(0) + 1, true);

                        Actor.harvestCount++;
                        GameData.stageStats[7]++;
                        GameData.hudDirty = true;

                        // Drops stop mid-batch once the total reaches arg 1.
                        if (Actor.harvestCount >= Actor.activeTarget.readShort(1)) {
                            return;
                        }
                    }
                }
            }
        } else if (step == 0) {
            // Entering the state stops the player, pins both speed limits to 0 and shows animation
            // 28.
            actor.stop();
            actor.setRange(0, 0);
            actor.setVerticalRange(0, 0);
            actor.setAnimation(28);
        } else if (step == 2) {
            Actor.blockKeys(128, 20);
        }
    }

    // Player state 27: climbing a ladder.
    private static void updateLadder(Actor actor, int step) {
        if (step == 1) {
            // Only type 0 responds to input while climbing.
            if (actor.type == 0) {
                // When Actor.playerLevel is not 0, the climb waits for the animation to finish and
                // then updates the slide with 0.
                if (Actor.playerLevel != 0) {
                    if (!actor.isIdle()) {
                        return;
                    }

                    Collision.updateSlide(actor, 0);
                }

                // Keys 8 and 16 jump off the ladder to the left or right, after a 24 px (6144)
                // shift that way.
                if (Actor.isKeyDown(8)) {
                    actor.motion[3] = 0;
                    actor.motion[1] = 0;
                    Actor.runLatch = false;
                    actor.facingLeft = true;
                    actor.nudge(-6144, 0);
                    actor.jump(-1);
                    return;
                }

                if (Actor.isKeyDown(16)) {
                    actor.motion[3] = 0;
                    actor.motion[1] = 0;
                    Actor.runLatch = false;
                    actor.facingLeft = false;
                    actor.nudge(6144, 0);
                    actor.jump(1);
                    return;
                }

                // offLadder is true when the cell at offset (0, 2) is not tile 21.
                boolean offLadder = actor.cellTile(0, 2) != 21;

                // Key 1 or 2, or a pad direction while off the ladder, walks off in state 1. The
                // 24 px side step only happens while still over ladder tiles.
                if (Actor.isKeyDown(1) || (GameData.padDirection == -1 && offLadder)) {
                    actor.motion[3] = 0;
                    actor.motion[1] = 0;
                    Actor.runLatch = false;
                    actor.facingLeft = true;

                    if (!offLadder) {
                        actor.nudge(-6144, 0);
                    }

                    actor.setState(1);
                    return;
                }

                if (Actor.isKeyDown(2) || (GameData.padDirection == 1 && offLadder)) {
                    actor.motion[3] = 0;
                    actor.motion[1] = 0;
                    Actor.runLatch = false;
                    actor.facingLeft = false;

                    if (!offLadder) {
                        actor.nudge(6144, 0);
                    }

                    actor.setState(1);
                    return;
                }

                // Mask 524316 climbs up at 2560 (10 px per frame), but only while tile 21
                // continues at (0, 2). Key 32 climbs down at the same speed.
                if (Actor.isKeyDown(524316) && actor.cellTile(0, 2) == 21) {
                    actor.motion[3] = -2560;
                    actor.motion[1] = -2560;
                } else if (Actor.isKeyDown(32)) {
                    actor.motion[3] = 2560;
                    actor.motion[1] = 2560;
                } else {
                    actor.motion[3] = 0;
                    actor.motion[1] = 0;
                }

                // Probe slightly lower for the bottom of the ladder.
                actor.bounds[1] += 10;
                boolean atBottom = actor.cellTile(0, 0) != 21;
                actor.bounds[1] -= 10;

                // At the bottom the slide is updated with 1 and the box is widened by one pixel on
                // each side.
                if (atBottom) {
                    Collision.updateSlide(actor, 1);
                    actor.bounds[0]--;
                    actor.bounds[2]++;
                    actor.facingLeft = false;
                    return;
                }

                // Animation 52 shows while climbing and 53 while still.
                if (actor.motion[3] != 0) {
                    actor.setAnimation(52);
                    return;
                }

                actor.setAnimation(53);
            }
        } else if (step == 0) {
            // On entry the x motion is zeroed, moveFlags bit 1 is cleared, the vertical limits are
            // ±10 px per frame, and x is snapped to the column centre; column 5, for example,
            // gives 5 × 24 + 12 = 132 px.
            actor.motion[0] = 0;
            actor.motion[2] = 0;
            actor.moveFlags &= ~1;
            actor.stop();
            actor.resetVelocity();
            actor.setVerticalRange(-2560, 2560);
            actor.setGait(5);
            actor.moveTo(actor.cellColumn(0) * 24 + 12 << 8, actor.motion[5]);
            GameData.setCameraMode(9);
            actor.resetPhysics();
            actor.setAnimation(53);
            Actor.blockKeys(2146959355, 3);
        }
    }

    // Player state 30: swinging on a rope.
    private static void updateSwing(Actor actor, int step) {
        long cos = GameFlow.sinFixed(((Actor) null).angle + 90);
        long sin = GameFlow.sinFixed(((Actor) null).angle);
        int posX = ((Actor) null).posX;
        int posY = ((Actor) null).posY;
        int width = ((Actor) null).readTypeData(6);
        int height = ((Actor) null).readTypeData(7);
        int halfW = width / 2;
        int halfH = height / 2;

        if (step == 1) {
            actor.moveTo((posX << 8) + (GameData.mapRange((int) (-cos * halfW), (int) (cos * halfW), Actor.swingPos, -25600, 25600) >> 6)
                    - (int) ((halfH << 8) * -sin >> 14),
                    (posY << 8) + (GameData.mapRange((int) (-sin * halfW), (int) (sin * halfW), Actor.swingPos, -25600, 25600) >> 6)
                    - (int) ((halfH << 8) * cos >> 14));

            Actor.swingSpeed = ((Actor) null).angle * 51;

            // Key 1 or 2 pushes the swing by 1792 left or right. Key 128 pushes 2688 along the
            // facing and records the frame in Actor.swingPressTime.
            if (Actor.isKeyDown(1)) {
                actor.facingLeft = true;
                Actor.swingSpeed -= 1792;
                actor.setAnimation(2);
            } else if (Actor.isKeyDown(2)) {
                actor.facingLeft = false;
                Actor.swingSpeed += 1792;
                actor.setAnimation(2);
            } else if (Actor.isKeyDown(128)) {
                if (actor.facingLeft) {
                    Actor.swingSpeed -= 2688;
                } else {
                    Actor.swingSpeed += 2688;
                }

                actor.setAnimation(5);
                Actor.swingPressTime = GameData.frameCount;
            } else {
                actor.setAnimation(0);
            }

            // swingPos stays a valid hold only within ±25600. Beyond that the player falls in
            // state 2 at 5120 (20 px per frame).
            Actor.swingPos += Actor.swingSpeed;

            if ((Actor.swingPos >= -25600) && (Actor.swingPos <= 25600)) {
                if (Actor.isKeyDown(8)) {
                    actor.facingLeft = true;

                    // A jump key pressed more than 2 frames after the last key-128 push is a
                    // normal jump into state 3. Within 2 frames it becomes leap 41 instead.
                    if ((GameData.frameCount - Actor.swingPressTime) > 2) {
                        actor.jump(-1);
                        actor.setState(3);
                    } else {
                        actor.leap(41, -1, true);
                    }

                    ((Actor) null).hitCount = 2;
                } else if (Actor.isKeyDown(16)) {
                    actor.facingLeft = false;

                    if ((GameData.frameCount - Actor.swingPressTime) > 2) {
                        actor.jump(1);
                        actor.setState(3);
                    } else {
                        actor.leap(41, 1, true);
                    }

                    ((Actor) null).hitCount = 2;
                } else if (Actor.isKeyDown(524292)) {
                    if ((GameData.frameCount - Actor.swingPressTime) > 2) {
                        actor.jump(0);
                        actor.setState(3);
                    } else {
                        actor.leap(41, actor.facingLeft ? -1 : 1, true);
                    }

                    ((Actor) null).hitCount = 2;
                }
            } else {
                actor.motion[3] = 5120;
                actor.setState(2);
                ((Actor) null).hitCount = 2;
            }

            // Actor.swingDelay (4 on entry) holds the angle still for the first frames. After that
            // the angle moves by swingPos × 947 / 25600 per frame, so swingPos 12800 adds 473,
            // clamped to ±7680.
            if (Actor.swingDelay-- <= 0) {
                Actor.swingAngle = (int) (Actor.swingAngle + Actor.swingPos * 947L / 25600L);

                if (Actor.swingAngle < -7680) {
                    Actor.swingAngle = -7680;
                } else if (Actor.swingAngle > 7680) {
                    Actor.swingAngle = 7680;
                }
            }

            ((Actor) null).angle = Actor.swingAngle >> 8;
            return;
        }

        if (step == 0) {
            // Entry clears both latches, stops the player, clears bit 1 of moveFlags and sets the
            // delay to 4.
            Actor.jumpLatch = false;
            Actor.runLatch = false;
            actor.setAnimation(Actor.idleAnim());
            actor.stop();
            actor.moveFlags &= -2;

            Actor.swingPos = GameData.mapRange(-25600, 25600, (int) ((actor.posX - posX) * cos + (actor.posY - posY) * sin >> 14), -halfW, halfW);
            Actor.swingAngle = ((Actor) null).angle << 8;
            Actor.swingDelay = 4;
        }
    }

    // Player state 31: sitting in a cannon; the action key fires.
    private static void updateCannon(Actor actor, int step) {
        if (step == 1) {
            // A cannonTimer of -1 means the player is still loaded. From the shot on, it counts
            // flight frames.
            if (Actor.cannonTimer == -1) {
                if (Actor.isKeyDown(128)) {
                    // Key 128 fires. The velocity is 6400 (25 px per frame) along the aim angle
                    // minus 90, converted through GameFlow.cos and GameFlow.sin with the << 8
                    // scaling, with 1 px of downward acceleration. The player is placed at the
                    // muzzle offset from the cannon.
                    Actor.cannon.setPose(3, 0, false);
                    GameFlow.setCameraNudge(30001, 30001);
                    GameData.cameraTarget = null;
                    Actor.cannonTimer = 0;
                    actor.setAnimation(36);
                    actor.motion[2] = BitUtil.mulFixed(6400, GameFlow.cos(Actor.cannon.dataBuf[1] - 90 << 8));
                    actor.motion[3] = BitUtil.mulFixed(6400, GameFlow.sin(Actor.cannon.dataBuf[1] - 90 << 8));
                    actor.motion[0] = 0;
                    actor.motion[1] = 256;

                    // The facing follows the horizontal launch direction; a purely vertical shot
                    // keeps it.
                    if (actor.motion[2] > 0) {
                        actor.facingLeft = false;
                    } else if (actor.motion[2] < 0) {
                        actor.facingLeft = true;
                    }

                    int muzzleX = 20 * GameFlow.cos(Actor.cannon.dataBuf[1] - 90 << 8);
                    int muzzleY = 20 * GameFlow.sin(Actor.cannon.dataBuf[1] - 90 << 8);
                    actor.moveTo((Actor.cannon.posX << 8) + muzzleX, (Actor.cannon.posY + 20 << 8) + muzzleY);
                    Actor.launched = true;
                    return;
                }

                // Step through the cannon's list of aim angles.
                if (Actor.cannon.hitCount-- <= 0) {
                    Actor.cannon.hitCount = 13;
                    Actor.cannon.dataBuf[0] = (Actor.cannon.dataBuf[0] + 1) % 8;

                    if (Actor.cannon.extra[Actor.cannon.dataBuf[0]] < 0) {
                        Actor.cannon.dataBuf[0] = 0;
                    }

                    Actor.cannon.dataBuf[1] = Actor.cannon.extra[Actor.cannon.dataBuf[0]];
                    Actor.cannon.setPose(2, 2, false);
                }
            } else {
                // After the shot, the player goes to state 2 on Actor.isPlayerFree(), losing x
                // speed, or after 25 frames. Landing gives state 0 when there is no x speed,
                // otherwise state 6 with x speed clamped to ±384.
                GameData.showHint = false;
                Actor.cannonTimer++;

                if (Actor.isPlayerFree()) {
                    actor.motion[2] = 0;
                    actor.setState(2);
                    return;
                }

                if (Actor.cannonTimer > 25) {
                    actor.setState(2);
                    return;
                }

                if (Actor.isInAir()) {
                    if (actor.motion[2] == 0) {
                        actor.resetVelocity();
                        actor.setState(0);
                        return;
                    }

                    actor.motion[2] = GameFlow.clamp(actor.motion[2], -384, 384);
                    actor.setState(6);
                }
            }
        } else if (step == 0) {
            // Entry takes the cannon from Actor.cannonLink, clears the link, places the player 20
            // px lower than the cannon's position and resets the aim countdown to 13. The camera
            // is nudged toward the region in extra[8], or 30 px down when there is none.
            Actor.jumpLatch = false;
            Actor.runLatch = false;
            actor.setAnimation(Actor.idleAnim());
            actor.stop();
            actor.setRange(-25600, 25600);
            actor.setVerticalRange(-25600, 25600);
            Actor.cannonTimer = -1;
            actor.setAnimation(55);
            actor.moveFlags &= ~1;
            Actor.cannon = Actor.cannonLink;
            Actor.cannonLink = null;
            actor.moveTo(Actor.cannon.posX << 8, Actor.cannon.posY + 20 << 8);

            short aimRegion = Actor.cannon.extra[8];
            Actor.cannon.dataBuf[1] = Actor.cannon.extra[Actor.cannon.dataBuf[0]];
            Actor.cannon.hitCount = 13;
            Actor.cannon.setPose(1, 2, false);

            if (aimRegion > 0) {
                int region = Collision.findIndex(aimRegion);
                int centerX = Actor.lookupLeft(region) + Actor.lookupRight(region) / 2;
                int centerY = Actor.lookupTop(region) + Actor.lookupBottom(region) / 2;
                GameFlow.setCameraNudge(centerX - Actor.cannon.posX, centerY - Actor.cannon.posY + 30);
            } else {
                GameFlow.setCameraNudge(0, 30);
            }

            GameData.cameraTarget = null;
        } else if (step == 2) {
            // Leaving clears Actor.launched.
            Actor.launched = false;
        }
    }

    // Slope code for the surface under the actor, or 0 when not on a slope.
    public static int slopeCode(Actor actor) {
        // A code is only returned when moveResult has bit 64 or 128. The tile below picks it: 0–3
        // give 0x10001, 4–5 give 0x30002, 25–28 give 0x30003, 18–19 give 0x30004, and anything
        // else gives 0.
        if (BitUtil.hasBits(Actor.moveResult, 64) || BitUtil.hasBits(Actor.moveResult, 128)) {
            int surface = actor.tileBelow(0);

            if (surface >= 0 && surface <= 3) {
                return 65537;
            }

            if (surface >= 4 && surface <= 5) {
                return 196610;
            }

            if (surface >= 25 && surface <= 28) {
                return 196611;
            }

            if (surface >= 18 && surface <= 19) {
                return 196612;
            }
        }

        return 0;
    }

    // Player state handlers. step: 0 = enter, 1 = update, 2 = leave.
    public static void updatePlayerState(Actor actor, int state, int step) {
        switch (state) {
            case 0:
                if (step == 1) {
                    // Falling, Collision.tryAction and Collision.tryDash are tried in that order,
                    // and the first that returns true takes over this frame.
                    if (!actor.startFalling() && !Collision.tryAction(actor) && !Collision.tryDash(actor)) {
                        boolean crouched;

                        // Key 32 crouches through playThenEnter(11, 4), and the remaining idle
                        // checks are skipped this frame.
                        if (Actor.isKeyDown(32)) {
                            actor.setGait(1);
                            actor.resetPhysics();
                            actor.playThenEnter(11, 4);
                            crouched = true;
                        } else {
                            crouched = false;
                        }

                        if (!crouched) {
                            if (Actor.jumpPressed()) {
                                actor.jump(99);
                                return;
                            }

                            // Mask 3075 (0xC03) starts walking unless the player is locked.
                            if (!actor.isLocked() && Actor.isKeyDown(3075)) {
                                actor.setState(1);
                                return;
                            }

                            if (actor.type == 0) {
                                if (actor.isUnsupported()) {
                                    // An unsupported player next to a matching tile is nudged onto
                                    // it. posX 50 in a tile starting at 48 moves 24 - 2 = 22 px
                                    // right.
                                    if (actor.tileAtLeft(1592754687)) {
                                        actor.nudge(24 - (actor.posX - BitUtil.tileToPixel(BitUtil.pixelToTile(actor.posX))) << 8, 0);
                                    } else if (actor.tileAtRight(1592754687)) {
                                        actor.nudge(BitUtil.tileToPixel(BitUtil.pixelToTile(actor.posX)) - actor.posX - 1 << 8, 0);
                                    }
                                }

                                // Standing at an edge plays a turn animation once per entry into
                                // state 0. When it finishes, edgeGrabbed latches and the player
                                // steps back inside the tile.
                                if (!Actor.edgeGrabbed && Collision.atEdge(actor, -1)) {
                                    actor.setAnimation(actor.turnAnim(true));

                                    if (actor.isIdle()) {
                                        Actor.edgeGrabbed = true;
                                        actor.nudge(24 - (actor.bounds[0] - BitUtil.tileToPixel(BitUtil.pixelToTile(actor.bounds[0]))) << 8, 0);
                                    }
                                } else if (!Actor.edgeGrabbed && Collision.atEdge(actor, 1)) {
                                    actor.setAnimation(actor.turnAnim(false));

                                    if (actor.isIdle()) {
                                        Actor.edgeGrabbed = true;
                                        actor.nudge(BitUtil.tileToPixel(BitUtil.pixelToTile(actor.bounds[2])) - actor.bounds[2] - 1 << 8, 0);
                                    }
                                } else if (actor.animId == 70 || actor.animId == 72 || actor.animId == 71 || actor.animId == 73) {
                                    actor.setAnimation(Actor.idleAnim());
                                }
                            }

                            int idleAnim = Collision.lookupMeta(0);

                            // Every 150 ticks on the idle animation, fidget animation 1 plays once
                            // and then returns to it.
                            if (actor.animId == idleAnim && Actor.stateTicks > 0 && Actor.stateTicks % 150 == 0 && !GameData.isPaused()) {
                                actor.playAnim(1, idleAnim, false);
                                return;
                            }
                        }
                    }
                } else if (step == 0) {
                    // Entry clears the latches and motion, restores ±100 px per frame vertical
                    // limits, and resets the gait and the edge latch.
                    Actor.jumpLatch = false;
                    Actor.runLatch = false;
                    actor.setAnimation(Actor.idleAnim());
                    actor.stop();
                    actor.resetVelocity();
                    actor.setVerticalRange(-25600, 25600);
                    actor.setGait(0);
                    Actor.edgeGrabbed = false;
                }
                return;

            case 1:
                if (step == 1) {
                    if (!actor.startFalling()) {
                        // Upgrade bit 2 allows jumping straight out of a walk.
                        if (BitUtil.hasBits(GameData.upgrades, 2) && Actor.jumpPressed()) {
                            actor.jump(99);
                            return;
                        }

                        // After at least 3 ticks, a false result from Collision.applyRun ends the
                        // walk. Speeds up to 1664 (6.5 px per frame), or surface type 3, go to
                        // idle; faster ones go to skid state 6.
                        if (!Collision.applyRun(actor, 1408, 3379, true, false) && Actor.stateTicks >= 3) {
                            int next = Math.abs(actor.motion[2]) <= 1664 ? 0 : 6;

                            if (Actor.surfaceType == 3) {
                                next = 0;
                            }

                            actor.setState(next);
                            return;
                        }

                        // Moving against the facing kills the speed at once; otherwise the
                        // acceleration grows by 197 per frame.
                        if (actor.motion[2] > 0 && actor.facingLeft || actor.motion[2] < 0 && !actor.facingLeft) {
                            actor.motion[0] = 0;
                            actor.motion[2] = 0;
                        } else {
                            actor.motion[0] += actor.facingLeft ? -197 : 197;
                        }

                        actor.updateRun();
                        actor.setAnimation(Actor.fallAnim(actor.motion[2]));

                        // The camera switches to mode 9 when (posX > cameraX) differs from
                        // facingLeft; with facingLeft false, that means the player is right of the
                        // camera centre.
                        if ((actor.posX > GameData.cameraX) ^ actor.facingLeft) {
                            GameData.setCameraMode(9);
                            return;
                        }
                    }
                } else if (step == 0) {
                    actor.motion[0] = 0;
                    actor.motion[2] = 0;
                    // Entry starts with ±256 acceleration along the facing, ±1536 limits and
                    // camera mode 8, which leaving the state resets to 9.
                    actor.motion[0] = actor.facingLeft ? -256 : 256;
                    actor.setRange(-1536, 1536);
                    actor.setAnimation(Actor.fallAnim(0));
                    GameData.setCameraMode(8);
                } else if (step == 2) {
                    GameData.setCameraMode(9);
                }
                return;

            case 2:
                if (step == 1) {
                    // While auto-scrolling, trySpecialAction is not tried.
                    if (GameData.isAutoScroll() || !actor.trySpecialAction()) {
                        // When applyRun returns true, air control gives ±384 acceleration along
                        // the facing.
                        if (Collision.applyRun(actor, 2432, 2432, false, true)) {
                            actor.motion[0] = actor.facingLeft ? -384 : 384;
                        }

                        // On landing, auto-scroll goes to state 40, walk keys go to state 1, and
                        // no x speed goes to idle. Otherwise the player skids with x speed clamped
                        // to ±384.
                        if (Actor.isInAir()) {
                            if (GameData.isAutoScroll()) {
                                actor.setState(40);
                                return;
                            }

                            if (!actor.isLocked() && Actor.isKeyDown(3)) {
                                actor.setState(1);
                            } else if (actor.motion[2] == 0) {
                                actor.resetVelocity();
                                actor.setState(0);
                            } else {
                                actor.motion[2] = GameFlow.clamp(actor.motion[2], -384, 384);
                                actor.setState(6);
                            }
                        }

                        // Under auto-scroll, more than 86 px right of the camera centre the x
                        // speed is set to exactly Actor.autoRunSpeed scaled by 3072. Nearer than
                        // that, the speed is only raised to that value, never lowered.
                        if (GameData.isAutoScroll()) {
                            if (actor.posX - GameData.cameraX > 86) {
                                actor.motion[2] = BitUtil.mulFixed(Actor.autoRunSpeed, 3072);
                                return;
                            }

                            if (actor.motion[2] < BitUtil.mulFixed(Actor.autoRunSpeed, 3072)) {
                                actor.motion[2] = BitUtil.mulFixed(Actor.autoRunSpeed, 3072);
                                return;
                            }
                        }
                    }
                } else if (step == 0) {
                    // On entry airborneFlag is set only when Actor.jumpStarted is true. Leaving
                    // clears it along with the vertical speed.
                    if (Actor.jumpStarted) {
                        GameData.airborneFlag = 1;
                    }

                    actor.resetPhysics();
                    actor.setGait(0);
                } else if (step == 2) {
                    GameData.airborneFlag = 0;
                    actor.motion[3] = 0;
                }
                return;

            case 3:
                if (step == 1) {
                    // Collision.updateJump advances the jump curve every frame.
                    Collision.updateJump(actor);

                    // The jump ends when the curve runs past its length, or when descending with
                    // moveResult bit 0x100000. If Actor.isInAir() is false it becomes a fall
                    // (state 2) with landing animation stateParams[5] unless that is -1; otherwise
                    // it lands as state 2 does. Every exit sets Actor.jumpStarted.
                    if (Actor.jumpCurveStep > Actor.jumpCurveLength || actor.motion[3] > 0 && BitUtil.hasBits(Actor.moveResult, 1048576)) {
                        if (!Actor.isInAir()) {
                            actor.setState(2);
                            Actor.jumpStarted = true;

                            if (Actor.stateParams[5] != -1) {
                                actor.setAnimation(Actor.stateParams[5]);
                            }
                            return;
                        }

                        if (GameData.isAutoScroll()) {
                            actor.setState(40);
                            return;
                        }

                        if (!actor.isLocked() && Actor.isKeyDown(3)) {
                            Actor.jumpStarted = true;
                            actor.setState(1);
                        } else if (actor.motion[2] == 0) {
                            Actor.jumpStarted = true;
                            actor.resetVelocity();
                            actor.setState(0);
                        } else {
                            Actor.jumpStarted = true;
                            actor.motion[2] = GameFlow.clamp(actor.motion[2], -384, 384);
                            actor.setState(6);
                        }
                    }

                    // The same auto-scroll speed rule as in state 2 applies here.
                    if (GameData.isAutoScroll()) {
                        if (actor.posX - GameData.cameraX > 86) {
                            actor.motion[2] = BitUtil.mulFixed(Actor.autoRunSpeed, 3072);
                            return;
                        }

                        if (actor.motion[2] < BitUtil.mulFixed(Actor.autoRunSpeed, 3072)) {
                            actor.motion[2] = BitUtil.mulFixed(Actor.autoRunSpeed, 3072);
                            return;
                        }
                    }
                } else if (step == 0) {
                    Collision.startJump(actor);
                } else if (step == 2) {
                    // Leaving clears launched and airborneFlag, and resets the jump only when
                    // Actor.resetOnLand is set.
                    Actor.launched = false;
                    GameData.airborneFlag = 0;

                    if (Actor.resetOnLand) {
                        Collision.resetJump();
                    }
                }
                return;

            case 4:
                if (step == 1) {
                    // When tryCrouch returns true, an action is marked and the crouch continues.
                    if (actor.tryCrouch()) {
                        GameData.markAction();
                        return;
                    }

                    // Standing up needs no dash, no fall, ground under the player, no lock and a
                    // walk key. It then plays animation 14 into walking.
                    if (!Collision.tryDash(actor) && !Collision.tryFall(actor, false, false) && actor.isStanding()
                            && !actor.isLocked() && Actor.isKeyDown(3075)) {
                        actor.setGait(0);
                        actor.playThenEnter(14, 1);
                        return;
                    }
                } else if (step == 0) {
                    actor.stop();
                    actor.resetPhysics();
                }
                return;

            case 5:
                if (step == 1) {
                    if (!actor.startFalling() && !actor.isClimbing() && !Collision.tryFall(actor, false, false)) {
                        // Key 256 without key 128 ends the charge in a skid.
                        if (!Actor.isKeyDown(128) && Actor.isKeyDown(256)) {
                            actor.setState(6);
                            return;
                        }

                        if (Actor.jumpPressed()) {
                            actor.leap(41, 99, true);
                            return;
                        }

                        // The charge lasts stateParams[0] ticks, 10 from entry unless extended.
                        if (Actor.stateTicks >= Actor.stateParams[0]) {
                            actor.setState(6);
                            return;
                        }

                        int speed;

                        // On ground with flag 0x1000000 below, the speed is the current x velocity
                        // plus 512 along the facing, clamped to ±5120 (20 px per frame). Otherwise
                        // it is the full 5120.
                        if (BitUtil.hasBits(actor.collisionBelow(0), 16777216)) {
                            speed = (actor.facingLeft ? -512 : 512) + actor.motion[2];

                            if (speed > 5120) {
                                speed = 5120;
                            }

                            if (speed < -5120) {
                                speed = -5120;
                            }
                        } else {
                            speed = actor.facingLeft ? -5120 : 5120;
                        }

                        // Collision bit 1 means the charge hit something. It plays animation 4,
                        // extends the state, reverses to 1 px per frame and clears flag 64.
                        if (actor.consumeCollisionBit(1)) {
                            GameData.playerRef.setAnimation(4);
                            Actor.extendStateTime();
                            speed = actor.facingLeft ? 256 : -256;
                            actor.flags = BitUtil.clearBits(actor.flags, 64);
                        }

                        // Both limits equal the speed, which pins the velocity there.
                        actor.setRange(speed, speed);
                        actor.updateRun();

                        // When Actor.isPlayerFree() reports true, the player is knocked back
                        // against the facing and the screen shakes.
                        if (Actor.isPlayerFree()) {
                            actor.startKnockback(actor.facingLeft ? 1 : -1, 16, 512, 2560, 0, 512);
                            GameData.shakeScreen(4);
                            return;
                        }
                    }
                } else if (step == 0) {
                    Actor.stateParams[0] = 10;
                    // Entry consumes any stale collision bit 1 before computing the same speed as
                    // above.
                    actor.consumeCollisionBit(1);

                    int speed;

                    if (BitUtil.hasBits(actor.collisionBelow(0), 16777216)) {
                        speed = (actor.facingLeft ? -512 : 512) + actor.motion[2];

                        if (speed > 5120) {
                            speed = 5120;
                        }

                        if (speed < -5120) {
                            speed = -5120;
                        }
                    } else {
                        speed = actor.facingLeft ? -5120 : 5120;
                    }

                    actor.setRange(speed, speed);
                    actor.setGait(0);
                    GameData.setCameraMode(10);
                }
                return;

            case 6:
                if (step == 1) {
                    if (!actor.startFalling() && !Collision.tryAction(actor) && !Collision.tryFall(actor, false, false)) {
                        if (Actor.jumpPressed()) {
                            actor.jump(99);
                            return;
                        }

                        if (!actor.isLocked() && Actor.isKeyDown(3)) {
                            actor.setState(1);
                            return;
                        }

                        // A deceleration of 1024 per frame against the motion builds up to at most
                        // 2048.
                        if (actor.motion[2] > 0) {
                            actor.motion[0] -= 1024;

                            if (actor.motion[0] < -2048) {
                                actor.motion[0] = -2048;
                            }
                        } else {
                            actor.motion[0] += 1024;

                            if (actor.motion[0] > 2048) {
                                actor.motion[0] = 2048;
                            }
                        }

                        // The skid ends at a speed of 1024 (4 px per frame) or less, or when the
                        // cell at (1, 2) lacks tile flag 8.
                        if (Math.abs(actor.motion[2]) <= 1024) {
                            actor.setState(0);
                            return;
                        }

                        if (!BitUtil.hasBits(Collision.computeTileFlags(actor, actor.cellColumn(1), actor.cellRow(2)), 8)) {
                            actor.setState(0);
                            return;
                        }
                    }
                } else if (step == 0) {
                    // The limits run from 1024 to the current speed, mirrored for leftward motion,
                    // so the skid can only slow down. The exit check above fires once the speed
                    // sits at 1024.
                    if (actor.motion[2] > 0) {
                        actor.motion[0] = -128;
                        actor.setRange(1024, actor.motion[2]);
                        return;
                    }

                    actor.motion[0] = 128;
                    actor.setRange(actor.motion[2], -1024);
                }
                return;

            case 7:
                if (step == 1) {
                    // On landing, triggerLanding(1) runs, and the actor landed on gets collision
                    // bit 131072, which opens an item box. Animation 20 then plays before idle.
                    if (Actor.isInAir()) {
                        Actor.triggerLanding(1);

                        if (Actor.blockingActor != null) {
                            Actor.blockingActor.setCollisionBit(131072);
                        }

                        actor.playThenEnter(20, 0);
                        return;
                    }

                    // A pending hang (any value but -1) turns the drop into a fall.
                    if (Actor.pendingHang != -1) {
                        actor.setState(2);
                        return;
                    }
                } else if (step == 0) {
                    // Entry clears the pending hang and drops at 8448 (33 px per frame), playing
                    // animation 18 then 19.
                    Actor.pendingHang = -1;
                    actor.resetVelocity();
                    actor.motion[3] = 8448;
                    actor.playAnim(18, 19, false);

                    if (Actor.jumpStarted) {
                        GameData.airborneFlag = 1;
                        return;
                    }
                } else if (step == 2) {
                    actor.motion[3] = 0;
                    GameData.airborneFlag = 0;
                }
                return;

            case 8:
                if (step == 1) {
                    if (Actor.isKeyDown(32)) {
                        actor.setAnimation(36);
                    }

                    // aheadKey and backKey map keys 1 and 2 to the slide direction. Sliding left,
                    // key 1 is ahead and key 2 is back.
                    int aheadKey = Actor.slideLeft ? 1 : 2;
                    int backKey = Actor.slideLeft ? 2 : 1;

                    // Key 128 gives a 10-frame boost with ±3379 limits; animation 5 shows while
                    // the boost lasts.
                    if (Actor.isKeyDown(128)) {
                        actor.motion[0] = actor.facingLeft ? -256 : 256;
                        actor.setRange(-3379, 3379);
                        Actor.slideBoostTime = 10;
                    }

                    if (Actor.slideBoostTime < 1) {
                        if (Actor.isKeyDown(aheadKey)) {
                            actor.facingLeft = Actor.slideLeft;
                            actor.setAnimation(15);
                            actor.setRange(Actor.slideMin * 7 / 5, Actor.slideMax * 7 / 5);
                        }

                        // Holding back turns the player against the slide and brakes with ±256
                        // acceleration. With neither key held, the normal slide animation and
                        // limits return.
                        if (Actor.isKeyDown(backKey)) {
                            actor.facingLeft = !Actor.slideLeft;
                            actor.setAnimation(Actor.fallAnim(actor.motion[2]));
                            actor.motion[0] = Actor.slideLeft ? 256 : -256;
                            actor.setRange(-3379, 3379);
                        } else {
                            actor.facingLeft = Actor.slideLeft;
                            actor.setAnimation(15);
                            actor.setRange(Actor.slideMin, Actor.slideMax);
                        }
                    } else {
                        actor.setAnimation(5);
                        Actor.slideBoostTime--;
                    }

                    if (Actor.jumpPressed()) {
                        actor.jump(99);
                        return;
                    }

                    // Without braking or boost, the acceleration grows by stateParams[0] per frame
                    // along the motion, limited to 0..1024 or -1024..0.
                    if (!Actor.isKeyDown(backKey) && Actor.slideBoostTime < 1) {
                        if (actor.motion[2] > 0) {
                            actor.motion[0] += Actor.stateParams[0];
                            actor.motion[0] = GameFlow.clamp(actor.motion[0], 0, 1024);
                        } else {
                            actor.motion[0] -= Actor.stateParams[0];
                            actor.motion[0] = GameFlow.clamp(actor.motion[0], -1024, 0);
                        }
                    }

                    int slope = slopeCode(actor);

                    // The slide only continues on slope codes 0x30003 and 0x30004; anything else
                    // ends it in a skid.
                    if (slope != 196611 && slope != 196612) {
                        actor.setState(6);
                        return;
                    }
                } else if (step == 0) {
                    Collision.resetAction();
                    actor.resetPhysics();
                    slopeCode(actor);
                    actor.tileBelow(0);

                    // Entry limits come from stateParams[1] and [2], swapped and negated for a
                    // left slope. Values 512 and 7680 give 512..7680 on a right slope and
                    // -7680..-512 on a left one.
                    int min = GameData.slopeLeft ? -Actor.stateParams[2] : Actor.stateParams[1];
                    int max = GameData.slopeLeft ? -Actor.stateParams[1] : Actor.stateParams[2];

                    Actor.slideLeft = GameData.slopeLeft;
                    actor.setRange(min, max);
                    Actor.slideMin = min;
                    Actor.slideMax = max;
                    GameData.setCameraMode(25);

                    // A boost still running on entry keeps the boost limits and the current
                    // facing.
                    if (Actor.slideBoostTime > 0) {
                        actor.motion[0] = actor.facingLeft ? -256 : 256;
                        actor.setRange(-3379, 3379);
                        return;
                    }

                    actor.facingLeft = Actor.slideLeft;
                } else if (step == 2) {
                    // Leaving removes input masks 8 and 16 and ends any boost.
                    Actor.removeInputMask(8);
                    Actor.removeInputMask(16);
                    Actor.slideBoostTime = 0;
                }
                return;

            case 9:
                if (step == 1) {
                    // updateSlideZone fills stateParams: [0] acceleration 64, [1] and [2] limits
                    // 512 and 7680, [3] the zone's y, and [4] and [5] its left and right x.
                    actor.facingLeft = Actor.slideLeft;
                    actor.setAnimation(81);
                    actor.setRange(Actor.slideMin, Actor.slideMax);

                    // The vertical speed is a quarter of the horizontal speed, so 4096 gives 1024
                    // and the player follows a 1-in-4 slope.
                    if (actor.motion[2] > 0) {
                        actor.motion[3] = actor.motion[2] / 4;
                        actor.motion[0] += Actor.stateParams[0];
                        actor.motion[0] = GameFlow.clamp(actor.motion[0], 0, 1024);
                    } else {
                        actor.motion[3] = -actor.motion[2] / 4;
                        actor.motion[0] -= Actor.stateParams[0];
                        actor.motion[0] = GameFlow.clamp(actor.motion[0], -1024, 0);
                    }

                    // The slide ends once the player's box is entirely left of [4] or right of
                    // [5].
                    if (actor.bounds[2] < Actor.stateParams[4] || actor.bounds[0] > Actor.stateParams[5]) {
                        actor.setState(0);
                        return;
                    }
                } else if (step == 0) {
                    Actor.slideBoostTime = 0;
                    actor.facingLeft = Actor.slideLeft;

                    int min = Actor.slideLeft ? -Actor.stateParams[2] : Actor.stateParams[1];
                    int max = Actor.slideLeft ? -Actor.stateParams[1] : Actor.stateParams[2];

                    actor.setRange(min, max);
                    Actor.slideMin = min;
                    Actor.slideMax = max;
                    GameData.setCameraMode(10);
                    // Entry clears bit 1 of moveFlags and stops all motion.
                    actor.moveFlags &= ~1;
                    actor.stop();
                }
                return;

            case 10:
                if (step == 1) {
                    // The vertical speed is half the remaining fixed-point distance to
                    // stateParams[3], so a target of 25600 from 24576 gives 512. Speeds under 256
                    // (1 px) snap to 0.
                    int dy = Actor.stateParams[3] - actor.motion[5];
                    actor.motion[2] = 0;
                    actor.motion[3] = dy / 2;

                    if (Math.abs(actor.motion[2]) < 256) {
                        actor.motion[2] = 0;
                    }

                    if (Math.abs(actor.motion[3]) < 256) {
                        actor.motion[3] = 0;
                    }

                    // With player flag 0x10000000 set (the bit dropRider clears), the targets
                    // follow the current position, so the move counts as done at once.
                    if (BitUtil.hasBits(actor.flags, 268435456)) {
                        Actor.stateParams[0] = actor.motion[4];
                        Actor.stateParams[3] = actor.motion[5];
                    }

                    // Each axis also counts as done on a wall bit (4 or 8) or a consumed collision
                    // bit (16 or 32).
                    boolean doneX = actor.reachX(Actor.stateParams[0], true) || BitUtil.hasBits(Actor.moveResult, 4) || actor.consumeCollisionBit(16);
                    boolean doneY = actor.reachY(Actor.stateParams[3], true) || BitUtil.hasBits(Actor.moveResult, 8) || actor.consumeCollisionBit(32);

                    // Finishing needs both axes done and the animation finished, or a stage exit
                    // or timeout. stateParams[2] then names the next state, and 0 hands over to
                    // Collision.endState().
                    if (doneX && doneY && actor.isIdle() || GameData.isExitReached() || GameData.isTimedOut()) {
                        if (Actor.stateParams[2] == 0) {
                            Collision.endState();
                            return;
                        }

                        actor.setState(Actor.stateParams[2]);
                        return;
                    }
                } else if (step == 0) {
                    Collision.resetAction();
                    // Entry clears moveFlags bits 513 (1 and 0x200) and plays animation
                    // stateParams[1] with ±16 px per frame limits and sound 8.
                    actor.moveFlags = BitUtil.clearBits(actor.moveFlags, 513);
                    actor.setAnimation(Actor.stateParams[1]);
                    actor.stop();
                    actor.setRange(-4096, 4096);
                    actor.setVerticalRange(-4096, 4096);
                    actor.resetPhysics();
                    GameData.playSound(8);
                    GameData.ledgeClimbed = true;
                } else if (step == 2) {
                    actor.motion[2] = 0;
                }
                return;

            case 11:
                if (step == 1) {
                    // Landing in this state goes to state 40 under auto-scroll, and otherwise ends
                    // through Collision.endState().
                    if (Actor.isInAir()) {
                        if (GameData.isAutoScroll()) {
                            actor.setState(40);
                        } else {
                            Collision.endState();
                        }
                    }

                    // Under auto-scroll the run speed is Actor.autoRunSpeed scaled by 3072 past 86
                    // px right of the camera centre, and by 4864 otherwise, so the player catches
                    // up.
                    if (GameData.isAutoScroll()) {
                        if (actor.posX - GameData.cameraX > 86) {
                            actor.motion[2] = BitUtil.mulFixed(Actor.autoRunSpeed, 3072);
                            return;
                        }

                        actor.motion[2] = BitUtil.mulFixed(Actor.autoRunSpeed, 4864);
                        return;
                    }
                } else if (step == 0) {
                    // Entry plays animation stateParams[0].
                    actor.setAnimation(Actor.stateParams[0]);
                    actor.resetPhysics();
                    Collision.resetAction();
                } else if (step == 2) {
                    actor.stop();
                }
                return;

            case 12:
                if (step == 1) {
                    // Key mask 65568 queues the next combo step.
                    if (GameData.isKeyPressed(65568)) {
                        Actor.comboQueued = true;
                    }

                    if (Actor.isComboActive()) {
                        // At the step's hit frame the target gets collision bit 2048, once per
                        // combo index because Actor.comboPlayed guards repeats. That bit hurts
                        // enemies through opcode 28 and deflects subtype-14 projectiles.
                        if (actor.frameTick == Actor.comboHitFrames[Actor.comboIndex]) {
                            if (Actor.comboIndex != Actor.comboPlayed) {
                                Actor.activeTarget.setCollisionBit(2048);
                                Actor.comboPlayed = Actor.comboIndex;
                            }

                            Collision.resetAction();
                        }
                    } else if (actor.isHitFrame()) {
                        Actor.clearInput();
                    }

                    // At the end of the animation, a queued step advances Actor.comboIndex and
                    // re-enters state 12 with sound 7. Past the last entry of comboAnims, or with
                    // nothing queued, the combo ends in state 0.
                    if (actor.isIdle()) {
                        boolean chained;

                        if (Actor.comboQueued && Actor.isComboActive()) {
                            if (++Actor.comboIndex >= Actor.comboAnims.length) {
                                chained = false;
                            } else {
                                GameData.playSound(7);
                                actor.setState(12);
                                chained = true;
                            }
                        } else {
                            chained = false;
                        }

                        if (!chained) {
                            Collision.resetAction();
                            actor.setState(0);
                        }
                    }

                    // Against a type-46 target that is not showing animation 8 or 30, the player
                    // keeps animation 25.
                    if (Actor.activeTarget != null && Actor.activeTarget.type == 46 && Actor.activeTarget.animId != 8
                            && Actor.activeTarget.animId != 30) {
                        actor.setAnimation(25);
                        return;
                    }
                } else if (step == 0) {
                    actor.setRange(-2432, 2432);

                    if (Actor.activeTarget != null) {
                        int gap;

                        // Entry closes the gap to the target. From the left, the gap is the
                        // target's left edge minus the player's right edge, so 130 - 100 moves 30
                        // px. With more than 2 px of height difference, the ground under the new x
                        // is scanned.
                        if (actor.posX < Actor.activeTarget.posX) {
                            gap = Actor.activeTarget.bounds[0] - actor.bounds[2];
                        } else {
                            gap = Actor.activeTarget.bounds[2] - actor.bounds[0];
                        }

                        int heightDiff = Math.abs(actor.posY - Actor.activeTarget.posY);
                        int groundY = actor.posY;

                        if (heightDiff > 2) {
                            groundY = Collision.scanColumn(actor, actor.posX + gap, actor.bounds[1], 8);
                        }

                        // The step is skipped while player flag 0x10000000 is set.
                        if (!BitUtil.hasBits(GameData.playerRef.flags, 268435456)) {
                            actor.moveWithCollision(gap << 8, groundY - actor.posY << 8);
                        }
                    }

                    actor.stop();
                    actor.setAnimation(Actor.comboAnims[Actor.comboIndex]);
                    Actor.comboQueued = false;
                } else if (step == 2) {
                    actor.motion[0] = 0;
                    actor.motion[2] = 0;
                }
                return;

            case 13:
                if (step == 1) {
                    // Keys 1 and 2 turn the player. Mask 3 drifts at ±1024 acceleration; otherwise
                    // x motion stops.
                    if (Actor.isKeyDown(1)) {
                        actor.facingLeft = true;
                    } else if (Actor.isKeyDown(2)) {
                        actor.facingLeft = false;
                    }

                    if (Actor.isKeyDown(3)) {
                        actor.motion[0] = actor.facingLeft ? -1024 : 1024;
                    } else {
                        actor.motion[0] = 0;
                        actor.motion[2] = 0;
                    }

                    // When Actor.bounceTime runs out, the player goes to state 0 if standing, else
                    // to state 4.
                    if (--Actor.bounceTime <= 0) {
                        actor.setState(actor.isStanding() ? 0 : 4);
                        return;
                    }
                } else if (step == 0) {
                    // Entry clears bit 1 of moveFlags and limits vertical speed to -1664..-640, so
                    // the player only rises.
                    actor.moveFlags = BitUtil.clearBits(actor.moveFlags, 1);
                    actor.motion[0] = actor.facingLeft ? -1024 : 1024;
                    actor.motion[1] = -640;
                    actor.motion[3] = 0;
                    actor.motion[2] = 0;
                    actor.setRange(-2048, 2048);
                    actor.setVerticalRange(-1664, -640);
                } else if (step == 2) {
                    // Leaving resets counter 2 and the bounce time, and restores ±100 px per frame
                    // vertical limits.
                    GameFlow.setCounter(2, 0, false);
                    Actor.bounceTime = -1;
                    actor.stop();
                    actor.setVerticalRange(-25600, 25600);
                }
                return;

            case 14:
                if (step == 1) {
                    // Testing 1 << tile against 12288 (tiles 12 and 13) finds a horizontal
                    // current, and against 3072 (tiles 10 and 11) a vertical one.
                    int tile = actor.cellTile(0, 1);
                    boolean horizontal = BitUtil.hasBits(1 << tile, 12288);
                    boolean vertical = BitUtil.hasBits(1 << tile, 3072);

                    // Key 128 outside a current dashes into state 15.
                    if (!(horizontal | vertical) && Actor.isKeyDown(128)) {
                        GameData.playSound(7);
                        actor.setState(15);
                        return;
                    }

                    actor.setVerticalRange(-1792, 1792);
                    actor.setRange(-1792, 1792);

                    // In a vertical current the limit is 15 px per frame. Tile 10 pushes up and
                    // tile 11 down.
                    if (vertical) {
                        actor.setVerticalRange(-3840, 3840);

                        if (tile == 10) {
                            actor.motion[1] = -1024;
                        } else if (tile == 11) {
                            actor.motion[1] = 1024;
                        }
                    } else if (Actor.isKeyDown(8192) && !horizontal) {
                        actor.motion[1] = 512;
                        actor.playAnim(35, 33, false);
                    } else if (Actor.isKeyDown(4096) && !horizontal) {
                        actor.motion[1] = -512;
                        actor.playAnim(35, 33, false);
                    } else if (actor.motion[0] == 0) {
                        actor.setVerticalRange(-1792, 512);

                        if (actor.motion[1] < 0) {
                            actor.motion[1] = 0;
                        }

                        actor.motion[1] += 128;
                    } else {
                        actor.motion[3] = 0;
                        actor.motion[1] = 0;
                    }

                    // In a horizontal current tile 13 pushes left and tile 12 right. The facing
                    // follows the velocity at the current's full speed, or when no swim key in
                    // 61440 is held.
                    if (horizontal) {
                        actor.setRange(-3840, 3840);

                        if (tile == 13) {
                            actor.motion[0] = -1024;
                        } else if (tile == 12) {
                            actor.motion[0] = 1024;
                        }

                        if (Math.abs(actor.motion[2]) == 3840 || !Actor.isKeyDown(61440)) {
                            actor.facingLeft = actor.motion[2] < 0;
                        }
                    } else if (Actor.isKeyDown(16384) && !vertical) {
                        actor.facingLeft = true;
                        actor.motion[0] = -512;

                        // Swimming left or right, the player also sinks unless the cell ahead is
                        // tile 9 or key 8 (16 on the right) is held.
                        if (GameFlow.getTileType(actor.cellColumn(0) - 1, actor.cellRow(1), 1) != 9 && !Actor.isKeyDown(8)) {
                            actor.motion[1] = 1024;
                        }

                        actor.playAnim(35, 33, false);
                    } else if (Actor.isKeyDown(32768) && !vertical) {
                        actor.facingLeft = false;
                        actor.motion[0] = 512;

                        if (actor.cellTile(1, 1) != 9 && !Actor.isKeyDown(16)) {
                            actor.motion[1] = 1024;
                        }

                        actor.playAnim(35, 33, false);
                    } else {
                        // Without input, a horizontal speed above 128 slows by a sixth each frame,
                        // so 1200 gets -200; 128 or less stops at once.
                        boolean movingRight = actor.motion[2] > 0;
                        int speed = Math.abs(actor.motion[2]);

                        if (speed > 128) {
                            actor.motion[0] = speed / 6;
                            actor.motion[0] = movingRight ? -actor.motion[0] : actor.motion[0];
                        } else {
                            actor.motion[2] = 0;
                            actor.motion[0] = 0;
                        }
                    }

                    // The player leaves the water when not in tile 9, not sinking, and the jump
                    // mask is held. The jump into state 3 uses [1..2] 3302, [3] 204, [4] 384 and
                    // no landing animation (-1).
                    if (actor.cellTile(0, 0) != 9 && actor.motion[3] <= 0 && Actor.isKeyDown(524316)) {
                        Actor.jumpLatch = false;
                        Actor.stateParams[0] = Collision.computeDirection(actor, false);
                        Actor.stateParams[1] = 3302;
                        Actor.stateParams[2] = 3302;
                        Actor.stateParams[3] = 204;
                        Actor.stateParams[4] = 384;
                        Actor.stateParams[5] = -1;
                        Actor.stateParams[6] = 0;
                        actor.setState(3);
                        return;
                    }
                } else if (step == 0) {
                    // Entry sets animation 33, clears bit 1 of moveFlags, sets ±7 px per frame
                    // limits, gait 2 and camera mode 41.
                    actor.setAnimation(33);
                    actor.moveFlags = BitUtil.clearBits(actor.moveFlags, 1);
                    actor.setRange(-1792, 1792);
                    actor.setVerticalRange(-1792, 1792);
                    actor.setGait(2);
                    GameData.setCameraMode(41);
                    actor.resetPhysics();
                }
                return;

            case 15:
                if (step == 1) {
                    // The key that turns back is 32768 when facingLeft, else 16384.
                    int key = actor.facingLeft ? 32768 : 16384;

                    // A wall (moveResult 4 without 16) stops the dash. After 12 ticks, or on that
                    // key, the player returns to swimming.
                    if (BitUtil.hasBits(Actor.moveResult, 4) && !BitUtil.hasBits(Actor.moveResult, 16)) {
                        actor.stop();
                    }

                    if (Actor.stateTicks >= 12 || Actor.isKeyDown(key)) {
                        actor.setState(14);
                        return;
                    }
                } else if (step == 0) {
                    actor.moveFlags = BitUtil.clearBits(actor.moveFlags, 1);
                    actor.setGait(3);
                    GameData.setCameraMode(41);
                    actor.stop();
                    // Entry launches at 2304 (9 px per frame) along the facing.
                    actor.motion[2] = actor.facingLeft ? -2304 : 2304;
                    actor.setRange(-2304, 2304);
                    actor.halt();
                }
                return;

            case 16:
                if (step == 1) {
                    // The hint is hidden on the fifth frame of the slide, until the tutorial is
                    // done.
                    if (++GameData.slideFrames == 5 && !GameData.tutorialDone) {
                        GameData.showHint = false;
                    }

                    int push = 0;
                    boolean stopping = false;
                    boolean standing;

                    // The acceleration only changes while standing or with no acceleration. Flat
                    // ground (slope code 0) brakes at 76. A slope against the facing brakes
                    // harder, at 153, and one with the facing pushes 768.
                    if ((standing = actor.isStanding()) || actor.motion[0] == 0) {
                        int slope;
                        int accel;

                        if ((slope = slopeCode(actor)) == 0) {
                            accel = -76;
                            stopping = true;
                        } else {
                            stopping = actor.facingLeft != GameData.slopeLeft;

                            if (BitUtil.hasBits(slope, 65536)) {
                                accel = stopping ? -153 : 768;
                            } else {
                                accel = stopping ? -204 : 1024;
                            }
                        }

                        push = actor.facingLeft ? -accel : accel;
                    }

                    if (Actor.isKeyDown(1)) {
                        if (actor.motion[0] > 0) {
                            actor.motion[0] = -actor.motion[0];
                        }

                        if (actor.motion[2] > 0) {
                            actor.motion[2] = -actor.motion[2];
                        }

                        actor.facingLeft = true;
                    } else if (Actor.isKeyDown(2)) {
                        if (actor.motion[0] < 0) {
                            actor.motion[0] = -actor.motion[0];
                        }

                        if (actor.motion[2] < 0) {
                            actor.motion[2] = -actor.motion[2];
                        }

                        actor.facingLeft = false;
                    }

                    actor.motion[0] = push;

                    if (stopping && Math.abs(actor.motion[2]) < 768) {
                        actor.motion[2] = 0;

                        if (standing) {
                            actor.setState(0);
                            return;
                        }

                        actor.setState(4);
                        return;
                    }

                    if (GameData.isKeyPressed(16398) && standing) {
                        GameData.markAction();
                        actor.motion[2] = 0;
                        actor.setState(0);
                        return;
                    }

                    if (Actor.isPlayerFree()) {
                        actor.motion[2] = 0;
                        return;
                    }
                } else if (step == 0) {
                    int speed = actor.facingLeft ? -Actor.stateParams[0] : Actor.stateParams[0];

                    if (Math.abs(speed) > Math.abs(actor.motion[2])) {
                        actor.motion[2] = speed;
                    }

                    actor.setRange(-5632, 5632);
                    actor.setGait(1);
                    actor.resetPhysics();
                    GameData.slideFrames = 0;
                } else if (step == 2) {
                    GameData.hintTimer = 0;
                    GameData.showHint = false;
                }
                return;

            case 17:
                if (step == 1) {
                    int speed = Actor.stateParams[0];

                    if (GameData.isKeyHeld(4240)) {
                        speed -= 1024;
                    } else if (GameData.isKeyHeld(8768)) {
                        speed += 1024;
                    }

                    actor.setRange(speed, speed);
                    return;
                }

                if (step == 0) {
                    actor.facingLeft = Actor.stateParams[0] < 0;
                    actor.setRange(Actor.stateParams[0], Actor.stateParams[0]);
                }
                return;

            case 19:
                if (step == 1) {
                    if (Actor.isComboActive() && actor.frameTick == 3) {
                        Actor.activeTarget.react();
                        Collision.resetAction();
                    }

                    if (actor.animId != 0 && actor.animId != 27 && actor.animId != 20) {
                        if (actor.animId == 59 && actor.isIdle()) {
                            if (actor.linkedActor.subtype == 2) {
                                actor.linkedActor.setCarried(false);
                            }

                            actor.linkedActor = null;
                            Collision.resetAction();
                            actor.setState(0);
                            return;
                        }
                    } else if (actor.isIdle()) {
                        actor.setAnimation(0);
                        return;
                    }
                } else if (step == 0) {
                    actor.stop();
                    actor.resetVelocity();
                    actor.halt();
                    actor.flags = BitUtil.setBits(actor.flags, 67108864);
                } else if (step == 2) {
                    actor.flags = BitUtil.clearBits(actor.flags, 67108864);
                }
                return;

            case 20:
                if (step == 1) {
                    GameData.playerRef.setAnimation(80);

                    if (--Actor.rideTime <= 0 && !Actor.rideJumping) {
                        actor.setState(6);
                        return;
                    }

                    if (Actor.isKeyDown(1024)) {
                        actor.setFacing(true);
                    } else if (Actor.isKeyDown(2048)) {
                        actor.setFacing(false);
                    }

                    if (Actor.rideJumping) {
                        Collision.updateJump(actor);

                        if (Actor.jumpCurveStep > Actor.jumpCurveLength || actor.motion[3] > 0 && (Actor.moveResult & 0x100000) != 0) {
                            if (!Actor.isInAir()) {
                                actor.motion[3] = 5120;
                                actor.setAnimation(41);
                                return;
                            }

                            Actor.rideJumping = false;
                            return;
                        }
                    } else {
                        if (actor.isClimbing()) {
                            return;
                        }

                        if (Actor.jumpPressed() && Actor.isInAir()) {
                            Actor.rideJumping = true;
                            actor.leap(41, 99, false);
                            Collision.startJump(actor);
                            return;
                        }
                    }

                    if (Actor.isPlayerFree()) {
                        actor.setFacing(!actor.facingLeft);
                        GameData.shakeScreen(4);
                    }

                    int speed;

                    if ((actor.collisionBelow(0) & 0x1000000) != 0) {
                        speed = (actor.facingLeft ? -512 : 512) + actor.motion[2];

                        if (speed > 5120) {
                            speed = 5120;
                        }

                        if (speed < -5120) {
                            speed = -5120;
                        }
                    } else {
                        speed = actor.facingLeft ? -5120 : 5120;
                    }

                    if (actor.consumeCollisionBit(1)) {
                        GameData.playerRef.setAnimation(4);
                        speed = actor.facingLeft ? 256 : -256;
                        actor.flags &= ~0x40;
                    }

                    actor.setRange(speed, speed);
                    actor.updateRun();
                    return;
                }

                if (step == 0) {
                    actor.consumeCollisionBit(1);

                    int speed;

                    if ((actor.collisionBelow(0) & 0x1000000) != 0) {
                        speed = (actor.facingLeft ? -512 : 512) + actor.motion[2];

                        if (speed > 5120) {
                            speed = 5120;
                        }

                        if (speed < -5120) {
                            speed = -5120;
                        }
                    } else {
                        speed = actor.facingLeft ? -5120 : 5120;
                    }

                    actor.setRange(speed, speed);
                    actor.setGait(0);
                    return;
                }

                if (step == 2) {
                    GameFlow.setCounter(8, 0, false);
                    Actor.rideTime = -1;
                }
                return;

            case 21:
                // Hanging from a zipline; stateParams[5] is the hang x position.
                if (step == 1) {
                    GameData.playerRef.setAnimation(Actor.stateParams[0]);
                    GameData.playerRef.applyMove(Actor.stateParams[5] - GameData.playerRef.posX << 8, Actor.stateParams[3] - GameData.playerRef.posY << 8);

                    switch (Actor.stateParams[0]) {
                        case 74:
                        case 75:
                            if (actor.isAnimLooped()) {
                                Actor.stateParams[5] = Actor.stateParams[2];
                                Actor.stateParams[0] = 76;
                                GameData.playerRef.offsetBounds(0, -67);
                                return;
                            }

                            Actor.stateParams[5] += Actor.stateParams[6];
                            return;

                        case 76:
                            GameData.playerRef.stop();

                            if (Actor.stateParams[1] == 1) {
                                Actor.stateParams[0] = 77;
                                Actor.stateParams[1] = 0;
                                return;
                            }

                            if (Actor.stateParams[1] == 2) {
                                GameData.playerRef.offsetBounds(0, 67);
                                actor.setGait(1);
                                actor.setState(6);
                                return;
                            }

                            if (Actor.isKeyDown(4)) {
                                Actor.stateParams[1] = 1;
                                Actor.stateParams[4] = 0;
                                return;
                            }

                            if (Actor.isKeyDown(8) || Actor.isKeyDown(524288) && actor.facingLeft) {
                                Actor.stateParams[1] = 1;
                                Actor.stateParams[4] = 2;
                                return;
                            }

                            if (Actor.isKeyDown(16) || Actor.isKeyDown(524288) && !actor.facingLeft) {
                                Actor.stateParams[1] = 1;
                                Actor.stateParams[4] = 3;
                                return;
                            }

                            if (Actor.isKeyDown(32)) {
                                Actor.stateParams[1] = 2;
                                return;
                            }

                            if (Actor.isKeyDown(1)) {
                                int limit = Actor.stateParams[2] - Actor.stateParams[7] + 28;
                                actor.facingLeft = true;

                                if (Actor.stateParams[5] > limit) {
                                    actor.motion[2] = -3;
                                    Actor.stateParams[5] += actor.motion[2];
                                }
                                return;
                            }

                            if (Actor.isKeyDown(2)) {
                                int limit = Actor.stateParams[2] + Actor.stateParams[8] - 28;
                                actor.facingLeft = false;

                                if (Actor.stateParams[5] < limit) {
                                    actor.motion[2] = 3;
                                    Actor.stateParams[5] += actor.motion[2];
                                }
                            }
                            return;

                        case 77:
                            if (actor.isAnimLooped()) {
                                GameData.playerRef.offsetBounds(0, 67);
                                GameData.playerRef.applyMove(0, -25344);

                                int direction = Actor.stateParams[4];
                                Actor.jumpStarted = true;

                                switch (direction) {
                                    case 0:
                                        Actor.stateParams[0] = 0;
                                        break;
                                    case 1:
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
                                        break;
                                    default:
                                        break;
                                }

                                Actor.stateParams[1] = 2432;
                                Actor.stateParams[2] = 2432;
                                Actor.stateParams[3] = 332;
                                Actor.stateParams[4] = 332;

                                if (actor.type == 0) {
                                    Actor.stateParams[5] = 36;
                                } else {
                                    Actor.stateParams[5] = -1;
                                }

                                Actor.stateParams[6] = 0;
                                actor.setState(3);
                                Actor.hangReleased = true;
                            }
                            return;

                        default:
                            return;
                    }
                }
                return;

            case 22:
                updateHarvest(actor, step);
                return;

            case 23:
                if (step == 1) {
                    if (actor.isIdle()) {
                        int next = Actor.playThenNext & 0xffff;

                        if (BitUtil.hasBits(Actor.playThenNext, 16777216)) {
                            MenuScreen.open(next);
                            actor.setState(0);
                            return;
                        }

                        actor.setState(next);
                        return;
                    }
                } else if (step == 0) {
                    actor.setAnimation(Actor.playThenAnim);
                }
                return;

            case 25:
                if (step == 1) {
                    if (!Actor.isKeyDown(128) && !Actor.isKeyDown(16384)) {
                        if (++Actor.pedalTime >= Actor.pedalDelay) {
                            if (actor.facingLeft && actor.motion[2] < 0) {
                                actor.motion[2] += Math.min(-actor.motion[2], 256);
                            } else if (!actor.facingLeft && actor.motion[2] > 0) {
                                actor.motion[2] -= Math.min(actor.motion[2], 256);
                            }
                        }
                    } else {
                        Actor.pedalTime = 0;
                        actor.motion[2] += actor.facingLeft ? -1280 : 1280;
                        GameData.markAction();
                    }

                    if (Actor.promptEffect == null) {
                        Actor.promptEffect = Actor.spawnEffect(GameData.loadSprite(14, 12), 25, actor.posX + 15, actor.posY - 65, 2);
                        return;
                    }

                    Actor.promptEffect.setPosition(actor.posX + 15, actor.posY - 65);
                    return;
                }

                if (step == 0) {
                    actor.setAnimation(33);
                    actor.moveFlags = BitUtil.clearBits(actor.moveFlags, 1);
                    actor.setRange(-2560, -1280);
                    actor.setVerticalRange(0, 0);
                    actor.setGait(2);
                    Actor.pedalDelay = 2;
                    actor.motion[2] = -1280;
                    return;
                }

                if (step == 2) {
                    GameData.setCameraMode(9);
                    MenuScreen.setVisible(true);

                    if (Actor.promptEffect != null) {
                        Actor.promptEffect.remove();
                        Actor.promptEffect = null;
                    }
                }
                return;

            case 27:
                updateLadder(actor, step);
                return;

            case 30:
                updateSwing(actor, step);
                return;

            case 31:
                updateCannon(actor, step);
                return;

            case 32:
                return;

            case 33:
                Collision.updateRide(actor, step);
                return;

            case 35:
                Collision.updateAimThrow(actor, step);
                return;

            case 39:
                // Hanging from a hand rail.
                if (step == 1) {
                    GameData.playerRef.setAnimation(Actor.stateParams[0]);
                    GameData.playerRef.applyMove(Actor.stateParams[5] - GameData.playerRef.posX << 8, Actor.stateParams[3] - GameData.playerRef.posY << 8);

                    switch (Actor.stateParams[0]) {
                        case 82:
                        case 85:
                            GameData.playerRef.stop();

                            if (Actor.stateParams[1] == 2) {
                                actor.setGait(1);
                                actor.setState(6);
                                return;
                            }

                            Actor.stateParams[0] = 85;

                            if (Actor.isKeyDown(524292)) {
                                Actor.stateParams[0] = 83;
                                GameData.playerRef.offsetBounds(0, -50);
                                return;
                            }

                            if (Actor.isKeyDown(32)) {
                                Actor.stateParams[1] = 2;
                                return;
                            }

                            if (Actor.isKeyDown(1)) {
                                int limit = Actor.stateParams[2] - Actor.stateParams[7] + 28;
                                actor.facingLeft = true;

                                if (Actor.stateParams[5] > limit) {
                                    actor.motion[2] = -4;
                                    Actor.stateParams[5] += actor.motion[2];
                                } else if (Actor.stateParams[4] == 0) {
                                    Actor.stateParams[1] = 2;
                                }

                                Actor.stateParams[0] = 82;
                                return;
                            }

                            if (Actor.isKeyDown(2)) {
                                int limit = Actor.stateParams[2] + Actor.stateParams[8] - 28;
                                actor.facingLeft = false;

                                if (Actor.stateParams[5] < limit) {
                                    actor.motion[2] = 4;
                                    Actor.stateParams[5] += actor.motion[2];
                                } else if (Actor.stateParams[4] == 0) {
                                    Actor.stateParams[1] = 2;
                                }

                                Actor.stateParams[0] = 82;
                            }
                            return;

                        case 83:
                            if (GameData.playerRef.isIdle()) {
                                Actor.stateParams[0] = 86;
                                GameData.playerRef.setAnimation(Actor.stateParams[0]);
                            }
                            return;

                        case 84:
                            if (GameData.playerRef.isIdle()) {
                                Actor.stateParams[0] = 85;
                                GameData.playerRef.setAnimation(Actor.stateParams[0]);
                            }
                            return;

                        case 86:
                            GameData.playerRef.stop();

                            if (!Actor.isKeyDown(524292)) {
                                GameData.playerRef.offsetBounds(0, 50);
                                Actor.stateParams[0] = 84;
                            }
                            return;

                        default:
                            return;
                    }
                }
                return;

            default:
                return;
        }
    }

    // Chain of links rotating around the actor; the player grabs the nearest link on contact.
    public static void updateCircling(Actor actor) {
        short linkCount = actor.readShort(0);
        int still = actor.readShort(1) == 0 ? 1 : 0;
        int direction = actor.readShort(1) < 0 ? 1 : 0;

        if (actor.type == 45) {
            actor.circleMode = actor.readShort(2);
        } else {
            actor.circleMode = 0;
        }

        if (actor.mode == 0) {
            actor.dataBuf = new int[2 + linkCount * 3];
            actor.mode = 2;
            actor.hitCount = 0;
            actor.spinClockwise = true;
            actor.swingLength = 0;
            actor.spinTimer = 0;
        }

        if (actor.mode == 4) {
            int grabbedLink = actor.dataBuf[0];

            actor.dataBuf = new int[2 + linkCount * 3];

            actor.dataBuf[0] = grabbedLink;
            actor.mode = 2;
            actor.hitCount = 0;
            actor.spinTimer = 4;
        }

        actor.hitCount--;

        // Advance the base angle kept in dataBuf[1].
        if (actor.spinTimer < 0) {
            if (still == 0 && actor.dataBuf[1] >= 38400) {
                actor.mode = 4;
                actor.setArg(1, -(actor.readShort(1)));

                if (actor.circleMode == 1) {
                    if (GameData.playerRef.posX > actor.posX) {
                        actor.spinClockwise = true;
                    } else {
                        actor.spinClockwise = false;
                    }
                }
            } else {
                actor.dataBuf[1] = (actor.dataBuf[1] + 3072) % 92160;
            }
        } else if (actor.spinTimer > actor.spinTimer >> 1) {
            actor.dataBuf[1] = (actor.dataBuf[1] + 1536) % 92160;
        } else if (actor.spinTimer < actor.spinTimer >> 1) {
            actor.dataBuf[1] = (actor.dataBuf[1] - 1536) % 92160;
        }

        actor.spinTimer--;

        int accumDelta = 0;
        int secondaryOffset = 0;

        switch (actor.circleMode) {
            case 0:
                {
                    int rotation = direction == 1 ? GameFlow.cos(actor.dataBuf[1]) : -(GameFlow.cos(actor.dataBuf[1]));

                    accumDelta = still == 1 ? 0 : BitUtil.mulFixed(linkCount * 153, rotation);
                    secondaryOffset = still == 1 ? 0 : BitUtil.mulFixed(linkCount * 153, rotation);
                }
                break;

            case 1:
                {
                    int rotation = direction == 1 ? GameFlow.cos(actor.dataBuf[1]) : -(GameFlow.cos(actor.dataBuf[1]));

                    accumDelta = actor.swingLength == 0 ? 0 : BitUtil.mulFixed(linkCount * 153, rotation);
                    secondaryOffset = BitUtil.mulFixed(linkCount * actor.swingLength, rotation);
                }
                break;
        }

        actor.dataBuf[2] = 0;
        actor.dataBuf[3] = 0;
        actor.dataBuf[4] = (secondaryOffset + 23040);

        // Each link: (x, y, angle), placed 19 units along the previous link's angle.
        for (int i = 1; i < linkCount; i++) {
            actor.dataBuf[2 + i * 3] = (actor.dataBuf[2 + 3 * (i - 1)] + 19 * GameFlow.cos(actor.dataBuf[2 + 3 * (i - 1) + 2]));
            actor.dataBuf[2 + i * 3 + 1] = (actor.dataBuf[2 + 3 * (i - 1) + 1] + 19 * GameFlow.sin(actor.dataBuf[2 + 3 * (i - 1) + 2]));
            actor.dataBuf[2 + i * 3 + 2] = (actor.dataBuf[2 + 3 * (i - 1) + 2] + accumDelta);
        }

        if ((Actor.playerState != 33) &&
            (GameData.playerRef.type == 0) &&
            (actor.hitCount <= 0)) {
            actor.dataBuf[0] = -1;

            int bestDist = -1;

            for (int i = 0; i < linkCount; i++) {
                int linkX = actor.posX + (actor.dataBuf[2 + i * 3] >> 8);
                int linkY = actor.posY + (actor.dataBuf[2 + i * 3 + 1] >> 8);
                boolean collided = false;

                if (actor.circleMode == 0) {
                    collided = Actor.rectsOverlap(
                        new short[] { (short) (linkX - 9), (short) (linkY - 9), (short) (linkX + 9), (short) (linkY + 9) },
                        GameData.playerRef.bounds);
                } else {
                    // Only the last link can be grabbed in this mode.
                    if (i == linkCount - 1) {
                        collided = Actor.rectsOverlap(
                            new short[] { (short) (linkX - 22), (short) (linkY + 9 - 6), (short) (linkX + 22), (short) (linkY + 9) },
                            GameData.playerRef.bounds);
                    }
                }

                if (collided) {
                    int playerX = GameData.playerRef.posX;
                    int playerY = GameData.playerRef.posY - GameData.playerRef.height();
                    int distSq = ((linkX - playerX) * (linkX - playerX)) + ((linkY - playerY) * (linkY - playerY));

                    if (bestDist == -1 || distSq < bestDist) {
                        actor.dataBuf[0] = (i << 8);
                        bestDist = distSq;
                    }
                }
            }

            if (actor.dataBuf[0] != -1) {
                Actor.rideActor = actor;
                GameData.playerRef.setState(33);
                Actor.rideActor = actor;

                if (actor.circleMode == 1 && actor.swingLength == 0) {
                    actor.swingLength = 128;
                    actor.setArg(1, -1);
                }
            }
        }
    }

    // Zipline: catches the player and starts player state 21.
    public static void updateZipline(Actor actor) {
        // Frame 7 and player state 21 block catching again.
        if (!GameData.isPaused() && GameData.playerRef.animId != 7 && Actor.playerState != 21 && Actor.rectsOverlap(actor.bounds, GameData.playerRef.bounds)) {
            if (actor.bounds[0] > GameData.playerRef.bounds[0]) {
                GameData.playerRef.applyMove(actor.bounds[0] - GameData.playerRef.bounds[0] << 8, 0);
            }

            if (actor.bounds[2] < GameData.playerRef.bounds[2]) {
                GameData.playerRef.applyMove(actor.bounds[2] - GameData.playerRef.bounds[2] << 8, 0);
            }

            int half = actor.bounds[2] - actor.bounds[0] >> 1;
            int centerX = actor.posX + half;

            if (GameData.playerRef.posX < (centerX - 24)) {
                Actor.stateParams[0] = 74;
                GameData.playerRef.setFacing(false);

                if (GameData.playerRef.posX < actor.posX) {
                    GameData.playerRef.offsetBounds(actor.posX + 24 - GameData.playerRef.posX, 0);
                    GameData.playerRef.posX = actor.posX + 24;
                }
            } else if (GameData.playerRef.posX > (centerX + 24)) {
                Actor.stateParams[0] = 74;
                GameData.playerRef.setFacing(true);

                if (GameData.playerRef.posX > centerX + half - 12) {
                    GameData.playerRef.offsetBounds(centerX + half - 24 - GameData.playerRef.posX, 0);
                    GameData.playerRef.posX = centerX + half - 24;
                }
            } else {
                Actor.stateParams[0] = 75;
            }

            Actor.stateParams[1] = 0;
            Actor.stateParams[2] = GameData.playerRef.posX;
            Actor.stateParams[3] = actor.posY + 89;
            Actor.stateParams[4] = 0;
            Actor.stateParams[5] = GameData.playerRef.posX;

            int frames = GameData.loadSprite(0, 13).frameCount(74);
            Actor.stateParams[6] = (centerX - GameData.playerRef.posX) / frames;
            Actor.stateParams[7] = GameData.playerRef.posX - actor.bounds[0];
            Actor.stateParams[8] = actor.bounds[2] - GameData.playerRef.posX;

            GameData.playerRef.stop();

            GameData.playerRef.applyMove(0, actor.posY + 89 - GameData.playerRef.posY << 8);
            GameData.playerRef.setState(21);
            Actor.blockKeys(524316, 5);
        }
    }

    // Slide: puts the player into sliding state 9.
    public static void updateSlideZone(Actor actor) {
        if (!GameData.isPaused() && GameData.playerRef.animId != 7 && (Actor.playerState != 9 || actor.posY > Actor.stateParams[3]) && Actor.rectsOverlap(actor.bounds, GameData.playerRef.bounds)) {
            Actor.slideLeft = actor.facingLeft;
            Actor.stateParams[0] = 64;
            Actor.stateParams[1] = 512;
            Actor.stateParams[2] = 30 * 256;
            Actor.stateParams[3] = actor.posY;

            int w = actor.width() >> 1;

            Actor.stateParams[4] = actor.posX - w;
            Actor.stateParams[5] = actor.posX + w;

            int drop = actor.facingLeft ? (actor.posX - GameData.playerRef.posX) / 4 : (GameData.playerRef.posX - actor.posX) / 4;

            GameData.playerRef.applyMove(0, actor.posY + 65 + drop - GameData.playerRef.posY << 8);

            if (Actor.playerState != 9) {
                GameData.playerRef.setState(9);
            }
        }
    }

    // Fast flyer that crosses the screen once the player comes near, dropping objects on the way.
    public static void updateFlyer(Actor actor) {
        switch (actor.mode) {
            case 0:
                actor.mode = 2;
                break;
            case 1:
                GameFlow.removeEntity(actor, true);
                break;
            case 2:
                Actor.chaseTicks = 0;

                if (actor.posX < (GameData.playerRef.posX + 240)) {
                    actor.motion[2] = (-7680);
                    actor.motion[3] = 0;
                    actor.motion[0] = 0;
                    actor.motion[1] = 0;

                    actor.setAnimation(11);
                    actor.mode = 6;
                }
                break;
            case 6:
                actor.posY = GameData.camY - 160 + 30;
                actor.applyMove(0, 0);
                ++Actor.chaseTicks;

                if ((Actor.chaseTicks == 20) || (Actor.chaseTicks == 36)) {
                    short[] init = new short[12];
                    init[0] = 42;
                    init[1] = Actor.nextId();
                    init[2] = ((short) actor.posX);
                    init[3] = ((short) actor.posY);
                    init[5] = 12;
                    init[6] = 160;
                    init[7] = 16;
                    init[8] = 16;
                    init[9] = -8;
                    init[10] = -16;
                    GameData.spawn(init, init.length);
                }

                if (actor.posX < (GameData.cameraX - 120 - 40)) {
                    actor.mode = 1;
                }
                break;
        }
    }

    // Spring: each landing within the reset window makes the next bounce higher.
    public static void updateSpring(Actor actor) {
        switch (actor.mode) {
            case 0:
                actor.setBounds(actor.readShort(2), actor.readShort(3), actor.readShort(0), actor.readShort(1));
                actor.mode = 2;
                actor.hitCount = 0;
                break;

            case 2:
                if (GameData.playerRef.motion[3] > 0 && Collision.contains(actor.clipBounds, GameData.playerRef.posX, GameData.playerRef.bounds[3])) {
                    Actor.addInputMask(Integer.MAX_VALUE);
                    GameData.playerRef.setState(0);
                    actor.springPower += 230;
                    actor.hitCount = 30;
                    actor.setAnimation(384 + actor.springPower < 921 ? 6 : 8);
                    actor.mode = 6;
                    return;
                }

                actor.hitCount--;

                if (actor.hitCount <= 0) {
                    actor.hitCount = 0;
                    actor.springPower = 0;
                }
                break;

            case 6:
                {
                    if (actor.animId != 6 && actor.animId != 8 || !actor.isIdle()) {
                        break;
                    }

                    int low = GameFlow.clamp(256 + actor.springPower, 256, 921);
                    int high = GameFlow.clamp(384 + actor.springPower, 256, 921);

                    if (Actor.rectsOverlap(actor.clipBounds, GameData.playerRef.bounds)) {
                        Actor.stateParams[0] = 0;
                        Actor.stateParams[1] = 2688;
                        Actor.stateParams[2] = 2688;
                        Actor.stateParams[3] = low;
                        Actor.stateParams[4] = high;
                        Actor.stateParams[5] = actor.animId == 6 ? -1 : 41;
                        Actor.stateParams[6] = 0;
                        GameData.playerRef.setState(3);
                    }

                    Actor.removeInputMask(Integer.MAX_VALUE);
                    actor.playAnim(9, 5, false);
                    actor.mode = 2;
                }
                break;

            default:
                break;
        }
    }

    // Hand rail: catches the player when fully inside it and starts player state 39.
    public static void updateMonkeyBar(Actor actor) {
        if (!GameData.isPaused() && GameData.playerRef.animId != 7 && Actor.playerState != 39 && Actor.rectsOverlap(actor.bounds, GameData.playerRef.bounds)
                && GameData.playerRef.bounds[0] > actor.bounds[0] && GameData.playerRef.bounds[2] < actor.bounds[2]) {
            int half = actor.bounds[2] - actor.bounds[0] >> 1;
            int centerX = actor.posX + half;

            Actor.stateParams[0] = 85;
            Actor.stateParams[1] = 0;
            Actor.stateParams[2] = GameData.playerRef.posX;
            Actor.stateParams[3] = actor.posY + 89;
            Actor.stateParams[4] = actor.readShort(1);
            Actor.stateParams[5] = GameData.playerRef.posX;

            int frames = GameData.loadSprite(0, 13).frameCount(74);
            Actor.stateParams[6] = (centerX - GameData.playerRef.posX) / frames;
            Actor.stateParams[7] = GameData.playerRef.posX - actor.bounds[0];
            Actor.stateParams[8] = actor.bounds[2] - GameData.playerRef.posX;

            GameData.playerRef.stop();
            GameData.playerRef.applyMove(0, actor.posY + 89 - GameData.playerRef.posY << 8);
            GameData.playerRef.setState(39);
            Actor.blockKeys(524316, 5);
        }
    }

    // Cannon: takes in the player when the player drops into it and starts player state 31,
    // which aims and fires. extra[0..7] are the aim angles, extra[8] the aim region.
    public static void updateCannon(Actor actor) {
        switch (actor.mode) {
            case 0:
                // dataBuf[0] is the index of the current aim angle and dataBuf[1] the angle.
                if (actor.dataBuf == null) {
                    actor.dataBuf = new int[2];
                }

                actor.dataBuf[0] = 0;
                actor.setAnimation(0);
                actor.mode = 2;
                break;

            case 2:
                // After a shot the cannon waits out the countdown before it takes the player again.
                if (actor.countdown > 0) {
                    actor.countdown--;
                    break;
                }

                if (!GameData.isPaused() && Actor.playerState != 31 && GameData.playerRef.motion[3] >= 0
                        && Actor.rectsOverlap(actor.bounds, GameData.playerRef.bounds)) {
                    // State 31 takes its cannon from cannonLink when it starts.
                    Actor.cannonLink = actor;
                    actor.dataBuf[0] = 0;
                    GameData.playerRef.setState(31);
                    actor.mode = 6;
                }
                break;

            case 6:
                // Loaded until the player leaves state 31, by the shot or by falling out.
                if (Actor.playerState != 31) {
                    actor.countdown = 15;
                    actor.mode = 2;
                }
                break;
        }
    }

}
