/*
 * Connects a Cocos2d-x activity to the Facebook SDK for login, link sharing, game requests and
 * opening a page. It reports each outcome as a named event with a string payload through
 * Bridge.obj().Emit. One shared instance, made by obj(), holds the activity and a single
 * CallbackManager, on which Init registers the login, share and invite callbacks. Init must run
 * before the entry points that do work, since they use the stored activity and post that work to
 * the UI thread. Login and dialog results come back only when the activity passes its results to
 * OnActivityResult.
 */
package lib.general;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.facebook.gamingservices.GameRequestDialog;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONObject;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import com.facebook.appevents.AppEventsLogger;

import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import com.facebook.share.Sharer;

import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.ShareLinkContent;

import com.facebook.share.widget.ShareDialog;

public class Facebook {
    /**
     * Created on the first obj() call and then shared by every static entry point, so all calls
     * see the same activity, callback manager and dialogs.
     */
    public static Facebook mInstance;
    private Cocos2dxActivity app = null;

    /**
     * Created in Init before the three registration steps. Login, share and invite results are all
     * routed through this one manager.
     */
    public CallbackManager mCallbackManager = null;
    public GameRequestDialog mRequestDialog;
    public ShareDialog mShareDialog;
    /**
     * Package name used by CheckingFacebookAppStart both to find a running Facebook process and to
     * look up and launch the installed app.
     */
    private String pkgid = "com.facebook.katana";

    public static Facebook obj(){
        if(mInstance == null){
            mInstance = new Facebook();
        }
        return mInstance;
    }

    /**
     * Order matters: the SDK is initialised first, then mCallbackManager is created, because
     * LoginInit, ShareInit and InviteInit register their callbacks on it. A second call replaces
     * the manager and dialogs and registers again. The result is true in every case.
     */
    public boolean Init(Cocos2dxActivity act){
        app = act;
        FacebookSdk.sdkInitialize(app.getApplicationContext());
        AppEventsLogger.activateApp(app.getApplication());

        mCallbackManager = CallbackManager.Factory.create();
        LoginInit(app);
        ShareInit(app);
        InviteInit(app);
        return true;
    }

    /**
     * Must be called from the activity's own result handling, or the registered callbacks never
     * fire. mCallbackManager is null until Init has run.
     */
    public void OnActivityResult(int requestCode, int resultCode, Intent intent){
        mCallbackManager.onActivityResult(requestCode, resultCode, intent);
    }

    private void LoginInit(Cocos2dxActivity act){
        LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // The payload is built from AccessToken.getCurrentAccessToken() rather than from
                // loginResult. "name" is always sent as "", so a success emits JSON of the form
                // {"token":…,"id":…,"name":""}.
                Log.i("FacebookLoginSuccess",loginResult.getAccessToken().getUserId());
                //output login results
                String token = "";
                String id = "";
                String name = "";

                AccessToken fb_token = AccessToken.getCurrentAccessToken();
                token = fb_token.getToken();
                id = fb_token.getUserId();
                JSONObject msg = new JSONObject();
                try{
                    msg.put("token", token);
                    msg.put("id", id);
                    msg.put("name", name);
                }catch (JSONException e){
                    e.printStackTrace();
                }
                Bridge.obj().Emit("FacebookLoginSuccess", msg.toString());
            }

            @Override
            public void onCancel() {
                Bridge.obj().Emit("FacebookLoginCancel", "Cancel");
            }

            @Override
            public void onError(FacebookException error) {
                Bridge.obj().Emit("FacebookLoginError", error.toString());
            }
        });
    }

    /**
     * With a current, unexpired token, this emits the same FacebookLoginSuccess payload as the
     * login callback and shows no UI. Otherwise it starts the login flow with four read
     * permissions, and the outcome then arrives through the callback registered in LoginInit, once
     * the activity forwards its result to OnActivityResult.
     */
    public static void Login(){
        obj().app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(obj().isLogin()){
                    String token = "";
                    String id = "";
                    String name = "";

                    AccessToken fb_token = AccessToken.getCurrentAccessToken();
                    token = fb_token.getToken();
                    id = fb_token.getUserId();
                    JSONObject msg = new JSONObject();
                    try{
                        msg.put("token", token);
                        msg.put("id", id);
                        msg.put("name", name);
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                    Bridge.obj().Emit("FacebookLoginSuccess", msg.toString());
                }else{
                    LoginManager.getInstance().logInWithReadPermissions(obj().app, Arrays.asList("user_friends", "public_profile", "gaming_user_picture", "email"));
                }
            }
        });
    }

    /**
     * No event is emitted whether or not a session was ended, so a caller that needs confirmation
     * can follow this with IsLogin.
     */
    public static void Logout(){
        obj().app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AccessToken t = AccessToken.getCurrentAccessToken();
                boolean isLoggedIn = t != null && !t.isExpired();
                if(isLoggedIn){
                    LoginManager.getInstance().logOut();
                }

            }
        });
    }

    private boolean isLogin(){
        AccessToken t = AccessToken.getCurrentAccessToken();
        // Logged in only when getCurrentAccessToken() is non-null and its isExpired() returns false.
        boolean isLoggedIn = t != null && !t.isExpired();
        return isLoggedIn;
    }

    /**
     * Emits "true" or "false" as text, using the same token test as Login.
     */
    public static void IsLogin(){
        obj().app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Bridge.obj().Emit("OnIsLogin", String.valueOf(obj().isLogin()));
            }
        });
    }

    private void ShareInit(Cocos2dxActivity act){
        mShareDialog = new ShareDialog(act);
        // Each share shown by GeneralShare reports here. Success carries an empty payload, cancel
        // sends "Cancel", and an error sends the exception text.
        mShareDialog.registerCallback(mCallbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                Bridge.obj().Emit("FacebookSharerSuccess", "");
            }

            @Override
            public void onCancel() {
                Bridge.obj().Emit("FacebookSharerCancel", "Cancel");
            }

            @Override
            public void onError(FacebookException error) {
                Bridge.obj().Emit("FacebookSharerError", error.toString());
            }
        });
    }

    /**
     * Chooses a share mode, and it can start the Facebook app as a side effect. If a process named
     * pkgid is found that is not in the foreground, the result is NATIVE. If several processes
     * match, the last one decides. Otherwise, when the app is installed and has a launch intent,
     * that intent is started and NATIVE is returned. A launch that throws, a missing launch intent
     * or a missing package gives WEB.
     */
    private ShareDialog.Mode CheckingFacebookAppStart(){
        //check facebook is running
        boolean isAppRunning = false;
        final ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningAppProcessInfo> procInfos = manager.getRunningAppProcesses();
        for(final ActivityManager.RunningAppProcessInfo processInfo : procInfos){
            if(processInfo.processName.equals(pkgid)){
                // only a Facebook process that is not in the foreground counts as running
                isAppRunning = processInfo.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }

        if(isAppRunning){
            return ShareDialog.Mode.NATIVE;
        }

        //check facebook is installed
        PackageInfo info = null;
        try{
            // A missing package throws NameNotFoundException, which leaves info null and leads to
            // WEB below.
            info = app.getPackageManager().getPackageInfo(pkgid,0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if(info == null){
            return ShareDialog.Mode.WEB;
        }
        //launch facebook
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(pkgid);
        if(intent != null){
            try{
                app.startActivity(intent);
            } catch (Exception e) {
                return ShareDialog.Mode.WEB;
            }
            return ShareDialog.Mode.NATIVE;
        }
        return ShareDialog.Mode.WEB;
    }

    /**
     * msg is JSON with "title", "msg" and an optional "filter". Fields are read in that order, and
     * a JSONException stops parsing and leaves the rest at "". For example, {"msg":"hi"} fails on
     * "title", so content stays "" and filters stays "", and the switch picks APP_NON_USERS.
     */
    public static void InviteFriend(final String msg){
        obj().app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String content = "";
                String title = "";
                String filters = "";
                try {
                    JSONObject obj = new JSONObject(msg);
                    title = obj.getString("title");
                    content = obj.getString("msg");

                    if (obj.has("filter")) {
                        filters = obj.getString("filter");
                    } else {
                        filters = "APP_NON_USERS";
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The APP_USERS starting value is always replaced by the switch. An absent filter,
                // or any text other than the three names, ends up as APP_NON_USERS.
                GameRequestContent.Filters filter = GameRequestContent.Filters.APP_USERS;
                switch (filters){
                    case "APP_USERS":
                        filter = GameRequestContent.Filters.APP_USERS;
                        break;
                    case "EVERYBODY":
                        filter = GameRequestContent.Filters.EVERYBODY;
                        break;
                    case "APP_NON_USERS":
                        filter = GameRequestContent.Filters.APP_NON_USERS;
                        break;
                    default:
                        filter = GameRequestContent.Filters.APP_NON_USERS;
                }

                GameRequestContent request = new GameRequestContent.Builder()
                        .setFilters(filter)
                        .setMessage(content)
                        .setTitle(title)
                        .build();
                // The result is reported through the callback registered in InviteInit.
                obj().mRequestDialog.show(request);
            }
        });
    }

    /**
     * Success emits JSON with "list" holding the recipients and "id" holding the request id.
     * Cancel sends an empty payload, and an error sends the exception text.
     */
    private void InviteInit(Cocos2dxActivity act){
        mRequestDialog = new GameRequestDialog(act);
        mRequestDialog.registerCallback(mCallbackManager, new FacebookCallback<GameRequestDialog.Result>() {
            @Override
            public void onSuccess(GameRequestDialog.Result appRequest) {
                JSONObject obj = new JSONObject();
                try{
                    obj.put("list", appRequest.getRequestRecipients());
                    obj.put("id", appRequest.getRequestId());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Bridge.obj().Emit("FacebookInviteSuccess", obj.toString());
            }

            @Override
            public void onCancel() {
                Bridge.obj().Emit("FacebookInviteCancel", "");
            }

            @Override
            public void onError(FacebookException error) {
                Bridge.obj().Emit("FacebookInviteError", error.toString());
            }
        });
    }

    /**
     * msg is JSON that must contain "id" as well as "url". The id value is read but not kept, yet
     * if it is absent getString throws before "url" is read, so {"url":"x"} leaves url as "".
     * CheckingFacebookAppStart runs first, so this call can bring the Facebook app up before the
     * page intent is sent.
     */
    public static void HomePage(final String msg){
        obj().app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
               obj().CheckingFacebookAppStart();
               String url = "";
               try{
                   JSONObject obj = new JSONObject(msg);
                   obj.getString("id");
                   url = obj.getString("url");
               } catch (JSONException e) {
                   e.printStackTrace();
               }
               Intent intent = new Intent(Intent.ACTION_VIEW);
               try{
                   // The url is appended without encoding. If no activity accepts the fb: URI,
                   // startActivity throws and the plain url is opened instead. If nothing opens
                   // that either, nothing is started.
                   intent.setData(Uri.parse("fb://facewebmodal/f?href="+url));
                   obj().app.startActivity(intent);
               }catch (Exception e){
                   intent.setData(Uri.parse(url));
                   try{
                       obj().app.startActivity(intent);
                   }catch (Exception e2){
                       e2.printStackTrace();
                   }
               }
            }
        });
    }

    public static void ShareImg(){

    }

    /**
     * Share and ShareText do the same thing: both pass the JSON text to GeneralShare on the UI
     * thread.
     */
    public static void Share(final String msg){
        obj().app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                obj().GeneralShare(msg);
            }
        });
    }

    public static void ShareText(final String msg){
        obj().app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                obj().GeneralShare(msg);
            }
        });
    }

    /**
     * On API 24 and above, the content Uri comes from FileProvider with the authority packageName
     * + ".fileProvider", which has to match a provider declared for the app. Older versions use a
     * plain file Uri. An empty path emits FacebookSharerError and returns null.
     */
    private Uri ImgUri(String ImgPath){
        File ImgFile = new File(ImgPath);
        Uri ImgUri = null;
        Log.i("ImgShare", "ImgUri: " + ImgPath);
        if(!ImgPath.isEmpty()){
            if(Build.VERSION.SDK_INT >= 24){
                ImgUri = FileProvider.getUriForFile(app, app.getPackageName() + ".fileProvider", ImgFile);
            }else{
                ImgUri = Uri.fromFile(ImgFile);
            }
        }else{
            Bridge.obj().Emit("FacebookSharerError", "ShareFailed.NullImage");
        }
        return ImgUri;
    }

    /**
     * msg must contain "type" and "url". If either is absent, the exception is logged and the
     * method returns without sharing or emitting any event. "tag", "quote" and "icon" are optional
     * and default to "". "path" is read only when present, and its value is not kept.
     */
    private void GeneralShare(String msg){
        //parse json data
        String type = "";
        String url = "";
        String tag = "";
        String quote = "";
        String icon = "";
        try{
            JSONObject obj = new JSONObject(msg);
            type = obj.getString("type");
            url = obj.getString("url");
            if (obj.has("tag")) {
                tag = obj.getString("tag");
            }

            if (obj.has("quote")) {
                quote = obj.getString("quote");
            }

            if (obj.has("icon")) {
                icon = obj.getString("icon");
            }

            if(obj.has("path")){
                obj.getString("path");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        // The returned Uri is unused. A message without "icon" shares with no image check, so it
        // emits no FacebookSharerError.
        if (!icon.isEmpty()) {
            ImgUri(icon);
        }
        //share content
        switch(type){
            case "url":
                if(!ShareDialog.canShow(ShareLinkContent.class))return;
                ShareLinkContent content11 = new ShareLinkContent.Builder()
                        .setContentUrl(Uri.parse(url))
                        .build();
                obj().mShareDialog.show(content11);
                break;
            case "quote-url":
                if(!ShareDialog.canShow(ShareLinkContent.class))return;
                ShareLinkContent content22 = new ShareLinkContent.Builder()
                        .setContentUrl(Uri.parse(url))
                        .setQuote(quote)
                        .build();
                obj().mShareDialog.show(content22);
                break;
            case "tag-url":
                if(!ShareDialog.canShow(ShareLinkContent.class))return;
                ShareLinkContent content33 = new ShareLinkContent.Builder()
                        .setContentUrl(Uri.parse(url))
                        .setShareHashtag(new ShareHashtag.Builder().setHashtag(tag).build())
                        .build();
                obj().mShareDialog.show(content33);
                break;
            // These three labels build the same content: link, quote and hashtag. With the
            // optional fields absent, quote and tag are "".
            case "tag-quote-url":
            case "tag-quote-url-icon":
            case "general":
                if (!ShareDialog.canShow(ShareLinkContent.class)) {
                    return;
                }
                ShareLinkContent content = new ShareLinkContent.Builder()
                        .setContentUrl(Uri.parse(url))
                        .setQuote(quote)
                        .setShareHashtag(new ShareHashtag.Builder().setHashtag(tag).build())
                        .build();
                obj().mShareDialog.show(content);
                break;
            // An unrecognised type is only logged. No share event is emitted, so the caller gets
            // no reply.
            default:
                Log.i("ShareToFacebook", "Type non-existent !");
                break;
        }
    }

}
