/*
 * Drives the avatar flows of Contact against the test server and checks the messages that reach
 * Unity. Each test first launches or logs in as guest. It then answers each activity the code
 * starts for a result, so the pick, capture and crop steps chain in the order the code starts
 * them. The md5 reported to Unity is checked against the saved avatar file, the first account row
 * in the database, and the server's request log.
 */
package cn.talritec.platform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import cn.talritec.platform.database.AccountBusiness;
import cn.talritec.platform.tool.ToolOfCustomAvatar;
import cn.talritec.platform.util.StringUtil;

import org.junit.Test;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;

public class AvatarTest extends SdkTestBase {

    /**
     * launch must run first so that Contact is set up. Waiting for LoginPlatformSuccess also takes
     * that message off the queue and makes sure a session exists before any upload.
     */
    private Contact loginAsGuest() {
        launch();
        Contact contact = Contact.getInstance();
        contact.ToLoginByGuest();
        unity("LoginPlatformSuccess");
        return contact;
    }

    /**
     * Returns the oldest activity started for a result and not yet read, so calls must follow the
     * order in which the code under test starts activities.
     */
    private Intent started() {
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /** Answers the started app's request as that app would. */
    private void answer(Intent request, Intent result) {
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
    }

    /**
     * A 4 by 4 bitmap put under the "data" extra, the form the camera and crop answers take here;
     * only the colour makes one picture differ from another.
     */
    private static Intent picture(int color) {
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return new Intent().putExtra("data", bitmap);
    }

    /**
     * Hex MD5 of the whole file, the same form the upload reports to Unity.
     */
    private static String md5(String path) throws Exception {
        byte[] bytes = Files.readAllBytes(new File(path).toPath());
        return StringUtil.bin2hex(MessageDigest.getInstance("MD5").digest(bytes));
    }

    /**
     * Every call writes the same mine.jpg in the activity's files directory, replacing what an
     * earlier call wrote.
     */
    private File file(byte... bytes) throws Exception {
        File file = new File(activity.getFilesDir(), "mine.jpg");
        Files.write(file.toPath(), bytes);
        return file;
    }

    @Test
    public void albumAndCameraPicturesAreCroppedUploadedAndRecorded() throws Exception {
        Contact contact = loginAsGuest();
        contact.ToEditAvatarByAlbum();
        Intent pick = started();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        answer(pick, new Intent().setData(picked));
        Intent crop = started();
        // The crop request must carry the picked content URI unchanged.
        assertEquals(picked, crop.getData());
        answer(crop, picture(Color.RED));
        String md5 = unity("AvatarUploadSuccess");
        assertEquals(md5(contact.getAvatarImagePathWithName("avatar.jpg")), md5);
        assertEquals(md5, new AccountBusiness().queryAll().get(0).getAccUserAvatar());

        contact.ToEditAvatarByShoot();
        Intent shoot = started();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shoot.getAction());
        answer(shoot, picture(Color.BLUE));
        crop = started();
        // On the camera path, the crop request points at a stored copy of the shot; decoding it
        // back to width 4 shows that the captured bitmap was written out.
        InputStream photo = activity.getContentResolver().openInputStream(crop.getData());
        assertEquals(4, BitmapFactory.decodeStream(photo).getWidth());
        answer(crop, picture(Color.GREEN));
        assertEquals(md5(contact.getAvatarImagePathWithName("avatar.jpg")), unity("AvatarUploadSuccess"));
    }

    @Test
    public void anUploadNeedsALoginAndAStaleSessionFails() throws Exception {
        launch();
        File image = file((byte) 1, (byte) 2);
        int uploads = server.requestsTo("/avatar/upload").size();
        Contact contact = Contact.getInstance();
        // Called before any login, so there is no session. The count checked at the end rises by
        // one across both calls, so this call sends no request.
        contact.uploadAvatarImage(image.getPath(), new ToolOfCustomAvatar());

        contact.ToLoginByGuest();
        unity("LoginPlatformSuccess");
        // A session id the server never issued makes it refuse the upload, and the failure message
        // carries an empty string.
        contact.sessionId = "stale";
        contact.uploadAvatarImage(image.getPath(), new ToolOfCustomAvatar());
        assertEquals("", unity("AvatarUploadFailure"));
        assertEquals(uploads + 1, server.requestsTo("/avatar/upload").size());
    }

    @Test
    public void aNewAvatarIsDownloadedThenFoundLocallyAndAMissingOneFails() throws Exception {
        Contact contact = loginAsGuest();
        byte[] bytes = {4, 5, 6};
        contact.uploadAvatarImage(file(bytes).getPath(), new ToolOfCustomAvatar());
        String md5 = unity("AvatarUploadSuccess");
        int id = contact.getUserInfo().getUserID();

        // The first lookup returns null because the avatar is not stored locally yet, and it
        // starts a download that reports the user id. The second lookup finds the file and returns
        // its path, and the server saw exactly one download request.
        assertNull(contact.ToGetAvatar(id, md5));
        assertEquals(String.valueOf(id), unity("AvatarDownloadSuccess"));
        String path = contact.ToGetAvatar(id, md5);
        assertArrayEquals(bytes, Files.readAllBytes(new File(path).toPath()));
        assertEquals(1, server.requestsTo("/avatar/" + md5).size());

        // An id and md5 the server does not know give null now and, later, a download failure that
        // carries the id.
        assertNull(contact.ToGetAvatar(7, "0123"));
        assertEquals("7", unity("AvatarDownloadFailure"));
    }
}
