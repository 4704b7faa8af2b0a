import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen2
  implements sFlags_vs {

  private ItemFlags config;
  private int hitCount;
  boolean limitReached;
  private short[] columnOffsets;
  private byte[] flags;
  private short[] defaultFrames;
  private short[] bgTiles;
  private byte[][] altTileMap;
  private short[][] pixelMapA;
  private short[][] altTileSizes;
  private short[] amplitudeTable;
  private byte[][] byteGridB;
  private byte[][] byteGridC;
  private short[] armFrames;
  private int originX;
  private int originY;
  private int viewWidth = 128;
  private PopeyeCanvas controller = null;
  private int viewHeight = 128;
  private int phase = 1;
  private int screenType = 0;
  private Image backgroundImage;
  private Image backBuffer;
  private int nextMode;
  private int mode;
  private boolean flagPending;
  private static int frameCounter;
  private boolean pendingTransition = false;
  private boolean stepPending;
  private Sprite playerSprite;
  private boolean disabled;
  CounterArray stats = null;
  private Sprite actor;
  private InputState keyState;
  private int spriteCount = 0;
  private Sprite[] sprites = null;
  private boolean bonusActive = false;

  private int updateState(Graphics graphics, int state, int dt) {
      switch (state) {
          case 504:
              paintOverlay(graphics, dt + 999999, screenType != 4 ? 1 : 0, true);
              graphics.setColor(0x000000);
              // The curtain grows one row per two time units, e.g. dt 100 covers 50 rows, and
              // stops at viewHeight.
              int i4 = dt >> 1;
              // black curtain sliding down as the timer grows
              graphics.fillRect(originX, 0, viewWidth, i4 <= viewHeight ? i4 : viewHeight);
              return 0;
          case 507:
              InfoPanel.setRightSlot(51);
              return 0;
          case 509:
              // Subtraction binds before the shift, so this is (dt - 500) / 2; with viewHeight 128
              // it passes the height only from dt 758.
              int i2 = dt - 500 >> 1;
              int i3 = dt >> 1;

              if (i3 > viewHeight)
                  InfoPanel.setRightSlot(-1);

              if (i2 > viewHeight) {
                  if (mode == 2 || mode == 9 || mode == 10 || mode == 11 || mode == 12 || mode == 13)
                      paintLayer(null, 303, 0, 0, 0, originX, originY);

                  if (pendingTransition) {
                      // Cleared first so the bookkeeping below runs once per transition, although
                      // this branch is reached again on later calls.
                      pendingTransition = false;
                      stats.increment(1);
                      // Outside visible mode counts[1] is held at 46, and reaching 47 ends the
                      // run.
                      if (!config.isVisible() && stats.counts[1] >= 47) {
                          limitReached = true;
                          stats.counts[1] = 46;
                      }

                      // A stage whose state is 5 is stepped over unless the bonus is active.
                      // counts[0] is derived after this, so it reflects the skip.
                      if (config.isVisible() && 5 == stateFor(stats.counts[1]) && !bonusActive)
                          stats.increment(1);

                      stats.counts[0] = mapFrame(stats.counts[1]);
                      if (config.isVisible() && stats.counts[0] >= 15) {
                          limitReached = true;
                          stats.counts[0] = 14;
                      }

                      // Each mode keeps its own best: data[4] against data[6] here, and data[3]
                      // against data[5] below. A new best sets flagPending.
                      if (!config.isVisible()) {
                          config.data[4] = stats.counts[1];
                          if (config.data[4] > config.data[6]) {
                              config.setCounter(config.data[4]);
                              flagPending = true;
                          }
                      } else {
                          config.data[3] = stats.counts[0];
                          if (config.data[3] > config.data[5]) {
                              config.data[5] = config.data[3];
                              flagPending = true;
                          }
                      }

                      phase = stateFor(stats.counts[1]);
                      hitCount = 0;
                      if (limitReached && flagPending) {
                          if (!takeFlag()) controller.showDefaultMessage();
                          advanceStage();
                      } else if (limitReached)
                          advanceStage();
                      else if (flagPending)
                          if (!takeFlag()) controller.showDefaultMessage();

                      // Only a finished run switches to nextMode. Otherwise the earlier mode
                      // carries on.
                      if (limitReached) mode = nextMode;
                  }

                  if (mode == 2)
                      paintLayer(null, 301, 0, 0, 0, originX, originY);

                  // Modes 9 to 13 restart and resume as mode 2, with the former mode kept in
                  // frameCounter.
                  if (mode == 9 || mode == 10 || mode == 11 || mode == 12 || mode == 13) {
                      restart();
                      frameCounter = mode;
                      mode = 2;
                  }

                  CacheUtil.releaseDirty();
                  return mode;
              }
              // Keys act only while the first sweep is still on screen.
              if (i3 <= viewHeight && keyState.isHeld(0x1800000))
                  controller.requestState(3, 0);
              return 0;

          default:
              return 0;

      }
  }

    private int paintPhase(Graphics graphics, int state) {

        switch (state) {
            case 504:
                // Anchor 3 is HCENTER | VCENTER, which centres the preview on a 128 by 128 view.
                if (backBuffer != null)
                    graphics.drawImage(backBuffer, 64, 64, 3);
                return 0;

            case 506:
                ((GameScreen) controller).unload();
                return 0;

            case 507:
                backBuffer = createPreview();
                controller.requestState(9, 0);
                return 0;

            case 509:
                if (keyState.isHeld(0x600400)) {
                    int next;
                    if (!limitReached) {
                        backBuffer = null;
                        paintLayer(null, 301, 0, 0, 0, originX, originY);
                        frameCounter = 3;
                        next = 2;
                    } else {
                        next = 10;
                    }
                    // Copied whether or not the limit was reached.
                    stats.counts[18] = stats.counts[2];
                    if (!limitReached)
                        controller.requestState(2, 0);
                    return next;
                }
                return 0;

            default:
                return 0;

        }
    }

    private int paintAction(Graphics graphics, int action, boolean flag) {
        switch (action) {
            case 504:
                if (backBuffer != null)
                    graphics.drawImage(backBuffer, 64, 64, 3);
                return 0;

            case 506:
                ((GameScreen) controller).unload();
                return 0;

            case 507:
                if (backBuffer == null)
                    backBuffer = createPreview();
                controller.requestState(9, flag ? 1 : 4);
                return 0;

            case 509:
                // There is no break, so after the request this falls into default and returns 0.
                if (keyState.isHeld(0x1600400))
                    controller.requestState(1, 0);

            default:
                return 0;

        }
    }

    private int paintOverlay(Graphics graphics, int action, int paintSkipped, boolean continueGame) {

        switch (action) {

            case 504:
                graphics.setColor(0);
                graphics.fillRect(originX, 0, viewWidth, viewHeight);
                return 0;

            case 506:
                backBuffer = null;
                ((GameScreen) controller).unload();
                return 0;

            case 507:
                controller.requestState(9, continueGame ? 2 : 3);
                return 0;

            case 509:
                if (paintSkipped > 4500) controller.requestState(1, 0);

            default:
                return 0;

        }
    }
    private void spawnTrack(int type, int worldX, int worldY, boolean flipped) {
        if (disabled) return;
        // World coordinates carry 8 fractional bits, so 1024 is 4 pixels. The track starts 4
        // pixels ahead of the actor in its facing direction.
        if (flipped)
            worldX -= 1024;
        else
            worldX += 1024;

        addSprite(type, worldX, worldY - 853, 0, 0, (byte) (flipped ? 4 : 5));
        // The box is set on the sprite that addSprite just placed at spriteCount - 1.
        sprites[spriteCount - 1].boxLeft = -10;
        sprites[spriteCount - 1].boxRight = -1;
        sprites[spriteCount - 1].boxTop = -4;
        sprites[spriteCount - 1].boxBottom = 1;
    }
    private int decideState(int state) {

        if (disabled) return actor.phase;

        // counts[0] must reach 6, or 4 when visible and active, before the actor may leave its
        // phase. No minimum applies when active but not visible.
        if (config.isVisible() && !config.isActive() && stats.counts[0] < 6)
            return actor.phase;

        if (config.isVisible() && config.isActive() && stats.counts[0] < 4)
            return actor.phase;

        if (!config.isVisible() && !config.isActive() && stats.counts[0] < 6)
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
                spawnTrack(state, actor.worldX, actor.worldY, actor.flipped);
                return 21;
            }
        }

        return actor.phase;
    }

    private boolean isAttackState() {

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

    private void beginAttack() {

        // Ignored during an attack or stun, so an attack never restarts midway.
        if (!isAttackState() && !isStunned()) {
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

            actor.animFrame = -1;
            actor.speedX = 0;
            actor.posX = actor.worldX;
            // Lifts the actor 8 pixels and makes that the new anchor position.
            actor.posY = actor.worldY -= 2048;
            actor.state = 15;
            stats.increment(20);
            stepPending = false;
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



}
