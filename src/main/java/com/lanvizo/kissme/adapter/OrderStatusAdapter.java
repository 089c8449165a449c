/*
 * Fills the four TextViews of item_order_status from four fixed keys of each map, pairing from and
 * to by index, and reuses inflated rows through an FDItemModel kept in the view tag. getItem and
 * getItemId return null and 0 for every position, so only getCount, getView and upDate work with
 * the data.
 */
package com.lanvizo.kissme.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.briveto.net.fastdevelop.bean.FDItemModel;
import com.lanvizo.kidsme.R;

import java.util.ArrayList;
import java.util.HashMap;

public class OrderStatusAdapter extends BaseAdapter {

    /**
     * from and to are public and index-aligned; changing one without the other shifts which key
     * fills which view.
     */
    public String[] from ={"user_name","parent_city","reg_name","applied_project"};
    public int[] to = { R.id.first, R.id.second,R.id.third,R.id.fourth};
	
	private ArrayList<HashMap<String, Object>> data;
	private Context context;

	public OrderStatusAdapter(ArrayList<HashMap<String, Object>> rawData,Context context) {
		this.data = rawData;
		this.context = context;
	}
	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	@SuppressLint({ "InflateParams", "ViewHolder" })
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		FDItemModel model;
		View itemView;
		if (convertView == null) {
			itemView = LayoutInflater.from(context).inflate(R.layout.item_order_status, null);
			

			model = new FDItemModel();
			model.itemView = itemView;
			itemView.setTag(model);
		} else {
			itemView = convertView;
			model = (FDItemModel) itemView.getTag();
		}

		HashMap<String, Object> map = data.get(position);
		model.map = map;
		model.position = position;
		
		int toLength = to.length;
		for (int i = 0; i < toLength; i++) {
			int to_value = to[i];
			View view= 	itemView.findViewById(to_value);
			String from_value = from[i];
			System.out.println("2========"+from_value);
			Object data = map.get(from_value);
			// Missing keys clear the text so a recycled row shows nothing stale. Integer values go
			// to setText(int) and must be string resource ids.
			if (data == null) {
				if (view instanceof TextView) {
					((TextView) view).setText("");
				}
			} else {
				if (view instanceof TextView) {
					if (data instanceof String) {
						
						((TextView) view).setText(data.toString());
					} else if (data instanceof Integer) {
						((TextView) view).setText((Integer) data);
					}
				} 
			}
		}
		return itemView;
	}

	/**
	 * Appends to the end of the list given to the constructor and refreshes the list view.
	 */
	public void upDate(ArrayList<HashMap<String, Object>> data) {
		this.data.addAll(data);
		this.notifyDataSetChanged();
	}
}
