/*
 * Shows a form for a custom sales-help request (purpose, participant count, product, start and end
 * date) and submits it as either a redemption (mark "1") or an order (mark "2"). Without login
 * data or client flag it redirects to LoginActivity; non-client users get a read-only form with no
 * submit bar. For clients, LoadTask first fetches the booking count and per-project credits. Both
 * bottom buttons open one shared popup whose content depends on orderTag; the confirm button
 * advances orderTag, and LoadTaskUpload posts the form and sets orderTag from the server reply
 * before redrawing the popup.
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

public class Custom_HelpSalesTool extends Activity implements View.OnClickListener {
	private LinearLayout content_ll;
	private TextView startDate_tv;
	private TextView endDate_tv;
	/**
	 * Months are held zero-based, as Calendar and DatePicker give them; one is added only when
	 * formatting.
	 */
	private int sYear;
	private int sMonth;
	private int sDay;
	private int eYear;
	private int eMonth;
	private int eDay;
	/**
	 * Stays null until the user picks a date in the dialog, so the today date shown at start does
	 * not count for Validate.
	 */
	private String startDate;
	private String endDate;
	private View item_pop;
	private LinearLayout pop_ll;
	private LinearLayout count_ll;
	private TextView pop_title_tv;
	private TextView pop_sure_tv;
	private TextView pop_cancel_tv;

	private LinearLayout bottom_ll;
	private TextView conversion_now_tv,order_now_tv;
	KidsApplication kidsApplication;
	private MyPopupWindow popupWindow;
	/**
	 * Screen width minus 60dp, computed once in onCreate and used as the popup width.
	 */
	int pop_width;
	// 弹窗状态：0-3 兑换流程，4-6 下单流程
	private int orderTag;
	private UnderlineEditText join_count_et;
	private UnderlineEditText purpose_et;
	private TextView project_credits_tv;
	private TextView current_credit_tv;
	private TextView total_credit_tv;
	private TextView posting_tv;
	private UnderlineEditText bookings_et;
	private UnderlineEditText product_et;
	/**
	 * Filled from the "credit" field of the LoadTask reply and shown in project_credits_tv, whose
	 * text the upload sends as per_credit.
	 */
	String custom_activity_credits = "";
	/** 定义一个FDNetUtil对象 */
	FDNetUtil fdNetUtil;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		kidsApplication = (KidsApplication) getApplication();
		// Both loginData and is_client must be non-null; otherwise the user is sent to login with
		// tag and type extras and this activity finishes.
		if(kidsApplication.loginData!=null&&kidsApplication.is_client!=null){
			
			setContentView(R.layout.activity_custom_help_sales_tool);
			initViews();
			setLayoutParams();
			final Calendar c = Calendar.getInstance();
			sYear = c.get(Calendar.YEAR);
			sMonth = c.get(Calendar.MONTH);
			sDay = c.get(Calendar.DAY_OF_MONTH);
			eYear = c.get(Calendar.YEAR);
			eMonth = c.get(Calendar.MONTH);
			eDay = c.get(Calendar.DAY_OF_MONTH);
			updateDisplay();
			
			// 计算PopupWindow的宽度
			pop_width = DisplayMetrics.getWidth(this)
					- FDUnitUtil.dp2px(this, 60f);

			// Non-client users can only view: inputs are disabled, the submit bar is hidden and no
			// data is loaded.
			if(!kidsApplication.is_client.equals("1")){
				
				bottom_ll.setVisibility(View.GONE);
				purpose_et.setEnabled(false);
				join_count_et.setEnabled(false);
				startDate_tv.setEnabled(false);
				endDate_tv.setEnabled(false);
				product_et.setEnabled(false);
				bottom_ll.setVisibility(View.GONE);
			}else{

				// 数据加载任务
				LoadTask loadTask = new LoadTask();
				loadTask.execute();
			}
			
		}else{
			Intent intent=new Intent(this, LoginActivity.class);
			intent.putExtra("tag", "自定义助销工具");
			intent.putExtra("type", "3");
			startActivity(intent);
			finish();
		}
	}

	private void initViews() {
		content_ll=(LinearLayout) findViewById(R.id.content_ll);
		startDate_tv = (TextView) findViewById(R.id.startDate_tv);
		endDate_tv = (TextView) findViewById(R.id.endDate_tv);
		endDate_tv.setOnClickListener(this);
		startDate_tv.setOnClickListener(this);

		// The popup view is inflated once here and reused for every popup state; initPopupWindow
		// only changes its title, background and button visibility.
		item_pop = LayoutInflater.from(this).inflate(R.layout.pop_bottom, null);
		pop_ll=(LinearLayout) item_pop.findViewById(R.id.pop_ll);
		pop_title_tv = (TextView) item_pop.findViewById(R.id.pop_title_tv);
		pop_sure_tv = (TextView) item_pop.findViewById(R.id.pop_sure_tv);
		pop_cancel_tv = (TextView) item_pop.findViewById(R.id.pop_cancel_tv);
		pop_sure_tv.setOnClickListener(this);
		pop_cancel_tv.setOnClickListener(this);
		current_credit_tv = (TextView) item_pop.findViewById(R.id.current_credit_tv);
		total_credit_tv = (TextView) item_pop.findViewById(R.id.total_credit_tv);
		count_ll=(LinearLayout) item_pop.findViewById(R.id.count_ll);

		bottom_ll=(LinearLayout) findViewById(R.id.bottom_ll);
		
		conversion_now_tv=(TextView) findViewById(R.id.conversion_now_tv);
		order_now_tv=(TextView) findViewById(R.id.order_now_tv);
		conversion_now_tv.setOnClickListener(this);
		order_now_tv.setOnClickListener(this);
		project_credits_tv=(TextView) findViewById(R.id.project_credits_tv);
		posting_tv=(TextView) findViewById(R.id.posting_tv);
		purpose_et=(UnderlineEditText) findViewById(R.id.purpose_et);
		join_count_et=(UnderlineEditText) findViewById(R.id.join_count_et);
		//预约次数
		bookings_et=(UnderlineEditText) findViewById(R.id.bookings_et);
		product_et=(UnderlineEditText) findViewById(R.id.product_et);
	}

	/**
	 * 设置组件的Layout参数
	 * */
	private void setLayoutParams() {
		// Width is screen width minus 40dp and height keeps a fixed ratio; e.g. a 1080px screen at
		// density 3 gives 960px wide and (int)(960*0.951871658) = 913px high, with 20dp margins on
		// each side.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				DisplayMetrics.getWidth(this) - FDUnitUtil.dp2px(this, 40f), 
				(int)((DisplayMetrics.getWidth(this) - FDUnitUtil.dp2px(this, 40f))*0.951871658f)
		);
		params.leftMargin=FDUnitUtil.dp2px(this, 20f);
		params.rightMargin=FDUnitUtil.dp2px(this, 20f);
		params.topMargin=FDUnitUtil.dp2px(this, 10f);
		content_ll.setLayoutParams(params);
	}

	@Override
	public void onClick(View arg0) {
		// orderTag drives the popup: redeem starts at 0 and order at 4; confirm adds one, so 0→1
		// submits a redemption and 4→5 submits an order.
		switch (arg0.getId()) {
		case R.id.startDate_tv:
			// 设置开始时间
			showDialog(0);
			break;
		case R.id.endDate_tv:
			// 设置结束时间
			showDialog(1);
			break;
		case R.id.conversion_now_tv:
			// 立即兑换
			orderTag = 0;
			initPopupWindow();

			break;
		case R.id.order_now_tv:
			// 立即下单
			orderTag = 4;
			initPopupWindow();

			break;
		case R.id.pop_sure_tv:
			// 确定
			orderTag++;
			if(orderTag<7){
				// A failed check steps orderTag back so a second confirm retries the same
				// submission.
				if(orderTag==1){
					if(Validate()){
						
						LoadTaskUpload loadTask = new LoadTaskUpload("1");
						loadTask.execute();
					}else{
						//校验未通过，退回原步骤，再点确定可重新提交
						orderTag--;
						// The toast tells missing dates apart from other missing fields.
						if(startDate!=null&&endDate!=null){
							
							FDToastUtil.show(this, getString(R.string.tip_input_complete));
						}else{
							FDToastUtil.show(this, getString(R.string.tip_select_date));
						} 
					}
				}else if(orderTag==5){

					if(Validate()){
						LoadTaskUpload loadTask = new LoadTaskUpload("2");
						loadTask.execute();
					}else{
						orderTag--;
						if(startDate!=null&&endDate!=null){
							FDToastUtil.show(this, getString(R.string.tip_input_complete));
						}else{
							FDToastUtil.show(this, getString(R.string.tip_select_date));
						} 
						
					}
				}else{
					// 确定

					if (orderTag == 4) {
						orderTag=0;
						initPopupWindow();
					}
				}
			}else{
				// 确定
				popupWindow.dismiss();
			}
			
			break;
		case R.id.pop_cancel_tv:
			// 取消
			popupWindow.dismiss();
			break;
		default:
			break;
		}
	}
	/**
	 * 校验输入内容是否完整
	 */
	public boolean Validate() {
		// All three text fields must be non-empty and both dates must have been chosen through the
		// date dialogs.
		return !FDValidateUtil.isEmptyString(purpose_et.getText().toString()) && !FDValidateUtil.isEmptyString(join_count_et.getText().toString()) && !FDValidateUtil.isEmptyString(product_et.getText().toString()) && startDate != null && endDate != null;
	}
	/**
	 * Configures the shared popup for the current orderTag, then creates it on the first call and
	 * shows it 30dp right of and 5px below bottom_ll if it is not already visible.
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
		default:
			break;
		}

		// Creation and first display happen together; the isShowing check afterwards keeps the
		// first call from showing it twice.
		if (popupWindow == null) {

			// Height is tied to screen width by a fixed ratio, e.g. 1080px wide gives
			// (int)(1080*0.507518797) = 548px.
			popupWindow = new MyPopupWindow(item_pop, pop_width,(int)(DisplayMetrics.getWidth(this)*0.507518797f));
			popupWindow.setFocusable(true); // 设置可以获取焦点
			popupWindow.setTouchable(true); // 设置popupwindow可点击
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
			popupWindow.showAsDropDown(bottom_ll, FDUnitUtil.dp2px(this, 30f), 5);
		}
		if (!popupWindow.isShowing()) {
			popupWindow.showAsDropDown(bottom_ll,FDUnitUtil.dp2px(this, 30f), 5);
		}
	}
	
	
	
	/**
	 * Posts user_id to the credits endpoint with a 30000 timeout and fills the booking count and
	 * project credits from the JSON reply.
	 */
	private class LoadTask extends AsyncTask<Integer, Integer, String> implements
			FDNetworkExceptionListener {
		Dialog dialog;
		String[] keys = { "user_id"};
		String[] values;
		/**
		 * Built when the task is constructed on the UI thread, so the network callbacks, which run
		 * in the background, show their toasts on the main thread; codes 0, 1 and 2 mean no
		 * network, timeout and other network error.
		 */
		private Handler mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 0:
					// 无网络连接
					FDToastUtil.show(Custom_HelpSalesTool.this,
							getString(R.string.tip_no_network));
					break;
				case 1:
					dialog.cancel();
					FDToastUtil.show(Custom_HelpSalesTool.this,
							getString(R.string.tip_connection_timeout));
					break;
				case 2:
					dialog.cancel();
					FDToastUtil.show(Custom_HelpSalesTool.this,
							getString(R.string.tip_network_exception));
					break;
				default:
					break;
				}
			}
		};

		public LoadTask() {
			super();
			// 初始化一个FDNetUtil对象
			fdNetUtil = new FDNetUtil();

			// 用户信息
			values = new String[] { kidsApplication.loginData};
		}

		@Override
		protected void onPreExecute() {
			// 初始化一个自定义Dialog
			dialog = FDDialogUtil.create(Custom_HelpSalesTool.this, "", null,
					null, R.drawable.loading, 0);
		}

		@Override
		protected String doInBackground(Integer... params) {
			String data = "";
			// When offline the task returns an empty string, not null, so onPostExecute takes the
			// parsing branch, the JSON parse fails and is only logged.
			if (NetUtil.isConnectingToInternet(Custom_HelpSalesTool.this)) {
					data = fdNetUtil.postDataForString(
							Custom_HelpSalesTool.this, keys, values,
							Interfaces.custom_helpsell_credits, 30000, this);
				
			} else {
				// 无网络连接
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
				FDToastUtil.show(Custom_HelpSalesTool.this,
						getString(R.string.tip_no_data));

			} else {
				dialog.cancel();
				try {
					// The stored user credit must also be present; if it is missing, or the user
					// is not a client, the submit bar is hidden.
					if(kidsApplication.loginData!=null&&kidsApplication.is_client.equals("1")&&kidsApplication.credit!=null){
						JSONObject jsonObject=new JSONObject(result);
						bookings_et.setText(jsonObject.getString("count"));
						custom_activity_credits=jsonObject.getString("credit");
						posting_tv.setText(kidsApplication.credit);
					}else{
						bottom_ll.setVisibility(View.GONE);
					}
					
					
				} catch (Exception e) {

					System.out.println("Integer.parseInt::::::::::::::::::::::error"+ e.toString());

				}
				// Runs even after a parse failure, so the label shows the last known credits,
				// empty before any successful load.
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
		public void networkDisable() {

		}

		@Override
		public void resultIsNull() {

		}
	}
	
	/**
	 * Posts the whole form; mark is sent as is_credit and decides how the reply is handled.
	 */
	private class LoadTaskUpload extends AsyncTask<Integer, Integer, String>
			implements FDNetworkExceptionListener {
		Dialog dialog;
	    /**
	     * Keys pair by position with the values array built in doInBackground, so both must keep
	     * the same order.
	     */
	    String[] keys={"user_id","purpose","tool_location","start_time","end_time","size","is_credit","per_credit"};
		String[] values;
		private Handler mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 0:
					// 无网络连接
					FDToastUtil.show(Custom_HelpSalesTool.this,
							getString(R.string.tip_no_network));
					break;
				case 1:
					dialog.cancel();
					FDToastUtil.show(Custom_HelpSalesTool.this,
							getString(R.string.tip_connection_timeout));
					break;
				case 2:
					dialog.cancel();
					FDToastUtil.show(Custom_HelpSalesTool.this,
							getString(R.string.tip_network_exception));
					break;
				default:
					break;
				}
			}
		};
		String mark;
		public LoadTaskUpload(String mark) {
			super();
			// 初始化一个FDNetUtil对象
			fdNetUtil = new FDNetUtil();
			this.mark=mark;
		}

		@Override
		protected void onPreExecute() {
			
			// 初始化一个自定义Dialog
			dialog = FDDialogUtil.create(Custom_HelpSalesTool.this, "", null,
					null, R.drawable.loading, 0);
		}

		@Override
		protected String doInBackground(Integer... params) {
			String data = "";
			if (NetUtil.isConnectingToInternet(Custom_HelpSalesTool.this)) {
				// Values are read from the views when the task runs, so they reflect the form as
				// it is at that moment.
				values = new String[]{kidsApplication.loginData, purpose_et.getText().toString(),product_et.getText().toString(),startDate,endDate,join_count_et.getText().toString(),mark,project_credits_tv.getText().toString()};
				data = fdNetUtil.postDataForString(
						Custom_HelpSalesTool.this, keys, values,
						Interfaces.custom_helpsell, null, this);
				System.out.println("=======>>>" + data);
			} else {
				// 无网络连接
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
				FDToastUtil.show(Custom_HelpSalesTool.this,
						getString(R.string.tip_no_data));
			} else {
				System.out.println("data===" + result);
				dialog.cancel();
				// On "1" the popup redraws for the already advanced orderTag (1 or 5), showing the
				// success state.
				if (result.equals("1")) {
					initPopupWindow();
					if(mark.equals("1")){
						SharedPreferences.Editor edit=FDSharedPreferencesUtil.getEditor(Custom_HelpSalesTool.this, "KidsMe");
						// A redemption deducts the project credits from the user's credit,
						// treating empty text as 0; e.g. credit "100" and project credits "30"
						// give "70", which is shown and saved as "credit" in the KidsMe
						// preferences.
						kidsApplication.credit=(Long.valueOf(kidsApplication.credit)-1*Long.valueOf(project_credits_tv.getText().equals("")?"0":project_credits_tv.getText().toString()))+"";
						posting_tv.setText(kidsApplication.credit);
						edit.putString("credit", kidsApplication.credit);
						edit.commit();
					}
				} else {
					// "-2" moves to state 3, the redeem-failed popup with buttons; confirming
					// there restarts redemption at state 0.
					if (result.equals("-2")) {
						orderTag=3;
						initPopupWindow();
					} else if (result.equals("-1")) {
						
						// "-1" picks the failure state of the current flow: 2 for redemption, 6
						// for order.
						if(mark.equals("1")){
							orderTag=2;
						}else{
							orderTag=6;
							
						}
						initPopupWindow();
					} else {
						// Any other reply closes the popup without a result state.
						popupWindow.dismiss();
					}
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
		public void networkDisable() {

		}

		@Override
		public void resultIsNull() {

		}
	}
	/**
	 * 显示时间
	 * */
	private void updateDisplay() {
		// Both labels are rewritten together after either date changes; a month index of 0 shows
		// as 1月.
		startDate_tv.setText(new StringBuilder().append(sYear).append("年")
				.append(sMonth + 1).append("月").append(sDay).append("日"));
		endDate_tv.setText(new StringBuilder().append(eYear).append("年")
				.append(eMonth + 1).append("月").append(eDay).append("日"));

	}

	private DatePickerDialog.OnDateSetListener sDateSetListener = new DatePickerDialog.OnDateSetListener() {

		public void onDateSet(DatePicker view, int year, int monthOfYear,
							  int dayOfMonth) {

			sYear = year;
			sMonth = monthOfYear;
			sDay = dayOfMonth;
			// Format is year-month-day without zero padding, e.g. month index 2 and day 5 end in
			// "-3-5"; this string is what the upload sends as start_time.
			startDate = new StringBuilder().append(sYear).append("-")
					.append(sMonth + 1).append("-").append(sDay).toString();
			updateDisplay();
		}
	};

	private DatePickerDialog.OnDateSetListener eDateSetListener = new DatePickerDialog.OnDateSetListener() {

		public void onDateSet(DatePicker view, int year, int monthOfYear,
							  int dayOfMonth) {

			eYear = year;
			eMonth = monthOfYear;
			eDay = dayOfMonth;
			// Same format as startDate; sent as end_time.
			endDate = new StringBuilder().append(eYear).append("-")
					.append(eMonth + 1).append("-").append(eDay).toString();
			updateDisplay();
		}
	};

	/**
	 * Called by showDialog with 0 for the start date and 1 for the end date; Activity keeps
	 * managed dialogs per id, so later opens reuse the first dialog built here. Other ids give
	 * null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 0:
			return new DatePickerDialog(this, sDateSetListener, sYear, sMonth,
					sDay);
		case 1:
			return new DatePickerDialog(this, eDateSetListener, eYear, eMonth,
					eDay);
		}
		return null;
	}
}
