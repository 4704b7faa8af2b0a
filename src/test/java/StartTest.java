import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/**
 * Start: the six loading steps (bar captioned with host text 61), the splash for just over 2000
 * ms, then the sound question (dialog mode 0 in state 4) with soft-key labels 23 and 24.
 */
public class StartTest {

    @Test
    public void loadingThenSplashThenSoundQuestion() throws Exception {
        Host host = Host.start();
        for (int step = 0; step < 6; step++) {
            assertEquals(-2, host.state("state"));
            assertEquals(step, host.state("initStep"));
            host.step();
            assertNotNull(Host.get(host.canvas, "msgTitle"));
        }
        // The seventh step, after initStep 5, leaves loading for the splash.
        host.step();
        assertEquals(-1, host.state("state"));
        // The splash must hold for 200 more steps and end on the next one.
        host.steps(200);
        assertEquals(-1, host.state("state"));
        host.step();
        assertEquals(4, host.state("state"));
        assertEquals(0, host.state("dialogMode"));
        assertNotNull(InfoPanel.getHostText(68));
        assertEquals(23, Host.get(InfoPanel.class, "leftSlot"));
        assertEquals(24, Host.get(InfoPanel.class, "rightSlot"));
    }
}
