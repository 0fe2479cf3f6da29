/*
 * Pairs one help question (text) with its answer (childstr) as plain fields.
 */
package com.obmefen.Walnut2.bean;

/**
 * 帮助的一项：问题和答案
 */
public class KSUserHelpBean {
	private String text;
	private String childstr;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getChildstr() {
		return childstr;
	}

	public void setChildstr(String childstr) {
		this.childstr = childstr;
	}
}
