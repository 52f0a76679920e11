/*
 * Shows one group's home page through a RecyclerView adapter and lets a non-member join, either
 * directly or with a four-digit key. updateTitle reads the group from the arguments and first
 * serves any pending static reload flags. When the group id differs from the held one, or
 * forceRefresh is set, it empties the adapter and requests members (354), placard and party (373)
 * and a weekly ranking (371). onSuccess routes each response by its what code into the adapter,
 * redrawing single rows for partial reloads and the whole list otherwise. Joining sends request
 * 351 under the joinPending guard.
 */
package com.quasanor.VRSportSimple.fragment.group;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quasanor.VRSportSimple.R;
import com.quasanor.VRSportSimple.adapter.GroupDetailAdapter;
import com.quasanor.VRSportSimple.application.BaseApplication;
import com.quasanor.VRSportSimple.fragment.HomeFragment;
import com.quasanor.VRSportSimple.http.ApiResponse;
import com.quasanor.VRSportSimple.httpbean.group.GroupInfo;
import com.quasanor.VRSportSimple.httpbean.group.GroupParty;
import com.quasanor.VRSportSimple.httpbean.group.GroupPlacard;
import com.quasanor.VRSportSimple.httpbean.group.GroupPlacardAndParty;
import com.quasanor.VRSportSimple.util.DateUtil;
import com.solrolin.framework.BaseFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GroupDetailFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Guards request 351 so only one join is in flight at a time. Both the key sheet and the
     * direct join path check it, and either 351 callback clears it.
     */
    private boolean joinPending;
    /**
     * Static flags read and reset in updateTitle. The four reload flags each trigger one partial
     * refresh or request, and forceRefresh makes the full reload run even for the same group id.
     */
    public static boolean forceRefresh, reloadMembers, reloadJoinRequests, reloadPlacard, reloadParty;
    /**
     * Created on first use and then reused, so text typed into its key field is still there when
     * the sheet is opened again.
     */
    private Dialog keyDialog;
    private TextView applyJoinView;
    private GroupDetailAdapter adapter;
    private GroupInfo groupInfo;
    private BaseApplication application;

    /**
     * Shows the key sheet, building its views, watcher and listeners only on the first call.
     */
    private void showKeyInputDialog() {
        if (keyDialog == null) {
            LinearLayout container = new LinearLayout(activity);
            View view = getLayoutInflater().inflate(R.layout.dialog_group_input_key, container);
            ConstraintLayout cl_close = (ConstraintLayout) view.findViewById(R.id.cl_close);
            final RelativeLayout rl_delete = (RelativeLayout) view.findViewById(R.id.rl_delete);
            RelativeLayout rl_confirm = (RelativeLayout) view.findViewById(R.id.rl_confirm);
            final TextView tv_confirm = (TextView) view.findViewById(R.id.tv_confirm);
            final EditText et_group_key = (EditText) view.findViewById(R.id.et_group_key);

            et_group_key.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Confirm takes the theme color only at exactly four characters, and the
                    // delete button shows while any text is present. Neither rule blocks confirm,
                    // which checks the digits itself.
                    if (s.length() == 4) {
                        tv_confirm.setTextColor(getColor(R.color.theme_color));
                    } else {
                        tv_confirm.setTextColor(0xFFA8A8A8);
                    }
                    if (s.length() > 0) {
                        rl_delete.setVisibility(View.VISIBLE);
                    } else {
                        rl_delete.setVisibility(View.GONE);
                    }
                }
            });

            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.cl_close:
                            keyDialog.dismiss();
                            break;
                        case R.id.rl_delete:
                            et_group_key.setText("");
                            break;
                        // The four-digit check runs before the joinPending guard, so a bad key
                        // always gets a toast. After that, loading is shown, the sheet closes and
                        // request 351 carries user id, group id and key in that order.
                        case R.id.rl_confirm:
                            String input = et_group_key.getText().toString();
                            String regEx = "^\\d{4}$";
                            Pattern pat = Pattern.compile(regEx);
                            Matcher mat = pat.matcher(input);
                            boolean flag = mat.matches();
                            if (!flag) {
                                showToast(getString(R.string.key_is_not_four_number));
                                return;
                            }
                            if (joinPending) {
                                return;
                            }
                            joinPending = true;
                            activity.showLoading();
                            keyDialog.dismiss();
                            List<Object> list = new ArrayList<>();
                            list.add(application.getCurrentUserId());
                            list.add(groupInfo.getGroupId());
                            list.add(et_group_key.getText().toString());
                            requestData(351, list);
                            break;
                    }
                }
            };

            cl_close.setOnClickListener(onClickListener);
            rl_delete.setOnClickListener(onClickListener);
            rl_confirm.setOnClickListener(onClickListener);

            keyDialog = new Dialog(activity, R.style.DialogStyle);
            keyDialog.setContentView(view);
            // Window flags and bottom full-width placement are applied only when the dialog has a
            // window.
            if (keyDialog.getWindow() != null) {
                keyDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                WindowManager.LayoutParams windowManagerParams = keyDialog.getWindow().getAttributes();
                windowManagerParams.gravity = Gravity.BOTTOM;
                windowManagerParams.width = LayoutParams.MATCH_PARENT;
                windowManagerParams.height = LayoutParams.WRAP_CONTENT;
                keyDialog.onWindowAttributesChanged(windowManagerParams);
            }
        }
        keyDialog.show();
    }

    @Override
    protected void initViews() {
        // The title back icon, like the hardware back key in onKeyDown, opens HomeFragment with
        // pendingTab set to 3.
        setLeftIcon(R.drawable.title_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HomeFragment.pendingTab = 3;
                activity.openFragment(HomeFragment.class);
            }
        });
        // Opens settings with the group currently held; updateTitle swaps this icon according to
        // the review count.
        setRightIcon(R.drawable.group_detail_tag_setting_no_msg, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("from", "groupDetail");
                bundle.putParcelable("groupInfo", groupInfo);
                activity.openFragment(GroupSettingFragment.class, bundle);
            }
        });
        applyJoinView = (TextView) findViewById2(R.id.tv_apply_join);
        applyJoinView.setOnClickListener(this);
        adapter = new GroupDetailAdapter(activity);
        RecyclerView recyclerView = (RecyclerView) findViewById2(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(adapter);
        application = (BaseApplication) getApplicationInstance();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_group_detail;
    }

    @Override
    protected int getBackgroundColor() {
        return -986896;
    }

    @Override
    protected void onFailure(Message msg) {
        // Only a failed join is handled, by releasing the guard; other failed loads leave the
        // adapter as it was.
        if (msg.what == 351) {
            joinPending = false;
        }
    }

    @Override
    public void onSuccess(Message msg) {
        ApiResponse response;
        List list;
        switch (msg.what) {
            // Unless the join type is 2 (the value the create page assigns to its tv6 audit
            // choice), the user becomes identity 10, the member count goes up by one (for example
            // "12" becomes 13) and the members are reloaded. In every case the join button hides
            // and the server message is shown.
            case 351:
                response = (ApiResponse) msg.obj;
                if (groupInfo.getGroupJoinType() != 2) {
                    groupInfo.setIdentityType((byte) 10);
                    groupInfo.setGroupMemberNum(Integer.parseInt(groupInfo.getGroupMemberNum()) + 1);
                    List<Object> list1 = new ArrayList<>(6);
                    list1.add(groupInfo.getGroupId());
                    list1.add("");
                    list1.add("");
                    list1.add("1");
                    list1.add("7");
                    list1.add("2");
                    sendRequest(354, 0, list1);
                }
                joinPending = false;
                showToast((String) (response.getMessage()));
                applyJoinView.setVisibility(View.GONE);
                return;
            // A response whose timestamp is 0 redraws only row 1. Any other timestamp breaks out
            // to a full refresh.
            case 354://群成员列表
                response = (ApiResponse) msg.obj;
                list = (List) (response.getMessage());
                adapter.setGroupMembers(list);
                if (response.getTimestamp() == 0) {
                    adapter.notifyItemChanged(1);
                    return;
                }
                break;
            // Placard and party results redraw only rows 2 and 3. An empty or null list clears
            // that item.
            case 360:
                response = (ApiResponse) msg.obj;
                list = (List) (response.getMessage());
                if (list != null && list.size() > 0) {
                    adapter.setGroupPlacard((GroupPlacard) (list.get(0)));
                } else {
                    adapter.setGroupPlacard(null);
                }
                adapter.notifyItemChanged(2);
                return;
            case 369:
                response = (ApiResponse) msg.obj;
                list = (List) (response.getMessage());
                if (list != null && list.size() > 0) {
                    adapter.setGroupParty((GroupParty) (list.get(0)));
                } else {
                    adapter.setGroupParty(null);
                }
                adapter.notifyItemChanged(3);
                return;
            case 371:
                response = (ApiResponse) msg.obj;
                adapter.setRankingList((List) (response.getMessage()));
                break;
            // The combined result carries both objects. One without an id is treated as absent and
            // stored as null.
            case 373:
                response = (ApiResponse) msg.obj;
                GroupPlacard groupPlacard = ((GroupPlacardAndParty) (response.getMessage())).getGroupPlacard();
                GroupParty groupParty = ((GroupPlacardAndParty) (response.getMessage())).getGroupParty();
                adapter.setGroupPlacard(groupPlacard.getPlacardId() == null ? null : groupPlacard);
                adapter.setGroupParty(groupParty.getPartyId() == null ? null : groupParty);
                break;
            // Unknown codes skip the refresh. Only the cases that break reach
            // notifyDataSetChanged.
            default:
                return;
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and leads to HomeFragment; other keys return false and are left
        // unhandled here.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            HomeFragment.pendingTab = 3;
            activity.openFragment(HomeFragment.class);
            return true;
        }
        return false;
    }

    @Override
    public void updateTitle() {
        Bundle bundle = getFragmentArguments();
        GroupInfo tempGroupInfo = bundle.getParcelable("groupInfo");
        // Without a group in the arguments nothing changes, and the pending flags stay set.
        if (tempGroupInfo == null) {
            return;
        }
        // Identity -1 shows the join button; any other identity hides it.
        if (tempGroupInfo.getIdentityType() == -1) {
            applyJoinView.setVisibility(View.VISIBLE);
        } else {
            applyJoinView.setVisibility(View.GONE);
        }
        // The settings icon shows only with manage permission, and its image depends on whether
        // the review count string equals "0".
        if (tempGroupInfo.hasManagePermission()) {
            getTitleView().setRightHidden(false);
            if (tempGroupInfo.getReviewNum().equals("0")) {
                getTitleView().getRightImageView().setImageResource(R.drawable.group_detail_tag_setting_no_msg);
            } else {
                getTitleView().getRightImageView().setImageResource(R.drawable.group_detail_tag_setting_has_msg);
            }
        } else {
            getTitleView().setRightHidden(true);
        }
        // Each flag is cleared before its work, so one set runs the work once. These partial loads
        // use the group already held, before any switch to a new group further down.
        if (reloadMembers) {
            reloadMembers = false;
            adapter.notifyItemChanged(0);
        }
        if (reloadJoinRequests) {
            reloadJoinRequests = false;
            List<Object> list1 = new ArrayList<>(6);
            list1.add(groupInfo.getGroupId());
            list1.add("");
            list1.add("");
            list1.add("1");
            list1.add("7");
            list1.add("2");
            sendRequest(354, 0, list1);
        }
        if (reloadPlacard) {
            reloadPlacard = false;
            List<Object> list = new ArrayList<>(3);
            list.add(groupInfo.getGroupId());
            list.add("1");
            list.add("1");
            requestData(360, list);
        }
        if (reloadParty) {
            reloadParty = false;
            List<Object> list = new ArrayList<>(4);
            list.add(groupInfo.getGroupId());
            list.add(application.getCurrentUserId());
            list.add("1");
            list.add("1");
            requestData(369, list);
        }
        // From here the full reload runs only when forced, when no group is held yet, or when the
        // arguments name a different group id than the held one.
        if (forceRefresh) {
            forceRefresh = false;
        } else if (groupInfo != null && tempGroupInfo.getGroupId().equals(groupInfo.getGroupId())) {
            return;
        }

        // The adapter is emptied first so data of a previous group does not show while the new
        // requests run. Step count mode is on for sport type 0.
        groupInfo = tempGroupInfo;
        adapter.setGroupInfo(groupInfo);
        adapter.setGroupMembers(null);
        adapter.setGroupPlacard(null);
        adapter.setGroupParty(null);
        adapter.setRankingList(null);
        adapter.setStepCountMode(groupInfo.getGroupSportType() == 0);
        adapter.notifyDataSetChanged();

        List<Object> list1 = new ArrayList<>(6);
        list1.add(groupInfo.getGroupId());
        list1.add("");
        list1.add("");
        list1.add("1");
        list1.add("7");
        list1.add("2");
        // The full load passes 1 where the partial member reloads pass 0. For 354, onSuccess
        // redraws only row 1 when the response timestamp is 0 and the whole list otherwise.
        sendRequest(354, 1, list1);

        List<Object> list = new ArrayList<>(1);
        list.add(groupInfo.getGroupId());
        requestData(373, list);

        // Ranking request fields, by position: user id, today's date as yyyy-MM-dd, "week", "1",
        // 10, the sport type, then 1 for sport type 0 or 2 otherwise, and the group id.
        List<Object> listRequest = new ArrayList<>(8);
        listRequest.add(application.getCurrentUserId());//用户id
        listRequest.add(DateUtil.formatCurrentTime("yyyy-MM-dd"));
        listRequest.add("week");
        listRequest.add("1");
        listRequest.add(10);
        listRequest.add(groupInfo.getGroupSportType());
        listRequest.add(groupInfo.getGroupSportType() == 0 ? 1 : 2);
        listRequest.add(groupInfo.getGroupId());
        requestData(371, listRequest);
    }

    @Override
    public String getTitle() {
        return getString(R.string.group_home_page);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_apply_join:
                // Join type 3 asks for a key first. Any other type sends 351 at once with an empty
                // key, under the same joinPending guard.
                if (groupInfo.getGroupJoinType() == 3) {
                    showKeyInputDialog();
                } else {
                    if (joinPending) {
                        return;
                    }
                    joinPending = true;
                    List<Object> list = new ArrayList<>();
                    list.add(application.getCurrentUserId());
                    list.add(groupInfo.getGroupId());
                    list.add("");
                    requestData(351, list);
                }
                break;
        }
    }
}
