import javax.microedition.lcdui.Graphics;

public final class GameScreen2 implements EnvelopeTables {
    private short[] bgTiles;
    private short[] amplitudeTable;
    private byte[] frameFlags;
    private short[] lineTable;
    private short[] columnOffsets;
    private short[] colEnds;
    private short[] rowOffsets;
    private short[] rowEnds;
    private short[] partOffsets;
    private short[] partEnds;
    private byte[] partFlags;
    private byte[] tileData;
    private byte[][] frameGrid;
    private short[][] pixelMaps;
    private short[][] paletteMaps;
    private final StringBuffer textBuffer = new StringBuffer(15);
    private InputState keyState;
    private ItemFlags config;
    private int viewWidth = 128;
    private int viewHeight = 128;
    private int hitCount;
    private int shakeOffset;
    private int originX;
    private int originY;
    CounterArray stats = null;
    private int panelTimer = -1;
    private int panelSlide = -1;
    private int bounceOffset = 0;
    private boolean flagA;
    private boolean flagB;
    private boolean flagC;
    private boolean downHeld;
    private Sprite playerSprite;
    private Sprite boatSprite;
    private Sprite actor;
    private Sprite directionIndicator;
    private Sprite cursor;
    private int startHitCount;
    private int phase = 1;
    private boolean active2;
    private int deathTime;
    private byte[] activeFrames = null;
    private int savedY;
    private int triggerTime = -1;
    private int nextState = 0;
    private int mode;
    private boolean pendingTransition = false;
    private int actorStepTime;
    private int lastHitTime;
    private int lastHitIndex;
    private byte[][] frames2;
    private int cooldown;
    private boolean ended;
    private int lastTurnTime;
    private int respawnDelay;
    private int spriteCount = 0;
    private int lastSpawnTick = -1;
    private Sprite[] sprites = null;
    private long stateTimer;
    private int bonusTime;
    private int lastFlashTick = -1;
    private int lastSpawnIndex = -1;
    private int actorCacheFrame = -1;
    private boolean bonusActive = false;
    private int animStartTime = -1;
    private Sprite primarySprite;
    private Sprite secondarySprite;
    private short[] cellRowShorts = null;
    private int targetCount;
    private int posX;
    private int posY;
    private GameCanvas controller = null;

    final int getBounceOffset() {
        return bounceOffset;
    }

    // Slides the info panel away while sprites overlap its area, and back once they leave.
    private void updatePanelOffset(int elapsed) {
        int height = InfoPanel.getPanelHeight();
        int x = InfoPanel.getPanelX() + originX;
        int y = viewHeight - height;
        int width = InfoPanel.getPanelWidth();
        // Step scales the panel height by elapsed/256. For example, elapsed 64 with height 32
        // moves 8 pixels.
        int step = elapsed * height >> 8;
        int overlaps = 0;
        if (frames2 != null && actor.overlaps(true, x, y, width, height)) {
            overlaps++;
        }
        if (playerSprite.overlaps(true, x, y, width, height)) {
            overlaps++;
        }
        if (sprites != null) {
            for (int i = 0; i < spriteCount; i++) {
                if (sprites[i].overlaps(false, x, y, width, height)) {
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
                bounceOffset = panelSlide;
                return;
            }
            panelSlide = -1;
            bounceOffset = 0;
            return;
        }
        // -1 means the panel is at rest. The first overlapping tick only arms the slide at 0, and
        // movement starts on the next tick.
        if (panelSlide == -1) {
            panelSlide = 0;
            bounceOffset = 0;
            return;
        }
        if (panelSlide < height) {
            panelSlide += step;
            bounceOffset = panelSlide;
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
        startHitCount = hitCount;
        // The boat starts in phase 1 only when no hits have been counted yet.
        if (startHitCount == 0) {
            boatSprite.phase = 1;
        } else {
            boatSprite.phase = 2;
        }
        boatSprite.animFrame = -1;
        boatSprite.animTime = 0;
        if (!active2) {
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
        actor.boxLeft = -12;
        actor.boxTop = -3;
        actor.boxRight = -1;
        actor.boxBottom = 3;
        playerSprite.hitRight = 0;
        actor.hitLeft = 0;
        actor.phase = 3;
        actorStepTime = -1;
        actor.animFrame = -1;
        actor.animTime = 0;
        lastHitTime = -1;
        lastHitIndex = -1;
        findNthObject(401, 0);
        playerSprite.worldX = posX << 8;
        playerSprite.worldY = posY << 8;
        playerSprite.state = 0;
        playerSprite.flipped = false;
        // Together with the adjustments below, the final player box is left -17, top -3, right -1,
        // bottom 3, and hitBottom ends at 10.
        playerSprite.boxLeft = -14;
        playerSprite.boxTop = -2;
        playerSprite.boxRight = -1;
        playerSprite.boxBottom = 2;
        playerSprite.hitLeft = -10;
        playerSprite.hitTop = 1;
        playerSprite.hitRight = -4;
        playerSprite.hitBottom = 8;
        playerSprite.hitBottom += 2;
        playerSprite.boxLeft -= 3;
        playerSprite.boxTop--;
        playerSprite.boxBottom++;
        cooldown = -1;
        lastTurnTime = -1;
        spawnAt(61, playerSprite.worldX, playerSprite.worldY, time);
        setReversed(false);
        ended = false;
        triggerTime = -1;
        animStartTime = -1;
        lastSpawnTick = -1;
        lastFlashTick = -1;
        lastSpawnIndex = -1;
        actorCacheFrame = -1;
        // The extra effect is only added when the bonus is active in phase 3.
        if (bonusActive && phase == 3) {
            findNthObject(419, 0);
            addEffect(0, posX << 8, posY << 8, 7, 0, (byte) 15);
        }
        respawnDelay = 5000;
        stateTimer = 0L;
    }

    // Returns the offset of the marker whose x lies between fromX and toX in its facing direction,
    // close enough to y, or -1.
    private int findCrossedMarker(int fromX, int toX, int y) {
        // Markers are stored as groups of four shorts, with x, y and type at offsets 0, 1 and 3.
        // The returned value is the group's start offset, not a marker count. cellRowShorts must
        // be non-null.
        for (int i = 0; i < cellRowShorts.length; i += 4) {
            short type = cellRowShorts[i + 3];
            int markerX = cellRowShorts[i] << 8;
            int dy;
            if ((dy = y - (cellRowShorts[i + 1] << 8)) < 0) {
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
        if (this.activeFrames != null) {
            anim = (time - deathTime) * 60 / 1000;
            // activeFrames holds (deltaY, deltaX) pairs, one per tick. Once the tick passes the
            // last pair, the shake ends and the table is dropped.
            if ((anim << 1) + 1 < activeFrames.length) {
                deltaY = activeFrames[anim << 1];
                deltaX = activeFrames[(anim << 1) + 1];
                //noinspection SuspiciousNameCombination
                shakeOffset = deltaX;
            } else {
                activeFrames = null;
                shakeOffset = 0;
            }
        } else {
            shakeOffset = 0;
        }

        anim = reversed ? 1 : 0;
        paintLayer(gfx, 305, 999999, deltaY, deltaX, originX, originY);
        paintLayer(gfx, 307, time, 0, anim, originX, originY);
        if (frames2 != null) {
            paintStatus(gfx);
            if (whiteFlash) {
                actor.draw(gfx);
                if (actor.phase == 81) {
                    int dx = 512;
                    if (!actor.flipped) dx = -512;
                    drawIcon(gfx, 2, actor.worldX + dx, actor.worldY - 2176);
                }
            }
        }

        // The reversed flag swaps which of the two is painted on top.
        if (reversed) {
            drawHero(gfx);
            playerSprite.draw(gfx);
        } else {
            playerSprite.draw(gfx);
            drawHero(gfx);
        }

        // Bit 1 of cheatFlags enables the debug bounds overlay.
        if ((this.controller.cheatFlags & 1) != 0) {
            if (playerSprite.state == 12) {
                int color = gfx.getColor();
                playerSprite.drawBounds(gfx, playerSprite.hitLeft, playerSprite.hitTop, playerSprite.hitRight, playerSprite.hitBottom, true);
                gfx.setColor(color);
            }

            this.drawEntry(playerSprite, gfx);
            this.drawEntry(actor, gfx);
            if (this.phase == 1) {
                this.drawEntry(primarySprite, gfx);
                this.drawEntry(secondarySprite, gfx);
            }

            this.drawEntry(directionIndicator, gfx);
            this.drawEntry(cursor, gfx);
        }

        // Elapsed is in 1/60 s ticks. The whole label sequence lasts 85 ticks, about 1.4 s. Each
        // branch picks which one or two labels show during that window.
        int elapsed = (time - this.triggerTime) * 60 / 1000;
        if (this.triggerTime != -1) {
            int col = -1;
            int row2 = -1;
            if (elapsed >= 85) {
                this.triggerTime = -1;
            } else if (elapsed >= 74) {
                row2 = 8;
            } else if (elapsed >= 61) {
                col = 0;
                row2 = 8;
            } else if (elapsed >= 49) {
                col = 1;
                row2 = 8;
            } else if (elapsed >= 37) {
                col = 1;
                row2 = 7;
            } else if (elapsed >= 29) {
                col = 1;
                row2 = 6;
            } else if (elapsed >= 19) {
                col = 2;
                row2 = 5;
            } else if (elapsed >= 12) {
                col = 3;
            } else if (elapsed >= 6) {
                col = 4;
            } else {
                col = 0;
            }

            if (row2 != -1) {
                this.drawLabel(gfx, row2, this.savedY);
            }

            if (col != -1) {
                this.drawLabel(gfx, col, this.savedY);
            }
        }

        paintLayer(gfx, 306, frame + 999999, time, 0, originX, originY);
        if (this.active2 && this.findNthObject(412, 0) >= 0) {
            // Shift binds looser than addition, so this is (originX + posX) << 8, the tile
            // position converted to fixed point. For example, originX 4 and posX 20 give 6144.
            drawTitle(gfx, 2, originX + posX << 8, originY + posY + shakeOffset << 8);
        }

        paintLayer(gfx, 309, 999999, time, reversed ? 1 : 0, originX, originY);
        if (whiteFlash) {
            Sprite[] msprites = this.sprites;

            if (msprites != null) {
                for (int msc = 0; msc < spriteCount; ++msc) {
                    switch (msprites[msc].phase & 15) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                            this.drawItem(gfx, msprites[msc], 512, 1024);
                            break;
                        default:
                            this.drawItem(gfx, msprites[msc], 0, 0);
                    }
                }
            }
        } else {
            Sprite[] msprites = this.sprites;

            if (msprites != null) {
                for (int msc = 0; msc < spriteCount; ++msc) {
                    switch (msprites[msc].phase & 15) {
                        case 3:
                            this.drawItem(gfx, msprites[msc], 512, 1024);
                    }
                }
            }
        }

        paintLayer(gfx, 308, 0, stats.counts[2], ScoreTable.getCurrentScore(), originX, originY);
    }

    private int runEvent(Graphics gfx, int event, int time) {
        int limit = 7000;
        int result = 0;

        switch (event) {
            case 504:
                this.activeFrames = null;
                this.paintScene(gfx, time, true, true);
                break;
            case 506:
                ((GameScreen) controller).unload();
                break;
            case 507:
                InfoPanel.setRightSlot(51);
                cooldown = -1;
                setReversed(false);
                ended = false;
                playerSprite.posY = playerSprite.worldY;
                SoundManager.playSound(14);
                SoundManager.vibrate2(250);
                downHeld = false;
                flagC = false;
                flagB = false;
                flagA = false;
                break;
            case 509:
                switch (nextState) {
                    case 2: {
                        // This is a parabolic hop measured from posY. At time 0 the offset is 0.
                        // At 500 ms it is -250000/70, about -3571, so about 14 pixels up. At 1000
                        // ms it is back to 0, and after that the sprite keeps falling.
                        this.playerSprite.worldY = this.playerSprite.posY + ((time - 500) * (time - 500) - 250000) / 70;
                        limit = 3000;
                        // time / 90 & 3 cycles four poses, 90 ms each, so a full turn takes 360
                        // ms.
                        int turn = time / 90 & 3;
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
                        // viewHeight << 8 is the bottom edge in fixed point. The label sequence
                        // starts once, the first tick the player falls below it, and stays
                        // anchored at the player's x.
                        if (this.playerSprite.worldY > viewHeight << 8 && triggerTime == -1) {
                            triggerTime = time;
                            savedY = this.playerSprite.worldX;
                        }
                        break;
                    }
                    case 3: {
                        limit = 3000;
                        int turn = time / 90 & 3;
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
                    case 4: {
                        int spriteIndex = findTypeThreeIndex();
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

                        int targetX = viewWidth >> 1;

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
                    this.pendingTransition = false;
                    // counts[3] acts as the remaining tries. When it reaches zero, the score is
                    // stored before the mode changes.
                    if (this.stats.counts[3] <= 0) {
                        this.submitScore();
                        this.mode = 11;
                        if (this.config.isVisible()) {
                            this.mode = 11;
                        }

                        if (!this.config.isVisible()) {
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
                if (result == 0 && this.keyState.isHeld(25165824)) {
                    this.controller.requestState(3, 0);
                }
                break;
            default:
                break;
        }

        return result;
    }

    private void drawPrompt(Graphics gfx, int time) {
        this.paintScene(gfx, time, true, true);
        if (this.frames2 == null) {
            String title = InfoPanel.getHostText(108);
            if (this.hitCount < targetCount) {
                title = InfoPanel.getHostText(109);
            }

            BitmapFont ft = FontRenderer.getInstance().loadFrames(9);
            int width = FontRenderer.getInstance().measureText(title, ft);
            // Shift binds looser than subtraction, so the text is centred: (viewWidth - width) /
            // 2.
            int x = viewWidth - width >> 1;
            int height = FontRenderer.getInstance().measureWidth(ft);
            // The second line is placed one line height plus 2 pixels below the first.
            int y = 38 + (height + 2) + originY;
            this.drawOutlinedText(gfx, title, 9, x, y);
            if (this.bonusTime > 0) {
                title = (new StringBuffer()).append(InfoPanel.getHostText(109)).append(": ").append(this.bonusTime).append("(").toString();
            } else {
                title = InfoPanel.getHostText(111);
            }

            ft = FontRenderer.getInstance().loadFrames(6);
            width = FontRenderer.getInstance().measureText(title, ft);
            this.drawText(gfx, title, ft, viewWidth - width >> 1, y + (height + 2));
        }
    }

    /**
     * This is the inverse of getPageIndex. In the visible layout there are 5 stages per step.
     * Otherwise stages 0-2 map to 0, stages 3-7 map to 1, and then groups of three follow, so
     * stage 8 gives 2.
     */
    private int getStepCount(int stage) {
        int result = 0;
        if (this.config.isVisible()) {
            result = stage / 5;
        }

        if (!this.config.isVisible()) {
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
     * This maps a step back to its first stage: index 2 gives 8 when hidden and 10 when visible.
     */
    private int getPageIndex(int index) {
        int result = 0;
        if (this.config.isVisible()) {
            result = index * 5;
        }

        if (!this.config.isVisible()) {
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
     * This gives the 1-based position within a step. The visible layout uses the order 1, 2, 4, 3,
     * 5. The hidden layout restarts at 1 on stages 0, 3, 5 and 8, and every third stage after
     * that.
     */
    private int getPhaseIndex(int index) {
        int result = 1;
        if (this.config.isVisible()) {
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

        if (!this.config.isVisible()) {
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
    private static boolean isFinalPage(int pageIndex) {
        if (pageIndex > 4) return true;
        return false;
    }

    final void submitScore() {
        // Records are loaded before inserting, so the new entry is merged into the stored table
        // before it is written back.
        ScoreTable.loadRecords();
        ScoreTable.insertRecord(this.stats.counts[2], this.stats.counts[0], this.stats.counts[1], this.config.getIndex(), this.config.isVisible());
        ScoreTable.saveRecords();
    }
}
