import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen2 implements EnvelopeTables {
    private short[] levelShorts;
    private short[] stage1Frames;
    private short[] stage1Offsets;
    private byte[] stage1Bytes;
    private short[] stage2FramesA;
    private short[] stage2FramesB;
    private short[] stage2FramesC;
    private short[] stage3Path;
    private short[] stage4Path;
    private short[] stage4Points;
    private short[] stage5Path;
    private short[] stage5Points;
    private byte[] stage2Bytes;
    private byte[][] stage1Grid;
    private byte[][] stage2Grid;
    private byte[][] stage3Grid;
    private byte[][] stage4Grid;
    private short[][] tileLayers;
    private short[][] overlayLayers;
    private short[][] stage3MapA;
    private short[][] stage3MapB;
    private ItemFlags config;
    private byte[] backSpriteIds;
    private byte[] frontSpriteIds;
    private Image backgroundImage;
    private Random random;
    private int viewWidth = 128;
    private int viewHeight = 128;
    private int gameMode = 1;
    private int firstQuota;
    private int secondQuota;
    private int thirdQuota;
    private int firstTally;
    private int secondTally;
    private int thirdTally;
    private int progress;
    boolean active;
    private int barStart;
    private int barMid;
    private int barEnd;
    Sprite playerSprite = null;
    private Actor hero;
    private byte[][] activeGrid;
    private int liftPos;
    private int liftRow;
    private int liftMin;
    private int liftMax;
    private int liftPhase;
    private long liftWait;
    private boolean heroOnLift;
    private int finishTime;
    private long lastTickTime;
    private short[] activePath = null;
    private short[] activePoints = null;
    private int[] backSpriteX = null;
    private int[] backSpriteY = null;
    private int[] backSpriteFrame = null;
    private int[] frontSpriteX = null;
    private int[] frontSpriteY = null;
    private int[] frontSpriteFrame = null;
    private int progressMax;
    private int rowSpacing;
    private int floorY;
    private int floorLimitY;
    private int columnHeight;
    private int columnWidth;
    private int hudRow;
    private int laneCount;
    private int laneGap;
    private Engine engine = null;
    private boolean reducedAssets;

    /**
     * Event codes dispatched here: 301 loads, 302 sets up the sprite arrays and resets, 303
     * releases, 304 advances the lift, 305 to 309 draw, 310 resets positions and layout, and 311
     * builds the background.
     */
    private void handleStage3(Graphics graphics, int event, int value, int auxX, int auxY, int x, int y) {
        switch (event) {
            case 301:
                {
                    Assets.clear();
                    if (config.usesAltScenery()) {
                        loadGraphic(20, 31746);
                        loadGraphic(21, 31748);
                    } else {
                        loadGraphic(20, 31745);
                        loadGraphic(21, 31747);
                    }
                    if (!reducedAssets) {
                        loadSharedData();
                        loadGraphic(13, 31750);
                    }
                    loadGraphic(17, 31749);
                    if (!reducedAssets && config.usesAltScenery()) {
                        loadGraphic(15, 31744);
                    }
                    loadStageData(3);
                    return;
                }
            case 302:
                backSpriteIds = new byte[1];
                backSpriteX = new int[1];
                backSpriteY = new int[1];
                backSpriteFrame = new int[1];
                if (config.usesAltScenery()) {
                    backSpriteIds[0] = -1;
                } else {
                    backSpriteIds[0] = 20;
                }
                frontSpriteIds = new byte[2];
                frontSpriteX = new int[2];
                frontSpriteY = new int[2];
                frontSpriteFrame = new int[2];
                frontSpriteIds[0] = 21;
                activePath = new short[stage3Path.length];
                // The arrays must exist before the 310 reset, which writes into them and copies
                // the path into activePath.
                handleStage3(graphics, 310, value, auxX, auxY, x, y);
                if (!config.usesAltScenery()) {
                    // Without alt scenery, each 302 lowers all three tallies by one.
                    firstTally--;
                    secondTally--;
                    thirdTally--;
                    return;
                }
                break;
            case 303:
                {
                    Assets.release(20);
                    Assets.release(21);
                    stage3Path = null;
                    stage3Grid = null;
                    stage3MapA = null;
                    stage3MapB = null;
                    backgroundImage = null;
                    releaseSharedData();
                    Assets.release(13);
                    Assets.release(17);
                    // Sprite 15 is released only with alt scenery, matching the condition it was
                    // loaded under.
                    if (config.usesAltScenery()) {
                        Assets.release(15);
                    }
                    return;
                }
            case 304:
                {
                    int now = value;
                    if (lastTickTime < 0L) {
                        lastTickTime = now;
                    }
                    int elapsed;
                    // A backwards clock, a jump over 500 or any mode other than 5 gives zero
                    // elapsed, so the lift freezes instead of leaping after a pause.
                    if ((elapsed = (int) (now - lastTickTime)) < 0) {
                        elapsed = 0;
                    }
                    if (elapsed > 500) {
                        elapsed = 0;
                    }
                    // Only game mode 5 moves the lift.
                    if (gameMode != 5) {
                        elapsed = 0;
                    }
                    lastTickTime = now;
                    liftWait += (long) elapsed;
                    int previousPos = liftPos;
                    // the hero stands on the lift row in one of the riding animations
                    int heroWaiting = hero.y >> 8 == 38 && (hero.animation == 61 || hero.animation == 62) ? 1 : 0;
                    switch (liftPhase) {
                        case 0:
                            if (heroWaiting != 0) {
                                // Phase 0 sits at liftMin. A waiting hero beyond the far end, at
                                // (liftMax + 5) << 8, calls the lift over. A waiting hero anywhere
                                // else holds it, because the idle timeout below is skipped.
                                if (liftMax + 5 << 8 < hero.x) {
                                    liftPhase++;
                                }
                                break;
                            }
                            // With no one waiting, the lift leaves once more than 8000 units of
                            // elapsed have built up since it last arrived.
                            if (liftWait > 8000L) {
                                liftPhase++;
                            }
                            break;
                        case 1:
                            // Speed is elapsed << 4 in 1/256-pixel units, so 16 units of elapsed
                            // move one pixel. Crossing the 14-pixel span from 64 to 78 takes 224
                            // units.
                            liftPos += elapsed << 4;
                            if (liftPos >> 8 >= liftMax) {
                                liftPhase = 2;
                                liftPos = liftMax << 8;
                                liftWait = 0L;
                                // Arriving clears the carry flag and restarts the wait, so the
                                // next departure needs a fresh call or timeout.
                                heroOnLift = false;
                            }
                            // Entries 0 and 4 of the active path follow the lift, 5 pixels either
                            // side of its whole-pixel position.
                            activePath[0] = (short) ((liftPos >> 8) - 5);
                            activePath[4] = (short) ((liftPos >> 8) + 5);
                            break;
                        case 2:
                            if (heroWaiting != 0) {
                                if (liftMin - 5 << 8 > hero.x) {
                                    liftPhase++;
                                }
                                break;
                            }
                            if (liftWait > 8000L) {
                                liftPhase++;
                            }
                            break;
                        case 3:
                            liftPos -= elapsed << 4;
                            if (liftPos >> 8 <= liftMin) {
                                liftPhase = 0;
                                liftPos = liftMin << 8;
                                liftWait = 0L;
                                heroOnLift = false;
                            }
                            activePath[0] = (short) ((liftPos >> 8) - 5);
                            activePath[4] = (short) ((liftPos >> 8) + 5);
                            break;
                        default:
                            break;
                    }
                    // carry the hero along with the lift
                    if (heroOnLift && hero.y >> 8 < 47 && liftMin - 5 << 8 <= hero.x && liftMax + 5 << 8 >= hero.x) {
                        hero.x += liftPos - previousPos;
                    }
                    return;
                }
            case 305:
                drawTiles(graphics, x + auxX, y + auxY, value);
                return;
            case 306:
                drawOverlay(graphics);
                drawSceneLayer(graphics, 1, x, y, value);
                return;
            case 307:
                {
                    int shown;
                    // At full progress the whole sprite draws unclipped. At zero nothing draws.
                    if ((shown = this.progress) == progressMax) {
                        Assets.get(frontSpriteIds[0])[0].draw(graphics, x + frontSpriteX[0], y + frontSpriteY[0], 0);
                    } else if (shown > 0) {
                        int clipX = graphics.getClipX();
                        int clipY = graphics.getClipY();
                        int clipWidth = graphics.getClipWidth();
                        int clipHeight = graphics.getClipHeight();
                        short spriteHeight;
                        int fillRange = (spriteHeight = Assets.get(frontSpriteIds[0])[0].height) - 6;
                        shown--;
                        // The clip top rises from 2 rows above the sprite bottom as progress
                        // grows. With a 30-pixel sprite the fill range is 24: progress 1 shows the
                        // bottom 2 rows, and progress 23 gives (23-1)*24/22 = 24, leaving only the
                        // top 4 rows hidden. progressMax must not be 2, or this divides by zero.
                        graphics.clipRect(0, frontSpriteY[0] + (spriteHeight - 2) - fillRange * shown / (progressMax - 2) + y, viewWidth, viewHeight);
                        Assets.get(frontSpriteIds[0])[0].draw(graphics, x + frontSpriteX[0], y + frontSpriteY[0], 0);
                        // Put back the saved clip, since clipRect only narrows it and every later
                        // draw would be clipped too.
                        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                    }
                    if (value > 15) {
                        drawOverlay(graphics);
                        return;
                    }
                    break;
                }
            case 308:
                drawPlayerRange(graphics, x, auxX, 41, 56);
                return;
            case 309:
                drawStatus(graphics, value, x, y);
                break;
            case 310:
                {
                    backSpriteX[0] = 0;
                    backSpriteY[0] = 0;
                    backSpriteFrame[0] = 0;
                    frontSpriteX[0] = 60;
                    frontSpriteY[0] = 24;
                    frontSpriteFrame[0] = -1;
                    frontSpriteX[1] = 0;
                    frontSpriteY[1] = 96;
                    frontSpriteIds[1] = -1;
                    // Copy rather than share stage3Path, because the lift rewrites entries 0 and 4
                    // every tick; the untouched source lets a later reset restore the starting
                    // layout.
                    for (int index = 0; index < stage3Path.length; index++) {
                        activePath[index] = stage3Path[index];
                    }
                    activePoints = stage3Points;
                    activeGrid = stage3Grid;
                    progressMax = 24;
                    rowSpacing = 6;
                    floorY = 88;
                    floorLimitY = floorY + 5;
                    columnWidth = 32;
                    columnHeight = 20;
                    hudRow = 41;
                    laneCount = 2;
                    laneGap = 5;
                    liftMin = 64;
                    liftMax = 78;
                    // 16384 is 64 << 8, liftMin in fixed point, so each reset starts the lift at
                    // its low end in phase 0.
                    liftPos = 16384;
                    liftRow = 33;
                    liftPhase = 0;
                    liftWait = 0L;
                    // This gives path entries 59 and 69 for the starting position.
                    activePath[0] = (short) ((liftPos >> 8) - 5);
                    activePath[4] = (short) ((liftPos >> 8) + 5);
                    // -1 marks that no tick has been seen, so the first 304 takes its time as the
                    // baseline with zero elapsed.
                    lastTickTime = -1L;
                    return;
                }
            case 311:
                if (config.usesAltScenery()) {
                    // The gradient and sprite 20 are drawn once into an offscreen image, after
                    // which the sprite is released because the image holds its pixels.
                    backgroundImage = Image.createImage(Assets.get(20)[0].width, Assets.get(20)[0].height);
                    Graphics imageGraphics = backgroundImage.getGraphics();
                    fillGradient(backgroundImage, true, 0, 80, 90, 80, 75, 207, 235, 207);
                    Assets.get(20)[0].draw(imageGraphics, 0, 0, 0);
                    Assets.release(20);
                    return;
                }
                barStart = 41;
                barMid = 41;
                barEnd = 82;
                return;
            default:
                break;
        }
    }

    private void handleStage4(Graphics graphics, int event, int value, int auxX, int auxY, int x, int y) {
        switch (event) {
            case 301:
                {
                    Assets.clear();
                    loadGraphic(20, 41984);
                    loadGraphic(26, 41985);
                    if (!config.isStandardLayout()) {
                        loadGraphic(27, 41986);
                    }
                    loadSharedData();
                    loadStageData(4);
                    return;
                }
            case 302:
                backSpriteIds = new byte[1];
                backSpriteX = new int[1];
                backSpriteY = new int[1];
                backSpriteFrame = new int[1];
                backSpriteIds[0] = -1;
                frontSpriteIds = new byte[1];
                frontSpriteX = new int[1];
                frontSpriteY = new int[1];
                frontSpriteFrame = new int[1];
                activePath = new short[stage4Path.length];
                handleStage4(graphics, 310, value, auxX, auxY, x, y);
                // Each 302 lowers all three quotas by one, so repeated setup keeps lowering them.
                firstQuota--;
                secondQuota--;
                thirdQuota--;
                return;
            case 303:
                {
                    Assets.release(20);
                    Assets.release(26);
                    if (!config.isStandardLayout()) {
                        Assets.release(27);
                    }
                    stage4Path = null;
                    stage4Points = null;
                    stage4Grid = null;
                    backgroundImage = null;
                    releaseSharedData();
                    return;
                }
            // Only stage 3 has a lift, so this stage has nothing to advance per tick.
            case 304:
                return;
            case 305:
                drawTiles(graphics, x + auxX, y + auxY, value);
                return;
            case 306:
                drawSceneLayer(graphics, 0, x, y, value);
                return;
            case 307:
                {
                    int offset = 0;
                    if (progress < progressMax) {
                        offset -= 4;
                    }
                    // The sprite hangs one pixel higher for each missing progress step and sits 4
                    // more pixels up until complete. Progress 0 gives -4 - 24 = -28, progress 23
                    // gives -5, and progress 24 gives 0.
                    int hangY = offset - (progressMax - progress);
                    Assets.get(26)[0].draw(graphics, x + 26, y + hangY, 0);
                    graphics.setColor(99, 99, 99);
                    // Two adjacent lines in different greys draw the cord from the top edge down
                    // to the hanging sprite.
                    graphics.drawLine(x + 32, 0, x + 32, y + hangY);
                    graphics.setColor(148, 148, 148);
                    graphics.drawLine(x + 33, 0, x + 33, y + hangY);
                    return;
                }
            case 308:
                drawPlayerRange(graphics, x, auxX, 54, 69);
                return;
            case 309:
                drawStatus(graphics, value, x, y);
                break;
            case 310:
                backSpriteX[0] = 0;
                backSpriteY[0] = 0;
                backSpriteFrame[0] = 0;
                frontSpriteX[0] = 0;
                frontSpriteY[0] = 96;
                frontSpriteIds[0] = -1;
                for (int index = 0; index < stage4Path.length; index++) {
                    activePath[index] = stage4Path[index];
                }
                if (!config.isStandardLayout()) {
                    // Non-standard layouts negate entry 0 of the copy, leaving stage4Path itself
                    // unchanged for the next reset.
                    activePath[0] = (short) -activePath[0];
                }
                activePoints = stage4Points;
                activeGrid = stage4Grid;
                progressMax = 24;
                rowSpacing = 8;
                floorY = 88;
                floorLimitY = floorY + 5;
                columnWidth = 32;
                columnHeight = 20;
                hudRow = 41;
                laneCount = 4;
                laneGap = 5;
                return;
            case 311:
                backgroundImage = Image.createImage(Assets.get(20)[0].width, Assets.get(20)[0].height);
                fillGradient(backgroundImage, true, 0, 1, 0, 1, 51, 165, 0, 206);
                Assets.get(20)[0].draw(backgroundImage.getGraphics(), 0, 0, 0);
                Assets.release(20);
                if (!config.isStandardLayout()) {
                    Assets.get(27)[0].draw(backgroundImage.getGraphics(), 64, 85, 0);
                    Assets.release(27);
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
                    Assets.clear();
                    loadGraphic(20, 52224);
                    loadSharedData();
                    loadGraphic(14, 52225);
                    loadStageData(5);
                    return;
                }
            case 302:
                backSpriteX = new int[1];
                backSpriteY = new int[1];
                backSpriteFrame = new int[1];
                backSpriteIds = new byte[1];
                backSpriteIds[0] = -1;
                frontSpriteIds = new byte[1];
                frontSpriteX = new int[1];
                frontSpriteY = new int[1];
                frontSpriteFrame = new int[1];
                handleStage5(graphics, 310, value, auxX, auxY, x, y);
                return;
            case 303:
                {
                    stage5Path = null;
                    stage5Points = null;
                    backgroundImage = null;
                    releaseSharedData();
                    Assets.release(14);
                    Assets.release(20);
                    return;
                }
            case 304:
                return;
            case 305:
                drawTiles(graphics, x + auxX, y + auxY, value);
                return;
            case 306:
                drawSceneLayer(graphics, 0, x, y, value);
                return;
            case 307:
                return;
            case 308:
                drawPlayerRange(graphics, x, auxX, 9, 24);
                return;
            case 309:
                {
                    int hudX = x + 111;
                    int hudY = y + 14;
                    // value sets how much of the status shows: 0 the icon, 1 or more the counter,
                    // 3 or more the timer.
                    if (value >= 0) {
                        drawIcon(graphics, 3, hudX << 8, hudY << 8);
                    }
                    if (value >= 1) {
                        drawText(graphics, textBuffer().append(':'), hudX + 4, hudY - 5, 1);
                        drawText(graphics, textBuffer().append(progress), hudX + 6, hudY - 5, 1);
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
                        drawText(graphics, textBuffer().append(seconds / 60).append(':').append(seconds % 60 / 10 % 10).append(seconds % 60 % 10),
                                hudX - 1, hudY + 2, 2);
                    }
                    break;
                }
            case 310:
                backSpriteX[0] = 0;
                backSpriteY[0] = 0;
                backSpriteFrame[0] = 0;
                frontSpriteX[0] = 0;
                frontSpriteY[0] = 96;
                frontSpriteIds[0] = -1;
                // Stage 5 shares stage5Path instead of copying it, so any write through activePath
                // also changes stage5Path.
                activePath = stage5Path;
                activePoints = stage5Points;
                activeGrid = null;
                progressMax = 24;
                rowSpacing = 8;
                floorY = 88;
                floorLimitY = floorY + 5;
                columnWidth = 32;
                columnHeight = 20;
                hudRow = 41;
                laneCount = 4;
                laneGap = 5;
                // The seed depends only on the stage counter, so the same counter replays the same
                // random sequence. A counter of 3 seeds 4487440.
                random.setSeed(4487140 + 100 * config.stageCounters[1]);
                return;
            case 311:
                backgroundImage = Image.createImage(Assets.get(20)[0].width, Assets.get(20)[0].height);
                fillGradient(backgroundImage, true, 0, 2, 2, 255, 38, 255, 246, 202);
                blendGradient(backgroundImage, false, 39, 248, 139, 122, 90, 139, 9, 8);
                Assets.get(20)[0].draw(backgroundImage.getGraphics(), 0, 0, 0);
                Assets.release(20);
                return;
            default:
                break;
        }
    }

    private void loadStageData(int stage) {
        switch (stage) {
            case 1:
                stage1Frames = readShorts(62466);
                stage1Offsets = readShorts(62467);
                stage1Grid = readByteGrid(62465);
                stage1Bytes = readBytes(62464);
                break;
            case 2:
                stage2FramesA = readShorts(22530);
                stage2FramesB = readShorts(22531);
                stage2FramesC = readShorts(22528);
                stage2Grid = readByteGrid(22529);
                stage2Bytes = readBytes(22532);
                break;
            case 3:
                stage3Grid = readByteGrid(32770);
                stage3Path = readShorts(32771);
                stage3MapA = readShortGrid(32768);
                stage3MapB = readShortGrid(32769);
                break;
            case 4:
                stage4Path = readShorts(43009);
                stage4Points = readShorts(43010);
                stage4Grid = readByteGrid(43008);
                break;
            case 5:
                stage5Path = readShorts(53248);
                stage5Points = readShorts(53249);
                break;
            default:
                break;
        }
        ((ResourceManager) engine).closePack();
    }

    private byte[] readBytes(int resourceId) {
        return ((ResourceManager) engine).readResource(resourceId);
    }

    // Grid resources start with the row length; the rest of the stream holds the rows.
    private byte[][] readByteGrid(int resourceId) {
        DataInputStream stream = ((ResourceManager) engine).openStream(resourceId);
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
            ((ResourceManager) engine).reportError(3);
        }
        return grid;
    }

    private int[][] readIntGrid(int resourceId) {
        DataInputStream stream = ((ResourceManager) engine).openStream(resourceId);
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
            ((ResourceManager) engine).reportError(3);
        }
        return grid;
    }

    private short[] readShorts(int resourceId) {
        DataInputStream stream = ((ResourceManager) engine).openStream(resourceId);
        short[] values = null;
        try {
            // There is no header here. Each value takes 2 bytes, so 11 bytes give 5 shorts and the
            // odd byte is left unread.
            values = new short[stream.available() / 2];
            for (int index = 0; index < values.length; index++) {
                values[index] = stream.readShort();
            }
        } catch (IOException e) {
            ((ResourceManager) engine).reportError(3);
        }
        return values;
    }

    private short[][] readShortGrid(int resourceId) {
        DataInputStream stream = ((ResourceManager) engine).openStream(resourceId);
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
            ((ResourceManager) engine).reportError(3);
        }
        return grid;
    }
}
