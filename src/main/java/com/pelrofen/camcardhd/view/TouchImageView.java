/*
 * Image view whose touches go first to a scale detector and to a gesture detector only while no
 * scale gesture is in progress; both callback objects receive this view.
 */
package com.pelrofen.camcardhd.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.pelrofen.camcardhd.model.CardUtils;

public class TouchImageView extends ImageViewTouchBase {
  GestureDetector gestureDetector;
  ImageGestureHelper scaleDetector;

  public TouchImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initGestures();
  }  

  public void translateBy(float x, float y) {
    super.panBy(x, y);
    center(true, true);
  }

  void initGestures() {
    gestureDetector = new GestureDetector(new GestureHandler(this));
    scaleDetector = new ImageGestureHelper(getContext(), new ScaleListener(this));
  }

  /**
   * Drops the listener, so every touch reaches onTouchEvent, which always consumes it.
   */
  @Override
  public void setOnTouchListener(View.OnTouchListener l) {
    // 外部触摸监听被忽略，触摸由 onTouchEvent 处理
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // The detector call sits inside the log message, so removing this log line would also stop
    // scaling.
    CardUtils.logInfo("ImageViewTouchBase", "scale " + scaleDetector.onTouchEvent(event));
    if (!scaleDetector.isInProgress()) {
      CardUtils.logInfo("ImageViewTouchBase", "gesture " + gestureDetector.onTouchEvent(event));
    }
    return true;
  }
}
