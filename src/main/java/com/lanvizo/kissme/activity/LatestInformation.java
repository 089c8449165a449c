/*
 * Shows a carousel of images above a horizontal gallery, fills both from one list fetched by an
 * AsyncTask, and opens a detail screen for a tapped item. onCreate wires the views, sizes the
 * carousel and starts a LoadTask. Each task sends the page index YM with a page size of 5 to the
 * Intent's "url" extra, then increments YM. The first result with data builds the dots, the
 * carousel and the adapter, and later results are appended to the gallery. The Intent's "title"
 * extra decides whether the header is shown and whether items are labelled by "title" or "name".
 */
package com.lanvizo.kissme.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briveto.net.fastdevelop.listener.FDNetworkExceptionListener;
import com.briveto.net.fastdevelop.listener.FDOnPageChangeListener;
import com.briveto.net.fastdevelop.utils.FDDialogUtil;
import com.briveto.net.fastdevelop.utils.FDNetUtil;
import com.briveto.net.fastdevelop.utils.FDToastUtil;
import com.briveto.net.fastdevelop.utils.FDUnitUtil;
import com.lanvizo.kidsme.R;
import com.lanvizo.kissme.adapter.KidsAdapter;
import com.lanvizo.kissme.custom.FDAlignLeftGallery;
import com.lanvizo.kissme.custom.FDViewPager;
import com.lanvizo.kissme.utils.DisplayMetrics;
import com.lanvizo.kissme.utils.HttpUtils;
import com.lanvizo.kissme.utils.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 资讯
 */
public class LatestInformation extends Activity implements FDAlignLeftGallery.IOnItemClickListener {
	
	/*ViewPager*/
	private FDViewPager viewpager;
	/**
	 * Items of the "top" block, set once by the first load and read again when a carousel page is
	 * tapped.
	 */
	private ArrayList<HashMap<String, Object>> ViewPagerData;
	
	/**
	 * Row of dot indicators, holding one inflated dot per carousel page, so child index equals
	 * page position.
	 */
	LinearLayout point_ll;
	ArrayList<View> dot_Views=new ArrayList<View>();
	
	/*底部Gallery*/
	private FDAlignLeftGallery gallery;
	/**
	 * Items of the "bottom" block; it stays null until the first load, and being null together
	 * with ViewPagerData marks that load.
	 */
	private ArrayList<HashMap<String,Object>> GalleryData;
	private KidsAdapter kidsAdapter;
	
	private TextView title_tv;
	private String title_str;
	
	/**
	 * Index of the focused dot, so onPageSelected can reset it; 0 matches the first dot being
	 * focused after the load.
	 */
	int oldPosition;
	
	/**
	 * Last parsed response, shared by every LoadTask and cleared at the start of each background
	 * run.
	 */
	private ArrayList<HashMap<String, Object>> updateData;
	
	/**
	 * Zero-based page number sent as "page"; it advances after each request made with a
	 * connection, so the next load asks for the next page.
	 */
	private int YM=0;
	/**
	 * When true, the last gallery item acts as a load-more trigger; it is copied from the adapter
	 * after the first load and recomputed on each append.
	 */
	private boolean isGalleryPagination=false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_latest_information);
		
		initViews();
		
		setLayoutParams();
		
		viewpager.setFDOnPageChangeListener(fdOnPageChangeListener);
		
		// equals is called on the extra, so the caller must supply "title"; any other title hides
		// the top bar and switches to the name-labelled layout.
		title_str = getIntent().getStringExtra("title");
		if(!title_str.equals("最新资讯")){
			findViewById(R.id.top).setVisibility(View.GONE);
		}else{
			title_tv.setText(title_str);
		}
		
		gallery.setCount(2);
		gallery.setOnItemClickListener(this);
		
		// First request, sent with YM at 0.
		LoadTask loadTask = new LoadTask();
		loadTask.execute();
	}
	
	private void initViews() {
		point_ll = (LinearLayout) findViewById(R.id.linearLayout1);
		viewpager = (FDViewPager) findViewById(R.id.viewPager);
		gallery = (FDAlignLeftGallery) findViewById(R.id.gallery);
		title_tv = (TextView) findViewById(R.id.title_tv);
	}
	
	private void setLayoutParams() {
		// Height is 0.609375 of screen width; for example, 640 px wide gives 390 px, matching the
		// 640x390 placeholder image.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, (int) (DisplayMetrics.getWidth(this) * 0.609375f));
		viewpager.setLayoutParams(lp);
	}
	
	public void back(View v){
		finish();
	}
	
	private FDOnPageChangeListener fdOnPageChangeListener = new FDOnPageChangeListener() {
		
		@Override
		public void onPageSelected(int position) {
			// Unfocuses the previous dot before focusing the new one; this relies on exactly one
			// dot child per page.
			point_ll.getChildAt(oldPosition).findViewById(R.id.dot).setBackgroundResource(R.drawable.dot_normal);
			point_ll.getChildAt(position).findViewById(R.id.dot).setBackgroundResource(R.drawable.dot_focused);
			oldPosition=position;
		}
		
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {}
		
		@Override
		public void onPageScrollStateChanged(int arg0) {}
	};
	
	/**
	 * A new instance is made for each request because an AsyncTask can execute only once; it also
	 * serves as the network error listener and the carousel click listener.
	 */
	private class LoadTask extends AsyncTask<Integer, Integer, ArrayList<HashMap<String, Object>>> implements FDNetworkExceptionListener, FDViewPager.FDViewPageClickListener{
		
		Dialog dialog;
		
		/**
		 * Describes two blocks, "top" and "bottom", parsed with the same field list; onPostExecute
		 * reads them at result index 0 and 1.
		 */
		ArrayList<Object> tagNameList = new ArrayList<Object>();
	  
	  private String[] keys = { "page", "page_num" };
	  private ArrayList<String> values = new ArrayList<String>();
	  
	  public LoadTask() {
			
			HashMap<String, Object> map1 = new HashMap<String, Object>();
			map1.put("name", "top");
			ArrayList<String> listName1 = new ArrayList<String>();
			listName1.add("id");
			// The label field is "title" on the latest-information screen and "name" otherwise.
			if(!title_str.equals("最新资讯"))
				listName1.add("name");
			else
				listName1.add("title");
			listName1.add("small_pic");
			listName1.add("big_pic");
			listName1.add("content");
			map1.put("tag", listName1);
			
			HashMap<String, Object> map2 = new HashMap<String, Object>();
			map2.put("name", "bottom");
			map2.put("tag", listName1);
			
			tagNameList.add(map1);
			tagNameList.add(map2);
		}
		
		@Override
		protected void onPreExecute() {
			dialog = FDDialogUtil.create(LatestInformation.this, "", null, null, R.drawable.loading, 0);
		}
		
		@Override
		protected ArrayList<HashMap<String, Object>> doInBackground(Integer... params) {
			
			if(updateData != null) updateData.clear();
			
			// Without a connection the toast is posted to the main thread, and the null or cleared
			// updateData sends onPostExecute into its no-data branch.
			if (FDNetUtil.isConn(LatestInformation.this)) {
				HttpUtils http = HttpUtils.get();
				values.clear();
				
				// Values pair with keys by order: "page" gets YM and "page_num" gets 5.
				values.add(String.valueOf(YM));
				values.add("5");
				
				updateData = http.getUrlContext(LatestInformation.this, keys, values, 
						getIntent().getStringExtra("url"), tagNameList, this);
				YM++;
			} else {
				mHandler.sendEmptyMessage(0);
				networkDisable();
			}
			return updateData;
		}
		
		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(ArrayList<HashMap<String, Object>> result) {
			super.onPostExecute(result);
			if (result != null && result.size() >= 1) {
				dialog.cancel();
				// Both lists are null only before the first successful load, which selects full
				// setup over appending.
				if (ViewPagerData == null && GalleryData == null) {
					if (result.get(0).get("top") != null) {
						ViewPagerData = (ArrayList<HashMap<String, Object>>) result.get(0).get("top");
						ArrayList<Object> images = new ArrayList<Object>();
						
						for(int i=0;i<ViewPagerData.size();i++){
							View view=getLayoutInflater().inflate(R.layout.item_viewpager_dot, null);
							// The carousel shows only the first picture of each item's big_pic
							// list.
							images.add(StringUtil.getPicStringArray((String)ViewPagerData.get(i).get("big_pic")).get(0));
							dot_Views.add(view);
							point_ll.addView(view);
						}
						if(ViewPagerData.size()>0)
							point_ll.getChildAt(0).findViewById(R.id.dot).setBackgroundResource(R.drawable.dot_focused);
						
						viewpager.initFDViewPagerWithImageView(images, "KidsMe", R.drawable.default_img_640_390, 300, this, false, null, null);
					}
					
					if(result.size()>1&&result.get(1).get("bottom")!=null){
						GalleryData = (ArrayList<HashMap<String, Object>>) result.get(1).get("bottom");
						
						String[] from;
						int type;
						// The name layout uses type 2 with 12 dp spacing, and the title layout
						// uses type 1.
						if(!title_str.equals("最新资讯")){
							from = new String[] { "small_pic", "name"};
							type=2;
							gallery.setSpacing(FDUnitUtil.dp2px(LatestInformation.this, 12));
						}else{
							from = new String[] { "small_pic", "title"};
							type=1;
						}
						int[] to = new int[] { R.id.imageView, R.id.name };
						
						kidsAdapter = new KidsAdapter(LatestInformation.this, GalleryData,
								R.layout.item_gallery, from, to, null,
								"KidsMe", 400, R.drawable.default_img_300_340);
						
						gallery.setAdapter(kidsAdapter);
						
						kidsAdapter.setType(type);
						// The adapter decides, after the first page, whether a load-more entry
						// exists.
						isGalleryPagination = kidsAdapter.isGalleryPagination;
					}
				} else {
					if(result.size()>1&&result.get(1).get("bottom")!=null){
						ArrayList<HashMap<String,Object>> al=(ArrayList<HashMap<String, Object>>) result.get(1).get("bottom");
						
						if(isGalleryPagination){
							kidsAdapter.upDate(al, GalleryData.size()-1);//去掉最后一个
							// A full page of 5 means more may follow and keeps paging on; for
							// example, 3 new items turn it off.
							if(al.size()>=5){
								isGalleryPagination=true;
							}else{
								isGalleryPagination=false;
							}
							kidsAdapter.setIsGalleryPagination(isGalleryPagination);
						}else{
							kidsAdapter.upDate(al, GalleryData.size());
						}
					}
				}
			} else {
				dialog.cancel();
				FDToastUtil.show(LatestInformation.this, getString(R.string.tip_no_data));
			}
			
		}
		
		/**
		 * Created with no Looper argument while the task is built on the main thread, so messages
		 * run there. Message 0 means no network, 1 means timeout and 2 means network exception;
		 * only 1 and 2 close the dialog.
		 */
		private Handler mHandler=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 0:
					FDToastUtil.show(LatestInformation.this, getString(R.string.tip_no_network));
					break;
				case 1:
					dialog.cancel();
					FDToastUtil.show(LatestInformation.this, getString(R.string.tip_connection_timeout));
					break;
				case 2:
					dialog.cancel();
					FDToastUtil.show(LatestInformation.this, getString(R.string.tip_network_exception));
					break;
				default:
					break;
				}
			}
		};
		
		@Override
		public void connectionTimeOut() {
			mHandler.sendEmptyMessage(1);
		}
		@Override
		public void networkException() {
			mHandler.sendEmptyMessage(2);
		}
		
		@Override
		public void networkDisable() {}
		
		@Override
		public void resultIsNull() {}
		
		@Override
		public void fdViewPageClick(int position) {
			Intent intent = new Intent(LatestInformation.this, LatestInformationInfo.class);
			intent.putExtra("data", (Serializable)ViewPagerData.get(position));
			startActivity(intent);
		}
	}
	
	@Override
	public void onItemClick(int position) {
		// With paging on, the last gallery position fetches the next page with a fresh task; any
		// other position opens the detail screen with that item's map.
		if(isGalleryPagination&&position==GalleryData.size()-1){
			LoadTask loadTask = new LoadTask();
			loadTask.execute();
		}else{
			Intent intent = new Intent(LatestInformation.this, LatestInformationInfo.class);
			intent.putExtra("data", (Serializable)GalleryData.get(position));
			startActivity(intent);
		}
	}
}
