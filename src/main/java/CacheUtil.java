/**
 * Gathers static helpers around shared static fields. An open-addressing table maps int keys to
 * objects with linear probing. Int arrays are stored as little-endian byte records through
 * GameScreen's store. wrapText splits a string into lines that fit a pixel width, using the
 * scratchInts buffer. A slot cache held in keys, values and dirty tracks loaded glyph arrays: a
 * slot with a key but no value is pending, loadOne fills one pending slot per call, markForRelease
 * flags slots and releaseDirty empties the flagged ones.
 */
public final class CacheUtil
{
    public static LookupTable createTable( int cap )
    {
        return new LookupTable( cap );
    }
    
    public static void clearTable(LookupTable table)
        {
            // putEntry treats any slot with a null value as free, and every key up to capacity
            // goes back to 0 as well.
            for(int i = 0; i < table.capacity; i++)
            {
                table.values[i] = null;
                table.keys[i] = 0;
            }
            table.count = 0;
        }

    public static void putEntry(LookupTable table, int key, Object value)
    {
        // Java's % keeps the sign of the key, so a negative key is turned positive and stored as
        // its absolute value: key -7 in a 16-slot table gives -7 % 16 = -7, hence index 7 and
        // stored key 7, the same entry as key 7.
        int index = key % table.capacity;
        if(key < 0)
        {
            index = -index;
            key = -key;
        }
        // The probe loop below has no other exit, so a full table would spin forever; it fails
        // with an exception instead.
        if(table.count == table.capacity)
            throw new NullPointerException();
        // Linear probing runs from the home index and wraps to 0 at capacity. An existing key is
        // not replaced: a second put of the same key takes another free slot, and getEntry returns
        // whichever copy it meets first.
        do
        {
            if(table.values[index] == null)
            {
                table.values[index] = value;
                table.keys[index] = key;
                table.count++;
                return;
            }
            if(++index >= table.capacity)
                index = 0;
        } while(true);
    }

    public static Object getEntry(LookupTable table, int key)
    {
        // Negative keys are folded the same way as in putEntry, so both start probing at the same
        // home index.
        int index = key % table.capacity;
        if(key < 0)
        {
            index = -index;
            key = -key;
        }
        // The search does not stop at empty slots. It walks on until it has compared capacity + 1
        // slots, a full lap plus the start slot again, and then returns null.
        int count = 0;
        do
        {
            if(table.keys[index] == key)
                return table.values[index];
            if(count++ == table.capacity)
                return null;
            if(++index >= table.capacity)
                index = 0;
        } while(true);
    }

    /**
     * Reads store record id and decodes it as 4-byte little-endian ints; trailing bytes that do
     * not fill a whole int are ignored.
     */
    static int[] bytesToInts(int id, int fixedLength, boolean defaultArray, GameScreen canvas)
    {
        byte bytes[];
        int ints[] = null;
        if((bytes = GameScreen.readStore(id)) != null)
        {
            int count = bytes.length >> 2;
            // With a positive fixedLength the result always has that length: extra stored ints are
            // dropped and missing ones stay 0.
            if(fixedLength > 0)
            {
                ints = new int[fixedLength];
                if(count > fixedLength)
                    count = fixedLength;
            } else
            {
                ints = new int[count];
            }
            for(int i = 0; i < count; i++)
            {
                int baseIndex = i << 2;
                long value = 0L;
                // Byte j goes to bits 8j..8j+7, so bytes 01 02 00 00 decode to 0x0201 = 513;
                // cutting the long back to int restores negative values.
                for(int j = 3; j > -1; j--)
                    value |= (long)(bytes[baseIndex + j] & 0xff) << (j << 3);

                ints[i] = (int)value;
            }

            return ints;
        }
        // With no stored record the result is null unless defaultArray is set. In that case it is
        // a zeroed array of fixedLength, or still null when fixedLength is not positive.
        if(!defaultArray)
            return null;
        if(fixedLength > 0)
            ints = new int[fixedLength];
        return ints;
    }

    /**
     * Inverse of bytesToInts: each int becomes four bytes, low byte first, so 513 is written as 01
     * 02 00 00. Returns whatever GameScreen.writeStore reports.
     */
    static boolean intsToBytes(int id, int newData[], GameScreen canvas)
    {
        byte bytes[] = new byte[newData.length << 2];
        byte buffer[] = null;
        for(int i = 0; i < newData.length; i++)
        {
            long value = newData[i];
            // A single 4-byte buffer is allocated on the first pass and reused for every int.
            buffer = buffer != null ? buffer : new byte[4];
            for(int j = 0; j < 4; j++)
                buffer[j] = (byte)(int)(value >> (j << 3));

            System.arraycopy(buffer, 0, bytes, i << 2, 4);
        }

        return GameScreen.writeStore(id, bytes);
    }

    /**
     * Characters are measured with the glyphs passed in, so setGlyphs must come before any
     * charWidth call. Line bounds go into scratchInts, which must already hold at least one entry
     * per resulting line and is overwritten on every call. Positions above 0xffff do not fit the
     * packed form.
     */
    static final String[] wrapText(GameScreen canvas, String text, SpriteFrame chars[], int maxWidth)
    {
        canvas.setGlyphs(chars);
        int lineWidth = 0;
        int lineCount = 0;
        // each entry packs a line's start (high 16 bits) and end (low 16 bits)
        int breaks[] = scratchInts;
        int lineStart = 0;
        int wordStart = -1;
        int wordLen = 0;
        int bestBreak = -1;
        int atPos = -1;
        int dotPos = -1;
        breaks[0] = 0;
        int length = text.length();
        // Leading spaces never start the first line.
        while (lineStart < length && text.charAt(lineStart) == ' ') {
            lineStart++;
        }
        for (int cursor = lineStart; cursor < length; ) {
            char chr = text.charAt(cursor);
            boolean letter = (chr >= 'A' && chr <= 'Z') || (chr >= 'a' && chr <= 'z') || (chr >= '0' && chr <= '9');
            // Break candidates are the last '@', the first '.', and the last other character that
            // is not a letter or digit, including spaces and newlines.
            if (!letter) {
                switch (chr) {
                    case '@':
                        atPos = cursor;
                        break;
                    case '.':
                        if (dotPos < 0) {
                            dotPos = cursor;
                        }
                        break;
                    default:
                        bestBreak = cursor;
                        break;
                }
            }
            // wordStart and wordLen track the latest run of consecutive spaces. A space right
            // after the run extends it; any other space starts a new run.
            if (chr == ' ') {
                if (wordStart != -1 && wordStart + wordLen == cursor) {
                    wordLen++;
                } else {
                    wordStart = cursor;
                    wordLen = 1;
                }
            }
            boolean wrap = false;
            if (chr == '\n') {
                wrap = true;
            }
            // The width test runs before the character is added, so a character is placed only if
            // it fits, except a single glyph wider than maxWidth.
            if (lineWidth + canvas.charWidth(chr) > maxWidth) {
                wrap = true;
            }
            if (wrap == true) {
                int lineEnd = cursor;
                boolean skipSpaces = true;
                // A newline ends the line before itself, and the next line starts after it; spaces
                // after a newline are kept.
                if (chr == '\n') {
                    breaks[lineCount++] = ((lineStart & 0xFFFF) << 16) | lineEnd & 0xFFFF;
                    lineStart = cursor + 1;
                    skipSpaces = false;
                } else if (wordStart != -1 && wordStart + wordLen > lineStart) {
                    breaks[lineCount++] = ((lineStart & 0xFFFF) << 16) | wordStart & 0xFFFF;
                    lineStart = wordStart + wordLen;
                } else if (atPos > lineStart) {
                    breaks[lineCount++] = ((lineStart & 0xFFFF) << 16) | atPos & 0xFFFF;
                    lineStart = atPos;
                } else if (dotPos > lineStart) {
                    // The line ends just after the first '.', unless that dot is itself the
                    // overflowing character, in which case the dot starts the next line.
                    // Punctuation in the next branch is handled the same way.
                    if (dotPos != lineEnd) {
                        lineEnd = dotPos + 1;
                    }
                    breaks[lineCount++] = ((lineStart & 0xFFFF) << 16) | lineEnd & 0xFFFF;
                    lineStart = lineEnd;
                } else if (bestBreak > lineStart) {
                    if (bestBreak != lineEnd) {
                        lineEnd = bestBreak + 1;
                    }
                    breaks[lineCount++] = ((lineStart & 0xFFFF) << 16) | lineEnd & 0xFFFF;
                    lineStart = lineEnd;
                } else {
                    // No break point was found, so the overflowing char starts the next line. A
                    // char that already starts this line is too wide for any line and keeps it.
                    if (lineEnd == lineStart) {
                        lineEnd++;
                    }
                    breaks[lineCount++] = ((lineStart & 0xFFFF) << 16) | lineEnd & 0xFFFF;
                    lineStart = lineEnd;
                }
                // Spaces at the start of a wrapped line are dropped.
                if (skipSpaces) {
                    while (lineStart < length && text.charAt(lineStart) == ' ') {
                        lineStart++;
                    }
                }
                lineWidth = 0;
                // The cursor is not advanced on a wrap. Scanning resumes at the new line start,
                // and width and break candidates restart from there.
                cursor = lineStart;
                wordStart = -1;
                bestBreak = -1;
                atPos = -1;
                dotPos = -1;
                if (cursor < length) {
                    chr = text.charAt(cursor);
                }
            }
            if (!wrap) {
                if (chr >= '\u0014') {
                    lineWidth += canvas.charWidth(chr);
                }
                cursor++;
            }
        }
        // The rest of the text becomes the last line; nothing is added when a wrap ended exactly
        // at the end.
        if (lineStart != length) {
            int lineEnd = length;
            breaks[lineCount++] = ((lineStart & 0xFFFF) << 16) | lineEnd & 0xFFFF;
        }
        int totalLines = lineCount;
        // With no lines, as for empty or all-space text, the result is a one-element array holding
        // the text unchanged.
        String lines[] = scratchInts != null && totalLines > 0 ? new String[totalLines] : new String[]{
                text
        };
        for(int i = 0; i < totalLines; i++)
            lines[i] = text.substring((breaks[i] >> 16) & 0xffff, breaks[i] & 0xffff);

        // a lone non-word character is joined with the tail of the previous line
        for(int i = 1; i < lines.length; i++)
        {
            String line;
            if((line = lines[i]).length() != 1 || isWordChar(line.charAt(0)))
                continue;
            // For example, lines "hello world" and "!" become "hello" and " world!": the previous
            // line is cut at its last non-word character, and that tail moves in front of the lone
            // character. If the previous line has no such character, both lines stay as they are.
            String previous = lines[i - 1];
            for(int j = previous.length() - 1; j >= 0; j--)
            {
                if(isWordChar(previous.charAt(j)))
                    continue;
                String newPrev = previous.substring(0, j);
                String newCur = previous.substring(j, previous.length()) + line;
                lines[i - 1] = newPrev;
                lines[i] = newCur;
                break;
            }

        }

        return lines;
    }

    /**
     * Letters and the characters \0 through \t count as word characters; digits do not.
     */
    private static boolean isWordChar(char c)
    {
        return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '\0' && c <= '\t');
    }

    /**
     * Limits value to 0..max: clamp(-3, 10) is 0 and clamp(12, 10) is 10.
     */
    public static final int clamp(int value, int max)
    {
        if(value < 0)
            return 0;
        else
            return value <= max ? value : max;
    }

    /**
     * Empties every cache slot; key -1 marks a slot with nothing to load.
     */
    static final void clearAll()
    {
        // capacity is a byte read as unsigned, so a stored (byte) 200 still gives 200 slots. The
        // arrays must be at least that long.
        for(int i = (capacity & 0xff) - 1; i > -1; i--)
        {
            values[i] = null;
            keys[i] = -1;
            dirty[i] = false;
        }

        size = 0;
        loadedCount = 0;
    }

    /**
     * Resets the counters and loadOne's single GC retry without touching any slot.
     */
    public static final void resetCounters()
    {
        size = 0;
        loadedCount = 0;
        gcRetries = 0;
    }

    /**
     * Call repeatedly until it returns true. Each call loads at most one pending slot, one with a
     * key but no value, and returns false. Once none is pending, the first such call runs
     * System.gc() and returns false, and later calls return true until resetCounters clears
     * gcRetries.
     */
    public static final boolean loadOne(GameScreen canvas)
    {
        int idx = -1;
        for(int i = 0; i < keys.length; i++)
        {
            if(keys[i] == -1 || values[i] != null)
                continue;
            idx = i;
            loadedCount++;
            break;
        }

        if(idx != -1)
        {
            // A freshly loaded slot starts unflagged, even if markForRelease flagged it earlier.
            dirty[idx] = false;
            values[idx] = canvas.loadGlyphs(keys[idx]);
            return false;
        }
        if(gcRetries < 1)
        {
            gcRetries++;
            System.gc();
            return false;
        } else
        {
            return true;
        }
    }

    /**
     * Flagged slots lose both value and key, so loadOne will not reload them; every flag is
     * cleared.
     */
    public static final void releaseDirty()
    {
        for(int i = 0; i < dirty.length; i++)
        {
            if(dirty[i])
            {
                values[i] = null;
                keys[i] = -1;
            }
            dirty[i] = false;
        }

    }

    /**
     * A slot flagged for release counts as not cached even while its value is still held.
     */
    public static final boolean isCached(int id)
    {
        if(dirty[id])
            return false;
        return values[id] != null;
    }

    /**
     * values[id] must hold a SpriteFrame[] or null; any other object makes the cast fail.
     */
    public static final SpriteFrame[] getCachedArray(int id)
    {
        return (SpriteFrame[]) values[id];
    }

    /**
     * A slot without a key is emptied at once. A keyed slot is only flagged, and releaseDirty
     * empties it later.
     */
    public static void markForRelease(int id)
    {
        if(keys[id] == -1)
            values[id] = null;
        else if(!dirty[id])
            dirty[id] = true;
    }

    public static void collectGarbage()
    {
        clearAll();
        System.gc();
    }

    /**
     * These slot arrays are indexed by the same id, and key -1 means empty.
     */
    static int keys[];
    static Object values[];
    static boolean dirty[];
    /**
     * Read as unsigned by clearAll, giving up to 255 slots.
     */
    static byte capacity;
    static byte size;
    static byte loadedCount;
    static int gcRetries;
    /**
     * Shared line-break buffer for wrapText, holding one packed start/end pair per line.
     */
    static int scratchInts[];
}
