/*
 * Both constructors call setWillNotDraw(false) so that onDraw runs at least once. onDraw then sets
 * the flag back to true, so TextureLimits is written only on a hardware-accelerated first draw at
 * API 14 or above.
 */
package com.mivorio.dev640835.app635264;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {
    /* Records the maximum bitmap size of the hardware-accelerated canvas
     * on the first draw, then stops drawing itself.
     */

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }


    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }


    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (Build.VERSION.SDK_INT >= 14 && canvas.isHardwareAccelerated()) {
            TextureLimits.maxWidth = canvas.getMaximumBitmapWidth();
            TextureLimits.maxHeight = canvas.getMaximumBitmapHeight();
        }
        // Runs whether or not limits were recorded, so a first draw on a software canvas records
        // nothing and later draws skip onDraw.
        setWillNotDraw(true);
    }
}
