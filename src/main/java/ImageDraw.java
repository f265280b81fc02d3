/*
 * Lazily loads and caches PNG images by index, loads two rows of map images, and keeps a 300-slot
 * ring of deferred draw commands stored across parallel arrays. The add methods cull an entry
 * against the camera-relative 176x220 screen through isOnScreen, fill the slot at writeIndex, then
 * call recordWriteIndex to log the slot and advance the ring. drawEntry later replays one slot by
 * its kind, turning world coordinates into screen coordinates with TileMap.cameraX and cameraY.
 * Image slots hold an image id: ids of 100 and up resolve through the map grid, smaller ones
 * through the cache. Collision helpers and small bit and byte utilities treat y as the bottom edge
 * of a box.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageDraw
{
    /**
     * Single shared generator behind randomBelow.
     */
    public static Random random = new Random();

    // Note: the result may be negative, since nextInt() can be negative
    public static int randomBelow(final int bound) {
        // The modulus is bound + 1, so for bound 5 the result falls in -5..5.
        return random.nextInt() % (bound + 1);
    }
    /**
     * Matches the divisor of 100 that getMapImage uses to split an id into row and column.
     */
    public static final int imageRowSize = 100;
    /**
     * An entry's position is the index used by getCachedImage, and the name maps to the resource
     * /images/<name>.png.
     */
    public static final String[] imageNames = new String[] { "aim", "bi", "blood", "board", "bombEff", "boss2Shot", "bossShot", "car1", "car2", "car3", "car4", "car5", "car6", "cp", "da", "door1", "door1Frame", "door2", "door2Frame", "enemy_0", "enemy_1", "enemy_2", "enemy_3", "enemy_4", "extra", "five", "flack", "flackShot", "gold", "head", "hp", "key", "limit", "line", "loading", "menu1", "menu2", "menu3", "menu4", "menu5", "missile", "monternet", "music", "open", "open2", "open3", "openchar", "openDeck", "plane", "road1", "role", "sa", "shot", "shot_aim", "shot_aim2", "shot_bg", "shot_dead", "shot_enemy1", "shot_enemy2", "shot_fire", "shot_hit", "shot_interface", "shot_time", "sound", "sp", "talk", "trap0", "ui", "uiNum", "w1", "w2", "w3", "wepIcon", "buff" };
    /**
     * These constants number the imageNames entries in order, from 0 for the first name to 73 for
     * the last.
     */
    public static final byte spriteType0 = 0;
    public static final byte spriteType1 = 1;
    public static final byte spriteType2 = 2;
    public static final byte spriteType3 = 3;
    public static final byte spriteType4 = 4;
    public static final byte spriteType5 = 5;
    public static final byte spriteType6 = 6;
    public static final byte spriteType7 = 7;
    public static final byte spriteType8 = 8;
    public static final byte spriteType9 = 9;
    public static final byte spriteType10 = 10;
    public static final byte spriteType11 = 11;
    public static final byte spriteType12 = 12;
    public static final byte spriteType13 = 13;
    public static final byte spriteType14 = 14;
    public static final byte spriteType15 = 15;
    public static final byte spriteType16 = 16;
    public static final byte spriteType17 = 17;
    public static final byte spriteType18 = 18;
    public static final byte spriteType19 = 19;
    public static final byte spriteType20 = 20;
    public static final byte spriteType21 = 21;
    public static final byte spriteType22 = 22;
    public static final byte spriteType23 = 23;
    public static final byte spriteType24 = 24;
    public static final byte spriteType25 = 25;
    public static final byte spriteType26 = 26;
    public static final byte spriteType27 = 27;
    public static final byte spriteType28 = 28;
    public static final byte spriteType29 = 29;
    public static final byte spriteType30 = 30;
    public static final byte spriteType31 = 31;
    public static final byte spriteType32 = 32;
    public static final byte spriteType33 = 33;
    public static final byte spriteType34 = 34;
    public static final byte spriteType35 = 35;
    public static final byte spriteType36 = 36;
    public static final byte spriteType37 = 37;
    public static final byte spriteType38 = 38;
    public static final byte spriteType39 = 39;
    public static final byte spriteType40 = 40;
    public static final byte spriteType41 = 41;
    public static final byte spriteType42 = 42;
    public static final byte spriteType43 = 43;
    public static final byte spriteType44 = 44;
    public static final byte spriteType45 = 45;
    public static final byte spriteType46 = 46;
    public static final byte spriteType47 = 47;
    public static final byte spriteType48 = 48;
    public static final byte spriteType49 = 49;
    public static final byte spriteType50 = 50;
    public static final byte spriteType51 = 51;
    public static final byte spriteType52 = 52;
    public static final byte spriteType53 = 53;
    public static final byte spriteType54 = 54;
    public static final byte spriteType55 = 55;
    public static final byte spriteType56 = 56;
    public static final byte spriteType57 = 57;
    public static final byte spriteType58 = 58;
    public static final byte spriteType59 = 59;
    public static final byte spriteType60 = 60;
    public static final byte spriteType61 = 61;
    public static final byte spriteType62 = 62;
    public static final byte spriteType63 = 63;
    public static final byte spriteType64 = 64;
    public static final byte spriteType65 = 65;
    public static final byte spriteType66 = 66;
    public static final byte spriteType67 = 67;
    public static final byte spriteType68 = 68;
    public static final byte spriteType69 = 69;
    public static final byte spriteType70 = 70;
    public static final byte spriteType71 = 71;
    public static final byte spriteType72 = 72;
    public static final byte spriteType73 = 73;
    /**
     * Graphics LEFT (4) | TOP (16) gives 20, and BOTTOM (32) | LEFT (4) gives 36; these are the
     * only two anchors that isOnScreen tests.
     */
    public static final int anchorTopLeft = 4 | 16;
    public static final int anchorBottomLeft = 32 | 4;
    /**
     * One slot per imageNames entry, null until getCachedImage first fills it and again after
     * clearImage.
     */
    private static Image[] imageCache = new Image[imageNames.length];
    /**
     * Two rows filled by loadMapImages with slot 0 or 1, then read by getMapImage using row = id /
     * 100.
     */
    private static Image[][] mapImageGrid = new Image[2][];
    public static final byte frameMode0 = 0;
    public static final byte frameMode1 = 1;
    public static final byte frameMode2 = 2;
    public static final byte frameMode3 = 3;
    public static final byte drawMode0 = 0;
    public static final byte drawMode1 = 1;
    public static final byte drawMode2 = 2;
    public static final byte drawMode3 = 3;
    public static final byte drawMode4 = 4;
    public static final byte drawMode5 = 5;
    public static final int bufferSize = 300;
    /**
     * Next ring slot to overwrite; recordWriteIndex wraps it from 299 back to 0.
     */
    static int writeIndex = 0;
    /**
     * Slot numbers in the order entries were added, written at historyCount.
     */
    public static int[] historyIndices = new int[300];
    /**
     * Incremented once per recorded entry, and used as the next write position in historyIndices.
     */
    public static short historyCount = 0;
    /**
     * Slot i across all these arrays describes one draw command; which fields matter depends on
     * kind[i].
     */
    static short[] srcX = new short[300];
    static short[] srcY = new short[300];
    static short[] srcWidth = new short[300];
    static short[] srcHeight = new short[300];
    static short[] posX = new short[300];
    static short[] posY = new short[300];
    static short[] width = new short[300];
    static short[] height = new short[300];
    static short[] arcWidth = new short[300];
    static short[] arcHeight = new short[300];
    /**
     * Each add method stores it; drawEntry does not read it.
     */
    static short[] lifeTime = new short[300];
    static short[] imageId = new short[300];
    static int[] anchorMode = new int[300];
    static byte[] flipMode = new byte[300];
    static boolean[] filled = new boolean[300];
    static int[] color = new int[300];
    static String[] text = new String[300];
    /**
     * drawEntry handles 0 as a rounded rectangle, 1 as a rectangle, 2 as an arc, 4 as text and 5
     * as an image region.
     */
    static byte[] kind = new byte[300];
    public static final byte cornerStyle15 = 15;
    public static final byte cornerStyle14 = 14;
    public static final byte cornerStyle13 = 13;
    public static final byte cornerStyle12 = 12;
    public static final byte cornerStyle11 = 11;
    public static final byte cornerStyle10 = 10;
    public static final byte cornerStyle9 = 9;

    /**
     * Returns its argument unchanged.
     */
    public static Image passThroughImage(final Image image) {
        return image;
    }

    /**
     * Loads an image on first request and returns the cached one on later calls.
     */
    public static Image getCachedImage(final int index) {
        Image image = ImageDraw.imageCache[index];
        if (image == null) {
            // Index 73 is taken from GameScreen.overlayImage rather than a file; if that is null
            // at the time, the slot stays null and the next call tries again.
            if (index == 73) {
                ImageDraw.imageCache[index] = GameScreen.overlayImage;
            }
            else {
                // loadImage returns null on failure, so a missing file is retried on every call.
                ImageDraw.imageCache[index] = loadImage(ImageDraw.imageNames[index]);
            }
            image = ImageDraw.imageCache[index];
        }
        return image;
    }

    /**
     * Replaces map row slot with /images/map/<name>.png files, where column i holds names[i], so
     * with slot 1 names[5] later answers to id 105. A file that fails with IOException leaves its
     * column null while the rest still load. The return value is null; the images are read back
     * through getMapImage.
     */
    public static Image[] loadMapImages(final String[] names, final int slot) {
        // Drops the old row first so its images are no longer referenced while the new array is
        // allocated.
        ImageDraw.mapImageGrid[slot] = null;
        ImageDraw.mapImageGrid[slot] = new Image[names.length];
        for (int i = 0; i < names.length; ++i) {
            try {
                ImageDraw.mapImageGrid[slot][i] = Image.createImage("/images/map/" + names[i] + ".png");
            }
            catch (IOException ex) {}
        }
        return null;
    }

    /**
     * Creates a mutable image that can be drawn into through getGraphics.
     */
    public static Image createBlankImage(final int imageWidth, final int imageHeight) {
        return Image.createImage(imageWidth, imageHeight);
    }

    /**
     * Any exception, not only a missing resource, prints the name and stack trace and yields null,
     * which callers must expect.
     */
    public static Image loadImage(final String name) {
        try {
            return Image.createImage("/images/" + name + ".png");
        }
        catch (Exception ex) {
            System.out.println(name);
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Frees the slot; the next getCachedImage call for this index reloads it.
     */
    public static void clearImage(final int index) {
        ImageDraw.imageCache[index] = null;
    }

    /**
     * Empties every cache slot; map rows are untouched.
     */
    public static void clearAllImages() {
        for (int i = 0; i < ImageDraw.imageCache.length; ++i) {
            clearImage(i);
        }
    }

    /**
     * Reads a byte as 0..255, so -1 becomes 255 and 127 stays 127.
     */
    public static int unsignedValue(final byte value) {
        return (value < 0) ? (value + 256) : value;
    }

    /**
     * For bits 0x0004 and bit 2 the shifted value ends in 1, giving true; bit 15 of a negative
     * short also reads as 1 after sign extension.
     */
    public static boolean testBit(final short bits, final byte bit) {
        return ((bits >> bit & 0x1) == 0x1);
    }

    /**
     * Unlike the shape and image adds, there is no visibility test, so text is always recorded;
     * the anchor is later passed straight to drawString.
     */
    public static void addTextEntry(final byte type, final String str, final int x, final int y, final int anchor, final int rgb, final int life) {
        ImageDraw.text[ImageDraw.writeIndex] = str;
        ImageDraw.kind[ImageDraw.writeIndex] = type;
        ImageDraw.posX[ImageDraw.writeIndex] = (short)x;
        ImageDraw.posY[ImageDraw.writeIndex] = (short)y;
        ImageDraw.anchorMode[ImageDraw.writeIndex] = anchor;
        ImageDraw.color[ImageDraw.writeIndex] = rgb;
        ImageDraw.lifeTime[ImageDraw.writeIndex] = (short)life;
        // Must come after the field writes, because it advances writeIndex and later writes would
        // land in the next slot.
        recordWriteIndex();
    }

    /**
     * Used for kinds 0 and 2; for an arc (kind 2), arcW and arcH reach drawArc as the start angle
     * and arc angle in degrees.
     */
    public static void addBoundedShape(final byte type, final int x, final int y, final int w, final int h, final int arcW, final int arcH, final boolean fill, final int anchor, final int rgb, final int life) {
        // An off-screen entry uses no slot and adds nothing to the history.
        if (isOnScreen(x, y, w, h, anchor)) {
            ImageDraw.kind[ImageDraw.writeIndex] = type;
            ImageDraw.posX[ImageDraw.writeIndex] = (short)x;
            ImageDraw.posY[ImageDraw.writeIndex] = (short)y;
            ImageDraw.width[ImageDraw.writeIndex] = (short)w;
            ImageDraw.height[ImageDraw.writeIndex] = (short)h;
            ImageDraw.arcWidth[ImageDraw.writeIndex] = (short)arcW;
            ImageDraw.arcHeight[ImageDraw.writeIndex] = (short)arcH;
            ImageDraw.filled[ImageDraw.writeIndex] = fill;
            ImageDraw.anchorMode[ImageDraw.writeIndex] = anchor;
            ImageDraw.color[ImageDraw.writeIndex] = rgb;
            ImageDraw.lifeTime[ImageDraw.writeIndex] = (short)life;
            recordWriteIndex();
        }
    }

    /**
     * Records without the isOnScreen test and writes only kind, position, size, anchor, colour and
     * life.
     */
    public static void addSimpleShape(final byte type, final int x, final int y, final int w, final int h, final int anchor, final int rgb, final int life) {
        ImageDraw.kind[ImageDraw.writeIndex] = type;
        ImageDraw.posX[ImageDraw.writeIndex] = (short)x;
        ImageDraw.posY[ImageDraw.writeIndex] = (short)y;
        ImageDraw.width[ImageDraw.writeIndex] = (short)w;
        ImageDraw.height[ImageDraw.writeIndex] = (short)h;
        ImageDraw.anchorMode[ImageDraw.writeIndex] = anchor;
        ImageDraw.color[ImageDraw.writeIndex] = rgb;
        ImageDraw.lifeTime[ImageDraw.writeIndex] = (short)life;
        recordWriteIndex();
    }

    /**
     * Like addBoundedShape but without arc values, for kind 1 rectangles that drawEntry fills or
     * outlines by fill.
     */
    public static void addFilledShape(final byte type, final int x, final int y, final int w, final int h, final boolean fill, final int anchor, final int rgb, final int life) {
        if (isOnScreen(x, y, w, h, anchor)) {
            ImageDraw.kind[ImageDraw.writeIndex] = type;
            ImageDraw.posX[ImageDraw.writeIndex] = (short)x;
            ImageDraw.posY[ImageDraw.writeIndex] = (short)y;
            ImageDraw.width[ImageDraw.writeIndex] = (short)w;
            ImageDraw.height[ImageDraw.writeIndex] = (short)h;
            ImageDraw.anchorMode[ImageDraw.writeIndex] = anchor;
            ImageDraw.color[ImageDraw.writeIndex] = rgb;
            ImageDraw.filled[ImageDraw.writeIndex] = fill;
            ImageDraw.lifeTime[ImageDraw.writeIndex] = (short)life;
            recordWriteIndex();
        }
    }

    /**
     * Records the whole image: the source origin is 0,0 and its size is the image's own size;
     * repeated getCachedImage calls hit the cache after the first load.
     */
    public static void addImageEntry(final int imageIndex, final int x, final int y, final int anchor, final byte flip, final int life) {
        if (isOnScreen(x, y, getCachedImage(imageIndex).getWidth(), getCachedImage(imageIndex).getHeight(), anchor)) {
            ImageDraw.imageId[ImageDraw.writeIndex] = (short)imageIndex;
            ImageDraw.posX[ImageDraw.writeIndex] = (short)x;
            ImageDraw.posY[ImageDraw.writeIndex] = (short)y;
            ImageDraw.srcX[ImageDraw.writeIndex] = 0;
            ImageDraw.srcY[ImageDraw.writeIndex] = 0;
            ImageDraw.srcWidth[ImageDraw.writeIndex] = (short)getCachedImage(imageIndex).getWidth();
            ImageDraw.srcHeight[ImageDraw.writeIndex] = (short)getCachedImage(imageIndex).getHeight();
            ImageDraw.anchorMode[ImageDraw.writeIndex] = anchor;
            ImageDraw.flipMode[ImageDraw.writeIndex] = flip;
            ImageDraw.lifeTime[ImageDraw.writeIndex] = (short)life;
            // Kind 5 makes drawEntry draw the slot through drawSpriteRegion.
            ImageDraw.kind[ImageDraw.writeIndex] = 5;
            recordWriteIndex();
        }
    }

    /**
     * Records a sub-rectangle of the image; the cull uses the region size, not the full image.
     */
    public static void addImageRegion(final int imageIndex, final int x, final int y, final int regionX, final int regionY, final int regionWidth, final int regionHeight, final int anchor, final byte flip, final int life) {
        if (isOnScreen(x, y, regionWidth, regionHeight, anchor)) {
            ImageDraw.imageId[ImageDraw.writeIndex] = (short)imageIndex;
            ImageDraw.posX[ImageDraw.writeIndex] = (short)x;
            ImageDraw.posY[ImageDraw.writeIndex] = (short)y;
            ImageDraw.srcX[ImageDraw.writeIndex] = (short)regionX;
            ImageDraw.srcY[ImageDraw.writeIndex] = (short)regionY;
            ImageDraw.srcWidth[ImageDraw.writeIndex] = (short)regionWidth;
            ImageDraw.srcHeight[ImageDraw.writeIndex] = (short)regionHeight;
            ImageDraw.anchorMode[ImageDraw.writeIndex] = anchor;
            ImageDraw.flipMode[ImageDraw.writeIndex] = flip;
            ImageDraw.lifeTime[ImageDraw.writeIndex] = (short)life;
            ImageDraw.kind[ImageDraw.writeIndex] = 5;
            recordWriteIndex();
        }
    }

    /**
     * region holds source x, y, width and height at indices 0..3, and width and height drive the
     * cull.
     */
    public static void addImageRegionBytes(final int imageIndex, final int x, final int y, final byte[] region, final int anchor, final byte flip, final int life) {
        if (isOnScreen(x, y, region[2], region[3], anchor)) {
            ImageDraw.imageId[ImageDraw.writeIndex] = (short)imageIndex;
            ImageDraw.posX[ImageDraw.writeIndex] = (short)x;
            ImageDraw.posY[ImageDraw.writeIndex] = (short)y;
            ImageDraw.srcX[ImageDraw.writeIndex] = region[0];
            ImageDraw.srcY[ImageDraw.writeIndex] = region[1];
            ImageDraw.srcWidth[ImageDraw.writeIndex] = region[2];
            ImageDraw.srcHeight[ImageDraw.writeIndex] = region[3];
            ImageDraw.anchorMode[ImageDraw.writeIndex] = anchor;
            ImageDraw.flipMode[ImageDraw.writeIndex] = flip;
            ImageDraw.lifeTime[ImageDraw.writeIndex] = (short)life;
            ImageDraw.kind[ImageDraw.writeIndex] = 5;
            recordWriteIndex();
        }
    }

    /**
     * Same as addImageRegionBytes with a short array in the {x, y, width, height} layout.
     */
    public static void addImageRegionShorts(final int imageIndex, final int x, final int y, final short[] region, final int anchor, final byte flip, final int life) {
        if (isOnScreen(x, y, region[2], region[3], anchor)) {
            ImageDraw.imageId[ImageDraw.writeIndex] = (short)imageIndex;
            ImageDraw.posX[ImageDraw.writeIndex] = (short)x;
            ImageDraw.posY[ImageDraw.writeIndex] = (short)y;
            ImageDraw.srcX[ImageDraw.writeIndex] = region[0];
            ImageDraw.srcY[ImageDraw.writeIndex] = region[1];
            ImageDraw.srcWidth[ImageDraw.writeIndex] = region[2];
            ImageDraw.srcHeight[ImageDraw.writeIndex] = region[3];
            ImageDraw.anchorMode[ImageDraw.writeIndex] = anchor;
            ImageDraw.flipMode[ImageDraw.writeIndex] = flip;
            ImageDraw.lifeTime[ImageDraw.writeIndex] = (short)life;
            ImageDraw.kind[ImageDraw.writeIndex] = 5;
            recordWriteIndex();
        }
    }

    /**
     * Same layout as int values, each narrowed to short when stored.
     */
    public static void addImageRegionInts(final int imageIndex, final int x, final int y, final int[] region, final int anchor, final byte flip, final int life) {
        if (isOnScreen(x, y, region[2], region[3], anchor)) {
            ImageDraw.imageId[ImageDraw.writeIndex] = (short)imageIndex;
            ImageDraw.posX[ImageDraw.writeIndex] = (short)x;
            ImageDraw.posY[ImageDraw.writeIndex] = (short)y;
            ImageDraw.srcX[ImageDraw.writeIndex] = (short)region[0];
            ImageDraw.srcY[ImageDraw.writeIndex] = (short)region[1];
            ImageDraw.srcWidth[ImageDraw.writeIndex] = (short)region[2];
            ImageDraw.srcHeight[ImageDraw.writeIndex] = (short)region[3];
            ImageDraw.anchorMode[ImageDraw.writeIndex] = anchor;
            ImageDraw.flipMode[ImageDraw.writeIndex] = flip;
            ImageDraw.lifeTime[ImageDraw.writeIndex] = (short)life;
            ImageDraw.kind[ImageDraw.writeIndex] = 5;
            recordWriteIndex();
        }
    }

    // Map image ids encode the grid row in the hundreds and the column in the rest
    public static Image getMapImage(final int id) {
        // For id 105, row is 1 and column is 5.
        final int row = id / 100;
        final int column = id % 100;
        return ImageDraw.mapImageGrid[row][column];
    }

    /**
     * Draws part of a given image with the same flip mapping and bounds handling as
     * drawSpriteRegion.
     */
    public static void drawImageRegion(final Graphics graphics, final Image image, final int x, final int y, final int regionX, final int regionY, int regionWidth, int regionHeight, final int anchor, final int flip) {
        int transform = 0;
        // Maps flip codes to Sprite transforms: 1 becomes TRANS_MIRROR (2), 2 becomes
        // TRANS_MIRROR_ROT180 (1, an upside-down mirror), 3 becomes TRANS_ROT180 (3), and anything
        // else stays TRANS_NONE.
        switch (flip) {
            case 1: {
                transform = 2;
                break;
            }
            case 2: {
                transform = 1;
                break;
            }
            case 3: {
                transform = 3;
                break;
            }
        }
        // drawRegion throws IllegalArgumentException for a region outside the image, so empty or
        // negative regions are skipped rather than passed on.
        if (regionWidth <= 0 || regionHeight <= 0 || regionX < 0 || regionY < 0) {
            return;
        }
        // Clips an oversize region to the image: with width 64, regionX 50 and regionWidth 30, the
        // width becomes 14.
        if (regionX + regionWidth > image.getWidth()) {
            regionWidth = image.getWidth() - regionX;
        }
        if (regionY + regionHeight > image.getHeight()) {
            regionHeight = image.getHeight() - regionY;
        }
        graphics.drawRegion(image, regionX, regionY, regionWidth, regionHeight, transform, x, y, anchor);
    }

    /**
     * Resolves the image from an id before drawing it, so queued entries can store a short id
     * instead of an Image reference.
     */
    public static void drawSpriteRegion(final Graphics graphics, final int imageIndex, final int x, final int y, final int regionX, final int regionY, int regionWidth, int regionHeight, final int anchor, final int flip) {
        // Ids of 100 and up go to the map grid, such as 105 giving row 1, column 5; lower ids go
        // to the image cache.
        final Image image = (imageIndex >= 100) ? getMapImage(imageIndex) : getCachedImage(imageIndex);
        int transform = 0;
        switch (flip) {
            case 1: {
                transform = 2;
                break;
            }
            case 2: {
                transform = 1;
                break;
            }
            case 3: {
                transform = 3;
                break;
            }
        }
        // Same guard and clipping as drawImageRegion, since drawRegion rejects regions outside the
        // image.
        if (regionWidth <= 0 || regionHeight <= 0 || regionX < 0 || regionY < 0) {
            return;
        }
        if (regionX + regionWidth > image.getWidth()) {
            regionWidth = image.getWidth() - regionX;
        }
        if (regionY + regionHeight > image.getHeight()) {
            regionHeight = image.getHeight() - regionY;
        }
        graphics.drawRegion(image, regionX, regionY, regionWidth, regionHeight, transform, x, y, anchor);
    }

    // Checks against the 176x220 screen; anchors other than 20 and 36 always count as visible
    public static final boolean isOnScreen(final int x, final int y, final int w, final int h, final int anchor) {
        // With cameraX 0 and anchor 20, an object at x = -10 with w = 10 gives -10 <= -10 and is
        // culled, while x = -9 is kept.
        switch (anchor) {
            case 36: {
                if (x - TileMap.cameraX <= -w || x - TileMap.cameraX >= 176 || y - TileMap.cameraY <= 0 || y - TileMap.cameraY >= 220 + h) {
                    return false;
                }
                break;
            }
            case 20: {
                // For top-left anchoring the box spans y to y + h, so it is hidden once its top
                // reaches 220 or its bottom rises to 0 or above.
                if (x - TileMap.cameraX <= -w || x - TileMap.cameraX >= 176 || y - TileMap.cameraY <= -h || y - TileMap.cameraY >= 220) {
                    return false;
                }
                break;
            }
        }
        return true;
    }

    // y is the bottom edge of each rectangle
    public static boolean rectsOverlap(final int x1, final int y1, final int w1, final int h1, final int x2, final int y2, final int w2, final int h2) {
        // The comparisons are inclusive, so boxes that only touch count as overlapping: x1 = 0 and
        // w1 = 10 against x2 = 10 passes 10 <= 10.
        final int top1 = y1 - h1;
        final int top2 = y2 - h2;
        return x1 <= x2 + w2 && x2 <= x1 + w1 && top1 <= top2 + h2 && top2 <= top1 + h1;
    }

    // Tests whether a point lies inside a rectangle whose y is its bottom edge
    public static boolean pointInRect(final int pointX, final int pointY, final int rectX, final int rectY, final int rectWidth, final int rectHeight) {
        // Left and top edges are inclusive, right and bottom exclusive: x = 0, w = 10, y = 50, h =
        // 20 give top 30, and the points inside are x 0..9 and y 30..49.
        final int rectTop = rectY - rectHeight;
        return pointX < rectX + rectWidth && rectX <= pointX && pointY < rectTop + rectHeight && rectTop <= pointY;
    }

    /**
     * Treats each object's posX and posY as the bottom-left corner of its body box.
     */
    public static boolean objectsOverlap(final GameObject gameObject, final GameObject gameObject2) {
        return rectsOverlap(gameObject.posX, gameObject.posY, gameObject.bodyWidth, gameObject.bodyHeight, gameObject2.posX, gameObject2.posY, gameObject2.bodyWidth, gameObject2.bodyHeight);
    }

    /**
     * Sets the colour before drawing because drawString uses the current Graphics colour.
     */
    public static void drawText(final Graphics graphics, final String str, final int x, final int y, final int anchor, final int rgb) {
        graphics.setColor(rgb);
        graphics.drawString(str, x, y, anchor);
    }

    /**
     * Logs the just-filled slot, then moves to the next one, so every add must fill all its fields
     * before calling this.
     */
    private static void recordWriteIndex() {
        ImageDraw.historyIndices[ImageDraw.historyCount++] = ImageDraw.writeIndex;
        if (++ImageDraw.writeIndex == 300) {
            ImageDraw.writeIndex = 0;
        }
    }

    /**
     * Replays slot index on graphics; nothing here checks whether the slot was ever filled.
     */
    public static void drawEntry(final Graphics graphics, final int index) {
        // Stored positions are world coordinates; subtracting the camera gives screen coordinates.
        final int screenX = ImageDraw.posX[index] - TileMap.cameraX;
        final int screenY = ImageDraw.posY[index] - TileMap.cameraY;
        switch (ImageDraw.kind[index]) {
            case 0: {
                // Resets the clip to the full 176x220 screen so a clip left on graphics cannot
                // hide the shape.
                graphics.setClip(0, 0, 176, 220);
                int top = screenY;
                // With any anchor other than top-left, y is the bottom edge: y = 100 and height 20
                // draw from top 80.
                if (ImageDraw.anchorMode[index] != (4 | 16)) {
                    top = screenY - ImageDraw.height[index];
                }
                graphics.setColor(ImageDraw.color[index]);
                if (ImageDraw.filled[index]) {
                    graphics.fillRoundRect(screenX, top, ImageDraw.width[index], ImageDraw.height[index], ImageDraw.arcWidth[index], ImageDraw.arcHeight[index]);
                    break;
                }
                graphics.drawRoundRect(screenX, top, ImageDraw.width[index], ImageDraw.height[index], ImageDraw.arcWidth[index], ImageDraw.arcHeight[index]);
                break;
            }
            case 1: {
                graphics.setClip(0, 0, 176, 220);
                int top = screenY;
                if (ImageDraw.anchorMode[index] != (4 | 16)) {
                    top = screenY - ImageDraw.height[index];
                }
                graphics.setColor(ImageDraw.color[index]);
                if (ImageDraw.filled[index]) {
                    graphics.fillRect(screenX, top, ImageDraw.width[index], ImageDraw.height[index]);
                    break;
                }
                graphics.drawRect(screenX, top, ImageDraw.width[index], ImageDraw.height[index]);
                break;
            }
            case 2: {
                graphics.setClip(0, 0, 176, 220);
                int top = screenY;
                if (ImageDraw.anchorMode[index] != (4 | 16)) {
                    top = screenY - ImageDraw.height[index];
                }
                graphics.setColor(ImageDraw.color[index]);
                if (ImageDraw.filled[index]) {
                    // For arcs, arcWidth and arcHeight hold the start angle and arc angle.
                    graphics.fillArc(screenX, top, ImageDraw.width[index], ImageDraw.height[index], ImageDraw.arcWidth[index], ImageDraw.arcHeight[index]);
                    break;
                }
                graphics.drawArc(screenX, top, ImageDraw.width[index], ImageDraw.height[index], ImageDraw.arcWidth[index], ImageDraw.arcHeight[index]);
                break;
            }
            case 4: {
                drawText(graphics, ImageDraw.text[index], screenX, screenY, ImageDraw.anchorMode[index], ImageDraw.color[index]);
                // Drops the string reference once drawn, so the slot keeps no text alive.
                ImageDraw.text[index] = null;
                break;
            }
            case 5: {
                // Stored flip codes and the image id go through drawSpriteRegion, which chooses
                // between the map grid and the image cache.
                drawSpriteRegion(graphics, ImageDraw.imageId[index], screenX, screenY, ImageDraw.srcX[index], ImageDraw.srcY[index], ImageDraw.srcWidth[index], ImageDraw.srcHeight[index], ImageDraw.anchorMode[index], ImageDraw.flipMode[index]);
                break;
            }
        }
    }
}
