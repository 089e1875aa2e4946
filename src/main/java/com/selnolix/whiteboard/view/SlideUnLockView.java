/*
 * Slide-to-unlock control showing a rounded block on the left with tip text to its right; the user
 * drags the block horizontally, and a listener is called when it is released at the far right end.
 * ACTION_DOWN inside the block starts a slide, and ACTION_MOVE adds the horizontal drag to
 * totalMoveXPos. ACTION_UP either fires the listener and snaps the block back, or animates it back
 * to the start. onMeasure centres the block vertically, and drawBlock clamps the drag offset to
 * the track on every draw.
 */
package com.selnolix.whiteboard.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.selnolix.tvapp.R;

public class SlideUnLockView extends View {
    private RectF blockRect; //滑块位置及大小

    /**
     * True from a touch that began inside the block until the block is reset; MOVE and UP are
     * ignored while this is false.
     */
    private boolean isSlidering = false;
    /**
     * X of the previous touch event, used to turn absolute positions into per-event deltas.
     */
    private float lastTouchedXPos = 0;

    /**
     * Accumulated drag distance. It may go past the track or below zero, and is clamped only when
     * drawn.
     */
    private float totalMoveXPos = 0;

    private Paint blockPaint;
    private int blockColor; //填充色 默认是半透明的黑色
    private int blockSize;

    private Paint tipTextPaint;
    private int tipTextColor; //默认是半透明的黑色
    private int tipTextStrokeSize;
    private String tipText;

    private OnSlideSuccessListener listener;

    public SlideUnLockView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SlideUnLockView);
        blockColor = typedArray.getColor(0, Color.parseColor("#44000000")); //填充色 默认是半透明的黑色
        // Size in pixels of the square block, or 50 if the attribute is absent.
        blockSize = typedArray.getDimensionPixelSize(1, 50);
        blockPaint = new Paint();
        blockPaint.setStyle(Paint.Style.FILL);//默认填充样式
        blockPaint.setColor(blockColor);
        blockPaint.setAntiAlias(true);
        blockRect = new RectF();
        blockRect.left = 0;
        // Only the horizontal extent is set here; top and bottom depend on the view height and are
        // set in onMeasure.
        blockRect.right = blockRect.left + blockSize;

        tipTextColor = typedArray.getColor(3, Color.parseColor("#44000000")); //默认是半透明的黑色
        tipTextStrokeSize = typedArray.getDimensionPixelSize(4, 50);
        tipText = typedArray.getString(2);
        typedArray.recycle();
        tipTextPaint = new Paint();
        tipTextPaint.setTextAlign(Paint.Align.LEFT);
        tipTextPaint.setStyle(Paint.Style.FILL);//默认填充样式
        tipTextPaint.setAntiAlias(true);
        tipTextPaint.setColor(tipTextColor);
        tipTextPaint.setTextSize(tipTextStrokeSize);
    }
    public void setSlideListener (OnSlideSuccessListener lis) {
        listener = lis;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int height = getMeasuredHeight();
        // Centres the block vertically; for example, height 80 with a 50 px block gives top 15 and
        // bottom 65.
        blockRect.top = (height - blockSize) / 2;
        blockRect.bottom = blockRect.top + blockSize;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawBlock(canvas);
    }



    private void drawBlock(Canvas canvas) {
        drawText(canvas);
        float blockX = 0;
        // Largest left edge that keeps the block inside the view; for width 400 and block 50 it is
        // 350.
        int maxX = getMeasuredWidth() - blockSize;

        if (totalMoveXPos > maxX) {
            blockX = maxX;
        } else if (totalMoveXPos < 0) {
            blockX = 0;
        } else {
            blockX = (int) totalMoveXPos;
        }

        // Only the left edge moves and the current width is kept, so the block's size is
        // preserved.
        float width = blockRect.width();
        blockRect.left = blockX;
        blockRect.right = blockRect.left + width;

        canvas.drawRoundRect(blockRect, 5, 5, blockPaint);
    }

    private void drawText(Canvas canvas) {
        Rect textBound = new Rect();
        tipTextPaint.getTextBounds(tipText, 0, tipText.length(), textBound);
        Paint.FontMetricsInt fontMetrics = tipTextPaint.getFontMetricsInt();
        // Equals (H − (bottom − top))/2 − top, which centres the font's full extent in the view
        // height. For example, H = 80, top = −30 and bottom = 8 give a baseline of 51, with the
        // text spanning y = 21 to 59.
        int baseline = (getMeasuredHeight() - fontMetrics.bottom + fontMetrics.top) / 2 - fontMetrics.top;

        // The text starts 15 px to the right of the block's resting position.
        canvas.drawText(tipText, blockSize + 15, baseline, tipTextPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN://点击区域可以生效
                float xAction = event.getX();
                float yAction = event.getY();
                // Touches outside the block still return true so later events of the gesture
                // arrive here, but they do not start a slide.
                if (isPositionInBlock(xAction, yAction)) {
                    lastTouchedXPos = xAction;
                    isSlidering = true;
                    invalidate();
                }
                return true;

            case MotionEvent.ACTION_UP:
                if (!isSlidering) {
                    return true;
                }

                int maxX = getMeasuredWidth() - blockSize;
                // Release at or beyond the right end counts as success. At or before zero there is
                // nothing to animate, so both cases reset at once.
                if (totalMoveXPos >= maxX || totalMoveXPos <= 0) {
                    if (totalMoveXPos >= maxX && listener != null) {
                        listener.onSlideSuccess();
                    }
                    resetBlock();
                } else {
                    // Released part way, so the block slides back to the start rather than
                    // jumping.
                    resetBlockWithAnimation();
                }

                break;
            case MotionEvent.ACTION_MOVE:
                if (!isSlidering) {
                    return true;
                }

                // Delta since the last event, truncated to whole pixels before it is added.
                int currentX = (int)(event.getX() - lastTouchedXPos);
                totalMoveXPos += currentX;
                lastTouchedXPos = event.getX();
                postInvalidate();
                return true;

            case MotionEvent.ACTION_CANCEL:
                // Cancel resets the block without notifying the listener.
                resetBlock();
                break;
        }

        // UP and CANCEL reach the default handling after updating state.
        return super.onTouchEvent(event);

    }

    private void resetBlockWithAnimation() {
        // Animates the offset from its current value to 0 over 300 ms, redrawing on every frame.
        ValueAnimator va = ValueAnimator.ofFloat(totalMoveXPos, 0);
        int mDuration = 300;
        va.setDuration(mDuration);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                totalMoveXPos = (float) animation.getAnimatedValue();
                if (totalMoveXPos <= 0) {
                    // The slide ends only once the animated offset reaches 0.
                    isSlidering = false;
                }
                invalidate();
            }
        });

        va.start();
    }

    private void resetBlock() {
        // Also clears the last touch position and ends the slide, so the block is back at the left
        // edge on the next draw.
        totalMoveXPos = 0;
        lastTouchedXPos = 0;
        isSlidering = false;
        postInvalidate();
    }

    private boolean isPositionInBlock (float x, float y) {
        return blockRect.contains(x, y);
    }


    /**
     * Called on each release at or past the right end.
     */
    public interface OnSlideSuccessListener {
        void onSlideSuccess();
    }

}
