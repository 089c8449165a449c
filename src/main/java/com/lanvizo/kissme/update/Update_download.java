/*
 * AsyncTask that fetches the version endpoint's response text off the main thread through
 * FDNetUtil. The strings passed to execute are ignored.
 */
package com.lanvizo.kissme.update;

import android.content.Context;
import android.os.AsyncTask;

import com.briveto.net.fastdevelop.utils.FDNetUtil;
import com.lanvizo.kissme.model.Interfaces;

/**
 * 取服务器的版本信息：{"version":N,"url":"…apk"}
 */
public class Update_download extends AsyncTask<String, Integer, String> {

	private Context context;

	public Update_download(Context context) {
		this.context = context;
	}

	@Override
	protected String doInBackground(String... params) {
		return new FDNetUtil().getString(context, Interfaces.version, 10000, null);
	}
}
