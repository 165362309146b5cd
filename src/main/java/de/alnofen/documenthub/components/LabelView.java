/*
 * Custom view that fills its area inside the padding with one color and draws nothing until a
 * color has been set. onSizeChanged stores the rectangle bounds, setLabelColorRGB sets the paint
 * color and requests a redraw, and onDraw paints the rectangle.
 */
package de.alnofen.documenthub.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class LabelView extends View {

    private Paint mPaint;
    private float mLeft;
    private float mRight;
    private float mTop;
    private float mBottom;
    private boolean mColorSet;

    public LabelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mColorSet = false;
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);
    }

    public void setLabelColorRGB(int color) {
        if (color == 0) {
            mPaint.setColor(Color.TRANSPARENT);
        } else {
            // Subtracting 0x01000000 lowers the alpha byte by one, so 0xFF336699 becomes
            // 0xFE336699; a zero color is mapped to a fully transparent paint instead.
            mPaint.setColor(color - 0x01000000);
        }
        mColorSet = true;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mColorSet) {
            canvas.drawRect(mLeft, mTop, mRight, mBottom, mPaint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The bounds are cached here so onDraw only draws; they stay zero, an empty rectangle,
        // until the first size change.
        mLeft = getPaddingLeft();
        mRight = w - getPaddingRight();
        mTop = getPaddingTop();
        mBottom = h - getPaddingBottom();
    }

}
