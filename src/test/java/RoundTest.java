import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A first round of game mode A played through, the hero kept by the Invincible cheat: the docks,
 * the seesaw, the water and the lift, each an intro (3), play (5), stage clear (7) and curtain (8)
 * to the next stage's loading (2); the baby caught on the lift opens the bonus stage, whose 90 s
 * run out; then the round results (9) over the game, and the next round's intro. Points past each
 * 5000 are tokens, saved to record store 2.
 */
public class RoundTest {

    @Test
    public void roundOfFiveStageTypesThenResults() throws Exception {
        final Player p = new Player();
        // Set before play, so no life is lost in the whole round.
        p.canvas.cheatFlags = 2;
        int tokens = ((Accumulator) Host.get(p.canvas, "hud")).values[0];
        p.play();
        StringBuilder trail = new StringBuilder();
        int last = 0;
        // At most 80000 steps. The loop ends once the results, state 9, open.
        for (int i = 0; i < 80000 && p.state() != 9; i++) {
            p.chase(1, () -> false);
            // Phase times 100 plus stage: 205 is phase 2 in stage 5.
            int now = p.get("phase") * 100 + p.stage();
            if (now != last) {
                trail.append(' ').append(now);
                last = now;
                if (now == 205) {
                    // The seesaw's first note (6, 9) stands below the score band: its y plus the
                    // view's origin, 16.
                    assertEquals(0xffe000, p.host.frame()[(16 + 9 - 4) * 128 + 6] & 0xffffff);
                }
            }
            // Every 10000 ms of stateTime in the bonus stage (phase 5), the frame must show the
            // clock.
            if (p.stage() == 5 && p.get("phase") == 5 && p.get("stateTime") % 10000 == 0) {
                // The bonus stage shows the seconds left of its 90.
                assertTrue(GameStartTest.lit(p.host.frame()) > 8000);
            }
        }
        // No stage 6 appears, because Invincible keeps every life. Phase 1 comes back (102) before
        // the results open (109).
        assertEquals(" 101 102 103 105 107 108 202 203 205 207 208 402 403 405 407 408"
                + " 302 303 305 307 308 502 503 505 507 508 102 109", trail.toString());
        // The bonus stage ended on its clock: cause 5, no time bonus.
        assertEquals(5, p.get("endCause"));
        assertEquals(0, p.get("bonusTime"));

        Object results = Host.get(p.canvas, "menu");
        assertNotNull(results);
        assertEquals(6, ((Integer) Host.get(results, "screen")).intValue());
        assertEquals(1, p.game.stats.get(0));
        int score = p.game.stats.get(2);
        // An extra life at each 7500 points of mode A.
        assertEquals(4 + score / 7500, p.game.stats.get(3));
        int[] saved = CacheUtil.bytesToInts(2, 5, true, p.canvas);
        // A token for each 5000 points: 12000 points adds 2 to those held before.
        assertEquals(tokens + score / 5000, saved[0]);
        assertEquals(saved[0], ((Accumulator) Host.get(p.canvas, "hud")).values[0]);

        // Fire leaves the results for the next round's intro: stage 3 of phase 1.
        p.host.key(Player.FIRE);
        assertTrue(p.wait(100, () -> p.stage() == 3));
        assertEquals(2, p.state());
        assertEquals(1, p.get("phase"));
        assertEquals(5, p.game.stats.get(1));
    }

    /**
     * The baby caught on the lift flies back to its perch (419 at x 101) after 2 s and play goes
     * on, also when it was caught less than a step (64 units) left of the perch.
     */
    @Test
    public void babyCaughtBesideItsPerchFliesBack() throws Exception {
        final Player p = new Player();
        Player.cheatsOn();
        // Cheats may be typed in the pause menu, and Invincible keeps the hero through three
        // stages.
        p.canvas.cheatFlags = 2;
        p.play();
        for (int stage = 0; stage < 3; stage++) {
            assertTrue(p.wait(2000, () -> p.stage() == 5));
            p.pauseCheat(3, 7, 8, 9);
            assertTrue(p.chase(5000, () -> p.stage() == 7));
        }
        assertTrue(p.wait(2000, () -> p.stage() == 5));
        // The fourth stage of the round is phase 3, the lift.
        assertEquals(3, p.get("phase"));
        assertTrue(p.chase(8000, () -> (Boolean) Host.get(p.game, "capturing")));
        Sprite baby = null;
        for (Sprite s : (Sprite[]) Host.get(p.game, "sprites")) {
            if (s != null && s.phase == 15 && s.timer == 5) {
                baby = s;
            }
        }
        // Half a step (32 of 64 units) left of the perch at x 101.
        baby.worldX = (101 << 8) - 32;
        final Sprite caught = baby;
        assertTrue(p.wait(400, () -> caught.timer == 7));
        // The baby lands exactly on the perch, and capturing is cleared so play goes on.
        assertEquals(101 << 8, caught.worldX);
        assertFalse((Boolean) Host.get(p.game, "capturing"));
    }
}
