import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Runs the in-game screen states. The first state loads the level tables that the later states
 * index into.
 */
public final class GameScreen2 implements AppConstants {
  private short[] lineTable;
  
  private short[] columnOffsets;
  
  private short[] bgTiles;
  
  private short[] amplitudeTable;
  
  private short[] armFrames;
  
  private short[] extraFrames;
  
  private short[] frameOffsetsY;
  
  private short[] dxTable;
  
  private short[] dyTable;
  
  private byte[] heightTable;
  
  private byte[] frameIndexA;
  
  private byte[] baseOffsets;
  
  private byte[] flagBytes;
  
  private byte[] fallBytes;
  
  private byte[] leftFrames;
  
  private byte[] mapDataF;
  
  private byte[] frameIdsA;
  
  private byte[] frameIdsB;
  
  private byte[] mapDataI;
  
  private byte[] mapDataJ;
  
  private byte[] frameIdsC;
  
  private byte[] frameIdsD;
  
  private byte[] mapDataM;
  
  private byte[] mapDataN;
  
  private byte[] mapDataO;
  
  private byte[] flags;
  
  private byte[] frameLeft;
  
  private byte[] mapDataR;
  
  private byte[] mapDataS;
  
  private byte[] frameRight;
  
  private short[] heightTable2;
  
  private short[] shortTableB;
  
  private short[] jumpTable;
  
  private byte[] byteTableA;
  
  private byte[] byteTableB;
  
  private byte[][] byteGrid;
  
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
  
  private int[][] pathTable;
  
  private final StringBuffer textBuffer = new StringBuffer(15);
  
  private InputState keyState;
  
  private ItemFlags config;
  
  private Random random;
  
  private boolean flagPending;
  
  /**
   * View size in pixels, used for the curtain wipe and the actor's entry point.
   */
  private int viewWidth = 128;
  
  private int viewHeight = 128;
  
  /**
   * The current screen state. It starts at 1, loading.
   */
  private int frameStep = 1;
  
  /**
   * hitCount is zeroed again before the sprites are drawn in intro phases 4 and 5.
   */
  private int hitCount;
  
  boolean active;
  
  private int shakeOffset;
  
  private int originX;
  
  private int originY;
  
  private static int lastResult;
  
  /**
   * Milliseconds in the current state, summed from tick deltas.
   */
  private int elapsed;
  
  /**
   * Paints in the current state, for the frame rate overlay.
   */
  private int timer;
  
  CounterArray stats = null;
  
  /**
   * Loading step, reset on enter and advanced once per tick.
   */
  private int step;
  
  private boolean transition;
  
  private boolean introPlayed = false;
  
  private boolean endPlayed = false;
  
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
  
  private int phase = 1;
  
  private boolean active2;
  
  private byte[] activeFrames = null;
  
  private int mode;
  
  private int nextMode;
  
  private boolean pendingTransition = false;
  
  private byte[][] frames2;
  
  private int cooldown;
  
  private boolean ended;
  
  private int spriteCount = 0;
  
  private int drawX;
  
  private int drawY;
  
  private boolean cleared;
  
  private boolean bonusActive = false;
  
  private boolean firedFlag;
  
  private int slotCount;
  
  private int baseSpeed;
  
  private int baseX;
  
  private int cellWidth;
  
  private int depthStepA;
  
  private int depthStepB;
  
  /**
   * Written by findNthObject in pixels and shifted by the caller before use.
   */
  private int posX;
  
  private int posY;
  
  private PopeyeCanvas controller = null;
  
  /**
   * Dispatches a paint (504), leave (506), enter (507) or tick (509) event to the
   * current screen state and switches state when the handler returns a new one.
   */
  private int processEvent(Graphics graphics, int event, int delta) {
    // Paints count frames for the overlay, ticks add delta to the state clock, and enter resets
    // both.
    switch (event) {
      case 504:
        timer++;
        break;
      case 507:
        this.elapsed = 0;
        timer = 0;
        break;
      case 509:
        this.elapsed += delta;
        break;
      default:
        break;
    }
    int result = 0;
    switch (frameStep) {
      case 1: {
        // loading, one step per tick
        int next = 0;
        switch (event) {
          case 504:
            drawLocalizedBar(graphics, controller, originX, viewWidth, viewHeight, 0, 31, false);
            break;
          case 507:
            step = 0;
            break;
          case 509:
            // One loading step runs per tick, so the bar can repaint between steps. step keeps
            // rising after the default case, but by then the state has changed.
            switch (step) {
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
                ScoreTable.finishGame();
                break;
              case 3:
                columnOffsets = readShortArray(63504);
                lineTable = readShortArray(63516);
                extraFrames = readShortArray(63524);
                frameOffsetsY = readShortArray(63525);
                dxTable = readShortArray(63526);
                dyTable = readShortArray(63527);
                heightTable = readBytes(63521);
                frameIndexA = readBytes(63522);
                baseOffsets = readBytes(63523);
                flagBytes = readBytes(63520);
                fallBytes = readBytes(63519);
                leftFrames = readBytes(63517);
                mapDataF = readBytes(63518);
                frameIdsA = readBytes(63530);
                frameIdsB = readBytes(63529);
                mapDataI = readBytes(63531);
                mapDataJ = readBytes(63532);
                frameIdsC = readBytes(63534);
                frameIdsD = readBytes(63533);
                mapDataM = readBytes(63535);
                mapDataN = readBytes(63536);
                mapDataO = readBytes(63514);
                flags = readBytes(63515);
                frameLeft = readBytes(63513);
                mapDataR = readBytes(63511);
                mapDataS = readBytes(63512);
                frameRight = readBytes(63510);
                heightTable2 = readShortArray(63506);
                byteTableB = readBytes(63505);
                shortTableB = readShortArray(63508);
                byteTableA = readBytes(63507);
                jumpTable = readShortArray(63509);
                pixelMapA = readShortMatrix(63492);
                shortGridB = readShortMatrix(63493);
                frames = readShortMatrix(63494);
                pixelMapB = readShortMatrix(63495);
                altTileSizes = readShortMatrix(63496);
                shortGridF = readShortMatrix(63497);
                shortGridG = readShortMatrix(63498);
                shortGridH = readShortMatrix(63499);
                shortGridI = readShortMatrix(63500);
                shortGridJ = readShortMatrix(63501);
                shortGridK = readShortMatrix(63502);
                shortGridL = readShortMatrix(63503);
                shortGridN = readShortMatrix(63489);
                shortGridM = readShortMatrix(63488);
                shortGridP = readShortMatrix(63491);
                shortGridO = readShortMatrix(63490);
                pathTable = readIntMatrix(63528);
                ((GameScreen) controller).unload();
                break;
              case 4:
                CacheUtil.collectGarbage();
                break;
              case 5: {
                boolean showMessage = false;
                releaseAll();
                // The message is held until the stats and layers are set up, then shown at the end
                // of this step.
                if (flagPending && !takeFlag()) {
                  showMessage = true;
                }
                if (!config.isVisible()) {
                  stats.set(0, spriteIndexFor(config.getCount()));
                  stats.set(1, config.getCount());
                } else {
                  stats.set(0, config.getIndex());
                  stats.set(1, countForIndex(config.getIndex()));
                }
                stats.set(2, 0);
                if (!config.isActive()) {
                  stats.set(3, 4);
                } else {
                  stats.set(3, 2);
                }
                stats.set(4, config.isActive() ? 0 : 1);
                stats.set(5, config.isVisible() ? 1 : 0);
                stats.set(7, config.getIndex());
                phase = phaseFor(stats.get(1));
                paintLayer(null, 301, 0, 0, 0, originX, originY);
                active = false;
                if (showMessage) {
                  controller.showDefaultMessage();
                }
                break;
              }
              default:
                // Step 6 is the first step past the last case, and it hands over to cache loading.
                next = 2;
                beginLoading();
                break;
            }
            step++;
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
                CacheUtil.loadedCount + CacheUtil.progressOffset, CacheUtil.totalCount + 1, false);
            break;
          case 507:
            releaseAll();
            CacheUtil.releaseDirty();
            break;
          case 509:
            if (CacheUtil.isReady(controller)) {
              CacheUtil.resetCounters();
              // lastResult is static. While it is 0 this state stays put after the cache is ready.
              next = lastResult;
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
        int time = this.elapsed;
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
                    SoundManager.vibrate2(250);
                  }
                  introPlayed = true;
                  // flagBytes is indexed 0 to 23 for frames 482 to 505, so it needs 24 entries.
                  // The same value shifts the background and the shakeOffset used by the title
                  // below.
                  shake = flagBytes[frame - 482];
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
                    drawTitle(graphics, 2, (originX << 8) + posX + 2048, (originY << 8) + posY - 2048);
                  } else if (active2 && findNthObject(412, 0) >= 0) {
                    drawTitle(graphics, 2, (originX << 8) + posX << 8,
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
                    // extraFrames must hold at least 11 entries and frameOffsetsY at least 7,
                    // since both are indexed from each window's start frame.
                    actor.drawFrame(graphics, 18, targetX, actorY - extraFrames[frame - 323], true);
                  } else if (frame >= 346 && frame < 353) {
                    actor.drawFrame(graphics, 18, targetX, actorY - frameOffsetsY[frame - 346], true);
                  } else if (frame >= 355 && frame < 366) {
                    actor.drawFrame(graphics, 18, targetX, actorY - extraFrames[frame - 355], true);
                  } else if (frame >= 376 && frame < 383) {
                    actor.drawFrame(graphics, 18, targetX, actorY - frameOffsetsY[frame - 376], true);
                  } else if (frame >= 387 && frame < 398) {
                    actor.drawFrame(graphics, 18, targetX, actorY - extraFrames[frame - 387], true);
                  } else if (frame >= 408 && frame < 415) {
                    actor.drawFrame(graphics, 18, targetX, actorY - frameOffsetsY[frame - 408], true);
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
                    tempSprite.worldX = posX;
                    tempSprite.worldY = posY;
                    drawItem(graphics, tempSprite, 0, 0);
                  } else if (frame < 434) {
                    drawTitle(graphics, 1, (originX << 8) + posX, (originY << 8) + posY);
                  }
                }
                paintLayer(graphics, 309, frame - 514, time, 0, originX, originY);
                paintLayer(graphics, 308, 0, stats.get(2), ScoreTable.getCurrentScore(), originX, originY);
                findNthObject(403, 0);
                posX <<= 8;
                posY <<= 8;
                if (frame >= 269) {
                  if (frame < 277) {
                    tempSprite.worldX = posX - 1536;
                    tempSprite.worldY = posY - 3584;
                    tempSprite.state = 0;
                    tempSprite.phase = 0;
                    drawItem(graphics, tempSprite, 0, 0);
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
                    tempSprite.worldX = drawX;
                    tempSprite.worldY = drawY;
                    tempSprite.state = angle;
                    tempSprite.phase = 0;
                    drawItem(graphics, tempSprite, 0, 0);
                  } else if (frame < 300) {
                    tempSprite.worldX = posX - 2176;
                    tempSprite.worldY = posY - 3584;
                    tempSprite.state = 0;
                    tempSprite.phase = 0;
                    tempSprite.flipped = false;
                    drawItem(graphics, tempSprite, 0, 0);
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
                  drawMenuItem(graphics, frame, 46, config.getX(), config.getY());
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
                paintLayer(graphics, 308, 0, stats.get(2), ScoreTable.getCurrentScore(), originX, originY);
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
                  drawMenuItem(graphics, frame, 46, config.getX(), config.getY());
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
                paintLayer(graphics, 308, 0, stats.get(2), ScoreTable.getCurrentScore(), originX, originY);
                if (frame >= 105) {
                  if (frame < 172) {
                    drawTitle(graphics, 15, (originX << 8) + 4928, (originY << 8) + 9051);
                  } else if (frame >= 189) {
                    if (frame < 238) {
                      drawTitle(graphics, 15, (originX << 8) + 14144, (originY << 8) + 5705);
                    } else if (frame < 291) {
                      drawTitle(graphics, 15, (originX << 8) + 20480, (originY << 8) + 5705);
                    } else if (frame < 330) {
                      drawTitle(graphics, 15, (originX << 8) + 27008, (originY << 8) + 4608);
                    }
                  }
                }
                if (frame < 460) {
                  drawMenuItem(graphics, frame, 46, config.getX(), config.getY());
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
                paintLayer(graphics, 308, 0, stats.get(2), ScoreTable.getCurrentScore(), originX, originY);
                if (frame < 198) {
                  drawMenuItem(graphics, frame, 46, config.getX(), config.getY());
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
                paintLayer(graphics, 308, 0, stats.get(2), ScoreTable.getCurrentScore(), originX, originY);
                if (frame < 160) {
                  drawMenuItem(graphics, frame, 46, config.getX(), config.getY());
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
              firedFlag = false;
              startLevel(time);
              next = 5;
            }
            break;
          }
          case 506:
            ((GameScreen) controller).unload();
            break;
          case 507:
            active2 = true;
            bonusActive = false;
            cleared = false;
            hitCount = 0;
            spriteCount = 0;
            playerSprite.resetState();
            actor.resetState();
            boatSprite.resetState();
            // The indicator and cursor are reset only when config is visible.
            if (config.isVisible()) {
              directionIndicator.resetState();
              cursor.resetState();
            }
            setReversed(false);
            ended = false;
            introPlayed = false;
            endPlayed = false;
            // Slots 0 and 1 of stats are copied into config before the layers below are painted.
            config.data[1] = stats.get(0);
            config.data[2] = stats.get(1);
            paintLayer(null, 302, 0, 0, 0, originX, originY);
            paintLayer(null, 311, 0, 0, 0, originX, originY);
            CacheUtil.releaseDirty();
            // These are per-hundredth steps in 1/256 px. For example, cellWidth 20 gives 5120 /
            // 100 = 51. Shift binds looser than -, so the second uses (baseX - baseSpeed) << 8.
            depthStepA = (cellWidth << 8) / 100;
            depthStepB = (baseX - baseSpeed << 8) / 100;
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
            if (keyState.isHeld(25165824)) {
              controller.showScreen(3, 0);
            }
            // transition is set by the paint once frame passes sceneEnd, and it is acted on here
            // on the next tick.
            if (transition) {
              firedFlag = false;
              startLevel(time);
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
        int time = this.elapsed;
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
            // The boat, the actor and the status are drawn only when frames2 exists.
            if (frames2 != null) {
              if (frame >= 60) {
                boatSprite.flipped = true;
                boatSprite.state = 5;
                paintStatus(graphics);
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
            drawMenuItem(graphics, frame, 55, stats.get(0), stats.get(1));
            paintLayer(graphics, 308, 0, stats.get(2), ScoreTable.getCurrentScore(), originX, originY);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            break;
          }
          case 506:
            ((GameScreen) controller).unload();
            break;
          case 507:
            InfoPanel.setRightSlot(51);
            paintLayer(null, 310, 0, 0, 0, originX, originY);
            depthStepA = (cellWidth << 8) / 100;
            depthStepB = (baseX - baseSpeed << 8) / 100;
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
            if (bonusActive && phase == 3) {
              findNthObject(419, 0);
              addSprite(time, posX << 8, posY << 8, 7, 0, 15);
            }
            break;
          case 509:
            if ((time - 500) * 60 / 1000 > 124) {
              active2 = false;
              firedFlag = false;
              startLevel(time);
              next = 5;
            }
            // The screen key is ignored on the tick this state hands over to gameplay.
            if (next == 0 && keyState.isHeld(25165824)) {
              controller.showScreen(3, 0);
            }
            break;
          default:
            break;
        }
        result = next;
        break;
      }
      case 5:
        result = updateGameplay(graphics, event, delta, this.elapsed);
        break;
      case 6:
        result = updateInterlude(graphics, event, this.elapsed);
        break;
      case 7: {
        // level completed scene
        int time = this.elapsed;
        int endTime = 5000;
        int next;
        switch (event) {
          case 504:
            // activeFrames is cleared on every paint of this state.
            activeFrames = null;
            paintLevelEnd(graphics, time);
            next = 0;
            break;
          case 506:
            ((GameScreen) controller).unload();
            next = 0;
            break;
          case 507:
            InfoPanel.setRightSlot(51);
            setLocked(true);
            cooldown = -1;
            setReversed(false);
            ended = false;
            // findNthObject returns a negative value when the object is missing. In that case the
            // boat keeps its x.
            if (findNthObject(406, 0) >= 0) {
              boatSprite.worldX = posX << 8;
            }
            boatSprite.state = 5;
            boatSprite.flipped = true;
            playerSprite.baseY = playerSprite.worldY;
            downHeld = false;
            flagC = false;
            flagB = false;
            flagA = false;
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
                  playerSprite.worldY = playerSprite.baseY = posY << 8;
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
                  playerSprite.worldY = playerSprite.baseY - (rung * 3 << 8);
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
            // visibility, phase completion and the bonus. Both branches set pendingTransition and
            // move to state 8.
            if (time > endTime) {
              if (config.isVisible()) {
                if (stats.get(0) >= 15) {
                  finishCampaign();
                  mode = 10;
                } else if (!isPhaseComplete(phaseFor(stats.get(1) + 1))) {
                  if (isPhaseComplete(phase)) {
                    mode = 9;
                  } else {
                    beginLoading();
                    mode = 2;
                  }
                } else {
                  beginLoading();
                  mode = 2;
                  if (!bonusActive) {
                    mode = 9;
                  }
                }
                nextMode = 9;
              }
              if (!config.isVisible()) {
                if (stats.get(0) >= 15) {
                  finishCampaign();
                  mode = 12;
                } else {
                  beginLoading();
                  mode = 2;
                }
                nextMode = 12;
              }
              pendingTransition = true;
              next = 8;
              break;
            }
            if (keyState.isHeld(25165824)) {
              controller.showScreen(3, 0);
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
        result = updateLevelChange(graphics, event, this.elapsed);
        break;
      case 9:
        result = updateBonusScreen(graphics, event);
        break;
      case 10:
        result = updateEnding(graphics, event, true);
        break;
      case 11:
        result = updateEnding(graphics, event, false);
        break;
      case 12:
        result = updateFinale(graphics, event, this.elapsed, true);
        break;
      case 13:
        result = updateFinale(graphics, event, this.elapsed, false);
        break;
      default:
        break;
    }
    // Leave must reach the old state and enter the new one, so the order is 506, then the
    // frameStep change, then 507. These nested calls pass a null Graphics, so leave and enter
    // handlers must never draw. The nested 507 also zeroes elapsed and timer, so every state's
    // clock starts at 0.
    int nextState = result;
    if (nextState > 0) {
      InfoPanel.setRightSlot(-1);
      InfoPanel.setLeftSlot(-1);
      // The return value of these nested calls is dropped, so a leave or enter handler cannot
      // chain to yet another state.
      processEvent((Graphics) null, 506, 0);
      frameStep = nextState;
      processEvent((Graphics) null, 507, 0);
    }
    // frame rate overlay
    if (event == 504 && (controller.cheatFlags & 0x40) != 0) {
      int fps;
      if (this.elapsed > 0) {
        fps = timer * 1000 / this.elapsed;
      } else {
        fps = 0;
      }
      ((GameScreen) controller).selectFont(0);
      // 16777215 is 0xFFFFFF, white.
      graphics.setColor(16777215);
      ((GameScreen) controller).drawText(graphics, Integer.toString(fps), 64, 64, 65);
    }
    return result;
  }
}
