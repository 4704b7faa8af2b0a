import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * The sound question's answer is saved in record store 0, and the next start loads it instead of
 * writing the first-run defaults (which turn sound on).
 */
public class SoundAnswerTest {

    @Test
    public void answerIsSavedAndLoadedByTheNextStart() throws Exception {
        Host host = Host.start();
        // 7 + 201 steps reach the sound question, state 4.
        host.steps(7 + 201);
        assertEquals(4, host.state("state"));
        host.key(-7); // right soft key: sound off
        assertEquals(1, host.state("state"));
        // No leaves bit 4 of store 0's first byte clear.
        assertEquals(0, GameScreen.readStore(0)[0] & 4);
        Host next = Host.start();
        // One step of the next start loads store 0, so sound stays off instead of taking the
        // first-run default.
        next.step();
        assertFalse(((ItemFlags) Host.get(next.canvas, "config")).isSoundOn());
    }
}
