/**
 * Positions are fixed point with 8 fractional bits: x >> 8 gives pixels, and 256 units make one
 * pixel.
 */
public final class GameScreen2 implements EnvelopeTables {
    private short[] amplitudeTable;
    private short[] bgTiles;
    private short[] bgSlideData;
    private short[] armFrames;
    private short[] dxTable;
    private short[] dyTable;
    private byte[] frameIndexA;
    private byte[] frameIndexB;
    private byte[] fallBytes;
    private byte[] leftFrames;
    private byte[] mapDataF;
    private short[] heightTable2;
    private short[] jumpTable;
    private byte[] byteTableB;
    private short[][] coordTables;
    private KeyState keyState;
    private Config config;
    private Engine engine;
    private int viewHeight = 128;
    private Sprite playerSprite;
    private Sprite boatSprite;
    private Sprite actor;
    private int scriptIndex;
    private int phase = 1;
    private int deathTime;
    private byte[] activeFrames = null;
    private int savedY;
    private int triggerTime = -1;
    private int delayTimer;
    private int floorY;
    private boolean stepPending;
    private byte[][] frames2;
    private int startTime = -1;
    private int cooldown;
    private boolean disabled;
    private boolean ended;
    private int spriteCount = 0;
    private Sprite[] sprites = null;
    private int firstLandTime;
    private int baseSpeed;
    private int bandHeight;
    private int bandCount;
    private int bandStep;

    private int stepSprite(int elapsed, int state) {
        int frame;
        // At 60 frames per 8000 ms, frame 15 is reached at 2000 ms. From about 2134 ms the actor
        // settles at baseY, flipped, with a delay of 750 ms plus randomNonNegative() % 1250. The
        // three tables need at least 16 entries.
        if ((frame = elapsed * 60 / 8000) < 16) {
            this.actor.y = this.actor.baseY + this.heightTable2[frame];
            this.actor.frame = this.byteTableB[frame];
            this.actor.flipped = EnvelopeTables.enabledFlags[frame];
        } else {
            state = 2;
            this.actor.y = this.actor.baseY;
            this.actor.flipped = true;
            this.delayTimer = 750 + this.randomNonNegative() % 1250;
        }
        return state;
    }

    private int initDescent(int elapsed, int state) {
        // After 3000 ms, and not while disabled, the actor is placed at x 119 px and baseY 92 px,
        // with y starting 18 px below baseY.
        if (elapsed > 3000 && !this.disabled) {
            Sprite target = this.actor;
            this.actor.x = 30464;
            target.baseX = 30464;
            Sprite target2 = this.actor;
            this.actor.y = 23552;
            target2.baseY = 23552;
            this.actor.y += 4608;
            state = 95;
        }
        return state;
    }

    private int updateBounce(int now, int elapsed, int state) {
        int offset = 0;
        // rise = elapsed * 12 units: 100 ms moves y 1200 units (about 4.7 px) down, and x moves
        // half as far.
        final int rise = (elapsed * 6 << 2) * 6 / 12;
        this.actor.y = this.actor.baseY + rise;
        offset = rise;
        // The side is re-tested against the current x every tick, so x moves toward the 64 px line
        // (16384 units) from either side.
        if (this.actor.x > 16384) {
            offset = -rise;
        }
        this.actor.x = this.actor.baseX + (offset >> 1);
        // triggerTime and stepPending make this fire only once, on the first tick the actor passes
        // below viewHeight px.
        if (this.actor.y > this.viewHeight << 8 && this.triggerTime == -1 && !this.stepPending) {
            this.triggerTime = now;
            this.savedY = this.actor.x;
            this.updateCounter(3000, 1, now, this.actor.x, this.actor.y - 4096, (byte) 15);
            SoundManager.vibrate2(250);
            this.stepPending = true;
        }
        if (this.actor.y + (this.actor.boxTop << 8) > this.viewHeight << 8) {
            state = 94;
        }
        // The frame changes every 64 ms: 15 flipped, 14 flipped, 14, then 15, which makes a 256 ms
        // loop.
        switch (elapsed >> 6 & 0x3) {
            case 0: {
                this.actor.frame = 15;
                this.actor.flipped = true;
                break;
            }
            case 2: {
                this.actor.frame = 14;
                this.actor.flipped = false;
                break;
            }
            case 3: {
                this.actor.frame = 15;
                this.actor.flipped = false;
                break;
            }
            case 1: {
                this.actor.frame = 14;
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
        this.actor.x = this.actor.baseX + offset;
        final int screenX = this.actor.x >> 8;
        // The 100 ms grace keeps an actor that starts at an edge from turning at once. An edge is
        // within boxRight * 2 px of either side of a 128 px width.
        if (elapsed > 100 && (screenX > 128 - (this.actor.boxRight << 1) || screenX < this.actor.boxRight << 1)) {
            this.actor.baseX = this.actor.x;
            this.actor.baseY = this.actor.y;
            // Frames are picked from the facing before it is toggled below. The reverse turn picks
            // the opposite set.
            if (this.actor.flipped) {
                this.activeFrames = this.leftFrames;
            } else {
                this.activeFrames = this.mapDataF;
            }
            this.deathTime = now;
            state = 93;
            this.actor.flipped = !this.actor.flipped;
            SoundManager.vibrate2(250);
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
        this.actor.x = this.actor.baseX + offset;
        final int screenX = this.actor.x >> 8;
        if (elapsed > 100 && (screenX > 128 - (this.actor.boxRight << 1) || screenX < this.actor.boxRight << 1)) {
            this.actor.baseX = this.actor.x;
            // Lifts y and baseY together by 2048 units (8 px).
            this.actor.baseY = (this.actor.y -= 2048);
            if (!this.actor.flipped) {
                this.activeFrames = this.leftFrames;
            } else {
                this.activeFrames = this.mapDataF;
            }
            this.deathTime = now;
            state = 92;
            this.actor.flipped = !this.actor.flipped;
            SoundManager.vibrate2(250);
        }
        return state;
    }

    private int advanceRight(int elapsed, int state) {
        int step;
        // Steps run at 60 per second. Both tables are indexed with dxTable's length, so dyTable
        // must be at least as long. Past the end the last offsets are held and y drops 200 units
        // per extra step. dy is subtracted, so positive values lift the actor.
        if ((step = elapsed * 60 / 1000) < this.dxTable.length) {
            this.actor.x = this.actor.baseX + this.dxTable[step];
            this.actor.y = this.actor.baseY - this.dyTable[step];
        } else {
            this.actor.x = this.actor.baseX + this.dxTable[this.dxTable.length - 1];
            this.actor.y = this.actor.baseY - this.dyTable[this.dxTable.length - 1];
            final int extraSteps = step - this.dxTable.length;
            this.actor.y += extraSteps * 2400 / 12;
        }
        // The hop lands once y is back at or below baseY. baseX takes the full hop width so the
        // next hop starts at the landing point. A first dy of 0 or less lands on the first tick.
        if (this.actor.y >= this.actor.baseY) {
            this.actor.frame = 0;
            state = 2;
            this.actor.baseX += this.dxTable[this.dxTable.length - 1];
            this.actor.y = this.actor.baseY;
        }
        return state;
    }

    /**
     * This mirrors advanceRight, with the hop going left.
     */
    private int advanceLeft(int elapsed, int state) {
        int step;
        if ((step = elapsed * 60 / 1000) < this.dxTable.length) {
            this.actor.x = this.actor.baseX - this.dxTable[step];
            this.actor.y = this.actor.baseY - this.dyTable[step];
        } else {
            this.actor.x = this.actor.baseX - this.dxTable[this.dxTable.length - 1];
            this.actor.y = this.actor.baseY - this.dyTable[this.dxTable.length - 1];
            final int extraSteps = step - this.dxTable.length;
            this.actor.y += extraSteps * 2400 / 12;
        }
        if (this.actor.y >= this.actor.baseY) {
            this.actor.frame = 0;
            state = 2;
            this.actor.baseX -= this.dxTable[this.dxTable.length - 1];
            this.actor.y = this.actor.baseY;
        }
        return state;
    }

    /**
     * This mirrors advanceLeft at half the width, landing 3 px above floorY instead of at baseY.
     */
    private int approachFloor(int now, int elapsed, int state) {
        int step;
        if ((step = elapsed * 60 / 1000) < this.dxTable.length) {
            this.actor.x = this.actor.baseX - (this.dxTable[step] >> 1);
            this.actor.y = this.actor.baseY - this.dyTable[step];
        } else {
            this.actor.x = this.actor.baseX - (this.dxTable[this.dxTable.length - 1] >> 1);
            this.actor.y = this.actor.baseY - this.dyTable[this.dxTable.length - 1];
            final int extraSteps = step - this.dxTable.length;
            this.actor.y += extraSteps * 2400 / 12;
        }
        // The subtraction binds before the shift. firstLandTime is stamped once, 9 px above the
        // floor, before the landing 3 px above it snaps y and baseY.
        if (this.firstLandTime == -1 && this.actor.y >= this.floorY - 9 << 8) {
            this.firstLandTime = now;
        }
        if (this.actor.y >= this.floorY - 3 << 8) {
            this.actor.frame = 0;
            state = 62;
            this.actor.baseX -= this.dxTable[this.dxTable.length - 1] >> 1;
            this.actor.y = (this.actor.baseY = this.floorY - 3 << 8);
        }
        return state;
    }

    private int updateDive(int now, int elapsed, int state) {
        int step;
        // jumpTable holds (dx, dy) pairs, one pair per 60 Hz step, so step s reads indices 2s and
        // 2s+1. The length must be even, or the last pair's dy index runs past the end. Once the
        // pairs run out, the last pair is held and the actor drops a further 345 units per extra
        // step.
        if ((step = elapsed * 60 / 1000) << 1 >= this.jumpTable.length) {
            final int fallSteps = step - (this.jumpTable.length >> 1);
            int dx = 448 + this.jumpTable[this.jumpTable.length - 2];
            if (this.actor.flipped) {
                dx = -dx;
            }
            this.actor.x = this.actor.baseX + dx;
            this.actor.y = this.actor.baseY + fallSteps * 345;
            this.actor.y += this.jumpTable[this.jumpTable.length - 2 + 1];
            if (this.actor.y >= this.floorY) {
                this.activeFrames = this.fallBytes;
                SoundManager.playSound(13);
                SoundManager.vibrate2(250);
                this.deathTime = now;
                this.actor.baseX = this.actor.x;
                this.actor.baseY = (this.actor.y = this.floorY);
                // This reads the actor's own state, not the state argument. A landing while
                // already in 34 ends in 35. Any other landing faces the player and moves floorY
                // 4608 units (18 px) lower for the next dive.
                if (this.actor.state == 34) {
                    state = 35;
                } else {
                    this.actor.flipped = (this.actor.x > this.playerSprite.x);
                    this.floorY = this.actor.y + 4608;
                    state = 34;
                }
            }
        } else {
            this.actor.frame = 13;
            int dx = 448 + this.jumpTable[step << 1];
            if (this.actor.flipped) {
                dx = -dx;
            }
            this.actor.x = this.actor.baseX + dx;
            this.actor.y = this.actor.baseY + this.jumpTable[(step << 1) + 1];
        }
        return state;
    }

    private void updateSpriteState(final int elapsed) {
        if (CacheUtil.isCached(9)) {
            this.boatSprite.frame = 3;
        } else if (elapsed > 200) {
            if (this.boatSprite.frame != 3) {
                // Moving stateStart 200 ms later makes the next elapsed read about 200 less, so
                // the state's own threshold counts again from the frame switch. In state 5 the
                // exit comes near 500 ms instead of 300. runScript overwrites stateElapsed on the
                // next tick.
                this.boatSprite.stateStart += 200;
                this.boatSprite.stateElapsed += 200;
                this.boatSprite.frame = 3;
            }
        } else if (this.boatSprite.frame < 2) {
            this.boatSprite.frame = 2;
        }
    }

    private void runScript(final int now) {
        if (this.startTime == -1) {
            this.startTime = now;
        }
        if (this.frames2 == null) {
            return;
        }
        if (this.disabled) {
            // Setting stateStart to now minus the last elapsed keeps elapsed frozen while paused.
            // Timing resumes where it stopped once disabled and ended are both clear.
            this.boatSprite.stateStart = now - this.boatSprite.stateElapsed;
            return;
        }
        if (this.ended) {
            this.boatSprite.stateStart = now - this.boatSprite.stateElapsed;
            return;
        }
        // A stateStart of -1 means the state has not started, so timing counts from this tick.
        if (this.boatSprite.stateStart == -1) {
            this.boatSprite.stateStart = now;
        }
        final int elapsed = now - this.boatSprite.stateStart;
        this.boatSprite.stateElapsed = elapsed;
        int nextState = this.boatSprite.state;
        switch (this.boatSprite.state) {
            case 1: {
                this.boatSprite.frame = 3;
                if (elapsed > 300) {
                    nextState = 2;
                    break;
                }
                break;
            }
            case 2: {
                this.boatSprite.frame = 3;
                if (elapsed > 300) {
                    // Row layout used here: [0] target column, [1] flags, [2] alternate column
                    // used when bit 2 (0x4) is set, [3] type selector and [4] data for the dropped
                    // sprite.
                    final int stepFlags = this.frames2[this.scriptIndex][1];
                    int targetX;
                    // Bit 2 sends the sprite to the alternate column at the faster state-9 speed.
                    // It then returns to column [0] through states 10, 11 and 3.
                    if ((stepFlags & 0x4) != 0x0) {
                        nextState = 9;
                        targetX = this.computeTargetX(this.frames2[this.scriptIndex][2], stepFlags) << 8;
                    } else {
                        nextState = 3;
                        targetX = this.computeTargetX(this.frames2[this.scriptIndex][0], stepFlags) << 8;
                    }
                    // When x already equals the target, the facing is kept and state 3 or 9
                    // reaches the target on its first tick.
                    if (this.boatSprite.x < targetX) {
                        this.boatSprite.flipped = false;
                    }
                    if (this.boatSprite.x > targetX) {
                        this.boatSprite.flipped = true;
                    }
                    // States 3 and 9 move relative to baseX, so it must equal x on entry. State 9
                    // leaves them equal for state 3 by snapping both to its target.
                    this.boatSprite.baseX = this.boatSprite.x;
                    break;
                }
                break;
            }
            case 3: {
                final int targetX = this.computeTargetX(this.frames2[this.scriptIndex][0], this.frames2[this.scriptIndex][1]) << 8;
                if (this.boatSprite.flipped) {
                    // (elapsed << 9) / 176 units: 176 ms moves 512 units (2 px), about 11.4 px per
                    // second. The frame advances every 1024 units (4 px), cycling through 4 frames
                    // when entry 9 is cached and 5 otherwise.
                    this.boatSprite.x = this.boatSprite.baseX - ((elapsed << 2 << 7) / 176);
                    if (this.boatSprite.x <= targetX) {
                        nextState = 4;
                        this.boatSprite.baseX = (this.boatSprite.x = targetX);
                    }
                    if (CacheUtil.isCached(9)) {
                        this.boatSprite.frame = ((this.boatSprite.baseX - this.boatSprite.x >> 10) & 0x3);
                        break;
                    }
                    this.boatSprite.frame = (this.boatSprite.baseX - this.boatSprite.x >> 10) % 5;
                    break;
                } else {
                    this.boatSprite.x = this.boatSprite.baseX + ((elapsed << 2 << 7) / 176);
                    if (this.boatSprite.x >= targetX) {
                        nextState = 4;
                        this.boatSprite.baseX = (this.boatSprite.x = targetX);
                    }
                    if (CacheUtil.isCached(9)) {
                        this.boatSprite.frame = ((this.boatSprite.x - this.boatSprite.baseX >> 10) & 0x3);
                        break;
                    }
                    this.boatSprite.frame = (this.boatSprite.x - this.boatSprite.baseX >> 10) % 5;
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
                        if ((this.frames2[this.scriptIndex][1] & 0x1) != 0x0) {
                            this.boatSprite.flipped = false;
                            nextState = 5;
                            break;
                        }
                        nextState = 6;
                        break;
                    } else {
                        if ((this.frames2[this.scriptIndex][1] & 0x1) != 0x0) {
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
                if (this.scriptIndex < this.frames2.length - 1) {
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
                            switch (this.sprites[index].state & 0xF) {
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
                    if (this.disabled) {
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
                this.boatSprite.frame = 4;
                if (CacheUtil.isCached(9)) {
                    this.boatSprite.frame = 5;
                }
                if (elapsed > 300) {
                    // A drop happens only when bit 3 (0x8) is clear and fewer than 10 items are
                    // visible. Otherwise the sprite stays in state 7 and retries each tick.
                    if ((this.frames2[this.scriptIndex][1] & 0x8) == 0x0) {
                        if (this.countVisibleItems() < 10) {
                            int dropX;
                            if (this.boatSprite.flipped) {
                                dropX = this.boatSprite.x - (this.bandStep << 8);
                            } else {
                                dropX = this.boatSprite.x + (this.bandStep << 8);
                            }
                            // The drop point is bandStep px ahead in the facing direction, at
                            // height baseSpeed px. For row[3] = 0..6 the type is 16, 32 ... 112,
                            // which spriteKindFor maps to kind 2.
                            this.addSprite(now, dropX, this.baseSpeed << 8, this.frames2[this.scriptIndex][4], 0, 0 + (1 + this.frames2[this.scriptIndex][3] << 4));
                            nextState = 8;
                            this.boatSprite.frame = 5;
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
                this.boatSprite.frame = 5;
                if (elapsed > 500) {
                    nextState = 2;
                    break;
                }
                break;
            }
            case 9: {
                this.boatSprite.frame = 3;
                final int targetX = this.computeTargetX(this.frames2[this.scriptIndex][2], this.frames2[this.scriptIndex][1]) << 8;
                if (this.boatSprite.flipped) {
                    // 5 units per ms is about 19.5 px per second. The & binds last, so the frame
                    // is the whole-pixel distance masked to 0..3.
                    this.boatSprite.x = this.boatSprite.baseX - elapsed * 5;
                    if (this.boatSprite.x <= targetX) {
                        nextState = 10;
                        this.boatSprite.baseX = (this.boatSprite.x = targetX);
                    }
                    this.boatSprite.frame = (0x3 & this.boatSprite.baseX - this.boatSprite.x >> 8);
                    break;
                } else {
                    this.boatSprite.x = this.boatSprite.baseX + elapsed * 5;
                    if (this.boatSprite.x >= targetX) {
                        nextState = 10;
                        this.boatSprite.baseX = (this.boatSprite.x = targetX);
                    }
                    this.boatSprite.frame = (0x3 & this.boatSprite.x - this.boatSprite.baseX >> 8);
                    break;
                }
            }
            case 10: {
                this.boatSprite.frame = 3;
                if (elapsed > 300) {
                    nextState = 11;
                    this.boatSprite.flipped = !this.boatSprite.flipped;
                    break;
                }
                break;
            }
            case 11: {
                this.boatSprite.frame = 3;
                if (elapsed > 300) {
                    final int targetX = this.computeTargetX(this.frames2[this.scriptIndex][0], this.frames2[this.scriptIndex][1]) << 8;
                    if (this.boatSprite.x < targetX) {
                        this.boatSprite.flipped = false;
                    }
                    if (this.boatSprite.x > targetX) {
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
        if (this.boatSprite.state != nextState) {
            this.boatSprite.state = nextState;
            this.boatSprite.stateStart = now;
            this.boatSprite.stateElapsed = 0;
        }
        this.startTime = now;
    }

    // Bit 0 of the step flags selects which side of the band column is targeted
    private int computeTargetX(final int column, final int flags) {
        if ((flags & 0x1) != 0x0) {
            // With bandHeight 10, column 2, bandCount 20 and bandStep 4, this gives 46 with bit 0
            // set and 54 otherwise.
            return this.bandHeight + column * this.bandCount - this.bandStep;
        }
        return this.bandHeight + column * this.bandCount + this.bandStep;
    }

    private void setPlayerState(final int state) {
        this.playerSprite.state = state;
    }

    private void placePlayer(final int state, final int x, final int y, final int stateStart) {
        this.playerSprite.baseX = x;
        this.playerSprite.x = x;
        this.playerSprite.baseY = y;
        this.playerSprite.y = y;
        // A stateStart of 0 or less keeps the previous start; elapsed is reset either way.
        if (stateStart > 0) {
            this.playerSprite.stateStart = stateStart;
        }
        this.playerSprite.stateElapsed = 0;
        this.playerSprite.state = state;
    }

    private void tick() {
        switch (this.playerSprite.state) {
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
                    if (this.playerSprite.state == 64) {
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
     * Kind 5 while disabled, 4 otherwise.
     */
    private void setReversed(final boolean disabled) {
        final boolean wasDisabled = this.disabled;
        if (this.config.isVisible()) {
            if (disabled) {
                this.playerSprite.kind = 5;
            } else {
                this.playerSprite.kind = 4;
            }
        } else if (disabled) {
            this.playerSprite.kind = 5;
        } else {
            this.playerSprite.kind = 4;
        }
        this.disabled = disabled;
        // Sounds stop only on the switch from disabled to enabled.
        if (!this.disabled && wasDisabled) {
            SoundManager.stopSounds();
        }
    }

    /**
     * Types 0-3 and multiples of 16 from 16 to 112 map to 2, types 9-10 to -1 and 11-12 to 3.
     * Types 13 and 15 keep their own value, and every other type maps to 0.
     */
    private static int spriteKindFor(final int type) {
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
        final int spriteKindFor = spriteKindFor(type);
        this.sprites[index] = new Sprite(spriteKindFor);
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
            final Sprite[] sprites = new Sprite[this.sprites.length + 10];
            for (int j = 0; j < this.sprites.length; ++j) {
                sprites[j] = this.sprites[j];
            }
            for (int k = this.sprites.length; k < sprites.length; ++k) {
                this.createSprite(k, type);
            }
            this.sprites = sprites;
        }
        final Sprite sprite = this.sprites[this.spriteCount];
        final int spriteKindFor = spriteKindFor(type);
        final int state = type;
        sprite.stateStart = now;
        sprite.baseX = x;
        sprite.baseY = y;
        sprite.data = data;
        sprite.x = x;
        sprite.y = y;
        sprite.frame = frame;
        sprite.state = state;
        sprite.kind = spriteKindFor;
        this.sprites[this.spriteCount].boxTop = -4;
        this.sprites[this.spriteCount].boxLeft = -1;
        this.sprites[this.spriteCount].boxBottom = 1;
        this.sprites[this.spriteCount].boxRight = 3;
        final Sprite sprite2 = this.sprites[this.spriteCount];
        final int zero = 0;
        this.sprites[this.spriteCount].offsetY = zero;
        sprite2.offsetX = zero;
        // Outside phase 5 the hit box widens from left -1, right 3, bottom 1 to 1, 6, 4. Top stays
        // -4.
        if (this.phase != 5) {
            final Sprite sprite3 = this.sprites[this.spriteCount];
            sprite3.boxLeft += 2;
            final Sprite sprite4 = this.sprites[this.spriteCount];
            sprite4.boxRight += 3;
            final Sprite sprite5 = this.sprites[this.spriteCount];
            sprite5.boxBottom += 3;
        }
        ++this.spriteCount;
    }
}
