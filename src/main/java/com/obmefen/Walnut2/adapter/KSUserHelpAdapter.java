/*
 * Feeds an expandable list of help entries, where each inner list of KSUserHelpBean is one group.
 * The group's first entry supplies its header, and every entry in it is a child. Group and child
 * views are inflated fresh on each call and convertView is not reused, so no holder is kept. A
 * header entry with text but no child string becomes a white-on-helptitlebg section title that is
 * disabled. One with a child string gets a normal row background, and a header without text hides
 * its bottom image. Children without a child string shrink to zero size.
 */
package com.obmefen.Walnut2.adapter;

import android.app.ActionBar;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obmefen.Walnut2.R;
import com.obmefen.Walnut2.bean.KSUserHelpBean;

import java.util.List;

public class KSUserHelpAdapter extends BaseExpandableListAdapter {
	private Context mContext;
	private List<List<KSUserHelpBean>> list;

	public KSUserHelpAdapter(Context mContext,
			List<List<KSUserHelpBean>> list) {
		this.mContext = mContext;
		this.list = list;
	}

	@Override
	public int getGroupCount() {
		// No null check here: the outer list must be non-null before the widget asks for counts.
		return list.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return list.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		// The group object is the first entry, so every inner list needs at least one element or
		// get(0) throws IndexOutOfBoundsException.
		return list.get(groupPosition).get(0);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return list.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids are positions within their own group.
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {

		// A new view is inflated on every call, whatever convertView holds.
		convertView = View.inflate(mContext, R.layout.userhelp_group,
				null);
		LinearLayout gLayout = (LinearLayout) LayoutInflater.from(mContext)
				.inflate(R.layout.userhelp_group,
						null); // xml导入组件
		ImageView iv = (ImageView) convertView.findViewById(R.id.group_bottom_imageview);
		TextView tv = (TextView) convertView.findViewById(R.id.group_title);
		LinearLayout userhelp_group_layout = (LinearLayout) convertView.findViewById(R.id.userhelp_group_layout);
		if (getGroup(groupPosition) != null
                && ((KSUserHelpBean) getGroup(groupPosition)).getText() != null) {
			// Headers with text are given full width and a fixed height of 90 pixels.
			ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, 90);
			convertView.setLayoutParams(layout);

			if (((KSUserHelpBean) getGroup(groupPosition)).getChildstr() == null) {
				convertView.setBackgroundResource(R.drawable.helptitlebg);
				tv.setTextColor(Color.WHITE);
				tv.setText(((KSUserHelpBean) getGroup(groupPosition)).getText());
				// Disabling the view marks this header as a non-interactive section title.
				convertView.setEnabled(false);
			} else {
                tv.setText(((KSUserHelpBean) getGroup(groupPosition)).getText());

				// The background depends on the number of groups: listviewitemclick when there is
				// exactly one, listviewitemclick_morekey otherwise.
				if (list.size() == 1) {
					userhelp_group_layout
							.setBackgroundResource(R.drawable.listviewitemclick);
				} else {
					userhelp_group_layout
							.setBackgroundResource(R.drawable.listviewitemclick_morekey);
				}
			}
		} else {
			iv.setVisibility(View.GONE);
		}
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		LinearLayout clayout = (LinearLayout) LayoutInflater.from(mContext)
				.inflate(R.layout.userhelp_child, null);
		TextView tv = (TextView) clayout.findViewById(R.id.child_text);

		if (getChild(groupPosition, childPosition) == null
                || ((KSUserHelpBean) getChild(groupPosition, childPosition))
                .getChildstr() == null) {
			tv.setVisibility(View.GONE);// 让组件移除屏幕时不预留任何空间
			// Zero width and height make the collapsed child take no room in the list.
			ActionBar.LayoutParams lp = new ActionBar.LayoutParams(0, 0);
			clayout.setLayoutParams(lp);

			// The early return happens only when convertView is null; otherwise the collapsed
			// layout still goes through the setText call below before being returned.
			if (convertView == null) {
				return clayout;
			}
		}
		tv.setText(((KSUserHelpBean) getChild(groupPosition, childPosition))
                .getChildstr());
		return clayout;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {

		// Every child reports itself selectable, including collapsed ones.
		return true;
	}

	private class Child {
		private TextView tv;
		private ImageView image;

		public ImageView getImage() {
			return image;
		}

		public void setImage(ImageView image) {
			this.image = image;
		}

		public TextView getTv() {
			return tv;
		}

		public void setTv(TextView tv) {
			this.tv = tv;
		}

	}

	private class Group {

		private TextView tv;
		private ImageView imagetop;
		private ImageView imagebottom;


		public ImageView getImagetop() {
			return imagetop;
		}

		public void setImagetop(ImageView imagetop) {
			this.imagetop = imagetop;
		}

		public ImageView getImagebottom() {
			return imagebottom;
		}

		public void setImagebottom(ImageView imagebottom) {
			this.imagebottom = imagebottom;
		}

		public TextView getTv() {
			return tv;
		}

		public void setTv(TextView tv) {
			this.tv = tv;
		}

	}

}
