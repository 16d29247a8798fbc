/*
 * Robolectric tests of AudioPlugin's batches, with every source reported as one second long so
 * players prepare and complete. Music and effects start from the assets, and music is released on
 * pause and recreated on resume. Effects are pooled, finished ones are replaced, and nothing plays
 * while paused.
 */
package com.telsaro.tripeaks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;

@RunWith(RobolectricTestRunner.class)
public class AudioTest {

    private final List<MediaPlayer> players = new ArrayList<>();
    private Page page;

    @Before
    public void start() {
        // Every data source gets a duration of 1000 ms and no preparation delay, so a sound
        // completes once the clock moves a second on.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Records each MediaPlayer in creation order, so the indexes below pick out the music and
        // effect players.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        page = new Page();
    }

    private List<String> batch(String... actions) throws Exception {
        return page.call("AudioPlugin.sendBatch", "{\"batch\":[" + String.join(",", actions) + "]}");
    }

    private static State state(MediaPlayer player) {
        return shadowOf(player).getState();
    }

    @Test
    public void musicAndEffectsPlayFromAssets() throws Exception {
        // The five actions give back no script, and the unknown jump action and the missing asset
        // add no player, so two players exist.
        assertEquals(List.of(), batch("{\"action\":\"playMusic\",\"url\":\"sounds/0.mp3\"}", "{\"action\":\"setMusicVolume\",\"volume\":0.5}",
                "{\"action\":\"playEffect\",\"url\":\"sounds/1.mp3\"}", "{\"action\":\"jump\"}", "{\"action\":\"playEffect\",\"url\":\"sounds/none.mp3\"}"));
        assertEquals(2, players.size());
        MediaPlayer music = players.get(0), effect = players.get(1);
        assertTrue(music.isLooping());
        assertEquals(0.5f, shadowOf(music).getLeftVolume(), 0);
        assertEquals(State.STARTED, state(music));
        assertEquals(State.STARTED, state(effect));

        // Pausing releases the music player; resuming creates a new one for the same source, which
        // starts once the looper runs.
        page.controller.pause();
        assertEquals(State.END, state(music));
        page.controller.resume();
        MediaPlayer resumed = players.get(2);
        assertEquals(shadowOf(music).getDataSource(), shadowOf(resumed).getDataSource());
        page.scripts();
        assertEquals(State.STARTED, state(resumed));

        batch("{\"action\":\"playEffect\",\"url\":\"sounds/1.mp3\"}");
        batch("{\"action\":\"stopEffect\",\"url\":\"sounds/1.mp3\"}", "{\"action\":\"stopMusic\"}");
        assertEquals(State.END, state(players.get(3)));
        assertEquals(State.END, state(resumed));
    }

    @Test
    public void effectsPoolFinishedSoundsAndPause() throws Exception {
        // Eleven distinct effects are requested, but ten players exist, and the tenth one is
        // started.
        for (int i = 0; i <= 10; i++) {
            batch("{\"action\":\"playEffect\",\"url\":\"sounds/" + i + ".mp3\"}");
        }
        assertEquals(10, players.size());
        assertEquals(State.STARTED, state(players.get(9)));

        // After a second the first effect has completed, and requesting the eleventh sound again
        // releases that finished player and starts a new one.
        SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + 1000);
        page.scripts();
        assertEquals(State.PLAYBACK_COMPLETED, state(players.get(0)));
        batch("{\"action\":\"playEffect\",\"url\":\"sounds/10.mp3\"}");
        assertEquals(State.END, state(players.get(0)));
        assertEquals(11, players.size());
        assertEquals(State.STARTED, state(players.get(10)));

        // While paused, neither music nor effects create a player.
        page.controller.pause();
        batch("{\"action\":\"playMusic\",\"url\":\"sounds/0.mp3\"}", "{\"action\":\"playEffect\",\"url\":\"sounds/1.mp3\"}");
        assertEquals(11, players.size());
    }
}
