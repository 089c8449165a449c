/*
 * Shows the signed-in user's account figures. onCreate starts MyDomainThread, which on its own
 * thread posts the saved member id to the client-information endpoint and keeps the first returned
 * row. The thread signals through codes: 1 opens a loading dialog, and 2 closes it and copies each
 * returned value into its TextView, or shows a server error toast when no row came back. The
 * buttons open the password, applied-project and uncommented-project screens.
 */
package com.lanvizo.kissme.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.briveto.net.fastdevelop.custom.FDActivity;
import com.briveto.net.fastdevelop.custom.FDThread;
import com.briveto.net.fastdevelop.listener.FDHandlerListener;
import com.briveto.net.fastdevelop.utils.FDDialogUtil;
import com.briveto.net.fastdevelop.utils.FDSharedPreferencesUtil;
import com.briveto.net.fastdevelop.utils.FDToastUtil;
import com.lanvizo.kidsme.R;
import com.lanvizo.kissme.model.Interfaces;
import com.lanvizo.kissme.utils.HttpUtils;
import com.lanvizo.kissme.utils.TitleUtil;

import java.util.ArrayList;
import java.util.HashMap;

//我的地盘
public class MyDomain extends FDActivity {
	
	//现有积分
	TextView existingIntegralTV;
	//已用积分
	TextView usedIntegralTv;
	//销售目标
	TextView sellGoalTV;
	//已销售已完成的销售额
	TextView completedSellAmountTv;
	//合同已投入额采购成本
	TextView conventionStockAmountTV;
	//营销中已申请项目
	TextView applyedItemTV;
	//未评论项目数量
	TextView noEvaluationItemTV;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mydomain);
		TitleUtil.setTitle(MyDomain.this, R.string.my_domain);
		
		initViews();
		
		new MyDomainThread(handler).start();
	}
	
	/**
	 * 初始化控件
	 */
	private void initViews(){
		existingIntegralTV = (TextView) findViewById(R.id.existing_integral_tv);
		usedIntegralTv = (TextView) findViewById(R.id.used_integral_tv);
		sellGoalTV = (TextView) findViewById(R.id.sell_goal_tv);
		completedSellAmountTv = (TextView) findViewById(R.id.completed_sell_amount_tv);
		conventionStockAmountTV = (TextView) findViewById(R.id.convention_stock_amount_tv);
		applyedItemTV = (TextView) findViewById(R.id.applyed_item_tv);
		noEvaluationItemTV = (TextView) findViewById(R.id.no_evaluation_item_tv);
	}

	//返回
	public void back(View v){
		//点击返回键返回
		finish();
	}
	
	//修改密码
	public void changePassword(View v){
		Intent intent = new Intent(MyDomain.this, ChangePassword.class);
		startActivity(intent);
	}
	
	//营销中已申请项目
	public void applyedItem(View v){
		Intent intent = new Intent(MyDomain.this, ApplyedItem.class);
		startActivity(intent);
	}
	
	//用户-获取用户未评论的项目列表
	public void noEvaluationItem(View v){
		// Reuses ApplyedItem, passing a "url" extra that points at the uncommented-project
		// endpoint; applyedItem above opens the same screen without one.
		Intent intent = new Intent(MyDomain.this, ApplyedItem.class);
		intent.putExtra("url", Interfaces.get_client_uncomment_project);
		startActivity(intent);
	}
	
	//声明一个线程
	class MyDomainThread extends FDThread implements
			FDHandlerListener {
		
		HashMap<String, Object> map;
		Dialog loadingDialog;

		public MyDomainThread(Handler handler) {
			// Passes the activity's fdThreadListener and registers this object as its handler
			// listener; this object's handleMessage reads the codes that run sends.
			super(handler, MyDomain.this.fdThreadListener);
			MyDomain.this.setFDHandlerListener(this);
		}

		@Override
		public void run() {
			// Code 1 is sent before the request starts, ahead of code 2 at the end of run.
			handler.sendEmptyMessage(1);
			String[] keys = new String[] { "member_id" };
			ArrayList<String> values = new ArrayList<String>();
			// The member id is the loginData value that LoginActivity saved; keys and values line
			// up by index.
			values.add(FDSharedPreferencesUtil.get(getApplicationContext(), "KidsMe", "loginData"));
			
			// Each tag name is a field to pull from the reply, and the same names are the keys
			// looked up in handleMessage.
			ArrayList<Object> tagNameList = new ArrayList<Object>();
			//用户信用积分
			tagNameList.add("current_credit");
			tagNameList.add("used_credit");
			//销售目标
			tagNameList.add("sell_target");
			//已销售金额
			tagNameList.add("completed_sale");
			//合同投入额采购成本
			tagNameList.add("purchase_cost");
			//营销中已申请项目
			tagNameList.add("applied_project");
			//未评论项目数量
			tagNameList.add("uncomment_project");

			HttpUtils http = HttpUtils.get();
			for(int i=0;i<keys.length;i++){
				System.out.println(keys[i]+":::"+values.get(i));
			}
			ArrayList<HashMap<String, Object>> resultList = http.getUrlContext(getApplicationContext(), keys,
					values, Interfaces.get_client_information, tagNameList, this.fdNetworkExceptionListener);
			
			System.out.println("resultList:::" + resultList);

			// Only the first row is used. A null or empty list leaves map null, which
			// handleMessage reports as a server error.
			if (resultList !=null && resultList.size() > 0) {
				/**
				 * 成功返回数据
				 */
				map = resultList.get(0);
			}
			// map is assigned before code 2 is sent, so handleMessage reads the finished value.
			MyDomain.this.handler.sendEmptyMessage(2);
			super.run();
		}

		/**
		 * 网络请求回来
		 */
		@Override
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			
			case 1:
				loadingDialog = FDDialogUtil.create(MyDomain.this, null, null, null, R.drawable.loading, 0);
				break;
			case 2:
				loadingDialog.dismiss();
				// Each view is updated only when its key is present; a missing key leaves that
				// view's existing text in place.
				if(map != null){
					//用户信用积分
					Object existingIntegralObject = map.get("current_credit");
					if(existingIntegralObject != null){
						existingIntegralTV.setText(existingIntegralObject.toString());
					}
					
					//已用积分
					Object usedIntegralObject = map.get("used_credit");
					if(usedIntegralObject != null){
						System.out.println("usedIntegralObject.toString():::"+usedIntegralObject.toString());
						usedIntegralTv.setText(usedIntegralObject.toString());
					}
					
					//销售目标
					Object sellGoalObject = map.get("sell_target");
					if(sellGoalObject != null){
						sellGoalTV.setText(sellGoalObject.toString());
					}
					
					//		已销售已完成的销售额
					Object completedSaleAmountObject = map.get("completed_sale");
					if(completedSaleAmountObject != null){
						completedSellAmountTv.setText(completedSaleAmountObject.toString());
					}
					
					//		合同已投入额采购成本
					Object conventionStockAmountObject = map.get("purchase_cost");
					if(conventionStockAmountObject != null){
						conventionStockAmountTV.setText(conventionStockAmountObject.toString());
					}
					
							//营销中已申请项目
					Object applyedItemObject = map.get("applied_project");
					if(applyedItemObject != null){
						applyedItemTV.setText(applyedItemObject.toString());
					}
					
					//		未评论项目数量:
					Object noEvaluationItemObject = map.get("uncomment_project");
					if(noEvaluationItemObject != null){
						noEvaluationItemTV.setText(noEvaluationItemObject.toString());
					}
				} else {
					//网络请求失败，提示服务器错误
					FDToastUtil.show(MyDomain.this, R.string.tip_server_error);
				}
				break;
			}
		}
	}
}
