/*
 * Wraps one MediaPlayer for looping music. The constructor configures the player and passes the
 * descriptor to the shared prepare helper, and the flags record which requests must wait for
 * onPrepared. Every flag change and player call runs under the object's lock, so the prepare
 * callback cannot interleave with setVolume, start or release.
 */
package com.telsaro.base.plugins;

import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.util.Log;

import com.telsaro.base.Utils;

/**
 * Plays one music track in a loop. It is prepared asynchronously like the effects; a start() or
 * volume that comes before the track is ready takes effect once it is.
 */
public class MusicMediaPlayer implements MediaPlayer.OnPreparedListener {

    private static final String TAG = MusicMediaPlayer.class.getSimpleName();

    private final String url;
    private final MediaPlayer player = new MediaPlayer();
    /**
     * Stored even before preparation so onPrepared can apply it; 1 is full volume.
     */
    private float volume = 1;
    private boolean prepared = false;
    private boolean started = false;
    /**
     * Set once by release and never cleared, so an instance cannot be reused.
     */
    private boolean released = false;

    public MusicMediaPlayer(String url, AssetFileDescriptor descriptor) {
        this.url = url;
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .build());
        player.setLooping(true);
        player.setOnPreparedListener(this);
        Utils.preparePlayer(player, descriptor);
    }

    public synchronized void setVolume(float volume) {
        this.volume = volume;
        if (prepared && !released) {
            player.setVolume(volume, volume);
        }
    }

    public synchronized void start() {
        started = true;
        if (prepared && !released) {
            player.start();
        }
    }

    public synchronized void release() {
        // A second release returns here, so the player is released only once.
        if (released) return;

        Log.d(TAG, "release - " + url);
        released = true;
        // Detaching the listener first keeps a late prepare callback from reaching this object.
        player.setOnPreparedListener(null);
        player.release();
    }

    @Override
    public synchronized void onPrepared(MediaPlayer mp) {
        Log.d(TAG, "onPrepared - " + url);
        prepared = true;
        player.setVolume(volume, volume);
        if (started) {
            player.start();
        }
    }
}
