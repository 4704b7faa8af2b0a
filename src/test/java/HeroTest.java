import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * In play on the docks the hero walks, climbs a stair to the next floor, punches, and catches a
 * falling heart, which scores by the height it is caught at.
 */
public class HeroTest {

    @Test
    public void heroWalksClimbsPunchesAndCatches() throws Exception {
        final Player p = new Player();
        p.play();
        p.wait(2000, () -> p.stage() == 5);
        final Sprite hero = p.sprite("playerSprite");
        // World positions are fixed point with 8 fraction bits: 64 << 8 is x = 64.
        assertEquals(64 << 8, hero.worldX);
        assertEquals(92 << 8, hero.worldY);

        // Right along the ground floor to the foot of stair B (108, 92), which climbs left.
        p.hold(Player.RIGHT);
        assertTrue(p.wait(400, () -> hero.worldX >> 8 >= 108));
        assertEquals(62, hero.phase);
        p.hold(0);
        p.hold(Player.UP);
        assertTrue(p.wait(20, () -> hero.phase == 70));
        assertTrue(p.wait(300, () -> hero.phase == 61));
        p.hold(0);
        assertEquals(74 << 8, hero.worldY);
        // The stair climbs left: x goes from 108 to 96 and y from 92 to 74.
        assertEquals(96 << 8, hero.worldX);

        // Fire punches: the punch pose for 300 ms, then back to standing.
        p.host.key(Player.FIRE);
        assertEquals(75, hero.phase);
        assertEquals(12, hero.state);
        // 40 steps are 400 ms, more than the 300 ms punch.
        assertTrue(p.wait(40, () -> hero.phase == 61));

        // The girl throws the first heart after about 4.5 s; the hero gets under it, kept from
        // the brute by the Invincible cheat.
        p.canvas.cheatFlags = 2;
        assertTrue(p.chase(3000, () -> p.get("hitCount") == 1));
        int score = p.game.stats.get(2);
        // The score is one of four values, by the height of the catch.
        assertTrue(score == 50 || score == 100 || score == 300 || score == 500);
        assertEquals(1, p.game.stats.get(8));
        assertEquals(5, p.stage());
    }
}
