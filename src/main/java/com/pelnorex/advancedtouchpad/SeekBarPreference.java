/*
 * Lets the user pick a whole number in a range from a dialog and saves it as an int preference.
 * The range comes from the minValue and maxValue attributes, or 0 and 100 when they are absent.
 * The SeekBar itself runs from 0 to max − min, so each value is shifted by mMin on the way into
 * the bar and back out. The framework reads the default first and then the initial value, binds
 * the dialog view each time it opens, and calls onDialogClosed when it closes; only a close with
 * OK writes.
 */
package com.pelnorex.advancedtouchpad;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Dialog with a seek bar from minValue to maxValue; the chosen value is persisted as an int
 * when the dialog is closed with OK.
 */
public class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {
	/**
	 * mValue holds the saved value, not the live bar position; a cancelled dialog leaves it as it
	 * was, so the next opening starts from it.
	 */
	private int mMin, mMax, mDefault, mValue;
	private SeekBar mSeekBar;
	private TextView mCurrentValue;

	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.com_pelnorex_advancedtouchpad_SeekBarPreference);
		mMin = a.getInt(R.styleable.com_pelnorex_advancedtouchpad_SeekBarPreference_minValue, 0);
		mMax = a.getInt(R.styleable.com_pelnorex_advancedtouchpad_SeekBarPreference_maxValue, 100);
		a.recycle();
		setDialogLayoutResource(R.layout.dialog_slider);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		mDefault = a.getInt(index, mMin);
		return mDefault;
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		mValue = restorePersistedValue ? getPersistedInt(mDefault) : (Integer) defaultValue;
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		mCurrentValue = (TextView) view.findViewById(R.id.current_value);
		((TextView) view.findViewById(R.id.min_value)).setText(Integer.toString(mMin));
		((TextView) view.findViewById(R.id.max_value)).setText(Integer.toString(mMax));
		mSeekBar = (SeekBar) view.findViewById(R.id.seek_bar);
		mSeekBar.setMax(mMax - mMin);
		mSeekBar.setOnSeekBarChangeListener(this);
		mSeekBar.setProgress(mValue - mMin);
		mCurrentValue.setText(Integer.toString(mValue));
		view.findViewById(R.id.reset).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Reset only moves the bar to the default; nothing is saved until OK, and progress
				// 3 with mMin 1 would then store 4.
				mSeekBar.setProgress(mDefault - mMin);
			}
		});
	}

	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		mCurrentValue.setText(Integer.toString(progress + mMin));
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult) {
			mValue = mSeekBar.getProgress() + mMin;
			persistInt(mValue);
		}
	}
}
