/*
 * Stand-in for com.nokia.mid.sound.Sound, the Nokia UI API class that SoundManager plays its
 * sounds through. No package registry serves that API, so this plain class takes its place for
 * the build and in MicroEmulator. It holds only the members SoundManager calls, and it makes no
 * sound: play and stop only record whether the sound is playing.
 */
package com.nokia.mid.sound;

public class Sound {
    private byte[] data;
    private int gain;
    private boolean playing;

    /**
     * Like the device class, null data throws NullPointerException, so a missing file leaves the
     * sound unbuilt.
     */
    public Sound(byte[] data, int type) {
        if (data == null) {
            throw new NullPointerException();
        }
        this.data = data;
    }

    public void setGain(int gain) {
        this.gain = gain;
    }

    /**
     * Ignores loop; Nokia's Sound repeats playback that often.
     */
    public void play(int loop) {
        playing = true;
    }

    public void stop() {
        playing = false;
    }
}
