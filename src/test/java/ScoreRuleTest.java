import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

/**
 * The score rule every catch goes through (addScore): the points with a popup showing them,
 * an extra life at each 7500 points in mode A and at each 40000 in mode B, and a token at each
 * 5000.
 */
public class ScoreRuleTest {

    @Test
    public void extraLifeAtModeStepAndTokenAt5000() throws Exception {
        final Player p = new Player();
        p.play();
        assertTrue(p.wait(2000, () -> p.stage() == 5));
        Method score = GameScreen2.class.getDeclaredMethod("addScore", int.class, int.class, int.class, int.class, int.class, byte.class);
        score.setAccessible(true);
        CounterArray stats = p.game.stats;
        int[] tokens = ((Accumulator) Host.get(p.canvas, "hud")).values;
        int t = tokens[0];

        stats.set(2, 7450);
        // 7450 + 300 = 7750 crosses 7500: one life, 4 to 5. No multiple of 5000 is crossed, so the
        // tokens stay.
        score.invoke(p.game, 300, 0, 1000, 64 << 8, 50 << 8, (byte) 15);
        assertEquals(7750, stats.get(2));
        assertEquals(5, stats.get(3));
        assertEquals(t, tokens[0]);
        // The popup is the newest sprite: phase 9, with the points in its state.
        Sprite popup = ((Sprite[]) Host.get(p.game, "sprites"))[p.get("spriteCount") - 1];
        assertEquals(9, popup.phase);
        assertEquals(300, popup.state);

        // 7750 + 2500 = 10250 crosses 10000: one token. The next life is at 15000, so none is
        // added.
        score.invoke(p.game, 2500, -1, 1000, 0, 0, (byte) 15);
        assertEquals(5, stats.get(3));
        assertEquals(t + 1, tokens[0]);

        p.config.setModeA(false);
        // Mode B: 39990 + 50 = 40040 crosses 40000, giving a life and, as a multiple of 5000, a
        // token too.
        stats.set(2, 39990);
        score.invoke(p.game, 50, -1, 1000, 0, 0, (byte) 15);
        assertEquals(6, stats.get(3));
        // 47540 is short of 80000, so no life, but crossing 45000 makes the third token.
        score.invoke(p.game, 7500, -1, 1000, 0, 0, (byte) 15);
        assertEquals(6, stats.get(3));
        assertEquals(t + 3, tokens[0]);
    }
}
