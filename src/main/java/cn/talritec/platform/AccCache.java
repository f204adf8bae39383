/*
 * Holds one account's ID, user name, nickname, password and avatar, all set by the constructor;
 * the password has no getter and is exposed only as a presence check through hasPassword.
 */
package cn.talritec.platform;

import android.text.TextUtils;

public class AccCache {
    int accUserID;
    String accUserName;
    String accNickName;
    String accPassword;
    String accUserAvatar;

    public AccCache(int accUserID, String accUserName, String accNickName, String accPassword, String accUserAvatar) {
        this.accUserID = accUserID;
        this.accUserName = accUserName;
        this.accNickName = accNickName;
        this.accPassword = accPassword;
        this.accUserAvatar = accUserAvatar;
    }

    public int getAccUserID() {
        return accUserID;
    }

    public String getAccUserName() {
        return accUserName;
    }

    public String getAccNickName() {
        return accNickName;
    }

    public String getAccUserAvatar() {
        return accUserAvatar;
    }

    /**
     * Returns false when the password is null or the empty string, so a blank value counts as no
     * password.
     */
    public boolean hasPassword() {
        return !TextUtils.isEmpty(accPassword);
    }
}
