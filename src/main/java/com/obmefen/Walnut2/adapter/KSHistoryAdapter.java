/*
 * Renders KSHistoryBean records as rows of R.layout.historyitem_test, each with a name, an unlock
 * time, a key-type label and an icon. getView reuses recycled rows through an Item holder kept in
 * the view's tag. It picks the row background from the list size, falls back to a stock name when
 * the nickname is null or empty, and then chooses label and icon from the record's key type. The
 * holder also keeps the icon's background as inflated, which key types 1 and 4 put back so a
 * recycled row shows the layout's icon again.
 */
package com.obmefen.Walnut2.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obmefen.Walnut2.R;
import com.obmefen.Walnut2.bean.KSHistoryBean;

import java.util.ArrayList;

public class KSHistoryAdapter extends BaseAdapter {
	/**
	 * Log tag, taken from the class's simple name.
	 */
	private final static String TAG = KSHistoryAdapter.class.getSimpleName();
	private Context context = null;
	private ArrayList<KSHistoryBean> list = null;

	public KSHistoryAdapter(Activity activity,
			ArrayList<KSHistoryBean> list) {
		this.context = activity;
		this.list = list;
		Log.d(TAG, "list = " + list);
	}

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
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
		
		Item itemlist;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.historyitem_test, null);
			itemlist = new Item();
			itemlist.setImageview((ImageView) convertView
					.findViewById(R.id.history_item_imageview));
			itemlist.setKeyname((TextView) convertView
					.findViewById(R.id.history_item_keyname));
			itemlist.setTime((TextView) convertView
					.findViewById(R.id.history_item_time));
			itemlist.setCquiesecestate((TextView) convertView
					.findViewById(R.id.history_cquiesece_keyname));
			itemlist.setLinearLayout((RelativeLayout) convertView
					.findViewById(R.id.history_layout));
			// Captured right after inflation, before any key-type branch replaces it, so
			// defaultIcon is always the layout's own background even when the row is later
			// recycled.
			itemlist.defaultIcon = itemlist.getImageview().getBackground();
			convertView.setTag(itemlist);
		} else {
			itemlist = (Item) convertView.getTag();
		}
		// A null list, or a position greater than the size, returns null instead of a row view.
		if (list == null) {
			return null;
		} else if (list.size() < position) {
			return null;
		}
		// One record gets listviewitemclick, more than one gets listviewitemclick_morekey; with
		// size 0 neither branch runs and the background stays as inflated or as last set.
		if (list.size() == 1) {
			itemlist.getLinearLayout().setBackgroundResource(
					R.drawable.listviewitemclick);
		} else if (list.size() > 1) {
			itemlist.getLinearLayout().setBackgroundResource(
					R.drawable.listviewitemclick_morekey);
		}

		Log.d(TAG, "list.get(position).getNickname()= "
				+ list.get(position).getNickname());

		// A null nickname and an empty one both show the stock text GeilHistoryAdapter_1; the null
		// test comes first so getNickname is never compared as null.
		if (list.get(position).getNickname() == null
				|| "".equals(list.get(position).getNickname())) {
			itemlist.getKeyname().setText(
					context.getResources().getString(R.string.GeilHistoryAdapter_1));
		} else {
			itemlist.getKeyname().setText(list.get(position).getNickname());
		}
		

		Log.d(TAG, "list.get(position).getUnlocktime()= "
				+ list.get(position).getUnlocktime());
		itemlist.getTime().setText(list.get(position).getUnlocktime());

		Log.d(TAG, "list.get(position).getKeytype()= "
				+ list.get(position).getKeytype());
		// Types 2 and 3 set the label and icon, 1 and 4 the label and the row's inflated icon, and 5 and 7 the label,
		// icon and name. Any other type leaves these views as they were.
		if (list.get(position).getKeytype() == 2) {
			itemlist.getCquiesecestate().setText(context.getResources().getString(R.string.GeilHistoryAdapter_2));
			itemlist.getImageview().setBackgroundResource(R.drawable.keyrecord_android);
		} else if (list.get(position).getKeytype() == 3) {
			itemlist.getImageview().setBackgroundResource(R.drawable.keyrecord_ios);
			itemlist.getCquiesecestate().setText(context.getResources().getString(R.string.GeilHistoryAdapter_3));
		} else if (list.get(position).getKeytype() == 1) {
			// Restores the background captured at inflation, undoing an android, ios, kb or nfc
			// icon left by this row's previous record.
			itemlist.getImageview().setBackgroundDrawable(itemlist.defaultIcon);
			itemlist.getCquiesecestate().setText(context.getResources().getString(R.string.GeilHistoryAdapter_4));
		}else if(list.get(position).getKeytype() ==4){
			itemlist.getImageview().setBackgroundDrawable(itemlist.defaultIcon);
			itemlist.getCquiesecestate().setText(context.getResources().getString(R.string.GeilHistoryAdapter_5));
		}else if(list.get(position).getKeytype() ==5){
			// For types 5 and 7 the name is reset to GeilHistoryAdapter_1 even when the record has
			// a nickname, replacing the text set earlier in this call.
			itemlist.getImageview().setBackgroundResource(R.drawable.kb_key_icon);
			itemlist.getCquiesecestate().setText(context.getResources().getString(R.string.GeilHistoryAdapter_6));
			itemlist.getKeyname().setText(context.getResources().getString(R.string.GeilHistoryAdapter_1));
		}
		else if (list.get(position).getKeytype()==7){
			itemlist.getImageview().setBackgroundResource(R.drawable.nfc_key_icon);
			itemlist.getCquiesecestate().setText(context.getResources().getString(R.string.GeilHistoryAdapter_7));
			itemlist.getKeyname().setText(context.getResources().getString(R.string.GeilHistoryAdapter_1));
		}

		return convertView;
	}

	/**
	 * Per-row holder: the views found at inflation plus defaultIcon, which getView reads and
	 * writes directly because it has no accessor.
	 */
	private class Item {
		private RelativeLayout linearLayout;
		private TextView keyname;
		private TextView time;
		private TextView cquiesecestate;
		private ImageView imageview;
		private Drawable defaultIcon;

		public RelativeLayout getLinearLayout() {
			return linearLayout;
		}

		public void setLinearLayout(RelativeLayout linearLayout) {
			this.linearLayout = linearLayout;
		}

		public TextView getKeyname() {
			return keyname;
		}

		public void setKeyname(TextView keyname) {
			this.keyname = keyname;
		}

		public TextView getTime() {
			return time;
		}

		public void setTime(TextView time) {
			this.time = time;
		}

		public ImageView getImageview() {
			return imageview;
		}

		public void setImageview(ImageView imageview) {
			this.imageview = imageview;
		}

		public TextView getCquiesecestate() {
			return cquiesecestate;
		}

		public void setCquiesecestate(TextView cquiesecestate) {
			this.cquiesecestate = cquiesecestate;
		}
	}
}
