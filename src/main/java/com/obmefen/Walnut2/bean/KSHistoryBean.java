/*
 * Serializable holder of one history entry: an int image id, the unlock time and nickname as
 * Strings, and an int keytype, each with a plain getter and setter.
 */
package com.obmefen.Walnut2.bean;

import java.io.Serializable;

public class KSHistoryBean implements Serializable{

	private int image_id;
	/**
	 * The time is kept as text; nothing here parses or validates it.
	 */
	private String unlocktime;
	private String nickname;
	private int keytype;

	public int getKeytype() {
		return keytype;
	}

	public void setKeytype(int keytype) {
		this.keytype = keytype;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getUnlocktime() {
		return unlocktime;
	}

	public void setUnlocktime(String unlocktime) {
		this.unlocktime = unlocktime;
	}

	public int getImage_id() {
		return image_id;
	}

	public void setImage_id(int image_id) {
		this.image_id = image_id;
	}
}
