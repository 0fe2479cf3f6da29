/*
 * Lets the user share a cloud key through a Socket.IO session and replace the lock's personal key
 * over Bluetooth LE, with both flows driven by callbacks rather than a direct call chain. Sharing
 * runs from connect(), through the createSession reply in iocallback.on, to mHandler messages that
 * show dialogs, send the encrypted payload built by appendData, and end with destroySession, whose
 * reply disconnects the socket. The personal-key exchange is a chain of broadcasts handled by
 * mBroadcastReceiver, where write_step records which GATT write just completed so that each write
 * acknowledgement starts the right next step. The fields sid, cid, stringBuffer, isSuccess_forSMS
 * and forwordMessage_state carry state between the socket callbacks, the handler and the dialogs.
 */
package com.obmefen.Walnut2.setting;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obmefen.Walnut2.BaseActivity;
import com.obmefen.Walnut2.R;
import com.obmefen.Walnut2.activity.KSCloudKeyShareSet;
import com.obmefen.Walnut2.bean.KSDatabaseBean;
import com.obmefen.Walnut2.bluetoothle.BLEPeripheralManager;
import com.obmefen.Walnut2.bluetoothle.HandleUpdateKey;
import com.obmefen.Walnut2.database.GeilDatabaseOperate;
import com.obmefen.Walnut2.database.SharePreferenceUtil;
import com.obmefen.Walnut2.model.LocalKeyDAO;
import com.obmefen.Walnut2.security.AESCCMEncryptDecrypt;
import com.obmefen.Walnut2.security.DES;
import com.obmefen.Walnut2.security.GeilAuthentionPassword;
import com.obmefen.Walnut2.service.SmartUnlockService;
import com.obmefen.Walnut2.utils.GeilConstant;
import com.obmefen.Walnut2.utils.GeilPrintlnLogInfo;
import com.obmefen.Walnut2.utils.GeilPublicMethod;
import com.obmefen.Walnut2.utils.LogUtil;

import io.socket.IOAcknowledge;
import io.socket.IOCallback;
import io.socket.SocketIO;
import io.socket.SocketIOException;

import java.net.MalformedURLException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click listener, so onClick dispatches on the view id of the five
 * controls wired in initView.
 */
public class GeilShareorUpdatekey extends BaseActivity implements View.OnClickListener {
	private Intent mIntent = null;
	private ImageButton back = null;
	private ImageButton share_keycloudhow = null;
	private RelativeLayout share_keycloud_layout = null;// 云钥匙分享或更新按钮
	private RelativeLayout update_PersonalKey_layout = null;// 个人钥匙更新按钮
	private RelativeLayout keyshareorupdate_Password_set_button = null;// 云钥匙分享密码设置按钮
	private GeilDatabaseOperate database = null;
	private KSDatabaseBean mGeilDatabaseBean;
	private GeilAuthentionPassword mGeilAuthentionPassword;
	private Notification mNotification;
	private NotificationManager mNotificationManager;
	/**
	 * Eight fresh random bytes for each appendData call. They serve as the DES key for the share
	 * payload and are appended to it, Base64-encoded, after a '-'.
	 */
	private byte[] keyforerweima;
	/**
	 * Plaintext of the first command written to the lock. The noti_success branch encrypts and
	 * writes it only when it is non-null; otherwise the GATT sequence stops after notifications
	 * are enabled.
	 */
	private byte[] earlywritebyte = null;
	private AESCCMEncryptDecrypt aesccmdecrypt = null;
	/**
	 * 0 means nothing written yet. 1 means the first command was written, and its acknowledgement
	 * triggers a read of the query characteristic. 2 means the new-key packet was written, and its
	 * acknowledgement saves the key.
	 */
	private int write_step = 0;// 用于判断写动作先后，来达到更换个人钥匙
	private TextView PWDstate = null;
	private SharePreferenceUtil util = null;
	private MediaPlayer mMediaPlayer = null;

	// 锁与手机发送的信息
	private BluetoothGattCharacteristic mWriteBluetoothGattCharacteristic;// write
																			// char
	private BluetoothGattCharacteristic mQ1BluetoothGattCharacteristic;// query
																			// char
	private BluetoothGattService mGattServer;

	// 用于生成更新个人钥匙的随机数
	private byte[] newPersonalKey;
	// 判断云钥匙分享是否被拒绝的标志位
	private boolean forwordMessage_state = false;
	/**
	 * True once the user has sent the session id by SMS. While it is set, share_getCode offers to
	 * end the open session instead of starting a new one. A rejection, a successful forward or
	 * ending the session clears it.
	 */
	private boolean isSuccess_forSMS = false;

	/**
	 * Outgoing share payload. appendData replaces it with "ciphertext-base64Key", and the confirm
	 * button of message 2 sends it as params.data.
	 */
	private StringBuffer stringBuffer = null;

	/**
	 * Socket.IO connection for the share session. It is set to null after every disconnect, so the
	 * null checks elsewhere tell whether a session is open.
	 */
	private SocketIO socket = null;

	/**
	 * Last session dialog shown. Message 2 dismisses it before showing the share confirmation.
	 */
	private Dialog Noti_SID_dialog = null;

	/** 云钥匙分享的数据 */
	private int keyId;
	private int shareId;
	private String lockData;
	private String personalData;
	private String peripheralName;
	private String personalKey;

	/** Receive SID Notification - Query flag */
	private String status;
	/**
	 * sid and cid come from a successful createSession result and must be set before any
	 * destroySession request, which sends both back.
	 */
	private String sid;
	private String cid;
	/**
	 * Request id and error code of the most recent socket reply, parsed in iocallback.on.
	 */
	private int id;
	private int error;
	private int keyType;

	/** BLE Peripheral Manager */
	private BLEPeripheralManager blePeripheralManager;

	/** 系统信息打印方法 */
	private GeilPrintlnLogInfo printinfo = null;

	/** Toast */
	private Toast mToast = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature has to be requested before setContentView, otherwise Android
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.keyshare_or_update);
		initView();
	}

	/**
	 * Wires the views and helper objects, then registers mBroadcastReceiver with
	 * GeilConstant.BROADCAST_PERMISSION, so only senders holding that permission reach it.
	 */
	private void initView() {
		printinfo = new GeilPrintlnLogInfo(this);
		mIntent = new Intent();
		util = new SharePreferenceUtil(this, "btelock_saveUser");
		back = (ImageButton) findViewById(R.id.keyshareorupdate_imagebutton);
		share_keycloud_layout = (RelativeLayout) findViewById(R.id.share_keycloud_layout);
		update_PersonalKey_layout = (RelativeLayout) findViewById(R.id.update_PersonalKey_layout);
		keyshareorupdate_Password_set_button = (RelativeLayout) findViewById(R.id.keyshareorupdate_Password_set_button);
		PWDstate = (TextView) findViewById(R.id.keyshareorupdate_Password_set_buttonState);
		share_keycloudhow = (ImageButton) findViewById(R.id.share_keycloudhow);
		// Click Listener
		share_keycloud_layout.setOnClickListener(this);
		update_PersonalKey_layout.setOnClickListener(this);
		keyshareorupdate_Password_set_button.setOnClickListener(this);
		back.setOnClickListener(this);
		share_keycloudhow.setOnClickListener(this);

		stringBuffer = new StringBuffer();

		// The label shows whether the share password is remembered: flag 1 selects string _4, and
		// any other value selects _5.
		if (GeilBlueToothLockKey.localKey.getIsRemeberShareKeyPsw() == 1) {
			PWDstate.setText(getResources().getString(R.string.GeilShareorUpdatekey_4));
		} else {
			PWDstate.setText(getResources().getString(R.string.GeilShareorUpdatekey_5));
		}

		mGeilAuthentionPassword = new GeilAuthentionPassword(this);
		aesccmdecrypt = new AESCCMEncryptDecrypt();
		database = new GeilDatabaseOperate(this);

		if (mGeilDatabaseBean == null) {
			mGeilDatabaseBean = new KSDatabaseBean();
		}
		// This registration pairs with the unregister calls in back() and onDestroy(). Both calls
		// sit in try blocks because the second one throws once the receiver is already gone.
		registerReceiver(mBroadcastReceiver, makeGattUpdateIntentFilter(), GeilConstant.BROADCAST_PERMISSION, null);
	}

	/**
	 * Rebuilds the share payload from the database row. The fields are written as quoted
	 * "key":"value" pairs without enclosing braces, then DES-encrypted with a fresh 8-byte key.
	 * The buffer is then replaced with the ciphertext, a '-', and the Base64 key. If queryAll
	 * returns null, the field values from the previous call are reused.
	 */
	private void appendData() {
		mGeilDatabaseBean = database.queryAll();
		keyforerweima = GeilPublicMethod.randomNonce(8);// 生成8字节随机数用于加密AESCCM钥匙

		if (mGeilDatabaseBean != null) {
			keyId = mGeilDatabaseBean.getKeyid();
			shareId = mGeilDatabaseBean.getShareId();
			lockData = mGeilDatabaseBean.getLockdata();
			personalData = mGeilDatabaseBean.getPersonaldata();
			peripheralName = mGeilDatabaseBean.getPeripheralName();
			personalKey = mGeilDatabaseBean.getPersonalkey();
		}
		if (stringBuffer == null) {
			stringBuffer = new StringBuffer();
		}
		// Every value is written as a JSON string, including the numeric keyType, keyId and
		// shareId, so keyId 3 becomes "keyId":"3".
		stringBuffer.append("\"keyType\":").append("\"").append(0).append("\"").append(",");
		stringBuffer.append("\"keyId\":").append("\"").append(keyId).append("\"").append(",");
		stringBuffer.append("\"shareId\":").append("\"").append(shareId).append("\"").append(",");
		stringBuffer.append("\"lockData\":").append("\"").append(lockData).append("\"").append(",");
		// personalData and personalKey are Base64-encoded and trimmed. Without the trim, the
		// newline that Base64.DEFAULT appends would end up inside the quotes.
		stringBuffer.append("\"personalData\":").append("\"").append(Base64.encodeToString(personalData.getBytes(), Base64.DEFAULT).trim()).append("\"").append(",");
		stringBuffer.append("\"personalKey\":").append("\"").append(Base64.encodeToString(personalKey.getBytes(), Base64.DEFAULT).trim()).append("\"").append(",");
		stringBuffer.append("\"peripheralName\":").append("\"").append(peripheralName).append("\"");

		// DES.encryptdatabase takes the 8 random bytes as its key. The output bytes are turned
		// into a String with new String, which uses the platform default charset.
		String resultString = new String(DES.encryptdatabase(stringBuffer.toString().getBytes(), keyforerweima));

		// The same buffer is cleared and refilled, so the plaintext field list no longer exists
		// after this point.
		stringBuffer.delete(0, stringBuffer.length());
		stringBuffer.append(resultString);
		stringBuffer.append("-");
		// The key is encoded with Base64.DEFAULT and is not trimmed, so the payload ends in a
		// newline. Eight key bytes give 12 Base64 characters.
		stringBuffer.append(Base64.encodeToString(keyforerweima, Base64.DEFAULT));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.keyshareorupdate_imagebutton:
			back();
			break;
		case R.id.share_keycloud_layout:
			mIntent.setClass(GeilShareorUpdatekey.this, KSCloudKeyShareSet.class);
			startActivity(mIntent);
			overridePendingTransition(R.anim.push_in, R.anim.push_out);
			break;
		case R.id.share_keycloudhow:
			mIntent.setClass(GeilShareorUpdatekey.this, GeilShareICloudToOther.class);
			startActivity(mIntent);
			overridePendingTransition(R.anim.activity_2_enter_in, R.anim.activity_2_enter_out);
			break;
		// The personal-key update from this button goes through BLEPeripheralManager, not through
		// the GATT broadcast chain. The receiver's keymanager cases later call hidePrompt or
		// disconnectDevice on this manager and then set it to null.
		case R.id.update_PersonalKey_layout:
			AlertDialog.Builder mAlertDialog = new AlertDialog.Builder(GeilShareorUpdatekey.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
			mAlertDialog.setTitle(getResources().getString(R.string.GeilShareorUpdatekey_6));
			mAlertDialog.setMessage(getResources().getString(R.string.GeilShareorUpdatekey_7));
			mAlertDialog.setCancelable(false);
			mAlertDialog.setPositiveButton(getResources().getString(R.string.GeilShareorUpdatekey_8), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// getInstance returns a shared manager. The HandleUpdateKey interface is
					// installed before advertising starts, so it is in place from the first
					// connection.
					blePeripheralManager = BLEPeripheralManager.getInstance();
					blePeripheralManager.sethInterface(new HandleUpdateKey(GeilBlueToothLockKey.localKey, GeilShareorUpdatekey.this, GeilBlueToothLockKey.localKey.getKeyId()));
					blePeripheralManager.mStartAdvertising(GeilShareorUpdatekey.this, GeilBlueToothLockKey.localKey, 16);
				}
			});
			mAlertDialog.setNegativeButton(getResources().getString(R.string.GeilShareorUpdatekey_9), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			mAlertDialog.show();
			break;
		// Every branch opens a password screen and finishes this one. PwdSettingForIcloudkey opens
		// when the password is remembered (flag 1) or a share password is already stored;
		// Setting_password opens otherwise.
		case R.id.keyshareorupdate_Password_set_button:
			if (GeilBlueToothLockKey.localKey.getIsRemeberShareKeyPsw() == 1) {
				mIntent.setClass(GeilShareorUpdatekey.this, PwdSettingForIcloudkey.class);
				startActivity(mIntent);
				overridePendingTransition(R.anim.push_in, R.anim.push_out);
				finish();
			} else {
				if (GeilBlueToothLockKey.localKey.getShareKeyPsw() != null) {
					mIntent.setClass(GeilShareorUpdatekey.this, PwdSettingForIcloudkey.class);
					startActivity(mIntent);
					overridePendingTransition(R.anim.push_in, R.anim.push_out);
					finish();
				} else {
					mIntent.setClass(GeilShareorUpdatekey.this, Setting_password.class);
					startActivity(mIntent);
					overridePendingTransition(R.anim.push_in, R.anim.push_out);
					finish();// 跳到输出密码界面

				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 分享钥匙调用方法
	 */
	private void share_getCode() {

		// A new session starts only when no SMS invitation is pending. Any earlier timer is
		// cancelled, a new timeout timer is scheduled, and connect() opens the socket, whose
		// onConnect sends createSession.
		if (!isSuccess_forSMS) {
			if (mTimer != null) {
				mTimer.cancel();
				mTimer = null;
			}

			mTimer = new Timer();

			try {
				blueToothScan_Connection(8);

				// The timer runs on its own thread, so it only posts message 4 to mHandler. The
				// createSession reply or onError cancels it; otherwise it ends the attempt after
				// 15 × 1000 = 15000 ms.
				mTimer.schedule(new TimerTask() {

					@Override
					public void run() {
						mHandler.sendEmptyMessage(4);
					}
				}, 15 * 1000);

				connect();
			} catch (Exception e) {
			}
		} else {
			// When an invitation was already sent, the user is asked whether to close that
			// session. Confirming clears the flag and sends destroySession with id 5; the reply to
			// that request disconnects the socket.
			AlertDialog.Builder AlertDialog_query = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
			AlertDialog_query.setTitle(getResources().getString(R.string.GeilShareorUpdatekey_26));
			AlertDialog_query.setMessage(getResources().getString(R.string.GeilShareorUpdatekey_27));
			AlertDialog_query.setCancelable(false);
			AlertDialog_query.setPositiveButton(getResources().getString(R.string.GeilShareorUpdatekey_28), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					isSuccess_forSMS = false;
					try {

						JSONObject json = new JSONObject();

						json.put("method", "destroySession");

						JSONObject params = new JSONObject();
						params.put("sid", sid);
						params.put("cid", cid);
						json.put("params", params);

						// 这个id是用来标识结果是对应哪个请求的
						json.put("id", 5);

						socket.emit("message", json.toString());
					} catch (Exception e) {
					}
				}

			});

			AlertDialog_query.setNegativeButton(getResources().getString(R.string.GeilShareorUpdatekey_29), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			});
			Noti_SID_dialog = AlertDialog_query.show();
		}
	}

	/**
	 * Builds a TLS context with null key and trust managers, which makes SSLContext use the
	 * platform defaults. The context is installed as SocketIO's process-wide default before
	 * connecting. Connecting is asynchronous: success arrives in iocallback.onConnect and failure
	 * in onError. The three checked exceptions are only printed.
	 */
	private void connect() {
		try {
			SSLContext sslctxt = SSLContext.getInstance("TLS");
			// 使用系统默认的证书校验
			sslctxt.init(null, null, new SecureRandom());
			SocketIO.setDefaultSSLSocketFactory(sslctxt);
			socket = new SocketIO("https://www.lockcloud.example");

			socket.connect(iocallback);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (KeyManagementException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The Handler is created with the activity on the main thread, so every case runs on the UI
	 * thread even when posted from the socket or timer threads. Codes: 1 session created, 2
	 * message from the other side, 3 forward accepted, 4 timeout, 5 error 107, 6 and 7 BLE
	 * timeout, 8 error 108, 9 socket error.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {

			/** 云钥匙分享逻辑 */
			case 1:
				// Shows the session id. The positive button marks the invitation as sent and opens
				// the SMS composer with sid in the text. The negative button tears the session
				// down with destroySession.
				AlertDialog.Builder mAlertDialog = new AlertDialog.Builder(GeilShareorUpdatekey.this, AlertDialog.THEME_HOLO_LIGHT);
				mAlertDialog.setTitle(getResources().getString(R.string.GeilShareorUpdatekey_10));
				mAlertDialog.setMessage(getResources().getString(R.string.GeilShareorUpdatekey_11) + sid + getResources().getString(R.string.GeilShareorUpdatekey_12));
				mAlertDialog.setCancelable(false);
				mAlertDialog.setPositiveButton(getResources().getString(R.string.GeilShareorUpdatekey_13), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						isSuccess_forSMS = true;
						SMS(getResources().getString(R.string.GeilShareorUpdatekey_14) + sid + getResources().getString(R.string.GeilShareorUpdatekey_15));
					}
				});
				mAlertDialog.setNegativeButton(getResources().getString(R.string.GeilShareorUpdatekey_16), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						try {
							JSONObject json = new JSONObject();

							json.put("method", "destroySession");

							JSONObject params = new JSONObject();
							params.put("sid", sid);
							params.put("cid", cid);
							json.put("params", params);

							// 这个id是用来标识结果是对应哪个请求的
							json.put("id", 5);
							socket.emit("message", json.toString());
						} catch (Exception e) {
						}
					}
				});
				Noti_SID_dialog = mAlertDialog.show();
				break;
			// Reached when a reply with a null id arrives, which is a message from the other
			// client. Confirming forwards stringBuffer with id 3. Rejecting sends reject_share and
			// then destroySession.
			case 2:
				// Noti_SID_dialog is assigned by message 1, so this case relies on message 1
				// having run first.
				if (Noti_SID_dialog.isShowing()) {
					Noti_SID_dialog.dismiss();
				}

				// The sound plays only when the voice switch preference is on. The completion
				// listener resets and releases the player, so each play uses a new instance from
				// MediaPlayer.create.
				if (util.getVoiceswitch_state()) {
					try {
						mMediaPlayer = MediaPlayer.create(GeilShareorUpdatekey.this, R.raw.opendoors);
						mMediaPlayer.setLooping(false);
						mMediaPlayer.start();
					} catch (Exception e) {
					}
					mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

						@Override
						public void onCompletion(MediaPlayer mp) {
							mp.reset();
							mp.release();
						}
					});
				}

				AlertDialog.Builder AlertDialog_query = new AlertDialog.Builder(GeilShareorUpdatekey.this, AlertDialog.THEME_HOLO_LIGHT);
				AlertDialog_query.setTitle(getResources().getString(R.string.GeilShareorUpdatekey_17));
				AlertDialog_query.setMessage(getResources().getString(R.string.GeilShareorUpdatekey_18));
				AlertDialog_query.setCancelable(false);
				AlertDialog_query.setPositiveButton(getResources().getString(R.string.GeilShareorUpdatekey_19), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							JSONObject json = new JSONObject();

							json.put("method", "forwardMessage");

							JSONObject params = new JSONObject();
							params.put("data", stringBuffer);
							json.put("params", params);

							// 这个id是用来标识结果是对应哪个请求的
							json.put("id", 3);

							socket.emit("message", json.toString());
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

				});
				AlertDialog_query.setNegativeButton(getResources().getString(R.string.GeilShareorUpdatekey_20), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The flag is set before reject_share is sent, so iocallback.on swallows
						// the id-3 reply to it once. A rejection therefore never reaches message 3
						// or bumps the share counter.
						forwordMessage_state = true;
						isSuccess_forSMS = false;
						try {
							JSONObject json = new JSONObject();

							json.put("method", "forwardMessage");

							JSONObject params = new JSONObject();
							params.put("data", "reject_share");
							params.put("length", (Object) null);
							json.put("params", params);

							// 这个id是用来标识结果是对应哪个请求的
							json.put("id", 3);

							socket.emit("message", json.toString());
						} catch (JSONException e) {
							e.printStackTrace();
						}

						try {
							JSONObject json = new JSONObject();

							json.put("method", "destroySession");

							JSONObject params = new JSONObject();
							params.put("sid", sid);
							params.put("cid", cid);
							json.put("params", params);

							// 这个id是用来标识结果是对应哪个请求的
							json.put("id", 5);
							socket.emit("message", json.toString());
						} catch (Exception e) {
						}
					}
				});
				Noti_SID_dialog = AlertDialog_query.show();
				break;
			// A successful forward ends the session. It then bumps the share counter in the
			// database and rebuilds the payload, so the next share carries the new shareId.
			case 3:
				showToast(getResources().getString(R.string.GeilShareorUpdatekey_21));
				isSuccess_forSMS = false;

				try {
					JSONObject json = new JSONObject();

					json.put("method", "destroySession");

					JSONObject params = new JSONObject();
					params.put("sid", sid);
					params.put("cid", cid);
					json.put("params", params);

					// 这个id是用来标识结果是对应哪个请求的
					json.put("id", 5);
					socket.emit("message", json.toString());
				} catch (Exception e) {
				}
				mGeilDatabaseBean = database.queryAll();
				int shareId = mGeilDatabaseBean.getShareId();
				int keyId = mGeilDatabaseBean.getKeyid();
				System.out.println("回调 shareID ,keyID:" + shareId + "," + keyId);
				// shareId is capped. Below 0x10 it is incremented and saved for that keyId, for
				// example 5 becomes 6. At 16 or more nothing is written and a toast is shown
				// instead.
				if (shareId < 0x10) {
					shareId = shareId + 1;
					printinfo.setPrintSystemInfo("加一后的shareID：" + shareId);
					database.update_shareId(keyId, shareId);
					// Setting the buffer to null makes appendData allocate a fresh one before
					// rebuilding.
					stringBuffer = null;
					appendData();
				} else {
					showToast(getResources().getString(R.string.GeilShareorUpdatekey_22));
				}
				break;
			// Timeout from the share_getCode timer. It stops the timer, closes the progress dialog
			// and drops the socket without sending destroySession.
			case 4:

				if (mTimer != null) {
					mTimer.cancel();
					mTimer = null;
				}
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				if (socket != null) {
					socket.disconnect();
					socket = null;
				}
				showToast(getResources().getString(R.string.GeilShareorUpdatekey_23));
				break;
			// Error 107 on a forward shows a toast, then sends destroySession. The id-5 reply to
			// that request disconnects the socket.
			case 5:
				showToast(getResources().getString(R.string.another_client_is_offline));
				try {
					JSONObject json = new JSONObject();

					json.put("method", "destroySession");

					JSONObject params = new JSONObject();
					params.put("sid", sid);
					params.put("cid", cid);
					json.put("params", params);
					// 这个id是用来标识结果是对应哪个请求的
					json.put("id", 5);
					socket.emit("message", json.toString());
				} catch (Exception e) {
				}
				break;
			// Cases 6 and 7 behave the same. The BLE connection is shut down and the timeout toast
			// shown only while the progress dialog is still visible, so a late timeout after the
			// dialog has closed only stops the timer.
			case 6:

				if (mTimer != null) {
					mTimer.cancel();
					mTimer = null;
				}
				if (dialog.isShowing()) {
					dialog.dismiss();
					mBleController.shutdownConnection();
					showToast(getResources().getString(R.string.Connection_timeout));
				}
				break;
			case 7:
				if (mTimer != null) {
					mTimer.cancel();
					mTimer = null;
				}
				if (dialog.isShowing()) {
					dialog.dismiss();
					mBleController.shutdownConnection();
					showToast(getResources().getString(R.string.Connection_timeout));
				}
				break;
			case 8:
				showToast(getResources().getString(R.string.ip_limitation));
				break;
			case 9:
				showToast(getResources().getString(R.string.GeilShareorUpdatekey_24));
				break;
			}
		}
	};

	/**
	 * Callbacks from the Socket.IO client thread. Replies are routed by their numeric id to the
	 * request that caused them: 1 createSession, 3 forwardMessage, 5 destroySession.
	 */
	private IOCallback iocallback = new IOCallback() {

		@Override
		public void onDisconnect() {
			printinfo.setPrintSystemInfo("onDisconnect");
		}

		// The first request on every new connection is createSession with id 1 and null params.
		// Its reply supplies sid and cid.
		@Override
		public void onConnect() {
			try {
				JSONObject json = new JSONObject();
				json.put("method", "createSession");
				json.put("params", (Object) null);

				json.put("id", 1);

				socket.emit("message", json.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			printinfo.setPrintSystemInfo("onConnect.....");
		}

		@Override
		public void onMessage(String data, IOAcknowledge ack) {

		}

		@Override
		public void onMessage(JSONObject json, IOAcknowledge ack) {

		}

		// Each server event is parsed as JSON from args[0]. On Android, org.json's getString
		// returns the text "null" for a JSON null id, which separates messages pushed by the other
		// client from replies to this client's requests. A missing id throws JSONException, which
		// is only printed.
		@Override
		public void on(String event, IOAcknowledge ack, Object... args) {

			printinfo.setPrintSystemInfo("event:" + event);

			printinfo.setPrintSystemInfo("args:" + args[0].toString());

			try {

				JSONObject json = new JSONObject(args[0].toString());
				String idstring = json.getString("id");
				printinfo.setPrintSystemInfo("idString :" + idstring);
				if (!"null".equals(idstring)) {
					id = json.getInt("id");

					// For the createSession reply, the timeout timer and progress dialog are
					// stopped whatever the outcome. Error 0 stores the session fields and posts
					// message 1. Error 108 posts message 8 and drops the socket. Any other code
					// shows a generic toast.
					if (id == 1) {

						error = json.getInt("error");

						if (mTimer != null) {
							mTimer.cancel();
							mTimer = null;
						}
						if (dialog.isShowing()) {
							dialog.dismiss();
						}

						if (error == 0) {

							JSONObject result = json.getJSONObject("result");
							status = result.getString("status");
							sid = result.getString("sid");
							cid = result.getString("cid");
							mHandler.sendEmptyMessage(1);

						} else if (error == 108) {
							mHandler.sendEmptyMessage(8);
							if (socket != null) {
								socket.disconnect();
								socket = null;
							}
						} else {
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									showToast(getResources().getString(R.string.GeilShareorUpdatekey_30));
								}
							});
						}
					} else if (id == 3) {
						// Reply to forwardMessage. It is skipped once after a rejection, and that
						// skip clears the flag. Otherwise error 0 posts message 3, error 107 posts
						// message 5, and any other code shows the generic toast.
						if (!forwordMessage_state) {
							error = json.getInt("error");

							if (error == 107) {
								mHandler.sendEmptyMessage(5);
							} else if (error == 0) {
								mHandler.sendEmptyMessage(3);
							} else {
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										showToast(getResources().getString(R.string.GeilShareorUpdatekey_30));
									}
								});
							}
						} else {
							forwordMessage_state = false;
						}

					} else if (id == 5) {
						// The destroySession reply closes the socket, so a session that ends
						// normally leaves socket set to null.
						printinfo.setPrintSystemInfo("session is destroySession");
						if (socket != null) {
							socket.disconnect();
							socket = null;
						}
					}

				} else {
					// An id of "null" marks a message forwarded by the other client, which starts
					// the share confirmation.
					mHandler.sendEmptyMessage(2);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// Any transport error cancels the timeout, closes the progress dialog, posts message 9 and
		// drops the socket, so the next share starts on a new connection.
		@Override
		public void onError(SocketIOException socketIOException) {
			printinfo.setPrintSystemInfo("onError" + socketIOException.getMessage());

			if (mTimer != null) {
				mTimer.cancel();
				mTimer = null;
			}
			if (dialog.isShowing()) {
				dialog.dismiss();
			}

			mHandler.sendEmptyMessage(9);
			if (socket != null) {
				socket.disconnect();
				socket = null;
			}
			socketIOException.printStackTrace();
		}
	};

	/**
	 * One receiver drives two flows: screen events start or stop SmartUnlockService, and the
	 * key-manager and GATT broadcasts advance a personal-key update. The switch handles screen and
	 * key-manager actions, and the if-chain after it handles the GATT steps. An action matched in
	 * the switch still reaches the chain, which matches none of those actions.
	 */
	private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			byte[] readdata = null;

			switch (action) {
			case Intent.ACTION_SCREEN_ON:
				Log.d("ACTION_SCREEN_ON", "screen on");
				break;
			case Intent.ACTION_SCREEN_OFF:
				Log.d("ACTION_SCREEN_OFF", "screen off");
				// 开启一键自动开门service
				if (LocalKeyDAO.findByIsAutoUnlock(1) != null) {
					Intent intent2 = new Intent(context, SmartUnlockService.class);
					context.startService(intent2);
				}
				break;
			case Intent.ACTION_USER_PRESENT:
				Log.d("ACTION_USER_PRESENT", "screen unlock");
				// After the screen is unlocked, the service is stopped only while the app is in
				// the foreground.
				if (GeilPublicMethod.isAppOnForeground(GeilShareorUpdatekey.this)) {
					// 关闭一键自动开门service
					Intent intent2 = new Intent(context, SmartUnlockService.class);
					context.stopService(intent2);
				}
				break;
			case Intent.ACTION_CLOSE_SYSTEM_DIALOGS:
				Log.i("DIALOGS", " receive Intent.ACTION_CLOSE_SYSTEM_DIALOGS");
				break;
			case "com.geil.btslock.broadcast.keymanager":
				LogUtil.d("action:" + action);
				// getByteExtra defaults to 0, so a broadcast without mError is handled like code
				// 0. The byte is widened to int, so negative values fall through to default.
				int error = intent.getByteExtra("mError", (byte) 0x00);
				switch (error) {
				case 0:
					// Code 0 closes the prompt and the device link and drops the manager, so the
					// next update click fetches the singleton again.
					blePeripheralManager.hidePrompt();
					blePeripheralManager.disconnectDevice();
					blePeripheralManager = null;
					break;
				case 1:
					// 提示蓝牙未开启，取消更新个人钥匙
					Toast.makeText(
							getApplicationContext(),
							getResources().getString(R.string.bluetooth_unavailable_error),
							Toast.LENGTH_LONG).show();
					break;
				case 2:
					// 提示手机不支持蓝牙，跳转至蓝牙设置授权界面（自定义），取消更新个人钥匙
					Toast.makeText(getApplicationContext(), R.string.device_unsupport_error, Toast.LENGTH_SHORT).show();
					// Launches the system's enable-Bluetooth request with request code 1.
					Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		            startActivityForResult(enableBtIntent, 1);
					break;
				case 3:
					break;
				case 4:
					
					// 提示更新个人钥匙失败
					blePeripheralManager.hidePrompt();
					Toast.makeText(getApplicationContext(), R.string.connecting_timeout_error,
							Toast.LENGTH_LONG).show();
					
					blePeripheralManager = null;
					
					break;
				default:
					LogUtil.d("action:" + action);
					break;
				}
				break;
			case "com.geil.btslock.broadcast.keymanager.state":
				LogUtil.d("个人钥匙更新成功");
				// On the success broadcast, the share-key counter of the current key is reset to 0
				// and saved.
				GeilBlueToothLockKey.localKey.setShareKeyCount(0);
				LocalKeyDAO.save(GeilBlueToothLockKey.localKey);
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.GeilShareorUpdatekey_1), Toast.LENGTH_LONG).show();
				break;
			}

			/** 经探测锁后做的工作 */
			if ("com.geil.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
				// First GATT step: cache the service and enable notifications on the notify
				// characteristic. The write characteristic is fetched only after noti_success
				// reports that notifications are on.
				mGattServer = mBleController.getMyBluetoothGattService();
				if (mGattServer != null) {
					mBleController.setCharacteristicNotification(mGattServer.getCharacteristic(UUID.fromString(GeilConstant.NOTI_UUID)), true);
				}

				/** notification enabled */
			} else if ("com.geil.noti_success".equals(action)) {
				// Without a cached service this broadcast is ignored. Otherwise the first command
				// is encrypted with AES-CCM under the current personal key, using a fresh 13-byte
				// nonce and 2 bytes of associated data (the key id's low byte, then 0x27). It is
				// written with write_step set to 1.
				if (mGattServer == null) {
					return;
				} else {
					mWriteBluetoothGattCharacteristic = mGattServer.getCharacteristic(UUID.fromString(GeilConstant.WRITE_UUID));
					if (earlywritebyte != null) {
						int keyid = mGeilDatabaseBean.getKeyid();
						String Personalkey = mGeilDatabaseBean.getPersonalkey();
						byte[] encryptnonce = GeilPublicMethod.randomNonce(13);
						byte[] aad = new byte[2];
						// The cast keeps only the low 8 bits, so a key id of 300 would be sent as
						// 44.
						aad[0] = (byte) keyid;
						aad[1] = (byte) 0x27;
						byte[] earlywritebyte_post = aesccmdecrypt.encryptFinish(earlywritebyte, encryptnonce, aad, Personalkey.getBytes());
						mWriteBluetoothGattCharacteristic.setValue(earlywritebyte_post);
						write_step = 1;
						mBleController.Write(mWriteBluetoothGattCharacteristic);
					}
				}

				/** getTheDataAvailable */
			} else if ("com.geil.ACTION_DATA_AVAILABLE".equals(action)) {
				// The value read from the query characteristic is decrypted with the current
				// personal key. It is used to build the 28-byte update packet: byte 0 is 0x63,
				// bytes 1–6 copy readdata[2..7], bytes 7–8 hold the first two bytes of lockData,
				// byte 9 the key id, bytes 10–11 the first two bytes of personalData, and bytes
				// 12–27 the new key.
				byte[] decryptdata = intent.getByteArrayExtra("com.geil.EXTRA_DATA");
				readdata = aesccmdecrypt.decryptFinish(decryptdata, mGeilDatabaseBean.getPersonalkey().getBytes());
				if (mWriteBluetoothGattCharacteristic != null) {
					// 组装更新个人钥匙的数据，新的个人钥匙为16字节随机数
					byte[] updatePersonalKey_data = new byte[28];
					updatePersonalKey_data[0] = 0x63;
					// readdata must hold at least 8 bytes, and lockData and personalData at least
					// 2 bytes each, or arraycopy throws.
					System.arraycopy(readdata, 2, updatePersonalKey_data, 1, 2);
					System.arraycopy(readdata, 4, updatePersonalKey_data, 3, 4);
					System.arraycopy(mGeilDatabaseBean.getLockdata().getBytes(), 0, updatePersonalKey_data, 7, 2);
					updatePersonalKey_data[9] = (byte) mGeilDatabaseBean.getKeyid();
					System.arraycopy(mGeilDatabaseBean.getPersonaldata().getBytes(), 0, updatePersonalKey_data, 10, 2);
					// The new key is 16 random bytes. 12 header bytes plus 16 key bytes give the
					// packet length of 28.
					newPersonalKey = GeilPublicMethod.randomNonce(16);
					// 限制为ASCII字节，使个人钥匙作为字符串保存时保持不变
					for (int i = 0; i < newPersonalKey.length; i++) {
						// Clearing the top bit maps, for example, 0xC3 to 0x43. Every byte is then
						// in the range 0 to 127, and new String(newPersonalKey).getBytes() gives
						// back the same bytes.
						newPersonalKey[i] &= 0x7F;
					}
					System.arraycopy(newPersonalKey, 0, updatePersonalKey_data, 12, newPersonalKey.length);
					byte[] encryptnonce = GeilPublicMethod.randomNonce(13);
					byte[] aad = new byte[2];
					aad[0] = (byte) mGeilDatabaseBean.getKeyid();
					aad[1] = (byte) 0x33;
					// The packet is still encrypted under the old personal key, with associated
					// data of key id and 0x33. The database keeps the old key until this write is
					// acknowledged.
					byte[] updatePersonalKey_data_post = aesccmdecrypt.encryptFinish(updatePersonalKey_data, encryptnonce, aad, mGeilDatabaseBean.getPersonalkey().getBytes());
					mWriteBluetoothGattCharacteristic.setValue(updatePersonalKey_data_post);
					write_step = 2;
					mBleController.Write(mWriteBluetoothGattCharacteristic);
				}

			/** write success */
			} else if ("com.write".equals(action)) {
				// The write acknowledgement is dispatched by write_step. After step 1 the query
				// characteristic is read, and the data-available branch above handles the next
				// step. After step 2 the new key is saved to the database and then to the
				// in-memory bean, and a success dialog is shown.
				if (write_step == 1) {
					if (mGattServer != null) {
						mQ1BluetoothGattCharacteristic = mGattServer.getCharacteristic(UUID.fromString(GeilConstant.Query1_Control_UUID));
						if (mQ1BluetoothGattCharacteristic != null) {
							mBleController.readCharacteristic(mQ1BluetoothGattCharacteristic);
						}
					}
				} else if (write_step == 2) {
					// Saving only after the acknowledgement leaves the stored key at its old value
					// if the key-change write never completes.
					database.update_personalkey(new String(newPersonalKey), mGeilDatabaseBean.getKeyid());
					mGeilDatabaseBean.setPersonalkey(new String(newPersonalKey));

					if (dialog.isShowing()) {
						dialog.dismiss();
					}

					AlertDialog.Builder mAlertDialog = new AlertDialog.Builder(GeilShareorUpdatekey.this, AlertDialog.THEME_HOLO_LIGHT);
					mAlertDialog.setTitle(getResources().getString(R.string.GeilShareorUpdatekey_2));
					mAlertDialog.setIcon(R.drawable.success);
					mAlertDialog.setPositiveButton(getResources().getString(R.string.GeilShareorUpdatekey_3), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					mAlertDialog.show();
				}

			} else if ("com.geil.CharacteristicChanged".equals(action)) {
				String BTL_CODE = intent.getStringExtra("com.geil.EXTRA_DATA2");

				// Only the exact string "0x81" is matched. In that case the connection is closed
				// and the update abandoned with a toast.
				if ("0x81".equals(BTL_CODE)) {
					// 连接未授权（锁已被删除）
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
					mBleController.shutdownConnection();
					showToast(getResources().getString(R.string.Key_be_deleted_updateerror));
				}
			}
		}
	};

	// Get Local BroadCast

	private IntentFilter makeGattUpdateIntentFilter() {
		// Each action that the receiver's GATT chain and key-manager cases react to has to be
		// listed here; an action left out never arrives, and that step of its flow stops.
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_SCREEN_OFF);// 屏幕关闭广播
		intentFilter.addAction(Intent.ACTION_USER_PRESENT);// 解锁广播
		intentFilter.addAction("com.geil.ACTION_GATT_SERVICES_DISCOVERED");// 发现服务
		intentFilter.addAction("com.geil.ACTION_DATA_AVAILABLE");// 有数据传回
		intentFilter.addAction("com.write");// 写入成功
		intentFilter.addAction("com.geil.noti_success");// 通知成功
		intentFilter.addAction("com.geil.CharacteristicChanged");// 标志发生改变
		intentFilter.addAction("com.geil.btslock.broadcast.keymanager.state");// 更新广播回调成功
		intentFilter.addAction("com.geil.btslock.broadcast.keymanager");// 更新广播回调
		return intentFilter;
	}

	/**
	 * Opens the messaging app's compose screen with no recipient and the given text as the body.
	 * Nothing is sent until the user sends it.
	 */
	private void SMS(String sms) {
		Uri smsToUri = Uri.parse("smsto:");// 联系人地址
		Intent mIntent = new Intent(android.content.Intent.ACTION_SENDTO, smsToUri);
		mIntent.putExtra("sms_body", sms);
		startActivity(mIntent);
	}

	/**
	 * Returns true as soon as any network reports CONNECTED. A null array, or an exception while
	 * scanning, gives false.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager mgr = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] info = mgr.getAllNetworkInfo();
		if (info != null) {
			try {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			} catch (Exception e) {
			}
		}

		return false;
	}

	/**
	 * Shows an AlertDialog rather than a Toast. Its positive button opens the system wireless
	 * settings, and its negative button only closes it.
	 */
	private void toast(Context context) {
		new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT).setTitle(getResources().getString(R.string.GeilShareorUpdatekey_31)).setMessage(getResources().getString(R.string.GeilShareorUpdatekey_32)).setPositiveButton(getResources().getString(R.string.GeilShareorUpdatekey_4), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
				startActivity(intent);
			}
		}).setNegativeButton(getResources().getString(R.string.GeilShareorUpdatekey_33), null).create().show();
	}

	/**
	 * Reuses one Toast, so quick successive calls replace the text of the toast on screen instead
	 * of queueing several.
	 */
	private void showToast(String mString) {
		if (mToast == null) {
			mToast = Toast.makeText(this, mString, Toast.LENGTH_LONG);
		} else {
			mToast.setText(mString);
		}
		mToast.show();
	}

	@Override
	protected void onDestroy() {
		// The unregister call sits in a try because back() may already have unregistered the
		// receiver. Any open socket is then dropped without sending destroySession.
		super.onDestroy();
		try {
			unregisterReceiver(mBroadcastReceiver);
		} catch (Exception e) {
		}

		if (socket != null) {
			socket.disconnect();
			socket = null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back runs back() and still passes the event on to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Unregisters the receiver before finishing, so broadcasts stop reaching this activity while
	 * its exit animation plays.
	 */
	private void back() {
		try {
			unregisterReceiver(mBroadcastReceiver);
		} catch (Exception e) {
		}
		this.finish();
		overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
	}

	private String getDate() {
		// Formats the current time as 24-hour hours and minutes, for example 09:05, in the
		// device's default time zone.
		SimpleDateFormat format = new SimpleDateFormat("HH:mm");
		String date = format.format(new Date(System.currentTimeMillis()));
		return date;
	}
}
