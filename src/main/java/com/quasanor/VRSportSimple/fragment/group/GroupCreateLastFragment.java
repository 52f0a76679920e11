/*
 * Collects the remaining group settings (sport type, member limit, join type with an optional
 * four-digit key, and location) and submits them together with the name, logo path and
 * introduction taken from the fragment arguments. The three choice rows share one bottom sheet,
 * showTypeDialog, which fills six slots according to a selector code and writes the picked value
 * back into fields. The location row opens GroupAddressFragment. When the arguments' from is not
 * "first", updateTitle reads a location from them. The next-step button validates the fields,
 * shows a progress dialog, sets submitting and sends request 350. The 350 callbacks release both,
 * and a created group is passed on to GroupCreateFinishFragment.
 */
package com.quasanor.VRSportSimple.fragment.group;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quasanor.VRSportSimple.R;
import com.quasanor.VRSportSimple.application.BaseApplication;
import com.quasanor.VRSportSimple.http.ApiResponse;
import com.quasanor.VRSportSimple.httpbean.group.GroupInfo;
import com.solrolin.framework.BaseFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GroupCreateLastFragment extends BaseFragment implements View.OnClickListener {

    /**
     * -1 means no limit has been chosen yet. The submit handler refuses to send while it stays -1,
     * and updateTitle resets it to -1 when the page is reached from the first page.
     */
    private int memberLimit = -1;
    /**
     * Values sent to the server. sportType is 0, 1 or 2 for the tv1, tv2 or tv6 choice. joinType
     * is 1 for tv1, 3 for tv2 (the key choice) and 2 for tv6, as set in showTypeDialog's listener.
     */
    private byte sportType, joinType;
    private TextView sportTypeView, memberLimitView, joinTypeView, locationView;
    private EditText groupKeyInput;
    /**
     * Name, logo path and introduction come from the arguments in updateTitle. Longitude and
     * latitude start from shared preferences and are replaced when a location arrives in the
     * arguments.
     */
    private String groupName, groupLogoPath, groupIntroduce;
    private String longitude, latitude, location;
    private BaseApplication application;
    /**
     * Holds whichever dialog was created last, either the choice sheet or the progress dialog.
     * Each show method overwrites it, and the 350 callbacks dismiss it.
     */
    private Dialog dialog;
    /**
     * Selector codes for showTypeDialog, not server values. Being final with constant initializers
     * makes them constant expressions, so the switch statements can use them as case labels.
     */
    private final byte sportTypeCode = 0, joinTypeCode = 1, memberLimitCode = 2;
    /**
     * Set when request 350 is sent and cleared in both 350 callbacks, so repeated taps on next
     * step send only one request while one is in flight.
     */
    private boolean submitting;

    /**
     * Builds a new sheet on every call from a six-slot layout. Only the member limit selector
     * fills all six slots; the other two selectors fill tv1, tv2 and tv6.
     */
    private void showTypeDialog(final byte type) {
        LinearLayout container = new LinearLayout(activity);
        View view = getLayoutInflater().inflate(R.layout.dialog_six_text_choose_one, container);
        final TextView item1 = (TextView) view.findViewById(R.id.tv1);
        final TextView item2 = (TextView) view.findViewById(R.id.tv2);
        final TextView item3 = (TextView) view.findViewById(R.id.tv3);
        final TextView item4 = (TextView) view.findViewById(R.id.tv4);
        final TextView item5 = (TextView) view.findViewById(R.id.tv5);
        final TextView item6 = (TextView) view.findViewById(R.id.tv6);

        // Slots 3 to 5 are made visible only for the member limit; the other selectors leave them
        // as the layout defines them.
        if (type == memberLimitCode) {
            item3.setVisibility(View.VISIBLE);
            item4.setVisibility(View.VISIBLE);
            item5.setVisibility(View.VISIBLE);
        }

        switch (type) {
            case sportTypeCode:
                item1.setText(getString(R.string.run_group));
                item2.setText(getString(R.string.riding_group));
                item6.setText(getString(R.string.rowing_group));
                break;
            case joinTypeCode:
                item1.setText(getString(R.string.group_join_type_open));
                item2.setText(getString(R.string.group_join_type_key));
                item6.setText(getString(R.string.group_join_type_audit));
                break;
            case memberLimitCode:
                item1.setText(getString(R.string.person_with_number, 100));
                item2.setText(getString(R.string.person_with_number, 200));
                item3.setText(getString(R.string.person_with_number, 500));
                item4.setText(getString(R.string.person_with_number, 1000));
                item5.setText(getString(R.string.person_with_number, 2000));
                item6.setText(getString(R.string.person_with_number, 3000));
                break;
        }
        // One listener serves all slots: it dismisses the sheet, then the captured type picks the
        // field and the clicked id picks the value. For example, tapping tv4 in the member limit
        // sheet sets memberLimit to 1000 and copies that slot's label into memberLimitView.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                switch (type) {
                    case sportTypeCode:
                        switch (v.getId()) {
                            case R.id.tv1:
                                sportTypeView.setText(item1.getText());
                                sportType = 0;
                                break;
                            case R.id.tv2:
                                sportTypeView.setText(item2.getText());
                                sportType = 1;
                                break;
                            case R.id.tv6:
                                sportTypeView.setText(item6.getText());
                                sportType = 2;
                                break;
                        }
                        break;
                    case joinTypeCode:
                        // Open and audit hide the key field. The key choice shows it and moves
                        // focus to it so the four digits can be typed next.
                        switch (v.getId()) {
                            case R.id.tv1:
                                groupKeyInput.setVisibility(View.GONE);
                                joinType = 1;
                                joinTypeView.setText(getString(R.string.group_join_type_open_with_explain));
                                break;
                            case R.id.tv2:
                                groupKeyInput.setVisibility(View.VISIBLE);
                                joinType = 3;
                                joinTypeView.setText(getString(R.string.group_join_type_key));
                                groupKeyInput.requestFocus();
                                break;
                            case R.id.tv6:
                                groupKeyInput.setVisibility(View.GONE);
                                joinType = 2;
                                joinTypeView.setText(getString(R.string.group_join_type_audit_with_explain));
                                break;
                        }
                        break;
                    case memberLimitCode:
                        switch (v.getId()) {
                            case R.id.tv1:
                                memberLimit = 100;
                                memberLimitView.setText(item1.getText());
                                break;
                            case R.id.tv2:
                                memberLimit = 200;
                                memberLimitView.setText(item2.getText());
                                break;
                            case R.id.tv3:
                                memberLimit = 500;
                                memberLimitView.setText(item3.getText());
                                break;
                            case R.id.tv4:
                                memberLimit = 1000;
                                memberLimitView.setText(item4.getText());
                                break;
                            case R.id.tv5:
                                memberLimit = 2000;
                                memberLimitView.setText(item5.getText());
                                break;
                            case R.id.tv6:
                                memberLimit = 3000;
                                memberLimitView.setText(item6.getText());
                                break;
                        }
                        break;
                }
            }
        };
        // Slots 3 to 5 get the listener even when they stay hidden; they can only be tapped once
        // made visible.
        item1.setOnClickListener(listener);
        item2.setOnClickListener(listener);
        item3.setOnClickListener(listener);
        item4.setOnClickListener(listener);
        item5.setOnClickListener(listener);
        item6.setOnClickListener(listener);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        dialog = new Dialog(activity, R.style.DialogStyle);
        dialog.setContentView(view);
        if (dialog.getWindow() != null) {
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // The sheet sits at the bottom at full width and closes on an outside touch. Closing it
        // without a tap leaves the previous selection unchanged.
        WindowManager.LayoutParams windowManagerParams = dialog.getWindow().getAttributes();
        windowManagerParams.gravity = Gravity.BOTTOM;
        windowManagerParams.width = LayoutParams.MATCH_PARENT;
        windowManagerParams.height = LayoutParams.WRAP_CONTENT;
        dialog.onWindowAttributesChanged(windowManagerParams);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Centered, and an outside touch does not close it, so it stays up until a 350 callback
     * dismisses it through the shared dialog field.
     */
    private void showProgressDialog(String WordStr) {
        LinearLayout container = new LinearLayout(activity);
        View view = getLayoutInflater().inflate(R.layout.dialog_progress, container);
        TextView content = (TextView) view.findViewById(R.id.tv_content);
        content.setText(WordStr);
        dialog = new Dialog(activity, R.style.DialogStyle);
        dialog.setContentView(view);
        if (dialog.getWindow() != null) {
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        WindowManager.LayoutParams windowManagerParams = dialog.getWindow().getAttributes();
        windowManagerParams.gravity = Gravity.CENTER;
        windowManagerParams.width = LayoutParams.WRAP_CONTENT;
        windowManagerParams.height = LayoutParams.WRAP_CONTENT;
        dialog.onWindowAttributesChanged(windowManagerParams);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    @Override
    protected void initViews() {
        setLeftIcon(R.drawable.title_back, null);
        // Checks run in order: duplicate tap, member limit, location, then the key when joinType
        // is 3. The first failing check shows a toast and nothing is sent.
        setRightText(getString(R.string.next_step), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //防止重复提交
                if (submitting) {
                    return;
                }
                if (memberLimit == -1) {
                    showToast(getString(R.string.please_choose_member_max));
                    return;
                }
                if (TextUtils.isEmpty(location)) {
                    showToast(getString(R.string.please_choose_group_location));
                    return;
                }
                //如果加群方式是key，需要检查是否输入key
                if (joinType == 3) {
                    String input = groupKeyInput.getText().toString();
                    if (TextUtils.isEmpty(input)) {
                        showToast(getString(R.string.please_input_group_key));
                        return;
                    }
                    // The key must be exactly four digits: "0427" passes, while "427", "04275" and
                    // "04a7" fail.
                    String regEx = "^\\d{4}$";
                    Pattern pat = Pattern.compile(regEx);
                    Matcher mat = pat.matcher(input);
                    boolean flag = mat.matches();
                    if (!flag) {
                        showToast(getString(R.string.key_is_not_four_number));
                        return;
                    }
                }
                // The progress dialog replaces the dialog field, and submitting is set before the
                // request goes out so a second tap returns early.
                showProgressDialog(getString(R.string.uploading_data));
                submitting = true;

                // The values are read by position, so this order must be kept. The key field's
                // text is added for every join type, not only for 3.
                List<Object> list = new ArrayList<>(10);
                list.add(groupName);//群名称
                list.add(groupLogoPath);//logo路径
                list.add(sportType);//运动类型
                list.add(joinType);//加群方式
                list.add(longitude);//经度
                list.add(latitude);//纬度
                list.add(location);//地址
                list.add(application.getCurrentUserId());//创建人ID
                list.add(groupIntroduce);//群介绍
                list.add(groupKeyInput.getText().toString());//加群关键字
                list.add(memberLimit);//群容量
                // onSuccess and onFailure below handle the what code 350.
                requestData(350, list);
            }
        });
        getTitleView().getRightTextView().setTextColor(getColor(R.color.theme_color));

        RelativeLayout rl_sport_type = (RelativeLayout) findViewById2(R.id.rl_sport_type);
        RelativeLayout rl_member_limit = (RelativeLayout) findViewById2(R.id.rl_member_limit);
        RelativeLayout rl_join_type = (RelativeLayout) findViewById2(R.id.rl_join_type);
        RelativeLayout rl_location = (RelativeLayout) findViewById2(R.id.rl_location);
        rl_sport_type.setOnClickListener(this);
        rl_member_limit.setOnClickListener(this);
        rl_join_type.setOnClickListener(this);
        rl_location.setOnClickListener(this);

        sportTypeView = (TextView) findViewById2(R.id.tv_sport_type);
        memberLimitView = (TextView) findViewById2(R.id.tv_member_limit);
        joinTypeView = (TextView) findViewById2(R.id.tv_join_type);
        locationView = (TextView) findViewById2(R.id.tv_location);
        groupKeyInput = (EditText) findViewById2(R.id.et_group_key);
        // Coordinates default to empty strings when the preferences hold none; a location taken
        // from the arguments in updateTitle overrides them.
        application = (BaseApplication) getApplicationInstance();
        SharedPreferences sharedPrefs = getSharedPrefs();
        longitude = sharedPrefs.getString("longitude", "");
        latitude = sharedPrefs.getString("latitude", "");
        // Start values matching the tv1 choice of the sport sheet and the open choice of the join
        // sheet.
        sportType = 0;
        joinType = 1;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_group_create_last;
    }

    @Override
    protected int getBackgroundColor() {
        return -657931;
    }

    @Override
    protected void onFailure(Message msg) {
        // Only the create request is handled. Clearing submitting and dismissing the progress
        // dialog lets the user correct the input and retry.
        if (msg.what == 350) {
            submitting = false;
            dialog.dismiss();
        }
    }

    @Override
    public void onSuccess(Message msg) {
        // Both outcomes release submitting and the progress dialog before the response is
        // inspected.
        if (msg.what == 350) {
            ApiResponse response = (ApiResponse) msg.obj;
            submitting = false;
            dialog.dismiss();
            GroupInfo groupInfo = (GroupInfo) (response.getMessage());
            // A missing group or missing group id counts as failure, and the user stays on this
            // page.
            if (groupInfo == null || groupInfo.getGroupId() == null) {
                showToast(getString(R.string.create_fail));
            } else {
                // The list fragment's reload flag is set, and the new group is filled in locally
                // (identity 0, no reviews, distance "0.00", one member) before it is handed to
                // GroupCreateFinishFragment.
                GroupListFragment.needReload = true;
                groupInfo.setIdentityType((byte) 0);
                groupInfo.setReviewNum(0);
                groupInfo.setDistance("0.00");
                groupInfo.setGroupMemberNum(1);
                Bundle bundle = new Bundle();
                bundle.putParcelable("groupInfo", groupInfo);
                activity.openFragment(GroupCreateFinishFragment.class, bundle);
            }
        }
    }

    @Override
    public void updateTitle() {
        // from defaults to "first" when the arguments do not hold it.
        Bundle bundle = getFragmentArguments();
        String from = bundle.getString("from", "first");
        // Arriving from the first page starts over: the shown choices, member limit, location and
        // key are cleared, and the name, introduction and logo path are read again.
        if (from.equals("first")) {
            sportTypeView.setText("");
            memberLimitView.setText("");
            memberLimit = -1;
            locationView.setText("");
            groupKeyInput.setText("");
            location = null;
            groupName = bundle.getString("groupName", "");
            groupIntroduce = bundle.getString("groupIntroduce", "");
            groupLogoPath = bundle.getString("groupLogoPath", "");
        } else {
            // Any other source only updates the location, and only when a non-empty groupLocation
            // is present. Longitude and latitude are then taken from the same arguments.
            String locationStr = bundle.getString("groupLocation", "");
            if (!TextUtils.isEmpty(locationStr)) {
                location = locationStr;
                locationView.setText(location);
                longitude = bundle.getString("longitude");
                latitude = bundle.getString("latitude");
            }
        }
    }


    @Override
    public String getTitle() {
        return getString(R.string.create_group_two);
    }

    @Override
    public void onClick(View v) {
        // The three choice rows open the shared sheet with their selector code; the location row
        // opens a separate fragment instead.
        switch (v.getId()) {
            case R.id.rl_sport_type:
                showTypeDialog(sportTypeCode);
                break;
            case R.id.rl_member_limit:
                showTypeDialog(memberLimitCode);
                break;
            case R.id.rl_join_type:
                showTypeDialog(joinTypeCode);
                break;
            case R.id.rl_location:
                activity.openFragment(GroupAddressFragment.class);
                break;
        }
    }
}
