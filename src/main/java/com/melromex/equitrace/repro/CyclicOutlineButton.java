/*
 * A button that counts repeated taps up to a ceiling and then wraps to zero. While the count is
 * above zero it shows the count in bold orange before its title on a selected background. Every
 * change (select, deselect, setTitle) goes through refreshButton, which rebuilds the text and
 * background from pressedCount, title and keepOnSameLine.
 */
package com.melromex.equitrace.repro;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.res.ResourcesCompat;

import com.melromex.equitrace.R;

import java.util.Locale;

public class CyclicOutlineButton extends AppCompatButton {

    private int pressedCount = 0;
    private int index;
    private String title;
    private int maxPressedCount = 3;
    private boolean keepOnSameLine = false;

    public CyclicOutlineButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Captures the text set by the layout as the title, since refreshButton later overwrites
        // the displayed text.
        this.title = getText().toString();
    }

    public CyclicOutlineButton(Context context) {
        // Chains to the three-argument constructor, so the title is read again from the same text.
        this(context, null);

        this.title = getText().toString();
    }

    public CyclicOutlineButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);

        this.title = getText().toString();
    }

    public void setKeepOnSameLine(boolean keepOnSameLine) {
        this.keepOnSameLine = keepOnSameLine;
    }

    public void setMaxPressedCount(int maxPressedCount) {
        this.maxPressedCount = maxPressedCount;
    }

    public void setIndex(int index) {
        this.index = index;
    }
    public int getIndex() {
        return this.index;
    }

    public void setTitle(String title) {
        this.title = title;

        refreshButton();
    }

    public String getTitle() {
        return this.title;
    }

    public void deselect() {
        pressedCount = 0;
        refreshButton();
    }

    public void select() {
        // Counts run from 1 to maxPressedCount and then reset: with the default 3, successive taps
        // give 1, 2, 3, 0.
        if (++pressedCount > maxPressedCount)
            pressedCount = 0;

        refreshButton();
    }

    public boolean hasBeenPressed() {
        return pressedCount > 0;
    }

    public int getPressedCount() {
        return pressedCount;
    }

    public void refreshButton() {
        if (pressedCount > 0) {

            // With count 2 and title Cover this gives "2x Cover", or "2 x", a newline and "Cover".
            String text = keepOnSameLine ? String.format(Locale.getDefault(), "%dx %s", pressedCount, this.title ) :String.format(Locale.getDefault(), "%d x\n%s", pressedCount, this.title);
            SpannableString str = new SpannableString(text);
            // The spans cover the first three characters, which for count 2 are "2x " or "2 x".
            // Only the count prefix is enlarged, bolded and coloured.
            str.setSpan(new RelativeSizeSpan(keepOnSameLine ? 1.3f : 1.1f), 0, 3, 0);
            str.setSpan(new StyleSpan(Typeface.BOLD), 0, 3, 0);
            str.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.darkOrange)), 0, 3, 0);
            this.setText(str);
            this.setBackground(getSelectedBackground());
        }
        else {
            // At zero the plain title is shown with no count prefix.
            this.setText(this.title);
            this.setBackground(getUnselectedBackground());
        }
    }

    private Drawable getSelectedBackground() {

        return ResourcesCompat.getDrawable(getResources(), R.drawable.repro_grey_rounded_button_selected, null);
    }

    private Drawable getUnselectedBackground() {

        return ResourcesCompat.getDrawable(getResources(), R.drawable.repro_grey_rounded_no_border_button, null);
    }
}
