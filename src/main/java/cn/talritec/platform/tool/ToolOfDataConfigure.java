/*
 * Receives data-configuration results from the platform and, on success, acts on each by its type.
 * A forced version update shows an upgrade dialog that cannot be cancelled and tells Unity's
 * NativePlatformMessageManager object about it. An online config whose "check" entry is off
 * notifies that same object. A pay order ID result is parsed and passed on to the Google purchase
 * handler. The dialog is built on UnityPlayer.currentActivity, so that activity must exist when a
 * forced update arrives.
 */
package cn.talritec.platform.tool;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import cn.talritec.platform.ConfOfOnline;
import cn.talritec.platform.Consts;
import cn.talritec.platform.Contact;
import cn.talritec.platform.listener.ListenerOfDataConfigure;
import cn.talritec.platform.pay.GooglePucharseVersion3;
import cn.talritec.platform.util.LogUtil;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class ToolOfDataConfigure implements ListenerOfDataConfigure{
	@Override
	public void onCallBack(int dataConfigStatus, int dataConfigType,
			String dataConfig) {
		Log.d("=== ToolOfDataConfigure", "onDataConfigureResult:" + dataConfigStatus + "   " + dataConfigType + "   " + dataConfig);	
		// Only successful results are handled; others are only logged.
		if (dataConfigStatus==Consts.SUCCESS) {
			switch (dataConfigType) {
			case Consts.DATA_VERSION_UPDATE:
				String comment="游戏版本更新，请前往下载最新版本，谢谢！";
				String url="http://m.gameportal.example/phone/game/info?id=1120";
				// These defaults stay in place unless parsing succeeds. Fields are read in order,
				// so if "comment" is missing, getString throws and url and force keep their
				// defaults; isForce then stays false and nothing is shown.
				boolean isForce=false;
				try {
					JSONObject json = new JSONObject(dataConfig);
					comment=json.getString("comment");
					url=json.getString("url");
					isForce=json.getBoolean("force");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// A non-forced update shows no dialog and sends nothing to Unity.
				if(isForce)
				{
					ShowVersionAlert(comment, url, isForce);
					UnityPlayer.UnitySendMessage("NativePlatformMessageManager",
							"PlatformForceUpdate", "");
				}
				break;
			case Consts.DATA_ONLINE_CONFIG:
				ConfOfOnline con = Contact.getInstance().getOnlineConfig();
				// has() is checked before isOFF(), so a config without a "check" entry sends
				// nothing.
				if (con != null && con.has("check") && con.isOFF("check")) {
					UnityPlayer.UnitySendMessage("NativePlatformMessageManager", "PlatformOnlineConfigCheck", "");
				}
				break;
			case Consts.DATA_PAY_ORDERID:
				try {
					JSONObject json = new JSONObject(dataConfig);
					GooglePucharseVersion3.getInstance().requsetPayOrderIdCallBack(Consts.SUCCESS,json);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case Consts.DATA_GOOGLEPAY_NOTIFY:
				LogUtil.log("dev log >>> ", "enter Constants.DATA_GOOGLEPAY_NOTIFY");
				LogUtil.log(dataConfig);
				
				try {
					JSONObject json = new JSONObject(dataConfig);
					json.getString("GoogleOrderID");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			}
		}
		
	}
	
    /**
     * Builds the upgrade dialog on the current Unity activity. With isForce, both buttons end the
     * process; without it, the negative button only dismisses the dialog.
     */
    private void ShowVersionAlert(String comment, final String url, final boolean isForce) {
    	AlertDialog.Builder alert = new AlertDialog.Builder(UnityPlayer.currentActivity);
    	alert.setTitle("游戏版本升级");
    	alert.setMessage(comment);
    	// The dialog cannot be dismissed with the back button, so the user must pick one of its
    	// buttons.
    	alert.setCancelable(false);
    	alert.setPositiveButton("前往", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				Contact.getInstance().OpenUrl(url);
				if (isForce) {
					// In a forced update, the process ends right after the url is opened, so the
					// game cannot go on with the old version.
					System.exit(0);
				}
			}
		});
    	if (isForce) {
	    	alert.setNegativeButton("退出游戏", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
	
					System.exit(0);
				}
			});
    	}else{
	    	alert.setNegativeButton("暂不", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
	
					dialog.dismiss();
				}
			});
    	}
    	alert.show();
    }
}
