/*
 * Binds a list of TimeRecord entries to rows that show start, end, duration, an optional in-range
 * duration and an optional note, and lets the user edit notes, delete entries or change their time
 * range from each row. The hosting History0Activity supplies the list through setItems and the
 * display flags through setDisplayOptions; getView reads both each time it binds a row. Edits to
 * an entry are written through a RecordDbHelper for the table named from tableSuffix, and changes
 * to the totals or overall range of the parent Timer go through a TimeRecordDbHelper. Both helpers
 * are created lazily by the open methods and closed after each write unless the matching keep flag
 * is set. After deletes and range changes the adapter calls back into the activity to redraw its
 * labels and range.
 */
package com.calletor.tmgr.timerecordmgr;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;

/**
 * Keeps two list references, items, which drives the rows, and filteredItems, which may be the
 * same list object or a separate one; deletion removes the entry from both so they stay in step.
 */
public class TimeRecordListAdapter extends BaseAdapter {
    private Context context = null;
    /**
     * The context must be a History0Activity: the constructor casts it, and the delete and modify
     * handlers call its updateDateLabel and refreshRange.
     */
    private History0Activity activity = null;

    /**
     * Created on demand by openTimeHelper and dropped by closeTimeHelper, so it is null between
     * operations unless keepTimeDbOpen is true.
     */
    private TimeRecordDbHelper timeRecordHelper = null;
    /**
     * When true, closeTimeHelper leaves the helper open so later updates reuse the same instance.
     */
    boolean keepTimeDbOpen = false;
    /**
     * Created on demand by openNoteHelper for the entry table and dropped by closeNoteHelper
     * unless keepNoteDbOpen is true.
     */
    private RecordDbHelper  noteHelper = null;
    boolean keepNoteDbOpen = false;
    /**
     * Appended to tr_tbl_ to name the table that openNoteHelper opens for this record's entries.
     */
    String  tableSuffix = "";

    /**
     * Parent record whose totCounts, totTimes, beginTime and endTime are adjusted in memory and
     * written back when an entry is deleted or its range changes.
     */
    private Timer        record = null;

    /**
     * Backing list for getCount, getItem and every row; it stays null until setItems, and while
     * null the adapter reports no rows.
     */
    private ArrayList<TimeRecord> items         = null;
    /**
     * May be the same object as items; the delete handler checks identity so an entry held in one
     * shared list is not removed twice.
     */
    private ArrayList<TimeRecord> filteredItems = null;

    /**
     * Display flags read on every bind; they are changed together through setDisplayOptions.
     */
    boolean use24HourFormat = true;
    /**
     * In the edit-note dialog label, 0 puts the month first, 1 the day first, and any other value
     * the year first.
     */
    int     dateFormatStyle = 2; // year/month/day.
    boolean showWeekday     = false; // show weekday or not.
    boolean showSeconds     = false; // don't show seconds.

    /**
     * Stores the context and its cast to History0Activity, the parent record, the table suffix and
     * the filtered list; items is left null until setItems is called.
     */
    public TimeRecordListAdapter(Context context, Timer record, String tableSuffix, ArrayList<TimeRecord> filteredItems) {
        this.context        = context;
        activity = (History0Activity) context;
        this.record         = record;
        this.tableSuffix    = tableSuffix;
        this.filteredItems  = filteredItems;

    }

    /**
     * Returns 0 while items is null, so the list shows nothing before setItems.
     */
    public int getCount() {
        if (items == null)
            return 0;
        else
            return items.size();
    }

    /**
     * Returns null while items is null; otherwise an index outside the list throws from
     * ArrayList.get.
     */
    public Object getItem(int i) {
        if (items == null)
            return null;
        else
            return items.get(i);
    }

    /**
     * Uses the position itself as the id, so ids shift when an entry above is removed.
     */
    public long getItemId(int i) {
        return i;
    }

    /**
     * Builds or recycles a row, fills it from items at position, and attaches fresh listeners for
     * the note area and the popup button. The listeners capture position and holder and are set
     * again on every bind, so a recycled row acts on the entry it currently shows.
     */
    @SuppressLint("NewApi")
    public View getView(final int position, View convertView, ViewGroup parent ) {
        View rowView;
        final RowViewHolder holder;

        // Inflates only when no recycled view is offered; the holder caches the child views so
        // later binds skip findViewById.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.context.getApplicationContext().
                                            getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.history0_item_row, null);

            holder = new RowViewHolder();
            holder.beginTimeView  = (TextView) rowView.findViewById(R.id.row_beginTime);
            holder.endTimeView    = (TextView) rowView.findViewById(R.id.row_endTime);
            holder.durationView   = (TextView) rowView.findViewById(R.id.row_durationTime);
            holder.durationInRangeContainer = (LinearLayout) rowView.findViewById(R.id.ll_durationTimeInRange);
            holder.durationInRangeView = (TextView) rowView.findViewById(R.id.row_durationTimeInRange);
            holder.popupButton    = (Button) rowView.findViewById(R.id.row_popupMenu);
            holder.noteContainer  = (LinearLayout) rowView.findViewById(R.id.row_noteInfoContainer);
            holder.noteView       = (TextView) rowView.findViewById(R.id.row_noteInfo);

            // The holder travels with the view as its tag, which the else branch reads back for
            // recycled rows.
            rowView.setTag(holder);
        } else {
            rowView = convertView;
            holder  = (RowViewHolder) rowView.getTag();
        }

        // Item's data.
        long timeStamp  = items.get(position).getStartTime(); // startTime.
        long duration   = items.get(position).getDuration();
        long durationInRange = items.get(position).getDurationInRange();
        // A pending entry changes how the duration is drawn and hides the popup button below.
        boolean isRunning    = items.get(position).isPending();

        String beginTimeStr = TimeFormatter.formatDateTime(timeStamp, dateFormatStyle,
                showWeekday, use24HourFormat, showSeconds);
        String durationStr  = TimeFormatter.formatDuration(duration, showSeconds);
        // The end time is derived as start plus duration, e.g. a start at 10:00 with a 90-minute
        // duration shows 11:30.
        String endTimeStr   = TimeFormatter.formatDateTime(timeStamp + duration, dateFormatStyle,
                showWeekday, use24HourFormat, showSeconds);

        holder.beginTimeView.setText(beginTimeStr);
        holder.endTimeView.setText(endTimeStr);
        // A running entry shows its duration followed by a bracketed not-finished word, each in
        // its own foreground color, with each span covering its whole string.
        if (isRunning) {
            String runWord = "(" + context.getString(R.string.TimeNotFinished) + ")";
            Spannable durationSpanStr  = new SpannableString(durationStr + " ");
            durationSpanStr.setSpan(new ForegroundColorSpan(Color.parseColor("#FFFFFF")),
                    0, durationSpanStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            Spannable runningWordSpanStr = new SpannableString(runWord);
            runningWordSpanStr.setSpan(new ForegroundColorSpan(Color.parseColor("#AAFFFF")),
                    0, runningWordSpanStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // setText followed by append joins the two styled strings into one text in the view.
            holder.durationView.setText(durationSpanStr);
            holder.durationView.append(runningWordSpanStr);

            // Hiding the button keeps delete, edit and modify out of reach for a running entry,
            // while the note area stays clickable; INVISIBLE keeps the button's space so the row
            // layout does not shift.
            holder.popupButton.setVisibility(View.INVISIBLE);
        } else {
            holder.durationView.setText(durationStr);
            // A recycled row may come from a running entry, so visibility is reset here.
            holder.popupButton.setVisibility(View.VISIBLE);
        }

        // If duration is not equal to the duration in range, the duration in range needs to be displayed.
        if (duration != durationInRange) {
            // Example: a duration of 7200000 ms with 3600000 ms inside the range shows the second
            // value on the extra line; equal values hide that line with GONE so it takes no space.
            String durationInRangeStr = TimeFormatter.formatDuration(durationInRange, showSeconds);
            holder.durationInRangeContainer.setVisibility(View.VISIBLE);
            holder.durationInRangeView.setText(durationInRangeStr);
        } else {
            holder.durationInRangeContainer.setVisibility(View.GONE);
        }

        // Prepare note view content.
        String note = items.get(position).getNote();
        boolean noteEmpty = true;
        // A null or whitespace-only note counts as empty and hides the note container; otherwise
        // the trimmed text is shown.
        if (note != null) {
            note = note.trim();
            if ((note != null) && (note.length() > 0))
                noteEmpty = false;
        }

        if (noteEmpty) {
            holder.noteContainer.setVisibility(View.GONE);
        } else {
            holder.noteView.setText(note);
            holder.noteContainer.setVisibility(View.VISIBLE);
        }

        // Modify note content.
        holder.noteContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Reads the entry again at click time and labels the dialog with the same
                // TimeFormatter text used for the row's begin time.
                long timeStamp2     = items.get(position).getStartTime(); // startTime.
                String bt2 = TimeFormatter.formatDateTime(timeStamp2, dateFormatStyle,
                        showWeekday, use24HourFormat, showSeconds);

                // A new untitled dialog is built on every click from the dialog_note_edit layout;
                // with setCancelable(true) the back key or an outside tap closes it without
                // saving.
                Dialog dialog = new Dialog(context, android.R.style.Theme_Dialog);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_note_edit);
                dialog.setCancelable(true);
                TextView    labelView = (TextView) dialog.findViewById(R.id.tv_name);
                final EditText noteEdit = (EditText) dialog.findViewById(R.id.et_noteInfo);
                Button      saveBtn = (Button) dialog.findViewById(R.id.btn_save);
                Button      clearBtn = (Button) dialog.findViewById(R.id.btn_clear);
                Button      cancelBtn = (Button) dialog.findViewById(R.id.btn_cancel);

                labelView.setText(bt2);
                // Pre-fills the stored note untrimmed and moves the cursor to its end; a null note
                // leaves the field empty.
                noteEdit.setText(items.get(position).getNote());
                if (noteEdit.getText() != null)
                    noteEdit.setSelection(noteEdit.getText().toString().length());

                saveBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Save trims the text and stores null rather than an empty string when
                        // only whitespace remains, matching how the row treats blank notes.
                        String content = noteEdit.getText().toString();
                        boolean isEmpty = true;
                        if (content != null) {
                            content = content.trim();
                            if ((content != null) && (content.length() > 0)) {
                                isEmpty = false;
                            }
                        }

                        if (isEmpty)
                            content = null;

                        // The note table helper is opened just before the update and closed right
                        // after, unless keepNoteDbOpen holds it.
                        openNoteHelper(tableSuffix);
                        TimeRecord myItem = items.get(position);
                        myItem.setNote(content);
                        // The holder is updated directly so the row changes at once, before
                        // notifyDataSetChanged rebinds it.
                        holder.noteView.setText(content);

                        if (isEmpty)
                            holder.noteContainer.setVisibility(View.GONE);
                        else
                            holder.noteContainer.setVisibility(View.VISIBLE);

                        // Only the note column is passed to updateRecord for this entry.
                        String[] fieldsToUpdate = new String[1];
                        fieldsToUpdate[0] = "note";
                        noteHelper.updateRecord(fieldsToUpdate, myItem);
                        closeNoteHelper();

                        dialog.dismiss();

                        // Rebinding refreshes every visible row from items.
                        notifyDataSetChanged();
                    }
                });

                clearBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clear only empties the field; nothing is stored until Save is pressed.
                        noteEdit.setText("");
                    }
                });

                cancelBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                // Asks for the soft keyboard once the dialog is shown so the note can be typed
                // straight away.
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        InputMethodManager inputMethodManager =
                                (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputMethodManager.showSoftInput(noteEdit, InputMethodManager.SHOW_IMPLICIT);
                    }
                });

                dialog.show();
            }
        });

        // Popup menu of the row.
        try {
            holder.popupButton.setOnClickListener(new View.OnClickListener(){
                @SuppressLint("NonConstantResourceId")
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.row_popupMenu:
                            // Builds a new PopupMenu anchored at the button on each click and
                            // fills it from history0_item_popup.
                            PopupMenu popup = new PopupMenu(context, v);
                            Menu menu = popup.getMenu();
                            popup.getMenuInflater().inflate(R.menu.history0_item_popup, menu);

                            // Force the popup menu to show its icons.
                            try {
                                // Reaches the private mPopup field by reflection and calls its
                                // setForceShowIcon(true) so menu items show their icons; if the
                                // field or method is absent, the exception is printed and the menu
                                // shows without icons.
                                Field[] fields = popup.getClass().getDeclaredFields();
                                for (Field field : fields) {
                                    if ("mPopup".equals(field.getName())) {
                                        field.setAccessible(true);
                                        Object menuPopupHelper = field.get(popup);
                                        Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                                        Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
                                        setForceIcons.invoke(menuPopupHelper, true);
                                        // Stops after the first field named mPopup.
                                        break;
                                    }
                                }
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }

                            // Change menu color.
                            SpannableString s2 = new SpannableString(context.getString(R.string.popupmenu_edit_note));
                            // The span covers the whole title with flag 0; only the edit-note item
                            // is recolored.
                            s2.setSpan(new ForegroundColorSpan(0xFFFFFF99), 0, s2.length(), 0);
                            menu.findItem(R.id.edit_note).setTitle(s2);

                            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener(){
                                @Override
                                public boolean onMenuItemClick(MenuItem itm) {
                                    switch(itm.getItemId()) {
                                        case R.id.delete:
                                            // Delete asks for confirmation, using the entry's
                                            // formatted start time as the prompt text.
                                            long timeStamp = items.get(position).getStartTime();

                                            String beginTimeEn = TimeFormatter.formatDateTime(timeStamp, dateFormatStyle,
                                                    showWeekday, use24HourFormat, showSeconds);

                                            new ConfirmDialog(context, beginTimeEn, new BooleanListener() {
                                                @Override
                                                public void onResult(boolean rs) {
                                                    // This runs for either result of the dialog: the
                                                    // entry row is deleted from the entry table and
                                                    // removed from the lists whatever rs is, and only
                                                    // when rs is true are the parent totals adjusted as
                                                    // well.
                                                    openNoteHelper(tableSuffix);
                                                    TimeRecord myItem = items.get(position);
                                                    // deleteRecord takes the entry id as a string.
                                                    noteHelper.deleteRecord("" + myItem.getId());
                                                    closeNoteHelper();
                                                    long duration = myItem.getDuration();

                                                    if (rs) {
                                                        openTimeHelper();
                                                        // Example: totCounts 5 and totTimes 36000000 ms,
                                                        // minus an entry of 1800000 ms, become 4 and
                                                        // 34200000 ms, written back as two columns.
                                                        int totCount = record.getTotCounts() - 1;
                                                        record.setTotCounts(totCount);
                                                        long totTime = record.getTotTimes() - duration;
                                                        record.setTotTimes(totTime);

                                                        String[] fieldsToUpdate = new String[2];
                                                        fieldsToUpdate[0] = "totCounts";
                                                        fieldsToUpdate[1] = "totTimes";
                                                        timeRecordHelper.updateRecord(fieldsToUpdate, record);
                                                        closeTimeHelper();
                                                    }

                                                    // Identity check: when filteredItems is the same
                                                    // list as items, one remove by position is enough;
                                                    // otherwise the entry is removed from filteredItems
                                                    // by object and from items by position.
                                                    if (filteredItems == items) {
                                                        items.remove(position);
                                                    } else {
                                                        filteredItems.remove(myItem);
                                                        items.remove(position);
                                                    }

                                                    // The activity is asked to redraw its date label and
                                                    // range after the lists change.
                                                    activity.updateDateLabel();
                                                    activity.refreshRange();
                                                }
                                            }).show();
                                            break;

                                        case R.id.edit_note:
                                            // Edit-note from the menu builds its label with
                                            // DateFormat patterns instead of TimeFormatter,
                                            // combining a date part chosen by showWeekday and
                                            // dateFormatStyle with a time part chosen by
                                            // use24HourFormat and showSeconds.
                                            long timeStamp2 = items.get(position).getStartTime(); // startTime.

                                            Date date                   = new Date(timeStamp2);
                                            CharSequence dateString     = "";
                                            CharSequence timeString     = "";

                                            // With showWeekday the day name is added in brackets
                                            // after the date, e.g. the pattern MM/dd/yyyy(E) for
                                            // style 0.
                                            if (showWeekday) {
                                                if (dateFormatStyle == 0) {
                                                    dateString = DateFormat.format("MM/dd/yyyy(E)", date.getTime());
                                                } else if (dateFormatStyle == 1) {
                                                    dateString = DateFormat.format("dd/MM/yyyy(E)", date.getTime());
                                                } else {
                                                    dateString = DateFormat.format("yyyy/MM/dd(E)", date.getTime());
                                                }
                                            } else {
                                                if (dateFormatStyle == 0) {
                                                    dateString = DateFormat.format("MM/dd/yyyy", date.getTime());
                                                } else if (dateFormatStyle == 1) {
                                                    dateString = DateFormat.format("dd/MM/yyyy", date.getTime());
                                                } else {
                                                    dateString = DateFormat.format("yyyy/MM/dd", date.getTime());
                                                }
                                            }

                                            // The kk patterns give a 24-hour clock; the hh
                                            // patterns give a 12-hour clock with the AM/PM marker
                                            // in brackets.
                                            if (use24HourFormat) {
                                                if (showSeconds) {
                                                    timeString = DateFormat.format("kk:mm:ss", date.getTime());
                                                } else {
                                                    timeString = DateFormat.format("kk:mm", date.getTime());
                                                }
                                            } else {
                                                if (showSeconds) {
                                                    timeString = DateFormat.format("hh:mm:ss(a)", date.getTime());
                                                } else {
                                                    timeString = DateFormat.format("hh:mm(a)", date.getTime());
                                                }
                                            }

                                            // Date and time are joined with a single space.
                                            CharSequence dateTimeStr = dateString.toString() + " " + timeString.toString();

                                            // From here the dialog and its Save, Clear and Cancel
                                            // handlers work the same way as the note-area dialog
                                            // above, except for the label text.
                                            Dialog dialog = new Dialog(context, android.R.style.Theme_Dialog);
                                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                            dialog.setContentView(R.layout.dialog_note_edit);
                                            dialog.setCancelable(true);
                                            TextView    labelView = (TextView) dialog.findViewById(R.id.tv_name);
                                            final EditText noteEdit = (EditText) dialog.findViewById(R.id.et_noteInfo);
                                            Button      saveBtn = (Button) dialog.findViewById(R.id.btn_save);
                                            Button      clearBtn = (Button) dialog.findViewById(R.id.btn_clear);
                                            Button      cancelBtn = (Button) dialog.findViewById(R.id.btn_cancel);

                                            labelView.setText(dateTimeStr);
                                            noteEdit.setText(items.get(position).getNote());
                                            if (noteEdit.getText() != null)
                                                noteEdit.setSelection(noteEdit.getText().toString().length());

                                            saveBtn.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    String content = noteEdit.getText().toString();
                                                    boolean isEmpty = true;
                                                    if (content != null) {
                                                        content = content.trim();
                                                        if ((content != null) && (content.length() > 0)) {
                                                            isEmpty = false;
                                                        }
                                                    }

                                                    if (isEmpty)
                                                        content = null;

                                                    openNoteHelper(tableSuffix);
                                                    TimeRecord myItem = items.get(position);
                                                    myItem.setNote(content);
                                                    holder.noteView.setText(content);

                                                    if (isEmpty)
                                                        holder.noteContainer.setVisibility(View.GONE);
                                                    else
                                                        holder.noteContainer.setVisibility(View.VISIBLE);

                                                    String[] fieldsToUpdate = new String[1];
                                                    fieldsToUpdate[0] = "note";
                                                    noteHelper.updateRecord(fieldsToUpdate, myItem);
                                                    closeNoteHelper();

                                                    // The dialog is dismissed before the rows are
                                                    // rebound.
                                                    dialog.dismiss();

                                                    notifyDataSetChanged();
                                                }
                                            });

                                            clearBtn.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    noteEdit.setText("");
                                                }
                                            });

                                            cancelBtn.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    dialog.dismiss();
                                                }
                                            });

                                            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                                                @Override
                                                public void onShow(DialogInterface dialog) {
                                                    InputMethodManager inputMethodManager =
                                                            (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                                                    inputMethodManager.showSoftInput(noteEdit, InputMethodManager.SHOW_IMPLICIT);
                                                }
                                            });

                                            dialog.show();
                                            break;

                                        case R.id.modify:
                                            // Modify opens a range picker seeded with the entry's
                                            // current start and end; the listener receives the
                                            // chosen begin and end and an accumulate flag.
                                            DateTimeRangeDialog dialogX = new DateTimeRangeDialog(context, android.R.style.Theme_Dialog,
                                                    items.get(position).getStartTime(), // begin Time
                                                    items.get(position).getEndTime(),
                                                    new RangeSelectListener() {
                                                        @Override
                                                        public void onRangeSelected(long rangeBegin, long rangeEnd, boolean accumulate) {
                                                            long timeStamp = items.get(position).getStartTime();
                                                            long endStamp  = items.get(position).getEndTime();
                                                            // diff is the old length minus the new one; e.g. an
                                                            // entry from 10:00 to 11:00 (3600000 ms) narrowed to
                                                            // 10:00 to 10:30 (1800000 ms) gives a diff of
                                                            // 1800000, and widening gives a negative diff that
                                                            // adds to the total.
                                                            long duration1 = rangeEnd - rangeBegin;
                                                            long range1    = endStamp - timeStamp;
                                                            long diff      = range1 - duration1;

                                                            // The entry gets the new start and the new duration,
                                                            // stored in the sTime and dTime columns.
                                                            openNoteHelper(tableSuffix);
                                                            TimeRecord myItem = items.get(position);
                                                            myItem.setStartTime(rangeBegin);
                                                            myItem.setDuration(duration1);
                                                            String[] fieldsToUpdate = new String[2];
                                                            fieldsToUpdate[0] = "sTime";
                                                            fieldsToUpdate[1] = "dTime";
                                                            noteHelper.updateRecord(fieldsToUpdate, myItem);
                                                            closeNoteHelper();

                                                            // Whether this item spans the whole recorded range of the record.
                                                            boolean theLastDeletedItem = false;
                                                            // Compares the entry's old start and end, read
                                                            // before the update, with the parent's begin and end
                                                            // times; only an exact match on both sets the flag.
                                                            if ( (timeStamp == record.getBeginTime()) && (endStamp == record.getEndTime()) )
                                                                theLastDeletedItem = true;
                                                            else
                                                                theLastDeletedItem = false;

                                                            openTimeHelper();
                                                            // Four cases: accumulate with a full-range entry
                                                            // subtracts diff and moves the parent range;
                                                            // accumulate alone subtracts diff; a full-range
                                                            // entry without accumulate only moves the range;
                                                            // with neither, nothing is written to the parent.
                                                            if (accumulate && theLastDeletedItem) {
                                                                long totTime = record.getTotTimes() - diff;
                                                                record.setTotTimes(totTime);

                                                                record.setBeginTime(rangeBegin);
                                                                record.setEndTime(rangeEnd);

                                                                String[] fieldsToUpdate2 = new String[3];
                                                                fieldsToUpdate2[0] = "totTimes";
                                                                fieldsToUpdate2[1] = "beginTime";
                                                                fieldsToUpdate2[2] = "endTime";
                                                                timeRecordHelper.updateRecord(fieldsToUpdate2, record);
                                                            } else if (accumulate) {
                                                                long totTime = record.getTotTimes() - diff;
                                                                record.setTotTimes(totTime);

                                                                String[] fieldsToUpdate2 = new String[1];
                                                                fieldsToUpdate2[0] = "totTimes";
                                                                timeRecordHelper.updateRecord(fieldsToUpdate2, record);
                                                            } else if (theLastDeletedItem) {
                                                                // Only the range is updated, the totals remain.
                                                                record.setBeginTime(rangeBegin);
                                                                record.setEndTime(rangeEnd);

                                                                String[] fieldsToUpdate2 = new String[2];
                                                                fieldsToUpdate2[0] = "beginTime";
                                                                fieldsToUpdate2[1] = "endTime";
                                                                timeRecordHelper.updateRecord(fieldsToUpdate2, record);
                                                            }
                                                            // The time helper is opened even when no branch
                                                            // writes, and it is closed here unless
                                                            // keepTimeDbOpen is set.
                                                            closeTimeHelper();

                                                            // The activity refresh follows both database writes.
                                                            activity.updateDateLabel();
                                                            activity.refreshRange();
                                                        }
                                                    });
                                            dialogX.show();
                                            break;

                                        default:;
                                    }
                                    return true;
                                }});
                            popup.show();
                            break;

                        default:;
                    }
                }});
        } catch(Exception e) {
            e.printStackTrace();
        }

        return rowView;
    }

    /**
     * Stores the four display flags; rows show them only when they are next bound.
     */
    void setDisplayOptions(boolean use24HourFormat, int dateFormatOrder,
                           boolean showWeekday, boolean showSeconds) {
        this.use24HourFormat = use24HourFormat;
        this.dateFormatStyle = dateFormatOrder;
        this.showWeekday     = showWeekday;
        this.showSeconds     = showSeconds;
    }

    /**
     * Does nothing while keepTimeDbOpen is true; otherwise it closes and forgets the helper so the
     * next openTimeHelper creates a new one, and it does nothing when no helper is open.
     */
    void closeTimeHelper() {
        if (keepTimeDbOpen)
            return;

        if (timeRecordHelper != null) {
            timeRecordHelper.close();
            timeRecordHelper = null;
        }
    }

    /**
     * Does nothing while keepNoteDbOpen is true; otherwise it closes and forgets the note helper,
     * and it does nothing when none is open.
     */
    void closeNoteHelper() {
        if (keepNoteDbOpen)
            return;

        if (noteHelper != null) {
            noteHelper.close();
            noteHelper = null;
        }
    }

    /**
     * Creates the helper only when none exists, so repeated opens reuse one instance.
     */
    void openTimeHelper() {
        if (timeRecordHelper == null)
            timeRecordHelper = new TimeRecordDbHelper(context);
    }

    /**
     * Replaces the backing list by reference without copying it, so the caller's later changes to
     * that list show on the next rebind.
     */
    void setItems(ArrayList<TimeRecord> items) {
        this.items = items;
    }

    /**
     * The table name is tr_tbl_ plus the given suffix; the argument has no effect when a helper
     * already exists, so a helper that is kept open stays on its first table.
     */
    void openNoteHelper(String tabSuffix) {
        if (noteHelper == null)
            noteHelper = new RecordDbHelper(context, "tr_tbl_" + tabSuffix);
    }

    /**
     * Holds a row's child views once they are looked up, stored as the row's tag.
     */
    static class RowViewHolder {
        TextView	beginTimeView;
        TextView	endTimeView;
        TextView	durationView;
        LinearLayout	durationInRangeContainer;
        TextView	durationInRangeView;
        Button		popupButton;
        LinearLayout	noteContainer;
        TextView	noteView;
    }
}
