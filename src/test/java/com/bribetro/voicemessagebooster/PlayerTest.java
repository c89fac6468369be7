/*
 * Robolectric tests of the Player screen's controls while a shared voice note plays. Each test
 * calls play(), which lets VoiceMessageTestHost share a 20 s note, start the service and bring
 * Player up, then reads the service's MediaPlayer. Controls are found by id or by visible text,
 * and the main looper's clock is moved by hand to simulate playback time. After each test the note
 * is ended, so the service's worker stops waiting on it.
 */
package com.bribetro.voicemessagebooster;

import static com.bribetro.voicemessagebooster.VoiceMessageTestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlaybackMediaPlayer.class)
public class PlayerTest {
    /** Robolectric moves the clock a frame or so while a click's animation runs. */
    private static final double FRAME_MS = 100;
    /**
     * Owns the service and Player controllers; tests read host.player and host.service after
     * play().
     */
    private final VoiceMessageTestHost host = new VoiceMessageTestHost();
    private Player player;
    private MediaPlayer note;

    @After
    public void stopPlayback() {
        host.stopPlayback();
    }

    /**
     * Keeps the service's MediaPlayer so the tests can check its state directly.
     */
    private void play() throws InterruptedException {
        note = host.play(host.note("first")).voiceNote;
        player = host.player.get();
    }

    /**
     * Clicks the first view whose text matches; it throws if no view shows that text.
     */
    private void click(String text) {
        ArrayList<View> found = new ArrayList<>();
        player.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    private String text(int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    private void assertTimeTexts(String time) {
        assertEquals(time, text(R.id.display_time_circle));
        assertEquals(time, text(R.id.display_time_scrubber));
    }

    /**
     * Moves the main looper's clock, so playback position and time texts advance by this many
     * milliseconds.
     */
    private static void advance(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    @Test
    public void controlsPauseSeekRestartExpandAndCompletion() throws Exception {
        play();
        ImageView icon = player.findViewById(R.id.play_icon);
        View playPause = (View) icon.getParent();

        // The first click pauses; the paused state shows the pause drawable and starts an
        // animation, and a second click plays again with the play drawable.
        playPause.performClick();
        assertFalse(note.isPlaying());
        assertEquals(R.drawable.ic_pause_24dp, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertNotNull(icon.getAnimation());
        playPause.performClick();
        assertTrue(note.isPlaying());
        assertEquals(R.drawable.ic_play_24dp, shadowOf(icon.getDrawable()).getCreatedFromResId());

        // 3000 ms of clock reads as 0:03 on both time labels.
        advance(3000);
        assertTimeTexts("0:03");
        // 3 s minus 5 s stops at 0, not at a negative position; from 0, +5s gives 0:05.
        click("-5s");
        assertEquals(0, note.getCurrentPosition(), FRAME_MS);
        assertTimeTexts("0:00");
        click("+5s");
        assertTimeTexts("0:05");

        click("Restart");
        assertEquals(0, note.getCurrentPosition(), FRAME_MS);
        assertTrue(note.isPlaying());

        player.findViewById(R.id.expand_button).performClick();
        assertEquals(View.VISIBLE, player.findViewById(R.id.seekbar_portion).getVisibility());
        assertEquals(View.GONE, player.findViewById(R.id.expand_button).getVisibility());

        // Moving the clock the full 20000 ms ends the note; completion sets the icon tag to "0"
        // and fills the progress bar.
        advance(VoiceMessageTestHost.DURATION_MS);
        ProgressBar progress = player.findViewById(R.id.progress);
        waitFor(() -> "0".equals(icon.getTag()) && progress.getProgress() == progress.getMax());
        assertEquals(R.drawable.ic_pause_24dp, shadowOf(icon.getDrawable()).getCreatedFromResId());

        // From the end, -5s gives 15 s; two +5s steps give 25 s, which is held to the 20000 ms
        // length, so the position is exact.
        click("-5s");
        assertTimeTexts("0:15");
        click("+5s");
        click("+5s");
        assertEquals(VoiceMessageTestHost.DURATION_MS, note.getCurrentPosition());
        assertTimeTexts("0:20");
    }

    @Test
    public void skipEndsNoteOnlyWhenQueueingIsOn() throws Exception {
        play();
        // With queueing off, Skip only shows a toast and playback goes on; once the checkbox is
        // on, Skip moves the note to its end.
        click("Skip");
        assertEquals("Queueing is not enabled", ShadowToast.getTextOfLatestToast());
        assertTrue(note.isPlaying());

        player.findViewById(R.id.queue_checkbox).performClick();
        click("Skip");
        assertEquals(VoiceMessageTestHost.DURATION_MS, note.getCurrentPosition());
    }

    @Test
    public void draggingScrubberSeeksAndSetsTimeTexts() throws Exception {
        play();
        SeekBar scrubber = player.findViewById(R.id.scrubber_bar);
        // The scrubber's max becomes the note length only after Player has connected to the
        // service.
        waitFor(() -> scrubber.getMax() == VoiceMessageTestHost.DURATION_MS);

        scrubber.setProgress(12000);
        // setProgress reports fromUser as false, so the listener is called again with true to act
        // as a user drag to 12 s.
        shadowOf(scrubber).getOnSeekBarChangeListener().onProgressChanged(scrubber, 12000, true);

        assertEquals(12000, note.getCurrentPosition(), FRAME_MS);
        assertTimeTexts("0:12");

        // Once Player is destroyed, neither the scrubber nor the progress bar follows playback
        ProgressBar progress = player.findViewById(R.id.progress);
        // Waits until both bars show the same position, so a later change could only come from
        // updates after destroy.
        int position = note.getCurrentPosition();
        waitFor(() -> progress.getProgress() == position && scrubber.getProgress() == position);
        host.player.pause().stop().destroy();
        note.seekTo(3000);
        // Sleeps one real second, so any update still scheduled after the seek to 3 s would have
        // run by now.
        Thread.sleep(1000);
        assertEquals(position, scrubber.getProgress());
        assertEquals(position, progress.getProgress());
    }

    @Test
    public void speedBarSetsSpeedAndSavesItForTheNextNote() throws Exception {
        play();
        SeekBar speed = player.findViewById(R.id.speedup);
        // Eight steps, 0 to 7; step 5 reads as x1.5, the same mapping the service uses for a saved
        // step of 5.
        assertEquals(7, speed.getMax());
        assertEquals("x1.0", text(R.id.display_speed_seekbar));

        speed.setProgress(5);
        assertEquals(1.5f, note.getPlaybackParams().getSpeed(), 0f);
        assertEquals("x1.5", text(R.id.display_speed_seekbar));
        assertEquals("x1.5", text(R.id.display_speed_in_circle));
        // setProgress does not call onStopTrackingTouch, so it is called here; only then is the
        // speed saved for the next note.
        shadowOf(speed).getOnSeekBarChangeListener().onStopTrackingTouch(speed);

        host.shareAnother(host.note("second"));
        VoiceMessageService service = host.service.get();
        // The new player takes its place before its speed is set, and plays once it is
        waitFor(() -> service.voiceNote != note && service.voiceNote.isPlaying());
        assertEquals(1.5f, service.voiceNote.getPlaybackParams().getSpeed(), 0f);
    }

    @Test
    public void queueingCheckboxAndTextToggleSaveAndLogQueueing() throws Exception {
        play();
        CheckBox checkBox = player.findViewById(R.id.queue_checkbox);
        checkBox.performClick();
        assertTrue(host.service.get().queueEnabled);
        // The preferences file and the key share one name; the defaults differ between the two
        // checks, so each check fails if nothing was written.
        assertTrue(host.app.getSharedPreferences(Player.QUEUE_ENABLED, Context.MODE_PRIVATE)
                .getBoolean(Player.QUEUE_ENABLED, false));
        // Analytics events are written to the log under the tag FirebaseAnalytics, so the first
        // entry there is the queue event.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg.contains("Queue_Enabled"));

        // Tapping the label toggles queueing just as the checkbox does, here turning it off.
        player.findViewById(R.id.enable_queueing_text).performClick();
        assertFalse(checkBox.isChecked());
        assertFalse(host.service.get().queueEnabled);
        assertFalse(host.app.getSharedPreferences(Player.QUEUE_ENABLED, Context.MODE_PRIVATE)
                .getBoolean(Player.QUEUE_ENABLED, true));
    }

    @Test
    public void proximityNearPausesToEarpieceAndFarResumesOnSpeaker() throws Exception {
        SensorManager sensorManager = host.app.getSystemService(SensorManager.class);
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        // A sensor reports far as its maximum range
        shadowOf(proximity).setMaximumRange(5f);
        // The sensor is added before play(), so Player can find and register it when it starts.
        shadowOf(sensorManager).addSensor(proximity);
        play();
        AudioManager audioManager = host.app.getSystemService(AudioManager.class);
        View overlay = player.findViewById(R.id.overlay);

        Consumer<Float> sense = distance -> shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(proximity, new float[] {distance}).build());

        // Near, at distance 0: playback pauses, the overlay covers the screen and audio moves to
        // the earpiece; after 2000 ms it resumes there.
        sense.accept(0f);
        assertFalse(note.isPlaying());
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.getMode());
        assertFalse(audioManager.isSpeakerphoneOn());
        advance(2000);
        assertTrue(note.isPlaying());

        sense.accept(0f);
        // Near then far at 5: playback goes on through the loudspeaker in normal mode, with the
        // overlay hidden.
        sense.accept(5f);
        assertTrue(note.isPlaying());
        assertEquals(View.GONE, overlay.getVisibility());
        assertEquals(AudioManager.MODE_NORMAL, audioManager.getMode());
        assertTrue(audioManager.isSpeakerphoneOn());
    }

    @Test
    public void backMovesTaskToBackAndUnbinds() throws Exception {
        play();
        // A full Back key press, down then up, sends the task to the background instead of
        // finishing Player, and drops the one service binding.
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(shadowOf(player).isTaskMovedToBack());
        assertEquals(1, shadowOf(host.app).getUnboundServiceConnections().size());

        click("Back");
        assertTrue(shadowOf(player).isTaskMovedToBack());
    }

    @Test
    public void bannerLoadsAnAdOnceAdsAreInitialised() throws Exception {
        play();
        // AdView shows the text "Ad" only after loadAd has run, so this shows that a request was
        // made.
        assertEquals("Ad", ((AdView) player.findViewById(R.id.adView)).getText().toString());
    }
}
