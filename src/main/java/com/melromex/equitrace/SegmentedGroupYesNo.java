/*
 * Styles each RadioButton child of a RadioGroup as one segment of a joined bar. When checked, the
 * first child fills with the yes tint and every later child fills with the no tint, and all
 * segments share one stroke colour and one unchecked fill. Attributes are read once at
 * construction. Then updateBackground, which runs after inflation or on demand, builds drawables
 * for each child, overlaps neighbouring segments by the stroke width and records each child's
 * TransitionDrawable by view id. An internal checked-change listener animates the newly checked
 * segment in and the previous one out, then forwards the event to the listener given to
 * setOnCheckedChangeListener.
 */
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

public class SegmentedGroupYesNo extends RadioGroup {
    /**
     * Listener supplied by callers; the group's own listener forwards to it after updating the
     * segment drawables.
     */
    private RadioGroup.OnCheckedChangeListener mCheckedChangeListener;
    private int mCheckedTintColor = Color.BLACK;
    /**
     * Maps each child's view id to the transition drawn as its background, so the listener can
     * animate segments by checked id; replaced on each updateBackground pass.
     */
    private HashMap<Integer, TransitionDrawable> mDrawableMap = new HashMap<>();
    /**
     * Id of the child currently shown as selected; 0 means none is recorded, and the listener then
     * skips flipping a previous segment.
     */
    private int mLastCheckId;
    private int mCheckedTextColor = Color.BLACK;
    private int mUnCheckedTextColor = Color.BLACK;
    /**
     * When true, the first and last segments keep all four corners rounded instead of only their
     * outer corners.
     */
    private boolean cornerRadiusAllSides = false;
    private Resources resources = getResources();
    private int mTintColorYes = resources.getColor(R.color.green);
    private int mTintColorNo = resources.getColor(R.color.deepred);
    private int mTintColor = resources.getColor(R.color.radio_button_selected_color);
    private int mUnCheckedTintColor = resources.getColor(R.color.radio_button_unselected_color);
    /**
     * Pixel value from getDimension, used both as every segment's stroke width and as the negative
     * margin that overlaps neighbours.
     */
    private int mMarginDp = (int) getResources().getDimension(R.dimen.radio_button_stroke_border);
    private Float mCornerRadius = getResources().getDimension(R.dimen.radio_button_conner_radius);

    private LayoutSelector mLayoutSelector;

    public SegmentedGroupYesNo(final Context context) {
        super(context);

        // The selector is built before initAttrs runs, so with this constructor it takes the
        // resource default corner radius.
        mLayoutSelector = new LayoutSelector(mCornerRadius);

        initAttrs(context, null);
    }

    public SegmentedGroupYesNo(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        initAttrs(context, attrs);

        // Built after initAttrs, so the selector uses any corner radius given in the XML
        // attributes.
        mLayoutSelector = new LayoutSelector(mCornerRadius);
    }

    private void initAttrs(final Context context, final AttributeSet attrs){
        // With null attrs every lookup below returns its fallback.
        TypedArray a = getContext().getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.SegmentedGroup,
                0, 0);

        // indices into R.styleable.SegmentedGroup
        try {
            // Each fallback matches the field's initial value, so an attribute that is not set
            // leaves the default in place.
            mMarginDp = (int)a.getDimension(
                    0,
                    getResources().getDimension(R.dimen.radio_button_stroke_border));
            mCornerRadius = a.getDimension(3,
                    getResources().getDimension(R.dimen.radio_button_conner_radius));
            mTintColor = a.getColor(5,
                    getResources().getColor(R.color.radio_button_selected_color));
            mTintColorYes = a.getColor(7,
                    getResources().getColor(R.color.green));
            mTintColorNo = a.getColor(6,
                    getResources().getColor(R.color.deepred));
            mCheckedTextColor = a.getColor(1,
                    getResources().getColor(android.R.color.black));
            mUnCheckedTextColor = a.getColor(8,
                    getResources().getColor(android.R.color.black));
            mUnCheckedTintColor = a.getColor(9,
                    getResources().getColor(R.color.radio_button_unselected_color));
            cornerRadiusAllSides = a.getBoolean(4, false);
        } finally {
            // The TypedArray is recycled even if a lookup throws.
            a.recycle();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Children are attached only once inflation finishes, so backgrounds are built here and
        // not in the constructor.
        updateBackground();
    }


    public void updateBackground(){
        mDrawableMap = new HashMap<>();
        final int count = super.getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            // Only the child at index 0 gets the yes tint; with three children, indexes 1 and 2
            // both get the no tint.
            updateBackground(child, (i == 0));
            // The last child keeps its layout params, so only the joins between segments overlap.
            if (i == count - 1) {
                break;
            }
            final LayoutParams params = (LayoutParams)child.getLayoutParams();
            // Only width, height and weight carry over to the new params.
            final LayoutParams newparams = new LayoutParams(
                params.width, params.height, params.weight);
            if (this.getOrientation() == HORIZONTAL) {
                // A negative trailing margin of one stroke width pulls the next segment over this
                // one, so two 2 px strokes draw as a single 2 px line rather than 4 px.
                newparams.setMargins(0, 0, -mMarginDp, 0);
            } else {
                newparams.setMargins(0, 0, 0, -mMarginDp);
            }
            child.setLayoutParams(newparams);

        }
    }

    /**
     * Expects a RadioButton child whose two drawable resources inflate as GradientDrawable.
     */
    private void updateBackground(View view, boolean start_isYes){
        final int SELECTED_LAYOUT, UNSELECTED_LAYOUT;
        SELECTED_LAYOUT = mLayoutSelector.getSelected();
        UNSELECTED_LAYOUT = mLayoutSelector.getUnselected();
        int color = (start_isYes) ? mTintColorYes : mTintColorNo;


        Button viewBt = (Button) view;
        // A ColorStateList uses the first matching state set: unchecked views get the unchecked
        // text colour and checked views get the checked colour.
        ColorStateList textColorList = new ColorStateList(new int[][]{{-android.R.attr.state_checked},
                {android.R.attr.state_checked}},
                new int[]{mUnCheckedTextColor, mCheckedTextColor});

        viewBt.setTextColor(textColorList);

        // mutate gives this child its own drawable state, so the colours set here do not change
        // other users of the same resource.
        Drawable selected = resources.getDrawable(SELECTED_LAYOUT).mutate();
        Drawable unselected = resources.getDrawable(UNSELECTED_LAYOUT).mutate();
        GradientDrawable selectDrawable = (GradientDrawable) selected;
        selectDrawable.setColor(color);
        selectDrawable.setStroke(mMarginDp, mTintColor);

        GradientDrawable unselectDrawable = (GradientDrawable) unselected;
        unselectDrawable.setStroke(mMarginDp, mTintColor);
        unselectDrawable.setColor(mUnCheckedTintColor);

        selectDrawable.setCornerRadii(mLayoutSelector.getChildRadii(view));
        unselectDrawable.setCornerRadii(mLayoutSelector.getChildRadii(view));

        // A third copy forms the pressed overlay; its last setColor wins, leaving the tint at
        // alpha 50 of 255 drawn over the unchecked fill.
        GradientDrawable unselectPressed = (GradientDrawable) resources.getDrawable(UNSELECTED_LAYOUT).mutate();
        unselectPressed.setStroke(mMarginDp, mTintColor);
        unselectPressed.setColor(mUnCheckedTintColor);
        unselectPressed.setCornerRadii(mLayoutSelector.getChildRadii(view));

        unselectPressed.setColor(Color.argb(50, Color.red(mTintColor), Color.green(mTintColor), Color.blue(mTintColor)));
        LayerDrawable layerUnselectPressed = new LayerDrawable(new Drawable[]{unselected, unselectPressed});


        // Layer 0 is unchecked and layer 1 is checked; reverseTransition toggles between them, so
        // each call flips how the segment looks.
        final TransitionDrawable transition = new TransitionDrawable(new Drawable[]{unselected, selected});

        // A zero-length toggle shows an already checked child as selected at once and records it
        // as the last checked id.
        if (((RadioButton)view).isChecked()) {
            transition.reverseTransition(0);
            mLastCheckId = view.getId();
        }

        StateListDrawable stateListDrawable = new StateListDrawable();
        // The first matching entry wins, so the overlay applies only to unchecked, pressed
        // children; the wildcard covers every other state.
        stateListDrawable.addState(new int[]{-android.R.attr.state_checked, android.R.attr.state_pressed}, layerUnselectPressed);
        stateListDrawable.addState(StateSet.WILD_CARD, transition);

        mDrawableMap.put(view.getId(), transition);

        view.setBackground(stateListDrawable);

        // Set through super so that the caller's listener, held by the override below, stays
        // separate; each call replaces the previous internal listener with an equal one.
        super.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final RadioGroup group, final int checkedId) {
                // The newly checked segment flips to selected over 200 ms; an id missing from the
                // map, such as -1 when the group is cleared, is skipped.
                final TransitionDrawable currentCheckedTransition = mDrawableMap.get(checkedId);
                if (currentCheckedTransition != null) {
                    currentCheckedTransition.reverseTransition(200);
                }
                // The previous segment flips back; this relies on mLastCheckId matching the
                // segment shown as selected, since each toggle only inverts state.
                if (mLastCheckId != 0) {
                    final TransitionDrawable lastCheckedTransition = mDrawableMap.get(mLastCheckId);
                    if (lastCheckedTransition != null) {
                        lastCheckedTransition.reverseTransition(200);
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
    public void onViewRemoved(View view) {
        super.onViewRemoved(view);
        // Drops the removed child's transition so the listener no longer looks it up.
        mDrawableMap.remove(view.getId());
    }

    @Override
    public void setOnCheckedChangeListener(final RadioGroup.OnCheckedChangeListener listener){
        mCheckedChangeListener = listener;
    }

    /**
     * Picks the drawable resources and corner radii for a child from its index, the child count,
     * the orientation and cornerRadiusAllSides.
     */
    private class LayoutSelector {
        private final float minRadius;
        {
            minRadius =
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.1f,
                            getResources().getDisplayMetrics());
        }
        /**
         * Each array holds eight values, the x and y radii for top-left, top-right, bottom-right
         * and bottom-left as setCornerRadii expects; inner corners use minRadius.
         */
        private final float[]
                rLeft,
                rRight,
                rMiddle,
                rDefault,

                rTop,
                rBot;

        /**
         * Count and index from the last computation; -1 means nothing is cached yet.
         */
        private int children = -1;
        private int child = -1;

        private float[] radii;
        private float cornerRadius;

        private final int SELECTED_LAYOUT = R.drawable.radio_checked;
        private final int UNSELECTED_LAYOUT = R.drawable.radio_unchecked;

        public LayoutSelector(float cornerRadius){
            this.cornerRadius = cornerRadius;
            rLeft =  new float[]{cornerRadius, cornerRadius, minRadius, minRadius, minRadius, minRadius, cornerRadius, cornerRadius};
            rRight =  new float[]{minRadius, minRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, minRadius, minRadius};
            rMiddle =  new float[]{minRadius, minRadius, minRadius, minRadius, minRadius, minRadius, minRadius, minRadius};
            rDefault =  new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius};
            rTop =  new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, minRadius, minRadius, minRadius, minRadius};
            rBot =  new float[]{minRadius, minRadius, minRadius, minRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius};
        }

        private int getChildren(){ return SegmentedGroupYesNo.this.getChildCount(); }

        private int getChildIndex(View view){ return SegmentedGroupYesNo.this.indexOfChild(view); }

        private void setChildRadii(int cCount, int cIndex){
            // updateBackground asks three times for each child, and the repeat calls reuse the
            // cached radii.
            if (children == cCount && child == cIndex)
                return;
            children = cCount;
            child = cIndex;

            // With three horizontal children, index 0 gets rLeft, 1 gets rMiddle and 2 gets
            // rRight; a lone child is rounded on every corner.
            if (cCount == 1)
                radii = rDefault;
            else if (cIndex == 0)
                radii = cornerRadiusAllSides?rDefault:(getOrientation() == HORIZONTAL)?rLeft:rTop;
            else if (cIndex == cCount - 1)
                radii = cornerRadiusAllSides?rDefault:(getOrientation() == HORIZONTAL)?rRight:rBot;
            else
                radii = rMiddle;
        }

        public float[] getChildRadii(View view){
            setChildRadii(getChildren(), getChildIndex(view));
            return radii;
        }


        public int getSelected() { return SELECTED_LAYOUT; }
        public int getUnselected() { return UNSELECTED_LAYOUT; }
    }
}
