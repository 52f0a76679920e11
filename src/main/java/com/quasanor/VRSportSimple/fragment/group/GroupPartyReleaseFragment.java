/*
 * Creates a new group activity or edits an existing one, collecting a cropped logo, a name, start
 * and end times, up to three labels, an address and an introduction before sending them in one
 * request. updateTitle chooses the mode from the "from" argument and either fills the form or
 * merges values returned by the address and introduction screens. A logo goes camera or gallery,
 * then a crop request with code 2, then upload request 358; its success stores logoUrl, which
 * release request 367 requires. One dialog field is shared by every dialog, and cameraPhotoPending
 * with photoFilePath carries a camera capture from launchCamera to onActivityResult so the file
 * can be deleted after cropping.
 */
package com.quasanor.VRSportSimple.fragment.group;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.quasanor.VRSportSimple.R;
import com.quasanor.VRSportSimple.application.BaseApplication;
import com.quasanor.VRSportSimple.http.ApiResponse;
import com.quasanor.VRSportSimple.httpbean.group.GroupInfo;
import com.quasanor.VRSportSimple.httpbean.group.GroupParty;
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
 * Implements OnClickListener so that one onClick handles the logo, the time rows, the location and
 * introduction rows and the six label views registered in initViews.
 */
public class GroupPartyReleaseFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Camera capture request code; onActivityResult sends this result and the pickPhotoRequestCode
     * result into the same crop step, which uses the literal request code 2.
     */
    private final int takePhotoRequestCode = 0;
    private final int pickPhotoRequestCode = 1;
    /**
     * Matched in onRequestPermissionsResult, which launches the camera once the CAMERA permission
     * is granted.
     */
    private final int permissionRequestCode = 300;
    private final String logTag = "GroupCreate1Fragment";
    //活动标签
    private List<String> labels = new ArrayList<>(3);
    //活动图片
    private ArrayList<String> imagePaths = new ArrayList<>(3);

    /**
     * Single slot shared by the time picker, progress and photo-choice dialogs; each show method
     * overwrites it, so onSuccess and onFailure dismiss whichever dialog was shown last, which is
     * the progress dialog opened just before each request.
     */
    private Dialog dialog;
    /**
     * Set together with photoFilePath by launchCamera; onActivityResult uses the URI as crop input
     * and the path to check that the capture exists and to delete it afterwards.
     */
    private Uri photoUri;
    private String photoFilePath;
    private ImageView logoView;
    private EditText partyNameInput;
    private TextView startTimeView;
    private TextView endTimeView;
    private TextView locationView;
    private TextView labelsView;
    //娱乐休闲
    private TextView entertainView;
    //体育运动
    private TextView sportView;
    //户外活动
    private TextView outdoorView;
    //爱心公益
    private TextView commonwealView;
    //学习提升
    private TextView studyView;
    //其他活动
    private TextView otherView;

    private BaseApplication application;
    private SharedPreferences preferences;

    //当前是否正在修改发布的活动
    private boolean editingParty;
    /**
     * Start and end times are kept as "yyyy-MM-dd HH:mm:ss" strings, because showDateTimeDialog
     * reads them back by fixed substring offsets; any other format would break that parsing.
     */
    private String startTime;
    private String endTime;
    private String partyAddress;
    /**
     * Server path from upload response 358; an empty value means no logo has been uploaded, and
     * release is refused until one is.
     */
    private String logoUrl;
    private String introduction;
    /**
     * Coordinates come from preferences for a new activity, from groupParty when editing, and are
     * replaced when the address screen returns a location.
     */
    private String longitude;
    private String latitude;
    //创建、编辑群活动
    private GroupInfo groupInfo;
    private GroupParty groupParty;

    /**
     * True only between launchCamera and the crop result, so the temporary capture file is deleted
     * only when the image came from the camera; choosing the gallery clears it.
     */
    private boolean cameraPhotoPending;

    /**
     * Puts the separator between items but not after the last, e.g. ["a","b","c"] with "," gives
     * "a,b,c"; an empty list gives an empty string.
     */
    @NonNull
    private String join(String str, List<String> list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            if (i == list.size() - 1) {
                sb.append(list.get(i));
            } else {
                sb.append(list.get(i));
                sb.append(str);
            }
        }
        return sb.toString();
    }

    /**
     * The label's displayed text is its key: a tap removes it if present, otherwise adds it only
     * while fewer than three are selected, so a fourth tap changes nothing except redrawing the
     * summary.
     */
    private void toggleLabel(TextView textView) {
        String label = textView.getText().toString();
        if (labels.contains(label)) {
            setLabelStyle(false, textView);
            labels.remove(label);
        } else {
            if (labels.size() < 3) {
                setLabelStyle(true, textView);
                labels.add(label);
            }
        }
        labelsView.setText(join("、", labels));
    }

    //将与标签文字对应的标签控件设为选中样式
    private void selectLabel(String label) {
        // Text that matches no case leaves every label view unstyled, so these strings must equal
        // the label views' text for edit mode to restore the highlights.
        switch (label) {
            case "休闲娱乐":
                setLabelStyle(true, entertainView);
                break;
            case "体育运动":
                setLabelStyle(true, sportView);
                break;
            case "户外活动":
                setLabelStyle(true, outdoorView);
                break;
            case "爱心公益":
                setLabelStyle(true, commonwealView);
                break;
            case "学习提升":
                setLabelStyle(true, studyView);
                break;
            case "其他活动":
                setLabelStyle(true, otherView);
                break;
        }
    }

    /**
     * Selected views get the theme color and the theme stroke drawable; unselected views get a
     * fixed color int and the gray stroke drawable.
     */
    private void setLabelStyle(boolean selected, @NonNull TextView textView) {
        textView.setTextColor(selected ? getColor(R.color.theme_color) : -5723992);
        textView.setBackgroundResource(selected ?
                R.drawable.shape_stroke_theme_corners2 : R.drawable.shape_stroke_4c_corners2);
    }

    /**
     * start chooses which field, startTime or endTime, seeds the pickers and receives the
     * confirmed value.
     */
    private void showDateTimeDialog(final boolean start) {
        View view = getLayoutInflater().inflate(R.layout.dialog_time_picker, new LinearLayout(activity));
        TextView dialogTitle = view.findViewById(R.id.tv_title);
        final DatePicker datePicker = view.findViewById(R.id.date_picker);
        final TimePicker timePicker = view.findViewById(R.id.time_picker);
        dialogTitle.setText(getString(start ? R.string.start_time : R.string.end_time));
        timePicker.setIs24HourView(true);
        datePicker.setCalendarViewShown(false);
        String str = start ? startTime : endTime;
        if (!TextUtils.isEmpty(str)) {
            // Offsets assume "yyyy-MM-dd HH:mm:ss": year 0-4, month 5-7, day 8-10, hour 11-13,
            // minute 14-16; the month is reduced by one because DatePicker months are zero-based,
            // so "03" becomes 2.
            int year = Integer.parseInt(str.substring(0, 4));
            int month = Integer.parseInt(str.substring(5, 7)) - 1;
            int date = Integer.parseInt(str.substring(8, 10));
            int hour = Integer.parseInt(str.substring(11, 13));
            int minute = Integer.parseInt(str.substring(14, 16));
            datePicker.updateDate(year, month, date);
            // setHour and setMinute exist from API 23, so older versions fall back to
            // setCurrentHour and setCurrentMinute; the confirm handler reads values back with the
            // same split.
            if (Build.VERSION.SDK_INT > 22) {
                timePicker.setHour(hour);
                timePicker.setMinute(minute);
            } else {
                timePicker.setCurrentHour(hour);
                timePicker.setCurrentMinute(minute);
            }
        }
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel breaks out to the shared dismiss below; ids other than cancel and confirm
                // return without dismissing.
                switch (v.getId()) {
                    case R.id.tv_cancel:
                        break;
                    case R.id.tv_confirm:
                        StringBuilder sb = new StringBuilder();
                        sb.append(datePicker.getYear());
                        sb.append("-");
                        // getMonth is zero-based, so indexes below 9 become one-digit months after
                        // adding 1 and need a leading zero; e.g. index 8 gives "09".
                        if (datePicker.getMonth() < 9) {
                            sb.append(0);
                        }
                        sb.append(datePicker.getMonth() + 1);
                        sb.append("-");
                        if (datePicker.getDayOfMonth() < 10) {
                            sb.append(0);
                        }
                        sb.append(datePicker.getDayOfMonth());
                        sb.append(" ");
                        if (Build.VERSION.SDK_INT > 22) {
                            if (timePicker.getHour() < 10) {
                                sb.append(0);
                            }
                            sb.append(timePicker.getHour());
                            sb.append(":");
                            if (timePicker.getMinute() < 10) {
                                sb.append(0);
                            }
                            sb.append(timePicker.getMinute());
                        } else {
                            if (timePicker.getCurrentHour() < 10) {
                                sb.append(0);
                            }
                            sb.append(timePicker.getCurrentHour());
                            sb.append(":");
                            if (timePicker.getCurrentMinute() < 10) {
                                sb.append(0);
                            }
                            sb.append(timePicker.getCurrentMinute());
                        }
                        // Seconds are always "00", keeping the result in the same
                        // nineteen-character format that the parsing above expects.
                        sb.append(":");
                        sb.append("00");
                        // A new start is kept only if no end is set or DateUtil.isBefore(new
                        // start, end) holds, and the end check mirrors it; on failure a toast
                        // shows and the return keeps the dialog open for another choice.
                        if (start) {
                            if (TextUtils.isEmpty(endTime) || DateUtil.isBefore(sb.toString(), endTime)) {
                                startTime = sb.toString();
                                startTimeView.setText(startTime);
                            } else {
                                GroupPartyReleaseFragment.this.showToast(getString(R.string.end_time_can_not_before_start_time));
                                return;
                            }
                        } else {
                            if (TextUtils.isEmpty(startTime) || DateUtil.isBefore(startTime, sb.toString())) {
                                endTime = sb.toString();
                                endTimeView.setText(endTime);
                            } else {
                                GroupPartyReleaseFragment.this.showToast(getString(R.string.end_time_can_not_before_start_time));
                                return;
                            }
                        }
                        break;
                    default:
                        return;
                }
                dialog.dismiss();
            }
        };
        TextView cancelButton = view.findViewById(R.id.tv_cancel);
        TextView confirmButton = view.findViewById(R.id.tv_confirm);
        cancelButton.setOnClickListener(clickListener);
        confirmButton.setOnClickListener(clickListener);
        dialog = new Dialog(activity, R.style.DialogStyle);
        dialog.setContentView(view);
        if (dialog.getWindow() != null) {
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);//全屏展示
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            lp.gravity = Gravity.CENTER;
            // Sized to 94% of screenWidth and 60% of screenHeight, both supplied by the base
            // fragment.
            lp.width = (int) (screenWidth * 94 / 100F);
            lp.height = (int) (screenHeight * 60 / 100F);
            dialog.onWindowAttributesChanged(lp);
        }
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Outside touches don't cancel it, so it stays until onSuccess or onFailure dismisses the
     * shared dialog.
     */
    private void showProgressDialog(String text) {
        View view = getLayoutInflater().inflate(R.layout.dialog_progress, new LinearLayout(activity));
        TextView textView = view.findViewById(R.id.tv_content);
        textView.setText(text);
        dialog = new Dialog(activity, R.style.DialogStyle);
        dialog.setContentView(view);
        if (dialog.getWindow() != null) {
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);//全屏展示
        }
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.gravity = Gravity.CENTER;
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.onWindowAttributesChanged(lp);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void showPhotoChoiceDialog() {
        View view = getLayoutInflater().inflate(R.layout.dialog_group_two_choose_one, new LinearLayout(activity));
        TextView cancelButton = view.findViewById(R.id.tv_cancel);
        TextView button1 = view.findViewById(R.id.tv_one);
        TextView button2 = view.findViewById(R.id.tv_two);
        button1.setText(getString(R.string.take_photo));
        button2.setText(getString(R.string.choose_form_photo_album));
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed first, so the choice dialog is gone before the camera, the permission
                // prompt or the picker appears.
                dialog.dismiss();
                switch (v.getId()) {
                    case R.id.tv_one:
                        // With CAMERA granted the camera opens at once; otherwise permission is
                        // requested and onRequestPermissionsResult opens it. Both inner branches
                        // make the same request; the rationale branch only adds a log line.
                        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                            launchCamera();
                        } else {
                            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)) {
                                Log.i(logTag, "This need some explain");
                                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, permissionRequestCode);
                            } else {
                                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, permissionRequestCode);
                            }
                        }
                        break;
                    case R.id.tv_two:
                        // The gallery path clears the flag so that a stale capture path from an
                        // earlier camera attempt is not deleted after this crop.
                        cameraPhotoPending = false;
                        Intent choosePhotoIntent = new Intent(Intent.ACTION_PICK);
                        choosePhotoIntent.setType("image/*");
                        choosePhotoIntent.setAction(Intent.ACTION_GET_CONTENT);
                        startActivityForResult(choosePhotoIntent, pickPhotoRequestCode);
                        break;
                }
            }
        };
        cancelButton.setOnClickListener(listener);
        button1.setOnClickListener(listener);
        button2.setOnClickListener(listener);
        dialog = new Dialog(activity, R.style.DialogStyle);
        dialog.setContentView(view);
        if (dialog.getWindow() != null) {
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);//全屏展示
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            lp.gravity = Gravity.BOTTOM;
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            dialog.onWindowAttributesChanged(lp);
        }
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    private void launchCamera() {
        cameraPhotoPending = true;
        // The name is the current time to the second inside the app's photo directory, so two
        // captures within one second would share a file.
        photoFilePath = FileUtil.getPhotoDirPath(activity) + DateUtil.formatCurrentTime("yyyyMMddHHmmss") + ".jpg";
        // FileProvider.getUriForFile needs a provider declared with this exact authority string.
        photoUri = FileProvider.getUriForFile(activity, "com.quasanor.VRSportSimple.fileProvider", new File(photoFilePath));
        Log.i(logTag, "The take photo path is " + photoFilePath);
        Log.i(logTag, "The take photo uri is " + photoUri.toString());
        Intent choosePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        choosePhotoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The camera writes the full image to photoUri; the result intent carries nothing used
        // here, and onActivityResult checks the file instead.
        choosePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        startActivityForResult(choosePhotoIntent, takePhotoRequestCode);
    }

    @Override
    protected void initViews() {
        setLeftIcon(R.drawable.title_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                // Returns with wantRefresh false so the previous screen needn't reload; onKeyDown
                // sends the same bundle for the hardware back key.
                bundle.putString("from", "add");
                bundle.putBoolean("wantRefresh", false);
                activity.showPreviousFragment(bundle);
            }
        });
        setRightText(getString(R.string.release), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order logo, name, start, end, address, introduction, and the first
                // gap shows its toast and aborts; labels and images are optional.
                if (TextUtils.isEmpty(logoUrl)) {
                    showToast(getString(R.string.please_input_add_party_img));
                    return;
                }
                if (TextUtils.isEmpty(partyNameInput.getText().toString())) {
                    showToast(getString(R.string.party_name_can_not_be_empty));
                    return;
                }
                if (TextUtils.isEmpty(startTime)) {
                    showToast(getString(R.string.please_choose_start_time));
                    return;
                }
                if (TextUtils.isEmpty(endTime)) {
                    showToast(getString(R.string.please_choose_end_time));
                    return;
                }
                if (TextUtils.isEmpty(partyAddress)) {
                    showToast(getString(R.string.party_address_can_not_be_empty));
                    return;
                }
                if (TextUtils.isEmpty(introduction)) {
                    showToast(getString(R.string.please_input_party_introduce));
                    return;
                }
                //更新活动
                showProgressDialog(getString(R.string.uploading_data));
                // Fifteen values follow, and only their position identifies each one, so inserting
                // or reordering an add shifts every later slot; the comments below name each slot.
                List<Object> list = new ArrayList<>(15);
                //活动ID
                list.add(editingParty ? groupParty.getPartyId() : "");
                //群ID
                list.add(editingParty ? groupParty.getGroupId() : groupInfo.getGroupId());
                //用户ID
                list.add(application.getCurrentUserId());
                //活动logo路径
                list.add(logoUrl);
                //活动名称
                list.add(partyNameInput.getText().toString());
                //活动标签
                list.add(join(",", labels));
                //活动开始时间
                list.add(startTime);
                //活动结束时间
                list.add(endTime);
                //经度
                list.add(longitude);
                //纬度
                list.add(latitude);
                //地址
                list.add(partyAddress);
                //活动介绍
                list.add(introduction);
                //活动图片
                list.add(imagePaths.size() > 0 ? join(",", imagePaths) : "");
                //修改人ID
                list.add(application.getCurrentUserId());
                //修改时传 3,新增时传1
                list.add(editingParty ? "3" : "1");
                // The progress dialog opened above is dismissed by onSuccess or onFailure when
                // request 367 finishes.
                requestRefresh(367, list);
            }
        });
        logoView = (ImageView) findViewById2(R.id.img_party_logo);
        partyNameInput = (EditText) findViewById2(R.id.et_party_name);
        startTimeView = (TextView) findViewById2(R.id.tv_start_time);
        endTimeView = (TextView) findViewById2(R.id.tv_end_time);
        locationView = (TextView) findViewById2(R.id.tv_location);
        labelsView = (TextView) findViewById2(R.id.tv_party_type);
        entertainView = (TextView) findViewById2(R.id.tv_type_entertain);
        sportView = (TextView) findViewById2(R.id.tv_type_sport);
        outdoorView = (TextView) findViewById2(R.id.tv_type_outdoor);
        commonwealView = (TextView) findViewById2(R.id.tv_type_commonweal);
        studyView = (TextView) findViewById2(R.id.tv_type_study);
        otherView = (TextView) findViewById2(R.id.tv_type_other);
        logoView.setOnClickListener(this);
        entertainView.setOnClickListener(this);
        sportView.setOnClickListener(this);
        outdoorView.setOnClickListener(this);
        commonwealView.setOnClickListener(this);
        studyView.setOnClickListener(this);
        otherView.setOnClickListener(this);
        ConstraintLayout startTimeLayout = (ConstraintLayout) findViewById2(R.id.cl_start_time);
        ConstraintLayout endTimeLayout = (ConstraintLayout) findViewById2(R.id.cl_end_time);
        ConstraintLayout locationLayout = (ConstraintLayout) findViewById2(R.id.cl_location);
        ConstraintLayout introduceLayout = (ConstraintLayout) findViewById2(R.id.cl_introduce);
        startTimeLayout.setOnClickListener(this);
        endTimeLayout.setOnClickListener(this);
        locationLayout.setOnClickListener(this);
        introduceLayout.setOnClickListener(this);
        preferences = getSharedPrefs();
        application = (BaseApplication) getApplicationInstance();
    }

    @Override
    public void onSuccess(Message msg) {
        switch (msg.what) {
            case 358:
                // The upload response message holds the stored logo path, kept for release and
                // shown by prefixing the fixed server base address.
                logoUrl = (String) ((ApiResponse) msg.obj).getMessage();
                activity.loadImage("http://www.company.example/vrbicycle" + logoUrl, logoView);
                break;
            case 367:
                //更新成功
                GroupDetailFragment.reloadParty = true;
                showToast(getString(R.string.release_party_success));
                Bundle bundle = new Bundle();
                bundle.putString("from", "add");
                bundle.putBoolean("wantRefresh", true);
                activity.showPreviousFragment(bundle);
                break;
            default:
                return;
        }
        dialog.dismiss();
    }

    @Override
    public void onFailure(Message msg) {
        switch (msg.what) {
            case 358:
            case 367:
                dialog.dismiss();
                break;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_group_party_release;
    }

    @Override
    protected int getBackgroundColor() {
        return -328966;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == takePhotoRequestCode || requestCode == pickPhotoRequestCode) {
            Uri uri;
            // For the camera, resultCode is not read; whether the capture file exists decides if a
            // photo is available.
            if (requestCode == takePhotoRequestCode) {
                uri = photoUri;
                File file = new File(photoFilePath);
                if (!file.exists()) {
                    showToast(getString(R.string.cannot_get_photo));
                    return;
                }
            } else {
                if (data != null) {
                    uri = data.getData();
                } else {
                    showToast(getString(R.string.get_photo_fail));
                    return;
                }
            }
            // Asks for a 2:1 crop scaled to 400 by 200, and return-data true makes the cropped
            // bitmap come back in the "data" extra instead of a file.
            Intent intent = new Intent("com.android.camera.action.CROP");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(uri, "image/*");
            intent.putExtra("crop", "true");
            //宽高比
            intent.putExtra("aspectX", 2);
            intent.putExtra("aspectY", 1);
            //图像输出分辨率
            intent.putExtra("outputX", 400);
            intent.putExtra("outputY", 200);
            intent.putExtra("return-data", true);
            startActivityForResult(intent, 2);
        } else if (requestCode == 2) {
            if (data == null) {
                Log.w(logTag, "Data is null when crop image");
            } else {
                Bundle extras = data.getExtras();//获取 bitmap
                if (extras != null) {
                    showProgressDialog(getString(R.string.uploading_picture));
                    Bitmap bitmap = extras.getParcelable("data");
                    //比特图像转String
                    String urlString = "";
                    try {
                        urlString = URLEncoder.encode(BitmapUtil.bitmapToBase64(bitmap), "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    List<Object> list = new ArrayList<>();
                    list.add(urlString);
                    // The group id comes from groupParty when editing and from groupInfo
                    // otherwise, matching what updateTitle loaded.
                    list.add(editingParty ? groupParty.getGroupId() : groupInfo.getGroupId());
                    requestRefresh(358, list);
                }
            }
            // Runs after every crop result, even with null data, since the cropped bitmap arrives
            // in the extras and the capture file is no longer read.
            if (cameraPhotoPending && photoFilePath != null) {
                //删掉没用的缓存图片
                Log.i(logTag, "Now will be delete file by uri");
                FileUtil.deleteFile(new File(photoFilePath));
                cameraPhotoPending = false;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_party_logo:
                showPhotoChoiceDialog();
                break;
            case R.id.cl_start_time:
                showDateTimeDialog(true);
                break;
            case R.id.cl_end_time:
                showDateTimeDialog(false);
                break;
            case R.id.cl_location:
                activity.openFragment(GroupAddressFragment.class);
                break;
            case R.id.cl_introduce:
                Bundle bundle = new Bundle();
                bundle.putString("introduce", introduction);
                bundle.putString("groupId", editingParty ? groupParty.getGroupId() : groupInfo.getGroupId());
                // The current image list is passed along, and updateTitle replaces or clears it
                // when the introduction screen returns.
                bundle.putStringArrayList("imgPathList", imagePaths);
                activity.openFragment(GroupIntroduceAddFragment.class, bundle);
                break;
            case R.id.tv_type_entertain:
                toggleLabel(entertainView);
                break;
            case R.id.tv_type_sport:
                toggleLabel(sportView);
                break;
            case R.id.tv_type_outdoor:
                toggleLabel(outdoorView);
                break;
            case R.id.tv_type_commonweal:
                toggleLabel(commonwealView);
                break;
            case R.id.tv_type_study:
                toggleLabel(studyView);
                break;
            case R.id.tv_type_other:
                toggleLabel(otherView);
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == permissionRequestCode) {
            // A denied or empty result does nothing; the user must tap the logo again to retry.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                launchCamera();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Bundle bundle = new Bundle();
            bundle.putString("from", "add");
            bundle.putBoolean("wantRefresh", false);
            activity.showPreviousFragment(bundle);
            return true;
        }
        return false;
    }

    @Override
    public String getTitle() {
        return getString(R.string.release_party);
    }

    @Override
    public void updateTitle() {
        Bundle bundle = getFragmentArguments();
        switch (bundle.getString("from", "")) {
            case "partyList":
                editingParty = false;
                groupInfo = bundle.getParcelable("groupInfo");
                break;
            case "myParty":
                editingParty = true;
                groupParty = bundle.getParcelable("groupParty");
                break;
            case "address":
                //从活动地址设置页面返回
                String groupLocation = bundle.getString("groupLocation", "");
                // An empty location is ignored, keeping the previous address and coordinates.
                if (!groupLocation.equals("")) {
                    partyAddress = groupLocation;
                    locationView.setText(groupLocation);
                    longitude = bundle.getString("longitude");
                    latitude = bundle.getString("latitude");
                }
                return;
            case "introduce":
                //从活动介绍页面返回
                String introduce = bundle.getString("introduce", "");
                ArrayList<String> list = bundle.getStringArrayList("imgPathList");
                // An empty introduction keeps the old text; a null image list keeps the old
                // images, while an empty list clears them.
                if (!introduce.equals("")) {
                    introduction = introduce;
                }
                if (list != null) {
                    if (list.size() > 0) {
                        imagePaths = list;
                    } else {
                        imagePaths.clear();
                    }
                }
                return;
        }
        // Every label is unstyled first, so highlights from an earlier session don't remain before
        // edit mode reapplies its own.
        setLabelStyle(false, entertainView);
        setLabelStyle(false, sportView);
        setLabelStyle(false, outdoorView);
        setLabelStyle(false, commonwealView);
        setLabelStyle(false, studyView);
        setLabelStyle(false, otherView);
        if (editingParty) {
            // Converted into the same "yyyy-MM-dd HH:mm:ss" format that showDateTimeDialog parses.
            startTime = DateUtil.formatDate(groupParty.getPartyStartTime().getTimeMillis(), "yyyy-MM-dd HH:mm:ss");
            endTime = DateUtil.formatDate(groupParty.getPartyEndTime().getTimeMillis(), "yyyy-MM-dd HH:mm:ss");
            partyAddress = groupParty.getPartyLocation();
            logoUrl = groupParty.getPartyLogo();
            introduction = groupParty.getPartyIntroduce();
            labels = groupParty.getLabelList();
            imagePaths = groupParty.getImgList();
            longitude = groupParty.getPartyLongitude();
            latitude = groupParty.getPartyLatitude();
            activity.loadImage("http://www.company.example/vrbicycle" + groupParty.getPartyLogo(), logoView);
            for (String label : groupParty.getLabelList()) {
                selectLabel(label);
            }
        } else {
            startTime = "";
            endTime = "";
            partyAddress = "";
            logoUrl = "";
            introduction = "";
            labels.clear();
            imagePaths.clear();
            // A new activity starts from the coordinates saved in preferences, or empty strings
            // when none are stored.
            longitude = preferences.getString("longitude", "");
            latitude = preferences.getString("latitude", "");
            logoView.setImageResource(R.drawable.group_party_release_bg_add_img);
        }
        // In edit mode the name, location and label summary are read straight from groupParty; a
        // new activity shows them empty.
        partyNameInput.setText(editingParty ? groupParty.getPartyName() : "");
        startTimeView.setText(startTime);
        endTimeView.setText(endTime);
        locationView.setText(editingParty ? groupParty.getPartyLocation() : "");
        labelsView.setText(editingParty ? join("、", groupParty.getLabelList()) : "");
    }
}
