/*
 * Reports image changes on an ImageView to one optional listener, using setImageDrawable as the
 * single hook.
 */
package cn.velnebex.aider.ttpao.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that tells its ImageChangeListener each time an image is set on it (directly or
 * through setImageBitmap).
 */
public class DetectImageView extends ImageView {

    private ImageChangeListener imageChangeListener;

    public DetectImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageChangeListener(ImageChangeListener listener) {
        imageChangeListener = listener;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // The listener runs after super, so it already sees the new image. It is called for a null
        // drawable as well.
        if (imageChangeListener != null) {
            imageChangeListener.onImageChanged();
        }
    }

    public interface ImageChangeListener {
        void onImageChanged();
    }
}
