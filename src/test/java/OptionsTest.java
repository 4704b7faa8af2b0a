import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The options screen: each change is saved in record store 0 at once, is in force, and is still
 * set after a restart. Keys: up -1, down -2, left -3, right -4, left soft key -6, right soft
 * key -7, * 42.
 */
public class OptionsTest {

    @Test
    public void changesAreSavedAndLoadedByTheNextStart() throws Exception {
        Host host = Host.menu(); // sound off
        // Down to Options, open it, then toggle its first line.
        host.key(-2);
        host.key(-6);
        host.key(-6); // sound on
        assertEquals(true, Host.get(SoundManager.class, "soundEnabled"));
        host.key(-2);
        host.key(-4); // vibration on
        host.key(-2);
        host.key(-2);
        host.key(-6); // mode B
        host.key(-2);
        host.key(-3); // hard
        host.key(-1);
        host.key(-1);
        host.key(-6); // the language selector
        host.key(-4);
        // The selector shows the language between arrows, with a blank line above and below it.
        assertArrayEquals(new String[] { " ", "<   Français   >", " " }, host.lines("dialog"));
        host.key(-6);
        // The choice is in force at once: the options are shown in French.
        assertEquals("Son: Oui", host.lines("menu")[0]);
        host.key(-7);
        assertEquals("Jouer", host.lines("menu")[0]);

        // Resetting the static index means French must come from store 0, not from what this run
        // left in memory.
        KeyMap.languageIndex = 0;
        Host next = Host.start();
        // 7 + 201 steps take the start-up to the sound question, as SoundAnswerTest checks with
        // state 4.
        next.steps(7 + 201);
        ItemFlags cfg = (ItemFlags) Host.get(next.canvas, "config");
        assertTrue(cfg.isSoundOn());
        assertTrue(cfg.isVibrationOn());
        assertFalse(cfg.isModeA());
        assertTrue(cfg.isHard());
        // One press right from index 0 saved language 1.
        assertEquals(1, cfg.data[7]);
        // The sound question is still asked at each start, now in the saved language.
        assertArrayEquals(new String[] { "Activer le son ?" }, next.lines("dialog"));
        assertEquals(true, Host.get(SoundManager.class, "vibrationEnabled"));
        next.key(-6);
        next.key(-6); // play: the game reads mode B (stats 5) and hard (stats 4)
        next.steps(10);
        CounterArray stats = ((GameScreen2) Host.get(next.canvas, "game")).stats;
        assertEquals(0, stats.get(5));
        assertEquals(0, stats.get(4));
        // With these settings lives start at 2, where the default game of the other tests starts
        // with 4.
        assertEquals(2, stats.get(3));
    }

    @Test
    public void startGoesRoundUpToTheBestReachedInEachMode() throws Exception {
        Host host = Host.menu();
        ItemFlags cfg = (ItemFlags) Host.get(host.canvas, "config");
        cfg.setModeA(true); // mode A: round
        // Best reached: index 2 in mode A (round) and index 0 in mode B (stage).
        cfg.data[5] = 2;
        cfg.data[6] = 0;
        host.key(-2);
        host.key(-6);
        host.key(-1); // start round (mode A)
        // Two rights from index 0 reach 2, shown one-based as 3.
        host.key(-4);
        host.key(-4);
        assertEquals(InfoPanel.getHostText(115) + ": 3", host.lines("menu")[5]);
        // One more right wraps from the best reached back to 0.
        host.key(-4);
        assertEquals(0, cfg.data[3]);
        // Left from 0 wraps to the best, 2.
        host.key(-3);
        assertEquals(2, cfg.data[3]);
        // Saved at once: data[3] is read from byte 12, so each field takes four bytes in the
        // store.
        assertEquals(2, GameScreen.readStore(0)[3 * 4]);
        cfg.setModeA(false); // mode B: stage, and no best reached yet
        // With no best stage reached the only index is 0, so right stays there, shown as 1.
        host.key(-4);
        assertEquals(0, cfg.data[4]);
        assertEquals(InfoPanel.getHostText(105) + ": 1", host.lines("menu")[5]);
    }

    @Test
    public void starTogglesSoundInTheMenuButNotInTheOptions() throws Exception {
        Host host = Host.menu();
        ItemFlags cfg = (ItemFlags) Host.get(host.canvas, "config");
        // In the main menu * turns sound on from off.
        host.key(42);
        assertTrue(cfg.isSoundOn());
        host.key(-2);
        host.key(-6);
        host.steps(30);
        // In the options * leaves sound as it is.
        host.key(42);
        assertTrue(cfg.isSoundOn());
        host.key(-7);
        // Back in the main menu * turns it off again.
        host.key(42);
        assertFalse(cfg.isSoundOn());
    }
}
