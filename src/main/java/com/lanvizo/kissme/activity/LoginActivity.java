/*
 * Signs a user in. The screen restores the saved account, password hash and two checkbox flags
 * from the "KidsMe" preferences, and fetches a banner image URL in the background. On a login tap,
 * LoadTask posts the phone and password hash. A good reply is split into login fields, which are
 * copied onto KidsApplication and the preferences; the screen then routes to the home page or a
 * role-specific domain page and closes. The flags, account and hash are written back in onDestroy.
 * Both tasks share the fdNetUtil field, so only the latest task's connection is closed there or on
 * Back.
 */
package com.lanvizo.kissme.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briveto.net.fastdevelop.imagecache.FDImageLoader;
import com.briveto.net.fastdevelop.listener.FDNetworkExceptionListener;
import com.briveto.net.fastdevelop.utils.FDDialogUtil;
import com.briveto.net.fastdevelop.utils.FDMD5Util;
import com.briveto.net.fastdevelop.utils.FDNetUtil;
import com.briveto.net.fastdevelop.utils.FDSharedPreferencesUtil;
import com.briveto.net.fastdevelop.utils.FDStringOperateUtil;
import com.briveto.net.fastdevelop.utils.FDToastUtil;
import com.lanvizo.kidsme.R;
import com.lanvizo.kissme.model.Interfaces;
import com.lanvizo.kissme.model.KidsApplication;
import com.lanvizo.kissme.utils.DisplayMetrics;
import com.lanvizo.kissme.utils.NetUtil;
import com.lanvizo.kissme.utils.StringUtil;

public class LoginActivity extends Activity implements View.OnClickListener{
	
	/**
	 * 显示图片
	 */
	private ImageView imageView;
	private TextView title_tv;//标题
	private EditText account_et,passwd_et;//账号，密码
	private ImageButton check_ib1,check_ib2;//checkbox
	private LinearLayout client_login_ll,marketing_staff_login_ll;
	/**
	 * onClick ties these together: turning auto login on also sets remember-me, and turning
	 * remember-me off also clears auto login.
	 */
	private boolean isRemember_me,isAutomatic_login;//记住密码标识,自动登录
	private SharedPreferences sp;//数据库
	private SharedPreferences.Editor edit;//编辑数据库
	KidsApplication kidsApplication;//全局变量
	private FDImageLoader fdImageLoader;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		
		initViews();
		
		//初始化参数
		setLayoutParams();
		
		// sp reads and edit writes the same "KidsMe" file, which LogoActivity and MyDomain also
		// read.
		sp = FDSharedPreferencesUtil.getSharedPreferences(this, "KidsMe");
		edit = FDSharedPreferencesUtil.getEditor(this, "KidsMe");
		kidsApplication=(KidsApplication) getApplication();
		
		//获取是否记住密码
		isRemember_me = sp.getBoolean("isRemember_me", false);
		//获取是否自动登录
		isAutomatic_login = sp.getBoolean("isAutomatic_login", false);
		
		//获取本地存储的账号密码
		account_et.setText(sp.getString("account", ""));
		// When the password was remembered, this fills the field with the stored MD5 rather than a
		// typed password; getPasswdMD5 relies on that so it does not hash it a second time.
		passwd_et.setText(sp.getString("passwd", ""));
		
		if(isRemember_me){
			check_ib1.setBackgroundResource(R.drawable.login_check_ok);
		} else {
			check_ib1.setBackgroundResource(R.drawable.login_check_not);
		}
		
		if(isAutomatic_login){
			check_ib2.setBackgroundResource(R.drawable.login_check_ok);
		} else {
			check_ib2.setBackgroundResource(R.drawable.login_check_not);
		}
		
		// The task's onPostExecute runs on the main thread only after onCreate returns, so
		// fdImageLoader, set below, is ready when the fetched URL is displayed.
		LoadTaskPic loadTaskPic = new LoadTaskPic();
		loadTaskPic.execute();
		
		fdImageLoader = FDImageLoader.getInstance(this);
		//设置图片下载未完成时显示的提示图片
		fdImageLoader.setDefaultImage(R.drawable.default_img_640_300);
		//设置存储图片存放的SD卡目录
		fdImageLoader.setImageSubDirInSDCard("KidsMe");
		//设置网络请求返回的原始图片缩小后的上限值，不设置默认不缩小
		fdImageLoader.setImageUpperLimitPix(600);
		// Shows the URL that an earlier LoadTaskPic saved under loginPic, so the banner can appear
		// before the new fetch finishes.
		fdImageLoader.displayImage(FDSharedPreferencesUtil.get(this, "KidsMe", "loginPic"), imageView);
	}
	
	private void initViews(){//初始化view
		imageView = (ImageView) findViewById(R.id.imageView);
		title_tv = (TextView) findViewById(R.id.title_tv);
		title_tv.setText(getString(R.string.login));
		account_et = (EditText) findViewById(R.id.account_et);
		passwd_et = (EditText) findViewById(R.id.passwd_et);
		check_ib1 = (ImageButton) findViewById(R.id.check_ib1);
		check_ib2 = (ImageButton) findViewById(R.id.check_ib2);
		client_login_ll = (LinearLayout) findViewById(R.id.client_login_ll);
		marketing_staff_login_ll = (LinearLayout) findViewById(R.id.marketing_staff_login_ll);
		
		check_ib1.setOnClickListener(this);
		check_ib2.setOnClickListener(this);
		client_login_ll.setOnClickListener(this);
		marketing_staff_login_ll.setOnClickListener(this);
	}

	private void setLayoutParams(){//初始化控件参数
		//设置图片的宽高比值
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,(int)(DisplayMetrics.getWidth(this)*0.4796875f));
		imageView.setLayoutParams(lp);
	}
	
	public void back(View v){
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.check_ib1:
			isRemember_me = !isRemember_me;
			if(isRemember_me){
				check_ib1.setBackgroundResource(R.drawable.login_check_ok);
			} else {
				check_ib1.setBackgroundResource(R.drawable.login_check_not);
				//当remember_me设置为false时,自动登录也要设置为false
				isAutomatic_login = false;
				check_ib2.setBackgroundResource(R.drawable.login_check_not);
			}
			break;
		case R.id.check_ib2:
			isAutomatic_login = !isAutomatic_login;
			if(isAutomatic_login){
				check_ib2.setBackgroundResource(R.drawable.login_check_ok);
				//当application_login设置为true时,remember_me也要设置为true
				isRemember_me = true;
				check_ib1.setBackgroundResource(R.drawable.login_check_ok);
			} else {
				check_ib2.setBackgroundResource(R.drawable.login_check_not);
			}
			break;
		// Both login rows run the same login(); nothing in this switch tells the two apart.
		case R.id.client_login_ll:
			login();
			break;
		case R.id.marketing_staff_login_ll:
			login();
			break;
		}
	}
	
	
	/**
	 * Shared by both tasks: each task constructor replaces it, so after a login tap the banner
	 * task's instance is no longer reachable here.
	 */
	FDNetUtil fdNetUtil;
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The flags are persisted on every destroy, not only after a successful login, so a toggle
		// is kept even if the user never signs in.
		edit.putBoolean("isRemember_me", isRemember_me);
		edit.putBoolean("isAutomatic_login", isAutomatic_login);
		edit.putString("name", kidsApplication.name);
		if(isRemember_me){
			edit.putString("account", account_et.getText().toString());
			//只保存密码的MD5
			edit.putString("passwd", getPasswdMD5());
		} else {
			// When not remembered, only the password is cleared; an account saved earlier stays in
			// the preferences.
			edit.putString("passwd", "");
		}
		// commit writes synchronously, so the values are stored before the activity is gone.
		edit.commit();
		
		//关闭网络连接
		if(fdNetUtil!=null){
			fdNetUtil.closeConnection();
		}
	}
	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the open connection before the default handling finishes the activity.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			//关闭网络连接
			if(fdNetUtil != null){
				fdNetUtil.closeConnection();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	//输入密码的MD5；未改动的记住密码本身就是MD5
	private String getPasswdMD5(){
		String passwd = passwd_et.getText().toString();
		// Returns the field unchanged when it still equals the stored value, which is already a
		// hash; any edit makes it differ, and then the new text is hashed. Example: stored hash H
		// with field H sends H, while field "abc" sends getMD5("abc").
		return passwd.equals(sp.getString("passwd", "")) ? passwd : FDMD5Util.getMD5(passwd);
	}

	public void login(){//登录
		// If either field is empty, a prompt is shown and no request is started.
		if(account_et.getText().toString().equals("")||passwd_et.getText().toString().equals("")){
			FDToastUtil.show(LoginActivity.this, getString(R.string.tip_input_info));
		} else {
			LoadTask loadTask = new LoadTask();
			loadTask.execute();
		}
	}
	
	/**
	 * 网络请求
	 * 继承自AsyncTask
	 */
	private class LoadTask extends AsyncTask<Integer, Integer, String> implements FDNetworkExceptionListener{
		
		/**
		 * keys and values are parallel arrays: "phone" pairs with the account text and "password"
		 * with its hash.
		 */
		String[] keys = new String[]{"phone", "password"},values;
		String credit,is_client;
		Dialog dialog;
		
		public LoadTask(){
			//网络请求工具
			fdNetUtil = new FDNetUtil();
			// The EditText contents are read here, in the constructor on the UI thread, because
			// doInBackground runs on a worker thread.
			values = new String[]{account_et.getText().toString(),getPasswdMD5()};
			System.out.println("phone:::"+account_et.getText().toString());
		}

		@Override
		protected void onPreExecute() {
			//创建对话框
			dialog = FDDialogUtil.create(LoginActivity.this, "", null, null, R.drawable.loading, 0);
		}
		
		@Override
		protected String doInBackground(Integer... params) {
			String data = "";
			// With no connection, message 0 shows the toast on the UI thread, and an empty string
			// is returned instead of a reply.
			if(NetUtil.isConnectingToInternet(LoginActivity.this)){
				//有网络连接
				data = fdNetUtil.postDataForString(LoginActivity.this, keys, values, Interfaces.login, 30000, this);
			} else {
				//通知UI线程网络未连接
				mHandler.sendEmptyMessage(0);
				networkDisable();
			}
			return data;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// null reaches here only when the request itself returned null; the no-network path
			// returns an empty string instead.
			if(result==null){
				dialog.cancel();
				FDToastUtil.show(LoginActivity.this, getString(R.string.tip_login_fail1));
			} else {
				System.out.println("data===" + result);
				//取消对话框
				dialog.cancel();
				String s = FDStringOperateUtil.deltctEmptyStr(result); 
				// The reply is treated as a comma-separated record. Anything longer than 70
				// characters after deltctEmptyStr, or exactly "-1", counts as a failure.
				if(s.length()>70 || s.equals("-1")){//返回内容过长或为-1时提示登录失败
					FDToastUtil.show(LoginActivity.this, getString(R.string.tip_login_fail));
				} else {
					try {
						// Fields 0 to 2 go through StringUtil.getValues, field 4 is used raw and
						// field 3 is never read. A reply with fewer than five fields throws and
						// lands in the catch below.
						String[] datas = s.split(",");
						kidsApplication.loginData = StringUtil.getValues(datas[0]);
						is_client = StringUtil.getValues(datas[1]);
						credit = StringUtil.getValues(datas[2]);
						String name = datas[4];
						kidsApplication.is_client = is_client;
						kidsApplication.name = name;
						kidsApplication.credit = credit;
						
						edit.putString("is_client", is_client);
						edit.putString("loginData", kidsApplication.loginData);
						edit.putString("credit", kidsApplication.credit);
						edit.putString("name", kidsApplication.name);
						
						/**
						 * 保存登录成功的登录信息
						 * 记录当前的网页
						 */
						edit.commit();
						// CurrentTabByTag is overwritten with the caller's "tag" extra, which is
						// null when absent.
						kidsApplication.CurrentTabByTag = getIntent().getStringExtra("tag");
						Intent intent = new Intent(LoginActivity.this, HomeProjectActivity.class);
						// A "type" or "tag" extra sends the user to HomeProjectActivity.
						// FLAG_ACTIVITY_CLEAR_TOP drops the activities above an existing instance
						// instead of stacking a new one.
						if(getIntent().getStringExtra("type")!= null || kidsApplication.CurrentTabByTag != null){
							intent.putExtra("type", getIntent().getStringExtra("type"));
							FDToastUtil.show(LoginActivity.this, getString(R.string.tip_login_success));
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
							finish();
						} else {
							//跳转到我的地盘页面
							if(getIntent().getStringExtra("name") != null){
								// The role pages open only when the caller passed exactly this
								// name extra; otherwise the screen just finishes and returns to
								// the caller.
								if(getIntent().getStringExtra("name").equals("我的地盘")){
									/**
									 * 根据用户身份跳转到不同的页面
									 */
									Intent intent2 = null;
									// is_client "1" selects MyDomain, "2" selects MyDomainMarket,
									// and any other value selects MyDomainProxy.
									if(kidsApplication.is_client.equals("1")){
										//普通用户
										intent2 = new Intent(LoginActivity.this, MyDomain.class);
									} else if(kidsApplication.is_client.equals("2")){
										//销售代理
										intent2 = new Intent(LoginActivity.this, MyDomainMarket.class);
									} else {
										//营销人员
										intent2 = new Intent(LoginActivity.this, MyDomainProxy.class);
									}
									startActivity(intent2);
								}
							}
							// finish runs whether or not a role page was opened, so a successful
							// login on this branch always closes the screen.
							finish();
						}
					} catch (Exception e) {
						System.out.println(""+e.toString());
						//解析失败时提示登录失败
						FDToastUtil.show(LoginActivity.this, getString(R.string.tip_login_fail));
					}
				}
			}
		}
		
		/**
		 * The handler is created in the task's field initializer on the UI thread, so messages
		 * sent from doInBackground are handled there. Code 0 means no network, 1 a timeout and 2 a
		 * network exception; only 1 and 2 close the dialog.
		 */
		@SuppressLint("HandlerLeak")
		private Handler mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 0:
					FDToastUtil.show(LoginActivity.this, getString(R.string.tip_no_network));
					break;
				case 1:
					dialog.cancel();
					FDToastUtil.show(LoginActivity.this, getString(R.string.tip_connection_timeout));
					break;
				case 2:
					dialog.cancel();
					FDToastUtil.show(LoginActivity.this, getString(R.string.tip_network_exception));
					break;
				}
			}
		};
		
		@Override
		public void connectionTimeOut() {
			// This task is the listener passed to FDNetUtil, and these callbacks only forward
			// codes 1 and 2 to mHandler.
			mHandler.sendEmptyMessage(1);
		}

		@Override
		public void resultIsNull() {}

		@Override
		public void networkDisable() {}

		@Override
		public void networkException() {
			mHandler.sendEmptyMessage(2);
		}
	}
	
	/**
	 * 网络请求，获取登录页面对应的图片
	 * 继承自AsyncTask
	 */
	private class LoadTaskPic extends AsyncTask<Integer, Integer, String> implements FDNetworkExceptionListener{

		/**
		 * Replaces the shared fdNetUtil; since onCreate creates this task, its instance is the
		 * first one the activity holds.
		 */
		public LoadTaskPic(){
			//网络请求工具
			fdNetUtil = new FDNetUtil();
		}

		@Override
		protected void onPreExecute() {
		}
		
		@Override
		protected String doInBackground(Integer... params) {
			String data = "";
			if(NetUtil.isConnectingToInternet(LoginActivity.this)){
				//有网络连接
				data = fdNetUtil.getString(LoginActivity.this, Interfaces.login_pic, 30000, this);
				System.out.println("1:::"+data);
			} else {
				//通知UI线程网络未连接
				mHandler.sendEmptyMessage(0);
				networkDisable();
			}
			// The raw reply goes through StringUtil.getValues before onPostExecute sees it.
			return StringUtil.getValues(data);
		}
		
		@Override
		protected void onPostExecute(String result) {//返回请求之后的结果
			super.onPostExecute(result);
			if(result==null){
				FDToastUtil.show(LoginActivity.this, getString(R.string.tip_no_data));
			} else {
				System.out.println("data===" + result);
				if(result.equals("-1")){
					FDToastUtil.show(LoginActivity.this, getString(R.string.tip_no_data));
				} else {
					// Replies of 200 characters or more are treated as a server error. Shorter
					// ones are taken as the image URL, cached under loginPic for the next start
					// and displayed now.
					if(result.length() < 200){
						FDSharedPreferencesUtil.save(LoginActivity.this, "KidsMe","loginPic",result);
						fdImageLoader.displayImage(result, imageView);						
					} else {
						FDToastUtil.show(LoginActivity.this, getString(R.string.tip_server_error));
					}
				}
			}
		}
		
		/**
		 * Uses the same codes as LoadTask's handler, but this task has no dialog to close.
		 */
		@SuppressLint("HandlerLeak")
		private Handler mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 0:
					FDToastUtil.show(LoginActivity.this, getString(R.string.tip_no_network));
					break;
				case 1:
					FDToastUtil.show(LoginActivity.this, getString(R.string.tip_connection_timeout));
					break;
				case 2:
					FDToastUtil.show(LoginActivity.this, getString(R.string.tip_network_exception));
					break;
				}
			}
		};

		@Override
		public void connectionTimeOut() {
			mHandler.sendEmptyMessage(1);
		}

		@Override
		public void resultIsNull() {}

		@Override
		public void networkDisable() {}

		@Override
		public void networkException() {
			mHandler.sendEmptyMessage(2);
		}
	}
}
