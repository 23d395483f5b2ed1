/*
 * Stand-in for MPAndroidChart (v3.0 API), which is not served: a plain renderer that keeps what
 * it is given and draws it simply. Names of the animation curves (the stand-in does
 * not animate; an animation ends at once in its final state).
 */
package com.github.mikephil.charting.animation;

public class Easing {
    public enum EasingOption { Linear }
}
