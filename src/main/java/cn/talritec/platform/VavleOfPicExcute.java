package cn.talritec.platform;
// TEMP placeholder
import android.content.Intent;
public class VavleOfPicExcute {
    public static final int REQUEST_ALBUM = 3001;
    public static final int REQUEST_CAMERA = 3002;
    public static final int REQUEST_CROP = 3003;
    public static final int REQUEST_COMPLETE = 3004;
    public void SelectAvatarFromAlbum() {}
    public void takePhoto() {}
    public void openAlbumCallBack(Intent d) {}
    public void excutePhotoCB(Intent d) {}
    public void excuteTakePhotoCB(Intent d) {}
    public void excutePhotoCrop(Intent d) {}
}
