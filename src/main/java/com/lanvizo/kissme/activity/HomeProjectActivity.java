/*
 * Shows one category, chosen by the "type" intent extra, as a tab host under a horizontal gallery
 * of tab names. HomeModel supplies the title and the list of names in al. Each name becomes both
 * the tag and the label of a tab that hosts an embedded activity, chosen by type and name. Gallery
 * clicks, the custom touch handler and the application's CurrentTabByTag all pick tabs by that
 * name.
 */
package com.lanvizo.kissme.activity;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TabHost;
import android.widget.TextView;

import com.briveto.net.fastdevelop.utils.FDUnitUtil;
import com.lanvizo.kidsme.R;
import com.lanvizo.kissme.custom.FDAlignLeftGallery;
import com.lanvizo.kissme.model.HomeModel;
import com.lanvizo.kissme.model.Interfaces;
import com.lanvizo.kissme.model.KidsApplication;
import com.lanvizo.kissme.utils.DisplayMetrics;

import java.util.ArrayList;

public class HomeProjectActivity extends TabActivity implements FDAlignLeftGallery.IOnItemClickListener {
	private TabHost tabHost;
	private String type;
	private ArrayList<String> al;
	private TextView title_tv;
	private HomeModel homeModel;
	private FDAlignLeftGallery gallery;
	/**
	 * Indexed by tab position when type is "16".
	 */
	private String[] latestInformationUrl = new String[] { Interfaces.newest_product, Interfaces.hostest_product};
	KidsApplication kidsApplication;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home_project);
		initViews();
		// type must be a numeric string, because Integer.valueOf throws on a missing or
		// non-numeric extra.
		type = this.getIntent().getStringExtra("type");
		kidsApplication = (KidsApplication) getApplication();
		homeModel = new HomeModel(Integer.valueOf(type), kidsApplication);
		al = homeModel.getProjectArray();
		title_tv.setText(homeModel.title);
		// A null list becomes empty, so the adapter and the tab loops see zero items instead of
		// failing.
		if (al==null) {
			al= new ArrayList<String>();
		}
		GalleryAdapter adapter = new GalleryAdapter(this);
		gallery.setAdapter(adapter);
		gallery.setOnItemClickListener(this);
		if (al != null && al.size() <= 3) {
			// With three or fewer names, taps are mapped to columns by x. For a 720 px screen with
			// 3 names, each column is (720 − 14) / 3 ≈ 235.3, so x = 500 selects index 2. Math.min
			// clamps taps past the last column. Returning true consumes every event, so the
			// gallery neither scrolls nor fires onItemClick.
			gallery.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						float x = event.getX();
						if (al.size() == 2 ) {
							float width_one = (DisplayMetrics.getWidth(HomeProjectActivity.this) - 14) / 2.0f;
							int index = (int) (x / width_one);
							tabHost.setCurrentTabByTag(al.get(Math.min(index, al.size() - 1)));
						} else {
							float width_one = (DisplayMetrics.getWidth(HomeProjectActivity.this) - 14) / 3.0f;
							int index = (int) (x / width_one);
							tabHost.setCurrentTabByTag(al.get(Math.min(index, al.size() - 1)));
						}
					}
					return true;
				}
			});
		}
		if(!type.equals("16")){
			for (int i = 0; i < al.size(); i++) {
				// These two names open dedicated activities that receive no childType or model.
				if (al.get(i).equals("自定义活动")) {
					TabHost.TabSpec spec = tabHost.newTabSpec(al.get(i));
					Intent intent = new Intent(HomeProjectActivity.this, CustomActivity.class);
					spec.setContent(intent);
					spec.setIndicator(al.get(i));
					tabHost.addTab(spec);
				}else if (al.get(i).equals("自定义助销工具")) {
					TabHost.TabSpec spec = tabHost.newTabSpec(al.get(i));
					Intent intent = new Intent(HomeProjectActivity.this, Custom_HelpSalesTool.class);
					spec.setContent(intent);
					spec.setIndicator(al.get(i));
					tabHost.addTab(spec);
				}else {
					TabHost.TabSpec spec = tabHost.newTabSpec(al.get(i));
					Intent intent = new Intent(HomeProjectActivity.this, PublicProjectActivity.class);
					// childType is a per-type base plus the tab index; for example, type 2 with
					// tab index 1 sends 11. Unknown types send 0.
					switch (Integer.valueOf(type)) {
						case 1:
							intent.putExtra("childType", 5+i);
							break;
						case 2:
							intent.putExtra("childType", 10+i);
							break;
						case 3:
							intent.putExtra("childType", 13+i);
							break;
						//根据所选父类，传递子类型
						case 16:
							intent.putExtra("childType", 17+i);
							break;
						case 19:
							intent.putExtra("childType", 20+i);
							break;
						default:
							intent.putExtra("childType", 0);
							break;
					}
					// The whole model is passed along with each public project tab.
					intent.putExtra("model", homeModel);
					spec.setContent(intent);
					spec.setIndicator(al.get(i));
					tabHost.addTab(spec);
				}
				
			}
		} else {
			//最新新品发布 上市新品
			for (int i = 0; i < al.size(); i++) {
				// For type "16", each tab opens LatestInformation with the URL at its position and
				// its own name as the title.
				TabHost.TabSpec spec = tabHost.newTabSpec(al.get(i));
				Intent intent = new Intent(HomeProjectActivity.this, LatestInformation.class);
				intent.putExtra("url", latestInformationUrl[i]);
				intent.putExtra("title", al.get(i));
				spec.setContent(intent);
				spec.setIndicator(al.get(i));
				tabHost.addTab(spec);
			}
		}
		// Reopens the tab named in application state. HomeActivity clears this before launching
		// from its menu, so those launches start on the first tab.
		if (kidsApplication.CurrentTabByTag != null) {
			tabHost.setCurrentTabByTag(kidsApplication.CurrentTabByTag);
		}
	}

	private void initViews() {
		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		title_tv = (TextView) findViewById(R.id.title_tv);
		gallery = (FDAlignLeftGallery) findViewById(R.id.gallery);
	}
	public void back(View view) {
		finish();
	}
	/**
	 * Builds a new cell for each name on every call and ignores convertView. Each cell holds a
	 * centered label and, except on the last cell, a divider.
	 */
	class GalleryAdapter extends BaseAdapter {
		Context context;
		public GalleryAdapter(Context context) {
			this.context = context;
		}
		@Override
		public int getCount() {
			return al.size();
		}
		@Override
		public Object getItem(int position) {
			return null;
		}
		@Override
		public long getItemId(int position) {
			return 0;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout linearLayout = new LinearLayout(context);
			// The cell id equals its position in al.
			linearLayout.setId(position);
			// With more than two names, three cells fill the screen width; otherwise two do. For
			// example, 720 px minus 14 dp at density 2 (28 px) gives 692 / 3 = 230 px per cell.
			if (al.size() > 2) {
				linearLayout.setLayoutParams(new Gallery.LayoutParams((DisplayMetrics.getWidth(context) - FDUnitUtil.dp2px(context, 14)) / 3, FDUnitUtil.dp2px(context, 50)));
			} else {
				linearLayout.setLayoutParams(new Gallery.LayoutParams((DisplayMetrics.getWidth(context) - FDUnitUtil.dp2px(context, 14)) / 2, FDUnitUtil.dp2px(context, 50)));
			}
			TextView textView = new TextView(context);
			textView.setText(al.get(position));
			textView.setTextColor(Color.parseColor("#000000"));
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
			LayoutParams layoutParams = new LayoutParams(0, LayoutParams.MATCH_PARENT);
			layoutParams.weight = 1;
			textView.setLayoutParams(layoutParams);
			textView.setGravity(Gravity.CENTER);

			linearLayout.addView(textView);
			// The last cell gets no divider, so no line trails after the final name.
			if (position != al.size() - 1) {
				View view = new View(HomeProjectActivity.this);
				LayoutParams params = new LayoutParams(FDUnitUtil.dp2px(context, 2), LayoutParams.MATCH_PARENT);
				params.topMargin = FDUnitUtil.dp2px(context, 5);
				params.bottomMargin = FDUnitUtil.dp2px(context, 5);
				view.setLayoutParams(params);
				view.setBackgroundResource(R.drawable.gallery_divider_line);
				linearLayout.addView(view);
			}
			return linearLayout;
		}
	}
	@Override
	public void onItemClick(int position) {
		// The gallery reports a position, and the tab is found through the name at that position,
		// since tags equal names.
		tabHost.setCurrentTabByTag(al.get(position));
	}

}
