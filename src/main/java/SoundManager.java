/*
 * Handles sound and vibration for one MIDlet through static state. init stores the midlet and
 * fills a 256-entry table from key code to bitmask. loadSounds fills 24 clip slots from resources,
 * and playSound and vibrate do nothing while their flags are off. init must run before openUrl,
 * vibrate or loadSounds, since those go through the stored midlet.
 */
import com.nokia.mid.sound.Sound;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class SoundManager {
    private static MIDlet midlet;
    private static boolean soundEnabled;
    private static boolean vibrationEnabled;
    private static int soundCount;
    private static Sound[] sounds;
    private static byte[][] soundData;
    private static int[] soundFormat;
    private static byte[] keyMap;
    /**
     * Each slot tries these in order, so soundFormat records 0 for .bin and 1 for .mid.
     */
    private static final String[] soundExtensions = {".bin", ".mid"};
    private static final String[] mimeTypes = {"audio/x-wav", "audio/midi"};

    public static void init(MIDlet midlet) {
        SoundManager.midlet = midlet;

        // Two codes map to each of bits 1, 2, 4, 8 and 16, one each to 64 and 32, and every other
        // code stays 0.
        keyMap = new byte[256];
        keyMap[50] = 4;
        keyMap[56] = 8;
        keyMap[52] = 1;
        keyMap[54] = 2;
        keyMap[53] = 16;
        keyMap[253] = 1;
        keyMap[252] = 2;
        keyMap[255] = 4;
        keyMap[254] = 8;
        keyMap[251] = 16;
        keyMap[250] = 64;
        keyMap[249] = 32;
    }

    public static boolean openUrl(String url) throws ConnectionNotFoundException {
        return midlet.platformRequest(url);
    }

    public static void setSoundEnabled(boolean enabled) {
        soundEnabled = enabled;
        if (!enabled) {
            stopSounds();
        }
    }

    public static void setVibrationEnabled(boolean enabled) {
        vibrationEnabled = enabled;
    }

    /**
     * Until loadSounds runs, soundCount is 0, so calls then do nothing, as do indexes outside 0–23
     * and slots whose load failed.
     */
    public static void playSound(int index) {
        if (soundEnabled && index >= 0 && index < soundCount && soundEnabled && sounds[index] != null) {
            sounds[index].setGain(90);
            sounds[index].play(1);
        }
    }

    public static void vibrate(int ms) {
        if (!vibrationEnabled) {
            return;
        }
        Display.getDisplay(midlet).vibrate(ms);
    }

    public static void loadSounds(String[] names, int unused) {
        stopSounds();
        silence();
        sounds = new Sound[24];
        soundData = new byte[24][];
        soundFormat = new int[24];

        for (int soundIndex = 0; soundIndex < 24; soundIndex++) {
            for (int formatIndex = 0; formatIndex < 2; formatIndex++) {
                try {
                    // A names array shorter than 24 throws inside this try, so the slots it lacks
                    // just stay null.
                    soundData[soundIndex] = readResource(new StringBuffer().append("/").append(names[soundIndex]).append(soundExtensions[formatIndex]).toString());
                    sounds[soundIndex] = new Sound(soundData[soundIndex], 1);
                    soundFormat[soundIndex] = formatIndex;
                } catch (Exception e) {
                    // Clears the half-filled slot so a failed .bin attempt leaves nothing behind
                    // before .mid is tried.
                    soundData[soundIndex] = null;
                    sounds[soundIndex] = null;
                }
                if (sounds[soundIndex] != null) {
                    break;
                }
            }
        }
        // Set to 24 even if every load failed; playSound then relies on the null check to skip
        // empty slots.
        soundCount = 24;
    }

    public static void stopSounds() {
        if (sounds != null) {
            for (int i = 0; i < sounds.length; i++) {
                if (sounds[i] != null) {
                    sounds[i].stop();
                }
            }
        }
    }

    public static void silence() {
        if (sounds != null) {
            for (int i = 0; i < sounds.length; i++) {
                if (sounds[i] != null) {
                    sounds[i].stop();
                }
            }
        }
    }

    private static byte[] readResource(String name) {
        byte[] data = null;
        InputStream in = null;
        try {
            in = midlet.getClass().getResourceAsStream(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int read = in.read(); read >= 0; read = in.read()) {
                out.write(read);
            }
            data = out.toByteArray();
        } catch (Exception e) {
        } finally {
            try {
                in.close();
            } catch (Exception e) {
            }
        }
        return data;
    }
}
