/*
 * Draws one or two boxed text labels along the bottom of an area and supplies cached strings for
 * them and other callers. The left and right slots hold text indices in group 9216, and pushSlots
 * and popSlots save and restore them as pairs on a two-pair stack. getText caches strings by group
 * and index in a LookupTable. Both getText and getHostText load a group from the host only when it
 * differs from lastTextGroup. setHost must be called first to set the host, the cache and the
 * stack, and setImageMode(2) must precede drawHeader.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class InfoPanel
{

    public static void setHost(PopeyeCanvas host)
    {
        InfoPanel.host = host;
        // Each call starts a new empty 16-entry cache; the slot stack is kept if it already
        // exists.
        textCache = CacheUtil.createTable(16);
        if(slotStack == null)
            slotStack = new int[4];
    }

    public static void setImageMode(int mode)
    {
        switch(mode)
        {
        default:
            break;

        // Without an image, getImageWidth falls back to measuring the current slots.
        case 1:
            headerImage = null;
            break;

        case 2:
        {
            // Pre-renders text 51 as the right label, together with the current left slot, into an
            // image 2 pixels wider than the text and one row high.
            String s = getHostText(51);
            int height = getRowHeight();
            int width = FontRenderer.getInstance().measureText(s, FontRenderer.getInstance().getFrames(false));
            width += 2;
            headerImage = Image.createImage(width, height);
            Graphics g = headerImage.getGraphics();
            drawLabels(g, leftSlot, 51, width, height);
            break;
        }
        }
    }

    static void resetTextCache()
    {
        CacheUtil.clearTable(textCache);
    }

    static String getText(int index, int file)
    {
        int key = KeyMap.textIdFor(file);
        // The index takes the low 16 bits and the key code the high 16. For example, index 3 with key
        // 9216 gives 0x24000003. An index above 0xffff would collide with another key.
        int cacheKey = index & 0xffff | key << 16;
        String data;
        // Key codes of 0x8000 or more, such as 58370, make cacheKey negative; the table then
        // probes with its absolute value.
        if((data = (String) CacheUtil.getEntry(textCache, cacheKey)) == null)
        {
            // The group stays loaded until another key, or getHostText, replaces it.
            if(key != lastTextGroup)
            {
                host.loadStrings(key);
                lastTextGroup = key;
            }
            // These keys always read entry 0, but their cache key still carries the requested
            // index.
            switch(key)
            {
            case 58370:
                index = 0;
                break;

            case 58371:
                index = 0;
                break;

            case 58372:
                index = 0;
                break;
            }
            data = host.readString(index);
            switch(key)
            {
            default:
                break;

            case 9216:
            {
                switch(index)
                {
                default:
                    break;

                // Entry 40 of group 9216 gets a new line with text 50 and the app version, or
                // "<unknown>". When an internal version is set, it also gets a line with text 49
                // and that version. The result is cached, so it is built only once until the cache
                // is reset.
                case 40:
                {
                    StringBuffer sb = new StringBuffer(data.length() + 20);
                    sb.append(data);
                    sb.append('\n');
                    sb.append(host.readString(50));
                    if(host.appVersion == null)
                        sb.append("<unknown>");
                    else
                        sb.append(host.appVersion);
                    if(host.internalVersion != null)
                    {
                        sb.append('\n');
                        sb.append(host.readString(49));
                        sb.append(host.internalVersion);
                    }
                    data = sb.toString();
                    break;
                }
                }
                break;
            }
            }
            // putEntry throws once all 16 entries are used, so resetTextCache must run before that
            // many distinct strings are read.
            CacheUtil.putEntry(textCache, cacheKey, data);
        }
        return data;
    }

    /**
     * Reads group 9216 directly, bypassing the cache.
     */
    static String getHostText(int index)
    {
        if(lastTextGroup != 9216)
        {
            host.loadStrings(9216);
            lastTextGroup = 9216;
        }
        return host.readString(index);
    }

    public static void setRightSlot(int v)
    {
        if(v == rightSlot)
        {
            return;
        } else
        {
            rightSlot = v;
            return;
        }
    }

    public static void setLeftSlot(int v)
    {
        if(v == leftSlot)
        {
            return;
        } else
        {
            leftSlot = v;
            return;
        }
    }

    /**
     * Needs a saved pair, and restores left then right, the reverse of pushSlots.
     */
    public static void popSlots()
    {
        if(stackDepth < 2)
            return;
        leftSlot = slotStack[--stackDepth];
        rightSlot = slotStack[--stackDepth];
    }

    /**
     * Saves right then left and clears both to -1. The stack holds two pairs, and further pushes
     * are ignored. For example, left 3 and right 5 push as [5, 3], and popSlots restores left 3
     * and right 5.
     */
    public static void pushSlots()
    {
        if(stackDepth >= 4)
        {
            return;
        } else
        {
            slotStack[stackDepth++] = rightSlot;
            slotStack[stackDepth++] = leftSlot;
            leftSlot = -1;
            rightSlot = -1;
            return;
        }
    }

    /**
     * Clears both slots and the stack but keeps any header image and the row height.
     */
    public static void reset()
    {
        leftSlot = -1;
        rightSlot = -1;
        stackDepth = 0;
    }

    /**
     * Space left of a fixed 128 once the image or label width is taken.
     */
    static final int getFreeWidth()
    {
        return 128 - getImageWidth();
    }

    static final int getRowHeight()
    {
        // Font height plus 8, computed on the first call and kept.
        if(cachedHeight <= 0)
            cachedHeight = FontRenderer.getInstance().measureHeight(FontRenderer.getInstance().getFrames(false)) + 8;
        return cachedHeight;
    }

    static final int getImageWidth()
    {
        if(headerImage != null)
            return headerImage.getWidth();
        else
            return measureSlots(leftSlot, rightSlot);
    }

    /**
     * Draws only while a right slot is set, anchored at the image's bottom-right corner.
     * headerImage must exist, so setImageMode(2) comes first.
     */
    static final void drawHeader(Graphics g, int width, int height, GameScreen2 canvas)
    {
        if(rightSlot >= 0)
        {
            int hh = canvas.getPanelOffset();
            g.drawImage(headerImage, width, height + hh, Graphics.RIGHT | Graphics.BOTTOM);
        }
    }

    static final void drawSlots(Graphics g, int width, int height)
    {
        drawLabels(g, leftSlot, rightSlot, width, height);
    }

    /**
     * Only indices above 0 are measured, so 0 and -1 give no width. Both labels share the wider
     * width plus 2: widths 30 and 42 give 44.
     */
    private static final int measureSlots(int left, int right)
    {
        FontRenderer font;
        FrameSet fs = (font = FontRenderer.getInstance()).getFrames(false);
        int lwidth = 0;
        int rwidth = 0;
        if(left > 0)
            lwidth = font.measureText(getHostText(left), fs);
        if(right > 0)
            rwidth = font.measureText(getHostText(right), fs);
        return Math.max(lwidth, rwidth) + 2;
    }

    private static final void drawLabels(Graphics g, int left, int right, int width, int height)
    {
        FontRenderer font = FontRenderer.getInstance();
        int lwidth = 0;
        FrameSet fs = font.getFrames(false);
        // Glyphs are set before getFontHeight so the height matches the frames used for drawing.
        host.setGlyphs(fs.frames);
        int fh = host.getFontHeight();
        host.setGlyphs(fs.frames);
        int boxw = measureSlots(left, right);
        if(left > 0)
        {
            // Each box spans fh + 8 rows up from height: a line at the top, a white fill of fh
            // rows starting 4 below it, a second line under the fill, and the text centred on a
            // baseline at height - 5.
            int yy = height - (fh + 8);
            lwidth = boxw;
            LineDrawer.drawHLine(g, 0, yy, lwidth, 1);
            yy += 4;
            g.setColor(0xffffff);
            g.fillRect(0, yy, boxw, fh);
            LineDrawer.drawHLine(g, 0, yy + fh, lwidth, 1);
            host.drawString(g, getHostText(left), boxw >> 1, (height - 4) - 1, Graphics.HCENTER | Graphics.BASELINE);
        }
        if(right > 0)
        {
            int yy = height - (fh + 8);
            lwidth = boxw;
            // The right box uses the same width, flush against the right edge.
            LineDrawer.drawHLine(g, width - lwidth, yy, lwidth, 1);
            yy += 4;
            g.setColor(0xffffff);
            g.fillRect(width - boxw, yy, boxw, fh);
            LineDrawer.drawHLine(g, width - lwidth, yy + fh, lwidth, 1);
            host.drawString(g, getHostText(right), width - (boxw >> 1), (height - 4) - 1, Graphics.HCENTER | Graphics.BASELINE);
        }
    }

    private static int leftSlot = -1;
    private static int rightSlot = -1;
    private static int slotStack[];
    private static int stackDepth = 0;
    private static int cachedHeight = 0;
    private static Image headerImage;
    private static PopeyeCanvas host;
    private static LookupTable textCache;
    private static int lastTextGroup = -1;
}
