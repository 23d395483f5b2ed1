/*
 * Draws a semicircular signal gauge whose needle, LCD-style digits and tick colors follow the
 * latest cell or connectivity reading. The static parts are painted into an offscreen bitmap by
 * invalidateDisplay: the ticks, the tick numbers, the unit label and usually the title. onDraw
 * copies that bitmap and then draws the changing digits, value rows, info rows, indicators and
 * needle over it. updateSignal turns a CellRecord or ConnectivityUtils reading into labels and
 * side values, and setValue sets the needle's target angle. onDraw then moves currentAngle toward
 * that target through animateNeedle, and all geometry is kept in fractions of the view width.
 */
package com.melrotia.cellinfolite;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import app.cellinfo.AppConstants;
import app.cellinfo.CellInfoUtils;

import java.util.Locale;

/**
 * 
 * Custom Gauge View<br>
 * Used for signal levels
 *
 */
public class MyGauge extends View {

    ////////////////////////////////////////////////////////////////////////////
    ///////////// ATTRIBUTES
    ////////////////////////////////////////////////////////////////////////////
    
    // Flag for availability state.
    boolean enabled = true;
    // Set once connectivity data is shown; the title is then drawn on every frame.
    boolean hideLabels = false;
    // Band number shown in the band indicator.
    int band = -1;
    /**
     *  Band string name
     */
    String bandLabel = "Band";
    // Flag indicating band visibility.
    boolean hasBand = false;
    /**
     * Band numbers are only shown on API 24 and later; updateSignal reads isApi24 when it decides
     * hasBand.
     */
    boolean isApi24 = Build.VERSION.SDK_INT >= 24, isApi26 = Build.VERSION.SDK_INT >= 26;
    // Info label rows.
    String[] labels = null;
    // Unit label below the value.
    String label = null;
    /**
     * Index derived from this view's id by CellInfoUtils.getGaugeIndex in initIds. Gauge 0 is the
     * one that may show RSSNR and, with dualSim, a second value row.
     */
    int gaugeId;
    /**
     * Only read in drawContent, and there only together with gaugeId == 0.
     */
    boolean dualSim = false;
    // Flag indicating short value visibility.
    boolean useShortValue = true;
    /**
     * Display title
     */
    String title;
    /**
     * Read from styled attribute index 6. When false, the R and D/F indicators are not drawn and
     * setBlink ignores its arguments.
     */
    boolean showSignal;

    // Initialize zoom scaling.
    float zoom = 1;

    // Current display mode.
    int displayMode = 0;

    boolean extraFlag = false;

    /**
     * Multiplier for the unit and info-row text sizes; updateSignal sets it back to 0.77 on every
     * cell update.
     */
    float scale = 0.77f;

    // Flag for signal blink state.
    boolean signalFlag;
    /**
     * Only saved and restored with the instance state here.
     */
    boolean hasChannel;
    // Adaptive signal mode.
    int blinkMode;

    // signal table
    public int[] levelsRsrp, levelsRscp;

    // Current displayed value.
    int value = -141;
    // Value last passed to setValue.
    int rawValue = value;
    /**
     * Left value of the value row. With useShortValue it is a whole number and -1 or -1000 show a
     * dash; otherwise it holds tenths, so 123 is drawn as 12.3.
     */
    int secondaryValue = 0;
    /**
     * Right value of the value row; 0 and -1000 are drawn as a dash.
     */
    int primaryValue = -49;
    /**
     * Whether rawValue was at or above minValue at the last update. Crossing that boundary forces
     * a buffer repaint, because tick colors depend on it.
     */
    boolean inRange = false;
    // Signal level index into the colors table.
    int bandIndex;
    /**
     * Network type of the last update. Null means none, which makes the ticks and tick numbers
     * grey.
     */
    String networkType;
    /**
     * Set by setScaleRange when the range starts at -121; drawTicks passes it as isRscp to pick
     * the RSCP level lookup for minor ticks.
     */
    boolean isLteMode = false;
    // Signal indicator colors. 
    int[] colors = new int[5];

    // Scale range and tick configuration.
    int minValue = -140;
    int maxValue = -44;
    /**
     * One tick per integer value: the default range -140..-44 gives 97 ticks.
     */
    int tickCount = maxValue - minValue + 1;
    float sweepAngle = 180;
    /**
     * Degrees per tick: 180 / 97 ≈ 1.856 for the default range. setScaleRange recomputes it
     * together with tickCount.
     */
    double angleStep = sweepAngle / tickCount;
    // Tick step.
    int tickStep = 10;
    /**
     * Initial needle angle, and one of the three operands CellInfoUtils.sumOfThree gets when each
     * tick number is computed.
     */
    int zeroValue = 0;
    /**
     * The needle path points straight up before rotation, so -90 aims left, 0 up and 90 right.
     */
    int startAngle = -90;
    int endAngle = 90;

    // Animation bounds.
    int animMin = startAngle - 2, animMax = endAngle + 2;

    /**
     * Indicates whether the needle is visible on the gauge.
     */
    private boolean needleVisible = false;

    // Current and target angular positions.
    private double currentAngle = zeroValue, targetAngle = zeroValue;

    // Normalized gauge geometry.
    float centerX = 0.5f;

    /**
     * Stroke width for gauge rim.
     */
    float ringWidth = 0.05f; 

    /**
     * Width of the tick strokes.
     */
    float strokeWidth = .004f;

    /**
     * Length of the major ticks.
     */
    float tickLength = 0.03f; 

    /**
     * Extra inward length of major ticks: they start at dialBounds.top + 0.006, minor ones at
     * dialBounds.top.
     */
    float tickWidth = .006f;

    /**
     * Text size of the tick numbers, in width units.
     */
    float labelSize = 0.05f;
    /**
     * Distance of the tick numbers below the dial's top edge before rotation: the unrotated
     * baseline is at 0.05 + 0.065 = 0.115.
     */
    float labelRadius = 0.065f;

    /**
     * Equal to centerX, so the pivot sits half a width below the top; in a 1.5:1 view that is
     * three quarters of the height.
     */
    float centerY = centerX;

    // Colors.
    int inactiveColor = 0xff888888;
    /**
     * Color of the ticks and tick numbers while there is no network type or the raw value is below
     * the scale.
     */
    int textColor = inactiveColor;
    /**
     * Tick and tick number color while a value on the scale is shown; set from attributes or
     * setLcdConfig.
     */
    int tickLargeNumColor;
    int titleColor;
    /**
     * Color of lit LCD digits and values while hasSignal is set.
     */
    int lcdTextColor;
    /**
     * Color of the unlit "8" segments drawn behind digits when showLabels is set.
     */
    int lcdBackTextColor;
    /**
     * 1 selects an ARGB_8888 buffer and any other value RGB_565; read from attribute index 3.
     */
    int bitmapMode;
    /**
     * Color of labelPaint, which draws the title, unit label, row labels and band caption.
     */
    int unitColor = 0xffA5A5A5;

    /**
     * Default LCD dimming color used to simulate inactive segments.
     */
    int dimColor = 0xff888888; 
    /**
     * Color of the stroked needle outline drawn before the colored fill.
     */
    int needleShadowColor = 0xffC0C0C0;
    /**
     * Fill color of the needle hub while the gauge is enabled.
     */
    int needleColor;

    /**
     * drawScaledText and drawTickLabels draw text at this many times its size on a canvas scaled
     * down by the same factor. setup sets it to 1 on API 15 and below.
     */
    float density = 100.0f;
    /**
     * Cleared by setValue when the value is below the scale; the LCD digits and row values are
     * then drawn grey.
     */
    boolean hasSignal = false;
    /**
     * When false, the right value and its background digits are skipped; the connectivity path
     * clears it while disconnected.
     */
    boolean showSecondary = true;
    /**
     * Enables the dim background digits; setup sets it only for font size index 0 or 1.
     */
    boolean showLabels = true;
    /**
     * Copy of the host's font size index. Value 1 picks a shorter dash string for a missing tenths
     * value.
     */
    int networkMode = 0;

    /**
     * Width of the needle path.
     */
    float needleWidth = strokeWidth;

    /**
     * Radius used for drawing the visual needle hub.
     */
    float hubRadius = 0.03f; 

    /**
     * Half-width of the needle.
     */
    float needleHalfWidth = .015f; 

    /**
     * Extra clearance applied when positioning the needle relative to the rim.
     */
    float needleOffset = .002f; 

    /**
     * Length of the needle from the center.
     */
    float needleLength = centerY - ringWidth - needleOffset; 

    /**
     * Baseline of the main LCD value relative to the center: 0.5 - 0.15 = 0.35.
     */
    float labelYOffset = -0.15f; 

    /**
     *  Under text y position
     */
    float unitY = labelYOffset + 0.07f; 

    /**
     * Vertical offset of the info label rows relative to the gauge center.
     */
    float rowY = 0.14f;
    /**
     * Absolute baseline of the title; unlike most offsets it is not added to centerY.
     */
    float lowerLabelY = 0.2f;

    /**
     * Used as the value text size when the font size index is not 0.
     */
    float labelGap = 0.08f;

    /**
     * Large font size scale
     */
    float sizeLarge = 0.095f; 

    /**
     * Small font size scale
     */
    float sizeSmall = 0.03f; 

    /**
     * Becomes rowXOffset, which drawValues receives as its vertical offset, putting the value row
     * at 0.5 - 0.05 = 0.45.
     */
    float offsetNegative = -0.05f; 

    /**
     * Becomes row1Y, which drawValues receives as its horizontal offset, so the two values sit at
     * 0.26 and 0.74.
     */
    float sizeScale = 0.24f;

    // Offsets of the value rows.
    float row1Y, row2Y, rowXOffset;

    /**
     * Pixel position at which onDraw places the buffer bitmap.
     */
    float imageX = 0f, imageY = 0f;  // image start x and y position (for canvas)

    /**
     * Position of the R/D indicators
     */
    float smallX = 0.1f, smallY = 0.1f;

    /**
     * Band indicator position
     */
    float indexX = 0.91f, indexY = 0.10f; 

    /**
     * Tick value size scale
     */
    float textSize = 0.043f; 
    
    /**
     * LCD text size for font size indexes other than 0.
     */
    float textSizeAlt = 0.16f; 
    /**
     * LCD text size for font size index 0.
     */
    float titleSize = 0.19f;

    /**
     * Bottom label text size scale
     */
    float smallTextSize = 0.04f, labelYSmall = 0.06f; 

    /**
     * Base size of unitPaint and selectedTextPaint, multiplied by scale and zoom: 0.055 × 0.77 × 1
     * ≈ 0.042.
     */
    float unitSize = .055f; 
    
    float fontRatio = 0.82f, textScale = 0.9f;
    float baseScale = 1.0f;
    float lcdTextSize, valueTextSize;

    double aspectRatio = 1.5; // aspect ratio

    /**
     * Set by release. It tells onAttachedToWindow to rebuild the paints and path before the view
     * draws again.
     */
    private boolean released = false;
    private Paint needlePaint;
    private Path needlePath;
    private Paint centerPaint;
    private Paint tickPaint;
    private Paint tickLabelPaint;
    private RectF dialBounds;
    private Paint labelPaint;
    private Paint signalPaint;
    private Paint unitPaint;
    private Paint selectedTextPaint;
    private Paint valuePaint;
    private Paint lcdPaint;

    Typeface typeface;
    String secondaryLabel, unitLabel;

    // Offscreen buffer for the static gauge parts.
    Canvas bufferCanvas;
    /**
     * Last clip bounds seen on bufferCanvas; a change forces invalidateDisplay to repaint the
     * buffer.
     */
    Rect clipBounds;
    Paint bitmapPaint = null;
    /**
     * onDraw draws this bitmap before anything else, so it must exist by the first draw;
     * onSizeChanged and invalidateDisplay create it.
     */
    Bitmap bitmap = null;
    
    /**
     * No attributes are read here, so the colors readAttributes would set keep their field
     * defaults. bitmapMode stays 0, which gives an RGB_565 buffer.
     */
    public MyGauge(Context context) {
        super(context);
        initIds(context);
        setup(context);
    }

    public MyGauge(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attributes come first because setup builds its paints from the colors they set.
        readAttributes(context, attrs);
        initIds(context);
        setup(context);
    }

    public MyGauge(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
        initIds(context);
        setup(context);
    }

	/**
	 * Runs before setup. colors is indexed by signal level: grey for level 0, then red, orange,
	 * yellow and green for levels 1 to 4.
	 */
	private void initIds(Context context) {
        gaugeId = CellInfoUtils.getGaugeIndex(getId());

	    // Setup tick colors
        colors[0] = 0xff888888;
        colors[1] = ContextCompat.getColor(context, R.color.color_red);
        colors[2] = ContextCompat.getColor(context, R.color.color_orange);
        colors[3] = ContextCompat.getColor(context, R.color.color_yellow);
        colors[4] = ContextCompat.getColor(context, R.color.color_green);
	}

	/**
	 * Builds every paint and the needle path from the current fields. It runs from each
	 * constructor and again from onAttachedToWindow after release.
	 */
	private void setup(Context context) {
	    
        // Text scale factor; old platforms draw at unit scale.
        if (Build.VERSION.SDK_INT <= 15) {
            density = 1.0f;
        } else {
            density = 100.0f;
        }
 
        // Outside the layout editor the context must be the Arxikh activity. It supplies the
        // digital typeface, the font size index and the two level tables.
        if (null != context && !isInEditMode()) {
            Arxikh activity = (Arxikh) context;
            
            // load typeface
            typeface = activity.getDigitalTypeface();
            
            networkMode = activity.fontSizeIndex;
            showLabels = (activity.fontSizeIndex == 0 || activity.fontSizeIndex == 1);

            // Font size index 0 gives an LCD size of 0.19 and a value size of 0.095; any other
            // index gives 0.16 and 0.08.
            lcdTextSize = activity.fontSizeIndex == 0 ? titleSize : textSizeAlt;
            valueTextSize = activity.fontSizeIndex == 0 ? sizeLarge : labelGap;

            // load signal tables
            levelsRsrp = activity.signalTable;
            // levelsRsrp feeds cell tick colors through CellRecord.levelIndex; levelsRscp feeds
            // connectivity tick colors through ConnectivityUtils.levelIndex.
            levelsRscp = activity.signalSortOrder;
        }

        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        lcdPaint = CellInfoUtils.createPaint(lcdTextColor, typeface, lcdTextSize, baseScale, Paint.Align.CENTER);

        // Initialize needle assets.
        needlePaint = new Paint();
        needlePaint.setAntiAlias(true);
        needlePaint.setColor(dimColor);
        needlePaint.setStyle(Paint.Style.STROKE);
        needlePaint.setStrokeWidth(needleWidth);
        needlePath = new Path();
        buildNeedlePath();
        initNeedleFillPaint();

        tickPaint = CellInfoUtils.createPaint(textColor, Typeface.SANS_SERIF, textSize, fontRatio, Paint.Align.CENTER);
        tickPaint.setStrokeWidth(strokeWidth);

        tickLabelPaint = new Paint(tickPaint);
        tickLabelPaint.setColor(tickLargeNumColor);
        tickLabelPaint.setTextSize(labelSize);

        dialBounds = new RectF();
        // Dial rectangle inset by the rim width on every side, from (0.05, 0.05) to (0.95, 0.95).
        // Its top edge is the base line of the ticks.
        dialBounds.set(ringWidth, ringWidth, 1.0f - ringWidth, 1.0f - ringWidth);
        updateLcdPaint(scale * zoom);
        selectedTextPaint = CellInfoUtils.createPaint(titleColor, Typeface.MONOSPACE, unitSize * scale * zoom, textScale, Paint.Align.LEFT);
        valuePaint = CellInfoUtils.createPaint(lcdTextColor, typeface, valueTextSize * zoom, textScale, Paint.Align.CENTER);
        labelPaint = CellInfoUtils.createPaint(unitColor, Typeface.MONOSPACE, smallTextSize, baseScale, Paint.Align.CENTER);
        signalPaint = CellInfoUtils.createPaint(Color.RED, Typeface.SANS_SERIF, labelYSmall, baseScale, Paint.Align.CENTER);

        if (isInEditMode()) {
            // isInEditMode is used to trace the widget on layout editor
            showLabels = false;
            lcdTextSize = textSizeAlt;
            valueTextSize = labelGap;
            networkType = "LTE";
            value = -80;
            secondaryValue = 10;
            primaryValue = -20;
            label = "RSSI, dBm";
        }
	}

    /**
     * Builds an open V from two base corners, 0.015 either side of the center, to a tip 0.448
     * above it (0.5 - 0.05 - 0.002). The V points straight up, so rotating by currentAngle aims
     * it, and drawNeedle strokes and then fills it.
     */
    private void buildNeedlePath() {

        // Needle outline
        needlePath.moveTo(centerX - needleHalfWidth, centerY);
        needlePath.lineTo(centerX, centerY - needleLength);

        needlePath.lineTo(centerX, centerY - needleLength);
        needlePath.lineTo(centerX + needleHalfWidth, centerY);
    }

	/**
	 * Rebuilds unitPaint with unitSize times the given factor; setup and setSelectedTextSizeZoom
	 * pass scale * zoom.
	 */
	void updateLcdPaint(float scale) {
	    unitPaint = CellInfoUtils.createPaint(titleColor, Typeface.MONOSPACE, unitSize * scale, textScale, Paint.Align.CENTER);
	}
	
	/**
	 * centerPaint fills the needle hub; refreshColors later switches its color with the enabled
	 * state.
	 */
	private void initNeedleFillPaint() {
        centerPaint = new Paint();
        centerPaint.setAntiAlias(true);
        centerPaint.setStyle(Paint.Style.FILL);
        centerPaint.setColor(needleColor);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Paints and the needle path are rebuilt when the view returns after a release.
        if (released) {
            released = false;
            setup(getContext());
            refreshColors();
            invalidateDisplay(true);
        }
        // Every attach re-aims the needle at the current value, which also makes it visible.
        setValue(value);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Paints and the path are reset on detach; the released flag makes the next attach rebuild
        // them.
        release();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Copies the static buffer first, then draws the dynamic parts over it at the same scale.
        canvas.drawBitmap(bitmap, imageX, imageY, bitmapPaint);
        drawGauge(canvas);
        // Animation continues only while the needle is more than 0.9 degrees from its target. Each
        // step calls invalidate, so onDraw runs again until this test fails.
        if (CellInfoUtils.abs(targetAngle - currentAngle) > 0.9)
            animateNeedle();

    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        
        int width = getMeasuredWidth();
        int newWidth = getAvailableWidth(width);
            
        int height = getMeasuredHeight();
        int newHeight = getAvailableHeight(height);
        
        // Worked example with no padding: 900 by 200 available gives preferredHeight 300. Since
        // 900 > 300, the width becomes 300 and the view is 300 by 200. With 300 by 600,
        // preferredHeight is 900, so the height becomes round(300 / 1.5) = 200.
        int preferredHeight = (int) Math.round(newHeight * aspectRatio);
        int preferredWidth = (int) Math.round(newWidth / aspectRatio);
        
        if (newWidth > preferredHeight) {
            // Fit mode to width
            width = preferredHeight + getPaddingLeft() + getPaddingRight();
        } else {
            // Fit mode to height
            height = preferredWidth + getPaddingTop() + getPaddingBottom();
        }

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The state must be the Bundle written by onSaveInstanceState, and the keys read here must
        // match the ones written there.
        Bundle bundle = (Bundle) state;
        Parcelable superState = bundle.getParcelable("superState");
        super.onRestoreInstanceState(superState);
        
        enabled = bundle.getBoolean("a0");
        needleVisible = bundle.getBoolean("a");
        targetAngle = bundle.getDouble("b");
        value = bundle.getInt("b2");
        primaryValue = bundle.getInt("b2r");
        secondaryValue = bundle.getInt("b2l");
        bandIndex = bundle.getInt("b3");
        networkType = bundle.getString("b4");
        currentAngle = bundle.getDouble("c");
        hasChannel = bundle.getBoolean("f");
        
        // Refresh colors
        refreshColors();
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // Only the fields below are kept; rawValue, labels and the label texts start from their
        // field values after a restore.
        Parcelable superState = super.onSaveInstanceState();
        Bundle bundle = new Bundle();
        bundle.putParcelable("superState", superState);
        bundle.putBoolean("a0", enabled);
        bundle.putBoolean("a", needleVisible);
        bundle.putDouble("b", targetAngle);
        bundle.putInt("b2", value);
        bundle.putInt("b2r", primaryValue);
        bundle.putInt("b2l", secondaryValue);
        bundle.putInt("b3", bandIndex);
        bundle.putString("b4", networkType);
        bundle.putDouble("c", currentAngle);
        bundle.putBoolean("f", hasChannel);
        return bundle;

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // A zero-sized view gets no buffer; invalidateDisplay then returns early on the zero size.
        if (w > 0 && h > 0) {
            createBuffer(w, h);
        }
        invalidateDisplay(true);
    }

    /**
     * Applies a new text zoom by rebuilding the three zoom-dependent paints, then forces the
     * buffer to be repainted.
     */
    public void setSelectedTextSizeZoom(float zoom) {
        this.zoom = zoom;
        updateLcdPaint(scale * this.zoom);
        selectedTextPaint = CellInfoUtils.createPaint(titleColor, Typeface.MONOSPACE, unitSize * scale * this.zoom, textScale, Paint.Align.LEFT);
        valuePaint = CellInfoUtils.createPaint(lcdTextColor, typeface, valueTextSize * this.zoom, textScale, Paint.Align.CENTER);
        invalidateDisplay(true);
    }
    /**
     * Abstraction over text drawing to preserve overall font scaling by drawing
     * text at scaled position and with scaled size.
     * 
     * @param canvas Canvas to draw on
     * @param text Text to draw
     * @param x horizontal text anchor
     * @param y text baseline position
     * @param paint Text paint
     */
    private void drawScaledText(Canvas canvas, String text, float x, float y, Paint paint) {
        // A null text is skipped, so callers can pass unset labels such as title or label
        // directly.
        if (text == null)
            return;
        canvas.save();
        float size = paint.getTextSize();
        // With density 100, a 0.05 size is drawn as 5 at x 0.5 × 100 = 50, and the 1/100 scale
        // brings both back, so the visible size and position match the unit values.
        canvas.scale(1 / density, 1 / density);
        paint.setTextSize(density * size);
        canvas.drawText(text, x * density, y * density, paint);
        canvas.restore();
        // The paint is shared with later calls, so its original size is put back.
        paint.setTextSize(size);
    }

    /**
     * Renders tick number labels at rotated positions on the dial.
     * 
     * @param canvas Canvas to draw on
     */
    private void drawTickLabels(Canvas canvas) {
        canvas.save();
        float size = tickLabelPaint.getTextSize();
        float top = dialBounds.top * density;
        Matrix matrix = new Matrix();
        tickLabelPaint.setTextSize(density * size);
        canvas.scale(1 / density, 1 / density);
        float[] coords = new float[2];
        // Coordinates are multiplied by 1000 before being rounded into the integer Point, which
        // keeps three extra decimals. With density 100 the unrotated label point is (50000,
        // 11500), which is (50, 11.5) after dividing back.
        float multiplier = 1000;
        Point startPoint = new Point(Math.round(centerX * density * multiplier), Math.round((top + labelRadius * density) * multiplier));
        Point renderPoint = new Point(0, 0);
        for (int i = 0; i < tickCount; i++) {
            // Label every major tick
            if ((this.minValue + i) % this.tickStep == 0) {
                // Tick i is turned about the pivot to startAngle + i * angleStep. In the default
                // range, -140 sits at -90 degrees and -50 (i = 90) at about 77 degrees.
                matrix.setRotate((float) (startAngle + i * angleStep), centerX * density * multiplier, centerY * density * multiplier);
                coords[0] = startPoint.x;
                coords[1] = startPoint.y;
                matrix.mapPoints(coords);
                renderPoint.x = Math.round(coords[0]);
                renderPoint.y = Math.round(coords[1]);
                // The text is the number CellInfoUtils.sumOfThree returns for the tick offset,
                // zeroValue and minValue.
                canvas.drawText(Integer.toString(CellInfoUtils.sumOfThree(i, zeroValue, minValue)), renderPoint.x / multiplier, renderPoint.y / multiplier, tickLabelPaint);
            }
        }

        canvas.restore();
        tickLabelPaint.setTextSize(size);
    }

    /**
     * Draws the gauge background with scale ticks and labels.
     * 
     * @param canvas Drawing surface
     */
    private void drawFrame(Canvas canvas) {
        canvas.save();
        // Turning to startAngle first makes drawTicks begin at the left end. drawTicks keeps
        // turning by angleStep, and restore undoes the whole accumulated turn.
        canvas.rotate(startAngle, centerX, centerY);

        float ringY = dialBounds.top;
        // Draw ticks
        this.drawTicks(canvas, ringY, ringY + tickWidth, ringY - tickLength);

        canvas.restore();

        // Render peripheral numeric markers.
        this.updateTextColor();
        // Tick numbers are drawn after the restore because drawTickLabels rotates each position
        // itself.
        this.drawTickLabels(canvas);
    }

    private void updateTextColor() {
        // Uses grey numbers when no network type is set or the last raw value is below the scale,
        // and the large-number color otherwise; the tick paints use the same test.
        if (this.networkType == null || this.rawValue < this.minValue)
            tickLabelPaint.setColor(textColor);
        else
            tickLabelPaint.setColor(tickLargeNumColor);
    }

    int getAvailableWidth(int width) {
        return width - getPaddingLeft() - getPaddingRight();
    }

    /**
     * Draws the dynamic gauge content.
     * 
     * @param canvas Drawing surface
     */
	void drawContent(Canvas canvas) {
        // Refine specialized row placement for multi-SIM layouts.
        if (dualSim && gaugeId == 0) {
            // For gauge 0 in dual SIM mode, two value rows are drawn at horizontal offsets 0.28
            // and 0.13, both 0.02 above the center. Otherwise one row is drawn at offset 0.24,
            // 0.05 above.
            row1Y = 0.28f;
            row2Y = 0.13f;
            rowXOffset = -0.02f;
        } else {
            row1Y = sizeScale;
            rowXOffset = offsetNegative;
        }

        // Draw the background segments of the main LCD value.
        if (showLabels) {
            lcdPaint.setColor(lcdBackTextColor);
            // Unlit segments are drawn as 8s: four for values of -100 and below (such as -113) and
            // three otherwise (such as -80), so they match the number of characters in the lit
            // digits.
            drawScaledText(canvas, String.valueOf(this.value <= -100 ? 8888 : 888), centerX, centerY + labelYOffset, lcdPaint);
        }
        // Lit digits use lcdTextColor only while setValue found the value on the scale.
        if (hasSignal) lcdPaint.setColor(lcdTextColor);
        else lcdPaint.setColor(0xff888888);
        // value follows the needle through animateNeedle, so the digits count along as it moves.
        drawScaledText(canvas, String.valueOf(this.value), centerX, centerY + labelYOffset, lcdPaint);

        // Render top data row.
        drawValues(canvas, row1Y, rowXOffset, secondaryLabel, unitLabel);

        // The second row repeats the same labels and values at the inner offset.
        if (dualSim && gaugeId == 0) {
            // Render additional data row.
            drawValues(canvas, row2Y, rowXOffset, secondaryLabel, unitLabel);
        }

        // With hideLabels the title is drawn on every frame instead of into the buffer, so a
        // changing connectivity display name appears without a buffer repaint.
        if (hideLabels)
            drawTitle(canvas, title);

        // Render peripheral indicator labels.
        drawLabels(canvas);
    }

    /**
     * Shortcut for title placement.
     * 
     * @param canvas Drawing surface
     * @param text Title string
     */
    private void drawTitle(Canvas canvas, String text) {
        // The title baseline is fixed at 0.2 of the width and uses labelPaint.
        drawScaledText(canvas, text, centerX, lowerLabelY, labelPaint);
    }

    private void drawGauge(Canvas canvas) {
        // The canvas is scaled by the width on both axes, so all fractions are in width units and
        // y values up to about 0.667 fit the 1.5:1 view.
        float scale = getWidth();
        canvas.save();
        canvas.scale(scale, scale);
        drawContent(canvas);
        drawNeedle(canvas);
        canvas.restore();
    }

    /**
     * Each tick is a vertical line at centerX between two y values, and the canvas turns by
     * angleStep after each one, so tick i ends at startAngle + i * angleStep. Major ticks run from
     * markRadius (0.056) to longRadius (0.02); minor ones start at startRadius (0.05).
     */
    private void drawTicks(Canvas canvas, float startRadius, float markRadius, float longRadius) {
        for (int i = 0; i < tickCount; i++) {
            // Major ticks fall on values divisible by tickStep. Java's % keeps the sign, but the
            // zero test still works: -140 % 10 is 0, while -135 % 10 is -5.
            if ((i + this.minValue) % this.tickStep == 0) {
                updateTickColor();
                canvas.drawLine(centerX, markRadius, centerX, longRadius, tickPaint);
            } else {
                // Each minor tick takes the color of the level its own value would have, so the
                // scale shows the level bands.
                setTickColorForLevel(this.minValue + i, isLteMode);
                canvas.drawLine(centerX, startRadius, centerX, longRadius, tickPaint);
            }
            canvas.rotate((float) angleStep, centerX, centerY);
        }
    }

    private void updateTickColor() {
        if (this.networkType == null || this.rawValue < this.minValue)
            tickPaint.setColor(textColor);
        else
            tickPaint.setColor(tickLargeNumColor);
    }

    /**
     * Finds a colors index for a dial value. In connectivity mode it uses levelsRscp through
     * ConnectivityUtils; otherwise it uses the cell tables by networkType, or the "RSCP" type when
     * isRscp is set. colors has five entries, so the index must be 0 to 4.
     */
    private void setTickColorForLevel(int level, boolean isRscp) {
        if (this.networkType == null || this.rawValue < this.minValue) {
            tickPaint.setColor(textColor);
            return;
        }
        
        int index;
        if (hideLabels) {
            index = ConnectivityUtils.levelIndex(level, levelsRscp);
            
        } else {
            if (!isRscp) {
                index = CellRecord.levelIndex(level, networkType, levelsRsrp);
                
            } else
                index = CellRecord.levelIndex(level, "RSCP", null);
        }
        tickPaint.setColor(colors[index]);
    }

    /**
     * Interpolates needle rotation and triggers redraw for fluid motion.
     */
	private void animateNeedle() {
        // CellInfoUtils.applyAdaptiveRadius gets the current angle and the remaining gap and
        // returns the next angle.
        currentAngle = CellInfoUtils.applyAdaptiveRadius(currentAngle, targetAngle - currentAngle);

        // Within a degree of the target the needle snaps onto it, which ends the redraw loop in
        // onDraw.
        if (CellInfoUtils.abs(targetAngle - currentAngle) < 1.0)
            currentAngle = targetAngle;

        // Recompute the active value from the animated angle.
        value = CellInfoUtils.toScaledInt(currentAngle, startAngle, angleStep, minValue);
        
        // Schedules the next frame, which calls this method again while the gap is over 0.9.
        invalidate();
    }

    /**
     * Draws only once setValue has made the needle visible. The path is stroked in the shadow
     * color, then filled in the level color at alpha 200. The paint then goes back to stroke and
     * full alpha because the next frame reuses it.
     */
    private void drawNeedle(Canvas canvas) {

        if (needleVisible) {
            canvas.save();
            canvas.rotate((float) currentAngle, centerX, centerY);

            needlePaint.setColor(needleShadowColor);
            canvas.drawPath(needlePath, needlePaint);
            needlePaint.setStyle(Paint.Style.FILL);
            // bandIndex must be 0 to 4 to index colors; updateSignal maps a record level of -1 to
            // 0.
            needlePaint.setColor(colors[bandIndex]);
            needlePaint.setAlpha(200);
            canvas.drawPath(needlePath, needlePaint);
            needlePaint.setStyle(Paint.Style.STROKE);
            needlePaint.setAlpha(255);

            // Draw hub.
            canvas.drawCircle(centerX, centerY, hubRadius, this.centerPaint);
            canvas.restore();
        }
    }

    /**
     * Stores the R flag and the D indicator mode for drawLabels. It is ignored while disabled or
     * when the indicators are off, and it does not invalidate, so the change shows on the next
     * draw.
     */
    public void setBlink(boolean signalFlag, int modeLabel) {
        if (!enabled) return;
        if (showSignal) {
            this.signalFlag = signalFlag;
            this.blinkMode = modeLabel;
        }
    }

    /**
     * Repaints the offscreen buffer with the static gauge parts when forced, or when the buffer
     * canvas's clip bounds have changed. It only paints the bitmap; the view shows it on its next
     * draw.
     */
    public void invalidateDisplay(boolean forceRedraw) {
        int width = getWidth(), height = getHeight();

        if (width == 0 || height == 0)
            return;

        if (null != this.bufferCanvas) {
            // Canvas.getClipBounds returns a new Rect, so equals compares it by value with the
            // stored one.
            Rect clipBounds = this.bufferCanvas.getClipBounds();

            if (!clipBounds.equals(this.clipBounds)) {
                this.clipBounds = clipBounds;
                forceRedraw = true;
            }
        }

        if (forceRedraw) {
            // A missing or recycled bitmap is recreated at the current size before painting.
            if (this.bitmap == null || this.bitmap.isRecycled()) {
                if (width > 0 && height > 0) {
                    createBuffer(width, height);
                } else {
                    return;
                }
            }

            if (null != this.bufferCanvas)
                // Clear the offscreen bitmap.
                this.bufferCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            // Build a canvas backed by the offscreen bitmap.
            this.bufferCanvas = new Canvas(this.bitmap);
            // Scaled the same way as in drawGauge, so the frame lines up with the dynamic parts
            // drawn over it.
            this.bufferCanvas.scale(width, width);
            // Draw the gauge frame.
            drawFrame(this.bufferCanvas);

            // The title is drawn here unless it is drawn on every frame.
            if (!hideLabels)
                drawTitle(this.bufferCanvas, this.title);

            // The unit label, such as "RSRP, dBm", has its baseline at 0.42, below the LCD value
            // at 0.35.
            drawScaledText(bufferCanvas, this.label, centerX, centerY + this.unitY, this.labelPaint);
        }

    }
 
    /**
     * bitmapMode 1 gives ARGB_8888 and any other value RGB_565; invalidateDisplay paints the
     * contents.
     */
    public void createBuffer(int width, int height) {
        if (bitmapMode == 1) {
            this.bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        } else {
            this.bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        }

    }
	    
    /**
     * Takes the latest reading and sets the labels, side values, level index and network type;
     * with both sources null it resets to an empty state. A network type appearing or changing, a
     * drop to level 0, or the raw value crossing minValue raises forceUpdate. A raised forceUpdate
     * reassigns the label texts and tick step and repaints the buffer.
     */
    public void updateSignal(CellRecord record, String networkType, ConnectivityUtils dataConnectivity, boolean forceUpdate) {
        if (!this.enabled)
            return;

        // secondaryValue gets -1 or -1000, whichever is the dash value of the current left-value
        // format.
        if (record == null && dataConnectivity == null) {
            this.labels = null;
            this.primaryValue = 0;
            if (useShortValue) this.secondaryValue = -1;
            else this.secondaryValue = -1000;
            this.band = -1;

            // A network type appearing or changing needs new tick colors, so the buffer is
            // repainted.
            if (this.networkType == null && networkType != null) {
                forceUpdate = true;
            }
            if (networkType != null && !networkType.equals(this.networkType)) {
                forceUpdate = true;
            }
            this.networkType = networkType;
            this.bandIndex = 0;

            updateTickStep(forceUpdate, minValue);
            invalidateDisplay(forceUpdate);
            return;

        }

        /////////////////////////////////////////////////////////////////////////////////////////
        // Process Cell Data
        /////////////////////////////////////////////////////////////////////////////////////////
        if (record != null) {
            showSecondary = true;
            if (this.networkType == null && networkType != null) {
                forceUpdate = true;
            } else {
                // A drop to level 0 from another level changes the tick and needle colors, so it
                // forces a repaint.
                if (record.level == 0 && record.level != bandIndex && networkType != null) {
                    forceUpdate = true;
                }
            }

            // On a type change the digits jump to the last raw value, or to one below the record's
            // dBm when rawValue is -1000, instead of counting from the old reading.
            if (networkType != null && !networkType.equals(this.networkType)) {
                if (rawValue != -1000)
                    value = rawValue;
                else
                    value = record.dbm - 1;
                forceUpdate = true;
            }
            this.networkType = networkType;
            // Level -1 is stored as 0, the grey entry of colors.
            this.bandIndex = (record.level == -1 ? 0 : record.level);
            // Example: with minValue -140, a rawValue of -141 after -90 clears inRange and forces
            // a repaint with grey ticks.
            if (rawValue >= minValue && !inRange) {
                inRange = true;
                forceUpdate = true;
            } else if (rawValue < minValue && inRange) {
                inRange = false;
                forceUpdate = true;
            }
            scale = .77f;

            if (this.networkType != null) {
                this.primaryValue = 0;
                this.band = record.band;

                int networkValue;
                // Maps the type name to a branch number; unknown names give -1 and reach the
                // default branch.
                switch (this.networkType) {
                case "GSM":
                    networkValue = 3;
                    break;
                case "LTE":
                    networkValue = 0;
                    break;
                case "CDMA":
                    networkValue = 4;
                    break;
                case "UMTS":
                    networkValue = 2;
                    break;
                case "LTECDMA":
                    networkValue = 1;
                    break;
                default:
                    networkValue = -1;
                    break;
                }
                switch (networkValue) {
                case 0:
                case 1:

                    // The band number is shown only on API 24 and later, and not once connectivity
                    // mode has set hideLabels.
                    if (isApi24 && !hideLabels) hasBand = true;
                    else hasBand = false;

                    if (this.networkType.equals("LTE")) {
                        labels = DeviceUtils.lteLabels(record, this.displayMode, gaugeId);
                    } else {
                        labels = DeviceUtils.cellLabels(record, gaugeId);
                    }

                    // Label texts are only reassigned on a forced update.
                    if (forceUpdate) {
                        this.label = "RSRP, dBm";
                        secondaryLabel = "RSRQ, dB";
                    }
                    this.primaryValue = record.rsrq;

                    if (gaugeId == 0) {
                        // For gauge 0, a known RSSNR replaces ASU as the left value and switches
                        // it to tenths: an unscaled 12 is stored as 120 and drawn as "12.0".
                        if (record != null && record.rssnr != -1000 && record.rssnr != AppConstants.UNKNOWN) {
                            useShortValue = false;
                            secondaryValue = record.rssnr;
                            if (!record.rssnrScaled)
                                secondaryValue *= 10;
                            unitLabel = "RSSNR, dB";
                        } else {
                            useShortValue = true;
                            secondaryValue = record.asu;
                            unitLabel = "ASU";
                        }
                    } else {
                        useShortValue = true;
                        secondaryValue = record.asu;
                        unitLabel = "ASU";
                    }

                    break;
                case 2:

                    if (isApi24 && !hideLabels) hasBand = true;
                    else hasBand = false;

                    labels = DeviceUtils.umtsLabels(record, this.displayMode, gaugeId);

                    if (forceUpdate) {
                        // UMTS shows RSCP only when RSSI was not reported and the dial is in the
                        // -121 range mode; otherwise it shows RSSI.
                        if (!record.rssiReported && isLteMode) {
                            this.label = "RSCP, dBm";
                        } else {
                            this.label = "RSSI, dBm";
                        }
                        useShortValue = true;
                        unitLabel = "ASU";
                        // With secondaryLabel null and primaryValue left at 0, drawValues draws
                        // nothing on the right.
                        secondaryLabel = null;
                    }
                    secondaryValue = record.asu;

                    break;
                case 3:

                    if (isApi24 && !hideLabels) hasBand = true;
                    else hasBand = false;

                    labels = DeviceUtils.gsmLabels(record);

                    if (forceUpdate) {
                        this.label = "RSSI, dBm";
                        useShortValue = true;
                        unitLabel = "ASU";
                        secondaryLabel = "RXLEV";
                    }
                    secondaryValue = record.asu;
                    // GSM shows RXLEV on the right, taken from CellRecord.toRxLev on the record's
                    // RSSI.
                    this.primaryValue = CellRecord.toRxLev(record.rssi);
                    break;

                case 4:
                    hasBand = false;
                    labels = DeviceUtils.cellLabels(record, gaugeId);

                    if (forceUpdate) {
                        this.label = "RSSI, dBm";
                        useShortValue = true;
                        unitLabel = "ASU";
                        secondaryLabel = "Ec/Io, dB";
                    }
                    secondaryValue = record.asu;
                    // Ec/Io arrives in tenths and is divided by 10 and rounded: -75 gives
                    // Math.round(-7.5f) = -7. -1000 is kept as the missing marker.
                    int ecio = Math.round(record.ecio == -1000 ? -1000 : record.ecio * 1.0f / 10);
                    this.primaryValue = (ecio == -1000 ? -1000 : ecio);
                    break;
                default:
                    // An unknown type clears the info rows and band and shows dashes.
                    hasBand = false;
                    this.labels = null;
                    if (useShortValue) {
                        this.secondaryValue = -1;
                        unitLabel = "ASU";
                    } else
                        this.secondaryValue = -1000;
                    break;
                }
            } else {
                // Without a network type only the generic unit and dashes are shown.
                hasBand = false;
                this.labels = null;
                this.label = "dBm";
                this.primaryValue = 0;
                if (useShortValue) {
                    this.secondaryValue = -1;
                    unitLabel = "ASU";
                } else
                    this.secondaryValue = -1000;
            }
            
            // The info-row paint follows scale, which was set again above.
            if (null != selectedTextPaint) {
                selectedTextPaint.setTextSize(unitSize * scale * zoom);
                selectedTextPaint.setTextScaleX(0.95f);
            }
            
            updateTickStep(forceUpdate, minValue);
            invalidateDisplay(forceUpdate);
            
            /////////////////////////////////////////////////////////////////////////////////////////
            // Process Connectivity Data
            /////////////////////////////////////////////////////////////////////////////////////////

        } else if (dataConnectivity != null) {
            // The first connectivity update switches to connectivity mode. hideLabels stays true,
            // which moves the title to per-frame drawing, uses the connectivity table for tick
            // colors and keeps the band hidden on later cell updates.
            if (!hideLabels) {
                hideLabels = true;
                forceUpdate = true;
            }
            // The first connectivity update after construction has no unit label yet, so the texts
            // are set.
            if (label == null) forceUpdate = true;
            if (forceUpdate) {
                this.label = "RSSI, dBm";
                unitLabel = "Channel";
            }
            this.title = dataConnectivity.displayName;

            if (this.networkType == null && networkType != null) {
                forceUpdate = true;
            } else {
                if (dataConnectivity.level == 0 && dataConnectivity.level != bandIndex && networkType != null) {
                    forceUpdate = true;
                }
            }
            if (networkType != null && !networkType.equals(this.networkType)) {
                // Without a prior raw value the digits start one below
                // ConnectivityUtils.defaultValue.
                if (rawValue != -1000)
                    value = rawValue;
                else
                    value = ConnectivityUtils.defaultValue - 1;
                forceUpdate = true;
            }
            this.networkType = networkType;
            this.bandIndex = dataConnectivity.level;
            if (rawValue >= minValue && !inRange) {
                inRange = true;
                forceUpdate = true;
            } else if (rawValue < minValue && inRange) {
                inRange = false;
                forceUpdate = true;
            }

            // The channel number is shown as the left value.
            this.secondaryValue = dataConnectivity.channel;

            // While disconnected, the right value and its background are hidden and its value is
            // the missing marker.
            if (dataConnectivity.connected) {
                showSecondary = true;
                this.secondaryLabel = "Link, Mbps";
                this.primaryValue = dataConnectivity.linkSpeed;
            } else {
                showSecondary = false;
                this.secondaryLabel = "";
                this.primaryValue = -1000;
            }

            // Without a network type the info rows are cleared and the right value shows a dash.
            if (this.networkType != null) {
                this.labels = DeviceUtils.connectivityLabels(dataConnectivity);
            } else {
                this.labels = null;
                this.primaryValue = 0;
            }

            invalidateDisplay(forceUpdate);
        }

    }
	
    /**
     * Draws a value row and the band indicator inside the central display.
     * 
     * @param canvas Drawing surface
     * @param x Horizontal offset of the values from the center
     * @param y Vertical offset of the row from the center
     * @param text1 Label of the right value
     * @param text2 Label of the left value
     */
	private void drawValues(Canvas canvas, float x, float y, String text1, String text2) {
        // x is the horizontal distance of the two values from the center (right value at +x, left
        // at -x), and y is the row's offset from centerY. drawContent passes row1Y or row2Y as x
        // and rowXOffset as y, and the background 8s are only drawn when showLabels is set.
        if (showLabels) {
            valuePaint.setColor(lcdBackTextColor);
                
            // Draw the background segments of the right value.
            if (text1 != null && showSecondary)
                drawScaledText(canvas, String.format(Locale.US, "%03d", 888), centerX + x, centerY + y, valuePaint);

            if (text2 != null) {
             // Background segments of the left value.
                if (useShortValue)
                    drawScaledText(canvas, String.format(Locale.US, "%02d", 88), centerX - x, centerY + y, valuePaint);
                else
                    drawScaledText(canvas, String.format(Locale.US, "%5.1f", 888.8f), centerX - x, centerY + y, valuePaint);
            }
                
            // Display band information for eligible network types.
            if (hasBand) {
                drawScaledText(canvas, String.format(Locale.US, "%2d", 88), indexX, indexY, valuePaint);
            }
        }

        // Value color follows hasSignal, like the LCD digits.
        if (hasSignal) valuePaint.setColor(lcdTextColor);
        else valuePaint.setColor(0xff888888);
        if (showSecondary) {
            // 0 and -1000 mean missing; the dash is drawn only when the right value has a label.
            if (primaryValue == 0 || primaryValue == -1000) {
                if (text1 != null)
                    drawScaledText(canvas, "  -", centerX + x, centerY + y, valuePaint);
            } else
                drawScaledText(canvas, String.format(Locale.US, "%3d", primaryValue), centerX + x, centerY + y, valuePaint);
        }
        
        // Draw the left value.
        if (useShortValue) {
            if (secondaryValue == -1 || secondaryValue == -1000) {
                if (text2 != null)
                    drawScaledText(canvas, " -", centerX - x, centerY + y, valuePaint);
            } else
                drawScaledText(canvas, String.format(Locale.US, "%2d", secondaryValue), centerX - x, centerY + y, valuePaint);

        } else {
            if (secondaryValue == -1000) {
                if (text2 != null) {
                    // networkMode 1 uses a three-space dash and other modes four, to line up with
                    // the %5.1f column.
                    if (networkMode == 1) {
                        drawScaledText(canvas, "   -", centerX - x, centerY + y, valuePaint);
                    } else {
                        drawScaledText(canvas, "    -", centerX - x, centerY + y, valuePaint);
                    }
                }
            } else
                drawScaledText(canvas, String.format(Locale.US, "%5.1f", secondaryValue * 0.1f), centerX - x, centerY + y, valuePaint);

        }
        
        if (hasBand) {
            // A band of -1 means unknown and shows a dash. Either way the text sits over the same
            // "88" background at (0.91, 0.10), with the caption 0.04 lower.
            if (this.band > -1) {
                drawScaledText(canvas, String.format(Locale.US, "%2d", this.band), indexX, indexY, valuePaint);
                // Render the band caption.
                drawScaledText(canvas, bandLabel, indexX, indexY + 0.04f, labelPaint);
            } else {
                drawScaledText(canvas, " -", indexX, indexY, valuePaint);
                drawScaledText(canvas, "Band", indexX, indexY + 0.04f, labelPaint);
            }
        }
        
        // labelPaint is shared with the title, unit label and band caption, so its size is
        // switched to 0.03 for the row labels and set back to 0.04 afterwards.
        labelPaint.setTextSize(sizeSmall);
        
        // Draw the right label (e.g., RSRQ).
        drawScaledText(canvas, text1, centerX + x, centerY + y + 0.032f, labelPaint);
        // Draw the left label (e.g., ASU).
        drawScaledText(canvas, text2, centerX - x, centerY + y + 0.032f, labelPaint);

        labelPaint.setTextSize(smallTextSize);
    }

    /**
     * Chooses the spacing of major ticks and tick numbers, and only on forced updates: 5 for
     * scales starting at -113 or -105, 10 otherwise. With -113, the major ticks fall at -110, -105
     * and so on.
     */
    private void updateTickStep(boolean forceUpdate, int minValue2) {
        if (forceUpdate) {
            if (this.networkType != null) {
                if (minValue2 == -113 || minValue2 == -105)
                    tickStep = 5;
                else
                    tickStep = 10;
            } else
                tickStep = 10;
        }
    }

    /**
     * Applies the enabled state to the hub and LCD paints: needleColor and lcdTextColor when
     * enabled, red and grey when not. It does not repaint.
     */
    public void refreshColors() {
        if (enabled) {
            this.centerPaint.setColor(this.needleColor);
            this.lcdPaint.setColor(this.lcdTextColor);
        } else {
            Context context = getContext();
            this.centerPaint.setColor(ContextCompat.getColor(context, R.color.color_red));
            this.lcdPaint.setColor(this.inactiveColor);
        }
    }

    /**
     * Loads XML attributes supplied via layout editor.
     * 
     * @param context Android context
     * @param attrs valid attribute set or null
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        // Defaults come first, so attributes missing from the layout keep the resource colors and
        // the ARGB_8888 buffer mode.
        titleColor = ContextCompat.getColor(context, R.color.title_color_default);
        tickLargeNumColor = ContextCompat.getColor(context, R.color.tick_large_num_color_default);
        lcdTextColor = ContextCompat.getColor(context, R.color.lcd_text_color_default);
        lcdBackTextColor = ContextCompat.getColor(context, R.color.lcd_back_text_color_default);
        needleColor = ContextCompat.getColor(context, R.color.deikths_riza_color_default);
        bitmapMode = 1;
        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.MyGauge);
        // types is only used for its length, the number of attributes present.
        int[] types = new int[arr.getIndexCount()];
        
        for (int i = 0; i < types.length; i++) {
            int index = arr.getIndex(i);
            // The cases are positions in the R.styleable.MyGauge array, so they must follow its
            // order.
            switch (index) {
            case 0:
                title = arr.getString(index);
                break;
            case 1:
                displayMode = arr.getInt(index, 0);
                break;
            case 2:
                lcdBackTextColor = arr.getColor(index, ContextCompat.getColor(context, R.color.lcd_back_text_color_default));
                break;
            case 3:
                bitmapMode = arr.getInteger(index, 1);
                break;
            case 4:
                lcdTextColor = arr.getColor(index, ContextCompat.getColor(context, R.color.lcd_text_color_default));
                break;
            case 5:
                needleColor = arr.getColor(index, ContextCompat.getColor(context, R.color.deikths_riza_color_default));
                break;
            case 6:
                showSignal = arr.getBoolean(index, false);
                break;
            case 7:
                zoom = arr.getFloat(index, 1.0f);
                break;
            case 8:
                tickLargeNumColor = arr.getColor(index, ContextCompat.getColor(context, R.color.tick_large_num_color_default));
                break;
            case 9:
                titleColor = arr.getColor(index, ContextCompat.getColor(context, R.color.title_color_default));
                break;
            default:
                break;
            }
        }

        arr.recycle();
    }

    private void setLcdTextColor(int lcdTextColor) {
        this.lcdTextColor = lcdTextColor;
    }

    private void setTickLargeNumColor(int tickLargeNumColor) {
        this.tickLargeNumColor = tickLargeNumColor;
    }

    int getAvailableHeight(int height) {
        return height - getPaddingTop() - getPaddingBottom();
    }

    /**
     * 
     * Sets LCD colors
     */
    public void setLcdConfig(int titleColor, int tickLargeNumColor, int lcdTextColor, int needleColor) {
        // Changes the title, tick number, LCD and hub colors. Only refreshColors runs here, so the
        // buffer keeps its old tick number color until the next forced invalidateDisplay.
        this.titleColor = titleColor;
        selectedTextPaint = CellInfoUtils.createPaint(this.titleColor, Typeface.MONOSPACE, unitSize * scale * zoom, textScale, Paint.Align.LEFT);
        setTickLargeNumColor(tickLargeNumColor);
        setLcdTextColor(lcdTextColor);
        this.needleColor = needleColor;
        refreshColors();
    }

    /**
     *
     * 
     * Value to display
     */
    public void setValue(int value) {
        if (!this.enabled)
            return;

        // rawValue keeps the requested value even when the needle is parked; the tick color checks
        // compare it with minValue.
        this.rawValue = value;
        this.hasSignal = true;
        textColor = inactiveColor;
        // The angle comes from CellInfoUtils.linearScale with the value, minValue, startAngle and
        // angleStep, and is clamped below.
        double angle = CellInfoUtils.linearScale(value, minValue, startAngle, angleStep);

        // Values below the scale park the needle just before its start.
        if (angle < startAngle) {
            // The needle goes to animMin, -92, two degrees before startAngle; clearing hasSignal
            // makes the digits and values grey.
            this.hasSignal = false;
            angle = animMin;
            textColor = 0xff888888;
        } else if (angle > endAngle) {
            // Values past the end are held two degrees beyond it, at 92.
            angle = animMax;
        }

        // Only the target is set here; onDraw moves currentAngle toward it frame by frame.
        this.targetAngle = angle;
        this.needleVisible = true;
        this.invalidate();
    }

    /**
     * Sets the value range of the dial.
     * 
     * @param minValue First (lower) dial value
     * @param maxValue Last (upper) dial value
     * @return true if the range was changed
     */
    public boolean setScaleRange(int minValue, int maxValue) {
        boolean isChange;
        // -1000 or an unchanged start leaves the range alone. Example: setScaleRange(-113, -51)
        // gives 63 ticks of 180 / 63 ≈ 2.857 degrees. Nothing is repainted here; the return value
        // tells the caller whether the buffer needs a forced redraw.
        if (minValue != this.minValue && minValue != -1000) {
            this.minValue = minValue;
            this.maxValue = maxValue;

            // Update the dial geometry for the selected range.
            tickCount = this.maxValue - this.minValue + 1;
            angleStep = sweepAngle / tickCount;
            isChange = true;
        } else {
            isChange = false;
        }
        // isLteMode is recomputed on every call, including when the range is unchanged.
        isLteMode = minValue == -121 || this.minValue == -121;        
        return isChange;
    }

    /**
     * Draws the info label rows and the R/D indicators.
     * 
     * @param canvas Canvas handle
     */
    private void drawLabels(Canvas canvas) {
        // Spacing between the two label rows
        float sp = .05f;

        // Upper rows sit zoom * sp above the lower ones: at zoom 1 the baselines are 0.59 and
        // 0.64.
        if (zoom > 1) {
            sp = .04f;
        }
        
        // labels must have at least four entries: entries 0 and 1 are left-aligned at x 0.03, and
        // entries 2 and 3 are right-aligned at x 0.97.
        if (this.labels != null) {
            selectedTextPaint.setTextAlign(Paint.Align.LEFT);

            drawScaledText(canvas, this.labels[0], .03f, centerY + rowY - zoom * sp, selectedTextPaint);
            drawScaledText(canvas, this.labels[1], .03f, centerY + rowY, selectedTextPaint);
            selectedTextPaint.setTextAlign(Paint.Align.RIGHT);

            drawScaledText(canvas, this.labels[2], .97f, centerY + rowY - sp * zoom, selectedTextPaint);
            drawScaledText(canvas, this.labels[3], .97f, centerY + rowY, selectedTextPaint);

        }

        // Conditionally show the R and D/F indicators.
        if (this.showSignal) {
        	
            // R is red while signalFlag is set and dark grey otherwise.
            if (signalFlag) {
                signalPaint.setColor(Color.RED);
                drawScaledText(canvas, "R", smallX, smallY, signalPaint);
            } else {
                signalPaint.setColor(Color.DKGRAY);
                drawScaledText(canvas, "R", smallX, smallY, signalPaint);
            }
            int pc = Color.DKGRAY;
            // Modes 1, 2 and 3 color D orange, green and red; 0 and any other value leave it dark
            // grey.
            switch (this.blinkMode) {
                case 0: pc = Color.DKGRAY;
                break;
                case 1: pc = Color.argb(255, 255, 106, 0);break;
                case 2: pc = Color.argb(255, 76, 255, 0); break;
                case 3: pc = Color.RED; break;
            }
            
            // Mode -1001 shows a red F in place of D.
            if (this.blinkMode == -1001) {
                signalPaint.setColor(Color.RED);
                drawScaledText(canvas, "F", smallX - .05f, smallY, signalPaint);
            }else{
                signalPaint.setColor(pc);
                drawScaledText(canvas, "D", smallX - .05f, smallY, signalPaint);
            }
            
        }
    }
    
    /**
     * Resets all paints and the needle path and drops the typeface. It then sets released, so
     * onAttachedToWindow rebuilds them through setup.
     */
    public void release() {
        if (this.bitmapPaint != null)
            this.bitmapPaint.reset();
        if (this.needlePaint != null)
            this.needlePaint.reset();
        if (this.centerPaint != null)
            this.centerPaint.reset();
        if (this.labelPaint != null)
            this.labelPaint.reset();
        if (this.lcdPaint != null)
            this.lcdPaint.reset();
        if (this.valuePaint != null)
            this.valuePaint.reset();
        if (this.signalPaint != null)
            this.signalPaint.reset();
        if (this.tickLabelPaint != null)
            this.tickLabelPaint.reset();
        if (this.tickPaint != null)
            this.tickPaint.reset();
        if (this.unitPaint != null)
            this.unitPaint.reset();
        if (this.selectedTextPaint != null)
            this.selectedTextPaint.reset();
        if (this.needlePath != null)
            this.needlePath.reset();
        if (this.typeface != null)
            this.typeface = null;
        released = true;
        destroyDrawingCache();
    }

}
