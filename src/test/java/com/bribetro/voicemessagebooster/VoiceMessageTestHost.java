package com.bribetro.voicemessagebooster;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.function.BooleanSupplier;

/** Plays Android's part for a shared voice note: delivers the share, creates and binds the service. */
class VoiceMessageTestHost {
    static final int DURATION_MS = 20000;

    final Application app = RuntimeEnvironment.getApplication();
    ActivityController<Player> player;
    ServiceController<VoiceMessageService> service;
    private int startId;

    static Intent share(Uri note) {
        return new Intent(Intent.ACTION_SEND).setType("audio/ogg").putExtra(Intent.EXTRA_STREAM, note);
    }

    Uri note(String name) {
        Uri uri = Uri.parse("content://com.example.messenger/voice/" + name);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri),
                new ShadowMediaPlayer.MediaInfo(DURATION_MS, 0));
        return uri;
    }

    /** Shares the note to Player, runs the service's start command and lets Player connect. */
    VoiceMessageService play(Uri note) throws InterruptedException {
        // Binding creates the service, as BIND_AUTO_CREATE does, before the start request arrives
        Intent bind = new Intent(app, VoiceMessageService.class);
        service = Robolectric.buildService(VoiceMessageService.class, bind).create();
        shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(), service.get().onBind(bind));
        player = Robolectric.buildActivity(Player.class, share(note)).create();
        service.get().onStartCommand(nextStartedService(), 0, ++startId);
        waitFor(() -> service.get().voiceNote != null);
        player.start().resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        return service.get();
    }

    /** Shares another note to the running Player and runs the service's start command for it. */
    void shareAnother(Uri note) {
        player.newIntent(share(note));
        // The connection of the new bind comes back before the start request, as on a device
        shadowOf(Looper.getMainLooper()).idle();
        service.get().onStartCommand(nextStartedService(), 0, ++startId);
    }

    /** Ends the note that plays, so that the service's busy-wait does not outlive the test. */
    void stopPlayback() {
        MediaPlayer note = service == null ? null : service.get().voiceNote;
        if (note != null && shadowOf(note).getState() != ShadowMediaPlayer.State.END) {
            note.seekTo(DURATION_MS);
        }
    }

    /** The share's start request: Robolectric also lists the bind intent among started services. */
    private Intent nextStartedService() {
        Intent last = null;
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            last = next;
        }
        return last;
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }
}
