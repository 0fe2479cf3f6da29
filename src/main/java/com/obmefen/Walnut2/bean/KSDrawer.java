/*
 * Holds one feature item's image resource id, title id, title, text and item height; the height
 * can be set but has no getter here.
 */
package com.obmefen.Walnut2.bean;

/**
 * 功能介绍的一项：图片、标题、内容和高度
 */
public class KSDrawer {
	private int imageid;
	private String titleid;
	private String title;
	private String value;
	private int itemheight;

	public int getImageid() {
		return imageid;
	}

	public void setImageid(int imageid) {
		this.imageid = imageid;
	}

	public String getTitleid() {
		return titleid;
	}

	public void setTitleid(String titleid) {
		this.titleid = titleid;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setItemheight(int itemheight) {
		this.itemheight = itemheight;
	}
}
