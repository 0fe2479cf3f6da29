/*
 * Runs as a started Android service that acts as a BLE central for a keyfob. It scans, connects to
 * the first advertiser whose service UUID list is exactly one fixed UUID, and drives a short
 * encrypted exchange over the fff0 service. The steps run through callbacks in a fixed order:
 * connecting starts service discovery, discovery enables notifications by writing the
 * configuration descriptor, that write triggers a read of fff3, and the read yields the session
 * key and sends an encrypted query. The TOD field records which step was last sent, and both the
 * read and notification callbacks branch on it. Replies arriving as notifications become
 * "central.crt" broadcasts carrying a msg code, and an incoming pairing broadcast writes key data
 * once a service is known.
 */
package com.obmefen.Walnut2.service;

import android.app.Service;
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
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;

import com.obmefen.Walnut2.model.LocalKeyModel;
import com.obmefen.Walnut2.security.AESCCMEncryptDecrypt;
import com.obmefen.Walnut2.setting.GeilBlueToothLockKey;
import com.obmefen.Walnut2.utils.AESUtil;
import com.obmefen.Walnut2.utils.CommonUtil;
import com.obmefen.Walnut2.utils.GeilConstant;
import com.obmefen.Walnut2.utils.LogUtil;

import java.util.List;
import java.util.UUID;

//Central模式 BLE服务，查询Keyfob状态及写入配对信息
public class BleCentralKeyfobService extends Service {

//  服务UUID  
  public static final String KEYFOB_SERV_UUID = "0000fff0-0000-1000-8000-00805f9b34fb";
//  读通知UUID
  public static final String KEYFOB_NOTI_UUID = "0000fff1-0000-1000-8000-00805f9b34fb";
  /**
   * Standard Client Characteristic Configuration descriptor (0x2902);
   * setCharacteristicNotification writes ENABLE_NOTIFICATION_VALUE to it so the peripheral
   * actually sends notifications.
   */
  public static final String KEYFOB_NOTI2_UUID = "00002902-0000-1000-8000-00805f9b34fb";
//  写UUID
  public static final String KEYFOB_WRITE_UUID = "0000fff2-0000-1000-8000-00805f9b34fb";
//  读UUID
  public static final String KEYFOB_READ_UUID = "0000fff3-0000-1000-8000-00805f9b34fb";

  /** 控制广播 */
  public static final String ACTION_BLECENTRAL = "com.geil.btslock.broadcast.ble.central";
  
  /**
   * Session key obtained by decrypting the first fff3 read (TOD 0); it is the key for every later
   * AES-CCM encrypt and decrypt, and it stays null until that read completes.
   */
  private byte data_readback[]=null;
  /**
   * Created in onCreate so that it already exists when the first read callback decrypts with it.
   */
  private AESCCMEncryptDecrypt aesccmdecrypt=null;
  
  /**
   * Scratch bundle, rebuilt for each outgoing result broadcast.
   */
  private Bundle bundle = null;

  @Override
  public void onCreate()
  {
    super.onCreate();
    
    aesccmdecrypt =new AESCCMEncryptDecrypt();
    
    LogUtil.print("BleCentralKeyfobService onCreate");
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
	  
	  LogUtil.print("BleCentralKeyfobService onStartcommand");
	  
	//注册广播
    registerReceiver(mBroadcastReceiver, makeGattUpdateIntentFilter(), GeilConstant.BROADCAST_PERMISSION, null);
    
    // A new scan starts on every start command; the ScanCallback filters the results, not the
    // scanner.
    startScanning();
    
    return super.onStartCommand(intent, flags, startId);
  }
  
  @Override 
  public void onDestroy()
  {
    super.onDestroy();
    
    // unregisterReceiver throws IllegalArgumentException for a receiver that is not registered,
    // for example when onStartCommand never ran, so the failure is swallowed.
    try
    {
      unregisterReceiver(mBroadcastReceiver);
    }
    catch(Exception e)
    { }
    
    mBroadcastReceiver=null;
    
    // Scanning stops before the GATT client is released, so no late scan result can reconnect
    // after teardown.
    stopScanning();
    disconnectDevice();

    LogUtil.print("BleCentralKeyfobService onDestroy");
  }
  
  @Override
  public IBinder onBind(Intent intent)
  {
    // Binding is not supported; the service is controlled only through the broadcasts in
    // makeGattUpdateIntentFilter.
    return null;
  }
   
  /**
   * Step marker: 0 means connected and waiting for the session-key read, 1 means the encrypted
   * query was written, 2 means pairing data was written. connectDevice resets it to 0, and the
   * connection, read and notification callbacks switch on it.
   */
  private int TOD=0;
  
  private BluetoothManager    mBluetoothManager =null;
  private BluetoothAdapter    mBluetoothAdapter =null;
  private BluetoothLeScanner  mBluetoothLeScanner =null;
  private BluetoothGatt       mBluetoothGatt  =null;
  /**
   * Holds the remote fff0 service set by onServicesDiscovered; both write paths do nothing until
   * it is non-null.
   */
  private BluetoothGattService mGattServer = null;
  private BluetoothGattCharacteristic mWriteBluetoothGattCharacteristic = null;
  private BluetoothGattCharacteristic mQ1BluetoothGattCharacteristic = null;

  private Intent bIntent = null;
  
  //广播接收器
  private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() 
  {
    @Override
    public void onReceive(Context context, Intent intent) 
    {
      final String action = intent.getAction();
      if (ACTION_BLECENTRAL.equals(action))
      {
        // When the extra is missing the default 0 is used, so a bare control broadcast starts
        // scanning.
        byte msg = intent.getByteExtra("msg", (byte)0);
        LogUtil.Byte(msg);
        // Only 0 (start) and 1 (stop) act; any other byte is ignored.
        switch(msg)
        {
          //开始扫描
          case 0:
          {
            startScanning();
            break;
          }
          //停止扫描
          case 1:
          {
            stopScanning();
            break;
          }
          default:
          {
            break;
          }
        }
      }
      //接收写钥匙广播
      if ("com.geil.btslock.broadcast.parikey.ok".equals(action)) 
      {   
        // The key model supplies keyId, lock data, personal data, personal key and peripheral name
        // for the pairing frame.
        LocalKeyModel mLocalKeyModel = (LocalKeyModel)intent.getExtras().getSerializable("key");
        
        if ( mGattServer != null ) 
        {
          mWriteBluetoothGattCharacteristic = 
              mGattServer.getCharacteristic(UUID.fromString(KEYFOB_WRITE_UUID));
          if (mWriteBluetoothGattCharacteristic !=null) {
            LogUtil.print("...");
//        add ccm
            byte[] ccm_aad = new byte[2];
            byte[] ccm_nonce = CommonUtil.fetchRandomBytes(13);
            byte[] write_data = new byte[68];
//            aad
            assert mLocalKeyModel != null;
            // The byte cast keeps only the low 8 bits of keyId, for example 300 becomes 44.
            ccm_aad[0]=(byte) mLocalKeyModel.getKeyId();
            ccm_aad[1]=(byte)68;
            System.arraycopy(ccm_aad, 0, write_data, 0, ccm_aad.length);
//           nonce
            assert ccm_nonce != null;
            System.arraycopy(ccm_nonce, 0, write_data, 2, ccm_nonce.length);
//            payload
            write_data[23]=64;
            write_data[24]=1;
            write_data[25]=(byte) mLocalKeyModel.getKeyId();
            // Copies length() bytes of the string starting at offset 26; a two-character value
            // exactly fills the slot before personal data at 28.
            System.arraycopy(mLocalKeyModel.getLockData().getBytes(), 0, write_data, 26,
                    mLocalKeyModel.getLockData().length());
            System.arraycopy(mLocalKeyModel.getPersonalData(), 0, write_data, 28,
                    mLocalKeyModel.getPersonalData().length);
            System.arraycopy(mLocalKeyModel.getPersonalKey(), 0, write_data, 30,
                    mLocalKeyModel.getPersonalKey().length);
            System.arraycopy(mLocalKeyModel.getPeripheralName().getBytes(), 0, write_data, 46,
                    mLocalKeyModel.getPeripheralName().length());
            // The lock device address converted by CommonUtil.getMacMsg; exactly 6 bytes are
            // taken, filling the frame to its last index, 67.
            System.arraycopy(CommonUtil.getMacMsg(
                    GeilBlueToothLockKey.localKey.getDeviceAddress()), 0, write_data, 62, 6);

            LogUtil.print("写keyfob");
            LogUtil.ByteToHex(CommonUtil.getMacMsg(GeilBlueToothLockKey.localKey.getDeviceAddress()));

            // Encrypted with the session key from the TOD 0 read, so the peripheral can decrypt it
            // only after that read has happened on this connection.
            byte[] eData = AESUtil.AES_CCM_Encrypt_Decrypt(write_data, data_readback,true);
            mWriteBluetoothGattCharacteristic.setValue(eData);
            Write(mWriteBluetoothGattCharacteristic);
            // From here on, notifications are parsed as pairing results (case 2) instead of query
            // results.
            TOD=2;
          }
        }
        else
         {
            LogUtil.print("mGattServer is  null"); 
         }
      }
    }
  };
  
  // 创建广播过滤器
  private IntentFilter makeGattUpdateIntentFilter()
  {
    final IntentFilter 
             intentFilRet = new IntentFilter();
    intentFilRet.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
    intentFilRet.addAction(ACTION_BLECENTRAL);
    //接收密钥写入的消息
    intentFilRet.addAction("com.geil.btslock.broadcast.parikey.ok");
    return intentFilRet;
  }
  
  //BLE扫描
  private void startScanning()
  {
    // Initializes Bluetooth adapter.
    mBluetoothManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
    mBluetoothAdapter = mBluetoothManager.getAdapter();
    mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();    
    if (mBluetoothLeScanner != null) {
      mBluetoothLeScanner.startScan(mScanCallback);
    }
  }
  
  private void stopScanning()
  {
    // Stopping is skipped when the adapter is off or no scanner was ever obtained.
    if(mBluetoothLeScanner!=null && mBluetoothAdapter.isEnabled()){
      mBluetoothLeScanner.stopScan(mScanCallback);
    }
  }
  
 private ScanCallback mScanCallback = new ScanCallback() {
    @Override
    public void onScanResult(int callbackType, ScanResult result) {
      super.onScanResult(callbackType, result);
      LogUtil.print("callbackType= "+ callbackType + "result=" + result);
      
      BluetoothDevice mBluetoothDevice = result.getDevice();
      ScanRecord record = result.getScanRecord();
      assert record != null;
      LogUtil.print("Record service UUIDs: "+ record.getServiceUuids());
      if(record.getServiceUuids()!=null)
      {
      LogUtil.print("Record service UUIDs: "+ record.getServiceUuids().toString());
      // Compares the string form of the whole UUID list, so only an advertisement listing exactly
      // this one UUID matches; "[uuid, other]" would fail.
      if("[626f6679-654b-7475-6e6c-61574c496547]".equals(record.getServiceUuids().toString()))
      {
        LogUtil.print("扫描到了“Fob”，设备。");
        // Scanning stops first so that repeated results for the same fob do not trigger more
        // connectDevice calls.
        stopScanning();
        connectDevice(mBluetoothDevice);
      }
      }
    }
    @Override
    public void onBatchScanResults(List<ScanResult> results) {
      super.onBatchScanResults(results);
      LogUtil.print("results=" + results);
    }
    @Override
    public void onScanFailed(int errorCode) {
      super.onScanFailed(errorCode);
      LogUtil.print("errorCode=" + errorCode);
    }
 };
  
 //连接
 public BluetoothGatt connectDevice(BluetoothDevice device)
 {
   try
   {
     // Any earlier client is closed before reconnecting, so only one GATT connection is held at a
     // time.
     if (mBluetoothGatt != null)
     {
       mBluetoothGatt.close();
       mBluetoothGatt = null;
     }
     // Resetting to 0 makes the STATE_CONNECTED callback start service discovery.
     TOD=0;
     // autoConnect false requests a direct connection attempt; the results arrive in
     // mGattCallback.
     mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
   }
   catch (IllegalArgumentException e)
   {
     LogUtil.print("mGattCallback is null.");
   }
   if (mBluetoothGatt == null)
   {
     LogUtil.print("connectGatt failed.");
   }
   // Null when connectGatt threw or returned null; callers must check.
   return mBluetoothGatt;
  }
 
 //断开连接
 public void disconnectDevice()
 {
   if (mBluetoothGatt!= null)
   {
     mBluetoothGatt.disconnect();
     mBluetoothGatt.close();
     mBluetoothGatt = null;
   }
  }
 
 //获取服务
 public BluetoothGattService getMyBluetoothGattService()
 {
   // This local shadows the field. The result is null when there is no GATT client (the exception
   // is caught) or when the peer lacks fff0.
   BluetoothGattService mGattServer = null;
     try
     {
       mGattServer=mBluetoothGatt.getService(UUID.fromString(KEYFOB_SERV_UUID));
     }
     catch (Exception e)
     { }
   return mGattServer;
  }
  
 // 使能 Notification.
 private void setCharacteristicNotification(BluetoothGattCharacteristic characteristic,
                                            boolean enabled) {
   if (mBluetoothAdapter == null || mBluetoothGatt == null) {
       LogUtil.print("BluetoothAdapter not initialized");
       return;
   }
   try
   {
     // This only routes notifications to onCharacteristicChanged on the local side; the descriptor
     // write below is what enables them on the peer, and its completion continues the sequence in
     // onDescriptorWrite.
     mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
     // 特殊报文，不加没有反应
     BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(KEYFOB_NOTI2_UUID));
     descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
     mBluetoothGatt.writeDescriptor(descriptor);
   }
   catch (Exception e){
     LogUtil.print("error");
   }
 }

 /**
  * The value arrives asynchronously in onCharacteristicRead, which branches on TOD.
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
  * Expects mBluetoothGatt to be connected; completion is reported to onCharacteristicWrite, which
  * only logs.
  */
 public void Write(BluetoothGattCharacteristic writeChar) {
  if(writeChar != null) {
      LogUtil.print("Write...");
      mBluetoothGatt.writeCharacteristic(writeChar);
  }
  }

// BLE事件
  private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() 
  {
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
      super.onConnectionStateChange(gatt, status, newState);
      LogUtil.print("gatt=" + gatt +"status=" + status + "newState=" + newState);
      
      switch (newState) 
      {
        case BluetoothProfile.STATE_CONNECTED:
        {
          LogUtil.print("STATE_CONNECTED");
          // Only TOD 0, which connectDevice sets, starts discovery, so each fresh connection runs
          // the full sequence.
          switch(TOD)
          {
//             连接后查询服务
             case 0:{mBluetoothGatt.discoverServices();break;}
             default:{break;}
          }
          break;
        }
        case BluetoothProfile.STATE_DISCONNECTED: 
        {
          LogUtil.print("STATE_DISCONNECTED");
          // At TOD 1 the disconnect is only logged; nothing here starts a new scan.
          switch(TOD)
          {
             case 1:{LogUtil.print("重新开始 扫描。。。");break;}
             default:{break;}
          }
          break;
        }
        default: 
        {
          break;
        }
      }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);
        LogUtil.print("gatt=" + gatt +"status=" + status);
        if (status == BluetoothGatt.GATT_SUCCESS) 
        {
           // Stored in the field so that the receiver's pairing write and the descriptor callbacks
           // can look up characteristics later.
           mGattServer = getMyBluetoothGattService();
           if ((mGattServer != null)&&(mGattServer.getCharacteristics() != null)) 
           {
             //Mark: 在此处写入要Enable的 Notification UUID
             setCharacteristicNotification(
                 mGattServer.getCharacteristic(UUID.fromString(KEYFOB_NOTI_UUID)),true);               
           }
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt,
                                     BluetoothGattCharacteristic characteristic,
                                     int status) {
          super.onCharacteristicRead(gatt, characteristic, status);
          LogUtil.print("gatt=" + gatt +"characteristic=" + characteristic 
                        + "status=" + status);
          LogUtil.print(characteristic.getUuid()+"");

          // 0 is GATT_SUCCESS; failed reads are only logged and TOD stays unchanged.
          if(status == 0)
          {
            switch(TOD)
            {
              case 0:  
              {
                LogUtil.ByteToHex(characteristic.getValue());
                //初始密钥解密会话数据
                data_readback=aesccmdecrypt.decryptFinish(characteristic.getValue(),
                        new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});

                if ( mGattServer != null ) {
                  mWriteBluetoothGattCharacteristic = 
                      mGattServer.getCharacteristic(UUID.fromString(KEYFOB_WRITE_UUID));
                  if (mWriteBluetoothGattCharacteristic !=null) 
                    {
                      LogUtil.print("...");
//                    add ccm
                      byte[] ccm_aad = new byte[2];
                      byte[] ccm_nonce = CommonUtil.fetchRandomBytes(13);
                      // 30-byte query frame: [0] keyId, [1] 48, [2..14] 13-byte nonce, [15..22]
                      // zero, [23] 116, [24..29] 6-byte MAC of the lock device address.
                      byte[] write_data = new byte[30];
//            aad
                      ccm_aad[0]=(byte)GeilBlueToothLockKey.localKey.getKeyId();
                      ccm_aad[1]=(byte)48;
                      System.arraycopy(ccm_aad, 0, write_data, 0, ccm_aad.length);
//            nonce
                      assert ccm_nonce != null;
                      System.arraycopy(ccm_nonce, 0, write_data, 2, ccm_nonce.length);
//            payload
                      write_data[23]=116;
                      LogUtil.ByteToHex(GeilBlueToothLockKey.localKey.getDeviceAddress());
                      LogUtil.ByteToHex(CommonUtil.getMacMsg(GeilBlueToothLockKey.localKey.getDeviceAddress()));
                      System.arraycopy(CommonUtil.getMacMsg(GeilBlueToothLockKey.localKey.getDeviceAddress()), 0, write_data, 24, 6);
                      LogUtil.print("查询kefob");
                      LogUtil.ByteToHex(CommonUtil.getMacMsg(GeilBlueToothLockKey.localKey.getDeviceAddress()));
                      LogUtil.ByteToHex(write_data);
                      byte[] eData = AESUtil.AES_CCM_Encrypt_Decrypt(write_data,data_readback,true);
                      mWriteBluetoothGattCharacteristic.setValue(eData);
                      Write(mWriteBluetoothGattCharacteristic);

                      // The next notification is parsed as a query result, and any further read
                      // lands in case 1.
                      TOD=1;
                    }
                }
                else
                {
                    LogUtil.print("mGattServer is  null");
                }
                break;
              }
              case 1:
              {
                LogUtil.ByteToHex(characteristic.getValue());
                // Later reads are decrypted with the session key and only logged.
                byte[] data2 = aesccmdecrypt.decryptFinish(characteristic.getValue(), data_readback);
                LogUtil.ByteToHex(data2);
                break;
              }
              case 2:
              { 
		            LogUtil.print("");
                break;
              }
              default:{break;}
            }
          }
          else
          {
            LogUtil.print("onCharacteristicRead,status:" + status);
          }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt,
                                      BluetoothGattCharacteristic characteristic,
                                      int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        LogUtil.print("gatt=" + gatt +"characteristic=" + characteristic + "status=" + status);
        // The written value is logged only when it is non-null and non-empty.
        if(characteristic.getValue() != null)
        {
          if(characteristic.getValue().length > 0)
          {   
            LogUtil.print(characteristic.getUuid()+"");
            LogUtil.ByteToHex(characteristic.getValue());
          }
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt,
                                        BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);
        LogUtil.print("gatt=" + gatt +"characteristic=" + characteristic);
        LogUtil.print(characteristic.getUuid()+"");
        LogUtil.ByteToHex(characteristic.getValue());
        
        if(characteristic.getValue()!=null)
        {
        byte[] data = characteristic.getValue();
        
          // The notification value is not decrypted; its raw first byte is taken as the status
          // code.
          switch(TOD)
          {
             //查询结果
             case 1:  
             {
                // Query step: 0x89 broadcasts msg 1 together with the whole notification under
                // "BSP", 0x8A broadcasts msg 0, and every other code is only logged.
                switch(data[0])
                {
                  case (byte)0x84://满了
                  {
                    LogUtil.print("full");
                    break;
                  }
                  case (byte)0x89://存在
                  {
                    LogUtil.print("exist");
                    bIntent = new Intent("com.geil.btslock.broadcast.ble.central.crt");
                    bundle = new Bundle(); 
                    bundle.putByte("msg", (byte)1);
                    // A byte array is Serializable, so the raw notification bytes travel unchanged
                    // in the bundle.
                    bundle.putSerializable("BSP",data);
                    bIntent.putExtras(bundle);
                    sendBroadcast(bIntent);
                    break;
                  }
                  case (byte)0x8A://不在
                  { 
                    LogUtil.print("not exist");
                    bIntent = new Intent("com.geil.btslock.broadcast.ble.central.crt");
                    bundle = new Bundle(); 
                    bundle.putByte("msg", (byte)0);
                    bIntent.putExtras(bundle);
                    sendBroadcast(bIntent);
                    break;
                  }
                  case 0x00://正常
                  {
                    LogUtil.print("normal");
                    break;
                  }
                  case 0x20://配对中
                  {
                    LogUtil.print("pairing");
                    break;
                  }
                  case 0x21://配对成功
                  {
                      LogUtil.print("pairing ok");
                      break;
                  }
                  default:{break;}
                }
                 break;
             }
             //写入配对信息后的结果
             case 2:
             {
                // Pairing step: 0x20 broadcasts msg 2 and 0x21 broadcasts msg 3; 0x84, 0x89, 0x00
                // and other codes are only logged.
                switch(data[0])
                {
                  case (byte)0x84://满了
                  {
                    LogUtil.print("full");
                    break;
                  }
                  case (byte)0x89://存在
                  {
                    LogUtil.print("exist");
                    break;
                  }
                  case 0x00://正常
                  {
                    LogUtil.print("normal");
                    break;
                  }
                  case 0x20://配对中
                  {
                    LogUtil.print("pairing");
                    bIntent = new Intent("com.geil.btslock.broadcast.ble.central.crt");
                    bundle = new Bundle(); 
                    bundle.putByte("msg", (byte)2);
                    bIntent.putExtras(bundle);
                    sendBroadcast(bIntent);
                    break;
                  }
                  case 0x21://配对成功
                  {
                    LogUtil.print("pairing ok");
                    bIntent = new Intent("com.geil.btslock.broadcast.ble.central.crt");
                    bundle = new Bundle(); 
                    bundle.putByte("msg", (byte)3);
                    bIntent.putExtras(bundle);
                    sendBroadcast(bIntent);
                    break;
                  }
                  default:{break;}
                }
                 break;
             }
             default:{break;}
          }
        }
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                                 int status) {
        super.onDescriptorRead(gatt, descriptor, status);
        LogUtil.print("gatt=" + gatt +"descriptor=" + descriptor + "status=" + status);
        LogUtil.ByteToHex(descriptor.getValue());
        // On success this reads the characteristic named by GeilConstant.KEYFOB_READ_UUID,
        // mirroring what onDescriptorWrite does.
        if (status == BluetoothGatt.GATT_SUCCESS)
        {
          if (mGattServer != null)
          {
            mQ1BluetoothGattCharacteristic= 
                mGattServer.getCharacteristic(UUID.fromString(GeilConstant.KEYFOB_READ_UUID)); 
            if (mQ1BluetoothGattCharacteristic != null) 
            {
            	readCharacteristic(mQ1BluetoothGattCharacteristic);
            }
            else
            {
              LogUtil.print("BleControlkeyfob:mQ1BluetoothGattCharacteristic is null");
            }
          }
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                                  int status) {
        super.onDescriptorWrite(gatt, descriptor, status);
        LogUtil.print("gatt=" + gatt +"descriptor=" + descriptor + "status=" + status);
        // Success here means the 0x2902 write was accepted, so notifications are on; the fff3 read
        // that follows drives the TOD 0 step in onCharacteristicRead.
        if (status == BluetoothGatt.GATT_SUCCESS)
        {
          LogUtil.print("noti_success");
          if (mGattServer != null)
          {
             mQ1BluetoothGattCharacteristic= 
                 mGattServer.getCharacteristic(UUID.fromString(KEYFOB_READ_UUID)); 
             if (mQ1BluetoothGattCharacteristic != null) 
             {
               readCharacteristic(mQ1BluetoothGattCharacteristic);
             }
             else
             {
               LogUtil.print("BleControlkeyfob:mQ1BluetoothGattCharacteristic is null");
             }
          }
        }
    }

    // This and the remaining callbacks only log their arguments and do not change TOD or any other
    // state.
    @Override
    public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        super.onReliableWriteCompleted(gatt, status);
        LogUtil.print("gatt=" + gatt +"status=" + status);        
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        super.onReadRemoteRssi(gatt, rssi, status);
        LogUtil.print("gatt=" + gatt +"rssi=" + rssi + "status=" + status);
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        super.onMtuChanged(gatt, mtu, status);
        LogUtil.print("gatt=" + gatt +"mtu=" + mtu + "status=" + status);
    }

  };
}
