/*
 * Wraps Google Sign-In for the host activity. init must be called before SignIn or Connection,
 * because it stores the activity and builds a client that also requests the user's email. SignIn
 * launches the sign-in screen with RC_SIGN_IN. The host must forward onActivityResult here. On
 * success it shows a toast and starts the purchase singleton with the stored activity; on failure
 * it only logs.
 */
package cn.talritec.platform;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import cn.talritec.platform.pay.GooglePucharseVersion3;
import cn.talritec.platform.util.LogUtil;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.unity3d.player.UnityPlayer;

public class GoogleContact 
{
    private static GoogleContact sInstance;

    public static GoogleContact getInstance()
    {
        if(sInstance == null)
        {
            sInstance = new GoogleContact();
        }
        return sInstance;
    }

    private static final int REQUEST_CODE_RESOLVE_ERR = 9000;

    /**
     * Must match the code checked in onActivityResult, or the sign-in result is never handled.
     */
    private static final int RC_SIGN_IN = 9001;
    private GoogleSignInClient mSignInClient;


    private Activity mActivity;
    private Context mContext;
    public void init(Activity activity,Context context)
    {
        mContext = context;
        mActivity = activity;
        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail().build();
        // Build a GoogleSignInClient with the options specified by gso.
        mSignInClient = GoogleSignIn.getClient(mContext, gso);
    }

    public void SignIn()
    {
        Log.w("GoogleAPI", "GooglePlayAPI, SignIn, StartTry");
        Intent signInIntent = mSignInClient.getSignInIntent();
        mActivity.startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.log("GoogleAPI  onActivityResult : " + requestCode) ;

        // Results with other request codes are ignored, so the host can forward every result here.
        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task, requestCode, resultCode);
        }
    }

    public void Connection()
    {
        SignIn();
    }

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask,int requestCode, int resultCode )
    {
        try
        {
            // Throws ApiException when sign-in failed or was cancelled. The account itself is
            // discarded, and only success matters.
            completedTask.getResult(ApiException.class);
            Log.w("GoogleAPI", "GooglePlayAPI, handleSignInResult, Sign_OK");
            // The toast uses Unity's current activity rather than mActivity.
            Toast.makeText(UnityPlayer.currentActivity, "\u767b\u9678Google Play\u6210\u529f", Toast.LENGTH_LONG).show();

            // Purchase setup is tied to a successful sign-in, so it never starts after a failed
            // one.
            GooglePucharseVersion3.getInstance().Init(mActivity);

        } catch (ApiException e)
        {
            // No retry is made. The user must call SignIn again.
            Log.w("GoogleAPI", "GooglePlayAPI, handleSignInResult, e =" + e);
        }
    }

}
