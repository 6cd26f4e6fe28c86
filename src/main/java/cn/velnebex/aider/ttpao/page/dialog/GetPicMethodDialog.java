/*
 * Offers a choice between picking an image from local storage and taking a photo, and logs each
 * choice as an analytics event with a type attribute. Both paths start an activity for result on
 * the host, so the context must be an Activity. The camera path also writes to a fresh temp file,
 * whose Uri the caller reads back through getPhotoUri.
 */
package cn.velnebex.aider.ttpao.page.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import cn.velnebex.aider.ttpao.R;
import cn.velnebex.aider.ttpao.crash.ErrorLog;
import cn.velnebex.aider.ttpao.io.file.FileUtils;
import cn.velnebex.aider.ttpao.ui.widget.FullScreenDialog;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public final class GetPicMethodDialog extends FullScreenDialog implements android.view.View.OnClickListener {

	private Button				backButton, cameraButton, localButton;

	private Context				context;

	/**
	 * Null after a failed temp-file creation; otherwise the file the camera app was asked to
	 * write.
	 */
	private Uri					photoUri;

	public GetPicMethodDialog(Context context) {
		super(context, R.layout.dialog_get_pic_method, true);
		this.context = context;
	}

	public final Uri getPhotoUri() {
		return photoUri;
	}

	@Override
	public final void onClick(View v) {
		HashMap<String, String> params = new HashMap<String, String>();

		switch (v.getId()) {
		// @UmengMatrix
			case R.id.local_btn:
				params.put("type", "local");
				MobclickAgent.onEvent(context, "reply_addphoto", params);
				Intent pickIntent = new Intent();
				pickIntent.setType("image/*");
				pickIntent.setAction(Intent.ACTION_GET_CONTENT);
				((Activity) context)
						.startActivityForResult(Intent.createChooser(pickIntent, context
								.getString(R.string.pic_choose_title)), 1);
				// Hides here and returns, so the shared hide below is skipped.
				hide();
				return;

			case R.id.camera_btn:
				// @UmengMatrix
				params.put("type", "take");
				MobclickAgent.onEvent(context, "reply_addphoto", params);
				// 拍照
				try {
					// Any exception while creating the file goes to the catch, which clears the
					// Uri and reports the problem.
					photoUri = Uri.fromFile(FileUtils.createTempFile("camtmp", ".jpg"));
				} catch (Exception e) {
					// A file of an earlier shot must not be handed back for this one.
					photoUri = null;
					ErrorLog.logError("Can't create file to take picture!");
					Toast.makeText(getContext(), "Please check SD card! Image shot is impossible!", Toast.LENGTH_LONG).show();
				}

				if (photoUri != null) {
					Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

					captureIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, photoUri);
					captureIntent.putExtra("return-data", true);

					((Activity) context).startActivityForResult(captureIntent, 1337);
				} else {
					// Without a file the camera is not started and the dialog stays open.
					return;
				}

				// 启动相机后继续往下执行，关闭对话框
			case R.id.back_btn:
				break;
			default:
				// Clicks from any other view leave the dialog as it is.
				return;
		}
		hide();
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localButton = (Button) findViewById(R.id.local_btn);
		cameraButton = (Button) findViewById(R.id.camera_btn);
		backButton = (Button) findViewById(R.id.back_btn);

		localButton.setOnClickListener(this);
		cameraButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
	}

}
