/*
 * A TextView that acts as a toggle. Each click flips mChecked through setChecked, which redraws
 * the rounded background and text colour in updateStyle and then notifies the listener. Calling
 * setChecked from code notifies the listener just as a tap does, but only when the value actually
 * changes.
 */
package com.alrenia.agency.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * A text button that toggles between checked and unchecked on each tap. Checked shows white text
 * on a filled background, unchecked dark text in an outlined box. Every change of state is reported
 * to the listener.
 */
public class CheckButton extends TextView {

    private boolean mChecked = false;
    private OnCheckedChangeListener mListener;

    public CheckButton(Context context) {
        super(context);
        init();
    }

    public CheckButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setClickable(true);
        // This runs before any listener can be set, so the initial unchecked look is applied
        // without a callback.
        updateStyle();
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setChecked(!mChecked);
            }
        });
    }

    public void setChecked(boolean checked) {
        // Returning early also stops a listener that sets the same value from looping back into
        // itself.
        if (mChecked == checked) return;
        mChecked = checked;
        updateStyle();
        if (mListener != null) {
            mListener.onCheckedChanged(this, mChecked);
        }
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mListener = listener;
    }

    private void updateStyle() {
        // Radius and stroke are given in dp; at density 2.0 the radius is 8 px and the stroke 2
        // px.
        float density = getResources().getDisplayMetrics().density;
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(4 * density);
        if (mChecked) {
            bg.setColor(Color.parseColor("#009688"));
            bg.setStroke((int) density, Color.parseColor("#009688"));
            setTextColor(Color.WHITE);
        } else {
            bg.setColor(Color.WHITE);
            bg.setStroke((int) density, Color.LTGRAY);
            setTextColor(Color.DKGRAY);
        }
        setBackground(bg);
    }

    /**
     * 选中状态改变的回调
     */
    public interface OnCheckedChangeListener {
        void onCheckedChanged(CheckButton view, boolean isCheck);
    }
}
