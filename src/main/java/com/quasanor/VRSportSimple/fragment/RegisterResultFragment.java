/*
 * Collects a new user's sex, birthday, height and weight, confirms them and submits them as
 * request 0x15, then stores the returned profile in shared preferences and moves on to
 * HomeFragment. Tapping a row opens a picker dialog whose confirm button writes the chosen value
 * into a field and into that row's text view. The complete button checks those fields and opens a
 * summary dialog whose OK sends the request and shows a progress dialog. All dialogs share the one
 * dialog field, so each show replaces it and later dismiss calls act on the most recent dialog.
 */
package com.quasanor.VRSportSimple.fragment;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quasanor.VRSportSimple.R;
import com.quasanor.VRSportSimple.application.BaseApplication;
import com.quasanor.VRSportSimple.http.ApiResponse;
import com.quasanor.VRSportSimple.httpbean.UserInfo;
import com.quasanor.VRSportSimple.util.DateUtil;
import com.solrolin.framework.BaseFragment;

import java.util.ArrayList;
import java.util.List;

public class RegisterResultFragment extends BaseFragment implements View.OnClickListener,
        RadioGroup.OnCheckedChangeListener {
    private TextView birthdayView;
    /**
     * Holds only the most recently shown dialog; every show method overwrites it, and the
     * listeners and onSuccess dismiss through it.
     */
    private Dialog dialog;
    /**
     * Stays false until the female button is checked, so an untouched radio group counts as male;
     * it also picks the picker defaults.
     */
    private boolean isFemale;
    private TextView heightView;
    private TextView weightView;
    /**
     * Zero means no birthday confirmed yet; the month is stored 1-based.
     */
    private int birthYear;
    private int birthMonth;
    private int birthDay;
    /**
     * Zero means no value confirmed yet; a confirmed height is at least 30.0 and a confirmed
     * weight at least 1.0, because of the picker minimums.
     */
    private float heightCm;
    private float weightKg;

    /**
     * Uses two pickers, a whole-number part and a tenths digit. Each opening starts from the
     * defaults below, not from the value confirmed before.
     */
    private void showNumberPickerDialog(final DialogType type) {
        // With a non-null root, inflate attaches the layout to that fresh LinearLayout and returns
        // the wrapper, so the layout's own layout params are kept and findViewById searches down
        // into it.
        final View dialogView = getLayoutInflater()
                .inflate(R.layout.dialog_number_picker_two, new LinearLayout(activity));
        
        TextView tvTitle = dialogView.findViewById(R.id.tv_title);
        TextView tvUnit = dialogView.findViewById(R.id.tv_unit);
        final NumberPicker picker1 = dialogView.findViewById(R.id.num_picker_int);
        final NumberPicker picker2 = dialogView.findViewById(R.id.num_picker_decimal);
        // Blocking focus on the picker's inner text field stops the soft keyboard from opening, so
        // values change only by scrolling.
        picker1.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        picker2.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // The tenths digit runs from 0 to 9 and starts at 5.
        picker2.setMaxValue(9);
        picker2.setMinValue(0);
        picker2.setValue(5);
        
        switch (type) {
            case HEIGHT:
                tvTitle.setText(getString(R.string.height));
                tvUnit.setText(getString(R.string.cm));
                picker1.setMaxValue(250);
                picker1.setMinValue(30);
                // Height runs from 30 to 250, starting at 160 for female and 170 for male.
                picker1.setValue(isFemale ? 160 : 170);
                break;
            case WEIGHT:
                tvTitle.setText(getString(R.string.weight));
                tvUnit.setText(getString(R.string.kg));
                picker1.setMaxValue(150);
                picker1.setMinValue(1);
                // Weight runs from 1 to 150, starting at 50 for female and 60 for male.
                picker1.setValue(isFemale ? 50 : 60);
                break;
        }
        
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String content;
                switch (v.getId()) {
                    // Cancel leaves the fields unchanged and falls through to the shared dismiss
                    // below.
                    case R.id.tv_cancel:
                        break;
                    case R.id.tv_confirm:
                        switch (type) {
                            case HEIGHT:
                                // For example, 170 and 5 give 170 + 5 / 10.0f = 170.5, shown as
                                // "170.5cm".
                                heightCm = picker1.getValue() + picker2.getValue() / 10.0f;
                                content = heightCm + "cm";
                                heightView.setText(content);
                                break;
                            case WEIGHT:
                                weightKg = picker1.getValue() + picker2.getValue() / 10.0f;
                                content = weightKg + "kg";
                                weightView.setText(content);
                                break;
                        }
                        break;
                    // Any other view id returns without dismissing; only the two buttons below
                    // carry this listener.
                    default:
                        return;
                }
                dialog.dismiss();
            }
        };
        TextView tvCancel = dialogView.findViewById(R.id.tv_cancel);
        TextView tvConfirm = dialogView.findViewById(R.id.tv_confirm);
        tvCancel.setOnClickListener(listener);
        tvConfirm.setOnClickListener(listener);

        //得到widthPixels即当前屏幕的宽度
        DisplayMetrics outMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);

        dialog = new Dialog(activity, R.style.DialogStyle);
        dialog.setContentView(dialogView);
        if (dialog.getWindow() != null) {
            // FLAG_FULLSCREEN hides the status bar while this dialog is up.
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.gravity = Gravity.CENTER;
        //设置窗体宽度
        params.width = (int) (outMetrics.widthPixels * 94 / 100f);
        params.height = (int) (outMetrics.heightPixels * 36 / 100f);
        dialog.onWindowAttributesChanged(params);
        // An outside touch closes the dialog like cancel, so nothing is saved.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }
    
    /**
     * Shows a progress dialog with the given text and stores it in the dialog field, which is how
     * onSuccess later closes it.
     */
    private void showProgressDialog(String text) {
        final View dialogView = getLayoutInflater()
                .inflate(R.layout.dialog_progress, new LinearLayout(activity));
        ((TextView) dialogView.findViewById(R.id.tv_content)).setText(text);

        //得到widthPixels即当前屏幕的宽度
        DisplayMetrics outMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);

        dialog = new Dialog(activity, R.style.DialogStyle);
        dialog.setContentView(dialogView);
        if (dialog.getWindow() != null) {
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.gravity = Gravity.CENTER;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.onWindowAttributesChanged(params);
        // Outside touches are ignored, but cancelable is left unchanged, so the back key can still
        // close it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Shows a date picker; confirm stores the year, month and day into the fields and writes the
     * formatted date into the birthday row.
     */
    private void showBirthdayDialog() {
        final View dialogView = getLayoutInflater()
                .inflate(R.layout.dialog_date_picker, new LinearLayout(activity));
        TextView tvTitle = dialogView.findViewById(R.id.tv_title);
        tvTitle.setText(getString(R.string.birthday));
        final DatePicker picker1 = dialogView.findViewById(R.id.date_picker);
        // The maximum date is now, so a future birthday cannot be picked.
        picker1.setMaxDate(System.currentTimeMillis());
        // Hiding the calendar view leaves the spinners as the only input.
        picker1.setCalendarViewShown(false);
        // DatePicker months are zero-based, which is why confirm adds one.
        picker1.updateDate(1990, 5, 15);
        
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.tv_cancel:
                        break;
                    case R.id.tv_confirm:
                        birthYear = picker1.getYear();
                        // This converts the zero-based month to 1-based for storage and
                        // formatDate, e.g. picker month 0 is stored as 1.
                        birthMonth = picker1.getMonth() + 1;
                        birthDay = picker1.getDayOfMonth();
                        birthdayView.setText(DateUtil.formatDate(birthYear, birthMonth, birthDay));
                        break;
                    default:
                        return;
                }
                dialog.dismiss();
            }
        };
        TextView tvCancel = dialogView.findViewById(R.id.tv_cancel);
        TextView tvConfirm = dialogView.findViewById(R.id.tv_confirm);
        tvCancel.setOnClickListener(listener);
        tvConfirm.setOnClickListener(listener);

        //得到widthPixels即当前屏幕的宽度
        DisplayMetrics outMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);

        dialog = new Dialog(activity, R.style.DialogStyle);
        dialog.setContentView(dialogView);
        if (dialog.getWindow() != null) {
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.gravity = Gravity.CENTER;
        //设置窗体宽度
        params.width = (int) (outMetrics.widthPixels * 94 / 100f);
        params.height = (int) (outMetrics.heightPixels * 36 / 100f);
        dialog.onWindowAttributesChanged(params);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Shows a summary of the current field values, with height and weight formatted as in the
     * picker dialogs; OK submits them and cancel only closes.
     */
    private void showConfirmDialog() {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_confirm, new LinearLayout(activity));
        TextView tvSex = dialogView.findViewById(R.id.tv_sex);
        TextView tvBirthday = dialogView.findViewById(R.id.tv_birthday);
        TextView tvHeight = dialogView.findViewById(R.id.tv_height);
        TextView tvWeight = dialogView.findViewById(R.id.tv_weight);

        tvSex.setText(getString(isFemale ? R.string.female : R.string.male));
        tvBirthday.setText(DateUtil.formatDate(birthYear, birthMonth, birthDay));
        String height = heightCm + "cm";
        String weight = weightKg + "kg";
        tvHeight.setText(height);
        tvWeight.setText(weight);

        TextView btnCancel = dialogView.findViewById(R.id.btn_cancel);
        TextView btnOk = dialogView.findViewById(R.id.btn_ok);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.btn_cancel:
                        dialog.dismiss();
                        break;
                    case R.id.btn_ok:
                        // The confirm dialog is dismissed before showProgressDialog overwrites the
                        // field, since after that this is its only reference.
                        dialog.dismiss();
                        String id = ((BaseApplication) activity.getApplication()).getCurrentUserId();
                        // Thirteen positional entries: index 4 is the user id, 5 the weight, 6 the
                        // height, 7 the sex code (2 for female, 1 for male), 10 the formatted
                        // birthday and 11 "1"; all the others are empty strings.
                        List<Object> params = new ArrayList<>(13);
                        params.add("");
                        params.add("");
                        params.add("");
                        params.add("");
                        params.add(id);
                        params.add(weightKg);
                        params.add(heightCm);
                        params.add(isFemale ? 2 : 1);
                        params.add("");
                        params.add("");
                        params.add(DateUtil.formatDate(birthYear, birthMonth, birthDay));
                        params.add("1");
                        params.add("");
                        // The result is handled in onSuccess under the same code 0x15.
                        requestRefresh(0x15, params);
                        showProgressDialog(getString(R.string.commiting));
                        break;
                }
            }
        };
        btnCancel.setOnClickListener(listener);
        btnOk.setOnClickListener(listener);

        //得到widthPixels即当前屏幕的宽度
        DisplayMetrics outMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);

        dialog = new Dialog(activity, R.style.DialogStyle);
        dialog.setContentView(dialogView);
        if (dialog.getWindow() != null) {
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.gravity = Gravity.CENTER;
        //设置窗体宽度
        params.width = (int) (outMetrics.widthPixels * 94 / 100f);
        // The width is 94% of the screen as in the picker dialogs, but the height wraps the
        // summary content.
        params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        dialog.onWindowAttributesChanged(params);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    @Override
    protected void initViews() {
        // The three row views are kept as fields so the dialog listeners can write the chosen
        // values into them.
        birthdayView = findViewById2(R.id.tv_birthday);
        heightView = findViewById2(R.id.tv_height);
        weightView = findViewById2(R.id.tv_weight);

        RadioGroup radioGroup = findViewById2(R.id.radio_group);
        TextView completeButton = findViewById2(R.id.btn_complete);
        RelativeLayout lyBirthday = findViewById2(R.id.ly_birthday);
        RelativeLayout lyHeight = findViewById2(R.id.ly_height);
        RelativeLayout lyWeight = findViewById2(R.id.ly_weight);

        // This fragment handles the sex choice and all four clickable views itself.
        radioGroup.setOnCheckedChangeListener(this);
        completeButton.setOnClickListener(this);
        lyBirthday.setOnClickListener(this);
        lyHeight.setOnClickListener(this);
        lyWeight.setOnClickListener(this);
    }

    @Override
    public void onSuccess(Message msg) {
        // Only the registration request code is handled; other messages are ignored.
        if (msg.what == 0x15) {
            ApiResponse response = (ApiResponse) msg.obj;
            if (response != null) {
                // The values saved to preferences come from the returned UserInfo, not from this
                // fragment's fields.
                UserInfo userInfo = (UserInfo) response.getMessage();
                SharedPreferences.Editor editor = getSharedPrefs().edit();
                editor.putString("sex", userInfo.getUserSex());
                editor.putString("age", userInfo.getUserAge());
                editor.putString("birthday", userInfo.getUserBirthDay());
                editor.putFloat("heightFloat", userInfo.getUserHeight());
                editor.putFloat("weightFloat", userInfo.getUserWeight());
                editor.apply();
                
                // At this point the field holds the progress dialog shown after OK, so that is the
                // one closed here.
                dialog.dismiss();
                // Set before openFragment so the value is in place when HomeFragment opens.
                HomeFragment.pendingTab = 0x2;
                activity.openFragment(HomeFragment.class);
            }
        }
    }

    @Override
    public String getTitle() {
        return getString(R.string.user_data);
    }
    
    @Override
    protected int getLayoutId() {
        return R.layout.fragment_register_result;
    }

    @Override
    public int getBackgroundResId() {
        return R.color.white;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Any other checked id leaves isFemale as it was.
        switch (checkedId) {
            case R.id.rb_male:
                isFemale = false;
                break;
            case R.id.rb_female:
                isFemale = true;
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_complete:
                int textId;
                // Fields are checked in the order birthday, height, weight, and only the first one
                // missing gets a toast; sex is not checked because it defaults to male.
                if (birthDay == 0) {
                    textId = R.string.no_choose_birthday;
                } else if (heightCm == 0) {
                    textId = R.string.no_choose_height;
                } else if (weightKg == 0) {
                    textId = R.string.no_choose_weight;
                } else {
                    showConfirmDialog();
                    return;
                }
                showToast(getString(textId));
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
        }
    }

    /**
     * Selects which value, and which range and defaults, the number picker dialog works on.
     */
    private enum DialogType {
        WEIGHT, HEIGHT
    }
}
