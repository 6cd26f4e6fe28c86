/*
 * Shows the two login choices from the item_login layout and turns a tap on either into an
 * Activity start, the account login page or the registration page. Both constructors inflate
 * through BaseView and then route both texts' clicks back to this view's onClick.
 */
package cn.velnebex.aider.ttpao.page.section;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;

import cn.velnebex.aider.ttpao.R;
import cn.velnebex.aider.ttpao.page.LoginSybPage;
import cn.velnebex.aider.ttpao.page.RegisterPage;
import cn.velnebex.aider.ttpao.page.base.BaseView;

/**
 * Login choices shown on the login page and as the logged-out view of the "me" tab: log in with
 * an account, or register one.
 */
public class LoginSection extends BaseView {

    public LoginSection(Context context) {
        super(context, R.layout.item_login);
        init();
    }

    public LoginSection(Context context, AttributeSet attrs) {
        super(context, attrs, R.layout.item_login);
        init();
    }

    private void init() {
        findViewById(R.id.syb_text).setOnClickListener(this);
        findViewById(R.id.register_text).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        Intent intent;
        // Ids other than the two texts return early, so the start code below only runs once an
        // intent has been built.
        switch (v.getId()) {
            case R.id.syb_text:
                intent = new Intent(getContext(), LoginSybPage.class);
                break;
            case R.id.register_text:
                intent = new Intent(getContext(), RegisterPage.class);
                break;
            default:
                return;
        }
        // The same no-animation flag MyHomeSection uses when it opens its pages.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        getContext().startActivity(intent);
    }
}
