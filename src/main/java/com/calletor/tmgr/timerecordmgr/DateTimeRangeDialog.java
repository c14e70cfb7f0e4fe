/*
 * Lets the user pick a start and an end date and time, each to the second, and reports them
 * through a RangeSelectListener. The constructor copies both instants into two Calendars with the
 * milliseconds cleared. onCreate inflates the layout and bindViews wires every picker, so each
 * change writes one field into its Calendar and re-runs validateRange. Two tab buttons swap which
 * of the start and end panels is visible. Confirm is disabled while the end is earlier than the
 * start; otherwise it passes both Calendars' times and the checkbox state to the listener and
 * dismisses, while cancel only dismisses.
 */
package com.calletor.tmgr.timerecordmgr;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.DatePicker.OnDateChangedListener;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.NumberPicker.OnValueChangeListener;
import android.widget.TextView;

import java.util.Calendar;

/**
 * Modal dialog whose view fields stay null until bindViews runs from onCreate, so none of them may
 * be touched before the dialog is created.
 */
public class DateTimeRangeDialog extends Dialog {
	Button startTabButton = null;
	Button endTabButton = null;
	DatePicker startDatePicker = null;
	NumberPicker startHoursPicker = null;
	NumberPicker startMinutesPicker = null;
	NumberPicker startSecondsPicker = null;
	DatePicker endDatePicker = null;
	NumberPicker endHoursPicker = null;
	NumberPicker endMinutesPicker = null;
	NumberPicker endSecondsPicker = null;
	CheckBox updateTotalCheckBox = null;
	TextView messageText = null;
	Button confirmButton = null;
	Button cancelButton = null;
	LinearLayout startContainer = null;
	LinearLayout endContainer = null;
	
	/**
	 * Used only to look up strings and drawables from resources.
	 */
	Context context = null;
	long startMillis = 0;
	long endMillis = 0;
	/**
	 * Called once, from confirm, with the chosen range; cancel and back never reach it.
	 */
	RangeSelectListener listener = null;
	
	/**
	 * Working copies that the pickers edit in place; they, not the millis fields, are what
	 * validateRange checks and what confirm reports.
	 */
	Calendar startCalendar = null;
	Calendar endCalendar = null;
	
	/**
	 * Both calendars start at the passed instants truncated to whole seconds, e.g. 10,500 ms
	 * becomes 10,000 ms, because the pickers cannot show or change milliseconds.
	 */
	public DateTimeRangeDialog( Context context, int themeResId,
			long startMillis, long endMillis, RangeSelectListener listener ) {
		super( context, themeResId );
		this.context = context;
		this.startMillis = startMillis;
		this.endMillis = endMillis;
		this.listener = listener;
		
		startCalendar = Calendar.getInstance();
		startCalendar.setTimeInMillis( this.startMillis );
		startCalendar.set( Calendar.MILLISECOND, 0 );
		startMillis = startCalendar.getTimeInMillis(); 
		
		endCalendar = Calendar.getInstance();
		endCalendar.setTimeInMillis( this.endMillis );
		endCalendar.set( Calendar.MILLISECOND, 0 );
		endMillis = endCalendar.getTimeInMillis(); 
	}
	
	/**
	 * Rejects only an end strictly earlier than the start, so start 10:00:00 with end 09:59:59
	 * shows the error and disables confirm, while equal times clear the message and enable it.
	 */
	void validateRange() {
		if( endCalendar.getTimeInMillis() < startCalendar.getTimeInMillis() ) {
			messageText.setText( context.getResources().getString( R.string.CalStartEndDlg_ERROR_MSG ) );
			confirmButton.setEnabled( false );
		}
		else {
			messageText.setText( "" );
			confirmButton.setEnabled( true );
		}
	}
	
	/**
	 * Must run after setContentView, since every findViewById here resolves against the inflated
	 * layout, and it must run before anything reads the view fields.
	 */
	void bindViews() { 
		startTabButton = ( Button ) findViewById( R.id.btn_tab0 );
		endTabButton = ( Button ) findViewById( R.id.btn_tab1 );
		startContainer = ( LinearLayout ) findViewById( R.id.ll_start_container );
		startDatePicker = ( DatePicker ) findViewById( R.id.date_picker_start );
		startHoursPicker = ( NumberPicker ) findViewById( R.id.np_hours_start );
		startMinutesPicker = ( NumberPicker ) findViewById( R.id.np_minutes_start );
		startSecondsPicker = ( NumberPicker ) findViewById( R.id.np_seconds_start );
		endContainer = ( LinearLayout ) findViewById( R.id.ll_end_container );
		endDatePicker = ( DatePicker ) findViewById( R.id.date_picker_end );
		endHoursPicker = ( NumberPicker ) findViewById( R.id.np_hours_end );
		endMinutesPicker = ( NumberPicker ) findViewById( R.id.np_minutes_end );
		endSecondsPicker = ( NumberPicker ) findViewById( R.id.np_seconds_end );
		updateTotalCheckBox = ( CheckBox ) findViewById( R.id.cb_update_total );
		messageText = ( TextView ) findViewById( R.id.tv_message );
		confirmButton = ( Button ) findViewById( R.id.btn_confirm );
		cancelButton = ( Button ) findViewById( R.id.btn_cancel );
		
		// Blocking descendant focus keeps each picker's inner text field from taking focus, so
		// values change only by scrolling or tapping and always stay inside the ranges set below.
		startHoursPicker.setDescendantFocusability( NumberPicker.FOCUS_BLOCK_DESCENDANTS );
		startMinutesPicker.setDescendantFocusability( NumberPicker.FOCUS_BLOCK_DESCENDANTS );
		startSecondsPicker.setDescendantFocusability( NumberPicker.FOCUS_BLOCK_DESCENDANTS );
		// Hours use 0 to 23 to match Calendar.HOUR_OF_DAY, which the hour listeners write back.
		startHoursPicker.setMaxValue( 23 ); startHoursPicker.setMinValue( 0 );
		startMinutesPicker.setMaxValue( 59 ); startMinutesPicker.setMinValue( 0 );
		startSecondsPicker.setMaxValue( 59 ); startSecondsPicker.setMinValue( 0 );
		endHoursPicker.setDescendantFocusability( NumberPicker.FOCUS_BLOCK_DESCENDANTS );
		endMinutesPicker.setDescendantFocusability( NumberPicker.FOCUS_BLOCK_DESCENDANTS );
		endSecondsPicker.setDescendantFocusability( NumberPicker.FOCUS_BLOCK_DESCENDANTS );
		endHoursPicker.setMaxValue( 23 ); endHoursPicker.setMinValue( 0 );
		endMinutesPicker.setMaxValue( 59 ); endMinutesPicker.setMinValue( 0 );
		endSecondsPicker.setMaxValue( 59 ); endSecondsPicker.setMinValue( 0 );
		
		// Pickers open on the calendars' current fields; setting the value here does not fire the
		// change listeners registered further down.
		startHoursPicker.setValue( startCalendar.get( Calendar.HOUR_OF_DAY ) );
		startMinutesPicker.setValue( startCalendar.get( Calendar.MINUTE ) );
		startSecondsPicker.setValue( startCalendar.get( Calendar.SECOND ) );
		endHoursPicker.setValue( endCalendar.get( Calendar.HOUR_OF_DAY ) );
		endMinutesPicker.setValue( endCalendar.get( Calendar.MINUTE ) );
		endSecondsPicker.setValue( endCalendar.get( Calendar.SECOND ) );
		
		// The two tabs are exclusive: pressing one highlights it, dims the other and shows only
		// its own panel.
		startTabButton.setOnTouchListener( new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if ( event.getAction() == MotionEvent.ACTION_DOWN ) {
					ViewUtils.setBackgroundDrawable( startTabButton, context.getResources().getDrawable( R.drawable.btn_tab_press ) );
					ViewUtils.setBackgroundDrawable( endTabButton, context.getResources().getDrawable( R.drawable.btn_tab_normal ) );
					startContainer.setVisibility( View.VISIBLE );
					endContainer.setVisibility( View.GONE );
				}
				// Returning false leaves the touch unconsumed, so the button still gets its normal
				// press handling.
				return false;
			}
		} );
		
		endTabButton.setOnTouchListener( new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if ( event.getAction() == MotionEvent.ACTION_DOWN ) {
					ViewUtils.setBackgroundDrawable( startTabButton, context.getResources().getDrawable( R.drawable.btn_tab_normal ) );
					ViewUtils.setBackgroundDrawable( endTabButton, context.getResources().getDrawable( R.drawable.btn_tab_press ) );
					startContainer.setVisibility( View.GONE );
					endContainer.setVisibility( View.VISIBLE );
				}
				return false;
			}
		} );
		
		// DatePicker and Calendar both count months from 0, so the month passes straight through
		// in both directions.
		startDatePicker.init( 
				startCalendar.get( Calendar.YEAR ), 
				startCalendar.get( Calendar.MONTH ), 
				startCalendar.get( Calendar.DAY_OF_MONTH ), 
				new OnDateChangedListener() { 
					@Override
					public void onDateChanged( DatePicker view, int year, 
							int monthOfYear, int dayOfMonth) {
						// All three date fields are set before the calendar recomputes, so moving
						// from Jan 31 to Feb 28 never passes through an interim Feb 31 that would
						// roll over into March.
						startCalendar.set( Calendar.YEAR, year );
						startCalendar.set( Calendar.MONTH, monthOfYear );
						startCalendar.set( Calendar.DAY_OF_MONTH, dayOfMonth );
						// Forces the calendar to recompute its time from the changed fields; the
						// result itself is discarded.
						startCalendar.getTimeInMillis(); 
						validateRange();
					}
				} );
		// Each time picker replaces exactly one field and then revalidates, so the error state
		// always reflects the latest change.
		startHoursPicker.setOnValueChangedListener( new OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				startCalendar.set( Calendar.HOUR_OF_DAY, newVal );
				startCalendar.getTimeInMillis(); 
				validateRange();
			}
		} );
		startMinutesPicker.setOnValueChangedListener( new OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				startCalendar.set( Calendar.MINUTE, newVal );
				startCalendar.getTimeInMillis(); 
				validateRange();
			}
		} );
		startSecondsPicker.setOnValueChangedListener( new OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				startCalendar.set( Calendar.SECOND, newVal );
				startCalendar.getTimeInMillis(); 
				validateRange();
			}
		} );
		// Same wiring as the start date picker, but it edits endCalendar.
		endDatePicker.init( 
			endCalendar.get( Calendar.YEAR ), 
			endCalendar.get( Calendar.MONTH ), 
			endCalendar.get( Calendar.DAY_OF_MONTH ), 
			new OnDateChangedListener() { 
				@Override
				public void onDateChanged( DatePicker view, int year, 
						int monthOfYear, int dayOfMonth) {
					endCalendar.set( Calendar.YEAR, year );
					endCalendar.set( Calendar.MONTH, monthOfYear );
					endCalendar.set( Calendar.DAY_OF_MONTH, dayOfMonth );
					endCalendar.getTimeInMillis(); 
					validateRange();
				}
			} );
		endHoursPicker.setOnValueChangedListener( new OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				endCalendar.set( Calendar.HOUR_OF_DAY, newVal );
				endCalendar.getTimeInMillis(); 
				validateRange();
			}
		} );
		endMinutesPicker.setOnValueChangedListener( new OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				endCalendar.set( Calendar.MINUTE, newVal );
				endCalendar.getTimeInMillis(); 
				validateRange();
			}
		} );
		endSecondsPicker.setOnValueChangedListener( new OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				endCalendar.set( Calendar.SECOND, newVal );
				endCalendar.getTimeInMillis(); 
				validateRange();
			}
		} );
		confirmButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Confirm can only be pressed while enabled, that is, while the end was not
				// earlier than the start when the dialog opened or at the last change. Both values
				// have a zero millisecond part.
				listener.onRangeSelected( startCalendar.getTimeInMillis(), 
						endCalendar.getTimeInMillis(), 
						updateTotalCheckBox.isChecked() );
				dismiss();
			}
		} );
		// Closes without calling the listener, so the caller receives nothing for a cancelled
		// selection.
		cancelButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		} );
		// An end that is already earlier than the start disables confirm from the outset.
		validateRange();
	}
	
	/**
	 * Order matters: the title feature must be requested before content is set, and the views can
	 * only be bound once the layout has been inflated.
	 */
	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		setContentView( R.layout.dialog_date_time_start_end );
		// With this set, back or an outside touch dismisses the dialog the same way cancel does,
		// again without a callback.
		setCancelable( true );
		bindViews();
		
	}
	
	
}
