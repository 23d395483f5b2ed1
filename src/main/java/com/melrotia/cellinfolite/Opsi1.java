/*
 * Custom RelativeLayout that shows a labelled signal reading in dBm, coloured by signal level.
 * Every constructor loads the palettes and typeface, reads the label attribute when attributes are
 * given, and then inflates the layout. setData is later called with each CellSignalInfo to refresh
 * the number and its colours.
 */
package com.melrotia.cellinfolite;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.Locale;

import app.cellinfo.CellSignalInfo;

public class Opsi1 extends RelativeLayout {
    String label;
    TextView labelView;
    /**
     * Five-entry palettes indexed by signal level, filled by initResources: 0 gray, 1 red, 2
     * orange, 3 yellow, 4 green, with backgroundColors holding the matching _t colours.
     */
    int[] textColors = new int[5];
    int[] backgroundColors = new int[5];
    Typeface typeface;
    TextView dbmView;

    /**
     * Built without attributes, so label stays null and the label view shows no text.
     */
    public Opsi1(Context context) {
        super(context);
        initResources(context);
        initViews(context);
    }

    public Opsi1(Context context, AttributeSet attrs) {
        super(context, attrs);
        initResources(context);
        // Attributes are read before initViews because initViews copies label into the label view
        // only once.
        readAttributes(context, attrs);
        initViews(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public Opsi1(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initResources(context);
        readAttributes(context, attrs);
        initViews(context);

    }

    public Opsi1(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initResources(context);
        readAttributes(context, attrs);
        initViews(context);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.Opsi1);

        // Only attributes set in XML are visited, so an absent label leaves the field null.
        final int N = typedArray.getIndexCount();
        for (int i = 0; i < N; ++i) {
            int attr = typedArray.getIndex(i);
            switch (attr) {
                // index 0 holds the label text
                case 0:
                    label = typedArray.getString(attr);
                    break;
                default:
                    break;
            }
        }
        // The TypedArray must be recycled after obtainStyledAttributes so the framework can reuse
        // it.
        typedArray.recycle();
    }

    private void initResources(Context context) {
        // Outside the layout editor the context must be an Arxikh, or the cast throws
        // ClassCastException; in edit mode typeface stays null.
        if ((context != null) && !isInEditMode()) {
            typeface = ((Arxikh) context).getDigitalTypeface();
        }
        textColors[0] = ContextCompat.getColor(context, R.color.color_gray);
        textColors[1] = ContextCompat.getColor(context, R.color.color_red);
        textColors[2] = ContextCompat.getColor(context, R.color.color_orange);
        textColors[3] = ContextCompat.getColor(context, R.color.color_yellow);
        textColors[4] = ContextCompat.getColor(context, R.color.color_green);

        backgroundColors[0] = ContextCompat.getColor(context, R.color.color_gray_t);
        backgroundColors[1] = ContextCompat.getColor(context, R.color.color_red_t);
        backgroundColors[2] = ContextCompat.getColor(context, R.color.color_orange_t);
        backgroundColors[3] = ContextCompat.getColor(context, R.color.color_yellow_t);
        backgroundColors[4] = ContextCompat.getColor(context, R.color.color_green_t);
    }

    public void setData(CellSignalInfo signal) {
        // -1000 marks a missing reading, so a dash is shown instead of a number.
        if (signal.signalDbm == -1000) {
            dbmView.setText("-");
        } else {
            // %4d right-aligns to width 4, so -85 becomes " -85" and -105 stays "-105"; Locale.US
            // keeps ASCII digits.
            dbmView.setText(String.format(Locale.US,"%4d",signal.signalDbm));
        }

        // level indexes the five-entry palettes, so it must be 0 to 4; for example, level 2 gives
        // orange text on the orange _t background.
        dbmView.setTextColor(textColors[signal.level]);
        dbmView.setBackgroundColor(backgroundColors[signal.level]);
    }

    public void initViews(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // With attachToRoot true the layout is added to this view and v is this view, so the
        // lookups below search its new children.
        View v = inflater.inflate(R.layout.opsi1, this, true);

        labelView = (TextView) v.findViewById(R.id.opsi1_label);
        labelView.setText(label);
        dbmView = (TextView) v.findViewById(R.id.tv_dbm_large);
        // Relies on initResources having run first to load the typeface.
        dbmView.setTypeface(typeface);

        isInEditMode();
    }
}
