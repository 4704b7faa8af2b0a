import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The results panel the game opens in state 9 over its preview: the entry's title (0 round
 * result, 1 and 2 won, 3 and 4 lost), the score, round, stage, tokens and the game's counts, and
 * the continue label where the game waits for a key (not in entries 2 and 3); down (-2) scrolls.
 */
public class ResultsPanelTest {

    @Test
    public void panelShowsTheEntryAndTheGamesCounts() throws Exception {
        Host host = Host.menu();
        host.key(-6);
        host.steps(20);
        GameScreen2 game = (GameScreen2) Host.get(host.canvas, "game");
        game.stats.set(2, 1500);
        game.stats.set(8, 7);
        ((Accumulator) Host.get(host.canvas, "hud")).values[0] = 3;
        // Title text per entry: 26 round result, 27 won, 28 lost.
        int[] titles = { 26, 27, 27, 28, 28 };
        for (int entry = 0; entry < 5; entry++) {
            // The panel is built on the next step.
            host.canvas.requestState(9, entry);
            host.step();
            String[] lines = host.lines("menu");
            assertEquals(InfoPanel.getHostText(titles[entry]), lines[0]);
            assertEquals("Score: 1500", lines[1]);
            assertEquals("Tokens: 3", lines[4]);
            assertEquals("Items caught: 7", lines[5]);
            // 13 is the continue label. Entries 2 and 3 wait for no key, so the slot stays -1.
            assertEquals(entry == 2 || entry == 3 ? -1 : 13, Host.get(InfoPanel.class, "leftSlot"));
        }
        host.key(-2);
        // One down moves the top line from 0 to 1.
        assertEquals(1, Host.get(Host.get(host.canvas, "menu"), "top"));
    }
}
