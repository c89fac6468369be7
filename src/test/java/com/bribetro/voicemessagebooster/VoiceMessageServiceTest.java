/*
 * Robolectric tests of VoiceMessageService: starting in the foreground, audio focus, what happens
 * to a second shared note, and teardown. Most tests use VoiceMessageTestHost.play, which binds and
 * starts the service as a share would and returns it with its MediaPlayer set. The service plays
 * on its own thread, so state it sets there is polled with waitFor instead of being read at once.
 * The extra shadow keeps playback params, starts the player when a speed is set and completes
 * seeks at once.
 */
package com.bribetro.voicemessagebooster;

import static com.bribetro.voicemessagebooster.VoiceMessageTestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlaybackMediaPlayer.class)
public class VoiceMessageServiceTest {
    private final VoiceMessageTestHost host = new VoiceMessageTestHost();

    @After
    public void stopPlayback() {
        host.stopPlayback();
    }

    @Test
    public void sharedNotePlaysInForegroundAtSavedSpeedThenServiceStops() throws Exception {
        // Speed step 5 is saved before the share, so the first note must start at 1.5x.
        host.app.getSharedPreferences(Player.SPEED_UP_SAVED, Context.MODE_PRIVATE).edit()
                .putInt(Player.SPEED_KEY, 5).commit();
        Uri note = host.note("first");
        // Checks that the manifest sends an audio share to Player.
        assertEquals(Player.class.getName(), host.app.getPackageManager()
                .resolveActivity(VoiceMessageTestHost.share(note), 0).activityInfo.name);
        VoiceMessageService service = host.play(note);

        // The notification must use the "Voice Messages" channel, which the service must create,
        // and tapping it must open Player.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Playing Voice Message...", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Voice Messages", notification.getChannelId());
        assertNotNull(service.getSystemService(NotificationManager.class)
                .getNotificationChannel("Voice Messages"));
        assertEquals(Player.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        assertTrue(service.voiceNote.isPlaying());
        assertEquals(1.5f, service.voiceNote.getPlaybackParams().getSpeed(), 0f);

        // Moving the clock the full 20000 ms ends the note, and the service then stops itself.
        ShadowLooper.idleMainLooper(VoiceMessageTestHost.DURATION_MS, TimeUnit.MILLISECONDS);
        waitFor(() -> shadowOf(service).isStoppedBySelf());

        // Once stopped and unbound, the service ends its thread and gives audio focus back
        AudioManager audioManager = host.app.getSystemService(AudioManager.class);
        // Unbinding the last client destroys the service; its thread must end, and it must abandon
        // the same focus listener it requested.
        host.service.destroy();
        waitFor(() -> !service.thread.isAlive());
        assertSame(shadowOf(audioManager).getLastAudioFocusRequest().audioFocusRequest
                .getOnAudioFocusChangeListener(), shadowOf(audioManager).getLastAbandonedAudioFocusListener());
    }

    @Test
    public void refusedAudioFocusShowsToastAndStopsEachRequest() {
        AudioManager audioManager = host.app.getSystemService(AudioManager.class);
        // The refused focus request answers the very start command built here, so the URI is never
        // opened; the toast appears and the service stops itself.
        shadowOf(audioManager).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        Intent start = new Intent(host.app, VoiceMessageService.class).putExtra("audioURI", "content://x/1");
        VoiceMessageService service = Robolectric.buildService(VoiceMessageService.class, start)
                .create().startCommand(0, 1).get();

        assertEquals("Another app is controlling this device's audio.", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void lostAudioFocusPausesAndGainAfterTransientLossResumes() throws Exception {
        VoiceMessageService service = host.play(host.note("first"));
        AudioManager audioManager = host.app.getSystemService(AudioManager.class);
        AudioManager.OnAudioFocusChangeListener listener = shadowOf(audioManager).getLastAudioFocusRequest()
                .audioFocusRequest.getOnAudioFocusChangeListener();

        // A transient loss pauses but keeps the focus request, so a later gain can resume the same
        // note.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(service.voiceNote.isPlaying());
        assertNull(shadowOf(audioManager).getLastAbandonedAudioFocusListener());
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.voiceNote.isPlaying());
    }

    @Test
    public void secondNoteInterruptsWhenQueueingIsOff() throws Exception {
        VoiceMessageService service = host.play(host.note("first"));
        MediaPlayer first = service.voiceNote;

        // With queueing off, the first player is moved to its end, so its position reaches 20000
        // ms, and released (END) while the second one plays.
        host.shareAnother(host.note("second"));
        waitFor(() -> service.voiceNote != first);

        assertTrue(first.getCurrentPosition() >= VoiceMessageTestHost.DURATION_MS);
        waitFor(() -> service.voiceNote.isPlaying());
        waitFor(() -> shadowOf(first).getState() == ShadowMediaPlayer.State.END);
    }

    @Test
    public void audioThatCannotBeOpenedIsSkippedAndThePreviousNoteStays() throws Exception {
        VoiceMessageService service = host.play(host.note("first"));
        MediaPlayer first = service.voiceNote;
        Uri unreadable = Uri.parse("content://com.example.messenger/voice/unreadable");
        // Opening this URI now throws an IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(host.app, unreadable), new IOException("unreadable"));

        host.shareAnother(unreadable);
        // Start id 2 is the second share, so this waits for that failed start to be stopped; the
        // first player remains the service's note.
        waitFor(() -> shadowOf(service).getStopSelfId() == 2);
        assertSame(first, service.voiceNote);
    }

    @Test
    public void secondNoteWaitsForFirstWhenQueueingIsOn() throws Exception {
        // Queueing on: after half the length the first note still plays; after the other half it
        // ends and the second note takes over.
        host.app.getSharedPreferences(Player.QUEUE_ENABLED, Context.MODE_PRIVATE).edit()
                .putBoolean(Player.QUEUE_ENABLED, true).commit();
        VoiceMessageService service = host.play(host.note("first"));
        MediaPlayer first = service.voiceNote;

        host.shareAnother(host.note("second"));
        ShadowLooper.idleMainLooper(VoiceMessageTestHost.DURATION_MS / 2, TimeUnit.MILLISECONDS);
        assertSame(first, service.voiceNote);
        assertTrue(first.isPlaying());

        ShadowLooper.idleMainLooper(VoiceMessageTestHost.DURATION_MS / 2, TimeUnit.MILLISECONDS);
        waitFor(() -> service.voiceNote != first);
        waitFor(() -> service.voiceNote.isPlaying());
    }

    @Test
    public void taskRemovedEndsPlaybackAndReleasesPlayer() throws Exception {
        VoiceMessageService service = host.play(host.note("first"));

        // A null intent is passed, as the test does not need one; removing the task must still
        // release the player, bringing it to END.
        service.onTaskRemoved(null);

        ShadowMediaPlayer player = shadowOf(service.voiceNote);
        waitFor(() -> player.getState() == ShadowMediaPlayer.State.END);
    }
}
