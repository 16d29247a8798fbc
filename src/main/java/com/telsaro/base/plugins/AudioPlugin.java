/*
 * Plays sound effects and one background music track for a web page, driven by batches of actions
 * that sendBatch hands to playEffect, stopEffect, playMusic, stopMusic and setMusicVolume. Each
 * effect url maps to one MediaPlayer through urlSounds, and playerSounds maps each player back to
 * its entry so the prepared and completion callbacks can find it. Lifecycle pauses free every
 * player but keep musicUrl, so a later start or resume restarts that track, while effects are not
 * restored. Finished effects are dropped at the start of each batch.
 */
package com.telsaro.base.plugins;

import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.util.Log;
import android.webkit.WebView;

import com.telsaro.base.BaseAppActivity;
import com.telsaro.base.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AudioPlugin extends AndroidWebViewPlugin implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    private static final String TAG = AudioPlugin.class.getSimpleName();

    private static final int POOL_SIZE = 10;
    /**
     * Kept across tracks: playMusic applies it to each new music player, and it starts at full
     * volume.
     */
    private float musicVolume = 1;
    private MusicMediaPlayer musicPlayer;
    /**
     * Survives release() so resume() can restart the same track; only stopMusic clears it,
     * including the stopMusic call that playMusic makes first.
     */
    private String musicUrl;
    /**
     * Set by onStop, onPause and onDestroy; while true, whole batches and single effect plays are
     * ignored.
     */
    private volatile boolean paused = false;
    /**
     * One entry per effect url; its size is what the pool limit in playEffect counts.
     */
    private ConcurrentHashMap<String, SoundInfo> urlSounds = new ConcurrentHashMap<>();
    /**
     * Reverse index for the MediaPlayer callbacks, which receive only the player.
     */
    private ConcurrentHashMap<MediaPlayer, SoundInfo> playerSounds = new ConcurrentHashMap<>();

    /**
     * State for one effect player: loading stays true until the player reports prepared, stopped
     * marks completion or a stop, and released marks that the player was freed.
     */
    private class SoundInfo {
        MediaPlayer player;
        String url;
        boolean loading;
        boolean stopped;
        boolean released;

        Date createTime = new Date();

        // A sound counts as finished once stopped, released, older than 10 seconds,
        // or past its own duration plus one second.
        boolean isFinished() {
            long duration = new Date().getTime() - createTime.getTime();
            if (!stopped && !released) {
                if (duration < 10 * 1000) {
                    if (player == null) {
                        // With no player to measure, one second of age is enough; an entry 1200 ms
                        // old counts as finished.
                        return duration > 1000;
                    }

                    // If getDuration throws, the duration counts as 0, so the entry finishes one
                    // second after creation.
                    int playerDuration = 0;
                    try {
                        playerDuration = player.getDuration();
                    } catch (Throwable error) {
                        Log.d(TAG, "SoundInfo.isFinished duration error", error);
                    }
                    // Age runs from creation, not from the last play, so replays don't extend it;
                    // at 3000 ms with a 1500 ms clip, 3000 > 2500, so the entry is finished.
                    return duration > playerDuration + 1000;
                }
            }
            return true;
        }
    }

    public AudioPlugin(WebView webView, BaseAppActivity activity) {
        super(webView, activity);
    }

    /**
     * Drops stale effects first, even while paused, then ignores the whole batch if paused. url
     * defaults to an empty string and volume to 1, and unknown actions are skipped; a missing
     * batch or action throws JSONException to the caller.
     */
    public synchronized void sendBatch(JsCallContext jsCallContext, JSONObject params) throws JSONException {
        clearFinishedSounds();
        if (paused) {
            return;
        }

        JSONArray batch = params.getJSONArray("batch");
        for (int i = 0; i < batch.length(); i++) {
            JSONObject args = batch.getJSONObject(i);

            String action = args.getString("action");
            String url = args.has("url") ? args.getString("url") : "";
            float volume = args.has("volume") ? (float) args.getDouble("volume") : 1;
            switch (action) {
                case "playEffect": playEffect(url); break;
                case "stopEffect": stopEffect(url); break;
                case "stopMusic": stopMusic(); break;
                case "playMusic": playMusic(url); break;
                case "setMusicVolume": setMusicVolume(volume); break;
            }
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Clearing loading and then calling playEffect plays the request that started the load;
        // players already removed by stopEffect have no entry and are ignored.
        SoundInfo soundInfo = playerSounds.get(mp);
        if (soundInfo != null) {
            Log.d(TAG, "onPrepared sound - " + soundInfo.url);
            soundInfo.loading = false;
            playEffect(soundInfo.url);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Marks natural completion so stopEffect skips the pause call and isFinished treats the
        // entry as done.
        SoundInfo soundInfo = playerSounds.get(mp);
        if (soundInfo != null) {
            soundInfo.stopped = true;
        }
    }

    public synchronized void setMusicVolume(float volume) {
        Log.d(TAG, "setMusicVolume - " + volume);
        musicVolume = volume;
        if (musicPlayer != null) {
            musicPlayer.setVolume(volume);
        }
    }

    /**
     * Stops the current track first, so a missing asset leaves no music playing and musicUrl null.
     */
    public synchronized void playMusic(String url) {
        stopMusic();
        Log.d(TAG, "playMusic - " + url);
        AssetFileDescriptor descriptor = activity.openAssetFile(url);
        if (descriptor == null) {
            return;
        }
        musicUrl = url;
        if (musicPlayer != null) {
            musicPlayer.release();
        }

        // The new player gets the stored musicVolume before it starts, so a volume set earlier
        // carries over.
        musicPlayer = new MusicMediaPlayer(musicUrl, descriptor);
        musicPlayer.setVolume(musicVolume);
        musicPlayer.start();
    }

    public synchronized void stopMusic() {
        Log.d(TAG, "stopMusic");

        if (musicPlayer != null) {
            musicPlayer.release();
            musicPlayer = null;
        }

        musicUrl = null;
    }

    /**
     * Returns the cached entry for url, or opens the asset and builds a new entry marked loading;
     * it returns null only when the asset can't be opened.
     */
    private synchronized SoundInfo loadSound(final String url) {
        SoundInfo soundInfo = urlSounds.get(url);
        if (soundInfo == null) {
            AssetFileDescriptor descriptor = activity.openAssetFile(url);
            if (descriptor == null) {
                return null;
            }
            MediaPlayer player = createMediaPlayer();
            Utils.preparePlayer(player, descriptor);
            player.setVolume(1.0f, 1.0f);

            Log.d(TAG, "load url - " + url);

            soundInfo = new SoundInfo();
            soundInfo.url = url;
            soundInfo.loading = true;
            soundInfo.player = player;

            urlSounds.put(url, soundInfo);
            playerSounds.put(player, soundInfo);
        }
        return soundInfo;
    }

    public synchronized void playEffect(final String url) {
        if (paused) {
            return;
        }

        // Caps the pool at POOL_SIZE (10) distinct urls; beyond that, new effects are silently
        // skipped until finished ones are cleared, while cached ones still play.
        if (urlSounds.containsKey(url) || urlSounds.size() < POOL_SIZE) {
            // On a first request the entry is still loading, so nothing plays here; onPrepared
            // calls back into this method to start it.
            SoundInfo soundInfo = loadSound(url);
            if (soundInfo != null && !soundInfo.loading) {
                // Rewinding makes a repeated request restart the clip from the start instead of
                // resuming where it stopped.
                soundInfo.player.seekTo(0);
                soundInfo.player.setVolume(1.0f, 1.0f);
                soundInfo.player.start();
                soundInfo.stopped = false;
            }
        }
    }

    /**
     * Removes the url from the pool even when it has no entry, then frees the player and drops its
     * reverse mapping, so a later playEffect builds a new player.
     */
    public synchronized void stopEffect(final String url) {
        SoundInfo soundInfo = urlSounds.get(url);
        urlSounds.remove(url);
        if (soundInfo != null && !soundInfo.stopped) {
            soundInfo.player.pause();
            soundInfo.stopped = true;
        }
        if (soundInfo != null && soundInfo.player != null) {
            soundInfo.player.reset();
            soundInfo.player.release();
            soundInfo.released = true;
            soundInfo.player.setOnPreparedListener(null);
            soundInfo.player.setOnCompletionListener(null);
            playerSounds.remove(soundInfo.player);
        }
    }

    private synchronized void release() {
        // Loops over a copy of the keys because stopEffect removes entries as it goes.
        for (String url : new ArrayList<>(urlSounds.keySet())) {
            stopEffect(url);
        }
        urlSounds = new ConcurrentHashMap<>();
        playerSounds = new ConcurrentHashMap<>();
        // The music player is freed but musicUrl is kept so resume can restart the track.
        if (musicPlayer != null) {
            musicPlayer.release();
            musicPlayer = null;
        }
    }

    private synchronized void resume() {
        // Only music is restored; effects play again when the page asks for them.
        if (musicUrl != null) {
            playMusic(musicUrl);
        }
    }

    /**
     * onStop, onPause and onDestroy all run the same steps: set paused, then free all players.
     */
    public synchronized void onStop() {
        paused = true;
        release();
        Log.d(TAG, "onStop");
    }

    public synchronized void onStart() {
        // paused is cleared before resume so later batches are accepted.
        paused = false;
        resume();
        Log.d(TAG, "onStart");
    }

    public synchronized void onPause() {
        paused = true;
        release();
        Log.d(TAG, "onPause");
    }

    public synchronized void onResume() {
        paused = false;
        resume();
        Log.d(TAG, "onResume");
    }

    public synchronized void onDestroy() {
        paused = true;
        release();
        Log.d(TAG, "onDestroy");
    }

    private MediaPlayer createMediaPlayer() {
        MediaPlayer player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .build());
        // Every effect player reports to this plugin, which finds its entry through playerSounds.
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        return player;
    }

    private void clearFinishedSounds() {
        // Works on a snapshot of the keys because stopEffect changes urlSounds; a key whose entry
        // is already gone is also passed to stopEffect.
        for (String url : new ArrayList<>(urlSounds.keySet())) {
            SoundInfo soundInfo = urlSounds.get(url);
            if (soundInfo == null || soundInfo.isFinished()) {
                stopEffect(url);
            }
        }
    }
}
