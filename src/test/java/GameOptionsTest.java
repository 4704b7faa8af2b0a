import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Game mode B and the hard difficulty chosen in the options are in force in the next game: mode
 * B's stage count and sprites, two lives, the docks' first path record kept. A cleared stage is
 * the best reached, kept in the config (record store 0), and offered as the start stage, also
 * after a restart. Extra Info (cheatFlags 1) draws mode B's sprite boxes.
 */
public class GameOptionsTest {

    @Test
    public void modeDifficultyAndStartTakeEffectAndBestIsKept() throws Exception {
        final Player p = new Player();
        // Option rows 3 and 4 are items 11 and 12, the mode and the difficulty.
        p.option(3, Player.FIRE);
        p.option(4, Player.FIRE);
        assertFalse(p.config.isModeA());
        assertTrue(p.config.isHard());
        p.canvas.cheatFlags = 2;
        p.play();
        assertTrue(p.wait(2000, () -> p.stage() == 5));
        assertEquals(0, p.game.stats.get(5));
        assertEquals(0, p.game.stats.get(4));
        // Hard gives two lives where a normal game gives four.
        assertEquals(2, p.game.stats.get(3));
        assertEquals(0, p.game.stats.get(1));
        // 3 is Extra Info with Invincible kept on.
        p.canvas.cheatFlags = 3;
        assertTrue(GameStartTest.lit(p.host.frame()) > 8000);
        p.canvas.cheatFlags = 2;
        // Mode B's brute, girl and hero sheets are in the slots.
        assertEquals(19456, CacheUtil.keys[7]);
        // The docks' first path record is taken out (x negated) only in the normal difficulty.
        assertEquals(20, ((short[]) Host.get(p.game, "activeMarkers"))[0]);

        Player.cheatsOn();
        p.pauseCheat(3, 7, 8, 9);
        assertTrue(p.chase(5000, () -> p.stage() == 7));
        assertTrue(p.wait(1000, () -> p.stage() == 3));
        assertEquals(1, p.config.data[6]);
        // Reads record store 0 as ints, in the config's data order: stored[6] is the best in mode
        // B and stored[4] the start.
        int[] stored = CacheUtil.bytesToInts(0, 8, false, p.canvas);
        assertEquals(1, stored[6]);
        assertEquals(1, stored[4]);

        // Quit from the pause menu; the start stage now offers 1.
        p.host.key(Player.RIGHT_SOFT);
        // The pause cursor starts on item 13, and up wraps it to the last item, 14.
        p.host.key(Player.UP);
        p.host.key(Player.FIRE);
        p.host.key(Player.LEFT_SOFT);
        assertTrue(p.wait(10, () -> p.state() == 1));
        p.play();
        assertTrue(p.wait(2000, () -> p.stage() == 3));
        assertEquals(1, p.game.stats.get(1));
        assertEquals(2, p.get("phase"));

        // A new Player starts again on the same record stores and reads the kept config.
        Player again = new Player();
        assertFalse(again.config.isModeA());
        assertTrue(again.config.isHard());
        assertEquals(1, again.config.data[6]);
    }
}
