/*
 * Loads glyph frame sets through the canvas held in display, and keeps a default set and a
 * selected set. It also caches loaded sets per id in two tables, inside one lazily created
 * singleton. Measuring and drawing text first install a set's frames on the canvas, then ask it
 * for height, width or a draw, so the canvas keeps whichever set was used last. The display field
 * must be assigned before any load or text call.
 */
import javax.microedition.lcdui.Graphics;

public final class FontRenderer {

    private static FontRenderer instance;
    PopeyeCanvas display;
    private FrameSet defaultFrames;
    private FrameSet selectedFrames;
    private LookupTable frameCache;
    private LookupTable regionCache = CacheUtil.createTable(3);

    static FontRenderer getInstance() {
        if (instance == null) {
            instance = new FontRenderer();
        }
        return instance;
    }

    private FontRenderer() {
        frameCache = CacheUtil.createTable(9);
    }

    /**
     * Loads the default set from 2048 only while it is null; a true argument makes the selected
     * set the same object.
     */
    final void ensureFrames(boolean select) {
        if (defaultFrames == null) {
            defaultFrames = new FrameSet(display.loadGlyphs(2048));
        }
        if (select) {
            selectedFrames = defaultFrames;
        }
    }

    /**
     * Clearing only the default leaves the selected reference in place, and the next ensureFrames
     * loads a fresh default.
     */
    final void clearFrames(boolean clearDefault, boolean clearSelected) {
        if (clearDefault) {
            defaultFrames = null;
        }
        if (clearSelected) {
            selectedFrames = null;
        }
    }

    public final FrameSet getFrames(boolean selected) {
        if (selected) {
            return selectedFrames;
        }
        return defaultFrames;
    }

    public final int measureHeight(FrameSet frames) {
        display.setGlyphs(frames.frames);
        return display.getFontHeight();
    }

    public final int measureText(String text, FrameSet frames) {
        display.setGlyphs(frames.frames);
        return display.stringWidth(text);
    }

    public final void drawText(Graphics graphics, String text, FrameSet frames, int x, int y) {
        display.setGlyphs(frames.frames);
        display.drawString(graphics, text, x, y, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Empties both id caches but leaves the default and selected sets untouched.
     */
    final void releaseCaches() {
        CacheUtil.clearTable(regionCache);
        CacheUtil.clearTable(frameCache);
    }

    /**
     * A cache hit returns the stored set. On a miss, ids 1–4, 6, 7, 9 and 10 read their own
     * resource. Any other id, such as 5 or 8, falls back to the plain 3072 load, and the result is
     * still cached under the requested id.
     */
    final FrameSet loadFrames(int id) {
        FrameSet frames = (FrameSet) CacheUtil.getEntry(frameCache, id);
        if (frames != null) {
            return frames;
        }
        int glyphId = -1;
        switch (id) {
            case 1:
                glyphId = 3074;
                break;
            case 2:
                glyphId = 3075;
                break;
            case 3:
                glyphId = 3076;
                break;
            case 4:
                glyphId = 3077;
                break;
            case 6:
                glyphId = 3078;
                break;
            case 7:
                glyphId = 3081;
                break;
            case 9:
                glyphId = 3079;
                break;
            case 10:
                glyphId = 3080;
                break;
            default:
                break;
        }
        if (glyphId > 0) {
            byte[] data = display.readBytes(glyphId);
            frames = new FrameSet(display.parseGlyphs(3072, data));
        } else {
            frames = new FrameSet(display.loadGlyphs(3072));
        }
        CacheUtil.putEntry(frameCache, id, frames);
        return frames;
    }

    final SpriteFrame[] loadRegions(int id) {
        int resourceId = -1;
        SpriteFrame[] regions = null;
        switch (id) {
            case 1:
                resourceId = 4098;
                break;
            case 2:
                resourceId = 4099;
                break;
            default:
                break;
        }
        // The id switch above runs even on a cache hit. Only a miss reads resource 4098 or 4099,
        // or does the plain 4096 load for other ids, and the caller gets the bare array rather
        // than the cached wrapper.
        FrameSet frameSet = (FrameSet) CacheUtil.getEntry(regionCache, id);
        if (frameSet != null) {
            regions = frameSet.frames;
        } else {
            if (resourceId < 0) {
                regions = display.loadGlyphs(4096);
            } else {
                byte[] data = display.readBytes(resourceId);
                regions = display.parseGlyphs(4096, data);
            }
            frameSet = new FrameSet(regions);
            CacheUtil.putEntry(regionCache, id, frameSet);
        }
        return regions;
    }
}
