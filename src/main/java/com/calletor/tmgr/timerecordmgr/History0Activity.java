/*
 * Shows the time entries of one record, filtered to a day (optionally a single hour), a week, a
 * month, a year or all time, with a count and total-duration summary above the list. onCreate
 * reads the record id and an optional day and hour from the intent extras, loads display
 * preferences and binds the views. Each onResume then reloads the record and its entry table,
 * builds the spinners, navigation and list adapter, and calls updateDateLabel followed by
 * refreshRange. The shared state is calendar (the chosen date), rangeStart/rangeEnd (the window
 * that date implies), timeRangeType, hourFilter and noteOnly. Each control changes one of these,
 * recomputes the window with updateDateLabel, and then loadRows clips every entry to the window
 * and refills the adapter and the summary.
 */
package com.calletor.tmgr.timerecordmgr;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * The activity is itself the DatePickerDialog listener, so a date chosen in DatePickerFragment
 * arrives in onDateSet below.
 */
public class History0Activity extends AppCompatActivity implements DatePickerDialog.OnDateSetListener {

	/**
	 * Read once per instance; applyRowColors uses it to choose between the pre-Jelly Bean and the
	 * newer background setter.
	 */
	final int sdkVersion = android.os.Build.VERSION.SDK_INT;

	Button settingsButton;
	LinearLayout titleBar;
	TextView titleView;

	/**
	 * Must be shown from a History0Activity. onCreateDialog casts the host, seeds the picker with
	 * the host's calendar and passes the host as listener, so the chosen date is written back
	 * through onDateSet.
	 */
	public static class DatePickerFragment extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			History0Activity activity = (History0Activity) getActivity();

			int year = activity.calendar.get(Calendar.YEAR);
			int month = activity.calendar.get(Calendar.MONTH);
			int day = activity.calendar.get(Calendar.DAY_OF_MONTH);

			return new DatePickerDialog(activity,
					android.R.style.Theme_Holo_Dialog, activity, year, month,
					day);
		}
	}

	// DB
	private TimeRecordDbHelper dbHelper = null;
	/**
	 * Never reassigned in this class, so releaseDbIfUnused closes dbHelper right after each query
	 * and releaseDb finds nothing to close.
	 */
	boolean keepDbOpen = false;

	private RecordDbHelper tableHelper = null;
	/**
	 * Also left false, so the table helper opened in onResume is closed again by
	 * releaseTableHelper straight after listRecords.
	 */
	boolean keepTableOpen = false;

	String recordId = ""; // Record table name: tr_tbl_[recordId]
	/**
	 * Reloaded on every onResume; it supplies the title name, the color index and the start time
	 * of a session in progress.
	 */
	private Timer timeRecord = null; // Main Record.
	// Intent Data
	boolean hasDayAndHours = false;
	/**
	 * Read only when hasDayAndHours is set; the day instant becomes the initial calendar.
	 */
	long dayMillis = 0;
	/**
	 * Copied into hourFilter, where 24 means the whole day rather than one hour.
	 */
	int hourIndex = 24;

	/**
	 * All entries of the record, newest start first. loadRows writes durationInRange into these
	 * same objects, so the values hold only for the last window loaded.
	 */
	ArrayList<TimeRecord> entries = null;

	/**
	 * Reused list: each loadRows clears and refills it, then hands it to the adapter with
	 * setItems.
	 */
	ArrayList<TimeRecord> shownEntries = new ArrayList<TimeRecord>();

	ListView listView;
	TimeRecordListAdapter entryAdapter = null;

	/**
	 * Synthetic pending entry built in onResume when the record has a nonzero start time; null
	 * otherwise.
	 */
	TimeRecord runningRecord = null;
	/**
	 * Set by loadRows when the running entry overlaps the window; showSummary then adds "+" after
	 * the count.
	 */
	boolean hasRunningInRange = false;
	/**
	 * Counts only stored entries with positive time in the window; the running entry never
	 * increments it.
	 */
	int entryCount = 0;
	/**
	 * Sum of in-window milliseconds, including the running entry's share.
	 */
	long totalMillis = 0;

	boolean show24Hour = true;
	int dateFormatIndex = 2; // 0: MM/dd/yyyy; 1: dd/MM/yyyy; 2: yyyy/MM/dd
	boolean showWeek = true;
	boolean showSeconds = true;

	int timeRangeType = 0; // 0:day, 1:week, 2:month, 3:year, 4:exhibition
							// (ALL)
	boolean noteOnly = false;

	SharedPreferences prefs;

	/**
	 * The date the user navigates. Every window is derived from it, and the Prev/Next buttons and
	 * the date picker change only this field.
	 */
	public GregorianCalendar calendar;

	/**
	 * Inclusive window bounds: rangeEnd holds the last millisecond inside the window. Week and Day
	 * modes replace rangeStart with a fresh clone, so other code must read the field again rather
	 * than keep a reference.
	 */
	public GregorianCalendar rangeStart;
	public GregorianCalendar rangeEnd;

	// Calendar view
	LinearLayout titleBar2;
	Button previousButton;
	Button nextButton;
	TextView calendarText;
	Spinner typeSpinner;
	CheckBox noteOnlyCheck;
	Spinner hourSpinner;

	TextView messageView;

	/**
	 * Equals the hourSpinner position one to one and is read only in Day mode.
	 */
	int hourFilter = 24; // 0~23: Hour index, 24:0~23

	/**
	 * Must run after setContentView, because every lookup here assumes the activity layout; it
	 * also wires the settings button that edits the display format.
	 */
	private void bindViews() {

		settingsButton = (Button) findViewById(R.id.btn_settings);
		titleBar = (LinearLayout) findViewById(R.id.ll_titlebar);
		titleView = (TextView) findViewById(R.id.tv_title);

		typeSpinner = (Spinner) findViewById(R.id.sp_datetime_type);

		titleBar2 = (LinearLayout) findViewById(R.id.calendar_titlebar);
		previousButton = (Button) findViewById(R.id.calendar_previous);
		calendarText = (TextView) findViewById(R.id.calendar_textview);
		nextButton = (Button) findViewById(R.id.calendar_next);
		hourSpinner = (Spinner) findViewById(R.id.calendar_hour);
		noteOnlyCheck = (CheckBox) findViewById(R.id.cb_note_only);

		messageView = (TextView) findViewById(R.id.tv_message);

		listView = (ListView) findViewById(R.id.clv1_ListView);

		// *** <Settings button>
		settingsButton.setOnClickListener(new View.OnClickListener() {
			// Builds a fresh dialog on each click, preloads its controls from the current display
			// fields, and writes them back only when OK is pressed.
			public void onClick(View v) {
				// ---Create the dialog box--------------------------------------
				final Dialog dialog = new Dialog(History0Activity.this,
						android.R.style.Theme_Dialog);

				// hide the dialog box title
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.dialog_datetime_format);
				dialog.setCancelable(true);

				CheckBox show24HourCheck = (CheckBox) dialog
						.findViewById(R.id.cb_24hour);

				RadioButton mdyRBtn = (RadioButton) dialog
						.findViewById(R.id.datefmt_mon_day_year);
				RadioButton dmyRBtn = (RadioButton) dialog
						.findViewById(R.id.datefmt_day_mon_year);
				RadioButton ymdRBtn = (RadioButton) dialog
						.findViewById(R.id.datefmt_year_mon_day);

				CheckBox showWeekCheck = (CheckBox) dialog
						.findViewById(R.id.cb_show_week); // show week of day
															// (Sun., Mon., Tue.,
															// Wed., Thur., Fri.
															// or Sat.)
				CheckBox showSecondsCheck = (CheckBox) dialog
						.findViewById(R.id.cb_show_seconds);

				Button btnOk = (Button) dialog.findViewById(R.id.btn_confirm);
				Button btnCancel = (Button) dialog.findViewById(R.id.btn_cancel);

				// *** <Initiation>
				if (show24Hour) {
					show24HourCheck.setChecked(true);
				} else {
					show24HourCheck.setChecked(false);
				}

				// Any index other than 0 or 1 checks the year-first button, which is the same
				// fallback the label code uses.
				switch (dateFormatIndex) {
				case 0: // MM/dd/yyyy
					mdyRBtn.setChecked(true);
					dmyRBtn.setChecked(false);
					ymdRBtn.setChecked(false);
					break;
				case 1: // dd/MM/yyyy
					mdyRBtn.setChecked(false);
					dmyRBtn.setChecked(true);
					ymdRBtn.setChecked(false);
					break;
				default: // yyyy/MM/dd
					mdyRBtn.setChecked(false);
					dmyRBtn.setChecked(false);
					ymdRBtn.setChecked(true);
				}

				if (showWeek) {
					showWeekCheck.setChecked(true);
				} else {
					showWeekCheck.setChecked(false);
				}

				if (showSeconds) {
					showSecondsCheck.setChecked(true);
				} else {
					showSecondsCheck.setChecked(false);
				}
				// *** </Initiation>

				// *** <Confirm button>
				btnOk.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						// The fields are set first, then persisted, then used: updateDateLabel
						// reformats the range label, and refreshRange reaches loadRows, which
						// passes the new options to the adapter before redrawing.
						show24Hour = show24HourCheck.isChecked();

						// Buttons are tested in order mdy, dmy; if neither is checked the
						// year-first index 2 is kept.
						if (mdyRBtn.isChecked()) {
							dateFormatIndex = 0;
						} else {
							if (dmyRBtn.isChecked()) {
								dateFormatIndex = 1;
							} else {
								dateFormatIndex = 2;
							}
						}
						showWeek = showWeekCheck.isChecked();
						showSeconds = showSecondsCheck.isChecked();

						savePrefs();

						updateDateLabel();

						refreshRange();

						dialog.dismiss();
					}
				});
				// *** </Confirm button>

				// *** <Cancel button>
				btnCancel.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						// Close dialog
						dialog.dismiss();
					}
				});
				// *** </Cancel button>

				dialog.setOnShowListener(new DialogInterface.OnShowListener() {
					@Override
					public void onShow(DialogInterface dialog) {
					}
				});

				// Display dialog
				dialog.show();
			}
		});
		// *** </Settings button>

	}

	// *** <updateTitle>
	@SuppressLint("NewApi")
	void updateTitle() {
		// Needs timeRecord, which onResume loads before calling this.
		applyRowColors(timeRecord.getColorInfo(), titleBar, titleView);

		titleView.setText(timeRecord.getName());
	}

	// *** </updateTitle>

	// *** <Database helper>
	void initTableHelper(String recordId) {
		// Opens a helper only when none is held; while one is open, the recordId argument is not
		// used.
		if (tableHelper == null) {
			// Open DB
			tableHelper = new RecordDbHelper(this, "tr_tbl_"
					+ recordId);
		}
	}

	/**
	 * Closes and drops dbHelper after a query unless keepDbOpen asks to keep it; the next
	 * ensureDbHelper reopens it.
	 */
	void releaseDbIfUnused() {
		if (!keepDbOpen) {
			if (dbHelper != null) {
				dbHelper.close();
				dbHelper = null;
			}
		}
	}

	// *** </Database helper>

	// ===============================================================
	// Life cycle :)

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// No title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// The action bar is hidden so the layout's own title bar, colored by updateTitle, is the
		// only header.
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.hide();
		}

		setContentView(R.layout.activity_history_0);

		// Parameters passed by the caller
		Bundle myIntent = getIntent().getExtras();

		// getExtras is dereferenced directly, so the activity must be started with extras that
		// carry this id.
		recordId = myIntent.getString("id"); // Parent record ID
		// Read before loadPrefs, which forces Day mode when this flag is set.
		hasDayAndHours = myIntent.getBoolean("Has_DayAndHours");
		if (hasDayAndHours) {
			dayMillis = myIntent.getLong("Day_Millis");
			hourIndex = myIntent.getInt("Hour_Index");
		}

		// Preferences
		loadPrefs();

		// Controls
		bindViews();

		// With a given day the instant is kept as passed; updateDateLabel later snaps the window
		// to the hour or the midnight. Without it the view starts at today's midnight.
		if (hasDayAndHours) {
			hourFilter = hourIndex; // 0~23: Hour index, 24:0~23
			calendar = (GregorianCalendar) GregorianCalendar.getInstance();
			calendar.setTimeInMillis(dayMillis);
			// Forces Calendar to compute its fields now, so later set calls start from a
			// normalized date.
			calendar.getTimeInMillis();
		} else {
			calendar = (GregorianCalendar) GregorianCalendar.getInstance();
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			// Set time to 00:00.000
			calendar.getTimeInMillis();
		}

		// Separate copies so the window can be changed without moving calendar; updateDateLabel
		// overwrites both before they are used.
		rangeStart = (GregorianCalendar) calendar.clone();
		rangeEnd = (GregorianCalendar) calendar.clone();
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month);
		calendar.set(Calendar.DAY_OF_MONTH, day);

        calendar.getTimeInMillis();

		updateDateLabel();

		refreshRange();
	}

	@Override
	protected void onDestroy() {
		// Closes a helper kept open, then stores the display format and, unless a day was given,
		// the range type.
		super.onDestroy();

		releaseDb();

		// Save preferences(display format)
		savePrefs();

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		// Runs on every return to the activity, so the entry list and the running state reflect
		// changes made elsewhere.
		super.onResume();

		// Record information: Start time
		ensureDbHelper();
		timeRecord = dbHelper.queryRecord(recordId);
		releaseDbIfUnused();

		// A nonzero start time marks a session in progress. It is listed as a pending entry whose
		// duration runs up to now: started 10:00, resumed 10:45, duration 2,700,000 ms.
		long runningRecordStart = timeRecord.getStartTime();

		if (runningRecordStart != 0) {
			// Running
			long now = System.currentTimeMillis();

			runningRecord = new TimeRecord();
			runningRecord.setPending(true);

			runningRecord.setStartTime(runningRecordStart);
			runningRecord.setDuration(now - runningRecordStart);

		} else {
			runningRecord = null;
		}

		// *** <Get records in DB>
		initTableHelper(recordId);
		// Newest first by start time; loadRows keeps this order in shownEntries.
		entries = tableHelper.listRecords("sTime DESC");
		releaseTableHelper();
		// *** </Get records in DB>

		// Record name
		updateTitle();

		// DateTime range type
		setupTypeSpinner();

		// Calendar range title
		setupNavigation();

		// ListView
		entryAdapter = new TimeRecordListAdapter(this, timeRecord, recordId,
				entries);
		// The adapter is rebuilt each resume over the full list; loadRows then replaces its items
		// with the filtered list.
		entryAdapter.setDisplayOptions(show24Hour, dateFormatIndex, showWeek,
				showSeconds);

		listView.setAdapter(entryAdapter);

		// Must precede refreshRange, because loadRows reads rangeStart and rangeEnd as computed
		// here.
		updateDateLabel();

		refreshRange();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Closes only a helper kept open through keepDbOpen; helpers that are not kept are already
	 * closed by releaseDbIfUnused.
	 */
	void releaseDb() {
		if (keepDbOpen) {
			if (dbHelper != null) {
				dbHelper.close();
				dbHelper = null;
			}
		}
	}

	/**
	 * Counterpart of initTableHelper; the next initTableHelper opens a new helper.
	 */
	void releaseTableHelper() {
		if (!keepTableOpen) {
			if (tableHelper != null) {
				tableHelper.close();
				tableHelper = null;
			}
		}
	}

	// ================================================================

	// *** <Calendar view>
	void refreshRange() {
		// Passes the current fields straight through, so updateDateLabel must have refreshed the
		// window first after any change to calendar, timeRangeType or hourFilter.
		loadRows(timeRangeType, rangeStart, rangeEnd, noteOnly);
	}

	/**
	 * Defaults when nothing is stored: 24-hour clock, year-first dates, weekday and seconds shown,
	 * Day mode.
	 */
	void loadPrefs() {
		// savePrefs writes to the same preference file under the same keys; renaming either side
		// loses the stored format.
		prefs = getSharedPreferences("JK.FANTASY_TimeRecordMgr_V1.0.0.ini",
				MODE_PRIVATE);

		show24Hour = prefs.getBoolean("show_24hour", true);
		dateFormatIndex = prefs.getInt("datefmt_index", 2);
		showWeek = prefs.getBoolean("show_week", true);
		showSeconds = prefs.getBoolean("show_seconds", true);

		// Do not use previous range type when a day and hour are given.
		if (hasDayAndHours) {
			timeRangeType = 0;
		} else {
			timeRangeType = prefs.getInt("datetime_type", 0);
		}
	}

	/**
	 * Lazily opens the main database; releaseDbIfUnused pairs with it after each query.
	 */
	void ensureDbHelper() {
		if (dbHelper == null) {
			// Open DB
			dbHelper = new TimeRecordDbHelper(this);
		}
	}

	/**
	 * Works in two passes: first it sets rangeStart and rangeEnd from calendar for the current
	 * type, then it writes the matching label. Type 4 (all) changes neither the window nor the
	 * label.
	 */
	public void updateDateLabel() {
		GregorianCalendar monday = null;

		if (timeRangeType != 4) {
			// The year window starts on Jan 1 00:00:00.000 of calendar's year and spans that
			// year's day count: with fixed-length days, 2024's 366 days end at Dec 31
			// 23:59:59.999.
			if (timeRangeType == 3) { // Year
				int year = calendar.get(Calendar.YEAR);

				rangeStart.set(Calendar.YEAR, year); // Year
				rangeStart.set(Calendar.MONTH, 0); // Month: January
				rangeStart.set(Calendar.DAY_OF_MONTH, 1); // First day of month
				rangeStart.set(Calendar.HOUR_OF_DAY, 0); // 0hr.
				rangeStart.set(Calendar.MINUTE, 0); //
				rangeStart.set(Calendar.SECOND, 0); //
				rangeStart.set(Calendar.MILLISECOND, 0); // 0msec.
				rangeStart.getTimeInMillis();

				// Taken from calendar, which is in the same year as rangeStart, so leap years
				// count 366.
				int days = calendar.getActualMaximum(Calendar.DAY_OF_YEAR);

				rangeEnd.setTimeInMillis(rangeStart.getTimeInMillis()
						+ (((long) days) * 86400000L) - 1); // +days-1msec.
			} else if (timeRangeType == 2) { // Month
				int year = calendar.get(Calendar.YEAR);
				int month = calendar.get(Calendar.MONTH);

				rangeStart.set(Calendar.YEAR, year); // Year
				rangeStart.set(Calendar.MONTH, month); // Month
				rangeStart.set(Calendar.DAY_OF_MONTH, 1); // First day of month
				rangeStart.set(Calendar.HOUR_OF_DAY, 0); // 0hr.
				rangeStart.set(Calendar.MINUTE, 0); //
				rangeStart.set(Calendar.SECOND, 0); //
				rangeStart.set(Calendar.MILLISECOND, 0); // 0msec.
				rangeStart.getTimeInMillis();

				// Uses calendar's month length, so a date in February 2023 gives 28 days and the
				// window ends Feb 28 23:59:59.999.
				int days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

				rangeEnd.setTimeInMillis(rangeStart.getTimeInMillis()
						+ (((long) days) * 86400000L) - 1); // +days-1msec.

			} else if (timeRangeType == 1) { // Week
				// With Sunday as first day, setting DAY_OF_WEEK to Sunday moves back to the Sunday
				// on or before the date: Wednesday Mar 13, 2024 gives Sunday Mar 10 00:00 through
				// Saturday Mar 16 23:59:59.999.
				rangeStart = (GregorianCalendar) calendar.clone();
				monday = rangeStart;

				monday.setFirstDayOfWeek(Calendar.SUNDAY);

				monday.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
				monday.set(Calendar.HOUR_OF_DAY, 0); // 0hr.
				monday.set(Calendar.MINUTE, 0); //
				monday.set(Calendar.SECOND, 0); //
				monday.set(Calendar.MILLISECOND, 0); // 0msec.
				monday.getTimeInMillis();

				// DAY_OF_WEEK's actual maximum is 7, so the week window is seven days long.
				int days = calendar.getActualMaximum(Calendar.DAY_OF_WEEK);

				rangeEnd.setTimeInMillis(rangeStart.getTimeInMillis() // Sunday
																			// 0:00
						+ (((long) days) * 86400000L) - 1); // +days-1msec.
			} else if (timeRangeType == 0) { // Day (default)
				rangeStart = (GregorianCalendar) calendar.clone();

				// hourFilter 24 (or any value outside 0 to 23) yields the whole day from midnight;
				// 9 yields 09:00:00.000 through 09:59:59.999.
				if ((hourFilter < 0) || (hourFilter > 23)) {
					rangeStart.set(Calendar.HOUR_OF_DAY, 0);
				} else {
					// 00~23
					rangeStart.set(Calendar.HOUR_OF_DAY, hourFilter);
				} 

				rangeStart.set(Calendar.MINUTE, 0);
				rangeStart.set(Calendar.SECOND, 0);
				rangeStart.set(Calendar.MILLISECOND, 0); // 0msec.
				rangeStart.getTimeInMillis();

				if ((hourFilter < 0) || (hourFilter > 23)) {
					rangeEnd.setTimeInMillis(rangeStart.getTimeInMillis() + 86400000L - 1); // +24hr
				} else {
					rangeEnd.setTimeInMillis(rangeStart.getTimeInMillis() + 3600000L - 1); // +1hr
				}
			}
		}

		// The label follows dateFormatIndex with the same fallback: any index other than 0 or 1 is
		// treated as year-first.
		if (timeRangeType != 4) {
			if (timeRangeType == 3) {
				calendarText.setTextSize(16);
				calendarText.setText("" + DateFormat.format("yyyy", rangeStart));
			} else if (timeRangeType == 2) {
				String monthStr = "";

				// The month label has no day, so both day-first and month-first settings show
				// month before year.
				if (dateFormatIndex != 0 && dateFormatIndex != 1) {
					monthStr += DateFormat.format("yyyy/MM", rangeStart);
				} else {
					monthStr += DateFormat.format("MM/yyyy", rangeStart);
				}

				calendarText.setTextSize(16);
				calendarText.setText(monthStr);

			} else if (timeRangeType == 1) { // Week
				String weeklyStr = "";

				// The week label shows both ends with the weekday and uses a smaller text size to
				// fit the longer string.
				if (dateFormatIndex != 1) {
					if (dateFormatIndex != 0) { // yyyy/MM/dd[E]
						weeklyStr += DateFormat.format("yyyy/MM/dd[E]",
								rangeStart);
						weeklyStr += " ~ ";
						weeklyStr += DateFormat.format("yyyy/MM/dd[E]",
								rangeEnd);
					} else { // MM/dd/yyyy[E]
						weeklyStr += DateFormat.format("MM/dd/yyyy[E]",
								rangeStart);
						weeklyStr += " ~ ";
						weeklyStr += DateFormat.format("MM/dd/yyyy[E]",
								rangeEnd);
					}
				} else { // dd/MM/yyyy[E]
					weeklyStr += DateFormat.format("dd/MM/yyyy[E]", rangeStart);
					weeklyStr += " ~ ";
					weeklyStr += DateFormat.format("dd/MM/yyyy[E]", rangeEnd);
				}

				calendarText.setTextSize(12);
				calendarText.setText(weeklyStr);

			} else if (timeRangeType == 0) { // Day (default)
				String dailyStr = "";
				if (dateFormatIndex != 1) {
					if (dateFormatIndex != 0) { // yyyy/MM/dd[E]
						dailyStr += DateFormat
								.format("yyyy/MM/dd [E]", rangeStart);
					} else { // MM/dd/yyyy[E]
						dailyStr += DateFormat
								.format("MM/dd/yyyy [E]", rangeStart);
					}
				} else { // dd/MM/yyyy[E]
					dailyStr += DateFormat
							.format("dd/MM/yyyy [E]", rangeStart);
				}

				calendarText.setTextSize(16);

				calendarText.setText(dailyStr);
			}
		}
	}

	void savePrefs() {
		// In day-and-hour mode the range type is left out, so the forced Day mode does not
		// overwrite the user's stored range type.
		if (hasDayAndHours) {
			prefs = getSharedPreferences("JK.FANTASY_TimeRecordMgr_V1.0.0.ini",
					MODE_PRIVATE);
			SharedPreferences.Editor psE = prefs.edit();

			psE.putBoolean("show_24hour", show24Hour);
			psE.putInt("datefmt_index", dateFormatIndex);
			psE.putBoolean("show_week", showWeek);
			psE.putBoolean("show_seconds", showSeconds);

			// commit writes synchronously, which matters when this runs from onDestroy.
			psE.commit();
		} else {
			prefs = getSharedPreferences("JK.FANTASY_TimeRecordMgr_V1.0.0.ini",
					MODE_PRIVATE);
			SharedPreferences.Editor psE = prefs.edit();

			psE.putBoolean("show_24hour", show24Hour);
			psE.putInt("datefmt_index", dateFormatIndex);
			psE.putBoolean("show_week", showWeek);
			psE.putBoolean("show_seconds", showSeconds);

			psE.putInt("datetime_type", timeRangeType);

			psE.commit();
		}
	}

	/**
	 * Moves calendar one unit of the current range type; year and month steps clamp the day of
	 * month to the target month's length. All mode does not move.
	 */
	protected void moveRangeForward() {
		GregorianCalendar nextMonthFirstDay;
		if (timeRangeType != 4) {
			if (timeRangeType == 3) { // Year
				// Same month of the next year: Feb 29, 2024 becomes Feb 28, 2025, because the
				// clamp uses the 28 days of February 2025.
				nextMonthFirstDay = (GregorianCalendar) calendar.clone();

				nextMonthFirstDay.set(Calendar.DAY_OF_MONTH, 1);
				nextMonthFirstDay.set(Calendar.YEAR,
						calendar.get(Calendar.YEAR) + 1);
				nextMonthFirstDay.getTimeInMillis();

				int preDOM = calendar.get(Calendar.DAY_OF_MONTH);
				int lastDOM = nextMonthFirstDay
						.getActualMaximum(Calendar.DAY_OF_MONTH);

				int newDOM = preDOM > lastDOM ? lastDOM : preDOM;
				calendar.set(nextMonthFirstDay.get(Calendar.YEAR),
						nextMonthFirstDay.get(Calendar.MONTH), newDOM); // Same
																			// month
																			// of
																			// the
																			// next
																			// year

			} else if (timeRangeType == 2) { // Month
				nextMonthFirstDay = (GregorianCalendar) calendar.clone();

				nextMonthFirstDay.set(Calendar.DAY_OF_MONTH, 1);
				// December is the month's actual maximum (11); from there the target wraps to
				// January of the next year.
				if (nextMonthFirstDay.get(Calendar.MONTH) == nextMonthFirstDay
						.getActualMaximum(Calendar.MONTH)) { // December
					nextMonthFirstDay.set(
							nextMonthFirstDay.get(Calendar.YEAR) + 1,
							nextMonthFirstDay.getActualMinimum(Calendar.MONTH),
							1);
				} else {
					nextMonthFirstDay.set(Calendar.MONTH,
							nextMonthFirstDay.get(Calendar.MONTH) + 1);
				}
				nextMonthFirstDay.getTimeInMillis();

				int preDOM = calendar.get(Calendar.DAY_OF_MONTH);
				int lastDOM = nextMonthFirstDay
						.getActualMaximum(Calendar.DAY_OF_MONTH);

				// Day clamped to the target month: Jan 31, 2023 becomes Feb 28, 2023.
				int newDOM = preDOM > lastDOM ? lastDOM : preDOM;
				calendar.set(nextMonthFirstDay.get(Calendar.YEAR),
						nextMonthFirstDay.get(Calendar.MONTH), newDOM); // Next
																			// month
																			// measured
																			// from
																			// the
																			// first
																			// day

				calendar.getTimeInMillis();
			} else if (timeRangeType == 1) { // Week
				// add carries across month and year ends, so no clamping is needed for week and
				// day steps.
				calendar.add(Calendar.DAY_OF_MONTH, 7);
			} else if (timeRangeType == 0) { // Day (default)
				calendar.add(Calendar.DAY_OF_MONTH, 1);
			}
		}
		calendar.getTimeInMillis();
	}

	/**
	 * Mirror of moveRangeForward with the same day-of-month clamping: Mar 31, 2024 goes to Feb 29,
	 * 2024, and Feb 29, 2024 to Feb 28, 2023 in Year mode.
	 */
	protected void moveRangeBackward() {
		GregorianCalendar prevMonthFirstDay;
		if (timeRangeType != 4) {
			if (timeRangeType == 3) { // Year
				prevMonthFirstDay = (GregorianCalendar) calendar.clone();

				prevMonthFirstDay.set(Calendar.DAY_OF_MONTH, 1);
				prevMonthFirstDay.set(Calendar.YEAR,
						calendar.get(Calendar.YEAR) - 1);
				prevMonthFirstDay.getTimeInMillis();

				int preDOM = calendar.get(Calendar.DAY_OF_MONTH);
				int lastDOM = prevMonthFirstDay
						.getActualMaximum(Calendar.DAY_OF_MONTH);

				int newDOM = preDOM > lastDOM ? lastDOM : preDOM;
				calendar.set(prevMonthFirstDay.get(Calendar.YEAR),
						prevMonthFirstDay.get(Calendar.MONTH), newDOM); // Same
																				// month
																				// of
																				// the
																				// previous
																				// year
				calendar.getTimeInMillis();
			} else if (timeRangeType == 2) { // Month
				prevMonthFirstDay = (GregorianCalendar) calendar.clone();

				prevMonthFirstDay.set(Calendar.DAY_OF_MONTH, 1);
				// January is the month's actual minimum (0); from there the target wraps to
				// December of the previous year.
				if (prevMonthFirstDay.get(Calendar.MONTH) == prevMonthFirstDay
						.getActualMinimum(Calendar.MONTH)) { // January
					prevMonthFirstDay.set(
							prevMonthFirstDay.get(Calendar.YEAR) - 1,
							prevMonthFirstDay.getActualMaximum(Calendar.MONTH),
							1);
				} else {
					prevMonthFirstDay.set(Calendar.MONTH,
							prevMonthFirstDay.get(Calendar.MONTH) - 1);
				}
				prevMonthFirstDay.getTimeInMillis();

				int preDOM = calendar.get(Calendar.DAY_OF_MONTH);
				int lastDOM = prevMonthFirstDay
						.getActualMaximum(Calendar.DAY_OF_MONTH);

				int newDOM = preDOM > lastDOM ? lastDOM : preDOM;
				calendar.set(prevMonthFirstDay.get(Calendar.YEAR),
						prevMonthFirstDay.get(Calendar.MONTH), newDOM); // Previous
																				// month
																				// measured
																				// from
																				// the
																				// first
																				// day
				calendar.getTimeInMillis();
			} else if (timeRangeType == 1) { // Week
				calendar.add(Calendar.DAY_OF_MONTH, -7);
			} else if (timeRangeType == 0) { // Day (default)
				calendar.add(Calendar.DAY_OF_MONTH, -1);
			}
		}

		calendar.getTimeInMillis();
	}

	/**
	 * Called on every onResume; each call replaces the earlier listeners. The plain month label
	 * set first is replaced by updateDateLabel except in All mode.
	 */
	void setupNavigation() {
		calendarText.setText(DateFormat.format("MM / yyyy", calendar));

		// Each button moves the date, recomputes the window and label, then reloads the list, in
		// that order.
		previousButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				moveRangeBackward();

				updateDateLabel();

				refreshRange();
			}
		});

		nextButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				moveRangeForward();

				updateDateLabel();

				refreshRange();
			}
		});

		// Tapping the range label opens the date picker seeded with calendar.
		calendarText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DialogFragment newFragment = new DatePickerFragment();
				newFragment.show(getFragmentManager(), "datePicker");
			}
		});

		// *** <Hour spinner>
		String[] hourString = { "0 (12AM)", "1 (1AM)", "2 (2AM)", "3 (3AM)",
				"4 (4AM)", "5 (5AM)", "6 (6AM)", "7 (7AM)", 
				"8 (8AM)", "9 (9AM)", "10 (10AM)", "11 (11AM)", 
				"12 (12PM)", "13 (1PM)", "14 (2PM)", "15 (3PM)", 
				"16 (4PM)", "17 (5PM)", "18 (6PM)", "19 (7PM)",
				"20 (8PM)", "21 (9PM)", "22 (10PM)", "23 (11PM)", 
				"0~23"
				};

		// The 25 labels are indexed so that a position equals an hourFilter value, with the last
		// entry (24) meaning the whole day.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				History0Activity.this, R.layout.spinner_item, hourString);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// Posted so the selection is applied after setAdapter below has run; selecting triggers
		// onItemSelected, which recomputes the window and reloads.
		hourSpinner.post(new Runnable() {
			public void run() {
				// 元のSpinnerを動かす処理
				hourSpinner.setSelection(hourFilter);
			}
		});

		hourSpinner.setAdapter(adapter);
		hourSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> adapterView, View view,
					int position, long id) {
				// Stored in every mode, but only Day mode's window reads it.
				hourFilter = position; // 0~23: Hour index, 24:0~23

				updateDateLabel();
				refreshRange();
			}

			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});
		// *** </Hour spinner>
	}

	/**
	 * The label order must match the timeRangeType codes 0 to 4, because spinner positions are
	 * stored directly as the type.
	 */
	void setupTypeSpinner() {
		// DateTime range type
		if (timeRangeType == 4) { // Exhibition
									// (ALL)
			titleBar2.setVisibility(View.GONE);
		} else {
			titleBar2.setVisibility(View.VISIBLE);
		}

		// *** <noteOnly checkbox>
		noteOnlyCheck.setChecked(noteOnly);

		// *** </noteOnly checkbox>

		// *** <setupArrayAdapter(typeSpinner, labels);>
		String[] timeRangeTypeLabelArray = {
				getString(R.string.Day), getString(R.string.Week),
				getString(R.string.Month), getString(R.string.Year),
				getString(R.string.ALL) };

		// コンテンツリスト
		String[] listData = timeRangeTypeLabelArray;

		// アダプターの設定
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				History0Activity.this, R.layout.spinner_item, listData);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// Posted for the same reason as the hour spinner; the resulting onItemSelected applies the
		// visibility rules and loads the list.
		typeSpinner.post(new Runnable() {
			public void run() {
				// 元のSpinnerを動かす処理
				typeSpinner.setSelection(timeRangeType);
			}
		});

		typeSpinner.setAdapter(adapter);
		// *** </setupArrayAdapter(typeSpinner, labels);>

		// *** <onItemSelected>
		typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> adapterView, View view,
					int position, long id) {
				// Shows the navigation bar for all dated modes and the hour spinner only in Day
				// mode; All hides the whole bar.
				timeRangeType = position;

				if (timeRangeType == 4) { // Exhibition
											// (ALL)
					titleBar2.setVisibility(View.GONE);
				} else if (timeRangeType == 0) { // Day
													// Hour
													// filter
													// available
					titleBar2.setVisibility(View.VISIBLE);
					hourSpinner.setVisibility(View.VISIBLE);
				} else {
					titleBar2.setVisibility(View.VISIBLE);
					hourSpinner.setVisibility(View.GONE);

				}

				updateDateLabel();
				refreshRange();
			}

			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});
		// *** </onItemSelected>

		// *** <noteOnly checkbox>
		noteOnlyCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					// Called when the checked state of a compound button has
					// changed.
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// The note filter leaves the window unchanged, so only the list is
						// reloaded.
						noteOnly = isChecked;
						refreshRange();
					}
				});
		// *** </noteOnly checkbox>

		// *** </DateTime range type>

	}

	/**
	 * Maps a color index 0 to 15 to a matching pair of drawables for the bar and the text view;
	 * any other index uses pair 0.
	 */
	@SuppressLint("NewApi")
	void applyRowColors
	(int rndNo, LinearLayout lLayout, TextView nameEditText) {
	// Below Jelly Bean only setBackgroundDrawable exists; setBackground was added in API 16.
	if (sdkVersion < android.os.Build.VERSION_CODES.JELLY_BEAN) {
		switch (rndNo) {
		case 0:
			lLayout
					.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.clv0_list_row_title_0));
			nameEditText.setBackgroundDrawable(getResources()
					.getDrawable(R.drawable.selector_item_edittext_bg_0));
			break;
		case 1:
			lLayout
					.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.clv0_list_row_title_1));
			nameEditText.setBackgroundDrawable(getResources()
					.getDrawable(R.drawable.selector_item_edittext_bg_1));
			break;
		case 2:
			lLayout
					.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.clv0_list_row_title_2));
			nameEditText.setBackgroundDrawable(getResources()
					.getDrawable(R.drawable.selector_item_edittext_bg_2));
			break;
		case 3:
			lLayout
					.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.clv0_list_row_title_3));
			nameEditText.setBackgroundDrawable(getResources()
					.getDrawable(R.drawable.selector_item_edittext_bg_3));
			break;
		case 4:
			lLayout
					.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.clv0_list_row_title_4));
			nameEditText.setBackgroundDrawable(getResources()
					.getDrawable(R.drawable.selector_item_edittext_bg_4));
			break;
		case 5:
			lLayout
					.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.clv0_list_row_title_5));
			nameEditText.setBackgroundDrawable(getResources()
					.getDrawable(R.drawable.selector_item_edittext_bg_5));
			break;
		case 6:
			lLayout
					.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.clv0_list_row_title_6));
			nameEditText.setBackgroundDrawable(getResources()
					.getDrawable(R.drawable.selector_item_edittext_bg_6));
			break;
		case 7:
			lLayout
					.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.clv0_list_row_title_7));
			nameEditText.setBackgroundDrawable(getResources()
					.getDrawable(R.drawable.selector_item_edittext_bg_7));
			break;
		case 8:
			lLayout
					.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.clv0_list_row_title_8));
			nameEditText.setBackgroundDrawable(getResources()
					.getDrawable(R.drawable.selector_item_edittext_bg_8));
			break;
		case 9:
			lLayout
					.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.clv0_list_row_title_9));
			nameEditText.setBackgroundDrawable(getResources()
					.getDrawable(R.drawable.selector_item_edittext_bg_9));
			break;
		case 10:
			lLayout
					.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.clv0_list_row_title_10));
			nameEditText.setBackgroundDrawable(getResources()
					.getDrawable(R.drawable.selector_item_edittext_bg_10));
			break;
		case 11:
			lLayout
					.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.clv0_list_row_title_11));
			nameEditText.setBackgroundDrawable(getResources()
					.getDrawable(R.drawable.selector_item_edittext_bg_11));
			break;
		case 12:
			lLayout
					.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.clv0_list_row_title_12));
			nameEditText.setBackgroundDrawable(getResources()
					.getDrawable(R.drawable.selector_item_edittext_bg_12));
			break;
		case 13:
			lLayout
					.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.clv0_list_row_title_13));
			nameEditText.setBackgroundDrawable(getResources()
					.getDrawable(R.drawable.selector_item_edittext_bg_13));
			break;
		case 14:
			lLayout
					.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.clv0_list_row_title_14));
			nameEditText.setBackgroundDrawable(getResources()
					.getDrawable(R.drawable.selector_item_edittext_bg_14));
			break;
		case 15:
			lLayout
					.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.clv0_list_row_title_15));
			nameEditText.setBackgroundDrawable(getResources()
					.getDrawable(R.drawable.selector_item_edittext_bg_15));
			break;

		default:
			lLayout
					.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.clv0_list_row_title_0));
			nameEditText.setBackgroundDrawable(getResources()
					.getDrawable(R.drawable.selector_item_edittext_bg_0));
			break;
		}
	} else {
		switch (rndNo) {
		case 0:
			lLayout.setBackground(getResources().getDrawable(
					R.drawable.clv0_list_row_title_0));
			nameEditText.setBackground(getResources().getDrawable(
					R.drawable.selector_item_edittext_bg_0));
			break;
		case 1:
			lLayout.setBackground(getResources().getDrawable(
					R.drawable.clv0_list_row_title_1));
			nameEditText.setBackground(getResources().getDrawable(
					R.drawable.selector_item_edittext_bg_1));
			break;
		case 2:
			lLayout.setBackground(getResources().getDrawable(
					R.drawable.clv0_list_row_title_2));
			nameEditText.setBackground(getResources().getDrawable(
					R.drawable.selector_item_edittext_bg_2));
			break;
		case 3:
			lLayout.setBackground(getResources().getDrawable(
					R.drawable.clv0_list_row_title_3));
			nameEditText.setBackground(getResources().getDrawable(
					R.drawable.selector_item_edittext_bg_3));
			break;
		case 4:
			lLayout.setBackground(getResources().getDrawable(
					R.drawable.clv0_list_row_title_4));
			nameEditText.setBackground(getResources().getDrawable(
					R.drawable.selector_item_edittext_bg_4));
			break;
		case 5:
			lLayout.setBackground(getResources().getDrawable(
					R.drawable.clv0_list_row_title_5));
			nameEditText.setBackground(getResources().getDrawable(
					R.drawable.selector_item_edittext_bg_5));
			break;
		case 6:
			lLayout.setBackground(getResources().getDrawable(
					R.drawable.clv0_list_row_title_6));
			nameEditText.setBackground(getResources().getDrawable(
					R.drawable.selector_item_edittext_bg_6));
			break;
		case 7:
			lLayout.setBackground(getResources().getDrawable(
					R.drawable.clv0_list_row_title_7));
			nameEditText.setBackground(getResources().getDrawable(
					R.drawable.selector_item_edittext_bg_7));
			break;
		case 8:
			lLayout.setBackground(getResources().getDrawable(
					R.drawable.clv0_list_row_title_8));
			nameEditText.setBackground(getResources().getDrawable(
					R.drawable.selector_item_edittext_bg_8));
			break;
		case 9:
			lLayout.setBackground(getResources().getDrawable(
					R.drawable.clv0_list_row_title_9));
			nameEditText.setBackground(getResources().getDrawable(
					R.drawable.selector_item_edittext_bg_9));
			break;
		case 10:
			lLayout.setBackground(getResources().getDrawable(
					R.drawable.clv0_list_row_title_10));
			nameEditText.setBackground(getResources().getDrawable(
					R.drawable.selector_item_edittext_bg_10));
			break;
		case 11:
			lLayout.setBackground(getResources().getDrawable(
					R.drawable.clv0_list_row_title_11));
			nameEditText.setBackground(getResources().getDrawable(
					R.drawable.selector_item_edittext_bg_11));
			break;
		case 12:
			lLayout.setBackground(getResources().getDrawable(
					R.drawable.clv0_list_row_title_12));
			nameEditText.setBackground(getResources().getDrawable(
					R.drawable.selector_item_edittext_bg_12));
			break;
		case 13:
			lLayout.setBackground(getResources().getDrawable(
					R.drawable.clv0_list_row_title_13));
			nameEditText.setBackground(getResources().getDrawable(
					R.drawable.selector_item_edittext_bg_13));
			break;
		case 14:
			lLayout.setBackground(getResources().getDrawable(
					R.drawable.clv0_list_row_title_14));
			nameEditText.setBackground(getResources().getDrawable(
					R.drawable.selector_item_edittext_bg_14));
			break;
		case 15:
			lLayout.setBackground(getResources().getDrawable(
					R.drawable.clv0_list_row_title_15));
			nameEditText.setBackground(getResources().getDrawable(
					R.drawable.selector_item_edittext_bg_15));
			break;

		default:
			lLayout.setBackground(getResources().getDrawable(
					R.drawable.clv0_list_row_title_0));
			nameEditText.setBackground(getResources().getDrawable(
					R.drawable.selector_item_edittext_bg_0));
			break;
		}
	}

}

	/**
	 * Clears the shown list and totals, then fills them by one of four paths: all time or a
	 * window, each with or without the note filter. Every path sets durationInRange on each shown
	 * entry, refreshes the adapter and finally updates the summary.
	 */
	void loadRows(int tRangeType, GregorianCalendar rangeStart,
			GregorianCalendar rangeEnd, boolean noteOnly) {

		shownEntries.clear();

		hasRunningInRange = false;
		entryCount = 0;
		totalMillis = 0;

		// All mode shows full durations with no clipping.
		if (tRangeType == 4) {
			// With the note filter only entries with a non-null note are shown, and the running
			// entry is left out.
			if (noteOnly) {
				for (int i = 0, cnt = entries.size(); i < cnt; i++) {
					TimeRecord timeRecordItem = entries.get(i);

					if (timeRecordItem.getNote() != null) {
						shownEntries.add(timeRecordItem);

						long dur = timeRecordItem.getDuration();
						timeRecordItem.setDurationInRange(dur);
						if (dur > 0) {
							entryCount++;
							totalMillis += dur;
						}
					}
				}

				// *** <Load records>
				entryAdapter.setDisplayOptions(show24Hour, dateFormatIndex,
						showWeek, showSeconds);
				entryAdapter.setItems(shownEntries);
				entryAdapter.notifyDataSetChanged();
				// *** </Load records>

			} else {
				// *** <running Record>
				if (runningRecord != null) {
					// The running entry goes first, above the newest stored entry; its time is
					// added to the total, but it is flagged rather than counted.
					if (runningRecord.isPending()) {
						TimeRecord timeRecordItem = runningRecord;

						shownEntries.add(timeRecordItem);
						long dur = timeRecordItem.getDuration();
						timeRecordItem.setDurationInRange(dur);
						if (dur > 0) {
							hasRunningInRange = true;
							totalMillis += dur;
						}
					}
				}
				// *** </running Record>

				// *** <exhibition All records>
				for (int i = 0, cnt = entries.size(); i < cnt; i++) {
					TimeRecord timeRecordItem = entries.get(i);
					shownEntries.add(timeRecordItem);
					long dur = timeRecordItem.getDuration();
					timeRecordItem.setDurationInRange(dur);

					if (dur > 0) {
						entryCount++;
						totalMillis += dur;
					}
				}
				entryAdapter.setDisplayOptions(show24Hour, dateFormatIndex,
						showWeek, showSeconds);
				entryAdapter.setItems(shownEntries);
				entryAdapter.notifyDataSetChanged();
				// *** </exhibition All records>
			}
		} else {

			// Window bounds in milliseconds, both inclusive.
			long fromMillis = rangeStart.getTimeInMillis();
			long toMillis = rangeEnd.getTimeInMillis();

			if (noteOnly) {

				for (int i = 0, cnt = entries.size(); i < cnt; i++) {
					TimeRecord timeRecordItem = entries.get(i);
					long ti0 = timeRecordItem.getStartTime(); // Start
					// Subtracting 1 treats the end as exclusive: an entry ending exactly at
					// 09:00:00.000 gets ti1 08:59:59.999, which is below a window starting at
					// 09:00, so the entry is skipped.
					long ti1 = timeRecordItem.getEndTime() - 1; // End

					// Clips the entry to the window: an entry from 08:30 to 10:15 in the 09:00
					// hour window gives ti0 09:00:00.000 and ti1 09:59:59.999.
					ti0 = ti0 < fromMillis ? fromMillis : ti0;
					ti1 = ti1 > toMillis ? toMillis : ti1;

					// ti1 >= ti0 holds only when the clipped interval is not empty, which is the
					// overlap test.
					if (ti1 >= ti0) {

						if (timeRecordItem.getNote() != null) {
							// *** <check in range>
							shownEntries.add(timeRecordItem);
							// +1 because both ends are inclusive; the 09:00 example yields exactly
							// 3,600,000 ms.
							long dur = ti1 - ti0 + 1;
							timeRecordItem.setDurationInRange(dur);

							if (dur > 0) {
								entryCount++;
								totalMillis += dur;

							}
						}
					}
				}

				entryAdapter.setDisplayOptions(show24Hour, dateFormatIndex,
						showWeek, showSeconds);
				entryAdapter.setItems(shownEntries);
				entryAdapter.notifyDataSetChanged();

			} else {

				// *** <running Record>
				if (runningRecord != null) {
					if (runningRecord.isPending()) {
						TimeRecord timeRecordItem = runningRecord;

						long ti0 = timeRecordItem.getStartTime(); // Start
						long ti1 = timeRecordItem.getEndTime() - 1; // End

						ti0 = ti0 < fromMillis ? fromMillis : ti0;
						ti1 = ti1 > toMillis ? toMillis : ti1;

						// The running entry uses the same clip and overlap test as stored entries.
						if (ti1 >= ti0) {
							shownEntries.add(timeRecordItem);
							long dur = ti1 - ti0 + 1;
							timeRecordItem.setDurationInRange(dur);

							if (dur > 0) {
								hasRunningInRange = true;
								totalMillis += dur;
							}
						}
					}
				}
				// *** </running Record>

				for (int i = 0, cnt = entries.size(); i < cnt; i++) {
					TimeRecord timeRecordItem = entries.get(i);
					long ti0 = timeRecordItem.getStartTime(); // Start
					long ti1 = timeRecordItem.getEndTime() - 1; // End

					ti0 = ti0 < fromMillis ? fromMillis : ti0;
					ti1 = ti1 > toMillis ? toMillis : ti1;

					if (ti1 >= ti0) {
						// *** <check in range>
						shownEntries.add(timeRecordItem);
						long dur = ti1 - ti0 + 1;
						timeRecordItem.setDurationInRange(dur);

						if (dur > 0) {
							entryCount++;
							totalMillis += dur;

						}
					}
				}

				entryAdapter.setDisplayOptions(show24Hour, dateFormatIndex,
						showWeek, showSeconds);
				entryAdapter.setItems(shownEntries);
				entryAdapter.notifyDataSetChanged();
			}
		}

		// Summary shows the totals gathered in this pass.
		showSummary(messageView, hasRunningInRange, entryCount, totalMillis);
	}

	/**
	 * Joins the three parts from TimeFormatter with colons, dropping seconds when showSeconds is
	 * off. It writes four spans in turn: white label, yellow count, white label, yellow time.
	 */
	void showSummary(TextView summaryView, boolean hasRunningInRange,
			int entryCount, long totalMillis) {
		String[] hms = TimeFormatter.toHourMinSecParts(totalMillis,
				showSeconds);
		String h = hms[0];
		String min = hms[1];
		String sec = hms[2];

		String hms2 = "";
		if (showSeconds) {
			hms2 = h + ":" + min + ":"
					+ sec;
		} else {
			hms2 = h + ":" + min;
		}

		Spannable wordtoSpan = new SpannableString(
				getString(R.string.CountsInRange) + " ");
		wordtoSpan.setSpan(new ForegroundColorSpan(
				Color.parseColor("#FFFFFF")), 0, wordtoSpan.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		summaryView.setText(wordtoSpan);

		// "+" after the count means a running session also falls in the window, with its time in
		// the total but not in the count; the trailing spaces separate it from the next label.
		wordtoSpan = new SpannableString(hasRunningInRange ? (entryCount + "+      ") : (entryCount + "      "
		));
		wordtoSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#FFFF00")),
				0, wordtoSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		summaryView.append(wordtoSpan);

		wordtoSpan = new SpannableString(
				getString(R.string.TimesInRange) + " ");
		wordtoSpan.setSpan(new ForegroundColorSpan(
				Color.parseColor("#FFFFFF")), 0, wordtoSpan.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		summaryView.append(wordtoSpan);

		wordtoSpan = new SpannableString(hms2);
		wordtoSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#FFFF00")),
				0, wordtoSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		summaryView.append(wordtoSpan);
	}
	// *** </Calendar view>
}
