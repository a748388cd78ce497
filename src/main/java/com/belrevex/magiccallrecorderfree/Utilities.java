package com.belrevex.magiccallrecorderfree;

/**
 * Time and progress conversions shared by the players' seek bars and duration labels.
 */
public class Utilities {

	/**
	 * Turns milliseconds into the players' timer text: "m:ss", or "h:mm:ss" from one hour on.
	 */
	public String milliSecondsToTimer(long milliseconds) {
		// 3,725,000 ms is 1 h, 2 min, 5 s, giving "1:02:05"; 65,000 ms gives "1:05".
		int hours = (int) (milliseconds / (1000 * 60 * 60));
		// The remainder stays below one hour (3,600,000 ms), so the int cast cannot overflow.
		int minutes = (int) (milliseconds % (1000 * 60 * 60)) / (1000 * 60);
		int seconds = (int) ((milliseconds % (1000 * 60 * 60)) % (1000 * 60) / 1000);
		String secondsString = (seconds < 10 ? "0" : "") + seconds;
		if (hours > 0) {
			return hours + ":" + (minutes < 10 ? "0" : "") + minutes + ":" + secondsString;
		}
		return minutes + ":" + secondsString;
	}

	/**
	 * Whole seconds only: 4,900 ms of 10,000 ms gives 4 / 10, i.e. 40. A total below 1000 ms
	 * divides by zero seconds.
	 */
	public int getProgressPercentage(long currentDuration, long totalDuration){
		Double percentage = (double) 0;

		long currentSeconds = (int) (currentDuration / 1000);
		// A total of 0 s gives no exception in double arithmetic: 0/0 is NaN, so 0, and more over
		// 0 is infinity, so Integer.MAX_VALUE.
		long totalSeconds = (int) (totalDuration / 1000);

		// calculating percentage
		percentage =(((double)currentSeconds)/totalSeconds)*100;

		// return percentage
		return percentage.intValue();
	}

	/**
	 * Function to change progress to timer
	 * @param progress - progress in percent
	 * @param totalDuration - total duration in milliseconds
	 * returns current duration by converting seeks
	 * */
	public int progressToTimer(int progress, int totalDuration) {
		int currentDuration = 0;
		// Drops milliseconds before scaling, e.g. 50% of 9,800 ms becomes 50% of 9 s, returned as
		// 4,000 ms.
		totalDuration = totalDuration / 1000;
		// Dividing as double keeps the fraction: int division would make any progress below 100
		// zero.
		currentDuration = (int) (((double)progress / 100) * totalDuration);

		// return current duration in milliseconds
		return currentDuration * 1000;
	}

}
