package com.dorderex.sdk.android.code.util;

import android.os.CountDownTimer;

/**
 * 用于倒计时的Helper类
 * 
 */

public class CountdownHelper extends CountDownTimer {

	// Implements a count down timer of 1 second count intervals

	private static CountdownHelper instance;

	public CountdownHelper(long millisInFuture) {
		// Ticks come every 1000 ms. CountDownTimer may skip a tick if a callback runs longer than
		// that.
		super(millisInFuture, 1000);
	}

	@Override
	public void onTick(long millisUntilFinished) {
		// Either listener may be null; the event is then dropped.
		if (tickListener != null) {
			tickListener.onTick(millisUntilFinished);
		}
	}

	@Override
	public void onFinish() {
		if (finishListener != null) {
			finishListener.onFinish();
		}
	}

	// Used to call "finish" and "onTick" events
	public interface FinishListener {
		abstract public void onFinish();
	}

	public interface TickListener {
		abstract public void onTick(long millisUntilFinished);
	}

	// Finish and tick listeners
	private FinishListener finishListener;
	private TickListener tickListener;

	/*
	 * Used to call the method in the calling application once the countdown is
	 * completed
	 */
	public void setFinishListener(FinishListener listener) {
		finishListener = listener;
	}

	/*
	 * Used to call the method in the calling application once every second(1000
	 * msec)
	 */
	public void setTickListener(TickListener listener) {
		tickListener = listener;
	}

	/*
	 * Method to start a count down timer
	 */
	public static void start(long timeInMillis, FinishListener finishListener,
			TickListener tickListener) {
		// The timer is built here, so start must run on a thread with a Looper, and the callbacks
		// arrive on that thread. A new start only replaces the stored reference, so cancelTimer
		// reaches only the latest timer.
		instance = new CountdownHelper(timeInMillis);
		instance.setFinishListener(finishListener);
		instance.setTickListener(tickListener);

		instance.start();
	}

	/*
	 * Method to cancel an in-flight timer
	 */
	public static void cancelTimer() {
		if (instance != null) {
			instance.cancel();
			// Clearing the reference makes a second cancelTimer call do nothing.
			instance = null;
		}
	}
}
