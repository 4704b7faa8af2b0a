/**
 * data is assigned by the caller. Slot 0 holds flag bits: 1 hard, 2 mode A, 4 sound, 8 vibration.
 * Slots 1–4 hold x, y, index and count; slot 6 holds the counter.
 */
final class ItemFlags
{

    public ItemFlags(PopeyeCanvas host)
    {
        // Only length is set here; data stays null until the caller assigns it.
        length = 8;
        this.host = host;
    }

    public final boolean isHard()
    {
        return (data[0] & 1) == 1;
    }

    public final void setHard(boolean active)
    {
        // Each setter clears its bit with the complement of its mask: -2 is ~1, -3 is ~2, -5 is ~4
        // and -9 is ~8, so the other bits keep their values.
        if(active)
            data[0] |= 1;
        else
            data[0] &= -2;
    }

    public final boolean isModeA()
    {
        return (data[0] & 2) == 2;
    }

    public final void setModeA(boolean visible)
    {
        if(visible)
            data[0] |= 2;
        else
            data[0] &= -3;
    }

    public final int getStartRound()
    {
        return data[3];
    }

    public final int getStartStage()
    {
        return data[4];
    }

    /**
     * Writes slot 6 without any range check.
     */
    public final void setBestStage(int counter)
    {
        data[6] = counter;
    }

    public final int getX()
    {
        return data[1];
    }

    public final int getY()
    {
        return data[2];
    }

    public final boolean isSoundOn()
    {
        return (data[0] & 4) == 4;
    }

    public final void setSoundOn(boolean locked)
    {
        if(locked)
            data[0] |= 4;
        else
            data[0] &= -5;
    }

    public final boolean isVibrationOn()
    {
        return (data[0] & 8) == 8;
    }

    public final void setVibrationOn(boolean hidden)
    {
        if(hidden)
            data[0] |= 8;
        else
            data[0] &= -9;
    }

    /**
     * Writes the whole data array as store record 0, four little-endian bytes per int, and returns
     * the store's result.
     */
    public final boolean saveData()
    {
        return CacheUtil.intsToBytes(0, data, host);
    }

    int data[];
    int length;
    PopeyeCanvas host;
}
