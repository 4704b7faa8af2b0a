/**
 * Keeps a five-entry high-score list as 20 ints in store record 1, four per entry: score, two
 * initials values and a flag word. loadRecords loads the list on demand, and saveRecords,
 * clearRecords and loadHighScore drop it again. loadRecords must therefore run before
 * countRecords, getRecordField or insertRecord. Only the best score stays in memory between loads.
 */
abstract class ScoreTable
{

    public static void setHost(PopeyeCanvas canvas)
    {
        host = canvas;
    }

    public static int countRecords()
    {
        int count = 0;
        for(int i = 0; i < 5; i++)
            if(records[i << 2] > 0)
                count++;

        return count;
    }

    public static int getRecordField(int slot, int field)
    {
        switch(field)
        {
        case 0:
        case 1:
        case 2:
            return records[(slot << 2) + field];

        case 3:
        case 4:
            // Bit 1 is set when first was false and bit 2 when second was true, so field 3 returns
            // 1 for a record inserted with first false.
            int flags = records[(slot << 2) + 3];
            if(field == 3)
            {
                if((flags & 1) != 0)
                    return 1;
                else
                    return 0;
            }
            if((flags & 2) != 0)
                return 1;
            else
                return 0;

        default:
            return 0;
        }
    }

    public static void loadHighScore()
    {
        highScore = 0;
        // Slot 0 holds the best score, since insertRecord keeps scores in descending order.
        if(loadRecords() && countRecords() > 0)
            highScore = getRecordField(0, 0);
        records = null;
    }

    public static boolean loadRecords()
    {
        // Always succeeds, because a missing record gives 20 zeros.
        records = CacheUtil.bytesToInts(1, 20, true, host);
        return true;
    }

    public static int getHighScore()
    {
        return highScore;
    }

    public static void setHighScore(int score)
    {
        highScore = score;
    }

    public static boolean saveRecords()
    {
        boolean result = CacheUtil.intsToBytes(1, records, host);
        records = null;
        return result;
    }

    public static void clearRecords()
    {
        records = null;
    }

    public static void insertRecord(int score, int initials1, int initials2,
            boolean first, boolean second)
    {
        // A new score goes above the first lower one, so ties rank below existing entries:
        // inserting 40 into 50, 40, 30, 0, 0 gives 50, 40, 40, 30, 0. Later entries shift down and
        // the last drops off; a score not above any entry is not stored.
        for(int slot = 0; slot < 5; slot++)
            if(records[slot << 2] < score)
            {
                for(int i = 5; --i > slot;)
                {
                    records[i << 2] = records[4 * (i - 1)];
                    records[(i << 2) + 1] = records[4 * (i - 1) + 1];
                    records[(i << 2) + 2] = records[4 * (i - 1) + 2];
                    records[(i << 2) + 3] = records[4 * (i - 1) + 3];
                }

                records[slot << 2] = score;
                records[(slot << 2) + 1] = initials1;
                records[(slot << 2) + 2] = initials2;
                records[(slot << 2) + 3] = (first ? 0 : 1) + (second ? 2 : 0);
                return;
            }

    }

    private static PopeyeCanvas host;
    private static int records[] = null;
    private static int highScore;
}
