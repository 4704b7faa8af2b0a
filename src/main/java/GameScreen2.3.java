import javax.microedition.lcdui.Graphics;

// HUD and score rendering.
public final class GameScreen2 implements EnvelopeTables {
    private static final int TEXT_CAPACITY = 15;

    private static final int STOREBAR_WIDTH = 128;

    private static final int STOREBAR_LABEL_TOP = 6;

    private static final int CARD_UNIT_HOST_TEXT = 114;

    private byte[] dataBytes;

    private short[] firstShorts;

    private short[] secondShorts;

    private short[] thirdShorts;

    private short[] fourthShorts;

    private byte[] extraBytes;

    private final StringBuffer textBuffer = new StringBuffer(TEXT_CAPACITY);

    private ItemFlags config;

    private Accumulator renderer;

    private int viewWidth = STOREBAR_WIDTH;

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

    private int originX;

    private int originY;

    private boolean paused = false;

    CounterArray stats = null;

    private int phase = 1;

    public final void render(Graphics graphics) {
        processEvent(graphics, 504, -1);
    }

    public final void setTimerValue(int timerValue) {
        processEvent((Graphics) null, 509, timerValue);
    }

    private static void playSound(byte soundId) {
        SoundManager.playSound(soundId);
    }

    private void updateCounter(int delta, int soundId, int detail, int originX, int originY, byte snapMode) {
        updateCounterCore(delta, delta, soundId, detail, originX, originY, snapMode);
    }

    /**
     * The score lives in stats.counts[2]. An extra unit (counts[3]) is granted at every bonusStep
     * crossing and a renderer reward at every 5000 crossing. For example, going from 7400 to 7600
     * with bonusStep 7500 adds one to counts[3] and no reward, since 7400 / 5000 and 7600 / 5000
     * are both 1.
     */
    private void updateCounterCore(int delta, int display, int soundId, int detail, int originX, int originY, byte snapMode) {
        int previousScore = this.stats.counts[2];
        int bonusStep = 7500;
        if ((this.config.isVisible())) {
            bonusStep = 7500;
        }
        if ((!this.config.isVisible())) {
            bonusStep = 40000;
        }
        // The previous quotients must be taken before stats.add, or no crossing would ever be
        // seen.
        int previousBonus = previousScore / bonusStep;
        int previousReward = previousScore / 5000;
        this.stats.add(2, delta);
        // The high score is raised whenever the running score passes it, before any bonus
        // handling.
        if (this.stats.counts[2] > ScoreTable.getCurrentScore()) {
            ScoreTable.setCurrentScore(this.stats.counts[2]);
        }
        int bonus = this.stats.counts[2] / bonusStep;
        int reward = this.stats.counts[2] / 5000;
        // A crossing plays sound 10 instead of snapMode, so only one sound is played per call.
        if (bonus != previousBonus) {
            this.stats.add(3, (bonus - previousBonus));
            SoundManager.playSound(((byte) 10));
        } else {
            SoundManager.playSound(snapMode);
        }
        if (reward != previousReward) {
            this.renderer.add((reward - previousReward));
            // paused is only ever set here, never cleared in this class.
            this.paused = true;
        }
        // -1 and any unlisted value stop here with no second counter update.
        switch (soundId) {
            case -1:
                return;
            case 0:
                updateCounter(detail, originX, originY, 0, display, ((byte) 9));
                return;
            case 1:
                updateCounter(detail, originX, originY, 0, display, ((byte) 10));
                return;
            default:
                return;
        }
    }

    private static void drawText(Graphics graphics, String text, FrameSet fonts, int x, int y) {
        FontRenderer.getInstance().drawText(graphics, text, fonts, x, y);
    }

    private static void drawBufferText(Graphics graphics, StringBuffer buffer, FrameSet fonts, int x, int y) {
        FontRenderer fontRenderer = FontRenderer.getInstance();
        ((GameScreen) fontRenderer.display).setGlyphs(fonts.frames);
        ((GameScreen) fontRenderer.display).drawStringBuffer(graphics, buffer, x, y, 20);
    }

    private static void drawBufferSprites(Graphics graphics, StringBuffer buffer, int x, int y, int tableId) {
        FontRenderer fontRenderer = FontRenderer.getInstance();
        SpriteFrame[] glyphs = fontRenderer.loadRegions(tableId);
        ((GameScreen) fontRenderer.display).setGlyphs(glyphs);
        ((GameScreen) fontRenderer.display).drawStringBuffer(graphics, buffer, x, y, 20);
    }

    private final void drawHeader(Graphics graphics, int playerX, int score, int unitX, int scoreY) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        // The clip is narrowed to the top strip so the black fill cannot spill, then restored so
        // later drawing keeps the caller's clip.
        graphics.setClip(0, 0, STOREBAR_WIDTH, STOREBAR_LABEL_TOP);
        graphics.setColor(0);
        graphics.fillRect(0, 0, STOREBAR_WIDTH, STOREBAR_LABEL_TOP);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        drawBufferSprites(graphics, clearBuffer().append('1').append('U').append('P'), (playerX + unitX), 0, 1);
        clearBuffer().append(score);
        // Left-pad the score with zeros to seven digits.
        int padIndex = 0;
        // For example, score 1234 becomes "0001234". A score longer than seven digits is drawn in
        // full, not cut.
        while (this.textBuffer.length() < 7) {
            this.textBuffer.insert(padIndex, '0');
            padIndex++;
        }

        drawBufferSprites(graphics, this.textBuffer, (playerX + scoreY), 0, 0);
    }

    private void drawDetails(Graphics graphics, int level, int originX, int originY) {
        // Levels are cumulative, so level 2 draws the same as level 1.
        if (level >= 0) {
            drawIcon(graphics, 4, ((this.hitX + originX) << 8), ((this.hitY + originY) << 8));
        }

        if (level >= 1) {
            drawBufferSprites(graphics, clearBuffer().append(':'), (this.hitW + originX), (this.hitH + originY), 1);
            // counts[3] is always two characters: 5 shows as "05", and anything above 99 is
            // clamped to "99".
            if (this.stats.counts[3] < 10) {
                clearBuffer().append('0').append(this.stats.counts[3]);
            } else if (this.stats.counts[3] > 99) {
                clearBuffer().append('9').append('9');
            } else {
                clearBuffer().append(this.stats.counts[3]);
            }
            drawBufferSprites(graphics, this.textBuffer, (this.attackX + originX), (this.attackY + originY), 1);
        }

        if (level >= 3) {
            if ((this.config.isVisible())) {
                drawBufferSprites(graphics, clearBuffer().append(InfoPanel.getHostText(113)), (this.attackW + originX), (this.attackH + originY), 2);
                drawBufferSprites(graphics, clearBuffer().append(':'), (this.bodyOffX + originX), (this.bodyOffY + originY), 2);
                // The stored index is zero-based but shown one-based, so the test is < 9: 8 shows
                // as "09", 9 shows as "10".
                if (this.stats.counts[0] < 9) {
                    clearBuffer().append('0').append((this.stats.counts[0] + 1));
                } else {
                    clearBuffer().append((this.stats.counts[0] + 1));
                }
            }

            if ((!this.config.isVisible())) {
                drawBufferSprites(graphics, clearBuffer().append(InfoPanel.getHostText(CARD_UNIT_HOST_TEXT)), (this.attackW + originX), (this.attackH + originY), 2);
                drawBufferSprites(graphics, clearBuffer().append(':'), (this.bodyOffX + originX), (this.bodyOffY + originY), 2);
                if (this.stats.counts[1] < 9) {
                    clearBuffer().append('0').append((this.stats.counts[1] + 1));
                } else {
                    clearBuffer().append((this.stats.counts[1] + 1));
                }
            }

            drawBufferSprites(graphics, this.textBuffer, (this.bodyW + originX), (this.bodyH + originY), 2);
        }

    }

    private StringBuffer clearBuffer() {
        // StringBuffer.delete clamps the end to the current length. It empties the buffer only
        // while it holds at most TEXT_CAPACITY characters.
        return this.textBuffer.delete(0, TEXT_CAPACITY);
    }

    private static void drawSprite(Graphics graphics, SpriteFrame[] frames, int tileId, int originX, int originY) {
        // Positions are 8.8 fixed point, and the shift turns them into whole pixels.
        frames[tileId].draw(graphics, originX >> 8, originY >> 8, 0);
    }

    private void drawLabel(Graphics graphics, int tileId, int originX) {
        // 24320 is 95 << 8, which places the label 95 pixels below originY in fixed point.
        drawSpriteSized(graphics, CacheUtil.getCachedArray(1), tileId, ((this.originX << 8) + originX), ((this.originY << 8) + 24320), 16, 12);
    }

    private static void drawIcon(Graphics graphics, int tileId, int originX, int originY) {
        drawSpriteSized(graphics, CacheUtil.getCachedArray(0), tileId, originX, originY, 10, 8);
    }

    public static void drawBar(Graphics graphics, GameScreen screen, String title, int originX, int originY, int width, int total, int spent, boolean mode) {
        graphics.setColor(0);
        // originY serves as the strip's width and width as its height here.
        graphics.fillRect(originX, 0, originY, width);
        int barWidth = originY;
        if (!mode) {
            barWidth = STOREBAR_WIDTH;
        }

        originX += 14;
        // This centres the 10-pixel bar vertically. For example, width 30 gives barY 10.
        int barY = (width - 10) >> 1;
        // 14 pixels are inset on each side. For example, a 128-wide strip gives a 100-pixel track.
        int innerWidth = barWidth - 28;
        graphics.setColor(16448250);
        graphics.fillRect(originX, barY, innerWidth, 10);
        screen.setFontStyle(0);
        screen.drawString(graphics, title, originY >> 1, barY, 33);
        graphics.setColor(16711680);
        // A non-positive spent draws an empty bar and avoids dividing by zero.
        if (spent <= 0) {
            spent = 0;
        } else {
            // total is clamped to spent so the fill never exceeds innerWidth. For example, total
            // 30, spent 60 and innerWidth 100 give 50 pixels.
            if (total > spent) {
                total = spent;
            }

            spent = innerWidth * total / spent;
        }

        graphics.fillRect(originX, barY, spent, 10);
    }

    public static void drawLocalizedBar(Graphics graphics, GameScreen screen, int originX, int originY, int width, int total, int spent, boolean mode) {
        drawBar(graphics, screen, InfoPanel.getHostText(61), originX, originY, width, total, spent, mode);
    }

    private void drawOutlinedText(Graphics graphics, String text, int color, int originX, int originY) {
        FrameSet shadowFont = FontRenderer.getInstance().loadFrames(10);
        FrameSet textFont = FontRenderer.getInstance().loadFrames(9);
        // The three shadow copies go down first so the main text, drawn last, sits on top.
        drawText(graphics, text, shadowFont, (originX - 1), (originY - 1));
        drawText(graphics, text, shadowFont, (originX + 1), (originY + 1));
        drawText(graphics, text, shadowFont, (originX + 2), (originY + 2));
        drawText(graphics, text, textFont, originX, originY);
    }

    private void drawMenuItem(Graphics graphics, int totalMoney, int moneyStat, int gainedMoney, int clippedMoney) {
        String label = InfoPanel.getHostText(107);
        if ((this.config.isVisible())) {
            // Item texts come in pairs per item: the even index holds the price and the odd index
            // the suffix.
            String suffix = InfoPanel.getText(((gainedMoney << 1) + 1), 4);
            FrameSet font = FontRenderer.getInstance().loadFrames(6);
            int textWidth = FontRenderer.getInstance().measureText(label, font);
            int centerX = this.viewWidth >> 1;
            int textY = this.originY + 38 - 4;
            // The first line appears once totalMoney passes moneyStat, and the later lines only
            // two steps after, which staggers their appearance.
            if (totalMoney > moneyStat) {
                this.drawOutlinedText(graphics, label, 9, (centerX - (textWidth >> 1)), textY);
            }

            if (clippedMoney != this.getPageIndex(gainedMoney)) {
                if ((this.isFinalPage(this.phase))) {
                    label = InfoPanel.getHostText(106);
                } else {
                    label = new StringBuffer().append(InfoPanel.getHostText(105)).append(": ").append((clippedMoney + 1)).toString();
                }

                textWidth = FontRenderer.getInstance().measureText(label, font);
                int lineY = textY + 12;
                if (totalMoney > (moneyStat + 2)) {
                    drawText(graphics, label, font, (centerX - (textWidth >> 1)), lineY);
                }
            } else {
                String price = new StringBuffer().append("$").append(InfoPanel.getText((gainedMoney << 1), 4)).toString();
                int lineY = textY + 12;
                if (suffix.length() > 0) {
                    String detail = new StringBuffer().append(suffix).append("\"").toString();
                    if (gainedMoney == 0) {
                        detail = new StringBuffer().append(detail).append("[\\").toString();
                    }

                    textWidth = FontRenderer.getInstance().measureText(detail, font);
                    if (totalMoney > (moneyStat + 2)) {
                        drawText(graphics, detail, font, (centerX - (textWidth >> 1)), (lineY + 20));
                    }
                } else {
                    // With no suffix line, the closing quote goes on the price instead.
                    price = new StringBuffer().append(price).append("\"").toString();
                }

                textWidth = FontRenderer.getInstance().measureText(price, font);
                if (totalMoney > (moneyStat + 2)) {
                    drawText(graphics, price, font, (centerX - (textWidth >> 1)), (lineY + 10));
                }

                label = new StringBuffer().append(InfoPanel.getHostText(115)).append(": ").append((gainedMoney + 1)).toString();
                textWidth = FontRenderer.getInstance().measureText(label, font);
                if (totalMoney > (moneyStat + 2)) {
                    drawText(graphics, label, font, (centerX - (textWidth >> 1)), lineY);
                }
            }
        }

        if ((!this.config.isVisible())) {
            FrameSet font = FontRenderer.getInstance().loadFrames(6);
            FrameSet titleFont = FontRenderer.getInstance().loadFrames(9);
            int textWidth = FontRenderer.getInstance().measureText(label, titleFont);
            int textX = ((this.viewWidth - textWidth) >> 1);
            int textY = this.originY + 38 - 4;
            if (totalMoney > moneyStat) {
                drawText(graphics, label, font, textX, textY);
            }

            String pageLabel = new StringBuffer().append(InfoPanel.getHostText(105)).append(": ").append((clippedMoney + 1)).toString();
            textWidth = FontRenderer.getInstance().measureText(pageLabel, titleFont);
            int pageX = ((this.viewWidth - textWidth) >> 1);
            textY += 12;
            if (totalMoney > (moneyStat + 2)) {
                drawText(graphics, pageLabel, titleFont, pageX, textY);
            }
        }

    }

}
