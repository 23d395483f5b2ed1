/*
 * Draws a half-circle signal gauge. The static dBm scale is drawn once into an offscreen bitmap,
 * and the needle, the large reading and the LCD-style side values are painted over it on each
 * frame. Callers choose a range with setScale or setRange, send readings through setValues, and
 * send cell or Wi-Fi details through update or setCell. Those methods fill the shared label, value
 * and colour fields and call redraw when the scale must be rebuilt. onDraw copies the bitmap,
 * draws the dynamic layer and, while the needle is away from its target angle, steps it and
 * invalidates again. Both canvases are scaled by the view width, so all geometry is in fractions
 * of the width.
 */
package com.melrotia.cellinfolite.view;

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
import android.util.Log;
import android.view.View;

import androidx.core.content.ContextCompat;

import java.util.Locale;

import com.melrotia.cellinfolite.CellRecord;
import com.melrotia.cellinfolite.R;

import app.cellinfo.AppConstants;
import app.cellinfo.CellInfoUtils;
import app.cellinfo.CellSignalInfo;
import app.cellinfo.WifiNetworkInfo;
import app.location.model.SignalMonitor;

// SIGNAL GAUGE CLASS
public class MyGauge extends View {

    /**
     * When false, setValues, setIndicator, setCell and update return at once, so the gauge keeps
     * its last picture; refreshColors also gives the centre disc its disabled colour.
     */
    boolean enabled = true;
    /**
     * True while a Wi-Fi network is shown: the band box is hidden, the SSID label is drawn per
     * frame instead of into the cached scale, and minor ticks are coloured by
     * WifiNetworkInfo.signalQuality.
     */
    boolean useSecondary = false;
    /**
     * Number shown in the band box; values below 0 draw a dash instead.
     */
    int channel = -1;
    String bandLabel = "Band";
    boolean showBand = false;
    boolean isApi24;
    boolean isApi26;
    /**
     * Header strings read by drawIndicators at indices 0 to 3, two lines per side; null hides the
     * header, and any array set here needs at least four entries.
     */
    String[] labels = null;
    /**
     * Unit caption under the big reading, drawn into the cached scale by redraw; in Wi-Fi mode a
     * null caption forces a full rebuild.
     */
    String valueLabel = null;
    boolean hasDual = false;
    /**
     * Selects how signal is printed: true as a two-digit integer where -1 or -1000 means no value,
     * false as tenths through %5.1f where only -1000 means no value.
     */
    boolean asuScale = true;
    float scaleFactor = 1.0f; // text zoom factor
    /**
     * Set to 1 on every update call and passed to the LTE and UMTS header helpers.
     */
    int networkMode = 0;
    public boolean ready = false;
    float baseScale = 0.77f;
    /**
     * Shared source of the digital typeface, the level colour tables and the label colours used
     * for ticks and needle.
     */
    SignalMonitor settings = SignalMonitor.getInstance();
    /**
     * Number printed in the big readout. While the needle moves it is recomputed from the current
     * angle, so the digits count along with the needle instead of jumping to rawValue.
     */
    int currentValue = -141;
    /**
     * Last reading given to setValues. -1000 counts as no reading when a new network type seeds
     * currentValue, and a value below minValue turns ticks and tick numbers to activeColor.
     */
    int rawValue = -141; // from data
    /**
     * signal is printed at centerX minus the label offset under rightLabel, and secondaryValue at
     * centerX plus the offset under leftLabel; 0, -1000 and Integer.MAX_VALUE hide secondaryValue.
     */
    int signal = 0, secondaryValue = -49; // from data
    /**
     * Whether rawValue was within range at the last update; a change in either direction forces a
     * scale rebuild, because the tick colours depend on it.
     */
    boolean isAboveThreshold = false;
    /**
     * True for the -121 range (scale type 1 in setScale); minor ticks then take their colours from
     * the RSCP level table.
     */
    boolean isSpecial = false;
    /**
     * Default range -140 to -44 dBm, the same as setScale type 2.
     */
    int minValue = -140;
    int maxValue = -44;
    /**
     * One tick per dBm with both ends included: -140 to -44 gives 97 ticks.
     */
    int tickCount;
    float sweepAngle = 180.0f;
    /**
     * sweepAngle divided by tickCount, about 1.856 degrees for 97 ticks, so the last tick sits
     * near 88.1 degrees and not exactly at endAngle.
     */
    double degreesPerTick;
    /**
     * Values divisible by this get a long tick and a number; updateTickStep sets 5 for the ranges
     * starting at -113 and -105, and 10 otherwise.
     */
    int tickStep = 10;
    /**
     * Used by redraw and drawContent while getWidth and getHeight still report 0.
     */
    int fallbackWidth = 0;
    int fallbackHeight = 0;
    /**
     * Passed with the tick index and minValue to sumOfThree to build each tick number.
     */
    int zeroOffset = 0;
    /**
     * Needle angles are degrees from straight up, because the needle path points towards smaller
     * y: -90 points left and 90 points right.
     */
    int startAngle = -90;
    int endAngle = 90;
    // angles used when the value is out of range, two degrees past the ends of the scale
    int clampStart = -90 - 2;
    /**
     * Below the scale the needle rests at clampStart (-92), above it at clampEnd (92).
     */
    int clampEnd = 90 + 2;
    // whether the needle is drawn
    private boolean animating = false;
    // the angle of the current gauge
    private double angle = 0, targetAngle = 0;
    /**
     * Pivot of the dial in width units. With the 1.5 aspect ratio the view is about 0.667 units
     * tall, so centerY 0.5 lies below mid-height.
     */
    float centerX = .5f;
    float marginX = 0.05f;
    /**
     * Tick geometry in width units: every tick ends tickLength outside arcRect.top, at 0.02. Short
     * ticks start at arcRect.top (0.05), and long ticks start tickLengthOffset further in, at
     * 0.056.
     */
    float tickStroke = 0.004f;
    float tickLength = 0.03f;
    float tickLengthOffset = 0.006f;
    float tickTextSize = 0.05f;
    float unitOffsetY = 0.065f;
    float centerY = .5f;
    /**
     * activeColor is reset to inactiveLowColor by setValues and set to a fixed grey below the
     * scale; ticks and tick numbers use it when no network type is set or rawValue is below
     * minValue.
     */
    int inactiveLowColor = 0xFF888888;
    int activeColor = 0xFF888888;
    int titleBackColor = 0xFFA5A5A5;
    int needleStrokeColor = 0xFF888888;
    int needleFillColor = 0xFFC0C0C0;
    /**
     * drawText scales the canvas down by this factor and multiplies the text size by it, so a size
     * of 0.05 is drawn as 5 on a 1/100 canvas.
     */
    float canvasScale = 100.0f;
    /**
     * False after a reading below the scale; the big number and the LCD values are then drawn
     * grey.
     */
    boolean valueVisible = false;
    /**
     * Whether the secondary value and its LCD backdrop are drawn; Wi-Fi hides them while
     * disconnected.
     */
    boolean showUpper = true;
    boolean showLcdBack = true;
    /**
     * Copied from settings.typefaceStyle: 0 uses the larger LTE text scales, 0 and 1 show the 888
     * LCD backdrop, and 1 prints a shorter dash for a missing dB value.
     */
    int dataType = 0;
    float needleStroke = 0.004f;
    float centerRadius = 0.03f;
    float needleHalfWidth = 0.015f;
    float needleInset = 0.002f;
    /**
     * Runs from the pivot to just inside the circle: 0.5 - 0.05 - 0.002 gives 0.448.
     */
    float needleLength = 0.5f - 0.05f - 0.002f;
    float valueOffsetY = -0.15f;
    /**
     * The unit caption sits 0.07 below the big reading.
     */
    float bandOffsetY = -0.15f + 0.07f;
    float headerOffsetY = 0.14f;
    float bandLabelY = 0.2f;
    float valueScale = 0.08f;
    float lteValueScale = 0.095f;
    float unitTextSize = 0.03f;
    float leftLabelOffset = -0.05f;
    float rightLabelDefault = 0.24f;
    float offsetX = 0.0f, offsetY = 0.0f;
    float indicatorX = 0.1f, indicatorY = 0.1f;
    float bandX = 0.91f, bandY = 0.1f;
    float tickFontSize = 0.043f;
    float labelScale = 0.16f;
    float lteLabelScale = 0.19f;
    float smallTextSize = 0.04f;
    float indicatorTextSize = 0.06f;
    float headerTextScale = 0.055f;
    float tickSpan = 0.82f;
    float titleSpan = 0.9f;
    float textScale = 1.0f;
    /**
     * Width-to-height ratio that onMeasure keeps.
     */
    double aspectRatio = 1.5;
    /**
     * 1 selects the solid needle; any other value selects the translucent wedge.
     */
    public int needleStyle = 1;
    int needleAlpha = 50;
    /**
     * Left null, so the bitmap is drawn with default paint settings.
     */
    Paint bitmapPaint = null;
    /**
     * Holds the static scale; created by onSizeChanged, or by redraw when missing or recycled.
     */
    Bitmap offscreenBitmap = null;

    // Rectangle for drawing the circle of arc
    private RectF arcRect;
    private Paint unitPaint;
    private Paint indicatorPaint;
    /**
     * Signal level from the cell or Wi-Fi data, used as an index into settings.getLabelColors() to
     * colour the needle.
     */
    int currentBand;
    private Paint titlePaint;
    String networkType;
    private Paint headerPaint;
    private Paint lcdPaint;
    private Paint valuePaint;
    float valueTextScale;
    Typeface typeface;
    // labels on either side
    String leftLabel;
    String rightLabel;
    float labelOffsetY;
    /**
     * Canvas over offscreenBitmap; redraw compares its clip bounds with clipBounds to spot a
     * changed bitmap.
     */
    Canvas bufferCanvas;
    Rect clipBounds;
    float leftLabelX;
    float rightLabelX;
    /**
     * Derived from the view id in initId. 0 selects the RSSNR or SINR readout and allows the
     * dual-value layout; other values use ASU.
     */
    int mode;
    int largeTickColor;
    int titleColor;
    float labelTextSize;
    int lcdTextColor;
    public String label;
    int lcdBackColor;
    boolean showIndicator;
    /**
     * 1 gives an ARGB_8888 bitmap, any other value RGB_565.
     */
    int colorDepth;
    int accentColor;
    boolean rActive;
    /**
     * Only saved and restored with the instance state.
     */
    boolean flag;
    /**
     * Colour code for the D indicator: 1, 2 and 3 pick colours, and -1001 shows a red F instead.
     */
    int indicatorMode;
    private Paint needlePaint;
    /**
     * bandColors goes to CellSignalInfo.dbmToLevel for cell ticks, and bandColorsAlt goes to
     * WifiNetworkInfo.signalQuality for Wi-Fi ticks.
     */
    public int[] bandColors;
    private Path needlePath;
    public int[] bandColorsAlt;
    private Paint centerPaint;
    private Paint tickPaint;
    private Paint tickTextPaint;

    // CONSTRUCTOR
    public MyGauge(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        int sdk = Build.VERSION.SDK_INT;
        isApi24 = sdk >= 24;
        isApi26 = sdk >= 26;
        // Tick geometry for the default range; setRange recomputes both values whenever the
        // minimum changes.
        tickCount = maxValue - minValue + 1;
        degreesPerTick = sweepAngle / tickCount;

        // Attributes are read first because initPaints uses the colours and scaleFactor set here.
        // initId reads the id that the View constructor took from attrs.
        readAttributes(context, attrs);
        initId(context);
        initPaints(context);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The paints and the needle path are rebuilt here, because onDetachedFromWindow resets them.
        initPaints(getContext());
        // Runs after initPaints because it changes centerPaint and valuePaint in place.
        refreshColors();
        // Rebuilds the cached scale; it returns early while the view has neither a size nor a
        // fallback size.
        redraw(true);
        // Re-applying currentValue restarts the needle towards it; nothing happens if the gauge is
        // disabled.
        setValues(currentValue);
    }

    /*
     * Release all the view's references to all its data
     */
    public void releaseResources() {
        // Paints are reset, not dropped, so later calls still find non-null objects;
        // onAttachedToWindow builds new ones before the next use.
        if (bitmapPaint != null)
            bitmapPaint.reset();
        if (needlePaint != null)
            needlePaint.reset();
        if (centerPaint != null)
            centerPaint.reset();
        if (unitPaint != null)
            unitPaint.reset();
        if (valuePaint != null)
            valuePaint.reset();
        if (lcdPaint != null)
            lcdPaint.reset();
        if (indicatorPaint != null)
            indicatorPaint.reset();
        if (tickTextPaint != null)
            tickTextPaint.reset();
        if (tickPaint != null)
            tickPaint.reset();
        if (titlePaint != null)
            titlePaint.reset();
        if (headerPaint != null)
            headerPaint.reset();
        if (needlePath != null)
            needlePath.reset();
        if (typeface != null)
            typeface = null;
        // Also drops the View drawing cache; offscreenBitmap itself is kept.
        destroyDrawingCache();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        releaseResources();
    }

    /**
     * Define the fallback size used when this view doesn't have a valid size.
     *
     * @param w Fallback width in pixels.
     * @param h Fallback height in pixels.
     */
    public void setFallbackSize(final int w, final int h) {
        fallbackWidth = w;
        fallbackHeight = h;
    }

    // Initialize
    private void initPaints(final Context context) {

        canvasScale = 100f; // values used for offscreen bitmap

        // Typeface, text scales and level tables come from the shared settings outside the layout
        // editor; in the editor the field defaults stay.
        if (null != context) {
            if (!this.isInEditMode()) {
                typeface = settings.getDigitalTypeface(context);
                dataType = settings.typefaceStyle;
                showLcdBack = (dataType == 0 || dataType == 1);
                labelTextSize = dataType == 0 ? lteLabelScale : labelScale;
                valueTextScale = dataType == 0 ? lteValueScale : valueScale;
                bandColors = settings.sampleIds;
                bandColorsAlt = settings.levels;
            }
        }
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // internal digital LCD Paint
        valuePaint = CellInfoUtils.createPaint(lcdTextColor, typeface, labelTextSize,
                textScale, Paint.Align.CENTER);
        // DRAW NEEDLE PATH
        needlePaint = new Paint();
        needlePaint.setAntiAlias(true);
        needlePaint.setColor(needleStrokeColor);
        needlePaint.setStyle(Paint.Style.STROKE);
        needlePaint.setStrokeWidth(needleStroke);
        // Builds needlePath and centerPaint, and sets headerOffsetY for the chosen style;
        // centerPaint takes accentColor, which readAttributes has already set.
        setupNeedle(needleStyle);

        // DRAW SCALE
        // tickPaint uses sans serif for scale numbers
        tickPaint = CellInfoUtils.createPaint(activeColor, Typeface.SANS_SERIF,
                tickFontSize, tickSpan, Paint.Align.CENTER);
        // Stroke width in width units, since the scale canvas is scaled by the view width.
        tickPaint.setStrokeWidth(tickStroke);
        // The copy keeps the typeface and alignment but takes largeTickColor and tickTextSize
        // (0.05) instead of tickFontSize.
        tickTextPaint = new Paint(tickPaint);
        tickTextPaint.setColor(largeTickColor);
        tickTextPaint.setTextSize(tickTextSize);

        // set a rectangle of the circle that will be drawn
        arcRect = new RectF();
        // Circle inset by marginX on every side, from 0.05 to 0.95; its top edge at y 0.05 is
        // where ticks start.
        arcRect.set(marginX, marginX, 1 - marginX, 1 - marginX);

        // Builds titlePaint at the header size times baseScale times scaleFactor, for example
        // 0.055 * 0.77 * 1 ≈ 0.042.
        setTitleColor(baseScale * scaleFactor);
        headerPaint = CellInfoUtils.createPaint(titleColor, Typeface.MONOSPACE,
                headerTextScale * baseScale * scaleFactor, titleSpan, Paint.Align.LEFT);

        // lcdPaint sizes the side values from valueTextScale times scaleFactor, while valuePaint
        // above sizes the big number from labelTextSize (0.19 or 0.16).
        lcdPaint = CellInfoUtils.createPaint(lcdTextColor, typeface,
                valueTextScale * scaleFactor, titleSpan, Paint.Align.CENTER);

        unitPaint = CellInfoUtils.createPaint(titleBackColor, Typeface.MONOSPACE,
                smallTextSize, textScale, Paint.Align.CENTER);

        indicatorPaint = CellInfoUtils.createPaint(Color.RED, Typeface.SANS_SERIF,
                indicatorTextSize, textScale, Paint.Align.CENTER);

        //If edit mode enabled, draw values here:
        if (isInEditMode()) {
            // Layout preview: no LCD backdrop, the non-LTE text scales, and sample values so the
            // editor shows a filled gauge.
            showLcdBack = false;
            labelTextSize = labelScale;
            valueTextScale = valueScale;

            networkType = "LTE";
            currentValue = -80;
            signal = 10;
            secondaryValue = -20;
            valueLabel = "RSSI, dBm";
        }
    }

    // update dimension scale
    public void setSelectedTextSizeZoom(final float scale) {
        // Only the header, title and LCD paints depend on scaleFactor, so only they are rebuilt;
        // redraw(true) then rebuilds the cached scale.
        scaleFactor = scale;
        setTitleColor(baseScale * scaleFactor);
        headerPaint = CellInfoUtils.createPaint(titleColor, Typeface.MONOSPACE,
                headerTextScale * baseScale * scaleFactor,
                titleSpan, Paint.Align.LEFT);
        lcdPaint = CellInfoUtils.createPaint(lcdTextColor, typeface,
                valueTextScale * scaleFactor, titleSpan, Paint.Align.CENTER);
        redraw(true);
    }

    void setTitleColor(final float scale) {

        titlePaint = CellInfoUtils.createPaint(titleColor, Typeface.MONOSPACE,
                headerTextScale * scale, titleSpan, Paint.Align.CENTER);
    }

    public void createBitmap(final int w, final int h) {
        // The default colorDepth of 1 keeps an alpha channel; RGB_565 has none.
        if (colorDepth == 1)
            offscreenBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        else
            offscreenBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
    }

    /*
     * Redraws the static scale into the offscreen bitmap
     */
    public void redraw(final boolean force) {

        // Before layout the view reports 0 by 0, and the size from setFallbackSize is used; with
        // neither, there is nothing to draw.
        int w = getWidth();
        int h = getHeight();
        if (this.getWidth() == 0 && this.getHeight() == 0) {
            w = fallbackWidth;
            h = fallbackHeight;
        }
        if (w == 0 || h == 0) return;

        // Even without force, a change in the buffer canvas clip bounds rebuilds the scale.
        boolean doRedraw = force;

        if (null != bufferCanvas) {
            Rect clipBounds = bufferCanvas.getClipBounds();
            // Rect.equals compares coordinates; on the first call the stored bounds are null,
            // which also counts as a change.
            if (!clipBounds.equals(this.clipBounds)) {
                this.clipBounds = clipBounds;
                doRedraw = true;
            }
        }

        if (doRedraw) {
            // A missing or recycled bitmap is recreated at the current size; an existing bitmap is
            // reused as it is.
            if (null == offscreenBitmap || offscreenBitmap.isRecycled()) {
                if (w > 0 && h > 0) {
                    createBitmap(w, h);
                } else {
                    return;
                }
            }
            // clear previous bitmap contents
            if (null != bufferCanvas)
                bufferCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            // A new Canvas starts with an identity matrix, so scaling by w on each rebuild does
            // not compound.
            bufferCanvas = new Canvas(offscreenBitmap);
            bufferCanvas.scale(w, w); // the width is the drawing unit
            // Only static parts go here: ticks, tick numbers, the title outside Wi-Fi mode and the
            // unit caption. They stay on the bitmap until the next rebuild.
            drawScale(bufferCanvas);
            // In Wi-Fi mode label holds the SSID, which can change without a rebuild, so
            // drawValues draws it on each frame instead.
            if (!useSecondary)
                drawBandLabel(bufferCanvas, label);
            drawText(bufferCanvas, valueLabel, centerX, centerY + this.bandOffsetY, unitPaint);
        }
    }

    // Measure
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int newWidth = getMeasuredWidth();
        int checkedWidth = subtractHorizontalPadding(newWidth);
        int newHeight = getMeasuredHeight();
        // Example with aspectRatio 1.5, no padding and 300 by 300 measured: widthThatKeepsRatio is
        // 450 and heightThatKeepsRatio is 200. 300 is not above 450, so the height shrinks and the
        // result is 300 by 200.
        int widthThatKeepsRatio = (int) (Math.round(subtractVerticalPadding(newHeight) * aspectRatio));
        int heightThatKeepsRatio = (int) (Math.round(checkedWidth / aspectRatio));
        // Whichever side is too long for the ratio is shrunk, the other keeps its measured size,
        // and padding is added back.
        if (checkedWidth > widthThatKeepsRatio) {
            // Not enough vertical space
            newWidth = widthThatKeepsRatio
                    + this.getPaddingLeft()
                    + this.getPaddingRight();
        } else {
            // Not enough horizontal space
            newHeight = heightThatKeepsRatio
                    + this.getPaddingTop()
                    + this.getPaddingBottom();
        }

        setMeasuredDimension(newWidth, newHeight);
    }

    int subtractVerticalPadding(final int height) {
        return height - getPaddingTop() - getPaddingBottom();
    }

    int subtractHorizontalPadding(final int width) {
        return width - getPaddingLeft() - getPaddingRight();
    }

    // PROVIDE ANGLE
    public void setValues(final int signalDbm) {

        // A disabled gauge ignores readings entirely, including rawValue.
        if (!enabled)
            return;

        this.rawValue = signalDbm;

        valueVisible = true;
        // Restores the normal inactive colour on each reading; a reading below the scale replaces
        // it with a fixed grey.
        activeColor = inactiveLowColor;

        // linearScale gets the reading, the bottom of the range, the start angle and the degrees
        // per tick; its result is the needle angle for this reading.
        double newAngle = CellInfoUtils.linearScale(signalDbm, minValue,
                startAngle, degreesPerTick);

        // Below the scale the needle rests 2 degrees past the left end and the value turns grey.
        // Above the scale it rests at 92 degrees, and the value stays visible.
        if (newAngle < startAngle) {
            valueVisible = false;
            newAngle = clampStart;
            activeColor = 0xFF888888;
        } else if (newAngle > endAngle) {
            newAngle = clampEnd;
        }
        // Only the target is set here; the needle moves to it over later frames through
        // animateStep.
        this.targetAngle = newAngle;

        // Turns needle drawing on; before the first reading no needle is drawn.
        this.animating = true;

        invalidate();
    }

    public void setupNeedle(final int needleStyle) {
        if (needleStyle == 1) {
            // offset value text
            headerOffsetY = 0.14f;
            needlePath = createNeedlePath();
            centerPaint = createCenterPaint();
        } else {
            headerOffsetY = 0.16f;
            needlePath = createAltNeedlePath();
            centerPaint = createAltNeedlePaint();
        }
    }

    /*
     * Disable gauge
     */
    public void disable() {
        enabled = false;
        refreshColors();
    }

    public void enable() {
        enabled = true;
        refreshColors();
    }

    /*
     * Toggle disable/enable
     */
    public void toggleEnabled() {
        // Readings that arrive while disabled are dropped, not queued.
        enabled = !enabled;
        refreshColors();
    }

    public void refreshColors() {
        // Needs initPaints to have run, because it changes centerPaint and valuePaint in place.
        if (enabled) {
            centerPaint.setColor(accentColor);
            valuePaint.setColor(lcdTextColor);
        } else {
            // Disabled: the pivot disc turns to the red colour resource and the big number to the
            // inactive grey.
            centerPaint.setColor(ContextCompat.getColor(getContext(), R.color.color_red));
            valuePaint.setColor(inactiveLowColor);
        }
    }

    public void setIndicator(final boolean rActive, final int indicatorAsu) {
        if (!enabled)
            return;

        // Values are kept only when the indicator attribute is set; otherwise drawIndicators never
        // reads them.
        if (showIndicator) {
            this.rActive = rActive;
            this.indicatorMode = indicatorAsu;
        }
    }

    /**
     * The main activity's range by the reading's kind (CellRecord.scaleType): 0 RSSI (-105 for
     * the CDMA cell types 3 and 4, else -113, to -51), 1 RSCP, 2 RSRP, WifiNetworkInfo.SCALE_TYPE
     * a Wi-Fi RSSI; the same ranges as CellSignalInfo's minDbm and maxDbm.
     */
    public boolean setScale(final int scaleType, final int cellType) {
        switch (scaleType) {
            case 1:
                return setRange(-121, -25);
            case 2:
                return setRange(-140, -44);
            case WifiNetworkInfo.SCALE_TYPE:
                // Wi-Fi runs from WifiNetworkInfo.minRssi up to 0 dBm.
                return setRange(WifiNetworkInfo.minRssi, 0);
            default:
                // Cell type 3 or 4 gives -105 to -51, 55 ticks of about 3.27 degrees; otherwise
                // -113 to -51, 63 ticks of about 2.86 degrees.
                return setRange(cellType == 3 || cellType == 4 ? -105 : -113, -51);
        }
    }

    public boolean setRange(final int min, final int max) {
        boolean newRange = false;
        // -1000 as the minimum leaves the range alone. A range is applied only when its minimum
        // differs from the current one, and the result is true only then.
        if (min != minValue && min != -1000) {
            newRange = true;
            minValue = min;
            maxValue = max;
            tickCount = max - min + 1;
            degreesPerTick = sweepAngle / tickCount;
        }
        // Checked on every call, even when the range is kept.
        isSpecial = (min == -121 || minValue == -121);
        return newRange;
    }

    private void updateTickStep(final boolean newRange, final int minDbm) {
        // Runs only on a range change. The ranges starting at -113 and -105 get a number every 5
        // dBm, so -113 to -51 shows -110, -105 and so on up to -55.
        if (newRange) {
            if (null != networkType) {
                if (minDbm == -113 || minDbm == -105)
                    tickStep = 5;
                else
                    tickStep = 10;
            } else {
                tickStep = 10;
            }
        }
    }

    /**
     * The main activity's gauge entry, one of its CellRecord rows with the technology as type.
     * Without a cell this is update's blank or Wi-Fi gauge. A cell shows its level, band, reading
     * kind, ASU and, where it has one, RSRQ; the per-technology text lines are read from a
     * CellSignalInfo, so a record draws none.
     */
    public void setCell(final CellRecord cell, final String type,
            final WifiNetworkInfo wifi, boolean newRange) {
        if (null == cell) {
            update(null, type, wifi, newRange);
            return;
        }
        if (!enabled)
            return;
        // Cell data leaves Wi-Fi mode, so the band box and the cell tick colours return.
        useSecondary = false;
        showUpper = true;
        // as in update: a new type starts the readout from the last raw reading
        if (type != null && !type.equals(networkType)) {
            // Example: a switch from LTE to GSM with rawValue -85 starts the readout at -85; with
            // no reading (-1000) it starts one below the scale.
            currentValue = rawValue != -1000 ? rawValue : minValue - 1;
            newRange = true;
        }
        networkType = type;
        // -1 (no level) becomes 0, so drawNeedle can use the value as a colour index.
        currentBand = cell.signalLevel == -1 ? 0 : cell.signalLevel;
        channel = cell.band;
        showBand = false;
        labels = null;
        // Captions change only on a range change, so an unchanged type keeps the captions from the
        // last rebuild.
        if (newRange) {
            valueLabel = cell.signalType + ", dBm";
            // -1000 marks a missing RSRQ: no left caption, and secondaryValue 0, which drawLabels
            // shows as blank.
            leftLabel = cell.rsrq != -1000 ? "RSRQ, dB" : null;
            rightLabel = "ASU";
        }
        asuScale = true;
        signal = cell.asu;
        secondaryValue = cell.rsrq != -1000 ? cell.rsrq : 0;
        // The tick step is chosen for minValue, so setScale or setRange must run before this call
        // for the new range to count.
        updateTickStep(newRange, minValue);
        redraw(newRange);
    }

    public void update(final CellSignalInfo ci, final String type,
            final WifiNetworkInfo wifi, boolean newRange) {

        if (null != ci)
            Log.d("MyGauge", "updateVU, " + ci.operatorName + ", " + ci.signalDbm);

        // Disabled gauges change no state, so the first update after enabling still compares
        // against the old networkType.
        if (!enabled)
            return;

        networkMode = 1;

        // if ci and wifi null, set blank gauge
        if (null == ci && null == wifi) {
            labels = null;
            secondaryValue = 0;
            if (asuScale)
                signal = -1;
            else
                signal = -1000;
            channel = -1;
            if (networkType == null && type != null)
                newRange = true;
            if (type != null && !type.equals(networkType))
                newRange = true;
            networkType = type;
            currentBand = 0;
            // clear gauge without animation
            updateTickStep(newRange, minValue);
            redraw(newRange);
            return;
        }

        if (null != ci) {

            useSecondary = false;
            showUpper = true;
            // Reasons for a full rebuild, checked in turn: the first type, a drop to level 0 from
            // another level, a type change, and rawValue crossing minValue.
            if (networkType == null && type != null)
                newRange = true;
            if (ci.level != this.currentBand &&
                    ci.level == 0 &&
                    type != null)
                newRange = true;

            // With no reading the readout starts one below the cell's own minimum, for example
            // minDbm -140 gives -141.
            if (type != null && !type.equals(networkType)) {
                if (rawValue != -1000)
                    currentValue = rawValue;
                else
                    currentValue = ci.minDbm - 1;
                newRange = true;
            }
            networkType = type;
            if (ci.level == -1)
                currentBand = 0;
            else
                currentBand = ci.level;

            // get last notification status
            if (rawValue >= minValue && !isAboveThreshold) {
                // rawValue is the last value passed to setValues, so a setValues call just before
                // update lets this crossing be seen now; the rebuild recolours the ticks.
                isAboveThreshold = true;
                newRange = true;
            } else if (rawValue < minValue && isAboveThreshold) {
                isAboveThreshold = false;
                newRange = true;
            }

            // baseScale is reset here and used for the header text size below.
            baseScale = 0.77f;

            if (null != type) {
                // Cleared first, so types without a second value show a blank or a dash.
                secondaryValue = 0;
                channel = ci.band;
                bandLabel = ci.bandLabel;
                switch (type) {
                    case "LTE":
                    case "LTECDMA":
                        // The band box needs API 24 and is hidden in Wi-Fi mode.
                        showBand = isApi24 && !useSecondary;
                        // networkType now equals type; LTECDMA uses the base-station header
                        // instead of the LTE one.
                        if (networkType.equals("LTE"))
                            labels = CellInfoUtils.describeLteCell(ci, networkMode, mode);
                        else
                            labels = CellInfoUtils.describeBaseStation(ci, mode);
                        if (newRange) {
                            valueLabel = "RSRP, dBm";
                            leftLabel = "RSRQ, dB";
                        }

                        secondaryValue = ci.rsrq;

                        if (mode == 0) {
                            // In mode 0 a valid RSSNR replaces ASU on the right; -1000 and
                            // AppConstants.INVALID_VALUE both mean no RSSNR. Example: rssnr 12
                            // with snrValid false becomes 120 and prints as 12.0.
                            if (ci.rssnr != -1000 && ci.rssnr != AppConstants.INVALID_VALUE) {
                                asuScale = false;
                                signal = ci.rssnr;
                                // displayed in tenths of a dB
                                if (!ci.snrValid)
                                    signal *= 10;
                                rightLabel = "RSSNR, dB";
                            } else {
                                asuScale = true;
                                signal = ci.asu;
                                rightLabel = "ASU";
                            }
                        } else {
                            asuScale = true;
                            signal = ci.asu;
                            rightLabel = "ASU";
                        }

                        break;
                    case "5G(SA)":
                        showBand = isApi24 && !useSecondary;
                        labels = CellInfoUtils.describeNrCell(ci, mode);
                        if (newRange) {
                            valueLabel = "RSRP, dBm";
                            leftLabel = "RSRQ, dB";
                        }

                        secondaryValue = ci.nrSsRsrq;

                        if (mode == 0) {
                            if (ci.nrSsSinr != -1000 && ci.nrSsSinr != AppConstants.INVALID_VALUE) {
                                asuScale = false;
                                // SINR is always multiplied by 10, so 7 dB becomes 70 and prints
                                // as 7.0.
                                signal = ci.nrSsSinr * 10;
                                rightLabel = "SINR, dB";
                            } else {
                                asuScale = true;
                                signal = ci.asu;
                                rightLabel = "ASU";
                            }
                        } else {
                            asuScale = true;
                            signal = ci.asu;
                            rightLabel = "ASU";
                        }

                        break;
                    case "CDMA":
                        showBand = false;
                        labels = CellInfoUtils.describeBaseStation(ci, mode);
                        if (newRange) {
                            valueLabel = "RSSI, dBm";
                            asuScale = true;
                            rightLabel = "ASU";
                            leftLabel = "Ec/Io, dB";
                        }
                        signal = ci.asu;
                        // Ec/Io is divided by 10 and rounded: -95 gives -9.5, which Math.round
                        // takes to -9.
                        if (ci.cdmaEcio == -1000)
                            secondaryValue = -1000;
                        else
                            secondaryValue = Math.round(ci.cdmaEcio * 1.0f / 10.0f);
                        break;
                    case "GSM":
                        showBand = isApi24 && !useSecondary;
                        labels = CellInfoUtils.describeGsmCell(ci);
                        if (newRange) {
                            valueLabel = "RSSI, dBm";
                            asuScale = true;
                            rightLabel = "ASU";
                            leftLabel = "RXLEV";
                        }
                        signal = ci.asu;

                        // dbmToQuality derives the value under the RXLEV caption from the dBm
                        // reading.
                        secondaryValue = CellSignalInfo.dbmToQuality(ci.signalDbm);
                        break;
                    case "UMTS":
                        showBand = isApi24 && !useSecondary;
                        labels = CellInfoUtils.describeUmtsCell(ci, networkMode, mode);
                        if (newRange) {
                            // An unregistered cell on the -121 range is captioned RSCP; otherwise
                            // RSSI.
                            if (!ci.registered && isSpecial)
                                valueLabel = "RSCP, dBm";
                            else
                                valueLabel = "RSSI, dBm";
                            asuScale = true;
                            rightLabel = "ASU";
                            // No left caption, and secondaryValue stays 0, so the left value is
                            // blank.
                            leftLabel = null;
                        }
                        signal = ci.asu;
                        break;
                    // Unknown type: no band box, no header, and a dash for the right value.
                    default:
                        showBand = false;
                        labels = null;
                        if (asuScale) {
                            signal = -1;
                            rightLabel = "ASU";
                        } else
                            signal = -1000;
                        break;
                }
            } else {
                // No type: the caption becomes plain dBm, and the side values are blank or a dash.
                showBand = false;
                labels = null;
                valueLabel = "dBm";
                secondaryValue = 0;
                if (asuScale) {
                    signal = -1;
                    rightLabel = "ASU";
                } else
                    signal = -1000;
            }

            // adjust header font height
            if (null != headerPaint) {
                // Header size is recomputed from baseScale and scaleFactor on each cell update,
                // and its horizontal text scale is set to 0.95.
                headerPaint.setTextSize(headerTextScale * baseScale * scaleFactor);
                headerPaint.setTextScaleX(0.95f);
            }

            // Chooses the tick step for the current range, then rebuilds the cached scale only
            // when newRange is set.
            updateTickStep(newRange, minValue);
            redraw(newRange);
        } else if (null != wifi) {

            // Entering Wi-Fi mode forces a rebuild, so the SSID leaves the cached scale and the
            // ticks take Wi-Fi colours.
            if (!useSecondary) {
                useSecondary = true;
                newRange = true;
            }

            // A null caption means nothing was drawn for Wi-Fi yet, so the captions are set now.
            if (this.valueLabel == null) {
                newRange = true;
            }
            if (newRange) {
                valueLabel = "RSSI, dBm";
                rightLabel = "Channel";
            }

            // just display ssid on speedometer gauge
            this.label = wifi.ssid;

            if (networkType == null && type != null)
                newRange = true;
            if (wifi.level != this.currentBand &&
                    wifi.level == 0 &&
                    type != null)
                newRange = true;

            if (type != null && !type.equals(networkType)) {
                if (rawValue != -1000)
                    currentValue = rawValue;
                else
                    currentValue = WifiNetworkInfo.minRssi - 1;
                newRange = true;
            }
            networkType = type;
            // Wi-Fi levels are stored as given; there is no -1 mapping here.
            currentBand = wifi.level;

            // get last notification status
            if (rawValue >= minValue && !isAboveThreshold) {
                isAboveThreshold = true;
                newRange = true;
            } else if (rawValue < minValue && isAboveThreshold) {
                isAboveThreshold = false;
                newRange = true;
            }

            // The right-hand readout shows the channel number under the Channel caption.
            this.signal = wifi.channel;
            // Connected networks show the link speed on the left; otherwise the upper row is
            // hidden and the value marked absent.
            if (wifi.connected) {
                showUpper = true;
                leftLabel = "Link, Mbps";
                secondaryValue = wifi.linkSpeed;
            } else {
                showUpper = false;
                leftLabel = "";
                secondaryValue = -1000;
            }
            // Header lines come from the network frequency; without a type they and the left value
            // are cleared.
            if (null != type) {
                labels = CellInfoUtils.describeWifiFrequency(wifi);
            } else {
                labels = null;
                secondaryValue = 0;
            }

            redraw(newRange);
        }
    }

    private Paint createCenterPaint() {
        // Opaque fill in accentColor for the pivot disc of the solid needle.
        final Paint valuePaint = new Paint();
        valuePaint.setAntiAlias(true);
        valuePaint.setStyle(Paint.Style.FILL);
        valuePaint.setColor(accentColor);
        return valuePaint;
    }

    /**
     * Same disc colour at an alpha of needleAlpha (50 of 255) for the wedge style.
     */
    private Paint createAltNeedlePaint() {
        final Paint valuePaint = new Paint();
        valuePaint.setAntiAlias(true);
        valuePaint.setStyle(Paint.Style.FILL);
        valuePaint.setColor(accentColor);
        valuePaint.setAlpha(needleAlpha);
        return valuePaint;
    }

    private Path createAltNeedlePath() {
        // Base 0.05 above the pivot with half-width 0.015, and tip a further needleLength plus
        // 0.05 up: with centerY 0.5 the base is at 0.45 and the tip at about -0.048.
        final Path path = new Path();
        path.moveTo(centerX - needleHalfWidth, centerY - 0.05f);
        path.lineTo(centerX, (centerY - 0.05f) - needleLength - 0.05f);
        path.lineTo(centerX, (centerY - 0.05f) - needleLength - 0.05f);
        path.lineTo(centerX + needleHalfWidth, centerY - 0.05f);
        path.lineTo(centerX - needleHalfWidth, centerY - 0.05f);
        return path;
    }

    private Path createNeedlePath() {
        // Triangle with a base 0.03 wide on the pivot and its tip 0.448 above it; drawNeedle both
        // strokes and fills it.
        final Path path = new Path();
        path.moveTo(centerX - needleHalfWidth, centerY);
        path.lineTo(centerX, centerY - needleLength);
        path.lineTo(centerX, centerY - needleLength);
        path.lineTo(centerX + needleHalfWidth, centerY);
        return path;
    }

    // Read custom attributes of the View object passed in through XML
    private void readAttributes(final Context context, final AttributeSet attrs) {
        // Colour resources are loaded first, so any attribute absent from the XML keeps them.
        titleColor = ContextCompat.getColor(context, R.color.title_color_default);
        largeTickColor = ContextCompat.getColor(context, R.color.tick_large_num_color_default);
        lcdTextColor = ContextCompat.getColor(context, R.color.lcd_text_color_default);
        lcdBackColor = ContextCompat.getColor(context, R.color.lcd_back_text_color_default);
        accentColor = ContextCompat.getColor(context, R.color.deikths_riza_color_default); // color of circle for needle movement

        // Default colour depth; 1 selects ARGB_8888 in createBitmap.
        colorDepth = 1;

        final TypedArray attributes = context.obtainStyledAttributes(attrs,
                R.styleable.MyGauge);

        final int attrCount = attributes.getIndexCount();
        // Visits only the attributes actually set. The case numbers are positions in the MyGauge
        // styleable array, so they must follow that array's declared order.
        for (int i = 0; i < attrCount; i++) {
            final int attribute = attributes.getIndex(i);
            switch (attribute)
            {
                case 0:
                    label = attributes.getString(attribute);
                    break;
                case 1:
                    networkMode = attributes.getInt(attribute, 0);
                    break;
                case 2:
                    lcdBackColor = attributes.getColor(attribute,
                        ContextCompat.getColor(context, R.color.lcd_back_text_color_default));
                    break;
                case 3:
                    colorDepth = attributes.getInteger(attribute, 1);
                    break;
                case 4:
                    lcdTextColor = attributes.getColor(attribute,
                        ContextCompat.getColor(context, R.color.lcd_text_color_default));
                    break;
                case 5:
                    accentColor = attributes.getColor(attribute,
                        ContextCompat.getColor(context, R.color.deikths_riza_color_default));
                    break;
                case 6:
                    showIndicator = attributes.getBoolean(attribute, false);
                    break;
                case 7:
                    scaleFactor = attributes.getFloat(attribute, 1.f);
                    break;
                case 8:
                    largeTickColor = attributes.getColor(attribute,
                        ContextCompat.getColor(context, R.color.color_blue));
                    break;
                case 9:
                    titleColor = attributes.getColor(attribute,
                        ContextCompat.getColor(context, R.color.title_color_default));
                    break;
                default:
                    break;
            }
        }
        // Returns the TypedArray for reuse; it must not be read after this.
        attributes.recycle();
    }

    @Override
    protected void onRestoreInstanceState(final Parcelable state) {

        // Expects the Bundle built by onSaveInstanceState; the keys here must match those written
        // there.
        final Bundle bundle = (Bundle) state;
        final Parcelable superState = bundle.getParcelable("superState");
        super.onRestoreInstanceState(superState);

        this.enabled = bundle.getBoolean("a0");
        this.animating = bundle.getBoolean("a");
        this.targetAngle = bundle.getDouble("b");
        this.currentValue = bundle.getInt("b2");
        this.secondaryValue = bundle.getInt("b2r");
        this.signal = bundle.getInt("b2l");
        this.currentBand = bundle.getInt("b3");
        this.networkType = bundle.getString("b4");
        // Both angle and targetAngle come back, so a needle caught mid-move continues from where
        // it was.
        this.angle = bundle.getDouble("c");
        this.flag = bundle.getBoolean("f");
        // change instances used matching theme
        this.refreshColors();
    }

    @Override
    protected Parcelable onSaveInstanceState()
    {
        final Parcelable superState = super.onSaveInstanceState();
        final Bundle state = new Bundle();
        // The View's own state is nested under superState, so onRestoreInstanceState can pass it
        // back to super.
        state.putParcelable("superState", superState);
        // save information instances to restore from rotation/ destroy
        state.putBoolean("a0", this.enabled);
        state.putBoolean("a", this.animating);
        state.putDouble("b", this.targetAngle);
        state.putInt("b2", this.currentValue);
        state.putInt("b2r", this.secondaryValue);
        state.putInt("b2l", this.signal);
        state.putInt("b3", this.currentBand);
        state.putString("b4", this.networkType);
        state.putDouble("c", this.angle);
        state.putBoolean("f", this.flag);

        return state;
    }

    /**
     * When a size of the view changes
     *
     * @param w The current width of this view.
     * @param h The current height of this view.
     * @param oldW The old width of this view.
     * @param oldH The old height of this view.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {

        // A fresh bitmap at the new size replaces the old one before the forced rebuild; with a
        // zero size the old one stays and redraw uses the fallback size.
        if (w > 0 && h > 0) {
            createBitmap(w, h);
        }
        redraw(true);
    }

    /*
     * Draws the cached scale and the dynamic content; without animation the needle jumps to its target
     */
    public void draw(final Canvas mainCanvas, boolean animate) {

        // toScaledInt turns the angle back into a dBm value with the same start angle, degrees per
        // tick and minimum that setValues used.
        if (!animate) {
            angle = targetAngle; // and do not animate
            this.currentValue = CellInfoUtils.toScaledInt(angle, startAngle, degreesPerTick, minValue);
        }
        // Builds the scale on demand when no bitmap exists yet.
        if (null == offscreenBitmap)
            redraw(true);
        // The cached scale is drawn first, then the values and needle over it; offsetX and offsetY
        // shift only the bitmap.
        mainCanvas.drawBitmap(offscreenBitmap, offsetX, offsetY, bitmapPaint);
        drawContent(mainCanvas);
        // Animation continues while more than 0.9 degrees remain; animateStep invalidates, so
        // onDraw calls back here each frame until the needle settles.
        if (CellInfoUtils.abs(targetAngle - angle) > 0.9)
            animateStep();
    }

    @Override
    protected void onDraw(Canvas mainCanvas) {
        draw(mainCanvas, true);
    }

    private void drawTickLabels(final Canvas canvas) {
        canvas.save();

        final float oldSize = tickTextPaint.getTextSize(); // store value from xml
        // In the 1/100 text space: 0.05 * 100 = 5.
        float offsetY = arcRect.top * canvasScale;

        final Matrix matrix = new Matrix();

        tickTextPaint.setTextSize(oldSize * canvasScale); // restore and set drawing scale
        // scale text to avoid blocky pixels
        canvas.scale(1.0f / canvasScale, 1.0f / canvasScale);
        final float[] points = new float[2];
        // coordinates are kept at 1000x for rounding precision
        Point point = new Point(Math.round(centerX * canvasScale * 1000), Math.round((offsetY + unitOffsetY * canvasScale) * 1000));
        // point, built above, lies straight above the pivot: x = 0.5*100*1000 = 50000 and y = (5 +
        // 0.065*100)*1000 = 11500.
        Point finalPoint = new Point(0, 0); // get location and angle

        int p = 0;
        // Numbers sit only on long ticks; uses the same divisibility test as drawTicks, so numbers
        // line up with long ticks.
        for (int i = 0; i < tickCount; i++) {

            if ((minValue + i) % tickStep != 0)
                continue;

            float angle = (float) (startAngle + i * degreesPerTick);

            // Rotates the start point by the tick's angle around the pivot (50000, 50000), so
            // labels follow the arc while the text itself stays upright.
            matrix.setRotate(angle, centerX * canvasScale * 1000, centerY * canvasScale * 1000);

            p = 0;
            points[p++] = point.x;
            points[p] = point.y;
            matrix.mapPoints(points);
            finalPoint.x = Math.round(points[0]);
            finalPoint.y = Math.round(points[1]);

            // Dividing by 1000 returns to the 1/100 text space of the scaled canvas.
            canvas.drawText(Integer.toString(CellInfoUtils.sumOfThree(i, zeroOffset, minValue)), finalPoint.x / 1000f, finalPoint.y / 1000f, tickTextPaint);

        }
        // Undoes the 1/100 scaling, then restores the text size so the paint stays in width units.
        canvas.restore();
        tickTextPaint.setTextSize(oldSize);
    }

    private void drawLabels(final Canvas canvas, final float offsetX, final float lableOffsetY,
            final String signalLabel, final String rightLabel) {

        // Ghost digits in lcdBackColor are drawn first so the real digits appear over unlit
        // segments. Their widths match the real formats: 3 for the secondary value, 2 or 5 for the
        // right value, and 2 for the band.
        if (showLcdBack) {
            lcdPaint.setColor(lcdBackColor);

            if (null != signalLabel) {
                if (showUpper)
                    drawText(canvas, String.format(Locale.US, "%03d", 888), centerX + offsetX,
                            centerY + lableOffsetY, lcdPaint);
            }
            if (null != rightLabel) {
                if (asuScale)
                    drawText(canvas, String.format(Locale.US, "%02d", 88), centerX - offsetX,
                            centerY + lableOffsetY, lcdPaint);
                else
                    drawText(canvas, String.format(Locale.US, "%5.1f", 888.8f), centerX - offsetX,
                            centerY + lableOffsetY, lcdPaint);
            }

            if (showBand && !useSecondary)
                drawText(canvas, String.format(Locale.US, "%2d", 88), bandX, bandY, lcdPaint);
        }

        // The grey marks a reading below the scale.
        if (valueVisible)
            lcdPaint.setColor(lcdTextColor);
        else
            lcdPaint.setColor(0xFF888888);

        if (showUpper) {
            // 0, -1000 and Integer.MAX_VALUE mean no secondary value; a dash replaces it only when
            // there is a caption.
            if (secondaryValue != 0 && secondaryValue != -1000 && secondaryValue != Integer.MAX_VALUE) {
                drawText(canvas, String.format(Locale.US, "%3d", secondaryValue), centerX + offsetX,
                        centerY + lableOffsetY, lcdPaint);
            } else if (null != signalLabel) {
                drawText(canvas, "  -", centerX + offsetX, centerY + lableOffsetY, lcdPaint);
            }
        }

        // ASU prints as an integer, for example 31; otherwise signal holds tenths, so 125 prints
        // as 12.5.
        if (asuScale) {
            if (signal == -1 || signal == -1000) {
                if (null != rightLabel)
                    drawText(canvas, " -", centerX - offsetX, centerY + lableOffsetY, lcdPaint);
            }
            else
                drawText(canvas, String.format(Locale.US, "%2d", signal), centerX - offsetX,
                        centerY + lableOffsetY, lcdPaint);
        } else {
            // dataType 1 prints the dash with one leading space fewer.
            if (signal == -1000) {
                if (null != rightLabel) {
                    if (dataType == 1)
                        drawText(canvas, "   -", centerX - offsetX, centerY + lableOffsetY, lcdPaint);
                    else
                        drawText(canvas, "    -", centerX - offsetX, centerY + lableOffsetY, lcdPaint);
                }
            }
            else
                drawText(canvas, String.format(Locale.US, "%5.1f", signal * 0.1f), centerX - offsetX,
                        centerY + lableOffsetY, lcdPaint);
        }

        if (showBand && !useSecondary) {
            // Band numbers below 0 show a dash; the Band caption is drawn either way.
            if (channel > -1) {
                drawText(canvas, String.format(Locale.US, "%2d", channel), bandX, bandY, lcdPaint);
                drawText(canvas, "Band", bandX, bandY + 0.04f, unitPaint);
            } else {
                drawText(canvas, " -", bandX, bandY, lcdPaint);
                drawText(canvas, "Band", bandX, bandY + 0.04f, unitPaint);
            }
        }

        // Captions sit 0.032 below their values at unitTextSize. The size is set back afterwards
        // because unitPaint also draws the caption that redraw places on the scale.
        unitPaint.setTextSize(unitTextSize);
        drawText(canvas, signalLabel, centerX + offsetX, centerY + lableOffsetY + 0.032f, unitPaint);
        drawText(canvas, rightLabel, centerX - offsetX, centerY + lableOffsetY + 0.032f, unitPaint);
        unitPaint.setTextSize(smallTextSize);

    }

    private void drawText(Canvas canvas, final String label, final float x,
            final float y, final Paint paint) {

        // A null label draws nothing, and callers rely on this for absent captions.
        if (null == label) return;

        // The canvas scale and text size change by opposite factors, so position and size stay the
        // same in width units. Example: size 0.05 at (0.5, 0.35) is drawn at size 5 at (50, 35).
        // Both are restored, leaving shared paints unchanged.
        canvas.save();
        float oldSize = paint.getTextSize(); // store value from xml
        // scale text to avoid blocky pixels
        canvas.scale(1.0f / canvasScale, 1.0f / canvasScale);
        paint.setTextSize(oldSize * canvasScale);
        canvas.drawText(label, x * canvasScale, y * canvasScale, paint);
        canvas.restore();
        paint.setTextSize(oldSize);
    }

    /**
     * Steps the needle towards its target angle
     */
    private void animateStep() {
        // applyAdaptiveRadius gets the current angle and the remaining difference and returns the
        // next angle; within 1 degree the needle snaps to the target.
        angle = CellInfoUtils.applyAdaptiveRadius(angle, targetAngle - angle);
        if (CellInfoUtils.abs(targetAngle - angle) < 1.0) {
            angle = targetAngle;
        }
        // Recomputed each step, so the digits follow the needle.
        currentValue = CellInfoUtils.toScaledInt(angle, startAngle, degreesPerTick, minValue);

        // schedules the next frame of the needle movement
        invalidate();
    }

    /*
     * Draw scale here
     */
    private void drawScale(final Canvas canvas) {
        canvas.save();
        // Rotates to the start angle so each tick can be drawn straight up from the pivot;
        // drawTicks turns further tick by tick, and restore undoes all of it before the labels
        // compute their own rotations.
        canvas.rotate(startAngle, centerX, centerY);
        final float tickStart = arcRect.top;
        final float largeTickStart = tickStart + tickLengthOffset;
        // tickEnd is smaller than tickStart, so ticks reach outward from the circle towards the
        // edge.
        final float tickEnd = tickStart - tickLength;
        drawTicks(canvas, tickStart, largeTickStart, tickEnd);
        canvas.restore();

        // Tick numbers follow the same rule as the long ticks.
        updateTickTextColor();

        drawTickLabels(canvas);
    }

    private void updateTickTextColor() {
        // Tick numbers get largeTickColor only with a known network type and a reading at or above
        // minValue.
        if (null != networkType && rawValue >= minValue)
            tickTextPaint.setColor(largeTickColor);
        else
            tickTextPaint.setColor(activeColor);
    }

    /**
     * Sets the tick color from the signal level of the given value
     * @param numDbm
     */
    private void updateBandColor(final int numDbm, final boolean isRscp) {
        int bandColor; // table of colors
        int band;
        // Each minor tick is coloured by the signal level of its own dBm value, so the arc shows
        // which values fall in each level; the level is an index into settings.getLabelColors().
        if (null != networkType && rawValue >= minValue) {
                if (useSecondary) {
                    band = WifiNetworkInfo.signalQuality(numDbm, bandColorsAlt);
                } else if (!isRscp) {
                    band = CellSignalInfo.dbmToLevel(numDbm, networkType, bandColors);
                }
                else
                    band = CellSignalInfo.dbmToLevel(numDbm, "RSCP", null);
                // Only reached when a level was computed; otherwise the ticks use activeColor.
                bandColor = settings.getLabelColors()[band];

            tickPaint.setColor(bandColor);
        } else {
            tickPaint.setColor(activeColor);
        }
    }

    private void updateLargeTickColor() {
        if (null != networkType && rawValue >= minValue)
            tickPaint.setColor(largeTickColor);
        else
            tickPaint.setColor(activeColor);
    }

    private void drawTicks(final Canvas canvas, final float tickStart,
            final float largeTickStart, final float tickEnd) {

        // Walks every dBm from minValue, rotating the canvas by one tick after each; the rotation
        // adds up, and drawScale's save and restore reset it.
        for (int i = 0; i < tickCount; i++) {
            // Java's % keeps the sign: -140 % 10 is 0, while -113 % 10 is -3.
            if ((i + minValue) % tickStep == 0) {
                updateLargeTickColor(); // set color to text color
                canvas.drawLine(centerX, largeTickStart, centerX, tickEnd, tickPaint);
            }
            else {
                updateBandColor(i + minValue, isSpecial);
                canvas.drawLine(centerX, tickStart, centerX, tickEnd, tickPaint);
            }
            canvas.rotate((float) degreesPerTick, centerX, centerY);
        }
    }

    /**
     * Draws the dynamic details like the needle and dynamic text.
     *
     * @param canvas
     */
    private void drawContent(final Canvas canvas) {
        // Only the width is used, so both axes scale alike and match the cached bitmap; in a
        // 300-pixel-wide view, 0.5 maps to 150 pixels on both axes.
        float w = this.getWidth();
        if (this.getWidth() == 0)
            w = fallbackWidth;
        canvas.save();
        canvas.scale(w, w); // the width is the drawing unit
        // Values come before the needle, so the needle and its disc are drawn over the text.
        drawValues(canvas);
        drawNeedle(canvas);

        canvas.restore();
    }

    private void drawNeedle(final Canvas canvas) {

        // Nothing is drawn until setValues sets animating.
        if (this.animating) {
            canvas.save();
            canvas.rotate((float) angle, centerX, centerY);
            // The outline is stroked first in needleFillColor, then filled in the level colour at
            // alpha 200. Style and alpha are reset afterwards, so the next frame starts the same
            // way.
            needlePaint.setColor(needleFillColor);
            canvas.drawPath(needlePath, needlePaint);
            needlePaint.setStyle(Paint.Style.FILL);
            // Levels beyond the colour table use entry 4, so the table needs at least five
            // colours.
            if (currentBand < settings.getLabelColors().length) {
                needlePaint.setColor(settings.getLabelColors()[currentBand]);
            } else {
                needlePaint.setColor(settings.getLabelColors()[4]);
            }
            needlePaint.setAlpha(200);
            canvas.drawPath(needlePath, needlePaint);
            needlePaint.setStyle(Paint.Style.STROKE);
            needlePaint.setAlpha(255);
            // The pivot disc is drawn last, over the needle's base.
            canvas.drawCircle(centerX, centerY, centerRadius, centerPaint);
            canvas.restore();
        }
    }

    // Draw the header labels and the R/D indicators
    private void drawIndicators(final Canvas canvas) {
        float lineStep;
        // The base step is multiplied by scaleFactor: at 1.0 the upper line sits 0.05 above, and
        // at 1.5 it sits 0.06 above.
        if (scaleFactor > 1.0f)
            lineStep = 0.04f;
        else
            lineStep = 0.05f;

        if (labels != null) {
            // Two lines are left-aligned at x 0.03 and two right-aligned at 0.97; the alignment is
            // changed on the shared headerPaint.
            headerPaint.setTextAlign(Paint.Align.LEFT);
            drawText(canvas, labels[0], 0.03f, centerY + headerOffsetY - scaleFactor * lineStep, headerPaint);
            drawText(canvas, labels[1], 0.03f, centerY + headerOffsetY, headerPaint);
            headerPaint.setTextAlign(Paint.Align.RIGHT);
            drawText(canvas, labels[2], 0.97f, centerY + headerOffsetY - lineStep * scaleFactor, headerPaint);
            drawText(canvas, labels[3], 0.97f, centerY + headerOffsetY, headerPaint);
        }

        // R is red when rActive is set and dark grey otherwise.
        if (showIndicator) {
            int indicatorColor = 0xFF444444;
            if (rActive) {
                indicatorPaint.setColor(Color.RED);
                drawText(canvas, "R", indicatorX, indicatorY, indicatorPaint);
            } else {
                indicatorPaint.setColor(0xFF444444);
                drawText(canvas, "R", indicatorX, indicatorY, indicatorPaint);
            }
            // indicatorMode 1, 2 and 3 pick three fixed colours for D; any other value leaves it
            // dark grey.
            if (indicatorMode == 1)
                indicatorColor = Color.argb(255, 255, 106, 0);
            else if (indicatorMode == 2)
                indicatorColor = Color.argb(255, 76, 255, 0);
            else if (indicatorMode == 3)
                indicatorColor = Color.RED;

            // -1001 replaces D with a red F at the same spot, 0.05 left of R.
            if (indicatorMode == -1001) {
                indicatorPaint.setColor(Color.RED);
                drawText(canvas, "F", indicatorX - 0.05f, indicatorY, indicatorPaint);
            } else {
                indicatorPaint.setColor(indicatorColor);
                drawText(canvas, "D", indicatorX - 0.05f, indicatorY, indicatorPaint);
            }
        }
    }

    private void initId(final Context context) {
        // Reads the view id; the result selects the header helpers and the dual-value layout.
        mode = CellInfoUtils.getGaugeIndex(getId());
    }

    public void clearLabels() {
        // Hides the header lines from the next frame on.
        labels = null;
    }

    // Draw numerical values and left and right labels on top of dial
    void drawValues(Canvas canvas) {

        // mode 0 with hasDual draws the side values twice, 0.28 and 0.13 from the centre and 0.02
        // up; otherwise once, 0.24 from the centre and 0.05 up.
        if (hasDual && mode == 0) {
            leftLabelX = 0.28f;
            rightLabelX = 0.13f;
            labelOffsetY = -0.02f;
        } else {
            leftLabelX = rightLabelDefault;
            labelOffsetY = leftLabelOffset;
        }

        if (showLcdBack) {
            valuePaint.setColor(lcdBackColor);
            // The backdrop has four digits for values of -100 or lower, such as -113, and three
            // otherwise.
            drawText(canvas, String.valueOf(currentValue <= -100 ? 8888 : 888), centerX, centerY + valueOffsetY, valuePaint);
        }

        if (valueVisible)
            valuePaint.setColor(lcdTextColor);
        else
            valuePaint.setColor(0xFF888888);

        // Shows currentValue, which follows the needle.
        drawText(canvas, String.valueOf(currentValue), centerX, centerY + valueOffsetY, valuePaint);

        // secondary value (e.g. RSRQ or Wifi link speed) and signal value (ASU or dB)
        drawLabels(canvas, leftLabelX, labelOffsetY, leftLabel, rightLabel);
        if (hasDual && mode == 0) {
            drawLabels(canvas, rightLabelX, labelOffsetY, leftLabel, rightLabel);
        }

        // In Wi-Fi mode the SSID is drawn here on each frame, since it is left out of the cached
        // scale.
        if (useSecondary)
            drawBandLabel(canvas, label);
        // Header lines and indicators are drawn last, above the values.
        drawIndicators(canvas);
    }

    private void drawBandLabel(final Canvas canvas, final String label) {

            // Drawn at y 0.2 with unitPaint's current size.
            drawText(canvas, label, centerX, bandLabelY, unitPaint);
    }

    // The main activity's colours: title and large ticks; the LCD and accent colours stay
    public void setColors(final int titleColor, final int largeTickColor) {
        setColors(titleColor, largeTickColor, lcdTextColor, accentColor);
    }

    public void setColors(final int titleColor, final int largeTickColor,
        final int lcdColor, final int accColor) {

        // Rebuilds headerPaint with the new title colour, stores the other colours and reapplies
        // the enabled or disabled colours. The tick colours reach the cached scale only at the
        // next rebuild.
        this.titleColor = titleColor;
        headerPaint = CellInfoUtils.createPaint(titleColor, Typeface.MONOSPACE,
                headerTextScale * baseScale * scaleFactor, titleSpan,
                Paint.Align.LEFT);
        setLargeTickColor(largeTickColor);
        setLCDTextcolor(lcdColor);
        this.accentColor = accColor;
        refreshColors();
    }

    private void setLCDTextcolor(final int color) {

        this.lcdTextColor = color;
    }

    private void setLargeTickColor(final int color) {

        largeTickColor = color;
    }

}
