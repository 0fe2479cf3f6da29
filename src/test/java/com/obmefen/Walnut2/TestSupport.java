package com.obmefen.Walnut2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.obmefen.Walnut2.database.SharePreferenceUtilforapp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.List;

/** Shared by the tests: a phone with Bluetooth LE, and the app's statics cleared between cases. */
public final class TestSupport {
    private TestSupport() {
    }

    public static void enableBluetooth(Context context) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    /**
     * Drops the singletons and statics that outlive a test (BLEPeripheralManager, BleController,
     * GeilBlueToothLockKey's current key and list), so the app builds them afresh as it does on start.
     */
    public static void resetStatics() {
        Object manager = getStatic("com.obmefen.Walnut2.bluetoothle.BLEPeripheralManager", "mInstance");
        if (manager != null) {
            // cancels its connection timer, which would otherwise fire into the next test
            ((com.obmefen.Walnut2.bluetoothle.BLEPeripheralManager) manager).hidePrompt();
        }
        setStatic("com.obmefen.Walnut2.bluetoothle.BLEPeripheralManager", "mInstance", null);
        setStatic("com.obmefen.Walnut2.ble.BleController", "instance", null);
        setStatic("com.obmefen.Walnut2.setting.GeilBlueToothLockKey", "localKey", null);
        setStatic("com.obmefen.Walnut2.setting.GeilBlueToothLockKey", "keyModelList", null);
    }

    /** Starts the manifest's MAIN/LAUNCHER activity, as the launcher does. */
    public static Activity launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        ResolveInfo info = context.getPackageManager().queryIntentActivities(intent, 0).get(0);
        return start(intent.setClassName(context, info.activityInfo.name));
    }

    /** The main screen as the start reaches it once the guide has been closed. */
    public static Activity mainScreen() throws ClassNotFoundException {
        enableBluetooth(RuntimeEnvironment.getApplication());
        new SharePreferenceUtilforapp(RuntimeEnvironment.getApplication(), "btelock_saveaboutapp").setIsFirst(false);
        return follow(launch(), 1500);
    }

    /** Lets the screen's main-thread work run for millis, then starts the activity that it started, or returns null. */
    public static Activity follow(Activity from, long millis) throws ClassNotFoundException {
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
        Intent next = shadowOf(from).getNextStartedActivity();
        return next == null || next.getComponent() == null ? null : start(next);
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The last broadcast the app sent with this action, or null. */
    public static Intent lastBroadcast(String action) {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) return sent.get(i);
        }
        return null;
    }

    private static Field field(String className, String name) {
        try {
            Field f = Class.forName(className).getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (ReflectiveOperationException e) {
            return null; // class not in this build
        }
    }

    private static Object getStatic(String className, String name) {
        try {
            Field f = field(className, name);
            return f == null ? null : f.get(null);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void setStatic(String className, String name, Object value) {
        try {
            Field f = field(className, name);
            if (f != null) f.set(null, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
