/*
 * Lets a group member view and change a group's settings: name, introduction, logo, address, join
 * type, key and member limit, with links to the apply list, album, certification and member
 * screens. updateTitle fills the views from the GroupInfo in the fragment arguments and resets the
 * pending-edit fields. The dialogs and sub-screens then change those fields, and the Complete
 * button sends them together in one request 357. A logo change goes from the camera or the picker
 * to the system crop activity and then to upload request 6, and the path in the upload's reply is
 * kept for the final request. Every dialog is stored in the single dialog field, so response
 * handlers dismiss whichever dialog was shown last, and replies to 357 are told apart by the
 * ApiResponse timestamp.
 */
package com.quasanor.VRSportSimple.fragment.group;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.quasanor.VRSportSimple.R;
import com.quasanor.VRSportSimple.application.BaseApplication;
import com.quasanor.VRSportSimple.fragment.HomeFragment;
import com.quasanor.VRSportSimple.http.ApiResponse;
import com.quasanor.VRSportSimple.httpbean.group.GroupInfo;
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
 * Implements OnClickListener so every settings row registered in initViews goes through the single
 * onClick switch on view id.
 */
public class GroupSettingFragment extends BaseFragment implements View.OnClickListener{
    private BaseApplication app;
    /**
     * Group being edited. updateTitle replaces it from the arguments, and the dialogs, the
     * requests and the bundles for sub-screens all read it, so it must be set before any row is
     * tapped.
     */
    private GroupInfo groupInfo;
    private TextView msgCountView;
    private TextView groupNameView;
    private TextView albumNumView;
    private TextView addressView;
    private TextView typeView;
    private TextView memberNumView;
    private TextView memberLimitView;
    private EditText groupKeyEdit;
    private ImageView groupLogoView;
    private ImageView msgCountBgView;
    private RelativeLayout giveLeaderLayout;
    private RelativeLayout dissolveGroupLayout;
    /**
     * Only one dialog reference is kept. Each show method overwrites it, and the dialog callbacks
     * and onSuccess/onFailure dismiss whatever it points to at that moment.
     */
    private Dialog dialog;
    /**
     * True from takePhoto until the crop result, so the temporary camera file is deleted only for
     * camera photos and never for picked images.
     */
    private boolean fromCamera;
    /**
     * Kept in fields because the camera writes to the EXTRA_OUTPUT location, and onActivityResult
     * reads the path and URI back from here rather than from the result intent.
     */
    private String photoPath;
    private Uri photoUri;
    /**
     * Set only when this screen returns from the address step with a non-empty location; otherwise
     * they stay the empty strings set in updateTitle.
     */
    private String longitude;
    private String latitude;
    /**
     * Pending edits sent by the Complete button. updateTitle resets them to empty, so an untouched
     * field goes out as an empty string while the labels still show the stored values.
     */
    private String groupName;
    private String groupIntroduce;
    private String groupLogoPath;
    /**
     * Starts from groupInfo and changes only through the member-limit dialog, which refuses any
     * limit below the current member count.
     */
    private int memberLimit;
    /**
     * Holds 1, 2 or 3, the same values handled by updateTitle's switch and set by the join-type
     * dialog. It is sent unchanged with the edit request.
     */
    private byte joinType;
    /**
     * Request codes for the camera and the picker. The crop step uses the literal 2, which must
     * stay distinct from these so onActivityResult can tell the three results apart.
     */
    private final int requestCodeTakePhoto = 0;
    private final int requestCodePickPhoto = 1;
    /**
     * Matched in onRequestPermissionsResult to continue with takePhoto after the camera permission
     * is granted.
     */
    private final int requestCodePermission = 300;
    private final String logTag = "GroupSettingFragment";

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_group_setting;
    }

    @Override
    protected void initViews() {
        setLeftIcon(R.drawable.title_back,(View.OnClickListener)null);
        // Sends all pending edits as one 14-slot list. The dissolve request and the key-fetch
        // request use the same 14 positions, so any change to the slot order must be made in all
        // three.
        setRightText(getString(R.string.complete),new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                List<Object> params = new ArrayList<>(14);
                params.add(groupInfo.getGroupId());
                params.add(app.getCurrentUserId());
                params.add(groupName);
                params.add(groupLogoPath);
                params.add("");
                params.add(joinType);
                params.add(longitude);
                params.add(latitude);
                params.add(addressView.getText().toString());
                params.add(groupIntroduce);
                params.add(groupKeyEdit.getText().toString());
                params.add("");
                // The dissolve request puts the same value in this slot, while the key fetch in
                // updateTitle puts "0" here.
                params.add("1");
                params.add(memberLimit);
                // onSuccess picks its branch from the response timestamp, and case 1 there matches
                // this 1L: it shows a toast, sets the reload flags and goes back.
                sendRequest(357,1L,params);
            }
        });

        // Views are looked up once here, and the later methods only write into them.
        msgCountView = (TextView)findViewById2(R.id.tv_msg_count);
        groupNameView = (TextView)findViewById2(R.id.tv_group_name);
        albumNumView = (TextView)findViewById2(R.id.tv_group_album_num);
        addressView = (TextView)findViewById2(R.id.tv_group_address);
        typeView = (TextView)findViewById2(R.id.tv_group_type);
        memberLimitView = (TextView)findViewById2(R.id.tv_member_limit);
        memberNumView = (TextView)findViewById2(R.id.tv_member_num);
        groupKeyEdit = (EditText)findViewById2(R.id.et_group_key);
        groupLogoView = (ImageView)findViewById2(R.id.img_group_logo);
        msgCountBgView = (ImageView)findViewById2(R.id.img_msg_count_bg);
        giveLeaderLayout = (RelativeLayout)findViewById2(R.id.rl_give_leader);
        dissolveGroupLayout = (RelativeLayout)findViewById2(R.id.rl_dissolve_group);
        giveLeaderLayout.setOnClickListener(this);
        dissolveGroupLayout.setOnClickListener(this);
        ConstraintLayout applyListLayout = (ConstraintLayout)findViewById2(R.id.cl_apply_list);
        ConstraintLayout groupLogoLayout = (ConstraintLayout)findViewById2(R.id.cl_group_logo);
        RelativeLayout groupNameLayout = (RelativeLayout)findViewById2(R.id.rl_group_name);
        RelativeLayout groupIntroduceLayout = (RelativeLayout)findViewById2(R.id.rl_group_introduce);
        RelativeLayout groupAlbumLayout = (RelativeLayout)findViewById2(R.id.rl_group_album);
        RelativeLayout groupAddressLayout = (RelativeLayout)findViewById2(R.id.rl_group_address);
        RelativeLayout groupTypeLayout = (RelativeLayout)findViewById2(R.id.rl_group_type);
        RelativeLayout applyAuthenticLayout = (RelativeLayout)findViewById2(R.id.rl_apply_authentic);
        RelativeLayout memberLimitLayout = (RelativeLayout)findViewById2(R.id.rl_member_limit);
        RelativeLayout memberManageLayout = (RelativeLayout)findViewById2(R.id.rl_member_manage);
        applyListLayout.setOnClickListener(this);
        groupLogoLayout.setOnClickListener(this);
        groupNameLayout.setOnClickListener(this);
        groupIntroduceLayout.setOnClickListener(this);
        groupAlbumLayout.setOnClickListener(this);
        groupAddressLayout.setOnClickListener(this);
        groupTypeLayout.setOnClickListener(this);
        applyAuthenticLayout.setOnClickListener(this);
        memberLimitLayout.setOnClickListener(this);
        memberManageLayout.setOnClickListener(this);
        // Needed for the current user id, which fills the second slot of every 357 request.
        app = (BaseApplication)getApplicationInstance();
    }

    /**
     * Runs with the current fragment arguments and branches on their "from" value. The apply-list
     * and group-detail values reload groupInfo and refill every view, the address value only
     * updates the location, and the album value only recounts images.
     */
    @Override
    public void updateTitle() {
        Bundle bundle = getFragmentArguments();
        // A missing "from" gives "", which falls to default and changes nothing.
        String from = bundle.getString("from","");
        switch (from){
            case "applyList":
                // This sets the review badge from the groupInfo held before the reload below, and
                // the groupDetail code then sets the badge again from the reloaded info.
                if (groupInfo.getReviewNum().equals("0")){
                    msgCountView.setVisibility(View.INVISIBLE);
                    msgCountBgView.setVisibility(View.INVISIBLE);
                }else{
                    msgCountView.setVisibility(View.VISIBLE);
                    msgCountBgView.setVisibility(View.VISIBLE);
                    msgCountView.setText(groupInfo.getReviewNum());
                }
                // falls through: the group info is reloaded from the arguments as well
            case "groupDetail":
                groupInfo = bundle.getParcelable("groupInfo");
                if (groupInfo == null){
                    break;
                }
                // The hand-over and dissolve rows are shown only when the identity type is 0. For
                // any other value they are GONE and take no space.
                if (groupInfo.getIdentityType()==0){
                    giveLeaderLayout.setVisibility(View.VISIBLE);
                    dissolveGroupLayout.setVisibility(View.VISIBLE);
                }else{
                    giveLeaderLayout.setVisibility(View.GONE);
                    dissolveGroupLayout.setVisibility(View.GONE);
                }
                memberLimit = groupInfo.getMemberLimit();
                joinType = groupInfo.getGroupJoinType();
                // Resets the pending edits so that a save without changes sends empty strings, not
                // values left from an earlier visit.
                groupName = "";
                groupIntroduce = "";
                groupLogoPath = "";
                longitude = "";
                latitude = "";
                groupNameView.setText(groupInfo.getGroupName());
                addressView.setText(groupInfo.getGroupLocation());
                // The limit goes into the person_with_number format. For example, 500 fills the
                // string's number with 500, and the member count is shown the same way with the
                // person suffix appended.
                memberLimitView.setText(getString(R.string.person_with_number,groupInfo.getMemberLimit()));
                memberNumView.setText(groupInfo.getGroupMemberNum() + getString(R.string.person));
                // The stored logo path is appended to a fixed server base to form the image
                // address that loadImage fetches.
                activity.loadImage("http://www.vr-server.example/vrbicycle" + groupInfo.getGroupLogo(),groupLogoView);
                if (groupInfo.getReviewNum().equals("0")){
                    msgCountView.setVisibility(View.INVISIBLE);
                    msgCountBgView.setVisibility(View.INVISIBLE);
                }else{
                    msgCountView.setVisibility(View.VISIBLE);
                    msgCountBgView.setVisibility(View.VISIBLE);
                    msgCountView.setText(groupInfo.getReviewNum());
                }
                // The album label shows the image count only when the list has images, for example
                // 3 images give piece_with_number with 3. An empty list clears the label.
                int size = groupInfo.getGroupImageList().size();
                if (size > 0){
                    albumNumView.setText(getString(R.string.piece_with_number,size));
                }else{
                    albumNumView.setText("");
                }
                switch (groupInfo.getGroupJoinType()){
                    case 1:
                        groupKeyEdit.setVisibility(View.GONE);
                        typeView.setText(getString(R.string.group_join_type_open_with_explain));
                        break;
                    case 2:
                        groupKeyEdit.setVisibility(View.GONE);
                        typeView.setText(getString(R.string.group_join_type_audit_with_explain));
                        break;
                    // For a key group, the stored key is shown at once and a 2L request fetches
                    // the current one. Case 2 in onSuccess then overwrites the field and dismisses
                    // the progress dialog shown here.
                    case 3:
                        groupKeyEdit.setVisibility(View.VISIBLE);
                        groupKeyEdit.setText(groupInfo.getGroupKey());
                        typeView.setText(getString(R.string.key_group));
                        showProgressDialog(getString(R.string.getting_data));
                        List<Object> params = new ArrayList<>(14);
                        params.add(groupInfo.getGroupId());
                        params.add(app.getCurrentUserId());
                        params.add("");
                        params.add("");
                        params.add("");
                        params.add("");
                        params.add("");
                        params.add("");
                        params.add("");
                        params.add("");
                        params.add("");
                        params.add("");
                        params.add("0");
                        params.add("");
                        sendRequest(357,2L,params);
                        break;
                    default:
                        break;
                }
                break;
            // Coordinates are copied only when a location string came back, so if the user backs
            // out without choosing, the earlier address and coordinates stay.
            case "address":
                String location = bundle.getString("groupLocation","");
                if (!TextUtils.isEmpty(location)){
                    addressView.setText(location);
                    longitude = bundle.getString("longitude");
                    latitude = bundle.getString("latitude");
                }
                break;
            // Reuses the size variable declared in the groupDetail case and recounts images in the
            // groupInfo this fragment already holds.
            case "album":
                size = groupInfo.getGroupImageList().size();
                if (size > 0){
                    albumNumView.setText(getString(R.string.piece_with_number,size));
                }else{
                    albumNumView.setText("");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Light grey background, 245 on each RGB channel.
     */
    @Override
    protected int getBackgroundColor() {
        return Color.rgb(245,245,245);
    }

    /**
     * Dispatches on msg.what. 357 covers dissolve, save and key fetch, told apart by the response
     * timestamp, and 6 is the logo upload.
     */
    @Override
    public void onSuccess(Message msg) {
        switch (msg.what){
            case 357:
                ApiResponse rst = (ApiResponse)msg.obj;
                switch ((int) rst.getTimestamp()){
                    case 0:
                        showToast(getString(R.string.group_has_dissolve));
                        // After dissolving, the group list is flagged for reload and its tab opened,
                        // because the detail screen for this group no longer applies.
                        GroupListFragment.needReload = true;
                        HomeFragment.pendingTab = 3;
                        activity.openFragment(HomeFragment.class);
                        break;
                    case 1:
                        showToast(getString(R.string.revise_group_info_success));
                        // Flags both the group list and the group-detail members for reload,
                        // merges the returned info into the held groupInfo through refreshInfo,
                        // then leaves the screen.
                        GroupListFragment.needReload = true;
                        GroupDetailFragment.reloadMembers = true;
                        groupInfo.refreshInfo((GroupInfo)rst.getMessage());
                        activity.goBack();
                        break;
                    case 2:
                        // Dismisses the progress dialog opened in updateTitle's key-group branch.
                        dialog.dismiss();
                        GroupInfo info = (GroupInfo)rst.getMessage();
                        groupInfo.setGroupKey(info.getGroupKey());
                        groupKeyEdit.setText(groupInfo.getGroupKey());
                        // Puts the cursor after the key so the user can edit from the end.
                        groupKeyEdit.setSelection(groupInfo.getGroupKey().length());
                        break;
                    default:
                        break;
                }
                break;
            case 6:
                rst = (ApiResponse)msg.obj;
                dialog.dismiss();
                // The upload reply's path replaces groupLogoPath, which the Complete button sends
                // later, and the new image is shown at once.
                groupLogoPath = (String)rst.getMessage();
                activity.loadImage("http://www.vr-server.example/vrbicycle" + groupLogoPath,groupLogoView);
                break;
        }
    }

    /**
     * Closes the dialog of the failed request. For 357 the null check covers a save from the
     * Complete button, which runs without any dialog having been created.
     */
    @Override
    protected void onFailure(Message msg) {
        switch (msg.what){
            case 6:
                dialog.dismiss();
                break;
            case 357:
                if (dialog != null){
                    dialog.dismiss();
                }
                break;
        }
    }

    @Override
    public String getTitle() {
        return getString(R.string.group_setting);
    }

    /**
     * Handles the logo steps in order: a camera or picker result is passed to the crop activity,
     * and the crop result, code 2, is encoded and uploaded.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == requestCodeTakePhoto || requestCode == requestCodePickPhoto){
            Uri uri;
            // For a camera result, the file written to photoPath is checked instead of the result
            // intent, and a missing file stops the flow with a toast.
            if (requestCode == requestCodeTakePhoto){
                uri = photoUri;
                File file = new File(photoPath);
                if (!file.exists()){
                    showToast(getString(R.string.cannot_get_photo));
                    return;
                }
            }else{
                // For a picker result, the content URI comes from the returned intent, and a null
                // intent ends the flow with a toast.
                if (data == null){
                    showToast(getString(R.string.get_photo_fail));
                    return;
                }
                uri =  data.getData();
                Log.i(logTag,"The uri from pick is " + (uri == null ? "null" : uri.toString()));
            }
            // The crop request asks for a square 1:1 region scaled to 220 by 220 pixels. The
            // cropped image comes back as a bitmap in the result extras under "data", not as a
            // file.
            Intent intent = new Intent("com.android.camera.action.CROP");
            // The read grant lets the crop activity open the FileProvider URI from the camera
            // step.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(uri, "image/*");
            intent.putExtra("crop", "true");
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("outputX", 220);
            intent.putExtra("outputY", 220);
            intent.putExtra("return-data", true);
            // Code 2 marks the crop result handled in the branch below.
            startActivityForResult(intent, 2);
        }else if (requestCode == 2){
            if (data == null){
                Log.w(logTag,"Data is null when crop image");
            }else{
                Bundle extras = data.getExtras();
                if (extras != null) {
                    // This progress dialog stays open until onSuccess or onFailure for request 6
                    // dismisses it.
                    showProgressDialog(getString(R.string.uploading_picture));
                    Bitmap photo = extras.getParcelable("data");
                    String base64Image = "";
                    try {
                        // The bitmap becomes Base64 text, which is then URL-encoded as UTF-8 so
                        // that characters such as +, / and = survive as a request parameter. If
                        // encoding throws, an empty string is uploaded.
                        base64Image = URLEncoder.encode(BitmapUtil.bitmapToBase64(photo),"UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    List<Object> params = new ArrayList<>(1);
                    params.add(base64Image);
                    requestRefresh(6,params);
                }
            }
            // The temporary camera file is removed after the crop step whether or not the crop
            // returned data, and the flag is cleared for the next photo.
            if (fromCamera && photoPath != null){
                File file = new File(photoPath);
                FileUtil.deleteFile(file);
                fromCamera = false;
            }
        }
    }

    /**
     * Routes row taps by id. Every screen opened with a bundle receives the group under
     * "groupInfo".
     */
    @Override
    public void onClick(View v) {
        Bundle bundle;
        switch (v.getId()){
            case R.id.cl_apply_list:
                bundle = new Bundle();
                bundle.putParcelable("groupInfo",groupInfo);
                activity.openFragment(GroupApplyListFragment.class,bundle);
                break;
            case R.id.cl_group_logo:
                showPhotoSourceDialog();
                break;
            case R.id.rl_group_name:
                showGroupInputDialog(true);
                break;
            case R.id.rl_group_introduce:
                showGroupInputDialog(false);
                break;
            case R.id.rl_group_album:
                bundle = new Bundle();
                // Tells the album screen it was opened from settings.
                bundle.putString("from","groupSetting");
                bundle.putParcelable("groupInfo",groupInfo);
                activity.openFragment(GroupAlbumFragment.class,bundle);
                break;
            case R.id.rl_group_address:
                // Opened without arguments. updateTitle reads groupLocation, longitude and
                // latitude when "from" is "address".
                activity.openFragment(GroupAddressFragment.class);
                break;
            case R.id.rl_group_type:
                showSixChoiceDialog(true);
                break;
            case R.id.rl_apply_authentic:
                bundle = new Bundle();
                bundle.putParcelable("groupInfo",groupInfo);
                activity.openFragment(GroupCertificationFragment.class,bundle);
                break;
            case R.id.rl_member_limit:
                showSixChoiceDialog(false);
                break;
            case R.id.rl_member_manage:
                bundle = new Bundle();
                bundle.putParcelable("groupInfo",groupInfo);
                // Opens the same member screen as hand-over below. Only the two flags differ:
                // isSetting is true here and isGiveLeader is true there.
                bundle.putBoolean("isSetting",true);
                bundle.putBoolean("isGiveLeader",false);
                activity.openFragment(GroupMemberFragment.class,bundle);
                break;
            case R.id.rl_give_leader:
                bundle = new Bundle();
                bundle.putParcelable("groupInfo",groupInfo);
                bundle.putBoolean("isSetting",false);
                bundle.putBoolean("isGiveLeader",true);
                activity.openFragment(GroupMemberFragment.class,bundle);
                break;
            case R.id.rl_dissolve_group:
                showDissolveDialog();
                break;
            default:
                break;
        }
    }

    /**
     * Shows a centred wrap-content dialog that ignores outside touches, so it stays until a
     * response handler dismisses it. It replaces the shared dialog reference.
     */
    private void showProgressDialog(String content){
        View view = getLayoutInflater().inflate(R.layout.dialog_progress,new LinearLayout(activity));
        TextView contentView = (TextView)view.findViewById(R.id.tv_content);
        contentView.setText(content);
        dialog = new Dialog(activity, R.style.DialogStyle);
        dialog.setContentView(view);
        if (dialog.getWindow() != null){
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.gravity = Gravity.CENTER;
        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialog.onWindowAttributesChanged(lp);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

    }

    /**
     * Bottom dialog for editing the name when isName is true, or the introduction otherwise. It
     * starts from the stored groupInfo text, not from a pending edit made earlier on this screen.
     */
    private void showGroupInputDialog(final boolean isName){
        View view;
        if (isName){
            view = getLayoutInflater().inflate(R.layout.dialog_group_input_name,new LinearLayout(activity));
        }else{
            view = getLayoutInflater().inflate(R.layout.dialog_group_input_introduce,new LinearLayout(activity));
        }
        final EditText editText = (EditText)view.findViewById(R.id.edit_text);
        TextView confirmView = (TextView)view.findViewById(R.id.tv_confirm);
        TextView cancelView = (TextView)view.findViewById(R.id.tv_cancel);
        String text;
        if (isName){
            text = groupInfo.getGroupName();
        }else{
            text = groupInfo.getGroupIntroduce();
        }
        editText.setText(text);
        // Places the cursor at the end of the prefilled text.
        editText.setSelection(text.length());
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()){
                    case R.id.tv_confirm:
                        // Empty text is refused with a toast and the dialog stays open, so only a
                        // non-empty value is ever stored.
                        if (TextUtils.isEmpty(editText.getText())){
                            showToast(getString(isName ? R.string.group_name_can_not_be_empty : R.string.group_introduce_can_not_be_empty));
                        }else{
                            dialog.dismiss();
                            // A new name also updates its label. No view in this class shows the
                            // introduction, so that value is only kept for the save request.
                            if (isName){
                                groupName = editText.getText().toString();
                                groupNameView.setText(groupName);
                            }else{
                                groupIntroduce = editText.getText().toString();
                            }
                        }
                        break;
                    case R.id.tv_cancel:
                        dialog.dismiss();
                        break;
                    default:
                        break;
                }
            }
        };
        confirmView.setOnClickListener(clickListener);
        cancelView.setOnClickListener(clickListener);
        dialog = new Dialog(activity, R.style.DialogStyle);
        dialog.setContentView(view);
        if (dialog.getWindow() != null){
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            lp.gravity = Gravity.BOTTOM;
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            // The name dialog wraps its content, and the introduction dialog takes 32 percent of
            // screenHeight. For example, 1920 pixels gives (int)614.4 = 614.
            lp.height = isName ? WindowManager.LayoutParams.WRAP_CONTENT : (int)(screenHeight * 0.32);
            dialog.onWindowAttributesChanged(lp);
        }
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * One six-row bottom dialog serves two choices. With isJoinType it offers open, key and audit
     * on rows 1, 2 and 6; otherwise it makes rows 3 to 5 visible and lists limits from 100 to
     * 3000.
     */
    private void showSixChoiceDialog(final boolean isJoinType){
        View view = getLayoutInflater().inflate(R.layout.dialog_six_text_choose_one,new LinearLayout(activity));
        TextView view1 = (TextView)view.findViewById(R.id.tv1);
        TextView view2 = (TextView)view.findViewById(R.id.tv2);
        TextView view3 = (TextView)view.findViewById(R.id.tv3);
        TextView view4 = (TextView)view.findViewById(R.id.tv4);
        TextView view5 = (TextView)view.findViewById(R.id.tv5);
        TextView view6 = (TextView)view.findViewById(R.id.tv6);
        if (isJoinType){
            view1.setText(getString(R.string.group_join_type_open));
            view2.setText(getString(R.string.group_join_type_key));
            view6.setText(getString(R.string.group_join_type_audit));
        }else{
            view3.setVisibility(View.VISIBLE);
            view4.setVisibility(View.VISIBLE);
            view5.setVisibility(View.VISIBLE);
            view1.setText(getString(R.string.person_with_number,100));
            view2.setText(getString(R.string.person_with_number,200));
            view3.setText(getString(R.string.person_with_number,500));
            view4.setText(getString(R.string.person_with_number,1000));
            view5.setText(getString(R.string.person_with_number,2000));
            view6.setText(getString(R.string.person_with_number,3000));
        }
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For join type, any tap closes the dialog. Rows map to joinType 1 for open, 3 for
                // key and 2 for audit, the same values updateTitle's switch handles.
                if (isJoinType){
                    dialog.dismiss();
                    switch (v.getId()){
                        case R.id.tv1:
                            groupKeyEdit.setVisibility(View.GONE);
                            joinType = 1;
                            typeView.setText(getString(R.string.group_join_type_open_with_explain));
                            break;
                        case R.id.tv2:
                            groupKeyEdit.setVisibility(View.VISIBLE);
                            joinType = 3;
                            typeView.setText(getString(R.string.key_group));
                            // Choosing key clears the field and focuses it so a new key can be
                            // typed before saving.
                            groupKeyEdit.setText("");
                            groupKeyEdit.requestFocus();
                            break;
                        case R.id.tv6:
                            groupKeyEdit.setVisibility(View.GONE);
                            joinType = 2;
                            typeView.setText(getString(R.string.group_join_type_audit_with_explain));
                            break;
                        default:
                            break;
                    }
                }else{
                    // A member limit below the current member count is refused with a toast, and
                    // the return leaves the dialog open. For example, with 150 members, tapping
                    // 100 is refused, while tapping 200 sets memberLimit to 200 and copies the row
                    // text into the label.
                    switch (v.getId()){
                        case R.id.tv1:
                            if (Integer.valueOf(groupInfo.getGroupMemberNum()) > 100){
                                showToast(getString(R.string.group_member_limit_can_not_be_low));
                                return;
                            }
                            memberLimit = 100;
                            memberLimitView.setText(((TextView)v).getText());
                            break;
                        case R.id.tv2:
                            if (Integer.valueOf(groupInfo.getGroupMemberNum()) > 200){
                                showToast(getString(R.string.group_member_limit_can_not_be_low));
                                return;
                            }
                            memberLimit = 200;
                            memberLimitView.setText(((TextView)v).getText());
                            break;
                        case R.id.tv3:
                            if (Integer.valueOf(groupInfo.getGroupMemberNum()) > 500){
                                showToast(getString(R.string.group_member_limit_can_not_be_low));
                                return;
                            }
                            memberLimit = 500;
                            memberLimitView.setText(((TextView)v).getText());
                            break;
                        case R.id.tv4:
                            if (Integer.valueOf(groupInfo.getGroupMemberNum()) > 1000){
                                showToast(getString(R.string.group_member_limit_can_not_be_low));
                                return;
                            }
                            memberLimit = 1000;
                            memberLimitView.setText(((TextView)v).getText());
                            break;
                        case R.id.tv5:
                            if (Integer.valueOf(groupInfo.getGroupMemberNum()) > 2000){
                                showToast(getString(R.string.group_member_limit_can_not_be_low));
                                return;
                            }
                            memberLimit = 2000;
                            memberLimitView.setText(((TextView)v).getText());
                            break;
                        case R.id.tv6:
                            if (Integer.valueOf(groupInfo.getGroupMemberNum()) > 3000){
                                showToast(getString(R.string.group_member_limit_can_not_be_low));
                                return;
                            }
                            memberLimit = 3000;
                            memberLimitView.setText(((TextView)v).getText());
                            break;
                        default:
                            break;
                    }
                    // Reached only after a valid choice or a tap on a view that none of the six
                    // cases match.
                    dialog.dismiss();
                }
            }
        };
        view1.setOnClickListener(clickListener);
        view2.setOnClickListener(clickListener);
        view3.setOnClickListener(clickListener);
        view4.setOnClickListener(clickListener);
        view5.setOnClickListener(clickListener);
        view6.setOnClickListener(clickListener);
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        dialog = new Dialog(activity, R.style.DialogStyle);
        dialog.setContentView(view);
        if (dialog.getWindow() != null){
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.gravity = Gravity.BOTTOM;
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialog.onWindowAttributesChanged(lp);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Bottom dialog offering the camera or the album. Every tap, cancel included, dismisses it
     * before acting.
     */
    private void showPhotoSourceDialog(){
        View view = getLayoutInflater().inflate(R.layout.dialog_group_two_choose_one,new LinearLayout(activity));
        TextView cancelView = (TextView)view.findViewById(R.id.tv_cancel);
        TextView takePhotoView = (TextView)view.findViewById(R.id.tv_one);
        TextView choosePhotoAlbumView = (TextView)view.findViewById(R.id.tv_two);
        takePhotoView.setText(getString(R.string.take_photo));
        choosePhotoAlbumView.setText(getString(R.string.choose_form_photo_album));
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                switch (v.getId()){
                    case R.id.tv_one:
                        // The camera opens at once when the permission is held. Otherwise the
                        // permission is requested with code 300, and onRequestPermissionsResult
                        // calls takePhoto once it is granted. Both branches make the same request,
                        // and the rationale branch only adds a log line.
                        if (ContextCompat.checkSelfPermission(activity,Manifest.permission.CAMERA)
                                == PackageManager.PERMISSION_GRANTED){
                            takePhoto();
                        }else{
                            if (ActivityCompat.shouldShowRequestPermissionRationale(activity,Manifest.permission.CAMERA)){
                                Log.i(logTag,"This need some explain");
                                ActivityCompat.requestPermissions(activity,new String[]{Manifest.permission.CAMERA},requestCodePermission);
                            }else{
                                ActivityCompat.requestPermissions(activity,new String[]{Manifest.permission.CAMERA},requestCodePermission);
                            }
                        }
                        break;
                    case R.id.tv_two:
                        // Clearing fromCamera keeps onActivityResult from deleting a camera file
                        // after a picked image is cropped.
                        fromCamera = false;
                        Intent pickIntent = new Intent(Intent.ACTION_PICK);
                        pickIntent.setType("image/*");
                        pickIntent.setAction(Intent.ACTION_GET_CONTENT);
                        startActivityForResult(pickIntent,requestCodePickPhoto);
                        break;
                    default:
                        break;
                }
            }
        };
        cancelView.setOnClickListener(clickListener);
        takePhotoView.setOnClickListener(clickListener);
        choosePhotoAlbumView.setOnClickListener(clickListener);
        dialog = new Dialog(activity, R.style.DialogStyle);
        dialog.setContentView(view);
        if (dialog.getWindow() != null){
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            lp.gravity = Gravity.BOTTOM;
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            dialog.onWindowAttributesChanged(lp);
        }
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == requestCodePermission){
            // An empty results array counts as not granted, and a denial does nothing further.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                takePhoto();
            }
        }
    }

    /**
     * Builds a time-named JPEG path in the photo directory, exposes it through the FileProvider
     * authority and asks the camera to write there. onActivityResult later reads photoPath and
     * photoUri back.
     */
    private void takePhoto(){
        fromCamera = true;
        // The name is the current time to the second, 14 digits in the given pattern, followed by
        // .jpg.
        String name = DateUtil.formatCurrentTime("yyyyMMddHHmmss") +  ".jpg";
        photoPath = FileUtil.getPhotoDirPath(activity) + name;
        File file = new File(photoPath);
        // The authority string must match a provider declared for the app, otherwise getUriForFile
        // throws IllegalArgumentException.
        photoUri = FileProvider.getUriForFile(activity,"com.quasanor.VRSportSimple.fileProvider",file);
        Log.i(logTag,"The take photo path is " + photoPath);
        Log.i(logTag,"The take photo uri is " + photoUri.toString());
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        startActivityForResult(intent,requestCodeTakePhoto);
    }

    /**
     * Centred confirm dialog. Any tap closes it, and only the confirm row sends the dissolve
     * request.
     */
    private void showDissolveDialog(){
        View view = getLayoutInflater().inflate(R.layout.dialog_notify,new LinearLayout(activity));
        TextView textView = (TextView)view.findViewById(R.id.tv_text);
        RelativeLayout confirmLayout = (RelativeLayout)view.findViewById(R.id.ly_confirm);
        RelativeLayout cancelLayout = (RelativeLayout)view.findViewById(R.id.ly_cancel);
        textView.setText(getString(R.string.is_dissolve_group));
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (v.getId() == R.id.ly_confirm){
                    // Uses the same 14 slots with only the group id, the user id and two fixed
                    // values set. The 0L matches case 0 in onSuccess, which sets the reload flags
                    // and opens HomeFragment with pendingTab 3.
                    List<Object> params = new ArrayList<>(14);
                    params.add(groupInfo.getGroupId());
                    params.add(app.getCurrentUserId());
                    params.add("");
                    params.add("");
                    params.add("");
                    params.add("0");
                    params.add("");
                    params.add("");
                    params.add("");
                    params.add("");
                    params.add("");
                    params.add("");
                    params.add("1");
                    params.add("");
                    sendRequest(357,0L,params);
                }
            }
        };
        confirmLayout.setOnClickListener(clickListener);
        cancelLayout.setOnClickListener(clickListener);
        dialog = new Dialog(activity, R.style.DialogStyle);
        dialog.setContentView(view);
        if (dialog.getWindow() != null){
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            lp.gravity = Gravity.CENTER;
            // The width is 80 percent of screenWidth. For example, 1080 pixels gives 864.
            lp.width = (int)(screenWidth * 0.8);
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            dialog.onWindowAttributesChanged(lp);
        }
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

}
