/*
 * Shows a list of projects for a member, fetched off the main thread. onCreate sets the title and
 * starts LoadDataThread. That thread posts message 0 to open a loading dialog, requests the rows
 * with a member id and URL taken from the intent or from defaults, stores them in data, then posts
 * message 1. Its handleMessage then closes the dialog. It either binds the rows to the list
 * through ApplyedItemAdapter or, when none came back, shows a toast and closes the screen.
 */
package com.lanvizo.kissme.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;

import com.briveto.net.fastdevelop.custom.FDActivity;
import com.briveto.net.fastdevelop.custom.FDThread;
import com.briveto.net.fastdevelop.listener.FDHandlerListener;
import com.briveto.net.fastdevelop.utils.FDDialogUtil;
import com.briveto.net.fastdevelop.utils.FDToastUtil;
import com.lanvizo.kidsme.R;
import com.lanvizo.kissme.adapter.ApplyedItemAdapter;
import com.lanvizo.kissme.model.Interfaces;
import com.lanvizo.kissme.model.KidsApplication;
import com.lanvizo.kissme.utils.HttpUtils;
import com.lanvizo.kissme.utils.TitleUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class ApplyedItem extends FDActivity implements View.OnClickListener{
	private KidsApplication kidsApplication;
	private ListView listView;
	/**
	 * Rows returned by the request; written on the worker thread before message 1 is sent, and
	 * read by handleMessage case 1.
	 */
	private ArrayList<HashMap<String, Object>> data;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_applyed_item);
		// A url extra selects the title with the no-evaluation string instead; both titles have
		// any full-width colon removed.
		if(getIntent().getStringExtra("url")==null)
		{
			TitleUtil.setTitle(this, getString(R.string.applyed_item).replace("：", ""));
		}else {
			TitleUtil.setTitle(this, getString(R.string.no_evaluation_item).replace("：", ""));
		}
		
		kidsApplication = (KidsApplication) getApplication();
		initViews();
		LoadDataThread loadDataThread = new LoadDataThread(handler);
		loadDataThread.start();
	}

	private void initViews() {
		listView = (ListView) findViewById(R.id.listView);
	}
	
	private class LoadDataThread extends FDThread implements FDHandlerListener{
		Dialog dialog;//建立一个dialog
		/**
		 * Holds one tag description, named NULL and listing seven field tags, which is passed to
		 * getUrlContext along with the request.
		 */
		ArrayList<Object> tagNameList = new ArrayList<Object>();//JSON的数据
		ArrayList<String> values;
		/**
		 * Parallel to values: run adds the single id, so keys and values line up at index 0.
		 */
		String[] keys = {"member_id"};//键值
		
		public LoadDataThread(Handler handler) {
			super(handler, fdThreadListener);
			ApplyedItem.this.setFDHandlerListener(this);
			HashMap<String, Object> tagNameMap1 = new HashMap<String, Object>();
			tagNameMap1.put("name", "NULL");
			ArrayList<String> tagNames1 = new ArrayList<String>();
			tagNames1.add("project_id");
			tagNames1.add("title");
			tagNames1.add("per_credit");
			tagNames1.add("classify_flag");
			tagNames1.add("from_flag");
			tagNames1.add("status_flag");
			tagNames1.add("order_id");
			tagNameMap1.put("tag", tagNames1);
			tagNameList.add(tagNameMap1);
		}
		
		@Override
		public void run() {
			super.run();
			handler.sendEmptyMessage(0);
			
			values = new ArrayList<String>();
			String id;
			// The intent's id wins, otherwise the logged-in loginData is sent; e.g. opening with
			// no extras queries get_client_applyed_project for the current user.
			if(getIntent().getStringExtra("id")!=null){
				id = getIntent().getStringExtra("id");
			}else {
				id = kidsApplication.loginData;
			}
			String url;
			if(getIntent().getStringExtra("url")!=null){
				url = getIntent().getStringExtra("url");
			}else {
				url = Interfaces.get_client_applyed_project;
			}
			values.add(id);
			//调用网络实现单例模式获取服务器返回的数据
			HttpUtils http = HttpUtils.get();
			data = http.getUrlContext(ApplyedItem.this, keys, values, url, tagNameList, fdNetworkExceptionListener);
			
			handler.sendEmptyMessage(1);
		}

		@Override
		public void handleMessage(Message msg) {
			// Case 1 dismisses the dialog created in case 0, so message 0 must arrive first; run
			// sends it before starting the request.
			switch (msg.what) {
			case 0:
				dialog = FDDialogUtil.create(ApplyedItem.this, "", null, null, R.drawable.loading, 0);
				break;
			case 1:
				dialog.dismiss();
				// A null or empty result ends the screen after the toast, rather than showing an
				// empty list.
				if(data ==null || data.size()<1){
					FDToastUtil.show(ApplyedItem.this, R.string.tip_no_data);
					finish();
				}else {
					ApplyedItemAdapter adapter = new ApplyedItemAdapter(data, ApplyedItem.this);//设置listView项目
					listView.setAdapter(adapter);
				}
				break;
			default:
				break;
			}
		}
		
	}
	
	public void back(View v) {
		finish();
	}
	
	/**
	 * Any click opens Comment without extras.
	 */
	@Override
	public void onClick(View v) {
		Intent intent = new Intent(this,Comment.class);
		startActivity(intent);
	}
}
