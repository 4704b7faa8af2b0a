public final class InputState {
    private PopeyeCanvas display = null;
    int pressedMask;
    int heldMask;
    boolean latched;

    public InputState(PopeyeCanvas display) {
        this.display = display;
    }

    /**
     * Also clears the display's own key state, not just these masks.
     */
    final void reset() {
        this.display.resetKeys();
        this.pressedMask = 0;
        this.heldMask = 0;
        this.latched = false;
    }

    /**
     * True only when some key was pressed and none of keys 9, 15 or 4 is being held.
     */
    final boolean isReady() {
        if (!this.display.wasAnyKeyPressed()) {
            return false;
        }
        if (this.display.isKeyHeld((byte) 9)) {
            return false;
        }
        if (this.display.isKeyHeld((byte) 15)) {
            return false;
        }
        if (this.display.isKeyHeld((byte) 4)) {
            return false;
        }
        return true;
    }

    final boolean isHeld(int mask) {
        if ((this.heldMask & mask) != 0) {
            return true;
        }
        return false;
    }

    final boolean isPressed(int mask) {
        if ((this.pressedMask & mask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Masks accumulate until reset. Presses are always recorded; holds are ignored while latched.
     */
    final void recordKey(int mask, byte key) {
        if (this.display.isKeyPressed(key)) {
            this.pressedMask |= mask;
        }
        if (this.latched) {
            return;
        }
        if (this.display.isKeyHeld(key)) {
            this.heldMask |= mask;
        }
    }
}
