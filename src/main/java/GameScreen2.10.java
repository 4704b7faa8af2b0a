import javax.microedition.lcdui.Graphics;

public final class GameScreen2 implements EnvelopeTables {
    private short[] baseData;
    private short[] layerData;
    private short[] rowData;
    private short[] columnData;
    private short[] cellData;
    private byte[] flagData;
    private short[][] curveData;
    private final StringBuffer textBuffer = new StringBuffer(15);
    private int viewWidth = 128;
    private int viewHeight = 128;
    private int frameStep = 1;
    private int originX;
    private int originY;
    private Sprite sprite1;
    private Sprite sprite2;
    private Sprite sprite3;
    private int phase = 1;
    private int itemCount = 0;
    private Sprite[] items = null;
    private int drawX;
    private int drawY;
    private int indicatorX;
    private int indicatorY;
    private int rangeLeft;
    private int rangeRight;
    private short[] edgePositions = null;
    private int depthStepA;
    private int depthStepB;
    private GameConfig config = null;

    private void setSpriteHint(int index, int flags) {
        // Only the high nibble of phase selects the hint, and bit 0x200 of flags picks the second
        // value of each pair. Phases outside 16 to 127 leave state unchanged. A negative state
        // makes drawItem call drawTitle with the negated value instead of drawing a frame.
        switch (items[index].phase & 0xf0) {
        case 16:
            if ((flags & 0x200) == 0) {
                items[index].state = -1;
            } else {
                items[index].state = 0;
            }
            break;

        case 32:
            if ((flags & 0x200) == 0) {
                items[index].state = -14;
            } else {
                items[index].state = 8;
            }
            break;

        case 48:
        case 64:
        case 80:
        case 96:
            if ((flags & 0x200) == 0) {
                items[index].state = -15;
            } else {
                items[index].state = -16;
            }
            break;

        case 112:
            if ((flags & 0x200) == 0) {
                items[index].state = 18;
            } else {
                items[index].state = 19;
            }
            break;

        default:
            break;
        }
    }

    /**
     * Positions are fixed point with 8 fractional bits, and the frame is anchored at its bottom
     * centre. For example, x = 0x6400 (100 px) with width 20 and height 30 draws at left 90, top
     * (y >> 8) - 30.
     */
    private static void draw(Graphics g, SpriteFrame[] frames, int index, int x, int y, int width, int height) {
        frames[index].draw(g, (x >> 8) - (width >> 1), (y >> 8) - height, 0);
    }

    private void drawItem(Graphics g, Sprite sprite, int offsetX, int offsetY) {
        int x = sprite.worldX + offsetX;
        int y = sprite.worldY + offsetY;
        int state = sprite.state;
        int type = sprite.phase;
        boolean flipped = sprite.flip;
        // Type 15 keeps its position as given. Every other type is shifted by the view origin,
        // which is converted to fixed point.
        switch (type) {
        case 0:
        default:
            x += originX << 8;
            y += originY << 8;
            break;

        case 15:
            break;
        }
        // round the fixed-point position to the nearest pixel
        if ((x & 0x80) != 0) {
            // For example, 0x1280 (18.5 px) becomes 0x1380, and 0x1380 >> 8 gives 19, so halves
            // round up.
            x += 256;
        }
        if ((y & 0x80) != 0) {
            y += 256;
        }
        if (type >= 16) {
            // wrap horizontally into the visible width
            for (; x - (originX << 8) >= viewWidth << 8; x -= viewWidth << 8);
            if (state < 0) {
                drawTitle(g, -state, x, y);
                return;
            }
            SpriteFrame[] frames = CacheUtil.getCachedArray(sprite.typeId);
            // An out-of-range state skips drawing without failing. Type 0 below does no such
            // check.
            if (sprite.state < frames.length) {
                short height = frames[sprite.state].height;
                draw(g, frames, state, x, y, frames[sprite.state].width, height);
                if ((config.debugFlags & 1) != 0) {
                    int color = g.getColor();
                    sprite.drawBounds(g, sprite.boxLeft, sprite.boxRight, sprite.boxTop, sprite.boxBottom, false);
                    g.setColor(color);
                }
            }
            return;
        }
        switch (type) {
        case 0: {
            SpriteFrame[] frames = CacheUtil.getCachedArray(sprite.typeId);
            short height = frames[sprite.state].height;
            draw(g, frames, state, x, y, frames[sprite.state].width, height);
            break;
        }

        case 5:
            drawTitle(g, state, x, y);
            break;

        case 2:
        default:
            break;

        case 6:
            drawTitle(g, 9, x, y);
            break;

        case 3:
            break;

        case 7:
            break;

        case 10: {
            StringBuffer text = clearBuffer();
            text.append((new StringBuffer()).append(InfoPanel.getHostText(110)).append(" ").append('!').toString());
            int textX = x >> 8;
            int textY = y >> 8;
            int fontId = ((flipped) ? 1 : 2);
            FrameSet titleFrames = FontRenderer.getInstance().loadFrames(fontId);
            FrameSet valueFrames = FontRenderer.getInstance().loadFrames(1);
            FontRenderer renderer = FontRenderer.getInstance();
            ((GlyphFont) renderer.font).setGlyphs(valueFrames.frames);
            int textWidth = ((GlyphFont) renderer.font).measureWidth(text);
            int lineHeight = FontRenderer.getInstance().getLineHeight(valueFrames);
            int rowHeight = InfoPanel.getRowHeight();
            // The pair of clamps keeps the text, which starts at textX - textWidth, between
            // originX and originX + 128. If textWidth exceeds 128, the second clamp wins.
            if (textX > originX + 128) {
                textX = originX + 128;
            }
            if (textX < originX + textWidth) {
                textX = originX + textWidth;
            }
            // Keeps room for two text lines above the bottom row band.
            if (textY > viewHeight - rowHeight - (lineHeight << 1)) {
                textY = viewHeight - rowHeight - (lineHeight << 1);
            }
            drawBufferText(g, text, titleFrames, textX - textWidth, textY);
            text = clearBuffer();
            text.append(state).append('(');
            drawBufferText(g, text, valueFrames, textX - textWidth, textY + lineHeight);
            break;
        }

        case 8:
            break;

        case 4:
            drawTitle(g, state, x, y);
            break;

        case 15:
            if (flipped) {
                sprite3.flip = true;
            } else {
                sprite3.flip = false;
            }
            sprite3.worldX = x;
            sprite3.worldY = y;
            sprite3.state = state;
            sprite3.draw(g);
            if ((config.debugFlags & 1) != 0) {
                drawEntry(sprite3, g);
            }
            break;

        case 14: {
            // States 5 and above draw title 3 on top of the pose. States outside 0 to 9 draw only
            // that title.
            if (state >= 5) {
                drawTitle(g, 3, x, y);
            }
            int pose = -1;
            switch (state) {
            case 0:
            case 9:
                pose = 0;
                break;

            case 1:
            case 8:
                pose = 1;
                break;

            case 2:
            case 3:
            case 6:
            case 7:
                pose = 2;
                break;

            case 4:
                pose = 3;
                break;

            case 5:
                pose = 4;
                break;
            }
            if (pose >= 0) {
                // viewWidth << 7 is half the view width in fixed point. sprite2 sits 1386 units
                // toward the centre and faces it. The origin is removed again because sprite2 is
                // positioned without it.
                if (x > viewWidth << 7) {
                    sprite2.worldX = x - 1386 - (originX << 8);
                    sprite2.flip = false;
                } else {
                    sprite2.worldX = x + 1386 - (originX << 8);
                    sprite2.flip = true;
                }
                sprite2.worldY = y - (originY << 8);
                sprite2.state = pose;
                sprite2.draw(g);
                if ((config.debugFlags & 1) != 0) {
                    drawEntry(sprite2, g);
                }
            }
            break;
        }

        case 11:
        case 12:
            if (state == 0) {
                int clipX = g.getClipX();
                int clipY = g.getClipY();
                int clipWidth = g.getClipWidth();
                int clipHeight = g.getClipHeight();
                // draw only every other scanline
                for (int line = 0; line < 16; line += 2) {
                    // clipRect only shrinks the clip, so the clip must be restored after each
                    // line. The 8 lines lie at 0, 2, …, 14 px above y.
                    g.clipRect(0, (y >> 8) - line, viewWidth, 1);
                    sprite.draw(g);
                    g.setClip(clipX, clipY, clipWidth, clipHeight);
                }
                g.setClip(clipX, clipY, clipWidth, clipHeight);
            } else {
                sprite.draw(g);
            }
            if ((config.debugFlags & 1) != 0) {
                drawEntry(sprite, g);
            }
            break;

        case 13: {
            SpriteFrame[] frames = CacheUtil.getCachedArray(13);
            drawSprite(g, frames, state, x, y);
            break;
        }

        case 9: {
            switch (state) {
            case 200:
                clearBuffer().append('c').append('b');
                break;

            case 300:
                clearBuffer().append('d').append('b');
                break;

            case 600:
                clearBuffer().append('f').append('b');
                break;

            case 50:
                clearBuffer().append('_').append('`');
                break;

            case 30:
                clearBuffer().append(']').append('`');
                break;

            case 500:
                clearBuffer().append('e').append('b');
                break;

            case 100:
                clearBuffer().append('a').append('b');
                break;

            case 1000:
                clearBuffer().append('a').append('b').append('`');
                break;

            default:
                clearBuffer().append(state);
                break;
            }
            FrameSet frameset = FontRenderer.getInstance().loadFrames(1);
            FontRenderer renderer = FontRenderer.getInstance();
            char firstChar = textBuffer.charAt(0);
            ((GlyphFont) renderer.font).setGlyphs(frameset.frames);
            int charWidth = ((GlyphFont) renderer.font).charWidth(firstChar);
            // right-aligned at x, measured with the width of the first glyph
            drawBufferText(g, textBuffer, frameset, (x >> 8) - charWidth * textBuffer.length(), y >> 8);
            break;
        }
        }
    }

    /**
     * Returns the first item whose low nibble is 3, or -1 when items is null or none match.
     */
    private int findTypeThreeIndex() {
        if (items == null) {
            return -1;
        }
        for (int i = 0; i < itemCount; i++) {
            switch (items[i].phase & 0xf) {
            case 3:
                return i;
            }
        }

        return -1;
    }

    /**
     * Counts items whose phase low nibble is 0 to 3. It gives 0 when items is null.
     */
    private int countVisibleItems() {
        int count = 0;
        if (items == null) {
            return 0;
        }
        for (int i = 0; i < itemCount; i++) {
            switch (items[i].phase & 0xf) {
            case 0:
            case 1:
            case 2:
            case 3:
                count++;
                break;
            }
        }

        return count;
    }

    /**
     * t is a 16-bit fraction from 0 to 65535. The segment runs from the previous point, or from
     * (xCur, yCur) for index 0, to (pt[1], pt[2]) scaled by depthStepA/B. pt[3] == 0 means a
     * straight line. Otherwise pt[3..6] are two control points, the first nearer the start. A
     * negative pt[7] shifts x by two view widths (viewWidth << 9). The result goes to drawX/drawY,
     * not a return value.
     */
    private void interpolatePoint(short[][] points, int index, long t, int xCur, int yCur) {
        short[] pt = points[index];
        if (pt[3] == 0) {
            int x1 = xCur + pt[1] * depthStepA;
            if (pt[7] < 0) {
                x1 += viewWidth << 9;
            }
            int y1 = yCur + pt[2] * depthStepB;

            // The weights sum to 65535, not 65536, so t = 0 yields slightly less than x0. t =
            // 32768 gives about the midpoint.
            long inv = 65535L - t;
            int x0, y0;
            if (index > 0) {
                x0 = xCur + points[index-1][1] * depthStepA;
                if (points[index-1][7] < 0) {
                    x0 += viewWidth << 9;
                }
                y0 = yCur + points[index-1][2] * depthStepB;
            } else {
                x0 = xCur;
                y0 = yCur;
            }

            drawX = (int)((x0 * inv + x1 * t) >> 16);
            drawY = (int)((y0 * inv + y1 * t) >> 16);
        } else {
            long t2 = (t * t) >> 16;
            long t3 = (t2 * t) >> 16;
            long inv = 65535L - t;
            long inv2 = (inv * inv) >> 16;
            long inv3 = (inv2 * inv) >> 16;
            // term1 is 3t(1-t)^2, which weights the first control point. term2 is 3t^2(1-t), which
            // weights the second.
            long term1 = (3L * t * inv2) >> 16;
            long term2 = (3L * t2 * inv) >> 16;

            int x1 = xCur + pt[1] * depthStepA;
            if (pt[7] < 0) {
                x1 += viewWidth << 9;
            }
            int y1 = yCur + pt[2] * depthStepB;
            int x2 = xCur + pt[3] * depthStepA;
            int y2 = yCur + pt[4] * depthStepB;
            int x3 = xCur + pt[5] * depthStepA;
            int y3 = yCur + pt[6] * depthStepB;

            int x0, y0;
            if (index > 0) {
                x0 = xCur + points[index-1][1] * depthStepA;
                if (points[index - 1][7] < 0) {
                    x0 += viewWidth << 9;
                }
                y0 = yCur + points[index-1][2] * depthStepB;
            } else {
                x0 = xCur;
                y0 = yCur;
            }

            drawX = (int)((inv3 * x0 + x1 * t3 + x2 * term1 + x3 * term2) >> 16);
            drawY = (int)((inv3 * y0 + y1 * t3 + y2 * term1 + y3 * term2) >> 16);
        }
    }

    /**
     * Same rules as the short[][] overload.
     */
    private void interpolatePoint(int[][] points, int index, long t, int xCur, int yCur) {
        int[] pt = points[index];

        if (pt[3] == 0) {
            int x1 = xCur + pt[1] * depthStepA;
            if (pt[7] < 0) {
                x1 += viewWidth << 9;
            }
            int y1 = yCur + pt[2] * depthStepB;

            long inv = 65535L - t;
            int x0, y0;
            if (index > 0) {
                x0 = xCur + points[index-1][1] * depthStepA;
                if (points[index-1][7] < 0) {
                    x0 += viewWidth << 9;
                }
                y0 = yCur + points[index-1][2] * depthStepB;
            } else {
                x0 = xCur;
                y0 = yCur;
            }

            drawX = (int)((x0 * inv + x1 * t) >> 16);
            drawY = (int)((y0 * inv + y1 * t) >> 16);
        } else {
            long t2 = (t * t) >> 16;
            long t3 = (t2 * t) >> 16;
            long inv = 65535L - t;
            long inv2 = (inv * inv) >> 16;
            long inv3 = (inv2 * inv) >> 16;
            long term1 = (3L * t * inv2) >> 16;
            long term2 = (3L * t2 * inv) >> 16;

            int x1 = xCur + pt[1] * depthStepA;
            if (pt[7] < 0) {
                x1 += viewWidth << 9;
            }
            int y1 = yCur + pt[2] * depthStepB;
            int x2 = xCur + pt[3] * depthStepA;
            int y2 = yCur + pt[4] * depthStepB;
            int x3 = xCur + pt[5] * depthStepA;
            int y3 = yCur + pt[6] * depthStepB;

            int x0, y0;
            if (index > 0) {
                x0 = xCur + points[index-1][1] * depthStepA;
                if (points[index-1][7] < 0) {
                    x0 += viewWidth << 9;
                }
                y0 = yCur + points[index-1][2] * depthStepB;
            } else {
                x0 = xCur;
                y0 = yCur;
            }

            drawX = (int)((inv3 * x0 + x1 * t3 + x2 * term1 + x3 * term2) >> 16);
            drawY = (int)((inv3 * y0 + y1 * t3 + y2 * term1 + y3 * term2) >> 16);
        }
    }

    /**
     * From index 7, entries alternate value, threshold, value. The last value whose preceding
     * threshold is <= t is returned without its sign, because the sign is a flag read by
     * interpolatePoint. Thresholds must ascend, since the scan stops at the first one above t. For
     * example, {…, -40, 1000, 60} gives 40 for t = 500 and 60 for t = 1000.
     */
    private static int evaluateCurve(int[][] points, int tableIndex, long t) {
        int[] pts = points[tableIndex];
        int idx = 7;
        while (pts.length >= idx + 2 && t >= pts[idx + 1]) {
            idx += 2;
        }
        if (pts[idx] >= 0) {
            return pts[idx];
        }
        return -pts[idx];
    }

    private static int evaluateCurve(short[][] points, int tableIndex, long t) {
        short[] pts = points[tableIndex];
        int idx = 7;
        while (pts.length >= idx + 2 && t >= pts[idx + 1]) {
            idx += 2;
        }
        if (pts[idx] >= 0) {
            return pts[idx];
        }
        return -pts[idx];
    }

    /**
     * True only in phase 3 with sprite1 at row 38 px and phase 61 or 62. sprite1 must also be
     * strictly inside rangeLeft - 5 to rangeRight + 5 px, and at or beyond 2 px outside
     * edgePositions[0] or edgePositions[4]. The - binds before <<, so each bound is converted
     * whole to fixed point.
     */
    private boolean isPlayerBlocked() {
        if (phase != 3) {
            return false;
        }
        if (sprite1.worldY >> 8 == 38 && (sprite1.phase == 61 || sprite1.phase == 62)) {
            if (rangeLeft - 5 << 8 < sprite1.worldX) {
                if (rangeRight + 5 << 8 > sprite1.worldX) {
                    if (edgePositions[0] - 2 << 8 >= sprite1.worldX) {
                        return true;
                    }
                    if (edgePositions[4] + 2 << 8 <= sprite1.worldX) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private void drawIndicator(Graphics g) {
        SpriteFrame[] frames = CacheUtil.getCachedArray(17);
        // indicatorX is fixed point but indicatorY is added as plain pixels.
        frames[0].draw(g, originX + (indicatorX >> 8), originY + indicatorY, 0);
    }
}
