/*
 * Shows the comment screen for one order: it fetches the order's photos, two-question comment,
 * replies and the t1/t2 amounts, then lets the user view and edit them in popups. onCreate binds
 * the views in init() and then starts GetItemDetailThread, whose result fills commentMap,
 * replyList, reply and picList. The comment, reply-list and reply popups read those fields when
 * opened. Each network action runs on its own FDThread subclass, which posts message 1 before its
 * request and message 2 after it. Those messages reach that thread's own handleMessage, which
 * shows or dismisses the loading dialog and updates the shared lists. When is_client is "1" the
 * user can answer, submit and add or delete photos; otherwise the reply area is shown and those
 * controls are hidden or disabled.
 */
package com.lanvizo.kissme.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.briveto.net.fastdevelop.custom.FDActivity;
import com.briveto.net.fastdevelop.custom.FDThread;
import com.briveto.net.fastdevelop.imagecache.FDImageLoader;
import com.briveto.net.fastdevelop.listener.FDHandlerListener;
import com.briveto.net.fastdevelop.utils.FDDialogUtil;
import com.briveto.net.fastdevelop.utils.FDNetUtil;
import com.briveto.net.fastdevelop.utils.FDSharedPreferencesUtil;
import com.briveto.net.fastdevelop.utils.FDToastUtil;
import com.briveto.net.fastdevelop.utils.FDUnitUtil;
import com.briveto.net.fastdevelop.utils.FDValidateUtil;
import com.lanvizo.kidsme.R;
import com.lanvizo.kissme.custom.FDAlignLeftGallery;
import com.lanvizo.kissme.custom.MTextView;
import com.lanvizo.kissme.model.Interfaces;
import com.lanvizo.kissme.model.KidsApplication;
import com.lanvizo.kissme.utils.HttpUtils;
import com.lanvizo.kissme.utils.TitleUtil;
import com.lanvizo.kissme.utils.UploadPicUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Public methods that take a View are click callbacks for the layout and popup views; they share
 * the fields below with the inner thread and adapter classes.
 */
public class Comment extends FDActivity implements FDHandlerListener {
	
	/**
	 * The message code that makes handleMessage close the reply-list popup.
	 */
	static int HANDLER_TIMER_TASK = 6666;
	PopupWindow popupWindowLookReply;
	PopupWindow popupWindowReply;
	PopupWindow popupWindowComment;
	PopupWindow popupWindowUpload;
	View lookReplyView;
	View replyView;
	View commentView;
	/**
	 * Entries come from the "reply" block of the detail result, each with user_id, user_name and
	 * reply_content; ReplyThread also adds to this list or edits it in place.
	 */
	ArrayList<HashMap<String, Object>> replyList;
	HashMap<String, Object> replyMap;
	/**
	 * Each entry holds an "id" and a "pic" value, and the gallery adapter reads this list live.
	 * Uploads append to it and deletes remove from it by position.
	 */
	ArrayList<HashMap<String, Object>> picList;
	HashMap<String, Object> picsMap;
	/**
	 * The raw "comment" block of the detail result; comment() reads it only when it first builds
	 * the popup.
	 */
	HashMap<String, Object> commentMap;
	EditText replyET;
	EditText firstAnswerET;
	EditText secondAnswerET;
	EditText sellAmountTV;
	EditText stockAmountTV;
	TextView firstSatisfiedAnswerTV;
	TextView firstUnSatisfiedAnswerTV;
	TextView secondSatisfiedAnswerTV;
	TextView secondUnSatisfiedAnswerTV;
	LinearLayout galleryContainer;
	GalleryAdapter adapter;
	FDAlignLeftGallery gallery;
	LookReplyAdapter lookReplyAdapter;
	/**
	 * These answer strings hold option letters A to F, and clickAnswer keeps them sorted, e.g.
	 * "ACE".
	 */
	String firstSatisfiedAnswer = "";
	String firstUnSatisfiedAnswer = "";
	String secondSatisfiedAnswer = "";
	String secondUnSatisfiedAnswer = "";
	String firstAnswer = "";
	String secondAnswer = "";
	/**
	 * Chooses which answer string a newly picked letter goes into; clickIsSatisfied sets these
	 * flags.
	 */
	boolean firstIsSatisfied = true;
	boolean secondIsSatisfied = true;
	private static final int REQ_CODE_CAMERA = 1;
	private static final int REQ_CODE_ALBUM = 2;
	/**
	 * Set by getUri to the new local file, or replaced in onActivityResult by the URI the picker
	 * returned; UploadPicThread copies from it.
	 */
	Uri uri;
	/**
	 * Width and height in pixels for the comment, reply-list and reply popups, from 290 by 300 dp.
	 */
	int popupWindowWidth;
	int popupWindowHeight;
	/**
	 * Shared by ReplyThread, SubmitCommentThread and DeletePicThread; GetItemDetailThread and
	 * UploadPicThread each declare their own field of this name.
	 */
	Dialog loadingDialog;
	/**
	 * Filled with the current member's earlier reply from the detail result, then overwritten by
	 * collectedData before a reply is sent.
	 */
	String reply = "";
	TextView huodongtext;
	/**
	 * The three ids below come from intent extras in init; order_id and from_flag are sent as "id"
	 * and "is_credit" in every request.
	 */
	String project_id = "";
	String from_flag = "";
	String order_id = "";
	/**
	 * Only the value "1" is checked; it turns on answer editing, submitting, photo deletion and
	 * editable amounts.
	 */
	String is_client = "";
	FDImageLoader fdImageLoaderSmall;
	FDImageLoader fdImageLoaderBig;
	/**
	 * The absolute path of the file most recently named by getUri. The upload thread fills it,
	 * shrinks it, sends it and then adds it to picList.
	 */
	String imagePath = "";
	/**
	 * The folder under external storage, used both for new photos and for the image loaders'
	 * SD-card cache.
	 */
	String subDir = "comment";
	UploadPicUtil uploadPicUtil;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_comment);
		
		KidsApplication kidsApplication = (KidsApplication) getApplication();
		// is_client must be read before init(), because init uses it to decide which listeners and
		// views to enable.
		is_client = kidsApplication.is_client;
		
		// getExtras() must not be null, since title, project_id, from_flag and order_id are all
		// read from it; the title shown is this extra plus a fixed suffix.
		String title = getIntent().getExtras().getString("title");
		TitleUtil.setTitle(this, title + "评论");
		
		popupWindowWidth = FDUnitUtil.dp2px(this, 290);
		popupWindowHeight = FDUnitUtil.dp2px(this, 300);
		
		// init binds stockAmountTV and sellAmountTV, so it has to run before they are enabled
		// below.
		init();
		// Both amount fields start enabled, and the detail handler disables them later when
		// is_client is not "1".
		sellAmountTV.setEnabled(true);
		stockAmountTV.setEnabled(true);
		// Starts the detail fetch; its message-2 handler fills the screen or finishes the activity
		// when the result is null or empty.
		new GetItemDetailThread(handler).start();
	}

	private void init() {
		stockAmountTV = (EditText)findViewById(R.id.stock_amount_tv);
		sellAmountTV = (EditText)findViewById(R.id.sell_amount_tv);
		
		// These values must be set before any worker thread starts, because every request reads
		// them.
		project_id = getIntent().getExtras().getString("project_id");
		from_flag = getIntent().getExtras().getString("from_flag");
		order_id = getIntent().getExtras().getString("order_id");
		huodongtext = (TextView)findViewById(R.id.huodongtext);
		
		galleryContainer = (LinearLayout) findViewById(R.id.ll_gallery_container);
		gallery = (FDAlignLeftGallery) findViewById(R.id.gallery);
		// Tapping a thumbnail shows that picture at full size in a dialog; the size check skips
		// positions outside picList.
		gallery.setOnItemClickListener(new FDAlignLeftGallery.IOnItemClickListener() {
			@Override
			public void onItemClick(int position) {
				initFdImageLoaderSmall();
				ImageView imageView = new ImageView(Comment.this);				
				if (picList.size() > position) {
					Object pic = picList.get(position).get("pic");
					if (pic != null) {
						// Creates the big loader on first use, with a 400-pixel limit, so the
						// dialog image is larger than the 100-pixel thumbnails.
						initFdImageLoaderBig();
						fdImageLoaderBig.displayImage(pic.toString(), imageView);
						Dialog dialog= new AlertDialog.Builder(Comment.this).create();
    					dialog.setCanceledOnTouchOutside(true);
    					dialog.show();
    					// The content view is set after show() because an AlertDialog builds its
    					// own content when it is first shown, which would replace a view set
    					// earlier.
    					dialog.setContentView(imageView);
					}				
				}
			}		
		});		
		// Long-press deletion is only wired up when is_client is "1"; returning false leaves the
		// event unconsumed.
		if ("1".equals(is_client)) {
			gallery.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// The position is captured now, and DeletePicThread later reads and removes
				// picList at that same index.
				new DeletePicThread(handler, position).start();			
				return false;
			}
		});
		}
		
		// When is_client is not "1", the reply controls are shown and the upload icon is hidden.
		if (!"1".equals(is_client)) {
			findViewById(R.id.ll_reply_container).setVisibility(View.VISIBLE);
			findViewById(R.id.uploadphoto_iv).setVisibility(View.GONE);
		}
	}

	public void back(View v) {
		finish();
	}
	
	public void comment(View v) {
		// The popup and its views are built only once, so fields are copied from commentMap into
		// the views only the first time this opens.
		if (popupWindowComment == null) {
			commentView = getLayoutInflater().inflate(R.layout.comment_popwindow_comment, null);
			
			popupWindowComment = new PopupWindow(commentView, popupWindowWidth, popupWindowHeight);
			popupWindowComment.setFocusable(true);
			popupWindowComment.setTouchable(true);
			// Giving the PopupWindow a background drawable lets a touch outside it or the back key
			// dismiss it.
			popupWindowComment.setBackgroundDrawable(new BitmapDrawable());
			
			firstSatisfiedAnswerTV = (TextView) commentView.findViewById(R.id.first_satisfied_answer_tv);
			secondSatisfiedAnswerTV = (TextView) commentView.findViewById(R.id.second_satisfied_answer_tv);
			firstUnSatisfiedAnswerTV = (TextView) commentView.findViewById(R.id.first_unsatisfied_answer_tv);
			secondUnSatisfiedAnswerTV = (TextView) commentView.findViewById(R.id.second_unsatisfied_answer_tv);
			firstAnswerET = (EditText) commentView.findViewById(R.id.first_answer_et);
			secondAnswerET = (EditText) commentView.findViewById(R.id.second_answer_et);
			
			if (commentMap != null) {
				// Entry 0 fills the first question and entry 1 the second; each supplies satisfied
				// letters, unsatisfied letters and free text.
				ArrayList<HashMap<String, Object>> commentList = (ArrayList<HashMap<String, Object>>) commentMap.get("comment");
				if (commentList != null && commentList.size() > 0) {
					HashMap<String, Object> map;
					map = commentList.get(0);
					Object satisfied_options = map.get("satisfied_options");
					Object unsatisfied_options = map.get("unsatisfied_options");
					Object item_comment = map.get("item_comment");
					if (satisfied_options != null) {
						firstSatisfiedAnswer = satisfied_options.toString();
						firstSatisfiedAnswerTV.setText(firstSatisfiedAnswer);
					}
					if (unsatisfied_options != null) {
						firstUnSatisfiedAnswer = unsatisfied_options.toString();
						firstUnSatisfiedAnswerTV.setText(firstUnSatisfiedAnswer);
					}
					if (item_comment != null) {
						firstAnswer = item_comment.toString();
						firstAnswerET.setText(firstAnswer);
					}
					
					map = commentList.get(1);
					satisfied_options = map.get("satisfied_options");
					unsatisfied_options = map.get("unsatisfied_options");
					item_comment = map.get("item_comment");
					if (satisfied_options != null) {
						secondSatisfiedAnswer = satisfied_options.toString();
						secondSatisfiedAnswerTV.setText(secondSatisfiedAnswer);
					}
					if (unsatisfied_options != null) {
						secondUnSatisfiedAnswer = unsatisfied_options.toString();
						secondUnSatisfiedAnswerTV.setText(secondUnSatisfiedAnswer);
					}
					if (item_comment != null) {
						secondAnswer = item_comment.toString();
						secondAnswerET.setText(secondAnswer);
					}
					
					//设置选项被选中的颜色
					setAnswerColor();
				}
			}
			
			// When is_client is not "1" the comment can be viewed but its submit button is hidden.
			if (!"1".equals(is_client)) {
				commentView.findViewById(R.id.comment_sure_btn).setVisibility(View.GONE);
			}
		}
		popupWindowComment.showAtLocation(new View(this), Gravity.BOTTOM, 0, 0);		
	}
	
	private void setAnswerColor() {
		// The satisfied and unsatisfied letters are joined only to find selected options; e.g.
		// "AC" plus "E" gives "ACE", which marks tv1, tv3 and tv5.
		LinearLayout ll = (LinearLayout)commentView.findViewById(R.id.ll_first_answer);		
		setMulAnswerColor(firstSatisfiedAnswer + firstUnSatisfiedAnswer, ll);
		
		ll = (LinearLayout)commentView.findViewById(R.id.ll_second_answer);
		setMulAnswerColor(secondSatisfiedAnswer + secondUnSatisfiedAnswer, ll);
	}
	
	/**
	 * Maps each letter A to F to tv1 to tv6 within the given row, turns it black and sets its
	 * selected flag; it only selects and never clears, so letter order does not matter.
	 */
	private void setMulAnswerColor(String answer, LinearLayout ll) {
		int hcolor = Color.parseColor("#000000");
		MTextView mtv;
		if (answer.contains("A")) {
			mtv = (MTextView) ll.findViewById(R.id.tv1);
			mtv.setTextColor(hcolor);
			mtv.selected = true;
		}						
		if (answer.contains("B")) {
			mtv = (MTextView) ll.findViewById(R.id.tv2);
			mtv.setTextColor(hcolor);
			mtv.selected = true;
		}						
		if (answer.contains("C")) {
			mtv = (MTextView) ll.findViewById(R.id.tv3);
			mtv.setTextColor(hcolor);
			mtv.selected = true;
		}						
		if (answer.contains("D")) {
			mtv = (MTextView) ll.findViewById(R.id.tv4);
			mtv.setTextColor(hcolor);
			mtv.selected = true;
		}						
		if (answer.contains("E")) {
			mtv = (MTextView) ll.findViewById(R.id.tv5);
			mtv.setTextColor(hcolor);
			mtv.selected = true;
		}						
		if (answer.contains("F")) {
			mtv = (MTextView) ll.findViewById(R.id.tv6);
			mtv.setTextColor(hcolor);
			mtv.selected = true;
		}
	}
	
	public void lookReply(View v) {
		// The popup is built once, but the list below is refreshed on every open, so replies
		// changed by ReplyThread show up without another fetch.
		if (popupWindowLookReply == null) {
			lookReplyView = getLayoutInflater().inflate(R.layout.comment_popwindow_look_reply, null);
			
			popupWindowLookReply = new PopupWindow(lookReplyView, popupWindowWidth, popupWindowHeight);
			popupWindowLookReply.setFocusable(true);
			popupWindowLookReply.setTouchable(true);
			popupWindowLookReply.setBackgroundDrawable(new BitmapDrawable());
		}
		if (replyList != null) {
			// The list view is made visible and given an adapter only when there is at least one
			// reply; with no replies the popup opens without it.
			if (replyList.size() > 0) {
				if (lookReplyAdapter == null) {
					ListView listView = (ListView) lookReplyView.findViewById(R.id.list_view);
					listView.setVisibility(View.VISIBLE);
					lookReplyAdapter = new LookReplyAdapter();
					listView.setAdapter(lookReplyAdapter);
				} else {
					lookReplyAdapter.notifyDataSetChanged();
				}			
			}
		}
		popupWindowLookReply.showAtLocation(new View(this), Gravity.BOTTOM, 0, 0);		
	}
	
	public void reply(View v) {
		if (popupWindowReply == null) {
			replyView = getLayoutInflater().inflate(R.layout.comment_popwindow_reply, null);
			
			popupWindowReply = new PopupWindow(replyView, popupWindowWidth, popupWindowHeight);
			popupWindowReply.setFocusable(true);
			popupWindowReply.setTouchable(true);
			popupWindowReply.setBackgroundDrawable(new BitmapDrawable());
			
			// The text box is prefilled with reply (the member's earlier reply from the detail
			// fetch) only when the popup is first built.
			replyET = (EditText) replyView.findViewById(R.id.reply_et);
			replyET.setText(reply);
		}		
		popupWindowReply.showAtLocation(new View(this), Gravity.BOTTOM, 0, 0);		
	}
	
	/**
	 * Only when is_client is "1": the side that was tapped turns black and the other turns
	 * my_domain_text_color1, and the matching flag steers later letter picks; letters already
	 * chosen stay in their string.
	 */
	public void clickIsSatisfied(View v) {
		if ("1".equals(is_client)) {
			//选择满意不满意时改字体颜色
			int color = getResources().getColor(R.color.my_domain_text_color1);
			int hcolor = Color.parseColor("#000000");
			switch (v.getId()) {
			case R.id.ll_satisfied1:			
				TextView tv1 = (TextView) v.findViewById(R.id.satisfied_left);
				TextView tv2 = (TextView) v.findViewById(R.id.satisfied_right);
				TextView tv3 = (TextView) commentView.findViewById(R.id.ll_unsatisfied1).findViewById(R.id.unsatisfied_left);
				TextView tv4 = (TextView) commentView.findViewById(R.id.ll_unsatisfied1).findViewById(R.id.unsatisfied_right);			
				tv1.setTextColor(hcolor);
				tv2.setTextColor(hcolor);
				tv3.setTextColor(color);
				tv4.setTextColor(color);
				
				firstIsSatisfied = true;
				break;
			case R.id.ll_unsatisfied1:
				TextView tv11 = (TextView) commentView.findViewById(R.id.ll_satisfied1).findViewById(R.id.satisfied_left);
				TextView tv22 = (TextView) commentView.findViewById(R.id.ll_satisfied1).findViewById(R.id.satisfied_right);
				TextView tv33 = (TextView) v.findViewById(R.id.unsatisfied_left);
				TextView tv44 = (TextView) v.findViewById(R.id.unsatisfied_right);			
				tv11.setTextColor(color);
				tv22.setTextColor(color);
				tv33.setTextColor(hcolor);
				tv44.setTextColor(hcolor);
				
				firstIsSatisfied = false;
				break;
			case R.id.ll_satisfied2:
				TextView tv111 = (TextView) v.findViewById(R.id.satisfied_left);
				TextView tv222 = (TextView) v.findViewById(R.id.satisfied_right);
				TextView tv333 = (TextView) commentView.findViewById(R.id.ll_unsatisfied2).findViewById(R.id.unsatisfied_left);
				TextView tv444 = (TextView) commentView.findViewById(R.id.ll_unsatisfied2).findViewById(R.id.unsatisfied_right);			
				tv111.setTextColor(hcolor);
				tv222.setTextColor(hcolor);
				tv333.setTextColor(color);
				tv444.setTextColor(color);
				
				secondIsSatisfied = true;
				break;
			case R.id.ll_unsatisfied2:
				TextView tv1111 = (TextView) commentView.findViewById(R.id.ll_satisfied2).findViewById(R.id.satisfied_left);
				TextView tv2222 = (TextView) commentView.findViewById(R.id.ll_satisfied2).findViewById(R.id.satisfied_right);
				TextView tv3333 = (TextView) v.findViewById(R.id.unsatisfied_left);
				TextView tv4444 = (TextView) v.findViewById(R.id.unsatisfied_right);			
				tv1111.setTextColor(color);
				tv2222.setTextColor(color);
				tv3333.setTextColor(hcolor);
				tv4444.setTextColor(hcolor);	
				
				secondIsSatisfied = false;
				break;
			}
		}		
	}
	
	public void uploadPhoto(View v) {
		if (popupWindowUpload == null) {
			View contentView = getLayoutInflater().inflate(R.layout.comment_popwindow_photo, null);
			// The photo-source popup is 180 by 79 dp and is centred, unlike the three bottom
			// popups.
			popupWindowUpload = new PopupWindow(contentView, FDUnitUtil.dp2px(this, 180), FDUnitUtil.dp2px(this, 79));
			popupWindowUpload.setFocusable(true);
			popupWindowUpload.setTouchable(true);
			popupWindowUpload.setBackgroundDrawable(new BitmapDrawable());
		}
		popupWindowUpload.showAtLocation(new View(this), Gravity.CENTER, 0, 0);
	}
	
	public void takePhoto(View v) {
		openCamera();
	}
	
	public void selectPhotoFromAlbum(View v) {
		openAlbum();
	}
	
	private void openCamera() {
        // The source popup is closed before the external activity starts; popupWindowUpload must
        // already exist, which uploadPhoto guarantees.
        if (popupWindowUpload.isShowing()) {
        	popupWindowUpload.dismiss();
        }
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra("aspectX", 3);
		intent.putExtra("aspectY", 2);
		intent.putExtra("outputX", 600);
		intent.putExtra("outputY", 400);
		// getUri also sets imagePath, so the camera writes to the file that UploadPicThread later
		// uploads.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, getUri());
        startActivityForResult(intent, REQ_CODE_CAMERA);
	}
	
    private void openAlbum() {
		if (popupWindowUpload.isShowing()) {
			popupWindowUpload.dismiss();
		}
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 3);
		intent.putExtra("aspectY", 2);
		intent.putExtra("outputX", 600);
		intent.putExtra("outputY", 400);
		intent.setType("image/*");
		// Also sets imagePath; if the picker returns a content URI instead of writing here,
		// copyPic2SDCard copies that content to imagePath.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, getUri());
		startActivityForResult(intent, REQ_CODE_ALBUM);
    }
    
    /**
     * Each call makes a new name from the current millisecond count plus ".jpg" under
     * KidsMe/comment, creating the folder if needed. As side effects it updates both imagePath and
     * uri.
     */
    private Uri getUri() {
		File dir = new File(Environment.getExternalStorageDirectory(),
				"KidsMe/" + subDir + "/");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		long timeMillis = System.currentTimeMillis();
		String filename = timeMillis + ".jpg";
		File imageFile = new File(dir, filename);
		imagePath = imageFile.getAbsolutePath();
		uri = Uri.fromFile(imageFile);// 获取拍照后图片的Uri
		return uri;
	}
    
	/**
	 * 相册未写入EXTRA_OUTPUT时，把返回地址的图片复制到imageFilePath
	 */
	static void copyPic2SDCard(Context context, Uri from, String imageFilePath) {
		// Does nothing if the file already exists, e.g. when the camera wrote straight to the
		// EXTRA_OUTPUT path, so a photo is never overwritten by a copy of itself.
		if (new File(imageFilePath).exists()) {
			return;
		}
		try {
			// Reads the whole stream into memory and writes it in one call. Any exception is only
			// printed, so the upload continues with whatever file is at the path.
			byte[] data = HttpUtils.readStream(context.getContentResolver().openInputStream(from));
			FileOutputStream out = new FileOutputStream(imageFilePath);
			try {
				out.write(data);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    @Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results with other request codes, or cancelled results, are ignored and start no upload.
		if (resultCode == RESULT_OK
				&& (requestCode == REQ_CODE_CAMERA
				|| requestCode == REQ_CODE_ALBUM)) {
			// Created lazily on the first successful pick and reused for later uploads.
			if (uploadPicUtil  == null) {
				uploadPicUtil  = new UploadPicUtil();
			}
			// 相册返回的图片地址
			if (data != null && data.getData() != null) {
				// A returned data URI replaces the file URI from getUri; when there is none, uri
				// still points at the file the camera wrote.
				uri = data.getData();
			}
			new UploadPicThread(handler).start();
		}
	}
    
    /**
     * Runs only when is_client is "1" and v is an MTextView in one of the two answer rows; the id
     * of the parent row picks the question.
     */
    @SuppressLint("ResourceAsColor")
	public void clickAnswer(View v) {
    	//改变选项颜色：{ 被选中: 黑色; 未被选中: R.color.my_domain_text_color1; }
    	if ("1".equals(is_client)) {
    		MTextView mtv = (MTextView) v;
        	int hcolor = Color.parseColor("#000000");
        	switch (((LinearLayout)v.getParent()).getId()) {
    		case R.id.ll_first_answer:
    			if (mtv.selected) {//移除被取消的项
    				mtv.setTextColor(getResources().getColor(R.color.my_domain_text_color1));
    				mtv.selected = false;
    				
    				// On deselect the letter is removed from both strings, since it is not
    				// recorded which one it went into.
    				firstSatisfiedAnswer = removeSelectedItem(firstSatisfiedAnswer, getSelectedItem(v.getId()));
    				firstUnSatisfiedAnswer = removeSelectedItem(firstUnSatisfiedAnswer, getSelectedItem(v.getId()));
				} else {//添加新选取的项
					mtv.setTextColor(hcolor);
					mtv.selected = true;
					
					// On select the letter is added to the satisfied or unsatisfied string,
					// depending on the last choice made in clickIsSatisfied.
					if (firstIsSatisfied) {						
						firstSatisfiedAnswer += getSelectedItem(v.getId());
					} else {						
						firstUnSatisfiedAnswer += getSelectedItem(v.getId());
					}
				}
    			
    			//排序
    			firstSatisfiedAnswer = sortAnswer(firstSatisfiedAnswer);
    			// Sorting keeps the strings canonical, e.g. satisfied "C" plus a new "A" gives
    			// "CA", which becomes "AC"; deselecting C then gives "A".
    			firstUnSatisfiedAnswer = sortAnswer(firstUnSatisfiedAnswer);
    			
    			//更新显示
				firstSatisfiedAnswerTV.setText("     " + firstSatisfiedAnswer + "     ");
				// The text shown is padded with five spaces on each side; the stored strings have
				// no padding.
				firstUnSatisfiedAnswerTV.setText("     " + firstUnSatisfiedAnswer + "     ");
				break;
    		case R.id.ll_second_answer:
    			if (mtv.selected) {//移除被取消的项
    				mtv.setTextColor(getResources().getColor(R.color.my_domain_text_color1));
    				mtv.selected = false;
    				
    				secondSatisfiedAnswer = removeSelectedItem(secondSatisfiedAnswer, getSelectedItem(v.getId()));
    				secondUnSatisfiedAnswer = removeSelectedItem(secondUnSatisfiedAnswer, getSelectedItem(v.getId()));
				} else {//添加新选取的项
					mtv.setTextColor(hcolor);
					mtv.selected = true;
					
					if (secondIsSatisfied) {						
						secondSatisfiedAnswer += getSelectedItem(v.getId());
					} else {						
						secondUnSatisfiedAnswer += getSelectedItem(v.getId());
					}
				}
    			
    			//排序
    			secondSatisfiedAnswer = sortAnswer(secondSatisfiedAnswer);
    			secondUnSatisfiedAnswer = sortAnswer(secondUnSatisfiedAnswer);
    			
    			//更新显示
				secondSatisfiedAnswerTV.setText("     " + secondSatisfiedAnswer + "     ");
				secondUnSatisfiedAnswerTV.setText("     " + secondUnSatisfiedAnswer + "     ");
				break;
    		}
		}    	
    }
    
    /**
     * collectedData must run first so that firstAnswer, secondAnswer or reply holds the latest
     * text before a thread reads it; any other button id sends nothing.
     */
    public void sure(View v) {
    	//收集数据
    	collectedData(v.getId());
    	
    	//判断调那个接口
    	if (v.getId() == R.id.comment_sure_btn) {
			new SubmitCommentThread(handler).start();
		} else if(v.getId() == R.id.reply_sure_btn) {
			new ReplyThread(handler).start();
		}    	
    }
    
    /**
     * Closes whichever of the three bottom popups is open; the upload popup is closed by
     * openCamera and openAlbum instead.
     */
    public void cancel(View v) {
    	if (popupWindowComment != null && popupWindowComment.isShowing()) popupWindowComment.dismiss();
    	if (popupWindowLookReply != null && popupWindowLookReply.isShowing()) popupWindowLookReply.dismiss();
    	if (popupWindowReply != null && popupWindowReply.isShowing()) popupWindowReply.dismiss();
    }
    
    /**
     * tv1 to tv6 map to "A" to "F"; any other id gives null.
     */
    private String getSelectedItem(int checkedId) {
		String singleAnswer = null;
		switch (checkedId) {
		case R.id.tv1:
			singleAnswer = "A";
			break;
		case R.id.tv2:
			singleAnswer = "B";
			break;
		case R.id.tv3:
			singleAnswer = "C";
			break;
		case R.id.tv4:
			singleAnswer = "D";
			break;
		case R.id.tv5:
			singleAnswer = "E";
			break;
		case R.id.tv6:
			singleAnswer = "F";
			break;
		}
		
		return singleAnswer;
	}
	
	private String removeSelectedItem(String answer, String selectedItem) {
		String newAnswer = answer;
		if (answer.contains(selectedItem)) {
			// replace removes every copy of the letter, so a repeated letter would also be removed
			// in full.
			newAnswer = newAnswer.replace(selectedItem, "");
		}
		
		return newAnswer;		
	}
	
	/**
	 * Sorts by char value, so letters come out in alphabetical order; null input gives "".
	 */
	private String sortAnswer(String answer) {
		String newAnswer = "";
		if (answer != null) {
			char[] charArray = answer.toCharArray();
			Arrays.sort(charArray);			
			newAnswer = new String(charArray);
		}		
		
		return newAnswer;		
	}
	
	private void collectedData(int viewId) {
		// Comment text is read from the comment popup's fields, and reply text straight from the
		// reply popup's view.
		if (R.id.comment_sure_btn == viewId) {//评论
			firstAnswer = firstAnswerET.getText().toString();
			secondAnswer = secondAnswerET.getText().toString();
		} else if(R.id.reply_sure_btn == viewId) {//回复
			EditText et = (EditText) replyView.findViewById(R.id.reply_et);
			reply = et.getText().toString();
		}
	}
	
    /**
     * First clears the memory cache of the small loader, or of the big one if only that exists. On
     * first use it then creates the small loader with a 100-pixel limit and a default placeholder
     * image.
     */
    public void initFdImageLoaderSmall() {
		if (fdImageLoaderSmall != null) {
			fdImageLoaderSmall.clearMemoryCache();
		} else if (fdImageLoaderBig != null) {
			fdImageLoaderBig.clearMemoryCache();
		}
		if (fdImageLoaderSmall == null) {
			fdImageLoaderSmall = FDImageLoader.getInstance(this);
			fdImageLoaderSmall.setImageSubDirInSDCard(
					"KidsMe/" + subDir);
			fdImageLoaderSmall.setImageUpperLimitPix(100);
			fdImageLoaderSmall.setDefaultImage(R.drawable.default_img_215_150);
			fdImageLoaderSmall.setBitmapShow(true);
		}
	}

	public void initFdImageLoaderBig() {
		if (fdImageLoaderSmall != null) {
			fdImageLoaderSmall.clearMemoryCache();
		} else if (fdImageLoaderBig != null) {
			fdImageLoaderBig.clearMemoryCache();
		}
		if (fdImageLoaderBig == null) {
			fdImageLoaderBig = FDImageLoader.getInstance(this);
			fdImageLoaderBig.setImageSubDirInSDCard(
					"KidsMe/" + subDir);
			fdImageLoaderBig.setImageUpperLimitPix(400);
			fdImageLoaderBig.setBitmapShow(true);
		}
	}
	
	@Override
	public void handleMessage(Message msg) {
		// Only HANDLER_TIMER_TASK is acted on here; each worker thread handles its own messages 1
		// and 2.
		if (msg.what == HANDLER_TIMER_TASK) {
			if (popupWindowLookReply.isShowing()) popupWindowLookReply.dismiss();
		}
		
	}
	
	/***********************************内部类***********************************************/
	class ReplyThread extends FDThread implements FDHandlerListener {
		HashMap<String, Object> map;
		String result;

		public ReplyThread(Handler handler) {
			super(handler, fdThreadListener);
			setFDHandlerListener(this);
		}

		@SuppressLint("NewApi")
		@Override
		public void run() {
			// Message 1 shows the loading dialog and closes the reply popup before the request
			// begins.
			handler.sendEmptyMessage(1);
			
			String[] keys = {"member_id", "id", "is_credit", "reply_content"};
			// The member id is the "loginData" value stored under "KidsMe" in shared preferences;
			// order_id, from_flag and reply are sent with it.
			String [] values = {FDSharedPreferencesUtil.get(getApplicationContext(), "KidsMe", "loginData"), order_id, from_flag, reply};
			System.out.println("memberID:::" + FDSharedPreferencesUtil.get(getApplicationContext(), "KidsMe", "loginData"));
			System.out.println("from_flag:::" + from_flag);
			FDNetUtil fdNetUtil = new FDNetUtil();
			result = fdNetUtil.postDataForString(getApplicationContext(), keys,
					values, Interfaces.submit_project_reply, 10000,
					fdNetworkExceptionListener);		
			System.out.println("ReplyThread result:::" + result);
			
			handler.sendEmptyMessage(2);
			super.run();
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if (loadingDialog == null) {
					loadingDialog = FDDialogUtil.create(Comment.this, null, null, null,
							R.drawable.loading, 1);
				} else {
					loadingDialog.show();
				}			
				if (popupWindowReply.isShowing()) {
					popupWindowReply.dismiss();
				}
				break;
			case 2:
				// "1" means success and "-1" a refusal; anything else, including null from a
				// failed request, gets the server-error toast.
				if ("1".equals(result)) {
					FDToastUtil.show(Comment.this, getString(R.string.reply_success));
					//更新回复界面
					if (replyList == null) {
						replyList = new ArrayList<HashMap<String,Object>>();
					}			
					// The reply is stored under the stored "name" value: an entry with a matching
					// user_name is updated in place, and otherwise a new entry is added.
					boolean flag = true;
					String account = FDSharedPreferencesUtil.get(Comment.this, "KidsMe", "name");
					for (HashMap<String, Object> m : replyList) {
						Object user_name = m.get("user_name");					
						if (user_name != null) {
							if (user_name.toString().equals(account)) {
								flag = false;
								m.put("reply_content", reply);
								break;
							}
						}					
					}
					if (flag) {
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("user_name", account);
						map.put("reply_content", reply);
						replyList.add(map);
					}
				} else if ("-1".equals(result)) {
					FDToastUtil.show(Comment.this, getString(R.string.reply_fail));
				} else {
					FDToastUtil.show(Comment.this, getString(R.string.tip_server_error));
				}
				
				// loadingDialog was created or shown by message 1, which is handled before message
				// 2 for the same thread.
				loadingDialog.dismiss();
				break;
			}
		}

	}
	
	/**
	 * Sends both question answers and the two amounts for this order in one request.
	 */
	class SubmitCommentThread extends FDThread implements FDHandlerListener {
		HashMap<String, Object> map;
		String result;

		public SubmitCommentThread(Handler handler) {
			super(handler, fdThreadListener);
			setFDHandlerListener(this);
		}

		@SuppressLint("NewApi")
		@Override
		public void run() {
			handler.sendEmptyMessage(1);
			
			String[] keys = {"id", "is_credit", "comment_content", "t1", "t2"};
			// Packs both questions into one string, e.g. first "AC","E","good" and second
			// "","B","" give "1,AC,E,good@2,,B,".
			String comment_content = "1," + firstSatisfiedAnswer + "," + firstUnSatisfiedAnswer + "," + firstAnswer +
										"@2," + secondSatisfiedAnswer + "," + secondUnSatisfiedAnswer + "," + secondAnswer;
			// t1 comes from the stock amount field and t2 from the sell amount field, both
			// trimmed.
			String [] values = {order_id, from_flag, comment_content, stockAmountTV.getText().toString().trim(), sellAmountTV.getText().toString().trim()};
			System.out.println("order_id:::" + order_id);
			System.out.println("from_flag:::" + from_flag);
			System.out.println("comment_content:::" + comment_content);
			FDNetUtil fdNetUtil = new FDNetUtil();
			result = fdNetUtil.postDataForString(getApplicationContext(), keys,
					values, Interfaces.submit_project_comment, 10000,
					fdNetworkExceptionListener);		
			System.out.println("SubmitCommentThread result:::" + result);
			
			handler.sendEmptyMessage(2);
			super.run();
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:					
				if (loadingDialog == null) {
					loadingDialog = FDDialogUtil.create(Comment.this, null, null, null,
							R.drawable.loading, 0);
				} else {
					loadingDialog.show();
				}			
				// The comment popup is closed as soon as sending starts; the answer fields keep
				// their values.
				if (popupWindowComment.isShowing()) {
					popupWindowComment.dismiss();
				}
				break;
			case 2:
				loadingDialog.dismiss();
				if ("1".equals(result)) {
					FDToastUtil.show(Comment.this, getString(R.string.comment_success));
				} else if ("-1".equals(result)) {
					FDToastUtil.show(Comment.this, getString(R.string.comment_fail));
				} else {
					FDToastUtil.show(Comment.this, getString(R.string.tip_server_error));
				}
				break;
			}
		}

	}
	
	/**
	 * Fetches the order detail on start and fills every shared field that the popups and the
	 * gallery later read.
	 */
	class GetItemDetailThread extends FDThread implements FDHandlerListener {
		Dialog loadingDialog;
		ArrayList<HashMap<String, Object>> resultList;
		
		public GetItemDetailThread(Handler handler) {
			super(handler, fdThreadListener);
			setFDHandlerListener(this);
		}

		@Override
		public void run() {
			handler.sendEmptyMessage(1);
			
			String[] keys = { "id", "is_credit" };
			ArrayList<String> values = new ArrayList<String>();
			values.add(order_id);
			values.add(from_flag);
			
			// Describes how to read the response: plain tags t1 and t2, plus three named arrays,
			// pics, comment and reply, each with its own tag names.
			ArrayList<Object> tagNameList = new ArrayList<Object>();
			tagNameList.add("t1");
			tagNameList.add("t2");
			//Object1
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("name", "pics");
			ArrayList<String> tag = new ArrayList<String>();
			tag.add("id");
			tag.add("pic");
			map.put("tag", tag);
			tagNameList.add(map);
			//Object2
			map = new HashMap<String, Object>();
			map.put("name", "comment");
			tag = new ArrayList<String>();
			tag.add("comment_sn");
			tag.add("satisfied_options");
			tag.add("unsatisfied_options");
			tag.add("item_comment");
			map.put("tag", tag);
			tagNameList.add(map);
			//Object3
			map = new HashMap<String, Object>();
			map.put("name", "reply");
			tag = new ArrayList<String>();
			tag.add("user_id");
			tag.add("user_name");
			tag.add("reply_content");
			map.put("tag", tag);
			tagNameList.add(map);
			
			HttpUtils http = HttpUtils.get();
			resultList = http.getUrlContext(getApplicationContext(), keys, values,
					Interfaces.get_client_project_detail, tagNameList, fdNetworkExceptionListener);
			System.out.println("resultList:::" + resultList);
			
			handler.sendEmptyMessage(2);
			super.run();
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if (loadingDialog == null) {
					loadingDialog = FDDialogUtil.create(Comment.this, null, null, null,
							R.drawable.loading, 0);
				} else {
					loadingDialog.show();
				}
				break;
			case 2:
				// A null or empty result shows an error and closes the screen, because the popups
				// have no data to work with.
				if (resultList != null) {
					int resultListSize = resultList.size();
					if (resultListSize > 0) {
						// The amounts come from index 3, and the literal text "null" is treated as
						// empty. When is_client is not "1" both fields are also disabled.
						if (resultListSize > 3) {
							HashMap<String, Object> map = resultList.get(3);
							if (map != null) {
								Object purchase_cost = map.get("t1"); //成本金额
								if (purchase_cost != null) {
									if ("1".equals(is_client)) {
										if (!"null".equals(purchase_cost.toString())) {
											stockAmountTV.setText(purchase_cost.toString());
										}
									} else {
										stockAmountTV.setEnabled(false);
										if (!"null".equals(purchase_cost.toString())) {
											stockAmountTV.setText(purchase_cost.toString());
										}
									}
								}
								Object sales = map.get("t2"); //销售金额
								if (sales != null) {
									if ("1".equals(is_client)) {
										if (!"null".equals(sales.toString())) {
											sellAmountTV.setText(sales.toString());
										}
									} else {
										sellAmountTV.setEnabled(false);
										if (!"null".equals(sales.toString())) {
											sellAmountTV.setText(sales.toString());
										}
									}									
								}
							}
						}
						
						// The result's index order is 0 for pics, 1 for comment, 2 for reply and 3
						// for the amounts; later indexes are read only when the list is long
						// enough.
						picsMap = resultList.get(0);
						
						huodongtext.setText("活动照片");
						
						//获取评论信息
						if (resultListSize > 1) {
							commentMap = resultList.get(1);
						}
						
						//获取回复信息
						if (resultListSize > 2) {
							replyMap = resultList.get(2);
							replyList = (ArrayList<HashMap<String,Object>>) replyMap.get("reply");
							if (replyList != null) {
								// Looks for the reply whose user_id matches the stored member id
								// and copies its text into reply, so the reply popup opens
								// prefilled.
								String memberId = FDSharedPreferencesUtil.get(getApplicationContext(), "KidsMe", "loginData");								
								for (HashMap<String, Object> m : replyList) {
									Object user_id = m.get("user_id");								
									if (user_id != null) {
										if(!FDValidateUtil.isEmptyString(user_id.toString())) {
											if (memberId.equals(user_id)) {
												Object reply_content = m.get("reply_content");
												if (reply_content != null) {
													reply = reply_content.toString();
												}
												break;
											}
										}
									}
								}
							}
						}
						
						if (picsMap != null) {
							picList = (ArrayList<HashMap<String, Object>>) picsMap
									.get("pics");
							
							System.out.println("picList::" + picList);
							if (picList != null) {
								if (picList.size() > 0) {
									// The gallery is shown, and its adapter set once, only when at
									// least one picture came back; otherwise UploadPicThread shows
									// it after the first upload.
									galleryContainer.setVisibility(View.VISIBLE);
									if (adapter == null) {
										adapter = new GalleryAdapter();
										gallery.setAdapter(adapter);
									}
								}
							}
						}
					} else {
						FDToastUtil.show(Comment.this, R.string.tip_server_error);
						finish();
					}
				} else {
					FDToastUtil
						.show(Comment.this, R.string.tip_server_error);
					finish();
				}
				loadingDialog.dismiss();
				break;
			}
		}

	}
	
	/**
	 * Reads replyList live, so notifyDataSetChanged in lookReply is enough to show later edits.
	 */
	class LookReplyAdapter extends BaseAdapter {
		
		public LookReplyAdapter() {
			
		}

		@Override
		public int getCount() {
			return replyList.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Row views are reused, and each field is set only when its value is non-null.
				convertView = getLayoutInflater().inflate(R.layout.item_comment_lookreply_lv, null);
			}
			TextView nameTV = (TextView) convertView.findViewById(R.id.name);
			TextView commentTV = (TextView) convertView.findViewById(R.id.comment);
			HashMap<String, Object> map = replyList.get(position);
			if (map != null) {
				Object user_name = map.get("user_name");
				if (user_name != null) {
					nameTV.setText(user_name.toString() + "：");
				}
				Object reply_content = map.get("reply_content");
				if (reply_content != null) {
					commentTV.setText(reply_content.toString());
				}				
			}
			return convertView;
		}		

	}	
	
	/**
	 * Copies or keeps the picked image at imagePath, shrinks it, uploads it for this order, and
	 * appends it to picList when that succeeds.
	 */
	class UploadPicThread extends FDThread implements FDHandlerListener {
		Dialog loadingDialog;
		HashMap<String, Object> map;
		String result = "";

		public UploadPicThread(Handler handler) {
			super(handler, fdThreadListener);
			setFDHandlerListener(this);
		}

		@Override
		public void run() {
			handler.sendEmptyMessage(1);		
			// The order matters: the file must exist at imagePath before it can be resized, and it
			// is resized before it is uploaded.
			copyPic2SDCard(Comment.this, uri, imagePath);
			boolean flag = resizePic2SDCard(imagePath, 300);
			System.out.println("flag:::" + flag);
			String[] keys = {"id", "is_credit"};
			String[] values = {order_id, from_flag};
			System.out.println("from_flag:::" + from_flag);			
			System.out.println("from_flag:::" + from_flag);
			// An IOException leaves result as "", so message 2 shows the server-error toast.
			try {
				result = uploadPicUtil.post(
						Interfaces.upload_project_photos,
						new String[] { imagePath }, keys, values, null, 0);
				
				System.out.println("UploadPicThread result:::" + result);
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			handler.sendEmptyMessage(2);
			super.run();
		}

		/**
		 * 缩小图片并覆盖原文件，图片未超过上限时不做处理
		 * 
		 * @param imageFilePath
		 *            图片文件路径
		 * @param imageUpperLimitPix
		 *            图片大小上限，单位像素点
		 * @return true：表示已压缩写回； false：表示未处理或处理失败
		 */
		private boolean resizePic2SDCard(String imageFilePath,
				int imageUpperLimitPix) {
			boolean compressed = false;
			try {
				int scale = 1;
				BitmapFactory.Options o = new BitmapFactory.Options();
				o.inJustDecodeBounds = true;
				// With inJustDecodeBounds only the size is read; an unreadable file leaves the
				// sizes at -1, so the loop stops at scale 1 and nothing is written.
				BitmapFactory.decodeFile(imageFilePath, o);
				int width_tmp = o.outWidth, height_tmp = o.outHeight;
				System.out.println("width_tmp::" + width_tmp);
				System.out.println("height_tmp::" + height_tmp);
				while (true) {
					if (width_tmp / 2 < imageUpperLimitPix
							&& height_tmp / 2 < imageUpperLimitPix) {
						break;
					}
					width_tmp /= 2;
					height_tmp /= 2;
					scale *= 2;
				}

				// Only a scaled decode overwrites the file, written as JPEG at quality 100; any
				// exception is swallowed and gives false, and the upload goes ahead either way.
				if (scale != 1) {
					BitmapFactory.Options o2 = new BitmapFactory.Options();
					o2.inSampleSize = scale;
					Bitmap newBitmap = BitmapFactory.decodeFile(imageFilePath,
							o2);
					if (newBitmap != null) {
						FileOutputStream out = new FileOutputStream(
								imageFilePath);
						compressed = newBitmap.compress(Bitmap.CompressFormat.JPEG,
								100, out);
						out.close();
					}
				}
			} catch (Exception e) {
			}
			return compressed;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if (loadingDialog == null) {
					loadingDialog = FDDialogUtil.create(Comment.this,
							getString(R.string.uploading), null, null,
							R.drawable.loading, 1);
				} else {
					loadingDialog.show();
				}
				break;
			case 2:
				loadingDialog.dismiss();
				
				// A result that FDValidateUtil.isDigit accepts is taken as the new photo id and
				// stored, so a later DeletePicThread can send it.
				if (FDValidateUtil.isDigit(result, 0)) {
					FDToastUtil.show(Comment.this, getString(R.string.upload_success));
					
					if (galleryContainer.getVisibility() != View.VISIBLE) {
						galleryContainer.setVisibility(View.VISIBLE);
					}
					if (picList == null) {
						picList = new ArrayList<HashMap<String,Object>>();
					}
					
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("id", result);
					// The new entry keeps the local file path as its pic, while fetched entries
					// hold the value the server returned.
					map.put("pic", imagePath);
					picList.add(map);
					// The adapter may not exist yet if the order had no photos when it was loaded.
					if (adapter == null) {
						adapter = new GalleryAdapter();
						gallery.setAdapter(adapter);
					}
					adapter.notifyDataSetChanged();
				} else if ("-1".equals(result)) {
					FDToastUtil.show(Comment.this, getString(R.string.upload_fail));
				} else {
					FDToastUtil.show(Comment.this, getString(R.string.tip_server_error));
				}
				break;
			}
		}

	}
	
	class GalleryAdapter extends BaseAdapter {
		
		public GalleryAdapter() {
			// Makes sure the small loader exists before getView uses it.
			initFdImageLoaderSmall();
		}

		@Override
		public int getCount() {
			return picList.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Reuses the recycled ImageView when there is one; each cell loads its pic through
				// the 100-pixel loader.
				convertView = new ImageView(Comment.this);
			}
			HashMap<String, Object> map = picList.get(position);
			if (map != null) {
				Object pic = map.get("pic");
				if (pic != null) {
					fdImageLoaderSmall.displayImage(pic.toString(), convertView);
					System.out.println("pic.toString():::" + pic.toString());
				}
			}
			return convertView;
		}
	}
	
	class DeletePicThread extends FDThread implements FDHandlerListener {
		HashMap<String, Object> map;
		String result;
		int position;

		/**
		 * position is the picList index that was long-pressed; run() sends that entry's id and the
		 * handler removes the same index.
		 */
		public DeletePicThread(Handler handler, int position) {
			super(handler, fdThreadListener);
			this.position = position;
			setFDHandlerListener(this);
		}

		@SuppressLint("NewApi")
		@Override
		public void run() {
			handler.sendEmptyMessage(1);
			
			String[] keys = {"id"};
			String [] values = {picList.get(position).get("id").toString()};
			FDNetUtil fdNetUtil = new FDNetUtil();
			result = fdNetUtil.postDataForString(getApplicationContext(), keys,
					values, Interfaces.delete_project_photo, 10000,
					fdNetworkExceptionListener);		
			System.out.println("ReplyThread result:::" + result);
			
			handler.sendEmptyMessage(2);
			super.run();
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if (loadingDialog == null) {
					loadingDialog = FDDialogUtil.create(Comment.this, null, null, null,
							R.drawable.loading, 0);
				} else {
					loadingDialog.show();
				}			
				break;
			case 2:
				loadingDialog.dismiss();
				
				// On "1" the entry is removed and the gallery refreshed, and the gallery is hidden
				// once no pictures are left.
				if ("1".equals(result)) {
					FDToastUtil.show(Comment.this, getString(R.string.delete_success));
					picList.remove(position);
					adapter.notifyDataSetChanged();
					if (picList.size() == 0) {
						galleryContainer.setVisibility(View.GONE);
					}
				} else if ("-1".equals(result)) {
					FDToastUtil.show(Comment.this, getString(R.string.delete_fail));
				} else {
					FDToastUtil.show(Comment.this, getString(R.string.tip_server_error));
				}
				break;
			}
		}

	}

}
