/*
 * Gathers a group certification application: a company name, a contact name, a phone number, a QQ
 * number and a business-license image. Tapping the logo opens a chooser for the camera or the
 * gallery. onActivityResult then sends the chosen image to the system crop activity (request code
 * 2), which returns a 220×220 square bitmap in its extras. That bitmap is base64-encoded and
 * uploaded as request 6. The reply sets licenseUrl and shows the image in logoImage. Submitting
 * checks the fields in a fixed order and reports only the first problem. It then sends request 366
 * and goes back when that request succeeds.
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
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.quasanor.VRSportSimple.R;
import com.quasanor.VRSportSimple.application.BaseApplication;
import com.quasanor.VRSportSimple.http.ApiResponse;
import com.quasanor.VRSportSimple.httpbean.group.GroupInfo;
import com.quasanor.VRSportSimple.util.BitmapUtil;
import com.quasanor.VRSportSimple.util.PhoneUtil;
import com.quasanor.VRSportSimple.util.FileUtil;
import com.solrolin.framework.BaseFragment;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class GroupCertificationFragment extends BaseFragment implements View.OnClickListener {
    private ImageView logoImage;
    private EditText companyInput;
    private EditText nameInput;
    private EditText phoneInput;
    private EditText qqInput;
    private TextView submitButton;
    /**
     * Tells the crop-result branch whether photoPath is a temporary camera file that should be
     * deleted.
     */
    private boolean fromCamera;
    private String photoPath;
    /**
     * Kept because the crop step needs the camera file's content Uri after the camera returns.
     */
    private Uri photoUri;
    private Dialog dialog;
    private BaseApplication app;
    private final int takePhotoRequest=0;
    private final int pickPhotoRequest=1;
    private GroupInfo groupInfo;
    /**
     * Empty until an upload reply arrives, and submit refuses to proceed while it is empty.
     */
    private String licenseUrl;

    /**
     * Both option views send their clicks to this fragment's onClick.
     */
    private void showPhotoChooser() {
        View view=getLayoutInflater().inflate(R.layout.dialog_two_choose_one,null);
        TextView title=(TextView) view.findViewById(R.id.tv_title);
        TextView one=(TextView)view.findViewById(R.id.tv_one);
        TextView two=(TextView)view.findViewById(R.id.tv_two);
        title.setText(getString(R.string.choose_obtain_mode));
        one.setText(getString(R.string.take_photo));
        two.setText(getString(R.string.choose_form_photo_album));
        one.setOnClickListener(this);
        two.setOnClickListener(this);

        //创建dialog对象
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        dialog = new Dialog(activity, R.style.DialogStyle);
        //设置属性
        dialog.setContentView(view);
        if (dialog.getWindow()!=null)dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.gravity = Gravity.CENTER;
        // 80% of the screen width in integer pixels; for example, 1080 gives 1080*8/10 = 864.
        params.width = dm.widthPixels*8/10;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.onWindowAttributesChanged(params);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    private void takePhoto() {
        fromCamera=true;
        // A fixed locale keeps the digits-only file name the same whatever the device language.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA);
        String date=formatter.format(Calendar.getInstance().getTime());
        photoPath=FileUtil.getPhotoDirPath(activity)+date+".jpg";
        photoUri = FileProvider.getUriForFile(activity,
                "com.quasanor.VRSportSimple.fileProvider", new File(photoPath));
        Log.i("Personal","The take photo path is "+photoPath);
        Log.i("Personal","The take photo uri is "+photoUri.toString());

        Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        takePhotoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        startActivityForResult(takePhotoIntent, takePhotoRequest);
    }

    @Override
    protected void initViews() {
        //设置标题
        setLeftIcon(R.drawable.title_back, (View.OnClickListener) null);
        // The help icon opens AuthHelpFragment.
        setRightIcon(R.drawable.group_apply_authentic_tag_help, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.openFragment(AuthHelpFragment.class);
            }
        });

        app = (BaseApplication) activity.getApplication();
        logoImage = (ImageView) findViewById2(R.id.img_add_logo);
        logoImage.setOnClickListener(this);
        submitButton = (TextView) findViewById2(R.id.tv_complete);
        submitButton.setOnClickListener(this);
        companyInput = (EditText) findViewById2(R.id.ed_company_name);
        nameInput = (EditText) findViewById2(R.id.ed_name);
        phoneInput = (EditText) findViewById2(R.id.ed_phone);
        qqInput = (EditText) findViewById2(R.id.ed_QQ);
    }

    @Override
    public void onSuccess(Message msg) {
        switch (msg.what){
            case 6:
                ApiResponse imgUrl=(ApiResponse)msg.obj;
                // A null reply leaves licenseUrl unchanged.
                if (imgUrl==null)return;
                // The reply holds a relative path, sent as it is and shown after a fixed prefix. A
                // non-empty licenseUrl is what the submit check requires.
                licenseUrl=(String)imgUrl.getMessage();
                activity.loadImage("http://www.company.example/vrbicycle"+licenseUrl,logoImage);
                break;
            // The server's message is shown as a toast before the fragment closes.
            case 366:
                ApiResponse status=(ApiResponse)msg.obj;
                if (status==null)return;
                showToast((String) status.getMessage());
                activity.goBack();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.img_add_logo:
                showPhotoChooser();
                break;
            case R.id.tv_complete:
                String errorMessage="";
                // Checks run in this order: company, contact name, phone format via PhoneUtil, QQ,
                // then the uploaded license.
                if (TextUtils.isEmpty(companyInput.getText().toString())){
                    errorMessage="请输入公司名称";
                }else if (TextUtils.isEmpty(nameInput.getText().toString())){
                    errorMessage="请输入联系人名字";
                }else if (!PhoneUtil.isPhoneNumber( phoneInput.getText().toString())){   //校验电话号码输入是否合法
                    errorMessage="请正确输入电话号码";
                }
                else if (TextUtils.isEmpty(qqInput.getText().toString())){
                    errorMessage="请输入联系人QQ";
                }else if (TextUtils.isEmpty(licenseUrl)){
                    errorMessage="请上传营业执照";
                }
                if (!errorMessage.equals("")){
                    showToast(errorMessage);
                    break;
                }
                // Without a groupInfo argument, a valid form is not sent and no message is shown.
                if (groupInfo==null)break;
                // Request 366 carries, in order: group id, user id, license path, company, contact
                // name, phone and QQ.
                List<Object> applyAuth = new ArrayList<>();
                applyAuth.add(groupInfo.getGroupId());
                applyAuth.add(app.getCurrentUserId());
                applyAuth.add(licenseUrl);
                applyAuth.add(companyInput.getText().toString());
                applyAuth.add(nameInput.getText().toString());
                applyAuth.add(phoneInput.getText().toString());
                applyAuth.add(qqInput.getText().toString());
                requestData(366, applyAuth);
                break;
            case R.id.tv_one:
                dialog.dismiss();
                // Camera permission is requested under code 300.
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)== PackageManager.PERMISSION_GRANTED){
                    takePhoto();
                }else {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)) {
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 300);
                    } else {
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 300);
                    }
                }
                break;
            case R.id.tv_two:
                dialog.dismiss();
                // Cleared so the crop-result branch leaves a gallery image's file alone.
                fromCamera=false;
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(intent, pickPhotoRequest);
                break;
        }
    }

    @Override
    public void updateTitle() {
        Bundle arg=getFragmentArguments();
        // groupInfo is read again from the arguments each time the title updates; submit needs it.
        groupInfo=arg.getParcelable("groupInfo");
        companyInput.setHint("请输入公司名称");
        nameInput.setHint("请输入联系人名字");
        phoneInput.setHint("请输入联系人电话");
        qqInput.setHint("请输入联系人QQ");
    }

    @Override
    public String getTitle() {
        return "申请认证";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_application_certification;
    }

    @Override
    protected int getBackgroundColor() {
        return 0xfff7f7f7;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode==takePhotoRequest||requestCode==pickPhotoRequest){
            Uri imageUri;
            if (requestCode==takePhotoRequest){
                // The camera path uses the Uri stored by takePhoto; the gallery path uses the Uri
                // from the returned Intent.
                imageUri=photoUri;
                if (!new File(photoPath).exists()){
                    showToast(getString(R.string.cannot_get_photo));
                    return;
                }
            }else {
                if (data ==null){
                    showToast(getString(R.string.get_photo_fail));
                    return;
                }
                imageUri=data.getData();
            }

            // Asks for a 1:1 crop scaled to 220×220, and return-data makes the crop activity put
            // the bitmap into the result extras under "data".
            Intent intent = new Intent("com.android.camera.action.CROP");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(imageUri, "image/*");
            intent.putExtra("crop", "true");
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("outputX", 220);
            intent.putExtra("outputY", 220);
            intent.putExtra("return-data", true);
            startActivityForResult(intent, 2);
        }else if (requestCode==2){
            // A null result is only logged, and the temporary camera file is still deleted below.
            if (data ==null){
                Log.w("Personal","Data is null when crop image");
            }else {
                Bundle bundle = data.getExtras();
                if (bundle!=null){
                    Bitmap bitmap = bundle.getParcelable("data");
                    String base64Text="";
                    try {
                        base64Text = URLEncoder.encode(BitmapUtil.bitmapToBase64(bitmap),"UTF-8");  //图片转Base64格式
                    }catch (UnsupportedEncodingException e){
                        e.printStackTrace();
                    }
                    Log.d("uploadImg","base64是+"+base64Text);
                    List<Object> base64List = new ArrayList<>();
                    base64List.add(base64Text);
                    // Request 6 sends only the encoded image; its reply fills licenseUrl.
                    requestRefresh(6, base64List);

                }
            }
            // Deletion waits for the crop result, because the crop activity reads the camera file
            // through photoUri.
            if (fromCamera&&photoPath!=null){
                Log.i("Personal","Now will be delete file by uri");
                FileUtil.deleteFile(new File(photoPath));
                fromCamera=false;
            }
        }
    }
}
