package cn.talritec.platform.tool;

import cn.talritec.platform.Contact;
import cn.talritec.platform.listener.ListenerOfLoginProcess;
import cn.talritec.platform.util.LogUtil;

import com.unity3d.player.UnityPlayer;

public class ToolOfLoginProcess implements ListenerOfLoginProcess{

	@Override
	public void onLoginCallBack(int lpt, int status, String result) {
		LogUtil.log(lpt + " " + status);
		if (result != null) {
			LogUtil.log(result);
		}
		// Types 2 to 4 all map to a failure; a null result is sent as an empty string.
		switch (lpt) {
		case 2:
		case 3:
		case 4:
			UnityPlayer.UnitySendMessage("NativePlatformMessageManager",
					"LoginPlatformResultFailure", result == null ? "":result);
			break;
		case 1:
			// Other statuses for type 1 are only logged.
			if (status == 1 || status == 2) {
				Contact.getInstance().NotiveLoginSuccess();
			}
			break;

		default:
			break;
		}
		
	}
	

}
