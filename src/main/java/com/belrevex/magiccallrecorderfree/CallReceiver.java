/*
 * Turns phone call events from PhoneCallReceiver into calls on one CallRecorder. A normal incoming
 * call starts recording when it is picked up and an outgoing call when it starts, and each end or
 * missed call stops recording with a label string. Shake variants defer the start: they register
 * an accelerometer listener, and recording begins only when a filtered acceleration passes the
 * "prefShakeMeter" threshold. The shake number, context, filter state and flags are fields shared
 * by the start hooks, the listener and the end hooks, so a shake start must come before its
 * listener can record, and an end or a missed call unregisters the listener.
 */
package com.belrevex.magiccallrecorderfree;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;

import java.util.Calendar;
import java.util.Date;

public class CallReceiver extends PhoneCallReceiver{
	/**
	 * Start and stop calls for a call both go to this single recorder instance.
	 */
	CallRecorder callRec;

	public CallReceiver()
	{
		this.callRec = new CallRecorder();
	}

	/**
	 * Nothing starts here; incoming recording begins in onIncomingCallPicked.
	 */
	@Override
	protected void onIncomingCallStarted(String number, Date start)
	{
	}

	@Override
	protected void onOutgoingCallStarted(String number, Date start, Context ctx)
	{
		try {
			this.callRec.startRecording(number, start, ctx, ctx.getResources().getString(R.string.outgoing_call));
		}catch (Exception e) {}
	}

	@Override
	protected void onIncomingCallEnded(String number, Date start, Date end, Context ctx)
	{
		try {
			this.callRec.stopRecording(ctx.getResources().getString(R.string.incoming_call), ctx);
		}catch(Exception e) {}
	}

	@Override
	protected void onIncomingCallPicked(String number, Date start, Context ctx)
	{
		try {
			this.callRec.startRecording(number, start, ctx, ctx.getResources().getString(R.string.incoming_call));
		}catch (Exception e) {}
	}

	@Override
	protected void onOutgoingCallEnded(String number, Date start, Date end, Context ctx)
	{
		try {
			this.callRec.stopRecording(ctx.getResources().getString(R.string.outgoing_call), ctx);
		}catch (Exception e ) {}
	}

	@Override
	protected void onMissedCall(String number, Date start, Context ctx)
	{
		// A missed call ends shake mode as any shake call's end does.
		if (mSensorManager != null) mSensorManager.unregisterListener(mSensorListener);
		try {
			this.callRec.stopRecording(ctx.getResources().getString(R.string.missed_call), ctx);
		}catch(Exception e) {}
	}
	
	private float mAccel; // acceleration apart from gravity
	private float mAccelCurrent; // current acceleration including gravity
	private float mAccelLast; // last acceleration including gravity
	private SensorManager mSensorManager;
	private String shakeNumber = "";
	private Context shakeContext;
	/**
	 * After a shake start only one of these is true. Each is cleared once a recording start
	 * returns without an exception, so further shakes in the same call start nothing.
	 */
	boolean canShakeIncoming, canShakeOutgoing;
	
	@Override
	protected void onShakeIncomingCallStarted(String number, Date start, Context ctx)
	{
		shakeNumber = number;
		shakeContext = ctx;
		mSensorManager = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
		mSensorManager.registerListener(mSensorListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
		// Filter state resets to resting gravity, so the first reading is compared against a still
		// device and not against values from an earlier call.
		mAccel = 0.00f;
		mAccelCurrent = SensorManager.GRAVITY_EARTH;
		mAccelLast = SensorManager.GRAVITY_EARTH;
		canShakeIncoming = true;
		canShakeOutgoing = false;
	}
	
	@Override
	protected void onShakeOutgoingCallStarted(String number, Date start, Context ctx)
	{
		shakeNumber = number;
		shakeContext = ctx;
		mSensorManager = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
		mSensorManager.registerListener(mSensorListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
		mAccel = 0.00f;
		mAccelCurrent = SensorManager.GRAVITY_EARTH;
		mAccelLast = SensorManager.GRAVITY_EARTH;
		canShakeOutgoing = true;
		canShakeIncoming = false;
	}
	
	/**
	 * Time of the first sensor event this receiver saw; it is set once and never reset.
	 */
	Calendar last;

	private final SensorEventListener mSensorListener = new SensorEventListener() {
		public void onSensorChanged(SensorEvent se) {
			// The first event only sets last. Later events are processed only once at least 1000
			// ms have passed since then.
			if (last != null)
			{
				Calendar now = Calendar.getInstance();
				now.setTime(new Date());
				long difference = now.getTimeInMillis() - last.getTimeInMillis();
				if (difference >= 1000)
				{
					float x = se.values[0];
					float y = se.values[1];
					float z = se.values[2];
					mAccelLast = mAccelCurrent;
					mAccelCurrent = (float) Math.sqrt(x*x + y*y + z*z);
					float delta = mAccelCurrent - mAccelLast;
					// At rest both magnitudes are near 9.81, so delta is about 0. If a reading
					// jumps to 17, delta is about 7.19, mAccel becomes about 7.19, and that passes
					// the default threshold of 6.
					mAccel = mAccel * 0.9f + delta; // perform low-cut filter
					
					int shakeMeter = 6;
					if (shakeContext != null)
					{
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(shakeContext);
						// The threshold is read from preferences on each processed event and falls
						// back to 6 without a context.
						shakeMeter = prefs.getInt("prefShakeMeter", 6);
					}

					if (mAccel > shakeMeter) {
						if (canShakeIncoming) {
							try {
								callRec.startRecording(shakeNumber, new Date(), shakeContext, shakeContext.getResources().getString(R.string.incoming_call));
								canShakeIncoming = false;
							}catch(Exception e){}
						} else if (canShakeOutgoing) {
							try {
								callRec.startRecording(shakeNumber, new Date(), shakeContext, shakeContext.getResources().getString(R.string.outgoing_call));
								canShakeOutgoing = false;
							}catch(Exception e) {}
						}
					}
				}
			} else {
				last = Calendar.getInstance();
			}
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};
	
	@Override
	protected void onShakeIncomingCallEnded(String number, Date start, Date end, Context ctx)
	{
		// The listener is registered again at the next shake call's start.
		if (mSensorManager != null) mSensorManager.unregisterListener(mSensorListener);
		try {
			this.callRec.stopRecording(ctx.getResources().getString(R.string.incoming_call), ctx);
		}catch(Exception e) {}
	}
	
	@Override
	protected void onShakeOutgoingCallEnded(String number, Date start, Date end, Context ctx)
	{
		// Stops listening for shakes, then stops recording with the outgoing label.
		if (mSensorManager != null) mSensorManager.unregisterListener(mSensorListener);
		try {
			this.callRec.stopRecording(ctx.getResources().getString(R.string.outgoing_call), ctx);
		}catch(Exception e) {}
	}
}
