package com.quasanor.VRSportSimple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.quasanor.VRSportSimple.activity.MainActivity;
import com.quasanor.VRSportSimple.application.BaseApplication;
import com.quasanor.VRSportSimple.fragment.group.PlacardDetailFragment;
import com.quasanor.VRSportSimple.fragment.group.PlacardEditFragment;
import com.quasanor.VRSportSimple.fragment.group.PlacardListFragment;
import com.quasanor.VRSportSimple.httpbean.group.GroupInfo;
import com.quasanor.VRSportSimple.support.ServerTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/** Group jobs J62-J72: placards, activities, group dynamics and the group ranking. */
public class GroupActivityTest extends ServerTest {

    private MainActivity activity;

    private static String register(String name) {
        return api("app!thirdRegister", "mode", "1", "weixin", name, "nickName", name).getAsJsonObject("msg").get("userId").getAsString();
    }

    /** A group created on the server by owner, as seen by viewer. */
    private static GroupInfo group(String owner, String viewer) {
        String id = api("group!createGroup", "groupCreater", owner, "groupName", "Runners", "groupType", "1", "groupStatus", "1")
                .getAsJsonObject("msg").get("groupId").getAsString();
        return groupAs(id, viewer);
    }

    private static GroupInfo groupAs(String groupId, String viewer) {
        JsonArray list = api("group!getGroupList", "userId", viewer, "groupId", groupId, "mode", "1", "pageNum", "1", "pageSize", "10")
                .getAsJsonArray("msg");
        return new Gson().fromJson(list.get(0), GroupInfo.class);
    }

    private void start(String userId) {
        prefs().edit().putBoolean("isLogin", true).putString("userId", userId).commit();
        ((BaseApplication) context()).setUserId(userId);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> true);
    }

    private void open(Class<?> screen, String from, GroupInfo group, Object... more) {
        Bundle bundle = new Bundle();
        bundle.putString("from", from);
        bundle.putParcelable("groupInfo", group);
        activity.openFragment(screen, bundle);
        await(() -> screen.isInstance(activity.getCurrentFragment()));
    }

    private View view(int id) {
        return activity.getCurrentFragment().getView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private RecyclerView list() {
        return (RecyclerView) view(R.id.recyclerView);
    }

    /** The row at position, laid out. */
    private View row(int position) {
        RecyclerView list = list();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private int rows() {
        return list().getAdapter().getItemCount();
    }

    /** Taps an item of the current screen's title popup. */
    private void popupItem(int id) throws Exception {
        view(R.id.rl_title_setting).performClick();
        Field field = activity.getCurrentFragment().getClass().getDeclaredField("settingPopup");
        field.setAccessible(true);
        ((PopupWindow) field.get(activity.getCurrentFragment())).getContentView().findViewById(id).performClick();
        await(() -> true);
    }

    private void titleRight() {
        ((View) view(com.solrolin.framework.R.id.right).getParent()).performClick();
    }

    private void titleRightOf(Object fragment) {
        View title = ((android.view.ViewGroup) ((androidx.fragment.app.Fragment) fragment).getView()).getChildAt(0);
        ((View) title.findViewById(com.solrolin.framework.R.id.right).getParent()).performClick();
    }

    private void titleLeft() {
        View title = ((android.view.ViewGroup) activity.getCurrentFragment().getView()).getChildAt(0);
        ((View) title.findViewById(com.solrolin.framework.R.id.left).getParent()).performClick();
    }

    private void type(String text) {
        ((EditText) view(R.id.edit_text_content)).setText(text);
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    // ---------------------------------------------------------------- placards

    private String placard(GroupInfo g, String owner, String text) {
        return api("group!addOrDelPlacard", "mode", "0", "userId", owner, "groupId", g.getGroupId(), "placardContent", text, "id", "")
                .get("msg").getAsString();
    }

    @Test
    public void readsPlacardsAndTheirComments() {
        String owner = register("ann"), bob = register("bob");
        GroupInfo g = group(owner, owner);
        api("group!joinGroup", "userId", bob, "groupId", g.getGroupId(), "key", "");
        placard(g, owner, "Run on Sunday");
        String second = placard(g, owner, "Bring water");
        api("group!addOrDelComment", "id", "", "mode", "0", "userId", bob, "comment", "I will", "placardId", second, "groupId", g.getGroupId());
        start(owner);
        open(PlacardListFragment.class, "groupDetail", g);
        await(() -> rows() == 2);
        assertEquals("Bring water", ((TextView) row(0).findViewById(R.id.tv_content)).getText().toString());

        row(0).performClick();
        await(() -> activity.getCurrentFragment() instanceof PlacardDetailFragment && rows() == 1);
        assertEquals("Bring water", text(R.id.tv_content));
        assertEquals(activity.getString(R.string.reply_count_with_number, 1), text(R.id.tv_reply_count));
        assertEquals("I will", ((TextView) row(0).findViewById(R.id.tv_content)).getText().toString());
    }

    @Test
    public void managerPublishesAPlacard() throws Exception {
        String owner = register("ann");
        GroupInfo g = group(owner, owner);
        start(owner);
        open(PlacardListFragment.class, "groupDetail", g);
        await(() -> !((androidx.swiperefreshlayout.widget.SwipeRefreshLayout) view(R.id.ly_swipe)).isRefreshing());
        popupItem(R.id.tv_one);
        await(() -> activity.getCurrentFragment() instanceof PlacardEditFragment);

        titleRight();
        assertEquals(activity.getString(R.string.content_empty), toast());
        type("Meet at the gate");
        titleRight();
        await(() -> activity.getCurrentFragment() instanceof PlacardListFragment && rows() == 1);
        assertEquals("Meet at the gate", ((TextView) row(0).findViewById(R.id.tv_content)).getText().toString());
        assertEquals(1, api("group!placardList", "groupId", g.getGroupId(), "pageNum", "1", "pageSize", "10").getAsJsonArray("msg").size());
    }

    @Test
    public void managerDeletesAPlacardAfterConfirming() throws Exception {
        String owner = register("ann");
        GroupInfo g = group(owner, owner);
        placard(g, owner, "Old news");
        placard(g, owner, "New news");
        start(owner);
        open(PlacardListFragment.class, "groupDetail", g);
        await(() -> rows() == 2);
        popupItem(R.id.tv_two);
        assertEquals(View.VISIBLE, view(R.id.rl_title_complete).getVisibility());

        row(1).findViewById(R.id.ly_delete).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.sure_to_delete_placard), ((TextView) dialog.findViewById(R.id.tv_text)).getText().toString());
        dialog.findViewById(R.id.ly_cancel).performClick();
        await(() -> true);
        assertEquals(2, rows());

        row(1).findViewById(R.id.ly_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ly_confirm).performClick();
        await(() -> rows() == 1);
        assertEquals("New news", ((TextView) row(0).findViewById(R.id.tv_content)).getText().toString());
        JsonArray left = api("group!placardList", "groupId", g.getGroupId(), "pageNum", "1", "pageSize", "10").getAsJsonArray("msg");
        assertEquals("New news", left.get(0).getAsJsonObject().get("placardContent").getAsString());
        assertEquals(1, left.size());
    }

    @Test
    public void memberRepliesToAPlacard() {
        String owner = register("ann"), bob = register("bob");
        GroupInfo g = group(owner, owner);
        api("group!joinGroup", "userId", bob, "groupId", g.getGroupId(), "key", "");
        placard(g, owner, "Run on Sunday");
        start(bob);
        open(PlacardListFragment.class, "groupDetail", groupAs(g.getGroupId(), bob));
        await(() -> rows() == 1);
        row(0).performClick();
        await(() -> activity.getCurrentFragment() instanceof PlacardDetailFragment);
        view(R.id.img_reply).performClick();
        await(() -> activity.getCurrentFragment() instanceof PlacardEditFragment);

        type("Count me in");
        titleRight();
        await(() -> activity.getCurrentFragment() instanceof PlacardDetailFragment && rows() == 1);
        assertEquals(activity.getString(R.string.reply_count_with_number, 1), text(R.id.tv_reply_count));
        assertEquals("Count me in", ((TextView) row(0).findViewById(R.id.tv_content)).getText().toString());
    }
}
