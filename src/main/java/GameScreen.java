/*
 * Drives a two-step screen selected by step: setup initializes fields for the current step, then
 * update, render and the key handlers branch on it. In the intro step a zoom meter, hero, guards
 * and a countdown run until the timer ends the stage. In the game step a 60-pixel lens moves over
 * a 240x220 map, the camera follows it, and drawLightMask queues a magnified circular view through
 * ImageDraw.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen
{

	public static final byte STEP_INTRO = 0;
	public static final byte STEP_GAME = 1;

	public static final byte STEP_NONE = 0;

	int step;

	static int offsetX = 0;
	static int offsetY = 0;

	static int padding = 2;
	static int halfSize = 30;

	int mapWidth;
	int mapHeight;

	byte energy;
	byte maxEnergy;

	byte startX;
	byte startY;

	GameScreen2 game;

	int meter;

	int timeLeft;

	int kills;
	int combatTimer;

	boolean needsRedraw;

	boolean visible;

	int velX;
	int velY;

	static boolean actionPending;

	boolean zoomIn;
	boolean zoomOut;

	/**
	 * Shared square buffers of 2*halfSize (60) pixels used to build the magnified lens image.
	 */
	static Image maskImage = Image.createImage(halfSize * 2, halfSize * 2);
	static Image overlayImage = Image.createImage(halfSize * 2, halfSize * 2);

	static Graphics overlayGraphics = overlayImage.getGraphics();
	static Graphics maskGraphics = maskImage.getGraphics();

	/**
	 * While false, drawLightMask rebuilds the lens image on every call.
	 */
	boolean drawn = false;

	public GameScreen(GameScreen2 game)
	{
		this.game = game;
	}

	public void setup()
	{
		this.needsRedraw = false;

		switch (this.step)
		{
			case STEP_INTRO:

				this.zoomOut = false;
				this.zoomIn = false;

				// A fresh array drops any keys still held from before.
				this.game.hero.pressed = new boolean[4];

				this.timeLeft = 600;

				this.game.hero.reset();

				this.game.loadGuards();

				// The meter ranges from 0 to 14 in update and starts at 8.
				this.meter = 8;
				break;

			case STEP_GAME:

				int[] enemyData = new int[]{0, 100, 67, 0, 0};

				this.game.sprites = new Enemy(enemyData, this.game);

				this.maxEnergy = 10;
				this.energy = 10;

				this.kills = 0;
				this.combatTimer = 0;

				this.startX = 0;
				this.startY = 0;

				this.mapWidth = 240;
				this.mapHeight = 220;

				this.velX = 0;
				this.velY = 0;

				// 88-30 = 58 and 110-30 = 80, so the lens centre starts at (88,110), the middle of
				// a 176x220 view.
				offsetX = 88 - halfSize;
				offsetY = 110 - halfSize;
		}

	}

	public void update()
	{
		switch (this.step)
		{
			case STEP_INTRO:

				// Zoom-in wins when both keys are held.
				if (zoomIn)
				{
					if (this.meter < 14)
					{
						this.meter++;
					}
				}
				else if (this.zoomOut && this.meter > 0)
				{
					this.meter--;
				}

				this.game.hero.onUpdate();

				for (int i = 0; i < this.game.guards.length; ++i)
				{
					this.game.guards[i].update();
				}

				break;

			case STEP_GAME:

				offsetX += this.velX;
				offsetY += this.velY;

				// Clamping keeps the whole 60-pixel lens on the map: x in 0..180, y in 0..160.
				offsetX = Math.max(offsetX, 0);
				offsetX = Math.min(offsetX, this.mapWidth - halfSize * 2);

				offsetY = Math.max(offsetY, 0);
				offsetY = Math.min(offsetY, this.mapHeight - halfSize * 2);

		}

	}

	public void paintMeter(Graphics g)
	{
		switch (this.step)
		{
			case STEP_INTRO:

				TileMap.paintVerticalTiles(49, this.meter, 20, 1);

		}
	}

	public void drawTimer()
	{

		ImageDraw.addFilledShape((byte)1, TileMap.cameraX, TileMap.cameraY + 220, 30, 40, true, 36, 0, 900);

		ImageDraw.addTextEntry((byte)4, String.valueOf(timeLeft), TileMap.cameraX + 5, TileMap.cameraY + 220 - 20, 36, 16777215, 901);

	}

	public void render(Graphics graphics)
	{
		switch (this.step)
		{
			case STEP_INTRO:

				// The countdown only runs once the canvas reports finished; at zero the stage
				// ends, but the timer is still drawn that frame.
				if (this.game.canvas.finished)
				{
					--this.timeLeft;

					if (this.timeLeft <= 0)
					{
						MainCanvas.setState(MainCanvas.STATE_STAGE_END);
					}

					this.drawTimer();
				}

				this.game.hero.onPaint();

				for (int i = 0; i < this.game.guards.length; ++i)
				{
					this.game.guards[i].onPaint();
				}

				break;

			case STEP_GAME:

				// The camera must move first because every queued position below is relative to
				// TileMap.cameraX and cameraY.
				this.centerCamera(offsetX, offsetY);

				this.drawLightMask(offsetX, offsetY, halfSize, 2, graphics);

				this.drawEnergyBar(TileMap.cameraX + 176 - 40, TileMap.cameraY);

				if (this.game.camera.highlightActive)
				{
					this.game.camera.pulseHighlight();
					this.game.updateShake();
				}

		}

	}

	public void drawEnergyBar(int x, int y)
	{

		ImageDraw.addFilledShape((byte)1, x, y, 40, 5, true, 20, 15076904, 1000);
		// Width scales with energy after multiplying, so 5 of 10 gives 40*5/10 = 20 pixels.
		ImageDraw.addFilledShape((byte)1, x, y, 40 * energy / maxEnergy, 5, true, 20, 16247048, 1001);

	}

	public void centerCamera(int x, int y)
	{
		int centerX = 88 - halfSize;
		int centerY = 110 - halfSize;

		// Camera sits 58/80 pixels up-left of the lens, clamped to the map: offsetX 100 gives
		// cameraX 42, capped at 240-176 = 64; with mapHeight 220 cameraY is always 0.
		TileMap.cameraX = (short)(x - centerX);
		TileMap.cameraX = (short)Math.max(TileMap.cameraX, 0);
		TileMap.cameraX = (short)Math.min(TileMap.cameraX, this.mapWidth - 176);

		TileMap.cameraY = (short)(y - centerY);
		TileMap.cameraY = (short)Math.max(TileMap.cameraY, 0);
		TileMap.cameraY = (short)Math.min(TileMap.cameraY, this.mapHeight - 220);
	}

	public void keyPressed(int keyCode)
	{
		switch (this.step)
		{
			case STEP_INTRO:

				this.game.hero.pressKey(keyCode);

				switch (keyCode)
				{
					case 35: // '#'

						this.zoomIn = true;

						break;

					case 42: // '*'

						this.zoomOut = true;

				}

				break;

			case STEP_GAME:

				// Each direction accepts a negative device key code or a digit key ('4', '6', '2',
				// '8', '5').
				switch (keyCode)
				{
					case -3:
					case 52:

						this.velX = -5;

						break;

					case -4:
					case 54:

						this.velX = 5;

						break;

					case -1:
					case 50:

						this.velY = -5;

						break;

					case -2:
					case 56:

						this.velY = 5;

						break;

					case -5:
					case 53:

						this.game.shakeTimer = 5;

						this.game.addEffect(TileMap.cameraX + 120, TileMap.cameraY + 200, 10, 0);

						// Only when actionPending is true does the action change sprite state and
						// queue image 60 near the lens.
						if (actionPending)
						{
							this.game.sprites.setState((byte)3);

							ImageDraw.addImageEntry(
								60,
								offsetX + 8,
								offsetY - 3,
								Graphics.LEFT | Graphics.TOP,
								(byte)0,
								2
							);
						}

				}

		}

	}

	public void keyReleased(int keyCode)
	{
		switch (this.step)
		{
			case STEP_INTRO:

				this.game.hero.releaseKey(keyCode);

				this.zoomIn = false;
				this.zoomOut = false;

				break;

			case STEP_GAME:

				// Any release stops movement on both axes, even if another direction key is still
				// held.
				this.velX = 0;
				this.velY = 0;

				actionPending = false;

		}
	}

	public void drawLightMask(int x, int y, int radius, int factor, Graphics g)
	{

		ImageDraw.addImageRegion(55, TileMap.cameraX + MainCanvas.timerA, TileMap.cameraY + MainCanvas.timerB, TileMap.cameraX, TileMap.cameraY, 176, 220, Graphics.LEFT | Graphics.TOP, (byte)0, 0);
		ImageDraw.addImageEntry(61, TileMap.cameraX + 88, TileMap.cameraY + 220 - 27, Graphics.HCENTER | Graphics.VCENTER, (byte)0, 1);

		if (!drawn)
		{
			// stretch the area under the lens horizontally, then vertically
			for (int i = 0; i < 2 * radius; ++i)
			{
				// Column i samples source column x + radius - (radius-i)/factor; with radius 30
				// and factor 2, columns 0..59 read x+15..x+44, stretching 30 columns to 60.
				ImageDraw.drawImageRegion(maskGraphics, ImageDraw.getCachedImage(55), i, 0, x + (radius - (radius - i) / factor), y, 1, 2 * radius, Graphics.LEFT | Graphics.TOP, 0);
			}

			for (int i = 0; i < 2 * radius; ++i)
			{
				// Repeats the stretch on rows, turning the mask into a doubly magnified overlay.
				ImageDraw.drawImageRegion(overlayGraphics, maskImage, 0, i, 0, radius - (radius - i) / factor, radius * 2, 1, Graphics.LEFT | Graphics.TOP, 0);
			}

			// draw the result row by row, clipped to a circle
			for (int i = 0; i < 2 * radius; ++i)
			{
				// Half-chord of the circle: radius 30 gives 0 at row 0, 22 at row 10 (isqrt(500))
				// and 30 at row 30.
				int halfWidth = isqrt(radius * radius - (radius - i) * (radius - i));
				int drawX = x + radius - halfWidth;
				int drawY = y + i;
				int srcX = radius - halfWidth;
				int srcY = i;

				ImageDraw.addImageRegion(73, drawX, drawY, srcX, srcY, halfWidth * 2, 1, Graphics.LEFT | Graphics.TOP, (byte)0, 1);
				ImageDraw.drawImageRegion(g, overlayImage, drawX, drawY, srcX, srcY, halfWidth * 2, 1, Graphics.LEFT | Graphics.TOP, 0);
			}

		}

		// The frame image sits 11 pixels up-left of the lens.
		ImageDraw.addImageEntry(53, x - 11, y - 11, Graphics.LEFT | Graphics.TOP, (byte)0, 1);

	}

	// integer square root by Newton's method, done at 100x scale and truncated
	public static final int isqrt(int value)
	{
		// Zero or negative input returns 0, which the top row of the lens produces.
		if (value > 0)
		{
			// Works at 100x scale so the result keeps two digits before truncation; value above
			// 214748 overflows the int product.
			int scaled = value * 10000;
			int previous = 0;
			boolean decreasing = true;

			int estimate = 10000;

			do
			{
				previous = estimate;
				estimate = scaled / estimate;
				estimate += previous;
				estimate >>= 1;
				decreasing = (estimate < previous);
			}
			while (decreasing);

			// Iteration stops once the estimate no longer falls; value 500 settles at 2236, giving
			// 22.
			return (previous / 100);
		}

		return (0);
	}

}
