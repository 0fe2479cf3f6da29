/*
 * Wraps the app-level SharedPreferences file named by the caller, holding the first-run flag,
 * phone IMEI, app version code, log-printing switch, a current id and a battery level. One Editor
 * made in the constructor serves every setter, and each setter commits immediately. Getters return
 * fixed defaults for keys never written, and both log-switch methods always report the value they
 * handle through setPrintSystemInfo_Alway.
 */
package com.obmefen.Walnut2.database;

import android.content.Context;
import android.content.SharedPreferences;

import com.obmefen.Walnut2.utils.GeilPrintlnLogInfo;

public class SharePreferenceUtilforapp {
	private SharedPreferences.Editor editor;
	private SharedPreferences sp;

	public SharePreferenceUtilforapp(Context context, String filename) {
		// Mode 0 is Context.MODE_PRIVATE, and the single Editor is reused by every setter.
		sp = context.getSharedPreferences(filename, 0);
		editor = sp.edit();
	}


	// 第一次进入程序
	public void setIsFirst(boolean isFirst) {
		editor.putBoolean("isFirst", isFirst);
		editor.commit();
	}

	public boolean getisFirst() {
		// Defaults to true, so the app counts as first run until false is stored.
		return this.sp.getBoolean("isFirst", true);
	}
	
	

	// 获取手机IMEI号
    public String getIMEI() {
        return this.sp.getString("imei", null);
	}

	// 保存手机IMEI号
    public void setIMEI(String IMEI) {
		editor.putString("imei", IMEI);
		editor.commit();
	}

	
	// 保存当前手机软件版本号
	public void SetVersionCode(int versionCode) {
		editor.putInt("Walnut_versioncode", versionCode);
		editor.commit();
	}

	// 获取当前手机软件版本号
	public int getVersionCode() {
		// Defaults to 1 when no version code has been saved.
		return this.sp.getInt("Walnut_versioncode", 1);
	}
	
	
	
	/**
	 * 设置打印开关
	 * @param printlnflag
	 */
	public void setPrintLogInfo(boolean printlnflag){
		
		GeilPrintlnLogInfo.setPrintSystemInfo_Alway("设置的打印值:"+printlnflag);
		editor.putBoolean("println", printlnflag);
		editor.commit();
	}
	
	// 获取打印开关
	//默认不打印信息
	public boolean getPrintLogInfo() {
		// Logging is off by default, and the value read is logged unconditionally.
		boolean fange=this.sp.getBoolean("println", false);
		GeilPrintlnLogInfo.setPrintSystemInfo_Alway("获取到的状态值:"+fange);
		return fange;
	}

	
	/**
	 * 设置Id
	 */
	public void setNowId(int Id){
		editor.putInt("NowId", Id);
		editor.commit();
	}
	
	public int getNowId(){
		// Both this id and the battery level below default to 0 when never set.
		int Id=this.sp.getInt("NowId", 0);
		return Id;
	}
	
	/**
	 * 记录电量
	 */
	public void setBattery(int level){
		editor.putInt("level", level);
		editor.commit();
	}
	
	public int getBattery(){
		return this.sp.getInt("level", 0);
	}
}
