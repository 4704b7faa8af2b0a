import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Hiding the game and showing it again opens the pause menu over it, with the game's clock
 * stopped; continue goes on. From the pause menu the cheat Add 10 Lives (2 9 1) reaches
 * onAction(1); in play the cheatFlags bits for Olives Stay (0x20) keep a landed item in the air and
 * Frame Rate (0x40) draws the frame rate.
 */
public class PauseCheatTest {

    @Test
    public void hideShowPausesAndCheatsAct() throws Exception {
        final Player p = new Player();
        p.play();
        assertTrue(p.wait(2000, () -> p.stage() == 5));
        p.host.steps(100);
        // The hide and show pair, with a step between them, opens the pause menu (state 3, screen
        // 5) over the game.
        p.canvas.onLifecycle(1);
        p.host.step();
        p.canvas.onLifecycle(2);
        p.canvas.onLifecycle(5);
        assertEquals(3, p.state());
        assertEquals(5, ((Integer) Host.get(Host.get(p.canvas, "menu"), "screen")).intValue());
        // While paused, stateTime must not move over 100 steps.
        int clock = p.get("stateTime");
        p.host.steps(100);
        assertEquals(clock, p.get("stateTime"));
        p.host.key(Player.FIRE);
        assertEquals(2, p.state());
        p.host.steps(10);
        assertEquals(5, p.stage());
        // After continue, the clock runs on from where it stopped.
        assertTrue(p.get("stateTime") > clock);

        Player.cheatsOn();
        // Add 10 Lives takes the lives from 4 to 14.
        p.pauseCheat(2, 9, 1);
        assertEquals(14, p.game.stats.get(3));
        assertEquals(2, p.state());

        // Invincible (2) is kept so that the hero is not caught during the long wait.
        p.canvas.cheatFlags = 0x20 | 2;
        final Sprite[] landed = new Sprite[1];
        assertTrue(p.wait(4000, () -> {
            Sprite[] sprites = (Sprite[]) Host.get(p.game, "sprites");
            for (int i = 0; sprites != null && i < p.get("spriteCount"); i++) {
                // An item in phase 16 or above whose low four bits are 1 is the one to watch.
                if (sprites[i].phase >= 16 && (sprites[i].phase & 15) == 1) {
                    landed[0] = sprites[i];
                }
            }
            return landed[0] != null;
        }));
        int since = landed[0].phaseStart;
        // Over 500 steps neither its phase nor its phaseStart may change.
        p.host.steps(500);
        assertEquals(1, landed[0].phase & 15);
        assertEquals(since, landed[0].phaseStart);

        int plain = white(p.host.frame());
        p.canvas.cheatFlags |= 0x40;
        // The drawn frame rate must add more than 10 white pixels to the window.
        assertTrue(white(p.host.frame()) > plain + 10);
    }

    /** White pixels just above the centre, where the frame rate is drawn. */
    private static int white(int[] rgb) {
        int n = 0;
        for (int y = 48; y < 64; y++) {
            for (int x = 40; x < 88; x++) {
                // The frame is 128 pixels wide. The window is x 40 to 87, y 48 to 63. Only the low
                // 24 bits are compared, so alpha is ignored.
                if ((rgb[y * 128 + x] & 0xffffff) == 0xffffff) {
                    n++;
                }
            }
        }
        return n;
    }
}
