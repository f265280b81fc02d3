/*
 * Moves one enemy through a small state machine and draws it. drawSprite runs think() and then
 * queues a quarter-scale frame. render draws at full scale relative to the GameScreen scroll, adds
 * an animated shadow and sets GameScreen.actionPending when the sprite centre nears the screen
 * centre. A defeat counts a kill and respawns the enemy at a random spawn point until the 16th
 * kill ends the stage, while an idle enemy drains energy. getPixel samples a packed 4-bit mask
 * that is read at construction.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class Enemy {
   /**
    * Indexes the per-kind tables; frameIds, frameRects and frameOffsets hold one entry each, so
    * lookups need kind 0.
    */
   int kind;
   /**
    * A STATE_ value; think() acts on 0, 2, 3, 6, 8, 9 and 11, and 4 hides the enemy.
    */
   int state;
   int frame;
   int mapX;
   int mapY;
   /**
    * Set by render to the left edge and bottom edge of the frame on screen, which getPixel reuses.
    */
   int drawX;
   int drawY;
   int imageWidth;
   int imageHeight;
   public static final byte STATE_IDLE = 0;
   public static final byte STATE_MOVE = 1;
   public static final byte STATE_SPAWN = 2;
   public static final byte STATE_TURN = 3;
   public static final byte STATE_DYING = 4;
   public static final byte STATE_HIT = 5;
   public static final byte STATE_ATTACK = 6;
   public static final byte STATE_FALL = 7;
   public static final byte STATE_RECOVER = 8;
   public static final byte STATE_WAIT = 9;
   public static final byte STATE_RETREAT = 10;
   public static final byte STATE_GONE = 11;
   /**
    * Two 4-bit samples per byte, on a grid half the sheet's width and height.
    */
   byte[] pixels;
   GameScreen2 game;
   int[] frameIds;
   /**
    * Ticks spent on frame 4 during a turn sequence.
    */
   int counter;
   int[][] spawnPoints;
   static String[] dataFiles;
   public static short[][][] frameRects;
   /**
    * Per frame {width, height, dx, dy}; only dx and dy are read, as draw offsets.
    */
   static byte[][][] frameOffsets;
   
   /**
    * data holds kind, mapX, mapY, state and frame, and kind must be set before loadImage runs.
    */
   public Enemy(int[] data, GameScreen2 game) {
      this.state = 0;
      this.frame = 0;
      this.frameIds = new int[]{57};
      this.counter = 0;
      this.spawnPoints = new int[][]{{51, 175}, {96, 168}, {47, 105}, {74, 105}, {91, 104}, {22, 54}, {47, 34}, {72, 34}, {100, 67}, {112, 181}, {125, 182}, {136, 118}, {149, 103}, {185, 74}, {202, 74}, {161, 144}, {202, 125}, {186, 190}};
      this.kind = data[0];
      this.mapX = data[1];
      this.mapY = data[2];
      this.state = data[3];
      this.frame = data[4];
      this.loadImage();
      this.game = game;
   }
   
   /**
    * Does not reload the mask, which stays that of the previous kind.
    */
   public void setData(int[] data) {
      this.kind = data[0];
      this.mapX = data[1];
      this.mapY = data[2];
      this.state = data[3];
      this.frame = data[4];
   }
   
   public void setState(byte state) {
      this.state = (int)state;
   }
   
   /**
    * Rectangle and offsets are divided by 4, and MainCanvas.timerA and timerB shift the position.
    */
   public void drawSprite() {
      this.think();
      if(this.state != 4) {
         
         /* enemy */
         ImageDraw.addImageRegion( this.frameIds[this.kind], this.mapX + frameOffsets[ this.kind ][ this.frame ][ 2 ] / 4 + MainCanvas.timerA, this.mapY + frameOffsets[ this.kind ][ this.frame ][ 3 ] / 4 + MainCanvas.timerB, frameRects[ this.kind ][ this.frame ][ 0 ] / 4, frameRects[ this.kind ][ this.frame ][ 1 ] / 4, frameRects[ this.kind ][ this.frame ][ 2 ] / 4, frameRects[ this.kind ][ this.frame ][ 3 ] / 4, 36, ( byte )0, 0 );


      }
   }
   
   public void render(Graphics g) {
      if(this.state == 4) return;
     
  
      byte[][] array3 =
          {
             {0,0,26,26},{26,3,20,20}
          };
      
      // Scales the distance from offsetX + halfSize by padding around the screen centre: mapX 100,
      // offsetX 60, halfSize 64 and padding 2 give (100 - 60 - 64) * 2 + 64 = 16, plus dx.
      this.drawX = ( this.mapX - GameScreen.offsetX - GameScreen.halfSize )  * GameScreen.padding + GameScreen.halfSize + this.frameOffsets[this.kind][this.frame][2];
      this.drawY = ( this.mapY - GameScreen.offsetY - GameScreen.halfSize )  * GameScreen.padding + GameScreen.halfSize + this.frameOffsets[this.kind][this.frame][3];
      
      // The shadow's position uses the entry at (frameCount / 4 + 1) % 2 and the drawn region uses
      // the other entry, so they swap every four frames.
      int drawShadowX = ( this.mapX - GameScreen.offsetX - GameScreen.halfSize ) * GameScreen.padding + GameScreen.halfSize + array3[ ( MainCanvas.frameCount / 4 + 1 ) % 2 ][2] / 2-3;
      int drawShadowY = ( this.mapY - GameScreen.offsetY - GameScreen.halfSize ) * GameScreen.padding + GameScreen.halfSize  - array3[ ( MainCanvas.frameCount / 4 + 1 ) % 2 ][3] / 2;
           

        
      ImageDraw.drawImageRegion( g, ImageDraw.getCachedImage( 58 ), this.drawX, this.drawY, this.frameRects[this.kind][this.frame][0], this.frameRects[this.kind][this.frame][1], this.frameRects[this.kind][this.frame][2], this.frameRects[this.kind][this.frame][3], 0x24, 0 );
      
      ImageDraw.drawSpriteRegion( g, 54, drawShadowX, drawShadowY, array3[ MainCanvas.frameCount / 4 % 2 ][0],   array3[ MainCanvas.frameCount / 4 % 2 ][1],    array3[ MainCanvas.frameCount / 4 % 2 ][2], array3[ MainCanvas.frameCount / 4 % 2 ][3], 0x24, 0 );

      
    
      
      if(this.state != 2) {
         g.setColor(16711680);
         g.drawLine( GameScreen.halfSize, GameScreen.halfSize, this.drawX + this.frameRects[this.kind][this.frame][2] / 2, this.drawY - this.frameRects[this.kind][this.frame][3] / 2);
      }
      
      // Squared distance to the screen centre, with the vertical term halved: dx 8 and dy 10 give
      // 64 + 50 = 114 < 121, which sets the flag; dx 11 and dy 0 give 121, which clears it.
      if( (GameScreen.halfSize - this.drawX - this.frameRects[this.kind][this.frame][2]/2)*
          (GameScreen.halfSize - this.drawX - this.frameRects[this.kind][this.frame][2]/2)  +
          (GameScreen.halfSize - this.drawY + this.frameRects[this.kind][this.frame][3]/2)*
          (GameScreen.halfSize - this.drawY + this.frameRects[this.kind][this.frame][3]/2)/2   < 11*11)
         GameScreen.actionPending = true;
      
      else
         GameScreen.actionPending = false;
   }
   
   public void think() {
      switch(this.kind) {
      case 0:
         switch(this.state) {
         case 2:
            ++this.frame;
            if(this.frame == 6) {
               this.game.combat.combatTimer = 0;
               ++this.game.combat.kills;
               if(this.game.combat.kills > 15) {
                  this.setState((byte)4);
                  this.game.combat.needsRedraw = true;
                  MainCanvas.setState(MainCanvas.STATE_STAGE_END);
                  return;
               }
               Random rand = new Random();
               this.setState((byte)0);
               // nextInt(18) gives 0..17, one per spawn point; frame stays 6 until the idle
               // flicker sets it to 1.
               int index = Math.abs(rand.nextInt(18));
               this.mapX = this.spawnPoints[index][0];
               this.mapY = this.spawnPoints[index][1] + 5;
            }
            break;
         // Turn: frame goes to 3, then 4; the fourth tick on 4 enters state 2, whose next ticks
         // reach frames 5 and 6 and score the kill.
         case 3:
            if(this.frame == 3 || this.frame == 4) {
               if(this.frame == 3) {
                  this.frame = 4;
                  break;
               }else if(this.frame == 4 && ++this.counter > 3) {
                  this.counter = 0;
                  this.state = 2;
                  break;
               }
            } else {
               this.frame = 3;
               break;
            }
            break;
         case 0:
            // randomBelow(10) runs every tick, but the frame only flips on ticks where
            // GameMIDlet.frameCount is a multiple of 5; frame 1 goes to 0 or 2, and any other
            // frame goes to 1.
            if(ImageDraw.randomBelow(10) == 0 && GameMIDlet.frameCount % 5 == 0) {
               this.frame = ((this.frame == 1) ? (ImageDraw.randomBelow(1)  == 0 ? 0 : 2) : 1);
            }
            if(this.game.canvas.finished) {
               ++this.game.combat.combatTimer;
            }
            // The limit comes from a new randomRange(80, 150) call on each tick, and the timer
            // only grows while game.canvas.finished is set.
            if(this.game.combat.combatTimer > this.game.randomRange(80, 150)) {
               this.game.combat.combatTimer = 0;
               this.game.camera.highlightActive = true;
               GameScreen2.shakeTimer = 5;
               --this.game.combat.energy;
               if(this.game.combat.energy <= 0) {
                  MainCanvas.setState(MainCanvas.STATE_STAGE_END);
                  break;
               }
               break;
            }
            break;
         // Same flicker between frame 6 and 5 or 13; state 6 uses 9 and 8 or 10.
         case 9:
            if(ImageDraw.randomBelow(10) == 0 && GameMIDlet.frameCount % 5 == 0) {
               this.frame = ((this.frame == 6) ? (ImageDraw.randomBelow(1)  == 0 ? 5 : 13) : 6);
               break;
            }
            break;
         case 6:
            if(ImageDraw.randomBelow(10) == 0 && GameMIDlet.frameCount % 5 == 0) {
               this.frame = ((this.frame == 9) ? (ImageDraw.randomBelow(1)  == 0 ? 8 : 10) : 9);
               break;
            }
            break;
         // Works as the turn sequence does, but through frame 7 instead of 3.
         case 8:
         case 11:
            if(this.frame == 7 || this.frame == 4) {
               if(this.frame == 7) {
                  this.frame = 4;
                  break;
               }else if(this.frame == 4 && ++this.counter > 3) {
                  this.counter = 0;
                  this.state = 2;
                  break;
               }
            } else {
               this.frame = 7;
               break;
            }
         }
      }
   }
   
   public void loadImage() {
      this.imageWidth = ImageDraw.getCachedImage(this.frameIds[this.kind]-1).getWidth();
      this.imageHeight = ImageDraw.getCachedImage(this.frameIds[this.kind]-1).getHeight();
      this.pixels = new byte[this.imageWidth * this.imageHeight / 4];
      this.loadData(dataFiles[this.kind]);
   }
   
   /**
    * Returns the mask value 0..15 under the screen centre, or 0 when the centre lies outside the
    * frame box.
    */
   public int getPixel() {
      if(this.drawX < GameScreen.halfSize && this.drawX + frameRects[this.kind][this.frame][2] > GameScreen.halfSize && this.drawY > GameScreen.halfSize && this.drawY - frameRects[this.kind][this.frame][3] < GameScreen.halfSize) {
         // Takes the centre relative to the frame's top-left, adds the frame's sheet origin and
         // halves the result, on rows imageWidth / 2 wide.
         int posx = (GameScreen.halfSize - this.drawX + frameRects[this.kind][this.frame][0]) / 2 + (GameScreen.halfSize - this.drawY + frameRects[this.kind][this.frame][3] + frameRects[this.kind][this.frame][1]) / 2 * (this.imageWidth / 2);
         // Two 4-bit values are packed per byte; even indices use the high nibble.
         int index = ( (posx % 2 == 0) ? (this.pixels[posx / 2] >>> 4) : this.pixels[posx / 2] ) & 0xF;
         return index;
      }
      return 0;
   }
   
   public void loadData(String name) {
      // readFully wants exactly pixels.length bytes; a short resource throws EOFException, which
      // is printed, and the rest of the mask stays zero.
      DataInputStream input = new DataInputStream(this.getClass().getResourceAsStream(name));
      try {
         input.readFully( this.pixels);
         input.close();
      }
      catch (IOException e) {
         e.printStackTrace();
      }
   }
   
   static {
      dataFiles = new String[]{"enemy1.dat", "enemy2.dat"};
      frameRects = new short[][][] {
            {{0, 0, 20, 48}, {20, 0, 27, 42}, {47, 0, 27, 30}, {47, 30, 32, 39}, {74, 0, 38, 21}, {79, 21, 30, 41}, {112, 0, 19, 39}, {109, 39, 20, 45}, {131, 0, 21, 42}, {129, 42, 23, 34}, {128, 76, 31, 32}, {0, 48, 34, 52}, {34, 69, 17, 42}, {51, 69, 32, 30}, {83, 62, 22, 49}}};
      frameOffsets = new byte[][][] {
            {{20, 48, 6, 0}, {27, 42, 2, 0}, {27, 30, 3, 0}, {32, 39, 0, -5}, {38, 21, -4, -8}, {30, 41, -4, 0}, {19, 39, 7, 0}, {20, 45, 11, 0}, {21, 42, 7, 0}, {23, 34, 6, 0}, {31, 32, 7, 0}, {34, 52, 2, 0}, {17, 42, 8, 0}, {32, 30, -5, 0}, {22, 49, 5, 0}}};
   }
}
