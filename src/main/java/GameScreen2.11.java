import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen2 implements EnvelopeTables {
    private short[] lineTable;
    private short[] columnOffsets;
    private short[] bgTiles;
    private short[] amplitudeTable;
    private short[] colEnds;
    private short[] digitWidths;
    private short[] armFrames;
    private short[] frameHeights;
    private short[] extraFrames;
    private short[] frameOffsetsY;
    private short[] dxTable;
    private short[] dyTable;
    private byte[] frameIndices;
    private byte[] fallBytes;
    private byte[][] byteGrid;
    private short[][] pixelMap;
    private GameConfig config;
    private byte[] tileIds;
    private byte[] waterTileIds;
    private Image backgroundImage;
    private boolean refreshPending;
    private int viewWidth = 128;
    private int viewHeight = 128;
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
    private int shakeOffset;
    private int originX;
    private int originY;
    private int cursorRow;
    private int cursorCol;
    private int cursorSpan;
    Counters counters = null;
    private Sprite primarySprite;
    private Sprite secondarySprite;
    private Sprite cursor;
    private Sprite backgroundSprite;
    private Sprite foregroundSprite;
    private Sprite directionIndicator;
    private int phase = 1;
    private byte[][] stageMap;
    private int selectedIndex;
    private boolean bonusActive;
    private int spriteCount = 0;
    private Sprite[] sprites = null;
    private int frameCount;
    private int frameIndex;
    private boolean cleared;
    private boolean[] occupied;
    private int[] spawnSlots;
    private int lastSpawnTick = -1;
    private int lastFlashTick = -1;
    private int lastSpawnIndex = -1;
    private boolean flashSuppressed = false;
    private int cooldownUntil = -1;
    private Sprite phaseOneSprite;
    private Sprite phaseOneSecondSprite;
    private Sprite midgroundSprite;
    private Sprite phaseTwoOverlay;
    private Sprite phaseTwoDetail;
    private short[] cellIndex = null;
    private int[] tileOffsetX = null;
    private int[] tileOffsetY = null;
    private int[] tileDepth = null;
    private int[] waterOffsetX = null;
    private int[] waterOffsetY = null;
    private int[] waterDepth = null;
    private int slotCount;
    private int posX;
    private int posY;
    private GameObserver observer = null;

    private void tick(int now) {
        if (stageMap == null) {
            // The bonus still expires 7500 ms after it began even while stageMap is null.
            if (bonusActive && cooldownUntil < now - 7500) {
                setReversed(false);
            }
            frameCount = 0;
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
                for (int i4 = 0; i4 < spawnSlots.length; i4++) {
                    if (spawnSlots[i4] >= 0) {
                        // Called for its side effect of loading posX/posY with that object's cell
                        // position.
                        findNthObject(411, spawnSlots[i4]);
                        int dy;
                        if ((dy = primarySprite.worldY - (posY << 8)) < 0) {
                            dy = -dy;
                        }
                        // Spawns only when the hero is at least 19*128 = 2432 units (9.5 pixels)
                        // above or below the object. Only one spawn happens per tick because of
                        // the return.
                        if (dy >> 7 > 18) {
                            addSprite(now, posX << 8, posY << 8, 0, 3, 14);
                            spawnSlots[i4] = -1;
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
            if (lastFlashTick < 0) {
                lastFlashTick = now;
            }
            if (lastFlashTick < now - 20000 && !flashSuppressed && config.isVisible()) {
                lastFlashTick = now;
                int count2 = countObjects(418);
                findNthObject(418, (0xFFF & randomNonNegative()) % count2);
                // The index is taken before addSprite, so it relies on the new sprite being
                // appended at spriteCount.
                int newIndex = spriteCount;
                // viewWidth<<7 is half the view width in 8.8 fixed point. A hero on the right half
                // gets a sprite entering from x=0, otherwise one entering from the right edge.
                if (primarySprite.worldX > viewWidth << 7) {
                    int px = posX;
                    // Shift binds looser than minus, so this is (posY - posX/4) << 8. For example,
                    // posX 40 starts the sprite 10 pixels above the object.
                    addSprite(now, 0, posY - (px >> 2) << 8, 0, 0, 15);
                } else {
                    int dist = viewWidth - posX;
                    addSprite(now, viewWidth << 8, posY - (dist >> 2) << 8, 1, 0, 15);
                }
                sprites[newIndex].posX = posX << 8;
                sprites[newIndex].posY = posY << 8;
                sprites[newIndex].boxLeft = -8;
                sprites[newIndex].boxRight = -1;
                sprites[newIndex].boxTop = 0;
                sprites[newIndex].boxBottom = 1;
                lastSpawnIndex = -1;
            }
        }
        // A negative cooldownUntil means the cycle has not started. The visible-object count is
        // taken once here, and it is forced to 0 after the stage was cleared.
        if (cooldownUntil < 0) {
            cooldownUntil = now;
            frameCount = countObjects(411);
            if (cleared) {
                frameCount = 0;
            }
        }
        if (bonusActive) {
            if (cooldownUntil < now - 7500) {
                setReversed(false);
                return;
            }
        } else if (frameCount != 0) {
            guard:
            {
                if (findNthObject(411, frameIndex) >= 0) {
                    // posY was just reloaded from cellIndex by findNthObject, so this is a fixed
                    // 2-pixel lift for this test, not a drift that builds up across ticks.
                    posY -= 2;
                    if (primarySprite.state == 12) {
                        Sprite hero = primarySprite;
                        int px = posX;
                        int py = posY;
                        int heroX = hero.worldX >> 8;
                        int heroY = hero.worldY >> 8;
                        int left = hero.boxLeft;
                        int right = hero.boxRight;
                        int top = hero.boxTop;
                        int bottom = hero.boxBottom;
                        // Mirroring swaps and negates the two x bounds. For example, right=-4 and
                        // bottom=6 become right=-6 and bottom=4.
                        if (hero.flipped) {
                            int t = right;
                            right = -bottom;
                            bottom = -t;
                        }
                        // True only when (px, py) lies strictly inside the hero's outer box. Here
                        // x is bounded by right..bottom and y by left..top, so these fields are
                        // used as they stand, not as their names suggest.
                        if ((heroX + right >= px ? 0 : heroX + bottom <= px ? 0 : heroY + left >= py ? 0 : heroY + top <= py ? 0 : 1) == 0) {
                            Sprite hero2 = primarySprite;
                            int px2 = posX;
                            int py2 = posY;
                            int hx = hero2.worldX >> 8;
                            int hy = hero2.worldY >> 8;
                            int hitLeft = hero2.hitLeft;
                            int hitTop = hero2.hitTop;
                            int hitRight = hero2.hitRight;
                            int hitBottom = hero2.hitBottom;
                            if (hero2.flipped) {
                                int t = hitTop;
                                hitTop = -hitBottom;
                                hitBottom = -t;
                            }
                            if ((hx + hitTop >= px2 ? 0 : hx + hitBottom <= px2 ? 0 : hy + hitLeft >= py2 ? 0 : hy + hitRight <= py2 ? 0 : 1)
                                    == 0) {
                                // Skipped only when the point lies outside both the outer box and
                                // the hit box, so touching either one collects the object.
                                break guard;
                            }
                        }
                        if (sprites != null) {
                            for (int i4 = 0; i4 < spriteCount; i4++) {
                                int kind = 0;
                                switch (sprites[i4].phase) {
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
                                    // keeps the draw order. i4 is stepped back so the entry
                                    // shifted in is checked too.
                                    for (int i6 = i4; i6 < spriteCount - 1; i6++) {
                                        sprites[i6].copyFrom(sprites[i6 + 1]);
                                    }
                                    spriteCount--;
                                    i4--;
                                }
                            }
                        }
                        setReversed(true);
                        selectedIndex = -1;
                        placePlayer(76, primarySprite.worldX, primarySprite.worldY, now);
                        frameCount = 0;
                        cooldownUntil = now;
                        counters.increment(13);
                        if (config.isActive()) {
                            cleared = true;
                        }
                        int unused = 0;
                        SoundManager.playSound(9);
                        // snap the hero to the nearest of four rows
                        int ny;
                        // Each target is the threshold itself in 8.8 fixed point: 9728=38<<8,
                        // 14336=56<<8, 18944=74<<8, 23552=92<<8. For example, a hero at pixel y 60
                        // gives ny=51 and lands on 56.
                        if ((ny = (primarySprite.worldY >> 8) - 9) < 38) {
                            primarySprite.worldY = 9728;
                        } else if (ny < 56) {
                            primarySprite.worldY = 14336;
                        } else if (ny < 74) {
                            primarySprite.worldY = 18944;
                        } else {
                            primarySprite.worldY = 23552;
                        }
                    }
                }
            }
            // Every 6000 ms the shown object moves on to the next kind-411 entry, wrapping at
            // frameCount.
            if (cooldownUntil < now - 6000) {
                cooldownUntil = now;
                frameIndex++;
                if (frameIndex >= frameCount) {
                    frameIndex = 0;
                }
            }
        }
    }

    private void drawHero(Graphics graphics) {
        if (frameCount == 0) {
            return;
        }
        if (findNthObject(411, frameIndex) >= 0) {
            // Shift binds looser than plus, so this is (posX + originX) << 8 in 8.8 fixed point.
            drawTitle(graphics, 3, posX + originX << 8, posY + originY << 8);
        }
    }

    private void drawIcon(Graphics graphics, int baseX, int baseY, int baseZ) {
        drawSprite(graphics, CacheUtil.getCachedArray(16), baseX, baseY + (originX << 8), baseZ + (originY << 8), 8, 8);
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
                int dither = shiftTable[((y & 3) << 2) + (col & 3)] >> 5;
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
                    cursorRow = outR;
                    cursorCol = outG;
                    cursorSpan = outB;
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
        // one strip, and anchor 20 is TOP|LEFT.
        for (int x = 4; x < width; x += 4) {
            graphics.setClip(x, 0, 4, height);
            graphics.drawImage(image, x, 0, 20);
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
        Image image1 = Image.createImage(4, bandH);
        fillGradient(image1, false, startY, startR, startG, startB, endY, endR, endG, endB);
        Graphics graphics;
        (graphics = image.getGraphics()).setClip(0, startY, width, endY);
        graphics.setColor(endR, endG, endB);
        for (int x = 0; x < width; x += 4) {
            // Precedence makes this -((width - x - 4) >> 2), so left columns are raised most. With
            // width 128, x=0 rises 31 pixels and x=124 does not rise.
            int dy = -(width - (x + 4) >> 2);
            graphics.drawImage(image1, x, dy, 20);
            // Fills the part of each column below the shifted strip with the end colour.
            graphics.fillRect(x, dy + bandH, 4, height);
        }
        graphics.setClip(0, 0, width, height);
    }

    private int findNthObject(int kind, int n) {
        // cellIndex holds 4 shorts per object: x, y, an unused third value and the kind.
        for (int idx = 0; idx < cellIndex.length >> 2; idx++) {
            if (kind == cellIndex[(idx << 2) + 3]) {
                int remaining = n;
                n = remaining - 1;
                // n counts down through the matching entries, so n=0 returns the first match. On a
                // match posX/posY are set; when nothing matches it returns -1 and leaves them
                // unchanged.
                if (remaining <= 0) {
                    posX = cellIndex[idx << 2];
                    posY = cellIndex[(idx << 2) + 1];
                    return idx;
                }
            }
        }
        return -1;
    }

    private int countObjects(int kind) {
        int count = 0;
        for (int idx = 0; idx < cellIndex.length >> 2; idx++) {
            if (kind == cellIndex[(idx << 2) + 3]) {
                count++;
            }
        }
        return count;
    }

    private void paintLayer(Graphics graphics, int id, int arg2, int arg3, int arg4, int x, int arg6) {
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
            if (config.isVisible()) {
                table = lineTable;
            } else {
                table = columnOffsets;
            }
            if (table != null) {
                hitX = table[(phaseIndex - 1) * 12];
                hitY = table[(phaseIndex - 1) * 12 + 1];
                hitW = table[(phaseIndex - 1) * 12 + 2];
                hitH = table[(phaseIndex - 1) * 12 + 3];
                attackX = table[(phaseIndex - 1) * 12 + 4];
                attackY = table[(phaseIndex - 1) * 12 + 5];
                attackW = table[(phaseIndex - 1) * 12 + 6];
                attackH = table[(phaseIndex - 1) * 12 + 7];
                bodyOffX = table[(phaseIndex - 1) * 12 + 8];
                bodyOffY = table[(phaseIndex - 1) * 12 + 9];
                bodyW = table[(phaseIndex - 1) * 12 + 10];
                bodyH = table[(phaseIndex - 1) * 12 + 11];
            }
            // Clears the colour that fillGradient may record, so id 305 uses black unless a
            // painter recorded one in between.
            cursorRow = 0;
            cursorCol = 0;
            cursorSpan = 0;
        }
        switch (phase) {
            case 2:
                paintPhaseTwo(graphics, id, arg2, arg3, arg4, x, arg6);
                break;
            case 3:
                paintPhaseThree(graphics, id, arg2, arg3, arg4, x, arg6);
                break;
            case 4:
                paintPhaseFour(graphics, id, arg2, arg3, arg4, x, arg6);
                break;
            case 5:
                paintPhaseFive(graphics, id, arg2, arg3, arg4, x, arg6);
                break;
            default:
                paintPhaseOne(graphics, id, arg2, arg3, arg4, x, arg6);
                break;
        }
        // Covers the band from the top down to originY+shakeOffset with the recorded colour.
        if (id == 305) {
            int endX = x + 128;
            graphics.setColor(cursorRow, cursorCol, cursorSpan);
            graphics.fillRect(x, 0, endX, originY + shakeOffset);
        }
    }

    private void playStateMusic(boolean z) {
        switch (phase) {
            case 1:
                if (z) {
                    SoundManager.playSound(2);
                    return;
                }
                break;
            case 2:
                if (z) {
                    SoundManager.playSound(3);
                    return;
                }
                break;
            case 3:
                if (z) {
                    SoundManager.playSound(5);
                    return;
                }
                break;
            case 4:
                if (z) {
                    SoundManager.playSound(6);
                    return;
                }
                break;
            case 5:
                // Phase 5 is the only phase that plays a sound when z is false.
                if (z) {
                    SoundManager.playSound(7);
                    return;
                }
                SoundManager.playSound(8);
                break;
        }
    }

    private void paintStatus(Graphics graphics) {
        // draw with a phase-specific state, then restore the original one
        int savedState = secondarySprite.state;
        switch (phase) {
            case 2:
                switch (secondarySprite.state) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        secondarySprite.state += 9;
                        break;
                    case 4:
                    case 5:
                        secondarySprite.state = 13;
                        break;
                }
                break;
            case 3:
                switch (secondarySprite.state) {
                    case -5:
                        secondarySprite.state = 5;
                        break;
                    case 4:
                    case 5:
                        secondarySprite.state += 10;
                        break;
                }
                break;
            default:
                break;
        }
        secondarySprite.draw(graphics);
        secondarySprite.state = savedState;
    }

    private static void drawEntry(Sprite sprite, Graphics graphics) {
        // drawBounds may change the colour, so the caller's colour is restored.
        int color = graphics.getColor();
        sprite.drawBounds(graphics, sprite.boxLeft, sprite.boxRight, sprite.boxTop, sprite.boxBottom, true);
        graphics.setColor(color);
    }

    private static void releaseAll() {
        SoundManager.stopSounds();
    }

    private final boolean pollConfigChange() {
        boolean changed = config.hasChanged();
        // The pending flag is cleared whether or not a change was seen.
        refreshPending = false;
        return changed;
    }

    public final void setObserver(GameObserver observer) {
        this.observer = observer;
    }

    private void loadSprites() {
        setSlot(3, 59392);
        if (config.isVisible()) {
            // The three sprites are recreated together if any one is missing, so they always come
            // from the same load.
            if (primarySprite == null || secondarySprite == null || cursor == null) {
                primarySprite = new Sprite(4);
                secondarySprite = new Sprite(6);
                cursor = new Sprite(7);
            }
            if (directionIndicator == null) {
                directionIndicator = new Sprite(15);
            }
            if (foregroundSprite == null) {
                foregroundSprite = new Sprite(14);
            }
            setSlot(4, 25600);
            setSlot(5, 25601);
            if (phase != 5) {
                setSlot(7, 20480);
                if (phase != 4) {
                    setSlot(6, 20481);
                    secondarySprite.typeId = 6;
                } else {
                    setSlot(9, 24576);
                    secondarySprite.typeId = 9;
                }
            }
        } else {
            if (primarySprite == null || secondarySprite == null || cursor == null) {
                primarySprite = new Sprite(4);
                secondarySprite = new Sprite(6);
                cursor = new Sprite(7);
            }
            secondarySprite.typeId = 6;
            setSlot(5, 19459);
            setSlot(4, 19458);
            setSlot(6, 19457);
            setSlot(7, 19456);
        }
        if (backgroundSprite == null) {
            backgroundSprite = new Sprite(2);
        }
        if (phase == 2 && (midgroundSprite == null || phaseTwoOverlay == null || phaseTwoDetail == null)) {
            midgroundSprite = new Sprite(10);
            phaseTwoOverlay = new Sprite(12);
            phaseTwoDetail = new Sprite(11);
        }
        if (phase == 1 && (phaseOneSprite == null || phaseOneSecondSprite == null)) {
            phaseOneSprite = new Sprite(16);
            phaseOneSecondSprite = new Sprite(16);
        }
        setSlot(2, 14336);
        setSlot(0, 5120);
        setSlot(1, 13312);
    }

    private void preloadFrames() {
        // Marks the same slots that loadSprites assigns under the same conditions. The two methods
        // must be changed together.
        CacheUtil.markForRelease(3);
        if (config.isVisible()) {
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
        for (int k = waterTileIds.length - 1; k > -1; k--) {
            if (waterTileIds[k] != -1 && waterDepth[k] <= limit && waterDepth[k] != -1) {
                SpriteFrame[] frames = CacheUtil.getCachedArray(waterTileIds[k]);
                Object placeholder = null;
                frames[0].draw(graphics, x + waterOffsetX[k], y + waterOffsetY[k], 0);
            }
        }
        short offset = 0;
        // The slot tile's height is added only when its frames are cached, otherwise the fill
        // starts at the tile's top.
        if (waterTileIds[slot] != -1 && CacheUtil.isCached(waterTileIds[slot])) {
            offset = CacheUtil.getCachedArray(waterTileIds[slot])[0].height;
        }
        int top = y + waterOffsetY[slot] + offset;
        int left = x + waterOffsetX[slot];
        int fillH = viewHeight - top;
        int unusedValue = 0;
        int rowY = top;
        int colX = left;
        Graphics alias = graphics;
        // Solid water colour from below the slot tile to the bottom of the view, 128 pixels wide.
        graphics.setColor(0, 71, 222);
        alias.fillRect(colX, rowY, 128, fillH);
    }

    private final void paintTiles(Graphics graphics, int x, int y, int limit) {
        int first = 0;
        // When a prebuilt background image exists it takes the place of tile 0 at tile 0's offset,
        // so the loop starts at 1.
        if (backgroundImage != null) {
            graphics.drawImage(backgroundImage, x + tileOffsetX[0], y + tileOffsetY[0], 20);
            first = 1;
        }
        int skipped = 0;
        for (int k = first; k < tileIds.length; k++) {
            if (tileIds[k] != -1 && tileDepth[k] <= limit) {
                CacheUtil.getCachedArray(tileIds[k])[0].draw(graphics, x + tileOffsetX[k], y + tileOffsetY[k], 0);
            }
        }
    }
}
