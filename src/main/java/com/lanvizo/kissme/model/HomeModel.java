/*
 * Describes one home-page section. The constructor's type picks the title string and the tab
 * names, while endpoints, request keys and the field-to-view mapping are the same for every type.
 * setChildType turns a child type number into that tab's ChildModel, and ChildModel builds the
 * values that pair with keys.
 */
package com.lanvizo.kissme.model;

import com.lanvizo.kidsme.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * 首页各栏目的数据模型
 */
public class HomeModel implements Serializable {
	private static final long serialVersionUID = 1L;
	//栏目类型：1活动专区，2商学院，3助销工具，16新品发布，19产品介绍
	public int type;
	public String title;
	public ChildModel childModel;
	//项目列表接口及参数
	public String Url = Interfaces.project_list;
	public String[] keys = { "type", "page", "page_num" };
	//兑换、下单接口
	public String exchangeUrl = Interfaces.exchange_project;
	public String orderUrl = Interfaces.order_project;
	//列表项显示的字段和控件
	public String[] from = { "small_pic", "title", "credit", "vip1_credit", "vip2_credit" };
	public int[] to = { R.id.imageView, R.id.name, R.id.integral_tv, R.id.gold_tv, R.id.diamond_tv };
	private String[] projects;

	public HomeModel(int type, KidsApplication kidsApplication) {
		this.type = type;
		// A type other than these five leaves title and projects null, so getProjectArray returns
		// null and setChildType fails on the null array.
		switch (type) {
		case 1:
			title = kidsApplication.getString(R.string.activity_area);
			projects = new String[] { "亲子活动", "节日活动", "门店活动", "自定义活动" };
			break;
		case 2:
			title = kidsApplication.getString(R.string.business_school);
			projects = new String[] { "培训课程", "经营讲座", "案例分享" };
			break;
		case 3:
			title = kidsApplication.getString(R.string.help_sales_tool);
			projects = new String[] { "宣传物料", "陈列道具", "自定义助销工具" };
			break;
		case 16:
			title = kidsApplication.getString(R.string.new_product_launch);
			projects = new String[] { "最新新品", "最热新品" };
			break;
		case 19:
			title = kidsApplication.getString(R.string.product_presentation);
			projects = new String[] { "服装", "玩具", "用品" };
			break;
		}
	}

	//栏目下的标签名
	public ArrayList<String> getProjectArray() {
		// A fresh copy on each call, so callers may change it without touching projects.
		return projects == null ? null : new ArrayList<String>(Arrays.asList(projects));
	}

	//子类型对应的标签
	public void setChildType(int childType) {
		// Each type's child types form a block starting at this number; subtracting gives the tab
		// index, e.g. type 3 with childType 14 gives projects[1]. Unmatched types fall to 20, the
		// base for 19, and a child type outside its block is out of range.
		int first = type == 1 ? 5 : type == 2 ? 10 : type == 3 ? 13 : type == 16 ? 17 : 20;
		childModel = new ChildModel(projects[childType - first]);
	}

	//每个项目要读取的字段
	public ArrayList<String> getTagName() {
		return new ArrayList<String>(Arrays.asList("id", "title", "small_pic", "big_pic", "credit", "vip1_credit", "vip2_credit", "content"));
	}

	public static class ChildModel implements Serializable {
		private static final long serialVersionUID = 1L;
		//当前标签名
		public String title;

		public ChildModel(String title) {
			this.title = title;
		}

		//请求参数：类型、页码、每页条数
		public ArrayList<String> getValues(int page, int childType) {
			// Order matches keys (type, page, page_num) and the page size is fixed at 20; e.g.
			// page 2 of child type 11 gives [11, 2, 20].
			return new ArrayList<String>(Arrays.asList(childType + "", page + "", "20"));
		}
	}
}
