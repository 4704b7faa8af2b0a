import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds the state of two stages, each driven by numbered events in handleState and handlePhase.
 * The public preview methods run these events with renderMode 3 and restore the mode afterwards.
 */
public final class GameScreen2 implements EnvelopeTables {

    private short[] baseShorts;
    private short[] defaultFrames;
    private short[] altFrames;
    private byte[] scatterOffsets;
    private short[] bgTiles;
    private short[] bgAttributes;
    private short[] bgIndex;
    private short[] stageTiles3;
    private short[] stageAttributes3;
    private short[] stageIndex3;
    private short[] stageTiles4;
    private short[] stageAttributes4;
    private short[] stageIndex4;
    private short[] stageTiles5;
    private short[] stageAttributes5;
    private byte[] levelCodes;
    private byte[][] byteGrid;
    private byte[][] altTileMap;
    private short[][] shortGrids;
    private short[][] extraShortGrids;
    private GameConfig config;
    private byte[] menuCursor;
    private byte[] menuSlot;
    private Image backgroundImage;
    private int viewWidth = 128;
    private int viewHeight = 128;
    private int frameStep = 1;
    private int attackH;
    private int bodyOffY;
    private int bodyH;
    private int hitCount;
    private int originX;
    private int originY;
    Stats stats = null;
    private Sprite playerSprite;
    private Sprite boatSprite;
    private Sprite actor;
    private int renderMode = 1;
    private byte[][] frames2;
    private Sprite primarySprite;
    private Sprite secondarySprite;
    private int ceilingOffset;
    private int timerA;
    private int timerB;
    private boolean doneFlag;
    private boolean firedFlag;
    private int moveDelta;
    private Sprite backgroundSprite;
    private Sprite midgroundSprite;
    private Sprite foregroundSprite;
    private int scrollOffset = 0;
    private int baseY = 0;
    private int heightDirection = 0;
    private long lastTick2;
    private int firstLandTime;
    private int speedLevel = 4;
    private short[] cellRowShorts = null;
    private short[] cellIndex = null;
    private int[] drawX2 = null;
    private int[] drawY2 = null;
    private int[] drawDepth = null;
    private int[] auxA = null;
    private int[] auxB = null;
    private int[] auxC = null;
    private int slotCount;
    private int baseSpeed;
    private int baseX;
    private int endX;
    private int cellHeight;
    private int cellWidth;
    private int bandHeight;
    private int bandCount;
    private int bandStep;
    private int posX;
    private int posY;
    private Image previewImage;
    private boolean previewPending;

    public final void loadPreview() {
        // With a preview already built there is nothing to load, so only the counters are reset.
        if (previewImage != null) {
            CacheUtil.resetCounters();
            return;
        }
        // Release runs before load and init. renderMode 3 covers only the load and init.
        dispatch(null, 303, 0, 0, 0, originX, originY);
        int savedMode = renderMode;
        renderMode = 3;
        previewPending = true;
        dispatch(null, 301, 0, 0, 0, originX, originY);
        CacheUtil.loadSlots();
        dispatch(null, 302, 0, 0, 0, originX, originY);
        renderMode = savedMode;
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
        int savedMode = renderMode;
        renderMode = 3;
        // Renders into a fixed 128x128 image at origin (0, 16). The caller's origin and view
        // height are restored before the slot cache is touched.
        int savedOriginX = this.originX;
        int savedOriginY = this.originY;
        int savedViewHeight = this.viewHeight;
        this.originX = 0;
        this.originY = 16;
        this.viewHeight = 128;
        dispatch(null, 311, 0, 0, 0, this.originX, this.originY);
        dispatch(graphics, 305, 0, 0, 0, this.originX, this.originY);
        dispatch(graphics, 306, 0, 0, 0, this.originX, this.originY);
        // Release runs last, after both draw events.
        dispatch(graphics, 303, 0, 0, 0, this.originX, this.originY);
        this.originX = savedOriginX;
        this.originY = savedOriginY;
        this.viewHeight = savedViewHeight;
        CacheUtil.loadSlots();
        CacheUtil.freeReleased();
        System.gc();
        previewPending = false;
        renderMode = savedMode;
        return image;
    }

    // Stage event handler: 301 load, 302 init, 303 release, 304 update, 305-309 draw, 310 reset, 311 build background
    private void handleState(Graphics graphics, int code, int time, int x, int y, int ox, int oy) {
        switch (code) {
            case 301:
                CacheUtil.resetCounters();
                if (config.isVisible()) {
                setSlot(20, 11265);
                setSlot(21, 15361);

                } else {
                setSlot(20, 11264);
                setSlot(21, 15360);

                }
                loadSprites();
                setSlot(8, 23552);
                loadDataSet(1);
                setSlot(16, 11266);
                break;
            case 303:
                CacheUtil.markForRelease(20);
                CacheUtil.markForRelease(21);
                defaultFrames = altFrames = null;
                byteGrid = null;
                backgroundImage = null;
                preloadFrames();
                CacheUtil.markForRelease(8);
                CacheUtil.markForRelease(16);
                break;
            case 302:
                menuCursor = new byte[2];
                drawX2 = new int[2];
                drawY2 = new int[2];
                drawDepth = new int[2];
                // -1 marks an unused cursor. Otherwise a cursor holds 20 or 21, the same numbers
                // passed to setSlot.
                if (config.isVisible()) {
                    menuCursor[0] = -1;
                    menuCursor[1] = -1;
                } else {
                    menuCursor[0] = 20;
                    if (!config.isActive()) {
                        menuCursor[1] = 21;
                    } else {
                        menuCursor[1] = -1;
                    }
                }
                menuSlot = new byte[1];
                auxA = new int[1];
                auxB = new int[1];
                auxC = new int[1];
                // Sized from defaultFrames, so 301 must have loaded data before 302 runs. 303
                // clears defaultFrames.
                cellRowShorts = new short[defaultFrames.length];
                handleState(graphics, 310, time, x, y, ox, oy);
                break;
            case 304:
                int now304 = time;
                long dt304 = 0L;
                // A lastTick2 of -1 marks the first tick, which yields zero elapsed time. Gaps
                // that go backwards or exceed 500 ms also count as zero, as does every tick while
                // frameStep is not 5, so the timers hold still.
                if (lastTick2 < 0L) lastTick2 = now304;
                dt304 = now304 - lastTick2;
                if (dt304 < 0L) dt304 = 0L;
                if (dt304 > 500L) dt304 = 0L;
                if (frameStep != 5) dt304 = 0L;
                lastTick2 = now304;
                if (playerSprite.flipped
                        && timerA == -1
                        && playerSprite.state == 12
                        && playerSprite.collidesWithHit(secondarySprite)) {
                    timerA = 0;
                    updateCounter(30, 0, now304, secondarySprite.worldX, secondarySprite.worldY - 1024, (byte) 11);
                    stats.increment(15);
                }
                if (timerA != -1) {
                    // timerA is in ms, and times 60/1000 turns it into 1/60 s frames. Frames 0-17
                    // rise and frames 18-35 fall back (36 - n, capped at 17), so the offset is a
                    // triangle peaking at 17. At frame 36 (600 ms) it ends.
                    ceilingOffset = timerA * 60 / 1000;
                    if (ceilingOffset < 36) {
                        if (ceilingOffset >= 18) {
                            ceilingOffset = 36 - ceilingOffset;
                            // The fall starts once, on the first frame past the peak, and never
                            // after the stage is done.
                            if (timerB == -1 && !doneFlag) {
                                timerB = 0;
                            }
                        }
                        if (ceilingOffset > 17) ceilingOffset = 17;
                        // Scales the 0-17 step to the gap between the two sprites' edges in world
                        // units, so at the peak the secondary sprite is shifted by the whole gap.
                        ceilingOffset = ceilingOffset
                                * (primarySprite.worldX + (primarySprite.boxBottom << 8)
                                - (secondarySprite.worldX + (secondarySprite.boxRight << 8))) / 17;
                        timerA += dt304;
                    } else {
                        timerA = -1;
                        ceilingOffset = 0;
                    }
                }
                // Once done, the falling sprite keeps its last state and offset.
                if (doneFlag) {
                    break;
                }
                if (timerB != -1) {
                    // Falls 250 world units per 1/60 s frame. Example: timerB of 100 ms gives 6
                    // frames, so 1500 units.
                    moveDelta = timerB * 60 / 1000;
                    moveDelta *= 250;
                    // 23808 is the floor, and the sprite is clamped there with state 3. Once the
                    // unclamped drop overshoots it by more than 4000 units, the fall ends for
                    // good.
                    if (primarySprite.worldY + moveDelta > 23808) {
                        primarySprite.state = 3;
                        if ((long) 4000 < (long) (moveDelta - (23808 - primarySprite.worldY))) {
                            doneFlag = true;
                            timerB = -1;
                        }
                        moveDelta = 23808 - primarySprite.worldY;
                    } else {
                        primarySprite.state = 2;
                        // Checked only until firedFlag is set. That happens on the first frame the
                        // sprite passes the actor's top edge, in horizontal range or not, so each
                        // fall scores at most once.
                        if (!firedFlag
                                && primarySprite.worldY + moveDelta > actor.worldY + (actor.boxLeft << 8)) {
                            // The shift binds after the sum: (primary.boxBottom + actor.boxBottom)
                            // << 8.
                            int xRange = primarySprite.boxBottom + actor.boxBottom << 8;
                            if (primarySprite.worldX + xRange >= actor.worldX
                                    && primarySprite.worldX - xRange <= actor.worldX) {
                                if (!isAttackState() && !isStunned()) {
                                    doneFlag = true;
                                    actor.animFrame = -1;
                                    actor.speedX = 0;
                                    actor.posX = actor.worldX;
                                    actor.posY = actor.worldY;
                                    actor.state = 10;
                                    actor.flipped = !actor.flipped;
                                    actor.phase = 81;
                                }
                                // The score grows with depth: 1000, then 2000 below 14336, then
                                // 3000 below 18944.
                                int counterVal = 1000;
                                if (primarySprite.worldY + moveDelta > 14336) counterVal = 2000;
                                if (primarySprite.worldY + moveDelta > 18944) counterVal += 1000;
                                stats.increment(19);
                                updateCounter(counterVal, 1, now304, viewWidth << 7, 6656, (byte) 12);
                            }
                            firedFlag = true;
                        }
                    }
                    if (timerB != -1) {
                        timerB += dt304;
                    }
                } else {
                    primarySprite.state = 1;
                }
                break;
            case 305:
                paintTiles(graphics, ox + x, oy + y, time);
                break;
            case 306:
                if (time > 999999) {
                    drawIcon(graphics, 0, secondarySprite.worldX + ceilingOffset, secondarySprite.worldY);
                    if (!doneFlag) {
                        drawIcon(graphics, primarySprite.state, primarySprite.worldX,
                                primarySprite.worldY + moveDelta);
                    }
                }
                paintWater(graphics, 0, ox, oy, time);
                break;
            case 307:
                // Once all slots are hit, one more slot jumps to its scattered position every 80
                // ms after the first second.
                int flashIdx307 = (time - 1000) / 80;
                for (int i307 = 0; i307 < slotCount; i307++) {
                    // Slots fill a grid four high. i >> 2 steps right by 4 pixels and i & 3 steps
                    // up by 4.
                    int row307 = i307 >> 2;
                    int col307 = i307 & 3;
                    if (i307 < flashIdx307 && hitCount == slotCount) {

                        // scatterOffsets holds an x, y pair per slot, halved here. The << 8
                        // applies after the sums, converting pixels to world units.
                        drawTitle(graphics, 0,
                                boatSprite.worldX + (ox + scatterOffsets[i307 + i307] * 6 / 12 << 8),
                                oy + (-2 + scatterOffsets[i307 + i307 + 1] * 6 / 12) << 8);
                    } else if (i307 < hitCount) {
                        drawTitle(graphics, 0,
                                ox + (10 + (row307 << 2)) << 8,
                                oy + 25 - (col307 << 2) << 8);
                    } else if (!config.isVisible()) {
                        graphics.setColor(82, 44, 0);

                        graphics.drawLine(ox + 7 + (row307 << 2), oy + 20 - (col307 << 2),
                                ox + 7 + (row307 << 2), oy + 20 + 4 - (col307 << 2));
                        graphics.drawLine(ox + 7 + (row307 << 2), oy + 20 + 4 - (col307 << 2),
                                ox + 7 + 4 + (row307 << 2), oy + 20 + 4 - (col307 << 2));
                        // Only the last column (index 5 with 24 slots) draws the closing right
                        // edge. The other columns are closed by the left edge of the next one.
                        if (row307 == 5) {
                            graphics.drawLine(ox + 7 + 4 + (row307 << 2), oy + 20 - (col307 << 2),
                                    ox + 7 + 4 + (row307 << 2), oy + 20 + 4 - (col307 << 2));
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
                drawX2[0] = 0;
                drawY2[0] = 0;
                drawDepth[0] = 0;
                drawX2[1] = 60;
                drawY2[1] = 63;
                drawDepth[1] = 0;
                auxA[0] = 0;
                auxB[0] = 96;
                menuSlot[0] = -1;
                // cellRowShorts is a copy, so negating its first entry below leaves defaultFrames
                // unchanged for the next reset.
                for (int i310 = 0; i310 < defaultFrames.length; i310++) {
                    cellRowShorts[i310] = defaultFrames[i310];
                }
                if (!config.isActive()) {
                    cellRowShorts[0] = (short) -cellRowShorts[0];
                }
                cellIndex = altFrames;
                frames2 = byteGrid;
                slotCount = 24;
                baseSpeed = 8;
                baseX = 88;
                endX = baseX + 5;
                cellWidth = 32;
                cellHeight = 20;
                bandHeight = 41;
                bandCount = 4;
                bandStep = 5;
                // findNthObject leaves its result in posX and posY, which are read right away and
                // shifted into world units.
                findNthObject(408, 0);
                primarySprite.worldX = posX << 8;
                primarySprite.worldY = posY << 8;
                primarySprite.state = 1;
                primarySprite.flipped = false;
                primarySprite.boxLeft = -5;
                primarySprite.boxRight = -2;
                primarySprite.boxTop = 0;
                primarySprite.boxBottom = 2;
                primarySprite.hitLeft = primarySprite.hitRight = 0;
                findNthObject(407, 0);
                secondarySprite.worldX = posX << 8;
                secondarySprite.worldY = posY << 8;
                secondarySprite.state = 1;
                secondarySprite.flipped = false;
                secondarySprite.boxLeft = -7;
                secondarySprite.boxRight = -1;
                secondarySprite.boxTop = 0;
                secondarySprite.boxBottom = 1;
                secondarySprite.hitLeft = secondarySprite.hitRight = 0;
                // -1 marks both timers idle. A lastTick2 of -1 makes the next update start from
                // zero elapsed time.
                timerA = -1;
                ceilingOffset = 0;
                moveDelta = 0;
                timerB = -1;
                doneFlag = false;
                lastTick2 = -1L;
                break;
            case 311:
                // The background is baked only when config.isVisible(), sized from the first frame
                // in slot 20.
                if (config.isVisible()) {
                    backgroundImage = Image.createImage(
                            CacheUtil.getCachedArray(20)[0].width,
                            CacheUtil.getCachedArray(20)[0].height);
                    tileGradient(backgroundImage, false, 24, 175, 135, 170, 91, 181, 192, 172);
                    Image temp311 = backgroundImage;
                    int w311 = temp311.getWidth();
                    int h311 = temp311.getHeight();
                    // A 4-pixel-wide gradient strip is tiled across the top 24 rows. The clip
                    // keeps it there and is widened again before the slot art is drawn over it.
                    // Anchor 20 is TOP | LEFT.
                    Image gradRow311 = Image.createImage(4, h311);
                    fillGradient(gradRow311, true, 0, 179, 126, 282, 24, 109, 100, 221);
                    Graphics ctxGroup311 = temp311.getGraphics();
                    ctxGroup311.setClip(0, 0, w311, 24);
                    ctxGroup311.setColor(109, 100, 221);
                    for (int x311 = 0; x311 < w311; x311 += 4) {
                        ctxGroup311.drawImage(gradRow311, x311, 0, 20);
                    }
                    ctxGroup311.setClip(0, 0, w311, h311);
                    Graphics ctxSlot311 = backgroundImage.getGraphics();
                    CacheUtil.getCachedArray(20)[0].draw(ctxSlot311, 0, 0, 0);
                    if (!config.isActive()) {
                        CacheUtil.getCachedArray(21)[0].draw(ctxSlot311, 58, 63, 0);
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

    // Second stage event handler, same event codes as handleState
    private void handlePhase(Graphics graphics, int code, int time, int x, int y, int ox, int oy) {
        switch (code) {
            case 301:
                CacheUtil.resetCounters();
                if (config.isVisible()) {
                    setSlot(20, 21505);
                } else {
                    setSlot(20, 21504);
                }
                loadSprites();
                setSlot(10, 21506);
                // Two separate checks that together pick slot 12's content by visibility.
                if (config.isVisible()) {
                    setSlot(12, 21509);
                }
                if (!config.isVisible()) {
                    setSlot(12, 21508);
                }
                setSlot(11, 21507);
                setSlot(8, 23552);
                loadDataSet(2);

                break;
            case 303:
                CacheUtil.markForRelease(20);
                CacheUtil.markForRelease(21);
                CacheUtil.markForRelease(10);
                CacheUtil.markForRelease(12);
                CacheUtil.markForRelease(11);
                bgTiles = bgAttributes = bgIndex = null;
                levelCodes = null;
                altTileMap = null;
                backgroundImage = null;
                preloadFrames();
                CacheUtil.markForRelease(8);
                break;
            case 302:
                menuCursor = new byte[2];
                drawX2 = new int[2];
                drawY2 = new int[2];
                drawDepth = new int[2];
                if (config.isVisible()) {
                    menuCursor[0] = -1;
                    menuCursor[1] = -1;
                } else {
                    menuCursor[0] = 20;
                    menuCursor[1] = -1;
                }
                menuSlot = new byte[1];
                auxA = new int[1];
                auxB = new int[1];
                auxC = new int[1];
                if (!config.isVisible()) {
                    // All three are lowered on every 302 event while not visible, and nothing in
                    // this class raises them again.
                    attackH--;
                    bodyOffY--;
                    bodyH--;
                }
                handlePhase(graphics, 310, time, x, y, ox, oy);
                break;
            case 304:
                int now304 = time;
                speedLevel = 4;
                if (firstLandTime != -1) {
                    // Elapsed time in 16 ms steps. This one count drives both the speed schedule
                    // and the levelCodes lookup. Example: 100 ms after landing gives 6, so
                    // speedLevel 2 and levelCodes[6].
                    int tiles304 = now304 - firstLandTime >> 4;
                    int idx304 = tiles304;
                    // From count 27 the player and the actor each step to their next phase. Each
                    // check matches only the earlier phase, so the step happens once.
                    if (tiles304 >= 27) {
                        if (playerSprite.phase == 78) {
                            placePlayer(79, playerSprite.worldX, playerSprite.worldY, now304);
                        }
                        if (actor.phase == 62) {
                            actor.phase = 63;
                            actor.animFrame = now304;
                            actor.speedX = 0;
                        }
                    }
                    // Schedule by count: 0-2 gives 4, 3-4 gives 3, 5-6 gives 2, 7 gives 1, 8-27
                    // gives 0, and 28-30 ramps back up from 1 to 3. From 31 the sequence ends,
                    // leaving the speedLevel of 4 set above.
                    if (tiles304 >= 31) {
                        firstLandTime = -1;
                    } else if (tiles304 >= 28) {
                        speedLevel = tiles304 - 27;
                    } else if (tiles304 < 3) {
                        speedLevel = 4;
                    } else if (tiles304 < 5) {
                        speedLevel = 3;
                    } else if (tiles304 < 7) {
                        speedLevel = 2;
                    } else if (tiles304 < 8) {
                        speedLevel = 1;
                    } else {
                        speedLevel = 0;
                    }
                    // The count is negative when time is earlier than firstLandTime, and it runs
                    // past the table in a long sequence. Both cases fall back to no scroll.
                    if (idx304 >= 0 && idx304 < levelCodes.length) {
                        scrollOffset = levelCodes[idx304] << 8;
                    } else {
                        scrollOffset = 0;
                    }
                }
                break;
            case 305:
                paintTiles(graphics, ox + x, oy + y, time);
                break;
            case 306:
                // In this event x carries the clock and time only gates the animation. Below 60,
                // only the water is painted.
                long now306 = x;
                long dt306 = time;
                Graphics gfx306 = graphics;
                if (dt306 >= 60L) {
                    if (lastTick2 < 0L) lastTick2 = now306;
                    dt306 = now306 - lastTick2;
                    if (dt306 < 0L) dt306 = 0L;
                    if (dt306 > 500L) dt306 = 0L;
                    if (frameStep != 5) dt306 = 0L;
                    lastTick2 = now306;
                    // Halving the elapsed ms and doubling it back moves baseY about one unit per
                    // ms. Example: 33 ms gives step 16 and a move of 32. The value bounces between
                    // 0 and 3584.
                    long step306 = dt306 * 6 / 12;
                    if (heightDirection < 0) {
                        baseY = (int) (baseY - (step306 << 1));
                        if (baseY <= 0) {
                            heightDirection = 1;
                            baseY = 0;
                        }
                    } else {
                        baseY = (int) (baseY + (step306 << 1));
                        if (baseY >= 3584) {
                            heightDirection = -1;
                            baseY = 3584;
                        }
                    }
                    // In phase 81 the height follows the player instead of bouncing.
                    if (playerSprite.phase == 81) baseY = playerSprite.worldY - 6570 - -1280;
                    // Clearing the low 8 bits snaps the layer to a whole pixel. The later +5376 -
                    // 2560 puts the next two frames 2816 units (11 pixels) lower.
                    int bgWorldY306 = baseY - 1280 & ~255;
                    midgroundSprite.drawFrame(gfx306, 0, backgroundSprite.worldX - 1536, backgroundSprite.worldY + scrollOffset - 896, false);
                    backgroundSprite.drawFrame(gfx306, speedLevel, backgroundSprite.worldX, backgroundSprite.worldY, false);
                    backgroundSprite.drawFrame(gfx306, 5, backgroundSprite.worldX, backgroundSprite.worldY, false);
                    // Bits 9-10 of the clock give a sway of -2 to 1 units that changes every 512
                    // ms. The frame drawn last cycles 2, 3, 4 on the same period, shifted by 256
                    // ms.
                    foregroundSprite.drawFrame(gfx306, 0, backgroundSprite.worldX + (3 & (int) (now306 >> 9)) - 2, bgWorldY306, false);
                    bgWorldY306 += 5376;
                    bgWorldY306 -= 2560;
                    foregroundSprite.drawFrame(gfx306, 1, backgroundSprite.worldX, bgWorldY306, false);
                    foregroundSprite.drawFrame(gfx306, 2 + ((int) (now306 + 256L >> 9) % 3), backgroundSprite.worldX, bgWorldY306, false);
                }
                paintWater(graphics, 0, ox, oy, time);
                break;
            case 307:
                int flashIdx307 = (time - 10) / 80;
                for (int i307 = 0; i307 < slotCount; i307++) {
                    // bgIndex holds three shorts per slot: x, y, and a value passed to drawTitle
                    // after adding 10, plus 2 more for slots not yet hit. It needs at least 3 *
                    // slotCount entries.
                    int yOff307 = 10 + bgIndex[i307 * 3 + 2];
                    if (i307 >= hitCount) {
                        yOff307 += 2;
                    }
                    int y307 = bgIndex[i307 * 3 + 1] << 8;
                    // When every slot is hit, one slot at a time drops by one pixel. The drop
                    // advances every 320 ms (four 80 ms steps) and wraps at slotCount. A y of 0
                    // turns this off.
                    if (hitCount == slotCount && y != 0 && i307 == (flashIdx307 >> 2) % slotCount) {
                        y307 += 256;
                    }
                    // The shift applies to the whole sum, so ox + x is converted to world units
                    // together.
                    drawTitle(graphics, yOff307,
                            ox + bgIndex[i307 * 3] << 8,
                            y307);
                }
                break;
            case 308:
                drawHeader(graphics, ox, x, 36, 51);
                break;
            case 309:
                drawDetails(graphics, time, ox, oy);
                break;
            case 310:
                drawX2[0] = 0;
                drawY2[0] = 0;
                drawDepth[0] = 0;
                drawX2[1] = 85;
                drawY2[1] = 0;
                drawDepth[1] = 0;
                auxA[0] = 0;
                auxB[0] = 96;
                menuSlot[0] = -1;
                // Unlike the first stage, the tile arrays are shared here, not copied.
                cellRowShorts = bgTiles;
                cellIndex = bgAttributes;
                frames2 = altTileMap;
                slotCount = 16;
                baseSpeed = 12;
                baseX = 88;
                endX = baseX + 5;
                cellWidth = 32;
                cellHeight = 20;
                bandHeight = 62;
                bandCount = 2;
                bandStep = 5;
                backgroundSprite.phase = 0;
                firstLandTime = -1;
                midgroundSprite.phase = 0;
                scrollOffset = 0;
                foregroundSprite.phase = 0;
                baseY = 0;
                heightDirection = 1;
                lastTick2 = -1L;
                findNthObject(415, 0);
                backgroundSprite.worldX = posX << 8;
                backgroundSprite.worldY = posY << 8;
                break;
            case 311:
                if (config.isVisible()) {
                    backgroundImage = Image.createImage(
                            CacheUtil.getCachedArray(20)[0].width,
                            CacheUtil.getCachedArray(20)[0].height);
                    tileGradient(backgroundImage, true, 0, 0, 0, 64, 57, 101, 84, 238);
                    Image temp311 = Image.createImage(40, 70);
                    tileGradientBand(temp311, false, 0, 66, 0, 0, 70, 124, 0, 0);
                    // Anchor 20 is TOP | LEFT. The band lies under the slot 20 art drawn next.
                    backgroundImage.getGraphics().drawImage(temp311, 15, 20, 20);
                    CacheUtil.getCachedArray(20)[0].draw(backgroundImage.getGraphics(), 0, 0, 0);
                    CacheUtil.markForRelease(20);
                }
                break;
            default:
                break;
        }
    }

}
