/*
 * Image button that turns its pressed state and its clicks into shutter focus and capture calls.
 * drawableStateChanged watches isPressed: a press is reported to the listener at once, while a
 * release is posted as a ButtonPressTask that runs after the current event handling. performClick
 * reports the click after the normal click handling, and a long press goes to a separate listener
 * and is consumed.
 */
package com.pelrofen.camcardhd.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.pelrofen.camera.ShutterLongPressListener;
import com.pelrofen.camera.ShutterPressListener;

public class ShutterButton extends ImageView {
  /**
   * Last pressed state seen, so a state refresh without a change sends nothing.
   */
  private boolean pressedState;
  private ShutterListener listener;

  public ShutterButton(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public ShutterButton(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  protected void drawableStateChanged() {
    super.drawableStateChanged();
    boolean pressed = isPressed();
    if(pressed != pressedState){
      if(!pressed){
        post(new ButtonPressTask(this, pressed));
      }else{
        notifyPressChanged(pressed);
      }
      pressedState = pressed;
    }
  }

  /**
   * 通知监听者，按钮的状态发生改变
   */
  final void notifyPressChanged(boolean mPressedState) {
    if (listener != null) {
      listener.onShutterButtonFocus(this, mPressedState);
    }

  }

  @Override
  public boolean performClick() {
    boolean handled = super.performClick();
    if(listener != null){
      listener.onShutterButtonClick(this);
    }
    return handled;
  }

  /** The capture screen hears presses and clicks as focus and capture. */
  public void setOnShutterButtonListener(final ShutterPressListener l) {
    // Replaces any earlier listener; only one is kept.
    listener = new ShutterListener() {
      @Override
      public void onShutterButtonFocus(ShutterButton button, boolean pressed) {
        l.onShutterFocus(pressed);
      }

      @Override
      public void onShutterButtonClick(ShutterButton button) {
        l.onShutterPressed();
      }
    };
  }

  public void setOnShutterButtonLongPressListener(final ShutterLongPressListener l) {
    setOnLongClickListener(new OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        l.onShutterLongPressed();
        return true;
      }
    });
  }
}
