package com.pelnorex.advancedtouchpad;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

class ClearGLSurfaceView extends GLSurfaceView {
    public ClearGLSurfaceView(Context context) {
        super(context);
        mRenderer = new ClearRenderer();
        setRenderer(mRenderer);
    }

    public boolean onTouchEvent(final MotionEvent event) {
        // Runs on the GL thread; coordinates are scaled by view size, so x 540 on a 1080-wide view
        // gives 0.5. The coordinates are read here, as the event is recycled once this returns.
        final float x = event.getX(), y = event.getY();
        queueEvent(new Runnable(){
            public void run() {
                mRenderer.setColor(x / getWidth(),
                        y / getHeight(), 1.0f);
            }});
        return true;
    }

    ClearRenderer mRenderer;
}
