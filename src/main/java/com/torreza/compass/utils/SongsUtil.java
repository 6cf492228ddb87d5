package com.torreza.compass.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.torreza.compass.R;

import java.util.HashMap;

public class SongsUtil {

    private SoundPool soundPool;
    private HashMap hashMap;
    private Context context;

    public SongsUtil(Context context) {
        this.context = context;
        init(context);
    }

    public void show(int songs) {
        show(0, songs);
    }

    private void show(int loop, int songs) {
        if (soundPool != null) {
            float curVolume = 0;
            float maxVolume = 0;
            float rate = 0;
            AudioManager aMgr = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (aMgr != null) {
                curVolume = (float) aMgr.getStreamVolume(AudioManager.STREAM_MUSIC);
                maxVolume = (float) aMgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            }
            rate = curVolume / maxVolume;

            soundPool.play((Integer) hashMap.get(songs), rate, rate, 1, loop, 1.0f);
        }
    }

    @SuppressLint("UseSparseArrays")
    private void init(Context context) {
        soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
        if (soundPool != null) {
            hashMap = new HashMap();
            hashMap.put(1, soundPool.load(context, R.raw.adjustment_move, 1));
            hashMap.put(2, soundPool.load(context, R.raw.sound_toggle, 1));
        }
    }
}
