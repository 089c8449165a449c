/*
 * Binds row maps to item_applyed_item rows, each showing a numbered title, a credit or ordered
 * label, and a status label worked out from classify_flag, from_flag and status_flag. The status
 * label also works as a button: clickItem reads its text back to choose what to do. "评论" opens the
 * comment screen, while the pending and success labels show a popup. The popup is built on first
 * use and reused afterwards; mark picks which of its two inner layouts is visible, and its
 * background is mirrored when it opens above the anchor.
 */
package com.lanvizo.kissme.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briveto.net.fastdevelop.bean.FDItemModel;
import com.briveto.net.fastdevelop.utils.FDBitmapUtil;
import com.briveto.net.fastdevelop.utils.FDUnitUtil;
import com.lanvizo.kidsme.R;
import com.lanvizo.kissme.activity.Comment;
import com.lanvizo.kissme.custom.MyPopupWindow;
import com.lanvizo.kissme.model.KidsApplication;
import com.lanvizo.kissme.utils.BitmapUtil;
import com.lanvizo.kissme.utils.DisplayMetrics;

import java.util.ArrayList;
import java.util.HashMap;

public class ApplyedItemAdapter extends BaseAdapter {

	/**
	 * Row maps indexed by list position; getCount returns their count, so this list must not be
	 * null.
	 */
	private ArrayList<HashMap<String, Object>> data;
	private Activity context;
	KidsApplication kidsApplication;
	
	/**
	 * The popup and its inner views are created once in initPopupWindow and shared by every row.
	 */
	private MyPopupWindow popupWindow;
	private View item_pop;
	private LinearLayout pop_ll;
	private LinearLayout ll1;
	private LinearLayout ll2;
	public ApplyedItemAdapter(ArrayList<HashMap<String, Object>> data,
			Activity context) {
		super();
		this.data = data;
		this.context = context;
		kidsApplication=(KidsApplication) context.getApplication();
	}
	@Override
	public int getCount() {
		return data.size();
	}
	@Override
	public Object getItem(int position) {
		return null;
	}
	@Override
	public long getItemId(int position) {
		return 0;
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view;
		// Only a fresh inflation creates the FDItemModel tag; a recycled view keeps its own, so
		// the tag is present when it is read below.
		if (convertView == null) {
			view = LayoutInflater.from(context).inflate(
					R.layout.item_applyed_item, null);
			FDItemModel item = new FDItemModel();
			item.itemView = view;
			view.setTag(item);
		} else {
			view = convertView;
		}

		// The tag's map and position are overwritten on each bind so a reused view points at its
		// current row.
		FDItemModel item = (FDItemModel) view.getTag();
		item.map = data.get(position);
		item.position = position;

		TextView first = (TextView) view.findViewById(R.id.first);
		TextView second = (TextView) view.findViewById(R.id.second);
		final TextView third = (TextView) view.findViewById(R.id.third);
		// Numbering starts at 1. A missing title, or the text "null", falls back to one of two
		// fixed labels chosen by classify_flag "1": the third row with no title and classify_flag
		// "1" shows "3.自定义活动".
		if(data.get(position).get("title")!=null&&
				!data.get(position).get("title").equals("null")){
			first.setText((position+1)+"."+data.get(position).get("title"));
		}else{
			if((data.get(position).get("classify_flag")!=null)&&data.get(position).get("classify_flag").equals("1")){
			    first.setText((position+1)+"."+"自定义活动");
			}else{
				first.setText((position+1)+"."+"自定义助销工具");
			}
		}
		// classify_flag "1" makes the done label "评论"; otherwise it is "申请成功". from_flag "1" shows
		// "积分" plus per_credit and the done label. Otherwise the second label shows "已下单", and
		// status_flag "1" gives the done label while "0" gives "待审核"; any other status leaves the
		// third label's text as it was.
		if((data.get(position).get("classify_flag")!=null)&&data.get(position).get("classify_flag").equals("1")){
			if((data.get(position).get("from_flag")!=null)&&
					data.get(position).get("from_flag").equals("1")){
				second.setText("积分"+data.get(position).get("per_credit"));
				third.setText("评论");
			}else{
				second.setText("已下单");
				if(data.get(position).get("status_flag")!=null&&
						data.get(position).get("status_flag").equals("1")){
					
					third.setText("评论");
				}else if(data.get(position).get("status_flag")!=null&&
						data.get(position).get("status_flag").equals("0")){
					third.setText("待审核");
				}
			}
		}else{
			if((data.get(position).get("from_flag")!=null)&&
					data.get(position).get("from_flag").equals("1")){
				second.setText("积分"+data.get(position).get("per_credit"));
				third.setText("申请成功");
			}else{
				second.setText("已下单");
				if(data.get(position).get("status_flag")!=null&&
						data.get(position).get("status_flag").equals("1")){
					third.setText("申请成功");
				}else if(data.get(position).get("status_flag")!=null&&
						data.get(position).get("status_flag").equals("0")){
					third.setText("待审核");
				}
			}
		}
		
		// A final copy, so the listener made on each bind captures this row's view and position.
		final View view1=view;
		third.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			   
			    clickItem(position,view1,third);
			}
		});
		return view;
	}

	/**
	 * Dispatches on the status label's text, so any change to those strings in getView must be
	 * matched here.
	 */
	public void clickItem(int position,View itemView,TextView third) {
		    if(third.getText().equals("评论")){
		    // Only non-null fields are added, each as a string extra: a project_id of 12 becomes
		    // "12".
		    Intent intent=new Intent(context, Comment.class);
		    Object project_id=data.get(position).get("project_id");
		      if(project_id!=null){
		       intent.putExtra("project_id", project_id.toString());
		      }
		    Object from_flag=data.get(position).get("from_flag");
		      if(from_flag!=null){
		       intent.putExtra("from_flag", from_flag.toString());
		      }
		    Object order_id=data.get(position).get("order_id");
			   if(order_id!=null){
			       intent.putExtra("order_id", order_id.toString());
			   } 
			 Object title=data.get(position).get("title");
			 if(title!=null){
				 intent.putExtra("title", title.toString());
			 }
		    context.startActivity(intent);
		    }else if(third.getText().equals("待审核")){

				// is_client "1" always gets popup variant 1; "3" gets it only when the hosting
				// activity's intent has no "id" extra; any other value does nothing.
				if(kidsApplication.is_client!=null&&kidsApplication.is_client.equals("1")){
					initPopupWindow(itemView,1);
				}else if(kidsApplication.is_client!=null&&kidsApplication.is_client.equals("3")){
					if(context.getIntent().getStringExtra("id")==null){
					   initPopupWindow(itemView,1);
					}
				}
			}else if(third.getText().equals("申请成功")){
				// Same is_client rules as the pending case, using popup variant 2.
				if(kidsApplication.is_client!=null&&kidsApplication.is_client.equals("1")){
					initPopupWindow(itemView,2);
				}else if(kidsApplication.is_client!=null&&kidsApplication.is_client.equals("3")){
					if(context.getIntent().getStringExtra("id")==null){
					   initPopupWindow(itemView,2);
					}
				}
			}
		}	
	
	//初始化弹出框
	public void initPopupWindow(View view,int mark) { 
			//判断设置框是否创建
	        if (popupWindow == null) {
		           item_pop = LayoutInflater.from(context).inflate(R.layout.pop_listview, null);
		           pop_ll=(LinearLayout) item_pop.findViewById(R.id.pop_ll);
		           ll1=(LinearLayout) item_pop.findViewById(R.id.ll1);
		           ll2=(LinearLayout) item_pop.findViewById(R.id.ll2);
		          // Width is the screen width minus 60dp, and height is a fixed fraction of the
		          // screen width: a 1080 px wide screen gives (int)(1080*0.43645486) = 471 px.
		          popupWindow = new MyPopupWindow(item_pop,
		                DisplayMetrics.getWidth(context)-FDUnitUtil.dp2px(context, 60),(int)(DisplayMetrics.getWidth(context)*0.43645486f));
		            popupWindow.setFocusable(true);    //获取焦点
		            popupWindow.setTouchable(true);
		    		popupWindow.setBackgroundDrawable(new BitmapDrawable());
	        } 
		            //判断设置框是否显示
		            if (!popupWindow.isShowing()) { 
		            	// mark 1 shows ll2 and hides ll1; any other mark shows ll1 and hides ll2.
		            	if(mark==1){
		            		ll2.setVisibility(View.VISIBLE);
		            		ll1.setVisibility(View.GONE);
		            		
		            	}else{
		            		ll1.setVisibility(View.VISIBLE);
		            		ll2.setVisibility(View.GONE);
		            	}
		                // Shown only when not already visible, offset 30dp right and 5 px down
		                // from the row.
		                popupWindow.showAsDropDown(view,FDUnitUtil.dp2px(context, 30),5); 
		            } 
		            System.out.println("1==="+popupWindow.isAboveAnchor());
		            // When the popup sits above the row, the background is built from
		            // createMirrorBitmap applied to pop_listview_bg; otherwise the bitmap is used
		            // as is. The background is decoded and set again on each call, even when the
		            // popup was already showing.
		            if(popupWindow.isAboveAnchor()){ 
		            	
		            	pop_ll.setBackgroundDrawable(FDBitmapUtil.bitmap2drawable(BitmapUtil.createMirrorBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.pop_listview_bg))));
		            }else{
		            	pop_ll.setBackgroundDrawable(FDBitmapUtil.bitmap2drawable(BitmapFactory.decodeResource(context.getResources(), R.drawable.pop_listview_bg)));
		            }
		        }
}
