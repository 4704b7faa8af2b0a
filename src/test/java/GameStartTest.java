import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Play from the main menu: the tables load one step a tick (1), the sprite slots load under a
 * progress bar (2), the stage intro plays (3) and hands over to play (5), each drawing its screen.
 */
public class GameStartTest {

    @Test
    public void menuPlayRunsLoadingIntroThenPlay() throws Exception {
        Player p = new Player();
        p.play();
        List<Integer> steps = new ArrayList<Integer>();
        int bar = 0;
        // The cap of 10 ends the loop if stage 5 never comes.
        while (p.stage() != 5 && steps.size() < 10) {
            // A stage is recorded once, when it first shows.
            if (steps.isEmpty() || steps.get(steps.size() - 1) != p.stage()) {
                steps.add(p.stage());
            }
            if (p.stage() == 2) {
                bar = Math.max(bar, lit(p.host.frame()));
            }
            if (p.stage() == 3 && p.get("stateTime") > 2000) {
                // Past the curtain the intro shows the stage, the hero and the title card.
                assertTrue(lit(p.host.frame()) > 8000);
            }
            p.host.step();
        }
        assertEquals("[1, 2, 3]", steps.toString());
        // The bar at its fullest lights more than 100 pixels.
        assertTrue(bar > 100);
        assertEquals(2, p.state());
        assertEquals(5, p.stage());
        assertEquals(4, p.game.stats.get(3));
        assertEquals(0, p.game.stats.get(2));
        assertEquals(1, p.get("phase"));
        // The 24 hearts of the docks stage.
        assertEquals(24, p.get("slotCount"));
        p.host.steps(100);
        assertTrue(lit(p.host.frame()) > 8000);
    }

    /** Pixels that are not black. */
    static int lit(int[] rgb) {
        int n = 0;
        for (int c : rgb) {
            // Alpha is masked off, so only the colour counts.
            if ((c & 0xffffff) != 0) {
                n++;
            }
        }
        return n;
    }
}
