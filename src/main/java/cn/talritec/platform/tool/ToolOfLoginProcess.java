package cn.talritec.platform.tool;

import cn.talritec.platform.Consts;
import cn.talritec.platform.Contact;
import cn.talritec.platform.listener.ListenerOfLoginProcess;
import cn.talritec.platform.util.LogUtil;

import com.unity3d.player.UnityPlayer;

public class ToolOfLoginProcess implements ListenerOfLoginProcess{

	@Override
	public void onLoginCallBack(int resultCode, int type, String result) {
		LogUtil.log(resultCode + " " + type);
		if (result != null) {
			LogUtil.log(result);
		}
		// Failure, timeout and error all map to a failure; a null result is sent as an empty string.
		switch (resultCode) {
		case Consts.FAILURE:
		case Consts.TIMEOUT:
		case Consts.ERROR:
			UnityPlayer.UnitySendMessage("NativePlatformMessageManager",
					"LoginPlatformResultFailure", result == null ? "":result);
			break;
		case Consts.SUCCESS:
			// Other login types are only logged.
			if (type == Consts.LOGIN_PLATFORM || type == Consts.LOGIN_THIRD) {
				Contact.getInstance().NotiveLoginSuccess();
			}
			break;

		default:
			break;
		}
		
	}
	

}
