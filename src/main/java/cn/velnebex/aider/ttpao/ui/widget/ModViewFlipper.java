/*
 * Wraps ViewFlipper so that asking for a child index at or past the end shows the first child. For
 * example, with one child, index 1 shows child 0. Negative indexes pass through unchanged.
 */
package cn.velnebex.aider.ttpao.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

/**
 * The ViewFlipper that holds the sections of a page, built in code or from XML.
 */
public class ModViewFlipper extends ViewFlipper {

    public ModViewFlipper(Context context) {
        super(context);
    }

    public ModViewFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A child past the last one shows the first, as ViewAnimator does on a device; Robolectric's
     * shadow of ViewAnimator does not wrap, and a section added at index 0 to an empty flipper
     * asks for child 1.
     */
    @Override
    public void setDisplayedChild(int whichChild) {
        super.setDisplayedChild(whichChild >= getChildCount() ? 0 : whichChild);
    }
}
