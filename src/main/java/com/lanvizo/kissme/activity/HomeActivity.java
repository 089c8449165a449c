/*
 * Builds the home screen by showing cached banner images at once, then starting two background
 * tasks: a version check that may open an update prompt, and a banner download that replaces the
 * cache and pager. The dot row in point_ll, its mirror list dot_Views and oldPosition are shared
 * by the page-change listener and LoadTaskPic, which rebuilds the dots after a download. Login
 * state lives on the KidsApplication object: onClick reads it to pick a screen, onStart reads it
 * to label the button, and login() clears it.
 */
package com.lanvizo.kissme.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.briveto.net.fastdevelop.listener.FDNetworkExceptionListener;
import com.briveto.net.fastdevelop.listener.FDOnPageChangeListener;
import com.briveto.net.fastdevelop.utils.FDNetUtil;
import com.briveto.net.fastdevelop.utils.FDSharedPreferencesUtil;
import com.briveto.net.fastdevelop.utils.FDToastUtil;
import com.lanvizo.kidsme.R;
import com.lanvizo.kissme.custom.FDViewPager;
import com.lanvizo.kissme.model.Interfaces;
import com.lanvizo.kissme.model.KidsApplication;
import com.lanvizo.kissme.update.UpdateManager;
import com.lanvizo.kissme.update.Update_download;
import com.lanvizo.kissme.utils.DisplayMetrics;
import com.lanvizo.kissme.utils.NetUtil;
import com.lanvizo.kissme.utils.SharedPreferencesUtil;
import com.lanvizo.kissme.utils.StringUtil;

import java.util.ArrayList;

import org.json.JSONObject;

public class HomeActivity extends Activity implements View.OnClickListener{
	private ImageView guide_imageView;
	private FDViewPager viewpager;
	LinearLayout point_ll;
	/**
	 * Holds one inflated dot per banner image, in the same order as the children of point_ll.
	 */
	ArrayList<View> dot_Views = new ArrayList<View>();
	private ArrayList<Object> images;
	KidsApplication kidsApplication;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		//版本信息返回后在UI线程检查更新，不阻塞界面
		Update_download ud = new Update_download(this) {
			@Override
			protected void onPostExecute(String data) {
				// The version response can arrive after the screen has begun finishing; returning
				// here keeps an update prompt from opening on a closing activity.
				if (isFinishing()) {
					return;
				}
	  try {
        // The response must be JSON with an integer "version" and a string "url"; any parse error
        // or missing key falls into the catch, so no prompt is shown.
        JSONObject jsonObject = new JSONObject(data);
        int version = jsonObject.getInt("version");
        PackageManager packageManager = getPackageManager(); 
  		//getPackageName()是当前类的包名，0代表是获取版本信息 
  		PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(),0);
    	int version_max =packInfo.versionCode;  
    	
       
        // An update is offered only when the server version is greater: with versionCode 5, a
        // server value of 6 prompts, while 5 or 4 does not.
        if (version_max < version) {
        	String downloadurl = jsonObject.getString("url");
        	UpdateManager manager = new UpdateManager(HomeActivity.this,downloadurl);
    		//检查软件更新  
    		 manager.checkUpdateInfo();  
        }else
        {
        	
        	System.out.println("=====>>>>版本不需要更新");
        }
         
       
    } catch (Exception e) {
    	e.printStackTrace();
    }
			}
		};
		ud.execute("");
		// initViews must run before setLayoutParams and the pager setup below, because both use
		// viewpager and point_ll.
		initViews();
		setLayoutParams();
		kidsApplication = (KidsApplication) getApplication();
		LoadTaskPic loadTaskPic = new LoadTaskPic();
		// The download runs at the same time as the cached images are shown below; when it
		// succeeds, onPostExecute replaces them.
		loadTaskPic.execute();
		
		// Banners saved by an earlier successful download; if the cache holds nothing, no dots are
		// added and none is focused.
		images = SharedPreferencesUtil.getArray(this, "mainPic");
		for (int i = 0; i < images.size(); i++) {
			View view = getLayoutInflater().inflate(R.layout.item_viewpager_dot, null);
			dot_Views .add(view);
			point_ll.addView(view);
		}
		if (images.size() > 0) {
			// The first dot starts focused to match page 0, which is also the default value of
			// oldPosition.
			point_ll.getChildAt(0).findViewById(R.id.dot).setBackgroundResource(R.drawable.dot_focused);
		}
		viewpager.setFDOnPageChangeListener(fdOnPageChangeListener);
		viewpager.initFDViewPagerWithImageView(images,"KidsMe", R.drawable.default_img_640_300,300, null, false,null,null);
		// When no firstOpen flag is stored, the flag is saved and the guide overlay stays visible;
		// on later launches the overlay is hidden at once.
		if (FDSharedPreferencesUtil.get(this, "KidsMe", "firstOpen").equals("")) {
			FDSharedPreferencesUtil.save(this, "KidsMe", "firstOpen", "1");
		} else {
			guide_imageView.setVisibility(View.GONE);
		}
	}
	
	private void initViews() {
		viewpager = (FDViewPager) findViewById(R.id.viewPager);
		findViewById(R.id.activity_area_ll).setOnClickListener(this);
		findViewById(R.id.business_school_ll).setOnClickListener(this);
		findViewById(R.id.help_sales_tool_ll).setOnClickListener(this);
		findViewById(R.id.latest_information_ll).setOnClickListener(this);
		findViewById(R.id.my_site_ll).setOnClickListener(this);
		findViewById(R.id.new_product_launch_ll).setOnClickListener(this);
		findViewById(R.id.mom_club_ll).setOnClickListener(this);	
		findViewById(R.id.product_presentation_ll).setOnClickListener(this);
		guide_imageView = (ImageView) findViewById(R.id.guide_imageView);
		guide_imageView.setOnClickListener(this);
		point_ll = (LinearLayout) findViewById(R.id.linearLayout1);
	}
	private void setLayoutParams() {
		// Keeps the banner at the 640:300 ratio of the default image, e.g. a 640 px wide screen
		// gives a height of 640 × 0.46875 = 300 px.
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int)(DisplayMetrics.getWidth(this)*0.46875f));
		viewpager.setLayoutParams(lp);
	}
	@Override
	public void onClick(View v) {
		Intent intent = null;
		// Clearing the remembered tab makes HomeProjectActivity open on its first tab, because it
		// restores a tab only when this field is non-null.
		kidsApplication.CurrentTabByTag = null;
		switch (v.getId()) {
		case R.id.activity_area_ll:
			intent = new Intent(this, HomeProjectActivity.class);
			intent.putExtra("type", "1");
			break;
		case R.id.business_school_ll:
			intent = new Intent(this, HomeProjectActivity.class);
			intent.putExtra("type", "2");
			break;
		case R.id.help_sales_tool_ll:
			intent = new Intent(this, HomeProjectActivity.class);
			intent.putExtra("type", "3");
			break;
		case R.id.latest_information_ll:
			intent = new Intent(this, LatestInformation.class);
			intent.putExtra("url", Interfaces.news);
			intent.putExtra("title", "最新资讯");
			intent.putExtra("type", "4");
			break;
		case R.id.my_site_ll:
			// Without login data the login screen opens; otherwise is_client picks the screen: "1"
			// gives MyDomain, "2" gives MyDomainMarket and any other value gives MyDomainProxy.
			if (kidsApplication.loginData == null || kidsApplication.is_client == null) {
				intent = new Intent(this,LoginActivity.class);
				intent.putExtra("name", "我的地盘");
			} else {
				if (kidsApplication.is_client.equals("1")) {
					intent = new Intent(this, MyDomain.class);
				} else if(kidsApplication.is_client.equals("2")){
					intent = new Intent(this, MyDomainMarket.class);
				} else {
					intent = new Intent(this, MyDomainProxy.class);
				}
			}
			break;
		case R.id.new_product_launch_ll:
			intent = new Intent(this, HomeProjectActivity.class);
			intent.putExtra("type", "16");
			break;
		case R.id.mom_club_ll:
			// This tile only shows a toast, so intent stays null and no screen starts.
			FDToastUtil.show(this, "正在进行中，敬请期待！");
			break;		
		case R.id.product_presentation_ll:
			intent = new Intent(this, HomeProjectActivity.class);
			intent.putExtra("type", "19");
			break;		
		case R.id.guide_imageView:
			guide_imageView.setVisibility(View.GONE);
			break;		
		}
		if (intent!=null) {
			startActivity(intent);
		}
	}
	/**
	 * The button text decides the action. If it reads the login string, LoginActivity opens.
	 * Otherwise the session fields on the application and the saved credentials in the "KidsMe"
	 * preferences are cleared, and the text goes back to the login string.
	 */
	public void login(View view) {
		Button login_btn = (Button) view;
		if (login_btn.getText().equals(getString(R.string.login))) {
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
		} else {
			kidsApplication.loginData = null;
			kidsApplication.is_client = null;
			kidsApplication.credit = null;
			kidsApplication.name = null;
			SharedPreferences.Editor editor = FDSharedPreferencesUtil.getEditor(this, "KidsMe");
			editor.putString("is_client", "");
			editor.putString("loginData", "");
			editor.putString("credit", "");
			editor.putBoolean("isRemember_me", false);
			editor.putBoolean("isAutomatic_login", false);
			editor.putString("passwd", "");
			editor.putString("name", "");
			// commit writes synchronously, so the cleared values are stored before the button
			// changes.
			editor.commit();
			String btnText = getString(R.string.login);
			login_btn.setText(btnText);
		}
	}
	@Override
	protected void onStart() {
		super.onStart();
		Button login_btn = (Button) findViewById(R.id.login_btn);
		if (kidsApplication.loginData != null) {
			String btnText = getString(R.string.canceled);
			login_btn.setText(btnText);
		}
	}
	/**
	 * Fetches the banner list from Interfaces.index_pic with a 30000 ms timeout. Passing itself as
	 * the listener lets fdNetUtil report timeouts and errors, which are turned into toasts through
	 * mHandler.
	 */
	private class LoadTaskPic extends AsyncTask<Integer, Integer, String> implements FDNetworkExceptionListener{
		FDNetUtil fdNetUtil = new FDNetUtil();
		@Override
		protected void onPreExecute() {
			
		}
		@Override
		protected String doInBackground(Integer... params) {
			// When offline, the empty string is returned and handed to parsing in onPostExecute.
			String value = "";
			if(NetUtil.isConnectingToInternet(HomeActivity.this)){
				value = fdNetUtil.getString(HomeActivity.this, Interfaces.index_pic, 30000, this);
			} else {
				mHandler.sendEmptyMessage(0);
				networkDisable();
			}
			return value;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Both a null result and "-1" show the no-data toast; any other string is parsed as a
			// picture list.
			if(result == null){
				FDToastUtil.show(HomeActivity.this, getString(R.string.tip_no_data));
			} else {
				System.out.println("data==="+result);
				if(result.equals("-1")){
					FDToastUtil.show(HomeActivity.this, getString(R.string.tip_no_data));
				} else {
					ArrayList<Object> images = StringUtil.getPicStringArray(result);
					// Only a non-empty parsed list replaces the cache and the pager, so a failed
					// or empty download leaves the cached banners on screen.
					if(images.size()>0){
						SharedPreferencesUtil.saveArray(images, HomeActivity.this, "mainPic");
						viewpager.initFDViewPagerWithImageView(images,"KidsMe", R.drawable.default_img_640_300,300, null, false,null,null);
						//清空
						int count = point_ll.getChildCount();
						// count is read before the loop because each removal shrinks the child
						// list; removing index 0 count times empties both point_ll and dot_Views.
						for(int i=0;i<count;i++){
							point_ll.removeViewAt(0);
							dot_Views.remove(0);
						}
						for(int i=0;i<images.size();i++){
							System.out.println("i2==="+i);
							View view = getLayoutInflater().inflate(R.layout.item_viewpager_dot, null);
							dot_Views .add(view);
							point_ll.addView(view);
						}
						if (images.size() > 0) {
							point_ll.getChildAt(0).findViewById(R.id.dot).setBackgroundResource(R.drawable.dot_focused);
						}
						//圆点已重建，第一页为当前页
						oldPosition = 0;
					} 
				}
			}
		}
		@Override
		public void connectionTimeOut() {
			mHandler.sendEmptyMessage(1);
		}
		@Override
		public void resultIsNull() {
		}
		/**
		 * Built when LoadTaskPic is constructed in onCreate on the main thread, so messages posted
		 * from doInBackground or the network callbacks are handled there. Code 0 shows the
		 * no-network toast, 1 the timeout toast and 2 the network-error toast.
		 */
		private Handler mHandler= new Handler(){
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 0:	
					FDToastUtil.show(HomeActivity.this, getString(R.string.tip_no_network));
					break;
				case 1:	
					FDToastUtil.show(HomeActivity.this, getString(R.string.tip_connection_timeout));
					break;
				case 2:	
					FDToastUtil.show(HomeActivity.this, getString(R.string.tip_network_exception));
					break;
				}
			}
		};
		@Override
		public void networkException() {
			mHandler.sendEmptyMessage(2);
		}
		@Override
		public void networkDisable() {
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	/**
	 * Moves the focused dot from oldPosition to the new page. This needs a child in point_ll for
	 * every page index, which holds because both are built from the same image list.
	 */
	private FDOnPageChangeListener fdOnPageChangeListener = new FDOnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			point_ll.getChildAt(oldPosition).findViewById(R.id.dot).setBackgroundResource(R.drawable.dot_normal);
			point_ll.getChildAt(position).findViewById(R.id.dot).setBackgroundResource(R.drawable.dot_focused);
			oldPosition = position;
		}
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
			
		}
		@Override
		public void onPageScrollStateChanged(int arg0) {
			
		}
	};
	/**
	 * Defaults to 0, matching the dot focused at setup and after each rebuild.
	 */
	int oldPosition;
}
