import java.util.Random;
import javax.microedition.lcdui.Image;

public final class GameScreen2 implements EnvelopeTables {

   private short[] lineTable;
   private short[] columnOffsets;
   private short[] defaultFrames;
   private short[] altFrames;
   private byte[]  frameFlags;
   private short[] bgTiles;
   private short[] bgAttributes;
   private short[] bgIndex;
   private short[] amplitudeTable;
   private short[] colEnds;
   private short[] digitWidths;
   private short[] armFrames;
   private short[] frameHeights;
   private short[] extraFrames;
   private short[] frameOffsetsY;
   private short[] dxTable;
   private short[] dyTable;
   private byte[]  heightTable;
   private byte[]  frameIndexA;
   private byte[]  baseOffsets;
   private byte[]  flagBytes;
   private byte[]  fallBytes;
   private byte[]  leftFrames;
   private byte[]  mapDataF;
   private byte[]  levelCodes;
   private byte[]  frameIdsA;
   private byte[]  frameIdsB;
   private byte[]  mapDataI;
   private byte[]  mapDataJ;
   private byte[]  frameIdsC;
   private byte[]  frameIdsD;
   private byte[]  mapDataM;
   private byte[]  mapDataN;
   private byte[]  mapDataO;
   private byte[]  flags;
   private byte[]  frameLeft;
   private byte[]  mapDataR;
   private byte[]  mapDataS;
   private byte[]  frameRight;
   private short[] heightTable2;
   private short[] shortTableB;
   private short[] jumpTable;
   private byte[]  byteTableA;
   private byte[]  byteTableB;
   private byte[][] byteGrid;
   private byte[][] altTileMap;
   private byte[][] byteGridB;
   private byte[][] byteGridC;
   private short[][] pixelMapA;
   private short[][] shortGridB;
   private short[][] frames;
   private short[][] pixelMapB;
   private short[][] altTileSizes;
   private short[][] shortGridF;
   private short[][] shortGridG;
   private short[][] shortGridH;
   private short[][] shortGridI;
   private short[][] shortGridJ;
   private short[][] shortGridK;
   private short[][] shortGridL;
   private short[][] shortGridM;
   private short[][] shortGridN;
   private short[][] shortGridO;
   private short[][] shortGridP;
   private short[][] pixelMapC;
   private short[][] pixelMapD;
   private int[][] pathTable;
   /**
    * Initial capacity 15; StringBuffer grows past it when needed.
    */
   private final StringBuffer stringBuffer=new StringBuffer(15);
   private KeyHandler keyState;
   private GameState config;
   private Renderer renderer;
   private byte[] menuCursor;
   private byte[] menuSlot;
   private Image backgroundImage;
   private Random random;
   private boolean flagPending;
   /**
    * 128 by 128 holds until setViewport supplies the real size.
    */
   private int viewWidth=128;
   private int viewHeight=128;
   private int frameStep=1;
   private int hitX;
   private int hitY;
   private int hitW;
   private int hitH;
   private int attackX;
   private int attackY;
   private int attackW;
   private int attackH;
   private int bodyOffX;
   private int bodyOffY;
   private int bodyW;
   private int bodyH;
   private int hitCount;
   boolean active;
   private int shakeOffset;
   private int originX;
   private int originY;
   private int cursorRow;
   private int cursorCol;
   private int cursorSpan;
   /**
    * Static, so the count is shared by all instances; initStatics sets it to 3.
    */
   private static int frameCounter;
   private int frameCount;
   private int frameIndex;
   private boolean paused=false;
   Stats stats=null;
   private int step;
   private boolean transition;
   private boolean introPlayed=false;
   private boolean endPlayed=false;
   private int activeId=-1;
   private int lastIndex=-1;
   private int currentIndex=0;
   private boolean flagA;
   private boolean flagB;
   private boolean flagC;
   private boolean downHeld;
   private Sprite playerSprite;
   private Sprite boatSprite;
   private Sprite actor;
   private Sprite tempSprite;
   private Sprite directionIndicator;
   private Sprite cursor;
   private int scriptIndex;
   private int phase=1;
   private boolean active2;
   private int deathTime;
   private byte[] activeFrames=null;
   private int savedY;
   private int triggerTime=-1;
   private int nextState=0;
   private int mode;
   private int nextMode;
   private boolean modePending=false;
   private int delayTimer;
   private int lastUpdateTime;
   private int lastFlipTime;
   private int lastTurnTime;
   private int ceilingY;
   private int floorY;
   private boolean stepPending;
   private byte[][] frames2;
   private int pendingFrame=-1;
   private int cooldown;
   private boolean disabled;
   private boolean ended;
   private int minY;
   private int maxY;
   private int lockTarget;
   private boolean alternate;
   private int nextSpawnTime;
   private int spriteCount=0;
   private int lastTick=-1;
   private Sprite[] sprites=null;
   private int drawX;
   private int drawY;
   private int anchorX;
   private int focusY;
   private int rangeLeft;
   private int rangeRight;
   private int phase2;
   private long stateTimer;
   private boolean moving;
   private int elapsed;
   private int elapsedMs;
   private boolean cleared;
   private int bonusTime;
   private int bonusStep;
   private boolean[] occupied;
   private int[] spawnSlots;
   private int lastSpawnTick=-1;
   private int lastFlashTick=-1;
   private int lastSpawnIndex=-1;
   private boolean bonusActive=false;
   private int stepDx;
   private int stepDy;
   private int cooldownUntil=-1;
   private Sprite leftSprite;
   private Sprite rightSprite;
   private int ceilingOffset;
   private int timerA;
   private int timerB;
   private boolean doneFlag;
   private boolean firedFlag;
   private int moveDelta;
   private Sprite effectSprite;
   private Sprite bonusSprite;
   private Sprite markerSprite;
   private int scrollOffset=0;
   private int baseY=0;
   private int heightDirection=0;
   private long lastTick2;
   private int firstLandTime;
   private int speedLevel=4;
   private short[] cellRowShorts=null;
   private short[] spriteTable=null;
   private int[] drawX2=null;
   private int[] drawY2=null;
   private int[] drawDepth=null;
   private int[] auxA=null;
   private int[] auxB=null;
   private int[] auxC=null;
   private int slotCount;
   private int timer;
   private int baseSpeed;
   private int baseX;
   private int endX;
   private int cellHeight;
   private int cellWidth;
   private int depthStepA;
   private int depthStepB;
   private int bandHeight;
   private int bandCount;
   private int bandStep;
   private int posX;
   private Controller controller=null;
   private Image backBuffer;
   private boolean loaded;
   /**
    * Laid out as twelve records of four shorts each (48 values), with the third value of every
    * record zero.
    */
   private static final short[] spriteTableInit={
      93, 56, 0, 414, 31, 38, 0, 401, 93, 56, 0, 402, 94, 22, 0, 403, 31, 38, 0, 404, 93, 56, 0, 405, 94, 22, 0, 406,
      0, 0, 0, 413, 121, 50, 0, 411, 121, 68, 0, 411, 70, 74, 0, 418, 101, 17, 0, 419, 64, 66, 0, 417,
   };

   final void setHandler(KeyHandler instance) {
      keyState=instance;
   }

   public GameScreen2(final GameState gameState,final Renderer renderer) {
      this.renderer=renderer;
      config=gameState;
      // Sprite.offsetY is static, so this shifts drawing for every Sprite, not just this screen's;
      // originY is set to the same 16 to keep the two aligned.
      Sprite.offsetY=16;
      originY=16;
   }

   final void onAction(final int action) {
      switch(action) {
      case 0:
         // Sets hitCount to the last slot index; with slotCount zero it becomes -1.
         hitCount=slotCount-1;
         break;

      case 1: {
         // The stats field starts null, so action 1 needs stats assigned beforehand or it throws a
         // NullPointerException; it also returns, where action 0 breaks.
         stats.add(3, 10);
         return;
      }
      }
   }

   private static void initStatics() {
      frameCounter=3;
   }

   final void clearFlags() {
      flagA=false;
      flagB=false;
      flagC=false;
      downHeld=false;
   }

   final void reset() {
      // The stage restarts at 1, not 0, matching the field's initial value, so getStage never
      // reports 0 after a reset.
      frameStep=1;
      step=0;
   }

   final void setViewport(final int width,final int height) {
      viewWidth=width;
      viewHeight=height;
      // Repeats the constructor's pairing so a viewport change leaves Sprite.offsetY and originY
      // equal.
      Sprite.offsetY=16;
      originY=16;
   }

   public final void release() {
      // Drops only this screen's reference to the back buffer; the image itself is freed once
      // nothing else refers to it.
      backBuffer=null;
      // A flag left pending is taken during release rather than lost with the screen.
      if (flagPending) {
         takeFlag();
      }
   }

   /**
    * Folds a negative draw from random onto its magnitude; random has to be assigned before the
    * first call.
    */
   private int randomNonNegative() {
      int value=random.nextInt();
      if (value<0) {
         return -value;
      }
      return value;
   }

   final int getStage() {
      return frameStep;
   }


}
