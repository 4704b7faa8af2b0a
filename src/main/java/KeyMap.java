/**
 * Maps file numbers 1–5 to fixed text ids and any other number to 9216. encodeState packs entries
 * 0 and 2 into the low bytes and entry 5's low four bits into bits 16–19. It always sets bits 22
 * and 23, sets bits 24 and 25 when entries 4 and 3 are positive, and puts entry 1 from bit 26 up.
 */
public final class KeyMap {
    public static int languageIndex = 0;

    public static int textIdFor(int file) {
        switch (file) {
            case 1:
                return 58372;
            case 2:
                return 58371;
            case 3:
                return 58370;
            case 4:
                return 58368;
            case 5:
                return 58369;
            default:
                return 9216;
        }
    }

    public static int encodeState(int[] states, int unused) {
        int value = states[2];
        return (states[0] & 0xff) + ((value & 0xff) << 8) + ((states[5] & 0xf) << 16) + 8388608 + 4194304 + (states[4] > 0 ? 16777216 : 0) + (states[3] > 0 ? 33554432 : 0) + (states[1] << 26);
    }
}
