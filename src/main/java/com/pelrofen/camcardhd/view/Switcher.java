/*
 * Vertical toggle drawn as a thumb drawable that slides between the top and bottom of the padded
 * area. Touches drag the thumb under the finger, and on release the state becomes checked when the
 * thumb sits in the lower half; the listener may refuse the change. After any setChecked, onDraw
 * animates the thumb at 200 px per second toward the end that matches the state, scheduling frames
 * until it arrives.
 */
package com.pelrofen.camcardhd.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

/**
 * 开关
 * 
 */
public class Switcher extends ImageView implements View.OnTouchListener{
  private final int startOffset = 0;
  private boolean checked = false;  //默认非选中状态
  private int thumbOffset = 0;
  /**
   * Time of the last animation frame, or -1 while the finger drives the thumb or no animation is
   * running.
   */
  private long lastFrameTime = 0;
  private boolean resetPosition = false;
  private SwitcherListener listener;

  public Switcher(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  private void setChecked(boolean isChecked){
    try{
      if(this.checked != isChecked){
        // A null listener accepts every change. If a listener returns false, the old state is
        // kept, and the finally block still starts the animation, so the thumb slides back.
        if(listener == null || listener.onSwitchChanged(this, isChecked)){
          this.checked = isChecked;
        }
      }
    }finally{
      markAnimationTime();
    }
  }

  public boolean onTouchEvent(MotionEvent event){
    boolean handled = false;
    if(isEnabled()){
      int maxOffset = getHeight()-getPaddingTop()-getPaddingBottom()-getDrawable().getIntrinsicHeight();
      switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
          // Stops any running animation so that the thumb follows the finger.
          lastFrameTime = -1;
          setPressed(true);
          moveThumb(event);
          break;
        case MotionEvent.ACTION_MOVE:
          moveThumb(event);
          break;
        case MotionEvent.ACTION_UP:
          moveThumb(event);
          // A 100 px view with no padding and a 40 px thumb gives a range of 60, so a release at
          // offset 30 or more checks.
          setChecked(thumbOffset >= maxOffset/2);
          setPressed(false);
          break;
        case MotionEvent.ACTION_CANCEL:
          setChecked(checked); // 恢复原来的位置。
          setPressed(false);
          break;
      }
      handled = true;
    }
    return handled;
  }

  private void markAnimationTime(){
    lastFrameTime = AnimationUtils.currentAnimationTimeMillis();
  }

  private void  moveThumb(MotionEvent event) {
    // 移动thumb到新的位置。
    int drawableHeight = getDrawable().getIntrinsicHeight();
    int maxThumbOffset = getHeight()-getPaddingTop()-getPaddingBottom()-drawableHeight;
    // Centres the thumb on the finger and then clamps it to the range: y 50 with a 40 px thumb and
    // no padding gives offset 30.
    thumbOffset = (int)event.getY()-getPaddingTop()-drawableHeight/2;
    if(thumbOffset < 0){
      thumbOffset =0;
    }
    if(thumbOffset > maxThumbOffset){
      thumbOffset = maxThumbOffset;
    }
    
    invalidate();
  }

  protected void onDraw(Canvas canvas) {
    Drawable thumb = getDrawable();
    int drawableHeight = thumb.getIntrinsicHeight();
    int drawableWidth = thumb.getIntrinsicWidth();
    if (drawableWidth == 0 || drawableHeight == 0) {
      return;
    }
    
    
    if(lastFrameTime != -1){
      final int maxOffset = getHeight()-getPaddingTop()-getPaddingBottom()-drawableHeight;
      long currentAnimationTime = AnimationUtils.currentAnimationTimeMillis();
      // 16 ms since the last frame moves the thumb 16*200/1000 = 3 px after integer truncation.
      long elapsedTime = currentAnimationTime - lastFrameTime;
      long previousOffset = thumbOffset;
      // 每秒移动200像素，未选中时向上移动
      thumbOffset = (int)((!checked ? -elapsedTime : elapsedTime) * 200 / 1000 + previousOffset);
      lastFrameTime = currentAnimationTime;

      if(thumbOffset <0){
        thumbOffset =0;
      }
      if(thumbOffset>maxOffset){
        thumbOffset = maxOffset;
      }
      // The animation stops at the end that matches the state; otherwise another frame is scheduled.
      if(checked ? thumbOffset >= maxOffset : thumbOffset <= 0){
        lastFrameTime = -1;
      }else{
        postInvalidate();
      }
    }
    int top = thumbOffset+getPaddingTop();
    
  // 设为初始状态。
    if(resetPosition){
      resetPosition = false;
      top = 0;
    }

    int left = getPaddingLeft();
    int saveCount = canvas.getSaveCount();
    canvas.save();
    canvas.translate(left, top);
    thumb.draw(canvas);
    canvas.restoreToCount(saveCount);
  }

  public boolean onTouch(View view, MotionEvent event) {
    onTouchEvent(event);
    return true;
  }

  public void setOnSwitchListener(SwitcherListener listener) {
    this.listener = listener;
  }
}
