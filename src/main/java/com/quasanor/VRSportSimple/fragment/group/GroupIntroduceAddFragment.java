/*
 * Lets the user write an introduction text and attach up to three images, then hands both back to
 * the previous fragment in a Bundle tagged "from"="introduce". Images come either from the camera,
 * written to a FileProvider-backed file, or from a multi-image picker. Each one is loaded,
 * compressed, Base64- and URL-encoded, and uploaded as request 358 together with groupId. On
 * success, the server's relative path is appended to imagePaths and drawn into the next of three
 * slots, whose delete button is then shown. updateTitle restores the text and images from the
 * fragment arguments, and the delete handlers keep the slots in step with imagePaths by index.
 */
package com.quasanor.VRSportSimple.fragment.group;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.quasanor.VRSportSimple.R;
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

import me.nereo.multi_image_selector.MultiImageSelector;

public class GroupIntroduceAddFragment extends BaseFragment implements View.OnClickListener {

    private EditText introduceEdit;
    private TextView imageCountText;
    private ImageView firstImage, secondImage, thirdImage;
    /**
     * Each delete button pairs with one image view and one imagePaths index: deleteButton1 with
     * firstImage and index 0, deleteButton2 with secondImage and index 1, deleteButton3 with
     * thirdImage and index 2.
     */
    private ConstraintLayout deleteButton1, deleteButton2, deleteButton3;

    private String groupId;

    /**
     * Holds the relative paths returned by the upload request, not local files, in slot order. The
     * add button refuses once it holds three. The initial capacity only sizes the backing array.
     */
    private ArrayList<String> imagePaths = new ArrayList<>(3);

    /**
     * Shared by the progress dialog and the pick dialog, so it always refers to whichever was
     * shown last; the 358 callbacks dismiss it.
     */
    private Dialog dialog;

    /**
     * The two activity request codes tell camera and album results apart in onActivityResult;
     * permissionRequestCode is matched in onRequestPermissionsResult.
     */
    private final int takePhotoRequestCode = 0;
    private final int albumRequestCode = 1;
    private final int permissionRequestCode = 300;
    private final String logTag = "GroupIntroduceAdd";

    /**
     * Set by takePhoto before the camera starts, because the camera result carries no path;
     * onActivityResult reads the photo back from here.
     */
    private String photoPath; //图片的路径
    /**
     * True from takePhoto until the captured file is deleted after its upload is queued; choosing
     * the album resets it to false.
     */
    private boolean isCameraPhoto; //是否是拍照得到的照片

    @Override
    protected void initViews() {

        // Leaves without saving: the Bundle carries a null image list and no "introduce" text,
        // exactly as the back key does in onKeyDown.
        setLeftIcon(R.drawable.title_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("from", "introduce");
                bundle.putStringArrayList("imgPathList", null);
                activity.showPreviousFragment(bundle);
            }
        });


        setRightText(getString(R.string.complete), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The check uses String.length, so it counts UTF-16 units: a 9-character text
                // shows the toast and stays on this screen, while 10 characters pass.
                if(introduceEdit.getText().toString().length() < 10) {
                    showToast(getString(R.string.content_empty));
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putString("from", "introduce");
                    bundle.putString("introduce", introduceEdit.getText().toString());
                    // Passes the live imagePaths list itself as the result.
                    bundle.putStringArrayList("imgPathList", imagePaths);
                    activity.showPreviousFragment(bundle);
                }
            }
        });

        LinearLayout addImageButton = findViewById2(R.id.ll_add_img);
        addImageButton.setOnClickListener(this);

        introduceEdit = findViewById2(R.id.et_introduce);
        imageCountText = findViewById2(R.id.tv_add_image);

        firstImage = findViewById2(R.id.image_view1);
        secondImage = findViewById2(R.id.image_view2);
        thirdImage = findViewById2(R.id.image_view3);

        deleteButton1 = findViewById2(R.id.cl_delete1);
        deleteButton2 = findViewById2(R.id.cl_delete2);
        deleteButton3 = findViewById2(R.id.cl_delete3);

        deleteButton1.setOnClickListener(this);
        deleteButton2.setOnClickListener(this);
        deleteButton3.setOnClickListener(this);


        //根据屏幕宽度设置删除按钮的边距
        int imageWidth = (int)(screenWidth * 0.17);
        // imageWidth is 17% of screenWidth, truncated by the int cast (1080 px gives 183). It is
        // used as both the start and the bottom margin of every delete button.
        ConstraintLayout.LayoutParams layoutParams1 = (ConstraintLayout.LayoutParams) deleteButton1.getLayoutParams();
        layoutParams1.setMarginStart(imageWidth);
        layoutParams1.bottomMargin = imageWidth;
        // Setting the modified params back is what makes the new margins take effect in layout.
        deleteButton1.setLayoutParams(layoutParams1);

        ConstraintLayout.LayoutParams layoutParams2 = (ConstraintLayout.LayoutParams) deleteButton2.getLayoutParams();
        layoutParams2.setMarginStart(imageWidth);
        layoutParams2.bottomMargin = imageWidth;
        deleteButton2.setLayoutParams(layoutParams2);

        ConstraintLayout.LayoutParams layoutParams3 = (ConstraintLayout.LayoutParams) deleteButton3.getLayoutParams();
        layoutParams3.setMarginStart(imageWidth);
        layoutParams3.bottomMargin = imageWidth;
        deleteButton3.setLayoutParams(layoutParams3);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_group_party_introduce_add;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key is consumed, returning true so it goes no further; every other key
        // returns false for default handling.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            Bundle bundle = new Bundle();
            bundle.putString("from", "introduce");
            bundle.putStringArrayList("imgPathList", null);
            activity.showPreviousFragment(bundle);
            return true;
        }
        return false;
    }

    @Override
    public void onSuccess(Message msg) {
        switch (msg.what) {
            // 358 is the upload request sent from onActivityResult, once per image.
            case 358:
                ApiResponse result = (ApiResponse)msg.obj;
                dialog.dismiss();
                // Only the relative path from the response is stored; the full address, made by
                // adding a fixed prefix, is used just for loading the picture.
                String path = "http://www.sportsapp.example/vrbicycle" + (String) result.getMessage();
                imagePaths.add((String) result.getMessage());
                imageCountText.setText(getString(R.string.add_image_with_number, imagePaths.size()));
                // The slot is picked from the list size after the add: the first image goes to
                // slot 1 (size 1), the second to slot 2, the third to slot 3.
                switch (imagePaths.size()) {
                    case 1:
                        activity.loadImage(path, firstImage);
                        deleteButton1.setVisibility(View.VISIBLE);
                        break;

                    case 2:
                        activity.loadImage(path, secondImage);
                        deleteButton2.setVisibility(View.VISIBLE);
                        break;

                    case 3:
                        activity.loadImage(path, thirdImage);
                        deleteButton3.setVisibility(View.VISIBLE);
                        break;
                }
                break;
        }
    }

    @Override
    public void onFailure(Message msg) {
        switch (msg.what) {
            case 358:
                // A failed upload only closes the dialog; imagePaths and the slots stay as they
                // were.
                dialog.dismiss();
                break;
        }
    }

    @Override
    public String getTitle() {
        return getString(R.string.party_introduce);
    }

    @Override
    protected int getBackgroundColor() {
        return 0xFFFAFAFA;
    }

    @Override
    public void updateTitle() {
        Bundle bundle = getFragmentArguments();
        groupId = getFragmentArguments().getString("groupId");
        // An image list in the arguments restores the saved images, while a null or empty one
        // resets every slot.
        ArrayList<String> imgPathList = bundle.getStringArrayList("imgPathList");
        if(imgPathList != null && imgPathList.size() > 0) { //有图片
            // The field now refers to the list taken from the arguments instead of its previous
            // one.
            imagePaths = imgPathList;
            // The cases fall through with no break: size 3 fills slots 3, 2 and 1, and size 2
            // fills slots 2 and 1.
            switch (imgPathList.size()) {
                case 3:
                    deleteButton3.setVisibility(View.VISIBLE);
                    activity.loadImage("http://www.sportsapp.example/vrbicycle" + imgPathList.get(2), thirdImage);
                case 2:
                    deleteButton2.setVisibility(View.VISIBLE);
                    activity.loadImage("http://www.sportsapp.example/vrbicycle" + imgPathList.get(1), secondImage);
                case 1:
                    deleteButton1.setVisibility(View.VISIBLE);
                    activity.loadImage("http://www.sportsapp.example/vrbicycle" + imgPathList.get(0), firstImage);
                    break;
            }
        } else { //没有图片
            imagePaths.clear();
            firstImage.setImageDrawable(null);
            secondImage.setImageDrawable(null);
            thirdImage.setImageDrawable(null);
            deleteButton1.setVisibility(View.GONE);
            deleteButton2.setVisibility(View.GONE);
            deleteButton3.setVisibility(View.GONE);
        }

        // A missing "introduce" key leaves the box empty.
        introduceEdit.setText(bundle.getString("introduce", ""));
        imageCountText.setText(getString(R.string.add_image_with_number, imagePaths.size()));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == albumRequestCode && resultCode == Activity.RESULT_OK) {
            if(data == null) {
                showToast(getString(R.string.get_photo_fail));
                return;
            }
            // This local list shadows the field: it holds the local file paths chosen in the
            // picker, not uploaded paths.
            List<String> imagePaths = data.getStringArrayListExtra("select_result");
            if(imagePaths != null && imagePaths.size() > 0) {
                showProgressDialog(getString(R.string.uploading_picture));
                // Each chosen file becomes its own 358 request, so onSuccess runs once per image
                // and fills the slots in the order the responses arrive.
                for(String  imagePath : imagePaths) { //获取所有的图片
                    Bitmap bitmap = BitmapUtil.loadBitmap(activity, imagePath);
                    // Album images are compressed with 80 here, while camera photos use 100.
                    bitmap = BitmapUtil.compressBitmap(bitmap, 80);
                    String img = "";
                    try {
                        // Base64 text can contain '+', '/' and '=', so it is URL-encoded before
                        // being sent.
                        img = URLEncoder.encode(BitmapUtil.bitmapToBase64(bitmap), "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    // Request content order is the encoded image first, then groupId.
                    List<Object> content = new ArrayList<>();
                    content.add(img);
                    content.add(groupId);
                    requestRefresh(358, content);
                }
            }
        } else if(requestCode == takePhotoRequestCode && resultCode == Activity.RESULT_OK) {
            String imagePath = this.photoPath;
            // The camera writes into photoPath; if that file is missing or zero bytes long,
            // nothing is uploaded and the user is told.
            if(!new File(imagePath).exists() || new File(imagePath).length() == 0) {
                showToast(getString(R.string.cannot_get_photo));
                Log.w(logTag, "The file is not exists!");
                return;
            }
            showProgressDialog(getString(R.string.uploading_picture));
            Bitmap bitmap = BitmapUtil.loadBitmap(activity, imagePath);
            bitmap = BitmapUtil.compressBitmap(bitmap, 100);
            String img = "";
            try {
                img = URLEncoder.encode(BitmapUtil.bitmapToBase64(bitmap), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            List<Object> content = new ArrayList<>();
            content.add(img);
            content.add(groupId);
            requestRefresh(358, content);
            // By this point the image is already encoded into img, so the local capture is deleted
            // and the flag cleared.
            if(isCameraPhoto && this.photoPath != null) {
                Log.i(logTag, "Now will be delete file by uri");
                FileUtil.deleteFile(new File(this.photoPath));
                isCameraPhoto = false;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_add_img: //点击添加图片
                // Three images is the limit, so a tap on add does nothing at three.
                if(imagePaths.size() == 3) {
                    return;
                }
                showPickDialog();
                break;

            case R.id.cl_delete1:
                if(imagePaths.size() < 1) {
                    return;
                }
                // Removing index 0 shifts the remaining paths left, so the slots are redrawn. For
                // example, [a,b,c] becomes [b,c]: the size-2 case clears slot 3, loads c into slot
                // 2 and b into slot 1.
                imagePaths.remove(0);
                switch (imagePaths.size()) {
                    case 0:
                        firstImage.setImageDrawable(null);
                        deleteButton1.setVisibility(View.GONE);
                        break;

                    case 1:
                        secondImage.setImageDrawable(null);
                        deleteButton2.setVisibility(View.GONE);
                        activity.loadImage("http://www.sportsapp.example/vrbicycle" + imagePaths.get(0), firstImage);
                        break;

                    case 2:
                        thirdImage.setImageDrawable(null);
                        deleteButton3.setVisibility(View.GONE);
                        activity.loadImage("http://www.sportsapp.example/vrbicycle" + imagePaths.get(1), secondImage);
                        activity.loadImage("http://www.sportsapp.example/vrbicycle" + imagePaths.get(0), firstImage);
                        break;
                }
                imageCountText.setText(getString(R.string.add_image_with_number, imagePaths.size()));
                break;

            case R.id.cl_delete2:
                if(imagePaths.size() < 2) {
                    return;
                }
                // For [a,b,c] the result is [a,c]: slot 3 is cleared and c moves into slot 2. For
                // [a,b] the result is [a], so only slot 2 is cleared.
                imagePaths.remove(1);
                if(imagePaths.size() == 1) { //又只剩下一张
                    secondImage.setImageDrawable(null);
                    deleteButton2.setVisibility(View.GONE);
                } else { //还是两张
                    thirdImage.setImageDrawable(null);
                    deleteButton3.setVisibility(View.GONE);
                    activity.loadImage("http://www.sportsapp.example/vrbicycle" + imagePaths.get(1), secondImage);
                }
                imageCountText.setText(getString(R.string.add_image_with_number, imagePaths.size()));
                break;

            case R.id.cl_delete3:
                if(imagePaths.size() < 3) {
                    return;
                }
                // The last slot has nothing after it, so it is cleared without shifting any other
                // image.
                imagePaths.remove(2);
                thirdImage.setImageDrawable(null);
                deleteButton3.setVisibility(View.GONE);
                imageCountText.setText(getString(R.string.add_image_with_number, imagePaths.size()));

                break;


        }
    }

    /**
     * Shows an upload progress dialog that an outside touch cannot close; it is kept in dialog so
     * the 358 callbacks can dismiss it.
     */
    private void showProgressDialog(String text) {
        View dialogLayout = getLayoutInflater().inflate(R.layout.dialog_progress, new LinearLayout(activity));
        TextView tvText = dialogLayout.findViewById(R.id.tv_content);
        tvText.setText(text);

        dialog = new Dialog(activity, R.style.DialogStyle);
        dialog.setContentView(dialogLayout);
        if (dialog.getWindow() != null) {
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.gravity = Gravity.CENTER;
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // Applies the edited gravity and size to the dialog's window.
        dialog.onWindowAttributesChanged(params);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Offers camera or album in a full-width dialog at the bottom of the screen. Any of its three
     * buttons first dismisses it, and cancel does nothing more.
     */
    private void showPickDialog() {
        View viewContent = getLayoutInflater().inflate(R.layout.dialog_group_two_choose_one, new LinearLayout(activity));
        TextView tvCancel = viewContent.findViewById(R.id.tv_cancel);
        TextView tvOne = viewContent.findViewById(R.id.tv_one);
        TextView tvTwo = viewContent.findViewById(R.id.tv_two);

        tvOne.setText(getString(R.string.take_photo));
        tvTwo.setText(getString(R.string.choose_form_photo_album));

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                switch (v.getId()) {
                    case R.id.tv_one:
                        // The camera runs only with the permission. If a rationale should be
                        // shown, a log entry is written and the permission is requested again.
                        // Otherwise the permission is requested. onRequestPermissionsResult starts
                        // the camera.
                        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                                == PackageManager.PERMISSION_GRANTED) { //得到权限，拍照
                            takePhoto();
                        } else if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)) {
                            Log.i(logTag, "This need some explain");
                            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, permissionRequestCode);
                        } else {
                            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, permissionRequestCode);
                        }
                        break;

                    case R.id.tv_two:
                        isCameraPhoto = false;
                        // The picker allows only the free slots: with one image already present,
                        // up to two more can be chosen. Its result returns to this fragment under
                        // albumRequestCode.
                        MultiImageSelector.create(activity)
                                .showCamera(false)
                                .count(3 - imagePaths.size())
                                .start(GroupIntroduceAddFragment.this, albumRequestCode);
                        break;
                }
            }
        };
        tvCancel.setOnClickListener(listener);
        tvOne.setOnClickListener(listener);
        tvTwo.setOnClickListener(listener);

        dialog = new Dialog(activity, R.style.DialogStyle);
        dialog.setContentView(viewContent);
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

    //拍照
    private void takePhoto() {
        // Builds a file name from the current time to the second, stores the path in photoPath and
        // has the camera write there. The file is reached through a content URI whose authority
        // names the app's FileProvider.
        isCameraPhoto = true;
        String fileName = DateUtil.formatCurrentTime("yyyyMMddHHmmss") + ".jpg";
        photoPath = FileUtil.getPhotoDirPath(activity) + fileName;
        Uri uri = FileProvider.getUriForFile(activity, "com.quasanor.VRSportSimple.fileProvider", new File(photoPath));
        Log.i(logTag, "The take photo path is " + photoPath);
        Log.i(logTag, "The take photo uri is " + uri.toString());
        Intent imageCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        imageCapture.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        imageCapture.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        startActivityForResult(imageCapture, takePhotoRequestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first grant result is checked, since only CAMERA is requested under this code;
        // a denial does nothing.
        if (requestCode == permissionRequestCode
                && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) { //权限申请成功
            takePhoto();
        }
    }
}
