package com.belrevex.magiccallrecorderfree;

import android.media.MediaPlayer;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * One recording's MediaPlayer, set up and prepared from the recording's file descriptor. Both
 * players also reach mediaPlayer directly for its duration, position and seeking.
 */
public class Music {

	public MediaPlayer mediaPlayer;

	public Music(FileDescriptor fileDescriptor) throws IOException {
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setDataSource(fileDescriptor);
		// prepare blocks until the recording is ready, so play() can start at once; an unreadable
		// source throws from here.
		mediaPlayer.prepare();
	}

	public void play() {
		mediaPlayer.start();
	}

	public void pause() {
		mediaPlayer.pause();
	}

	public void stop() {
		// After stop, the MediaPlayer must be prepared again before it can play.
		mediaPlayer.stop();
	}

	public boolean isPlaying() {
		return mediaPlayer.isPlaying();
	}

	public void setLooping(boolean looping) {
		mediaPlayer.setLooping(looping);
	}
}
