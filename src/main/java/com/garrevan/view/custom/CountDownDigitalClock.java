/*
 * Counts down to a deadline and shows the remaining time as zero-padded HH:mm:ss text, refreshed
 * once per second. Attaching to a window creates the Handler and the ticker Runnable and registers
 * a settings observer. start() posts the first tick, and each tick schedules the next one on the
 * next whole uptime second until the deadline is reached or the view detaches. Separately, a 12-
 * or 24-hour pattern is chosen at construction and chosen again whenever a system setting changes.
 */
package com.garrevan.view.custom;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Calendar;

/**
 * Counts down to a deadline and shows the remaining time as HH:mm:ss.
 */

public class CountDownDigitalClock extends TextView {
	
	private final static String m12 = "h:mm aa";
	private final static String m24 = "k:mm";
	
	Calendar mCalendar;
	
	private Runnable mTicker;
	private Handler mHandler;

	/**
	 * Checked at the top of each tick; once true, a pending tick returns without scheduling
	 * another, so the loop ends.
	 */
	private boolean mTickerStopped = false;

	String mFormat;
	
	/**
	 * Deadline in epoch milliseconds, compared against System.currentTimeMillis(); it stays 0
	 * until setDeadtime is called, so a tick before then ends the countdown at once.
	 */
	private long mDeadtime;
	private DeadtimeListener mDeadtimeLister;
	private FormatChangeObserver mFormatChangeObserver;
	
	public CountDownDigitalClock(Context context) {
		super(context);
		initClock(context);
	}
	
	public CountDownDigitalClock(Context context, AttributeSet attrs) {
		super(context, attrs);
		initClock(context);
	}

	private void initClock(Context context) {
		if (mCalendar == null) {
			mCalendar = Calendar.getInstance();
		}
		
		mFormatChangeObserver = new FormatChangeObserver();

		setFormat();
	}
	
	public interface DeadtimeListener {
		/** Called when the time is end. */
		public void onTimeEnd();
	}
	
	@Override
	protected void onAttachedToWindow() {
		mTickerStopped = false;
		super.onAttachedToWindow();
		// Observes every system setting (descendants included), so any change re-runs setFormat.
		getContext().getContentResolver().registerContentObserver(
		        Settings.System.CONTENT_URI, true, mFormatChangeObserver);
		mHandler = new Handler();

		/**
		 * requests a tick on the next hard-second boundary
		 */
		mTicker = new Runnable() {
			public void run() {
				if (mTickerStopped) return;
				long currentTime = System.currentTimeMillis();
				// At or past the deadline the listener fires and no further tick is scheduled.
				if (currentTime >= mDeadtime) {
					if (mDeadtimeLister != null) mDeadtimeLister.onTimeEnd();
					return;
				}
				long time = mDeadtime - currentTime;
				if (time <= 0) {
					return;
				}
				int dhour = getDeadHour(time);
				int dminute = getDeadMinute(time);
				int dmills = getDeadMills(time);
				String txet = "";
				txet += (dhour < 10 ? "0" + dhour : "" + dhour) + ":";
				txet += (dminute < 10 ? "0" + dminute : "" + dminute) + ":";
				txet += (dmills < 10 ? "0" + dmills : "" + dmills);
				CountDownDigitalClock.this.setText(txet);
				CountDownDigitalClock.this.invalidate();
				long now = SystemClock.uptimeMillis();
				// Aligns to the next whole second, e.g. now = 12,345 gives 12,345 + 655 = 13,000;
				// an exact boundary such as 13,000 gives 14,000.
				long next = now + (1000 - now % 1000);
				mHandler.postAtTime(mTicker, next);
			}
		};
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		getContext().getContentResolver().unregisterContentObserver(mFormatChangeObserver);
		// Leaves any already posted tick in the queue; the flag makes it return without
		// rescheduling.
		mTickerStopped = true;
	}
	
	/**
	 * Sets the deadline, in epoch milliseconds, to count down to.
	 */
	public void setDeadtime(long deadtime) {
		this.mDeadtime = deadtime;
	}
	
	/**
	 * Sets a listener to receive a callback when the time is end.
	 */
	public void setDeadtimeListener(DeadtimeListener listener) {
		this.mDeadtimeLister = listener;
	}
	
	/**
	 * Start timing down, once the view is attached to its window.
	 * 
	 */
	public void start() {
		post(new Runnable() {
			public void run() {
				mTicker.run();
			}
		});
	}
	
	private int getDeadHour(long time) {
		// Hours wrap every 24 hours; e.g. 3,723,000 ms gives 3,723,000 / 3,600,000 = 1, so it is
		// shown as 01:02:03.
		long dSecond = time % (24 * 3600 * 1000);
		int hour = (int) dSecond / (3600 * 1000);
		return hour;
	}
	
	private int getDeadMinute(long time) {
		long dSecond = time % (24 * 3600 * 1000);
		int minute = (int) dSecond % (3600 * 1000) / (60 * 1000);
		return minute;
	}
	
	private int getDeadMills(long time) {
		long dSecond = time % (24 * 3600 * 1000);
		// Despite the name, returns whole seconds: the remainder within the minute, divided by
		// 1000.
		int mils = (int) dSecond % (3600 * 1000) % (60 * 1000) / 1000;
		return mils;
	}
	
	private boolean get24HourMode() {
		return DateFormat.is24HourFormat(getContext());
	}

	private void setFormat() {
        if (get24HourMode()) {
            mFormat = m24;
        } else {
            mFormat = m12;
        }
    }

	private class FormatChangeObserver extends ContentObserver {
        public FormatChangeObserver() {
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange) {
            setFormat();
        }
    }

}
