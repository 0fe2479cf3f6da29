/*
 * Binds a list of KSDrawer entries to list rows, each showing an image, two titles and a value.
 * getCount reports the list size, and getView inflates R.layout.functionitem only for rows that
 * are not being recycled. It caches the row's four child views in a Functions holder stored as the
 * view's tag, so a recycled row skips the findViewById lookups. getItem and getItemId both return
 * the position itself, not the entry.
 */
package com.obmefen.Walnut2.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obmefen.Walnut2.R;
import com.obmefen.Walnut2.bean.KSDrawer;

import java.util.List;

public class KSFunctionAdapter extends BaseAdapter {

	private Context context;
	private List<KSDrawer> list;

	public KSFunctionAdapter(Context context, List<KSDrawer> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {

		// A null list counts as zero rows, so the widget never asks getView for a row.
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
		Functions functions;
		// Only a fresh row is inflated and searched for its children; a recycled row already
		// carries its holder in its tag.
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.functionitem, null);
			functions =new Functions();
			functions.setImage((ImageView) convertView.findViewById(R.id.functionitem_imageview));
			functions.setTitle((TextView) convertView.findViewById(R.id.function_title));
			functions.setTitle1((TextView) convertView.findViewById(R.id.function_title1));
			functions.setValue((TextView) convertView.findViewById(R.id.function_value));
			convertView.setTag(functions);
		} else {
			functions = (Functions) convertView.getTag();
		}
		if (list != null && list.size() >= position) {
			// An entry whose image id is 0 leaves all four views untouched, so a recycled row
			// keeps whatever the previous entry put there.
			if (list.get(position).getImageid() != 0) {
				functions.getImage().setImageResource(list.get(position).getImageid());
				functions.getTitle().setText(list.get(position).getTitle());
				functions.getTitle1().setText(list.get(position).getTitleid());
				functions.getValue().setText(list.get(position).getValue());
			}
		}

		return convertView;
	}

	/**
	 * Holder for one row's views, filled once at inflation and read back from the tag on reuse.
	 */
	private class Functions {
		
		private ImageView image;
		private TextView title;
		private TextView title1;
		private TextView value;

		public TextView getTitle1() {
			return title1;
		}

		public void setTitle1(TextView title1) {
			this.title1 = title1;
		}

		public TextView getTitle() {
			return title;
		}
		public void setTitle(TextView title) {
			this.title = title;
		}
		public TextView getValue() {
			return value;
		}

		public void setValue(TextView value) {
			this.value = value;
		}

		public ImageView getImage() {
			return image;
		}

		public void setImage(ImageView image) {
			this.image = image;
		}

	}
}
