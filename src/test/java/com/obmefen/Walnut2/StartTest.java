/*
 * Checks the start sequence through TestSupport: the splash leading to the guide on a first run,
 * the guide showing only until it is closed once, a splash left early, the Bluetooth-enable
 * request, and the double-back exit from the main screen. Statics are cleared around every case,
 * so singletons from one case cannot reach the next.
 */
package com.obmefen.Walnut2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.KeyEvent;

import com.obmefen.Walnut2.database.SharePreferenceUtilforapp;
import com.obmefen.Walnut2.model.LocalKeyDAO;
import com.obmefen.Walnut2.setting.GeilBlueToothLockKey;
import com.obmefen.Walnut2.stubs.LockStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The splash, the guide on a first run, and the main screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Both annotations run the same reset, so each case starts clean even after another class left
     * statics set, and leaves clean for the next.
     */
    @Before
    @After
    public void reset() {
        TestSupport.resetStatics();
    }

    @Test
    public void firstRunShowsTheGuideWhoseStartOpensTheMainScreen() throws Exception {
        TestSupport.enableBluetooth(RuntimeEnvironment.getApplication());
        Activity splash = TestSupport.launch();
        assertTrue(splash instanceof WelcomeActivity);
        Activity guide = TestSupport.follow(splash, 1500);
        assertTrue(guide instanceof IntroductoryActivity);

        // The guide's start button opens the main screen without a delay, so following it needs 0
        // ms of looper time.
        guide.findViewById(R.id.startBtn).performClick();
        Activity main = TestSupport.follow(guide, 0);
        assertTrue(main instanceof GeilBlueToothLockKey);
        // no key yet: the try-unlock screen, whose tiles ask to pair first
        assertNotNull(main.findViewById(R.id.unlock));
        // With no stored key, unlock shows the try-on toast once the 2000 ms have run, and the
        // More tile asks for pairing first.
        main.findViewById(R.id.unlock).performClick();
        ShadowLooper.idleMainLooper(2000, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(main.getString(R.string.Tryonsuccess_info), ShadowToast.getTextOfLatestToast());
        main.findViewById(R.id.More).performClick();
        assertEquals(main.getString(R.string.usebeforepairkey), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theGuideIsShownUntilItHasBeenClosedOnce() throws Exception {
        TestSupport.enableBluetooth(RuntimeEnvironment.getApplication());
        Activity splash = TestSupport.launch();
        // The splash's intent is read directly instead of being followed, so the guide can be
        // driven by hand through setup and destroy.
        ShadowLooper.idleMainLooper(1500, java.util.concurrent.TimeUnit.MILLISECONDS);
        Intent toGuide = shadowOf(splash).getNextStartedActivity();
        assertEquals(IntroductoryActivity.class.getName(), toGuide.getComponent().getClassName());
        // The guide goes through a full setup and destroy; a second launch must then lead from the
        // splash straight to GeilBlueToothLockKey.
        Robolectric.buildActivity(IntroductoryActivity.class, toGuide).setup().destroy();

        assertTrue(TestSupport.follow(TestSupport.launch(), 1500) instanceof GeilBlueToothLockKey);
    }

    @Test
    public void leavingTheSplashBeforeItsTimeOpensNothing() {
        ActivityController<WelcomeActivity> splash = Robolectric.buildActivity(WelcomeActivity.class).setup();
        // The splash is paused, stopped and destroyed before its 1500 ms pass, so its delayed
        // start must not open anything afterwards.
        splash.pause().stop().destroy();
        ShadowLooper.idleMainLooper(1500, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }

    @Test
    public void withBluetoothOffTheMainScreenAsksAndRefusingClosesIt() throws Exception {
        // A stored key and the not-first flag take the start past the guide to the main screen.
        LocalKeyDAO.save(new LockStandIn().issuePhoneKey("Front door"));
        TestSupport.enableBluetooth(RuntimeEnvironment.getApplication());
        new SharePreferenceUtilforapp(RuntimeEnvironment.getApplication(), "btelock_saveaboutapp").setIsFirst(false);
        // Turning the adapter off after enableBluetooth keeps the LE feature but leaves the
        // adapter disabled.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        Activity main = TestSupport.follow(TestSupport.launch(), 1500);

        // The main screen asks through startActivityForResult. Answering RESULT_CANCELED is the
        // refusal, and the screen must then finish.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        shadowOf(main).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertTrue(main.isFinishing());
    }

    @Test
    public void backTwiceWithinTwoSecondsLeaves() throws Exception {
        Activity main = TestSupport.mainScreen();
        // The first back press only toasts Query_exit and keeps the screen open. The second comes
        // with no looper time in between, so it falls within the two seconds and finishes the
        // screen.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(main.getString(R.string.Query_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
    }
}
