/*
 * Provides the screen for writing a new post, or a reply when the intent carries a positive
 * "primary_id". The user picks a category, enters a title and content, and adds up to six images,
 * which arrive through onActivityResult via readPickedImage. On submit, a background runnable
 * builds the draft's tag-image list and uploads each image that has no id in uploadedIds yet,
 * tracking pending keys in uploadingKeys. When the last upload answers, message 0 runs submitPost,
 * which sends the post or reports a partial upload through message 3. uploadedIds outlives failed
 * attempts, so a retry re-uploads only the images without an id, while invalidKeys carries
 * deleted, already uploaded images into the draft's invalid ids.
 */
package cn.velnebex.aider.ttpao.page;

import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.velnebex.aider.ttpao.MainApp;
import cn.velnebex.aider.ttpao.R;
import cn.velnebex.aider.ttpao.util.BitmapUtil;
import cn.velnebex.aider.ttpao.util.FileUtil;
import cn.velnebex.aider.ttpao.util.TaskRunner;
import cn.velnebex.aider.ttpao.crash.ErrorLog;
import cn.velnebex.aider.ttpao.io.remote.promise.request.PostRequester;
import cn.velnebex.aider.ttpao.io.remote.promise.request.UploadImageRequest;
import cn.velnebex.aider.ttpao.io.remote.promise.callback.ApiException;
import cn.velnebex.aider.ttpao.io.remote.promise.callback.ResponseCallback;
import cn.velnebex.aider.ttpao.io.remote.promise.pojo.BaseResponse;
import cn.velnebex.aider.ttpao.io.remote.promise.pojo.PostResult;
import cn.velnebex.aider.ttpao.io.remote.promise.pojo.UploadResult;
import cn.velnebex.aider.ttpao.io.remote.promise.pojo.UserInfo;
import cn.velnebex.aider.ttpao.page.adapter.PicGridAdapter;
import cn.velnebex.aider.ttpao.page.base.BaseActivity;
import cn.velnebex.aider.ttpao.page.dialog.ConfirmDialog;
import cn.velnebex.aider.ttpao.page.dialog.GetPicMethodDialog;
import cn.velnebex.aider.ttpao.page.launch.PageLauncher;
import cn.velnebex.aider.ttpao.ui.widget.HorizontalListView;
import cn.velnebex.aider.ttpao.ui.widget.PosterTypeMenu;
import cn.velnebex.aider.ttpao.ui.widget.ScaleTextView;

import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings("unused")
public class PostEditPage extends BaseActivity {
    /**
     * Every limit check on this page uses maxImages + 1, so the album holds at most six images.
     */
    protected final int maxImages = 5;

	@SuppressWarnings("Convert2Diamond")
	public static class FloatTagData implements Parcelable {
		public static final Creator<FloatTagData> CREATOR = new Creator<FloatTagData>() {

			@Override
			public FloatTagData createFromParcel(Parcel source) {
				FloatTagData tag = new FloatTagData();
				tag.text = source.readString();
				tag.x = source.readInt();
				tag.y = source.readInt();
				tag.style = source.readString();
				return tag;
			}

			@Override
			public FloatTagData[] newArray(int size) {
				return new FloatTagData[size];
			}
		};

		String text;
		int x;
		int y;
		String style;

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(text);
			dest.writeInt(x);
			dest.writeInt(y);
			dest.writeString(style);
		}
	}

	@SuppressWarnings("Convert2Diamond")
	public static class EditDataWrapper implements Parcelable {
		int index = -1;
		public String desp;
		public Uri uri;
		public int quality;
		/**
		 * The key is the uri path plus "/" plus the quality, e.g. "/media/7" with quality 0 gives
		 * "/media/7/0"; uploadedIds and invalidKeys are keyed by this string.
		 */
		public String path; // equals to uri, for key
		Bitmap bitmap; // only available before releasing for submit
		public ArrayList<FloatTagData> tags;
		public int width;
		public int height;
        float scale;
        int rotation;

		public static final Creator<EditDataWrapper> CREATOR = new Creator<EditDataWrapper>() {

			@Override
			public EditDataWrapper createFromParcel(Parcel source) {
				EditDataWrapper ed = new EditDataWrapper();
				ed.index = source.readInt();
				ed.desp = source.readString();
				ed.uri = source.readParcelable(null);
				ed.quality = source.readInt();
				ed.path = source.readString();
				ed.bitmap = source.readParcelable(null);
				ed.width = source.readInt();
				ed.height = source.readInt();
                ed.scale = source.readFloat();
                ed.rotation = source.readInt();
				ed.tags = source.readArrayList(FloatTagData.class.getClassLoader());
				return ed;
			}

			@Override
			public EditDataWrapper[] newArray(int size) {
				return new EditDataWrapper[size];
			}
		};

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(index);
			dest.writeString(desp);
			dest.writeParcelable(uri, 0);
			dest.writeInt(quality);
			// The path is rebuilt from uri and quality rather than copied from the path field, so
			// uri must be non-null here.
			dest.writeString(uri.getPath() + "/" + quality);
			dest.writeParcelable(bitmap, 0);
			dest.writeInt(width);
			dest.writeInt(height);
            dest.writeFloat(scale);
            dest.writeInt(rotation);
			dest.writeList(tags);
		}

		public final Bitmap getBitmap() {
			return bitmap;
		}

		public final void setIndex(int index) {
			this.index = index;
		}
	}

	private HorizontalListView albumList;
	private PosterTypeMenu categoryPicker;

	GetPicMethodDialog photoPicker;

	private EditText titleEdit;
	private TextView remainText;
	private TextView countText;
	private EditText contentEdit;

	ScaleTextView addPicText;
	LinearLayout otherLayout;
	boolean isReply;
	PicGridAdapter imageAdapter;

	/**
	 * Maps an image key to the file id the server returned; entries stay across submit attempts
	 * and are dropped only for deleted images after a successful post.
	 */
	ConcurrentHashMap<String, Integer> uploadedIds;
	ArrayList<String> invalidKeys; // will be combined with 'delids'
	/**
	 * Keys whose upload is queued or started but not yet answered. When this set becomes empty after an
	 * answer, the post goes on through message 0.
	 */
	Vector<String> uploadingKeys;
	private PostRequester requester;
	PostRequester.PostDraft draft;
	boolean keyboardShown;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A missing "primary_id" extra leaves pid at 0, which selects new-post mode; any positive
		// id makes this a reply to that post.
		long pid = 0;
		Serializable ser = getIntent().getSerializableExtra("primary_id");

		if (ser != null) {
			pid = (Long) ser;
		}

		if (pid > 0) {
			setHeader(null, R.layout.main_post_edit, new int[] { R.drawable.go_back_icon, R.string.control_submit });
			isReply = true;
		} else {
			setHeader(null, R.layout.main_post_edit, new int[] { R.drawable.go_back_icon, R.string.control_submit });

			// Both modes use the same header, but only new-post mode makes the second (submit)
			// button visible here.
			setSecondButtonVisible(true);
		}

		requester = new PostRequester();
		draft = requester.getParams();
		draft.setGameId(MainApp.getInstance().getGameId());
		draft.setPrimaryId(pid);

		uploadedIds = new ConcurrentHashMap<>();
		uploadingKeys = new Vector<>();
		invalidKeys = new ArrayList<>();

		categoryPicker = new PosterTypeMenu(this, getTitleBar(), 11);
		photoPicker = new GetPicMethodDialog(this);

		titleEdit = (EditText) findViewById(R.id.title_edit);
		remainText = (TextView) findViewById(R.id.remain_text);
		countText = (TextView) findViewById(R.id.added_numtxt);
		contentEdit = (EditText) findViewById(R.id.content_edit);
		addPicText = (ScaleTextView) findViewById(R.id.addpic_text);
		albumList = (HorizontalListView) findViewById(R.id.album_gridview);
		imageAdapter = new PicGridAdapter(this);
		albumList.setAdapter(imageAdapter);
		otherLayout = (LinearLayout) findViewById(R.id.other_layout);

		if (isReply) {
			String title = MainApp.getInstance().getResources().getString(R.string.poster_reply_title);
			title += getIntent().getStringExtra("primary_title");

			// In reply mode the title is the reply prefix plus the parent title, and it is locked
			// so only the content can be edited.
			titleEdit.setText(title);
			titleEdit.setEnabled(false);
		}

		Serializable typ = getIntent().getSerializableExtra("primary_type");
		// With no "primary_type" extra, category 3 is selected and written into the draft.
		Integer catType = (typ == null ? 3 // default type
						: (Integer) typ);
		categoryPicker.selectByTag(catType); // set selected by type id
		// and apply
		draft.setType(catType);
		setHeaderTitle(categoryPicker.getSelectedText());

		// The remaining-images tip starts at maxImages + 1, i.e. 6, since the album is empty.
		remainText.setText(Html.fromHtml(String.format(getString(R.string.remain_add_tip), maxImages + 1)));

		getContentRoot().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				// The root view height minus the content height grows when the soft keyboard takes
				// space; above 100 pixels the lower option area is hidden to leave room for
				// typing.
				int heightDiff = getContentRoot().getRootView().getHeight() - getContentRoot().getHeight();
				if (heightDiff > 100) { // if more than 100 pixels, its probably
										// a keyboard...
					otherLayout.setVisibility(View.GONE);
					keyboardShown = true;

				} else {
					otherLayout.setVisibility(View.VISIBLE);
					if (keyboardShown) {
						// Once the keyboard has been seen, closing it resets the soft input mode
						// to visible with resize.
						getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
					}
				}
			}
		});

		/* below is UI-related logic */
		addPicText.setEnabled(false); // disabled until the content edit gets focus
		contentEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// only allow add image when content-edit has focus
				addPicText.setEnabled(hasFocus);
			}
		});

		if (titleEdit.isEnabled()) {
			titleEdit.requestFocus();
		} else {
			contentEdit.requestFocus();
		}

		categoryPicker.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@SuppressWarnings("Convert2Diamond")
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Each category button carries its type id as an Integer tag, which becomes the
				// draft type and is reported as the "type" value of the analytics event.
				int type = (Integer) buttonView.getTag();
				draft.setType(type);
				setHeaderTitle(buttonView.getText().toString());
				HashMap<String, String> map = new HashMap<>();
				map.put("type", String.valueOf(type));
				MobclickAgent.onEvent(PostEditPage.this, "post_category", map);
			}
		});

		categoryPicker.setItemClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Choosing a category closes the menu by going through the title view's click, the
				// same route as tapping the title.
				getTitleView().performClick();
			}
		});

		albumList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				PicGridAdapter.PicViewHolder vh = (PicGridAdapter.PicViewHolder) view.getTag();
				int tag = (Integer) vh.picImg.getTag();
				// The picker opens only while fewer than six images are present and the tapped
				// cell is the adapter's last position.
				if (imageAdapter.getItemCount() < maxImages + 1 && tag == imageAdapter.getCount() - 1) {
					if (isReply) {
						MobclickAgent.onEvent(PostEditPage.this, "reply_image");
					} else {
						MobclickAgent.onEvent(PostEditPage.this, "post_image");
					}
					photoPicker.show();
				}
			}
		});

		imageAdapter.setDeleteListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int idx = (Integer) v.getTag();
				EditDataWrapper item = imageAdapter.getDataItem(idx);
				String key = item.path;
				// an already uploaded image has to be marked invalid
				if (uploadedIds.get(key) != null && invalidKeys.indexOf(key) < 0) {
					invalidKeys.add(key);
				}
				imageAdapter.removeItem(idx);
				imageAdapter.notifyDataSetChanged();
				// Passing false refreshes the counters without scrolling; when the count drops to
				// five it also brings back the adder cell.
				refreshImageCount(false);
			}

		});

		addPicText.setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (photoPicker != null) {
			photoPicker.dismiss();
		}
		if (categoryPicker != null) {
			categoryPicker.dismiss();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.top_title_text:
				categoryPicker.toggle();
				break;
			case R.id.addpic_text:
				if (isReply) {
					MobclickAgent.onEvent(this, "reply_image");
				} else {
					MobclickAgent.onEvent(this, "post_image");
				}
				// With six images present the user only gets the limit toast and the picker stays
				// closed.
				if (maxImages + 1 == imageAdapter.getItemCount()) {
					Toast.makeText(PostEditPage.this, String.format(MainApp.getInstance().getResources().getString(R.string.editor_max_images_tip), maxImages + 1), Toast.LENGTH_SHORT).show();
					return;
				}

				photoPicker.show();

				break;
			case R.id.first_mixed_btn: // cancel
				confirmExit();
				break;
			case R.id.second_mixed_btn: // submit
				if (isReply) {
					MobclickAgent.onEvent(this, "reply_submit");
				} else {
					MobclickAgent.onEvent(this, "post_submit");
				}
				boolean isLoginSkipped = false;
				if (!MainApp.getInstance().isLoggedIn()) {

					// When not logged in, the login prompt is shown and the submit stops; nothing
					// is validated or uploaded.
					PageLauncher.promptLoginIfNeeded(this);
					isLoginSkipped = true;
				}

				if (isLoginSkipped) {
					break;
				}

				final UserInfo user = MainApp.getInstance().getCurrentUser();

				final ArrayList<EditDataWrapper> list = imageAdapter.getItems();
				String title_str = titleEdit.getText().toString();
				String content_str = contentEdit.getText().toString();

				// The strict check requires at least five trimmed characters, e.g. a content of "
				// hi  " trims to 2 characters and blocks the submit.
				boolean isValid = isValidInput(true, title_str, content_str, list.size());
				if (!isValid) {
					Toast.makeText(PostEditPage.this, getString(R.string.edit_post_no_enough), Toast.LENGTH_SHORT).show();
					break;
				}

				draft.setTitle(title_str);
				draft.setContent(content_str);

				showLoading();
				TaskRunner.execute(new Runnable() {

					@SuppressWarnings({ "unchecked", "Convert2Diamond" })
					@Override
					public void run() {
						ArrayList<PostRequester.TagImage> taglist = new ArrayList<>();
						draft.setTagImageList(taglist);
						boolean willUploadAny = false;
						// Clearing first drops keys left from a previous attempt, so the empty-set
						// test in the upload callbacks counts only this attempt.
						uploadingKeys.clear(); // in case the data remained
						// Every key to upload is queued before the first upload starts, so an early
						// answer cannot empty the queue while later images still wait.
						ArrayList<String> startedKeys = new ArrayList<>();
						for (EditDataWrapper ed : list) {
							// Only keys without a server id are queued, and a key used by two
							// album items is queued once.
							if (uploadedIds.get(ed.path) == null && !uploadingKeys.contains(ed.path)) {
								uploadingKeys.add(ed.path);
							}
						}
						for (final EditDataWrapper ed : list) {
							final String key = ed.path;
							Integer id;
							PostRequester.TagImage tagImage = new PostRequester.TagImage();

							taglist.add(tagImage);
							tagImage.setImgKey(key);
							tagImage.setDespWord(ed.desp);
							tagImage.setFloatTagList(ed.tags);

							// A key uploaded in an earlier attempt reuses its id, and if it had
							// been marked for deletion it is taken back out of invalidKeys because
							// the image is in the post again.
							id = uploadedIds.get(key);
							if (id != null) {
								tagImage.setImgId(id);

								int idx = invalidKeys.indexOf(key);
								if (idx >= 0) {
									invalidKeys.remove(idx);
								}
							} else {
								tagImage.setImgId(-1);

								// The second item with the same key still gets its own TagImage
								// with id -1; submitPost fills in that id once the single upload
								// has answered.
								if (startedKeys.contains(key)) {
									new StringBuilder().append("image uri(").append(key)
											.append(") already in wait-upload-response queue");
									continue; // allow duplicate image in content!
								}
								startedKeys.add(key);

								willUploadAny = true;
								ByteArrayOutputStream stream = FileUtil.readToStream(PostEditPage.this, ed.uri);
								BitmapFactory.Options opt = new BitmapFactory.Options();
								// The sample size is computed from the width and height recorded
								// at pick time instead of decoding the bounds again.
								opt.outWidth = ed.width;
								opt.outHeight = ed.height;
								opt.inSampleSize = BitmapUtil.calculateInSampleSize(opt, 800, 1);
								Bitmap scaledBitmap = BitmapUtil.decodeScaled(stream, opt, ed.quality, 800);
								InputStream in = BitmapUtil.bitmapToStream(scaledBitmap);
								// The upload is made with the current user's uid and sid and named
								// after the key's hash code with a ".jpeg" suffix.
								UploadImageRequest rq = new UploadImageRequest(user.uid, user.sid, key.hashCode() + ".jpeg");
								rq.upload(in, new ResponseCallback<UploadResult>() {

									@Override
									public void onSuccess(BaseResponse response) {
										UploadResult result = (UploadResult) response;
										new StringBuilder().append("upload image success:").append(key);
										uploadedIds.put(key, result.fileId);

										// A success records the id and then leaves the pending
										// set; the last answer, success or failure, moves the post
										// on with message 0.
										uploadingKeys.remove(key);
										if (uploadingKeys.size() == 0) { // all files had uploaded
											handler.sendEmptyMessage(0); // continue
										}
									}

									@Override
									public void onFailure(Exception e) {

										ErrorLog.logError("upload image failed" + key);
										// A failed upload also leaves the pending set so the
										// submit does not stall; submitPost then finds the key
										// without an id and reports message 3.
										uploadingKeys.remove(key);
										if (uploadingKeys.size() == 0) { // all files had uploaded
											handler.sendEmptyMessage(0); // continue
										}
									}
								});
							}
						}

						// Every invalid key was added only while it had an entry in uploadedIds,
						// and entries are removed only together with clearing invalidKeys, so each
						// lookup here yields the id to delete.
						int[] delIds = new int[invalidKeys.size()];
						for (int i = 0; i < delIds.length; ++i) {
							delIds[i] = uploadedIds.get(invalidKeys.get(i));
						}
						draft.setInvalidIds(delIds);

						// When every image already had an id, or there are no images, no callback
						// will send message 0, so the post is sent directly from this runnable.
						if (!willUploadAny) {
							submitPost();
						}
					}
				});
				break;
			default:
				break;
		}
	}

	/**
	 * Copies each image's server id into the draft's tag list and sends the post; success posts
	 * message 1 with the PostResult and failure posts message 2 with the exception.
	 */
	private void submitPost() {
		int i;
		ArrayList<PostRequester.TagImage> taglist = draft.getTagImageList();
		Integer id;
		int length = taglist.size();
		// The loop stops at the first tag whose key has no id, e.g. with three images and the
		// second upload failed it stops at i = 1, and since 1 < 3 message 3 is sent instead of the
		// post.
		for (i = 0; i < length; i++) {
			PostRequester.TagImage tagImage = taglist.get(i);
			id = uploadedIds.get(tagImage.getImgKey());
			if (id != null) {
				tagImage.setImgId(id);
			} else {
				break;
			}
		}

		if (i < length) { // at least 1 upload failed
			handler.sendEmptyMessage(3);
		} else {
			requester.send(new ResponseCallback<PostResult>() {

				@SuppressWarnings("Convert2Diamond")
				@Override
				public void onSuccess(BaseResponse response) {
					PostResult result = (PostResult) response;
					Message m = new Message();
					m.what = 1;
					m.obj = result;
					handler.sendMessage(m);
				}

				@SuppressWarnings("Convert2Diamond")
				@Override
				public void onFailure(Exception e) {
					Message m = new Message();
					m.what = 2;
					m.obj = e;
					handler.sendMessage(m);
				}
			});
		}
	}

	/**
	 * With the length check, a new post needs title and content of at least five trimmed
	 * characters each, and a reply needs only such content. Without it, any non-empty title or
	 * content or at least one image counts as input worth confirming before leaving.
	 */
	private boolean isValidInput(boolean checkContentLength, String title, String content, int imageCount) {
		boolean valid = false;
		if (checkContentLength) {
			valid =
					(!isReply && !TextUtils.isEmpty(title) && title.trim().length() >= 5
							&& !TextUtils.isEmpty(content) && content.trim().length() >= 5
							|| (isReply && !TextUtils.isEmpty(content) && content.trim().length() >= 5));
		} else {
			valid =
					(!isReply && (!TextUtils.isEmpty(title) || !TextUtils.isEmpty(content) || imageCount > 0)
							|| (isReply && (!TextUtils.isEmpty(content) || imageCount > 0)));
		}
		return valid;
	}

	/**
	 * Updates the remaining and added counters from the adapter size, e.g. size 2 shows 4
	 * remaining. Adding (true) hides the adder cell at six images and scrolls the album to its end
	 * after 100 ms; deleting (false) shows the adder cell again at five images.
	 */
	private void refreshImageCount(boolean allowNotification) {
		int size = imageAdapter.getItemCount();
		remainText.setText(Html.fromHtml(String.format(this.getString(R.string.remain_add_tip),
				(maxImages + 1) - size)));
		countText.setText(String.valueOf(size));
		if (size == maxImages + 1 && allowNotification) // max reached
		{
			imageAdapter.setNoAddButton(true);
		} else if (size == maxImages && !allowNotification) {
			imageAdapter.setNoAddButton(false);
		}

		if (allowNotification) {
			albumList.postDelayed(new Runnable() {

				@Override
				public void run() {
					albumList.scrollToEnd();
				}
			}, 100);
		}
	}

	/**
	 * Leaves at once when nothing has been entered; otherwise it asks in a confirm dialog and
	 * finishes only on confirm.
	 */
	private void confirmExit() {
		boolean isValid = isValidInput(false, titleEdit.getText().toString(), contentEdit.getText().toString(),
				imageAdapter.getItemCount());
		if (!isValid) {
			finish();
			return;
		}
		String title = MainApp.getInstance().getResources().getString(R.string.editor_page_title);
		String msg = MainApp.getInstance().getResources().getString(R.string.editor_page_finish_tip);
		DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		};
		ConfirmDialog dlg = new ConfirmDialog(this);
		dlg.withTitle(title);
		dlg.withContent(msg);
		dlg.withConfirmListener(confirmListener);
		dlg.show();
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean handleMessage(Message msg) {
		// The codes are those posted in this class: 0 after the last upload answers, 1 for a
		// posted result, 2 for a failed post and 3 for a missing image id.
		switch (msg.what) {
			case 0:
				submitPost();
				break;
			case 1:
				// After a successful post the deleted images' ids are gone on the server, so their
				// keys are removed from uploadedIds along with invalidKeys.
				for (String key : invalidKeys) {
					uploadedIds.remove(key);
				}
				invalidKeys.clear();
				hideLoading();
				Toast.makeText(PostEditPage.this, getString(R.string.pic_edit_post_success), Toast.LENGTH_SHORT).show();

				Intent intent = new Intent();
				if (isReply) {
					// Reply and new-post completion are broadcast under different local actions,
					// each carrying the draft's category type.
					intent.setAction("local.REPOST_EDIT_END_ACTION");
				} else {
					intent.setAction("local.POST_EDIT_END_ACTION");
				}
				intent.putExtra("type", draft.getType());

				LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

				finish();

				break;


            case 2:

				hideLoading();
				// An ApiException shows its own message; any other failure shows the generic
				// send-failure text.
				if (msg.obj instanceof ApiException) {
					ApiException e = (ApiException) msg.obj;
					Toast.makeText(PostEditPage.this, e.getMessage(), Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(PostEditPage.this, getString(R.string.state_send_data_fail), Toast.LENGTH_SHORT).show();
				}

				break;
			case 3:
				hideLoading();
				Toast.makeText(PostEditPage.this, getString(R.string.pic_upload_part), Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
		}
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back first closes an open category menu through the title view's click and otherwise
			// asks before leaving; the key is reported as handled in both cases.
			if (categoryPicker.isShowing()) {
				getTitleView().performClick();
			} else {
				confirmExit();
			}
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Request code 1 carries the picked image in the intent data, while 1337 reads the uri
		// held by the photo picker; other codes or a non-OK result are ignored.
		if ((requestCode == 1 || requestCode == 1337)
				&& resultCode == RESULT_OK) {
			try {
				Uri uri;
				if (requestCode == 1) {
					uri = intent.getData();
				} else {
					uri = photoPicker.getPhotoUri();
				}

				imageAdapter.addItem(readPickedImage(this, uri));
				refreshImageCount(true);
			} catch (OutOfMemoryError e) {
				ErrorLog.logError("out of memory while image rendering");
			}
			super.onActivityResult(requestCode, resultCode, intent);
		}
	}

	/** The picked image as an album item; PosterDetailPage's reply bar takes the same items. */
	static EditDataWrapper readPickedImage(Context context, Uri uri) {
		// The bytes are read once. Bounds decoding records the full-size width and height that the
		// upload later scales from, then the same bytes are decoded again at a sample size aimed
		// at 300 by 300 for the album thumbnail.
		EditDataWrapper item = new EditDataWrapper();
		item.uri = uri;
		// Quality starts at 0, so the key is the uri path followed by "/0", matching what
		// writeToParcel rebuilds for quality 0.
		item.path = uri.getPath() + "/" + 0;

		ByteArrayOutputStream stream = FileUtil.readToStream(context, uri);
		BitmapFactory.Options options = BitmapUtil.decodeBounds(stream);

		item.width = options.outWidth;
		item.height = options.outHeight;

		options.inSampleSize = BitmapUtil.calculateInSampleSize(options, 300, 300);
		options.inJustDecodeBounds = false;
		ByteArrayInputStream in = new ByteArrayInputStream(stream.toByteArray());
		Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
		FileUtil.closeStream(stream);
		FileUtil.closeStream(in);
		item.bitmap = bitmap;
		item.tags = new ArrayList<>();
		item.rotation = 0;
		item.scale = 1.0f;
		return item;
	}

}
