package com.melromex.equitrace;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/**
 * Swipe a RecyclerView row sideways to reveal a row of buttons underneath it. A subclass supplies
 * the buttons of each row in instantiateUnderlayButton; tapping a revealed button calls its
 * UnderlayButtonClickListener with the row's adapter position, after which the row slides back.
 * Touching another row, or swiping another one, also closes the open row.
 *
 * The helper attaches itself to the RecyclerView when it is created, replacing a SwipeHelper
 * attached to the same RecyclerView before.
 */
public abstract class SwipeHelper extends ItemTouchHelper.SimpleCallback {

    /**
     * Width of one underlay button.
     */
    public static final int BUTTON_WIDTH_DP = 80;

    private final RecyclerView recyclerView;
    private final boolean swipeLeft;
    private final int buttonWidth;
    private final float textSize;
    private final ItemTouchHelper itemTouchHelper;
    private final GestureDetector gestureDetector;

    /**
     * The buttons of the row that is swiped open.
     */
    private List<UnderlayButton> buttons = new ArrayList<>();
    /**
     * Adapter position of the row that is open, -1 when none is.
     */
    private int swipedPos = -1;
    private float swipeThreshold = 0.5f;
    /**
     * Buttons of rows being swiped, made once per swipe.
     */
    private final Map<Integer, List<UnderlayButton>> buttonsBuffer = new HashMap<>();
    /**
     * Rows to slide back.
     */
    private final Queue<Integer> recoverQueue = new LinkedList<Integer>() {
        @Override
        public boolean add(Integer position) {
            // Each row only once.
            return !contains(position) && super.add(position);
        }
    };

    private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            for (UnderlayButton button : buttons) {
                if (button.onClick(e.getX(), e.getY())) {
                    closeSwipedRow();
                    break;
                }
            }
            return true;
        }
    };

    /**
     * Touches on the list: a tap on the open row may hit one of its buttons, a touch elsewhere
     * closes the row.
     */
    private boolean onListTouched(View view, MotionEvent e) {
        if (swipedPos < 0) {
            return false;
        }
        RecyclerView.ViewHolder swipedViewHolder = recyclerView.findViewHolderForAdapterPosition(swipedPos);
        if (swipedViewHolder == null) {
            closeSwipedRow();
            return false;
        }
        View swipedItem = swipedViewHolder.itemView;
        int action = e.getAction();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_MOVE) {
            if (e.getY() > swipedItem.getTop() && e.getY() < swipedItem.getBottom()) {
                gestureDetector.onTouchEvent(e);
            } else {
                closeSwipedRow();
            }
        }
        return false;
    }

    /**
     * @param context   for the gesture detector and dimensions
     * @param recyclerView the list whose rows can be swiped
     * @param swipeLeft true to swipe rows to the left, revealing the buttons at the right end;
     *                  false to swipe to the right, revealing them at the left end
     */
    @SuppressLint("ClickableViewAccessibility")
    public SwipeHelper(Context context, RecyclerView recyclerView, boolean swipeLeft) {
        super(0, swipeLeft ? ItemTouchHelper.LEFT : ItemTouchHelper.RIGHT);
        this.recyclerView = recyclerView;
        this.swipeLeft = swipeLeft;
        this.buttonWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, BUTTON_WIDTH_DP,
                context.getResources().getDisplayMetrics());
        this.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                context.getResources().getDisplayMetrics());
        this.gestureDetector = new GestureDetector(context, gestureListener);
        this.recyclerView.setOnTouchListener(this::onListTouched);

        // A list gets one SwipeHelper: one bound before (adapters may rebind) is detached.
        Object previous = recyclerView.getTag(R.id.swipe_helper_item_touch_helper);
        if (previous instanceof ItemTouchHelper) {
            ((ItemTouchHelper) previous).attachToRecyclerView(null);
        }
        itemTouchHelper = new ItemTouchHelper(this);
        itemTouchHelper.attachToRecyclerView(recyclerView);
        recyclerView.setTag(R.id.swipe_helper_item_touch_helper, itemTouchHelper);
    }

    /**
     * Adds the buttons of the row held by viewHolder to underlayButtons, in order from the row's
     * edge inwards.
     */
    public abstract void instantiateUnderlayButton(RecyclerView.ViewHolder viewHolder, List<UnderlayButton> underlayButtons);

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        int pos = viewHolder.getAdapterPosition();

        if (swipedPos != pos && swipedPos >= 0) {
            recoverQueue.add(swipedPos);
        }
        swipedPos = pos;

        List<UnderlayButton> rowButtons = buttonsBuffer.get(swipedPos);
        buttons = rowButtons != null ? rowButtons : new ArrayList<>();
        buttonsBuffer.clear();
        swipeThreshold = 0.5f * buttons.size() * buttonWidth;
        recoverSwipedItem();
    }

    @Override
    public float getSwipeThreshold(@NonNull RecyclerView.ViewHolder viewHolder) {
        View itemView = viewHolder.itemView;
        if (itemView.getWidth() > 0 && swipeThreshold > 1f) {
            return Math.min(1f, swipeThreshold / itemView.getWidth());
        }
        return 0.5f;
    }

    @Override
    public float getSwipeEscapeVelocity(float defaultValue) {
        return 0.1f * defaultValue;
    }

    @Override
    public float getSwipeVelocityThreshold(float defaultValue) {
        return 5.0f * defaultValue;
    }

    @Override
    public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
                            float dX, float dY, int actionState, boolean isCurrentlyActive) {
        int pos = viewHolder.getAdapterPosition();
        float translationX = dX;
        View itemView = viewHolder.itemView;

        if (pos < 0) {
            swipedPos = pos;
            return;
        }

        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && (swipeLeft ? dX < 0 : dX > 0)) {
            List<UnderlayButton> rowButtons = buttonsBuffer.get(pos);
            if (rowButtons == null) {
                rowButtons = new ArrayList<>();
                instantiateUnderlayButton(viewHolder, rowButtons);
                buttonsBuffer.put(pos, rowButtons);
            }

            // However far the row is swiped, it opens no wider than its buttons.
            if (itemView.getWidth() > 0) {
                translationX = dX * rowButtons.size() * buttonWidth / itemView.getWidth();
            }
            drawButtons(c, itemView, rowButtons, pos, translationX);
        }

        super.onChildDraw(c, recyclerView, viewHolder, translationX, dY, actionState, isCurrentlyActive);
    }

    /**
     * Slides the rows in the recover queue back.
     */
    private synchronized void recoverSwipedItem() {
        while (!recoverQueue.isEmpty()) {
            Integer pos = recoverQueue.poll();
            if (pos != null && pos > -1 && recyclerView.getAdapter() != null
                    && pos < recyclerView.getAdapter().getItemCount()) {
                recyclerView.getAdapter().notifyItemChanged(pos);
            }
        }
    }

    /**
     * Closes the open row, if any.
     */
    private void closeSwipedRow() {
        if (swipedPos >= 0) {
            recoverQueue.add(swipedPos);
        }
        swipedPos = -1;
        buttons = new ArrayList<>();
        recoverSwipedItem();
    }

    private void drawButtons(Canvas c, View itemView, List<UnderlayButton> rowButtons, int pos, float translationX) {
        if (rowButtons.isEmpty()) {
            return;
        }
        float buttonSpan = Math.abs(translationX) / rowButtons.size();
        if (swipeLeft) {
            float right = itemView.getRight();
            for (UnderlayButton button : rowButtons) {
                float left = right - buttonSpan;
                button.onDraw(c, new RectF(left, itemView.getTop(), right, itemView.getBottom()), pos, textSize);
                right = left;
            }
        } else {
            float left = itemView.getLeft();
            for (UnderlayButton button : rowButtons) {
                float right = left + buttonSpan;
                button.onDraw(c, new RectF(left, itemView.getTop(), right, itemView.getBottom()), pos, textSize);
                left = right;
            }
        }
    }

    /**
     * Called with the adapter position of the row whose button was tapped.
     */
    public interface UnderlayButtonClickListener {
        void onClick(int pos);
    }

    /**
     * One button under a swiped row: a background colour with an icon and/or a label in the text
     * colour.
     */
    public static class UnderlayButton {
        private final String text;
        @Nullable
        private final Drawable icon;
        private final int backgroundColor;
        private final int textColor;
        private final UnderlayButtonClickListener clickListener;
        private int pos;
        private RectF clickRegion;

        public UnderlayButton(String text, @Nullable Drawable icon, int backgroundColor, int textColor,
                              UnderlayButtonClickListener clickListener) {
            this.text = text;
            this.icon = icon;
            this.backgroundColor = backgroundColor;
            this.textColor = textColor;
            this.clickListener = clickListener;
        }

        /**
         * True when the point (in the list's coordinates) is on this button, whose listener is
         * then called.
         */
        public boolean onClick(float x, float y) {
            if (clickRegion != null && clickRegion.contains(x, y)) {
                if (clickListener != null) {
                    clickListener.onClick(pos);
                }
                return true;
            }
            return false;
        }

        void onDraw(Canvas c, RectF rect, int pos, float textSize) {
            Paint background = new Paint();
            background.setColor(backgroundColor);
            c.drawRect(rect, background);

            TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setColor(textColor);
            textPaint.setTextSize(textSize);
            textPaint.setTextAlign(Paint.Align.CENTER);

            boolean hasText = text != null && !text.isEmpty();
            Rect textBounds = new Rect();
            if (hasText) {
                textPaint.getTextBounds(text, 0, text.length(), textBounds);
            }

            float gap = textSize / 2;
            int iconSize = icon != null ? (int) Math.min(Math.min(rect.width(), rect.height()) / 2.5f, textSize * 2) : 0;
            float contentHeight = iconSize + (hasText ? textBounds.height() + (icon != null ? gap : 0) : 0);
            float top = rect.centerY() - contentHeight / 2;

            if (icon != null && iconSize > 0) {
                int left = (int) (rect.centerX() - iconSize / 2f);
                Drawable drawable = icon.mutate();
                drawable.setBounds(left, (int) top, left + iconSize, (int) top + iconSize);
                drawable.setTint(textColor);
                drawable.draw(c);
                top += iconSize + gap;
            }
            if (hasText) {
                c.drawText(text, rect.centerX(), top + textBounds.height(), textPaint);
            }

            clickRegion = rect;
            this.pos = pos;
        }
    }
}
