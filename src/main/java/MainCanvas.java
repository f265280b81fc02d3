/*
 * Runs the game's screen flow as a state machine on one full-screen canvas: currentState picks
 * what paint draws and how keyPressed reacts, and setState switches states while zeroing the
 * shared frame counter and menu cursor and remembering the previous state. Except for the pause
 * label and the credits text, the helpers here do not paint on Graphics themselves; they queue
 * image, text and shape entries through ImageDraw, and at the end of every paint flushDrawQueue
 * sorts that queue by each entry's lifeTime and draws it. Start-up plays three splash animations,
 * an opening scene and the main menu. Starting or loading a game goes through a loading bar, a
 * curtain that opens onto the stage, play, and a closing curtain, then either the next stage in a
 * fixed order or a three-choice menu. Key presses are also mirrored into a static bit mask, and
 * hiding the canvas parks the state until the next key press.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Keeps nearly all screen state in static fields, so the single instance and static helpers such
 * as setState and the key-mask methods share them.
 */
public final class MainCanvas extends Canvas
{
    public static byte soundLevel = 0;
    /**
     * Logical screen size; many literals below are these values or their halves, 88 and 110.
     */
    public static final int SCREEN_WIDTH = 176;
    public static final int SCREEN_HEIGHT = 220;

    /**
     * Font.getFont(face, style, size) with face 0 and style 0, the system plain font; sizes 8, 0
     * and 16 are the MIDP SMALL, MEDIUM and LARGE constants. paint sets FONT_SMALL on every call.
     */
    protected static final Font FONT_SMALL = Font.getFont(0, 0, 8);
    protected static final Font FONT_MEDIUM = Font.getFont(0, 0, 0);
    protected static final Font FONT_LARGE = Font.getFont(0, 0, 16);

    /**
     * Codes for the navigation, soft and fire keys, compared directly against keyCode in
     * keyPressed and mapped to bits in keyToBit.
     */
    public static final int KEY_UP = -1;
    public static final int KEY_DOWN = -2;
    public static final int KEY_LEFT = -3;
    public static final int KEY_RIGHT = -4;
    public static final int KEY_SOFT_LEFT = -6;
    public static final int KEY_SOFT_RIGHT = -7;
    public static final int KEY_FIRE = -5;
    /**
     * Same value as KEY_RIGHT, so both names match the same key; they cannot both be case labels
     * in one switch.
     */
    public static final int KEY_RIGHT_ALT = -4;
    /**
     * Digit, star and pound codes equal the character codes Canvas reports for the keypad
     * (KEY_NUM0 is 48). keyPressed often uses the raw numbers 50, 52, 53, 54 and 56 instead of
     * these names.
     */
    public static final byte KEY_0 = 48;
    public static final byte KEY_1 = 49;
    public static final byte KEY_2 = 50;
    public static final byte KEY_3 = 51;
    public static final byte KEY_4 = 52;
    public static final byte KEY_5 = 53;
    public static final byte KEY_6 = 54;
    public static final byte KEY_7 = 55;
    public static final byte KEY_8 = 56;
    public static final byte KEY_9 = 57;
    public static final byte KEY_STAR = 42;
    public static final byte KEY_POUND = 35;

    /**
     * Screen states kept in currentState. The three negative ones are the start-up splashes,
     * played in the order -3, -2, -1 before STATE_OPENING.
     */
    protected static final byte STATE_ANIM_3 = -3;
    protected static final byte STATE_ANIM_2 = -2;
    protected static final byte STATE_ANIM_1 = -1;
    protected static final byte STATE_OPENING = 0;
    protected static final byte STATE_PROGRESS = 1;
    protected static final byte STATE_MAIN_MENU = 2;
    protected static final byte STATE_MENU_LIST = 3;
    protected static final byte STATE_STORY = 4;
    protected static final byte STATE_HELP = 5;
    protected static final byte STATE_ABOUT = 6;
    protected static final byte STATE_GAME = 7;
    protected static final byte STATE_OPTIONS = 8;
    protected static final byte STATE_PAUSED = 9;
    protected static final byte STATE_STORY_TEXT = 10;
    protected static final byte STATE_RESERVED = 11;
    protected static final byte STATE_CONFIRM = 13;
    protected static final byte STATE_STAGE_ENTER = 14;
    protected static final byte STATE_STAGE_END = 15;
    protected static final byte STATE_STAGE_RESULT = 16;
    protected static final byte STATE_CREDITS = 17;
    protected static final byte STATE_GAME_OVER = 18;
    protected static final byte STATE_SOUND_PROMPT = 19;

    /**
     * Starts at STATE_ANIM_3, so the first paint plays the first splash. previousState is whatever
     * setState last replaced; help and about return to it.
     */
    static byte currentState = -3;
    static byte previousState = -3;
    /**
     * frame is reused per state: an animation counter in most states, but the cursor in the pause
     * menu (0–3) and the option list (0–2), and the page index on the help screen. setState resets
     * it to 0.
     */
    static int frame = 0;
    /**
     * Counts paints since the last setState.
     */
    static int frameCount = 0;
    static boolean running = true;
    GameScreen2 game;
    /**
     * Set by the constructor to the most recently built canvas.
     */
    static MainCanvas instance;
    /**
     * Cursor into menuItems (0–4), wrapping in keyPressed. Because setState resets it, coming back
     * to the main menu always shows the first item.
     */
    static int menuIndex = 0;
    /**
     * When true, the highlighted row of the option list uses button style 2 instead of 1.
     */
    boolean selected = false;
    /**
     * The order of these five labels must match the menuIndex cases in keyPressed: 0 new game from
     * stage 0, 1 loadGame, 2 help, 3 about, 4 quit.
     */
    String[] menuItems = {"\u65b0\u6e38\u620f", "\u8bfb\u53d6\u8fdb\u5ea6", "\u6e38\u620f\u5e2e\u52a9", "\u6e38\u620f\u5173\u4e8e", "\u9000\u51fa\u6e38\u620f"};
    /**
     * Four labels drawn by drawMenu and chosen with frame; in keyPressed indices 0–3 resume play,
     * open help, open about and go back to the main menu.
     */
    String[] pauseMenuItems = {"\u8fd4\u56de\u6e38\u620f", "\u6e38\u620f\u5e2e\u52a9", "\u6e38\u620f\u5173\u4e8e", "\u8fd4\u56de\u83dc\u5355"};
    /**
     * Opening-scene geometry, set at frame 0 of drawRunScene and changed frame by frame there.
     */
    int posX;
    int posY;
    int clipX;
    int clipWidth;
    int iconX;
    int iconY;
    int columnCount;
    int cellSize;
    int cellStep;
    int originX;
    int baseY;
    /**
     * Story text indexed as [chapter][page]. loadStoryPage reads storyPages[chapter][pageIndex],
     * so both indices must stay in range; each chapter here holds a single page.
     */
    static String[][] storyPages = {
            {"\u6625\u5929\u7684\u65e9\u6668\uff0c\u5929\u84dd\u5982\u6d17\uff0c\u6625\u98ce\u6da4\u8361\u3002\u8fd9\u6b21\u7684\u96c7\u4e3b\u662f\u4e00\u4e2a\u5927\u4f01\u4e1a\u7684\u8001\u677f\uff0c\u8fd9\u6b21\u7684\u5355\u5b50\u5f88\u5947\u7279\uff0c\u96c7\u4e3b\u53ea\u7ed9\u4e86\u6211\u8f66\u724c\u53f7\u548c\u4e00\u4e2a\u5973\u4eba\u7684\u7167\u7247\uff0c\u8ba9\u6211\u53bb\u4e00\u4e2a\u9152\u9986\u6551\u8fd9\u4e2a\u5973\u4eba\u3002"},
            {"\u6628\u5929\u5e76\u6ca1\u6709\u89c1\u5230\u90a3\u4e2a\u5973\u4eba\uff0c\u6ca1\u60f3\u5230\u4e00\u5927\u65e9\u7684\u62a5\u7eb8\u4e0a\u5934\u7248\u51fa\u73b0\u4e86\u90a3\u4e2a\u5973\u4eba\uff0c\u62a5\u7eb8\u4e0a\u8bf4\u90a3\u5973\u4eba\u88ab\u67aa\u6740\uff0c\u5acc\u7591\u72af\u5728\u9003\uff0c\u96c7\u4e3b\u53c8\u8981\u6211\u53bb\u8ffd\u67e5\u5acc\u7591\u72af\uff0c\u4f46\u5374\u4e0d\u544a\u8bc9\u8b66\u5bdf\uff0c\u544a\u8bc9\u6211\u5acc\u7591\u72af\u7684\u8f66\u53f7\u3002\u5e94\u8be5\u5c31\u662f\u524d\u9762\u90a3\u8f86\u4e86\u3002\u8def\u4e0a\u4e0d\u597d\u89e3\u51b3\uff0c\u5148\u8ddf\u7740\u4ed6\u5427"},
            {"\u51cc\u6668\u3002\u5728\u8fd9\u5b88\u4e86\u4e00\u591c\u4e86\uff0c\u5e0c\u671b\u6628\u5929\u4ed3\u5e93\u90a3\u4e2a\u5bb6\u4f19\u6ca1\u6709\u9a97\u6211\uff0c\u6ca1\u60f3\u5230\u90a3\u4e2a\u96c7\u4e3b\u7684\u592b\u4eba\u6ca1\u6b7b\uff0c\u800c\u662f\u88ab\u4eba\u52ab\u8d70\u4e86\uff0c\u4eca\u5929\u4f1a\u88ab\u5f3a\u76d7\u5e26\u5230\u8fd9\u91cc\uff0c\u6211\u8981\u5728\u8fd9\u7528\u72d9\u5bf9\u4ed8\u4ed6\u4eec\u3002"},
            {"\u65e9\u4e0a\uff0c\u90a3\u5973\u4eba\u544a\u8bc9\u6211\u5927\u4f01\u4e1a\u7684\u8001\u677f\u4e0e\u90a3\u4e2a\u5546\u4e1a\u4f19\u4f34\u662f\u505a\u6bd2\u54c1\u4ea4\u6613\uff0c\u800c\u5979\u628a\u6bd2\u54c1\u653e\u5728\u4e86\u4e00\u4e2a\u5e9f\u5f03\u7684\u5927\u697c\u4e2d\uff0c\u81ea\u7136\u4ed6\u4eec\u4f1a\u4e92\u76f8\u731c\u7591\uff0c\u90a3\u4e2a\u5546\u4e1a\u4f19\u4f34\u4e00\u6025\u5c31\u5148\u6740\u4e86\u5927\u4f01\u4e1a\u7684\u8001\u677f\u3002\u6211\u8981\u628a\u6bd2\u54c1\u627e\u51fa\u6765\u4ea4\u7ed9\u8b66\u65b9\u3002"},
            {"\u5f00\u8f66\u7684\u662f\u96c7\u4e3b\u7684\u79d8\u4e66\uff0c\u4ece\u5979\u53e3\u4e2d\u5f97\u77e5\u96c7\u4e3b\u6709\u4e2a\u5546\u4e1a\u4f19\u4f34\uff0c\u6628\u5929\u597d\u8c61\u56e0\u4e3a\u67d0\u4e9b\u539f\u56e0\u4ed6\u4eec\u5927\u5435\u4e86\u4e00\u67b6\uff0c\u96be\u9053\u662f\u90a3\u4e2a\u5546\u4e1a\u4f19\u4f34\u6697\u4e0b\u7684\u6740\u624b\u6740\u4e86\u96c7\u4e3b\uff1f\u611f\u89c9\u8d8a\u6765\u8d8a\u6709\u610f\u601d\u4e86\uff0c\u7ee7\u7eed\u8ffd\u67e5\u4e0b\u53bb\u5427\uff0c\u8fd8\u6709\u4e00\u4e2a\u5730\u65b9\u53ef\u4ee5\u53bb\uff0c\u90a3\u5c31\u662f\u6e2f\u53e3\u7684\u4ed3\u5e93\u3002"},
            {"\u8fd9\u7bb1\u5e94\u8be5\u5c31\u662f\u6bd2\u54c1\u4e86\uff0c\u8fd8\u5dee\u90a3\u4e2a\u5927\u6bd2\u67ad\u4e86\uff0c\u5982\u679c\u6211\u731c\u7684\u6ca1\u9519\u7684\u8bdd\uff0c\u4ed6\u7684\u636e\u70b9\u5e94\u8be5\u5c31\u5728\u8fd9\u91cc\u3002"}
    };
    static final byte MAX_ROWS = 8;
    static final byte MAX_COLS = 2;
    /**
     * Typewriter state for drawStoryText: the page text, the index where the visible window
     * starts, and how many characters are revealed so far.
     */
    static String currentText;
    static int scrollStart;
    static int visibleChars;
    static byte chapter;
    static byte pageIndex;
    static int savedKey;
    /**
     * Set by keyPressed on fire or 5 in STATE_STORY_TEXT and consumed by the next drawStoryText,
     * so the page logic runs inside paint rather than in the key handler.
     */
    boolean advanceRequested;
    /**
     * Set true when story text or stage entry ends in play, and false when loading hands over to
     * the stage-entry curtain.
     */
    boolean finished;
    /**
     * Lines of the about screen, drawn one per row 20 px apart by drawAbout.
     */
    private static final String[] aboutTexts = {"\u793a\u4f8b\u516c\u53f8\u4ee3\u7406\u53d1\u884c", "\u5ba2\u670d\u7535\u8bdd\uff1a", "010-00000000", "\u5ba2\u670d\u90ae\u7bb1\uff1a", "service@staff.", "company.example"};
    /**
     * Help lines shown seven per page; the 28 entries fill exactly four pages.
     */
    static final String[] helpTexts = {"\u4fa6\u63a2\u662f\u4e00\u4e2a\u5371\u9669\u6027", "\u5f88\u9ad8\u7684\u804c\u4e1a\uff0c\u4f46\u6211\u5374", "\u4e50\u5728\u5176\u4e2d\u3002\u8fd9\u6b21\u63a5\u5230", "\u7684\u4efb\u52a1\u770b\u4f3c\u7b80\u5355\uff0c\u4f46", "\u9690\u7ea6\u85cf\u6709\u4e0d\u5bfb\u5e38\u7684\u4e8b", "\u4ef6\u3002\u4e0d\u8fc7\u65e0\u8bba\u662f\u600e\u4e48", "\u6837\u7684\u4e8b\u60c5\u6211\u90fd\u4f1a\u8c03\u67e5", "\u6e05\u695a\uff0c\u56e0\u4e3a\u6211\u76f8\u4fe1\u771f", "\u76f8\u6c38\u8fdc\u90fd\u53ea\u6709\u4e00\u4e2a...", "\u64cd\u4f5c\u8bf4\u660e", "\u65b9\u5411\u952e\u5de6/\u6570\u5b57\u952e4:", "\u5de6\u79fb", "\u65b9\u5411\u952e\u53f3/\u6570\u5b57\u952e6:", "\u53f3\u79fb", "\u65b9\u5411\u952e\u4e0a/\u6570\u5b57\u952e2:", "\u8df3\u8dc3", "\u65b9\u5411\u952e\u4e0b/\u6570\u5b57\u952e8:",
            "\u8e72\u4e0b", "\u6570\u5b57\u952e5:\u653b\u51fb", "\u8e72\u4e0b\u65f6\u6309\u65b9\u5411\u952e\u4e0b", "\u4e3a\u6ed1\u884c", "\u6570\u5b57\u952e7:\u5207\u6362\u6b66\u5668", "*\u952e:\u51cf\u8f66\u901f", "#\u952e:\u52a0\u8f66\u901f", "\u5de6\u8f6f\u952e:", "\u6682\u505c", "\u53f3\u8f6f\u952e:", "\u4e2d\u9014\u83dc\u5355"};
    /**
     * Seven matches the number of lines per help page that drawHelp draws.
     */
    final int maxRows = 7;
    /**
     * Computed by drawHelp on every paint and read by keyPressed to limit paging, so it is 0 until
     * the help screen has been drawn once.
     */
    private int helpPages;
    int pendingCount = 0;
    /**
     * Code of the most recent press, reset to 0 when the canvas is shown or hidden.
     */
    int lastKey;
    /**
     * State used while the canvas is hidden; it lies outside the -3..19 range of the other states.
     */
    protected static final byte STATE_HIDDEN = 50;
    /**
     * wasHidden stops repeated hideNotify calls from overwriting savedState, which the next key
     * press restores.
     */
    boolean wasHidden;
    byte savedState;
    /**
     * Bit set of keys currently held, one bit per key as given by keyToBit.
     */
    static int keyMask;
    static int timerA = 0;
    static int timerB = 0;

    /**
     * Requests full-screen mode, registers this object as instance and creates the single game
     * screen that the play states update and render.
     */
    public MainCanvas()
    {
        this.setFullScreenMode(true);
        instance = this;
        this.game = new GameScreen2();
    }

    /**
     * Every switch zeroes frame, menuIndex and frameCount, so each state starts its animation and
     * cursor from 0. A caller that needs another start value sets it after this call, as
     * updateStage does with frame = -1.
     */
    public static void setState(byte newState)
    {
        frame = 0;
        menuIndex = 0;
        frameCount = 0;
        previousState = currentState;
        currentState = newState;
    }

    /**
     * Shows one menu item at a time: the selected label from menuItems is centred at x 88 next to
     * a 60×23 box 58 px above the bottom, with the image, box and text on layers 8, 9 and 10 over
     * the background on layer 0.
     */
    private void drawMainMenu(int x, int y, int delay)
    {
        this.drawBackground(0);
        ImageDraw.addImageEntry(43, TileMap.cameraX, TileMap.cameraY, 20, (byte) 0, 8);
        ImageDraw.addFilledShape((byte) 1, TileMap.cameraX + 88 - 25 - 5, TileMap.cameraY + 220 - 58, 60, 23, true, 33, 0, 9);
        ImageDraw.addTextEntry((byte) 4, this.menuItems[menuIndex], TileMap.cameraX + 88, TileMap.cameraY + 220 - 58, 33, 16777215, 10);
    }

    public void drawRow(int x, int y, int row, int index)
    {
        // row picks one of three source rectangles {x, y, w, h} in image 39; a row outside 0–2
        // throws ArrayIndexOutOfBoundsException. The layer passed on is index + 5.
        ImageDraw.addImageRegionBytes(39, x, y, new byte[][]{{0, 0, 52, 33}, {52, 0, 103, 59}, {0, 59, 125, 61}}[row], 17, (byte) 0, index + 5);
    }

    /**
     * Type 0 is the plain button, 1 the highlighted one, and 2 draws only the third background
     * with no label. Each background is an 89×24 slice of image 37 at y 0, 24 or 48; the label is
     * slot row of a 14 px strip in image 35 or 36, drawn 5 px lower and one layer higher. Other
     * types draw nothing.
     */
    public void drawButton(int x, int y, int row, int type, int layer)
    {
        switch (type)
        {
            case 0:
                ImageDraw.addImageRegion(37, x, y, 0, 0, 89, 24, 17, (byte) 0, layer);
                ImageDraw.addImageRegion(35, x, y + 5, 0, 14 * row, 67, 14, 17, (byte) 0, layer + 1);
                break;
            case 1:
                ImageDraw.addImageRegion(37, x, y, 0, 24, 89, 24, 17, (byte) 0, layer);
                ImageDraw.addImageRegion(36, x, y + 5, 0, 14 * row, 67, 14, 17, (byte) 0, layer + 1);
                break;
            case 2:
                ImageDraw.addImageRegion(37, x, y, 0, 48, 89, 24, 17, (byte) 0, layer);
                break;
            default:
                break;
        }
    }

    private void drawMenu()
    {
        // Items are spaced 20 px apart from y+60, all white on layer 10001. The item at frame is
        // queued again in colour 255 on layer 10002 so it covers its white copy; frame must be 0–3
        // or the array index throws.
        ImageDraw.addFilledShape((byte) 1, TileMap.cameraX, TileMap.cameraY, SCREEN_WIDTH, SCREEN_HEIGHT, true, 20, 0, 10000);

        for (int i = 0; i < 4; ++i)
        {
            ImageDraw.addTextEntry((byte) 4, this.pauseMenuItems[i], TileMap.cameraX + 88, TileMap.cameraY + 60 + i * 20, 33, 16777215, 10001);
        }

        ImageDraw.addTextEntry((byte) 4, this.pauseMenuItems[frame], TileMap.cameraX + 88, TileMap.cameraY + 60 + 20 * frame, 33, 255, 10002);
    }

    /**
     * Fills the whole 176×220 view at the camera position on layer 0. Because the sort is stable,
     * entries queued later on layer 0 still draw over it.
     */
    public void drawBackground(int color)
    {
        ImageDraw.addFilledShape((byte) 1, TileMap.cameraX, TileMap.cameraY, SCREEN_WIDTH, SCREEN_HEIGHT, true, 20, color, 0);
    }

    /**
     * Runs for 25 frames: the label drops 5 px per frame and stays at y 110 from frame 22. On
     * frame 26 all images are released and the main menu starts.
     */
    private void drawGameEnd()
    {
        ++frame;

        if (frame > 25)
        {
            ImageDraw.clearAllImages();
            System.gc();
            setState(STATE_MAIN_MENU);
        }
        else
        {
            ImageDraw.addTextEntry((byte) 4, "\u6e38\u620f\u7ed3\u675f", 88, Math.min(frame * 5, 110), 17, 16777215, 0);
        }
    }

    /**
     * Each splash shows its image centred (anchor 3) on white, or on black for type -1, for the
     * first 14 paints. On the 15th paint it sends a key press, which releases the image and moves
     * to the next splash state.
     */
    private void drawAnimation(Graphics graphics, int type)
    {
        int imageId = 0;
        int color = 16777215;

        switch (type)
        {
            case -3:
                imageId = 41;
                break;

            case -2:
                imageId = 64;
                break;

            case -1:
                imageId = 13;
                color = 0;
                break;

            default:
                break;
        }

        ++frame;

        if (frame < 15)
        {
            this.drawBackground(color);
            ImageDraw.addImageEntry(imageId, 88, 110, 3, (byte) 0, 0);
        }
        else
        {
            // Goes through keyPressed, so timing out and a player skipping take the same path.
            this.keyPressed(KEY_0);
        }
    }

    /**
     * Plays the opening in frame-numbered phases and stops advancing at frame 54, after which it
     * only blinks a prompt until a key is pressed.
     */
    public void drawRunScene(int x, int y)
    {
        // Frame 0 sets up the scene: columnCount = 176/24 + 2 = 9 columns 24 px apart, and originX
        // = 88 - 24*9/2 + 12 = -8.
        if (frame == 0)
        {
            this.posX = x - 40;
            this.baseY = this.posY = y + 66;
            this.iconX = 40;
            this.iconY = -24;
            this.cellSize = 24;
            this.cellStep = 24;
            this.columnCount = 176 / this.cellSize + 2;
            this.originX = 88 - this.cellSize * this.columnCount / 2 + this.cellSize / 2;
        }

        // Frames 0–38 slide a 60 px clip window over image 44 to the right, 5 px per frame, as
        // posX goes from -40 to 155. Frame 39 holds still, and frames 40–43 shake posY by +5, -5,
        // +5, -5, ending where it started.
        if (frame < 44)
        {
            if (frame < 39)
            {
                // clipX is clamped to 0 and the width to the right edge, so the window shrinks
                // near the edges; for example posX 10 gives clipX 0 and width 40.
                this.clipX = Math.max(0, this.posX - 30);
                this.clipWidth = Math.min(this.posX + 30, 176) - this.clipX;
                this.posX += 5;
            }
            else if (frame != 39)
            {
                this.posY += frame % 2 == 1 ? -5 : 5;
            }
        }
        else
        {
            // From frame 44 the whole strip is shown. iconY falls 50 px per frame on frames 44–46
            // (from -24 to 126), jitters ±2 on frames 47–50 and returns to 126, and cellSize drops
            // 8 px per frame on frames 51–53 until it is 0.
            this.clipX = 0;
            this.clipWidth = 176;

            if (frame < 47)
            {
                this.iconY += 50;
            }
            else if (frame < 51)
            {
                this.iconY += frame % 2 == 1 ? -2 : 2;
            }
            else if (frame < 54)
            {
                this.cellSize -= 8;
            }
        }

        ImageDraw.addImageEntry(43, x, y, 20, (byte) 0, 0);

        for (int i = 0; i < this.columnCount; ++i)
        {
            // Each column starts half a cell left of originX + 24*i and is two cells wide, so it
            // has no width once cellSize reaches 0.
            ImageDraw.addFilledShape((byte) 1, this.originX + this.cellStep * i - this.cellSize / 2, 0, this.cellSize * 2, 220, true, 20, 0, 0);
        }

        ImageDraw.addImageRegion(44, this.clipX, this.baseY - 21, this.clipX, 0, this.clipWidth, 42, 20, (byte) 0, 0);

        if (frame > 40)
        {
            ImageDraw.addImageEntry(45, this.posX - 12, this.baseY - 12, 20, (byte) 0, 0);
        }

        if (frame == 39)
        {
            ImageDraw.addImageEntry(56, this.posX - 30, this.posY - 30, 20, (byte) 0, 0);
        }

        if (frame < 44)
        {
            ImageDraw.addImageEntry(53, this.posX - 40, this.posY - 41, 20, (byte) 0, 0);
        }
        else
        {
            ImageDraw.addImageEntry(46, this.iconX, this.iconY, 36, (byte) 0, 0);
        }

        // frame stops at 54, the value keyPressed waits for before leaving the opening. After that
        // the prompt is shown on two paints out of every four of GameMIDlet.frameCount.
        if (frame < 54)
        {
            ++frame;
        }
        else if (GameMIDlet.frameCount % 4 / 2 == 0)
        {
            ImageDraw.addTextEntry((byte) 4, "\u6309\u4efb\u610f\u952e", x + SCREEN_WIDTH / 2, y + SCREEN_HEIGHT - 40, 17, 16777215, 1);
        }
    }

    /**
     * Each paint counts itself, lets the current state queue its drawing (in STATE_GAME the game
     * is updated and rendered first), then flushes the queue once, so the final draw order follows
     * lifeTime.
     */
    protected void paint(Graphics graphics)
    {
        ++frameCount;
        graphics.setFont(FONT_SMALL);

        switch (currentState)
        {
            case STATE_GAME:
                this.game.update();
                this.game.render(graphics, true);
                break;

            // Shown after hideNotify; any key restores the saved state.
            case STATE_HIDDEN:
                this.drawBackground(0);
                ImageDraw.addTextEntry((byte) 4, "\u6765\u7535\u6682\u505c", TileMap.cameraX + SCREEN_WIDTH / 2, TileMap.cameraY + SCREEN_HEIGHT / 2 - 10, 17, 16777215, 1);
                ImageDraw.addTextEntry((byte) 4, "\u6309\u4efb\u610f\u952e\u7ee7\u7eed", TileMap.cameraX + SCREEN_WIDTH / 2, TileMap.cameraY + SCREEN_HEIGHT / 2 + 20, 17, 16777215, 1);
                break;

            case STATE_ANIM_3:
                this.drawAnimation(graphics, -3);
                break;

            case STATE_ANIM_2:
                this.drawAnimation(graphics, -2);
                break;

            case STATE_ANIM_1:
                this.drawAnimation(graphics, -1);
                break;

            case STATE_PROGRESS:
                this.drawLoading(graphics);
                break;

            case STATE_MAIN_MENU:
                this.drawMainMenu(TileMap.cameraX, TileMap.cameraY, 1000);
                break;

            case STATE_MENU_LIST:
                this.drawMenu();
                break;

            case STATE_STORY:
                this.drawPlaceholder(graphics, TileMap.cameraX, TileMap.cameraY);
                break;

            case STATE_OPENING:
                this.drawRunScene(TileMap.cameraX, TileMap.cameraY);
                break;

            case STATE_PAUSED:
                graphics.setColor(16777215);
                // Drawn straight onto Graphics with anchor 1|16, HCENTER|TOP, before the queue is
                // flushed.
                graphics.drawString("\u6682\u505c", 88, 110, 1 | 16);
                break;

            case STATE_HELP:
                this.drawHelp(graphics, TileMap.cameraX, TileMap.cameraY);
                break;

            case STATE_ABOUT:
                this.drawAbout(graphics, TileMap.cameraX, TileMap.cameraY);
                break;

            case STATE_STORY_TEXT:
                // Only render is called, not update as in STATE_GAME, with the story box queued on
                // top.
                this.game.render(graphics, true);
                this.drawStoryText(graphics, TileMap.cameraX, TileMap.cameraY);
                break;

            case STATE_STAGE_RESULT:
                this.drawStageResult(graphics);
                break;

            case STATE_OPTIONS:
                this.drawOptionList(TileMap.cameraX, TileMap.cameraY, 2000);
                break;

            case STATE_STAGE_END:
                this.updateStage(graphics);
                break;

            case STATE_STAGE_ENTER:
                this.game.render(graphics, false);
                this.drawStageEnter(graphics);
                break;

            case STATE_GAME_OVER:
                System.out.println("mvmv");
                this.drawBackground(0);
                this.drawGameEnd();
                break;

            case STATE_SOUND_PROMPT:
                this.drawSoundPrompt();
                break;

            case STATE_RESERVED:
            default:
                break;
        }

        this.flushDrawQueue(graphics);
    }

    /**
     * Handles the end of a stage: stages 0–4 play a fixed player state before moving on, and every
     * stage keeps updating the player with the camera x pinned to 0.
     */
    private void drawStageResult(Graphics graphics)
    {
        // Stages 0–4 fall through into the default branch on purpose, so the player is still
        // updated and rendered while the result pose runs.
        switch (this.game.stage)
        {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                // pendingAction is cleared on every frame, and state 21 is set only if the player
                // is not already in it, so the player's setState runs once.
                this.game.player.pendingAction = false;

                if (this.game.player.state != 21)
                {
                    this.game.player.setState((byte) 21);
                }

                // Once player.timer exceeds 25, stage 4 moves on through goToStage(7) and the
                // other stages return to play; either way input is unlocked and the player is put
                // in state 9.
                if (this.game.player.timer > 25)
                {
                    if (this.game.stage == 4)
                    {
                        this.game.goToStage(7);
                    }
                    else
                    {
                        setState(STATE_GAME);
                    }

                    Player.inputLocked = false;
                    this.game.player.setState((byte) 9);
                }

            default:
                this.game.player.onUpdate();
                TileMap.setCamera(0, TileMap.cameraY);
                this.game.render(graphics, true);
        }
    }

    /**
     * Three buttons at y 20, 44 and 68 use label rows 1, 5 and 6. frame is the cursor and must
     * match the 0–2 cases of STATE_OPTIONS in keyPressed: reload through loading, main menu, quit.
     */
    private void drawOptionList(int x, int y, int layer)
    {
        ImageDraw.addFilledShape((byte) 1, x, y, 176, 220, true, 20, 0, layer);
        int centerX = x + 88;
        int centerY = y + 110;
        byte[] rows = {1, 5, 6};

        for (int i = 0; i < rows.length; ++i)
        {
            if (frame == i)
            {
                // The highlighted button is queued on layer, one below the others on layer + 1,
                // with image 38 over it on layer + 2.
                this.drawButton(centerX, 20 + 24 * i, rows[i], this.selected ? 2 : 1, layer);
                ImageDraw.addImageEntry(38, centerX, 20 + 24 * i + 1, 17, (byte) 0, layer + 2);
            }
            else
            {
                this.drawButton(centerX, 20 + 24 * i, rows[i], 0, layer + 1);
            }
        }
    }

    private void drawLoading(Graphics graphics)
    {
        // Fixed schedule: the game switches to mode 0, 1 and 2 at frames 4, 8 and 12. At frame 17
        // loading hands over to the stage-entry curtain without drawing anything.
        switch (frame)
        {
            case 4:
                this.game.changeMode((byte) 0);
                break;

            case 8:
                this.game.changeMode((byte) 1);
                break;

            case 12:
                this.game.changeMode((byte) 2);
                break;

            case 17:
                this.finished = false;
                setState(STATE_STAGE_ENTER);
                return;
        }

        this.drawBackground(0);
        // The bar is centred, 102 px wide from 51 px left of the middle and 30 px above the
        // bottom. The fill grows 6 px per frame, so frame 16 shows 96 px inside the 99 px inner
        // box.
        int barX = TileMap.cameraX + SCREEN_WIDTH / 2 - 51;
        int barY = TileMap.cameraY + SCREEN_HEIGHT - 30;
        ImageDraw.addFilledShape((byte) 1, barX, barY, 102, 11, true, 20, 16777215, 0);
        ImageDraw.addFilledShape((byte) 1, barX + 1, barY + 1, 99, 8, false, 20, 0, 0);
        ImageDraw.addImageRegion(34, barX + 3, barY + 3, 0, 0, 6 * frame, 5, 20, (byte) 0, 0);
        ++frame;
    }

    /**
     * Resets the typewriter to the start of the chosen page with nothing revealed; chapter and
     * pageIndex must index storyPages.
     */
    static void loadStoryPage()
    {
        currentText = storyPages[chapter][pageIndex];
        scrollStart = 0;
        visibleChars = 0;
    }

    /**
     * Reveals a window of up to 16 characters, two lines of 8, one character per paint over the
     * game picture, and pages forward when fire or 5 is pressed.
     */
    public void drawStoryText(Graphics graphics, int x, int y)
    {
        if (this.advanceRequested)
        {
            this.advanceRequested = false;
            // A press has three outcomes. If the page is fully shown, it goes to the next page or
            // calls finishStory. If the window is not yet full, the rest of the window appears at
            // once. If the window is full, a new window starts at the first hidden character. For
            // a 40-character page the windows are 0–16, 16–32 and 32–40.
            int length = currentText.length();

            if (visibleChars >= length)
            {
                // This was the chapter's last page, so the story ends and play resumes.
                if (pageIndex >= storyPages[chapter].length - 1)
                {
                    this.finishStory();
                    return;
                }

                ++pageIndex;
                loadStoryPage();
            }
            else if (visibleChars < scrollStart + 16)
            {
                visibleChars = Math.min(scrollStart + 16, length);
            }
            else
            {
                scrollStart = visibleChars;
            }
        }

        // Frame anchored at the bottom edge on the same layer as the text.
        this.drawStoryFrame(x, y + SCREEN_HEIGHT, 30000);
        int lineStart = scrollStart;
        int line = 0;

        int lineEnd;

        // Draw the visible text in lines of at most 8 characters
        do
        {
            // The do-while always queues at least one entry, an empty string just after a new
            // window starts. Lines sit 18 px apart starting 44 px above the bottom.
            lineEnd = Math.min(lineStart + 8, visibleChars);
            ImageDraw.addTextEntry((byte) 4, currentText.substring(lineStart, lineEnd), x + 20, y + SCREEN_HEIGHT - 44 + 18 * line, 20, 16777215, 30000);
            lineStart = lineEnd;
            ++line;
        }
        while (lineEnd < visibleChars);

        // Adds one character per paint until the window or the text ends.
        if (visibleChars < Math.min(scrollStart + 16, currentText.length()))
        {
            ++visibleChars;
        }
    }

    /**
     * Image 65 uses anchor 36, which is Graphics BOTTOM|LEFT. The small indicator alternates
     * between source x 0 and 12 every two ticks of GameMIDlet.frameCount.
     */
    public void drawStoryFrame(int x, int y, int layer)
    {
        ImageDraw.addImageEntry(65, x, y, 36, (byte) 0, layer);
        ImageDraw.addImageRegion(25, x + 155, y - 9, 12 * (GameMIDlet.frameCount % 4 / 2), 0, 12, 13, 36, (byte) 0, layer);
    }

    /**
     * Ends story text: the new array is all false, so no earlier pressed flag carries into play,
     * and finished is set before returning to STATE_GAME.
     */
    public void finishStory()
    {
        this.game.hero.pressed = new boolean[4];
        this.finished = true;
        setState(STATE_GAME);
    }

    /**
     * Closes a stage with a curtain, then decides between the next stage, the end of the game and
     * the failure menu.
     */
    private void updateStage(Graphics graphics)
    {
        TileMap.setCamera(0, 0);

        // Closing curtain: two black bars grow 4 px per frame from both edges and reach 92 px each
        // at frame 23, meeting past the centre.
        if (frame < 24)
        {
            ImageDraw.addFilledShape((byte) 1, 0, 0, frame * 4, SCREEN_HEIGHT, true, 4 | 16, 0, 2000);
            ImageDraw.addFilledShape((byte) 1, SCREEN_WIDTH - frame * 4, 0, frame * 4, SCREEN_HEIGHT, true, 4 | 16, 0, 2000);
        }
        else
        {
            // A stage counts as passed when the player has hit points, except that stages 8 and 9
            // skip that test. Stage 8 instead needs energy above 0 and stage 9 needs timeLeft
            // above 0, unless combat.needsRedraw is set. For example, stage 8 with 0 hit points
            // and energy 5 passes and moves on to stage 3, while stage 9 with timeLeft 0 and
            // needsRedraw false fails.
            if ((this.game.player.hitPoints > 0 || this.game.stage == 8 || this.game.stage == 9) && (this.game.combat.needsRedraw || this.game.combat.energy > 0 || this.game.stage != 8) && (this.game.combat.needsRedraw || this.game.combat.timeLeft > 0 || this.game.stage != 9))
            {
                // Stage 7 is the last one; passing it ends the game.
                if (this.game.stage == 7)
                {
                    setState(STATE_GAME_OVER);
                    return;
                }

                // Fixed stage order: 0, 1, 2, 9, 10, 11, 8, 3, 4, 5, 6, 7. Stage 7, the boss, ends the
                // game above and never reaches this chain.
                if (this.game.stage == 0)
                {
                    this.game.stage = 1;
                }
                else if (this.game.stage == 1)
                {
                    this.game.stage = 2;
                }
                else if (this.game.stage == 2)
                {
                    this.game.stage = 9;
                }
                else if (this.game.stage == 9)
                {
                    this.game.stage = 10;
                }
                else if (this.game.stage == 10)
                {
                    this.game.stage = 11;
                }
                else if (this.game.stage == 11)
                {
                    this.game.stage = 8;
                }
                else if (this.game.stage == 8)
                {
                    this.game.stage = 3;
                }
                else if (this.game.stage == 3)
                {
                    this.game.stage = 4;
                }
                else if (this.game.stage == 4)
                {
                    this.game.stage = 5;
                }
                else if (this.game.stage == 5)
                {
                    this.game.stage = 6;
                }
                else if (this.game.stage == 6)
                {
                    this.game.stage = 7;
                }

                // saveGame runs with the advanced stage value already set.
                this.game.saveGame();
                setState(STATE_PROGRESS);
                // setState has just set frame to 0; -1 here plus the ++frame at the end leaves
                // loading at frame 0.
                frame = -1;
            }
            else
            {
                // On failure stage is not advanced, so the menu's first choice loads the same
                // stage again.
                setState(STATE_OPTIONS);
                return;
            }
        }

        ++frame;
    }

    /**
     * Cuts text into pieces of exactly width characters plus a shorter last piece, with no word
     * breaking; an empty string gives an empty Vector. width must be positive: with 0,
     * substring(0) leaves text unchanged and the loop never ends. For example, 20 characters at
     * width 9 give 9, 9 and 2.
     */
    public Vector wrapText(String text, int width)
    {
        Vector lines = new Vector();

        while (!text.equals(""))
        {
            if (text.length() > width)
            {
                lines.addElement(text.substring(0, width));
                text = text.substring(width);
            }
            else
            {
                lines.addElement(text);
                text = "";
            }
        }

        return lines;
    }

    /**
     * Writes lines wrapped at 9 characters straight onto Graphics and moves them up 2 px per call,
     * with frame as the scroll offset.
     */
    public void drawCredits(Graphics graphics)
    {
        this.drawBackground(0);
        graphics.setColor(16777215);
        String rawText = "\u5230\u8fd9\u91cc\u5c11\u6797\u5c0f\u548c\u5c1a\u548c\u90aa\u795e\u6218\u6597\u7684\u6545\u4e8b\u5c31\u544a\u4e00\u6bb5\u843d\u4e86\uff0c\u51e0\u5e74\u540e\u5c0f\u548c\u5c1a\u590d\u5174\u4e86\u5c11\u6797\u5bfa\uff0c\u5b8c\u6210\u4e86\u5e08\u5085\u7684\u5fc3\u613f\u3002\u4f46\u6574\u4e2a\u6545\u4e8b\u5374\u672a\u5c31\u6b64\u7ed3\u675f\uff0c\u8fd8\u6709\u66f4\u591a\u66f4\u5371\u9669\u7684\u4e8b\u4ef6\u8fce\u63a5\u7740\u8fd9\u4f4d\u5c11\u6797\u5c0f\u548c\u5c1a\u7684\u6311\u6218\u2026\u2026";
        Vector lines = this.wrapText("\u5c11\u6797\u5c0f\u548c\u5c1a\u609f\u4e50\u4e3a\u62a5\u6740\u5e08\u4e4b\u4ec7\uff0c\u51b3\u5b9a\u4e0b\u5c71\u627e\u5bfb\u5e55\u540e\u51f6\u624b\uff0c\u6700\u540e\u4e3a\u4e86\u62ef\u6551\u4e16\u754c\u5c06\u9762\u5bf9\u8ff7\u4e00\u822c\u7684\u602a\u7269\uff0c\u523a\u6fc0\u7d27\u5f20\u7684\u5192\u9669\u5373\u5c06\u5c55\u5f00..", 9);

        // Lines start at y 210 and sit 20 px apart. Once 200 - frame + lines*20 is no longer
        // positive, a left soft key is sent; with 5 lines that happens when frame reaches 300.
        if (200 - frame + lines.size() * 20 > 0)
        {
            for (int i = 0; i < lines.size(); ++i)
            {
                graphics.drawString((String) lines.elementAt(i), 88, 210 - frame + i * 20, 1 | 16);
            }

            frame += 2;
        }
        else
        {
            this.keyPressed(KEY_SOFT_LEFT);
        }

        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 30);
        graphics.fillRect(0, 190, 176, 30);
    }

    /**
     * Opens the curtain onto the new stage, then either hands the stage to goToStage or starts
     * play.
     */
    private void drawStageEnter(Graphics graphics)
    {
        if (frame < 24)
        {
            // This is the reverse of updateStage's curtain: each bar is 92 px wide at frame 0 and
            // 0 px at frame 23.
            ImageDraw.addFilledShape((byte) 1, TileMap.cameraX, TileMap.cameraY, 88 - (frame - 1) * 4, SCREEN_HEIGHT, true, 4 | 16, 0, 2000);
            ImageDraw.addFilledShape((byte) 1, TileMap.cameraX + 88 + (frame - 1) * 4, TileMap.cameraY, 88 - (frame - 1) * 4, SCREEN_HEIGHT, true, 4 | 16, 0, 2000);
        }
        else if (this.game.stage == 0)
        {
            this.game.goToStage(0);
        }
        else if (this.game.stage == 9)
        {
            this.game.goToStage(1);
        }
        else if (this.game.stage == 10)
        {
            this.game.goToStage(4);
        }
        else if (this.game.stage == 8)
        {
            this.game.goToStage(2);
        }
        else if (this.game.stage == 3)
        {
            this.game.goToStage(3);
        }
        else if (this.game.stage == 5)
        {
            this.game.goToStage(5);
        }
        else
        {
            this.finished = true;
            this.game.hero.pressed = new boolean[4];
            setState(STATE_GAME);
        }

        ++frame;
    }

    /**
     * A framed screen with a spaced title at y+20 and the about lines from y+45, all centred with
     * anchor 16|1.
     */
    private void drawAbout(Graphics graphics, int x, int y)
    {
        this.drawFrameCorners(x, y, 1);
        ImageDraw.addTextEntry((byte) 4, "\u5173      \u4e8e", x + SCREEN_WIDTH / 2, y + 20, 16 | 1, 16777215, 1);

        for (int i = 0; i < aboutTexts.length; ++i)
        {
            ImageDraw.addTextEntry((byte) 4, aboutTexts[i], x + SCREEN_WIDTH / 2, y + 45 + i * 20, 16 | 1, 16777215, 1);
        }
    }

    /**
     * Fills the screen black and puts image 47 at each corner. Anchors 20, 24, 36 and 40 equal
     * Graphics TOP|LEFT, TOP|RIGHT, BOTTOM|LEFT and BOTTOM|RIGHT, and the byte 0–3 differs per
     * corner.
     */
    public void drawFrameCorners(int x, int y, int layer)
    {
        ImageDraw.addFilledShape((byte) 1, x, y, SCREEN_WIDTH, SCREEN_HEIGHT, true, 20, 0, layer);
        ImageDraw.addImageEntry(47, x, y, 20, (byte) 0, layer);
        ImageDraw.addImageEntry(47, x + SCREEN_WIDTH, y, 24, (byte) 1, layer);
        ImageDraw.addImageEntry(47, x, y + SCREEN_HEIGHT, 36, (byte) 2, layer);
        ImageDraw.addImageEntry(47, x + SCREEN_WIDTH, y + SCREEN_HEIGHT, 40, (byte) 3, layer);
    }

    /**
     * Shows page frame of the help text, seven lines per page, with arrows to the pages on either
     * side.
     */
    private void drawHelp(Graphics graphics, int x, int y)
    {
        this.drawFrameCorners(x, y, 3000);
        // Ceiling division: (28 - 1) / 7 + 1 = 4 pages.
        this.helpPages = (helpTexts.length - 1) / 7 + 1;

        // Wraps an out-of-range page back into 0..helpPages-1; for example -1 becomes 3 and 4
        // becomes 0.
        if (frame >= this.helpPages || frame < 0)
        {
            frame = (frame + this.helpPages) % this.helpPages;
        }

        int first = frame * 7;
        ImageDraw.addTextEntry((byte) 4, "\u6e38\u620f\u5e2e\u52a9", x + SCREEN_WIDTH / 2 + 1, y + 15, 17, 16777215, 3000);

        // The second condition stops a short last page at the end of the array.
        for (int i = 0; i < 7 && first + i < helpTexts.length; ++i)
        {
            ImageDraw.addTextEntry((byte) 4, helpTexts[first + i], x + SCREEN_WIDTH / 2, y + 40 + i * 20, 17, 16777215, 3000);
        }

        // An arrow is shown only if there is a page in that direction. Anchors 24 and 20
        // right-align and left-align the two arrows on either side of the centre.
        if (frame != 0)
        {
            ImageDraw.addTextEntry((byte) 4, "<<", x + SCREEN_WIDTH / 2 - 1, y + 180, 24, 16777215, 3000);
        }

        if (frame != this.helpPages - 1)
        {
            ImageDraw.addTextEntry((byte) 4, ">>", x + SCREEN_WIDTH / 2 + 1, y + 180, 20, 16777215, 3000);
        }
    }

    public void drawPlaceholder(Graphics graphics, int x, int y)
    {
    }

    /**
     * Records the key and sets its bit in keyMask, then acts according to the state; every branch
     * returns. The codes 50, 52, 53, 54 and 56 are the digits 2, 4, 5, 6 and 8, accepted alongside
     * the arrow and fire keys.
     */
    public void keyPressed(int keyCode)
    {
        this.lastKey = keyCode;
        pressKey(this.lastKey);

        switch (currentState)
        {
            case STATE_MENU_LIST:
                switch (keyCode)
                {
                    case KEY_UP:
                    case 50:
                        // The pause-menu cursor wraps over the four items 0–3.
                        frame = frame == 0 ? 3 : frame - 1;
                        return;

                    case KEY_DOWN:
                    case 56:
                        frame = frame == 3 ? 0 : frame + 1;
                        return;

                    case KEY_SOFT_LEFT:
                        switch (frame)
                        {
                            case 0:
                                setState(STATE_GAME);
                                return;

                            case 1:
                                setState(STATE_HELP);
                                return;

                            case 2:
                                setState(STATE_ABOUT);
                                return;

                            case 3:
                                ImageDraw.clearAllImages();
                                setState(STATE_MAIN_MENU);
                                return;

                            default:
                                return;
                        }

                    case KEY_SOFT_RIGHT:
                        setState(STATE_GAME);
                        return;

                    default:
                        return;
                }

            case STATE_GAME:
                // The game sees every key first, including the soft keys that then pause play or
                // open the menu.
                this.game.keyPressed(keyCode);

                switch (keyCode)
                {
                    case KEY_SOFT_LEFT:
                        setState(STATE_PAUSED);
                        return;

                    case KEY_SOFT_RIGHT:
                        setState(STATE_MENU_LIST);
                        return;

                    default:
                        return;
                }

            // Any key during a splash skips it; each splash releases its own image before the next
            // one starts.
            case STATE_ANIM_3:
                ImageDraw.clearImage(41);
                setState(STATE_ANIM_2);
                return;

            case STATE_ANIM_2:
                ImageDraw.clearImage(64);
                setState(STATE_ANIM_1);
                return;

            case STATE_ANIM_1:
                ImageDraw.clearImage(13);
                setState(STATE_OPENING);
                return;

            case STATE_OPENING:
                // The opening ignores keys until its animation has finished at frame 54.
                if (frame >= 54)
                {
                    ImageDraw.clearAllImages();
                    System.gc();
                    setState(STATE_MAIN_MENU);
                }

            default:
                return;

            case STATE_STORY_TEXT:
                switch (keyCode)
                {
                    case KEY_FIRE:
                    case 53:
                        switch (this.lastKey)
                        {
                            case KEY_FIRE:
                            case 53:
                                // Only sets a flag; drawStoryText acts on it during the next
                                // paint.
                                this.advanceRequested = true;
                                return;

                            default:
                                return;
                        }

                    default:
                        return;
                }

            case STATE_HELP:
                switch (keyCode)
                {
                    case KEY_LEFT:
                    case 52:
                        // Paging stops at the first and last page here; helpPages comes from
                        // drawHelp.
                        if (frame > 0)
                        {
                            --frame;
                        }

                        return;

                    case KEY_RIGHT:
                    case 54:
                        if (frame < this.helpPages - 1)
                        {
                            ++frame;
                        }

                        return;

                    case KEY_SOFT_RIGHT:
                    case KEY_FIRE:
                    case 53:
                        // Returns to whichever state opened help, either the main menu or the
                        // pause menu.
                        frame = 0;
                        setState(previousState);
                        return;

                    default:
                        return;
                }

            case STATE_ABOUT:
                switch (keyCode)
                {
                    case KEY_SOFT_RIGHT:
                    case KEY_FIRE:
                        // Only the right soft key and fire leave the about screen; 5 does not.
                        setState(previousState);
                        return;

                    default:
                        return;
                }

            case STATE_MAIN_MENU:
                switch (keyCode)
                {
                    case KEY_UP:
                    case 50:
                        // Cursor wraps over the five items 0–4.
                        if (menuIndex > 0)
                        {
                            --menuIndex;
                        }
                        else
                        {
                            menuIndex = 4;
                        }

                        return;

                    case KEY_DOWN:
                    case 56:
                        if (menuIndex < 4)
                        {
                            ++menuIndex;
                        }
                        else
                        {
                            menuIndex = 0;
                        }

                        return;

                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                    case 53:
                        switch (menuIndex)
                        {
                            case 0:
                                // New game sets stage 0 and load lets loadGame run first; both
                                // then go through the loading bar.
                                this.game.stage = 0;
                                setState(STATE_PROGRESS);
                                return;

                            case 1:
                                this.game.loadGame();
                                setState(STATE_PROGRESS);
                                return;

                            case 2:
                                setState(STATE_HELP);
                                return;

                            case 3:
                                setState(STATE_ABOUT);
                                return;

                            case 4:
                                GameMIDlet.quit();
                                return;

                            default:
                                return;
                        }

                    default:
                        return;
                }

            // Right soft, left soft, fire and 5 all start the first splash; other keys do nothing.
            case STATE_SOUND_PROMPT:
                switch (this.lastKey)
                {
                    case KEY_SOFT_RIGHT:
                        setState(STATE_ANIM_3);
                        return;

                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                    case 53:
                        setState(STATE_ANIM_3);
                        return;

                    default:
                        return;
                }

            case STATE_HIDDEN:
                // Assigned directly instead of through setState, so frame, menuIndex and
                // previousState survive the interruption.
                currentState = this.savedState;
                this.wasHidden = false;
                return;

            case STATE_OPTIONS:
                switch (keyCode)
                {
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                    case 53:
                        // frame is the option cursor: 0 loads the current stage again through the
                        // loading bar, 1 frees all images and returns to the main menu, 2 quits.
                        switch (frame)
                        {
                            case 0:
                                setState(STATE_PROGRESS);
                                return;

                            case 1:
                                ImageDraw.clearAllImages();
                                System.gc();
                                setState(STATE_MAIN_MENU);
                                return;

                            case 2:
                                GameMIDlet.quit();
                                return;
                        }

                    case KEY_SOFT_RIGHT:
                    default:
                        return;

                    case KEY_UP:
                    case 50:
                        // The cursor wraps over 0–2: up from 0 goes to 2 and down from 2 goes to
                        // 0.
                        frame = frame - 1 <= -1 ? 2 : frame - 1;
                        return;

                    case KEY_DOWN:
                    case 56:
                        frame = frame + 1 >= 3 ? 0 : frame + 1;
                        return;
                }

            case STATE_PAUSED:
                switch (keyCode)
                {
                    case KEY_SOFT_LEFT:
                        // Resumes with a fresh, all-false pressed array.
                        this.game.hero.pressed = new boolean[4];
                        setState(STATE_GAME);
                        return;

                    default:
                        return;
                }
        }
    }

    /**
     * Clears the key's bit. Only STATE_GAME forwards the release to the game, so a release in any
     * other state changes only keyMask.
     */
    public void keyReleased(int keyCode)
    {
        releaseKey(keyCode);
        switch (currentState)
        {
            case STATE_GAME:
                this.game.keyReleased(keyCode);
        }
    }

    /**
     * historyIndices holds entry ids and lifeTime is looked up by id. After drawing in sorted
     * order the count is reset, so each paint starts with an empty queue.
     */
    private void flushDrawQueue(Graphics graphics)
    {
        this.sortDrawQueue();

        for (int i = 0; i < ImageDraw.historyCount; ++i)
        {
            ImageDraw.drawEntry(graphics, ImageDraw.historyIndices[i]);
        }

        ImageDraw.historyCount = 0;
    }

    // Insertion sort of the queued draw entries by their ImageDraw.lifeTime value
    private void sortDrawQueue()
    {
        // Entries with a lower lifeTime move earlier and are drawn first, so they end up
        // underneath; the strict < keeps equal values in the order they were queued. For example,
        // lifeTimes 10, 0, 5 become 0, 5, 10 after two insertions.
        int insertIndex = 0;

        for (int i = 1; i < ImageDraw.historyCount; ++i)
        {
            if (ImageDraw.lifeTime[ImageDraw.historyIndices[i]] < ImageDraw.lifeTime[ImageDraw.historyIndices[i - 1]])
            {
                // insertIndex holds the id being moved while larger entries shift one slot to the
                // right.
                insertIndex = ImageDraw.historyIndices[i];
                int j = i - 1;

                do
                {
                    ImageDraw.historyIndices[j + 1] = ImageDraw.historyIndices[j];
                }
                while (--j >= 0 && ImageDraw.lifeTime[insertIndex] < ImageDraw.lifeTime[ImageDraw.historyIndices[j]]);

                ImageDraw.historyIndices[j + 1] = insertIndex;
            }
        }
    }

    /**
     * Forgets the last key so nothing from before the canvas was shown counts as the most recent
     * press.
     */
    public void showNotify()
    {
        this.lastKey = 0;
    }

    /**
     * Only the first hide after a resume saves the state; otherwise a second hide before any key
     * press would store STATE_HIDDEN and lose the real state. For example, when hidden during
     * STATE_GAME, savedState stays 7 until a key press restores it.
     */
    public void hideNotify()
    {
        this.lastKey = 0;

        if (!this.wasHidden)
        {
            this.savedState = currentState;
        }

        this.wasHidden = true;
        currentState = STATE_HIDDEN;
    }

    // Maps a key code to its bit in keyMask
    public static int keyToBit(int keyCode)
    {
        // Each mapped key gets its own power of two: directions 1, 2, 4 and 8, soft keys 16 and
        // 32, fire 64, and the digits 48–57 as 128 << (code - 48), up to 65536 for 9. Star, pound
        // and any other code give 0, so they never appear in keyMask.
        switch (keyCode)
        {
            case -7:
                return 32;
            case -6:
                return 16;
            case -5:
                return 64;
            case -4:
                return 8;
            case -3:
                return 4;
            case -2:
                return 2;
            case -1:
                return 1;
            case 48:
                return 128;
            case 49:
                return 256;
            case 50:
                return 512;
            case 51:
                return 1024;
            case 52:
                return 2048;
            case 53:
                return 4096;
            case 54:
                return 8192;
            case 55:
                return 16384;
            case 56:
                return 32768;
            case 57:
                return 65536;
            default:
                return 0;
        }
    }

    /**
     * False for any key without a bit, and true for a key that has been pressed and not yet
     * released.
     */
    public static boolean isKeyDown(int keyCode)
    {
        return (keyMask & keyToBit(keyCode)) != 0;
    }

    /**
     * Pressing a key that is already held leaves the mask unchanged.
     */
    public static void pressKey(int keyCode)
    {
        keyMask |= keyToBit(keyCode);
    }

    /**
     * Releasing a key that is not held leaves the mask unchanged.
     */
    public static void releaseKey(int keyCode)
    {
        keyMask &= ~ keyToBit(keyCode);
    }

    /**
     * Draws the question with an image above it, and two answer labels in the bottom-left and
     * bottom-right corners with anchors 36 and 40 at y 214; the answer is handled in the
     * STATE_SOUND_PROMPT branch of keyPressed.
     */
    private void drawSoundPrompt()
    {
        this.drawBackground(0);
        ImageDraw.addImageEntry(63, 75, 133, 20, (byte) 0, 10);
        ImageDraw.addTextEntry((byte) 4, "\u5f00\u542f\u58f0\u97f3\uff1f", SCREEN_WIDTH / 2, 169, 17, 16777215, 10);
        ImageDraw.addTextEntry((byte) 4, "\u662f", 10, 214, 36, 16777215, 10);
        ImageDraw.addTextEntry((byte) 4, "\u5426", 166, 214, 40, 16777215, 10);
    }
}
