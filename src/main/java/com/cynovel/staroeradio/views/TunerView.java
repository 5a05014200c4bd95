/*
 * A touch-driven tuner dial. It stacks three layers in a FrameLayout: a stretched background
 * image, a rotatable PlateImageView, and an overlay image fitted by a matrix. onTouchEvent passes
 * events to a GestureDetector: horizontal drags rotate the plate, a tap on the left or right half
 * steps its state, and ACTION_UP settles a drag. cancelPanRecognizer blocks the current gesture
 * until its ACTION_UP. Plate state changes made by the user are forwarded to the listener, and
 * onLayout keeps the view's width a fixed multiple of its height.
 */
package com.cynovel.staroeradio.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cynovel.staroeradio.R;
import com.cynovel.staroeradio.activity.MainLayerActivityView;

public class TunerView extends FrameLayout {

    private GestureDetector m_gestureDetector;
    /**
     * True once a drag has started in the current gesture; cleared on ACTION_UP.
     */
    private boolean m_panGestureActivate;
    private ImageView m_overlayView;
    /**
     * False after cancelPanRecognizer; scroll and tap handling is skipped until the next ACTION_UP
     * resets it.
     */
    private boolean m_panGestureCanReceiveTouch;
    private boolean m_gestureRecognizerEnabled = true;
    private TunerViewListener m_listener;
    private PlateImageView m_plateView;
    private ImageView mBackImageView;

    public static interface TunerViewListener {
        public void tunerViewManualChangedChannel();
    }

    public TunerView(Context context)
    {
        super(context);
        init();
    }

    public TunerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public void setListener(TunerViewListener listener) {
        m_listener = listener;
    }

    public PlateImageView.PlateState getPlateState() {
        return m_plateView.getPlateState();
    }

    public void setPlateState(PlateImageView.PlateState state) {
        m_plateView.setPlateState(state);
    }

    /**
     * Has an effect only while a drag is in progress.
     */
    public void cancelPanRecognizer() {
        if (m_panGestureActivate)
            m_panGestureCanReceiveTouch = false;
    }

    public void enableGestureRecognizer(boolean enabled) {
        m_gestureRecognizerEnabled = enabled;
    }

    public void setPlateState(PlateImageView.PlateState state, boolean fullAlpha) {
        m_plateView.setPlateState(state, fullAlpha);
    }

    public void setPlateLight(boolean on) {
        m_plateView.setLight(on);
    }

    private void init()
    {
        m_panGestureCanReceiveTouch = true;
        m_gestureDetector = new GestureDetector(getContext(), new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true claims the gesture, so the detector goes on to receive the move
                // and up events of the touch.
                return true;
            }

            @Override
            public void onShowPress(MotionEvent e) {

            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (!m_panGestureCanReceiveTouch)
                    return false;

                if (m_panGestureActivate)
                    return false;
                int width = getMeasuredWidth();
                if (width <= 0)
                    return false;
                // A tap at or right of the midpoint counts as right; for example, with width 400,
                // x=200 gives right.
                boolean isRight = (e.getX() < (width/2.0)) ? false : true;
                m_plateView.updatePlateState(isRight);
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (!m_panGestureCanReceiveTouch)
                    return false;

                m_panGestureActivate = true;
                // distanceX is the previous x minus the current x, so dragging the finger 10 px
                // left passes 5 to the plate.
                rotatePlate(distanceX/2, false);
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {

            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return false;
            }
        });
        Log.w("SR", "Initializing tuner view");
        mBackImageView = new ImageView(getContext());
        LinearLayout.LayoutParams backImageParams = new LinearLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
        );
        mBackImageView.setLayoutParams(backImageParams);
        mBackImageView.setImageResource(R.drawable.back_tuner_overlay);
        mBackImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        mBackImageView.setPadding(0, 0, 0, 0);
        addView(mBackImageView);
        m_plateView = new PlateImageView(getContext());
        if (MainLayerActivityView.isTabMode()) {
            int p = getContext().getResources().getDimensionPixelSize(R.dimen.tunerview_padding);
            m_plateView.setPadding(p, p, p, p);
        } else {
            int p = getContext().getResources().getDimensionPixelSize(R.dimen.tunerview_padding);
            m_plateView.setPadding(p, p, p, p);
        }
        m_plateView.setListener(new PlateImageView.PlateImageViewListener() {
            @Override
            public void plateImageViewManualChangedState() {
                if (m_listener != null)
                    m_listener.tunerViewManualChangedChannel();
            }
        });
        addView(m_plateView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
        ));
        m_overlayView = new ImageView(getContext());
        m_overlayView.setImageResource(R.drawable.tuner_overlay);
        m_overlayView.setScaleType(ImageView.ScaleType.MATRIX);
        m_overlayView.setPadding(0, 0, 0, 0);
        addView(m_overlayView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
        ));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!m_gestureRecognizerEnabled)
            return false;

        if (event.getAction() == MotionEvent.ACTION_UP) {
            // A cancelled gesture ends here: both flags reset, and the up event never reaches the
            // detector.
            if (!m_panGestureCanReceiveTouch) {
                m_panGestureCanReceiveTouch = true;
                m_panGestureActivate = false;
                return false;
            }
            // Tells the plate to settle at its final position after a drag.
            if (m_panGestureActivate)
                rotatePlate(0, true);
            m_panGestureActivate = false;
        }
        // Up events of gestures that were not cancelled still reach the detector, so taps are
        // recognized.
        return m_gestureDetector.onTouchEvent(event);
    }

    private void rotatePlate(float dist, boolean finalPosition) {
        m_plateView.rotate(dist, finalPosition);
    }

    // Scales the overlay image to fit the view, centered horizontally and aligned to the bottom.
    private void layoutOverlay() {
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();

        // The cast requires the overlay drawable to be a bitmap.
        Bitmap img = ((BitmapDrawable) m_overlayView.getDrawable()).getBitmap();
        int originalImageWidth = img.getWidth();
        int originalImageHeight = img.getHeight();
        Matrix matrix = m_overlayView.getImageMatrix();

        float sx = w/(float)originalImageWidth;
        float sy = h/(float)originalImageHeight;
        // The smaller factor fits the whole image inside the view; the image is centered
        // horizontally and sits on the bottom edge. For example, a 860×500 view with a 1000×400
        // image gives scale 0.86, a 860×344 image, left 0 and top 156.
        float scale = Math.min(sx, sy);
        float leftOffset = (w - originalImageWidth*scale)/2;
        float topOffset = h - originalImageHeight*scale;
        Log.w("SR", "w=" + w + ";h=" + h + ";w=" + originalImageWidth + ";h=" + originalImageHeight + ";sx=" + scale + ";sy=" + scale);
        matrix.setScale(scale, scale);
        matrix.postTranslate(leftOffset, topOffset);
        m_overlayView.setImageMatrix(matrix);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        layoutOverlay();
        int height = getMeasuredHeight();
        int width;
        if (MainLayerActivityView.isTabMode()) {
             // Width comes from the measured height, for example 300 px giving 495 in tab mode or
             // 516 otherwise.
             width = (int) (height*1.65);
        } else {
            width = (int) (height*1.72);
        }

        // The cast requires a FrameLayout parent. setLayoutParams requests another layout pass, so
        // the new size applies on the next measure, while layoutOverlay above used the current
        // measured size.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
        params.height = height;
        params.width = width;
        setLayoutParams(params);
        super.onLayout(changed, left, top, right, bottom);
    }
}
