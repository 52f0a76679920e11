/*
 * Provides a screen for composing and publishing a post made of text, a location and up to nine
 * uploaded pictures. The "from" argument read in updateTitle decides whether the draft is cleared,
 * whether a location is filled in, and whether the post is tied to a club or a group. A picture is
 * picked from the camera or gallery, then sent as request 400, and the reply adds an entry to two
 * parallel lists. Pressing release sends request 401. onSuccess and onFailure answer both
 * requests, and both dismiss whichever dialog the shared dialog field holds at that moment.
 */
package com.quasanor.VRSportSimple.fragment;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quasanor.VRSportSimple.R;
import com.quasanor.VRSportSimple.adapter.ImageGridAdapter;
import com.quasanor.VRSportSimple.adapter.OnItemClickListener;
import com.quasanor.VRSportSimple.application.BaseApplication;
import com.quasanor.VRSportSimple.fragment.group.GroupAddressFragment;
import com.quasanor.VRSportSimple.fragment.group.GroupDynamicFragment;
import com.quasanor.VRSportSimple.http.ApiResponse;
import com.quasanor.VRSportSimple.util.BitmapUtil;
import com.quasanor.VRSportSimple.util.DateUtil;
import com.quasanor.VRSportSimple.util.FileUtil;
import com.solrolin.framework.BaseFragment;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * @Description: 发布动态
 */
public class AddDynamicFragment extends BaseFragment implements View.OnClickListener {
    private final String TAG = "AddDynamicFragment";
    private EditText contentInput;
    private TextView addressText;
    /**
     * Server values for the uploaded pictures, joined into the release request. Each index matches
     * the same index in imageLabels, so removals and additions must touch both lists.
     */
    private ArrayList<String> imageUrls = new ArrayList<String>(9);
    /**
     * Text shown by the image grid, derived from each server value as its part before the first
     * "@".
     */
    private ArrayList<String> imageLabels = new ArrayList<String>(9);
    private ImageGridAdapter imageAdapter;
    private String longitude;
    private String latitude;
    /**
     * Set when a release starts and cleared when request 401 ends in either callback, so repeated
     * taps send only one request.
     */
    private boolean isReleasing;
    /**
     * Holds either the photo-source chooser or the progress dialog, whichever was built last, and
     * the request callbacks dismiss it.
     */
    private Dialog dialog;
    private final int REQUEST_TAKE_PHOTO = 0;
    private final int REQUEST_PICK_PHOTO = 1;
    private final int REQUEST_CAMERA_PERMISSION = 300;
    private String photoPath;
    /**
     * True only while a camera capture is pending, so that only the file written by the camera is
     * deleted after upload.
     */
    private boolean deleteTempPhoto;

    /**
     * 0 = plain post, 1 = club post, 2 = group post. It selects which id goes into the release
     * parameters and which lists get refreshed on success.
     */
    private int sourceType;
    private String clubId;
    private String groupId;
    private String appVersion;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_add_dynamic;
    }

    @Override
    public int getBackgroundResId() {
        return R.color.white;
    }

    @Override
    public String getTitle() {
        return getString(R.string.write_dynamic);
    }

    @Override
    public void updateTitle() {
        // "from" falls back to an empty string when absent, which reaches the default branch and
        // clears the draft like the three "add" sources.
        Bundle bundle = getFragmentArguments();
        switch (bundle.getString("from", "")) {
            case "addDefault":
                sourceType = 0;
                break;
            case "addClub":
                sourceType = 1;
                clubId = bundle.getString("clubId");
                break;
            case "addGroup":
                sourceType = 2;
                groupId = bundle.getString("groupId");
                break;
            case "address":
                // Returning from the address picker changes only the location. An empty location
                // leaves the previous text and coordinates as they were.
                String groupLocation = bundle.getString("groupLocation", "");
                if (!TextUtils.isEmpty(groupLocation)) {
                    addressText.setText(getString(R.string.location_with_address, groupLocation));
                    longitude = bundle.getString("longitude");
                    latitude = bundle.getString("latitude");
                }
                return;
            case "checkImg":
                // Coming back from the image viewer returns early so the typed text and pictures
                // survive.
                return;
            default:
                break;
        }
        contentInput.setText("");
        imageUrls.clear();
        imageLabels.clear();
        imageAdapter.notifyDataSetChanged();
    }

    @Override
    protected void initViews() {
        setTitleHidden(true);

        Guideline guideLine = (Guideline) findViewById2(R.id.guide_line_title);
        // The title bar is hidden, so this guideline is moved down by the bar's height to keep the
        // custom header in the same place.
        guideLine.setGuidelineBegin(getTitleView().getTitleBarHeight());

        ImageView releaseImg = (ImageView) findViewById2(R.id.img_release);
        RelativeLayout backLayout = (RelativeLayout) findViewById2(R.id.rl_title_back);
        ConstraintLayout addressLayout = (ConstraintLayout) findViewById2(R.id.ly_address);
        releaseImg.setOnClickListener(this);
        backLayout.setOnClickListener(this);
        addressLayout.setOnClickListener(this);

        contentInput = (EditText) findViewById2(R.id.edit_input);
        addressText = (TextView) findViewById2(R.id.tv_address);
        // The grid is bound to the label list, not the URL list, so it shows labels while the URLs
        // are kept only for sending.
        imageAdapter = new ImageGridAdapter(this, imageLabels);
        imageAdapter.setAddClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPickPhotoDialog();
            }
        });
        imageAdapter.setDeleteClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                imageUrls.remove(position);
                imageLabels.remove(position);
                imageAdapter.notifyItemRemoved(position);
                // The range is one longer than what remains after the removed position. For
                // example, removing index 1 of 4 leaves 3 images and rebinds 4 cells starting at
                // 1.
                imageAdapter.notifyItemRangeChanged(position, imageUrls.size() + 1);
            }
        });
        RecyclerView recyclerView = (RecyclerView) findViewById2(R.id.recyclerView);
        GridLayoutManager manager = new GridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(imageAdapter);

        // The starting location comes from stored preferences, and each missing key becomes an
        // empty string.
        SharedPreferences preferences = getSharedPrefs();
        longitude = preferences.getString("longitude", "");
        latitude = preferences.getString("latitude", "");
        addressText.setText(getString(R.string.location_with_address, preferences.getString("address", "")));

        PackageManager pm = activity.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(activity.getPackageName(), 0);
            appVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // An empty version string is sent if the package info cannot be read.
            appVersion = "";
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.img_release:
                // Empty text is rejected before the in-flight check, so an empty post never sets
                // isReleasing.
                if (TextUtils.isEmpty(contentInput.getText().toString())) {
                    showToast(getString(R.string.content_empty));
                    return;
                }
                if (isReleasing) {
                    return;
                }
                isReleasing = true;
                showProgressDialog(getString(R.string.releasing_dynamic));
                // Parameters are positional: user id, content, "longitude,latitude", "", image
                // URLs joined by commas, group id (only for sourceType 2), club id (only for
                // sourceType 1), "7", app version.
                List<Object> releaseParams = new ArrayList<Object>(9);
                releaseParams.add(((BaseApplication) getApplicationInstance()).getCurrentUserId());
                releaseParams.add(contentInput.getText().toString());
                releaseParams.add(longitude + "," + latitude);
                releaseParams.add("");
                releaseParams.add(joinWithComma(imageUrls));
                releaseParams.add(sourceType == 2 ? groupId : "");
                releaseParams.add(sourceType == 1 ? clubId : "");
                releaseParams.add("7");
                releaseParams.add(appVersion);
                // Request code 401 ties this call to the 401 branches of onSuccess and onFailure.
                requestRefresh(401, releaseParams);
                break;
            case R.id.rl_title_back:
                activity.goBack();
                return;
            case R.id.ly_address:
                activity.openFragment(GroupAddressFragment.class);
                break;
            default:
                break;
        }
    }

    /**
     * Builds a centered dialog sized to its content that touches outside cannot close, and stores
     * it in dialog so the request callbacks can dismiss it.
     */
    private void showProgressDialog(String message) {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_progress, new LinearLayout(activity));
        TextView tvContent = (TextView) dialogView.findViewById(R.id.tv_content);
        tvContent.setText(message);
        dialog = new Dialog(activity, R.style.DialogStyle);
        dialog.setContentView(dialogView);
        if (dialog.getWindow() != null) {
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.gravity = Gravity.CENTER;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.onWindowAttributesChanged(params);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    @Override
    public void onSuccess(Message msg) {
        switch (msg.what) {
            case 401:
                dialog.dismiss();
                isReleasing = false;
                showToast(getString(R.string.release_success));

                // Group posts fall through from case 2, so they set both
                // GroupDynamicFragment.needReload and DynamicFragment.needRefresh. Club and plain
                // posts set only the latter.
                switch (sourceType) {
                    case 2:
                        GroupDynamicFragment.needReload = true;
                    case 0:
                    case 1:
                        DynamicFragment.needRefresh = true;
                }

                activity.goBack();
                break;
            case 400:
                ApiResponse response = (ApiResponse) msg.obj;
                dialog.dismiss();
                ((ArrayList) imageUrls).add(response.getMessage());
                // Only the part before the first "@" becomes the label. A message with no "@" is
                // kept whole.
                imageLabels.add(((String) response.getMessage()).split("@")[0]);
                // Below nine pictures, the new cell and the one after it are refreshed. At the
                // ninth, only position 8 is redrawn.
                if (imageUrls.size() < 9) {
                    imageAdapter.notifyItemInserted(imageUrls.size() - 1);
                    imageAdapter.notifyItemRangeChanged(imageUrls.size() - 1, 2);
                } else {
                    imageAdapter.notifyItemChanged(8);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onFailure(Message msg) {
        switch (msg.what) {
            case 401:
                dialog.dismiss();
                isReleasing = false;
                break;
            case 400:
                dialog.dismiss();
                break;
            default:
                break;
        }
    }

    /**
     * Joins the values with commas, and the separator is added only after non-final items. For
     * example, ["a","b","c"] becomes "a,b,c", one item yields itself, and an empty list yields "".
     */
    private String joinWithComma(List<String> collection) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < collection.size(); i++) {
            String value;
            if (i == collection.size() - 1) {
                value = collection.get(i);
            } else {
                sb.append(collection.get(i));
                value = ",";
            }
            sb.append(value);
        }
        return sb.toString();
    }

    /**
     * Shows a full-width sheet at the bottom of the screen that touches outside can dismiss. Every
     * option first closes it, then either starts the camera flow or opens the gallery.
     */
    private void showPickPhotoDialog() {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_group_two_choose_one, new LinearLayout(activity));
        TextView tvCancel = (TextView) dialogView.findViewById(R.id.tv_cancel);
        TextView tvOne = (TextView) dialogView.findViewById(R.id.tv_one);
        TextView tvTwo = (TextView) dialogView.findViewById(R.id.tv_two);
        tvOne.setText(getString(R.string.take_photo));
        tvTwo.setText(getString(R.string.choose_form_photo_album));
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                switch (view.getId()) {
                    case R.id.tv_one:
                        // take photo
                        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                            takePhoto();
                        } else if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)) {
                            Log.i(TAG, "This need some explain");
                            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
                        } else {
                            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
                        }

                        break;
                    case R.id.tv_two:
                        // choose form photo album
                        deleteTempPhoto = false;
                        Intent gallery = new Intent(Intent.ACTION_PICK);
                        gallery.setType("image/*");
                        gallery.setAction(Intent.ACTION_GET_CONTENT);
                        startActivityForResult(gallery, REQUEST_PICK_PHOTO);
                        break;
                    default:
                        break;
                }
            }
        };
        tvCancel.setOnClickListener(listener);
        tvOne.setOnClickListener(listener);
        tvTwo.setOnClickListener(listener);
        dialog = new Dialog(activity, R.style.DialogStyle);
        dialog.setContentView(dialogView);
        if (dialog.getWindow() != null) {
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            params.gravity = Gravity.BOTTOM;
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            dialog.onWindowAttributesChanged(params);
        }
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CAMERA_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    takePhoto();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Names the output file after the current time to the second, so two captures within the same
     * second share one path. The authority string must match the app's file provider for the URI
     * lookup to succeed.
     */
    private void takePhoto() {
        deleteTempPhoto = true;
        photoPath = FileUtil.getPhotoDirPath(activity) + DateUtil.formatCurrentTime("yyyyMMddHHmmss") + ".jpg";
        Uri photoUri = FileProvider.getUriForFile(activity, "com.quasanor.VRSportSimple.fileProvider", new File(photoPath));
        Log.i(TAG, "The take photo path is " + photoPath);
        Log.i(TAG, "The take photo uri is " + photoUri.toString());
        Intent takePhoto = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        takePhoto.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The camera writes the full image to photoPath instead of returning it in the result
        // intent.
        takePhoto.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        startActivityForResult(takePhoto, REQUEST_TAKE_PHOTO);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_TAKE_PHOTO || requestCode == REQUEST_PICK_PHOTO) {
            String picturePath;
            if (requestCode == REQUEST_TAKE_PHOTO) {
                if (photoPath != null && new File(photoPath).exists()) {
                    picturePath = photoPath;
                } else {
                    showToast(getString(R.string.cannot_get_photo));
                    return;
                }
            } else {
                if (data != null) {
                    Uri selectedImage = data.getData();
                    // Gallery results arrive as a content URI, which FileUtil turns into a file
                    // path for the bitmap loader.
                    picturePath = FileUtil.getPathFromUri(activity, selectedImage);
                } else {
                    showToast(getString(R.string.get_photo_fail));
                    return;
                }
            }
            showProgressDialog(getString(R.string.uploading_picture));
            Bitmap bitmap = BitmapUtil.loadBitmap(activity, picturePath);
            // The bitmap is compressed, Base64-encoded and URL-encoded. If UTF-8 encoding throws,
            // an empty payload is sent along with the dimensions.
            bitmap = BitmapUtil.compressBitmap(bitmap, 100);
            String base64 = "";
            try {
                base64 = URLEncoder.encode(BitmapUtil.bitmapToBase64(bitmap), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            List<Object> params = new ArrayList<Object>(3);
            params.add(base64);
            params.add(bitmap.getHeight());
            params.add(bitmap.getWidth());
            // Request code 400 routes the reply to the branch that appends the picture to both
            // lists.
            requestRefresh(400, params);
            // Deletion happens after the image is already encoded in memory, so removing the
            // camera file does not affect the upload.
            if (deleteTempPhoto && photoPath != null) {
                Log.i(TAG, "Now will be delete file by uri");
                FileUtil.deleteFile(new File(photoPath));
                deleteTempPhoto = false;
            }
        }
    }
}
