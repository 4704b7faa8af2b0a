/*
 * Holds one on-screen object: a position in 8.8 fixed point, shifted right by 8 to get pixels; a
 * frame index in state; a mirror flag; and two rectangles relative to the position, the box and
 * the hit area. Frames come from the CacheUtil slot given by typeId, which must be loaded before
 * drawing. Collision tests compare either rectangle of this sprite with the other's box, mirroring
 * horizontal extents for flipped sprites. The static offsetY shifts drawing and view tests
 * vertically for every sprite.
 */
import javax.microedition.lcdui.Graphics;

public final class Sprite
{

    public Sprite(int type)
    {
        phaseStart = 0;
        phaseTime = 0;
        timer = 0;
        state = 0;
        flipped = false;
        phase = 0;
        typeId = type;
    }

    /**
     * Keeps position, rectangles and type; only animation and mirror state go back to zero.
     */
    public final void resetState()
    {
        phaseStart = 0;
        phaseTime = 0;
        timer = 0;
        state = 0;
        flipped = false;
        phase = 0;
    }

    /**
     * Copies every instance field; offsetY is shared and unaffected.
     */
    public final void copyFrom(Sprite other)
    {
        phaseStart = other.phaseStart;
        phaseTime = other.phaseTime;
        posX = other.posX;
        posY = other.posY;
        timer = other.timer;
        worldX = other.worldX;
        worldY = other.worldY;
        state = other.state;
        flipped = other.flipped;
        phase = other.phase;
        boxMaxX = other.boxMaxX;
        boxMinX = other.boxMinX;
        boxMinY = other.boxMinY;
        boxMaxY = other.boxMaxY;
        hitMaxX = other.hitMaxX;
        hitMinX = other.hitMinX;
        hitMinY = other.hitMinY;
        hitMaxY = other.hitMaxY;
        typeId = other.typeId;
    }

    public final void draw(Graphics g)
    {
        drawFrame(g, state, worldX, worldY, flipped);
    }

    public final void drawFrame(Graphics g, int frameIndex, int x, int y, boolean mirrored)
    {
        // An index past the last frame draws nothing. Pixels come from shifting by 8, so worldX
        // 4736 (0x1280) draws at x 18.
        SpriteFrame frameList[] = CacheUtil.getCachedArray(typeId);
        if(frameIndex >= frameList.length)
        {
            return;
        } else
        {
            frameList[frameIndex].draw(g, x >> 8, (y >> 8) + offsetY, mirrored ? 2 : 0);
            return;
        }
    }

    /**
     * Passes the fields in the order overlaps expects. Horizontal extent is boxMinX..boxMaxX
     * and vertical is boxMinY..boxMaxY.
     */
    public final boolean collidesWithBox(Sprite other)
    {
        return overlaps(other, boxMinY, boxMinX, boxMaxY, boxMaxX, true);
    }

    /**
     * Horizontal extent is hitMinX..hitMaxX and vertical is hitMinY..hitMaxY. It is still tested
     * against the other sprite's box.
     */
    public final boolean collidesWithHit(Sprite other)
    {
        return overlaps(other, hitMinY, hitMinX, hitMaxY, hitMaxX, true);
    }

    /**
     * Edges that only touch do not count. For example, take a sprite at x 10 with extents -4..4
     * and another at 16 with box -2..2: 10 + 4 = 14 is not more than 16 - 2 = 14, so there is no
     * overlap.
     */
    final boolean overlaps(Sprite other, int minY, int minX, int maxY, int maxX,
            boolean flip)
    {
        int ax = worldX >> 8;
        int ay = worldY >> 8;
        int bx = other.worldX >> 8;
        int by = other.worldY >> 8;
        int otherMinX, otherMaxY, otherMaxX;
        // mirroring swaps and negates the horizontal extents
        if(flipped && flip)
        {
            // For example, extents -3..5 become -5..3.
            int left = minX;
            int right = maxX;
            minX = -right;
            maxX = -left;
        }
        int otherMinY = other.boxMinY;
        otherMinX = other.boxMinX;
        otherMaxY = other.boxMaxY;
        otherMaxX = other.boxMaxX;
        // The other sprite's box is mirrored whenever it is flipped, whatever flip says.
        if(other.flipped)
        {
            int minOther = otherMinX;
            int maxOther = otherMaxX;
            otherMinX = -maxOther;
            otherMaxX = -minOther;
        }
        if(ax + minX >= bx + otherMaxX)
            return false;
        if(ax + maxX <= bx + otherMinX)
            return false;
        // Vertical extents are never mirrored, and offsetY is left out since it would shift both
        // sprites alike.
        if(ay + minY >= by + otherMaxY)
            return false;
        return ay + maxY > by + otherMinY;
    }

    /**
     * Tests the box, shifted by offsetY, against the rectangle cx, cy, cw, ch; touching an edge
     * counts as outside.
     */
    public final boolean inView(boolean flip, int cx, int cy, int cw, int ch)
    {
        int ax = worldX >> 8;
        int ay = worldY >> 8;
        int minX = boxMinX;
        int maxX = boxMaxX;
        int minY = boxMinY;
        int maxY = boxMaxY;
        if(flipped && flip)
        {
            int m = minX;
            minX = -maxX;
            maxX = -m;
        }
        minX = ax + minX;
        maxX = ax + maxX;
        minY = (ay + minY) + offsetY;
        maxY = (ay + maxY) + offsetY;
        if(maxX <= cx)
            return false;
        if(minX >= cx + cw)
            return false;
        if(maxY <= cy)
            return false;
        return minY < cy + ch;
    }

    /**
     * Outlines the given extents in red, taken in the order top, left, bottom, right, then marks
     * the top-left corner with one cyan pixel (0x00ffff).
     */
    public final void drawBounds(Graphics g, int top, int left, int bottom,
            int right, boolean flip)
    {
        int ax = worldX >> 8;
        int ay = worldY >> 8;
        if(flipped && flip)
        {
            int m = left;
            left = -right;
            right = -m;
        }
        int minX = ax + left;
        int maxX = ax + right;
        int minY = ay + top + offsetY;
        int maxY = ay + bottom + offsetY;
        g.setColor(0xff0000);
        g.drawLine(minX, minY, maxX, minY);
        g.drawLine(minX, maxY, maxX, maxY);
        g.drawLine(minX, minY, minX, maxY);
        g.drawLine(maxX, minY, maxX, maxY);
        g.setColor(65535);
        g.drawLine(minX, minY, minX, minY);
    }

    /**
     * Shared vertical shift added in drawFrame, inView and drawBounds.
     */
    public static int offsetY;
    /**
     * World coordinates in 8.8 fixed point.
     */
    public int worldX;
    public int worldY;
    public int phaseStart;
    public int timer;
    public int posX;
    public int posY;
    public int phaseTime;
    public int state;
    public int phase;
    public boolean flipped;
    int typeId;
    public int boxMinY;
    public int boxMinX;
    public int boxMaxY;
    public int boxMaxX;
    public int hitMinY;
    public int hitMinX;
    public int hitMaxY;
    public int hitMaxX;
}
