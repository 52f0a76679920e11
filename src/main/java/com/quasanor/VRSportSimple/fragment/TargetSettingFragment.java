/*
 * Lets the user choose a single training target among four types (1 steps, 2 distance, 3 time, 4
 * consumption) and stores it in shared preferences under "targetType" and "targetNum". Tapping a
 * row calls showPicker, which builds a bottom dialog with NumberPickers set up for that type. On
 * confirm, the picker positions are turned into one integer, saved, and passed to updateTarget.
 * updateTarget shows that value on the chosen row and blanks the row chosen before, tracked by
 * targetType. initViews must run before updateTitle, because updateTitle reads prefs and writes to
 * the views that initViews looks up.
 */
package com.quasanor.VRSportSimple.fragment;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quasanor.VRSportSimple.R;
import com.solrolin.framework.BaseFragment;

import java.util.Locale;

public class TargetSettingFragment extends BaseFragment implements View.OnClickListener {

	private Dialog dialog;

	/**
	 * Type whose row currently shows a value; 0 until updateTarget first runs, and 0 matches no
	 * row, so nothing is cleared then.
	 */
	private int targetType;

	private ImageView stepTag;
	private ImageView distanceTag;
	private ImageView timeTag;
	private ImageView consumeTag;

	private TextView stepNumber;
	private TextView distanceNumber;
	private TextView timeNumber;
	private TextView consumeNumber;

	private SharedPreferences prefs;

	@Override
	public String getTitle() {
		return getString(R.string.set_target);
	}

	@Override
	protected int getBackgroundColor() {
		return 0xfff5f5f5;
	}

	/**
	 * Builds the labels shown by the single-column pickers and the minute column: type 1 gives 80
	 * labels "1000" to "80000", type 3 gives 12 labels "00", "05" up to "55", and type 4 gives 20
	 * labels "100" to "2000". Any other type returns null, and type 2 never calls it.
	 */
	private String[] createValues(int type) {
		String[] values = null;

		switch (type) {
			case 1:
				values = new String[80];
				for (int i = 0; i < 80; i++) {
					values[i] = String.valueOf((i + 1) * 1000);
				}
				break;

			case 3:
				values = new String[12];
				for (int i = 0; i < 12; i++) {
					int min = i * 5;
					if (min < 10) {
						values[i] = "0" + min;
					} else {
						values[i] = String.valueOf(min);
					}
				}
				break;

			case 4:
				values = new String[20];
				for (int i = 0; i < 20; i++) {
					values[i] = String.valueOf((i + 1) * 100);
				}
				break;
		}

		return values;
	}

	/**
	 * Moves the visible selection to the given type's row and writes its value there. Distance is
	 * stored in thousandths and shown with two decimals, so 5250 becomes "(5.25Km)". Time is
	 * stored as total minutes, so 75 shows as 75 followed by the minute label.
	 */
	private void updateTarget(int type, int value) {
		// 先清除原有选中项的文字
		if (targetType != type) {
			switch (targetType) {
				case 1:
					stepNumber.setText("");
					stepTag.setVisibility(View.INVISIBLE);
					break;

				case 2:
					distanceNumber.setText("");
					distanceTag.setVisibility(View.INVISIBLE);
					break;

				case 3:
					timeNumber.setText("");
					timeTag.setVisibility(View.INVISIBLE);
					break;

				case 4:
					consumeNumber.setText("");
					consumeTag.setVisibility(View.INVISIBLE);
					break;
			}
		}

		// Recorded before formatting so the next call knows which row to blank.
		targetType = type;

		StringBuilder text = new StringBuilder();
		text.append("(");

		switch (type) {
			case 1:
				text.append(value)
						.append(getString(R.string.step_unit))
						.append(")");
				stepNumber.setText(text.toString());
				stepTag.setVisibility(View.VISIBLE);
				break;

			case 2:
				text.append(String.format(Locale.getDefault(), "%.2f", value / 1000f))
						.append("Km)");
				distanceNumber.setText(text.toString());
				distanceTag.setVisibility(View.VISIBLE);
				break;

			case 3:
				text.append(value)
						.append(getString(R.string.minute))
						.append(")");
				timeNumber.setText(text.toString());
				timeTag.setVisibility(View.VISIBLE);
				break;

			case 4:
				text.append(value)
						.append(getString(R.string.cal_en))
						.append(")");
				consumeNumber.setText(text.toString());
				consumeTag.setVisibility(View.VISIBLE);
				break;

		}
	}

	private void showPicker(final int type) {
		View view = getLayoutInflater().inflate(R.layout.dialog_number_picker_two, new LinearLayout(activity));

		TextView title = (TextView) view.findViewById(R.id.tv_title);
		RelativeLayout twoLayout = (RelativeLayout) view.findViewById(R.id.rl_two_numberPicker);
		RelativeLayout oneLayout = (RelativeLayout) view.findViewById(R.id.rl_one_numberPicker);
		TextView point = (TextView) view.findViewById(R.id.tv_point);
		TextView unit = (TextView) view.findViewById(R.id.tv_unit);
		TextView unitOne = (TextView) view.findViewById(R.id.tv_unit_one);
		NumberPicker numPicker = (NumberPicker) view.findViewById(R.id.num_picker);
		NumberPicker numPickerInt = (NumberPicker) view.findViewById(R.id.num_picker_int);
		NumberPicker numPickerDecimal = (NumberPicker) view.findViewById(R.id.num_picker_decimal);

		// Stops the pickers' inner text field from taking focus, so values are chosen by scrolling
		// and no soft keyboard opens.
		numPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		numPickerInt.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		numPickerDecimal.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

		switch (type) {
			// 步数
			case 1: {
				// The index maps to (index + 1) * 1000, so the starting index 4 shows "5000".
				title.setText(getString(R.string.step_number));

				unitOne.setText(getString(R.string.step_unit));

				oneLayout.setVisibility(View.VISIBLE);
				twoLayout.setVisibility(View.GONE);

				String[] values = createValues(1);
				numPicker.setDisplayedValues(values);
				numPicker.setMinValue(0);
				numPicker.setMaxValue(values.length - 1);
				numPicker.setValue(4);
			}
			break;

			// 距离
			case 2: {
				// Two columns: whole part 1 to 50 and hundredths 0 to 99, starting at 5 and 0.
				point.setText(".");

				title.setText(getString(R.string.distance));
				unit.setText(getString(R.string.km));

				oneLayout.setVisibility(View.GONE);
				twoLayout.setVisibility(View.VISIBLE);

				numPickerInt.setMaxValue(50);
				numPickerInt.setMinValue(1);
				numPickerInt.setValue(5);

				numPickerDecimal.setMaxValue(99);
				numPickerDecimal.setMinValue(0);
				numPickerDecimal.setValue(0);
			}
			break;

			// 时间
			case 3: {
				// Two columns: hours 0 to 12 and a minute column whose index 3 shows "15".
				point.setText(getString(R.string.hour_short));

				title.setText(getString(R.string.time));
				unit.setText(getString(R.string.minute));

				oneLayout.setVisibility(View.GONE);
				twoLayout.setVisibility(View.VISIBLE);

				String[] values = createValues(3);

				numPickerInt.setMaxValue(12);
				numPickerInt.setMinValue(0);
				numPickerInt.setValue(0);

				numPickerDecimal.setDisplayedValues(values);
				numPickerDecimal.setMinValue(0);
				numPickerDecimal.setMaxValue(values.length - 1);
				numPickerDecimal.setValue(3);
			}
			break;

			// 消耗
			case 4: {
				// The index maps to (index + 1) * 100, so the starting index 3 shows "400".
				title.setText(getString(R.string.consume));

				unitOne.setText(getString(R.string.cal_en));

				oneLayout.setVisibility(View.VISIBLE);
				twoLayout.setVisibility(View.GONE);

				String[] values = createValues(4);
				numPicker.setDisplayedValues(values);
				numPicker.setMinValue(0);
				numPicker.setMaxValue(values.length - 1);
				numPicker.setValue(3);
			}
			break;
		}

		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel and confirm share this listener; both close the dialog, and only confirm
				// saves.
				dialog.dismiss();

				int value = 0;
				if (v.getId() == R.id.tv_confirm) {

					SharedPreferences.Editor editor = prefs.edit();
					switch (type) {
						case 1:
							// Same mapping as the displayed labels: index 4 gives 5000.
							value = (numPicker.getValue() + 1) * 1000;
							updateTarget(1, value);
							editor.putInt("targetNum", value);
							break;

						case 2:
							// Whole part 5 and hundredths 25 give 5 * 1000 + 25 * 10 = 5250, which
							// displays as 5.25.
							value = numPickerInt.getValue() * 1000 + (numPickerDecimal.getValue() * 10);
							updateTarget(2, value);
							editor.putInt("targetNum", value);
							break;

						case 3:
							// One hour and minute index 3 give 60 + 15 = 75 minutes.
							value = numPickerInt.getValue() * 60 + (numPickerDecimal.getValue() * 5);
							updateTarget(3, value);
							editor.putInt("targetNum", value);
							break;

						case 4:
							// Index 3 gives 400, matching the label "400".
							value = (numPicker.getValue() + 1) * 100;
							updateTarget(4, value);
							editor.putInt("targetNum", value);
							break;
					}

					// The type is saved together with the value so updateTitle can rebuild the
					// same row later.
					editor.putInt("targetType", type);

					editor.apply();
				}
			}
		};

		TextView cancel = (TextView) view.findViewById(R.id.tv_cancel);
		TextView confirm = (TextView) view.findViewById(R.id.tv_confirm);
		cancel.setOnClickListener(listener);
		confirm.setOnClickListener(listener);

		dialog = new Dialog(activity, R.style.DialogStyle);
		dialog.setContentView(view);

		if (dialog.getWindow() != null) {
			dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		// Places the dialog at the bottom, 95% of the screen width and 45% of its height; on a
		// 1080-pixel-wide screen that is 1026 pixels wide.
		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		params.gravity = Gravity.BOTTOM;
		params.width = (int) (screenWidth * 95 / 100.0F);
		params.height = (int) (screenHeight * 45 / 100.0F);
		dialog.onWindowAttributesChanged(params);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	@Override
	protected void initViews() {
		setLeftIcon(R.drawable.title_back, (View.OnClickListener) null);

		RelativeLayout step = (RelativeLayout) findViewById2(R.id.rl_step);
		RelativeLayout distance = (RelativeLayout) findViewById2(R.id.rl_distance);
		RelativeLayout time = (RelativeLayout) findViewById2(R.id.rl_time);
		RelativeLayout consume = (RelativeLayout) findViewById2(R.id.rl_consume);

		step.setOnClickListener(this);
		distance.setOnClickListener(this);
		time.setOnClickListener(this);
		consume.setOnClickListener(this);

		stepTag = (ImageView) findViewById2(R.id.img_tag_step);
		distanceTag = (ImageView) findViewById2(R.id.img_tag_distance);
		timeTag = (ImageView) findViewById2(R.id.img_tag_time);
		consumeTag = (ImageView) findViewById2(R.id.img_tag_consume);

		stepNumber = (TextView) findViewById2(R.id.tv_step_number);
		distanceNumber = (TextView) findViewById2(R.id.tv_distance_number);
		timeNumber = (TextView) findViewById2(R.id.tv_time_number);
		consumeNumber = (TextView) findViewById2(R.id.tv_consume_number);

		prefs = getSharedPrefs();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_setting_target;
	}

	/**
	 * Restores the saved target each time the title is refreshed; with nothing saved it falls back
	 * to type 2 and 5000, shown as "(5.00Km)".
	 */
	@Override
	public void updateTitle() {
		// 默认5km
		updateTarget(prefs.getInt("targetType", 2), prefs.getInt("targetNum", 5000));
	}

	@Override
	public void onClick(View v) {
		// Maps each row to its target type 1 to 4, the same codes that showPicker, updateTarget
		// and the preferences use.
		switch (v.getId()) {
			case R.id.rl_step:
				showPicker(1);
				break;

			case R.id.rl_distance:
				showPicker(2);
				break;

			case R.id.rl_time:
				showPicker(3);
				break;

			case R.id.rl_consume:
				showPicker(4);
				break;
		}
	}
}
