/*
 * Handles Google sign-in for a Cocos2d-x activity and reports results as Bridge events. The static
 * entry points run on the UI thread and need Init to have stored the activity first. Login starts
 * the sign-in activity with RequestCode.RC_SIGN_IN. The account arrives only when the activity
 * passes its results to onActivityResult, which emits GoogleLoginSuccess with the id token or
 * GoogleLoginError. Logout and RevokeAccess act only on a client that exists and emit their event
 * when the client's task completes.
 */
package lib.general;

import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import lib.ThirdConfig;

import org.cocos2dx.lib.Cocos2dxActivity;

import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;

/**
 * Init stores the activity and builds the sign-in client, which each signIn builds again, so
 * sign-out and revoke also reach an account signed in by an earlier process.
 */
public class GoogleLogin {
    /**
     * Created on the first obj() call and shared by the static entry points.
     */
    public static GoogleLogin mInstance;
    private Cocos2dxActivity app = null;
    private GoogleSignInClient mGoogleSignInClient = null;

    public static GoogleLogin obj(){
        if(mInstance == null){
            mInstance = new GoogleLogin();
        }
        return mInstance;
    }

    public void Init(Cocos2dxActivity act){
        app = act;
        InitGoogle();
    }

    /**
     * Returns before sign-in finishes. The outcome is emitted later, from onActivityResult.
     */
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
     * same id is passed to both requestServerAuthCode and requestIdToken.
     */
    public void InitGoogle(){
        String clientId = ThirdConfig.obj().GooglesClientId();
        GoogleSignInOptions  gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(new Scope("https://www.googleapis.com/auth/drive.appdata"))
                .requestServerAuthCode(clientId)
                .requestIdToken(clientId)
                .requestEmail()
                .build();
        mGoogleSignInClient = GoogleSignIn.getClient(app, gso);
    }
    private void signIn(){
        InitGoogle();
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        // The same request code is checked in onActivityResult, so the two must stay equal for the
        // result to be handled.
        app.startActivityForResult(signInIntent,RequestCode.RC_SIGN_IN);
    }
    private void signOut(){
        // A null client means Init has not run, so nothing is called and no event is emitted.
        if(mGoogleSignInClient != null){
            // The listener fires on completion and does not inspect the task, so
            // GoogleLogoutSuccess is emitted whatever the sign-out outcome.
            mGoogleSignInClient.signOut().addOnCompleteListener(app, new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    Bridge.obj().Emit("GoogleLogoutSuccess","");
                }
            });
        }
    }

    private void revokeAccess(){
        if(mGoogleSignInClient != null){
            // As with sign-out, GoogleRevokeAccessSuccess is emitted on completion without
            // checking whether the task succeeded.
            mGoogleSignInClient.revokeAccess().addOnCompleteListener(app, new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    Bridge.obj().Emit("GoogleRevokeAccessSuccess","");
                }
            });
        }
    }

    /**
     * getResult returns the account or throws ApiException carrying the sign-in status code. The
     * account's id, name, email and token are logged before the token is emitted.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> task){
        try{
            GoogleSignInAccount account = task.getResult(ApiException.class);
            Log.i("GoogleLogin", account.getId());
            Log.i("GoogleLogin", account.getDisplayName());
            Log.i("GoogleLogin", account.getEmail());
            Log.i("GoogleLogin", account.getIdToken());
            // Success sends account.getIdToken(). Failure sends GoogleSignInStatusCodes.getStatusCodeString applied to the status code.
            Bridge.obj().Emit("GoogleLoginSuccess",account.getIdToken());
        }catch (ApiException e){
            Log.i("GoogleLoginError", String.valueOf(e.getStatusCode()));
            Bridge.obj().Emit("GoogleLoginError", GoogleSignInStatusCodes.getStatusCodeString(e.getStatusCode()));
        }
    }

    /**
     * Any other request code is ignored, so the activity can pass every result here.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data){

        if(requestCode == RequestCode.RC_SIGN_IN){
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }

}
