/*
 * Downloads voice clips over HTTP and passes them to the player, and uploads recorded clips as
 * multipart/form-data POSTs whose reply goes to a ListenerOfSpeak. Downloads run on a two-thread
 * executor created by the constructor, while each upload starts its own thread. Both paths share
 * the single listener field. Each public call replaces it, and upload callbacks read it only when
 * the response arrives, so the most recently stored listener receives the result. Errors on either
 * path are logged through LogUtil and are not thrown to the caller.
 */
package cn.talritec.platform;

import cn.talritec.platform.listener.ListenerOfSpeak;
import cn.talritec.platform.speak.ControllerOfChatSpeak;
import cn.talritec.platform.speak.ControllerOfPlay;
import cn.talritec.platform.util.EvpUtil;
import cn.talritec.platform.util.LogUtil;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public class VavleOfSpeek {

    // 语音播放

    public VavleOfSpeek(Contact platform) {
        this.platform = platform;
        // Two worker threads, so at most two downloads run at once and later ones wait in the
        // executor's queue.
        executor = new ScheduledThreadPoolExecutor(2);
    }

    private Contact platform;
    /**
     * Shared by downloads and uploads and overwritten by every call that takes a listener;
     * doUpFile reads it when the reply arrives, not when the upload was requested.
     */
    private ListenerOfSpeak listener;

    private ScheduledExecutorService executor;

    /**
     * url加载语音
     *
     * @param url
     */
    public void loadVoiceByUrl(final String url, ListenerOfSpeak listener) {
        this.listener = listener;
        // Returns at once; the download and the playback happen on an executor thread.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                doLoadVoiceByUrl(url);
            }
        });
    }

    private void doLoadVoiceByUrl(String url) {
        InputStream is = null;
        try {
            URL urlc = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) urlc.openConnection();
            conn.setRequestProperty("accept", "*/*");
            conn.setRequestProperty("connection", "Keep-Alive");
            conn.setRequestProperty("user-agent",
                    "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");
            //建立连接
            conn.connect();
            // Any status other than 200 is dropped silently: no file is written, nothing plays and
            // nothing is logged.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // Keeps the slash: for a URL ending in /voice/a.amr the name is "/a.amr", which is
                // appended straight to the speak directory path with no separator added.
                String fileName = url.substring(url.lastIndexOf("/"));
                is = conn.getInputStream();
                File file = new File(ControllerOfChatSpeak.getSpeakPath() + fileName);
                // The try-with-resources closes the file before playSpeak runs, so the player is
                // handed a fully written file.
                try (FileOutputStream fos = new FileOutputStream(file)) {
                    byte[] buffer = new byte[1024];
                    int n = 0;
                    while ((n = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, n);
                    }
                    fos.flush();
                }
                //文件下载播放
                ControllerOfPlay.GetInstance().playSpeak(ControllerOfChatSpeak.getSpeakPath() + fileName);

            }
        } catch (Exception e) {
            // Failures in connecting, writing or playing are only logged; the caller gets no
            // signal.
            LogUtil.log(e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e2) {
                    LogUtil.log(e2);
                }
            }
        }
    }

    /**
     * Returns at once; the upload runs on a separate thread. A null file returns without a
     * callback; a failed upload, by status or by network, gets code 4. The target URL is
     * HTTP_VOIVE_UPLOAD.
     */
    public void upVoice(File file, String fileKey, String fileName,
                        Map<String, String> param, ListenerOfSpeak listener) {
        if (file == null) return;
        // The listener is stored before the upload thread starts so that doUpFile can find it; a
        // null file returns earlier and leaves the previous listener in place.
        this.listener = listener;
        String requestUrl = EvpUtil.getHttpUrl(WebConsts.HTTP_VOIVE_UPLOAD); // 上传语音的路径
        LogUtil.log(requestUrl);
        try {
            // Hands off to the private overload, which also returns without a callback when the
            // file does not exist on disk.
            upVoice(file, fileKey, fileName, requestUrl, param);
        } catch (Exception e) {
            LogUtil.log(e);
        }

    }

    /**
     * Generated once per class load, so every upload in the process uses the same boundary; the
     * Content-Type header and every part delimiter must carry this same value, or the server
     * cannot split the body.
     */
    private static final String BOUNDARY = UUID.randomUUID().toString(); // 边界标识
    private static final String PREFIX = "--";
    private static final String LINE_END = "\r\n";
    private static final String CONTENT_TYPE = "multipart/form-data"; // 内容类型
    /**
     * Both timeouts are 10 000 ms.
     */
    private static final int READ_TIMEOUT = 10 * 1000; // 读取超时
    private static final int CONNECT_TIMEOUT = 10 * 1000; // 超时时间

    // 上传文件
    private void upVoice(final File file, final String fileKey, final String fileName,
                         final String requestUrl, final Map<String, String> param) {
        if (file == null || !file.exists()) return;
        // A fresh thread per upload, separate from the download executor.
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    doUpFile(file, fileKey, fileName, requestUrl, param);
                } catch (Exception e) {
                    LogUtil.log(e);
                }
            }

        }).start();
    }

    // 上传的方法
    private void doUpFile(File file, String fileKey, String fileName,
                          String requestUrl, Map<String, String> param) {
        try {
            URL url = new URL(requestUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection(); // HttpURlConnection对象
            conn.setReadTimeout(READ_TIMEOUT); // 设置超时的时间
            conn.setConnectTimeout(CONNECT_TIMEOUT); // 设置链接超时的时间

            conn.setDoInput(true);// 允许输入流
            conn.setDoOutput(true);// 允许输出流
            conn.setUseCaches(false); // 不允许使用缓存
            conn.setRequestMethod("POST"); // 请求方式
            conn.setRequestProperty("Charset", "UTF-8");//设置编码
            conn.setRequestProperty("connection", "keep-alive");
            conn.setRequestProperty("user-agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1)");
            conn.setRequestProperty("Content-Type", CONTENT_TYPE + ";boundary=" + BOUNDARY);

            // 首先组拼文本类型的参数
            DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
            // Each entry becomes its own text part: --BOUNDARY, CRLF, the Content-Disposition line
            // with the key, a blank line, then the value and CRLF. For param {"uid":"7"} that is
            // four lines, the last being 7. The map's iteration order decides the order of the
            // parts.
            if (param != null && param.size() > 0) {
                Iterator<String> it = param.keySet().iterator();
                while (it.hasNext()) {
                    StringBuffer sb = new StringBuffer();
                    String key = it.next();
                    String value = param.get(key);
                    sb.append(PREFIX).append(BOUNDARY).append(LINE_END);
                    sb.append("Content-Disposition: form-data; name=\"")
                            .append(key).append("\"").append(LINE_END)
                            .append(LINE_END);
                    sb.append(value).append(LINE_END);
                    // getBytes() encodes with the platform default charset.
                    dos.write(sb.toString().getBytes());
                }
            }

            StringBuffer sb = new StringBuffer();
            sb.append(PREFIX).append(BOUNDARY).append(LINE_END);
            sb.append("Content-Disposition:form-data; name=\"" + fileKey
                    + "\"; filename=\"" + fileName + "\"" + LINE_END);
            sb.append("Content-Type:application/octet-stream").append(LINE_END)
                    .append(LINE_END);
            dos.write(sb.toString().getBytes());
            // If the file was removed after the earlier exists check, the stream is closed after
            // the part headers alone, and the method returns without reading a reply or calling
            // the listener.
            if (!file.exists()) {
                dos.close();
                return;
            }
            try (InputStream is = new FileInputStream(file)) {
                byte[] bytes = new byte[1024];
                int len = 0;
                while ((len = is.read(bytes)) != -1) {
                    dos.write(bytes, 0, len);
                }
            }
            // The CRLF ends the file data; the closing delimiter is the boundary followed by an
            // extra "--".
            dos.write(LINE_END.getBytes());
            byte[] end_data = (PREFIX + BOUNDARY + PREFIX + LINE_END).getBytes();
            dos.write(end_data);
            dos.flush();
            dos.close();

            // 获取返回的数据
            int res = conn.getResponseCode();
            // 响应码
            if (res == HttpURLConnection.HTTP_OK) {
                // 此处以流的形式接收返回信息
                InputStream input = conn.getInputStream();
                StringBuffer sb1 = new StringBuffer();
                int ss;
                // Reads one byte at a time and casts each one to a char, so each byte becomes
                // exactly one character; the whole body becomes the "url" value passed to the
                // listener.
                while ((ss = input.read()) != -1) {
                    sb1.append((char) ss);
                }
                input.close();
                String path = sb1.toString();// 返回的路径
                LogUtil.log(path);
                if (listener != null) {
                    Map<String, String> params = new HashMap<>();
                    params.put("url", path);
                    listener.onUploadCallBack(Consts.SUCCESS, params);
                }
            } else {
                // Without a listener, a non-200 reply is not reported anywhere.
                if (listener != null) {
                    listener.onUploadCallBack(Consts.ERROR, null);
                    // The first line of the error body, if any, is logged only when a listener is set.
                    InputStream error = conn.getErrorStream();
                    if (error != null) {
                        try (BufferedReader reader = new BufferedReader(new InputStreamReader(error))) {
                            String readLine = reader.readLine();
                            LogUtil.log(readLine);
                        }
                    }
                }
            }
            conn.disconnect();
        } catch (MalformedURLException e) {
            LogUtil.log(e);
        } catch (IOException e) {
            LogUtil.log(e);
            // A network failure ends the upload as a failed status does.
            if (listener != null) {
                listener.onUploadCallBack(Consts.ERROR, null);
            }
        }
    }
}
