/*
 * Binds each Timer in the shared records list to a recycled row view and wires every control on
 * that row. A tap on the add button starts or stops the timer. It changes the Timer object,
 * redraws that row's views, writes the changed columns through TimeRecordDbHelper, and stores a
 * finished run as a row in a per-timer table through RecordDbHelper. It then plays a sound and
 * vibrates if the activity enables them, and schedules or cancels the auto-stop alarm. Colour,
 * note and lock changes follow the same pattern: ensureDbHelper before the write, closeDbHelper
 * after it. The list and MainActivity are shared with the activity, and setRecords swaps the list.
 */
package com.calletor.tmgr.timerecordmgr;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnShowListener;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Adapter for the main timer list. Each row shows one Timer. Its click handlers change the
 * record object, the row's views and the database row together, so no full reload is needed after
 * a click.
 */
public class RecordListAdapter extends BaseAdapter {

	final int sdkInt=Build.VERSION.SDK_INT;//当前sdk版本
	Context context;
	Typeface digitTypeface;//显示数字用的字体
	/**
	 * The same object as context, cast in the constructor; it gives access to the settings, stats
	 * counter and message handler that row actions use.
	 */
	MainActivity activity;
	private SoundPool soundPool;
	/**
	 * Maps "plus" and "minus" to the sample ids that SoundPool.load returned in the constructor;
	 * the add button plays "plus" when stopping and "minus" when starting.
	 */
	private HashMap<String, Integer> soundIds=new HashMap<String, Integer>();
	/**
	 * Looked up by index at bind time and again at click time, so a click acts on whatever timer
	 * is at that index then.
	 */
	ArrayList<Timer> records;
	Vibrator vibrator;//震动
	/**
	 * vibratorStrength is clamped to 0..maxVolume and divided by it, giving the 0..1 ratio that
	 * buildVibratePattern takes.
	 */
	int maxVolume=10;//震动最大幅度
	/**
	 * Created lazily by ensureDbHelper and set back to null by closeDbHelper, so every write must
	 * call ensureDbHelper first.
	 */
	TimeRecordDbHelper dbHelper=null;
	/**
	 * When true, closeDbHelper leaves the helper open so that several writes share it.
	 */
	boolean keepDbOpen=false;
	/**
	 * Helper for one timer's history table; openRecordTable opens it and closeRecordTable releases
	 * it unless keepTableOpen is set.
	 */
	private RecordDbHelper recordTable=null;
	boolean keepTableOpen=false;


	/**
	 * Stored as the row view's tag, so a recycled view skips the findViewById lookups.
	 */
	static class ViewHolder {//每一项(row)内含的所有ui控件
		LinearLayout rowRoot;
		Button colorCircle;
		RelativeLayout titleBar;
		TextView nameText;
		Button popupButton;
		TextView countsText;
		TextView totalTimeText;
		Button addOneButton;
		Button lockButton;
		TextView autoStopText;
		TextView beginTimeText;
		TextView endTimeText;
		TextView durationText;
		LinearLayout noteContainer;
		TextView noteText;
	}
	
	
	/**
	 * The context must be a MainActivity because it is cast to one; any other context throws
	 * ClassCastException here. Both click sounds are loaded once through SoundPool and reused for
	 * every row.
	 */
	public RecordListAdapter(Context context,ArrayList<Timer> records){
		this.context=context;
		this.activity = (MainActivity) context;
		this.records=records;
		digitTypeface = Typeface.createFromAsset (context.getAssets (),"DS-DIGIB.TTF");
		soundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);//第一个参数为maxStreams
		soundIds.put("plus", soundPool.load(this.context, R.raw.btn_plus_click, 1));
		soundIds.put("minus", soundPool.load(this.context, R.raw.btn_minus_click, 1));
		vibrator=(Vibrator) this.context.getSystemService(Context.VIBRATOR_SERVICE);
	}
	
	
	@Override
	public int getCount() {
		return records.size();
	}

	@Override
	public Object getItem(int position) {
		return records.get(position);
	}

	/**
	 * The position serves as the id, so an id follows the index, not the timer.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Reuses convertView when one is given; otherwise it inflates a row and caches its views in a
	 * ViewHolder tag. Each call then redraws every row field from records.get(position) and
	 * attaches new listeners that hold this position, because a recycled view may have shown a
	 * different timer before.
	 */
	@SuppressLint("NewApi")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v=convertView;
		ViewHolder vh=null;
		
		if(v==null){
			LayoutInflater inflater=(LayoutInflater) context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The layout is chosen only when a new view is inflated; a recycled view keeps the
			// layout it was built with.
			if(activity.viewMode==0){
				v=inflater.inflate(R.layout.clv0_item_row_small, null);
			}else{
				v=inflater.inflate(R.layout.clv0_item_row, null);
			}
			vh=new ViewHolder();
			vh.rowRoot=(LinearLayout) v.findViewById(R.id.row_root);
			vh.colorCircle=(Button) v.findViewById(R.id.row_color_circle);
			vh.titleBar=(RelativeLayout) v.findViewById(R.id.row_titlebar);
			vh.nameText=(TextView) v.findViewById(R.id.row_name);
			vh.popupButton=(Button) v.findViewById(R.id.row_popupMenu);
			vh.countsText=(TextView) v.findViewById(R.id.row_totCounts);
			vh.totalTimeText=(TextView) v.findViewById(R.id.row_totHhmmss);
			vh.addOneButton=(Button) v.findViewById(R.id.row_addOne);
			vh.lockButton=(Button) v.findViewById(R.id.row_addLock);
			vh.autoStopText=(TextView) v.findViewById(R.id.row_autoStopAt);
			vh.beginTimeText=(TextView) v.findViewById(R.id.row_beginTime);
			vh.endTimeText=(TextView) v.findViewById(R.id.row_endTime);
			vh.durationText=(TextView) v.findViewById(R.id.row_durationTime);
			vh.noteContainer=(LinearLayout) v.findViewById(R.id.row_noteInfoContainer);
			vh.noteText=(TextView) v.findViewById(R.id.row_noteInfo);
			// The digit font is set once for each inflated view; durationText's style is set again
			// on every bind below.
			vh.countsText.setTypeface(digitTypeface);
			vh.totalTimeText.setTypeface(digitTypeface);
			vh.durationText.setTypeface(digitTypeface);
			v.setTag(vh);
		}else{
			vh=(ViewHolder) v.getTag();
		}
		
		final ViewHolder finalHolder=vh;//内部类，匿名类问题,只有final的变量和对象才能被内部类和匿名类访问,虽然变量和对象已经声明为final,
		                                //但是因为可以修改某些属性,所以在内部类或匿名类中相当于可以改变它所引用的外部的数据.
		//设置颜色
		setRowBackground(records.get(position).getColorInfo(), vh.rowRoot, vh.titleBar);
		vh.colorCircle.setOnClickListener(new ColorPickerClickListener(this, position, vh));
		//设置名称
		vh.nameText.setText(records.get(position).getName());
		//计时次数
		final long startTime=records.get(position).getStartTime();
		final long now=System.currentTimeMillis();
		final int totCounts=records.get(position).getTotCounts();
		if(startTime==0){//startTime==0表示当前没有计时
			vh.countsText.setText(String.valueOf(totCounts));
		}else{
			// The current run is not in totCounts yet, so the "+" marks one more pending.
			vh.countsText.setText(String.valueOf(totCounts)+"+");
		}
		//计时时长
		final String totalTime=TimeFormatter.formatDuration(
				startTime==0?records.get(position).getTotTimes():records.get(position).getTotTimes()+(now-startTime), true);
		// While running, totalTime adds now - startTime to the stored totTimes; for example,
		// 3,600,000 ms stored and a start 90,000 ms ago give 3,690,000 ms.
		vh.totalTimeText.setText(totalTime);
		//定时停止
		final boolean autoStop=records.get(position).isAutoStop();
		if(startTime==0||!autoStop){//该计时器当前没有在计时(auto stop时所需要的状态是running的状态),或者autoStop未开启
			vh.autoStopText.setText("");
			vh.autoStopText.setVisibility(View.GONE);
		}else{//启用了autostop
			final Calendar calendar=Calendar.getInstance();
			final long startedTime=records.get(position).getStartTime();
			// The gap parts are multiplied by long constants, so the sum is computed in long; for
			// example, 1 day, 2 hours and 30 minutes give 86,400,000 + 7,200,000 + 1,800,000 =
			// 95,400,000 ms.
			final long delayMm=records.get(position).getGapDays()*86400000L+records.get(position).getGapHours()*3600000L+
					records.get(position).getGapMinutes()*60000L;
			// The stop time is startTime plus gapBefore plus that delay. The add button handler
			// schedules the alarm with the same formula, so the shown time matches it.
			final long scheduledTime=startedTime+records.get(position).getGapBefore()+delayMm/1;
			calendar.setTimeInMillis(scheduledTime);
			final String dateTime=TimeFormatter.formatDateTime(scheduledTime, 2,true,true,true);
			vh.autoStopText.setText(context.getResources().getString(R.string.AutoStopAt)+" "+dateTime);
			vh.autoStopText.setVisibility(View.VISIBLE);
		}
		//录入一次的按钮的图标
		if(startTime==0){//当前静止
			// setBackground needs API 16 (Jelly Bean); older releases use the deprecated
			// setBackgroundDrawable.
			if(sdkInt<Build.VERSION_CODES.JELLY_BEAN){
				// The add icon shows while the timer is idle and the decrement icon while it runs;
				// the add button handler swaps them in the same way.
				vh.addOneButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.selector_item_add_one));
			}else{
				vh.addOneButton.setBackground(context.getResources().getDrawable(R.drawable.selector_item_add_one));
			}
		}else{
			if(sdkInt<Build.VERSION_CODES.JELLY_BEAN){
				vh.addOneButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.selector_item_dec_one));
			}else{
				vh.addOneButton.setBackground(context.getResources().getDrawable(R.drawable.selector_item_dec_one));
			}
		}
		//上次开始结束时间和时长
		if(startTime==0){//当前没有在计时
			final long prevBeginTime=records.get(position).getBeginTime();
			if(prevBeginTime==0){//beginTime==0表示没有上次的计时
				vh.beginTimeText.setText("-");
				vh.endTimeText.setText("-");
				vh.durationText.setText("-");
			}else{
				final long prevEndTime=records.get(position).getEndTime();
				final String prevBeginTimeStr=TimeFormatter.formatDateTime(prevBeginTime, 2, true, true, true);
				vh.beginTimeText.setText(prevBeginTimeStr);
				final String prevEndTimeStr=TimeFormatter.formatDateTime(prevEndTime, 2, true, true, true);
				vh.endTimeText.setText(prevEndTimeStr);
				final String prevDurationStr=TimeFormatter.formatDuration(prevEndTime-prevBeginTime, true);
				vh.durationText.setText(prevDurationStr);
				// For a finished run, the end time and duration use the bright colour; while a run
				// is open, the begin time is bright instead.
				vh.beginTimeText.setTextColor(context.getResources().getColor(R.color.last_begin_end_time_text_not_bright));
				vh.endTimeText.setTextColor(context.getResources().getColor(R.color.last_begin_end_time_text_is_bright));
				vh.durationText.setTextColor(context.getResources().getColor(R.color.last_begin_end_time_text_is_bright));
			}
			// The duration is plain when idle and bold while running. It is set on every bind
			// because a recycled view keeps the last style.
			vh.durationText.setTypeface(digitTypeface,Typeface.NORMAL);
		}else{
			final long currBeginTime=records.get(position).getBeginTime();
			final String currBeginTimeStr=TimeFormatter.formatDateTime(currBeginTime, 2, true, true, true);
			vh.beginTimeText.setText(currBeginTimeStr);
			// While running, the end column shows the bind time and the duration is measured up to
			// it; both change only when the row is redrawn.
			final String currRanEndTimeStr=TimeFormatter.formatDateTime(now, 2, true, true, true);
			vh.endTimeText.setText(currRanEndTimeStr);
			final String currRanDurationStr=TimeFormatter.formatDuration(now - currBeginTime, true);
			vh.durationText.setText(currRanDurationStr);
			vh.beginTimeText.setTextColor(context.getResources().getColor(R.color.last_begin_end_time_text_is_bright));
			vh.endTimeText.setTextColor(context.getResources().getColor(R.color.last_begin_end_time_text_not_bright));
			vh.durationText.setTextColor(context.getResources().getColor(R.color.last_begin_end_time_text_is_bright));
			vh.durationText.setTypeface(digitTypeface,Typeface.BOLD);
		}
		//处理锁定
		if(records.get(position).isAddLock()){
			if(sdkInt<Build.VERSION_CODES.JELLY_BEAN){
				vh.lockButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.selector_item_locker_locked));
			}else{
				vh.lockButton.setBackground(context.getResources().getDrawable(R.drawable.selector_item_locker_locked));
			}
			// A locked timer's add button is disabled, so the timer cannot be started or stopped
			// from this row.
			vh.addOneButton.setEnabled(false);
		}else{
			if(sdkInt<Build.VERSION_CODES.JELLY_BEAN){
				vh.lockButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.selector_item_locker_unlocked));
			}else{
				vh.lockButton.setBackground(context.getResources().getDrawable(R.drawable.selector_item_locker_unlocked));
			}
			vh.addOneButton.setEnabled(true);
		}
		//显示备注
		String noteInfo=records.get(position).getNoteInfo();
		boolean justHide=false;
		// A note that is null or only whitespace hides the container; otherwise the trimmed text
		// is shown.
		if(noteInfo==null||(noteInfo=noteInfo.trim())==null||noteInfo.length()<=0){
			justHide=true;
		}
		if(justHide){
			vh.noteContainer.setVisibility(View.GONE);
		}else{
			vh.noteText.setText(noteInfo);
			vh.noteContainer.setVisibility(View.VISIBLE);
		}
		
		//下面处理各种操作
		//显示笔记
		vh.noteContainer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the note opens an editor dialog filled with the timer's name and current
				// note.
				Dialog dialog = new Dialog(context, android.R.style.Theme_Dialog);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.dialog_note_edit);
				dialog.setCancelable(true);
				TextView tvname=(TextView) dialog.findViewById(R.id.tv_name);
				final EditText etNoteInfo=(EditText) dialog.findViewById(R.id.et_noteInfo);
				Button btnSave=(Button) dialog.findViewById(R.id.btn_save);
				Button btnClear=(Button) dialog.findViewById(R.id.btn_clear);
				Button btnCancel=(Button) dialog.findViewById(R.id.btn_cancel);
				tvname.setText(records.get(position).getName());
				etNoteInfo.setText(records.get(position).getNoteInfo());
				if(etNoteInfo.getText()!=null){
					etNoteInfo.setSelection(etNoteInfo.getText().toString().length());//保证光标处于文末
				}
				btnSave.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Blank input is saved as null, which clears the noteInfo column and hides
						// the row's note container.
						String noteInfo=etNoteInfo.getText().toString();
						boolean justHide=false;
						if(noteInfo==null||(noteInfo=noteInfo.trim())==null||noteInfo.length()<=0){
							justHide=true;
						}
						if(justHide){
							noteInfo=null;
						}
						//记录
						ensureDbHelper();
						Timer record=records.get(position);
						record.setNoteInfo(noteInfo);
						finalHolder.noteText.setText(noteInfo);
						if(justHide){
							finalHolder.noteContainer.setVisibility(View.GONE);
						}else{
							finalHolder.noteContainer.setVisibility(View.VISIBLE);
						}
						String[] fields={"noteInfo"};
						// dbHelper is non-null here only because ensureDbHelper ran above;
						// closeDbHelper sets it to null after each write unless keepDbOpen is
						// true.
						dbHelper.updateRecord(fields, record);
						closeDbHelper();
						dialog.dismiss();
						// Rebinds every visible row from records after the note changes.
						notifyDataSetChanged();
					}
				});
				btnClear.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						etNoteInfo.setText("");
					}
				});
				btnCancel.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				dialog.setOnShowListener(new OnShowListener() {
					@Override
					public void onShow(DialogInterface dialog) {
						// onShow runs once the dialog window is shown, so the field can take the
						// soft keyboard.
						InputMethodManager imm=(InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(etNoteInfo, InputMethodManager.SHOW_IMPLICIT);
					}
				});
				dialog.show();
			}
		});
		//点击进入单个管理界面
		vh.rowRoot.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap on the row opens SingleMgrActivity for this timer, passing its id as a
				// string under "id".
				Intent intent=new Intent();
				intent.setClass(context, SingleMgrActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("id", ""+records.get(position).getId());
				intent.putExtras(bundle);
				context.startActivity(intent);
				// Counts the click in the activity's stats and sets recordAdded, as the popup
				// menu's navigation items do.
				activity.statsCounter.clickCount++;
				activity.statsCounter.totalClickCount++;
				activity.recordAdded=true;
			}
		});
		//长按（暂时没用）
		vh.rowRoot.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Returning false leaves the long press unconsumed.
				return false;
			}
		});
		//处理运行和静止的按钮
		vh.addOneButton.setOnClickListener(new View.OnClickListener() {
			// Decides between start and stop from the record's current startTime, not the state
			// seen at bind time. The steps run in order: change the record, update the views,
			// write to the database, play sound and vibrate, then write the history row and handle
			// the alarm.
			@Override
			public void onClick(View v) {
				boolean running=false;
				final long now=System.currentTimeMillis();
				//第一个记录,比如开始时间和某些视图
				ensureDbHelper();
				Timer timeRecord=records.get(position);
				long startTime0=timeRecord.getStartTime();
				if(startTime0!=0){
					running=true;
				}else{
					running=false;
				}
				long totTimes0=0;
				int totCounts0;
				// Stopping adds the run's length to totTimes and raises the count by one. For
				// example, totTimes 600,000 and totCounts 4, started at 1,000,000 and stopped at
				// 1,300,000, give totTimes 900,000 and totCounts 5.
				if(running){
					totCounts0=timeRecord.getTotCounts();
					totTimes0=timeRecord.getTotTimes();
					totCounts0++;
					totTimes0=totTimes0+(now-startTime0);
					timeRecord.setTotCounts(totCounts0);
					timeRecord.setTotTimes(totTimes0);
					timeRecord.setStartTime(0);//停止运行
					// endTime keeps the stop time for the last-run display, and gapBefore is reset
					// to 0.
					timeRecord.setEndTime(now);
					timeRecord.setGapBefore(0);
				}else{
					// Starting sets the begin and start times to now, and endTime 0 marks the last
					// run as open.
					totCounts0=timeRecord.getTotCounts();
					timeRecord.setStartTime(now);
					timeRecord.setBeginTime(now);
					timeRecord.setEndTime(0);
				}
				//第二个记录,比如上次开始时间和结束时间的界面更新
				if(running){//当前既定的将要停止
					finalHolder.countsText.setText(""+totCounts0);//总次数不加号
				}else{//当前将要转为运行状态
					finalHolder.countsText.setText(""+totCounts0+"+");//总次数+号
				}
				if(running){//当前既定的将要停止
					final String totalTimeStr=TimeFormatter.formatDuration(totTimes0, true);
					finalHolder.totalTimeText.setText(totalTimeStr);
					if(sdkInt<Build.VERSION_CODES.JELLY_BEAN){
						finalHolder.addOneButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.selector_item_add_one));
					}else{
						finalHolder.addOneButton.setBackground(context.getResources().getDrawable(R.drawable.selector_item_add_one));
					}
					
					//处理时间(开始和结束时间)
					final long currBeginTime=timeRecord.getBeginTime();
					final long currEndTime=timeRecord.getEndTime();
					// beginTime and endTime were just updated on the record, so the shown duration
					// is this run's length.
					final String currBeginTimeStr=TimeFormatter.formatDateTime(currBeginTime, 2, true, true, true);
					finalHolder.beginTimeText.setText(currBeginTimeStr);
					final String currEndTimeStr=TimeFormatter.formatDateTime(currEndTime, 2, true, true, true);
					finalHolder.endTimeText.setText(currEndTimeStr);
					final String currDurationStr=TimeFormatter.formatDuration(currEndTime - currBeginTime, true);
					finalHolder.durationText.setText(currDurationStr);
					finalHolder.beginTimeText.setTextColor(context.getResources().getColor(R.color.last_begin_end_time_text_not_bright));
					finalHolder.endTimeText.setTextColor(context.getResources().getColor(R.color.last_begin_end_time_text_is_bright));
					finalHolder.durationText.setTextColor(context.getResources().getColor(R.color.last_begin_end_time_text_is_bright));
				}else{//当前既定的将要运行
					final String currBeginTimeStr=TimeFormatter.formatDateTime(now, 2, true, true, true);
					finalHolder.beginTimeText.setText(currBeginTimeStr);
					if(sdkInt<Build.VERSION_CODES.JELLY_BEAN){
						finalHolder.addOneButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.selector_item_dec_one));
					}else{
						finalHolder.addOneButton.setBackground(context.getResources().getDrawable(R.drawable.selector_item_dec_one));
					}
					
					//处理时间(本次开始时间,结束时间和时长尚无)
					final long prevBeginTime=records.get(position).getBeginTime();
					// getBeginTime was just set to now, so this shows the start of the new run.
					final String prevBeginTimeStr=TimeFormatter.formatDateTime(prevBeginTime, 2, true, true, true);
					finalHolder.beginTimeText.setText(prevBeginTimeStr);
					finalHolder.endTimeText.setText("-");
					finalHolder.durationText.setText("-");
					finalHolder.beginTimeText.setTextColor(context.getResources().getColor(R.color.last_begin_end_time_text_is_bright));
					finalHolder.endTimeText.setTextColor(context.getResources().getColor(R.color.last_begin_end_time_text_not_bright));
					finalHolder.durationText.setTextColor(context.getResources().getColor(R.color.last_begin_end_time_text_not_bright));
				}
				

				//针对当前的timeRecord
				if(running){//当前既定的将要停止(这里是存储结束时间)
					// lastTime is set to now in both branches; each branch writes only the columns
					// it changed, plus lastTime and extra0s.
					timeRecord.setLastTime(now);
					String[] fields={"lastTime",
							"totCounts","totTimes",
							"startTime","endTime",
							"gapBefore"
							,"extra0s"};
					dbHelper.updateRecord(fields, timeRecord);
				}else{//既定的将要运行(这里是存储开始时间)
					timeRecord.setLastTime(now);
					String[] fields={
							"lastTime",
							"startTime",
							"beginTime",
							"endTime",
							"extra0s"};
					dbHelper.updateRecord(fields, timeRecord);
				}
				closeDbHelper();
				//播放声音和震动
				boolean soundEnable=activity.soundEnable;
				// The "plus" sound plays on stop and "minus" on start.
				if(soundEnable){
					if(running){//暂停的声音
						soundPool.play(soundIds.get("plus"), 1, 1, 0, 0, 1);
					}else{//继续运行的声音
						soundPool.play(soundIds.get("minus"), 1, 1, 0, 0, 1);
					}
				}
				boolean vibratorEnable=activity.vibratorEnable;
				if(vibratorEnable){
					int strength=activity.vibratorStrength;
					// Clamps the strength to 0..maxVolume; for example, strength 8 gives a ratio
					// of 0.8 and strength 15 gives 1.0.
					strength=strength>maxVolume?maxVolume:(strength<0?0:strength);
					vibrator.vibrate(buildVibratePattern((float)strength/(float)maxVolume, 100), -1);//不重复震动
				}
				// Each finished run is also written as one row in this timer's own history table,
				// named after its id, with its start time and length in ms, a null note and colour
				// 0.
				if(running){
					long totTimes=(now-startTime0);
					insertRecord(""+timeRecord.getId(), startTime0, (totTimes/1), null, 0);
				}				
				//autoStop
				final boolean autoStop=records.get(position).isAutoStop();
				if(running){//该计时器现在处于运行中，说明它即将停止并且也应该停止autoStop的定时器
					if(autoStop){
						// The alarm is keyed by the record id as a string, the same key used by
						// scheduleAlarm.
						AlarmReceiverHolder.receiver.cancelAlarm(context.getApplicationContext(), ""+records.get(position).getId());
						finalHolder.autoStopText.setText("");
						finalHolder.autoStopText.setVisibility(View.GONE);
					}else{
						finalHolder.autoStopText.setText("");
						finalHolder.autoStopText.setVisibility(View.GONE);
					}
				}else{//该计时器现在没有在计时，说明它即将计时，所以这里开启定时器以在一段时间之后停止计时
					if(autoStop){
						final Calendar calendar=Calendar.getInstance();
						// The start time was set to now above, so the alarm fires that delay after
						// this tap; for example, gapBefore 0 and 30 minutes fire 1,800,000 ms
						// later.
						final long startedTime=records.get(position).getStartTime();
						final long delayMm=records.get(position).getGapDays()*86400000L+records.get(position).getGapHours()*3600000L+
								records.get(position).getGapMinutes()*60000L;
						final long scheduledTime=startedTime+records.get(position).getGapBefore()+delayMm/1;
						calendar.setTimeInMillis(scheduledTime);
						AlarmReceiverHolder.receiver.scheduleAlarm(context.getApplicationContext(), ""+records.get(position).getId(), calendar);
						final String dateTime=TimeFormatter.formatDateTime(scheduledTime, 2,true,true,true);
						finalHolder.autoStopText.setText(context.getResources().getString(R.string.AutoStopAt)+" "+dateTime);
						finalHolder.autoStopText.setVisibility(View.VISIBLE);
					}else{
						finalHolder.autoStopText.setText("");
						finalHolder.autoStopText.setVisibility(View.GONE);
					}
				}
			}
		});
		//锁定和解锁
		vh.lockButton.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				// Flips addLock, updates the lock icon and the add button's enabled state, and
				// writes only the addLock column.
				ensureDbHelper();
				Timer timeRecord=records.get(position);//针对当前的timeRecord
				final boolean lastAddLock=!(records.get(position).isAddLock());
				timeRecord.setAddLock(lastAddLock);
				if(lastAddLock){
					if(sdkInt<Build.VERSION_CODES.JELLY_BEAN){
						finalHolder.lockButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.selector_item_locker_locked));
					}else{
						finalHolder.lockButton.setBackground(context.getResources().getDrawable(R.drawable.selector_item_locker_locked));
					}
					finalHolder.addOneButton.setEnabled(false);
				}else{
					if(sdkInt<Build.VERSION_CODES.JELLY_BEAN){
						finalHolder.lockButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.selector_item_locker_unlocked));
					}else{
						finalHolder.lockButton.setBackground(context.getResources().getDrawable(R.drawable.selector_item_locker_unlocked));
					}					
					finalHolder.addOneButton.setEnabled(true);
				}
				String[] fields={"addLock"};
				dbHelper.updateRecord(fields, timeRecord);
				closeDbHelper();
			}
		});
		//行上的popup按鈕
		try{
			 // The listener holds this row's position and holder, so menu actions can update the
			 // row's views directly.
			 vh.popupButton.setOnClickListener(new PopupMenuClickListener(this,position,vh));
		}catch(Exception e){
			e.printStackTrace();
		}
		return v;
	}
	
	
	/**
	 * Only replaces the reference; the caller must call notifyDataSetChanged for the list to
	 * redraw.
	 */
	public void setRecords(ArrayList<Timer> records){
		this.records=records;
	}
	
	
	/**
	 * 关闭并清空数据库辅助类对象(如果keepDbOpen等于false)
	 */
	void closeDbHelper() {
		// Setting dbHelper to null makes the next ensureDbHelper create a new helper.
		if (!keepDbOpen) {
			if(dbHelper!=null){
				dbHelper.close();
				dbHelper = null;
			}
		}
	}
	/**
	 * Follows the same rule as closeDbHelper for the history table helper: it is closed and set to
	 * null unless keepTableOpen is true.
	 */
	void closeRecordTable() {
		if (!keepTableOpen) {
			if(recordTable!=null){
				recordTable.close();
				recordTable=null;
			}
		}
	}
	/**
	 * 创建时间记录表的数据库辅助类的对象(如果dbHelper还没有创建的话)
	 */
	void ensureDbHelper() {
		if (dbHelper == null) {
			dbHelper = new TimeRecordDbHelper(context);
		}
	}
	/**
	 * 设置每项(row)的背景图
	 */
	@SuppressLint("NewApi")
	void setRowBackground(int colStyle,LinearLayout rowLayout,RelativeLayout titleLayout){
		// Styles 0 to 15 each pick a matching row background and title bar drawable. The API check
		// picks setBackground or the older setBackgroundDrawable, which is why the NewApi lint
		// check is suppressed.
		if(sdkInt<Build.VERSION_CODES.JELLY_BEAN){
			switch (colStyle) {
			case 0:
				rowLayout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.clv0_slt_row_bg_0));
				titleLayout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.clv0_list_row_title_0));
				break;
			case 1:
				rowLayout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.clv0_slt_row_bg_1));
				titleLayout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.clv0_list_row_title_1));
				break;
			case 2:
				rowLayout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.clv0_slt_row_bg_2));
				titleLayout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.clv0_list_row_title_2));
				break;
			case 3:
				rowLayout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.clv0_slt_row_bg_3));
				titleLayout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.clv0_list_row_title_3));
				break;
			case 4:
				rowLayout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.clv0_slt_row_bg_4));
				titleLayout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.clv0_list_row_title_4));
				break;
			case 5:
				rowLayout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.clv0_slt_row_bg_5));
				titleLayout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.clv0_list_row_title_5));
				break;
			case 6:
				rowLayout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.clv0_slt_row_bg_6));
				titleLayout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.clv0_list_row_title_6));
				break;
			case 7:
				rowLayout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.clv0_slt_row_bg_7));
				titleLayout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.clv0_list_row_title_7));
				break;
			case 8:
				rowLayout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.clv0_slt_row_bg_8));
				titleLayout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.clv0_list_row_title_8));
				break;
			case 9:
				rowLayout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.clv0_slt_row_bg_9));
				titleLayout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.clv0_list_row_title_9));
				break;
			case 10:
				rowLayout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.clv0_slt_row_bg_10));
				titleLayout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.clv0_list_row_title_10));
				break;
			case 11:
				rowLayout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.clv0_slt_row_bg_11));
				titleLayout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.clv0_list_row_title_11));
				break;
			case 12:
				rowLayout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.clv0_slt_row_bg_12));
				titleLayout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.clv0_list_row_title_12));
				break;
			case 13:
				rowLayout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.clv0_slt_row_bg_13));
				titleLayout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.clv0_list_row_title_13));
				break;
			case 14:
				rowLayout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.clv0_slt_row_bg_14));
				titleLayout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.clv0_list_row_title_14));
				break;
			case 15:
				rowLayout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.clv0_slt_row_bg_15));
				titleLayout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.clv0_list_row_title_15));
				break;
			// Any style outside 0 to 15, negative ones included, falls back to style 0.
			default:
				rowLayout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.clv0_slt_row_bg_0));
				titleLayout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.clv0_list_row_title_0));
				break;
			}
		}else{
			switch (colStyle) {
			case 0:
				rowLayout.setBackground(context.getResources().getDrawable(R.drawable.clv0_slt_row_bg_0));
				titleLayout.setBackground(context.getResources().getDrawable(R.drawable.clv0_list_row_title_0));
				break;
			case 1:
				rowLayout.setBackground(context.getResources().getDrawable(R.drawable.clv0_slt_row_bg_1));
				titleLayout.setBackground(context.getResources().getDrawable(R.drawable.clv0_list_row_title_1));
				break;
			case 2:
				rowLayout.setBackground(context.getResources().getDrawable(R.drawable.clv0_slt_row_bg_2));
				titleLayout.setBackground(context.getResources().getDrawable(R.drawable.clv0_list_row_title_2));
				break;
			case 3:
				rowLayout.setBackground(context.getResources().getDrawable(R.drawable.clv0_slt_row_bg_3));
				titleLayout.setBackground(context.getResources().getDrawable(R.drawable.clv0_list_row_title_3));
				break;
			case 4:
				rowLayout.setBackground(context.getResources().getDrawable(R.drawable.clv0_slt_row_bg_4));
				titleLayout.setBackground(context.getResources().getDrawable(R.drawable.clv0_list_row_title_4));
				break;
			case 5:
				rowLayout.setBackground(context.getResources().getDrawable(R.drawable.clv0_slt_row_bg_5));
				titleLayout.setBackground(context.getResources().getDrawable(R.drawable.clv0_list_row_title_5));
				break;
			case 6:
				rowLayout.setBackground(context.getResources().getDrawable(R.drawable.clv0_slt_row_bg_6));
				titleLayout.setBackground(context.getResources().getDrawable(R.drawable.clv0_list_row_title_6));
				break;
			case 7:
				rowLayout.setBackground(context.getResources().getDrawable(R.drawable.clv0_slt_row_bg_7));
				titleLayout.setBackground(context.getResources().getDrawable(R.drawable.clv0_list_row_title_7));
				break;
			case 8:
				rowLayout.setBackground(context.getResources().getDrawable(R.drawable.clv0_slt_row_bg_8));
				titleLayout.setBackground(context.getResources().getDrawable(R.drawable.clv0_list_row_title_8));
				break;
			case 9:
				rowLayout.setBackground(context.getResources().getDrawable(R.drawable.clv0_slt_row_bg_9));
				titleLayout.setBackground(context.getResources().getDrawable(R.drawable.clv0_list_row_title_9));
				break;
			case 10:
				rowLayout.setBackground(context.getResources().getDrawable(R.drawable.clv0_slt_row_bg_10));
				titleLayout.setBackground(context.getResources().getDrawable(R.drawable.clv0_list_row_title_10));
				break;
			case 11:
				rowLayout.setBackground(context.getResources().getDrawable(R.drawable.clv0_slt_row_bg_11));
				titleLayout.setBackground(context.getResources().getDrawable(R.drawable.clv0_list_row_title_11));
				break;
			case 12:
				rowLayout.setBackground(context.getResources().getDrawable(R.drawable.clv0_slt_row_bg_12));
				titleLayout.setBackground(context.getResources().getDrawable(R.drawable.clv0_list_row_title_12));
				break;
			case 13:
				rowLayout.setBackground(context.getResources().getDrawable(R.drawable.clv0_slt_row_bg_13));
				titleLayout.setBackground(context.getResources().getDrawable(R.drawable.clv0_list_row_title_13));
				break;
			case 14:
				rowLayout.setBackground(context.getResources().getDrawable(R.drawable.clv0_slt_row_bg_14));
				titleLayout.setBackground(context.getResources().getDrawable(R.drawable.clv0_list_row_title_14));
				break;
			case 15:
				rowLayout.setBackground(context.getResources().getDrawable(R.drawable.clv0_slt_row_bg_15));
				titleLayout.setBackground(context.getResources().getDrawable(R.drawable.clv0_list_row_title_15));
				break;
			default:
				rowLayout.setBackground(context.getResources().getDrawable(R.drawable.clv0_slt_row_bg_0));
				titleLayout.setBackground(context.getResources().getDrawable(R.drawable.clv0_list_row_title_0));
				break;
			}
		}
	}
	/**
	 * Builds a Vibrator.vibrate pattern that alternates wait and vibrate times in ms, starting
	 * with a wait. intensity grows as strengthRatio moves away from 0.5; on = 1 + (durationMm - 1)
	 * * intensity, and off is 1, or 0 at full intensity. At a ratio of 0.5 or more the odd entries
	 * are on, so the motor runs long pulses. Below 0.5 the on length fills the waits and the 1 ms
	 * off fills the pulses. The array has (int)(2 * durationMm / (on + off)) entries.
	 */
	public long[] buildVibratePattern(float strengthRatio,long durationMm){//构造震动模式
		float intensity=Math.abs(2*strengthRatio-1f);
		long off=1;
		// For example, ratio 0.8 and durationMm 100 give intensity 0.6, on = 1 + 59 = 60, size
		// (int)(200 / 61) = 3 and pattern {1, 60, 1}; ratio 0.2 gives {60, 1, 60}.
		long on=1+(long)((durationMm-1)*intensity);
		// At ratio 1.0, off is 0 and on is 100, so size is 2 and the pattern is {0, 100}: one 100
		// ms pulse with no delay. Ratio 0 gives {100, 0}.
		if(intensity==1){
			off=0;
		}
		// At ratio 0.5, intensity is 0 and on and off are both 1, so the array holds 100 entries
		// of 1 ms.
		int size=(int) (2f*(float)durationMm/(float)(on+off));
		long[] pattern=new long[size];
		for (int i=0;i<size;i++) {
			if(strengthRatio<0.5){
				if(i%2!=0){
					pattern[i]=off;
				}else{
					pattern[i]=on;
				}
			}else{
				if(i%2==0){
					pattern[i]=off;
				}else{
					pattern[i]=on;
				}
			}
		}
		return pattern;
	}
	
	
	/**
	 * Creates the helper for table "tr_tbl_" plus the name only when none is open; an open helper
	 * is reused whatever name is passed.
	 */
	void openRecordTable(String tblname) {
		if(recordTable==null){
			recordTable = new RecordDbHelper(context, "tr_tbl_"+tblname);
		}
	}
	/**
	 * Opens the timer's history table, inserts one TimeRecord with the given start, duration, note
	 * and colour, then closes the table unless keepTableOpen is true.
	 */
	void insertRecord(String tblName,long startTime,long duration,String note,int color){
		openRecordTable(tblName);
		TimeRecord record=new TimeRecord();
		record.setStartTime(startTime);
		record.setDuration(duration);
		record.setNote(note);
		record.setColor(color);
		recordTable.insertRecord(record);
		closeRecordTable();
	}
}
