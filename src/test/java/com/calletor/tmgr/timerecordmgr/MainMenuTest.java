/*
 * Drives MainActivity under Robolectric to check its app-icon popup menu, its purchase flow and ad
 * banner, the rating and share prompts shown on Back at certain launch counts, the restore of a
 * pending database backup at start, and its handling of volume keys. The helpers open the activity
 * and drain the main looper, fetch the popup built by the icon button, and call a menu item's
 * click listener directly. Each test first seeds state through shared preference files, the
 * package manager, the connectivity shadow or StoreOwnership, and only then calls open, so the
 * activity sees that state when it starts. tearDown clears the owned flag so a purchase made in
 * one test does not carry into the next.
 */
package com.calletor.tmgr.timerecordmgr;

import static com.calletor.tmgr.timerecordmgr.History0ActivityTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;
import java.util.ArrayList;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import standin.billing.StoreOwnership;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    /**
     * This is the application context behind the preference files, the package manager and the
     * system services that the activity itself reads.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private MainActivity main;

    @After
    public void tearDown() {
        // Ownership is static, process-wide state, so it is cleared after every test; otherwise a
        // later test would start with the upgrade already owned.
        StoreOwnership.setOwned("inapp_professional", false);
    }

    /** A market app installed, as the host provides. */
    private void installMarket() {
        // Registers a package under the market app's package name, so the activity's check for an
        // installed market finds one.
        PackageInfo market = new PackageInfo();
        market.packageName = "com.android.vending";
        shadowOf(context.getPackageManager()).installPackage(market);
    }

    private SharedPreferences prefs(String file) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    private MainActivity open() {
        // setup runs create, start and resume, and idle then runs whatever the activity posted to
        // the main looper. The field is replaced on every call, so the helpers below act on the
        // newest activity.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    private PopupMenu appMenu() {
        main.findViewById(R.id.btn_app_icon).performClick();
        // Each click on the icon builds a new popup, so the latest popup is the one just shown.
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    private void choose(int itemId) {
        PopupMenu menu = appMenu();
        // Calls the menu listener directly instead of clicking a displayed item, then idles so
        // that any dialog or started activity is in place before the asserts.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(itemId));
        idle();
    }

    @Test
    public void appMenuItems() {
        open();
        // With no market app installed, the category item is hidden and the app's own page opens
        // as a web address.
        assertFalse(appMenu().getMenu().findItem(R.id.menu_my_app_category).isVisible());

        choose(R.id.menu_about);
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        choose(R.id.menu_goto_this_app_web);
        assertEquals("https://play.google.com/store/apps/details?id=com.example.tmgr.timerecordmgr",
                shadowOf(main).getNextStartedActivity().getDataString());
        choose(R.id.menu_database_out_in);
        assertEquals(DbInOutActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // After the market is installed, a fresh activity shows the category item, and both the
        // category link and the app link use the market scheme.
        installMarket();
        open();
        assertTrue(appMenu().getMenu().findItem(R.id.menu_my_app_category).isVisible());
        choose(R.id.menu_my_app_category);
        Intent category = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, category.getAction());
        assertTrue(category.getDataString().startsWith("market://search?q=pub:"));
        choose(R.id.menu_goto_this_app_web);
        assertEquals("market://details?id=com.example.tmgr.timerecordmgr", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void purchaseNeedsNetwork() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no connection, so choosing purchase must show a message
        // dialog and must not start any activity.
        shadowOf(cm).setActiveNetworkInfo(null);
        open();
        choose(R.id.menu_purchase);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(context.getString(R.string.purchase_networkNeedEnable),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void purchaseStateBannerAndRequeryOnReturn() {
        open();
        View banner = main.findViewById(R.id.layout_ad);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // With nothing owned at start, the banner is visible, licenseValid is false and the
        // purchase item is offered.
        assertFalse(main.purchaseManager.licenseValid);
        assertTrue(appMenu().getMenu().findItem(R.id.menu_purchase).isVisible());

        choose(R.id.menu_purchase);
        ShadowActivity.IntentForResult buy = shadowOf(main).getNextStartedActivityForResult();
        // receiveResult below routes the result back through this started intent and its request
        // code.
        assertEquals(103, buy.requestCode);
        assertEquals(PurchaseActivity.class.getName(), buy.intent.getComponent().getClassName());

        // bought in the store meanwhile (the store stand-in set to paid by test code)
        StoreOwnership.setOwned("inapp_professional", true);
        // Even a canceled result makes the activity query ownership again. Because the store now
        // reports the upgrade as owned, the state becomes owned, the license is valid, the banner
        // is hidden and the purchase item is removed.
        shadowOf(main).receiveResult(buy.intent, Activity.RESULT_CANCELED, null);
        assertEquals(BillingManager.STATE_OWNED, main.purchaseManager.state);
        assertTrue(main.purchaseManager.licenseValid);
        assertEquals(View.GONE, banner.getVisibility());
        assertFalse(appMenu().getMenu().findItem(R.id.menu_purchase).isVisible());
    }

    @Test
    public void ownedUpgradeHidesBannerAtStart() {
        // The upgrade is owned before the activity starts, so the first query already hides the
        // banner and the purchase item.
        StoreOwnership.setOwned("inapp_professional", true);
        open();
        assertEquals(View.GONE, main.findViewById(R.id.layout_ad).getVisibility());
        assertFalse(appMenu().getMenu().findItem(R.id.menu_purchase).isVisible());
    }

    /** Starts the app at the given launch number and presses Back; returns the prompt started, if any. */
    private Intent backAtLaunch(int launch) {
        // commit writes synchronously, so the activity reads this launch count as it starts, and
        // the count decides whether Back starts a prompt.
        prefs("JK.Fantasy_CEC_ForNotCamera.ini").edit().putInt("app_used_count", launch).commit();
        open().onBackPressed();
        // Back finishes the activity in every case; a prompt, if there is one, is the next started
        // activity.
        assertTrue(main.isFinishing());
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void ratingPromptEveryFifthLaunchUntilRated() {
        installMarket();
        // Launch 4 gives no prompt, while launch 5 gives the rating prompt because the rating flag
        // is still unset.
        assertNull(backAtLaunch(4));
        Intent prompt = backAtLaunch(5);
        assertEquals(PlayRatingActivity.class.getName(), prompt.getComponent().getClassName());

        PlayRatingActivity rating = Robolectric.buildActivity(PlayRatingActivity.class, prompt).setup().get();
        rating.findViewById(R.id.btn_cancel).performClick();
        // Cancel leaves the rating flag at 0, so launch 10 prompts again.
        assertEquals(0, prefs("JK.Fantasy_PlayRating.ini").getInt("play_rating_flag", 0));
        prompt = backAtLaunch(10);
        assertEquals(PlayRatingActivity.class.getName(), prompt.getComponent().getClassName());

        rating = Robolectric.buildActivity(PlayRatingActivity.class, prompt).setup().get();
        rating.findViewById(R.id.btn_ok).performClick();
        assertEquals("market://details?id=com.example.tmgr.timerecordmgr", shadowOf(rating).getNextStartedActivity().getDataString());
        assertTrue(rating.isFinishing());
        // Accepting opens the market page, finishes the prompt and sets the flag to 1, and after
        // that launch 15 gets no prompt.
        assertEquals(1, prefs("JK.Fantasy_PlayRating.ini").getInt("play_rating_flag", 0));
        assertNull(backAtLaunch(15));
    }

    @Test
    public void sharePromptEveryTwentyFifthLaunchUntilShared() {
        installMarket();
        // With rating marked as done, launch 25 starts the share prompt instead of the rating
        // prompt.
        prefs("JK.Fantasy_PlayRating.ini").edit().putInt("play_rating_flag", 1).commit();
        Intent prompt = backAtLaunch(25);
        assertEquals(ShareAppActivity.class.getName(), prompt.getComponent().getClassName());
        ShareAppActivity share = Robolectric.buildActivity(ShareAppActivity.class, prompt).setup().get();
        share.findViewById(R.id.btn_ok).performClick();
        Intent chooser = shadowOf(share).getNextStartedActivity();
        // The chooser carries the actual send intent in its EXTRA_INTENT extra.
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains(": https://play.google.com/store/apps/details?id=com.example.tmgr.timerecordmgr"));
        // Sharing sets share_app_flag to 1, so launch 50 starts no prompt.
        assertEquals(1, prefs("JK.Fantasy_PlayRating.ini").getInt("share_app_flag", 0));
        assertNull(backAtLaunch(50));
    }

    @Test
    public void noPromptWithoutNetwork() {
        installMarket();
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Launch 5 would prompt if a network were present; without one, nothing is started.
        assertNull(backAtLaunch(5));
    }

    @Test
    public void pendingBackupIsRestoredAtStart() {
        TimeRecordDbHelper db = new TimeRecordDbHelper(context);
        db.insertRecord(DataLayerTest.timer("backed up", 0));
        // The backup holds only the first record. The second record is added after the backup, as
        // an import stopped partway would leave it.
        DbSyncManager.backupGroup(context, DbFileStore.StorageTarget.BACKUP);
        db.insertRecord(DataLayerTest.timer("half imported", 1));
        db.close();
        // This flag tells the activity to replace the database with the backup when it starts.
        prefs("JK.Fantasy_ReloadDbBackup.ini").edit().putBoolean("m_is_need_reload_database_backup", true).commit();

        open();
        ArrayList<String> names = new ArrayList<>();
        for (Timer r : new TimeRecordDbHelper(context).listRecords(null)) names.add(r.getName());
        // Only the backed-up record remains, the flag is cleared and the backup file is deleted,
        // so the restore happens only once.
        assertEquals("[backed up]", names.toString());
        assertFalse(prefs("JK.Fantasy_ReloadDbBackup.ini").getBoolean("m_is_need_reload_database_backup", true));
        assertFalse(DbSyncManager.existsTrDbAt(context, DbFileStore.StorageTarget.BACKUP));
    }

    @Test
    public void volumeKeysSwallowedOnlyWhileAppControlsVolume() {
        // With useSystemVolume false, the activity consumes volume keys and the music stream stays
        // at the same level. Setting the field to true lets the key pass on, so dispatchKeyEvent
        // returns false.
        prefs("JK.FANTASY_TimeRecordMgr_V1.0.0.ini").edit().putBoolean("useSystemVolume", false).commit();
        open();
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int level = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        assertTrue(main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(level, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        main.useSystemVolume = true;
        assertFalse(main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
    }
}
