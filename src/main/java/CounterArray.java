/**
 * Holds 21 int counters in a fixed array. They are read and changed by index and zeroed together
 * by clear. An index outside 0–20 throws ArrayIndexOutOfBoundsException.
 */
final class CounterArray {
    private int size = 21;
    int[] counts = new int[this.size];

    public final void set(int index, int value) {
        this.counts[index] = value;
    }

    public final void clear() {
        for (int i = 0; i < this.size; i++) {
            this.counts[i] = 0;
        }
    }

    public final int get(int index) {
        return this.counts[index];
    }

    public final void increment(int index) {
        this.counts[index]++;
    }

    public final void add(int index, int delta) {
        this.counts[index] += delta;
    }
}
