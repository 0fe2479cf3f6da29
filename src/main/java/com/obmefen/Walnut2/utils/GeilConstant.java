/*
 * Central constants for the app: byte flags and command codes for the lock's Bluetooth protocol,
 * field lengths, GATT service and characteristic UUID strings, preference file and key names,
 * cloud operation names and server addresses. Nothing is computed at runtime except aliases that
 * copy another constant, and the UUID strings are plain static fields rather than final ones.
 */
package com.obmefen.Walnut2.utils;

public class GeilConstant {
	/**
	 * Signature permission, declared in the manifest, that a sender needs to reach the app's
	 * broadcast receivers, so other installed apps cannot send them the app's actions.
	 */
	public static final String BROADCAST_PERMISSION="com.obmefen.Walnut2.permission.BROADCAST";

	/**
	 * 蓝牙配对过程中握手协议使用常量
	 */
	public static final byte BOUND_0X00_FLAG=(byte)0x00;

	/**
	 * Second handshake flag value, used alongside BOUND_0X00_FLAG.
	 */
	public static final byte BOUND_0X01_FLAG=(byte)0x01;

	public static final int BOUND_AUTHENTICATION_DATA_LENGTH=8;
	public static final int BLUETOOTH_DATA_SHARE_LENGTH=16;
	public static final int BLUETOOTH_DATA_AAD_LENGTH=2;

	/**
	 * Both IV lengths are aliases of BLUETOOTH_DATA_AAD_LENGTH, so all three equal 2 and change
	 * together when that constant changes.
	 */
	public static final int BLUETOOTH_DATA_IV_AAD_LENGTH=BLUETOOTH_DATA_AAD_LENGTH;


	public static final int BLUETOOTH_DATA_IV_AD_LENGTH=BLUETOOTH_DATA_AAD_LENGTH;
	public static final int BLUETOOTH_DATA_IV_NONCE_LENGTH=13;
	public static final byte BOUND_0X59_FLAG=(byte)0x59;
	public static final int CLIENT_POST_DATA_LESS_LENGTH=24;
	public static final int CLIENT_POST_TOP_LESS_LENGTH=23;
	/**
	 * UUID 常见4个
	 */
	public static final byte PROPHASE_WRITE=(byte)0x11;
	public static final int PROPHASE_WRITE_LENGTH=16;

	public static final byte LATER_PROPHASE_WRITE=(byte)0x21;

	/**
	 * Matches the six leading f's that Integer.toHexString gives for a negative byte widened to
	 * int, e.g. (byte)0x9a becomes "ffffff9a".
	 */
	public static final String DATA_SHIFT_0X_REPLACE="ffffff";

	/**
	 * Strings of the form 0000xxxx-0000-1000-8000-00805f9b34fb are 16-bit IDs written out in full
	 * on the Bluetooth base UUID; here the short ID is ffd0.
	 */
	public static String UUID_GET_MYSERVICE="0000ffd0-0000-1000-8000-00805f9b34fb";//广播使用的

	public static String NOTI_UUID ="0000ffd1-0000-1000-8000-00805f9b34fb";
	/**
	 * 00002902 is the standard Client Characteristic Configuration descriptor, which is written to
	 * switch on notifications for a characteristic; KEYFOB_NOTI2_UUID holds the same value.
	 */
	public static String NOTI_UUID2 ="00002902-0000-1000-8000-00805f9b34fb";
	public static String WRITE_UUID="0000ffd2-0000-1000-8000-00805f9b34fb";


	/**
	 * Unlike the other UUIDs, the OTA ones sit on a different 128-bit base, so they have no 16-bit
	 * short form.
	 */
	public static String UUID_OTD_SERVICE="f000ffc0-0451-4000-b000-000000000000";//广播使用的 OTA

	public static String WRITE_UUID_OTD_FFCONE="f000ffc1-0451-4000-b000-000000000000";
	public static String WRITE_UUID_OTD_FFCTWO="f000ffc2-0451-4000-b000-000000000000";
	/**
	 * 广播包中UUID
	 */
	public static String Query1_Control_UUID = "0000ffd6-0000-1000-8000-00805f9b34fb";
	/**
	 * Copies WRITE_UUID's value once, at class initialisation; because neither field is final,
	 * assigning WRITE_UUID later leaves this one unchanged.
	 */
	public static String Query4_Control_UUID = WRITE_UUID;
	public static String Query2_Control_UUID = "0000ffd7-0000-1000-8000-00805f9b34fb";//传输蓝牙钥匙服务和后台数据
	public static String Query3_Control_UUID = "0000ffd8-0000-1000-8000-00805f9b34fb";//传输验证OTA
	/**
	 * APP与智能钥匙
	 */
	public static String KEYFOB_SERV_UUID="0000fff0-0000-1000-8000-00805f9b34fb";//服务UUID 广播使用的
	/**
	 * 向钥匙服务器请求数据使用常量
	 */
	public static final String KEYLIST_KEYNUM="keylist_keynum";


	/**连接蓝牙的server地址*/

	public static final String Keybycloud_address = "https://www.lockcloud.example";
	/**
	 * 常用命令
	 */
	public static final byte preparation_keys=(byte)0x41;//申请钥匙的命令
	public static final byte preparation_keys2=(byte)0x42;//申请钥匙的命令
	public static final byte ban_preparation_keys=(byte)0x62;
	public static final byte dele_key=(byte)0x72;//删除钥匙的命令
	public static final byte close_door=(byte)0x52;//关门
	public static final byte open_door=(byte)0x51;//开门{00}  大钥匙
	public static final byte open_door_sharekey=(byte)0x53;
	public static final int RSSI_VALUE_LENGTH=30;//rssi的长度N个
	public static final int RSSI_VALUE_NUM =5;//列表取前N个
	public static final int RSSI_VALUE_OPENDOOR =5;//列表取前N个
	/**
	 * Besides its startup role, GeilPublicMethod.openDoorRSSI uses this -65 as the unlock
	 * threshold whenever its caller passes 0.
	 */
	public static final int RSSI_STATE=-65;//初始化的蓝牙的状态

	public static final long welcome_time=1500;
	public static final long unlock_time=10000;//开/关门的延迟时间

	public static final byte aptitude_open_door=(byte)0x81;//分享给别人钥匙的能力
	public static final byte set_key_state=(byte)0x71;//设置分享给别人钥匙的状态
	public static final String SAVE_USER = "btelock_saveUser";//用户信息

	/**
	 * GeilPrintlnLogInfo opens its preferences under this name. SAVE_APP further down has a
	 * different value, so the two spellings are not interchangeable.
	 */
	public static final String SAVE_app = "btelock_saveaboutapp";//app存储

	public static final String NEWPSD = "changpsd_newpsd";
	public static final String OLDPSD = "changpsd_oldpsd";
	public static final String SHARE_APKdownurl = "https://play.google.com/store/apps/details?id=com.geil.walnut";//分享APP的时候下载相关的

	public static final String OPENDOOR_RECORD="opendoor_record";//开锁记录
	/**
	 * The four operation codes 0 to 3 are distinct, so a caller can switch on them.
	 */
	public static final  int KEYNAMEUPDATE =1;//用于更新钥匙的名字
	public static final  int KEYSTAT =0;//用于设置钥匙的状态
	public static final  int KEY_DELETE =2;//用于删除钥匙
	public static final  int KEY_STATE_VALUE =3;//钥匙状态值
	public static final String UPDATE_SERVER_UPDATE_VERJSON = "http://203.0.113.10/software/update/walnut_version.txt"; //固件升级服务器
	/**
	 * The version file address above lies under this same update path.
	 */
	public static final String OTA_UPDATE_URL = "http://203.0.113.10/software/update"; //固件升级服务器
	public static final long WAITCLOUD_PERIOD=15000;
	//公共服务器
	public static final String CLOUD_GETCLOUDKEYMESSAGE = "getCloudKeyMessageDC";//获取密钥信息
	public static final String CLOUD_DESTROYSESSION = "destroySessionDC";//删除密钥回话信息
	public static final String CLOUD_LOGINSESSION = "loginSessionDC";//申请登入
	public static final String CLOUD_CREATESESSION = "createSessionDC";//创建密钥回话信息
	public static final String CLOUD_SENDDEVICEINFO = "sendDeviceInfoDC";//发送设备信息给服务器
	public static final String CLOUD_FORWARDMESSAGE = "forwardMessageDC";//转发消息
	public static final String CLOUD_PUSHMESSAGE = "pushMessageDC";

	public static final String SAVE_APP = "wlantapp";
	/**
	 * 小于该值才会常亮
	 */
	public static final int GSENSOR_SLEEP_TIME =60*1000;
	public static final byte update_key_name=(byte)0x73;//更新钥匙名字
	public static final byte identity_authentication=(byte)0x31;//身份验证
	public static final byte update_pwd=(byte)0x61;//设置锁的新密码
	public static final byte identity_authentication_admin=(byte)0x32;//管理员模式
	public static final byte change_encryption_key=(byte)0x63;//更换加密密钥
	public static final  byte change_system_model=(byte)0x64;//设置锁模式[目前就一种]

	public static final String SYSTEM_MODEL="systemmodel";//锁模式
	public static final String NOTALLOWPAIRKEYSTATE ="allowpairkeystate_no";
	///////////////////////
	//二维码一些常量

	public static final String TWODIMENSION_FIELD_PAIRKEY="pairKey";
	public static final String TWODIMENSION_FIELD_LOCKDATA="lockData";
	public static final String TWODIMENSION_FIELD_KEYTYPE="keyType";
	public static final String TWODIMENSION_FIELD_PERIPHERALNAME="peripheralName";
	///////////////////////
	public static final int KEY_LENGTH=8;
	public static final int SECURITY =8;
	/**
	 * 服务器时间戳长度4
	 */
	public static final int SERVIER_TIMESTAP=4;	
	public static final int OTPLENGTH=2;
	public static final int BASICINFOLENGTH=21;
	/**
	 * Key-fob counterparts of NOTI_UUID and WRITE_UUID, in the fff0 range instead of ffd0; read
	 * and write use separate short IDs, fff3 and fff2.
	 */
	public static String KEYFOB_NOTI_UUID = "0000fff1-0000-1000-8000-00805f9b34fb";//Notify服务UUID
	public static String KEYFOB_NOTI2_UUID = "00002902-0000-1000-8000-00805f9b34fb";//Notify服务UUID
	public static String KEYFOB_READ_UUID = "0000fff3-0000-1000-8000-00805f9b34fb";//读写UUID
	public static String KEYFOB_WRITE_UUID = "0000fff2-0000-1000-8000-00805f9b34fb";//读写UUID
    public static final byte UPDATE_SERVICE_ACTION=(byte)0x91;
  /**
   * 更新状态长度
   */
	public static final int UPDATE_STATE_LENGTH = 10;
}
