package com.obmefen.Walnut2.setting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obmefen.Walnut2.R;
import com.obmefen.Walnut2.TestSupport;
import com.obmefen.Walnut2.model.LocalKeyDAO;
import com.obmefen.Walnut2.model.LocalKeyModel;
import com.obmefen.Walnut2.service.BleCentralKeyfobService;
import com.obmefen.Walnut2.stubs.KeyFobStandIn;
import com.obmefen.Walnut2.stubs.LockStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The admin jobs: the admin password gate, the lock's key lists, adding a key fob, an NFC card, a keypad password. */
@RunWith(RobolectricTestRunner.class)
public class AdminKeysJobsTest {
    private LockStandIn lock;
    /**
     * The key issued to the phone in setUp; it is row 0 in the phone-key list and is stored only
     * when mainScreen runs.
     */
    private LocalKeyModel phoneKey;

    @Before
    public void setUp() {
        TestSupport.resetStatics();
        lock = new LockStandIn();
        lock.firmware = 0x5190; // hardware W2: smart keys and keypad passwords (W1 has neither)
        phoneKey = lock.issuePhoneKey("Anna");
    }

    @After
    public void tearDown() {
        TestSupport.resetStatics();
    }

    /** The main screen holding the phone's key; with remember, the admin password is remembered as the gate stores it. */
    private Activity mainScreen(boolean remember) throws Exception {
        if (remember) {
            // With remember, the stored key carries the default admin password and flag 1, so
            // keys_list opens the list directly instead of the gate.
            phoneKey.setPassWord(LockStandIn.DEFAULT_PASSWORD);
            phoneKey.setIsRemeberPsw(1);
        }
        // The key is saved before the main screen is built, so the screen starts holding it rather
        // than showing the try-unlock tiles.
        LocalKeyDAO.save(phoneKey);
        return TestSupport.mainScreen();
    }

    private static Activity tap(Activity screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        // The 10 ms let click handlers posted to the main looper run before the started activity
        // is built. The result is null when the tap starts nothing.
        return TestSupport.follow(screen, 10);
    }

    private static String toast() {
        // Idles first, so toasts posted by callbacks exist before the latest one is read.
        ShadowLooper.idleMainLooper();
        return ShadowToast.getTextOfLatestToast();
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Types the admin password at the gate (GeilManagerPassword), remember ticked or not, and commits. */
    static void typeAdminPassword(Activity gate, String password, boolean remember) {
        ((EditText) gate.findViewById(R.id.manager_edittext)).setText(password);
        ((CheckBox) gate.findViewById(R.id.rememberpassword_checkbox)).setChecked(remember);
        // The commit begins an exchange with the lock, so callers answer for it. An empty password
        // gets its toast without any answer.
        gate.findViewById(R.id.inputmanagerpassword_commit).performClick();
    }

    @Test
    public void adminGateOpensTheKeyListAndRemembersThePassword() throws Exception {
        // With no remembered password, keys_list opens the gate.
        Activity gate = tap(mainScreen(false), R.id.keys_list);
        assertTrue(gate instanceof GeilManagerPassword);

        typeAdminPassword(gate, LockStandIn.DEFAULT_PASSWORD, true);
        assertTrue(lock.answer());

        // After the answer, the gate starts KeyListActivity and the stored key now holds the
        // ticked flag and the password bytes.
        assertTrue(TestSupport.follow(gate, 10) instanceof KeyListActivity);
        LocalKeyModel stored = LocalKeyDAO.getAll().get(0);
        assertEquals(1, stored.getIsRemeberPsw());
        assertArrayEquals(LockStandIn.DEFAULT_PASSWORD.getBytes(), stored.getPassWord());
        // the app starts again: the remembered password skips the gate
        TestSupport.resetStatics();
        // The rebuilt start reads only what LocalKeyDAO stored, so the remembered password alone
        // must skip the gate.
        assertTrue(tap(TestSupport.mainScreen(), R.id.keys_list) instanceof KeyListActivity);
    }

    @Test
    public void adminGateRefusesAnEmptyAndAWrongPassword() throws Exception {
        // The door-record tile goes through the same gate.
        Activity gate = tap(mainScreen(false), R.id.Record_of_opendoor);

        typeAdminPassword(gate, "", false);
        // An empty password gets GeilManagerPassword_3 at once. A wrong one gets _2 after the lock
        // answers, and the gate then starts nothing.
        assertEquals(text(R.string.GeilManagerPassword_3), toast());

        typeAdminPassword(gate, "654321", false);
        assertTrue(lock.answer());
        assertEquals(text(R.string.GeilManagerPassword_2), toast());
        assertNull(TestSupport.follow(gate, 10));
    }

    /** From the main screen, opens the list of the lock's keys of one kind (a KeyListActivity row); the lock answers. */
    private ListView keyList(Activity main, int row) throws Exception {
        // The first tap reaches KeyListActivity directly because callers remember the password.
        // The second opens one kind of list, which asks the lock for its keys.
        Activity manager = tap(tap(main, R.id.keys_list), row);
        assertTrue(lock.answer());
        ShadowLooper.idleMainLooper();
        ListView list = manager.findViewById(R.id.keylist_listview);
        // Lays the rows out, so that cell can use getChildAt; it is repeated after each refresh of
        // the list.
        shadowOf(list).populateItems();
        return list;
    }

    private static String cell(ListView list, int row, int id) {
        // trim removes spacing around the cell text, as in "Enabled".
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString().trim();
    }

    /** Taps a row, then one entry of the window that it opens. */
    private void rowAction(ListView list, int row, int action) {
        // The tap opens a pop-up window; the action is looked up in the latest one.
        shadowOf(list).performItemClick(row);
        ShadowLooper.idleMainLooper();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(action).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void keyListShowsThePhoneKeysAndARowDisablesOne() throws Exception {
        // Bob is issued after Anna, so he is row 1 and Anna is row 0.
        int bob = lock.issuePhoneKey("Bob").getKeyId();
        ListView list = keyList(mainScreen(true), R.id.at_keylist_phone_key);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Bob", cell(list, 1, R.id.keylist_key_name));
        assertEquals("Enabled", cell(list, 1, R.id.listview_key_id_state));

        rowAction(list, 1, R.id.keystat_imagebutton);
        confirm();
        assertTrue(lock.answer());

        assertEquals(1, lock.key(bob).state);
        assertEquals(text(R.string.GeilManager_6), toast());
        assertTrue(lock.answer()); // the screen reads the list again
        ShadowLooper.idleMainLooper();
        shadowOf(list).populateItems();
        assertEquals("Disabled", cell(list, 1, R.id.listview_key_id_state));
    }

    @Test
    public void renameTakesNineBytesAtMost() throws Exception {
        int bob = lock.issuePhoneKey("Bob").getKeyId();
        ListView list = keyList(mainScreen(true), R.id.at_keylist_phone_key);

        rowAction(list, 1, R.id.keynameset_layout);
        ((EditText) ShadowAlertDialog.getLatestDialog().findViewById(R.id.keyname_update)).setText("Bartholomew");
        confirm();
        assertEquals(text(R.string.GeilManager_16), toast());
        lock.answer();
        assertEquals("Bob", lock.key(bob).name);

        rowAction(list, 1, R.id.keynameset_layout);
        ((EditText) ShadowAlertDialog.getLatestDialog().findViewById(R.id.keyname_update)).setText("Robert");
        confirm();
        assertTrue(lock.answer());
        assertEquals("Robert", lock.key(bob).name);
    }

    @Test
    public void deletingThePhonesOwnKeyRemovesItAndReturnsToTheMainScreen() throws Exception {
        ListView list = keyList(mainScreen(true), R.id.at_keylist_phone_key);
        // The list's context is the KeyListActivity whose next started activity is checked below.
        Activity manager = (Activity) list.getContext();

        rowAction(list, 0, R.id.deletekey_layout);
        confirm();
        assertTrue(lock.answer());
        ShadowLooper.idleMainLooper();

        assertNull(lock.key(phoneKey.getKeyId()));
        assertTrue(LocalKeyDAO.getAll().isEmpty());
        Intent next = shadowOf(manager).getNextStartedActivity();
        assertEquals(GeilBlueToothLockKey.class.getName(), next.getComponent().getClassName());
    }

    /** Enters a keypad password twice on UpdateKBpwdActivity, as AddKeyActivity's add_pwd opens it; the lock answers, the screen closes. */
    private void addKeypadPassword(String first, String second) {
        // Each call builds and tears down its own screen, so calls can be chained. The answer is
        // not asserted, so entries refused before any exchange still pass through.
        ActivityController<UpdateKBpwdActivity> screen = Robolectric.buildActivity(UpdateKBpwdActivity.class).setup();
        ((EditText) screen.get().findViewById(R.id.newmanagerpassword)).setText(first);
        ((EditText) screen.get().findViewById(R.id.newmanagerpassword_two)).setText(second);
        screen.get().findViewById(R.id.commit_newpassword).performClick();
        lock.answer();
        ShadowLooper.idleMainLooper();
        screen.pause().stop().destroy();
    }

    @Test
    public void keypadPasswordDetailsShowItsOwnPasswordAndExpiry() throws Exception {
        Activity main = mainScreen(true);
        addKeypadPassword("12345678", "12345678");
        addKeypadPassword("87654321", "87654321");

        // The two passwords give two rows, and row 0 is the first one added, 12345678.
        ListView list = keyList(main, R.id.at_keylist_pwd_key);
        assertEquals(2, list.getAdapter().getCount());
        rowAction(list, 0, R.id.detailskey_layout);

        AlertDialog details = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(text(R.string.GeilManager_26) + "12345678",
                ((TextView) details.findViewById(R.id.distance_current_3)).getText().toString());
        // the lock stores no expiry (four zero bytes), not the password's last four characters
        assertEquals(text(R.string.GeilManager_25) + "\0\0\0\0",
                ((TextView) details.findViewById(R.id.distance_current_2)).getText().toString());
    }

    @Test
    public void keyFobIsFoundGetsANewKeyFromTheLockAndKeepsIt() throws Exception {
        // The fob is switched on before the add screen opens.
        KeyFobStandIn fob = new KeyFobStandIn();
        fob.switchOn();
        Activity screen = tap(tap(mainScreen(true), R.id.Supplement_keyfob), R.id.add_kefob);
        assertTrue(screen instanceof Geilkeyfob_Main);
        // Android runs the service that the screen starts
        Intent service = shadowOf(screen).getNextStartedService();
        // The screen only asks for the service; building it here and calling startCommand with
        // start id 1 runs it as Android would.
        Robolectric.buildService(BleCentralKeyfobService.class, service).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();

        assertTrue(fob.answer()); // no key of this lock yet
        ShadowLooper.idleMainLooper();
        assertTrue(lock.answer()); // the lock registers the fob's new key
        ShadowLooper.idleMainLooper();
        assertTrue(fob.answer()); // the phone writes the key to the fob
        ShadowLooper.idleMainLooper();

        assertEquals(text(R.string.Geilkeyfob_Main_7), ((TextView) screen.findViewById(R.id.keyfob_main_state)).getText().toString());
        assertEquals(1, fob.keys.size());
        KeyFobStandIn.Key held = fob.keys.get(0);
        assertEquals(1, lock.key(held.keyId).type);
        assertEquals(lock.peripheralName, held.peripheralName);
    }

    @Test
    public void nfcCardPresentedToTheLockIsAdded() throws Exception {
        Activity main = mainScreen(true);
        Activity screen = tap(tap(main, R.id.Supplement_keyfob), R.id.add_smart_key);
        assertTrue(screen instanceof PreparationNFCKeyAtivity);

        screen.findViewById(R.id.at_add_nfc_key_6).performClick();
        assertTrue(lock.answer()); // the lock now waits for a card (-102)
        // A four-byte card id is accepted: the toast is PreparationNFCKeyAtivity_1 and the screen
        // finishes.
        lock.presentCard(new byte[]{1, 2, 3, 4});

        assertEquals(text(R.string.PreparationNFCKeyAtivity_1), toast());
        assertTrue(screen.isFinishing());
        // The same main screen's smart-key list then holds one row, named with
        // GeilKeyManagerAdpter_7.
        ListView smartKeys = keyList(main, R.id.at_keylist_smart_key);
        assertEquals(1, smartKeys.getAdapter().getCount());
        assertEquals(text(R.string.GeilKeyManagerAdpter_7), cell(smartKeys, 0, R.id.keylist_acquiesece_key_name));
    }

    @Test
    public void nfcCardIsRefusedWhenFullForbiddenOrInvalid() throws Exception {
        Activity screen = tap(tap(mainScreen(true), R.id.Supplement_keyfob), R.id.add_smart_key);
        // With no free slot the toast is at_update_kbpwd_7. With 8 slots but pairing not allowed
        // it is _8.
        lock.slots = 0;
        screen.findViewById(R.id.at_add_nfc_key_6).performClick();
        assertTrue(lock.answer());
        assertEquals(text(R.string.at_update_kbpwd_7), toast());

        lock.slots = 8;
        lock.pairingAllowed = false;
        screen.findViewById(R.id.at_add_nfc_key_6).performClick();
        assertTrue(lock.answer());
        assertEquals(text(R.string.at_update_kbpwd_8), toast());

        lock.pairingAllowed = true;
        screen.findViewById(R.id.at_add_nfc_key_6).performClick();
        assertTrue(lock.answer());
        lock.presentCard(new byte[]{1, 2, 3});
        assertEquals(text(R.string.PreparationNFCKeyAtivity_3), toast());
        assertEquals(0, lock.keys.stream().filter(k -> k.type == 7).count());
    }

    @Test
    public void keypadPasswordIsAddedAndTheLockHoldsIt() throws Exception {
        Activity screen = tap(tap(mainScreen(true), R.id.Supplement_keyfob), R.id.add_pwd);
        assertTrue(screen instanceof UpdateKBpwdActivity);
        ((EditText) screen.findViewById(R.id.newmanagerpassword)).setText("24681357");
        ((EditText) screen.findViewById(R.id.newmanagerpassword_two)).setText("24681357");

        screen.findViewById(R.id.commit_newpassword).performClick();
        assertTrue(lock.answer());

        assertEquals(text(R.string.at_update_kbpwd_9), toast());
        assertTrue(screen.isFinishing());
        assertEquals(1, lock.keys.stream().filter(k -> k.type == 5).count());
    }

    @Test
    public void keypadPasswordEntriesThatDifferOrAreShortAreRefused() throws Exception {
        mainScreen(true);
        addKeypadPassword("12345678", "12345679");
        assertEquals(text(R.string.at_update_kbpwd_6), toast());
        addKeypadPassword("1234567", "1234567");
        assertEquals(text(R.string.at_update_kbpwd_5), toast());
        assertEquals(1, lock.keys.size());
    }
}
