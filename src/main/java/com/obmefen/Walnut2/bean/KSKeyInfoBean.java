/*
 * Carries one key reported by the lock: its id, type, state and name bytes, plus the paging counts
 * of the list it came from. Being Serializable, it can be put in a Bundle or Intent extra.
 */
package com.obmefen.Walnut2.bean;

import java.io.Serializable;

/**
 * 锁里的一把钥匙：编号、类型、状态、名称，以及所在的页
 */
public class KSKeyInfoBean implements Serializable {
	private int keyid;
	private int keytype;
	private int keystate;
	/**
	 * The name is kept as raw bytes and no character encoding is applied here.
	 */
	private byte[] nickname;
	/**
	 * allpage, nowpage and allkeycount have setters only, so nothing in this class reads them
	 * back.
	 */
	private int allpage;
	private int nowpage;
	private int allkeycount;

	public int getKeyid() {
		return keyid;
	}

	public void setKeyid(int keyid) {
		this.keyid = keyid;
	}

	public int getKeytype() {
		return keytype;
	}

	public void setKeytype(int keytype) {
		this.keytype = keytype;
	}

	public int getKeystate() {
		return keystate;
	}

	public void setKeystate(int keystate) {
		this.keystate = keystate;
	}

	public byte[] getNickname() {
		return nickname;
	}

	public void setNickname(byte[] nickname) {
		this.nickname = nickname;
	}

	public void setAllpage(int allpage) {
		this.allpage = allpage;
	}

	public void setNowpage(int nowpage) {
		this.nowpage = nowpage;
	}

	public void setAllkeycount(int allkeycount) {
		this.allkeycount = allkeycount;
	}
}
