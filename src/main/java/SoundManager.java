/*
 * Builds tone-format sounds for the game's effects and one music track from hex strings at
 * construction, then plays them on request, honouring separate enable flags for effects and music.
 * The constructor loads music first, then effects, and both decode their data through hexToBytes.
 * playEffect stops every loaded effect before starting the chosen one, so at most one effect
 * sounds at a time. playMusic clears the music flag once it starts, so later calls play nothing
 * until enableMusic sets it again.
 */
import com.nokia.mid.sound.Sound;

public class SoundManager {
    Sound[] effects;
    Sound[] altEffects;
    Sound[] music;

    short[] buffer;
    byte[] rawData;

    boolean effectsEnabled = true;
    boolean musicEnabled = true;

    boolean muted = false;

    public SoundManager() {
        loadMusic();
        loadEffects();
    }

    public void enableEffects() {
        effectsEnabled = true;
    }

    public void disableEffects() {
        effectsEnabled = false;
    }

    public void enableMusic() {
        musicEnabled = true;
    }

    public void disableMusic() {
        musicEnabled = false;
    }

    /**
     * An array of sounds available to the game.
     */

    private void loadEffects() {
        // Only slots 1 to 9 are filled and slot 0 stays null, so effect numbers run from 1 to 9,
        // matching the loops below.
        effects = new Sound[10];
        try {
            effects[1] = new Sound(hexToBytes("024a3a400400091c834c34c000"), Sound.FORMAT_TONE);
            effects[2] = new Sound(hexToBytes("024a3a4004000b1c834c49c60000"), Sound.FORMAT_TONE);
            effects[3] = new Sound(hexToBytes("024a3a4004000b1c838c49a60000"), Sound.FORMAT_TONE);
            effects[4] = new Sound(hexToBytes("024a3a4004000b1c834c49c60000"), Sound.FORMAT_TONE);
            effects[5] = new Sound(hexToBytes("024a3a4004000b1c834c34c34c00"), Sound.FORMAT_TONE);
            effects[6] = new Sound(hexToBytes("024a3a400400071c834c00"), Sound.FORMAT_TONE);
            effects[7] = new Sound(hexToBytes("024a3a4004000f28a34c49a620d30000"), Sound.FORMAT_TONE);
            effects[8] = new Sound(hexToBytes("024a3a400400071c834c00"), Sound.FORMAT_TONE);
            effects[9] = new Sound(hexToBytes("024a3a4004000f28834c49a628d30000"), Sound.FORMAT_TONE);

            // If any constructor above throws, this gain loop is skipped and only the message is
            // printed.
            for (int i = 1; i < 10; i++) {
                effects[i].setGain(30);
            }
        } catch (Exception e) {
            System.out.println("Sounds konnten nicht angelegt werden.");
        }
    }

    public void playEffect(int effect) {
        // All nine effects are stopped first, even when effects are disabled, so a playing effect
        // is cut off.
        for (int j = 1; j < 10; j++)
            effects[j].stop();

        if (effectsEnabled)
            effects[effect].play(1);
    }

    private static byte[] hexToBytes(String s)
            throws Exception {
        // Odd lengths cannot split into two-character pairs; for example, "abc" would give a half
        // byte.
        if (s.length() % 2 != 0)
            throw new Exception("E");
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            String pair = s.substring(2 * i, 2 * i + 2);
            // Integer.parseInt accepts a leading minus, so "-1" would parse to -1; this check
            // rejects such pairs.
            if (pair.charAt(0) == '-')
                throw new Exception("E");
            int dec;
            try {
                dec = Integer.parseInt(pair, 16);
            }
            catch (NumberFormatException e) {
                throw new Exception("E" + pair);
            }
            // Values above 127 wrap on the cast; for example, "c3" is 195 and becomes -61.
            b[i] = (byte) dec;
        }
        return b;
    }

    private void loadMusic() {
        music = new Sound[1];
        try {
            music[0] = new Sound(hexToBytes("024a3a400400511e458518618518458518618518830c36c493620db0c30db124d8836c49161461861b620c30db124d8836c4916146186146116000"),
                Sound.FORMAT_TONE);
        }
        catch (Exception e) {
        }

    }

    public void playMusic() {
        if (musicEnabled) {
            music[0].play(1);
            // Clearing the flag stops repeated calls from restarting the track.
            musicEnabled = false;
        }
    }

    public void stopMusic() {
        // The flag is also cleared here, so playMusic needs enableMusic before it plays again.
        music[0].stop();
        musicEnabled = false;
    }
}
