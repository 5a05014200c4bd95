/*
 * Truncates its own text with a trailing "..." so it fits either a set line count or, when no line
 * limit is set, the view's height. onTextChanged saves each outside change as the full text and
 * marks it stale. The next onDraw lays out that full text with StaticLayout, trims it word by word
 * and writes the result back through setText. A flag keeps that write from being taken as new full
 * text, and listeners hear only when the ellipsized state flips. The platform's own ellipsizing is
 * switched off.
 */
package com.cynovel.staroeradio.views;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class EllipsizingTextView extends TextView {
    /**
     * Called from resetText only when the ellipsized flag actually changes, not on every redraw.
     */
    public interface EllipsizeListener {
        void ellipsizeStateChanged(boolean ellipsized);
    }

    private static final String ELLIPSIS = "...";

    /**
     * Listeners are called in the order they were added; a listener added twice is called twice,
     * and each removal drops one entry.
     */
    private final List<EllipsizeListener> ellipsizeListeners = new ArrayList<>();
    private boolean isEllipsized;
    private boolean isStale;
    private boolean programmaticChange;
    private String fullText;
    /**
     * -1 means no line limit, which makes resetText fit the text to the view height instead of to
     * a line count.
     */
    private int maxLines = -1;
    private float lineSpacingMultiplier = 1.0f;
    private float lineAdditionalVerticalPadding = 0.0f;

    public EllipsizingTextView(Context context) {
        super(context);
    }

    public EllipsizingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EllipsizingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Adds an {@link EllipsizeListener} to be notified when the ellipsized state of the text changes.
     */
    public void addEllipsizeListener(EllipsizeListener listener) {
        if (listener == null) {
            throw new NullPointerException();
        }
        ellipsizeListeners.add(listener);
    }

    /**
     * Removes an {@link EllipsizeListener} from being notified when the ellipsized state
     * of the text changes.
     */
    public void removeEllipsizeListener(EllipsizeListener listener) {
        ellipsizeListeners.remove(listener);
    }

    /**
     * Returns <code>true</code> if the text is currently ellipsized.
     */
    public boolean isEllipsized() {
        return isEllipsized;
    }

    @Override
    public void setMaxLines(int maxLines) {
        this.maxLines = maxLines;
        super.setMaxLines(maxLines);
    }

    @Override
    public int getMaxLines() {
        // Returns the value stored by setMaxLines here, -1 until that is called.
        return maxLines;
    }

    public int getMaxLinesCount() {
        return maxLines;
    }

    @Override
    public void setLineSpacing(float add, float mult) {
        // Kept so createWorkingLayout measures with the same spacing the TextView draws with.
        this.lineAdditionalVerticalPadding = add;
        this.lineSpacingMultiplier = mult;
        super.setLineSpacing(add, mult);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);

        // Do not process changes that we made.
        if (!programmaticChange) {
            // The untrimmed text is the source for every later truncation, so a shortened text
            // written by resetText must never replace it.
            fullText = text.toString();
            isStale = true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (isStale) {
            // The setEllipsize override below ignores its argument, so super is called directly to
            // clear any platform ellipsizing that would cut the text a second time.
            super.setEllipsize(null);
            resetText();
        }
        super.onDraw(canvas);
    }

    private void resetText() {
        int maxLines = getMaxLinesCount();
        String workingText = fullText;
        boolean ellipsized = false;
        if (maxLines == -1) {
            // Without a line limit the test is layout height against getHeight(); the first cut is
            // at the end of the last line, so the loop below does all the shortening.
            Layout layout = createWorkingLayout(workingText);
            final int textHeight = layout.getHeight();
            final int viewHeight = getHeight();
            if (textHeight <= viewHeight) {
                ellipsized = false;
            } else {
                // Check with ellipsis
                int lineCount = layout.getLineCount();
                int endIndex = layout.getLineEnd(lineCount - 1);
                workingText = fullText.substring(0, endIndex).trim();
                layout = createWorkingLayout(workingText + ELLIPSIS);
                while (layout.getHeight() > viewHeight) {
                    int lastSpace = workingText.lastIndexOf(' ');
                    if (lastSpace == -1) {
                        break;
                    }
                    workingText = workingText.substring(0, lastSpace);
                    layout = createWorkingLayout(workingText + ELLIPSIS);
                }
                workingText += ELLIPSIS;
                ellipsized = true;
            }
        } else {
            Layout layout = createWorkingLayout(workingText);
            int lineCount = layout.getLineCount();

            if (lineCount <= maxLines) {
                ellipsized = false;
            } else {
                // Check with ellipsis
                int endIndex = layout.getLineEnd(maxLines - 1);
                workingText = fullText.substring(0, endIndex).trim();
                layout = createWorkingLayout(workingText + ELLIPSIS);
                while (layout.getLineCount() > maxLines) {
                    int lastSpace = workingText.lastIndexOf(' ');
                    if (lastSpace == -1) {
                        break;
                    }
                    workingText = workingText.substring(0, lastSpace);
                    layout = createWorkingLayout(workingText + ELLIPSIS);
                }
                workingText += ELLIPSIS;
                ellipsized = true;
            }
        }
        // Writing only when the text differs avoids calling setText, and so another layout, on
        // every draw.
        String currentText = getText().toString();
        // Update text field if needs
        if (!workingText.equals(currentText)) {
            // The flag is cleared in finally so an exception in setText cannot leave later outside
            // changes ignored.
            programmaticChange = true;
            try {
                setText(workingText);
            } finally {
                programmaticChange = false;
            }
        }
        isStale = false;

        // Notify listeners about state changes
        if (ellipsized != isEllipsized) {
            isEllipsized = ellipsized;
            for (EllipsizeListener listener : ellipsizeListeners) {
                listener.ellipsizeStateChanged(ellipsized);
            }
        }
    }

    private Layout createWorkingLayout(String workingText) {
        // Layout width is the view width minus left and right padding, so the result only matches
        // the drawn text once the view has been laid out.
        return new StaticLayout(workingText, getPaint(), getWidth() - getPaddingLeft() -
                getPaddingRight() , Layout.Alignment.ALIGN_NORMAL, lineSpacingMultiplier,
                lineAdditionalVerticalPadding, false /* includepad */);
    }

    /**
     * The view ellipsizes the text itself, so the requested mode is ignored.
     */
    @Override
    public void setEllipsize(TextUtils.TruncateAt where) {
    }
}
