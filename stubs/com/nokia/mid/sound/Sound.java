// Stand-in for the Nokia UI API's Sound, the phone's tone player (not served by any registry; no audio here):
// play and stop say on the console what the phone would do.
package com.nokia.mid.sound;

public class Sound {

    public static final int FORMAT_TONE = 1;

    private final int length;

    public Sound(byte[] data, int type) {
        // Only the data's length is kept, unlike Nokia's Sound, which plays the tone data.
        length = data.length;
    }

    public void play(int loop) {
        System.out.println("Sound: play a tone of " + length + " bytes, " + loop + " time(s)");
    }

    public void stop() {
        System.out.println("Sound: stop");
    }
}
