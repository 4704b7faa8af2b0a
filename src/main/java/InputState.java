public final class InputState {
    private PopeyeCanvas display = null;
    int downMask;
    int justPressedMask;
    boolean latched;

    public InputState(PopeyeCanvas display) {
        this.display = display;
    }

    /**
     * Also clears the display's own key state, not just these masks.
     */
    final void reset() {
        this.display.resetKeys();
        this.downMask = 0;
        this.justPressedMask = 0;
        this.latched = false;
    }

    /**
     * True only when some key was pressed and none of keys 9, 15 or 4 was just pressed.
     */
    final boolean isReady() {
        if (!this.display.wasAnyKeyPressed()) {
            return false;
        }
        if (this.display.wasKeyPressed((byte) 9)) {
            return false;
        }
        if (this.display.wasKeyPressed((byte) 15)) {
            return false;
        }
        if (this.display.wasKeyPressed((byte) 4)) {
            return false;
        }
        return true;
    }

    final boolean wasPressed(int mask) {
        if ((this.justPressedMask & mask) != 0) {
            return true;
        }
        return false;
    }

    final boolean isDown(int mask) {
        if ((this.downMask & mask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Masks accumulate until reset. Down keys are always recorded; new presses are ignored while latched.
     */
    final void recordKey(int mask, byte key) {
        if (this.display.isKeyDown(key)) {
            this.downMask |= mask;
        }
        if (this.latched) {
            return;
        }
        if (this.display.wasKeyPressed(key)) {
            this.justPressedMask |= mask;
        }
    }
}
