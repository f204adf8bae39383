package cn.talritec.platform.tool;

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
		case 2:
			UnityPlayer.UnitySendMessage("NativePlatformMessageManager", 
					"AvatarUploadFailure", "");
			break;
		// Any status other than 2 counts as success, but nothing is sent unless an md5 value is
		// present.
		default:
			if (data.get("md5") != null)
				UnityPlayer.UnitySendMessage("NativePlatformMessageManager",
						"AvatarUploadSuccess", data.get("md5"));
			break;
		}
	}

	@Override
	public void onDownloadCallBack(int status, int result,
			Map<String, String> data) {
		LogUtil.log("onAvatarDownloadResult");
		switch (status) {
		case 2:
			UnityPlayer.UnitySendMessage("NativePlatformMessageManager", 
					"AvatarDownloadFailure", result+"");
			break;
		default:
			// A result of 0 with a non-failure status sends nothing to Unity.
			if (result != 0)
				UnityPlayer.UnitySendMessage("NativePlatformMessageManager",
						"AvatarDownloadSuccess", result + "");
			break;
		}
	}
	
}
