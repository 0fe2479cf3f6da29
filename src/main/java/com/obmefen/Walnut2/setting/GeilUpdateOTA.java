/*
 * Runs the firmware update screen for a paired lock, reached through the lock's Bluetooth LE link.
 * Tapping the update row asks the lock for its version. The lock's reply arrives as a broadcast,
 * and its length chooses one of two paths. A two-byte reply reads a downloaded image into a static
 * buffer and hands the transfer to BleCentralOTAService, which reports progress by broadcast. A
 * four-byte reply reads a 32 KB image and sends it one 64-byte packet at a time, and each packet
 * waits for a status code broadcast by the lock handler. While the progress bar is visible, back
 * navigation is blocked.
 */
package com.obmefen.Walnut2.setting;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.obmefen.Walnut2.BaseActivity;
import com.obmefen.Walnut2.R;
import com.obmefen.Walnut2.bluetoothle.BLEPeripheralManager;
import com.obmefen.Walnut2.bluetoothle.HandleCheckVersion;
import com.obmefen.Walnut2.bluetoothle.HandleUpdateCC2540;
import com.obmefen.Walnut2.bluetoothle.HandleUpdateSTM8;
import com.obmefen.Walnut2.model.LocalKeyDAO;
import com.obmefen.Walnut2.service.BleCentralOTAService;
import com.obmefen.Walnut2.service.SmartUnlockService;
import com.obmefen.Walnut2.utils.CommonUtil;
import com.obmefen.Walnut2.utils.Conversion;
import com.obmefen.Walnut2.utils.FileDownloadRequest;
import com.obmefen.Walnut2.utils.GeilConstant;
import com.obmefen.Walnut2.utils.GeilPublicMethod;
import com.obmefen.Walnut2.utils.LogUtil;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shares all of its state between the UI callbacks, the Volley listeners and one broadcast
 * receiver, all of which run on the main thread.
 */
public class GeilUpdateOTA extends BaseActivity implements View.OnClickListener{
	private String TAG = GeilUpdateOTA.class.getSimpleName();
	private String activity_str = null;
	
	private String filename_a = null;
	private String filename_b = null;
	private String filename = null;
	private String md5_a = null;
	private String md5_b = null;
	private String file_name = "UPDATENUT";  //升级软件路径
	
	/**
	 * Set only by the server version response, together with the file names and MD5 strings below.
	 */
	private int ver_a = 0;
	private int ver_b = 0;

	private RequestQueue mRequestQueue;
	
	private RelativeLayout updateotd_layout = null;
	private TextView updateotd_value = null;
	private TextView sendimgnum = null;
	private RelativeLayout testlayout = null;
	private ImageButton back = null;
	
	/**
	 * Used two ways: as the divisor that turns the image length into nBlocks, and times 16 as the
	 * 64-byte STM8 packet payload.
	 */
	private final static int HAL_FLASH_WORD_SIZE     = 4;
	private static final int FILE_BUFFER_SIZE	= (256 * 1024);
	private static final int STMFILE_BUFFER_SIZE	= (32 * 1024);//32K
	/**
	 * These buffers are static, so their contents are shared across instances of the activity and
	 * stay in place after it finishes.
	 */
	public static final byte[] mFileBuffer = new byte[FILE_BUFFER_SIZE];
	/**
	 * An image longer than 32768 bytes is cut to its first 32768 bytes when loadSTM8File reads it.
	 */
	private static final byte[] stmFileBuffer = new byte[STMFILE_BUFFER_SIZE];
	/**
	 * Written by loadFile as the header length divided by HAL_FLASH_WORD_SIZE.
	 */
	public static int nBlocks;

    /**
     * The 8-byte image header that loadFile rebuilds from the file's bytes 4 to 11.
     */
    public static byte[] buf;
	
	private final static int OAD_IMG_HDR_SIZE = 8;
	private final static int OAD_BLOCK_SIZE = 16;
	private final static int OAD_BUFFER_SIZE = 16 + 2;
	
	private Boolean isUpgrading;
	private String mVersion = null;
	private String cVersion = null;
	private boolean mProgramming = false;
	private int count;
	private ProgressBar mProgressBar;
	private BLEPeripheralManager mBLEPeripheralManager = null;
	
	/**
	 * A single instance that loadFile and loadSTM8File both overwrite, so it holds the header of
	 * whichever image was loaded last.
	 */
	private ImgHdr mFileImgHdr = new ImgHdr();
	private FileDownloadRequest fileDownloadRequest;
	private Intent OTAIntent;
	
	/**
	 * stmBlock_i is the index of the next packet to send, stmBlock_n the count of full 64-byte
	 * packets, and stmBlock_s the size of the final partial packet.
	 */
	private int stmBlock_i;
	private int stmBlock_n;
	private int stmBlock_s;
	private String stmFileName;
	/**
	 * 65 bytes: a one-byte payload length followed by up to 64 bytes of firmware.
	 */
	private byte[] stmData = new byte[HAL_FLASH_WORD_SIZE * 16 + 1];//要发送给stm8的数据一包
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.updateota);
		// The same Intent both starts and stops the CC2540 transfer service, so the service's
		// start and stop calls match.
		OTAIntent = new Intent(this,BleCentralOTAService.class);
		// The version shown on the screen comes from the stored key and is fixed when the activity
		// is created.
		mVersion = CommonUtil.fetchVersion(GeilBlueToothLockKey.localKey.getCodeVer());
		init();
		
		mRequestQueue = Volley.newRequestQueue(this);
	}
	
	/**
	 * Binds the views, hides the progress bar and registers the receiver. The receiver is
	 * registered with GeilConstant.BROADCAST_PERMISSION, so only senders holding that permission
	 * can deliver to it.
	 */
	private void init() {
		back = (ImageButton) findViewById(R.id.updatenutota_back);
		updateotd_layout = (RelativeLayout) findViewById(R.id.update_otd);
		updateotd_value = (TextView)findViewById(R.id.update_value);
		updateotd_value.setText(mVersion);
		testlayout = (RelativeLayout) findViewById(R.id.update_prg_rl);
		sendimgnum = (TextView) findViewById(R.id.sendimgnum);
		mProgressBar = (ProgressBar) findViewById(R.id.updateprogress);
		testlayout.setVerticalGravity(View.GONE);
		mProgressBar.setVisibility(View.GONE);
		updateotd_layout.setOnClickListener(this);
		back.setOnClickListener(this);
		//注册
		registerReceiver(mBroadcastReceiver, makeGattUpdateIntentFilter(), GeilConstant.BROADCAST_PERMISSION, null);
	}
	
	/**
	 * Limits the receiver to screen off, user present, and the lock handler's error, version and
	 * progress actions.
	 */
	private IntentFilter makeGattUpdateIntentFilter() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		intentFilter.addAction(Intent.ACTION_USER_PRESENT);
		intentFilter.addAction("com.geil.btslock.broadcast.unlock.error");
		intentFilter.addAction("com.geil.btslock.broadcast.checkbattery");
		intentFilter.addAction("com.geil.btslock.broadcast.ble.centralOADs");
		return intentFilter;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The try block swallows the exception that unregisterReceiver throws when back() has
		// already unregistered the receiver.
		try {
			if(mProgressBar != null){
				if (mProgressBar.isShown()) {
					testlayout.setVisibility(View.GONE);
				}	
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
		mRequestQueue.cancelAll(this);
	}
	
//禁用返回键
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While the progress bar is shown, the method returns before calling super, so the key
		// does nothing and an update in progress is not interrupted.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if(mProgressBar != null){
				if (mProgressBar.isShown()) {
					return false;
				}	
			}
			back();
			break;
		default:
			break;
		}

		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.update_otd:
			// Only starts the version query; the rest of the update is driven by the checkbattery
			// broadcast.
			checkVersion();
			break;
		case R.id.updatenutota_back:
			back();
			break;
		default:break;
		}
	}
	private void back()
	{
		// The progress bar doubles as the "update running" flag. While it is visible, leaving
		// shows a toast instead.
		if (mProgressBar != null && mProgressBar.isShown()) {
			 Toast.makeText(this, getResources().getString(R.string.GeilUpdateOTA_4), Toast.LENGTH_LONG).show();
		} else {
			try {
				unregisterReceiver(mBroadcastReceiver);
			} catch (Exception e) {
			}
			GeilUpdateOTA.this.finish();
			GeilUpdateOTA.this.overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
		}
	}
	private void OTAstm8(){
		filename_b = "walnut2,0_0.02_1_160411.bin";
		// Stops when the local image cannot be opened, so no Bluetooth traffic starts without a
		// file.
		if (!loadSTM8File()) {
			return;
		}
		updateSTM8();
		
	}
	private void updateSTM8()
	{
		// A null data argument marks the first request of the STM8 sequence. The lock answers
		// through the unlock.error broadcast, and code 0x37 there starts programSTM8.
		mBLEPeripheralManager = BLEPeripheralManager.getInstance();
		mBLEPeripheralManager.sethInterface(new HandleUpdateSTM8(GeilBlueToothLockKey.localKey,GeilUpdateOTA.this,GeilBlueToothLockKey.localKey.getPassWord(),null));
		mBLEPeripheralManager.mStartAdvertising(GeilUpdateOTA.this, GeilBlueToothLockKey.localKey, 0);
	}
	private void programSTM8()
	{
		LogUtil.d("111111111111111111111111stmBlock_i="+stmBlock_i+"==>stmBlock_n=");
		// Example: a header length of 1000 gives n = 15 and s = 40. Packets 0 to 14 copy 64 bytes
		// from offset i * 64, and packet 15 copies 40 bytes from offset 960.
		if(stmBlock_i < stmBlock_n)
		{
			// Byte 0 tells the receiver how many of the following bytes are payload, here 64 for a
			// full packet.
			stmData[0] = (byte) HAL_FLASH_WORD_SIZE * 16;
			System.arraycopy(stmFileBuffer, stmBlock_i * 64,
					stmData, 1, HAL_FLASH_WORD_SIZE * 16);
			
		}
		else if(stmBlock_i == stmBlock_n)
		{
			// The final packet carries only the remainder. When the length is an exact multiple of
			// 64, this packet has length 0.
			stmData[0] = (byte) stmBlock_s;
			System.arraycopy(stmFileBuffer, stmBlock_i * 64,
					stmData, 1, stmBlock_s);
			LogUtil.d("22222222222222222");
		}
		LogUtil.ByteToHex(stmData);
		mBLEPeripheralManager = BLEPeripheralManager.getInstance();
		// Each packet gets a fresh handler and a fresh advertising start. The next packet is sent
		// only after code 0x38 arrives in the receiver.
		mBLEPeripheralManager.sethInterface(new HandleUpdateSTM8(GeilBlueToothLockKey.localKey,GeilUpdateOTA.this,GeilBlueToothLockKey.localKey.getPassWord(),stmData));
		mBLEPeripheralManager.mStartAdvertising(GeilUpdateOTA.this, GeilBlueToothLockKey.localKey, 0);
		LogUtil.d("3333333333333333333333");
	}
		
	/**
	 * 升级蓝牙cc2540
	 */
	private void OTAcc2540(){
		// Depends on filename_b having been set, for example by getServiceVersionForW1, and on the
		// file having been written by DownFile. Otherwise loadFile logs and returns.
		loadFile();
	}
	/**
	 * 如果新旧版本(检测到的是新版本)号不一样则弹出该消息
	 */
	private void differentVersionAlert() {
		// Non-cancellable, so the user must press one of the two buttons. Both handlers are empty,
		// so either button just closes the dialog.
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setMessage(getResources().getString(R.string.update_nut));
		alert.setCancelable(false);
		alert.setPositiveButton(R.string.dialog_update, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
			}
		});
		alert.setNegativeButton(R.string.dialog_no,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
		});
		alert.show(); // 显示dialog
	}
	private void sameVersionAlert() {
		// Cancellable, and both button handlers are empty, so every choice only dismisses it.
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setMessage(getResources().getString(R.string.update_nut_cancel));
		alert.setPositiveButton(R.string.nut_cancel_update, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
		});
		alert.setNegativeButton(R.string.dialog_gono,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
		});
		alert.show(); // 显示dialog
	}
	public  void getServiceVersionForW1(){
		String url = "https://www.lock-vendor.example/software/update/walnut_version.txt";
		// Expects a JSON object with keys "A" and "B", each holding ver, name and md5. A missing
		// key throws JSONException, which the catch only logs, leaving any fields already set in
		// place.
		StringRequest loginRequest = new StringRequest(Request.Method.GET, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.i("TAG", response);																		
						try {
							// A null or empty body only shows a toast. A non-empty object with no
							// keys changes nothing.
							if(response != null && !"".equals(response)){
								JSONObject jsonobj = new JSONObject(response);
								if(jsonobj.length() > 0 ){
									JSONObject obj_a = jsonobj.getJSONObject("A");
									JSONObject obj_b = jsonobj.getJSONObject("B");
									 ver_a = obj_a.getInt("ver");
									 filename_a = obj_a.getString("name"); //access服务器上软件的名称
									 md5_a = obj_a.getString("md5");
									 ver_b = obj_b.getInt("ver");		//access服务器上软件的版本号
									 filename_b = obj_b.getString("name");
									 // Takes every second character from index 6 to 14 of the
									 // name, so the name must have at least 15 characters.
									 // Example: "xxxxxx1_0_2_3_4" gives "10234".
									 cVersion = String.format("%c%c%c%c%c", filename_b.charAt(6), filename_b.charAt(8), filename_b.charAt(10), filename_b.charAt(12),filename_b.charAt(14));
									 LogUtil.d(" cVersion = "+cVersion);
									 md5_b = obj_b.getString("md5");
								}
								
							} else {
								Toast.makeText(GeilUpdateOTA.this, getResources().getString(R.string.GeilUpdateOTA_5), Toast.LENGTH_SHORT).show();
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError volleyError) {
						Log.d(TAG, "Volley returned error________________:" + volleyError);
						Class klass = volleyError.getClass();
						// The checks compare exact classes rather than using instanceof, so a
						// subclass of these errors matches none of the branches and gets only the
						// final toast.
						if (klass == AuthFailureError.class) {
							Log.d(TAG, "AuthFailureError");
							Toast.makeText(getApplication().getBaseContext(), getResources().getString(R.string.GeilUpdateOTA_6), Toast.LENGTH_LONG).show();
						} else if (klass == NetworkError.class) {
							Log.d(TAG, "NetworkError");
							Toast.makeText(getApplication().getBaseContext(), getResources().getString(R.string.GeilUpdateOTA_7), Toast.LENGTH_LONG).show();
						} else if (klass == NoConnectionError.class) {
							Log.d(TAG, "NoConnectionError");
						} else if (klass == ServerError.class) {
							Log.d(TAG, "ServerError");
							Toast.makeText(getApplication().getBaseContext(), getResources().getString(R.string.GeilUpdateOTA_8), Toast.LENGTH_LONG).show();
						} else if (klass == TimeoutError.class) {
							Log.d(TAG, "TimeoutError");
							Toast.makeText(getApplication().getBaseContext(), getResources().getString(R.string.GeilUpdateOTA_9), Toast.LENGTH_LONG).show();
						} else if (klass == ParseError.class) {
							Log.d(TAG, "ParseError");
						} else if (klass == VolleyError.class) {
							Log.d(TAG, "GeneralError");
						}
						// This generic toast runs after every error, so the error types that have
						// their own message show two toasts.
						Toast.makeText(getApplication().getBaseContext(), getResources().getString(R.string.GeilUpdateOTA_10),
								Toast.LENGTH_LONG).show();
					}
				}) {

			@Override
			public Map<String, String> getHeaders() {

				// Every request built here sends HTTP Basic authentication through this override.
				return createBasicAuthHeader("USERNAME_PLACEHOLDER", "PASSWORD_PLACEHOLDER");
			}
		};
		
		// 5000 ms timeout, one retry and a backoff multiplier of 1.0, so the retry also waits 5000
		// ms.
		loginRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f));
		loginRequest.setTag("GET");
		
		mRequestQueue.add(loginRequest);
	}
	private HashMap<String, String> createBasicAuthHeader(String username, String password) {
		HashMap<String, String> headerMap = new HashMap<String, String>();
		String credentials = username + ":" + password;
		// NO_WRAP keeps the Base64 output on one line, which a header value needs. Example: "a:b"
		// encodes to "YTpi".
		String base64EncodedCredentials = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
		headerMap.put("Authorization", "Basic " + base64EncodedCredentials);
		return headerMap;
	}
	private void DownFile() {
		// The download URL is built from filename_b, so getServiceVersionForW1 has to succeed
		// first for the name to come from the server.
		String urlStr = "https://www.lock-vendor.example/software/update/" + filename_b;
		fileDownloadRequest = new FileDownloadRequest(Request.Method.GET, urlStr, new Response.Listener<byte[]>() {
			@Override
			public void onResponse(byte[] response) {
				if (response != null) {
					try {

						long lenghtOfFile = response.length;
						LogUtil.d("d" + lenghtOfFile);
						// The digest is compared case-insensitively against the server's hex
						// string. A mismatch logs and discards the body before any file is
						// written. When md5_b is null, the check is skipped.
						if (md5_b != null && !md5_b.equalsIgnoreCase(md5Hex(response))) {
							Log.d("KEY_ERROR", "MD5 MISMATCH");
							return;
						}
						InputStream input = new ByteArrayInputStream(response);
						File path = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
						// Stops a server-supplied name with ".." or separators from writing
						// outside the app's download directory. The IOException it throws is
						// caught below.
						File file = resolveInDir(path, filename_b);
						BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(file));
						byte data[] = new byte[1024];
						long total = 0;
						// Copies the response into the file in 1 KB chunks and reuses the count
						// field as the chunk length.
						while ((count = input.read(data)) != -1) {
							total += count;
							output.write(data, 0, count);
						}
						output.flush();
						output.close();
						input.close();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (Exception e) {
						Log.d("KEY_ERROR", "UNABLE TO DOWNLOAD FILE");
						e.printStackTrace();
					}
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				Log.d(TAG, "Volley returned error________________:" + volleyError);
				Class klass = volleyError.getClass();
				if (klass == AuthFailureError.class) {
					Log.d(TAG, "AuthFailureError");
					Toast.makeText(getApplication().getBaseContext(), getResources().getString(R.string.GeilUpdateOTA_6), Toast.LENGTH_LONG).show();
				} else if (klass == NetworkError.class) {
					Log.d(TAG, "NetworkError");
					Toast.makeText(getApplication().getBaseContext(), getResources().getString(R.string.GeilUpdateOTA_7), Toast.LENGTH_LONG).show();
				} else if (klass == NoConnectionError.class) {
					Log.d(TAG, "NoConnectionError");
				} else if (klass == ServerError.class) {
					Log.d(TAG, "ServerError");
					Toast.makeText(getApplication().getBaseContext(), getResources().getString(R.string.GeilUpdateOTA_8), Toast.LENGTH_LONG).show();
				} else if (klass == TimeoutError.class) {
					Log.d(TAG, "TimeoutError");
					Toast.makeText(getApplication().getBaseContext(), getResources().getString(R.string.GeilUpdateOTA_9), Toast.LENGTH_LONG).show();
				} else if (klass == ParseError.class) {
					Log.d(TAG, "ParseError");
				} else if (klass == VolleyError.class) {
					Log.d(TAG, "GeneralError");
				}
				Toast.makeText(getApplication().getBaseContext(), getResources().getString(R.string.GeilUpdateOTA_10), Toast.LENGTH_LONG).show();
			}
		}) {
			@Override
			public Map<String, String> getHeaders() {
				return createBasicAuthHeader("USERNAME_PLACEHOLDER", "PASSWORD_PLACEHOLDER");
			}
		};
		fileDownloadRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f));
		fileDownloadRequest.setTag("GET");
		mRequestQueue.add(fileDownloadRequest);
	}
	
	/**
	 * Each byte is masked with 0xff and printed as two lowercase hex digits, so a 16-byte digest
	 * becomes 32 characters. Example: byte -1 gives "ff" and byte 10 gives "0a".
	 */
	private static String md5Hex(byte[] data) throws NoSuchAlgorithmException {
		byte[] digest = MessageDigest.getInstance("MD5").digest(data);
		StringBuilder sb = new StringBuilder();
		for (byte b : digest) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
	
	private static File resolveInDir(File base, String name) throws IOException {
		File file = new File(base, name);
		// Both paths are made canonical, which resolves ".." and symbolic links before the prefix
		// check. A null base is treated as the current directory.
		String basePath = (base != null ? base : new File("")).getCanonicalPath();
		String filePath = file.getCanonicalPath();
		// Adding the separator stops a sibling directory whose name only begins with the base path
		// from passing the check.
		if (!filePath.startsWith(basePath + File.separator)) {
			throw new IOException("Invalid file name: " + name);
		}
		return file;
	}
	
	/**
	 * Holds the image header fields that loadFile and loadSTM8File read from bytes 4 to 11 of the
	 * firmware file.
	 */
	private class ImgHdr
	{
		short ver;
		short len;
		byte[] uid = new byte[4];
	};
	
	private void loadFile()
	{
		final File path = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		// Without a name from the server response there is no file to open, so the method returns
		// without starting the service.
		if (filename_b == null) {
			LogUtil.d("File name not set: " + path + "\n");
			return;
		}
		try {
			File f = resolveInDir(path, filename_b);
			InputStream fs = new FileInputStream(f);
			// Reads into the shared 256 KB buffer with a single read call. Bytes past the end of
			// the file keep whatever an earlier load left there.
			fs.read(mFileBuffer, 0, mFileBuffer.length);
			fs.close();
		} catch (IOException e) {
			LogUtil.d("File open failed: " + path + "\n");
			return;
		}

		// Version is built from bytes 5 and 4 and length from bytes 7 and 6. The higher index is
		// passed first in each pair.
		mFileImgHdr.ver = Conversion.buildUint16(mFileBuffer[5], mFileBuffer[4]);
		LogUtil.print("mFileImgHdr.ver = "+mFileImgHdr.ver);
		mFileImgHdr.len = Conversion.buildUint16(mFileBuffer[7], mFileBuffer[6]);
		LogUtil.Byte(mFileBuffer[7]);
		LogUtil.Byte(mFileBuffer[6]);
		LogUtil.print("mFileImgHdr.len = "+mFileImgHdr.len);
		// Get UID
		System.arraycopy(mFileBuffer, 8, mFileImgHdr.uid, 0, 4);
		
		// Layout: version low and high byte, length low and high byte, then the four UID bytes,
		// for 8 bytes in total.
		buf = new byte[OAD_IMG_HDR_SIZE];
		buf[0] = Conversion.loUint16(mFileImgHdr.ver);
		LogUtil.print("buf[0] = "+buf[0]);
		buf[1] = Conversion.hiUint16(mFileImgHdr.ver);
		buf[2] = Conversion.loUint16(mFileImgHdr.len);
		buf[3] = Conversion.hiUint16(mFileImgHdr.len);
		System.arraycopy(mFileImgHdr.uid, 0, buf, 4, 4);
		LogUtil.ByteToHex(buf);
		
		byte[] t = new byte[4];
		t[0] = 0;
		t[1] = 0;
		t[2] = mFileBuffer[7];
		t[3] = mFileBuffer[6];
		// Example: if the length read from bytes 6 and 7 is 2048, nBlocks is 2048 / 4 = 512.
		nBlocks = CommonUtil.bytesToInt2(t,0) / HAL_FLASH_WORD_SIZE;
		// From here the service does the transfer. Its progress broadcasts drive the progress bar,
		// and a value of 100 stops the service.
		startService(OTAIntent);
		mProgressBar.setVisibility(View.VISIBLE);
		
		
	}
	private boolean loadSTM8File()
	{
		filename_b = "walnut2,0_0.02_1_160411.bin";
		final File path = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		try {
			// The image is read from the app's download directory under the fixed name set above.
			File f = new File(path, filename_b);
			InputStream fs = new FileInputStream(f);
			fs.read(stmFileBuffer, 0, stmFileBuffer.length);
			fs.close();
		} catch (IOException e) {
			LogUtil.d("File open failed: " + path + "\n");
			return false;
		}
		
		// The STM8 image has the same header layout as the CC2540 image. Only the length is used
		// further on, to split the image into packets.
		mFileImgHdr.ver = Conversion.buildUint16(stmFileBuffer[5], stmFileBuffer[4]);
		LogUtil.print("mFileImgHdr.ver = "+mFileImgHdr.ver);
		mFileImgHdr.len = Conversion.buildUint16(stmFileBuffer[7], stmFileBuffer[6]);
		LogUtil.print("mFileImgHdr.len = "+mFileImgHdr.len);
		// Get UID
		System.arraycopy(stmFileBuffer, 8, mFileImgHdr.uid, 0, 4);
		
		
		byte[] t = new byte[4];
		t[0] = 0;
		t[1] = 0;
		t[2] = stmFileBuffer[7];
		t[3] = stmFileBuffer[6];
		// Integer division and modulo by 64 split the length into full packets and a remainder.
		stmBlock_n = CommonUtil.bytesToInt2(t,0) / (HAL_FLASH_WORD_SIZE*16);
		stmBlock_s= CommonUtil.bytesToInt2(t,0) % (HAL_FLASH_WORD_SIZE*16);
		// Resetting the index means every load restarts the transfer at packet 0.
		stmBlock_i = 0;
		LogUtil.d("nBlocks="+stmBlock_n+"stmBlock_s"+stmBlock_s);
		mProgressBar.setVisibility(View.VISIBLE);
		return true;
	}
	
	private void checkVersion() 
	{
		// The lock's reply comes back as the checkbattery broadcast, handled in the receiver
		// below.
		mBLEPeripheralManager = BLEPeripheralManager.getInstance();
		mBLEPeripheralManager.sethInterface(new HandleCheckVersion(GeilBlueToothLockKey.localKey,GeilUpdateOTA.this,GeilBlueToothLockKey.localKey.getPassWord()));
		mBLEPeripheralManager.mStartAdvertising(GeilUpdateOTA.this, GeilBlueToothLockKey.localKey, 17);
	}
	/**
	 * 切换CC2540到升级模式
	 */
	private void switchToUpgradeMode() {
		// Installs a HandleUpdateCC2540 handler and starts advertising with mode 18.
		mBLEPeripheralManager = BLEPeripheralManager.getInstance();
		mBLEPeripheralManager.sethInterface(new HandleUpdateCC2540(GeilBlueToothLockKey.localKey,GeilUpdateOTA.this));
		mBLEPeripheralManager.mStartAdvertising(GeilUpdateOTA.this, GeilBlueToothLockKey.localKey, 18);
		
	}
	private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Handles three jobs: it steers the smart-unlock service on screen events, tracks
			// CC2540 progress, and runs the STM8 packet loop from status codes.
			switch (action) {
			case Intent.ACTION_SCREEN_ON:
				Log.d("ACTION_SCREEN_ON", "screen on");
				break;
			case Intent.ACTION_SCREEN_OFF: {
				Log.d("ACTION_SCREEN_OFF", "screen off");
				// Starts the background unlock service when the screen turns off and at least one
				// key has auto-unlock set.
				if (LocalKeyDAO.findByIsAutoUnlock(1) != null) {
					Intent serviceIntent = new Intent(context,SmartUnlockService.class);
					context.startService(serviceIntent);
				}
				break;
			}
			case Intent.ACTION_USER_PRESENT: {
				Log.d("ACTION_USER_PRESENT", "screen unlock");
				// Stops the service again on unlock, but only when the app is in the foreground.
				if (GeilPublicMethod.isAppOnForeground(GeilUpdateOTA.this)) {
					Intent serviceIntent = new Intent(context,
							SmartUnlockService.class);
					context.stopService(serviceIntent);
				}
				break;
			}
			case Intent.ACTION_CLOSE_SYSTEM_DIALOGS:
				Log.i("DIALOGS", " receive Intent.ACTION_CLOSE_SYSTEM_DIALOGS");
				break;
			case "com.geil.btslock.broadcast.ble.centralOADs":
				// The progress value runs up to 100. Any broadcast that omits it resets the bar to
				// 0.
				int progressBar = intent.getIntExtra("progressBar", 0);
				LogUtil.d("progressBar = "+progressBar);
				mProgressBar.setProgress(progressBar);
				// At 100 the service is stopped. The bar stays visible, which keeps back blocked,
				// until the dialog button hides it.
				if(progressBar == 100){
					stopService(OTAIntent);
					AlertDialog.Builder alert = new AlertDialog.Builder(GeilUpdateOTA.this);
					alert.setMessage(getResources().getString(R.string.update_nut1));
					alert.setCancelable(false);
					alert.setPositiveButton(getResources().getString(R.string.GeilUpdateOTA_3), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int which) {
							mProgressBar.setVisibility(View.GONE);
						}
					});
					alert.show(); // 显示dialog
				}
				
				break;
				
			case "com.geil.btslock.broadcast.unlock.error":
				LogUtil.d("action:"+action);
				// The byte extra is sign-extended to int. That is why codes above 0x7F are written
				// as (byte) casts: (byte)0x92 is -110, which matches the received value.
				int error = intent.getByteExtra("mError", (byte)0);
				
				switch(error){
				case 0:
					break;
				case 1:
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.bluetooth_unavailable_error), Toast.LENGTH_LONG).show();
					break;
				case 2:
					//当设备不可用时
					Toast.makeText(getApplicationContext(), R.string.device_unsupport_error, Toast.LENGTH_SHORT).show();
					//当设备不支持蓝牙时,跳到开启蓝牙开关页面
					Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					startActivityForResult(enableBtIntent, 1);
					break;
				case 3:
					break;
				case 4:
					//当连接设备超时错误提示
					mBLEPeripheralManager.hidePrompt();
					Toast.makeText(getApplicationContext(), R.string.connecting_timeout_error, Toast.LENGTH_LONG).show();
					mBLEPeripheralManager = null;
					break;
				// Mode 0x92 ends the session by hiding the prompt, disconnecting and clearing the
				// manager. Later codes that call the manager would need a new session first.
				case (byte)0x92:
					LogUtil.print("切换模式失败");
					mBLEPeripheralManager.hidePrompt();
					mBLEPeripheralManager.disconnectDevice();
					mBLEPeripheralManager = null;
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.GeilUpdateOTA_1), Toast.LENGTH_LONG).show();
					break;
				case (byte)0x93:
					LogUtil.print("切换模式成功");
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.GeilUpdateOTA_2), Toast.LENGTH_LONG).show();
					break;
				case (byte)0x9A:
					LogUtil.print("系统处于IAP模式，等待超时");
					break;
				case (byte)0x9F:
					LogUtil.print("系统处于IAP模式，忽略 其他命令");
					break;
				// 0x37 sends packet 0. Each 0x38 then advances the index and sends the next
				// packet, so the whole image is sent in lock-step with the lock's
				// acknowledgements.
				case (byte)0x37:
					LogUtil.print("系统进入IAP模式成功");
					programSTM8();
					break;
				case (byte)0x38:
					LogUtil.print("本次传输的固件数据已经成功写入flash");
					// The index is advanced before programSTM8 runs, so the packet sent next is
					// the one after the packet the lock just confirmed.
					stmBlock_i++;
					LogUtil.d("stmBlock_i++ = "+stmBlock_i);
					programSTM8();
					break;
				case (byte)0x39:
					LogUtil.print("本次传输的固件数据出现错误");
					// On a packet error the bar is hidden and the loop stops, because nothing
					// sends the next packet.
					mProgressBar.setVisibility(View.GONE);
					break;
				case (byte)0x40:
					LogUtil.print("升级成功");
					mProgressBar.setVisibility(View.GONE);
					mBLEPeripheralManager.disconnectDevice();
					mBLEPeripheralManager = null;
					break;
				default:
					LogUtil.d("action:"+action);
					break;
				
				}
				break;
			case "com.geil.btslock.broadcast.checkbattery":
				// Reloads the key from storage and writes it back into the shared list at the
				// current Id, so the list holds the same object as localKey.
				GeilBlueToothLockKey.localKey = LocalKeyDAO.findById(GeilBlueToothLockKey.localKey.getId());
				GeilBlueToothLockKey.keyModelList.set(GeilBlueToothLockKey.Id, GeilBlueToothLockKey.localKey);
				LogUtil.d(CommonUtil.fetchVersion(GeilBlueToothLockKey.localKey.getCodeVer()));
				byte[] vers = intent.getByteArrayExtra("w");
				LogUtil.ByteToHex(vers);
				mBLEPeripheralManager.disconnectDevice();
				mBLEPeripheralManager.hidePrompt();
				mBLEPeripheralManager = null;
				// The reply length picks the chip: 2 bytes starts the CC2540 path and 4 bytes the
				// STM8 path. Any other length only disconnects.
				if(vers.length == 2){
					LogUtil.d("w1");
					OTAcc2540();
					
				}else if(vers.length == 4){
					LogUtil.d("w2");
					OTAstm8();
				}
				break;	
			default:break;
			}
		}
	};
	
}
