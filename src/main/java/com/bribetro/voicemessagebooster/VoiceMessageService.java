package com.bribetro.voicemessagebooster;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

public class VoiceMessageService extends Service {

    HandlerThread thread;
    Notification notification;
    AudioManager audioManager;

    MediaPlayer voiceNote;

    int focusGrantedInt;

    AudioManager.OnAudioFocusChangeListener afChangeListener;

    // Set when a transient loss of audio focus paused the note, so that the gain resumes it
    boolean pausedByFocusLoss;

    protected boolean queueEnabled;


    /**
     * Spins on the handler thread until playback is within 100 ms of its end. While it spins,
     * later start requests wait in the message queue, so notes play one after another. Seeking to
     * the duration elsewhere ends the spin early.
     */
    private void keepTheServiceAlive(){
        // Keep service alive for the duration of the voice note
        while(voiceNote.getCurrentPosition() < (voiceNote.getDuration() - 100));

    }

    // Handler that receives messages from the thread
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Uri audioURI = (Uri)msg.obj;
            if (audioURI != null) {
                MediaPlayer previousNote = voiceNote;
                MediaPlayer createdNote = MediaPlayer.create(VoiceMessageService.this, audioURI);
                Log.i("Test", audioURI + "");
                // Audio that cannot be opened is skipped, and the note before stays in place
                if (createdNote != null) {
                    voiceNote = createdNote;
                    // The note before is released once the new one has taken its place
                    if (previousNote != null) previousNote.release();
                    playAtRightSpeed();
                    keepTheServiceAlive();
                }
            }

            // Stop the service using the startId, so that we don't stop
            // the service in the middle of handling another intent.

            stopSelf(msg.arg1);

            Log.i("Test", "stop self");
        }
    }

    // Binder given to clients
    private final IBinder mBinder = new LocalBinder();

    // Handler that receives messages from the thread
    private ServiceHandler serviceHandler;
    @Override
    public void onCreate() {
        // The handler is created only when focus is granted. Otherwise serviceHandler stays null
        // and onStartCommand stops each request at once. The focus request takes the listener.
        setUpFocusListener();
        if (requestFocus()) {

            // Start up the thread running the service.  Note that we create a
            // separate thread because the service normally runs in the process's
            // main thread, which we don't want to block.  We also make it
            // background priority so CPU-intensive work doesn't disrupt our UI.
            thread = new HandlerThread("ServiceStartArguments",
                    android.os.Process.THREAD_PRIORITY_BACKGROUND);
            thread.start();

            // Get the HandlerThread's Looper and use it for our Handler
            Looper serviceLooper = thread.getLooper();
            serviceHandler = new ServiceHandler(serviceLooper);
        }
        else {
            // Cannot acquire audio focus.
            Toast.makeText(this, "Another app is controlling this device's audio.", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // This runs for every start request, including ones refused below, so the service is in
        // the foreground before stopSelf.
        notification();

        // If the queue mode is not enabled, currently playing audio must be stopped
        SharedPreferences queueEnabledSP = getSharedPreferences(Player.QUEUE_ENABLED,Context.MODE_PRIVATE);
        queueEnabled = queueEnabledSP.getBoolean(Player.QUEUE_ENABLED,false);
        // Seeking to the duration makes the loop in keepTheServiceAlive exit, so the handler
        // thread finishes the current note and moves on to the new one.
        if (!queueEnabled && voiceNote != null &&  voiceNote.isPlaying())
            voiceNote.seekTo(voiceNote.getDuration());

        // No handler exists when audio focus was refused in onCreate
        if (serviceHandler == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }

        // For each start request, send a message to start a job and deliver the
        // start ID so we know which request we're stopping when we finish the job
        Message msg = serviceHandler.obtainMessage();
        msg.arg1 = startId;
        msg.obj = Uri.parse(intent.getStringExtra("audioURI"));
        serviceHandler.sendMessage(msg);



        // If we get killed, after returning from here, do not restart
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Class used for the client Binder.  Because we know this service always
     * runs in the same process as its clients, we don't need to deal with IPC.
     */
    public class LocalBinder extends Binder {
        VoiceMessageService getService(){
            return VoiceMessageService.this;
        }

    }
    @Override
    public void onDestroy() {
        Log.i("Test", "Service destroyed");
        // The player is kept, as a Player screen moved to the back still uses it after unbinding
        if (thread != null) thread.quitSafely();
        audioManager.abandonAudioFocus(afChangeListener);
    }

    private void notification(){
        /**
         * The notification will be needed when the service performs a task in the background
         * This will allow the user to know the app is taking up resources and
         * to be able to return to the app easily
         */

        Intent notificationIntent = new Intent(this, Player.class);
        // An existing Player activity is brought forward rather than a new one started.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        // From Android 8 on, a notification is only shown on a channel that exists
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    "Voice Messages", "Voice Messages", NotificationManager.IMPORTANCE_LOW));
        }

        notification = new NotificationCompat.Builder(this, "Voice Messages")
                .setContentTitle("Playing Voice Message...")
                .setSmallIcon(R.mipmap.ic_launcher_round)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setContentIntent(pendingIntent)
                .build();

        // The id is always 1, so each call replaces the same notification instead of adding
        // another.
        startForeground(1, notification);
    }

    private void playAtRightSpeed() {
        SharedPreferences speedSavedSP = getSharedPreferences(Player.SPEED_UP_SAVED,Context.MODE_PRIVATE);
        int progress = speedSavedSP.getInt(Player.SPEED_KEY,3); // Play at 1.0 speed if there are no saved preferences
        // Maps the saved step to a speed: 3 gives 1.0, 0 gives 0.25, 7 gives 2.0.
        float speed = (progress + 1) / 4.0F;

        PlaybackParams playbackParams = voiceNote.getPlaybackParams().setSpeed(speed);

        voiceNote.setPlaybackParams(playbackParams);
    }

    private void setUpFocusListener(){

        afChangeListener =
                new AudioManager.OnAudioFocusChangeListener() {
                    public void onAudioFocusChange(int focusChange) {
                        // Flag = -1 represents AUDIOFOCUS_LOSS
                        // Flag = -2 AUDIOFOCUS_LOSS_TRANSIENT
                        // Flag = -3 AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK

                        handleFocusChange(focusChange);
                    }
                };
    }

    /**
     * All three kinds of loss pause. A permanent loss gives focus up; a transient one keeps it, so
     * the gain that follows resumes the note if the loss paused it.
     */
    private void handleFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            voiceNote.pause();
            audioManager.abandonAudioFocus(afChangeListener);
        } else if(focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            pausedByFocusLoss = voiceNote.isPlaying();
            voiceNote.pause();
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            pausedByFocusLoss = voiceNote.isPlaying();
            voiceNote.pause();
        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN && pausedByFocusLoss) {
            pausedByFocusLoss = false;
            voiceNote.start();
        }
    }

    // Request audio focus
    public boolean requestFocus() {

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            requestFocusOnOreo();
        } else {
            if (audioManager != null) {
                focusGrantedInt = audioManager.requestAudioFocus(afChangeListener,
                        AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            }
        }
        // If audioManager was null, focusGrantedInt is still 0, which never equals
        // AUDIOFOCUS_REQUEST_GRANTED. A delayed grant on Android O and later also counts as
        // refused.
        return focusGrantedInt == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }
    private void requestFocusOnOreo(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            android.media.AudioAttributes audioAttributes = new android.media.AudioAttributes.Builder()
                    .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
                    .setContentType(android.media.AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
            // With setWillPauseWhenDucked, the system reports a duckable loss to the listener
            // instead of lowering the volume itself, and handleFocusChange then pauses.
            android.media.AudioFocusRequest focusRequest = new android.media.AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(audioAttributes)
                    .setAcceptsDelayedFocusGain(true)
                    // The same listener as abandonAudioFocus is given, so that the two match
                    .setOnAudioFocusChangeListener(afChangeListener)
                    .setWillPauseWhenDucked(true)
                    .build();

            focusGrantedInt = audioManager.requestAudioFocus(focusRequest);
        }

    }
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Seeking to the end lets the busy-wait on the handler thread exit. The seek lands later,
        // so the player is stopped and released on that thread, once the busy-wait is over.
        voiceNote.seekTo(voiceNote.getDuration());
        final MediaPlayer endedNote = voiceNote;
        serviceHandler.postAtFrontOfQueue(new Runnable() {
            @Override
            public void run() {
                endedNote.stop();
                endedNote.reset();
                endedNote.release();
            }
        });

        super.onTaskRemoved(rootIntent);
    }
}
