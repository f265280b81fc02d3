/*
 * Loads a level's tile grid from a resource file and answers questions about what lies at a pixel
 * position. Each cell's byte carries a frame index whose flag word in tileIds decides walkable,
 * ladder, item and similar tests. The camera, view size and tile size are static, so every
 * instance shares them. The constructor must run first, because createBuffer builds the off-screen
 * image from the view size. loadLevel then reads the map. paint draws the grid either through that
 * wrapping buffer (stage below 7) or by queuing regions with ImageDraw. Moving platforms advance
 * in updateMovers and are tested by hitMover.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
  static final int ZERO = 0;
  
  static int viewWidth;
  
  static int viewHeight;
  
  /**
   * Set to 16 by createBuffer, then overwritten by the tile size in each map file's header.
   */
  static byte tileWidth;
  
  static byte tileHeight;
  
  /**
   * Index 0 is the column count and index 1 the row count, each read as an unsigned byte (0..255).
   */
  int[] mapSize;
  
  /**
   * One flag word per tile frame; the query methods test bits 9 through 15 of it.
   */
  short[] tileIds;
  
  String[] tileNames;
  
  static int cameraX;
  
  static int cameraY;
  
  short lastHitY;
  
  short lastHitX;
  
  /**
   * Per-step displacement of the mover last found by hitMover, or zero while that mover is paused.
   */
  byte bounceDx;
  
  byte bounceDy;
  
  /**
   * One byte per cell in column-major order (index = col * rows + row); -1 marks an empty cell,
   * the low 6 bits give the frame and bits 6-7 the rotation.
   */
  byte[] tileData;
  
  byte rank;
  
  short[][] spawnPoints;
  
  short[][] objectTable;
  
  short[][] blockers;
  
  /**
   * Per mover: [0] x, [1] y, [2] step counter, [3] phase (1 moving, 2 paused), [4]/[5] speed per
   * axis, [6]/[8] direction signs, [7] steps per leg.
   */
  short[][] movers;
  
  short[][] triggers;
  
  GameScreen2 game;
  
  static short[][] moverBounds;
  
  boolean highlightActive = false;
  
  byte blinkIndex = 0;
  
  /**
   * Camera easing step in followTarget and a factor in the parallax formulas.
   */
  public static final byte GRID_STEP = 10;
  
  Image buffer;
  
  int bufferWidth;
  
  int bufferHeight;
  
  /**
   * When true, drawScrolledBuffer repaints the whole visible range instead of only the newly
   * exposed strips.
   */
  boolean dirty;
  
  /**
   * Together with the next three fields, records the tile range the buffer currently holds.
   */
  int lastCol;
  
  int lastRow;
  
  int lastEndCol;
  
  int lastEndRow;
  
  /**
   * Drops every per-level array, including the static moverBounds; tileIds and tileNames stay
   * until loadMap resets them.
   */
  public void clearCaches() {
    this.tileData = null;
    this.spawnPoints = null;
    this.objectTable = null;
    this.blockers = null;
    this.movers = null;
    moverBounds = null;
    this.triggers = null;
    System.gc();
  }
  
  /**
   * setCamera and createBuffer run before game is stored; createBuffer depends only on the static
   * view size set just above.
   */
  public TileMap(int width, int height, GameScreen2 game) {
    this.mapSize = new int[2];
    viewWidth = width;
    viewHeight = height;
    setCamera(0, 0);
    createBuffer();
    this.game = game;
  }
  
  public static void setCamera(int x, int y) {
    cameraX = x;
    cameraY = y;
  }
  
  public void loadLevel(int level) {
    // Stages 8 and 9 keep the current map and only reset the vertical camera.
    if (this.game.stage == 8 || this.game.stage == 9) {
      System.out.println("gsg");
      cameraY = 0;
      return;
    } 
    // Logs the previous rank, because rank is updated only on the next lines.
    System.out.println("gameRank:" + this.rank);
    this.dirty = true;
    this.rank = (byte)level;
    clearCaches();
    loadMap("map" + level + ".dat");
    ImageDraw.loadMapImages(this.tileNames, 1);
    buildBlockers();
    // Levels not listed here leave spawnPoints and triggers null after clearCaches.
    switch (level) {
      case 0:
        this.spawnPoints = new short[][] { { 1116, 463, 24, 156 } };
        this.triggers = new short[][] { { 300, 265, 3 }, { 307, 463, 1 } };
        break;
      case 1:
        this.spawnPoints = new short[][] { { 940, 127, 24, 156 } };
        this.triggers = new short[][] { { 862, 100, 1 } };
        break;
      case 2:
        this.spawnPoints = new short[][] { { 368, 144, 16, 112 } };
        break;
      case 3:
        this.spawnPoints = new short[][] { { 30, 127, 30, 112 } };
        break;
      case 4:
        this.spawnPoints = new short[][] { { 1126, 461, 26, 50 } };
        break;
      case 5:
        this.spawnPoints = new short[][] { { 514, 840, 26, 50 } };
        break;
      case 6:
        this.spawnPoints = new short[][] { { 240, 176, 32, 50 } };
        break;
      case 10:
        this.spawnPoints = new short[][] { { 1900, 285, 30, 112 } };
        break;
      case 11:
        this.spawnPoints = new short[][] { { 2040, 302, 30, 112 } };
        break;
    } 
  }
  
  /**
   * Precomputes each mover's path end points for paintMovers: start shifted by (+28, -37), end =
   * start + speed * sign * steps per leg. Example: x 100, speed 2, sign 1, 30 steps gives x from
   * 128 to 188.
   */
  public void computeMoverBounds() {
    if (this.movers == null)
      return; 
    moverBounds = new short[this.movers.length][4];
    for (int i = 0; i < moverBounds.length; i++) {
      moverBounds[i][0] = (short)(this.movers[i][0] + 28);
      moverBounds[i][1] = (short)(this.movers[i][1] - 37);
      moverBounds[i][2] = (short)(this.movers[i][0] + this.movers[i][4] * this.movers[i][6] * this.movers[i][7] + 28);
      moverBounds[i][3] = (short)(this.movers[i][1] + this.movers[i][5] * this.movers[i][8] * this.movers[i][7] - 37);
    } 
  }
  
  /**
   * Counts type-3 and type-8 entries first so the array is sized exactly, then fills it in a
   * second pass.
   */
  public void buildBlockers() {
    if (this.objectTable == null)
      return; 
    int count = 0;
    int i;
    for (i = 0; i < this.objectTable.length; i++) {
      if (this.objectTable[i][2] == 3 || this.objectTable[i][2] == 8)
        count++; 
    } 
    this.blockers = new short[count][6];
    int n = 0;
    for (i = 0; i < this.objectTable.length; i++) {
      switch (this.objectTable[i][2]) {
        case 3:
          // Snaps x down to the tile grid and y down then one tile lower; with 16-pixel tiles,
          // (37, 37) becomes (32, 48). Each blocker is 32 by 32.
          this.blockers[n][0] = (short)(this.objectTable[i][0] / tileWidth * tileWidth);
          this.blockers[n][1] = (short)(this.objectTable[i][1] / tileHeight * tileHeight + tileHeight);
          this.blockers[n][2] = this.objectTable[i][2];
          this.blockers[n][3] = this.objectTable[i][3];
          this.blockers[n][4] = 32;
          this.blockers[n][5] = 32;
          n++;
          break;
        case 8:
          this.blockers[n][0] = (short)(this.objectTable[i][0] / tileWidth * tileWidth);
          this.blockers[n][1] = (short)(this.objectTable[i][1] / tileHeight * tileHeight + tileHeight);
          this.blockers[n][2] = this.objectTable[i][2];
          this.blockers[n][3] = this.objectTable[i][3];
          this.blockers[n][4] = 32;
          this.blockers[n][5] = 32;
          n++;
          break;
      } 
    } 
  }
  
  public void paintOverlay(Graphics graphics) {
    // Only ranks 7, 10 and 11 get a filled shape queued over the whole view.
    switch (this.rank) {
      case 7:
      case 10:
      case 11:
        ImageDraw.addFilledShape((byte)1, cameraX, cameraY, viewWidth, viewHeight, true, 20, 3969516, 0);
        break;
    } 
  }
  
  public void paintTiles() {
    // Index of the top-left visible cell in the column-major array; j and k add two cells so
    // partly visible tiles at both edges are drawn.
    int i = cameraX / tileWidth * this.mapSize[1] + cameraY / tileHeight;
    int j = viewWidth / tileWidth + 2;
    int k = viewHeight / tileHeight + 2;
    for (int col = 0; col < j; col++) {
      int m = i + col * this.mapSize[1];
      for (int n = m; n < m + k; n++) {
        // The range check is needed because the window can run past the end of tileData near the
        // map's edge.
        if (n < this.tileData.length && n >= 0 && this.tileData[n] != -1) {
          int frame = getTileFrame(this.tileData[n]);
          int x = n / this.mapSize[1] * tileWidth;
          int y = n % this.mapSize[1] * tileHeight;
          byte rotation = (byte)getTileRotation(this.tileData[n]);
          ImageDraw.addImageRegion(100 + frame, x, y, 0, 0, tileWidth, tileHeight, 20, rotation, 10);
        } 
      } 
    } 
  }
  
  /**
   * Advances one colour per call through the nine-entry table; after the ninth call it clears
   * highlightActive and rewinds. The two outlines one pixel apart form a 2-pixel border.
   */
  public void pulseHighlight() {
    int[] colors = { 16711680, 12648448, 9306114, 12648448, 16711680, 12648448, 9306114, 12648448, 16711680 };
    ImageDraw.addFilledShape((byte)1, cameraX, cameraY, viewWidth - 1, viewHeight - 1, false, 20, colors[this.blinkIndex], 9000);
    ImageDraw.addFilledShape((byte)1, cameraX + 1, cameraY + 1, viewWidth - 3, viewHeight - 3, false, 20, colors[this.blinkIndex], 9000);
    if (++this.blinkIndex >= colors.length) {
      this.highlightActive = false;
      this.blinkIndex = 0;
    } 
  }
  
  public void paint(Graphics graphics) {
    paintOverlay(graphics);
    // Tiles are drawn only once a map is loaded; stages below 7 blit the wrapping buffer straight
    // to graphics, and later stages queue each tile through ImageDraw.
    if (this.tileData != null)
      if (this.game.stage < 7) {
        drawScrolledBuffer(graphics, cameraX, cameraY);
      } else {
        paintTiles();
      }  
    paintObjects();
  }
  
  public void paintObjects() {
    paintList(this.objectTable);
  }
  
  /**
   * Eases the camera toward the target minus a fixed offset by 10 pixels per call, then snaps once
   * within 10. Example: target x 300, camera 0, offset 75 gives a gap of 225, so cameraX becomes
   * 10.
   */
  public void followTarget(int targetX, int targetY, boolean wide) {
    int offsetX = wide ? 100 : 75;
    int offsetY = 116;
    if (Math.abs(targetX - cameraX - offsetX) > GRID_STEP) {
      if (targetX - cameraX - offsetX >= GRID_STEP) {
        cameraX += GRID_STEP;
      } else {
        cameraX -= GRID_STEP;
      } 
    } else {
      cameraX = (short)(targetX - offsetX);
    } 
    // Clamps to [0, map width in pixels - view width]. min is applied last, so a map narrower than
    // the view yields a negative camera.
    cameraX = (short)Math.max(cameraX, 0);
    cameraX = (short)Math.min(cameraX, this.mapSize[0] * tileWidth - viewWidth);
    if (Math.abs(targetY - cameraY - offsetY) > GRID_STEP) {
      if (targetY - cameraY - offsetY >= GRID_STEP) {
        cameraY += GRID_STEP;
      } else {
        cameraY -= GRID_STEP;
      } 
    } else {
      cameraY = (short)(targetY - offsetY);
    } 
    cameraY = (short)Math.max(cameraY, 0);
    cameraY = (short)Math.min(cameraY, this.mapSize[1] * tileHeight - viewHeight);
  }
  
  /**
   * Uses the same offsets and clamping as followTarget but jumps straight to the target.
   */
  public void snapCamera(int targetX, int targetY, boolean wide) {
    int offsetX = wide ? 100 : 75;
    int offsetY = 116;
    cameraX = (short)(targetX - offsetX);
    cameraX = (short)Math.max(cameraX, 0);
    cameraX = (short)Math.min(cameraX, this.mapSize[0] * tileWidth - viewWidth);
    cameraY = (short)(targetY - offsetY);
    cameraY = (short)Math.max(cameraY, 0);
    cameraY = (short)Math.min(cameraY, this.mapSize[1] * tileHeight - viewHeight);
  }
  
  public boolean isWalkable(int x, int y) {
    // False inside a blocker or lamp; otherwise true for an empty cell or a frame with flag bit
    // 13.
    return hitsBlocker(x, y) ? false : (GameScreen2.isLampHit(x, y) ? false : ((tileAt(x, y) == -1 || ImageDraw.testBit(this.tileIds[getTileFrame(tileAt(x, y))], (byte)13)) ? true : false));
  }
  
  /**
   * Point-in-rectangle test against each 32x32 blocker; returns on the first match.
   */
  public boolean hitsBlocker(int x, int y) {
    if (this.blockers == null)
      return false; 
    for (int i = 0; i < this.blockers.length; i++) {
      if ((this.blockers[i][2] == 3 || this.blockers[i][2] == 8) && ImageDraw.pointInRect(x, y, this.blockers[i][0], this.blockers[i][1], this.blockers[i][4], this.blockers[i][5]))
        return true; 
    } 
    return false;
  }
  
  public final boolean isFreeAt(int x, int y) {
    // True everywhere when no map is loaded; otherwise it tests flag bit 14.
    return (this.tileData == null) ? true : (GameScreen2.isLampHit(x, y) ? false : ((tileAt(x, y) == -1 || ImageDraw.testBit(this.tileIds[getTileFrame(tileAt(x, y))], (byte)14)) ? true : false));
  }
  
  /**
   * Tests a 5-pixel-high strip at the caller's top edge against a 48x10 box starting 10 pixels
   * below each mover's top. Only the first overlapping mover is reported.
   */
  public boolean hitMover(int x, int y, int width, int height) {
    if (this.movers == null)
      return false; 
    for (int i = 0; i < this.movers.length; i++) {
      if (ImageDraw.rectsOverlap(x, y, width, 5, this.movers[i][0], this.movers[i][1] + 10, 48, 10)) {
        // Records the y one pixel above the mover, and its current per-step velocity when it is
        // moving or zero when it is paused.
        this.lastHitY = (short)(this.movers[i][1] - 1);
        if (this.movers[i][3] == 1) {
          this.bounceDx = (byte)(this.movers[i][4] * this.movers[i][6]);
          this.bounceDy = (byte)(this.movers[i][5] * this.movers[i][8]);
        } else {
          this.bounceDx = 0;
          this.bounceDy = 0;
        } 
        return true;
      } 
    } 
    return false;
  }
  
  public boolean isLadderAt(int x, int y) {
    // Flag bit 12; isLadderTopAt below uses bit 9.
    return (this.tileData == null) ? false : ((tileAt(x, y) == -1) ? false : (ImageDraw.testBit(this.tileIds[getTileFrame(tileAt(x, y))], (byte)12) ? true : false));
  }
  
  public boolean isLadderTopAt(int x, int y) {
    return (this.tileData == null) ? false : ((tileAt(x, y) == -1) ? false : (ImageDraw.testBit(this.tileIds[getTileFrame(tileAt(x, y))], (byte)9) ? true : false));
  }
  
  public boolean canStandAt(int x, int y) {
    // Unlike isWalkable, this checks the tower test instead of the lamp test and uses flag bit 15.
    return (this.tileData == null) ? true : ((hitsBlocker(x, y) || GameScreen2.isTowerHit(x, y)) ? false : ((tileAt(x, y) == -1 || ImageDraw.testBit(this.tileIds[getTileFrame(tileAt(x, y))], (byte)15)) ? true : false));
  }
  
  /**
   * True if the tile carries bit 11 or bit 10.
   */
  public boolean isLedgeAt(int x, int y) {
    return (this.tileData == null) ? false : ((tileAt(x, y) == -1) ? false : ((!ImageDraw.testBit(this.tileIds[getTileFrame(tileAt(x, y))], (byte)11) && !ImageDraw.testBit(this.tileIds[getTileFrame(tileAt(x, y))], (byte)10)) ? false : true));
  }
  
  public boolean isItemAt(int x, int y) {
    // Bit 11 alone; isCoinAt uses bit 10, and isLedgeAt accepts either.
    return (this.tileData == null) ? false : ((tileAt(x, y) == -1) ? false : (ImageDraw.testBit(this.tileIds[getTileFrame(tileAt(x, y))], (byte)11) ? true : false));
  }
  
  public boolean isCoinAt(int x, int y) {
    return (this.tileData == null) ? false : ((tileAt(x, y) == -1) ? false : (ImageDraw.testBit(this.tileIds[getTileFrame(tileAt(x, y))], (byte)10) ? true : false));
  }
  
  /**
   * Pixel to column-major index: with 20 rows and 16-pixel tiles, (40, 70) maps to 2 * 20 + 4 =
   * 44. Only the final index is range-checked, so a y past the bottom edge reads into the next
   * column.
   */
  private byte tileAt(int x, int y) {
    int i = x / tileWidth * this.mapSize[1] + y / tileHeight;
    return (i >= 0 && i < this.tileData.length) ? this.tileData[i] : -1;
  }
  
  /**
   * The byte is sign-extended before shifting, so the mask is required; tile -63 gives rotation 3
   * and frame 1.
   */
  public static int getTileRotation(int tile) {
    return tile >> 6 & 0x3;
  }
  
  public static int getTileFlip(int tile) {
    // Shifting left 1 and then right 7 isolates bit 6, the same bit as the low bit of the
    // rotation.
    return tile << 1 >> 7 & 0x1;
  }
  
  public static int getTileFrame(int tile) {
    // Low 6 bits, 0..63; an empty cell (-1) gives 63.
    return tile & 0x3F;
  }
  
  static int toUnsigned(byte value) {
    // Maps -128..-1 onto 128..255; -1 becomes 255.
    int i = value;
    if (value < 0)
      i += 256; 
    return i;
  }
  
  /**
   * Parallax strip: the start is cameraX * speed / 100, then it steps forward one image width
   * until within a width of the camera. Example: camera 500, speed 50, width 100 gives 250, then
   * 350, then 450, so copies are drawn from 450. Anchor 20 is TOP|LEFT.
   */
  public static void paintHorizontalTiles(int imageId, int y, int speed, int layer) {
    int width = ImageDraw.getCachedImage(imageId).getWidth();
    int count = viewWidth / width + 2;
    int k;
    for (k = cameraX * speed * GRID_STEP / 1000; cameraX - k >= width; k += width);
    for (int i = 0; i < count; i++)
      ImageDraw.addImageEntry(imageId, k + i * width, y, 20, (byte)0, layer); 
  }
  
  /**
   * Vertical counterpart with anchor 36 (BOTTOM|LEFT), stacking copies upward from the view's
   * bottom.
   */
  public static void paintVerticalTiles(int imageId, int step, int speed, int layer) {
    int height = ImageDraw.getCachedImage(imageId).getHeight();
    int count = viewHeight / height + 2;
    int k;
    for (k = cameraY * speed * GRID_STEP / 1000; -(cameraY - k) >= height; k -= height);
    for (int i = 0; i < count; i++)
      ImageDraw.addImageEntry(imageId, 0, viewHeight + k - i * height, 36, (byte)0, layer); 
    // Side effect: shifts the shared camera up by step on every call.
    cameraY -= step;
  }
  
  /**
   * Positions are multiplied by scale. The loop stops at the first sprite past the right edge, so
   * later sprites are drawn only if the list is sorted by ascending x.
   */
  public void paintSprites(int imageId, short[][] positions, boolean unused, int layer, int scale) {
    short width = (short)ImageDraw.getCachedImage(imageId).getWidth();
    short height = (short)ImageDraw.getCachedImage(imageId).getHeight();
    for (int n = 0; n < positions.length; n++) {
      int i = positions[n][0] * scale;
      int j = positions[n][1] * scale;
      if (i > cameraX + viewWidth)
        return; 
      if (i + width >= cameraX)
        ImageDraw.addImageRegion(imageId, i, j, 0, 0, width, height, 20, (byte)0, layer); 
    } 
  }
  
  public void paintList(short[][] list) {
    if (list == null)
      return; 
    int n;
    for (n = 0; n < list.length; n++) {
      if (list[n][0] <= cameraX + viewWidth && list[n][0] + 150 >= cameraX) {
        int group = list[n][3] / 10;
        int i = (list[n][3] % 10 != 0) ? 1 : 0;
        switch (list[n][2]) {}
      } 
    } 
    if (this.blockers == null)
      return; 
    for (n = 0; n < this.blockers.length; n++) {
      if (this.blockers[n][0] <= cameraX + viewWidth && this.blockers[n][0] + 150 >= cameraX) {
        int group = this.blockers[n][3] / 10;
        switch (this.blockers[n][2]) {}
      } 
    } 
  }
  
  public void paintCursor(int imageId, int x, int y, int layer) {
    // Bottom-left anchor, shifted 8 pixels left and 5 up from the given point.
    ImageDraw.addImageEntry(imageId, x - 8, y - 5, 36, (byte)0, layer);
  }
  
  public void paintLabel(int imageId, int x, int y, int layer) {
    ImageDraw.addImageEntry(imageId, x, y + 50, 36, (byte)0, layer);
  }
  
  /**
   * Each moving mover advances speed times sign per call for [7] steps, then reverses both signs
   * and pauses for 10 calls before moving back. Example: [7] = 30 means 30 steps each way with a
   * 10-call pause at both ends.
   */
  public void updateMovers() {
    if (this.movers == null)
      return; 
    for (int i = 0; i < this.movers.length; i++) {
      switch (this.movers[i][3]) {
        case 1:
          if (this.movers[i][2] == this.movers[i][7]) {
            this.movers[i][6] *= -1;
            this.movers[i][8] *= -1;
            this.movers[i][2] = 0;
            this.movers[i][3] = 2;
            break;
          } 
          this.movers[i][0] += this.movers[i][4] * this.movers[i][6];
          this.movers[i][1] += this.movers[i][5] * this.movers[i][8];
          this.movers[i][2]++;
          break;
        case 2:
          if (++this.movers[i][2] >= 10) {
            this.movers[i][2] = 0;
            this.movers[i][3] = 1;
          } 
          break;
      } 
    } 
  }
  
  /**
   * Reads moverBounds at the same index, so computeMoverBounds must have run after movers was last
   * set.
   */
  public void paintMovers() {
    if (this.movers == null)
      return; 
    for (int i = 0; i < this.movers.length; i++)
      ImageDraw.addSimpleShape((byte)3, moverBounds[i][0], moverBounds[i][1], moverBounds[i][2], moverBounds[i][3], 36, 0, 100); 
  }
  
  /**
   * Format: column and row counts as unsigned bytes, tile width and height, cols*rows cell bytes,
   * then a short count of entries, each a length byte, that many name bytes and a short flag word.
   */
  public void loadMap(String fileName) {
    this.tileData = null;
    this.tileIds = null;
    DataInputStream dataInputStream = new DataInputStream(getClass().getResourceAsStream("/mapDat/" + fileName));
    try {
      this.mapSize[0] = ImageDraw.unsignedValue(dataInputStream.readByte());
      this.mapSize[1] = ImageDraw.unsignedValue(dataInputStream.readByte());
      tileWidth = dataInputStream.readByte();
      tileHeight = dataInputStream.readByte();
      this.tileData = new byte[this.mapSize[0] * this.mapSize[1]];
      dataInputStream.readFully(this.tileData);
      short count = dataInputStream.readShort();
      this.tileNames = new String[count];
      this.tileIds = new short[count];
      for (int i = 0; i < count; i++) {
        byte[] nameBytes = new byte[dataInputStream.readByte()];
        dataInputStream.readFully(nameBytes);
        // Decoded with the platform default charset.
        this.tileNames[i] = new String(nameBytes);
        this.tileIds[i] = dataInputStream.readShort();
      } 
      dataInputStream.close();
    } catch (IOException iOException) {
      iOException.printStackTrace();
    } 
  }
  
  /**
   * Buffer size is the view rounded down to whole tiles plus two tiles per axis; a 176x220 view
   * gives 208x240.
   */
  void createBuffer() {
    this.buffer = null;
    this.dirty = true;
    tileWidth = 16;
    tileHeight = 16;
    this.bufferWidth = viewWidth - viewWidth % tileWidth + tileWidth * 2;
    this.bufferHeight = viewHeight - viewHeight % tileHeight + tileHeight * 2;
    this.buffer = Image.createImage(this.bufferWidth, this.bufferHeight);
  }
  
  /**
   * Clips to the destination rectangle and draws the whole buffer offset so that (srcX, srcY)
   * lands at (destX, destY), then restores a full-view clip.
   */
  void drawBufferPart(Graphics graphics, int srcX, int srcY, int width, int height, int destX, int destY) {
    graphics.setClip(destX, destY, width, height);
    graphics.drawImage(this.buffer, destX - srcX, destY - srcY, 20);
    graphics.setClip(0, 0, viewWidth, viewHeight);
  }
  
  // The off-screen buffer wraps around in both directions; only newly exposed
  // tile columns/rows are redrawn, then the buffer is blitted in up to four parts.
  void drawScrolledBuffer(Graphics graphics, int camX, int camY) {
    Graphics bufferGraphics = this.buffer.getGraphics();
    // The range covers one more column and one more row than fit in the view, matching the slack
    // in the buffer.
    int startCol = camX / tileWidth;
    int endCol = startCol + viewWidth / tileWidth + 1;
    int startRow = camY / tileHeight;
    int endRow = startRow + viewHeight / tileHeight + 1;
    if (this.dirty) {
      this.dirty = false;
      drawTileRange(bufferGraphics, startCol, startRow, endCol, endRow);
      this.lastCol = startCol;
      this.lastRow = startRow;
      this.lastEndCol = endCol;
      this.lastEndRow = endRow;
    } 
    // Redraws only the newly exposed columns over the current row span. Example: old range 3..14,
    // new 4..15 draws column 15 alone.
    if (this.lastCol != startCol) {
      int from;
      int to;
      if (this.lastCol < startCol) {
        from = this.lastEndCol + 1;
        to = endCol;
      } else {
        from = startCol;
        to = this.lastCol - 1;
      } 
      drawTileRange(bufferGraphics, from, startRow, to, endRow);
      this.lastCol = startCol;
      this.lastEndCol = endCol;
    } 
    // Same for rows, across the new column span.
    if (this.lastRow != startRow) {
      int from;
      int to;
      if (this.lastRow < startRow) {
        from = this.lastEndRow + 1;
        to = endRow;
      } else {
        from = startRow;
        to = this.lastRow - 1;
      } 
      drawTileRange(bufferGraphics, startCol, from, endCol, to);
      this.lastRow = startRow;
      this.lastEndRow = endRow;
    } 
    // Buffer-space edges of the view. If an edge wraps, the blit is split; with buffer width 208,
    // camX 200 and view 176, left 200 and right 168 give an 8-pixel part from x 200 and a
    // 168-pixel part from x 0.
    int left = camX % this.bufferWidth;
    int top = camY % this.bufferHeight;
    int right = (camX + viewWidth) % this.bufferWidth;
    int bottom = (camY + viewHeight) % this.bufferHeight;
    if (right > left) {
      if (bottom > top) {
        drawBufferPart(graphics, left, top, viewWidth, viewHeight, 0, 0);
      } else {
        drawBufferPart(graphics, left, top, viewWidth, viewHeight - bottom, 0, 0);
        drawBufferPart(graphics, left, 0, viewWidth, bottom, 0, viewHeight - bottom);
      } 
    } else if (bottom > top) {
      drawBufferPart(graphics, left, top, viewWidth - right, viewHeight, 0, 0);
      drawBufferPart(graphics, 0, top, right, viewHeight, viewWidth - right, 0);
    } else {
      drawBufferPart(graphics, left, top, viewWidth - right, viewHeight - bottom, 0, 0);
      drawBufferPart(graphics, left, 0, viewWidth - right, bottom, 0, viewHeight - bottom);
      drawBufferPart(graphics, 0, top, right, viewHeight - bottom, viewWidth - right, 0);
      drawBufferPart(graphics, 0, 0, right, bottom, viewWidth - right, viewHeight - bottom);
    } 
  }
  
  void drawTileRange(Graphics graphics, int fromCol, int fromRow, int toCol, int toRow) {
    // A cell's buffer position is its world position modulo the buffer size, advanced with
    // wraparound so the drawn strips join the existing contents.
    int y = fromRow * tileHeight % this.bufferHeight;
    for (int row = fromRow; row <= toRow; row++) {
      int x = fromCol * tileWidth % this.bufferWidth;
      for (int col = fromCol; col <= toCol; col++) {
        byte tile = tileAt(col * tileWidth, row * tileHeight);
        int frame = getTileFrame(tile);
        int rotation = getTileRotation(tile);
        if ((byte)tile != -1) {
          graphics.setClip(x, y, tileWidth, tileHeight);
          ImageDraw.drawSpriteRegion(graphics, 100 + frame, x, y, 0, 0, tileWidth, tileHeight, 20, rotation);
          // Restores a fixed 176x220 clip rather than the view size.
          graphics.setClip(0, 0, 176, 220);
        } else {
          // Empty cells are painted with a solid colour so stale buffer contents do not show
          // through.
          graphics.setClip(x, y, tileWidth, tileHeight);
          graphics.setColor(16711680);
          graphics.fillRect(x, y, tileWidth, tileHeight);
          graphics.setClip(0, 0, 176, 220);
        } 
        x += tileWidth;
        if (x >= this.bufferWidth)
          x -= this.bufferWidth; 
      } 
      y += tileHeight;
      if (y >= this.bufferHeight)
        y -= this.bufferHeight; 
    } 
  }
}
