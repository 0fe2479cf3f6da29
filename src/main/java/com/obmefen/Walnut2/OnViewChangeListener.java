/*
 * Callback that passes on the index of the newly shown page; IntroductoryActivity uses it to move
 * its dot.
 */
package com.obmefen.Walnut2;

public interface OnViewChangeListener {
	public void OnViewChange(int view);
}
