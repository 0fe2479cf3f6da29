/*
 * Stores app settings in a named SharedPreferences file: the password state and text, a battery
 * reading, system mode, key-pairing permission, key count, the door-opening record, the sound
 * switch and several first-time flags. Every setter writes through one Editor created in the
 * constructor and commits at once, so each value is saved synchronously when set. Every getter
 * reads the same preferences and falls back to a fixed default when the key has never been
 * written. clearData removes every key in this file in one commit.
 */
package com.obmefen.Walnut2.database;

import android.content.Context;
import android.content.SharedPreferences;

public class SharePreferenceUtil {
	private SharedPreferences.Editor editor;
	private SharedPreferences sp;

	/**
	 * Mode 0 is Context.MODE_PRIVATE. The Editor is made once here and reused by all setters and
	 * by clearData.
	 */
	public SharePreferenceUtil(Context context,String filename) {
		sp = context.getSharedPreferences(filename, 0);
		editor = sp.edit();
	}

	// 密码状态 true 用户已经设置过了密码 false 用户还没有设置过密码
	public void setPWState(boolean PWState) {
		editor.putBoolean("PWState", PWState);
		editor.commit();
	}

	public boolean getPWState() {
		// Defaults to false until setPWState has been called.
		return this.sp.getBoolean("PWState", false);
	}
	
	// 获取保存的密码
	public String getMypassword() {
		return this.sp.getString("mypassword", null);
	}

	// 保存密码
	public void setMypassword(String mypassword) {
		editor.putString("mypassword", mypassword);
		editor.commit();
	}
	
	
	// 获取电量
		public String getCheckbattery() {
			// The battery value is kept as a String; null means nothing has been saved.
			return this.sp.getString("Checkbatterynum", null);
		}

		// 保存电量
		public void setCheckbattery(String Checkbatterynum) {
			editor.putString("Checkbatterynum", Checkbatterynum);
			editor.commit();
		}
		
		
		
		/**
		 * 获取系统模式，默认正常模式
		 */
		public String getSystemModel() {
			// Returns this default text whenever no mode has been stored, including right after
			// clearData.
			return this.sp.getString("systemmodel", "正常模式");
		}

		/**
		 * 设置系统模式
		 */
		public void setSystemModel(String systemmodelstate) {
			editor.putString("systemmodel", systemmodelstate);
			editor.commit();
		}
		
		
		/**
		 * 获取允许配制钥匙状态
		 */
		public String getAllowPairKeyState() {
			// Falls back to the allowed-state text when nothing has been saved.
			return this.sp.getString("allowpairkeystate_no", "允许配制");
		}

		/**
		 * 设置允许配制钥匙状态
		 */
		public void setAllowPairKeyState(String allowpairkeystate) {
			editor.putString("allowpairkeystate_no", allowpairkeystate);
			editor.commit();
		}
		
		
		/**
		 * 获取保存的列表钥匙总数
		 */
		public String getKeyListKeyNum() {
			// Stored as a String; null means no count has been saved.
			return this.sp.getString("keylist_keynum", null);
		}

		/**
		 * 设置列表钥匙总数
		 */
		public void setKeyListKeyNum(String keynum) {
			editor.putString("keylist_keynum", keynum);
			editor.commit();
		}
		
		
		/**
		 * 得到开门记录
		 */
		public String getOpenDoorRecord(){
			// Returns placeholder text rather than null when no record has been saved.
			return this.sp.getString("opendoor_record", "暂无开锁记录");
		}
		
		/**
		 * 设置开门记录
		 */
		public void setOpenDoorRecord(String record){
			editor.putString("opendoor_record", record);
			editor.commit();
		}

	/**
	 * 设置和获取声音开关
	 */
		public void setVoiceswitch_state(boolean state){
			editor.putBoolean("voiceswitch_state", state);
			editor.commit();
		}
		
		public boolean getVoiceswitch_state(){
			// Sound defaults to on.
			return this.sp.getBoolean("voiceswitch_state", true);
		}
		
	/**
	 * 记录分享钥匙是否第一次
	 */
		public void setSharekeyIsFirst(boolean isFirst){
			editor.putBoolean("sharekey_isfirst", isFirst);
			editor.commit();
		}
		
		public boolean getSharekeyIsFirst(){
			// The first-time flags default to true, so they report a first visit until the
			// matching setter stores false.
			return this.sp.getBoolean("sharekey_isfirst", true);
		}
		
		
		
	/**
	 * 记录补录key是否第一次
	 */
	    public void setKeyfobIsFirst(boolean isFirst){
	    	editor.putBoolean("Supplement_keyfob_isfirst",isFirst);
	    	editor.commit();
	    }
	    
	    public boolean getKeyfobIsFirst(){
	    	return this.sp.getBoolean("Supplement_keyfob_isfirst", true);
	    }
	    
	/**
	 * 记录获取Icloud钥匙是否第一次
	 */
	    public void setGetIcloudkey(boolean isFirst){
	    	editor.putBoolean("getIcloudkey_isfirst",isFirst);
	    	editor.commit();
	    }
	    
	    public boolean getGetIcloudkey(){
	    	return this.sp.getBoolean("getIcloudkey_isfirst", true);
	    }
	    
	
    
	/**
	 * 清除所有保存的数据
	 */
	public void clearData(){
		// clear removes every key in this preference file, not just the ones set here, and commit
		// writes that at once.
		editor.clear();
		editor.commit();
	}
}
