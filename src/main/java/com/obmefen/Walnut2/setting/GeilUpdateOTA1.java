/*
 * Runs firmware updates for a lock with a CC2540 chip and, on some models, an STM8 chip, over HTTP
 * and Bluetooth LE. A "checkbattery" broadcast brings the device's version bytes, and their length
 * picks the one-chip or two-chip path: fetch a version JSON with Basic auth, compare versions,
 * then download the needed images. STM8 data goes out in 64-byte blocks through
 * BLEPeripheralManager handlers. Each next block is sent when an "unlock.error" broadcast code
 * acknowledges the last one. For the CC2540, the image header fills mFileImgHdr and mProgInfo, a
 * scan finds the boot device, and each block request notified over GATT is answered with an
 * 18-byte write.
 */
package com.obmefen.Walnut2.setting;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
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
import com.obmefen.Walnut2.utils.CommonUtil;
import com.obmefen.Walnut2.utils.Conversion;
import com.obmefen.Walnut2.utils.FileDownloadRequest;
import com.obmefen.Walnut2.utils.GeilConstant;
import com.obmefen.Walnut2.utils.LogUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/** 
 * 固件升级
 */
public class GeilUpdateOTA1 extends BaseActivity implements View.OnClickListener{
	private ImageButton back;
	private String mVersion;
	private TextView updateotd_value;
	private TextView sendimgnum;

	private RelativeLayout testlayout;
	private RelativeLayout updateotd_layout;

	private ProgressBar mProgressBar;
	private int mProgressCount = 0;
	/**
	 * Set to true when an update starts. While it is true, onClick ignores the back button, so the
	 * activity cannot be left from that button mid-update.
	 */
	private boolean isProgramming = false;
	/**
	 * True only when both chips are updated. programSTM8 then scales STM8 progress to 0–50 instead
	 * of 0–100.
	 */
	private boolean isTwo = false;

	private RequestQueue mRequestQueue;

	// OAD 使用的变量
	private static final int OAD_BLOCK_SIZE = 16;
	/**
	 * Dividing OAD_BLOCK_SIZE by this gives 4. ProgInfo.reset and loadCC2540File divide the header
	 * length by that 4 to get the block count.
	 */
	private static final int HAL_FLASH_WORD_SIZE = 4;
	/**
	 * Every OAD write is 18 bytes: a 2-byte little-endian block index followed by 16 image bytes.
	 */
	private static final int OAD_BUFFER_SIZE = 2 + OAD_BLOCK_SIZE;
	/**
	 * Size of the rebuilt header in buf: version (2), length (2) and uid (4).
	 */
	private static final int OAD_IMG_HDR_SIZE = 8;

	// stm8使用的变量
	private static byte[] stmData = new byte[64 + 1];
	private static int stmTotalBlock;// 升级固件，服务端整个文件分为包的total个数
	private static int stmRemainderBlock;// 升级固件，服务端整个文件分为包的剩余字节
	/**
	 * Runs from 0 up to stmTotalBlock inclusive. Index stmTotalBlock is the one that carries the
	 * stmRemainderBlock leftover bytes.
	 */
	private static int stmCurrentBlock;// 升级固件，现在升级到第几个包

	/**
	 * Raw CC2540 image bytes, filled by the w1FileWithServer and w2FileWithServer download
	 * callbacks. loadCC2540File does nothing while this is null.
	 */
	private byte[] cc2540FileBuffer;
	private String ccServerVer;
	/**
	 * Three characters taken from the formatted device version, then compared with ccServerVer by
	 * equals. Both strings must be built the same way for the comparison to mean anything.
	 */
	private String ccDeviceVer;
	private String ccFileName;
	public int ccUpdateId;// 1 代表升级的是cc2540

	private byte[] stmFileBuffer;
	private String stmFileName;
	/**
	 * Parsed from the first two of four version bytes in the checkbattery broadcast.
	 * w2VersionWithServer compares it numerically with stmServerVer.
	 */
	private int stmServerVer;
	private int stmDeviceVer;

	private FileDownloadRequest fileDownloadRequest;

	/**
	 * Static 8-byte header rebuilt by loadCC2540File in little-endian order: ver low, ver high,
	 * len low, len high, then the 4 uid bytes.
	 */
	public static byte[] buf;

	public static final String OAD_NT_UUID="00002901-0000-1000-8000-00805f9b34fb";
	/**
	 * 0x2902 is the standard Client Characteristic Configuration descriptor.
	 * setCharacteristicNotification writes ENABLE_NOTIFICATION_VALUE to it so the device starts
	 * sending notifications.
	 */
	public static final String OAD_OPEN_NT_UUID="00002902-0000-1000-8000-00805f9b34fb";


	// CC蓝牙透传UUID
	private static final String OAD_SERVICE_UUID = "f000ffc0-0451-4000-b000-000000000000";
	/**
	 * The identify characteristic is the one notifications are enabled on after service discovery.
	 * The block characteristic carries both the device's block requests and the 18-byte block
	 * writes.
	 */
	private static final String OAD_IMG_IDENTIFY_UUID = "f000ffc1-0451-4000-b000-000000000000";
	private static final String OAD_IMG_BLOCK_UUID =  "f000ffc2-0451-4000-b000-000000000000";

	// img Header
	private class ImgHdr{
		/**
		 * ver comes from image bytes 4–5, len from bytes 6–7 and uid from bytes 8–11, as read by
		 * loadCC2540File and loadSTM8File.
		 */
		short    ver;
		short    len;
		byte[]  uid = new byte[4];
	};
	// OAD Programming Related Info
	private class ProgInfo{
		int     iBytes;        // Number of bytes programmed
		short    iBlocks;       // Number of blocks programed
		short    nBlocks;       // Total number of blocks
		int     iTimeElapsed;  // Time elapsed in ms for programming
		/**
		 * nBlocks stays 0 until a loader or reset sets it. With nBlocks at 0, the iBlocks <
		 * nBlocks checks block every write.
		 */
		ProgInfo(){
			iBytes = 0;
			iBlocks = 0;
			nBlocks = 0;
			iTimeElapsed = 0;
		}
		/**
		 * Derives nBlocks from the header length in 4-byte units. For example, len 0x1000 (4096)
		 * gives 4096 / (16/4) = 1024 blocks of 16 bytes. The (short) cast wraps once the result
		 * passes 32767.
		 */
		void reset(){
			iBytes = 0;
			iBlocks = 0;
			iTimeElapsed = 0;
			nBlocks = (short) (mFileImgHdr.len / (OAD_BLOCK_SIZE/HAL_FLASH_WORD_SIZE));
		}
	}
	/**
	 * Installs a HandleCheckVersion handler built from the static localKey and its password, then
	 * starts advertising through the shared BLEPeripheralManager with code 17.
	 */
	private void checkVersion(){
		mBLEPeripheralManager =BLEPeripheralManager.getInstance();
		mBLEPeripheralManager.sethInterface(new HandleCheckVersion(GeilBlueToothLockKey.localKey,GeilUpdateOTA1.this,GeilBlueToothLockKey.localKey.getPassWord()));
		mBLEPeripheralManager.mStartAdvertising(GeilUpdateOTA1.this,GeilBlueToothLockKey.localKey,17);
	}                                                                                                              


	/**
	 * Both buttons have empty listeners. Either tap only dismisses the dialog, which AlertDialog
	 * does by default.
	 */
	private void sameVersionAlert(){
		AlertDialog deleteDialog = new AlertDialog.Builder(GeilUpdateOTA1.this).
				setMessage(getResources().getString(R.string.update_nut_cancel)).
				setPositiveButton(R.string.nut_cancel_update,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

					}
				}).
				setNegativeButton(R.string.dialog_gono, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

					}
				}).create();
		deleteDialog.show();
	}
	/**
	 * Sends the first STM8 command with a null data payload and advertising code 0. The handler is
	 * replaced on each call, so only the latest handler is in effect.
	 */
	private  void updateSTM8(){
		LogUtil.print("发送更新stm8===》cmd");
		mBLEPeripheralManager =BLEPeripheralManager.getInstance();
		mBLEPeripheralManager.sethInterface(new HandleUpdateSTM8(GeilBlueToothLockKey.localKey,GeilUpdateOTA1.this,GeilBlueToothLockKey.localKey.getPassWord(),null));
		mBLEPeripheralManager.mStartAdvertising(GeilUpdateOTA1.this,GeilBlueToothLockKey.localKey,0);
	}


	/**
	 * Fills stmData with block stmCurrentBlock and sends it through a fresh HandleUpdateSTM8. For
	 * example, a length of 200 gives total 3 and remainder 8. Blocks 0–2 copy 64 bytes from
	 * offsets 0, 64 and 128, and block 3 copies 8 bytes from offset 192 with stmData[0] = 8.
	 */
	private void programSTM8(){
		if(stmCurrentBlock< stmTotalBlock){
			stmData[0] = 64;
			System.arraycopy(stmFileBuffer, stmCurrentBlock*64, stmData, 1, 64);

		}
		else if(stmCurrentBlock==stmTotalBlock){
			stmData[0] = (byte) stmRemainderBlock;
			System.arraycopy(stmFileBuffer, stmCurrentBlock*64, stmData, 1, stmRemainderBlock);
		}

		LogUtil.ByteToHex(stmData);
		mBLEPeripheralManager =BLEPeripheralManager.getInstance();
		mBLEPeripheralManager.sethInterface(new HandleUpdateSTM8(GeilBlueToothLockKey.localKey,GeilUpdateOTA1.this,GeilBlueToothLockKey.localKey.getPassWord(),stmData));
		mBLEPeripheralManager.mStartAdvertising(GeilUpdateOTA1.this,GeilBlueToothLockKey.localKey,0);

		// Integer progress: block 2 of 3 shows 66 alone or 33 when isTwo is set. Division by
		// stmTotalBlock throws when the image is under 64 bytes, because total is then 0.
		if(isTwo){
			mProgressBar.setProgress(stmCurrentBlock*50/stmTotalBlock);
		}else{
			mProgressBar.setProgress(stmCurrentBlock*100/stmTotalBlock);

		}


	}

	/**只升级cc2540操作
	 * 
	 */
	public void w1VersionWithServer(){

		// One-chip path. Fetches the version JSON and reads the "B" entry's file name. The server
		// version is built from that name, and either the update prompt or the update_nut_cancel
		// toast is shown.
		String url = "http://www.update-host.example/software/update/walnut_version.txt";
		StringRequest loginRequest = new StringRequest(Request.Method.GET, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String s) {
						Log.i("TAG", s);
						// Leaves early on an empty body and shows GeilUpdateOTA_5, so nothing is
						// parsed or downloaded.
						if (s==null||"".equals(s)) {
							Toast.makeText(
									GeilUpdateOTA1.this,
									getResources().getString(R.string.GeilUpdateOTA_5),
									Toast.LENGTH_SHORT).show();
							return;
						}
						JSONObject jsonobj;
						try {
							jsonobj = new JSONObject(s);
							// A missing "B" object or "name" field throws JSONException. The catch
							// below only logs it, and no update starts.
							if (jsonobj.length() > 0) {
								JSONObject obj_b = jsonobj.getJSONObject("B");
								ccFileName = obj_b.getString("name");
								LogUtil.d(ccFileName);
								// Takes characters 10, 12 and 14 of the file name. For
								// "walnut1,0_0.1.8_141223_imgB.bin" these are '0', '1' and '8',
								// giving "018". A name shorter than 15 characters throws
								// StringIndexOutOfBoundsException.
								ccServerVer = String.format("%c%c%c",ccFileName.charAt(10),ccFileName.charAt(12),ccFileName.charAt(14));
								LogUtil.d("ccServerVersion= "+ccServerVer);

								// A match between ccDeviceVer and ccServerVer opens the confirm
								// dialog. Any other result shows the update_nut_cancel toast.
								if (ccDeviceVer.equals(ccServerVer)) {
									AlertDialog.Builder alert=new AlertDialog.Builder(GeilUpdateOTA1.this);
									alert.setMessage(getResources().getString(R.string.update_nut));
									alert.setCancelable(false);
									alert.setPositiveButton(R.string.dialog_update, new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											// Shows the progress bar before goCentral. From then
											// on back(), onKeyDown and onClick refuse to leave the
											// screen.
											isProgramming = true;
											mProgressBar.setVisibility(View.VISIBLE);
											goCentral();	
										}
									});
									alert.setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialogInterface, int i) {
										}

									});
									alert.show();
								} else {
									Toast.makeText(
											getApplication().getBaseContext(),
											getResources().getString(R.string.update_nut_cancel),
											Toast.LENGTH_LONG).show();
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				// Compares the exact error class with ==, so subclasses are not matched by their
				// parents' branches (NoConnectionError does not take the NetworkError branch).
				// Whatever branch runs, the GeilUpdateOTA_10 toast below always follows, so some
				// errors show two toasts.
				LogUtil.d("Volley returned error________________:" + volleyError);
				String volleyerror;
				Class klass = volleyError.getClass();
				if (klass == AuthFailureError.class) {
					LogUtil.d("AuthFailureError");
					volleyerror = getResources().getString(R.string.GeilUpdateOTA_6);
					Toast.makeText(
							getApplication().getBaseContext(),
							volleyerror,
							Toast.LENGTH_LONG).show();
				} else if (klass == NetworkError.class) {
					LogUtil.d("NetworkError");
					volleyerror = getResources().getString(R.string.GeilUpdateOTA_7);
					Toast.makeText(
							getApplication().getBaseContext(),
							volleyerror,
							Toast.LENGTH_LONG).show();
				} else if (klass == NoConnectionError.class) {
					LogUtil.d("NoConnectionError");
				} else if (klass == ServerError.class) {
					LogUtil.d("ServerError");
					volleyerror = getResources().getString(R.string.GeilUpdateOTA_8);
					Toast.makeText(
							getApplication().getBaseContext(),
							volleyerror,
							Toast.LENGTH_LONG).show();
				} else if (klass == TimeoutError.class) {
					LogUtil.d("TimeoutError");
					volleyerror = getResources().getString(R.string.GeilUpdateOTA_9);
					Toast.makeText(
							getApplication().getBaseContext(),
							volleyerror,
							Toast.LENGTH_LONG).show();
				} else if (klass == ParseError.class) {
					LogUtil.d("ParseError");
				} else if (klass == VolleyError.class) {
					LogUtil.d("General error");
				}
				volleyerror = getResources().getString(R.string.GeilUpdateOTA_10);
				Toast.makeText(
						getApplication().getBaseContext(),
						volleyerror,
						Toast.LENGTH_LONG).show();
			}
		}) {
			@Override
			public Map<String, String> getHeaders() {
				// Adds a Basic Authorization header built by createBasicAuthHeader to every
				// attempt of this request.
				return createBasicAuthHeader("YOUR_USERNAME", "YOUR_PASSWORD");
			}
		};
		// Volley waits 5 s, retries once, and uses backoff multiplier 1.0, so the retry also waits
		// 5 s.
		loginRequest
		.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 1, 1.0f));
		loginRequest.setTag("GET");
		mRequestQueue.add(loginRequest);
	}

	/**cc2540和stm8全升级
	 * 
	 */
	public void w2VersionWithServer(){
		// Two-chip path. Reads both the "B" and "STM8" entries, then picks one of three cases:
		// update both chips, update only the STM8, or update only the CC2540. The STM8 download
		// starts first whenever the STM8 needs an update.
		String url = "http://www.update-host.example/software/update/walnut2/walnut_version.txt";
		StringRequest loginRequest = new StringRequest(Request.Method.GET, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String s) {
						Log.i("TAG", s);
						if (s==null||"".equals(s)) {
							Toast.makeText(
									GeilUpdateOTA1.this,
									getResources().getString(R.string.GeilUpdateOTA_5),
									Toast.LENGTH_SHORT).show();
							return;
						}
						JSONObject jsonobj;
						try {
							jsonobj = new JSONObject(s);
							if (jsonobj.length() > 0) {
								JSONObject obj_b = jsonobj.getJSONObject("B");
								// Both getJSONObject calls must succeed before any field is read.
								// If either entry is missing, the JSONException is logged and no
								// state changes beyond that point.
								JSONObject obj_stm = jsonobj.getJSONObject("STM8");
								ccFileName = obj_b.getString("name");
								LogUtil.d("ccFileName ="+ccFileName);
								ccServerVer = String.format("%c%c%c",ccFileName.charAt(10),ccFileName.charAt(12),ccFileName.charAt(14));
								LogUtil.d("ccServerVersion"+ccServerVer);

								stmServerVer = obj_stm.getInt("ver");
								LogUtil.d("stmServerVer="+stmServerVer);

								stmFileName = obj_stm.getString("name");
								LogUtil.d("stmFileName="+stmFileName);

								// The branches are tested in order and the first match wins. For
								// example, device 5 and server 5 with differing CC versions takes
								// the first branch, because 5 <= 5. Device 6 and server 5 with
								// equal CC versions reaches the final toast.
								if(stmDeviceVer<=stmServerVer && !ccDeviceVer.equals(ccServerVer)){
									LogUtil.d("两个都要升级");
									isProgramming = true;
									isTwo = true;
									mProgressBar.setVisibility(View.VISIBLE);

									stmFileWithServer();

								}else if(stmDeviceVer<=stmServerVer && ccDeviceVer.equals(ccServerVer)){
									LogUtil.d("只升级stm8");
									isProgramming = true;
									isTwo = false;
									mProgressBar.setVisibility(View.VISIBLE);

									stmFileWithServer();

								}else if(stmDeviceVer>=stmServerVer && !ccDeviceVer.equals(ccServerVer)){
									LogUtil.d("只升级cc");
									isProgramming = true;
									isTwo = false;
									mProgressBar.setVisibility(View.VISIBLE);

									w2FileWithServer();
								}else{
									Toast.makeText(
											getApplication().getBaseContext(),
											getResources().getString(R.string.update_nut_cancel),
											Toast.LENGTH_LONG).show();
								}

							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				LogUtil.d("Volley returned error________________:" + volleyError);
				String volleyerror;
				Class klass = volleyError.getClass();
				if (klass == AuthFailureError.class) {
					LogUtil.d("AuthFailureError");
					volleyerror = getResources().getString(R.string.GeilUpdateOTA_6);
					Toast.makeText(
							getApplication().getBaseContext(),
							volleyerror,
							Toast.LENGTH_LONG).show();
				} else if (klass == NetworkError.class) {
					LogUtil.d("NetworkError");
					volleyerror = getResources().getString(R.string.GeilUpdateOTA_7);
					Toast.makeText(
							getApplication().getBaseContext(),
							volleyerror,
							Toast.LENGTH_LONG).show();
				} else if (klass == NoConnectionError.class) {
					LogUtil.d("NoConnectionError");
				} else if (klass == ServerError.class) {
					LogUtil.d("ServerError");
					volleyerror = getResources().getString(R.string.GeilUpdateOTA_8);
					Toast.makeText(
							getApplication().getBaseContext(),
							volleyerror,
							Toast.LENGTH_LONG).show();
				} else if (klass == TimeoutError.class) {
					LogUtil.d("TimeoutError");
					volleyerror = getResources().getString(R.string.GeilUpdateOTA_9);
					Toast.makeText(
							getApplication().getBaseContext(),
							volleyerror,
							Toast.LENGTH_LONG).show();
				} else if (klass == ParseError.class) {
					LogUtil.d("ParseError");
				} else if (klass == VolleyError.class) {
					LogUtil.d("General error");
				}
				volleyerror = getResources().getString(R.string.GeilUpdateOTA_10);
				Toast.makeText(
						getApplication().getBaseContext(),
						volleyerror,
						Toast.LENGTH_LONG).show();
			}
		}) {
			@Override
			public Map<String, String> getHeaders() {
				return createBasicAuthHeader("YOUR_USERNAME", "YOUR_PASSWORD");
			}
		};
		loginRequest
		.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 1, 1.0f));
		loginRequest.setTag("GET");
		mRequestQueue.add(loginRequest);
	}

	/**
	 * Joins username and password with ':' and Base64-encodes the result. NO_WRAP keeps the header
	 * value on one line; for example, "a:b" becomes "Basic YTpi".
	 */
	private HashMap<String, String> createBasicAuthHeader(String username,
			String password) {
		HashMap<String, String> headerMap = new HashMap<String, String>();

		String credentials = username + ":" + password;
		String base64EncodedCredentials = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);

		headerMap.put("Authorization", "Basic " + base64EncodedCredentials);
		return headerMap;
	}

	/**只升级cc2540
	 */
	private void w1FileWithServer() {
		// Downloads the CC2540 image by ccFileName from the one-chip directory. On success the
		// bytes go to cc2540FileBuffer, and loadCC2540File parses the header and begins scanning.
		String urlStr = "http://www.update-host.example/software/update/" + ccFileName;
		fileDownloadRequest = new FileDownloadRequest(Request.Method.GET, urlStr,
				new Response.Listener<byte[]>() {
					@Override
					public void onResponse(byte[] response) {
						cc2540FileBuffer = response;
						loadCC2540File();

					}
				}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError volleyError) {
				LogUtil.d("Volley returned error________________:" + volleyError);
				String volleyerror;
				Class klass = volleyError.getClass();
				if (klass == AuthFailureError.class) {
					LogUtil.d("AuthFailureError");
					volleyerror = getResources().getString(R.string.GeilUpdateOTA_6);
					Toast.makeText(
							getApplication().getBaseContext(),
							volleyerror,
							Toast.LENGTH_LONG).show();
				} else if (klass == NetworkError.class) {
					LogUtil.d("NetworkError");
					volleyerror = getResources().getString(R.string.GeilUpdateOTA_7);
					Toast.makeText(
							getApplication().getBaseContext(),
							volleyerror,
							Toast.LENGTH_LONG).show();
				} else if (klass == NoConnectionError.class) {
					LogUtil.d("NoConnectionError");
				} else if (klass == ServerError.class) {
					LogUtil.d("ServerError");
					volleyerror = getResources().getString(R.string.GeilUpdateOTA_8);
					Toast.makeText(
							getApplication().getBaseContext(),
							volleyerror,
							Toast.LENGTH_LONG).show();
				} else if (klass == TimeoutError.class) {
					LogUtil.d("TimeoutError");
					volleyerror = getResources().getString(R.string.GeilUpdateOTA_9);
					Toast.makeText(
							getApplication().getBaseContext(),
							volleyerror,
							Toast.LENGTH_LONG).show();
				} else if (klass == ParseError.class) {
					LogUtil.d("ParseError");
				} else if (klass == VolleyError.class) {
					LogUtil.d("GeneralError");
				}
				volleyerror = getResources().getString(R.string.GeilUpdateOTA_10);
				Toast.makeText(
						getApplication().getBaseContext(),
						volleyerror,
						Toast.LENGTH_LONG).show();
			}
		}) {
			@Override
			public Map<String, String> getHeaders() {
				return createBasicAuthHeader("YOUR_USERNAME", "YOUR_PASSWORD");
			}
		};
		fileDownloadRequest.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 1, 1.0f));
		fileDownloadRequest.setTag("GET");
		mRequestQueue.add(fileDownloadRequest);
	}

	/**只升级cc2540
	 */
	private void w2FileWithServer() {
		// Same as w1FileWithServer but with the two-chip directory. On success the bytes go to
		// cc2540FileBuffer, and loadCC2540File runs.
		String urlStr = "http://www.update-host.example/software/update/walnut2/" + ccFileName;
		fileDownloadRequest = new FileDownloadRequest(Request.Method.GET, urlStr,
				new Response.Listener<byte[]>() {
					@Override
					public void onResponse(byte[] response) {
						cc2540FileBuffer = response;
						loadCC2540File();

					}
				}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError volleyError) {
				LogUtil.d("Volley returned error:" + volleyError);
				String volleyerror;
				Class klass = volleyError.getClass();
				if (klass == AuthFailureError.class) {
					LogUtil.d("AuthFailureError");
					volleyerror = getResources().getString(R.string.GeilUpdateOTA_6);
					Toast.makeText(
							getApplication().getBaseContext(),
							volleyerror,
							Toast.LENGTH_LONG).show();
				} else if (klass == NetworkError.class) {
					LogUtil.d("NetworkError");
					volleyerror = getResources().getString(R.string.GeilUpdateOTA_7);
					Toast.makeText(
							getApplication().getBaseContext(),
							volleyerror,
							Toast.LENGTH_LONG).show();
				} else if (klass == NoConnectionError.class) {
					LogUtil.d("NoConnectionError");
				} else if (klass == ServerError.class) {
					LogUtil.d("ServerError");
					volleyerror = getResources().getString(R.string.GeilUpdateOTA_8);
					Toast.makeText(
							getApplication().getBaseContext(),
							volleyerror,
							Toast.LENGTH_LONG).show();
				} else if (klass == TimeoutError.class) {
					LogUtil.d("TimeoutError");
					volleyerror = getResources().getString(R.string.GeilUpdateOTA_9);
					Toast.makeText(
							getApplication().getBaseContext(),
							volleyerror,
							Toast.LENGTH_LONG).show();
				} else if (klass == ParseError.class) {
					LogUtil.d("ParseError");
				} else if (klass == VolleyError.class) {
					LogUtil.d("GeneralError");
				}
				volleyerror = getResources().getString(R.string.GeilUpdateOTA_10);
				Toast.makeText(
						getApplication().getBaseContext(),
						volleyerror,
						Toast.LENGTH_LONG).show();
			}
		}) {
			@Override
			public Map<String, String> getHeaders() {
				return createBasicAuthHeader("YOUR_USERNAME", "YOUR_PASSWORD");
			}
		};
		fileDownloadRequest.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 1, 1.0f));
		fileDownloadRequest.setTag("GET");
		mRequestQueue.add(fileDownloadRequest);
	} 

	/**只升级STM8
	 */
	private void stmFileWithServer() {
		// Downloads the STM8 image named by stmFileName. On success loadSTM8File parses its length
		// and sends the first STM8 command.
		String urlStr = "http://www.update-host.example/software/update/walnut2/" + stmFileName;
		fileDownloadRequest = new FileDownloadRequest(Request.Method.GET, urlStr,
				new Response.Listener<byte[]>() {
					@Override
					public void onResponse(byte[] response) {
						stmFileBuffer = response;
						loadSTM8File();
					}
				}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError volleyError) {
				LogUtil.d("Volley returned error________________:" + volleyError);
				String volleyerror;
				Class klass = volleyError.getClass();
				if (klass == AuthFailureError.class) {
					LogUtil.d("AuthFailureError");
					volleyerror = getResources().getString(R.string.GeilUpdateOTA_6);
					Toast.makeText(
							getApplication().getBaseContext(),
							volleyerror,
							Toast.LENGTH_LONG).show();
				} else if (klass == NetworkError.class) {
					LogUtil.d("NetworkError");
					volleyerror = getResources().getString(R.string.GeilUpdateOTA_7);
					Toast.makeText(
							getApplication().getBaseContext(),
							volleyerror,
							Toast.LENGTH_LONG).show();
				} else if (klass == NoConnectionError.class) {
					LogUtil.d("NoConnectionError");
				} else if (klass == ServerError.class) {
					LogUtil.d("ServerError");
					volleyerror = getResources().getString(R.string.GeilUpdateOTA_8);
					Toast.makeText(
							getApplication().getBaseContext(),
							volleyerror,
							Toast.LENGTH_LONG).show();
				} else if (klass == TimeoutError.class) {
					LogUtil.d("TimeoutError");
					volleyerror = getResources().getString(R.string.GeilUpdateOTA_9);
					Toast.makeText(
							getApplication().getBaseContext(),
							volleyerror,
							Toast.LENGTH_LONG).show();
				} else if (klass == ParseError.class) {
					LogUtil.d("ParseError");
				} else if (klass == VolleyError.class) {
					LogUtil.d("GeneralError");
				}
				volleyerror = getResources().getString(R.string.GeilUpdateOTA_10);
				Toast.makeText(
						getApplication().getBaseContext(),
						volleyerror,
						Toast.LENGTH_LONG).show();
			}
		}) {
			@Override
			public Map<String, String> getHeaders() {
				return createBasicAuthHeader("YOUR_USERNAME", "YOUR_PASSWORD");
			}
		};
		fileDownloadRequest.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 1, 1.0f));
		fileDownloadRequest.setTag("GET");
		mRequestQueue.add(fileDownloadRequest);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// init runs before mRequestQueue is created. This holds up because the receiver it
		// registers only runs on the main thread after onCreate returns.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.updateota);
		mVersion=CommonUtil.fetchVersion(GeilBlueToothLockKey.localKey.getCodeVer());
		init();
		mRequestQueue = Volley.newRequestQueue(this);

	}
	/**
	 * Binds the views, shows the formatted device version, hides the progress bar, and registers
	 * the broadcast receiver that drives both update paths.
	 */
	private void init(){
		back=(ImageButton)findViewById(R.id.updatenutota_back);
		updateotd_layout=(RelativeLayout)findViewById(R.id.update_otd);
		updateotd_value=(TextView) findViewById(R.id.update_value);
		updateotd_value.setText(mVersion);
		testlayout=(RelativeLayout)findViewById(R.id.update_prg_rl);
		sendimgnum=(TextView) findViewById(R.id.sendimgnum);
		mProgressBar = (ProgressBar) findViewById(R.id.updateprogress);
		testlayout.setVerticalGravity(View.GONE);
		mProgressBar.setVisibility(View.GONE);

		updateotd_layout.setOnClickListener(this);
		back.setOnClickListener(this);
		// Passes GeilConstant.BROADCAST_PERMISSION, so only senders holding that permission reach
		// mBroadcastReceiver.
		registerReceiver(mBroadcastReceiver, makeGattUpdateIntentFilter(), GeilConstant.BROADCAST_PERMISSION, null);


	}
	

	
	/**
	 * Lists the actions mBroadcastReceiver receives. A case in the switch whose action is not
	 * added here never fires.
	 */
	private IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		intentFilter.addAction(Intent.ACTION_USER_PRESENT);
		intentFilter.addAction("com.geil.btslock.broadcast.unlock.error");
		intentFilter.addAction("com.geil.btslock.broadcast.checkbattery");
		return intentFilter;
	}
	private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			switch (action) {
			case Intent.ACTION_SCREEN_ON:
				Log.d("ACTION_SCREEN_ON", "screen on");
				break;
			case Intent.ACTION_SCREEN_OFF:
				Log.d("ACTION_SCREEN_OFF", "screen off");
				break;
			case Intent.ACTION_USER_PRESENT:
				Log.d("ACTION_USER_PRESENT", "screen unlock");
				break;
			case Intent.ACTION_CLOSE_SYSTEM_DIALOGS:
				Log.i("DIALOGS", " receive Intent.ACTION_CLOSE_SYSTEM_DIALOGS");
				break;
			case "com.geil.btslock.broadcast.unlock.error":
				LogUtil.d("action:" + action);
				// A missing "mError" extra reads as 0, which lands on the empty case 0 branch.
				int error_type = intent.getByteExtra("mError",(byte)0);
				switch (error_type) {
				// Logged as a successful switch to central mode. Requests the CC2540 image, parses
				// whatever cc2540FileBuffer holds, sets ccUpdateId to 1 and starts a BLE scan for
				// the boot device.
				case -109:
					LogUtil.print("切换到主模式成功");
					Toast.makeText(
							getApplicationContext(),
							getResources().getString(R.string.GeilUpdateOTA_2),
							Toast.LENGTH_LONG).show();
					w1FileWithServer();
					loadCC2540File();

					ccUpdateId = 1;
					startScanning();		
					break;
				// Logged as a failed switch. Hides the prompt, disconnects the peripheral manager,
				// clears the reference and shows GeilUpdateOTA_1.
				case -110:
					LogUtil.print("切换到主模式失败");
					mBLEPeripheralManager=BLEPeripheralManager.getInstance();
					mBLEPeripheralManager.hidePrompt();
					mBLEPeripheralManager.disconnectDevice();
					mBLEPeripheralManager = null;
					Toast.makeText(
							getApplicationContext(),
							getResources().getString(R.string.GeilUpdateOTA_1),
							Toast.LENGTH_LONG).show();
					break;

				// Codes 55 and 56 form the STM8 handshake. 55 (IAP mode entered) sends the block
				// at stmCurrentBlock, and 56 (block written to flash) advances the index and sends
				// the next. One block is in flight at a time.
				case 55:
					LogUtil.print("系统进入IAP模式成功");
					programSTM8();
					break;
				case 56:
					LogUtil.print("本次传输的固件数据已经成功写入flash");
					stmCurrentBlock++;
					LogUtil.d("stmCurrentBlock = "+stmCurrentBlock);
					programSTM8();
					break;
				// A block error (57) is only logged and stmCurrentBlock is not advanced, so no
				// further block is sent until another code arrives.
				case 57:
					LogUtil.print("本次传输的固件数据出现错误");
					break;
				case 0:
				case 3:
					break;
				case 1:
					CharSequence strError1 = getResources().getString(R.string.bluetooth_unavailable_error);
					Toast.makeText(getApplicationContext(), strError1, Toast.LENGTH_LONG).show();
					break;
				case 2:
					Toast.makeText(getApplicationContext(), R.string.device_unsupport_error,
							Toast.LENGTH_SHORT).show();
					// Asks the user to enable Bluetooth with request code 1. The result comes back
					// through onActivityResult, which this class does not override.
					Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					startActivityForResult(enableBtIntent, 1);
					break;
				case 4:
					mBLEPeripheralManager=BLEPeripheralManager.getInstance();
					mBLEPeripheralManager.hidePrompt();
					Toast.makeText(
							getApplicationContext(),
							R.string.connecting_timeout_error,
							Toast.LENGTH_LONG).show();

					mBLEPeripheralManager = null;
					break;
				case -102:
					LogUtil.print("系统处于IAP模式，等待超时");
					break;
				case -97:
					LogUtil.print("系统处于IAP模式，忽略 其他命令");
					break;

				case 0x40:
					LogUtil.print("本次传输的固件数据出现错误");
					break;
				default:
					LogUtil.d("action:" + action);
					break;
				}
				break;
			case "com.geil.btslock.broadcast.checkbattery":
				// Reloads the key from LocalKeyDAO by id, marks it disconnected, and writes it
				// back into keyModelList at GeilBlueToothLockKey.Id so the key list shows the new
				// state.
				GeilBlueToothLockKey.localKey = LocalKeyDAO.findById(GeilBlueToothLockKey.localKey.getId());
				GeilBlueToothLockKey.localKey.setIsConnected(0);
				//界面更新
				GeilBlueToothLockKey.keyModelList.set(GeilBlueToothLockKey.Id, GeilBlueToothLockKey.localKey);
				String ccVer = CommonUtil.fetchVersion(GeilBlueToothLockKey.localKey.getCodeVer());
				LogUtil.d(ccVer);

				byte[] vers = intent.getByteArrayExtra("w");
				LogUtil.ByteToHex(vers);

				mBLEPeripheralManager=BLEPeripheralManager.getInstance();
				mBLEPeripheralManager.hidePrompt();

				// A 2-byte payload selects the one-chip path and a 4-byte payload the two-chip
				// path. Any other length only hides the prompt, and nothing is fetched.
				if(vers.length==2){
					LogUtil.d("w1");
					ccDeviceVer = String.format("%c%c%c",ccVer.charAt(3),ccVer.charAt(4),ccVer.charAt(5));
					LogUtil.d(ccDeviceVer);
					w1VersionWithServer();

				}else if (vers.length==4){
					LogUtil.d("w2");
					ccDeviceVer = String.format("%c%c%c",ccVer.charAt(3),ccVer.charAt(4),ccVer.charAt(5));
					LogUtil.d(ccDeviceVer);
					
					// Only the first two bytes hold the STM8 version. The Base64 encode and decode
					// with NO_PADDING gives back those same two bytes before bytes2short combines
					// them.
					byte[] b = new byte[]{vers[0],vers[1]};

					String stmver = Base64.encodeToString(b, Base64.NO_PADDING);
					byte[] encodeStmver = Base64.decode(stmver,Base64.NO_PADDING);
					short stmversion = CommonUtil.bytes2short(encodeStmver);
					stmDeviceVer = CommonUtil.getDeviceSoftwareVer(stmversion);
					LogUtil.d("stmDeviceVer ="+stmDeviceVer);

					w2VersionWithServer();
				}
				break;

			default:
				break;
			}
		}
	};

	@Override
	protected void onDestroy() {
		// Each step sits in one try block, so the receiver may already have been unregistered by
		// back(). unregisterReceiver then throws IllegalArgumentException, and the empty catch
		// keeps onDestroy from crashing.
		super.onDestroy();
		try {
			if (mProgressBar != null && mProgressBar.isShown()) {
				testlayout.setVisibility(View.GONE);
			}
			disconnectDevice();
			stopScanning();
			unregisterReceiver(mBroadcastReceiver);
		} catch (Exception ex) {
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
		mRequestQueue.cancelAll(this);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While the progress bar is visible, returns false without calling back() or the
		// superclass handler. The back key therefore does not close the activity mid-update.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(mProgressBar != null && mProgressBar.isShown()){
				return false;
			}
			back();
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.updatenutota_back:
			if(!isProgramming){
				back();
			}


			break;
		case R.id.update_otd:
			Toast.makeText(
					this,
					getResources().getString(R.string.update_nut_cancel),
					Toast.LENGTH_LONG).show();
			break;
		default:
			break;
		}
	}
	private void back(){

		// A visible progress bar shows GeilUpdateOTA_4 and keeps the activity open. Otherwise the
		// receiver is unregistered, with any exception ignored, and the activity finishes with the
		// back animation.
		if(mProgressBar != null && mProgressBar.isShown()){
			Toast.makeText(this, getResources().getString(R.string.GeilUpdateOTA_4), Toast.LENGTH_LONG).show();
		}else{
			try {
				unregisterReceiver(mBroadcastReceiver);
			} catch (Exception ex) {
			}
			finish();
			overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
		}
	}

	/**
	 * Parses the 12-byte header of cc2540FileBuffer. ver is bytes 4–5 and len is bytes 6–7, with
	 * the higher-indexed byte passed first to buildUint16, and uid is bytes 8–11. It rebuilds buf,
	 * sets nBlocks, and starts scanning. A buffer shorter than 12 bytes throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private void loadCC2540File(){
		if (cc2540FileBuffer != null) {
			mFileImgHdr.ver = Conversion.buildUint16(cc2540FileBuffer[5], cc2540FileBuffer[4]);
			LogUtil.print("mFileImgHdr.ver = " + mFileImgHdr.ver);
			mFileImgHdr.len = Conversion.buildUint16(cc2540FileBuffer[7], cc2540FileBuffer[6]);
			LogUtil.Byte(cc2540FileBuffer[7]);
			LogUtil.Byte(cc2540FileBuffer[6]);
			LogUtil.print("mFileImgHdr.len = " + mFileImgHdr.len);
			System.arraycopy(cc2540FileBuffer, 8, mFileImgHdr.uid, 0, 4);
			buf = new byte[OAD_IMG_HDR_SIZE];
			buf[0] = Conversion.loUint16(mFileImgHdr.ver);
			LogUtil.print("buf[0] = " + buf[0]);
			buf[1] = Conversion.hiUint16(mFileImgHdr.ver);
			buf[2] = Conversion.loUint16(mFileImgHdr.len);
			buf[3] = Conversion.hiUint16(mFileImgHdr.len);
			System.arraycopy(mFileImgHdr.uid, 0, buf, 4, 4);
			LogUtil.ByteToHex(buf);

			// Puts two zero bytes before bytes 7 and 6, so the value is the header length without
			// the sign issue of a short. For example, 0x1000 gives nBlocks 1024.
			byte[] bytes = new byte[]{0,0,cc2540FileBuffer[7],cc2540FileBuffer[6]};//bytes = 高0000低7 高6低0
			int value = CommonUtil.bytesToInt2(bytes, 0);
			mProgInfo.nBlocks = (short) (value/4);
			startScanning();
		}
	}
	/**
	 * Reads the same header layout from stmFileBuffer and splits its length into 64-byte blocks
	 * and a remainder. It resets stmCurrentBlock to 0, then sends the first STM8 command through
	 * updateSTM8.
	 */
	private void loadSTM8File(){
		LogUtil.print("加载stm8文件");
		if(stmFileBuffer != null){

			mFileImgHdr.ver = Conversion.buildUint16(stmFileBuffer[5], stmFileBuffer[4]);
			LogUtil.print("mFileImgHdr.ver = " + mFileImgHdr.ver);
			mFileImgHdr.len = Conversion.buildUint16(stmFileBuffer[7], stmFileBuffer[6]);
			LogUtil.print("mFileImgHdr.len = " + mFileImgHdr.len);
			System.arraycopy(stmFileBuffer, 8, mFileImgHdr.uid, 0, 4);

			byte[] bytes = new byte[]{0,0,stmFileBuffer[7],stmFileBuffer[6]};//bytes = 高0000低7 高6低0
			/*
			 * stm8 是  传输总字节个数/64 = nBlocks , 剩余字节个数
			 */
			stmTotalBlock = CommonUtil.bytesToInt2(bytes, 0)/64;
			stmRemainderBlock = CommonUtil.bytesToInt2(bytes, 0)%64;
			stmCurrentBlock = 0;
			LogUtil.d("nBlocks="+stmTotalBlock+"stmBlock_s"+stmRemainderBlock);
			updateSTM8();

		}
	}
	/**
	 * Installs HandleUpdateCC2540 and advertises with code 18. The outcome arrives as the -109 or
	 * -110 broadcast codes handled in mBroadcastReceiver.
	 */
	private void goCentral(){

		mBLEPeripheralManager=BLEPeripheralManager.getInstance();
		mBLEPeripheralManager.sethInterface(new HandleUpdateCC2540(GeilBlueToothLockKey.localKey,GeilUpdateOTA1.this));
		mBLEPeripheralManager.mStartAdvertising(GeilUpdateOTA1.this,GeilBlueToothLockKey.localKey,18);
	}
	/**
	 * Writes one 18-byte block from GeilUpdateOTA.mFileBuffer at offset iBytes, advances iBlocks
	 * and iBytes by one block, and shows a success dialog after the last block. It needs
	 * mGattService from a finished service discovery.
	 */
	private void programCC2540(){
		if (mProgInfo.iBlocks < mProgInfo.nBlocks)
		{
			// Prepare the OAD buffer and write to characteristic
			mOadBuffer[0] = Conversion.loUint16(mProgInfo.iBlocks);
			mOadBuffer[1] = Conversion.hiUint16(mProgInfo.iBlocks);
			System.arraycopy(GeilUpdateOTA.mFileBuffer, mProgInfo.iBytes, mOadBuffer, 2 , OAD_BLOCK_SIZE);
			mWriteGattCharacteristic = mGattService.getCharacteristic(UUID.fromString(OAD_IMG_BLOCK_UUID));
			mWriteGattCharacteristic.setValue(mOadBuffer);
			writeCharacteristic(mWriteGattCharacteristic);

			mProgInfo.iBlocks++;
			mProgInfo.iBytes += OAD_BLOCK_SIZE;
			if (mProgInfo.iBlocks == mProgInfo.nBlocks) {
				AlertDialog.Builder ad = new AlertDialog.Builder(this);
				ad.setTitle("升级成功！");
				ad.setPositiveButton("确定", null);            
				AlertDialog dialog = ad.create();  
				dialog.show();                
			}
		}

	}


	/**
	 * Bluetooth state shared by the scan, connect and GATT callbacks. mBluetoothGatt is the single
	 * live connection, replaced by connectDevice and cleared by disconnectDevice.
	 */
	private 	BluetoothManager mBluetoothManager;
	private		BluetoothAdapter mBluetoothAdapter;
	private 	BluetoothLeScanner mBluetoothLeScanner;
	private		BluetoothGattService mGattService;
	private 	BluetoothGatt mBluetoothGatt;
	private BluetoothGattCharacteristic mQ1GattCharacteristic;
	private BluetoothGattCharacteristic mWriteGattCharacteristic;
	private BLEPeripheralManager mBLEPeripheralManager ;
	/**
	 * Starts an unfiltered LE scan. mScanCallback connects to the first result named
	 * "Walnut-Boot".
	 */
	private void startScanning(){
		mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);//获取蓝牙管理
		mBluetoothAdapter = mBluetoothManager.getAdapter();//获取蓝牙适配器
		mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
		mBluetoothLeScanner.startScan(mScanCallback);
	}

	/**
	 * The null check covers the case where a scan was never started, such as onDestroy before any
	 * update.
	 */
	private void stopScanning(){
		if(mBluetoothLeScanner!=null)
			mBluetoothLeScanner.stopScan(mScanCallback);
	}

	/**
	 * mFileImgHdr is shared by both file loaders, so the last image loaded overwrites it.
	 * mOadBuffer is final and refilled for every CC2540 block write.
	 */
	private ImgHdr mFileImgHdr = new ImgHdr();
	private ProgInfo mProgInfo = new ProgInfo();
	private final byte[] mOadBuffer = new byte[OAD_BUFFER_SIZE];
	private ScanCallback mScanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			super.onScanResult(callbackType, result);
			LogUtil.print(("callbackType= " + callbackType + "result=" + result));
			BluetoothDevice device = result.getDevice();

			ScanRecord record = result.getScanRecord(); // For log
			assert record != null;
			LogUtil.print("Record service UUIDs: " + record.getServiceUuids());

			// The scan is stopped before connecting. Later results for the same device would
			// otherwise trigger more connectDevice calls, and each call closes the previous GATT.
			if ("Walnut-Boot".equals(device.getName())) //扫描到OAD设备，开始连接
			{
				stopScanning();
				connectDevice(device);
				LogUtil.d("扫描到了OAD");


			}
		}

		@Override
		public void onBatchScanResults(List<ScanResult> results) {
			super.onBatchScanResults(results);
			LogUtil.print(("results=" + results));
		}

		@Override
		public void onScanFailed(int errorCode) {
			super.onScanFailed(errorCode);
			LogUtil.print(("errorCode=" + errorCode));
		}
	};
	/**
	 * These callbacks run on a Binder thread, not the main thread, which is why the completion
	 * dialog below is shown through runOnUiThread.
	 */
	private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			super.onConnectionStateChange(gatt, status, newState);
			LogUtil.print(("gatt=" + gatt + "status=" + status + "newState=" + newState));

			switch (newState) {
			case BluetoothProfile.STATE_DISCONNECTED:
				LogUtil.print(("STATE_DISCONNECTED"));

				break;
			case BluetoothProfile.STATE_CONNECTED:
				LogUtil.print(("STATE_CONNECTED"));
				// Service discovery leads to onServicesDiscovered, which enables notifications and
				// so starts the block exchange.
				if (mBluetoothGatt != null) {
					mBluetoothGatt.discoverServices();
				}
				break;
			default:
				break;
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			super.onServicesDiscovered(gatt, status);
			LogUtil.print(("gatt=" + gatt + "status=" + status));

			// If the OAD service is missing, the device is disconnected. If it is found,
			// notifications are enabled on the identify characteristic through its 0x2902
			// descriptor.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				mGattService = getMyBluetoothGattService();
				if (mGattService != null){
					if(mGattService.getCharacteristics()!=null){
						setCharacteristicNotification(mGattService.getCharacteristic(UUID.fromString(OAD_IMG_IDENTIFY_UUID)),true);
					}
				}else{
					disconnectDevice();
				}

			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			super.onCharacteristicRead(gatt, characteristic, status);
			LogUtil.print("gatt=" + gatt + "characteristic=" + characteristic + "status=" + status);
			LogUtil.ByteToHex(characteristic.getValue());
			byte[] rData = characteristic.getValue();

			if(status ==BluetoothGatt.GATT_SUCCESS){
				LogUtil.print("onCharacteristicRead,status:"+status);
				// Only logs the outcome from the reply length: 8 bytes is logged as update not
				// allowed, 2 bytes as allowed. Nothing else acts on it.
				if (rData.length == 8) {
					LogUtil.print("不允许升级"); //不允许升级

				} else if (rData.length == 2) {
					LogUtil.print("允许升级");  //允许升级
				}
			}else{
				LogUtil.print("onCharacteristicRead,status:"+status);
			}
		}

		// Only logs. The next block is never sent from here, because the device's block-request
		// notifications pace the transfer.
		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			super.onCharacteristicWrite(gatt, characteristic, status);
			LogUtil.print("gatt=" + gatt + "characteristic=" + characteristic + "status=" + status);
			if(characteristic.getValue()!=null){
				if(characteristic.getValue().length>0){
					LogUtil.ByteToHex(characteristic.getValue());
					if(status ==BluetoothGatt.GATT_SUCCESS){
						LogUtil.print("status:"+status);
					}
				}
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			super.onCharacteristicChanged(gatt, characteristic);
			LogUtil.print("gatt=" + gatt + "characteristic=" + characteristic);
			LogUtil.ByteToHex(characteristic.getValue());

			if(OAD_IMG_IDENTIFY_UUID.equals(characteristic.getUuid().toString())){
				LogUtil.print("不允许升级");

			}else if(OAD_IMG_BLOCK_UUID.equals(characteristic.getUuid().toString()) && characteristic.getValue()!=null){
				LogUtil.print("允许升级");
				byte[] req = characteristic.getValue();
				// The first two bytes name the block the device wants, built from req[1] and
				// req[0]. For example, req = {0x2C, 0x01} gives block 300 at byte offset 4800.
				// Shorter payloads keep the previous counters.
				if (req.length >= 2) {
					mProgInfo.iBlocks = Conversion.buildUint16(req[1], req[0]);
					mProgInfo.iBytes = mProgInfo.iBlocks * OAD_BLOCK_SIZE;
				}
				LogUtil.print("iBlocks=" +mProgInfo.iBlocks+",GeilUpdateOTA.nBlocks="+ GeilUpdateOTA.nBlocks);

				// Sends exactly the requested block, so the device can re-request a block and the
				// same data is resent. The index bytes repeat iBlocks low then high, for example
				// 300 gives 0x2C, 0x01.
				if (mProgInfo.iBlocks < mProgInfo.nBlocks)
				{
					mOadBuffer[0] = Conversion.loUint16(mProgInfo.iBlocks);
					mOadBuffer[1] = Conversion.hiUint16(mProgInfo.iBlocks);
					System.arraycopy(GeilUpdateOTA.mFileBuffer, mProgInfo.iBytes, mOadBuffer, 2 , OAD_BLOCK_SIZE);

					LogUtil.ByteToHex(mOadBuffer);
					mQ1GattCharacteristic = mGattService.getCharacteristic(UUID.fromString(OAD_IMG_BLOCK_UUID));
					mQ1GattCharacteristic.setValue(mOadBuffer);
					writeCharacteristic(mQ1GattCharacteristic);

					mProgInfo.iBlocks++;
					mProgInfo.iBytes += OAD_BLOCK_SIZE;
					// Integer progress. For example, block 512 of 1024 shows 50.
					mProgressBar.setProgress(mProgInfo.iBlocks * 100 / mProgInfo.nBlocks);
					if (mProgInfo.iBlocks == mProgInfo.nBlocks) {
						AlertDialog.Builder alert=new AlertDialog.Builder(GeilUpdateOTA1.this);
						alert.setMessage(getResources().getString(R.string.update_nut1));
						alert.setCancelable(false);
						alert.setPositiveButton(getResources().getString(R.string.GeilUpdateOTA_3), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								mProgressBar.setVisibility(View.GONE);
							}
						});
						// Dialogs must be shown on the main thread, while this callback runs on a
						// Binder thread.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								alert.show();
							}
						});
						

					}
				}
			}
		}

		@Override
		public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			super.onDescriptorRead(gatt, descriptor, status);
			LogUtil.print("gatt=" + gatt + "descriptor=" + descriptor + "status=" + status);
			LogUtil.ByteToHex(descriptor.getValue());

			// Only looks up the identify characteristic again when the read succeeded and a
			// service is known. No write follows.
			if(status == BluetoothGatt.GATT_SUCCESS &&  mGattService!= null){

				mQ1GattCharacteristic = mGattService.getCharacteristic(UUID.fromString(OAD_IMG_IDENTIFY_UUID));
			}
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			super.onDescriptorWrite(gatt, descriptor, status);
			LogUtil.print("gatt=" + gatt + "descriptor=" + descriptor + "status=" + status);
			LogUtil.ByteToHex(descriptor.getValue());
			if(status ==BluetoothGatt.GATT_SUCCESS){
				LogUtil.print("descriptor write...");
			}else{
				LogUtil.print("disconnected...");
			}
		}
	};
	/**
	 * Closes any existing GATT before opening a new one, so at most one connection is held. With
	 * autoConnect false it connects directly. The return value is null when connectGatt throws or
	 * fails.
	 */
	public BluetoothGatt connectDevice(BluetoothDevice device)
	{
		try {
			if (mBluetoothGatt != null) {
				mBluetoothGatt.close();
				mBluetoothGatt = null;
			}
			mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
		}
		catch (IllegalArgumentException e){
			LogUtil.print("mGattCallback is null.");
		}
		if (mBluetoothGatt == null) {
			LogUtil.print("connectGatt failed.");
		}
		return mBluetoothGatt;

	}
	/**
	 * Disconnects, closes and clears mBluetoothGatt, so repeated calls, such as from onDestroy, do
	 * nothing.
	 */
	public void disconnectDevice()
	{
		if (mBluetoothGatt != null)
		{
			mBluetoothGatt.disconnect();
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
	}
	/**
	 * Returns null when the OAD service is absent or when the lookup throws, for example with
	 * mBluetoothGatt null. onServicesDiscovered treats null as a reason to disconnect.
	 */
	public BluetoothGattService getMyBluetoothGattService()
	{
		BluetoothGattService mBluetoothGattService = null;
		try{
			mBluetoothGattService = mBluetoothGatt.getService(UUID.fromString(OAD_SERVICE_UUID));
		}catch (Exception e){
		}

		return mBluetoothGattService;
	}
	/**
	 * Both steps are needed for notifications: the local setCharacteristicNotification, and the
	 * 0x2902 descriptor write to the device. A missing descriptor or characteristic throws inside
	 * the try and is only logged.
	 */
	private void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			LogUtil.print("BluetoothAdapter not initialized");
			return;
		}
		try{
			mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
			BluetoothGattDescriptor descriptor = characteristic.getDescriptor(
					UUID.fromString(OAD_OPEN_NT_UUID));
			descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			mBluetoothGatt.writeDescriptor(descriptor);
		}catch (Exception e){
			LogUtil.print("error");
		}
	}
	/**
	 * Skips the read when the adapter or GATT is not set. A successful read reports back through
	 * onCharacteristicRead.
	 */
	public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			LogUtil.print("BluetoothAdapter not initialized");
			return;
		}
		LogUtil.print("Read...");
		mBluetoothGatt.readCharacteristic(characteristic);
	}
	/**
	 * A null characteristic is ignored, but mBluetoothGatt must be connected. The write completes
	 * in onCharacteristicWrite.
	 */
	public void writeCharacteristic(BluetoothGattCharacteristic characteristic) {
		if(characteristic!=null){
			LogUtil.print("Write...");
			mBluetoothGatt.writeCharacteristic(characteristic);
		}
	}
	/**
	 * Sets a fixed one-chip image name and ccUpdateId 1, then starts the download. From that name
	 * the version logic would produce "018".
	 */
	private void TestoadCC(){
		ccFileName = "walnut1,0_0.1.8_141223_imgB.bin";
		ccUpdateId = 1;

		w1FileWithServer();
	}

}
