/*
 * Main screen of a timer list. It loads timer records and nine favorite groups through database
 * helpers and shows either all records or one group's records, and the user can add, reorder, move
 * to top, tag and delete records. onCreate reads flags and preferences and builds the views.
 * onResume reloads preferences and the list and starts a one-second redraw tick, and onPause stops
 * the tick, saves preferences and restores the music volume. Row actions arrive as messages on
 * messageHandler with the row index in arg1, and the settings listeners read and write the sound,
 * vibrator and colour fields directly.
 */
package com.calletor.tmgr.timerecordmgr;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calletor.tmgr.timerecordmgr.billing.BillingConnection;
import com.terlici.dragndroplist.DragNDropListView;
import com.terlici.dragndroplist.DragNDropSimpleAdapter;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends AppCompatActivity {
    //====>> Value Fields.
    Button btnAppIcon;
    Button btnSettings;
    Button btnChoiceFavorite;
    Button btnChangeOrder;
    Button btnListStyle;
    Button btnNew;
    LinearLayout llFavoriteBar;
    TextView tvFavoriteIndex;
    EditTextWithBackKey etFavoriteAliasName;
    Button btnFavoriteChangeAliasName;
    /**
     * Each load and save helper reassigns this field, so it points at whichever preferences file
     * was opened last; read it only right after the call that opened the file you need.
     */
    SharedPreferences prefs;

    /**
     * Created by refreshList(true) and only updated afterwards; refreshList(false) and moveToTop
     * expect it to exist already.
     */
    RecordListAdapter recordAdapter;
    ListView listView;
    /**
     * Reloaded by each refreshList, ordered by favIndex; code reads indexes 0 to 8, and group n of
     * the favorite menu sits at index n - 1.
     */
    private ArrayList<TagGroup> favoriteGroups;

    /**
     * Index into the list style dialog's two items; defaults to 1 when nothing is stored.
     */
    int viewMode;
    /**
     * When false, the app sets the music stream level itself from soundStrength and
     * dispatchKeyEvent consumes the hardware volume keys.
     */
    boolean useSystemVolume;
    boolean soundEnable;
    /**
     * Held in music stream steps from 0 to maxSoundVolume while running, but stored as a
     * percentage; see loadPreferences and savePreferences.
     */
    int soundStrength;
    boolean vibratorEnable;
    /**
     * Steps from 0 to maxVibratorLevel in memory, a percentage in preferences.
     */
    int vibratorStrength;
    /**
     * Default colour index for new timers; 0 to 15 each have their own background and any other
     * value draws as 0. The stored default is 9.
     */
    int colorInfo;
    /**
     * Holds the choice in the open list style dialog; it is copied to viewMode only on OK, so
     * dismissing the dialog leaves viewMode unchanged.
     */
    int pendingViewMode;
    LinearLayout layoutAd;
    LocalBroadcastManager broadcastManager;
    LinearLayout llRoot;

    /**
     * Chooses between setBackground and the older setBackgroundDrawable in the colour and settings
     * code.
     */
    final int sdkVersion = Build.VERSION.SDK_INT;
    final int appEdition = ModeConstants.MODE_ONE;
    /**
     * Set when the New button opens a record, and cleared by the next startRefreshing after it
     * offers an interstitial.
     */
    boolean recordAdded = false;
    AdManager adController = new AdManager();
    BillingManager purchaseManager = new BillingManager();
    AppCategoryManager appCategoryManager = new AppCategoryManager();

    /**
     * The about dialog, kept so that onDestroy can dismiss it.
     */
    Dialog dialog = null;

    /**
     * Each helper is opened lazily by its ensure method and closed by the matching close method
     * unless its keep flag is set; all keep flags start false, so each use opens and closes its
     * own helper.
     */
    private TimeRecordDbHelper recordDao = null;
    boolean keepRecordDb = false;
    private RecordDbHelper trackDao = null;
    boolean keepTrackDb = false;
    private TagDbHelper favoriteDao = null;
    boolean keepFavoriteDb = false;

    /**
     * Every record ordered by listPos, replaced by each refreshList; add, delete, move to top and
     * reorder rewrite listPos values to keep this order.
     */
    private ArrayList<Timer> allRecords = new ArrayList<Timer>();
    /**
     * Records of the selected group in tag order, cleared and refilled by refreshList.
     */
    private ArrayList<Timer> favoriteRecords = new ArrayList<Timer>();
    /**
     * Refers to allRecords or favoriteRecords themselves, depending on selectFavorite; the row
     * indexes given to moveToTop, showFavoritePicker and showDeleteDialog index into it.
     */
    private ArrayList<Timer> visibleRecords = new ArrayList<Timer>();

    /**
     * Decided once in onCreate and checked when back is pressed.
     */
    boolean showRatingPrompt = false;
    boolean showSharePrompt = false;
    boolean needReloadBackup = false;
    /**
     * A nonzero value blocks the rating prompt; like shareAppFlag, it is only read in this class.
     */
    int playRatingFlag = 0;
    int shareAppFlag = 0;
    /**
     * Launch counter: loaded in onCreate with a default of 1, and saved as one more in onDestroy.
     */
    int appUsedCount = 1;
    /**
     * 0 shows all records; 1 to 9 shows favorite group selectFavorite - 1.
     */
    int selectFavorite = 0;

    // Click counter
    AdClickPrefs statsCounter = new AdClickPrefs();

    /**
     * Starts at 32 and is replaced in onCreate by the music stream maximum before preferences
     * load, which the percentage scaling depends on.
     */
    int maxSoundVolume = 32;
    /**
     * Range of the vibrator slider; strengths are divided by it to get the 0 to 1 input of
     * computeVibrationPattern.
     */
    int maxVibratorLevel = 10;
    /**
     * Seek bar values are held here while dragging; the strength fields take the slider's own
     * position only when the touch ends.
     */
    int tempSoundProgress = maxSoundVolume;
    int tempVibratorProgress = maxVibratorLevel;

    //====>> MessageHandler.
    public static class MessageHandler extends Handler {
        /**
         * Weak, so a queued message does not keep a destroyed activity in memory.
         */
        private WeakReference<MainActivity> mTarget;

        //====>>
        @Override
        public void handleMessage(Message msg) {
            // A message that arrives after the activity has been collected is dropped.
            MainActivity activity = mTarget.get();
            if (activity == null) return;

            // Message codes: 512 saves the alias name, 768 moves row arg1 to the top, 769 opens
            // the favorite picker for row arg1 and 770 opens the delete dialog for row arg1.
            if (msg.what == 512)
                activity.saveAliasName();

            if (msg.what == 768)
                activity.requestMoveToTop(msg.arg1);

            if (msg.what == 769)
                activity.requestFavoritePicker(msg.arg1);

            if (msg.what == 770)
                activity.requestDelete(msg.arg1);

            //====>>
            super.handleMessage(msg);
        }

        //====>>
        private MessageHandler(MainActivity target) {
            mTarget = new WeakReference<MainActivity>(target);
        }
    }

    //====>>
    public final MessageHandler messageHandler = new MessageHandler(this);
    /**
     * Created while the activity is being built, so its posted runnables run on the UI thread.
     */
    Handler refreshHandler = new Handler();
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            // Reposts itself first, so the tick repeats every second until stopRefreshing removes
            // it.
            refreshHandler.postDelayed(refreshRunnable, 1000);

            // Null before the first refreshList; otherwise the notify makes the list redraw its
            // rows on each tick.
            if (recordAdapter != null)
                recordAdapter.notifyDataSetChanged();
        }
    };

    /**
     * While the activity is in front, a refresh broadcast runs a full stop/start cycle:
     * preferences are saved and the volume restored, then preferences and the list are reloaded.
     * A paused activity does the same when it resumes.
     */
    private class RefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED))
                return;
            stopRefreshing();
            startRefreshing();
        }
    }

    /**
     * Registered in onCreate and unregistered in onDestroy, so it stays registered while the
     * activity is paused; the lifecycle check in onReceive covers that time.
     */
    RefreshReceiver refreshReceiver = new RefreshReceiver();

    /**
     * The reorder dialog, rebuilt on each tap of the change order button.
     */
    Dialog dialogNew = null;
    /**
     * Both lists hold the same maps built from visibleRecords. The drag adapter is given
     * changeOrderMaps, onItemDrop repeats each move in changeOrderWorkMaps, and the Change button
     * writes the order of the work list.
     */
    ArrayList<Map<String, Object>> changeOrderMaps = new ArrayList<Map<String, Object>>();
    ArrayList<Map<String, Object>> changeOrderWorkMaps = new ArrayList<Map<String, Object>>();

    /**
     * savedVolume is the music volume found before the app first changed it; volumeChanged means a
     * restore is still pending.
     */
    boolean volumeChanged = false;
    int savedVolume = 0;
    /**
     * Set by checkMarketInstalled; it gates the rating and share prompts, the app category item
     * and the store link form.
     */
    boolean marketInstalled = false;

    //====>> Override & Interface Methods.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 1. Detection and Global Managers
        checkMarketInstalled();

        // Every manager gets the activity before initViews or a menu uses it.
        adController.init(this);
        purchaseManager.setActivity(this);
        statsCounter.setContext(this);
        appCategoryManager.setContext(this);

        // 2. Data seeding
        DbSyncManager.seedRecords(this,
                this.getString(R.string.favTag_InitAliasName));

        // 3. UI Layout setup
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The action bar is hidden only when a support action bar exists.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.hide();

        // Comes after requestWindowFeature, which Android accepts only before content is added.
        this.setContentView(R.layout.activity_main);
        // The hardware volume keys then act on the music stream, the same stream the app sets from
        // soundStrength.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Must come before loadPreferences, because the stored percentages are scaled by this
        // maximum.
        maxSoundVolume = getAudioManager()
                .getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        // 4. Load Preferences & Stats
        loadPreferences();
        statsCounter.loadClickCounts();

        // When the restore flag is set, the backup group is restored and then deleted, and the
        // flag is cleared and saved, so this runs on one launch only.
        loadReloadFlag();
        if (needReloadBackup) {
            DbSyncManager.restoreGroup(this, DbFileStore.StorageTarget.BACKUP);
            DbSyncManager.deleteGroup(this, DbFileStore.StorageTarget.BACKUP);
            needReloadBackup = false;
            saveReloadFlag();
        }

        // Both loads reassign prefs, and both must come before the prompt checks below.
        loadRatingFlags();
        loadUsageCount();

        // 5. Check Prompts (Rating / Share)
        boolean netOk = isNetworkAvailable();
        // The stored count is 1 on the first launch and rises by one at each destroy, so the fifth
        // launch reads 5 and sets the rating prompt if the app is not rated yet; a count of 25
        // passes both tests.
        if (marketInstalled && netOk
                && appUsedCount % 5 == 0
                && playRatingFlag == 0)
            showRatingPrompt = true;

        if (marketInstalled && netOk
                && appUsedCount % 25 == 0
                && shareAppFlag == 0)
            showSharePrompt = true;

        // 6. UI Initialization
        initViews();
        // The list is not built here; startRefreshing builds it in onResume.
        registerRefreshReceiver();
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Hand over control to the system if the toggle is ON
        if (useSystemVolume) {
            return super.dispatchKeyEvent(event);
        }
        // With the app owning the volume, both the press and the release of a volume key are
        // consumed, so the keys cannot move the level the app set.
        int keyCode = event.getKeyCode();
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                return true;
            default:
                return super.dispatchKeyEvent(event);
        }
    }

    @Override
    public void onBackPressed() {
        // The rating prompt takes priority over the share prompt. Either one replaces the back
        // action by opening its screen and finishing this one.
        if (showRatingPrompt && (appEdition == ModeConstants.MODE_ONE)) {
            Intent i0 = new Intent(this, PlayRatingActivity.class);
            this.startActivity(i0);
            finish();
        } else if (showSharePrompt && (appEdition == ModeConstants.MODE_ONE)) {
            Intent i0 = new Intent(this, ShareAppActivity.class);
            this.startActivity(i0);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // The connection is released and the reference cleared so that nothing uses it after
        // destroy.
        BillingConnection connection = purchaseManager.billingClient;
        if (connection != null) {
            connection.release();
            purchaseManager.billingClient = null;
        }

        // broadcastManager is set in onCreate by registerRefreshReceiver, so this pairs with that
        // call.
        this.unregisterRefreshReceiver();

        if (dialog != null)
            dialog.dismiss();

        // Click counts and the usage count are saved only here, while preferences are also saved
        // at each pause.
        statsCounter.saveClickCounts();
        this.saveUsageCount();
        this.savePreferences();

        adController.hideBanner();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads preferences and the list and starts the one-second tick; see startRefreshing.
        this.startRefreshing();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onPause() {
        // Stops the tick, saves preferences and restores the music volume before the activity
        // leaves the front.
        this.stopRefreshing();
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    void initViews() {
        layoutAd = this.findViewById(R.id.layout_ad);

        // Banner / billing setup per app edition
        if (appEdition == ModeConstants.MODE_UNSET ||
                appEdition == ModeConstants.MODE_ONE) {

            // --- MODE ONE: Google Play Logic ---
            purchaseManager.checkBillingService();

        } else if (appEdition == ModeConstants.MODE_TWO) {

            // --- MODE TWO: Samsung Galaxy Store Logic ---
            adController.hideBanner();
            adController.reloadBanner();

        } else if (appEdition == ModeConstants.MODE_THREE) {

            // --- MODE THREE: Amazon Appstore Logic ---
            adController.hideBanner();
            adController.reloadBanner();

        } else if (appEdition == ModeConstants.MODE_FOUR) {

            adController.hideBanner();
            adController.reloadBanner();
        }

        // refreshList and the listeners below use these fields, so initViews must run before the
        // first refreshList in onResume.
        llRoot = this.findViewById(R.id.ll_root);
        btnAppIcon = this.findViewById(R.id.btn_app_icon);
        btnSettings = this.findViewById(R.id.btn_settings);
        btnChoiceFavorite = this.findViewById(R.id.btn_choice_favorite);
        btnChangeOrder = this.findViewById(R.id.btn_change_order);
        btnListStyle = this.findViewById(R.id.btn_list_style);
        btnNew = this.findViewById(R.id.btn_new);
        llFavoriteBar = this.findViewById(R.id.ll_favorite_bar);
        tvFavoriteIndex = this.findViewById(R.id.tv_favorite_index);
        etFavoriteAliasName = this.findViewById(R.id.et_favorite_aliasName);
        btnFavoriteChangeAliasName = this.findViewById(R.id.btn_favorite_changeAliasName);
        listView = this.findViewById(R.id.clv0_ListView);

        // The button background shows whether all records or a group is shown; refreshList repeats
        // this step.
        if (selectFavorite == 0)
            btnChoiceFavorite.setBackgroundResource(R.drawable.selector_btn_choice_all);
        else
            btnChoiceFavorite.setBackgroundResource(R.drawable.selector_btn_choice_favorite);

        // Focus is parked on the root layout so that the alias field does not hold it at start.
        llRoot.setFocusableInTouchMode(true);
        llRoot.requestFocus();

        // Paints the New button in the default colour for new timers.
        setRowBackground(colorInfo, btnNew);

        btnAppIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popupMenu = new PopupMenu(MainActivity.this, v);
                Menu popMenu = popupMenu.getMenu();
                popupMenu.getMenuInflater().inflate(
                        R.menu.option_main_menu, popMenu);

                // Every title gets a white span, and two items are recoloured further down.
                for (int i = 0; i < popupMenu.getMenu().size(); i++) {
                    MenuItem menuItem = popupMenu.getMenu().getItem(i);
                    SpannableString spanString = new SpannableString(popupMenu.getMenu().getItem(i).getTitle().toString());
                    spanString.setSpan(new ForegroundColorSpan(0xFFFFFFFF), 0, spanString.length(), 0);
                    menuItem.setTitle(spanString);
                }

                // PopupMenu does not show item icons by default, so this reads its private mPopup
                // field and calls setForceShowIcon(true) on it by reflection. Any failure is
                // printed, and the menu then shows without icons.
                try {
                    Field[] fields = popupMenu.getClass().getDeclaredFields();
                    for (Field field : fields) {
                        if ("mPopup".equals(field.getName())) {
                            field.setAccessible(true);
                            Object menuPopupHelper = field.get(popupMenu);
                            Class<?> cls = Class.forName(menuPopupHelper.getClass().getName());
                            Method setForceIcons = cls.getMethod("setForceShowIcon", Boolean.TYPE);
                            setForceIcons.invoke(menuPopupHelper, true);
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // --- Visibility logic for Purchase & Category ---
                if (appEdition == ModeConstants.MODE_UNSET || appEdition == ModeConstants.MODE_ONE) {
                    if (purchaseManager.state == 4) {
                        popMenu.findItem(R.id.menu_purchase).setVisible(false);
                    } else {
                        popMenu.findItem(R.id.menu_purchase).setVisible(true);
                    }
                } else if (appEdition == ModeConstants.MODE_TWO) {
                    popMenu.findItem(R.id.menu_purchase).setVisible(false);
                } else if (appEdition == ModeConstants.MODE_THREE) {
                    popMenu.findItem(R.id.menu_purchase).setVisible(false);
                }

                // The app category item is hidden when checkMarketInstalled found neither store
                // package, and always in edition two.
                if (appEdition == ModeConstants.MODE_TWO) {
                    popMenu.findItem(R.id.menu_my_app_category).setVisible(false);
                } else if (!marketInstalled)
                    popMenu.findItem(R.id.menu_my_app_category).setVisible(false);
                else
                    popMenu.findItem(R.id.menu_my_app_category).setVisible(true);

                // Highlight colors for the database and purchase items
                SpannableString spanString = new SpannableString(
                        MainActivity.this.getString(R.string.option_menu_database_out_in));
                // This span and the next replace the white set in the loop above.
                spanString.setSpan(new ForegroundColorSpan(0xFFEEC555), 0, spanString.length(), 0);
                popMenu.findItem(R.id.menu_database_out_in).setTitle(spanString);

                SpannableString spanString2 = new SpannableString(
                        MainActivity.this.getString(R.string.option_menu_purchase));
                spanString2.setSpan(new ForegroundColorSpan(0xFFFF00FF), 0, spanString2.length(), 0);
                popMenu.findItem(R.id.menu_purchase).setTitle(spanString2);

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.menu_about: {
                                // Stored in the dialog field so that onDestroy can dismiss it.
                                dialog = new Dialog(MainActivity.this, android.R.style.Theme_Dialog);
                                dialog.setContentView(R.layout.dialog_about);
                                dialog.setCancelable(true);
                                dialog.show();
                                break;
                            }
                            case R.id.menu_my_app_category: {
                                appCategoryManager.showAppCategory();
                                break;
                            }
                            case R.id.menu_goto_this_app_web: {
                                // Store page per app edition
                                if (appEdition == ModeConstants.MODE_UNSET || appEdition == ModeConstants.MODE_ONE) {
                                    // --- MODE ONE: Google Play ---
                                    if (marketInstalled) {
                                        // When the store app is present, its own URI scheme is
                                        // used; otherwise the web page of the same listing opens.
                                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                                Uri.parse("market://details?id=com.example.tmgr.timerecordmgr"));
                                        MainActivity.this.startActivity(intent);
                                    } else {
                                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                                Uri.parse("https://play.google.com/store/apps/details?id=com.example.tmgr.timerecordmgr"));
                                        MainActivity.this.startActivity(intent);
                                    }
                                } else if (appEdition == ModeConstants.MODE_TWO) {
                                    Intent intent = new Intent();
                                    intent.setData(Uri.parse("samsungapps://ProductDetail/com.example.tmgr.timerecordmgr"));
                                    if (sdkVersion > Build.VERSION_CODES.HONEYCOMB)
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                                | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                                    else
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    MainActivity.this.startActivity(intent);
                                } else if (appEdition == ModeConstants.MODE_THREE) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("amzn://apps/android?p=com.example.tmgr.timerecordmgr"));
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    MainActivity.this.startActivity(intent);
                                }
                                break;
                            }
                            case R.id.menu_database_out_in: {
                                Intent intent = new Intent();
                                intent.setClass(MainActivity.this,
                                        DbInOutActivity.class);
                                MainActivity.this.startActivity(intent);
                                break;
                            }
                            case R.id.menu_purchase: {
                                // Purchase needs a network; without one a message is shown and no
                                // screen opens. Request code 103 is matched in onActivityResult.
                                if (!isNetworkAvailable()) {
                                    showMessage(getString(R.string.purchase_networkNeedEnable));
                                } else {
                                    Intent intent = new Intent();
                                    intent.setClass(MainActivity.this, PurchaseActivity.class);
                                    startActivityForResult(intent, 103);
                                }
                                break;
                            }
                        }
                        // Returns true for every item, handled or not, so the menu treats each
                        // click as consumed.
                        return true;
                    }
                });
                popupMenu.show();
            }
        });

        // The settings dialog is built anew on each tap; see SettingsClickListener.
        btnSettings.setOnClickListener(new SettingsClickListener(this));

        btnChoiceFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popupMenu = new PopupMenu(MainActivity.this, v);
                Menu popMenu = popupMenu.getMenu();
                popupMenu.getMenuInflater().inflate(R.menu.favorite_choice_item_popup, popMenu);

                // White titles for all items
                for (int i = 0; i < popupMenu.getMenu().size(); i++) {
                    MenuItem menuItem = popupMenu.getMenu().getItem(i);
                    SpannableString spanString = new SpannableString(popupMenu.getMenu().getItem(i).getTitle().toString());
                    spanString.setSpan(new ForegroundColorSpan(0xFFFFFFFF), 0, spanString.length(), 0);
                    menuItem.setTitle(spanString);
                }

                try {
                    Field[] fields = popupMenu.getClass().getDeclaredFields();
                    for (Field field : fields) {
                        if ("mPopup".equals(field.getName())) {
                            field.setAccessible(true);
                            Object menuPopupHelper = field.get(popupMenu);
                            Class<?> cls = Class.forName(menuPopupHelper.getClass().getName());
                            Method setForceIcons = cls.getMethod("setForceShowIcon", Boolean.TYPE);
                            setForceIcons.invoke(menuPopupHelper, true);
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The titles read favoriteGroups indexes 0 to 8, so refreshList must already have
                // loaded at least nine groups.
                popMenu.findItem(R.id.favorite_all).setTitle(getString(R.string.favTag_All));
                popMenu.findItem(R.id.favorite_1).setTitle("1" + "   [ " + favoriteGroups.get(0).getAliasName() + " ]");
                popMenu.findItem(R.id.favorite_2).setTitle("2" + "   [ " + favoriteGroups.get(1).getAliasName() + " ]");
                popMenu.findItem(R.id.favorite_3).setTitle("3" + "   [ " + favoriteGroups.get(2).getAliasName() + " ]");
                popMenu.findItem(R.id.favorite_4).setTitle("4" + "   [ " + favoriteGroups.get(3).getAliasName() + " ]");
                popMenu.findItem(R.id.favorite_5).setTitle("5" + "   [ " + favoriteGroups.get(4).getAliasName() + " ]");
                popMenu.findItem(R.id.favorite_6).setTitle("6" + "   [ " + favoriteGroups.get(5).getAliasName() + " ]");
                popMenu.findItem(R.id.favorite_7).setTitle("7" + "   [ " + favoriteGroups.get(6).getAliasName() + " ]");
                popMenu.findItem(R.id.favorite_8).setTitle("8" + "   [ " + favoriteGroups.get(7).getAliasName() + " ]");
                popMenu.findItem(R.id.favorite_9).setTitle("9" + "   [ " + favoriteGroups.get(8).getAliasName() + " ]");

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Item ids map to 0 for all records or 1 to 9 for a group; an id that
                        // matches no case leaves selectFavorite as it was.
                        switch (item.getItemId()) {
                            case R.id.favorite_all:
                                selectFavorite = 0;
                                break;
                            case R.id.favorite_1:
                                selectFavorite = 1;
                                break;
                            case R.id.favorite_2:
                                selectFavorite = 2;
                                break;
                            case R.id.favorite_3:
                                selectFavorite = 3;
                                break;
                            case R.id.favorite_4:
                                selectFavorite = 4;
                                break;
                            case R.id.favorite_5:
                                selectFavorite = 5;
                                break;
                            case R.id.favorite_6:
                                selectFavorite = 6;
                                break;
                            case R.id.favorite_7:
                                selectFavorite = 7;
                                break;
                            case R.id.favorite_8:
                                selectFavorite = 8;
                                break;
                            case R.id.favorite_9:
                                selectFavorite = 9;
                                break;
                        }
                        if (selectFavorite == 0)
                            btnChoiceFavorite.setBackgroundResource(R.drawable.selector_btn_choice_all);
                        else
                            btnChoiceFavorite.setBackgroundResource(R.drawable.selector_btn_choice_favorite);
                        // false reuses the adapter, which exists because onResume has already run
                        // refreshList(true); the new selectFavorite is saved with preferences at
                        // the next pause.
                        MainActivity.this.refreshList(false);
                        return true;
                    }
                });

                popupMenu.show();
            }
        });

        btnChangeOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogNew = new Dialog(MainActivity.this, android.R.style.Theme_Dialog);
                dialogNew.setContentView(R.layout.ffn_change_order_dialog);
                dialogNew.setCancelable(true);
                dialogNew.setTitle(getString(R.string.FFA_dlg_title));
                ((TextView) dialogNew.findViewById(R.id.tv_message)).setText(getString(R.string.FFA_dlg_message));
                DragNDropListView lv_changeOrder = dialogNew.findViewById(R.id.lv_change_order);

                // Both lists are rebuilt from the rows now on screen, so the dialog orders only
                // the visible records.
                changeOrderMaps.clear();
                changeOrderWorkMaps.clear();

                for (int i = 0; i < visibleRecords.size(); i++) {
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("name", visibleRecords.get(i).getName());
                    map.put("object", visibleRecords.get(i));
                    changeOrderMaps.add(map);
                    changeOrderWorkMaps.add(map);
                }

                lv_changeOrder.setDragNDropAdapter(new DragNDropSimpleAdapter(MainActivity.this, changeOrderMaps, R.layout.ffn_lv_item,
                        new String[]{"name"}, new int[]{R.id.text}, R.id.handler));

                lv_changeOrder.setOnItemDragNDropListener(new DragNDropListView.OnItemDragNDropListener() {
                    @Override
                    public void onItemDrag(DragNDropListView parent, View view, int position, long id) {
                    }

                    @Override
                    public void onItemDrop(DragNDropListView parent, View view, int startPosition, int endPosition, long id) {
                        // Repeats the drop in the work list; for example, moving the row at 2 to 0
                        // turns [a, b, c] into [c, a, b].
                        HashMap<String, Object> map = (HashMap<String, Object>)
                                changeOrderWorkMaps.remove(startPosition);
                        changeOrderWorkMaps.add(endPosition, map);
                    }
                });

                Button btnChange = dialogNew.findViewById(R.id.btn_change);
                Button btnCancel = dialogNew.findViewById(R.id.btn_cancel);

                btnChange.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // All records: listPos is rewritten as the work-list index, so [c, a, b]
                        // gives c 0, a 1 and b 2, and only the listPos column is written.
                        if (selectFavorite == 0) {
                            ensureRecordDao();
                            for (int i = 0; i < changeOrderWorkMaps.size(); i++) {
                                String[] colsRec2 = {"listPos"};
                                Timer record = (Timer)
                                        changeOrderWorkMaps.get(i).get("object");
                                record.setListPos(i);
                                recordDao.updateRecord(colsRec2, record);
                            }
                            closeRecordDao();
                        } else {
                            // Group view: the group's tags are cleared and refilled with the
                            // record ids in the new order, and only the tag id column is saved.
                            TagGroup favorite = favoriteGroups.get(selectFavorite - 1);
                            ArrayList<TagItem> tempTags = favorite.getTags();
                            tempTags.clear();
                            for (int i = 0; i < changeOrderWorkMaps.size(); i++) {
                                String id = "" + ((Timer)
                                        changeOrderWorkMaps.get(i).get("object")).getId();
                                TagItem tag = new TagItem();
                                tag.tagId = new String(id);
                                tag.selected = true;
                                tempTags.add(tag);
                            }
                            favorite.refreshTagIds(tempTags);
                            ensureFavoriteDao();
                            String[] colsFav = {"clv0IdTags"};
                            favoriteDao.updateTagGroup(colsFav, favorite);
                            closeFavoriteDao();
                        }
                        // Reloads from the databases, so the list shows the order as stored.
                        MainActivity.this.refreshList(false);
                        dialogNew.dismiss();
                    }
                });

                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialogNew.dismiss();
                    }
                });

                dialogNew.show();
            }
        });

        btnListStyle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] items = {
                        getString(R.string.VM_view_small),
                        getString(R.string.VM_view_big)
                };

                // Starts from the current mode, so pressing OK without a tap keeps it.
                pendingViewMode = viewMode;
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        MainActivity.this, android.R.style.Theme_Dialog);
                builder.setTitle(getString(R.string.VM_dlg_title));
                builder.setSingleChoiceItems(items, viewMode,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                pendingViewMode = which;
                            }
                        });
                builder.setPositiveButton(getString(R.string.VM_ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                viewMode = pendingViewMode;
                                // true builds a new adapter instead of notifying the old one.
                                refreshList(true);
                            }
                        });

                AlertDialog dialog = builder.create();
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.show();
            }
        });

        btnNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Picks the first free name of the form prefix - i, compared without case: with X
                // - 0 and X - 1 taken, the new name is X - 2. If 0 to 9999 are all taken, the bare
                // prefix is used.
                String name_col0 = getString(R.string.ItemNamePrifix);
                for (int i = 0; i < 10000; i++) {
                    Boolean flag = false;
                    String name_col1 = name_col0 + " - " + i;
                    for (int j = 0; j < allRecords.size(); j++) {
                        if (name_col1.equalsIgnoreCase(allRecords.get(j).getName())) {
                            flag = true;
                            break;
                        }
                    }
                    if (!flag) {
                        name_col0 = name_col1;
                        break;
                    }
                }

                // Falls back from the alarm sound to the notification sound and then to the
                // ringtone.
                Uri defaultRingtone = RingtoneManager.getDefaultUri(
                        RingtoneManager.TYPE_ALARM);
                if (defaultRingtone == null) {
                    defaultRingtone = RingtoneManager.getDefaultUri(
                            RingtoneManager.TYPE_NOTIFICATION);
                    if (defaultRingtone == null) {
                        defaultRingtone = RingtoneManager.getDefaultUri(
                                RingtoneManager.TYPE_RINGTONE);
                    }
                }

                ensureRecordDao();
                Timer timeRecord = new Timer();
                // The id used afterwards is the one read back by queryRecord(null) after the
                // insert, not this 0.
                timeRecord.id = Long.valueOf("0");
                timeRecord.name = name_col0;
                timeRecord.totCounts = 0;
                timeRecord.totTimes = 0;
                timeRecord.startTime = 0;
                timeRecord.beginTime = 0;
                timeRecord.endTime = 0;
                // listPos 0 puts the new record on top, and the loop below moves each existing
                // record down one.
                timeRecord.listPos = 0;
                timeRecord.addLock = false;
                timeRecord.noteInfo = null;
                timeRecord.plusLock = false;
                timeRecord.autoStop = false;
                timeRecord.gapBefore = 0;
                timeRecord.gapDays = 0;
                timeRecord.gapHours = 1;
                timeRecord.gapMinutes = 0;
                timeRecord.alarmEnable = false;
                timeRecord.songName = defaultRingtone.toString();
                timeRecord.soundStrength = 100;
                timeRecord.autoRestart = false;
                timeRecord.createTime = System.currentTimeMillis();
                timeRecord.lastTime = System.currentTimeMillis();
                // Takes the default colour currently chosen in settings.
                timeRecord.colorInfo = colorInfo;

                recordDao.insertRecord(timeRecord);
                String id = "" + recordDao.queryRecord(null).getId();
                // Records at 0, 1 and 2 move to 1, 2 and 3, leaving 0 to the new record.
                for (int i = 0; i < allRecords.size(); i++) {
                    String[] colsRec3 = {"listPos"};
                    allRecords.get(i).setListPos(allRecords.get(i).getListPos() + 1);
                    recordDao.updateRecord(colsRec3, allRecords.get(i));
                }
                closeRecordDao();

                // With a group shown, the new id goes first in that group's tags, and only the tag
                // id column is saved.
                if (selectFavorite != 0) {
                    TagGroup favorite = favoriteGroups.get(selectFavorite - 1);
                    ArrayList<TagItem> tempTags = favorite.getTags();
                    TagItem tag = new TagItem();
                    tag.tagId = new String(id);
                    tag.selected = true;
                    tempTags.add(0, tag);
                    favorite.refreshTagIds(tempTags);
                    ensureFavoriteDao();
                    String[] colsFav = {"clv0IdTags"};
                    favoriteDao.updateTagGroup(colsFav, favorite);
                    closeFavoriteDao();
                }

                // Each record gets its own table, named from tr_tbl_ and its id, which is created
                // here.
                ensureTrackDao(id);
                trackDao.createTable();
                closeTrackDao();

                // SingleMgrActivity receives the new id as a string extra under the key id.
                Intent intent = new Intent();
                intent.setClass(MainActivity.this,
                        SingleMgrActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("id", id);
                intent.putExtras(bundle);
                startActivity(intent);

                // Counter: one click for the New button (activity jump)
                statsCounter.clickCount++;
                statsCounter.totalClickCount++;
                // Makes the next startRefreshing, when the user returns to this list, offer an
                // interstitial.
                recordAdded = true;
            }
        });

        // Back key in the alias field: the save is posted as message 512 instead of run at once,
        // so it runs after the key event has been handled.
        etFavoriteAliasName.setOnEditTextWithBackKeyEventListener(new ActionListener() {
            @Override
            public void onTriggered() {
                Message msg = messageHandler.obtainMessage();
                msg.what = 512;
                messageHandler.sendMessageDelayed(msg, 0);
            }
        });

        etFavoriteAliasName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done or Search from the keyboard, or a hardware Enter press, saves the alias and
                // hides the keyboard, and returning true consumes the action; other actions return
                // false.
                if ((actionId == EditorInfo.IME_ACTION_SEARCH)
                        || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    saveAliasName();
                    ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                            .hideSoftInputFromWindow(etFavoriteAliasName.getWindowToken(), 0);
                    return true;
                } else if ((event != null)
                        && (event.getAction() == KeyEvent.ACTION_DOWN)
                        && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    saveAliasName();
                    ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                            .hideSoftInputFromWindow(etFavoriteAliasName.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });

        etFavoriteAliasName.setFilters(new InputFilter[]{new FileNameInputFilter()});

        // Makes the alias field editable by touch, puts the cursor at the end and asks for the
        // keyboard.
        btnFavoriteChangeAliasName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etFavoriteAliasName.setFocusableInTouchMode(true);
                etFavoriteAliasName.requestFocus();
                etFavoriteAliasName.setSelection(etFavoriteAliasName.getText().toString().length());
                ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                        .showSoftInput(etFavoriteAliasName, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }

    //====>> Private Methods.
    private AudioManager getAudioManager() {
        return ((AudioManager) getSystemService(AUDIO_SERVICE));
    }

    /**
     * Creates a helper only when none is open, so nested ensure calls share one helper.
     */
    void ensureRecordDao() {
        if (recordDao == null)
            recordDao = new TimeRecordDbHelper(this);
    }

    /**
     * Closes unless keepRecordDb is set; callers pair each ensure with a close.
     */
    void closeRecordDao() {
        if (!keepRecordDb && (recordDao != null)) {
            recordDao.close();
            recordDao = null;
        }
    }

    /**
     * The table name is fixed when the helper is created, so a close must come before a new id is
     * used here.
     */
    void ensureTrackDao(String id) {
        if (trackDao == null) {
            String dbTableName_tr = "tr_tbl_" + id;
            trackDao = new RecordDbHelper(MainActivity.this, dbTableName_tr);
        }
    }

    void closeTrackDao() {
        if (!keepTrackDb && (trackDao != null)) {
            trackDao.close();
            trackDao = null;
        }
    }

    void ensureFavoriteDao() {
        if (favoriteDao == null)
            favoriteDao = new TagDbHelper(this);
    }

    void closeFavoriteDao() {
        if (!keepFavoriteDb && (favoriteDao != null)) {
            favoriteDao.close();
            favoriteDao = null;
        }
    }

    /**
     * selectFavorite must be 1 to 9, the only state in which the alias bar is shown. Moving focus
     * to the root first takes it off the field.
     */
    public void saveAliasName() {
        llRoot.setFocusableInTouchMode(true);
        llRoot.requestFocus();
        String aliasName = etFavoriteAliasName.getText().toString();
        // Only the aliasName column is written.
        favoriteGroups.get(selectFavorite - 1).setAliasName(aliasName);
        ensureFavoriteDao();
        String[] colsFav = {"aliasName"};
        favoriteDao.updateTagGroup(colsFav,
                favoriteGroups.get(selectFavorite - 1));
        closeFavoriteDao();
    }

    void loadPreferences() {
        prefs = this.getSharedPreferences(
                "JK.FANTASY_TimeRecordMgr_V1.0.0.ini", Context.MODE_PRIVATE);
        selectFavorite = prefs.getInt("selectFavorite", 0);
        viewMode = prefs.getInt("viewMode", 1);
        useSystemVolume = prefs.getBoolean("useSystemVolume", true);
        soundEnable = prefs.getBoolean("soundEnable", true);
        soundStrength = prefs.getInt("soundStrength", 50);
        vibratorEnable = prefs.getBoolean("vibratorEnable", true);
        vibratorStrength = prefs.getInt("vibratorStrength", 50);
        colorInfo = prefs.getInt("colorInfo", 9);

        // Converts the stored percentages to steps: the default 50 with a music maximum of 15
        // gives 750 / 100 = 7 steps, and the vibrator default gives 50 * 10 / 100 = 5.
        soundStrength = soundStrength * maxSoundVolume / 100;
        vibratorStrength = vibratorStrength * maxVibratorLevel / 100;
    }

    void savePreferences() {
        // The reverse of loadPreferences, rounded up so that a round trip keeps the level: 7 of 15
        // is stored as 47, which loads as 7 again. The vibrator with a maximum of 10 stays at 50.
        int tempStrength = (soundStrength * 100 + maxSoundVolume - 1) / maxSoundVolume;
        int tempLevel = vibratorStrength * 100 / maxVibratorLevel;
        prefs = this.getSharedPreferences(
                "JK.FANTASY_TimeRecordMgr_V1.0.0.ini", Context.MODE_PRIVATE);
        // commit writes synchronously, so the values are stored before onPause or onDestroy
        // returns.
        prefs.edit()
                .putInt("selectFavorite", selectFavorite)
                .putInt("viewMode", viewMode)
                .putBoolean("useSystemVolume", useSystemVolume)
                .putBoolean("soundEnable", soundEnable)
                .putInt("soundStrength", tempStrength)
                .putBoolean("vibratorEnable", vibratorEnable)
                .putInt("vibratorStrength", tempLevel)
                .putInt("colorInfo", colorInfo)
                .commit();
    }

    void loadUsageCount() {
        String DATABASE_NAME = "JK.Fantasy_CEC_ForNotCamera.ini";
        prefs = this.getSharedPreferences(
                DATABASE_NAME, Context.MODE_PRIVATE);
        // Defaults to 1 when nothing is stored yet.
        appUsedCount = prefs.getInt("app_used_count", 1);
    }

    void saveUsageCount() {
        String DATABASE_NAME = "JK.Fantasy_CEC_ForNotCamera.ini";
        prefs = this.getSharedPreferences(
                DATABASE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Writes the count plus one so the next launch reads a higher number; appUsedCount itself
        // stays unchanged.
        editor.putInt("app_used_count", appUsedCount + 1);
        editor.commit();
    }

    void loadRatingFlags() {
        String DATABASE_NAME = "JK.Fantasy_PlayRating.ini";
        prefs = this.getSharedPreferences(
                DATABASE_NAME, Context.MODE_PRIVATE);
        playRatingFlag = prefs.getInt("play_rating_flag", 0);
        shareAppFlag = prefs.getInt("share_app_flag", 0);
    }
	
    void loadReloadFlag() {
		String DATABASE_NAME = "JK.Fantasy_ReloadDbBackup.ini";
        prefs = this.getSharedPreferences(
                DATABASE_NAME, Context.MODE_PRIVATE);
        // Defaults to false, so an absent value means no restore.
        needReloadBackup = prefs.getBoolean("m_is_need_reload_database_backup",
				false);
    }

    void saveReloadFlag() {
		String DATABASE_NAME = "JK.Fantasy_ReloadDbBackup.ini";
        prefs = this.getSharedPreferences(
                DATABASE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
        // onCreate saves false here after a restore, so the restore runs only once.
        editor.putBoolean("m_is_need_reload_database_backup",
				needReloadBackup);
		editor.commit();
    }

    /**
     * Scans the installed packages for either store package and sets marketInstalled only when one
     * is found; onCreate ignores the return value.
     */
    boolean checkMarketInstalled() {
        PackageManager packageManager = MainActivity.this.getApplication().getPackageManager();
        List<PackageInfo> packages = packageManager
                .getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
        for (PackageInfo packageInfo : packages) {
            if (packageInfo.packageName.equals("com.google.market")
                    || packageInfo.packageName.equals("com.android.vending")) {
                marketInstalled = true;
                return true;
            }
        }
        return false;
    }

    void registerRefreshReceiver() {
        // A local broadcast manager delivers only within the app's own process, here for the
        // RefreshUI action.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter("LOCAL_BROADCAST_ACTION_RefreshUI");
        broadcastManager.registerReceiver(refreshReceiver, filter);
    }

    void unregisterRefreshReceiver() {
        // broadcastManager is set only by registerRefreshReceiver, so this must come after it.
        broadcastManager.unregisterReceiver(refreshReceiver);
    }

    public void refreshList(boolean isFirst) {
        if (selectFavorite == 0)
            btnChoiceFavorite.setBackgroundResource(R.drawable.selector_btn_choice_all);
        else
            btnChoiceFavorite.setBackgroundResource(R.drawable.selector_btn_choice_favorite);

        // Both tables are read again on each call and the lists replaced, so any in-memory change
        // that was not saved is lost.
        ensureRecordDao();
        allRecords = recordDao.listRecords("listPos ASC");
        closeRecordDao();

        ensureFavoriteDao();
        favoriteGroups = favoriteDao.queryTagGroups("favIndex ASC");
        closeFavoriteDao();

        if (selectFavorite == 0) {
            llFavoriteBar.setVisibility(View.GONE);
            visibleRecords = allRecords;
        } else {
            favoriteRecords.clear();
            ArrayList<TagItem> tempTags = favoriteGroups.get(selectFavorite - 1).getTags();

            int needRefresh = 0;
            // Each tag id is matched to a record by comparing the id as text, and tag order, not
            // listPos, sets the group's row order. For example, tags 3 and 7 with record 7 deleted
            // give one row, and tag 7 is marked unselected.
            for (int i = 0; i < tempTags.size(); i++) {
                String id = tempTags.get(i).tagId;
                Boolean flag = false;
                for (int j = 0; j < allRecords.size(); j++) {
                    if (id.compareTo("" + allRecords.get(j).getId()) == 0) {
                        favoriteRecords.add(allRecords.get(j));
                        flag = true;
                        break;
                    }
                }
                if (!flag) {
                    tempTags.get(i).selected = false;
                    needRefresh = 1;
                }
            }

            // Unmatched tags are filtered out and the tag id column saved, so stale ids are
            // removed the first time the group is shown.
            if (needRefresh == 1) {
                TagGroup.filterSelectedTags(tempTags);
                favoriteGroups.get(selectFavorite - 1).setTags(tempTags);
                favoriteGroups.get(selectFavorite - 1).refreshTagIds(tempTags);
                ensureFavoriteDao();
                String[] colsFav = {"clv0IdTags"};
                favoriteDao.updateTagGroup(colsFav,
                        favoriteGroups.get(selectFavorite - 1));
                closeFavoriteDao();
            }

            llFavoriteBar.setVisibility(View.VISIBLE);
            tvFavoriteIndex.setText("" + selectFavorite);
            etFavoriteAliasName.setText(
                    favoriteGroups.get(selectFavorite - 1).getAliasName());
            visibleRecords = favoriteRecords;
        }

        // true creates and attaches a new adapter; false needs the adapter from an earlier true
        // call.
        if (isFirst) {
            recordAdapter = new RecordListAdapter(this, visibleRecords);
            listView.setAdapter(recordAdapter);
        } else {
            recordAdapter.setRecords(visibleRecords);
            recordAdapter.notifyDataSetChanged();
        }

        updateButtonVisibility();
        llRoot.setFocusableInTouchMode(true);
        llRoot.requestFocus();
    }

    public void updateButtonVisibility() {
        // Reordering needs two rows and the style choice needs one; INVISIBLE keeps their space in
        // the layout.
        if (visibleRecords.size() >= 2)
            btnChangeOrder.setVisibility(View.VISIBLE);
        else
            btnChangeOrder.setVisibility(View.INVISIBLE);

        if (visibleRecords.size() >= 1)
            btnListStyle.setVisibility(View.VISIBLE);
        else
            btnListStyle.setVisibility(View.INVISIBLE);
    }

    /**
     * Target of message 769.
     */
    public void requestFavoritePicker(int pos) {
        showFavoritePicker(pos);
    }

    public void showFavoritePicker(int pos) {
        final CharSequence[] items = new CharSequence[9];
        final boolean[] selected = new boolean[9];
        // Nine groups are listed, one for each favoriteGroups index from 0 to 8.
        for (int i = 0; i < items.length; i++) {
            items[i] = favoriteGroups.get(i).getFavIndex()
                    + "   [" + favoriteGroups.get(i).getAliasName() + "]";
        }
        String id = "" + visibleRecords.get(pos).getId();
        // A group starts checked when any of its tags holds the record's id.
        for (int i = 0; i < items.length; i++) {
            selected[i] = false;
            ArrayList<TagItem> tempTags = favoriteGroups.get(i).getTags();
            for (TagItem tag : tempTags) {
                if (tag.tagId.compareTo(id) == 0)
                    selected[i] = true;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(
                MainActivity.this, android.R.style.Theme_Dialog);
        builder.setTitle("(" + visibleRecords.get(pos).getName()
                + ") " + getString(R.string.popupmenu_add_to_favorite));
        // The dialog writes each toggle into the selected array, so the empty listener is enough
        // and OK reads selected.
        builder.setMultiChoiceItems(items, selected,
                new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which, boolean isChecked) {
                    }
                });

        // There is no cancel button and back cannot dismiss the dialog, so OK is the only way out.
        builder.setCancelable(false);
        builder.setPositiveButton(
                MainActivity.this.getResources().getString(R.string.OK),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        String chooseId = "" + visibleRecords.get(pos).getId();
                        ensureFavoriteDao();
                        // Only groups whose check changed are written: a new check adds the id as
                        // the first tag, and a cleared check removes it. With groups 1 and 3
                        // checked before and 3 and 4 after, group 1 loses the id, group 4 gains it
                        // and group 3 is left as it was.
                        for (int i = 0; i < items.length; i++) {
                            ArrayList<TagItem> tempTags = favoriteGroups.get(i).getTags();
                            Boolean isChooseIdExists = false;
                            TagItem existedTag = null;
                            for (TagItem tag : tempTags) {
                                if (tag.tagId.compareTo(chooseId) == 0) {
                                    isChooseIdExists = true;
                                    existedTag = tag;
                                    break;
                                }
                            }
                            if (selected[i] && (isChooseIdExists == false)) {
                                TagItem tag = new TagItem();
                                tag.tagId = new String(chooseId);
                                tag.selected = true;
                                tempTags.add(0, tag);
                                favoriteGroups.get(i).refreshTagIds(tempTags);
                                String[] colsFav = {"clv0IdTags"};
                                favoriteDao.updateTagGroup(colsFav, favoriteGroups.get(i));
                            } else if (!selected[i] && (isChooseIdExists == true)) {
                                tempTags.remove(existedTag);
                                favoriteGroups.get(i).refreshTagIds(tempTags);
                                String[] colsFav = {"clv0IdTags"};
                                favoriteDao.updateTagGroup(colsFav, favoriteGroups.get(i));
                            }
                        }
                        closeFavoriteDao();
                        // Reloads so the group view drops or shows the record at once.
                        refreshList(false);
                        dialog.dismiss();
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.show();
    }

    /**
     * Target of message 770.
     */
    public void requestDelete(int pos) {
        showDeleteDialog(pos);
    }

    public void showDeleteDialog(int pos) {
        final CharSequence[] items = new CharSequence[1];
        final boolean[] selected = new boolean[1];
        items[0] = getResources().getString(R.string.del_SingleChoice_alsoDeleteAllInfos);
        selected[0] = false;

        AlertDialog.Builder builder = new AlertDialog.Builder(
                MainActivity.this, android.R.style.Theme_Dialog);

        // All records: a plain message. Group view: a title plus one unticked checkbox that
        // extends the delete to the record itself.
        if (selectFavorite == 0)
            builder.setMessage("(" + visibleRecords.get(pos).getName() + ")   "
                    + getResources().getString(R.string.del_AllInfo_and_FavTag) + "?");
        else {
            builder.setTitle("(" + visibleRecords.get(pos).getName() + ")   "
                    + getResources().getString(R.string.del_FavTag) + "?");
            builder.setMultiChoiceItems(items, selected,
                    new DialogInterface.OnMultiChoiceClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        }
                    });
        }

        builder.setCancelable(false);
        builder.setPositiveButton(
                MainActivity.this.getResources().getString(R.string.YES),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Full delete: the id is removed from all nine groups, the records after
                        // it move up one listPos, then the record row is deleted. Deleting listPos
                        // 2 out of 0 to 4 turns 3 and 4 into 2 and 3.
                        if ((selectFavorite == 0) || selected[0]) {
                            String chooseId = "" + visibleRecords.get(pos).getId();
                            ensureFavoriteDao();

                            for (int i = 0; i < 9; i++) {
                                ArrayList<TagItem> tempTags = favoriteGroups.get(i).getTags();
                                Boolean isChooseIdExists = false;
                                TagItem existedTag = null;
                                for (TagItem tag : tempTags) {
                                    if (tag.tagId.compareTo(chooseId) == 0) {
                                        isChooseIdExists = true;
                                        existedTag = tag;
                                        break;
                                    }
                                }
                                if (isChooseIdExists == true) {
                                    tempTags.remove(existedTag);
                                    favoriteGroups.get(i).refreshTagIds(tempTags);
                                    String[] colsFav = {"clv0IdTags"};
                                    favoriteDao.updateTagGroup(colsFav, favoriteGroups.get(i));
                                }
                            }
                            closeFavoriteDao();

                            Timer record_mark = visibleRecords.get(pos);
                            ensureRecordDao();
                            int posInlist = record_mark.getListPos();
                            for (int i = 0; i < allRecords.size(); i++) {
                                // The identity check works because visibleRecords holds the same
                                // objects as allRecords.
                                if (allRecords.get(i) == record_mark)
                                    continue;
                                int posTemp = allRecords.get(i).getListPos();
                                if (posTemp > posInlist) {
                                    allRecords.get(i).setListPos(posTemp - 1);
                                    String[] colsRec6 = {"listPos"};
                                    recordDao.updateRecord(colsRec6, allRecords.get(i));
                                }
                            }
                            recordDao.deleteRecord("" + record_mark.getId());
                            closeRecordDao();

                        } else {
                            // Otherwise only the tag in the shown group is removed, and the record
                            // stays.
                            String chooseId = "" + visibleRecords.get(pos).getId();
                            ensureFavoriteDao();
                            ArrayList<TagItem> tempTags = favoriteGroups.get(selectFavorite - 1).getTags();
                            Boolean isChooseIdExists = false;
                            TagItem existedTag = null;
                            for (TagItem tag : tempTags) {
                                if (tag.tagId.compareTo(chooseId) == 0) {
                                    isChooseIdExists = true;
                                    existedTag = tag;
                                    break;
                                }
                            }
                            if (isChooseIdExists == true) {
                                tempTags.remove(existedTag);
                                favoriteGroups.get(selectFavorite - 1).refreshTagIds(tempTags);
                                String[] colsFav = {"clv0IdTags"};
                                favoriteDao.updateTagGroup(colsFav,
                                        favoriteGroups.get(selectFavorite - 1));
                            }
                            closeFavoriteDao();
                        }

                        // Reloads both tables so the list matches the stored state.
                        refreshList(false);
                        dialog.dismiss();
                    }
                });

        builder.setNegativeButton(
                MainActivity.this.getResources().getString(R.string.NO),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert = builder.create();
        alert.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        alert.show();
    }

    /**
     * Target of message 768.
     */
    public void requestMoveToTop(int pos) {
        moveToTop(pos);
    }

    public void moveToTop(int pos) {
        // All records: each row above pos moves down one, the row gets 0, and the in-memory list
        // is reordered without a reload. For pos 2 with listPos 0, 1 and 2, the values become 1, 2
        // and 0, and the list reads c, a, b.
        if (selectFavorite == 0) {
            ensureRecordDao();
            for (int i = 0; i < pos; i++) {
                Timer rec = visibleRecords.get(i);
                rec.setListPos(rec.getListPos() + 1);
                String[] colsRec5 = {"listPos"};
                recordDao.updateRecord(colsRec5, rec);
            }
            Timer rec = visibleRecords.get(pos);
            rec.setListPos(0);
            String[] colsRec7 = {"listPos"};
            recordDao.updateRecord(colsRec7, rec);
            closeRecordDao();
            rec = visibleRecords.remove(pos);
            visibleRecords.add(0, rec);
            recordAdapter.notifyDataSetChanged();
        } else {
            // Group view: the tag at pos moves to the front, then the group is saved and reloaded;
            // no record's listPos changes.
            TagGroup favorite = favoriteGroups.get(selectFavorite - 1);
            ArrayList<TagItem> tempTags = favorite.getTags();
            TagItem tag = tempTags.remove(pos);
            tempTags.add(0, tag);
            favorite.refreshTagIds(tempTags);
            ensureFavoriteDao();
            String[] colsFav = {"clv0IdTags"};
            favoriteDao.updateTagGroup(colsFav, favorite);
            closeFavoriteDao();
            refreshList(false);
        }
    }

    public Boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager)
                getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeInfo = manager.getActiveNetworkInfo();
        // True only for an active network that reports both connected and available.
        if ((activeInfo != null) && activeInfo.isConnected() && activeInfo.isAvailable())
            return true;
        return false;
    }

    /**
     * A one-button message on a transparent window background, like the other dialogs here.
     */
    void showMessage(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                MainActivity.this, android.R.style.Theme_Dialog);
        builder.setMessage(message);
        builder.setNeutralButton("OK", null);
        AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.show();
    }

    /**
     * strength runs from 0 to 1 and duration is in ms; the distance from 0.5 sets the pulse
     * length. In Android's pattern the first entry is an off time, so below 0.5 the long entries
     * are pauses, and from 0.5 up they are buzzes. With duration 100: strength 0.8 gives rate 0.6,
     * vibTime 60, count 3 and the pattern [1, 60, 1]; 1.0 gives [0, 100]; 0 gives [100, 0], with
     * no buzz; 0.5 gives one hundred entries of 1 ms.
     */
    public long[] computeVibrationPattern(float strength, long duration) {
        float rate = Math.abs(strength - 0.5f) * 2f;
        long vibTime = (long) (rate * (duration - 1)) + 1;
        long silTime = (rate == 1.0f) ? (0) : (1);
        int count = (int) ((float) duration / (float) (vibTime + silTime) * 2f);
        long[] pattern = new long[count];
        for (int i = 0; i < pattern.length; i++) {
            if (strength < 0.5f)
                pattern[i] = (i % 2 == 0) ? (vibTime) : (silTime);
            else
                pattern[i] = (i % 2 == 0) ? (silTime) : (vibTime);
        }
        return pattern;
    }

    /**
     * Indexes 0 to 15 pick their own drawable and any other value falls back to colour 0; the
     * annotation silences lint for the newer branch.
     */
    @SuppressLint("NewApi")
    void setRowBackground(int colorInfo, Button btnNew) {
        // setBackground needs API 16
        if (sdkVersion < Build.VERSION_CODES.JELLY_BEAN) {
            switch (colorInfo) {
                case 0:
                    btnNew.setBackgroundDrawable(this.getResources()
                            .getDrawable(R.drawable.clv0_slt_row_bg_0));
                    break;
                case 1:
                    btnNew.setBackgroundDrawable(this.getResources()
                            .getDrawable(R.drawable.clv0_slt_row_bg_1));
                    break;
                case 2:
                    btnNew.setBackgroundDrawable(this.getResources()
                            .getDrawable(R.drawable.clv0_slt_row_bg_2));
                    break;
                case 3:
                    btnNew.setBackgroundDrawable(this.getResources()
                            .getDrawable(R.drawable.clv0_slt_row_bg_3));
                    break;
                case 4:
                    btnNew.setBackgroundDrawable(this.getResources()
                            .getDrawable(R.drawable.clv0_slt_row_bg_4));
                    break;
                case 5:
                    btnNew.setBackgroundDrawable(this.getResources()
                            .getDrawable(R.drawable.clv0_slt_row_bg_5));
                    break;
                case 6:
                    btnNew.setBackgroundDrawable(this.getResources()
                            .getDrawable(R.drawable.clv0_slt_row_bg_6));
                    break;
                case 7:
                    btnNew.setBackgroundDrawable(this.getResources()
                            .getDrawable(R.drawable.clv0_slt_row_bg_7));
                    break;
                case 8:
                    btnNew.setBackgroundDrawable(this.getResources()
                            .getDrawable(R.drawable.clv0_slt_row_bg_8));
                    break;
                case 9:
                    btnNew.setBackgroundDrawable(this.getResources()
                            .getDrawable(R.drawable.clv0_slt_row_bg_9));
                    break;
                case 10:
                    btnNew.setBackgroundDrawable(this.getResources()
                            .getDrawable(R.drawable.clv0_slt_row_bg_10));
                    break;
                case 11:
                    btnNew.setBackgroundDrawable(this.getResources()
                            .getDrawable(R.drawable.clv0_slt_row_bg_11));
                    break;
                case 12:
                    btnNew.setBackgroundDrawable(this.getResources()
                            .getDrawable(R.drawable.clv0_slt_row_bg_12));
                    break;
                case 13:
                    btnNew.setBackgroundDrawable(this.getResources()
                            .getDrawable(R.drawable.clv0_slt_row_bg_13));
                    break;
                case 14:
                    btnNew.setBackgroundDrawable(this.getResources()
                            .getDrawable(R.drawable.clv0_slt_row_bg_14));
                    break;
                case 15:
                    btnNew.setBackgroundDrawable(this.getResources()
                            .getDrawable(R.drawable.clv0_slt_row_bg_15));
                    break;
                default:
                    btnNew.setBackgroundDrawable(this.getResources()
                            .getDrawable(R.drawable.clv0_slt_row_bg_0));
                    break;
            }
        } else {
            switch (colorInfo) {
                case 0:
                    btnNew.setBackground(this.getResources()
                            .getDrawable(R.drawable.clv0_slt_row_bg_0));
                    break;
                case 1:
                    btnNew.setBackground(this.getResources()
                            .getDrawable(R.drawable.clv0_slt_row_bg_1));
                    break;
                case 2:
                    btnNew.setBackground(this.getResources()
                            .getDrawable(R.drawable.clv0_slt_row_bg_2));
                    break;
                case 3:
                    btnNew.setBackground(this.getResources()
                            .getDrawable(R.drawable.clv0_slt_row_bg_3));
                    break;
                case 4:
                    btnNew.setBackground(this.getResources()
                            .getDrawable(R.drawable.clv0_slt_row_bg_4));
                    break;
                case 5:
                    btnNew.setBackground(this.getResources()
                            .getDrawable(R.drawable.clv0_slt_row_bg_5));
                    break;
                case 6:
                    btnNew.setBackground(this.getResources()
                            .getDrawable(R.drawable.clv0_slt_row_bg_6));
                    break;
                case 7:
                    btnNew.setBackground(this.getResources()
                            .getDrawable(R.drawable.clv0_slt_row_bg_7));
                    break;
                case 8:
                    btnNew.setBackground(this.getResources()
                            .getDrawable(R.drawable.clv0_slt_row_bg_8));
                    break;
                case 9:
                    btnNew.setBackground(this.getResources()
                            .getDrawable(R.drawable.clv0_slt_row_bg_9));
                    break;
                case 10:
                    btnNew.setBackground(this.getResources()
                            .getDrawable(R.drawable.clv0_slt_row_bg_10));
                    break;
                case 11:
                    btnNew.setBackground(this.getResources()
                            .getDrawable(R.drawable.clv0_slt_row_bg_11));
                    break;
                case 12:
                    btnNew.setBackground(this.getResources()
                            .getDrawable(R.drawable.clv0_slt_row_bg_12));
                    break;
                case 13:
                    btnNew.setBackground(this.getResources()
                            .getDrawable(R.drawable.clv0_slt_row_bg_13));
                    break;
                case 14:
                    btnNew.setBackground(this.getResources()
                            .getDrawable(R.drawable.clv0_slt_row_bg_14));
                    break;
                case 15:
                    btnNew.setBackground(this.getResources()
                            .getDrawable(R.drawable.clv0_slt_row_bg_15));
                    break;
                default:
                    btnNew.setBackground(this.getResources()
                            .getDrawable(R.drawable.clv0_slt_row_bg_0));
                    break;
            }
        }
    }

    /**
     * The original music volume is saved only on the first change since the last restore: with the
     * level at 10, the app sets 5 and then 12, and restoreVolume returns to 10. Without an
     * AudioManager nothing happens.
     */
    void setStreamVolumeSafely(int streamType, int index, int flags) {
        AudioManager audioManager = getAudioManager();
        if (!volumeChanged && (audioManager != null)) {
            savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }

        if (audioManager != null) {
            audioManager.setStreamVolume(streamType, index, flags);
            volumeChanged = true;
        }
    }

    /**
     * Does nothing unless a restore is pending, and clears the flag so that the next change saves
     * a fresh level.
     */
    void restoreVolume() {
        if (!volumeChanged)
            return;
        AudioManager audioManager = getAudioManager();
        if (audioManager != null) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
            volumeChanged = false;
        }
    }

    void stopRefreshing() {
        // The tick stops first, then preferences are saved, and the user's music volume comes back
        // last.
        refreshHandler.removeCallbacks(refreshRunnable);
        savePreferences();
        restoreVolume();
    }

    void startRefreshing() {
        // Show a due interstitial once a record was added
        if (recordAdded) {
            adController.showInterstitialIfDue();
            recordAdded = false;
        }

        // Preferences reload before the volume is applied, so soundStrength is in steps of the
        // current maximum.
        loadPreferences();
        if (!useSystemVolume)
            setStreamVolumeSafely(AudioManager.STREAM_MUSIC, soundStrength, 0);

        // Always rebuilds the adapter, so a refresh broadcast replaces it too.
        this.refreshList(true);
        refreshHandler.postDelayed(refreshRunnable, 1000);
    }

    //====>> Save App States.
    @Override
    protected void onActivityResult
            (int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 103 is the purchase screen's request code; a pending purchase marks the license valid
        // before the purchases are queried again.
        if (requestCode == 103) {
            if (purchaseManager.pendingPurchase)
                purchaseManager.licenseValid = true;
            purchaseManager.queryPurchases();
        }
    }

}
/*<<<===============================================================*
 *                         End of file                             *
 *================================================================>>>*/
