package com.nokia.mid.sound;

/**
 * Stand-in for the phone's own Nokia UI API, which no registry serves. It keeps the playing or
 * stopped state but has no player for the tone data, so nothing is heard.
 */
public class Sound {

    public static final int FORMAT_TONE = 1;

    private boolean playing;

    public Sound(byte data[], int type) {
    }

    public void play(int loop) {
        playing = true;
    }

    public void stop() {
        playing = false;
    }

    /**
     * 0 while playing, 1 once stopped.
     */
    public int getState() {
        return playing ? 0 : 1;
    }
}
