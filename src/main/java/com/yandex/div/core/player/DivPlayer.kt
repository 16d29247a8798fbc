package com.yandex.div.core.player

import android.net.Uri
import androidx.annotation.IntRange

/**
 * Creates to implement playback of video or audio.
 */
public interface DivPlayer {

  /**
   * Adds new observer.
   */
  public fun addObserver(observer: Observer) {}

  /**
   * If player is not ready yet, remembers source and starts playback when player becomes ready.
   * @param [sourceVariants] points to video which is requested to play
   * @param [config] contains playback logic which should be applied, like auto-pause default state
   *   and some other vary by platform.
   */
  public fun setSource(sourceVariants: List<Uri>, config: DivPlayerPlaybackConfig) {}

  /**
   * Starts playback of the video.
   */
  public fun play() {}

  /**
   * Pauses playback of the video.
   */
  public fun pause() {}

  /**
   * Seeks playback to specific time position within provided video (video should be set by
   * [DivPlayer.setSource] before). Doesn't seek if playback was not requested before.
   */
  public fun seek(@IntRange(from = 0) to: Long) {}

  /**
   * Mutes audio playback. Original volume should be kept to make an ability to unmute.
   */
  public fun setMuted(muted: Boolean) {}

  /**
   * Removes observer.
   */
  public fun removeObserver(observer: Observer) {}

  /**
   * Releases player's resources to avoid memory leaks.
   */
  public fun release() {}

  /**
   * Observes a [DivPlayer] and receives changes in its playback.
   */
  public interface Observer {
    /**
     * Every callback has an empty default body, so an observer overrides only the events it needs;
     * unhandled events are silently ignored.
     */
    public fun onReady() {}
    public fun onPlay() {}
    public fun onPause() {}
    public fun onBuffering() {}
    public fun onEnd() {}
    /**
     * Signals an unrecoverable playback error, as distinct from onEnd, which marks normal
     * completion.
     */
    public fun onFatal() {}
    /**
     * time is a playback position and is never negative, matching the range on seek; its unit is
     * whatever the player implementation reports.
     */
    public fun onCurrentTimeChange(@IntRange(from = 0) time: Long) {}
  }
}
