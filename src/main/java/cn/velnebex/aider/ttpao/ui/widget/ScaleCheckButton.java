/*
 * Builds a check box styled as an icon over a caption, taken from the topIcon and bottomText
 * attributes. The icon is refitted through ScaleRadioButton.fitTopIcon, with the new height,
 * whenever the size changes.
 */
package cn.velnebex.aider.ttpao.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.CheckBox;

import cn.velnebex.aider.ttpao.R;

/**
 * A checkable button showing an icon (topIcon) over a line of text (bottomText). The icon is
 * scaled down to fit the room left above the text.
 */
public class ScaleCheckButton extends CheckBox {

    public ScaleCheckButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Either attribute may be absent, which gives a null icon or null text.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScaleCheckButton);
        Drawable topIcon = a.getDrawable(R.styleable.ScaleCheckButton_topIcon);
        CharSequence bottomText = a.getText(R.styleable.ScaleCheckButton_bottomText);
        a.recycle();

        // no check mark: the icon shows the state
        setButtonDrawable(null);
        // The text sits at the bottom centre, with the top drawable above it.
        setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        setText(bottomText);
        setCompoundDrawablesWithIntrinsicBounds(null, topIcon, null, null);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // This runs on every size change, including the first layout, because the height is not
        // yet known in the constructor.
        ScaleRadioButton.fitTopIcon(this, h);
    }
}
