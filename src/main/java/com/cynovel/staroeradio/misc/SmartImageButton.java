/*
 * ImageButton that swaps its background between a pressed and an unpressed drawable and works as
 * either a momentary button or a sticky toggle. The touch listener installed by init calls
 * onTouchedDown on ACTION_DOWN and onTouchedUp on up, cancel or outside. Each call is gated by an
 * optional ButtonsBarListener. m_isAlreadyPushed carries state from the down handler to the up
 * handler. XML attributes supply the drawables and the sticky settings.
 */
package com.cynovel.staroeradio.misc;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import com.cynovel.staroeradio.R;

public class SmartImageButton extends ImageButton {
    protected int m_pressedResourceID;
    protected int m_unpressedResourceID;
    /**
     * Own selection flag: the overridden isSelected and setSelected use it instead of View's
     * selected state.
     */
    protected boolean m_selected;
    private boolean m_isSticky;
    private boolean m_canUnstick;
    private ButtonsBarListener m_barListener;
    /**
     * True when this press selected the button on down, so the up handler of a sticky button
     * leaves it selected instead of toggling it back.
     */
    private boolean m_isAlreadyPushed;

    public SmartImageButton(Context context) {
        super(context);
        init();
    }

    /**
     * Both constructors call this. The attribute constructor calls it before reading attributes,
     * so XML values replace these defaults.
     */
    private void init() {
        m_selected = false;
        m_isSticky = false;
        m_canUnstick = true;
        m_isAlreadyPushed = false;
        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                SmartImageButton smartImageButton = (SmartImageButton) view;
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    if (canReceiveTouch()) {
                        smartImageButton.onTouchedDown();
                        // Returning false lets ImageButton handle the event too, so normal click
                        // handling still runs.
                        return false;
                    }
                    else
                        Log.w("SR", "Not can receive touch");
                }
                else if (motionEvent.getAction() == MotionEvent.ACTION_UP ||
                         motionEvent.getAction() == MotionEvent.ACTION_CANCEL ||
                         motionEvent.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    if (shouldClicked()) {
                        smartImageButton.onTouchedUp();
                        return false;
                    }
                }
                // Consume touches the bar listener rejected
                return true;
            }
        });
    }

    public SmartImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
        // Missing attributes leave the drawable ids at 0 and keep the non-sticky, unstickable
        // defaults.
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.SmartImageButton,
                0, 0);

        try {
            m_pressedResourceID = a.getResourceId(R.styleable.SmartImageButton_pressed, 0);
            m_unpressedResourceID = a.getResourceId(R.styleable.SmartImageButton_unpressed, 0);
            m_isSticky = a.getBoolean(R.styleable.SmartImageButton_sticky, false);
            m_canUnstick = a.getBoolean(R.styleable.SmartImageButton_canUnstick, true);
        } finally {
            a.recycle();
        }
        // Starts out showing the unpressed drawable.
        setSelected(false);
    }

    public void setPressedImageResource(int src) {
        m_pressedResourceID = src;
    }

    /**
     * Unlike setPressedImageResource, this also applies the new drawable at once by resetting to
     * unpressed.
     */
    public void setUnpressedImageResource(int src) {
        m_unpressedResourceID = src;
        setSelected(false);
    }

    public boolean isSticky() {
        return m_isSticky;
    }

    public boolean canUnstick() {
        return m_canUnstick;
    }

    public void setIsSticky(boolean isSticky) {
        m_isSticky = isSticky;
    }

    public void setCanUnstick(boolean canUnstick) {
        m_canUnstick = canUnstick;
    }

    public void onTouchedDown() {
        Log.w("SR", "*");
        if (!isSelected()) {
            m_isAlreadyPushed = true;
            setSelected(true);
        } else {
            m_isAlreadyPushed = false;
        }
    }

    /**
     * Sticky example: the first tap selects on down and sets m_isAlreadyPushed, so up keeps the
     * button selected. The second tap leaves the flag false on down, so up deselects, but only
     * when m_canUnstick is true. A non-sticky button always deselects on up.
     */
    public void onTouchedUp() {
        Log.w("SR", "**");
        if (m_isSticky) {
            if (!m_isAlreadyPushed) {
                if (isSelected()) {
                    if (m_canUnstick)
                        setSelected(false);
                } else {
                    setSelected(true);
                }
            }
        } else {
            setSelected(false);
        }
        m_isAlreadyPushed = false;
    }

    /**
     * Exceptions from setBackgroundResource, for example for an id of 0, are caught and printed.
     */
    public void setSelected(boolean selected) {
        try {
            m_selected = selected;
            if (selected) {
                setBackgroundResource(m_pressedResourceID);
            } else {
                setBackgroundResource(m_unpressedResourceID);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isSelected() {
        return m_selected;
    }

    /**
     * Lets a container such as a button bar veto touches separately for each button.
     */
    public interface ButtonsBarListener {
        public boolean canReceiveTouch(SmartImageButton who);
        public boolean shouldClicked(SmartImageButton who);
    }

    public void setButtonsBarListener(SmartImageButton.ButtonsBarListener listener) {
        m_barListener = listener;
    }

    /**
     * With no listener, every touch is accepted.
     */
    private boolean canReceiveTouch() {
        if (m_barListener != null)
            return m_barListener.canReceiveTouch(this);
        else
            return true;
    }

    private boolean shouldClicked() {
        if (m_barListener != null)
            return m_barListener.shouldClicked(this);
        else
            return true;
    }
}
