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
}
