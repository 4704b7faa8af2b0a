import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The 24 sounds loaded at start-up: with sound on each id plays its Sound (the stand-in), with
 * sound off none does, and exit stops them.
 */
public class SoundTest {

    @Test
    public void idsPlayOnlyWithSoundOnAndExitStopsThem() throws Exception {
        Host host = Host.start();
        host.steps(7 + 201);
        // Yes to sound closes the question to the main menu, state 1.
        host.key(-6); // left soft key: sound on
        assertEquals(1, host.state("state"));
        Object[] sounds = (Object[]) Host.get(SoundManager.class, "sounds");
        assertEquals(24, sounds.length);
        for (int id = 0; id < 24; id++) {
            SoundManager.playSound(id);
            assertEquals(true, Host.get(sounds[id], "playing"));
        }
        // destroyApp must stop every sound that is playing.
        host.midlet.destroyApp(true);
        for (int id = 0; id < 24; id++) {
            assertEquals(false, Host.get(sounds[id], "playing"));
        }
        SoundManager.setSoundEnabled(false);
        // With sound disabled, playSound leaves its sound stopped.
        SoundManager.playSound(0);
        assertEquals(false, Host.get(sounds[0], "playing"));
    }
}
