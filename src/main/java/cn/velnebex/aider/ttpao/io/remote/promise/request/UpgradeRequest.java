/*
 * Builds the app/upgrade request, answered as an UpgradePojo. The constructor itself puts this
 * app's versionCode and versionName from AppVersion, so there is nothing left for callers to set.
 */
package cn.velnebex.aider.ttpao.io.remote.promise.request;

import cn.velnebex.aider.ttpao.io.remote.promise.pojo.UpgradePojo;
import cn.velnebex.aider.ttpao.util.AppVersion;

/**
 * Asks whether a newer app exists than this one (UpgradePojo); sends this app's version.
 */
public class UpgradeRequest extends BaseRequest {

    public UpgradeRequest() {
        super("app/upgrade", UpgradePojo.class, null);
        put("versionCode", AppVersion.getVersionCode());
        put("versionName", AppVersion.getVersionName());
    }
}
