/*
 * Base screen that other activities extend to share Bluetooth LE setup, a progress dialog,
 * connection-timeout handling and the start and stop of SmartUnlockService. onCreate hides the
 * title bar, builds the dialog and service intent, checks for BLE support and fetches the adapter,
 * then obtains the BleController and database helper. Lifecycle methods and a broadcast receiver
 * decide when the service should run, and every start or stop is posted as a message to
 * handlersuper. When the app goes to the background, or the screen turns off, the service starts
 * if a stored key has auto-unlock set to 1. When the app is back in the foreground, the service
 * stops.
 */
package com.obmefen.Walnut2;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.Window;
import android.widget.Toast;

import com.obmefen.Walnut2.bean.KSApplication;
import com.obmefen.Walnut2.ble.BleController;
import com.obmefen.Walnut2.bluetoothle.BLEPeripheralManager;
import com.obmefen.Walnut2.database.GeilDatabaseOperate;
import com.obmefen.Walnut2.database.SharePreferenceUtilforapp;
import com.obmefen.Walnut2.model.LocalKeyDAO;
import com.obmefen.Walnut2.model.LocalKeyModel;
import com.obmefen.Walnut2.service.SmartUnlockService;
import com.obmefen.Walnut2.utils.GeilPublicMethod;
import com.obmefen.Walnut2.view.CustomProgressDialog;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Subclasses can rely on dialog, mBluetoothAdapter and mBleController being set once
 * super.onCreate returns.
 */
public class BaseActivity extends FragmentActivity {
    /**
     * Made non-cancelable in initview and again before each show, so only code can close it, as
     * handlersuper cases 1 and 2 do.
     */
    public CustomProgressDialog dialog = null;// 圆形进度条
    public Timer mTimer = null;
    /**
     * Holds at most one pending timeout: setConnectionOutTime cancels the previous one first, and
     * handlersuper cases 1 and 2 cancel it when they close the dialog.
     */
    public Timer outtimeTimer = null;
    private ArrayList<LocalKeyModel> localKeyList;
    private LocalKeyModel localKey;
    private String key = null;
    public KSApplication mApplication;
    public BluetoothAdapter mBluetoothAdapter;
    public BleController mBleController = null;
    private SharePreferenceUtilforapp util = null;
    private boolean bluetoothintent_state = false;
    private Intent enableBtIntent = null;
    /**
     * The same intent is passed to both startService and stopService, so both target the same
     * SmartUnlockService.
     */
    private Intent serviceintent = null;
    private GeilDatabaseOperate operate = null;
    private BLEPeripheralManager blePeripheralManager = null;
    /**
     * onActivityResult reacts only to results that carry this request code; results with other
     * codes are ignored.
     */
    private static final int REQUEST_ENABLE_BT = 1;// 打开蓝牙请求码（发送蓝牙打开请求后，会弹出提示框询问是否打开）

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature must be requested before any content is set, so subclasses have to call
        // super.onCreate before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);// 无标题
        initview();
        mBleController = BleController.getinstance(this, true);
        operate = new GeilDatabaseOperate(this);
    }

    /**
     * <p>
     * 初始化
     * </p>
     */
    private void initview() {
        dialog = CustomProgressDialog.createDialog(BaseActivity.this);
        dialog.setCancelable(false);// 设置进度条不可取消
        serviceintent = new Intent(BaseActivity.this, SmartUnlockService.class);
        mApplication = (KSApplication) getApplication();

        util = new SharePreferenceUtilforapp(BaseActivity.this, "btelock_saveaboutapp");

        // 判断当前设备是否支持BLE蓝牙，如果不支持关闭当前Activity
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, getResources().getString(R.string.BaseActivity_1), Toast.LENGTH_SHORT).show();
            finish();
        }
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
    }

    /**
     * 根据状态设置进度对话框的提示信息并显示
     */
    public void blueToothScan_Connection(int handlerstate) {
        if (handlerstate == 1) {
            dialog.setMessage(getResources().getString(R.string.BaseActivity_2));
        } else if (handlerstate == 2) {
            dialog.setMessage(getResources().getString(R.string.BaseActivity_3));
        } else if (handlerstate == 3) {
            dialog.setMessage(getResources().getString(R.string.BaseActivity_4));
        } else if (handlerstate == 4) {
            dialog.setMessage(getResources().getString(R.string.BaseActivity_5));
        } else if (handlerstate == 5) {
            dialog.setMessage(getResources().getString(R.string.BaseActivity_6));
        } else if (handlerstate == 6) {
            dialog.setMessage(getResources().getString(R.string.BaseActivity_7));
        } else if (handlerstate == 7) {
            dialog.setMessage(getResources().getString(R.string.BaseActivity_8));
        } else if (handlerstate == 8) {
            dialog.setMessage(getResources().getString(R.string.BaseActivity_9));
        }

        dialog.setCancelable(false);
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    // 广播接收者监听蓝牙开关变化广播与屏幕状态广播
    private IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);// 蓝牙开关广播
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);// 锁屏
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);// 开屏
        intentFilter.addAction(Intent.ACTION_USER_PRESENT);// 解锁
        return intentFilter;
    }

    /**
     * 是否开启蓝牙onActivityResult回调监听
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Declining the enable-Bluetooth prompt closes this screen; accepting it only clears the
        // flag.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) {
            // 用户选择不开启蓝牙退出应用
            bluetoothintent_state = false;
            finish();
            return;
        } else if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_OK) {
            bluetoothintent_state = false;
        }
    }

    /**
     * <p>
     * onResume调用方法
     * </p>
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is registered on every resume and unregistered in onPause, so it listens
        // only while the screen is in the foreground.
        registerReceiver(mBroadcastReceiver, makeGattUpdateIntentFilter());//注册广播
        // A foreground app does not need the background service, so message 4 stops it.
        if (GeilPublicMethod.isAppOnForeground(this)) {//判断APP是否在前台运行，true-运行，false-后台或关闭
            try {
                handlersuper.sendEmptyMessage(4);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * <p>
     * onPause调用方法
     * </p>
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Errors are swallowed because unregistering a receiver that is not registered throws
        // IllegalArgumentException.
        try {
            unregisterReceiver(mBroadcastReceiver);
        } catch (Exception e) {

        }
    }

    /**
     * <p>
     * onStop调用方法
     * </p>
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Runs only when the app has left the foreground and Bluetooth is on. The first key with
        // auto-unlock set to 1 sends message 3, and the return ends the loop, so at most one start
        // is posted; an empty list posts nothing.
        if (!GeilPublicMethod.isAppOnForeground(this) && mBluetoothAdapter.isEnabled()) {//判断APP是否在前台运行，true-运行，false-后台或关闭
            try {
                ArrayList<LocalKeyModel> localKeyModelArrayList = (ArrayList<LocalKeyModel>) LocalKeyDAO.getAll();

                for (LocalKeyModel k : localKeyModelArrayList) {
                    if (k.getIsAutoUnlock() == 1) {
                        handlersuper.sendEmptyMessage(3);
                        return;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * <p>
     * onDestroy调用方法
     * </p>
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            bluetoothintent_state = false;
            // onPause has normally unregistered the receiver already, so this second call throws
            // and is caught.
            unregisterReceiver(mBroadcastReceiver);
        } catch (Exception e) {}
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case Intent.ACTION_SCREEN_OFF:// 锁屏
                    // Turning the screen off starts the service only if some key has auto-unlock
                    // set to 1.
                    if (LocalKeyDAO.findByIsAutoUnlock(1) != null) {
                        handlersuper.sendEmptyMessage(3);
                    }
                    break;
                case Intent.ACTION_USER_PRESENT:// 解锁
                    // Unlocking the phone with this app in front stops the service.
                    if (GeilPublicMethod.isAppOnForeground(BaseActivity.this)) {
                        handlersuper.sendEmptyMessage(4);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, the main
     * thread, so the dialog, toasts and service calls below run there.
     */
    private Handler handlersuper = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Cases 1 and 2 do the same thing. Only while the dialog is showing do they close
                // it, cancel the timeout timer, shut down the BLE connection and show a timeout
                // toast, so a message that arrives after the dialog has closed does nothing.
                case 1:
                    if (dialog.isShowing()) {
                        dialog.cancel();
                        if (outtimeTimer != null) {
                            outtimeTimer.cancel();
                        }

                        mBleController.shutdownConnection();

                        Toast.makeText(BaseActivity.this, getResources().getString(R.string.Connection_timeout),
                                Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 2:
                    if (dialog.isShowing()) {
                        dialog.cancel();

                        if (outtimeTimer != null) {
                            outtimeTimer.cancel();
                        }

                        mBleController.shutdownConnection();

                        Toast.makeText(BaseActivity.this, getResources().getString(R.string.Connection_timeout),
                                Toast.LENGTH_SHORT).show();
                    }
                    break;
                // Message 3 comes from onStop and from the screen-off broadcast.
                case 3:// 开启服务
                    try {
                        startService(serviceintent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // Message 4 comes from onResume and from the user-present broadcast.
                case 4:// 停止服务
                    try {
                        stopService(serviceintent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * <p>
     * 重置10秒连接超时定时器
     * </p>
     */
    public void setConnectionOutTime() {
        if (outtimeTimer != null) {
            outtimeTimer.cancel();
            outtimeTimer = null;
        }

        outtimeTimer = new Timer();
        outtimeTimer.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 10 * 1000);
    }
}
