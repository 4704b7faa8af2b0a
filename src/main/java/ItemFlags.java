/**
 * data is assigned by the caller. Slot 0 holds flag bits: 1 active, 2 visible, 4 locked, 8 hidden.
 * Slots 1–4 hold x, y, index and count; slot 6 holds the counter.
 */
final class ItemFlags
{

    public ItemFlags(PopeyeCanvas host)
    {
        length = 8;
        this.host = host;
    }

    public final boolean isActive()
    {
        return (data[0] & 1) == 1;
    }

    public final void setActive(boolean active)
    {
        if(active)
            data[0] |= 1;
        else
            data[0] &= -2;
    }

    public final boolean isVisible()
    {
        return (data[0] & 2) == 2;
    }

    public final void setVisible(boolean visible)
    {
        if(visible)
            data[0] |= 2;
        else
            data[0] &= -3;
    }

    public final int getIndex()
    {
        return data[3];
    }

    public final int getCount()
    {
        return data[4];
    }

    public final void setCounter(int counter)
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

    public final boolean isLocked()
    {
        return (data[0] & 4) == 4;
    }

    public final void setLocked(boolean locked)
    {
        if(locked)
            data[0] |= 4;
        else
            data[0] &= -5;
    }

    public final boolean isHidden()
    {
        return (data[0] & 8) == 8;
    }

    public final void setHidden(boolean hidden)
    {
        if(hidden)
            data[0] |= 8;
        else
            data[0] &= -9;
    }

    public final boolean decodeData()
    {
        // Writes data to store 0 and returns the write result.
        return CacheUtil.intsToBytes(0, data, host);
    }

    int data[];
    int length;
    PopeyeCanvas host;
}
