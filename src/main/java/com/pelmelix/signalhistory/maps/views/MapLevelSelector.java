/*
 * Builds a collapsible level picker for the map: a selector button that, when tapped, reveals a
 * strip of level options and slides sideways to line up with the current choice. The view is
 * inflated lazily by getView, which also wires the selector's tap handler. Expanding arms one
 * click listener per option through setOptionsClickable. Picking an option animates, updates the
 * icon and label, reports a value to the listener and then calls collapse. The collapsed flag,
 * selectedLevel and the theme-resolved drawable ids are state shared across these handlers, and
 * setEnabled needs getView to have run first because it touches the inflated views.
 */
package com.pelmelix.signalhistory.maps.views;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.res.Resources;
import android.graphics.Point;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;

import app.location.ScreenSize;
import app.location.ViewScaler;
import com.melrotia.cellinfolite.R;

import listeners.SignalInfoListener;

public class MapLevelSelector {

    ContextThemeWrapper context;

    public RelativeLayout levelsLayout;
    public RelativeLayout selectorLayout;
    public RelativeLayout containerLayout;
    public RelativeLayout overlayLayout;

    public LinearLayout optionsLayout;

    View rootView;

    /**
     * Current level, from 0 to 5; 5 is the "all" choice, which uses the plain icon and hides the
     * label, while the other levels show the label and the highlighted icon.
     */
    private int selectedLevel = 5;
    float scale = 1f;
    private ImageView iconView;
    private TextView labelText;

    /**
     * Resolved from the theme each time the selector expands; the option click listeners read
     * them, which works because options only become clickable during expansion.
     */
    int selectedDrawableId;
    int unselectedDrawableId;

    private View optionAllView;
    private View optionFiveView;
    private View optionFourView;
    private View optionThreeView;
    private View optionTwoView;
    private View optionOneView;
    private View optionZeroView;

    /**
     * True while the option strip is hidden; the selector tap expands when this is true and calls
     * collapse when it is false.
     */
    public boolean collapsed = true;

    /**
     * When false, every tap on the selector is dropped, including one that would collapse, and
     * collapse ends on the inactive icon.
     */
    boolean enabled = true;

    SignalInfoListener listener = null;

    /**
     * Computes a scale factor from the current screen size against a 720x1280 reference; no views
     * exist until getView is called.
     */
    public MapLevelSelector(ContextThemeWrapper context)
    {
        this.context = context;

        Point currentSize = ScreenSize.getScreenSize(context);
        Point targetSize = new Point(720,1280);

        scale = ViewScaler.computeScaleFactor(currentSize, targetSize);
    }

    private View inflateView()
    {
        // Inflated without a parent, so the caller must attach the returned view; every lookup
        // below depends on these ids existing in this layout.
        rootView = View.inflate(context, R.layout.map_level_selector, null);
        ViewScaler.scaleViewToScreen(context, rootView);

        containerLayout = rootView.findViewById(R.id.container_layout);
        levelsLayout = rootView.findViewById(R.id.levels_layout);
        optionsLayout = rootView.findViewById(R.id.options_layout);
        selectorLayout = rootView.findViewById(R.id.selector_layout);
        iconView = rootView.findViewById(R.id.selector_icon);
        labelText = rootView.findViewById(R.id.selector_label);
        overlayLayout = rootView.findViewById(R.id.overlay_layout);

        optionAllView = rootView.findViewById(R.id.option_all);
        optionFiveView = rootView.findViewById(R.id.option_five);
        optionFourView = rootView.findViewById(R.id.option_four);
        optionThreeView = rootView.findViewById(R.id.option_three);
        optionTwoView = rootView.findViewById(R.id.option_two);
        optionOneView = rootView.findViewById(R.id.option_one);
        optionZeroView = rootView.findViewById(R.id.option_zero);

        selectorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(MapLevelSelector.this.enabled)
                {
                    // Show the other options
                    if (collapsed) {

                        collapsed = false;

                        // Listeners are armed before the slide, so each one captures its option's
                        // offset from the layout as it is on screen at this moment.
                        setOptionsClickable(true);

                        TypedValue value = new TypedValue();

                        Resources.Theme theme = MapLevelSelector.this.context.getTheme();

                        // The same TypedValue is reused for three attributes, so each resourceId
                        // is copied out before the next resolve overwrites it.
                        theme.resolveAttribute(R.attr.level_selected_icon, value, true);
                        selectedDrawableId = value.resourceId;

                        theme.resolveAttribute(R.attr.level_unselected_icon, value, true);
                        unselectedDrawableId = value.resourceId;

                        theme.resolveAttribute(R.attr.level_label_color, value, true);
                        int iconSelectedResource = value.resourceId;

                        iconView.setImageDrawable(context.getResources().getDrawable(selectedLevel == 5 ? selectedDrawableId : unselectedDrawableId));

                        labelText.setTextColor(context.getResources().getColor(iconSelectedResource));

                        // Slides the selector from rest to the x position of the selected option;
                        // for example, if option five sits 240 px right of option zero, the
                        // selector moves 240 px.
                        ObjectAnimator translate = ObjectAnimator.ofFloat(view, "translationX", 0, getOffsetForLevel(selectedLevel));

                        translate.setDuration(330);
                        translate.start();

                        listener.onSelectorExpanded();

                        // Grows the strip horizontally from zero to full width, anchored at its
                        // right edge and vertical middle; fill-after keeps the final frame once it
                        // ends.
                        ScaleAnimation anim = new ScaleAnimation(0, 1, 1, 1, Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0.5f);
                        anim.setFillAfter(true);
                        anim.setDuration(300);

                        overlayLayout.setVisibility(View.VISIBLE);

                        levelsLayout.setVisibility(View.VISIBLE);
                        levelsLayout.startAnimation(anim);


                    }
                    else {
                        collapse(view);
                    }
                }
            }
        });

        return rootView;
    }

    /**
     * Returns the horizontal screen-pixel distance from option zero to the option for the given
     * level, so level 0 yields 0. Any level not listed, including 1, measures option one.
     * Positions are read live, so the result only means something once the views are laid out on
     * screen.
     */
    private int getOffsetForLevel(int thisLevel)
    {
        // Get our base level position
        int[] location_0 = new int[2];
        optionZeroView.getLocationOnScreen(location_0);

        // Get the position of our comparison level
        int[] location_x = new int[2];

        if(thisLevel == 5)
        {
            optionFiveView.getLocationOnScreen(location_x);
        }
        else if(thisLevel == 4)
        {
            optionFourView.getLocationOnScreen(location_x);
        }
        else if(thisLevel == 3)
        {
            optionThreeView.getLocationOnScreen(location_x);
        }
        else if(thisLevel == 2)
        {
            optionTwoView.getLocationOnScreen(location_x);
        }
        else if(thisLevel == 0)
        {
            optionZeroView.getLocationOnScreen(location_x);
        }
        else
        {
            optionOneView.getLocationOnScreen(location_x);
        }


        return location_x[0] - location_0[0];
    }

    /**
     * Hides the strip and slides the selector back to rest. Icon, label and overlay are updated
     * only when the scale-out animation ends.
     */
    public void collapse(View view)
    {
        collapsed = true;

        setOptionsClickable(false);

        levelsLayout.setVisibility(View.GONE);

        // Slides back from the selected option's offset to rest, mirroring the expand slide.
        ObjectAnimator translate = ObjectAnimator.ofFloat(view, "translationX",getOffsetForLevel(selectedLevel),0);
        translate.setDuration(320);
        translate.start();

        ScaleAnimation anim = new ScaleAnimation(1, 0, 1, 1, Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setFillAfter(true);
        anim.setDuration(300);

        levelsLayout.startAnimation(anim);

        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                // Runs once the 300 ms scale-out ends; when enabled is false, the inactive icon
                // and hidden label replace the level-based icon.
                overlayLayout.setVisibility(View.INVISIBLE);

                if(!enabled)
                {
                    labelText.setVisibility(View.INVISIBLE);
                    iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_lowers_inactive));
                }
                else {

                    iconView.setImageDrawable(context.getResources().getDrawable(selectedLevel == 5 ? R.drawable.ic_lowers : R.drawable.ic_aer_selected));

                    labelText.setTextColor(context.getResources().getColor(R.color.white));
                }

                // Reports the end of the collapse only when a listener is set.
                if(listener != null)
                    listener.onSelectorCollapsed();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * Inflates on the first call and returns the same view afterwards; call it before setEnabled
     * or setOptionsClickable, which dereference the inflated views.
     */
    public View getView()
    {
        if(rootView == null)
            inflateView();

        return rootView;
    }

    /**
     * Updates the icon and label at once instead of waiting for a collapse; re-enabling at level 5
     * leaves the label's visibility as it was.
     */
    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;

        if(!enabled)
        {
            labelText.setVisibility(View.INVISIBLE);
            iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_lowers_inactive));
        }
        else
        {
            if(selectedLevel != 5)
                labelText.setVisibility(View.VISIBLE);

            iconView.setImageDrawable(context.getResources().getDrawable(selectedLevel == 5 ? R.drawable.ic_lowers : R.drawable.ic_aer_selected));
        }
    }

    /**
     * True binds one listener per option, each with its level, its current offset, its label
     * string (-1 means no label) and the value sent to the listener: 5 gives Integer.MAX_VALUE, 4
     * gives 6, 3 gives 5, 2 gives 4, 1 gives 3 and 0 gives 0. False removes them all, so hidden
     * options take no taps.
     */
    public void setOptionsClickable(boolean clickable)
    {
        if(clickable)
        {
            optionAllView.setOnClickListener(createOptionClickListener(5, getOffsetForLevel(5),-1, Integer.MAX_VALUE));
            optionFourView.setOnClickListener(createOptionClickListener(4,getOffsetForLevel(4),R.string.four,6));
            optionThreeView.setOnClickListener(createOptionClickListener(3,getOffsetForLevel(3),R.string.three,5));
            optionTwoView.setOnClickListener(createOptionClickListener(2,getOffsetForLevel(2),R.string.two,4));
            optionOneView.setOnClickListener(createOptionClickListener(1,getOffsetForLevel(1),R.string.one,3));
            optionZeroView.setOnClickListener(createOptionClickListener(0,getOffsetForLevel(0),R.string.zero,0));
            // The empty handler makes taps on the strip background stop here rather than reach
            // views beneath it.
            optionsLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view) {
                    // Do nothing.
                }
            });

        }
        else
        {
            optionAllView.setOnClickListener(null);
            optionFourView.setOnClickListener(null);
            optionThreeView.setOnClickListener(null);
            optionTwoView.setOnClickListener(null);
            optionOneView.setOnClickListener(null);
            optionZeroView.setOnClickListener(null);
            optionsLayout.setOnClickListener(null);
        }
    }

    /**
     * Tapping the level that is already selected does nothing, so the strip stays open. Otherwise
     * the selector slides to the offset captured in animation, and collapse runs when that slide
     * ends, so the strip closes only after the move.
     */
    private View.OnClickListener createOptionClickListener(int level, int animation, int textID, int listenerValue)
    {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                if(selectedLevel != level)
                {
                    selectedLevel = level;

                    ObjectAnimator translate = ObjectAnimator.ofFloat(selectorLayout, "translationX",getOffsetForLevel(selectedLevel),animation);
                    translate.setDuration(300);
                    translate.start();

                    translate.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            collapse(selectorLayout);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }
                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });

                    if(textID != -1)
                    {
                        labelText.setText(context.getResources().getText(textID));
                        labelText.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        labelText.setVisibility(View.GONE);
                    }

                    // Uses the theme ids resolved at expansion; collapse later swaps in fixed
                    // drawables.
                    iconView.setImageDrawable(context.getResources().getDrawable(selectedLevel == 5 ? selectedDrawableId : unselectedDrawableId));

                    if(listener != null)
                        listener.onLevelSelected(listenerValue);
                }
            }
        };
    }

    public void setListener(SignalInfoListener listener) {
        this.listener = listener;
    }

    public void clearListener() {
        listener = null;
    }
}
