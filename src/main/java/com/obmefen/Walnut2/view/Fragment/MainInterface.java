package com.obmefen.Walnut2.view.Fragment;

/**
 * Implemented by the hosting activity. Both fragments cast their activity to this type in
 * onAttach, so the host must implement every method.
 */
public interface MainInterface {

	public void Unlock();// 解锁
 
	public void UnlockForShareKey();// 解锁
	
	public void refresh();//刷新
	
	public void Delete_KeyId();//删除该钥匙
	
	public void Sharekey_icloud();// 共享钥匙

	public void Supplement_keyfob();// 补充钥匙

	public void ShareAPP_friends();// 邀请朋友使用app
	
	public void Distance_calibration();// 开锁校正设置

	public void keys_list();// 钥匙列表

	public void Mode_switch();// 设备模式切换

	public void Record_of_opendoor();// 开关门记录

	public void Ota_update();// 固件OTA升级
	
	public void Ban_with_key();//允许或拒绝配对钥匙

	public void Check_battery();//电池电量监控
	
	public void More();//更多
	
}
