/*
 * Application subclass that keeps session values as public mutable strings, shared by all
 * components while the process lives.
 */
package com.lanvizo.kissme.model;

import android.app.Application;

/**
 * 全局变量
 */
public class KidsApplication extends Application {
	//用户id
	public String loginData;
	//用户身份：1客户，2销售代理，其他营销人员
	public String is_client;
	//积分
	public String credit;
	public String name;
	//登录后要显示的标签
	public String CurrentTabByTag;
}
