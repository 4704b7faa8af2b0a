/**
 * Adds increments to slot 0 of values, which must be assigned before add is called.
 */
final class Accumulator
{

    public Accumulator(PopeyeCanvas host)
    {
        this.host = host;
    }

    public final void add(int increment)
    {
        values[0] += increment;
    }

    PopeyeCanvas host;
    int values[];
}
