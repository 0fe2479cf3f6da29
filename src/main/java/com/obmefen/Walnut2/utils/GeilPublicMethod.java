/*
 * Stateless static helpers shared across the app: packing shorts and ints into byte arrays and
 * back in both big- and little-endian order, random nonces, seconds counted from 2000-01-01, a
 * trust manager that hands server checks to the platform default, and RSSI smoothing used to
 * decide whether to unlock. openDoorRSSI gets its signal figure from getUnlockDistance, and
 * arithmeticBTRSSI keeps a fixed-size window of readings. The only shared state is one
 * SecureRandom.
 */
package com.obmefen.Walnut2.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.obmefen.Walnut2.security.MD5;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 *	提供一些可重复利用类似工程化的内容
 */
public class GeilPublicMethod {
	
	public GeilPublicMethod(){
		
	}
	/**
	 * 方法:short 转 byte 2个
	 */
	public static byte[] shortByte(short i){ 
		// Big-endian: 0x1234 gives {0x12, 0x34}.
		byte[] b=new byte[2]; 
		b[0]=(byte)(i>>8); 
		b[1]=(byte)(i>>0); 
		return b; 
		} 
	
	
	public static byte[] shortByte_(short i){ 
		byte[] b=new byte[2]; 
		// Little-endian, the reverse of shortByte: 0x1234 gives {0x34, 0x12}.
		b[0]=(byte)(i&0xff); 
		b[1]=(byte)((i>>8)&0xff); 
		return b; 
		}
	
	
	public static short buildUint16(byte[] i){ 
	  // Reads the little-endian layout of shortByte_ back: {0x34, 0x12} gives 0x1234. The array
	  // needs at least two elements.
	  return (short) ((short) (i[1] << 8) + (i[0] & 0xFF));
	}
	
	
	public static short byteShrot(byte[] b){
		// Big-endian inverse of shortByte. & binds tighter than |, so only b[1] is masked; the
		// sign bits from b[0] are dropped by the short cast. {0x12, 0x34} gives 0x1234.
		return (short) (b[0]<<8 | b[1] & 0xff );
	}
	
	public static byte[] randomNonce(int length){
		// A length of 0 returns an empty array, and a negative length throws
		// NegativeArraySizeException.
		byte[] nonce=new byte[length];
		NONCE_RANDOM.nextBytes(nonce);
		return nonce;
	}

	/**
	 * Initialised when the class loads, so it is ready before any static method runs, even though
	 * it is declared below randomNonce.
	 */
	private static final SecureRandom NONCE_RANDOM=new SecureRandom();
	
	public static byte[] intToByte(int n){ 
        // Big-endian: 0x12345678 gives {0x12, 0x34, 0x56, 0x78}.
        byte[] b = new byte[4]; 
        b[3] = (byte) (n&0xff); 
        b[2] = (byte) (n>>8&0xff); 
        b[1] = (byte) (n>>16&0xff); 
        b[0] = (byte) (n>>24&0xff); 
        return b; 
    } 
	public static int fromByte(byte[] mem){
	            // Inverse of intToByte. Shifting mem[1] left 24 and then right 8 with >>> puts it
	            // in bits 16 to 23 with zero fill, which masks its sign; mem[0] needs no mask as
	            // the top byte.
	            int targets=(mem[3] & 0xff)  |  
	                    ((mem[2] << 8) & 0xff00)  
	                    | ((mem[1] << 24) >>> 8)  
	                    | (mem[0] << 24);  
	            return targets;  
	}
	
	
	
	public static long getTime(long servertime,boolean flag) {
		// Counts seconds from 2000-01-01 00:00:00 in the device's default time zone. With flag
		// set, servertime (in seconds) is subtracted, giving the gap between local time and that
		// value. If parsing fails, 0 is returned.
		String time="2000-01-01 00:00:00";
		long lasttime=0;
		SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			Date date = sdf.parse(time);
			if(flag){
				lasttime=(System.currentTimeMillis()-date.getTime())/1000-servertime;
			}else{
				lasttime=(System.currentTimeMillis()-date.getTime())/1000;
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return lasttime;
	}
	
	/**
	 * Checks server certificates through the platform's default X509 trust manager.
	 */
	public static class MyX509TrustManager implements X509TrustManager { 

	    // 系统默认的证书校验
	    private final X509TrustManager defaultTrustManager = findDefaultTrustManager();

	    /**
	     * Initialising with a null KeyStore loads the platform's default trust store. Returns the
	     * first X509TrustManager found, or null if there is none or setup throws.
	     */
	    private static X509TrustManager findDefaultTrustManager() {
	        try {
	            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
	            factory.init((KeyStore) null);
	            for (TrustManager manager : factory.getTrustManagers()) {
	                if (manager instanceof X509TrustManager) {
	                    return (X509TrustManager) manager;
	                }
	            }
	        } catch (GeneralSecurityException e) {
	            e.printStackTrace();
	        }
	        return null;
	    }
	      
	    @Override  
	    public void checkClientTrusted(X509Certificate[] chain, String authType)  
	            throws CertificateException {  
	        if (null != chain) {  
	            for (int k = 0; k < chain.length; k++) {  
	                X509Certificate cer = chain[k];  
	                print(cer);  
	            }  
	           
	        }  
	    }  
	  
	    @Override  
	    public void checkServerTrusted(X509Certificate[] chain, String authType)  
	            throws CertificateException {  
	        // 检查服务器端证书  
	        if (null != chain) {  
	            for (int k = 0; k < chain.length; k++) {  
	                X509Certificate cer = chain[k];  
	                print(cer);  
	            }  
	            // With a non-empty chain and an auth type, the default manager verifies the chain,
	            // and its CertificateException ends the handshake.
	            if (chain.length > 0 && authType != null && authType.length() > 0) {
	                // With no default manager found, the chain is rejected instead of being
	                // checked.
	                if (defaultTrustManager == null) {
	                    throw new CertificateException("No default trust manager");
	                }
	                defaultTrustManager.checkServerTrusted(chain, authType);
	            }
	        }  
	    }  
	  
	private void print(X509Certificate cer) {  
	      
	}

	  @Override
	  public X509Certificate[] getAcceptedIssuers() {  
	        // Falls back to an empty array when no default manager exists.
	        if (defaultTrustManager != null) {
	            return defaultTrustManager.getAcceptedIssuers();
	        }
	        X509Certificate[] x509Certificates = new X509Certificate[0];  
	        return x509Certificates;  
	    }  
	}
	
	
	/**
	 * Little-endian, the opposite order of intToByte: 0x12345678 gives {0x78, 0x56, 0x34, 0x12}.
	 */
	public static byte[] intToBytes2(int n){
		byte[] b = new byte[4];
		    for (int i = 0; i < 4; i++) {
		     // 注意i*8,决定是求高位还是低位
		     b[i] = (byte) (n >> (i * 8));
		    }
		    return b;
		   }
	
  public  static int byteToInt2(byte[] b) {
	  // Big-endian read like fromByte; b[0] can stay unmasked because it fills the top byte.
	  return (b[0] << 24) + ((b[1] & 0xFF) << 16) + ((b[2] & 0xFF) << 8) + (b[3] & 0xFF);
   }
  
  
  public static int sumBytes(byte[] b){
	  // Adds the bytes as signed values: {0x7f, (byte)0x80} gives 127 + -128 = -1. An empty array
	  // gives 0.
	  int j=0;
	  for(int i=0;i<b.length;i++){
		  j+=b[i];
	  }
	  System.out.println("vaules:"+j);
	  return j;
  }
  

  public static long byte2Int( byte[] b) {       
      // Little-endian and unsigned, for any length: {0x78, 0x56, 0x34, 0x12} gives 0x12345678.
      // Past 8 bytes, Java takes long shift distances mod 64, so byte 8 lands back in bits 0 to 7.
      long intValue = 0;   
      for (int i = 0; i < b.length; i++) { 
         intValue += ((long)(b[i]&0xFF)) << (8 * i); 
      }        
      return intValue; 
  } 
  
	public static List<Integer> arithmeticBTRSSI(List<Integer> list,int newvalue,int count,List<Integer> intlist){
		// Keeps list as a window of fixed size, since each new reading is added and the oldest
		// removed, then appends the window's average to intlist. Both lists are changed in place.
		// A null or empty list returns null and appends nothing.
		if(list==null||list.size()==0){

		    return null;
        }
		if(intlist==null){
			intlist=new ArrayList<Integer>();
		}
		// A reading of 0 counts as no reading: the window is not shifted, but its average is still
		// appended.
		if(newvalue!=0){
			list.add(newvalue);
			list.remove(0);
		}
		int max=0;
		for(int m=0;m<list.size();m++){
			max+=list.get(m);
		}
		// Integer division rounds toward zero: {-70, -65, -61} sums to -196, and -196 / 3 = -65.
		intlist.add(max/list.size());
		return intlist;
	}

	/**
	 * 处理rssi的问题
	 * @param list 处理rssi的对象
	 * @param vlaue rssi的值
	 * @return 是否渴望能开门
	 */
	public static boolean openDoorRSSI(List<Integer> list,int vlaue,int valuemax,int valuemix){
		 // Returns true when the opening-mode figure from getUnlockDistance is at least the
		 // threshold. For example, readings averaging -62 against -65 open. A null list logs an
		 // error and returns false.
		 boolean openflag=false;
		 if(list==null) {
             Log.e("GeilPublicMethod","list is null for GeilPublicMethod.");
         }else {
			 int rssi = vlaue;
             // 0 means no threshold was given, so RSSI_STATE (-65) is used instead.
             if (vlaue==0)  {
                 rssi = GeilConstant.RSSI_STATE;
             }
             int juli=getUnlockDistance(null,list,true,valuemax,valuemix);
             if(juli>=rssi){
                 openflag=true;
             }else{
                 openflag=false;
             }
             System.out.println("计算出来的rssi:"+juli);
         }
		return openflag;
	}

	/**
	 *
	 * @param data 需要计算的数组
	 * @param datalist 需要计算的集合
	 * @param oropen 判断是开门还是关门true为开门
	 */
	public static int getUnlockDistance(int[] data, List<Integer> datalist,boolean oropen,int valuemax, int valuemix){
		  // data is used only when datalist is null; if both are null, datalist.size() throws
		  // NullPointerException. Values are first put in a HashSet, so repeats count once: {-60,
		  // -60, -70} becomes {-60, -70}.
		  int rssi=0;
		  Set<Integer> datalist_es=new HashSet<Integer>();
		if(data!=null&&datalist==null){
			for(int m=0;m<data.length;m++) {
				datalist_es.add(data[m]);
			}
		}else {
			for(int m=0;m<datalist.size();m++) {
				datalist_es.add(datalist.get(m));
			}
		}
		  int[] opendoor=new int[datalist_es.size()];
		  int count=0;
		  for (Iterator<Integer> it = datalist_es.iterator(); it.hasNext();) {   
	        	opendoor[count]=(int)it.next();   
	        	count++;   
	        }
		  // 从大到小排序
		  for(int m=0;m<opendoor.length-1;m++){
			  for(int l=0;l<opendoor.length-1;l++){
				 if(opendoor[l]<opendoor[l+1]){
					 int val=opendoor[l];
					 opendoor[l]=opendoor[l+1];
					 opendoor[l+1]=val;
				 }
			  }
		  }
		  int vmaxrssi=0;
		// With four or more distinct values, the strongest and weakest are dropped: {-55, -60,
		// -62, -70} averages -60 and -62 to give -61.
		if(opendoor.length>0&&opendoor.length>3){
			// 去掉最大值和最小值后取平均
			for(int m=0;m<opendoor.length-2;m++){
		    	rssi+=opendoor[m+1];
		    }
		    if(oropen){
		    	vmaxrssi=rssi/(opendoor.length-2);
			}else{
				// Closing mode lowers the figure by 5.
				vmaxrssi=rssi/(opendoor.length-2)-5;
			}
		}else {
			// With one to three values, all are averaged. An empty input divides by zero and
			// throws ArithmeticException.
			for(int m=0;m<opendoor.length;m++){
		    	rssi+=opendoor[m];
		    }
		    if(oropen){
		    	vmaxrssi=rssi/(opendoor.length);
			}else{
				vmaxrssi=rssi/(opendoor.length)-5;
			}
		}

		return vmaxrssi;
	}
	
	
	
	
	/**
	 * 获取手机imei
	 */
	public static String getIMEI(Context cx){
		TelephonyManager teles = (TelephonyManager)cx.getSystemService(Context.TELEPHONY_SERVICE);   
		// getDeviceId needs the READ_PHONE_STATE permission and can return null.
		String imei = teles.getDeviceId();
		return imei;
	}
	public static boolean convertTime(String time_str){
		// Returns true when time_str, parsed in the device's default time zone, is at least seven
		// days (604800000 ms) before now. A null or unparsable string gives false.
		boolean timevalue=false;
		long time = 0;
		long differentvalue=7*24*60*60*1000L;//相差7天[开锁记录]

        SimpleDateFormat simple=null;
		simple = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date=null;

		long newtime=0;

		try {

			if(time_str!=null){
				date = simple.parse(time_str);
                if(date==null){
                    return timevalue;
                }
				time=date.getTime();
				newtime=System.currentTimeMillis();

				Log.e("GeilPublicMethod","time:"+time+"  newtime:"+newtime+"  differentvalue:"+differentvalue+"  newtime - time:"+(newtime - time));
				// A time exactly seven days old meets the >= test and returns true.
				if(newtime-differentvalue>=time){
					timevalue=true;
				}else{
					timevalue=false;
				}
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return timevalue;
	}
	
	
	 /**
	  * rssi 0 cannot be used and gives -1. Otherwise ratio = rssi / txPower. Below 1 the result is
	  * ratio^10; at or above 1 it uses the power curve. For example, txPower -59 and rssi -59 give
	  * ratio 1, so 0.89976 + 0.111 = 1.01076.
	  */
	 public static double calculateAccuracy(int txPower, double rssi) {     
         if(rssi==0){    
                return -1.0; // if we cannot determine accuracy, return -1.     
              }    
         
            double ratio = rssi*1.0/txPower;  
            if (ratio < 1.0) {  
              return Math.pow(ratio,10);  
             }  
           else {  
              double accuracy =  (0.89976)*Math.pow(ratio,7.7095) + 0.111;      
               return accuracy;    
            }   
    } 
	 
	 /**
	  * 判断APP当前是否在前台
	  */
	 
	 public static boolean isAppOnForeground(Context context) {       
	     // Returns a list of application processes that are running on the device
	     ActivityManager activityManager = (ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);                              
	     String packageName = context.getApplicationContext().getPackageName();      
	   
	     List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();          
	   
	     // getRunningAppProcesses can return null, which is taken to mean not in the foreground.
	     if (appProcesses == null)                           
	         return false;                                   
	     
	     for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {                                            
	   
	         // Only the process whose name equals the package name counts, so separate processes
	         // with suffixed names never match.
	         if (appProcess.processName.equals(packageName)                                               
	                 && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {               
	             return true;                                                                             
	         }                                                                                            
	     }                                                                                                
	     return false;            
	 }    
	 
	
}
