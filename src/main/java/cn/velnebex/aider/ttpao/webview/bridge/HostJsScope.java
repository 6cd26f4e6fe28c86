/*
 * Exposes host app operations to page JavaScript as static methods that each take the calling
 * WebView first and act through its Context. Calls fall into four groups: opening pages with
 * Intents, showing dialogs or toasts, reading user and device values, and delegating to the
 * hosting Activity when it is of one required type. A call on a host of any other type throws a
 * checked Exception whose message names the method. Results that arrive later go back through a
 * JsCallback. Methods that register long-lived listeners call markSuccess before handing the
 * callback over, so every later resolve reports status 1.
 */
package cn.velnebex.aider.ttpao.webview.bridge;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.Toast;

import cn.velnebex.aider.ttpao.MainApp;
import cn.velnebex.aider.ttpao.R;
import cn.velnebex.aider.ttpao.util.DensityUtil;
import cn.velnebex.aider.ttpao.util.DeviceInfo;
import cn.velnebex.aider.ttpao.io.remote.promise.util.JsonParamParser;
import cn.velnebex.aider.ttpao.io.remote.promise.pojo.SubCatePojo;
import cn.velnebex.aider.ttpao.io.remote.promise.pojo.UserInfo;
import cn.velnebex.aider.ttpao.media.CoolPlayer;
import cn.velnebex.aider.ttpao.page.CommentHubPage;
import cn.velnebex.aider.ttpao.page.GuideListPage;
import cn.velnebex.aider.ttpao.page.GuideSubCatePage;
import cn.velnebex.aider.ttpao.page.IndexPage;
import cn.velnebex.aider.ttpao.page.PosterDetailPage;
import cn.velnebex.aider.ttpao.page.ReplyCommentPage;
import cn.velnebex.aider.ttpao.page.SuggestPage;
import cn.velnebex.aider.ttpao.page.VideoCommentPage;
import cn.velnebex.aider.ttpao.page.VideoDetailPage;
import cn.velnebex.aider.ttpao.page.base.BaseActivity;
import cn.velnebex.aider.ttpao.page.base.BottomInputActivity;
import cn.velnebex.aider.ttpao.page.dialog.ConfirmDialog;
import cn.velnebex.aider.ttpao.page.launch.PageLauncher;
import cn.velnebex.aider.ttpao.service.DownloadService;
import cn.velnebex.aider.ttpao.webview.BaseWebView;
import cn.velnebex.aider.ttpao.window.CenterDialog;
import cn.velnebex.aider.ttpao.window.FloatCircle;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 宿主app暴露给页面js的接口
 */

@SuppressWarnings("unused") public class HostJsScope {

	/**
	 * A signed-out state yields 0 rather than null, so the page always receives a number.
	 */
	public static int getLoginUid(WebView webView) {
		UserInfo user = MainApp.getInstance().getCurrentUser();
		return user != null ? user.uid : 0;
	}

	public static boolean confirmLogin(WebView webView) {
		// Returns the negation of promptLoginIfNeeded, so a true result from that call reaches the
		// page as false.
		return !PageLauncher.promptLoginIfNeeded(webView.getContext());
	}

	public static void go2WebAppPage(WebView webView, String title, String url) {
		PageLauncher.startWebApp(webView.getContext(), title, url);
	}

	public static void go2NewsCommentPage(WebView webView, long commentId) {
		PageLauncher.startNewsComment(webView.getContext(), commentId);

	}

	public static void go2PostEditPage(WebView webView, long gameId, String gameName, int subCateId) {
		PageLauncher.startPostEdit(webView.getContext(), gameId, gameName, subCateId);
	}

	public static void alert(WebView webView, String msg) {
		// The title comes from a string resource; only the message text comes from the page.
		AlertDialog.Builder builder = new AlertDialog.Builder(webView.getContext());
		builder.setTitle(webView.getContext().getString(R.string.dialog_title_system_msg));
		builder.setMessage(msg);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialogInterface, int which) {
				dialogInterface.dismiss();
			}
		});
		// With cancel disabled, the back key and outside touches leave the dialog open, so only
		// the OK button dismisses it.
		builder.setCancelable(false);
		builder.create();
		builder.show();
	}

	public static void toast(WebView webView, String msg) {
		Toast.makeText(webView.getContext(), msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * duration goes to Toast unchanged; the platform's own constants are LENGTH_SHORT (0) and
	 * LENGTH_LONG (1).
	 */
	public static void toast(WebView webView, String msg, int duration) {
		Toast.makeText(webView.getContext(), msg, duration).show();
	}

	public static void playMediaByThirdApp(WebView webView, String url) {
		CoolPlayer.openInBrowser(webView.getContext(), url);
	}

	public static int getDeviceDpi(WebView webView) {
		return DensityUtil.getDensityDpi(webView.getContext());

	}

	/**
	 * These device getters read from DeviceInfo and never use the WebView; it is there only to
	 * match the signature every bridge method shares.
	 */
	public static String getUUID(WebView webView) {
		return DeviceInfo.getUuid();
	}

	public static String getIMEI(WebView webView) {
		return DeviceInfo.getImei();
	}

	public static String getIMSI(WebView webView) {
		return DeviceInfo.getImsi();
	}

	public static int getOsSdk(WebView webView) {
		return DeviceInfo.getApiLevel();
	}

	/**
	 * Returns true only when startActivity did not throw; any exception shows the
	 * join_qtroop_failed toast and returns false.
	 */
	public static boolean fastJoinQQGroup(WebView webView, String key) {

		boolean success = false;

		// The fixed prefix is joined directly to key, with no encoding applied to key here.
		String qidian = "http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D";
		Intent intent = new Intent();
		// The Intent has no action or component, so it resolves on the custom-scheme data URI
		// alone; if no app handles it, startActivity throws ActivityNotFoundException, which the
		// catch below turns into the toast.
		intent.setData(Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=" + qidian + key));

		try {
			webView.getContext().startActivity(intent);
			success = true;
		} catch (Exception e) {
			Toast.makeText(webView.getContext(), webView.getContext().getString(R.string.join_qtroop_failed), Toast.LENGTH_SHORT).show();
		}
		return success;
	}

	public static void replyNewsComment(
			WebView webView, long newsId, long commentId, int replyId, String replyName, JsCallback jsCallback
	) throws Exception {

		// Only a BottomInputActivity host can take a reply; the callback is passed through
		// untouched so the activity can resolve it once the reply is sent.
		if (webView.getContext() instanceof BottomInputActivity) {
			((BottomInputActivity) webView.getContext()).replyNewsComment(newsId, commentId, replyId, replyName, jsCallback);
		} else {
			throw new Exception("replyNewsComment not support at this page");
		}
	}

	public static void replyVideoComment(
			WebView webView, long videoId, long commentId, int replyId, String replyName, JsCallback jsCallback
	) throws Exception {
		// Same host check as replyNewsComment, for video comments.
		if (webView.getContext() instanceof BottomInputActivity) {
			((BottomInputActivity) webView.getContext()).replyVideoComment(videoId, commentId, replyId, replyName, jsCallback);
		} else {
			throw new Exception("replyVideoComment not support at this page");
		}

	}

	public static void commentReposter(WebView webView, long postId, long commentId, JsCallback jsCallback)
			throws Exception {
		// Same host check, with a post id and a comment id but no reply target.
		if (webView.getContext() instanceof BottomInputActivity) {
			((BottomInputActivity) webView.getContext()).commentReposter(postId, commentId, jsCallback);
		} else {
			throw new Exception("commentReposter not support at this page");
		}

	}

	public static void replyReposterComment(
			WebView webView, long postId, long relayId, long commentId, int replyId, String replyName, JsCallback jsCallback
	) throws Exception {
		// Same host check; relayId is forwarded together with the comment and reply ids.
		if (webView.getContext() instanceof BottomInputActivity) {
			((BottomInputActivity) webView.getContext()).replyReposterComment(postId, relayId, commentId, replyId, replyName, jsCallback);
		} else {
			throw new Exception("replyReposterComment not support at this page");
		}

	}

	public static void statEvent(WebView webView, String sid) {
		MobclickAgent.onEvent(webView.getContext(), sid);
	}

	public static void statEvent(WebView webView, String sid, JSONObject args) {
		// The JSON arguments are flattened to a String map before being passed to MobclickAgent.
		MobclickAgent.onEvent(webView.getContext(), sid, JsonParamParser.toStringMap(args));

	}

	public static void go2ReplyCommentPage(WebView webView, long replyId, long cmId) {
		Context context = webView.getContext();
		Intent it = new Intent(context, ReplyCommentPage.class);
		// The extra keys differ from the parameter names: replyId is stored as "posterId" and cmId
		// as "primaryId".
		it.putExtra("posterId", replyId);
		it.putExtra("primaryId", cmId);
		// NO_ANIMATION suppresses the activity transition; every page-opening method here sets it.
		it.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		context.startActivity(it);
	}

	public static void go2ReqMoreGuidePage(WebView webView) {
		Context context = webView.getContext();

		Intent it = new Intent(context, SuggestPage.class);
		it.putExtra("submit_type", 2);
		it.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		context.startActivity(it);
	}

	public static void go2PosterDetailPage(WebView webView, long posterId, String posterTitle, int posterType) {
		Context context = webView.getContext();
		Intent it = new Intent(context, PosterDetailPage.class);
		it.putExtra("posterId", posterId);
		it.putExtra("posterTitle", posterTitle);
		it.putExtra("posterType", posterType);

		it.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		context.startActivity(it);
	}

	public static void go2VideoDetailPage(WebView webView, long videoId, String videoSrc, String videoTitle) {
		Context context = webView.getContext();
		Intent it = new Intent(context, VideoDetailPage.class);
		it.putExtra("videoId", videoId);
		it.putExtra("videoTitle", videoTitle);
		// Unlike the other keys, the source uses the snake_case key "video_src", so any reader
		// must use that exact spelling.
		it.putExtra("video_src", videoSrc);

		it.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		context.startActivity(it);
	}

	public static void go2VideoCommentPage(WebView webView, long videoId) {
		Context context = webView.getContext();
		Intent it = new Intent(context, VideoCommentPage.class);
		it.putExtra("videoId", videoId);
		it.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		context.startActivity(it);
	}

	public static void go2GuideCatePage(WebView webView, int gameId, String gameName, int cateId) {
		Context context = webView.getContext();
		Intent it = new Intent(context, GuideListPage.class);
		// gameId and categoryId are int extras, so a reader must use getIntExtra; getLongExtra
		// would return its default.
		it.putExtra("gameId", gameId);
		it.putExtra("gameName", gameName);
		it.putExtra("categoryId", cateId);
		it.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		context.startActivity(it);
	}

	public static void go2GuideSubCatePage(WebView webView, JSONObject subcatePojo) throws Exception {
		try {
			Context context = webView.getContext();
			Intent it = new Intent(context, GuideSubCatePage.class);
			// SubCatePojo is built straight from the page's JSON, so a malformed object fails
			// here, before any activity starts.
			it.putExtra("subCatePojo", new SubCatePojo(subcatePojo));
			it.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			context.startActivity(it);
		} catch (Exception e) {
			// Every failure in the block, including from startActivity, is rethrown with this one
			// message, and the original exception is not attached.
			throw new Exception("json parse failed, maybe format error or array length short");
		}
	}

	public static void go2GuideDetailPage(WebView webView, int gameId, String gameName, long postId) {
		// Only postId is passed to the launcher.
		PageLauncher.startGuideDetail(webView.getContext(), postId);
	}

	public static void setFavoriteInfo(WebView webView, int favoriteCount, long favoriteId) throws Exception {
		Context context = webView.getContext();
		// Favorite state is pushed into the bottom bar of a BottomInputActivity host; any other
		// host throws.
		if (context instanceof BottomInputActivity) {
			((BottomInputActivity) context).setFavoriteInfo(favoriteCount, favoriteId);
		} else {
			throw new Exception("setFavoriteInfo not support at this page");
		}
	}

	public static void setIssueVoteInfo(WebView webView, int postId, int up, int down) throws Exception {

		Context context = webView.getContext();
		// Only up and down reach the activity, with 0 as the third argument.
		if (context instanceof BottomInputActivity) {
			((BottomInputActivity) context).setBottomVoteInfo(up, down, 0);
		} else {
			throw new Exception("setGuideVoteCount not support at this page");
		}
	}

	public static void confirm(WebView webView, String title, String okText, JsCallback jsCallback) {
		// The callback resolves exactly once, with true from the confirm button or false from
		// cancel. This method never calls markSuccess, so the status sent is 0 unless it was set
		// elsewhere.
		ConfirmDialog confirmDialog = new ConfirmDialog(webView.getContext())
				.withTitle(title)
				.withConfirmListener(new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						jsCallback.resolve(true);
					}
				})
				.withCancelListener(new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						jsCallback.resolve(false);
					}
				});
		confirmDialog.setConfirmText(okText);
		confirmDialog.show();

	}

	public static void startDownLoad(WebView webView, JSONObject params) throws Exception {
		HashMap<String, String> map = JsonParamParser.toStringMap(params);
		// All four keys must be present; otherwise "parameter missing" is thrown and no download
		// starts.
		if (map.containsKey("appId") && map.containsKey("appName") && map.containsKey("downUrl") && map.containsKey("iconUrl")) {
			// Integer.valueOf throws NumberFormatException for a non-numeric appId; for example
			// "12" parses to 12, while "abc" throws before DownloadService is reached.
			int appId = Integer.valueOf(map.get("appId"));
			String appName = map.get("appName");
			String downUrl = map.get("downUrl");
			String iconUrl = map.get("iconUrl");
			DownloadService.startDownloadIfIdle(webView.getContext(), appId, appName, downUrl, iconUrl);
		} else {
			throw new Exception("parameter missing");
		}
	}

	public static boolean existVerticalScrollbar(WebView webView) {
		// The cast throws ClassCastException if the calling view is not a BaseWebView.
		return ((BaseWebView) webView).existVerticalScrollbar();
	}

	public static void enableLongPressSelection(
			WebView webView, JsCallback onStartHook, JsCallback onSelectedHook, JsCallback onBeforeMenuHook, JsCallback onAfterMenuHook,
			JsCallback onExitedHook
	) {
		// All five hooks are marked before registration, because the view may fire them at any
		// later time and each resolve must carry status 1.
		onStartHook.markSuccess();
		onSelectedHook.markSuccess();
		onBeforeMenuHook.markSuccess();
		onAfterMenuHook.markSuccess();
		onExitedHook.markSuccess();
		((BaseWebView) webView).enableLongPressSelection(onStartHook, onSelectedHook, onBeforeMenuHook, onAfterMenuHook, onExitedHook);
	}

	public static void setOnScrollBottomListener(
			WebView baseWebView, int threshold, final JsCallback callback
	) {
		// Marked before registration for the same reason; threshold is passed on unchanged.
		callback.markSuccess();
		((BaseWebView) baseWebView).setOnScrollBottomListener(threshold, callback);
	}

	public static void showFloatGuideDetail(WebView webView, long newsId, boolean fromSearch) throws Exception {
		// The dialog is taken from FloatCircle's static accessor and may be null; null is turned
		// into an Exception rather than left to fail later.
		CenterDialog centerDialog = FloatCircle.getDialog();
		if (centerDialog != null) {
			centerDialog.showNewsDetail(newsId, fromSearch);
		} else {
			throw new Exception("center dialog is null");
		}

	}

	public static void showFloatSubcate(WebView webView, JSONObject params) throws Exception {
		try {
			// Any failure inside the block, including the null-dialog case, is rethrown with the
			// JSON-parse message below.
			CenterDialog centerDialog = FloatCircle.getDialog();
			if (centerDialog != null) {
				centerDialog.showSubCate(new SubCatePojo(params));
			} else {
				throw new Exception("center dialog is null");
			}
		} catch (Exception e) {
			throw new Exception("json parse failed, maybe format error or array length short");
		}

	}

	public static void goBack(WebView webView) {
		// Does nothing when the Context is not an Activity, for example an application Context.
		if (webView.getContext() instanceof Activity) {
			((Activity) webView.getContext()).finish();
		}
	}

	public static void preventHostViewTouchMove(WebView webView) {
		// Only the first caller claims the exclusive slot; once a WebView is set, later calls do
		// nothing. The cast requires the host to be a BaseActivity.
		if (((BaseActivity) webView.getContext()).getRootContainer().getOccupyAloneWebView() == null) {
			((BaseActivity) webView.getContext()).getRootContainer().setOccupyAloneWebView((BaseWebView) webView);
		}
	}

	public static void selectionChanged(WebView webView, String text, String rectJson, boolean rightTop) throws Exception {
		// A missing selection handler means the page was not set up for selection, so the call
		// throws instead of failing on null.
		if (((BaseWebView) webView).getSelectionHandler() == null) {
			throw new Exception("selectionChanged not support at this page");
		} else {
			((BaseWebView) webView).getSelectionHandler().showSelection(text, rectJson, rightTop);
		}

	}

	public static void setContentWidth(WebView webView, int expandWidth) throws Exception {

		// Same requirement as selectionChanged; expandWidth becomes the handler's minimum width.
		if (((BaseWebView) webView).getSelectionHandler() == null) {
			throw new Exception("setContentWidth not support at this page");
		} else {
			((BaseWebView) webView).getSelectionHandler().setMinWidth(expandWidth);
		}
	}

	public static void setAdId(WebView webView, long adId) throws Exception {
		// Only IndexPage accepts an ad id.
		if (webView.getContext() instanceof IndexPage) {
			((IndexPage) webView.getContext()).setNewsAdId(adId);
		} else {
			throw new Exception("setAdId not support at this page");
		}
	}

	public static void setOnCommentSuccessListener(WebView webView, final JsCallback jsCallback) throws Exception {
		final Context context = webView.getContext();
		if (context instanceof BottomInputActivity) {
			// Marked before registration so that each later comment-success notification reports
			// status 1.
			jsCallback.markSuccess();
			((BottomInputActivity) context).setOnCommentSuccessListener(jsCallback);
		} else {
			throw new Exception("setOnCommentSuccessListener not support at this page");
		}
	}

	public static void viewTagImgDetail(WebView webView, long posterId, int position) throws Exception {
		// Works only inside PosterDetailPage; position is passed through unchanged.
		if (webView.getContext() instanceof PosterDetailPage) {
			((PosterDetailPage) webView.getContext()).viewTagImgDetail(posterId, position);
		} else {
			throw new Exception("viewTagImgDetail not support at this page");
		}
	}

	public static void testLossTime(WebView webView, long start) {
		// start must be epoch milliseconds; for example, a start 250 ms in the past shows "250" in
		// the alert.
		alert(webView,String.valueOf(System.currentTimeMillis() - start));
	}

	public static void popHubSelectDialog(WebView webView, final JsCallback replyCallback, final JsCallback originCallback) throws Exception {
		// Both callbacks are handed to CommentHubPage, which decides when each one resolves.
		if (webView.getContext() instanceof CommentHubPage) {
			((CommentHubPage) webView.getContext()).bindDialogBridge(replyCallback, originCallback);

		} else {
			throw new Exception("popHubSelectDialog not support at this page");
		}
	}

}
