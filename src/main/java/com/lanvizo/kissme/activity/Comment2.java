/*
 * Shows and edits the review of one order, fetching its details on a background thread and then
 * filling in cost and sales fields, a picture gallery, two multiple-choice questions and the list
 * of replies. When the application's is_client is "1", the user can pick answer letters, mark each
 * pick satisfied or unsatisfied, submit, and upload or long-press-delete photos; other users get
 * the reply box and read-only answers. Each network call is an FDThread subclass that sends
 * message 1 before its request and message 2 after it, and its handleMessage shows a loading
 * dialog and then applies the result. Answer strings, picList, replyList, reply, uri and imagePath
 * are activity fields that the UI methods write and these threads read. clickAnswer,
 * clickIsSatisfied and the comment branch of sure use views from the comment popup, so comment
 * must have run first.
 */
package com.lanvizo.kissme.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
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

public class Comment2 extends FDActivity implements FDHandlerListener {

	LinearLayout galleryContainer;
	FDAlignLeftGallery gallery;
	GalleryAdapter adapter;
	FDImageLoader fdImageLoaderSmall;
	FDImageLoader fdImageLoaderBig;
	EditText sellAmountTV;
	EditText stockAmountTV;
	/**
	 * Each picture entry holds an "id" and a "pic" value, either from the server or added after an
	 * upload, in the order shown by the gallery.
	 */
	ArrayList<HashMap<String, Object>> picList;
	/**
	 * picsMap, commentMap and replyMap are the maps at indexes 0, 1 and 2 of the detail result.
	 */
	HashMap<String, Object> picsMap;
	HashMap<String, Object> commentMap;
	ArrayList<HashMap<String, Object>> replyList;
	HashMap<String, Object> replyMap;
	
	View commentView;
	View replyView;
	View lookReplyView;
	
	private static final int REQ_CODE_CAMERA = 1;
	private static final int REQ_CODE_ALBUM = 2;
	
	UploadPicUtil uploadPicUtil;
	
	Dialog loadingDialog;
	
	PopupWindow popupWindowComment;
	PopupWindow popupWindowUpload;
	PopupWindow popupWindowReply;
	PopupWindow popupWindowLookReply;
	/**
	 * Pixel size shared by the comment, reply and look-reply popups, computed once in onCreate
	 * from 290 by 300 dp.
	 */
	int popupWindowWidth, popupWindowHeight;
	EditText firstAnswerET;
	EditText secondAnswerET;
	EditText replyET;
	TextView firstSatisfiedAnswerTV;
	TextView secondSatisfiedAnswerTV;
	TextView firstUnSatisfiedAnswerTV;
	TextView secondUnSatisfiedAnswerTV;
	/**
	 * The four answer strings hold letters A to F, kept sorted by clickAnswer, for example "ACE";
	 * the satisfied and unsatisfied strings of one question together name every highlighted
	 * letter.
	 */
	String firstSatisfiedAnswer = "";
	String firstUnSatisfiedAnswer = "";
	String secondSatisfiedAnswer = "";
	String secondUnSatisfiedAnswer = "";
	/**
	 * Free-text answers, copied from the two edit boxes only when the comment submit button is
	 * pressed.
	 */
	String firstAnswer = "";
	String secondAnswer = "";
	
	/**
	 * Chooses whether a newly picked letter goes into the satisfied or the unsatisfied string of
	 * its question.
	 */
	boolean firstIsSatisfied = true;
	boolean secondIsSatisfied = true;
	
	/**
	 * Reply text, preset from the server entry whose user_id matches the stored loginData and
	 * overwritten from the reply box on submit.
	 */
	String reply = "";
	
	String project_id = "";
	String from_flag = "";
	String order_id = "";
	/**
	 * uri and imagePath are set together by getUri; uri may then be replaced by the picker's
	 * result in onActivityResult, while imagePath still names the file that is resized and
	 * uploaded.
	 */
	Uri uri;
	String imagePath = "";
	/**
	 * Used both as the storage subfolder for new photos and as the image loaders' cache folder.
	 */
	String subDir = "comment";
	/**
	 * "1" unlocks the client-only editing actions throughout this activity.
	 */
	String is_client = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comment);
		KidsApplication application = (KidsApplication) getApplication();
		is_client = application.is_client;
		
		// The launching Intent must carry extras, otherwise getExtras() returns null here and in
		// init.
		String title = getIntent().getExtras().getString("title");
		TitleUtil.setTitle(this, title+"评论");
		
		popupWindowWidth = FDUnitUtil.dp2px(this, 290);
		popupWindowHeight = FDUnitUtil.dp2px(this, 300);

		// init must run before the detail thread starts, because its message 2 handling writes
		// into the views that init looks up.
		init();
		new GetItemDetailThread(handler).start();
	}

	private void init() {
		stockAmountTV = (EditText) findViewById(R.id.stock_amount_tv);
		sellAmountTV = (EditText) findViewById(R.id.sell_amount_tv);
		project_id = getIntent().getExtras().getString("project_id");
		from_flag = getIntent().getExtras().getString("from_flag");
		order_id = getIntent().getExtras().getString("order_id");
		galleryContainer = (LinearLayout) findViewById(R.id.ll_gallery_container);
		gallery = (FDAlignLeftGallery) findViewById(R.id.gallery);
		// A tap opens the tapped picture at the larger size in a dialog; positions beyond picList
		// are ignored.
		gallery.setOnItemClickListener(new FDAlignLeftGallery.IOnItemClickListener() {
			
			@Override
			public void onItemClick(int position) {
				// Called for its side effect of clearing a loader's memory cache before the larger
				// loader is used.
				initFdImageLoaderSmall();
				ImageView imageView = new ImageView(Comment2.this);
				if(picList.size() > position){
					Object pic = picList.get(position).get("pic");
					if(pic != null){
						initFdImageLoaderBig();
						fdImageLoaderBig.displayImage(pic.toString(), imageView);
						// The image is set as content after show(), because an AlertDialog
						// installs its own layout when it is first shown and would replace content
						// set earlier.
						AlertDialog alertDialog = new AlertDialog.Builder(Comment2.this).create();
						alertDialog.setCanceledOnTouchOutside(true);
						alertDialog.show();
						alertDialog.setContentView(imageView);
					}
				}
			}
		});
		
		// Only clients may delete; a long press starts the delete request at once with the pressed
		// position.
		if("1".equals(is_client)){
			gallery.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
						int position, long arg3) {
					new DeletePicThread(handler, position).start();
					// Returning false reports the long press as not consumed.
					return false;
				}
			});
		}
		
		// Non-client users see the reply area and cannot upload photos.
		if(!"1".equals(is_client)){
			findViewById(R.id.ll_reply_container).setVisibility(View.VISIBLE);
			findViewById(R.id.uploadphoto_iv).setVisibility(View.GONE);
		}
	}

	public void back(View v) {
		finish();
	}
	
	public void comment(View v){
		// The popup and its views are built only on the first call, so the stored answers are
		// copied into it once; later calls just show the same popup again.
		if(popupWindowComment == null){
			commentView = getLayoutInflater().inflate(R.layout.comment_popwindow_comment, null);
			popupWindowComment = new PopupWindow(commentView, popupWindowWidth, popupWindowHeight);
			popupWindowComment.setFocusable(true);
			popupWindowComment.setTouchable(true);
			popupWindowComment.setBackgroundDrawable(new BitmapDrawable());
			
			firstSatisfiedAnswerTV = (TextView) commentView.findViewById(R.id.first_satisfied_answer_tv);
			secondSatisfiedAnswerTV = (TextView) commentView.findViewById(R.id.second_satisfied_answer_tv);
			firstUnSatisfiedAnswerTV = (TextView) commentView.findViewById(R.id.first_unsatisfied_answer_tv);
			secondUnSatisfiedAnswerTV = (TextView) commentView.findViewById(R.id.second_unsatisfied_answer_tv);
			firstAnswerET = (EditText) commentView.findViewById(R.id.first_answer_et);
			secondAnswerET = (EditText) commentView.findViewById(R.id.second_answer_et);
			
			// If the details have not arrived yet, commentMap is null and the fields stay empty;
			// because this block does not run again, they are not filled in later.
			if(commentMap != null){
				ArrayList<HashMap<String, Object>> commentList = (ArrayList<HashMap<String, Object>>) commentMap.get("comment");
				// The first comment entry feeds question one and the second feeds question two.
				if(commentList != null && commentList.size() > 0){
					HashMap<String, Object> firstCommentMap = commentList.get(0);
					Object firstSatisfiedAnswerObj = firstCommentMap.get("satisfied_options");
					Object firstUnSatisfiedAnswerObj = firstCommentMap.get("unsatisfied_options");
					Object firstAnswerObj = firstCommentMap.get("item_comment");
					
					if(firstSatisfiedAnswerObj != null){
						firstSatisfiedAnswer = firstSatisfiedAnswerObj.toString();
						firstSatisfiedAnswerTV.setText(firstSatisfiedAnswer);
					}
					if(firstUnSatisfiedAnswerObj != null){
						firstUnSatisfiedAnswer = firstUnSatisfiedAnswerObj.toString();
						firstUnSatisfiedAnswerTV.setText(firstUnSatisfiedAnswer);
					}
					if(firstAnswerObj != null){
						firstAnswer = firstAnswerObj.toString();
						firstAnswerET.setText(firstAnswer);
					}
					
					
					HashMap<String, Object> secondCommentMap = commentList.get(1);
					Object secondSatisfiedAnswerObj = secondCommentMap.get("satisfied_options");
					Object secondUnSatisfiedAnswerObj = secondCommentMap.get("unsatisfied_options");
					Object secondAnswerObj = secondCommentMap.get("item_comment");
					
					if(secondSatisfiedAnswerObj != null){
						secondSatisfiedAnswer = secondSatisfiedAnswerObj.toString();
						secondSatisfiedAnswerTV.setText(secondSatisfiedAnswer);
					}
					if(secondUnSatisfiedAnswerObj != null){
						secondUnSatisfiedAnswer = secondUnSatisfiedAnswerObj.toString();
						secondUnSatisfiedAnswerTV.setText(secondUnSatisfiedAnswer);
					}
					if(secondAnswerObj != null){
						secondAnswer = secondAnswerObj.toString();
						secondAnswerET.setText(secondAnswer);
					}
					
					// Highlights every letter already chosen in either the satisfied or the
					// unsatisfied string.
					setAnswerColor();
				}
			}
			
			// Without the submit button, non-clients can view the answers but not send them.
			if(!"1".equals(is_client)){
				commentView.findViewById(R.id.comment_sure_btn).setVisibility(View.GONE);
			}
		}
		// A fresh View is passed only so the popup has a view to anchor to; it appears at the
		// bottom of the screen.
		popupWindowComment.showAtLocation(new View(this), Gravity.BOTTOM, 0, 0);
		
	}

	private void setAnswerColor() {
		LinearLayout firstAnswerContainer = (LinearLayout) commentView.findViewById(R.id.ll_first_answer);
		// Joining both strings highlights all chosen letters, for example "AC" plus "E" marks tv1,
		// tv3 and tv5.
		setMulAnswerColor(firstSatisfiedAnswer+firstUnSatisfiedAnswer, firstAnswerContainer);
		LinearLayout secondAnswerContainer = (LinearLayout) commentView.findViewById(R.id.ll_second_answer);
		setMulAnswerColor(secondSatisfiedAnswer+secondUnSatisfiedAnswer, secondAnswerContainer);
		
	}

	/**
	 * Maps each letter A to F to tv1 to tv6 inside the given container, turns the view black and
	 * marks it selected; order and repeats in the string do not matter, and nothing is ever
	 * unselected here.
	 */
	private void setMulAnswerColor(String answer, LinearLayout ll) {
		int hcolor = Color.parseColor("#000000");
		if(answer.contains("A")){
			MTextView mtv1 = (MTextView) ll.findViewById(R.id.tv1);
			mtv1.setTextColor(hcolor);
			mtv1.selected = true;
		}
		if(answer.contains("B")){
			MTextView mtv1 = (MTextView) ll.findViewById(R.id.tv2);
			mtv1.setTextColor(hcolor);
			mtv1.selected = true;
		}
		if(answer.contains("C")){
			MTextView mtv1 = (MTextView) ll.findViewById(R.id.tv3);
			mtv1.setTextColor(hcolor);
			mtv1.selected = true;
		}
		if(answer.contains("D")){
			MTextView mtv1 = (MTextView) ll.findViewById(R.id.tv4);
			mtv1.setTextColor(hcolor);
			mtv1.selected = true;
		}
		if(answer.contains("E")){
			MTextView mtv1 = (MTextView) ll.findViewById(R.id.tv5);
			mtv1.setTextColor(hcolor);
			mtv1.selected = true;
		}
		if(answer.contains("F")){
			MTextView mtv1 = (MTextView) ll.findViewById(R.id.tv6);
			mtv1.setTextColor(hcolor);
			mtv1.selected = true;
		}
		
	}

	public void lookReply(View v){
		// Built lazily once; the list inside it is bound to replyList whenever there is at least
		// one reply.
		if(popupWindowLookReply == null){
			lookReplyView = getLayoutInflater().inflate(R.layout.comment_popwindow_look_reply, null);
			popupWindowLookReply = new PopupWindow(lookReplyView, popupWindowWidth, popupWindowHeight);
			popupWindowLookReply.setFocusable(true);
			popupWindowLookReply.setTouchable(true);
			popupWindowLookReply.setBackgroundDrawable(new BitmapDrawable());
			
		}
		// When there are no replies the list view keeps the visibility it was inflated with.
		if(replyList != null && replyList.size() > 0){
			// The adapter is created once and only told to refresh afterwards, so replies added
			// locally by ReplyThread appear the next time this popup opens.
			if(lookReplyAdapter == null){
				ListView listView = (ListView) lookReplyView.findViewById(R.id.list_view);
				listView.setVisibility(View.VISIBLE);
				lookReplyAdapter = new LookReplyAdapter();
				listView.setAdapter(lookReplyAdapter);
			}else{
				lookReplyAdapter.notifyDataSetChanged();
			}
		}
		popupWindowLookReply.showAtLocation(new View(this), Gravity.BOTTOM, 0, 0);
	}

	LookReplyAdapter lookReplyAdapter;
	/**
	 * Reads replyList directly, so it shows whatever the list holds at the time the list view
	 * redraws.
	 */
	class LookReplyAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			// Only set on a ListView when replyList is non-null and non-empty, so this size call
			// has a list to read.
			return replyList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself rather than the reply map.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				convertView = getLayoutInflater().inflate(R.layout.item_comment_lookreply_lv, null);
			}
			TextView nameTV = (TextView) convertView.findViewById(R.id.name);
			TextView commentTV = (TextView) convertView.findViewById(R.id.comment);
			HashMap<String, Object> map = replyList.get(position);
			if(map != null){
				Object user_name = map.get("user_name");
				if(user_name != null){
					// The full-width colon keeps the label in the style of the app's Chinese
					// strings.
					nameTV.setText(user_name.toString()+"：");
				}
				Object reply_content = map.get("reply_content");
				if(reply_content != null){
					commentTV.setText(reply_content.toString());
				}
			}
			return convertView;
		}
	}
	
	public void reply(View v){
		// The reply box is preset from reply only when the popup is first built; after that it
		// keeps whatever the user typed.
		if(popupWindowReply == null){
			replyView = getLayoutInflater().inflate(R.layout.comment_popwindow_reply, null);
			popupWindowReply = new PopupWindow(replyView, popupWindowWidth, popupWindowHeight);
			popupWindowReply.setFocusable(true);
			popupWindowReply.setTouchable(true);
			popupWindowReply.setBackgroundDrawable(new BitmapDrawable());
			replyET = (EditText) replyView.findViewById(R.id.reply_et);
			replyET.setText(reply);
		}
		
		popupWindowReply.showAtLocation(new View(this), Gravity.BOTTOM, 0, 0);
	}
	
	/**
	 * Ignored for non-clients; for clients it switches the given question between satisfied and
	 * unsatisfied mode.
	 */
	public void clickIsSatisfied(View v){
		if("1".equals(is_client)){
			int color = getResources().getColor(R.color.my_domain_text_color1);
			int hcolor = Color.parseColor("#000000");
			
			switch (v.getId()) {
				// Each case colours the tapped side black and the opposite side grey, then sets
				// the mode flag that clickAnswer reads; the opposite side is found through
				// commentView, so the comment popup must exist.
				case R.id.ll_satisfied1:
					{
						TextView satisfied_left = (TextView) v.findViewById(R.id.satisfied_left);
						TextView satisfied_right = (TextView) v.findViewById(R.id.satisfied_right);
						TextView unsatisfied_left = (TextView) commentView.findViewById(R.id.ll_unsatisfied1).findViewById(R.id.unsatisfied_left);
						TextView unsatisfied_right = (TextView) commentView.findViewById(R.id.ll_unsatisfied1).findViewById(R.id.unsatisfied_right);
						satisfied_left.setTextColor(hcolor);
						satisfied_right.setTextColor(hcolor);	
						unsatisfied_left.setTextColor(color);
						unsatisfied_right.setTextColor(color);
						firstIsSatisfied = true;
					}
					break;
				case R.id.ll_unsatisfied1:
					{
						TextView satisfied_left = (TextView) commentView.findViewById(R.id.ll_satisfied1).findViewById(R.id.satisfied_left);
						TextView satisfied_right = (TextView) commentView.findViewById(R.id.ll_satisfied1).findViewById(R.id.satisfied_right);
						TextView unsatisfied_left = (TextView) v.findViewById(R.id.unsatisfied_left);
						TextView unsatisfied_right = (TextView) v.findViewById(R.id.unsatisfied_right);
						satisfied_left.setTextColor(color);
						satisfied_right.setTextColor(color);	
						unsatisfied_left.setTextColor(hcolor);
						unsatisfied_right.setTextColor(hcolor);
						firstIsSatisfied = false;
					}
					break;
				case R.id.ll_satisfied2:
					{
						TextView satisfied_left = (TextView) v.findViewById(R.id.satisfied_left);
						TextView satisfied_right = (TextView) v.findViewById(R.id.satisfied_right);
						TextView unsatisfied_left = (TextView) commentView.findViewById(R.id.ll_unsatisfied2).findViewById(R.id.unsatisfied_left);
						TextView unsatisfied_right = (TextView) commentView.findViewById(R.id.ll_unsatisfied2).findViewById(R.id.unsatisfied_right);
						satisfied_left.setTextColor(hcolor);
						satisfied_right.setTextColor(hcolor);	
						unsatisfied_left.setTextColor(color);
						unsatisfied_right.setTextColor(color);
						secondIsSatisfied = true;
					}
					break;
				case R.id.ll_unsatisfied2:
					{
						TextView satisfied_left = (TextView) commentView.findViewById(R.id.ll_satisfied2).findViewById(R.id.satisfied_left);
						TextView satisfied_right = (TextView) commentView.findViewById(R.id.ll_satisfied2).findViewById(R.id.satisfied_right);
						TextView unsatisfied_left = (TextView) v.findViewById(R.id.unsatisfied_left);
						TextView unsatisfied_right = (TextView) v.findViewById(R.id.unsatisfied_right);
						satisfied_left.setTextColor(color);
						satisfied_right.setTextColor(color);	
						unsatisfied_left.setTextColor(hcolor);
						unsatisfied_right.setTextColor(hcolor);
						secondIsSatisfied = false;
					}
					break;
			}
		}
	}
	
	public void uploadPhoto(View v){
		
		// A smaller 180 by 79 dp popup offering camera or album, centred on the screen.
		if(popupWindowUpload == null){
			View contentView = getLayoutInflater().inflate(R.layout.comment_popwindow_photo, null);
			popupWindowUpload = new PopupWindow(contentView, FDUnitUtil.dp2px(this, 180), FDUnitUtil.dp2px(this, 79));
			popupWindowUpload.setFocusable(true);
			popupWindowUpload.setTouchable(true);
			popupWindowUpload.setBackgroundDrawable(new BitmapDrawable());
		}
		
		popupWindowUpload.showAtLocation(new View(this), Gravity.CENTER, 0, 0);
	}

	public void takePhoto(View v){
		openCamera();
	}
	
	public void selectPhotoFromAlbum(View v){
		openAlbum();
	}
	
	/**
	 * Assumes uploadPhoto has already created popupWindowUpload, which is true when this runs from
	 * a button inside that popup.
	 */
	private void openCamera() {
		if (popupWindowUpload.isShowing()) {
			popupWindowUpload.dismiss();
		}
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra("aspectX", 3);
		intent.putExtra("aspectY", 2);
		intent.putExtra("outputX", 600);
		intent.putExtra("outputY", 400);
		// EXTRA_OUTPUT asks the camera app to write the photo to the new file from getUri, whose
		// path is stored in imagePath.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, getUri());
		startActivityForResult(intent, REQ_CODE_CAMERA);
	}
	
	private void openAlbum() {
		if (popupWindowUpload.isShowing()) {
			popupWindowUpload.dismiss();
		}
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		// The crop and size extras ask the picker for a 3:2 image of 600 by 400; getUri is still
		// called so imagePath names a new file for the upload thread.
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 3);
		intent.putExtra("aspectY", 2);
		intent.putExtra("outputX", 600);
		intent.putExtra("outputY", 400);
		intent.setType("image/*");
		intent.putExtra(MediaStore.EXTRA_OUTPUT, getUri());
		startActivityForResult(intent, REQ_CODE_ALBUM);
	}
	
	/**
	 * Creates the folder KidsMe/comment under external storage if needed and names a new file
	 * after the current time in milliseconds, such as <millis>.jpg.
	 */
	private Uri getUri(){
        File dirPath = new File(Environment.getExternalStorageDirectory(),
                "KidsMe/"+subDir+"/");
        if(!dirPath.exists()){
        	dirPath.mkdirs();
        }
        String fileName = System.currentTimeMillis()+".jpg";
        File file = new File(dirPath, fileName);
        // Stores both the path and the file Uri as side effects, so the upload thread later finds
        // them without any return value being passed.
        imagePath = file.getAbsolutePath();
        uri = Uri.fromFile(file);
		return uri;
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed picks are ignored; only the two request codes of this activity start
		// an upload.
		if(resultCode == RESULT_OK && (requestCode == REQ_CODE_CAMERA || requestCode == REQ_CODE_ALBUM)){
			if(uploadPicUtil == null){
				uploadPicUtil = new UploadPicUtil();
			}
			// 相册返回的图片地址
			if(data != null && data.getData() != null){
				uri = data.getData();
			}
			new UploadPicThread(handler).start();
		}
	}
	
	
	/**
	 * Toggles one letter of one question, for clients only; the parent layout's id says which
	 * question, and v must be an MTextView.
	 */
	@SuppressLint("ResourceAsColor")
	public void clickAnswer(View v) {
		if("1".equals(is_client)){
			MTextView mtv = (MTextView) v;
			int hcolor = Color.parseColor("#000000");
			
			switch (((LinearLayout)v.getParent()).getId()) {
			case R.id.ll_first_answer:
				// Unselecting removes the letter from both strings, since it may sit in either
				// one.
				if(mtv.selected){
					mtv.setTextColor(getResources().getColor(R.color.my_domain_text_color1));
					mtv.selected = false;
					firstSatisfiedAnswer = removeSelectedItem(firstSatisfiedAnswer, getSelectedItem(v.getId()));
					firstUnSatisfiedAnswer = removeSelectedItem(firstUnSatisfiedAnswer, getSelectedItem(v.getId()));
				}else{
					mtv.setTextColor(hcolor);
					mtv.selected = true;
					// With satisfied mode on and satisfied answer "AC", tapping tv2 appends "B" to
					// give "ACB", which is sorted below to "ABC".
					if(firstIsSatisfied){
						firstSatisfiedAnswer += getSelectedItem(v.getId());
					}else{
						firstUnSatisfiedAnswer += getSelectedItem(v.getId());
					}
				}
				firstSatisfiedAnswer = sortAnswer(firstSatisfiedAnswer);
				firstUnSatisfiedAnswer = sortAnswer(firstUnSatisfiedAnswer);
				// The five spaces on each side only pad the text shown in the popup.
				firstSatisfiedAnswerTV.setText("     "+firstSatisfiedAnswer+"     ");
				firstUnSatisfiedAnswerTV.setText("     "+firstUnSatisfiedAnswer+"     ");
				
				break;
			case R.id.ll_second_answer:
				if(mtv.selected){
					mtv.setTextColor(getResources().getColor(R.color.my_domain_text_color1));
					mtv.selected = false;
					secondSatisfiedAnswer = removeSelectedItem(secondSatisfiedAnswer, getSelectedItem(v.getId()));
					secondUnSatisfiedAnswer = removeSelectedItem(secondUnSatisfiedAnswer, getSelectedItem(v.getId()));
				}else{
					mtv.setTextColor(hcolor);
					mtv.selected = true;
					if(secondIsSatisfied){
						secondSatisfiedAnswer += getSelectedItem(v.getId());
					}else{
						secondUnSatisfiedAnswer += getSelectedItem(v.getId());
					}
				}
				secondSatisfiedAnswer = sortAnswer(secondSatisfiedAnswer);
				secondUnSatisfiedAnswer = sortAnswer(secondUnSatisfiedAnswer);
				secondSatisfiedAnswerTV.setText("     "+secondSatisfiedAnswer+"     ");
				secondUnSatisfiedAnswerTV.setText("     "+secondUnSatisfiedAnswer+"     ");
				
				break;
			}
		}
	}
	
	public void sure(View v){
		// Copies the edit boxes into the fields first, because the threads started next read those
		// fields rather than the views.
		collectedData(v.getId());
		if(v.getId() == R.id.comment_sure_btn){
			new SubmitCommentThread(handler).start();
		}else if(v.getId() == R.id.reply_sure_btn){
			new ReplyThread(handler).start();
		}
	}
	
	/**
	 * Closes any of the three text popups that is open; the photo popup is closed by openCamera or
	 * openAlbum instead.
	 */
	public void cancel(View v){
		if(popupWindowComment != null && popupWindowComment.isShowing()){
			popupWindowComment.dismiss();
		}
		if(popupWindowLookReply != null && popupWindowLookReply.isShowing()){
			popupWindowLookReply.dismiss();
		}
		if(popupWindowReply != null && popupWindowReply.isShowing()){
			popupWindowReply.dismiss();
		}
	}
	
	/**
	 * Maps tv1 to tv6 to the letters A to F; any other view id gives null.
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
		default:
			break;
		}
		return singleAnswer;
	}
	
	
	/**
	 * 处理多选回答
	 */
	private String removeSelectedItem(String multipleChoice,String selectedItem) {
		// replace drops every occurrence, but clickAnswer only adds a letter when its view was
		// unselected, so each letter appears at most once.
		if(multipleChoice.contains(selectedItem)){
			multipleChoice = multipleChoice.replace(selectedItem, "");
		}
		return multipleChoice;
	}
	
	/**
	 * Sorting the characters keeps the stored and submitted answer independent of click order, for
	 * example "CAB" becomes "ABC"; null becomes "".
	 */
	private String sortAnswer(String multipleChoice) {
		if(multipleChoice != null){
			char[] chars = multipleChoice.toCharArray();
		    Arrays.sort(chars);
		    multipleChoice = new String(chars);
		}else{
			multipleChoice = "";
		}
		return multipleChoice;
	}
	
	private void collectedData(int viewId){
		if(R.id.comment_sure_btn == viewId){
			firstAnswer = firstAnswerET.getText().toString();
			secondAnswer = secondAnswerET.getText().toString();
		}else if(R.id.reply_sure_btn == viewId){
			// Reads the reply box through replyView, the same view that replyET refers to.
			reply = ((EditText) replyView.findViewById(R.id.reply_et)).getText().toString();
		}
	}
	
	/**
	 * Clears the small loader's memory cache if it exists, otherwise the large one's, then creates
	 * the small loader once with a 100 pixel limit and a default placeholder image.
	 */
	public void initFdImageLoaderSmall() {
		if (fdImageLoaderSmall != null) {
			fdImageLoaderSmall.clearMemoryCache();
		} else if (fdImageLoaderBig != null) {
			fdImageLoaderBig.clearMemoryCache();
		}
		if (fdImageLoaderSmall == null) {
			fdImageLoaderSmall = FDImageLoader.getInstance(this);
			fdImageLoaderSmall.setImageSubDirInSDCard("KidsMe/"+subDir);
			fdImageLoaderSmall.setImageUpperLimitPix(100);
			fdImageLoaderSmall.setDefaultImage(R.drawable.default_img_215_150);
			fdImageLoaderSmall.setBitmapShow(true);
		}
	}
	
	/**
	 * Same cache clearing as initFdImageLoaderSmall, then creates the large loader once with a 400
	 * pixel limit and no placeholder.
	 */
	public void initFdImageLoaderBig() {
		if (fdImageLoaderSmall != null) {
			fdImageLoaderSmall.clearMemoryCache();
		} else if (fdImageLoaderBig != null) {
			fdImageLoaderBig.clearMemoryCache();
		}
		if (fdImageLoaderBig == null) {
			fdImageLoaderBig = FDImageLoader.getInstance(this);
			fdImageLoaderBig.setImageSubDirInSDCard("KidsMe/"+subDir);
			fdImageLoaderBig.setImageUpperLimitPix(400);
			fdImageLoaderBig.setBitmapShow(true);
		}
	}
	
	/**
	 * Loads the order's details and shared state for the screen; the request sends order_id as
	 * "id" and from_flag as "is_credit".
	 */
	class GetItemDetailThread extends FDThread implements FDHandlerListener{

		ArrayList<HashMap<String, Object>> resultList;
		/**
		 * This thread has its own dialog, separate from the activity field shared by the other
		 * request threads.
		 */
		Dialog loadingDialog;
		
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
			// Describes the wanted response: plain tags purchase_cost and sales, and three nested
			// lists, pics, comment and reply, each given as a name with its own tag list.
			ArrayList<Object> tagNameList = new ArrayList<Object>();
			tagNameList.add("purchase_cost");
			tagNameList.add("sales");
			HashMap<String, Object> picMap = new HashMap<String, Object>();
			picMap.put("name", "pics");
			ArrayList<String> picsTag = new ArrayList<String>();
			picsTag.add("id");
			picsTag.add("pic");
			picMap.put("tag", picsTag);
			tagNameList.add(picMap);
			
			HashMap<String, Object> commentMap = new HashMap<String, Object>();
			commentMap.put("name", "comment");
			ArrayList<String> commentTag = new ArrayList<String>();
			commentTag.add("comment_sn");
			commentTag.add("satisfied_options");
			commentTag.add("unsatisfied_options");
			commentTag.add("item_comment");
			commentMap.put("tag", commentTag);
			tagNameList.add(commentMap);
			
			HashMap<String, Object> replyMap = new HashMap<String, Object>();
			replyMap.put("name", "reply");
			ArrayList<String> replyTag = new ArrayList<String>();
			replyTag.add("user_id");
			replyTag.add("user_name");
			replyTag.add("reply_content");
			replyMap.put("tag", replyTag);
			tagNameList.add(replyMap);
			
			HttpUtils http = HttpUtils.get();
			// Message 2 handling reads this result by index: 0 for pics, 1 for comment, 2 for
			// reply and 3 for cost and sales.
			resultList = http.getUrlContext(getApplicationContext(), keys, values, Interfaces.get_client_project_detail, tagNameList, fdNetworkExceptionListener);
			System.out.println("resultList:::"+resultList);
			
			handler.sendEmptyMessage(2);
			super.run();
		}
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
						// Each detail request uses a new thread object, so the dialog is created
						// on message 1 and dismissed at the end of message 2.
						if (loadingDialog == null) {
							loadingDialog = FDDialogUtil.create(Comment2.this, null, null, null, R.drawable.loading, 0);
						}else{
							loadingDialog.show();
						}
					break;
					
				case 2:			
			
					int resultListSize;
					if(resultList != null && (resultListSize = resultList.size()) > 0){
						if(resultListSize > 3){
							HashMap<String, Object> itemDetailMap = resultList.get(3);
							if(itemDetailMap != null){
								Object stockAmountObj = itemDetailMap.get("purchase_cost");
								// The literal text "null" is treated like a missing value, so the
								// field keeps its current text.
								if(stockAmountObj != null && !"null".equals(stockAmountObj.toString())){
									stockAmountTV.setText(stockAmountObj.toString());
								}
								Object sellAmountObj = itemDetailMap.get("sales");
								if(sellAmountObj != null && !"null".equals(sellAmountObj.toString())){
									sellAmountTV.setText(sellAmountObj.toString());
								}
							}
						}
						
						picsMap = resultList.get(0);
						
						if(resultListSize > 1){
							commentMap = resultList.get(1);
						}
						
						if(resultListSize > 2){
							replyMap = resultList.get(2);
							replyList = (ArrayList<HashMap<String, Object>>) replyMap.get("reply");
							
							if(replyList != null){
								// The current user's reply is found by comparing each user_id with
								// the stored loginData; the first match presets reply and the loop
								// stops.
								String memberId = FDSharedPreferencesUtil.get(getApplicationContext(), "KidsMe", "loginData");
								for (HashMap<String, Object> map : replyList) {
									Object user_id = map.get("user_id");
									if(user_id != null && !FDValidateUtil.isEmptyString(user_id.toString())){
										if(memberId.equals(user_id)){
											Object reply_content = map.get("reply_content");
											if(reply_content != null){
												reply = reply_content.toString();
											}
											break;
										}
									}
								}
							}
						}
						
						if(picsMap != null){
							picList = (ArrayList<HashMap<String, Object>>) picsMap.get("pics");
							System.out.println("picList::"+picList);
							if(picList != null && picList.size() > 0){
								galleryContainer.setVisibility(View.VISIBLE);
								// The gallery adapter is created at most once; later uploads reuse
								// it.
								if(adapter == null){
									adapter = new GalleryAdapter();
									gallery.setAdapter(adapter);
								}
							}
						}
					} else {
						FDToastUtil.show(Comment2.this, R.string.tip_server_error);
						finish();
					}
					
					loadingDialog.dismiss();
					break;

				default:
					break;
			}
		}
	}
	
	/**
	 * Sends both answers and the two amount fields for this order, then reports the outcome as a
	 * toast.
	 */
	class SubmitCommentThread extends FDThread implements FDHandlerListener{

		HashMap<String, Object> map;
		String result;
		
		public SubmitCommentThread(Handler handler) {
			super(handler, fdThreadListener);
			setFDHandlerListener(this);
		}
		
		@Override
		public void run() {
			handler.sendEmptyMessage(1);
			String[] keys = { "id", "is_credit", "comment_content", "t1",
					"t2" };
			
			// Packs both questions into one string, for example satisfied "AB", unsatisfied "" and
			// text "good", then "C", "D" and "ok", give "1,AB,,good@2,C,D,ok".
			String comment_content = "1," + firstSatisfiedAnswer
					+ "," + firstUnSatisfiedAnswer + "," + firstAnswer + "@2,"
					+ secondSatisfiedAnswer + "," + secondUnSatisfiedAnswer
					+ "," + secondAnswer;
			String[] values = { order_id, from_flag, comment_content,
					stockAmountTV.getText().toString().trim(),
					sellAmountTV.getText().toString().trim() };
			System.out.println("order_id:::"+order_id);
			System.out.println("from_flag:::"+from_flag);
			System.out.println("comment_content:::"+comment_content);
			
			FDNetUtil fdNetUtil = new FDNetUtil();
			result = fdNetUtil.postDataForString(getApplicationContext(), keys, values, Interfaces.submit_project_comment, 10000, fdNetworkExceptionListener);
			System.out.println("SubmitCommentThread result:::"+result);
			
			handler.sendEmptyMessage(2);
			
			super.run();
		}
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
						// Uses the activity's shared dialog, so it is created by the first request
						// that needs it and only re-shown afterwards.
						if(loadingDialog == null){
							loadingDialog = FDDialogUtil.create(Comment2.this, null, null, null, R.drawable.loading, 0);
						}else{
							loadingDialog.show();
						}
						// The comment popup is closed as soon as sending starts.
						if(popupWindowComment.isShowing()){
							popupWindowComment.dismiss();
						}
					break;
				case 2:
						loadingDialog.dismiss();
						// "1" means success and "-1" a refused comment; any other value, including
						// null, is shown as a server error.
						if("1".equals(result)){
							FDToastUtil.show(Comment2.this, getString(R.string.comment_success));
						}else if("-1".equals(result)){
							FDToastUtil.show(Comment2.this, getString(R.string.comment_fail));
						}else{
							FDToastUtil.show(Comment2.this, getString(R.string.tip_server_error));
						}
					break;
			}
		}
	}
	
	/**
	 * Sends the current user's reply, using the stored loginData as member_id, and on success
	 * updates the local reply list to match.
	 */
	class ReplyThread extends FDThread implements FDHandlerListener{

		HashMap<String, Object> map;
		String result;
		
		public ReplyThread(Handler handler) {
			super(handler, fdThreadListener);
			setFDHandlerListener(this);
		}
		
		@Override
		public void run() {
			handler.sendEmptyMessage(1);
			String[] keys = { "member_id", "id", "is_credit", "reply_content"};
			String[] values = { FDSharedPreferencesUtil.get(getApplicationContext(), "KidsMe", "loginData"), order_id, from_flag, reply };
			System.out.println("memberID:::"+FDSharedPreferencesUtil.get(getApplicationContext(), "KidsMe", "loginData"));
			System.out.println("from_flag:::"+from_flag);
			
			FDNetUtil fdNetUtil = new FDNetUtil();
			result = fdNetUtil.postDataForString(getApplicationContext(), keys, values, Interfaces.submit_project_reply, 10000, fdNetworkExceptionListener);
			System.out.println("ReplyThread result:::"+result);
			
			handler.sendEmptyMessage(2);
			
			super.run();
		}
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
						if(loadingDialog == null){
							loadingDialog = FDDialogUtil.create(Comment2.this, null, null, null, R.drawable.loading, 1);
						}else{
							loadingDialog.show();
						}
						if(popupWindowReply.isShowing()){
							popupWindowReply.dismiss();
						}
					break;
				case 2:
						// After success the list is updated by user name: an entry whose user_name
						// equals the stored "name" gets the new content, otherwise a new entry is
						// appended for the look-reply popup.
						if("1".equals(result)){
							FDToastUtil.show(Comment2.this, getString(R.string.reply_success));
							if(replyList == null){
								replyList = new ArrayList<HashMap<String,Object>>();
							}
							String account = FDSharedPreferencesUtil.get(Comment2.this, "KidsMe", "name");
							boolean flag = true;
							for (HashMap<String, Object> m : replyList) {
								Object user_nameObj = m.get("user_name");
								if(user_nameObj != null && user_nameObj.toString().equals(account)){
									flag = false;
									m.put("reply_content", reply);
									break;
								}
							}
							if(flag){
								HashMap<String, Object> map = new HashMap<String, Object>();
								map.put("user_name", account);
								map.put("reply_content", reply);
								replyList.add(map);
							}
						}else if("-1".equals(result)){
							FDToastUtil.show(Comment2.this, getString(R.string.reply_fail));
						}else{
							FDToastUtil.show(Comment2.this, getString(R.string.tip_server_error));
						}
						loadingDialog.dismiss();
					break;
			}
		}
	}
	
	
	/**
	 * Prepares the picked photo, uploads it for this order and adds it to the gallery when the
	 * server answers with a number.
	 */
	class UploadPicThread extends FDThread implements FDHandlerListener{
	
		Dialog loadingDialog;
		HashMap<String, Object> map;
		/**
		 * Starts as "", so when the upload throws IOException, result stays "" when message 2
		 * handles it.
		 */
		String result = "";
		
		public UploadPicThread(Handler handler) {
			super(handler, fdThreadListener);
			setFDHandlerListener(this);
		}
		
		@Override
		public void run() {
			handler.sendEmptyMessage(1);
			// The picked Uri and the file path are both passed on before resizing, so imagePath
			// names the file that is then resized and uploaded.
			Comment.copyPic2SDCard(Comment2.this, uri, imagePath);
			boolean flag = resizePic2SDCard(imagePath, 300);
			System.out.println("flag:::"+flag);
			String[] keys = { "id", "is_credit" };
			String[] values = { order_id, from_flag };
			System.out.println("from_flag:::"+from_flag);
			System.out.println("from_flag:::"+from_flag);
			try {
				// Posts the single file at imagePath with the order's id and is_credit values.
				result = uploadPicUtil.post(Interfaces.upload_project_photos, new String[]{imagePath}, keys, values, null, 0);
				System.out.println("UploadPicThread result:::"+result);
			} catch (IOException e) {
				e.printStackTrace();
			}
			handler.sendEmptyMessage(2);
			super.run();
		}
		
		/**
		 * Shrinks the file in place by a power-of-two factor until its sides drop to about
		 * imageUpperLimitPix; returns true only when a smaller copy was written over the original.
		 */
		private boolean resizePic2SDCard(String imageFilePath,
				int imageUpperLimitPix) {
			boolean flag = false;
			try {
				// 先解析图片的宽度和高度
				// 构建Options对象，同时设置inJustDecodeBounds属性为true
				BitmapFactory.Options opts = new BitmapFactory.Options();
				// The first decode reads only the width and height, without loading the pixels.
				opts.inJustDecodeBounds = true;
				int inSampleSize = 1;
				
				BitmapFactory.decodeFile(imageFilePath, opts);
				int width_tmp = opts.outWidth;
				int height_tmp = opts.outHeight;
				System.out.println("width_tmp::" + width_tmp);
				System.out.println("height_tmp::" + height_tmp);
				// Halves until both halves fall below the limit; with limit 300 a 2400 by 1600
				// image gives 1200 by 800, 600 by 400, then 300 by 200 and stops with inSampleSize
				// 8.
				while (true) {
					if ((width_tmp / 2) < imageUpperLimitPix
							&& (height_tmp / 2) < imageUpperLimitPix) {
						break;
					} else {
						width_tmp /= 2;
						height_tmp /= 2;
						inSampleSize *= 2;
					}
				}
				
				// 缩放比例>1，则缩放，否则不需要缩放
				if (inSampleSize == 1) {
					// A 500 by 400 image at limit 300 stops at once with inSampleSize 1 and is
					// left unchanged, returning false; an unreadable file also reaches here, since
					// its negative size halves to zero.
					return flag;
				}
				// 设置inSampleSize（缩放比例）
				BitmapFactory.Options opt = new BitmapFactory.Options();
				opt.inSampleSize = inSampleSize;
				// 从文件中读取图片
				Bitmap newBitmap = BitmapFactory.decodeFile(
						imageFilePath, opt);
				// 如果有缩放后的图片
				if (newBitmap != null) {
					// 定义输出流
					FileOutputStream fileOutputStream = new FileOutputStream(
							imageFilePath);
					// 将新的图片以指定的格式和压缩质量输出到指定的输出流
					flag = newBitmap.compress(
							Bitmap.CompressFormat.JPEG, 100,
							fileOutputStream);
					// The scaled picture is written back over the same path at quality 100, and
					// any exception is swallowed so the method just returns false.
					fileOutputStream.close();
				}
			} catch (Exception e) {
			}
			return flag;
		}
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
						if(loadingDialog == null){
							loadingDialog = FDDialogUtil.create(Comment2.this, getString(R.string.uploading), null, null, R.drawable.loading, 1);
						}else{
							loadingDialog.show();
						}
					break;
				case 2:
						loadingDialog.dismiss();
						// A numeric result is taken as the new picture's id; the entry stores the
						// local path, so the gallery shows the file just uploaded.
						if(FDValidateUtil.isDigit(result, 0)){
							FDToastUtil.show(Comment2.this, getString(R.string.upload_success));
							if(galleryContainer.getVisibility() != View.VISIBLE){
								galleryContainer.setVisibility(View.VISIBLE);
							}
							if(picList == null){
								picList = new ArrayList<HashMap<String,Object>>();
							}
							HashMap<String, Object> m = new HashMap<String, Object>();
							m.put("id", result);
							m.put("pic", imagePath);
							picList.add(m);
							if(adapter == null){
								adapter = new  GalleryAdapter();
								gallery.setAdapter(adapter);
							}
							// Refreshes a newly created adapter too, since picList may have grown
							// after the adapter was set.
							adapter.notifyDataSetChanged();
						}else if("-1".equals(result)){
							FDToastUtil.show(Comment2.this, getString(R.string.upload_fail));
						}else{
							FDToastUtil.show(Comment2.this, getString(R.string.tip_server_error));
						}
					break;
			}
		}
	
	}
	
	/**
	 * Deletes the picture at the long-pressed position, capturing that position when the thread is
	 * created.
	 */
	class DeletePicThread extends FDThread implements FDHandlerListener{
	
		HashMap<String, Object> map;
		String result;
		int position;
		
		public DeletePicThread(Handler handler, int position) {
			super(handler, fdThreadListener);
			this.position = position;
			setFDHandlerListener(this);
		}
		
		@Override
		public void run() {
			handler.sendEmptyMessage(1);
			String[] keys = { "id"};
			// The picture id is read from picList on the background thread, using the position
			// captured at the long press.
			String[] values = { picList.get(position).get("id").toString() };
			FDNetUtil fdNetUtil = new FDNetUtil();
			result = fdNetUtil.postDataForString(getApplicationContext(), keys, values, Interfaces.delete_project_photo, 10000, fdNetworkExceptionListener);
			System.out.println("ReplyThread result:::"+result);
			
			handler.sendEmptyMessage(2);
			super.run();
		}
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					if(loadingDialog == null){
						loadingDialog = FDDialogUtil.create(Comment2.this, null, null, null, R.drawable.loading, 0);
					}else{
						loadingDialog.show();
					}
					break;
				case 2:
					loadingDialog.dismiss();
					// On success the entry at the same position is removed locally, and the
					// gallery area hides once no pictures are left.
					if("1".equals(result)){
						FDToastUtil.show(Comment2.this, getString(R.string.delete_success));
						picList.remove(position);
						adapter.notifyDataSetChanged();
						if(picList.size() == 0){
							galleryContainer.setVisibility(View.GONE);
						}
					}else if("-1".equals(result)){
						FDToastUtil.show(Comment2.this, getString(R.string.delete_fail));
					}else{
						FDToastUtil.show(Comment2.this, getString(R.string.tip_server_error));
					}
					break;
			}
		}
	}
	
	
	
	/**
	 * Serves picList to the gallery, one ImageView per entry, loading through the small loader.
	 */
	class GalleryAdapter extends BaseAdapter{

		public GalleryAdapter() {
			// Creating the adapter sets up the small loader that getView uses.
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
			if(convertView == null){
				convertView = new ImageView(Comment2.this);
			}
			
			HashMap<String, Object> map = picList.get(position);
			if(map != null){
				Object pic = map.get("pic");
				if(pic != null){
					// pic may be a server value or, after an upload, a local file path; both go
					// through the same loader.
					fdImageLoaderSmall.displayImage(pic.toString(), convertView);
					System.out.println("pic.toString():::"+pic.toString());
				}
			}
			
			return convertView;
		}
		
	}
	
	/**
	 * Message id checked by the activity's own handleMessage.
	 */
	static int HANDLER_TIMER_TASK = 6666;
	
	@Override
	public void handleMessage(Message msg) {
		// Only this message id is acted on: it dismisses the look-reply popup if it is open, and
		// every other message is ignored.
		if(msg.what == HANDLER_TIMER_TASK){
			if(popupWindowLookReply.isShowing()){
				popupWindowLookReply.dismiss();
			}
		}
	}
}
