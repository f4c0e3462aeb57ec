/*
 * Shows a draggable selection rectangle with a handle drawable centred on each corner and, when
 * flag 4 is set, a blue outline. updateHitState sorts a single-finger ACTION_DOWN into a grab near
 * one or more edges or a grab inside the rectangle. The rest of that gesture then goes to
 * resizeRect or to moveRect, while events with more than one pointer go to the listener's
 * onMultiTouch. Both handlers snapshot drawRect, undo any change that leaves limitRect, report to
 * the listener and invalidate the area around the handles. Flags 1 and 2 choose how resizing
 * behaves.
 */
package com.pelrofen.camcardhd.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.pelrofen.camcardhd.R;
import com.pelrofen.camcardhd.model.CardUtils;

public class SelectView extends View {
  private static final String TAG = "SelectView";
  private boolean debug = false;
  private SelectListener listener;
  protected float scale = 1.0f;
  
  /**
   * Placeholder half handle size; the constructor replaces both values with half the drawable's
   * intrinsic size.
   */
  private int pointHalfWidth = 7;
  private int pointHalfHeight = 7;
  private int minWidth = 10;
  private int minHeight = 10;
  private static final int[] enabledState = new int[]{android.R.attr.state_enabled};
  private static final int[] pressedState = new int[]{android.R.attr.state_pressed};
  
  /**
   * The selection in view coordinates; every handler edits this object in place, and onDraw places
   * the handles at its corners.
   */
  protected RectF drawRect = new RectF();
  /**
   * Bounds the selection must stay inside. It starts empty, and an empty RectF contains no
   * rectangle, so every move or resize is undone until setLimitRect supplies a non-empty bound.
   */
  protected RectF limitRect = new RectF();
  /**
   * union only ever enlarges this rectangle and nothing here clears it, so the invalidated area
   * covers every position the selection has had.
   */
  protected RectF unionRect = new RectF();
  
  /**
   * Copy of drawRect taken at the start of moveRect and resizeRect so that an out-of-bounds result
   * can be undone.
   */
  private RectF savedRect = new RectF();

  
  private Matrix matrix = new Matrix();
  private Drawable pointTopLeft = getResources().getDrawable(R.drawable.point);
  private Drawable pointTopRight =  getResources().getDrawable(R.drawable.point);
  private Drawable pointBottomLeft = getResources().getDrawable(R.drawable.point);
  private Drawable pointBottomRight = getResources().getDrawable(R.drawable.point);

  /**
   * 标的收缩时的状态
   */
  private int actionState;

  /**
   * Integer copies of drawRect's edges, taken by updateHitState at the start of each event; the
   * size checks in resizeRect and the values sent to onRectChanged use them, so they describe the
   * rectangle before the current event's change.
   */
  int drawLeft;
  int drawRight;
  int drawTop;
  int drawBottom;
  int drawCenterX;


  /**
   * In moveRect these hold the previous touch point; in resizeRect they hold the corner opposite
   * the grabbed one, fixed at ACTION_DOWN.
   */
  private float lastX;
  private float lastY;

  

  /**
   * 位标志：1 表示按固定比例缩放，2 表示可单独拖动边，4 表示绘制边框
   */
  private int flags;
  public static final int STATE_CHANGE_SIZE = 0;
  public static final int STATE_MOVING = 1;
  public static final int STATE_TAP = 2;  //按下又松开，没有拉伸和移动
  /**
   * Set only on ACTION_DOWN; once a press lands in any edge band, it keeps routing the rest of the
   * gesture to resizeRect.
   */
  private boolean touchHit;
  /**
   * Set by an ACTION_DOWN inside the rectangle but outside every edge band, and cleared only when
   * moveRect sees ACTION_UP or ACTION_CANCEL.
   */
  private boolean changingPosition;
  /**
   * Two of these flags set together mean a corner grab, which the corner-only and ratio-keeping
   * modes require.
   */
  private boolean hitLeft;
  private boolean hitRight;
  private boolean hitTop;
  private boolean hitBottom;
  /**
   * Width over height at the ACTION_DOWN of a resize, e.g. 200 by 100 gives 2; the ratio-keeping
   * modes hold the rectangle to it.
   */
  private float proportion;  
  
  private static Paint strokePaint;
  private boolean  firstLayout = true;  //只计算一次，在第一次ONLayOUT时候
  
  
  static {
    // One paint shared by every instance: a 2 px blue outline, used only when flag 4 is set.
    strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    strokePaint.setColor(0xFF0000FF);
    strokePaint.setStyle(Paint.Style.STROKE);
    strokePaint.setStrokeWidth(2);
  }

  public SelectView(Context context, AttributeSet attrs) {
    super(context, attrs);
    resetPointDrawables();
    pointHalfWidth = pointTopLeft.getIntrinsicWidth()/2;
    pointHalfHeight = pointTopLeft.getIntrinsicHeight()/2;
    // The minimum size counts the handles' full size on top of 10 px, e.g. a 30 px handle gives 10
    // + 2*15 = 40.
    minWidth += pointHalfWidth*2;
    minHeight += pointHalfHeight*2;
    
    if (debug){
      CardUtils.logInfo(TAG, "mPointWidth:" + pointHalfWidth + "|mPointHeight:"+pointHalfHeight);
    }
  }

  /**
   * Bits are ORed in; nothing in this class ever clears one.
   */
  public void addFlags(int f) {
    flags |= f;
  }
  
  /**
   * Each handle gets the enabled look and bounds at the origin of its intrinsic size; onDraw
   * positions the handles by translating the canvas, not by moving these bounds.
   */
  private void resetPointDrawables(){
    pointTopLeft.setState(enabledState);
    pointTopLeft.setBounds(0, 0, pointTopLeft.getIntrinsicWidth(), pointTopLeft.getIntrinsicHeight());
    pointTopRight.setState(enabledState);
    pointTopRight.setBounds(0, 0, pointTopRight.getIntrinsicWidth(), pointTopRight.getIntrinsicHeight());
    pointBottomLeft.setState(enabledState);
    pointBottomLeft.setBounds(0, 0, pointBottomLeft.getIntrinsicWidth(), pointBottomLeft.getIntrinsicHeight());
    pointBottomRight.setState(enabledState);
    pointBottomRight.setBounds(0, 0, pointBottomRight.getIntrinsicWidth(), pointBottomRight.getIntrinsicHeight());
  }
  
 
  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    if(debug){
      CardUtils.logInfo(TAG, "selectview onlayout,isFirstInitDrawRect=" + firstLayout + "," + left + ":" + top + ":" + right + ":" + bottom);
    }
    // Only the first layout seeds the rectangle, as a 200 by 100 box centred in the view: a 480 by
    // 800 view gives 140,350 to 340,450. Later layouts keep the user's rectangle.
    if(firstLayout){
      firstLayout = false;
      int width = right-left;
      int height = bottom-top;
      RectF rect = new RectF((width-200)/2, (height-100)/2, (width+200)/2, (height+100)/2);
      drawRect.set(rect);
      if(debug){
        CardUtils.logInfo(TAG, "rect=" + drawRect.left+":"+drawRect.right+":"+drawRect.top+":"+drawRect.bottom);
      }
    }
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
  }

  public void setListener(SelectListener listener) {
    this.listener = listener;
  }

  public void setScale(float s) {
    scale = s;
  }

  /**
   * 设置拖动框每次在屏幕上刷新的时候的位置
   */
  public void setRect(RectF rc) {
    // Copies the values and requests no redraw, so the caller must invalidate.
    drawRect.set(rc);
  }

  /**
   * 取拖动框每次在屏幕上刷新的时候的位置
   */
  public void getRect(RectF rc) {
    rc.set(drawRect);
  }

  /**
   * 设置拖动框位移的时候，矩形框的移动边界
   */
  public void setLimitRect(RectF r) {
    limitRect.set(r);
  }

  public void onDraw(Canvas canvas){
    if(debug){
      CardUtils.logInfo(TAG, "selectview ondraw");
    }
    // Bit 4 of flags turns the outline on.
    if ((flags & 4) != 0) {
      canvas.drawRect(drawRect, strokePaint);
    }
    canvas.save();
    // Moves the origin so the top-left handle, whose bounds start at 0,0, is centred on the
    // top-left corner. Each later translate is relative, walking clockwise to the other corners,
    // and restore undoes them all.
    canvas.translate(drawRect.left-pointTopLeft.getIntrinsicWidth()/2, drawRect.top-pointTopLeft.getIntrinsicHeight()/2);
    pointTopLeft.draw(canvas);
    canvas.translate(drawRect.right-drawRect.left, 0);
    pointTopRight.draw(canvas);
    canvas.translate(0, drawRect.bottom - drawRect.top);
    pointBottomRight.draw(canvas);
    canvas.translate(drawRect.left - drawRect.right, 0);
    pointBottomLeft.draw(canvas);
    canvas.restore();
  }

 
  public boolean onTouchEvent(MotionEvent em) {
    boolean result = false;
    int pointerCount = em.getPointerCount();
    if(debug){
      CardUtils.logInfo(TAG, "SelectView onTouchEvent pointerCount:" + pointerCount);
    }
    // With two or more fingers the event goes to the listener and false is returned.
    if(pointerCount > 1){
      if(listener!= null)listener.onMultiTouch(em);
    }else{
      // Must run first: it refreshes the int edge snapshot and, on ACTION_DOWN, decides which
      // branch below takes the gesture.
      updateHitState(em);
      if(touchHit){
        // An edge-band hit is tested before moving, so a press near an edge resizes.
        result = resizeRect(em);
      }else if(changingPosition){
        result = moveRect(em);
      }else{
        // A press outside both the bands and the rectangle returns false, and the view does not
        // take the gesture.
        if(debug){
          CardUtils.logInfo(TAG, "SelectView onTouchEvent false");
        }
      }
    }
    return result;
  }

  private void updateHitState(MotionEvent e) {
    final float x = e.getX();
    final float y = e.getY();
    
    drawLeft = (int) drawRect.left;
    drawRight = (int) drawRect.right;
    drawTop = (int) drawRect.top;
    drawBottom = (int) drawRect.bottom;
    drawCenterX = (int) drawRect.centerX();
   
    final float width = drawRect.width();
    final float height = drawRect.height();
   
    //如果太小了，在点的基础上，上下左右各扩展20
    final boolean widthTooSmall = width <= (minWidth+20);
    // With a 40 px minimum, a rectangle 60 px wide or narrower counts as too small. Each side band
    // then reaches only a sixth of the size inward, so opposite bands cannot overlap.
    final boolean heightTooSmall = height <= (minHeight+20);
    if(debug){
      CardUtils.logInfo(TAG, widthTooSmall + ":" + heightTooSmall + ":" + drawRect.width() + ":" + drawRect.height() + ":" + minHeight);
    }
    
    int expand = 20;  //点击范围扩大，可根据需要，调节
    // Each band reaches past its edge by a quarter of the handle plus 20, e.g. 15/2 + 20 = 27 for
    // a 30 px handle. The x reach comes from the width and the y reach from the height.
    int pointEffectiveSpanToLeftAndTop = pointHalfWidth / 2 + expand;
    int pointEffectiveSpanToRightAndBottom = pointHalfHeight / 2 + expand;
    
    //小图长和宽是其1/2
    int innerSpanX = Math.min(pointEffectiveSpanToLeftAndTop, (int) width / 2);
    // The inward reach is capped at half the size. For a left edge at 100 and a 27 px reach, the
    // left band spans x 73 to 127.
    int innerSpanY = Math.min(pointEffectiveSpanToRightAndBottom, (int) height / 2);

    // Adds the rectangle plus half a handle on each side, so the handles' old position is
    // repainted once the rectangle changes.
    unionRect.union(drawRect.left - pointHalfWidth, drawRect.top - pointHalfHeight, drawRect.right + pointHalfWidth, drawRect.bottom+pointHalfHeight);
    // Every event starts as STATE_CHANGE_SIZE; the handlers overwrite it, except when resizeRect
    // breaks out early.
    actionState = STATE_CHANGE_SIZE;
    
    int action = e.getAction();
    // Hit flags are computed only here and are held for the whole gesture, so a dragged handle
    // keeps resizing after the finger leaves its band.
    if(action == MotionEvent.ACTION_DOWN){
      // Each band covers its whole side and extends past both ends by the outer reach, so a press
      // near a corner sets two flags.
      hitLeft = x > drawLeft-pointEffectiveSpanToLeftAndTop && x < drawLeft + (widthTooSmall ? width/6 : innerSpanX) &&
          y > drawTop - pointEffectiveSpanToRightAndBottom && y < drawBottom + pointEffectiveSpanToRightAndBottom;
      
      hitRight = x > drawRight-(widthTooSmall ? width/6 : innerSpanX) && x < drawRight+ pointEffectiveSpanToLeftAndTop &&
          y > drawTop - pointEffectiveSpanToRightAndBottom && y < drawBottom+pointEffectiveSpanToRightAndBottom;
      
      hitTop = y > drawTop-pointEffectiveSpanToRightAndBottom && y < drawTop+(heightTooSmall? height/6 : innerSpanY) &&
          x > drawLeft-pointEffectiveSpanToLeftAndTop && x < drawRight + pointEffectiveSpanToLeftAndTop;
      hitBottom = y > drawBottom - (heightTooSmall ? height/6 : innerSpanY) && y  < drawBottom+pointEffectiveSpanToRightAndBottom &&
          x > drawLeft - pointEffectiveSpanToLeftAndTop && x < drawRight + pointEffectiveSpanToLeftAndTop;
     
      touchHit = hitLeft || hitRight || hitTop || hitBottom;
      //不在当前附近，说明是矩形区块内，可以移动
      if(!touchHit && drawRect.contains(x, y)){
        changingPosition = true;
      }
      
    }
    if(debug){
      CardUtils.logInfo(TAG, "touch begin");
    }
    if(debug){
      CardUtils.logInfo(TAG, "touch x:" + x + ", y;" + y+",    drawrect:" + drawRect.toString());
    }
    
    if(debug){
      CardUtils.logInfo(TAG, "mHitLeft:"+hitLeft+", mHitRight:"+hitRight+",mHitTop: "+hitTop + ", mHitBottom:"+hitBottom);
    }
    if(debug){
      CardUtils.logInfo(TAG, "mChangePosition:" + changingPosition);
    }
  }

  private boolean moveRect(MotionEvent e) {
    final float x = e.getX();
    final float y = e.getY();
    
    // Snapshot for the rollback below.
    savedRect.set(drawRect);
    switch(e.getAction()){
      case MotionEvent.ACTION_DOWN:
        // The drag starts from the press point, and each ACTION_MOVE shifts by the change since
        // the last event: 100,100 then 110,95 moves the rectangle by 10,-5.
        lastX = x;
        lastY = y;
        actionState = STATE_CHANGE_SIZE;
        break;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        actionState = STATE_TAP;
        changingPosition = false;
        break;
      case MotionEvent.ACTION_MOVE:
        drawRect.offset(x-lastX, y-lastY);
        lastX = x;
        lastY = y;
        actionState = STATE_MOVING;
        break;
    }
    //移动矩形框不能超出限制的矩形框
    if (!limitRect.contains(drawRect)) {
      // The whole step is undone rather than clamped, so a drag toward the bound stops where the
      // next step would cross it.
      drawRect.set(savedRect);
    }
    unionRect.union(drawRect.left - pointHalfWidth, drawRect.top - pointHalfHeight, drawRect.right + pointHalfWidth, drawRect.bottom+pointHalfHeight);
    invalidate(new Rect((int)unionRect.left,(int)unionRect.top,(int)unionRect.right,(int)unionRect.bottom));
    if(listener != null){
      listener.onRectChanged(drawLeft, drawTop, drawRight-drawLeft, drawBottom-drawTop, actionState);
    }
    // Always true, so the rest of the gesture keeps arriving.
    return true;
  }

  
  /**
   * 改变选择框大小
   */
  private boolean resizeRect(MotionEvent e){
    float x = e.getX();
    float y = e.getY();
    
    savedRect.set(drawRect);

    // Flag 2 without flag 1 moves each edge on its own. No flags resizes by corners only. Flags 1
    // and 2 keep the ratio at corners and move single edges freely. Flag 1 alone keeps the ratio
    // and allows corners only.
    boolean length3to4 = (flags & 2) != 0;
    boolean freeStyle = (flags & 1) == 0;
    if(debug){
      CardUtils.logInfo(TAG, "change size>>>withFrame:" + length3to4 + "|changeFreely:" + freeStyle);
    }
    if(debug){
    CardUtils.logInfo(TAG, "x:" + x + "|y："  
                      + y + "|left:" + drawRect.left + "|right:"
                      + drawRect.right + "|top:" + drawRect.top + "|bottom:"
                      + drawRect.bottom + "|mLastX:" + lastX + "|mLastY:"
                      + lastY);
    }
    // Local copies, because the flag-1-only branch reshapes them to the ratio for this event only.
    int minWidth = this.minWidth;
    int minHeight = this.minHeight;
    switch (e.getAction()) {
      case MotionEvent.ACTION_DOWN:
        actionState = STATE_CHANGE_SIZE;
        // The anchor becomes the corner opposite the touch: a touch right of centre gives px -1
        // and lastX = centre - width/2 = left. The same holds for y.
        lastX = drawRect.centerX();
        lastY = drawRect.centerY();
        float px = x - lastX > 0 ? -1:1;
        float py = y - lastY > 0 ? -1:1;
        lastX = lastX + px * (drawRect.width()/2);
        lastY = lastY + py * (drawRect.height()/2);
        proportion = drawRect.width() / drawRect.height();
        break;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        actionState = STATE_TAP;
        // Only ACTION_UP and ACTION_CANCEL put the handles back to the enabled look; moves set
        // them to pressed.
        resetPointDrawables();
        break;
      case MotionEvent.ACTION_MOVE:
        
        // An edge follows the finger on its own axis only while the opposite edge stays more than
        // the minimum away.
        if (length3to4 && freeStyle) {
          if (hitLeft && drawRight - x > minWidth) {
            drawRect.left = x;
          }
          if (hitRight && x - drawLeft > minWidth)
            drawRect.right = x;
          if (hitTop && drawBottom - y > minHeight)
            drawRect.top = y;
          if (hitBottom && y - drawTop > minHeight)
            drawRect.bottom = y;
        }else if(freeStyle){
          // Only corner grabs resize here, and the first matching corner in this order wins; a
          // single-edge grab changes nothing.
          if (hitLeft && hitTop && drawRight - x > minWidth && drawBottom - y > minHeight) {
            pointTopLeft.setState(pressedState);
            drawRect.left = x;
            drawRect.top = y;
          } else if (hitLeft && hitBottom && y - drawTop > minHeight && drawRight - x > minWidth) {
            pointBottomLeft.setState(pressedState);
            drawRect.left = x;
            drawRect.bottom = y;
          } else if (hitRight && hitTop && x - drawLeft > minWidth && drawBottom - y > minHeight) {
            pointTopRight.setState(pressedState);
            drawRect.right = x;
            drawRect.top = y;
          } else if (hitRight && hitBottom && y - drawTop > minHeight && x - drawLeft > minWidth) {
            pointBottomRight.setState(pressedState);
            drawRect.right = x;
            drawRect.bottom = y;
          }
        } else if (length3to4) {
          // A touch level with the anchor on either axis would make the slope below zero, infinite
          // or NaN. The break also skips STATE_MOVING, so the report carries STATE_CHANGE_SIZE.
          if (lastX == x || lastY == y) {
            if (debug){
              CardUtils.logInfo(TAG, "start break");
            }
            break;
          }
          // Slope of the drag from the anchor, as x change over y change.
          float p = (x - lastX) / (y - lastY);
         
          // pp keeps the derived coordinate on the same side of the anchor as the touch.
          float pp = p < 0 ? -1 : 1;
          float nowX = x;
          float nowY = y;
          // When the drag is relatively wider than the ratio, y is derived from x; otherwise x is
          // derived from y. With anchor 100,100, ratio 2 and touch 300,150, p is 4, so nowY = 100
          // + 200/2 = 200, giving a 200 by 100 box.
          if (Math.abs(p) > proportion) {
            nowY = lastY + (x - lastX) / proportion * pp;
          } else {
            nowX = lastX + (y - lastY) * proportion * pp;
          }
          
          if(debug){
            CardUtils.logInfo(TAG, "mProportion:" + proportion + "|p:" + p + "|fixedX:" + nowX + "|fixedY:" + nowY);
          }
          if (hitLeft && hitTop) {
              pointTopLeft.setState(pressedState);
              if (drawRight - nowX > minWidth && drawBottom - nowY > minHeight) {
                drawRect.left = nowX;
                drawRect.top = nowY;
              }
            } else if (hitLeft && hitBottom) {
              pointBottomLeft.setState(pressedState);
              if (nowY - drawTop > minHeight && drawRight - nowX > minWidth) {
                drawRect.left = nowX;
                drawRect.bottom = nowY;
              }
            } else if (hitRight && hitTop) {
              pointTopRight.setState(pressedState);
              if (nowX - drawLeft > minWidth && drawBottom - nowY > minHeight) {
                drawRect.right = nowX;
                drawRect.top = nowY;
              }
            } else if (hitRight && hitBottom) {
              pointBottomRight.setState(pressedState);
              if (nowY - drawTop > minHeight && nowX - drawLeft > minWidth) {
                drawRect.right = nowX;
                drawRect.bottom = nowY;
              }
            }else{
              if (debug) {
                CardUtils.logInfo(TAG, "move freely");
              }
              minWidth = this.minWidth;
              minHeight = this.minHeight;
              // Without a corner grab, flags 1 and 2 together let single edges follow the finger
              // with no ratio.
              if (hitLeft && drawRight - x > minWidth) {
                drawRect.left = x;
              }
              if (hitRight && x - drawLeft > minWidth)
                drawRect.right = x;
              if (hitTop && drawBottom - y > minHeight)
                drawRect.top = y;
              if (hitBottom && y - drawTop > minHeight)
                drawRect.bottom = y;
              }
            
        } else {
          // The minimum box takes the ratio, e.g. a 40 by 40 minimum with ratio 2 becomes 80 by
          // 40.
          if(minWidth < minHeight){
            minHeight = (int)(minWidth / proportion);
          }else{
            minWidth = (int)(minHeight * proportion);
          }
          if (lastX == x || lastY == y) {
            if (debug) {
              CardUtils.logInfo(TAG, "start break");
            }
            break;
          }
          float p = (x - lastX) / (y - lastY);
          
          // After the check above, p is finite and non-zero, so pp is exactly its sign.
          float pp = p / Math.abs(p);
          // Unlike the branch above, x and y themselves are replaced by the ratio-corrected point.
          if(Math.abs(p) > proportion){
            y = lastY + (x - lastX) / proportion * pp;
          }else{
            x = lastX + (y - lastY) * proportion * pp;
          }
          // Only corners resize in this mode; an edge-only grab leaves the rectangle unchanged.
          if(hitLeft && hitTop){
            pointTopLeft.setState(pressedState);
            if(drawRight - x > minWidth && drawBottom - y > minHeight ){
              drawRect.left = x;
              drawRect.top= y;
            }
          }else if(hitLeft && hitBottom){
            pointBottomLeft.setState(pressedState);
            if(y - drawTop > minHeight && drawRight - x > minWidth ){
              drawRect.left = x;
              drawRect.bottom= y;
            }
          }else if(hitRight && hitTop){
            pointTopRight.setState(pressedState);
            if(x - drawLeft > minWidth && drawBottom - y > minHeight ){
              drawRect.right = x;
              drawRect.top= y;
            }
          }else if(hitRight && hitBottom){
            pointBottomRight.setState(pressedState);
            if(y - drawTop > minHeight && x - drawLeft > minWidth ){
              drawRect.right = x;
              drawRect.bottom= y;
            }
          }
        }
        // Reached only by an ACTION_MOVE that did not break out early.
        actionState = STATE_MOVING;
        break;
    }
    
    //移动矩形框不能超出限制的矩形框
    if (!limitRect.contains(drawRect)) {
      // Only the rectangle is restored; a handle set to pressed above stays pressed.
      drawRect.set(savedRect);
    }
    if(listener != null){
      // Sends the int edges captured by updateHitState before this event's change, with the state
      // chosen above.
      listener.onRectChanged(drawLeft, drawTop, drawRight-drawLeft, drawBottom-drawTop, actionState);
    }
    unionRect.union(drawRect.left - pointHalfWidth, drawRect.top - pointHalfHeight, drawRect.right + pointHalfWidth, drawRect.bottom+pointHalfHeight);
    invalidate(new Rect((int)unionRect.left,(int)unionRect.top,(int)unionRect.right,(int)unionRect.bottom));
    // Always true, so the rest of the gesture keeps arriving.
    return true;
  }
}
