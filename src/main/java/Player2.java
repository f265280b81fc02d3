/**
 * Controls a player figure in two ways: onUpdate moves it by the held keys that pressKey and
 * releaseKey record in pressed[], while update subtracts gravity each tick and, in state 5, drives
 * it with random timed actions. Outside state 5, sinking far below the camera wraps it back above
 * at a random x. state selects both the collision box from updateSize and the sprite queued by
 * onPaint, so updateSize must follow any change of state.
 */
public class Player2 extends GameObject {
   GameScreen2 game;
   public static final byte ACTION_IDLE = 0;
   public static final byte ACTION_UP = 1;
   public static final byte ACTION_WAIT = 2;
   public static final byte ACTION_LEFT = 3;
   public static final byte ACTION_RIGHT = 4;
   
   public static final byte STATE_IDLE = 0;
   public static final byte STATE_RUN = 1;
   public static final byte STATE_JUMP = 2;
   public static final byte STATE_FLY = 3;
   public static final byte STATE_FALL = 4;
   public static final byte STATE_CHASE = 5;
   /**
    * Pixels moved per tick or key step; speedY also drives the rising action.
    */
   int speedX;
   int speedY;
   /**
    * Subtracted from posY on every update call.
    */
   int gravity;
   /**
    * 0 idle, 1 rise, 2 switch to rise, 3 left, 4 right; read only in state 5.
    */
   byte action;
   int spare;
   static int maxWidth = 320;
   static int seed = 10300;
   static int maxHeight = 235;
   static boolean dead;
   /**
    * Ticks the idle action waits before picking the next action, with frameCount counting toward
    * it.
    */
   int actionDelay = 0;
   int frameCount = 0;
   
   /**
    * Held directions: 0 up, 1 down, 2 left, 3 right.
    */
   boolean[] pressed = new boolean[4];
   
   public Player2(GameScreen2 game2) {
      game = game2;
   }
   
   /**
    * Sets state 0 before calling updateSize so the box matches it.
    */
   public void reset() {
      posX = 100;
      posY = 200;
      speedX = 3;
      speedY = 4;
      state = 0;
      TileMap.setCamera(0, 0);
      dead = false;
      updateSize();
   }
   
   /**
    * data is {x, y, speedX, speedY, gravity, state}; in state 5 the figure waits 20 ticks before
    * its first action.
    */
   public void load(short[] data) {
      posX = (int)data[0];
      posY = (int)data[1];
      speedX = (int)data[2];
      speedY = (int)data[3];
      gravity = (int)data[4];
      state = (byte)data[5];
      updateSize();
      if(state == 5) {
         actionDelay = 20;
         frameCount = 0;
      }
   }
   
   /**
    * Sets the collision box for the current state.
    */
   public void updateSize() {
      // Any state outside 0..5 keeps the previous box.
      switch(state) {
      case 0:
         bodyWidth = 17;
         bodyHeight = 32;
         break;
      case 1:
         bodyWidth = 18;
         bodyHeight = 39;
         break;
      case 2:
         bodyWidth = 14;
         bodyHeight = 29;
         break;
      case 3:
         bodyWidth = 18;
         bodyHeight = 52;
         break;
      case 4:
         bodyWidth = 14;
         bodyHeight = 32;
         break;
      case 5:
         bodyWidth = 18;
         bodyHeight = 32;
         break;
      }
   }
   
   public void onUpdate() {
      // Movement is clamped to a playfield of x 35..139 and y up to 205, with the top kept bodyHeight
      // above zero.
      if(pressed[0]) {
         // posY is the bottom edge, so the top, posY - bodyHeight, must stay at 0 or more.
         if(posY - bodyHeight - speedY >= 0)
            posY -= speedY;
      }
      if(pressed[1]) {
         if(posY + speedY <= 205)
            posY += speedY;
      }
      if(pressed[2]) {
         if(posX - speedX >= 35)
            posX -= speedX;
      }
      if(pressed[3]) {
         // With posX 120, speedX 3 and bodyWidth 17 the step would reach 140, past 139, so it is
         // skipped.
         if(posX + speedX + bodyWidth <= 139)
            posX += speedX;
      }
   }
   
   public void update() {
      posY -= gravity;
      switch(state) {
      default:
         // More than 500 below the camera, the figure reappears 600 above it at an x that keeps
         // its right edge within 139.
         if(posY - TileMap.cameraY > 500) {
            posY = TileMap.cameraY - 600;
            posX = game.randomRange(35, 139 - bodyWidth);
         }
         return;
      case 5:
         // Never higher than 300 above the camera.
         if(posY < TileMap.cameraY - 300)
            posY = TileMap.cameraY - 300;
         switch(action) {
         case 0:
            frameCount++;
            if(frameCount == actionDelay) {
               // randomRange(3, 7) minus 2 picks the next action; setAction clears frameCount, so
               // the new delay from randomRange(10, 20) counts from zero.
               setAction((byte) (game.randomRange(3, 7) - 2));
               actionDelay = game.randomRange(10, 20);
            }
            return;
         // Rises speedY per tick for 10 ticks, then idles.
         case 1:
            posY -= speedY;
            frameCount++;
            if(frameCount == 10) {
               frameCount = 0;
               setAction((byte)0);
            }
            return;
         case 2:
            // Action 2 turns into a rise at once, restarting the count.
            setAction((byte)1);
            return;
         case 3:
            // Walks left down to 45 and otherwise turns right; the turn resets frameCount, so a
            // bounce starts a fresh 10-tick walk.
            if(posX - speedX >= 45)
               posX -= speedX;
            else setAction((byte)4);
            frameCount++;
            if(frameCount == 10) {
               frameCount = 0;
               setAction((byte)0);
            }
            return;
         case 4:
            // Mirror of the left walk, bounded by a right edge of 129.
            if(posX + speedX + bodyWidth <= 129)
               posX += speedX;
            else setAction((byte)3);
            frameCount++;
            if(frameCount == 10) {
               frameCount = 0;
               setAction((byte)0);
            }
            return;
         }
         break;
      }
   }
   
   public void onPaint() {
      switch (state) {
      case 0: {
         int[][] posx =
         {
            {1,0,14,36},{17,0,17,36}
         };
         
         // Moving sideways shows the second frame, and left passes flag 1 and shifts 3 px left.
         // Only state 0 adds the camera position.
         if(pressed[2])
         {
            ImageDraw.addImageRegionInts( 7, TileMap.cameraX + posX - 3, TileMap.cameraY + posY, posx[1], 36, (byte)1, 2);
         }
         else if(pressed[3])
         {
            ImageDraw.addImageRegionInts( 7, TileMap.cameraX + posX, TileMap.cameraY + posY, posx[1], 36, (byte)0, 2);
         }
         else
         {
            ImageDraw.addImageRegionInts( 7, TileMap.cameraX + posX, TileMap.cameraY + posY, posx[0], 36, (byte)0, 2);
         }
         break;
      }
      case 1:
         ImageDraw.addImageEntry( 11, posX, posY, 36, (byte)0, 2);
         break;
      case 2:
         ImageDraw.addImageEntry( 9, posX, posY, 36, (byte)0, 2);
         break;
      case 3:
         ImageDraw.addImageEntry( 10, posX, posY, 36, (byte)0, 2);
         break;
      case 4:
         ImageDraw.addImageEntry( 12, posX, posY, 36, (byte)0, 2);
         break;
      case 5:
         {
            int[][] posx =
                {
                   {2,0,14,36},{19,0,19,37}
                };
            // Actions 3 and 4 use the walking frame, with flag 1 for left; all other actions use
            // the standing frame.
            switch(action) {
            case 0:
            default:
               ImageDraw.addImageRegionInts( 8, posX, posY, posx[0], 36, (byte)0, 2);
               break;
            case 3:
               ImageDraw.addImageRegionInts( 8, posX, posY, posx[1], 36, (byte)1, 2);
               break;
            case 4:
               ImageDraw.addImageRegionInts( 8, posX, posY, posx[1], 36, (byte)0, 2);
               break;
            }
         }
      }
   }

   public void setAction(byte action) {
      this.action = action;
      frameCount = 0;
      // Each action change is also printed to standard output.
      System.out.println(action);
   }

   // Negative codes are the direction keys, 49-57 the keypad digits '1'-'9'.
   public void pressKey(int key) {
      // A diagonal digit sets two flags, so 49 ('1') sets both up and left.
      switch (key) {
      case -4:
      case 54:
         pressed[3] = true;
         break;
      case -3:
      case 52:
         pressed[2] = true;
         break;
      case -2:
      case 56:
         pressed[1] = true;
         break;
      case -1:
      case 50:
         pressed[0] = true;
         break;
      case 49:
         pressed[0] = true;
         pressed[2] = true;
         break;
      case 51:
         pressed[0] = true;
         pressed[3] = true;
         break;
      case 55:
         pressed[1] = true;
         pressed[2] = true;
         break;
      case 57:
         pressed[1] = true;
         pressed[3] = true;
         break;
      }
   }

   public void releaseKey(int key) {
      // Releasing a diagonal clears both of its flags, even if a straight key for one of them is
      // still held.
      switch (key) {
      case -4:
      case 54:
         pressed[3] = false;
         break;
      case -3:
      case 52:
         pressed[2] = false;
         break;
      case -2:
      case 56:
         pressed[1] = false;
         break;
      case -1:
      case 50:
         pressed[0] = false;
         break;
      case 49:
         pressed[0] = false;
         pressed[2] = false;
         break;
      case 51:
         pressed[0] = false;
         pressed[3] = false;
         break;
      case 55:
         pressed[1] = false;
         pressed[2] = false;
         break;
      case 57:
         pressed[1] = false;
         pressed[3] = false;
         break;
      }
   }
}
