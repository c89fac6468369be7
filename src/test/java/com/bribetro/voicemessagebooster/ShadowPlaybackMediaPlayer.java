package com.bribetro.voicemessagebooster;

import android.media.MediaPlayer;
import android.media.PlaybackParams;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host's part that Robolectric leaves out: a MediaPlayer keeps its playback params, setting a
 * speed above 0 on a prepared player starts it, and a seek shows in the position at once, as on a
 * device (Robolectric would land it on the looper of the thread that made the player).
 */
@Implements(MediaPlayer.class)
public class ShadowPlaybackMediaPlayer extends ShadowMediaPlayer {
    private PlaybackParams playbackParams = new PlaybackParams().allowDefaults();

    @Implementation
    protected PlaybackParams getPlaybackParams() {
        return playbackParams;
    }

    @Implementation
    protected void setPlaybackParams(PlaybackParams params) {
        playbackParams = params;
        if (params.getSpeed() > 0) {
            start();
        }
    }

    @Implementation
    @Override
    protected void seekTo(long msec, int mode) {
        setSeekDelay(-1);
        super.seekTo(msec, mode);
        invokeSeekCompleteListener();
    }
}
