/*
 * Endpoint URL constants, each built by appending a path to BASE. Because they are compile-time
 * constants, they are copied into the classes that use them, and those classes must be recompiled
 * after BASE or a path changes.
 */
package com.lanvizo.kissme.model;

/**
 * 服务器接口地址
 */
public class Interfaces {
	//服务器地址（本机）
	public static final String BASE = "http://127.0.0.1:8090/kidsme/";
	//版本信息
	public static final String version = BASE + "version";
	//登录
	public static final String login = BASE + "login";
	//登录页图片
	public static final String login_pic = BASE + "login_pic";
	//首页轮播图片
	public static final String index_pic = BASE + "index_pic";
	//最新资讯
	public static final String news = BASE + "news";
	//最新新品
	public static final String newest_product = BASE + "newest_product";
	//最热新品
	public static final String hostest_product = BASE + "hostest_product";
	//项目列表
	public static final String project_list = BASE + "project_list";
	//兑换项目
	public static final String exchange_project = BASE + "exchange_project";
	//下单
	public static final String order_project = BASE + "order_project";
	//用户信息
	public static final String get_client_information = BASE + "get_client_information";
	//已申请项目
	public static final String get_client_applyed_project = BASE + "get_client_applyed_project";
	//未评论项目
	public static final String get_client_uncomment_project = BASE + "get_client_uncomment_project";
	//客户列表
	public static final String get_client_list = BASE + "get_client_list";
	//修改密码
	public static final String update_user_password = BASE + "update_user_password";
	//自定义活动
	public static final String custom_activity_credits = BASE + "custom_activity_credits";
	public static final String custom_activity = BASE + "custom_activity";
	//自定义助销工具
	public static final String custom_helpsell_credits = BASE + "custom_helpsell_credits";
	public static final String custom_helpsell = BASE + "custom_helpsell";
	//项目评论详情
	public static final String get_client_project_detail = BASE + "get_client_project_detail";
	public static final String submit_project_comment = BASE + "submit_project_comment";
	public static final String submit_project_reply = BASE + "submit_project_reply";
	public static final String upload_project_photos = BASE + "upload_project_photos";
	public static final String delete_project_photo = BASE + "delete_project_photo";
}
