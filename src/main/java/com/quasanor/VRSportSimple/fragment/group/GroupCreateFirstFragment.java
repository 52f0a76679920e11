/*
 * Collects the name, introduction and logo for a new group as the first creation step. Tapping the
 * logo opens a chooser. Taking a photo (once the camera permission is granted) or picking one from
 * the gallery leads to a square crop, and the cropped bitmap is Base64-encoded, URL-encoded and
 * uploaded under code 6. The upload reply supplies the server logo path, stored in logoPath and
 * shown in the image view. The next-step button checks all three fields and passes them to
 * GroupCreateLastFragment; the chooser and the upload progress share one dialog field, each
 * replacing the other.
 */
package com.quasanor.VRSportSimple.fragment.group;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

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

public class GroupCreateFirstFragment extends BaseFragment implements View.OnClickListener{

    private ImageView logoImage;
    private EditText nameInput;
    private EditText introduceInput;

    private Dialog dialog;

    /**
     * Server path of the uploaded logo from the code 6 reply. It stays null until an upload
     * succeeds and is reset each time the screen is shown.
     */
    private String logoPath;
    private String photoPath;
    /**
     * True while photoPath names a camera capture file that must be deleted once the crop result
     * arrives.
     */
    private boolean photoPending;
    private Uri photoUri;

    /**
     * Request codes for camera capture, gallery pick and the permission prompt. The crop step uses
     * the literal 2 in onActivityResult.
     */
    private final int cameraRequestCode = 0;
    private final int pickRequestCode = 1;
    private final int permissionRequestCode = 300;

    private final String logTag = "GroupCreate1Fragment";

    @Override
    protected void initViews() {
        setLeftIcon(R.drawable.title_back, null);
        setRightText(getString(R.string.next_step), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in the order name, introduction, logo, and only the first empty one
                // is reported. Whitespace-only text passes, since only emptiness is tested.
                if (TextUtils.isEmpty(nameInput.getText().toString())) {
                    showToast(getString(R.string.group_name_can_not_be_empty));
                    return;
                }
                if (TextUtils.isEmpty(introduceInput.getText().toString())) {
                    showToast(getString(R.string.group_introduce_can_not_be_empty));
                    return;
                }
                if (TextUtils.isEmpty(logoPath)) {
                    showToast(getString(R.string.group_logo_can_not_be_empty));
                    return;
                }
                // The next step receives the typed texts and the server logo path, not the local
                // image.
                Bundle bundle = new Bundle();
                bundle.putString("from", "first");
                bundle.putString("groupName", nameInput.getText().toString());
                bundle.putString("groupIntroduce", introduceInput.getText().toString());
                bundle.putString("groupLogoPath", logoPath);
                activity.openFragment(GroupCreateLastFragment.class, bundle);
            }
        });
        getTitleView().getRightTextView().setTextColor(getColor(R.color.theme_color));
        logoImage = (ImageView) findViewById2(R.id.img_add_logo);
        nameInput = (EditText) findViewById2(R.id.et_group_name);
        introduceInput = (EditText) findViewById2(R.id.et_group_introduce);

        logoImage.setOnClickListener(this);
    }

    @Override
    public void onSuccess(Message message) {
        switch (message.what) {
            case 6:
                ApiResponse response = (ApiResponse) message.obj;
                // The progress dialog shown before the upload is closed both here and in
                // onFailure.
                dialog.dismiss();
                logoPath = (String) response.getMessage();
                activity.loadImage("http://www.sportapp.example/vrbicycle" + logoPath, logoImage);
                break;
        }
    }

    @Override
    public void updateTitle() {
        // Each time the screen is shown, the form is cleared and the add-logo placeholder
        // restored, so a logo from an earlier visit cannot be submitted.
        logoPath = null;
        nameInput.setText("");
        introduceInput.setText("");
        logoImage.setImageResource(R.drawable.group_create_first_btn_add_logo);
    }

    @Override
    protected void onFailure(Message message) {
        switch (message.what) {
            case 6:
                dialog.dismiss();
                break;
        }
    }

    @Override
    public String getTitle() {
        return getString(R.string.create_group_one);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_group_create_first;
    }

    @Override
    protected int getBackgroundResId() {
        return R.color.white;
    }

    /**
     * Builds a centered, content-sized dialog that stays open on outside touches. It is stored in
     * dialog so the code 6 handlers can dismiss it.
     */
    private void showProgressDialog(String content) {
        View view = getLayoutInflater().inflate(R.layout.dialog_progress, new LinearLayout(activity));
        final TextView contentView = (TextView) view.findViewById(R.id.tv_content);
        contentView.setText(content);

        dialog = new Dialog(activity, R.style.DialogStyle);
        dialog.setContentView(view);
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

    private void showChooseDialog() {
        View view = getLayoutInflater().inflate(R.layout.dialog_two_choose_one, new LinearLayout(activity));
        final TextView titleView = (TextView) view.findViewById(R.id.tv_title);
        final TextView oneView = (TextView) view.findViewById(R.id.tv_one);
        final TextView twoView = (TextView)view.findViewById(R.id.tv_two);

        titleView.setText(getString(R.string.choose_obtain_mode));
        oneView.setText(getString(R.string.take_photo));
        twoView.setText(getString(R.string.choose_form_photo_album));

        oneView.setOnClickListener(this);
        twoView.setOnClickListener(this);

        DisplayMetrics metric = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metric);

        dialog = new Dialog(activity, R.style.DialogStyle);
        dialog.setContentView(view);
        if (dialog.getWindow() != null) {
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.gravity = Gravity.CENTER;
        // The chooser is four-fifths of the screen width; for example, a 1080 px wide screen gives
        // 864 px.
        params.width = (metric.widthPixels * 8 / 10);
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;

        dialog.onWindowAttributesChanged(params);
        // Unlike the progress dialog, the chooser may be dismissed by touching outside it.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    private void takePhoto() {
        photoPending = true;
        // The file name is the current time to the second under the app directory, and
        // photoPending marks the file for deletion after cropping.
        photoPath = FileUtil.getAppDirPath(activity) + DateUtil.formatCurrentTime("yyyyMMddHHmmss") + ".jpg";
        // The camera app writes to this content URI from the app's file provider rather than to a
        // raw file path.
        photoUri = FileProvider.getUriForFile(activity, "com.quasanor.VRSportSimple.fileProvider", new File(photoPath));

        Log.i(logTag, "The take photo path is " + photoPath);
        Log.i(logTag, "The take photo uri is " + photoUri.toString());

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        startActivityForResult(intent, cameraRequestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == cameraRequestCode || requestCode == pickRequestCode) {
            Uri uri;
            if (requestCode == cameraRequestCode) {
                uri = photoUri;
                // Whether a capture happened is judged by the file's existence, not by resultCode,
                // so a capture that wrote nothing shows the cannot-get-photo toast.
                if (!new File(photoPath).exists()) {
                    showToast(getString(R.string.cannot_get_photo));
                    return;
                }
            } else {
                if (data == null) {
                    showToast(getString(R.string.get_photo_fail));
                    return;
                }
                // The picked image's URI goes to the crop step as is, and the log line records it
                // even when it is null.
                uri = data.getData();
                Log.i(logTag, "The uri from pick is " + (uri == null ? "null" : uri.toString()));
            }
            // Both sources go through the system crop action, fixed to a 1:1 aspect and 220 by 220
            // output. The cropped bitmap comes back in the result extras under "data" rather than
            // as a file.
            Intent intent = new Intent("com.android.camera.action.CROP");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(uri, "image/*");
            intent.putExtra("crop", "true");
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("outputX", 220);
            intent.putExtra("outputY", 220);
            intent.putExtra("return-data", true);
            startActivityForResult(intent, 2);
        } else if (requestCode == 2) {
            if (data == null) {
                Log.w(logTag, "Data is null when crop image");
            } else {
                Bundle b = data.getExtras();
                // Missing extras or a missing bitmap end the step quietly, with no upload and no
                // toast.
                Bitmap bitmap = b == null ? null : (Bitmap) b.getParcelable("data");
                if (bitmap != null) {
                    showProgressDialog(getString(R.string.uploading_picture));
                    String encodePath = "";
                    try {
                        // The bitmap is Base64-encoded and then URL-encoded so it can travel as a
                        // single request parameter.
                        encodePath = URLEncoder.encode(BitmapUtil.bitmapToBase64(bitmap), "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    List<Object> list = new ArrayList<>(1);
                    list.add(encodePath);
                    requestRefresh(6, list);
                }
            }
            // The temporary camera file is deleted after every crop result, whether or not a
            // bitmap came back, and the flag is then cleared.
            if (photoPending && photoPath != null) {
                FileUtil.deleteFile(new File(photoPath));
                photoPending = false;
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.img_add_logo:
                showChooseDialog();
                break;
            case R.id.tv_one:
                dialog.dismiss();
                // Without the camera permission, a prompt is shown and the capture starts later
                // from onRequestPermissionsResult.
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                        == PackageManager.PERMISSION_GRANTED) {
                    takePhoto();
                } else {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)) {
                        Log.i(logTag, "This need some explain");
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, permissionRequestCode);
                    } else {
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA},
                                permissionRequestCode);
                    }
                }
                break;
            case R.id.tv_two:
                dialog.dismiss();
                // A gallery pick creates no capture file, so nothing is marked for deletion.
                photoPending = false;
                Intent getIntent = new Intent(Intent.ACTION_PICK);
                getIntent.setType("image/*");
                // The action is replaced by GET_CONTENT, so the system content chooser opens,
                // filtered to images.
                getIntent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(getIntent, pickRequestCode);
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only a grant of the first requested permission, the camera, starts the capture; a denial
        // or an empty result does nothing.
        if (requestCode == permissionRequestCode &&
                grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            takePhoto();
        }
    }
}
