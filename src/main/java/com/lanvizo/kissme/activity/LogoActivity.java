/*
 * Splash screen that shows the logo for one second, then opens HomeActivity and closes itself.
 * Meanwhile it starts push setup and, when auto login was saved, copies the stored login fields
 * from "KidsMe" onto KidsApplication so the app starts signed in.
 */
package com.lanvizo.kissme.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.briveto.net.fastdevelop.push.FDJPush;
import com.briveto.net.fastdevelop.utils.FDSharedPreferencesUtil;
import com.lanvizo.kidsme.R;
import com.lanvizo.kissme.model.KidsApplication;

public class LogoActivity extends Activity {

	ImageView imageLogo;
	KidsApplication kidsApplication;
	private SharedPreferences sp;//数据库
	boolean isAutomatic_login = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_logo);
		
		imageLogo = (ImageView) findViewById(R.id.imageLogo);
		kidsApplication = (KidsApplication) getApplication();
		
		// Alpha stays at 1 throughout, so the animation changes nothing visible; it only acts as a
		// 1000 ms timer whose end fires the listener.
		AlphaAnimation animation = new AlphaAnimation(1f,1f);
		animation.setDuration(1000);
		
		//极光推送
		FDJPush.JPushInit(this, R.drawable.icon);
		
		animation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				Intent i = new Intent(LogoActivity.this, HomeActivity.class);
				startActivity(i);
				finish();
			}
		});
		
		imageLogo.setAnimation(animation);
		//停留1秒钟后，自动进入
		
		/**
		 * 检查是否有自动登录的配置信息
		 */
		sp = FDSharedPreferencesUtil.getSharedPreferences(this, "KidsMe");
		//获取是否自动登录
		isAutomatic_login = sp.getBoolean("isAutomatic_login", false);
		if(isAutomatic_login){
			String loginData = sp.getString("loginData", null);
			String is_client = sp.getString("is_client", null);
			String credit = sp.getString("credit", null);
			String name = sp.getString("name", null);
			// The application fields are replaced only when both loginData and is_client were
			// saved; credit and name may still be null.
			if(loginData != null && is_client != null){
				kidsApplication.loginData = loginData;
				kidsApplication.is_client = is_client;
				kidsApplication.credit = credit;
				kidsApplication.name = name;
			}
		}
	}
}
