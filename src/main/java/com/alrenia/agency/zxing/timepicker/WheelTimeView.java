package com.alrenia.agency.zxing.timepicker;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.alrenia.agency.R;
import com.alrenia.agency.util.DateUtil;

import java.util.Calendar;
import java.util.Map;

/**
 * Year/month/day wheels on the NumberPickers "year", "month" and "day" of the given view. The
 * flags in type switch the year, month, day, hour, minute and second wheels on; this view has only
 * the first three. onAction hands the chosen month's range to the listener, as
 * DateUtil.getWheelView gives it.
 */
public class WheelTimeView {

    private NumberPicker mYear;
    private NumberPicker mMonth;
    private NumberPicker mDay;
    private onActionListener mListener;

    /**
     * @param view     the view holding the wheels
     * @param type     年、月、日、时、分、秒是否显示
     * @param gravity  gravity of the wheels in their row
     * @param textSize text size the wheels are asked for; NumberPicker keeps its own
     */
    public WheelTimeView(View view, boolean[] type, int gravity, int textSize) {
        mYear = (NumberPicker) view.findViewById(R.id.year);
        mMonth = (NumberPicker) view.findViewById(R.id.month);
        mDay = (NumberPicker) view.findViewById(R.id.day);
        if (mYear.getParent() instanceof LinearLayout) {
            ((LinearLayout) mYear.getParent()).setGravity(gravity);
        }

        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        mYear.setMinValue(year - 10);
        mYear.setMaxValue(year + 10);
        mYear.setValue(year);
        mYear.setWrapSelectorWheel(false);
        mMonth.setMinValue(1);
        mMonth.setMaxValue(12);
        mMonth.setValue(calendar.get(Calendar.MONTH) + 1);
        mDay.setMinValue(1);
        updateDays();
        mDay.setValue(calendar.get(Calendar.DAY_OF_MONTH));

        NumberPicker.OnValueChangeListener changeListener = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                updateDays();
            }
        };
        mYear.setOnValueChangedListener(changeListener);
        mMonth.setOnValueChangedListener(changeListener);

        mYear.setVisibility(type[0] ? View.VISIBLE : View.GONE);
        mMonth.setVisibility(type[1] ? View.VISIBLE : View.GONE);
        mDay.setVisibility(type[2] ? View.VISIBLE : View.GONE);
    }

    // 日的最大值随年、月变化
    private void updateDays() {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(mYear.getValue(), mMonth.getValue() - 1, 1);
        mDay.setMaxValue(c.getActualMaximum(Calendar.DAY_OF_MONTH));
    }

    public void setAction(onActionListener listener) {
        mListener = listener;
    }

    /**
     * 确定：把选中的年月交给监听
     */
    public void onAction() {
        if (mListener != null) {
            mListener.onPositive(DateUtil.getWheelView(mYear.getValue(), mMonth.getValue() - 1));
        }
    }

    public interface onActionListener {
        void onPositive(Map<Integer, String> dateMap);

        void onNegative();
    }
}
