/*
 * Lets the user view and edit a profile (avatar, nickname, sex, birthday, weight, height and
 * signature) and submit it in one request. updateTitle copies the saved values from
 * SharedPreferences into string fields. Each edit dialog changes one of those fields and its
 * label, and nothing is sent until the title bar's complete action packs the fields into a
 * positional list for request 21; on success the server's returned user data is written back to
 * the same preference keys. The avatar goes through camera or album, a square crop, Base64 and URL
 * encoding, and request 6, whose reply becomes the new head path. One dialog field holds whichever
 * dialog was created last, so every dismiss call acts on that one.
 */
package com.quasanor.VRSportSimple.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.quasanor.VRSportSimple.R;
import com.quasanor.VRSportSimple.application.BaseApplication;
import com.quasanor.VRSportSimple.http.ApiResponse;
import com.quasanor.VRSportSimple.httpbean.UserInfo;
import com.quasanor.VRSportSimple.util.BitmapUtil;
import com.quasanor.VRSportSimple.util.DateUtil;
import com.quasanor.VRSportSimple.util.FileUtil;
import com.solrolin.framework.BaseFragment;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Serves as its own click listener for the avatar, the revise label, each profile row and the two
 * buttons of the photo-choice dialog, dispatching on view id in onClick.
 */
public class PersonInfoFragment extends BaseFragment implements View.OnClickListener {
    private ImageView headView;
    /**
     * Labels that mirror the editable string fields below; each dialog's confirm updates both the
     * field and its label.
     */
    private TextView nicknameView, sexView, birthdayView, weightView, heightView, signatureView;

    /**
     * Opened in initViews, so updateTitle, which reads it, must run after initViews; the keys read
     * there match those written in onSuccess.
     */
    private SharedPreferences prefs;
    /**
     * Holds only the most recently created dialog; every show method overwrites it, and the
     * callbacks dismiss whatever it points to at that moment, for example the progress dialog
     * during an upload.
     */
    private Dialog dialog;

    /**
     * Working copy of the profile that the complete action sends; sex uses "1" for male and "2"
     * for female, and any other value is displayed as male.
     */
    private String sex, nickname, signature, birthday;
    /**
     * weight and height are one-decimal strings such as "65.0"; headUrl is a relative path
     * appended to a fixed server base when the image is loaded.
     */
    private String headUrl, weight, height;

    /**
     * Set while the profile save is in flight so repeated taps on complete are ignored; cleared in
     * both the success and failure handlers for request 21.
     */
    private boolean uploading;
    /**
     * Content URI from FileProvider handed to the camera; photoPath is the matching file path used
     * to check for and delete the capture.
     */
    private Uri photoUri;
    private String photoPath;
    /**
     * Set when a capture starts; cleared after the crop handler deletes the temporary file, or
     * when the album is chosen, so that file is removed only for captures.
     */
    private boolean takingPhoto;
    
    /** 从相机拍摄 */
    private final int TAKE_PHOTO = 0;

    /** 从相册获取 */
    private final int CHOOSE_PHOTO = 1;
    
    /**
     * Selects which value showNumberPickerDialog edits; it decides the title, unit, picker range,
     * defaults and which field the confirm writes.
     */
    private enum DialogType {
        WEIGHT, HEIGHT
    }
    
    @Override
    public String getTitle() {
        return getString(R.string.personal_info);
    }
    
    @Override
    protected int getLayoutId() {
        return R.layout.fragment_person_info;
    }
    
    @Override
    public int getBackgroundColor() {
        return getColor(R.color.white);
    }
    
    @Override
    protected void initViews() {
        setLeftIcon(R.drawable.title_back, null);
        // The complete button is the only place edits are sent; the dialogs change local fields
        // alone.
        setRightText(getString(R.string.complete), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guards against a double submit; the flag is raised right after the progress
                // dialog appears.
                if (uploading) return;
                showProgressDialog(getString(R.string.uploading_data));
                uploading = true;
                // The user id comes from the application object rather than from the preferences.
                String user_id = ((BaseApplication) activity.getApplication()).getCurrentUserId();
                // Thirteen entries in a fixed positional order: nickname, two blanks, headUrl,
                // user id, weight, height, sex, a blank, signature, birthday, the constant "1" and
                // a final blank. Blank strings fill slots this screen does not edit, so positions
                // must not shift.
                List<Object> list = new ArrayList<Object>(13);
                list.add(nickname);
                list.add("");
                list.add("");
                list.add(headUrl);
                list.add(user_id);
                list.add(weight);
                list.add(height);
                list.add(sex);
                list.add("");
                list.add(signature);
                list.add(birthday);
                list.add("1");
                list.add("");
                // The reply arrives in onSuccess or onFailure with msg.what equal to 21.
                requestRefresh(21, list);
            }
        });

        // A private preferences file named after the package.
        prefs = activity.getSharedPreferences(activity.getPackageName(), Activity.MODE_PRIVATE);
    
        headView = (ImageView) findViewById2(R.id.img_head);
        nicknameView = (TextView) findViewById2(R.id.tv_nickname);
        sexView = (TextView) findViewById2(R.id.tv_sex);
        birthdayView = (TextView) findViewById2(R.id.tv_birthday);
        heightView = (TextView) findViewById2(R.id.tv_height);
        weightView = (TextView) findViewById2(R.id.tv_weight);
        signatureView = (TextView) findViewById2(R.id.tv_autograph);
    
        // Both the avatar image and this revise label open the photo-choice dialog.
        TextView reviseView = (TextView) findViewById2(R.id.tv_revise_head);

        RelativeLayout nicknameLayout = (RelativeLayout) findViewById2(R.id.ly_nickname);
        RelativeLayout sexLayout = (RelativeLayout) findViewById2(R.id.ly_sex);
        RelativeLayout birthdayLayout = (RelativeLayout) findViewById2(R.id.ly_birthday);
        RelativeLayout heightLayout = (RelativeLayout) findViewById2(R.id.ly_height);
        RelativeLayout weightLayout = (RelativeLayout) findViewById2(R.id.ly_weight);
        LinearLayout signatureLayout = (LinearLayout) findViewById2(R.id.ly_autograph);
        
        headView.setOnClickListener(this);
        reviseView.setOnClickListener(this);
        nicknameLayout.setOnClickListener(this);
        sexLayout.setOnClickListener(this);
        birthdayLayout.setOnClickListener(this);
        heightLayout.setOnClickListener(this);
        weightLayout.setOnClickListener(this);
        signatureLayout.setOnClickListener(this);
    }
    
    @Override
    public void updateTitle() {
        // Reloads every working field from preferences, so any edits not yet submitted are
        // replaced by the stored values whenever this runs.
        headUrl = prefs.getString("headUrl", "");
        nickname = prefs.getString("nickname", "");
        birthday = prefs.getString("birthday", "");
        // Weight and height are stored as floats and become one-decimal strings with half-up
        // rounding; 65f gives "65.0", and a missing value gives "0.0", which the picker later
        // treats as unset.
        weight = new BigDecimal(prefs.getFloat("weightFloat", 0)).setScale(1, BigDecimal.ROUND_HALF_UP).toString();
        height = new BigDecimal(prefs.getFloat("heightFloat", 0)).setScale(1, BigDecimal.ROUND_HALF_UP).toString();
        sex = prefs.getString("sex", "");
        signature = prefs.getString("signature", "");
        nicknameView.setText(nickname);
        activity.loadImage("http://www.sport-server.example/vrbicycle" + headUrl, headView);
        // An unknown or empty sex falls to the default branch and is shown as male, while the
        // field itself keeps its value.
        switch (sex) {
            case "1":
                sexView.setText(getString(R.string.male));
                break;
            case "2":
                sexView.setText(getString(R.string.female));
                break;
            default:
                sexView.setText(getString(R.string.male));
                break;
        }
        // An empty birthday leaves whatever text the layout already shows.
        if( !birthday.equals("")) {
            birthdayView.setText(birthday);
        }
        weightView.setText(weight);
        heightView.setText(height);
        signatureView.setText(signature);
    }
    
    @Override
    public void onSuccess(Message msg) {
        // Dispatches on msg.what, the id passed to requestRefresh: 6 is the avatar upload and 21
        // the profile save.
        switch (msg.what) {
            case 6:
                ApiResponse response = (ApiResponse) msg.obj;
                if (response != null) {
                    // The reply message is the new relative avatar path; it is kept in headUrl so
                    // the next save sends it, and the image is reloaded from it.
                    headUrl = (String) response.getMessage();
                    activity.loadImage(("http://www.sport-server.example/vrbicycle" + (String) response.getMessage()), headView);
                }
                // Here dialog is the progress dialog created in onActivityResult just before
                // request 6.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                break;
            case 21:
                ApiResponse apiResponse = (ApiResponse) msg.obj;
                if (apiResponse != null) {
                    // Stores the server's copy of the profile rather than the local fields, under
                    // the same keys updateTitle reads back.
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putString("nickname", ((UserInfo) apiResponse.getMessage()).getUserNickName());
                    edit.putString("headUrl", ((UserInfo) apiResponse.getMessage()).getUserLogo());
                    edit.putString("sex", ((UserInfo) apiResponse.getMessage()).getUserSex());
                    edit.putString("age", ((UserInfo) apiResponse.getMessage()).getUserAge());
                    edit.putString("birthday", ((UserInfo) apiResponse.getMessage()).getUserBirthDay());
                    // Height and weight go back as floats, matching the getFloat keys in
                    // updateTitle.
                    edit.putFloat("heightFloat", ((UserInfo) apiResponse.getMessage()).getUserHeight());
                    edit.putFloat("weightFloat", ((UserInfo) apiResponse.getMessage()).getUserWeight());
                    edit.apply();
                    showToast(getString(R.string.revise_info_success));
                    // A growth message, when present, is placed in PersonalFragment's static
                    // fields, with a flag marking it pending, before this screen closes.
                    if (apiResponse.getGrowth() != null) {
                        PersonalFragment.hasPendingGrowthMessage = true;
                        PersonalFragment.pendingGrowthMessage = apiResponse.getGrowth();
                    }
                    // Closes the progress dialog, then leaves the screen.
                    dialog.dismiss();
                    activity.goBack();
                }
                // Reset even when the reply is null, so complete can be tapped again.
                uploading = false;
                break;
        }
    }
    
    @Override
    public void onFailure(Message msg) {
        // On failure only the dialog closes; local edits stay in the fields, so another tap on
        // complete sends them again.
        switch (msg.what) {
            case 6:
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                break;
            case 21:
                uploading = false;
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                break;
        }
    }
    
    @Override
    public void onClick(View v) {
        // tv_one and tv_two belong to the photo-choice dialog, which registers this fragment as
        // their listener.
        switch (v.getId()) {
            case R.id.img_head:
            case R.id.tv_revise_head:
                showPhotoChoiceDialog();
                break;
            case R.id.ly_nickname:
                showInputDialog(true);
                break;
            case R.id.ly_sex:
                showSexDialog();
                break;
            case R.id.ly_birthday:
                showBirthdayDialog();
                break;
            case R.id.ly_height:
                showNumberPickerDialog(DialogType.HEIGHT);
                break;
            case R.id.ly_weight:
                showNumberPickerDialog(DialogType.WEIGHT);
                break;
            case R.id.ly_autograph:
                showInputDialog(false);
                break;
            case R.id.tv_one:
                // The choice dialog closes before the camera or the permission prompt appears.
                dialog.dismiss();
                // Camera permission is checked before each capture; if it is granted the capture
                // starts at once, otherwise a request with code 300 follows.
                int hasPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);

                if (hasPermission == PackageManager.PERMISSION_GRANTED) {
                    takePhoto();
                } else {
                    // When a rationale is expected, a log line is written before the permission
                    // is requested again.
                    boolean should = ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA);
                    if (should) {
                        Log.i("PersonInfo", "This need some explain");
                        ActivityCompat.requestPermissions(activity, new String[]{ Manifest.permission.CAMERA }, 300);
                    } else {
                        ActivityCompat.requestPermissions(activity, new String[]{ Manifest.permission.CAMERA }, 300);
                    }
                }
                break;
            case R.id.tv_two:
                dialog.dismiss();
                // Clears the capture flag so the crop result does not delete an earlier capture
                // file.
                takingPhoto = false;
                Intent openAlbumIntent = new Intent(Intent.ACTION_PICK);
                // 如果朋友们要限制上传到服务器的图片类型时可以直接写如："image/jpeg 、 image/png等的类型"
                openAlbumIntent.setType("image/*");
                // setAction replaces ACTION_PICK with ACTION_GET_CONTENT; the image type set above
                // is kept.
                openAlbumIntent.setAction(Intent.ACTION_GET_CONTENT);

                // The chosen content URI comes back in onActivityResult under CHOOSE_PHOTO.
                startActivityForResult(openAlbumIntent, CHOOSE_PHOTO);
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only code 300, the camera request from onClick, is handled; a denial does nothing
        // further.
        if (requestCode == 300) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                takePhoto();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Capture and album results both lead to a square crop, and the crop result then drives
        // the upload; for a capture, success is judged by whether the output file exists.
        if (requestCode == TAKE_PHOTO || requestCode == CHOOSE_PHOTO) {
            Uri uri;
            if (requestCode == TAKE_PHOTO) {
                uri = this.photoUri;
                File file = new File(this.photoPath);
                if (!file.exists()) {
                    showToast(getString(R.string.cannot_get_photo));
                    Log.w("PersonInfo", "The file is not exists!");
                    return;
                }
            } else {
                if (data == null) {
                    showToast(getString(R.string.get_photo_fail));
                    return;
                }
                uri = data.getData();
                Log.i("PersonInfo", "The uri from pick is " + (uri == null ? "null" : uri.toString()));
            }
            // Uses the platform crop action with a 1:1 aspect and a 200 by 200 output; return-data
            // asks for the cropped bitmap in the result extras rather than in a file.
            Intent intent = new Intent("com.android.camera.action.CROP");
            // Lets the crop activity read the FileProvider URI produced by the camera branch.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(uri, "image/*");
            intent.putExtra("crop", "true");
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("outputX", 200);
            intent.putExtra("outputY", 200);
            intent.putExtra("return-data", true);
            // Code 2 marks the crop, handled in the branch below.
            startActivityForResult(intent, 2);
        } else if (requestCode == 2) {
            if (data == null) {
                Log.w("Personal", "Data is null when crop image");
            } else {
                // The progress dialog replaces the field dialog, so the handlers for request 6
                // dismiss it.
                showProgressDialog(getString(R.string.uploading_head_img));
                Bundle extras = data.getExtras();
                if (extras != null) {
                    // The cropped bitmap is under the key "data" because return-data was set.
                    Bitmap photo = extras.getParcelable("data");
                    String photoEncoding = "";
                    try {
                        // The Base64 text is URL-encoded because Base64 can contain +, / and =;
                        // UTF-8 is always supported on the platform, so the catch only satisfies
                        // the checked exception.
                        photoEncoding = URLEncoder.encode(BitmapUtil.bitmapToBase64(photo), "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    List<Object> params = new ArrayList<Object>(1);
                    params.add(photoEncoding);
                    requestRefresh(6, params);
                }
            }
            // Runs after every crop result, including a null one, so the temporary capture file is
            // removed whether or not an upload started.
            if (takingPhoto) { // 删除临时的照片
                if (photoPath != null) {
                    FileUtil.deleteFile(new File(photoPath));
                    takingPhoto = false;
                }
            }
        }
    }
    
    private void showPhotoChoiceDialog() {
        // With a non-null root, inflate attaches the layout to this parent and returns the parent,
        // so the lookups below search its children.
        LinearLayout parent = new LinearLayout(activity);
        View layout = getLayoutInflater().inflate(R.layout.dialog_two_choose_one, parent);
        TextView tv_title = layout.findViewById(R.id.tv_title);
        TextView tv_one = layout.findViewById(R.id.tv_one);
        TextView tv_two = layout.findViewById(R.id.tv_two);
    
        tv_title.setText(getString(R.string.choose_obtain_mode));
        tv_one.setText(getString(R.string.take_photo));
        tv_two.setText(getString(R.string.choose_form_photo_album));
        
        // This fragment handles both choices in onClick, under ids tv_one and tv_two.
        tv_one.setOnClickListener(this);
        tv_two.setOnClickListener(this);
    
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        dialog = new Dialog(activity, R.style.DialogStyle);
        dialog.setContentView(layout);
        if (dialog.getWindow() != null) {
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.gravity = Gravity.CENTER;
        // The width is 80% of the screen; on a display 1080 pixels wide that is 1080 * 8 / 10 =
        // 864 pixels.
        params.width = metrics.widthPixels * 8 / 10;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // Pushes the edited attributes to the window; each dialog builder below repeats this
        // sequence.
        dialog.onWindowAttributesChanged(params);
        dialog.setCanceledOnTouchOutside(true);
    
        dialog.show();
    }

    private void takePhoto() {
        // Set before launching so the crop handler knows to delete the temporary file.
        takingPhoto = true;
        // A 14-digit yyyyMMddHHmmss stamp names the file, so captures taken in different seconds
        // get different paths.
        @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA);
        String time = sdf.format(Calendar.getInstance().getTime());
        this.photoPath = FileUtil.getPhotoDirPath(activity) + time + ".jpg";

        //改变Uri  com.quasanor.VRSportSimple.fileProvider注意和xml中的一致
        this.photoUri = FileProvider.getUriForFile(activity, "com.quasanor.VRSportSimple.fileProvider", new File(photoPath));
        Log.i("PersonInfo", "The take photo path is " + photoPath);
        Log.i("PersonInfo", "The take photo uri is " + photoUri.toString());

        //隐式意图
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // EXTRA_OUTPUT makes the camera write the full image to photoPath instead of returning a
        // thumbnail; onActivityResult checks that this file exists.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        startActivityForResult(intent, TAKE_PHOTO);
    }

    /**
     * Cannot be closed by touching outside; the request handlers dismiss it through the dialog
     * field.
     */
    private void showProgressDialog(String str) {
        LinearLayout parent = new LinearLayout(activity);
        View layout = getLayoutInflater().inflate(R.layout.dialog_progress, parent);
        ((TextView) layout.findViewById(R.id.tv_content)).setText(str);
        
        dialog = new Dialog(activity, R.style.DialogStyle);
        
        dialog.setContentView(layout);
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
    
    private void showNumberPickerDialog(DialogType type) {
        LinearLayout parent = new LinearLayout(activity);
        View layout = getLayoutInflater().inflate(R.layout.dialog_number_picker_two, parent);
    
        TextView tv_title, tv_unit;
        NumberPicker npInt, npDec;

        tv_title = layout.findViewById(R.id.tv_title);
        tv_unit = layout.findViewById(R.id.tv_unit);
        npInt = layout.findViewById(R.id.num_picker_int);
        npDec = layout.findViewById(R.id.num_picker_decimal);
        
        // Keeps the pickers' inner text fields from taking focus, so values are changed by
        // scrolling.
        npInt.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        npDec.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // The decimal picker offers tenths 0 to 9 and starts at 5, so a value with nothing stored
        // shows as x.5 until changed.
        npDec.setMaxValue(9);
        npDec.setMinValue(0);
        npDec.setValue(5);
        
        switch (type) {
            case WEIGHT:
                tv_title.setText(getString(R.string.weight));
                tv_unit.setText(getString(R.string.kg));
                // The weight range is 1 to 150 kg.
                npInt.setMaxValue(150);
                npInt.setMinValue(1);
                // An empty or below-1 value, including the "0.0" produced for a missing
                // preference, falls back to 60 for sex "1" and to 50 otherwise.
                if( TextUtils.isEmpty(weight) || Float.parseFloat(weight) < 1) {
                    if (sex.equals("1")) {
                        npInt.setValue(60);
                    } else {
                        npInt.setValue(50);
                    }
                } else {
                    // Expects one decimal, as produced above or by the confirm handler. For
                    // example, "72.5" sets 72 and 5. Values below the minimum use the default
                    // above; only the no-dot case checks the upper limit.
                    String[] splits = weight.split("\\.");
                    if (splits.length == 2) {
                        npInt.setValue(Integer.parseInt(splits[0]));
                        npDec.setValue(Integer.parseInt(splits[1]));
                    } else {
                        int curWeight = Integer.parseInt(weight);
                        if (curWeight > 0 && curWeight < 151) {
                            npInt.setValue(curWeight);
                        } else {
                            if (sex.equals("1")) {
                                npInt.setValue(60);
                            } else {
                                npInt.setValue(50);
                            }
                        }
                    }
                }
                break;
            case HEIGHT:
                tv_title.setText(getString(R.string.height));
                tv_unit.setText(getString(R.string.cm));
                // The height range is 30 to 250 cm; for example "175.0" splits into 175 and 0,
                // while values under 30 fall back to 170 for sex "1" and to 160 otherwise.
                npInt.setMaxValue(250);
                npInt.setMinValue(30);
                if( TextUtils.isEmpty(height) || Float.parseFloat(height) < 30) {
                    if (sex.equals("1")) {
                        npInt.setValue(170);
                    } else {
                        npInt.setValue(160);
                    }
                } else {
                    String[] splits = height.split("\\.");
                    if (splits.length == 2) {
                        npInt.setValue(Integer.parseInt(splits[0]));
                        npDec.setValue(Integer.parseInt(splits[1]));
                    } else {
                        int curHeight = Integer.parseInt(height);
                        // Whole-number strings are accepted only from 30 to 250, the same as the
                        // picker range.
                        if (curHeight > 29 && curHeight < 251) {
                            npInt.setValue(curHeight);
                        } else {
                            if (sex.equals("1")) {
                                npInt.setValue(170);
                            } else {
                                npInt.setValue(160);
                            }
                        }
                    }
                }
                break;
        }
        
        // Cancel closes without changes, confirm writes the value back before closing, and any
        // other id returns without dismissing.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.tv_cancel:
                        break;
                    case R.id.tv_confirm:
                        switch (type) {
                            case WEIGHT:
                                // Combines the whole and tenth pickers: 72 and 5 give 72 + 5 / 10
                                // = 72.5, stored as "72.5", which the split above reads back as 72
                                // and 5.
                                float weightFloat = npInt.getValue() + (float) npDec.getValue() / 10f;
                                weight = String.valueOf(weightFloat);
                                weightView.setText(weight);
                                break;
                            case HEIGHT:
                                // Same combination for height: 176 and 0 give 176.0, stored as
                                // "176.0".
                                float heightFloat = npInt.getValue() + (float) npDec.getValue() / 10f;
                                height = String.valueOf(heightFloat);
                                heightView.setText(height);
                                break;
                        }
                        break;
                    default:
                        return;
                }
                dialog.dismiss();
            }
        };
        
        TextView tv_cancel = layout.findViewById(R.id.tv_cancel);
        TextView tv_confirm = layout.findViewById(R.id.tv_confirm);
        
        tv_cancel.setOnClickListener(listener);
        tv_confirm.setOnClickListener(listener);
    
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        dialog = new Dialog(activity, R.style.DialogStyle);
        dialog.setContentView(layout);
        if (dialog.getWindow() != null) {
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.gravity = Gravity.CENTER;
        // 94% of the screen width and 36% of its height; on 1080 by 1920 pixels that is 1015 by
        // 691 after truncation.
        params.width = (int) (94 * metrics.widthPixels / 100f);
        params.height = (int) (36 * metrics.heightPixels / 100f);
        dialog.onWindowAttributesChanged(params);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }
    
    
    /**
     * isName switches the same layout between editing the nickname and editing the signature.
     */
    private void showInputDialog(boolean isName) {
        LinearLayout parent = new LinearLayout(activity);
        View layout = getLayoutInflater().inflate(R.layout.dialog_input_one_text, parent);
        TextView title = layout.findViewById(R.id.tv_title);
        final EditText edit = layout.findViewById(R.id.edit_input);
    
        if (isName) {
            title.setText(getString(R.string.please_input_nickname));
            InputFilter[] filters = new InputFilter[1];
            // Nicknames are capped at 10 characters; signatures get no length filter here.
            filters[0] = new InputFilter.LengthFilter(10);
            edit.setFilters(filters);
            if (!TextUtils.isEmpty(nickname)) {
                edit.setText(nickname);
                // Places the cursor at the end of the prefilled text.
                edit.setSelection(edit.length());
            }
        } else {
            title.setText(getString(R.string.please_input_signature));
            if (!TextUtils.isEmpty(signature)) {
                edit.setText(signature);
                edit.setSelection(signature.length());
            }
        }
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.tv_cancel:
                        break;
                    case R.id.tv_confirm:
                        // Empty input shows a prompt toast and keeps the old value; the dismiss
                        // after the switch still closes the dialog.
                        if (edit.getText().toString().equals("")) {
                            if (isName) {
                                showToast(getString(R.string.please_input_nickname));
                            } else {
                                showToast(getString(R.string.please_input_signature));
                            }
                        } else {
                            dialog.dismiss();
                            if (isName) {
                                nicknameView.setText(edit.getText().toString());
                                nickname = edit.getText().toString();
                            } else {
                                signatureView.setText(edit.getText().toString());
                                signature = edit.getText().toString();
                            }
                        }
                        break;
                    default:
                        return;
                }
                dialog.dismiss();
            }
        };
        
        TextView tv_cancel = layout.findViewById(R.id.tv_cancel);
        TextView tv_confirm = layout.findViewById(R.id.tv_confirm);
        
        tv_cancel.setOnClickListener(listener);
        tv_confirm.setOnClickListener(listener);
    
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        dialog = new Dialog(activity, R.style.DialogStyle);
        dialog.setContentView(layout);
        if (dialog.getWindow() != null) {
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.gravity = Gravity.CENTER;
        params.width = (int) (94 * metrics.widthPixels / 100f);
        params.height = (int) (36 * metrics.heightPixels / 100f);
        dialog.onWindowAttributesChanged(params);
    
        dialog.show();
    }
    
    /**
     * Both buttons share one listener: the radio group writes sex as soon as the choice changes,
     * and either button closes the dialog and relabels from the current sex.
     */
    private void showSexDialog() {
        LinearLayout parent = new LinearLayout(activity);
        View layout = getLayoutInflater().inflate(R.layout.dialog_choose_sex, parent);
    
        ((TextView) layout.findViewById(R.id.tv_title)).setText(getString(R.string.choose_sex));
        
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                switch (sex) {
                    case "1":
                        sexView.setText(getString(R.string.male));
                        break;
                    case "2":
                        sexView.setText(getString(R.string.female));
                        break;
                    default:
                        sexView.setText(getString(R.string.male));
                        break;
                }
            }
        };
        
        TextView tv_cancel = layout.findViewById(R.id.tv_cancel);
        TextView tv_confirm = layout.findViewById(R.id.tv_confirm);
        
        tv_cancel.setOnClickListener(listener);
        tv_confirm.setOnClickListener(listener);
        
        RadioGroup radioGroup = layout.findViewById(R.id.radio_group);
        // Preselects the radio for the current sex, male when unset; the change listener is
        // attached afterwards, so this check does not write sex.
        switch (sex) {
            case "1":
                radioGroup.check(R.id.rb_male);
                break;
            case "2":
                radioGroup.check(R.id.rb_female);
                break;
            default:
                radioGroup.check(R.id.rb_male);
                break;
        }
        RadioGroup.OnCheckedChangeListener onCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Radio ids map to "1" for male and "2" for female, the codes used elsewhere in
                // this class.
                if (checkedId == R.id.rb_male) {
                    sex = "1";
                }
                if (checkedId == R.id.rb_female) {
                    sex = "2";
                }
            }
        };
        radioGroup.setOnCheckedChangeListener(onCheckedChangeListener);
        
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        dialog = new Dialog(activity, R.style.DialogStyle);
        dialog.setContentView(layout);
        if (dialog.getWindow() != null) {
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.gravity = Gravity.CENTER;
        params.width = (int) (94 * metrics.widthPixels / 100f);
        params.height = (int) (36 * metrics.heightPixels / 100f);
        dialog.onWindowAttributesChanged(params);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        
    }
    
    private void showBirthdayDialog() {
        LinearLayout parent = new LinearLayout(activity);
        View layout = getLayoutInflater().inflate(R.layout.dialog_date_picker, parent);
    
        ((TextView) layout.findViewById(R.id.tv_title)).setText(getString(R.string.birthday));
    
        final DatePicker datePicker = layout.findViewById(R.id.date_picker);
        // Dates after today cannot be picked.
        datePicker.setMaxDate(System.currentTimeMillis());
        datePicker.setCalendarViewShown(false);
        // The stored birthday is read by fixed positions in a yyyy-MM-dd style value: year from
        // characters 0 to 3, month from 5 to 6 and day from 8 to 9. Empty or shorter values use
        // the fixed default, where month index 5 is the sixth month.
        if( TextUtils.isEmpty(birthday)|| birthday.length()<10) {
            datePicker.updateDate(1990, 5, 15);
        }else {
            // Subtracts 1 from the parsed month because DatePicker months start at 0; for example
            // month text "06" becomes index 5.
            datePicker.updateDate(Integer.parseInt(birthday.substring(0,4)),
                    Integer.parseInt(birthday.substring(5,7))-1,
                    Integer.parseInt(birthday.substring(8,10)));
        }
        
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.tv_cancel:
                        break;
                    case R.id.tv_confirm:
                        int y = datePicker.getYear();
                        // Adds 1 back to get the calendar month before formatting.
                        int m = datePicker.getMonth()+1;
                        int d = datePicker.getDayOfMonth();
                        // The substring parsing above expects DateUtil's output to keep its year,
                        // month and day at those same positions.
                        birthday = DateUtil.formatDate(y, m, d);
                        birthdayView.setText(DateUtil.formatDate(y, m, d));
                        break;
                    default:
                        return;
                }
                dialog.dismiss();
            }
        };
        
        TextView tv_cancel = layout.findViewById(R.id.tv_cancel);
        TextView tv_confirm = layout.findViewById(R.id.tv_confirm);
        
        tv_cancel.setOnClickListener(listener);
        tv_confirm.setOnClickListener(listener);
        
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        dialog = new Dialog(activity, R.style.DialogStyle);
        dialog.setContentView(layout);
        if (dialog.getWindow() != null) {
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.gravity = Gravity.CENTER;
        params.width = (int) (94 * metrics.widthPixels / 100f);
        params.height = (int) (36 * metrics.heightPixels / 100f);
        dialog.onWindowAttributesChanged(params);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }
}
