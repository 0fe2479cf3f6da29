/*
 * Runs the cloud-key handshake for one screen: it opens a TLS socket.io connection, asks the
 * server for a session, shows the returned sid in a dialog, and can open the SMS composer with a
 * message that contains that sid. Control runs onCreate → init → getRequestCode → share_getCode
 * (which arms a 15-second timeout) → connect; then onConnect sends a createSessionDC request with
 * id 7, and on() matches replies by their id. Pushed messages whose id is null carry params; a
 * msgFormat 2 message stores its data, and handler case 2 hands that data to analysisDimension,
 * which decrypts it into a LocalKeyModel, saves it and opens GeilBlueToothLockKey. Socket
 * callbacks pass UI work through the handler or runOnUiThread, and they share sid, cid, socket and
 * mTimer with the activity.
 */
package com.obmefen.Walnut2.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obmefen.Walnut2.BaseActivity;
import com.obmefen.Walnut2.R;
import com.obmefen.Walnut2.database.GeilDatabaseOperate;
import com.obmefen.Walnut2.database.SharePreferenceUtil;
import com.obmefen.Walnut2.database.SharePreferenceUtilforapp;
import com.obmefen.Walnut2.model.LocalKeyDAO;
import com.obmefen.Walnut2.model.LocalKeyModel;
import com.obmefen.Walnut2.security.AESCCMEncryptDecrypt;
import com.obmefen.Walnut2.security.GeilAuthentionPassword;
import com.obmefen.Walnut2.setting.GeilBlueToothLockKey;
import com.obmefen.Walnut2.utils.DESUtil;
import com.obmefen.Walnut2.utils.GeilPrintlnLogInfo;

import com.obmefen.Walnut2.utils.LogUtil;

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

public class KSCloudKeySendSMS extends BaseActivity implements View.OnClickListener{
	
	private LocalKeyModel localKey;

	private GeilDatabaseOperate database = null;

	private int keyId;

	private int keyType;

	private String status;

	private String sid;
	private String cid;

	private Button sendsmsbutton;

	private ImageButton cloudrequestback;

	private TextView showcloudtitleone;
	private TextView showcloudtitletwo;

	private TextView showcloudtitlethree;
	private TextView showcloud;

	private ProgressBar cloudrequest_progressbar;
		

	private Intent intent;

	private Notification mNotification;

	private NotificationManager mNotificationManager;

	private BluetoothGattService mGattServer;

	private BluetoothGattCharacteristic mQ1BluetoothGattCharacteristic;

	private BluetoothGattCharacteristic mWriteBluetoothGattCharacteristic;

	private byte[] earlywritebyte = null;

	private AESCCMEncryptDecrypt aesccmdecrypt = null;

	private int write_step = 0;

	private TextView PWDstate = null;

	private SharePreferenceUtil util = null;

	private SharePreferenceUtilforapp sharePreferenceUtilforapp=null;
	
	private GeilAuthentionPassword mGeilAuthentionPassword;
	
	private MediaPlayer mMediaPlayer = null;
	
	/**
	 * When true, the next reply with id 3 is skipped and this flag is reset, instead of its error
	 * code being checked.
	 */
	private boolean forwordMessage_state=false;
	
	/**
	 * Set when the user picks the SMS button in the sid dialog; share_getCode then asks whether to
	 * destroy the session instead of connecting again.
	 */
	private boolean isSuccess_forSMS=false; //是否发送短信
	
	private StringBuffer stringBuffer = null;
	
	/**
	 * Created in connect(); disconnected and set to null after onError, error 108, the id 5 reply
	 * and onDestroy. The dialog buttons that emit on it do so inside catch-all blocks.
	 */
	private SocketIO socket = null;
	
	private Dialog Noti_SID_dialog=null;
	
	private GeilPrintlnLogInfo printinfo=null;
	
	/**
	 * One-shot 15-second timeout, cancelled on the id 7 reply, on a socket error and in onDestroy.
	 */
	private Timer mTimer=null;
	
	/**
	 * Reused by showToast so that a new message replaces the text of the current toast instead of
	 * queuing another one.
	 */
	private Toast mToast=null;
		
	private ProgressDialog dialog=null;
	
	private String TAG="KSCloudKeySendSMS";

	/**
	 * Id of the last non-async reply, set in on() and used to route it.
	 */
	private int id;
	
	private int error;

	
	/**
	 * Encrypted key payload from a msgFormat 2 push, read by handler case 2.
	 */
	private String data_keyString=null;
	private byte[] newPersonalKey;
	private String personalKey;
	private String lockData;
	private String personalData;
	private String peripheralName;
	private int shareId;
	private byte[] keyforerweima;
	/**
	 * Runs on the thread that created the activity. Codes: -1 hides the progress bar; 1 shows the
	 * sid dialog; 2 shows a toast and parses data_keyString; 3 shows a toast; 4 (timeout), 8
	 * (error 108) and 9 (socket error) hide the progress bar and show one shared message.
	 */
	private Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			
			case -1:
				cloudrequest_progressbar.setVisibility(View.GONE);
				
				break;
			
			
			
			case 1:
				
					//创建对话框
					AlertDialog.Builder mAlertDialog = new AlertDialog.Builder(KSCloudKeySendSMS.this, AlertDialog.THEME_HOLO_LIGHT);
					mAlertDialog.setTitle(getResources().getString(R.string.GeilCloudKeySendSMS_2));
					// The message is built from two string resources with the server-issued sid
					// placed between them.
					mAlertDialog.setMessage(getResources().getString(R.string.GeilCloudKeySendSMS_3)+sid+getResources().getString(R.string.GeilCloudKeySendSMS_4));
					mAlertDialog.setCancelable(false);
					mAlertDialog.setPositiveButton(getResources().getString(R.string.GeilCloudKeySendSMS_5), new DialogInterface.OnClickListener() {
					        
					        @Override
					        public void onClick(DialogInterface arg0, int arg1) {
					        	                 
					        	// The flag is set before the SMS composer opens, so share_getCode
					        	// can tell that this path was chosen.
					        	isSuccess_forSMS=true;
					        	/*
					        	 * 跳转到短信页面
					        	 * */
					        	SMS(getResources().getString(R.string.GeilCloudKeySendSMS_6)+sid+getResources().getString(R.string.GeilCloudKeySendSMS_7));
					        }
					    });
					mAlertDialog.setNegativeButton(getResources().getString(R.string.GeilCloudKeySendSMS_8), new DialogInterface.OnClickListener() {
					        
					        @Override
					        public void onClick(DialogInterface arg0, int arg1) {
					            //取消二维码分享
					        	try {
									
					        		// Sends
					        		// {"method":"destroySessionDC","params":{"sid","cid"},"id":5};
					        		// the id 5 reply is what disconnects the socket in on(). Any
					        		// failure here is swallowed.
					        		JSONObject json = new JSONObject();
									json.put("method", "destroySessionDC");
									JSONObject params = new JSONObject();
									params.put("sid", sid);
									params.put("cid", cid);
									json.put("params", params);
									json.put("id",5);
									socket.emit("message",json.toString());
					        	} catch (Exception e) {
					        		
					        	}
					        }
					    });
					System.out.println("---------Noti_SID_dialog:");
					Noti_SID_dialog=mAlertDialog.show();
					// Shows the sid and swaps the title sizes set in init (15/12 becomes 12/15).
					showcloud.setText(sid);
					showcloudtitleone.setTextSize(12);
					showcloudtitletwo.setTextSize(15);
					
				
				break;
			case 2:
				
				showToast(getResources().getString(R.string.GeilCloudKeySendSMS_9));
				// Case 2 is also posted for a msgFormat 1 success push, when data_keyString may
				// still be null; analysisDimension returns null at once for null input.
				analysisDimension(data_keyString);
				break;
			
			case 3:
				showToast(getResources().getString(R.string.GeilCloudKeySendSMS_10));
				break;
			
			case 4:
			case 8:
			case 9:
				cloudrequest_progressbar.setVisibility(View.GONE);
				showToast(getResources().getString(R.string.GeilCloudKeySendSMS_20));
				break;
			
			
			}

		}
		
	};
	
	/**
	 * Socket callbacks. Plain message events are ignored; everything arrives through on().
	 */
	private IOCallback iocallback=new IOCallback() {
		
		@Override
		public void onMessage(JSONObject json, IOAcknowledge ack) {
		}
		
		@Override
		public void onMessage(String data, IOAcknowledge ack) {
		}
		
		@Override
		public void onError(SocketIOException socketIOException) {
			printinfo.setPrintSystemInfo("onError:"+socketIOException.getMessage());
			// Stops the timeout, hides the progress bar, reports the failure through code 9 and
			// drops the socket, so the next connect starts fresh.
			handler.sendEmptyMessage(-1);
			if(mTimer!=null){
				mTimer.cancel();
				mTimer=null;
			}
			if(dialog!=null&&dialog.isShowing()){
				dialog.dismiss();
			}
			handler.sendEmptyMessage(9);
			if(socket!=null){
				socket.disconnect();
				socket=null;
			}
			socketIOException.printStackTrace();

		}
		
		@Override
		public void onDisconnect() {
			printinfo.setPrintSystemInfo("onDisconnect");
			
			handler.sendEmptyMessage(-1);
		}
		
		@Override
		public void onConnect() {
				// The request carries a null token and id 7; the reply is matched by that id in
				// on().
				try {
					JSONObject json = new JSONObject();
					JSONObject params = new JSONObject();
					json.put("method", "createSessionDC");
					params.put("token", (Object) null);
					
					json.put("params",params);
					json.put("id",7);
					
					socket.emit("message",json.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}		
				printinfo.setPrintSystemInfo("onConnect.....");
		}
		
		@Override
		public void on(String event, IOAcknowledge ack, Object... args) {
			
			printinfo.setPrintSystemInfo("event:"+event);
		
			JSONObject json;
			try{
				// Only the first event argument is parsed. With org.json, an id that is JSON null
				// reads back as the text "null", which marks a server push. A missing id throws
				// and is caught at the end.
				json = new JSONObject(args[0].toString());
				String idstring = json.getString("id");
				printinfo.setPrintSystemInfo("idString :"+idstring);
				if(!"null".equals(idstring)){// 非异步消息
					handler.sendEmptyMessage(-1);
					id = json.getInt("id");
					printinfo.setPrintSystemInfo("id:"+id);
					// Session reply: error 0 stores status, sid and cid and shows the dialog; 108
					// reports through code 8 and disconnects; any other code shows a toast on the
					// UI thread.
					if(id == 7){
						error = json.getInt("error");
						// The timeout must be cancelled here, or code 4 would still fire 15 s
						// after a successful reply.
						if(mTimer!=null){
							mTimer.cancel();
							mTimer=null;
						}
						if(dialog!=null&&dialog.isShowing()){
							dialog.dismiss();
						}
						if(error == 0){
							JSONObject  result = (JSONObject) json.getJSONObject("result");
							status = result.getString("status");
							sid = result.getString("sid");
							cid = result.getString("cid");
							
							handler.sendEmptyMessage(1);
							
						}else{   //error
							if(error==108){
								handler.sendEmptyMessage(8);
								if(socket!=null){
									socket.disconnect();
									socket=null;
								}
							}else{
								runOnUiThread(new Runnable() {
									public void run() {
										showToast(getResources().getString(R.string.GeilCloudKeySendSMS_20));
									}
								});
							}
						}
					}else if (id == 3) {
						if(!forwordMessage_state){
							error= json.getInt("error");
							 if(error == 107){
									handler.sendEmptyMessage(5);
							}else if(error==0){
								handler.sendEmptyMessage(3);
							}else{
								runOnUiThread(new Runnable() {
									public void run() {
										showToast(getResources().getString(R.string.GeilCloudKeySendSMS_21));
									}
								});
							}
							}else{forwordMessage_state=false;}
					}else if(id ==5){
						printinfo.setPrintSystemInfo("session is destroySession");
						if(socket!=null){
							socket.disconnect();
							socket=null;
						}
					}
				}else{//异步消息
					// Pushed message: msgFormat 1 posts 2 or 3 depending on cloudkeySuccess;
					// msgFormat 2 saves the data string and posts 2; formats 3 and 4 only reach
					// the log line.
					JSONObject json_params = json.getJSONObject("params");
					if(json_params!=null){
						if(json_params.getInt("msgFormat")==1){
							 if(json_params.getBoolean("cloudkeySuccess")){
								LogUtil.d("1");
								handler.sendEmptyMessage(2);
							}else{
								handler.sendEmptyMessage(3);
							}
						}else if(json_params.getInt("msgFormat")==2){
							LogUtil.d("2");
							json_params.getInt("length");
							data_keyString=json_params.getString("data");
							json_params.getString("description");
							handler.sendEmptyMessage(2);
						}else if(json_params.getInt("msgFormat")==3){
						}else if(json_params.getInt("msgFormat")==4){
						}
						printinfo.setPrintLogInfo(TAG, "e", "msgFormat:"+json_params.optInt("msgFormat"));
					} 
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
	};
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Android requires window features to be requested before setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.cloudrequestsms);
        
        init();
    }
    
    /**
     * Binds the views, builds the helpers and then starts the server request straight away, so the
     * connection begins as soon as the screen is created.
     */
    private void init(){
    	sendsmsbutton=(Button) findViewById(R.id.sendsmsbutton);
    	sendsmsbutton.setOnClickListener(this);
    	cloudrequestback=(ImageButton) findViewById(R.id.cloudrequestsms_back);
    	cloudrequestback.setOnClickListener(this);
    	showcloud=(TextView) findViewById(R.id.showcloud);
    	showcloudtitleone=(TextView) findViewById(R.id.showcloudtitleone);
    	showcloudtitletwo=(TextView) findViewById(R.id.showcloudtitletwo);
    	showcloudtitlethree=(TextView) findViewById(R.id.showcloudtitlethree);
    	cloudrequest_progressbar=(ProgressBar) findViewById(R.id.cloudrequest_progressbar);
    	
    	stringBuffer = new StringBuffer();
    	
        util = new SharePreferenceUtil(this, "wlantapp");
        
    	printinfo = new GeilPrintlnLogInfo(KSCloudKeySendSMS.this);
    	
        intent = new Intent();
        
        mGeilAuthentionPassword = new GeilAuthentionPassword(this);
        
		aesccmdecrypt = new AESCCMEncryptDecrypt();
		
		database = new GeilDatabaseOperate(KSCloudKeySendSMS.this);
    	
    	// Placeholder shown in the sid field until the id 7 reply fills it.
    	showcloud.setHint(getResources().getString(R.string.GeilCloudKeySendSMS_1));
    	
    	showcloudtitleone.setTextSize(15);
    	showcloudtitletwo.setTextSize(12);
    	showcloudtitlethree.setTextSize(12);

    	getRequestCode();
    }
    
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.cloudrequestsms_back: 
			back();
			break;
		case R.id.sendsmsbutton:
			// Uses the current sid. Before the id 7 reply sid is still null, and string
			// concatenation then inserts the text "null".
			SMS(getResources().getString(R.string.GeilCloudKeySendSMS_11)+sid+getResources().getString(R.string.GeilCloudKeySendSMS_12)); 
		
			break;
	
		}
	}
	
	/**
	 * 获取云钥匙二维码Code
	 */
	private void getRequestCode(){
		// Without a connected network, the user is shown a dialog that links to settings instead
		// of connecting.
		if(!isNetworkAvailable()){
			toast(this);
		}else{
			cloudrequest_progressbar.setVisibility(View.VISIBLE);
			// 获取二维码Code
			share_getCode();
		}

	}
	
	/**
	 * 未发送短信时连接服务器，否则询问是否销毁当前会话
	 * */
	private void share_getCode(){
		// Connects only if the SMS path has not been taken yet; otherwise it asks whether to
		// destroy the current session.
		if(!isSuccess_forSMS){
			if(mTimer!=null){
				mTimer.cancel();
				mTimer=null;
			}
			// Any earlier timer is cancelled first so that only one timeout is ever pending.
			mTimer=new Timer();
			try {
				// The timer is armed before connect() so that the 15 s also cover the connection
				// attempt; it posts code 4.
				mTimer.schedule(new TimerTask() {
					
					@Override
					public void run() {
						// 连接失败，发送超时消息
						handler.sendEmptyMessage(4);
					}
				}, 15000);
				// A MalformedURLException from connect is swallowed, and the timeout then reports
				// the failure.
				connect();
			} catch (Exception e1) {
			}
		}else{

			// Confirmation dialog: the positive button clears the flag and asks the server to
			// destroy the session; the negative button only closes it.
			AlertDialog.Builder AlertDialog_query = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
			AlertDialog_query.setTitle(getResources().getString(R.string.GeilCloudKeySendSMS_16));
			AlertDialog_query.setMessage(getResources().getString(R.string.GeilCloudKeySendSMS_17));
			AlertDialog_query.setCancelable(false);
			AlertDialog_query.setPositiveButton(getResources().getString(R.string.GeilCloudKeySendSMS_18), new DialogInterface.OnClickListener() {
			        
			        @Override
			        public void onClick(DialogInterface arg0, int arg1) {
			        	isSuccess_forSMS=false;
			        	try {
							
			        		JSONObject json = new JSONObject();
							json.put("method", "destroySessionDC");
							JSONObject params = new JSONObject();
							params.put("sid", sid);
							params.put("cid", cid);
							json.put("params", params);
							json.put("id", 5);
							socket.emit("message",json.toString());
			        	} catch (Exception e) {
			        	}
			        }
			    });
			AlertDialog_query.setNegativeButton(getResources().getString(R.string.GeilCloudKeySendSMS_19), new DialogInterface.OnClickListener() {
			        
			        @Override
			        public void onClick(DialogInterface arg0, int arg1) {
			        }
			    });
			Noti_SID_dialog=AlertDialog_query.show();		
		}
	}

	
	/**
	 * 与服务器建立连接
	 * @throws MalformedURLException
	 */
	private void connect() throws MalformedURLException{
		try {
			// Passing null key and trust managers makes init use the platform defaults.
			// setDefaultSSLSocketFactory is static, so it applies to every SocketIO instance.
			SSLContext sslctxt = SSLContext.getInstance("TLS");
			sslctxt.init(null, null, new SecureRandom());
			SocketIO.setDefaultSSLSocketFactory(sslctxt);
			socket = new SocketIO("https://www.lockserver.example");
			// Results arrive later through iocallback, not as return values.
			socket.connect(iocallback);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (KeyManagementException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 打开短信页面
	 * */
	private void SMS(String sms) {
		// ACTION_SENDTO with an smsto: URI opens a messaging app, and the sms_body extra prefills
		// the text; nothing is sent without the user.
		Uri smsToUri = Uri.parse("smsto:00000000000");
		Intent mIntent = new Intent( android.content.Intent.ACTION_SENDTO, smsToUri );
		mIntent.putExtra("sms_body",sms);
		startActivity( mIntent );	
		
	}

	
	/**
	 * 检查网络是否可用
	 */
	private boolean isNetworkAvailable(){
		// Returns true on the first network in the CONNECTED state; returns false for a null
		// array, for no connected network or if iteration throws.
		boolean succ=false;
		@SuppressWarnings("static-access")
		ConnectivityManager mgr = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE); 
		NetworkInfo[] info = mgr.getAllNetworkInfo();
		if(info!=null){
			try {
				for (NetworkInfo anInfo : info) {
					if (anInfo.getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
				return succ;
			} catch (Exception e) {
				return succ;
			}
		}else{
			return succ;
		}
	}
	
	
	/***
	 * 提示应用连接不可用时，去打开连接
	 * @param 没有网络时提示打开网络的dialog
	 */
	private void toast(Context context){
		// The positive button opens the wireless settings screen; the null negative listener just
		// closes the dialog.
		new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT)
		.setTitle(getResources().getString(R.string.GeilCloudKeySendSMS_21))
		.setMessage(getResources().getString(R.string.GeilCloudKeySendSMS_22))
		.setPositiveButton(getResources().getString(R.string.GeilCloudKeySendSMS_23), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//转去网络设置页面
				 Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
				 startActivity(intent);
			}
		})
		.setNegativeButton(getResources().getString(R.string.GeilCloudKeySendSMS_24), null)
		.create().show();
	}

	
	/**
	 * 弹出提示
	 * @param mString 提示信息
	 */
	private void showToast(String mString){
		// The toast is created once and then reused by changing its text.
		if(mToast==null){
			mToast =Toast.makeText(this,mString, Toast.LENGTH_LONG);
		}else{
			mToast.setText(mString);
		}
		mToast.show();
	}
	
	/*
	 * 监听键盘的返回键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// 如果返回键按下
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// back() finishes the activity, and the event still goes to super afterwards.
			back();

		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * 跳转界面
	 * @param activity
	 */
	private void goActivity(Class<?> activity){
		// Reuses the intent field and finishes this activity after starting the target.
		if(intent==null){
			intent = new Intent();
		}
		intent.setClass(this, activity);
		startActivity(intent);
		finish();
	}
	
	@SuppressWarnings("deprecation")
	private void back(){
			// Shows a toast and finishes; cleanup happens in onDestroy.
			showToast(getResources().getString(R.string.GeilCloudKeySendSMS_25));
			finish();
	}
	
	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	@Override
	protected void onDestroy() {
		// Cancelling the timer keeps it from posting to the handler after destruction;
		// disconnecting ends the server session link.
		if(mTimer!=null){
			mTimer.cancel();
			mTimer=null;
		}
		if(socket!=null){
			socket.disconnect();
			socket=null;
		}
		super.onDestroy();
	}		
	/**
	 * 二维码解析
	 * @param dimensiondata
	 */
	private String analysisDimension(String dimensiondata){
		LocalKeyModel shareKey = null;
		if(dimensiondata!=null){
			int fromkeylength=dimensiondata.lastIndexOf("-");
			LogUtil.d(fromkeylength+"");
			String decryptkey=dimensiondata.substring(fromkeylength+1,dimensiondata.length());
			String encryptdata = dimensiondata.substring(0, fromkeylength);
			LogUtil.d(encryptdata);
			if(encryptdata!=null&&decryptkey!=null){
				// Both halves are Base64-decoded without padding and passed to DESUtil with false;
				// the resulting bytes become a String in the platform default charset.
				String decryptdata = new String(DESUtil.DES_Encrypt_Decrypt(Base64.decode(encryptdata.getBytes(), Base64.NO_PADDING), Base64.decode(decryptkey.getBytes(), Base64.NO_PADDING), false));
				try {
					// The decrypted text carries no outer braces, so they are added before it is
					// parsed; kId, sId, lData, pData, pKey and pName are all required.
					JSONObject obj = new JSONObject("{"+decryptdata+"}");
					shareKey=new LocalKeyModel();
					shareKey.setKeyId(obj.getInt("kId"));
					shareKey.setIsShareKey(obj.getInt("sId"));
					shareKey.setLockData(obj.getString("lData"));
					shareKey.setPersonalData(Base64.decode(obj.getString("pData"), Base64.NO_PADDING));
					shareKey.setPersonalKey(Base64.decode(obj.getString("pKey"), Base64.NO_PADDING));
					shareKey.setPeripheralName(obj.getString("pName"));
					
					// New shared keys start with a two-byte code version of zero.
					byte[] codeVer=new byte[2];
					codeVer[0]=0x00;
					codeVer[1]=0x00;
					shareKey.setCodeVer(codeVer);
					// The raw text is searched for "uTimes"; if it is present, startDate and
					// endDate must be present too, otherwise the key gets one use.
					if(decryptdata.contains("uTimes")){
						shareKey.setuTimes(obj.getInt("uTimes"));
						shareKey.setStartDate(obj.getString("startDate"));
						shareKey.setEndDate(obj.getString("endDate"));
					}else{
						shareKey.setuTimes(1);
					}					

				
					if(GeilBlueToothLockKey.keyModelList!=null){
						for (LocalKeyModel key : GeilBlueToothLockKey.keyModelList) {
							// A key whose peripheral name matches an existing one is rejected with
							// a toast, and nothing is saved.
							if (key.getPeripheralName().equals(shareKey.getPeripheralName())) {
								mToast=Toast.makeText(this, R.string.ShareKey_error_yjcz, Toast.LENGTH_LONG);
								mToast.show();
								return null;
							}
						}
						
						
						shareKey.setKeyName(getResources().getString(R.string.preparstion_key_ok_setName));
						LocalKeyDAO.save(shareKey);
						Intent mIntent=new Intent();
						GeilBlueToothLockKey.localKey=shareKey;
						// The current key index is set to the size of keyModelList and saved to
						// preferences, so GeilBlueToothLockKey opens at that index.
						GeilBlueToothLockKey.Id = GeilBlueToothLockKey.keyModelList.size();
						sharePreferenceUtilforapp=new SharePreferenceUtilforapp(this, "btelock_saveaboutapp");
						sharePreferenceUtilforapp.setNowId(GeilBlueToothLockKey.Id);
						mIntent.setClass(KSCloudKeySendSMS.this, GeilBlueToothLockKey.class);
						// CLEAR_TOP removes the activities above an existing GeilBlueToothLockKey
						// instance in the task instead of stacking a new copy.
						mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(mIntent);

						}else{
							shareKey.setKeyName(getResources().getString(R.string.preparstion_key_ok_setName));
							LocalKeyDAO.save(shareKey);
							Intent mIntent=new Intent();
							GeilBlueToothLockKey.localKey=shareKey;
							// With no key list loaded, the saved key takes index 0.
							GeilBlueToothLockKey.Id = 0;
							sharePreferenceUtilforapp=new SharePreferenceUtilforapp(this, "btelock_saveaboutapp");
							sharePreferenceUtilforapp.setNowId(GeilBlueToothLockKey.Id);
							mIntent.setClass(KSCloudKeySendSMS.this, GeilBlueToothLockKey.class);
							mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(mIntent);
						
						
					}
				} catch (JSONException e) {
					// A missing or mistyped field aborts the import before anything is saved.
					e.printStackTrace();

				}
			}
			return null;
		}else{
			return null;

		}

		
	}

	
}
