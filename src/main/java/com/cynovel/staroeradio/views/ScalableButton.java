/*
 * A button that can take focus even in touch mode and, while focused, grows to 1.2 times its size
 * with a brighter text colour. On losing focus it shrinks back and the dim colour returns.
 * onFocusChanged drives zoom, which sets the view pivot and passes on to scaleView for a 200 ms
 * fill-after ScaleAnimation.
 */
package com.cynovel.staroeradio.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

public class ScalableButton extends AppCompatButton {

    public ScalableButton(Context context) {
        super(context);
        setFocusable(true);
        // Focusable in touch mode, so a touch can move focus here and trigger the zoom; all three
        // constructors apply the same setup.
        setFocusableInTouchMode(true);
        setTextColor(Color.parseColor("#A0A0A0"));
    }
 
    public ScalableButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setTextColor(Color.parseColor("#A0A0A0"));
    }
 
    public ScalableButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setTextColor(Color.parseColor("#A0A0A0"));
    }
 
    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        if(gainFocus) {
            // Both directions animate from a fixed start scale, so a focus change during a running
            // zoom jumps to 1.0 or 1.2 first.
            zoom(1.0f, 1.2f, new PointF(getWidth() / 2, getHeight() / 2));
            setTextColor(Color.parseColor("#ffffff"));
        }
        else {
            zoom(1.2f, 1.0f, new PointF(getWidth() / 2, getHeight() / 2));
            setTextColor(Color.parseColor("#A0A0A0"));
        }
     
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    }
    
    
    /**
     * setPivotX and setPivotY exist only from API 11, hence the lint suppression.
     */
    @SuppressLint("NewApi")
    public void zoom(final Float startScale, final Float endScale, final PointF pivot) {
        setPivotX(pivot.x);
        setPivotY(pivot.y);
        scaleView(this, startScale, endScale, pivot);
    }
    
    public void scaleView(View v, float startScale, float endScale, PointF pivot) {
        // The animation pivots on the view centre through RELATIVE_TO_SELF 0.5, regardless of the
        // pivot argument or the view pivot set in zoom.
        Animation anim = new ScaleAnimation(
                startScale, endScale, // Start and end values for the X axis scaling
                startScale, endScale, // Start and end values for the Y axis scaling
                Animation.RELATIVE_TO_SELF, 0.5f, // Pivot point of X scaling
                Animation.RELATIVE_TO_SELF, 0.5f); // Pivot point of Y scaling
        anim.setFillAfter(true); // Needed to keep the result of the animation
        anim.setDuration(200);
        v.startAnimation(anim);
    }
}
