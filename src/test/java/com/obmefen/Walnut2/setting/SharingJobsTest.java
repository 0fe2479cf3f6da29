/*
 * Robolectric tests that drive the app's key-sharing screens by clicking views, following the
 * screens each click starts, and checking toasts, the stored key record, the lock's answers and
 * its unlock history. Each test gets a fresh lock object and a relay server on a free loopback
 * port, and the io.socket client is pointed at that relay through a system property. Static app
 * state is reset before and after every test. The relay tests run on real threads, so they poll
 * with await and control which queued Handler messages reach the main looper, and in what order.
 */
package com.obmefen.Walnut2.setting;

import static com.obmefen.Walnut2.TestSupport.follow;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.obmefen.Walnut2.R;
import com.obmefen.Walnut2.TestSupport;
import com.obmefen.Walnut2.activity.KSCloudKeyShareSet;
import com.obmefen.Walnut2.bean.KSApplication;
import com.obmefen.Walnut2.bluetoothle.BLEPeripheralManager;
import com.obmefen.Walnut2.bluetoothle.HandleUnlockForShareKey;
import com.obmefen.Walnut2.bluetoothle.HandleUpdateKey;
import com.obmefen.Walnut2.model.KSSQLiteOpenTool;
import com.obmefen.Walnut2.model.LocalKeyDAO;
import com.obmefen.Walnut2.model.LocalKeyModel;
import com.obmefen.Walnut2.stubs.CloudRelay;
import com.obmefen.Walnut2.stubs.LockStandIn;
import com.obmefen.Walnut2.utils.CommonUtil;

import io.socket.SocketIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** The sharing jobs against the lock and cloud relay stand-ins, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class SharingJobsTest {
    /**
     * The text that the share screen's QR code must decode to, and that must appear in the text
     * sent with the image.
     */
    private static final String STORE_LINK = "https://play.google.com/store/apps/details?id=com.geil.walnut";
    private LockStandIn lock;
    private CloudRelay relay;

    @Before
    public void setUp() throws Exception {
        // Called here and in tearDown, so static state that one test assigns (localKey,
        // KSApplication.db) is not met by the next.
        TestSupport.resetStatics();
        lock = new LockStandIn();
        // Port 0 lets the system pick a free port; getPort then gives the real one for the
        // property below.
        relay = new CloudRelay(0).start();
        // SocketIO reads this property on each connect and ignores the URL the app passes, so
        // every app connection reaches this relay.
        System.setProperty(SocketIO.RELAY_PROPERTY, "127.0.0.1:" + relay.getPort());
    }

    @After
    public void tearDown() throws Exception {
        // Closing the server socket ends the relay's accept loop; its client threads are daemons
        // and do not keep the JVM alive.
        relay.close();
        TestSupport.resetStatics();
    }

    /**
     * Clicks the view, then returns what follow gives for the screen; the tests expect null where
     * a refused entry leaves the screen in place.
     */
    private static Activity tap(Activity screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        return follow(screen, 0);
    }

    /**
     * Sets the text directly, without key events, so only what the screen reads on commit is
     * tested.
     */
    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Taps the positive button of the dialog on screen. */
    private static void confirm() {
        // Takes the most recent dialog, and idling afterwards runs the work the click posted
        // before the test asserts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Resolves the string resource, so assertions compare with the app's own toast text for the
     * current locale.
     */
    private static String toast(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Each test stores one key first, so the first record is that key; this fails when nothing has
     * been saved yet.
     */
    private static LocalKeyModel stored() {
        return LocalKeyDAO.getAll().get(0);
    }

    /** The share screen's password is set, changed, then asked by the Sharekey_icloud tile; off and clear. */
    @Test
    public void sharePasswordIsSetChangedAndAskedByTheShareTile() throws Exception {
        // With no share password set, the Sharekey_icloud tile opens the share screen directly.
        LocalKeyDAO.save(lock.issuePhoneKey("Owner"));
        Activity main = TestSupport.mainScreen();
        Activity share = tap(main, R.id.Sharekey_icloud);
        Activity setting = tap(share, R.id.keyshareorupdate_Password_set_button);
        type(setting, R.id.newmanagerpassword_setting, "abc123");
        type(setting, R.id.newmanagerpassword_two_setting, "abc123");
        share = tap(setting, R.id.commit_password_layout);
        assertEquals(toast(R.string.Setting_password_4), ShadowToast.getTextOfLatestToast());
        assertEquals("abc123", new String(stored().getShareKeyPsw()));
        assertEquals(toast(R.string.GeilShareorUpdatekey_4),
                ((TextView) share.findViewById(R.id.keyshareorupdate_Password_set_buttonState)).getText().toString());

        Activity pwd = tap(share, R.id.keyshareorupdate_Password_set_button);
        // A reset goes through the password screen and asks for the old password first.
        Activity reset = tap(pwd, R.id.icloudpwd_setting_reset);
        type(reset, R.id.oldmanagerpassword, "abc123");
        type(reset, R.id.newmanagerpassword, "xyz7890");
        type(reset, R.id.newmanagerpassword_two, "xyz7890");
        pwd = tap(reset, R.id.commit_newpassword);
        assertEquals(toast(R.string.GeilRestPasswordforkeyicloud_2), ShadowToast.getTextOfLatestToast());
        assertEquals("xyz7890", new String(stored().getShareKeyPsw()));

        // The password is now set and remembered, so the tile opens the password prompt instead of
        // the share screen.
        Activity ask = tap(main, R.id.Sharekey_icloud);
        assertTrue(ask instanceof ShowInputPassword);
        type(ask, R.id.inputpassword_edittext, "xyz7890");
        assertTrue(tap(ask, R.id.commit_showinputpassword_layout) instanceof GeilShareorUpdatekey);

        pwd.findViewById(R.id.pwd_setting_imagbtn).performClick();
        assertEquals(0, stored().getIsRemeberShareKeyPsw());
        assertTrue(tap(main, R.id.Sharekey_icloud) instanceof GeilShareorUpdatekey);
        pwd.findViewById(R.id.pwd_setting_imagbtn).performClick();
        pwd.findViewById(R.id.icloudpwd_setting_clear).performClick();
        // Clearing asks for confirmation first; after it, both the password and the remember flag
        // are cleared.
        confirm();
        assertNull(stored().getShareKeyPsw());
        assertEquals(0, stored().getIsRemeberShareKeyPsw());
    }

    /** The password rules: empty and wrong entries, 6 to 8 characters twice, the old password on reset. */
    @Test
    public void wrongSharePasswordEntriesAreRefused() throws Exception {
        LocalKeyModel key = lock.issuePhoneKey("Owner");
        key.setShareKeyPsw("abc123");
        key.setIsRemeberShareKeyPsw(1);
        LocalKeyDAO.save(key);
        // ShowInputPassword is built directly rather than reached from the main screen, which
        // would set localKey, so it is set here.
        GeilBlueToothLockKey.localKey = stored();
        Activity ask = Robolectric.buildActivity(ShowInputPassword.class).setup().get();
        // An empty entry starts no screen and shows the first prompt toast; a wrong one (abc124
        // against abc123) shows the second.
        assertNull(tap(ask, R.id.commit_showinputpassword_layout));
        assertEquals(toast(R.string.ShowInputPassword_1), ShadowToast.getTextOfLatestToast());
        type(ask, R.id.inputpassword_edittext, "abc124");
        assertNull(tap(ask, R.id.commit_showinputpassword_layout));
        assertEquals(toast(R.string.ShowInputPassword_2), ShadowToast.getTextOfLatestToast());

        Activity setting = Robolectric.buildActivity(Setting_password.class).setup().get();
        // Five characters is one below the minimum of 6, so the commit is refused even though both
        // entries match.
        type(setting, R.id.newmanagerpassword_setting, "12345");
        type(setting, R.id.newmanagerpassword_two_setting, "12345");
        assertNull(tap(setting, R.id.commit_password_layout));
        assertEquals(toast(R.string.Setting_password_3), ShadowToast.getTextOfLatestToast());
        // The first field still holds 12345 and the second now has nine characters, so the entries
        // differ; the refusal shows Setting_password_2.
        type(setting, R.id.newmanagerpassword_two_setting, "123456789");
        assertNull(tap(setting, R.id.commit_password_layout));
        assertEquals(toast(R.string.Setting_password_2), ShadowToast.getTextOfLatestToast());

        Activity reset = Robolectric.buildActivity(GeilRestPasswordforkeyicloud.class).setup().get();
        type(reset, R.id.oldmanagerpassword, "abc124");
        type(reset, R.id.newmanagerpassword, "xyz789");
        type(reset, R.id.newmanagerpassword_two, "xyz789");
        assertNull(tap(reset, R.id.commit_newpassword));
        assertEquals(toast(R.string.GeilRestPasswordforkeyicloud_3), ShadowToast.getTextOfLatestToast());
        assertEquals("abc123", new String(stored().getShareKeyPsw()));
    }

    /** A new personal key; the phone and the lock switch to it and it still opens; the share count returns to 0. */
    @Test
    public void newPersonalKeyIsStoredAndStillOpens() throws Exception {
        LocalKeyModel owner = lock.issuePhoneKey("Owner");
        // The count starts at 2 so that the reset to 0 after renewal is visible.
        owner.setShareKeyCount(2);
        LocalKeyDAO.save(owner);
        Activity main = TestSupport.mainScreen();
        Activity share = tap(main, R.id.Sharekey_icloud);

        share.findViewById(R.id.update_PersonalKey_layout).performClick();
        // Renewal asks for confirmation before it talks to the lock; the lock must then answer,
        // and idling delivers the result toast.
        confirm();
        assertTrue(lock.answer());
        ShadowLooper.idleMainLooper();

        assertEquals(toast(R.string.GeilShareorUpdatekey_1), ShadowToast.getTextOfLatestToast());
        assertEquals(0, stored().getShareKeyCount());
        // The personal key must differ from the one the lock first issued.
        assertFalse(Arrays.equals(owner.getPersonalKey(), stored().getPersonalKey()));
        // The unlock uses the renewed key; exactly one history entry shows the lock accepted it.
        main.findViewById(R.id.unlock).performClick();
        assertTrue(lock.answer());
        assertEquals(1, lock.history.size());
    }

    /** After a new personal key, a key shared before is refused as a deleted key (0x81) and opens nothing. */
    @Test
    public void keySharedBeforeARenewalNoLongerOpens() {
        // A bare activity is enough as the context for the Bluetooth manager here; no app screen
        // is involved.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TestSupport.enableBluetooth(activity);
        LocalKeyDAO.save(lock.issuePhoneKey("Owner"));
        LocalKeyModel owner = stored();
        LocalKeyModel sharedBefore = stored();
        // Only the copy used for the later unlock is marked as a shared key.
        sharedBefore.setIsShareKey(1);
        BLEPeripheralManager manager = BLEPeripheralManager.getInstance();
        // The first exchange renews the owner's key on the lock, so keys issued before it are no
        // longer accepted.
        manager.sethInterface(new HandleUpdateKey(owner, activity, owner.getKeyId()));
        manager.mStartAdvertising(activity, owner, 16);
        assertTrue(lock.answer());
        // The renewal connection is dropped before the second exchange starts.
        manager.disconnectDevice();

        manager.sethInterface(new HandleUnlockForShareKey(sharedBefore, activity));
        manager.mStartAdvertising(activity, sharedBefore, 2);
        assertTrue(lock.answer());

        // The default of 0 makes a missing extra fail the check just as a wrong code would.
        assertEquals((byte) 0x81, TestSupport.lastBroadcast("com.geil.btslock.broadcast.unlock.ok1").getByteExtra("uError", (byte) 0));
        assertTrue(lock.history.isEmpty());
    }

    /** The store link's QR code with the logo in its middle; one target app is there, the other is not. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void shareAppShowsTheStoreQrCodeAndSendsItToTheApps() throws Exception {
        LocalKeyDAO.save(lock.issuePhoneKey("Owner"));
        Activity main = TestSupport.mainScreen();
        ComponentName weibo = new ComponentName("com.tencent.WBlog", "com.tencent.WBlog.Share");
        ShadowPackageManager packages = shadowOf(main.getPackageManager());
        packages.addActivityIfNotPresent(weibo);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        send.addDataType("image/*");
        packages.addIntentFilterForActivity(weibo, send);

        Activity app = tap(main, R.id.ShareAPP_friends);
        Bitmap code = ((BitmapDrawable) ((ImageView) app.findViewById(R.id.mainShareView)).getDrawable()).getBitmap();
        // getPixels fills one ARGB int per pixel, row by row with stride equal to the width, the
        // layout RGBLuminanceSource takes.
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        Result read = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels))));
        assertEquals(STORE_LINK, read.getText());
        Bitmap logo = BitmapFactory.decodeResource(app.getResources(), R.drawable.log);
        // The centre pixel of the code must match the centre pixel of the logo, showing the logo
        // is drawn over the middle while the code still decodes.
        assertEquals(logo.getPixel(logo.getWidth() / 2, logo.getHeight() / 2), code.getPixel(code.getWidth() / 2, code.getHeight() / 2));

        app.findViewById(R.id.shareapp_commit).performClick();
        PopupWindow menu = shadowOf(app.getApplication()).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        menu.getContentView().findViewById(R.id.sharetosina).performClick();
        assertEquals(toast(R.string.GeilShareApp_2), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
        // The menu is opened again, because the first choice is made on a menu that has already
        // been used.
        app.findViewById(R.id.shareapp_commit).performClick();
        shadowOf(app.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.sharetotencentweibo).performClick();
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals("com.tencent.WBlog", sent.getPackage());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains(STORE_LINK));
        // The attached image is the app's btlock.jpg, checked by the end of the URI's string form.
        assertTrue(sent.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("btlock.jpg"));
    }

    /**
     * Reads a private Handler field by name. getDeclaredField looks only at the screen's own
     * class, so a field inherited from a superclass would not be found.
     */
    private static Handler handler(Activity screen, String name) throws Exception {
        Field field = screen.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (Handler) field.get(screen);
    }

    /** Waits for the relay's answers (real threads), idling the main looper meanwhile only when asked. */
    private static void await(boolean idle, BooleanSupplier done) throws InterruptedException {
        // Polls up to 1500 times with 10 ms sleeps, about 15 seconds, and then asserts, so a
        // timeout fails the test. Idling is skipped when the test wants messages left queued for
        // it to deliver itself.
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            if (idle) ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * A key sent through the relay stand-in: the receiver's phone asks for a key from GeilPairKey and shows a
     * code; the owner's phone shares its key (3 uses) to that code from its share screen; the receiver stores
     * it, its main screen opens on it, and it opens the lock. Two phones in one app: each has its own key
     * database (the owner's screens use GeilBlueToothLockKey.localKey, as its main screen sets it), and the
     * relay's two answers, the owner's reply and the receiver's key, are taken in that order.
     */
    @Test
    public void keySentThroughTheRelayIsStoredByTheReceiverAndOpensTheLock() throws Exception {
        // The main screen opens with no key saved; at this point it stands for the receiver's
        // phone.
        Activity main = TestSupport.mainScreen();
        Activity pair = tap(main, R.id.main_pairkeyimagebtn);
        Activity sms = tap(tap(pair, R.id.btn_for_icloudcode), R.id.cloudkeyrequestbutton);
        TextView code = sms.findViewById(R.id.showcloud);
        // The relay issues six-digit session codes, so six characters means the relay's reply has
        // arrived.
        await(true, () -> code.getText().length() == 6);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing()); // offers to send the code by SMS

        KSSQLiteOpenTool receiverPhone = KSApplication.db;
        KSApplication.db = new KSSQLiteOpenTool(new ContextWrapper(main.getApplication()) {
            @Override
            public File getDatabasePath(String name) {
                // The prefix gives the owner a separate database file, so both phones' keys live
                // in one app without mixing.
                return super.getDatabasePath("owner-" + name);
            }
        });
        LocalKeyDAO.save(lock.issuePhoneKey("Owner"));
        // The share screen is built directly, so localKey is set here instead of by a main screen.
        GeilBlueToothLockKey.localKey = stored();
        Activity share = Robolectric.buildActivity(GeilShareorUpdatekey.class).setup().get();
        Activity limits = tap(share, R.id.share_keycloud_layout);
        type(limits, R.id.edittextfornewname, "3");
        Activity send = tap(limits, R.id.setcloudkey_commit);
        type(send, R.id.edittextforsid, code.getText().toString());
        send.findViewById(R.id.getkey_fromICloud_commit).performClick();

        Handler sender = handler(send, "mHandler"), receiver = handler(sms, "handler");
        // The owner's reply (message 1) is run one task at a time, so nothing else queued on the
        // main looper is handled early.
        await(false, () -> sender.hasMessages(1));
        while (sender.hasMessages(1)) shadowOf(Looper.getMainLooper()).runOneTask();
        await(false, () -> sender.hasMessages(2) && receiver.hasMessages(2));
        receiver.removeMessages(2);
        ShadowLooper.idleMainLooper();
        assertEquals(toast(R.string.share_key_ok), ShadowToast.getTextOfLatestToast());
        // One successful share raises the owner's share count from 0 to 1.
        assertEquals(1, stored().getShareKeyCount());
        LocalKeyModel sent = stored();

        KSApplication.db = receiverPhone;
        receiver.sendEmptyMessage(2);
        Activity opened = follow(sms, 0);
        LocalKeyModel received = stored();
        assertEquals(1, received.getIsShareKey());
        assertEquals(3, received.getuTimes());
        assertArrayEquals(sent.getPersonalKey(), received.getPersonalKey());
        // The received end date, converted back, must equal the end date set on the sending
        // screen.
        assertEquals(KSCloudKeyShareSet.endDate, CommonUtil.getShareKeyTime(Double.parseDouble(received.getEndDate())));
        opened.findViewById(R.id.unlock_sharekey).performClick();
        confirm();
        assertTrue(lock.answer());
        ShadowLooper.idleMainLooper();
        assertEquals(sent.getKeyId(), lock.history.get(0).keyId);
        // One unlock uses one of the 3 uses, leaving 2.
        assertEquals(2, stored().getuTimes());
    }

    /** A phone that already holds a key for the lock says so when a shared key for it arrives, and keeps its own key. */
    @Test
    public void sharedKeyForALockThePhoneHoldsIsRefused() throws Exception {
        LocalKeyDAO.save(lock.issuePhoneKey("Owner"));
        Activity main = TestSupport.mainScreen();
        Activity sms = tap(tap(tap(main, R.id.main_pairkeyimagebtn), R.id.btn_for_icloudcode), R.id.cloudkeyrequestbutton);
        TextView code = sms.findViewById(R.id.showcloud);
        await(true, () -> code.getText().length() == 6);
        // nosetbutton goes to the sending screen without the limits screen the previous test used.
        Activity send = tap(tap(tap(main, R.id.Sharekey_icloud), R.id.share_keycloud_layout), R.id.nosetbutton);
        type(send, R.id.edittextforsid, code.getText().toString());
        send.findViewById(R.id.getkey_fromICloud_commit).performClick();

        // Idling is on here, so the relay's answers are handled as they arrive until the refusal
        // toast appears.
        await(true, () -> ShadowToast.showedToast(toast(R.string.ShareKey_error_yjcz)));
        // The phone still holds only its own key, not marked as a shared key.
        assertEquals(1, LocalKeyDAO.getAll().size());
        assertEquals(0, stored().getIsShareKey());
    }

    /** What the sending screen shows when the relay refuses: an unknown code (100), no relay at all. */
    @Test
    public void relayErrorsAreShownToTheSender() throws Exception {
        LocalKeyDAO.save(lock.issuePhoneKey("Owner"));
        GeilBlueToothLockKey.localKey = stored();
        Activity send = tap(Robolectric.buildActivity(KSCloudKeyShareSet.class).setup().get(), R.id.nosetbutton);
        // No session was created in this test, so the relay answers this code with error 100,
        // shown as cant_find_session.
        type(send, R.id.edittextforsid, "123456");
        send.findViewById(R.id.getkey_fromICloud_commit).performClick();
        await(true, () -> toast(R.string.cant_find_session).equals(ShadowToast.getTextOfLatestToast()));

        // Closing stops the relay accepting connections, so the next attempt fails to connect and
        // shows GeilGetKeyFromICloud_12.
        relay.close();
        send.findViewById(R.id.getkey_fromICloud_commit).performClick();
        await(true, () -> toast(R.string.GeilGetKeyFromICloud_12).equals(ShadowToast.getTextOfLatestToast()));
        // Neither failed attempt counts as a share.
        assertEquals(0, stored().getShareKeyCount());
    }
}
