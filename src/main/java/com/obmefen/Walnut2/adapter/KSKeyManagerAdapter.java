/*
 * Lists KSKeyInfoBean keys with the same layout, holder and binding rules as KSKbKeyModelAdapter:
 * a state label, a type label, a display name, the key id, and a marker on the row whose id equals
 * the constructor's keyid. getView inflates R.layout.keylist_item only for rows that are not
 * recycled. It stores a KeyInfoList holder as the view's tag and reassigns the keyinfolist field
 * from it on every call. Display names fall back to the stock GeilKeyManagerAdpter_6 text when the
 * nickname is null, and add the key id when the nickname equals that text.
 */
package com.obmefen.Walnut2.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obmefen.Walnut2.R;
import com.obmefen.Walnut2.bean.KSKeyInfoBean;

import java.util.ArrayList;

public class KSKeyManagerAdapter extends BaseAdapter {
	private ArrayList<KSKeyInfoBean> list = null;
	private Activity activity = null;
	/**
	 * Reset from the row's tag, or newly built, at the start of each getView before any use.
	 */
	private KeyInfoList keyinfolist;
	/**
	 * Key id whose row gets the oneself_key marker; 0 disables marking entirely.
	 */
	private int keyid = 0;

	public KSKeyManagerAdapter(ArrayList<KSKeyInfoBean> list,
			Activity activity, int keyid) {
		this.list = list;
		this.activity = activity;
		this.keyid = keyid;

	}

	@Override
	public int getCount() {
		return list != null ? list.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(activity, R.layout.keylist_item, null);
			keyinfolist = new KeyInfoList();
			keyinfolist.setAcquiesecename((TextView) convertView
					.findViewById(R.id.keylist_acquiesece_key_name));
			keyinfolist.setKeyname((TextView) convertView
					.findViewById(R.id.keylist_key_name));
			keyinfolist.setKeystate((TextView) convertView
					.findViewById(R.id.listview_key_id_state));
			keyinfolist.setLocakeyimage((ImageView) convertView
					.findViewById(R.id.keylist_loca_key_image));
			keyinfolist.setKeyId((TextView) convertView
					.findViewById(R.id.listview_key_id_type));
			keyinfolist.setKeylistitem((RelativeLayout) convertView
					.findViewById(R.id.keylistitem));
			convertView.setTag(keyinfolist);
		} else {
			keyinfolist = (KeyInfoList) convertView.getTag();
		}
		// When this check fails (a null list, or a position above the size), the method returns
		// null instead of a view.
		if (list != null && list.size() >= position) {
			// Background depends only on the list size: listviewitemclick for exactly one key,
			// listviewitemclick_morekey otherwise.
			if (list.size() == 1) {
				keyinfolist.getKeylistitem().setBackgroundResource(
						R.drawable.listviewitemclick);
			} else {
				keyinfolist.getKeylistitem().setBackgroundResource(
						R.drawable.listviewitemclick_morekey);
			}
			// Only state 0 maps to GeilKeyManagerAdpter_1; every nonzero state shares
			// GeilKeyManagerAdpter_2.
			if (list.get(position).getKeystate() == 0) {
				keyinfolist.getKeystate().setText(activity.getResources().getString(R.string.GeilKeyManagerAdpter_1));
			} else {
				keyinfolist.getKeystate().setText(activity.getResources().getString(R.string.GeilKeyManagerAdpter_2));
			}
			// Unlisted key types set no label, so a recycled row shows the label of the key it
			// displayed before.
			if (list.get(position).getKeytype() == 2) {
				keyinfolist.getAcquiesecename().setText(activity.getResources().getString(R.string.GeilKeyManagerAdpter_3));
			} else if (list.get(position).getKeytype() == 3) {
				keyinfolist.getAcquiesecename().setText(activity.getResources().getString(R.string.GeilKeyManagerAdpter_4));
			} else if (list.get(position).getKeytype() == 1) {
				keyinfolist.getAcquiesecename().setText(activity.getResources().getString(R.string.GeilKeyManagerAdpter_5));
			}else if (list.get(position).getKeytype() ==7){
				keyinfolist.getAcquiesecename().setText(activity.getResources().getString(R.string.GeilKeyManagerAdpter_7));
			}else if (list.get(position).getKeytype() == 5){
				keyinfolist.getAcquiesecename().setText(activity.getResources().getString(R.string.GeilKeyManagerAdpter_8));
			}

			// Null nickname uses the stock text; a nonzero id plus a nickname equal to that stock
			// text gives, for id 7, the stock text followed by " 7"; any other nickname is shown
			// as converted by new String.
			if (list.get(position).getNickname() != null) {
				if (list.get(position).getKeyid() != 0) {
					if (activity.getResources().getString(R.string.GeilKeyManagerAdpter_6)
							.equals(new String(list.get(position)
									.getNickname()))) {
						
						keyinfolist.getKeyname().setText(
								new String(list.get(position).getNickname())
								+ " "
								+ list.get(position)
										.getKeyid());
					} else {
						keyinfolist.getKeyname().setText(
								new String(list.get(position).getNickname()));
					}

				} else {
					keyinfolist.getKeyname().setText(
							new String(list.get(position).getNickname()));
				}
			} else {
				keyinfolist.getKeyname().setText(activity.getResources().getString(R.string.GeilKeyManagerAdpter_6));
			}

			// Requiring keyid to be nonzero keeps keys whose id is 0 from being marked when no own
			// key was given.
			if (keyid != 0 && keyid == list.get(position).getKeyid()) {
				keyinfolist.getLocakeyimage().setBackgroundResource(
						R.drawable.oneself_key);
				keyinfolist.getLocakeyimage().setVisibility(View.VISIBLE);
			} else {
				// Hiding the marker on every non-matching row clears one left on a recycled view.
				keyinfolist.getLocakeyimage().setVisibility(View.GONE);
			}
			// Concatenates the GeilKeyManagerAdpter_12 prefix with the raw id, for example the
			// prefix followed by 7.
			keyinfolist.getKeyId().setText(activity.getResources().getString(R.string.GeilKeyManagerAdpter_12) + list.get(position).getKeyid());
		} else {
			return null;
		}

		return convertView;
	}

	/**
	 * Holds the six views of one row, looked up once at inflation.
	 */
	private class KeyInfoList {
		private TextView keyname;
		private TextView acquiesecename;
		private TextView keyId;
		private TextView keystate;

		private ImageView locakeyimage;
		private RelativeLayout keylistitem;

		public TextView getKeystate() {
			return keystate;
		}

		public void setKeystate(TextView keystate) {
			this.keystate = keystate;
		}

		public ImageView getLocakeyimage() {
			return locakeyimage;
		}

		public void setLocakeyimage(ImageView locakeyimage) {
			this.locakeyimage = locakeyimage;
		}

		public TextView getKeyname() {
			return keyname;
		}

		public void setKeyname(TextView keyname) {
			this.keyname = keyname;
		}

		public TextView getAcquiesecename() {
			return acquiesecename;
		}

		public void setAcquiesecename(TextView acquiesecename) {
			this.acquiesecename = acquiesecename;
		}

		public TextView getKeyId() {
			return keyId;
		}

		public void setKeyId(TextView keyId) {
			this.keyId = keyId;
		}

		public RelativeLayout getKeylistitem() {
			return keylistitem;
		}

		public void setKeylistitem(RelativeLayout keylistitem) {
			this.keylistitem = keylistitem;
		}
	}
}
