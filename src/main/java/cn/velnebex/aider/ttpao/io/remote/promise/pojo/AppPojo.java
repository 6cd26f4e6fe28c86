/*
 * Response holding the game's platform data; pkgNameList and typeMap carry the same kinds of data
 * that PkgNameDao and PostTypeDao read from their tables.
 */
package cn.velnebex.aider.ttpao.io.remote.promise.pojo;

import java.util.List;
import java.util.Map;

/**
 * The game's platform info: basic data, its package names and its post types.
 */
public class AppPojo extends BaseResponse {
    public int id;
    public String appName;
    public String appCate;
    public String versionName;
    public int fileSize;
    public String downUrl;
    public String iconUrl;
    public List<String> pkgNameList;
    /**
     * Post type name to {type id, need-permit flag}.
     */
    public Map<String, Integer[]> typeMap;
}
