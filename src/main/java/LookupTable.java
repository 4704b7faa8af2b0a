/**
 * Fixed-capacity parallel int keys and object values, with a count of used slots starting at zero.
 */
public final class LookupTable {
    int capacity;
    int count;
    int[] keys;
    Object[] values;

    public LookupTable(int capacity) {
        this.keys = new int[capacity];
        this.values = new Object[capacity];
        this.capacity = capacity;
        this.count = 0;
    }
}
