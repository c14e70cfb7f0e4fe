/*
 * Shows and edits one stored timer whose id arrives in the launching intent. A start/stop button
 * adds to a count and a total duration, each finished run is appended to a per-timer record table,
 * and the screen shows the last begin, end and duration, redrawn once a second. onResume reloads
 * the timer through TimeRecordDbHelper and rebinds the views; onPause stops the refresh and
 * restores the music volume. Dialogs edit the auto-stop, alarm and vibration options and schedule
 * or cancel an alarm through AlarmReceiverHolder. When started with the service flag, the activity
 * stops a running timer and, for auto-stop timers, shows an alarm dialog that plays a sound and
 * vibrates for at most a minute.
 */
package com.calletor.tmgr.timerecordmgr;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * The in-memory timer timeRecord is changed first and then written through dataHelper.updateRecord
 * with an explicit list of column names, so a field changed without being named in that list is
 * not saved.
 */
public class SingleMgrActivity extends AppCompatActivity {    

	/**
	 * Set only by acquireWakeLock, which onCreate calls when the service flag is present;
	 * releaseWakeLock puts it back to null so later releases do nothing.
	 */
	PowerManager.WakeLock wl;

	/**
	 * Runs work on the main thread by message code: 512 saves the edited title and 513 opens the
	 * alarm dialog. Because only a weak reference is held, an activity that has been collected
	 * turns a queued message into a no-op.
	 */
	public static class MessageHandler extends Handler {
		private WeakReference<SingleMgrActivity> activityRef;

		private MessageHandler(SingleMgrActivity activity) {
			activityRef = new WeakReference<SingleMgrActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			SingleMgrActivity ref = activityRef.get();
			if (ref == null)
				return;

			// title editing finished
			if (msg.what == 512) {
				ref.saveTitle();
			}
			// timer was auto-stopped, show the alarm
			if (msg.what == 513) {
				ref.showAlarmDialog();
			}

			super.handleMessage(msg);
		}

	}
	
    /**
     * Bound to this activity when it is created; the title listener and refreshAll post to it so
     * their work runs after the current callback has returned.
     */
    public final MessageHandler handler = new MessageHandler(this);

	
	/**
	 * Generates the test records on a worker thread behind a progress dialog. The dialog is shown
	 * from the constructor, so the task has to be constructed on the main thread, as the test
	 * button's click listener does.
	 */
	private static class PatternGenerateTask extends AsyncTask<Void, Void, Boolean> {

		private WeakReference<SingleMgrActivity> activityRef;

		public PatternGenerateTask(SingleMgrActivity activity) {
			super();
			activityRef = new WeakReference<SingleMgrActivity>(activity);

			final SingleMgrActivity ref = activityRef.get();
			if (ref == null || ref.isFinishing()) {
				return;
			}
			// The dialog is stored on the activity so onPostExecute can dismiss it; if the
			// activity is gone or finishing, no dialog is shown.
			ref.progressDialog = ProgressDialog.show(ref, "", "Start generate test patterns...", true);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			final SingleMgrActivity ref = activityRef.get();
			if (ref == null || ref.isFinishing()) {
				return false;
			}

			// Runs every generator in turn; each record goes through insertRecord, which opens and
			// closes the database helpers once per record.
			ref.generateTestRecords();

			return true;
		}

		@Override
		protected void onPostExecute(Boolean succ) {
			final SingleMgrActivity ref = activityRef.get();
			if (ref == null || ref.isFinishing()) {
				return;
			}
			// Reached only while the activity is alive and not finishing, the same condition under
			// which the constructor created the dialog.
			ref.progressDialog.dismiss();
		}
	}

	/**
	 * Repeats the alarm vibration: 30 steps of 2 seconds, vibrating on the even steps, so 15
	 * two-second pulses spread over about 60 seconds, the same span after which stopAlarmTask ends
	 * the alarm.
	 */
	private static class VibrateTask extends AsyncTask<Void, Void, Boolean> {

		/**
		 * Set by stopVibration or when the task ends; the loop checks it once per step, so a stop
		 * takes effect at the next 2-second boundary and a pattern already given to the vibrator
		 * plays out.
		 */
		boolean stopRequested = false;

		private WeakReference<SingleMgrActivity> activityRef;

		/**
		 * Strength from 0 to 1 passed to buildPattern; the alarm dialog gets it by dividing the
		 * saved percentage by 100.
		 */
		float strength;

		public VibrateTask(SingleMgrActivity activity, float strength) {
			super();
			activityRef = new WeakReference<SingleMgrActivity>(activity);
			this.strength = strength;
		}

		public void stopVibration() {
			stopRequested = true;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			final SingleMgrActivity ref = activityRef.get();
			if (ref == null || ref.isFinishing()) {
				return false;
			}

			for (int i = 0; i < 30; i++) {
				if (stopRequested) {
					return true;
				}
				if (i % 2 == 0) {
					if (ref.vibrator != null && ref.vibrator.hasVibrator()) {
						// Repeat index -1 plays the pattern once. The 2000 ms pattern overlaps
						// this step's sleep, and the odd step that follows is a 2-second pause.
						ref.vibrator.vibrate(ref.buildPattern(strength, 2000), -1);
					}
				}
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					// An interrupt ends the loop early and reports the task as completed.
					e.printStackTrace();
					return true;
				}
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean suc) {
			stopRequested = true;
		}
	}

	/**
	 * Read once; the background code compares it with JELLY_BEAN to choose between
	 * setBackgroundDrawable and setBackground, which exists only from that API level.
	 */
	final int sdkVersion = Build.VERSION.SDK_INT;
	
	Button btnTest;
	Typeface digitTypeface;
	TextView tvTotCounts;
	TextView tvTotHhmmss;
	TextView tvBeginTime;
	TextView tvEndTime;
	TextView tvDurationTime;
	Button btnModify;
	Button btnPlusOne;
	Button btnLockerPlus;
	Button btnReset;
	Button btnSettings;
	TextView tvAutoStopAt;
	
    private SoundPool soundPool;

    /**
     * Maps the keys "plus" and "minus" to the sample ids returned by soundPool.load in onCreate;
     * toggleRecord looks them up to play a click.
     */
    private HashMap<String, Integer> soundIds = new HashMap<String, Integer>();
    
    Vibrator vibrator;
    
    private AudioManager getAudioManager() {
    	return (AudioManager)this.getSystemService(AUDIO_SERVICE);
    }
    
    /**
     * The dim screen lock with ACQUIRE_CAUSES_WAKEUP turns the screen on when acquired, and the
     * window flags let the activity appear over the lock screen and dismiss the keyguard, so a
     * service-started alarm is visible on a locked device.
     */
    private void acquireWakeLock() {
    	PowerManager pManager = (PowerManager)this.getSystemService(POWER_SERVICE);
    	wl = pManager.newWakeLock(
    			PowerManager.SCREEN_DIM_WAKE_LOCK
    			| PowerManager.ACQUIRE_CAUSES_WAKEUP
    			, "TmgrTimeRecordMgr:MyWakeLockTag");
    	// Acquired without a timeout, so it is held until releaseWakeLock runs: when the alarm
    	// dialog is dismissed, after the 60-second stopAlarmTask, in refreshAll for timers without
    	// auto-stop, or in onDestroy.
    	wl.acquire();
    	
    	Window window = this.getWindow();
    	window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
    			| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
    			);
    }
    
    /**
     * Calls after the first do nothing, because wl is cleared once released.
     */
    private void releaseWakeLock() {
    	if (wl != null) {
    		wl.release();
    		wl = null;
    	}
    }
    
	/**
	 * Looks up the layout's views once, from onCreate. The three buttons bound at the end read
	 * timeRecord only when clicked, which matters because timeRecord is loaded later, in
	 * refreshAll from onResume.
	 */
	private void bindViews() {
		llRoot = (LinearLayout)findViewById(R.id.ll_root);
		llTitlebar = (LinearLayout)findViewById(R.id.ll_titlebar);
		btnEditTitle = (Button)findViewById(R.id.btn_edit_title);
		btnColorCircle = (Button)findViewById(R.id.btn_color_circle);
		etTitle = (EditTextWithBackKey)findViewById(R.id.et_title);
		btnPopupMenu = (Button)findViewById(R.id.row_popupMenu);
		btnReset = (Button)findViewById(R.id.btn_reset);
		btnTest = (Button)findViewById(R.id.btn_test);
		// The test-record button starts hidden, so the generator runs only if the button is made
		// visible again.
		btnTest.setVisibility(View.GONE);
		
		// One digit typeface loaded from assets is shared by the count, total and duration views;
		// updateTimeViews later switches the duration between the normal and bold styles of this
		// typeface.
		digitTypeface = Typeface.createFromAsset(getAssets(), "DS-DIGIB.TTF");
		
		tvTotCounts = (TextView)findViewById(R.id.row_totCounts);
		tvTotCounts.setTypeface(digitTypeface);
		
		tvTotHhmmss = (TextView)findViewById(R.id.row_totHhmmss);
		tvTotHhmmss.setTypeface(digitTypeface);
		
		tvBeginTime = (TextView)findViewById(R.id.row_beginTime);
		tvEndTime = (TextView)findViewById(R.id.row_endTime);
		tvDurationTime = (TextView)findViewById(R.id.row_durationTime);
		tvDurationTime.setTypeface(digitTypeface);
		btnModify = (Button)findViewById(R.id.btn_modify);
		
		btnPlusOne = (Button)findViewById(R.id.btn_plus_one);
		btnLockerPlus = (Button)findViewById(R.id.btn_locker_plus);
		
		btnSettings = (Button)findViewById(R.id.btn_settings);
		tvAutoStopAt = (TextView)findViewById(R.id.tv_autoStopAt);
		
		bindResetButton();
		bindTestButton();
		bindModifyButton();
	}
	
	boolean useSystemVolume;
	boolean soundEnable;
	int soundStrength;
	/**
	 * 32 is only an initial value; onCreate replaces maxMusicVolume and maxAlarmVolume with the
	 * stream maxima reported by AudioManager before loadPreferences uses them.
	 */
	int maxMusicVolume = 32;
	boolean vibratorEnable;
	int vibratorStrength;
	/**
	 * Vibration strengths are kept in steps from 0 to maxVibratorStrength and divided by it to get
	 * the 0..1 strength buildPattern expects.
	 */
	int maxVibratorStrength = 10;
	int maxAlarmVolume = 32;
	
	/**
	 * load preferences from the ini file
	 */
	void loadPreferences() {
		// The stored strengths are percentages with a default of 50, and both switches default to
		// on.
		prefs = getSharedPreferences("JK.FANTASY_TimeRecordMgr_V1.0.0.ini", Context.MODE_PRIVATE);
		useSystemVolume = prefs.getBoolean("useSystemVolume", false);
		soundEnable = prefs.getBoolean("soundEnable", true);
		soundStrength = prefs.getInt("soundStrength", 50);
		vibratorEnable = prefs.getBoolean("vibratorEnable", true);
		vibratorStrength = prefs.getInt("vibratorStrength", 50);
		
		// Percentages become device steps by integer division, so they round down: 50 % with a
		// music maximum of 15 gives 7, and 50 % of 10 vibrator steps gives 5. This must run after
		// onCreate sets maxMusicVolume, or the default of 32 is used.
		soundStrength = soundStrength * maxMusicVolume / 100;
		vibratorStrength = vibratorStrength * maxVibratorStrength / 100;
	}
	
	/**
	 * show the alarm dialog after the timer was auto-stopped
	 */
	void showAlarmDialog() {
		// Not cancelable, so only the confirm button closes the dialog; all cleanup runs in the
		// dismiss listener.
		alarmDialog = new Dialog(this, android.R.style.Theme_Dialog);
		alarmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		alarmDialog.setContentView(R.layout.dialog_alarm_notification);
		alarmDialog.setCancelable(false);
		
		TextView tvTitle = (TextView)alarmDialog.findViewById(R.id.tv_name);
		Button btnConfirm = (Button)alarmDialog.findViewById(R.id.btn_confirm);
		
		tvTitle.setText(timeRecord.getName());
		
		alarmDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				alarmDialog.dismiss();
			}
		});
		
		btnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alarmDialog.dismiss();
			}
		});
		
		// Sound, vibration and the one-minute limit all start in onShow, so they begin only once
		// the dialog is actually on screen.
		alarmDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			
			@Override
			public void onShow(DialogInterface dialog) {
				// Sound depends on the alarmEnable flag, while the vibration below depends only on
				// the partial alarm settings, so a timer can vibrate with its sound switched off.
				boolean isAlarmEnabled = timeRecord.alarmEnable;
				if (isAlarmEnabled) {
			        // Sets the alarm stream to the timer's saved strength; the previous level is
			        // remembered and put back by restoreAlarmVolume on dismissal or when the
			        // minute runs out.
			        applyRecordAlarmVolume();
					String strSongName = timeRecord.getSongName();
					// An empty or null song name falls back to the default alarm sound, then the
					// notification sound, then the ringtone.
					Uri uri = TextUtils.isEmpty(strSongName) ? null : Uri.parse(strSongName);
					if (uri == null) {
						uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
						if (uri == null) {
							uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
							if (uri == null) {
								uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
							}
						}
					}
			        // The player field lives across alarms and is released only in onDestroy.
			        if (mediaPlayer == null) {
			        	mediaPlayer = new MediaPlayer();
			        }
			        
			        if (mediaPlayer != null) {
			        	
			        	// a player in an illegal state is replaced by a new one
			        	boolean bDumpMediaPlayer = true;
			        	
						try {
							if (mediaPlayer.isPlaying()) {
								mediaPlayer.stop();
							}
							bDumpMediaPlayer = false;
			        	}
			        	catch (IllegalStateException e) {
			        	}
			        	
			        	if (bDumpMediaPlayer) {
			        		mediaPlayer = new MediaPlayer();
			        	}
			        }
			        
			        if (mediaPlayer != null) {
			        	
			        	// The stream type has to be set before setDataSource and prepare, so the
			        	// sound follows the alarm volume set above rather than the music volume.
			        	mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
			        	
						// A failure in setDataSource or prepare is only printed, and the player
						// stays silent.
						try {
							mediaPlayer.setDataSource(SingleMgrActivity.this, uri);
							// prepare is synchronous and runs on the main thread inside onShow.
							mediaPlayer.prepare();
							mediaPlayer.start();
						} catch (IOException e) {
							e.printStackTrace();
						}
			        }
				}
				
				PartialAlarmSettings partialAlarm = timeRecord.getPartialAlarm();

				boolean vibratorEnabled = partialAlarm.getVibratorEnabled();
				if (vibratorEnabled == true) {
					// Stored as a percentage; for example 70 becomes 0.7, which buildPattern turns
					// into {1, 800, 1, 800}: 800 ms pulses separated by 1 ms pauses.
					int vibratorStrength = partialAlarm.getVibratorStrength();
					// Kept in vibrateTask so the dismiss listener and stopAlarmTask can stop it.
					vibrateTask = new VibrateTask(SingleMgrActivity.this, (float) vibratorStrength / 100);
					vibrateTask.execute();
				}
				// After one minute stopAlarmTask silences sound and vibration and releases the
				// wake lock, but leaves the dialog open until it is confirmed.
				alarmHandler.postDelayed(stopAlarmTask, 60*1000);
			}
		});
		
		alarmDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Dismissal undoes everything onShow started and removes the pending stopAlarmTask
				// so it does not run later against a new alarm.
				releaseWakeLock();
				if (mediaPlayer != null) {
					if (mediaPlayer.isPlaying()) {
						mediaPlayer.stop();
					}
				}
				restoreAlarmVolume();
				if (vibrateTask != null) {
					vibrateTask.stopVibration();
				}
				// Cleared so that a later refreshAll does not take the service path again.
				launchedFromService = false;
				alarmHandler.removeCallbacks(stopAlarmTask);
			}
		});
		
		alarmDialog.show();
	}
	
	/**
	 * Builds a Vibrator pattern for a strength from 0 to 1. The first entry is the off time before
	 * the motor starts, and after that on and off times alternate. ratio is the doubled distance
	 * from 0.5, so both ends of the scale give long segments and the middle gives 1 ms pulses.
	 * Below 0.5 the long segments fall on the off slots; from 0.5 up they fall on the on slots.
	 */
	public long[] buildPattern(float strength, long duration /* milliseconds */) {
		// Strength 0.75 gives ratio 0.5; strengths 0 and 1 both give ratio 1, and 0.5 gives 0.
		float ratio = Math.abs(strength * 2.0F - 1.0F);
		
		// With ratio 0.5 and 2000 ms, (long)(1999 * 0.5) + 1 = 1000. The +1 keeps the long segment
		// at least 1 ms, and ratio 1 gives the whole duration, 2000.
		long vibrating = (long) ((duration - 1) * ratio) + 1;
		// A short segment of 0 at the extremes lets the pattern be a single unbroken segment.
		long sleeping = (ratio == 1.0F) ? 0 : 1;
		// Twice the number of whole long+short pairs in the duration, truncated: 2000 / 1001 * 2 =
		// 3.996 gives 3 entries, and at strength 0.5 every segment is 1 ms, giving 2000 entries.
		int cnt = (int)((float) duration / (vibrating + sleeping) * 2);

		long[] durations = new long[cnt];
		for (int i = 0; i < cnt; i++) {
			// Strength 0.75 yields {1, 1000, 1}: off 1, on 1000, off 1. Strength 0.25 yields
			// {1000, 1, 1000}, only 1 ms of vibration. Strength 1 yields {0, 2000}, and strength 0
			// yields {2000, 0}, which never switches the motor on.
			durations[i] = (strength < 0.5F) ? i % 2 == 1 ? sleeping : vibrating : i % 2 == 0 ? sleeping : vibrating;
		}
		return durations;
	}
	
	/**
	 * Opens the record table named "tr_tbl_" plus the given name only when none is open; an open
	 * table is reused whatever name is passed, so each caller closes it with
	 * closeRecordTableIfUnkept after use.
	 */
	void ensureRecordTable(String tableName) {
		if (recordTable == null) {
			recordTable = new RecordDbHelper(this, "tr_tbl_" + tableName);
		}
	}

	/**
	 * Appends one finished run without touching the timer's totals; toggleRecord uses it because
	 * it has already updated and saved the totals itself.
	 */
	void addRecordEntry(String tableName, long startTime, long duration, String note, int color) {
		ensureRecordTable(tableName);

		TimeRecord record = new TimeRecord();
		record.setStartTime(startTime);
		record.setDuration(duration);
		record.setNote(note);
		record.setColor(color);
		
		recordTable.insertRecord(record);

		closeRecordTableIfUnkept();
	}
	
	/**
	 * Adds a run and also counts it: the timer's count rises by one and its total by the duration,
	 * both saved before the entry is appended. Used by the test generators.
	 */
	void insertRecord(String tableName, long startTime, long duration, String note, int color) {
		openDataHelper();
		timeRecord.setTotCounts(timeRecord.getTotCounts() + 1);
		timeRecord.setTotTimes(timeRecord.getTotTimes() + duration);
		String[] colNames = new String[] {
				"totCounts",
				"totTimes"
		};
		dataHelper.updateRecord(colNames, timeRecord);
		closeDataHelperIfUnkept();
		
		ensureRecordTable(tableName);

		TimeRecord record = new TimeRecord();
		record.setStartTime(startTime);
		record.setDuration(duration);
		record.setNote(note);
		record.setColor(color);
		
		recordTable.insertRecord(record);

		closeRecordTableIfUnkept();
	}

	void generateTestRecordsStub() {
		
	}
	
	/**
	 * Adds one record per day of one calendar year, each one hour long and starting at local
	 * midnight, since the parsed dates carry no time.
	 */
	void generateTestRecords2010() {
		Calendar startCal;
		Calendar endCal;
		Calendar currCal;
		try {
			new Date();
			DateFormat df = new SimpleDateFormat("yyyy/MM/dd");
			Date startDate = df.parse("2010/01/01");
			startCal = Calendar.getInstance();
			startCal.setTime(startDate);
			Date endDate = df.parse("2011/01/01");
			endCal = Calendar.getInstance();
			endCal.setTime(endDate);
			// The end is one millisecond before the next year starts, so the <= test includes the
			// last day and stops before the following year.
			endCal.setTimeInMillis(endCal.getTimeInMillis() - 1);
			
	        Date currentDate = df.parse("2010/01/01");
	        currCal = Calendar.getInstance();
	        currCal.setTime(currentDate);
		} catch (ParseException e) {
			return;
		}
        
        // currCal moves by calendar days, so the number of records follows the year's length, 365
        // or 366.
        while (currCal.getTimeInMillis() <= endCal.getTimeInMillis()) {
    		long startTime = currCal.getTimeInMillis();
    		long duration = 60 * 60 * 1000;
    		String note = null;
    		int color = 0;
    		insertRecord(timeRecord.getId() + "", startTime, duration, note, color);
    		
    		currCal.add(Calendar.DAY_OF_MONTH, +1);
        }
	}

	/**
	 * Same walk over one year as the previous generator, with each day's duration scaled by its
	 * day of the week.
	 */
	void generateTestRecords2011() {
		Calendar startCal;
		Calendar endCal;
		Calendar currCal;
		try {
			new Date();
			DateFormat df = new SimpleDateFormat("yyyy/MM/dd");
			Date startDate = df.parse("2011/01/01");
			startCal = Calendar.getInstance();
			startCal.setTime(startDate);
			Date endDate = df.parse("2012/01/01");
			endCal = Calendar.getInstance();
			endCal.setTime(endDate);
			endCal.setTimeInMillis(endCal.getTimeInMillis() - 1);
			
	        Date currentDate = df.parse("2011/01/01");
	        currCal = Calendar.getInstance();
	        currCal.setTime(currentDate);
		} catch (ParseException e) {
			return;
		}
        
        while (currCal.getTimeInMillis() <= endCal.getTimeInMillis()) {
    		long startTime = currCal.getTimeInMillis();
    		// one hour per day of the week (1: sunday ... 7: saturday)
    		long duration = 60 * 60 * 1000 * currCal.get(Calendar.DAY_OF_WEEK);
    		String note = null;
    		int color = 0;
    		insertRecord(timeRecord.getId() + "", startTime, duration, note, color);
    		
    		currCal.add(Calendar.DAY_OF_MONTH, +1);
        }
	}

	/**
	 * One record per day for a year, with a duration that grows with the day of the month; day 31
	 * gives 31 × 1,800,000 = 55,800,000 ms.
	 */
	void generateTestRecords2012() {
		Calendar startCal;
		Calendar endCal;
		Calendar currCal;
		try {
			new Date();
			DateFormat df = new SimpleDateFormat("yyyy/MM/dd");
			Date startDate = df.parse("2012/01/01");
			startCal = Calendar.getInstance();
			startCal.setTime(startDate);
			Date endDate = df.parse("2013/01/01");
			endCal = Calendar.getInstance();
			endCal.setTime(endDate);
			endCal.setTimeInMillis(endCal.getTimeInMillis() - 1);
			
	        Date currentDate = df.parse("2012/01/01");
	        currCal = Calendar.getInstance();
	        currCal.setTime(currentDate);
		} catch (ParseException e) {
			return;
		}
        
        while (currCal.getTimeInMillis() <= endCal.getTimeInMillis()) {
    		long startTime = currCal.getTimeInMillis();
    		// half an hour per day of the month
    		long duration = 30 * 60 * 1000 * currCal.get(Calendar.DAY_OF_MONTH);
    		String note = null;
    		int color = 0;
    		insertRecord(timeRecord.getId() + "", startTime, duration, note, color);
    		
    		currCal.add(Calendar.DAY_OF_MONTH, +1);
        }
	}

	/**
	 * One record per day for a year, as many hours long as the month number, so every day of the
	 * twelfth month gets 12 hours, 43,200,000 ms.
	 */
	void generateTestRecords2013() {
		Calendar startCal;
		Calendar endCal;
		Calendar currCal;
		try {
			new Date();
			DateFormat df = new SimpleDateFormat("yyyy/MM/dd");
			Date startDate = df.parse("2013/01/01");
			startCal = Calendar.getInstance();
			startCal.setTime(startDate);
			Date endDate = df.parse("2014/01/01");
			endCal = Calendar.getInstance();
			endCal.setTime(endDate);
			endCal.setTimeInMillis(endCal.getTimeInMillis() - 1);
			
	        Date currentDate = df.parse("2013/01/01");
	        currCal = Calendar.getInstance();
	        currCal.setTime(currentDate);
		} catch (ParseException e) {
			return;
		}
        
        while (currCal.getTimeInMillis() <= endCal.getTimeInMillis()) {
    		long startTime = currCal.getTimeInMillis();
    		// 1: january ... 12: december
    		long month = currCal.get(Calendar.MONTH) + 1;
    		long duration = 60 * 60 * 1000 * month;
    		String note = null;
    		int color = 0;
    		insertRecord(timeRecord.getId() + "", startTime, duration, note, color);
    		
    		currCal.add(Calendar.DAY_OF_MONTH, +1);
        }
	}

	/**
	 * Covers one month only, one record per hour, each as many minutes long as its hour of day, so
	 * the record at hour 0 has duration 0.
	 */
	void generateTestRecords2015() {
		Calendar startCal;
		Calendar endCal;
		Calendar currCal;
		try {
			new Date();
			DateFormat df = new SimpleDateFormat("yyyy/MM/dd");
			Date startDate = df.parse("2015/01/01");
			startCal = Calendar.getInstance();
			startCal.setTime(startDate);
			Date endDate = df.parse("2015/02/01");
			endCal = Calendar.getInstance();
			endCal.setTime(endDate);
			endCal.setTimeInMillis(endCal.getTimeInMillis() - 1);
			
	        Date currentDate = df.parse("2015/01/01");
	        currCal = Calendar.getInstance();
	        currCal.setTime(currentDate);
		} catch (ParseException e) {
			return;
		}
        
        while (currCal.getTimeInMillis() <= endCal.getTimeInMillis()) {
    		long startTime = currCal.getTimeInMillis();
    		// one minute per hour of the day
    		long hourMinutes = 60 * 1000 * (currCal.get(Calendar.HOUR_OF_DAY));
    		long duration = 1 * hourMinutes;
    		String note = null;
    		int color = 0;
    		insertRecord(timeRecord.getId() + "", startTime, duration, note, color);
    		
    		// Stepping by hours rather than days gives 24 records per day; the loop ends at the
    		// same last-millisecond bound as the yearly generators.
    		currCal.add(Calendar.HOUR, +1);
        }
	}	
	
	/**
	 * Runs the generators in a fixed order on the calling thread; every record also updates the
	 * shared timeRecord totals, so the counter includes all generated records afterwards.
	 */
	void generateTestRecords() {
		
		generateTestRecords2010();
  		generateTestRecords2011();
		generateTestRecords2012();
		generateTestRecords2013();
		generateTestRecords2015();
		
		generateTestRecordsStub();
	}
	
	/**
	 * Set each time the settings dialog opens; onActivityResult writes the picked ringtone's title
	 * into it.
	 */
	Button btnSongName;
	
	/**
	 * This field and the ones below are working copies for the settings dialog: loaded from
	 * timeRecord when it opens, changed by its listeners, and written back only by its confirm
	 * button, so cancelling discards them.
	 */
	String songUri;
	
	/**
	 * Seek bar positions are in device steps, not percentages.
	 */
	int soundStrengthProgress;
	
	int vibratorStrengthProgress;
	
	boolean vibratorOn;
	
	int autoStopDays;
	int autoStopHours;
	int autoStopMinutes;
	boolean autoStopEnabled;
	boolean alarmEnabled;
	
	/**
	 * Updates the auto-stop label from the loaded timer and attaches the settings dialog to the
	 * settings button; refreshAll calls it on every resume, which replaces the previous click
	 * listener.
	 */
	@SuppressLint("NewApi")
	void bindSettingsButton() {
		// A start time of 0 means the timer is stopped; the rest of the activity uses the same
		// convention.
		boolean isRecordStarted = timeRecord.getStartTime() != 0;

		if (timeRecord.isAutoStop()) {
			if (isRecordStarted) {
				Calendar autoStopAt = Calendar.getInstance();
				long baseTime = timeRecord.getStartTime();
				// The long literals keep the products in long: 31 days is 2,678,400,000 ms, beyond
				// the int range. Example: 1 day, 2 hours and 30 minutes give 86,400,000 +
				// 7,200,000 + 1,800,000 = 95,400,000 ms.
				long offset = timeRecord.getGapDays() * 24L*60*60*1000
						   + timeRecord.getGapHours() * 60L*60*1000
						   + timeRecord.getGapMinutes() * 60L*1000
						   ;
				// Counted from the start plus gapBefore, the time already elapsed when auto-stop
				// was last confirmed, which is the same formula the confirm button and
				// toggleRecord use to schedule the alarm.
				long timeAutoStopAt = baseTime + timeRecord.getGapBefore() + offset; 
				autoStopAt.setTimeInMillis(timeAutoStopAt);
				String str = TimeFormatter.formatDateTime(timeAutoStopAt, 2, true, true, true);
				tvAutoStopAt.setText(getString(R.string.AutoStopAt) + " " + str);
				tvAutoStopAt.setVisibility(View.VISIBLE);
			} else {
				tvAutoStopAt.setText("");
				tvAutoStopAt.setVisibility(View.INVISIBLE);
			}
		} else {
			tvAutoStopAt.setText("");
			tvAutoStopAt.setVisibility(View.INVISIBLE);
		}
		
		
		btnSettings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Dialog dlg = new Dialog(SingleMgrActivity.this, android.R.style.Theme_Dialog);
				dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dlg.setContentView(R.layout.dialog_auto_stop_settings);
				dlg.setCancelable(true);
				
				final CheckBox cbAutoStop = (CheckBox)dlg.findViewById(R.id.cb_auto_stop);
				final LinearLayout llContainerAutoStop = (LinearLayout)dlg.findViewById(R.id.ll_container_auto_stop);				
				TextView tvDays = (TextView)dlg.findViewById(R.id.tv_prefix_days);
				final NumberPicker npDays = (NumberPicker)dlg.findViewById(R.id.np_days);
				final NumberPicker npHours = (NumberPicker)dlg.findViewById(R.id.np_hours);
				final NumberPicker npMinutes = (NumberPicker)dlg.findViewById(R.id.np_minutes);
				
				final CheckBox cbAlarmEnable = (CheckBox)dlg.findViewById(R.id.cb_alarm_enable);
				final LinearLayout llContainerAlarmEnable = (LinearLayout)dlg.findViewById(R.id.ll_container_alarm_enable);
				TextView tvPrefixSongName = (TextView)dlg.findViewById(R.id.tv_prefix_song_name);
				
				btnSongName = (Button)dlg.findViewById(R.id.btn_song_name);
				
				final SeekBar sbSoundStrength = (SeekBar)dlg.findViewById(R.id.sb_sound_strength);
				final CheckBox cbVibratorEnable = (CheckBox)dlg.findViewById(R.id.cb_vibrator_enable);
				final LinearLayout llContainerVibratorEnable = (LinearLayout)dlg.findViewById(R.id.ll_container_vibrator_enable);
				final SeekBar sbVibratorStrength = (SeekBar)dlg.findViewById(R.id.sb_vibrator_strength);
				
				Button btnConfirm = (Button)dlg.findViewById(R.id.btn_confirm);
				Button btnCancel = (Button)dlg.findViewById(R.id.btn_cancel);
				
				// Blocking descendant focus keeps the pickers' text fields from taking focus and
				// opening the keyboard, so values are changed by scrolling.
				npDays.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
				npHours.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
				npMinutes.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
				
				// Days 0 to 31, hours 0 to 23, minutes 0 to 59, so the longest interval is 31
				// days, 23 hours and 59 minutes.
				npDays.setMaxValue(31);
				npDays.setMinValue(0);
				
				npHours.setMaxValue(23);
				npHours.setMinValue(0);
				
				npMinutes.setMaxValue(59);
				npMinutes.setMinValue(0);
				
				
				PartialAlarmSettings partialAlarmSettings = timeRecord.getPartialAlarm();
				
				autoStopEnabled = timeRecord.isAutoStop();
				autoStopDays = timeRecord.getGapDays();
				autoStopHours = timeRecord.getGapHours();
				autoStopMinutes = timeRecord.getGapMinutes();
				alarmEnabled = timeRecord.isAlarmEnable();
				songUri = timeRecord.getSongName();
				
				// Percent becomes seek bar steps using the music stream maximum, and confirm
				// converts back with the same maximum, rounding up: 50 % with a maximum of 15 gives
				// 7, which saves as 47 % and loads as 7 again.
				soundStrengthProgress = (timeRecord.getSoundStrength() * maxMusicVolume / 100);
				// The seek bar runs from 0 to the stream maximum, and the loaded value is clamped
				// into that range in case the stored percentage is above 100 or negative.
				sbSoundStrength.setMax(maxMusicVolume);
				if (soundStrengthProgress > maxMusicVolume) {
					soundStrengthProgress = maxMusicVolume;
				} else if (soundStrengthProgress < 0 ) {
					soundStrengthProgress = 0;
				}
				sbSoundStrength.setProgress(soundStrengthProgress);
				
				vibratorOn = partialAlarmSettings.getVibratorEnabled();
				// Same step conversion for vibration: 50 % with 10 steps gives 5.
				vibratorStrengthProgress = (partialAlarmSettings.getVibratorStrength() * maxVibratorStrength / 100);
				sbVibratorStrength.setMax(maxVibratorStrength);
				if (vibratorStrengthProgress > maxVibratorStrength) {
					vibratorStrengthProgress = maxVibratorStrength;
				} else if (vibratorStrengthProgress < 0 ) {
					vibratorStrengthProgress = 0;
				}
				sbVibratorStrength.setProgress(vibratorStrengthProgress);
				
				npDays.setValue(autoStopDays);
				npHours.setValue(autoStopHours);
				npMinutes.setValue(autoStopMinutes);
				
				if (autoStopEnabled) {
					cbAutoStop.setChecked(true);
				} else {
					cbAutoStop.setChecked(false);
				}
				
				if (alarmEnabled) {
					cbAlarmEnable.setChecked(true);
				} else {
					cbAlarmEnable.setChecked(false);
				}
				
				// If the stored URI gives no ringtone, the song row is hidden and the alarm sound
				// cannot be chosen from this dialog.
				Uri uri = Uri.parse(songUri);
				Ringtone ringtone = RingtoneManager.getRingtone(SingleMgrActivity.this, uri);
				if (ringtone != null) {
					String strName = ringtone.getTitle(SingleMgrActivity.this);
					btnSongName.setText(strName);
				} else {
					tvPrefixSongName.setVisibility(View.GONE);
					btnSongName.setVisibility(View.GONE);
				}
				
				if (vibratorOn) {
					cbVibratorEnable.setChecked(true);
				} else {
					cbVibratorEnable.setChecked(false);
				}
				
				// Sub-options are visible only while auto-stop is checked; the checkbox listener
				// below applies the same rules whenever it changes.
				if (autoStopEnabled) {
					llContainerAutoStop.setVisibility(View.VISIBLE);
					if (alarmEnabled) {
						llContainerAlarmEnable.setVisibility(View.VISIBLE);
					} else {
						llContainerAlarmEnable.setVisibility(View.GONE);
					}
					if (vibratorOn) {
						llContainerVibratorEnable.setVisibility(View.VISIBLE);
					} else {
						llContainerVibratorEnable.setVisibility(View.GONE);
					}
				} else {
					llContainerAutoStop.setVisibility(View.GONE);
				}
				
				// Focus goes to the days label, so no picker or field holds focus when the dialog
				// opens.
				tvDays.setFocusableInTouchMode(true);
				tvDays.requestFocus();
				
				
				cbAutoStop.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						autoStopEnabled = isChecked;
						if (autoStopEnabled) {
							llContainerAutoStop.setVisibility(View.VISIBLE);
							if (alarmEnabled) {
								llContainerAlarmEnable.setVisibility(View.VISIBLE);
							} else {
								llContainerAlarmEnable.setVisibility(View.GONE);
							}
							if (vibratorOn) {
								llContainerVibratorEnable.setVisibility(View.VISIBLE);
							} else {
								llContainerVibratorEnable.setVisibility(View.GONE);
							}
						} else {
							llContainerAutoStop.setVisibility(View.GONE);
						}
					}
				});
				
				npDays.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
					@Override
					public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
						autoStopDays = newVal;
						// A change that leaves days, hours and minutes all at 0 pushes minutes to
						// 1, so an interval chosen with these pickers is at least one minute; the
						// same check is repeated in all three listeners.
						if (autoStopDays == 0  &&  autoStopHours == 0  &&  autoStopMinutes == 0) {
							// setValue does not call the change listener, so this correction does
							// not trigger itself again.
							npMinutes.setValue(1);
							autoStopMinutes = 1;
						}
					}
				});
				
				npHours.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
					@Override
					public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
						autoStopHours = newVal;
						if (autoStopDays == 0  &&  autoStopHours == 0  &&  autoStopMinutes == 0) {
							npMinutes.setValue(1);
							autoStopMinutes = 1;
						}
					}
				});
				
				npMinutes.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
					@Override
					public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
						autoStopMinutes = newVal;
						if (autoStopDays == 0  &&  autoStopHours == 0  &&  autoStopMinutes == 0) {
							npMinutes.setValue(1);
							autoStopMinutes = 1;
						}
					}
				});
				
				cbAlarmEnable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						alarmEnabled = isChecked;
						if (alarmEnabled) {
							llContainerAlarmEnable.setVisibility(View.VISIBLE);
						} else {
							llContainerAlarmEnable.setVisibility(View.GONE);
						}
					}
				});
				
				btnSongName.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The picker's default sound follows the same alarm, notification,
						// ringtone fallback as the alarm dialog.
						Uri defaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
						if (defaultUri == null) {
							defaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
							if (defaultUri == null) {
								defaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
							}
						}
						
						Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
						intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Alarm sound");
						intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
						intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, defaultUri);
						intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
						
						String strSongName = songUri;
						// The picker opens with the current choice selected, or with the default
						// when no song is stored.
						if (strSongName != null) {
							intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(strSongName));
						} else {
							intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, defaultUri);
						}
						
						// 0x100 is the only request code onActivityResult accepts; the result
						// changes only songUri and the button text until confirm saves it.
						startActivityForResult(intent, 0x100);
					}
				});
				
				
				sbSoundStrength.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
				    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				        // The position is stored on every change, while the volume preview waits
				        // until the finger is lifted.
				        soundStrengthProgress = progress;
				    }
					
				    @Override
				    public void onStartTrackingTouch(SeekBar seekBar) {
				    }

				    @Override
				    public void onStopTrackingTouch(SeekBar seekBar) {
				        AudioManager audioMgr = getAudioManager();
				        // The preview changes the system alarm volume at once, with the steps
				        // scaled to the alarm stream. The level saved before the first change is
				        // put back by restoreAlarmVolume when the dialog closes.
				        setAlarmVolume(soundStrengthProgress * maxAlarmVolume / maxMusicVolume, AudioManager.FLAG_PLAY_SOUND);
				    }
				});
				
				
				cbVibratorEnable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						vibratorOn = isChecked;
						if (vibratorOn) {
							llContainerVibratorEnable.setVisibility(View.VISIBLE);
						} else {
							llContainerVibratorEnable.setVisibility(View.GONE);
						}
					}
				});
				
				sbVibratorStrength.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
				    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				        vibratorStrengthProgress = progress;
				    }
					
				    @Override
				    public void onStartTrackingTouch(SeekBar seekBar) {
				    }

				    @Override
				    public void onStopTrackingTouch(SeekBar seekBar) {
				    	if (vibrator != null  &&  vibrator.hasVibrator()) {
				        	// Plays a 100 ms sample at the chosen strength; 5 of 10 steps gives
				        	// 0.5, which is a run of 1 ms on and off pulses.
				        	vibrator.vibrate(buildPattern((float) vibratorStrengthProgress / maxVibratorStrength, 100), -1);
				    	}
				    }
				});
				
				
				btnConfirm.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Stays 0 when the timer is stopped or auto-stop is off.
						long gapBefore = 0;
				    	
				    	boolean isRecordStarted = timeRecord.getStartTime() != 0;
				    	
				    	if (isRecordStarted) {
				    		if (autoStopEnabled) {
						    	long baseTime = timeRecord.getStartTime();
						    	// Storing the elapsed time makes the interval count from this
						    	// confirm rather than from the start: a timer started 20 minutes
						    	// ago with a one-hour interval stops 80 minutes after its start.
						    	gapBefore = System.currentTimeMillis() - baseTime;
								// A negative gap means the clock now reads earlier than the start
								// time; the toast asks for a restart and the dialog stays open
								// with nothing saved.
								if (gapBefore < 0) {
									Toast.makeText(SingleMgrActivity.this, getString(R.string.Error_StopAndStartAgain), Toast.LENGTH_SHORT).show();
									return;
								}
								// The alarm for this timer id is cancelled before the new instant
								// is scheduled.
								AlarmReceiverHolder.receiver.cancelAlarm(getApplicationContext(), recordId);
								Calendar autoStopAt = Calendar.getInstance();
								baseTime = timeRecord.getStartTime();
								long offset = autoStopDays * 24L*60*60*1000
										   + autoStopHours * 60L*60*1000
										   + autoStopMinutes * 60L*1000
										   ;
								// baseTime + gapBefore equals the current time, so the alarm fires
								// one interval from now.
								long timeAutoStopAt = baseTime + gapBefore + offset; 
								autoStopAt.setTimeInMillis(timeAutoStopAt);
								AlarmReceiverHolder.receiver.scheduleAlarm(getApplication(), recordId, autoStopAt);
								String str = TimeFormatter.formatDateTime(timeAutoStopAt, 2, true, true, true);
								tvAutoStopAt.setText(getString(R.string.AutoStopAt) + " " + str);
								tvAutoStopAt.setVisibility(View.VISIBLE);
				    		} else {
								AlarmReceiverHolder.receiver.cancelAlarm(getApplicationContext(), recordId);
								tvAutoStopAt.setText("");
								tvAutoStopAt.setVisibility(View.INVISIBLE);
				    		}
				    	} else {
				    		// A stopped timer gets no alarm here; toggleRecord schedules one when
				    		// it next starts.
				    		AlarmReceiverHolder.receiver.cancelAlarm(getApplicationContext(), recordId);
							tvAutoStopAt.setText("");
							tvAutoStopAt.setVisibility(View.INVISIBLE);
				    	}
				    	
				    	timeRecord.setAutoStop(autoStopEnabled);
				    	
				    	timeRecord.setGapBefore(gapBefore);
				        
				    	timeRecord.setGapDays(autoStopDays);

				    	timeRecord.setGapHours(autoStopHours);
				        
				    	timeRecord.setGapMinutes(autoStopMinutes);
				        
				        timeRecord.setAlarmEnable(alarmEnabled);
				        
						timeRecord.setSongName(songUri);
						
						// Converts seek bar steps back to a percentage. Example: 7 of 15 gives 47.
						timeRecord.setSoundStrength((soundStrengthProgress * 100 + maxMusicVolume - 1) / maxMusicVolume);
						
						PartialAlarmSettings partialAlarmSettings = timeRecord.getPartialAlarm();
						partialAlarmSettings.setVibratorEnabled(vibratorOn);
						// Steps go back to a percentage by truncation: 5 of 10 steps gives 50.
						partialAlarmSettings.setVibratorStrength(vibratorStrengthProgress * 100 / maxVibratorStrength);
				        
						// Only the listed columns are written; the totals and times are not
						// changed by this dialog.
						openDataHelper();
						String[] cnArr =
								new String[] 
								{
									"autoStop", 
									"gapBefore", 
									"gapDays",
									"gapHours",
									"gapMinutes",
									"alarmEnable",
									"songName",
									"soundStrength",
									"extra0s",
								};
						dataHelper.updateRecord(cnArr, timeRecord);
						closeDataHelperIfUnkept();
						
						dlg.dismiss();
					}
				});
				btnCancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dlg.dismiss();
					}
				});
				dlg.setOnShowListener(new DialogInterface.OnShowListener() {
					@Override
					public void onShow(DialogInterface dialog) {
						
					}
				});
				dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						// Closing by confirm, cancel or back restores the alarm volume that the
						// sound preview may have changed.
						restoreAlarmVolume();
					}
				});
				dlg.show();
			}
		});
	}
	
	/**
	 * bind the hidden test button, which generates test records
	 */
	void bindTestButton() {
		 
		btnTest.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PatternGenerateTask generateTask = new PatternGenerateTask(SingleMgrActivity.this);
				generateTask.execute();
			}
		});
	}
	
	@SuppressLint("NewApi")
	void bindModifyButton() {
		btnModify.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// updateStartButton enables this button only while isRecordSynced finds a record
				// matching the timer's last begin and end, and findRecord(null) below is the same
				// lookup, so it returns that record.
				ensureRecordTable(recordId);
				
				final TimeRecord selectedRecord = recordTable.findRecord(null);
				
				// The table is closed while the dialog is open and reopened in the callback.
				closeRecordTableIfUnkept();
				
				DateTimeRangeDialog dialog = 
					new DateTimeRangeDialog(SingleMgrActivity.this, 
											android.R.style.Theme_Dialog, 
											selectedRecord.getStartTime(),
											selectedRecord.getEndTime(),
											new RangeSelectListener () {
					private TimeRecord entry = selectedRecord;
												
					@Override
					public void onRangeSelected(long startTime, long endTime, boolean restrictEnabled) {
						long oldBeginTime = entry.getStartTime();
						long oldEndTime = entry.getEndTime();
						long oldDuration = oldEndTime - oldBeginTime;
						long duration = endTime - startTime;
						// delta is how much shorter the edited run is: a 60-minute run changed to
						// 45 minutes gives delta 15 minutes, and the total then drops by 15
						// minutes.
						long delta = oldDuration - duration;
						
						ensureRecordTable(recordId);
						
						entry.setStartTime(startTime);
						entry.setDuration(duration);
						
						String[] colNames = new String[] {
								"sTime",
								"dTime",
						};
						// Only the start and duration columns change; the record keeps its other
						// fields.
						recordTable.updateRecord(colNames, entry);
						
						closeRecordTableIfUnkept();
						
						openDataHelper();
						// With restrictEnabled the timer's total and its last begin and end follow
						// the edit; otherwise only the last begin and end change and the total
						// stays as it was.
						if (restrictEnabled) {
							long totTime = timeRecord.getTotTimes();
							totTime = totTime - delta;
							timeRecord.setTotTimes(totTime);
							timeRecord.setBeginTime(startTime);
							timeRecord.setEndTime(endTime);
							
							String[] colNames2 = new String[] {
									"totTimes",
									"beginTime",
									"endTime",
							};
							dataHelper.updateRecord(colNames2, timeRecord);
							
						} else if (restrictEnabled) {
							long totTime = timeRecord.getTotTimes();
							totTime = totTime - delta;
							timeRecord.setTotTimes(totTime);
							
							String[] colNames2 = new String[] {
									"totTimes",
							};
							dataHelper.updateRecord(colNames2, timeRecord);
						} else {
							timeRecord.setBeginTime(startTime);
							timeRecord.setEndTime(endTime);
							
							String[] colNames2 = new String[] {
									"beginTime",
									"endTime",
							};
							dataHelper.updateRecord(colNames2, timeRecord);
						}
						
						closeDataHelperIfUnkept();
					}
				});
				
				dialog.show();
			}
		});
	}
	
	/**
	 * Last valid count typed into the reset dialog, used to put the field back when its text does
	 * not parse.
	 */
	int resetCount = 0;
	
	@SuppressLint("NewApi")
	void bindResetButton() {
		btnReset.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only a stopped timer can be reset; a running one gets a warning and no dialog.
				if (timeRecord.getStartTime() != 0) {
					String msg = getString(R.string.Warning_OperationBeforeStopTimer);
					MessageUtil.showMessage(SingleMgrActivity.this, msg);
					return;
				}
				
				final Dialog resetDialog = new Dialog(SingleMgrActivity.this, android.R.style.Theme_Dialog);
				resetDialog.setTitle(getString(R.string.RDLG_reset));
				resetDialog.setContentView(R.layout.dialog_reset_counter);
				resetDialog.setCancelable(true);
				
				final LinearLayout llRoot = (LinearLayout)resetDialog.findViewById(R.id.ll_reset_dlg_root);
				final TextView tvResetCountTo = (TextView)resetDialog.findViewById(R.id.tv_reset_count_to);
				final EditTextWithBackKey etResetCount = (EditTextWithBackKey)resetDialog.findViewById(R.id.et_reset_count);
				
				final NumberPicker npHoursReset = (NumberPicker)resetDialog.findViewById(R.id.np_hours_reset);
				final NumberPicker npMinutesReset = (NumberPicker)resetDialog.findViewById(R.id.np_minutes_reset);
				final NumberPicker npSecondsReset = (NumberPicker)resetDialog.findViewById(R.id.np_seconds_reset);
				
				final CheckBox cbMessage = (CheckBox)resetDialog.findViewById(R.id.cb_checkbox_msg);
				final Button btnConfirm = (Button)resetDialog.findViewById(R.id.btn_confirm);
				final Button btnCancel = (Button)resetDialog.findViewById(R.id.btn_cancel);
				
				// The keyboard stays hidden when the dialog opens and does not resize it.
				resetDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
						| WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
				
				// Hours go up to 10000, so the reset total can reach 10000 h 59 min 59 s.
				npHoursReset.setMaxValue(9999 + 1);
				npHoursReset.setMinValue(0);
				
				npMinutesReset.setMaxValue(59);
				npMinutesReset.setMinValue(0);
				
				npSecondsReset.setMaxValue(59);
				npSecondsReset.setMinValue(0);
				
				npHoursReset.setValue(0);
				npMinutesReset.setValue(0);
				npSecondsReset.setValue(0);
				
				cbMessage.setChecked(true);
				
				resetCount = 0;
				
				llRoot.setFocusableInTouchMode(true);
				llRoot.requestFocus();
				
				// The back key inside the count field commits the typed number; text that does not
				// parse, such as an empty field, is replaced by the last good value.
				etResetCount.setOnEditTextWithBackKeyEventListener(new ActionListener () {

					@Override
					public void onTriggered() {
						try {
							int i = Integer.valueOf(etResetCount.getText().toString());
							resetCount = i;
						} catch (NumberFormatException e) {
							etResetCount.setText(resetCount + "");
						}
						llRoot.setFocusableInTouchMode(true);
						llRoot.requestFocus();
					}
				});
				
				etResetCount.setOnEditorActionListener(new TextView.OnEditorActionListener() {

					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						if (actionId == EditorInfo.IME_ACTION_SEARCH
								|| actionId == EditorInfo.IME_ACTION_DONE
								|| (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event
										.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {

							try {
								int i = Integer.valueOf(etResetCount.getText().toString());
								resetCount = i;
							} catch (NumberFormatException e) {
								etResetCount.setText(resetCount + "");
							}
							llRoot.setFocusableInTouchMode(true);
							llRoot.requestFocus();
							
							InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(etResetCount.getWindowToken(), 0);
							return true;
						}
						return false;
					}
				});
				
	        	etResetCount.setFilters(new InputFilter[]{new NumberRangeInputFilter("0", "1000000")});
				
				btnConfirm.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Unlike the field listeners, an unparseable count here, such as an empty
						// field, resets the count to 0.
						int vCounts = 0;
						try {
							vCounts = Integer.valueOf(etResetCount.getText().toString());
						} catch (NumberFormatException e) {
						}
						
						openDataHelper();
						timeRecord.setTotCounts(vCounts);

						// Clearing picker focus makes a number typed into a picker's own text
						// field count before getValue reads it.
						npHoursReset.clearFocus();
						npMinutesReset.clearFocus();
						npSecondsReset.clearFocus();
						// Long arithmetic from 60L on: 10000 hours is 36,000,000,000 ms. Example:
						// 2 h 5 min 30 s gives 7,200,000 + 300,000 + 30,000 = 7,530,000 ms.
						long vTotTimes = npHoursReset.getValue() * 60L*60*1000
								+ npMinutesReset.getValue() * 60L*1000
								+ npSecondsReset.getValue() * 1000L
								;
						timeRecord.setTotTimes(vTotTimes);

						// A begin and end of 0 make updateTimeViews show dashes in place of the
						// last run.
						timeRecord.setBeginTime(0);
						timeRecord.setEndTime(0);
						
						String[] colNames = new String[] {
								"totCounts",
								"totTimes",
								"beginTime",
								"endTime",
						};
						dataHelper.updateRecord(colNames, timeRecord);
						closeDataHelperIfUnkept();
						
						// When checked, all stored runs for this timer are cleared too; otherwise
						// the history stays and only the totals change.
						if (cbMessage.isChecked()) {
							ensureRecordTable("" + timeRecord.getId());
							
							recordTable.clearRecords();
							
							closeRecordTableIfUnkept();
						}
						
						// Re-checks the modify button against the cleared begin and end, then
						// redraws the counters.
						updateStartButton();
						refreshCounters();
						InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(etResetCount.getWindowToken(), 0);
						resetDialog.dismiss();
					}
				});
				
				btnCancel.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(etResetCount.getWindowToken(), 0);
						resetDialog.dismiss();						
					}
				});
				
				resetDialog.setOnShowListener(new DialogInterface.OnShowListener() {

					@Override
					public void onShow(DialogInterface dialog) {
						// Moving the cursor to the end of the text and focus to the label leaves
						// the count field unfocused with the keyboard hidden.
						etResetCount.clearFocus();
						etResetCount.setSelection(0);
						etResetCount.setSelection(
								etResetCount.getText().length());
						tvResetCountTo.requestFocus();
					}
				});
				
				resetDialog.show();
			}
		});
	}
	
	/**
	 * refresh all counters
	 */
	void refreshCounters() {
		updateTimeViews();
	}
	
	/**
	 * Opened by openDataHelper before each database operation and closed by
	 * closeDataHelperIfUnkept afterwards; with keepDataHelper set, the same helper stays open
	 * until onDestroy calls closeDataHelperIfKept.
	 */
	TimeRecordDbHelper dataHelper = null;
	boolean keepDataHelper = false;
	
	/**
	 * Callers do not rely on a helper surviving between operations; each use pairs this call with
	 * closeDataHelperIfUnkept.
	 */
	void openDataHelper() {
		if (dataHelper == null) {
			dataHelper = new TimeRecordDbHelper(this);
		}
	}
	
	void closeDataHelperIfUnkept() {
		if (keepDataHelper == false) {
			if (dataHelper != null) {
				dataHelper.close();
				dataHelper = null;
			}
		}
	}
	
	void closeDataHelperIfKept() {
		if (keepDataHelper == true) {
			if (dataHelper != null) {
				dataHelper.close();
				dataHelper = null;
			}
		}
	}
	
	/**
	 * Same open, use, close pattern as dataHelper, but opened by ensureRecordTable.
	 */
	private RecordDbHelper recordTable = null;
	boolean keepRecordTable = false;
	
	void closeRecordTableIfUnkept() {
		if (keepRecordTable == false) {
			if (recordTable != null) {
				recordTable.close();
				recordTable = null;
			}
		}
	}

    /**
     * True only when findRecord(null) returns a record whose start and end equal the timer's last
     * begin and end, so the last run shown on screen is that stored record.
     */
    boolean isRecordSynced() {
    	ensureRecordTable(recordId);
    	TimeRecord lastRecord = recordTable.findRecord(null);
    	closeRecordTableIfUnkept();

    	
    	if (lastRecord == null  ||  lastRecord.getStartTime() != timeRecord.getBeginTime()  ||  lastRecord.getEndTime() != timeRecord.getEndTime()) {
    		return false;
    	}
    	
    	return true;
    }
    
	/**
	 * enable the modify button only while the last stored record matches the last begin/end time
	 */
	void updateStartButton() {
		if (isRecordSynced()) {
			btnModify.setEnabled(true);
		} else {
			btnModify.setEnabled(false);
		}
	}
	
    /**
     * Timer id from the launching intent; it names the record table and keys the auto-stop alarm.
     */
    String recordId = "";
    
    /**
     * Loaded from the database in refreshAll, so it is null until the first onResume.
     */
    Timer timeRecord = null;
	
	/**
	 * Picks one of 16 background sets for the root, title bar and title field by color index; any
	 * index outside 0 to 15 uses set 0. Android before JELLY_BEAN lacks setBackground, so
	 * setBackgroundDrawable is used there.
	 */
	@SuppressLint("NewApi")
	void applyRowBackground(int colorInfo, LinearLayout llRoot2, LinearLayout llTitlebar2, EditTextWithBackKey etTitle2) {
		if (sdkVersion < Build.VERSION_CODES.JELLY_BEAN) {
			switch (colorInfo) {
			case 0: {
				llRoot2.setBackgroundDrawable(getResources().getDrawable(R.drawable.clv0_slt_row_bg_0));
				llTitlebar2.setBackgroundDrawable(getResources().getDrawable(R.drawable.clv0_list_row_title_0));
				etTitle2.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_item_edittext_bg_0));
			}
			break;
			case 1: {
				llRoot2.setBackgroundDrawable(getResources().getDrawable(R.drawable.clv0_slt_row_bg_1));
				llTitlebar2.setBackgroundDrawable(getResources().getDrawable(R.drawable.clv0_list_row_title_1));
				etTitle2.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_item_edittext_bg_1));
			}
			break;
			case 2: {
				llRoot2.setBackgroundDrawable(getResources().getDrawable(R.drawable.clv0_slt_row_bg_2));
				llTitlebar2.setBackgroundDrawable(getResources().getDrawable(R.drawable.clv0_list_row_title_2));
				etTitle2.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_item_edittext_bg_2));
			}
			break;
			case 3: {
				llRoot2.setBackgroundDrawable(getResources().getDrawable(R.drawable.clv0_slt_row_bg_3));
				llTitlebar2.setBackgroundDrawable(getResources().getDrawable(R.drawable.clv0_list_row_title_3));
				etTitle2.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_item_edittext_bg_3));
			}
			break;
			case 4: {
				llRoot2.setBackgroundDrawable(getResources().getDrawable(R.drawable.clv0_slt_row_bg_4));
				llTitlebar2.setBackgroundDrawable(getResources().getDrawable(R.drawable.clv0_list_row_title_4));
				etTitle2.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_item_edittext_bg_4));
			}
			break;
			case 5: {
				llRoot2.setBackgroundDrawable(getResources().getDrawable(R.drawable.clv0_slt_row_bg_5));
				llTitlebar2.setBackgroundDrawable(getResources().getDrawable(R.drawable.clv0_list_row_title_5));
				etTitle2.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_item_edittext_bg_5));
			}
			break;
			case 6: {
				llRoot2.setBackgroundDrawable(getResources().getDrawable(R.drawable.clv0_slt_row_bg_6));
				llTitlebar2.setBackgroundDrawable(getResources().getDrawable(R.drawable.clv0_list_row_title_6));
				etTitle2.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_item_edittext_bg_6));
			}
			break;
			case 7: {
				llRoot2.setBackgroundDrawable(getResources().getDrawable(R.drawable.clv0_slt_row_bg_7));
				llTitlebar2.setBackgroundDrawable(getResources().getDrawable(R.drawable.clv0_list_row_title_7));
				etTitle2.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_item_edittext_bg_7));
			}
			break;
			case 8: {
				llRoot2.setBackgroundDrawable(getResources().getDrawable(R.drawable.clv0_slt_row_bg_8));
				llTitlebar2.setBackgroundDrawable(getResources().getDrawable(R.drawable.clv0_list_row_title_8));
				etTitle2.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_item_edittext_bg_8));
			}
			break;
			case 9: {
				llRoot2.setBackgroundDrawable(getResources().getDrawable(R.drawable.clv0_slt_row_bg_9));
				llTitlebar2.setBackgroundDrawable(getResources().getDrawable(R.drawable.clv0_list_row_title_9));
				etTitle2.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_item_edittext_bg_9));
			}
			break;
			case 10: {
				llRoot2.setBackgroundDrawable(getResources().getDrawable(R.drawable.clv0_slt_row_bg_10));
				llTitlebar2.setBackgroundDrawable(getResources().getDrawable(R.drawable.clv0_list_row_title_10));
				etTitle2.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_item_edittext_bg_10));
			}
			break;
			case 11: {
				llRoot2.setBackgroundDrawable(getResources().getDrawable(R.drawable.clv0_slt_row_bg_11));
				llTitlebar2.setBackgroundDrawable(getResources().getDrawable(R.drawable.clv0_list_row_title_11));
				etTitle2.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_item_edittext_bg_11));
			}
			break;
			case 12: {
				llRoot2.setBackgroundDrawable(getResources().getDrawable(R.drawable.clv0_slt_row_bg_12));
				llTitlebar2.setBackgroundDrawable(getResources().getDrawable(R.drawable.clv0_list_row_title_12));
				etTitle2.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_item_edittext_bg_12));
			}
			break;
			case 13: {
				llRoot2.setBackgroundDrawable(getResources().getDrawable(R.drawable.clv0_slt_row_bg_13));
				llTitlebar2.setBackgroundDrawable(getResources().getDrawable(R.drawable.clv0_list_row_title_13));
				etTitle2.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_item_edittext_bg_13));
			}
			break;
			case 14: {
				llRoot2.setBackgroundDrawable(getResources().getDrawable(R.drawable.clv0_slt_row_bg_14));
				llTitlebar2.setBackgroundDrawable(getResources().getDrawable(R.drawable.clv0_list_row_title_14));
				etTitle2.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_item_edittext_bg_14));
			}
			break;
			case 15: {
				llRoot2.setBackgroundDrawable(getResources().getDrawable(R.drawable.clv0_slt_row_bg_15));
				llTitlebar2.setBackgroundDrawable(getResources().getDrawable(R.drawable.clv0_list_row_title_15));
				etTitle2.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_item_edittext_bg_15));
			}
			break;
			default: {
				llRoot2.setBackgroundDrawable(getResources().getDrawable(R.drawable.clv0_slt_row_bg_0));
				llTitlebar2.setBackgroundDrawable(getResources().getDrawable(R.drawable.clv0_list_row_title_0));
				etTitle2.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_item_edittext_bg_0));
			}
			break;
			}
		} else {
			switch (colorInfo) {
			case 0: {
				llRoot2.setBackground(getResources().getDrawable(R.drawable.clv0_slt_row_bg_0));
				llTitlebar2.setBackground(getResources().getDrawable(R.drawable.clv0_list_row_title_0));
				etTitle2.setBackground(getResources().getDrawable(R.drawable.selector_item_edittext_bg_0));
			}
			break;
			case 1: {
				llRoot2.setBackground(getResources().getDrawable(R.drawable.clv0_slt_row_bg_1));
				llTitlebar2.setBackground(getResources().getDrawable(R.drawable.clv0_list_row_title_1));
				etTitle2.setBackground(getResources().getDrawable(R.drawable.selector_item_edittext_bg_1));
			}
			break;
			case 2: {
				llRoot2.setBackground(getResources().getDrawable(R.drawable.clv0_slt_row_bg_2));
				llTitlebar2.setBackground(getResources().getDrawable(R.drawable.clv0_list_row_title_2));
				etTitle2.setBackground(getResources().getDrawable(R.drawable.selector_item_edittext_bg_2));
			}
			break;
			case 3: {
				llRoot2.setBackground(getResources().getDrawable(R.drawable.clv0_slt_row_bg_3));
				llTitlebar2.setBackground(getResources().getDrawable(R.drawable.clv0_list_row_title_3));
				etTitle2.setBackground(getResources().getDrawable(R.drawable.selector_item_edittext_bg_3));
			}
			break;
			case 4: {
				llRoot2.setBackground(getResources().getDrawable(R.drawable.clv0_slt_row_bg_4));
				llTitlebar2.setBackground(getResources().getDrawable(R.drawable.clv0_list_row_title_4));
				etTitle2.setBackground(getResources().getDrawable(R.drawable.selector_item_edittext_bg_4));
			}
			break;
			case 5: {
				llRoot2.setBackground(getResources().getDrawable(R.drawable.clv0_slt_row_bg_5));
				llTitlebar2.setBackground(getResources().getDrawable(R.drawable.clv0_list_row_title_5));
				etTitle2.setBackground(getResources().getDrawable(R.drawable.selector_item_edittext_bg_5));
			}
			break;
			case 6: {
				llRoot2.setBackground(getResources().getDrawable(R.drawable.clv0_slt_row_bg_6));
				llTitlebar2.setBackground(getResources().getDrawable(R.drawable.clv0_list_row_title_6));
				etTitle2.setBackground(getResources().getDrawable(R.drawable.selector_item_edittext_bg_6));
			}
			break;
			case 7: {
				llRoot2.setBackground(getResources().getDrawable(R.drawable.clv0_slt_row_bg_7));
				llTitlebar2.setBackground(getResources().getDrawable(R.drawable.clv0_list_row_title_7));
				etTitle2.setBackground(getResources().getDrawable(R.drawable.selector_item_edittext_bg_7));
			}
			break;
			case 8: {
				llRoot2.setBackground(getResources().getDrawable(R.drawable.clv0_slt_row_bg_8));
				llTitlebar2.setBackground(getResources().getDrawable(R.drawable.clv0_list_row_title_8));
				etTitle2.setBackground(getResources().getDrawable(R.drawable.selector_item_edittext_bg_8));
			}
			break;
			case 9: {
				llRoot2.setBackground(getResources().getDrawable(R.drawable.clv0_slt_row_bg_9));
				llTitlebar2.setBackground(getResources().getDrawable(R.drawable.clv0_list_row_title_9));
				etTitle2.setBackground(getResources().getDrawable(R.drawable.selector_item_edittext_bg_9));
			}
			break;
			case 10: {
				llRoot2.setBackground(getResources().getDrawable(R.drawable.clv0_slt_row_bg_10));
				llTitlebar2.setBackground(getResources().getDrawable(R.drawable.clv0_list_row_title_10));
				etTitle2.setBackground(getResources().getDrawable(R.drawable.selector_item_edittext_bg_10));
			}
			break;
			case 11: {
				llRoot2.setBackground(getResources().getDrawable(R.drawable.clv0_slt_row_bg_11));
				llTitlebar2.setBackground(getResources().getDrawable(R.drawable.clv0_list_row_title_11));
				etTitle2.setBackground(getResources().getDrawable(R.drawable.selector_item_edittext_bg_11));
			}
			break;
			case 12: {
				llRoot2.setBackground(getResources().getDrawable(R.drawable.clv0_slt_row_bg_12));
				llTitlebar2.setBackground(getResources().getDrawable(R.drawable.clv0_list_row_title_12));
				etTitle2.setBackground(getResources().getDrawable(R.drawable.selector_item_edittext_bg_12));
			}
			break;
			case 13: {
				llRoot2.setBackground(getResources().getDrawable(R.drawable.clv0_slt_row_bg_13));
				llTitlebar2.setBackground(getResources().getDrawable(R.drawable.clv0_list_row_title_13));
				etTitle2.setBackground(getResources().getDrawable(R.drawable.selector_item_edittext_bg_13));
			}
			break;
			case 14: {
				llRoot2.setBackground(getResources().getDrawable(R.drawable.clv0_slt_row_bg_14));
				llTitlebar2.setBackground(getResources().getDrawable(R.drawable.clv0_list_row_title_14));
				etTitle2.setBackground(getResources().getDrawable(R.drawable.selector_item_edittext_bg_14));
			}
			break;
			case 15: {
				llRoot2.setBackground(getResources().getDrawable(R.drawable.clv0_slt_row_bg_15));
				llTitlebar2.setBackground(getResources().getDrawable(R.drawable.clv0_list_row_title_15));
				etTitle2.setBackground(getResources().getDrawable(R.drawable.selector_item_edittext_bg_15));
			}
			break;
			default: {
				llRoot2.setBackground(getResources().getDrawable(R.drawable.clv0_slt_row_bg_0));
				llTitlebar2.setBackground(getResources().getDrawable(R.drawable.clv0_list_row_title_0));
				etTitle2.setBackground(getResources().getDrawable(R.drawable.selector_item_edittext_bg_0));
			}
			break;
			}
		}
	}

	@SuppressLint("NewApi")
	void updateTimeViews() {
		final long vStartTime = timeRecord.getStartTime();
		final long vCurrTime = System.currentTimeMillis();
		final int vCounts = timeRecord.getTotCounts();
		if (vStartTime == 0) {
			tvTotCounts.setText(vCounts + "");
		} else {
			tvTotCounts.setText((vCounts) + "+");
		}
		
		long vTotTimes = 0;
		if (vStartTime == 0) {
			vTotTimes = timeRecord.getTotTimes();
		} else {
			// Example: a stored total of 1 hour and a start 10 minutes ago show 1 h 10 min.
			vTotTimes = timeRecord.getTotTimes() + (vCurrTime - vStartTime);
		}
		final String strTimeInHhMmSsFormat = TimeFormatter.formatDuration(vTotTimes, true);
		tvTotHhmmss.setText(strTimeInHhMmSsFormat);
		
		// A stopped timer shows its last finished run, or dashes when its begin time is 0.
		if (vStartTime == 0) {
			long vBeginTime = timeRecord.getBeginTime();
			if (vBeginTime == 0) {
				tvBeginTime.setText("-");
				tvEndTime.setText("-");
				tvDurationTime.setText("-");
			} else {
				long vEndTime = timeRecord.getEndTime();
				
				final String strDateTime = TimeFormatter.formatDateTime(vBeginTime, 2, true, true, true);
				tvBeginTime.setText(strDateTime);
				
				final String strEndTime = TimeFormatter.formatDateTime(vEndTime, 2, true, true, true);
				tvEndTime.setText(strEndTime);
				
				final String strDurationTime = TimeFormatter.formatDuration(vEndTime - vBeginTime, true);
				tvDurationTime.setText(strDurationTime);
				
				tvBeginTime.setTextColor(getResources().getColor(R.color.last_begin_end_time_text_not_bright));
				tvEndTime.setTextColor(getResources().getColor(R.color.last_begin_end_time_text_is_bright));
				tvDurationTime.setTextColor(getResources().getColor(R.color.last_begin_end_time_text_is_bright));
			}
			tvDurationTime.setTypeface(digitTypeface, Typeface.NORMAL);
		} else {
			long vBeginTime = timeRecord.getBeginTime();
			
			final String strDateTime = TimeFormatter.formatDateTime(vBeginTime, 2, true, true, true);
			tvBeginTime.setText(strDateTime);
			
			final String strEndTime = TimeFormatter.formatDateTime(vCurrTime, 2, true, true, true);
			tvEndTime.setText(strEndTime);
			
			final String strDurationTime = TimeFormatter.formatDuration(vCurrTime - vBeginTime, true);
			tvDurationTime.setText(strDurationTime);
			
			tvBeginTime.setTextColor(getResources().getColor(R.color.last_begin_end_time_text_is_bright));
			tvEndTime.setTextColor(getResources().getColor(R.color.last_begin_end_time_text_not_bright));
			tvDurationTime.setTextColor(getResources().getColor(R.color.last_begin_end_time_text_is_bright));
			// The duration is bold only while the run is in progress.
			tvDurationTime.setTypeface(digitTypeface, Typeface.BOLD);
		}
	}
	
	
	@SuppressLint("NewApi")
	void updateLockerButtons() {
		if (timeRecord.getStartTime() == 0) {
			if (sdkVersion < Build.VERSION_CODES.JELLY_BEAN) {
				// The add_one image is used while stopped and dec_one while running, matching what
				// toggleRecord sets.
				btnPlusOne.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_item_add_one));
			} else {
				btnPlusOne.setBackground(getResources().getDrawable(R.drawable.selector_item_add_one));
			}
		} else {
			if (sdkVersion < Build.VERSION_CODES.JELLY_BEAN) {
				btnPlusOne.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_item_dec_one));
			} else {
				btnPlusOne.setBackground(getResources().getDrawable(R.drawable.selector_item_dec_one));
			}
		}
		
		if (timeRecord.isPlusLock()) {
			if (sdkVersion < Build.VERSION_CODES.JELLY_BEAN) {
				btnLockerPlus.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_item_locker_locked));
			} else {
				btnLockerPlus.setBackground(getResources().getDrawable(R.drawable.selector_item_locker_locked));
			}
			btnPlusOne.setEnabled(false);
		} else {
			if (sdkVersion < Build.VERSION_CODES.JELLY_BEAN) {
				btnLockerPlus.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_item_locker_unlocked));
			} else {
				btnLockerPlus.setBackground(getResources().getDrawable(R.drawable.selector_item_locker_unlocked));
			}
			btnPlusOne.setEnabled(true);
		}
		
		
		btnPlusOne.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Starts or stops the timer with sound and vibration, then re-checks whether the
				// modify button applies to the new last run.
				toggleRecord(true);
				updateStartButton();
			}
		});
		
		btnLockerPlus.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openDataHelper();
				// The lock flag is flipped and saved alone in the plusLock column; while locked,
				// the start/stop button is disabled.
				boolean locked = !timeRecord.isPlusLock();
				timeRecord.setPlusLock(locked);
				if (locked) {
					if (sdkVersion < Build.VERSION_CODES.JELLY_BEAN) {
						btnLockerPlus.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_item_locker_locked));
					} else {
						btnLockerPlus.setBackground(getResources().getDrawable(R.drawable.selector_item_locker_locked));
					}
					btnPlusOne.setEnabled(false);
				} else {
					if (sdkVersion < Build.VERSION_CODES.JELLY_BEAN) {
						btnLockerPlus.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_item_locker_unlocked));
					} else {
						btnLockerPlus.setBackground(getResources().getDrawable(R.drawable.selector_item_locker_unlocked));
					}
					btnPlusOne.setEnabled(true);
					
				}
				
				String[] colNames = new String[] {
						"plusLock",
				};
				dataHelper.updateRecord(colNames, timeRecord);
				closeDataHelperIfUnkept();
			}
		});
	}
	
	boolean launchedFromService = false;
	
	/**
	 * The music level before this activity first changed it; mediaVolumeChanged guards it so later
	 * calls do not overwrite the saved level.
	 */
	int savedMediaVolume = 0;
	boolean mediaVolumeChanged = false;
	/**
	 * Saves the current level only on the first change after a restore: setting 5 and then 9 from
	 * an original 12 still restores 12.
	 */
	void setMediaVolume(int volume, int flags) {
        AudioManager audioMgr = getAudioManager();	
        if (mediaVolumeChanged == false  &&  audioMgr != null) {
        	savedMediaVolume = audioMgr.getStreamVolume(AudioManager.STREAM_MUSIC);
        }
        if (audioMgr != null) {
            audioMgr.setStreamVolume(AudioManager.STREAM_MUSIC, volume, flags);
            mediaVolumeChanged = true;
        }
	}
	
	int savedAlarmVolume = 0;
	boolean alarmVolumeChanged = false;
	
	/**
	 * Same as setMediaVolume for the alarm stream; used by the settings preview and the alarm
	 * dialog.
	 */
	void setAlarmVolume(int volume, int flags) {
        AudioManager audioMgr = getAudioManager();	
        if (alarmVolumeChanged == false  &&  audioMgr != null) {
        	savedAlarmVolume = audioMgr.getStreamVolume(AudioManager.STREAM_ALARM);
        }
        if (audioMgr != null) {
            audioMgr.setStreamVolume(AudioManager.STREAM_ALARM, volume, flags);
            alarmVolumeChanged = true;
        }
	}
	
	/**
	 * Does nothing unless a change is pending; the flag is cleared only after the level has been
	 * set back.
	 */
	void restoreAlarmVolume() {
		if (alarmVolumeChanged == false) {
			return;
		}
        AudioManager audioMgr = getAudioManager();
        if (audioMgr != null) {
            audioMgr.setStreamVolume(AudioManager.STREAM_ALARM, savedAlarmVolume, 0);
            alarmVolumeChanged = false;
        }
	}
	
	void restoreMediaVolume() {
		if (mediaVolumeChanged == false) {
			return;
		}
        AudioManager audioMgr = getAudioManager();
        if (audioMgr != null) {
            audioMgr.setStreamVolume(AudioManager.STREAM_MUSIC, savedMediaVolume, 0);
            mediaVolumeChanged = false;
        }
	}
	
	/**
	 * Sets the music stream to the preference strength when sounds are on and the system volume is
	 * not to be used; soundStrength is already in steps from loadPreferences and is clamped to the
	 * stream range.
	 */
	void applyRecordMediaVolume() {
		if (soundEnable) {
			int sndStrength = soundStrength;
			if (sndStrength > maxMusicVolume) {
				sndStrength = maxMusicVolume;
			} else if (sndStrength < 0) {
				sndStrength = 0;
			}
			boolean useSystemVolume_ = useSystemVolume;
			if (useSystemVolume_ == false) {
				setMediaVolume(sndStrength, 0);
			}
		}
	}
	
	/**
	 * Uses the timer's own sound strength as a percentage of the alarm maximum: 50 % of 7 steps
	 * gives 3.
	 */
	void applyRecordAlarmVolume() {
		boolean alarmEnable = timeRecord.isAlarmEnable();
		if (alarmEnable == true) {
			int volData = timeRecord.getSoundStrength() * maxAlarmVolume / 100;
			int alarmSndStrength = volData;
			if (alarmSndStrength > maxAlarmVolume) {
				alarmSndStrength = maxAlarmVolume;
			} else if (alarmSndStrength < 0) {
				alarmSndStrength = 0;
			}
			setAlarmVolume(alarmSndStrength, 0);
		}
	}
	
	@SuppressLint("NewApi")
	void toggleRecord(boolean playSound) {
		final long vCurrTime = System.currentTimeMillis();
		
		openDataHelper();
		
		final long vStartTime = timeRecord.getStartTime();
		
		long vTotTimes = 0;
		
		boolean isCounting = vStartTime != 0;
		
		final int vCounts;
		
		// Stopping counts the run: a start at 1,000 and a stop at 61,000 add one to the count and
		// 60,000 ms to the total. gapBefore goes back to 0 so the next start measures the
		// auto-stop interval from its own start.
		if (isCounting) {
			vCounts = timeRecord.getTotCounts() + 1;
			vTotTimes = vCurrTime - vStartTime + timeRecord.getTotTimes();
			timeRecord.setTotCounts(vCounts);
			timeRecord.setTotTimes(vTotTimes);
			timeRecord.setStartTime(0L);
			timeRecord.setEndTime(vCurrTime);
			timeRecord.setGapBefore(0L);
		} else {
			vCounts = timeRecord.getTotCounts();
			timeRecord.setStartTime(vCurrTime);
			timeRecord.setBeginTime(vCurrTime);
			timeRecord.setEndTime(0L);
		}
		
		if (isCounting) {
			tvTotCounts.setText(vCounts + "");
		} else {
			tvTotCounts.setText((vCounts) + "+");
		}
		
		if (isCounting) {
			final String strTimeInHhMmSsFormat = TimeFormatter.formatDuration(vTotTimes, true);
			tvTotHhmmss.setText(strTimeInHhMmSsFormat);

			final String strEndTime = TimeFormatter.formatDateTime(vCurrTime, 2, true, true, true);
			tvEndTime.setText(strEndTime);

			if (sdkVersion < Build.VERSION_CODES.JELLY_BEAN) {
				btnPlusOne.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_item_add_one));
			} else {
				btnPlusOne.setBackground(getResources().getDrawable(R.drawable.selector_item_add_one));
			}

			long vBeginTime0 = timeRecord.getBeginTime();
			long vEndTime0 = timeRecord.getEndTime();

			final String strDateTime = TimeFormatter.formatDateTime(vBeginTime0, 2, true, true, true);
			tvBeginTime.setText(strDateTime);

			final String strEndTime0 = TimeFormatter.formatDateTime(vEndTime0, 2, true, true, true);
			tvEndTime.setText(strEndTime0);
			
			final String strDurationTime = TimeFormatter.formatDuration(vEndTime0 - vBeginTime0, true);
			tvDurationTime.setText(strDurationTime);
			
			tvBeginTime.setTextColor(getResources().getColor(R.color.last_begin_end_time_text_not_bright));
			tvEndTime.setTextColor(getResources().getColor(R.color.last_begin_end_time_text_is_bright));
			tvDurationTime.setTextColor(getResources().getColor(R.color.last_begin_end_time_text_is_bright));
		} else {
			final String strDateTime = TimeFormatter.formatDateTime(vCurrTime, 2, true, true, true);
			tvBeginTime.setText(strDateTime);

			if (sdkVersion < Build.VERSION_CODES.JELLY_BEAN) {
				btnPlusOne.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_item_dec_one));
			} else {
				btnPlusOne.setBackground(getResources().getDrawable(R.drawable.selector_item_dec_one));
			}

			final String strBeginTime = TimeFormatter.formatDateTime(timeRecord.getBeginTime(), 2, true, true, true);
			tvBeginTime.setText(strBeginTime);
			tvEndTime.setText("-");
			tvDurationTime.setText("-");

			tvBeginTime.setTextColor(getResources().getColor(R.color.last_begin_end_time_text_is_bright));
			tvEndTime.setTextColor(getResources().getColor(R.color.last_begin_end_time_text_not_bright));
			tvDurationTime.setTextColor(getResources().getColor(R.color.last_begin_end_time_text_not_bright));
		}
		
		if (isCounting) {
			// lastTime records the moment of every toggle, in both branches.
			timeRecord.setLastTime(vCurrTime);
			
			String[] colNames = new String[] {
					"lastTime",
					"totCounts",
					"totTimes",
					"startTime",
					"endTime",
					"gapBefore",
			        "extra0s",
			};
			dataHelper.updateRecord(colNames, timeRecord);
			

			if (sdkVersion < Build.VERSION_CODES.JELLY_BEAN) {
				btnPlusOne.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_item_add_one));
			} else {
				btnPlusOne.setBackground(getResources().getDrawable(R.drawable.selector_item_add_one));
			}
		} else {
			timeRecord.setLastTime(vCurrTime);
			

			String[] colNames = new String[] {
					"lastTime",
					"startTime",
					"beginTime",
					"endTime",
					"extra0s",
			};
			dataHelper.updateRecord(colNames, timeRecord);

			if (sdkVersion < Build.VERSION_CODES.JELLY_BEAN) {
				btnPlusOne.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_item_dec_one));
			} else {
				btnPlusOne.setBackground(getResources().getDrawable(R.drawable.selector_item_dec_one));
			}
		}
		
		// Closed before the record table is used below; the two helpers are opened and closed
		// separately.
		closeDataHelperIfUnkept();

		// A playSound of false, used on the service path from refreshAll, skips both the click and
		// the vibration.
		if (playSound == true) {
			if (soundEnable) {
				if (isCounting) {
			        // Stopping plays the "plus" sample and starting plays "minus", at full volume
			        // on both channels without looping.
			        soundPool.play(soundIds.get("plus"), 1.0f, 1.0f, 0, 0, 1.0f);
				} else {
			        soundPool.play(soundIds.get("minus"), 1.0f, 1.0f, 0, 0, 1.0f);
				}
			}
		}
		
		if (playSound == true) {
			if (vibratorEnable == true) {
				int vibStrength = this.vibratorStrength;
				if (vibStrength > maxVibratorStrength) {
					vibStrength = maxVibratorStrength;
				} else if (vibStrength < 0) {
					vibStrength = 0;
				}
				if (vibrator != null  &&  vibrator.hasVibrator()) {
		        	// A 100 ms pulse at the preference strength; 5 of 10 steps gives 0.5, a run of
		        	// 1 ms on and off pulses.
		        	vibrator.vibrate(buildPattern((float) vibStrength / maxVibratorStrength, 100), -1);
				}
			}
		}
		
		if (isCounting) {
			String strTableName = "" + timeRecord.getId();
			// The finished run goes into the record table with its start and length, after the
			// totals have been saved.
			addRecordEntry(strTableName, vStartTime, vCurrTime - vStartTime, null, 0);
		}
		
		// For auto-stop timers, stopping cancels the pending alarm and starting schedules it at
		// start + gapBefore + interval.
		if (timeRecord.isAutoStop()) {
			if (isCounting) {
                AlarmReceiverHolder.receiver.cancelAlarm(getApplicationContext(), recordId);
				tvAutoStopAt.setText("");
				tvAutoStopAt.setVisibility(View.INVISIBLE);
			} else {
                Calendar autoStopAt = Calendar.getInstance();
				long baseTime = timeRecord.getStartTime();
				long offset = timeRecord.getGapDays() * 24L*60*60*1000
						   + timeRecord.getGapHours() * 60L*60*1000
						   + timeRecord.getGapMinutes() * 60L*1000
						   ;
				// gapBefore is 0 after a stop, so a fresh start with 0 days, 1 hour and 0 minutes
				// at time T fires at T + 3,600,000 ms.
				long timeAutoStopAt = baseTime + timeRecord.getGapBefore() + offset; 
				autoStopAt.setTimeInMillis(timeAutoStopAt);
                AlarmReceiverHolder.receiver.scheduleAlarm(getApplicationContext(), recordId, autoStopAt);
    				
				String str = TimeFormatter.formatDateTime(timeAutoStopAt, 2, true, true, true);
				tvAutoStopAt.setText(getString(R.string.AutoStopAt) + " " + str);
				tvAutoStopAt.setVisibility(View.VISIBLE);
			}
		} else {
			tvAutoStopAt.setText("");
			tvAutoStopAt.setVisibility(View.INVISIBLE);
		}
	}
	
    SharedPreferences prefs;
	
	/**
	 * Stops the timer only if it is running; used on the service path, where a stopped timer is
	 * left as it is.
	 */
	void toggleRecordIfStarted(boolean playSound) {
		boolean isCounting = timeRecord.getStartTime() != 0;
		
		if (isCounting == false) {
			return;
		}
		
		toggleRecord(playSound);
		
		updateStartButton();
	}
	
	MediaPlayer mediaPlayer;
    Handler alarmHandler = new Handler();
	/**
	 * Runs 60 seconds after the alarm dialog appears and ends the sound, vibration, volume change
	 * and wake lock while the dialog stays up; the dismiss listener removes it if the user
	 * confirms first.
	 */
	private Runnable stopAlarmTask = new Runnable() {
	    @Override
	    public void run() {
	    	releaseWakeLock();
	    	if (mediaPlayer != null) {
	    		if (mediaPlayer.isPlaying()) {
	    			mediaPlayer.stop();
	    		}
	    	}
	    	restoreAlarmVolume();
	    	if (vibrateTask != null) {
	    		vibrateTask.stopVibration();
	    	}
			launchedFromService = false;
	    }
	};
	
	Dialog alarmDialog = null;
	
	/**
	 * Redraws the whole screen when the refresh action arrives through LocalBroadcastManager.
	 */
	private class RefreshReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A paused activity refreshes when it resumes; a chain started now would run beside
			// the one onResume starts.
			if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
				return;
			}
			// The pending tick is removed before refreshAll posts a new one, so only one
			// one-second chain runs; this also restores the music volume, which refreshAll sets
			// again.
			stopUiRefresh();
			refreshAll();
		}
	}
	
	LocalBroadcastManager localBroadcastManager;
	
	RefreshReceiver refreshReceiver = new RefreshReceiver();
	
	/**
	 * Registered in onCreate and unregistered in onDestroy, so broadcasts also arrive while
	 * paused; the lifecycle check in onReceive handles that case.
	 */
	void registerRefreshReceiver() {
		localBroadcastManager = LocalBroadcastManager.getInstance(SingleMgrActivity.this);
		IntentFilter intentFilter = new IntentFilter("LOCAL_BROADCAST_ACTION_RefreshUI");
		localBroadcastManager.registerReceiver(refreshReceiver, intentFilter);
		
	}
	
	void unregisterRefreshReceiver() {
		localBroadcastManager.unregisterReceiver(refreshReceiver);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled picker leaves the current choice, and the data is read only for an OK
		// result.
		if (resultCode != RESULT_OK) {
			return;
		}
		
		Uri uri = (Uri) data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
		if (uri != null  &&  requestCode == 0x100) {
			// Stored only in the dialog's working copy; it reaches the database when the settings
			// are confirmed.
			songUri = uri.toString();

			Ringtone ringtone = RingtoneManager.getRingtone(SingleMgrActivity.this, Uri.parse(songUri));
			String strName = ringtone.getTitle(SingleMgrActivity.this);
			btnSongName.setText(strName);
		}
	}
	
	LinearLayout llRoot;
	LinearLayout llTitlebar;
	EditTextWithBackKey etTitle;
	Button btnColorCircle;
	Button btnEditTitle;
	
	@SuppressLint("NewApi")
	void bindTitleViews() {
		applyRowBackground(timeRecord.getColorInfo(), llRoot, llTitlebar, etTitle);
		etTitle.setText(timeRecord.getName());

		btnColorCircle.setOnClickListener(new ColorButtonClickListener(this));
		
		btnEditTitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Editing starts with the cursor at the end of the title and the keyboard shown.
				etTitle.setFocusableInTouchMode(true);
				etTitle.requestFocus();
				etTitle.setSelection(etTitle.getText().toString().length());
				InputMethodManager imm = (InputMethodManager) SingleMgrActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(etTitle, InputMethodManager.SHOW_IMPLICIT);
			}
		});
		
		btnPopupMenu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				PopupMenu popup = new PopupMenu(SingleMgrActivity.this, v);
				
				final Menu menu = popup.getMenu();
				MenuInflater menuInflater = popup.getMenuInflater();
				menuInflater.inflate(R.menu.single_mgr_option_menu, menu);
				
				// force the popup menu to show its icons
				try {
		            Field[] fields = popup.getClass().getDeclaredFields();
		            for (Field field : fields) {
		                if ("mPopup".equals(field.getName())) {
		                    field.setAccessible(true);
		                    Object menuPopupHelper   = field.get(popup);
		                    // A failure in this reflection is printed and the menu is shown
		                    // without the forced icons.
		                    Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
		                    Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
		                    setForceIcons.invoke(menuPopupHelper, true);
		                    break;
		                }
		            }
		        } catch (Exception e) {
		            e.printStackTrace();
		        }
				
				final int textColorId = 0xffb2ff66;
				String menuAnalysisTitle = getString(R.string.popupmenu_history_analysis);
				SpannableString s = new SpannableString(menuAnalysisTitle);
				// The analysis entry gets its own text color through a span over its whole title.
				s.setSpan(new ForegroundColorSpan(textColorId), 0, s.length(), 0);
			    MenuItem item = menu.findItem(R.id.history_analysis);
			    item.setTitle(s);
				
				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						switch (item.getItemId()) {
						case R.id.history_analysis: {
							Intent intent = new Intent();
							intent.setClass(SingleMgrActivity.this, History1Activity.class);
							
							Bundle bundle = new Bundle();
							// Both history screens receive the timer id under the key "id", the
							// same key this activity reads.
							bundle.putString("id", recordId);
							
							intent.putExtras(bundle);
							
							SingleMgrActivity.this.startActivity(intent);
						}
							break;
						case R.id.history_list: {
							Intent intent = new Intent();
							intent.setClass(SingleMgrActivity.this, History0Activity.class);
							
							Bundle bundle = new Bundle();
							bundle.putString("id", recordId);
							
							intent.putExtras(bundle);
							
							SingleMgrActivity.this.startActivity(intent);
						}
							break;
						}
						return true;
					}
				});
				
				popup.show();
			}
		});
		
		// Focus goes to the root, so the title field is not focused on entry.
		llRoot.setFocusableInTouchMode(true);
		llRoot.requestFocus();

		etTitle.setOnEditTextWithBackKeyEventListener(new ActionListener() {
			@Override
			public void onTriggered() {
				// Posting message 512 runs saveTitle on a later turn of the main loop instead of
				// inside the back-key callback.
				Message updateTitleMessage = handler.obtainMessage();
				updateTitleMessage.what = 512;
				handler.sendMessageDelayed(updateTitleMessage, 1);
			}
		});
		etTitle.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			/**
			 * on search, done or enter: save the title and hide the keyboard
			 */
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH
						|| actionId == EditorInfo.IME_ACTION_DONE
						|| (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event
								.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					// Enter, Done or Search saves at once, and the keyboard is then hidden.
					saveTitle();
					InputMethodManager imm = (InputMethodManager) SingleMgrActivity.this
							.getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(etTitle.getWindowToken(), 0);
					return true;
				}
				return false;
			}
		});

		etTitle.setFilters(new InputFilter[] { new FileNameInputFilter() });
	}

	Button btnPopupMenu;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		ActionBar actionBar = getSupportActionBar();

		if (actionBar != null) {
			actionBar.hide();
		}
		
		setContentView(R.layout.activity_single_mgr);
		
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// The intent must carry an extras bundle with "id"; "isLanchFromService" reads as false
		// when absent.
		recordId = bundle.getString("id");
		launchedFromService = bundle.getBoolean("isLanchFromService");
		
		if (launchedFromService) {
			// The wake lock is taken before the UI is built, so the screen is on when refreshAll
			// later runs the service path.
			acquireWakeLock();
		}
		
		// Hardware volume keys adjust the music stream, the one the click sounds play on.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AudioManager audioMgr = getAudioManager();
		// The stream maxima must be read before loadPreferences, which scales the stored
		// percentages by them.
		maxMusicVolume = audioMgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		maxAlarmVolume = audioMgr.getStreamMaxVolume(AudioManager.STREAM_ALARM);
		
		loadPreferences();
		
		bindViews();
		
        // Up to 5 simultaneous streams on the music stream; the two click samples load
        // asynchronously and are played by id.
        this.soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
        
		soundIds.put("plus", soundPool.load(this, R.raw.btn_plus_click, 1));
		soundIds.put("minus", soundPool.load(this, R.raw.btn_minus_click, 1));
		
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        registerRefreshReceiver();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Every resume reloads the timer from the database and restarts the one-second refresh.
		refreshAll();
	}

	@Override
	protected void onPause() {
		// Stopping the refresh before super.onPause also restores the music volume that refreshAll
		// changed.
		stopUiRefresh();
		super.onPause();
	}
	
	Handler uiHandler = new Handler();
	
	private Runnable refreshTask = new Runnable() {
	    @Override
	    public void run() {
	        // The next tick is posted before the views are updated, which keeps a one-second chain
	        // going until stopUiRefresh removes it.
	        uiHandler.postDelayed(refreshTask, 1000);
	        updateTimeViews();
	    }
	};
	
	void stopUiRefresh() {
		uiHandler.removeCallbacks(refreshTask);
		restoreMediaVolume();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Teardown unregisters the receiver, closes a kept helper, and releases the wake lock, the
		// media player and the sound pool.
		unregisterRefreshReceiver();
		closeDataHelperIfKept();
		releaseWakeLock();
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		soundPool.release();
	}
	
	ProgressDialog progressDialog;
	VibrateTask vibrateTask;
	
	void refreshAll() {
		// The music volume is set on every resume and restored in stopUiRefresh.
		applyRecordMediaVolume();
		openDataHelper();
		// timeRecord is replaced by a fresh copy each time, so changes made to the previous object
		// must already have been saved.
		timeRecord = dataHelper.queryRecord(recordId);
		closeDataHelperIfUnkept();
		
		bindTitleViews();
		
		refreshCounters();
		
		updateLockerButtons();
		
		bindSettingsButton();
		
		updateStartButton();
		
		// The service path runs once: the flag is cleared, a running timer is stopped without
		// sound, and an auto-stop timer gets the alarm dialog through message 513, which opens it
		// after refreshAll has finished. Without auto-stop the wake lock is released at once.
		if (launchedFromService == true) {
			toggleRecordIfStarted(false);
			if (timeRecord.isAutoStop()) {
				launchedFromService = false;
				Message msg = handler.obtainMessage();
				msg.what = 513;
				handler.sendMessageDelayed(msg, 0);
			} else {
				launchedFromService = false;
				releaseWakeLock();
			}
		}
		uiHandler.postDelayed(refreshTask, 1000);
	}
	
	/**
	 * Saves the edited title in the name column and moves focus back to the root so the title
	 * field stops editing.
	 */
	public void saveTitle() {
		openDataHelper();
		String newTitle = etTitle.getText().toString();
		timeRecord.setName(newTitle);
		// A selection at 0 shows the start of a long title once editing ends.
		etTitle.setSelection(0);
		
		String[] colNames = new String[] {
				"name",
		};
		dataHelper.updateRecord(colNames, timeRecord);
		closeDataHelperIfUnkept();
		llRoot.setFocusableInTouchMode(true);
		llRoot.requestFocus();
	}
}
