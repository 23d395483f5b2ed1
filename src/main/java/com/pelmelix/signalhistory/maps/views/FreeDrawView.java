package com.pelmelix.signalhistory.maps.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.melrotia.cellinfolite.R;

/**
 * Shows the stroke of a shape while it is drawn by hand over the map. It takes no touches itself;
 * the owner feeds it the points.
 */
public class FreeDrawView extends View {

    private final Path path = new Path();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public FreeDrawView(Context context) {
        this(context, null);
    }

    public FreeDrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(7);
        paint.setColor(ContextCompat.getColor(context, R.color.area_stroke));
    }

    public void startPath(float x, float y) {
        path.reset();
        path.moveTo(x, y);
        invalidate();
    }

    public void addPoint(float x, float y) {
        path.lineTo(x, y);
        invalidate();
    }

    public void clear() {
        path.reset();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(path, paint);
    }
}
