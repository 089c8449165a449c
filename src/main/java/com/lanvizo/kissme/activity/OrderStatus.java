/*
 * Lists a member's clients page by page, 20 rows per request, with a footer row that loads the
 * next page when tapped. Each LoadDataThread sends the member id, the current page counter and the
 * page size. It reads the id and URL from intent extras, or falls back to the logged-in member and
 * the client-list interface. Results return through handler: message 0 shows a loading dialog, and
 * message 1 dismisses it, advances the page, and either builds the adapter or appends rows through
 * it. Tapping a client row opens ApplyedItem for that client's user_id.
 */
package com.lanvizo.kissme.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.briveto.net.fastdevelop.custom.FDActivity;
import com.briveto.net.fastdevelop.custom.FDThread;
import com.briveto.net.fastdevelop.listener.FDHandlerListener;
import com.briveto.net.fastdevelop.utils.FDDialogUtil;
import com.briveto.net.fastdevelop.utils.FDToastUtil;
import com.lanvizo.kidsme.R;
import com.lanvizo.kissme.adapter.OrderStatusAdapter;
import com.lanvizo.kissme.model.Interfaces;
import com.lanvizo.kissme.model.KidsApplication;
import com.lanvizo.kissme.utils.HttpUtils;
import com.lanvizo.kissme.utils.TitleUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 客户列表
 */
public class OrderStatus extends FDActivity implements AdapterView.OnItemClickListener {
	private ListView listView;

	View footView;
	private OrderStatusAdapter adapter;
	private TextView first;

	private TextView second;

	private TextView third;

	private TextView fourth;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_status);
		TitleUtil.setTitle(this, R.string.order_status);
		initViews();
		// Sets the captions of the four header columns above the list.
		first.setText(getString(R.string.client));
		second.setText(getString(R.string.region));
		third.setText(getString(R.string.area));
		fourth.setText(getString(R.string.apply_project));

		kidsApplication = (KidsApplication) getApplication();
		LoadDataThread loadDataThread = new LoadDataThread(handler);
		loadDataThread.start();
	}

	private void initViews() {
		first = (TextView) findViewById(R.id.first);
		second = (TextView) findViewById(R.id.second);
		third = (TextView) findViewById(R.id.third);
		fourth = (TextView) findViewById(R.id.fourth);

		listView = (ListView) findViewById(R.id.listView1);
		listView.setOnItemClickListener(this);
		// The footer view is inflated once and reused. It is added only when a full first page
		// arrives, and removed when a later page is short or empty.
		footView = LayoutInflater.from(this).inflate(
				R.layout.listview_footview, null);
	}

	public void back(View v) {
		finish();
	}

	// 当前页
	private int YM =0;

	KidsApplication kidsApplication;

	private class LoadDataThread extends FDThread implements
			FDHandlerListener {
		Dialog dialog;
		ArrayList<String> values;
		ArrayList<Object> tagNameList = new ArrayList<Object>();
		String[] keys = new String[] { "member_id", "page", "count_per_page" };

		public LoadDataThread(Handler handler) {
			super(handler, fdThreadListener);
			setFDHandlerListener(this);

			// tagNameList holds a single descriptor map whose "tag" list names the fields read
			// from each returned record.
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("name", "NULL");
			ArrayList<String> tag = new ArrayList<String>();
			tag.add("id");
			tag.add("user_id");
			tag.add("parent_user");
			tag.add("user_name");
			tag.add("is_client");
			tag.add("applied_project");
			tag.add("parent_city");
			tag.add("reg_name");
			map.put("tag", tag);

			tagNameList.add(map);
		}

		@Override
		public void run() {
			super.run();
			handler.sendEmptyMessage(0);

			values = new ArrayList<String>();
			String id = null;
			// An "id" extra lets a caller list another member's clients; without it, the logged-in
			// member's id is used.
			if (getIntent().getStringExtra("id") != null) {
				id = getIntent().getStringExtra("id");
			} else {
				id = kidsApplication.loginData;
			}

			String url = null;
			if (getIntent().getStringExtra("url") != null) {
				url = getIntent().getStringExtra("url");
				Log.w("url", url);
			} else {
				url = Interfaces.get_client_list;
			}

			values.add(id);
			values.add(YM+"");
			// The page size of 20 must match the 20 used in handleMessage to decide whether more
			// pages may exist.
			values.add("20");

			HttpUtils http = HttpUtils.get();
			updateData = http.getUrlContext(OrderStatus.this, keys, values, url,
					tagNameList, fdNetworkExceptionListener);

			handler.sendEmptyMessage(1);
		}

		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
			case 0: {
				dialog = FDDialogUtil.create(OrderStatus.this, "", null, null,
						R.drawable.loading, 0);
			}
				break;
			case 1: {
				dialog.dismiss();
				// Example: the first load returns 20 rows, so YM becomes 1, data copies them, and
				// the footer is added before setAdapter, which older ListView versions require. A
				// footer tap then requests page 1. If that returns 7 rows, the footer is removed
				// and the rows go to adapter.upDate.
				if (updateData != null && updateData.size() >= 1) {
					YM++;
					if(data==null){
						data = (ArrayList<HashMap<String, Object>>) updateData
								.clone();
						if(data.size() < 20){					
							adapter = new OrderStatusAdapter(updateData,OrderStatus.this);
							listView.setAdapter(adapter);
						}else{
							listView.addFooterView(footView);
							adapter = new OrderStatusAdapter(data,OrderStatus.this);
							listView.setAdapter(adapter);
						}
					}else{
						if (updateData.size() < 20) {							
							listView.removeFooterView(footView);
						}
						adapter.upDate(updateData);
					}
					for(int i=0;i<data.size();i++){
						System.out.println("====>>>"+data.get(i).get("user_name"));
					}
				} else {
					// When no rows come back and nothing was ever loaded, the screen closes.
					// Otherwise the footer is removed so no further page requests can be made.
					FDToastUtil.show(OrderStatus.this, R.string.tip_no_data);
					if (data == null) {
						finish();
					}
					listView.removeFooterView(footView);
				}
			}
				break;
			}
		}

	}

	private ArrayList<HashMap<String, Object>> updateData;
	private ArrayList<HashMap<String, Object>> data;

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		// The clicked view is compared by identity with the footer, and a footer tap starts a new
		// load for the page held in YM.
		if (footView == arg1) {
			LoadDataThread loadDataThread = new LoadDataThread(handler);
			loadDataThread.start();
		} else {
			Intent intent = new Intent(OrderStatus.this, ApplyedItem.class);
			// A record without user_id passes an empty string as the "id" extra.
			intent.putExtra("id", data.get(arg2).get("user_id") == null ? ""
					: data.get(arg2).get("user_id").toString());
			startActivity(intent);
		}
	}
}
