package cn.talritec.platform;

import android.os.Environment;

import cn.talritec.platform.database.AccountBusiness;
import cn.talritec.platform.listener.ListenerOfCustomAvatar;
import cn.talritec.platform.util.EvpUtil;
import cn.talritec.platform.util.LogUtil;
import cn.talritec.platform.webrequest.DataHandler;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * Uploads the player's avatar image as a multipart POST and downloads avatars by name into the
 * avatar folder, where a downloaded avatar is kept and found again without a request.
 */
public class ValveOfAvatar {

    public ValveOfAvatar(Contact platform) {
        this.platform = platform;
        // Two worker threads serve downloads; each upload starts its own thread.
        executor = new ScheduledThreadPoolExecutor(2);
    }

    private Contact platform;

    private ScheduledExecutorService executor;

    private static final String BOUNDARY = UUID.randomUUID().toString();
    private static final String PREFIX = "--";
    private static final String LINE_END = "\r\n";
    private static final String CONTENT_TYPE = "multipart/form-data";
    private static final int READ_TIMEOUT = 10 * 1000;
    private static final int CONNECT_TIMEOUT = 10 * 1000;

    /**
     * Returns at once; the upload runs on its own thread. The text fields of param are sent before
     * the file part named fileKey. The listener gets 1 with the server's "md5" of the stored image,
     * or 2 with null when the upload fails.
     */
    public void upAvatar(final String path, final String fileKey, final Map<String, String> param,
                         final ListenerOfCustomAvatar listener) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                doUpAvatar(new File(path), fileKey, param, listener);
            }

        }).start();
    }

    private void doUpAvatar(File file, String fileKey, Map<String, String> param,
                            ListenerOfCustomAvatar listener) {
        String md5 = null;
        try {
            URL url = new URL(EvpUtil.getHttpUrl(WebConsts.HTTP_UPLOAD_IMAGE));
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", CONTENT_TYPE + ";boundary=" + BOUNDARY);

            DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
            for (Map.Entry<String, String> entry : param.entrySet()) {
                StringBuffer sb = new StringBuffer();
                sb.append(PREFIX).append(BOUNDARY).append(LINE_END);
                sb.append("Content-Disposition: form-data; name=\"")
                        .append(entry.getKey()).append("\"").append(LINE_END)
                        .append(LINE_END);
                sb.append(entry.getValue()).append(LINE_END);
                dos.write(sb.toString().getBytes("UTF-8"));
            }

            StringBuffer sb = new StringBuffer();
            sb.append(PREFIX).append(BOUNDARY).append(LINE_END);
            sb.append("Content-Disposition: form-data; name=\"" + fileKey
                    + "\"; filename=\"" + file.getName() + "\"" + LINE_END);
            sb.append("Content-Type: application/octet-stream").append(LINE_END)
                    .append(LINE_END);
            dos.write(sb.toString().getBytes("UTF-8"));
            copy(new FileInputStream(file), dos);
            dos.write(LINE_END.getBytes());
            dos.write((PREFIX + BOUNDARY + PREFIX + LINE_END).getBytes());
            dos.flush();

            // The answer has the platform's shape, {"isSuccess":true,"data":{"md5":...}}.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                ByteArrayOutputStream answer = new ByteArrayOutputStream();
                copy(conn.getInputStream(), answer);
                DataHandler handler = new DataHandler(0);
                handler.handlerMessage(answer.toByteArray(), 0, answer.size());
                if (handler.isSuccess()) {
                    md5 = handler.getString("md5");
                }
            }
        } catch (Exception e) {
            LogUtil.log(e);
        }

        if (md5 == null) {
            listener.onUploadCallBack(Consts.FAILURE, null);
            return;
        }
        recordAvatar(md5);
        Map<String, String> info = new HashMap<>();
        info.put("md5", md5);
        listener.onUploadCallBack(Consts.SUCCESS, info);
    }

    /**
     * The uploaded image becomes the avatar of the logged-in account in the saved account list.
     */
    private void recordAvatar(String avatar) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            return;

        try {
            AccountBusiness bss = new AccountBusiness();
            bss.updateAvatar(avatar, platform.userInfo.getUserName());
        } catch (Exception ex) {
            LogUtil.log(ex);
        }
    }

    /**
     * The path the avatar of that name has in the avatar folder, which is made when missing.
     */
    public String GetAvatarPathByFName(String url) {
        File cacheDir = UnityPlayer.currentActivity.getFilesDir();
        File cachePath = new File(cacheDir, EvpUtil.getDataPath(EvpUtil.PATH_HEAD));
        if (!cachePath.exists()) {
            cachePath.mkdirs();
        }
        return new File(cachePath, url).getAbsolutePath();
    }

    /**
     * Returns the local path at once when the avatar is in the avatar folder. Otherwise returns null
     * and downloads it on a worker thread; the listener then gets 1, or 2 when the server has no
     * such avatar or the download fails, each with the user id as the result.
     */
    public String downAvatarByID(final String userID, final String filename,
                                 final ListenerOfCustomAvatar listener) {
        String path = GetAvatarPathByFName(filename);
        if (new File(path).exists()) {
            return path;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                doDownAvatar(userID, filename, listener);
            }
        });
        return null;
    }

    private void doDownAvatar(String userID, String filename, ListenerOfCustomAvatar listener) {
        int status = Consts.FAILURE;
        try {
            URL url = new URL(EvpUtil.getHttpUrl(WebConsts.HTTP_DOWNLOAD_IMAGE_PREFIX) + filename);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                File file = new File(GetAvatarPathByFName(filename));
                // Written under another name first, so a broken download is never taken for a
                // cached avatar.
                File part = new File(file.getPath() + ".part");
                FileOutputStream fos = new FileOutputStream(part);
                copy(conn.getInputStream(), fos);
                fos.close();
                if (part.renameTo(file)) {
                    status = Consts.SUCCESS;
                }
            }
        } catch (Exception e) {
            LogUtil.log(e);
        }
        listener.onDownloadCallBack(status, Integer.parseInt(userID), null);
    }

    /** Copies all of in to out, then closes in. */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
    }
}
