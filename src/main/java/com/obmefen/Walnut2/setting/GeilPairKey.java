/*
 * Lets the user add a lock key by scanning a QR code, and also opens a cloud-key screen or a help
 * screen, then drives Bluetooth pairing for the scanned key. A scan result returns through
 * onActivityResult and is split and decrypted in analysisDimension. Its JSON fields fill the
 * shared localKey, which is handed to the BLEPeripheralManager singleton to start advertising.
 * Pairing outcomes arrive as broadcasts to mBroadcastReceiver, registered between onResume and
 * onPause. On success it opens GeilBlueToothLockKey; on an error code it may retry with the same
 * localKey and a password, and screen-off and user-present broadcasts start or stop
 * SmartUnlockService.
 */
package com.obmefen.Walnut2.setting;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.obmefen.Walnut2.BaseActivity;
import com.obmefen.Walnut2.R;
import com.obmefen.Walnut2.activity.KSCloudKeyObtain;
import com.obmefen.Walnut2.bluetoothle.BLEPeripheralManager;
import com.obmefen.Walnut2.bluetoothle.HandlePreparationeKey;
import com.obmefen.Walnut2.model.LocalKeyDAO;
import com.obmefen.Walnut2.model.LocalKeyModel;
import com.obmefen.Walnut2.qrcode.core.CaptureActivity;
import com.obmefen.Walnut2.service.SmartUnlockService;
import com.obmefen.Walnut2.utils.DESUtil;
import com.obmefen.Walnut2.utils.GeilConstant;
import com.obmefen.Walnut2.utils.GeilPublicMethod;
import com.obmefen.Walnut2.utils.LogUtil;
import com.obmefen.Walnut2.view.CustomProgressDialog;

import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

public class GeilPairKey extends BaseActivity implements View.OnClickListener {

    /**
     * Request code for the system Bluetooth-enable dialog; onActivityResult ignores its cancelled
     * result, and one pairing error path reuses it.
     */
    private static final int REQUEST_ENABLE_BT = 1;// 请求打开蓝牙
    /**
     * Passed to requestPermissions; onRequestPermissionsResult does not check it, so a grant does
     * not open the scanner by itself.
     */
    private static final int REQUEST_PERMISSION_CAMERA_CODE = 12;// 调用摄像头请求权限之后
    private static final String TAG = GeilPairKey.class.getSimpleName();
    private ImageButton howtoscandata = null;
    /**
     * Progress dialog built in initView; blueToothScan_Connection shows it and mHandler dismisses
     * it.
     */
    private CustomProgressDialog dialog = null;
    /**
     * One Intent reused for every navigation from onClick; each use calls setClass first, which
     * replaces the previous target.
     */
    private Intent mIntent = null;
    private Timer mTimer = null;
    private Button btn_for_aqrcode;// 打开摄像头扫描二维码
    private Button btn_for_icloudcode;// 获取云钥匙
    /**
     * Key being paired; analysisDimension fills it from the QR payload, and both retry paths in
     * the receiver pass this same object again, so a retry resends the last scanned key data.
     */
    private LocalKeyModel localKey;
    private ImageButton trialbutton = null;
    /**
     * Fields parsed from the decrypted QR JSON and copied into localKey before advertising.
     */
    private int keyType;
    /**
     * Password field of the dialog built for error code 18; kept as a field so the positive-button
     * listener can read it after the dialog is shown.
     */
    private EditText keyname;

    private String lockdata = null;
    private String peripheralName = null;
    private String pairKey = null;

    private BLEPeripheralManager blePeripheralManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main_alert_dialog);
        initView();
    }

    // 初始化个控件和视图事件
    private void initView() {
        // Builds the progress dialog and wires the four buttons to onClick. localKey starts as an
        // empty model until a scan fills it.
        dialog = CustomProgressDialog.createDialog(this);
        mIntent = new Intent();
        localKey = null;
        localKey = new LocalKeyModel();
        howtoscandata = (ImageButton) findViewById(R.id.scandata_how);
        btn_for_aqrcode = (Button) findViewById(R.id.btn_for_aqrcode);
        btn_for_icloudcode = (Button) findViewById(R.id.btn_for_icloudcode);
        trialbutton = (ImageButton) findViewById(R.id.imageButton);
        howtoscandata.setOnClickListener(this);
        btn_for_aqrcode.setOnClickListener(this);
        btn_for_icloudcode.setOnClickListener(this);
        trialbutton.setOnClickListener(this);
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        // If Bluetooth is off, asks the system to turn it on; the user's answer comes back to
        // onActivityResult under REQUEST_ENABLE_BT, where a cancel is ignored.
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(
                    BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }
    }

    // 动作监听器 相应点击事件
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.scandata_how:
                mIntent.setClass(this, GeilPairkeyHelp.class);
                startActivity(mIntent);
                overridePendingTransition(R.anim.activity_2_enter_in,
                        R.anim.activity_2_enter_out);
                break;
            case R.id.imageButton:
                // Closes this screen with the same transition pair used when opening the help
                // screen.
                this.finish();
                overridePendingTransition(R.anim.activity_2_enter_in,
                        R.anim.activity_2_enter_out);
                break;
            case R.id.btn_for_aqrcode:
                // From API 23 the camera permission is checked at runtime; if it is missing, only
                // the request is made, and the scanner opens on a later tap once granted. Below
                // API 23 the scanner opens directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    //验证是否许可权限
                    int CAMERA_OK = checkSelfPermission(Manifest.permission.CAMERA);
                    if (CAMERA_OK != PackageManager.PERMISSION_GRANTED) {
                        requestCameraPermission();
                    } else {
                        mIntent.setClass(this, CaptureActivity.class);
                        // Request code 2 is what onActivityResult checks before reading the
                        // SCAN_RESULT extra.
                        startActivityForResult(mIntent, 2);
                        overridePendingTransition(R.anim.push_in, R.anim.push_out);

                    }
                } else {
                    mIntent.setClass(this, CaptureActivity.class);
                    startActivityForResult(mIntent, 2);
                    overridePendingTransition(R.anim.push_in, R.anim.push_out);

                }

                break;
            case R.id.btn_for_icloudcode:
                mIntent.setClass(this, KSCloudKeyObtain.class);
                startActivity(mIntent);// 请求云钥匙
                overridePendingTransition(R.anim.push_in, R.anim.push_out);
                break;
            default:
                break;
        }
    }

    // 请求摄像头权限
    private void requestCameraPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_PERMISSION_CAMERA_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only forwards to super; nothing follows a grant or a denial.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    // 初始化广播过滤器
    private IntentFilter makeGattUpdateIntentFilter() {
        // Two system screen-state actions plus three app-defined pairing actions; only these reach
        // onReceive.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_USER_PRESENT);
        intentFilter.addAction("com.geil.btslock.broadcast.parikey.ok");
        intentFilter.addAction("com.geil.btslock.broadcast.parikey.error");
        intentFilter.addAction("com.geil.btslock.broadcast.managerpassword");
        return intentFilter;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered with GeilConstant.BROADCAST_PERMISSION, so only senders holding that
        // permission are delivered; a null scheduler runs onReceive on the main thread.
        registerReceiver(mBroadcastReceiver, makeGattUpdateIntentFilter(), GeilConstant.BROADCAST_PERMISSION, null);  //注册广播
    }

    @Override
    protected void onPause() {
        super.onPause();
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
        // and onDestroy repeats this call after onPause has already run, so the exception is
        // swallowed in both places.
        try {
            unregisterReceiver(mBroadcastReceiver);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            unregisterReceiver(mBroadcastReceiver);
        } catch (Exception e) {
        }
    }

    public void onSaveInstanceState(Bundle toSave) {
        super.onSaveInstanceState(toSave);
    }

    /**
     * 广播接收器：处理屏幕状态变化和配对结果
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            // Dispatches on the action string; the pairing branches drive the BLEPeripheralManager
            // singleton directly.
            final String action = intent.getAction();
            switch (action) {
                case Intent.ACTION_SCREEN_ON:
                    Log.d("ACTION_SCREEN_ON", "screen on");
                    break;
                // 锁屏
                case Intent.ACTION_SCREEN_OFF:
                    Log.d("ACTION_SCREEN_OFF", "screen off");
                    // Starts SmartUnlockService only when some stored key has auto-unlock set to
                    // 1.
                    if (LocalKeyDAO.findByIsAutoUnlock(1) != null) {
                        Intent intent1 = new Intent(context,
                                SmartUnlockService.class);
                        context.startService(intent1);
                    }
                    break;
                // 解锁
                case Intent.ACTION_USER_PRESENT:
                    Log.d("ACTION_USER_PRESENT", "screen unlock");
                    // Stops the service only while this app is in the foreground.
                    if (GeilPublicMethod.isAppOnForeground(GeilPairKey.this)) {
                        Intent intent1 = new Intent(context,
                                SmartUnlockService.class);
                        context.stopService(intent1);
                    }
                    break;
                case Intent.ACTION_CLOSE_SYSTEM_DIALOGS:
                    Log.i("DIALOGS", " receive Intent.ACTION_CLOSE_SYSTEM_DIALOGS");
                    break;
                case "com.geil.btslock.broadcast.parikey.ok":
                    Log.d(TAG, "BROADCASR_ACTION_PairKey_OK start.....");
                    // On success the operation type is reset to 0, the prompt hidden and the link
                    // dropped before leaving. CLEAR_TOP closes any activities above an existing
                    // GeilBlueToothLockKey, so Back does not return here.
                    blePeripheralManager = BLEPeripheralManager.getInstance();
                    blePeripheralManager.setoType(0);
                    blePeripheralManager.hidePrompt();
                    blePeripheralManager.disconnectDevice();
                    Toast.makeText(GeilPairKey.this, getResources()
                            .getString(R.string.Pairing_success), Toast.LENGTH_LONG).show();
                    Intent intent1 = new Intent(GeilPairKey.this,
                            GeilBlueToothLockKey.class);
                    intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent1);
                    break;
                case "com.geil.btslock.broadcast.parikey.error":
                    Log.d(TAG, "BROADCASR_ACTION_PairKey_ERROR start...");
                    // pError is a signed byte, so the negative case labels match raw codes above
                    // 127. A missing extra yields 0, which matches no case and does nothing.
                    byte pError = intent.getByteExtra("pError", (byte) 0);
                    switch (pError) {// 不同的错误码
                        case 1:
                            Toast.makeText(GeilPairKey.this.getApplicationContext(),
                                    getResources().getString(R.string.bluetooth_unavailable_error),
                                    Toast.LENGTH_LONG).show();
                            break;
                        case 2: // 手机不支持蓝牙
                            Toast.makeText(GeilPairKey.this.getApplicationContext(),
                                    R.string.device_unsupport_error, Toast.LENGTH_SHORT)
                                    .show();
                            // 提示用户打开蓝牙
                            Intent enableBtIntent = new Intent(
                                    BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            // Uses the same request code as the startup enable request, so
                            // onActivityResult handles its cancel the same way.
                            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                            break;
                        case 4:
                            Toast.makeText(GeilPairKey.this.getApplicationContext(),
                                    R.string.connecting_timeout_error, Toast.LENGTH_LONG).show();
                            break;
                        case 6:
                            Toast.makeText(GeilPairKey.this.getApplicationContext(),
                                    R.string.device_unsupport_error, Toast.LENGTH_LONG)
                                    .show();
                            // Codes 6 and 17 end the attempt by disconnecting and hiding the
                            // prompt; codes 1, 4 and -120 only show a toast and leave the
                            // connection as it is.
                            blePeripheralManager = BLEPeripheralManager.getInstance();
                            blePeripheralManager.disconnectDevice();
                            blePeripheralManager.hidePrompt();
                            break;
                        case 17:   // 钥匙数量已满
                            Toast.makeText(GeilPairKey.this, getResources().getString(R.string.Full_key), Toast.LENGTH_LONG).show();
                            blePeripheralManager = BLEPeripheralManager.getInstance();
                            blePeripheralManager.disconnectDevice();
                            blePeripheralManager.hidePrompt();
                            break;
                        case -120:
                            Toast.makeText(GeilPairKey.this.getApplicationContext(),
                                    getResources().getString(R.string.GeilPairKey_4),
                                    Toast.LENGTH_LONG).show();
                            break;
                        case -107: // 延时后使用默认密码重新发起配对
                            // This Handler binds to the main looper, because onReceive runs on the
                            // main thread. After 1000 ms it rebuilds the handler interface with
                            // fixed password bytes and restarts advertising with the same localKey
                            // and arguments a scan uses.
                            new Handler().postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    BLEPeripheralManager bManager = BLEPeripheralManager
                                            .getInstance();
                                    bManager.sethInterface(new HandlePreparationeKey(
                                            localKey, GeilPairKey.this, "123456"
                                            .getBytes()));
                                    bManager.setoType(3);
                                    bManager.mStartAdvertising(GeilPairKey.this,
                                            localKey, 1);
                                }
                            }, 1000);
                            break;
                        case 18:
                            blePeripheralManager = BLEPeripheralManager.getInstance();
                            // Hides the prompt, then asks for a password in a masked field with a
                            // phone keypad before retrying.
                            blePeripheralManager.hidePrompt();
                            AlertDialog.Builder builder = new AlertDialog.Builder(
                                    GeilPairKey.this, 5);
                            View view = View.inflate(GeilPairKey.this,
                                    R.layout.line_set_psd, null);// 获布局
                            builder.setView(view);
                            builder.setTitle(getResources().getString(R.string.admin_ok));
                            builder.setMessage(getResources().getString(
                                    R.string.Pairing_need_admin));
                            keyname = (EditText) view.findViewById(R.id.set_psw);
                            keyname.setInputType(InputType.TYPE_CLASS_PHONE); // 数字键盘
                            keyname.setTransformationMethod(PasswordTransformationMethod
                                    .getInstance()); // 内容会变成小黑点
                            builder.setNegativeButton(getResources()
                                    .getString(R.string.GeilPairKey_1), new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface arg0, int arg1) {
                                    // 取消按钮并将弹出框关闭
                                }
                            });
                            builder.setPositiveButton(getResources().getString(R.string.GeilPairKey_2),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            String passwd = keyname.getText().toString();
                                            // Exactly six characters are accepted; for example
                                            // "12345" or "1234567" only shows a toast, and the
                                            // dialog closes without a retry.
                                            if (passwd == null
                                                    || passwd.length() < 6
                                                    || passwd.length() > 6) {
                                                Toast.makeText(
                                                        GeilPairKey.this
                                                                .getApplicationContext(),
                                                        getResources().getString(R.string.GeilPairKey_3),
                                                        Toast.LENGTH_LONG).show();
                                            } else {
                                                // Retries with the entered password bytes, in the
                                                // same order as the other paths: handler interface,
                                                // operation type 3, then advertising.
                                                blePeripheralManager = BLEPeripheralManager
                                                        .getInstance();
                                                blePeripheralManager
                                                        .sethInterface(new HandlePreparationeKey(
                                                                localKey,
                                                                GeilPairKey.this,
                                                                passwd.getBytes()));
                                                blePeripheralManager.setoType(3);
                                                blePeripheralManager.mStartAdvertising(
                                                        GeilPairKey.this, localKey, 1);
                                            }
                                        }
                                    });
                            builder.show();

                            break;
                    }
                    break;
            }
        }
    };

    private Handler mHandler = new Handler() {
        // Messages 1 and 2 both cancel any pending timer. Only if the progress dialog is still
        // showing do they dismiss it and shut down the BLE connection; message 1 also shows the
        // Connection_timeout text.
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    if (mTimer != null) {
                        mTimer.cancel();
                        mTimer = null;
                    }
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                        mBleController.shutdownConnection();
                        Toast.makeText(GeilPairKey.this, getResources().getString(R.string.Connection_timeout),
                                Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 2:
                    if (mTimer != null) {
                        mTimer.cancel();
                        mTimer = null;
                    }
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                        mBleController.shutdownConnection();
                    }
                    break;
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtil.d("requestCode=" + requestCode + "resultCode =" + resultCode);
        // Skips only a cancelled Bluetooth-enable request; every other result reaches the scan
        // check. For example, requestCode 1 with RESULT_OK passes here, fails the next test and is
        // logged as a scan failure.
        if (requestCode != REQUEST_ENABLE_BT || resultCode != Activity.RESULT_CANCELED) {
            if (requestCode == 2 && data != null && resultCode != Activity.RESULT_CANCELED) {
                switch (requestCode) {
                    case 2:
                        String scanresult = data.getStringExtra("SCAN_RESULT");
                        // An absent or empty scan result shows a toast and stops here.
                        if (scanresult == null || scanresult.equals("")) {
                            //二维码数据为空！！！
                            Toast.makeText(GeilPairKey.this,getResources()
                                    .getString(R.string.GeilPairKey_5),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            // A payload made only of digits is rejected before parsing; for
                            // example "1024" is rejected, while "ab-cd" goes on to
                            // analysisDimension.
                            if (isLetterDigitOrChinese(scanresult)) {
                                Toast.makeText(GeilPairKey.this,getResources()
                                        .getString(R.string.GeilPairKey_6),
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                analysisDimension(scanresult);
                            }
                        }

                        break;
                }
            } else {
                LogUtil.d("二维码扫描返回失败！！");
            }
        }
    }

    /**
     * Parses a scanned code of the form ciphertext-key and, if it decodes to the expected JSON,
     * starts pairing; every failure is reported only by a toast.
     */
    private String analysisDimension(String dimensiondata) {
        String resultdata = null;
        String decryptdata = null;
        if (dimensiondata != null) {
            // Splits at the last '-': for "abc-de-XYZ" the key is "XYZ" and the data "abc-de".
            // Without any '-' the code is rejected.
            int fromkeylength = dimensiondata.lastIndexOf("-");
            if (fromkeylength == -1) {
                Toast.makeText(GeilPairKey.this, getResources().getString(R.string.GeilPairKey_6), Toast.LENGTH_SHORT).show();
            } else {
                String decryptkey = dimensiondata.substring(fromkeylength + 1, dimensiondata.length());
                String encryptdata = dimensiondata.substring(0, fromkeylength);

                if (decryptkey != null && encryptdata != null) {
                    try {
                        // Both parts are Base64-decoded with NO_PADDING and passed to DESUtil with
                        // false, and the returned bytes become the text parsed below. If this
                        // throws, decryptdata stays null, the JSON step then fails on "{null}",
                        // and a second toast follows.
                        decryptdata = new String(DESUtil.DES_Encrypt_Decrypt(
                                Base64.decode(encryptdata.getBytes(), Base64.NO_PADDING),
                                Base64.decode(decryptkey.getBytes(), Base64.NO_PADDING), false));
                    } catch (RuntimeException ex) {
                        Toast.makeText(GeilPairKey.this, getResources().getString(R.string.GeilPairKey_7), Toast.LENGTH_SHORT).show();
                    }

                    try {
                        // The plaintext is a JSON body without braces, so braces are added. For
                        // example "keyType":"2","lockData":"L","peripheralName":"P","pairKey":"K"
                        // gives keyType 2. A missing field raises JSONException; a non-numeric
                        // keyType raises NumberFormatException.
                        JSONObject obj = new JSONObject("{" + decryptdata + "}");
                        Boolean bol = true;
                        LogUtil.d("obj= "+obj);
                        keyType = Integer.parseInt(obj.getString("keyType"));
                        lockdata = obj.getString("lockData");
                        peripheralName = obj.getString("peripheralName");
                        pairKey = obj.getString("pairKey");
                        if (bol) {
                            // Before pairing, the key gets id 0, the pairKey text as its personal
                            // key bytes and a two-byte zero code version.
                            localKey.setKeyId(0);
                            localKey.setKeytype(keyType);
                            localKey.setLockData(lockdata);
                            localKey.setPeripheralName(peripheralName);
                            localKey.setPersonalKey(pairKey.getBytes());
                            localKey.setCodeVer(new byte[]{0, 0});
                            blePeripheralManager = BLEPeripheralManager
                                    .getInstance();
                            // A scan-started pairing passes null password bytes; the handler
                            // interface and type 3 are set before advertising begins.
                            blePeripheralManager
                                    .sethInterface(new HandlePreparationeKey(
                                            localKey, this, null));
                            blePeripheralManager.setoType(3);
                            blePeripheralManager.mStartAdvertising(
                                    GeilPairKey.this, localKey, 1);
                        }
                    } catch (JSONException | NumberFormatException e) {
                        e.printStackTrace();

                        Toast.makeText(GeilPairKey.this, getResources().getString(R.string.GeilPairKey_7), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(GeilPairKey.this, getResources().getString(R.string.GeilPairKey_7), Toast.LENGTH_SHORT).show();
                }
            }
        }
        return resultdata;
    }

    //判断字符串是否是数字
    public static boolean isLetterDigitOrChinese(String str) {
        // Matches only strings made entirely of ASCII digits that contain at least one digit from
        // 1 to 9: "007" matches, while "000" and "" do not.
        String regex = "^[0-9]*[1-9][0-9]*$";
        return str == null ? false : str.matches(regex);
    }

    @Override
    public void blueToothScan_Connection(int flag) {
        // Flag 1 or 2 picks the message; any other flag keeps the previous text. The dialog is
        // made non-cancelable and shown only if not already visible, so repeated calls just update
        // the text.
        if (flag == 1) {
            dialog.setMessage(getResources().getString(R.string.GeilPairKey_9));// 调制Dialog提示内容
        } else if (flag == 2) {
            dialog.setMessage(getResources().getString(R.string.GeilPairKey_10));// 调制Dialog提示内容
        }
        dialog.setCancelable(false);
        if (!dialog.isShowing())
            dialog.show();// 显示Dialog
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);// 监听安卓返回按键
    }

}
