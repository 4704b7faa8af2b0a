/**
 * Gameplay screen: per-frame update of the active sprites.
 */
public final class GameScreen2 implements EnvelopeTables {

    private short[] bgTiles;
    private short[] frameHeights;
    private short[] amplitudeTable;
    private short[] armFrames;
    private short[] columnOffsets;
    private short[] digitWidths;
    private short[] extraFrames;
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
    private int viewWidth = 128;
    private int hitCount;
    CounterArray stats = null;
    private Sprite playerSprite;
    private int targetSlot;
    private boolean disabled;
    private boolean ended;
    private int lockTarget;
    private int nextSpawnTime;
    private int spriteCount = 0;
    private int lastTick = -1;
    private Sprite[] sprites = null;
    private int drawX;
    private int drawY;
    private int finishTime;
    private int timeBonus;
    private int lastSpawnIndex = -1;
    private boolean bonusActive = false;
    private int stepDx;
    private int stepDy;
    private int catchTime = -1;
    private int requiredHits;
    private int groundY;
    private int endX;
    private int cellHeight;
    private int depthStepA;
    private int depthStepB;
    private int baseX;
    private int posY;
    private PopeyeCanvas controller = null;

    /**
     * Advances every active sprite to time {@code dt} and removes the
     * ones that have finished.
     */
    private void updateActors(int dt) {
        int savedX, savedY, deltaX;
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
            // elapsed is the time since the current stage began. animFrame holds that start and is
            // reset or shifted at every stage change.
            elapsed = dt - sprites[i].animFrame;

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
                                            sprites[i].boxLeft, sprites[i].boxRight,
                                            sprites[i].boxTop, sprites[i].boxBottom,
                                            false)) {
                        // A hit marks the sprite for removal, which also skips the stage update
                        // below for this frame.
                        pendingRemoval = true;
                        hitCount++;
                        bonus = 50;
                        // The bonus grows with the player's height. worldY under 47 px gives 250 +
                        // 200 + 50 = 500, under 65 gives 300, under 83 gives 100, otherwise 50.
                        // While disabled the bonus is doubled.
                        if (playerSprite.worldY < 47 << 8) {
                            bonus = 250;
                        }
                        if (playerSprite.worldY < 65 << 8) {
                            bonus += 200;
                        }
                        if (playerSprite.worldY < 83 << 8) {
                            bonus += 50;
                        }
                        if (disabled) {
                            bonus = bonus + bonus;
                        }
                        stats.increment(8);
                        // The score popup is placed 4 px (1024 units) above the sprite.
                        updateCounter(bonus, 0, dt, sprites[i].worldX, sprites[i].worldY - 1024, (byte) 15);
                    }
                    // The wrapped x was only for the test. Restoring it keeps the path position
                    // and any two-view-width offset intact.
                    sprites[i].worldX = savedX;
                    break;

                default:
                    break;
                }

                // While disabled or ended, animFrame moves forward by the frame delta, so elapsed
                // stays constant and the sprite holds still. The collision test above still runs.
                if (disabled || ended) {
                    sprites[i].animFrame += dt - lastTick;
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
                                    curveTable = EnvelopeTables.pitchCurveA;
                                    break;
                                case 2:
                                    curveTable = EnvelopeTables.pitchCurveB;
                                    break;
                                case 3:
                                    curveTable = EnvelopeTables.pitchCurveC;
                                    break;
                                case 4:
                                    curveTable = EnvelopeTables.pitchCurveD;
                                    break;
                                default:
                                    curveTable = null;
                            }
                            switch (sprites[i].timer) {
                                case 5:
                                    gridTable = pixelMapA;
                                    break;
                                case 6:
                                    gridTable = shortGridB;
                                    break;
                                case 7:
                                    gridTable = frames;
                                    break;
                                case 8:
                                    gridTable = pixelMapB;
                                    break;
                                case 9:
                                    gridTable = altTileSizes;
                                    break;
                                case 10:
                                    gridTable = shortGridF;
                                    break;
                                case 11:
                                    gridTable = shortGridG;
                                    break;
                                case 12:
                                    gridTable = shortGridH;
                                    break;
                                case 13:
                                    gridTable = shortGridI;
                                    break;
                                case 14:
                                    gridTable = shortGridJ;
                                    break;
                                case 15:
                                    gridTable = shortGridK;
                                    break;
                                case 16:
                                    gridTable = shortGridL;
                                    break;
                                case 17:
                                    gridTable = shortGridM;
                                    break;
                                case 18:
                                    gridTable = shortGridN;
                                    break;
                                case 19:
                                    gridTable = shortGridO;
                                    break;
                                case 20:
                                    gridTable = shortGridP;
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
                            if (sprites[i].worldY >= groundY << 8) {
                                segment = curveTable.length;
                            } else if (segment >= curveTable.length) {
                                // Running past the end puts the sprite at the last row's offset
                                // from the path origin, scaled by depthStepA and depthStepB.
                                sprites[i].worldX = sprites[i].posX + curveTable[(curveTable.length - 1)][1] * depthStepA;
                                sprites[i].worldY = sprites[i].posY + curveTable[(curveTable.length - 1)][2] * depthStepB;
                                // A negative value in column 7 of the last row shifts x by two
                                // view widths. x stays that far out; only the collision test folds
                                // it back into the view.
                                if (curveTable[(curveTable.length - 1)][7] < 0) {
                                    sprites[i].worldX += viewWidth << 9;
                                }
                            }
                            if (segment >= curveTable.length) {
                                // Backdating animFrame by the leftover time starts the next stage
                                // where this one overran, so stage timing does not drift by up to
                                // a frame at each change.
                                sprites[i].animFrame = dt - remaining;
                                sprites[i].posX = sprites[i].worldX;
                                sprites[i].posY = sprites[i].worldY;
                                // The last element of the final row gives the resting frame. Its
                                // sign is dropped, so a negative entry gives the same frame
                                // number.
                                sprites[i].state = curveTable[(curveTable.length - 1)][curveTable[(curveTable.length - 1)].length - 1];
                                if (sprites[i].state < 0) {
                                    sprites[i].state = -sprites[i].state;
                                }
                                // Moves from stage 0 to stage 1 of the same kind. posX and posY
                                // now hold the landing point that the later stages measure from.
                                sprites[i].phase++;
                                SoundManager.playSound(23);
                            } else {
                                int[] curveTemp = curveTable[segment];
                                // t is the part of the segment already done, in 16.16 fixed point:
                                // 150 ms into a 200 ms row gives 49152, three quarters of 65536.
                                long t = (remaining << 16) / curveTemp[0];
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
                        if (sprites[i].worldY >= groundY << 8) {
                            segment = gridTable.length;
                        } else if (segment >= gridTable.length) {
                            sprites[i].worldX = sprites[i].posX + gridTable[(gridTable.length - 1)][1] * depthStepA;
                            sprites[i].worldY = sprites[i].posY + gridTable[(gridTable.length - 1)][2] * depthStepB;
                            if (gridTable[(gridTable.length - 1)][7] < 0) {
                                sprites[i].worldX += viewWidth << 9;
                            }
                        }
                        if (segment >= gridTable.length) {
                            sprites[i].animFrame = dt - remaining;
                            sprites[i].posX = sprites[i].worldX;
                            sprites[i].posY = sprites[i].worldY;
                            sprites[i].state = gridTable[(gridTable.length - 1)][gridTable[(gridTable.length - 1)].length - 1];
                            if (sprites[i].state < 0) {
                                sprites[i].state = -sprites[i].state;
                            }
                            sprites[i].phase++;
                            SoundManager.playSound(23);
                        } else {
                            short[] curveTemp = gridTable[segment];
                            long t = (remaining << 16) / curveTemp[0];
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
                                sprites[i].animFrame = dt;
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
                            // The fall ends once worldY reaches endX pixels. Until then y grows
                            // linearly from the stage's starting y, at cellHeight / 256 units per
                            // ms.
                            if (sprites[i].worldY >= endX << 8) {
                                sprites[i].animFrame = dt;
                                sprites[i].phase++;
                                break;
                            }
                            sprites[i].worldY = sprites[i].posY + (elapsed * cellHeight >> 8);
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
                        // savedY holds the x the sprite would reach this frame. It is compared
                        // with savedX to see whether the sprite crosses the player's x.
                        savedY = sprites[i].posX + deltaX;
                        boolean playerHit = false;
                        if ((playerSprite.collidesWithHit(sprites[i]))
                            && (playerSprite.state == 12)) {
                            playerHit = true;
                        }
                        if (((((savedX > playerSprite.worldX)
                               && (savedY < playerSprite.worldX))
                              || ((savedX < playerSprite.worldX)
                                  && (savedY > playerSprite.worldX)))
                             && (playerSprite.state == 12))) {
                            if ((playerSprite.flipped)
                                && (sprites[i].phase == 5)
                                && (playerSprite.collidesWithHit(sprites[i]))) {
                                playerHit = true;
                            }
                            if ((!playerSprite.flipped)
                                && (sprites[i].phase == 4)
                                && (playerSprite.collidesWithHit(sprites[i]))) {
                                playerHit = true;
                            }
                        }
                        // A hit turns the sprite into phase 6, which scores 100, lingers 1 s and
                        // is then removed.
                        if (playerHit) {
                            sprites[i].animFrame = dt;
                            sprites[i].phase = 6;
                            stats.increment(10);
                            updateCounter(100, 0, dt, sprites[i].worldX, sprites[i].worldY - 2048, (byte) 11);
                        } else {
                            sprites[i].worldX = sprites[i].posX + deltaX;
                            // A sprite leaving the view on either side is dropped.
                            if (sprites[i].worldX < 0) {
                                pendingRemoval = true;
                            }
                            if (sprites[i].worldX > viewWidth << 8) {
                                pendingRemoval = true;
                            }
                            animState = dt - sprites[i].animFrame;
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
                        // spawnTrack, flagged when the sprite is right of the middle.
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
                            sprites[i].animFrame = dt;
                            sprites[i].phase = 12;
                            spawnTrack(dt, sprites[i].worldX, sprites[i].worldY, sprites[i].worldX > screenMid);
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
                        } else if (((playerSprite
                                    .collidesWithHit(sprites[i]))
                                   && (playerSprite.state == 12))
                                   || ((disabled)
                                       && ((playerSprite
                                            .collidesWithBox(sprites[i]))
                                           || (playerSprite
                                               .collidesWithHit(sprites[i]))))) {
                            sprites[i].animFrame = dt;
                            sprites[i].state = 3;
                            updateCounter(1000, 0, dt, sprites[i].worldX + 1792, sprites[i].worldY - 2048, (byte) 11);
                            stats.increment(9);
                        } else if (ended) {
                            sprites[i].animFrame += dt - lastTick;
                        } else {
                            // timer 1 walks pixelMapD; any other value walks pixelMapC.
                            short[][] tableE;
                            switch (sprites[i].timer) {
                            case 1:
                                tableE = pixelMapD;
                                break;
                            default:
                                tableE = pixelMapC;
                            }
                            segment = 0;
                            remaining = elapsed;
                            while ((segment < tableE.length)
                                   && (remaining >= tableE[segment][0])) {
                                remaining -= tableE[segment][0];
                                segment++;
                            }
                            // Walking off the path end removes the sprite and, like a catch,
                            // delays the next spawn by 3 s.
                            if (segment >= tableE.length) {
                                pendingRemoval = true;
                                nextSpawnTime = dt + 3000;
                            } else {
                                short[] segData = tableE[segment];
                                int t = (remaining << 16) / segData[0];
                                interpolatePoint(tableE, segment, t, sprites[i].posX, sprites[i].posY);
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
                        if (disabled) {
                            bonus = bonus + bonus;
                        }
                        setCaught(true);
                        targetSlot = -1;
                        // catchTime is set 5000 ms before now.
                        catchTime = dt - 5000;
                        hitCount++;
                        if (hitCount >= requiredHits) {
                            finishTime = dt;
                            // 1000 points per whole second left of 90 s. Reaching the goal at dt
                            // 61500 gives 28 × 1000 = 28000, added to the catch bonus.
                            timeBonus = 1000 * ((90000 - dt) / 1000);
                            updateCounterWithBonus(bonus + timeBonus, bonus, 0, dt, playerSprite.worldX, playerSprite.worldY - 1024, (byte) 15);
                        } else {
                            updateCounter(bonus, 0, dt, playerSprite.worldX, playerSprite.worldY - 1024, (byte) 15);
                        }
                        stats.increment(13);
                        pendingRemoval = true;
                    }
                    break;

                case 15: {
                        // lastSpawnIndex holds the tick this case last ran. The gap is clamped to
                        // 0..300 ms so a stall cannot throw the sprite across the screen, and
                        // animState is 8 units per ms of that gap.
                        if (lastSpawnIndex < 0) {
                            lastSpawnIndex = dt;
                        }
                        int dtEff = dt - lastSpawnIndex;
                        if (dtEff < 0) {
                            dtEff = 0;
                        }
                        if (dtEff > 300) {
                            dtEff = 300;
                        }
                        animState = dtEff << 3;
                        lastSpawnIndex = dt;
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
                                sprites[i].animFrame = dt;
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
                                sprites[i].animFrame = dt;
                                sprites[i].worldX = sprites[i].posX;
                                sprites[i].worldY = sprites[i].posY;
                                sprites[i].timer = 2;
                            }
                            break;
                        case 2:
                            // After 10 s of waiting it leaves toward the half the player is not
                            // in: a player right of the middle gives timer 4, which leaves left.
                            if (elapsed > 10000) {
                                sprites[i].animFrame = dt;
                                if (playerSprite.worldX > viewWidth << 7) {
                                    sprites[i].timer = 4;
                                } else {
                                    sprites[i].timer = 3;
                                }
                            }
                            // Contact starts the capture. ended freezes the other actors, the
                            // player goes to state 17 and is placed 1962 units beside the sprite
                            // on the side given by the player's flip.
                            if (playerSprite.collidesWithHit(sprites[i])) {
                                bonusActive = true;
                                stats.increment(16);
                                updateCounter(50, 0, dt, sprites[i].worldX, sprites[i].worldY - 2048, (byte) 15);
                                sprites[i].animFrame = dt;
                                sprites[i].timer = 5;
                                ended = true;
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
                            // After 2 s the sprite heads for the point left in baseX and posY
                            // after findNthObject(419, 0), converted from pixels. Each step is a
                            // 64th of the distance.
                            if (elapsed > 2000) {
                                sprites[i].animFrame = dt;
                                findNthObject(419, 0);
                                sprites[i].posX = baseX << 8;
                                sprites[i].posY = posY << 8;
                                stepDx = (sprites[i].posX - sprites[i].worldX) >> 6;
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
                                // alone; the sprite then snaps to the target, ended clears and the
                                // other actors resume.
                                sprites[i].worldX += animState * stepDx >> 6;
                                sprites[i].worldY += animState * stepDy >> 6;
                                sprites[i].state = elapsed >> 7 & 1;
                            } else {
                                sprites[i].animFrame = dt;
                                sprites[i].worldX = sprites[i].posX;
                                sprites[i].worldY = sprites[i].posY;
                                sprites[i].timer = 7;
                                lockTarget = -1;
                                ended = false;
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
}
