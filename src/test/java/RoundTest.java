import static org.junit.Assert.assertEquals;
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
        p.canvas.gFlags = 2;
        int tokens = ((Accumulator) Host.get(p.canvas, "hud")).values[0];
        p.play();
        StringBuilder trail = new StringBuilder();
        int last = 0;
        for (int i = 0; i < 80000 && p.state() != 9; i++) {
            p.chase(1, () -> false);
            int now = p.get("phase") * 100 + p.stage();
            if (now != last) {
                trail.append(' ').append(now);
                last = now;
            }
            if (p.stage() == 5 && p.get("phase") == 5 && p.get("frameCount") % 10000 == 0) {
                // The bonus stage shows the seconds left of its 90.
                assertTrue(GameStartTest.lit(p.host.frame()) > 8000);
            }
        }
        assertEquals(" 101 102 103 105 107 108 202 203 205 207 208 402 403 405 407 408"
                + " 302 303 305 307 308 502 503 505 507 508 102 109", trail.toString());
        // The bonus stage ended on its clock: cause 5, no time bonus.
        assertEquals(5, p.get("nextState"));
        assertEquals(0, p.get("bonusTime"));

        Object results = Host.get(p.canvas, "menu");
        assertNotNull(results);
        assertEquals(6, ((Integer) Host.get(results, "screen")).intValue());
        assertEquals(1, p.game.stats.get(0));
        int score = p.game.stats.get(2);
        // An extra life at each 7500 points of mode A.
        assertEquals(4 + score / 7500, p.game.stats.get(3));
        int[] saved = CacheUtil.bytesToInts(2, 5, true, p.canvas);
        assertEquals(tokens + score / 5000, saved[0]);
        assertEquals(saved[0], ((Accumulator) Host.get(p.canvas, "hud")).values[0]);

        p.host.key(Player.FIRE);
        assertTrue(p.wait(100, () -> p.stage() == 3));
        assertEquals(2, p.state());
        assertEquals(1, p.get("phase"));
        assertEquals(5, p.game.stats.get(1));
    }
}
