package com.melromex.equitrace;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.HashMap;

/**
 * Radio group that draws its RadioButton children as joined segments of one control: a checked
 * segment fills with the tint colour, the others with the unchecked tint, all with a tint
 * coloured border. Corners round only at the group's outer ends. It is styled from the
 * SegmentedGroup attributes (sc_border_width, sc_corner_radius, sc_tint_color,
 * sc_checked_text_color, sc_unchecked_text_color, sc_unchecked_tint_color,
 * sc_corners_all_sides). SegmentedGroupYesNo is the variant that colours the first segment as
 * "yes" and the others as "no".
 */
public class SegmentedGroup extends RadioGroup {
    private RadioGroup.OnCheckedChangeListener mCheckedChangeListener;
    private HashMap<Integer, TransitionDrawable> mDrawableMap = new HashMap<>();
    private int mLastCheckId;
    private final Resources resources = getResources();
    private int mMarginDp = (int) resources.getDimension(R.dimen.radio_button_stroke_border);
    private float mCornerRadius = resources.getDimension(R.dimen.radio_button_conner_radius);
    private int mTintColor = resources.getColor(R.color.radio_button_selected_color, null);
    private int mUnCheckedTintColor = resources.getColor(R.color.radio_button_unselected_color, null);
    private int mCheckedTextColor = Color.WHITE;
    private int mUnCheckedTextColor = Color.BLACK;
    private boolean cornerRadiusAllSides = false;

    private LayoutSelector mLayoutSelector;

    public SegmentedGroup(Context context) {
        super(context);
        initAttrs(null);
        mLayoutSelector = new LayoutSelector(mCornerRadius);
    }

    public SegmentedGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(attrs);
        // Built after initAttrs so the corner radius from XML reaches the selector.
        mLayoutSelector = new LayoutSelector(mCornerRadius);
    }

    private void initAttrs(AttributeSet attrs) {
        if (attrs == null) {
            return;
        }
        TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.SegmentedGroup, 0, 0);
        try {
            mMarginDp = (int) a.getDimension(R.styleable.SegmentedGroup_sc_border_width, mMarginDp);
            mCornerRadius = a.getDimension(R.styleable.SegmentedGroup_sc_corner_radius, mCornerRadius);
            mTintColor = a.getColor(R.styleable.SegmentedGroup_sc_tint_color, mTintColor);
            mCheckedTextColor = a.getColor(R.styleable.SegmentedGroup_sc_checked_text_color, mCheckedTextColor);
            mUnCheckedTextColor = a.getColor(R.styleable.SegmentedGroup_sc_unchecked_text_color, mUnCheckedTextColor);
            mUnCheckedTintColor = a.getColor(R.styleable.SegmentedGroup_sc_unchecked_tint_color, mUnCheckedTintColor);
            cornerRadiusAllSides = a.getBoolean(R.styleable.SegmentedGroup_sc_corners_all_sides, false);
        } finally {
            a.recycle();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        updateBackground();
    }

    /**
     * Styles every child as a segment. Each child except the last gets a negative trailing margin
     * equal to the border width, so neighbouring borders overlap into one line.
     */
    public void updateBackground() {
        mDrawableMap = new HashMap<>();
        int count = super.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (!(child instanceof RadioButton)) {
                continue;
            }
            updateBackground(child);

            // The last child needs no overlap, so it keeps its own params.
            if (i == count - 1) {
                break;
            }
            LayoutParams params = (LayoutParams) child.getLayoutParams();
            LayoutParams newParams = new LayoutParams(params.width, params.height, params.weight);
            if (getOrientation() == HORIZONTAL) {
                newParams.setMargins(0, 0, -mMarginDp, 0);
            } else {
                newParams.setMargins(0, 0, 0, -mMarginDp);
            }
            child.setLayoutParams(newParams);
        }
        mLastCheckId = getCheckedRadioButtonId() == View.NO_ID ? 0 : getCheckedRadioButtonId();
    }

    private GradientDrawable segmentDrawable(View view, int fillColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(fillColor);
        drawable.setStroke(mMarginDp, mTintColor);
        drawable.setCornerRadii(mLayoutSelector.getChildRadii(view));
        return drawable;
    }

    private void updateBackground(View view) {
        Button button = (Button) view;
        button.setTextColor(new ColorStateList(new int[][]{{-android.R.attr.state_checked}, {android.R.attr.state_checked}},
                new int[]{mUnCheckedTextColor, mCheckedTextColor}));

        Drawable selected = segmentDrawable(view, mTintColor);
        Drawable unselected = segmentDrawable(view, mUnCheckedTintColor);
        // Pressing an unchecked segment shades it with the tint at alpha 50 of 255.
        GradientDrawable pressedShade = segmentDrawable(view,
                Color.argb(50, Color.red(mTintColor), Color.green(mTintColor), Color.blue(mTintColor)));
        LayerDrawable unselectedPressed = new LayerDrawable(new Drawable[]{segmentDrawable(view, mUnCheckedTintColor), pressedShade});

        // Layer 0 is the unchecked look and layer 1 the checked look; each reverseTransition call
        // flips the layer shown.
        TransitionDrawable transition = new TransitionDrawable(new Drawable[]{unselected, selected});
        if (((RadioButton) view).isChecked()) {
            transition.reverseTransition(0);
        }

        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[]{-android.R.attr.state_checked, android.R.attr.state_pressed}, unselectedPressed);
        stateListDrawable.addState(StateSet.WILD_CARD, transition);

        mDrawableMap.put(view.getId(), transition);
        view.setBackground(stateListDrawable);

        // Registered through super: this class's setOnCheckedChangeListener only stores the
        // caller's listener, which is called after the segments have switched.
        super.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                TransitionDrawable current = mDrawableMap.get(checkedId);
                if (current != null) {
                    current.reverseTransition(200);
                }
                if (mLastCheckId != 0) {
                    TransitionDrawable last = mDrawableMap.get(mLastCheckId);
                    if (last != null) {
                        last.reverseTransition(200);
                    }
                }
                mLastCheckId = checkedId;

                if (mCheckedChangeListener != null) {
                    mCheckedChangeListener.onCheckedChanged(group, checkedId);
                }
            }
        });
    }

    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
        if (mDrawableMap != null) {
            mDrawableMap.remove(child.getId());
        }
    }

    /**
     * Stores the caller's listener rather than replacing the internal one that switches the
     * segments; the caller is told after the switch.
     */
    @Override
    public void setOnCheckedChangeListener(RadioGroup.OnCheckedChangeListener listener) {
        mCheckedChangeListener = listener;
    }

    /**
     * Corner radii in GradientDrawable order: top-left, top-right, bottom-right, bottom-left, each
     * as an x/y pair.
     */
    private class LayoutSelector {
        private final float minRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.1f,
                getResources().getDisplayMetrics());
        private final float[] rLeft, rRight, rMiddle, rDefault, rTop, rBot;

        LayoutSelector(float cornerRadius) {
            rLeft = new float[]{cornerRadius, cornerRadius, minRadius, minRadius, minRadius, minRadius, cornerRadius, cornerRadius};
            rRight = new float[]{minRadius, minRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, minRadius, minRadius};
            rMiddle = new float[]{minRadius, minRadius, minRadius, minRadius, minRadius, minRadius, minRadius, minRadius};
            rDefault = new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius};
            rTop = new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, minRadius, minRadius, minRadius, minRadius};
            rBot = new float[]{minRadius, minRadius, minRadius, minRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius};
        }

        float[] getChildRadii(View view) {
            int count = getChildCount();
            int index = indexOfChild(view);
            if (count == 1 || cornerRadiusAllSides) {
                return rDefault;
            } else if (index == 0) {
                return getOrientation() == HORIZONTAL ? rLeft : rTop;
            } else if (index == count - 1) {
                return getOrientation() == HORIZONTAL ? rRight : rBot;
            }
            return rMiddle;
        }
    }
}
