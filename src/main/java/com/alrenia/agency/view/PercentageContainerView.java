/*
 * Stacks a full-size PercentageView ring and a centred 64 dp image in one FrameLayout. Mode and
 * progress are passed on to the ring, and the image is set separately by resource id. The ring is
 * added first, so the image draws over it.
 */
package com.alrenia.agency.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * The upgrade screen's status view: a PercentageView ring with the state's picture in its centre.
 */
public class PercentageContainerView extends FrameLayout {

    private PercentageView mPercentageView;
    private ImageView mImageView;

    public PercentageContainerView(Context context) {
        super(context);
        init(context);
    }

    public PercentageContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mPercentageView = new PercentageView(context);
        addView(mPercentageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mImageView = new ImageView(context);
        // This is 64 dp in pixels, for example 128 px at density 2.0.
        int size = (int) (64 * context.getResources().getDisplayMetrics().density);
        addView(mImageView, new LayoutParams(size, size, Gravity.CENTER));
    }

    public void setMode(PercentageView.Mode mode) {
        // Switching to Upgrade also resets the ring's progress to 0.
        mPercentageView.setMode(mode);
    }

    public void setImage(int resId) {
        mImageView.setImageResource(resId);
    }

    /**
     * 升级进度，0到1
     */
    public void setPercentage(float percentage) {
        mPercentageView.setPercentage(percentage);
    }
}
