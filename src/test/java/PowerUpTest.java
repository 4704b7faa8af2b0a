import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A punch at the power-up spot that is showing gives the hero the power-up: his powered sheet
 * (slot 5) for 7.5 s, in which the brute cannot catch him and a touch knocks the brute out; then
 * he is plain again. A shake of the screen does not outlast a quit game.
 */
public class PowerUpTest {

    @Test
    public void punchAtSpotPowersUpForItsTime() throws Exception {
        final Player p = new Player();
        p.play();
        assertTrue(p.wait(2000, () -> p.stage() == 5));
        final Sprite hero = p.sprite("playerSprite");
        final Sprite brute = p.sprite("actor");
        // Invincible keeps the hero while he waits at the spot. It is cleared once he is powered,
        // so the brute is held off by the power-up alone.
        p.canvas.cheatFlags = 2;
        assertTrue(powerUp(p));
        p.canvas.cheatFlags = 0;
        assertEquals(5, hero.typeId);
        // The powered hero starts in phase 76.
        assertEquals(76, hero.phase);
        int start = p.get("stateTime");
        final int[] knockout = { -1 };
        assertTrue(p.wait(1000, () -> {
            // The hero walks at the brute for the whole power-up.
            p.hold(p.toward(brute.worldX >> 8, brute.worldY >> 8));
            // The first time the brute reaches phase 91 or above is taken as the knockout.
            if (knockout[0] < 0 && brute.phase >= 91) {
                knockout[0] = p.get("stateTime");
            }
            return !Boolean.TRUE.equals(Host.get(p.game, "poweredUp"));
        }));
        p.hold(0);
        int end = p.get("stateTime");
        // stateTime counts milliseconds: 7.5 s is 7500, within 50.
        assertEquals(7500, end - start, 50);
        assertEquals(4, hero.typeId);
        assertEquals(5, p.stage());
        // The knockout must fall inside the power-up's window.
        assertTrue(knockout[0] >= start && knockout[0] <= end);
        assertEquals(1, p.game.stats.get(20));
    }

    @Test
    public void shakeDoesNotOutlastAQuitGame() throws Exception {
        final Player p = new Player();
        p.play();
        assertTrue(p.wait(2000, () -> p.stage() == 5));
        // The knocked-out brute shakes the screen where he bounces off an edge. A game quit from
        // the pause menu during a shake leaves none for the next game's play.
        p.canvas.cheatFlags = 2;
        assertTrue(powerUp(p));
        // A non-null shakeTable means a shake is under way.
        assertTrue(p.wait(1500, () -> Host.get(p.game, "shakeTable") != null));
        // Pause, up wraps to the last line (quit game), fire opens its dialog, left soft key says
        // yes.
        p.host.key(Player.RIGHT_SOFT);
        p.host.key(Player.UP);
        p.host.key(Player.FIRE);
        p.host.key(Player.LEFT_SOFT);
        assertEquals(1, p.state());
        p.play();
        assertTrue(p.wait(2000, () -> p.stage() == 5));
        // A few steps of the new game's play run with no shake left from the old one.
        p.host.steps(10);
    }

    /**
     * The hero waits at the power-up spot showing (the n-th spot, n moving on every 6 s) and
     * punches there once the brute walks on that floor near him.
     */
    private static boolean powerUp(final Player p) throws Exception {
        final Sprite hero = p.sprite("playerSprite");
        final Sprite brute = p.sprite("actor");
        final short[] points = (short[]) Host.get(p.game, "activeObjects");
        boolean on = p.wait(6000, () -> {
            // Among the points of kind 411, counted from 0, the n-th is the spot showing.
            int n = p.get("powerUpSpotIndex");
            for (int i = 0; i < points.length; i += 4) {
                if (points[i + 3] == 411 && n-- == 0) {
                    int key = p.toward(points[i], points[i + 1]);
                    // Near means the brute is in phase 5 or under, on the hero's y, and under 40
                    // pixels away (40 << 8 units).
                    boolean near = brute.phase <= 5 && brute.worldY == hero.worldY && Math.abs(brute.worldX - hero.worldX) < 40 << 8;
                    // Punch only when standing still at the spot (phase 61 with no key to walk).
                    p.hold(key == 0 && hero.phase == 61 && near ? Player.FIRE : key);
                }
            }
            return Boolean.TRUE.equals(Host.get(p.game, "poweredUp"));
        });
        p.hold(0);
        return on;
    }
}
