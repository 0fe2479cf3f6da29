/*
 * Carries an int image id plus two Strings, keyname and acquiesecekeyname, for one list row;
 * setters store values as given, and the Strings stay null until set.
 */
package com.obmefen.Walnut2.bean;

/**
 * 该类是钥匙列表的实体类
 */
public class KSKeyListBean {
	private int image_id;
	private String keyname;
	private String acquiesecekeyname;

	public int getImage_id() {
		return image_id;
	}

	public void setImage_id(int image_id) {
		this.image_id = image_id;
	}

	public String getKeyname() {
		return keyname;
	}

	public void setKeyname(String keyname) {
		this.keyname = keyname;
	}

	public String getAcquiesecekeyname() {
		return acquiesecekeyname;
	}

	public void setAcquiesecekeyname(String acquiesecekeyname) {
		this.acquiesecekeyname = acquiesecekeyname;
	}


}
