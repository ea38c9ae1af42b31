/*
 * Draws text with a black outline through a second TextView that copies this one. That copy is
 * measured, laid out and drawn just before this view's own text, with its paint set to stroke.
 * configureStroke copies the current text and gravity into it, so it must be called again after
 * the text changes or the outline will not match.
 */
package com.mivonor.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * 带描边的文字
 */
public class StrokeTextView extends TextView {
    /**
     * Never added to a parent; this view drives its measure, layout and draw by hand.
     */
    private TextView outline;

    public StrokeTextView(Context context) {
        super(context);
        outline = new TextView(context);
        outline.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public StrokeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Built from the same attributes so its size and style match the main text.
        outline = new TextView(context, attrs);
        outline.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * 按当前文字设置描边
     */
    public void configureStroke() {
        outline.setText(getText());
        outline.setTextColor(Color.BLACK);
        Paint paint = outline.getPaint();
        // The stroke is centred on the glyph edges, so with a 2dp width about 1dp of black shows
        // outside each letter once the fill is drawn over it.
        paint.setStrokeWidth(DisplayUtils.dpToPx(getContext(), 2));
        paint.setStyle(Paint.Style.STROKE);
        outline.setGravity(getGravity());
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        outline.measure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        outline.layout(left, top, right, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The outline is drawn first and the normal text on top, so the black shows only around
        // the letters.
        outline.draw(canvas);
        super.onDraw(canvas);
    }
}
