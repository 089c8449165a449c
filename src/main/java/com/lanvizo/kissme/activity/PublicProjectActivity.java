/*
 * Shows a list of items fetched over HTTP for the HomeModel passed in the launching intent, and
 * sends each tap to a detail, intro or login screen. onCreate reads the model and child type, then
 * starts a LoadTask. Each task passes the counter YM to childModel.getValues and increments YM
 * after every fetch made while connected. The first non-empty result becomes the adapter's backing
 * list, and later results, loaded by tapping the footer view, go to the adapter's upDate. Network
 * failures reach a Handler that closes the loading dialog and shows a toast.
 */
package com.lanvizo.kissme.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.briveto.net.fastdevelop.listener.FDNetworkExceptionListener;
import com.briveto.net.fastdevelop.utils.FDDialogUtil;
import com.briveto.net.fastdevelop.utils.FDNetUtil;
import com.briveto.net.fastdevelop.utils.FDToastUtil;
import com.lanvizo.kidsme.R;
import com.lanvizo.kissme.adapter.KidsAdapter;
import com.lanvizo.kissme.model.HomeModel;
import com.lanvizo.kissme.model.KidsApplication;
import com.lanvizo.kissme.utils.HttpUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class PublicProjectActivity extends Activity implements AdapterView.OnItemClickListener{
     private ListView listView;
     View footView;
     HomeModel homeModel;
     private KidsAdapter adapter;
     KidsApplication kidsApplication;
     /**
      * Passed to childModel.getValues on every fetch; starts at 0 and is incremented only after a
      * fetch made while connected.
      */
     private int YM=0;
     /**
      * Stays null until the first non-empty result, and that null check decides whether a result
      * creates the adapter or is appended to it.
      */
     private ArrayList<HashMap<String, Object>> data;
     /**
      * Holds the latest fetch result; it is cleared at the start of each background run and
      * returned as the task result.
      */
     private ArrayList<HashMap<String, Object>> updateData;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_public_project);
		initViews();
		// The intent must carry both "model" and "childType" extras, and homeModel must be set
		// before LoadTask is built, because its constructor reads getTagName().
		this.homeModel=(HomeModel) getIntent().getExtras().get("model");
		homeModel.setChildType((Integer) getIntent().getExtras().get("childType"));
		LoadTask task=new LoadTask();
		task.execute();
		kidsApplication=(KidsApplication) getApplication();
		// Inflated once and attached to the list only when the first result holds at least 20
		// rows.
		footView=LayoutInflater.from(this).inflate(R.layout.listview_footview, null);
		listView.setOnItemClickListener(this);
	}
	
	private void initViews() {
		listView=(ListView) findViewById(R.id.listView);
	}
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	/**
	 * The task is also the network listener passed to getUrlContext, so timeouts and exceptions
	 * during a fetch come back through its callbacks.
	 */
	private class LoadTask extends AsyncTask<Integer, Integer, ArrayList<HashMap<String, Object>>> implements FDNetworkExceptionListener{

         Dialog dialog;
         ArrayList<Object> tagNameList=new ArrayList<Object>();
         /**
          * Builds a one-entry tag list, with name "NULL" and the model's tag name, that is sent
          * with each request.
          */
         public LoadTask() {
        	 HashMap<String, Object> map=new HashMap<String, Object>();
        	 map.put("name", "NULL");
        	 map.put("tag", homeModel.getTagName());
        	 tagNameList.add(map);
		}
         
		@Override
		protected void onPreExecute() {
			// The loading dialog is created before the background work and cancelled by
			// onPostExecute, networkDisable and handler cases 1 and 2.
			dialog=FDDialogUtil.create(PublicProjectActivity.this, ""
					, null, null, R.drawable.loading, 0);
		}

		@Override
		protected ArrayList<HashMap<String, Object>> doInBackground(
				Integer... params) {
			if(updateData!=null){
				updateData.clear();
			}
			// Without a connection, message 0 posts the no-network toast, networkDisable closes
			// the dialog, and the cleared or null updateData is returned.
			if (FDNetUtil.isConn(PublicProjectActivity.this)) {
				HttpUtils http=HttpUtils.get();
				for(int i=0;i<homeModel.keys.length;i++){
           	     System.out.println("key==="+homeModel.keys[i]);
           	     System.out.println("value==="+homeModel.childModel.getValues(YM,(Integer)getIntent().getExtras().get("childType")).get(i));
                }
				System.out.println("url==="+homeModel.Url);
				// Values for the keys come from getValues(YM, childType), and the logging loop
				// above reads them by key index.
				updateData= http.getUrlContext(PublicProjectActivity.this, homeModel.keys, homeModel.childModel.getValues(YM,(Integer)getIntent().getExtras().get("childType")), homeModel.Url, tagNameList, this);
				YM++;
				System.out.println("1111111result:::"+String.valueOf(updateData));
		    }else {
				
			    mHandler.sendEmptyMessage(0);
			    networkDisable();
		    } 
			
			return updateData;
		}

		@Override
		protected void onPostExecute(ArrayList<HashMap<String, Object>> result) {
			super.onPostExecute(result);
			// A non-empty result builds the adapter the first time and is appended afterwards; a
			// null or empty result shows the no-data toast and removes the footer.
			if(result!=null&&result.size()>=1){
				dialog.cancel();
				if(data==null){
				// A shallow clone, so clearing updateData on the next run does not empty data,
				// though both lists share the same row maps.
				data=(ArrayList<HashMap<String, Object>>) updateData.clone();
				for(int i=0;i<data.size();i++){
					for(int j=0;j<homeModel.from.length;j++){
						// Each field named in from that is null, empty or "0" is replaced by the
						// marker "@#$-1"; a row whose field is "0" ends up holding "@#$-1". Rows
						// added later through upDate are passed on unchanged.
						if(data.get(i).get(homeModel.from[j])==null||"".equals(data.get(i).get(homeModel.from[j]))||"0".equals(data.get(i).get(homeModel.from[j]))){
							data.get(i).put(homeModel.from[j], "@#$-1");
						}
					}
				}
				// With 20 or more rows, the footer is added before setAdapter and the launcher
				// icon is given to the adapter; with fewer rows, the default image is used and no
				// footer is added.
				if(data.size()>=20){
					 listView.addFooterView(footView);
					 adapter=new KidsAdapter(PublicProjectActivity.this, data, R.layout.item_public_project, homeModel.from, homeModel.to, null, "KidsMe", 400, R.drawable.ic_launcher);
					 listView.setAdapter(adapter);
					 
				 }else{
					 adapter=new KidsAdapter(PublicProjectActivity.this, data, R.layout.item_public_project, homeModel.from, homeModel.to, null, "KidsMe", 400, R.drawable.default_img_215_150);
					 listView.setAdapter(adapter);
					 
				 }
				
			}else{
					// A later batch of fewer than 20 rows removes the footer, so no further loads
					// can be started from it.
					if(updateData.size()<20){
						listView.removeFooterView(footView);
					}
				
				// Passes the new rows along with the current size of data.
				adapter.upDate(updateData,data.size());
				
			}
			}else{
				dialog.cancel();
				FDToastUtil.show(PublicProjectActivity.this, getString(R.string.tip_no_data));
				listView.removeFooterView(footView);
			}
			
		}

		@Override
		public void networkException() {
			mHandler.sendEmptyMessage(2);
		}
		@Override
		public void connectionTimeOut() {	
			mHandler.sendEmptyMessage(1);
		}

		@Override
		public void networkDisable() {
			dialog.cancel();		
		}

		@Override
		public void resultIsNull() {

		}
		
		/**
		 * Codes: 0 no network, 1 timeout, 2 network exception. The Handler is created with the
		 * task, so a task built on the main thread handles these messages there.
		 */
		private Handler mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				
				switch (msg.what) {
				case 0 : 
					FDToastUtil.show(PublicProjectActivity.this, getString(R.string.tip_no_network));
					break;
				case 1 : 
					dialog.cancel();
					FDToastUtil.show(PublicProjectActivity.this, getString(R.string.tip_connection_timeout));
					break;
				case 2 : 
					dialog.cancel();
					FDToastUtil.show(PublicProjectActivity.this, getString(R.string.tip_network_exception));
					break;
				}
				
			}
			
		};
		
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int who, long id) {
		// A footer tap starts another LoadTask, which fetches with the current YM.
		if (footView==v) {
			 LoadTask task=new LoadTask();
	           task.execute();
		}else{
			Intent intent;
			// A logged-in user on any title other than the fixed one goes to ProjectInfo; that
			// fixed title always opens LatestInformationInfo; anyone else goes to LoginActivity
			// with type and child title.
			if(kidsApplication.loginData!=null&&!homeModel.title.equals("产品介绍")){
			 intent=new Intent(this, ProjectInfo.class);
			 intent.putExtra("data", data.get(who));
			 intent.putExtra("url1", homeModel.exchangeUrl);
			 intent.putExtra("url2", homeModel.orderUrl);
			 intent.putExtra("type", homeModel.type+"");
			 
			}else if(homeModel.title.equals("产品介绍")){
				 intent=new Intent(this, LatestInformationInfo.class);
				 intent.putExtra("data", data.get(who));
			}else{
				intent=new Intent(this, LoginActivity.class);
				intent.putExtra("type", homeModel.type+"");
				intent.putExtra("tag", homeModel.childModel.title);
			}
			startActivity(intent);
		}
	}
}
