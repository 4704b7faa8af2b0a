import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The hero walks into the brute, who catches him: a life is lost (6), the curtain
 * falls (8), the stage resumes (4) and play goes on (5) with one life less. The cheats Invincible
 * and Infinite Lives, as cheatFlags bits 2 and 4, keep the hero or his lives.
 */
public class LifeTest {

    @Test
    public void bruteCostsALifeAndPlayResumes() throws Exception {
        final Player p = new Player();
        p.play();
        assertTrue(p.wait(2000, () -> p.stage() == 5));
        assertTrue(p.meet(3000, () -> p.stage() != 5));
        assertEquals(6, p.stage());
        // Cause 2: caught by the brute.
        assertEquals(2, p.get("endCause"));
        assertTrue(p.wait(1000, () -> p.stage() == 8));
        assertEquals(3, p.game.stats.get(3));
        assertTrue(p.wait(200, () -> p.stage() == 4));
        assertEquals(4, p.get("mode"));
        // The stage comes back with the hero at his start and the brute at its own.
        assertTrue(p.wait(400, () -> p.stage() == 5));
        // Positions are fixed point with 8 fraction bits: 64 << 8 is x 64, stored as 16384.
        assertEquals(64 << 8, p.sprite("playerSprite").worldX);
        assertEquals(110 << 8, p.sprite("actor").worldX);

        // Invincible alone: for all 3000 steps of walking into the brute, play must stay at stage
        // 5.
        p.canvas.cheatFlags = 2;
        assertFalse(p.meet(3000, () -> p.stage() != 5));

        // Assigning 4 also clears bit 2, so the brute can catch the hero again.
        p.canvas.cheatFlags = 4;
        assertTrue(p.meet(3000, () -> p.stage() == 8));
        // The catch runs to the curtain, but the lives stay at 3.
        assertEquals(3, p.game.stats.get(3));
        assertTrue(p.wait(1000, () -> p.stage() == 5));
    }
}
