package cn.talritec.platform.tool;

import cn.talritec.platform.Consts;
import cn.talritec.platform.listener.ListenerOfCustomAvatar;
import cn.talritec.platform.util.LogUtil;

import com.unity3d.player.UnityPlayer;

import java.util.Map;

/**
 * Bridges avatar upload and download results to the Unity object NativePlatformMessageManager.
 */
public class ToolOfCustomAvatar implements ListenerOfCustomAvatar{

	@Override
	public void onUploadCallBack(int status, Map<String, String> data) {
		LogUtil.log("onAvatarUploadResult");
		switch (status) {
		case Consts.FAILURE:
			UnityPlayer.UnitySendMessage("NativePlatformMessageManager", 
					"AvatarUploadFailure", "");
			break;
		// Any other status counts as success, but nothing is sent unless an md5 value is
		// present.
		default:
			if (data.get("md5") != null)
				UnityPlayer.UnitySendMessage("NativePlatformMessageManager",
						"AvatarUploadSuccess", data.get("md5"));
			break;
		}
	}

	@Override
	public void onDownloadCallBack(int status, int userID,
			Map<String, String> data) {
		LogUtil.log("onAvatarDownloadResult");
		switch (status) {
		case Consts.FAILURE:
			UnityPlayer.UnitySendMessage("NativePlatformMessageManager", 
					"AvatarDownloadFailure", userID+"");
			break;
		default:
			// A user ID of 0 with a non-failure status sends nothing to Unity.
			if (userID != 0)
				UnityPlayer.UnitySendMessage("NativePlatformMessageManager",
						"AvatarDownloadSuccess", userID + "");
			break;
		}
	}
	
}
