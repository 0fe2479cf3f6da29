package com.obmefen.Walnut2.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.obmefen.Walnut2.R;
import com.obmefen.Walnut2.TestSupport;
import com.obmefen.Walnut2.model.LocalKeyDAO;
import com.obmefen.Walnut2.stubs.LockStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The information screens: the firmware update screen (J25) and the about, guide and help pages (J26). */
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
        LocalKeyDAO.save(lock.issuePhoneKey("Anna"));
        Activity main = TestSupport.mainScreen();

        main.findViewById(R.id.Ota_update).performClick();
        Activity gate = TestSupport.follow(main, 0);
        assertTrue(gate instanceof GeilManagerPassword);
        ((EditText) gate.findViewById(R.id.manager_edittext)).setText(LockStandIn.DEFAULT_PASSWORD);
        gate.findViewById(R.id.inputmanagerpassword_commit).performClick();
        assertTrue(lock.answer());
        Activity ota = TestSupport.follow(gate, 100);
        assertTrue(ota instanceof GeilUpdateOTA1);

        ota.findViewById(R.id.update_otd).performClick();
        assertEquals(ota.getString(R.string.update_nut_cancel), ShadowToast.getTextOfLatestToast());
        ota.findViewById(R.id.updatenutota_back).performClick();
        assertTrue(ota.isFinishing());
    }
}
