/*
 * Builds one row per ProductBean from the host app's layout, with views looked up by name through
 * ResourceUtil. Which row is marked depends on PayActivity.selectFlag, so after that value changes
 * the list must be redrawn for the mark to move.
 */
package com.welriria.androidsdk.pay;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welriria.androidsdk.util.ResourceUtil;

import java.util.ArrayList;

/**
 * Rows of PayActivity's product list (layout pay_listview_item): description, store price and
 * currency. The row at PayActivity.selectFlag is marked as the chosen one.
 */
public class PayAdapter extends BaseAdapter {

	/**
	 * The light blue background of the chosen row.
	 */
	private static final int CHOSEN_COLOR = Color.rgb(200, 230, 255);

	private Context context;
	private ArrayList<ProductBean> list;

	public PayAdapter(Context context, Handler handler, ArrayList<ProductBean> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row's position doubles as its id, so ids aren't stable if the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are recycled: a new view is inflated only when the ListView has none to reuse.
		// Every field, including the background, must therefore be set on each call.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					ResourceUtil.getResourcesIdByName(context, "layout",
							"pay_listview_item"), parent, false);
		}
		ProductBean productBean = list.get(position);
		setText(convertView, "pay_listview_item_title_textview",
				productBean.getDescription());
		// Shows price_amount_micros exactly as stored. Before the store price arrives it is an
		// empty string.
		setText(convertView, "pay_listview_item_total_textview",
				productBean.getPrice_amount_micros());
		setText(convertView, "pay_listview_item_money_type",
				productBean.getPrice_currency_code());
		// The colour is also set when a row isn't chosen, so a recycled row that was chosen
		// earlier goes back to transparent.
		convertView.setBackgroundColor(position == PayActivity.selectFlag
				? CHOSEN_COLOR : Color.TRANSPARENT);
		return convertView;
	}

	/**
	 * Looks the view id up by name on every call. A missing id name gives 0, and then findViewById
	 * finds no view.
	 */
	private void setText(View row, String idName, String text) {
		((TextView) row.findViewById(ResourceUtil.getResourcesIdByName(
				context, "id", idName))).setText(text);
	}
}
