/*
 * Shows and hides one spinner ProgressDialog for UnityPlayer.currentActivity by posting messages
 * to a Handler, so the dialog is changed on the handler's thread whichever thread calls. Message
 * code 2 shows the dialog with text, and code 1 hides it.
 */
package cn.talritec.platform.util;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;

import com.unity3d.player.UnityPlayer;

public class ProgressbarUtil {

    private static Handler handler = null;
    private static ProgressDialog progressDialog = null;

    static {
        // Handler() binds to the Looper of the thread that first loads this class; without a
        // Looper that constructor throws.
        init();
    }

    /**
     * Calling init again replaces the handler, binding it to the calling thread's Looper.
     */
    public static void init() {
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    ProgressbarUtil.hideLoadingViewOnHandler();

                } else if (msg.what == 2) {
                    ProgressbarUtil.showLoadingViewOnHandler((String) msg.obj);
                }
            }
        };
    }

    public static void showLoadingView(String text) {
        Message message = new Message();
        message.what = 2;
        message.obj = text;
        handler.sendMessage(message);
    }

    public static void showLoadingViewOnHandler(String text) {
        // A new dialog is made when none exists or when the current activity has changed, so it
        // never opens on an earlier activity. Otherwise the existing dialog is reused with new
        // text.
        if (progressDialog == null || progressDialog.getOwnerActivity() != UnityPlayer.currentActivity) {
            progressDialog = new ProgressDialog(UnityPlayer.currentActivity);
            progressDialog.setOwnerActivity(UnityPlayer.currentActivity);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }
        progressDialog.setMessage(text);
        progressDialog.setCancelable(true);
        progressDialog.show();
    }

    public static void hideLoadingView() {
        Message message = new Message();
        message.what = 1;
        handler.sendMessage(message);

    }

    public static void hideLoadingViewOnHandler() {
        // A no-op when no dialog was created or it is already hidden.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
