/*
 * Stand-in for MPAndroidChart (v3.0 API), which is not served: a plain renderer that keeps what
 * it is given and draws it simply. Charts on an x axis and two y axes. It draws the
 * grid, the axis labels through their formatters, the limit lines, bars, lines with their
 * circles, and the values through the sets' formatters, over the visible x window.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

public abstract class BarLineChartBase<T extends ChartData<? extends IDataSet<? extends Entry>>> extends Chart<T> {
    protected XAxis mXAxis = new XAxis();
    protected YAxis mAxisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    protected YAxis mAxisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    protected boolean mDrawGridBackground = false;
    protected int mGridBackgroundColor = 0xFFF0F0F0;
    protected boolean mDragEnabled = true;
    protected boolean mScaleEnabled = true;
    protected boolean mPinchZoomEnabled = false;
    protected boolean mAutoScaleMinMaxEnabled = false;
    /** Widest x span shown at once; 0 shows all. */
    protected float mVisibleXRangeMaximum = 0f;
    /** Left edge of the shown x window when the data is wider than the window. */
    protected float mViewLeftX = 0f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BarLineChartBase(Context context) {
        super(context);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarLineChartBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public YAxis getAxis(YAxis.AxisDependency axis) {
        return axis == YAxis.AxisDependency.LEFT ? mAxisLeft : mAxisRight;
    }

    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
    }

    public void setGridBackgroundColor(int color) {
        mGridBackgroundColor = color;
    }

    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        mScaleEnabled = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        mPinchZoomEnabled = enabled;
    }

    public void setAutoScaleMinMaxEnabled(boolean enabled) {
        mAutoScaleMinMaxEnabled = enabled;
    }

    public void setVisibleXRangeMaximum(float maxXRange) {
        mVisibleXRangeMaximum = maxXRange;
    }

    /** Moves the window so that its left edge is at the given x. */
    public void moveViewToX(float xValue) {
        mViewLeftX = xValue;
        invalidate();
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        if (mData == null) {
            return;
        }
        mXAxis.calculate(mData.getXMin(), mData.getXMax());
        mAxisLeft.calculate(mData.getYMin(YAxis.AxisDependency.LEFT), mData.getYMax(YAxis.AxisDependency.LEFT));
        mAxisRight.calculate(mData.getYMin(YAxis.AxisDependency.RIGHT), mData.getYMax(YAxis.AxisDependency.RIGHT));
    }

    /** The x window shown: all of the axis, or visibleXRangeMaximum of it from moveViewToX's x. */
    protected float[] visibleXRange() {
        float low = mXAxis.getAxisMinimum();
        float high = mXAxis.getAxisMaximum();
        if (mVisibleXRangeMaximum > 0 && high - low > mVisibleXRangeMaximum) {
            low = Math.max(low, Math.min(mViewLeftX, high - mVisibleXRangeMaximum));
            high = low + mVisibleXRangeMaximum;
        }
        if (high <= low) {
            high = low + 1f;
        }
        return new float[]{low, high};
    }

    @Override
    protected void drawData(Canvas canvas) {
        float left = dp(40) + dp(mExtraLeftOffset);
        float top = dp(10) + dp(mExtraTopOffset);
        float right = getWidth() - dp(40) - dp(mExtraRightOffset);
        float bottom = getHeight() - dp(20) - dp(mExtraBottomOffset);
        if (right <= left || bottom <= top) {
            return;
        }
        float[] xr = visibleXRange();
        float xLow = xr[0];
        float xHigh = xr[1];
        float barWidth = barWidth();
        // Bars centred on the first and last x need half a bar on each side.
        if (barWidth > 0) {
            xLow -= barWidth / 2f;
            xHigh += barWidth / 2f;
        }

        if (mDrawGridBackground) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(mGridBackgroundColor);
            canvas.drawRect(left, top, right, bottom, paint);
        }

        drawYAxis(canvas, mAxisLeft, left, top, right, bottom, true);
        drawYAxis(canvas, mAxisRight, left, top, right, bottom, false);
        drawXAxis(canvas, xLow, xHigh, left, top, right, bottom);

        canvas.save();
        canvas.clipRect(left, top, right, bottom);
        int index = 0;
        for (IDataSet<? extends Entry> set : mData.getDataSets()) {
            YAxis axis = getAxis(set.getAxisDependency());
            if (set instanceof IBarDataSet) {
                drawBars(canvas, set, barWidth, xLow, xHigh, axis, left, top, right, bottom);
            } else if (set instanceof ILineDataSet) {
                drawLine(canvas, (ILineDataSet) set, xLow, xHigh, axis, left, top, right, bottom);
            }
            drawValues(canvas, set, index, xLow, xHigh, axis, left, top, right, bottom);
            index++;
        }
        canvas.restore();
    }

    private float barWidth() {
        if (mData instanceof BarData) {
            return ((BarData) mData).getBarWidth();
        }
        if (mData instanceof CombinedData && ((CombinedData) mData).getBarData() != null) {
            return ((CombinedData) mData).getBarData().getBarWidth();
        }
        return 0f;
    }

    private float px(float x, float xLow, float xHigh, float left, float right) {
        return left + (x - xLow) / (xHigh - xLow) * (right - left);
    }

    private float py(float y, AxisBase axis, float top, float bottom) {
        float min = axis.getAxisMinimum();
        float max = axis.getAxisMaximum();
        if (max <= min) {
            max = min + 1f;
        }
        return bottom - (y - min) / (max - min) * (bottom - top);
    }

    private void drawYAxis(Canvas canvas, YAxis axis, float left, float top, float right, float bottom, boolean isLeft) {
        if (!axis.isEnabled()) {
            return;
        }
        int count = Math.max(2, axis.getLabelCount());
        float min = axis.getAxisMinimum();
        float max = axis.getAxisMaximum();
        paint.setStrokeWidth(1f);
        for (int i = 0; i < count; i++) {
            float value = min + (max - min) * i / (count - 1);
            float y = py(value, axis, top, bottom);
            if (axis.isDrawGridLinesEnabled()) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(axis.getGridColor());
                canvas.drawLine(left, y, right, y, paint);
            }
            if (axis.isDrawLabelsEnabled()) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(axis.getTextColor());
                paint.setTextSize(dp(axis.getTextSize()));
                paint.setTextAlign(isLeft ? Paint.Align.RIGHT : Paint.Align.LEFT);
                canvas.drawText(axis.getFormattedLabel(value), isLeft ? left - dp(axis.getXOffset()) : right + dp(axis.getXOffset()), y, paint);
            }
        }
        if (axis.isDrawAxisLineEnabled()) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(axis.getGridColor());
            canvas.drawLine(isLeft ? left : right, top, isLeft ? left : right, bottom, paint);
        }
        for (LimitLine line : axis.getLimitLines()) {
            float y = py(line.getLimit(), axis, top, bottom);
            drawLimitLine(canvas, line, left, y, right, y);
        }
    }

    private void drawXAxis(Canvas canvas, float xLow, float xHigh, float left, float top, float right, float bottom) {
        if (!mXAxis.isEnabled()) {
            return;
        }
        int count = Math.max(2, mXAxis.getLabelCount());
        float step = Math.max(mXAxis.getGranularity(), (float) Math.ceil((xHigh - xLow) / count));
        paint.setStrokeWidth(1f);
        for (float x = (float) Math.ceil(xLow); x <= xHigh; x += step) {
            float sx = px(x, xLow, xHigh, left, right);
            if (mXAxis.isDrawGridLinesEnabled()) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(mXAxis.getGridColor());
                canvas.drawLine(sx, top, sx, bottom, paint);
            }
            if (mXAxis.isDrawLabelsEnabled()) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(mXAxis.getTextColor());
                paint.setTextSize(dp(mXAxis.getTextSize()));
                paint.setTextAlign(Paint.Align.CENTER);
                float ly = mXAxis.getPosition() == XAxis.XAxisPosition.TOP ? top - dp(2) : bottom + dp(mXAxis.getTextSize()) + dp(2);
                canvas.drawText(mXAxis.getFormattedLabel(x), sx, ly, paint);
            }
        }
        for (LimitLine line : mXAxis.getLimitLines()) {
            float sx = px(line.getLimit(), xLow, xHigh, left, right);
            if (sx >= left && sx <= right) {
                drawLimitLine(canvas, line, sx, top, sx, bottom);
            }
        }
    }

    private void drawLimitLine(Canvas canvas, LimitLine line, float x1, float y1, float x2, float y2) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(line.getLineColor());
        paint.setStrokeWidth(dp(line.getLineWidth()));
        float[] dash = line.getDash();
        paint.setPathEffect(dash != null ? new DashPathEffect(new float[]{dash[0], dash[1]}, dash[2]) : null);
        canvas.drawLine(x1, y1, x2, y2, paint);
        paint.setPathEffect(null);
        if (line.getLabel() != null) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(line.getTextColor());
            paint.setTextSize(dp(line.getTextSize()));
            boolean atLeft = line.getLabelPosition() == LimitLine.LimitLabelPosition.LEFT_TOP
                    || line.getLabelPosition() == LimitLine.LimitLabelPosition.LEFT_BOTTOM;
            paint.setTextAlign(atLeft ? Paint.Align.RIGHT : Paint.Align.LEFT);
            canvas.drawText(line.getLabel(), x1 + (atLeft ? -dp(2) : dp(2)), y1 + dp(line.getTextSize()), paint);
        }
        paint.setStrokeWidth(1f);
    }

    private void drawBars(Canvas canvas, IDataSet<? extends Entry> set, float barWidth, float xLow, float xHigh,
                          YAxis axis, float left, float top, float right, float bottom) {
        paint.setStyle(Paint.Style.FILL);
        float base = py(Math.max(axis.getAxisMinimum(), Math.min(0f, axis.getAxisMaximum())), axis, top, bottom);
        for (int i = 0; i < set.getEntryCount(); i++) {
            Entry e = set.getEntryForIndex(i);
            paint.setColor(set.getColor(i));
            float x1 = px(e.getX() - barWidth / 2f, xLow, xHigh, left, right);
            float x2 = px(e.getX() + barWidth / 2f, xLow, xHigh, left, right);
            float y = py(e.getY(), axis, top, bottom);
            canvas.drawRect(x1, Math.min(y, base), x2, Math.max(y, base), paint);
        }
    }

    private void drawLine(Canvas canvas, ILineDataSet set, float xLow, float xHigh,
                          YAxis axis, float left, float top, float right, float bottom) {
        Path path = new Path();
        for (int i = 0; i < set.getEntryCount(); i++) {
            Entry e = set.getEntryForIndex(i);
            float x = px(e.getX(), xLow, xHigh, left, right);
            float y = py(e.getY(), axis, top, bottom);
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        if (set.getLineWidth() > 0) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(set.getColor(0));
            paint.setStrokeWidth(dp(set.getLineWidth()));
            float[] dash = set.getDash();
            paint.setPathEffect(dash != null ? new DashPathEffect(new float[]{dp(dash[0]), dp(dash[1])}, dash[2]) : null);
            canvas.drawPath(path, paint);
            paint.setPathEffect(null);
            paint.setStrokeWidth(1f);
        }
        if (set.isDrawCirclesEnabled()) {
            paint.setStyle(Paint.Style.FILL);
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float x = px(e.getX(), xLow, xHigh, left, right);
                float y = py(e.getY(), axis, top, bottom);
                paint.setColor(set.getCircleColor());
                canvas.drawCircle(x, y, dp(set.getCircleRadius()), paint);
                if (set.isDrawCircleHoleEnabled()) {
                    paint.setColor(set.getCircleHoleColor());
                    canvas.drawCircle(x, y, dp(set.getCircleHoleRadius()), paint);
                }
            }
        }
    }

    private void drawValues(Canvas canvas, IDataSet<? extends Entry> set, int dataSetIndex, float xLow, float xHigh,
                            YAxis axis, float left, float top, float right, float bottom) {
        if (!set.isDrawValuesEnabled()) {
            return;
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(set.getValueTextColor());
        paint.setTextSize(dp(set.getValueTextSize()));
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < set.getEntryCount(); i++) {
            Entry e = set.getEntryForIndex(i);
            String text = set.getValueFormatter() != null
                    ? set.getValueFormatter().getFormattedValue(e.getY(), e, dataSetIndex, mViewPortHandler)
                    : String.valueOf(e.getY());
            canvas.drawText(text, px(e.getX(), xLow, xHigh, left, right), py(e.getY(), axis, top, bottom) - dp(5), paint);
        }
    }
}
