/*
 * Edits the signed-in user's nickname, phone, gender and head image. onCreate fills the form from
 * a private copy of the current user held in userInfo. Tapping the head image opens
 * GetPicMethodDialog; results for request codes 1 and 1337 come back through onActivityResult, go
 * to a crop activity in startCrop, and return a bitmap that lands in headBitmap with headChanged
 * set. On save the form is checked and written into userInfo; if the head changed, the bitmap is
 * uploaded first and the upload success message triggers uploadProfile, otherwise uploadProfile
 * runs at once. Network callbacks report through Messages, and handleMessage updates the views,
 * hides loading and finishes on success.
 */
package cn.velnebex.aider.ttpao.page;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Selection;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.velnebex.aider.ttpao.MainApp;
import cn.velnebex.aider.ttpao.R;
import cn.velnebex.aider.ttpao.util.BitmapUtil;
import cn.velnebex.aider.ttpao.util.UserCache;
import cn.velnebex.aider.ttpao.crash.ErrorLog;
import cn.velnebex.aider.ttpao.io.file.CachedFile;
import cn.velnebex.aider.ttpao.io.file.FileUtils;
import cn.velnebex.aider.ttpao.io.remote.promise.request.UpdateProfileRequest;
import cn.velnebex.aider.ttpao.io.remote.promise.request.UploadImageRequest;
import cn.velnebex.aider.ttpao.io.remote.promise.callback.ApiException;
import cn.velnebex.aider.ttpao.io.remote.promise.callback.ResponseCallback;
import cn.velnebex.aider.ttpao.io.remote.promise.pojo.BaseResponse;
import cn.velnebex.aider.ttpao.io.remote.promise.pojo.UploadResult;
import cn.velnebex.aider.ttpao.io.remote.promise.pojo.UserInfo;
import cn.velnebex.aider.ttpao.page.base.BaseActivity;
import cn.velnebex.aider.ttpao.page.dialog.GetPicMethodDialog;

import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.List;

/**
 * 我的页面之修改用户个人信息
 */
public class MyEditPage extends BaseActivity {

    /**
     * Handler codes. what 0 is a head file missing from the cache, 1 is a loaded head bitmap, 3 is
     * the profile update result and 4 is the image upload result. arg1 10 is success and 11 is
     * failure.
     */
    private final int headFileMissingWhat = 0;
    private final int headLoadedWhat = 1;
    private final int profileResultWhat = 3;
    private final int uploadResultWhat = 4;
    private final int argSuccess = 10;
    private final int argFailure = 11;
    /**
     * Set in onCreate, where it supplies the login check and the current user.
     */
    private MainApp app;

    private ImageView headImageView;
    private EditText nicknameEdit;
    private EditText phoneEdit;
    private RadioGroup sexGroup;
    private GetPicMethodDialog headPicker;

    /**
     * The cropped bitmap exactly as the crop activity returned it; this is what gets uploaded,
     * while the view shows a transformed copy, and onDestroy recycles it.
     */
    private Bitmap headBitmap;
    /**
     * Set whenever a crop result with extras arrives and cleared after a successful upload; on
     * save it decides whether the image is uploaded before the profile.
     */
    private boolean headChanged;
    /**
     * Working copy of the current user: the save form and the upload callback write into it,
     * uploadProfile sends it, and after a successful update it is replaced by a copy of the
     * server's response.
     */
    UserInfo userInfo;
    /**
     * Source image of the last crop started; for crop request 12 the file at its path is deleted
     * once the crop returns.
     */
    private Uri cropUri;

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case headFileMissingWhat:
                CachedFile cachedFile = (CachedFile) msg.obj;
                new StringBuilder("file(").append(cachedFile.path).append(") not exist on local storage");
                break;
            // A null bitmap leaves the image view as it was.
            case headLoadedWhat:
                if(msg.obj != null) {
                    headImageView.setImageBitmap((Bitmap) msg.obj);
                }
                break;
            case uploadResultWhat:
                switch (msg.arg1) {
                    // After the upload succeeds, the profile is sent with the new headIconId.
                    // Loading stays shown until the profile result hides it. headChanged is cleared
                    // so a retry after a profile failure does not upload the image again.
                    case argSuccess:
                        uploadProfile();
                        Toast.makeText(MyEditPage.this, getString(R.string.pic_upload_success), Toast.LENGTH_SHORT).show();
                        headChanged = false;
                        break;
                    case argFailure:
                        hideLoading();
                        Toast.makeText(MyEditPage.this, getString(R.string.pic_upload_fail), Toast.LENGTH_SHORT).show();
                        break;
                }
                break;
            case profileResultWhat:
                switch (msg.arg1) {
                    // finish only schedules the close, so the toast made afterwards still appears.
                    case argSuccess:
                        finish();
                        Toast.makeText(MyEditPage.this, getString(R.string.state_send_message_success), Toast.LENGTH_SHORT).show();
                        break;
                    case argFailure:
                        Object error = msg.obj;
                        // An ApiException shows its own message; any other exception shows the
                        // generic server-down text, and the page stays open so the user can save
                        // again.
                        if (error instanceof ApiException) {
                            Toast.makeText(MyEditPage.this, ((ApiException) error).getMessage(), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(MyEditPage.this, getString(R.string.state_server_is_down), Toast.LENGTH_SHORT).show();
                        }
                        break;
                }
                // Runs after either branch, ending the loading shown by the save button, including
                // the case where an upload came first and left it showing.
                hideLoading();
                break;
        }
        return false;
    }

    /**
     * Sends the editable fields from userInfo, including headIconId, which the upload callback has
     * set when a new image was uploaded just before; mood and the QQ and Sina bind flags are sent
     * as they stand in the copy, so this page does not change them.
     */
    private void uploadProfile() {
        UpdateProfileRequest request = new UpdateProfileRequest();
        request.getParams().setBindPhone(userInfo.bindPhone).setHeadImageId(userInfo.headIconId).setGender(userInfo.gender).setNickName(userInfo.nickName).
                setMood(userInfo.mood).setBindQQ(userInfo.isBindQQ).setBindSina(userInfo.isBindSina);

        request.send(new ResponseCallback<UserInfo>()  {

            @Override
            public void onSuccess(BaseResponse response) {
                UserInfo updatedUserInfo = (UserInfo) response;
                UserCache.saveUser(updatedUserInfo);
                // This comparison must run before userInfo is replaced below, since it needs the
                // old headIcon. TextUtils.equals treats two nulls as equal, so having no head icon
                // before and after keeps the cache file, while a change from one value to another
                // deletes the file keyed by the uid.
                if (!TextUtils.equals(userInfo.headIcon, updatedUserInfo.headIcon)) {
                    CachedFile cachedFile = FileUtils.findCacheFile(String.valueOf(userInfo.uid));
                    if (cachedFile.exists) {
                        File localCacheFile = new File(cachedFile.path);
                        localCacheFile.delete();
                    }
                }

                // A fresh object receives the response's fields, so a later save starts from what
                // the server returned.
                userInfo = new UserInfo();
                updatedUserInfo.copyTo(userInfo);
                LocalBroadcastManager.getInstance(MyEditPage.this).sendBroadcast(new Intent("local.USER_STATE_CHANGE_ACTION"));
                Message msg = new Message();
                msg.what = profileResultWhat;
                msg.arg1 = argSuccess;
                handler.sendMessage(msg);
            }

            @Override
            public void onFailure(Exception e) {
                // The failure is logged, and the exception is passed on in msg.obj for
                // handleMessage to show.
                ErrorLog.logError("data change server error:" + e.getMessage());

                Message msg = new Message();
                msg.what = profileResultWhat;
                msg.obj = e;
                msg.arg1 = argFailure;
                handler.sendMessage(msg);
            }
        });
    }

    /**
     * Starts a crop of imgUri with the first activity that answers the crop action, so no chooser
     * appears; a null URI does nothing. The crop asks for a 200 by 200, 1:1 result returned as the
     * "data" extra, which onActivityResult reads for request codes 11 and 12.
     */
    private void startCrop(final int requestCode, Uri imgUri) {
        if (imgUri == null) {
            return;
        }
        Intent cropIntent = new Intent("com.android.camera.action.CROP");
        cropIntent.setType("image/*");
        List<ResolveInfo> list = getPackageManager().queryIntentActivities(cropIntent, 0);
        int size = list.size();

        // With no crop activity the user is told, and for request 1337 the image file at imgUri is
        // deleted, since no crop will use it.
        if (size == 0) {// 如果不存在图片剪裁应用
            Toast.makeText(this, getString(R.string.pic_none_crop_app), Toast.LENGTH_SHORT).show();
            if (requestCode == 1337) {
                FileUtils.deleteFile(imgUri.getPath());
            }
            return;
        }
        // cropUri is set only when a crop really starts, so the later result can find the file to
        // delete.
        cropUri = imgUri;
        cropIntent.setData(imgUri);
        cropIntent.putExtra("outputX", 200);// 输出图片大小
        cropIntent.putExtra("outputY", 200);
        cropIntent.putExtra("aspectX", 1);// 裁剪框比例
        cropIntent.putExtra("aspectY", 1);
        cropIntent.putExtra("scale_enlarge", true);
        cropIntent.putExtra("return-data", true);
        cropIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        cropIntent.putExtra("noFaceDetection", true);

        ResolveInfo res = list.get(0);
        cropIntent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));

        // Request 1337 maps to 12 and every other code to 11; only 12 later deletes the file at
        // cropUri.
        if (requestCode == 1337) {
            startActivityForResult(cropIntent, 12);
        } else {
            startActivityForResult(cropIntent, 11);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results with RESULT_OK for codes 1, 1337, 11 and 12 are handled, and
        // super.onActivityResult is called only for those; a cancelled pick or crop changes
        // nothing.
        if ((requestCode == 1 || requestCode == 1337 || requestCode == 11 || requestCode == 12) && resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    // Code 1 crops the URI carried in the result Intent; code 1337 crops the photo
                    // URI held by the picker dialog.
                    startCrop(requestCode, data.getData());
                    break;
                case 1337:
                    startCrop(requestCode, headPicker.getPhotoUri());
                    break;
                case 11:
                case 12:
                    // A result without extras leaves headChanged and headBitmap untouched. With
                    // extras but no "data" bitmap, headChanged still becomes true, and if
                    // headBitmap is still null the save then stops with the no-picture toast.
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        Bitmap photo = extras.getParcelable("data");
                        if (photo != null) {
                            headBitmap = photo;
                            // The view gets BitmapUtil.transform of the bitmap, while headBitmap
                            // keeps the untransformed crop for upload.
                            headImageView.setImageBitmap(BitmapUtil.transform(photo, false));
                        }
                        headChanged = true;
                        if (cropUri != null && requestCode == 12) {
                            FileUtils.deleteFile(cropUri.getPath());
                        }
                    }
                    break;
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // second_mixed_btn logs an analytics event and opens MyResetPwdPage without an
            // animation.
            case R.id.second_mixed_btn:
                MobclickAgent.onEvent(this, "userinfo_reset");

                Intent intent = new Intent(MyEditPage.this, MyResetPwdPage.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                break;
            case R.id.first_mixed_btn:
                finish();
                break;
            // Tapping the head image shows the picker dialog created in onCreate.
            case R.id.head_image_view:
                headPicker.show();
                break;
            case R.id.save_btn:
                String nickName = nicknameEdit.getText().toString();
                String phone = phoneEdit.getText().toString();
                boolean valid = true;
                // Nickname must be non-empty. Phone may be empty, but when given it needs at least
                // 11 characters, so "1380013" (7 characters) is rejected while any text of 11 or
                // more characters passes, with no digit check.
                if (TextUtils.isEmpty(nickName)) {
                    nicknameEdit.requestFocus();
                    nicknameEdit.setError(getText(R.string.error_nickname_null));
                    valid = false;
                } else if (!TextUtils.isEmpty(phone) && phone.length() < 11) {
                    phoneEdit.requestFocus();
                    phoneEdit.setError(getText(R.string.error_phone_not_match));
                    valid = false;
                } else {
                    // Form values reach userInfo only when both checks pass; gender maps male to
                    // 1, female to 2 and any other choice to 0, the reverse of the mapping in
                    // onCreate.
                    userInfo.nickName = nickName;
                    userInfo.bindPhone = phone;
                    switch (sexGroup.getCheckedRadioButtonId()) {
                        case R.id.male_radio:
                            userInfo.gender = 1;
                            break;
                        case R.id.female_radio:
                            userInfo.gender = 2;
                            break;
                        default:
                            userInfo.gender = 0;
                            break;
                    }
                }

                // The loading indicator shown here is hidden by handleMessage once a profile
                // result or an upload failure arrives, or just below when there is no bitmap.
                if (valid) {
                    showLoading();
                } else {
                    return;
                }

                if (headChanged) {
                    if (headBitmap == null) {
                        Toast.makeText(this, getString(R.string.pic_select_none), Toast.LENGTH_SHORT).show();
                        hideLoading();
                        return;
                    }
                    // The upload carries the uid, the sid and a file name built from the uid, so
                    // uid 42 gives "42.jpeg".
                    UploadImageRequest request = new UploadImageRequest( userInfo.uid,  userInfo.sid, userInfo.uid + ".jpeg");
                    // The untransformed headBitmap is what is converted to bytes and sent.
                    byte[] pic = BitmapUtil.toBytes(headBitmap);
                    request.upload(pic, new ResponseCallback<UploadResult>() {

                        @Override
                        public void onSuccess(BaseResponse response) {
                            UploadResult result = (UploadResult) response;
                            // headIconId is written before the message is posted, so
                            // uploadProfile, called from handleMessage, sends the new file id.
                            userInfo.headIconId = result.fileId;

                            Message msg = new Message();
                            msg.what = uploadResultWhat;
                            msg.arg1 = argSuccess;
                            handler.sendMessage(msg);
                        }

                        @Override
                        public void onFailure(Exception e) {
                            new StringBuilder("upload file error:").append(e.getMessage());

                            Message msg = new Message();
                            msg.what = uploadResultWhat;
                            msg.arg1 = argFailure;
                            handler.sendMessage(msg);
                        }
                    });
                } else {
                    // Without a new image the profile is sent straight away.
                    uploadProfile();
                }
                break;
        }
    }

    /**
     * Everything after setHeader runs only for a logged-in user; otherwise no form field or
     * listener is bound and userInfo stays null.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHeader(MainApp.getInstance().getResources().getString(R.string.page_title_edit),
                R.layout.main_my_edit, new int[]{R.drawable.go_back_icon, R.string.header_reset_password_text});

        app = MainApp.getInstance();
        if (app.isLoggedIn()) {
            userInfo = new UserInfo();
            // Copying the current user keeps edits away from the app's shared user object until
            // the server confirms them.
            app.getCurrentUser().copyTo(userInfo);

            headImageView = (ImageView) findViewById(R.id.head_image_view);
            headImageView.setOnClickListener(this);

            nicknameEdit = (EditText) findViewById(R.id.nickname_edit);
            phoneEdit = (EditText) findViewById(R.id.phone_edit);
            sexGroup = (RadioGroup) findViewById(R.id.sex_radio_group);
            findViewById(R.id.save_btn).setOnClickListener(this);
            headPicker = new GetPicMethodDialog(this);

            TextView userIdTxt = (TextView) findViewById(R.id.user_id_text);
            userIdTxt.setText(app.getCurrentUser().nickName + getString(R.string.account_user_id,app.getCurrentUser().uid));
            nicknameEdit.setText(userInfo.nickName);
            // Puts the cursor after the last character of the nickname.
            Selection.setSelection(nicknameEdit.getText(), nicknameEdit.getText().length());
            phoneEdit.setText(userInfo.bindPhone);

            // handler is passed in so the loaded head icon comes back as a message to
            // handleMessage.
            UserCache.loadHeadIcon(userInfo.uid, userInfo.headIcon, handler);
            switch (userInfo.gender) {
                case 1:
                    sexGroup.check(R.id.male_radio);
                    break;
                case 2:
                    sexGroup.check(R.id.female_radio);
                    break;
                default:
                    sexGroup.check(R.id.secret_radio);
                    break;
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The picker dialog is dismissed so its window does not outlive the activity, and the
        // bitmap is recycled at most once, guarded by isRecycled.
        if (headPicker != null) {
            headPicker.dismiss();
        }
        if (headBitmap != null && !headBitmap.isRecycled()) {
            headBitmap.recycle();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
