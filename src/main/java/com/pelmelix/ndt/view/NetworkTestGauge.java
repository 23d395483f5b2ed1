/*
 * Draws a semicircular speed gauge with a logarithmic scale, a needle, a central value readout and
 * two smaller numeric readouts with captions. All drawing works in a unit square scaled to the
 * view width, with the dial centred at (0.5, 0.5), and text goes through drawScaledText to keep
 * font sizes workable. redraw renders the scale, title and subtitle into an offscreen bitmap;
 * onDraw copies that bitmap and then draws the readouts, needle and scale over it on each frame.
 * setValue, setLeftValue and setRightValue only store a field and invalidate, while setTexts,
 * setRange and setSelectedTextSizeZoom also rebuild the bitmap. releaseResources on detach empties
 * the needle path, which onAttachedToWindow takes as the sign to rebuild the paints.
 */
package com.pelmelix.ndt.view;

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
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.melrotia.cellinfolite.R;

import app.location.model.SignalMonitor;
import app.cellinfo.CellInfoUtils;

import java.text.DecimalFormat;
import java.util.Locale;

public class NetworkTestGauge extends View {
    int titleColor;

    private Paint tickPaint;
    private Paint titlePaint;
    private Paint valuePaint;

    private Paint tickLabelPaint;
    int tickLabelColor;
    float tickStrokeWidth = 0.004f;
    float tickTextSize = 0.05f;
    private Paint lcdValuePaint;
    private Paint lcdLabelPaint;

    int lcdTextColor;

    int lcdBackColor;

    int centerColor;
    private Paint unitPaint;

    private Paint centerPaint;
    private Paint needlePaint;
    private Path needlePath;

    String titleText;
    String subtitleText;

    boolean isApi24 = Build.VERSION.SDK_INT >= 24;
    boolean isApi26 = Build.VERSION.SDK_INT >= 26;
    Canvas bitmapCanvas;
    Rect lastClipBounds;
    Paint bitmapPaint = null;
    /**
     * Multiplier for title, value and LCD label text sizes; set from the layout attribute or by
     * setSelectedTextSizeZoom.
     */
    float zoom = 1;
    SignalMonitor themeHelper;
    Typeface typeface;
    float scale = 0.77f;

    Bitmap gaugeBitmap = null;
    DecimalFormat valueFormat = new DecimalFormat("0.0");

    double value = 0;

    int leftValue = 0;

    int rightValue = 0;

    /**
     * Five band colours for ticks and needle from low to high; activeColors refers to this array
     * or to alternateColors itself, not to a copy.
     */
    int[] normalColors = new int[5];

    int[] alternateColors = new int[5];

    int[] activeColors = new int[5];

    int minValue = 0;

    int maxValue = 100;

    /**
     * One tick per unit by default, giving 101 for the range 0 to 100; recomputeTicks changes it
     * when the range changes.
     */
    int tickCount = maxValue - minValue + 1;

    /**
     * drawTicks and drawScaleLabels overwrite this for every tick whose unit is at most 150, so
     * the value recomputeTicks sets does not survive a draw.
     */
    int tickStep = 10;

    int labelOffset = 0;

    float sweepAngle = 180;

    double degreesPerTick = sweepAngle / tickCount;
    int startAngle = -90;
    int endAngle = 90;
    int clipStartAngle = startAngle - 2;
    int clipEndAngle = endAngle + 2;
    /**
     * Dial centre in unit coordinates. With the 1.8 aspect ratio the view height is about 0.56 of
     * its width, so the centre sits near the bottom edge and only the upper half of the dial fits.
     */
    float centerX = 0.5f;
    float centerY = 0.5f;
    /**
     * Margin of the dial; gaugeBounds.top equals it and is the y position from which ticks and
     * labels are laid out.
     */
    float inset = 0.05f;
    float majorTickOffset = 0.01f;
    float minorTickOffset = 0.03f;



    int defaultLowColor = Color.GRAY;
    int lowColor = Color.GRAY;
    int unitColor = -5921371;
    private RectF gaugeBounds;
    int needleColor = Color.GRAY;
    int shadowColor = -4144960;
    /**
     * Factor by which text coordinates and sizes are multiplied while the canvas is scaled down by
     * its inverse.
     */
    float scaleFactor = 100;
    float scaleTextOffset = 0.065f;
    float shadowInset = 0.002f;

    boolean showBothLabels = true;
    int fontStyle = 0;

    float needleStrokeWidth = 0.004f;
    float hubRadius = 0.03f;
    float needleHalfWidth = 0.015f;
    /**
     * Half the width less the inset and shadowInset, 0.448, so the tip stops at y 0.052, just
     * short of where minor ticks begin.
     */
    float needleLength = 0.5f - 0.05f - 0.002f;

    float valueY = -0.15f;
    float subtitleY = -0.15f + 0.07f;
    float spareY = 0.14f;
    float titleY = 0.2f;

    float smallLabelSize = 0.08f;

    float largeLabelSize = 0.095f;
    float lcdLabelSize;

    float unitTextSize = 0.03f;
    float lcdBaseY = -0.05f;  // starting LCD Y
    float lcdSpacing = 0.24f;
    float lcdX;
    float lcdY;
    float bitmapX = 0;
    float bitmapY = 0;

    float largeValueSize = 0.19f;

    float smallValueSize = 0.16f;
    float lcdValueSize;

    int bitmapType;

    float tickLabelSize = 0.043f;

    float titleSize = 0.055f;

    float tickScaleX = 0.82f;

    float unitSize = 0.04f;

    float valueScaleX = 0.90f;

    float unitScaleX = 1;

    public NetworkTestGauge(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.subtitleText = null;
        this.themeHelper = SignalMonitor.getInstance();
        readAttributes(context, attrs);

        initTickColors(context);

        initPaints(context);
    }

    /**
     * Rotates the canvas about the centre to the value's angle, then draws the needle outline in
     * shadowColor, fills it in the value's band colour at alpha 200, and puts the hub on top.
     */
    private void drawNeedle(Canvas canvas) {
        canvas.save();
        float val = (float) value;
        if (val > maxValue) {
            val = maxValue;
        }
        // Clamp to bring the needle to the edge of the gauge
        float gulf = val + (maxValue - val) * 1 / (maxValue - minValue);
        // The angle is 180 / log10(maxValue) * log10(gulf) counted from startAngle. For range 0 to
        // 100, value 0 gives gulf 1 and -90 degrees, 100 gives gulf 100 and +90, and 10 gives gulf
        // 10.9, about 3.4 degrees, so the low end of the dial is stretched.
        canvas.rotate((float) (180d / (Math.log10(maxValue)) * (Math.log10(gulf)) + startAngle), centerX, centerY);
        needlePaint.setColor(shadowColor);
        canvas.drawPath(needlePath, needlePaint);

        // Maps the value to one of the five band indices by rounding: for range 0 to 100, a value
        // of 60 gives 2.4 and index 2, and values past the top are held at index 4.
        int convertedColor = (int)(double) Math.round((value / (maxValue - minValue) * (activeColors.length-1)));
        if (convertedColor > activeColors.length-1) {
            convertedColor = 4;
        }
        // Style and alpha are put back after the fill, because the next frame's outline pass
        // relies on this paint being STROKE at full alpha.
        needlePaint.setStyle(Paint.Style.FILL);
        needlePaint.setColor(activeColors[convertedColor]);
        needlePaint.setAlpha(200);
        canvas.drawPath(needlePath, needlePaint);
        needlePaint.setStyle(Paint.Style.STROKE);
        needlePaint.setAlpha(255);

        canvas.drawCircle(centerX, centerY, hubRadius, centerPaint);

        canvas.restore();
    }

    /**
     * Ticks are drawn on a canvas rotated to startAngle, which drawTicks then turns further step
     * by step; labels are placed by their own matrix on the unrotated canvas, so the restore must
     * come first.
     */
    private void drawScale(Canvas canvas) {

        canvas.save();
        canvas.rotate(startAngle, centerX, centerY);
        // Positions are y values on the vertical through the centre before rotation: every tick
        // reaches out to 0.02, minor ticks start at the bounds top 0.05 and major ticks at 0.06.
        final float ri = gaugeBounds.top;
        final float riMajor = ri + majorTickOffset;
        final float riMinor = ri - minorTickOffset;
        drawTicks(canvas, ri, riMajor, riMinor);
        canvas.restore();

        updateLabelPaint();
        drawScaleLabels(canvas);
    }

    /**
     * Scales both axes by the view width so unit coordinates stay square; the local centerX
     * shadows the field only for this scale. The scale is drawn last, so ticks and labels land
     * over the needle.
     */
    private void drawContent(Canvas canvas) {
        float centerX = getWidth();
        float centerY = centerX;

        canvas.save();
        canvas.scale(centerX, centerY);

        drawValue(canvas, value);
        drawLeftPanel(canvas, leftLabel);
        drawRightPanel(canvas, rightLabel);
        drawNeedle(canvas);
        drawScale(canvas);
        canvas.restore();
    }

    /**
     * Builds a thin triangle with its 0.03-wide base across the centre and its tip needleLength
     * straight up; the rotation in drawNeedle turns it to the value. The path is appended to, so
     * it must start empty.
     */
    private void buildNeedlePath() {
        needlePath.moveTo(centerX - needleHalfWidth, centerY);
        needlePath.lineTo(centerX, centerY - needleLength);
        needlePath.lineTo(centerX, centerY - needleLength);
        needlePath.lineTo(centerX + needleHalfWidth, centerY);
    }

    /**
     * Places a number at each major tick by rotating a base point, 0.115 down from the top on the
     * centre line, about the centre by the tick's angle. Coordinates are multiplied by scaleFactor
     * to match the scaled-down canvas, and by inv = 1000 so the integer Point keeps three decimals
     * before dividing back.
     */
    private void drawScaleLabels(Canvas canvas) {
        final float ri = gaugeBounds.top;
        final float riLabel = ri * scaleFactor;
        canvas.save();

        float origTextSize = tickLabelPaint.getTextSize();
        Matrix transform = new Matrix();
        tickLabelPaint.setTextSize(origTextSize * scaleFactor);
        canvas.scale(1f / scaleFactor, 1f / scaleFactor);
        float[] uPt = new float[2];
        int inv = 1000;
        Point scaleBasePoint = new Point(
                Math.round(centerX * scaleFactor * inv),
                Math.round((riLabel + scaleTextOffset * scaleFactor) * inv));
        Point outPoint = new Point(0,0);
        int perUnit = ticksPerUnit();
        for (int i = 0; i < tickCount; i++) {
            int unitValue = minValue + i / perUnit;
            // Picks the step a unit value must divide to be major, so the labelled units for range
            // 0 to 100 are 0, 1, 5, 10, 20, 50 and 100.
            if (unitValue <= 1) {
                tickStep = 1;
            } else if (unitValue <= 5) {
                tickStep = 5;
            } else if (unitValue <= 10) {
                tickStep = 10;
            } else if (unitValue <= 20) {
                tickStep = 20;
            } else if (unitValue <= 50) {
                tickStep = 50;
            } else if (unitValue <= 100) {
                tickStep = 100;
            } else if (unitValue <= 150){
                tickStep = 150;
            }
            if (i % perUnit == 0 && unitValue % tickStep == 0) {
                // Same logarithmic angle as the needle, but the index is mapped onto 0..maxValue
                // through tickCount rather than tickCount - 1, so with 101 ticks the last one
                // lands at about 179.6 degrees of sweep.
                float iValue = (float) i / tickCount;
                iValue = iValue * maxValue;
                double angleGulf = (180d/(Math.log10(maxValue)));
                double AngleMultiplier = (iValue + ((maxValue - iValue) / maxValue * 1));
                float angle = (float)(angleGulf * (Math.log10(AngleMultiplier)));
                angle += startAngle;
                transform.setRotate(angle, centerX * scaleFactor * inv, centerY * scaleFactor * inv);
                uPt[0] = scaleBasePoint.x;
                uPt[1] = scaleBasePoint.y;
                transform.mapPoints(uPt);
                outPoint.x = Math.round(uPt[0]);
                outPoint.y = Math.round(uPt[1]);
                // The label text is CellInfoUtils.sumOfThree over the unit index, labelOffset and
                // minValue.
                canvas.drawText(Integer.toString(CellInfoUtils.sumOfThree(i / perUnit, labelOffset, minValue)),
                        (float) outPoint.x / inv,
                        (float) outPoint.y / inv,
                        tickLabelPaint);
            }
        }
        canvas.restore();
        // The paint is shared with tick drawing, so its text size is put back after the enlarged
        // pass.
        tickLabelPaint.setTextSize(origTextSize);
    }

    /**
     * Scales the canvas down by scaleFactor and the paint's size up by the same factor, so
     * position and apparent size match unit coordinates. Null text draws nothing, which lets
     * callers pass an unset title, subtitle or caption. The paint's size is restored because the
     * paints are shared between calls.
     */
    private void drawScaledText(Canvas canvas, String text, float x, float y, Paint paint) {
        if (text == null) {
            return;
        }
        canvas.save();
        float origSize = paint.getTextSize();
        canvas.scale(1f / scaleFactor, 1f / scaleFactor);
        paint.setTextSize(origSize * scaleFactor);
        canvas.drawText(text, x * scaleFactor, y * scaleFactor, paint);
        canvas.restore();
        paint.setTextSize(origSize);
    }

    /**
     * Moves from tick to tick by rotating only the difference from the previous angle, so each
     * tick is the same vertical line at centerX and the rotation builds up on the canvas the
     * caller saved. Major ticks use the tick label colour and reach 0.01 further toward the centre
     * than minor ticks, which take a band colour from setColorTick.
     */
    private void drawTicks(Canvas canvas, float ri, float riMajor, float riMinor) {
        float lastIDegrees = 0;
        int perUnit = ticksPerUnit();
        for (int i = 0; i < tickCount; i++) {
            int unitValue = minValue + i / perUnit;
            if (unitValue <= 1) {
                tickStep = 1;
            } else if (unitValue <= 5) {
                tickStep = 5;
            } else if (unitValue <= 10) {
                tickStep = 10;
            } else if (unitValue <= 20) {
                tickStep = 20;
            } else if (unitValue <= 50) {
                tickStep = 50;
            } else if (unitValue <= 100) {
                tickStep = 100;
            } else if (unitValue <= 150){
                tickStep = 150;
            }
            float iValue = (float) i / tickCount;
            iValue = iValue * maxValue;

            double angleGulf = (180d/(Math.log10(maxValue)));
            double AngleMultiplier = (iValue + ((maxValue - iValue) / maxValue * 1));

            float iDegrees = (float)(angleGulf * (Math.log10(AngleMultiplier)));
            canvas.rotate(iDegrees - lastIDegrees, centerX, centerY);
            int tick = unitValue;
            if (i % perUnit == 0 && tick % tickStep == 0) {
                updateTickPaint();
                canvas.drawLine(centerX, riMajor, centerX, riMinor, tickPaint);
            } else {
                setColorTick(unitValue);
                canvas.drawLine(centerX, ri, centerX, riMinor, tickPaint);
            }

            lastIDegrees = iDegrees;
        }
    }

    /**
     * Creates the paints and the needle path from the current sizes and colours, so it must run
     * after readAttributes. Outside the layout editor, the typeface and font style come from
     * SignalMonitor: styles 0 and 1 turn on the all-8 backdrops, and style 0 picks the larger LCD
     * sizes.
     */
    private void initPaints(Context context) {
        scaleFactor = 100;
        if (context != null && !isInEditMode()) {
            typeface = themeHelper.getDigitalTypeface(context);
            fontStyle = themeHelper.typefaceStyle;
            showBothLabels = (fontStyle == 0
                    || fontStyle == 1);
            lcdValueSize = fontStyle == 0 ?
                    largeValueSize : smallValueSize;
            lcdLabelSize = fontStyle == 0 ?
                    largeLabelSize : smallLabelSize;
        }

        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        lcdValuePaint = CellInfoUtils.createPaint(lcdTextColor, typeface, lcdValueSize, unitScaleX, Paint.Align.CENTER);

        // Needle
        needlePaint = new Paint();
        needlePaint.setAntiAlias(true);
        needlePaint.setColor(needleColor);
        needlePaint.setStyle(Paint.Style.STROKE);
        needlePaint.setStrokeWidth(needleStrokeWidth);
        needlePath = new Path();
        buildNeedlePath();

        initCenterPaint();

        tickPaint = CellInfoUtils.createPaint(
                lowColor, Typeface.SANS_SERIF, tickLabelSize, tickScaleX, Paint.Align.CENTER);
        tickPaint.setStrokeWidth(tickStrokeWidth);
        tickLabelPaint = new Paint(tickPaint);
        tickLabelPaint.setColor(tickLabelColor);
        tickLabelPaint.setTextSize(tickTextSize);
        gaugeBounds = new RectF();

        // Only the top of these bounds is read later, as the y position from which ticks and
        // labels are laid out.
        gaugeBounds.set(inset, inset, 1f - inset, 1f - inset);
        final float fontScale = scale * zoom;
        setTitleTextSize(fontScale);
        valuePaint = CellInfoUtils.createPaint(
                titleColor, Typeface.MONOSPACE, titleSize * scale * zoom, valueScaleX, Paint.Align.LEFT);

        lcdLabelPaint = CellInfoUtils.createPaint(
                lcdTextColor, typeface, lcdLabelSize * zoom, valueScaleX, Paint.Align.CENTER);
        unitPaint = CellInfoUtils.createPaint(unitColor, Typeface.MONOSPACE, unitSize, unitScaleX, Paint.Align.CENTER);
        // In the layout editor the readouts show zeros with a sample subtitle and no backdrops.
        if (isInEditMode()) {
            showBothLabels = false;
            lcdValueSize = smallValueSize;
            lcdLabelSize = smallLabelSize;
            value = 0;
            leftValue = 0;
            rightValue =0;
            subtitleText = "RSSI, dBm";
        }
    }

    /**
     * Colour defaults are set before the loop, so any attribute missing from the XML keeps them.
     * The case numbers are indices into R.styleable.MyGauge and must follow its order.
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        titleColor = ContextCompat.getColor(context ,R.color.title_color_default);
        tickLabelColor = ContextCompat.getColor(context, R.color.tick_large_num_color_default);
        lcdTextColor = ContextCompat.getColor(
                context, R.color.lcd_text_color_default);
        lcdBackColor = ContextCompat.getColor(
                context, R.color.lcd_back_text_color_default);
        centerColor = ContextCompat.getColor(context, R.color.deikths_riza_color_default);
        bitmapType = 1;

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MyGauge);
        final int count = a.getIndexCount();
        for (int i = 0; i < count; i++) {
            final int att = a.getIndex(i);
            switch (att) {
                case 7:
                    zoom = a.getFloat(att, 1f);
                    break;
                case 8:
                    setTickLargeColor(a.getColor(att, ContextCompat.getColor(context ,R.color.tick_large_num_color_default)));
                    break;
                case 4:
                    setLcdTextColor(a.getColor(att, ContextCompat.getColor(context, R.color.lcd_text_color_default)));
                    break;
                case 2:
                    lcdBackColor = a.getColor(att, ContextCompat.getColor(context ,R.color.lcd_back_text_color_default));
                    break;
                case 5:
                    centerColor = a.getColor(att, ContextCompat.getColor(context ,R.color.deikths_riza_color_default));
                    break;
                case 9:
                    titleColor = a.getColor(att, ContextCompat.getColor(context ,R.color.title_color_default));
                    break;
                // bitmapType 1 selects an ARGB_8888 bitmap in createBitmap; any other value
                // selects RGB_565.
                case 3:
                    bitmapType = a.getInteger(att, 1);
                    break;
            }
        }
        a.recycle();
    }


    /**
     * The disabled palette is all grey at the same five indices, so useDisabledPalette greys every
     * band.
     */
    private void initTickColors(Context context) {
        normalColors[0] =  Color.GRAY;
        normalColors[1] = ContextCompat.getColor(context , R.color.color_yellow);
        normalColors[2] = ContextCompat.getColor(context , R.color.color_green);
        normalColors[3] = ContextCompat.getColor(context, R.color.color_blue_light);
        normalColors[4] = ContextCompat.getColor(context, R.color.color_blue);
        activeColors = normalColors;

        for (int i = 0 ; i < alternateColors.length; i++) {
            alternateColors[i] = Color.GRAY;
        }
    }

    /**
     * Below minValue, major ticks (and labels, in updateLabelPaint) switch to lowColor; otherwise
     * they use the tick label colour.
     */
    private void updateTickPaint() {
        if (value < minValue) {
            tickPaint.setColor(lowColor);
        } else {
            tickPaint.setColor(tickLabelColor);
        }
    }

    private void updateLabelPaint() {
        if (value < minValue) {
            tickLabelPaint.setColor(lowColor);
        } else {
            tickLabelPaint.setColor(tickLabelColor);
        }
    }

    /**
     * Draws the value with one decimal at x 0.5, y 0.35. When backdrops are on, 888 for values
     * under 10 and 8888 otherwise is drawn first in lcdBackColor at the same spot, so 7.3 sits on
     * 888 and 12.5 on 8888.
     */
    private void drawValue(Canvas canvas, double value) {
        if (showBothLabels) {
            lcdValuePaint.setColor(lcdBackColor);
            int newValue = value < 10 ? 888 : 8888;
            drawScaledText(canvas,
                    String.valueOf(newValue),
                    centerX, (centerY + valueY), lcdValuePaint);
        }
        lcdValuePaint.setColor(lcdTextColor);
        drawScaledText(canvas,
                valueFormat.format(value),
                centerX, (centerY + valueY), lcdValuePaint);
    }

    /**
     * Draws the left readout at x 0.26, y 0.45, padded to three characters by %3d (7 becomes two
     * spaces then 7), with its caption 0.032 lower. The 888 backdrop appears only when a caption
     * is present. unitPaint is set back to unitSize afterwards because redraw uses the same paint
     * for the title and subtitle.
     */
    private void drawLeftPanel(Canvas canvas, String unit) {
        lcdX = lcdSpacing;
        lcdY = lcdBaseY;
        lcdLabelPaint.setColor(lcdBackColor);
        if (showBothLabels && unit != null) {
            String newValue = String.format(Locale.US, "%03d", 888);
            drawScaledText(canvas,
                    newValue,
                    centerX - lcdX, centerY + lcdY, lcdLabelPaint);
        }
        lcdLabelPaint.setColor(lcdTextColor);
        drawScaledText(canvas,
                String.format(Locale.US, "%3d", leftValue),
                centerX - lcdX, centerY + lcdY, lcdLabelPaint);
        final float rawUniSize = 0.032f;
        unitPaint.setTextSize(unitTextSize);
        drawScaledText(canvas,
                unit,
                centerX - lcdX,
                (centerY + lcdY + rawUniSize),
                unitPaint);
        unitPaint.setTextSize(unitSize);
    }

    /**
     * Given a unit value, picks a band: up to 5 is band 0, up to 20 band 1, up to 50 band 2, up to
     * 100 band 3, above that band 4. Below minValue the tick takes lowColor instead.
     */
    private void setColorTick(int tickIndex) {
        if (tickIndex < minValue) {
            tickPaint.setColor(lowColor);
            return;
        }
        int colorIndex = 0;
        if (tickIndex <= 5) {
            colorIndex = 0;
        } else if (tickIndex <= 20) {
            colorIndex = 1;
        } else if (tickIndex <= 50) {
            colorIndex = 2;
        } else if (tickIndex <= 100) {
            colorIndex = 3;
        }else{
            colorIndex = 4;
        }
        int actualColorIndex = colorIndex <= activeColors.length-1 ? colorIndex : 4;
        tickPaint.setColor(activeColors[actualColorIndex]);
    }

    /**
     * Mirror of drawLeftPanel at x 0.74.
     */
    private void drawRightPanel(Canvas canvas, String unit) {
        lcdX = lcdSpacing;
        lcdY = lcdBaseY;
        if (showBothLabels) {
            lcdLabelPaint.setColor(lcdBackColor);
            if (unit != null) {
                String newValue = String.format(Locale.US, "%03d", 888);
                drawScaledText(canvas,
                        newValue,
                        centerX + lcdX, centerY + lcdY, lcdLabelPaint);
            }
        }

        lcdLabelPaint.setColor(lcdTextColor);
        drawScaledText(canvas,
                String.format(Locale.US, "%3d", rightValue),
                centerX + lcdX, centerY + lcdY, lcdLabelPaint);
        unitPaint.setTextSize(unitTextSize);
        drawScaledText(canvas,
                unit,
                centerX + lcdX,
                centerY + lcdY + 0.032f,
                unitPaint);
        unitPaint.setTextSize(unitSize);
    }


    private void initCenterPaint() {
        centerPaint = new Paint();
        centerPaint.setAntiAlias(true);
        centerPaint.setStyle(Paint.Style.FILL);
        centerPaint.setColor(centerColor);
        centerPaint.setStrokeWidth(needleStrokeWidth);
    }

    /**
     * Sets the needle value and both readouts in one call for the next frame; unlike setValues it
     * leaves lowColor alone.
     */
    public void setData(double internetSpeed, int speedMbps, int speedKbps) {
        leftValue = speedMbps;
        rightValue = speedKbps;
        value = internetSpeed;
        scale = 0.77f;
        if (valuePaint != null) {
            valuePaint.setTextSize(titleSize * scale * zoom);
            valuePaint.setTextScaleX(0.95f);
        }
        invalidate();
    }

    /**
     * Title and subtitle live in the bitmap, so it is rebuilt, while the panel captions are read
     * on every draw.
     */
    public void setTexts(String title, String subtitle, String speedMbps, String speedKbps) {
        titleText = title;
        subtitleText = subtitle;
        leftLabel = speedMbps;
        rightLabel = speedKbps;
        redraw(true);
        invalidate();
    }

    public void setValue(double value) {
        this.value = value;
        invalidate();
    }

    public void setLeftValue(int value) {
        this.leftValue = value;
        invalidate();
    }

    public void setRightValue(int value) {
        this.rightValue = value;
        invalidate();
    }
    /**
     * Resets every paint to defaults and empties the needle path; drawing then depends on
     * initPaints running again, which onAttachedToWindow does when it sees the empty path.
     */
    public void releaseResources() {
        if (bitmapPaint != null) {
            bitmapPaint.reset();
        }
        if (needlePaint != null) {
            needlePaint.reset();
        }
        if (centerPaint != null) {
            centerPaint.reset();
        }
        if (unitPaint != null) {
            unitPaint.reset();
        }
        if (lcdValuePaint != null) {
            lcdValuePaint.reset();
        }
        if (lcdLabelPaint != null) {
            lcdLabelPaint.reset();
        }
        if (tickLabelPaint != null) {
            tickLabelPaint.reset();
        }
        if (tickPaint != null) {
            tickPaint.reset();
        }
        if (titlePaint != null) {
            titlePaint.reset();
        }
        if (valuePaint != null) {
            valuePaint.reset();
        }
        if (needlePath != null) {
            needlePath.reset();
        }
        if (typeface != null) {
            typeface = null;
        }
        destroyDrawingCache();
    }

    /**
     * ARGB_8888 keeps transparency at four bytes per pixel; RGB_565 has no alpha and uses two.
     */
    public void createBitmap(int width, int height) {
        if (bitmapType == 1)
            gaugeBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        else
            gaugeBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
    }

    /**
     * Renders the static layer into gaugeBitmap: the scale, the title at y 0.2 and the subtitle at
     * y 0.42, all with unitPaint. Before the first layout the size is zero and nothing happens. A
     * change in the bitmap canvas's clip bounds forces a rebuild even when resetBitmap is false;
     * otherwise a false argument does nothing.
     */
    public void redraw(boolean resetBitmap) {
        int viewWidth = getWidth();
        int viewHeight = getHeight();

        if (viewWidth == 0 || viewHeight == 0) {
            return;
        }

        // Check if clip bounds has changed
        if (bitmapCanvas != null) {
            Rect clipBounds = bitmapCanvas.getClipBounds();
            if (!clipBounds.equals(lastClipBounds)) {
                lastClipBounds = clipBounds;
                resetBitmap = true;
            }
        }

        if (resetBitmap) {
            if (gaugeBitmap == null || gaugeBitmap.isRecycled()) {
                if (viewWidth > 0 && viewHeight > 0) {
                    createBitmap(viewWidth, viewHeight);
                } else {
                    return;
                }
            }

            if (bitmapCanvas != null) {
                // The old canvas is cleared before a new one is made, and a fresh Canvas starts
                // with an identity matrix, so the width scale below is not applied twice.
                bitmapCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
            }
            float scaleWidth = viewWidth;
            bitmapCanvas = new Canvas(gaugeBitmap);
            bitmapCanvas.scale(scaleWidth, scaleWidth);
            drawScale(bitmapCanvas);
            drawScaledText(bitmapCanvas, titleText, centerX, titleY, unitPaint);
            drawScaledText(bitmapCanvas, subtitleText, centerX, centerY + subtitleY, unitPaint);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // An empty path means releaseResources ran on an earlier detach, so the paints and bitmap
        // are rebuilt; on first attach the constructor has already built them.
        if (needlePath.isEmpty()) {
            initPaints(getContext());
            redraw(true);
        }
        setValues(value);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        releaseResources();
    }
    @Override
    protected void onDraw(Canvas canvas) {
        // The bitmap exists only from the first size change on.
        if (gaugeBitmap != null)
            canvas.drawBitmap(gaugeBitmap, bitmapX, bitmapY, bitmapPaint);
        // Readouts, needle and scale are drawn fresh on each frame over the cached bitmap.
        drawContent(canvas);
    }

    /**
     * Fits the content area to the 1.8 aspect ratio by shrinking whichever side is too long, then
     * adds the padding back. For 900 by 600 without padding the height would allow 1080 of width,
     * so the height becomes 900 / 1.8 = 500; for 900 by 400 the width shrinks to 720.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = getMeasuredWidth();
        int contentWidth = availableWidth(width);

        int height = getMeasuredHeight();
        int contentHeight = availableHeight(height);

        int availableHeight = (int) Math.round(contentHeight * aspectRatio);
        int availableWidth = (int) Math.round(contentWidth / aspectRatio);

        if (contentWidth > availableHeight) {
            width = availableHeight;
            width += getPaddingLeft();
            width += getPaddingRight();
        } else {
            height = availableWidth;
            height += getPaddingTop();
            height += getPaddingBottom();
        }

        setMeasuredDimension(width, height);
    }



    /**
     * Measured size less vertical padding; availableWidth below does the same with horizontal
     * padding.
     */
    int availableHeight(int originalHeight) {
        int height = originalHeight;
        height -= getPaddingTop();
        height -= getPaddingBottom();
        return height;
    }

    int availableWidth(int originalWidth) {
        int width = originalWidth;
        width -= getPaddingLeft();
        width -= getPaddingRight();
        return width;
    }

    /**
     * A new bitmap is made for each positive size before the static layer is redrawn into it.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (w > 0 && h > 0) {
            createBitmap(w, h);
        }
        redraw(true);
    }


    /**
     * Width-to-height ratio that onMeasure keeps for the content area.
     */
    double aspectRatio = 1.8f;


    /**
     * Rebuilds the paints whose size depends on zoom (title, value and LCD label), then the
     * bitmap; the large value readout and the captions keep their sizes.
     */
    public void setSelectedTextSizeZoom(float zoom) {

        this.zoom = zoom;
        float fontScale = scale * zoom;
        setTitleTextSize(fontScale);
        valuePaint = CellInfoUtils.createPaint(
                titleColor, Typeface.MONOSPACE, titleSize * scale * this.zoom, valueScaleX, Paint.Align.LEFT);
        lcdLabelPaint = CellInfoUtils.createPaint(
                lcdTextColor,
                typeface,
                lcdLabelSize * this.zoom,
                valueScaleX, Paint.Align.CENTER);

        redraw(true);
    }

    void setTitleTextSize(float fontScale) {
        titlePaint = CellInfoUtils.createPaint(
                titleColor, Typeface.MONOSPACE, titleSize * fontScale, valueScaleX, Paint.Align.CENTER);
    }

    /**
     * Resets lowColor to defaultLowColor, then sets it to grey when CellInfoUtils.linearScale
     * places the speed before startAngle; the needle follows the value field, which this does not
     * change.
     */
    public void setValues(double internetSpeed) {

        lowColor = defaultLowColor;
        double newDegrees = CellInfoUtils.linearScale(
                internetSpeed, minValue, startAngle, degreesPerTick);

        if (newDegrees < startAngle) {
            lowColor = Color.GRAY;
        }

        invalidate();
    }

    /**
     * The bitmap is redrawn only once a bitmap canvas exists, which is after the first sized
     * redraw; before that the new range applies from the first redraw. Always returns true.
     */
    public boolean setRange(int newMinValue, int newMaxValue) {
        this.minValue = newMinValue;
        this.maxValue = newMaxValue;
        recomputeTicks();

        if (bitmapCanvas != null) {
            redraw(true);
            invalidate();
        }
        return true;
    }

    public void resetColors() {
        centerPaint.setColor(centerColor);
        lcdValuePaint.setColor(lcdTextColor);
    }

    /**
     * Draws the scale again onto the existing bitmap without clearing it, so the new tick colours
     * paint over the old ones.
     */
    public void useNormalPalette() {
        resetColors();
        activeColors = normalColors;
        if (bitmapCanvas != null) {
            drawScale(bitmapCanvas);
        }
        invalidate();
    }

    public void useDisabledPalette() {
        activeColors = alternateColors;
        if (bitmapCanvas != null) {
            drawScale(bitmapCanvas);
        }
        invalidate();
    }

    /**
     * Four ticks per unit for up to 11 units, two for up to 41, one above that. The range 0 to 10
     * gives 41 ticks at 4 per unit, and 0 to 40 gives 81 ticks at 2 per unit.
     */
    public void recomputeTicks() {
        int range = maxValue - minValue + 1;
        tickCount = range;
        if (range <= 11) {
            tickStep = 4;
            tickCount = (maxValue - minValue) * 4 + 1;
        } else if (range <= 41) {
            tickStep = 5;
            tickCount = (maxValue - minValue) * 2 + 1;
        } else if (range <= 81) {
            tickStep = 5;
        } else if (range <= 161) {
            tickStep = 10;
        } else {
            tickStep = 20;
        }

        degreesPerTick = sweepAngle / tickCount;
    }

    private void setLcdTextColor(int color) {
        this.lcdTextColor = color;
    }

    /**
     * Ticks per whole unit as recomputeTicks set them, (101 - 1) / 100 = 1 for the default range;
     * an empty or reversed range gives 1.
     */
    private int ticksPerUnit() {
        int span = maxValue - minValue;
        return span > 0 ? Math.max(1, (tickCount - 1) / span) : 1;
    }

    private void setTickLargeColor(int color) {
        this.tickLabelColor = color;
    }


    /**
     * Captions under the left and right readouts, set by setTexts; a null caption also hides that
     * readout's 888 backdrop.
     */
    String leftLabel;
    String rightLabel;
}
