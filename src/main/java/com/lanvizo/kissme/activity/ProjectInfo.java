/*
 * Shows a project's detail screen built from a map passed in the launching intent. The screen has
 * an image pager with one indicator dot per picture, a web view loading the project's content URL,
 * and one of two bottom bars chosen by the user's login and client type. For eligible users a
 * single bottom popup runs a small state machine held in orderTag. Redeeming goes 0 to 1 (enter a
 * count) to 2 (post to url1), and ordering goes 4 to 5 (post to url2). LoadTask's reply then moves
 * the tag to a success, failure or 444 state, and initPopupWindow redraws the popup for it.
 */
package com.lanvizo.kissme.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briveto.net.fastdevelop.listener.FDNetworkExceptionListener;
import com.briveto.net.fastdevelop.listener.FDOnPageChangeListener;
import com.briveto.net.fastdevelop.utils.FDDialogUtil;
import com.briveto.net.fastdevelop.utils.FDNetUtil;
import com.briveto.net.fastdevelop.utils.FDSharedPreferencesUtil;
import com.briveto.net.fastdevelop.utils.FDToastUtil;
import com.briveto.net.fastdevelop.utils.FDUnitUtil;
import com.lanvizo.kidsme.R;
import com.lanvizo.kissme.custom.FDViewPager;
import com.lanvizo.kissme.custom.KeyboardListenLinearLayout;
import com.lanvizo.kissme.custom.MyPopupWindow;
import com.lanvizo.kissme.model.KidsApplication;
import com.lanvizo.kissme.utils.DisplayMetrics;
import com.lanvizo.kissme.utils.NetUtil;
import com.lanvizo.kissme.utils.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class ProjectInfo extends Activity implements View.OnClickListener {
	private WebView webView;
	private FDViewPager viewpager;
	private TextView project_credits_tv, posting_tv, gold_integration_tv,
			diamond_integration_tv, title_tv, conversion_now_tv,
			order_now_tv, pop_title_tv, pop_sure_tv, pop_cancel_tv, current_credit_tv, total_credit_tv;
	private HashMap<String, Object> map;
	private ArrayList<Object> images;
	private LinearLayout bottom_ll1, bottom_ll2, pop_ll, count_ll;
	private View item_pop;
	private EditText count_et;
	private MyPopupWindow popupWindow;
	private String url1, url2;
	/**
	 * Current popup state: 0 to 3 belong to redeeming, 4 to 6 to ordering, and 444 to a redeem the
	 * server answered with -1. onClick and LoadTask.onPostExecute change it; initPopupWindow only
	 * renders it.
	 */
	private int orderTag;
	private KidsApplication kidsApplication;

	ArrayList<View> dot_Views = new ArrayList<View>();
	LinearLayout point_ll;
	/**
	 * pop_width stays 0 unless onCreate takes the eligible branch; credit is the per-unit cost
	 * parsed from the project map.
	 */
	int oldPosition, pop_width, credit;
	/**
	 * Starts at 1, so the popup total equals credit until the user types a number.
	 */
	int count = 1;
	/**
	 * Each LoadTask constructor replaces this with a fresh instance.
	 */
	FDNetUtil fdNetUtil;

	private FDOnPageChangeListener fdOnPageChangeListener = new FDOnPageChangeListener() {

		@Override
		public void onPageSelected(int position) {
			// Unfocuses the previous page's dot before focusing the new one; dots sit in point_ll
			// in the same order as the images.
			point_ll.getChildAt(oldPosition).findViewById(R.id.dot)
					.setBackgroundResource(R.drawable.dot_normal);
			point_ll.getChildAt(position).findViewById(R.id.dot)
					.setBackgroundResource(R.drawable.dot_focused);
			oldPosition = position;
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_project_info);
		initViews();
		// Must run after initViews, because it resizes the pager found there.
		setLayoutParams();
		kidsApplication = (KidsApplication) getApplication();
		// The intent must carry a HashMap under "data"; every later step reads project fields from
		// it.
		map = (HashMap<String, Object>) getIntent().getExtras().get("data");
		url1 = getIntent().getStringExtra("url1");
		url2 = getIntent().getStringExtra("url2");
		title_tv.setText(map.get("title") == null ? "" : map.get("title")
				.toString());

		images = StringUtil
				.getPicStringArray(map.get("big_pic") == null ? "" : map.get(
						"big_pic").toString());

		for (int i = 0; i < images.size(); i++) {
			View view = getLayoutInflater().inflate(
					R.layout.item_viewpager_dot, null);
			dot_Views.add(view);
			point_ll.addView(view);
		}
		// Only focuses the first dot when there is one, since getChildAt(0) has no child for an
		// empty image list.
		if (images.size() > 0)
			point_ll.getChildAt(0).findViewById(R.id.dot)
					.setBackgroundResource(R.drawable.dot_focused);
		viewpager.setFDOnPageChangeListener(fdOnPageChangeListener);

		viewpager.initFDViewPagerWithImageView(images,
				"KidsMe", R.drawable.default_img_640_390, 300,null, false, null,null);

		webView.getSettings().setLayoutAlgorithm(
				WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAllowFileAccess(true);
		// Concatenating with "" turns a missing content value into the text "null" instead of
		// throwing.
		webView.loadUrl(map.get("content") + "");

		// True only when loginData and is_client are both set and either is_client is "1", or the
		// intent type is "2" and is_client is "3"; those users get the redeem/order bar.
		if (!(kidsApplication.loginData == null
				|| kidsApplication.is_client == null || !(kidsApplication.is_client
				.equals("1") || (getIntent().getStringExtra("type") != null
				&& getIntent().getStringExtra("type").equals("2") && kidsApplication.is_client
				.equals("3"))))) {
			bottom_ll1.setVisibility(View.VISIBLE);
			bottom_ll2.setVisibility(View.GONE);
			// Popup width is the screen width less 60dp, matching the 30dp x offset used when it
			// is shown.
			pop_width = DisplayMetrics.getWidth(this)
					- FDUnitUtil.dp2px(this, 60);
			try {
				// A missing or non-numeric credit becomes 0, so totals and the later balance
				// deduction use 0.
				credit = Integer.valueOf(map.get("credit").toString());
			} catch (Exception e1) {
				credit = 0;
			}
			
			current_credit_tv.setText(credit + "");
			total_credit_tv.setText(credit + "");
			
			count_et.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					// Empty or unparsable text leaves count at its previous value. Example: credit
					// 50 and text "3" give a total of 150.
					if (!s.toString().equals(""))
						try {
							ProjectInfo.this.count = Integer.parseInt(s
									.toString());
						} catch (Exception e) {
							System.out.println(e.toString());
						}
					current_credit_tv.setText(ProjectInfo.this.credit + "");
					total_credit_tv.setText(ProjectInfo.this.credit*ProjectInfo.this.count + "");
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});

			KeyboardListenLinearLayout ll = (KeyboardListenLinearLayout) this
					.findViewById(R.id.ll);
			ll.setOnKeyboardStateChangedListener(new KeyboardListenLinearLayout.IOnKeyboardStateChangedListener() {
				@Override
				public void onKeyboardStateChanged(int state, int height,
						int oldHeight) {
					switch (state) {
					// Keyboard states -3 and -2 both re-anchor the popup to bottom_ll1 at its
					// current size so it follows the relaid-out bar.
					case -3:
						popupWindow.update(bottom_ll1, popupWindow.getWidth(), popupWindow.getHeight());
						break;
					case -2:
						popupWindow.update(bottom_ll1, popupWindow.getWidth(), popupWindow.getHeight());
						break;
					}
				}
			});

			project_credits_tv.setText(credit + "");
			posting_tv.setText(kidsApplication.credit);
		} else if (kidsApplication.loginData != null
				&& kidsApplication.is_client != null) {
			// Other logged-in client types see the VIP credit prices instead; when nobody is
			// logged in, neither bar's visibility is changed from the layout.
			bottom_ll1.setVisibility(View.GONE);
			bottom_ll2.setVisibility(View.VISIBLE);
			gold_integration_tv
					.setText(map.get("vip1_credit") == null ? "" : map.get(
							"vip1_credit").toString());
			diamond_integration_tv
					.setText(map.get("vip2_credit") == null ? "" : map.get(
							"vip2_credit").toString());
		}
	}

	private void setLayoutParams() {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				(int) (DisplayMetrics.getWidth(this) * 0.609375F));
		viewpager.setLayoutParams(lp);
	}

	private void initViews() {
		webView = (WebView) this.findViewById(R.id.webView);
		viewpager = (FDViewPager) this.findViewById(R.id.viewPager);

		project_credits_tv = (TextView) this
				.findViewById(R.id.project_credits_tv);// 兑换所需学分
		posting_tv = (TextView) this.findViewById(R.id.posting_tv);// 当前所剩学分
		gold_integration_tv = (TextView) this
				.findViewById(R.id.gold_integration_tv);
		diamond_integration_tv = (TextView) this
				.findViewById(R.id.diamond_integration_tv);
		bottom_ll1 = (LinearLayout) this.findViewById(R.id.bottom_ll1);
		bottom_ll2 = (LinearLayout) this.findViewById(R.id.bottom_ll2);
		title_tv = (TextView) findViewById(R.id.title_tv);
		conversion_now_tv = (TextView) findViewById(R.id.conversion_now_tv);
		order_now_tv = (TextView) findViewById(R.id.order_now_tv);
		conversion_now_tv.setOnClickListener(this);
		order_now_tv.setOnClickListener(this);

		// The popup content is inflated once here and reused for every state, so each state must
		// set or inherit the visibility of its buttons.
		item_pop = LayoutInflater.from(this).inflate(R.layout.pop_bottom, null);
		pop_ll = (LinearLayout) this.item_pop.findViewById(R.id.pop_ll);
		pop_title_tv = (TextView) item_pop.findViewById(R.id.pop_title_tv);

		pop_sure_tv = (TextView) this.item_pop.findViewById(R.id.pop_sure_tv);
		pop_cancel_tv = (TextView) this.item_pop
				.findViewById(R.id.pop_cancel_tv);
		pop_sure_tv.setOnClickListener(this);
		pop_cancel_tv.setOnClickListener(this);
		count_et = (EditText) this.item_pop.findViewById(R.id.count_et);
		current_credit_tv = (TextView) this.item_pop.findViewById(R.id.current_credit_tv);
		total_credit_tv = (TextView) this.item_pop.findViewById(R.id.total_credit_tv);
		count_ll = (LinearLayout) this.item_pop.findViewById(R.id.count_ll);
		point_ll = (LinearLayout) this.findViewById(R.id.linearLayout1);
	}

	/**
	 * 返回
	 * 
	 * @param view
	 */
	public void back(View view) {
		// Bound from the layout as the back action; closes this screen.
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.conversion_now_tv:
			// Redeem always starts at state 0 and order at state 4, whatever state an earlier
			// popup ended in.
			orderTag = 0;
			initPopupWindow();
			break;
		case R.id.order_now_tv:
			orderTag = 4;
			initPopupWindow();
			break;
		case R.id.pop_cancel_tv:
			popupWindow.dismiss();
			break;
		case R.id.pop_sure_tv:
			// Confirm advances the state by one. From 0 it shows the count entry (1); from 1 it
			// posts the redeem (2); from 4 it posts the order (5); from 3 it shows the order
			// confirmation (4). Landing on 6 or 7 or more dismisses the popup. A tap while a
			// request runs moves 2 to 3 or 5 to 6 and dismisses it.
			orderTag++;
			if (orderTag >= 7) {
				// Only 444 plus one lands here, restarting at the order confirmation.
				if (orderTag == 445) {
					orderTag = 4;
					initPopupWindow();
				} else {
					popupWindow.dismiss();
				}
				return;
			}
			if (orderTag == 2) {
				LoadTask loadTask = new LoadTask(url1, "1");
				loadTask.execute();
			} else if (orderTag == 5) {
				LoadTask loadTask = new LoadTask(url2, "2");
				loadTask.execute();
			} else if (orderTag == 1) {
				initPopupWindow();
			} else if (orderTag == 4) {
				orderTag = 4;
				initPopupWindow();
			} else if (orderTag == 3 || orderTag == 6) {
				popupWindow.dismiss();
			}
			break;
		}
	}

	public void initPopupWindow() {
		// Tags not listed change nothing. States 1 and 3 keep whatever button visibility the
		// previous state left, so from 0 the confirm and cancel buttons stay visible.
		switch (orderTag) {
		case 0:
			pop_title_tv.setText(getString(R.string.redeem));
			pop_ll.setBackgroundResource(R.drawable.bottom_pop_left);
			pop_sure_tv.setVisibility(View.VISIBLE);
			pop_cancel_tv.setVisibility(View.VISIBLE);
			count_ll.setVisibility(View.GONE);
			break;
		case 1:
			pop_title_tv.setText(getString(R.string.redeem_count));
			pop_ll.setBackgroundResource(R.drawable.bottom_pop_left);
			count_ll.setVisibility(View.VISIBLE);
			break;
		case 2:
			pop_title_tv.setText(getString(R.string.redeem_success));
			pop_ll.setBackgroundResource(R.drawable.bottom_pop_left);
			pop_sure_tv.setVisibility(View.GONE);
			pop_cancel_tv.setVisibility(View.GONE);
			count_ll.setVisibility(View.GONE);
			break;
		case 3:
			pop_title_tv.setText(getString(R.string.redeem_fail));
			pop_ll.setBackgroundResource(R.drawable.bottom_pop_left);
			count_ll.setVisibility(View.GONE);
			break;
		case 4:
			pop_title_tv.setText(getString(R.string.sure_order));
			pop_ll.setBackgroundResource(R.drawable.bottom_pop_right);
			pop_sure_tv.setVisibility(View.VISIBLE);
			pop_cancel_tv.setVisibility(View.VISIBLE);
			count_ll.setVisibility(View.GONE);
			break;
		case 5:
			pop_title_tv.setText(getString(R.string.order_success));
			pop_ll.setBackgroundResource(R.drawable.bottom_pop_right);
			pop_sure_tv.setVisibility(View.GONE);
			pop_cancel_tv.setVisibility(View.GONE);
			count_ll.setVisibility(View.GONE);
			break;
		case 6:
			pop_title_tv.setText(getString(R.string.order_fail));
			pop_ll.setBackgroundResource(R.drawable.bottom_pop_right);
			pop_sure_tv.setVisibility(View.GONE);
			pop_cancel_tv.setVisibility(View.GONE);
			count_ll.setVisibility(View.GONE);
			break;
		case 444:
			pop_title_tv.setText(getString(R.string.redeem_fail1));
			pop_ll.setBackgroundResource(R.drawable.bottom_pop_left);
			count_ll.setVisibility(View.GONE);
			pop_sure_tv.setVisibility(View.GONE);
			pop_cancel_tv.setVisibility(View.GONE);
			break;
		}

		// The window is created once, lazily, and sized from pop_width, so pop_width must already
		// be set by onCreate.
		if (popupWindow == null) {
			popupWindow = new MyPopupWindow(item_pop, pop_width,
					(int) (DisplayMetrics.getWidth(this) * 0.50751877F));// 设置宽度和高度
			popupWindow.setFocusable(true);// 获得系统焦点
			popupWindow.setTouchable(true);// 让popWindow可以传递触屏事件
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
			popupWindow.showAsDropDown(bottom_ll1, FDUnitUtil.dp2px(this, 30),
					5);
		}
		// 未显示时重新弹出
		if (!popupWindow.isShowing())
			popupWindow.showAsDropDown(bottom_ll1, FDUnitUtil.dp2px(this, 30),
					5);// 相对对象的偏移位置
	}

	private class LoadTask extends AsyncTask<Integer, Integer, String> implements
			FDNetworkExceptionListener {
		/**
		 * keys starts empty and values unset; doInBackground fills both according to mark.
		 */
		String[] keys = {}, values;
		String url, mark;
		Dialog dialog;

		public LoadTask(String url, String mark) {

			// Runs on the caller's thread before execute, so the shared fdNetUtil is replaced for
			// every request.
			fdNetUtil = new FDNetUtil();
			this.url = url;
			this.mark = mark;
		}

		@Override
		protected void onPreExecute() {
			// The loading dialog is cancelled in onPostExecute, or earlier by the timeout and
			// exception messages.
			dialog = FDDialogUtil.create(ProjectInfo.this, "", null, null,
					R.drawable.loading, 0);
		}

		@Override
		protected String doInBackground(Integer... params) {
			String data = "";
			// When offline nothing is sent and "" is returned, which onPostExecute treats as a
			// failure.
			if (NetUtil.isConnectingToInternet(ProjectInfo.this)) {
				if (mark.equals("1")) {
					// Mark "1" is a redeem and sends the entered count and per-unit credit; any
					// other mark sends only user and project.
					keys = new String[] { "user_id", "count", "per_credit",
							"project_id" };
					values = new String[] {
							kidsApplication.loginData,
							count + "",
							credit + "",
							map.get("id") == null ? "" : map.get("id")
									.toString() };
				} else {
					keys = new String[] { "user_id", "project_id" };
					values = new String[] {
							kidsApplication.loginData,
							map.get("id") == null ? "" : map.get("id")
									.toString() };
				}
				for(int i = 0;i< values.length;i++){
					System.out.println("value==="+values[i]);
				}
				// Posts with a 30000 ms timeout and passes this task as the listener for network
				// errors.
				data = fdNetUtil
						.postDataForString(ProjectInfo.this, keys, values, url,
								30000, this);
			} else {
				mHandler.sendEmptyMessage(0);
				networkDisable();
			}
			return data;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A null reply counts as failure: 2 becomes 3 (redeem failed) or 5 becomes 6 (order
			// failed).
			if (result == null) {
				dialog.cancel();
				orderTag += 1;
			} else {
				System.out.println("data===" + result);
				dialog.cancel();
				// Only the exact reply "1" keeps the tag on its success state (2 or 5); any other
				// reply, including "", adds one.
				if (result.length() < 20 && result.equals("1")) {
					if(mark.equals("1")){
						SharedPreferences.Editor edit = FDSharedPreferencesUtil.getEditor(ProjectInfo.this,"KidsMe");
						// The balance string must parse as a long. Example: a balance of "1000",
						// count 3 and credit 50 leave "850", which is shown and saved under
						// "credit" in the "KidsMe" preferences.
						kidsApplication.credit = (Long.valueOf(kidsApplication.credit)
								- (count*credit))+"";
						posting_tv.setText(kidsApplication.credit);
						edit.putString("credit", kidsApplication.credit);
						edit.commit();
					}
				} else {
					orderTag += 1;
				}
				// A redeem answered with "-1" overrides the failure state with 444; for an order,
				// "-1" gives 6, the same as the plus one above.
				if(result.length() < 20 && result.equals("-1") && mark.equals("1")){
					orderTag = 444;
				}
				if(result.length() < 20 && result.equals("-1") && mark.equals("2")){
					orderTag = 6;
				}
			}
			// Redraws the popup for the state chosen above, reopening it if the user dismissed it
			// while the request ran.
			initPopupWindow();
		}

		@Override
		public void connectionTimeOut() {
			// Network callbacks go through mHandler so the dialog and toast are touched on the
			// handler's thread.
			mHandler.sendEmptyMessage(1);
		}

		@Override
		public void networkException() {
			mHandler.sendEmptyMessage(2);
		}

		@Override
		public void resultIsNull() {
		}

		@Override
		public void networkDisable() {
		}

		/**
		 * Created as a field of LoadTask, so it binds to the thread that constructs the task, here
		 * the UI thread in onClick. Message 0 shows the no-network toast; messages 1 and 2 also
		 * cancel the loading dialog.
		 */
		private Handler mHandler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 0:
					FDToastUtil.show(ProjectInfo.this,
							getString(R.string.tip_no_network));
					break;
				case 1:
					dialog.cancel();
					FDToastUtil.show(ProjectInfo.this,
							getString(R.string.tip_connection_timeout));
					break;
				case 2:
					dialog.cancel();
					FDToastUtil.show(ProjectInfo.this,
							getString(R.string.tip_network_exception));
					break;
				}
			}
		};
	}
}
