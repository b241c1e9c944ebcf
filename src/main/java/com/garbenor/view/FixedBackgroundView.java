/*
 * Draws the view's bitmap background by taking a strip from the bitmap's top as tall as the view
 * and scaling it to the view's bounds, instead of stretching the whole bitmap; when the background
 * is not a BitmapDrawable it falls back to the default drawing.
 */
package com.garbenor.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * 背景位图按View的高度从顶部截取绘制
 *
 */
public class FixedBackgroundView extends View {

    private Bitmap mBmpBackground;
    
    public FixedBackgroundView(Context context) {
        super(context);
        init();
    }
    
    public FixedBackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    private void init() {
        // The bitmap is read once at construction, so a background set later through code does not
        // change what onDraw paints.
        Drawable d = getBackground();
        if(d instanceof BitmapDrawable) {
            BitmapDrawable bitmap = (BitmapDrawable) d;
            mBmpBackground = bitmap.getBitmap();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if(null == mBmpBackground) {
            super.onDraw(canvas);
        } else {
            int nWidth = getWidth();
            int nHeight = getHeight();
            // Source rectangle is full bitmap width by min(view height, bitmap height). With a
            // 480×800 bitmap, a 480×300 view draws the top 300 rows unscaled, while a 480×1000
            // view stretches the whole 800 rows to 1000.
            canvas.drawBitmap(mBmpBackground, new Rect(0, 0, mBmpBackground.getWidth(), 
                    nHeight > mBmpBackground.getHeight() ? mBmpBackground.getHeight() : nHeight), new Rect(0, 0, nWidth, nHeight), null);
        }
    }
}
