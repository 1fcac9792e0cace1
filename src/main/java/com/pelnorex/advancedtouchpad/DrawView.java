/*
 * Draws a black 20-by-20-pixel cross, made of two diagonal lines, in the view's top-left corner on
 * each draw; the colour is set once, in the constructor.
 */
package com.pelnorex.advancedtouchpad;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class DrawView extends View {
    public DrawView(Context context) {
          super(context);
          paint.setColor(Color.BLACK);
    }
    
    Paint paint = new Paint();
    
    @Override
    public void onDraw(Canvas canvas) {
        canvas.drawLine(0, 0, 20, 20, paint);
        canvas.drawLine(20, 0, 0, 20, paint);
    }
}
