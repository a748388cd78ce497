/*
 * Plays, one at a time, the recordings named in the "playlist" extra, each joined to the
 * "recordingPath" extra. recPos indexes both recList and filePaths. playRecs opens the file at
 * recPos, swaps in a new Music player and restarts mUpdateTimeTask, which every 100 ms refreshes
 * the seek bar and time labels and moves recPos on when a recording ends. The previous and next
 * buttons wrap around the list, and the loop preference decides whether playback restarts from the
 * first recording after the last. onCreate reads the preferences and builds the paths before the
 * first playRecs, since both are needed there.
 */
package com.belrevex.magiccallrecorderfree;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class MiniPlayer extends Activity
implements OnClickListener, SeekBar.OnSeekBarChangeListener{

	ImageButton play, next, previous;
	Music music;
	ArrayList<String> recList;
	ArrayList<String> filePaths;
	/**
	 * Index of the current recording in recList and filePaths, kept in 0 to size-1 by the wrap
	 * rules.
	 */
	int recPos;
	private boolean loop;
	/**
	 * True after the list ended with looping off; the play button then starts over through
	 * playRecs instead of resuming.
	 */
	private boolean stopped;
	String audioFilePath;
	Resources resources;
	private TextView playing, recInfo,songCurrentDurationLabel, songTotalDurationLabel;
	private SeekBar songProgressBar;
	private Handler mHandler = new Handler();
	private Utilities utils;
	/**
	 * Last values read from the player, in milliseconds, kept between ticks of the update task.
	 */
	long totalDuration;
	long currentDuration;
	
	//ad
		private InterstitialAd interstitial;
	    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //remove title
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.mini_player);
        
        // Create the interstitial.
        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

        // Create ad request.
        AdRequest adRequest2 = new AdRequest.Builder().build();

        // Begin loading your interstitial.
        interstitial.loadAd(adRequest2);
        
        // Look up the AdView as a resource and load a request.
	    AdView adView = (AdView) this.findViewById(R.id.ad);
	    AdRequest adRequest = new AdRequest.Builder().build();
	    adView.loadAd(adRequest);
				
		resources = getResources();
		filePaths = new ArrayList<String>();
		stopped = false;
		recPos = 0;
		
		playing = (TextView) findViewById(R.id.playing);
		recInfo = (TextView) findViewById(R.id.rec_info);
		play = (ImageButton) findViewById(R.id.play);
        previous = (ImageButton) findViewById(R.id.previous);
        next = (ImageButton) findViewById(R.id.next);
        songCurrentDurationLabel = (TextView) findViewById(R.id.songCurrentDurationLabel);
        songTotalDurationLabel = (TextView) findViewById(R.id.songTotalDurationLabel);
        songProgressBar = (SeekBar) findViewById(R.id.songProgressBar);
        
        utils = new Utilities();
        

        // Listeners
        songProgressBar.setOnSeekBarChangeListener(this);
        play.setOnClickListener(this);
        previous.setOnClickListener(this);
        next.setOnClickListener(this);
        
        readPreferencesAndSet();
		getFilePaths();
		playRecs();
	}
	
	private void getFilePaths() 
	{
		Intent in = getIntent();
		if(in.hasExtra("playlist")) {
			recList = in.getStringArrayListExtra("playlist");
			for(int i=0;i<recList.size();i++) 
			{
				// Paths are added in playlist order, so filePaths.get(i) is the file for
				// recList.get(i).
				filePaths.add(in.getStringExtra("recordingPath") + "/" + recList.get(i));
			}
		}
	}
	
	
	private void playRecs() 
	{
		try {
			FileInputStream fis = new FileInputStream(new File(filePaths.get(recPos)));
			FileDescriptor fileDescriptor = fis.getFD();
			Music played = music;
			music = new Music(fileDescriptor);
			// The stream is closed right after Music is built from its descriptor.
			fis.close();
			// The player of the recording played before is released once this one is ready.
			if(played!=null) {
				played.mediaPlayer.release();
			}
			music.play();
			songProgressBar.setProgress(0);
			// Resetting progress to 0 keeps the update task from taking the previous recording's
			// full bar as the end of this one.
			updateProgressBar();
			
			// Player looping is used only for a one-recording list; longer lists loop through the
			// update task wrapping recPos to 0.
			if(loop) {
				if(recList.size() == 1) {
					music.setLooping(true);
				}
				
			}
			play.setImageResource(R.drawable.lil_pause);
			// For example, recPos 1 in a list of 5 shows the playing text, then 2, the of text and
			// 5.
			playing.setText(resources.getString(R.string.playing) + " " + String.valueOf(recPos+1) + " " + resources.getString(R.string.of) + " " + String.valueOf(recList.size()));
			recInfo.setText(recList.get(recPos));
		} 
		catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(this, resources.getString(R.string.rec_unavailable), Toast.LENGTH_LONG).show();
		}
		
	}
	
	private void readPreferencesAndSet() {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		loop = sharedPrefs.getBoolean("prefPlayLoop", true);
		if(sharedPrefs.getBoolean("prefKeepScreenOn", true)) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		try {
			// Returning to the screen resumes a paused player.
			if(music!=null && !music.isPlaying()){
				music.play();
			}
		} catch (IllegalStateException e) {
			//mediaplayer is in invalid state
		}
	}

	@Override
	protected void onPause() 
	{
		super.onPause();
		try {
			if(music!=null && music.isPlaying()){
				music.pause();
				// The player is stopped and released only when the activity is finishing;
				// otherwise it stays paused for onResume.
				if(isFinishing()) {
					music.stop();
					music.mediaPlayer.release();
				}
				play.setImageResource(R.drawable.quick_play);
			}
		} catch (IllegalStateException e) {
			//mediaplayer is in invalid state
		}
	}

	@Override
	public void onClick(View v) {
		
		if(v==play) 
		{
			
			// While not stopped, the play button toggles between pausing and resuming the current
			// player.
			if(!stopped) {
				if(music!=null && music.isPlaying())	{
						try {
							music.pause();
						} catch (Exception e) {
							//when mediaplayer is in invalid state
						}	
					play.setImageResource(R.drawable.quick_play);
					updateProgressBar();
				}
				else if(music!=null && !music.isPlaying()) {
					play.setImageResource(R.drawable.lil_pause);
					if(music.mediaPlayer!=null && !music.isPlaying()) {
						try
						{
							music.play();
							if(loop) {
								if(recList.size() == 1) {
									music.setLooping(true);
									}
							}
						}
						catch(Exception e) {
							//when mediaplayer in invalid state
						}
					}
				}
			}
			else {
				// After the list has ended, play restarts from recPos, which the update task reset
				// to 0.
				playRecs();
				stopped = false;
			}
		}
		else if(v==previous) 
		{
			if(recPos>0) 
			{
				stopPlaying();
				recPos--;
				playRecs();
			}
			else {
				stopPlaying();
				// From the first recording, previous wraps to the last; for example, with 3
				// recordings recPos 0 becomes 2.
				recPos = recList.size()-1;
				playRecs();
			}
		}
		else if(v==next) 
		{
			if(recList.size()-1 > recPos) 
			{
				stopPlaying();
				recPos++;
				playRecs();
			}
			else {
				stopPlaying();
				// From the last recording, next wraps to the first.
				recPos = 0;
				playRecs();
			}
		}
	}
	
	public void updateProgressBar(){
		// One update task at a time: a task still scheduled is replaced, not joined by a second.
		mHandler.removeCallbacks(mUpdateTimeTask);
		mHandler.postDelayed(mUpdateTimeTask, 100);
	}

	/**
	 * Updates the progress bar and time labels every 100 ms and
	 * moves on to the next recording when the current one ends.
	 * */
	private Runnable mUpdateTimeTask = new Runnable() {
		public void run() {
			try {
				totalDuration = music.mediaPlayer.getDuration();
				currentDuration = music.mediaPlayer.getCurrentPosition();
			} 
			catch (IllegalStateException e) {
				//when mediaplayer is in invalid state
			}

			// A recording counts as ended when the bar is at its maximum or when its duration is
			// under 1000 ms, so one shorter than a second is treated as ended at the first tick.
			if (songProgressBar.getProgress() == songProgressBar.getMax() || (music!=null && totalDuration<1000)) { 
				// Without looping, the last recording ends the list: stopped is set, recPos
				// returns to 0, and returning without reposting ends the updates.
				if(!loop) 
				{
					if(recList.size()-1 > recPos) 
					{
						stopPlaying();
						recPos++;
						playRecs();
						return;
					}
					else {
						stopPlaying();
						stopped = true;
						recPos = 0;
						play.setImageResource(R.drawable.quick_play);
						return;
					}
				}
				else {
					if(recList.size()-1 > recPos) 
					{
						stopPlaying();
						recPos++;
						playRecs();
						return;
					}
					else if(!(recList.size()-1 > recPos) && recList.size()>1) 
					{
						stopPlaying();
						recPos = 0;
						playRecs();
						return;
					}
				}
			}

			// Displaying Total Duration time
			songTotalDurationLabel.setText(""+ utils.milliSecondsToTimer(totalDuration));
			// Displaying time completed playing
			songCurrentDurationLabel.setText(""+ utils.milliSecondsToTimer(currentDuration));

			// Updating progress bar
			int progress = utils.getProgressPercentage(currentDuration, totalDuration);
			songProgressBar.setProgress(progress);
			// Running this thread after 100 milliseconds
			mHandler.postDelayed(this, 100);
		}
	};

	/**
	 * Left empty because seeking happens only when the touch ends.
	 */
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {

	}


	public void onStartTrackingTouch(SeekBar seekBar) {
		// remove message Handler from updating progress bar
		mHandler.removeCallbacks(mUpdateTimeTask);
	}


	public void onStopTrackingTouch(SeekBar seekBar) 
	{
		mHandler.removeCallbacks(mUpdateTimeTask);
		// The bar value is turned back into milliseconds of this recording before seeking; updates
		// stay off while the thumb is dragged.
		int totalDuration = music.mediaPlayer.getDuration();
		int currentPosition = utils.progressToTimer(seekBar.getProgress(), totalDuration);
		// forward or backward to certain seconds
		music.mediaPlayer.seekTo(currentPosition);
		// update timer progress again
		updateProgressBar();
	}
	
	/**
	 * Stops the update task and clears the bar and labels so the next recording starts from 0:00;
	 * callers follow it with a recPos change and playRecs.
	 */
	private void stopPlaying() 
	{
		try {
			if(music!=null) {
				// Only a playing player is reset; a paused one is left as is, and playRecs then
				// replaces and releases it.
				if(music.mediaPlayer!=null && music.mediaPlayer.isPlaying()){
					mHandler.removeCallbacks(mUpdateTimeTask);
					songProgressBar.setProgress(0);
					songTotalDurationLabel.setText("0:00");
					songCurrentDurationLabel.setText("0:00");
					play.setImageResource(R.drawable.quick_play);
					music.pause();
					if(isFinishing()) {
						music.stop();
						music.mediaPlayer.release();
					}
				}
			}
		} catch (Exception e) {
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Back only pauses the player (isFinishing is still false there), so it is released here.
		if(music!=null) {
			music.mediaPlayer.release();
		}
	}

	//back key shows the interstitial and pauses playback
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
        	
    		// The interstitial shows only if it has finished loading; otherwise back just pauses.
    		if (interstitial != null && interstitial.isLoaded()) {
                interstitial.show(); 
            }
        	
    		try {
    		mHandler.removeCallbacks(mUpdateTimeTask);
    		if(music.mediaPlayer!=null && music.isPlaying()) {
				music.pause();
				if(isFinishing()) {
					music.stop();
					music.mediaPlayer.release();
				}
			}
    		} catch(Exception e) {}
		}
    	// Passing the key on lets the base class handle back and close the screen.
    	return super.onKeyDown(keyCode, event);
    }
    
	
}
