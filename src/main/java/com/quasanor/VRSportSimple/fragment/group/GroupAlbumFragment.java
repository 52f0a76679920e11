/*
 * Shows a group's album as a three-column grid and lets the user add or remove images before
 * saving the changes to the server. updateTitle fills imageUrls from the groupInfo argument. The
 * add button opens a chooser for the camera or the gallery, and the result arrives in
 * onActivityResult. That method compresses and encodes the picture and sends request 358. On
 * success, the returned URL is appended to the grid. The delete button shows per-item remove
 * icons, and removals change only the local list. The complete button sends request 357 with the
 * remaining URLs joined into one string, and on success it refreshes groupInfo. The dialog field
 * is shared by the chooser and the progress dialog, so onSuccess and onFailure dismiss whichever
 * was shown last.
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
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.Guideline;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quasanor.VRSportSimple.R;
import com.quasanor.VRSportSimple.adapter.GroupAlbumAdapter;
import com.quasanor.VRSportSimple.adapter.OnItemClickListener;
import com.quasanor.VRSportSimple.application.BaseApplication;
import com.quasanor.VRSportSimple.fragment.CheckImgFragment;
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

public class GroupAlbumFragment extends BaseFragment implements View.OnClickListener {

    /**
     * True only between takePhoto and the deletion of its file in onActivityResult; a gallery pick
     * clears it, so a picked image is never deleted.
     */
    private boolean takingPhoto;
    /**
     * takePhotoRequest and pickPhotoRequest are told apart in onActivityResult; permissionRequest
     * is matched in onRequestPermissionsResult.
     */
    private final int takePhotoRequest=0;
    private final int pickPhotoRequest=1;
    private final int permissionRequest = 300;
    private final String logTag="GroupAlbumFragment";
    private String photoPath;
    /**
     * Reassigned by both showPhotoChooser and showProgressDialog, so only the most recent dialog
     * can be dismissed through this field.
     */
    private Dialog dialog;

    private GroupInfo groupInfo;
    private RelativeLayout addButton;
    private GroupAlbumAdapter adapter;
    private RelativeLayout completeButton;
    private RelativeLayout deleteButton;
    /**
     * This same list instance is handed to the adapter in initViews, which is why updateTitle
     * clears and refills it instead of assigning a new list.
     */
    private ArrayList<String> imageUrls=new ArrayList<>();   //相册图片地址
    private TextView titleView2;
    private BaseApplication app;

    //将余下的图片URL集合拼装成字符串（URL用“,”分隔）以方便传输
    private String joinUrls(List<String> list) {
        // An empty album sends the literal "clear" rather than an empty string; for example,
        // ["a","b","c"] becomes "a,b,c".
        if (list.size()==0)return "clear";  //一张图片都没有返回clear
        StringBuilder builder=new StringBuilder();
        for (int i=0;i<list.size();i++){
            builder.append(list.get(i));
            // Adds a comma after every element except the last, so ["a"] gives "a" with no
            // trailing separator.
            builder.append(i==list.size()-1?"":",");
        }
        return builder.toString();
    }

    /**
     * Not cancelable by an outside touch, so it stays up until onSuccess or onFailure dismisses it
     * through the shared field.
     */
    private void showProgressDialog(String message) {
        //初始化dialog布局
        View view= getLayoutInflater().inflate(R.layout.dialog_progress,new LinearLayout(activity));
        TextView tvContent=view.findViewById(R.id.tv_content);
        tvContent.setText(message);

        //创建dialog对象
        dialog = new Dialog(activity, R.style.DialogStyle);
        //设置属性
        dialog.setContentView(view);
        if (dialog.getWindow()!=null)dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        // Centred and sized to its content; the changed attributes take effect through
        // onWindowAttributesChanged.
        params.gravity = Gravity.CENTER;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.onWindowAttributesChanged(params);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    //照片选择对话窗
    private void showPhotoChooser() {
        View view=getLayoutInflater().inflate(R.layout.dialog_group_two_choose_one,new LinearLayout(activity));
        TextView cancel=(TextView)view.findViewById(R.id.tv_cancel);
        TextView one=(TextView)view.findViewById(R.id.tv_one);
        TextView two=(TextView)view.findViewById(R.id.tv_two);
        one.setText(getString(R.string.take_photo));
        two.setText(getString(R.string.choose_form_photo_album));
        View.OnClickListener clickListener=new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Dismissed before branching, so the cancel view needs no case of its own.
                dialog.dismiss();
                switch (view.getId()) {
                    case R.id.tv_one:
                        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)== PackageManager.PERMISSION_GRANTED){
                            takePhoto();
                        }else {
                            // Both branches ask for the permission, and a grant is answered in
                            // onRequestPermissionsResult.
                            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)) {
                                Log.i(logTag,"This need some explain");
                                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, permissionRequest);
                            } else {
                                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, permissionRequest);
                            }
                        }
                        break;
                    case R.id.tv_two:
                        // Cleared here so that onActivityResult does not delete anything after a
                        // gallery pick.
                        takingPhoto=false;
                        Intent intent = new Intent(Intent.ACTION_PICK);
                        intent.setType("image/*");
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        startActivityForResult(intent, pickPhotoRequest);
                        break;
                }
            }
        };
        cancel.setOnClickListener(clickListener);
        one.setOnClickListener(clickListener);
        two.setOnClickListener(clickListener);

        //创建dialog对象
        dialog = new Dialog(activity, R.style.DialogStyle);
        //设置属性
        dialog.setContentView(view);
        if (dialog.getWindow()!=null){
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            // Anchored to the bottom at full width; unlike the progress dialog, an outside touch
            // dismisses it.
            params.gravity = Gravity.BOTTOM;
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            dialog.onWindowAttributesChanged(params);
        }
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    //拍照获取图片
    private void takePhoto() {
        // Set before launching the camera, so that onActivityResult deletes the temporary file
        // after uploading it.
        takingPhoto=true;
        // The name is a 14-digit timestamp to the second, so two captures in the same second would
        // share one file.
        photoPath= FileUtil.getPhotoDirPath(activity)+ DateUtil.formatCurrentTime("yyyyMMddHHmmss")+".jpg";
        // The authority must match a FileProvider declared for the app, or getUriForFile throws
        // IllegalArgumentException.
        Uri photoUri = FileProvider.getUriForFile(activity,
                "com.quasanor.VRSportSimple.fileProvider", new File(photoPath));
        Log.i(logTag,"The take photo path is "+photoPath);
        Log.i(logTag,"The take photo uri is "+photoUri.toString());

        Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        takePhotoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The camera writes into photoPath, which is why onActivityResult checks that this file
        // exists instead of reading the returned Intent.
        takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        startActivityForResult(takePhotoIntent, takePhotoRequest);
    }

    @Override
    protected void initViews() {
        setTitleHidden(true);
        Guideline guideline = (Guideline) findViewById2(R.id.guide_line_title);
        // The fragment hides the shared title and draws its own; the guideline pushes the content
        // below the title bar's height.
        guideline.setGuidelineBegin(getTitleView().getTitleBarHeight());
        (findViewById2(R.id.rl_title_back)).setOnClickListener(this);
        titleView2 = (TextView) findViewById2(R.id.tv_title);
        addButton = (RelativeLayout) findViewById2(R.id.rl_add);
        deleteButton = (RelativeLayout) findViewById2(R.id.rl_delete);
        completeButton = (RelativeLayout) findViewById2(R.id.rl_complete);
        addButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        completeButton.setOnClickListener(this);

        adapter = new GroupAlbumAdapter(activity, imageUrls);
        adapter.setItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Bundle bundle=new Bundle();
                // The viewer gets the clicked index and the live URL list, with isAbsolute set to
                // false.
                bundle.putInt("index",position);
                bundle.putBoolean("isAbsolute",false);
                bundle.putStringArrayList("urlList", imageUrls);
                activity.openFragment(CheckImgFragment.class, bundle);
            }
        });
        adapter.setDeleteClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The removal is only local; the server sees it when the complete button sends
                // joinUrls(imageUrls).
                imageUrls.remove(position);
                adapter.notifyItemRemoved(position);
                adapter.notifyItemRangeChanged(position,adapter.getItemCount());  //一处修改，只会刷新此处到最后的数据
                titleView2.setText(getString(R.string.group_album_with_piece_number,imageUrls.size()));
            }
        });

        RecyclerView recyclerView = (RecyclerView) findViewById2(R.id.recyclerView);
        // Three columns per row.
        recyclerView.setLayoutManager(new GridLayoutManager(activity, 3));
        recyclerView.setAdapter(adapter);
        app = (BaseApplication) getApplicationInstance();
    }

    @Override
    public void onSuccess(Message msg) {
        switch (msg.what){
            // The reply's message is a GroupInfo that refreshes the held groupInfo in place, and
            // the add and delete buttons come back.
            case 357:
                ApiResponse refreshResponse=(ApiResponse)msg.obj;
                dialog.dismiss();
                deleteButton.setVisibility(View.VISIBLE);
                addButton.setVisibility(View.VISIBLE);
                completeButton.setVisibility(View.GONE);
                groupInfo.refreshInfo((GroupInfo) refreshResponse.getMessage());
                break;
            case 358:
                ApiResponse newImage=(ApiResponse)msg.obj;
                dialog.dismiss();
                ((ArrayList) imageUrls).add(newImage.getMessage());
                adapter.notifyDataSetChanged();
                titleView2.setText(getString(R.string.group_album_with_piece_number,imageUrls.size()));
                break;
        }
    }

    @Override
    protected void onFailure(Message msg) {
        // On failure only the progress dialog closes; the button visibility set by the add or
        // delete click stays as it was.
        switch (msg.what){
            case 357:
            case 358:
                dialog.dismiss();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Same as the title back button: it returns with from=album and consumes the key, while
        // other keys are not consumed.
        if (keyCode==KeyEvent.KEYCODE_BACK){
            Bundle bundle = new Bundle();
            bundle.putString("from","album");
            activity.showPreviousFragment(bundle);
            return true;
        }
        return false;
    }

    @Override
    public void updateTitle() {
        Bundle arg= getFragmentArguments();
        String from=arg.getString("from","");
        // When the arguments say from=checkImg, nothing is reloaded, so local removals that have
        // not been saved are kept.
        if (from.equals("checkImg"))return;
        completeButton.setVisibility(View.GONE);
        deleteButton.setVisibility(View.VISIBLE);
        addButton.setVisibility(View.VISIBLE);
        groupInfo = arg.getParcelable("groupInfo");
        // With no groupInfo argument, the list keeps its previous contents, but the title count is
        // still refreshed.
        if (groupInfo!=null){
            imageUrls.clear();
            imageUrls.addAll(groupInfo.getGroupImageList());
            adapter.setDeleteVisible(false);
            adapter.notifyDataSetChanged();
        }
        titleView2.setText(getString(R.string.group_album_with_piece_number,imageUrls.size()));
    }

    @Override
    public String getTitle() {
        return "";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_group_album;
    }

    @Override
    public int getBackgroundResId() {
        return R.color.white;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The camera path succeeds if the output file exists; the gallery path needs a non-null
        // Intent whose Uri FileUtil turns into a file path.
        if (requestCode==takePhotoRequest||requestCode==pickPhotoRequest){
            String absolutePath;
            if (requestCode==takePhotoRequest){
                if (!new File(photoPath).exists()){
                    showToast(getString(R.string.cannot_get_photo));
                    return;
                }
                absolutePath=photoPath;
            }else {
                if (data ==null){
                    showToast(getString(R.string.get_photo_fail));
                    return;
                }
                absolutePath = FileUtil.getPathFromUri(activity, data.getData());
            }

            showProgressDialog(getString(R.string.uploading_picture));
            Bitmap bitmap = BitmapUtil.compressBitmap(BitmapUtil.loadBitmap(activity,absolutePath), 100);
            List<Object> addImgList = new ArrayList<>(2);
            String base64Text="";
            try {
                // URL-encoding lets the base64 text keep its "+", "/" and "=" characters in
                // transit; if encoding fails, an empty string is sent.
                base64Text = URLEncoder.encode(BitmapUtil.bitmapToBase64(bitmap),"UTF-8");  //图片转Base64格式
            }catch (UnsupportedEncodingException e){
                e.printStackTrace();
            }
            // Request 358 carries two items in this order: the encoded image, then the group id.
            addImgList.add(base64Text);
            addImgList.add(groupInfo.getGroupId());
            requestRefresh(358, addImgList);

            // The bitmap is already in memory, so the captured file can be deleted as soon as the
            // upload is queued.
            if (takingPhoto&&photoPath!=null){
                Log.i(logTag,"Now will be delete file by uri");
                FileUtil.deleteFile(new File(photoPath));
                takingPhoto=false;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.rl_title_back:
                Bundle bundle = new Bundle();
                bundle.putString("from","album");
                activity.showPreviousFragment(bundle);
                break;
            case R.id.rl_add:
                // Only the complete button remains visible while the chooser is open.
                deleteButton.setVisibility(View.GONE);
                addButton.setVisibility(View.GONE);
                completeButton.setVisibility(View.VISIBLE);
                showPhotoChooser();
                break;
            case R.id.rl_delete:
                adapter.setDeleteVisible(true);
                // Shows the remove icon on every item.
                adapter.notifyItemRangeChanged(0,adapter.getItemCount());  //一处修改，只刷新此处到最后的数据
                deleteButton.setVisibility(View.GONE);
                addButton.setVisibility(View.GONE);
                completeButton.setVisibility(View.VISIBLE);
                break;
            case R.id.rl_complete:
                adapter.setDeleteVisible(false);
                adapter.notifyItemRangeChanged(0,adapter.getItemCount());  //一处修改，只刷新此处到最后的数据
                showProgressDialog(getString(R.string.uploading_data));
                // The request body has 14 items: group id, user id, nine empty strings, the joined
                // URLs, "1", and one empty string.
                List<Object> dataList = new ArrayList<>(14);
                dataList.add(groupInfo.getGroupId());
                dataList.add(app.getCurrentUserId());
                dataList.add("");
                dataList.add("");
                dataList.add("");
                dataList.add("");
                dataList.add("");
                dataList.add("");
                dataList.add("");
                dataList.add("");
                dataList.add("");
                dataList.add(joinUrls(imageUrls));  //发送拼接好的图片URL字符串
                dataList.add("1");
                dataList.add("");
                requestData(357, dataList);
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == permissionRequest){
            // Only the first result is read, since one permission was requested; a denial does
            // nothing.
            if (grantResults.length>0&&grantResults[0]==PackageManager.PERMISSION_GRANTED){
                takePhoto();
            }
        }
    }
}
