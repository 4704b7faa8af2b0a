import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen2 implements EnvelopeTables {

   private short[] modeAHudLayout;
   private short[] modeBHudLayout;
   private short[] stage1Markers;
   private short[] stage1Objects;
   private byte[]  stage1ScatterOffsets;
   private short[] stage2Markers;
   private short[] stage2Objects;
   private short[] stage2SlotLayout;
   private short[] stage3Markers;
   private short[] stage4Markers;
   private short[] stage4Objects;
   private short[] stage5Markers;
   private short[] stage5Objects;
   private short[] hopHeights;
   private short[] smallHopHeights;
   private short[] dxTable;
   private short[] dyTable;
   private byte[]  fallFrames;
   private byte[]  fallOffsetsX;
   private byte[]  fallOffsetsY;
   private byte[]  introShake;
   private byte[]  landingShake;
   private byte[]  edgeShake;
   private byte[]  edgeShakeAlt;
   private byte[]  propOffsetsY;
   private byte[]  ladderDownFrames;
   private byte[]  ladderDownFramesAlt;
   private byte[]  ladderDownDx;
   private byte[]  ladderDownDy;
   private byte[]  ladderUpFrames;
   private byte[]  ladderUpFramesAlt;
   private byte[]  ladderUpDx;
   private byte[]  ladderUpDy;
   private byte[]  actorLadderUpDx;
   private byte[]  actorLadderUpDy;
   private byte[]  actorLadderUpFrames;
   private byte[]  actorLadderDownDx;
   private byte[]  actorLadderDownDy;
   private byte[]  actorLadderDownFrames;
   private short[] reentryOffsetsY;
   private short[] jumpUpHeights;
   private short[] jumpTable;
   private byte[]  jumpUpFrames;
   private byte[]  reentryFrames;
   private byte[][] stage1Script;
   private byte[][] stage2Script;
   private byte[][] stage3Script;
   private byte[][] stage4Script;
   private short[][] itemPath5;
   private short[][] itemPath6;
   private short[][] itemPath7;
   private short[][] itemPath8;
   private short[][] itemPath9;
   private short[][] itemPath10;
   private short[][] itemPath11;
   private short[][] itemPath12;
   private short[][] itemPath13;
   private short[][] itemPath14;
   private short[][] itemPath15;
   private short[][] itemPath16;
   private short[][] itemPath17;
   private short[][] itemPath18;
   private short[][] itemPath19;
   private short[][] itemPath20;
   private short[][] kind13Path0;
   private short[][] kind13Path1;
   private int[][] pathTable;
   /**
    * Initial capacity 15; StringBuffer grows past it when needed.
    */
   private final StringBuffer stringBuffer=new StringBuffer(15);
   private InputState keyState;
   private ItemFlags config;
   private Accumulator rewardCounter;
   private byte[] backTileSlots;
   private byte[] frontTileSlots;
   private Image backgroundImage;
   private Random random;
   private boolean configDirty;
   /**
    * 128 by 128 holds until setViewport supplies the real size.
    */
   private int viewWidth=128;
   private int viewHeight=128;
   private int screenState=1;
   private int livesIconX;
   private int livesIconY;
   private int livesColonX;
   private int livesColonY;
   private int livesCountX;
   private int livesCountY;
   private int levelLabelX;
   private int levelLabelY;
   private int levelColonX;
   private int levelColonY;
   private int levelCountX;
   private int levelCountY;
   private int hitCount;
   boolean runFinished;
   private int shakeOffset;
   private int originX;
   private int originY;
   private int topBandRed;
   private int topBandGreen;
   private int topBandBlue;
   /**
    * Static, so the count is shared by all instances; queueIntroAfterLoad sets it to 3.
    */
   private static int stateAfterLoad;
   private int stateTime;
   private int paintCount;
   private boolean tokensUnsaved=false;
   CounterArray stats=null;
   private int loadStep;
   private boolean transition;
   private boolean introPlayed=false;
   private boolean endPlayed=false;
   private int panelTimer=-1;
   private int panelSlide=-1;
   private int panelOffset=0;
   private boolean holdingUp;
   private boolean holdingDown;
   private boolean holdingLeft;
   private boolean holdingRight;
   private Sprite playerSprite;
   private Sprite boatSprite;
   private Sprite actor;
   private Sprite itemSprite;
   private Sprite kind14Sprite;
   private Sprite kind15Sprite;
   private int scriptIndex;
   private int phase=1;
   private boolean firstAttempt;
   private int shakeStart;
   private byte[] shakeTable=null;
   private int fallLabelX;
   private int fallLabelStart=-1;
   private int endCause=0;
   private int mode;
   private int nextMode;
   private boolean modePending=false;
   private int delayTimer;
   private int lastUpdateTime;
   private int lastFlipTime;
   private int lastTurnTime;
   private int ceilingY;
   private int floorY;
   private boolean knockoutScored;
   private byte[][] dropScript;
   private int lastScriptTick=-1;
   private int cooldown;
   private boolean poweredUp;
   private boolean capturing;
   private int minY;
   private int maxY;
   private int lastMoveTick;
   private boolean alternate;
   private int nextSpawnTime;
   private int spriteCount=0;
   private int lastTick=-1;
   private Sprite[] sprites=null;
   private int drawX;
   private int drawY;
   private int liftX;
   private int liftY;
   private int liftMinX;
   private int liftMaxX;
   private int liftPhase;
   private long liftWaitTime;
   private boolean onLift;
   private int powerUpSpotCount;
   private int powerUpSpotIndex;
   private boolean powerUpSpent;
   private int finishTime;
   private int bonusTime;
   private int bonusStep;
   private boolean[] occupied;
   private int[] spawnSlots;
   private int lastSpawnTick=-1;
   private int lastKind15Spawn=-1;
   private int lastKind15Tick=-1;
   private boolean bonusUnlocked=false;
   private int stepDx;
   private int stepDy;
   private int powerUpStart=-1;
   private Sprite leftSprite;
   private Sprite rightSprite;
   private int swingOffset;
   private int swingTime;
   private int dropTime;
   private boolean dropDone;
   private boolean dropChecked;
   private int dropOffset;
   private Sprite launcherSprite;
   private Sprite bonusSprite;
   private Sprite markerSprite;
   private int propOffsetY=0;
   private int bobY=0;
   private int bobDirection=0;
   private long lastStageTick;
   private int firstLandTime;
   private int launcherFrame=4;
   private short[] activeMarkers=null;
   private short[] activeObjects=null;
   private int[] backTileX=null;
   private int[] backTileY=null;
   private int[] backTileDepth=null;
   private int[] frontTileX=null;
   private int[] frontTileY=null;
   private int[] frontTileDepth=null;
   private int slotCount;
   private int timer;
   private int dropY;
   private int groundLineY;
   private int fallEndY;
   private int fallSpeed;
   private int pathSpanX;
   private int pathStepX;
   private int pathStepY;
   private int firstColumnX;
   private int columnSpacing;
   private int dropReach;
   private int posX;
   private int posY;
   private PopeyeCanvas controller=null;
   private Image previewImage;
   private boolean previewLoading;
   /**
    * Laid out as twelve records of four shorts each (48 values), with the third value of every
    * record zero.
    */
   private static final short[] stage3Objects={
      93, 56, 0, 414, 31, 38, 0, 401, 93, 56, 0, 402, 94, 22, 0, 403, 31, 38, 0, 404, 93, 56, 0, 405, 94, 22, 0, 406,
      0, 0, 0, 413, 121, 50, 0, 411, 121, 68, 0, 411, 70, 74, 0, 418, 101, 17, 0, 419, 64, 66, 0, 417,
   };

   final void setHandler(InputState input) {
      keyState=input;
   }

   public GameScreen2(final ItemFlags gameState,final Accumulator renderer) {
      this.rewardCounter=renderer;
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

   private static void queueIntroAfterLoad() {
      stateAfterLoad=3;
   }

   final void clearHeldDirections() {
      holdingUp=false;
      holdingDown=false;
      holdingLeft=false;
      holdingRight=false;
   }

   final void reset() {
      // The stage restarts at 1, not 0, matching the field's initial value, so getStage never
      // reports 0 after a reset.
      screenState=1;
      loadStep=0;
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
      previewImage=null;
      // A flag left pending is taken during release rather than lost with the screen.
      if (configDirty) {
         pollConfigChange();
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
      return screenState;
   }

  /**
   * Dispatches a paint (504), leave (506), enter (507) or tick (509) event to the
   * current screen state and switches state when the handler returns a new one.
   */
  private int processEvent(Graphics graphics, int event, int delta) {
    // Paints count frames for the overlay, ticks add delta to the state clock, and enter resets
    // both.
    switch (event) {
      case 504:
        paintCount++;
        break;
      case 507:
        this.stateTime = 0;
        paintCount = 0;
        break;
      case 509:
        this.stateTime += delta;
        break;
      default:
        break;
    }
    int result = 0;
    switch (screenState) {
      case 1: {
        // loading, one step per tick
        int next = 0;
        switch (event) {
          case 504:
            drawLocalizedBar(graphics, controller, originX, viewWidth, viewHeight, 0, 31, false);
            break;
          case 507:
            loadStep = 0;
            break;
          case 509:
            // One loading step runs per tick, so the bar can repaint between steps. loadStep keeps
            // rising after the default case, but by then the state has changed.
            switch (loadStep) {
              case 0:
                random = new Random(System.currentTimeMillis());
                break;
              case 1:
                phase = 1;
                // stats is created here because step 5 and the later states read it.
                stats = new CounterArray();
                stats.clear();
                break;
              case 2:
                ScoreTable.loadHighScore();
                break;
              case 3:
                modeBHudLayout = readShorts(63504);
                modeAHudLayout = readShorts(63516);
                hopHeights = readShorts(63524);
                smallHopHeights = readShorts(63525);
                dxTable = readShorts(63526);
                dyTable = readShorts(63527);
                fallFrames = readBytes(63521);
                fallOffsetsX = readBytes(63522);
                fallOffsetsY = readBytes(63523);
                introShake = readBytes(63520);
                landingShake = readBytes(63519);
                edgeShake = readBytes(63517);
                edgeShakeAlt = readBytes(63518);
                ladderDownFrames = readBytes(63530);
                ladderDownFramesAlt = readBytes(63529);
                ladderDownDx = readBytes(63531);
                ladderDownDy = readBytes(63532);
                ladderUpFrames = readBytes(63534);
                ladderUpFramesAlt = readBytes(63533);
                ladderUpDx = readBytes(63535);
                ladderUpDy = readBytes(63536);
                actorLadderUpDx = readBytes(63514);
                actorLadderUpDy = readBytes(63515);
                actorLadderUpFrames = readBytes(63513);
                actorLadderDownDx = readBytes(63511);
                actorLadderDownDy = readBytes(63512);
                actorLadderDownFrames = readBytes(63510);
                reentryOffsetsY = readShorts(63506);
                reentryFrames = readBytes(63505);
                jumpUpHeights = readShorts(63508);
                jumpUpFrames = readBytes(63507);
                jumpTable = readShorts(63509);
                itemPath5 = readShortGrid(63492);
                itemPath6 = readShortGrid(63493);
                itemPath7 = readShortGrid(63494);
                itemPath8 = readShortGrid(63495);
                itemPath9 = readShortGrid(63496);
                itemPath10 = readShortGrid(63497);
                itemPath11 = readShortGrid(63498);
                itemPath12 = readShortGrid(63499);
                itemPath13 = readShortGrid(63500);
                itemPath14 = readShortGrid(63501);
                itemPath15 = readShortGrid(63502);
                itemPath16 = readShortGrid(63503);
                itemPath18 = readShortGrid(63489);
                itemPath17 = readShortGrid(63488);
                itemPath20 = readShortGrid(63491);
                itemPath19 = readShortGrid(63490);
                pathTable = readIntGrid(63528);
                controller.unload();
                break;
              case 4:
                CacheUtil.collectGarbage();
                break;
              case 5: {
                boolean showMessage = false;
                releaseAll();
                // The message is held until the stats and layers are set up, then shown at the end
                // of this step.
                if (configDirty && !pollConfigChange()) {
                  showMessage = true;
                }
                if (!config.isModeA()) {
                  stats.set(0, roundForStage(config.getStartStage()));
                  stats.set(1, config.getStartStage());
                } else {
                  stats.set(0, config.getStartRound());
                  stats.set(1, firstStageOfRound(config.getStartRound()));
                }
                stats.set(2, 0);
                if (!config.isHard()) {
                  stats.set(3, 4);
                } else {
                  stats.set(3, 2);
                }
                stats.set(4, config.isHard() ? 0 : 1);
                stats.set(5, config.isModeA() ? 1 : 0);
                stats.set(7, config.getStartRound());
                phase = phaseForStage(stats.get(1));
                paintLayer(null, 301, 0, 0, 0, originX, originY);
                runFinished = false;
                if (showMessage) {
                  controller.showHint();
                }
                break;
              }
              default:
                // Step 6 is the first step past the last case, and it hands over to cache loading.
                next = 2;
                queueIntroAfterLoad();
                break;
            }
            loadStep++;
            break;
          default:
            break;
        }
        result = next;
        break;
      }
      case 2: {
        int next = 0;
        switch (event) {
          case 504:
            drawLocalizedBar(graphics, controller, originX, viewWidth, viewHeight,
                CacheUtil.loadedCount + CacheUtil.gcRetries, CacheUtil.size + 1, false);
            break;
          case 507:
            releaseAll();
            CacheUtil.releaseDirty();
            // The text cache holds 16 strings and each round adds its two round-name lines, so it
            // is emptied before every stage; the lines are read again as they are drawn.
            InfoPanel.resetTextCache();
            break;
          case 509:
            if (CacheUtil.loadOne(controller)) {
              CacheUtil.resetCounters();
              // stateAfterLoad is static. While it is 0 this state stays put after the cache is ready.
              next = stateAfterLoad;
            }
            break;
          default:
            break;
        }
        result = next;
        break;
      }
      case 3: {
        // level intro scene
        int time = this.stateTime;
        int next = 0;
        switch (event) {
          case 504: {
            // Milliseconds become a 60-per-second frame index that starts 500 ms into the state.
            // For example, 1000 ms gives (500 * 60) / 1000 = frame 30. Division truncates toward
            // zero, so roughly 484 to 516 ms all give frame 0, and earlier times give negative
            // frames.
            int frame = (time - 500) * 60 / 1000;
            int sceneEnd = 10;
            int revealTime = time;
            if (time < 0) {
              revealTime = 0;
            }
            int revealHeight;
            // The black curtain lifts by half a pixel per millisecond. With viewHeight 128 the
            // view is fully shown after 256 ms. Negative times are clamped to 0 first so the
            // height never goes negative.
            if ((revealHeight = revealTime >> 1) > viewHeight) {
              revealHeight = viewHeight;
            }
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            graphics.setColor(0);
            graphics.fillRect(originX, 0, viewWidth, viewHeight - revealHeight);
            // Drawing below is clipped to the revealed strip. The caller's clip is saved above and
            // restored after the phase switch, so the frame rate overlay is not clipped.
            graphics.setClip(originX, viewHeight - revealHeight, viewWidth, revealHeight);
            switch (phase) {
              case 1: {
                sceneEnd = 525;
                byte shake = 0;
                if (frame >= 482 && frame <= 505) {
                  // introPlayed makes the sound and vibration fire once per intro, not on every
                  // paint inside the window.
                  if (!introPlayed) {
                    playSound((byte) 13);
                    SoundManager.vibrate(250);
                  }
                  introPlayed = true;
                  // introShake is indexed 0 to 23 for frames 482 to 505, so it needs 24 entries.
                  // The same value shifts the background and the shakeOffset used by the title
                  // below.
                  shake = introShake[frame - 482];
                  shakeOffset = shake;
                } else {
                  shakeOffset = 0;
                }
                paintLayer(graphics, 305, time, 0, shake, originX, originY);
                if (frame >= 49) {
                  paintLayer(graphics, 307, 0, 0, 0, originX, originY);
                }
                findNthObject(403, 0);
                // findNthObject leaves posX and posY in whole pixels. Every use here shifts them
                // into 1/256-pixel units, so 256 is one pixel, 512 is two and 2048 is eight.
                posX <<= 8;
                posY <<= 8;
                if (frame >= 50) {
                  if (frame < 221) {
                    boatSprite.drawFrame(graphics, 3, posX, posY, false);
                  } else if (frame < 253) {
                    boatSprite.drawFrame(graphics, 3, posX, posY, true);
                  } else if (frame < 259) {
                    boatSprite.drawFrame(graphics, 4, posX, posY, true);
                  } else {
                    boatSprite.drawFrame(graphics, 5, posX, posY, true);
                  }
                }
                findNthObject(401, 0);
                posX <<= 8;
                posY <<= 8;
                if (frame >= 50) {
                  if (frame >= 221) {
                    if (frame < 434) {
                      playerSprite.drawFrame(graphics, 13, posX + 512, posY, false);
                    } else if (frame < 514) {
                      playerSprite.drawFrame(graphics, 6, posX, posY, false);
                    } else {
                      playerSprite.drawFrame(graphics, 0, posX, posY, false);
                    }
                  } else {
                    playerSprite.drawFrame(graphics, 0, posX, posY, false);
                  }
                }
                if (frame >= 221) {
                  if (frame < 434) {
                    drawCommonIcon(graphics, 2, (originX << 8) + posX + 2048, (originY << 8) + posY - 2048);
                  } else if (firstAttempt && findNthObject(412, 0) >= 0) {
                    drawCommonIcon(graphics, 2, (originX << 8) + (posX << 8),
                        (originY << 8) + (posY << 8) + (shakeOffset << 8));
                  }
                }
                findNthObject(414, 0);
                int actorY = posY << 8;
                int startX = viewWidth - 12 << 8;
                int targetX = posX << 8;
                // Shift binds looser than +, so this is (startX + targetX) >> 1, the midpoint.
                // With viewWidth 128, startX = (128 - 12) << 8 = 29696.
                int midX = startX + targetX >> 1;
                if (frame >= 50) {
                  if (frame < 88) {
                    actor.drawFrame(graphics, 2, startX, actorY, true);
                  } else if (frame < 120) {
                    // The actor covers the first half of the distance in 32 frames, stepping its
                    // walk frame every 6 frames through 8 frames.
                    int x = startX + (frame - 88) * (midX - startX) / 32;
                    actor.drawFrame(graphics, (frame - 88) / 6 % 8, x, actorY, true);
                  } else if (frame < 160) {
                    int x = midX + (frame - 120) * (targetX - midX) / 40;
                    actor.drawFrame(graphics, 11, x, actorY, true);
                  } else if (frame < 306) {
                    actor.drawFrame(graphics, 11, targetX, actorY, true);
                  } else if (frame >= 323 && frame < 334) {
                    // hopHeights must hold at least 11 entries and smallHopHeights at least 7,
                    // since both are indexed from each window's start frame.
                    actor.drawFrame(graphics, 18, targetX, actorY - hopHeights[frame - 323], true);
                  } else if (frame >= 346 && frame < 353) {
                    actor.drawFrame(graphics, 18, targetX, actorY - smallHopHeights[frame - 346], true);
                  } else if (frame >= 355 && frame < 366) {
                    actor.drawFrame(graphics, 18, targetX, actorY - hopHeights[frame - 355], true);
                  } else if (frame >= 376 && frame < 383) {
                    actor.drawFrame(graphics, 18, targetX, actorY - smallHopHeights[frame - 376], true);
                  } else if (frame >= 387 && frame < 398) {
                    actor.drawFrame(graphics, 18, targetX, actorY - hopHeights[frame - 387], true);
                  } else if (frame >= 408 && frame < 415) {
                    actor.drawFrame(graphics, 18, targetX, actorY - smallHopHeights[frame - 408], true);
                  } else if (frame < 435) {
                    actor.drawFrame(graphics, 18, targetX, actorY, true);
                  } else if (frame < 461) {
                    // dxTable and dyTable are indexed 0 to 25 for frames 435 to 460, so each needs
                    // 26 entries.
                    actor.drawFrame(graphics, 18, targetX - dxTable[frame - 435],
                        actorY - dyTable[frame - 435], true);
                  } else if (frame < 481) {
                    int fallStart;
                    // The fall starts 3.5 px (896) below actorY and reaches y 14336 (56 px)
                    // linearly over 20 frames. After that the actor stays at 14336.
                    int y = (fallStart = actorY + 896) + (frame - 461) * (14336 - fallStart) / 20;
                    actor.drawFrame(graphics, 18, targetX - 1536, y, true);
                  } else {
                    actor.drawFrame(graphics, 18, targetX - 1536, 14336, true);
                  }
                }
                paintLayer(graphics, 306, frame, time, 0, originX, originY);
                findNthObject(414, 0);
                posX <<= 8;
                posY <<= 8;
                posX -= 2304;
                posY -= 3712;
                if (frame >= 160) {
                  if (frame < 229) {
                    itemSprite.worldX = posX;
                    itemSprite.worldY = posY;
                    drawItem(graphics, itemSprite, 0, 0);
                  } else if (frame < 434) {
                    drawCommonIcon(graphics, 1, (originX << 8) + posX, (originY << 8) + posY);
                  }
                }
                paintLayer(graphics, 309, frame - 514, time, 0, originX, originY);
                paintLayer(graphics, 308, 0, stats.get(2), ScoreTable.getHighScore(), originX, originY);
                findNthObject(403, 0);
                posX <<= 8;
                posY <<= 8;
                if (frame >= 269) {
                  if (frame < 277) {
                    itemSprite.worldX = posX - 1536;
                    itemSprite.worldY = posY - 3584;
                    itemSprite.state = 0;
                    itemSprite.phase = 0;
                    drawItem(graphics, itemSprite, 0, 0);
                  } else if (frame < 305) {
                    // Shift binds looser than -, so this is (frame - 277) << 16, a 16.16 fraction
                    // that runs from 0 toward 1.0 (65536) over 28 frames. For example, frame 291
                    // gives (14 << 16) / 28 = 32768, which is 0.5.
                    long t = (frame - 277 << 16) / 28;
                    // drawX and drawY are read right after this call as the point on the path for
                    // t.
                    interpolatePoint(pathTable, 0, t, posX - 1536, posY - 3584);
                    int angle;
                    // Only the magnitude of the curve value is used as the item's state.
                    if ((angle = evaluateCurve(pathTable, 0, t)) < 0) {
                      angle = -angle;
                    }
                    itemSprite.worldX = drawX;
                    itemSprite.worldY = drawY;
                    itemSprite.state = angle;
                    itemSprite.phase = 0;
                    drawItem(graphics, itemSprite, 0, 0);
                  } else if (frame < 300) {
                    itemSprite.worldX = posX - 2176;
                    itemSprite.worldY = posY - 3584;
                    itemSprite.state = 0;
                    itemSprite.phase = 0;
                    itemSprite.flipped = false;
                    drawItem(graphics, itemSprite, 0, 0);
                  } else if (frame < 514) {
                    int width = CacheUtil.getCachedArray(8)[0].getWidth();
                    int height = CacheUtil.getCachedArray(8)[0].getHeight();
                    int bubbleX = posX - 1152;
                    // The bubble is offset left and up by its own width and height from this
                    // anchor point. The icon is then placed 2 px further left of the anchor.
                    int bubbleY = posY - 3072;
                    drawSprite(graphics, CacheUtil.getCachedArray(8), 0, (originX << 8) + bubbleX - (width << 8),
                        (originY << 8) + bubbleY - (height << 8));
                    int iconX = bubbleX - (CacheUtil.getCachedArray(8)[1].getWidth() + 2 << 8);
                    int iconY = bubbleY + (CacheUtil.getCachedArray(8)[1].getHeight() - height / 2 << 8);
                    drawSprite(graphics, CacheUtil.getCachedArray(8), 1, (originX << 8) + iconX,
                        (originY << 8) + iconY);
                  }
                }
                if (frame < 519) {
                  drawTitleCard(graphics, frame, 46, config.getX(), config.getY());
                }
                break;
              }
              case 2: {
                sceneEnd = 203;
                paintLayer(graphics, 305, time, 0, 0, originX, originY);
                if (frame >= 49) {
                  paintLayer(graphics, 307, 0, 0, 0, originX, originY);
                }
                findNthObject(403, 0);
                posX <<= 8;
                posY <<= 8;
                if (frame >= 46) {
                  if (frame < 61) {
                    boatSprite.drawFrame(graphics, 12, posX, posY, true);
                  } else if (frame < 69) {
                    boatSprite.drawFrame(graphics, 9, posX, posY, true);
                  } else {
                    boatSprite.drawFrame(graphics, 10, posX, posY, true);
                  }
                }
                findNthObject(401, 0);
                posX <<= 8;
                posY <<= 8;
                if (frame >= 46) {
                  playerSprite.drawFrame(graphics, 0, posX, posY, false);
                }
                findNthObject(414, 0);
                posX <<= 8;
                posY <<= 8;
                if (frame >= 50) {
                  actor.drawFrame(graphics, 2, posX, posY, true);
                }
                paintLayer(graphics, 306, frame, time, 0, originX, originY);
                paintLayer(graphics, 309, frame - 193, time, 0, originX, originY);
                paintLayer(graphics, 308, 0, stats.get(2), ScoreTable.getHighScore(), originX, originY);
                findNthObject(403, 0);
                posX <<= 8;
                posY <<= 8;
                if (frame >= 69 && frame < 198) {
                  int width = CacheUtil.getCachedArray(8)[0].getWidth();
                  int height = CacheUtil.getCachedArray(8)[0].getHeight();
                  int bubbleX = posX - 1152;
                  int bubbleY = posY - 3072;
                  drawSprite(graphics, CacheUtil.getCachedArray(8), 0, (originX << 8) + bubbleX - (width << 8),
                      (originY << 8) + bubbleY - (height << 8));
                  int iconX = bubbleX - (CacheUtil.getCachedArray(8)[2].getWidth() + 2 << 8);
                  int iconY = bubbleY + (CacheUtil.getCachedArray(8)[2].getHeight() - height / 2 << 8);
                  drawSprite(graphics, CacheUtil.getCachedArray(8), 2, (originX << 8) + iconX, (originY << 8) + iconY);
                }
                if (frame < 198) {
                  drawTitleCard(graphics, frame, 46, config.getX(), config.getY());
                }
                break;
              }
              case 3: {
                sceneEnd = 365;
                paintLayer(graphics, 305, time, 0, 0, originX, originY);
                int flyX;
                int flyY;
                // The flight is a chain of linear segments in 1/256 px. Each segment ends exactly
                // where the next begins: 384 + 1920 = 2304, -2194 + 8118 = 5924, and so on. Keep
                // the endpoints matched when changing a segment or the flight will jump.
                if (frame < 31) {
                  flyX = 384;
                  flyY = -2194;
                } else if (frame < 112) {
                  flyX = 384 + (frame - 31) * 1920 / 81;
                  flyY = -2194 + (frame - 31) * 8118 / 81;
                } else if (frame < 175) {
                  flyX = 2304 + (frame - 112) * 7488 / 63;
                  flyY = 5924 + (frame - 112) * -3236 / 63;
                } else if (frame < 252) {
                  flyX = 9792 + (frame - 175) * 9472 / 77;
                  flyY = 2688;
                } else if (frame < 298) {
                  flyX = 19264 + (frame - 252) * 4800 / 46;
                  flyY = 2688 + (frame - 252) * -2140 / 46;
                } else if (frame < 315) {
                  flyX = 24064;
                  flyY = 548 + (frame - 298) * -2742 / 17;
                } else {
                  flyX = 24064;
                  flyY = -2194;
                }
                int wingFrame;
                // Shift binds tighter than &, so this is (frame >> 3) & 3, a step every 8 frames.
                // Mapping 3 to 1 turns 0,1,2,3 into the ping-pong sequence 0,1,2,1.
                if ((wingFrame = 3 & frame >> 3) == 3) {
                  wingFrame = 1;
                }
                drawSprite(graphics, CacheUtil.getCachedArray(13), wingFrame, (originX << 8) + flyX, (originY << 8) + flyY);
                int boatFrame = 16;
                if ((3 & frame >> 3) != 0) {
                  boatFrame++;
                }
                if (frame < 298) {
                  // The boat hangs 1728 (6.75 px) below the bird. At frame 298 that is 548 + 1728
                  // = 2276, the start value of the drop below.
                  flyY += 1728;
                } else if (frame < 315) {
                  findNthObject(403, 0);
                  // The boat drops from 2276 to the resting y of object 403 over 17 frames.
                  flyY = 2276 + (frame - 298) * ((posY << 8) - 2276) / 17;
                } else {
                  findNthObject(403, 0);
                  flyY = posY << 8;
                  boatFrame = 16;
                  if (frame > 330) {
                    boatFrame = 0;
                  }
                }
                boatSprite.drawFrame(graphics, boatFrame, flyX, flyY, false);
                findNthObject(401, 0);
                posX <<= 8;
                posY <<= 8;
                if (frame >= 31) {
                  if (frame < 158) {
                    playerSprite.drawFrame(graphics, 0, posX, posY, false);
                  } else {
                    playerSprite.drawFrame(graphics, 6, posX, posY, false);
                  }
                }
                findNthObject(414, 0);
                posX <<= 8;
                posY <<= 8;
                if (frame >= 31) {
                  actor.drawFrame(graphics, 2, posX, posY, true);
                }
                paintLayer(graphics, 306, frame, time, 0, originX, originY);
                paintLayer(graphics, 309, frame - 355, time, 0, originX, originY);
                paintLayer(graphics, 308, 0, stats.get(2), ScoreTable.getHighScore(), originX, originY);
                if (frame >= 105) {
                  if (frame < 172) {
                    drawCommonIcon(graphics, 15, (originX << 8) + 4928, (originY << 8) + 9051);
                  } else if (frame >= 189) {
                    if (frame < 238) {
                      drawCommonIcon(graphics, 15, (originX << 8) + 14144, (originY << 8) + 5705);
                    } else if (frame < 291) {
                      drawCommonIcon(graphics, 15, (originX << 8) + 20480, (originY << 8) + 5705);
                    } else if (frame < 330) {
                      drawCommonIcon(graphics, 15, (originX << 8) + 27008, (originY << 8) + 4608);
                    }
                  }
                }
                if (frame < 460) {
                  drawTitleCard(graphics, frame, 46, config.getX(), config.getY());
                }
                break;
              }
              case 4: {
                sceneEnd = 300;
                paintLayer(graphics, 305, time, 0, 0, originX, originY);
                if (frame >= 49) {
                  if (frame < 225) {
                    hitCount = slotCount;
                  } else {
                    hitCount = slotCount - (frame - 225 >> 2);
                    if (hitCount < 0) {
                      hitCount = 0;
                    }
                  }
                  paintLayer(graphics, 307, 0, 0, 0, originX, originY);
                }
                hitCount = 0;
                findNthObject(416, 0);
                posX <<= 8;
                posY <<= 8;
                int startX = posX;
                int startY = posY;
                findNthObject(403, 0);
                posX <<= 8;
                posY <<= 8;
                if (frame >= 46) {
                  if (frame < 61) {
                    boatSprite.drawFrame(graphics, 3, startX, startY, false);
                  } else if (frame < 229) {
                    // The boat moves from object 416 to object 403 over the 168 frames from 61 to
                    // 228.
                    boatSprite.worldX = startX + (frame - 61) * (posX - startX) / 168;
                    boatSprite.worldY = startY;
                    boatSprite.flipped = false;
                    // Shift binds tighter than &, so the state is ((worldX - startX) >> 10) & 3.
                    // The boat cycles four frames, one every 4 px (1024) travelled.
                    boatSprite.state = 3 & boatSprite.worldX - startX >> 10;
                    boatSprite.draw(graphics);
                  } else if (frame < 255) {
                    boatSprite.drawFrame(graphics, 1, posX, startY, false);
                  } else {
                    boatSprite.drawFrame(graphics, 1, posX, startY, true);
                  }
                }
                findNthObject(401, 0);
                posX <<= 8;
                posY <<= 8;
                if (frame >= 46) {
                  playerSprite.drawFrame(graphics, 0, posX, posY, false);
                }
                findNthObject(405, 0);
                posX <<= 8;
                posY <<= 8;
                if (frame >= 50) {
                  actor.drawFrame(graphics, 2, posX, posY, true);
                }
                paintLayer(graphics, 306, frame, time, 0, originX, originY);
                paintLayer(graphics, 309, frame - 225, time, 0, originX, originY);
                paintLayer(graphics, 308, 0, stats.get(2), ScoreTable.getHighScore(), originX, originY);
                if (frame < 198) {
                  drawTitleCard(graphics, frame, 46, config.getX(), config.getY());
                }
                break;
              }
              case 5: {
                sceneEnd = 160;
                paintLayer(graphics, 305, time, 0, 0, originX, originY);
                hitCount = 0;
                findNthObject(401, 0);
                posX <<= 8;
                posY <<= 8;
                if (frame >= 46) {
                  playerSprite.drawFrame(graphics, 0, posX, posY, false);
                }
                paintLayer(graphics, 306, frame, time, 0, originX, originY);
                paintLayer(graphics, 309, frame - 225, time, 0, originX, originY);
                paintLayer(graphics, 308, 0, stats.get(2), ScoreTable.getHighScore(), originX, originY);
                if (frame < 160) {
                  drawTitleCard(graphics, frame, 46, config.getX(), config.getY());
                }
                break;
              }
              default:
                break;
            }
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            // Phases not handled above keep sceneEnd at 10, so their intro ends almost at once.
            if (frame > sceneEnd) {
              transition = true;
              dropChecked = false;
              startRound(time);
              next = 5;
            }
            break;
          }
          case 506:
            controller.unload();
            break;
          case 507:
            firstAttempt = true;
            bonusUnlocked = false;
            powerUpSpent = false;
            hitCount = 0;
            spriteCount = 0;
            playerSprite.resetState();
            actor.resetState();
            boatSprite.resetState();
            // The kind-14 and kind-15 sprites are reset only in mode A.
            if (config.isModeA()) {
              kind14Sprite.resetState();
              kind15Sprite.resetState();
            }
            setPoweredUp(false);
            capturing = false;
            introPlayed = false;
            endPlayed = false;
            // Slots 0 and 1 of stats are copied into config before the layers below are painted.
            config.data[1] = stats.get(0);
            config.data[2] = stats.get(1);
            paintLayer(null, 302, 0, 0, 0, originX, originY);
            paintLayer(null, 311, 0, 0, 0, originX, originY);
            CacheUtil.releaseDirty();
            // These are per-hundredth steps in 1/256 px. For example, pathSpanX 20 gives 5120 /
            // 100 = 51. Shift binds looser than -, so the second uses (groundLineY - dropY) << 8.
            pathStepX = (pathSpanX << 8) / 100;
            pathStepY = (groundLineY - dropY << 8) / 100;
            InfoPanel.setRightSlot(51);
            transition = false;
            break;
          case 509: {
            int frame = (time - 500) * 60 / 1000;
            if (frame > 50) {
              // The phase sound plays once, the first tick past frame 50.
              if (!endPlayed) {
                switch (phase) {
                  case 1:
                    playSound((byte) 1);
                    break;
                  case 3:
                    playSound((byte) 4);
                    break;
                  case 4:
                    playSound((byte) 6);
                    break;
                  default:
                    break;
                }
              }
              endPlayed = true;
            }
            if (keyState.wasPressed(25165824)) {
              controller.requestState(3, 0);
            }
            // transition is set by the paint once frame passes sceneEnd, and it is acted on here
            // on the next tick.
            if (transition) {
              dropChecked = false;
              startRound(time);
              next = 5;
            }
            break;
          }
          default:
            break;
        }
        result = next;
        break;
      }
      case 4: {
        // resume scene after a lost life
        int time = this.stateTime;
        int next = 0;
        switch (event) {
          case 504: {
            int frame = (time - 500) * 60 / 1000;
            int revealTime = time;
            if (time < 0) {
              revealTime = 0;
            }
            int revealHeight;
            if ((revealHeight = revealTime >> 1) > viewHeight) {
              revealHeight = viewHeight;
            }
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            graphics.setColor(0);
            graphics.fillRect(originX, 0, viewWidth, viewHeight - revealHeight);
            graphics.setClip(originX, viewHeight - revealHeight, viewWidth, revealHeight);
            paintLayer(graphics, 305, time, 0, 0, originX, originY);
            if (frame >= 59) {
              paintLayer(graphics, 307, 0, 0, 0, originX, originY);
            }
            // The boat, the actor and the status are drawn only when dropScript exists.
            if (dropScript != null) {
              if (frame >= 60) {
                boatSprite.flipped = true;
                boatSprite.state = 5;
                paintBoat(graphics);
              }
              if (frame >= 60) {
                actor.drawFrame(graphics, 18, actor.worldX, actor.worldY, true);
              }
            }
            if (frame >= 60) {
              playerSprite.drawFrame(graphics, 0, playerSprite.worldX, playerSprite.worldY, false);
            }
            paintLayer(graphics, 306, frame - 10, time, 0, originX, originY);
            paintLayer(graphics, 309, frame - 50, time, 0, originX, originY);
            drawTitleCard(graphics, frame, 55, stats.get(0), stats.get(1));
            paintLayer(graphics, 308, 0, stats.get(2), ScoreTable.getHighScore(), originX, originY);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            break;
          }
          case 506:
            controller.unload();
            break;
          case 507:
            InfoPanel.setRightSlot(51);
            paintLayer(null, 310, 0, 0, 0, originX, originY);
            pathStepX = (pathSpanX << 8) / 100;
            pathStepY = (groundLineY - dropY << 8) / 100;
            spriteCount = 0;
            boatSprite.state = 3;
            boatSprite.flipped = true;
            findNthObject(403, 0);
            boatSprite.worldX = posX << 8;
            boatSprite.worldY = posY << 8;
            findNthObject(405, 0);
            actor.worldX = posX << 8;
            actor.worldY = posY << 8;
            findNthObject(401, 0);
            playerSprite.worldX = posX << 8;
            playerSprite.worldY = posY << 8;
            if (bonusUnlocked && phase == 3) {
              findNthObject(419, 0);
              addSprite(time, posX << 8, posY << 8, 7, 0, 15);
            }
            break;
          case 509:
            if ((time - 500) * 60 / 1000 > 124) {
              firstAttempt = false;
              dropChecked = false;
              startRound(time);
              next = 5;
            }
            // The screen key is ignored on the tick this state hands over to gameplay.
            if (next == 0 && keyState.wasPressed(25165824)) {
              controller.requestState(3, 0);
            }
            break;
          default:
            break;
        }
        result = next;
        break;
      }
      case 5:
        result = updateGameplay(graphics, event, delta, this.stateTime);
        break;
      case 6:
        result = updateLifeLost(graphics, event, this.stateTime);
        break;
      case 7: {
        // level completed scene
        int time = this.stateTime;
        int endTime = 5000;
        int next;
        switch (event) {
          case 504:
            // shakeTable is cleared on every paint of this state.
            shakeTable = null;
            paintStageEnd(graphics, time);
            next = 0;
            break;
          case 506:
            controller.unload();
            next = 0;
            break;
          case 507:
            InfoPanel.setRightSlot(51);
            playStateMusic(true);
            cooldown = -1;
            setPoweredUp(false);
            capturing = false;
            // findNthObject returns a negative value when the object is missing. In that case the
            // boat keeps its x.
            if (findNthObject(406, 0) >= 0) {
              boatSprite.worldX = posX << 8;
            }
            boatSprite.state = 5;
            boatSprite.flipped = true;
            playerSprite.posY = playerSprite.worldY;
            holdingRight = false;
            holdingLeft = false;
            holdingDown = false;
            holdingUp = false;
            next = 0;
            break;
          case 509:
            switch (phase) {
              case 3:
                // The actor is moved 1000 px above the origin, well out of the view.
                actor.worldY = -256000;
                // For the first second the player is pinned to object 417 each tick. break only
                // leaves the phase switch, so the endTime check still runs.
                if (time < 1000) {
                  findNthObject(417, 0);
                  playerSprite.worldX = posX << 8;
                  playerSprite.worldY = playerSprite.posY = posY << 8;
                  boatSprite.worldX = playerSprite.worldX + 2560;
                  boatSprite.state = 0;
                  boatSprite.flipped = true;
                  break;
                }
                if (playerSprite.worldY > boatSprite.worldY) {
                  // climb up three pixels per eight frames
                  int climb;
                  // Climbing counts 60-per-second frames after the first second. Every 8 frames
                  // the player rises 3 px. Within a rung the first three substeps add 0, 1 and 2
                  // px, and substeps 3 to 7 add the full 3 px. For example, climb 13 gives rung 1
                  // and substep 5, so the player is 3 + 3 = 6 px up.
                  if ((climb = (time - 1000) * 60 / 1000) < 0) {
                    climb = 0;
                  }
                  int rung = climb >> 3;
                  int subStep = climb - (rung << 3);
                  playerSprite.worldY = playerSprite.posY - (rung * 3 << 8);
                  if (subStep < 2) {
                    playerSprite.worldY -= subStep << 8;
                  } else if (subStep == 2) {
                    playerSprite.worldY -= 512;
                  } else {
                    playerSprite.worldY -= 768;
                  }
                  // The flip changes with every rung.
                  playerSprite.flipped = (climb >> 3 & 1) == 1;
                  playerSprite.state = 16;
                  break;
                }
                playerSprite.worldY = boatSprite.worldY;
                playerSprite.state = 6;
                boatSprite.state = -5;
                break;
              case 4:
                boatSprite.flipped = true;
                findNthObject(416, 0);
                posX <<= 8;
                posY <<= 8;
                // The boat moves left 8/256 px per millisecond of delta, about 31 px per second.
                boatSprite.worldX -= delta << 3;
                boatSprite.state = 3 & posX - boatSprite.worldX >> 10;
                if (boatSprite.worldX < posX) {
                  // Once the boat reaches object 416 it is clamped there. endTime 0 lets the level
                  // end on this same tick.
                  endTime = 0;
                  boatSprite.worldX = posX;
                }
                break;
              default:
                break;
            }
            // stats slot 0 at 15 or more finishes the campaign. Otherwise the next mode depends on
            // visibility, phase completion and the bonus. Both branches set modePending and
            // move to state 8.
            if (time > endTime) {
              if (config.isModeA()) {
                if (stats.get(0) >= 15) {
                  submitScore();
                  mode = 10;
                } else if (!isLastPhase(phaseForStage(stats.get(1) + 1))) {
                  if (isLastPhase(phase)) {
                    mode = 9;
                  } else {
                    queueIntroAfterLoad();
                    mode = 2;
                  }
                } else {
                  queueIntroAfterLoad();
                  mode = 2;
                  if (!bonusUnlocked) {
                    mode = 9;
                  }
                }
                nextMode = 9;
              }
              if (!config.isModeA()) {
                if (stats.get(0) >= 15) {
                  submitScore();
                  mode = 12;
                } else {
                  queueIntroAfterLoad();
                  mode = 2;
                }
                nextMode = 12;
              }
              modePending = true;
              next = 8;
              break;
            }
            if (keyState.wasPressed(25165824)) {
              controller.requestState(3, 0);
            }
            next = 0;
            break;
          default:
            next = 0;
            break;
        }
        result = next;
        break;
      }
      case 8:
        result = updateCurtain(graphics, event, this.stateTime);
        break;
      case 9:
        result = updateResults(graphics, event);
        break;
      case 10:
        result = updateModeAEnd(graphics, event, true);
        break;
      case 11:
        result = updateModeAEnd(graphics, event, false);
        break;
      case 12:
        result = updateModeBEnd(graphics, event, this.stateTime, true);
        break;
      case 13:
        result = updateModeBEnd(graphics, event, this.stateTime, false);
        break;
      default:
        break;
    }
    // Leave must reach the old state and enter the new one, so the order is 506, then the
    // screenState change, then 507. These nested calls pass a null Graphics, so leave and enter
    // handlers must never draw. The nested 507 also zeroes stateTime and paintCount, so every state's
    // clock starts at 0.
    int newState = result;
    if (newState > 0) {
      InfoPanel.setRightSlot(-1);
      InfoPanel.setLeftSlot(-1);
      // The return value of these nested calls is dropped, so a leave or enter handler cannot
      // chain to yet another state.
      processEvent(null, 506, 0);
      screenState = newState;
      processEvent(null, 507, 0);
    }
    // frame rate overlay
    if (event == 504 && (controller.cheatFlags & 0x40) != 0) {
      int fps;
      if (this.stateTime > 0) {
        fps = paintCount * 1000 / this.stateTime;
      } else {
        fps = 0;
      }
      controller.setFontStyle(0);
      // 16777215 is 0xFFFFFF, white.
      graphics.setColor(16777215);
      controller.drawString(graphics, Integer.toString(fps), 64, 64, Graphics.HCENTER | Graphics.BASELINE);
    }
    return result;
  }

  /**
   * Called by PopeyeCanvas when the canvas is hidden, in any state: the sounds stop. Showing the
   * canvas again opens the pause menu over a running game, and event 5 replays the menu sound.
   */
  final void pause() {
    releaseAll();
  }

  /**
   * Called by the quit dialog before the return to the menu: the score goes into the high-score
   * table, and the current state is left.
   */
  final void abort() {
    submitScore();
    processEvent(null, 506, 0);
    // A screen shake still running is dropped, or the next game's first play paint reads it with
    // that game's clock.
    shakeTable = null;
  }

    private static final int TEXT_CAPACITY = 15;

    private static final int STOREBAR_WIDTH = 128;

    private static final int STOREBAR_LABEL_TOP = 6;

    private static final int CARD_UNIT_HOST_TEXT = 114;

    public final void render(Graphics graphics) {
        processEvent(graphics, 504, -1);
    }

    public final void update(int delta) {
        processEvent(null, 509, delta);
    }

    private static void playSound(byte soundId) {
        SoundManager.playSound(soundId);
    }

    private void addScore(int delta, int popupKind, int now, int x, int y, byte soundId) {
        addScoreWithPopup(delta, delta, popupKind, now, x, y, soundId);
    }

    /**
     * The score lives in stats.counts[2]. An extra unit (counts[3]) is granted at every extraStep
     * crossing and a rewardCounter reward at every 5000 crossing. For example, going from 7400 to 7600
     * with extraStep 7500 adds one to counts[3] and no reward, since 7400 / 5000 and 7600 / 5000
     * are both 1.
     */
    private void addScoreWithPopup(int delta, int popupValue, int popupKind, int now, int x, int y, byte soundId) {
        int previousScore = this.stats.counts[2];
        int extraStep = 7500;
        if (this.config.isModeA()) {
            extraStep = 7500;
        }
        if (!this.config.isModeA()) {
            extraStep = 40000;
        }
        // The previous quotients must be taken before stats.add, or no crossing would ever be
        // seen.
        int previousBonus = previousScore / extraStep;
        int previousReward = previousScore / 5000;
        this.stats.add(2, delta);
        // The high score is raised whenever the running score passes it, before any bonus
        // handling.
        if (this.stats.counts[2] > ScoreTable.getHighScore()) {
            ScoreTable.setHighScore(this.stats.counts[2]);
        }
        int bonus = this.stats.counts[2] / extraStep;
        int reward = this.stats.counts[2] / 5000;
        // A crossing plays sound 10 instead of soundId, so only one sound is played per call.
        if (bonus != previousBonus) {
            this.stats.add(3, bonus - previousBonus);
            SoundManager.playSound(10);
        } else {
            SoundManager.playSound(soundId);
        }
        if (reward != previousReward) {
            this.rewardCounter.add(reward - previousReward);
            // tokensUnsaved marks tokens to save; gameplay's leave event saves them and clears it.
            this.tokensUnsaved = true;
        }
        // -1 and any unlisted value stop here with no score popup.
        switch (popupKind) {
            case -1:
                return;
            case 0:
                addSprite(now, x, y, 0, popupValue, 9);
                return;
            case 1:
                addSprite(now, x, y, 0, popupValue, 10);
                return;
            default:
                return;
        }
    }

    private static void drawText(Graphics graphics, String text, FrameSet fonts, int x, int y) {
        FontRenderer.getInstance().drawText(graphics, text, fonts, x, y);
    }

    private static void drawBufferText(Graphics graphics, StringBuffer buffer, FrameSet fonts, int x, int y) {
        FontRenderer fontRenderer = FontRenderer.getInstance();
        fontRenderer.display.setGlyphs(fonts.frames);
        fontRenderer.display.drawStringBuffer(graphics, buffer, x, y, Graphics.LEFT | Graphics.TOP);
    }

    private static void drawBufferSprites(Graphics graphics, StringBuffer buffer, int x, int y, int tableId) {
        FontRenderer fontRenderer = FontRenderer.getInstance();
        SpriteFrame[] glyphs = fontRenderer.loadRegions(tableId);
        fontRenderer.display.setGlyphs(glyphs);
        fontRenderer.display.drawStringBuffer(graphics, buffer, x, y, Graphics.LEFT | Graphics.TOP);
    }

    private final void drawHeader(Graphics graphics, int x, int score, int labelX, int scoreX) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        // The clip is narrowed to the top strip so the black fill cannot spill, then restored so
        // later drawing keeps the caller's clip.
        graphics.setClip(0, 0, STOREBAR_WIDTH, STOREBAR_LABEL_TOP);
        graphics.setColor(0);
        graphics.fillRect(0, 0, STOREBAR_WIDTH, STOREBAR_LABEL_TOP);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        drawBufferSprites(graphics, clearBuffer().append('1').append('U').append('P'), x + labelX, 0, 1);
        clearBuffer().append(score);
        // Left-pad the score with zeros to seven digits.
        int padIndex = 0;
        // For example, score 1234 becomes "0001234". A score longer than seven digits is drawn in
        // full, not cut.
        while (this.stringBuffer.length() < 7) {
            this.stringBuffer.insert(padIndex, '0');
            padIndex++;
        }

        drawBufferSprites(graphics, this.stringBuffer, x + scoreX, 0, 0);
    }

    private void drawDetails(Graphics graphics, int level, int x, int y) {
        // Levels are cumulative, so level 2 draws the same as level 1.
        if (level >= 0) {
            drawCommonIcon(graphics, 4, (this.livesIconX + x) << 8, (this.livesIconY + y) << 8);
        }

        if (level >= 1) {
            drawBufferSprites(graphics, clearBuffer().append(':'), this.livesColonX + x, this.livesColonY + y, 1);
            // counts[3] is always two characters: 5 shows as "05", and anything above 99 is
            // clamped to "99".
            if (this.stats.counts[3] < 10) {
                clearBuffer().append('0').append(this.stats.counts[3]);
            } else if (this.stats.counts[3] > 99) {
                clearBuffer().append('9').append('9');
            } else {
                clearBuffer().append(this.stats.counts[3]);
            }
            drawBufferSprites(graphics, this.stringBuffer, this.livesCountX + x, this.livesCountY + y, 1);
        }

        if (level >= 3) {
            if (this.config.isModeA()) {
                drawBufferSprites(graphics, clearBuffer().append(InfoPanel.getHostText(113)), this.levelLabelX + x, this.levelLabelY + y, 2);
                drawBufferSprites(graphics, clearBuffer().append(':'), this.levelColonX + x, this.levelColonY + y, 2);
                // The stored index is zero-based but shown one-based, so the test is < 9: 8 shows
                // as "09", 9 shows as "10".
                if (this.stats.counts[0] < 9) {
                    clearBuffer().append('0').append(this.stats.counts[0] + 1);
                } else {
                    clearBuffer().append(this.stats.counts[0] + 1);
                }
            }

            if (!this.config.isModeA()) {
                drawBufferSprites(graphics, clearBuffer().append(InfoPanel.getHostText(CARD_UNIT_HOST_TEXT)), this.levelLabelX + x, this.levelLabelY + y, 2);
                drawBufferSprites(graphics, clearBuffer().append(':'), this.levelColonX + x, this.levelColonY + y, 2);
                if (this.stats.counts[1] < 9) {
                    clearBuffer().append('0').append(this.stats.counts[1] + 1);
                } else {
                    clearBuffer().append(this.stats.counts[1] + 1);
                }
            }

            drawBufferSprites(graphics, this.stringBuffer, this.levelCountX + x, this.levelCountY + y, 2);
        }

    }

    private StringBuffer clearBuffer() {
        // StringBuffer.delete clamps the end to the current length. It empties the buffer only
        // while it holds at most TEXT_CAPACITY characters.
        return this.stringBuffer.delete(0, TEXT_CAPACITY);
    }

    private static void drawSprite(Graphics graphics, SpriteFrame[] spriteFrames, int tileId, int x, int y) {
        // Positions are 8.8 fixed point, and the shift turns them into whole pixels.
        spriteFrames[tileId].draw(graphics, x >> 8, y >> 8, 0);
    }

    private void drawLabel(Graphics graphics, int tileId, int x) {
        // 24320 is 95 << 8, which places the label 95 pixels below originY in fixed point.
        draw(graphics, CacheUtil.getCachedArray(1), tileId, (this.originX << 8) + x, (this.originY << 8) + 24320, 16, 12);
    }

    private static void drawCommonIcon(Graphics graphics, int tileId, int x, int y) {
        draw(graphics, CacheUtil.getCachedArray(0), tileId, x, y, 10, 8);
    }

    public static void drawBar(Graphics graphics, GameScreen screen, String title, int x, int stripWidth, int stripHeight, int progress, int max, boolean fullWidth) {
        graphics.setColor(0);
        // The strip is stripWidth wide and stripHeight high, starting at x.
        graphics.fillRect(x, 0, stripWidth, stripHeight);
        int barWidth = stripWidth;
        if (!fullWidth) {
            barWidth = STOREBAR_WIDTH;
        }

        x += 14;
        // This centres the 10-pixel bar vertically. For example, stripHeight 30 gives barY 10.
        int barY = (stripHeight - 10) >> 1;
        // 14 pixels are inset on each side. For example, a 128-wide strip gives a 100-pixel track.
        int innerWidth = barWidth - 28;
        graphics.setColor(16448250);
        graphics.fillRect(x, barY, innerWidth, 10);
        screen.setFontStyle(0);
        screen.drawString(graphics, title, stripWidth >> 1, barY, Graphics.HCENTER | Graphics.BOTTOM);
        graphics.setColor(16711680);
        // A non-positive max draws an empty bar and avoids dividing by zero.
        if (max <= 0) {
            max = 0;
        } else {
            // progress is clamped to max so the fill never exceeds innerWidth. For example, progress
            // 30, max 60 and innerWidth 100 give 50 pixels.
            if (progress > max) {
                progress = max;
            }

            max = innerWidth * progress / max;
        }

        graphics.fillRect(x, barY, max, 10);
    }

    public static void drawLocalizedBar(Graphics graphics, GameScreen screen, int x, int stripWidth, int stripHeight, int progress, int max, boolean fullWidth) {
        drawBar(graphics, screen, InfoPanel.getHostText(61), x, stripWidth, stripHeight, progress, max, fullWidth);
    }

    private void drawOutlinedText(Graphics graphics, String text, int color, int x, int y) {
        FrameSet shadowFont = FontRenderer.getInstance().loadFrames(10);
        FrameSet textFont = FontRenderer.getInstance().loadFrames(9);
        // The three shadow copies go down first so the main text, drawn last, sits on top.
        drawText(graphics, text, shadowFont, x - 1, y - 1);
        drawText(graphics, text, shadowFont, x + 1, y + 1);
        drawText(graphics, text, shadowFont, x + 2, y + 2);
        drawText(graphics, text, textFont, x, y);
    }

    private void drawTitleCard(Graphics graphics, int frame, int revealFrame, int roundIndex, int stageIndex) {
        String label = InfoPanel.getHostText(107);
        if (this.config.isModeA()) {
            // Item texts come in pairs per item: the even index holds the price and the odd index
            // the suffix.
            String suffix = InfoPanel.getText((roundIndex << 1) + 1, 4);
            FrameSet font = FontRenderer.getInstance().loadFrames(6);
            int textWidth = FontRenderer.getInstance().measureText(label, FontRenderer.getInstance().loadFrames(9));
            int centerX = this.viewWidth >> 1;
            int textY = this.originY + 38 - 4;
            // The first line appears once frame passes revealFrame, and the later lines only
            // two steps after, which staggers their appearance.
            if (frame > revealFrame) {
                this.drawOutlinedText(graphics, label, 9, centerX - (textWidth >> 1), textY);
            }

            if (stageIndex != this.firstStageOfRound(roundIndex)) {
                if (isLastPhase(this.phase)) {
                    label = InfoPanel.getHostText(106);
                } else {
                    label = new StringBuffer().append(InfoPanel.getHostText(105)).append(": ").append(stageIndex + 1).toString();
                }

                textWidth = FontRenderer.getInstance().measureText(label, font);
                int lineY = textY + 12;
                if (frame > (revealFrame + 2)) {
                    drawText(graphics, label, font, centerX - (textWidth >> 1), lineY);
                }
            } else {
                String price = new StringBuffer().append("$").append(InfoPanel.getText(roundIndex << 1, 4)).toString();
                int lineY = textY + 12;
                if (suffix.length() > 0) {
                    String detail = new StringBuffer().append(suffix).append("\"").toString();
                    if (roundIndex == 0) {
                        detail = new StringBuffer().append(detail).append("[\\").toString();
                    }

                    textWidth = FontRenderer.getInstance().measureText(detail, font);
                    if (frame > (revealFrame + 2)) {
                        drawText(graphics, detail, font, centerX - (textWidth >> 1), lineY + 20);
                    }
                } else {
                    // With no suffix line, the closing quote goes on the price instead.
                    price = new StringBuffer().append(price).append("\"").toString();
                }

                textWidth = FontRenderer.getInstance().measureText(price, font);
                if (frame > (revealFrame + 2)) {
                    drawText(graphics, price, font, centerX - (textWidth >> 1), lineY + 10);
                }

                label = new StringBuffer().append(InfoPanel.getHostText(115)).append(": ").append(roundIndex + 1).toString();
                textWidth = FontRenderer.getInstance().measureText(label, font);
                if (frame > (revealFrame + 2)) {
                    drawText(graphics, label, font, centerX - (textWidth >> 1), lineY);
                }
            }
        }

        if (!this.config.isModeA()) {
            FrameSet font = FontRenderer.getInstance().loadFrames(6);
            FrameSet titleFont = FontRenderer.getInstance().loadFrames(9);
            int textWidth = FontRenderer.getInstance().measureText(label, font);
            int textX = (this.viewWidth - textWidth) >> 1;
            int textY = this.originY + 38 - 4;
            if (frame > revealFrame) {
                drawText(graphics, label, font, textX, textY);
            }

            String pageLabel = new StringBuffer().append(InfoPanel.getHostText(105)).append(": ").append(stageIndex + 1).toString();
            textWidth = FontRenderer.getInstance().measureText(pageLabel, titleFont);
            int pageX = (this.viewWidth - textWidth) >> 1;
            textY += 12;
            if (frame > (revealFrame + 2)) {
                drawText(graphics, pageLabel, titleFont, pageX, textY);
            }
        }

    }

    /**
     * Per-frame driver for one game screen. Player positions (worldX, worldY, posX, posY) are fixed point with 8
     * fractional bits, so 256 is one pixel. minY, maxY and the marker records are whole pixels and
     * are shifted by 8 wherever they are compared with worldX or worldY.
     * Runs one command and returns the follow-up code, which stays 0 unless an end-of-screen
     * condition fires. counter is the running time in milliseconds and drives all animation
     * timing. elapsed is only the time since the previous call and feeds the cooldown and
     * updatePanelOffset.
     */
    private int updateGameplay(final Graphics out, int opcode, int elapsed, int counter) {
        int next = 0;

        switch (opcode) {
            case 504:
                paintScene(out, counter, true, false);
                break;

            case 506:
                // Tokens granted during play are saved to store 2 on the way out.
                if (tokensUnsaved) {
                    tokensUnsaved = false;
                    CacheUtil.intsToBytes(2, rewardCounter.values, controller);
                }
                controller.unload();
                break;

            case 507:
                // Dropping every watched direction and resetting the input makes keys held before
                // this command start fresh.
                holdingRight = false;
                holdingLeft = false;
                holdingDown = false;
                holdingUp = false;
                if (keyState != null) {
                    keyState.reset();
                }
                InfoPanel.setRightSlot(51);
                break;

            case 509:
                {
                    // Returning here also skips updatePanelOffset and every end-of-screen check for this
                    // call.
                    if (keyState.wasPressed(25165824)) {
                        controller.requestState(3, 0);
                        return 0;
                    }

                    /* Key edges: a newly pressed key cancels its opposite. */
                    boolean keyUp = keyState.isDown(131202);
                    boolean keyDown = keyState.isDown(270340);
                    boolean keyLeft = keyState.isDown(524808);
                    boolean keyRight = keyState.isDown(1050640);
                    boolean clearDown = false;
                    boolean clearUp = false;
                    boolean clearLeft = false;
                    boolean clearRight = false;

                    if (keyUp && !holdingUp) {
                        if (holdingDown) {
                            clearDown = true;
                        }
                        holdingUp = true;
                    }
                    if (keyDown && !holdingDown) {
                        if (holdingUp) {
                            clearUp = true;
                        }
                        holdingDown = true;
                    }
                    if (!keyDown && !keyUp) {
                        holdingDown = false;
                        holdingUp = false;
                    }
                    if (keyLeft && !holdingLeft) {
                        if (holdingRight) {
                            clearRight = true;
                        }
                        holdingLeft = true;
                    }
                    if (keyRight && !holdingRight) {
                        if (holdingLeft) {
                            clearLeft = true;
                        }
                        holdingRight = true;
                    }
                    if (!keyRight && !keyLeft) {
                        holdingLeft = false;
                        holdingRight = false;
                    }
                    // The clears are applied only after both keys of a pair are checked. This way
                    // the opposite key's check in this same call still sees its old watched flag
                    // and cannot re-claim the direction. The newly pressed key therefore wins for
                    // this call.
                    if (clearDown) {
                        holdingDown = false;
                    }
                    if (clearUp) {
                        holdingUp = false;
                    }
                    if (clearLeft) {
                        holdingLeft = false;
                    }
                    if (clearRight) {
                        holdingRight = false;
                    }
                    if (keyState.wasPressed(2098208)) {
                        startPunch();
                    }

                    if (!capturing) {
                        // -1 marks no earlier tick, so the first update moves nothing.
                        if (lastMoveTick == -1) {
                            lastMoveTick = counter;
                        }
                        int sinceLastTick = counter - lastMoveTick;
                        int stateElapsed = counter - playerSprite.phaseStart;
                        // Steps run at 60 per second since the last state change. Example: 250 ms
                        // gives 15. The table lookups below index with this value.
                        int step = stateElapsed * 60 / 1000;

                        // After the first delivery, the next one is due 30000 ms later.
                        if (CacheUtil.isCached(13) && counter >= nextSpawnTime) {
                            nextSpawnTime = counter + 30000;
                            addSprite(counter, 0, 0, randomNonNegative() & 1, 0, (byte) 13);
                        }
                        // Clamped only after the delivery check. A counter behind phaseStart would
                        // otherwise index the tables with a negative step.
                        if (step < 0) {
                            step = 0;
                        }

                        switch (playerSprite.phase) {
                            case 61:
                            case 62:
                                {
                                    if (holdingUp) {
                                        /* Look for a ladder or tube leading up. */
                                        int px = playerSprite.worldX;
                                        int py = playerSprite.worldY;
                                        int index = 0;
                                        int found;
                                        searchUp: while (true) {
                                            // activeMarkers holds records of four shorts: x, y, a
                                            // third value, and kind, with positions in pixels. The
                                            // loop assumes the length is a multiple of 4. The
                                            // first matching record in array order wins.
                                            if (index >= activeMarkers.length) {
                                                found = -1;
                                                break;
                                            }
                                            short kind = activeMarkers[index + 3];
                                            int markerX = activeMarkers[index] << 8;
                                            int markerY = activeMarkers[index + 1] << 8;
                                            int dx;
                                            if ((dx = px - markerX) < 0) {
                                                dx = -dx;
                                            }
                                            int dy;
                                            if ((dy = py - markerY) < 0) {
                                                dy = -dy;
                                            }
                                            switch (kind) {
                                                case 212:
                                                case 213:
                                                case 216:
                                                case 217:
                                                    // A ladder or tube is taken when the player is
                                                    // within 8 px horizontally (2048) and 3 px
                                                    // vertically (768) of its marker.
                                                    if (dx < 2048 && dy < 768) {
                                                        found = index;
                                                        break searchUp;
                                                    }
                                                    break;
                                                case 221:
                                                    if (dx < 2048 && dy < 768) {
                                                        found = index;
                                                        break searchUp;
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                            index += 4;
                                        }
                                        if (found >= 0) {
                                            switch (activeMarkers[found + 3]) {
                                                case 212:
                                                case 213:
                                                    playerSprite.flipped = false;
                                                    placePlayer(72, activeMarkers[found] << 8, activeMarkers[found + 1] << 8, counter);
                                                    // Going up, the record's third value is the top and
                                                    // its y is the bottom. The downward search below
                                                    // assigns them the other way round.
                                                    minY = activeMarkers[found + 2];
                                                    maxY = activeMarkers[found + 1];
                                                    // alternate picks which of the paired frame
                                                    // tables (A/B or C/D) the climb uses. Each further
                                                    // rung toggles it.
                                                    alternate = true;
                                                    playSound((byte) 22);
                                                    break;
                                                case 216:
                                                case 217:
                                                    playerSprite.flipped = true;
                                                    placePlayer(70, activeMarkers[found] << 8, activeMarkers[found + 1] << 8, counter);
                                                    minY = activeMarkers[found + 2];
                                                    maxY = activeMarkers[found + 1];
                                                    alternate = false;
                                                    playSound((byte) 22);
                                                    break;
                                                case 221:
                                                    placePlayer(74, activeMarkers[found] << 8, activeMarkers[found + 1] << 8, counter);
                                                    minY = activeMarkers[found + 2];
                                                    maxY = activeMarkers[found + 1];
                                                    playSound((byte) 16);
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                    } else if (holdingDown) {
                                        /* Look for a ladder or tube leading down. */
                                        int px = playerSprite.worldX;
                                        int py = playerSprite.worldY;
                                        int index = 0;
                                        int found;
                                        searchDown: while (true) {
                                            if (index >= activeMarkers.length) {
                                                found = -1;
                                                break;
                                            }
                                            short kind = activeMarkers[index + 3];
                                            int markerX = activeMarkers[index] << 8;
                                            int markerY = activeMarkers[index + 1] << 8;
                                            int dx;
                                            if ((dx = px - markerX) < 0) {
                                                dx = -dx;
                                            }
                                            int dy;
                                            if ((dy = py - markerY) < 0) {
                                                dy = -dy;
                                            }
                                            switch (kind) {
                                                case 210:
                                                case 211:
                                                case 214:
                                                case 215:
                                                    if (dx < 2048 && dy < 768) {
                                                        found = index;
                                                        break searchDown;
                                                    }
                                                    break;
                                                case 220:
                                                    if (dx < 2048 && dy < 768) {
                                                        found = index;
                                                        break searchDown;
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                            index += 4;
                                        }
                                        if (found >= 0) {
                                            switch (activeMarkers[found + 3]) {
                                                case 210:
                                                case 211:
                                                    playerSprite.flipped = false;
                                                    placePlayer(69, activeMarkers[found] << 8, activeMarkers[found + 1] << 8, counter);
                                                    minY = activeMarkers[found + 1];
                                                    maxY = activeMarkers[found + 2];
                                                    alternate = true;
                                                    playSound((byte) 22);
                                                    break;
                                                case 214:
                                                case 215:
                                                    playerSprite.flipped = true;
                                                    placePlayer(71, activeMarkers[found] << 8, activeMarkers[found + 1] << 8, counter);
                                                    minY = activeMarkers[found + 1];
                                                    maxY = activeMarkers[found + 2];
                                                    alternate = false;
                                                    playSound((byte) 22);
                                                    break;
                                                case 220:
                                                    placePlayer(73, activeMarkers[found] << 8, activeMarkers[found + 1] << 8, counter);
                                                    minY = activeMarkers[found + 1];
                                                    maxY = activeMarkers[found + 2];
                                                    playSound((byte) 16);
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                    }

                                    // These checks see the state left by the searches above. A
                                    // ladder or tube that was just entered is not overridden.
                                    if (playerSprite.phase == 62 && !holdingLeft && !holdingRight) {
                                        placePlayer(61, playerSprite.worldX, playerSprite.worldY, counter);
                                        cooldown = -1;
                                    }
                                    if (playerSprite.phase == 61 && (holdingLeft || holdingRight)) {
                                        setPlayerState(62);
                                    }

                                    /* Look for a spawn zone around the player. */
                                    int px = playerSprite.worldX;
                                    int py = playerSprite.worldY;
                                    int index = 0;
                                    int found;
                                    searchZone: while (true) {
                                        if (index >= activeMarkers.length) {
                                            found = -1;
                                            break;
                                        }
                                        short kind = activeMarkers[index + 3];
                                        int markerX = activeMarkers[index] << 8;
                                        int markerY = activeMarkers[index + 1] << 8;
                                        int dx;
                                        if ((dx = px - markerX) < 0) {
                                            dx = -dx;
                                        }
                                        int dy;
                                        if ((dy = py - markerY) < 0) {
                                            dy = -dy;
                                        }
                                        switch (kind) {
                                            case 240:
                                            case 241:
                                            case 242:
                                            case 243:
                                                {
                                                    // For spawn zones the third value is the horizontal
                                                    // reach in pixels. Example: 20 gives 5120.
                                                    short length = activeMarkers[index + 2];
                                                    int reach = 1536;
                                                    switch (kind) {
                                                        case 210:
                                                        case 211:
                                                        case 212:
                                                        case 213:
                                                        case 214:
                                                        case 215:
                                                        case 216:
                                                        case 217:
                                                            reach = 2048;
                                                            break;
                                                        case 220:
                                                        case 221:
                                                            reach = 2048;
                                                            break;
                                                        case 240:
                                                        case 241:
                                                        case 242:
                                                        case 243:
                                                            reach = length << 8;
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    if (dx < reach && dy < 768) {
                                                        found = index;
                                                        break searchZone;
                                                    }
                                                    break;
                                                }
                                            default:
                                                break;
                                        }
                                        index += 4;
                                    }
                                    int zone = found;
                                    // While powered up, no spawn zone triggers.
                                    if (poweredUp) {
                                        zone = -1;
                                    }
                                    if (zone >= 0) {
                                        int activeCount = 0;
                                        // A zone spawns only when no sprite is in state 11 or 12.
                                        // A null sprite array counts as none.
                                        if (sprites != null) {
                                            for (int k = 0; k < spriteCount; k++) {
                                                if (sprites[k].phase == 11 || sprites[k].phase == 12) {
                                                    activeCount++;
                                                }
                                            }
                                        }
                                        /* Only spawn when none of these enemies is active. */
                                        if (activeCount == 0) {
                                            short kind = activeMarkers[zone + 3];
                                            int rowY = activeMarkers[zone + 1] << 8;
                                            int level = 0;
                                            int margin = 6;
                                            boolean spawnLeft = false;
                                            boolean spawnRight = false;
                                            if (config.isModeA()) {
                                                level = 2;
                                                if (!config.isHard()) {
                                                    // The "< 1" test runs after the "< 4" test so that
                                                    // it can lower the level further. Example:
                                                    // stats.get(0) = 3 gives level 1 in normal mode. In
                                                    // extended hard mode it gives 2, because that mode
                                                    // drops to 1 only below 3.
                                                    if (stats.get(0) < 4) {
                                                        level = 1;
                                                    }
                                                    if (stats.get(0) < 1) {
                                                        level = 0;
                                                    }
                                                } else {
                                                    if (stats.get(0) < 3) {
                                                        level = 1;
                                                    }
                                                    if (stats.get(0) < 1) {
                                                        level = 0;
                                                    }
                                                }
                                            }
                                            // Outside extended mode, hard mode always stays at
                                            // level 2 whatever stats.get(0) holds.
                                            if (!config.isModeA()) {
                                                level = 2;
                                                if (!config.isHard()) {
                                                    if (stats.get(0) < 4) {
                                                        level = 1;
                                                    }
                                                    if (stats.get(0) < 1) {
                                                        level = 0;
                                                    }
                                                }
                                            }
                                            switch (kind) {
                                                case 240:
                                                    if (level == 1) {
                                                        // At level 1 exactly one side spawns, picked by bit
                                                        // 3 of the random value.
                                                        if ((randomNonNegative() & 8) != 0) {
                                                            spawnLeft = true;
                                                            break;
                                                        }
                                                        spawnRight = true;
                                                        break;
                                                    }
                                                    if (level == 2) {
                                                        // At level 2 each side is drawn on its own and
                                                        // passes on 7 of every 8 random values. Both sides,
                                                        // one side or neither can spawn.
                                                        if ((randomNonNegative() & 7) != 0) {
                                                            spawnLeft = true;
                                                        }
                                                        if ((randomNonNegative() & 7) != 0) {
                                                            spawnRight = true;
                                                        }
                                                    }
                                                    break;
                                                case 241:
                                                    if (level > 0) {
                                                        spawnLeft = true;
                                                    }
                                                    break;
                                                case 242:
                                                    if (level > 0) {
                                                        spawnRight = true;
                                                    }
                                                    break;
                                                case 243:
                                                    if (level > 0) {
                                                        spawnLeft = true;
                                                    }
                                                    // The wider margin applies only to 243, which can
                                                    // only spawn on the left, giving 25 px = 6400.
                                                    margin = 25;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            if (spawnLeft) {
                                                addSprite(counter, margin << 8, rowY, 0, 0, (byte) 11);
                                            }
                                            if (spawnRight) {
                                                // The shift binds after the subtraction, so this is
                                                // (128 - margin) pixels. Example: margin 6 gives
                                                // 31232, which is 122 px, mirroring the left spawn
                                                // at 6 px.
                                                addSprite(counter, 128 - margin << 8, rowY, 0, 0, (byte) 11);
                                            }
                                        }
                                    }

                                    if (holdingLeft) {
                                        playerSprite.flipped = true;
                                    }
                                    if (holdingRight) {
                                        playerSprite.flipped = false;
                                    }
                                    if (playerSprite.phase == 62) {
                                        /* Walking. */
                                        if (counter < playerSprite.phaseStart) {
                                            playerSprite.phaseStart = counter;
                                        }
                                        // The walk cycle has 6 frames at 100 ms each, or 50 ms
                                        // while powered up. The guard above keeps the frame index
                                        // from going negative if counter falls behind phaseStart.
                                        playerSprite.state = counter - playerSprite.phaseStart;
                                        if (poweredUp) {
                                            playerSprite.state /= 50;
                                        } else {
                                            playerSprite.state /= 100;
                                        }
                                        playerSprite.state %= 6;
                                        int startX = playerSprite.worldX;
                                        // Shifting by 13 multiplies by 8192. Example: 33 ms gives
                                        // 33 * 8192 / 1056 = 256, exactly one pixel, which is
                                        // about 30 px per second. When powered up the speed is 1.5
                                        // times higher, so 33 ms gives 384. The shift overflows
                                        // once more than about 262 seconds pass between ticks.
                                        int move = (sinceLastTick << 6 << 7) / 1056;
                                        if (poweredUp) {
                                            move += move >> 1;
                                        }
                                        if (holdingLeft) {
                                            playerSprite.worldX -= move;
                                            if (isStunned() && !poweredUp) {
                                                // When stunned, the player is pushed on by whole
                                                // move steps until clear of the actor's box.
                                                while (playerSprite.collidesWithBox(actor)) {
                                                    playerSprite.worldX -= move;
                                                }
                                            }
                                        }
                                        if (holdingRight) {
                                            playerSprite.worldX += move;
                                            if (isStunned() && !poweredUp) {
                                                while (playerSprite.collidesWithBox(actor)) {
                                                    playerSprite.worldX += move;
                                                }
                                            }
                                        }
                                        // In liftPhase 1 or 3, walking off a gap in the facing
                                        // direction undoes this frame's move instead of falling.
                                        // In any other case the player drops 18 px from the
                                        // current height.
                                        if (isOverLiftGap()) {
                                            boolean fall = true;
                                            switch (liftPhase) {
                                                case 1:
                                                case 3:
                                                    if (playerSprite.flipped) {
                                                        if (holdingLeft) {
                                                            playerSprite.worldX += move;
                                                            fall = false;
                                                        }
                                                        break;
                                                    }
                                                    if (holdingRight) {
                                                        playerSprite.worldX -= move;
                                                        fall = false;
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                            if (fall) {
                                                placePlayer(67, playerSprite.worldX, playerSprite.worldY, counter);
                                                minY = playerSprite.worldY >> 8;
                                                maxY = minY + 18;
                                                playSound((byte) 17);
                                            }
                                            // Leaving here skips the marker crossing and the edge
                                            // wrap for this frame.
                                            break;
                                        }
                                        int crossed;
                                        if ((crossed = findCrossedMarker(startX, playerSprite.worldX, playerSprite.worldY)) >= 0) {
                                            short kind = activeMarkers[crossed + 3];
                                            int markerX = activeMarkers[crossed] << 8;
                                            int markerY = activeMarkers[crossed + 1] << 8;
                                            switch (kind) {
                                                case 201:
                                                case 203:
                                                case 205:
                                                case 234:
                                                    // These markers react only to a leftward crossing.
                                                    // Reaching the marker exactly counts.
                                                    if (startX >= markerX && playerSprite.worldX <= markerX) {
                                                        onLift = false;
                                                        boolean open = false;
                                                        // Leftward crossings: 203 opens in liftPhase 0 or 3,
                                                        // and 205 opens only in liftPhase 2. 201 and 234
                                                        // never open, so crossing them leftward always drops
                                                        // the player from the marker.
                                                        if (kind == 203 && (liftPhase == 0 || liftPhase == 3)) {
                                                            open = true;
                                                        }
                                                        if (kind == 205 && liftPhase == 2) {
                                                            open = true;
                                                        }
                                                        if (!open) {
                                                            placePlayer(67, markerX, markerY, counter);
                                                            minY = activeMarkers[crossed + 1];
                                                            maxY = activeMarkers[crossed + 2];
                                                            // For 205 and 206 the fall target lies 18 px below
                                                            // the stored far-end value.
                                                            if (kind == 205) {
                                                                maxY += 18;
                                                            }
                                                            playSound((byte) 17);
                                                            break;
                                                        }
                                                        // The only teleport on a leftward crossing is an
                                                        // open 205 with liftPhase 2, which moves the state
                                                        // to 3.
                                                        if (liftPhase == 2) {
                                                            playerSprite.worldX = liftX;
                                                            liftPhase = 3;
                                                            onLift = true;
                                                            playSound((byte) 18);
                                                        }
                                                    }
                                                    break;
                                                case 202:
                                                case 204:
                                                case 206:
                                                case 235:
                                                    if (startX <= markerX && playerSprite.worldX >= markerX) {
                                                        onLift = false;
                                                        boolean open = false;
                                                        // Rightward crossings: 204 opens only in liftPhase
                                                        // 0, and 206 opens in 1 or 2. 202 and 235 never
                                                        // open.
                                                        if (kind == 204 && liftPhase == 0) {
                                                            open = true;
                                                        }
                                                        if (kind == 206 && (liftPhase == 2 || liftPhase == 1)) {
                                                            open = true;
                                                        }
                                                        if (!open) {
                                                            placePlayer(67, markerX, markerY, counter);
                                                            minY = activeMarkers[crossed + 1];
                                                            maxY = activeMarkers[crossed + 2];
                                                            if (kind == 206) {
                                                                maxY += 18;
                                                            }
                                                            playSound((byte) 17);
                                                            break;
                                                        }
                                                        // The only teleport on a rightward crossing is an
                                                        // open 204 with liftPhase 0, which moves the state
                                                        // to 1. onLift is set only by a teleport and is
                                                        // cleared at every gated crossing.
                                                        if (liftPhase == 0) {
                                                            playerSprite.worldX = liftX;
                                                            liftPhase = 1;
                                                            onLift = true;
                                                            playSound((byte) 18);
                                                        }
                                                    }
                                                    break;
                                                case 207:
                                                    if (startX >= markerX && playerSprite.worldX <= markerX) {
                                                        placePlayer(77, markerX, markerY, counter);
                                                        minY = activeMarkers[crossed + 1];
                                                        maxY = activeMarkers[crossed + 2];
                                                    }
                                                    break;
                                                case 232:
                                                    // 232 and 233 move the player onto the marker,
                                                    // including its height, only when moving in their
                                                    // direction.
                                                    if (holdingLeft && startX >= markerX && playerSprite.worldX <= markerX) {
                                                        playerSprite.worldX = markerX;
                                                        playerSprite.worldY = markerY;
                                                    }
                                                    break;
                                                case 233:
                                                    if (holdingRight && startX <= markerX && playerSprite.worldX >= markerX) {
                                                        playerSprite.worldX = markerX;
                                                        playerSprite.worldY = markerY;
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                        /* Wrap around the world edges. */
                                        if (playerSprite.worldX < 0) {
                                            // With viewWidth 128 the wrap adds 32768. Example:
                                            // -100 becomes 32668.
                                            playerSprite.worldX += viewWidth << 8;
                                        }
                                        if (playerSprite.worldX >= viewWidth << 8) {
                                            playerSprite.worldX -= viewWidth << 8;
                                        }
                                    }
                                    break;
                                }

                            case 63:
                            case 64:
                                if (holdingRight) {
                                    playerSprite.flipped = false;
                                    playerSprite.state = 4;
                                }
                                if (holdingLeft) {
                                    playerSprite.flipped = true;
                                    playerSprite.state = 4;
                                }
                                /* Step off the ladder at either end. */
                                if (holdingLeft || holdingRight) {
                                    // Within 4 px of either ladder end, a sideways key steps the
                                    // player off onto that end.
                                    if (playerSprite.worldY >> 8 < minY + 4) {
                                        playerSprite.state = 0;
                                        placePlayer(61, playerSprite.worldX, minY << 8, counter);
                                        cooldown = -1;
                                    }
                                    if (playerSprite.worldY >> 8 > maxY - 4) {
                                        playerSprite.state = 0;
                                        placePlayer(61, playerSprite.worldX, maxY << 8, counter);
                                        cooldown = -1;
                                    }
                                }
                                // This switch reads the state again after the step-off test above.
                                // A player who left the ladder this frame (now state 61) does not
                                // also start a climb.
                                switch (playerSprite.phase) {
                                    case 63:
                                        if (holdingUp) {
                                            playerSprite.flipped = true;
                                            placePlayer(70, playerSprite.worldX, playerSprite.worldY, counter);
                                            alternate = !alternate;
                                            playSound((byte) 22);
                                        }
                                        if (holdingDown) {
                                            playerSprite.flipped = false;
                                            placePlayer(69, playerSprite.worldX, playerSprite.worldY, counter);
                                            alternate = !alternate;
                                            playSound((byte) 22);
                                        }
                                        break;
                                    case 64:
                                        if (holdingUp) {
                                            playerSprite.flipped = false;
                                            placePlayer(72, playerSprite.worldX, playerSprite.worldY, counter);
                                            alternate = !alternate;
                                            playSound((byte) 22);
                                        }
                                        if (holdingDown) {
                                            playerSprite.flipped = true;
                                            placePlayer(71, playerSprite.worldX, playerSprite.worldY, counter);
                                            alternate = !alternate;
                                            playSound((byte) 22);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;

                            case 65:
                            case 66:
                                if (cooldown >= 100) {
                                    playerSprite.state = 12;
                                }
                                break;

                            case 67:
                            case 68:
                                {
                                    /* Falling. */
                                    if (step >= 20) {
                                        // The shift binds after the sum, so this is (12 + 3 *
                                        // (step - 20)) pixels. Past step 20 the fall speeds up
                                        // linearly by 3 px per step. Example: step 24 gives 24 px,
                                        // or py0 + 6144. Below 20, fallOffsetsY must hold at least
                                        // 20 entries.
                                        playerSprite.worldY = playerSprite.posY + (12 + 3 * (step - 20) << 8);
                                    } else {
                                        playerSprite.worldY = playerSprite.posY + (fallOffsetsY[step] << 8);
                                    }
                                    // The clamp comes after the y update, so height keeps growing
                                    // past the table while the frame and x offset hold their last
                                    // entry. fallOffsetsX must be at least as long as fallFrames.
                                    if (step >= fallFrames.length) {
                                        step = fallFrames.length - 1;
                                    }
                                    if (cooldown > 0) {
                                        if (cooldown >= 100) {
                                            playerSprite.state = 12;
                                        } else {
                                            playerSprite.state = 11;
                                        }
                                    } else {
                                        playerSprite.state = fallFrames[step];
                                    }
                                    int dx = fallOffsetsX[step] << 8;
                                    if (playerSprite.flipped) {
                                        dx = -dx;
                                    }
                                    playerSprite.worldX = playerSprite.posX + dx;
                                    if (playerSprite.worldY >= maxY << 8) {
                                        playerSprite.state = 0;
                                        placePlayer(61, playerSprite.worldX, maxY << 8, counter);
                                        cooldown = -1;
                                    }
                                    break;
                                }

                            case 69:
                                playerSprite.flipped = false;
                                // When the table runs out, a held key starts the next rung from
                                // the reached spot. Otherwise the player rests on the ladder: 63
                                // after 69 or 70, 64 after 71 or 72.
                                if (step >= ladderDownFrames.length) {
                                    int last = ladderDownFrames.length - 1;
                                    playerSprite.state = !alternate ? ladderDownFrames[last] : ladderDownFramesAlt[last];
                                    playerSprite.worldX = playerSprite.posX + (ladderDownDx[last] << 8);
                                    playerSprite.worldY = playerSprite.posY + (ladderDownDy[last] << 8);
                                    if (holdingDown) {
                                        playerSprite.flipped = false;
                                        placePlayer(69, playerSprite.worldX, playerSprite.worldY, counter);
                                        alternate = !alternate;
                                        playSound((byte) 22);
                                    } else {
                                        placePlayer(63, playerSprite.worldX, playerSprite.worldY, counter);
                                        cooldown = -1;
                                    }
                                } else {
                                    playerSprite.state = !alternate ? ladderDownFrames[step] : ladderDownFramesAlt[step];
                                    playerSprite.worldX = playerSprite.posX + (ladderDownDx[step] << 8);
                                    playerSprite.worldY = playerSprite.posY + (ladderDownDy[step] << 8);
                                }
                                // Reaching the bottom ends the climb even mid-table, snapping py
                                // to maxY.
                                if (playerSprite.worldY >= maxY << 8) {
                                    playerSprite.state = 0;
                                    placePlayer(61, playerSprite.worldX, maxY << 8, counter);
                                    cooldown = -1;
                                }
                                break;

                            case 70:
                                playerSprite.flipped = true;
                                if (step >= ladderUpFrames.length) {
                                    int last = ladderUpFrames.length - 1;
                                    playerSprite.state = !alternate ? ladderUpFrames[last] : ladderUpFramesAlt[last];
                                    playerSprite.worldX = playerSprite.posX - (ladderUpDx[last] << 8);
                                    playerSprite.worldY = playerSprite.posY + (ladderUpDy[last] << 8);
                                    if (holdingUp) {
                                        playerSprite.flipped = true;
                                        placePlayer(70, playerSprite.worldX, playerSprite.worldY, counter);
                                        alternate = !alternate;
                                        playSound((byte) 22);
                                    } else {
                                        placePlayer(63, playerSprite.worldX, playerSprite.worldY, counter);
                                        cooldown = -1;
                                    }
                                } else {
                                    playerSprite.state = !alternate ? ladderUpFrames[step] : ladderUpFramesAlt[step];
                                    playerSprite.worldX = playerSprite.posX - (ladderUpDx[step] << 8);
                                    playerSprite.worldY = playerSprite.posY + (ladderUpDy[step] << 8);
                                }
                                if (playerSprite.worldY <= minY << 8) {
                                    playerSprite.state = 0;
                                    placePlayer(61, playerSprite.worldX, minY << 8, counter);
                                    cooldown = -1;
                                }
                                break;

                            case 71:
                                playerSprite.flipped = true;
                                if (step >= ladderDownFrames.length) {
                                    int last = ladderDownFrames.length - 1;
                                    playerSprite.state = !alternate ? ladderDownFrames[last] : ladderDownFramesAlt[last];
                                    byte offsetX = ladderDownDx[last];
                                    byte offsetY = ladderDownDy[last];
                                    playerSprite.worldX = playerSprite.posX - (offsetX << 8);
                                    playerSprite.worldY = playerSprite.posY + (offsetY << 8);
                                    if (holdingDown) {
                                        playerSprite.flipped = true;
                                        placePlayer(71, playerSprite.worldX, playerSprite.worldY, counter);
                                        alternate = !alternate;
                                        playSound((byte) 22);
                                    } else {
                                        placePlayer(64, playerSprite.worldX, playerSprite.worldY, counter);
                                        cooldown = -1;
                                    }
                                } else {
                                    playerSprite.state = !alternate ? ladderDownFrames[step] : ladderDownFramesAlt[step];
                                    byte offsetX = ladderDownDx[step];
                                    byte offsetY = ladderDownDy[step];
                                    playerSprite.worldX = playerSprite.posX - (offsetX << 8);
                                    playerSprite.worldY = playerSprite.posY + (offsetY << 8);
                                }
                                if (playerSprite.worldY >= maxY << 8) {
                                    playerSprite.state = 0;
                                    placePlayer(61, playerSprite.worldX, maxY << 8, counter);
                                    cooldown = -1;
                                }
                                break;

                            case 72:
                                playerSprite.flipped = false;
                                if (step >= ladderUpFrames.length) {
                                    int last = ladderUpFrames.length - 1;
                                    playerSprite.state = !alternate ? ladderUpFrames[last] : ladderUpFramesAlt[last];
                                    playerSprite.worldX = playerSprite.posX + (ladderUpDx[last] << 8);
                                    playerSprite.worldY = playerSprite.posY + (ladderUpDy[last] << 8);
                                    if (holdingUp) {
                                        playerSprite.flipped = false;
                                        placePlayer(72, playerSprite.worldX, playerSprite.worldY, counter);
                                        alternate = !alternate;
                                        playSound((byte) 22);
                                    } else {
                                        placePlayer(64, playerSprite.worldX, playerSprite.worldY, counter);
                                        cooldown = -1;
                                    }
                                } else {
                                    playerSprite.state = !alternate ? ladderUpFrames[step] : ladderUpFramesAlt[step];
                                    playerSprite.worldX = playerSprite.posX + (ladderUpDx[step] << 8);
                                    playerSprite.worldY = playerSprite.posY + (ladderUpDy[step] << 8);
                                }
                                if (playerSprite.worldY <= minY << 8) {
                                    playerSprite.state = 0;
                                    placePlayer(61, playerSprite.worldX, minY << 8, counter);
                                    cooldown = -1;
                                }
                                break;

                            case 73:
                                {
                                    /* Spinning down a tube. */
                                    int turns = step >> 3;
                                    // turnStep is step modulo 8. Within one turn the drop is 0, 1, 2,
                                    // then 3 px for turnStep 3 to 7, so each turn ends exactly where
                                    // the next one starts (3 px per turn). Example: step 19 gives
                                    // turns 2 and turnStep 3, so py0 + 9 px = py0 + 2304. The facing
                                    // flips every 8 steps.
                                    int turnStep = step - (turns << 3);
                                    playerSprite.worldY = playerSprite.posY + (turns * 3 << 8);
                                    if (turnStep < 2) {
                                        playerSprite.worldY += turnStep << 8;
                                    } else if (turnStep == 2) {
                                        playerSprite.worldY += 512;
                                    } else {
                                        playerSprite.worldY += 768;
                                    }
                                    playerSprite.flipped = (step >> 3 & 1) == 1;
                                    playerSprite.state = 16;
                                    if (playerSprite.worldY >= maxY << 8) {
                                        playerSprite.state = 0;
                                        placePlayer(61, playerSprite.worldX, maxY << 8, counter);
                                        cooldown = -1;
                                    }
                                    break;
                                }

                            case 74:
                                {
                                    /* Spinning up a tube. */
                                    int turns = step >> 3;
                                    // Mirror of the downward tube: the same 3 px per 8-step turn,
                                    // subtracted. The motion ends when py reaches minY.
                                    int turnStep = step - (turns << 3);
                                    playerSprite.worldY = playerSprite.posY - (turns * 3 << 8);
                                    if (turnStep < 2) {
                                        playerSprite.worldY -= turnStep << 8;
                                    } else if (turnStep == 2) {
                                        playerSprite.worldY -= 512;
                                    } else {
                                        playerSprite.worldY -= 768;
                                    }
                                    playerSprite.flipped = (step >> 3 & 1) != 0;
                                    playerSprite.state = 16;
                                    if (playerSprite.worldY <= minY << 8) {
                                        playerSprite.state = 0;
                                        placePlayer(61, playerSprite.worldX, minY << 8, counter);
                                        cooldown = -1;
                                    }
                                    break;
                                }

                            case 75:
                                if (cooldown <= 0) {
                                    setPlayerState(61);
                                    playerSprite.state = 0;
                                    cooldown = -1;
                                    break;
                                }
                                if (cooldown >= 100) {
                                    playerSprite.state = 12;
                                    break;
                                }
                                playerSprite.state = 11;
                                break;

                            case 76:
                                // Steps are sixtieths of a second: frame 12 for 100 ms, frame 6
                                // until about 1667 ms, then frame 11 until about 2167 ms before
                                // returning to 61.
                                if (step < 6) {
                                    playerSprite.state = 12;
                                    break;
                                }
                                if (step < 100) {
                                    playerSprite.state = 6;
                                    break;
                                }
                                if (step < 130) {
                                    /* Face the centre of the screen. */
                                    playerSprite.state = 11;
                                    // viewWidth << 7 is half the width in fixed point, which is 64
                                    // px for 128.
                                    if (playerSprite.worldX > viewWidth << 7) {
                                        playerSprite.flipped = true;
                                        break;
                                    }
                                    playerSprite.flipped = false;
                                    break;
                                }
                                playerSprite.state = 0;
                                setPlayerState(61);
                                break;

                            case 77:
                                {
                                    if (step >= 20) {
                                        playerSprite.worldY = playerSprite.posY + (12 + 3 * (step - 20) << 8);
                                    } else {
                                        playerSprite.worldY = playerSprite.posY + (fallOffsetsY[step] << 8);
                                    }
                                    if (step >= fallFrames.length) {
                                        step = fallFrames.length - 1;
                                    }
                                    playerSprite.state = fallFrames[step];
                                    int dx = fallOffsetsX[step] << 8;
                                    if (playerSprite.flipped) {
                                        dx = -dx;
                                    }
                                    playerSprite.worldX = playerSprite.posX + dx;
                                    // -1 marks no landing yet, so only the first pass within 9 px
                                    // of maxY is recorded.
                                    if (firstLandTime == -1 && playerSprite.worldY >= maxY - 9 << 8) {
                                        firstLandTime = counter;
                                    }
                                    // Landing counts 3 px above maxY and adds one to counter 11
                                    // each time.
                                    if (playerSprite.worldY >= maxY - 3 << 8) {
                                        stats.increment(11);
                                        playSound((byte) 18);
                                        playerSprite.state = 0;
                                        placePlayer(78, playerSprite.worldX, maxY - 3 << 8, counter);
                                        cooldown = -1;
                                    }
                                    break;
                                }

                            case 79:
                                {
                                    playerSprite.state = 6;
                                    // Linear rise over 640 ms that ends exactly at 9728 (38 px).
                                    // Example: py0 = 12800 gives rise 3072, and at 320 ms py is
                                    // 11264.
                                    int rise = playerSprite.posY - 9728;
                                    if (stateElapsed >= 640) {
                                        playerSprite.worldY = playerSprite.posY - rise;
                                        placePlayer(80, playerSprite.worldX, playerSprite.worldY, counter);
                                        break;
                                    }
                                    playerSprite.worldY = playerSprite.posY - rise * stateElapsed / 640;
                                    break;
                                }

                            case 80:
                                {
                                    int fromPeak = stateElapsed - 167;
                                    // A parabola in time with its vertex at 167 ms and height 7936
                                    // (31 px). The divisor is truncated before multiplying.
                                    // Example with py0 = 9728: (9728 - 7936) / 167 = 10, so py is
                                    // 9606 at 0 ms and 7936 at 167 ms. It first reaches 9728 again
                                    // at 341 ms, where 174 * 174 / 167 = 181 gives 1810.
                                    int offset = (playerSprite.posY - 7936) / 167 * (fromPeak * fromPeak / 167);
                                    playerSprite.worldY = offset + 7936;
                                    playerSprite.state = 6;
                                    // The fromPeak > 0 test lets only the descending half of the
                                    // arc end it. Before the vertex, py can sit near the start
                                    // height without counting as landed.
                                    if (fromPeak > 0 && playerSprite.worldY >= 9728) {
                                        placePlayer(82, playerSprite.worldX, playerSprite.worldY, counter);
                                    }
                                    // Spawns sprite 15 once and leaves for state 81 in the same
                                    // step, so it cannot repeat.
                                    if (playerSprite.worldY < bobY - 1280 + 6570) {
                                        int amount = 500;
                                        int spawnX = playerSprite.worldX;
                                        if (poweredUp) {
                                            amount = 1000;
                                            spawnX <<= 1;
                                        }
                                        addScore(amount, 0, counter, spawnX, 4950, (byte) 15);
                                        placePlayer(81, playerSprite.worldX, playerSprite.worldY, counter);
                                    }
                                    break;
                                }

                            case 81:
                                // 4 units per ms, about 15.6 px per second. Example: 120 ms gives
                                // 480. The move ends on the 38 px line.
                                playerSprite.worldY = playerSprite.posY + stateElapsed * 48 / 12;
                                playerSprite.state = 6;
                                if (playerSprite.worldY >= 9728) {
                                    playerSprite.state = 0;
                                    placePlayer(61, playerSprite.worldX, 9728, counter);
                                    cooldown = -1;
                                }
                                break;

                            case 82:
                                // 14.5 units per ms, about 57 px per second. Example: 120 ms gives
                                // 1740. The move ends at 14336 (56 px).
                                playerSprite.worldY = playerSprite.posY + stateElapsed * 174 / 12;
                                playerSprite.state = 6;
                                if (playerSprite.worldY >= 14336) {
                                    playerSprite.state = 0;
                                    placePlayer(61, playerSprite.worldX, 14336, counter);
                                    cooldown = -1;
                                }
                                break;

                            default:
                                break;
                        }

                        /* Timed poses return to their resting state. */
                        if (cooldown > 0) {
                            // The cooldown is active only while positive, and -1 marks it idle.
                            // It is capped at 300 after subtraction. On expiry, the timed poses
                            // return to their base states: 65 to 63, 66 to 64, 68 to 67 and 75 to
                            // 61.
                            cooldown -= elapsed;
                            if (cooldown > 300) {
                                cooldown = 300;
                            }
                            if (cooldown <= 0) {
                                cooldown = -1;
                                playerSprite.state = 0;
                                switch (playerSprite.phase) {
                                    case 65:
                                        setPlayerState(63);
                                        break;
                                    case 66:
                                        setPlayerState(64);
                                        break;
                                    case 68:
                                        setPlayerState(67);
                                        break;
                                    case 75:
                                        setPlayerState(61);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        // A final clamp: facing left in the first pixel or beyond 128 px moves to
                        // 127 px (32512). Facing right beyond 128 px moves to 1 px.
                        if (playerSprite.flipped && (playerSprite.worldX >> 8 == 0 || playerSprite.worldX >> 8 > 128)) {
                            playerSprite.worldX = 32512;
                        }
                        if (!playerSprite.flipped && playerSprite.worldX >> 8 > 128) {
                            playerSprite.worldX = 256;
                        }
                        // Updated only when not capturing.
                        lastMoveTick = counter;
                    }

                    if (dropScript != null) {
                        updateActor(counter);
                        runScript(counter);
                    }
                    updateActors(counter);
                    updateStageItems(counter);
                    paintLayer(null, 304, counter, stats.get(2), ScoreTable.getHighScore(), originX, originY);

                    /* End-of-screen conditions. */
                    if (hitCount >= slotCount) {
                        endCause = 1;
                        next = 7;
                    }
                    // Later writes to next and endCause replace earlier ones. A type-three index
                    // overrides completion, and any hit found further down overrides both. A frame
                    // that both completes the screen and hits the player reports the hit.
                    if (findExpiredItem() >= 0) {
                        endCause = 4;
                        next = 6;
                    }
                    if (dropScript == null) {
                        if (counter >= 90000 && hitCount < slotCount) {
                            endCause = 5;
                            bonusTime = 0;
                            finishTime = 90000;
                            next = 7;
                        }
                    } else {
                        if (!poweredUp) {
                            for (int k = 0; k < spriteCount; k++) {
                                switch (sprites[k].phase) {
                                    case 4:
                                        // Bit value 2 in cheatFlags suppresses every hit below.
                                        if (playerSprite.collidesWithBox(sprites[k]) && (controller.cheatFlags & 2) == 0) {
                                            sprites[k].phaseStart = counter;
                                            sprites[k].phase = 6;
                                            // Touching a state-4 sprite is harmless only with
                                            // frame 12 while facing right, and state 5 only with
                                            // frame 12 while facing left. The sprite moves to
                                            // state 6 either way.
                                            if (!playerSprite.flipped && playerSprite.state == 12) {
                                                break;
                                            }
                                            endCause = 3;
                                            next = 6;
                                        }
                                        break;
                                    case 5:
                                        if (playerSprite.collidesWithBox(sprites[k]) && (controller.cheatFlags & 2) == 0) {
                                            sprites[k].phaseStart = counter;
                                            sprites[k].phase = 6;
                                            if (playerSprite.flipped && playerSprite.state == 12) {
                                                break;
                                            }
                                            endCause = 3;
                                            next = 6;
                                        }
                                        break;
                                    case 11:
                                    case 12:
                                    case 13:
                                        // States 11 to 13 hurt only while their frame is below 3.
                                        if (playerSprite.collidesWithBox(sprites[k]) && sprites[k].state < 3 && (controller.cheatFlags & 2) == 0) {
                                            endCause = 3;
                                            next = 6;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        if (!isKnockedOut() && !isStunned() && !poweredUp) {
                            int lift = 0;
                            if (actor.state == 8 || actor.state == 9) {
                                lift = 8;
                            }
                            // The actor's box is lowered by 8 only for frames 8 and 9, just for
                            // this test. It is restored on both branches, so the shift never
                            // outlives the check.
                            actor.boxMaxY += lift;
                            if (playerSprite.collidesWithBox(actor) && (controller.cheatFlags & 2) == 0) {
                                actor.boxMaxY -= lift;
                                endCause = 2;
                                next = 6;
                            } else {
                                actor.boxMaxY -= lift;
                            }
                        }
                        if (!isKnockedOut() && poweredUp && playerSprite.collidesWithBox(actor)) {
                            if (isStunned() && !poweredUp) {
                                releaseAll();
                            }
                            beginKnockout();
                            startPunch();
                        }
                    }
                    updatePanelOffset(elapsed);
                    break;
                }

            default:
                break;
        }

        return next;
    }

    final int getPanelOffset() {
        return panelOffset;
    }

    // Slides the info panel away while sprites overlap its area, and back once they leave.
    private void updatePanelOffset(int elapsed) {
        int height = InfoPanel.getRowHeight();
        int x = InfoPanel.getFreeWidth() + originX;
        int y = viewHeight - height;
        int width = InfoPanel.getImageWidth();
        // Step scales the panel height by elapsed/256. For example, elapsed 64 with height 32
        // moves 8 pixels.
        int step = elapsed * height >> 8;
        int overlaps = 0;
        if (dropScript != null && actor.inView(true, x, y, width, height)) {
            overlaps++;
        }
        if (playerSprite.inView(true, x, y, width, height)) {
            overlaps++;
        }
        if (sprites != null) {
            for (int i = 0; i < spriteCount; i++) {
                if (sprites[i].inView(false, x, y, width, height)) {
                    overlaps++;
                }
            }
        }
        if (panelTimer > 0) {
            panelTimer -= step;
        } else {
            panelTimer = -1;
        }
        // With nothing overlapping, the slide runs back toward 0. It then returns to the -1 rest
        // state with no offset.
        if (overlaps == 0) {
            if (panelSlide > 0) {
                panelSlide -= step;
                panelOffset = panelSlide;
                return;
            }
            panelSlide = -1;
            panelOffset = 0;
            return;
        }
        // -1 means the panel is at rest. The first overlapping tick only arms the slide at 0, and
        // movement starts on the next tick.
        if (panelSlide == -1) {
            panelSlide = 0;
            panelOffset = 0;
            return;
        }
        if (panelSlide < height) {
            panelSlide += step;
            panelOffset = panelSlide;
        }
    }

    private void startRound(int time) {
        findNthObject(403, 0);
        // World coordinates are fixed point with 8 fractional bits. posX 40 becomes 10240. posX
        // and posY are read as left by the preceding findNthObject call.
        boatSprite.worldX = posX << 8;
        boatSprite.worldY = posY << 8;
        boatSprite.state = 3;
        boatSprite.flipped = true;
        scriptIndex = hitCount;
        // The boat starts in phase 1 only when no hits have been counted yet.
        if (scriptIndex == 0) {
            boatSprite.phase = 1;
        } else {
            boatSprite.phase = 2;
        }
        boatSprite.phaseStart = -1;
        boatSprite.phaseTime = 0;
        if (!firstAttempt) {
            findNthObject(405, 0);
            actor.worldX = posX << 8;
            actor.worldY = posY << 8;
        } else {
            findNthObject(402, 0);
            actor.worldX = posX << 8;
            actor.worldY = posY << 8;
        }
        actor.state = 18;
        actor.flipped = true;
        actor.boxMinY = -12;
        actor.boxMaxY = -3;
        actor.boxMinX = -1;
        actor.boxMaxX = 3;
        playerSprite.hitMaxY = 0;
        actor.hitMinY = 0;
        actor.phase = 3;
        lastUpdateTime = -1;
        actor.phaseStart = -1;
        actor.phaseTime = 0;
        lastFlipTime = -1;
        lastTurnTime = -1;
        findNthObject(401, 0);
        playerSprite.worldX = posX << 8;
        playerSprite.worldY = posY << 8;
        playerSprite.state = 0;
        playerSprite.flipped = false;
        // Together with the adjustments below, the final player box is minY -17, maxY -3, minX -1,
        // maxX 3, and hitMaxX ends at 10.
        playerSprite.boxMinY = -14;
        playerSprite.boxMaxY = -2;
        playerSprite.boxMinX = -1;
        playerSprite.boxMaxX = 2;
        playerSprite.hitMinY = -10;
        playerSprite.hitMinX = 1;
        playerSprite.hitMaxY = -4;
        playerSprite.hitMaxX = 8;
        playerSprite.hitMaxX += 2;
        playerSprite.boxMinY -= 3;
        playerSprite.boxMaxY--;
        playerSprite.boxMaxX++;
        cooldown = -1;
        lastMoveTick = -1;
        placePlayer(61, playerSprite.worldX, playerSprite.worldY, time);
        setPoweredUp(false);
        capturing = false;
        fallLabelStart = -1;
        powerUpStart = -1;
        lastTick = -1;
        lastSpawnTick = -1;
        lastKind15Spawn = -1;
        lastKind15Tick = -1;
        // The extra effect is only added when the bonus is active in phase 3.
        if (bonusUnlocked && phase == 3) {
            findNthObject(419, 0);
            addSprite(0, posX << 8, posY << 8, 7, 0, (byte) 15);
        }
        nextSpawnTime = 5000;
        liftWaitTime = 0L;
    }

    // Returns the offset of the marker whose x lies between fromX and toX in its facing direction,
    // close enough to y, or -1.
    private int findCrossedMarker(int fromX, int toX, int y) {
        // Markers are stored as groups of four shorts, with x, y and type at offsets 0, 1 and 3.
        // The returned value is the group's start offset, not a marker count. activeMarkers must
        // be non-null.
        for (int i = 0; i < activeMarkers.length; i += 4) {
            short type = activeMarkers[i + 3];
            int markerX = activeMarkers[i] << 8;
            int dy;
            if ((dy = y - (activeMarkers[i + 1] << 8)) < 0) {
                dy = -dy;
            }
            // 768 is 3 pixels in fixed point. A marker only counts when y is within that distance.
            if (dy < 768) {
                switch (type) {
                    case 201:
                    case 203:
                    case 205:
                    case 207:
                    case 232:
                    case 234:
                        // These types are crossed only when moving toward smaller x, with markerX
                        // lying between toX and fromX inclusive. The next group needs movement
                        // toward larger x.
                        if (fromX >= markerX && toX <= markerX) {
                            return i;
                        }
                        break;
                    case 202:
                    case 204:
                    case 206:
                    case 233:
                    case 235:
                        if (fromX <= markerX && toX >= markerX) {
                            return i;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        return -1;
    }

    private void paintScene(Graphics gfx, int time, boolean whiteFlash, boolean reversed) {
        // The frame counter runs at 60 ticks per second, so 500 ms gives 30.
        int frame = time * 60 / 1000;
        int deltaY = 0;
        int deltaX = 0;
        int anim;
        if (this.shakeTable != null) {
            anim = (time - shakeStart) * 60 / 1000;
            // shakeTable holds (deltaY, deltaX) pairs, one per tick. Once the tick passes the
            // last pair, the shake ends and the table is dropped.
            if ((anim << 1) + 1 < shakeTable.length) {
                deltaY = shakeTable[anim << 1];
                deltaX = shakeTable[(anim << 1) + 1];
                //noinspection SuspiciousNameCombination
                shakeOffset = deltaX;
            } else {
                shakeTable = null;
                shakeOffset = 0;
            }
        } else {
            shakeOffset = 0;
        }

        anim = reversed ? 1 : 0;
        paintLayer(gfx, 305, 999999, deltaY, deltaX, originX, originY);
        paintLayer(gfx, 307, time, 0, anim, originX, originY);
        if (dropScript != null) {
            paintBoat(gfx);
            if (whiteFlash) {
                actor.draw(gfx);
                if (actor.phase == 81) {
                    int dx = 512;
                    if (!actor.flipped) dx = -512;
                    drawStage1Icon(gfx, 2, actor.worldX + dx, actor.worldY - 2176);
                }
            }
        }

        // The reversed flag swaps which of the two is painted on top.
        if (reversed) {
            drawPowerUp(gfx);
            playerSprite.draw(gfx);
        } else {
            playerSprite.draw(gfx);
            drawPowerUp(gfx);
        }

        // Bit 1 of cheatFlags enables the debug bounds overlay.
        if ((this.controller.cheatFlags & 1) != 0) {
            if (playerSprite.state == 12) {
                int color = gfx.getColor();
                playerSprite.drawBounds(gfx, playerSprite.hitMinY, playerSprite.hitMinX, playerSprite.hitMaxY, playerSprite.hitMaxX, true);
                gfx.setColor(color);
            }

            drawDebugBounds(playerSprite, gfx);
            drawDebugBounds(actor, gfx);
            if (this.phase == 1) {
                drawDebugBounds(leftSprite, gfx);
                drawDebugBounds(rightSprite, gfx);
            }

            // Only mode A has these two sprites.
            if (config.isModeA()) {
                drawDebugBounds(kind14Sprite, gfx);
                drawDebugBounds(kind15Sprite, gfx);
            }
        }

        // Elapsed is in 1/60 s ticks. The whole label sequence lasts 85 ticks, about 1.4 s. Each
        // branch picks which one or two labels show during that window.
        int elapsed = (time - this.fallLabelStart) * 60 / 1000;
        if (this.fallLabelStart != -1) {
            int frontLabel = -1;
            int backLabel = -1;
            if (elapsed >= 85) {
                this.fallLabelStart = -1;
            } else if (elapsed >= 74) {
                backLabel = 8;
            } else if (elapsed >= 61) {
                frontLabel = 0;
                backLabel = 8;
            } else if (elapsed >= 49) {
                frontLabel = 1;
                backLabel = 8;
            } else if (elapsed >= 37) {
                frontLabel = 1;
                backLabel = 7;
            } else if (elapsed >= 29) {
                frontLabel = 1;
                backLabel = 6;
            } else if (elapsed >= 19) {
                frontLabel = 2;
                backLabel = 5;
            } else if (elapsed >= 12) {
                frontLabel = 3;
            } else if (elapsed >= 6) {
                frontLabel = 4;
            } else {
                frontLabel = 0;
            }

            if (backLabel != -1) {
                this.drawLabel(gfx, backLabel, this.fallLabelX);
            }

            if (frontLabel != -1) {
                this.drawLabel(gfx, frontLabel, this.fallLabelX);
            }
        }

        paintLayer(gfx, 306, frame + 999999, time, 0, originX, originY);
        if (this.firstAttempt && this.findNthObject(412, 0) >= 0) {
            // Shift binds looser than addition, so this is (originX + posX) << 8, the tile
            // position converted to fixed point. For example, originX 4 and posX 20 give 6144.
            drawCommonIcon(gfx, 2, originX + posX << 8, originY + posY + shakeOffset << 8);
        }

        paintLayer(gfx, 309, 999999, time, reversed ? 1 : 0, originX, originY);
        if (whiteFlash) {
            Sprite[] list = this.sprites;

            if (list != null) {
                for (int i = 0; i < spriteCount; ++i) {
                    switch (list[i].phase & 15) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                            this.drawItem(gfx, list[i], 512, 1024);
                            break;
                        default:
                            this.drawItem(gfx, list[i], 0, 0);
                    }
                }
            }
        } else {
            Sprite[] list = this.sprites;

            if (list != null) {
                for (int i = 0; i < spriteCount; ++i) {
                    switch (list[i].phase & 15) {
                        case 3:
                            this.drawItem(gfx, list[i], 512, 1024);
                    }
                }
            }
        }

        paintLayer(gfx, 308, 0, stats.counts[2], ScoreTable.getHighScore(), originX, originY);
    }

    private int updateLifeLost(Graphics gfx, int event, int time) {
        int limit = 7000;
        int result = 0;

        switch (event) {
            case 504:
                this.shakeTable = null;
                this.paintScene(gfx, time, true, true);
                break;
            case 506:
                controller.unload();
                break;
            case 507:
                InfoPanel.setRightSlot(51);
                cooldown = -1;
                setPoweredUp(false);
                capturing = false;
                playerSprite.posY = playerSprite.worldY;
                SoundManager.playSound(14);
                SoundManager.vibrate(250);
                holdingRight = false;
                holdingLeft = false;
                holdingDown = false;
                holdingUp = false;
                break;
            case 509:
                switch (endCause) {
                    case 2: {
                        // This is a parabolic hop measured from posY. At time 0 the offset is 0.
                        // At 500 ms it is -250000/70, about -3571, so about 14 pixels up. At 1000
                        // ms it is back to 0, and after that the sprite keeps falling.
                        this.playerSprite.worldY = this.playerSprite.posY + ((time - 500) * (time - 500) - 250000) / 70;
                        limit = 3000;
                        // time / 90 & 3 cycles four poses, 90 ms each, so a full turn takes 360
                        // ms.
                        switch (time / 90 & 3) {
                            case 0:
                                this.playerSprite.state = 14;
                                this.playerSprite.flipped = false;
                                break;
                            case 1:
                                this.playerSprite.state = 15;
                                this.playerSprite.flipped = false;
                                break;
                            case 2:
                                this.playerSprite.state = 15;
                                this.playerSprite.flipped = true;
                                break;
                            case 3:
                                this.playerSprite.state = 14;
                                this.playerSprite.flipped = true;
                        }
                        // viewHeight << 8 is the bottom edge in fixed point. The label sequence
                        // starts once, the first tick the player falls below it, and stays
                        // anchored at the player's x.
                        if (this.playerSprite.worldY > viewHeight << 8 && fallLabelStart == -1) {
                            fallLabelStart = time;
                            fallLabelX = this.playerSprite.worldX;
                        }
                        break;
                    }
                    case 3: {
                        limit = 3000;
                        switch (time / 90 & 3) {
                            case 0:
                                this.playerSprite.state = 14;
                                this.playerSprite.flipped = false;
                                break;
                            case 1:
                                this.playerSprite.state = 15;
                                this.playerSprite.flipped = false;
                                break;
                            case 2:
                                this.playerSprite.state = 15;
                                this.playerSprite.flipped = true;
                                break;
                            case 3:
                                this.playerSprite.state = 14;
                                this.playerSprite.flipped = true;
                        }
                        break;
                    }
                    case 4: {
                        int spriteIndex = findExpiredItem();
                        if (spriteIndex >= 0) {
                            setSpriteHint(spriteIndex, time);
                        } else {
                            limit = 3000;
                        }
                        if (time < 2000) {
                            int turn = time / 90 & 3;
                            // After 1.5 s with a phase-3 sprite present, the pose is held on the
                            // last facing instead of spinning.
                            if (time > 1500 && spriteIndex >= 0) {
                                turn = 3;
                            }

                            switch (turn) {
                                case 0:
                                    this.playerSprite.state = 14;
                                    this.playerSprite.flipped = false;
                                    break;
                                case 1:
                                    this.playerSprite.state = 15;
                                    this.playerSprite.flipped = false;
                                    break;
                                case 2:
                                    this.playerSprite.state = 15;
                                    this.playerSprite.flipped = true;
                                    break;
                                case 3:
                                    this.playerSprite.state = 14;
                                    this.playerSprite.flipped = true;
                            }

                            break;
                        }

                        int targetX = viewWidth << 7;

                        if (sprites != null) {
                            for (int k = 0; k < spriteCount; ++k) {
                                if ((sprites[k].phase & 15) == 3) {
                                    targetX = sprites[k].worldX + 512;
                                    break;
                                }
                            }
                        }

                        // viewWidth << 7 is half the view width in fixed point. The boat and
                        // player are placed 12 and 27 pixels from the target on the side facing
                        // the centre.
                        if (targetX > viewWidth << 7) {
                            boatSprite.flipped = true;
                            boatSprite.worldX = targetX - 3072;
                            playerSprite.flipped = false;
                            playerSprite.worldX = targetX - 6912;
                        } else {
                            boatSprite.flipped = false;
                            boatSprite.worldX = targetX + 3072;
                            playerSprite.flipped = true;
                            playerSprite.worldX = targetX + 6912;
                        }

                        // 23552 is y 92 in pixels.
                        this.playerSprite.worldY = this.boatSprite.worldY = 23552;
                        playerSprite.state = 9;
                        // The boat state changes every 256 ms after the 2 s mark. It alternates
                        // between 6 and 7 eleven times, then stays at 8.
                        switch (time - 2000 >> 8) {
                            case 0:
                            case 2:
                            case 5:
                            case 7:
                            case 9:
                                boatSprite.state = 6;
                                break;
                            case 1:
                            case 3:
                            case 6:
                            case 8:
                            case 10:
                                boatSprite.state = 7;
                                break;
                            default:
                                boatSprite.state = 8;
                        }
                        break;
                    }
                    case 5:
                        this.playStateMusic(false);
                        break;
                    default:
                        break;
                }
                // Cases 2 and 3, and case 4 without a phase-3 sprite, end after 3 s. Other cases
                // end after 7 s.
                if (time > limit) {
                    result = 8;
                    this.modePending = false;
                    // counts[3] acts as the remaining tries. When it reaches zero, the score is
                    // stored before the mode changes.
                    if (this.stats.counts[3] <= 0) {
                        this.submitScore();
                        this.mode = 11;
                        if (this.config.isModeA()) {
                            this.mode = 11;
                        }

                        if (!this.config.isModeA()) {
                            this.mode = 13;
                        }
                    } else {
                        // Bit 4 of cheatFlags keeps the count from decreasing.
                        if ((this.controller.cheatFlags & 4) == 0) {
                            this.stats.counts[3]--;
                        }

                        this.mode = 4;
                    }
                }

                // The key check only runs when no transition was produced this call.
                if (result == 0 && this.keyState.wasPressed(25165824)) {
                    this.controller.requestState(3, 0);
                }
                break;
            default:
                break;
        }

        return result;
    }

    private void paintStageEnd(Graphics gfx, int time) {
        this.paintScene(gfx, time, true, true);
        if (this.dropScript == null) {
            String title = InfoPanel.getHostText(108);
            if (this.hitCount < slotCount) {
                title = InfoPanel.getHostText(109);
            }

            FrameSet font = FontRenderer.getInstance().loadFrames(9);
            int width = FontRenderer.getInstance().measureText(title, font);
            // Shift binds looser than subtraction, so the text is centred: (viewWidth - width) /
            // 2.
            int x = viewWidth - width >> 1;
            int height = FontRenderer.getInstance().measureHeight(font);
            // The second line is placed one line height plus 2 pixels below the first.
            int y = 38 + (height + 2) + originY;
            this.drawOutlinedText(gfx, title, 9, x, y);
            if (this.bonusTime > 0) {
                title = new StringBuffer().append(InfoPanel.getHostText(109)).append(": ").append(this.bonusTime).append("(").toString();
            } else {
                title = InfoPanel.getHostText(111);
            }

            font = FontRenderer.getInstance().loadFrames(6);
            width = FontRenderer.getInstance().measureText(title, font);
            drawText(gfx, title, font, viewWidth - width >> 1, y + (height + 2));
        }
    }

    /**
     * This is the inverse of firstStageOfRound. In mode A there are 5 stages per step.
     * Otherwise stages 0-2 map to 0, stages 3-7 map to 1, and then groups of three follow, so
     * stage 8 gives 2.
     */
    private int roundForStage(int stage) {
        int result = 0;
        if (this.config.isModeA()) {
            result = stage / 5;
        }

        if (!this.config.isModeA()) {
            if (stage < 3) {
                result = 0;
            } else if (stage < 8) {
                result = 1;
            } else {
                result = (stage - 2) / 3;
            }
        }

        return result;
    }

    /**
     * This maps a step back to its first stage: index 2 gives 8 in mode B and 10 in mode A.
     */
    private int firstStageOfRound(int index) {
        int result = 0;
        if (this.config.isModeA()) {
            result = index * 5;
        }

        if (!this.config.isModeA()) {
            if (index == 0) {
                result = 0;
            } else if (index == 1) {
                result = 3;
            } else {
                result = 2 + index * 3;
            }
        }

        return result;
    }

    /**
     * This gives the 1-based position within a step. Mode A uses the order 1, 2, 4, 3,
     * 5. Mode B restarts at 1 on stages 0, 3, 5 and 8, and every third stage after
     * that.
     */
    private int phaseForStage(int index) {
        int result = 1;
        if (this.config.isModeA()) {
            switch (index % 5) {
                case 0:
                    result = 1;
                    break;
                case 1:
                    result = 2;
                    break;
                case 2:
                    result = 4;
                    break;
                case 3:
                    result = 3;
                    break;
                case 4:
                    result = 5;
            }
        }

        if (!this.config.isModeA()) {
            if (index < 3) {
                result = index + 1;
            } else if (index < 5) {
                result = index - 2;
            } else if (index < 8) {
                result = index - 4;
            } else {
                result = (index - 2) % 3 + 1;
            }
        }

        return result;
    }

    /**
     * Only indices above 4 count as final.
     */
    private static boolean isLastPhase(int pageIndex) {
        if (pageIndex > 4) return true;
        return false;
    }

    final void submitScore() {
        // Records are loaded before inserting, so the new entry is merged into the stored table
        // before it is written back.
        ScoreTable.loadRecords();
        ScoreTable.insertRecord(this.stats.counts[2], this.stats.counts[0], this.stats.counts[1], this.config.isHard(), this.config.isModeA());
        ScoreTable.saveRecords();
    }


  private int updateCurtain(Graphics graphics, int event, int dt) {
      switch (event) {
          case 504:
              paintScene(graphics, dt + 999999, endCause != 4, true);
              graphics.setColor(0x000000);
              // The curtain grows one row per two time units, e.g. dt 100 covers 50 rows, and
              // stops at viewHeight.
              int curtain = dt >> 1;
              // black curtain sliding down as the timer grows
              graphics.fillRect(originX, 0, viewWidth, curtain <= viewHeight ? curtain : viewHeight);
              return 0;
          case 507:
              InfoPanel.setRightSlot(51);
              return 0;
          case 509:
              // Subtraction binds before the shift, so this is (dt - 500) / 2; with viewHeight 128
              // it passes the height only from dt 758.
              int secondSweep = dt - 500 >> 1;
              int firstSweep = dt >> 1;

              if (firstSweep > viewHeight)
                  InfoPanel.setRightSlot(-1);

              if (secondSweep > viewHeight) {
                  if (mode == 2 || mode == 9 || mode == 10 || mode == 11 || mode == 12 || mode == 13)
                      paintLayer(null, 303, 0, 0, 0, originX, originY);

                  if (modePending) {
                      // Cleared first so the bookkeeping below runs once per transition, although
                      // this branch is reached again on later calls.
                      modePending = false;
                      stats.increment(1);
                      // Outside mode A counts[1] is held at 46, and reaching 47 ends the
                      // run.
                      if (!config.isModeA() && stats.counts[1] >= 47) {
                          runFinished = true;
                          stats.counts[1] = 46;
                      }

                      // A stage whose state is 5 is stepped over unless the bonus is active.
                      // counts[0] is derived after this, so it reflects the skip.
                      if (config.isModeA() && 5 == phaseForStage(stats.counts[1]) && !bonusUnlocked)
                          stats.increment(1);

                      stats.counts[0] = roundForStage(stats.counts[1]);
                      if (config.isModeA() && stats.counts[0] >= 15) {
                          runFinished = true;
                          stats.counts[0] = 14;
                      }

                      // Each mode keeps its own best: data[4] against data[6] here, and data[3]
                      // against data[5] below. A new best sets configDirty.
                      if (!config.isModeA()) {
                          config.data[4] = stats.counts[1];
                          if (config.data[4] > config.data[6]) {
                              config.setBestStage(config.data[4]);
                              configDirty = true;
                          }
                      } else {
                          config.data[3] = stats.counts[0];
                          if (config.data[3] > config.data[5]) {
                              config.data[5] = config.data[3];
                              configDirty = true;
                          }
                      }

                      phase = phaseForStage(stats.counts[1]);
                      hitCount = 0;
                      if (runFinished && configDirty) {
                          if (!pollConfigChange()) controller.showHint();
                          submitScore();
                      } else if (runFinished)
                          submitScore();
                      else if (configDirty)
                          if (!pollConfigChange()) controller.showHint();

                      // Only a finished run switches to nextMode. Otherwise the earlier mode
                      // carries on.
                      if (runFinished) mode = nextMode;
                  }

                  if (mode == 2)
                      paintLayer(null, 301, 0, 0, 0, originX, originY);

                  // Modes 9 to 13 restart and resume as mode 2, with the former mode kept in
                  // stateAfterLoad.
                  if (mode == 9 || mode == 10 || mode == 11 || mode == 12 || mode == 13) {
                      loadPreview();
                      stateAfterLoad = mode;
                      mode = 2;
                  }

                  CacheUtil.releaseDirty();
                  return mode;
              }
              // Keys act only while the first sweep is still on screen.
              if (firstSweep <= viewHeight && keyState.wasPressed(0x1800000))
                  controller.requestState(3, 0);
              return 0;

          default:
              return 0;

      }
  }

    private int updateResults(Graphics graphics, int event) {

        switch (event) {
            case 504:
                // The anchor centres the preview on a 128 by 128 view.
                if (previewImage != null)
                    graphics.drawImage(previewImage, 64, 64, Graphics.HCENTER | Graphics.VCENTER);
                return 0;

            case 506:
                controller.unload();
                return 0;

            case 507:
                previewImage = createPreviewImage();
                controller.requestState(9, 0);
                return 0;

            case 509:
                if (keyState.wasPressed(0x600400)) {
                    int next;
                    if (!runFinished) {
                        previewImage = null;
                        paintLayer(null, 301, 0, 0, 0, originX, originY);
                        stateAfterLoad = 3;
                        next = 2;
                    } else {
                        next = 10;
                    }
                    // Copied whether or not the limit was reached.
                    stats.counts[18] = stats.counts[2];
                    if (!runFinished)
                        controller.requestState(2, 0);
                    return next;
                }
                return 0;

            default:
                return 0;

        }
    }

    private int updateModeAEnd(Graphics graphics, int action, boolean won) {
        switch (action) {
            case 504:
                if (previewImage != null)
                    graphics.drawImage(previewImage, 64, 64, Graphics.HCENTER | Graphics.VCENTER);
                return 0;

            case 506:
                controller.unload();
                return 0;

            case 507:
                if (previewImage == null)
                    previewImage = createPreviewImage();
                controller.requestState(9, won ? 1 : 4);
                return 0;

            case 509:
                // There is no break, so after the request this falls into default and returns 0.
                if (keyState.wasPressed(0x1600400))
                    controller.requestState(1, 0);

            default:
                return 0;

        }
    }

    private int updateModeBEnd(Graphics graphics, int action, int time, boolean continueGame) {

        switch (action) {

            case 504:
                graphics.setColor(0);
                graphics.fillRect(originX, 0, viewWidth, viewHeight);
                return 0;

            case 506:
                previewImage = null;
                controller.unload();
                return 0;

            case 507:
                // Takes the preview loaded on the way here, which also ends the preview loading
                // mode that stage 3's load reads.
                previewImage = createPreviewImage();
                controller.requestState(9, continueGame ? 2 : 3);
                return 0;

            case 509:
                if (time > 4500) controller.requestState(1, 0);

            default:
                return 0;

        }
    }
    private void throwProjectile(int time, int worldX, int worldY, boolean flipped) {
        if (poweredUp) return;
        // World coordinates carry 8 fractional bits, so 1024 is 4 pixels. The track starts 4
        // pixels ahead of the actor in its facing direction.
        if (flipped)
            worldX -= 1024;
        else
            worldX += 1024;

        addSprite(time, worldX, worldY - 853, 0, 0, flipped ? 4 : 5);
        // The box is set on the sprite that addSprite just placed at spriteCount - 1.
        sprites[spriteCount - 1].boxMinY = -10;
        sprites[spriteCount - 1].boxMinX = -1;
        sprites[spriteCount - 1].boxMaxY = -4;
        sprites[spriteCount - 1].boxMaxX = 1;
    }
    private int decideState(int time) {

        if (poweredUp) return actor.phase;

        // counts[0] must reach 6, or 4 in mode A on hard, before the actor may leave its
        // phase. No minimum applies on hard outside mode A.
        if (config.isModeA() && !config.isHard() && stats.counts[0] < 6)
            return actor.phase;

        if (config.isModeA() && config.isHard() && stats.counts[0] < 4)
            return actor.phase;

        if (!config.isModeA() && !config.isHard() && stats.counts[0] < 6)
            return actor.phase;

        // The shift applies after the subtraction and gives the gap in whole pixels. For example,
        // 17920 units is 70 pixels, past the 64 of a 128-wide view.
        int offsetX = actor.worldX - playerSprite.worldX >> 8;
        int offsetY = actor.worldY - playerSprite.worldY >> 8;

        if (offsetX < 0)
            offsetX = -offsetX;

        // roughly level with the player and more than half a screen away
        if (offsetY > -5 && offsetY < 4) {
            if (offsetX > viewWidth >> 1) {
                actor.flipped = actor.worldX > playerSprite.worldX;
                actor.posX = actor.worldX;
                actor.posY = actor.worldY;
                throwProjectile(time, actor.worldX, actor.worldY, actor.flipped);
                return 21;
            }
        }

        return actor.phase;
    }

    private boolean isKnockedOut() {

        switch (actor.phase) {
            case 91:
            case 92:
            case 93:
            case 94:
            case 95:
                return true;
            default:
                return false;
        }

    }

    private void beginKnockout() {

        // Ignored during an attack or stun, so an attack never restarts midway.
        if (!isKnockedOut() && !isStunned()) {
            if (playerSprite.worldX < actor.worldX) {
                actor.flipped = true;
                // viewWidth << 7 is half the view width in world units: 128 gives 16384, or 64
                // pixels. Phase 91 is chosen when the actor faces the centre of the view and 92
                // when it faces its nearer edge.
                if (actor.worldX > viewWidth << 7)
                    actor.phase = 91;
                else
                    actor.phase = 92;
            } else {
                actor.flipped = false;
                if (actor.worldX < viewWidth << 7)
                    actor.phase = 91;
                else
                    actor.phase = 92;
            }

            actor.phaseStart = -1;
            actor.phaseTime = 0;
            actor.posX = actor.worldX;
            // Lifts the actor 8 pixels and makes that the new anchor position.
            actor.posY = actor.worldY -= 2048;
            actor.state = 15;
            stats.increment(20);
            knockoutScored = false;
        }
    }

    private boolean isStunned() {
        switch (actor.phase) {
            case 81:
            case 82:
                return true;
            default:
                return false;
        }
    }


    /**
     * Advances the actor by one frame: freezes timers after the end, picks the next phase into
     * tmpPhase, moves the actor, clamps it horizontally, then commits the phase.
     */
    private void updateActor(int currentTime) {
        int deltaTime = currentTime - lastUpdateTime;
        switch (actor.phase) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 21:
            case 22:
            case 23:
            case 24:
            case 31:
            case 32:
            case 35:
            case 41:
            case 42:
            case 62:
            case 81:
            case 82:
                // While capturing, shift all timers forward so the actor stays frozen in place.
                if (capturing) {
                    // Moving phaseStart by the same delta keeps elapsed (currentTime - phaseStart)
                    // constant, so a frozen phase resumes at the same point. Phases not listed
                    // here, such as 7, 63..65 and 81's neighbours outside the list, keep running
                    // while capturing.
                    actor.phaseStart += deltaTime;
                    lastUpdateTime += deltaTime;
                    lastFlipTime += deltaTime;
                    lastTurnTime += deltaTime;
                    actor.phaseTime += deltaTime;
                    lastUpdateTime = currentTime;
                    return;
                }
                break;
        }
        // -1 marks an actor that has not started. All timers begin now, so elapsed is 0 on this
        // first frame.
        if (actor.phaseStart == -1) {
            lastTurnTime = currentTime;
            lastFlipTime = currentTime;
            lastUpdateTime = currentTime;
            actor.phaseStart = currentTime;
            actor.phaseTime = 0;
        }
        // Both values use phaseStart as it was at frame start. Branches that reset phaseStart below
        // affect only the next frame.
        int elapsed = currentTime - actor.phaseStart;
        int timerDelta = currentTime - actor.phaseStart;
        // Phase changes are staged in tmpPhase and committed once at the end, so the bounds check
        // still runs and the phase timer resets only on a real change.
        int tmpPhase = actor.phase;
        actor.phaseTime = timerDelta;
        switch (actor.phase) {
            case 1:
                actor.state = 2;
                if (timerDelta > 300 || poweredUp) {
                    tmpPhase = 2;
                    // With a non-negative random value the wait falls in 750..1999 ms.
                    delayTimer = 750 + randomNonNegative() % 1250;
                }
                break;
            case 2:
            {
                if (timerDelta > delayTimer) {
                    actor.phaseStart = currentTime;
                    actor.phaseTime = 0;
                    delayTimer = 750 + randomNonNegative() % 1250;
                    // 8192..24576 is 32..96 whole units: x is fixed point with 8 fraction bits.
                    // Outside that band the actor never stops to pick phase 3/4/5, and each of
                    // those is chosen with probability 1/6. The other 3/6 keep walking.
                    if (actor.worldX >= 8192 && actor.worldX <= 24576) {
                        switch (randomNonNegative() % 6) {
                            case 0:
                                tmpPhase = 3;
                                break;
                            case 1:
                                tmpPhase = 4;
                                break;
                            case 2:
                                tmpPhase = 5;
                                break;
                            default:
                                break;
                        }
                    }
                }
                else {
                    int dx = (actor.worldX - playerSprite.worldX) >> 8;
                    int dy = (actor.worldY - playerSprite.worldY) >> 8;
                    if (poweredUp) {
                        if (dy > -5 && dy < 4) {
                            // Sets flipped when the player is to the right and clears it when the
                            // player is to the left. Because flipped walks toward smaller x, a
                            // powered-up actor turns to walk away from a player on roughly the same
                            // row (dy -4..3 whole units).
                            if (!actor.flipped) {
                                if (dx < 0) {
                                    actor.flipped = true;
                                }
                            } else if (dx > 0) {
                                actor.flipped = false;
                            }
                        }
                    } else if (actor.worldX >= 8192 && actor.worldX <= 24576) {
                        // Negating when not flipped makes dx the player's distance in the
                        // walking direction, since flipped walks toward smaller x. A positive
                        // value means the player is ahead.
                        if (!actor.flipped) {
                            dx = -dx;
                        }
                        if (dy > 9 && dy < 27 && dx > 10 && dx < 14) {
                            delayTimer = 830;
                            actor.phaseStart = currentTime;
                            actor.phaseTime = 0;
                            tmpPhase = 6;
                        } else if (-dy > 9 && -dy < 27 && dx > 10 && dx < 14) {
                            // dropOne gates phase 31 and lunge gates this block's other phase, using
                            // stats.get(0) as the threshold value. Mode A on normal, or
                            // mode B on normal: dropOne needs at least 3 and lunge at least 2. Mode A on hard:
                            // 2 and 1. Mode B on hard: nothing is gated.
                            int lunge = 1;
                            int dropOne = 1;
                            if (config.isModeA()) {
                                if (!config.isHard()) {
                                    if (stats.get(0) < 3) {
                                        dropOne = 0;
                                    }
                                    if (stats.get(0) < 2) {
                                        lunge = 0;
                                    }
                                } else {
                                    if (stats.get(0) < 2) {
                                        dropOne = 0;
                                    }
                                    if (stats.get(0) < 1) {
                                        lunge = 0;
                                    }
                                }
                            }
                            if (!config.isModeA() && !config.isHard()) {
                                if (stats.get(0) < 3) {
                                    dropOne = 0;
                                }
                                if (stats.get(0) < 2) {
                                    lunge = 0;
                                }
                            }
                            // Bit 8 of the random value is a 50/50 pick. If dropOne is allowed but the
                            // pick fails, the actor still falls through to the lunge phase when lunge is
                            // allowed.
                            if (dropOne != 0 && (randomNonNegative() & 256) != 0) {
                                actor.phaseStart = currentTime;
                                actor.phaseTime = 0;
                                actor.posX = actor.worldX;
                                actor.posY = actor.worldY;
                                tmpPhase = 31;
                            } else if (lunge != 0) {
                                actor.phaseStart = currentTime;
                                actor.phaseTime = 0;
                                actor.posX = actor.worldX;
                                actor.posY = actor.worldY;
                                tmpPhase = 41;
                            }
                        }
                        // The dy windows 10..26, -26..-10 and -44..-28 do not overlap (27 falls in
                        // none), so at most one of these blocks changes the phase in one frame.
                        if (-dy > 27 && -dy < 45 && dx > 10 && dx < 14) {
                            int dropTwo = 1;
                            int dropOne = 1;
                            if (config.isModeA()) {
                                if (!config.isHard()) {
                                    if (stats.get(0) < 3) {
                                        dropOne = 0;
                                    }
                                    if (stats.get(0) < 7) {
                                        dropTwo = 0;
                                    }
                                } else {
                                    if (stats.get(0) < 2) {
                                        dropOne = 0;
                                    }
                                    if (stats.get(0) < 4) {
                                        dropTwo = 0;
                                    }
                                }
                            }
                            if (!config.isModeA() && !config.isHard()) {
                                if (stats.get(0) < 3) {
                                    dropOne = 0;
                                }
                                if (stats.get(0) < 7) {
                                    dropTwo = 0;
                                }
                            }
                            if (dropOne != 0 && (randomNonNegative() & 256) != 0) {
                                actor.phaseStart = currentTime;
                                actor.phaseTime = 0;
                                actor.posX = actor.worldX;
                                actor.posY = actor.worldY;
                                tmpPhase = 31;
                            } else if (dropTwo != 0) {
                                actor.phaseStart = currentTime;
                                actor.phaseTime = 0;
                                actor.posX = actor.worldX;
                                actor.posY = actor.worldY;
                                tmpPhase = 32;
                            }
                        }
                    }
                    if (tmpPhase == 2) {
                        // Multiplying before dividing keeps precision. A 33 ms frame gives
                        // 33*6912/1056 = 216, about 0.84 units.
                        int moveX = deltaTime * 6912 / 1056;
                        int maxX = actor.worldX;
                        int minX = actor.worldX;
                        if (actor.flipped) {
                            actor.worldX -= moveX;
                            // 640 is 2.5 units. The actor turns and snaps to 1280 (5 units). On
                            // the right the limit is 2.5 units short of viewWidth, and the snap is
                            // 5 units short, which is 31488 for width 128.
                            if (actor.worldX <= 640) {
                                actor.flipped = false;
                                actor.worldX = 1280;
                            }
                        } else {
                            actor.worldX += moveX;
                            if (actor.worldX >= (viewWidth << 8) - 0x280) {
                                actor.flipped = true;
                                actor.worldX = (viewWidth - 5) << 8;
                            }
                        }
                        // After these two checks maxX holds the larger and minX the
                        // smaller of the old and new x, so the cell test below asks whether the
                        // cell's x lies inside the span swept this frame. That holds even when the
                        // edge snap moved the actor.
                        if (maxX < actor.worldX) {
                            maxX = actor.worldX;
                        }
                        if (minX > actor.worldX) {
                            minX = actor.worldX;
                        }
                        int cell = 0;
                        // activeMarkers must be non-null with a length that is a multiple of 4,
                        // because each step reads cell+1..cell+3.
                        while (cell < activeMarkers.length) {
                            short cellKind = activeMarkers[cell + 3];
                            int cx = activeMarkers[cell] << 8;
                            int cy = activeMarkers[cell + 1] << 8;
                            int cdy = actor.worldY - cy;
                            if (cdy < 0) {
                                cdy = -cdy;
                            }
                            int pdy = actor.worldY - playerSprite.worldY;
                            if (pdy < 0) {
                                pdy = -pdy;
                            }
                            if (cdy < 0x300 && maxX >= cx && minX <= cx) {
                                if (cellKind == 0xCF) {
                                    actor.flipped = true;
                                    actor.worldX = cx;
                                    floorY = activeMarkers[cell + 2];
                                    actor.posX = actor.worldX;
                                    actor.posY = actor.worldY;
                                    tmpPhase = 61;
                                } else if (cellKind == 0xEA && currentTime - lastTurnTime > 600 && actor.flipped) {
                                    if (actor.worldX < cx) {
                                        actor.worldX = cx;
                                    }
                                    actor.posX = actor.worldX;
                                    actor.posY = actor.worldY;
                                    tmpPhase = 71;
                                    lastTurnTime = currentTime;
                                } else if (cellKind == 0xEB && currentTime - lastTurnTime > 600 && !actor.flipped) {
                                    if (actor.worldX > cx) {
                                        actor.worldX = cx;
                                    }
                                    actor.posX = actor.worldX;
                                    actor.posY = actor.worldY;
                                    tmpPhase = 72;
                                    lastTurnTime = currentTime;
                                } else if (cellKind != 0xE8 && cellKind != 0xC9 && cellKind != 0xEA) {
                                    if (cellKind != 0xE9 && cellKind != 0xCA && cellKind != 0xEB) {
                                        // The remaining kinds are taken only 1000 ms after the
                                        // last landing, which sets lastFlipTime. A powered-up actor
                                        // may also take one sooner when the player is within 0x480
                                        // (4.5 units) vertically.
                                        if (currentTime - lastFlipTime > 1000
                                                || (poweredUp && pdy < 0x480)) {
                                            int py = (activeMarkers[cell + 2] << 8) - playerSprite.worldY;
                                            if (py < 0) {
                                                py = -py;
                                            }
                                            // A powered-up actor skips a cell whose third-short row
                                            // lies within 3 units of the player.
                                            if (!poweredUp || py > 0x300) {
                                                // The first switch sets position and limits, and the
                                                // second sets facing and phase. In both pairs the
                                                // cell's third short ends up as the destination:
                                                // D2/D6 make it floorY, reached via 10/11 then
                                                // 12/13, and D4/D8 make it ceilingY, reached via
                                                // 14/15 then 16/17. D3 and D7 act only when
                                                // powered up.
                                                switch (cellKind) {
                                                    case 0xD2:
                                                    case 0xD6:
                                                        actor.worldX = cx;
                                                        ceilingY = activeMarkers[cell + 1];
                                                        floorY = activeMarkers[cell + 2];
                                                        actor.phaseStart = currentTime;
                                                        actor.phaseTime = 0;
                                                        break;
                                                    case 0xD3:
                                                    case 0xD7:
                                                        if (poweredUp) {
                                                            actor.worldX = cx;
                                                            ceilingY = activeMarkers[cell + 1];
                                                            floorY = activeMarkers[cell + 2];
                                                            actor.phaseStart = currentTime;
                                                            actor.phaseTime = 0;
                                                        }
                                                        break;
                                                    case 0xD4:
                                                    case 0xD8:
                                                        actor.worldX = cx;
                                                        ceilingY = activeMarkers[cell + 2];
                                                        floorY = activeMarkers[cell + 1];
                                                        actor.phaseStart = currentTime;
                                                        break;
                                                }
                                                switch (cellKind) {
                                                    case 0xD2:
                                                        actor.flipped = false;
                                                        tmpPhase = 10;
                                                        break;
                                                    case 0xD3:
                                                        if (poweredUp) {
                                                            actor.flipped = false;
                                                            tmpPhase = 10;
                                                        }
                                                        break;
                                                    case 0xD4:
                                                        tmpPhase = 14;
                                                        break;
                                                    case 0xD6:
                                                        actor.flipped = true;
                                                        tmpPhase = 11;
                                                        break;
                                                    case 0xD7:
                                                        if (poweredUp) {
                                                            actor.flipped = true;
                                                            tmpPhase = 11;
                                                        }
                                                        break;
                                                    case 0xD8:
                                                        tmpPhase = 15;
                                                        break;
                                                }
                                            }
                                        }
                                    } else {
                                        actor.flipped = true;
                                        if (actor.worldX > cx) {
                                            actor.worldX = cx;
                                        }
                                    }
                                } else {
                                    actor.flipped = false;
                                    if (actor.worldX < cx) {
                                        actor.worldX = cx;
                                    }
                                }
                            }
                            // actor.phase still holds the phase from frame start, so the scan
                            // stops at the first cell that changed the phase, and earlier entries
                            // win. Cells that only turn the actor or clamp its x do not stop the
                            // scan.
                            if (actor.phase != tmpPhase) {
                                break;
                            }
                            cell += 4;
                        }
                    }
                    // (timerDelta>>7)&7 steps every 128 ms through 0..7, and 5..7 fold to 1..3,
                    // giving 0,1,2,3,4,1,2,3. For example, 700 ms gives 5, which becomes 1.
                    actor.state = (timerDelta >> 7) & 7;
                    if (actor.state > 4) {
                        actor.state -= 4;
                    }
                }
                break;
            }
            // Phases 3 -> 4 -> 5 -> 1 each last 500 ms and toggle facing on the way. ydiff is in
            // raw fixed-point units, so only a near-exact row match changes facing.
            case 3:
                if (timerDelta > 500) {
                    tmpPhase = 4;
                    actor.flipped = !actor.flipped;
                } else if (poweredUp) {
                    tmpPhase = 1;
                    int ydiff = actor.worldY - playerSprite.worldY;
                    if (ydiff < 0) {
                        ydiff = -ydiff;
                    }
                    if (ydiff < 3) {
                        actor.flipped = actor.worldX <= playerSprite.worldX;
                    }
                } else {
                    tmpPhase = decideState(currentTime);
                }
                actor.state = 10;
                break;
            case 4:
                if (timerDelta > 500) {
                    tmpPhase = 5;
                    actor.flipped = !actor.flipped;
                } else if (poweredUp) {
                    tmpPhase = 1;
                    int ydiff = actor.worldY - playerSprite.worldY;
                    if (ydiff < 0) {
                        ydiff = -ydiff;
                    }
                    if (ydiff < 3) {
                        actor.flipped = actor.worldX <= playerSprite.worldX;
                    }
                } else {
                    tmpPhase = decideState(currentTime);
                }
                actor.state = 10;
                break;
            case 5:
                if (timerDelta > 500) {
                    tmpPhase = 1;
                    int ydiff = actor.worldY - playerSprite.worldY;
                    if (ydiff < 0) {
                        ydiff = -ydiff;
                    }
                    if (ydiff < 3) {
                        // Unlike the powered-up branches, this faces the actor toward the player:
                        // flipped when the actor is to the player's right.
                        actor.flipped = actor.worldX > playerSprite.worldX;
                    }
                } else if (poweredUp) {
                    tmpPhase = 1;
                    int ydiff = actor.worldY - playerSprite.worldY;
                    if (ydiff < 0) {
                        ydiff = -ydiff;
                    }
                    if (ydiff < 3) {
                        actor.flipped = actor.worldX <= playerSprite.worldX;
                    }
                } else {
                    tmpPhase = decideState(currentTime);
                }
                actor.state = 10;
                break;
            case 6:
                if (timerDelta > delayTimer) {
                    actor.posX = actor.worldX;
                    actor.posY = actor.worldY;

                    if (poweredUp) {
                        tmpPhase = 2;
                    } else {
                        tmpPhase = 7;
                    }
                } else {
                    // 42/12 is 3.5 raw units per ms, so a 33 ms frame gives 115. Cells crossed
                    // this frame turn the actor; the span is checked from the pre-move x.
                    int moveX = deltaTime * 42 / 12;
                    if (actor.flipped) {
                        actor.worldX -= moveX;

                        for (int cell = 0; cell < activeMarkers.length; cell += 4) {
                            short cellKind = activeMarkers[cell + 3];
                            int cx = activeMarkers[cell] << 8;
                            int cy = activeMarkers[cell + 1] << 8;
                            int cdy = actor.worldY - cy;

                            if (cdy < 0) {
                                cdy = -cdy;
                            }

                            if (cdy < 0x300 && actor.worldX + moveX >= cx && actor.worldX <= cx) {
                                switch (cellKind) {
                                    case 0xC9:
                                    case 0xCF:
                                    case 0xE8:
                                        actor.flipped = false;
                                        break;
                                }
                            }
                        }
                    } else {
                        actor.worldX += moveX;

                        for (int cell = 0; cell < activeMarkers.length; cell += 4) {
                            short cellKind = activeMarkers[cell + 3];
                            int cx = activeMarkers[cell] << 8;
                            int cy = activeMarkers[cell + 1] << 8;
                            int cdy = actor.worldY - cy;

                            if (cdy < 0) {
                                cdy = -cdy;
                            }

                            if (cdy < 0x300 && actor.worldX - moveX <= cx && actor.worldX >= cx) {
                                switch (cellKind) {
                                    case 0xCA:
                                    case 0xE9:
                                        actor.flipped = true;
                                        break;
                                }
                            }
                        }
                    }

                    // Each frame lasts 33 ms, so the six-step cycle 7,5,5,7,6,6 repeats about
                    // every 198 ms.
                    switch ((elapsed / 33) % 6) {
                        case 0:
                            actor.state = 7;
                            break;
                        case 1:
                            actor.state = 5;
                            break;
                        case 2:
                            actor.state = 5;
                            break;
                        case 3:
                            actor.state = 7;
                            break;
                        case 4:
                            actor.state = 6;
                            break;
                        case 5:
                            actor.state = 6;
                            break;
                    }
                }
                break;
            case 7:
            {
                // elapsed*60/1000 is a 60-per-second frame index: 500 ms gives 30. jumpUpHeights
                // must be at least as long as jumpUpFrames.
                int frame = elapsed * 60 / 1000;
                if (frame >= jumpUpFrames.length) {
                    actor.posX = actor.worldX;
                    actor.posY = actor.worldY;
                    tmpPhase = 1;
                } else {
                    actor.worldX = actor.posX;
                    actor.worldY = actor.posY - jumpUpHeights[frame];
                    actor.state = jumpUpFrames[frame];
                }
            }
            break;
            case 10:
                if (timerDelta > 250) {
                    int ydiff = playerSprite.worldY - 4608 - actor.worldY;
                    if (ydiff < 0) {
                        ydiff = -ydiff;
                    }
                    if (poweredUp && ydiff < 0x300) {
                        tmpPhase = 2;
                    } else {
                        tmpPhase = 12;
                    }
                    actor.posX = actor.worldX;
                    actor.posY = actor.worldY;
                }
                actor.state = 1;
                actor.flipped = false;
                break;
            case 11:
                if (timerDelta > 250) {
                    int ydiff = playerSprite.worldY - 4608 - actor.worldY;
                    if (ydiff < 0) {
                        ydiff = -ydiff;
                    }
                    if (poweredUp && ydiff < 0x300) {
                        tmpPhase = 2;
                    } else {
                        tmpPhase = 13;
                    }
                    actor.posX = actor.worldX;
                    actor.posY = actor.worldY;
                }
                actor.state = 1;
                actor.flipped = true;
                break;
            case 12:
            {
                // At 60 frames per second, col cycles 0..15 and row counts completed cycles. Each
                // cycle adds 2 units x (row<<9) and 3 units y (768). For example, 300 ms gives
                // frame 18, row 1, col 2. The actorLadderDownDx, actorLadderDownDy and actorLadderDownFrames tables need 16
                // entries.
                int frame = elapsed * 60 / 1000;
                int col = frame & 15;
                int row = frame >> 4;
                // floorY is in whole units. On arrival x is set to 12 units (0xC00) from posX
                // whatever the row count, and lastFlipTime starts the 1000 ms gate used while
                // walking.
                if (actor.worldY >= floorY << 8) {
                    actor.worldX = actor.posX + 0xC00;
                    actor.worldY = floorY << 8;
                    lastFlipTime = currentTime;
                    int dy = playerSprite.worldY - actor.worldY;
                    if (dy < 0) {
                        dy = -dy;
                    }
                    if (poweredUp && dy <= 0x300) {
                        actor.flipped = !actor.flipped;
                        tmpPhase = 17;
                        actor.posX = actor.worldX;
                        actor.posY = actor.worldY;
                    } else {
                        tmpPhase = 1;
                    }
                } else {
                    actor.worldX = actor.posX + (row << 9);
                    actor.worldY = actor.posY + row * 768;
                    actor.worldX += actorLadderDownDx[col] << 8;
                    actor.worldY += actorLadderDownDy[col] << 8;
                    actor.state = actorLadderDownFrames[col];
                }
            }
            break;
            case 13:
            {
                int frame = elapsed * 60 / 1000;
                int col = frame & 15;
                int row = frame >> 4;
                if (actor.worldY >= floorY << 8) {
                    actor.worldX = actor.posX - 0xC00;
                    actor.worldY = floorY << 8;
                    lastFlipTime = currentTime;
                    int dy = playerSprite.worldY - actor.worldY;
                    if (dy < 0) {
                        dy = -dy;
                    }
                    if (poweredUp && dy <= 0x300) {
                        actor.flipped = !actor.flipped;
                        tmpPhase = 16;
                        actor.posX = actor.worldX;
                        actor.posY = actor.worldY;
                    } else {
                        tmpPhase = 1;
                    }
                } else {
                    actor.worldX = actor.posX - (row << 9);
                    actor.worldY = actor.posY + row * 768;
                    actor.worldX -= actorLadderDownDx[col] << 8;
                    actor.worldY += actorLadderDownDy[col] << 8;
                    actor.state = actorLadderDownFrames[col];
                }
            }
            break;
            case 14:
                if (timerDelta > 250) {
                    int ydiff = playerSprite.worldY + 4608 - actor.worldY;
                    if (ydiff < 0) {
                        ydiff = -ydiff;
                    }
                    if (poweredUp && ydiff < 0x300) {
                        tmpPhase = 2;
                    } else {
                        tmpPhase = 16;
                    }
                    actor.posX = actor.worldX;
                    actor.posY = actor.worldY;
                }
                actor.state = 6;
                actor.flipped = false;
                break;
            case 15:
                if (timerDelta > 250) {
                    int ydiff = playerSprite.worldY + 4608 - actor.worldY;
                    if (ydiff < 0) {
                        ydiff = -ydiff;
                    }
                    if (poweredUp && ydiff < 0x300) {
                        tmpPhase = 2;
                    } else {
                        tmpPhase = 17;
                    }
                    actor.posX = actor.worldX;
                    actor.posY = actor.worldY;
                }
                actor.state = 6;
                actor.flipped = true;
                break;
            case 16:
            {
                int frame = elapsed * 60 / 1000;
                int col = frame & 15;
                int row = frame >> 4;
                // Climbing phases 16/17 stop at ceilingY and toggle facing. When powered up near the
                // player they chain into the opposite descent: 16 to 13, and 17 to 12.
                if (actor.worldY <= ceilingY << 8) {
                    actor.flipped = !actor.flipped;
                    actor.worldX = actor.posX + 0xC00;
                    actor.worldY = ceilingY << 8;
                    lastFlipTime = currentTime;
                    int dy = playerSprite.worldY - actor.worldY;
                    if (dy < 0) {
                        dy = -dy;
                    }
                    if (poweredUp && dy <= 0x300) {
                        tmpPhase = 13;
                        actor.posX = actor.worldX;
                        actor.posY = actor.worldY;
                    } else {
                        tmpPhase = 1;
                    }
                } else {
                    actor.worldX = actor.posX + (row << 9);
                    actor.worldY = actor.posY - row * 768;
                    actor.worldX += actorLadderUpDx[col] << 8;
                    actor.worldY += actorLadderUpDy[col] << 8;
                    actor.state = actorLadderUpFrames[col];
                }
            }
            break;
            case 17:
            {
                int frame = elapsed * 60 / 1000;
                int col = frame & 15;
                int row = frame >> 4;
                if (actor.worldY <= ceilingY << 8) {
                    actor.flipped = !actor.flipped;
                    actor.worldX = actor.posX - 0xC00;
                    actor.worldY = ceilingY << 8;
                    lastFlipTime = currentTime;
                    int dy = playerSprite.worldY - actor.worldY;
                    if (dy < 0) {
                        dy = -dy;
                    }
                    if (poweredUp && dy <= 0x300) {
                        tmpPhase = 12;
                        actor.posX = actor.worldX;
                        actor.posY = actor.worldY;
                    } else {
                        tmpPhase = 1;
                    }
                } else {
                    actor.worldX = actor.posX - (row << 9);
                    actor.worldY = actor.posY - row * 768;
                    actor.worldX -= actorLadderUpDx[col] << 8;
                    actor.worldY += actorLadderUpDy[col] << 8;
                    actor.state = actorLadderUpFrames[col];
                }
            }
            break;
            case 21:
            {
                // Phases 21..24 each last 800 ms: 400 ms offset by 1301 raw units, then 400 ms at
                // posX. 21..23 call throwProjectile on the way to the next, so a full run makes three
                // calls. Disabled drops back to 2 without a call.
                if (elapsed > 800) {
                    actor.worldX = actor.posX;
                    if (poweredUp) {
                        tmpPhase = 2;
                    } else {
                        tmpPhase = 22;
                        throwProjectile(currentTime, actor.worldX, actor.worldY, actor.flipped);
                    }
                } else if (elapsed > 400) {
                    actor.state = 12;
                    actor.worldX = actor.posX;
                } else {
                    actor.state = 13;
                    int xOffset = 1301;
                    if (actor.flipped) {
                        xOffset = -xOffset;
                    }
                    actor.worldX = actor.posX + xOffset;
                }
            }
            break;
            case 22:
            {
                if (elapsed > 800) {
                    actor.worldX = actor.posX;
                    if (poweredUp) {
                        tmpPhase = 2;
                    } else {
                        tmpPhase = 23;
                        throwProjectile(currentTime, actor.worldX, actor.worldY, actor.flipped);
                    }
                } else if (elapsed > 400) {
                    actor.state = 12;
                    actor.worldX = actor.posX;
                } else {
                    actor.state = 13;
                    int xOffset = 1301;
                    if (actor.flipped) {
                        xOffset = -xOffset;
                    }
                    actor.worldX = actor.posX + xOffset;
                }
            }
            break;
            case 23:
            {
                if (elapsed > 800) {
                    actor.worldX = actor.posX;
                    if (poweredUp) {
                        tmpPhase = 2;
                    } else {
                        tmpPhase = 24;
                        throwProjectile(currentTime, actor.worldX, actor.worldY, actor.flipped);
                    }
                } else if (elapsed > 400) {
                    actor.state = 12;
                    actor.worldX = actor.posX;
                } else {
                    actor.state = 13;
                    int xOffset = 1301;
                    if (actor.flipped) {
                        xOffset = -xOffset;
                    }
                    actor.worldX = actor.posX + xOffset;
                }
            }
            break;
            case 24:
                if (elapsed > 800) {
                    tmpPhase = 2;
                    actor.worldX = actor.posX;
                } else if (elapsed > 400) {
                    actor.state = 12;
                    actor.worldX = actor.posX;
                } else {
                    actor.state = 13;
                    int xOffset = 1301;
                    if (actor.flipped) {
                        xOffset = -xOffset;
                    }
                    actor.worldX = actor.posX + xOffset;
                }
                break;
            case 31:
                if (elapsed < 333) {
                    actor.state = 13;
                    int xOffset = 448;
                    if (actor.flipped) {
                        xOffset = -448;
                    }
                    actor.worldX = actor.posX + xOffset;
                } else {
                    actor.posX = actor.worldX;
                    actor.posY = actor.worldY;
                    if (poweredUp) {
                        tmpPhase = 2;
                    } else {
                        floorY = actor.worldY + 4608;
                        tmpPhase = 34;
                    }
                }
                break;
            case 32:
                if (elapsed < 333) {
                    actor.state = 13;
                    int xOffset = 448;
                    if (actor.flipped) {
                        xOffset = -448;
                    }
                    actor.worldX = actor.posX + xOffset;
                } else {
                    actor.posX = actor.worldX;
                    actor.posY = actor.worldY;
                    if (poweredUp) {
                        tmpPhase = 2;
                    } else {
                        floorY = actor.worldY + 4608;
                        tmpPhase = 33;
                    }
                }
                break;
            case 33:
            case 34:
                tmpPhase = updateDive(currentTime, elapsed, tmpPhase);
                break;
            case 35:
            {
                if (elapsed < 333) {
                    int dx;
                    if (elapsed < 266) {
                        // Java division truncates toward zero, so bt runs from -15 at 0 ms to 0
                        // near 266 ms. dx therefore rises from 320 to 0x500 before jumping to
                        // 0x700. The parity of a negative bt still alternates, switching states 8
                        // and 9 each 60th of a second.
                        int bt = (elapsed - 266) * 60 / 1000;
                        dx = 0x500 + (bt << 6);
                        if ((bt & 1) != 0) {
                            actor.state = 9;
                        } else {
                            actor.state = 8;
                        }
                    } else {
                        dx = 0x700;
                        actor.state = 8;
                    }
                    if (actor.flipped) {
                        dx = -dx;
                    }
                    actor.worldX = actor.posX + dx;
                    actor.worldY = actor.posY;
                } else {
                    actor.state = 2;
                    int xOffset = 938;
                    if (actor.flipped) {
                        xOffset = -938;
                    }
                    actor.worldX = actor.posX + xOffset;
                    actor.worldY = actor.posY;
                    tmpPhase = 1;
                }
            }
            break;
            case 41:
                if (elapsed < 333) {
                    actor.state = 13;
                    int xOffset = 448;
                    if (actor.flipped) {
                        xOffset = -448;
                    }
                    actor.worldX = actor.posX + xOffset;
                } else if (poweredUp) {
                    tmpPhase = 2;
                } else {
                    tmpPhase = 42;
                    playSound((byte) 19);
                }
                break;
            case 42:
            {
                if (elapsed < 666) {
                    int dx;
                    if (elapsed < 533) {
                        // At elapsed 0, bt is -31 and dx is 0x500 - 1984 = -704, so the actor
                        // starts behind posX and slides forward to 0x500 by 533 ms.
                        int bt = (elapsed - 533) * 60 / 1000;
                        dx = 0x500 + (bt << 6);
                        if ((bt & 1) != 0) {
                            actor.state = 9;
                        } else {
                            actor.state = 8;
                        }
                    } else {
                        dx = 0x700;
                        actor.state = 8;
                    }
                    if (actor.flipped) {
                        dx = -dx;
                    }
                    actor.worldX = actor.posX + dx;
                    actor.worldY = actor.posY;
                } else {
                    actor.state = 2;
                    int xOffset = 938;
                    if (actor.flipped) {
                        xOffset = -938;
                    }
                    actor.worldX = actor.posX + xOffset;
                    actor.worldY = actor.posY;
                    tmpPhase = 1;
                }
            }
            break;
            case 61:
                tmpPhase = approachFloor(currentTime, elapsed, tmpPhase);
                break;
            case 62:
                actor.state = 3;
                break;
            case 63:
            {
                actor.state = 6;
                // Linear move from posY to 14336 over 433 ms. With posY 20000 at 216 ms, dist is
                // 5664 and worldY is 20000 - 2825 = 17175.
                int dist = actor.posY - 14336;
                if (elapsed >= 433) {
                    actor.posY -= dist;
                    actor.worldY = actor.posY;
                    tmpPhase = 64;
                } else {
                    actor.worldY = actor.posY - dist * elapsed / 433;
                }
            }
            break;
            case 64:
            {
                actor.state = 6;
                int t = elapsed - 167;
                // This is a parabola with its apex 12480 at 167 ms. With posY 14336 from phase 63,
                // the factor is 1856/167 = 11, and worldY first reaches 14336 again at t 168
                // (11*169 + 12480 = 14339). The t > 0 check lets only the descending half end the
                // phase.
                actor.worldY = (actor.posY - 12480) / 167 * (t * t / 167) + 12480;
                if (t > 0 && actor.worldY >= 14336) {
                    actor.posY = actor.worldY;
                    tmpPhase = 65;
                    actor.flipped = !actor.flipped;
                }
            }
            break;
            case 65:
                // Falls 174/12 = 14.5 raw units per ms until it reaches 14336.
                actor.worldY = actor.posY + elapsed * 174 / 12;
                actor.state = 6;
                if (actor.worldY >= 14336) {
                    actor.state = 0;

                    tmpPhase = 2;

                    actor.posY = 14336;
                    actor.worldY = 14336;
                    shakeTable = landingShake;
                    playSound((byte) 13);
                    SoundManager.vibrate(250);

                    shakeStart = currentTime;
                }
                break;
            case 71:
                tmpPhase = hopLeft(elapsed, tmpPhase);
                break;
            case 72:
                tmpPhase = hopRight(elapsed, tmpPhase);
                break;
            case 81:
            {
                // Steps every 16000/60 ≈ 267 ms. From step 2 on, facing alternates with each step,
                // and step 28 (about 7.47 s) moves on to 82.
                int stepIndex = elapsed * 60 / 16000;
                if (stepIndex >= 28) {
                    tmpPhase = 82;
                }
                if (stepIndex >= 2) {
                    actor.flipped = (stepIndex & 1) == 1;
                }
                actor.state = 10;
            }
            break;
            case 82:
            {
                int frame = elapsed * 60 / 1000;
                short yoff = 0;
                // These index windows need hopHeights to have at least 11 entries and
                // smallHopHeights at least 7. Outside the windows the y offset is 0. The phase ends
                // at frame 70, about 1167 ms.
                if (frame >= 1 && frame <= 11) {
                    yoff = hopHeights[frame - 1];
                }
                if (frame >= 22 && frame <= 28) {
                    yoff = smallHopHeights[frame - 22];
                }
                if (frame >= 33 && frame <= 43) {
                    yoff = hopHeights[frame - 33];
                }
                if (frame >= 54 && frame <= 60) {
                    yoff = smallHopHeights[frame - 54];
                }
                actor.worldY = actor.posY - yoff;
                actor.state = 18;
                if (frame >= 70) {
                    actor.flipped = !actor.flipped;
                    tmpPhase = 2;
                }
            }
            break;
            case 91:
                tmpPhase = updateReverseTurn(currentTime, elapsed, tmpPhase);
                break;
            case 92:
                tmpPhase = updateTurnAround(currentTime, elapsed, tmpPhase);
                break;
            case 93:
                tmpPhase = updateFallOff(currentTime, elapsed, tmpPhase);
                break;
            case 94:
                tmpPhase = waitToReenter(elapsed, tmpPhase);
                break;
            case 95:
                tmpPhase = updateReentry(elapsed, tmpPhase);
                break;
        }
        // Keep the actor inside the horizontal bounds, turning it around at the edges.
        if (actor.flipped && (actor.worldX >> 8 == 0 || actor.worldX >> 8 > 128)) {
            actor.flipped = !actor.flipped;
            actor.worldX = 1280;
        }
        if (!actor.flipped && actor.worldX >> 8 > 128) {
            actor.flipped = !actor.flipped;
            actor.worldX = 31488;
        }

        // Resetting phaseStart gives the new phase an elapsed that starts from 0 on the next frame.
        if (actor.phase != tmpPhase) {
            actor.phase = tmpPhase;
            actor.phaseStart = currentTime;
            actor.phaseTime = 0;
        }

        // deltaTime on the next call is measured from here, so this is set on every normal path.
        lastUpdateTime = currentTime;
    }

    private int updateReentry(int elapsed, int state) {
        int frame;
        // At 60 frames per 8000 ms, frame 15 is reached at 2000 ms. From about 2134 ms the actor
        // settles at baseY, flipped, with a delay of 750 ms plus randomNonNegative() % 1250. The
        // three tables need at least 16 entries.
        if ((frame = elapsed * 60 / 8000) < 16) {
            this.actor.worldY = this.actor.posY + this.reentryOffsetsY[frame];
            this.actor.state = this.reentryFrames[frame];
            this.actor.flipped = EnvelopeTables.flipTable[frame];
        } else {
            state = 2;
            this.actor.worldY = this.actor.posY;
            this.actor.flipped = true;
            this.delayTimer = 750 + this.randomNonNegative() % 1250;
        }
        return state;
    }

    private int waitToReenter(int elapsed, int state) {
        // After 3000 ms, and not while powered up, the actor is placed at x 119 px and baseY 92 px,
        // with y starting 18 px below baseY.
        if (elapsed > 3000 && !this.poweredUp) {
            Sprite target = this.actor;
            this.actor.worldX = 30464;
            target.posX = 30464;
            Sprite target2 = this.actor;
            this.actor.worldY = 23552;
            target2.posY = 23552;
            this.actor.worldY += 4608;
            state = 95;
        }
        return state;
    }

    private int updateFallOff(int now, int elapsed, int state) {
        int offset = 0;
        // distance = elapsed * 12 units: 100 ms moves y 1200 units (about 4.7 px) down, and x moves
        // half as far.
        final int distance = (elapsed * 6 << 2) * 6 / 12;
        this.actor.worldY = this.actor.posY + distance;
        offset = distance;
        // The side is re-tested against the current x every tick, so x moves toward the 64 px line
        // (16384 units) from either side.
        if (this.actor.worldX > 16384) {
            offset = -distance;
        }
        this.actor.worldX = this.actor.posX + (offset >> 1);
        // fallLabelStart and knockoutScored make this fire only once, on the first tick the actor passes
        // below viewHeight px.
        if (this.actor.worldY > this.viewHeight << 8 && this.fallLabelStart == -1 && !this.knockoutScored) {
            this.fallLabelStart = now;
            this.fallLabelX = this.actor.worldX;
            this.addScore(3000, 1, now, this.actor.worldX, this.actor.worldY - 4096, (byte) 15);
            SoundManager.vibrate(250);
            this.knockoutScored = true;
        }
        if (this.actor.worldY + (this.actor.boxMinY << 8) > this.viewHeight << 8) {
            state = 94;
        }
        // The frame changes every 64 ms: 15 flipped, 14 flipped, 14, then 15, which makes a 256 ms
        // loop.
        switch (elapsed >> 6 & 0x3) {
            case 0: {
                this.actor.state = 15;
                this.actor.flipped = true;
                break;
            }
            case 2: {
                this.actor.state = 14;
                this.actor.flipped = false;
                break;
            }
            case 3: {
                this.actor.state = 15;
                this.actor.flipped = false;
                break;
            }
            case 1: {
                this.actor.state = 14;
                this.actor.flipped = true;
                break;
            }
        }
        return state;
    }

    private int updateTurnAround(int now, int elapsed, int state) {
        int offset = 0;
        // elapsed * 16 units is 1/16 px per ms (62.5 px per second), with the sign taken from the
        // facing.
        final int distance = (elapsed << 5) * 6 / 12;
        offset = distance;
        if (!this.actor.flipped) {
            offset = -distance;
        }
        this.actor.worldX = this.actor.posX + offset;
        final int screenX = this.actor.worldX >> 8;
        // The 100 ms grace keeps an actor that starts at an edge from turning at once. An edge is
        // within boxMaxX * 2 px of either side of a 128 px width.
        if (elapsed > 100 && (screenX > 128 - (this.actor.boxMaxX << 1) || screenX < this.actor.boxMaxX << 1)) {
            this.actor.posX = this.actor.worldX;
            this.actor.posY = this.actor.worldY;
            // Frames are picked from the facing before it is toggled below. The reverse turn picks
            // the opposite set.
            if (this.actor.flipped) {
                this.shakeTable = this.edgeShake;
            } else {
                this.shakeTable = this.edgeShakeAlt;
            }
            this.shakeStart = now;
            state = 93;
            this.actor.flipped = !this.actor.flipped;
            SoundManager.vibrate(250);
        }
        return state;
    }

    private int updateReverseTurn(int now, int elapsed, int state) {
        int offset = 0;
        final int distance = (elapsed << 5) * 6 / 12;
        offset = distance;
        if (!this.actor.flipped) {
            offset = -distance;
        }
        this.actor.worldX = this.actor.posX + offset;
        final int screenX = this.actor.worldX >> 8;
        if (elapsed > 100 && (screenX > 128 - (this.actor.boxMaxX << 1) || screenX < this.actor.boxMaxX << 1)) {
            this.actor.posX = this.actor.worldX;
            // Lifts y and baseY together by 2048 units (8 px).
            this.actor.posY = (this.actor.worldY -= 2048);
            if (!this.actor.flipped) {
                this.shakeTable = this.edgeShake;
            } else {
                this.shakeTable = this.edgeShakeAlt;
            }
            this.shakeStart = now;
            state = 92;
            this.actor.flipped = !this.actor.flipped;
            SoundManager.vibrate(250);
        }
        return state;
    }

    private int hopRight(int elapsed, int state) {
        int stepIndex;
        // Steps run at 60 per second. Both tables are indexed with dxTable's length, so dyTable
        // must be at least as long. Past the end the last offsets are held and y drops 200 units
        // per extra step. dy is subtracted, so positive values lift the actor.
        if ((stepIndex = elapsed * 60 / 1000) < this.dxTable.length) {
            this.actor.worldX = this.actor.posX + this.dxTable[stepIndex];
            this.actor.worldY = this.actor.posY - this.dyTable[stepIndex];
        } else {
            this.actor.worldX = this.actor.posX + this.dxTable[this.dxTable.length - 1];
            this.actor.worldY = this.actor.posY - this.dyTable[this.dxTable.length - 1];
            final int extraSteps = stepIndex - this.dxTable.length;
            this.actor.worldY += extraSteps * 2400 / 12;
        }
        // The hop lands once y is back at or below baseY. baseX takes the full hop width so the
        // next hop starts at the landing point. A first dy of 0 or less lands on the first tick.
        if (this.actor.worldY >= this.actor.posY) {
            this.actor.state = 0;
            state = 2;
            this.actor.posX += this.dxTable[this.dxTable.length - 1];
            this.actor.worldY = this.actor.posY;
        }
        return state;
    }

    /**
     * This mirrors hopRight, with the hop going left.
     */
    private int hopLeft(int elapsed, int state) {
        int stepIndex;
        if ((stepIndex = elapsed * 60 / 1000) < this.dxTable.length) {
            this.actor.worldX = this.actor.posX - this.dxTable[stepIndex];
            this.actor.worldY = this.actor.posY - this.dyTable[stepIndex];
        } else {
            this.actor.worldX = this.actor.posX - this.dxTable[this.dxTable.length - 1];
            this.actor.worldY = this.actor.posY - this.dyTable[this.dxTable.length - 1];
            final int extraSteps = stepIndex - this.dxTable.length;
            this.actor.worldY += extraSteps * 2400 / 12;
        }
        if (this.actor.worldY >= this.actor.posY) {
            this.actor.state = 0;
            state = 2;
            this.actor.posX -= this.dxTable[this.dxTable.length - 1];
            this.actor.worldY = this.actor.posY;
        }
        return state;
    }

    /**
     * This mirrors hopLeft at half the width, landing 3 px above floorY instead of at baseY.
     */
    private int approachFloor(int now, int elapsed, int state) {
        int stepIndex;
        if ((stepIndex = elapsed * 60 / 1000) < this.dxTable.length) {
            this.actor.worldX = this.actor.posX - (this.dxTable[stepIndex] >> 1);
            this.actor.worldY = this.actor.posY - this.dyTable[stepIndex];
        } else {
            this.actor.worldX = this.actor.posX - (this.dxTable[this.dxTable.length - 1] >> 1);
            this.actor.worldY = this.actor.posY - this.dyTable[this.dxTable.length - 1];
            final int extraSteps = stepIndex - this.dxTable.length;
            this.actor.worldY += extraSteps * 2400 / 12;
        }
        // The subtraction binds before the shift. firstLandTime is stamped once, 9 px above the
        // floor, before the landing 3 px above it snaps y and baseY.
        if (this.firstLandTime == -1 && this.actor.worldY >= this.floorY - 9 << 8) {
            this.firstLandTime = now;
        }
        if (this.actor.worldY >= this.floorY - 3 << 8) {
            this.actor.state = 0;
            state = 62;
            this.actor.posX -= this.dxTable[this.dxTable.length - 1] >> 1;
            this.actor.worldY = (this.actor.posY = this.floorY - 3 << 8);
        }
        return state;
    }

    private int updateDive(int now, int elapsed, int state) {
        int stepIndex;
        // jumpTable holds (dx, dy) pairs, one pair per 60 Hz step, so step s reads indices 2s and
        // 2s+1. The length must be even, or the last pair's dy index runs past the end. Once the
        // pairs run out, the last pair is held and the actor drops a further 345 units per extra
        // step.
        if ((stepIndex = elapsed * 60 / 1000) << 1 >= this.jumpTable.length) {
            final int fallSteps = stepIndex - (this.jumpTable.length >> 1);
            int dx = 448 + this.jumpTable[this.jumpTable.length - 2];
            if (this.actor.flipped) {
                dx = -dx;
            }
            this.actor.worldX = this.actor.posX + dx;
            this.actor.worldY = this.actor.posY + fallSteps * 345;
            this.actor.worldY += this.jumpTable[this.jumpTable.length - 2 + 1];
            if (this.actor.worldY >= this.floorY) {
                this.shakeTable = this.landingShake;
                SoundManager.playSound(13);
                SoundManager.vibrate(250);
                this.shakeStart = now;
                this.actor.posX = this.actor.worldX;
                this.actor.posY = (this.actor.worldY = this.floorY);
                // This reads the actor's own state, not the state argument. A landing while
                // already in 34 ends in 35. Any other landing faces the player and moves floorY
                // 4608 units (18 px) lower for the next dive.
                if (this.actor.phase == 34) {
                    state = 35;
                } else {
                    this.actor.flipped = (this.actor.worldX > this.playerSprite.worldX);
                    this.floorY = this.actor.worldY + 4608;
                    state = 34;
                }
            }
        } else {
            this.actor.state = 13;
            int dx = 448 + this.jumpTable[stepIndex << 1];
            if (this.actor.flipped) {
                dx = -dx;
            }
            this.actor.worldX = this.actor.posX + dx;
            this.actor.worldY = this.actor.posY + this.jumpTable[(stepIndex << 1) + 1];
        }
        return state;
    }

    private void updateSpriteState(final int elapsed) {
        if (CacheUtil.isCached(9)) {
            this.boatSprite.state = 3;
        } else if (elapsed > 200) {
            if (this.boatSprite.state != 3) {
                // Moving stateStart 200 ms later makes the next elapsed read about 200 less, so
                // the state's own threshold counts again from the frame switch. In state 5 the
                // exit comes near 500 ms instead of 300. runScript overwrites stateElapsed on the
                // next tick.
                this.boatSprite.phaseStart += 200;
                this.boatSprite.phaseTime += 200;
                this.boatSprite.state = 3;
            }
        } else if (this.boatSprite.state < 2) {
            this.boatSprite.state = 2;
        }
    }

    private void runScript(final int now) {
        if (this.lastScriptTick == -1) {
            this.lastScriptTick = now;
        }
        if (this.dropScript == null) {
            return;
        }
        if (this.poweredUp) {
            // Setting stateStart to now minus the last elapsed keeps elapsed frozen while paused.
            // Timing resumes where it stopped once poweredUp and capturing are both clear.
            this.boatSprite.phaseStart = now - this.boatSprite.phaseTime;
            return;
        }
        if (this.capturing) {
            this.boatSprite.phaseStart = now - this.boatSprite.phaseTime;
            return;
        }
        // A stateStart of -1 means the state has not started, so timing counts from this tick.
        if (this.boatSprite.phaseStart == -1) {
            this.boatSprite.phaseStart = now;
        }
        final int elapsed = now - this.boatSprite.phaseStart;
        this.boatSprite.phaseTime = elapsed;
        int nextState = this.boatSprite.phase;
        switch (this.boatSprite.phase) {
            case 1: {
                this.boatSprite.state = 3;
                if (elapsed > 300) {
                    nextState = 2;
                    break;
                }
                break;
            }
            case 2: {
                this.boatSprite.state = 3;
                if (elapsed > 300) {
                    // Row layout used here: [0] target column, [1] flags, [2] alternate column
                    // used when bit 2 (0x4) is set, [3] type selector and [4] data for the dropped
                    // sprite.
                    final int stepFlags = this.dropScript[this.scriptIndex][1];
                    int targetX;
                    // Bit 2 sends the sprite to the alternate column at the faster state-9 speed.
                    // It then returns to column [0] through states 10, 11 and 3.
                    if ((stepFlags & 0x4) != 0x0) {
                        nextState = 9;
                        targetX = this.computeTargetX(this.dropScript[this.scriptIndex][2], stepFlags) << 8;
                    } else {
                        nextState = 3;
                        targetX = this.computeTargetX(this.dropScript[this.scriptIndex][0], stepFlags) << 8;
                    }
                    // When x already equals the target, the facing is kept and state 3 or 9
                    // reaches the target on its first tick.
                    if (this.boatSprite.worldX < targetX) {
                        this.boatSprite.flipped = false;
                    }
                    if (this.boatSprite.worldX > targetX) {
                        this.boatSprite.flipped = true;
                    }
                    // States 3 and 9 move relative to baseX, so it must equal x on entry. State 9
                    // leaves them equal for state 3 by snapping both to its target.
                    this.boatSprite.posX = this.boatSprite.worldX;
                    break;
                }
                break;
            }
            case 3: {
                final int targetX = this.computeTargetX(this.dropScript[this.scriptIndex][0], this.dropScript[this.scriptIndex][1]) << 8;
                if (this.boatSprite.flipped) {
                    // (elapsed << 9) / 176 units: 176 ms moves 512 units (2 px), about 11.4 px per
                    // second. The frame advances every 1024 units (4 px), cycling through 4 frames
                    // when entry 9 is cached and 5 otherwise.
                    this.boatSprite.worldX = this.boatSprite.posX - ((elapsed << 2 << 7) / 176);
                    if (this.boatSprite.worldX <= targetX) {
                        nextState = 4;
                        this.boatSprite.posX = (this.boatSprite.worldX = targetX);
                    }
                    if (CacheUtil.isCached(9)) {
                        this.boatSprite.state = (this.boatSprite.posX - this.boatSprite.worldX >> 10) & 0x3;
                        break;
                    }
                    this.boatSprite.state = (this.boatSprite.posX - this.boatSprite.worldX >> 10) % 5;
                    break;
                } else {
                    this.boatSprite.worldX = this.boatSprite.posX + ((elapsed << 2 << 7) / 176);
                    if (this.boatSprite.worldX >= targetX) {
                        nextState = 4;
                        this.boatSprite.posX = (this.boatSprite.worldX = targetX);
                    }
                    if (CacheUtil.isCached(9)) {
                        this.boatSprite.state = (this.boatSprite.worldX - this.boatSprite.posX >> 10) & 0x3;
                        break;
                    }
                    this.boatSprite.state = (this.boatSprite.worldX - this.boatSprite.posX >> 10) % 5;
                    break;
                }
            }
            case 4: {
                this.updateSpriteState(elapsed);
                if (elapsed > 100) {
                    if (this.boatSprite.flipped) {
                        // After 100 ms, bit 0 sets the final facing: set leaves the sprite
                        // unflipped, clear leaves it flipped. Only a change of facing passes
                        // through the 300 ms pause of state 5.
                        if ((this.dropScript[this.scriptIndex][1] & 0x1) != 0x0) {
                            this.boatSprite.flipped = false;
                            nextState = 5;
                            break;
                        }
                        nextState = 6;
                        break;
                    } else {
                        if ((this.dropScript[this.scriptIndex][1] & 0x1) != 0x0) {
                            nextState = 6;
                            break;
                        }
                        this.boatSprite.flipped = true;
                        nextState = 5;
                        break;
                    }
                } else {
                    break;
                }
            }
            case 5: {
                this.updateSpriteState(elapsed);
                if (elapsed > 300) {
                    nextState = 6;
                    break;
                }
                break;
            }
            case 6: {
                this.updateSpriteState(elapsed);
                // On the last script row this state never advances, so nothing more is dropped.
                if (this.scriptIndex < this.dropScript.length - 1) {
                    boolean readyToDrop = true;
                    // Look for a sprite of kinds 1..3 that is still in play
                    int busyIndex = -1;
                    if (this.sprites != null) {
                        int index = 0;
                        while (true) {
                            if (index >= this.spriteCount) {
                                break;
                            }
                            // Only the low nibble marks a sprite as busy. Sprites added by state 7
                            // start with state (1 + row[3]) << 4, whose low nibble is 0, so they
                            // do not block the next drop until their state changes.
                            switch (this.sprites[index].phase & 0xF) {
                                case 1:
                                case 2:
                                case 3: {
                                    busyIndex = index;
                                    break;
                                }
                            }
                            ++index;
                        }
                    }
                    if (busyIndex >= 0) {
                        readyToDrop = false;
                    }
                    if (this.countVisibleItems() >= 10) {
                        readyToDrop = false;
                    }
                    if (this.poweredUp) {
                        readyToDrop = false;
                    }
                    if (readyToDrop) {
                        nextState = 7;
                        break;
                    }
                }
                break;
            }
            case 7: {
                this.boatSprite.state = 4;
                if (CacheUtil.isCached(9)) {
                    this.boatSprite.state = 5;
                }
                if (elapsed > 300) {
                    // A drop happens only when bit 3 (0x8) is clear and fewer than 10 items are
                    // visible. Otherwise the sprite stays in state 7 and retries each tick.
                    if ((this.dropScript[this.scriptIndex][1] & 0x8) == 0x0) {
                        if (this.countVisibleItems() < 10) {
                            int dropX;
                            if (this.boatSprite.flipped) {
                                dropX = this.boatSprite.worldX - (this.dropReach << 8);
                            } else {
                                dropX = this.boatSprite.worldX + (this.dropReach << 8);
                            }
                            // The drop point is dropReach px ahead in the facing direction, at
                            // height dropY px. For row[3] = 0..6 the type is 16, 32 ... 112,
                            // which cacheSlotFor maps to kind 2.
                            this.addSprite(now, dropX, this.dropY << 8, this.dropScript[this.scriptIndex][4], 0, 0 + (1 + this.dropScript[this.scriptIndex][3] << 4));
                            nextState = 8;
                            this.boatSprite.state = 5;
                            // The row is consumed only once a sprite has been added.
                            ++this.scriptIndex;
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            case 8: {
                this.boatSprite.state = 5;
                if (elapsed > 500) {
                    nextState = 2;
                    break;
                }
                break;
            }
            case 9: {
                this.boatSprite.state = 3;
                final int targetX = this.computeTargetX(this.dropScript[this.scriptIndex][2], this.dropScript[this.scriptIndex][1]) << 8;
                if (this.boatSprite.flipped) {
                    // 5 units per ms is about 19.5 px per second. The & binds last, so the frame
                    // is the whole-pixel distance masked to 0..3.
                    this.boatSprite.worldX = this.boatSprite.posX - elapsed * 5;
                    if (this.boatSprite.worldX <= targetX) {
                        nextState = 10;
                        this.boatSprite.posX = (this.boatSprite.worldX = targetX);
                    }
                    this.boatSprite.state = 0x3 & this.boatSprite.posX - this.boatSprite.worldX >> 8;
                    break;
                } else {
                    this.boatSprite.worldX = this.boatSprite.posX + elapsed * 5;
                    if (this.boatSprite.worldX >= targetX) {
                        nextState = 10;
                        this.boatSprite.posX = (this.boatSprite.worldX = targetX);
                    }
                    this.boatSprite.state = 0x3 & this.boatSprite.worldX - this.boatSprite.posX >> 8;
                    break;
                }
            }
            case 10: {
                this.boatSprite.state = 3;
                if (elapsed > 300) {
                    nextState = 11;
                    this.boatSprite.flipped = !this.boatSprite.flipped;
                    break;
                }
                break;
            }
            case 11: {
                this.boatSprite.state = 3;
                if (elapsed > 300) {
                    final int targetX = this.computeTargetX(this.dropScript[this.scriptIndex][0], this.dropScript[this.scriptIndex][1]) << 8;
                    if (this.boatSprite.worldX < targetX) {
                        this.boatSprite.flipped = false;
                    }
                    if (this.boatSprite.worldX > targetX) {
                        this.boatSprite.flipped = true;
                    }
                    nextState = 3;
                    break;
                }
                break;
            }
        }
        // Any state change restarts the state clock, so every elapsed threshold above is measured
        // from entry into the current state.
        if (this.boatSprite.phase != nextState) {
            this.boatSprite.phase = nextState;
            this.boatSprite.phaseStart = now;
            this.boatSprite.phaseTime = 0;
        }
        this.lastScriptTick = now;
    }

    // Bit 0 of the step flags selects which side of the band column is targeted
    private int computeTargetX(final int column, final int stepFlags) {
        if ((stepFlags & 0x1) != 0x0) {
            // With firstColumnX 10, column 2, columnSpacing 20 and dropReach 4, this gives 46 with bit 0
            // set and 54 otherwise.
            return this.firstColumnX + column * this.columnSpacing - this.dropReach;
        }
        return this.firstColumnX + column * this.columnSpacing + this.dropReach;
    }

    private void setPlayerState(final int state) {
        this.playerSprite.phase = state;
    }

    private void placePlayer(final int state, final int x, final int y, final int stateStart) {
        this.playerSprite.posX = x;
        this.playerSprite.worldX = x;
        this.playerSprite.posY = y;
        this.playerSprite.worldY = y;
        // A stateStart of 0 or less keeps the previous start; elapsed is reset either way.
        if (stateStart > 0) {
            this.playerSprite.phaseStart = stateStart;
        }
        this.playerSprite.phaseTime = 0;
        this.playerSprite.phase = state;
    }

    private void startPunch() {
        switch (this.playerSprite.phase) {
            case 61:
            case 62: {
                // A cooldown of -1 means ready. Each of these states advances once and sets the
                // cooldown to 300; 63 goes to 65 and 64 to 66.
                if (this.cooldown == -1) {
                    this.cooldown = 300;
                    this.setPlayerState(75);
                    break;
                }
                break;
            }
            case 63:
            case 64: {
                if (this.cooldown == -1) {
                    this.cooldown = 300;
                    int state;
                    if (this.playerSprite.phase == 64) {
                        state = 66;
                    } else {
                        state = 65;
                    }
                    this.setPlayerState(state);
                    break;
                }
                break;
            }
            case 67: {
                if (this.cooldown == -1) {
                    this.cooldown = 300;
                    this.setPlayerState(68);
                    break;
                }
                break;
            }
            default: {
                break;
            }
        }
        // The key state is cleared on every tick, whatever state the player is in.
        this.keyState.reset();
    }

    /**
     * Kind 5 while powered up, 4 otherwise.
     */
    private void setPoweredUp(final boolean disabled) {
        final boolean wasDisabled = this.poweredUp;
        if (this.config.isModeA()) {
            if (disabled) {
                this.playerSprite.typeId = 5;
            } else {
                this.playerSprite.typeId = 4;
            }
        } else if (disabled) {
            this.playerSprite.typeId = 5;
        } else {
            this.playerSprite.typeId = 4;
        }
        this.poweredUp = disabled;
        // Sounds stop only on the switch from powered up to normal.
        if (!this.poweredUp && wasDisabled) {
            SoundManager.stopSounds();
        }
    }

    /**
     * Types 0-3 and multiples of 16 from 16 to 112 map to 2, types 9-10 to -1 and 11-12 to 3.
     * Types 13 and 15 keep their own value, and every other type maps to 0.
     */
    private static int cacheSlotFor(final int type) {
        int kind = 0;
        switch (type) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 16:
            case 32:
            case 48:
            case 64:
            case 80:
            case 96:
            case 112: {
                kind = 2;
                break;
            }
            case 4:
            case 5: {
                kind = 0;
                break;
            }
            case 6: {
                kind = 0;
                break;
            }
            case 7:
            case 8: {
                kind = 0;
                break;
            }
            case 9:
            case 10: {
                kind = -1;
                break;
            }
            case 11:
            case 12: {
                kind = 3;
                break;
            }
            case 13: {
                kind = 13;
                break;
            }
            case 14: {
                kind = 0;
                break;
            }
            case 15: {
                kind = 15;
                break;
            }
        }
        return kind;
    }

    private void createSprite(final int index, final int type) {
        final int kind = cacheSlotFor(type);
        this.sprites[index] = new Sprite(kind);
    }

    private void addSprite(final int now, final int x, final int y, final int data, final int frame, final int type) {
        // Slots are built on first use, all with the kind of the first type added. Later adds
        // reuse them and overwrite the fields set below.
        if (this.sprites == null) {
            this.sprites = new Sprite[20];
            for (int i = 0; i < this.sprites.length; ++i) {
                this.createSprite(i, type);
            }
        }
        // The array grows while one slot is still free, so the write below always has a slot. With
        // 20 slots, adding the 20th entry (index 19) first grows the array to 30. New slots get a
        // fresh Sprite of this call's type.
        if (this.spriteCount >= this.sprites.length - 1) {
            final Sprite[] grown = new Sprite[this.sprites.length + 10];
            for (int j = 0; j < this.sprites.length; ++j) {
                grown[j] = this.sprites[j];
            }
            for (int k = this.sprites.length; k < grown.length; ++k) {
                grown[k] = new Sprite(cacheSlotFor(type));
            }
            this.sprites = grown;
        }
        final Sprite sprite = this.sprites[this.spriteCount];
        final int kind = cacheSlotFor(type);
        sprite.phaseStart = now;
        sprite.posX = x;
        sprite.posY = y;
        sprite.timer = data;
        sprite.worldX = x;
        sprite.worldY = y;
        sprite.state = frame;
        sprite.phase = type;
        sprite.typeId = kind;
        this.sprites[this.spriteCount].boxMinY = -4;
        this.sprites[this.spriteCount].boxMinX = -1;
        this.sprites[this.spriteCount].boxMaxY = 1;
        this.sprites[this.spriteCount].boxMaxX = 3;
        final Sprite slot = this.sprites[this.spriteCount];
        final int zero = 0;
        this.sprites[this.spriteCount].hitMaxY = zero;
        slot.hitMinY = zero;
        // Outside phase 5 the hit box widens from left -1, right 3, bottom 1 to 1, 6, 4. Top stays
        // -4.
        if (this.phase != 5) {
            this.sprites[this.spriteCount].boxMinX += 2;
            this.sprites[this.spriteCount].boxMaxX += 3;
            this.sprites[this.spriteCount].boxMaxY += 3;
        }
        ++this.spriteCount;
    }

    /**
     * Advances every active sprite to time {@code dt} and removes the
     * ones that have finished.
     */
    private void updateActors(int dt) {
        int savedX, nextX, deltaX;
        int bonus, elapsed, animState, bits;
        int gridWrap, segment, remaining;

        // On the first call lastTick equals dt, so the first frame's freeze delta is zero.
        if (lastTick < 0) {
            lastTick = dt;
        }

        if (sprites == null) {
            return;
        }

        for (int i = 0; i < spriteCount;) {
            boolean pendingRemoval = false;
            // elapsed is the time since the current stage began. phaseStart holds that start and is
            // reset or shifted at every stage change.
            elapsed = dt - sprites[i].phaseStart;

            // A phase of 16 or more packs two fields: the high nibble (16, 32 … 112) picks the
            // sprite kind, the low nibble the stage (0 path, 1 hover, 2 fall, 3 expire). phase++
            // advances the stage and keeps the kind. Phases below 16 are single actors handled
            // further down.
            if (sprites[i].phase >= 16) {
                switch (sprites[i].phase & 0xF) {
                case 0:
                case 1:
                case 2:
                    // Wrap the x coordinate into the view for the collision test.
                    savedX = sprites[i].worldX;
                    // This is the view width in 1/256 px units; the default 128 gives 32768. Only
                    // x at or past the width is wrapped; negative x is tested as it is.
                    gridWrap = viewWidth << 8;
                    while (sprites[i].worldX >= gridWrap) {
                        sprites[i].worldX -= gridWrap;
                    }
                    if (sprites[i].overlaps(playerSprite,
                                            sprites[i].boxMinY, sprites[i].boxMinX,
                                            sprites[i].boxMaxY, sprites[i].boxMaxX,
                                            false)) {
                        // A hit marks the sprite for removal, which also skips the stage update
                        // below for this frame.
                        pendingRemoval = true;
                        hitCount++;
                        bonus = 50;
                        // The bonus grows with the player's height. worldY under 47 px gives 250 +
                        // 200 + 50 = 500, under 65 gives 300, under 83 gives 100, otherwise 50.
                        // While powered up the bonus is doubled.
                        if (playerSprite.worldY < 47 << 8) {
                            bonus = 250;
                        }
                        if (playerSprite.worldY < 65 << 8) {
                            bonus += 200;
                        }
                        if (playerSprite.worldY < 83 << 8) {
                            bonus += 50;
                        }
                        if (poweredUp) {
                            bonus = bonus + bonus;
                        }
                        stats.increment(8);
                        // The score popup is placed 4 px (1024 units) above the sprite.
                        addScore(bonus, 0, dt, sprites[i].worldX, sprites[i].worldY - 1024, (byte) 15);
                    }
                    // The wrapped x was only for the test. Restoring it keeps the path position
                    // and any two-view-width offset intact.
                    sprites[i].worldX = savedX;
                    break;

                default:
                    break;
                }

                // While powered up or capturing, phaseStart moves forward by the frame delta, so elapsed
                // stays constant and the sprite holds still. The collision test above still runs.
                if (poweredUp || capturing) {
                    sprites[i].phaseStart += dt - lastTick;
                } else {
                    switch (sprites[i].phase & 0xF) {
                    case 0:
                        if (!pendingRemoval) {
                            // Follow the sprite's path table segment by segment.
                            int[][] curveTable;
                            short[][] gridTable;
                            // Stage 0 relies on timer being 1 to 20: 1–4 choose an int curve from
                            // EnvelopeTables and 5–20 a short grid, so exactly one of the two
                            // tables ends up non-null.
                            switch (sprites[i].timer) {
                                case 1:
                                    curveTable = EnvelopeTables.itemPath1;
                                    break;
                                case 2:
                                    curveTable = EnvelopeTables.itemPath2;
                                    break;
                                case 3:
                                    curveTable = EnvelopeTables.itemPath3;
                                    break;
                                case 4:
                                    curveTable = EnvelopeTables.itemPath4;
                                    break;
                                default:
                                    curveTable = null;
                            }
                            switch (sprites[i].timer) {
                                case 5:
                                    gridTable = itemPath5;
                                    break;
                                case 6:
                                    gridTable = itemPath6;
                                    break;
                                case 7:
                                    gridTable = itemPath7;
                                    break;
                                case 8:
                                    gridTable = itemPath8;
                                    break;
                                case 9:
                                    gridTable = itemPath9;
                                    break;
                                case 10:
                                    gridTable = itemPath10;
                                    break;
                                case 11:
                                    gridTable = itemPath11;
                                    break;
                                case 12:
                                    gridTable = itemPath12;
                                    break;
                                case 13:
                                    gridTable = itemPath13;
                                    break;
                                case 14:
                                    gridTable = itemPath14;
                                    break;
                                case 15:
                                    gridTable = itemPath15;
                                    break;
                                case 16:
                                    gridTable = itemPath16;
                                    break;
                                case 17:
                                    gridTable = itemPath17;
                                    break;
                                case 18:
                                    gridTable = itemPath18;
                                    break;
                                case 19:
                                    gridTable = itemPath19;
                                    break;
                                case 20:
                                    gridTable = itemPath20;
                                    break;
                                default:
                                    gridTable = null;
                            }
                        if (curveTable != null) {
                            segment = 0;
                            remaining = elapsed;
                            // Each row starts with its duration in ms. Subtracting durations finds
                            // the current row and the time spent in it: with durations 100 and 200
                            // and elapsed 250, segment is 1 and remaining is 150.
                            while (segment < curveTable.length && remaining >= curveTable[segment][0]) {
                                remaining -= curveTable[segment][0];
                                segment++;
                            }
                            // A sprite already at or below groundY ends its path at once, keeping
                            // its current position instead of jumping to the path end.
                            if (sprites[i].worldY >= groundLineY << 8) {
                                segment = curveTable.length;
                            } else if (segment >= curveTable.length) {
                                // Running past the end puts the sprite at the last row's offset
                                // from the path origin, scaled by pathStepX and pathStepY.
                                sprites[i].worldX = sprites[i].posX + curveTable[curveTable.length - 1][1] * pathStepX;
                                sprites[i].worldY = sprites[i].posY + curveTable[curveTable.length - 1][2] * pathStepY;
                                // A negative value in column 7 of the last row shifts x by two
                                // view widths. x stays that far out; only the collision test folds
                                // it back into the view.
                                if (curveTable[curveTable.length - 1][7] < 0) {
                                    sprites[i].worldX += viewWidth << 9;
                                }
                            }
                            if (segment >= curveTable.length) {
                                // Backdating phaseStart by the leftover time starts the next stage
                                // where this one overran, so stage timing does not drift by up to
                                // a frame at each change.
                                sprites[i].phaseStart = dt - remaining;
                                sprites[i].posX = sprites[i].worldX;
                                sprites[i].posY = sprites[i].worldY;
                                // The last element of the final row gives the resting frame. Its
                                // sign is dropped, so a negative entry gives the same frame
                                // number.
                                sprites[i].state = curveTable[curveTable.length - 1][curveTable[curveTable.length - 1].length - 1];
                                if (sprites[i].state < 0) {
                                    sprites[i].state = -sprites[i].state;
                                }
                                // Moves from stage 0 to stage 1 of the same kind. posX and posY
                                // now hold the landing point that the later stages measure from.
                                sprites[i].phase++;
                                SoundManager.playSound(23);
                            } else {
                                int[] segData = curveTable[segment];
                                // t is the part of the segment already done, in 16.16 fixed point:
                                // 150 ms into a 200 ms row gives 49152, three quarters of 65536.
                                long t = (remaining << 16) / segData[0];
                                // The point is read back from drawX and drawY right after
                                // interpolatePoint.
                                interpolatePoint(curveTable, segment, t, sprites[i].posX, sprites[i].posY);
                                sprites[i].worldX = drawX;
                                sprites[i].worldY = drawY;
                                switch (sprites[i].phase & 0xF0) {
                                case 16:
                                case 32:
                                    // Kinds 16 and 32 take the frame from the curve and drop its
                                    // sign; kind 112 uses the curve value as it is.
                                    sprites[i].state = evaluateCurve(curveTable, segment, t);
                                    if (sprites[i].state < 0) {
                                        sprites[i].state = -sprites[i].state;
                                    }
                                    break;
                                case 48:
                                case 64:
                                case 80:
                                case 96:
                                    // For the first two rows, kinds 48 to 96 show frame -15 with a
                                    // fixed y offset. After that each kind uses frame 4 + kind /
                                    // 8: 48 gives 10, 64 gives 12, 80 gives 14, 96 gives 16.
                                    if (segment < 2) {
                                        sprites[i].state = -15;
                                        sprites[i].worldY += 853;
                                    } else {
                                        sprites[i].state = 4 + ((sprites[i].phase & 0xF0) >> 3);
                                    }
                                    break;
                                case 112:
                                    sprites[i].state = evaluateCurve(curveTable, segment, t);
                                    break;
                                }
                            }
                            // This break leaves case 0 once the int curve has been applied, so the
                            // short-grid walk below runs only when timer picked a grid.
                            break;
                        }
                        segment = 0;
                        remaining = elapsed;
                        while (segment < gridTable.length && remaining >= gridTable[segment][0]) {
                            remaining -= gridTable[segment][0];
                            segment++;
                        }
                        if (sprites[i].worldY >= groundLineY << 8) {
                            segment = gridTable.length;
                        } else if (segment >= gridTable.length) {
                            sprites[i].worldX = sprites[i].posX + gridTable[gridTable.length - 1][1] * pathStepX;
                            sprites[i].worldY = sprites[i].posY + gridTable[gridTable.length - 1][2] * pathStepY;
                            if (gridTable[gridTable.length - 1][7] < 0) {
                                sprites[i].worldX += viewWidth << 9;
                            }
                        }
                        if (segment >= gridTable.length) {
                            sprites[i].phaseStart = dt - remaining;
                            sprites[i].posX = sprites[i].worldX;
                            sprites[i].posY = sprites[i].worldY;
                            sprites[i].state = gridTable[gridTable.length - 1][gridTable[gridTable.length - 1].length - 1];
                            if (sprites[i].state < 0) {
                                sprites[i].state = -sprites[i].state;
                            }
                            sprites[i].phase++;
                            SoundManager.playSound(23);
                        } else {
                            short[] segData = gridTable[segment];
                            long t = (remaining << 16) / segData[0];
                            interpolatePoint(gridTable, segment, t, sprites[i].posX, sprites[i].posY);
                            sprites[i].worldX = drawX;
                            sprites[i].worldY = drawY;
                            switch (sprites[i].phase & 0xF0) {
                            case 16:
                            case 32:
                                sprites[i].state = evaluateCurve(gridTable, segment, t);
                                if (sprites[i].state < 0) {
                                    sprites[i].state = -sprites[i].state;
                                }
                                break;
                            case 48:
                            case 64:
                            case 80:
                            case 96:
                                if (segment < 2) {
                                    sprites[i].state = -15;
                                    sprites[i].worldY += 853;
                                } else {
                                    sprites[i].state = 4 + ((sprites[i].phase & 0xF0) >> 3);
                                }
                                break;
                            case 112:
                                sprites[i].state = evaluateCurve(gridTable, segment, t);
                                break;
                            }
                        }
                    } break;
                    case 1:
                        if (!pendingRemoval) {
                            // The sprite hovers 3 s before falling. While bit 0x20 of cheatFlags
                            // is set it keeps hovering.
                            if (elapsed > 3000 && (controller.cheatFlags & 0x20) == 0) {
                                sprites[i].phaseStart = dt;
                                sprites[i].phase++;
                                SoundManager.playSound(23);
                            } else switch (sprites[i].phase & 0xF0) {
                            case 16:
                                // Kind 16 blinks between frames 7 and 0 every 256 ms. The other
                                // kinds alternate between 4 + kind / 8 and the frame after it.
                                sprites[i].state = (elapsed & 0x100) == 0 ? 7 : 0;
                                break;
                            case 32:
                            case 48:
                            case 64:
                            case 80:
                            case 96:
                            case 112:
                                sprites[i].state = 4 + ((sprites[i].phase & 0xF0) >> 3);
                                if ((elapsed & 0x100) == 0) {
                                    sprites[i].state++;
                                }
                                break;
                            }
                        }
                        break;
                    case 2:
                        if (!pendingRemoval) {
                            // The fall ends once worldY reaches fallEndY pixels. Until then y grows
                            // linearly from the stage's starting y, at fallSpeed / 256 units per
                            // ms.
                            if (sprites[i].worldY >= fallEndY << 8) {
                                sprites[i].phaseStart = dt;
                                sprites[i].phase++;
                                break;
                            }
                            sprites[i].worldY = sprites[i].posY + (elapsed * fallSpeed >> 8);
                            switch (sprites[i].phase & 0xF0) {
                            case 16:
                                sprites[i].state = (elapsed & 0x100) == 0 ? 7 : 0;
                                break;
                            case 32:
                            case 48:
                            case 64:
                            case 80:
                            case 96:
                            case 112:
                                sprites[i].state = 4 + ((sprites[i].phase & 0xF0) >> 3);
                                if ((elapsed & 0x100) == 0) {
                                    sprites[i].state++;
                                }
                                break;
                            }
                        }
                        break;
                    case 3:
                        // The last stage lasts 5 s, then the sprite is dropped. Stage 3 is outside
                        // the collision switch, so it can no longer be hit.
                        if (elapsed > 5000) {
                            pendingRemoval = true;
                        } else {
                            setSpriteHint(i, elapsed);
                        }
                        break;
                    }
                }
            } else {
                switch (sprites[i].phase) {
                case 4:
                case 5: {
                        // (elapsed << 4) * 6 / 12 equals elapsed × 8, which is 8/256 px per ms, so
                        // 1000 ms moves 31.25 px. The offset is always taken from posX; phase 4
                        // moves left, phase 5 right.
                        deltaX = (elapsed << 4) * 6 / 12;
                        if (sprites[i].phase == 4) {
                            deltaX = -deltaX;
                        }
                        savedX = sprites[i].worldX;
                        // nextX holds the x the sprite would reach this frame. It is compared
                        // with savedX to see whether the sprite crosses the player's x.
                        nextX = sprites[i].posX + deltaX;
                        boolean playerHit = false;
                        if (playerSprite.collidesWithHit(sprites[i])
                            && (playerSprite.state == 12)) {
                            playerHit = true;
                        }
                        if ((((savedX > playerSprite.worldX)
                               && (nextX < playerSprite.worldX))
                              || ((savedX < playerSprite.worldX)
                                  && (nextX > playerSprite.worldX)))
                             && (playerSprite.state == 12)) {
                            if (playerSprite.flipped
                                && (sprites[i].phase == 5)
                                && playerSprite.collidesWithHit(sprites[i])) {
                                playerHit = true;
                            }
                            if (!playerSprite.flipped
                                && (sprites[i].phase == 4)
                                && playerSprite.collidesWithHit(sprites[i])) {
                                playerHit = true;
                            }
                        }
                        // A hit turns the sprite into phase 6, which scores 100, lingers 1 s and
                        // is then removed.
                        if (playerHit) {
                            sprites[i].phaseStart = dt;
                            sprites[i].phase = 6;
                            stats.increment(10);
                            addScore(100, 0, dt, sprites[i].worldX, sprites[i].worldY - 2048, (byte) 11);
                        } else {
                            sprites[i].worldX = sprites[i].posX + deltaX;
                            // A sprite leaving the view on either side is dropped.
                            if (sprites[i].worldX < 0) {
                                pendingRemoval = true;
                            }
                            if (sprites[i].worldX > viewWidth << 8) {
                                pendingRemoval = true;
                            }
                            animState = dt - sprites[i].phaseStart;
                            // Four walk frames, 5 to 8, each shown for 256 ms.
                            sprites[i].state = 5 + (3 & animState >> 8);
                        }
                    } break;

                case 6:
                    if (elapsed > 1000) {
                        pendingRemoval = true;
                    }
                    break;

                case 9:
                    if (elapsed > 2000) {
                        pendingRemoval = true;
                    }
                    break;

                case 10:
                    // Flips every 128 ms and is removed after 4 s.
                    sprites[i].flipped = (elapsed & 0x80) != 0;
                    if (elapsed > 4000) {
                        pendingRemoval = true;
                    }
                    break;

                case 11: {
                        int screenMid = viewWidth << 7;  // half view width
                        // Timeline from the start of phase 11: 0–382 ms frame 0, flipping every
                        // 256 ms; 383–749 frame 1; 750–999 frame 2. After that comes phase 12 and
                        // throwProjectile, flagged when the sprite is right of the middle.
                        if (elapsed < 383) {
                            sprites[i].state = 0;
                            if ((elapsed & 0x100) != 0) {
                                sprites[i].flipped = false;
                            } else {
                                sprites[i].flipped = true;
                            }
                            break;
                        }
                        if (elapsed < 750) {
                            sprites[i].state = 1;
                        } else if (elapsed < 1000) {
                            sprites[i].state = 2;
                        } else {
                            sprites[i].phaseStart = dt;
                            sprites[i].phase = 12;
                            throwProjectile(dt, sprites[i].worldX, sprites[i].worldY, sprites[i].worldX > screenMid);
                        }
                        // Unflipped on the left half of the view, flipped on the right half.
                        if (sprites[i].worldX < screenMid) {
                            sprites[i].flipped = false;
                        } else {
                            sprites[i].flipped = true;
                        }
                    } break;

                case 12:
                    if (elapsed > 300) {
                        sprites[i].state = 0;
                        if ((elapsed & 0x100) != 0) {
                            sprites[i].flipped = false;
                        } else {
                            sprites[i].flipped = true;
                        }
                    }
                    if (elapsed > 1300) {
                        pendingRemoval = true;
                    }
                    break;

                case 13: {
                        // state 3 only comes from a catch, since the walk frames below map 3 to 1.
                        // A caught sprite waits 1.3 s, then leaves and holds the next spawn off
                        // for 3 s.
                        if (sprites[i].state == 3) {
                            if (elapsed > 1300) {
                                nextSpawnTime = dt + 3000;
                                pendingRemoval = true;
                            }
                        } else if ((playerSprite
                                    .collidesWithHit(sprites[i])
                                   && (playerSprite.state == 12))
                                   || (poweredUp
                                       && (playerSprite
                                            .collidesWithBox(sprites[i])
                                           || playerSprite
                                               .collidesWithHit(sprites[i])))) {
                            sprites[i].phaseStart = dt;
                            sprites[i].state = 3;
                            addScore(1000, 0, dt, sprites[i].worldX + 1792, sprites[i].worldY - 2048, (byte) 11);
                            stats.increment(9);
                        } else if (capturing) {
                            sprites[i].phaseStart += dt - lastTick;
                        } else {
                            // timer 1 walks kind13Path1; any other value walks kind13Path0.
                            short[][] walkTable;
                            switch (sprites[i].timer) {
                            case 1:
                                walkTable = kind13Path1;
                                break;
                            default:
                                walkTable = kind13Path0;
                            }
                            segment = 0;
                            remaining = elapsed;
                            while ((segment < walkTable.length)
                                   && (remaining >= walkTable[segment][0])) {
                                remaining -= walkTable[segment][0];
                                segment++;
                            }
                            // Walking off the path end removes the sprite and, like a catch,
                            // delays the next spawn by 3 s.
                            if (segment >= walkTable.length) {
                                pendingRemoval = true;
                                nextSpawnTime = dt + 3000;
                            } else {
                                short[] segData = walkTable[segment];
                                int t = (remaining << 16) / segData[0];
                                interpolatePoint(walkTable, segment, t, sprites[i].posX, sprites[i].posY);
                                sprites[i].worldX = drawX;
                                sprites[i].worldY = drawY;
                            }
                            // (elapsed >> 8) & 3, with 3 mapped to 1, gives the cycle 0, 1, 2, 1,
                            // each frame lasting 256 ms.
                            sprites[i].state = 3 & elapsed >> 8;
                            if (sprites[i].state == 3) {
                                sprites[i].state = 1;
                            }
                        }
                    } break;

                case 14:
                    // The frame advances every 128 ms. timer doubles as a one-shot flag, so sound
                    // 21 plays once, 300 ms in.
                    sprites[i].state = elapsed >> 7;
                    if (elapsed > 300 && sprites[i].timer == 0) {
                        SoundManager.playSound(21);
                        sprites[i].timer = 1;
                    }
                    if (playerSprite.collidesWithBox(sprites[i])) {
                        bonus = 50;
                        if (playerSprite.worldY < 47 << 8) {
                            bonus = 250;
                        }
                        if (playerSprite.worldY < 65 << 8) {
                            bonus += 200;
                        }
                        if (playerSprite.worldY < 83 << 8) {
                            bonus += 50;
                        }
                        if (poweredUp) {
                            bonus = bonus + bonus;
                        }
                        setPoweredUp(true);
                        cooldown = -1;
                        // catchTime is set 5000 ms before now.
                        powerUpStart = dt - 5000;
                        hitCount++;
                        if (hitCount >= slotCount) {
                            finishTime = dt;
                            // 1000 points per whole second left of 90 s. Reaching the goal at dt
                            // 61500 gives 28 × 1000 = 28000, added to the catch bonus.
                            bonusTime = 1000 * ((90000 - dt) / 1000);
                            addScoreWithPopup(bonus + bonusTime, bonus, 0, dt, playerSprite.worldX, playerSprite.worldY - 1024, (byte) 15);
                        } else {
                            addScore(bonus, 0, dt, playerSprite.worldX, playerSprite.worldY - 1024, (byte) 15);
                        }
                        stats.increment(13);
                        pendingRemoval = true;
                    }
                    break;

                case 15: {
                        // lastKind15Tick holds the tick this case last ran. The gap is clamped to
                        // 0..300 ms so a stall cannot throw the sprite across the screen, and
                        // animState is 8 units per ms of that gap.
                        if (lastKind15Tick < 0) {
                            lastKind15Tick = dt;
                        }
                        int dtEff = dt - lastKind15Tick;
                        if (dtEff < 0) {
                            dtEff = 0;
                        }
                        if (dtEff > 300) {
                            dtEff = 300;
                        }
                        animState = dtEff << 3;
                        lastKind15Tick = dt;
                        switch (sprites[i].timer) {
                        case 0:
                            sprites[i].flipped = false;
                            // Walk-in from the left adds 4 units of x and 1 of y per animState
                            // unit until x reaches posX. The sprite then snaps to (posX, posY) and
                            // waits in timer 2.
                            if (sprites[i].worldX < sprites[i].posX) {
                                sprites[i].worldX += animState << 2;
                                sprites[i].worldY += animState;
                                sprites[i].state = elapsed >> 7 & 1;
                            } else {
                                sprites[i].phaseStart = dt;
                                sprites[i].worldX = sprites[i].posX;
                                sprites[i].worldY = sprites[i].posY;
                                sprites[i].timer = 2;
                            }
                            break;
                        case 1:
                            sprites[i].flipped = true;
                            if (sprites[i].worldX > sprites[i].posX) {
                                sprites[i].worldX -= animState << 2;
                                sprites[i].worldY += animState;
                                sprites[i].state = elapsed >> 7 & 1;
                            } else {
                                sprites[i].phaseStart = dt;
                                sprites[i].worldX = sprites[i].posX;
                                sprites[i].worldY = sprites[i].posY;
                                sprites[i].timer = 2;
                            }
                            break;
                        case 2:
                            // After 10 s of waiting it leaves toward the half the player is not
                            // in: a player right of the middle gives timer 4, which leaves left.
                            if (elapsed > 10000) {
                                sprites[i].phaseStart = dt;
                                if (playerSprite.worldX > viewWidth << 7) {
                                    sprites[i].timer = 4;
                                } else {
                                    sprites[i].timer = 3;
                                }
                            }
                            // Contact starts the capture. capturing freezes the other actors, the
                            // player goes to state 17 and is placed 1962 units beside the sprite
                            // on the side given by the player's flip.
                            if (playerSprite.collidesWithHit(sprites[i])) {
                                bonusUnlocked = true;
                                stats.increment(16);
                                addScore(50, 0, dt, sprites[i].worldX, sprites[i].worldY - 2048, (byte) 15);
                                sprites[i].phaseStart = dt;
                                sprites[i].timer = 5;
                                capturing = true;
                                playerSprite.state = 17;
                                if (playerSprite.flipped) {
                                    sprites[i].flipped = false;
                                    playerSprite.worldX = sprites[i].worldX + 1962;
                                } else {
                                    sprites[i].flipped = true;
                                    playerSprite.worldX = sprites[i].worldX - 1962;
                                }
                            } else {
                                // Facing toggles every 2048 ms. Within each 2048 ms, (elapsed >>
                                // 7) & 15 gives ten 128 ms steps alternating frames 0 and 1, then
                                // 768 ms on frame 2.
                                sprites[i].flipped = (elapsed & 0x800) == 0;
                                if ((bits = 0xF & elapsed >> 7) >= 10) {
                                    bits = 2;
                                } else {
                                    bits = 1 & bits;
                                }
                                sprites[i].state = bits;
                            }
                            break;
                        case 3:
                            sprites[i].flipped = false;
                            // The sprite rises while it moves off and is removed once x passes the
                            // view edge.
                            if (sprites[i].worldX < viewWidth << 8) {
                                sprites[i].worldX += animState << 2;
                                sprites[i].worldY -= animState;
                                sprites[i].state = elapsed >> 7 & 1;
                            } else {
                                pendingRemoval = true;
                            }
                            break;
                        case 4:
                            sprites[i].flipped = true;
                            if (sprites[i].worldX > 0) {
                                sprites[i].worldX -= animState << 2;
                                sprites[i].worldY -= animState;
                                sprites[i].state = elapsed >> 7 & 1;
                            } else {
                                pendingRemoval = true;
                            }
                            break;
                        case 5:
                            // After 2 s the sprite heads for the point left in posX and posY
                            // after findNthObject(419, 0), converted from pixels. Each step is a
                            // 64th of the distance, and the x step at least one unit.
                            if (elapsed > 2000) {
                                sprites[i].phaseStart = dt;
                                findNthObject(419, 0);
                                sprites[i].posX = posX << 8;
                                sprites[i].posY = posY << 8;
                                stepDx = Math.max(1, (sprites[i].posX - sprites[i].worldX) >> 6);
                                stepDy = (sprites[i].posY - sprites[i].worldY) >> 6;
                                sprites[i].timer = 6;
                                playerSprite.state = 0;
                            }
                            break;
                        case 6:
                            sprites[i].flipped = false;
                            if (sprites[i].worldX < sprites[i].posX) {
                                // Each frame moves animState × step / 64, which is distance × gap
                                // / 512, so the trip takes about 512 ms. Arrival is judged on x
                                // alone; the sprite then snaps to the target, capturing clears and the
                                // other actors resume.
                                sprites[i].worldX += animState * stepDx >> 6;
                                sprites[i].worldY += animState * stepDy >> 6;
                                sprites[i].state = elapsed >> 7 & 1;
                            } else {
                                sprites[i].phaseStart = dt;
                                sprites[i].worldX = sprites[i].posX;
                                sprites[i].worldY = sprites[i].posY;
                                sprites[i].timer = 7;
                                lastMoveTick = -1;
                                capturing = false;
                            }
                            break;
                        case 7:
                            sprites[i].flipped = (elapsed & 0x800) == 0;
                            if ((bits = 0xF & elapsed >> 7) >= 10) {
                                bits = 2;
                            } else {
                                bits = 1 & bits;
                            }
                            sprites[i].state = bits;
                            break;
                        }
                    } break;
                }
            }

            // Removal copies each later entry's contents one slot down, keeping order. i is
            // stepped back so the entry moved into this slot is still processed this frame.
            if (pendingRemoval) {
                for (int j = i; j < spriteCount - 1; j++) {
                    sprites[j].copyFrom(sprites[j + 1]);
                }
                spriteCount--;
                i--;
            }
            i++;
        }

        // Stored so that next frame the freeze branches add exactly the time between the two
        // calls.
        lastTick = dt;
    }

    private void setSpriteHint(int index, int time) {
        // Only the high nibble of phase selects the hint, and bit 0x200 of time picks the second
        // value of each pair. Phases outside 16 to 127 leave state unchanged. A negative state
        // makes drawItem call drawCommonIcon with the negated value instead of drawing a frame.
        switch (sprites[index].phase & 0xf0) {
        case 16:
            if ((time & 0x200) == 0) {
                sprites[index].state = -1;
            } else {
                sprites[index].state = 0;
            }
            break;

        case 32:
            if ((time & 0x200) == 0) {
                sprites[index].state = -14;
            } else {
                sprites[index].state = 8;
            }
            break;

        case 48:
        case 64:
        case 80:
        case 96:
            if ((time & 0x200) == 0) {
                sprites[index].state = -15;
            } else {
                sprites[index].state = -16;
            }
            break;

        case 112:
            if ((time & 0x200) == 0) {
                sprites[index].state = 18;
            } else {
                sprites[index].state = 19;
            }
            break;

        default:
            break;
        }
    }

    /**
     * Positions are fixed point with 8 fractional bits, and the frame is anchored at its bottom
     * centre. For example, x = 0x6400 (100 px) with width 20 and height 30 draws at left 90, top
     * (y >> 8) - 30.
     */
    private static void draw(Graphics g, SpriteFrame[] frames, int index, int x, int y, int width, int height) {
        frames[index].draw(g, (x >> 8) - (width >> 1), (y >> 8) - height, 0);
    }

    private void drawItem(Graphics g, Sprite sprite, int offsetX, int offsetY) {
        int x = sprite.worldX + offsetX;
        int y = sprite.worldY + offsetY;
        int state = sprite.state;
        int type = sprite.phase;
        boolean flipped = sprite.flipped;
        // Type 15 keeps its position as given. Every other type is shifted by the view origin,
        // which is converted to fixed point.
        switch (type) {
        case 0:
        default:
            x += originX << 8;
            y += originY << 8;
            break;

        case 15:
            break;
        }
        // round the fixed-point position to the nearest pixel
        if ((x & 0x80) != 0) {
            // For example, 0x1280 (18.5 px) becomes 0x1380, and 0x1380 >> 8 gives 19, so halves
            // round up.
            x += 256;
        }
        if ((y & 0x80) != 0) {
            y += 256;
        }
        if (type >= 16) {
            // wrap horizontally into the visible width
            for (; x - (originX << 8) >= viewWidth << 8; x -= viewWidth << 8);
            if (state < 0) {
                drawCommonIcon(g, -state, x, y);
                return;
            }
            SpriteFrame[] frames = CacheUtil.getCachedArray(sprite.typeId);
            // An out-of-range state skips drawing without failing. Type 0 below does no such
            // check.
            if (sprite.state < frames.length) {
                short height = frames[sprite.state].height;
                draw(g, frames, state, x, y, frames[sprite.state].width, height);
                if ((controller.cheatFlags & 1) != 0) {
                    int color = g.getColor();
                    sprite.drawBounds(g, sprite.boxMinY, sprite.boxMinX, sprite.boxMaxY, sprite.boxMaxX, false);
                    g.setColor(color);
                }
            }
            return;
        }
        switch (type) {
        case 0: {
            SpriteFrame[] frames = CacheUtil.getCachedArray(sprite.typeId);
            short height = frames[sprite.state].height;
            draw(g, frames, state, x, y, frames[sprite.state].width, height);
            break;
        }

        case 5:
            drawCommonIcon(g, state, x, y);
            break;

        case 2:
        default:
            break;

        case 6:
            drawCommonIcon(g, 9, x, y);
            break;

        case 3:
            break;

        case 7:
            break;

        case 10: {
            StringBuffer text = clearBuffer();
            text.append(new StringBuffer().append(InfoPanel.getHostText(110)).append(" ").append('!').toString());
            int textX = x >> 8;
            int textY = y >> 8;
            int fontId = flipped ? 1 : 2;
            FrameSet titleFrames = FontRenderer.getInstance().loadFrames(fontId);
            FrameSet valueFrames = FontRenderer.getInstance().loadFrames(1);
            FontRenderer fontRenderer = FontRenderer.getInstance();
            fontRenderer.display.setGlyphs(valueFrames.frames);
            int textWidth = fontRenderer.display.stringWidth(text);
            int lineHeight = FontRenderer.getInstance().measureHeight(valueFrames);
            int rowHeight = InfoPanel.getRowHeight();
            // The pair of clamps keeps the text, which starts at textX - textWidth, between
            // originX and originX + 128. If textWidth exceeds 128, the second clamp wins.
            if (textX > originX + 128) {
                textX = originX + 128;
            }
            if (textX < originX + textWidth) {
                textX = originX + textWidth;
            }
            // Keeps room for two text lines above the bottom row band.
            if (textY > viewHeight - rowHeight - (lineHeight << 1)) {
                textY = viewHeight - rowHeight - (lineHeight << 1);
            }
            drawBufferText(g, text, titleFrames, textX - textWidth, textY);
            text = clearBuffer();
            text.append(state).append('(');
            drawBufferText(g, text, valueFrames, textX - textWidth, textY + lineHeight);
            break;
        }

        case 8:
            break;

        case 4:
            drawCommonIcon(g, state, x, y);
            break;

        case 15:
            if (flipped) {
                kind15Sprite.flipped = true;
            } else {
                kind15Sprite.flipped = false;
            }
            kind15Sprite.worldX = x;
            kind15Sprite.worldY = y;
            kind15Sprite.state = state;
            kind15Sprite.draw(g);
            if ((controller.cheatFlags & 1) != 0) {
                drawDebugBounds(kind15Sprite, g);
            }
            break;

        case 14: {
            // States 5 and above draw title 3 on top of the pose. States outside 0 to 9 draw only
            // that title.
            if (state >= 5) {
                drawCommonIcon(g, 3, x, y);
            }
            int pose = -1;
            switch (state) {
            case 0:
            case 9:
                pose = 0;
                break;

            case 1:
            case 8:
                pose = 1;
                break;

            case 2:
            case 3:
            case 6:
            case 7:
                pose = 2;
                break;

            case 4:
                pose = 3;
                break;

            case 5:
                pose = 4;
                break;
            }
            if (pose >= 0) {
                // viewWidth << 7 is half the view width in fixed point, compared with x less the
                // origin. sprite2 sits 1386 units toward the centre and faces it. The origin is
                // removed again because sprite2 is positioned without it.
                if (x - (originX << 8) > viewWidth << 7) {
                    kind14Sprite.worldX = x - 1386 - (originX << 8);
                    kind14Sprite.flipped = false;
                } else {
                    kind14Sprite.worldX = x + 1386 - (originX << 8);
                    kind14Sprite.flipped = true;
                }
                kind14Sprite.worldY = y - (originY << 8);
                kind14Sprite.state = pose;
                kind14Sprite.draw(g);
                if ((controller.cheatFlags & 1) != 0) {
                    drawDebugBounds(kind14Sprite, g);
                }
            }
            break;
        }

        case 11:
        case 12:
            if (state == 0) {
                int clipX = g.getClipX();
                int clipY = g.getClipY();
                int clipWidth = g.getClipWidth();
                int clipHeight = g.getClipHeight();
                // draw only every other scanline
                for (int line = 0; line < 16; line += 2) {
                    // clipRect only shrinks the clip, so the clip must be restored after each
                    // line. The 8 lines lie at 0, 2, …, 14 px above y.
                    g.clipRect(0, (y >> 8) - line, viewWidth, 1);
                    sprite.draw(g);
                    g.setClip(clipX, clipY, clipWidth, clipHeight);
                }
                g.setClip(clipX, clipY, clipWidth, clipHeight);
            } else {
                sprite.draw(g);
            }
            if ((controller.cheatFlags & 1) != 0) {
                drawDebugBounds(sprite, g);
            }
            break;

        case 13: {
            SpriteFrame[] frames = CacheUtil.getCachedArray(13);
            drawSprite(g, frames, state, x, y);
            break;
        }

        case 9: {
            switch (state) {
            case 200:
                clearBuffer().append('c').append('b');
                break;

            case 300:
                clearBuffer().append('d').append('b');
                break;

            case 600:
                clearBuffer().append('f').append('b');
                break;

            case 50:
                clearBuffer().append('_').append('`');
                break;

            case 30:
                clearBuffer().append(']').append('`');
                break;

            case 500:
                clearBuffer().append('e').append('b');
                break;

            case 100:
                clearBuffer().append('a').append('b');
                break;

            case 1000:
                clearBuffer().append('a').append('b').append('`');
                break;

            default:
                clearBuffer().append(state);
                break;
            }
            FrameSet frameset = FontRenderer.getInstance().loadFrames(1);
            FontRenderer fontRenderer = FontRenderer.getInstance();
            char firstChar = stringBuffer.charAt(0);
            fontRenderer.display.setGlyphs(frameset.frames);
            int charWidth = fontRenderer.display.charWidth(firstChar);
            // right-aligned at x, measured with the width of the first glyph
            drawBufferText(g, stringBuffer, frameset, (x >> 8) - charWidth * stringBuffer.length(), y >> 8);
            break;
        }
        }
    }

    /**
     * Returns the first item whose low nibble is 3, or -1 when items is null or none match.
     */
    private int findExpiredItem() {
        if (sprites == null) {
            return -1;
        }
        for (int i = 0; i < spriteCount; i++) {
            switch (sprites[i].phase & 0xf) {
            case 3:
                return i;
            }
        }

        return -1;
    }

    /**
     * Counts items whose phase low nibble is 0 to 3. It gives 0 when items is null.
     */
    private int countVisibleItems() {
        int count = 0;
        if (sprites == null) {
            return 0;
        }
        for (int i = 0; i < spriteCount; i++) {
            switch (sprites[i].phase & 0xf) {
            case 0:
            case 1:
            case 2:
            case 3:
                count++;
                break;
            }
        }

        return count;
    }

    /**
     * t is a 16-bit fraction from 0 to 65535. The segment runs from the previous point, or from
     * (xCur, yCur) for index 0, to (pt[1], pt[2]) scaled by pathStepX/B. pt[3] == 0 means a
     * straight line. Otherwise pt[3..6] are two control points, the first nearer the start. A
     * negative pt[7] shifts x by two view widths (viewWidth << 9). The result goes to drawX/drawY,
     * not a return value.
     */
    private void interpolatePoint(short[][] points, int index, long t, int xCur, int yCur) {
        short[] pt = points[index];
        if (pt[3] == 0) {
            int x1 = xCur + pt[1] * pathStepX;
            if (pt[7] < 0) {
                x1 += viewWidth << 9;
            }
            int y1 = yCur + pt[2] * pathStepY;

            // The weights sum to 65535, not 65536, so t = 0 yields slightly less than x0. t =
            // 32768 gives about the midpoint.
            long inv = 65535L - t;
            int x0, y0;
            if (index > 0) {
                x0 = xCur + points[index-1][1] * pathStepX;
                if (points[index-1][7] < 0) {
                    x0 += viewWidth << 9;
                }
                y0 = yCur + points[index-1][2] * pathStepY;
            } else {
                x0 = xCur;
                y0 = yCur;
            }

            drawX = (int)((x0 * inv + x1 * t) >> 16);
            drawY = (int)((y0 * inv + y1 * t) >> 16);
        } else {
            long t2 = (t * t) >> 16;
            long t3 = (t2 * t) >> 16;
            long inv = 65535L - t;
            long inv2 = (inv * inv) >> 16;
            long inv3 = (inv2 * inv) >> 16;
            // term1 is 3t(1-t)^2, which weights the first control point. term2 is 3t^2(1-t), which
            // weights the second.
            long term1 = (3L * t * inv2) >> 16;
            long term2 = (3L * t2 * inv) >> 16;

            int x1 = xCur + pt[1] * pathStepX;
            if (pt[7] < 0) {
                x1 += viewWidth << 9;
            }
            int y1 = yCur + pt[2] * pathStepY;
            int x2 = xCur + pt[3] * pathStepX;
            int y2 = yCur + pt[4] * pathStepY;
            int x3 = xCur + pt[5] * pathStepX;
            int y3 = yCur + pt[6] * pathStepY;

            int x0, y0;
            if (index > 0) {
                x0 = xCur + points[index-1][1] * pathStepX;
                if (points[index - 1][7] < 0) {
                    x0 += viewWidth << 9;
                }
                y0 = yCur + points[index-1][2] * pathStepY;
            } else {
                x0 = xCur;
                y0 = yCur;
            }

            drawX = (int)((inv3 * x0 + x1 * t3 + x2 * term1 + x3 * term2) >> 16);
            drawY = (int)((inv3 * y0 + y1 * t3 + y2 * term1 + y3 * term2) >> 16);
        }
    }

    /**
     * Same rules as the short[][] overload.
     */
    private void interpolatePoint(int[][] points, int index, long t, int xCur, int yCur) {
        int[] pt = points[index];

        if (pt[3] == 0) {
            int x1 = xCur + pt[1] * pathStepX;
            if (pt[7] < 0) {
                x1 += viewWidth << 9;
            }
            int y1 = yCur + pt[2] * pathStepY;

            long inv = 65535L - t;
            int x0, y0;
            if (index > 0) {
                x0 = xCur + points[index-1][1] * pathStepX;
                if (points[index-1][7] < 0) {
                    x0 += viewWidth << 9;
                }
                y0 = yCur + points[index-1][2] * pathStepY;
            } else {
                x0 = xCur;
                y0 = yCur;
            }

            drawX = (int)((x0 * inv + x1 * t) >> 16);
            drawY = (int)((y0 * inv + y1 * t) >> 16);
        } else {
            long t2 = (t * t) >> 16;
            long t3 = (t2 * t) >> 16;
            long inv = 65535L - t;
            long inv2 = (inv * inv) >> 16;
            long inv3 = (inv2 * inv) >> 16;
            long term1 = (3L * t * inv2) >> 16;
            long term2 = (3L * t2 * inv) >> 16;

            int x1 = xCur + pt[1] * pathStepX;
            if (pt[7] < 0) {
                x1 += viewWidth << 9;
            }
            int y1 = yCur + pt[2] * pathStepY;
            int x2 = xCur + pt[3] * pathStepX;
            int y2 = yCur + pt[4] * pathStepY;
            int x3 = xCur + pt[5] * pathStepX;
            int y3 = yCur + pt[6] * pathStepY;

            int x0, y0;
            if (index > 0) {
                x0 = xCur + points[index-1][1] * pathStepX;
                if (points[index-1][7] < 0) {
                    x0 += viewWidth << 9;
                }
                y0 = yCur + points[index-1][2] * pathStepY;
            } else {
                x0 = xCur;
                y0 = yCur;
            }

            drawX = (int)((inv3 * x0 + x1 * t3 + x2 * term1 + x3 * term2) >> 16);
            drawY = (int)((inv3 * y0 + y1 * t3 + y2 * term1 + y3 * term2) >> 16);
        }
    }

    /**
     * From index 7, entries alternate value, threshold, value. The last value whose preceding
     * threshold is <= t is returned without its sign, because the sign is a flag read by
     * interpolatePoint. Thresholds must ascend, since the scan stops at the first one above t. For
     * example, {…, -40, 1000, 60} gives 40 for t = 500 and 60 for t = 1000.
     */
    private static int evaluateCurve(int[][] points, int tableIndex, long t) {
        int[] pts = points[tableIndex];
        int idx = 7;
        while (pts.length >= idx + 2 && t >= pts[idx + 1]) {
            idx += 2;
        }
        if (pts[idx] >= 0) {
            return pts[idx];
        }
        return -pts[idx];
    }

    private static int evaluateCurve(short[][] points, int tableIndex, long t) {
        short[] pts = points[tableIndex];
        int idx = 7;
        while (pts.length >= idx + 2 && t >= pts[idx + 1]) {
            idx += 2;
        }
        if (pts[idx] >= 0) {
            return pts[idx];
        }
        return -pts[idx];
    }

    /**
     * True only in phase 3 with sprite1 at row 38 px and phase 61 or 62. sprite1 must also be
     * strictly inside liftMinX - 5 to liftMaxX + 5 px, and at or beyond 2 px outside
     * edgePositions[0] or edgePositions[4]. The - binds before <<, so each bound is converted
     * whole to fixed point.
     */
    private boolean isOverLiftGap() {
        if (phase != 3) {
            return false;
        }
        if (playerSprite.worldY >> 8 == 38 && (playerSprite.phase == 61 || playerSprite.phase == 62)) {
            if (liftMinX - 5 << 8 < playerSprite.worldX) {
                if (liftMaxX + 5 << 8 > playerSprite.worldX) {
                    if (activeMarkers[0] - 2 << 8 >= playerSprite.worldX) {
                        return true;
                    }
                    if (activeMarkers[4] + 2 << 8 <= playerSprite.worldX) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private void drawLift(Graphics g) {
        SpriteFrame[] frames = CacheUtil.getCachedArray(17);
        // indicatorX is fixed point but indicatorY is added as plain pixels.
        frames[0].draw(g, originX + (liftX >> 8), originY + liftY, 0);
    }

    private void updateStageItems(int now) {
        if (dropScript == null) {
            // The bonus still expires 7500 ms after it began even while stageMap is null.
            if (poweredUp && powerUpStart < now - 7500) {
                setPoweredUp(false);
            }
            powerUpSpotCount = 0;
            // sprites of kind 14 still on screen keep new spawns back
            int pending = 0;
            if (sprites != null) {
                for (int idx = 0; idx < spriteCount; idx++) {
                    if (sprites[idx].phase == 14) {
                        pending++;
                    }
                }
            }
            // spare stays 0 only if no kind-14 sprite is live and every spawn slot is empty, and
            // only then is a new batch picked.
            int spare = pending;

            if (spawnSlots != null) {
                for (int slot = 0; slot < spawnSlots.length; slot++) {
                    if (spawnSlots[slot] >= 0) {
                        spare = 1;
                    }
                }
            }
            if (spare == 0) {
                // Backdates the spawn clock by 20000 ms so the 1500 ms gate below opens on this
                // same tick.
                lastSpawnTick = now - 20000;
                int count = countObjects(411);
                int picks;
                // Between 1 and 4 picks, which fits the 4-entry picked array. The count is capped
                // to the slots not already hit.
                if ((picks = 1 + (randomNonNegative() & 3)) > slotCount - hitCount) {
                    picks = slotCount - hitCount;
                }
                if (spawnSlots == null) {
                    spawnSlots = new int[slotCount];
                    for (int s = 0; s < slotCount; s++) {
                        spawnSlots[s] = -1;
                    }
                }
                if (occupied == null) {
                    occupied = new boolean[slotCount];
                    for (int s = 0; s < slotCount; s++) {
                        occupied[s] = false;
                    }
                }
                int[] picked = new int[4];
                for (int pick = 0; pick < picks; pick++) {
                    int again = 1;
                    while (again != 0) {
                        again = 0;
                        // Redrawn until the pick differs from earlier picks and is not in a slot
                        // that is still occupied.
                        picked[pick] = (0xFFF & randomNonNegative()) % count;
                        for (int prev = 0; prev < pick; prev++) {
                            if (picked[pick] == picked[prev]) {
                                again = 1;
                            }
                        }
                        if (occupied[picked[pick]]) {
                            again = 1;
                        }
                    }
                    for (int slot = 0; slot < spawnSlots.length; slot++) {
                        if (spawnSlots[slot] < 0) {
                            spawnSlots[slot] = picked[pick];
                            break;
                        }
                    }
                }
                // occupied is rebuilt from spawnSlots so that it marks exactly the objects still
                // waiting to spawn.
                for (int s = 0; s < slotCount; s++) {
                    occupied[s] = false;
                }
                for (int s = 0; s < spawnSlots.length; s++) {
                    if (spawnSlots[s] >= 0) {
                        occupied[spawnSlots[s]] = true;
                    }
                }
            }
            if (spawnSlots != null && lastSpawnTick < now - 1500) {
                for (int i = 0; i < spawnSlots.length; i++) {
                    if (spawnSlots[i] >= 0) {
                        // Called for its side effect of loading posX/posY with that object's cell
                        // position.
                        findNthObject(411, spawnSlots[i]);
                        int dy;
                        if ((dy = playerSprite.worldY - (posY << 8)) < 0) {
                            dy = -dy;
                        }
                        // Spawns only when the hero is at least 19*128 = 2432 units (9.5 pixels)
                        // above or below the object. Only one spawn happens per tick because of
                        // the return.
                        if (dy >> 7 > 18) {
                            addSprite(now, posX << 8, posY << 8, 0, 3, 14);
                            spawnSlots[i] = -1;
                            lastSpawnTick = now;
                            return;
                        }
                    }
                }
            }
            return;
        }
        if (phase == 3) {
            // The first call only starts the clock, so the first flash comes 20000 ms later.
            if (lastKind15Spawn < 0) {
                lastKind15Spawn = now;
            }
            if (lastKind15Spawn < now - 20000 && !bonusUnlocked && config.isModeA()) {
                lastKind15Spawn = now;
                int count = countObjects(418);
                findNthObject(418, (0xFFF & randomNonNegative()) % count);
                // The index is taken before addSprite, so it relies on the new sprite being
                // appended at spriteCount.
                int newIndex = spriteCount;
                // viewWidth<<7 is half the view width in 8.8 fixed point. A hero on the right half
                // gets a sprite entering from x=0, otherwise one entering from the right edge.
                if (playerSprite.worldX > viewWidth << 7) {
                    // Shift binds looser than minus, so this is (posY - posX/4) << 8. For example,
                    // posX 40 starts the sprite 10 pixels above the object.
                    addSprite(now, 0, posY - (posX >> 2) << 8, 0, 0, 15);
                } else {
                    int dist = viewWidth - posX;
                    addSprite(now, viewWidth << 8, posY - (dist >> 2) << 8, 1, 0, 15);
                }
                sprites[newIndex].posX = posX << 8;
                sprites[newIndex].posY = posY << 8;
                sprites[newIndex].boxMinY = -8;
                sprites[newIndex].boxMinX = -1;
                sprites[newIndex].boxMaxY = 0;
                sprites[newIndex].boxMaxX = 1;
                lastKind15Tick = -1;
            }
        }
        // A negative powerUpStart means the cycle has not started. The visible-object count is
        // taken once here, and it is forced to 0 after the stage was cleared.
        if (powerUpStart < 0) {
            powerUpStart = now;
            powerUpSpotCount = countObjects(411);
            if (powerUpSpent) {
                powerUpSpotCount = 0;
            }
        }
        if (poweredUp) {
            if (powerUpStart < now - 7500) {
                setPoweredUp(false);
                return;
            }
        } else if (powerUpSpotCount != 0) {
            guard:
            {
                if (findNthObject(411, powerUpSpotIndex) >= 0) {
                    // posY was just reloaded from cellIndex by findNthObject, so this is a fixed
                    // 2-pixel lift for this test, not a drift that builds up across ticks.
                    posY -= 2;
                    if (playerSprite.state == 12) {
                        Sprite hero = playerSprite;
                        int px = posX;
                        int py = posY;
                        int heroX = hero.worldX >> 8;
                        int heroY = hero.worldY >> 8;
                        int minY = hero.boxMinY;
                        int minX = hero.boxMinX;
                        int maxY = hero.boxMaxY;
                        int maxX = hero.boxMaxX;
                        // Mirroring swaps and negates the two x bounds. For example, minX=-4 and
                        // maxX=6 become minX=-6 and maxX=4.
                        if (hero.flipped) {
                            int t = minX;
                            minX = -maxX;
                            maxX = -t;
                        }
                        // True only when (px, py) lies strictly inside the hero's outer box.
                        if ((heroX + minX >= px ? 0 : heroX + maxX <= px ? 0 : heroY + minY >= py ? 0 : heroY + maxY <= py ? 0 : 1) == 0) {
                            Sprite hero2 = playerSprite;
                            int px2 = posX;
                            int py2 = posY;
                            int hx = hero2.worldX >> 8;
                            int hy = hero2.worldY >> 8;
                            int hitMinY = hero2.hitMinY;
                            int hitMinX = hero2.hitMinX;
                            int hitMaxY = hero2.hitMaxY;
                            int hitMaxX = hero2.hitMaxX;
                            if (hero2.flipped) {
                                int t = hitMinX;
                                hitMinX = -hitMaxX;
                                hitMaxX = -t;
                            }
                            if ((hx + hitMinX >= px2 ? 0 : hx + hitMaxX <= px2 ? 0 : hy + hitMinY >= py2 ? 0 : hy + hitMaxY <= py2 ? 0 : 1)
                                    == 0) {
                                // Skipped only when the point lies outside both the outer box and
                                // the hit box, so touching either one collects the object.
                                break guard;
                            }
                        }
                        if (sprites != null) {
                            for (int i = 0; i < spriteCount; i++) {
                                int kind = 0;
                                switch (sprites[i].phase) {
                                    case 4:
                                    case 5:
                                    case 6:
                                    case 7:
                                    case 8:
                                        kind = 1;
                                        break;
                                }
                                if (kind != 0) {
                                    // Removes the entry by shifting the rest down one place, which
                                    // keeps the draw order. i is stepped back so the entry
                                    // shifted in is checked too.
                                    for (int j = i; j < spriteCount - 1; j++) {
                                        sprites[j].copyFrom(sprites[j + 1]);
                                    }
                                    spriteCount--;
                                    i--;
                                }
                            }
                        }
                        setPoweredUp(true);
                        cooldown = -1;
                        placePlayer(76, playerSprite.worldX, playerSprite.worldY, now);
                        powerUpSpotCount = 0;
                        powerUpStart = now;
                        stats.increment(13);
                        if (config.isHard()) {
                            powerUpSpent = true;
                        }
                        int unused = 0;
                        SoundManager.playSound(9);
                        // snap the hero to the nearest of four rows
                        int ny;
                        // Each target is the threshold itself in 8.8 fixed point: 9728=38<<8,
                        // 14336=56<<8, 18944=74<<8, 23552=92<<8. For example, a hero at pixel y 60
                        // gives ny=51 and lands on 56.
                        if ((ny = (playerSprite.worldY >> 8) - 9) < 38) {
                            playerSprite.worldY = 9728;
                        } else if (ny < 56) {
                            playerSprite.worldY = 14336;
                        } else if (ny < 74) {
                            playerSprite.worldY = 18944;
                        } else {
                            playerSprite.worldY = 23552;
                        }
                    }
                }
            }
            // Every 6000 ms the shown object moves on to the next kind-411 entry, wrapping at
            // powerUpSpotCount.
            if (powerUpStart < now - 6000) {
                powerUpStart = now;
                powerUpSpotIndex++;
                if (powerUpSpotIndex >= powerUpSpotCount) {
                    powerUpSpotIndex = 0;
                }
            }
        }
    }

    private void drawPowerUp(Graphics graphics) {
        if (powerUpSpotCount == 0) {
            return;
        }
        if (findNthObject(411, powerUpSpotIndex) >= 0) {
            // Shift binds looser than plus, so this is (posX + originX) << 8 in 8.8 fixed point.
            drawCommonIcon(graphics, 3, posX + originX << 8, posY + originY << 8);
        }
    }

    private void drawStage1Icon(Graphics graphics, int index, int x, int y) {
        draw(graphics, CacheUtil.getCachedArray(16), index, x + (originX << 8), y + (originY << 8), 8, 8);
    }

    // Paints a dithered 4-pixel-wide vertical colour gradient into the image.
    private void fillGradient(Image image, boolean recordFirst, int startY, int startR, int startG, int startB, int endY, int endR, int endG, int endB) {
        int height = image.getHeight();
        Graphics graphics = image.getGraphics();
        for (int y = 0; y < height; y++) {
            int rel = y - startY;
            int span = endY - startY;
            // rel is clamped to 0..span, so rows above startY take the start colour and rows below
            // endY take the end colour.
            if (rel < 0) {
                rel = 0;
            }
            if (rel > span) {
                rel = span;
            }
            int r = startR + rel * (endR - startR) / span;
            int g = startG + rel * (endG - startG) / span;
            int b = startB + rel * (endB - startB) / span;
            for (int col = 0; col < 4; col++) {
                // A 4x4 ordered-dither matrix indexed by row and column. It is scaled down by 32
                // before being added to each channel.
                int dither = ditherMatrix[((y & 3) << 2) + (col & 3)] >> 5;
                int rr;
                if ((rr = r + dither) > 255) {
                    rr = 255;
                }
                // Clearing the low 3 bits keeps 5 bits per channel. Adding q>>5 copies the top
                // bits back into the low bits, so 248 becomes 255 and 0 stays 0.
                int rq = rr & ~7;
                int outR = rq + (rq >> 5);
                int gg;
                if ((gg = g + dither) > 255) {
                    gg = 255;
                }
                int gq = gg & ~7;
                int outG = gq + (gq >> 5);
                int bb;
                if ((bb = b + dither) > 255) {
                    bb = 255;
                }
                int bq = bb & ~7;
                int outB = bq + (bq >> 5);
                graphics.setColor(outR, outG, outB);
                graphics.fillRect(col, y, 1, 1);
                // Records the colour of column 1, row 0 so that paintLayer can fill the band above
                // the view with it for id 305.
                if (col == 1 && y == 0 && recordFirst) {
                    topBandRed = outR;
                    topBandGreen = outG;
                    topBandBlue = outB;
                }
            }
        }
    }

    private void tileGradient(
            Image image,
            boolean recordFirst,
            int startY,
            int startR,
            int startG,
            int startB,
            int endY,
            int endR,
            int endG,
            int endB
    ) {
        int width = image.getWidth();
        int height = image.getHeight();
        fillGradient(image, recordFirst, startY, startR, startG, startB, endY, endR, endG, endB);
        Graphics graphics = image.getGraphics();
        // Copies the finished first 4-pixel strip across the image. The clip limits each copy to
        // one strip.
        for (int x = 4; x < width; x += 4) {
            graphics.setClip(x, 0, 4, height);
            graphics.drawImage(image, x, 0, Graphics.TOP | Graphics.LEFT);
        }
        graphics.setClip(0, 0, width, height);
    }

    private void tileGradientBand(
            Image image,
            boolean recordFirst,
            int startY,
            int startR,
            int startG,
            int startB,
            int endY,
            int endR,
            int endG,
            int endB
    ) {
        int width = image.getWidth();
        int height;
        int bandH = height = image.getHeight();
        Image strip = Image.createImage(4, bandH);
        fillGradient(strip, false, startY, startR, startG, startB, endY, endR, endG, endB);
        Graphics graphics;
        (graphics = image.getGraphics()).setClip(0, startY, width, endY);
        graphics.setColor(endR, endG, endB);
        for (int x = 0; x < width; x += 4) {
            // Precedence makes this -((width - x - 4) >> 2), so left columns are raised most. With
            // width 128, x=0 rises 31 pixels and x=124 does not rise.
            int dy = -(width - (x + 4) >> 2);
            graphics.drawImage(strip, x, dy, Graphics.TOP | Graphics.LEFT);
            // Fills the part of each column below the shifted strip with the end colour.
            graphics.fillRect(x, dy + bandH, 4, height);
        }
        graphics.setClip(0, 0, width, height);
    }

    private int findNthObject(int kind, int n) {
        // cellIndex holds 4 shorts per object: x, y, an unused third value and the kind.
        for (int idx = 0; idx < activeObjects.length >> 2; idx++) {
            if (kind == activeObjects[(idx << 2) + 3]) {
                int remaining = n;
                n = remaining - 1;
                // n counts down through the matching entries, so n=0 returns the first match. On a
                // match posX/posY are set; when nothing matches it returns -1 and leaves them
                // unchanged.
                if (remaining <= 0) {
                    posX = activeObjects[idx << 2];
                    posY = activeObjects[(idx << 2) + 1];
                    return idx;
                }
            }
        }
        return -1;
    }

    private int countObjects(int kind) {
        int count = 0;
        for (int idx = 0; idx < activeObjects.length >> 2; idx++) {
            if (kind == activeObjects[(idx << 2) + 3]) {
                count++;
            }
        }
        return count;
    }

    private void paintLayer(Graphics graphics, int id, int value, int auxX, int auxY, int x, int y) {
        if (302 == id) {
            int phaseIndex;
            // Phases outside 1..5 read the phase-1 row. Each row is 12 shorts: hit box, attack box
            // and body box.
            if (phase > 0 && phase <= 5) {
                phaseIndex = phase;
            } else {
                phaseIndex = 1;
            }
            short[] table;
            if (config.isModeA()) {
                table = modeAHudLayout;
            } else {
                table = modeBHudLayout;
            }
            if (table != null) {
                livesIconX = table[(phaseIndex - 1) * 12];
                livesIconY = table[(phaseIndex - 1) * 12 + 1];
                livesColonX = table[(phaseIndex - 1) * 12 + 2];
                livesColonY = table[(phaseIndex - 1) * 12 + 3];
                livesCountX = table[(phaseIndex - 1) * 12 + 4];
                livesCountY = table[(phaseIndex - 1) * 12 + 5];
                levelLabelX = table[(phaseIndex - 1) * 12 + 6];
                levelLabelY = table[(phaseIndex - 1) * 12 + 7];
                levelColonX = table[(phaseIndex - 1) * 12 + 8];
                levelColonY = table[(phaseIndex - 1) * 12 + 9];
                levelCountX = table[(phaseIndex - 1) * 12 + 10];
                levelCountY = table[(phaseIndex - 1) * 12 + 11];
            }
            // Clears the colour that fillGradient may record, so id 305 uses black unless a
            // painter recorded one in between.
            topBandRed = 0;
            topBandGreen = 0;
            topBandBlue = 0;
        }
        switch (phase) {
            case 2:
                handleStage2(graphics, id, value, auxX, auxY, x, y);
                break;
            case 3:
                handleStage3(graphics, id, value, auxX, auxY, x, y);
                break;
            case 4:
                handleStage4(graphics, id, value, auxX, auxY, x, y);
                break;
            case 5:
                handleStage5(graphics, id, value, auxX, auxY, x, y);
                break;
            default:
                handleStage1(graphics, id, value, auxX, auxY, x, y);
                break;
        }
        // Covers the band from the top down to originY+shakeOffset with the recorded colour.
        if (id == 305) {
            int bandEnd = x + 128;
            graphics.setColor(topBandRed, topBandGreen, topBandBlue);
            graphics.fillRect(x, 0, bandEnd - x, originY + shakeOffset);
        }
    }

    private void playStateMusic(boolean starting) {
        switch (phase) {
            case 1:
                if (starting) {
                    SoundManager.playSound(2);
                    return;
                }
                break;
            case 2:
                if (starting) {
                    SoundManager.playSound(3);
                    return;
                }
                break;
            case 3:
                if (starting) {
                    SoundManager.playSound(5);
                    return;
                }
                break;
            case 4:
                if (starting) {
                    SoundManager.playSound(6);
                    return;
                }
                break;
            case 5:
                // Phase 5 is the only phase that plays a sound when starting is false.
                if (starting) {
                    SoundManager.playSound(7);
                    return;
                }
                SoundManager.playSound(8);
                break;
        }
    }

    private void paintBoat(Graphics graphics) {
        // draw with a phase-specific state, then restore the original one
        int savedState = boatSprite.state;
        switch (phase) {
            case 2:
                switch (boatSprite.state) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        boatSprite.state += 9;
                        break;
                    case 4:
                    case 5:
                        boatSprite.state = 13;
                        break;
                }
                break;
            case 3:
                switch (boatSprite.state) {
                    case -5:
                        boatSprite.state = 5;
                        break;
                    case 4:
                    case 5:
                        boatSprite.state += 10;
                        break;
                }
                break;
            default:
                break;
        }
        boatSprite.draw(graphics);
        boatSprite.state = savedState;
    }

    private static void drawDebugBounds(Sprite sprite, Graphics graphics) {
        // drawBounds may change the colour, so the caller's colour is restored.
        int color = graphics.getColor();
        sprite.drawBounds(graphics, sprite.boxMinY, sprite.boxMinX, sprite.boxMaxY, sprite.boxMaxX, true);
        graphics.setColor(color);
    }

    private static void releaseAll() {
        SoundManager.stopSounds();
    }

    private final boolean pollConfigChange() {
        boolean changed = config.saveData();
        // The pending flag is cleared whether or not a change was seen.
        configDirty = false;
        return changed;
    }

    public final void setListener(PopeyeCanvas observer) {
        this.controller = observer;
    }

    private void loadSprites() {
        setSlot(3, 59392);
        if (config.isModeA()) {
            // The three sprites are recreated together if any one is missing, so they always come
            // from the same load.
            if (playerSprite == null || boatSprite == null || actor == null) {
                playerSprite = new Sprite(4);
                boatSprite = new Sprite(6);
                actor = new Sprite(7);
            }
            if (kind15Sprite == null) {
                kind15Sprite = new Sprite(15);
            }
            if (kind14Sprite == null) {
                kind14Sprite = new Sprite(14);
            }
            setSlot(4, 25600);
            setSlot(5, 25601);
            if (phase != 5) {
                setSlot(7, 20480);
                if (phase != 4) {
                    setSlot(6, 20481);
                    boatSprite.typeId = 6;
                } else {
                    setSlot(9, 24576);
                    boatSprite.typeId = 9;
                }
            }
        } else {
            if (playerSprite == null || boatSprite == null || actor == null) {
                playerSprite = new Sprite(4);
                boatSprite = new Sprite(6);
                actor = new Sprite(7);
            }
            boatSprite.typeId = 6;
            setSlot(5, 19459);
            setSlot(4, 19458);
            setSlot(6, 19457);
            setSlot(7, 19456);
        }
        if (itemSprite == null) {
            itemSprite = new Sprite(2);
        }
        if (phase == 2 && (launcherSprite == null || bonusSprite == null || markerSprite == null)) {
            launcherSprite = new Sprite(10);
            bonusSprite = new Sprite(12);
            markerSprite = new Sprite(11);
        }
        if (phase == 1 && (leftSprite == null || rightSprite == null)) {
            leftSprite = new Sprite(16);
            rightSprite = new Sprite(16);
        }
        setSlot(2, 14336);
        setSlot(0, 5120);
        setSlot(1, 13312);
    }

    private void releaseSprites() {
        // Marks the same slots that loadSprites assigns under the same conditions. The two methods
        // must be changed together.
        CacheUtil.markForRelease(3);
        if (config.isModeA()) {
            CacheUtil.markForRelease(4);
            CacheUtil.markForRelease(5);
            if (phase != 5) {
                CacheUtil.markForRelease(7);
                if (phase != 4) {
                    CacheUtil.markForRelease(6);
                } else {
                    CacheUtil.markForRelease(9);
                }
            }
        } else {
            CacheUtil.markForRelease(5);
            CacheUtil.markForRelease(4);
            CacheUtil.markForRelease(6);
            CacheUtil.markForRelease(7);
        }
        CacheUtil.markForRelease(2);
        CacheUtil.markForRelease(0);
        CacheUtil.markForRelease(1);
    }

    // Assigns a resource key to a cache slot, dropping the cached value when the key changes.
    private static void setSlot(int slot, int value) {
        // Slots already cached and slots at or above capacity (read as an unsigned byte) are left
        // alone.
        if (!CacheUtil.isCached(slot)) {
            int index = slot;
            if (slot < (CacheUtil.capacity & 0xFF)) {
                boolean wasDirty = CacheUtil.dirty[index];
                CacheUtil.dirty[index] = false;
                if (CacheUtil.keys[index] != value) {
                    CacheUtil.size++;
                }
                // A dirty slot keeps its value when the key is unchanged and loses it when the key
                // differs. Either way the key is stored, and size counts each change of key.
                if (wasDirty) {
                    if (CacheUtil.keys[index] == value) {
                        return;
                    }
                    CacheUtil.values[index] = null;
                }
                CacheUtil.keys[index] = value;
            }
        }
    }

    private final void paintWater(Graphics graphics, int slot, int x, int y, int limit) {
        int skipped = 0;
        // Drawn from the last index to the first. Tiles with id -1, depth -1 or depth beyond limit
        // are skipped.
        for (int k = frontTileSlots.length - 1; k > -1; k--) {
            if (frontTileSlots[k] != -1 && frontTileDepth[k] <= limit && frontTileDepth[k] != -1) {
                SpriteFrame[] frames = CacheUtil.getCachedArray(frontTileSlots[k]);
                Object placeholder = null;
                frames[0].draw(graphics, x + frontTileX[k], y + frontTileY[k], 0);
            }
        }
        short offset = 0;
        // The slot tile's height is added only when its frames are cached, otherwise the fill
        // starts at the tile's top.
        if (frontTileSlots[slot] != -1 && CacheUtil.isCached(frontTileSlots[slot])) {
            offset = CacheUtil.getCachedArray(frontTileSlots[slot])[0].height;
        }
        int top = y + frontTileY[slot] + offset;
        int left = x + frontTileX[slot];
        int fillH = viewHeight - top;
        int unusedValue = 0;
        // Solid water colour from below the slot tile to the bottom of the view, 128 pixels wide.
        graphics.setColor(0, 71, 222);
        graphics.fillRect(left, top, 128, fillH);
    }

    private final void paintTiles(Graphics graphics, int x, int y, int limit) {
        int first = 0;
        // When a prebuilt background image exists it takes the place of tile 0 at tile 0's offset,
        // so the loop starts at 1.
        if (backgroundImage != null) {
            graphics.drawImage(backgroundImage, x + backTileX[0], y + backTileY[0], Graphics.TOP | Graphics.LEFT);
            first = 1;
        }
        int skipped = 0;
        for (int k = first; k < backTileSlots.length; k++) {
            if (backTileSlots[k] != -1 && backTileDepth[k] <= limit) {
                CacheUtil.getCachedArray(backTileSlots[k])[0].draw(graphics, x + backTileX[k], y + backTileY[k], 0);
            }
        }
    }


    public final void loadPreview() {
        // With a preview already built there is nothing to load, so only the counters are reset.
        if (previewImage != null) {
            CacheUtil.resetCounters();
            return;
        }
        // Release runs before load and init. renderMode 3 covers only the load and init.
        paintLayer(null, 303, 0, 0, 0, originX, originY);
        int savedMode = phase;
        phase = 3;
        previewLoading = true;
        paintLayer(null, 301, 0, 0, 0, originX, originY);
        while (!CacheUtil.loadOne(controller)) {}
        paintLayer(null, 302, 0, 0, 0, originX, originY);
        phase = savedMode;
    }

    public final Image createPreviewImage() {
        // A cached image is handed out only once. Clearing the field makes the next call render a
        // fresh one.
        if (this.previewImage != null) {
            Image cached = this.previewImage;
            this.previewImage = null;
            return cached;
        }
        Image image = Image.createImage(128, 128);
        Graphics graphics = image.getGraphics();
        int savedMode = phase;
        phase = 3;
        // Renders into a fixed 128x128 image at origin (0, 16). The caller's origin and view
        // height are restored before the slot cache is touched.
        int savedOriginX = this.originX;
        int savedOriginY = this.originY;
        int savedViewHeight = this.viewHeight;
        this.originX = 0;
        this.originY = 16;
        this.viewHeight = 128;
        paintLayer(null, 311, 0, 0, 0, this.originX, this.originY);
        paintLayer(graphics, 305, 0, 0, 0, this.originX, this.originY);
        paintLayer(graphics, 306, 0, 0, 0, this.originX, this.originY);
        // Release runs last, after both draw events.
        paintLayer(graphics, 303, 0, 0, 0, this.originX, this.originY);
        this.originX = savedOriginX;
        this.originY = savedOriginY;
        this.viewHeight = savedViewHeight;
        while (!CacheUtil.loadOne(controller)) {}
        CacheUtil.releaseDirty();
        System.gc();
        previewLoading = false;
        phase = savedMode;
        return image;
    }

    // Stage event handler: 301 load, 302 init, 303 release, 304 update, 305-309 draw, 310 reset, 311 build background
    private void handleStage1(Graphics graphics, int code, int time, int x, int y, int ox, int oy) {
        switch (code) {
            case 301:
                CacheUtil.resetCounters();
                if (config.isModeA()) {
                setSlot(20, 11265);
                setSlot(21, 15361);

                } else {
                setSlot(20, 11264);
                setSlot(21, 15360);

                }
                loadSprites();
                setSlot(8, 23552);
                loadStageData(1);
                setSlot(16, 11266);
                break;
            case 303:
                CacheUtil.markForRelease(20);
                CacheUtil.markForRelease(21);
                stage1Markers = stage1Objects = null;
                stage1Script = null;
                backgroundImage = null;
                releaseSprites();
                CacheUtil.markForRelease(8);
                CacheUtil.markForRelease(16);
                break;
            case 302:
                backTileSlots = new byte[2];
                backTileX = new int[2];
                backTileY = new int[2];
                backTileDepth = new int[2];
                // -1 marks an unused cursor. Otherwise a cursor holds 20 or 21, the same numbers
                // passed to setSlot.
                if (config.isModeA()) {
                    backTileSlots[0] = -1;
                    backTileSlots[1] = -1;
                } else {
                    backTileSlots[0] = 20;
                    if (!config.isHard()) {
                        backTileSlots[1] = 21;
                    } else {
                        backTileSlots[1] = -1;
                    }
                }
                frontTileSlots = new byte[1];
                frontTileX = new int[1];
                frontTileY = new int[1];
                frontTileDepth = new int[1];
                // Sized from stage1Markers, so 301 must have loaded data before 302 runs. 303
                // clears stage1Markers.
                activeMarkers = new short[stage1Markers.length];
                handleStage1(graphics, 310, time, x, y, ox, oy);
                break;
            case 304:
                int now = time;
                long dt = 0L;
                // A lastStageTick of -1 marks the first tick, which yields zero elapsed time. Gaps
                // that go backwards or exceed 500 ms also count as zero, as does every tick while
                // screenState is not 5, so the timers hold still.
                if (lastStageTick < 0L) lastStageTick = now;
                dt = now - lastStageTick;
                if (dt < 0L) dt = 0L;
                if (dt > 500L) dt = 0L;
                if (screenState != 5) dt = 0L;
                lastStageTick = now;
                if (playerSprite.flipped
                        && swingTime == -1
                        && playerSprite.state == 12
                        && playerSprite.collidesWithHit(rightSprite)) {
                    swingTime = 0;
                    addScore(30, 0, now, rightSprite.worldX, rightSprite.worldY - 1024, (byte) 11);
                    stats.increment(15);
                }
                if (swingTime != -1) {
                    // swingTime is in ms, and times 60/1000 turns it into 1/60 s frames. Frames 0-17
                    // rise and frames 18-35 fall back (36 - n, capped at 17), so the offset is a
                    // triangle peaking at 17. At frame 36 (600 ms) it ends.
                    swingOffset = swingTime * 60 / 1000;
                    if (swingOffset < 36) {
                        if (swingOffset >= 18) {
                            swingOffset = 36 - swingOffset;
                            // The fall starts once, on the first frame past the peak, and never
                            // after the stage is done.
                            if (dropTime == -1 && !dropDone) {
                                dropTime = 0;
                            }
                        }
                        if (swingOffset > 17) swingOffset = 17;
                        // Scales the 0-17 step to the gap between the two sprites' edges in world
                        // units, so at the peak the secondary sprite is shifted by the whole gap.
                        swingOffset = swingOffset
                                * (leftSprite.worldX + (leftSprite.boxMaxX << 8)
                                - (rightSprite.worldX + (rightSprite.boxMinX << 8))) / 17;
                        swingTime += dt;
                    } else {
                        swingTime = -1;
                        swingOffset = 0;
                    }
                }
                // Once done, the falling sprite keeps its last state and offset.
                if (dropDone) {
                    break;
                }
                if (dropTime != -1) {
                    // Falls 250 world units per 1/60 s frame. Example: dropTime of 100 ms gives 6
                    // frames, so 1500 units.
                    dropOffset = dropTime * 60 / 1000;
                    dropOffset *= 250;
                    // 23808 is the floor, and the sprite is clamped there with state 3. Once the
                    // unclamped drop overshoots it by more than 4000 units, the fall ends for
                    // good.
                    if (leftSprite.worldY + dropOffset > 23808) {
                        leftSprite.state = 3;
                        if (4000 < dropOffset - (23808 - leftSprite.worldY)) {
                            dropDone = true;
                            dropTime = -1;
                        }
                        dropOffset = 23808 - leftSprite.worldY;
                    } else {
                        leftSprite.state = 2;
                        // Checked only until dropChecked is set. That happens on the first frame the
                        // sprite passes the actor's top edge, in horizontal range or not, so each
                        // fall scores at most once.
                        if (!dropChecked
                                && leftSprite.worldY + dropOffset > actor.worldY + (actor.boxMinY << 8)) {
                            // The shift binds after the sum: (primary.boxMaxX + actor.boxMaxX)
                            // << 8.
                            int xRange = leftSprite.boxMaxX + actor.boxMaxX << 8;
                            if (leftSprite.worldX + xRange >= actor.worldX
                                    && leftSprite.worldX - xRange <= actor.worldX) {
                                if (!isKnockedOut() && !isStunned()) {
                                    dropDone = true;
                                    actor.phaseStart = -1;
                                    actor.phaseTime = 0;
                                    actor.posX = actor.worldX;
                                    actor.posY = actor.worldY;
                                    actor.state = 10;
                                    actor.flipped = !actor.flipped;
                                    actor.phase = 81;
                                }
                                // The score grows with depth: 1000, then 2000 below 14336, then
                                // 3000 below 18944.
                                int counterVal = 1000;
                                if (leftSprite.worldY + dropOffset > 14336) counterVal = 2000;
                                if (leftSprite.worldY + dropOffset > 18944) counterVal += 1000;
                                stats.increment(19);
                                addScore(counterVal, 1, now, viewWidth << 7, 6656, (byte) 12);
                            }
                            dropChecked = true;
                        }
                    }
                    if (dropTime != -1) {
                        dropTime += dt;
                    }
                } else {
                    leftSprite.state = 1;
                }
                break;
            case 305:
                paintTiles(graphics, ox + x, oy + y, time);
                break;
            case 306:
                if (time > 999999) {
                    drawStage1Icon(graphics, 0, rightSprite.worldX + swingOffset, rightSprite.worldY);
                    if (!dropDone) {
                        drawStage1Icon(graphics, leftSprite.state, leftSprite.worldX,
                                leftSprite.worldY + dropOffset);
                    }
                }
                paintWater(graphics, 0, ox, oy, time);
                break;
            case 307:
                // Once all slots are hit, one more slot jumps to its scattered position every 80
                // ms after the first second.
                int flashIndex = (time - 1000) / 80;
                for (int i = 0; i < slotCount; i++) {
                    // Slots fill a grid four high. i >> 2 steps right by 4 pixels and i & 3 steps
                    // up by 4.
                    int column = i >> 2;
                    int row = i & 3;
                    if (i < flashIndex && hitCount == slotCount) {

                        // scatterOffsets holds an x, y pair per slot, halved here. The << 8
                        // applies after the sums, converting pixels to world units.
                        drawCommonIcon(graphics, 0,
                                boatSprite.worldX + (ox + stage1ScatterOffsets[i + i] * 6 / 12 << 8),
                                oy + (-2 + stage1ScatterOffsets[i + i + 1] * 6 / 12) << 8);
                    } else if (i < hitCount) {
                        drawCommonIcon(graphics, 0,
                                ox + (10 + (column << 2)) << 8,
                                oy + 25 - (row << 2) << 8);
                    } else if (!config.isModeA()) {
                        graphics.setColor(82, 44, 0);

                        graphics.drawLine(ox + 7 + (column << 2), oy + 20 - (row << 2),
                                ox + 7 + (column << 2), oy + 20 + 4 - (row << 2));
                        graphics.drawLine(ox + 7 + (column << 2), oy + 20 + 4 - (row << 2),
                                ox + 7 + 4 + (column << 2), oy + 20 + 4 - (row << 2));
                        // Only the last column (index 5 with 24 slots) draws the closing right
                        // edge. The other columns are closed by the left edge of the next one.
                        if (column == 5) {
                            graphics.drawLine(ox + 7 + 4 + (column << 2), oy + 20 - (row << 2),
                                    ox + 7 + 4 + (column << 2), oy + 20 + 4 - (row << 2));
                        }
                    }
                }
                break;
            case 308:
                drawHeader(graphics, ox, x, 41, 56);
                break;
            case 309:
                drawDetails(graphics, time, ox, oy);
                break;
            case 310:
                backTileX[0] = 0;
                backTileY[0] = 0;
                backTileDepth[0] = 0;
                backTileX[1] = 60;
                backTileY[1] = 63;
                backTileDepth[1] = 0;
                frontTileX[0] = 0;
                frontTileY[0] = 96;
                frontTileSlots[0] = -1;
                // activeMarkers is a copy, so negating its first entry below leaves stage1Markers
                // unchanged for the next reset.
                for (int i = 0; i < stage1Markers.length; i++) {
                    activeMarkers[i] = stage1Markers[i];
                }
                if (!config.isHard()) {
                    activeMarkers[0] = (short) -activeMarkers[0];
                }
                activeObjects = stage1Objects;
                dropScript = stage1Script;
                slotCount = 24;
                dropY = 8;
                groundLineY = 88;
                fallEndY = groundLineY + 5;
                pathSpanX = 32;
                fallSpeed = 20;
                firstColumnX = 41;
                columnSpacing = 4;
                dropReach = 5;
                // findNthObject leaves its result in posX and posY, which are read right away and
                // shifted into world units.
                findNthObject(408, 0);
                leftSprite.worldX = posX << 8;
                leftSprite.worldY = posY << 8;
                leftSprite.state = 1;
                leftSprite.flipped = false;
                leftSprite.boxMinY = -5;
                leftSprite.boxMinX = -2;
                leftSprite.boxMaxY = 0;
                leftSprite.boxMaxX = 2;
                leftSprite.hitMinY = leftSprite.hitMaxY = 0;
                findNthObject(407, 0);
                rightSprite.worldX = posX << 8;
                rightSprite.worldY = posY << 8;
                rightSprite.state = 1;
                rightSprite.flipped = false;
                rightSprite.boxMinY = -7;
                rightSprite.boxMinX = -1;
                rightSprite.boxMaxY = 0;
                rightSprite.boxMaxX = 1;
                rightSprite.hitMinY = rightSprite.hitMaxY = 0;
                // -1 marks both timers idle. A lastStageTick of -1 makes the next update start from
                // zero elapsed time.
                swingTime = -1;
                swingOffset = 0;
                dropOffset = 0;
                dropTime = -1;
                dropDone = false;
                lastStageTick = -1L;
                break;
            case 311:
                // The background is baked only when config.isModeA(), sized from the first frame
                // in slot 20.
                if (config.isModeA()) {
                    backgroundImage = Image.createImage(
                            CacheUtil.getCachedArray(20)[0].width,
                            CacheUtil.getCachedArray(20)[0].height);
                    tileGradient(backgroundImage, false, 24, 175, 135, 170, 91, 181, 192, 172);
                    Image image = backgroundImage;
                    int width = image.getWidth();
                    int height = image.getHeight();
                    // A 4-pixel-wide gradient strip is tiled across the top 24 rows. The clip
                    // keeps it there and is widened again before the slot art is drawn over it.
                    Image strip = Image.createImage(4, height);
                    fillGradient(strip, true, 0, 179, 126, 282, 24, 109, 100, 221);
                    Graphics stripGraphics = image.getGraphics();
                    stripGraphics.setClip(0, 0, width, 24);
                    stripGraphics.setColor(109, 100, 221);
                    for (int stripX = 0; stripX < width; stripX += 4) {
                        stripGraphics.drawImage(strip, stripX, 0, Graphics.TOP | Graphics.LEFT);
                    }
                    stripGraphics.setClip(0, 0, width, height);
                    Graphics artGraphics = backgroundImage.getGraphics();
                    CacheUtil.getCachedArray(20)[0].draw(artGraphics, 0, 0, 0);
                    if (!config.isHard()) {
                        CacheUtil.getCachedArray(21)[0].draw(artGraphics, 58, 63, 0);
                    }
                    // Slots 20 and 21 are now baked into backgroundImage, so they can be released
                    // at once.
                    CacheUtil.markForRelease(20);
                    CacheUtil.markForRelease(21);
                }
                break;
            default:
                break;
        }
    }

    // Second stage event handler, same event codes as handleStage1
    private void handleStage2(Graphics graphics, int code, int time, int x, int y, int ox, int oy) {
        switch (code) {
            case 301:
                CacheUtil.resetCounters();
                if (config.isModeA()) {
                    setSlot(20, 21505);
                } else {
                    setSlot(20, 21504);
                }
                loadSprites();
                setSlot(10, 21506);
                // Two separate checks that together pick slot 12's content by visibility.
                if (config.isModeA()) {
                    setSlot(12, 21509);
                }
                if (!config.isModeA()) {
                    setSlot(12, 21508);
                }
                setSlot(11, 21507);
                setSlot(8, 23552);
                loadStageData(2);

                break;
            case 303:
                CacheUtil.markForRelease(20);
                CacheUtil.markForRelease(21);
                CacheUtil.markForRelease(10);
                CacheUtil.markForRelease(12);
                CacheUtil.markForRelease(11);
                stage2Markers = stage2Objects = stage2SlotLayout = null;
                propOffsetsY = null;
                stage2Script = null;
                backgroundImage = null;
                releaseSprites();
                CacheUtil.markForRelease(8);
                break;
            case 302:
                backTileSlots = new byte[2];
                backTileX = new int[2];
                backTileY = new int[2];
                backTileDepth = new int[2];
                if (config.isModeA()) {
                    backTileSlots[0] = -1;
                    backTileSlots[1] = -1;
                } else {
                    backTileSlots[0] = 20;
                    backTileSlots[1] = -1;
                }
                frontTileSlots = new byte[1];
                frontTileX = new int[1];
                frontTileY = new int[1];
                frontTileDepth = new int[1];
                if (!config.isModeA()) {
                    // All three are lowered on every 302 event outside mode A, and nothing in
                    // this class raises them again.
                    levelLabelY--;
                    levelColonY--;
                    levelCountY--;
                }
                handleStage2(graphics, 310, time, x, y, ox, oy);
                break;
            case 304:
                int now = time;
                launcherFrame = 4;
                if (firstLandTime != -1) {
                    // Elapsed time in 16 ms steps. This one count drives both the speed schedule
                    // and the propOffsetsY lookup. Example: 100 ms after landing gives 6, so
                    // launcherFrame 2 and propOffsetsY[6].
                    int steps = now - firstLandTime >> 4;
                    int codeIndex = steps;
                    // From count 27 the player and the actor each step to their next phase. Each
                    // check matches only the earlier phase, so the step happens once.
                    if (steps >= 27) {
                        if (playerSprite.phase == 78) {
                            placePlayer(79, playerSprite.worldX, playerSprite.worldY, now);
                        }
                        if (actor.phase == 62) {
                            actor.phase = 63;
                            actor.phaseStart = now;
                            actor.phaseTime = 0;
                        }
                    }
                    // Schedule by count: 0-2 gives 4, 3-4 gives 3, 5-6 gives 2, 7 gives 1, 8-27
                    // gives 0, and 28-30 ramps back up from 1 to 3. From 31 the sequence ends,
                    // leaving the launcherFrame of 4 set above.
                    if (steps >= 31) {
                        firstLandTime = -1;
                    } else if (steps >= 28) {
                        launcherFrame = steps - 27;
                    } else if (steps < 3) {
                        launcherFrame = 4;
                    } else if (steps < 5) {
                        launcherFrame = 3;
                    } else if (steps < 7) {
                        launcherFrame = 2;
                    } else if (steps < 8) {
                        launcherFrame = 1;
                    } else {
                        launcherFrame = 0;
                    }
                    // The count is negative when time is earlier than firstLandTime, and it runs
                    // past the table in a long sequence. Both cases fall back to no scroll.
                    if (codeIndex >= 0 && codeIndex < propOffsetsY.length) {
                        propOffsetY = propOffsetsY[codeIndex] << 8;
                    } else {
                        propOffsetY = 0;
                    }
                }
                break;
            case 305:
                paintTiles(graphics, ox + x, oy + y, time);
                break;
            case 306:
                // In this event x carries the clock and time only gates the animation. Below 60,
                // only the water is painted.
                long clock = x;
                long dt = time;
                Graphics gfx = graphics;
                if (dt >= 60L) {
                    if (lastStageTick < 0L) lastStageTick = clock;
                    dt = clock - lastStageTick;
                    if (dt < 0L) dt = 0L;
                    if (dt > 500L) dt = 0L;
                    if (screenState != 5) dt = 0L;
                    lastStageTick = clock;
                    // Halving the elapsed ms and doubling it back moves baseY about one unit per
                    // ms. Example: 33 ms gives step 16 and a move of 32. The value bounces between
                    // 0 and 3584.
                    long moveStep = dt * 6 / 12;
                    if (bobDirection < 0) {
                        bobY = (int) (bobY - (moveStep << 1));
                        if (bobY <= 0) {
                            bobDirection = 1;
                            bobY = 0;
                        }
                    } else {
                        bobY = (int) (bobY + (moveStep << 1));
                        if (bobY >= 3584) {
                            bobDirection = -1;
                            bobY = 3584;
                        }
                    }
                    // In phase 81 the height follows the player instead of bouncing.
                    if (playerSprite.phase == 81) bobY = playerSprite.worldY - 6570 - -1280;
                    // Clearing the low 8 bits snaps the layer to a whole pixel. The later +5376 -
                    // 2560 puts the next two frames 2816 units (11 pixels) lower.
                    int bgWorldY = bobY - 1280 & ~255;
                    bonusSprite.drawFrame(gfx, 0, launcherSprite.worldX - 1536, launcherSprite.worldY + propOffsetY - 896, false);
                    launcherSprite.drawFrame(gfx, launcherFrame, launcherSprite.worldX, launcherSprite.worldY, false);
                    launcherSprite.drawFrame(gfx, 5, launcherSprite.worldX, launcherSprite.worldY, false);
                    // Bits 9-10 of the clock give a sway of -2 to 1 units that changes every 512
                    // ms. The frame drawn last cycles 2, 3, 4 on the same period, shifted by 256
                    // ms.
                    markerSprite.drawFrame(gfx, 0, launcherSprite.worldX + (3 & (int) (clock >> 9)) - 2, bgWorldY, false);
                    bgWorldY += 5376;
                    bgWorldY -= 2560;
                    markerSprite.drawFrame(gfx, 1, launcherSprite.worldX, bgWorldY, false);
                    markerSprite.drawFrame(gfx, 2 + ((int) (clock + 256L >> 9) % 3), launcherSprite.worldX, bgWorldY, false);
                }
                paintWater(graphics, 0, ox, oy, time);
                break;
            case 307:
                int flashIndex = (time - 10) / 80;
                for (int i = 0; i < slotCount; i++) {
                    // stage2SlotLayout holds three shorts per slot: x, y, and a value passed to drawCommonIcon
                    // after adding 10, plus 2 more for slots not yet hit. It needs at least 3 *
                    // slotCount entries.
                    int tileId = 10 + stage2SlotLayout[i * 3 + 2];
                    if (i >= hitCount) {
                        tileId += 2;
                    }
                    int tileY = oy + stage2SlotLayout[i * 3 + 1] << 8;
                    // When every slot is hit, one slot at a time drops by one pixel. The drop
                    // advances every 320 ms (four 80 ms steps) and wraps at slotCount. A y of 0
                    // turns this off.
                    if (hitCount == slotCount && y != 0 && i == (flashIndex >> 2) % slotCount) {
                        tileY += 256;
                    }
                    // The shift applies to the whole sum, so ox + x is converted to world units
                    // together.
                    drawCommonIcon(graphics, tileId,
                            ox + stage2SlotLayout[i * 3] << 8,
                            tileY);
                }
                break;
            case 308:
                drawHeader(graphics, ox, x, 36, 51);
                break;
            case 309:
                drawDetails(graphics, time, ox, oy);
                break;
            case 310:
                backTileX[0] = 0;
                backTileY[0] = 0;
                backTileDepth[0] = 0;
                backTileX[1] = 85;
                backTileY[1] = 0;
                backTileDepth[1] = 0;
                frontTileX[0] = 0;
                frontTileY[0] = 96;
                frontTileSlots[0] = -1;
                // Unlike the first stage, the tile arrays are shared here, not copied.
                activeMarkers = stage2Markers;
                activeObjects = stage2Objects;
                dropScript = stage2Script;
                slotCount = 16;
                dropY = 12;
                groundLineY = 88;
                fallEndY = groundLineY + 5;
                pathSpanX = 32;
                fallSpeed = 20;
                firstColumnX = 62;
                columnSpacing = 2;
                dropReach = 5;
                launcherSprite.phase = 0;
                firstLandTime = -1;
                bonusSprite.phase = 0;
                propOffsetY = 0;
                markerSprite.phase = 0;
                bobY = 0;
                bobDirection = 1;
                lastStageTick = -1L;
                findNthObject(415, 0);
                launcherSprite.worldX = posX << 8;
                launcherSprite.worldY = posY << 8;
                break;
            case 311:
                if (config.isModeA()) {
                    backgroundImage = Image.createImage(
                            CacheUtil.getCachedArray(20)[0].width,
                            CacheUtil.getCachedArray(20)[0].height);
                    tileGradient(backgroundImage, true, 0, 0, 0, 64, 57, 101, 84, 238);
                    Image band = Image.createImage(40, 70);
                    tileGradientBand(band, false, 0, 66, 0, 0, 70, 124, 0, 0);
                    // The band lies under the slot 20 art drawn next.
                    backgroundImage.getGraphics().drawImage(band, 15, 20, Graphics.TOP | Graphics.LEFT);
                    CacheUtil.getCachedArray(20)[0].draw(backgroundImage.getGraphics(), 0, 0, 0);
                    CacheUtil.markForRelease(20);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Event codes dispatched here: 301 loads, 302 sets up the sprite arrays and resets, 303
     * releases, 304 advances the lift, 305 to 309 draw, 310 resets positions and layout, and 311
     * builds the background.
     */
    private void handleStage3(Graphics graphics, int event, int value, int auxX, int auxY, int x, int y) {
        switch (event) {
            case 301:
                {
                    CacheUtil.resetCounters();
                    if (config.isModeA()) {
                        setSlot(20, 31746);
                        setSlot(21, 31748);
                    } else {
                        setSlot(20, 31745);
                        setSlot(21, 31747);
                    }
                    if (!previewLoading) {
                        loadSprites();
                        setSlot(13, 31750);
                    }
                    setSlot(17, 31749);
                    if (!previewLoading && config.isModeA()) {
                        setSlot(15, 31744);
                    }
                    loadStageData(3);
                    return;
                }
            case 302:
                backTileSlots = new byte[1];
                backTileX = new int[1];
                backTileY = new int[1];
                backTileDepth = new int[1];
                if (config.isModeA()) {
                    backTileSlots[0] = -1;
                } else {
                    backTileSlots[0] = 20;
                }
                frontTileSlots = new byte[2];
                frontTileX = new int[2];
                frontTileY = new int[2];
                frontTileDepth = new int[2];
                frontTileSlots[0] = 21;
                activeMarkers = new short[stage3Markers.length];
                // The arrays must exist before the 310 reset, which writes into them and copies
                // the path into activeMarkers.
                handleStage3(graphics, 310, value, auxX, auxY, x, y);
                if (!config.isModeA()) {
                    // Without alt scenery, each 302 lowers all three tallies by one.
                    levelLabelY--;
                    levelColonY--;
                    levelCountY--;
                    return;
                }
                break;
            case 303:
                {
                    CacheUtil.markForRelease(20);
                    CacheUtil.markForRelease(21);
                    stage3Markers = null;
                    stage3Script = null;
                    kind13Path0 = null;
                    kind13Path1 = null;
                    backgroundImage = null;
                    releaseSprites();
                    CacheUtil.markForRelease(13);
                    CacheUtil.markForRelease(17);
                    // Sprite 15 is released only with alt scenery, matching the condition it was
                    // loaded under.
                    if (config.isModeA()) {
                        CacheUtil.markForRelease(15);
                    }
                    return;
                }
            case 304:
                {
                    int now = value;
                    if (lastStageTick < 0L) {
                        lastStageTick = now;
                    }
                    int dt;
                    // A backwards clock, a jump over 500 or any mode other than 5 gives zero
                    // elapsed, so the lift freezes instead of leaping after a pause.
                    if ((dt = (int) (now - lastStageTick)) < 0) {
                        dt = 0;
                    }
                    if (dt > 500) {
                        dt = 0;
                    }
                    // Only game mode 5 moves the lift.
                    if (screenState != 5) {
                        dt = 0;
                    }
                    lastStageTick = now;
                    liftWaitTime += dt;
                    int previousPos = liftX;
                    // the hero stands on the lift row in one of the riding animations
                    int heroWaiting = playerSprite.worldY >> 8 == 38 && (playerSprite.phase == 61 || playerSprite.phase == 62) ? 1 : 0;
                    switch (liftPhase) {
                        case 0:
                            if (heroWaiting != 0) {
                                // Phase 0 sits at liftMin. A waiting hero beyond the far end, at
                                // (liftMax + 5) << 8, calls the lift over. A waiting hero anywhere
                                // else holds it, because the idle timeout below is skipped.
                                if (liftMaxX + 5 << 8 < playerSprite.worldX) {
                                    liftPhase++;
                                }
                                break;
                            }
                            // With no one waiting, the lift leaves once more than 8000 units of
                            // elapsed have built up since it last arrived.
                            if (liftWaitTime > 8000L) {
                                liftPhase++;
                            }
                            break;
                        case 1:
                            // Speed is dt << 4 in 1/256-pixel units, so 16 units of dt
                            // move one pixel. Crossing the 14-pixel span from 64 to 78 takes 224
                            // units.
                            liftX += dt << 4;
                            if (liftX >> 8 >= liftMaxX) {
                                liftPhase = 2;
                                liftX = liftMaxX << 8;
                                liftWaitTime = 0L;
                                // Arriving clears the carry flag and restarts the wait, so the
                                // next departure needs a fresh call or timeout.
                                onLift = false;
                            }
                            // Entries 0 and 4 of the active path follow the lift, 5 pixels either
                            // side of its whole-pixel position.
                            activeMarkers[0] = (short) ((liftX >> 8) - 5);
                            activeMarkers[4] = (short) ((liftX >> 8) + 5);
                            break;
                        case 2:
                            if (heroWaiting != 0) {
                                if (liftMinX - 5 << 8 > playerSprite.worldX) {
                                    liftPhase++;
                                }
                                break;
                            }
                            if (liftWaitTime > 8000L) {
                                liftPhase++;
                            }
                            break;
                        case 3:
                            liftX -= dt << 4;
                            if (liftX >> 8 <= liftMinX) {
                                liftPhase = 0;
                                liftX = liftMinX << 8;
                                liftWaitTime = 0L;
                                onLift = false;
                            }
                            activeMarkers[0] = (short) ((liftX >> 8) - 5);
                            activeMarkers[4] = (short) ((liftX >> 8) + 5);
                            break;
                        default:
                            break;
                    }
                    // carry the hero along with the lift
                    if (onLift && playerSprite.worldY >> 8 < 47 && liftMinX - 5 << 8 <= playerSprite.worldX && liftMaxX + 5 << 8 >= playerSprite.worldX) {
                        playerSprite.worldX += liftX - previousPos;
                    }
                    return;
                }
            case 305:
                paintTiles(graphics, x + auxX, y + auxY, value);
                return;
            case 306:
                drawLift(graphics);
                paintWater(graphics, 1, x, y, value);
                return;
            case 307:
                {
                    int shown;
                    // At full progress the whole sprite draws unclipped. At zero nothing draws.
                    if ((shown = this.hitCount) == slotCount) {
                        CacheUtil.getCachedArray(frontTileSlots[0])[0].draw(graphics, x + frontTileX[0], y + frontTileY[0], 0);
                    } else if (shown > 0) {
                        int clipX = graphics.getClipX();
                        int clipY = graphics.getClipY();
                        int clipWidth = graphics.getClipWidth();
                        int clipHeight = graphics.getClipHeight();
                        short spriteHeight;
                        int fillRange = (spriteHeight = CacheUtil.getCachedArray(frontTileSlots[0])[0].height) - 6;
                        shown--;
                        // The clip top rises from 2 rows above the sprite bottom as progress
                        // grows. With a 30-pixel sprite the fill range is 24: progress 1 shows the
                        // bottom 2 rows, and progress 23 gives (23-1)*24/22 = 24, leaving only the
                        // top 4 rows hidden. progressMax must not be 2, or this divides by zero.
                        graphics.clipRect(0, frontTileY[0] + (spriteHeight - 2) - fillRange * shown / (slotCount - 2) + y, viewWidth, viewHeight);
                        CacheUtil.getCachedArray(frontTileSlots[0])[0].draw(graphics, x + frontTileX[0], y + frontTileY[0], 0);
                        // Put back the saved clip, since clipRect only narrows it and every later
                        // draw would be clipped too.
                        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                    }
                    if (value > 15) {
                        drawLift(graphics);
                        return;
                    }
                    break;
                }
            case 308:
                drawHeader(graphics, x, auxX, 41, 56);
                return;
            case 309:
                drawDetails(graphics, value, x, y);
                break;
            case 310:
                {
                    backTileX[0] = 0;
                    backTileY[0] = 0;
                    backTileDepth[0] = 0;
                    frontTileX[0] = 60;
                    frontTileY[0] = 24;
                    frontTileDepth[0] = -1;
                    frontTileX[1] = 0;
                    frontTileY[1] = 96;
                    frontTileSlots[1] = -1;
                    // Copy rather than share stage3Markers, because the lift rewrites entries 0 and 4
                    // every tick; the untouched source lets a later reset restore the starting
                    // layout.
                    for (int index = 0; index < stage3Markers.length; index++) {
                        activeMarkers[index] = stage3Markers[index];
                    }
                    activeObjects = stage3Objects;
                    dropScript = stage3Script;
                    slotCount = 24;
                    dropY = 6;
                    groundLineY = 88;
                    fallEndY = groundLineY + 5;
                    pathSpanX = 32;
                    fallSpeed = 20;
                    firstColumnX = 41;
                    columnSpacing = 2;
                    dropReach = 5;
                    liftMinX = 64;
                    liftMaxX = 78;
                    // 16384 is 64 << 8, liftMin in fixed point, so each reset starts the lift at
                    // its low end in phase 0.
                    liftX = 16384;
                    liftY = 33;
                    liftPhase = 0;
                    liftWaitTime = 0L;
                    // This gives path entries 59 and 69 for the starting position.
                    activeMarkers[0] = (short) ((liftX >> 8) - 5);
                    activeMarkers[4] = (short) ((liftX >> 8) + 5);
                    // -1 marks that no tick has been seen, so the first 304 takes its time as the
                    // baseline with zero elapsed.
                    lastStageTick = -1L;
                    return;
                }
            case 311:
                if (config.isModeA()) {
                    // The gradient and sprite 20 are drawn once into an offscreen image, after
                    // which the sprite is released because the image holds its pixels.
                    backgroundImage = Image.createImage(CacheUtil.getCachedArray(20)[0].width, CacheUtil.getCachedArray(20)[0].height);
                    Graphics imageGraphics = backgroundImage.getGraphics();
                    tileGradient(backgroundImage, true, 0, 80, 90, 80, 75, 207, 235, 207);
                    CacheUtil.getCachedArray(20)[0].draw(imageGraphics, 0, 0, 0);
                    CacheUtil.markForRelease(20);
                    return;
                }
                topBandRed = 41;
                topBandGreen = 41;
                topBandBlue = 82;
                return;
            default:
                break;
        }
    }

    private void handleStage4(Graphics graphics, int event, int value, int auxX, int auxY, int x, int y) {
        switch (event) {
            case 301:
                {
                    CacheUtil.resetCounters();
                    setSlot(20, 41984);
                    setSlot(26, 41985);
                    if (!config.isHard()) {
                        setSlot(27, 41986);
                    }
                    loadSprites();
                    loadStageData(4);
                    return;
                }
            case 302:
                backTileSlots = new byte[1];
                backTileX = new int[1];
                backTileY = new int[1];
                backTileDepth = new int[1];
                backTileSlots[0] = -1;
                frontTileSlots = new byte[1];
                frontTileX = new int[1];
                frontTileY = new int[1];
                frontTileDepth = new int[1];
                activeMarkers = new short[stage4Markers.length];
                handleStage4(graphics, 310, value, auxX, auxY, x, y);
                // Each 302 lowers all three quotas by one, so repeated setup keeps lowering them.
                livesIconY--;
                livesColonY--;
                livesCountY--;
                return;
            case 303:
                {
                    CacheUtil.markForRelease(20);
                    CacheUtil.markForRelease(26);
                    if (!config.isHard()) {
                        CacheUtil.markForRelease(27);
                    }
                    stage4Markers = null;
                    stage4Objects = null;
                    stage4Script = null;
                    backgroundImage = null;
                    releaseSprites();
                    return;
                }
            // Only stage 3 has a lift, so this stage has nothing to advance per tick.
            case 304:
                return;
            case 305:
                paintTiles(graphics, x + auxX, y + auxY, value);
                return;
            case 306:
                paintWater(graphics, 0, x, y, value);
                return;
            case 307:
                {
                    int offset = 0;
                    if (hitCount < slotCount) {
                        offset -= 4;
                    }
                    // The sprite hangs one pixel higher for each missing progress step and sits 4
                    // more pixels up until complete. Progress 0 gives -4 - 24 = -28, progress 23
                    // gives -5, and progress 24 gives 0.
                    int hangY = offset - (slotCount - hitCount);
                    CacheUtil.getCachedArray(26)[0].draw(graphics, x + 26, y + hangY, 0);
                    graphics.setColor(99, 99, 99);
                    // Two adjacent lines in different greys draw the cord from the top edge down
                    // to the hanging sprite.
                    graphics.drawLine(x + 32, 0, x + 32, y + hangY);
                    graphics.setColor(148, 148, 148);
                    graphics.drawLine(x + 33, 0, x + 33, y + hangY);
                    return;
                }
            case 308:
                drawHeader(graphics, x, auxX, 54, 69);
                return;
            case 309:
                drawDetails(graphics, value, x, y);
                break;
            case 310:
                backTileX[0] = 0;
                backTileY[0] = 0;
                backTileDepth[0] = 0;
                frontTileX[0] = 0;
                frontTileY[0] = 96;
                frontTileSlots[0] = -1;
                for (int index = 0; index < stage4Markers.length; index++) {
                    activeMarkers[index] = stage4Markers[index];
                }
                if (!config.isHard()) {
                    // Non-standard layouts negate entry 0 of the copy, leaving stage4Markers itself
                    // unchanged for the next reset.
                    activeMarkers[0] = (short) -activeMarkers[0];
                }
                activeObjects = stage4Objects;
                dropScript = stage4Script;
                slotCount = 24;
                dropY = 8;
                groundLineY = 88;
                fallEndY = groundLineY + 5;
                pathSpanX = 32;
                fallSpeed = 20;
                firstColumnX = 41;
                columnSpacing = 4;
                dropReach = 5;
                return;
            case 311:
                backgroundImage = Image.createImage(CacheUtil.getCachedArray(20)[0].width, CacheUtil.getCachedArray(20)[0].height);
                tileGradient(backgroundImage, true, 0, 1, 0, 1, 51, 165, 0, 206);
                CacheUtil.getCachedArray(20)[0].draw(backgroundImage.getGraphics(), 0, 0, 0);
                CacheUtil.markForRelease(20);
                if (!config.isHard()) {
                    CacheUtil.getCachedArray(27)[0].draw(backgroundImage.getGraphics(), 64, 85, 0);
                    CacheUtil.markForRelease(27);
                    return;
                }
                break;
            default:
                break;
        }
    }

    private void handleStage5(Graphics graphics, int event, int value, int auxX, int auxY, int x, int y) {
        switch (event) {
            case 301:
                {
                    CacheUtil.resetCounters();
                    setSlot(20, 52224);
                    loadSprites();
                    setSlot(14, 52225);
                    loadStageData(5);
                    return;
                }
            case 302:
                backTileX = new int[1];
                backTileY = new int[1];
                backTileDepth = new int[1];
                backTileSlots = new byte[1];
                backTileSlots[0] = -1;
                frontTileSlots = new byte[1];
                frontTileX = new int[1];
                frontTileY = new int[1];
                frontTileDepth = new int[1];
                handleStage5(graphics, 310, value, auxX, auxY, x, y);
                return;
            case 303:
                {
                    stage5Markers = null;
                    stage5Objects = null;
                    backgroundImage = null;
                    releaseSprites();
                    CacheUtil.markForRelease(14);
                    CacheUtil.markForRelease(20);
                    return;
                }
            case 304:
                return;
            case 305:
                paintTiles(graphics, x + auxX, y + auxY, value);
                return;
            case 306:
                paintWater(graphics, 0, x, y, value);
                return;
            case 307:
                return;
            case 308:
                drawHeader(graphics, x, auxX, 9, 24);
                return;
            case 309:
                {
                    int hudX = x + 111;
                    int hudY = y + 14;
                    // value sets how much of the status shows: 0 the icon, 1 or more the counter,
                    // 3 or more the timer.
                    if (value >= 0) {
                        drawCommonIcon(graphics, 3, hudX << 8, hudY << 8);
                    }
                    if (value >= 1) {
                        drawBufferSprites(graphics, clearBuffer().append(':'), hudX + 4, hudY - 5, 1);
                        drawBufferSprites(graphics, clearBuffer().append(hitCount), hudX + 6, hudY - 5, 1);
                    }
                    if (value >= 3) {
                        // remaining seconds of the 90 second limit
                        int seconds = (90000 - auxX) / 1000;
                        if (auxY != 0) {
                            seconds = (90000 - finishTime) / 1000;
                        }
                        if (seconds < 0) {
                            seconds = 0;
                        }
                        // This prints minutes:tens:units, so auxX 30500 leaves 59 seconds and
                        // shows 0:59.
                        drawBufferSprites(graphics, clearBuffer().append(seconds / 60).append(':').append(seconds % 60 / 10 % 10).append(seconds % 60 % 10),
                                hudX - 1, hudY + 2, 2);
                    }
                    break;
                }
            case 310:
                backTileX[0] = 0;
                backTileY[0] = 0;
                backTileDepth[0] = 0;
                frontTileX[0] = 0;
                frontTileY[0] = 96;
                frontTileSlots[0] = -1;
                // Stage 5 shares stage5Markers instead of copying it, so any write through activeMarkers
                // also changes stage5Markers.
                activeMarkers = stage5Markers;
                activeObjects = stage5Objects;
                dropScript = null;
                slotCount = 24;
                dropY = 8;
                groundLineY = 88;
                fallEndY = groundLineY + 5;
                pathSpanX = 32;
                fallSpeed = 20;
                firstColumnX = 41;
                columnSpacing = 4;
                dropReach = 5;
                // The seed depends only on the stage counter, so the same counter replays the same
                // random sequence. A counter of 3 seeds 4487440.
                random.setSeed(4487140 + 100 * config.data[1]);
                return;
            case 311:
                backgroundImage = Image.createImage(CacheUtil.getCachedArray(20)[0].width, CacheUtil.getCachedArray(20)[0].height);
                tileGradient(backgroundImage, true, 0, 2, 2, 255, 38, 255, 246, 202);
                tileGradientBand(backgroundImage, false, 39, 248, 139, 122, 90, 139, 9, 8);
                CacheUtil.getCachedArray(20)[0].draw(backgroundImage.getGraphics(), 0, 0, 0);
                CacheUtil.markForRelease(20);
                return;
            default:
                break;
        }
    }

    private void loadStageData(int stage) {
        switch (stage) {
            case 1:
                stage1Markers = readShorts(62466);
                stage1Objects = readShorts(62467);
                stage1Script = readByteGrid(62465);
                stage1ScatterOffsets = readBytes(62464);
                break;
            case 2:
                stage2Markers = readShorts(22530);
                stage2Objects = readShorts(22531);
                stage2SlotLayout = readShorts(22528);
                stage2Script = readByteGrid(22529);
                propOffsetsY = readBytes(22532);
                break;
            case 3:
                stage3Script = readByteGrid(32770);
                stage3Markers = readShorts(32771);
                kind13Path0 = readShortGrid(32768);
                kind13Path1 = readShortGrid(32769);
                break;
            case 4:
                stage4Markers = readShorts(43009);
                stage4Objects = readShorts(43010);
                stage4Script = readByteGrid(43008);
                break;
            case 5:
                stage5Markers = readShorts(53248);
                stage5Objects = readShorts(53249);
                break;
            default:
                break;
        }
        controller.unload();
    }

    private byte[] readBytes(int resourceId) {
        return controller.readBytes(resourceId);
    }

    // Grid resources start with the row length; the rest of the stream holds the rows.
    private byte[][] readByteGrid(int resourceId) {
        DataInputStream stream = controller.openStream(resourceId);
        byte[][] grid = null;
        try {
            int rowLength = stream.readInt();
            int rows;
            // The row-length header must be positive, or this divides by zero. Whole rows come
            // from the bytes still available, and a shorter tail is never read. With 8 per row and
            // 100 bytes left, this gives 12 rows and skips 4 bytes.
            grid = new byte[rows = stream.available() / rowLength][rowLength];
            for (int row = 0; row < rows; row++) {
                for (int column = 0; column < rowLength; column++) {
                    grid[row][column] = stream.readByte();
                }
            }
        } catch (IOException e) {
            controller.notifyState(3);
        }
        return grid;
    }

    private int[][] readIntGrid(int resourceId) {
        DataInputStream stream = controller.openStream(resourceId);
        int[][] grid = null;
        try {
            int rowLength = stream.readInt();
            int rows;
            // Each cell takes 4 bytes, so 96 bytes with 3 per row give 8 rows.
            grid = new int[rows = stream.available() / 4 / rowLength][rowLength];
            for (int row = 0; row < rows; row++) {
                for (int column = 0; column < rowLength; column++) {
                    grid[row][column] = stream.readInt();
                }
            }
        } catch (IOException e) {
            controller.notifyState(3);
        }
        return grid;
    }

    private short[] readShorts(int resourceId) {
        DataInputStream stream = controller.openStream(resourceId);
        short[] values = null;
        try {
            // There is no header here. Each value takes 2 bytes, so 11 bytes give 5 shorts and the
            // odd byte is left unread.
            values = new short[stream.available() / 2];
            for (int index = 0; index < values.length; index++) {
                values[index] = stream.readShort();
            }
        } catch (IOException e) {
            controller.notifyState(3);
        }
        return values;
    }

    private short[][] readShortGrid(int resourceId) {
        DataInputStream stream = controller.openStream(resourceId);
        short[][] grid = null;
        try {
            int rowLength = stream.readInt();
            int rows;
            // Each cell takes 2 bytes, so 320 bytes with 16 per row give 10 rows.
            grid = new short[rows = stream.available() / 2 / rowLength][rowLength];
            for (int row = 0; row < rows; row++) {
                for (int column = 0; column < rowLength; column++) {
                    grid[row][column] = stream.readShort();
                }
            }
        } catch (IOException e) {
            controller.notifyState(3);
        }
        return grid;
    }

}
