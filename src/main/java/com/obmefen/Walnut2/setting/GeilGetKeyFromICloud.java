/*
 * Sends a lock key, passed in as the "strBuf" intent extra, to a cloud session named by a
 * six-character code the user types. Pressing commit shows a non-cancelable progress dialog, arms
 * a 15-second timeout and opens a TLS socket.io connection. On connect the callback logs into the
 * session with request id 8; a successful reply makes the Handler forward the key data as request
 * id 9, and a successful reply to that raises the local key's share count and closes the screen.
 * The timer, dialog and socket are shared fields that each error, timeout and destroy path
 * cancels, dismisses or disconnects. analysisDimension separately decrypts a "data-key" string and
 * stores a normal key in the database.
 */
package com.obmefen.Walnut2.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.obmefen.Walnut2.R;
import com.obmefen.Walnut2.activity.KSCloudKeyShareSet;
import com.obmefen.Walnut2.bean.KSDatabaseBean;
import com.obmefen.Walnut2.database.GeilDatabaseAdapter;
import com.obmefen.Walnut2.database.SharePreferenceUtil;
import com.obmefen.Walnut2.database.SharePreferenceUtilforapp;
import com.obmefen.Walnut2.model.LocalKeyDAO;
import com.obmefen.Walnut2.security.DES;
import com.obmefen.Walnut2.utils.GeilPrintlnLogInfo;
import com.obmefen.Walnut2.utils.LogUtil;
import com.obmefen.Walnut2.view.CustomProgressDialog;

import io.socket.IOAcknowledge;
import io.socket.IOCallback;
import io.socket.SocketIO;
import io.socket.SocketIOException;

import java.net.MalformedURLException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类的功能：云钥匙分享
 */

public class GeilGetKeyFromICloud extends Activity implements View.OnClickListener {
	/**
	 * The launching intent is reused, with only its target class changed, to open the help and
	 * share-key screens, so its extras travel along.
	 */
	private Intent mIntent = null;
	private ImageButton back = null;
	private ImageButton getkey_fromICloud_commit = null;
	private ImageButton getkeyfromcloud_how = null;
	/**
	 * Set in connect; each teardown path disconnects it and sets it to null, so later teardowns
	 * skip it.
	 */
	private SocketIO socket = null;
	private EditText editText = null;
	/**
	 * Captured when commit is pressed and read later by onConnect as the session id.
	 */
	private String editTextString = null;
	/**
	 * The request id and error code of the latest server reply; each reply overwrites them.
	 */
	private int id;
	private int error = 0;

	private String status = null;
	private String cid = null;
	private String key = null;
	private int keyType;
	private String lockdata = null;
	private String peripheralName = null;
	private String pairKey = null;
	private CustomProgressDialog dialog = null;
	private String data_keyString = null;
	private KSDatabaseBean mGeilDatabaseBean = null;

	/**
	 * The 15-second timeout for the pending request; null when no timeout is armed.
	 */
	private Timer mTimer = null;
	private SharePreferenceUtil util = null;
	private SharePreferenceUtilforapp utilapp = null;
	private Bundle bundle = null;
	private Toast mToast = null;
	private GeilPrintlnLogInfo printinfo = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.getkeyfromicloud);
		initView();
	}

	/**
	 * The launching intent must carry extras holding "strBuf", because getString is called
	 * straight on the extras.
	 */
	private void initView() {
		printinfo = new GeilPrintlnLogInfo(GeilGetKeyFromICloud.this);
		util = new SharePreferenceUtil(GeilGetKeyFromICloud.this,
				"btelock_saveUser");
		utilapp = new SharePreferenceUtilforapp(GeilGetKeyFromICloud.this,
				"btelock_saveaboutapp");
		mIntent = getIntent();
		bundle = mIntent.getExtras();
		stringBuffer = bundle.getString("strBuf");
		back = (ImageButton) findViewById(R.id.getkey_fromICloud_back);
		getkey_fromICloud_commit = (ImageButton) findViewById(R.id.getkey_fromICloud_commit);
		getkeyfromcloud_how = (ImageButton) findViewById(R.id.getkeyfromcloud_how);
		editText = (EditText) findViewById(R.id.edittextforsid);
		back.setOnClickListener(this);
		getkey_fromICloud_commit.setOnClickListener(this);

		getkeyfromcloud_how.setOnClickListener(this);
		mGeilDatabaseBean = new KSDatabaseBean();
		dialog = CustomProgressDialog
				.createDialog(GeilGetKeyFromICloud.this);
		// When the preference flag is set, the how-to screen opens once and the flag is cleared,
		// so later visits go straight to this form.
		if (util.getGetIcloudkey()) {
			mIntent.setClass(GeilGetKeyFromICloud.this,
					GeilbeforeGetKeyFromICloud.class);
			startActivity(mIntent);
			overridePendingTransition(R.anim.activity_2_enter_in,
					R.anim.activity_2_enter_out);
			util.setGetIcloudkey(false);
		}
		// Offers the settings dialog when offline; the information alert below is shown either
		// way.
		if (!isNetworkAvailable()) {
			toast(GeilGetKeyFromICloud.this);
		}
			AlertDialog.Builder mAlertDialog = new AlertDialog.Builder(
					GeilGetKeyFromICloud.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
			mAlertDialog.setTitle(getResources().getString(R.string.GeilGetKeyFromICloud_1));
			// With uTimes set, the message lists the count and the start and end dates from
			// KSCloudKeyShareSet; otherwise a generic message is shown.
			if (KSCloudKeyShareSet.uTimes != null) {
				mAlertDialog.setMessage(getResources().getString(R.string.GeilGetKeyFromICloud_2)
						+ KSCloudKeyShareSet.uTimes +getResources().getString(R.string.GeilGetKeyFromICloud_3)+"\n"
						+ KSCloudKeyShareSet.startDate + "\n"
						+KSCloudKeyShareSet.endDate);
			} else {
				mAlertDialog.setMessage(getResources().getString(R.string.GeilGetKeyFromICloud_4));
			}
			mAlertDialog.setPositiveButton(getResources().getString(R.string.GeilGetKeyFromICloud_5),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});
			mAlertDialog.show();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.getkey_fromICloud_back:
			finish();
			overridePendingTransition(R.anim.activity_back,
					R.anim.activity_finish);
			break;
		case R.id.getkey_fromICloud_commit:
			// Any earlier timeout is cancelled, so each commit leaves one timer pending.
			if (mTimer != null) {
				mTimer.cancel();
				mTimer = null;
			}
			mTimer = new Timer();
			try {
				editTextString = editText.getText().toString();
				// Only exactly six characters are accepted; for example "12345" only shows an
				// error toast and opens no connection.
				if (!"".equals(editTextString)
						&& editTextString.length() == 6) {
					blueToothScan_Connection(1);
					// After 15000 ms the timer thread posts message 4 to mHandler, which tears the
					// request down; each reply path that ends the request cancels the timer first.
					mTimer.schedule(new TimerTask() {

						@Override
						public void run() {
							mHandler.sendEmptyMessage(4);
						}
					}, 15 * 1000);
					// Exceptions from connect are swallowed by the catch below, so the dialog
					// stays until the armed timeout fires and cleans up.
					connect();
				} else {
					showToast(getResources().getString(R.string.GeilGetKeyFromICloud_6));
				}
			} catch (Exception e) {
			}
			break;
		case R.id.getkeyfromcloud_how:
			mIntent.setClass(GeilGetKeyFromICloud.this,
					GeilbeforeGetKeyFromICloud.class);
			startActivity(mIntent);
			overridePendingTransition(R.anim.activity_2_enter_in,
					R.anim.activity_2_enter_out);
			break;

		}
	}

	private void connect() throws MalformedURLException,
			NoSuchAlgorithmException {

		// A TLS context with null key and trust managers uses the platform defaults; it is
		// installed as the default factory before the socket is created.
		SSLContext sslctxt = null;
		try {
			sslctxt = SSLContext.getInstance("TLS");
			sslctxt.init(null, null, new SecureRandom());
			SocketIO.setDefaultSSLSocketFactory(sslctxt);
			socket = new SocketIO("https://cloud.example");
			socket.connect(iocallback);
		} catch (KeyManagementException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Socket callbacks arrive off the main thread, so their toasts are posted through
	 * runOnUiThread or mHandler.
	 */
	private IOCallback iocallback = new IOCallback() {

		public void onMessage(JSONObject json, IOAcknowledge ack) {

		}

		public void onMessage(String data, IOAcknowledge ack) {

		}

		// A socket error gets the same teardown as a failed reply: cancel timer, dismiss dialog,
		// toast, disconnect.
		public void onError(SocketIOException socketIOException) {
			if (mTimer != null) {
				mTimer.cancel();
				mTimer = null;
			}
			if(dialog.isShowing()){
				dialog.dismiss();
			}
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showToast(getResources().getString(R.string.GeilGetKeyFromICloud_12));
				}
			});

			if (socket != null) {
				socket.disconnect();
				socket = null;
			}
			socketIOException.printStackTrace();
		}

		public void onDisconnect() {

		}

		// The login request is tagged id 8 so that on() can match its reply; it sends the typed
		// sid, a null cid, firstLogin true and the role "distributor".
		public void onConnect() {
			try {
				JSONObject json = new JSONObject();
				json.put("method", "loginSessionDC");
				JSONObject params = new JSONObject();
				params.put("sid", editTextString);
				params.put("cid", null);
				params.put("firstLogin", true);
				params.put("loginRole", "distributor");
				json.put("params", params);
				json.put("id", 8);
				socket.emit("message", json.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		// Parses args[0] as JSON; an "id" that reads as the string "null" marks a message that is
		// not a reply, and other ids are dispatched: 8 for login, 9 for forward.
		public void on(String event, IOAcknowledge ack, Object... args) {
			// event = name
			// arg[0] = jsonobject(message)
			LogUtil.d("event:" + event);
			LogUtil.d("args:" + args[0].toString());
			JSONObject json;
			try {
				json = new JSONObject(args[0].toString());
				String idstring = json.getString("id");
				if (!"null".equals(idstring)) {
					id = json.getInt("id");
					// Login reply: error 0 stores status and cid and hands off to message 1; codes
					// 100, 101, 102 and 111 tear down with their own toast; any other code does
					// nothing here, leaving the timeout to clean up.
					if (id == 8) {
						error = json.getInt("error");
						if (error == 0) {
							JSONObject result = json.getJSONObject("result");
							status = result.getString("status");
							cid = result.getString("cid");
							mHandler.sendEmptyMessage(1);
						}// 根据错误代码给出提示信息
						else if (error == 100) {
							
							if (mTimer != null) {
								mTimer.cancel();
								mTimer = null;
							}
							if(dialog.isShowing()){
								dialog.dismiss();
							}
							// The toast for code 100 goes through handler message 5 rather than
							// runOnUiThread.
							mHandler.sendEmptyMessage(5);
							if (socket != null) {
								socket.disconnect();
								socket = null;
							}

						} else if (error == 101) {
							
							if (mTimer != null) {
								mTimer.cancel();
								mTimer = null;
							}
							if(dialog.isShowing()){
								dialog.dismiss();
							}
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									showToast(getResources().getString(R.string.cant_find_client_maybe_dont_exist_client));
								}
							});
							if (socket != null) {
								socket.disconnect();
								socket = null;
							}

						} else if (error == 102) {
							
							if (mTimer != null) {
								mTimer.cancel();
								mTimer = null;
							}
							if(dialog.isShowing()){
								dialog.dismiss();
							}
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									showToast(getResources().getString(R.string.not_login_in));
								}
							});
							if (socket != null) {
								socket.disconnect();
								socket = null;
							}
						} else if (error == 111) {
							
							if (mTimer != null) {
								mTimer.cancel();
								mTimer = null;
							}
							if(dialog.isShowing()){
								dialog.dismiss();
							}
							if (socket != null) {
								socket.disconnect();
								socket = null;
							}
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									showToast(getResources().getString(R.string.session_occupied));
								}
							});
						}

					} else if (id == 9) {
						// Forward reply: only error 0 is handled; any other code leaves the
						// timeout to end the request.
						error = json.getInt("error");
						if (error == 0) {
							mHandler.sendEmptyMessage(2);
						}

					}
				} else {
					json.getJSONObject("params");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	private String stringBuffer = null;
	/**
	 * Created on the main thread with the activity, so handleMessage runs there; codes are 1
	 * forward, 2 success, 3 decode, 4 timeout, 5 session-not-found toast.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				// Sends the whole stringBuffer with its length, offlineDelivery true, expiry 0 and
				// dataType 1, tagged id 9; a 120-character buffer gives length 120.
				try {
					JSONObject json = new JSONObject();
					json.put("method", "forwardMessageDC");
					JSONObject params = new JSONObject();
					params.put("length", stringBuffer.length());
					params.put("data", stringBuffer);
					params.put("offlineDelivery", true);
					params.put("expiry", 0);
					params.put("dataType", 1);
					json.put("params", params);
					json.put("id", 9);
					socket.emit("message", json.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;

			case 2:
				// 右滑加终特效s
				if(dialog.isShowing()){
					dialog.dismiss();
				}
				if (mTimer != null) {
					mTimer.cancel();
					mTimer = null;
				}
				// On success the static localKey's share count goes up by one and is saved before
				// the screen closes.
				GeilBlueToothLockKey.localKey.setShareKeyCount(GeilBlueToothLockKey.localKey.getShareKeyCount()+1);
				//修改本地钥匙共享码
				LocalKeyDAO.save(GeilBlueToothLockKey.localKey);
				GeilGetKeyFromICloud.this.finish();
				GeilGetKeyFromICloud.this.overridePendingTransition(
						R.anim.activity_back, R.anim.activity_finish);
				// / 右滑加终特效e
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						showToast(getResources().getString(R.string.share_key_ok));
					}
				});
				break;
			case 3:
				if(dialog.isShowing()){
					dialog.dismiss();
				}
				if (mTimer != null) {
					mTimer.cancel();
					mTimer = null;
				}
				// Clears the pending request before decoding data_keyString.
				analysisDimension(data_keyString);
				break;
			// Timeout: the reply did not arrive within 15 seconds, so everything is torn down.
			case 4:
				if (mTimer != null) {
					mTimer.cancel();
					mTimer = null;
				}
				if(dialog.isShowing()){
					dialog.dismiss();
				}
				if (socket != null) {
					socket.disconnect();
					socket = null;
				}
				showToast(getResources().getString(R.string.GeilGetKeyFromICloud_13));
				break;
			case 5:
				showToast(getResources().getString(R.string.cant_find_session));
				break;
			}
		}
	};

	/**
	 * 解析分享二维码的数据
	 * 
	 * @param dimensiondata 加密数据-Base64密钥
	 * @return 始终返回 null
	 */
	private String analysisDimension(String dimensiondata) {
		// Expected form is encrypted text, "-", Base64 key, split at the last "-": "abc-XYZ" gives
		// fromkeylength 3, key "XYZ" and encryptdata "abc". Without a "-", lastIndexOf gives -1
		// and substring(0, -1) throws an exception not caught here.
		if (dimensiondata != null) {
			int fromkeylength = dimensiondata.lastIndexOf("-");
			key = dimensiondata.substring(fromkeylength + 1,
					dimensiondata.length());
			String encryptdata = dimensiondata.substring(0, fromkeylength);
			if (encryptdata != null && key != null) {
				try {
					new String(Base64.decode(
							key.getBytes(), Base64.NO_PADDING));
					// The Base64-decoded key, read without padding, serves as the DES key for the
					// encrypted bytes.
					String decryptdata = new String(DES.decryptdatabase(
							encryptdata.getBytes(),
							Base64.decode(key.getBytes(), Base64.NO_PADDING)));
					// The decrypted text holds JSON members without braces, so it is wrapped
					// before parsing; keyType arrives as a string and is converted to int.
					JSONObject obj = new JSONObject("{" + decryptdata + "}");
					keyType = Integer.parseInt(obj.getString("keyType"));
					printinfo.setPrintSystemInfo("keyType:"+keyType);
					lockdata = obj.getString("lockData");
					peripheralName = obj.getString("peripheralName");

					// Only keyType 0 is stored and opens the share-key screen with "flag" true in
					// the reused bundle; other types are parsed but nothing is saved.
					if (keyType == 0) {// 普通钥匙
						int keyid = obj.getInt("keyId");
						int shareId = obj.getInt("shareId");
						String personalData = obj.getString("personalData");
						String personalKey = obj.getString("personalKey");
						mGeilDatabaseBean.setKeytype(keyType);
						mGeilDatabaseBean.setKeyid(keyid);
						mGeilDatabaseBean.setLockdata(lockdata);
						mGeilDatabaseBean.setPeripheralName(peripheralName);
						mGeilDatabaseBean.setShareId(shareId);
						mGeilDatabaseBean.setPersonaldata(personalData);
						mGeilDatabaseBean.setPersonalkey(personalKey);
						GeilDatabaseAdapter databaseadapter = new GeilDatabaseAdapter(
								GeilGetKeyFromICloud.this);
						databaseadapter.insert(mGeilDatabaseBean);
						mIntent.setClass(GeilGetKeyFromICloud.this,
								GeilBlueToothopen_sharekey.class);
						bundle.putBoolean("flag", true);
						mIntent.putExtras(bundle);
						startActivity(mIntent);
						overridePendingTransition(R.anim.push_in,
								R.anim.push_out);
						GeilGetKeyFromICloud.this.finish();

					} 

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Returns true as soon as any network reports CONNECTED; a null array or an exception in the
	 * loop gives false.
	 */
	private boolean isNetworkAvailable() {
		Context context = getApplicationContext();
		ConnectivityManager mgr = (ConnectivityManager) context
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
				return false;
			}
		}
		return false;
	}

	/**
	 * The positive button opens the wireless settings; the negative one only dismisses.
	 */
	private void toast(Context context) {
		new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT)
				.setTitle(getResources().getString(R.string.GeilGetKeyFromICloud_7))
				.setMessage(getResources().getString(R.string.GeilGetKeyFromICloud_8))
				.setPositiveButton(getResources().getString(R.string.GeilGetKeyFromICloud_9),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Intent intent = new Intent(
										Settings.ACTION_WIRELESS_SETTINGS);
								GeilGetKeyFromICloud.this
										.startActivity(intent);

							}
						})
				.setNegativeButton(getResources().getString(R.string.GeilGetKeyFromICloud_10), null).create()
				.show();
	}

	/**
	 * 显示不可取消的进度对话框
	 */
	private void blueToothScan_Connection(int flag) {
		// Flag 1 sets the sending message, while other values keep the current text; the dialog is
		// made non-cancelable so back cannot dismiss it mid-request.
		if (flag == 1) {
			dialog.setMessage(this.getResources().getString(R.string.GeilGetKeyFromICloud_11));
		} 
		dialog.setCancelable(false);
		if (!dialog.isShowing()) {
			dialog.show();
		}
	}

	private void showToast(String mString) {
		// One Toast is reused, so a new message replaces the text of the one showing instead of
		// queuing behind it.
		if (mToast == null) {
			mToast = Toast
					.makeText(GeilGetKeyFromICloud.this, mString,
							Toast.LENGTH_LONG);
		} else {
			mToast.setText(mString);
		}
		mToast.show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Closes the connection if the activity is destroyed while a request is pending.
		if (socket != null) {
			socket.disconnect();
			socket = null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes with the same animation as the back button, then the event still goes to
		// super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.activity_back,
					R.anim.activity_finish);
		}
		return super.onKeyDown(keyCode, event);
	}

}
