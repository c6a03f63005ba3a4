/*
 * Stand-in for the Nokia tone device, which no package registry serves and these machines do
 * not have. It only keeps whether it is playing.
 */
package com.nokia.mid.sound;

public class Sound {

    private boolean playing;

    public Sound(byte[] data, int type) {
    }

    public void play(int loops) {
        playing = true;
    }

    public void stop() {
        playing = false;
    }
}
