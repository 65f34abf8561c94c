/*
 * Runs the whole avatar change with no screen of its own beyond a chooser dialog. The dialog
 * starts the camera or the gallery. onActivityResult chains each result into a crop. The cropped
 * bitmap is uploaded on a background thread, and the activity closes. img_path is shared between
 * onCreate and onActivityResult, because the camera writes its photo there rather than returning
 * it. Every branch that cannot continue ends in finish, so the activity never stays open without
 * the dialog.
 */
package com.evrevex.njsw.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import com.talrivel.android.util.Base64Coder;
import com.talrivel.android.util.DefaultNetworkJsonRequest;
import com.talrivel.android.util.DuzheInterfaceUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * 修改头像：网页调用 updateAvatar 时打开。与“我的”页面的头像流程相同：拍照或相册选图，
 * 裁剪为 150x150，JPEG 60 压缩后 Base64 上传（user/updatemyavatar），完成后关闭。
 */
public class AvatarSetActivity extends BaseActivity {
    /**
     * The three request codes must differ; onActivityResult tells the steps apart by them alone.
     */
    private static final int IS_CARME = 40;
    private static final int IS_PHOTO = 41;
    private static final int PHOTO_REQUEST_CUT = 42;
    /**
     * Target file for the camera shot, read back by the crop step; the fixed name means each
     * capture overwrites the last.
     */
    private Uri img_path;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mkdirs is called on every start and its result is not checked; an existing directory is
        // left as is.
        String dir = Environment.getExternalStorageDirectory().getPath() + "/photo/";
        new File(dir).mkdirs();
        img_path = Uri.fromFile(new File(dir, "evrevex.jpg"));
        new AlertDialog.Builder(this).setTitle("选择照片")
                .setItems(new String[]{"拍照", "相册"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Item 0 is the camera, any other index the gallery.
                        if (which == 0) {
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, img_path);
                            startActivityForResult(intent, IS_CARME);
                        } else {
                            Intent intent = new Intent(Intent.ACTION_PICK, null);
                            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                            startActivityForResult(intent, IS_PHOTO);
                        }
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling or dismissing the chooser leaves the activity nothing to do,
                        // so both close it.
                        finish();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                })
                .show();
    }

    /**
     * Asks the system crop screen for a square 150x150 result.
     */
    private void startPhotoZoom(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 150);
        intent.putExtra("outputY", 150);
        // return-data puts the cropped bitmap in the result's data extra, which is where
        // onActivityResult reads it.
        intent.putExtra("return-data", true);
        startActivityForResult(intent, PHOTO_REQUEST_CUT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Read before the request code is checked, but used only for the crop result; null when
        // the result has no extras.
        Bitmap photo = data == null || data.getExtras() == null ? null : (Bitmap) data.getExtras().getParcelable("data");
        // The camera result carries no image, so the crop reads the file at img_path.
        if (requestCode == IS_CARME && resultCode == RESULT_OK) {
            startPhotoZoom(img_path);
        } else if (requestCode == IS_PHOTO && resultCode == RESULT_OK) {
            // The gallery result carries the picked image's uri in its data.
            startPhotoZoom(data.getData());
        } else if (requestCode == PHOTO_REQUEST_CUT && photo != null) {
            // The crop branch tests for a bitmap rather than RESULT_OK, so a cancelled crop falls
            // through to finish.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The JPEG is written at quality 60.
            photo.compress(Bitmap.CompressFormat.JPEG, 60, baos);
            sendPic(new String(Base64Coder.encode(baos.toByteArray())));
        } else {
            // Reached on a cancelled camera or gallery, a crop without a bitmap, or any other
            // code.
            finish();
        }
    }

    /**
     * The network call runs on a new thread. The loading dialog, shown first, is hidden only
     * inside the runnable posted back to the UI thread, which also handles the result.
     */
    private void sendPic(final String avatar) {
        showLoadingDlg();
        new Thread() {
            @Override
            public void run() {
                final DefaultNetworkJsonRequest req = DuzheInterfaceUtil.Instance().updateAvatar(avatar, null);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideLoadingDlg();
                        // Success means a response whose code field is exactly "100". Otherwise
                        // the toast shows the server's msg, or a generic failure when no JSON came
                        // back.
                        if (req != null && req.json != null && "100".equals(req.json.optString("code"))) {
                            Toast.makeText(AvatarSetActivity.this, "修改头像成功", Toast.LENGTH_SHORT).show();
                            // RESULT_OK is set only on success, so the caller can tell whether the
                            // avatar changed; the activity closes either way.
                            setResult(RESULT_OK);
                        } else {
                            Toast.makeText(AvatarSetActivity.this, req == null || req.json == null ? "修改头像失败"
                                    : req.json.optString("msg"), Toast.LENGTH_SHORT).show();
                        }
                        finish();
                    }
                });
            }
        }.start();
    }
}
