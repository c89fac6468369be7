package com.bribetro.voicemessagebooster;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Timer;
import java.util.TimerTask;

@SuppressWarnings("all")
public class Player extends AppCompatActivity implements SensorEventListener {
    ProgressBar progressBar;
    protected static String SPEED_UP_SAVED = "speedUpSaved";
    protected static String SPEED_KEY = "speed";
    protected static String QUEUE_ENABLED = "false";
    private VoiceMessageService mBoundService;
    Intent startIntent;
    boolean mIsBound;
    AudioManager audioManager;
    private FirebaseAnalytics mFirebaseAnalytics;
    private SensorManager sensorManager;
    private Sensor sensor;
    boolean wasPlaying = false;
    // Runs the progress and scrubber updates; cancelled when the activity is destroyed
    private final Timer timer = new Timer();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);

        // Logs events on Firebase
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Audio manager is used to change the audio output from speaker to earpiece when proximity sensor is covered
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Proximity sensor
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        // Get the intent that started this activity
        Intent passedIntent = getIntent();

        doBindService();

        // Launch service
        launchService(passedIntent);


        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                displayAds();
            }
        });
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        doBindService();
        Log.i("Test", "newIntent");
        launchService(intent);
    }

    // Connection to the audio file service
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Bound to service
            Log.i("Test", "Service bound");
            mBoundService = ((VoiceMessageService.LocalBinder) service).getService();

            // Get the queue sharedPref and assign it
            SharedPreferences sharedPreferences = getSharedPreferences(QUEUE_ENABLED, MODE_PRIVATE);
            mBoundService.queueEnabled = sharedPreferences.getBoolean(QUEUE_ENABLED, false);

            //Make sure all fields are set before setting listeners
            while (mBoundService.voiceNote == null) {
                mBoundService = ((VoiceMessageService.LocalBinder) service).getService();
            }

            setUpPlayBackSpeedBar();
            setSpeedAndPlay(findViewById(R.id.speedup));

            setUpTimeTextViews();

            setUpProgressBar();

            setUpOnCompletionListener();

            setUpScrubberBar();

            setUpCheckbox();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mBoundService = null;
            Toast.makeText(Player.this, "Sorry, something went wrong", Toast.LENGTH_SHORT).show();
        }
    };

    // Starts the voice message service with the shared audio URI
    private void launchService(Intent passedIntent) {
        String action = passedIntent.getAction();
        String type = passedIntent.getType();

        if (Intent.ACTION_SEND.equals(action) && type != null) {
            Uri audioUri = passedIntent.getParcelableExtra(Intent.EXTRA_STREAM);
            startIntent = new Intent(this, VoiceMessageService.class);
            startIntent.putExtra("audioURI", audioUri.toString());
            ContextCompat.startForegroundService(this, startIntent);
        }
    }

    private void setUpTimeTextViews() {
        TextView displayTextCircle = findViewById(R.id.display_time_circle);
        displayTime(displayTextCircle);
        TextView displayTextScrubber = findViewById(R.id.display_time_scrubber);
        displayTime(displayTextScrubber);
    }

    // Bind to service
    void doBindService() {
        // Establish a connection with the service.  We use an explicit
        // class name because we want a specific service implementation that
        // we know will be running in our own process (and thus won't be
        // supporting component replacement by other applications).
        bindService(new Intent(this, VoiceMessageService.class), mConnection,
                Context.BIND_AUTO_CREATE);
        mIsBound = true;
    }

    // Unbind from service
    void doUnbindService() {
        if (mIsBound) {
            // Detach our existing connection.
            unbindService(mConnection);
            mIsBound = false;
        }
    }

    // Unbind from the service when the activity is destroyed
    @Override
    protected void onDestroy() {
        doUnbindService();
        timer.cancel();
        Log.i("Test", "Unbind service");
        super.onDestroy();
    }

    // Play / Pause button also displays the animation upon button click
    public void playPause(View v) {
        ImageView imageView = findViewById(R.id.play_icon);
        if (mBoundService.voiceNote.isPlaying()){
            imageView.setImageResource(R.drawable.ic_pause_24dp);
            mBoundService.voiceNote.pause();
            animate();
        } else {
            imageView.setImageResource(R.drawable.ic_play_24dp);
            mBoundService.voiceNote.start();
            animate();
        }
    }

    // Displays the current playback time every half second
    private void displayTime(final TextView textView) {
        textView.post(new Runnable() {
            public void run() {
                if (mBoundService.voiceNote.isPlaying()) {
                    long currentDuration = mBoundService.voiceNote.getCurrentPosition();
                    // Displaying time completed playing
                    String time = milliSecondsToTimer(currentDuration);
                    textView.setText(time);
                }
                // Run again after 500 milliseconds
                textView.postDelayed(this, 500);
            }
        });
    }

    // Converts the track duration to a readable format
    private String milliSecondsToTimer(long milliseconds){
        String finalTimerString = "";
        String secondsString = "";

        // Convert total duration into time
        int hours = (int)( milliseconds / (1000*60*60));
        int minutes = (int)(milliseconds % (1000*60*60)) / (1000*60);
        int seconds = (int) ((milliseconds % (1000*60*60)) % (1000*60) / 1000);
        // Add hours if there
        if(hours > 0){
            finalTimerString = hours + ":";
        }

        // Prepending 0 to seconds if it is one digit
        if(seconds < 10){
            secondsString = "0" + seconds;
        }else{
            secondsString = "" + seconds;
        }

        finalTimerString = finalTimerString + minutes + ":" + secondsString;

        // return timer string
        return finalTimerString;
    }

    // Back five seconds
    public void replayFive(View v) {

        int currentPos = mBoundService.voiceNote.getCurrentPosition() - 5000;
        if (currentPos <= 0) {
            currentPos = 0;
        }
        mBoundService.voiceNote.seekTo(currentPos);

        TextView textView1 = findViewById(R.id.display_time_circle);
        textView1.setText(milliSecondsToTimer(mBoundService.voiceNote.getCurrentPosition()));

        TextView textView2 = findViewById(R.id.display_time_scrubber);
        textView2.setText(milliSecondsToTimer(mBoundService.voiceNote.getCurrentPosition()));
    }

    // Forward five seconds
    public void forwardFive(View v) {
        int currentPos = mBoundService.voiceNote.getCurrentPosition() + 5000;
        if (currentPos >= mBoundService.voiceNote.getDuration()) {
            currentPos = mBoundService.voiceNote.getDuration();
        }
        mBoundService.voiceNote.seekTo(currentPos);

        TextView textView1 = findViewById(R.id.display_time_circle);
        textView1.setText(milliSecondsToTimer(mBoundService.voiceNote.getCurrentPosition()));

        TextView textView2 = findViewById(R.id.display_time_scrubber);
        textView2.setText(milliSecondsToTimer(mBoundService.voiceNote.getCurrentPosition()));
    }

    // Plays the icon animation and keeps the progress bar in sync with playback
    private void setUpProgressBar() {
        animate();

        progressBar = findViewById(R.id.progress);

        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (mBoundService.voiceNote != null) {
                    progressBar.setMax(mBoundService.voiceNote.getDuration());
                    progressBar.setProgress(mBoundService.voiceNote.getCurrentPosition());
                }
            }
        }, 0, 50);

    }

    // Handles what happens after the audio file completes
    private void setUpOnCompletionListener() {
        mBoundService.voiceNote.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                ImageView imageView = findViewById(R.id.play_icon);
                imageView.setImageResource(R.drawable.ic_pause_24dp);
                imageView.setTag("0");
                progressBar.setProgress(progressBar.getMax());
            }
        });
    }

    // Displays scrubber bar and play speed bar upon click
    public void expand(View v) {
        ImageView imageView = findViewById(R.id.expand_button);
        imageView.setVisibility(View.GONE);

        LinearLayout linearLayout = findViewById(R.id.base_layout);
        linearLayout.setBackgroundResource(R.color.message_green);

        LinearLayout linearLayoutSeekbar = findViewById(R.id.seekbar_portion);
        linearLayoutSeekbar.setVisibility(View.VISIBLE);
    }

    // Set up play back speed bar
    private void setUpPlayBackSpeedBar() {
        final SeekBar playBackBar = findViewById(R.id.speedup);
        /**
         * From 0.25x to 2x, every 0.25
         * x0.25 - x2
         */
        // x0: (0+1)/4 = 0,25
        // x1: (1+1)/4 = 0.5
        // x2: (2+1)/4 = 0.75
        // x3: (3+1)/4 = 1
        // x4: (4+1)/4 = 1.25 ...
        // x3 is the default
        playBackBar.setMax(7);
        applyColor(playBackBar);

        final SharedPreferences.Editor prefsEditor = getSharedPreferences(SPEED_UP_SAVED,
                MODE_PRIVATE).edit();
        SharedPreferences sharedPreferences =
                getSharedPreferences(SPEED_UP_SAVED, MODE_PRIVATE);
        int savedSpeed = sharedPreferences.getInt(SPEED_KEY, 3);
        playBackBar.setProgress(savedSpeed);

        playBackBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        setSpeedAndPlay(playBackBar);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        prefsEditor.putInt(SPEED_KEY, playBackBar.getProgress());
                        prefsEditor.apply();
                    }
                });
    }

    // Sets the speed and plays the audio file
    private void setSpeedAndPlay(SeekBar seekBar) {
        float speed = ((float) (seekBar.getProgress() + 1) / 4);
        TextView playSpeedText = findViewById(R.id.display_speed_seekbar);
        playSpeedText.setText("x" + speed);
        TextView playSpeedInCircle = findViewById(R.id.display_speed_in_circle);
        playSpeedInCircle.setText("x" + speed);
        mBoundService.voiceNote.setPlaybackParams(mBoundService.voiceNote.getPlaybackParams().setSpeed(speed));
    }

    // Sets up scrubber bar
    public void setUpScrubberBar() {
        final SeekBar scrubberBar = findViewById(R.id.scrubber_bar);
        applyColor(scrubberBar);

        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (mBoundService.voiceNote != null) {
                    scrubberBar.setMax(mBoundService.voiceNote.getDuration());
                    scrubberBar.setProgress(mBoundService.voiceNote.getCurrentPosition());
                }
            }
        }, 0, 400);

        scrubberBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            mBoundService.voiceNote.seekTo(scrubberBar.getProgress());
                            TextView textView1 = findViewById(R.id.display_time_circle);
                            textView1.setText(milliSecondsToTimer(progress));

                            TextView textView2 = findViewById(R.id.display_time_scrubber);
                            textView2.setText(milliSecondsToTimer(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
    }

    // Apply colors to the seekbars
    private void applyColor(SeekBar seekBar) {
        int color = ContextCompat.getColor(this, R.color.colorAccent);
        seekBar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        seekBar.getThumb().setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    // Enable checkbox functionality. The checkbox enables the Queue button which allows to skip
    // to the recorded voice message. Because it can be an annoyance when trying to setting up and
    // clicking mistakenly the skip button, this is an optional functionality.
    private void setUpCheckbox() {
        final CheckBox checkBox = findViewById(R.id.queue_checkbox);
        checkBox.setChecked(mBoundService.queueEnabled);
        TextView enableQueueingText = findViewById(R.id.enable_queueing_text);
        enableQueueingText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkBox.setChecked(!mBoundService.queueEnabled);
                toggleQueueing();
            }
        });
    }

    // Necessary onclick associated to the checkbox in the XML
    // Toggles queueing when clicked
    public void onCheckboxClicked(View view) {
        toggleQueueing();
        logEvent();
    }

    // Toggles queueing on or off and saves prefs
    private void toggleQueueing() {
        CheckBox checkBox = findViewById(R.id.queue_checkbox);
        mBoundService.queueEnabled = checkBox.isChecked();
        SharedPreferences.Editor sharedPreferences = getSharedPreferences(QUEUE_ENABLED, MODE_PRIVATE).edit();
        sharedPreferences.putBoolean(QUEUE_ENABLED, mBoundService.queueEnabled);
        sharedPreferences.apply();
    }

    // Restart the voice message (replay)
    public void restartVoiceNote(View view) {
        if (mIsBound) {
            mBoundService.voiceNote.seekTo(0);
            mBoundService.voiceNote.start();
        }
    }

    // Skip to the end of the voice message
    public void skipVoiceNote(View view) {
        if (mBoundService.queueEnabled) {
            mBoundService.voiceNote.seekTo(mBoundService.voiceNote.getDuration());
            setUpTimeTextViews();
        } else {
            Toast.makeText(this, "Queueing is not enabled", Toast.LENGTH_SHORT).show();
        }
    }

    // Animation for when the play/pause button is clicked
    private void animate() {
        final ImageView mImageView = findViewById(R.id.play_icon);
        mImageView.setVisibility(View.VISIBLE);
        Animation alphaAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fadeout);
        mImageView.startAnimation(alphaAnimation);

        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mImageView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    // Unregister proximity sensor when paused
    @Override
    protected void onPause() {
        super.onPause();
        sensorManager.unregisterListener(this);
    }

    // Register proximity sensor when the application reopens
    @Override
    protected void onResume() {
        super.onResume();
        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    // Change audio output to earpiece and pause audio when proximity sensor is detecting an obstacle (i.e. phone near the face).
    // The wasPlaying flag records whether the audio was playing when the obstacle was detected,
    // so playback only resumes when the obstacle goes away if it was playing before.
    @Override
    public void onSensorChanged(SensorEvent event) {
        final View overlayView = findViewById(R.id.overlay);
        if (mIsBound && mBoundService != null) {
            // Safety check (event should be fired only if the sensor is registered, but just in case)
            if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
                if (event.values[0] == 0) {
                    // Near object
                    if (mBoundService.voiceNote.isPlaying()) {
                        wasPlaying = true;

                        overlayView.setVisibility(View.VISIBLE);

                        mBoundService.voiceNote.pause();
                        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                        audioManager.setSpeakerphoneOn(false);

                        final Handler handler = new Handler();
                        Runnable runnable = new Runnable() {
                            public void run() {
                                mBoundService.voiceNote.start();
                            }
                        };
                        handler.postDelayed(runnable, 2000);
                    }
                } else if (event.values[0] >= event.sensor.getMaximumRange()) {
                    // Far object
                    if (wasPlaying) {
                        mBoundService.voiceNote.start();
                        wasPlaying = false;
                    }
                    overlayView.setVisibility(View.GONE);
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                    audioManager.setSpeakerphoneOn(true);
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
    }

    private void logEvent() {
        if (mBoundService.queueEnabled) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Queue_Enabled");
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Queue Enabled");
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        } else {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Queue_Disabled");
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Queue Disabled");
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        }
    }

    // Display ads
    private void displayAds() {
        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mAdView.loadAd(adRequest);
    }

    public void goBack(View view) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        moveTaskToBack(true);
        doUnbindService();
    }
}
