/*
 * Checks shared UI pieces on a plain Activity: the file-name and number-range input filters, the
 * colour adapter with sixteen entries, and DateTimeRangeDialog. The range tests build times from a
 * cleared Calendar, so the seconds and milliseconds they don't set are zero. They turn pickers
 * with pick, which also fires the value-change listener because setValue alone does not. pick is
 * static so that other test classes can reuse it.
 */
package com.calletor.tmgr.timerecordmgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.text.InputFilter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import java.util.Calendar;
import java.util.HashSet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SharedPiecesTest {

    private final Activity activity = Robolectric.setupActivity(Activity.class);

    private EditText field(InputFilter filter) {
        EditText et = new EditText(activity);
        et.setFilters(new InputFilter[] { filter });
        return et;
    }

    @Test
    public void fileNameFilterDropsIllegalCharacters() {
        // Each of / : * ? " < > | \ is removed and the remaining letters keep their order, while
        // digits and dashes pass through.
        EditText et = field(new FileNameInputFilter());
        et.setText("a/b:c*d?\"e<f>g|h\\i");
        assertEquals("abcdefghi", et.getText().toString());
        et.setText("2024-03-05---15-07-09");
        assertEquals("2024-03-05---15-07-09", et.getText().toString());
    }

    @Test
    public void numberRangeFilterRefusesOutOfRange() {
        EditText et = field(new NumberRangeInputFilter("0", "1000000"));
        et.setText("1000");
        assertEquals("1000", et.getText().toString());
        // Appending 0000 to 1000 would give 10000000, which is above the 1000000 limit, so the
        // whole edit is refused and the text stays 1000. Appending 00 gives 100000, which is in
        // range, so it is kept.
        et.append("0000");
        assertEquals("1000", et.getText().toString());
        et.append("00");
        assertEquals("100000", et.getText().toString());
    }

    @Test
    public void colorSeedsAreSixteenDistinctColours() {
        ColorSeedAdapter adapter = new ColorSeedAdapter(activity);
        assertEquals(16, adapter.getCount());
        HashSet<Integer> roots = new HashSet<>();
        HashSet<Integer> titles = new HashSet<>();
        FrameLayout parent = new FrameLayout(activity);
        // Both the root and the title backgrounds must differ across all 16 cells, because any
        // repeated colour would leave a set with fewer than 16 entries.
        for (int i = 0; i < 16; i++) {
            android.view.View cell = adapter.getView(i, null, parent);
            roots.add(((ColorDrawable) cell.findViewById(R.id.seed_root).getBackground()).getColor());
            titles.add(((ColorDrawable) cell.findViewById(R.id.seed_title).getBackground()).getColor());
        }
        assertEquals(16, roots.size());
        assertEquals(16, titles.size());
    }

    private static long millis(int day, int hour, int minute, int second) {
        Calendar c = Calendar.getInstance();
        // clear zeroes every field, milliseconds included, so the same arguments always give the
        // same millis value.
        c.clear();
        c.set(2024, Calendar.MARCH, day, hour, minute, second);
        return c.getTimeInMillis();
    }

    /** Turns a picker to a value as a user would, so its listener hears of it. */
    static void pick(NumberPicker picker, int value) {
        int old = picker.getValue();
        // setValue does not notify the listener, so the listener is called by hand with the old
        // and new values.
        picker.setValue(value);
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, value);
    }

    @Test
    public void rangeDialogReportsChosenRange() {
        final long[] got = new long[3];
        // The start carries an extra 500 ms, but the expected start has none, so the reported time
        // is rebuilt from the picker fields without those milliseconds.
        DateTimeRangeDialog dialog = new DateTimeRangeDialog(activity, android.R.style.Theme_Dialog,
                millis(5, 10, 0, 0) + 500, millis(5, 11, 0, 0), (s, e, update) -> {
                    got[0] = s;
                    got[1] = e;
                    got[2] = update ? 1 : 0;
                });
        dialog.show();
        ((DatePicker) dialog.findViewById(R.id.date_picker_start)).updateDate(2024, Calendar.MARCH, 4);
        pick(dialog.findViewById(R.id.np_minutes_start), 30);
        ((DatePicker) dialog.findViewById(R.id.date_picker_end)).updateDate(2024, Calendar.MARCH, 6);
        pick(dialog.findViewById(R.id.np_seconds_end), 15);
        ((CheckBox) dialog.findViewById(R.id.cb_update_total)).setChecked(true);
        dialog.findViewById(R.id.btn_confirm).performClick();

        // The date moves to the 4th and the minutes to 30, while the hour stays 10. The end keeps
        // hour 11 and gains 15 seconds on the 6th. The checked box is reported as update true,
        // stored here as 1.
        assertEquals(millis(4, 10, 30, 0), got[0]);
        assertEquals(millis(6, 11, 0, 15), got[1]);
        assertEquals(1, got[2]);
        // Confirm delivers the range and dismisses the dialog.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void rangeDialogRefusesEndBeforeStart() {
        final boolean[] called = new boolean[1];
        DateTimeRangeDialog dialog = new DateTimeRangeDialog(activity, android.R.style.Theme_Dialog,
                millis(5, 10, 0, 0), millis(5, 9, 0, 0), (s, e, update) -> called[0] = true);
        dialog.show();
        // an end before the start is refused as the dialog opens, and again after a change
        Button confirm = dialog.findViewById(R.id.btn_confirm);
        assertFalse(confirm.isEnabled());
        assertEquals(activity.getString(R.string.CalStartEndDlg_ERROR_MSG),
                ((TextView) dialog.findViewById(R.id.tv_message)).getText().toString());
        // Raising the end hour to 10 makes the end equal to the start and enables confirm, so
        // equal times are allowed. Going back to 9 disables it again.
        pick(dialog.findViewById(R.id.np_hours_end), 10);
        assertTrue(confirm.isEnabled());
        pick(dialog.findViewById(R.id.np_hours_end), 9);
        assertFalse(confirm.isEnabled());
    }
}
