/*
 * Robolectric tests for MainActivity, the list of all timers and its favourite groups, stored as
 * comma-separated timer ids on each TagGroup. Each test writes timers, and sometimes group
 * members, straight to the databases, then opens the activity and drives row buttons, popup menus
 * and dialogs. It then checks the rows, the stored timers, groups and preferences, scheduled
 * alarms or the started intent. Popup items and dialog buttons are fired through the shadow
 * listeners, and idle drains the looper after each step so queued updates land before checks.
 */
package com.calletor.tmgr.timerecordmgr;

import static com.calletor.tmgr.timerecordmgr.History0ActivityTest.MIN;
import static com.calletor.tmgr.timerecordmgr.History0ActivityTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.terlici.dragndroplist.DragNDropListView;
import java.time.Duration;
import java.util.ArrayList;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Only the context is built here; activities are opened in each test after its data is stored,
     * so the first load sees that data.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final TimeRecordDbHelper db = new TimeRecordDbHelper(context);
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Calls AlarmTest.resetAlarmReceiver before each test, so alarm state left by one test
        // does not reach the next.
        AlarmTest.resetAlarmReceiver();
    }

    /** Stores a timer at listPos with its history table, and returns its id. */
    private String timer(String name, int listPos) {
        // Each stored timer starts with one count and 10 minutes in total, plus an empty entry
        // table named tr_tbl_<id>.
        Timer t = DataLayerTest.timer(name, listPos);
        t.setTotCounts(1);
        t.setTotTimes(10 * MIN);
        t.setSongName("content://settings/system/alarm_alert");
        db.insertRecord(t);
        String id = String.valueOf(db.queryRecord(null).getId());
        new RecordDbHelper(context, "tr_tbl_" + id).createTable();
        return id;
    }

    private void open() {
        // The controller is kept so tests can pause and resume the activity later.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        idle();
    }

    private ListView list() {
        return main.findViewById(R.id.clv0_ListView);
    }

    private View row(int i) {
        // Builds a fresh row through the adapter, so row values come from current data, not from
        // views that may be stale.
        return list().getAdapter().getView(i, null, list());
    }

    private String rowText(int i, int viewId) {
        return ((TextView) row(i).findViewById(viewId)).getText().toString();
    }

    private ArrayList<String> names() {
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < list().getAdapter().getCount(); i++) names.add(rowText(i, R.id.row_name));
        return names;
    }

    private TagGroup group(int favIndex) {
        // favIndex is one-based: group 1 is the first row when groups are sorted by favIndex.
        return new TagDbHelper(context).queryTagGroups("favIndex ASC").get(favIndex - 1);
    }

    private void setGroup(int favIndex, String ids) {
        // seedRecords first creates the groups, with the initial alias name string, so the group
        // to change exists before the activity opens. The ids are then written into the chosen
        // group's clv0IdTags column.
        DbSyncManager.seedRecords(context, context.getString(R.string.favTag_InitAliasName));
        TagDbHelper tags = new TagDbHelper(context);
        TagGroup g = tags.queryTagGroups("favIndex ASC").get(favIndex - 1);
        g.setTagIds(ids);
        tags.updateTagGroup(new String[] { "clv0IdTags" }, g);
    }

    private static void choose(PopupMenu popup, int itemId) {
        // Calls the popup's item listener with the chosen item, as if it were tapped, then drains
        // the looper.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        idle();
    }

    private void showGroup(int itemId) {
        main.findViewById(R.id.btn_choice_favorite).performClick();
        choose(ShadowPopupMenu.getLatestPopupMenu(), itemId);
    }

    private void rowMenu(int i, int itemId) {
        row(i).findViewById(R.id.row_popupMenu).performClick();
        choose(ShadowPopupMenu.getLatestPopupMenu(), itemId);
    }

    private static void positive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void firstStartSeedsGroupsAndListsTimersEverySecond() throws Exception {
        // Timers are stored out of order to show the list sorts by listPos, and "First" runs from
        // three seconds ago.
        timer("Second", 1);
        String first = timer("First", 0);
        Timer running = db.queryRecord(first);
        running.setStartTime(System.currentTimeMillis() - 3000);
        db.updateRecord(new String[] { "startTime" }, running);
        open();
        // A first start seeds nine groups, the first named "Group 1". The running timer's count
        // gets a plus sign.
        assertEquals(9, new TagDbHelper(context).queryTagGroups(null).size());
        assertEquals("Group 1", group(1).getAliasName());
        assertEquals("[First, Second]", names().toString());
        assertEquals("1+", ((TextView) list().getChildAt(0).findViewById(R.id.row_totCounts)).getText().toString());

        // The row is read from the on-screen child because the live total is refreshed in place.
        // The test sleeps for real time and also advances the looper by a second, so both the
        // clock and the ticking task have moved.
        TextView total = list().getChildAt(0).findViewById(R.id.row_totHhmmss);
        String before = total.getText().toString();
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotEquals(before, ((TextView) list().getChildAt(0).findViewById(R.id.row_totHhmmss)).getText().toString());
    }

    @Test
    public void newTimerGoesOnTopAndOpensDetail() {
        String old = timer("Timer - 0", 0);
        open();
        main.findViewById(R.id.btn_new).performClick();
        // queryRecord(null) returns the new timer here. It goes to list position 0 and pushes the
        // old one to 1, and it gets an empty entry table.
        Timer created = db.queryRecord(null);
        assertEquals("Timer - 1", created.getName());
        assertEquals(0, created.getListPos());
        assertEquals(1, db.queryRecord(old).getListPos());
        assertEquals(0, new RecordDbHelper(context, "tr_tbl_" + created.getId()).listRecords(null).size());
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(SingleMgrActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(String.valueOf(created.getId()), detail.getStringExtra("id"));

        // With group 2 shown, a new timer is added to that group, whose ids then hold only the new
        // id. The name continues the sequence as "Timer - 2".
        showGroup(R.id.favorite_2);
        main.findViewById(R.id.btn_new).performClick();
        assertEquals(String.valueOf(db.queryRecord(null).getId()), group(2).getTagIds());
        assertEquals("Timer - 2", db.queryRecord(null).getName());
    }

    @Test
    public void rowStartStopWithAutoStop() {
        String id = timer("Tea", 0);
        Timer t = db.queryRecord(id);
        t.setAutoStop(true);
        db.updateRecord(new String[] { "autoStop" }, t);
        open();
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // The first tap starts the timer; with autoStop on, an alarm is set one hour (3,600,000
        // ms) after the start.
        row(0).findViewById(R.id.row_addOne).performClick();
        long started = db.queryRecord(id).getStartTime();
        assertNotEquals(0, started);
        assertEquals(started + 3600000L, shadowOf(alarms).getNextScheduledAlarm().getTriggerAtMs());

        // The second tap stops it. The start is cleared, the count rises from 1 to 2, one entry is
        // stored from the start time, its length is added to the 10-minute total, and the alarm is
        // cancelled.
        row(0).findViewById(R.id.row_addOne).performClick();
        t = db.queryRecord(id);
        assertEquals(0, t.getStartTime());
        assertEquals(2, t.getTotCounts());
        TimeRecord entry = new RecordDbHelper(context, "tr_tbl_" + id).findRecord(null);
        assertEquals(started, entry.getStartTime());
        assertEquals(10 * MIN + entry.getDuration(), t.getTotTimes());
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    @Test
    public void rowLockColourNoteAndDetail() {
        String id = timer("Tea", 0);
        open();
        // Locking the row disables its start/stop button.
        row(0).findViewById(R.id.row_addLock).performClick();
        assertTrue(db.queryRecord(id).isAddLock());
        assertFalse(row(0).findViewById(R.id.row_addOne).isEnabled());

        row(0).findViewById(R.id.row_color_circle).performClick();
        ((GridView) ShadowDialog.getLatestDialog().findViewById(R.id.gv_color_style)).performItemClick(null, 3, 3);
        assertEquals(3, db.queryRecord(id).getColorInfo());

        rowMenu(0, R.id.edit_note);
        Dialog note = ShadowDialog.getLatestDialog();
        ((EditText) note.findViewById(R.id.et_noteInfo)).setText("green tea");
        note.findViewById(R.id.btn_save).performClick();
        assertEquals("green tea", db.queryRecord(id).getNoteInfo());
        assertEquals("green tea", rowText(0, R.id.row_noteInfo));

        // Tapping the note area opens the same note dialog, and a note of spaces is saved as null.
        row(0).findViewById(R.id.row_noteInfoContainer).performClick();
        note = ShadowDialog.getLatestDialog();
        ((EditText) note.findViewById(R.id.et_noteInfo)).setText("  ");
        note.findViewById(R.id.btn_save).performClick();
        assertNull(db.queryRecord(id).getNoteInfo());

        row(0).findViewById(R.id.row_root).performClick();
        assertEquals(id, shadowOf(main).getNextStartedActivity().getStringExtra("id"));
    }

    @Test
    public void rowMenuMovesGroupsAndOpensHistory() {
        String a = timer("A", 0);
        String b = timer("B", 1);
        open();
        // Moving B to the top swaps both rows and their stored list positions.
        rowMenu(1, R.id.move_to_top);
        assertEquals("[B, A]", names().toString());
        assertEquals(0, db.queryRecord(b).getListPos());
        assertEquals(1, db.queryRecord(a).getListPos());

        // Row 1 is now A. Checking items 0 and 2 in the multi-choice picker adds A to groups 1 and
        // 3.
        rowMenu(1, R.id.add_to_favorite);
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        picker.getListView().performItemClick(null, 0, 0);
        picker.getListView().performItemClick(null, 2, 2);
        positive();
        assertEquals(a, group(1).getTagIds());
        assertEquals(a, group(3).getTagIds());

        // The picker opens with A's current groups checked, so tapping item 0 again unchecks group
        // 1. Group 1 ends empty while group 3 keeps A.
        rowMenu(1, R.id.add_to_favorite);
        picker = (AlertDialog) ShadowDialog.getLatestDialog();
        picker.getListView().performItemClick(null, 0, 0);
        positive();
        assertEquals("", group(1).getTagIds());
        assertEquals(a, group(3).getTagIds());

        rowMenu(0, R.id.history_list);
        assertEquals(History0Activity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The analysis item starts History1Activity with the row's timer id, here B's.
        rowMenu(0, R.id.history_analysis);
        Intent analysis = shadowOf(main).getNextStartedActivity();
        assertEquals(History1Activity.class.getName(), analysis.getComponent().getClassName());
        assertEquals(b, analysis.getStringExtra("id"));
    }

    @Test
    public void deleteFromListOrFromGroup() {
        String a = timer("A", 0);
        String b = timer("B", 1);
        String c = timer("C", 2);
        // A is in groups 1 and 2, and the delete in the all-timers view must clear it from both.
        setGroup(1, a + "," + b + "," + c);
        setGroup(2, a);
        open();
        // From the all-timers view, delete asks whether to remove the timer and its history. On
        // OK, timer A is gone, B moves up to position 0 and A's id leaves every group.
        rowMenu(0, R.id.delete);
        TextView prompt = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(prompt.getText().toString().endsWith("history?"));
        positive();
        assertNull(db.queryRecord(a));
        assertEquals(0, db.queryRecord(b).getListPos());
        assertEquals(b + "," + c, group(1).getTagIds());
        assertEquals("", group(2).getTagIds());

        // In a group view, OK with no option ticked removes B only from the group; the timer
        // itself stays.
        showGroup(R.id.favorite_1);
        rowMenu(0, R.id.delete);
        positive();
        assertEquals(c, group(1).getTagIds());
        assertEquals("B", db.queryRecord(b).getName());

        // Ticking item 0 of the group-view delete dialog deletes timer C as well as dropping it
        // from the group.
        rowMenu(0, R.id.delete);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getListView().performItemClick(null, 0, 0);
        positive();
        assertNull(db.queryRecord(c));
        assertEquals("", group(1).getTagIds());
    }

    @Test
    public void favouriteFilterAndGroupRename() {
        timer("A", 0);
        String b = timer("B", 1);
        setGroup(3, b);
        open();
        // The favourite bar is hidden in the all-timers view and shown with the group's number
        // when a group is picked.
        assertEquals(View.GONE, main.findViewById(R.id.ll_favorite_bar).getVisibility());
        showGroup(R.id.favorite_3);
        assertEquals("[B]", names().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_favorite_bar).getVisibility());
        assertEquals("3", ((TextView) main.findViewById(R.id.tv_favorite_index)).getText().toString());

        EditText alias = main.findViewById(R.id.et_favorite_aliasName);
        alias.setText("Work");
        // The alias is saved both on the IME done action and on a back key caught by onKeyPreIme.
        alias.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Work", group(3).getAliasName());
        alias.setText("Home");
        alias.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        assertEquals("Home", group(3).getAliasName());

        showGroup(R.id.favorite_all);
        assertEquals("[A, B]", names().toString());
    }

    /** Drags the dialog's row from one position to another by its handle. */
    private void drag(DragNDropListView rows, int from, int to) {
        // Touch points are the middle of the handle in the start row and in the target row. Down,
        // move and up are all sent to the list, as a finger drag would.
        View handle = rows.getChildAt(from).findViewById(R.id.handler);
        float x = handle.getWidth() / 2f;
        float fromY = rows.getChildAt(from).getTop() + handle.getHeight() / 2f;
        float toY = rows.getChildAt(to).getTop() + handle.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        rows.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, fromY, 0));
        rows.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, toY, 0));
        rows.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, toY, 0));
    }

    /**
     * Opens the reorder dialog and returns its list of rows.
     */
    private DragNDropListView reorderDialog() {
        main.findViewById(R.id.btn_change_order).performClick();
        idle();
        return ShadowDialog.getLatestDialog().findViewById(R.id.lv_change_order);
    }

    @Test
    public void reorderByDragAndDrop() {
        String a = timer("A", 0);
        String b = timer("B", 1);
        String c = timer("C", 2);
        setGroup(4, a + "," + b + "," + c);
        open();
        // In the all-timers view, dragging A from first to last gives [B, C, A] and stores A at
        // position 2.
        drag(reorderDialog(), 0, 2);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_change).performClick();
        assertEquals("[B, C, A]", names().toString());
        assertEquals(2, db.queryRecord(a).getListPos());

        showGroup(R.id.favorite_4);
        // In a group view, dragging C to the top reorders only the group's ids to c,a,b; A's list
        // position stays 2.
        drag(reorderDialog(), 2, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_change).performClick();
        assertEquals(c + "," + a + "," + b, group(4).getTagIds());
        assertEquals(2, db.queryRecord(a).getListPos());
    }

    @Test
    public void listStyleSmallAndBig() {
        timer("A", 0);
        open();
        main.findViewById(R.id.btn_list_style).performClick();
        // Confirming the style dialog with its preselected item switches viewMode to 1. Picking
        // item 0 switches back, and the rows then use the row_root layout again.
        positive();
        assertEquals(1, main.viewMode);
        main.findViewById(R.id.btn_list_style).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        positive();
        assertEquals(0, main.viewMode);
        assertEquals(R.id.row_root, row(0).getId());
        // viewMode is written to preferences on pause. The default of 1 passed to getInt means
        // reading 0 proves the write.
        controller.pause();
        assertEquals(0, context.getSharedPreferences("JK.FANTASY_TimeRecordMgr_V1.0.0.ini", 0).getInt("viewMode", 1));
    }

    @Test
    public void settingsAreKept() {
        open();
        main.findViewById(R.id.btn_settings).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((CheckBox) d.findViewById(R.id.cb_use_system_volume)).setChecked(false);
        // The sound button is toggled twice and the vibration button once; the saved flags show
        // sound ends on and vibration ends off.
        d.findViewById(R.id.btn_sound).performClick();
        d.findViewById(R.id.btn_sound).performClick();
        SeekBar sound = d.findViewById(R.id.sb_sound);
        SeekBar vibration = d.findViewById(R.id.sb_vibrator);
        // A tap that doesn't move a slider keeps its level.
        int soundLevel = main.soundStrength, vibrationLevel = main.vibratorStrength;
        for (SeekBar bar : new SeekBar[] { sound, vibration }) {
            shadowOf(bar).getOnSeekBarChangeListener().onStartTrackingTouch(bar);
            shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        }
        assertEquals(soundLevel, main.soundStrength);
        assertEquals(vibrationLevel, main.vibratorStrength);
        // A full sound bar is stored as 100 and a fifth of the vibration bar as 20. Each value is
        // applied when the bar's tracking stops.
        sound.setProgress(sound.getMax());
        shadowOf(sound).getOnSeekBarChangeListener().onStopTrackingTouch(sound);
        vibration.setProgress(vibration.getMax() / 5);
        shadowOf(vibration).getOnSeekBarChangeListener().onStopTrackingTouch(vibration);
        d.findViewById(R.id.btn_vibrator).performClick();
        ((GridView) d.findViewById(R.id.gv_color_style)).performItemClick(null, 12, 12);
        // All these settings are written to preferences on pause; each getter default is the
        // opposite of the expected value.
        controller.pause();

        android.content.SharedPreferences p = context.getSharedPreferences("JK.FANTASY_TimeRecordMgr_V1.0.0.ini", 0);
        assertFalse(p.getBoolean("useSystemVolume", true));
        assertTrue(p.getBoolean("soundEnable", false));
        assertEquals(100, p.getInt("soundStrength", 0));
        assertFalse(p.getBoolean("vibratorEnable", true));
        assertEquals(20, p.getInt("vibratorStrength", 0));
        assertEquals(12, p.getInt("colorInfo", 0));
    }

    @Test
    public void appVolumeHoldsOnlyInFrontAtItsLevel() {
        // With the system volume off and a stored strength of 50, the music stream starts at 2, so
        // the change on opening can be seen.
        context.getSharedPreferences("JK.FANTASY_TimeRecordMgr_V1.0.0.ini", 0).edit()
                .putBoolean("useSystemVolume", false).putInt("soundStrength", 50).commit();
        AudioManager audio = context.getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
        open();
        int level = main.soundStrength;
        // While the activity is in front, the music stream runs at the app's level. Pause and
        // resume cycles must not feed that level back into soundStrength.
        assertEquals(level, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        controller.pause().resume().pause().resume();
        assertEquals(level, main.soundStrength);

        // Once paused, and after the refresh broadcast is handled, the stream is back at its
        // earlier volume of 2.
        controller.pause();
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("LOCAL_BROADCAST_ACTION_RefreshUI"));
        idle();
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
