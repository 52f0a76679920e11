/*
 * Feedback screen where the user types up to 500 characters and attaches up to five pictures, then
 * submits both to the server. Pictures come from the camera or a picker, chosen in a two-option
 * dialog. onActivityResult loads, compresses, Base64-encodes and URL-encodes the image and sends
 * it as request 6. onSuccess then appends the returned server path to imagePaths and adds a
 * thumbnail. Submitting sends request 10 with the user id, the encoded text and the collected
 * paths, and the submitting flag blocks repeat taps until a reply clears it. updateTitle resets
 * the text, thumbnails and path list each time the screen is shown.
 */
package com.quasanor.VRSportSimple.fragment;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.quasanor.VRSportSimple.R;
import com.quasanor.VRSportSimple.application.BaseApplication;
import com.quasanor.VRSportSimple.http.ApiResponse;
import com.quasanor.VRSportSimple.util.BitmapUtil;
import com.quasanor.VRSportSimple.util.FileUtil;
import com.solrolin.framework.BaseFragment;
import com.solrolin.framework.DensityUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class FeedbackFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * textCounter shows the current length as "n/500"; addImageText is the hint beside the add
	 * button and is hidden once the first image upload succeeds.
	 */
	private TextView textCounter, addImageText; // 输入字数计数器
	private ImageView addImageView;
	private EditText editText; // 反馈内容输入框
	private LinearLayout imageContainer;// 添加了的图片的容器
	private Dialog dialog; // 弹出对话框
	/**
	 * Set when a camera capture starts so onActivityResult deletes the temporary photo file after
	 * encoding it; cleared when the album option is chosen.
	 */
	private boolean tempPhotoPending;
	/**
	 * Absolute path of the file the camera app writes to; built in takePhoto and read back in
	 * onActivityResult.
	 */
	private String photoPath;
	private Uri photoUri;
	/**
	 * Relative server paths returned by each successful upload, in upload order; the count drives
	 * the five-image cap and the thumbnail insertion index.
	 */
	private List<String> imagePaths = new ArrayList<>(); // 反馈的图片
	private boolean submitting; // 是否正在提交反馈数据
	/**
	 * Overwritten from the fragment arguments in updateTitle.
	 */
	private String from = "sport";// 从哪里进来
	/**
	 * Request codes passed to startActivityForResult; onActivityResult ignores any other code.
	 */
	private final int takePhotoRequestCode = 0x0000;// 请求拍照
	private final int albumRequestCode = 0x0001;// 请求从相册获取

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_feedback;
	}

	@Override
	public int getBackgroundResId() {
		return R.color.back_ground;
	}

	@Override
	public String getTitle() {
		return getString(R.string.feedback);
	}

	@Override
	public void updateTitle() {
		//每次都清空数据
		editText.setText("");
		addImageView.setVisibility(View.VISIBLE);
		addImageText.setVisibility(View.VISIBLE);
		Bundle bundle = getFragmentArguments();
		from = bundle.getString("from");
		imagePaths.clear();
		// Thumbnails sit before the container's last two children, which are kept; e.g. with three
		// thumbnails there are five children and removeViews(0, 3) leaves only the two fixed ones.
		if (imageContainer.getChildCount() > 2) {
			imageContainer.removeViews(0, imageContainer.getChildCount() - 2);
		}
	}

	@Override
	protected void initViews() {
		setLeftIcon(R.drawable.title_back, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.goBack();
			}
		});
		textCounter = findViewById2(R.id.tv_input_size);
		// Captured once so the counter can go back to its normal color after turning red.
		final ColorStateList counterDefaultColors = textCounter.getTextColors();
		addImageText = findViewById2(R.id.tv_add_image);
		imageContainer = findViewById2(R.id.ly_img);
		addImageView = findViewById2(R.id.img_add);
		addImageView.setOnClickListener(this);
		editText = findViewById2(R.id.edit_text_input);
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Counts Java chars; e.g. 12 characters shows "12/500". This watcher only recolors
				// the counter above 500 and does not block input, so the limit is enforced on
				// submit.
				String cout = s.toString().length() + "/500";
				textCounter.setText(cout);
				if (s.toString().length() > 500) {
					textCounter.setTextColor(ContextCompat.getColor(activity, R.color.red));
				} else {
					textCounter.setTextColor(counterDefaultColors);
				}
			}
		});
		Button buttonSubmit = findViewById2(R.id.btn_submit);
		buttonSubmit.setOnClickListener(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the camera and album requests are handled; a cancelled camera capture leaves no
		// file, which the existence check below reports.
		if (requestCode != takePhotoRequestCode && requestCode != albumRequestCode) {
			return;
		}
		String realFilePath;
		if (requestCode == takePhotoRequestCode) {
			// The camera writes straight to photoPath through the EXTRA_OUTPUT uri, so the file
			// itself is checked rather than the result intent.
			File file = new File(photoPath);
			if (!file.exists()) {
				showToast(getString(R.string.cannot_get_photo));
				Log.w("Feedback", "The file is not exists!");
				return;
			}
			realFilePath = photoPath;
		} else {
			// The album result carries the chosen content uri, which FileUtil resolves to a file
			// path.
			if (data == null) {
				showToast(getString(R.string.get_photo_fail));
				return;
			}
			Uri selectPicture = data.getData();
			realFilePath = FileUtil.getPathFromUri(activity, selectPicture);
		}
		// The progress dialog replaces the chooser in the dialog field and stays up until the
		// upload succeeds or fails.
		showUploadDialog();
		Bitmap bitmap = BitmapUtil.loadBitmap(activity, realFilePath);
		// The bitmap is compressed, then Base64-encoded and URL-encoded so it can travel as a form
		// value.
		Bitmap compressBitmap = BitmapUtil.compressBitmap(bitmap, 100);
		String pictureString = "";
		try {
			pictureString = URLEncoder.encode(BitmapUtil.bitmapToBase64(compressBitmap), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		List<Object> postList = new ArrayList<>(1);
		//添加信息到列表中
		postList.add(pictureString);
		// Request 6 is the image upload; its reply arrives in onSuccess or onFailure with msg.what
		// equal to 6.
		requestRefresh(6, postList);
		// Deletes the temporary camera file once its contents have been encoded; picked album
		// files are left alone because tempPhotoPending is false for them.
		if (tempPhotoPending) {
			if (photoPath != null) {
				Log.i("Personal", "Now will be delete file by uri");
				FileUtil.deleteFile(new File(photoPath));
				tempPhotoPending = false;
			}
		}
	}

	@Override
	public void onSuccess(Message msg) {
		switch (msg.what) {
			case 6:
				// 上传图片
				ApiResponse apiResponse = (ApiResponse) msg.obj;
				if (apiResponse != null) {
					// The server returns a relative path; the full address is built only for
					// display, while the relative path is what gets stored and later submitted.
					String pathWithUrl = "http://www.vrserver.example/vrbicycle" + (String) apiResponse.getMessage();
					imagePaths.add((String) apiResponse.getMessage());
					addImageText.setVisibility(View.GONE);
					// Hiding the add button at five uploads caps the attachments at five.
					if (imagePaths.size() == 5) {
						addImageView.setVisibility(View.GONE);
					}
					ImageView imageView = new ImageView(activity);
					imageView.setMaxWidth(2000);
					imageView.setMaxHeight(2000);
					imageView.setAdjustViewBounds(true);
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);

					layoutParams.rightMargin = DensityUtil.dpToPx(activity, 2.0F);
					imageView.setLayoutParams(layoutParams);
					// Inserting at size - 1 keeps thumbnails in upload order ahead of the
					// container's fixed trailing views; e.g. the third upload goes to index 2.
					imageContainer.addView(imageView, imagePaths.size() - 1);
					activity.loadImage(pathWithUrl, imageView);
					// Closes the upload progress dialog opened in onActivityResult.
					dialog.dismiss();
				}
				break;
			case 10:
				// 提交反馈
				ApiResponse response = (ApiResponse) msg.obj;
				if (response != null) {
					// Clears the guard, thanks the user and leaves the screen.
					submitting = false;
					showToast(getString(R.string.thanks_for_feedback));
					activity.goBack();
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void onFailure(Message msg) {
		// An upload failure only closes the progress dialog; a submit failure clears the guard so
		// the user can tap submit again.
		if (msg.what == 6) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		} else if (msg.what == 10) {
			submitting = false;
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.img_add:
				showChooseDialog();
				break;
			// Camera option: captures at once if CAMERA is granted, otherwise requests it with
			// code 300, and onRequestPermissionsResult starts the capture on a grant.
			case R.id.tv_one:
				dialog.dismiss();
				if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
						== PackageManager.PERMISSION_GRANTED) {
					takePhoto();
				} else {
					if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)) {
						Log.i("Feedback", "This need some explain");
						ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 300);
					} else {
						ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 300);
					}
				}
				break;
			// Album option: clears tempPhotoPending so the picked file is never deleted; setAction
			// replaces ACTION_PICK, so the intent goes out as ACTION_GET_CONTENT for any image
			// type.
			case R.id.tv_two:
				dialog.dismiss();
				tempPhotoPending = false;
				Intent albumIntent = new Intent(Intent.ACTION_PICK);
				albumIntent.setType("image/*");
				albumIntent.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(albumIntent, albumRequestCode);
				break;
			case R.id.btn_submit:
				// Empty text and text over 500 characters are rejected before the guard is set;
				// the length check runs before URL encoding, which can make the sent string longer
				// than 500.
				String content = editText.getText().toString();
				//防止显示不及时，造成重复提交
				if (submitting) {
					//避免多次提交
					return;
				} else {
					//内容大于0，将将文本转换为正确的格式进行传递
					if (content.length() == 0) {
						showToast(getString(R.string.freeback));
						return;
					} else if (content.length() > 500) {
						showToast(getString(R.string.input_length_too_long));
						return;
					} else {
						try {
							content = URLEncoder.encode(content, "UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
				}
				// Set before sending so further taps return early until onSuccess or onFailure for
				// request 10 clears it.
				submitting = true;
				BaseApplication application = (BaseApplication) activity.getApplication();
				// Payload order is user id, text, blank name, phone and model, then zero to five image
				// paths in upload order.
				List<Object> postList = new ArrayList<>();
				postList.add(application.getCurrentUserId());
				postList.add(content);
				postList.add("");
				postList.add("");
				postList.add("");
				for (String imagePath : imagePaths) {
					postList.add(imagePath);
				}
				// Request 10 is the feedback submission.
				requestRefresh(10, postList);
				break;
			default:
				break;
		}
	}

	/**
	 * Builds the centered two-option chooser and stores it in the shared dialog field; both
	 * options route back to onClick with their view ids.
	 */
	private void showChooseDialog() {
		View rootView = getLayoutInflater().inflate(R.layout.dialog_two_choose_one, new LinearLayout(activity));
		TextView titleText = rootView.findViewById(R.id.tv_title);
		TextView oneText = rootView.findViewById(R.id.tv_one);
		TextView twoText = rootView.findViewById(R.id.tv_two);
		titleText.setText(getString(R.string.choose_obtain_mode));
		oneText.setText(getString(R.string.take_photo));
		twoText.setText(getString(R.string.choose_form_photo_album));
		oneText.setOnClickListener(this);
		twoText.setOnClickListener(this);
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		dialog = new Dialog(activity, R.style.DialogStyle);
		dialog.setContentView(rootView);
		if (dialog.getWindow() != null) {
			dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		params.gravity = Gravity.CENTER;
		// The chooser is 80% of the screen width, e.g. 1080 * 8 / 10 = 864 px.
		params.width = dm.widthPixels * 8 / 10;
		params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		dialog.onWindowAttributesChanged(params);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	/**
	 * 拍照
	 */
	private void takePhoto() {
		// Set before launching so onActivityResult deletes the file after encoding it.
		tempPhotoPending = true;
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA);
		Calendar calendar = Calendar.getInstance();
		// The name is a 14-digit timestamp to the second, so two captures within the same second
		// would share a file name.
		String name = simpleDateFormat.format(calendar.getTime()) + ".jpg";
		photoPath = FileUtil.getPhotoDirPath(activity) + name;
		File file = new File(photoPath);
		// FileProvider exposes the file as a content uri the camera app can write to; the
		// authority string has to match the provider declared in the app manifest.
		photoUri = FileProvider.getUriForFile(activity, "com.quasanor.VRSportSimple.fileProvider", file);
		Log.i("Personal", "The take photo path is " + photoPath);
		Log.i("Personal", "The take photo uri is " + photoUri.toString());
		Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		takePhotoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
		startActivityForResult(takePhotoIntent, takePhotoRequestCode);
	}

	/**
	 * 显示上传图片对话框
	 */
	private void showUploadDialog() {
		// Non-cancelable progress dialog stored in the shared dialog field so onSuccess and
		// onFailure can dismiss it.
		View rootView = getLayoutInflater().inflate(R.layout.dialog_progress, new LinearLayout(activity));
		TextView contentText = rootView.findViewById(R.id.tv_content);
		contentText.setText(getString(R.string.uploading_picture));
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		dialog = new Dialog(activity, R.style.DialogStyle);
		dialog.setContentView(rootView);
		if (dialog.getWindow() != null) {
			dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		params.gravity = Gravity.CENTER;
		params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		params.height = ViewGroup.LayoutParams.WRAP_CONTENT;

		dialog.onWindowAttributesChanged(params);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// 300 is the camera permission request code used in onClick; a grant starts the capture
		// and a denial does nothing.
		if (requestCode == 300) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				takePhoto();
			}
		}
	}
}
