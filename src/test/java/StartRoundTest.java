import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Round Override (6 1 9 7 in the menu) opens every round of mode A as a start round.
 */
public class StartRoundTest {

    /**
     * Each of the 15 rounds of mode A, chosen as the start round, opens with its intro and its
     * two round-name lines; one session reads all 30 lines.
     */
    @Test
    public void everyStartRoundOpensItsIntro() throws Exception {
        // Round Override (6 1 9 7) must be typed before the first pass.
        final Player p = new Player();
        Player.cheatsOn();
        p.type(6, 1, 9, 7);
        for (int round = 0; round < 15; round++) {
            assertEquals(round, p.config.data[3]);
            p.play();
            // Waits until stage 3 has run for more than 1500 of stateTime.
            assertTrue(p.wait(300, () -> p.stage() == 3 && p.get("stateTime") > 1500));
            assertEquals(round, p.game.stats.get(0));
            // Stat 1 is five times the round: round 4 expects 20.
            assertEquals(round * 5, p.game.stats.get(1));
            assertTrue(GameStartTest.lit(p.host.frame()) > 8000);
            p.host.key(Player.RIGHT_SOFT);
            p.host.key(Player.UP);
            p.host.key(Player.FIRE);
            p.host.key(Player.LEFT_SOFT);
            // The four keys must bring it back to state 1 before the next round.
            assertEquals(1, p.state());
            p.option(5, Player.RIGHT);
        }
    }
}
