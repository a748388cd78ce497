/*
 * Lets the user try out and save the shake threshold stored as prefShakeMeter. The accelerometer
 * listener is registered in onResume and removed in onPause. Each reading is reduced to a filtered
 * change in acceleration magnitude, and crossing the seek bar's value starts an animation. Moving
 * the bar changes the threshold and stops the animation. OK saves the bar value, reset writes 6 to
 * both the preference and the bar, and cancel or back closes the screen. Interstitial and banner
 * ads load in onCreate, and the interstitial is shown on resume and on back once loaded.
 */
package com.belrevex.magiccallrecorderfree;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Calendar;
import java.util.Date;

public class ShakeSensitivityTest extends Activity implements View.OnClickListener {

    /**
     * Decaying sum of magnitude changes; it stays near 0 while the phone is still.
     */
    private float mAccel; // acceleration apart from gravity
    private float mAccelCurrent; // current acceleration including gravity
    private float mAccelLast; // last acceleration including gravity

    Button ok;
    Button cancel;
    ImageButton reset;
    /**
     * Default threshold, matching the preference default and the reset value.
     */
    int progressChanged = 6;
    SeekBar seekBar;
    ImageView iv;
    AnimationDrawable anim;

    /**
     * Time of the first sensor event. It is set only once, so readings within one second of it are
     * skipped and all later readings are processed.
     */
    Calendar last = null;
    private SensorManager mSensorManager;
    private final SensorEventListener mSensorListener = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent se) {

            // The very first event only records the time and computes nothing.
            if (last != null) {
                Calendar now = Calendar.getInstance();
                now.setTime(new Date());

                if (now.getTimeInMillis() - last.getTimeInMillis() >= 1000) {
                    float x = se.values[0];
                    float y = se.values[1];
                    float z = se.values[2];
                    mAccelLast = mAccelCurrent;
                    // Vector magnitude; at rest it is about 9.81, close to the GRAVITY_EARTH
                    // starting value, so delta is near 0.
                    mAccelCurrent = (float) Math.sqrt(x * x + y * y + z * z);
                    float delta = mAccelCurrent - mAccelLast;
                    // The old value decays by 0.9 per reading. Example: mAccel is 0 and the
                    // magnitude jumps from 9.81 to 17.81, so delta is 8 and mAccel becomes 8,
                    // which exceeds the default threshold of 6. Back at rest, delta is -8 and
                    // mAccel becomes 0.8 - 8 = -7.2.
                    mAccel = mAccel * 0.9f + delta; // perform low-cut filter

                    // The integer bar value is compared directly with the filtered acceleration in
                    // m/s².
                    if (mAccel > progressChanged) {
                        anim.start();
                    }

                }
            } else {
                last = Calendar.getInstance();
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    private InterstitialAd interstitial;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Fullscreen is set on the window before the content view is created.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sensitivity_test);

        // Create the interstitial.
        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

        // Create ad request.
        AdRequest adRequest = new AdRequest.Builder().build();

        // Begin loading your interstitial.
        interstitial.loadAd(adRequest);

        //Banner Ads
        AdView adView = (AdView)this.findViewById(R.id.ad);

        AdRequest request = new AdRequest.Builder().build();
        adView.loadAd(request);

        ok = (Button) findViewById(R.id.ok);
        cancel = (Button) findViewById(R.id.cancel);
        reset = (ImageButton) findViewById(R.id.reset);
        ok.setOnClickListener(this);
        cancel.setOnClickListener(this);
        reset.setOnClickListener(this);

        iv = (ImageView) findViewById(R.id.image);
        iv.setBackgroundResource(R.anim.accel_anim);
        // The animation is taken from the background that was just set from R.anim.accel_anim, so
        // the order of these two lines matters.
        anim = (AnimationDrawable) iv.getBackground();

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        seekBar = (SeekBar) findViewById(R.id.seek_bar);
        // The threshold field and the bar both start from the saved value (default 6); the
        // listener is attached afterwards, so this setProgress does not reach it.
        seekBar.setProgress(progressChanged = pref.getInt("prefShakeMeter", 6));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Changes the live threshold without saving it; stopping the animation lets the
                // user watch for a fresh trigger at the new level.
                progressChanged = progress;
                anim.stop();
            }

            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Getting sensor service instance
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        //Keep Screen On
        if (pref.getBoolean("prefKeepScreenOn", true)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * After showing, a new ad is requested so the next resume or back press has one ready.
     */
    private void displayInterstitial() {
        // If Ads are loaded, show Interstitial else show nothing.
        if (interstitial != null && interstitial.isLoaded()) {
            interstitial.show();
            interstitial.loadAd(new AdRequest.Builder().build());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        displayInterstitial();

        // SENSOR_DELAY_NORMAL sets the delivery rate, and each event arriving after the first
        // second is filtered on its own.
        mSensorManager.registerListener(mSensorListener,
                mSensorManager
                        .getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_NORMAL);
        // The filter is reset on every resume, so values left from before a pause cannot trigger
        // the animation.
        mAccelCurrent = SensorManager.GRAVITY_EARTH;
        mAccelLast = SensorManager.GRAVITY_EARTH;
        mAccel = 0.00f;

    }

    @Override
    public void onPause() {
        super.onPause();
        mSensorManager.unregisterListener(mSensorListener);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back shows the interstitial and finishes with a slide transition, and the key is still
        // passed to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            displayInterstitial();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View view) {
        // Saves the threshold currently in use, including bar moves not yet saved; commit writes
        // synchronously.
        if (view == ok) {
            SharedPreferences.Editor editPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
            editPref.putInt("prefShakeMeter", progressChanged);
            editPref.commit();
            Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.saved), Toast.LENGTH_SHORT);
            toast.show();
        } else if (view == cancel) {
            finish();
        } else if (view == reset) {
            SharedPreferences.Editor editPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
            editPref.putInt("prefShakeMeter", 6);
            editPref.commit();
            // Setting the bar fires onProgressChanged when the value differs, which sets
            // progressChanged to 6 and stops the animation.
            seekBar.setProgress(6);
            Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.saved), Toast.LENGTH_SHORT);
            toast.show();
        }
    }
}
