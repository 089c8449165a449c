/*
 * Pages through either a list of maps bound into four inflated views (initFDViewPager) or a list
 * of images shown in four FDImageViews (initFDViewPagerWithImageView). One of these must run
 * first, because each sets the adapter and the page listener. Positions map onto the four views by
 * position % 4 and onto the data by modulo, and loop mode reports Integer.MAX_VALUE pages.
 * Selecting the second-to-last page requests the next page on a new thread, and updateData or
 * updateDatas append data and re-arm that request. startAutoChange advances pages through mHandler
 * while scrolling is idle, and clicks report the data index kept in each view's tag.
 */
package com.lanvizo.kissme.custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.briveto.net.fastdevelop.imagecache.FDImageLoader;
import com.briveto.net.fastdevelop.listener.FDOnPageChangeListener;
import com.briveto.net.fastdevelop.listener.FDOnPageListener;
import com.lanvizo.kidsme.R;

import java.util.ArrayList;
import java.util.HashMap;

public class FDViewPager extends ViewPager implements View.OnClickListener {

	ArrayList<HashMap<String, Object>> data;
	/**
	 * Cached size used by the modulo lookups, getCount and the near-end check; updateDatas
	 * refreshes it.
	 */
	int dataSize;

	String[] from;

	int[] to;

	ArrayList<View> views;

	FDImageLoader fdImageLoader;

	String imageSubDirInSDCard;

	int defaultImageRes;

	int imageUpperLimitPix;

	FDViewPageClickListener fdViewPageClickListener;

	ArrayList<Object> images;

	int imageSize;

	boolean isImageViews;

	boolean dividePageAble;

	/**
	 * Armed while another page may be requested. It is cleared when a request fires and set again
	 * by an update only while page <= totalPage, so a null totalPage allows just one request.
	 */
	boolean flag = true;

	Integer totalPage;
	
	FDOnPageChangeListener fdOnPageChangeListener;
	
	/**
	 * Page number passed to the next request, starting at 2, and each non-null update adds one.
	 * With totalPage 3: request 2, update to 3 re-arms, request 3, update to 4 stays off.
	 */
	int page = 2;

	private boolean isLoop;
	
	private boolean isBackground = false;
	
	Context context;

	public FDViewPager(Context context) {
		super(context);
		this.context = context;
	}

	public FDViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}
	/*
	 * data 数据源，要求HashMap<String, Object>
	 * resource 小件item布局文件，要与int[] to一致
	 * from 数据源中的key，要求String
	 * to 要与布局文件中id一致，要求@ID
	 * imageSubDirInSDCard sdcard存取的文件夹名字
	 * imageUpperLimitPix 放大后的图片最大宽度或高度
	 * defaultImageRes 没数据时显示的图片
	 * fdViewPageClickListener ViewPage子项单击监听
	 * dividePageAble 是否允许分页
	 * totalPage 总页数
	 * */
	@SuppressWarnings("unused")
	public void initFDViewPager(ArrayList<HashMap<String, Object>> data,
			int resource, String[] from, int[] to, String imageSubDirInSDCard,
			Integer imageUpperLimitPix, Integer defaultImageRes,
			FDViewPageClickListener fdViewPageClickListener,
						final boolean dividePageAble,Integer totalPage,final FDOnPageListener fdOnPageListener) {

		this.imageSubDirInSDCard = imageSubDirInSDCard;
		// defaultImageRes and imageUpperLimitPix are unboxed into int fields, so passing null for
		// either throws NullPointerException.
		this.defaultImageRes = defaultImageRes;
		this.imageUpperLimitPix = imageUpperLimitPix;
		this.fdViewPageClickListener = fdViewPageClickListener;
		this.dividePageAble = dividePageAble;
		this.totalPage = totalPage;

		this.from = from;
		this.to = to;

		this.data = data;
		dataSize = data.size();

		fdImageLoader = FDImageLoader.getInstance(context);

		fdImageLoader.setImageSubDirInSDCard(imageSubDirInSDCard);

		fdImageLoader.setImageUpperLimitPix(imageUpperLimitPix);

		fdImageLoader.setDefaultImage(defaultImageRes);
		//给图片加上边框
		int[] frame = new int[4*2];
		// Only the odd slots of the eight-entry frame array get drawables; the even slots stay 0.
		frame[1] = R.drawable.line1;
		frame[3] = R.drawable.line2;
		frame[5] = R.drawable.line1;
		frame[7] = R.drawable.line1;
		fdImageLoader.setFrame(frame);

		views = new ArrayList<View>();

		// Four views serve every position. With ViewPager's default of one offscreen page per
		// side, at most three consecutive positions are attached, and those never share a view
		// under position % 4.
		for (int i = 0; i < 4; i++) {
			View view = LayoutInflater.from(context).inflate(resource, null);

			view.setClickable(true);

			view.setOnClickListener(this);

			views.add(view);
		}

		setAdapter(new FDViewPagerAdapter());

		setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageSelected(final int index) {
					
				if (dividePageAble&&flag) {
					// Fires once when the page two from the end of the current data is selected.
					// In loop mode the raw position is compared, so only that exact index matches.
					if(index==dataSize-2){
						flag = false;
						if(fdOnPageListener!=null){
							// The request runs on a new thread, off the thread that delivers page
							// events.
							new Thread(new Runnable() {
								
								@Override
								public void run() {
									// 在此方法中加载下一页数据
									fdOnPageListener.onPageInBackground(page);
								}
							}).start();
							
						}
						
					}
					
				}
				// Saved as the next position the auto-change handler moves to.
				pagerIndex  = index+1;
				if(fdOnPageChangeListener!=null){
					fdOnPageChangeListener.onPageSelected(index);
				}
				
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				if(fdOnPageChangeListener!=null){
					fdOnPageChangeListener.onPageScrolled(arg0, arg1, arg2);
				}
				
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
				// 0 is ViewPager's idle state; any drag or settle stops the auto-change thread
				// from advancing.
				if(arg0 == 0){
					threadFlag = true;
				}else{
					threadFlag = false;
				}
				if(fdOnPageChangeListener!=null){
					fdOnPageChangeListener.onPageScrollStateChanged(arg0);
				}
			}

		});
	}
	
	public void setFDOnPageChangeListener(FDOnPageChangeListener onPageChangeListener){
		this.fdOnPageChangeListener = onPageChangeListener;
	}
	
	public void setBackground(boolean bg){
		isBackground =  bg;
	}
	/*
	 * singlePageImageUrls 用来更新ViewPage数据
	 * */
	public void updateData(ArrayList<Object> singlePageImageUrls){
		if(singlePageImageUrls!=null){
			// Each non-null batch moves page on and refreshes the cached size used by modulo and
			// getCount; a null batch only re-checks totalPage.
			page++;
			images.addAll(singlePageImageUrls);
			imageSize = images.size();
		}
		if(totalPage!=null){
			if(page<=totalPage){
				flag = true;
			}
		}
		
		
	}
	/*
	 * singlePageData 用来更新ViewPage数据
	 * */
	public void updateDatas(ArrayList<HashMap<String, Object>> singlePageData){
		// Same steps as updateData, applied to the map list and dataSize.
		if(singlePageData!=null){
			page++;
			data.addAll(singlePageData);
			dataSize = data.size();
		}
		if(totalPage!=null){
			if(page<=totalPage){
				flag = true;
			}
		}
		
	}

	/**
	 * In loop mode an empty images list makes position % imageSize divide by zero. Without loop,
	 * getCount is 0 and no page is built.
	 */
	@SuppressWarnings("unused")
	public void initFDViewPagerWithImageView(ArrayList<Object> images,
			String imageSubDirInSDCard, int defaultImageRes,
			int imageUpperLimitPix,
			FDViewPageClickListener fdViewPageClickListener,
						final boolean dividePageAble,Integer totalPage,final FDOnPageListener fdOnPageListener) {
		this.images = images;

		this.imageSubDirInSDCard = imageSubDirInSDCard;

		this.defaultImageRes = defaultImageRes;

		this.imageUpperLimitPix = imageUpperLimitPix;

		this.fdViewPageClickListener = fdViewPageClickListener;

		this.dividePageAble = dividePageAble;

		this.totalPage = totalPage;

		imageSize = images.size();

		fdImageLoader = FDImageLoader.getInstance(context);

		fdImageLoader.setImageSubDirInSDCard(imageSubDirInSDCard);

		fdImageLoader.setImageUpperLimitPix(imageUpperLimitPix);

		int[] frame = new int[4*2];
		frame[1] = R.drawable.line1;
		frame[3] = R.drawable.line2;
		frame[5] = R.drawable.line1;
		frame[7] = R.drawable.line2;
		fdImageLoader.setFrame(frame);
		
		fdImageLoader.setDefaultImage(defaultImageRes);
		

		isImageViews = true;

		views = new ArrayList<View>();

		// Each image view fills the whole pager.
		LayoutParams params = new LayoutParams();
		params.width = LayoutParams.MATCH_PARENT;
		params.height = LayoutParams.MATCH_PARENT;

		for (int i = 0; i < 4; i++) {
			FDImageView iv = new FDImageView(context);

			iv.setLayoutParams(params);

			iv.setClickable(true);

			iv.setOnClickListener(this);

			views.add(iv);
		}

		setAdapter(new FDViewPagerAdapter());
		
		setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageSelected(final int index) {
				if (dividePageAble&&flag) {
					
					if(index==imageSize-2){
						flag = false;
						if(fdOnPageListener!=null){
							new Thread(new Runnable() {
								
								@Override
								public void run() {
									// 在此方法中加载下一页数据
									fdOnPageListener.onPageInBackground(page);
								}
							}).start();
							
						}
						
					}
				}
				
				pagerIndex  = index+1;
				if(fdOnPageChangeListener!=null){
					fdOnPageChangeListener.onPageSelected(index);
				}
				
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				if(fdOnPageChangeListener!=null){
					fdOnPageChangeListener.onPageScrolled(arg0, arg1, arg2);
				}
				
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
				if(arg0 == 0){
					threadFlag = true;
				}else{
					threadFlag = false;
				}
				if(fdOnPageChangeListener!=null){
					fdOnPageChangeListener.onPageScrollStateChanged(arg0);
				}
			}

		});
	}

	boolean threadFlag = true;
	boolean threadAlive = true;
	int pagerIndex = 1;
	
	public void setSupportLoop(boolean isLoop) {
		this.isLoop = isLoop;
	}

	/**
	 * Created with the Looper of the thread that constructs the view, so setCurrentItem runs there
	 * even though the messages come from the auto-change thread.
	 */
	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			setCurrentItem(pagerIndex, true);
			return false;
		}
	});
	/**
	 * Sleeps timeSpace milliseconds only while idle and re-checks after waking, so a drag begun
	 * during the sleep cancels that step. stopAutoChange ends the loop after its current pass, and
	 * each call here starts its own thread.
	 */
	public void startAutoChange(final int timeSpace){
		threadAlive = true;
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				while(threadAlive){
					try {
						if(threadFlag){
							Thread.sleep(timeSpace);
							if(threadFlag){
								mHandler.sendEmptyMessage(1);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					
				}
			}
		}).start();
		
	}

	public void stopAutoChange(){
		threadAlive = false;
	}
	
	@SuppressLint("InflateParams")
	private View getViewPagerItem(int index) {
		// With 5 maps, position 12 uses map 2 and view 0, and the tag records 2 for onClick.
		HashMap<String, Object> map = data.get(index % dataSize);

		View view = views.get(index % 4);

		// R.drawable.ic_launcher serves only as the tag key under which the data index is stored.
		view.setTag(R.drawable.ic_launcher, index % dataSize);

		int toLength = to.length;
		for (int i = 0; i < toLength; i++) {
			int to_value = to[i];
			View view2 = view.findViewById(to_value);
			String from_value = from[i];
			Object data = map.get(from_value);
			// A missing value resets image slots to the default but leaves text slots as the
			// previous position set them.
			if (data == null) {
				if (view2 instanceof ImageView) {
					((ImageView) view2).setImageResource(defaultImageRes);
				}
			} else {
				if (view2 instanceof TextView) {
					if (data instanceof String) {
						((TextView) view2).setText(data.toString());
					} else if (data instanceof Integer) {
						((TextView) view2).setText((Integer) data);
					}
				} else if (view2 instanceof ImageView) {

					ImageView view3 = (ImageView) view2;
					// http strings go straight to the loader; other non-empty strings reach it
					// below, after the Integer and Bitmap checks.
					if (data instanceof String) {
						String tag = data.toString().trim();
						if (!tag.equals("") && tag.startsWith("http")) {
							fdImageLoader.displayImage(tag, view3);
							continue;
						}
					}
					if (data instanceof Integer) {
						view3.setImageResource((Integer) data);
					} else if (data instanceof Bitmap) {
						view3.setImageBitmap((Bitmap) data);
					} else if (data instanceof String) {
						String tag = data.toString().trim();
						if (!tag.equals("")) {
							fdImageLoader.displayImage(tag, view3);
						}
					}
				}
			}
		}

		return view;
	}

	@Override
	public void onClick(View view) {
		if (fdViewPageClickListener != null) {
			// The tag holds the data index set when the page was bound, not the pager position, so
			// the listener gets an index into the list.
			fdViewPageClickListener.fdViewPageClick((Integer) view.getTag(R.drawable.ic_launcher));
		}
	}

	public interface FDViewPageClickListener {
		public void fdViewPageClick(int index);
	}

	private class FDViewPagerAdapter extends PagerAdapter {

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// instantiateItem returns the view itself as the key, so plain equality matches page
			// and view.
			return arg0.equals(arg1);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			ViewPager vp = (ViewPager) container;

			// Removes the view slot the position maps to, which under the four-view rotation is
			// the view that position was given.
			View view = views.get(position % 4);

			vp.removeView(view);

		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ViewPager vp = (ViewPager) container;
			View view;
			if (isImageViews) {
				view = views.get(position % 4);
				
				view.setTag(R.drawable.ic_launcher, position % imageSize);
				FDImageView fd = (FDImageView) view;
				Object data ;
				// Without loop the position indexes images directly, matching getCount returning
				// imageSize.
				if(isLoop){
					data = images.get(position % imageSize);
				}else{
					data = images.get(position);
				}
				if (data instanceof Bitmap) {
					fd.setImageBitmap((Bitmap) data);
				} else if (data instanceof Integer) {
					fd.setImageResource((Integer) data);
				} else if (data instanceof String) {
					fdImageLoader.displayImage(data.toString(), fd);
				}
			} else {
				view = getViewPagerItem(position);
			}
			
			// A recycled view still attached to a parent makes addView throw
			// IllegalStateException, so it is removed from the pager and added again.
			try {
				vp.addView(view);
			} catch (IllegalStateException e) {
				vp.removeView(view);
				vp.addView(view);
			}
			return view;
		}

		@Override
		public int getCount() {
			// Loop mode reports Integer.MAX_VALUE pages so swiping never reaches an end; positions
			// are folded back onto the data by modulo.
			if(isLoop){
				return Integer.MAX_VALUE;
			}else{
				return isImageViews ? imageSize : dataSize;
			}
		}
	}
}
