/*
 * Sales-agent version of the domain page: a static layout whose buttons open the password change
 * screen and the order list, with no request of its own.
 */
package com.lanvizo.kissme.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lanvizo.kidsme.R;
import com.lanvizo.kissme.utils.TitleUtil;

//我的地盘（销售代理）
public class MyDomainMarket extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mydomain_market);
		TitleUtil.setTitle(MyDomainMarket.this, R.string.my_domain);

	}

	//返回
	public void back(View v){
		//点击返回键返回
		finish();
	}

	//修改密码
	public void changePassword(View v){
		Intent intent = new Intent(MyDomainMarket.this, ChangePassword.class);
		startActivity(intent);
	}
	
	//转到待验证订单列表页面
	public void order_status(View v){
		// OrderStatus is opened with no extras.
		Intent intent = new Intent(MyDomainMarket.this, OrderStatus.class);
		startActivity(intent);
	}
}
