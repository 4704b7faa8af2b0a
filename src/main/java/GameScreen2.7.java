// Per-frame update of the actor's state machine: picks the next state and moves the actor.
public final class GameScreen2 implements EnvelopeTables {

    private short[] spriteTable;
    private short[] offsetTable;
    private short[] pathTable;
    private short[] stepTable;
    private short[] layoutTable;
    private short[] extraFrames;
    private short[] frameOffsetsY;
    private byte[] frameBytes;
    private byte[] fallBytes;
    private byte[] frameLeft;
    private byte[] mapDataO;
    private byte[] frameIndexA;
    private byte[] mapDataR;
    private byte[] mapDataS;
    private byte[] frameRight;
    private short[] shortTableB;
    private byte[] byteTableA;
    private GameConfig config;
    private GameContext context;
    private int viewWidth = 128;
    ScrollSyncData stats = null;
    private OutsideActor playerSprite;
    private OutsideActor actor;
    private int deathTime;
    private byte[] activeFrames = null;
    /**
     * Milliseconds: the wait before phase 2 rerolls, and the length of phase 6.
     */
    private int delayTimer;

    /**
     * lastFlipTime gates cell pickup for 1000 ms after a landing. lastTurnTime limits EA/EB turns
     * to one per 600 ms.
     */
    private int lastUpdateTime;
    private int lastFlipTime;
    private int lastTurnTime;

    /**
     * ceilingY and floorY hold whole units and are shifted by 8 before comparing with worldY.
     */
    private int ceilingY;
    private int floorY;
    private boolean disabled;
    private boolean ended;

    // Cell entries, four shorts each: x, y, second row, kind.
    private short[] cellRowShorts = null;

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
                // Once ended, shift all timers forward so the actor stays frozen in place.
                if (ended) {
                    // Moving animFrame by the same delta keeps elapsed (currentTime - animFrame)
                    // constant, so a frozen phase resumes at the same point. Phases not listed
                    // here, such as 7, 63..65 and 81's neighbours outside the list, keep running
                    // after ended.
                    actor.animFrame += deltaTime;
                    lastUpdateTime += deltaTime;
                    lastFlipTime += deltaTime;
                    lastTurnTime += deltaTime;
                    actor.speedX += deltaTime;
                    lastUpdateTime = currentTime;
                    return;
                }
                break;
        }
        // -1 marks an actor that has not started. All timers begin now, so elapsed is 0 on this
        // first frame.
        if (actor.animFrame == -1) {
            lastTurnTime = currentTime;
            lastFlipTime = currentTime;
            lastUpdateTime = currentTime;
            actor.animFrame = currentTime;
            actor.speedX = 0;
        }
        // Both values use animFrame as it was at frame start. Branches that reset animFrame below
        // affect only the next frame.
        int elapsed = currentTime - actor.animFrame;
        int timerDelta = currentTime - actor.animFrame;
        // Phase changes are staged in tmpPhase and committed once at the end, so the bounds check
        // still runs and the phase timer resets only on a real change.
        int tmpPhase = actor.phase;
        actor.speedX = timerDelta;
        switch (actor.phase) {
            case 1:
                actor.state = 2;
                if (timerDelta > 300 || disabled) {
                    tmpPhase = 2;
                    // With a non-negative random value the wait falls in 750..1999 ms.
                    delayTimer = 750 + randomNonNegative() % 1250;
                }
                break;
            case 2:
            {
                if (timerDelta > delayTimer) {
                    actor.animFrame = currentTime;
                    actor.speedX = 0;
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
                    int xIntD = (actor.worldX - playerSprite.worldX) >> 8;
                    int dy = (actor.worldY - playerSprite.worldY) >> 8;
                    if (disabled) {
                        if (dy > -5 && dy < 4) {
                            // Sets flipped when the player is to the right and clears it when the
                            // player is to the left. Because flipped walks toward smaller x, a
                            // disabled actor turns to walk away from a player on roughly the same
                            // row (dy -4..3 whole units).
                            if (!actor.flipped) {
                                if (xIntD < 0) {
                                    actor.flipped = true;
                                }
                            } else if (xIntD > 0) {
                                actor.flipped = false;
                            }
                        }
                    } else if (actor.worldX >= 8192 && actor.worldX <= 24576) {
                        // Negating when not flipped makes xIntD the player's distance in the
                        // walking direction, since flipped walks toward smaller x. A positive
                        // value means the player is ahead.
                        if (!actor.flipped) {
                            xIntD = -xIntD;
                        }
                        if (dy > 9 && dy < 27 && xIntD > 10 && xIntD < 14) {
                            delayTimer = 830;
                            actor.animFrame = currentTime;
                            actor.speedX = 0;
                            tmpPhase = 6;
                        } else if (-dy > 9 && -dy < 27 && xIntD > 10 && xIntD < 14) {
                            // f2 gates phase 31 and f1 gates this block's other phase, using
                            // stats.get(0) as the threshold value. Visible and not active, or
                            // neither: f2 needs at least 3 and f1 at least 2. Visible and active:
                            // 2 and 1. Active but not visible: nothing is gated.
                            int f1 = 1;
                            int f2 = 1;
                            if (config.isVisible()) {
                                if (!config.isActive()) {
                                    if (stats.get(0) < 3) {
                                        f2 = 0;
                                    }
                                    if (stats.get(0) < 2) {
                                        f1 = 0;
                                    }
                                } else {
                                    if (stats.get(0) < 2) {
                                        f2 = 0;
                                    }
                                    if (stats.get(0) < 1) {
                                        f1 = 0;
                                    }
                                }
                            }
                            if (!config.isVisible() && !config.isActive()) {
                                if (stats.get(0) < 3) {
                                    f2 = 0;
                                }
                                if (stats.get(0) < 2) {
                                    f1 = 0;
                                }
                            }
                            // Bit 8 of the random value is a 50/50 pick. If f2 is allowed but the
                            // pick fails, the actor still falls through to the f1 phase when f1 is
                            // allowed.
                            if (f2 != 0 && (randomNonNegative() & 256) != 0) {
                                actor.animFrame = currentTime;
                                actor.speedX = 0;
                                actor.posX = actor.worldX;
                                actor.posY = actor.worldY;
                                tmpPhase = 31;
                            } else if (f1 != 0) {
                                actor.animFrame = currentTime;
                                actor.speedX = 0;
                                actor.posX = actor.worldX;
                                actor.posY = actor.worldY;
                                tmpPhase = 41;
                            }
                        }
                        // The dy windows 10..26, -26..-10 and -44..-28 do not overlap (27 falls in
                        // none), so at most one of these blocks changes the phase in one frame.
                        if (-dy > 27 && -dy < 45 && xIntD > 10 && xIntD < 14) {
                            int f1 = 1;
                            int f2 = 1;
                            if (config.isVisible()) {
                                if (!config.isActive()) {
                                    if (stats.get(0) < 3) {
                                        f2 = 0;
                                    }
                                    if (stats.get(0) < 7) {
                                        f1 = 0;
                                    }
                                } else {
                                    if (stats.get(0) < 2) {
                                        f2 = 0;
                                    }
                                    if (stats.get(0) < 4) {
                                        f1 = 0;
                                    }
                                }
                            }
                            if (!config.isVisible() && !config.isActive()) {
                                if (stats.get(0) < 3) {
                                    f2 = 0;
                                }
                                if (stats.get(0) < 7) {
                                    f1 = 0;
                                }
                            }
                            if (f2 != 0 && (randomNonNegative() & 256) != 0) {
                                actor.animFrame = currentTime;
                                actor.speedX = 0;
                                actor.posX = actor.worldX;
                                actor.posY = actor.worldY;
                                tmpPhase = 31;
                            } else if (f1 != 0) {
                                actor.animFrame = currentTime;
                                actor.speedX = 0;
                                actor.posX = actor.worldX;
                                actor.posY = actor.worldY;
                                tmpPhase = 32;
                            }
                        }
                    }
                    if (tmpPhase == 2) {
                        // Multiplying before dividing keeps precision. A 33 ms frame gives
                        // 33*6912/1056 = 216, about 0.84 units.
                        int scrollX = deltaTime * 6912 / 1056;
                        int leftBound = actor.worldX;
                        int rightBound = actor.worldX;
                        if (actor.flipped) {
                            actor.worldX -= scrollX;
                            // 640 is 2.5 units. The actor turns and snaps to 1280 (5 units). On
                            // the right the limit is 2.5 units short of viewWidth, and the snap is
                            // 5 units short, which is 31488 for width 128.
                            if (actor.worldX <= 640) {
                                actor.flipped = false;
                                actor.worldX = 1280;
                            }
                        } else {
                            actor.worldX += scrollX;
                            if (actor.worldX >= (viewWidth << 8) - 0x280) {
                                actor.flipped = true;
                                actor.worldX = (viewWidth - 5) << 8;
                            }
                        }
                        // After these two checks leftBound holds the larger and rightBound the
                        // smaller of the old and new x, so the cell test below asks whether the
                        // cell's x lies inside the span swept this frame. That holds even when the
                        // edge snap moved the actor.
                        if (leftBound < actor.worldX) {
                            leftBound = actor.worldX;
                        }
                        if (rightBound > actor.worldX) {
                            rightBound = actor.worldX;
                        }
                        int ixc = 0;
                        // cellRowShorts must be non-null with a length that is a multiple of 4,
                        // because each step reads ixc+1..ixc+3.
                        while (ixc < cellRowShorts.length) {
                            short wcpKind = cellRowShorts[ixc + 3];
                            int cx = cellRowShorts[ixc] << 8;
                            int cy = cellRowShorts[ixc + 1] << 8;
                            int cdy = actor.worldY - cy;
                            if (cdy < 0) {
                                cdy = -cdy;
                            }
                            int pdy = actor.worldY - playerSprite.worldY;
                            if (pdy < 0) {
                                pdy = -pdy;
                            }
                            if (cdy < 0x300 && leftBound >= cx && rightBound <= cx) {
                                if (wcpKind == 0xCF) {
                                    actor.flipped = true;
                                    actor.worldX = cx;
                                    floorY = cellRowShorts[ixc + 2];
                                    actor.posX = actor.worldX;
                                    actor.posY = actor.worldY;
                                    tmpPhase = 61;
                                } else if (wcpKind == 0xEA && currentTime - lastTurnTime > 600 && actor.flipped) {
                                    if (actor.worldX < cx) {
                                        actor.worldX = cx;
                                    }
                                    actor.posX = actor.worldX;
                                    actor.posY = actor.worldY;
                                    tmpPhase = 71;
                                    lastTurnTime = currentTime;
                                } else if (wcpKind == 0xEB && currentTime - lastTurnTime > 600 && !actor.flipped) {
                                    if (actor.worldX > cx) {
                                        actor.worldX = cx;
                                    }
                                    actor.posX = actor.worldX;
                                    actor.posY = actor.worldY;
                                    tmpPhase = 72;
                                    lastTurnTime = currentTime;
                                } else if (wcpKind != 0xE8 && wcpKind != 0xC9 && wcpKind != 0xEA) {
                                    if (wcpKind != 0xE9 && wcpKind != 0xCA && wcpKind != 0xEB) {
                                        // The remaining kinds are taken only 1000 ms after the
                                        // last landing, which sets lastFlipTime. A disabled actor
                                        // may also take one sooner when the player is within 0x480
                                        // (4.5 units) vertically.
                                        if (currentTime - lastFlipTime > 1000
                                                || (disabled && pdy < 0x480)) {
                                            int py = (cellRowShorts[ixc + 2] << 8) - playerSprite.worldY;
                                            if (py < 0) {
                                                py = -py;
                                            }
                                            // A disabled actor skips a cell whose third-short row
                                            // lies within 3 units of the player.
                                            if (!disabled || py > 0x300) {
                                                // The first switch sets position and limits, and the
                                                // second sets facing and phase. In both pairs the
                                                // cell's third short ends up as the destination:
                                                // D2/D6 make it floorY, reached via 10/11 then
                                                // 12/13, and D4/D8 make it ceilingY, reached via
                                                // 14/15 then 16/17. D3 and D7 act only when
                                                // disabled.
                                                switch (wcpKind) {
                                                    case 0xD2:
                                                    case 0xD6:
                                                        actor.worldX = cx;
                                                        ceilingY = cellRowShorts[ixc + 1];
                                                        floorY = cellRowShorts[ixc + 2];
                                                        actor.animFrame = currentTime;
                                                        actor.speedX = 0;
                                                        break;
                                                    case 0xD3:
                                                    case 0xD7:
                                                        if (disabled) {
                                                            actor.worldX = cx;
                                                            ceilingY = cellRowShorts[ixc + 1];
                                                            floorY = cellRowShorts[ixc + 2];
                                                            actor.animFrame = currentTime;
                                                            actor.speedX = 0;
                                                        }
                                                        break;
                                                    case 0xD4:
                                                    case 0xD8:
                                                        actor.worldX = cx;
                                                        ceilingY = cellRowShorts[ixc + 2];
                                                        floorY = cellRowShorts[ixc + 1];
                                                        actor.animFrame = currentTime;
                                                        break;
                                                }
                                                switch (wcpKind) {
                                                    case 0xD2:
                                                        actor.flipped = false;
                                                        tmpPhase = 10;
                                                        break;
                                                    case 0xD3:
                                                        if (disabled) {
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
                                                        if (disabled) {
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
                            ixc += 4;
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
                } else if (disabled) {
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
                } else if (disabled) {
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
                    int ydiff2 = actor.worldY - playerSprite.worldY;
                    if (ydiff2 < 0) {
                        ydiff2 = -ydiff2;
                    }
                    if (ydiff2 < 3) {
                        // Unlike the disabled branches, this faces the actor toward the player:
                        // flipped when the actor is to the player's right.
                        actor.flipped = actor.worldX > playerSprite.worldX;
                    }
                } else if (disabled) {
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

                    if (disabled) {
                        tmpPhase = 2;
                    } else {
                        tmpPhase = 7;
                    }
                } else {
                    // 42/12 is 3.5 raw units per ms, so a 33 ms frame gives 115. Cells crossed
                    // this frame turn the actor; the span is checked from the pre-move x.
                    int scrollX = deltaTime * 42 / 12;
                    if (actor.flipped) {
                        actor.worldX -= scrollX;

                        for (int ixc = 0; ixc < cellRowShorts.length; ixc += 4) {
                            short wcpKind = cellRowShorts[ixc + 3];
                            int cx = cellRowShorts[ixc] << 8;
                            int cy = cellRowShorts[ixc + 1] << 8;
                            int cdy = actor.worldY - cy;

                            if (cdy < 0) {
                                cdy = -cdy;
                            }

                            if (cdy < 0x300 && actor.worldX + scrollX >= cx && actor.worldX <= cx) {
                                switch (wcpKind) {
                                    case 0xC9:
                                    case 0xCF:
                                    case 0xE8:
                                        actor.flipped = false;
                                        break;
                                }
                            }
                        }
                    } else {
                        actor.worldX += scrollX;

                        for (int ixc = 0; ixc < cellRowShorts.length; ixc += 4) {
                            short wcpKind = cellRowShorts[ixc + 3];
                            int cx = cellRowShorts[ixc] << 8;
                            int cy = cellRowShorts[ixc + 1] << 8;
                            int cdy = actor.worldY - cy;

                            if (cdy < 0) {
                                cdy = -cdy;
                            }

                            if (cdy < 0x300 && actor.worldX - scrollX <= cx && actor.worldX >= cx) {
                                switch (wcpKind) {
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
                // elapsed*60/1000 is a 60-per-second frame index: 500 ms gives 30. shortTableB
                // must be at least as long as byteTableA.
                int wi = elapsed * 60 / 1000;
                if (wi >= byteTableA.length) {
                    actor.posX = actor.worldX;
                    actor.posY = actor.worldY;
                    tmpPhase = 1;
                } else {
                    actor.worldX = actor.posX;
                    actor.worldY = actor.posY - shortTableB[wi];
                    actor.state = byteTableA[wi];
                }
            }
            break;
            case 10:
                if (timerDelta > 250) {
                    int ydiff = playerSprite.worldY - 4608 - actor.worldY;
                    if (ydiff < 0) {
                        ydiff = -ydiff;
                    }
                    if (disabled && ydiff < 0x300) {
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
                    if (disabled && ydiff < 0x300) {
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
                // tidx 18, row 1, col 2. The mapDataR, mapDataS and frameRight tables need 16
                // entries.
                int tidx = elapsed * 60 / 1000;
                int col = tidx & 15;
                int row = tidx >> 4;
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
                    if (disabled && dy <= 0x300) {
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
                    actor.worldX += mapDataR[col] << 8;
                    actor.worldY += mapDataS[col] << 8;
                    actor.state = frameRight[col];
                }
            }
            break;
            case 13:
            {
                int tidx = elapsed * 60 / 1000;
                int col = tidx & 15;
                int row = tidx >> 4;
                if (actor.worldY >= floorY << 8) {
                    actor.worldX = actor.posX - 0xC00;
                    actor.worldY = floorY << 8;
                    lastFlipTime = currentTime;
                    int dy = playerSprite.worldY - actor.worldY;
                    if (dy < 0) {
                        dy = -dy;
                    }
                    if (disabled && dy <= 0x300) {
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
                    actor.worldX -= mapDataR[col] << 8;
                    actor.worldY += mapDataS[col] << 8;
                    actor.state = frameRight[col];
                }
            }
            break;
            case 14:
                if (timerDelta > 250) {
                    int ydiff = playerSprite.worldY + 4608 - actor.worldY;
                    if (ydiff < 0) {
                        ydiff = -ydiff;
                    }
                    if (disabled && ydiff < 0x300) {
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
                    if (disabled && ydiff < 0x300) {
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
                int tidx = elapsed * 60 / 1000;
                int col = tidx & 15;
                int row = tidx >> 4;
                // Climbing phases 16/17 stop at ceilingY and toggle facing. When disabled near the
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
                    if (disabled && dy <= 0x300) {
                        tmpPhase = 13;
                        actor.posX = actor.worldX;
                        actor.posY = actor.worldY;
                    } else {
                        tmpPhase = 1;
                    }
                } else {
                    actor.worldX = actor.posX + (row << 9);
                    actor.worldY = actor.posY - row * 768;
                    actor.worldX += frameLeft[col] << 8;
                    actor.worldY += mapDataO[col] << 8;
                    actor.state = frameIndexA[col];
                }
            }
            break;
            case 17:
            {
                int tidx = elapsed * 60 / 1000;
                int col = tidx & 15;
                int row = tidx >> 4;
                if (actor.worldY <= ceilingY << 8) {
                    actor.flipped = !actor.flipped;
                    actor.worldX = actor.posX - 0xC00;
                    actor.worldY = ceilingY << 8;
                    lastFlipTime = currentTime;
                    int dy = playerSprite.worldY - actor.worldY;
                    if (dy < 0) {
                        dy = -dy;
                    }
                    if (disabled && dy <= 0x300) {
                        tmpPhase = 12;
                        actor.posX = actor.worldX;
                        actor.posY = actor.worldY;
                    } else {
                        tmpPhase = 1;
                    }
                } else {
                    actor.worldX = actor.posX - (row << 9);
                    actor.worldY = actor.posY - row * 768;
                    actor.worldX -= frameLeft[col] << 8;
                    actor.worldY += mapDataO[col] << 8;
                    actor.state = frameIndexA[col];
                }
            }
            break;
            case 21:
            {
                // Phases 21..24 each last 800 ms: 400 ms offset by 1301 raw units, then 400 ms at
                // posX. 21..23 call spawnTrack on the way to the next, so a full run makes three
                // calls. Disabled drops back to 2 without a call.
                if (elapsed > 800) {
                    actor.worldX = actor.posX;
                    if (disabled) {
                        tmpPhase = 2;
                    } else {
                        tmpPhase = 22;
                        spawnTrack(currentTime, actor.worldX, actor.worldY, actor.flipped);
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
                    if (disabled) {
                        tmpPhase = 2;
                    } else {
                        tmpPhase = 23;
                        spawnTrack(currentTime, actor.worldX, actor.worldY, actor.flipped);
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
                    if (disabled) {
                        tmpPhase = 2;
                    } else {
                        tmpPhase = 24;
                        spawnTrack(currentTime, actor.worldX, actor.worldY, actor.flipped);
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
                    if (disabled) {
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
                    if (disabled) {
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
                } else if (disabled) {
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
                int wi = elapsed - 167;
                // This is a parabola with its apex 12480 at 167 ms. With posY 14336 from phase 63,
                // the factor is 1856/167 = 11, and worldY first reaches 14336 again at wi 168
                // (11*169 + 12480 = 14339). The wi > 0 check lets only the descending half end the
                // phase.
                actor.worldY = (actor.posY - 12480) / 167 * (wi * wi / 167) + 12480;
                if (wi > 0 && actor.worldY >= 14336) {
                    actor.posY = actor.worldY;
                    tmpPhase = 65;
                    actor.flipped = !actor.flipped;
                }
            }
            break;
            case 65:
                // Falls 174/12 = 14.5 raw units per ms until it reaches 14336.
                actor.worldY = (actor.posY + ((elapsed * 174) / 12));
                actor.state = 6;
                if (actor.worldY >= 14336) {
                    actor.state = 0;

                    tmpPhase = 2;

                    actor.posY = 14336;
                    actor.worldY = 14336;
                    activeFrames = fallBytes;
                    playSound((byte) 13);
                    SoundManager.vibrate2(250);

                    deathTime = currentTime;
                }
                break;
            case 71:
                tmpPhase = advanceLeft(elapsed, tmpPhase);
                break;
            case 72:
                tmpPhase = advanceRight(elapsed, tmpPhase);
                break;
            case 81:
            {
                // Steps every 16000/60 ≈ 267 ms. From step 2 on, facing alternates with each step,
                // and step 28 (about 7.47 s) moves on to 82.
                int wi = (elapsed * 60) / 16000;
                if (wi >= 28) {
                    tmpPhase = 82;
                }
                if (wi >= 2) {
                    actor.flipped = (wi & 1) == 1;
                }
                actor.state = 10;
            }
            break;
            case 82:
            {
                int fi = elapsed * 60 / 1000;
                short yoff = 0;
                // These index windows need extraFrames to have at least 11 entries and
                // frameOffsetsY at least 7. Outside the windows the y offset is 0. The phase ends
                // at frame 70, about 1167 ms.
                if (fi >= 1 && fi <= 11) {
                    yoff = extraFrames[fi - 1];
                }
                if (fi >= 22 && fi <= 28) {
                    yoff = frameOffsetsY[fi - 22];
                }
                if (fi >= 33 && fi <= 43) {
                    yoff = extraFrames[fi - 33];
                }
                if (fi >= 54 && fi <= 60) {
                    yoff = frameOffsetsY[fi - 54];
                }
                actor.worldY = actor.posY - yoff;
                actor.state = 18;
                if (fi >= 70) {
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
                tmpPhase = updateBounce(currentTime, elapsed, tmpPhase);
                break;
            case 94:
                tmpPhase = initDescent(elapsed, tmpPhase);
                break;
            case 95:
                tmpPhase = stepSprite(elapsed, tmpPhase);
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

        // Resetting animFrame gives the new phase an elapsed that starts from 0 on the next frame.
        if (actor.phase != tmpPhase) {
            actor.phase = tmpPhase;
            actor.animFrame = currentTime;
            actor.speedX = 0;
        }

        // deltaTime on the next call is measured from here, so this is set on every normal path.
        lastUpdateTime = currentTime;
    }
}
