/*
 * Shows a settings screen whose list items check for an app upgrade, log out, open the guide and
 * about web pages, open feedback, and switch a floating circle on or off. Network callbacks and a
 * background check do not touch views themselves; they post Messages carrying a what code and an
 * arg1 result to the handler, and handleMessage applies them to the UI. The float toggle is only
 * looked up after the background check reports an installed package with loaded settings, so later
 * code tests floatToggle for null. Broadcasts keep the downloading flag and the toggle state in
 * step with the download service and package sync. Every click ends by sending an analytics event
 * with a "type" entry.
 */
package cn.velnebex.aider.ttpao.page;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;
import android.widget.ToggleButton;

import cn.velnebex.aider.ttpao.MainApp;
import cn.velnebex.aider.ttpao.R;
import cn.velnebex.aider.ttpao.util.AppVersion;
import cn.velnebex.aider.ttpao.util.DensityUtil;
import cn.velnebex.aider.ttpao.util.TaskRunner;
import cn.velnebex.aider.ttpao.crash.ErrorLog;
import cn.velnebex.aider.ttpao.io.db.model.FloatSettings;
import cn.velnebex.aider.ttpao.io.remote.PageUrls;
import cn.velnebex.aider.ttpao.io.remote.promise.request.LogoutRequest;
import cn.velnebex.aider.ttpao.io.remote.promise.request.UpgradeRequest;
import cn.velnebex.aider.ttpao.io.remote.promise.callback.ResponseCallback;
import cn.velnebex.aider.ttpao.io.remote.promise.pojo.BaseResponse;
import cn.velnebex.aider.ttpao.io.remote.promise.pojo.UpgradePojo;
import cn.velnebex.aider.ttpao.page.base.BaseActivity;
import cn.velnebex.aider.ttpao.page.dialog.ConfirmDialog;
import cn.velnebex.aider.ttpao.page.dialog.LoadingDialog;
import cn.velnebex.aider.ttpao.page.launch.PageLauncher;
import cn.velnebex.aider.ttpao.service.DownloadService;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class SettingPage extends BaseActivity {

    /**
     * Message what codes; handleMessage switches on these to tell which operation finished.
     */
    private final int WHAT_LOGOUT = 0;
    private final int WHAT_UPGRADE = 1;
    private final int WHAT_FLOAT = 2;

    /**
     * arg1 result codes shared by logout and upgrade messages; handleMessage only compares them,
     * so their values matter only as distinct labels.
     */
    private final int RESULT_SUCCESS = 5;
    private final int RESULT_SERVER_DOWN = 6;
    /**
     * Set when an upgrade download is started from a confirm dialog and cleared by UPDATE_UI
     * broadcasts for the current task; while true, a new upgrade check shows a toast instead of
     * the dialog.
     */
    boolean downloading;

    private Button logoutButton;
    private LoadingDialog logoutDialog;
    private LoadingDialog upgradeDialog;
    private ToggleButton floatToggle;

    /**
     * Loaded in onCreate and reloaded on package sync; setFloatEnabled writes its circle-open flag
     * back through the game package DAO.
     */
    FloatSettings floatSettings;
    MainApp mainApp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setHeader inflates main_setting, so every findViewById below depends on it running
        // first.
        setHeader(getText(R.string.page_title_setting).toString(), R.layout.main_setting, new int[] {
        	R.drawable.go_back_icon
        });
        
        // Both dialogs are created once, reused for every request, and dismissed in onDestroy.
        logoutDialog = new LoadingDialog(this, true);
        upgradeDialog = new LoadingDialog(this, true);

        mainApp = MainApp.getInstance();
        findViewById(R.id.check_update_txt).setOnClickListener(this);
        
        logoutButton = ((Button) findViewById(R.id.logout_btn));
        findViewById(R.id.guide_txt).setOnClickListener(this);
        findViewById(R.id.suggest_text).setOnClickListener(this);
        findViewById(R.id.about_us_txt).setOnClickListener(this);
        // The logout button is made visible only when logged in; otherwise it keeps the visibility
        // set in the layout.
        if(mainApp.isLoggedIn()){
            logoutButton.setVisibility(View.VISIBLE);
        }
        logoutButton.setOnClickListener(this);
        floatSettings = mainApp.getGameInfo();
        // The installed-package check runs off the UI thread; its result comes back as a
        // WHAT_FLOAT message with arg1 1 when a package is installed and settings exist, else 0,
        // and only arg1 1 reveals the toggle section.
        TaskRunner.execute(new Runnable() {
			@Override
			public void run() {
                Message message = new Message();
                message.what = WHAT_FLOAT;
                message.arg1 = (mainApp.hasAnyPkgInstalled() && floatSettings != null) ? 1 : 0;
                handler.sendMessage(message);
			}
		});
        // The package sync end broadcast lets onBroadcastReceived refresh the toggle from re-read
        // settings.
        registerAction("local.GAME_PKG_SYNC_END_ACTION");
    }

    /**
     * Sets the toggle's look (left gravity with 8dp left padding when on, right gravity with 5dp
     * right padding when off) and stores the flag as 1 or 0, saving only when it changed, so
     * repeated calls with the same state write nothing.
     */
    private void setFloatEnabled(boolean enabled) {
        if (floatToggle != null) {
            if (enabled) {
                floatToggle.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                floatToggle.setPadding(DensityUtil.dipToPx(this, 8.0F), 0, 0, 0);
            } else {
                floatToggle.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                floatToggle.setPadding(0, 0, DensityUtil.dipToPx(this, 5.0F), 0);
            }
        }
        int newState = enabled ? 1 : 0;
        if (floatSettings.getFloatCircleOpen() != newState) {
            floatSettings.setFloatCircleOpen(newState);
            mainApp.getDataManager().getGamePkgDao().save(floatSettings);
        }
    }
    
    @Override
    public void onClick(View v) {
        // Collects the analytics "type" for the clicked item; a click with no put, such as the
        // back icon, sends an empty map.
        HashMap<String,String> map = new HashMap<String,String>();
        switch(v.getId()){
            // The header's back icon closes the page.
            case R.id.first_mixed_btn:
                finish();
                break;
            case R.id.check_update_txt:
                map.put("type", "upload");
                // The loading dialog stays up until handleMessage gets WHAT_UPGRADE, which both
                // callbacks send.
                upgradeDialog.show();
                // Results are forwarded through the handler instead of being handled in the
                // callback; success carries the UpgradePojo in obj, failure sends only the
                // server-down code and logs the error.
                new UpgradeRequest().send(new ResponseCallback<UpgradePojo>() {
                    @Override
                    public void onSuccess(BaseResponse response) {
                        UpgradePojo upgradePojo = (UpgradePojo) response;
                        Message message = new Message();
                        message.what = WHAT_UPGRADE;
                        message.arg1 = RESULT_SUCCESS;
                        message.obj = upgradePojo;
                        handler.sendMessage(message);
                    }
                    @Override
                    public void onFailure(Exception e) {
                        Message message = new Message();
                        message.what = WHAT_UPGRADE;
                        message.arg1 = RESULT_SERVER_DOWN;
                        handler.sendMessage(message);
                        ErrorLog.logError("upgrade package server error:" + e.getMessage());
                    }
                });
                break;

            case R.id.logout_btn:
                map.put("type","quit");
                logoutDialog.show();
                new LogoutRequest().send(new ResponseCallback(){
					@Override
					public void onSuccess(BaseResponse res) {
						// The local session is cleared only after the server confirms; on failure
						// the user stays logged in and just sees a toast.
						MainApp.getInstance().logout();
                        Message message = new Message();
                        message.what = WHAT_LOGOUT;
                        message.arg1 = RESULT_SUCCESS;
                        handler.sendMessage(message);
					}

					@Override
					public void onFailure(Exception e) {
                        Message message = new Message();
                        message.what = WHAT_LOGOUT;
                        message.arg1 = RESULT_SERVER_DOWN;
                        handler.sendMessage(message);
                        ErrorLog.logError("logout account server error:" + e.getMessage());
					}
                });
                
                break;
            case R.id.guide_txt:
                map.put("type","how");
                // Opens the float guide in a web page titled from a string resource, with the URL
                // built by PageUrls from the "float-guide" key.
                PageLauncher.startWebApp(this, MainApp.getInstance().getResources().getString(R.string.app_float_guide),
                        PageUrls.getUrl(this, "float-guide"));
                break;
            case R.id.suggest_text:
                map.put("type","feedback");
                Intent suggestIntent = new Intent(this, SuggestPage.class);
                suggestIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(suggestIntent);
                break;
            case R.id.about_us_txt:
                PageLauncher.startWebApp(this, MainApp.getInstance().getResources().getString(R.string.page_title_about_us),
                        PageUrls.getUrl(this, "about-us"));
                map.put("type","about");
                break;
        }
        // Sent for every click, including ids that matched no case.
        MobclickAgent.onEvent(SettingPage.this,"setting_list",map);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses both dialogs so none stays attached after the page is destroyed.
        if(upgradeDialog != null){
            upgradeDialog.dismiss();
        }
        if(logoutDialog != null){
            logoutDialog.dismiss();
        }
    }

    @Override
    protected final void onBroadcastReceived(Context context, final Intent intent) {
        super.onBroadcastReceived(context, intent);
        String action = intent.getAction();
        // UPDATE_UI broadcasts carry a flag and a task id; flag 11 or 14 for the task
        // DownloadService currently reports clears downloading, so the next upgrade check shows
        // its dialog again.
        if (action.equals("com.muji.ttpao.action.UPDATE_UI")) {
            int type = intent.getIntExtra("flag", 0);
            int taskId = intent.getIntExtra("id", 0);
            switch (type) {
                case 11:
                    if (DownloadService.getTaskId() == taskId) {
                        downloading = false;
                    }
                    break;
                case 14:
                    if (DownloadService.getTaskId() == taskId) {
                        downloading = false;
                    }
                    break;
            }
        }
        // Acts only once the toggle exists, that is after a WHAT_FLOAT message with arg1 1; a
        // nonzero stored flag means checked.
        if ("local.GAME_PKG_SYNC_END_ACTION".equals(action) && floatToggle != null) {
            floatSettings = mainApp.getGameInfo();
            floatToggle.setChecked(floatSettings.getFloatCircleOpen() != 0);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch(msg.what){
            // The loading dialog is dismissed first for both outcomes.
            case WHAT_LOGOUT:
                logoutDialog.dismiss();
                switch (msg.arg1) {
                    case RESULT_SUCCESS:
                        // On success the button is hidden, a toast is shown and the page closes.
                        logoutButton.setVisibility(View.GONE);
                        Toast.makeText(this, getString(R.string.account_logout_success), Toast.LENGTH_SHORT).show();
                        finish();
                        break;
                    case RESULT_SERVER_DOWN:
                        Toast.makeText(this, getString(R.string.state_server_is_down), Toast.LENGTH_SHORT).show();
                        break;
                }
                break;
                
            case WHAT_UPGRADE:
                upgradeDialog.dismiss();
                switch (msg.arg1) {
                    case RESULT_SUCCESS:
                    // obj is the UpgradePojo from onSuccess; the try block logs and swallows any
                    // exception raised while reading it or building the dialog.
                    final UpgradePojo upgrade = (UpgradePojo) msg.obj;
                    try {
                        // existNew 0 means no newer version; any other value builds a dialog with
                        // the current version name from AppVersion and newVn from the server.
                        if (upgrade.existNew == 0) {
                            Toast.makeText(SettingPage.this, getString(R.string.app_is_the_latest_version), Toast.LENGTH_SHORT).show();
                        } else {
                            ConfirmDialog dialog = new ConfirmDialog(this);
                            dialog.withTitle(getText(R.string.app_version_title).toString());
                            String oldVersion = AppVersion.getVersionName();
                            String newVersion = upgrade.newVn;
                            dialog.withContent(getText(R.string.app_current_version) + oldVersion + "\n"
                                    + getText(R.string.app_latest_version) + newVersion);
                            dialog.withConfirmListener(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    DownloadService.startDownload(SettingPage.this, SettingPage.getStringById(R.string.app_updating), getPackageName(), upgrade.downUrl);
                                    downloading = true;
                                }
                            });
                            // isForce 1 makes confirm also call setForceUpdate and
                            // updateAfterForce after starting the download, and turns cancel into
                            // a quit button that calls quitApp; any other value keeps a plain
                            // cancel.
                            if (upgrade.isForce == 1) {
                                dialog.withConfirmListener(new DialogInterface.OnClickListener(){

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        downloading = true;
                                        DownloadService.startDownload(SettingPage.this, SettingPage.getStringById(R.string.app_updating), getPackageName(),upgrade.downUrl);
                                        setForceUpdate(upgrade.isForce);
                                        updateAfterForce();
                                    }
                                });
                                dialog.setCancelText(MainApp.getInstance().getResources().getString(R.string.control_quit));
                                dialog.withCancelListener(new DialogInterface.OnClickListener(){
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        quitApp();
                                    }
                                });
                            } else {
                                dialog.withConfirmListener(new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        downloading = true;
                                        DownloadService.startDownload(SettingPage.this,
                                                SettingPage.getStringById(R.string.app_updating), getPackageName(), upgrade.downUrl);
                                    }
                                });
                                dialog.setCancelText(MainApp.getInstance().getResources().getString(R.string.control_cancel));
                            }
                            // A download already in progress shows only a toast, so the same
                            // update is not offered twice.
                            if (downloading) {
                                Toast.makeText(SettingPage.this, getString(R.string.app_is_downloading),
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                dialog.show();
                            }
                        }
                    } catch (Exception e) {
                        ErrorLog.logError("get upgrade package from json error:" + e.getMessage());
                    }
                    break;
                    case RESULT_SERVER_DOWN:
                        Toast.makeText(SettingPage.this, getString(R.string.state_server_is_down),
                                Toast.LENGTH_SHORT).show();
                        break;
                }
                break;
                
            case WHAT_FLOAT:
                // With arg1 0 the section keeps its layout visibility and floatToggle stays null.
                if (msg.arg1 > 0) {
                    findViewById(R.id.float_setting_linear).setVisibility(View.VISIBLE);
                    floatToggle = (ToggleButton)findViewById(R.id.toggle);
                    floatToggle.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The tap has already flipped the state. Turning off is reverted to on
                            // until the dialog is confirmed; only then is it switched off and
                            // saved. Turning on applies at once. Example: on, tap, isChecked
                            // false, reset to true, confirm, false and 0 saved.
                            if(!floatToggle.isChecked()){
                                floatToggle.setChecked(true);
                                ConfirmDialog dialog = new ConfirmDialog(SettingPage.this);
                                dialog.withTitle(getStringById(R.string.dialog_title_tip));
                                dialog.withContent(getStringById(R.string.dialog_content_is_sure));
                                dialog.withConfirmListener(new DialogInterface.OnClickListener(){
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        floatToggle.setChecked(false);
                                        setFloatEnabled(false);
                                    }
                                });
                                dialog.show();
                            }else{
                                floatToggle.setChecked(true);
                                setFloatEnabled(true);
                            }
                            HashMap<String,String> map = new HashMap<String,String>();
                            map.put("type","windows");
                            MobclickAgent.onEvent(SettingPage.this,"setting_list",map);
                        }
                    });
                    // The initial state comes from the stored flag; setFloatEnabled then only
                    // styles the toggle, since the flag already matches.
                    floatToggle.setChecked(floatSettings.getFloatCircleOpen() != 0);
                    setFloatEnabled(floatSettings.getFloatCircleOpen() != 0);
                }
                break;
                
        }
        // The message always reaches the base handler after local handling.
        return super.handleMessage(msg);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Registered on each resume so download status broadcasts reach onBroadcastReceived.
        registerAction("com.muji.ttpao.action.UPDATE_UI");
    }
}
