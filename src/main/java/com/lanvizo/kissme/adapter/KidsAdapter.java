/*
 * Binds a list of string-keyed maps to inflated item views, pairing each key in from with the view
 * id at the same index in to, and shows strings, integers and bitmaps as text or images. Types 1
 * and 2 size each item to half the screen width for a Gallery. For those types, setType appends a
 * placeholder entry drawn as a "more" tile, and setIsGalleryPagination(false) removes it again.
 * Remote images go through the FDImageLoader set up in the constructor, and the optional render
 * listener runs last, after every field of a row is bound.
 */
package com.lanvizo.kissme.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.briveto.net.fastdevelop.bean.FDItemModel;
import com.briveto.net.fastdevelop.imagecache.FDImageLoader;
import com.briveto.net.fastdevelop.listener.FDOnItemRenderListener;
import com.briveto.net.fastdevelop.utils.FDBitmapUtil;
import com.briveto.net.fastdevelop.utils.FDUnitUtil;
import com.lanvizo.kidsme.R;
import com.lanvizo.kissme.utils.DisplayMetrics;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

public class KidsAdapter extends SimpleAdapter {
    /**
     * 0 keeps the layout's own sizing; 1 and 2 give half-width Gallery items, with a 15dp and a
     * 22dp margin share. Only newly inflated rows pick up the Gallery width, so a later change
     * leaves recycled rows sized as before.
     */
    int type=0;
	public boolean isGalleryPagination = false;
	/**
	 * Turning the flag off drops the last entry only when the type is 1 or 2 and the flag was on.
	 * The placeholder is therefore removed once, and repeated calls with false remove nothing
	 * more.
	 */
	public void setIsGalleryPagination(boolean isGalleryPagination) {
		if(!isGalleryPagination){
			if(type==1||type==2){
				if(this.isGalleryPagination){
					data.remove(data.size()-1);
				}
			}
		}
			
		this.isGalleryPagination = isGalleryPagination;
		this.notifyDataSetChanged();
	}
	Context context;
	/**
	 * The same list object handed to the superclass constructor; setType, setIsGalleryPagination
	 * and upDate change it in place.
	 */
	ArrayList<HashMap<String, Object>> data;
	int resource;
	String[] from;
	int[] to;

	FDOnItemRenderListener listener;

	FDImageLoader fdImageLoader;

	Integer defaultImage;
	
	HashMap<String, SoftReference<Bitmap>> cache = new HashMap<String, SoftReference<Bitmap>>();

	/**
	 * Also configures the loader from FDImageLoader.getInstance(context) with the SD card
	 * sub-directory, the size limit and the default image, and turns on its bitmap display.
	 */
	public KidsAdapter(Context context, ArrayList<HashMap<String, Object>> data,
			int resource, String[] from, int[] to,
			FDOnItemRenderListener listener, String imageSubDirInSDCard,
			Integer imageUpperLimitPix, Integer defaultImage) {
		super(context, data, resource, from, to);
		this.context = context;
		this.data = data;
		this.resource = resource;
		this.from = from;
		this.to = to;

		this.listener = listener;

		this.defaultImage = defaultImage;

		fdImageLoader = FDImageLoader.getInstance(context);

		fdImageLoader.setImageSubDirInSDCard(imageSubDirInSDCard);

		fdImageLoader.setImageUpperLimitPix(imageUpperLimitPix);

		fdImageLoader.setDefaultImage(defaultImage);
		fdImageLoader.setBitmapShow(true);

	}

	@SuppressLint({ "ViewHolder", "InflateParams" })
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		FDItemModel model;
		View itemView;
		// A new row gets an FDItemModel holder in its tag, and recycled rows reuse it; Gallery
		// sizing is applied only on this branch.
		if (convertView == null) {
			itemView = LayoutInflater.from(context).inflate(resource, null);
			if(type==1){
				// With a 1080 px wide screen at density 3, 15dp is 45 px, so the width is (1080 -
				// 45) / 2 = 517 in integer arithmetic before any float math.
				itemView.setLayoutParams(new Gallery.LayoutParams(
						(DisplayMetrics.getWidth(context) - FDUnitUtil.dp2px(context, 15F)) / 2,
						ViewGroup.LayoutParams.MATCH_PARENT));
			}else if(type==2){
				itemView.setLayoutParams(new Gallery.LayoutParams(
						(DisplayMetrics.getWidth(context) - FDUnitUtil.dp2px(context, 22F)) / 2,
						ViewGroup.LayoutParams.MATCH_PARENT));
				TextView name = (TextView)itemView.findViewById(R.id.name);
				name.setMaxLines(1);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				params.gravity=Gravity.CENTER;
				name.setLayoutParams(params);
			}

			model = new FDItemModel();
			model.itemView = itemView;
			itemView.setTag(model);
		} else {
			itemView = convertView;
			model = (FDItemModel) itemView.getTag();
		}

		HashMap<String, Object> map = data.get(position);
		model.map = map;
		model.position = position;
		
		int toLength = to.length;
			for (int i = 0; i < toLength; i++) {
				int to_value = to[i];
				
				View view = itemView.findViewById(to_value);
				
				String from_value = from[i];
				// This local shadows the data field, which is why the last-row check below uses
				// this.data.
				Object data = map.get(from_value);
				if (data == null) {
					//复用的行清空上一项的文字
					if (view instanceof TextView) {
						((TextView) view).setText("");
					}
					// Image slots fall back to the default resource only when one was given;
					// otherwise the view keeps whatever a recycled row last showed.
					if (defaultImage != null) {
						if (view instanceof ImageView) {
							((ImageView) view).setImageResource(defaultImage);
							// two columns; the image keeps a 300:340 aspect ratio
							if(type==1){
								((ImageView) view).setLayoutParams(new LinearLayout.LayoutParams(
										ViewGroup.LayoutParams.MATCH_PARENT,
										(int) ((DisplayMetrics.getWidth(context) - FDUnitUtil.dp2px(context, 15F)) / 2 * 1.1333333F)));
								
							}else if(type==2){
								((ImageView) view).setLayoutParams(new LinearLayout.LayoutParams(
										ViewGroup.LayoutParams.MATCH_PARENT,
										(int) ((DisplayMetrics.getWidth(context) - FDUnitUtil.dp2px(context, 22F)) / 2 * 1.1333333F)));
							}
							
							// While pagination is on, the last row is the placeholder, which holds
							// only the tag key and the last from key. When its image key is absent
							// it lands here, and the more image replaces the default.
							if(isGalleryPagination
									&& position==this.data.size() - 1){
								((ImageView)view).setImageResource(R.drawable.default_img_more_300_340);
							}
							
						}
						
					}
				} else {
					// An Integer in a TextView slot goes to setText(int), so it is read as a
					// string resource id, not as a number to print.
					if (view instanceof TextView) {
						if (data instanceof String) {
							// The fixed sentinel string hides the view and any other string makes
							// it visible again, which resets rows that were hidden before being
							// recycled.
							if (((String)data).equals("@#$-1")) {
								view.setVisibility(View.GONE);
							} else {
								view.setVisibility(View.VISIBLE);
							}
							// For these three keys the value gets label text added before display;
							// other keys are shown unchanged.
							if (from_value.equals("credit")) {
								data =data+"积分";
							}
							if (from_value.equals("vip1_credit")) {
								data =context.getString(R.string.gold_integration)+data;
							}
							if (from_value.equals("vip2_credit")) {
								data =context.getString(R.string.diamond_integration)+data;
							}
							
							((TextView) view).setText(data.toString());
						} else if (data instanceof Integer) {
							((TextView) view).setText((Integer) data);
						}
					} else if (view instanceof ImageView) {
						ImageView view1 = (ImageView) view;
						// Height is the item width times 1.1333333, so the 517 px width above
						// gives 585 px after truncation to int.
						if(type==1){
							view1.setLayoutParams(new LinearLayout.LayoutParams(
									ViewGroup.LayoutParams.MATCH_PARENT,
									(int) ((DisplayMetrics.getWidth(context) - FDUnitUtil.dp2px(context, 15F)) / 2 * 1.1333333F)));
							
						}else if(type==2){
							view1.setLayoutParams(new LinearLayout.LayoutParams(
									ViewGroup.LayoutParams.MATCH_PARENT,
									(int) ((DisplayMetrics.getWidth(context) - FDUnitUtil.dp2px(context, 22F)) / 2 * 1.1333333F)));
						}
						
						// Strings beginning with http go to the loader and skip the remaining
						// checks; other non-empty strings reach the loader further down.
						if (data instanceof String) {
							String tag = data.toString().trim();
							if (!tag.equals("") && tag.startsWith("http")) {
								fdImageLoader.displayImage(tag, view1);
								continue;
							}
						}
						if (data instanceof Integer) {
							// Enabled by setRound: resource and bitmap images get corners of the
							// set pixel radius here, while loader images rely on the radius passed
							// to the loader in setRound.
							if (isToRound) {
								view1.setImageBitmap(FDBitmapUtil.createRoundCornerBitmap(
										BitmapFactory.decodeResource(context.getResources(),
												(Integer) data), Pixels));
							} else {
								view1.setImageResource((Integer) data);
							}
						} else if (data instanceof Bitmap) {
							if (isToRound) {
								view1.setImageBitmap(FDBitmapUtil.createRoundCornerBitmap(
										(Bitmap) data, Pixels));
							} else {
								view1.setImageBitmap((Bitmap) data);
							}

						} else if (data instanceof String) {

							String tag = data.toString().trim();
							if (!tag.equals("")) {
								fdImageLoader.displayImage(tag, view1);
							}
						}
					}
				}
			}	

		// Runs after all fields are bound, so the listener sees the row's final state and can
		// change it.
		if (listener != null) {
			listener.onItemRender(model);
		}

		return itemView;
	}
	private int Pixels = 0;
	private boolean isToRound = false;
	public void setRound(int pixels){
		isToRound = true;
		Pixels = pixels;
		fdImageLoader.setRound(pixels);
	}
	
	/**
	 * With at least five entries in type 1 or 2, one map holding tag "1" and the more string under
	 * the last from key is appended; with fewer entries or another type the list is unchanged.
	 * Calling it again appends another entry.
	 */
	public void setType(int type) {
		this.type = type;
		if(type==1||type==2){
			if(data.size()>=5){
				// extra placeholder item shown as the "more" tile
				isGalleryPagination=true;
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("tag", "1");
				map.put(from[from.length - 1], context.getString(R.string.more));
				data.add(map);
				notifyDataSetChanged();
			}
		}
	}

	/**
	 * Inserts at index tag through List.addAll(int, Collection), which throws
	 * IndexOutOfBoundsException outside 0..size. Passing size - 1 while the placeholder is present
	 * keeps it last.
	 */
	public void upDate(ArrayList<HashMap<String, Object>> data,int tag) {
		this.data.addAll(tag,data);
		this.notifyDataSetChanged();
	}

}
