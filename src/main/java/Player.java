/**
 * Runs one player character as a per-tick state machine. onUpdate polls held keys through
 * handleInput and checks for death. It then copies the requested state into activeState, resetting
 * timer, and runs that state's branch, which picks a frame sequence by weapon, shows frames[timer]
 * and moves the body. onKeyEvent and onKeyReleased change state on single key events, but setState
 * only records the request, so it takes effect at the next onUpdate. move resolves collisions
 * against the map held by game.camera and can request falling, ledge-climb or landing states
 * itself, while onPaint draws the frame onUpdate chose. The static game reference and weaponCharge
 * array are shared by all instances, and loadLevel must run first because it loads the tables that
 * setFrameSize and drawParts index.
 */
public final class Player extends GameObject {

    public static final byte FRAME_DELAY = 6;

    public static final byte MAX_LIVES = 8;

    /**
     * Static, so each constructor call replaces the screen reference for every Player instance.
     */
    public static GameScreen2 game;
    /**
     * When true, onKeyEvent ignores every key; handleInput and onKeyReleased do not check it.
     */
    static boolean inputLocked = false;
    /**
     * Index 0 to 3, used both for weaponCharge and for the per-weapon frame switches in onUpdate.
     */
    int weapon = 0;
    /**
     * Opacity passed to the draw calls; onUpdate sets it to 100 each tick and only state 42 lowers
     * it, to 10.
     */
    int alpha;
    /**
     * Static, so charges carry over between Player instances; each slot matches a value of weapon.
     */
    static byte[] weaponCharge = new byte[]{100, 0, 0, 0};
    /**
     * Frame chosen this tick; it indexes frameData and sizeData, and values above 280 make onPaint
     * take its separate shape-and-image path.
     */
    int frame3;
    /**
     * Rebuilt in each tick's state branch and indexed by timer, so its length decides how long a
     * sequence lasts.
     */
    short[] frames;
    /**
     * One row per frame, holding 5-byte part records read by drawParts.
     */
    byte[][] frameData;
    /**
     * One row per frame; setFrameSize reads bytes 0, 1 and 3 as the draw offsets.
     */
    byte[][] sizeData;
    /**
     * One row per sprite id; its first four bytes are read unsigned and passed to addImageRegion.
     */
    byte[][] roleData;
    /**
     * move floors positions to multiples of this value, while snapToTile, snapX and the ledge
     * grabs use the camera's tileWidth and tileHeight instead.
     */
    int tileSize = 16;
    /**
     * Counts ticks spent standing; setState and the end of a spin reset it.
     */
    int idleTicks;
    /**
     * True while the long idle sequence of state 9 is playing; it lasts for one pass of that
     * sequence.
     */
    boolean spinning;
    /**
     * Counts ticks spent in state 15; finishStun compares it with 12 to choose the landing path.
     */
    int stunTicks;
    /**
     * Refreshed from game.isSandwiched during firing with weapons 1 and 2; when true those weapons
     * use other frames and send their second shot the other way.
     */
    boolean ready;
    /**
     * Per-tick dy for climbing state 20; at 0 the body holds still and its climbing animation
     * stops advancing.
     */
    public byte verticalSpeed;
    public boolean pendingAction;
    /**
     * When set, the next held fire input while standing is consumed and cleared instead of calling
     * interact.
     */
    boolean skipNextAction;
    /**
     * effectKind, effectX, effectY and effectFlip are filled by setEffect, and onUpdate clears
     * effectActive at the start of every tick.
     */
    int effectKind;
    int effectX;
    int effectY;
    boolean effectFlip;
    boolean effectActive;
    /**
     * Scratch values overwritten by drawParts for each part it draws.
     */
    byte drawFlags;
    int spriteId;
    /**
     * Row of game.switches found by interact; state 39 writes into that row.
     */
    int targetIndex;


    /**
     * Only stores the screen; tables, position and hit points stay unset until loadLevel runs.
     */
    public Player(GameScreen2 screen) {
        game = screen;
    }

    /**
     * For levels 8 and 9 nothing at all is changed, so position, tables, coins and charges carry
     * over as they were.
     */
    public void loadLevel(int level) {
        if ((level != 8) && (level != 9)) {
            // Only weapon 0 starts charged, with 100. That value lies above the 99 cap applied by
            // chargeWeapon.
            weaponCharge = new byte[]{100, 0, 0, 0};
            // Coins go back to zero on every level load that passes the check above.
            game.coins = 0;
            // The three tables are read again on every accepted load; setFrameSize and drawParts
            // index them by frame number and sprite id.
            this.roleData = this.game.readByteTable("role.dat");
            this.frameData = this.game.readFrameTable("frame.dat");
            this.sizeData = this.game.readByteTable("size.dat");

            // state and activeState are both set to 9 so that onUpdate does not see a state change and
            // restart the timer.
            this.state = 9;
            this.activeState = 9;
            this.spawnX = 1;
            this.hitCooldown = 0;
            this.stunTicks = 0;

            // Start position per level; 10 and 11 share one, and a level not listed here keeps
            // posX and posY from before.
            switch (level) {
                case 0:
                    this.posX = 14;
                    this.posY = 90;
                    break;
                case 1:
                    this.posX = 14;
                    this.posY = 816;
                    break;
                case 2:
                    this.posX = 23;
                    this.posY = 687;
                    break;
                case 3:
                    this.posX = 48;
                    this.posY = 813;
                    break;
                case 4:
                    this.posX = 35;
                    this.posY = 90;
                    break;
                case 5:
                    this.posX = 25;
                    this.posY = 840;
                    break;
                case 6:
                    this.posX = 25;
                    this.posY = 496;
                    break;
                case 7:
                    this.posX = 14;
                    this.posY = 90;
                    break;
                case 10:
                case 11:
                    this.posX = 20;
                    this.posY = 263;
            }

            // With the charges reset above, a fresh level starts on weapon 0 with the other three
            // weapons empty.
            this.weapon = 0;
            this.bodyWidth = 18;
            this.bodyHeight = 40;
            this.maxHitPoints = 10;
            // Hit points refill to the new maximum of 10 on each accepted load.
            this.hitPoints = this.maxHitPoints;
            this.facingLeft = false;
            // The camera is centred on the body's horizontal middle, which is why bodyWidth / 2 is
            // added. The centring happens after the size and facing flag are reset.
            this.game.camera.snapCamera(this.posX + this.bodyWidth / 2, this.posY, facingLeft);
            this.alpha = 100;
        }
    }

    /**
     * The weapon index must be 0 to 3, otherwise the array access throws. The switch animation plays
     * only while standing or walking.
     */
    public void chargeWeapon(int weapon) {
        // The sum is clamped in int before the byte store, so a full charge of 99 followed by one
        // charge gives min(99, 129) = 99. Weapon 0 starts at 100 and is never charged here, so it
        // can sit above this cap.
        weaponCharge[weapon] = (byte) Math.min(99, weaponCharge[weapon] + 30);
        // The charged weapon becomes current even when the state check below does not play the
        // switch animation.
        this.weapon = weapon;
        // State 10 plays once and then onUpdate returns to state 9, so the switch animation does
        // not loop.
        if ((this.activeState == 9) || (this.activeState == 21)) {
            this.setState((byte) 10);
        }
    }

    /**
     * Called once per shot fired. When the current weapon empties, it moves to the next charged
     * weapon, and the timer reset restarts the current animation from frame 0.
     */
    public void drainWeapon() {
        // weapon 0 never drains
        if (this.weapon > 0) {
            // The field weapon is used here, so this method always drains the weapon that is currently
            // selected.
            weaponCharge[weapon]--;
        }
        // weapon empty -> switch to the next weapon with charge remaining
        if (weaponCharge[weapon] <= 0) {
            // A weapon above 0 that was already at 0 has just gone to -1, so this puts it back to
            // 0 before the search.
            weaponCharge[weapon] = 0;
            // The search starts at weapon + 1 and wraps around, so the weapon itself is checked last.
            // If every weapon is empty, weapon stays where it is.
            for (int i = 1; i < weaponCharge.length; i++) {
                // Example: weapon 3 with charges {100, 0, 0, 0} first checks j = (3 + 1) % 4 = 0,
                // finds 100 and selects weapon 0.
                int j = (weapon + i) % weaponCharge.length;
                if (weaponCharge[j] > 0) {
                    weapon = j;
                    break;
                }
            }
            // drainWeapon is called from inside the firing branches of onUpdate, after frames was
            // chosen for the old weapon, so that branch goes on to show index 0 of the old
            // sequence on this tick.
            timer = 0;
        }
    }

    /**
     * Weapons can only be cycled in the listed body states. An empty weapon is skipped. With charges
     * {100, 0, 5, 0} and weapon 0 the search selects 2, and with all other weapons empty it stays on
     * 0.
     */
    public void cycleWeapon() {
        // In states not listed here the weapon is left unchanged, but state 9 still plays the
        // switch animation below.
        switch (this.activeState) {
            case 4: // crouching
            case 5: // jumping
            case 6: // jump, descending
            case 9: // standing
            case 15: // falling
            case 20: // climbing
            case 23:
                // Same wrap-around search as in drainWeapon, starting after the current weapon and
                // checking it last.
                for (int i = 1; i < weaponCharge.length; i++) {
                    int j = (weapon + i) % weaponCharge.length;
                    if (weaponCharge[j] > 0) {
                        weapon = j;
                        break;
                    }
                }
                break;
            default:
                break;
        }
        // The check uses activeState after the search and does not test whether the weapon
        // actually changed.
        if (this.activeState == 9) // standing only -> play the switch animation
        {
            this.setState((byte) 10);
        }
    }

    /**
     * Called by move when downward motion is stopped by a floor or a mover; in states other than 6
     * and 15 it does nothing.
     */
    private void handleLanding() {
        switch (this.activeState) {
            case 6: // jump, descending
            case 15: // falling
                this.finishStun();
                break;
        }
    }

    /**
     * With at most 12 ticks in state 15 the short landing state 29 plays at once. A longer fall
     * only zeroes the counter and stays in 15, so the next floor hit one tick later finds
     * stunTicks at 1 and takes the state 29 path.
     */
    public void finishStun() {
        if (this.stunTicks <= 12) {
            setState((byte) 29);
            // onUpdate runs a full extra update on the same tick, so the state change takes effect
            // immediately.
            this.onUpdate();
        }
        this.stunTicks = 0;
    }

    /**
     * x and y are resolved one after the other: x against wall probes, then y against floor, mover
     * or ceiling, then ledge grabs and clamping. States 20 and 34 use ladder-only vertical
     * movement instead.
     */
    public void move(int dx, int dy) {
        TileMap map = this.game.camera;
        // Refreshes bodyHeight and the draw offsets for the current frame before probing, since
        // low frames use height 30 and all others 40.
        this.setFrameSize(frame3);
        // leading edge in the direction of travel
        int edge = dx + (dx < 0 ? 0 : (dx == 0 ? (facingLeft ? 0 : bodyWidth - 1) : bodyWidth - 1));
        if ((activeState != 20) && (activeState != 34)) {
            // The wall is probed at four heights: the feet, a quarter, three quarters and the full
            // bodyHeight. A wall shorter than a quarter of the body between two probes can
            // be missed.
            if (map.canStandAt(posX + edge, posY) && map.canStandAt(posX + edge, posY - bodyHeight / 4) && map.canStandAt(posX + edge, posY - 3 * bodyHeight / 4) && map.canStandAt(posX + edge, posY - bodyHeight)) {
                posX += dx;
            } else if ((dx < 0) || ((dx == 0) && (facingLeft))) {
                // Blocked on the left, so posX snaps to the right side of the blocking tile. With
                // posX + edge = 37 and tileSize 16, posX becomes 32 + 16 = 48.
                posX = (short) ((posX + edge) / tileSize * tileSize + tileSize);
            } else {
                // Blocked on the right, so posX snaps to the left side of the blocking tile, minus
                // the body width. With posX + edge = 37 and bodyWidth = 18, posX becomes 32 - 18 = 14.
                posX = (short) ((posX + edge) / tileSize * tileSize - bodyWidth);
            }

            // A dy of 0 also takes this branch, so it still tests the floor under the feet.
            if (dy >= 0) {
                // Both bottom corners must be free at the new y for the body to move down.
                if (map.isFreeAt(posX, posY + dy) && map.isFreeAt(posX + bodyWidth - 1, posY + dy)) {
                    // A mover under the feet, offset by the camera's bounce values, wins over a
                    // plain drop: posY comes from lastHitY and posX follows bounceDx, so the body
                    // rides along with it.
                    if (this.game.camera.hitMover(posX + this.game.camera.bounceDx, posY + dy + this.game.camera.bounceDy, this.bodyWidth, this.bodyHeight)) {
                        posY = this.game.camera.lastHitY;
                        posX += this.game.camera.bounceDx;
                        this.handleLanding();
                    } else {
                        posY += dy;
                        // A free drop in any other state becomes falling, while states 15, 6 and 7
                        // keep their own sequences.
                        if ((activeState != 15) && (activeState != 6) && (activeState != 7)) {
                            setState((byte) 15);
                        }
                    }
                } else {
                    // On a floor hit the landing logic runs first, then posY snaps to one pixel
                    // above the tile holding the target y. With posY 90 and dy 5, 95 / 16 * 16 - 1
                    // = 79.
                    this.handleLanding();
                    posY = (short) ((posY + dy) / tileSize * tileSize - 1);
                }
            } else if (dy < 0) {
                // Moving up tests both top corners at the new head height, posY + dy - bodyHeight.
                if (map.isWalkable(posX, posY + dy - bodyHeight) && map.isWalkable(posX + bodyWidth - 1, posY + dy - bodyHeight)) {
                    posY += dy;
                } else {
                    // On a ceiling hit the head is placed at the lower edge of the blocking tile
                    // and falling begins. With posY 100, dy -7 and bodyHeight 40: 53 / 16 * 16 +
                    // 16 + 40 = 104.
                    posY = (short) ((posY + dy - bodyHeight) / tileSize * tileSize + tileSize + bodyHeight);
                    setState((byte) 15);
                }
            }

            // The ledge probe sits 10 px beyond the facing side and 38 px above the feet, and only
            // states 5, 6 and 15 take the grab.
            if (facingLeft) {
                if (this.game.camera.isLedgeAt(posX - 10, posY - 38)) {
                    if ((activeState == 5) || (activeState == 6) || (activeState == 15)) {
                        // posY goes to the top of the tile row holding posY - 38, plus bodyHeight,
                        // and posX to one pixel right of the ledge tile, before state 26 climbs.
                        posY = (short) ((posY - 38) / this.game.camera.tileHeight * this.game.camera.tileHeight + bodyHeight);
                        setState((byte) 26);
                        posX = (short) ((posX - 10) / this.game.camera.tileWidth * this.game.camera.tileWidth + this.game.camera.tileWidth + 1);
                    }
                }
            } else if (this.game.camera.isLedgeAt(posX + bodyWidth + 10, posY - 38)) {
                if ((activeState == 5) || (activeState == 6) || (activeState == 15)) {
                    setState((byte) 26);
                    // Example with tileWidth 16, posX 100 and bodyWidth 18: 128 / 16 * 16 - 18 - 1
                    // = 109, so the right edge stops one pixel short of the ledge tile.
                    posX = (short) ((posX + bodyWidth + 10) / this.game.camera.tileWidth * this.game.camera.tileWidth - bodyWidth - 1);
                    posY = (short) ((posY - 38) / this.game.camera.tileHeight * this.game.camera.tileHeight + bodyHeight);
                }
            }

            if ((activeState != 21) && (activeState == 9)) ;
            // Clamping to the map bounds is applied only in canvas state 7. The right limit keeps
            // the full bodyWidth inside the map.
            if ((MainCanvas.currentState == MainCanvas.STATE_GAME)) {
                this.posX = (short) Math.max(0, posX);
                this.posX = (short) Math.min(posX, map.mapSize[0] * tileSize - bodyWidth);
                // posY is kept at 10 or more; nothing here limits it from below, and onUpdate's
                // death check covers a body that falls past the map.
                this.posY = (short) Math.max(10, posY);
            }

        } else {
            // In states 20 and 34 the body moves only vertically along ladder tiles.
            // Leaving the top onto a ladder-top tile calls landOnTile. Leaving the bottom snaps the
            // feet onto the tile and returns to standing.
            if (!this.game.camera.isLadderAt(posX + bodyWidth / 2, posY - bodyHeight + dy)) {
                // If the head leaves the ladder onto a tile that is not a ladder top, posY is left
                // unchanged and the body stops.
                if (this.game.camera.isLadderTopAt(posX + bodyWidth / 2, posY - bodyHeight + dy)) {
                    // landOnTile gets the head's new y, places the body below the ladder top and
                    // starts state 30, which then lifts it 57 px over four ticks.
                    this.landOnTile(posY - bodyHeight + dy);
                }
            } else if (!this.game.camera.isLadderAt(posX + bodyWidth / 2, posY + dy)) {
                // The feet leave the ladder at the bottom and snap like a floor landing, one pixel
                // above the tile holding posY + dy.
                posY = (short) ((posY + dy) / tileSize * tileSize - 1);
                setState((byte) 9);
            } else {
                // The ladder continues at both the head and the feet, so the body moves by the
                // full dy.
                posY += dy;
            }
        }
    }

    /**
     * Frames above 280 are drawn as one shape plus image 24 instead of a part list. The shape ends
     * 100 px above its start and 100 px out toward the facing side, at drawX + 137 on the right or
     * drawX - 98 on the left.
     */
    public void onPaint() {
        if (this.frame3 > 280) {
            ImageDraw.addSimpleShape((byte) 3, this.drawX + (this.facingLeft ? 2 : 37), this.drawY - 46, this.drawX + (facingLeft ? -98 : 137), this.drawY - 46 - 100, 36, 16711680, alpha);
            ImageDraw.addImageEntry(24, this.drawX, this.drawY, 36, (byte) (facingLeft ? 1 : 0), alpha);
        } else {
            this.drawParts(this.drawX, this.drawY, this.frame3, this.facingLeft, alpha);
        }

    }

    /**
     * Order matters: held-key input may request a state, death is checked, and the requested state
     * becomes active with timer 0 before the branch runs, so a new state shows its frame 0 on the
     * same tick.
     */
    public void onUpdate() {
        // Only state 42 changes alpha after this reset, and effectActive stays false unless
        // setEffect is called later in the tick.
        alpha = 100;
        effectActive = false;
        this.handleInput();
        // Death comes from hit points at or below zero, or from posY passing map height minus 10
        // px, using a fixed 16 px tile height. State 7 is excluded so the death sequence is not
        // restarted every tick.
        if ((this.activeState != 7) && ((this.hitPoints <= 0) || (posY > this.game.camera.mapSize[1] * 16 - 10))) {
            this.hitPoints = 0;
            this.setState((byte) 7);
        }

        // This copy is where a state requested during the last tick, or by handleInput just above,
        // begins with timer 0.
        if (state != activeState) {
            timer = 0;
            activeState = state;
        }

        // The draw position is cleared here and recomputed at the end from posX, posY and the
        // offsets of the frame chosen.
        drawX = 0;
        drawY = 0;
        // One decrement per tick, so the 15 set by takeHit gives 15 ticks before another hit
        // counts.
        if (this.hitCooldown > 0) {
            --hitCooldown;
        }

        // Every branch follows one pattern: choose frames by weapon, show frames[timer], move or
        // shift the body, advance timer, then request the next state or wrap on the last frame.
        // timer is read before it is incremented, so each sequence starts at index 0.
        switch (this.activeState) {
            case 0:
                switch (this.weapon) {
                    case 0:
                        frames = new short[]{61, 62, 63, 62};
                        break;
                    case 1:
                        frames = new short[]{134, 135, 136, 135};
                        break;
                    case 2:
                        frames = new short[]{190, 191, 192, 191};
                        break;
                    case 3:
                        frames = new short[]{265, 266, 267, 266};
                }

                // A four-tick sequence that plays once and returns to standing.
                frame3 = frames[timer];
                // move(0, 5) here and in the other grounded states acts as gravity, so walking off
                // an edge starts a fall.
                this.move(0, 5);
                ++timer;
                if (timer >= frames.length) {
                    setState((byte) 9);
                }
                break;
            case 1:
                switch (this.weapon) {
                    case 0:
                        frames = new short[]{69, 70, 71, 72, 73, 7};
                        break;
                    case 1:
                        frames = new short[]{69, 70, 71, 72, 73, 7};
                        break;
                    case 2:
                        frames = new short[]{193, 194, 195, 196, 197, 150};
                        break;
                    case 3:
                        frames = new short[]{268, 269, 270, 271, 272, 210};
                }

                frame3 = frames[timer];
                this.move(0, 5);
                ++timer;
                if (timer >= frames.length) {
                    setState((byte) 9);
                }
                break;
            // No timer is used; the crouch frame holds until input or a drop in move changes the
            // state.
            case 4:
                switch (this.weapon) {
                    case 0:
                        frame3 = 7;
                        break;
                    case 1:
                        frame3 = 7;
                        break;
                    case 2:
                        frame3 = 150;
                        break;
                    case 3:
                        frame3 = 210;
                }

                this.move(0, 5);
                break;
            // Rises 5 + 7 + 5 + 3 = 20 px over four ticks while moving 7 px a tick toward the
            // facing side, then descends in state 6.
            case 5:
                switch (this.weapon) {
                    case 0:
                        frames = new short[]{20, 20, 20, 21};
                        break;
                    case 1:
                        frames = new short[]{94, 94, 94, 95};
                        break;
                    case 2:
                        frames = new short[]{163, 163, 163, 164};
                        break;
                    case 3:
                        frames = new short[]{223, 223, 223, 224};
                }

                frame3 = frames[timer];
                byte[] riseSteps = new byte[]{-5, -7, -5, -3};
                this.move(facingLeft ? -7 : 7, riseSteps[timer]);
                ++timer;
                if (timer >= frames.length) {
                    setState((byte) 6);
                }
                break;
            // Drops 3, 5, 7 and 9 px while drifting 7 px a tick, then continues as state 15 at 10
            // px a tick.
            case 6:
                switch (this.weapon) {
                    case 0:
                        frames = new short[]{22, 23, 23, 23};
                        break;
                    case 1:
                        frames = new short[]{96, 97, 97, 97};
                        break;
                    case 2:
                        frames = new short[]{165, 166, 166, 166};
                        break;
                    case 3:
                        frames = new short[]{225, 226, 226, 226};
                }

                frame3 = frames[timer];
                byte[] dySteps = new byte[]{3, 5, 7, 9};
                this.move(facingLeft ? -7 : 7, dySteps[timer]);
                ++timer;
                if (timer >= frames.length) {
                    setState((byte) 15);
                }
                break;
            // Death sequence: after eight ticks the canvas is moved to its stage-end state.
            case 7:
                frames = new short[]{65, 66, 67, 68, 68, 68, 68, 68};
                frame3 = frames[timer];
                this.move(0, 5);
                ++timer;
                if (timer >= frames.length) {
                    MainCanvas.setState(MainCanvas.STATE_STAGE_END);
                }
                break;
            // Standing loops the four idle frames. idleTicks counts across loops, so the 13-frame
            // spin first starts at the end of the loop where it reaches 32 and plays once before
            // the count restarts.
            case 9:
                if (spinning) {
                    switch (this.weapon) {
                        case 0:
                            frames = new short[]{3, 4, 4, 4, 3, 5, 6, 6, 6, 6, 6, 6, 5};
                            break;
                        case 1:
                            frames = new short[]{81, 82, 82, 82, 81, 5, 6, 6, 6, 6, 6, 6, 5};
                            break;
                        case 2:
                            frames = new short[]{148, 149, 149, 149, 148, 5, 6, 6, 6, 6, 6, 6, 5};
                            break;
                        case 3:
                            frames = new short[]{208, 209, 209, 209, 208, 5, 6, 6, 6, 6, 6, 6, 5};
                    }
                } else {
                    switch (this.weapon) {
                        case 0:
                            frames = new short[]{0, 1, 0, 2};
                            break;
                        case 1:
                            frames = new short[]{78, 79, 78, 80};
                            break;
                        case 2:
                            frames = new short[]{145, 146, 145, 147};
                            break;
                        case 3:
                            frames = new short[]{205, 206, 205, 207};
                    }
                }

                frame3 = frames[timer];
                this.move(0, 5);
                ++idleTicks;
                ++timer;
                if (timer >= frames.length) {
                    timer = 0;
                    if (spinning) {
                        idleTicks = 0;
                        spinning = false;
                    } else if (idleTicks > 30) {
                        spinning = true;
                    }
                }
                break;
            // Switch animation; its length depends on the weapon (4, 8, 6 or 4 ticks) before it
            // returns to standing.
            case 10:
                switch (this.weapon) {
                    case 0:
                        frames = new short[]{0, 1, 0, 2};
                        break;
                    case 1:
                        frames = new short[]{137, 138, 139, 140, 141, 142, 143, 144};
                        break;
                    case 2:
                        frames = new short[]{200, 201, 202, 203, 204, 173};
                        break;
                    case 3:
                        frames = new short[]{229, 230, 231, 230};
                }

                frame3 = frames[timer];
                this.move(0, 5);
                ++timer;
                if (timer >= frames.length) {
                    setState((byte) 9);
                }
                break;
            // Eight ticks of two alternating frames, then standing.
            case 11:
                switch (this.weapon) {
                    case 0:
                        frames = new short[]{74, 74, 75, 75, 74, 74, 75, 75};
                        break;
                    case 1:
                        frames = new short[]{74, 74, 75, 75, 74, 74, 75, 75};
                        break;
                    case 2:
                        frames = new short[]{198, 198, 199, 199, 198, 198, 199, 199};
                        break;
                    case 3:
                        frames = new short[]{273, 273, 274, 274, 273, 273, 274, 274};
                }

                frame3 = frames[timer];
                this.move(0, 5);
                ++timer;
                if (timer >= frames.length) {
                    setState((byte) 9);
                }
                break;
            // Falls 10 px a tick until move's floor check calls handleLanding; stunTicks measures
            // the fall for finishStun.
            case 15:
                switch (this.weapon) {
                    case 0:
                        frame3 = 23;
                        break;
                    case 1:
                        frame3 = 97;
                        break;
                    case 2:
                        frame3 = 166;
                        break;
                    case 3:
                        frame3 = 226;
                }

                this.move(0, 10);
                ++stunTicks;
                break;
            // Hit reaction from takeHit: one frame held for four ticks with gravity, then
            // standing.
            case 17:
                frame3 = 64;
                this.move(0, 5);
                ++timer;
                if (timer >= 4) {
                    setState((byte) 9);
                }
                break;
            // Entered through snapToTile; the body is shifted directly, with no collision checks,
            // up 8 and then 25 px (33 in all) and 18 px forward on the third tick.
            case 18:
                switch (this.weapon) {
                    case 0:
                        frames = new short[]{36, 37, 38, 7};
                        break;
                    case 1:
                        frames = new short[]{119, 120, 121, 7};
                        break;
                    case 2:
                        frames = new short[]{176, 177, 178, 150};
                        break;
                    case 3:
                        frames = new short[]{241, 242, 243, 210};
                }

                frame3 = frames[timer];
                this.setFrameSize(frame3);
                byte[] shiftX = new byte[]{0, 0, 18, 0};
                byte[] shiftY = new byte[]{0, -8, -25, 0};
                posY += shiftY[timer];
                // Horizontal shifts are negated when facing left so the motion follows the facing
                // side.
                posX += facingLeft ? -shiftX[timer] : (int) shiftX[timer];
                ++timer;
                if (timer >= frames.length) {
                    setState((byte) 9);
                }
                break;
            // Ladder descent from a crouch: 11 × 4 + 14 = 58 px down over five ticks with no
            // collision, then climbing; holding the down key pair keeps descending at 5 px.
            case 19:
                switch (this.weapon) {
                    case 0:
                        frames = new short[]{42, 43, 44, 45, 46};
                        break;
                    case 1:
                        frames = new short[]{42, 125, 126, 275, 276};
                        break;
                    case 2:
                        frames = new short[]{248, 182, 183, 277, 278};
                        break;
                    case 3:
                        frames = new short[]{247, 249, 250, 251, 252};
                }

                frame3 = frames[timer];
                dySteps = new byte[]{11, 11, 11, 11, 14};
                setFrameSize(frame3);
                posY += dySteps[timer];
                ++timer;
                if (timer >= frames.length) {
                    setState((byte) 20);
                    if ((MainCanvas.isKeyDown(-2)) || MainCanvas.isKeyDown(56)) {
                        verticalSpeed = 5;
                    }
                }
                break;
            // Moves by verticalSpeed through move's ladder branch; the four frames loop and
            // advance only while verticalSpeed is not 0.
            case 20:
                switch (this.weapon) {
                    case 0:
                        frames = new short[]{43, 44, 45, 46};
                        break;
                    case 1:
                        frames = new short[]{125, 126, 275, 276};
                        break;
                    case 2:
                        frames = new short[]{182, 183, 277, 278};
                        break;
                    case 3:
                        frames = new short[]{249, 250, 251, 252};
                }

                frame3 = frames[timer];
                this.move(0, verticalSpeed);
                if (verticalSpeed != 0) {
                    timer++;
                }

                if (timer >= frames.length) {
                    timer = 0;
                }
                break;
            // Walking steps 1 px on the first two ticks and 6 px after; wrapping to 2 skips those
            // start frames after the first pass. onKeyReleased returns the body to standing.
            case 21:
                switch (this.weapon) {
                    case 0:
                        frames = new short[]{11, 12, 14, 15, 16, 17, 18, 19};
                        break;
                    case 1:
                        frames = new short[]{86, 87, 89, 15, 90, 91, 92, 93};
                        break;
                    case 2:
                        frames = new short[]{154, 155, 157, 159, 158, 160, 161, 162};
                        break;
                    case 3:
                        frames = new short[]{214, 215, 217, 218, 219, 220, 221, 222};
                }

                frame3 = frames[timer];
                if (timer < 2) {
                    this.move(facingLeft ? -1 : 1, 5);
                } else {
                    this.move(facingLeft ? -6 : 6, 5);
                }

                ++timer;
                if (timer >= frames.length) {
                    timer = 2;
                }
                break;
            // Slide: 12 px a tick for seven ticks, with an effect on even ticks (4 in all). At the
            // end it stands up only if both top corners 40 px above the feet are walkable, and
            // otherwise stays crouched.
            case 24:
                switch (this.weapon) {
                    case 0:
                        frames = new short[]{8, 9, 9, 9, 9, 8, 7};
                        break;
                    case 1:
                        frames = new short[]{83, 84, 84, 84, 84, 83, 7};
                        break;
                    case 2:
                        frames = new short[]{151, 152, 152, 152, 152, 151, 150};
                        break;
                    case 3:
                        frames = new short[]{211, 212, 212, 212, 212, 211, 210};
                }

                frame3 = frames[timer];
                this.move(facingLeft ? -12 : 12, 5);
                if (timer % 2 == 0) {
                    GameScreen2.addEffect(posX + (facingLeft ? bodyWidth : -20), posY + 8, 4, 0);
                }

                ++timer;
                if (timer >= frames.length) {
                    if (this.game.camera.isWalkable(posX, posY - 40) && this.game.camera.isWalkable(posX + bodyWidth - 1, posY - 40)) {
                        // enough headroom: stand up again
                        setState((byte) 9);
                    } else {
                        setState((byte) 4);
                    }
                }
                break;
            // Shifts without collision: 5 px forward each tick, and up 20 then down 3, 7 and 10
            // px, ending at the height where it started.
            case 25:
                frames = new short[]{77, 76, 76, 76};
                frame3 = frames[timer];
                setFrameSize(frame3);
                shiftX = new byte[]{5, 5, 5, 5};
                shiftY = new byte[]{-20, 3, 7, 10};
                posY += shiftY[timer];
                posX += facingLeft ? -shiftX[timer] : (int) shiftX[timer];
                ++timer;
                if (timer >= frames.length) {
                    setState((byte) 9);
                }
                break;
            // Ledge climb after move's grab: over the middle two ticks the body shifts 7 + 11 = 18
            // px forward and 18 + 23 = 41 px up, without collision.
            case 26:
                switch (this.weapon) {
                    case 0:
                        frames = new short[]{39, 40, 41, 38, 7};
                        break;
                    case 1:
                        frames = new short[]{122, 123, 124, 121, 7};
                        break;
                    case 2:
                        frames = new short[]{179, 180, 181, 178, 150};
                        break;
                    case 3:
                        frames = new short[]{244, 245, 246, 243, 210};
                }

                frame3 = frames[timer];
                this.setFrameSize(frame3);
                shiftX = new byte[]{0, 0, 7, 11, 0};
                shiftY = new byte[]{0, 0, -18, -23, 0};
                posY += shiftY[timer];
                posX += facingLeft ? -shiftX[timer] : (int) shiftX[timer];
                ++timer;
                if (timer >= frames.length) {
                    setState((byte) 9);
                }
                break;
            // Played by interact for a strike or for using an object; five ticks, then standing.
            case 28:
                switch (this.weapon) {
                    case 0:
                        frames = new short[]{57, 58, 59, 60, 58};
                        break;
                    case 1:
                        frames = new short[]{130, 131, 132, 133, 131};
                        break;
                    case 2:
                        frames = new short[]{186, 187, 188, 189, 187};
                        break;
                    case 3:
                        frames = new short[]{261, 262, 263, 264, 262};
                }

                frame3 = frames[timer];
                this.move(0, 5);
                ++timer;
                if (timer >= frames.length) {
                    setState((byte) 9);
                }
                break;
            // Lasts exactly one tick, since timer reaches 1 after the first increment.
            case 29:
                switch (this.weapon) {
                    case 0:
                        frame3 = 7;
                        break;
                    case 1:
                        frame3 = 7;
                        break;
                    case 2:
                        frame3 = 150;
                        break;
                    case 3:
                        frame3 = 210;
                }

                this.move(0, 5);
                ++timer;
                if (timer >= 1) {
                    setState((byte) 9);
                }
                break;
            // Follows landOnTile: rises 14 × 3 + 15 = 57 px over four ticks without collision,
            // then stands.
            case 30:
                switch (this.weapon) {
                    case 0:
                        frames = new short[]{43, 44, 45, 42};
                        break;
                    case 1:
                        frames = new short[]{125, 126, 275, 42};
                        break;
                    case 2:
                        frames = new short[]{182, 183, 277, 248};
                        break;
                    case 3:
                        frames = new short[]{249, 250, 251, 247};
                }

                frame3 = frames[timer];
                dySteps = new byte[]{-14, -14, -14, -15};
                setFrameSize(frame3);
                posY += dySteps[timer];
                ++timer;
                if (timer >= frames.length) {
                    setState((byte) 9);
                }
                break;
            // Standing fire: a shot spawns when timer reaches a release index, and each shot
            // drains a charge, which may switch the weapon in the middle of the sequence.
            case 32:
                switch (this.weapon) {
                    case 0:
                        frames = new short[]{24, 25, 26, 27};
                        if (timer == 2) {
                            // Shots leave 22 px to the left, or at bodyWidth + 19 on the right, 32 px
                            // above the feet. Each shot drains one charge.
                            this.game.addShot(posX + (facingLeft ? -22 : bodyWidth + 19), posY - 32, 52, facingLeft, facingLeft ? -10 : 10, 12, 3, 0, 0, this.game.playerShots);
                            this.drainWeapon();
                        }
                        break;
                    case 1:
                        // ready picks a pattern where the second shot of each cycle goes the other
                        // way, starting from the opposite side of the body.
                        if (!this.ready) {
                            frames = new short[]{98, 100, 101, 98, 103, 104};
                            if ((timer == 1) || (timer == 4)) {
                                this.game.addShot(posX + (facingLeft ? -22 : bodyWidth + 19), posY - 32, 52, facingLeft, facingLeft ? -10 : 10, 12, 3, 0, 0, this.game.playerShots);
                                this.drainWeapon();
                            }
                        } else {
                            frames = new short[]{105, 107, 108, 105, 110, 111};
                            if (timer == 1) {
                                this.game.addShot(posX + (facingLeft ? -22 : bodyWidth + 19), posY - 32, 52, facingLeft, facingLeft ? -10 : 10, 12, 3, 0, 0, this.game.playerShots);
                                this.drainWeapon();
                            } else if (timer == 4) {
                                this.game.addShot(posX + (!facingLeft ? -22 : bodyWidth + 19), posY - 32, 52, !facingLeft, !facingLeft ? -10 : 10, 12, 3, 0, 0, this.game.playerShots);
                                this.drainWeapon();
                            }
                        }
                        break;
                    case 2:
                        if (!this.ready) {
                            frames = new short[]{167, 168, 167, 169};
                            if ((timer == 1) || (timer == 3)) {
                                this.game.addShot(posX + (facingLeft ? -22 : bodyWidth + 19), posY - 32, 52, facingLeft, facingLeft ? -10 : 10, 12, 3, 0, 0, this.game.playerShots);
                                this.drainWeapon();
                            }
                        } else {
                            frames = new short[]{173, 174, 173, 175};
                            if (timer == 1) {
                                this.game.addShot(posX + (facingLeft ? -22 : bodyWidth + 19), posY - 37, 52, facingLeft, facingLeft ? -10 : 10, 12, 3, 0, 0, this.game.playerShots);
                                this.drainWeapon();
                            } else if (timer == 3) {
                                this.game.addShot(posX + (!facingLeft ? -22 : bodyWidth + 19), posY - 37, 52, !facingLeft, !facingLeft ? -10 : 10, 12, 3, 0, 0, this.game.playerShots);
                                this.drainWeapon();
                            }
                        }
                        break;
                    case 3:
                        frames = new short[]{227, 229, 228, 234, 230, 231, 230};
                        if (timer == 3) {
                            // Weapon 3 starts its shot 89 px out when facing left, passes 0 where
                            // the others pass ±10, and passes 70 and 18 in place of 12 and 3.
                            this.game.addShot(posX + (facingLeft ? -89 : bodyWidth + 19), posY - 15, 52, facingLeft, facingLeft ? 0 : 0, 70, 18, 0, 2, this.game.playerShots);
                            this.drainWeapon();
                        }
                }

                this.frame3 = frames[timer];
                this.move(0, 5);
                // Firing goes on only while the 53/-5 key pair is held; each weapon checks this at
                // the end of its own cycle.
                boolean firing = (MainCanvas.isKeyDown(53)) || MainCanvas.isKeyDown(-5);
                switch (this.weapon) {
                    case 0:
                        // Weapon 0 checks at timer 3, its last frame. Setting timer to -1 makes
                        // the increment below leave it at 0, the same value setState set.
                        if (timer % 4 == 3 && !firing) {
                            this.setState((byte) 9);
                            timer = -1;
                        }
                        break;
                    case 1:
                        // Weapon 1 checks at timers 2 and 5, the end of each three-frame half, and
                        // refreshes ready there while the key is held.
                        if (timer % 3 == 2) {
                            if (!firing) {
                                this.setState((byte) 9);
                                timer = -1;
                            } else {
                                ready = game.isSandwiched();
                            }
                        }
                        break;
                    case 2:
                        // Weapon 2 checks at timers 1 and 3, the end of each two-frame half.
                        if (timer % 2 == 1) {
                            if (!firing) {
                                this.setState((byte) 9);
                                timer = -1;
                            } else {
                                ready = game.isSandwiched();
                            }
                        }
                        break;
                    case 3:
                        // Weapon 3 checks only at its last frame, so its full seven-frame sequence
                        // always plays before release is noticed.
                        if (timer == frames.length - 1 && !firing) {
                            this.setState((byte) 9);
                            timer = -1;
                        }
                }

                // While the key is held, timer wraps to 0 and the firing sequence repeats.
                ++timer;
                if (timer >= frames.length) {
                    timer = 0;
                }
                break;
            // Crouched fire: same release timing as state 32 but 23 px above the feet, with no
            // ready variants, and release returns to crouch state 4.
            case 33:
                switch (this.weapon) {
                    case 0:
                        frames = new short[]{32, 33, 34, 35};
                        if (timer == 2) {
                            this.game.addShot(posX + (facingLeft ? -22 : bodyWidth + 19), posY - 23, 52, facingLeft, facingLeft ? -10 : 10, 12, 3, 0, 0, this.game.playerShots);
                            this.drainWeapon();
                        }
                        break;
                    case 1:
                        frames = new short[]{112, 114, 115, 112, 117, 118};
                        if ((timer == 1) || (timer == 4)) {
                            this.game.addShot(posX + (facingLeft ? -22 : bodyWidth + 19), posY - 23, 52, facingLeft, facingLeft ? -10 : 10, 12, 3, 0, 0, this.game.playerShots);
                            this.drainWeapon();
                        }
                        break;
                    case 2:
                        frames = new short[]{170, 171, 170, 172};
                        if ((timer == 1) || (timer == 3)) {
                            this.game.addShot(posX + (facingLeft ? -22 : bodyWidth + 19), posY - 23, 52, facingLeft, facingLeft ? -10 : 10, 12, 3, 0, 0, this.game.playerShots);
                            this.drainWeapon();
                        }
                        break;
                    case 3:
                        frames = new short[]{235, 236, 237, 240, 279, 280, 279};
                        if (timer == 3) {
                            this.game.addShot(posX + (facingLeft ? -89 : bodyWidth + 19), posY - 9, 52, facingLeft, facingLeft ? 0 : 0, 70, 18, 0, 2, this.game.playerShots);
                            this.drainWeapon();
                        }
                }

                this.frame3 = frames[timer];
                this.move(0, 5);
                firing = MainCanvas.isKeyDown(53) || MainCanvas.isKeyDown(-5);
                switch (this.weapon) {
                    case 0:
                        if (timer % 4 == 3 && !firing) {
                            this.setState((byte) 4);
                            timer = -1;
                        }
                        break;
                    case 1:
                        if (timer % 3 == 2 && !firing) {
                            this.setState((byte) 4);
                            timer = -1;
                        }
                        break;
                    case 2:
                        if (timer % 2 == 1 && !firing) {
                            this.setState((byte) 4);
                            timer = -1;
                        }
                        break;
                    case 3:
                        if (timer == frames.length - 1 && !firing) {
                            this.setState((byte) 4);
                            timer = -1;
                        }
                }

                ++timer;
                if (timer >= frames.length) {
                    timer = 0;
                }
                break;
            // Firing from a ladder: shots start farther out (35 px left, bodyWidth + 32 right),
            // there is no move call so the body hangs in place, and release returns to climbing
            // state 20.
            case 34:
                switch (this.weapon) {
                    case 0:
                        frames = new short[]{47, 48, 49, 50};
                        if (timer == 2) {
                            this.game.addShot(posX + (facingLeft ? -35 : bodyWidth + 32), posY - 38, 52, facingLeft, facingLeft ? -10 : 10, 12, 3, 0, 0, this.game.playerShots);
                            this.drainWeapon();
                        }
                        break;
                    case 1:
                        frames = new short[]{127, 127, 128, 129};
                        if (timer == 2) {
                            this.game.addShot(posX + (facingLeft ? -35 : bodyWidth + 32), posY - 38, 52, facingLeft, facingLeft ? -10 : 10, 12, 3, 0, 0, this.game.playerShots);
                            this.drainWeapon();
                        }
                        break;
                    case 2:
                        frames = new short[]{184, 185};
                        if (timer == 1) {
                            this.game.addShot(posX + (facingLeft ? -35 : bodyWidth + 32), posY - 40, 52, facingLeft, facingLeft ? -10 : 10, 12, 3, 0, 0, this.game.playerShots);
                            this.drainWeapon();
                        }
                        break;
                    case 3:
                        frames = new short[]{253, 254, 260, 255, 256, 257, 255};
                        if (timer == 2) {
                            this.game.addShot(posX + (facingLeft ? -113 : bodyWidth + 43), posY - 32, 52, facingLeft, facingLeft ? 0 : 0, 70, 17, 0, 2, this.game.playerShots);
                            this.drainWeapon();
                        }
                }

                this.frame3 = frames[timer];
                this.setFrameSize(frame3);
                firing = MainCanvas.isKeyDown(53) || MainCanvas.isKeyDown(-5);
                switch (this.weapon) {
                    case 0:
                        if (timer % 4 == 3 && !firing) {
                            this.setState((byte) 20);
                            timer = -1;
                        }
                        break;
                    case 1:
                        if (timer % 4 == 3 && !firing) {
                            this.setState((byte) 20);
                            timer = -1;
                        }
                        break;
                    case 2:
                        if (timer % 2 == 1 && !firing) {
                            this.setState((byte) 20);
                            timer = -1;
                        }
                        break;
                    case 3:
                        if (timer == frames.length - 1 && !firing) {
                            this.setState((byte) 20);
                            timer = -1;
                        }
                }

                ++timer;
                if (timer >= frames.length) {
                    timer = 0;
                }
                break;
            // At a switch: fixed frame 281 and offsets are set directly rather than through
            // setFrameSize, and the state waits for onKeyEvent.
            case 38:
                this.frame3 = 281;
                this.drawOffsetX = 9;
                this.mirroredDrawOffsetX = 12;
                this.drawOffsetY = 2;
                break;
            // Lasts one tick: spawns debris 48 px above the feet, 21 px right or 45 px left of the
            // body's middle, zeroes column 2 of the targeted switch row and returns to standing.
            case 39:
                this.frame3 = 281;
                this.drawOffsetX = 9;
                this.mirroredDrawOffsetX = 12;
                this.drawOffsetY = 2;
                this.game.addDebris(posX + bodyWidth / 2 + (facingLeft ? -45 : 21), posY - 48, facingLeft ? -15 : 15, -15);
                this.game.switches[targetIndex][2] = 0;
                this.setState((byte) 9);
                break;
            // Both reuse walk frames from index 2 on. State 40 moves up 3 px a tick (18 px over
            // six) and then enters 42; state 41 moves down and ends standing.
            case 40:
            case 41:
                switch (this.weapon) {
                    case 0:
                        frames = new short[]{14, 15, 16, 17, 18, 19};
                        break;
                    case 1:
                        frames = new short[]{89, 15, 90, 91, 92, 93};
                        break;
                    case 2:
                        frames = new short[]{157, 159, 158, 160, 161, 162};
                        break;
                    case 3:
                        frames = new short[]{217, 218, 219, 220, 221, 222};
                }

                frame3 = frames[timer];
                setFrameSize(frame3);
                posY += (activeState == 40) ? -3 : 3;
                ++timer;
                if (timer >= frames.length) {
                    setState((activeState == 40) ? (byte) 42 : (byte) 9);
                }
                break;
            // Loops the idle frames with no movement and no exit of its own inside onUpdate.
            case 42:
                switch (weapon) {
                    case 0:
                        frames = new short[]{0, 1, 0, 2};
                        break;
                    case 1:
                        frames = new short[]{78, 79, 78, 80};
                        break;
                    case 2:
                        frames = new short[]{145, 146, 145, 147};
                        break;
                    case 3:
                        frames = new short[]{205, 206, 205, 207};
                        break;
                }
                frame3 = frames[timer];
                setFrameSize(frame3);
                timer++;
                if (timer >= frames.length) {
                    timer = 0;
                }
                // State 42 draws at an opacity of 10. onUpdate resets it to 100 at the start of
                // every tick.
                alpha = 10;
                break;
        }

        // The drawing anchor uses mirroredDrawOffsetX when the flag is set and drawOffsetX when it is
        // not, taken from sizeData for the current frame.
        drawX = posX + (facingLeft ? -mirroredDrawOffsetX : -drawOffsetX);
        // drawY lies 8 px below the feet, plus the frame's vertical offset.
        drawY = posY + drawOffsetY + 8;
    }

    /**
     * Prepares the ledge climb from the ground: aligns to the ledge tile before state 18 lifts the
     * body 33 px. With tileHeight 16 and posY 79: 49 / 16 * 16 + 32 = 80.
     */
    public void snapToTile() {
        setState((byte) 18);
        posY = (short) ((posY - 30) / game.camera.tileHeight
                * game.camera.tileHeight + 32);
        // Facing left, the body starts one pixel right of the tile 3 px beyond its left side.
        // Facing right, its right edge stops one pixel short of the tile 3 px beyond it.
        if (facingLeft) {
            posX = (short) ((posX - 3) / game.camera.tileWidth
                    * game.camera.tileWidth + game.camera.tileWidth + 1);
        } else {
            posX = (short) ((posX + bodyWidth + 3) / game.camera.tileWidth
                    * game.camera.tileWidth - bodyWidth - 1);
        }
    }

    public void snapX() {
        // This centres the body horizontally on the tile under its middle. With tileWidth 16, bodyWidth
        // 18 and posX 20, posX becomes 16 + 8 - 9 = 15.
        posX = (short) ((posX + bodyWidth / 2) / game.camera.tileWidth
                * game.camera.tileWidth
                + game.camera.tileWidth / 2 - bodyWidth / 2);
    }

    /**
     * Snaps posY to the tile holding the given y and switches to state 30.
     */
    public void landOnTile(int y) {
        // The result is floored to the tile holding y, moved down one tile, then offset by bodyHeight,
        // so posY lands one body height below that tile's lower edge. This uses tileWidth for a
        // vertical snap, so it matches tileHeight only while tiles are square.
        this.posY = (short) (y / game.camera.tileWidth * game.camera.tileWidth + game.camera.tileWidth) + this.bodyHeight;
        this.setState((byte) 30);
    }

    /**
     * Handles single key presses, while held keys are polled in handleInput. Cases test
     * activeState, so a state requested but not yet applied by onUpdate is not seen here.
     */
    public void onKeyEvent(int key) {
        if (!this.inputLocked) {
            switch (key) {
                case 50:
                case -1:
                    switch (this.activeState) {
                        case 4: // crouching
                            // Standing up from a crouch needs both top corners 40 px above the
                            // feet walkable.
                            if (this.game.camera.isWalkable(posX, posY - 40) && this.game.camera.isWalkable(posX + bodyWidth - 1, posY - 40)) {
                                this.setState((byte) 9);
                            }
                        default:
                            break;
                        case 5: // jumping
                        case 6: // jump, descending
                            // During a jump, the ladder is tested at the head's centre; if found,
                            // the body is centred on its tile and starts climbing up at 5 px a
                            // tick.
                            if (this.game.camera.isLadderAt(posX + bodyWidth / 2, posY - bodyHeight)) {
                                this.snapX();
                                this.setState((byte) 20);
                                verticalSpeed = -5;
                            }
                            break;
                        case 9: // standing
                        case 21: // walking
                            // Order of preference: door, then ladder, then ledge, then jump.
                            if (!this.game.enterDoor()) {
                                if (this.game.camera.isLadderAt(posX + bodyWidth / 2, posY - bodyHeight)) {
                                    this.snapX();
                                    this.setState((byte) 20);
                                    verticalSpeed = -5;
                                } else if (this.game.camera.isLedgeAt(posX + (facingLeft ? -3 : bodyWidth + 3), posY - 30)) {
                                    this.snapToTile();
                                } else {
                                    // jump
                                    this.setState((byte) 5);
                                }
                            }
                            break;
                        case 20: // climbing ladder/rope
                            this.verticalSpeed = -5;
                            break;
                        case 38: // at a switch
                            this.setState((byte) 9);
                    }
                    break;
                // Left key pair: while crouched or on a ladder, the first press only turns left,
                // and a press while already facing left acts (slide, or state 5 off the ladder).
                case 52:
                case -3:
                    switch (this.activeState) {
                        case 4: // crouching
                            if (this.facingLeft) {
                                this.setState((byte) 24);
                            } else {
                                this.facingLeft = true;
                            }
                        default:
                            break;
                        case 20: // on a ladder
                            if (this.facingLeft) {
                                this.setState((byte) 5);
                            } else {
                                this.facingLeft = true;
                            }
                            break;
                        case 38: // at a switch
                            this.facingLeft = true;
                    }
                    break;
                // This pair only triggers the switch use of state 39 here; firing in other states
                // comes from handleInput polling.
                case 53:
                case -5:
                    switch (this.activeState) {
                        case 38: // at a switch
                            this.setState((byte) 39);
                        default:
                            break;
                    }
                    break;
                // Right key pair mirrors the left one: the first press turns right, and a press
                // while already facing right acts.
                case 54:
                case -4:
                    switch (this.activeState) {
                        case 4: // crouching
                            if (this.facingLeft) {
                                this.facingLeft = false;
                            } else {
                                this.setState((byte) 24);
                            }
                            break;
                        case 20: // on a ladder
                            if (this.facingLeft) {
                                this.facingLeft = false;
                            } else {
                                this.setState((byte) 5);
                            }
                            break;
                        case 38: // at a switch
                            this.facingLeft = false;
                        default:
                            break;
                    }
                    break;
                // Key 55 cycles to the next charged weapon, subject to the state rules in
                // cycleWeapon.
                case 55:
                    this.cycleWeapon();
                    break;
                // Down key pair: from a crouch, a ladder found at tileSize + 2 = 18 px below the
                // feet starts the descent in state 19, and otherwise a slide starts. Standing or
                // walking crouches.
                case 56:
                case -2:
                    switch (this.activeState) {
                        case 4: // crouching
                            if (this.game.camera.isLadderAt(posX + bodyWidth / 2, posY + tileSize + 2)) {
                                this.snapX();
                                this.setState((byte) 19);
                            } else {
                                this.setState((byte) 24);
                            }
                            break;
                        case 9: // standing
                        case 21: // walking
                            this.setState((byte) 4);
                            break;
                        case 20: // climbing
                            this.verticalSpeed = 5;
                    }
            }

        }
    }

    /**
     * Stores an effect position offset by kind: kind 0 at x 100 unflipped gives effectX 80 and
     * effectY y + 21. Kinds other than 0 to 2 leave effectX and effectY as they were.
     */
    public void setEffect(int x, int y, int kind, boolean flip) {
        effectActive = true;
        effectKind = kind;
        effectFlip = flip;
        switch (this.effectKind) {
            case 0:
                effectX = x + (this.effectFlip ? -2 : -20);
                effectY = y + 21;
                break;
            case 1:
                effectX = x + (this.effectFlip ? -19 : -12);
                effectY = y + 20;
                break;
            case 2:
                effectX = x + (this.effectFlip ? -8 : -20);
                effectY = y + 11;
                break;
            default:
        }

    }

    /**
     * Stops walking and ladder movement.
     */
    public void onKeyReleased() {
        // Checks state too, so a walk requested this tick but not yet applied is also cancelled.
        if ((activeState == 21) || (state == 21)) {
            this.setState((byte) 9);
        }

        // Any key release zeroes verticalSpeed, which stops ladder motion in state 20.
        this.verticalSpeed = 0;
        this.pendingAction = false;
    }

    /**
     * Listed frames are the low poses, among them the frames of states 4, 24 and 33, and get
     * bodyHeight 30; all others get 40. This height feeds the collision probes in move.
     */
    public void setFrameSize(int frameIndex) {
        int bodyHeight;
        switch (frameIndex) {
            case 7:
            case 8:
            case 9:
            case 32:
            case 33:
            case 34:
            case 35:
            case 70:
            case 71:
            case 72:
            case 83:
            case 84:
            case 112:
            case 113:
            case 114:
            case 115:
            case 116:
            case 117:
            case 118:
            case 150:
            case 151:
            case 152:
            case 170:
            case 171:
            case 172:
            case 210:
            case 211:
            case 212:
            case 235:
            case 236:
            case 237:
            case 238:
            case 239:
            case 240:
            case 279:
            case 280:
                bodyHeight = 30;
                break;
            default:
                bodyHeight = 40;
        }

        this.bodyHeight = bodyHeight;
        // Each sizeData row must hold at least four bytes; byte 2 is not read here.
        this.drawOffsetX = this.sizeData[frameIndex][0];
        this.mirroredDrawOffsetX = this.sizeData[frameIndex][1];
        this.drawOffsetY = this.sizeData[frameIndex][3];
    }

    public void drawParts(int x, int y, int frameIndex, boolean flip, int opacity) {
        // each part is 5 bytes: sprite, x, y, mirrored x, flags
        for (int i = 0; i < this.frameData[frameIndex].length; i += 5) {
            this.spriteId = ImageDraw.unsignedValue(this.frameData[frameIndex][i]);
            // XOR with 1 toggles bit 0 of the part's own flags when mirrored, so each part's
            // stored flip is inverted rather than overwritten.
            this.drawFlags = (byte) (flip ? this.frameData[frameIndex][i + 4] ^ 1 : this.frameData[frameIndex][i + 4]);
            // Mirrored parts use byte 3 as their x offset in place of byte 1, and the sprite id,
            // read unsigned as 0 to 255, picks the roleData row whose four bytes describe the
            // image region.
            ImageDraw.addImageRegion(50, x + this.frameData[frameIndex][i + (flip ? 3 : 1)], y + this.frameData[frameIndex][i + 2], ImageDraw.unsignedValue(this.roleData[this.spriteId][0]), ImageDraw.unsignedValue(this.roleData[this.spriteId][1]), ImageDraw.unsignedValue(this.roleData[this.spriteId][2]), ImageDraw.unsignedValue(this.roleData[this.spriteId][3]), 36, this.drawFlags, opacity);
        }

    }

    /**
     * every state change resets the animation phase.
     */
    public void setState(byte newState) {
        // The timer and idle counters are reset here, but activeState is not. onUpdate copies state into
        // activeState on the next tick.
        this.timer = 0;
        this.state = newState;
        // Any state change also resets the idle spin, so the spin only plays after an unbroken
        // stretch of standing.
        this.idleTicks = 0;
        this.spinning = false;
    }

    /**
     * Takes damage unless the short invulnerability after the last hit is still running.
     */
    public void takeHit(int damage) {
        // hitCooldown counts down the ticks of invulnerability. A hit sets it to 15, so a second hit
        // within 15 ticks is ignored.
        if (this.hitCooldown == 0) {
            // Damage is subtracted with no lower bound; onUpdate treats zero or less as death on
            // its next tick.
            this.hitPoints -= damage;
            this.hitCooldown = 15;
            // The hit reaction only starts with 40 px of walkable headroom at both probes and
            // outside state 30.
            if (this.game.camera.isWalkable(posX, posY - 40) && this.game.camera.isWalkable(posX + bodyWidth, posY - 40) && this.activeState != 30) {
                this.setState((byte) 17);
            }

            // Effect 5 spawns at the body's centre, 5 px left, whether or not the state changed.
            GameScreen2.addEffect(posX + this.bodyWidth / 2 - 5, posY - this.bodyHeight / 2, 5, this.facingLeft ? 1 : 0);
        }
    }

    public void handleInput() {
        // Runs each tick from onUpdate, and only when activeState and state agree, so it does not
        // override a state already requested.
        if ((this.activeState == 9) && (state == 9)) // standing
        {
            // Fire takes precedence over walking while standing.
            if ((MainCanvas.isKeyDown(53)) || MainCanvas.isKeyDown(-5)) {
                if (skipNextAction) {
                    skipNextAction = false;
                } else {
                    this.interact();
                }
            } else if (!MainCanvas.isKeyDown(52) && !MainCanvas.isKeyDown(-3)) {
                if (MainCanvas.isKeyDown(54) || MainCanvas.isKeyDown(-4)) {
                    this.facingLeft = false;
                    this.setState((byte) 21);
                }
            } else {
                this.facingLeft = true;
                this.setState((byte) 21);
            }
        } else if ((this.activeState == 4) && (state == 4)) // crouching
        {
            // Crouched and ladder fire need charge in the current weapon; weapon 0 starts at 100
            // and drainWeapon does not decrement it.
            if (((MainCanvas.isKeyDown(53)) || MainCanvas.isKeyDown(-5)) && weaponCharge[weapon] > 0) {
                this.setState((byte) 33);
            }

        } else if ((this.activeState == 20) && (state == 20)) // climbing
        {
            if (((MainCanvas.isKeyDown(53)) || MainCanvas.isKeyDown(-5)) && weaponCharge[weapon] > 0) {
                this.setState((byte) 34);
            }

        }
    }

    /**
     * Fire key while standing: strike an adjacent enemy, use a switch or another object,
     * else shoot with the current weapon if it has charge.
     */
    public void interact() {
        // A 20×30 box just beyond the facing side, anchored at posY, is tested against each enemy
        // with hit points left; the first overlap plays state 28 and ends the call.
        if (game.enemies != null) {
            for (int i = 0; i < game.enemies.length; ++i) {
                if (game.enemies[i].hitPoints > 0
                        && ImageDraw.rectsOverlap(posX + (facingLeft ? -20 : bodyWidth),
                        posY, 20, 30,
                        game.enemies[i].posX, game.enemies[i].posY,
                        game.enemies[i].bodyWidth,
                        game.enemies[i].bodyHeight)) {
                    setState((byte) 28);
                    return;
                }
            }
        }

        // A result other than -1 is kept in targetIndex for state 39 to use.
        this.targetIndex = this.game.findHitSwitch();
        if (this.targetIndex != -1) {
            this.setState((byte) 38);
        } else if (this.game.activateTowerCap()) {
            this.setState((byte) 28);
        } else if (this.game.openGate()) {
            this.setState((byte) 28);
        } else if (weaponCharge[weapon] > 0) {
            this.setState((byte) 32);
        }
    }
}
