/*
 * Runs a firmware update for a Bluetooth lock from an Android screen. A broadcast receiver reacts
 * to GATT events, decrypts what the lock sends back and reads the firmware version from it. It
 * then posts numbered messages to a main-thread Handler, which drives the steps: check the
 * version, confirm an update, load a local image file, and stream it in 16-byte packets over an
 * image-transfer characteristic. Two integer fields steer which branch each event takes:
 * write_step holds the last command that was written, and broadcast_state holds what the next data
 * read means. Timers, packet counters and byte buffers are shared across both paths and are reset
 * together by restoreState and init_alldata.
 */
package com.obmefen.Walnut2.setting;

import android.app.AlertDialog;
import android.app.ProgressDialog;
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
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obmefen.Walnut2.BaseActivity;
import com.obmefen.Walnut2.R;
import com.obmefen.Walnut2.bean.KSDatabaseBean;
import com.obmefen.Walnut2.database.GeilDatabaseOperate;
import com.obmefen.Walnut2.database.SharePreferenceUtil;
import com.obmefen.Walnut2.security.AESCCMEncryptDecrypt;
import com.obmefen.Walnut2.security.GeilAuthentionPassword;
import com.obmefen.Walnut2.utils.GeilConstant;
import com.obmefen.Walnut2.utils.GeilPrintlnLogInfo;
import com.obmefen.Walnut2.utils.GeilPublicMethod;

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

public class GeilUpdateOTA_43 extends BaseActivity implements
		View.OnClickListener {
	/**
	 * Plain command bytes that are encrypted and written once notifications are on; if it is null,
	 * that step writes nothing.
	 */
	private byte[] earlywritebyte;
	private BluetoothGattCharacteristic mQ1BluetoothGattCharacteristic;
	private BluetoothGattCharacteristic mWriteBluetoothGattCharacteristic;
	private GeilDatabaseOperate operate = null;
	private KSDatabaseBean databasebean = null;
	private KSDatabaseBean mGeilDatabaseBean = null;
	private GeilAuthentionPassword authentionpassword = null;
	/**
	 * Characteristic on the image-transfer service used for the 8-byte image header and for every
	 * firmware packet.
	 */
	private BluetoothGattCharacteristic mWriteBluetoothGattCharacteristic_oad = null;
	private String TAG = "GeilAllowPairKey";
	private BluetoothGattService mGattServer = null;
	private BluetoothGattService mGattServer_oad = null;
	private AESCCMEncryptDecrypt aesccmdecrypt = null;

	// step 1：指令步骤第一步。 step 2：指令步骤第二步
	private int write_step = 0;
	/**
	 * Tells the receiver how to treat the next data read: 1 reads the pair-key state, 2 toggles
	 * it, 4 checks the admin password, 5 authenticates before an update, 6 is a version check and
	 * 10 means the header has been sent.
	 */
	private int broadcast_state = 0;
	/**
	 * Byte counts used to split a decrypted read: 2 OTP bytes at offset 2, then 4 timestamp bytes
	 * at offset 4.
	 */
	private int otplength = 2;
	private int serverstamplength = 4;
	private int lockdatalength = 2;
	/**
	 * Keeps the broadcast_state that was active before the admin-password check, so it can be
	 * restored once the password write is confirmed.
	 */
	private int norememberpassword = 0;
	private int allowpairkeystate = 0;
	/**
	 * number is the count of whole 16-byte packets in the image, num is the count of leftover
	 * bytes, and sendnum is the index of the next packet to send.
	 */
	private int number = 0;
	private int num = 0;
	private int sendnum = 0;
	/**
	 * Payload size of one firmware packet in bytes; both the packet count and the file offsets are
	 * derived from it.
	 */
	private int otalength = 16;
	private int filelength = 0;
	/**
	 * Counts notification-enabled callbacks, so that each callback enables the next notification
	 * in the chain.
	 */
	private int oad_n = 0;
	/**
	 * Set to 0 when image B is loaded and to 1 when image A is loaded; message 10 compares it with
	 * the running image's type bit to report success.
	 */
	private int service_state = 0;
	/**
	 * Set to -1 on cancel, refusal or write failure, which stops the packet loop; it is set back
	 * to 0 when sending starts or resumes.
	 */
	private int flag_num = 0;
	private int send_num = 0;
	/**
	 * Last two bytes of the most recent decrypted read, as a 16-bit value. Bits above the lowest
	 * hold the version number, and the lowest bit holds the image type.
	 */
	byte[] serviceversion = new byte[2];
	byte[] ota_data = null;
	byte[] file_a_data = null;
	/**
	 * The eight bytes at offset 4 of the image file, written to the lock before any packets; the
	 * first two of them are also the image version.
	 */
	byte[] img_topdata = new byte[8];
	byte[] allowupgrade = new byte[2];
	/**
	 * Read buffer of 128*1024 + 2*1024 = 133120 bytes; at most that many bytes of the image file
	 * are read.
	 */
	byte[] alllength = new byte[128 * 1024 + (1024) * 2];
	byte[] img_info = new byte[2];
	/**
	 * Version bytes of the local image, copied from file offset 4 when FileLength(true) runs;
	 * message 15 compares them with serviceversion.
	 */
	byte[] locdimg = new byte[2];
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
	private SharePreferenceUtil util = null;
	private RelativeLayout updateotd_layout = null;
	private TextView updateotd_value = null;
	private TextView sendimgnum = null;
	private InputStream is = null;
	private ProgressDialog progress = null;
	private ProgressBar updateprogress = null;
	private RelativeLayout testlayout = null;
	private long starttiem = 0;
	private long endtime = 0;
	private long system_4_3_time = 0;
	private Timer timer = null;
	private short version = 0;
	private long length = 0;
	private FileInputStream fis = null;
	private ImageButton back = null;
	private Toast toast = null;
	private GeilPrintlnLogInfo printinfo = null;

	/**
	 * Inflates the update layout, opens the shared preferences store and hands the rest of the
	 * setup to init.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.updateota);
		util = new SharePreferenceUtil(this, "btelock_saveUser");
		init();
	}

	/**
	 * Loads the stored password and key records, builds the crypto helpers, wires up the click
	 * listeners and registers the GATT receiver under a broadcast permission. It then shows the
	 * "getting version" dialog and sets broadcast_state to 1, so the first data read after
	 * connecting is handled as the pair-key state read.
	 */
	private void init() {
		printinfo = new GeilPrintlnLogInfo(this);
		updateotd_layout = (RelativeLayout) this
				.findViewById(R.id.update_otd);
		back = (ImageButton) this.findViewById(R.id.updatenutota_back);
		updateotd_value = (TextView) this.findViewById(R.id.update_value);
		updateprogress = (ProgressBar) this.findViewById(R.id.updateprogress);
		sendimgnum = (TextView) this.findViewById(R.id.sendimgnum);
		testlayout = (RelativeLayout) this.findViewById(R.id.update_prg_rl);
		operate = new GeilDatabaseOperate(this);
		databasebean = operate.querypassword();
		aesccmdecrypt = new AESCCMEncryptDecrypt();
		mGeilDatabaseBean = operate.queryAll();
		authentionpassword = new GeilAuthentionPassword(this);
		progress = new ProgressDialog(this);
		progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progress.setProgress(0);
		progress.setMax(100);
		updateotd_layout.setOnClickListener(this);
		back.setOnClickListener(this);
		this.intent = this.getIntent();
		if (this.intent == null) {
			this.intent = new Intent();
		}
		// Extras are optional; with none, activity_str stays null.
		bundle = this.intent.getExtras();
		if (bundle != null) {
			activity_str = bundle.getString("activity");
		}
		// The receiver is unregistered in onDestroy, back() and the 0x83 path, each inside a
		// try/catch, because Android throws IllegalArgumentException when a receiver that is
		// already unregistered is unregistered again.
		registerReceiver(mBroadcastReceiver, makeGattUpdateIntentFilter(), GeilConstant.BROADCAST_PERMISSION, null);
		dialog.setMessage(this.getResources().getString(
				R.string.getnutversion));
		if (!dialog.isShowing()) {
			dialog.show();
		}
		broadcast_state = 1;
		buletootlConnection(true);
	}

	/**
	 * Lists the custom GATT actions the receiver handles, plus the Wi-Fi state change, which it
	 * receives but does not act on.
	 */
	private IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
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
		return intentFilter;
	}

	/**
	 * Branches on the intent action. Service discovery enables the first notification. Each
	 * notification callback enables the next one or sends the first command. Data reads are
	 * decrypted and then answered according to bt and broadcast_state. Write confirmations advance
	 * the step held in write_step. Status codes and disconnects reset state and close the
	 * connection.
	 */
	private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.geil.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {// 搜索到服务

				// Both services are cached here, because later notification and write steps look
				// them up by characteristic UUID without discovering services again.
				mGattServer = mBleController.getMyBluetoothGattService();
				// 获取oad服务
				mGattServer_oad = mBleController
						.getMyBluetoothGattService(GeilConstant.UUID_OTD_SERVICE);

				if (mGattServer != null) {
					BluetoothGattCharacteristic characteristic1 = mGattServer
							.getCharacteristic(UUID
									.fromString(GeilConstant.NOTI_UUID));
					mBleController.setCharacteristicNotification(characteristic1,
							true);
				}

			} else if ("com.geil.noti_success".equals(action)) {// 打开Notification成功
				// First callback (oad_n 0) turns on the image service's first notification. The
				// second callback (oad_n 1) turns on the second one, but only on SDK 17. Any other
				// callback prepares the command characteristic and sends earlywritebyte.
				if (oad_n == 0 && mGattServer_oad != null) {
					BluetoothGattCharacteristic characteristic = mGattServer_oad
							.getCharacteristic(UUID
									.fromString(GeilConstant.WRITE_UUID_OTD_FFCONE));
					mBleController.setCharacteristicNotification(characteristic,
							true);
				} else if (oad_n == 1 && mGattServer_oad != null
						&& getSystemVersion() == 17) {
					BluetoothGattCharacteristic characteristic = mGattServer_oad
							.getCharacteristic(UUID
									.fromString(GeilConstant.WRITE_UUID_OTD_FFCTWO));
					mBleController.setCharacteristicNotification(characteristic,
							true);
				} else if (mGattServer != null) {
					mWriteBluetoothGattCharacteristic = mGattServer
							.getCharacteristic(UUID
									.fromString(GeilConstant.WRITE_UUID));
					if (earlywritebyte != null) {
						int keyid = mGeilDatabaseBean.getKeyid();
						String Personalkey = mGeilDatabaseBean.getPersonalkey();
						byte[] encryptnonce = GeilPublicMethod
								.randomNonce(13);
						// The AAD is the key id followed by a command byte. Here the command byte
						// is 39; the password checks use 40 and the pair-key toggle uses 33.
						byte[] aad = { (byte) keyid, 39 };
						byte[] earlywritebyte_post = aesccmdecrypt
								.encryptFinish(earlywritebyte, encryptnonce,
										aad, Personalkey.getBytes());
						mWriteBluetoothGattCharacteristic
								.setValue(earlywritebyte_post);
						// When the early write starts an update (write_step 5), the next data read
						// must be handled as pre-update authentication, so broadcast_state moves
						// to 5 and bt is cleared.
						if (write_step == 5) {
							broadcast_state = 5;
							bt = false;
						}
						write_step = 1;
						mBleController
								.Write(mWriteBluetoothGattCharacteristic);
					}

				}
				oad_n++;

			} else if ("com.geil.ACTION_DATA_AVAILABLE".equals(action)) {// 获取到相关数据，启动otp验证
				// The payload is decrypted with the personal key. It is expected to hold the OTP
				// at bytes 2–3, a timestamp at bytes 4–7 and the version in its last two bytes.
				final byte[] readdata = aesccmdecrypt.decryptFinish(
						intent.getByteArrayExtra("com.geil.EXTRA_DATA"),
						mGeilDatabaseBean.getPersonalkey().getBytes());
				final byte[] otpserver = new byte[otplength];
				final byte[] timestamp = new byte[serverstamplength];
				byte[] encryptnonce = GeilPublicMethod
						.randomNonce(13);
				final byte[] aad = new byte[2];
				printinfo.setPrintLogInfo(TAG, "e",
						"broadcast_state__________:" + broadcast_state + ",bt:"
								+ bt + " ,write_step:" + write_step);
				if (readdata != null) {
					// Takes the version from the tail of the read: a 20-byte read gives bytes 18
					// and 19.
					System.arraycopy(readdata, readdata.length - 2,
							serviceversion, 0, serviceversion.length);
					// State 6 marks a version check started by checkVersion_Update_; message 21
					// reports it and then offers the update.
					if (broadcast_state == 6) {
						broadcast_state = 0;
						handler.sendEmptyMessage(21);
					}

					// Once an update has finished, the next read is used only to confirm success
					// (message 10), and the rest of the handling is skipped.
					if (updateotd) {
						printinfo.setPrintLogInfo(TAG, "e", "检查升级是否成功.....");
						handler.sendEmptyMessage(10);
						return;
					}
					handler.sendEmptyMessage(6);

				}
				// A read that could not be decrypted is dropped in these states. In any other
				// state it reaches the switch below, where state 1 reports the failure.
				if (readdata == null
						&& (bt || broadcast_state == 2 || broadcast_state == 5)) {
					return;
				}
				// bt selects the admin-password path, which answers the lock's OTP challenge and
				// then sets write_step to 3.
				if (bt) {

					if (mWriteBluetoothGattCharacteristic != null) {
						// Keeps the state that was active before the first password attempt, so
						// that a repeated attempt does not overwrite it with 4.
						if (broadcast_state != 4) {
							norememberpassword = broadcast_state;
						}
						printinfo.setPrintLogInfo(TAG, "e", "验证管理员密码...");
						write_step = 3;
						broadcast_state = 4;
						aad[0] = (byte) mGeilDatabaseBean.getKeyid();
						aad[1] = 40;
						System.arraycopy(readdata, 2, otpserver, 0, otplength);
						System.arraycopy(readdata, 2 + otplength, timestamp, 0,
								serverstamplength);
						byte[] lockdata = mGeilDatabaseBean.getLockdata()
								.getBytes();
						byte[] authention_password = authentionpassword
								.authentionManagerPassword(lockdata, otpserver,
										timestamp, databasebean.getSpw()
												.getBytes());
						byte[] changePwd_data_post = aesccmdecrypt
								.encryptFinish(authention_password, encryptnonce,
										aad, mGeilDatabaseBean.getPersonalkey()
												.getBytes());
						mWriteBluetoothGattCharacteristic
								.setValue(changePwd_data_post);
						mBleController.Write(mWriteBluetoothGattCharacteristic);
					}
				} else {

					write_step = 2;
					switch (broadcast_state) {
					case 1:
						// A state read needs at least 16 bytes, because the flag is at index 9 and
						// the version is in the tail.
						if (readdata == null || readdata.length < 16) {
							if (dialog.isShowing()) {
								dialog.dismiss();
							}
							Toast.makeText(GeilUpdateOTA_43.this,
									R.string.getallowpairkeystate_fail, 0)
									.show();
							return;
						}
						if (dialog.isShowing()) {
							dialog.dismiss();
						}
						// Only 0 and 1 change allowpairkeystate; any other value at index 9 keeps
						// the current state.
						if (readdata[9] == 0) {
							allowpairkeystate = 0;
						} else if (readdata[9] == 1) {
							allowpairkeystate = 1;
						}
						handler.sendEmptyMessage(5);
						break;
					case 2: {
						aad[0] = (byte) mGeilDatabaseBean.getKeyid();
						aad[1] = 33;
						System.arraycopy(readdata, 2, otpserver, 0,
								otplength);
						System.arraycopy(readdata, 2 + otplength, timestamp,
								0, serverstamplength);
						// Flips the stored state, so the command asks the lock for the opposite of
						// what it last reported.
						if (allowpairkeystate == 0) {
							allowpairkeystate = 1;
						} else {
							allowpairkeystate = 0;
						}
						byte[] getkeyhistory = authentionpassword
								.setBanPairKeyState(otpserver, timestamp,
										allowpairkeystate);
						byte[] changePwd_data_post = aesccmdecrypt
								.encryptFinish(getkeyhistory, encryptnonce,
										aad, mGeilDatabaseBean
												.getPersonalkey()
												.getBytes());
						mWriteBluetoothGattCharacteristic
								.setValue(changePwd_data_post);
						mBleController
								.Write(mWriteBluetoothGattCharacteristic);
						break;
					}
					case 5:
						if (mWriteBluetoothGattCharacteristic != null) {
							write_step = 5;
							aad[0] = (byte) mGeilDatabaseBean.getKeyid();
							aad[1] = 40;
							System.arraycopy(readdata, 2, otpserver, 0,
									otplength);
							System.arraycopy(readdata, 2 + otplength, timestamp,
									0, serverstamplength);
							byte[] lockdata = mGeilDatabaseBean.getLockdata()
									.getBytes();
							printinfo.setPrintLogInfo(TAG, "e",
									"处理数据。。。。。。。。。。。。。。。。。。。");
							// The 17-byte plain text is one fixed leading byte, the 2 OTP bytes at
							// offset 1, the 4 timestamp bytes at offset 3, then the lock data at
							// offset 7, followed by the stored admin password.
							byte[] authention_password_update = new byte[17];
							authention_password_update[0] = -111;
							System.arraycopy(otpserver, 0,
									authention_password_update, 1,
									otpserver.length);
							System.arraycopy(timestamp, 0,
									authention_password_update,
									otpserver.length + 1, timestamp.length);
							System.arraycopy(lockdata, 0,
									authention_password_update,
									otpserver.length + timestamp.length + 1,
									lockdata.length);
							System.arraycopy(
									databasebean.getSpw().getBytes(),
									0,
									authention_password_update,
									otpserver.length + timestamp.length + 1
											+ lockdata.length, databasebean
											.getSpw().getBytes().length);
							byte[] changePwd_data_post_update = aesccmdecrypt
									.encryptFinish(authention_password_update,
											encryptnonce, aad, mGeilDatabaseBean
													.getPersonalkey()
													.getBytes());
							mWriteBluetoothGattCharacteristic
									.setValue(changePwd_data_post_update);
							mBleController
									.Write(mWriteBluetoothGattCharacteristic);
						}
						break;
					default:
						break;
					}
				}

			} else if ("com.write".equals(action)) {

				// Each write confirmation moves the protocol on according to write_step, the step
				// that was just written.
				if (write_step == 1) {
					// 读取长连接1 的特征值
					if (mGattServer != null) {
						// After the early command is accepted, the query characteristic is read;
						// its answer comes back as ACTION_DATA_AVAILABLE.
						mQ1BluetoothGattCharacteristic = mGattServer
								.getCharacteristic(UUID
										.fromString(GeilConstant.Query1_Control_UUID));
						if (mQ1BluetoothGattCharacteristic != null) {
							mBleController.readCharacteristic(mQ1BluetoothGattCharacteristic);
						}
					}
				} else if (write_step == 2) {
					if (broadcast_state == 2) {
						if (broadcast_state == 2) {
							handler.sendEmptyMessage(4);
						}
					}
				} else if (write_step == 3) {
					// The password write was accepted, so the state saved in norememberpassword
					// comes back and the connection is opened again to continue.
					bt = false;
					passwordstate = true;
					broadcast_state = norememberpassword;
					printinfo.setPrintLogInfo(TAG, "e", "验证管理员密码:" + write_step
							+ " ,broadcast_state:"
							+ broadcast_state
							+ "  ,norememberpassword:"
							+ norememberpassword);
					buletootlConnection(true);
				} else if (write_step == 5) {
					printinfo.setPrintLogInfo("first", "e",
							"test when writestep is five broadcast_state value:"
									+ broadcast_state);
					// First confirmation in step 5: writes the 8-byte image header and moves to
					// state 10, so the next confirmation takes the else branch below.
					if (broadcast_state != 10) {
						broadcast_state = 10;
						if (mGattServer_oad != null) {
							mWriteBluetoothGattCharacteristic_oad = mGattServer_oad
									.getCharacteristic(UUID
											.fromString(GeilConstant.WRITE_UUID_OTD_FFCONE));
							printinfo.setPrintForInfo(img_topdata,
									img_topdata.length, "升级前发送的数据:",
									"------------------------------------------",
									null);
							sendnum = 0;
							mWriteBluetoothGattCharacteristic_oad
									.setValue(img_topdata);
							mBleController.Write(mWriteBluetoothGattCharacteristic_oad);
						}

					} else if (broadcast_state == 10) {
						otdconnectstate = false;
						// On SDK 18 and above, a reliable-write begin/execute pair is issued, and
						// after one second message 7 starts packet sending while message 8 checks
						// for completion.
						if (getSystemVersion() >= 18) {
							mBleController.mBluetoothGatt.beginReliableWrite();
							mBleController.mBluetoothGatt
									.executeReliableWrite();
							printinfo.setPrintLogInfo("fange", "e",
									"准备好了。。。。。。。。。。。");
							handler.sendEmptyMessageDelayed(7, 1000);
							handler.sendEmptyMessageDelayed(8, 1000);
						}
					}
				} else if (write_step == 4) {
				}
			} else if ("com.geil.CharacteristicChanged"
					.equals(action)) {// 长连接2被动接收的数据
				// Status codes arrive as text such as "0x11" rather than as raw bytes.
				String BTL_CODE = intent
						.getStringExtra("com.geil.EXTRA_DATA2");
				// 0x11 means success; it stops the pending timeout and, in write_step 2, posts
				// message 0.
				if (BTL_CODE.equals("0x11")) {// 操作成功
					if (mTimer != null) {
						mTimer.cancel();
						mTimer = null;
					}
					if (write_step == 2) {
						handler.sendEmptyMessage(0);
					}
				} else if ("0x81".equals(BTL_CODE)) {// 该钥匙已被删除
					// On these failure codes the timeout is stopped, all transfer state is cleared
					// and the connection is closed; the branches differ only in which toast
					// message they post and in their order.
					if (mTimer != null) {
						mTimer.cancel();
						mTimer = null;
					}
					mBleController.shutdownConnection();
					handler.sendEmptyMessage(1);
					init_alldata(0);
					handler.sendEmptyMessage(25);
				} else if ("0x85".equals(BTL_CODE)) {
					if (mTimer != null) {
						mTimer.cancel();
						mTimer = null;
					}
					init_alldata(1);
					handler.sendEmptyMessage(25);
					mBleController.shutdownConnection();
					handler.sendEmptyMessage(2);
				} else if ("0x86".equals(BTL_CODE)) {
					if (mTimer != null) {
						mTimer.cancel();
						mTimer = null;
					}
					init_alldata(2);
					handler.sendEmptyMessage(25);
					mBleController.shutdownConnection();
					handler.sendEmptyMessage(3);
				} else if ("0xff".equals(BTL_CODE)) {
					if (mTimer != null) {
						mTimer.cancel();
						mTimer = null;
					}
					init_alldata(3);
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
					handler.sendEmptyMessage(25);
					mBleController.shutdownConnection();
				} else if ("0x83".equals(BTL_CODE)) {
					// A rejected admin password clears the saved password and its date and stores
					// that change. The screen then moves to the password entry screen, reusing the
					// received intent with the "activity" extra set.
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
					databasebean.setRememberpassword(0);
					databasebean.setSpwSaveDate(null);
					databasebean.setSpw(null);
					init_alldata(4);
					handler.sendEmptyMessage(25);
					operate.password_Insert_Update(databasebean);

					Toast toast = Toast.makeText(GeilUpdateOTA_43.this,
							"管理员密码认证失败!", Toast.LENGTH_SHORT);
					toast.show();
					try {
						unregisterReceiver(mBroadcastReceiver);
					} catch (Exception e) {

					}
					intent.putExtra("activity", "GeilAllowPairKey");

					intent.setClass(GeilUpdateOTA_43.this,
							GeilManagerPassword.class);
					startActivity(intent);
					finish();
				}

			} else if ("com.geil.CharacteristicChanged_otd_one"
					.equals(action)) {
				// A notification on the first image characteristic is taken as the lock refusing
				// the update; its bytes are printed as hex, e.g. 0x0a.
				byte[] code = intent.getByteArrayExtra("com.geil.EXTRA_DATA2");
				handler.sendEmptyMessage(9);
				printinfo.setPrintSystemInfo("服务器拒绝升级...");
				for (int i = 0; i < code.length; i++) {
					System.out.print(String.format("0x%02x", (byte) code[i])
							+ " ");
				}
				printinfo.setPrintSystemInfo("-----------------------");

			} else if ("com.geil.CharacteristicChanged_otd_two"
					.equals(action)) {
				byte[] code = intent.getByteArrayExtra("com.geil.EXTRA_DATA2");
				// On the second image characteristic, the lock sends back the index of the packet
				// it wants next, and otdUpdate_4_3 uses it as the next packet's prefix.
				allowupgrade = code;
				if (getSystemVersion() == 18) {
					if (flag_num != -1) {
						// A value below 1 (0 for the first request) records the start time used
						// for the elapsed-time display on SDK 18.
						if (GeilPublicMethod.buildUint16(code) < 1) {
							system_4_3_time = System.currentTimeMillis();
						}
						handler.sendEmptyMessage(22);
						handler.sendEmptyMessage(8);
					}
				}
			} else if ("com.write_false".equals(action)) {// 写入的数据错误
				// A failed write in the pair-key toggle shows "setting failed"; any other failure
				// shows a generic error. In both cases the transfer is stopped through flag_num -1
				// and the counters are reset.
				if (broadcast_state == 2 && write_step == 2) {
					Toast.makeText(GeilUpdateOTA_43.this, "设置失败！",
							Toast.LENGTH_SHORT).show();
				} else {
					handler.sendEmptyMessage(25);
				}
				otdstate = false;
				flag_num = -1;
				printinfo.setPrintLogInfo("first", "d", "写失败。。。。");
				restoreState(5);

			} else if ("com.geil.ACTION_GATT_DISCONNECTED".equals(action)) {// 长连接断开
				// If the link drops during a transfer, the packet count reached so far is kept in
				// send_num.
				if (sendnum != 0 && send_num < number + num) {
					send_num = sendnum;
				}
				printinfo.setPrintLogInfo(TAG, "e", "send_num:" + send_num
						+ " ,sendnum:" + sendnum);
				// When a length is known, the packet count is recomputed from it as length/16,
				// e.g. 1000 gives 62.
				if (send_num != 0 && length != 0) {
					number = (int) (length / 16);
				}
				passwordstate = false;
				otdstate = false;
				handler.sendEmptyMessage(20);
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				printinfo
						.setPrintLogInfo(
								TAG,
								"e",
								"服务器断开。。。。。。。。。。。。。。。。。");
			} else if ("android.net.wifi.WIFI_STATE_CHANGED".equals(action)) {

			}
		}
	};

	/**
	 * Resets the packet counters, the notification chain and the step flags; nums is used only in
	 * the log line.
	 */
	private void restoreState(int nums) {
		number = 0;
		printinfo.setPrintLogInfo(TAG, "e", "初始化数据................" + nums);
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
	 * Does everything restoreState does, and also cancels both timers, clears the stored state
	 * fields and allocates fresh, zeroed version and header buffers.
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
		serviceversion = new byte[2];
		ota_data = null;
		file_a_data = null;
		img_topdata = new byte[8];
		allowupgrade = new byte[2];
	}

	/*
	 * 读取本地升级镜像文件
	 */
	private void FileLength(final boolean flag) {
		// Reads the image file on a background thread and reports back to the main thread through
		// handler messages.
		new Thread() {
			public void run() {
				try {
					File file = new File(
							Environment.getExternalStorageDirectory(),
							"walnut_img.bin");
					fis = new FileInputStream(file);
					if (fis != null) {
						// Makes one read into the fixed buffer. An empty file returns -1, which
						// takes the "no local data" branch below.
						filelength = fis.read(alllength);
					}
					fis.close();
					if (filelength != -1) {
						file_a_data = new byte[filelength];
						// Splits the image into packets, e.g. 1000 bytes gives number 62 and num 8
						// (1000 = 62*16 + 8).
						number = (filelength) / otalength;
						num = filelength % otalength;
						flag_num = number;
						byte[] ver = new byte[2];
						System.arraycopy(alllength, 0, file_a_data, 0,
								filelength);
						// The header and the version both start at file offset 4: bytes 4–11 form
						// the header, and bytes 4–5 are the version.
						System.arraycopy(file_a_data, 4, img_topdata, 0, 8);
						System.arraycopy(file_a_data, 4, ver, 0, 2);
						version = GeilPublicMethod.buildUint16(ver);
						GeilPublicMethod.buildUint16(serviceversion);
						// With flag false, message 14 starts the update right away; with flag
						// true, only the local version is recorded.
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
					// A read error posts message 25, which shows "operation failed, please retry".
					handler.sendEmptyMessage(25);
				}
			};
		}.start();
	}

	private void buletootlConnection(boolean flag_) {
	}

	@Override
	protected void onDestroy() {
		// Hides the progress area if it is still showing, then unregisters the receiver. The
		// exception is ignored in case an earlier path has already unregistered it.
		super.onDestroy();
		try {
			if (updateprogress != null && updateprogress.isShown()) {
				testlayout.setVisibility(View.GONE);
			}
			unregisterReceiver(mBroadcastReceiver);
		} catch (Exception e) {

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

	/**
	 * Main-thread handler for the numbered steps posted by the receiver, by worker threads and by
	 * dialogs, so that views and toasts are touched only on the UI thread.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				Toast.makeText(GeilUpdateOTA_43.this, "钥匙已经被删除,请重新配制",
						Toast.LENGTH_LONG).show();
				init_alldata(6);
				break;
			case 2:
				Toast.makeText(GeilUpdateOTA_43.this, "钥匙状态被禁止开锁,请到钥匙管理设置",
						Toast.LENGTH_LONG).show();
				break;
			case 3:
				Toast.makeText(GeilUpdateOTA_43.this, "钥匙已经被删除,请重新配制",
						Toast.LENGTH_LONG).show();
				break;
			// Case 5 has no break, so after dismissing the dialog and stopping the timeout it
			// continues into case 6 and refreshes the version label.
			case 5:
				if (outtimeTimer != null) {
					outtimeTimer.cancel();
					outtimeTimer = null;
				}
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			case 6:
				if (serviceversion != null) {
					printinfo.setPrintLogInfo(TAG, "e",
							"GeilPublicMethod.byteShrot(serviceversion):"
									+ GeilPublicMethod
											.buildUint16(serviceversion)
									+ otdstate);
					version = GeilPublicMethod.buildUint16(serviceversion);
					// Drops the type bit and prints the rest as three digits, e.g. 247 >> 1 = 123
					// is shown as "v 1.2.3".
					updateotd_value.setText("v " + (((version) >> 1) / 100)
							+ "." + (((version) >> 1) % 100) / 10 + "."
							+ ((version) >> 1) % 10);
				}
				break;
			case 7:
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				if (timer != null) {
					timer.cancel();
					timer = null;
				}
				flag_num = 0;// 设备开始升级
				System.arraycopy(img_topdata, 0, img_info, 0, img_info.length);
				starttiem = System.currentTimeMillis();
				sendnum = 0;
				// Sends packets on a worker thread while any remain and no cancel is flagged. It
				// stops as soon as a call leaves sendnum unchanged, so it cannot spin when nothing
				// moves forward.
				new Thread() {
					public void run() {
						while (sendnum < number + num && number + num != 0
								&& flag_num != -1) {
							int before = sendnum;
							update_BLEConnection();
							if (sendnum == before) {
								break;
							}
						}
					};
				}.start();

				break;
			case 8:
				// When every packet has been sent, the state is cleared, and after a 10-second
				// wait message 24 reads the version again to confirm the update.
				if (sendnum >= number + num && sendnum != 0) {
					printinfo.setPrintLogInfo(TAG, "e",
							"升级完成..................");
					init_alldata(7);
					new Thread() {
						public void run() {
							try {
								Thread.sleep(10000);
								handler.sendEmptyMessage(24);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						};
					}.start();
				}
				break;
			case 9:
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				// The lock refused the update: the send loop is stopped, the state is reset and
				// the connection is closed.
				flag_num = -1;// 设备拒绝升级
				printinfo.setPrintLogInfo(TAG, "e", "拒绝升级。。。。。。。。。。");
				init_alldata(8);
				mBleController.shutdownConnection();
				Toast.makeText(GeilUpdateOTA_43.this, "服务器拒绝升级...",
						Toast.LENGTH_LONG).show();
				break;
			case 10: {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				// 最低位表示设备当前运行的镜像类型
				short version = GeilPublicMethod.buildUint16(serviceversion);
				if ((version & 1) == 0) {
					if (service_state == 1) {
						printinfo.setPrintSystemInfo("升级成功........");
						Toast.makeText(GeilUpdateOTA_43.this, "升级成功...",
								Toast.LENGTH_LONG).show();
					} else {
						printinfo.setPrintSystemInfo("升级失败........");
						Toast.makeText(GeilUpdateOTA_43.this, "升级失败...",
								Toast.LENGTH_LONG).show();
					}
					printinfo.setPrintLogInfo(TAG, "e", "img a " + service_state);
				} else {
					if (service_state == 0) {
						printinfo.setPrintSystemInfo("升级成功........");
						Toast.makeText(GeilUpdateOTA_43.this, "升级成功...",
								Toast.LENGTH_LONG).show();
					} else {
						printinfo.setPrintSystemInfo("升级失败........");
						Toast.makeText(GeilUpdateOTA_43.this, "升级失败...",
								Toast.LENGTH_LONG).show();
					}
					printinfo.setPrintLogInfo(TAG, "e", "img b " + service_state);
				}
				init_alldata(9);
				break;
			}
			case 11:
				dialog.setMessage(GeilUpdateOTA_43.this.getResources()
						.getString(R.string.allowupdateotd));
				if (!dialog.isShowing()) {
					dialog.show();
				}
				break;
			case 12:
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				init_alldata(10);
				break;
			case 13:
				if (number + num != 0) {
					// Progress is the sent count over number+num, e.g. 35 of 70 gives 50%. Elapsed
					// time is shown as minutes:seconds, e.g. 125000 ms shows "2:5".
					updateprogress.setProgress(sendnum * 100 / (number + num));
					if (getSystemVersion() != 18) {
						endtime = (System.currentTimeMillis() - starttiem);
					} else {
						endtime = (System.currentTimeMillis() - system_4_3_time);
					}
					sendimgnum
							.setText(sendnum
									+ "/"
									+ (number + num)
									+ "          "
									+ sendnum
									* 100
									/ (number + num)
									+ "%"
									+ " "
									+ " "
									+ "耗时:"
									+ (((endtime / 1000) / 60) + ":" + (endtime / 1000) % 60));
				}
				if (sendnum == number + num && sendnum != 0) {

					handler.sendEmptyMessage(8);
				}

				break;
			case 14:
				// Message 14 follows the file load. On SDK 18 it uses state 5 with write_step 6;
				// on other versions it uses write_step 5, which sends the header when the write is
				// confirmed.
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
				break;
			case 15:
				if (!dialog.isShowing()) {
					dialog.show();
				}
				if (serviceversion == null) {
					printinfo.setPrintLogInfo(TAG, "e", "服务器版本信息为null....");
					break;
				}
				printinfo.setPrintLogInfo(TAG, "e",
						"升级前的信息:   服务器版本号:"
								+ (GeilPublicMethod.buildUint16(serviceversion) >> 1)
								+ "  服务器img类型:"
								+ (GeilPublicMethod.buildUint16(serviceversion) & 1)
								+ "  本地保存的img版本号:"
								+ (GeilPublicMethod.buildUint16(locdimg) >> 1)
								+ "  本地保存的img类型:"
								+ (GeilPublicMethod.buildUint16(locdimg) & 1)
								+ "  ,:"
								+ (int) GeilPublicMethod.buildUint16(locdimg));
				// The stored local image is used only when its type bit and its version both
				// differ from the lock's and it is not zero. For example, lock 247 (version 123,
				// type 1) and local 244 (version 122, type 0) take the local-file path.
				if ((GeilPublicMethod.buildUint16(serviceversion) & 1) != (GeilPublicMethod
						.buildUint16(locdimg) & 1)
						&& GeilPublicMethod.buildUint16(serviceversion) >> 1 != GeilPublicMethod
								.buildUint16(locdimg) >> 1
						&& GeilPublicMethod.buildUint16(locdimg) != 0) {
					handler.sendEmptyMessage(18);
				} else if ((GeilPublicMethod.buildUint16(serviceversion) & 1) == 0) {
					service_state = 0;
					printinfo.setPrintLogInfo(TAG, "e", "下载img b......."
							+ (GeilPublicMethod.buildUint16(serviceversion) & 1)
							+ ",short:"
							+ (int) GeilPublicMethod.buildUint16(serviceversion));
					FileLength("http://203.0.113.10/software/update",
							filename_b);
				} else {
					service_state = 1;
					printinfo.setPrintLogInfo(TAG, "e", "下载img a......."
							+ (GeilPublicMethod.buildUint16(serviceversion) & 1)
							+ ",short:"
							+ (int) GeilPublicMethod.buildUint16(serviceversion));
					FileLength("http://203.0.113.10/software/update",
							filename_a);
				}
				testlayout.setVisibility(View.VISIBLE);
				break;
			case 16:
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				testlayout.setVisibility(View.GONE);
				// Declining or aborting hides the progress area, resets the counters and closes
				// the link.
				restoreState(11);
				mBleController.shutdownConnection();
				break;
			case 17:
				flag_num = -1;
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				if (updateprogress == null || !updateprogress.isShown()) {
					testlayout.setVisibility(View.GONE);
				}
				init_alldata(12);
				mBleController.shutdownConnection();
				Toast.makeText(GeilUpdateOTA_43.this, "当前已经是最新版本！",
						Toast.LENGTH_LONG).show();
				break;
			case 18:
				printinfo.setPrintLogInfo(TAG, "e", "下载数据升级服务器..............");
				FileLength(false);
				break;
			case 20:
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				testlayout.setVisibility(View.GONE);
				restoreState(13);
				break;
			case 21: {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				// The server version without its type bit, shown in the log next to the A and B
				// versions from the update list.
				short servicever = (short) (GeilPublicMethod
						.buildUint16(serviceversion) >> 1);
				printinfo.setPrintLogInfo(TAG, "e", "a:" + (ver_a >> 1)
						+ " ,b:" + (ver_b >> 1) + " serv:" + (int) servicever);
				toast = Toast.makeText(GeilUpdateOTA_43.this, "服务器已经是最新版本！",
						Toast.LENGTH_LONG);
				toast.show();
				updateHint();
				break;
			}
			case 22:
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				if (timer != null) {
					timer.cancel();
					timer = null;
				}
				flag_num = 0;// 设备开始升级
				System.arraycopy(img_topdata, 0, img_info, 0, img_info.length);
				starttiem = System.currentTimeMillis();
				// On SDK 18, each call sends just one packet, and the next one waits until the
				// lock asks for it again through a notification.
				update_BLEConnection();
				break;
			case 23:
				if (getSystemVersion() == 18) {
					mBleController.setSystem(true);
				}
				starttiem = System.currentTimeMillis();
				// The version check runs only when a network is connected; otherwise the user is
				// offered the wireless settings.
				if (isNetworkAvailable()) {
					dialog.setMessage("正在检测是否需要升级...");
					if (!dialog.isShowing()) {
						dialog.show();
					}
					new Thread() {
						public void run() {
							checkVersion_Update_();
						}
					}.start();
				} else {
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
					toast(GeilUpdateOTA_43.this);
				}

				break;
			case 24:
				if (updateprogress.isShown()) {
					testlayout.setVisibility(View.GONE);
				}
				otdstate = false;
				// updateotd makes the next data read go to message 10, which confirms success;
				// broadcast_state is cleared so the read is not taken as a command.
				updateotd = true;
				dialog.setMessage(GeilUpdateOTA_43.this.getResources()
						.getString(R.string.check_nut_update));
				if (!dialog.isShowing()) {
					dialog.show();
				}
				broadcast_state = 0;
				buletootlConnection(false);
				break;
			case 25:
				Toast.makeText(GeilUpdateOTA_43.this, "操作失败，请重试！",
						Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}
		}
	};

	// 连接超时处理
	private Handler handlersuper = new Handler() {
		// Handles connection timeouts, but only while the progress dialog is still showing: it
		// stops the timer, closes the link, resets state and tells the user to check the lock.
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
					Toast.makeText(GeilUpdateOTA_43.this, "连接超时,请检查门锁是否正常工作",
							Toast.LENGTH_SHORT).show();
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
					Toast.makeText(GeilUpdateOTA_43.this, "连接超时,请检查门锁是否正常工作",
							Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// While the progress bar is showing, Back is consumed and the update keeps running.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (updateprogress != null && updateprogress.isShown()) {
				printinfo.setPrintSystemInfo("--------------------------------");
				return false;
			} else {
				back();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
		case R.id.update_otd:
			// A tap during a transfer sets flag_num to -1, which stops the send loop, and then
			// asks for confirmation. Resuming sets it back to 0.
			if (updateprogress != null && updateprogress.isShown()) {
				flag_num = -1;// 设备取消开始升级
				cancelUpdate();
			} else {
				// A tap when no transfer is running resets state and closes the connection, then
				// starts the version check after 100 ms on a worker thread.
				init_alldata(14);
				mBleController.shutdownConnection();
				new Thread() {
					public void run() {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						handler.sendEmptyMessage(23);
					};
				}.start();
			}
			break;
		case R.id.updatenutota_back:
			if (updateprogress != null && updateprogress.isShown()) {
			} else {
				back();
			}
			break;

		default:
			break;
		}
	}

	private void back() {
		// Leaves the screen only when no transfer is running: it closes the link and unregisters
		// the receiver, ignoring errors.
		if (updateprogress != null && updateprogress.isShown()) {
			Toast.makeText(GeilUpdateOTA_43.this, "正在升级服务器...",
					Toast.LENGTH_LONG).show();
		} else {
			try {
				mBleController.shutdownConnection();
				unregisterReceiver(mBroadcastReceiver);
			} catch (Exception e) {

			}
			finish();
			overridePendingTransition(R.anim.activity_back,
					R.anim.activity_finish);
		}

	}

	private void update_BLEConnection() {
	}

	/**
	 * 分包写入升级数据
	 */
	private void otdUpdate() {
		try {
			// Slows the stream: 1 s before every 128th packet (sendnum 127, 255, …) and 80 ms
			// before every 4th (sendnum 3, 7, …).
			if (((sendnum + 1) % 128) == 0) {
				Thread.sleep(1000);
			} else if (((sendnum + 1) % 4) == 0) {
				Thread.sleep(80);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		if (number != 0) {
			// The packet characteristic is looked up once per transfer; otdconnectstate records
			// that this has been done until the state is reset.
			if (!otdconnectstate) {
				otdconnectstate = true;
				if (mGattServer_oad == null) {
					return;
				}
				mWriteBluetoothGattCharacteristic_oad = mGattServer_oad
						.getCharacteristic(UUID
								.fromString(GeilConstant.WRITE_UUID_OTD_FFCTWO));
			}

			// Each packet is a prefix built from sendnum by shortByte_, followed by 16 file bytes.
			// For example, packet 5 carries file bytes 80–95.
			if (sendnum < number) {
				allowupgrade = GeilPublicMethod.shortByte_((short) (sendnum));
				ota_data = new byte[allowupgrade.length + otalength];
				System.arraycopy(file_a_data, otalength * sendnum, ota_data,
						allowupgrade.length, otalength);
				System.arraycopy(allowupgrade, 0, ota_data, 0,
						allowupgrade.length);
				printinfo.setPrintLogInfo(TAG, "e", "开始写..." + sendnum);
				write_step = 4;
				mWriteBluetoothGattCharacteristic_oad.setValue(ota_data);
				// 无需回复
				mWriteBluetoothGattCharacteristic_oad
						.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
				mBleController.Write(mWriteBluetoothGattCharacteristic_oad);

				sendnum++;

				handler.sendEmptyMessage(13);
			}
			// When sendnum equals num and num is not zero, a packet is sent with only num file
			// bytes copied in; the rest of the 16-byte payload stays zero.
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
				mBleController.Write(mWriteBluetoothGattCharacteristic_oad);
			}

		}

	}

	/**
	 * 分包写入升级数据，序号取自设备回传的数据
	 */
	private void otdUpdate_4_3() {
		// Same packet layout as otdUpdate, but the prefix is the index the lock last sent in
		// allowupgrade, not one computed here. It also has no delays and keeps the
		// characteristic's current write type.
		if (number != 0) {
			if (!otdconnectstate) {
				printinfo.setPrintLogInfo("first", "e", "开启......................");
				otdconnectstate = true;
				if (mGattServer_oad == null) {
					return;
				}
				mWriteBluetoothGattCharacteristic_oad = mGattServer_oad
						.getCharacteristic(UUID
								.fromString(GeilConstant.WRITE_UUID_OTD_FFCTWO));
			}
			if (number > sendnum) {
				ota_data = new byte[allowupgrade.length + otalength];
				System.arraycopy(file_a_data, otalength * sendnum, ota_data,
						allowupgrade.length, otalength);
				System.arraycopy(allowupgrade, 0, ota_data, 0,
						allowupgrade.length);
				write_step = 4;
				printinfo.setPrintLogInfo(TAG, "e", "开始写..." + sendnum);
				mWriteBluetoothGattCharacteristic_oad.setValue(ota_data);
				mBleController.Write(mWriteBluetoothGattCharacteristic_oad);
				handler.sendEmptyMessage(13);
				sendnum++;
			}
			if (sendnum == num && num != 0) {
				allowupgrade = GeilPublicMethod.shortByte((short) sendnum);
				ota_data = new byte[allowupgrade.length + otalength];
				System.arraycopy(file_a_data, otalength * sendnum, ota_data,
						allowupgrade.length, num);
				System.arraycopy(allowupgrade, 0, ota_data, 0,
						allowupgrade.length);
				write_step = 4;
				mWriteBluetoothGattCharacteristic_oad.setValue(ota_data);
				mBleController.Write(mWriteBluetoothGattCharacteristic_oad);
			}
		}

	}

	/**
	 * The offer cannot be dismissed. Confirming posts message 15, which chooses and loads the
	 * image; declining posts 16, which resets state and disconnects.
	 */
	private void updateHint() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this,
				AlertDialog.THEME_HOLO_LIGHT);
		alert.setMessage(this.getResources().getString(R.string.update_nut));
		alert.setCancelable(false);
		alert.setPositiveButton(R.string.dialog_update,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						handler.sendEmptyMessage(15);
					}
				});
		alert.setNegativeButton(R.string.dialog_no,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						handler.sendEmptyMessage(16);
					}
				});
		alert.show();
	}

	/**
	 * Stopping posts 16 and sets flag_num to -1. Continuing sets flag_num to 0 and restarts
	 * sending with message 7, or with 22 on SDK 18.
	 */
	private void cancelUpdate() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this,
				AlertDialog.THEME_HOLO_LIGHT);
		alert.setMessage(this.getResources().getString(
				R.string.update_nut_cancel));
		alert.setPositiveButton(R.string.nut_cancel_update,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						handler.sendEmptyMessage(16);
						testlayout.setVisibility(View.GONE);
						sendnum = 0;
						flag_num = -1;// 设备取消升级
					}

				});
		alert.setNegativeButton(R.string.dialog_gono,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						testlayout.setVisibility(View.VISIBLE);
						flag_num = 0;// 设备开始升级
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
	 * 判断用户网络是否连接
	 */
	private boolean isNetworkAvailable() {
		// Returns true as soon as any network reports CONNECTED. If the array is null, or an
		// exception is caught after the "network error" toast, it returns false.
		ConnectivityManager mgr = (ConnectivityManager) getApplicationContext()
				.getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo[] info = mgr.getAllNetworkInfo();
		if (info != null) {
			try {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			} catch (Exception e) {
				Toast.makeText(this, "网络异常！", Toast.LENGTH_LONG).show();
			}
		}
		return false;
	}

	/**
	 * Shows a prompt saying the network is off, with a button that opens the system wireless
	 * settings.
	 */
	private void toast(Context context) {
		new AlertDialog.Builder(context).setTitle("温馨提示")
				.setMessage("您的网络连接未打开")
				.setPositiveButton("打开", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(
								Settings.ACTION_WIRELESS_SETTINGS);
						startActivity(intent);
					}
				}).setNegativeButton("取消", null).create().show();

	}

	/**
	 * During a transfer this only reloads the local file. Otherwise it parses update info made of
	 * "A" and "B" objects, each with ver, name and md5. It then sets write_step 1 and
	 * broadcast_state 6, so the next read is treated as a version check.
	 */
	private void checkVersion_Update_() {
		if (updateprogress != null && updateprogress.isShown()) {
			printinfo.setPrintLogInfo(TAG, "e",
					"正在传输。。。。。。。。。。。。。。。。。。。。。。");
			FileLength(false);
		} else {
			String verupdate = "SSS";
			JSONObject jsonobj;
			if (verupdate != null) {
				try {
					printinfo.setPrintLogInfo(TAG, "e",
							"从服务器获取的数据:" + verupdate.length());
					jsonobj = new JSONObject(verupdate);
					if (jsonobj != null && jsonobj.length() > 0) {
						JSONObject obj_a = jsonobj
								.getJSONObject("A");
						JSONObject obj_b = jsonobj
								.getJSONObject("B");
						ver_a = obj_a.getInt("ver");
						filename_a = obj_a.getString("name");
						md5_a = obj_a.getString("md5");
						ver_b = obj_b.getInt("ver");
						filename_b = obj_b.getString("name");
						md5_b = obj_b.getString("md5");
						write_step = 1;
						broadcast_state = 6;
						buletootlConnection(true);
					}
				} catch (JSONException e) {
					// Text that cannot be parsed posts message 16, which resets state and closes
					// the connection.
					handler.sendEmptyMessage(16);
					e.printStackTrace();
				}
			}
		}
	}

	private void FileLength(String url, String filename) 
	{

	}

	/**
	 * Posts update onto the handler's thread, because update starts an activity.
	 */
	private void down() {
		handler.post(new Runnable() {
			public void run() {
				update();
			}
		});
	}

	/**
	 * Opens the file named by filename in external storage with the system package installer.
	 */
	void update() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(
				Uri.fromFile(new File(Environment.getExternalStorageDirectory(),
						filename)), "application/vnd.android.package-archive");
		startActivity(intent);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void isOpen3G() {
		// Reaches the ConnectivityManager's internal service through reflection and calls
		// setMobileDataEnabled(true) on it. Each reflection failure is only printed.
		ConnectivityManager conman = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		try {
			Field iConnectivityfield = Class.forName(
					conman.getClass().getName()).getDeclaredField("mService");
			iConnectivityfield.setAccessible(true);
			Object iConnectivitymananger = iConnectivityfield.get(conman);
			Class icmc = Class.forName(iConnectivitymananger.getClass()
					.getName());
			Method setmethod = icmc.getDeclaredMethod("setMobileDataEnabled",
					Boolean.TYPE);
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

	private int getSystemVersion() {
		return Build.VERSION.SDK_INT;
	}

	/**
	 * Cancels any earlier timer before scheduling the new one, so at most one timeout is pending
	 * at a time.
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
