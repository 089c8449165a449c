/*
 * Shows an agent's account summary. On creation it binds seven text views, then starts a
 * background thread that requests the member's information using the stored login value and fills
 * the views from the first returned record. The thread talks to the UI through the activity's
 * handler. Message 1 shows a loading dialog before the request, and message 2 dismisses it and
 * applies the results, so all view updates happen in handleMessage. The other public methods take
 * a View and open related screens or close this one.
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

/**
 *我的域（代理商）
 */
public class MyDomainProxy extends FDActivity {
    /*现有积分*/
    TextView existingIntegralTV;
    /*已使用积分*/
    TextView usedIntegralTv;
    /*代销目标*/
    TextView sellGoalTV;
    /*已完成的销售额*/
    TextView completedSellAmountTv;
    /*约定存货额*/
    TextView conventionStockAmountTV;
    /*申报的项目*/
    TextView applyedItemTV;
    /*等待评价项目*/
    TextView noEvaluationItemTV;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mydomain_proxy);
        TitleUtil.setTitle(this, R.string.my_domain);
        // initViews runs before the thread starts, so the text view fields are already assigned by
        // the time message 2 sets their text.
        initViews();
        MyDomainThread thread = new MyDomainThread(handler);
        thread.start();
    }

    /**
     * Opens the client list with no extras, so OrderStatus falls back to the logged-in member and
     * the default client-list interface.
     */
    public void order_status(View v){
    	Intent intent = new Intent(this, OrderStatus.class);
    	startActivity(intent);
    }

	private void initViews() {
		existingIntegralTV = (TextView)findViewById(R.id.existing_integral_tv);
		usedIntegralTv = (TextView)findViewById(R.id.used_integral_tv);
		sellGoalTV = (TextView) findViewById(R.id.sell_goal_tv);
		completedSellAmountTv =(TextView)findViewById(R.id.completed_sell_amount_tv);
		conventionStockAmountTV = (TextView)findViewById(R.id.convention_stock_amount_tv);
		applyedItemTV = (TextView) findViewById(R.id.applyed_item_tv);
		noEvaluationItemTV = (TextView) findViewById(R.id.no_evaluation_item_tv);
	}

    public void back(View v){
        finish();
    }

    public void changePassword(View v){
        Intent intent = new Intent(this, ChangePassword.class);
        startActivity(intent);
    }

    /**
     * Opens ApplyedItem without a "url" extra, unlike noEvaluationItem, which passes one.
     */
    public void applyedItem(View v){
        Intent intent = new Intent(this, ApplyedItem.class);
        startActivity(intent);
    }
    /**
     * 等待评价的项目
     * @param v
     */
    public void noEvaluationItem(View v){
    	// Reuses the ApplyedItem screen; the "url" extra points it at the uncommented-project
    	// interface instead of its default.
    	Intent intent = new Intent(this, ApplyedItem.class);
    	intent.putExtra("url", Interfaces.get_client_uncomment_project);
    	startActivity(intent);
    }

	/**
	 * 我的域（代理商）
	 *
	 *
	 */
    class MyDomainThread extends FDThread implements FDHandlerListener {

        /**
         * loadingDialog is created when message 1 is handled and dismissed when message 2 is
         * handled. map holds the first returned record and stays null when the request yields
         * nothing.
         */
        Dialog loadingDialog;
        HashMap<String, Object> map;

        public MyDomainThread(Handler handler) {
            // Registering this object as the handler listener routes the messages sent from run()
            // to handleMessage below.
            super(handler, fdThreadListener);
            setFDHandlerListener(this);
        }

        @Override
        public void run() {
            handler.sendEmptyMessage(1);
            // keys and values are parallel lists, so keys[i] pairs with values.get(i). Here the
            // single member_id comes from the "loginData" entry in the "KidsMe" preferences.
            String[] keys =new String[]{
                    "member_id"
            };
            ArrayList<String> values =new ArrayList<String>();
            values.add(FDSharedPreferencesUtil.get(getApplicationContext(), "KidsMe", "loginData"));
            // Each name listed here is a field read from the response. handleMessage looks up the
            // same names as keys in map, so a rename must change both places.
            ArrayList<Object> tagNameList =new ArrayList<Object>();
            tagNameList.add("current_credit");
            tagNameList.add("used_credit");
            tagNameList.add("sell_target");
            tagNameList.add("completed_sale");
            tagNameList.add("purchase_cost");
            tagNameList.add("applied_project");
            tagNameList.add("uncomment_project");
            HttpUtils http =HttpUtils.get();
            for(int i=0;i<keys.length;i++){
            	System.out.println(keys[i]+":::"+values.get(i));
            }
            ArrayList<HashMap<String, Object>> resultList =http.getUrlContext(getApplicationContext(), keys, values, Interfaces.get_client_information, tagNameList, fdNetworkExceptionListener);
            System.out.println("resultList:::"+resultList);
            // Only the first record is used. A null or empty result leaves map null, which message
            // 2 reports with a server-error toast.
            if(resultList!=null && resultList.size()>0){
                map =resultList.get(0);
            }
            // Message 2 is sent after the request in both the success and the empty case, so the
            // loading dialog opened by message 1 gets dismissed either way.
            handler.sendEmptyMessage(2);
            super.run();
        }

        @Override
        public void handleMessage(Message message) {
            switch (message.what){
                case 1:{
                    loadingDialog = FDDialogUtil.create(MyDomainProxy.this, null, null, null, R.drawable.loading, 0);
                }break;
                case 2:{
                    loadingDialog.dismiss();
                    // Each field is written only when its value is non-null, so a field missing
                    // from the response leaves that view with the text it already had.
                    if(map!=null){
                    	//现有积分
                    	Object existingIntegralObject = map.get("current_credit");
                    	if(existingIntegralObject!=null){
                    		existingIntegralTV.setText(existingIntegralObject.toString());
                    	}
                    	//已使用积分
                    	Object usedIntegralObject = map.get("used_credit");
                    	if(usedIntegralObject!=null){
                    		System.out.println("usedIntegralObject.toString():::"+usedIntegralObject.toString());
                    		usedIntegralTv.setText(usedIntegralObject.toString());
                    	}
                    	//代销目标
                        Object sellGoalObject = map.get("sell_target");
                        if(sellGoalObject!=null){
                            sellGoalTV.setText(sellGoalObject.toString());
                        }
                        //已完成销售额
                        Object completedSaleAmountObject = map.get("completed_sale");
                        if(completedSaleAmountObject!=null){
                        	completedSellAmountTv.setText(completedSaleAmountObject.toString());
                        }
                        //约定存货额
                        Object conventionStockAmountObject = map.get("purchase_cost");
                        if(conventionStockAmountObject!=null){
                        	conventionStockAmountTV.setText(conventionStockAmountObject.toString());
                        }
                        //已申报项目
                        Object applyedItemObject = map.get("applied_project");
                        if(applyedItemObject != null){
                    		applyedItemTV.setText(applyedItemObject.toString());
                        }
                        //等待评价的项目
                        Object noEvaluationItemObject = map.get("uncomment_project");
                        if(noEvaluationItemObject!=null){
                        	noEvaluationItemTV.setText(noEvaluationItemObject.toString());
                        }

                    }else{
                        FDToastUtil.show(MyDomainProxy.this, R.string.tip_server_error);
                    }
                }break;
                default:break;
            }
        }
    }
}
