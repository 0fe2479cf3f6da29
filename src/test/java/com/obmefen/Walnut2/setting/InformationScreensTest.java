/*
 * Robolectric tests for the information screens: the firmware update screen behind the admin gate,
 * the about page with its feature list and guide, the user help list, and the help pages opened
 * from the pairing and cloud-key screens. Statics are reset before and after each test. Screens
 * are either reached from a main screen built on a saved key, or built on their own with
 * Robolectric.buildActivity. TestSupport.follow returns the activity that each click starts, and
 * the checks look at its type, its texts and its list adapters.
 */
package com.obmefen.Walnut2.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.obmefen.Walnut2.IntroductoryActivity;
import com.obmefen.Walnut2.R;
import com.obmefen.Walnut2.TestSupport;
import com.obmefen.Walnut2.model.LocalKeyDAO;
import com.obmefen.Walnut2.stubs.LockStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The information screens: the firmware update screen and the about, guide and help pages. */
@RunWith(RobolectricTestRunner.class)
public class InformationScreensTest {

    @Before
    public void setUp() {
        TestSupport.resetStatics();
    }

    @After
    public void tearDown() {
        TestSupport.resetStatics();
    }

    @Test
    public void firmwareUpdateScreenSaysNoUpdateIsOffered() throws Exception {
        LockStandIn lock = new LockStandIn();
        // The main screen needs a saved key before it is built.
        LocalKeyDAO.save(lock.issuePhoneKey("Anna"));
        Activity main = TestSupport.mainScreen();

        // The firmware tile first opens the admin password gate.
        main.findViewById(R.id.Ota_update).performClick();
        Activity gate = TestSupport.follow(main, 0);
        assertTrue(gate instanceof GeilManagerPassword);
        AdminKeysJobsTest.typeAdminPassword(gate, LockStandIn.DEFAULT_PASSWORD, false);
        // A true answer shows the gate sent the password to the lock.
        assertTrue(lock.answer());
        Activity ota = TestSupport.follow(gate, 100);
        assertTrue(ota instanceof GeilUpdateOTA1);

        // The update button only shows a toast that no update is offered.
        ota.findViewById(R.id.update_otd).performClick();
        assertEquals(ota.getString(R.string.update_nut_cancel), ShadowToast.getTextOfLatestToast());
        ota.findViewById(R.id.updatenutota_back).performClick();
        assertTrue(ota.isFinishing());
    }

    @Test
    public void aboutShowsTheVersionTheFeatureListAndTheGuideAgain() throws Exception {
        // Built on its own: none of the about, guide and help screens needs a saved key.
        Activity more = Robolectric.buildActivity(GeilMore.class).setup().get();
        more.findViewById(R.id.setting_about_layout).performClick();
        Activity about = TestSupport.follow(more, 0);
        assertTrue(about instanceof GeilAbout);
        assertEquals("1.0", ((TextView) about.findViewById(R.id.about_copyright)).getText().toString());

        about.findViewById(R.id.introduction).performClick();
        Activity features = TestSupport.follow(about, 0);
        ListView cards = features.findViewById(R.id.function_listview);
        // Six feature cards; the last one, at index 5, is the open-door record.
        assertEquals(6, cards.getAdapter().getCount());
        TextView title = cards.getAdapter().getView(5, null, cards).findViewById(R.id.function_title);
        assertEquals(features.getString(R.string.function_opendoorrecord_title), title.getText().toString());
        // Back on the feature list starts GeilAbout again, rather than just closing.
        features.findViewById(R.id.function_back).performClick();
        about = TestSupport.follow(features, 0);
        assertTrue(about instanceof GeilAbout);

        about.findViewById(R.id.impression).performClick();
        Activity guide = TestSupport.follow(about, 0);
        assertTrue(guide instanceof IntroductoryActivity);
        // The guide's start button returns to the about page.
        guide.findViewById(R.id.startBtn).performClick();
        assertTrue(TestSupport.follow(guide, 0) instanceof GeilAbout);
        about.findViewById(R.id.impression).performClick();
        guide = TestSupport.follow(about, 0);
        // The back key also ends the guide and starts GeilAbout again.
        guide.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(guide.isFinishing());
        assertTrue(TestSupport.follow(guide, 0) instanceof GeilAbout);
    }

    @Test
    public void userHelpListsTheQuestionsWithTheirAnswers() throws Exception {
        Activity more = Robolectric.buildActivity(GeilMore.class).setup().get();
        more.findViewById(R.id.feedback).performClick();
        Activity help = TestSupport.follow(more, 0);
        ExpandableListView list = help.findViewById(R.id.expandablelistview);
        // Each of the 32 groups is a question; a question's answer is its only checked child.
        assertEquals(32, list.getExpandableListAdapter().getGroupCount());
        TextView question = list.getExpandableListAdapter().getGroupView(1, false, null, list).findViewById(R.id.group_title);
        assertEquals(help.getString(R.string.losephone), question.getText().toString());
        TextView answer = list.getExpandableListAdapter().getChildView(1, 0, true, null, list).findViewById(R.id.child_text);
        assertEquals(help.getString(R.string.losephone_answer), answer.getText().toString());
    }

    @Test
    public void helpPagesOpenFromPairingAndCloudScreens() throws Exception {
        // A saved key and a built main screen come before the screens below, which are built
        // directly instead of reached by taps.
        LocalKeyDAO.save(new LockStandIn().issuePhoneKey("Anna"));
        TestSupport.mainScreen();
        Activity pair = Robolectric.buildActivity(GeilPairKey.class).setup().get();
        pair.findViewById(R.id.scandata_how).performClick();
        Activity page = TestSupport.follow(pair, 0);
        assertTrue(page instanceof GeilPairkeyHelp);
        page.findViewById(R.id.pairkeyhelp_backId).performClick();
        assertTrue(page.isFinishing());

        Activity share = Robolectric.buildActivity(GeilShareorUpdatekey.class).setup().get();
        share.findViewById(R.id.share_keycloudhow).performClick();
        assertTrue(TestSupport.follow(share, 0) instanceof GeilShareICloudToOther);

        // Built with a "strBuf" extra, the screen opens GeilbeforeGetKeyFromICloud by itself on
        // first use.
        Activity send = Robolectric.buildActivity(GeilGetKeyFromICloud.class,
                new Intent().putExtra("strBuf", "payload")).setup().get();
        assertTrue(TestSupport.follow(send, 0) instanceof GeilbeforeGetKeyFromICloud); // first use
        // The how-to link opens the same page again.
        send.findViewById(R.id.getkeyfromcloud_how).performClick();
        assertTrue(TestSupport.follow(send, 0) instanceof GeilbeforeGetKeyFromICloud);
    }
}
