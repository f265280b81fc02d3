/*
 * Runs side-scrolling stage play. Per-stage tables of enemies, pickups, doors, towers, lamps and
 * the stage-7 boss are advanced each tick and drawn by queuing sprites through ImageDraw. update()
 * resolves hits, moves shots, ticks stage objects and the player, then lets the camera follow the
 * player; render() paints the map, objects, player, shots and HUD. Stages 8 and 9 are handed to
 * the GameScreen helper held in combat for input, updating and drawing, and stage 9 also runs the
 * guard-pushing logic on Player2 objects. A stage is loaded through changeMode phases 0, 1 and 2
 * (map, player, stage objects). Shots, effects, arrows and debris live in static Vectors of int
 * arrays that phase 0 empties, and stage and coins are kept in a record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameScreen2 {
    /**
     * Taken from MainCanvas.instance once, in the constructor.
     */
    MainCanvas canvas;
    /**
     * Built with 176 and 220, the same numbers the HUD uses for its width and for its offset below
     * the camera top.
     */
    TileMap camera;
    /**
     * Created anew by changeMode(1), not by the constructor, so key events and update() for stages
     * other than 8 and 9 need that phase to have run first.
     */
    Player player;
    /**
     * Receives input, updating and drawing whenever stage is 8 or 9, and its setup() is run by
     * changeMode(1) for those stages.
     */
    GameScreen combat;
    /**
     * Filled by loadEnemies from a per-stage table and left null for stages without one, which
     * tickEnemies and drawEnemies check before looping.
     */
    character[] enemies;
    Enemy sprites;
    /**
     * hero and guards are only used by updateGuards in stage 9, where guards[0] is the one whose
     * contact ends the stage and the rest are pushed around.
     */
    Player2 hero;
    Player2[] guards;
    /**
     * Each element is an int[9] built by addShot: {x, y, imageId, flip, dx, width, height, age,
     * type}. enemyShots uses the same layout.
     */
    static Vector playerShots = new Vector();
    static Vector enemyShots = new Vector();
    /**
     * Selects every per-stage table below; 8 and 9 hand control to combat, and 7 also runs the
     * boss logic in the stage-extras methods.
     */
    byte stage = 0;
    /**
     * Raised by coin pickups and clamped at 99 in collectPickups, and written to the save record
     * after stage.
     */
    byte coins;
    static Random random = new Random();
    /**
     * Rows are read as x at index 0, y at 1, state at 3 and a tick counter at 4 by updateHazards
     * and drawHazards.
     */
    short[][] hazards;
    static short[][] pendingSpawns;
    static final int FULL_CHANCE = 100;
    /**
     * Set by isSandwiched: hitLeft when a nearby living enemy is left of the player's centre,
     * hitRight otherwise.
     */
    boolean hitLeft;
    boolean hitRight;
    /**
     * Rows are {x, y, kind, collected flag, animation step}; kind picks the effect in
     * collectPickups and the sprite in drawPickups.
     */
    static short[][] pickups;
    byte[][] frameRects;
    /**
     * Counts down in updateShake, which jiggles camera.cameraY while it is above zero.
     */
    public static byte shakeTimer = 0;
    short[][] hudRects;
    short[][] weaponIcons;
    public static final byte MODE_TITLE = 1;
    public static final byte MODE_PAUSE = 4;
    public static final byte MODE_OVER = 5;
    public static final byte MODE_CLEAR = 9;
    public static final byte MODE_SAVE = 10;
    /**
     * Rows are {x, y, frame, kind, flip} from addEffect; drawEffects advances the frame and
     * removes the row after its last frame.
     */
    public static Vector effects = new Vector();
    /**
     * enemyRects holds {x, y, w, h} source rectangles used by drawEnemyShot; enemyOffsets is
     * indexed by a type-3 shot's age in drawShots.
     */
    byte[][] enemyRects;
    byte[][] enemyOffsets;
    /**
     * Source rectangles as {x, y, width, height}; drawShots picks rows by shot type.
     */
    public static byte[][] bulletRects = new byte[][] { { 0, 0, 12, 3 }, { 0, 3, 12, 3 } };
    public static byte[][] shotRects = new byte[][] { { 0, 0, 10, 29 }, { 10, 0, 22, 24 }, { 32, 0, 28, 24 }, { 0, 29, 26, 26 },
            { 26, 24, 35, 29 } };
    public static byte[][] explosionRects = new byte[][] { { 0, 5, 14, 36 }, { 14, 9, 31, 32 }, { 45, 5, 52, 36 }, { 97, 0, 21, 41 } };
    public static byte[][] sparkRects = new byte[][] { { 0, 0, 24, 40 }, { 24, 0, 28, 40 }, { 52, 16, 57, 24 }, { 109, 15, 37, 25 } };
    public static byte[][] platformRects = new byte[][] { { 0, 0, 30, 35 }, { 30, 0, 35, 34 }, { 65, 0, 35, 38 } };
    RecordStore recordStore;
    /**
     * Set by initBoss as {x, y, state, tick, health, 0}; health starts at 6 and drives both the
     * boss bar and the switch to the falling state.
     */
    short[] boss;
    /**
     * Points the boss's arrows are aimed at in fireAtTargets, also marked on screen while the boss
     * is in state 3.
     */
    short[][] dropTargets;
    /**
     * Rows are {x, y, active}; active is 1 or 0 and is reset to 1 for all switches each time the
     * boss finishes state 3.
     */
    short[][] switches;
    /**
     * Rows are {x, y, dx, dy, age, flip} from addDebris, living for ten ticks.
     */
    static Vector debris = new Vector();
    /**
     * Rows are {x, y, dx, dy, age, lifetime, frame, flip} from addArrow.
     */
    static Vector arrows = new Vector();
    static final byte MAX_COUNT = 10;
    byte[][] arrowRects;
    byte[][] pickupRects;
    short[][] tileRects;
    /**
     * Rows are {x, y, state, tick}; rows form consecutive pairs that teleport the player to each
     * other in updateDoors.
     */
    static short[][] doors;
    /**
     * towers rows are {x, y, state, tick} and towerCaps rows are {x, y, state}; a cap and a tower
     * with the same index are linked by activateTowerCap.
     */
    static short[][] towers;
    static short[][] towerCaps;
    /**
     * lamps rows are {x, y, state, tick}; gates rows are {x, y, state, first lamp, last lamp}, the
     * last two giving the lamp range a gate toggles.
     */
    static short[][] lamps;
    static short[][] gates;

    public GameScreen2() {
        // Each row below is a source rectangle {x, y, width, height} in a sprite sheet, read by
        // the drawing helpers through their indexes.
        this.frameRects = new byte[][] { { 0, 0, 23, 16 }, { 23, 0, 22, 16 }, { 45, 0, 24, 21 }, { 0, 16, 23, 17 },
                { 23, 16, 10, 5 }, { 24, 22, 9, 9 }, { 35, 17, 5, 10 } };
        this.hudRects = new short[][] { { 0, 0, 78, 3 }, { 0, 3, 176, 28 } };
        this.weaponIcons = new short[][] { { 0, 0, 15, 24 }, { 15, 0, 22, 24 }, { 37, 0, 30, 24 }, { 67, 0, 28, 24 } };
        this.enemyRects = new byte[][] { { 0, 0, 22, 20 }, { 0, 20, 69, 31 }, { 0, 51, 54, 33 }, { 69, 0, 62, 34 },
                { 69, 34, 51, 26 }, { 55, 64, 45, 20 } };
        this.enemyOffsets = new byte[][] { { -11, -9, -10, -14 }, { 18, 20, 11, 7 }, { 5, 7, 11, 11 }, { 9, 11, 11, 13 },
                { 3, 6, 5, 7 }, { 3, 3, 2, 5 } };
        this.arrowRects = new byte[][] { { 0, 0, 12, 30 }, { 12, 0, 20, 28 }, { 32, 0, 26, 26 }, { 58, 0, 28, 20 } };
        this.pickupRects = new byte[][] { { 0, 4, 8, 11 }, { 9, 0, 14, 15 } };
        this.tileRects = new short[][] { { 0, 0, 50, 83 }, { 50, 0, 106, 37 }, { 156, 0, 106, 37 }, { 50, 37, 106, 37 },
                { 156, 37, 106, 37 } };
        // The player is not created here; changeMode(1) does that, after the camera built below
        // has loaded its map in phase 0.
        this.canvas = MainCanvas.instance;
        this.camera = new TileMap(176, 220, this);
        this.combat = new GameScreen(this);
        // The Enemy helper is updated and drawn only by render() in stage 8.
        this.sprites = new Enemy(new int[] { 0, 100, 67, 0, 0 }, this);
        this.hero = new Player2(this);
    }

    public void keyReleased(final int keyCode) {
        // Stages 8 and 9 send keys to combat; every other stage sends them to the player, which
        // must already exist.
        if (this.stage >= 8 && this.stage <= 9) {
            this.combat.keyReleased(keyCode);
        }
        else {
            this.player.onKeyReleased();
        }
    }

    public void keyPressed(final int keyCode) {
        // Same routing as keyReleased so press and release always reach the same handler.
        if (this.stage >= 8 && this.stage <= 9) {
            this.combat.keyPressed(keyCode);
        }
        else {
            this.player.onKeyEvent(keyCode);
        }
    }

    public void loadGuards() {
        // Each six-short row is handed to one Player2 through load(); the first row becomes
        // guards[0], the guard whose contact ends the stage in updateGuards.
        final short[][] allocData2 = { { 80, 100, 3, 4, 12, 5 }, { 60, 0, 3, 4, 8, 1 }, { 120, -100, 3, 4, 8, 2 }, { 100, -200, 3, 4, 8, 3 }, { 40, -300, 3, 4, 8, 4 }, { 120, -400, 3, 4, 8, 2 }, { 100, -500, 3, 4, 8, 3 }, { 40, -600, 3, 4, 8, 4 }, { 120, -700, 3, 4, 8, 2 }, { 100, -800, 3, 4, 8, 3 }, { 40, -900, 3, 4, 8, 4 }, { 40, -1000, 3, 4, 8, 4 } };
        if (allocData2 != null) {
            this.guards = new Player2[allocData2.length];
            for (int i = 0; i < allocData2.length; ++i) {
                (this.guards[i] = new Player2(this)).load(allocData2[i]);
            }
        }
        else {
            System.out.println("Load Enemy Data Fail");
        }
    }

    public void loadEnemies(final int chapter) {
        // Cleared first so that a chapter without a table (7, 8, 9 or any other value not listed)
        // leaves enemies null and prints the failure message.
        this.enemies = null;
        short[][] array = null;
        switch (chapter) {
            case 0: {
                // Each row is {x, y, third value}; the third value is passed on as the last
                // argument of loadLevel.
                array = new short[][] { { 237, 95, 0 }, { 155, 287, 0 }, { 75, 287, 0 }, { 185, 191, 0 }, { 99, 191, 0 }, { 147, 399, 1 }, { 82, 463, 1 }, { 492, 463, 1 }, { 475, 367, 1 }, { 743, 463, 0 }, { 865, 463, 1 }, { 813, 271, 0 }, { 997, 79, 0 }, { 875, 79, 1 }, { 759, 79, 0 }, { 601, 79, 0 }, { 477, 79, 1 }, { 759, 367, 1 } };
                break;
            }
            case 1: {
                array = new short[][] { { 164, 815, 1 }, { 260, 815, 1 }, { 229, 703, 1 }, { 55, 703, 2 }, { 505, 815, 2 }, { 651, 815, 2 }, { 785, 815, 2 }, { 865, 687, 2 }, { 767, 687, 1 }, { 724, 591, 1 }, { 644, 591, 2 }, { 422, 591, 2 }, { 330, 591, 1 }, { 214, 591, 2 }, { 110, 591, 2 }, { 43, 495, 1 }, { 229, 495, 2 }, { 845, 415, 1 }, { 847, 207, 2 }, { 696, 207, 1 }, { 568, 207, 2 }, { 470, 207, 2 }, { 261, 207, 1 }, { 145, 207, 2 }, { 529, 79, 1 }, { 609, 79, 2 }, { 450, 687, 2 }, { 833, 303, 2 }, { 221, 335, 1 }, { 54, 399, 1 } };
                break;
            }
            case 2: {
                array = new short[][] { { 182, 693, 0 }, { 367, 566, 0 }, { 647, 565, 0 }, { 674, 694, 0 }, { 677, 342, 0 }, { 566, 229, 0 }, { 244, 471, 0 }, { 212, 565, 2 }, { 637, 469, 2 }, { 452, 469, 2 }, { 130, 469, 2 } };
                break;
            }
            case 3: {
                array = new short[][] { { 192, 819, 1 }, { 541, 690, 2 }, { 600, 816, 1 }, { 709, 529, 2 }, { 858, 400, 1 }, { 300, 512, 2 }, { 622, 368, 1 }, { 714, 112, 2 }, { 165, 272, 2 }, { 339, 128, 2 }, { 801, 819, 2 }, { 850, 305, 2 } };
                break;
            }
            case 4: {
                array = new short[][] { { 793, 372, 3 }, { 333, 461, 3 }, { 306, 290, 1 }, { 213, 194, 1 }, { 219, 96, 3 }, { 538, 82, 1 }, { 650, 82, 3 }, { 710, 82, 3 }, { 993, 82, 1 }, { 1018, 196, 1 }, { 500, 468, 3 }, { 708, 468, 3 }, { 588, 272, 3 } };
                break;
            }
            case 5: {
                array = new short[][] { { 176, 853, 3 }, { 358, 853, 3 }, { 442, 851, 3 }, { 271, 740, 1 }, { 433, 722, 3 }, { 68, 740, 1 }, { 119, 624, 3 }, { 290, 624, 3 }, { 401, 532, 1 }, { 95, 452, 1 }, { 260, 372, 1 }, { 131, 242, 3 }, { 268, 242, 1 }, { 218, 116, 3 }, { 460, 148, 1 } };
                break;
            }
            case 6: {
                array = new short[][] { { 158, 499, 2 }, { 361, 499, 4 }, { 515, 499, 2 }, { 740, 499, 2 }, { 896, 499, 4 }, { 1182, 499, 2 }, { 1172, 386, 4 }, { 1163, 100, 4 }, { 1001, 195, 2 }, { 947, 306, 2 }, { 980, 404, 4 }, { 449, 230, 4 }, { 792, 132, 2 }, { 448, 82, 4 }, { 873, 307, 2 } };
                break;
            }
            case 10: {
                array = new short[][] { { 114, 288, 1 }, { 344, 288, 4 }, { 327, 132, 1 }, { 528, 194, 1 }, { 670, 146, 4 }, { 936, 258, 1 }, { 946, 116, 1 }, { 1077, 194, 4 }, { 1299, 194, 1 }, { 1495, 288, 1 }, { 1783, 132, 4 } };
                break;
            }
            case 11: {
                array = new short[][] { { 124, 288, 2 }, { 304, 244, 4 }, { 400, 166, 2 }, { 658, 196, 2 }, { 756, 114, 4 }, { 966, 228, 2 }, { 1140, 288, 2 }, { 1124, 118, 4 }, { 1320, 244, 2 }, { 1428, 196, 2 }, { 1688, 166, 4 }, { 1920, 288, 4 } };
                break;
            }
        }
        if (array != null) {
            this.enemies = new character[array.length];
            for (int i = 0; i < array.length; ++i) {
                (this.enemies[i] = new character(this)).loadLevel(array[i][0], array[i][1] + 1, array[i][2]);
            }
        }
        else {
            System.out.println("Load Enemy Data Fail");
        }
    }

    public void tickEnemies() {
        if (this.enemies != null) {
            for (int i = 0; i < this.enemies.length; ++i) {
                // Every enemy is ticked, dead ones included; each one's onUpdate decides what to
                // do with itself.
                this.enemies[i].onUpdate();
            }
        }
    }

    public void drawEnemies(final Graphics graphics) {
        if (this.enemies != null) {
            for (int i = 0; i < this.enemies.length; ++i) {
                // Each enemy draws itself through onPaint; the Graphics argument is not passed on.
                this.enemies[i].onPaint();
            }
        }
    }

    public void onShow() {
    }

    public void updateHazards() {
        if (this.hazards == null) {
            return;
        }
        // State in column 3: 0 waits for the player to touch an 11x8 box, 1 counts column 4 up to
        // 10 and then fires, 2 fires at once on touch. Both firing paths end in state 3, which has
        // no case and so leaves the hazard idle for the rest of the stage.
        for (int i = 0; i < this.hazards.length; ++i) {
            switch (this.hazards[i][3]) {
                case 0: {
                    if (ImageDraw.rectsOverlap(this.hazards[i][0], this.hazards[i][1], 11, 8, this.player.posX, this.player.posY, this.player.bodyWidth, this.player.bodyHeight)) {
                        ++this.hazards[i][3];
                        continue;
                    }
                    continue;
                }
                case 1: {
                    if (++this.hazards[i][4] >= 10) {
                        this.hazards[i][3] = 3;
                        // The shot is 42 px wide, so x + 6 - 21 puts its centre near the hazard's
                        // centre: a hazard at x 100 gives a shot from 85 to 127, centred on 106.
                        this.spawnShot(this.hazards[i][0] + 6 - 21, this.hazards[i][1], GameScreen2.enemyShots);
                        continue;
                    }
                    continue;
                }
                case 2: {
                    if (ImageDraw.rectsOverlap(this.hazards[i][0], this.hazards[i][1], 11, 8, this.player.posX, this.player.posY, this.player.bodyWidth, this.player.bodyHeight)) {
                        ++this.hazards[i][3];
                        this.spawnShot(this.hazards[i][0] + 6 - 21, this.hazards[i][1], GameScreen2.enemyShots);
                        continue;
                    }
                    continue;
                }
            }
        }
    }

    public void spawnShot(final int x, final int y, final Vector vector) {
        // Fixed image 4, no flip, no movement, 42x44 box, age 0 and type 3. Type 3 shots are drawn
        // by age through drawEnemyShot, removed by cullShots at age 6, deal 3 damage in
        // checkShotHits and are not removed when they hit.
        this.addShot(x, y, 4, false, 0, 42, 44, 0, 3, vector);
    }

    public void drawHazards() {
        if (this.hazards == null) {
            return;
        }
        for (int i = 0; i < this.hazards.length; ++i) {
            switch (this.hazards[i][3]) {
                case 0: {
                    // The hazard's stored y is shifted by 8 when drawn, the same offset the shots
                    // and pickups use.
                    ImageDraw.addImageRegion(66, this.hazards[i][0], this.hazards[i][1] + 8, 0, 0, 11, 8, 36, (byte)0, 100);
                    continue;
                }
                case 1: {
                    // While counting down, counter values divisible by 3 show frame 1 plus an
                    // extra image above it, the rest show frame 2: counters 0, 3, 6 and 9 give
                    // frame 1.
                    final int n = (this.hazards[i][4] % 3 == 0) ? 1 : 2;
                    ImageDraw.addImageRegion(66, this.hazards[i][0], this.hazards[i][1] + 8, 11 * n, 0, 11, 8, 36, (byte)0, 100);
                    if (n == 1) {
                        ImageDraw.addImageEntry(1, this.hazards[i][0] - 2, this.hazards[i][1] + 8 - 10, 36, (byte)0, 100);
                        continue;
                    }
                    continue;
                }
                case 2: {
                    ImageDraw.addImageRegion(66, this.hazards[i][0], this.hazards[i][1] + 8, 11, 0, 11, 8, 36, (byte)0, 100);
                    continue;
                }
            }
        }
    }

    public void clearPendingSpawns() {
        // Called in changeMode phase 2, so each stage starts with no pending spawns.
        GameScreen2.pendingSpawns = null;
    }

    /**
     * This is true only when living enemies stand on both sides of the player within 100 px
     * horizontally and 16 px vertically. It applies only in weapons 1 and 2. Enemies must be loaded.
     */
    public boolean isSandwiched() {
        // Returns before resetting the flags, so for other weapons hitLeft and hitRight keep
        // whatever the last qualifying call left in them.
        if (this.player.weapon != 1 && this.player.weapon != 2) {
            return false;
        }
        this.hitRight = (this.hitLeft = false);
        // The player's horizontal centre is compared with each enemy's centre, while the vertical
        // test compares the raw posY values.
        final int n = this.player.posX + this.player.bodyWidth / 2;
        final int f = this.player.posY;
        for (int i = 0; i < this.enemies.length; ++i) {
            if (this.enemies[i].hitPoints > 0) {
                final int n2 = this.enemies[i].posX + this.enemies[i].bodyWidth / 2;
                if (Math.abs(f - this.enemies[i].posY) < 16 && Math.abs(n - n2) < 100) {
                    // An enemy exactly at the player's centre counts as right: with the player
                    // centred at 200, an enemy centred at 150 sets hitLeft and one at 200 or 250
                    // sets hitRight.
                    if (n > n2) {
                        this.hitLeft = true;
                    }
                    else {
                        this.hitRight = true;
                    }
                }
            }
        }
        if (this.hitLeft && this.hitRight) {
            return true;
        }
        return false;
    }

    public void loadPickups() {
        // Cleared first so stages without a case (7, 8, 9 and others) have no pickups; every row
        // starts uncollected with animation step 0.
        GameScreen2.pickups = null;
        switch (this.stage) {
            case 0: {
                GameScreen2.pickups = new short[][] { { 159, 399, 1, 0, 0 }, { 510, 367, 2, 0, 0 }, { 924, 463, 0, 0, 0 }, { 52, 191, 0, 0, 0 } };
                break;
            }
            case 1: {
                GameScreen2.pickups = new short[][] { { 875, 815, 1, 0, 0 }, { 906, 591, 0, 0, 0 }, { 622, 687, 2, 0, 0 }, { 49, 303, 3, 0, 0 }, { 56, 399, 0, 0, 0 } };
                break;
            }
            case 2: {
                GameScreen2.pickups = new short[][] { { 404, 690, 1, 0, 0 }, { 550, 352, 0, 0, 0 }, { 48, 464, 2, 0, 0 } };
                break;
            }
            case 3: {
                GameScreen2.pickups = new short[][] { { 571, 240, 0, 0, 0 }, { 672, 527, 0, 0, 0 }, { 48, 464, 2, 0, 0 }, { 868, 527, 1, 0, 0 }, { 532, 687, 2, 0, 0 } };
                break;
            }
            case 4: {
                GameScreen2.pickups = new short[][] { { 54, 287, 3, 0, 0 }, { 195, 382, 2, 0, 0 }, { 813, 367, 1, 0, 0 }, { 921, 463, 0, 0, 0 }, { 255, 190, 0, 0, 0 } };
                break;
            }
            case 5: {
                GameScreen2.pickups = new short[][] { { 77, 333, 1, 0, 0 }, { 91, 113, 2, 0, 0 }, { 463, 334, 0, 0, 0 }, { 71, 239, 0, 0, 0 } };
                break;
            }
            case 6: {
                GameScreen2.pickups = new short[][] { { 356, 144, 1, 0, 0 }, { 1194, 98, 2, 0, 0 }, { 668, 306, 0, 0, 0 }, { 452, 222, 0, 0, 0 }, { 866, 500, 3, 0, 0 }, { 1264, 380, 0, 0, 0 } };
                break;
            }
            case 10: {
                GameScreen2.pickups = new short[][] { { 846, 191, 0, 0, 0 }, { 1597, 258, 0, 0, 0 }, { 1238, 97, 2, 0, 0 }, { 810, 192, 1, 0, 0 } };
                break;
            }
            case 11: {
                GameScreen2.pickups = new short[][] { { 814, 288, 0, 0, 0 }, { 1490, 288, 0, 0, 0 }, { 958, 66, 2, 0, 0 }, { 258, 110, 1, 0, 0 }, { 1390, 80, 3, 0, 0 } };
                break;
            }
        }
    }

    public void collectPickups() {
        if (GameScreen2.pickups == null) {
            return;
        }
        for (int i = 0; i < GameScreen2.pickups.length; ++i) {
            // Column 3 becomes 1 once a pickup is taken, after which it is neither collected again
            // nor drawn.
            if (GameScreen2.pickups[i][3] != 1) {
                // The pickup is tested as a fixed 30x25 box regardless of its sprite size.
                if (ImageDraw.rectsOverlap(GameScreen2.pickups[i][0], GameScreen2.pickups[i][1], 30, 25, this.player.posX, this.player.posY, this.player.bodyWidth, this.player.bodyHeight)) {
                    switch (GameScreen2.pickups[i][2]) {
                        case 0: {
                            // Kind 0 refills health; a player in state 9 or 21 is also switched to
                            // state 11.
                            this.player.hitPoints = this.player.maxHitPoints;
                            if (this.player.activeState == 9 || this.player.activeState == 21) {
                                this.player.setState((byte)11);
                                break;
                            }
                            break;
                        }
                        case 1:
                        case 2:
                        case 3: {
                            // Kinds 1 to 3 pass the kind itself to chargeWeapon, so the kind
                            // number selects which weapon is charged.
                            this.player.chargeWeapon(GameScreen2.pickups[i][2]);
                            break;
                        }
                        case 4: {
                            // coins is a byte, so the increment stays below its 127 limit before
                            // the clamp: 99 becomes 100 and is clamped back to 99.
                            ++this.coins;
                            this.coins = (byte)Math.min(99, this.coins);
                            break;
                        }
                    }
                    // Runs for any kind, including one without a case, so every touched pickup is
                    // used up.
                    ++GameScreen2.pickups[i][3];
                }
            }
        }
    }

    public void drawPickups() {
        if (GameScreen2.pickups == null) {
            return;
        }
        // array maps the 8 animation steps to sheet frames 0 to 3 (then frame 0 for four steps)
        // and array2 gives a vertical bob of up to 2 px.
        final byte[] array = { 0, 1, 2, 3, 0, 0, 0, 0 };
        final byte[] array2 = { 0, -1, -2, -1, 0, 1, 2, 1 };
        // The animation step in column 4 is advanced here, during drawing, so the animation runs
        // at the render rate and wraps at each table's length.
        for (int i = 0; i < GameScreen2.pickups.length; ++i) {
            if (GameScreen2.pickups[i][3] != 1) {
                switch (GameScreen2.pickups[i][2]) {
                    case 0: {
                        // Kind 0 uses a 14-step cycle: drawPattern frames 0 to 9 and then frame 0
                        // for four steps, with x nudged 1 px left on steps 2 to 8.
                        final byte[] array3 = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 0, 0, 0, 0 };
                        final byte[] array4 = { 0, 0, -1, -1, -1, -1, -1, -1, -1, 0, 0, 0, 0, 0 };
                        this.drawPattern(GameScreen2.pickups[i][0] + array4[GameScreen2.pickups[i][4]], GameScreen2.pickups[i][1], array3[GameScreen2.pickups[i][4]], 110);
                        if (++GameScreen2.pickups[i][4] >= array3.length) {
                            GameScreen2.pickups[i][4] = 0;
                            continue;
                        }
                        continue;
                    }
                    case 1: {
                        // The sheet holds frames side by side, so the source x is frame width
                        // times frame index: for kind 1 at step 2 that is 22 * 2 = 44, drawn 2 px
                        // higher.
                        ImageDraw.addImageRegion(69, GameScreen2.pickups[i][0], GameScreen2.pickups[i][1] + array2[GameScreen2.pickups[i][4]], 22 * array[GameScreen2.pickups[i][4]], 0, 22, 21, 36, (byte)0, 110);
                        if (++GameScreen2.pickups[i][4] >= array.length) {
                            GameScreen2.pickups[i][4] = 0;
                            continue;
                        }
                        continue;
                    }
                    case 2: {
                        ImageDraw.addImageRegion(70, GameScreen2.pickups[i][0], GameScreen2.pickups[i][1] + array2[GameScreen2.pickups[i][4]], 30 * array[GameScreen2.pickups[i][4]], 0, 30, 24, 36, (byte)0, 110);
                        if (++GameScreen2.pickups[i][4] >= array.length) {
                            GameScreen2.pickups[i][4] = 0;
                            continue;
                        }
                        continue;
                    }
                    case 3: {
                        ImageDraw.addImageRegion(71, GameScreen2.pickups[i][0], GameScreen2.pickups[i][1] + array2[GameScreen2.pickups[i][4]], 28 * array[GameScreen2.pickups[i][4]], 0, 28, 17, 36, (byte)0, 110);
                        if (++GameScreen2.pickups[i][4] >= array.length) {
                            GameScreen2.pickups[i][4] = 0;
                            continue;
                        }
                        continue;
                    }
                    case 4: {
                        // Coins cycle through frames 0 to 3 twice over the same 8 steps as the
                        // vertical bob.
                        final byte[] array9 = { 0, 1, 2, 3, 0, 1, 2, 3 };
                        ImageDraw.addImageRegion(28, GameScreen2.pickups[i][0], GameScreen2.pickups[i][1] + array2[GameScreen2.pickups[i][4]], 12 * array9[GameScreen2.pickups[i][4]], 0, 12, 18, 36, (byte)0, 110);
                        if (++GameScreen2.pickups[i][4] >= array9.length) {
                            GameScreen2.pickups[i][4] = 0;
                            continue;
                        }
                        continue;
                    }
                }
            }
        }
    }

    private void drawPattern(final int n, final int n2, final int n3, final int n4) {
        byte[] array = null;
        // Each case is a list of 5-byte records; the loop reads byte 0 as the frameRects row,
        // bytes 1 and 2 as x and y offsets and byte 4 as the value passed after the anchor.
        switch (n3) {
            case 0: {
                array = new byte[] { 0, 0, 0, 0, 0 };
                break;
            }
            case 1: {
                array = new byte[] { 1, 0, 0, 0, 0 };
                break;
            }
            case 2: {
                // Cases 2 to 8 add a second record: case 2 draws frameRects[2] at the origin and
                // frameRects[5] at (n + 8, n2 - 10) with 1 in the last field.
                array = new byte[] { 2, 0, 0, 0, 0, 5, 8, -10, 7, 1 };
                break;
            }
            case 3: {
                array = new byte[] { 2, 0, 0, 0, 0, 6, 9, -13, 10, 0 };
                break;
            }
            case 4: {
                array = new byte[] { 2, 0, 0, 0, 0, 5, 6, -17, 9, 0 };
                break;
            }
            case 5: {
                array = new byte[] { 2, 0, 0, 0, 0, 4, 6, -23, 8, 0 };
                break;
            }
            case 6: {
                array = new byte[] { 2, 0, 0, 0, 0, 5, 8, -18, 7, 1 };
                break;
            }
            case 7: {
                array = new byte[] { 2, 0, 0, 0, 0, 6, 10, -14, 9, 0 };
                break;
            }
            case 8: {
                array = new byte[] { 2, 0, 0, 0, 0, 5, 9, -11, 6, 3 };
                break;
            }
            case 9: {
                array = new byte[] { 3, 0, 0, 0, 0 };
                break;
            }
        }
        // drawPickups only passes frames 0 to 9, and each of those has a case, so array is set
        // before this loop.
        for (int i = 0; i < array.length; i += 5) {
            ImageDraw.addImageRegionBytes(30, n + array[i + 1], n2 + array[i + 2], this.frameRects[array[i]], 36, array[i + 4], n4);
        }
    }

    public int randomRange(final int n, final int n2) {
        // For two values above 1 this gives a number in [n, n2): randomRange(5, 10) takes a
        // non-negative random, keeps it modulo 5 (0 to 4) and adds 5, giving 5 to 9. If n2 is not
        // above n it returns n2, and if either bound is 1 or less it returns 1.
        if (n > 1 && n2 > 1) {
            if (n2 <= n) {
                return n2;
            }
            return (GameScreen2.random.nextInt() >>> 1) % (n2 - n) + n;
        }
        else {
            return 1;
        }
    }

    public int randomInt(final int n) {
        // The unsigned shift clears the sign bit so the remainder is never negative; n must be
        // positive, since n of 0 makes the modulo throw ArithmeticException.
        return (GameScreen2.random.nextInt() >>> 1) % n;
    }

    public static boolean rollPercent(int n) {
        // The chance is clamped to 1..99, so even FULL_CHANCE succeeds only when the roll is below
        // 99, that is 99 times in 100, and a chance of 0 still succeeds once in 100.
        if (n > 99) {
            n = 99;
        }
        if (n < 1) {
            n = 1;
        }
        return (GameScreen2.random.nextInt() >>> 1) % 100 < n;
    }

    public void render(final Graphics graphics, final boolean drawPlayer) {
        switch (this.stage) {
            case 8: {
                // In stage 8 the combat state and the Enemy helper are advanced here, inside
                // render, rather than in update(), which does nothing for stage 8.
                this.combat.update();
                this.combat.render(graphics);
                this.combat.paintMeter(graphics);
                this.sprites.think();
                this.sprites.drawSprite();
                // The Enemy helper paints onto GameScreen.overlayGraphics rather than the Graphics
                // passed in.
                this.sprites.render(GameScreen.overlayGraphics);
                this.drawEffects();
                break;
            }
            case 9: {
                this.combat.update();
                this.combat.render(graphics);
                this.combat.paintMeter(graphics);
                break;
            }
            default: {
                this.onHide();
                // Map first, then stage objects, player, hazards, pickups and enemies; ImageDraw
                // also receives a layer value with each sprite.
                this.camera.paint(graphics);
                this.drawDoors();
                this.drawTowers();
                this.drawLamps();
                if (drawPlayer) {
                    this.player.onPaint();
                }
                this.drawHazards();
                this.drawPickups();
                this.drawEnemies(graphics);
                this.drawStageExtras();
                // Effects and shots are drawn only while MainCanvas is in STATE_GAME; drawShots
                // also ages and culls the shots.
                if (MainCanvas.currentState == MainCanvas.STATE_GAME) {
                    this.drawEffects();
                    this.drawShots(GameScreen2.playerShots);
                    this.drawShots(GameScreen2.enemyShots);
                }
                // The HUD is anchored 220 px below the camera top, the height the camera was built
                // with.
                this.drawHud(graphics, this.camera.cameraX, this.camera.cameraY + 220, 1000);
                break;
            }
        }
    }

    public void checkCheckpoints() {
        if (this.camera.spawnPoints != null) {
            for (int i = 0; i < this.camera.spawnPoints.length; ++i) {
                // Any overlap with one of the camera's spawnPoints rectangles ends the stage;
                // several overlaps just set the same state again.
                if (ImageDraw.rectsOverlap(this.player.posX, this.player.posY, this.player.bodyWidth, this.player.bodyHeight, this.camera.spawnPoints[i][0], this.camera.spawnPoints[i][1], this.camera.spawnPoints[i][2], this.camera.spawnPoints[i][3])) {
                    MainCanvas.setState(MainCanvas.STATE_STAGE_END);
                }
            }
        }
    }

    public void updateGuards() {
        // Guards' y is shifted by TileMap.cameraY into screen space before comparing with the
        // hero, whose position is used as it stands. Touching guards[0] ends the stage and flags
        // combat for a redraw.
        if (ImageDraw.rectsOverlap(this.guards[0].posX, this.guards[0].posY - TileMap.cameraY, this.guards[0].bodyWidth, this.guards[0].bodyHeight, this.hero.posX, this.hero.posY, this.hero.bodyWidth, this.hero.bodyHeight)) {
            this.combat.needsRedraw = true;
            MainCanvas.setState(MainCanvas.STATE_STAGE_END);
        }
        else {
            for (int i = 1; i < this.guards.length; ++i) {
                if (ImageDraw.rectsOverlap(this.guards[i].posX, this.guards[i].posY - TileMap.cameraY, this.guards[i].bodyWidth, this.guards[i].bodyHeight, this.hero.posX, this.hero.posY, this.hero.bodyWidth, this.hero.bodyHeight)) {
                    // The hero's left edge lies inside this guard: the hero steps right by its
                    // speed unless its right edge would reach 139, and the guard steps left by its
                    // own speed, clamped at 35.
                    if (this.hero.posX < this.guards[i].posX + this.guards[i].bodyWidth && this.hero.posX >= this.guards[i].posX) {
                        if (this.hero.posX + this.hero.speedX + this.hero.bodyWidth < 139) {
                            this.hero.posX += this.hero.speedX;
                        }
                        if (this.guards[i].posX > 35) {
                            // Worked clamp: a guard at 40 with speedX 8 would go to 32, which is
                            // below 35, so it is set to 35.
                            this.guards[i].posX = ((this.guards[i].posX - this.guards[i].speedX < 35) ? 35 : (this.guards[i].posX -= this.guards[i].speedX));
                        }
                    }
                    // The hero's right edge lies inside the guard from the left side: the hero
                    // steps left unless that takes it below 35, and the guard steps right, capped
                    // so its right edge stops at 139. When both x values are equal both blocks run
                    // in the same tick.
                    if (this.hero.posX + this.hero.bodyWidth > this.guards[i].posX && this.hero.posX <= this.guards[i].posX) {
                        if (this.hero.posX - this.hero.speedX >= 35) {
                            this.hero.posX -= this.hero.speedX;
                        }
                        if (this.guards[i].posX + this.guards[i].bodyWidth < 139) {
                            this.guards[i].posX = ((this.guards[i].posX + this.guards[i].bodyWidth + this.guards[i].speedX > 139) ? (139 - this.guards[i].bodyWidth) : (this.guards[i].posX += this.guards[i].speedX));
                        }
                    }
                    // Any contact with a side guard sets the combat meter to 2.
                    this.combat.meter = 2;
                }
                if (ImageDraw.rectsOverlap(this.guards[i].posX, this.guards[i].posY - TileMap.cameraY, this.guards[i].bodyWidth, this.guards[i].bodyHeight, this.guards[0].posX, this.guards[0].posY - TileMap.cameraY, this.guards[0].bodyWidth, this.guards[0].bodyHeight)) {
                    System.out.println(this.guards[0].bodyWidth);
                    // Centres decide the direction: guards[0] is pushed away from the overlapping
                    // guard, and equal centres push guards[0] right and the other guard left, with
                    // the same 35 and 139 bounds as for the hero.
                    if (this.guards[0].posX + this.guards[0].bodyWidth / 2 >= this.guards[i].posX + this.guards[i].bodyWidth / 2) {
                        if (this.guards[0].posX + this.guards[0].speedX + this.guards[0].bodyWidth < 139) {
                            this.guards[0].posX += this.guards[0].speedX;
                        }
                        if (this.guards[i].posX > 35) {
                            this.guards[i].posX = ((this.guards[i].posX - this.guards[i].speedX < 35) ? 35 : (this.guards[i].posX -= this.guards[i].speedX));
                        }
                    }
                    else {
                        if (this.guards[0].posX - this.guards[0].speedX >= 35) {
                            this.guards[0].posX -= this.guards[0].speedX;
                        }
                        if (this.guards[i].posX + this.guards[i].bodyWidth < 139) {
                            this.guards[i].posX = ((this.guards[i].posX + this.guards[i].bodyWidth + this.guards[i].speedX > 139) ? (139 - this.guards[i].bodyWidth) : (this.guards[i].posX += this.guards[i].speedX));
                        }
                    }
                }
            }
        }
    }

    public void update() {
        if (this.stage >= 8 && this.stage <= 9) {
            // Stage 9 runs the guard logic here; stage 8 does all its updating inside render().
            if (this.stage == 9) {
                this.updateGuards();
            }
        }
        else {
            // Hits are resolved before shots move, so they use the positions from the previous
            // tick.
            this.updateCollisions();
            this.moveShots(GameScreen2.playerShots);
            this.moveShots(GameScreen2.enemyShots);
            this.camera.updateMovers();
            this.updateDoors();
            this.updateTowers();
            this.updateLamps();
            this.tickEnemies();
            this.player.onUpdate();
            this.collectPickups();
            this.updateHazards();
            this.updateStageExtras();
            // The camera follows the player's horizontal centre after the player and all objects
            // have moved, and checkpoints are tested last against the new position.
            this.camera.followTarget(this.player.posX + this.player.bodyWidth / 2, this.player.posY, this.player.facingLeft);
            this.checkCheckpoints();
        }
    }

    public void updateShake() {
        if (GameScreen2.shakeTimer > 0) {
            --GameScreen2.shakeTimer;
            // cameraY alternates by 2 px per tick from the 0 it is held at when idle: from
            // shakeTimer 4 it goes to -2, 0, -2, 0 and is then set to 0.
            this.camera.cameraY = ((GameScreen2.shakeTimer % 2 == 0) ? ((short)(this.camera.cameraY + 2)) : ((short)(this.camera.cameraY - 2)));
        }
        else {
            this.camera.cameraY = 0;
        }
    }

    public void goToStage(final int chapter) {
        // Only the chapter and story page are set here; stage is left as it is.
        MainCanvas.chapter = (byte)chapter;
        MainCanvas.pageIndex = 0;
        MainCanvas.loadStoryPage();
        MainCanvas.setState(MainCanvas.STATE_STORY_TEXT);
        this.player.setState((byte)9);
    }

    public void onHide() {
    }

    public void updateCollisions() {
        // Melee and body contacts are resolved before shots.
        this.updateEnemyContacts();
        this.checkShotHits();
    }

    public void updateEnemyContacts() {
        if (this.enemies == null) {
            return;
        }
        // These four frame values are strong hits that stagger and damage the enemy. The set below
        // only pushes the enemy 12 px and calls takeHit(1).
        if (this.player.frame3 == 60 || this.player.frame3 == 133 || this.player.frame3 == 189 || this.player.frame3 == 264) {
            for (int i = 0; i < this.enemies.length; ++i) {
                if (this.enemies[i].hitPoints > 0) {
                    if (ImageDraw.rectsOverlap(this.player.posX + (this.player.facingLeft ? -20 : this.player.bodyWidth), this.player.posY, 20, 30, this.enemies[i].posX, this.enemies[i].posY, this.enemies[i].bodyWidth, this.enemies[i].bodyHeight)) {
                        // The hit enemy is turned to face the same way as the player.
                        this.enemies[i].facingLeft = this.player.facingLeft;
                        this.enemies[i].setState((byte)37);
                        --this.enemies[i].hitPoints;
                    }
                }
            }
        }
        else if (this.player.frame3 == 9 || this.player.frame3 == 84 || this.player.frame3 == 152 || this.player.frame3 == 212) {
            for (int j = 0; j < this.enemies.length; ++j) {
                if (this.enemies[j].hitPoints > 0) {
                    if (ImageDraw.rectsOverlap(this.player.posX + (this.player.facingLeft ? -20 : this.player.bodyWidth), this.player.posY, 20, 30, this.enemies[j].posX, this.enemies[j].posY, this.enemies[j].bodyWidth, this.enemies[j].bodyHeight)) {
                        this.enemies[j].moveAndPlace(this.player.facingLeft ? -12 : 12);
                        this.enemies[j].takeHit(1);
                    }
                }
            }
        }
        // Enemies strike on frame2 7: variant 1 uses a 20x30 box in front and deals 2, variant 3 a
        // 130x5 strip 20 px above its posY and deals 1. The hit repeats on every tick that frame2
        // stays at 7.
        for (int k = 0; k < this.enemies.length; ++k) {
            if (this.enemies[k].hitPoints > 0) {
                if (this.enemies[k].variant == 1 && this.enemies[k].frame2 == 7) {
                    if (ImageDraw.rectsOverlap(this.player.posX, this.player.posY, this.player.bodyWidth, this.player.bodyHeight, this.enemies[k].posX + (this.enemies[k].facingLeft ? -20 : this.enemies[k].bodyWidth), this.enemies[k].posY, 20, 30)) {
                        this.player.takeHit(2);
                    }
                }
                else if (this.enemies[k].variant == 3 && this.enemies[k].frame2 == 7 && ImageDraw.rectsOverlap(this.player.posX, this.player.posY, this.player.bodyWidth, this.player.bodyHeight, this.enemies[k].posX + (this.enemies[k].facingLeft ? -130 : this.enemies[k].bodyWidth), this.enemies[k].posY - 20, 130, 5)) {
                    this.player.takeHit(1);
                }
            }
        }
    }

    public void checkShotHits() {
        if (this.enemies != null) {
            for (int i = 0; i < this.enemies.length; ++i) {
                if (this.enemies[i].hitPoints > 0) {
                    // Walked backwards so removing a shot does not skip the next one.
                    for (int j = GameScreen2.playerShots.size() - 1; j >= 0; --j) {
                        final int[] array = (int[]) GameScreen2.playerShots.elementAt(j);
                        if (ImageDraw.rectsOverlap(this.enemies[i].posX, this.enemies[i].posY, this.enemies[i].bodyWidth, this.enemies[i].bodyHeight, array[0], array[1], array[5], array[6])) {
                            // Types 0 and 1 deal 1 damage and every other type deals 3; type 3
                            // shots stay in the list after a hit.
                            this.enemies[i].takeHit((array[8] < 2) ? 1 : 3);
                            if (array[8] != 3) {
                                GameScreen2.playerShots.removeElement(array);
                            }
                            // A surviving enemy gets an effect of kind 5 flipped to its facing;
                            // either way the loop stops, so each enemy takes at most one shot per
                            // tick.
                            if (this.enemies[i].hitPoints > 0) {
                                addEffect(this.enemies[i].posX + this.enemies[i].bodyWidth / 2 - 5, this.enemies[i].posY - this.enemies[i].bodyHeight / 2, 5, this.enemies[i].facingLeft ? 1 : 0);
                                break;
                            }
                            break;
                        }
                    }
                }
            }
        }
        // Only the first enemy shot found touching the player counts in a tick, because the method
        // returns after it.
        for (int k = GameScreen2.enemyShots.size() - 1; k >= 0; --k) {
            final int[] array2 = (int[]) GameScreen2.enemyShots.elementAt(k);
            if (ImageDraw.rectsOverlap(this.player.posX, this.player.posY, this.player.bodyWidth, this.player.bodyHeight, array2[0], array2[1], array2[5], array2[6])) {
                this.player.takeHit((array2[8] < 2) ? 1 : 3);
                if (array2[8] != 3) {
                    GameScreen2.enemyShots.removeElement(array2);
                }
                return;
            }
        }
    }

    final void drawHud(final Graphics graphics, final int x, final int y, final int layer) {
        ImageDraw.addImageRegionShorts(67, x, y, this.hudRects[1], 36, (byte)0, layer);
        // The energy bar is 78 px at full energy. A 0 maxHitPoints would divide by zero.
        ImageDraw.addImageRegion(67, x + 6, y - 3, 0, 0, 78 * this.player.hitPoints / this.player.maxHitPoints, 3, 36, (byte)0, layer);
        ImageDraw.addImageEntry(29, x, y - 9, 36, (byte)0, layer);
        // The weapon icon row is picked by player.weapon, so weapon must be 0 to 3 to match the
        // four rows of weaponIcons.
        ImageDraw.addImageRegionShorts(72, x + 104, y - 3, this.weaponIcons[this.player.weapon], 36, (byte)0, layer);
        // Weapon 0 shows a fixed image instead of a charge count; other weapons show their entry
        // in Player.weaponCharge with no digit spacing.
        if (this.player.weapon == 0) {
            ImageDraw.addImageEntry(32, x + 150, y - 6, 36, (byte)0, layer);
        }
        else {
            drawNumber((byte)68, Player.weaponCharge[this.player.weapon], x + 148, y - 3, 0, 0, layer);
        }
    }

    public void changeMode(final byte phase) {
        switch (phase) {
            case 0: {
                // Phase 0 drops all queued images and every static sprite list, requests garbage
                // collection and loads the map for the current stage.
                ImageDraw.clearAllImages();
                GameScreen2.effects.removeAllElements();
                GameScreen2.playerShots.removeAllElements();
                GameScreen2.enemyShots.removeAllElements();
                GameScreen2.arrows.removeAllElements();
                GameScreen2.debris.removeAllElements();
                System.gc();
                this.camera.loadLevel(this.stage);
                break;
            }
            case 1: {
                (this.player = new Player(this)).loadLevel(this.stage);
                // combat.step is set to 1 for stage 8 and 0 for stage 9 before combat.setup()
                // runs.
                if (this.stage == 8 || this.stage == 9) {
                    if (this.stage == 8) {
                        this.combat.step = 1;
                    }
                    else {
                        this.combat.step = 0;
                    }
                    this.combat.setup();
                    break;
                }
                break;
            }
            case 2: {
                // Phase 2 loads every per-stage object table for the current stage.
                this.loadEnemies((int)this.stage);
                this.onShow();
                this.loadPickups();
                this.clearPendingSpawns();
                this.initStageExtras();
                this.loadDoors();
                this.loadTowers();
                this.loadGates();
                break;
            }
        }
    }

    public void drawEffects() {
        boolean b = false;
        for (int i = GameScreen2.effects.size() - 1; i >= 0; --i) {
            final int[] array = (int[]) GameScreen2.effects.elementAt(i);
            short n = -1;
            byte[][] array2 = null;
            byte[] array3 = null;
            byte[] array4 = null;
            byte[] array5 = null;
            byte[] array6 = null;
            // For each kind below: array2 holds the source rectangles, array3 maps each frame to a
            // rectangle, array4 gives y offsets, array5 and array6 give x offsets unflipped and
            // flipped, n is the image and n2 the layer.
            short n2 = 200;
            switch (array[3]) {
                case 4: {
                    array2 = new byte[][] { { 0, 0, 20, 19 } };
                    array3 = new byte[] { 0, 0, 0, 0 };
                    array4 = new byte[] { 0, 0, 0, 0 };
                    array5 = new byte[] { 0, 0, 0, 0 };
                    array6 = new byte[] { 0, 0, 0, 0 };
                    n = 51;
                    break;
                }
                case 5: {
                    // Kind 5, used for shot hits, has four frames; at frame 2 unflipped it draws
                    // {24, 0, 14, 19} at x - 2 and y - 3.
                    array2 = new byte[][] { { 0, 0, 12, 8 }, { 12, 0, 12, 17 }, { 24, 0, 14, 19 }, { 38, 0, 11, 15 } };
                    array3 = new byte[] { 0, 1, 2, 3 };
                    array4 = new byte[] { 0, 0, -3, -6 };
                    array5 = new byte[] { 0, -9, -2, -5 };
                    array6 = new byte[] { 0, 2, 2, 9 };
                    n = 2;
                    break;
                }
                case 9: {
                    // Kind 9 reuses pickupRects and shows a single frame, so it is drawn once and
                    // removed.
                    array2 = this.pickupRects;
                    array3 = new byte[] { 0 };
                    array4 = new byte[] { 0 };
                    array5 = new byte[] { 0 };
                    array6 = new byte[] { 0 };
                    n = 5;
                    break;
                }
                case 10: {
                    array2 = new byte[][] { { 0, 0, 24, 5 }, { 0, 6, 16, 8 }, { 21, 16, 13, 11 }, { 0, 14, 11, 14 }, { 21, 7, 15, 7 }, { 12, 14, 9, 13 } };
                    array3 = new byte[] { 0, 1, 2, 3, 4, 5 };
                    array4 = new byte[] { 0, 5, 10, 15, 20, 25 };
                    array5 = new byte[] { 0, 0, 0, 0, 0, 0 };
                    array6 = new byte[] { 0, 0, 0, 0, 0, 0 };
                    n = 59;
                    break;
                }
            }
            // Only kinds 4, 5, 9 and 10 have tables; callers in this class add kinds 5 and 9.
            if (!b) {
                ImageDraw.addImageRegionBytes(n, array[0] + ((array[4] == 0) ? array5[array[2]] : array6[array[2]]), array[1] + array4[array[2]], array2[array3[array[2]]], 36, (array[4] == 0) ? (byte)0 : (byte)1, n2);
            }
            // The frame advances after drawing and the effect is removed once it reaches the table
            // length, so it shows each frame once.
            if (++array[2] == array3.length) {
                GameScreen2.effects.removeElementAt(i);
            }
        }
    }

    public static void addEffect(final int x, final int y, final int kind, final int flip) {
        // Every effect starts at frame 0.
        GameScreen2.effects.addElement(new int[] { x, y, 0, kind, flip });
    }

    public void drawEnemyShot(final int x, final int y, final int n, final int n2) {
        byte[] array = null;
        // Each case lists 5-byte records read like drawPattern's: enemyRects row, x offset, y
        // offset and, at byte 4, the value passed after the anchor. n is the shot's age, so cases
        // 0 to 5 cover the ages a type-3 shot reaches before cullShots removes it at 6.
        switch (n) {
            case 0: {
                array = new byte[] { 0, 0, 0, 0, 0 };
                break;
            }
            case 1: {
                array = new byte[] { 1, 0, -31, 11, 0, 1, 11, 0, 0, 3 };
                break;
            }
            case 2: {
                array = new byte[] { 2, 0, -33, 0, 0, 2, 0, 0, 0, 2 };
                break;
            }
            case 3: {
                array = new byte[] { 3, 0, -34, 0, 0, 3, 0, 0, 0, 2 };
                break;
            }
            case 4: {
                array = new byte[] { 4, 0, -32, 2, 0, 4, 2, 0, 0, 3 };
                break;
            }
            case 5: {
                array = new byte[] { 5, 0, -27, 2, 0, 5, 2, 0, 0, 3 };
                break;
            }
        }
        for (int i = 0; i < array.length; i += 5) {
            ImageDraw.addImageRegionBytes(4, x + array[i + 1], y + array[i + 2], this.enemyRects[array[i]], 36, array[i + 4], n2);
        }
    }

    public void addShot(final int x, final int y, final int imageId, final boolean flip, final int dx, final int width, final int height, final int age, final int type, final Vector shots) {
        // The flip flag is stored as 1 or 0 and read back by drawShots and cullShots.
        shots.addElement(new int[] { x, y, imageId, flip ? 1 : 0, dx, width, height, age, type });
    }

    public void drawShots(final Vector vector) {
        for (int i = vector.size() - 1; i >= 0; --i) {
            final int[] array = (int[]) vector.elementAt(i);
            // Type 2 has no drawing case here and is only aged and removed by cullShots.
            switch (array[8]) {
                case 0: {
                    ImageDraw.addImageRegionBytes(array[2], array[0], array[1] + 8, GameScreen2.bulletRects[1], 36, (array[3] == 0) ? (byte)0 : (byte)1, 100);
                    continue;
                }
                case 1: {
                    ImageDraw.addImageRegionBytes(array[2], array[0], array[1] + 8, GameScreen2.bulletRects[0], 36, (array[3] == 0) ? (byte)0 : (byte)1, 100);
                    continue;
                }
                case 3: {
                    // Type 3 shots are placed by age through enemyOffsets: at age 1 the sprite
                    // starts 18 px left of x and 7 px below the shifted y.
                    this.drawEnemyShot(array[0] - this.enemyOffsets[array[7]][0], array[1] + 8 + this.enemyOffsets[array[7]][3], array[7], 100);
                    continue;
                }
                case 4: {
                    ImageDraw.addImageRegionBytes(array[2], array[0], array[1] + 8, GameScreen2.shotRects[2], 36, (array[3] == 0) ? (byte)0 : (byte)1, 100);
                    continue;
                }
                case 5: {
                    ImageDraw.addImageEntry(array[2], array[0], array[1] + 8, 36, (array[3] == 0) ? (byte)0 : (byte)1, 100);
                    continue;
                }
                case 6: {
                    ImageDraw.addImageRegionBytes(array[2], array[0], array[1] + 8, GameScreen2.explosionRects[2], 36, (array[3] == 0) ? (byte)0 : (byte)1, 100);
                    continue;
                }
                case 7: {
                    ImageDraw.addImageRegionBytes(array[2], array[0], array[1] + 8, GameScreen2.sparkRects[2], 36, (array[3] == 0) ? (byte)0 : (byte)1, 100);
                    continue;
                }
            }
        }
        // Culling runs after drawing and also ages each shot, so shot age advances once per
        // render.
        this.cullShots(vector);
    }

    public void moveShots(final Vector vector) {
        for (int i = vector.size() - 1; i >= 0; --i) {
            final int[] array = (int[]) vector.elementAt(i);
            // Every shot moves horizontally by its dx; none moves vertically here.
            array[0] += array[4];
            switch (array[8]) {
                case 3: {
                    if (array[7] == 0) {}
                    continue;
                }
                default: {
                    continue;
                }
            }
        }
    }

    public void cullShots(final Vector vector) {
        for (int i = vector.size() - 1; i >= 0; --i) {
            final int[] array = (int[]) vector.elementAt(i);
            // Age is raised before any test, so a new shot is age 1 after its first cull.
            ++array[7];
            switch (array[8]) {
                case 0:
                case 1:
                case 4:
                case 5:
                case 6:
                case 7: {
                    // The shot is dropped once it is more than 50 px outside the camera view on
                    // any side.
                    if (array[0] + array[2] < this.camera.cameraX - 50 || array[0] > this.camera.cameraX + this.camera.viewWidth + 50 || array[1] < this.camera.cameraY - 50 || array[1] - array[3] > this.camera.cameraY + this.camera.viewHeight + 50) {
                        vector.removeElement(array);
                        break;
                    }
                    // The leading edge is sampled at mid height: x plus the width when unflipped,
                    // x itself when flipped. If the camera says that point cannot be stood at, the
                    // shot is removed.
                    if (!this.camera.canStandAt(array[0] + ((array[3] == 1) ? 0 : array[5]), array[1] - array[6] / 2)) {
                        vector.removeElement(array);
                        if (array[8] == 4 || array[8] == 6 || array[8] != 7) {}
                    }
                    break;
                }
                case 2: {
                    // Type 2 shots are removed on their second cull and type 3 on their sixth.
                    if (array[7] == 2) {
                        vector.removeElement(array);
                        continue;
                    }
                    continue;
                }
                case 3: {
                    if (array[7] == 6) {
                        vector.removeElement(array);
                        continue;
                    }
                    continue;
                }
            }
        }
    }

    public byte[][] readByteTable(final String name) {
        // Format: a short row count, then four bytes per row.
        final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("/dat/" + name));
        byte[][] array = null;
        int n = 0;
        try {
            final short n2 = dataInputStream.readShort();
            array = new byte[n2][4];
            for (int i = 0; i < n2; ++i) {
                n = 0;
                array[i][n++] = dataInputStream.readByte();
                array[i][n++] = dataInputStream.readByte();
                array[i][n++] = dataInputStream.readByte();
                array[i][n] = dataInputStream.readByte();
            }
            dataInputStream.close();
        }
        catch (IOException ex) {
            // On a read error the partly filled table, or null, is returned after the message.
            System.out.println("readClipData:" + name);
            ex.printStackTrace();
        }
        return array;
    }

    public byte[][] readFrameTable(final String s) {
        final InputStream resourceAsStream = this.getClass().getResourceAsStream("/dat/" + s);
        final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
        byte[][] array = null;
        try {
            int byte1 = 0;
            // Format: a byte with the row count, then for each row a byte with its record count
            // followed by 5 bytes per record, the same record size drawPattern uses.
            byte1 = dataInputStream.readByte();
            if (s.equals("frame.dat")) {
                // For frame.dat the count in the file is replaced with 281 rows.
                byte1 = 281;
            }
            array = new byte[byte1][];
            for (int i = 0; i < array.length; ++i) {
                array[i] = new byte[dataInputStream.readByte() * 5];
                for (int j = 0; j < array[i].length; ++j) {
                    array[i][j] = dataInputStream.readByte();
                }
            }
            dataInputStream.close();
        }
        catch (Exception ex) {
            System.out.println("readFrameData:" + s);
            ex.printStackTrace();
        }
        return array;
    }

    public static short[][] readShortTable(final String s) {
        // Format: a short row count, a short column count, then every value row by row; a missing
        // resource or any read error gives null.
        final InputStream resourceAsStream = "".getClass().getResourceAsStream("/dat/" + s);
        if (resourceAsStream == null) {
            return null;
        }
        final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
        try {
            final short short1 = dataInputStream.readShort();
            final short short2 = dataInputStream.readShort();
            final short[][] array = new short[short1][short2];
            for (int i = 0; i < short1; ++i) {
                for (int j = 0; j < short2; ++j) {
                    array[i][j] = dataInputStream.readShort();
                }
            }
            dataInputStream.close();
            return array;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public static void drawNumber(final byte imageId, int value, int n, final int n2, final int n3, final int n4, final int n5) {
        int n6 = 0;
        final int[] array = new int[10];
        // Digits are collected least significant first; the do-while makes a value of 0 still
        // produce the single digit 0.
        do {
            array[n6] = value % 10;
            value /= 10;
            ++n6;
        } while (value > 0);
        // The image is read as ten equal digit cells 0 to 9 side by side.
        final int n7 = ImageDraw.getCachedImage(imageId).getWidth() / 10;
        final int height = ImageDraw.getCachedImage(imageId).getHeight();
        switch (n4) {
            case 0: {
                // Mode 0 draws from the most significant digit rightwards: 307 with 8 px cells and
                // no spacing puts 3 at n, 0 at n + 8 and 7 at n + 16.
                for (int i = n6 - 1; i >= 0; --i) {
                    ImageDraw.addImageRegion(imageId, n, n2, array[i] * n7, 0, n7, height, 36, (byte)0, n5);
                    n += n3 + n7;
                }
                break;
            }
            case 1: {
                // Mode 1 starts with the least significant digit and walks left, passing a
                // different value after the region than mode 0.
                for (int j = 0; j <= n6 - 1; ++j) {
                    ImageDraw.addImageRegion(imageId, n, n2, array[j] * n7, 0, n7, height, 40, (byte)0, n5);
                    n -= n3 + n7;
                }
                break;
            }
        }
    }

    private void deleteSave() {
        try {
            // The store is closed before it is deleted, as RMS refuses to delete an open record
            // store; failures at either step are printed and ignored.
            this.recordStore.closeRecordStore();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            RecordStore.deleteRecordStore("COMBAT");
        }
        catch (Exception ex2) {
            ex2.printStackTrace();
        }
    }

    private void openSave() {
        try {
            // The second argument creates the store if it does not exist yet.
            this.recordStore = RecordStore.openRecordStore("COMBAT", true);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void saveGame() {
        this.openSave();
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            // The record is two bytes, stage then coins, read back in the same order by loadGame.
            dataOutputStream.writeByte(this.stage);
            dataOutputStream.writeByte(this.coins);
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            byteArrayOutputStream.close();
            dataOutputStream.close();
            // A new store gets its first record with id 1, which later saves overwrite through
            // setRecord(1, ...).
            if (this.recordStore.getNumRecords() < 1) {
                this.recordStore.addRecord(byteArray, 0, byteArray.length);
                this.recordStore.closeRecordStore();
            }
            else {
                this.recordStore.setRecord(1, byteArray, 0, byteArray.length);
                this.recordStore.closeRecordStore();
            }
        }
        catch (Exception ex) {
            try {
                this.recordStore.closeRecordStore();
            }
            catch (Exception ex2) {}
            ex.printStackTrace();
        }
    }

    public boolean loadGame() {
        this.openSave();
        try {
            // An empty store also returns true, leaving stage and coins unchanged; only an
            // exception returns false.
            if (this.recordStore.getNumRecords() < 1) {
                try {
                    this.recordStore.closeRecordStore();
                }
                catch (Exception ex) {}
                return true;
            }
            final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(this.recordStore.getRecord(1));
            final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            this.stage = dataInputStream.readByte();
            this.coins = dataInputStream.readByte();
            byteArrayInputStream.close();
            dataInputStream.close();
            this.recordStore.closeRecordStore();
            return true;
        }
        catch (Exception ex2) {
            try {
                this.recordStore.closeRecordStore();
            }
            catch (Exception ex3) {}
            ex2.printStackTrace();
            return false;
        }
    }

    public void initStageExtras() {
        // Only stage 7 has extras, the boss; the same switch is used for updating and drawing.
        switch (this.stage) {
            case 7: {
                this.initBoss();
            }
        }
    }

    public void updateStageExtras() {
        switch (this.stage) {
            case 7: {
                this.updateBoss();
            }
        }
    }

    public void drawStageExtras() {
        switch (this.stage) {
            case 7: {
                this.drawBoss();
            }
        }
    }

    public void initBoss() {
        // The boss starts at (170, 115), state 0, tick 0 and health 6, next to eight arrow targets
        // and three active switches.
        this.boss = new short[] { 170, 115, 0, 0, 6, 0 };
        this.dropTargets = new short[][] { { 10, 176 }, { 55, 176 }, { 100, 240 }, { 145, 176 }, { 190, 176 }, { 235, 240 }, { 280, 176 }, { 325, 176 } };
        this.switches = new short[][] { { 27, 178, 1 }, { 150, 178, 1 }, { 296, 178, 1 } };
    }

    public void updateBoss() {
        // The player's horizontal centre is used for chasing; the wake-up test in state 0 uses the
        // player's left edge instead.
        final int playerCenterX = this.player.posX + this.player.bodyWidth / 2;
        switch (this.boss[2]) {
            case 0: {
                // State 0 waits until the player is within 200 px horizontally.
                if (Math.abs(this.boss[0] - this.player.posX) < 200) {
                    this.boss[2] = 1;
                    break;
                }
                break;
            }
            case 1: {
                // State 1 moves 5 px toward the player each tick until within 10 px: from 170
                // toward a centre at 190 it goes 175, 180, 185, then switches to state 2.
                if (Math.abs(this.boss[0] - playerCenterX) < 10) {
                    this.boss[2] = 2;
                    break;
                }
                this.boss[0] += ((this.boss[0] < playerCenterX) ? 5 : -5);
                break;
            }
            case 2: {
                // State 2 fires a beam every tick for 30 ticks, alternating 9 px left on even
                // ticks and 9 px right on odd ticks.
                this.fireBeam(this.boss[0] + ((this.boss[3] % 2 == 0) ? -9 : 9), this.boss[1]);
                if (++this.boss[3] >= 30) {
                    this.boss[2] = 3;
                    this.boss[3] = 0;
                    break;
                }
                break;
            }
            case 3: {
                // State 3 fires one arrow at each drop target on tick 25 and after 30 ticks
                // returns to chasing with every switch reactivated.
                if (this.boss[3] == 25) {
                    this.fireAtTargets(this.boss[0], this.boss[1]);
                }
                if (++this.boss[3] >= 30) {
                    this.boss[2] = 1;
                    this.boss[3] = 0;
                    for (int i = 0; i < this.switches.length; ++i) {
                        this.switches[i][2] = 1;
                    }
                    break;
                }
                break;
            }
            case 4: {
                // State 4, entered when health runs out, drops the boss 20 px per tick until it
                // passes the bottom of the view, which ends the stage.
                this.boss[1] += 20;
                if (this.boss[1] >= this.camera.cameraY + this.camera.viewHeight) {
                    MainCanvas.setState(MainCanvas.STATE_STAGE_END);
                    break;
                }
                break;
            }
        }
        // Arrows, debris and debris hits are updated every tick whatever the boss state.
        this.updateArrows();
        this.updateDebris();
        this.checkDebrisHits();
    }

    public void drawBoss() {
        final byte[] array = { 0, 1, 2, 3 };
        this.drawStripe(this.boss[0] - 53, this.boss[1] + 8, array[GameMIDlet.frameCount % 4]);
        ImageDraw.addFilledShape((byte)1, this.camera.cameraX + this.camera.viewWidth - 50, this.camera.cameraY, 50, 8, true, 20, 16711680, 105);
        // The bar is 50 px for health 6 and scales down with it: health 3 gives 25 px.
        ImageDraw.addFilledShape((byte)1, this.camera.cameraX + this.camera.viewWidth - 50, this.camera.cameraY, this.boss[4] * 50 / 6, 8, true, 20, 16776960, 105);
        if (this.boss[2] == 2) {
            // While beaming, the source sprite sits on the same side fireBeam uses for that tick
            // and is flipped on odd ticks.
            if (this.boss[3] % 2 == 0) {
                ImageDraw.addImageRegionBytes(5, this.boss[0] - 9 - 7, this.boss[1] + 8 + 6, this.pickupRects[1], 36, (byte)0, 100);
            }
            else {
                ImageDraw.addImageRegionBytes(5, this.boss[0] + 9 - 7, this.boss[1] + 8 + 6, this.pickupRects[1], 36, (byte)1, 100);
            }
        }
        this.drawArrows();
        if (this.boss[2] == 3) {
            for (int i = 0; i < this.dropTargets.length; ++i) {
                // During state 3 each drop target shows a marker alternating between two 44 px
                // frames.
                ImageDraw.addImageRegion(0, this.dropTargets[i][0] - 22, this.dropTargets[i][1] + 8 + 8, GameMIDlet.frameCount % 2 * 44, 0, 44, 15, 36, (byte)0, 10);
            }
        }
        this.drawSwitches();
        this.drawDebris();
    }

    public void drawSwitches() {
        for (int i = 0; i < this.switches.length; ++i) {
            switch (this.switches[i][2]) {
                case 0: {
                    ImageDraw.addImageRegion(26, this.switches[i][0], this.switches[i][1] + 8, 0, 0, 37, 14, 36, (byte)0, 10);
                    break;
                }
                case 1: {
                    // Active switches cycle four rows of 14 px; inactive ones show the first row.
                    ImageDraw.addImageRegion(26, this.switches[i][0], this.switches[i][1] + 8, 0, GameMIDlet.frameCount % 4 * 14, 37, 14, 36, (byte)0, 10);
                    break;
                }
            }
        }
    }

    public void fireBeam(final int x, int y) {
        final int mapBottom = this.camera.mapSize[1] * this.camera.tileHeight;
        // The beam walks down in 15 px steps while the tile is free and above the map's bottom;
        // each sample inside the player's box costs 1 health, so a player taller than 15 px can be
        // hit more than once in a tick.
        while (this.camera.isFreeAt(x, y) && y < mapBottom) {
            if (ImageDraw.pointInRect(x, y, this.player.posX, this.player.posY, this.player.bodyWidth, this.player.bodyHeight)) {
                this.player.takeHit(1);
            }
            y += 15;
        }
        // The impact effect is snapped to the top of the tile row the beam stopped in, plus 8:
        // with 16 px tiles, y 130 gives 128 + 8 = 136.
        addEffect(x - 4, y / this.camera.tileHeight * this.camera.tileHeight + 8, 9, 0);
    }

    public void addDebris(final int x, final int y, final int dx, final int dy) {
        final int[] e = new int[6];
        e[0] = x;
        e[1] = y;
        e[2] = dx;
        e[3] = dy;
        e[4] = 0;
        // Debris moving left is drawn unflipped, debris moving right or standing still is flipped.
        e[5] = ((e[2] < 0) ? 0 : 1);
        GameScreen2.debris.addElement(e);
    }

    public void updateDebris() {
        for (int i = GameScreen2.debris.size() - 1; i >= 0; --i) {
            final int[] array = (int[]) GameScreen2.debris.elementAt(i);
            array[0] += array[2];
            array[1] += array[3];
            ++array[4];
            // Age is raised before the test, so debris moves 11 times and is removed on the
            // eleventh tick.
            if (array[4] > 10) {
                GameScreen2.debris.removeElementAt(i);
            }
        }
    }

    public void drawDebris() {
        for (int i = GameScreen2.debris.size() - 1; i >= 0; --i) {
            final int[] array = (int[]) GameScreen2.debris.elementAt(i);
            ImageDraw.addImageEntry(27, array[0], array[1] + 8, 36, (array[5] == 0) ? (byte)0 : (byte)1, 100);
        }
    }

    public int findHitSwitch() {
        if (this.switches == null) {
            return -1;
        }
        for (int i = 0; i < this.switches.length; ++i) {
            // The first active switch overlapping the player wins; -1 means none, or no boss
            // loaded.
            if (this.switches[i][2] != 0 && ImageDraw.rectsOverlap(this.player.posX, this.player.posY, this.player.bodyWidth, this.player.bodyHeight, this.switches[i][0], this.switches[i][1], 37, 14)) {
                return i;
            }
        }
        return -1;
    }

    public void checkDebrisHits() {
        for (int i = GameScreen2.debris.size() - 1; i >= 0; --i) {
            final int[] array = (int[]) GameScreen2.debris.elementAt(i);
            // The boss's hit box is 60x99 centred on its x; each debris hit costs one health,
            // removes the debris and leaves a type-3 shot in playerShots at that spot.
            if (ImageDraw.rectsOverlap(this.boss[0] - 30, this.boss[1], 60, 99, array[0], array[1], 24, 24)) {
                --this.boss[4];
                // Health at or below 0 starts the falling state 4.
                if (this.boss[4] <= 0) {
                    this.boss[2] = 4;
                }
                GameScreen2.debris.removeElementAt(i);
                this.spawnShot(array[0], array[1], GameScreen2.playerShots);
            }
        }
    }

    public void addArrow(final int n, final int n2, final int n3, final int n4) {
        final int[] a = new int[8];
        a[0] = n;
        a[1] = n2;
        // Steps come from the vertical distance at a fixed 10 px per tick, and the x step is the
        // horizontal distance divided by them, truncated toward zero.
        a[5] = Math.abs(n4 - n2) / 10 + 1;
        // Worked: from (170, 115) to (10, 176) gives 61 / 10 + 1 = 7 steps and dx = -160 / 7 =
        // -22. updateArrows removes it after 8 moves, at (-6, 195).
        a[2] = (n3 - n) / a[5];
        a[3] = 10;
        a[4] = 0;
        a[6] = this.pickArrowFrame(a[2], a[3]);
        a[7] = ((a[2] < 0) ? 0 : 1);
        GameScreen2.arrows.addElement(a);
    }

    public byte pickArrowFrame(int abs, int abs2) {
        // Signs are dropped so the frame depends only on the slope; the sprite is mirrored through
        // the flip flag.
        abs = Math.abs(abs);
        abs2 = Math.abs(abs2);
        if (abs == 0) {
            return 0;
        }
        // Frame 3 when horizontal speed exceeds 4/3 of vertical, frame 1 below 3/4 of it, frame 2
        // between, frame 0 when there is no horizontal speed: dx -22 against dy 10 gives 66 > 40,
        // frame 3.
        if (abs * 3 > abs2 * 4) {
            return 3;
        }
        if (abs * 4 < abs2 * 3) {
            return 1;
        }
        return 2;
    }

    public void updateArrows() {
        for (int i = GameScreen2.arrows.size() - 1; i >= 0; --i) {
            final int[] array = (int[]) GameScreen2.arrows.elementAt(i);
            array[0] += array[2];
            array[1] += array[3];
            ++array[4];
            // The arrow is removed once its age passes its lifetime and becomes a type-3 shot in
            // enemyShots at its final position.
            if (array[4] > array[5]) {
                GameScreen2.arrows.removeElementAt(i);
                this.spawnShot(array[0], array[1], GameScreen2.enemyShots);
            }
        }
    }

    public void drawArrows() {
        for (int i = GameScreen2.arrows.size() - 1; i >= 0; --i) {
            final int[] array = (int[]) GameScreen2.arrows.elementAt(i);
            // Arrow positions are drawn without the 8 px y shift the other sprites get.
            ImageDraw.addImageRegionBytes(40, array[0], array[1], this.arrowRects[array[6]], 36, (array[7] == 0) ? (byte)0 : (byte)1, 100);
        }
    }

    public void fireAtTargets(final int x, final int y) {
        for (int i = 0; i < this.dropTargets.length; ++i) {
            // One arrow per drop target, eight in all with initBoss's table.
            this.addArrow(x, y, this.dropTargets[i][0], this.dropTargets[i][1]);
        }
    }

    private void drawStripe(final int x, final int y, final int n) {
        byte[] array = null;
        switch (n) {
            case 0: {
                // Records are {tileRects row, x offset, y offset, unread, value after the anchor}:
                // tile 0 at x + 3, tile 0 again at x + 53 with 1 in the last field, and a third
                // tile 62 px higher. Only that third tile changes between cases, cycling rows 1 to
                // 4.
                array = new byte[] { 0, 3, 0, 53, 0, 0, 53, 0, 3, 1, 1, 0, -62, 0, 0 };
                break;
            }
            case 1: {
                array = new byte[] { 0, 3, 0, 53, 0, 0, 53, 0, 3, 1, 2, 0, -62, 0, 0 };
                break;
            }
            case 2: {
                array = new byte[] { 0, 3, 0, 53, 0, 0, 53, 0, 3, 1, 3, 0, -62, 0, 0 };
                break;
            }
            case 3: {
                array = new byte[] { 0, 3, 0, 53, 0, 0, 53, 0, 3, 1, 4, 0, -62, 0, 0 };
                break;
            }
        }
        for (int i = 0; i < array.length; i += 5) {
            ImageDraw.addImageRegionShorts(48, x + array[i + 1], y + array[i + 2], this.tileRects[array[i]], 36, array[i + 4], 100);
        }
    }

    public void loadDoors() {
        // Cleared first so stages without a case have no doors; doors start in state 0 or 1.
        GameScreen2.doors = null;
        switch (this.stage) {
            case 0: {
                GameScreen2.doors = new short[][] { { 898, 192, 0, 0 }, { 1010, 192, 1, 0 } };
                break;
            }
            case 2: {
                GameScreen2.doors = new short[][] { { 656, 688, 0, 0 }, { 704, 464, 1, 0 }, { 704, 128, 0, 0 }, { 112, 272, 1, 0 } };
                break;
            }
            case 3: {
                GameScreen2.doors = new short[][] { { 48, 624, 0, 0 }, { 505, 688, 0, 0 }, { 603, 819, 0, 0 }, { 633, 531, 0, 0 }, { 96, 274, 0, 0 }, { 557, 371, 0, 0 } };
                break;
            }
            case 4: {
                GameScreen2.doors = new short[][] { { 40, 466, 0, 0 }, { 904, 193, 0, 0 } };
                break;
            }
            case 5: {
                GameScreen2.doors = new short[][] { { 212, 114, 0, 0 }, { 443, 338, 0, 0 } };
                break;
            }
            case 6: {
                GameScreen2.doors = new short[][] { { 235, 306, 0, 0 }, { 430, 226, 0, 0 }, { 680, 210, 0, 0 }, { 973, 194, 0, 0 }, { 234, 178, 1, 0 } };
                break;
            }
        }
    }

    /**
     * Door state machine driven by doors[i][2] with a tick counter in [3]. State 2 waits 11
     * ticks, state 3 runs 4 ticks then teleports, state 4 waits 11 ticks, and state 5 runs 4 ticks
     * then returns to 0 and hands control back to the player.
     */
    public void updateDoors() {
        if (GameScreen2.doors == null) {
            return;
        }
        for (int i = 0; i < GameScreen2.doors.length; ++i) {
            switch (GameScreen2.doors[i][2]) {
                case 2: {
                    ++GameScreen2.doors[i][3];
                    if (GameScreen2.doors[i][3] > 10) {
                        GameScreen2.doors[i][3] = 0;
                        GameScreen2.doors[i][2] = 3;
                        break;
                    }
                    break;
                }
                case 3: {
                    ++GameScreen2.doors[i][3];
                    if (GameScreen2.doors[i][3] > 3) {
                        GameScreen2.doors[i][3] = 0;
                        GameScreen2.doors[i][2] = 1;
                        // doors are paired: 0<->1, 2<->3, ...
                        final int n3 = i / 2 * 2 + (i + 1) % 2;
                        GameScreen2.doors[n3][2] = 4;
                        // The player lands 13 px right of the partner door's x and 19 px above its
                        // y, and the partner starts its own opening sequence in state 4.
                        this.player.posX = GameScreen2.doors[n3][0] + 22 - 9;
                        this.player.posY = GameScreen2.doors[n3][1] - 1 - 18;
                        break;
                    }
                    break;
                }
                case 4: {
                    ++GameScreen2.doors[i][3];
                    if (GameScreen2.doors[i][3] > 10) {
                        GameScreen2.doors[i][3] = 0;
                        GameScreen2.doors[i][2] = 5;
                        break;
                    }
                    break;
                }
                case 5: {
                    ++GameScreen2.doors[i][3];
                    if (GameScreen2.doors[i][3] > 3) {
                        GameScreen2.doors[i][3] = 0;
                        GameScreen2.doors[i][2] = 0;
                        // Control returns through player state 41 with 10 ticks of hit cooldown.
                        this.player.setState((byte)41);
                        this.player.hitCooldown = 10;
                        break;
                    }
                    break;
                }
            }
        }
    }

    public void drawDoors() {
        if (GameScreen2.doors == null) {
            return;
        }
        for (int i = 0; i < GameScreen2.doors.length; ++i) {
            // The frame image is drawn for every door; leaves are drawn on top only in states 1,
            // 3, 4 and 5.
            ImageDraw.addImageEntry(16, GameScreen2.doors[i][0], GameScreen2.doors[i][1], 36, (byte)0, 10);
            int n = GameScreen2.doors[i][3];
            switch (GameScreen2.doors[i][2]) {
                case 3: {
                    // Each leaf is 6 * tick px wide, the right one mirrored: tick 2 gives 12 px
                    // cut from x 6 of the leaf image.
                    ImageDraw.addImageRegion(15, GameScreen2.doors[i][0] + 4, GameScreen2.doors[i][1] - 3, 18 - 6 * n, 0, 6 * n, 58, 36, (byte)0, 50);
                    ImageDraw.addImageRegion(15, GameScreen2.doors[i][0] + 22 + 18 - 6 * n, GameScreen2.doors[i][1] - 3, 18 - 6 * n, 0, 6 * n, 58, 36, (byte)1, 50);
                    break;
                }
                case 1:
                case 4: {
                    ImageDraw.addImageEntry(15, GameScreen2.doors[i][0] + 4, GameScreen2.doors[i][1] - 3, 36, (byte)0, 50);
                    ImageDraw.addImageEntry(15, GameScreen2.doors[i][0] + 22, GameScreen2.doors[i][1] - 3, 36, (byte)1, 50);
                    break;
                }
                case 5: {
                    // State 5 runs the same leaf widths in reverse by counting 3 minus the tick.
                    n = 3 - n;
                    ImageDraw.addImageRegion(15, GameScreen2.doors[i][0] + 4, GameScreen2.doors[i][1] - 3, 18 - 6 * n, 0, 6 * n, 58, 36, (byte)0, 50);
                    ImageDraw.addImageRegion(15, GameScreen2.doors[i][0] + 22 + 18 - 6 * n, GameScreen2.doors[i][1] - 3, 18 - 6 * n, 0, 6 * n, 58, 36, (byte)1, 50);
                    break;
                }
            }
        }
    }

    /**
     * A door can only be entered from state 0, while overlapping its centre point, and while
     * activeState is 9. Entering moves it to state 2 and holds the player in state 40 for up to 100
     * ticks.
     */
    public boolean enterDoor() {
        if (GameScreen2.doors == null) {
            return false;
        }
        for (int i = 0; i < GameScreen2.doors.length; ++i) {
            if (GameScreen2.doors[i][2] == 0 && ImageDraw.pointInRect(GameScreen2.doors[i][0] + 22, GameScreen2.doors[i][1] - 20, this.player.posX, this.player.posY, this.player.bodyWidth, this.player.bodyHeight) && this.player.activeState == 9) {
                GameScreen2.doors[i][2] = 2;
                // The player is snapped to the door's x + 13, the same x offset used when landing
                // at the partner door.
                this.player.posX = GameScreen2.doors[i][0] + 22 - 9;
                this.player.setState((byte)40);
                this.player.hitCooldown = 100;
                return true;
            }
        }
        return false;
    }

    public void loadTowers() {
        // Towers and caps come in equal numbers per stage so that a cap and a tower share an
        // index.
        GameScreen2.towers = null;
        GameScreen2.towerCaps = null;
        switch (this.stage) {
            case 0: {
                GameScreen2.towers = new short[][] { { 656, 480, 0, 0 } };
                GameScreen2.towerCaps = new short[][] { { 41, 469, 0 } };
                break;
            }
            case 1: {
                GameScreen2.towers = new short[][] { { 368, 832, 0, 0 }, { 736, 224, 0, 0 }, { 928, 144, 0, 0 } };
                GameScreen2.towerCaps = new short[][] { { 48, 710, 0 }, { 255, 423, 0 }, { 672, 85, 0 } };
                break;
            }
            case 2: {
                GameScreen2.towers = new short[][] { { 336, 144, 0, 0 } };
                GameScreen2.towerCaps = new short[][] { { 688, 246, 0 } };
                break;
            }
            case 3: {
                GameScreen2.towers = new short[][] { { 495, 384, 0, 0 }, { 193, 145, 0, 0 } };
                GameScreen2.towerCaps = new short[][] { { 704, 824, 0 }, { 877, 313, 0 } };
                break;
            }
            case 4: {
                GameScreen2.towers = new short[][] { { 656, 480, 0, 0 } };
                GameScreen2.towerCaps = new short[][] { { 796, 377, 0 } };
                break;
            }
            case 5: {
                GameScreen2.towers = new short[][] { { 369, 865, 0, 0 } };
                GameScreen2.towerCaps = new short[][] { { 69, 120, 0 } };
                break;
            }
            case 6: {
                GameScreen2.towers = new short[][] { { 177, 193, 0, 0 }, { 177, 321, 0, 0 } };
                GameScreen2.towerCaps = new short[][] { { 340, 153, 0 }, { 1264, 200, 0 } };
                break;
            }
        }
    }

    public void updateTowers() {
        if (GameScreen2.towers == null) {
            return;
        }
        for (int i = 0; i < GameScreen2.towers.length; ++i) {
            switch (GameScreen2.towers[i][2]) {
                case 1: {
                    ++GameScreen2.towers[i][3];
                    // A tower in state 1 lowers over five ticks and then stays in state 2.
                    if (GameScreen2.towers[i][3] > 4) {
                        GameScreen2.towers[i][3] = 0;
                        GameScreen2.towers[i][2] = 2;
                        break;
                    }
                    break;
                }
            }
        }
    }

    public void drawTowers() {
        if (GameScreen2.towers == null) {
            return;
        }
        for (int i = 0; i < GameScreen2.towers.length; ++i) {
            ImageDraw.addImageEntry(18, GameScreen2.towers[i][0], GameScreen2.towers[i][1], 36, (byte)0, 10);
            switch (GameScreen2.towers[i][2]) {
                case 0: {
                    ImageDraw.addImageEntry(17, GameScreen2.towers[i][0] + 8, GameScreen2.towers[i][1], 36, (byte)0, 10);
                    break;
                }
                case 1: {
                    final short n = GameScreen2.towers[i][3];
                    // While lowering, the visible strip narrows and rises by 4 px per tick: at
                    // tick 3 it is cut from x 12, 7 px wide and drawn 12 px higher.
                    ImageDraw.addImageRegion(17, GameScreen2.towers[i][0] + 8, GameScreen2.towers[i][1] - n * 4, n * 4, 0, 19 - n * 4, 78, 36, (byte)0, 10);
                    break;
                }
                case 2: {
                    // A lowered tower shows only a 3 px sliver, 16 px up.
                    ImageDraw.addImageRegion(17, GameScreen2.towers[i][0] + 8, GameScreen2.towers[i][1] - 16, 16, 0, 3, 78, 36, (byte)0, 10);
                    break;
                }
            }
        }
        this.drawTowerCaps();
    }

    public void drawTowerCaps() {
        if (GameScreen2.towerCaps == null) {
            return;
        }
        for (int i = 0; i < GameScreen2.towerCaps.length; ++i) {
            switch (GameScreen2.towerCaps[i][2]) {
                case 0: {
                    // An unused cap draws its first frame 10 px left of its x; a used cap draws
                    // the second frame at x.
                    ImageDraw.addImageRegion(31, GameScreen2.towerCaps[i][0] - 10, GameScreen2.towerCaps[i][1], 0, 0, 27, 20, 36, (byte)0, 10);
                    break;
                }
                case 1: {
                    ImageDraw.addImageRegion(31, GameScreen2.towerCaps[i][0], GameScreen2.towerCaps[i][1], 27, 0, 27, 20, 36, (byte)0, 10);
                    break;
                }
            }
        }
    }

    public static boolean isTowerHit(final int x, final int y) {
        if (GameScreen2.towers == null) {
            return false;
        }
        for (int i = 0; i < GameScreen2.towers.length; ++i) {
            // Only towers not yet lowered block, tested as a 32x112 box from the tower's position.
            if (GameScreen2.towers[i][2] != 2 && ImageDraw.pointInRect(x, y, GameScreen2.towers[i][0], GameScreen2.towers[i][1], 32, 112)) {
                return true;
            }
        }
        return false;
    }

    public boolean activateTowerCap() {
        if (GameScreen2.towerCaps == null) {
            return false;
        }
        for (int i = 0; i < GameScreen2.towerCaps.length; ++i) {
            // The player must touch a 10x20 box just left of the cap's x; the tower with the same
            // index then starts lowering.
            if (GameScreen2.towerCaps[i][2] == 0 && ImageDraw.rectsOverlap(this.player.posX, this.player.posY, this.player.bodyWidth, this.player.bodyHeight, GameScreen2.towerCaps[i][0] - 10, GameScreen2.towerCaps[i][1], 10, 20)) {
                GameScreen2.towerCaps[i][2] = 1;
                GameScreen2.towers[i][2] = 1;
                return true;
            }
        }
        return false;
    }

    public void loadGates() {
        GameScreen2.lamps = null;
        GameScreen2.gates = null;
        switch (this.stage) {
            case 1: {
                // Only stage 1 has lamps and a gate; that gate covers lamps 0 to 3, every lamp the
                // stage has.
                GameScreen2.lamps = new short[][] { { 354, 100, 1, 0 }, { 386, 100, 1, 0 }, { 418, 100, 1, 0 }, { 450, 100, 1, 0 } };
                GameScreen2.gates = new short[][] { { 73, 87, 0, 0, 3 } };
                break;
            }
        }
    }

    public void updateLamps() {
        if (GameScreen2.lamps == null) {
            return;
        }
        for (int i = 0; i < GameScreen2.lamps.length; ++i) {
            switch (GameScreen2.lamps[i][2]) {
                case 2: {
                    ++GameScreen2.lamps[i][3];
                    // Transition states 2 and 3 last while the tick is not above 1; from a tick of
                    // 0, state 2 becomes 1 on the second tick.
                    if (GameScreen2.lamps[i][3] > 1) {
                        GameScreen2.lamps[i][2] = 1;
                        break;
                    }
                    break;
                }
                case 3: {
                    ++GameScreen2.lamps[i][3];
                    if (GameScreen2.lamps[i][3] > 1) {
                        GameScreen2.lamps[i][2] = 0;
                        break;
                    }
                    break;
                }
            }
        }
    }

    public void drawLamps() {
        if (GameScreen2.lamps == null) {
            return;
        }
        for (int i = GameScreen2.lamps.length - 1; i >= 0; --i) {
            switch (GameScreen2.lamps[i][2]) {
                case 0: {
                    // State 0 is drawn on layer 10, states 1 to 3 on layer 9, each with its own
                    // source region and y offset.
                    ImageDraw.addImageRegion(3, GameScreen2.lamps[i][0], GameScreen2.lamps[i][1] + 5, 0, 17, 48, 21, 36, (byte)0, 10);
                    break;
                }
                case 1: {
                    ImageDraw.addImageRegion(3, GameScreen2.lamps[i][0] + 1, GameScreen2.lamps[i][1] + 16, 96, 0, 48, 48, 36, (byte)0, 9);
                    break;
                }
                case 2:
                case 3: {
                    ImageDraw.addImageRegion(3, GameScreen2.lamps[i][0], GameScreen2.lamps[i][1] + 13, 48, 7, 48, 38, 36, (byte)0, 9);
                    break;
                }
            }
        }
        this.drawGates();
    }

    public void drawGates() {
        if (GameScreen2.gates == null) {
            return;
        }
        for (int i = 0; i < GameScreen2.gates.length; ++i) {
            switch (GameScreen2.gates[i][2]) {
                case 0: {
                    // Gates use the same image, cells and offsets as tower caps.
                    ImageDraw.addImageRegion(31, GameScreen2.gates[i][0] - 10, GameScreen2.gates[i][1], 0, 0, 27, 20, 36, (byte)0, 10);
                    break;
                }
                case 1: {
                    ImageDraw.addImageRegion(31, GameScreen2.gates[i][0], GameScreen2.gates[i][1], 27, 0, 27, 20, 36, (byte)0, 10);
                    break;
                }
            }
        }
    }

    public boolean openGate() {
        if (GameScreen2.gates == null) {
            return false;
        }
        for (int i = 0; i < GameScreen2.gates.length; ++i) {
            // A gate is opened once; its state then stays 1.
            if (GameScreen2.gates[i][2] == 0 && ImageDraw.rectsOverlap(this.player.posX, this.player.posY, this.player.bodyWidth, this.player.bodyHeight, GameScreen2.gates[i][0] - 10, GameScreen2.gates[i][1], 10, 20)) {
                GameScreen2.gates[i][2] = 1;
                // the gate toggles the lamp range [gates[i][3], gates[i][4]]
                for (int n = GameScreen2.gates[i][3]; n <= GameScreen2.gates[i][4]; ++n) {
                    // A lamp at state 0 goes through 2 to state 1, any other lamp goes through 3
                    // to state 0; stage 1 lamps start at 1, so the first opening turns them all to
                    // 0.
                    GameScreen2.lamps[n][2] = (short)((GameScreen2.lamps[n][2] == 0) ? 2 : 3);
                }
                return true;
            }
        }
        return false;
    }

    public static boolean isLampHit(final int x, final int y) {
        if (GameScreen2.lamps == null) {
            return false;
        }
        for (int i = 0; i < GameScreen2.lamps.length; ++i) {
            // Only lamps in state 0 count, tested as a 32x16 box from the lamp's position.
            if (GameScreen2.lamps[i][2] == 0 && ImageDraw.pointInRect(x, y, GameScreen2.lamps[i][0], GameScreen2.lamps[i][1], 32, 16)) {
                return true;
            }
        }
        return false;
    }
}
