/*
 * A status badge: a rounded strip with a spinner or an icon beside a short text. It fades in and
 * later fades out and removes itself from its parent. The constructors build the child views once
 * through init. setType switches between the spinner and the error or done icon. show records the
 * parent and fades the badge in. hideAfter schedules a fade-out; hideAnimationSucceded then
 * removes the view 500 ms after the fade ends, while hideNow removes it at once without animation.
 */
package com.cynovel.staroeradio.views;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cynovel.staroeradio.R;

public class StatusView extends LinearLayout {
    private static final int s_activityViewId = 303030;
    private static final int s_imageViewId = 202020;
    private static final int s_textViewId = 101010;

    private ProgressBar m_activityView;
    private LinearLayout m_contentView;
    private ImageView m_imageView;
    private TextView m_textView;
    /**
     * Only stored by the constructor; it reaches the layout params only when setGravityType runs
     * updateGravity.
     */
    private StatusViewGravity m_gravity;
    private StatusViewType m_type;
    /**
     * Set by show and used by both removal paths; while it is null, hideNow and the fade-out end
     * do not remove the view.
     */
    private View m_parent;
    /**
     * Hide fade length in seconds. The delayed runnable reads this field when it runs, so a later
     * hideAfter call also changes the length of an earlier pending hide.
     */
    private int m_hideAnimationDuration;

    public StatusView(Context context)
    {
        this(context, StatusViewGravity.STATUS_VIEW_GRAVITY_UNDEFINED, StatusViewType.STATUS_VIEW_TYPE_ACTIVITY);
    }

    public StatusView(Context context, StatusViewGravity gravity, StatusViewType type)
    {
        super(context);
        m_gravity = gravity;
        m_type = type;
        init();
    }

    public void setGravityType(StatusViewGravity gravity)
    {
        m_gravity = gravity;
        updateGravity();
    }
    public void setType(StatusViewType type)
    {
        m_type = type;
        updateType();
    }

    public void setText(String text)
    {
        m_textView.setText(text);
    }

    public StatusViewType type()
    {
        return m_type;
    }

    /**
     * The caller must already have added the view to parent; this method only records it for later
     * removal. The fade runs 0 to 1 over 1000 ms, and fill-after keeps the final alpha.
     */
    public void show(View parent)
    {
        m_parent = parent;
        AnimationSet prompt_animation = new AnimationSet(false);
        prompt_animation.setFillAfter(true);
        prompt_animation.setFillEnabled(true);

        Animation alpha_animation = new AlphaAnimation(0.0f, 1.0f);

        alpha_animation.setDuration(1000);
        prompt_animation.addAnimation(alpha_animation);

        startAnimation(prompt_animation);

        // Needed because init leaves the view INVISIBLE.
        setVisibility(View.VISIBLE);
    }

    /**
     * Both arguments are in seconds. For example, hideAfter(2, 1) waits 2000 ms, fades over 1000
     * ms, and removes the view 500 ms after that. The no-argument Handler binds to the calling
     * thread's Looper, so this must be called on a thread that has one, such as the UI thread.
     */
    public void hideAfter(int seconds, int animateDuration)
    {
        m_hideAnimationDuration = animateDuration;
        if (seconds == 0) {
            hide(m_hideAnimationDuration);
        }
        else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    hide(m_hideAnimationDuration);
                }
            }, seconds*1000);
        }
    }

    public void hideNow()
    {
        if (m_parent != null) {
            ((ViewGroup)m_parent).removeView(this);
        }
    }

    private void init()
    {
        // Inside a LinearLayout subclass, LayoutParams resolves to LinearLayout.LayoutParams.
        LayoutParams layout_params = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
        );
        setLayoutParams(layout_params);
        setPadding(10, 10, 10, 10);
        setOrientation(VERTICAL);

        m_contentView = new LinearLayout(getContext());
        m_contentView.setLayoutParams(new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
        ));
        m_contentView.setPadding(5, 5, 5, 5);
        ((LinearLayout.LayoutParams) m_contentView.getLayoutParams()).gravity = Gravity.CENTER;
        addView(m_contentView);
        m_contentView.setMinimumHeight(60);
        m_contentView.setBackgroundResource(R.drawable.round_shape);

        m_activityView = new ProgressBar(getContext());
        m_activityView.setLayoutParams(new LayoutParams(50, 50));
        ((LinearLayout.LayoutParams) m_activityView.getLayoutParams()).gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        m_activityView.setPadding(5, 5, 5, 5);
        m_contentView.addView(m_activityView);

        m_imageView = new ImageView(getContext());
        m_imageView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        ((LinearLayout.LayoutParams) m_imageView.getLayoutParams()).gravity = Gravity.CENTER_VERTICAL| Gravity.LEFT;
        m_imageView.setPadding(5, 5, 5, 5);
        m_contentView.addView(m_imageView);

        // Must run after the progress bar and image view exist, because updateType dereferences
        // both; it does not touch the text view, which is created afterwards.
        updateType();

        m_textView = new TextView(getContext());
        m_textView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        ((LinearLayout.LayoutParams) m_textView.getLayoutParams()).gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        m_textView.setTextSize(12);
        m_textView.setPadding(5, 5, 5, 5);
        m_contentView.addView(m_textView);

        setVisibility(INVISIBLE);
    }

    private void updateGravity() {
        // The cast needs FrameLayout.LayoutParams, which the view has once a FrameLayout parent
        // has added it. STATUS_VIEW_GRAVITY_UNDEFINED matches no case, so the params stay as they
        // are.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)getLayoutParams();
        switch (m_gravity) {
            case STATUS_VIEW_GRAVITY_TOP:
                params.gravity = (Gravity.TOP | Gravity.CENTER);
                break;
            case STATUS_VIEW_GRAVITY_CENTER:
                params.gravity = (Gravity.CENTER);
                break;
            case STATUS_VIEW_GRAVITY_BOTTOM:
                params.gravity = (Gravity.BOTTOM);
                break;
        }
    }
    private void updateType()
    {
        // In the activity type the icon is INVISIBLE and keeps its space; in the other types the
        // spinner is GONE and takes no space.
        if (m_type == StatusViewType.STATUS_VIEW_TYPE_ACTIVITY) {
            m_activityView.setVisibility(VISIBLE);
            m_imageView.setVisibility(INVISIBLE);
            m_activityView.setEnabled(true);
            m_activityView.invalidate();
        }
        else {
            m_activityView.setVisibility(GONE);
            switch (m_type) {
                case STATUS_VIEW_TYPE_ERROR:
                    m_imageView.setImageResource(R.drawable.status_view_error);
                    break;
                case STATUS_VIEW_TYPE_FINISH:
                    m_imageView.setImageResource(R.drawable.status_view_done);
                    break;
            }
            m_imageView.setVisibility(VISIBLE);
        }
    }

    private void hide(int animateDuration)
    {
        AnimationSet prompt_animation = new AnimationSet(false);
        prompt_animation.setFillAfter(true);
        prompt_animation.setFillEnabled(true);

        Animation alpha_animation = new AlphaAnimation(1.0f, 0.0f);

        // animateDuration is in seconds; fill-after keeps the view transparent until it is
        // removed.
        alpha_animation.setDuration(animateDuration*1000);
        alpha_animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                hideAnimationSucceded();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        prompt_animation.addAnimation(alpha_animation);

        startAnimation(prompt_animation);
    }

    private void hideAnimationSucceded()
    {
        // Removal is posted with a 500 ms delay rather than done inside the animation-end
        // callback.
        if (m_parent != null && this != null) {
            Log.w("SR", "Try remove status view!");
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ((ViewGroup)m_parent).removeView(StatusView.this);
                }
            }, 500);
        }
    }

    public enum StatusViewType {
        STATUS_VIEW_TYPE_ACTIVITY,
        STATUS_VIEW_TYPE_FINISH,
        STATUS_VIEW_TYPE_ERROR
    }
    public enum StatusViewGravity {
        STATUS_VIEW_GRAVITY_UNDEFINED,
        STATUS_VIEW_GRAVITY_TOP,
        STATUS_VIEW_GRAVITY_CENTER,
        STATUS_VIEW_GRAVITY_BOTTOM
    }
}
