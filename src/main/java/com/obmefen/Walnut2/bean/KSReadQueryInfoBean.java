/*
 * Groups the fields of one read-query result: single bytes for keyid, pairstate and battlevel, and
 * byte arrays for the OTP values, servertime and timestamp. Unlike the other beans it is not
 * Serializable.
 */
package com.obmefen.Walnut2.bean;

public class KSReadQueryInfoBean {

	private byte otpclient[];
	private byte otpserver[];
	private byte keyid;
	private byte pairstate;
	private byte servertime[];
	private byte battlevel;
	private byte timestamp[];

	public byte[] getOtpclient() {
		return otpclient;
	}
	/**
	 * Stores the caller's array reference without copying it, and the getter hands back that same
	 * array, so a later change made by either side shows through.
	 */
	public void setOtpclient(byte[] otpclient) {
		this.otpclient = otpclient;
	}
	public byte[] getOtpserver() {
		return otpserver;
	}
	public void setOtpserver(byte[] otpserver) {
		this.otpserver = otpserver;
	}
	public byte getKeyid() {
		return keyid;
	}
	public void setKeyid(byte keyid) {
		this.keyid = keyid;
	}
	public byte getPairstate() {
		return pairstate;
	}
	public void setPairstate(byte pairstate) {
		this.pairstate = pairstate;
	}
	public byte[] getServertime() {
		return servertime;
	}
	public void setServertime(byte[] servertime) {
		this.servertime = servertime;
	}
	public byte getBattlevel() {
		return battlevel;
	}
	public void setBattlevel(byte battlevel) {
		this.battlevel = battlevel;
	}
	public byte[] getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(byte[] timestamp) {
		this.timestamp = timestamp;
	}


}
