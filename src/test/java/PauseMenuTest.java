import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The pause menu over a game: opened by the right soft key (-7) or by hiding and showing the
 * game; continue, sound, vibration, and quit game through dialog mode 3. Keys: up -1, down -2,
 * fire -5, left soft key -6.
 */
public class PauseMenuTest {

    @Test
    public void itemsDoTheirJobs() throws Exception {
        Host host = Host.menu();
        ItemFlags cfg = (ItemFlags) Host.get(host.canvas, "config");
        // Play from the main menu, then the right soft key after 20 steps.
        host.key(-6);
        host.steps(20);
        host.key(-7);
        assertEquals(3, host.state("state"));
        host.key(-5); // continue
        assertEquals(2, host.state("state"));
        host.steps(20);
        host.key(-7);
        // One down from continue is sound.
        host.key(-2);
        host.key(-6); // sound
        assertTrue(cfg.isSoundOn());
        host.key(-2);
        host.key(-6); // vibration
        assertTrue(cfg.isVibrationOn());
        // Store 0's first byte keeps sound in bit 4 and vibration in bit 8, so both on gives 12.
        assertEquals(12, GameScreen.readStore(0)[0] & 12);
        host.key(-2);
        host.key(-6); // quit game
        assertEquals(8, host.state("state"));
        assertEquals(3, host.state("dialogMode"));
        host.key(-7); // no: back to the pause menu
        assertEquals(3, host.state("state"));
        ((GameScreen2) Host.get(host.canvas, "game")).stats.set(2, 700);
        // Select opens the quit dialog again.
        host.key(-6);
        host.key(-6); // yes: the game is aborted, its score goes into the table
        assertEquals(1, host.state("state"));
        ScoreTable.loadRecords();
        assertEquals(700, ScoreTable.getRecordField(0, 0));
        // The main menu is screen 1.
        assertEquals(1, Host.get(Host.get(host.canvas, "menu"), "screen"));
    }

    @Test
    public void hidingAndShowingTheGameOpensThePauseMenu() throws Exception {
        Host host = Host.menu();
        host.key(-6);
        host.steps(20);
        host.canvas.onLifecycle(1);
        host.canvas.onLifecycle(2);
        assertEquals(3, host.state("state"));
        // State 3 is set at once, but the menu's lines exist only after a step.
        host.step();
        assertEquals(InfoPanel.getHostText(13), host.lines("menu")[0]);
        // In the pause menu the right soft key continues the game.
        host.key(-7);
        assertEquals(2, host.state("state"));
    }
}
