/*
 * Pairs an int image id with a text label; both are set and read directly, with no checks.
 */
package com.obmefen.Walnut2.bean;

/**
 * 该类是侧滑菜单的实体类
 */
public class KSDrawerBean {
	private int image_id;
	private String image_text;

	public int getImage_id() {
		return image_id;
	}

	public void setImage_id(int image_id) {
		this.image_id = image_id;
	}

	public String getImage_text() {
		return image_text;
	}

	public void setImage_text(String image_text) {
		this.image_text = image_text;
	}
}
