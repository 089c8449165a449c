/*
 * Lets the user change their password. sure hashes the three fields with MD5, checks them, shows a
 * loading dialog and starts ChangePasswordThread. The thread posts the member id and both hashes
 * to update_user_password with a 10000 timeout, then turns the reply or the network failure into a
 * message code. handler closes the dialog on every message and shows a toast for the code; on
 * success it also stores the new hash and closes the screen. Pressing back while the dialog is up
 * closes the connection, after which the thread returns without posting.
 */
package com.lanvizo.kissme.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.briveto.net.fastdevelop.listener.FDNetworkExceptionListener;
import com.briveto.net.fastdevelop.utils.FDDialogUtil;
import com.briveto.net.fastdevelop.utils.FDMD5Util;
import com.briveto.net.fastdevelop.utils.FDNetUtil;
import com.briveto.net.fastdevelop.utils.FDSharedPreferencesUtil;
import com.briveto.net.fastdevelop.utils.FDToastUtil;
import com.briveto.net.fastdevelop.utils.FDValidateUtil;
import com.lanvizo.kidsme.R;
import com.lanvizo.kissme.model.Interfaces;
import com.lanvizo.kissme.utils.TitleUtil;

public class ChangePassword extends Activity {
	/**
	 * Created by the worker thread and read by the dialog's key listener to abort the request; it
	 * is null until the thread runs.
	 */
	FDNetUtil fdNetUtil;
	Dialog loadingDialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_password);
		TitleUtil.setTitle(this, R.string.change_password);
	}

	public void back(View view){
		finish();
	}

	/**
	 * These hold MD5 hashes, not plain text; collectedData fills them before vallidate and the
	 * thread read them.
	 */
	String currPassword = "";
	String newPassword = "";
	String sureNewPassword = "";
	public void sure(View view){
		collectedData();
		if(vallidate()){
			
			loadingDialog = FDDialogUtil.create(this, null, null, null, R.drawable.loading, 0);
			loadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					// Back aborts the request, and returning false leaves the key to the dialog's
					// own handling.
					if(keyCode  == KeyEvent.KEYCODE_BACK && fdNetUtil != null){
						fdNetUtil.closeConnection();
					}
					return false;
				}
			});
			new ChangePasswordThread().start();

		}
	}

	class ChangePasswordThread extends Thread implements FDNetworkExceptionListener{

		@Override
		public void run() {
			String[] keys = new String[]{
					"member_id",
					"curr_password",
					"new_password"
			};
			// Same order as keys; the member id is read from the KidsMe preferences entry
			// loginData.
			String[] values = new String[]{
					FDSharedPreferencesUtil.get(ChangePassword.this, "KidsMe", "loginData"),
					currPassword,
					newPassword
			};
			fdNetUtil = new FDNetUtil();
			String result =  fdNetUtil.postDataForString(ChangePassword.this, keys, values, Interfaces.update_user_password, 10000,this);
			System.out.println("result:::"+result);
			// When the request was closed from the back key, nothing is posted, so no toast
			// appears for a cancelled change.
			if(fdNetUtil.isExcuteCloseConnection())return;
			// Reply mapping: "1" means success, "-1" a wrong current password and "-2" the failure
			// toast; any other text counts as a server error, and a null result posts nothing
			// here.
			if("1".equals(result)){
				handler.sendEmptyMessage(10005);
			}else if("-1".equals(result)){
				handler.sendEmptyMessage(OLD_PASSWORD_ERROR);
			}else if("-2".equals(result)){
				handler.sendEmptyMessage(10006);
			}else if(result != null){
				handler.sendEmptyMessage(10003);
			}
			super.run();
		}

		@Override
		public void connectionTimeOut() {
			handler.sendEmptyMessage(10001);
		}

		@Override
		public void networkException() {
			handler.sendEmptyMessage(10002);
		}

		@Override
		public void resultIsNull() {
			handler.sendEmptyMessage(10003);
		}

		@Override
		public void networkDisable() {
			handler.sendEmptyMessage(10004);
		}
	}

	private void collectedData(){
		currPassword = FDMD5Util.getMD5(((EditText)findViewById(R.id.curr_password_et)).getText().toString().trim());
		newPassword = FDMD5Util.getMD5(((EditText)findViewById(R.id.new_password_et)).getText().toString().trim());
		sureNewPassword = FDMD5Util.getMD5(((EditText)findViewById(R.id.sure_new_password_et)).getText().toString().trim());
	}

	private boolean vallidate(){
		boolean result = false;
		// Returns true only when all three hashes pass the emptiness check and the new hash equals
		// the confirmation; each failing case shows its own toast.
		if(FDValidateUtil.isEmptyString(currPassword)||FDValidateUtil.isEmptyString(newPassword)||FDValidateUtil.isEmptyString(sureNewPassword)){
			FDToastUtil.show(this, R.string.password_isnull);
		} else if(newPassword.equals(sureNewPassword)){
			result = true;
		} else {
			FDToastUtil.show(this, R.string.password_different );
		}
		return result;
	}

	Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			// Every code, including ones not listed below, closes the dialog first.
			loadingDialog.dismiss();
			switch (msg.what) {
			case 10001:
				FDToastUtil.show(ChangePassword.this, R.string.tip_connection_timeout);
				break;
			case 10002:
				FDToastUtil.show(ChangePassword.this, R.string.tip_network_exception);
				break;
			case 10003:
				FDToastUtil.show(ChangePassword.this, R.string.tip_server_error);
				break;
			case 10004:
				FDToastUtil.show(ChangePassword.this, R.string.tip_network_disable);
				break;
				case 10005:
					FDToastUtil.show(ChangePassword.this, R.string.change_password_success);
					// Replaces the stored passwd entry in KidsMe with the new MD5 hash before the
					// screen finishes.
					SharedPreferences.Editor edit = FDSharedPreferencesUtil.getEditor(ChangePassword.this, "KidsMe");
					//只保存新密码的MD5
					edit.putString("passwd", newPassword);
					edit.commit();
					finish();
					break;
				case 10006:
					FDToastUtil.show(ChangePassword.this, R.string.change_password_fail);
					break;
				case OLD_PASSWORD_ERROR:
					FDToastUtil.show(ChangePassword.this, R.string.old_password_error);
					break;
			}
			return false;
		}
	});
	
	/**
	 * Equals 6666, which is outside the 10001 to 10006 range used by the other codes, so the
	 * switch cases stay distinct.
	 */
	private static final int OLD_PASSWORD_ERROR = 0x1A0A;
}
