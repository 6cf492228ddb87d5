/*
 * Plays one of two short sound effects through a SoundPool, with the playback volume scaled to the
 * current music-stream volume.
 */
package com.torreza.compass.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.torreza.compass.R;

import java.util.HashMap;

public class SongsUtil {

    private SoundPool soundPool;
    private HashMap<Integer, Integer> hashMap;
    private Context context;

    public SongsUtil(Context context) {
        this.context = context;
        init(context);
    }

    /**
     * Plays once (loop 0); sound must be key 1 or 2 as loaded in init.
     */
    public void show(int sound) {
        show(0, sound);
    }

    private void show(int loop, int sound) {
        if (soundPool != null) {
            float curVolume = 0;
            float maxVolume = 0;
            float rate = 0;
            AudioManager aMgr = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (aMgr != null) {
                curVolume = aMgr.getStreamVolume(AudioManager.STREAM_MUSIC);
                maxVolume = aMgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            }
            // Volume is the fraction of the music stream's maximum; for example, current 7 of max
            // 15 gives about 0.47 on both channels.
            rate = curVolume / maxVolume;

            soundPool.play(hashMap.get(sound), rate, rate, 1, loop, 1.0f);
        }
    }

    @SuppressLint("UseSparseArrays")
    private void init(Context context) {
        // At most two sounds play at once, on the music stream; load returns a sound id at once
        // while decoding continues in the background.
        soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
        if (soundPool != null) {
            hashMap = new HashMap<>();
            hashMap.put(1, soundPool.load(context, R.raw.adjustment_move, 1));
            hashMap.put(2, soundPool.load(context, R.raw.sound_toggle, 1));
        }
    }
}
