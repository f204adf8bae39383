package cn.talritec.platform;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import cn.talritec.platform.tool.ToolOfCustomAvatar;
import cn.talritec.platform.util.LogUtil;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Makes a new avatar: a picture from the album or the camera goes to the crop app, and the cropped
 * square is saved and uploaded. The gallery, camera and crop apps are started for result on the
 * Unity activity, which hands their results back through Contact (album -> OnPhotoAlbumReturn,
 * camera -> OnTakePhotoReturn, crop -> OnPhotoComplete).
 */
public class VavleOfPicExcute {

    public static final int REQUEST_ALBUM = 3001;
    public static final int REQUEST_CAMERA = 3002;
    public static final int REQUEST_CROP = 3003;

    // Side in pixels of the square avatar the crop app returns.
    private static final int AVATAR_SIZE = 150;

    // Lets the player pick a picture in the gallery.
    public void SelectAvatarFromAlbum() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        UnityPlayer.currentActivity.startActivityForResult(intent, REQUEST_ALBUM);
    }

    // Lets the player take a photo with the camera app.
    public void takePhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        UnityPlayer.currentActivity.startActivityForResult(intent, REQUEST_CAMERA);
    }

    /**
     * The gallery's answer carries the picked picture's uri, which the crop app reads.
     */
    public void openAlbumCallBack(Intent data) {
        excutePhotoCrop(data);
    }

    /**
     * The camera answers with its photo as a bitmap. The crop app can only read it by uri, so it is
     * saved in the cache folder and shared through the app's FileProvider.
     */
    public void excuteTakePhotoCB(Intent data) {
        Activity activity = UnityPlayer.currentActivity;
        File file = new File(activity.getCacheDir(), "photo.jpg");
        if (!saveBitmap(data, file)) {
            return;
        }
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
        excutePhotoCrop(new Intent().setData(uri));
    }

    /**
     * Starts the crop app on the picture at data's uri; it answers with the square avatar.
     */
    public void excutePhotoCrop(Intent data) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(data.getData(), "image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", AVATAR_SIZE);
        intent.putExtra("outputY", AVATAR_SIZE);
        intent.putExtra("return-data", true);
        UnityPlayer.currentActivity.startActivityForResult(intent, REQUEST_CROP);
    }

    /**
     * The crop app's answer: the avatar is saved in the avatar folder and uploaded, and Unity hears
     * the result through ToolOfCustomAvatar.
     */
    public void excutePhotoCB(Intent data) {
        File file = new File(Contact.getInstance().GetAcatarAgent().GetAvatarPathByFName("avatar.jpg"));
        if (!saveBitmap(data, file)) {
            return;
        }
        Contact.getInstance().uploadAvatarImage(file.getAbsolutePath(), new ToolOfCustomAvatar());
    }

    // Saves the bitmap an app answered with (its "data" extra) as a JPEG file.
    private static boolean saveBitmap(Intent data, File file) {
        Bitmap bitmap = data.getParcelableExtra("data");
        try {
            FileOutputStream fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            fos.close();
            return true;
        } catch (IOException e) {
            LogUtil.log(e);
            return false;
        }
    }
}
