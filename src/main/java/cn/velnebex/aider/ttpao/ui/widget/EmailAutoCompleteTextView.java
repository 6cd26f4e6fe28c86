/*
 * Turns typed text into mail-address suggestions and checks the address when focus leaves. Every
 * filter pass rebuilds the adapter with the typed name joined to each fixed domain, then lets the
 * standard filter narrow that list against the typed text. The focus listener shows the
 * suggestions again on entry, sets an error on leaving with a malformed address, and then passes
 * the event on to the extra listener.
 */
package cn.velnebex.aider.ttpao.ui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import cn.velnebex.aider.ttpao.R;

import java.util.ArrayList;

/**
 * An email field that offers the common mail domains as completions for what is typed before the
 * "@". Leaving the field with an address of the wrong form shows an error on it.
 */
public class EmailAutoCompleteTextView extends AutoCompleteTextView {

    private static final String[] DOMAINS = {
            "qq.com", "163.com", "126.com", "sina.com", "sohu.com", "139.com", "yeah.net",
            "foxmail.com", "gmail.com", "hotmail.com", "outlook.com", "yahoo.com"
    };

    private ArrayAdapter<String> adapter;
    private View.OnFocusChangeListener extraFocusChangeListener;

    public EmailAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The list starts empty, and performFiltering fills it before each filter pass.
        adapter = new ArrayAdapter<String>(context, R.layout.item_auto_complete, R.id.content_textView, new ArrayList<String>());
        setAdapter(adapter);
        // Suggestions appear from the first typed character.
        setThreshold(1);

        setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // shows the completions again for what is already typed
                    if (getText().length() > 0) {
                        performFiltering(getText(), 0);
                    }
                } else if (getText().length() > 0 && isInvalidFormat()) {
                    setError(getContext().getString(R.string.error_email_format_not_match));
                }
                if (extraFocusChangeListener != null) {
                    extraFocusChangeListener.onFocusChange(v, hasFocus);
                }
            }
        });
    }

    /**
     * A second focus listener, called after the field's own one.
     */
    public void setExtraFocusChangeListener(View.OnFocusChangeListener listener) {
        extraFocusChangeListener = listener;
    }

    /**
     * True when the trimmed text is not an email address (an empty text included).
     */
    public boolean isInvalidFormat() {
        return !Patterns.EMAIL_ADDRESS.matcher(getText().toString().trim()).matches();
    }

    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        // The list holds the typed name with every domain; the adapter's prefix filter then keeps
        // the ones that match what was typed after the "@".
        String typed = text.toString().trim();
        // Only the first "@" splits the name: "bob@ex" gives the name "bob", and "bob@" lists
        // every domain.
        int at = typed.indexOf('@');
        String name = at >= 0 ? typed.substring(0, at) : typed;
        // Notifications are held back while the list is rebuilt, so the adapter is refreshed once,
        // after all domains are added.
        adapter.setNotifyOnChange(false);
        adapter.clear();
        // With nothing before the "@", the list stays empty and no suggestions show.
        if (!TextUtils.isEmpty(name)) {
            for (String domain : DOMAINS) {
                adapter.add(name + "@" + domain);
            }
        }
        adapter.notifyDataSetChanged();
        // The trimmed text is filtered, so leading or trailing spaces do not block a match.
        super.performFiltering(typed, keyCode);
    }
}
