/*
 * Turns account command results into messages for Unity's NativePlatformMessageManager object. On
 * success, a fixed text for each known command is tagged with the command code and sent as
 * PlatformResultSuccess. On failure, the platform's own data text is tagged the same way and sent
 * as PlatformResultFailure. Unknown commands and other result codes send nothing.
 */
package cn.talritec.platform.tool;

import cn.talritec.platform.Consts;
import cn.talritec.platform.listener.ListenerOfCommand;

import com.unity3d.player.UnityPlayer;

public class ToolofOfCommand implements ListenerOfCommand{

	@Override
	public void onCmd(int resultCode, int cmd, String data) {
		switch (resultCode) {
		case Consts.SUCCESS:
			// Each case assigns msg afresh, so no text carries over from one case to the next.
			String msg = null;
			switch (cmd) {
			case Consts.CMD_BIND_PHONE:
				// Every success message is formatted as text + "@PKPK@" + cmd, e.g. cmd 2
				// gives "…@PKPK@2".
				msg = "成功绑定手机号!";
				msg+= "@PKPK@" + cmd;
				UnityPlayer
						.UnitySendMessage(
								"NativePlatformMessageManager",
								"PlatformResultSuccess", msg);
				break;
			case Consts.CMD_FIND_PWD_SMS:
			// Both SMS commands share one text, but the appended tag keeps each command's own
			// code, so Unity can still tell them apart.
			case Consts.CMD_PHONE_REG_SMS:
				msg = "手机验证码获取成功，请注意查收短信";
				msg+= "@PKPK@" + cmd;
				UnityPlayer
						.UnitySendMessage(
								"NativePlatformMessageManager",
								"PlatformResultSuccess", msg);
				break;
			case Consts.CMD_CHECK_USERNAME:
				msg = "该用户名可用!";
				msg+= "@PKPK@" + cmd;
				UnityPlayer
						.UnitySendMessage(
								"NativePlatformMessageManager",
								"PlatformResultSuccess", msg);
				break;
			case Consts.CMD_RESET_ACCOUNT:
				msg = "账号修改成功!";
				msg+= "@PKPK@" + cmd;
				UnityPlayer
						.UnitySendMessage(
								"NativePlatformMessageManager",
								"PlatformResultSuccess", msg);
				break;
			case Consts.CMD_RESET_PASSWORD:
				msg = "密码修改成功!";
				msg+= "@PKPK@" + cmd;
				UnityPlayer
						.UnitySendMessage(
								"NativePlatformMessageManager",
								"PlatformResultSuccess", msg);
				break;
			case Consts.CMD_BIND_EMAIL:
				msg = "邮件发送成功!";
				msg+= "@PKPK@" + cmd;
				UnityPlayer
						.UnitySendMessage(
								"NativePlatformMessageManager",
								"PlatformResultSuccess", msg);
				break;
			case Consts.CMD_RESET_PWD_EMAIL:
				msg = "修改密码邮件发送成功";
				msg+= "@PKPK@" + cmd;
				UnityPlayer
						.UnitySendMessage(
								"NativePlatformMessageManager",
								"PlatformResultSuccess", msg);
				break;
			case Consts.CMD_FIND_PWD:
				msg = "密码已重置成功，请重新登录";
				msg+= "@PKPK@" + cmd;
				UnityPlayer
						.UnitySendMessage(
								"NativePlatformMessageManager",
								"PlatformResultSuccess", msg);
				break;
			default:
				break;
			}
			break;
		case Consts.FAILURE:
			// A failure with null data sends nothing to Unity; otherwise the platform's error text
			// gets the same "@PKPK@" + cmd tag as a success message.
			if(data!= null)
			{
				data+= "@PKPK@" + cmd;
				UnityPlayer
						.UnitySendMessage(
								"NativePlatformMessageManager",
								"PlatformResultFailure", data);
			}
			break;
		
		default:
			break;
		}
	}

}
