/*
 * Holds one stored record as plain fields, each with a getter and a setter, and is Serializable so
 * a whole record can be passed or stored as one object. Setters accept any value without checks.
 * Int fields read 0 and String fields read null until they are set.
 */
package com.obmefen.Walnut2.bean;

import java.io.Serializable;

public class KSDatabaseBean implements Serializable{

	/**
	 * The fields are only ints and Strings, so Java serialization of the bean needs no extra
	 * handling.
	 */
	private int isautounlock_distance;
	private int keytype;
	private int keyid;
	private int rememberpassword;
	private String PeripheralName;
	private String PairKey;
	private String personalkey;
	private String lockdata;
	private String spw;
	/**
	 * Kept as a String; nothing here parses or checks a date format, so callers decide the format.
	 */
	private String spwSaveDate;
	private String personaldata;
	/**
	 * A String rather than a boolean, so any text value can be stored, and callers do the
	 * comparing.
	 */
	private String isPower;
	private String localprotectedpsw;
	private int shareId;
	private int isAutounlock;

	private String phoneimei;

	public String getPhoneimei() {
		return phoneimei;
	}

	public void setPhoneimei(String phoneimei) {
		this.phoneimei = phoneimei;
	}

	public int getIsautounlock_distance() {
		return isautounlock_distance;
	}

	public void setIsautounlock_distance(int isautounlock_distance) {
		this.isautounlock_distance = isautounlock_distance;
	}

	public int getKeytype() {
		return keytype;
	}

	public void setKeytype(int keytype) {
		this.keytype = keytype;
	}

	public int getKeyid() {
		return keyid;
	}

	public void setKeyid(int keyid) {
		this.keyid = keyid;
	}

	public int getRememberpassword() {
		return rememberpassword;
	}

	public void setRememberpassword(int rememberpassword) {
		this.rememberpassword = rememberpassword;
	}

	public String getPeripheralName() {
		return PeripheralName;
	}

	/**
	 * Assigns the field without this. because the parameter name differs in case from
	 * PeripheralName; setPairKey works the same way.
	 */
	public void setPeripheralName(String peripheralName) {
		PeripheralName = peripheralName;
	}

	public String getPairKey() {
		return PairKey;
	}

	public void setPairKey(String pairKey) {
		PairKey = pairKey;
	}

	public String getPersonalkey() {
		return personalkey;
	}

	public void setPersonalkey(String personalkey) {
		this.personalkey = personalkey;
	}

	public String getLockdata() {
		return lockdata;
	}

	public void setLockdata(String lockdata) {
		this.lockdata = lockdata;
	}

	public String getSpw() {
		return spw;
	}

	public void setSpw(String spw) {
		this.spw = spw;
	}

	public String getSpwSaveDate() {
		return spwSaveDate;
	}

	public void setSpwSaveDate( String spwSaveDate) {
		this.spwSaveDate = spwSaveDate;
	}

	public String getPersonaldata() {
		return personaldata;
	}

	public void setPersonaldata(String personaldata) {
		this.personaldata = personaldata;
	}

	public String getIsPower() {
		return isPower;
	}

	public void setIsPower(String isPower) {
		this.isPower = isPower;
	}

	public String getLocalprotectedpsw() {
		return localprotectedpsw;
	}

	public void setLocalprotectedpsw(String localprotectedpsw) {
		this.localprotectedpsw = localprotectedpsw;
	}

	public int getShareId() {
		return shareId;
	}

	public void setShareId(int shareId) {
		this.shareId = shareId;
	}

	public int getIsAutounlock() {
		return isAutounlock;
	}

	public void setIsAutounlock(int isAutounlock) {
		this.isAutounlock = isAutounlock;
	}
}
