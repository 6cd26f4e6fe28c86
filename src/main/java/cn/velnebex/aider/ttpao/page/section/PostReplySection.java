/*
 * Provides the reply bar under a post: a comment field, a send button, and a toggled image panel
 * with a horizontal album of up to six images. On send, a background task builds the image list in
 * album order. It also starts uploads for images that have no cached server file id. When the last
 * pending upload answers, handler message 0 runs uploadImages, which fills in the ids and sends
 * the post. The outcome comes back through handleMessage as 1 for success, 2 for failure, or 3
 * when some image is still without an id. uploadedIds keeps file ids across attempts, so a retry
 * uploads only the missing images. invalidKeys tracks already-uploaded images that were removed,
 * and their ids are sent with the post.
 */
package cn.velnebex.aider.ttpao.page.section;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.velnebex.aider.ttpao.MainApp;
import cn.velnebex.aider.ttpao.R;
import cn.velnebex.aider.ttpao.crash.ErrorLog;
import cn.velnebex.aider.ttpao.io.remote.promise.callback.ApiException;
import cn.velnebex.aider.ttpao.io.remote.promise.callback.ResponseCallback;
import cn.velnebex.aider.ttpao.io.remote.promise.pojo.BaseResponse;
import cn.velnebex.aider.ttpao.io.remote.promise.pojo.PostResult;
import cn.velnebex.aider.ttpao.io.remote.promise.pojo.UploadResult;
import cn.velnebex.aider.ttpao.io.remote.promise.pojo.UserInfo;
import cn.velnebex.aider.ttpao.io.remote.promise.request.PostRequester;
import cn.velnebex.aider.ttpao.io.remote.promise.request.UploadImageRequest;
import cn.velnebex.aider.ttpao.page.PostEditPage;
import cn.velnebex.aider.ttpao.page.adapter.PicGridAdapter;
import cn.velnebex.aider.ttpao.page.base.BaseView;
import cn.velnebex.aider.ttpao.page.dialog.GetPicMethodDialog;
import cn.velnebex.aider.ttpao.ui.widget.HorizontalListView;
import cn.velnebex.aider.ttpao.util.BitmapUtil;
import cn.velnebex.aider.ttpao.util.FileUtil;
import cn.velnebex.aider.ttpao.util.TaskRunner;

import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

public class PostReplySection extends BaseView {
    /**
     * The context passed in; used for strings, system services, file reads and broadcasts.
     */
    Context context;
    /**
     * Maps an image path to its server file id. Upload callbacks fill it off the UI thread, so it
     * is a concurrent map. Entries persist after a failed send so a retry can reuse them, and
     * entries for invalidKeys are dropped only after a successful post.
     */
    ConcurrentHashMap<String, Integer> uploadedIds;
    /**
     * Holds each path whose image was uploaded and then deleted from the album; their ids go out
     * as invalid ids. A path that is re-added and sent again is taken back out.
     */
    ArrayList<String> invalidKeys;
    /**
     * Paths with an upload in flight. Callbacks remove entries from other threads, hence a
     * synchronized Vector; removing the last one triggers message 0.
     */
    Vector<String> uploadingKeys;
    /**
     * The parameter object owned by sender; content, image list and invalid ids are written into
     * it before each send.
     */
    PostRequester.PostDraft request;

    protected final int maxImages = 5;
    private HorizontalListView albumList;
    private LinearLayout addPicLayout;
    private PostRequester sender;
    private PicGridAdapter albumAdapter;
    private EditText commentEdit;
    private TextView remainText;
    private Button sendButton;
    private ImageView addPicImage;

    private GetPicMethodDialog picChooser;
    /**
     * The panel state the user chose through togglePanel, kept separately from the actual
     * visibility so the keyboard listener knows whether to restore the panel.
     */
    private boolean panelVisible;

    @SuppressWarnings("deprecation")
    public PostReplySection(Context context, long primaryId) {
        // Game id and primaryId are fixed here, so every reply sent from this section targets the
        // same post.
        super(context, R.layout.item_bottom_post_reply);
        this.context = context;

        uploadedIds = new ConcurrentHashMap<String, Integer>();
        invalidKeys = new ArrayList<String>();
        uploadingKeys = new Vector<String>();

        sender = new PostRequester();
        request = sender.getParams();
        request.setGameId(MainApp.getInstance().getGameId());
        request.setPrimaryId(primaryId);
        addPicImage = (ImageView) findViewById(R.id.add_pic_image);
        commentEdit = (EditText) findViewById(R.id.comment_edit);
        sendButton = (Button) findViewById(R.id.send_btn);
        albumList = (HorizontalListView) findViewById(R.id.album_list);
        remainText = (TextView) findViewById(R.id.remain_text);
        addPicLayout = (LinearLayout) findViewById(R.id.add_pic_linear);

        picChooser = new GetPicMethodDialog(context);
        albumAdapter = new PicGridAdapter(context);
        albumList.setAdapter(albumAdapter);

        // Starts at 6, matching 6 minus an empty album in refreshAlbum.
        remainText.setText(
                Html.fromHtml(String.format(getContext().getString(R.string.remain_add_tip), 6)));

        addPicImage.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        albumList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the last cell opens the picture chooser, and only while the album holds
                // fewer than 6 items; the cell index is read from the tag on its image view.
                PicGridAdapter.PicViewHolder itemHolder = (PicGridAdapter.PicViewHolder) view.getTag();
                int index = (Integer) itemHolder.picImg.getTag();
                if (albumAdapter.getItemCount() < 6 &&
                        index == albumAdapter.getCount() - 1) {
                    MobclickAgent.onEvent(PostReplySection.this.context, "reply_image");
                    picChooser.show();
                }
            }
        });
        albumAdapter.setDeleteListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An image that already has a file id is recorded in invalidKeys once (the indexOf
                // check prevents duplicates). Refreshing with toEnd false lets the add cell return
                // when the count drops to 5.
                int position = (Integer) v.getTag();
                String key = albumAdapter.getDataItem(position).path;
                boolean alreadyPosted = uploadedIds.get(key) != null;
                if (alreadyPosted && invalidKeys.indexOf(key) < 0) {
                    invalidKeys.add(key);
                }
                albumAdapter.removeItem(position);
                albumAdapter.notifyDataSetChanged();
                refreshAlbum(false);
            }
        });

        // Watches layout changes to hide the image panel while the soft keyboard is up.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                View contentRoot = getRootView().findViewById(R.id.base_main_id);
                if (contentRoot != null) {
                    // 高度差超过100时视为软键盘弹出
                    int keyboardHeight = contentRoot.getRootView().getHeight() - contentRoot.getHeight();
                    // Example: a root of 1920 px over content of 1200 px gives 720, which is above
                    // 100, so the panel is hidden.
                    if (keyboardHeight > 100) {
                        addPicLayout.setVisibility(GONE);
                    } else {
                        // The panel comes back after the keyboard closes only if the user had it
                        // open; a closed panel stays closed.
                        if (panelVisible) {
                            addPicLayout.setVisibility(VISIBLE);
                        }
                    }
                }
            }
        });
    }



    /**
     * Walks the image list in order, copying cached ids, and stops at the first image with none.
     * For example, with 3 images where the second upload failed, index stops at 1, which is less
     * than 3, so message 3 is sent and nothing is posted. Otherwise the post is sent, and its
     * callback thread reports through the handler as message 1 or 2.
     */
    final void uploadImages() {
        ArrayList<PostRequester.TagImage> tagImages = request.getTagImageList();
        int size = tagImages.size();
        int index = 0;
        PostRequester.TagImage tagImage;
        for (; index < size; index++) {
            tagImage = tagImages.get(index);
            Integer id = uploadedIds.get(tagImage.getImgKey());
            if (id == null) {
                break;
            }
            tagImage.setImgId(id);
        }
        if (index < size) {
            // Images before the gap already have their ids set, but the list is rebuilt on the
            // next send anyway.
            handler.sendEmptyMessage(3);
        } else {
            sender.send(new ResponseCallback<PostResult>() {
                @Override
                public void onSuccess(BaseResponse response) {
                    PostResult result = (PostResult) response;
                    Message message = new Message();
                    message.what = 1;
                    message.obj = result;
                    handler.sendMessage(message);
                }

                @Override
                public void onFailure(Exception e) {
                    Message message = new Message();
                    message.what = 2;
                    message.obj = e;
                    handler.sendMessage(message);
                }
            });
        }
    }

    /**
     * Only adds the item to the adapter; the remaining-count tip and the add cell change only
     * through refreshAlbum.
     */
    public final void addImage(PostEditPage.EditDataWrapper data) {
        albumAdapter.addItem(data);
    }

    /**
     * The tip shows 6 minus the item count; for example, 4 items gives 2. The add cell is removed
     * when the sixth image is added (toEnd true) and restored when a delete brings the count to 5
     * (toEnd false). The scroll to the end is posted with a 100 ms delay instead of running at
     * once.
     */
    public final void refreshAlbum(boolean toEnd) {
        int countNow = albumAdapter.getItemCount();
        int remain = 6 - countNow;
        remainText.setText(Html.fromHtml(String.format(context.getString(R.string.remain_add_tip), remain)));
        if (countNow == 6 && toEnd) {
            albumAdapter.setNoAddButton(true);
        } else if (countNow == 5 && !toEnd) {
            albumAdapter.setNoAddButton(false);
        }
        if (toEnd) {
            albumList.postDelayed(new Runnable() {
                @Override
                public void run() {
                    albumList.scrollToEnd();
                }
            }, 100L);
        }
    }

    /**
     * Flips the panel and keeps panelVisible in step with it.
     */
    public final void togglePanel() {
        if (addPicLayout.getVisibility() == View.VISIBLE) {
            addPicLayout.setVisibility(View.GONE);
            panelVisible = false;
        } else {
            addPicLayout.setVisibility(View.VISIBLE);
            panelVisible = true;
        }
    }

    /**
     * Reads the real visibility, which is GONE while the keyboard is up even if panelVisible is
     * true.
     */
    public final boolean isPanelVisible() {
        return addPicLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * Returns the photo Uri held by the picture chooser dialog.
     */
    public final Uri getPicUri() {
        return picChooser.getPhotoUri();
    }

    public final void dismissPicChooser() {
        if (picChooser != null) {
            picChooser.dismiss();
        }
    }

    /**
     * Codes: 0 means all uploads answered, 1 post sent, 2 post failed, 3 an image is missing its
     * id. Every message is also passed on to super.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                uploadImages();
                break;
            case 1:
                // The removed images were reported as invalid with this post, so their cached ids
                // are no longer needed.
                for (String key : invalidKeys) {
                    uploadedIds.remove(key);
                }
                invalidKeys.clear();
                hideLoading();
                showToast(R.string.pic_edit_post_success);

                // Announces the finished post through a local broadcast carrying the request type,
                // within this process only.
                Intent intent = new Intent();
                intent.setAction("local.REPOST_EDIT_END_ACTION");
                intent.putExtra("type", request.getType());
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                // Resets the text field and album so the next reply starts empty.
                commentEdit.setText("");
                commentEdit.clearFocus();
                albumAdapter.clearItems();
                // The add cell and the remain tip come back for the next reply, and the panel
                // stays closed when the keyboard goes away.
                albumAdapter.setNoAddButton(false);
                refreshAlbum(false);
                addPicLayout.setVisibility(View.GONE);
                panelVisible = false;
                break;
            case 2:
                hideLoading();
                // An ApiException's own message is shown as is; any other error gets the generic
                // send-failure text.
                if (msg.obj instanceof ApiException) {
                    showToast(((ApiException) msg.obj).getMessage());
                } else {
                    showToast(R.string.state_send_data_fail);
                }
                break;
            case 3:
                // No post was sent; tapping send again retries, and only the images without ids
                // are uploaded.
                hideLoading();
                showToast(R.string.pic_upload_part);
                break;
            default:
                break;
        }
        return super.handleMessage(msg);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.send_btn:
                // Only a logged-in user can send; the user is read for the uid and sid of each
                // upload.
                if (!isNotLoggedIn()) {

                    // 提交帖子
                    final UserInfo user = MainApp.getInstance().getCurrentUser();
                    final ArrayList<PostEditPage.EditDataWrapper> list = albumAdapter.getItems();
                    String text = commentEdit.getText().toString();

                    // Text must be at least 5 characters once trimmed; for example, "  abc  "
                    // trims to 3 characters and gets the not-enough toast.
                    if (!TextUtils.isEmpty(text) && text.trim().length() >= 5) {
                        request.setContent(text);
                        showLoading();
                        // Image decoding and upload setup run off the UI thread through
                        // TaskRunner.
                        TaskRunner.execute(new Runnable() {
                            @Override
                            public void run() {
                                ArrayList<PostRequester.TagImage> tagImages = new ArrayList<PostRequester.TagImage>();
                                // A fresh list is built on every send, so image order follows the
                                // current album.
                                request.setTagImageList(tagImages);
                                // Clearing first keeps paths left over from an earlier send from
                                // delaying message 0.
                                uploadingKeys.clear(); // 清除废弃的任务
                                // Every path to upload is queued before the first upload starts, so
                                // an early answer cannot empty the queue while later images wait.
                                ArrayList<String> startedKeys = new ArrayList<String>();
                                for (PostEditPage.EditDataWrapper item : list) {
                                    // Queues each path that has no id and is not already queued.
                                    if (uploadedIds.get(item.path) == null && !uploadingKeys.contains(item.path)) {
                                        uploadingKeys.add(item.path);
                                    }
                                }
                                PostRequester.TagImage tagImage;
                                boolean needUpload = false;
                                // startedKeys makes a path that appears twice upload only once;
                                // the duplicate keeps id -1 until uploadImages fills it from the
                                // cache.
                                for (PostEditPage.EditDataWrapper item : list) {
                                    final String key = item.path;
                                    tagImage = new PostRequester.TagImage();
                                    tagImages.add(tagImage);
                                    tagImage.setImgKey(key);
                                    tagImage.setDespWord(item.desp);
                                    tagImage.setFloatTagList(item.tags);
                                    Integer id = uploadedIds.get(key);
                                    if (id == null) {
                                        tagImage.setImgId(-1); // no old id
                                        if (!startedKeys.contains(key)) {
                                            needUpload = true;
                                            startedKeys.add(key);
                                            // Reads the image from its Uri, decodes it scaled
                                            // using the stored width, height and quality, and
                                            // re-encodes it into a stream for upload.
                                            ByteArrayOutputStream bos = FileUtil.readToStream(context, item.uri);
                                            BitmapFactory.Options opts = new BitmapFactory.Options();
                                            opts.outWidth = item.width;
                                            opts.outHeight = item.height;
                                            opts.inSampleSize = BitmapUtil.calculateInSampleSize(opts, 800, 1);
                                            Bitmap bitmap = BitmapUtil.decodeScaled(bos, opts, item.quality,
                                                    800);
                                            InputStream is = BitmapUtil.bitmapToStream(bitmap);

                                            // The upload file name is the path's hashCode plus
                                            // ".jpeg".
                                            UploadImageRequest imgRequest = new UploadImageRequest(user.uid,
                                                    user.sid, key.hashCode() + ".jpeg");
                                            imgRequest.upload(is, new ResponseCallback<UploadResult>() {
                                                @Override
                                                public void onSuccess(BaseResponse response) {
                                                    UploadResult result = (UploadResult) response;

                                                    new StringBuilder().append("upload image success:").append(key);
                                                    // Whichever answer, success or failure, empties the
                                                    // queue last sends message 0, so uploadImages runs
                                                    // once per batch; a failed path has no id and leads
                                                    // to message 3.
                                                    uploadedIds.put(key, result.fileId);
                                                    uploadingKeys.remove(key);
                                                    if (uploadingKeys.size() == 0) {
                                                        handler.sendEmptyMessage(0);
                                                    }
                                                }

                                                @Override
                                                public void onFailure(Exception e) {
                                                    ErrorLog.logError("upload image failed" + key);
                                                    uploadingKeys.remove(key);
                                                    if (uploadingKeys.size() == 0) {
                                                        handler.sendEmptyMessage(0);
                                                    }
                                                }
                                            });
                                        } else {
                                            new StringBuilder()
                                                    .append("image uri(").append(key)
                                                    .append(") already in wait-upload-response queue");
                                        }
                                    } else {
                                        // The image already has an id from an earlier attempt, so
                                        // it is reused; if it had been deleted and re-added, it is
                                        // no longer invalid.
                                        tagImage.setImgId(id);
                                        int idx = invalidKeys.indexOf(key);
                                        if (idx >= 0) {
                                            invalidKeys.remove(idx);
                                        }
                                    }
                                }
                                // Collects the ids of the images still marked invalid into an
                                // array for the request.
                                int invalidCount = invalidKeys.size();
                                int[] ids = new int[invalidCount];
                                for (int i = 0; i < invalidCount; i++) {
                                    // Each path in invalidKeys was added only while uploadedIds
                                    // held its id, and both are pruned together on success, so
                                    // unboxing finds a value.
                                    ids[i] = uploadedIds.get(invalidKeys.get(i));
                                }
                                request.setInvalidIds(ids);
                                // When no upload was started, the post goes out straight from this
                                // background thread; otherwise uploadImages runs when the last
                                // upload answers.
                                if (!needUpload) {
                                    uploadImages();
                                }
                            }
                        });
                    } else {
                        showToast(R.string.edit_post_no_enough);
                    }
                }
                break;
            case R.id.add_pic_image:
                if (!isNotLoggedIn()) {
                    // The keyboard is hidden before toggling; while it is up, the layout listener
                    // would hide the panel again.
                    InputMethodManager inputMethodManager =
                            (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(commentEdit.getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                    togglePanel();
                }
                break;
            default:
                break;
        }
    }
}
