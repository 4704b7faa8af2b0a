/*
 * Describes a frame as a rectangle of a shared image plus a draw offset. draw places it from an
 * anchor point with drawRegion, and drawPartial narrows it vertically for one draw, then restores
 * it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteFrame {
    private Image image;
    public short offsetX;
    public short offsetY;
    public short width;
    public short height;
    public short trimX;
    public short trimY;
    public short sourceWidth;
    public short sourceHeight;
    short regionX;
    short regionY;

    SpriteFrame(Image image) {
        this.image = image;
    }

    public final void draw(Graphics graphics, int x, int y, int flags) {
        // Flag 2, the horizontal mirror in drawRegion, flips the offset. With offsetX 3, width 10
        // and x 100, the frame is drawn at 87 instead of 103; flag 1 does the same vertically.
        int drawX = x + ((flags & 2) != 0 ? -(this.offsetX + this.width) : this.offsetX);
        int drawY = y + ((flags & 1) != 0 ? -(this.offsetY + this.height) : this.offsetY);
        short w = this.width;
        short h = this.height;
        short rx = this.regionX;
        short ry = this.regionY;
        if (w > 0 && h > 0) {
            graphics.drawRegion(this.image, rx, ry, w, h, flags, drawX, drawY, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Skips cut rows at the top and extra rows at the bottom. Height 20, cut 5 and extra 3 draw 12
     * rows from regionY+5, five pixels lower, and then the fields are put back.
     */
    public final void drawPartial(Graphics graphics, int x, int y, int flags, int cut, int extra) {
        this.regionX = this.regionX;
        this.regionY = (short) (this.regionY + cut);
        this.width = this.width;
        this.height = (short) (this.height - (cut + extra));
        this.draw(graphics, x, y + ((flags & 1) != 0 ? -cut : cut), flags);
        this.regionX = this.regionX;
        this.regionY = (short) (this.regionY - cut);
        this.width = this.width;
        this.height = (short) (this.height + (cut + extra));
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }
}
