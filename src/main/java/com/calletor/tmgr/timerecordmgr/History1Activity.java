/*
 * Shows one record's time history as a month calendar grid with a 24-bar hourly chart beneath it,
 * and opens History0Activity for a chosen day or hour. onCreate fixes today, selectedDay and
 * displayMonth at local midnight. onResume reloads preferences, queries the record's name and
 * color, reads its time entries newest first, builds a new TimeRecordCalendarAdapter over them and
 * sizes the grid. Month buttons, the date picker and grid taps change displayMonth and selectedDay
 * in place, push the day into the adapter and then call refreshCalendar, which rebuilds the grid,
 * its height, the labels and the chart. Tapping a bar stores hourIndex, which the hour button
 * passes on.
 */
package com.calletor.tmgr.timerecordmgr;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ViewPortHandler;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class History1Activity extends Activity implements
	DatePickerDialog.OnDateSetListener
{
	/**
	 * Date picker dialog hosted by this activity; it casts getActivity() to History1Activity, so
	 * showing it from another activity would throw a ClassCastException. The activity is also
	 * passed as the OnDateSetListener, so the chosen date arrives in onDateSet.
	 */
	public static class DatePickerFragment extends DialogFragment
	{
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			final History1Activity parent = (History1Activity) getActivity();

			// Use the selected day as the default date in the picker
			int year = parent.selectedDay.get(Calendar.YEAR);
			// Calendar.MONTH is zero based (0 for January), which is also what DatePickerDialog
			// expects, so no adjustment is needed.
			int month = parent.selectedDay.get(Calendar.MONTH);
			int day = parent.selectedDay.get(Calendar.DAY_OF_MONTH);

			// Create a new instance of DatePickerDialog and return it
			return new DatePickerDialog(parent, android.R.style.Theme_Holo_Dialog, parent, year, month, day);
		}

	}

	/**
	 * Converts density-independent pixels to pixels using the display density and truncates the
	 * float: 60 dp at density 2.75 gives 165.0 and so 165 px.
	 */
	public static int dpToPx(Context context, int dp)
	{
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}

	/**
	 * Looks up every view from activity_history_1, writes localized weekday names into the header
	 * labels and wires the two buttons that open History0Activity. It must run after
	 * setContentView and before any code that reads these fields.
	 */
	private void initViews()
	{
		titleBar = (LinearLayout) findViewById(R.id.ll_titlebar);
		titleView = (TextView) findViewById(R.id.tv_title);

		previousButton = (Button) findViewById(R.id.calendar_previous);
		monthText = (TextView) findViewById(R.id.calendar_textview);
		nextButton = (Button) findViewById(R.id.calendar_next);

		sundayLabel = (TextView) findViewById(R.id.tv_week_sun);
		mondayLabel = (TextView) findViewById(R.id.tv_week_mon);
		tuesdayLabel = (TextView) findViewById(R.id.tv_week_tue);
		wednesdayLabel = (TextView) findViewById(R.id.tv_week_wed);
		thursdayLabel = (TextView) findViewById(R.id.tv_week_thu);
		fridayLabel = (TextView) findViewById(R.id.tv_week_fri);
		saturdayLabel = (TextView) findViewById(R.id.tv_week_sat);

		gridContainer = (LinearLayout) findViewById(R.id.ll_GridView_container);
		calendarGrid = (GridView) findViewById(R.id.clv1_GridView);

		dayListButton = (Button) findViewById(R.id.btn_goto_day_list_activity);
		hourListButton = (Button) findViewById(R.id.btn_goto_hour_list_activity);

		chart = findViewById(R.id.mChart);

		// 2014/06/01 is a Sunday: fill the week day labels in the local language
		SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
		// The seven parsed days map i = 0..6 onto Sunday..Saturday, matching the label order in
		// the switch; Locale.US only governs parsing the fixed string, while DateFormat.format
		// produces the name in the device locale.
		for (int i = 0; i <= 6; i++)
		{
			String tmp_datestr = "2014/06/0" + (i + 1);
			try
			{
				Date tmp_date = df.parse(tmp_datestr);
				String tmp_wd = DateFormat.format("E", tmp_date).toString();
				switch (i)
				{
				case 0:
					sundayLabel.setText(tmp_wd);
					break;
				case 1:
					mondayLabel.setText(tmp_wd);
					break;
				case 2:
					tuesdayLabel.setText(tmp_wd);
					break;
				case 3:
					wednesdayLabel.setText(tmp_wd);
					break;
				case 4:
					thursdayLabel.setText(tmp_wd);
					break;
				case 5:
					fridayLabel.setText(tmp_wd);
					break;
				case 6:
					saturdayLabel.setText(tmp_wd);
					break;
				}
			}
			catch (ParseException e)
			{
				// A parse failure is only printed, leaving that label with the text the layout
				// gave it.
				e.printStackTrace();
			}
		}

		// Opens the list for the whole selected day; Day_Millis carries selectedDay, whose time of
		// day stays at midnight because it was cloned from today.
		dayListButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent();
				intent.setClass(History1Activity.this, History0Activity.class);
				Bundle bundle = new Bundle();
				bundle.putString("id", recordId);
				bundle.putBoolean("Has_DayAndHours", true);
				bundle.putLong("Day_Millis", selectedDay.getTimeInMillis());
				bundle.putInt("Hour_Index", 24); // 24 - for all day
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});

		// Sends the same extras as the day button but with the hour tapped in the chart; onResume
		// disables this button and resets hourIndex to 24 until a bar is selected.
		hourListButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent();
				intent.setClass(History1Activity.this, History0Activity.class);
				Bundle bundle = new Bundle();
				bundle.putString("id", recordId);
				bundle.putBoolean("Has_DayAndHours", true);
				bundle.putLong("Day_Millis", selectedDay.getTimeInMillis());
				bundle.putInt("Hour_Index", hourIndex);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
	}

	/**
	 * Formats bar value labels; the pattern "#" allows no fraction digits, so DecimalFormat
	 * rounds, e.g. 1.4 minutes shows as "1" and 2.6 as "3".
	 */
	private class WholeNumberFormatter implements IValueFormatter
	{

		private DecimalFormat formatter;

		public WholeNumberFormatter()
		{
			formatter = new DecimalFormat("#");
		}

		@Override
		public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler)
		{
			// Return as a whole number without decimal places
			return formatter.format(value);
		}
	}

	/**
	 * One chart bar: index is its x position (hour 0 to 23), value its height in minutes, label
	 * the x-axis text for that hour.
	 */
	private class HourBar
	{
		public float value;
		public String label;
		public float index;

		public HourBar(float idx, float val, String lbl)
		{
			this.label = lbl;
			this.value = val;
			this.index = idx;
		}
	}

	/**
	 * Turns the bars into BarEntry values and a parallel color list with one color per entry in
	 * the same order, then either refreshes the chart's first data set or builds a new BarData.
	 */
	private void showHourlyBars(List<HourBar> dataList)
	{
		final ArrayList<BarEntry> values = new ArrayList<>();
		List<Integer> colors = new ArrayList<>();
		int blue = Color.rgb(110, 190, 102);
		int red = Color.rgb(211, 74, 88);
		for (int i = 0; i < dataList.size(); i++)
		{
			HourBar item = dataList.get(i);
			values.add(new BarEntry(item.index, item.value));
			// Bars with value zero or above get the red color; only negative values get the other
			// one.
			if (item.value >= 0)
			{
				colors.add(red);
			}
			else
			{
				colors.add(blue);
			}
		}

		// When the chart already holds a data set, only its values are swapped and both the data
		// and the chart are told to recompute; the color list built above is applied only in the
		// else branch. setupChart calls chart.clear() first, which drops the chart data, so that
		// caller reaches the else branch.
		if (chart.getData() != null && chart.getData().getDataSetCount() > 0)
		{
			BarDataSet dataSet = (BarDataSet) chart.getData().getDataSetByIndex(0);
			dataSet.setValues(values);
			chart.getData().notifyDataChanged();
			chart.notifyDataSetChanged();
		}
		else
		{
			BarDataSet dataSet = new BarDataSet(values, "Values");
			dataSet.setColors(colors);
			dataSet.setValueTextColors(colors);

			// create a data object with the datasets
			BarData data = new BarData(dataSet);
			data.setValueTextSize(13f);
			data.setValueFormatter(new WholeNumberFormatter());

			// With x stepping by 1 per hour, a width of 0.8 leaves a gap of 0.2 between
			// neighbouring bars.
			data.setBarWidth(0.8f);
			chart.setData(data);
			chart.invalidate();
		}
	}

	/**
	 * Resets the chart, styles its axes and fills it with 24 bars, one per hour, from
	 * adapter.hourlyMillis, so the adapter must exist and be rebuilt before this runs. It also
	 * installs the tap listener that sets hourIndex and the hour button text.
	 */
	private void setupChart()
	{
		chart.clear();
		chart.setBackgroundColor(Color.WHITE);
		// The negative top offset pulls the drawing area upward, shrinking the blank margin above
		// the bars.
		chart.setExtraTopOffset(-30f);
		chart.setExtraBottomOffset(10f);
		chart.setExtraLeftOffset(10f);
		chart.setExtraRightOffset(10f);
		chart.setDrawBarShadow(true);
		chart.setDrawValueAboveBar(true);

		// hide the description
		Description desc = chart.getDescription();
		desc.setEnabled(false);

		// scaling can now only be done on x- and y-axis separately (by touch)
		chart.setPinchZoom(false);

		// disable double clicks
		chart.setDoubleTapToZoomEnabled(false);

		// draw grid background
		chart.setDrawGridBackground(false);

		XAxis xAxis = chart.getXAxis();
		xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
		xAxis.setDrawGridLines(false);
		xAxis.setDrawAxisLine(false);

		xAxis.setTextColor(Color.LTGRAY);
		xAxis.setTextSize(13f);
		xAxis.setLabelCount(5);
		xAxis.setCenterAxisLabels(false);
		// Granularity 1 keeps axis labels on whole hour positions, one per bar.
		xAxis.setGranularity(1f);

		YAxis leftAxis = chart.getAxisLeft();
		// The left axis is hidden apart from its black zero line, which serves as the bars'
		// baseline; the 25 percent space above and below leaves room for the value labels.
		leftAxis.setDrawLabels(false);
		leftAxis.setSpaceTop(25f);
		leftAxis.setSpaceBottom(25f);
		leftAxis.setDrawAxisLine(false);
		leftAxis.setDrawGridLines(false);
		leftAxis.setDrawZeroLine(true);
		leftAxis.setZeroLineColor(Color.BLACK);
		leftAxis.setZeroLineWidth(0.7f);

		chart.getAxisRight().setEnabled(false);
		chart.getLegend().setEnabled(false);

		// one bar per hour, in minutes
		final List<HourBar> list = new ArrayList<>();
		for (int idx = 0; idx <= 23; idx++)
		{
			// Milliseconds to minutes as a float: 5,400,000 ms in an hour slot gives 90.0, printed
			// as 90. hourlyMillis needs at least 24 entries for this loop.
			float value = (adapter.hourlyMillis[idx] / 60000f);
			list.add(new HourBar((float) idx, value, String.valueOf(idx)));
		}

		IAxisValueFormatter xAxisFormatter = new IAxisValueFormatter()
		{
			@Override
			public String getFormattedValue(float value, AxisBase axis)
			{
				// Clamps the axis value into 0..23 before looking up the label, so positions
				// beyond the bars, e.g. -1 or 24.5, show "0" or "23" instead of throwing an
				// IndexOutOfBoundsException.
				return list.get(Math.min(Math.max((int) value, 0), list.size() - 1)).label;
			}
		};

		xAxis.setValueFormatter(xAxisFormatter);

		showHourlyBars(list);

		chart.setOnChartValueSelectedListener(new OnChartValueSelectedListener()
		{
			@Override
			public void onValueSelected(Entry e, Highlight h)
			{
				// Button text for each hour index 0 to 23, giving both the 24-hour value and its
				// 12-hour form.
				String[] hourAMPM = {
					"0 (12AM)", "1 (1AM)", "2 (2AM)", "3 (3AM)", "4 (4AM)",
					"5 (5AM)", "6 (6AM)", "7 (7AM)", "8 (8AM)", "9 (9AM)",
					"10 (10AM)", "11 (11AM)", "12 (12PM)", "13 (1PM)", "14 (2PM)",
					"15 (3PM)", "16 (4PM)", "17 (5PM)", "18 (6PM)", "19 (7PM)",
					"20 (8PM)", "21 (9PM)", "22 (10PM)", "23 (11PM)",
				};
				// hourIndex is the integer part of the selected entry's x value. Text is set
				// only below 24, but the button is enabled for any selection.
				hourIndex = (int) e.getX();
				if (hourIndex < hourAMPM.length)
				{
					hourListButton.setText(hourAMPM[hourIndex]);
				}
				hourListButton.setEnabled(true);
			}

			// Clearing the selection keeps the previous hourIndex and button state.
			@Override
			public void onNothingSelected()
			{
			}
		});
	}

	// Closes the record database that was kept open
	void closeRecordDb()
	{
		// Acts only when keepRecordDb is true, the case where the helper was left open after the
		// query; closeUnkeptRecordDb handles the false case. Nulling the field lets ensureRecordDb
		// create a new helper next time.
		if (keepRecordDb)
		{
			if (recordDbHelper != null)
			{
				recordDbHelper.close();
				recordDbHelper = null;
			}
		}
	}

	/**
	 * Closes the history helper right after loading unless keepHistoryDb is set, and nulls it so
	 * openHistoryDb builds a new one on the next resume.
	 */
	void closeHistoryDb()
	{
		if (!keepHistoryDb)
		{
			if (historyDbHelper != null)
			{
				historyDbHelper.close();
				historyDbHelper = null;
			}
		}
	}

	/**
	 * Reads the display settings; runs in onCreate and again on every onResume, so changed
	 * settings show when returning here. Missing keys fall back to 24-hour time, format index 2,
	 * weekday and seconds shown.
	 */
	void loadPreferences()
	{
		prefs = this.getSharedPreferences("JK.FANTASY_TimeRecordMgr_V1.0.0.ini", Context.MODE_PRIVATE);

		show24Hour = prefs.getBoolean("show_24hour", true);
		// Index 0 selects month-first and 1 day-first dates in refreshCalendar; any other value
		// uses year-first.
		dateFormatIndex = prefs.getInt("datefmt_index", 2); // yyyy/MM/dd
		showWeek = prefs.getBoolean("show_week", true);
		showSeconds = prefs.getBoolean("show_seconds", true);
	}

	/**
	 * Creates the record helper lazily; a helper still open from before is reused.
	 */
	void ensureRecordDb()
	{
		if (recordDbHelper == null)
		{
			recordDbHelper = new TimeRecordDbHelper(this);
		}
	}

	/**
	 * Rebuilds the grid for displayMonth and selectedDay and redraws everything that depends on
	 * them. Callers change those calendars, and call adapter.setSelectedDate when the day changed,
	 * before calling this.
	 */
	public void refreshCalendar()
	{
		adapter.buildCalendar();

		// buildCalendar must run first so getWeekCount matches the new month: with 120 px cells a
		// five-week month gives 600 px and a six-week month 720 px.
		gridContainer.getLayoutParams().height = (adapter.getWeekCount() * adapter.getCellHeight());
		gridContainer.requestLayout();

		adapter.notifyDataSetChanged();

		if (dateFormatIndex == 0 || dateFormatIndex == 1)
		{
			// Format indexes 0 and 1 both put the month first in this header; only the day button
			// below tells them apart.
			monthText.setText(DateFormat.format("MM / yyyy", displayMonth));
		}
		else // yyyy/MM/dd
		{
			monthText.setText(DateFormat.format("yyyy / MM", displayMonth));
		}

		if (dateFormatIndex == 0)
		{
			dayListButton.setText(DateFormat.format("MM/dd/yyyy(E)", selectedDay));
		}
		else if (dateFormatIndex == 1)
		{
			dayListButton.setText(DateFormat.format("dd/MM/yyyy(E)", selectedDay));
		}
		else
		{
			dayListButton.setText(DateFormat.format("yyyy/MM/dd(E)", selectedDay));
		}

		// Runs last because the chart reads adapter.hourlyMillis after the adapter has been
		// rebuilt above.
		setupChart();
	}

	/**
	 * Sets the header text and wires the month arrows and the date picker; it runs on each resume,
	 * and each call replaces the listeners set before.
	 */
	void setupNavigation()
	{
		if (dateFormatIndex == 0 || dateFormatIndex == 1)
		{
			monthText.setText(DateFormat.format("MM / yyyy", displayMonth));
		}
		else // yyyy/MM/dd
		{
			monthText.setText(DateFormat.format("yyyy / MM", displayMonth));
		}

		previousButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Both flags true: the month moves and selectedDay follows into it, clamped to the
				// new month's length.
				shiftMonthBack(true, true);
				refreshCalendar();
			}
		});

		nextButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				shiftMonthForward(true, true);
				refreshCalendar();
			}
		});

		// Tapping the month text opens the date picker, whose result reaches onDateSet.
		monthText.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				DialogFragment newFragment = new DatePickerFragment();
				newFragment.show(getFragmentManager(), "datePicker");
			}
		});
	}

	void setupTitle()
	{
		// recordInfo must already be loaded by onResume; its color index selects the title
		// drawables.
		setRowBackground(this.recordInfo.getColorInfo(), titleBar, titleView);

		titleView.setText(this.recordInfo.getName());
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history_1);

		// Get the record id:
		Intent it = getIntent();
		// The launching intent must carry the "id" extra; it names the record whose history is
		// shown and the history table that openHistoryDb opens.
		Bundle data = it.getExtras();
		this.recordId = data.getString("id");

		loadPreferences();

		initViews();

		// today is moved to local midnight so it and its clones compare by day only.
		today = (GregorianCalendar) GregorianCalendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);

		// recompute the calendar fields
		today.getTimeInMillis();

		// selectedDay and displayMonth are separate clones, so changing one never moves today or
		// the other. displayMonth is pinned to day 1 so stepping by a month never overflows: day
		// 31 moved into a 30-day month would otherwise roll into the month after.
		selectedDay = (GregorianCalendar) today.clone();

		displayMonth = (GregorianCalendar) today.clone();
		displayMonth.set(Calendar.DAY_OF_MONTH, 1);
		displayMonth.getTimeInMillis();
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int dayOfMonth)
	{
		// Called by the date picker.

		// update the selectedDay date:
		selectedDay.set(Calendar.YEAR, year);
		// month is zero based, as DatePickerDialog supplies it.
		selectedDay.set(Calendar.MONTH, month);
		selectedDay.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		selectedDay.getTimeInMillis();

		// update the new selected day in the adapter
		adapter.setSelectedDate(selectedDay);

		// update the month:
		displayMonth.set(Calendar.YEAR, year);
		// Only year and month change; displayMonth stays on day 1, so the grid switches to the
		// picked date's month.
		displayMonth.set(Calendar.MONTH, month);
		displayMonth.getTimeInMillis();

		refreshCalendar();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Closes the record helper only if it was kept open; otherwise onResume already closed it.
		closeRecordDb();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
	}

	/**
	 * Reloads everything on each resume, so returning from History0Activity shows fresh records
	 * and settings.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();

		loadPreferences();

		// reset the selected hour index:
		this.hourIndex = 24;
		// The hour button stays disabled until a tapped chart bar sets hourIndex.
		hourListButton.setEnabled(false);

		ensureRecordDb();
		// Loads the record's name and color; closeUnkeptRecordDb then closes the helper unless
		// keepRecordDb is set.
		this.recordInfo = this.recordDbHelper.queryRecord(this.recordId);
		closeUnkeptRecordDb();

		this.setupTitle();
		this.setupNavigation();

		// Load the time records:
		this.openHistoryDb(this.recordId);
		// Entries come newest first ("sTime DESC"); the history helper is closed right afterwards
		// unless keepHistoryDb is set.
		records = this.historyDbHelper.listRecords("sTime DESC");
		closeHistoryDb();

		// Build adapter, and assign it to the grid view:
		adapter = new TimeRecordCalendarAdapter(this,
												today,
												selectedDay,
												displayMonth,
												records);

		// The adapter gets the same today, selectedDay and displayMonth objects this activity
		// changes, and a new adapter replaces the old one on every resume.
		adapter.setDetailVisible(show24Hour, dateFormatIndex, showWeek, showSeconds);

		// Get the grid view container height:
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;
		//
		int tmp_w = screenWidth / 7;
		// Cell width splits the screen into 7 columns; height is at least 60 dp, raised to a sixth
		// of two fifths of the screen height when that is larger. For a 1080 x 1920 screen at
		// density 3: width 154, tmp = 768 / 6 = 128, 60 dp = 180, so cells are 154 x 180.
		int tmp_h = dpToPx(this, 60);
		int tmp = ((screenHeight * 2) / 5) / 6;
		if (tmp > tmp_h) tmp_h = tmp;
		adapter.setCellSize(tmp_w, tmp_h);

		// Sized here once; refreshCalendar repeats this after buildCalendar for the current month.
		gridContainer.getLayoutParams().height = (adapter.getWeekCount() * adapter.getCellHeight());
		gridContainer.requestLayout();

		// refreshCalendar runs before setAdapter, so the calendar is built and the chart filled
		// before the grid first asks for cells.
		refreshCalendar();

		calendarGrid.setAdapter(adapter);

		// Selects the tapped cell's date and, when the cell belongs to a neighbouring month,
		// switches the displayed month to it.
		calendarGrid.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// yyyy-MM-dd
				String cls_date = TimeRecordCalendarAdapter.dateLabels.get(position);

				// replaceFirst strips leading zeros before parsing, so a month part "03" becomes
				// "3" and a day part "09" becomes "9".
				String[] cls_date_parts = cls_date.split("-");
				String yearStr = cls_date_parts[0].replaceFirst("^0*", "");
				String monthStr = cls_date_parts[1].replaceFirst("^0*", "");
				String dayStr = cls_date_parts[2].replaceFirst("^0*", "");

				int year = Integer.parseInt(yearStr);
				int month = Integer.parseInt(monthStr) - 1; // Absolute month (0 - 11)
				int day = Integer.parseInt(dayStr);

				// update the selectedDay date:
				selectedDay.set(Calendar.YEAR, year);
				selectedDay.set(Calendar.MONTH, month);
				selectedDay.set(Calendar.DAY_OF_MONTH, day);
				selectedDay.getTimeInMillis();

				// update the new selected day in the adapter
				adapter.setSelectedDate(selectedDay);

				// day of month of the clicked cell
				int expectedMonth = Integer.parseInt(dayStr.replaceFirst("^0*", ""));

				// A high day number near the start of the grid, or a low one near its end, marks a
				// padding day from a neighbouring month. Example: position 3 showing day 29 lies
				// before the month's first day, so the grid moves back one month; position 33
				// showing day 2 moves it forward.
				if (expectedMonth > 10)
				{
					if (position < 8) // a day of the previous month in the first rows
					{
						// shiftDay is false because selectedDay already holds the tapped date from
						// the other month, and syncing would overwrite it.
						shiftMonthBack(true, false);
						refreshCalendar();
						return;
					}
				}
				else if (expectedMonth < 7)
				{
					if (position > 28) // a day of the next month in the last rows
					{
						shiftMonthForward(true, false);
						refreshCalendar();
						return;
					}
				}

				refreshCalendar();
			}
		});
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	/**
	 * Closes the record helper right after use unless keepRecordDb is set; closeRecordDb covers
	 * the kept case in onDestroy.
	 */
	void closeUnkeptRecordDb()
	{
		if (!keepRecordDb)
		{
			if (recordDbHelper != null)
			{
				recordDbHelper.close();
				recordDbHelper = null;
			}
		}
	}

	/**
	 * Moves displayMonth one month back and, when shiftDay is set, moves selectedDay into that
	 * month with its day kept but clamped to the month's length. Both calendars change in place
	 * and the adapter is told the new day; the caller still has to call refreshCalendar.
	 */
	protected void shiftMonthBack(boolean shiftMonth, boolean shiftDay)
	{
		// To shift left:
		if (shiftMonth)
		{
			// From the first month, wrap to the last month of the previous year:
			if (displayMonth.get(Calendar.MONTH) == displayMonth.getActualMinimum(Calendar.MONTH))
			{
				// set(year - 1, last month, 1) also resets the day to 1, keeping displayMonth on
				// the first of the month.
				displayMonth.set(displayMonth.get(Calendar.YEAR) - 1,
								 displayMonth.getActualMaximum(Calendar.MONTH),
								 1);
			}
			else
			{
				// Stepping back needs no clamping because displayMonth stays on day 1, which every
				// month has.
				displayMonth.set(Calendar.MONTH, displayMonth.get(Calendar.MONTH) - 1);
			}
			displayMonth.getTimeInMillis();
		}

		// Sync selectedDay:
		if (shiftDay)
		{
			// Both branches place selectedDay in displayMonth's year and month, so selectedDay
			// ends in the displayed month whichever month it was in before.
			if (selectedDay.get(Calendar.MONTH) == selectedDay.getActualMinimum(Calendar.MONTH))
			{
				int day_of_month = selectedDay.get(Calendar.DAY_OF_MONTH);
				int max_days_in_month = displayMonth.getActualMaximum(Calendar.DAY_OF_MONTH);
				// Clamp example: day 31 moved into a 30-day month becomes day 30, and into a
				// non-leap February day 28.
				if (day_of_month > max_days_in_month) day_of_month = max_days_in_month;

				selectedDay.set(displayMonth.get(Calendar.YEAR),
								displayMonth.get(Calendar.MONTH),
								day_of_month);
			}
			else
			{
				int day_of_month = selectedDay.get(Calendar.DAY_OF_MONTH);
				int max_days_in_month = displayMonth.getActualMaximum(Calendar.DAY_OF_MONTH);
				if (day_of_month > max_days_in_month) day_of_month = max_days_in_month;

				selectedDay.set(displayMonth.get(Calendar.YEAR),
								displayMonth.get(Calendar.MONTH),
								day_of_month);
			}

			selectedDay.getTimeInMillis();

			// update the new selected day in the adapter
			adapter.setSelectedDate(selectedDay);
		}
	}

	/**
	 * Creates the history helper once, for the table named "tr_tbl_" plus the record id, e.g. id
	 * "7" gives "tr_tbl_7"; an existing helper is reused.
	 */
	void openHistoryDb(String recordId)
	{
		if (historyDbHelper == null)
		{
			historyDbHelper = new RecordDbHelper(this, "tr_tbl_" + recordId);
		}
	}

	/**
	 * Picks the title bar and title text backgrounds for color index 0 to 15; any other index
	 * falls back to the index 0 drawables. Below API 16 it uses setBackgroundDrawable because
	 * setBackground only exists from API 16, which is why the NewApi lint check is suppressed
	 * here.
	 */
	@SuppressLint("NewApi")
	void setRowBackground(int colorIndex, LinearLayout layTitle, TextView tvTitle)
	{
		if (sdkVersion < android.os.Build.VERSION_CODES.JELLY_BEAN)
		{
			switch (colorIndex)
			{
			case 0:
				layTitle.setBackgroundDrawable(getResources().getDrawable(R.drawable.clv0_list_row_title_0));
				tvTitle.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_item_edittext_bg_0));
				break;
			case 1:
				layTitle.setBackgroundDrawable(getResources().getDrawable(R.drawable.clv0_list_row_title_1));
				tvTitle.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_item_edittext_bg_1));
				break;
			case 2:
				layTitle.setBackgroundDrawable(getResources().getDrawable(R.drawable.clv0_list_row_title_2));
				tvTitle.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_item_edittext_bg_2));
				break;
			case 3:
				layTitle.setBackgroundDrawable(getResources().getDrawable(R.drawable.clv0_list_row_title_3));
				tvTitle.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_item_edittext_bg_3));
				break;
			case 4:
				layTitle.setBackgroundDrawable(getResources().getDrawable(R.drawable.clv0_list_row_title_4));
				tvTitle.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_item_edittext_bg_4));
				break;
			case 5:
				layTitle.setBackgroundDrawable(getResources().getDrawable(R.drawable.clv0_list_row_title_5));
				tvTitle.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_item_edittext_bg_5));
				break;
			case 6:
				layTitle.setBackgroundDrawable(getResources().getDrawable(R.drawable.clv0_list_row_title_6));
				tvTitle.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_item_edittext_bg_6));
				break;
			case 7:
				layTitle.setBackgroundDrawable(getResources().getDrawable(R.drawable.clv0_list_row_title_7));
				tvTitle.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_item_edittext_bg_7));
				break;
			case 8:
				layTitle.setBackgroundDrawable(getResources().getDrawable(R.drawable.clv0_list_row_title_8));
				tvTitle.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_item_edittext_bg_8));
				break;
			case 9:
				layTitle.setBackgroundDrawable(getResources().getDrawable(R.drawable.clv0_list_row_title_9));
				tvTitle.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_item_edittext_bg_9));
				break;
			case 10:
				layTitle.setBackgroundDrawable(getResources().getDrawable(R.drawable.clv0_list_row_title_10));
				tvTitle.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_item_edittext_bg_10));
				break;
			case 11:
				layTitle.setBackgroundDrawable(getResources().getDrawable(R.drawable.clv0_list_row_title_11));
				tvTitle.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_item_edittext_bg_11));
				break;
			case 12:
				layTitle.setBackgroundDrawable(getResources().getDrawable(R.drawable.clv0_list_row_title_12));
				tvTitle.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_item_edittext_bg_12));
				break;
			case 13:
				layTitle.setBackgroundDrawable(getResources().getDrawable(R.drawable.clv0_list_row_title_13));
				tvTitle.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_item_edittext_bg_13));
				break;
			case 14:
				layTitle.setBackgroundDrawable(getResources().getDrawable(R.drawable.clv0_list_row_title_14));
				tvTitle.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_item_edittext_bg_14));
				break;
			case 15:
				layTitle.setBackgroundDrawable(getResources().getDrawable(R.drawable.clv0_list_row_title_15));
				tvTitle.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_item_edittext_bg_15));
				break;
			default:
				layTitle.setBackgroundDrawable(getResources().getDrawable(R.drawable.clv0_list_row_title_0));
				tvTitle.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_item_edittext_bg_0));
				break;
			}
		}
		else
		{
			switch (colorIndex)
			{
			case 0:
				layTitle.setBackground(getResources().getDrawable(R.drawable.clv0_list_row_title_0));
				tvTitle.setBackground(getResources().getDrawable(R.drawable.selector_item_edittext_bg_0));
				break;
			case 1:
				layTitle.setBackground(getResources().getDrawable(R.drawable.clv0_list_row_title_1));
				tvTitle.setBackground(getResources().getDrawable(R.drawable.selector_item_edittext_bg_1));
				break;
			case 2:
				layTitle.setBackground(getResources().getDrawable(R.drawable.clv0_list_row_title_2));
				tvTitle.setBackground(getResources().getDrawable(R.drawable.selector_item_edittext_bg_2));
				break;
			case 3:
				layTitle.setBackground(getResources().getDrawable(R.drawable.clv0_list_row_title_3));
				tvTitle.setBackground(getResources().getDrawable(R.drawable.selector_item_edittext_bg_3));
				break;
			case 4:
				layTitle.setBackground(getResources().getDrawable(R.drawable.clv0_list_row_title_4));
				tvTitle.setBackground(getResources().getDrawable(R.drawable.selector_item_edittext_bg_4));
				break;
			case 5:
				layTitle.setBackground(getResources().getDrawable(R.drawable.clv0_list_row_title_5));
				tvTitle.setBackground(getResources().getDrawable(R.drawable.selector_item_edittext_bg_5));
				break;
			case 6:
				layTitle.setBackground(getResources().getDrawable(R.drawable.clv0_list_row_title_6));
				tvTitle.setBackground(getResources().getDrawable(R.drawable.selector_item_edittext_bg_6));
				break;
			case 7:
				layTitle.setBackground(getResources().getDrawable(R.drawable.clv0_list_row_title_7));
				tvTitle.setBackground(getResources().getDrawable(R.drawable.selector_item_edittext_bg_7));
				break;
			case 8:
				layTitle.setBackground(getResources().getDrawable(R.drawable.clv0_list_row_title_8));
				tvTitle.setBackground(getResources().getDrawable(R.drawable.selector_item_edittext_bg_8));
				break;
			case 9:
				layTitle.setBackground(getResources().getDrawable(R.drawable.clv0_list_row_title_9));
				tvTitle.setBackground(getResources().getDrawable(R.drawable.selector_item_edittext_bg_9));
				break;
			case 10:
				layTitle.setBackground(getResources().getDrawable(R.drawable.clv0_list_row_title_10));
				tvTitle.setBackground(getResources().getDrawable(R.drawable.selector_item_edittext_bg_10));
				break;
			case 11:
				layTitle.setBackground(getResources().getDrawable(R.drawable.clv0_list_row_title_11));
				tvTitle.setBackground(getResources().getDrawable(R.drawable.selector_item_edittext_bg_11));
				break;
			case 12:
				layTitle.setBackground(getResources().getDrawable(R.drawable.clv0_list_row_title_12));
				tvTitle.setBackground(getResources().getDrawable(R.drawable.selector_item_edittext_bg_12));
				break;
			case 13:
				layTitle.setBackground(getResources().getDrawable(R.drawable.clv0_list_row_title_13));
				tvTitle.setBackground(getResources().getDrawable(R.drawable.selector_item_edittext_bg_13));
				break;
			case 14:
				layTitle.setBackground(getResources().getDrawable(R.drawable.clv0_list_row_title_14));
				tvTitle.setBackground(getResources().getDrawable(R.drawable.selector_item_edittext_bg_14));
				break;
			case 15:
				layTitle.setBackground(getResources().getDrawable(R.drawable.clv0_list_row_title_15));
				tvTitle.setBackground(getResources().getDrawable(R.drawable.selector_item_edittext_bg_15));
				break;
			default:
				layTitle.setBackground(getResources().getDrawable(R.drawable.clv0_list_row_title_0));
				tvTitle.setBackground(getResources().getDrawable(R.drawable.selector_item_edittext_bg_0));
				break;
			}
		}
	}


	/**
	 * Mirrors shiftMonthBack for the next month; here selectedDay is synced only when both flags
	 * are true, so passing shiftDay alone changes nothing.
	 */
	protected void shiftMonthForward(boolean shiftMonth, boolean shiftDay)
	{
		// To shift right:
		if (shiftMonth)
		{
			// From the last month, wrap to the first month of the next year:
			if (displayMonth.get(Calendar.MONTH) == displayMonth.getActualMaximum(Calendar.MONTH))
			{
				// set(year + 1, first month, 1) wraps the last month to the first month of the
				// next year and keeps day 1.
				displayMonth.set(displayMonth.get(Calendar.YEAR) + 1,
								 displayMonth.getActualMinimum(Calendar.MONTH),
								 1);
			}
			else
			{
				displayMonth.set(Calendar.MONTH, displayMonth.get(Calendar.MONTH) + 1);
			}

			displayMonth.getTimeInMillis();
		}

		if (shiftMonth && shiftDay)
		{
			// Sync selected day:
			int day_of_month = selectedDay.get(Calendar.DAY_OF_MONTH);
			int max_days_in_month = displayMonth.getActualMaximum(Calendar.DAY_OF_MONTH);
			// The day is clamped to the new month's length, e.g. day 31 moved into a 30-day month
			// becomes 30.
			if (day_of_month > max_days_in_month) day_of_month = max_days_in_month;

			selectedDay.set(displayMonth.get(Calendar.YEAR),
							displayMonth.get(Calendar.MONTH),
							day_of_month);
			selectedDay.getTimeInMillis();

			// update the new selected day in the adapter
			adapter.setSelectedDate(selectedDay);
		}
	}

	// View Components:
	LinearLayout titleBar;
	TextView titleView;
	Button previousButton;
	TextView monthText;
	Button nextButton;
	TextView sundayLabel;
	TextView mondayLabel;
	TextView tuesdayLabel;
	TextView wednesdayLabel;
	TextView thursdayLabel;
	TextView fridayLabel;
	TextView saturdayLabel;
	GridView calendarGrid;
	LinearLayout gridContainer;

	// Data
	public GregorianCalendar today;
	/**
	 * selectedDay, like today above and displayMonth below, is assigned only in onCreate and
	 * afterwards changed in place; it is the day shown on the day button and passed to the
	 * adapter.
	 */
	public GregorianCalendar selectedDay;
	public GregorianCalendar displayMonth;

	// Preferences and platform:
	SharedPreferences prefs;
	/**
	 * Read once per instance; setRowBackground branches on it.
	 */
	final int sdkVersion = Build.VERSION.SDK_INT;

	// The Database wrapper
	private TimeRecordDbHelper recordDbHelper = null;
	/**
	 * Defaults to false, so the record helper is closed right after each query in onResume.
	 */
	boolean keepRecordDb = false; // true - keep open after the query, close in onDestroy()

	// The Database wrapper
	private RecordDbHelper historyDbHelper = null;
	/**
	 * Defaults to false, so the history helper is closed as soon as the records are listed.
	 */
	boolean keepHistoryDb = false; // true - keep open after loading the records

	// The record ID and related class:
	String recordId = "";
	/**
	 * Loaded in onResume from recordId; setupTitle reads its name and color index.
	 */
	private Timer recordInfo = null;

	// Time record parameters:
	ArrayList<TimeRecord> records = null;
	/**
	 * Recreated on each onResume; supplies the grid cells, the week count, the cell height and the
	 * hourlyMillis the chart draws.
	 */
	TimeRecordCalendarAdapter adapter = null;

	// Children Activity:
	Button dayListButton;
	Button hourListButton;

	/**
	 * Reset in onResume and set from the x value of the tapped bar.
	 */
	int hourIndex = 24; // 24 - for all day - in 24h format

	// Preferences:
	boolean show24Hour = true; // from prefs

	int dateFormatIndex = 2; // from prefs - yyyy/MM/dd
	boolean showWeek = true; // from prefs
	boolean showSeconds = true; // from prefs

	// chart
	protected BarChart chart;
}
