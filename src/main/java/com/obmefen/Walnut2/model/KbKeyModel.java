/*
 * A plain Serializable holder for one key's values: ids, type, state, remaining times and three
 * byte arrays, plus three paging counters for a key list. Setters store the given arrays by
 * reference and getters return that same array, so changes a caller makes to it show through the
 * model. Nothing here checks ranges or ties the paging counters to each other.
 */
package com.obmefen.Walnut2.model;

import java.io.Serializable;

public class KbKeyModel implements Serializable{
  
  private int keyid;
  private int keytype;
  private int keystate;
  private byte[] nickname;
  private int remain_times;
  private byte[] pwd_key;
  private byte[] exp_date;
  
  /**
   * The paging counters sit beside the per-key fields, so each instance carries one key's data
   * together with the list counters.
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
  public void setRemain_times(int times){
    this.remain_times = times;
  }
  public int getRemain_times(){
    return this.remain_times;
  }
  public void setPwd_key(byte[]pwd_key){
    this.pwd_key = pwd_key;
  }
  public byte[] getPwd_key(){
    return  this.pwd_key;
  }
  public void setExp_date(byte[]exp_date){
    this.exp_date = exp_date;
  }
  public byte[] getExp_date(){
    return  this.exp_date;
  }
  
  public int getAllpage() {
    return allpage;
  }
  public void setAllpage(int allpage) {
    this.allpage = allpage;
  }
  public int getNowpage() {
    return nowpage;
  }
  public void setNowpage(int nowpage) {
    this.nowpage = nowpage;
  }
  public int getAllkeycount() {
    return allkeycount;
  }
  public void setAllkeycount(int allkeycount) {
    this.allkeycount = allkeycount;
  }
  
}
