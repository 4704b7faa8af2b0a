/*
 * Drives the main menu through Host by key codes and checks the menu lines, canvas state and
 * dialog mode that each choice leads to. Each test starts from a fresh Host.menu(), so cursor
 * moves count from the first line, Play, and an up from there reaches the last lines.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The main menu's items, chosen with the keys of MicroEmulator's default device: up -1, down -2,
 * fire -5, left soft key -6 (select, yes), right soft key -7 (back, no).
 */
public class MainMenuTest {

    @Test
    public void playStartsTheGame() throws Exception {
        Host host = Host.menu();
        assertEquals("Play", host.lines("menu")[0]);
        host.key(-5);
        assertEquals(2, host.state("state"));
        assertNull(Host.get(host.canvas, "menu"));
    }

    @Test
    public void highScoresListTheSavedRecords() throws Exception {
        // The records are saved through ScoreTable before a second Host.menu(), so the list must
        // come from what that later start loads.
        Host.menu();
        ScoreTable.loadRecords();
        ScoreTable.insertRecord(300, 0, 0, false, true);
        ScoreTable.insertRecord(5000, 2, 4, true, false);
        ScoreTable.saveRecords();
        Host host = Host.menu();
        host.key(-2);
        host.key(-2);
        host.key(-6);
        // The 5000 record, inserted second, is listed first, so the list is ordered by score; its
        // fields 2 and 4 show as 3-5, each one higher.
        assertArrayEquals(new String[] { "High scores", "1. 5000  3-5", "2. 300  1-1" }, host.lines("menu"));
        host.key(-7);
        assertEquals("Play", host.lines("menu")[0]);
    }

    @Test
    public void helpAndAboutShowTheirPages() throws Exception {
        Host host = Host.menu();
        // Three ups from Play reach About.
        host.key(-1);
        host.key(-1);
        host.key(-1);
        host.key(-6);
        String about = String.join(" ", host.lines("menu"));
        assertTrue(about, about.startsWith("A catch and climb game.") && about.contains("Version: 1.0.0")
                && about.contains("Build: 1.0.0"));
        host.key(-5);
        host.key(-2);
        host.key(-2);
        host.key(-2);
        host.key(-6);
        assertTrue(host.lines("menu")[0].startsWith("Catch"));
    }

    @Test
    public void exitAsksAndNoReturnsToTheMenu() throws Exception {
        Host host = Host.menu();
        host.key(-1);
        host.key(-6);
        assertEquals(8, host.state("state"));
        assertEquals(2, host.state("dialogMode"));
        assertArrayEquals(new String[] { "Exit the game?" }, host.lines("dialog"));
        host.key(-7);
        assertEquals(1, host.state("state"));
        assertEquals(-1, Host.get(InfoPanel.class, "rightSlot"));
        // The first left soft key opens Exit again and the second answers yes, giving state 5 and
        // a destroyed canvas.
        host.key(-6);
        host.key(-6);
        assertEquals(5, host.state("state"));
        assertEquals(true, Host.get(host.canvas, "destroyed"));
    }

    @Test
    public void moreGamesAsksThenOpensTheLinkAndExits() throws Exception {
        Host host = Host.menu();
        // Two ups reach the line above Exit, whose question uses dialog mode 4 rather than 2.
        host.key(-1);
        host.key(-1);
        host.key(-6);
        assertEquals(8, host.state("state"));
        assertEquals(4, host.state("dialogMode"));
        host.key(-7);
        assertEquals(1, host.state("state"));
        host.key(-6);
        host.key(-6);
        assertEquals(5, host.state("state"));
    }
}
