import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The four endings, each back to the main menu with the results panel on the way: mode A won
 * after the last round (9 then 10) and lost (11), mode B won after stage 47 (12) and lost (13).
 * Round Override (6 1 9 7 in the menu) opens the last round and stage as starts, and XCEPT 1
 * (3 7 8 9 in the pause menu, onAction(0)) leaves one item to catch. A finished game with points
 * enters the high-score table in record store 1.
 */
public class EndingTest {

    @Test
    public void modeAWonAndLost() throws Exception {
        final Player p = new Player();
        Player.cheatsOn();
        // Typed on the main menu.
        p.type(6, 1, 9, 7);
        // The record stores are kept from the other test, which may have left mode B chosen.
        if (!p.config.isModeA()) {
            p.option(3, Player.FIRE);
        }
        // The override sets the best reached: round 15 and stage 47, counted from 0 as 14 and 46.
        assertEquals(14, p.config.data[5]);
        assertEquals(46, p.config.data[6]);
        // Option row 5 is the start item; left from 0 wraps to the best, 14.
        p.option(5, Player.LEFT);
        assertEquals(14, p.config.data[3]);
        p.canvas.cheatFlags = 2;
        p.play();
        assertTrue(p.wait(100, () -> p.stage() == 3));
        assertEquals(70, p.game.stats.get(1));
        StringBuilder trail = new StringBuilder();
        for (int stage = 0; stage < 4; stage++) {
            assertTrue(p.wait(2000, () -> p.stage() == 5));
            trail.append(p.get("phase"));
            p.pauseCheat(3, 7, 8, 9);
            // After the cheat, exactly one item is left to catch.
            assertEquals(p.get("slotCount") - 1, p.get("hitCount"));
            assertTrue(p.chase(5000, () -> p.stage() == 7));
            assertTrue(p.wait(1000, () -> p.stage() != 7 && p.stage() != 8));
        }
        assertEquals("1243", trail.toString());
        assertTrue(p.wait(100, () -> p.state() == 9));
        assertEquals(9, p.stage());
        assertEquals(InfoPanel.getHostText(26), title(p));
        p.host.key(Player.FIRE);
        assertEquals(10, p.stage());
        assertEquals(InfoPanel.getHostText(27), title(p));
        p.host.key(Player.FIRE);
        assertTrue(p.wait(10, () -> p.state() == 1));
        int score = p.game.stats.get(2);
        assertTrue(score > 0);
        ScoreTable.loadRecords();
        assertEquals(score, ScoreTable.getRecordField(0, 0));
        // The table keeps the round counted from 0; its page shows it as 15.
        assertEquals(14, ScoreTable.getRecordField(0, 1));
        ScoreTable.clearRecords();

        // Lost: the hero walks into the brute until it has taken the last of four lives.
        p.canvas.cheatFlags = 0;
        // Right from 14 wraps to 0, since n = 15.
        p.option(5, Player.RIGHT);
        assertEquals(0, p.config.data[3]);
        p.play();
        assertTrue(p.meet(20000, () -> p.state() == 9));
        assertEquals(11, p.stage());
        assertEquals(InfoPanel.getHostText(28), title(p));
        p.host.key(Player.FIRE);
        assertTrue(p.wait(10, () -> p.state() == 1));
    }

    @Test
    public void modeBWonAndLost() throws Exception {
        final Player p = new Player();
        Player.cheatsOn();
        p.type(6, 1, 9, 7);
        if (p.config.isModeA()) {
            p.option(3, Player.FIRE);
        }
        assertTrue(!p.config.isModeA());
        p.option(5, Player.LEFT);
        assertEquals(46, p.config.data[4]);
        p.canvas.cheatFlags = 2;
        p.play();
        assertTrue(p.wait(2000, () -> p.stage() == 5));
        p.pauseCheat(3, 7, 8, 9);
        assertTrue(p.chase(5000, () -> p.stage() == 7));
        assertTrue(p.wait(1000, () -> p.state() == 9));
        assertEquals(12, p.stage());
        assertEquals(InfoPanel.getHostText(27), title(p));
        // The black screen holds the results for 4.5 s, then the menu comes back by itself.
        assertTrue(p.wait(500, () -> p.state() == 1));
        ScoreTable.loadRecords();
        assertEquals(p.game.stats.get(2), ScoreTable.getRecordField(0, 0));
        assertEquals(46, ScoreTable.getRecordField(0, 2));
        ScoreTable.clearRecords();

        // Lost, from stage 3 of mode B, the lift: the stage after an ending loads in full.
        p.canvas.cheatFlags = 0;
        p.option(5, Player.RIGHT);
        p.option(5, Player.RIGHT);
        p.option(5, Player.RIGHT);
        // Three steps right from 46 with n = 47 go 0, 1, 2.
        assertEquals(2, p.config.data[4]);
        p.play();
        assertTrue(p.wait(2000, () -> p.stage() == 5));
        assertEquals(3, p.get("phase"));
        assertTrue(p.meet(20000, () -> p.state() == 9));
        assertEquals(13, p.stage());
        assertEquals(InfoPanel.getHostText(28), title(p));
        assertTrue(p.wait(500, () -> p.state() == 1));
    }

    /** The first line of the results panel PopeyeCanvas shows in its state 9. */
    private static String title(Player p) throws Exception {
        return ((String[]) Host.get(Host.get(p.canvas, "menu"), "lines"))[0];
    }
}

