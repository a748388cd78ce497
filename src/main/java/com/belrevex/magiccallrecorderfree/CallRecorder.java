/*
 * Records a phone call to a file with MediaRecorder, then renames, filters and optionally
 * publishes the result. A caller invokes startRecording when a call begins and stopRecording on
 * the same instance when it ends. Between the two calls the fields carry the recorder, the temp
 * file, the start time and the phone's earlier audio state. startRecording resolves the folder,
 * loads preferences, adjusts speaker and volume and starts recording, falling back to the
 * microphone if the chosen source fails. stopRecording restores audio, renames the file to include
 * the duration, discards files under 2 KB, and may start uploads, a notification and a MediaStore
 * entry.
 */
package com.belrevex.magiccallrecorderfree;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.format.DateFormat;

import java.io.File;
import java.io.IOException;
import java.util.Date;

@SuppressLint("SdCardPath")
public class CallRecorder {
	/**
	 * Static like the two flags below, so the notification state is shared by every CallRecorder
	 * in the process.
	 */
	static NotificationManager mNManager;
	AudioManager audioManager;
	Notification msg;
	/**
	 * True means no "recording" notification is showing; it becomes false once that notification
	 * is shown and true again when it is cancelled.
	 */
	static boolean notiStartedStatus = true;
	/**
	 * True means no "saved" notification is showing; it becomes false after the completed
	 * notification and true when startRecording cancels it.
	 */
	static boolean notiCompletedStatus = true;
	static final int NOTIFY_ID = 1100;

	/**
	 * Call volume saved before it is forced to maximum; -1 means nothing was saved, so
	 * stopRecording skips restoring it.
	 */
	int deviceCallVol = -1;
	String localRecPath;
	boolean insertIntoMedia;
	boolean autoSave;
	boolean wifiOnly;
	boolean autoSaveDrive;
	boolean wifiOnlyDrive;
	boolean shouldVibrate = true;
	boolean increaseVolume = true;
	boolean speakerOn;
	boolean notification;
	boolean isRecording = false;

	/**
	 * Preference code for the recorder source: "0" mic, "1" voice call, "2" uplink, "3" downlink,
	 * "4" voice communication; any other value sets no source.
	 */
	String audioSource = "1";

	String fileFormat = ".3gp";
	String filetype = "0";
	String encodingType = "2";
	/**
	 * Recording folder; set by getExternal, then replaced by the saved "prefChosenDir" when that
	 * key exists.
	 */
	String storeLoc = "";
	String number;

	File path;
	File audioFile;
	/**
	 * The renamed final file, set in stopRecording and read by the upload services and the
	 * MediaStore insert.
	 */
	File to;

	Date startTime;
	CharSequence formattedStartTime;

	/**
	 * Joins every mount string from getExternalMounts and uses the result as the base unless it is
	 * empty, has no "/" or contains "]". In those cases, and on any exception, primary external
	 * storage is used instead. localRecPath is appended either way, so it must be set before this
	 * runs.
	 */
	private void getExternal(Context context) {
		try {
			StringBuilder fol = new StringBuilder();
			for (String s : CallRecordingsActivity.getExternalMounts()) {
				fol.append(s);
			}
			String localStorageDirectory = fol.toString();
			// see if phone has an sd card
			if (localStorageDirectory.equals("")
					|| !localStorageDirectory.contains("/")
					|| localStorageDirectory.contains("]")) {
				storeLoc = Environment.getExternalStorageDirectory()
						.getAbsolutePath() + localRecPath;
			} else {
				storeLoc = localStorageDirectory + localRecPath;
			}
		} catch (Exception e) {
			// Something went wrong but we need to handle the error gracefully,
			// so use default storage.
			storeLoc = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + localRecPath;
		}
	}

	/**
	 * Prefix passed to File.createTempFile; the temp file keeps this name plus random digits until
	 * stopRecording renames it.
	 */
	String tempFileName = "";
	String finalFileName = "";
	String contactName = "";

	MediaRecorder recorder;
	/**
	 * Wall-clock milliseconds at recording start; stopRecording subtracts this to get the
	 * duration.
	 */
	Long startTimeInMilli;
	Long recordingDuration;

	/**
	 * Order matters: localRecPath must be set before getExternal, and loadUserSettings runs after
	 * it so a saved "prefChosenDir" overrides the computed default. If a recording is already
	 * running, only the audio and folder setup runs and the recorder is left alone.
	 */
	@SuppressLint("NewApi")
	public void startRecording(String number, Date startTime, Context context,
			String callType) {
		// On KitKat and later, recordings go under this app's own Android/data folder on external
		// storage.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
			localRecPath = "/Android/data/"+context.getPackageName()+context.getResources().getString(R.string.local_rec_path_huh);
		}else{	
			localRecPath = context.getResources().getString(R.string.local_rec_path_huh);
		}
		getExternal(context);
		loadUserSettings(context);
		// Apply the user's vibrate, speaker and volume settings
		try {
			// The audio manager is fetched only when speaker or volume will change; stopRecording
			// checks it for null before restoring.
			if (speakerOn | increaseVolume)
				audioManager = (AudioManager) context
						.getSystemService(Context.AUDIO_SERVICE);
			if (shouldVibrate) {
				Vibrator v = (Vibrator) context
						.getSystemService(Context.VIBRATOR_SERVICE);
				v.vibrate(150);
			}
			if (speakerOn)
				audioManager.setSpeakerphoneOn(true);
			if (increaseVolume) {
				// Remember the current call volume so stopRecording can put it back after the
				// maximum is forced.
				deviceCallVol = audioManager
						.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
				audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
						audioManager
								.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL),
						0);
			}
		} catch (Exception e) {
		}

		// Create Recording Started Notification
		if (notification) {
			mNManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// This object is reused by showNotification, so showNotification needs startRecording
			// to have run with notifications enabled.
			msg = new Notification(R.drawable.rec_noti, "", System
					.currentTimeMillis());
		}
		
		path = new File(storeLoc);

           // mkdirs also creates missing parent folders; mkdir creates only the last one.
           if (!path.exists()) {          	
                       if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
               			{
               				path.mkdirs();
               			}else{
               			path.mkdir();
               			}
                
            }
        
		// MediaRecorder needs source, output format, encoder, output file, then prepare and start,
		// in that order; the blocks below follow it.
		if (!isRecording) {
			recorder = new MediaRecorder();
			this.number = number;
			this.startTime = startTime;
			this.startTimeInMilli = System.currentTimeMillis();
			// Setup MediaRecorder
			if (audioSource.equals("0"))// DEFAULT
				recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			else if (audioSource.equals("1"))// VOICECALL
				recorder.setAudioSource(MediaRecorder.AudioSource.VOICE_CALL);
			else if (audioSource.equals("2"))// VOICEUPLINK
				recorder.setAudioSource(MediaRecorder.AudioSource.VOICE_UPLINK);
			else if (audioSource.equals("3"))// VOICEDOWNLINK
				recorder.setAudioSource(MediaRecorder.AudioSource.VOICE_DOWNLINK);
			else if (audioSource.equals("4"))// VOICECOMMUNICATION
				recorder.setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION);
			
			// fileFormat follows the container so the temp and final names get a matching
			// extension; an unknown code sets no format and leaves fileFormat unchanged.
			if (filetype.equals("0")) {
				recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
				fileFormat = ".3gp";
			} else if (filetype.equals("1")) {
				recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
				fileFormat = ".mp4";
			} else if (filetype.equals("2")) {
				recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
				fileFormat = ".amr";
			}
			// If the chosen encoder is refused, AMR_NB is tried; if that also fails, no encoder is
			// set explicitly.
			try {
			if (encodingType.equals("0"))
				recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			else if (encodingType.equals("1"))
				recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_WB);
			else if (encodingType.equals("2"))
				recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			}catch (Exception e) {
				try {
				recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
				}catch (IllegalStateException ile) {
					//Do nothing
				}
			}
			// Bit rate and sample rate, help on the quality of audio
			try {
				// Devices that reject these values throw; the error is ignored and the recorder
				// keeps its defaults.
				recorder.setAudioEncodingBitRate(320000); 
				recorder.setAudioSamplingRate(44100);
			}catch (Exception e) {
			}

			String with = getContactName(number, context);
			
			/*
			 * Derive the timestamp from the call's start time, at the start
			 * of the recording rather than when the call ends.
			 */
			formattedStartTime = DateFormat.format("dd-MM-yyyy hh:mm:aa",
					startTime);
			// Colons are replaced so the time fits in a file name, e.g. "09:41:PM" becomes
			// "09-41-PM".
			formattedStartTime = formattedStartTime.toString().replaceAll(":",
					"-");
			
			// The prefix already ends with the extension, and createTempFile appends random digits
			// and the extension again.
			tempFileName = callType + " " + context.getResources().getString(R.string.with) + " "+ with + context.getResources().getString(R.string.time_stamp) + formattedStartTime + fileFormat;
			
			// If the temp file can't be created in the chosen location,
			// fall back to the default external storage location.
                try {
					audioFile = File.createTempFile(tempFileName,
							fileFormat, path);
				} catch (IOException e) {
					// Retries on primary external storage and, if that works, saves the folder in
					// "prefChosenDir" and "prefSavedDir" so later recordings go there directly.
					storeLoc = Environment.getExternalStorageDirectory().getAbsolutePath() + localRecPath;
					
					path = new File(storeLoc);
		                     
		                     if (!path.exists()) {          	
		                                 if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		                         			{
		                         				path.mkdirs();
		                         			}else{
		                         			path.mkdir();
		                         			}
		                          
		                      }
					
					try {
						audioFile = File.createTempFile(tempFileName,
								fileFormat, path);
					} catch (IOException e1) {
						throw new RuntimeException(
								"Oops!, Couldn't create recording audio file", e);
					}
					// Save 'storeLoc' in the user preferences
					SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
					editor.putString("prefChosenDir", storeLoc);
					editor.putString("prefSavedDir", storeLoc);
					editor.putBoolean("prefInternalHidden", true);
					editor.commit();
					
				}
		
           // Covers a temp file that is not on disk after creation, using the same fallback and
           // preference update as the IOException path.
           if(!audioFile.exists()){
        	   // getExternal was able to return absolute path, but audio file not created 
        	   // we need to redo
        	   storeLoc = Environment.getExternalStorageDirectory().getAbsolutePath() + localRecPath;
					
					path = new File(storeLoc);
		                     
		                     if (!path.exists()) {          	
		                                 if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		                         			{
		                         				path.mkdirs();
		                         			}else{
		                         			path.mkdir();
		                         			}
		                          
		                      }
					
					try {
						audioFile = File.createTempFile(tempFileName,
								fileFormat, path);
					} catch (IOException e1) {
						throw new RuntimeException(
								"Hmmm!, Couldn't create recording audio file", e1);
					}
					// Save 'storeLoc' in the user preferences
					SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
					editor.putString("prefChosenDir", storeLoc);
					editor.putString("prefSavedDir", storeLoc);
					editor.putBoolean("prefInternalHidden", true);
					editor.commit();
					
           }

			recorder.setOutputFile(audioFile.getAbsolutePath());

			// prepare or start throw on devices that refuse the chosen source; the catch below
			// retries once with the microphone.
			try {
				recorder.prepare();
				recorder.start();
				isRecording = true;
				// A "saved" notification left from the previous call is cancelled before the
				// "recording" one is shown; the static flags keep either from being shown twice.
				if (notification) {
					if (notiCompletedStatus == false) {
						mNManager.cancel(NOTIFY_ID);
						notiCompletedStatus = true;
					}
					if (notiStartedStatus == true) {
						showNotification(callType, context, true, "");
						notiStartedStatus = false;
					}
				}
			} catch (Exception e) {
				// remove the failed temp file first...
				File tempFail = new File(audioFile.getAbsolutePath());
				
				//Attempt to delete it
				try {
				tempFail.delete();
				}catch (Exception delE) {
				}
				
				// The source is reset to "0" so later calls start with the microphone directly.
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(context);
				if (!audioSource.equals("0")) {
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("prefAudioSource", "0");
					editor.commit();
				}
				// Change to default
				recorder.release();
				// The failed recorder is released and a new one is configured with mic and 3GPP,
				// repeating the encoder and bit-rate fallbacks.
				recorder = new MediaRecorder();
				recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
				fileFormat = ".3gp";
				try {
					if (encodingType.equals("0"))
						recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
					else if (encodingType.equals("1"))
						recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_WB);
					else if (encodingType.equals("2"))
						recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
				}catch (Exception e1) {
					try {
						recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
					}catch (IllegalStateException ile1) {
						//Do nothing
					}
				}
				// Bit rate and sample rate, help on the quality of audio
				try {
					recorder.setAudioEncodingBitRate(320000); 
					recorder.setAudioSamplingRate(44100);
				}catch (Exception e1) {
				}
				try {
					// The new temp file goes in the same folder as the one just deleted.
					audioFile = File.createTempFile(tempFileName, fileFormat,
							path);
				} catch (IOException e1) {
					throw new RuntimeException(
							"Aaww!, Couldn't create recording audio file", e);
				}
				recorder.setOutputFile(audioFile.getAbsolutePath());
				// If this second start also fails, isRecording stays false and stopRecording does
				// nothing for this call.
				try {
					recorder.prepare();
					recorder.start();
					isRecording = true;
					if (notification) {
						if (notiCompletedStatus == false) {
							mNManager.cancel(NOTIFY_ID);
							notiCompletedStatus = true;
						}
						if (notiStartedStatus == true) {
							showNotification(callType, context, true, "");
							notiStartedStatus = false;
						}
					}
				} catch (Exception e2) {
					// Nothing records: free the recorder and remove the empty temp file.
					recorder.release();
					audioFile.delete();
				}
			}
		}
	}

	/**
	 * @param callType
	 *            - Should be a String. Just a way of marking if the call was
	 *            incoming or outgoing.
	 */
	public void stopRecording(String callType, Context context) {
		// Only acts after a successful start; otherwise no audio state is restored and no file is
		// handled.
		if (isRecording) {
			// stop() throws when no audio was captured; the small file is deleted below.
			try {
				recorder.stop();
			} catch (RuntimeException e) {
			}
			recorder.release();

			// Reset all defaults after stopping recording and release objects
			try {
				if (shouldVibrate) {
					Vibrator v = (Vibrator) context
							.getSystemService(Context.VIBRATOR_SERVICE);
					v.vibrate(150);
				}
				if (speakerOn && audioManager != null)
					audioManager.setSpeakerphoneOn(false);
				// deviceCallVol is -1 when increaseVolume was off at start or reading the volume
				// failed, so no restore happens then.
				if (increaseVolume && audioManager != null
						&& deviceCallVol != -1)
					audioManager.setStreamVolume(
							AudioManager.STREAM_VOICE_CALL, deviceCallVol, 0);
			} catch (Exception e) {
			}
			// Duration in milliseconds; e.g. 3725000 ms is formatted as "1hr,2 min 05 secs".
			recordingDuration = System.currentTimeMillis() - startTimeInMilli;

			String recDuration = millToHumanReadableDuration(recordingDuration);
			CharSequence formattedStartTime = DateFormat.format(
					"dd-MM-yyyy hh:mm:aa", startTime);
			formattedStartTime = formattedStartTime.toString().replaceAll(":",
					"-");
			// Looking the number up again also refreshes contactName for the "saved" notification.
			String with = getContactName(number, context);

			File from = new File(audioFile.getAbsolutePath());
			// Same layout as the temp prefix, with the duration inserted before the extension.
			finalFileName = callType + " " + context.getResources().getString(R.string.with) + " " + with
					+ context.getResources().getString(R.string.time_stamp) + formattedStartTime + context.getResources().getString(R.string.duration) + " "
					+ recDuration + fileFormat;
			to = new File(storeLoc, finalFileName);
			// Rename file to add more information to it
			try {
				// renameTo signals an ordinary failure through its return value; the catch runs
				// only when it throws, and then removes both files.
				from.renameTo(to);
			} catch (Exception e) {
				try {
					to.delete();
				} catch (Exception e1) {
				}
				try {
					from.delete();
				} catch (Exception e1) {
				}
			}
			// Delete any audio file under 2 KB. It is probably a fail
			
			try {
				// Integer division: 2047 bytes gives 1 and is deleted, 2048 gives 2 and is kept. A
				// target that was never created reports length 0 and also takes this branch.
				if ((to.length() / 1024L) <= 1) {
					to.delete();
					// Get rid of the busy notification if it isn't canceled already
					if (notification) {
						if (notiStartedStatus == false) {
							mNManager.cancel(NOTIFY_ID);
							notiStartedStatus = true;
						}
					}
				} else {
					// Finished recording, show user...
					if (notification) {
						if (notiStartedStatus == false) {
							mNManager.cancel(NOTIFY_ID);
							notiStartedStatus = true;
						}
						if (notiCompletedStatus == true) {
							// The text shows the contact name when getContactName found one,
							// otherwise the raw number.
							showNotification(callType, context, false,
									contactName.equals("") ? (" "
											+ context.getResources().getString(R.string.with) + " "
											+ number + " ") : (" "
											+ context.getResources().getString(R.string.with) + " "
											+ contactName + " "));
							notiCompletedStatus = false;
						}
					}
	
					//only allow auto save it when there is internet connection
					boolean netConnected = netConnected(context);
					if(netConnected){
						if (autoSave) {
							if (wifiOnly) {
								if (connectedToWifiOnly(context))
									try {
										startDropboxService(context);
									} catch (Exception e) {
									}
							} else {
								try {
									startDropboxService(context);
								} catch (Exception e) {
								}
							}
						}
						if (autoSaveDrive) {
							if (wifiOnlyDrive) {
								if (connectedToWifiOnly(context))
									startDriveService(context);
							} else {
								startDriveService(context);
							}
						}
					}
				}
			} catch (Exception e) {
			}
			// Cleared even when the file was discarded, so the instance can record again.
			isRecording = false;

			// The MediaStore row points at the renamed path, for a recording that was kept.
			if (insertIntoMedia && to.exists()) {
				// Insert into MediaStore.Audio.Media
				ContentValues values = new ContentValues();
				values.put(MediaStore.Audio.Media.TITLE, finalFileName);
				// DATE_ADDED is in seconds, hence the division.
				values.put(MediaStore.Audio.Media.DATE_ADDED,
						System.currentTimeMillis() / 1000);
				values.put(MediaStore.Audio.Media.DATA, to.getAbsolutePath());

				ContentResolver contentResolver = context.getContentResolver();
				contentResolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
						values);
			}
		}
	}
	/**
	 * Hands the final file's path to AutoSaveDropboxService; failures to start it are ignored.
	 */
	private void startDropboxService(Context context)
	{
		try {
			Intent svc = new Intent(context, AutoSaveDropboxService.class);
			svc.putExtra("filePath", to.getAbsolutePath());
			context.startService(svc);
			}catch (Exception e) {
			}
	}
	
	/**
	 * Passes the final name, path and extension to AutoSaveDriveService; failures to start it are
	 * ignored.
	 */
	private void startDriveService(Context context) {
		try {
		Intent svc = new Intent(context, AutoSaveDriveService.class);
		svc.putExtra("fileName", finalFileName);
		svc.putExtra("filePath", to.getAbsolutePath());
		svc.putExtra("fileFormat", fileFormat);
		context.startService(svc);
		}catch (Exception e) {
		}
	}

	/**
	 * True when there is an active network and it is connected.
	 */
	private boolean netConnected(Context context) {
		ConnectivityManager conMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
		if (activeNetwork != null && activeNetwork.isConnected())
			return true;
		else
			return false;
	}

	/**
	 * Splits milliseconds into hours, minutes and seconds, e.g. 45000 gives "45 sec". Hours appear
	 * only when nonzero, seconds are padded to two digits, and minutes appear only when nonzero.
	 */
	private String millToHumanReadableDuration(long millis) {
		String dur = "";
		int hour = (int) (millis / (1000 * 60 * 60));
		int min = (int) ((millis % (1000 * 60 * 60)) / (1000 * 60));
		int secs = (int) (((millis % (1000 * 60 * 60)) % (1000 * 60)) / 1000);

		if (hour > 0)
			dur += hour + "hr" + ",";
		String secsString;
		if (secs < 10)
			secsString = "0" + secs;
		else
			secsString = "" + secs;
		if (min == 0)
			dur += secsString + " sec";
		else
			dur += min + " min " + secsString + " secs";

		// Removes any '-' or ':' so neither character reaches the file name.
		dur = dur.replaceAll("-", "").replaceAll(":", "");
		return dur;
	}

	/**
	 * Returns "name-number" when the contact match has a phone number, otherwise the number as
	 * given. It also sets contactName, which stays empty when nothing matched.
	 */
	private String getContactName(String num, Context context) {
		String field = "";
		contactName = "";
		String[] projection = new String[] {
				ContactsContract.PhoneLookup.DISPLAY_NAME,
				ContactsContract.PhoneLookup.NUMBER,
				ContactsContract.PhoneLookup.HAS_PHONE_NUMBER };
		Uri contactUri = Uri.withAppendedPath(
				ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(num));
		Cursor cursor = (context.getContentResolver().query(contactUri,
				projection, null, null, null));
		if (cursor.moveToFirst()) {
			String hasPhone = cursor.getString(cursor
					.getColumnIndex(ContactsContract.PhoneLookup.HAS_PHONE_NUMBER));

			// HAS_PHONE_NUMBER is read as the string "1" or "0".
			if (hasPhone.equals("1")) {
				field = "-"
						+ cursor.getString(cursor
								.getColumnIndex(ContactsContract.PhoneLookup.NUMBER));
			} else {
				field = "";
			}
			contactName = cursor.getString(cursor
					.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
		}
		cursor.close();
		if (field.equals("")) {
			return num;
		}
		return contactName + field;
	}

	/**
	 * Defaults apply when a key is absent; storeLoc keeps the getExternal value when
	 * "prefChosenDir" is unset.
	 */
	private void loadUserSettings(Context context) {
		// Load preferences
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		notification = (prefs.getBoolean("prefNotifyUser", true));
		filetype = prefs.getString("prefFileType", "0");
		audioSource = prefs.getString("prefAudioSource", "0");
		insertIntoMedia = prefs.getBoolean("prefInsertIntoMediaStore", false);
		encodingType = prefs.getString("prefAudioQuality", "2");
		storeLoc = prefs.getString("prefChosenDir", storeLoc);
		autoSave = prefs.getBoolean("prefAutoSaveCloud", false);
		autoSaveDrive = prefs.getBoolean("prefAutoSaveCloudDrive",false);
		wifiOnly = prefs.getBoolean("prefWifiOnly", false);
		wifiOnlyDrive = prefs.getBoolean("prefWifiOnlyDrive",false);
		shouldVibrate = prefs.getBoolean("prefVibrate", true);
		speakerOn = prefs.getBoolean("prefSpeaker", false);
		increaseVolume = prefs.getBoolean("prefVolume", true);

	}

	/**
	 * True shows "recording", which opens CallRecordingsActivity; false shows "saved", which opens
	 * CallRecordingsPlayer on the final file. Both use NOTIFY_ID, so each replaces the other.
	 */
	public void showNotification(String callType, Context context,
			boolean startRecNoti, String with) {
		if (startRecNoti == true) {
			// start call recording notification
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
					new Intent(context, CallRecordingsActivity.class),
					PendingIntent.FLAG_CANCEL_CURRENT);
			// FLAG_AUTO_CANCEL removes the notification when it is tapped.
			msg.flags |= Notification.FLAG_AUTO_CANCEL;
			msg.setLatestEventInfo(context, callType + " "
					+ context.getResources().getString(R.string.lil_recording), context.getResources().getString(R.string.recording)
					+ " " + callType, contentIntent);
			mNManager.notify(NOTIFY_ID, msg);
		} else {
			// ending call recording notification
			Intent notificationIntent = new Intent(context,
					CallRecordingsPlayer.class);
			// Built from storeLoc and finalFileName, matching the path of the file renamed in
			// stopRecording.
			notificationIntent.putExtra("filePath", storeLoc + "/"
					+ finalFileName);
			notificationIntent.putExtra("file", finalFileName);
			notificationIntent
					.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
					notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			msg.flags |= Notification.FLAG_AUTO_CANCEL;
			msg.setLatestEventInfo(context, callType + " "
					+ context.getResources().getString(R.string.lil_recording)
					+ with + context.getResources().getString(R.string.lil_saved), context.getResources().getString(R.string.saved)
					+ " " + callType + " " + context.getResources().getString(R.string.lil_recording) + with, contentIntent);
			mNManager.notify(NOTIFY_ID, msg);
		}
	}

	/**
	 * Like netConnected, but the active network must also be of type Wi-Fi.
	 */
	private boolean connectedToWifiOnly(Context context) {
		ConnectivityManager conMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
		if (activeNetwork != null && activeNetwork.isConnected()
				&& activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
			return true;
		else
			return false;
	}

}
