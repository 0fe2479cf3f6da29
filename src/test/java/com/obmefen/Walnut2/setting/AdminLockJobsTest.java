package com.obmefen.Walnut2.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obmefen.Walnut2.R;
import com.obmefen.Walnut2.TestSupport;
import com.obmefen.Walnut2.model.LocalKeyDAO;
import com.obmefen.Walnut2.model.LocalKeyModel;
import com.obmefen.Walnut2.stubs.LockStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;

/** The admin jobs from the main screen's tiles and GeilMore, against the lock stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AdminLockJobsTest {
    private LockStandIn lock;
    private Activity main;

    @Before
    public void setUp() throws Exception {
        // Clears static state from earlier tests before the key is saved and the main screen is
        // built.
        TestSupport.resetStatics();
        lock = new LockStandIn();
        LocalKeyModel key = lock.issuePhoneKey("Anna");
        key.setIsPreparationeKey(1); // the lock's pairing flag, as pairing stores it
        key.setPassWord(LockStandIn.DEFAULT_PASSWORD); // remembered at the admin gate
        // With the password remembered, the tiles open their screens directly; the last test shows
        // that once this is cleared they open GeilManagerPassword first.
        key.setIsRemeberPsw(1);
        // Saved before mainScreen() so the main screen loads this key.
        LocalKeyDAO.save(key);
        main = TestSupport.mainScreen();
    }

    @After
    public void tearDown() {
        TestSupport.resetStatics();
    }

    /** Taps a view of the screen and starts the screen it opens. */
    private static Activity tap(Activity screen, int id) throws Exception {
        // The click only asks for a new activity; follow() returns the activity that the click
        // started.
        screen.findViewById(id).performClick();
        return TestSupport.follow(screen, 0);
    }

    /** The lock comes near and answers; the screen handles the result. */
    private void lockAnswers() {
        // answer() returns false when the app sent the lock nothing, which the refused-entries
        // test relies on.
        assertTrue(lock.answer());
        // Runs the work the reply posted to the main thread, so the screen's state can be checked
        // straight after.
        ShadowLooper.idleMainLooper();
    }

    private static int image(View view) {
        // Compares backgrounds by the resource ID they were inflated from, not by drawable
        // instances.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    @Test
    public void forbidAndAllowPairing() throws Exception {
        Activity screen = tap(main, R.id.Ban_with_key);
        View toggle = screen.findViewById(R.id.allowpairkey_imagebutton);
        // Starts open because setUp stored the pairing flag as 1.
        assertEquals(R.drawable.open_btn, image(toggle));

        // The first tap forbids pairing: the lock's flag goes false, the stored flag becomes 0,
        // and the icon and toast change to match.
        toggle.performClick();
        lockAnswers();
        assertFalse(lock.pairingAllowed);
        assertEquals(0, LocalKeyDAO.getAll().get(0).getIsPreparationeKey());
        assertEquals(R.drawable.close_btn, image(toggle));
        assertEquals(screen.getString(R.string.GeilAllowPairKey_4), ShadowToast.getTextOfLatestToast());

        // A second tap sets the lock, the stored flag and the icon back to allowed.
        toggle.performClick();
        lockAnswers();
        assertTrue(lock.pairingAllowed);
        assertEquals(1, LocalKeyDAO.getAll().get(0).getIsPreparationeKey());
        assertEquals(R.drawable.open_btn, image(toggle));
    }

    @Test
    public void pairingSwitchErrorsShowTheirMessage() throws Exception {
        Activity screen = tap(main, R.id.Ban_with_key);
        // Bluetooth is switched off after the screen opens, so the tap cannot reach the lock and
        // no answer is awaited.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);

        screen.findViewById(R.id.allowpairkey_imagebutton).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(screen.getString(R.string.bluetooth_unavailable_error), ShadowToast.getTextOfLatestToast());
        // The stored flag keeps its setUp value of 1 when the request fails.
        assertEquals(1, LocalKeyDAO.getAll().get(0).getIsPreparationeKey());
    }

    @Test
    public void checkBattery() throws Exception {
        // A level of 47 must give the battery_fourty image and the "good" text.
        lock.battery = 47;
        Activity screen = tap(main, R.id.Check_battery);
        lockAnswers();

        assertEquals("47", text(screen, R.id.battery_textview_Id));
        assertEquals(R.drawable.battery_fourty, image(screen.findViewById(R.id.battery_imageview_layout)));
        assertEquals(screen.getString(R.string.battery_currentstate_good), text(screen, R.id.battery_text_view));
    }

    @Test
    public void batteryLevelPicksImageAndText() throws Exception {
        Activity screen = tap(main, R.id.Check_battery);
        // Each row is {level, expected drawable, expected text}; 29 already counts as bad, while
        // 47 above counted as good.
        int[][] cases = {{100, R.drawable.battery_full, R.string.battery_currentstate_good},
                {29, R.drawable.battery_twenty, R.string.battery_currentstate_bad},
                {19, R.drawable.battery_ten, R.string.battery_currentstate_bad}};
        // Answers the query sent when the screen opened, so each refresh in the loop gets its own
        // answer.
        lockAnswers();
        for (int[] c : cases) {
            lock.battery = c[0];
            // Refresh sends a new battery query that reads the level just set.
            screen.findViewById(R.id.refreshId).performClick();
            lockAnswers();
            assertEquals(String.valueOf(c[0]), text(screen, R.id.battery_textview_Id));
            assertEquals(c[1], image(screen.findViewById(R.id.battery_imageview_layout)));
            assertEquals(screen.getString(c[2]), text(screen, R.id.battery_text_view));
        }
    }

    @Test
    public void unlockHistory() throws Exception {
        // Two records are placed in the lock's history before the screen asks for it.
        unlocked("Anna", "2024-03-05 08:15:00");
        unlocked("Ben", "2024-03-06 19:40:00");
        Activity screen = tap(main, R.id.Record_of_opendoor);
        lockAnswers();

        ListView list = screen.findViewById(R.id.historylistview);
        assertEquals(2, list.getAdapter().getCount());
        // Row 1 is Ben's record, so the rows keep the order the records were added in.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Ben", text(row, R.id.history_item_keyname).trim()); // the record's 9-byte name field
        assertEquals("2024-03-06 19:40:00", text(row, R.id.history_item_time));
        assertEquals(screen.getString(R.string.GeilHistoryAdapter_2), text(row, R.id.history_cquiesece_keyname));
        // The stored key takes its unlock date from Ben's record, the later one, written as
        // month/day and hour:minute.
        assertEquals("03/06 19:40", LocalKeyDAO.getAll().get(0).getUnlockDate());
    }

    @Test
    public void emptyUnlockHistorySaysSo() throws Exception {
        Activity screen = tap(main, R.id.Record_of_opendoor);
        lockAnswers();

        // An empty history shows a toast instead of rows, and the key's unlock date stays null.
        assertTrue(ShadowToast.showedToast(screen.getString(R.string.Record_of_opendoor)));
        assertEquals(0, ((ListView) screen.findViewById(R.id.historylistview)).getCount());
        assertNull(LocalKeyDAO.getAll().get(0).getUnlockDate());
    }

    @Test
    public void changeAdminPassword() throws Exception {
        // Reached through More, then the admin-password row.
        Activity screen = tap(tap(main, R.id.More), R.id.update_manangepassword_layout);
        enter(screen, "123456", "654321", "654321");
        lockAnswers();

        assertEquals("654321", lock.adminPassword);
        assertEquals(screen.getString(R.string.GeilUpdatePassword_1), ShadowToast.getTextOfLatestToast());
        // After a change the remembered password is cleared from the stored key.
        assertNull(LocalKeyDAO.getAll().get(0).getPassWord());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void wrongOldAdminPasswordIsRefused() throws Exception {
        Activity screen = tap(tap(main, R.id.More), R.id.update_manangepassword_layout);
        enter(screen, "111111", "654321", "654321");
        lockAnswers();

        // The lock refuses a wrong old password, so its password is unchanged.
        assertEquals(LockStandIn.DEFAULT_PASSWORD, lock.adminPassword);
        assertEquals(screen.getString(R.string.GeilUpdatePassword_2), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void adminPasswordEntriesMustBeSixCharactersAndEqual() throws Exception {
        Activity screen = tap(tap(main, R.id.More), R.id.update_manangepassword_layout);
        // Each bad entry is refused before anything is sent: here the old password is one
        // character short.
        enter(screen, "12345", "654321", "654321");
        assertEquals(screen.getString(R.string.password_need_1), ShadowToast.getTextOfLatestToast());
        // A seven-character new password is refused with password_need_.
        enter(screen, "123456", "6543210", "6543210");
        assertEquals(screen.getString(R.string.password_need_), ShadowToast.getTextOfLatestToast());
        // The third case expects the same text as the second, so the leftover toast is cleared
        // first; otherwise that toast alone would satisfy the check.
        ShadowToast.reset();
        enter(screen, "123456", "654321", "654322");
        assertEquals(screen.getString(R.string.password_need_), ShadowToast.getTextOfLatestToast());
        // None of the three entries reached the lock.
        assertFalse(lock.answer());
    }

    @Test
    public void forgetRememberedAdminPassword() throws Exception {
        GeilBlueToothLockKey.localKey.setIsRemeberPsw(0); // not yet remembered: the gate remembers it
        Activity gate = tap(main, R.id.keys_list);
        AdminKeysJobsTest.typeAdminPassword(gate, LockStandIn.DEFAULT_PASSWORD, true);
        lockAnswers();
        // Once the lock accepts the password, the gate moves on to KeyListActivity.
        assertEquals(KeyListActivity.class, TestSupport.follow(gate, 0).getClass());

        Activity more = tap(main, R.id.More);
        more.findViewById(R.id.setting_clear_password_layout).performClick();
        // The clear-password row opens a popup, and its delete button does the forgetting.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.deletekeypassword).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(more.getString(R.string.GeilMore_1), ShadowToast.getTextOfLatestToast());
        LocalKeyModel stored = LocalKeyDAO.getAll().get(0);
        assertEquals(0, stored.getIsRemeberPsw());
        assertNull(stored.getPassWord());
        // With nothing remembered any more, the clear row is no longer clickable.
        assertFalse(more.findViewById(R.id.setting_clear_password_layout).isClickable());

        more.findViewById(R.id.more_backId).performClick();
        // Without a remembered password, a tile now opens the GeilManagerPassword gate.
        assertEquals(GeilManagerPassword.class, tap(main, R.id.Record_of_opendoor).getClass());
    }

    /** One unlock in the lock's history, at a local time. */
    private void unlocked(String name, String time) throws Exception {
        // Both times are parsed in the same default zone, so the difference is in wall-clock
        // seconds, and the history screen shows the same text back.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        LockStandIn.Unlock u = new LockStandIn.Unlock();
        u.type = 2;
        u.name = name;
        // Seconds since 2000-01-01 00:00:00; for example, "2000-01-01 00:01:00" gives (60000 - 0)
        // / 1000 = 60.
        u.time = (f.parse(time).getTime() - f.parse("2000-01-01 00:00:00").getTime()) / 1000;
        lock.history.add(u);
    }

    /**
     * Fills the three password fields and submits; the looper is not idled, so validation toasts
     * can be checked directly.
     */
    private static void enter(Activity screen, String old, String first, String second) {
        ((EditText) screen.findViewById(R.id.oldmanagerpassword)).setText(old);
        ((EditText) screen.findViewById(R.id.newmanagerpassword)).setText(first);
        ((EditText) screen.findViewById(R.id.newmanagerpassword_two)).setText(second);
        screen.findViewById(R.id.commit_newpassword).performClick();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
