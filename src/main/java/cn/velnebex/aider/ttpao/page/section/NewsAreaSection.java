/*
 * Hosts an embedded browser layer above a launch button and a float-guide button. The launch
 * button branches on the installed package list taken from MainApp. With no package it offers a
 * download or shows a tip, depending on the configured game info and adId. With one package it
 * launches that package, and with several it opens a picker dialog. On MIUI, the first tap while
 * guide 4 is unseen shows a settings prompt instead. refreshGameList keeps the button logic and
 * the picker adapter on the same list.
 */
package cn.velnebex.aider.ttpao.page.section;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Toast;

import cn.velnebex.aider.ttpao.MainApp;
import cn.velnebex.aider.ttpao.R;
import cn.velnebex.aider.ttpao.io.db.model.FloatSettings;
import cn.velnebex.aider.ttpao.io.remote.PageUrls;
import cn.velnebex.aider.ttpao.page.adapter.GameListAdapter;
import cn.velnebex.aider.ttpao.page.base.BaseView;
import cn.velnebex.aider.ttpao.page.dialog.AttentionDialog;
import cn.velnebex.aider.ttpao.page.dialog.ConfirmDialog;
import cn.velnebex.aider.ttpao.page.dialog.SelectDialog;
import cn.velnebex.aider.ttpao.page.launch.PageLauncher;
import cn.velnebex.aider.ttpao.service.DownloadService;
import cn.velnebex.aider.ttpao.ui.widget.CenterRadioButton;
import cn.velnebex.aider.ttpao.util.AppInfo;
import cn.velnebex.aider.ttpao.util.DeviceInfo;
import cn.velnebex.aider.ttpao.webview.BrowserLayer;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 新闻页面
 */
public class NewsAreaSection extends BaseView {

    /**
     * Used for intents, dialogs and toasts; set in every constructor before initViews runs.
     */
    private Context context;

    private Button launchButton;
    private CenterRadioButton floatRadio;
    /**
     * Looked up by the tag "inner_browser_tag" rather than by id; reload repeats the lookup if
     * this is still null.
     */
    private BrowserLayer browserLayer;

    /**
     * Built once in initViews and bound to packageAdapter; tapping a row launches that package and
     * closes the dialog.
     */
    private SelectDialog versionDialog;
    private GameListAdapter packageAdapter;
    /**
     * The launch button branches on this list being null or empty, holding one entry, or holding
     * more than one.
     */
    private ArrayList<String> packageNames;
    /**
     * Stays 0 until setAdId is called; while it is 0, a tap with no package installed only shows a
     * tip, even when a download URL is configured.
     */
    private long adId;

    public NewsAreaSection(final Context context) {
        super(context, R.layout.item_news_area);
        this.context = context;
        initViews();
    }

    public NewsAreaSection(final Context context, AttributeSet attrs) {
        super(context, attrs, R.layout.item_news_area);
        this.context = context;
        initViews();
    }

    public NewsAreaSection(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, R.layout.item_news_area, defStyle);
        this.context = context;
        initViews();
    }

    /**
     * Runs from each constructor after super has inflated item_news_area, so findViewById finds
     * the inflated views; registering this class as the listener routes both buttons to onClick.
     */
    private void initViews() {
        browserLayer = (BrowserLayer) findViewWithTag("inner_browser_tag");
        launchButton = (Button) findViewById(R.id.launch_btn);
        floatRadio = (CenterRadioButton) findViewById(R.id.float_radio);

        launchButton.setOnClickListener(this);
        floatRadio.setOnClickListener(this);

        // The same list object is handed to the adapter, so the button logic and the picker start
        // in step.
        packageNames = MainApp.getInstance().getInstalledPkgNames();
        packageAdapter = new GameListAdapter(context, packageNames);
        versionDialog = new SelectDialog(context)
                .withTitle(getResources().getString(R.string.dialog_title_select_version))
                .withAdapter(packageAdapter)
                .withItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The position is resolved through the adapter, so the picker stays
                        // correct after refreshGameList pushes a new list with setPkgNames.
                        String pkgName = packageAdapter.getPkgName(position);
                        Intent appIntent = context.getPackageManager().getLaunchIntentForPackage(pkgName);
                        // getLaunchIntentForPackage returns null for a package with no launchable
                        // entry; nothing starts in that case, but the dialog is still dismissed
                        // below.
                        if (appIntent != null) {
                            context.startActivity(appIntent);
                        }
                        versionDialog.dismiss();
                    }
                });

    }

    /**
     * Loads the browser content, re-finding the layer by tag first if the field is null.
     */
    @Override
    public final void reload() {
        if (browserLayer == null) {
            browserLayer = (BrowserLayer) findViewWithTag("inner_browser_tag");
        }
        browserLayer.loadContent();
    }

    /**
     * Re-reads the installed packages and pushes them to the adapter, so the next tap and the
     * picker both see the new list.
     */
    public final void refreshGameList() {
        packageNames = MainApp.getInstance().getInstalledPkgNames();
        packageAdapter.setPkgNames(packageNames);
    }

    @Override
    public void onClick(View view) {
        // Lets BaseView handle the click first, then dispatches on the view id.
        super.onClick(view);

        switch (view.getId()) {
            case R.id.launch_btn:
                // No game package installed: the outcome is a toast, a not-installed tip, a
                // download prompt, or a not-open tip, checked in that order.
                if (packageNames == null || packageNames.size() == 0) {
                    //未安装游戏
                    final FloatSettings gameInfo = MainApp.getInstance().getGameInfo();
                    // Without game info there is nothing to offer, so only a short "cannot get
                    // data" toast is shown.
                    if (gameInfo == null) {
                        Toast.makeText(context,
                                MainApp.getInstance().getResources().getString(R.string.state_can_not_get_data),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        // The return stops the flow here, so a zero adId never reaches the
                        // download prompt.
                        if (adId == 0) {
                            final AttentionDialog attentionDialog = new AttentionDialog(context);
                            attentionDialog.withTitle(MainApp.getInstance().getResources().getString(R.string.dialog_title_tip))
                                    .withContent(MainApp.getInstance().getResources().getString(R.string.state_not_installed_tip))
                                    .withCancelButton(MainApp.getInstance().getResources().getString(R.string.control_confirm), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            attentionDialog.dismiss();
                                        }
                                    }).show();
                            return;
                        }
                        //有配置游戏信息 并配置了下载地址
                        if (!TextUtils.isEmpty(gameInfo.getDownUrl())) {
                            // On confirm, DownloadService receives the game id, name, download URL
                            // and icon URL, and then the guide detail page for adId opens.
                            final ConfirmDialog confirmDialog = new ConfirmDialog(context)
                                    .withTitle(MainApp.getInstance().getResources().getString(R.string.control_download_game))
                                    .withContent(MainApp.getInstance().getResources().getString(R.string.state_download_install))
                                    .withConfirmListener(new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            DownloadService.startDownloadIfIdle(context,
                                                    gameInfo.getGameId(),
                                                    gameInfo.getGameName(),
                                                    gameInfo.getDownUrl(),
                                                    gameInfo.getIconUrl());
                                            PageLauncher.startGuideDetail(context, adId);
                                        }
                                    });
                            // Replaces the confirm button label with the download label before
                            // showing.
                            confirmDialog.setConfirmText(MainApp.getInstance().getResources().getString(R.string.control_download));
                            confirmDialog.show();
                        } else {
                            //未配置游戏 下载地址
                            final AttentionDialog attentionDialog = new AttentionDialog(context);
                            attentionDialog.withTitle(MainApp.getInstance().getResources().getString(R.string.control_download_game))
                                    .withContent(MainApp.getInstance().getResources().getString(R.string.state_not_open))
                                    .withCancelButton(MainApp.getInstance().getResources().getString(R.string.control_confirm), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            attentionDialog.dismiss();
                                        }
                                    }).show();
                        }

                    }
                } else if (!MainApp.getInstance().isGuideUnseen(4) || !DeviceInfo.isMiui()) {
                    // Reached when a package is installed and either guide 4 has already been seen
                    // or the device is not MIUI. For example, on MIUI with guide 4 unseen, the
                    // first tap goes to the else branch, and every later tap comes here.
                    HashMap<String, String> attrMap = new HashMap<String, String>();
                    // A single package is launched directly with no picker; the "type" attribute
                    // records "one" or "many" for the analytics event.
                    if (packageNames.size() == 1) {
                        String pkgName = packageNames.get(0);
                        Intent appIntent = context.getPackageManager().getLaunchIntentForPackage(pkgName);
                        if (appIntent != null) {
                            context.startActivity(appIntent);
                        }
                        attrMap.put("type", "one");
                    } else {
                        versionDialog.show();
                        attrMap.put("type", "many");
                    }
                    // The event is logged even when the single package had no launch intent.
                    MobclickAgent.onEvent(context, "index_entergame", attrMap);
                } else {
                    //miui第一次进入游戏时

                    final ConfirmDialog confirmDialog = new ConfirmDialog(context);
                    // Confirming opens the system settings page for this app's own package and
                    // logs a separate event.
                    confirmDialog.withTitle(getResources().getString(R.string.float_guide_title))
                            .withContent(getResources().getString(R.string.float_guide_content))
                            .withConfirmListener(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    AppInfo.openAppSettings(context, context.getPackageName());
                                    MobclickAgent.onEvent(context, "index_entergamemiui");
                                }
                            })
                            .setConfirmText(getResources().getString(R.string.float_guide_btn));
                    confirmDialog.show();
                    // Marked as shown right after showing, so dismissing without confirming still
                    // sends the next tap to the normal launch path.
                    MainApp.getInstance().markGuideShown(4);

                }
                break;
            // Opens an in-app web page titled with app_float_guide, at the URL that PageUrls maps
            // to the key "float-guide".
            case R.id.float_radio:
                //悬浮窗新手引导
                PageLauncher.startWebApp(context,
                        MainApp.getInstance().getResources().getString(R.string.app_float_guide),
                        PageUrls.getUrl(context, "float-guide"));
                break;
            default:
                break;
        }
    }

    /**
     * Must be set before the launch button is tapped for the download path to be reachable.
     */
    public void setAdId(long adId) {
        this.adId = adId;
    }
}
