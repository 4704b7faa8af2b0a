/**
 * Wraps a SpriteFrame array as one cacheable, selectable object.
 */
final class FrameSet {
    SpriteFrame[] frames;

    FrameSet(SpriteFrame[] frames) {
        this.frames = frames;
    }
}
