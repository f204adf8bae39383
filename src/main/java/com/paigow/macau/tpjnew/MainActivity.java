/*
 * Every activity result goes to GoogleContact first. After that, only RESULT_OK results carrying
 * one of VavleOfPicExcute's three request codes reach Contact, where they drive the avatar steps
 * album or camera, then crop, then save and upload. In onCreate, initContact runs before the tool
 * listeners are registered, and GoogleContact is set up last.
 */
package com.paigow.macau.tpjnew;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import cn.talritec.platform.Contact;
import cn.talritec.platform.GoogleContact;
import cn.talritec.platform.VavleOfPicExcute;
import cn.talritec.platform.speak.ControllerOfChatSpeak;
import cn.talritec.platform.tool.ToolOfDataConfigure;
import cn.talritec.platform.tool.ToolOfLoginProcess;
import cn.talritec.platform.tool.ToolOfSpeak;
import cn.talritec.platform.tool.ToolofOfCommand;

import com.unity3d.player.UnityPlayerActivity;

/**
 * The game's activity: it starts the SDK, registers the tool listeners that answer Unity, and hands
 * activity results and the record permission answer on to the SDK.
 */
public class MainActivity extends UnityPlayerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Contact contact = Contact.getInstance();
        contact.initContact();
        contact.registerLoginProcessListener(new ToolOfLoginProcess());
        contact.registerDataConfigureListener(new ToolOfDataConfigure());
        contact.registerCommandListener(new ToolofOfCommand());
        ControllerOfChatSpeak.getInstance().registerSpeakListener(new ToolOfSpeak());
        GoogleContact.getInstance().init(this, getApplicationContext());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // GoogleContact sees every result, including cancelled ones and request codes that are not
        // its own, because this call comes before the RESULT_OK check.
        GoogleContact.getInstance().onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, photo or crop ends the avatar flow with no message to Unity, and data
        // may be null in that case.
        if (resultCode != RESULT_OK) {
            return;
        }
        Contact contact = Contact.getInstance();
        switch (requestCode) {
            case VavleOfPicExcute.REQUEST_ALBUM:
                contact.OnPhotoAlbumReturn(data);
                break;
            case VavleOfPicExcute.REQUEST_CAMERA:
                contact.OnTakePhotoReturn(data);
                break;
            case VavleOfPicExcute.REQUEST_CROP:
                // The crop app's answer is the finished avatar.
                contact.OnPhotoComplete(data);
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults array counts as a refusal, the same as a denied first permission,
        // so both call TipPermission.
        if (requestCode == 10002
                && (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
            ControllerOfChatSpeak.getInstance().TipPermission();
        }
    }
}
