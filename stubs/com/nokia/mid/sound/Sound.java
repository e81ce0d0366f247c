/*
 * Stand-in for the Nokia UI API's Sound, which no registry serves: the
 * phone's tone player is a device, so this one keeps the members that
 * SoundManager calls and makes no sound.
 */
package com.nokia.mid.sound;

public class Sound {
    public static final int FORMAT_TONE = 1;

    public Sound(byte[] data, int type) {
    }

    public void setGain(int gain) {
    }

    public void play(int loop) {
    }

    public void stop() {
    }
}
