package cn.talritec.platform;
// TEMP placeholder
import cn.talritec.platform.listener.ListenerOfCustomAvatar;
import java.util.Map;
public class ValveOfAvatar {
    public ValveOfAvatar(Contact c) {}
    public void upAvatar(String path, String key, Map<String, String> p, ListenerOfCustomAvatar l) {}
    public String GetAvatarPathByFName(String url) { return null; }
    public String downAvatarByID(String id, String f, ListenerOfCustomAvatar l) { return null; }
}
