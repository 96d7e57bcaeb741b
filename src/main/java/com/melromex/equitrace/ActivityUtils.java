/*
 * Dims a ViewGroup with a half-transparent black overlay drawable; clearDim removes every overlay
 * item.
 */
package com.melromex.equitrace;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;

public class ActivityUtils {

    public static void applyDim(ViewGroup parent) {
        Drawable dim = new ColorDrawable(Color.BLACK);
        dim.setBounds(0, 0, parent.getWidth(), parent.getHeight());
        // 255 * 0.5 is 127.5, cast down to alpha 127.
        dim.setAlpha((int) (255 * 0.5f));
        parent.getOverlay().add(dim);
    }

    public static void clearDim(ViewGroup parent) {
        parent.getOverlay().clear();
    }

}
