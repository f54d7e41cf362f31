// Stand-in for the vendor's sound-wave Wi-Fi pairing library: instead of playing the id, SSID and password as
// tones, player() hands them to the camera stand-in, which joins that Wi-Fi and answers LAN search with sid = id.
package com.welteren.soundwave;

import com.welteren.standin.CameraStandIn;

public class SoundWaveManage {
    private static SoundWaveManage instance;

    public static synchronized SoundWaveManage getInstance() {
        if (instance == null) {
            instance = new SoundWaveManage();
        }
        return instance;
    }

    /** Nothing to prepare: no audio output is used. */
    public void initPlayer() {
    }

    /** "Plays" the pairing data; the camera hears it at once, so the repeat count and interval have no use here. */
    public void player(int id, String ssid, String password, int times, int intervalMs) {
        CameraStandIn.hearSoundWave(id, ssid, password);
    }

    /** Nothing keeps playing after player() returns. */
    public void stop() {
    }
}
