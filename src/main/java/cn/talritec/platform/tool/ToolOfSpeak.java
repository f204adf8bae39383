package cn.talritec.platform.tool;

import cn.talritec.platform.listener.ListenerOfSpeak;

import com.unity3d.player.UnityPlayer;

import java.util.Map;

public class ToolOfSpeak implements ListenerOfSpeak{

	@Override
	public void onUploadCallBack(int status, Map<String, String> info) {
		// Status 1 sends the url and 2 the error. A missing key passes null, and other statuses
		// send nothing.
		if(status==1)
			UnityPlayer.UnitySendMessage("NativePlatformMessageManager",
					"OnSendSpeakChat", info.get("url"));
		else if(status==2)
			UnityPlayer.UnitySendMessage("NativePlatformMessageManager",
					"OnSendSpeakChatFail", info.get("error"));
		
	}

	@Override
	public void onVoicePlayCallBack() {
		UnityPlayer.UnitySendMessage("NativePlatformMessageManager",
				"OnSpeakChatStop", "");
	}
	
}
