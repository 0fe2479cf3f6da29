/*
 * Runs a screen that flips a pairing flag on the current local key over BLE advertising and can
 * push a local binary image to a peripheral in indexed 16-byte blocks over a GATT characteristic.
 * Almost all control passes through the numbered messages of handler: the broadcast receiver,
 * dialog buttons, clicks and worker threads post message codes, and the main thread then updates
 * the UI and starts the next step. The upload shares counters number, num, sendnum and flag_num
 * between a background sender thread and the UI, and flag_num set to -1 stops it. init_alldata
 * must run before a new upload so that timers, counters and buffers start from zero.
 */
package com.obmefen.Walnut2.setting;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obmefen.Walnut2.BaseActivity;
import com.obmefen.Walnut2.R;
import com.obmefen.Walnut2.bean.KSDatabaseBean;
import com.obmefen.Walnut2.bluetoothle.BLEPeripheralManager;
import com.obmefen.Walnut2.bluetoothle.HandleSetPair;
import com.obmefen.Walnut2.database.GeilDatabaseOperate;
import com.obmefen.Walnut2.database.SharePreferenceUtil;
import com.obmefen.Walnut2.model.LocalKeyDAO;
import com.obmefen.Walnut2.security.AESCCMEncryptDecrypt;
import com.obmefen.Walnut2.security.GeilAuthentionPassword;
import com.obmefen.Walnut2.service.SmartUnlockService;
import com.obmefen.Walnut2.utils.GeilConstant;
import com.obmefen.Walnut2.utils.GeilPrintlnLogInfo;
import com.obmefen.Walnut2.utils.GeilPublicMethod;
import com.obmefen.Walnut2.utils.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 授权配对码
 */
public class GeilAllowPairKey extends BaseActivity implements View.OnClickListener {

    private GeilDatabaseOperate operate = null;
    private KSDatabaseBean databasebean = null;
    private KSDatabaseBean mGeilDatabaseBean = null;
    private GeilAuthentionPassword authentionpassword = null;
    private BluetoothGattCharacteristic mQ1BluetoothGattCharacteristic;
    private BluetoothGattCharacteristic mWriteBluetoothGattCharacteristic;
    private BluetoothGattCharacteristic mWriteBluetoothGattCharacteristic_oad = null;
    private String TAG = "GeilAllowPairKey";
    private BluetoothGattService mGattServer = null;
    private BluetoothGattService mGattServer_oad = null;
    private AESCCMEncryptDecrypt aesccmdecrypt = null;


    /**
     * Step marker read by the BLE write path: 1 after version data is parsed, 4 while image blocks
     * are written, and 5 or 6 when a firmware connection starts, depending on the API level.
     */
    private int write_step = 0;
    /**
     * Connection mode handed over before buletootlConnection: 0 for the check after an upload, 3
     * or 5 for the image write, 6 after the update info has been parsed.
     */
    private int broadcast_state = 0;
    private int otplength = 2;
    private int serverstamplength = 4;
    private int lockdatalength = 2;
    private int norememberpassword = 0;
    private int allowpairkeystate = 0;


    /**
     * Count of full 16-byte blocks in the loaded image; num holds the leftover byte count and
     * sendnum the index of the next block to write.
     */
    private int number = 0;
    private int num = 0;
    private int sendnum = 0;
    /**
     * Payload size of each image block. Every packet is this many bytes of file data with a 2-byte
     * index in front.
     */
    private int otalength = 16;
    private int filelength = 0;
    private int oad_n = 0;
    private int service_state = 0;
    /**
     * Cancel sentinel shared with the sender thread. It is set to number when a file loads, to 0
     * when a transfer starts or resumes, and to -1 by any cancel or failure path, which ends the
     * send loop.
     */
    private int flag_num = 0;
    private int send_num = 0;

    /**
     * Two bytes of version data. buildUint16 turns them into a value whose lowest bit picks the
     * image variant and whose upper 15 bits are the version number shown to the user.
     */
    byte[] serviceversion = new byte[2];
    byte[] ota_data = null;
    byte[] file_a_data = null;//A 文件

    /**
     * Bytes 4 to 11 of the loaded image. Before each transfer the first two are copied into
     * img_info.
     */
    byte[] img_topdata = new byte[8];
    byte[] allowupgrade = new byte[2];
    /**
     * Read buffer of 133120 bytes (128 KiB plus 2048). A single read fills it, so it caps how much
     * of the image file is loaded.
     */
    byte[] alllength = new byte[128 * 1024 + 2048];
    byte[] img_info = new byte[2];
    /**
     * Version bytes 4 and 5 of the local image, filled only when FileLength is called with true.
     * Message 15 compares them with serviceversion.
     */
    byte[] locdimg = new byte[2];


    private byte[] earlywritebyte;
    private boolean bt = false;
    private boolean otdconnectstate = false;
    private boolean otdstate = false;
    private boolean updateotd = false;
    private boolean passwordstate = false;


    private String activity_str = null;


    private String filename_a = null;
    private String filename_b = null;
    private String filename = null;
    private String md5_a = null;
    private String md5_b = null;
    private String file_name = "UPDATENUT";


    private int ver_a = 0;
    private int ver_b = 0;


    private Intent intent = null;
    private Bundle bundle = null;


    private ImageButton allowpairkeyimagebutton = null;
    private ImageButton allowpairkeyimagebutton_back = null;
    private ImageButton allowpairkeyimagebutton_commit = null;

    private SharePreferenceUtil util = null;
    private RelativeLayout updateotd_layout = null;
    private TextView updateotd_value = null;
    private TextView sendimgnum = null;
    private InputStream is = null;
    private ProgressDialog progress = null;
    private ProgressBar updateprogress = null;
    private LinearLayout testlayout = null;


    private long starttiem = 0;
    private long endtime = 0;
    private long system_4_3_time = 0;


    private Timer timer = null;
    private short version = 0;
    private long length = 0;

    private FileInputStream fis = null;//文件输入流
    private GeilPrintlnLogInfo printinfo = null;

    private BLEPeripheralManager blePeripheralManager = null;

    /**
     * Maps system screen and unlock events onto starting or stopping SmartUnlockService, and maps
     * the pairing result broadcasts onto toasts or message 4. It is registered in init and
     * unregistered in back or onDestroy.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case Intent.ACTION_SCREEN_ON: {
                    Log.d("ACTION_SCREEN_ON", "screen on");
                    break;
                }
                case Intent.ACTION_SCREEN_OFF: {
                    Log.d("ACTION_SCREEN_OFF", "screen off");
                    // The service is started on screen off only if some stored key has its
                    // auto-unlock value set to 1.
                    if (LocalKeyDAO.findByIsAutoUnlock(1)!=null) {
                        Intent intent2 = new Intent(context, SmartUnlockService.class);
                        context.startService(intent2);
                    }
                    break;
                }
                case Intent.ACTION_USER_PRESENT: {
                    Log.d("ACTION_USER_PRESENT", "screen unlock");
                    // On unlock the service is stopped only while this app is in the foreground;
                    // otherwise it keeps running.
                    if(GeilPublicMethod.isAppOnForeground(GeilAllowPairKey.this)){
                        Intent intent2 = new Intent(context, SmartUnlockService.class);
                        context.stopService(intent2);
                    }
                    break;
                }
                case Intent.ACTION_CLOSE_SYSTEM_DIALOGS: {
                    Log.i("DIALOGS", " receive Intent.ACTION_CLOSE_SYSTEM_DIALOGS");
                    break;
                }

                //设置配对码失败
                case "com.geil.btslock.broadcast.setpari":
                    // The error code defaults to 0 when the extra is absent. Codes 0, 3 and any
                    // other value not listed fall through with no feedback.
                    byte mError = intent.getByteExtra("mError",(byte)0);
                    switch (mError){
                        case 1:
                            Toast.makeText(getApplicationContext(),
                                    getResources().getString(R.string.bluetooth_unavailable_error),
                                    Toast.LENGTH_LONG).show();
                            break;
                        case 2:
                            Toast.makeText(getApplicationContext(),
                                    R.string.device_unsupport_error,
                                    Toast.LENGTH_SHORT).show();
                            // Code 2 also asks the system to enable Bluetooth, with request code
                            // 1.
                            Intent enableBtIntent = new Intent(
                                    BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            startActivityForResult(enableBtIntent,
                                    1);
                            break;
                        case 4:
                            Toast.makeText(getApplicationContext(),
                                    R.string.connecting_timeout_error,
                                    Toast.LENGTH_LONG).show();
                            break;
                    }
                    break;
                //设置配对码成功
                case "com.geil.btslock.broadcast.setpariok":
                    // The pairing change is only applied locally after this success broadcast,
                    // through message 4.
                    handler.sendEmptyMessage(4);
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Main-thread state machine for the screen. Every message code is one step, and worker
     * threads, dialogs and the receiver post codes here so that all view changes run on the UI
     * thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    Toast.makeText(GeilAllowPairKey.this, getResources().getString(R.string.GeilAllowPairKey_1), Toast.LENGTH_LONG).show();
                    // A toast is followed by a full reset of the upload state.
                    init_alldata(6);
                }
                break;
                case 2: {
                    Toast.makeText(GeilAllowPairKey.this, getResources().getString(R.string.GeilAllowPairKey_2), Toast.LENGTH_LONG).show();
                }
                break;
                case 3: {
                    Toast.makeText(GeilAllowPairKey.this, getResources().getString(R.string.GeilAllowPairKey_3), Toast.LENGTH_LONG).show();
                }
                break;
                case 4: {
                    // Toggles the key's preparation flag between 1 and 0, saves the key, and swaps
                    // the button image to match: flag 1 becomes 0 with the close image, any other
                    // value becomes 1 with the open image.
                    if (GeilBlueToothLockKey.localKey.getIsPreparationeKey() ==1) {
                        GeilBlueToothLockKey.localKey.setIsPreparationeKey(0);
                        LocalKeyDAO.save(GeilBlueToothLockKey.localKey);
                        allowpairkeyimagebutton.setBackgroundResource(R.drawable.close_btn);
                    } else {
                        GeilBlueToothLockKey.localKey.setIsPreparationeKey(1);
                        LocalKeyDAO.save(GeilBlueToothLockKey.localKey);
                        allowpairkeyimagebutton.setBackgroundResource(R.drawable.open_btn);
                    }
                    Toast.makeText(GeilAllowPairKey.this, getResources().getString(R.string.GeilAllowPairKey_4), Toast.LENGTH_LONG).show();
                }
                break;
                case 5: {
                    // Only syncs the button image with the stored flag; init posts this so the
                    // screen opens showing the current state.
                    if (GeilBlueToothLockKey.localKey.getIsPreparationeKey() ==0) {
                        allowpairkeyimagebutton.setBackgroundResource(R.drawable.close_btn);
                    } else {
                        allowpairkeyimagebutton.setBackgroundResource(R.drawable.open_btn);
                    }
                }
                break;

                case 6: {

                    if (serviceversion != null) {
                        printinfo.setPrintLogInfo(TAG, "e", "GeilPublicMethod.byteShrot(serviceversion):" + GeilPublicMethod.buildUint16(serviceversion) + otdstate);
                        version = GeilPublicMethod.buildUint16(serviceversion);
                        // Drops the variant bit and splits the rest into three digits. For
                        // example, a raw value of 247 gives 123, shown as "v 1.2.3".
                        updateotd_value.setText("v " + (((version >> 1) / 100) + "." + (((version >> 1) % 100)) / 10 + "." + ((version >> 1) % 10)));
                    }
                }
                break;
                case 7: {
                    // Starts a transfer: clears any timeout timer, resets the cancel flag, records
                    // the start time and rewinds sendnum to block 0.
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                    }
                    flag_num = 0;
                    System.arraycopy(img_topdata, 0, img_info, 0, img_info.length);
                    starttiem = System.currentTimeMillis();
                    sendnum = 0;
                    new Thread() {
                        @Override
                        public void run() {
                            // The loop keeps calling the BLE write step while blocks remain, the
                            // image is not empty and no cancel has been flagged. If a call leaves
                            // sendnum unchanged, the loop breaks so the thread does not spin.
                            while (sendnum < (number + num) && (number + num) != 0 && flag_num != -1) {
                                int before = sendnum;
                                update_BLEConnection();
                                if (sendnum == before) {
                                    break;
                                }
                            }
                        }
                    }.start();
                }
                break;
                case 8: {
                    // Once every block has been counted as sent, the state is reset and, after 10
                    // seconds, message 24 reconnects to check the result.
                    if (sendnum >= (number + num) && sendnum != 0) {
                        init_alldata(7);
                        new Thread() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(10000);
                                    handler.sendEmptyMessage(24);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }.start();
                    }
                }
                break;
                case 9: {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    // Marking -1 first stops the sender thread before the connection is shut down.
                    flag_num = -1;
                    init_alldata(8);
                    mBleController.shutdownConnection();
                    Toast.makeText(GeilAllowPairKey.this, getResources().getString(R.string.GeilAllowPairKey_5), Toast.LENGTH_LONG).show();
                }
                break;
                case 10: {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    // Chooses between two toasts by comparing the version's variant bit with
                    // service_state: an even version with service_state 1, or an odd version with
                    // service_state 0, gives message 6; any other pairing gives message 7.
                    short version = GeilPublicMethod.buildUint16(serviceversion);
                    printinfo.setPrintLogInfo(TAG, "e", "服务器版本号version:" + version + " ,:" + (version >> 1) + " ver_a:" + ver_a + "  ,:ver_b:" + ver_b);
                    if (((version) & 0x0001) == 0) {
                        if (service_state == 1) {
                            Toast.makeText(GeilAllowPairKey.this, getResources().getString(R.string.GeilAllowPairKey_6), Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(GeilAllowPairKey.this, getResources().getString(R.string.GeilAllowPairKey_7), Toast.LENGTH_LONG).show();
                        }
                        printinfo.setPrintLogInfo(TAG, "e", "img a " + service_state);
                    } else if (((version) & 0x0001) == 1) {
                        if (service_state == 0) {
                            Toast.makeText(GeilAllowPairKey.this, getResources().getString(R.string.GeilAllowPairKey_6), Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(GeilAllowPairKey.this, getResources().getString(R.string.GeilAllowPairKey_7), Toast.LENGTH_LONG).show();
                        }
                    }
                    init_alldata(9);
                }
                break;
                case 11: {
                    dialog.setMessage(getResources().getString(R.string.allowupdateotd));
                    if (!dialog.isShowing()) {
                        dialog.show();
                    }
                }
                break;
                case 12: {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    init_alldata(10);
                }
                break;
                case 13: {
                    if ((number + num) != 0) {
                        updateprogress.setProgress(sendnum * 100 / (number + num));
                        // The elapsed time is measured from starttiem, except on API 18, where
                        // system_4_3_time is the reference.
                        if (getSystemVersion() != 18) {
                            endtime = System.currentTimeMillis() - starttiem;
                        } else {
                            endtime = System.currentTimeMillis() - system_4_3_time;
                        }
                        // Shows blocks sent, the percentage and minutes:seconds. For example, 31
                        // of 70 blocks gives 44%, and 125000 ms gives "2:5", because seconds are
                        // not zero-padded.
                        sendimgnum.setText(sendnum + "/" + (number + num) + "          " + (sendnum * 100 / (number + num)) + "%  " + "耗时:" + endtime / 1000 / 60 + ":" + (endtime / 1000 % 60));
                    }
                    // This is the only place that moves to completion (message 8), so progress
                    // messages must keep arriving until sendnum reaches the total.
                    if (sendnum == (number + num) && sendnum != 0) {
                        handler.sendEmptyMessage(8);
                    }
                }
                break;
                case 14: {
                    // Prepares the connection for the image write. API 18 uses broadcast_state 5
                    // and write_step 6; other levels use 3 and 5.
                    if (!bt) {
                        otdstate = true;
                    }
                    mBleController.setSystem(true);
                    broadcast_state = 3;
                    if (getSystemVersion() == 18) {
                        broadcast_state = 5;
                        write_step = 6;
                    } else {
                        write_step = 5;
                    }
                    buletootlConnection(true);
                }
                break;

                case 15: {
                    if (!dialog.isShowing()) {
                        dialog.show();
                    }
                    if (serviceversion != null) {
                        // Reloads the local image (message 18) only if the local version is
                        // nonzero and differs from the server version in both the variant bit and
                        // the upper 15 bits. Otherwise an even server version requests filename_b
                        // with service_state 0, and an odd one requests filename_a with
                        // service_state 1.
                        if (((GeilPublicMethod.buildUint16(serviceversion) & 0x0001) != (GeilPublicMethod.buildUint16(locdimg) & 0x0001)) && (((GeilPublicMethod.buildUint16(serviceversion)) >> 1 != GeilPublicMethod.buildUint16(locdimg) >> 1) && (GeilPublicMethod.buildUint16(locdimg) != 0))) {
                            handler.sendEmptyMessage(18);
                        } else {
                            if (((GeilPublicMethod.buildUint16(serviceversion)) & 0x0001) == 0) {
                                service_state = 0;
                                FileLength("http://203.0.113.10/software/update", filename_b);
                            } else if (((GeilPublicMethod.buildUint16(serviceversion)) & 0x0001) == 1) {
                                service_state = 1;
                                FileLength("http://203.0.113.10/software/update", filename_a);
                            }
                        }

                        testlayout.setVisibility(View.GONE);
                    }
                }
                break;
                case 16: {
                    // The user declined, or the parse failed: the upload counters are cleared and
                    // the link is closed, but timers and buffers are kept, since only restoreState
                    // runs here.
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    testlayout.setVisibility(View.GONE);
                    restoreState(11);
                    mBleController.shutdownConnection();
                }
                break;
                case 17: {
                    // Failure path: flags cancel, hides the progress area unless the bar is still
                    // shown, resets everything and disconnects.
                    flag_num = -1;
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    if (updateprogress != null) {
                        if (!updateprogress.isShown()) {
                            testlayout.setVisibility(View.GONE);
                        }
                    } else {
                        testlayout.setVisibility(View.GONE);
                    }
                    init_alldata(12);
                    mBleController.shutdownConnection();
                    Toast.makeText(GeilAllowPairKey.this, getResources().getString(R.string.GeilAllowPairKey_8), Toast.LENGTH_LONG).show();
                }

                break;
                case 18: {
                    // Reads walnut_img.bin from external storage and, with flag false, continues
                    // to message 14 to connect for the write.
                    FileLength(false);
                }
                break;
                case 20: {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    testlayout.setVisibility(View.GONE);
                    restoreState(13);
                }
                break;
                case 21: {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    // Dismisses the progress dialog and asks the user whether to update.
                    short s = (short) ((((GeilPublicMethod.buildUint16(serviceversion)) >> 1)));
                    updateHint();
                }
                break;
                case 22: {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                    }
                    // API 18 variant of message 7: instead of starting a sender thread, it calls
                    // the write step once on the UI thread.
                    flag_num = 0;
                    System.arraycopy(img_topdata, 0, img_info, 0, img_info.length);
                    starttiem = System.currentTimeMillis();
                    update_BLEConnection();
                }
                break;
                case 23: {
                    // Start of the update check; its start time also serves as the reference for
                    // the elapsed time shown later.
                    if (getSystemVersion() == 18) {
                        mBleController.setSystem(true);
                    }
                    starttiem = System.currentTimeMillis();
                    // Without a connected network, a dialog offers the wireless settings instead
                    // of running the check.
                    if (isNetworkAvailable() == true) {
                        dialog.setMessage(getResources()
                                .getString(R.string.GeilAllowPairKey_9));
                        if (!dialog.isShowing()) {
                            dialog.show();
                        }
                        new Thread() {
                            @Override
                            public void run() {
                                checkVersion_Update_();
                            }
                        }.start();
                    } else {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        toast(GeilAllowPairKey.this);
                    }
                }
                break;
                case 24: {
                    // Runs 10 seconds after an upload finishes: leaves write mode, marks updateotd
                    // and reconnects with broadcast_state 0 to read the new version.
                    if (updateprogress.isShown()) {
                        testlayout.setVisibility(View.GONE);
                    }
                    otdstate = false;
                    updateotd = true;
                    dialog.setMessage(getResources()
                            .getString(R.string.check_nut_update));
                    if (!dialog.isShowing()) {
                        dialog.show();
                    }
                    broadcast_state = 0;
                    buletootlConnection(false);
                }

                break;
                case 25: {
                    Toast.makeText(GeilAllowPairKey.this, getResources().getString(R.string.GeilAllowPairKey_10), Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
    };
    /**
     * Handles two timeout outcomes. Each one acts only while the progress dialog is still showing,
     * so a timeout that fires after the dialog closed does nothing.
     */
    private Handler handlersuper = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (dialog.isShowing()) {
                        dialog.cancel();
                        if (timer != null) {
                            timer.cancel();
                        }
                        mBleController.shutdownConnection();
                        testlayout.setVisibility(View.GONE);
                        init_alldata(15);
                        Toast.makeText(GeilAllowPairKey.this, getResources().getString(R.string.GeilAllowPairKey_17), Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 2:
                    if (dialog.isShowing()) {
                        dialog.cancel();
                        init_alldata(16);
                        if (timer != null) {
                            timer.cancel();
                        }
                        testlayout.setVisibility(View.GONE);
                        mBleController.shutdownConnection();
                        Toast.makeText(GeilAllowPairKey.this, getResources().getString(R.string.GeilAllowPairKey_17), Toast.LENGTH_SHORT).show();
                    }
                    break;

            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.allowpairkey);
        // Preferences are opened under a fixed store name before init, so the views and database
        // helpers exist once the activity is created.
        util = new SharePreferenceUtil(GeilAllowPairKey.this, "btelock_saveUser");
        init();
    }

    private void init() {
        printinfo = new GeilPrintlnLogInfo(GeilAllowPairKey.this);

        allowpairkeyimagebutton = (ImageButton) findViewById(R.id.allowpairkey_imagebutton);
        allowpairkeyimagebutton_back = (ImageButton) findViewById(R.id.allowpairkey_back);
        allowpairkeyimagebutton_commit = (ImageButton) findViewById(R.id.allowpairkey_commit);

        updateotd_layout = (RelativeLayout) findViewById(R.id.update_otd);
        updateotd_value = (TextView) findViewById(R.id.update_value);
        // Posted rather than run directly, so the button image is set after init has finished.
        handler.sendEmptyMessage(5);

        updateprogress = (ProgressBar) findViewById(R.id.updateprogress1);
        sendimgnum = (TextView) findViewById(R.id.sendimgnum1);
        testlayout = (LinearLayout) findViewById(R.id.update_gonelayout1);
        operate = new GeilDatabaseOperate(GeilAllowPairKey.this);
        databasebean = operate.querypassword();
        aesccmdecrypt = new AESCCMEncryptDecrypt();
        mGeilDatabaseBean = operate.queryAll();
        authentionpassword = new GeilAuthentionPassword(GeilAllowPairKey.this);
        progress = new ProgressDialog(GeilAllowPairKey.this);
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setProgress(0);
        progress.setMax(100);

        allowpairkeyimagebutton.setOnClickListener(this);
        updateotd_layout.setOnClickListener(this);
        allowpairkeyimagebutton_back.setOnClickListener(this);
        allowpairkeyimagebutton_commit.setOnClickListener(this);
        // The "activity" extra names the screen that launched this one; the intent falls back to
        // an empty one so getExtras can be called.
        intent = getIntent();
        if (intent == null) {
            intent = new Intent();
        }
        bundle = intent.getExtras();
        if (bundle != null) {
            activity_str = bundle.getString("activity");
        }

        // On API 33 and above the receiver is registered as not exported; below that, senders must
        // hold the app's broadcast permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mBroadcastReceiver, makeGattUpdateIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mBroadcastReceiver, makeGattUpdateIntentFilter(), GeilConstant.BROADCAST_PERMISSION, null);
        }

    }

    //广播过滤器
    private IntentFilter makeGattUpdateIntentFilter() {
        // Lists every action the receiver reacts to, both system screen events and the app's own
        // BLE and pairing broadcasts.
        final IntentFilter intentFilter = new IntentFilter();
        //屏幕关锁
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        //屏幕解锁
        intentFilter.addAction(Intent.ACTION_USER_PRESENT);
        intentFilter.addAction("com.geil.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.geil.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("com.write");
        intentFilter.addAction("com.geil.noti_success");
        intentFilter.addAction("com.geil.CharacteristicChanged");
        intentFilter.addAction("com.geil.CharacteristicChanged_otd_one");
        intentFilter.addAction("com.write_false");
        intentFilter.addAction("com.geil.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.geil.CharacteristicChanged_otd_two");
        intentFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        //设置配对码失败
        intentFilter.addAction("com.geil.btslock.broadcast.setpari");
        //设置配对码成功
        intentFilter.addAction("com.geil.btslock.broadcast.setpariok");
        return intentFilter;
    }


    /**
     * Clears the upload counters and connection flags but leaves timers, the cancel flag and the
     * byte buffers alone; init_alldata covers those.
     */
    private void restoreState(int nums) {
        number = 0;
        num = 0;
        sendnum = 0;
        filelength = 0;
        oad_n = 0;
        bt = false;
        otdconnectstate = false;
        otdstate = false;
        write_step = 0;
        updateotd = false;
    }

    /**
     * Full reset before or after an upload: counters and flags, both timers (cancelled and
     * nulled), and fresh zeroed buffers for the version, image and packet data.
     */
    private void init_alldata(int nums) {
        restoreState(nums);
        flag_num = 0;
        if (outtimeTimer != null) {
            outtimeTimer.cancel();
            outtimeTimer = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        norememberpassword = 0;
        allowpairkeystate = 0;
        // After this reset serviceversion holds two zero bytes, which buildUint16 reads as version
        // 0 with an even variant bit.
        serviceversion = new byte[2];
        ota_data = null;
        file_a_data = null;
        img_topdata = new byte[8];
        allowupgrade = new byte[2];
    }

    /**
     * Loads the local image on a worker thread. It splits the file into 16-byte blocks plus a
     * remainder, pulls the version and header bytes from offset 4, then either continues to
     * message 14 (flag false) or only records the local version in locdimg (flag true).
     */
    private void FileLength(final boolean flag) {
        new Thread() {
            @Override
            public void run() {
                try {
                    File file = new File(Environment.getExternalStorageDirectory(),
                            "walnut_img.bin");
                    fis = new FileInputStream(file);
                    if (fis != null) {
                        // read returns -1 for an empty file, which skips all parsing below.
                        filelength = fis.read(alllength);
                    }

                    fis.close();
                    if (filelength != -1) {
                        file_a_data = new byte[filelength];
                        // For example, a 1000-byte file gives number 62 full blocks and num 8
                        // leftover bytes.
                        number = (filelength) / otalength;
                        num = (filelength) % otalength;
                        flag_num = number;
                        byte[] ver = new byte[2];
                        System.arraycopy(alllength, 0, file_a_data, 0,
                                filelength);
                        // The header copies need at least 12 bytes of file data.
                        System.arraycopy(file_a_data, 4, img_topdata, 0, 8);
                        System.arraycopy(file_a_data, 4, ver, 0, 2);
                        version = GeilPublicMethod.buildUint16(ver);
                        GeilPublicMethod.buildUint16(serviceversion);
                        if (!flag) {
                            handler.sendEmptyMessage(14);
                        } else {
                            System.arraycopy(file_a_data, 4, locdimg, 0, 2);
                        }
                    } else {
                        printinfo.setPrintSystemInfo("本地没有数据读取.....");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            ;
        }.start();
    }

    /**
     * Opens the BLE link for the current broadcast_state and write_step. It is called with true
     * for the version check and the image write, and with false for the check after an upload.
     */
    private void buletootlConnection(boolean flag_) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver may already have been unregistered in back(); the catch absorbs the
        // exception unregisterReceiver then throws.
        try {
            if (updateprogress != null) {
                if (updateprogress.isShown()) {
                    testlayout.setVisibility(View.GONE);
                }
            }
            unregisterReceiver(mBroadcastReceiver);
        } catch (Exception i) {

        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the progress bar is visible, returning false without calling super blocks the back
        // key, so an upload cannot be left half done.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (updateprogress != null) {
                if (updateprogress.isShown()) {
                    return false;
                } else {
                    back();
                }
            } else {
                back();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.allowpairkey_back:
                if (updateprogress != null) {
                    if (updateprogress.isShown()) {

                    } else {
                        back();
                    }
                } else {
                    back();
                }
                break;
            case R.id.allowpairkey_imagebutton:
                // Pressing the button asks the peripheral manager to advertise a pairing change:
                // flag 0 sends mode 1 with code 15, and any other flag sends mode 0 with code 14.
                // The stored flag only changes later, through the success broadcast.
                blePeripheralManager = BLEPeripheralManager.getInstance();
                LogUtil.d("allowpairkeystate = "+allowpairkeystate);
                if (GeilBlueToothLockKey.localKey.getIsPreparationeKey() == 0) {
                    blePeripheralManager.sethInterface(new HandleSetPair(GeilBlueToothLockKey.localKey, this, GeilBlueToothLockKey.localKey.getPassWord(), 1));
                    blePeripheralManager.mStartAdvertising(this,GeilBlueToothLockKey.localKey, 15);
                } else {
                    blePeripheralManager.sethInterface(new HandleSetPair(GeilBlueToothLockKey.localKey, this, GeilBlueToothLockKey.localKey.getPassWord(), 0));
                    blePeripheralManager.mStartAdvertising(this, GeilBlueToothLockKey.localKey, 14);
                }

                break;
            case R.id.update_otd:
                // The firmware update is refused at API 18 and below, so that entry point reaches
                // only the non-18 write path.
                if (getSystemVersion() <= 18) {
                    Toast.makeText(GeilAllowPairKey.this, getResources().getString(R.string.GeilAllowPairKey_11), Toast.LENGTH_LONG).show();
                    return;
                }
                // A visible progress bar means an upload is running, so the click offers to
                // cancel; otherwise the state is reset, the link closed, and after a 100 ms pause
                // message 23 starts the check.
                if (updateprogress != null) {
                    if (updateprogress.isShown()) {
                        flag_num = -1;
                        cancelUpdate();
                    } else {
                        init_alldata(14);
                        mBleController.shutdownConnection();
                        new Thread() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                handler.sendEmptyMessage(23);
                            }
                        }.start();
                    }
                } else {
                    init_alldata(14);
                    mBleController.shutdownConnection();
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            handler.sendEmptyMessage(23);
                        }
                    }.start();
                }
                break;
            default:
                break;
        }

    }


    /**
     * Leaves the screen unless an upload is visible. It closes the BLE link and unregisters the
     * receiver, ignoring failures, before finishing with the back animation.
     */
    private void back() {
        if (updateprogress != null) {
            if (updateprogress.isShown()) {
                Toast.makeText(GeilAllowPairKey.this, getResources().getString(R.string.GeilAllowPairKey_5), Toast.LENGTH_LONG).show();
            } else {
                try {
                    mBleController.shutdownConnection();
                    unregisterReceiver(mBroadcastReceiver);
                } catch (Exception i) {

                }
                finish();
                overridePendingTransition(R.anim.activity_back,
                        R.anim.activity_finish);
            }
        } else {
            try {
                mBleController.shutdownConnection();
                unregisterReceiver(mBroadcastReceiver);
            } catch (Exception i) {

            }
            finish();
            overridePendingTransition(R.anim.activity_back,
                    R.anim.activity_finish);
        }

    }


    /**
     * Write step used by the sender loop of message 7 and by message 22. The loop stops when a
     * call does not advance sendnum.
     */
    private void update_BLEConnection() {

    }

    /**
     * Writes the next image block without waiting for a response, with pacing: after every 4th
     * block it sleeps 80 ms, and after every 128th it sleeps 1 s. For example, sendnum 3 gives
     * block 4 and 80 ms, and sendnum 127 gives block 128 and 1 s.
     */
    private void otdUpdate() {
        try {
            if ((sendnum + 1) % 128 == 0) {
                Thread.sleep(1000);
            } else if ((sendnum + 1) % 4 == 0) {
                Thread.sleep(80);
            }
        } catch (InterruptedException e2) {
            e2.printStackTrace();
        }
        // Nothing is sent for an image with no full blocks. On the first call the write
        // characteristic is looked up once; if the OAD service is absent, the method returns and
        // leaves otdconnectstate set.
        if (number != 0) {
            if (!otdconnectstate) {
                otdconnectstate = true;
                if (mGattServer_oad == null) {
                    return;
                }
                mWriteBluetoothGattCharacteristic_oad = mGattServer_oad
                        .getCharacteristic(UUID
                                .fromString(GeilConstant.WRITE_UUID_OTD_FFCTWO));
            }
            if (sendnum < number) {
                // The packet is the 2-byte block index followed by 16 file bytes from offset 16
                // times the index. For example, block 5 carries file bytes 80 to 95.
                allowupgrade = GeilPublicMethod.shortByte_((short) sendnum);
                ota_data = new byte[allowupgrade.length + otalength];
                System.arraycopy(file_a_data, otalength * sendnum, ota_data,
                        allowupgrade.length, otalength);
                System.arraycopy(allowupgrade, 0, ota_data, 0,
                        allowupgrade.length);
                printinfo.setPrintLogInfo(TAG, "e", "开始写..." + sendnum);
                write_step = 4;
                mWriteBluetoothGattCharacteristic_oad.setValue(ota_data);
                mWriteBluetoothGattCharacteristic_oad
                        .setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                mBleController
                        .Write(mWriteBluetoothGattCharacteristic_oad);
                // sendnum advances only after the write is queued, which is how the sender loop
                // sees progress; message 13 then refreshes the bar.
                sendnum++;
                handler.sendEmptyMessage(13);
            }
            // Tail packet: it copies num bytes and leaves the rest of the 16-byte payload zeroed.
            // The index bytes come from shortByte, not shortByte_.
            if (sendnum == num && num != 0) {
                allowupgrade = GeilPublicMethod.shortByte((short) sendnum);
                ota_data = new byte[allowupgrade.length + otalength];
                System.arraycopy(file_a_data, otalength * sendnum, ota_data,
                        allowupgrade.length, num);
                System.arraycopy(allowupgrade, 0, ota_data, 0,
                        allowupgrade.length);
                write_step = 4;
                mWriteBluetoothGattCharacteristic_oad.setValue(ota_data);
                mWriteBluetoothGattCharacteristic_oad
                        .setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                mBleController
                        .Write(mWriteBluetoothGattCharacteristic_oad);
            }
        }
    }

    /**
     * API 18 variant of the block writer: no pacing sleeps and the default write type, with
     * otherwise the same one-time characteristic lookup and block layout.
     */
    private void otdUpdate_4_3() {
        if (number != 0) {
            if (!otdconnectstate) {
                otdconnectstate = true;
                if (mGattServer_oad == null) {
                    return;
                }
                mWriteBluetoothGattCharacteristic_oad = mGattServer_oad
                        .getCharacteristic(UUID
                                .fromString(GeilConstant.WRITE_UUID_OTD_FFCTWO));
            }
            if (number > sendnum) {
                // The 2-byte prefix here is whatever allowupgrade already holds (two zero bytes
                // after init_alldata), since it is not rebuilt from sendnum for full blocks.
                ota_data = new byte[allowupgrade.length + otalength];
                System.arraycopy(file_a_data, otalength * sendnum, ota_data,
                        allowupgrade.length, otalength);
                System.arraycopy(allowupgrade, 0, ota_data, 0,
                        allowupgrade.length);
                write_step = 4;
                printinfo.setPrintLogInfo(TAG, "e", "开始写..." + sendnum);
                mWriteBluetoothGattCharacteristic_oad.setValue(ota_data);
                mBleController
                        .Write(mWriteBluetoothGattCharacteristic_oad);
                handler.sendEmptyMessage(13);
                sendnum++;
            }
            // Same tail condition and zero-padded layout as in otdUpdate.
            if (sendnum == num && num != 0) {
                allowupgrade = GeilPublicMethod.shortByte((short) sendnum);
                ota_data = new byte[allowupgrade.length + otalength];
                System.arraycopy(file_a_data, otalength * sendnum, ota_data,
                        allowupgrade.length, num);
                System.arraycopy(allowupgrade, 0, ota_data, 0,
                        allowupgrade.length);
                write_step = 4;
                mWriteBluetoothGattCharacteristic_oad.setValue(ota_data);
                mBleController
                        .Write(mWriteBluetoothGattCharacteristic_oad);
            }
        }
    }

    /**
     * Non-cancelable prompt, so the user must choose: update continues to message 15, and decline
     * goes to message 16 for reset and disconnect.
     */
    private void updateHint() {
        AlertDialog.Builder alert = new AlertDialog.Builder(GeilAllowPairKey.this, AlertDialog.THEME_HOLO_LIGHT);
        alert.setMessage(getResources().getString(R.string.update_nut));
        alert.setCancelable(false);
        alert.setPositiveButton(R.string.dialog_update,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        handler.sendEmptyMessage(15);
                    }
                });
        alert.setNegativeButton(R.string.dialog_no,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        handler.sendEmptyMessage(16);
                    }
                });
        alert.show();
    }

    /**
     * Shown while an upload runs. Confirming cancels (message 16 plus the -1 flag); declining
     * clears the flag and resumes through message 7, or through message 22 on API 18.
     */
    private void cancelUpdate() {
        AlertDialog.Builder alert = new AlertDialog.Builder(GeilAllowPairKey.this, AlertDialog.THEME_HOLO_LIGHT);
        alert.setMessage(getResources().getString(R.string.update_nut_cancel));
        alert.setPositiveButton(R.string.nut_cancel_update,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Setting flag_num to -1 in addition to message 16 stops the sender
                        // thread, which does not check sendnum alone.
                        handler.sendEmptyMessage(16);
                        testlayout.setVisibility(View.GONE);
                        sendnum = 0;
                        flag_num = -1;
                    }
                });
        alert.setNegativeButton(R.string.dialog_gono,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        testlayout.setVisibility(View.GONE);
                        flag_num = 0;
                        if (getSystemVersion() != 18) {
                            handler.sendEmptyMessage(7);
                        } else {
                            handler.sendEmptyMessage(22);
                        }
                    }
                });
        alert.show();
    }

    /**
     * True as soon as any network reports CONNECTED. An exception while scanning shows a toast and
     * gives false.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager mgr = (ConnectivityManager) getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] info = mgr.getAllNetworkInfo();
        if (info != null) {
            try {
                for (int i = 0; i < info.length; i++) {
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            } catch (Exception e) {
                Toast.makeText(
                        GeilAllowPairKey.this,
                        getResources().getString(
                                R.string.GeilAllowPairKey_12),
                        Toast.LENGTH_LONG).show();
            }

        }
        return false;
    }

    /**
     * Explains that no network is available; the positive button opens the wireless settings, and
     * the negative one only closes the dialog.
     */
    private void toast(Context context) {
        new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT)
                .setTitle(getResources().getString(R.string.GeilAllowPairKey_13))
                .setMessage(getResources().getString(R.string.GeilAllowPairKey_14))
                .setPositiveButton(getResources().getString(R.string.GeilAllowPairKey_15), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(
                                android.provider.Settings.ACTION_WIRELESS_SETTINGS);
                        startActivity(intent);
                    }
                })
                .setNegativeButton(getResources().getString(R.string.GeilAllowPairKey_16), null).create().show();

    }

    /**
     * Runs on a worker thread. During an upload it reloads the local image; otherwise it parses
     * update info with "A" and "B" entries, each holding ver, name and md5, and then connects for
     * the version read.
     */
    private void checkVersion_Update_() {
        if (updateprogress != null && updateprogress.isShown()) {
            FileLength(false);
        } else {
            String verupdate = "SSS";
            if (verupdate != null) {
                try {
                    // A parse failure posts message 16, which resets the counters and disconnects.
                    JSONObject jsonobj = new JSONObject(verupdate);
                    if ((jsonobj != null) && (jsonobj.length() > 0)) {
                        JSONObject obj_a = jsonobj.getJSONObject("A");
                        JSONObject obj_b = jsonobj.getJSONObject("B");
                        ver_a = obj_a.getInt("ver");
                        filename_a = obj_a.getString("name");
                        md5_a = obj_a.getString("md5");
                        ver_b = obj_b.getInt("ver");
                        filename_b = obj_b.getString("name");
                        md5_b = obj_b.getString("md5");
                        // These two values tell the connection step that version info is ready to
                        // be read from the peripheral.
                        write_step = 1;
                        broadcast_state = 6;
                        buletootlConnection(true);
                    }
                } catch (JSONException e) {
                    handler.sendEmptyMessage(16);
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Overload for a named file on the server; message 15 calls it with filename_a or filename_b
     * on a worker thread.
     */
    private void FileLength(final String url, final String filename) {
        new Thread() {
            @Override
            public void run() {
            }

            ;
        }.start();
    }


    /**
     * Posts to the handler so that starting the install activity happens on the main thread.
     */
    private void down() {
        handler.post(new Runnable() {
            public void run() {
                update();
            }
        });
    }

    /**
     * Asks the system to open the downloaded file named by filename from external storage as an
     * Android package.
     */
    void update() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(Environment
                        .getExternalStorageDirectory(), filename)),
                "application/vnd.android.package-archive");
        startActivity(intent);
    }

    /**
     * Turns mobile data on through reflection: it reads the ConnectivityManager's mService field
     * and calls its setMobileDataEnabled(true). Each reflective failure is printed and ignored.
     */
    private void isOpen3G() {
        ConnectivityManager conman = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        Class<?> conmanclass;
        try {
            conmanclass = Class.forName(conman.getClass().getName());

            final Field iConnectivityfield = conmanclass
                    .getDeclaredField("mService");
            iConnectivityfield.setAccessible(true);
            final Object iConnectivitymananger = iConnectivityfield
                    .get(conman);
            final Class<?> icmc = Class.forName(iConnectivitymananger
                    .getClass().getName());
            final Method setmethod = icmc.getDeclaredMethod(
                    "setMobileDataEnabled", Boolean.TYPE);
            setmethod.setAccessible(true);
            setmethod.invoke(iConnectivitymananger, true);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }

    }

    /**
     * The API level, used to pick the API 18 write paths and to block the update at 18 and below.
     */
    private int getSystemVersion() {
        return Build.VERSION.SDK_INT;
    }


    /**
     * Keeps at most one pending timeout: the old timer is cancelled before a fresh one schedules a
     * single task after the given milliseconds.
     */
    private void setConnectionOutTimes(long time) {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, time);
    }
}
