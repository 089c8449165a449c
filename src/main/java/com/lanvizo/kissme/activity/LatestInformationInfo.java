/*
 * Displays one item received in the "data" extra: its title, a carousel of all its big_pic images
 * with dot indicators, and its "content" value loaded into a WebView as a URL. The title falls
 * back from "title" to "name" to an empty string, matching the two field lists the list screen
 * requests.
 */
package com.lanvizo.kissme.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briveto.net.fastdevelop.listener.FDOnPageChangeListener;
import com.lanvizo.kidsme.R;
import com.lanvizo.kissme.custom.FDViewPager;
import com.lanvizo.kissme.utils.DisplayMetrics;
import com.lanvizo.kissme.utils.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class LatestInformationInfo extends Activity {
	
	/**
	 * Item map from the list screen, using the keys title or name, big_pic and content.
	 */
	private HashMap<String, Object> map;
	
	private WebView webView;
	
	private FDViewPager viewpager;
	
	private TextView title_tv;
	
	private String title_str;
	
	private ArrayList<Object> images;
	
	LinearLayout point_ll;
	ArrayList<View> dot_Views=new ArrayList<View>();
	int oldPosition;
	
	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_latest_information_info);
		
		initViews();
		
		setLayoutParams();
		
		// getExtras must be non-null; the list screen always sets "data" before starting this
		// activity.
		map = (HashMap<String, Object>) getIntent().getExtras().get("data");
		
		if(map.get("title")!=null){
			title_str = map.get("title").toString();
		}else if(map.get("name")!=null){
			title_str = map.get("name").toString();
		}else{
			title_str = "";
		}
		
		title_tv.setText(title_str);
		
	    // A missing big_pic becomes an empty string before being split into the image list, and
	    // one dot is inflated per image.
	    images = StringUtil.getPicStringArray(map.get("big_pic")==null?"":map.get("big_pic").toString());
	    
	    for(int i=0;i<images.size();i++){
	    	View view=getLayoutInflater().inflate(R.layout.item_viewpager_dot, null);
			dot_Views.add(view);
			point_ll.addView(view);
	    }
	    if(images.size()>0)
	    	point_ll.getChildAt(0).findViewById(R.id.dot).setBackgroundResource(R.drawable.dot_focused);
	    
	    viewpager.setFDOnPageChangeListener(fdOnPageChangeListener);
		// A null click listener leaves carousel pages here without a tap action.
		viewpager.initFDViewPagerWithImageView(images, "KidsMe", R.drawable.default_img_640_390, 300, null, false, null, null);
		
		webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAllowFileAccess(false);
		webView.loadUrl(map.get("content")+"");
	}
	
	private void setLayoutParams() {
		// Uses the same width ratio as the list screen, for example 640 px wide gives 390 px.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, (int) (DisplayMetrics.getWidth(this) * 0.609375f));
		viewpager.setLayoutParams(lp);
	}
	
	private void initViews() {
		webView = (WebView) findViewById(R.id.webView);
		viewpager = (FDViewPager) findViewById(R.id.viewPager);
		title_tv = (TextView) findViewById(R.id.title_tv);
		point_ll = (LinearLayout) findViewById(R.id.linearLayout1);
	}
	
	public void back(View v){
		finish();
	}
	
	private FDOnPageChangeListener fdOnPageChangeListener = new FDOnPageChangeListener() {
		
		@Override
		public void onPageSelected(int position) {
			// Relies on one dot child per image so page positions index point_ll directly.
			point_ll.getChildAt(oldPosition).findViewById(R.id.dot).setBackgroundResource(R.drawable.dot_normal);
			point_ll.getChildAt(position).findViewById(R.id.dot).setBackgroundResource(R.drawable.dot_focused);
			oldPosition=position;
		}
		
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {}
		
		@Override
		public void onPageScrollStateChanged(int arg0) {}
	};
}
