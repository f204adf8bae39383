package cn.talritec.platform.tool;

import cn.talritec.platform.Consts;
import cn.talritec.platform.listener.ListenerOfSpeak;

import com.unity3d.player.UnityPlayer;

import java.util.Map;

public class ToolOfSpeak implements ListenerOfSpeak{

	@Override
	public void onUploadCallBack(int status, Map<String, String> info) {
		// Success sends the url and failure the error. A missing key passes null, and other statuses
		// send nothing.
		if(status==Consts.SUCCESS)
			UnityPlayer.UnitySendMessage("NativePlatformMessageManager",
					"OnSendSpeakChat", info.get("url"));
		else if(status==Consts.FAILURE)
			UnityPlayer.UnitySendMessage("NativePlatformMessageManager",
					"OnSendSpeakChatFail", info.get("error"));
		
	}

	@Override
	public void onVoicePlayCallBack() {
		UnityPlayer.UnitySendMessage("NativePlatformMessageManager",
				"OnSpeakChatStop", "");
	}
	
}
