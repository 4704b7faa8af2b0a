import javax.microedition.lcdui.Graphics;

/**
 * Per-frame driver for one game screen. Player positions (px, py, px0, py0) are fixed point with 8
 * fractional bits, so 256 is one pixel. topY, baseY and the marker records are whole pixels and
 * are shifted by 8 wherever they are compared with px or py.
 */
public final class GameScreen2 implements GameConstants {
    private short[] spawnPoints;
    private short[] pathNodes;
    private short[] layerOffsets;
    private short[] rowStarts;
    private short[] rowEnds;
    private short[] columnStarts;
    private byte[] jumpFrames;
    private byte[] jumpOffsetsX;
    private byte[] jumpOffsetsY;
    private byte[] frameIdsA;
    private byte[] frameIdsB;
    private byte[] mapDataI;
    private byte[] mapDataJ;
    private byte[] frameIdsC;
    private byte[] frameIdsD;
    private byte[] mapDataM;
    private byte[] mapDataN;
    private byte[][] frameData;
    private byte[][] layerData;
    private short[][] pathData;
    private InputState keyState;
    private GameOptions options;
    /**
     * Wrap width in pixels. The fixed-point world width is this value shifted by 8.
     */
    private int viewWidth = 128;
    private int multiplier = 1;
    private int hitCount;
    private int originX;
    private int originY;
    private boolean paused = false;
    CounterArray stats = null;
    private boolean up_watched;
    private boolean down_watched;
    private boolean left_watched;
    private boolean right_watched;
    private Sprite playerSprite;
    private Sprite actor;
    private int nextState = 0;
    private byte[][] frames2;
    /**
     * -1 means no timed pose is running.
     */
    private int countdown;
    private boolean disabled;
    private boolean frozen;
    private int topY;
    private int baseY;
    private int lastTickTime;
    private boolean alternateState;
    private int nextDeliveryTime;
    private int spriteCount = 0;
    private Sprite[] sprites = null;
    private int teleportX;
    private int gateState;
    private boolean gateUsed;
    private int finishTime;
    private int finishBonus;
    private int surfaceY = 0;
    private int firstLandTime;
    /**
     * Marker records read by the searches below. A null array fails on the first search.
     */
    private short[] cellRowShorts = null;
    private int slotCount;
    private ScreenController controller = null;

    /**
     * Runs one command and returns the follow-up code, which stays 0 unless an end-of-screen
     * condition fires. counter is the running time in milliseconds and drives all animation
     * timing. elapsed is only the time since the previous call and feeds the countdown and
     * settleState.
     */
    private int handleCommand(final Graphics out, int opcode, int elapsed, int counter) {
        int next = 0;

        switch (opcode) {
            case 504:
                drawScene(out, counter, true, false);
                break;

            case 506:
                if (paused) {
                    paused = false;
                }
                ((GameController) controller).unload();
                break;

            case 507:
                // Dropping every watched direction and resetting the input makes keys held before
                // this command start fresh.
                right_watched = false;
                left_watched = false;
                down_watched = false;
                up_watched = false;
                if (keyState != null) {
                    keyState.reset();
                }
                InfoPanel.setRightSlot(51);
                break;

            case 509:
                {
                    // Returning here also skips settleState and every end-of-screen check for this
                    // call.
                    if (keyState.isHeld(25165824)) {
                        controller.requestState(3, 0);
                        return 0;
                    }

                    /* Key edges: a newly pressed key cancels its opposite. */
                    boolean keyUp = keyState.isPressed(131202);
                    boolean keyDown = keyState.isPressed(270340);
                    boolean keyLeft = keyState.isPressed(524808);
                    boolean keyRight = keyState.isPressed(1050640);
                    boolean clearDown = false;
                    boolean clearUp = false;
                    boolean clearLeft = false;
                    boolean clearRight = false;

                    if (keyUp && !up_watched) {
                        if (down_watched) {
                            clearDown = true;
                        }
                        up_watched = true;
                    }
                    if (keyDown && !down_watched) {
                        if (up_watched) {
                            clearUp = true;
                        }
                        down_watched = true;
                    }
                    if (!keyDown && !keyUp) {
                        down_watched = false;
                        up_watched = false;
                    }
                    if (keyLeft && !left_watched) {
                        if (right_watched) {
                            clearRight = true;
                        }
                        left_watched = true;
                    }
                    if (keyRight && !right_watched) {
                        if (left_watched) {
                            clearLeft = true;
                        }
                        right_watched = true;
                    }
                    if (!keyRight && !keyLeft) {
                        left_watched = false;
                        right_watched = false;
                    }
                    // The clears are applied only after both keys of a pair are checked. This way
                    // the opposite key's check in this same call still sees its old watched flag
                    // and cannot re-claim the direction. The newly pressed key therefore wins for
                    // this call.
                    if (clearDown) {
                        down_watched = false;
                    }
                    if (clearUp) {
                        up_watched = false;
                    }
                    if (clearLeft) {
                        left_watched = false;
                    }
                    if (clearRight) {
                        right_watched = false;
                    }
                    if (keyState.isHeld(2098208)) {
                        tick();
                    }

                    if (!frozen) {
                        // -1 marks no earlier tick, so the first update moves nothing.
                        if (lastTickTime == -1) {
                            lastTickTime = counter;
                        }
                        int sinceLastTick = counter - lastTickTime;
                        int stateElapsed = counter - playerSprite.lastChange;
                        // Steps run at 60 per second since the last state change. Example: 250 ms
                        // gives 15. The table lookups below index with this value.
                        int step = stateElapsed * 60 / 1000;

                        // After the first delivery, the next one is due 30000 ms later.
                        if (IdCache.isCached(13) && counter >= nextDeliveryTime) {
                            nextDeliveryTime = counter + 30000;
                            addSprite(counter, 0, 0, randomNonNegative() & 1, 0, (byte) 13);
                        }
                        // Clamped only after the delivery check. A counter behind lastChange would
                        // otherwise index the tables with a negative step.
                        if (step < 0) {
                            step = 0;
                        }

                        switch (playerSprite.state) {
                            case 61:
                            case 62:
                                {
                                    if (up_watched) {
                                        /* Look for a ladder or tube leading up. */
                                        int px = playerSprite.px;
                                        int py = playerSprite.py;
                                        int index = 0;
                                        int found;
                                        searchUp: while (true) {
                                            // cellRowShorts holds records of four shorts: x, y, a
                                            // third value, and kind, with positions in pixels. The
                                            // loop assumes the length is a multiple of 4. The
                                            // first matching record in array order wins.
                                            if (index >= cellRowShorts.length) {
                                                found = -1;
                                                break;
                                            }
                                            short kind = cellRowShorts[index + 3];
                                            int markerX = cellRowShorts[index] << 8;
                                            int markerY = cellRowShorts[index + 1] << 8;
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
                                            switch (cellRowShorts[found + 3]) {
                                                case 212:
                                                case 213:
                                                    playerSprite.flipped = false;
                                                    placePlayer(72, cellRowShorts[found] << 8, cellRowShorts[found + 1] << 8, counter);
                                                    // Going up, the record's third value is the top and
                                                    // its y is the bottom. The downward search below
                                                    // assigns them the other way round.
                                                    topY = cellRowShorts[found + 2];
                                                    baseY = cellRowShorts[found + 1];
                                                    // alternateState picks which of the paired frame
                                                    // tables (A/B or C/D) the climb uses. Each further
                                                    // rung toggles it.
                                                    alternateState = true;
                                                    playSound((byte) 22);
                                                    break;
                                                case 216:
                                                case 217:
                                                    playerSprite.flipped = true;
                                                    placePlayer(70, cellRowShorts[found] << 8, cellRowShorts[found + 1] << 8, counter);
                                                    topY = cellRowShorts[found + 2];
                                                    baseY = cellRowShorts[found + 1];
                                                    alternateState = false;
                                                    playSound((byte) 22);
                                                    break;
                                                case 221:
                                                    placePlayer(74, cellRowShorts[found] << 8, cellRowShorts[found + 1] << 8, counter);
                                                    topY = cellRowShorts[found + 2];
                                                    baseY = cellRowShorts[found + 1];
                                                    playSound((byte) 16);
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                    } else if (down_watched) {
                                        /* Look for a ladder or tube leading down. */
                                        int px = playerSprite.px;
                                        int py = playerSprite.py;
                                        int index = 0;
                                        int found;
                                        searchDown: while (true) {
                                            if (index >= cellRowShorts.length) {
                                                found = -1;
                                                break;
                                            }
                                            short kind = cellRowShorts[index + 3];
                                            int markerX = cellRowShorts[index] << 8;
                                            int markerY = cellRowShorts[index + 1] << 8;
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
                                            switch (cellRowShorts[found + 3]) {
                                                case 210:
                                                case 211:
                                                    playerSprite.flipped = false;
                                                    placePlayer(69, cellRowShorts[found] << 8, cellRowShorts[found + 1] << 8, counter);
                                                    topY = cellRowShorts[found + 1];
                                                    baseY = cellRowShorts[found + 2];
                                                    alternateState = true;
                                                    playSound((byte) 22);
                                                    break;
                                                case 214:
                                                case 215:
                                                    playerSprite.flipped = true;
                                                    placePlayer(71, cellRowShorts[found] << 8, cellRowShorts[found + 1] << 8, counter);
                                                    topY = cellRowShorts[found + 1];
                                                    baseY = cellRowShorts[found + 2];
                                                    alternateState = false;
                                                    playSound((byte) 22);
                                                    break;
                                                case 220:
                                                    placePlayer(73, cellRowShorts[found] << 8, cellRowShorts[found + 1] << 8, counter);
                                                    topY = cellRowShorts[found + 1];
                                                    baseY = cellRowShorts[found + 2];
                                                    playSound((byte) 16);
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                    }

                                    // These checks see the state left by the searches above. A
                                    // ladder or tube that was just entered is not overridden.
                                    if (playerSprite.state == 62 && !left_watched && !right_watched) {
                                        placePlayer(61, playerSprite.px, playerSprite.py, counter);
                                        countdown = -1;
                                    }
                                    if (playerSprite.state == 61 && (left_watched || right_watched)) {
                                        setPlayerState(62);
                                    }

                                    /* Look for a spawn zone around the player. */
                                    int px = playerSprite.px;
                                    int py = playerSprite.py;
                                    int index = 0;
                                    int found;
                                    searchZone: while (true) {
                                        if (index >= cellRowShorts.length) {
                                            found = -1;
                                            break;
                                        }
                                        short kind = cellRowShorts[index + 3];
                                        int markerX = cellRowShorts[index] << 8;
                                        int markerY = cellRowShorts[index + 1] << 8;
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
                                                    short length = cellRowShorts[index + 2];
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
                                    // While disabled, no spawn zone triggers.
                                    if (disabled) {
                                        zone = -1;
                                    }
                                    if (zone >= 0) {
                                        int activeCount = 0;
                                        // A zone spawns only when no sprite is in state 11 or 12.
                                        // A null sprite array counts as none.
                                        if (sprites != null) {
                                            for (int k = 0; k < spriteCount; k++) {
                                                if (sprites[k].state == 11 || sprites[k].state == 12) {
                                                    activeCount++;
                                                }
                                            }
                                        }
                                        /* Only spawn when none of these enemies is active. */
                                        if (activeCount == 0) {
                                            short kind = cellRowShorts[zone + 3];
                                            int rowY = cellRowShorts[zone + 1] << 8;
                                            int level = 0;
                                            int margin = 6;
                                            boolean spawnLeft = false;
                                            boolean spawnRight = false;
                                            if (options.isExtendedMode()) {
                                                level = 2;
                                                if (!options.isHardMode()) {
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
                                            if (!options.isExtendedMode()) {
                                                level = 2;
                                                if (!options.isHardMode()) {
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

                                    if (left_watched) {
                                        playerSprite.flipped = true;
                                    }
                                    if (right_watched) {
                                        playerSprite.flipped = false;
                                    }
                                    if (playerSprite.state == 62) {
                                        /* Walking. */
                                        if (counter < playerSprite.lastChange) {
                                            playerSprite.lastChange = counter;
                                        }
                                        // The walk cycle has 6 frames at 100 ms each, or 50 ms
                                        // while disabled. The guard above keeps the frame index
                                        // from going negative if counter falls behind lastChange.
                                        playerSprite.frame = counter - playerSprite.lastChange;
                                        if (disabled) {
                                            playerSprite.frame /= 50;
                                        } else {
                                            playerSprite.frame /= 100;
                                        }
                                        playerSprite.frame %= 6;
                                        int startX = playerSprite.px;
                                        // Shifting by 13 multiplies by 8192. Example: 33 ms gives
                                        // 33 * 8192 / 1056 = 256, exactly one pixel, which is
                                        // about 30 px per second. When disabled the speed is 1.5
                                        // times higher, so 33 ms gives 384. The shift overflows
                                        // once more than about 262 seconds pass between ticks.
                                        int move = (sinceLastTick << 6 << 7) / 1056;
                                        if (disabled) {
                                            move += move >> 1;
                                        }
                                        if (left_watched) {
                                            playerSprite.px -= move;
                                            if (isStunned() && !disabled) {
                                                // When stunned, the player is pushed on by whole
                                                // move steps until clear of the actor's box.
                                                while (playerSprite.collidesWithBox(actor)) {
                                                    playerSprite.px -= move;
                                                }
                                            }
                                        }
                                        if (right_watched) {
                                            playerSprite.px += move;
                                            if (isStunned() && !disabled) {
                                                while (playerSprite.collidesWithBox(actor)) {
                                                    playerSprite.px += move;
                                                }
                                            }
                                        }
                                        // In gateState 1 or 3, walking off a gap in the facing
                                        // direction undoes this frame's move instead of falling.
                                        // In any other case the player drops 18 px from the
                                        // current height.
                                        if (isOverGap()) {
                                            boolean fall = true;
                                            switch (gateState) {
                                                case 1:
                                                case 3:
                                                    if (playerSprite.flipped) {
                                                        if (left_watched) {
                                                            playerSprite.px += move;
                                                            fall = false;
                                                        }
                                                        break;
                                                    }
                                                    if (right_watched) {
                                                        playerSprite.px -= move;
                                                        fall = false;
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                            if (fall) {
                                                placePlayer(67, playerSprite.px, playerSprite.py, counter);
                                                topY = playerSprite.py >> 8;
                                                baseY = topY + 18;
                                                playSound((byte) 17);
                                            }
                                            // Leaving here skips the marker crossing and the edge
                                            // wrap for this frame.
                                            break;
                                        }
                                        int crossed;
                                        if ((crossed = findCrossedMarker(startX, playerSprite.px, playerSprite.py)) >= 0) {
                                            short kind = cellRowShorts[crossed + 3];
                                            int markerX = cellRowShorts[crossed] << 8;
                                            int markerY = cellRowShorts[crossed + 1] << 8;
                                            switch (kind) {
                                                case 201:
                                                case 203:
                                                case 205:
                                                case 234:
                                                    // These markers react only to a leftward crossing.
                                                    // Reaching the marker exactly counts.
                                                    if (startX >= markerX && playerSprite.px <= markerX) {
                                                        gateUsed = false;
                                                        boolean open = false;
                                                        // Leftward crossings: 203 opens in gateState 0 or 3,
                                                        // and 205 opens only in gateState 2. 201 and 234
                                                        // never open, so crossing them leftward always drops
                                                        // the player from the marker.
                                                        if (kind == 203 && (gateState == 0 || gateState == 3)) {
                                                            open = true;
                                                        }
                                                        if (kind == 205 && gateState == 2) {
                                                            open = true;
                                                        }
                                                        if (!open) {
                                                            placePlayer(67, markerX, markerY, counter);
                                                            topY = cellRowShorts[crossed + 1];
                                                            baseY = cellRowShorts[crossed + 2];
                                                            // For 205 and 206 the fall target lies 18 px below
                                                            // the stored far-end value.
                                                            if (kind == 205) {
                                                                baseY += 18;
                                                            }
                                                            playSound((byte) 17);
                                                            break;
                                                        }
                                                        // The only teleport on a leftward crossing is an
                                                        // open 205 with gateState 2, which moves the state
                                                        // to 3.
                                                        if (gateState == 2) {
                                                            playerSprite.px = teleportX;
                                                            gateState = 3;
                                                            gateUsed = true;
                                                            playSound((byte) 18);
                                                        }
                                                    }
                                                    break;
                                                case 202:
                                                case 204:
                                                case 206:
                                                case 235:
                                                    if (startX <= markerX && playerSprite.px >= markerX) {
                                                        gateUsed = false;
                                                        boolean open = false;
                                                        // Rightward crossings: 204 opens only in gateState
                                                        // 0, and 206 opens in 1 or 2. 202 and 235 never
                                                        // open.
                                                        if (kind == 204 && gateState == 0) {
                                                            open = true;
                                                        }
                                                        if (kind == 206 && (gateState == 2 || gateState == 1)) {
                                                            open = true;
                                                        }
                                                        if (!open) {
                                                            placePlayer(67, markerX, markerY, counter);
                                                            topY = cellRowShorts[crossed + 1];
                                                            baseY = cellRowShorts[crossed + 2];
                                                            if (kind == 206) {
                                                                baseY += 18;
                                                            }
                                                            playSound((byte) 17);
                                                            break;
                                                        }
                                                        // The only teleport on a rightward crossing is an
                                                        // open 204 with gateState 0, which moves the state
                                                        // to 1. gateUsed is set only by a teleport and is
                                                        // cleared at every gated crossing.
                                                        if (gateState == 0) {
                                                            playerSprite.px = teleportX;
                                                            gateState = 1;
                                                            gateUsed = true;
                                                            playSound((byte) 18);
                                                        }
                                                    }
                                                    break;
                                                case 207:
                                                    if (startX >= markerX && playerSprite.px <= markerX) {
                                                        placePlayer(77, markerX, markerY, counter);
                                                        topY = cellRowShorts[crossed + 1];
                                                        baseY = cellRowShorts[crossed + 2];
                                                    }
                                                    break;
                                                case 232:
                                                    // 232 and 233 move the player onto the marker,
                                                    // including its height, only when moving in their
                                                    // direction.
                                                    if (left_watched && startX >= markerX && playerSprite.px <= markerX) {
                                                        playerSprite.px = markerX;
                                                        playerSprite.py = markerY;
                                                    }
                                                    break;
                                                case 233:
                                                    if (right_watched && startX <= markerX && playerSprite.px >= markerX) {
                                                        playerSprite.px = markerX;
                                                        playerSprite.py = markerY;
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                        /* Wrap around the world edges. */
                                        if (playerSprite.px < 0) {
                                            // With viewWidth 128 the wrap adds 32768. Example:
                                            // -100 becomes 32668.
                                            playerSprite.px += viewWidth << 8;
                                        }
                                        if (playerSprite.px >= viewWidth << 8) {
                                            playerSprite.px -= viewWidth << 8;
                                        }
                                    }
                                    break;
                                }

                            case 63:
                            case 64:
                                if (right_watched) {
                                    playerSprite.flipped = false;
                                    playerSprite.frame = 4;
                                }
                                if (left_watched) {
                                    playerSprite.flipped = true;
                                    playerSprite.frame = 4;
                                }
                                /* Step off the ladder at either end. */
                                if (left_watched || right_watched) {
                                    // Within 4 px of either ladder end, a sideways key steps the
                                    // player off onto that end.
                                    if (playerSprite.py >> 8 < topY + 4) {
                                        playerSprite.frame = 0;
                                        placePlayer(61, playerSprite.px, topY << 8, counter);
                                        countdown = -1;
                                    }
                                    if (playerSprite.py >> 8 > baseY - 4) {
                                        playerSprite.frame = 0;
                                        placePlayer(61, playerSprite.px, baseY << 8, counter);
                                        countdown = -1;
                                    }
                                }
                                // This switch reads the state again after the step-off test above.
                                // A player who left the ladder this frame (now state 61) does not
                                // also start a climb.
                                switch (playerSprite.state) {
                                    case 63:
                                        if (up_watched) {
                                            playerSprite.flipped = true;
                                            placePlayer(70, playerSprite.px, playerSprite.py, counter);
                                            alternateState = !alternateState;
                                            playSound((byte) 22);
                                        }
                                        if (down_watched) {
                                            playerSprite.flipped = false;
                                            placePlayer(69, playerSprite.px, playerSprite.py, counter);
                                            alternateState = !alternateState;
                                            playSound((byte) 22);
                                        }
                                        break;
                                    case 64:
                                        if (up_watched) {
                                            playerSprite.flipped = false;
                                            placePlayer(72, playerSprite.px, playerSprite.py, counter);
                                            alternateState = !alternateState;
                                            playSound((byte) 22);
                                        }
                                        if (down_watched) {
                                            playerSprite.flipped = true;
                                            placePlayer(71, playerSprite.px, playerSprite.py, counter);
                                            alternateState = !alternateState;
                                            playSound((byte) 22);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;

                            case 65:
                            case 66:
                                if (countdown >= 100) {
                                    playerSprite.frame = 12;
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
                                        // or py0 + 6144. Below 20, jumpOffsetsY must hold at least
                                        // 20 entries.
                                        playerSprite.py = playerSprite.py0 + (12 + 3 * (step - 20) << 8);
                                    } else {
                                        playerSprite.py = playerSprite.py0 + (jumpOffsetsY[step] << 8);
                                    }
                                    // The clamp comes after the y update, so height keeps growing
                                    // past the table while the frame and x offset hold their last
                                    // entry. jumpOffsetsX must be at least as long as jumpFrames.
                                    if (step >= jumpFrames.length) {
                                        step = jumpFrames.length - 1;
                                    }
                                    if (countdown > 0) {
                                        if (countdown >= 100) {
                                            playerSprite.frame = 12;
                                        } else {
                                            playerSprite.frame = 11;
                                        }
                                    } else {
                                        playerSprite.frame = jumpFrames[step];
                                    }
                                    int dx = jumpOffsetsX[step] << 8;
                                    if (playerSprite.flipped) {
                                        dx = -dx;
                                    }
                                    playerSprite.px = playerSprite.px0 + dx;
                                    if (playerSprite.py >= baseY << 8) {
                                        playerSprite.frame = 0;
                                        placePlayer(61, playerSprite.px, baseY << 8, counter);
                                        countdown = -1;
                                    }
                                    break;
                                }

                            case 69:
                                playerSprite.flipped = false;
                                // When the table runs out, a held key starts the next rung from
                                // the reached spot. Otherwise the player rests on the ladder: 63
                                // after 69 or 70, 64 after 71 or 72.
                                if (step >= frameIdsA.length) {
                                    int last = frameIdsA.length - 1;
                                    playerSprite.frame = !alternateState ? (int) frameIdsA[last] : (int) frameIdsB[last];
                                    playerSprite.px = playerSprite.px0 + (mapDataI[last] << 8);
                                    playerSprite.py = playerSprite.py0 + (mapDataJ[last] << 8);
                                    if (down_watched) {
                                        playerSprite.flipped = false;
                                        placePlayer(69, playerSprite.px, playerSprite.py, counter);
                                        alternateState = !alternateState;
                                        playSound((byte) 22);
                                    } else {
                                        placePlayer(63, playerSprite.px, playerSprite.py, counter);
                                        countdown = -1;
                                    }
                                } else {
                                    playerSprite.frame = !alternateState ? (int) frameIdsA[step] : (int) frameIdsB[step];
                                    playerSprite.px = playerSprite.px0 + (mapDataI[step] << 8);
                                    playerSprite.py = playerSprite.py0 + (mapDataJ[step] << 8);
                                }
                                // Reaching the bottom ends the climb even mid-table, snapping py
                                // to baseY.
                                if (playerSprite.py >= baseY << 8) {
                                    playerSprite.frame = 0;
                                    placePlayer(61, playerSprite.px, baseY << 8, counter);
                                    countdown = -1;
                                }
                                break;

                            case 70:
                                playerSprite.flipped = true;
                                if (step >= frameIdsC.length) {
                                    int last = frameIdsC.length - 1;
                                    playerSprite.frame = !alternateState ? (int) frameIdsC[last] : (int) frameIdsD[last];
                                    playerSprite.px = playerSprite.px0 - (mapDataM[last] << 8);
                                    playerSprite.py = playerSprite.py0 + (mapDataN[last] << 8);
                                    if (up_watched) {
                                        playerSprite.flipped = true;
                                        placePlayer(70, playerSprite.px, playerSprite.py, counter);
                                        alternateState = !alternateState;
                                        playSound((byte) 22);
                                    } else {
                                        placePlayer(63, playerSprite.px, playerSprite.py, counter);
                                        countdown = -1;
                                    }
                                } else {
                                    playerSprite.frame = !alternateState ? (int) frameIdsC[step] : (int) frameIdsD[step];
                                    playerSprite.px = playerSprite.px0 - (mapDataM[step] << 8);
                                    playerSprite.py = playerSprite.py0 + (mapDataN[step] << 8);
                                }
                                if (playerSprite.py <= topY << 8) {
                                    playerSprite.frame = 0;
                                    placePlayer(61, playerSprite.px, topY << 8, counter);
                                    countdown = -1;
                                }
                                break;

                            case 71:
                                playerSprite.flipped = true;
                                if (step >= frameIdsA.length) {
                                    int last = frameIdsA.length - 1;
                                    playerSprite.frame = !alternateState ? (int) frameIdsA[last] : (int) frameIdsB[last];
                                    byte offsetX = mapDataI[last];
                                    byte offsetY = mapDataJ[last];
                                    playerSprite.px = playerSprite.px0 - (offsetX << 8);
                                    playerSprite.py = playerSprite.py0 + (offsetY << 8);
                                    if (down_watched) {
                                        playerSprite.flipped = true;
                                        placePlayer(71, playerSprite.px, playerSprite.py, counter);
                                        alternateState = !alternateState;
                                        playSound((byte) 22);
                                    } else {
                                        placePlayer(64, playerSprite.px, playerSprite.py, counter);
                                        countdown = -1;
                                    }
                                } else {
                                    playerSprite.frame = !alternateState ? (int) frameIdsA[step] : (int) frameIdsB[step];
                                    byte offsetX = mapDataI[step];
                                    byte offsetY = mapDataJ[step];
                                    playerSprite.px = playerSprite.px0 - (offsetX << 8);
                                    playerSprite.py = playerSprite.py0 + (offsetY << 8);
                                }
                                if (playerSprite.py >= baseY << 8) {
                                    playerSprite.frame = 0;
                                    placePlayer(61, playerSprite.px, baseY << 8, counter);
                                    countdown = -1;
                                }
                                break;

                            case 72:
                                playerSprite.flipped = false;
                                if (step >= frameIdsC.length) {
                                    int last = frameIdsC.length - 1;
                                    playerSprite.frame = !alternateState ? (int) frameIdsC[last] : (int) frameIdsD[last];
                                    playerSprite.px = playerSprite.px0 + (mapDataM[last] << 8);
                                    playerSprite.py = playerSprite.py0 + (mapDataN[last] << 8);
                                    if (up_watched) {
                                        playerSprite.flipped = false;
                                        placePlayer(72, playerSprite.px, playerSprite.py, counter);
                                        alternateState = !alternateState;
                                        playSound((byte) 22);
                                    } else {
                                        placePlayer(64, playerSprite.px, playerSprite.py, counter);
                                        countdown = -1;
                                    }
                                } else {
                                    playerSprite.frame = !alternateState ? (int) frameIdsC[step] : (int) frameIdsD[step];
                                    playerSprite.px = playerSprite.px0 + (mapDataM[step] << 8);
                                    playerSprite.py = playerSprite.py0 + (mapDataN[step] << 8);
                                }
                                if (playerSprite.py <= topY << 8) {
                                    playerSprite.frame = 0;
                                    placePlayer(61, playerSprite.px, topY << 8, counter);
                                    countdown = -1;
                                }
                                break;

                            case 73:
                                {
                                    /* Spinning down a tube. */
                                    int turns = step >> 3;
                                    // phase is step modulo 8. Within one turn the drop is 0, 1, 2,
                                    // then 3 px for phases 3 to 7, so each turn ends exactly where
                                    // the next one starts (3 px per turn). Example: step 19 gives
                                    // turns 2 and phase 3, so py0 + 9 px = py0 + 2304. The facing
                                    // flips every 8 steps.
                                    int phase = step - (turns << 3);
                                    playerSprite.py = playerSprite.py0 + (turns * 3 << 8);
                                    if (phase < 2) {
                                        playerSprite.py += phase << 8;
                                    } else if (phase == 2) {
                                        playerSprite.py += 512;
                                    } else {
                                        playerSprite.py += 768;
                                    }
                                    playerSprite.flipped = (step >> 3 & 1) == 1;
                                    playerSprite.frame = 16;
                                    if (playerSprite.py >= baseY << 8) {
                                        playerSprite.frame = 0;
                                        placePlayer(61, playerSprite.px, baseY << 8, counter);
                                        countdown = -1;
                                    }
                                    break;
                                }

                            case 74:
                                {
                                    /* Spinning up a tube. */
                                    int turns = step >> 3;
                                    // Mirror of the downward tube: the same 3 px per 8-step turn,
                                    // subtracted. The motion ends when py reaches topY.
                                    int phase = step - (turns << 3);
                                    playerSprite.py = playerSprite.py0 - (turns * 3 << 8);
                                    if (phase < 2) {
                                        playerSprite.py -= phase << 8;
                                    } else if (phase == 2) {
                                        playerSprite.py -= 512;
                                    } else {
                                        playerSprite.py -= 768;
                                    }
                                    playerSprite.flipped = (step >> 3 & 1) != 0;
                                    playerSprite.frame = 16;
                                    if (playerSprite.py <= topY << 8) {
                                        playerSprite.frame = 0;
                                        placePlayer(61, playerSprite.px, topY << 8, counter);
                                        countdown = -1;
                                    }
                                    break;
                                }

                            case 75:
                                if (countdown <= 0) {
                                    setPlayerState(61);
                                    playerSprite.frame = 0;
                                    countdown = -1;
                                    break;
                                }
                                if (countdown >= 100) {
                                    playerSprite.frame = 12;
                                    break;
                                }
                                playerSprite.frame = 11;
                                break;

                            case 76:
                                // Steps are sixtieths of a second: frame 12 for 100 ms, frame 6
                                // until about 1667 ms, then frame 11 until about 2167 ms before
                                // returning to 61.
                                if (step < 6) {
                                    playerSprite.frame = 12;
                                    break;
                                }
                                if (step < 100) {
                                    playerSprite.frame = 6;
                                    break;
                                }
                                if (step < 130) {
                                    /* Face the centre of the screen. */
                                    playerSprite.frame = 11;
                                    // viewWidth << 7 is half the width in fixed point, which is 64
                                    // px for 128.
                                    if (playerSprite.px > viewWidth << 7) {
                                        playerSprite.flipped = true;
                                        break;
                                    }
                                    playerSprite.flipped = false;
                                    break;
                                }
                                playerSprite.frame = 0;
                                setPlayerState(61);
                                break;

                            case 77:
                                {
                                    if (step >= 20) {
                                        playerSprite.py = playerSprite.py0 + (12 + 3 * (step - 20) << 8);
                                    } else {
                                        playerSprite.py = playerSprite.py0 + (jumpOffsetsY[step] << 8);
                                    }
                                    if (step >= jumpFrames.length) {
                                        step = jumpFrames.length - 1;
                                    }
                                    playerSprite.frame = jumpFrames[step];
                                    int dx = jumpOffsetsX[step] << 8;
                                    if (playerSprite.flipped) {
                                        dx = -dx;
                                    }
                                    playerSprite.px = playerSprite.px0 + dx;
                                    // -1 marks no landing yet, so only the first pass within 9 px
                                    // of baseY is recorded.
                                    if (firstLandTime == -1 && playerSprite.py >= baseY - 9 << 8) {
                                        firstLandTime = counter;
                                    }
                                    // Landing counts 3 px above baseY and adds one to counter 11
                                    // each time.
                                    if (playerSprite.py >= baseY - 3 << 8) {
                                        stats.increment(11);
                                        playSound((byte) 18);
                                        playerSprite.frame = 0;
                                        placePlayer(78, playerSprite.px, baseY - 3 << 8, counter);
                                        countdown = -1;
                                    }
                                    break;
                                }

                            case 79:
                                {
                                    playerSprite.frame = 6;
                                    // Linear rise over 640 ms that ends exactly at 9728 (38 px).
                                    // Example: py0 = 12800 gives rise 3072, and at 320 ms py is
                                    // 11264.
                                    int rise = playerSprite.py0 - 9728;
                                    if (stateElapsed >= 640) {
                                        playerSprite.py = playerSprite.py0 - rise;
                                        placePlayer(80, playerSprite.px, playerSprite.py, counter);
                                        break;
                                    }
                                    playerSprite.py = playerSprite.py0 - rise * stateElapsed / 640;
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
                                    int offset = (playerSprite.py0 - 7936) / 167 * (fromPeak * fromPeak / 167);
                                    playerSprite.py = offset + 7936;
                                    playerSprite.frame = 6;
                                    // The fromPeak > 0 test lets only the descending half of the
                                    // arc end it. Before the vertex, py can sit near the start
                                    // height without counting as landed.
                                    if (fromPeak > 0 && playerSprite.py >= 9728) {
                                        placePlayer(82, playerSprite.px, playerSprite.py, counter);
                                    }
                                    // Spawns sprite 15 once and leaves for state 81 in the same
                                    // step, so it cannot repeat.
                                    if (playerSprite.py < surfaceY - 1280 + 6570) {
                                        int amount = 500;
                                        int spawnX = playerSprite.px;
                                        if (disabled) {
                                            amount = 1000;
                                            spawnX <<= 1;
                                        }
                                        addSprite(amount, 0, counter, spawnX, 4950, (byte) 15);
                                        placePlayer(81, playerSprite.px, playerSprite.py, counter);
                                    }
                                    break;
                                }

                            case 81:
                                // 4 units per ms, about 15.6 px per second. Example: 120 ms gives
                                // 480. The move ends on the 38 px line.
                                playerSprite.py = playerSprite.py0 + stateElapsed * 48 / 12;
                                playerSprite.frame = 6;
                                if (playerSprite.py >= 9728) {
                                    playerSprite.frame = 0;
                                    placePlayer(61, playerSprite.px, 9728, counter);
                                    countdown = -1;
                                }
                                break;

                            case 82:
                                // 14.5 units per ms, about 57 px per second. Example: 120 ms gives
                                // 1740. The move ends at 14336 (56 px).
                                playerSprite.py = playerSprite.py0 + stateElapsed * 174 / 12;
                                playerSprite.frame = 6;
                                if (playerSprite.py >= 14336) {
                                    playerSprite.frame = 0;
                                    placePlayer(61, playerSprite.px, 14336, counter);
                                    countdown = -1;
                                }
                                break;

                            default:
                                break;
                        }

                        /* Timed poses return to their resting state. */
                        if (countdown > 0) {
                            // The countdown is active only while positive, and -1 marks it idle.
                            // It is capped at 300 after subtraction. On expiry, the timed poses
                            // return to their base states: 65 to 63, 66 to 64, 68 to 67 and 75 to
                            // 61.
                            countdown -= elapsed;
                            if (countdown > 300) {
                                countdown = 300;
                            }
                            if (countdown <= 0) {
                                countdown = -1;
                                playerSprite.frame = 0;
                                switch (playerSprite.state) {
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
                        if (playerSprite.flipped && (playerSprite.px >> 8 == 0 || playerSprite.px >> 8 > 128)) {
                            playerSprite.px = 32512;
                        }
                        if (!playerSprite.flipped && playerSprite.px >> 8 > 128) {
                            playerSprite.px = 256;
                        }
                        // Updated only when not frozen.
                        lastTickTime = counter;
                    }

                    if (frames2 != null) {
                        updateEnemyState(counter);
                        runScript(counter);
                    }
                    updateActors(counter);
                    animateSprites(counter);
                    paintLayer(null, 304, counter, stats.get(2), ScoreTable.getCurrentScore(), originX, originY);

                    /* End-of-screen conditions. */
                    if (hitCount >= slotCount) {
                        nextState = 1;
                        next = 7;
                    }
                    // Later writes to next and nextState replace earlier ones. A type-three index
                    // overrides completion, and any hit found further down overrides both. A frame
                    // that both completes the screen and hits the player reports the hit.
                    if (findTypeThreeIndex() >= 0) {
                        nextState = 4;
                        next = 6;
                    }
                    if (frames2 == null) {
                        if (counter >= 90000 && hitCount < slotCount) {
                            nextState = 5;
                            finishBonus = 0;
                            finishTime = 90000;
                            next = 7;
                        }
                    } else {
                        if (!disabled) {
                            for (int k = 0; k < spriteCount; k++) {
                                switch (sprites[k].state) {
                                    case 4:
                                        // Bit value 2 in cheatFlags suppresses every hit below.
                                        if (playerSprite.collidesWithBox(sprites[k]) && (controller.cheatFlags & 2) == 0) {
                                            sprites[k].lastChange = counter;
                                            sprites[k].state = 6;
                                            // Touching a state-4 sprite is harmless only with
                                            // frame 12 while facing right, and state 5 only with
                                            // frame 12 while facing left. The sprite moves to
                                            // state 6 either way.
                                            if (!playerSprite.flipped && playerSprite.frame == 12) {
                                                break;
                                            }
                                            nextState = 3;
                                            next = 6;
                                        }
                                        break;
                                    case 5:
                                        if (playerSprite.collidesWithBox(sprites[k]) && (controller.cheatFlags & 2) == 0) {
                                            sprites[k].lastChange = counter;
                                            sprites[k].state = 6;
                                            if (playerSprite.flipped && playerSprite.frame == 12) {
                                                break;
                                            }
                                            nextState = 3;
                                            next = 6;
                                        }
                                        break;
                                    case 11:
                                    case 12:
                                    case 13:
                                        // States 11 to 13 hurt only while their frame is below 3.
                                        if (playerSprite.collidesWithBox(sprites[k]) && sprites[k].frame < 3 && (controller.cheatFlags & 2) == 0) {
                                            nextState = 3;
                                            next = 6;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        if (!isAttackState() && !isStunned() && !disabled) {
                            int lift = 0;
                            if (actor.frame == 8 || actor.frame == 9) {
                                lift = 8;
                            }
                            // The actor's box is lowered by 8 only for frames 8 and 9, just for
                            // this test. It is restored on both branches, so the shift never
                            // outlives the check.
                            actor.boxY += lift;
                            if (playerSprite.collidesWithBox(actor) && (controller.cheatFlags & 2) == 0) {
                                actor.boxY -= lift;
                                nextState = 2;
                                next = 6;
                            } else {
                                actor.boxY -= lift;
                            }
                        }
                        if (!isAttackState() && disabled && playerSprite.collidesWithBox(actor)) {
                            if (isStunned() && !disabled) {
                                releaseAll();
                            }
                            beginAttack();
                            tick();
                        }
                    }
                    settleState(elapsed);
                    break;
                }

            default:
                break;
        }

        return next;
    }
}
