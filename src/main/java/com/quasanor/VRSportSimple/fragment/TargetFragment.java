/*
 * Shows the stored run target and, for outdoor runs, a GPS signal badge, and lets the user change
 * the target through two dialogs before starting a run. The target lives in shared preferences as
 * "targetType" (1 steps, 2 distance in metres, 3 minutes, 4 calories; default 2) and "targetNum"
 * (default 5000). showChangeTargetDialog lists the four types with the stored one marked; tapping
 * a row opens showTargetPicker for that type, whose confirm writes both keys and redraws the label
 * through updateTargetDisplay. The start button reads the same keys and the "isIndoor" argument
 * from the parent, then opens RunningFragment. initViews must run before updateTitle, onClick or
 * the dialogs, because it sets preferences.
 */
package com.quasanor.VRSportSimple.fragment;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quasanor.VRSportSimple.R;
import com.solrolin.framework.BaseFragment;

import java.util.Locale;

public class TargetFragment extends BaseFragment implements View.OnClickListener {

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_run_target;
    }

    @Override
    public String getTitle() {
        return "";
    }

    @Override
    public void updateTitle() {
        // Indoor hides the GPS row with INVISIBLE, which keeps its space in the layout. Outdoor
        // maps the static gpsSignalLevel to a text and icon pair: levels 0 and 3 both use set 1,
        // level 1 uses set 3 and level 2 uses set 2. Any other level leaves the previous text and
        // icon but still shows the row.
        if (getFragmentArguments().getBoolean("isIndoor")) {
            gpsSignalLayout.setVisibility(View.INVISIBLE);
        } else {
            switch (RunFreeOutdoorFragment.gpsSignalLevel) {
                case 0:
                case 3:
                    gpsSignalText.setText(getString(R.string.gps_signal_describe_1));
                    gpsSignalImage.setImageResource(R.drawable.tag_gps_signal_1);
                    break;
                case 1:
                    gpsSignalText.setText(getString(R.string.gps_signal_describe_3));
                    gpsSignalImage.setImageResource(R.drawable.tag_gps_signal_3);
                    break;
                case 2:
                    gpsSignalText.setText(getString(R.string.gps_signal_describe_2));
                    gpsSignalImage.setImageResource(R.drawable.tag_gps_signal_2);
                    break;
            }
            gpsSignalLayout.setVisibility(View.VISIBLE);
        }
        // The label is redrawn from preferences on each refresh; with nothing stored it shows type
        // 2 with 5000, i.e. "5.00" km.
        updateTargetDisplay(preferences.getInt("targetType", 2), preferences.getInt("targetNum", 5000));
    }

    @Override
    protected void initViews() {
        setTitleHidden(true);
        gpsSignalLayout = findViewById2(R.id.ll_gps_signal);
        gpsSignalImage = findViewById2(R.id.img_gps_signal);
        gpsSignalText = findViewById2(R.id.tv_gps_signal);
        targetText = findViewById2(R.id.tv_target);
        targetUnitText = findViewById2(R.id.tv_target_unit);
        TextView changeTarget = findViewById2(R.id.tv_change_target);
        ImageView startRun = findViewById2(R.id.img_start);
        changeTarget.setOnClickListener(this);
        startRun.setOnClickListener(this);
        preferences = getSharedPrefs();
    }

    @Override
    protected int getBackgroundColor() {
        return 0xfff7f7f7;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_start:
                Bundle bundle = new Bundle();
                // The running page gets the target as stored at the moment of the tap (a time
                // target in seconds), with runType 2 for this page.
                bundle.putBoolean("isIndoor", getFragmentArguments().getBoolean("isIndoor"));
                bundle.putInt("runType", 2);
                bundle.putInt("targetType", preferences.getInt("targetType", 2));
                // Type 3 is stored in minutes and multiplied by 60 here, e.g. 75 becomes 4500;
                // every other type is passed as stored, e.g. 5000 metres stays 5000.
                bundle.putInt("targetNum", preferences.getInt("targetNum", 5000) * (preferences.getInt("targetType", 2) == 3 ? 60 : 1));
                activity.openFragment(RunningFragment.class, bundle);
                break;
            case R.id.tv_change_target:
                showChangeTargetDialog();
                break;
        }
    }

    private LinearLayout gpsSignalLayout;
    private ImageView gpsSignalImage;
    private TextView gpsSignalText;
    private TextView targetText;
    private TextView targetUnitText;
    private SharedPreferences preferences;
    /**
     * changeTargetDialog and changeTargetView are built once and reused, while targetDialog is
     * replaced by a new Dialog each time a picker opens.
     */
    private Dialog changeTargetDialog;
    private Dialog targetDialog;
    private View changeTargetView;
    private ImageView stepTagImage;
    private ImageView distanceTagImage;
    private ImageView timeTagImage;
    private ImageView consumeTagImage;
    private TextView stepNumberText;
    private TextView distanceNumberText;
    private TextView timeNumberText;
    private TextView consumeNumberText;
    /**
     * Type whose row in the type dialog currently shows the mark and value; it is 0 until that
     * dialog first opens, so nothing is cleared the first time.
     */
    private int currentTargetType;

    /**
     * Steps are shown as is, distance as metres over 1000 with two decimals (5230 gives "5.23"),
     * and time and calories as the number followed by their unit string, each with its own
     * caption. An unknown type leaves both labels unchanged.
     */
    private void updateTargetDisplay(int type, int num) {
        switch (type) {
            case 1:
                targetText.setText(String.valueOf(num));
                targetUnitText.setText(getString(R.string.step_unit));
                break;
            case 2:
                // Formatting uses the default locale, so the decimal separator may be a comma.
                targetText.setText(String.format(Locale.getDefault(), "%.2f", num / 1000f));
                targetUnitText.setText(getString(R.string.km));
                break;
            case 3:
                targetText.setText(String.valueOf(num + getString(R.string.minute)));
                targetUnitText.setText(getString(R.string.time));
                break;
            case 4:
                targetText.setText(String.valueOf(num + getString(R.string.cal_en)));
                targetUnitText.setText(getString(R.string.consume));
                break;
        }
    }

    private void showTargetPicker(final int type) {
        // Passing a throwaway LinearLayout as root attaches the inflated layout to it, so view is
        // that wrapper and the lookups below search inside it.
        View view = getLayoutInflater().inflate(R.layout.dialog_number_picker_two, new LinearLayout(activity));
        TextView title = view.findViewById(R.id.tv_title);

        RelativeLayout twoNumberPicker = view.findViewById(R.id.rl_two_numberPicker);
        RelativeLayout oneNumberPicker = view.findViewById(R.id.rl_one_numberPicker);

        TextView dot = view.findViewById(R.id.tv_point);
        TextView unit = view.findViewById(R.id.tv_unit);
        TextView unitOne = view.findViewById(R.id.tv_unit_one);

        final NumberPicker picker = view.findViewById(R.id.num_picker);
        final NumberPicker pickerInt = view.findViewById(R.id.num_picker_int);
        final NumberPicker pickerDecimal = view.findViewById(R.id.num_picker_decimal);

        // Blocking descendant focus keeps the pickers' inner text fields from taking focus, so
        // values are changed by scrolling rather than typing.
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        pickerInt.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        pickerDecimal.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        String[] mData;
        // Each type shows either the single picker or the pair. The pickers start on fixed
        // defaults, not on the stored target.
        switch (type) {
            case 1:
                title.setText(getString(R.string.step_number));
                unitOne.setText(getString(R.string.step_unit));
                oneNumberPicker.setVisibility(View.VISIBLE);
                twoNumberPicker.setVisibility(View.GONE);
                // Index i shows (i+1)*1000 steps; index 4 preselects 5000.
                mData = createPickerValues(1);
                picker.setDisplayedValues(mData);
                picker.setMinValue(0);
                picker.setMaxValue(mData.length - 1);
                picker.setValue(4);
                break;
            case 2:
                dot.setText(".");
                title.setText(getString(R.string.distance));
                unit.setText(getString(R.string.km));
                oneNumberPicker.setVisibility(View.GONE);
                twoNumberPicker.setVisibility(View.VISIBLE);
                // Whole kilometres 1 to 50 (default 5) and hundredths 0 to 99, so the pair spans
                // 1.00 to 50.99 km.
                pickerInt.setMaxValue(50);
                pickerInt.setMinValue(1);
                pickerInt.setValue(5);
                pickerDecimal.setMaxValue(99);
                pickerDecimal.setMinValue(0);
                pickerDecimal.setValue(0);
                break;
            case 3:
                dot.setText(getString(R.string.hour_short));
                title.setText(getString(R.string.time));
                unit.setText(getString(R.string.minute));
                oneNumberPicker.setVisibility(View.GONE);
                twoNumberPicker.setVisibility(View.VISIBLE);
                mData = createPickerValues(3);
                // Hours 0 to 12 and a list in 5-minute steps; index 3 shows "15", so the default
                // is 0 h 15 min.
                pickerInt.setMaxValue(12);
                pickerInt.setMinValue(0);
                pickerInt.setValue(0);
                pickerDecimal.setDisplayedValues(mData);
                pickerDecimal.setMinValue(0);
                pickerDecimal.setMaxValue(mData.length - 1);
                pickerDecimal.setValue(3);
                break;
            case 4:
                title.setText(getString(R.string.consume));
                unitOne.setText(getString(R.string.cal_en));
                oneNumberPicker.setVisibility(View.VISIBLE);
                twoNumberPicker.setVisibility(View.GONE);
                mData = createPickerValues(4);
                picker.setDisplayedValues(mData);
                picker.setMinValue(0);
                picker.setMaxValue(mData.length - 1);
                // Index i shows (i+1)*100; index 3 preselects 400.
                picker.setValue(3);
                break;
        }

        // On confirm, convert the picked values into the stored target number
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker closes on either button; only confirm saves anything.
                targetDialog.dismiss();
                int num;
                if (view.getId() == R.id.tv_confirm) {
                    SharedPreferences.Editor editor = preferences.edit();
                    switch (type) {
                        case 1:
                            // Index back to steps, e.g. index 4 gives 5000.
                            num = (picker.getValue() + 1) * 1000;
                            updateTargetDisplay(1, num);
                            editor.putInt("targetNum", num);
                            break;
                        case 2:
                            // Metres from the pair, e.g. 5 and 23 give 5230, shown as 5.23 km.
                            num = pickerInt.getValue() * 1000 + pickerDecimal.getValue() * 10;
                            updateTargetDisplay(2, num);
                            editor.putInt("targetNum", num);
                            break;
                        case 3:
                            // Minutes from hours and the 5-minute index, e.g. 1 and index 3 give
                            // 75.
                            num = pickerInt.getValue() * 60 + pickerDecimal.getValue() * 5;
                            updateTargetDisplay(3, num);
                            editor.putInt("targetNum", num);
                            break;
                        case 4:
                            // E.g. index 3 gives 400.
                            num = (picker.getValue() + 1) * 100;
                            updateTargetDisplay(4, num);
                            editor.putInt("targetNum", num);
                            break;
                    }
                    // Type and number go through the same editor and apply call, so they are saved
                    // as a pair.
                    editor.putInt("targetType", type);
                    editor.apply();
                }
            }
        };
        TextView cancel = view.findViewById(R.id.tv_cancel);
        TextView confirm = view.findViewById(R.id.tv_confirm);
        cancel.setOnClickListener(onClickListener);
        confirm.setOnClickListener(onClickListener);

        DisplayMetrics dm = new DisplayMetrics();
        // Screen metrics size the sheet: bottom-aligned, 95% of the width and 45% of the height,
        // e.g. 1026 × 864 on a 1080 × 1920 display.
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        targetDialog = new Dialog(activity, R.style.DialogStyle);

        targetDialog.setContentView(view);
        if (targetDialog.getWindow() != null) {
            targetDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        WindowManager.LayoutParams attributes = targetDialog.getWindow().getAttributes();
        attributes.gravity = Gravity.BOTTOM;
        attributes.width = (int) (95 * dm.widthPixels / 100f);
        attributes.height = (int) (45 * dm.heightPixels / 100f);
        targetDialog.onWindowAttributesChanged(attributes);
        // Touching outside closes the picker without reaching the listener, so nothing is saved.
        targetDialog.setCanceledOnTouchOutside(true);
        targetDialog.show();
    }

    // Displayed picker values: steps (1000..80000), minutes (00..55), calories (100..2000)
    private String[] createPickerValues(int type) {
        // Type 2 uses plain numeric ranges and does not call this; any type other than 1, 3 or 4
        // gets null.
        String[] mData;
        switch (type) {
            case 1:
                mData = new String[80];
                for (int i = 0; i < 80; i++) {
                    mData[i] = String.valueOf((i + 1) * 1000);
                }
                break;
            case 3:
                mData = new String[12];
                for (int i = 0; i < 12; i++) {
                    int j = i * 5;
                    // Minute labels are zero-padded to two digits, so 0 and 5 show as "00" and
                    // "05".
                    if (j < 10) {
                        mData[i] = "0" + j;
                    } else {
                        mData[i] = String.valueOf(j);
                    }
                }
                break;
            case 4:
                mData = new String[20];
                for (int i = 0; i < 20; i++) {
                    mData[i] = String.valueOf((i + 1) * 100);
                }
                break;
            default:
                mData = null;
                break;
        }
        return mData;
    }

    private void showChangeTargetDialog() {
        // The view, its lookups and the listener are made only on the first call; later calls
        // reuse them and only refresh the marks.
        if (changeTargetDialog == null) {
            changeTargetView = getLayoutInflater().inflate(R.layout.dialog_change_target, new LinearLayout(activity));

            stepTagImage = changeTargetView.findViewById(R.id.img_tag_step);
            distanceTagImage = changeTargetView.findViewById(R.id.img_tag_distance);
            timeTagImage = changeTargetView.findViewById(R.id.img_tag_time);
            consumeTagImage = changeTargetView.findViewById(R.id.img_tag_consume);

            stepNumberText = changeTargetView.findViewById(R.id.tv_step_number);
            distanceNumberText = changeTargetView.findViewById(R.id.tv_distance_number);
            timeNumberText = changeTargetView.findViewById(R.id.tv_time_number);
            consumeNumberText = changeTargetView.findViewById(R.id.tv_consume_number);

            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Every tap closes the type dialog first. A row tap then opens the picker for
                    // its type, while confirm, cancel or any other id return through default with
                    // nothing more done.
                    changeTargetDialog.dismiss();
                    int type = 0;
                    switch (view.getId()) {
                        case R.id.rl_step:
                            type = 1;
                            break;
                        case R.id.rl_distance:
                            type = 2;
                            break;
                        case R.id.rl_time:
                            type = 3;
                            break;
                        case R.id.rl_consume:
                            type = 4;
                            break;
                        default:
                            return;
                    }
                    showTargetPicker(type);
                }
            };
            TextView confirm = changeTargetView.findViewById(R.id.tv_confirm);
            TextView cancel = changeTargetView.findViewById(R.id.tv_cancel);

            RelativeLayout step = changeTargetView.findViewById(R.id.rl_step);
            RelativeLayout distance = changeTargetView.findViewById(R.id.rl_distance);
            RelativeLayout time = changeTargetView.findViewById(R.id.rl_time);
            RelativeLayout consume = changeTargetView.findViewById(R.id.rl_consume);

            confirm.setOnClickListener(onClickListener);
            cancel.setOnClickListener(onClickListener);

            step.setOnClickListener(onClickListener);
            distance.setOnClickListener(onClickListener);
            time.setOnClickListener(onClickListener);
            consume.setOnClickListener(onClickListener);
        }

        // If the stored type differs from the marked one, the old row's value text and tag are
        // cleared before the new row is marked, so at most one row shows a mark.
        int i = preferences.getInt("targetType", 2);
        if (currentTargetType != i) {
            switch (currentTargetType) {
                case 1:
                    stepNumberText.setText("");
                    stepTagImage.setVisibility(View.INVISIBLE);
                    break;
                case 2:
                    distanceNumberText.setText("");
                    distanceTagImage.setVisibility(View.INVISIBLE);
                    break;
                case 3:
                    timeNumberText.setText("");
                    timeTagImage.setVisibility(View.INVISIBLE);
                    break;
                case 4:
                    consumeNumberText.setText("");
                    consumeTagImage.setVisibility(View.INVISIBLE);
                    break;

            }
        }
        currentTargetType = i;

        i = preferences.getInt("targetNum", 5000);
        // The value is shown in brackets after the row name, e.g. type 2 with 5230 gives
        // "(5.23Km)", and type 3 with 75 gives "(75" followed by the minute string and ")".
        StringBuilder builder = new StringBuilder("(");
        switch (currentTargetType) {
            case 1:
                builder.append(i).append(getString(R.string.step_unit)).append(")");
                stepNumberText.setText(builder.toString());
                stepTagImage.setVisibility(View.VISIBLE);
                break;
            case 2:
                builder.append(String.format(Locale.getDefault(), "%.2f", i / 1000f)).append("Km)");
                distanceNumberText.setText(builder.toString());
                distanceTagImage.setVisibility(View.VISIBLE);
                break;
            case 3:
                builder.append(i).append(getString(R.string.minute)).append(")");
                timeNumberText.setText(builder.toString());
                timeTagImage.setVisibility(View.VISIBLE);
                break;
            case 4:
                builder.append(i).append(getString(R.string.cal_en)).append(")");
                consumeNumberText.setText(builder.toString());
                consumeTagImage.setVisibility(View.VISIBLE);
                break;
        }

        // The Dialog object is created once, but setContentView runs on every call with the same
        // view.
        if (changeTargetDialog == null) {
            changeTargetDialog = new Dialog(activity, R.style.DialogStyle);
        }
        changeTargetDialog.setContentView(changeTargetView);
        if (changeTargetDialog.getWindow() != null) {
            changeTargetDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        WindowManager.LayoutParams attributes = changeTargetDialog.getWindow().getAttributes();
        attributes.gravity = Gravity.BOTTOM;
        // 95% of screenWidth, bottom-aligned, with a height that fits the content.
        attributes.width = (int) (95 * screenWidth / 100f);
        attributes.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        changeTargetDialog.onWindowAttributesChanged(attributes);
        changeTargetDialog.setCanceledOnTouchOutside(true);
        changeTargetDialog.show();
    }
}
