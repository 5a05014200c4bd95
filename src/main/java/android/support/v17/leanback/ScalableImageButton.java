package android.support.v17.leanback;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

public class ScalableImageButton extends AppCompatImageView {


    public ScalableImageButton(Context context) {
        super(context);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public ScalableImageButton(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public ScalableImageButton(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        if (gainFocus) {
            zoom(1f, 1.08f, new PointF(getWidth() / 2, getHeight() / 2));
        } else {
            zoom(1.08f, 1f, new PointF(getWidth() / 2, getHeight() / 2));
        }
    }

    /**
     * Sets the view's scale with a basic animation.
     */
    @SuppressLint("NewApi")
    public void zoom(Float from, Float to, PointF axis) {
        /** set pivot first before using scaleView */
        setPivotX(axis.x);
        setPivotY(axis.y);

        scaleView(this, from, to, axis);
    }

    public void scaleView(View contentView, float startScale, float endScale, PointF axis) {
        Animation anim = new ScaleAnimation(
                startScale, endScale,                   //scale from startScale to endScale along X
                startScale, endScale,                   //scale from startScale to endScale along Y
                Animation.RELATIVE_TO_SELF, 0.5f,       //pivotX
                Animation.RELATIVE_TO_SELF, 0.5f);      //pivotY

        anim.setFillAfter(true); // keep the scaled state and do not reset animation
        anim.setDuration(200); //set the animation duration & speed
        contentView.startAnimation(anim); // start animation
    }
}
