package com.obmefen.Walnut2.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.SoundPool;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.TextView;

import com.obmefen.Walnut2.R;
import com.obmefen.Walnut2.TestSupport;
import com.obmefen.Walnut2.bluetoothle.BLEPeripheralManager;
import com.obmefen.Walnut2.model.LocalKeyDAO;
import com.obmefen.Walnut2.model.LocalKeyModel;
import com.obmefen.Walnut2.qrcode.CaptureActivityTest;
import com.obmefen.Walnut2.qrcode.core.CaptureActivity;
import com.obmefen.Walnut2.service.SmartUnlockService;
import com.obmefen.Walnut2.stubs.LockStandIn;
import com.obmefen.Walnut2.utils.CommonUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.TimeUnit;

/** The main screen's lock jobs against the lock stand-in, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenLockJobsTest {
    private LockStandIn lock;

    @Before
    public void setUp() {
        TestSupport.resetStatics();
        lock = new LockStandIn();
    }

    @After
    public void tearDown() {
        TestSupport.resetStatics();
    }

    private Activity mainScreenWith(LocalKeyModel key) throws Exception {
        // Saved first so the main screen builds its page for this key.
        LocalKeyDAO.save(key);
        return TestSupport.mainScreen();
    }

    /** Main screen + → GeilPairKey. */
    private Activity pairScreen() throws Exception {
        // The pair screen's scanner uses the camera, so the permission is granted up front.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Activity main = TestSupport.mainScreen();
        main.findViewById(R.id.main_pairkeyimagebtn).performClick();
        return TestSupport.follow(main, 0);
    }

    /** GeilPairKey's scan button → the scanner is shown the code → its result goes back to GeilPairKey. */
    private void scan(Activity pair, String qrText) throws Exception {
        pair.findViewById(R.id.btn_for_aqrcode).performClick();
        // The scan is started for a result; the same intent builds the scanner and later matches
        // the result back to it.
        Intent scan = shadowOf(pair).getNextStartedActivityForResult().intent;
        Activity scanner = CaptureActivityTest.scan(Robolectric.buildActivity(CaptureActivity.class, scan).setup().get(), qrText);
        // Hands back the result code and intent the scanner set, just as the system would when it
        // finished.
        shadowOf(pair).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
    }

    /** The lock comes near and answers; then the app's broadcasts are delivered. */
    private void lockAnswers() {
        assertTrue(lock.answer());
        ShadowLooper.idleMainLooper();
    }

    private static void confirm() {
        // Presses the positive button of the newest dialog, then runs the work that the press
        // posted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static boolean played(Object owner, int sound) {
        // Reads the owner's private "pool" field; this works for both the main screen and
        // SmartUnlockService.
        return shadowOf((SoundPool) ReflectionHelpers.getField(owner, "pool")).wasResourcePlayed(sound);
    }

    @Test
    public void pairsAPhoneKeyFromTheLocksQrCode() throws Exception {
        Activity pair = pairScreen();
        scan(pair, lock.qrText());

        lockAnswers(); // a new lock answers -107; a second later the app tries the default admin password
        // Moves the clock forward one second so the delayed follow-up is sent before the lock
        // answers again.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        lockAnswers();

        List<LocalKeyModel> stored = LocalKeyDAO.getAll();
        assertEquals(1, stored.size());
        // The stored key's ID must be one the lock issued during pairing.
        assertNotNull(lock.key(stored.get(0).getKeyId()));
        assertEquals(string(R.string.Pairing_success), ShadowToast.getTextOfLatestToast());
        Activity main = TestSupport.follow(pair, 0);
        // The title's "(1/1)" suffix shows the new key on the main screen.
        assertTrue(text(main, R.id.main_connectstate_tv).endsWith("(1/1)"));
    }

    @Test
    public void pairingWithALockThatHasAnAdminAsksForItsPassword() throws Exception {
        // A lock that has its own admin password makes pairing ask for it.
        lock.adminPassword = "246810";
        Activity pair = pairScreen();
        String qr = lock.qrText();

        // The same code is scanned twice: first with a wrong password, then with the right one.
        for (String typed : new String[]{"111111", "246810"}) {
            scan(pair, qr);
            lockAnswers(); // 18: the admin password dialog
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(string(R.string.Pairing_need_admin), shadowOf(dialog).getMessage().toString());
            ((EditText) dialog.findViewById(R.id.set_psw)).setText(typed);
            confirm();
            lockAnswers();
            // A wrong password gets GeilPairKey_4, and no key is stored.
            if (typed.equals("111111")) {
                assertEquals(string(R.string.GeilPairKey_4), ShadowToast.getTextOfLatestToast());
                assertTrue(LocalKeyDAO.getAll().isEmpty());
            }
        }
        // Only the right password stores a key, and only one.
        assertEquals(1, LocalKeyDAO.getAll().size());
    }

    @Test
    public void emptyAndDigitsOnlyCodesAreRefused() throws Exception {
        Activity pair = pairScreen();
        pair.findViewById(R.id.btn_for_aqrcode).performClick();
        Intent scan = shadowOf(pair).getNextStartedActivityForResult().intent;

        // An empty result gets GeilPairKey_5, and a code of digits only gets GeilPairKey_6.
        shadowOf(pair).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", ""));
        assertEquals(string(R.string.GeilPairKey_5), ShadowToast.getTextOfLatestToast());
        shadowOf(pair).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "20240517"));
        assertEquals(string(R.string.GeilPairKey_6), ShadowToast.getTextOfLatestToast());
        // The GATT server field is still null, so neither code started any Bluetooth work.
        assertNull(ReflectionHelpers.getField(BLEPeripheralManager.getInstance(), "mGattServer"));
    }

    @Test
    public void unlocksWithThePhonesOwnKeyAndShowsTheLocksStatus() throws Exception {
        // A battery of 64 and voice off make the lock's reply visibly differ from the screen's
        // defaults, such as the 100% shown before any contact.
        lock.battery = 64;
        lock.voice = false;
        Activity main = mainScreenWith(lock.issuePhoneKey("Anna"));
        assertEquals("100%", text(main, R.id.Check_battery_msg));

        main.findViewById(R.id.unlock).performClick();
        lockAnswers();

        assertEquals(1, lock.history.size());
        assertEquals(string(R.string.GeilBlueToothLockKey_2), ShadowToast.getTextOfLatestToast());
        assertTrue(played(main, R.raw.open_door_success));
        LocalKeyModel key = LocalKeyDAO.getAll().get(0);
        // The stored key takes its battery, key count and voice setting from the lock's reply to
        // the unlock.
        assertEquals(64, key.getBattery());
        assertEquals(1, key.getKeyListCount());
        assertEquals(0, key.getIsVoiceSwitch());
        assertEquals("64%", text(main, R.id.Check_battery_msg));
        assertTrue(text(main, R.id.keys_list_msg).contains("1"));
        assertEquals(string(R.string.key_version_code_1) + CommonUtil.fetchVersion(key.getCodeVer()),
                text(main, R.id.Mode_switch_msg));
        assertEquals(R.drawable.voice_switch_off, shadowOf(main.findViewById(R.id.Mode_switch).getBackground()).getCreatedFromResId());
    }

    @Test
    public void aRefusedUnlockShowsWhyTheKeyIsDisabledOrDeleted() throws Exception {
        LocalKeyModel key = lock.issuePhoneKey("Anna");
        Activity main = mainScreenWith(key);

        lock.key(key.getKeyId()).state = 1;
        main.findViewById(R.id.unlock).performClick();
        lockAnswers();
        assertEquals(string(R.string.key_be_disable),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // A key the lock has deleted gets a toast and the fail sound, and nothing is added to the
        // history.
        lock.key(key.getKeyId()).deleted = true;
        main.findViewById(R.id.unlock).performClick();
        lockAnswers();
        assertEquals(string(R.string.GeilBlueToothLockKey_5), ShadowToast.getTextOfLatestToast());
        assertTrue(played(main, R.raw.open_door_fail));
        assertTrue(lock.history.isEmpty());
    }

    @Test
    public void unlockingWithBluetoothOffAsksToSwitchItOn() throws Exception {
        Activity main = mainScreenWith(lock.issuePhoneKey("Anna"));
        // Switched off after the screen is built, so only the tap meets it.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);

        main.findViewById(R.id.unlock).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(string(R.string.bluetooth_unavailable_error), ShadowToast.getTextOfLatestToast());
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());

        // switched on, the next tap opens the door
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Accepting the enable request lets the next tap go through.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, null);
        main.findViewById(R.id.unlock).performClick();
        lockAnswers();
        assertEquals(1, lock.history.size());
    }

    /** A shared key as KSCloudKeySendSMS stores it; its dates in seconds since 2001-01-01 UTC, relative to now. */
    private LocalKeyModel sharedKey(int uses, long startFromNow, long endFromNow) {
        LocalKeyModel key = lock.issuePhoneKey("Guest");
        key.setIsShareKey(1);
        key.setuTimes(uses);
        // 978307200 is the Unix time of 2001-01-01 UTC, so a clock reading of 978310800000 ms
        // gives 3600.
        long now = System.currentTimeMillis() / 1000 - 978307200L;
        key.setStartDate(String.valueOf(now + startFromNow));
        key.setEndDate(String.valueOf(now + endFromNow));
        return key;
    }

    @Test
    public void unlocksWithASharedKeyAndCountsItsUsesDown() throws Exception {
        // Two uses left, valid from an hour ago until an hour from now.
        Activity main = mainScreenWith(sharedKey(2, -3600, 3600));

        main.findViewById(R.id.unlock_sharekey).performClick();
        // A shared key unlocks only after its confirm dialog.
        confirm();
        // The key image animates while the unlock is in progress, and the animation is cleared
        // once the lock answers.
        assertNotNull(main.findViewById(R.id.unlock_image_sharekey).getAnimation());
        lockAnswers();

        assertEquals(1, lock.history.size());
        // Each unlock with a shared key lowers its stored use count by one, here from 2 to 1.
        assertEquals(1, LocalKeyDAO.getAll().get(0).getuTimes());
        assertEquals(string(R.string.GeilBlueToothLockKey_2), ShadowToast.getTextOfLatestToast());
        assertNull(main.findViewById(R.id.unlock_image_sharekey).getAnimation());
    }

    /** Rotating the phone rebuilds the main screen, and with it the shared key's page from its saved state. */
    @Test
    public void theMainScreenOfASharedKeyIsRebuiltAfterARotation() throws Exception {
        LocalKeyDAO.save(sharedKey(2, -3600, 3600));
        // Bluetooth is switched on before the build, so the page is created as it would be on a
        // device.
        TestSupport.enableBluetooth(RuntimeEnvironment.getApplication());
        ActivityController<GeilBlueToothLockKey> main = Robolectric.buildActivity(GeilBlueToothLockKey.class).setup();
        main.recreate();
        // After recreate(), the screen starts GeilBlueToothLockKey again for the shared key.
        assertEquals(GeilBlueToothLockKey.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aSharedKeyThatHasExpiredOrHasNoUsesLeftIsRemoved() throws Exception {
        // The validity window ended an hour ago, so the confirmed unlock is refused as timed out
        // and the key is removed.
        Activity main = mainScreenWith(sharedKey(2, -7200, -3600));
        main.findViewById(R.id.unlock_sharekey).performClick();
        confirm();
        assertEquals(string(R.string.Share_key_timeout), ShadowToast.getTextOfLatestToast());
        assertTrue(LocalKeyDAO.getAll().isEmpty());

        // With zero uses left, the tap itself refuses, with no confirm dialog, and removes the
        // key.
        main = mainScreenWith(sharedKey(0, -3600, 3600));
        main.findViewById(R.id.unlock_sharekey).performClick();
        assertEquals(string(R.string.Share_key_timecount), ShadowToast.getTextOfLatestToast());
        assertTrue(LocalKeyDAO.getAll().isEmpty());
        // With no key left, the restarted main screen has no key pager.
        assertNull(TestSupport.follow(main, 0).findViewById(R.id.viewPager));
        assertTrue(lock.history.isEmpty());
    }

    @Test
    public void autoUnlockOpensTheLockOnceTheScreenIsOff() throws Exception {
        Activity main = mainScreenWith(lock.issuePhoneKey("Anna"));
        // Auto-unlock is turned on through a confirm dialog and stored as 1.
        main.findViewById(R.id.Intelligent_lock).performClick();
        confirm();
        assertEquals(1, LocalKeyDAO.getAll().get(0).getIsAutoUnlock());
        assertEquals(string(R.string.agent_door_open), text(main, R.id.Intelligent_lock_msg));

        // Screen off starts SmartUnlockService, which is then built from that same intent and run
        // so it can contact the lock.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(SmartUnlockService.class.getName(), started.getComponent().getClassName());
        SmartUnlockService service = Robolectric.buildService(SmartUnlockService.class, started).create().startCommand(0, 1).get();
        lockAnswers();

        assertEquals(1, lock.history.size());
        // The success sound comes from the service's own pool, not the screen's.
        assertTrue(played(service, R.raw.open_door_success));
    }

    /** BaseActivity's own receiver, on a screen that has none: screen off starts auto-unlock, unlocking the phone stops it. */
    @Test
    public void screenOffOnAnyScreenStartsAutoUnlockAndUnlockingThePhoneStopsIt() {
        LocalKeyModel key = lock.issuePhoneKey("Anna");
        key.setIsAutoUnlock(1);
        LocalKeyDAO.save(key);
        TestSupport.enableBluetooth(RuntimeEnvironment.getApplication());
        // GeilMore has no receiver of its own, so any reaction comes from BaseActivity.
        Robolectric.buildActivity(GeilMore.class).setup();
        ShadowLooper.idleMainLooper();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Takes that stop out of the way, so the later check sees only the stop caused by
        // ACTION_USER_PRESENT.
        app.getNextStoppedService(); // the screen in the foreground stops it on resume

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
        assertEquals(SmartUnlockService.class.getName(), app.getNextStartedService().getComponent().getClassName());
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        ShadowLooper.idleMainLooper();
        assertEquals(SmartUnlockService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void calibratesTheUnlockDistance() throws Exception {
        LocalKeyModel key = lock.issuePhoneKey("Anna");
        Activity main = mainScreenWith(key);
        // Before calibration the row shows msg1, and afterwards msg2.
        assertEquals(string(R.string.Distance_calibration_msg1), text(main, R.id.Distance_calibration_msg));

        main.findViewById(R.id.Distance_calibration).performClick();
        confirm();
        lockAnswers();

        assertEquals(string(R.string.GeilBlueToothLockKey_7), ShadowToast.getTextOfLatestToast());
        // The lock stores the signal strength seen during calibration as the key's unlock
        // distance.
        assertEquals(lock.rssi, lock.key(key.getKeyId()).calibratedRssi);
        assertEquals(1, LocalKeyDAO.getAll().get(0).getAutoUnlockDistance());
        assertEquals(string(R.string.Distance_calibration_msg2), text(main, R.id.Distance_calibration_msg));
    }

    @Test
    public void switchesTheVoicePrompt() throws Exception {
        // Voice starts off, so one tap must turn it on in the lock, in the stored key and on the
        // icon.
        lock.voice = false;
        Activity main = mainScreenWith(lock.issuePhoneKey("Anna"));

        main.findViewById(R.id.Mode_switch).performClick();
        lockAnswers();

        assertTrue(lock.voice);
        assertEquals(string(R.string.GeilBlueToothLockKey_10), ShadowToast.getTextOfLatestToast());
        assertEquals(1, LocalKeyDAO.getAll().get(0).getIsVoiceSwitch());
        assertEquals(R.drawable.voice_switch, shadowOf(main.findViewById(R.id.Mode_switch).getBackground()).getCreatedFromResId());
    }

    @Test
    public void renamesAndDeletesTheKey() throws Exception {
        Activity main = mainScreenWith(lock.issuePhoneKey("Anna"));

        // Tapping the title opens the rename dialog; the rename then restarts the main screen,
        // which follow() picks up.
        main.findViewById(R.id.main_connectstate_tv).performClick();
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.keyname_update)).setText("Front door");
        confirm();
        assertEquals("Front door", LocalKeyDAO.getAll().get(0).getKeyName());
        main = TestSupport.follow(main, 0);
        assertEquals("Front door(1/1)", text(main, R.id.main_connectstate_tv));

        View unlock = main.findViewById(R.id.unlock); // held past the long-press time, then lifted
        // obtain(downTime, eventTime, action, x, y, metaState): a touch at (1, 1).
        unlock.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Runs the clock past the long-press timeout so the long press fires before the finger
        // lifts.
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100, TimeUnit.MILLISECONDS);
        unlock.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        ShadowLooper.idleMainLooper();
        lock.answer(); // the lock comes near: the press must not have started an unlock
        assertTrue(lock.history.isEmpty());
        // Confirms the delete dialog that the long press opened.
        confirm();
        assertTrue(LocalKeyDAO.getAll().isEmpty());
        assertNull(TestSupport.follow(main, 0).findViewById(R.id.viewPager));
    }
}
