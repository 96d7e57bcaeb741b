/*
 * A WebView that, on each touch event, asks its ancestors not to intercept the gesture, so it
 * keeps scrolling inside scrollable parents; WebView then handles the event as usual.
 */
package com.melromex.equitrace;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class TouchyWebView extends WebView {


  public TouchyWebView(Context context) {
    super(context);
  }

  public TouchyWebView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public TouchyWebView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    // Ask the parent not to intercept touch events
    this.requestDisallowInterceptTouchEvent(true);
    return super.onTouchEvent(ev);
  }
}
