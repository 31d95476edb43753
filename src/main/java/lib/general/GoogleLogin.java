package lib.general;

import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.a_2;
import com.google.android.gms.auth.api.signin.b_2;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import lib.ThirdConfig;

import org.cocos2dx.lib.Cocos2dxActivity;

import v3.c_2;

/**
 * Init only stores the activity. The sign-in client is built on each signIn, so sign-out and
 * revoke need a prior signIn in this process.
 */
public class GoogleLogin {
    public static GoogleLogin mInstance;
    private Cocos2dxActivity app = null;
    private b_2 mGoogleSignInClient = null;

    public static GoogleLogin obj(){
        if(mInstance == null){
            mInstance = new GoogleLogin();
        }
        return mInstance;
    }

    public void Init(Cocos2dxActivity act){
        app = act;
    }

    public static void Login(){
        obj().app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i("GoogleLogin", "static Login");
                obj().signIn();
            }
        });
    }

    public static void Logout(){
        obj().app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                obj().signOut();
            }
        });
    }

    public static void RevokeAccess(){
        obj().app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                obj().revokeAccess();
            }
        });
    }

    /**
     * Rebuilds mGoogleSignInClient from the ThirdConfig client id and the drive.appdata scope. The
     * same id is passed to both g and d.
     */
    public void InitGoogle(){
        String token = ThirdConfig.obj().GooglesClientId();
        GoogleSignInOptions  gso = new GoogleSignInOptions.a_2(GoogleSignInOptions.x)
                .f(new Scope("https://www.googleapis.com/auth/drive.appdata"))
                .g(token)
                .d(token)
                .b()
                .a();
        mGoogleSignInClient = a_2.a(app, gso);
    }
    private void signIn(){
        InitGoogle();
        Intent signInIntent = mGoogleSignInClient.p();
        // Request code 9001 must match the check in onActivityResult. The result arrives only if
        // the host activity forwards its onActivityResult here.
        app.startActivityForResult(signInIntent,9001);
    }
    private void signOut(){
        // A null client means no signIn has happened yet, so nothing is called and no event is
        // emitted.
        if(mGoogleSignInClient != null){
            mGoogleSignInClient.r().addOnCompleteListener(app, new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    // onComplete also runs when the task fails, so this event is emitted
                    // regardless of the outcome.
                    Bridge.obj().Emit("GoogleLogoutSuccess","");
                }
            });
        }
    }

    private void revokeAccess(){
        if(mGoogleSignInClient != null){
            mGoogleSignInClient.q().addOnCompleteListener(app, new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    Bridge.obj().Emit("GoogleRevokeAccessSuccess","");
                }
            });
        }
    }

    private void handleSignInResult(Task<GoogleSignInAccount> task){
        try{
            GoogleSignInAccount account = task.getResult(com.google.android.gms.common.api.b_2.class);
            Log.i("GoogleLogin", account.B());
            Log.i("GoogleLogin", account.x());
            Log.i("GoogleLogin", account.F());
            Log.i("GoogleLogin", account.C());
            // Success sends account.C(). Failure sends c_2.a applied to the status code.
            Bridge.obj().Emit("GoogleLoginSuccess",account.C());
        }catch (com.google.android.gms.common.api.b_2 e){
            Log.i("GoogleLoginError", String.valueOf(e.getStatusCode()));
            Bridge.obj().Emit("GoogleLoginError", c_2.a(e.getStatusCode()));
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data){

        if(requestCode == 9001){
            Task<GoogleSignInAccount> task = a_2.c(data);
            handleSignInResult(task);
        }
    }

}
