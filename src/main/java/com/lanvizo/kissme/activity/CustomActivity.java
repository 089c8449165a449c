/*
 * Lets a signed-in user fill in a custom activity (purpose, participant count, product, start and
 * end dates) and then either redeem it against credits or place it as an order. onCreate sends
 * users who lack login data or the client flag to LoginActivity. Clients then get LoadTask, which
 * fetches the booking count and the per-activity credit cost, while other users see disabled
 * inputs and no bottom bar. Button taps move the integer orderTag through a popup flow:
 * initPopupWindow renders whatever state orderTag holds, and LoadTaskUpload posts the form and
 * moves orderTag to a success or failure state based on the server's reply. The date pickers store
 * the chosen dates in startDate and endDate, which Validate and the upload both read.
 */
package com.lanvizo.kissme.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briveto.net.fastdevelop.listener.FDNetworkExceptionListener;
import com.briveto.net.fastdevelop.utils.FDDialogUtil;
import com.briveto.net.fastdevelop.utils.FDNetUtil;
import com.briveto.net.fastdevelop.utils.FDSharedPreferencesUtil;
import com.briveto.net.fastdevelop.utils.FDStringOperateUtil;
import com.briveto.net.fastdevelop.utils.FDToastUtil;
import com.briveto.net.fastdevelop.utils.FDUnitUtil;
import com.briveto.net.fastdevelop.utils.FDValidateUtil;
import com.lanvizo.kidsme.R;
import com.lanvizo.kissme.custom.MyPopupWindow;
import com.lanvizo.kissme.custom.UnderlineEditText;
import com.lanvizo.kissme.model.Interfaces;
import com.lanvizo.kissme.model.KidsApplication;
import com.lanvizo.kissme.utils.DisplayMetrics;
import com.lanvizo.kissme.utils.NetUtil;

import java.util.Calendar;

import org.json.JSONObject;

public class CustomActivity extends Activity implements View.OnClickListener {

	private LinearLayout content_ll, pop_ll,count_ll,bottom_ll;
	private View item_pop;
	private TextView posting_tv,conversion_now_tv,order_now_tv;
	private UnderlineEditText purpose_et, join_count_et, bookings_et, product_et;
	private TextView startDate_tv, endDate_tv,pop_title_tv,pop_sure_tv,pop_cancel_tv,current_credit_tv,total_credit_tv;
	private TextView project_credits_tv;
	private MyPopupWindow popupWindow;
	/**
	 * Picker state. Months are zero-based, as Calendar returns them, so the display and request
	 * strings add one.
	 */
	private int sYear, sMonth, sDay, eYear, eMonth, eDay;
	/**
	 * Dates in request format. They stay null until a picker sets them, even though the labels
	 * show today's date from onCreate.
	 */
	private String startDate, endDate;
	/**
	 * Per-activity credit cost taken from LoadTask's "credit" field; it is shown in
	 * project_credits_tv and later sent back as per_credit.
	 */
	String custom_activity_credits = "";
	/**
	 * Shared by both tasks; each task's constructor replaces it with a new instance.
	 */
	FDNetUtil fdNetUtil;
	KidsApplication kidsApplication;
	/**
	 * Popup width: screen width minus 60dp. For example, a 1080px-wide screen at density 3 gives
	 * 1080 - 180 = 900px.
	 */
	int pop_width;
	// popup state: 0-3 redeem flow, 4-6 order flow
	private int orderTag;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		kidsApplication = (KidsApplication) getApplication();
		// A missing value in either field counts as not logged in. The method finishes and returns
		// so that none of the view setup runs on this instance.
		if (kidsApplication.loginData==null||kidsApplication.is_client==null) {
			Intent intent = new Intent(this,LoginActivity.class);
			intent.putExtra("tag","自定义活动");
			intent.putExtra("type", "1");
			startActivity(intent);
			finish();
			return;
		}
		setContentView(R.layout.activity_custom_activity);
		initViews();
		setLayoutParams();
		// Both pickers start at today's date. Only the labels change; startDate and endDate stay
		// null.
		final Calendar c = Calendar.getInstance();
		sYear = c.get(Calendar.YEAR);
		sMonth = c.get(Calendar.MONTH);
		sDay = c.get(Calendar.DAY_OF_MONTH);
		eYear = c.get(Calendar.YEAR);
		eMonth = c.get(Calendar.MONTH);
		eDay = c.get(Calendar.DAY_OF_MONTH);
		updateDisplay();
		pop_width = DisplayMetrics.getWidth(this)-FDUnitUtil.dp2px(this, 60);
		// Only clients ("1") load credit data and keep the redeem/order bar; anyone else gets a
		// read-only form.
		if (kidsApplication.is_client.equals("1")) {
			LoadTask loadTask = new LoadTask();
			loadTask.execute();
		}else {
			purpose_et.setEnabled(false);
			join_count_et.setEnabled(false);
			startDate_tv.setEnabled(false);
			endDate_tv.setEnabled(false);
			product_et.setEnabled(false);
			 bottom_ll.setVisibility(View.GONE);
		}
	}

	/**
	 * Besides the activity's own views, inflates the popup layout once. Its views are kept in
	 * fields and reused by every later initPopupWindow call, so the popup's click listeners are
	 * registered only once.
	 */
	private void initViews() {
		content_ll = (LinearLayout) findViewById(R.id.content_ll);
		startDate_tv = (TextView) findViewById(R.id.startDate_tv);
		endDate_tv = (TextView) findViewById(R.id.endDate_tv);
		endDate_tv.setOnClickListener(this);
		startDate_tv.setOnClickListener(this);
		item_pop = LayoutInflater.from(this).inflate(R.layout.pop_bottom, null);
		pop_ll = (LinearLayout) item_pop.findViewById(R.id.pop_ll);
		pop_title_tv = (TextView) item_pop.findViewById(R.id.pop_title_tv);
		pop_sure_tv = (TextView) item_pop.findViewById(R.id.pop_sure_tv);
		pop_cancel_tv = (TextView) item_pop.findViewById(R.id.pop_cancel_tv);
	    pop_sure_tv.setOnClickListener(this);
	    pop_cancel_tv.setOnClickListener(this);
	    current_credit_tv = (TextView) item_pop.findViewById(R.id.current_credit_tv);
	    total_credit_tv = (TextView) item_pop.findViewById(R.id.total_credit_tv);
	    count_ll = (LinearLayout) item_pop.findViewById(R.id.count_ll);
	    bottom_ll = (LinearLayout) findViewById(R.id.bottom_ll);
		conversion_now_tv = (TextView) findViewById(R.id.conversion_now_tv);
        order_now_tv = (TextView) findViewById(R.id.order_now_tv);
        conversion_now_tv.setOnClickListener(this);
        order_now_tv.setOnClickListener(this);
        project_credits_tv = (TextView) findViewById(R.id.project_credits_tv);
        posting_tv = (TextView) findViewById(R.id.posting_tv);
		purpose_et = (UnderlineEditText) findViewById(R.id.purpose_et);
		join_count_et = (UnderlineEditText) findViewById(R.id.join_count_et);
		bookings_et = (UnderlineEditText) findViewById(R.id.bookings_et);
		product_et = (UnderlineEditText) findViewById(R.id.product_et);
	}

	// 动态调整layout的尺寸
	private void setLayoutParams() {
		// Width is screen width minus 40dp, matching the two 20dp side margins. Height is that
		// width times a fixed ratio, truncated by the int cast; for example, 960px wide gives
		// about 913.8, so 913px.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(DisplayMetrics.getWidth(this)-FDUnitUtil.dp2px(this, 40),(int)((DisplayMetrics.getWidth(this)-FDUnitUtil.dp2px(this, 40))*0.95187163f));
		lp.leftMargin = FDUnitUtil.dp2px(this, 20);
		lp.rightMargin = FDUnitUtil.dp2px(this, 20);
		lp.topMargin = FDUnitUtil.dp2px(this, 10);
		content_ll.setLayoutParams(lp);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.startDate_tv:
			// The ids 0 and 1 passed here must match the cases in onCreateDialog.
			this.showDialog(0);
			break;
		case R.id.endDate_tv:
			this.showDialog(1);
			break;
		case R.id.conversion_now_tv:
			// The redeem flow starts at 0 and the order flow at 4. Pressing sure advances the
			// value by one before branching.
			orderTag = 0;
			initPopupWindow();
		    break;
		case R.id.order_now_tv:
			orderTag = 4;
			initPopupWindow();
			break;
		case R.id.pop_sure_tv:
			// From 0 this gives 1 (submit redeem) and from 4 gives 5 (submit order). From 3, the
			// redeem-failure state, it gives 4, which the branch below sends back to the redeem
			// prompt.
			orderTag++;
			if (orderTag<7) {
				if (orderTag==1) {
					// Uploads with mark "1", which is sent as is_credit. On success, onPostExecute
					// shows state 1 without changing orderTag.
					if(Validate()){
						LoadTaskUpload loadTask = new LoadTaskUpload("1");
						loadTask.execute();
					}else {
						//校验未通过，退回原步骤，再点确定可重新提交
						orderTag--;
						// Validate also fails on empty text fields. The date check comes first so
						// that a missing date gets its own message.
						if (startDate == null||endDate == null) {
							FDToastUtil.show(this, getString(R.string.tip_select_date));
						} else {
							FDToastUtil.show(this,getString(R.string.tip_input_complete));
		                 }
					}
				}else if (orderTag==5) {
					// Same as the redeem branch but with mark "2", the order path. A failed check
					// drops orderTag back to 4.
					if(Validate()){
						LoadTaskUpload loadTask = new LoadTaskUpload("2");
						loadTask.execute();
					}else {
						orderTag--;
						if (startDate == null||endDate == null) {
							FDToastUtil.show(this, getString(R.string.tip_select_date));
						} else {
							FDToastUtil.show(this,getString(R.string.tip_input_complete));
		                 }
					}
				}else if (orderTag==4) {
					// State 3 is the redeem-failure prompt, which keeps sure visible; confirming
					// it restarts at the redeem prompt.
					orderTag =0;
					initPopupWindow();
				}
			}else {
				popupWindow.dismiss();
			}
			
			break;
		case R.id.pop_cancel_tv:
			popupWindow.dismiss();
			break;
		}
	}
	
	/**
	 * Returns false if purpose, participant count or product is empty according to
	 * FDValidateUtil.isEmptyString, or if either date has not been picked. bookings_et is not
	 * checked.
	 */
	public boolean Validate() {
		if (FDValidateUtil.isEmptyString(purpose_et.getText().toString())
				|| FDValidateUtil.isEmptyString(join_count_et.getText()
						.toString())
				|| FDValidateUtil.isEmptyString(product_et.getText()
						.toString()) ||startDate == null||endDate == null) {
			return false;
		}
		return true;
	}
	
	/**
	 * Maps orderTag to a title, a background and which buttons show. States 1, 2, 5 and 6 hide
	 * both buttons, so the popup only reports a result; values outside 0 to 6 leave the views
	 * unchanged.
	 */
	public void initPopupWindow() {
		switch (orderTag) {
		case 0:
			pop_title_tv.setText(getString(R.string.redeem));
			pop_ll.setBackgroundResource(R.drawable.bottom_pop_left);
			pop_sure_tv.setVisibility(View.VISIBLE);
			pop_cancel_tv.setVisibility(View.VISIBLE);
			count_ll.setVisibility(View.GONE);
			break;
		case 1:
			pop_title_tv.setText(getString(R.string.redeem_success));
			pop_ll.setBackgroundResource(R.drawable.bottom_pop_left);
			pop_sure_tv.setVisibility(View.GONE);
			pop_cancel_tv.setVisibility(View.GONE);
			count_ll.setVisibility(View.GONE);
			break;
		case 2:
			pop_title_tv.setText(getString(R.string.redeem_fail1));
			pop_ll.setBackgroundResource(R.drawable.bottom_pop_left);
			pop_sure_tv.setVisibility(View.GONE);
		    pop_cancel_tv.setVisibility(View.GONE);
		    count_ll.setVisibility(View.GONE);
			break;
		case 3:
			pop_title_tv.setText(getString(R.string.redeem_fail));
			pop_ll.setBackgroundResource(R.drawable.bottom_pop_right);
			pop_sure_tv.setVisibility(View.VISIBLE);
			pop_cancel_tv.setVisibility(View.VISIBLE);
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
		}
		// The popup is built once and reused. The first call shows it here, so the isShowing check
		// below skips a second show.
		if (popupWindow == null) {
			// Height is screen width times a fixed ratio. The popup appears below bottom_ll,
			// shifted 30dp right and 5px down.
			popupWindow = new MyPopupWindow(item_pop, pop_width, (int) (DisplayMetrics.getWidth(this)*0.50751877f));
			popupWindow.setFocusable(true);
			popupWindow.setTouchable(true);
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
			popupWindow.showAsDropDown(bottom_ll, FDUnitUtil.dp2px(this, 30), 5);
		}
		// Reopens the same popup after it was dismissed, for example on a new tap of the redeem or
		// order button.
		if (!popupWindow.isShowing()) {
			popupWindow.showAsDropDown(bottom_ll, FDUnitUtil.dp2px(this, 30), 5);
		}
	}

	// 更新日期显示
	private void updateDisplay() {
		// Shows both picker states as year, month + 1 and day with unit characters. Called once in
		// onCreate and after each pick.
		startDate_tv.setText(new StringBuilder().append(sYear).append("年")
				.append(sMonth + 1).append("月").append(sDay).append("日"));
		endDate_tv.setText(new StringBuilder().append(eYear).append("年")
				.append(eMonth + 1).append("月").append(eDay).append("日"));
	}

	// 开始日期
	private DatePickerDialog.OnDateSetListener sDateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			sYear = year;
			sMonth = monthOfYear;
			sDay = dayOfMonth;
			// One is added to the zero-based monthOfYear, with no zero padding; for example, month
			// index 2 and day 5 end in "-3-5".
			startDate = sYear + "-" + (sMonth + 1) + "-" + sDay;
			updateDisplay();
		}
	};
	// 结束日期
	private DatePickerDialog.OnDateSetListener eDateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			eYear = year;
			eMonth = monthOfYear;
			eDay = dayOfMonth;
			// Uses the same format as startDate.
			endDate = eYear + "-" + (eMonth + 1) + "-" + eDay;
			updateDisplay();
		}
	};

	@Override
	protected Dialog onCreateDialog(int id) {
		// Activity caches managed dialogs per id, so this runs only the first time each id is
		// shown. Any other id returns null.
		Dialog dialog = null;
		switch (id) {
		case 0:
			dialog = new DatePickerDialog(this, sDateSetListener, sYear,
					sMonth, sDay);
			break;
		case 1:
			dialog = new DatePickerDialog(this, eDateSetListener, eYear,
					eMonth, eDay);
			break;
		}
		return dialog;
	}
	
	
	/**
	 * Fetches the current user's booking count and per-activity credit cost by posting user_id to
	 * the credits endpoint with a 30-second timeout.
	 */
	private class LoadTask extends AsyncTask<Integer, Integer, String> implements
			FDNetworkExceptionListener {
		String[] keys = { "user_id" };
		String[] values;
		Dialog dialog;

		/**
		 * Created when the task is constructed on the main thread, so it runs on that thread's
		 * looper. doInBackground and the network callbacks post to it so that toasts appear on the
		 * UI thread.
		 */
		private Handler mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 0:
					FDToastUtil.show(CustomActivity.this,
							getString(R.string.tip_no_network));
					break;
				case 1:
					dialog.cancel();
					FDToastUtil.show(CustomActivity.this,
							getString(R.string.tip_connection_timeout));
					break;
				case 2:
					dialog.cancel();
					FDToastUtil.show(CustomActivity.this,
							getString(R.string.tip_network_exception));
					break;
				}
			}
		};

		public LoadTask() {
			fdNetUtil = new FDNetUtil();
			// Parallel to keys: loginData is sent as user_id.
			values = new String[] { kidsApplication.loginData};
		}

		@Override
		protected void onPreExecute() {
			dialog = FDDialogUtil.create(CustomActivity.this, "", null, null,
					R.drawable.loading, 0);
		}

		@Override
		protected String doInBackground(Integer... params) {
			String data = "";
			// Without a connection, data stays an empty string rather than null.
			if (NetUtil.isConnectingToInternet(CustomActivity.this)) {
				data = fdNetUtil.postDataForString(CustomActivity.this, keys,
						values, Interfaces.custom_activity_credits, 30000, this);
			} else {
				mHandler.sendEmptyMessage(0);
				networkDisable();
			}
			return data;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result == null) {
				dialog.cancel();
				FDToastUtil.show(CustomActivity.this, getString(R.string.tip_no_data));
			} else {
				dialog.cancel();
				try {
					// Parses only for a logged-in client with a known credit balance; otherwise
					// the redeem/order bar is hidden.
					if (kidsApplication.loginData!=null&&kidsApplication.is_client.equals("1")&&kidsApplication.credit!=null) {
						String s = FDStringOperateUtil.deltctEmptyStr(result);
						JSONObject jsonObject = new JSONObject(s);
						// "count" fills the bookings field and "credit" becomes the per-activity
						// cost. posting_tv shows the user's balance from kidsApplication.credit.
						bookings_et.setText(jsonObject.getString("count"));
						custom_activity_credits = jsonObject.getString("credit");
						posting_tv.setText(kidsApplication.credit);
					}else {
						bottom_ll.setVisibility(View.GONE);
					}
				} catch (Exception e) {
					System.out.println("Integer.parseInt::::::::::::::::::::::error"+e.toString());
				}
				// Also runs after a parse exception, showing whatever cost was stored before
				// (initially "").
				project_credits_tv.setText(custom_activity_credits+"");
			}
		}

		@Override
		public void connectionTimeOut() {
			mHandler.sendEmptyMessage(1);
		}

		@Override
		public void networkException() {
			mHandler.sendEmptyMessage(2);
		}

		@Override
		public void resultIsNull() {

		}

		/**
		 * Left empty. doInBackground calls this only after queuing the no-network toast, so that
		 * path just shows the toast.
		 */
		@Override
		public void networkDisable() {

		}
	}
	
	/**
	 * Submits the form to the custom activity endpoint. mark selects redeem ("1") or order ("2")
	 * and is sent as is_credit.
	 */
	private class LoadTaskUpload extends AsyncTask<Integer, Integer, String>
			implements FDNetworkExceptionListener {
		String[] keys = { "user_id", "purpose", "product_name", "start_time",
				"end_time", "num", "is_credit", "count", "per_credit" };
		String[] values;
		Dialog dialog;
		String mark;

		/**
		 * Same message codes as LoadTask's handler: 0 means no network, 1 timeout, 2 network
		 * exception.
		 */
		private Handler mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 0:
					FDToastUtil.show(CustomActivity.this,
							getString(R.string.tip_no_network));
					break;
				case 1:
					dialog.cancel();
					FDToastUtil.show(CustomActivity.this,
							getString(R.string.tip_connection_timeout));
					break;
				case 2:
					dialog.cancel();
					FDToastUtil.show(CustomActivity.this,
							getString(R.string.tip_network_exception));
					break;
				}
			}
		};

		public LoadTaskUpload(String mark) {
			fdNetUtil = new FDNetUtil();
			this.mark = mark;
		}

		@Override
		protected void onPreExecute() {
			dialog = FDDialogUtil.create(CustomActivity.this, "", null, null,
					R.drawable.loading, 0);
		}

		@Override
		protected String doInBackground(Integer... params) {
			String data = "";
			if (NetUtil.isConnectingToInternet(CustomActivity.this)) {
				// Built here rather than in the constructor, so the request carries the field
				// values at execution time. count is always "1", and per_credit is the cost text
				// that LoadTask put in project_credits_tv.
				values = new String[] { kidsApplication.loginData,
						purpose_et.getText().toString(),
						product_et.getText().toString(), startDate, endDate,
						join_count_et.getText().toString(), mark, "1",
						project_credits_tv.getText().toString() };
				data = fdNetUtil.postDataForString(CustomActivity.this, keys,
						values, Interfaces.custom_activity, 30000, this);
			} else {
				mHandler.sendEmptyMessage(0);
				networkDisable();
			}
			return data;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result == null) {
				dialog.cancel();
				FDToastUtil.show(CustomActivity.this,
						getString(R.string.tip_no_data));
			} else {
				System.out.println("data===" + result);
				dialog.cancel();
				// "1" means success. "-2" goes to state 3 for either mark, and "-1" goes to state
				// 2 or 6 depending on mark. Any other reply closes the popup.
				if (result.equals("1")) {
					// orderTag is still 1 or 5 from the sure tap, so this shows the matching
					// success state.
					initPopupWindow();
					if (mark.equals("1")) {
						SharedPreferences.Editor edit = FDSharedPreferencesUtil.getEditor(
								CustomActivity.this, "KidsMe");
						// Deducts one activity cost from the balance as whole numbers, treating
						// empty cost text as 0. For example, a balance of "100" and a cost of "30"
						// give "70", which is shown and saved under "credit" in the "KidsMe"
						// preferences.
						kidsApplication.credit = (Long
								.valueOf(kidsApplication.credit)-1*(Long.valueOf(project_credits_tv.getText().equals("")?"0":project_credits_tv.getText().toString())))+"";
						posting_tv.setText(kidsApplication.credit);
						edit.putString("credit", kidsApplication.credit);
						edit.commit();
					} else {
						// Only the order path sets this; it matches the value the sure tap already
						// left.
						orderTag = 5;
					}
				} else if (result.equals("-2")) {
					orderTag = 3;
					initPopupWindow();
				} else if (result.equals("-1")) {
					if (mark.equals("1")) {
						orderTag = 2;
					} else {
						orderTag = 6;
					}
					initPopupWindow();
				} else {
					popupWindow.dismiss();
				}
			}
		}

		@Override
		public void connectionTimeOut() {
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
	}
}
