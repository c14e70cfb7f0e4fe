package com.calletor.tmgr.timerecordmgr;

import android.content.Context;
import android.graphics.Color;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Month grid for History1Activity: Sunday-first weeks covering displayMonth, one cell per day.
 * It keeps the references to the calendars History1Activity changes in place, so buildCalendar
 * always sees the current month and selected day.
 */
public class TimeRecordCalendarAdapter extends BaseAdapter {

	/** One "yyyy-MM-dd" label per grid position. */
	static List<String> dateLabels = new ArrayList<String>();

	/** Milliseconds recorded in each hour 0..23 of the selected day. */
	long[] hourlyMillis = new long[24];

	private Context context;
	private GregorianCalendar today;
	private GregorianCalendar selectedDay;
	private GregorianCalendar displayMonth;
	private ArrayList<TimeRecord> records;

	private ArrayList<GregorianCalendar> cellDays = new ArrayList<GregorianCalendar>();
	private long[] dayMillis = new long[0];
	private boolean showSeconds = true;
	private int cellWidth = AbsListView.LayoutParams.MATCH_PARENT;
	private int cellHeight = 0;

	public TimeRecordCalendarAdapter( Context context, GregorianCalendar today,
			GregorianCalendar selectedDay, GregorianCalendar displayMonth, ArrayList<TimeRecord> records ) {
		this.context = context;
		this.today = today;
		this.selectedDay = selectedDay;
		this.displayMonth = displayMonth;
		this.records = records;
	}

	/**
	 * The cells show each day's recorded total, with seconds when showSeconds is set; the other
	 * options have no part in a day cell.
	 */
	void setDetailVisible( boolean show24Hour, int dateFormatIndex, boolean showWeek, boolean showSeconds ) {
		this.showSeconds = showSeconds;
	}

	void setCellSize( int width, int height ) {
		cellWidth = width;
		cellHeight = height;
	}

	int getCellHeight() {
		return cellHeight;
	}

	int getWeekCount() {
		return cellDays.size() / 7;
	}

	void setSelectedDate( GregorianCalendar day ) {
		selectedDay = day;
	}

	/** Milliseconds of the recorded entries that fall between from and to. */
	long recordedBetween( long from, long to ) {
		long total = 0;
		for( TimeRecord r : records ) {
			long start = Math.max( r.getStartTime(), from );
			long end = Math.min( r.getStartTime() + r.getDuration(), to );
			if( end > start ) {
				total += end - start;
			}
		}
		return total;
	}

	/**
	 * Fills the cells from the Sunday on or before day 1 of displayMonth to the Saturday on or
	 * after its last day, their labels and totals, and hourlyMillis for the selected day.
	 */
	void buildCalendar() {
		GregorianCalendar day = ( GregorianCalendar ) displayMonth.clone();
		day.set( Calendar.DAY_OF_MONTH, 1 );
		day.set( Calendar.HOUR_OF_DAY, 0 );
		day.set( Calendar.MINUTE, 0 );
		day.set( Calendar.SECOND, 0 );
		day.set( Calendar.MILLISECOND, 0 );
		day.add( Calendar.DAY_OF_MONTH, Calendar.SUNDAY - day.get( Calendar.DAY_OF_WEEK ) );

		GregorianCalendar last = ( GregorianCalendar ) displayMonth.clone();
		last.set( Calendar.DAY_OF_MONTH, last.getActualMaximum( Calendar.DAY_OF_MONTH ) );
		last.add( Calendar.DAY_OF_MONTH, Calendar.SATURDAY - last.get( Calendar.DAY_OF_WEEK ) );
		int lastKey = dayKey( last );

		cellDays.clear();
		dateLabels.clear();
		while( dayKey( day ) <= lastKey ) {
			cellDays.add( ( GregorianCalendar ) day.clone() );
			dateLabels.add( DateFormat.format( "yyyy-MM-dd", day ).toString() );
			day.add( Calendar.DAY_OF_MONTH, 1 );
		}

		dayMillis = new long[cellDays.size()];
		for( int i = 0; i < cellDays.size(); i++ ) {
			GregorianCalendar next = ( GregorianCalendar ) cellDays.get( i ).clone();
			next.add( Calendar.DAY_OF_MONTH, 1 );
			dayMillis[i] = recordedBetween( cellDays.get( i ).getTimeInMillis(), next.getTimeInMillis() );
		}

		// Each hour is cut at its own edges, so an entry crossing an hour or midnight is split.
		GregorianCalendar hour = ( GregorianCalendar ) selectedDay.clone();
		hour.set( Calendar.HOUR_OF_DAY, 0 );
		hour.set( Calendar.MINUTE, 0 );
		hour.set( Calendar.SECOND, 0 );
		hour.set( Calendar.MILLISECOND, 0 );
		for( int h = 0; h < 24; h++ ) {
			long from = hour.getTimeInMillis();
			hour.add( Calendar.HOUR_OF_DAY, 1 );
			hourlyMillis[h] = recordedBetween( from, hour.getTimeInMillis() );
		}
	}

	private static int dayKey( Calendar c ) {
		return c.get( Calendar.YEAR ) * 10000 + c.get( Calendar.MONTH ) * 100 + c.get( Calendar.DAY_OF_MONTH );
	}

	@Override
	public int getCount() {
		return cellDays.size();
	}

	@Override
	public Object getItem( int position ) {
		return cellDays.get( position );
	}

	@Override
	public long getItemId( int position ) {
		return position;
	}

	@Override
	public View getView( int position, View convertView, ViewGroup parent ) {
		TextView cell = ( TextView ) convertView;
		if( cell == null ) {
			cell = new TextView( context );
			cell.setGravity( Gravity.CENTER );
		}
		cell.setLayoutParams( new AbsListView.LayoutParams( cellWidth, cellHeight ) );

		GregorianCalendar day = cellDays.get( position );
		String text = String.valueOf( day.get( Calendar.DAY_OF_MONTH ) );
		if( dayMillis[position] > 0 ) {
			text += "\n" + TimeFormatter.formatDuration( dayMillis[position], showSeconds );
		}
		cell.setText( text );

		int key = dayKey( day );
		boolean inMonth = day.get( Calendar.MONTH ) == displayMonth.get( Calendar.MONTH );
		cell.setTextColor( inMonth ? Color.BLACK : Color.GRAY );
		if( key == dayKey( selectedDay ) ) {
			cell.setBackgroundColor( Color.parseColor( "#FF90CAF9" ) );
		} else if( key == dayKey( today ) ) {
			cell.setBackgroundColor( Color.parseColor( "#FFFFE082" ) );
		} else {
			cell.setBackgroundColor( inMonth ? Color.WHITE : Color.parseColor( "#FFEEEEEE" ) );
		}
		return cell;
	}
}
