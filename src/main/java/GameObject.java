/**
 * Abstract base for the game's objects: it defines the byte type codes, which skip some values,
 * and holds the state every object shares, including position, body size, draw offsets, hit
 * points, spawn point, facing, walk speed, timer, score and variant. Subclasses supply behaviour
 * only through onUpdate and onPaint, so the base class has no logic of its own.
 */
public abstract class GameObject {
  public static final byte TYPE_NONE = 0;
  
  public static final byte TYPE_WALL = 1;
  
  public static final byte TYPE_FLOOR = 4;
  
  public static final byte TYPE_DOOR = 5;
  
  public static final byte TYPE_KEY = 6;
  
  public static final byte TYPE_SWITCH = 7;
  
  public static final byte TYPE_SPIKE = 9;
  
  public static final byte TYPE_COIN = 10;
  
  public static final byte TYPE_GEM = 11;
  
  public static final byte TYPE_LADDER = 12;
  
  public static final byte TYPE_PLATFORM = 14;
  
  public static final byte TYPE_ROPE = 15;
  
  public static final byte TYPE_SPRING = 17;
  
  public static final byte TYPE_WATER = 18;
  
  public static final byte TYPE_ICE = 19;
  
  public static final byte TYPE_MOVER = 20;
  
  public static final byte TYPE_ENEMY = 21;
  
  public static final byte TYPE_PLAYER = 22;
  
  public static final byte TYPE_PORTAL = 23;
  
  public static final byte TYPE_BRIDGE = 24;
  
  public static final byte TYPE_TRAP = 25;
  
  public static final byte TYPE_LEVER = 26;
  
  public static final byte TYPE_TORCH = 28;
  
  public static final byte TYPE_CRATE = 29;
  
  public static final byte TYPE_BARREL = 30;
  
  public static final byte TYPE_CHEST = 31;
  
  public static final byte TYPE_BOMB = 32;
  
  public static final byte TYPE_ARROW = 33;
  
  public static final byte TYPE_NPC = 34;
  
  public static final byte TYPE_SIGN = 35;
  
  public static final byte TYPE_EXIT = 36;
  
  public static final byte TYPE_START = 37;
  
  public static final byte TYPE_CHECKPOINT = 38;
  
  public static final byte TYPE_FAN = 39;
  
  public static final byte TYPE_CLOUD = 40;
  
  public static final byte TYPE_BUTTON = 41;
  
  public static final byte TYPE_DECOR = 42;
  
  public byte activeState;
  
  public byte state;
  
  public int posX;
  
  public int posY;
  
  public int bodyWidth;
  
  public int bodyHeight;
  
  public int drawOffsetX;
  
  /**
   * Separate horizontal draw offset kept next to drawOffsetX, so a subclass can pick one depending
   * on facingLeft.
   */
  public int mirroredDrawOffsetX;
  
  public int drawOffsetY;
  
  public short hitPoints;
  
  public short hitTop;
  
  public short maxHitPoints;
  
  public short hitBottom;
  
  public short spawnX;
  
  public short spawnY;
  
  public boolean facingLeft;
  
  public byte walkSpeed;
  
  public int timer;
  
  /**
   * Package-private like drawX and drawY, so only classes in the same package can read or change
   * it.
   */
  byte hitCooldown;
  
  public short score;
  
  public byte variant;
  
  int drawX;
  
  int drawY;
  
  /**
   * Each subclass implements both hooks; the base class never calls them itself.
   */
  public abstract void onUpdate();
  
  public abstract void onPaint();
}
