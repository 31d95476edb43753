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

import i2.a_2;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONObject;

import r1.e0_2;
import r1.m_2;
import r1.r_2;

import s1.o_2;

import v2.d0_2;
import v2.f0_2;

import z2.c_2;
import z2.f_2;
import z2.g_2;

/**
 * Singleton behind the static entry points. Init must run first, because every static method
 * reaches obj().app and the fields that Init sets. Results go back through Bridge events named
 * after the action, such as "FacebookLoginSuccess".
 */
public class Facebook {
    public static Facebook mInstance;
    private Cocos2dxActivity app = null;

    public m_2 mCallbackManager = null;
    public a_2 mRequestDialog;
    public a3.a_2 mShareDialog;
    private String pkgid = "com.facebook.katana";

    /**
     * Created lazily on the first call, with no locking.
     */
    public static Facebook obj(){
        if(mInstance == null){
            mInstance = new Facebook();
        }
        return mInstance;
    }

    /**
     * mCallbackManager must be assigned before LoginInit, ShareInit and InviteInit, since each
     * passes it when registering its callback. Always returns true.
     */
    public boolean Init(Cocos2dxActivity act){
        app = act;
        e0_2.M(app.getApplicationContext());
        o_2.a(app.getApplication());

        mCallbackManager = m_2.a_2.a();
        LoginInit(app);
        ShareInit(app);
        InviteInit(app);
        return true;
    }

    /**
     * Throws if Init has not run, because mCallbackManager is still null.
     */
    public void OnActivityResult(int requestCode, int resultCode, Intent intent){
        mCallbackManager.onActivityResult(requestCode, resultCode, intent);
    }

    private void LoginInit(Cocos2dxActivity act){
        d0_2.i().q(mCallbackManager, new r1.o_2<f0_2>() {
            @Override
            public void onSuccess(f0_2 loginResult) {
                Log.i("FacebookLoginSuccess",loginResult.a().x());
                //output login results
                String token = "";
                String id = "";
                // name is never filled, so the event always carries "name":"".
                String name = "";

                r1.a_2 fb_token = r1.a_2.g();
                token = fb_token.x();
                id = fb_token.y();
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
            public void onError(r_2 error) {
                Bridge.obj().Emit("FacebookLoginError", error.toString());
            }
        });
    }

    /**
     * If already logged in, this emits the same FacebookLoginSuccess payload as the LoginInit
     * callback and starts no new login. Otherwise the outcome arrives later through the LoginInit
     * callback.
     */
    public static void Login(){
        obj().app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(obj().isLogin()){
                    String token = "";
                    String id = "";
                    String name = "";

                    r1.a_2 fb_token = r1.a_2.g();
                    token = fb_token.x();
                    id = fb_token.y();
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
                    d0_2.i().l(obj().app, Arrays.asList("user_friends", "public_profile", "gaming_user_picture", "email"));
                }
            }
        });
    }

    /**
     * Does nothing when not logged in. No event is emitted either way.
     */
    public static void Logout(){
        obj().app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                r1.a_2 t = r1.a_2.g();
                boolean isLoggedIn = t != null && !t.z();
                if(isLoggedIn){
                    d0_2.i().m();
                }

            }
        });
    }

    private boolean isLogin(){
        r1.a_2 t = r1.a_2.g();
        // Logged in only when g() is non-null and its z() returns false.
        boolean isLoggedIn = t != null && !t.z();
        return isLoggedIn;
    }

    public static void IsLogin(){
        obj().app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The payload is the string "true" or "false".
                Bridge.obj().Emit("OnIsLogin", String.valueOf(obj().isLogin()));
            }
        });
    }

    private void ShareInit(Cocos2dxActivity act){
        mShareDialog = new a3.a_2(act);
        mShareDialog.h(mCallbackManager, new r1.o_2<x2.a_2>() {
            @Override
            public void onSuccess(x2.a_2 result) {
                Bridge.obj().Emit("FacebookSharerSuccess", "");
            }

            @Override
            public void onCancel() {
                Bridge.obj().Emit("FacebookSharerCancel", "Cancel");
            }

            @Override
            public void onError(r_2 error) {
                Bridge.obj().Emit("FacebookSharerError", error.toString());
            }
        });
    }

    /**
     * Returns NATIVE or WEB, and may launch the Facebook app as a side effect. If the package has
     * a process that is not in the foreground, this returns NATIVE without launching anything. If
     * no process matches, a not-installed package gives WEB. An installed package whose launch
     * intent starts gives NATIVE. A missing launch intent or a failed start gives WEB.
     */
    private a3.a_2.d_2 CheckingFacebookAppStart(){
        //check facebook is running
        boolean isAppRunning = false;
        final ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningAppProcessInfo> procInfos = manager.getRunningAppProcesses();
        // When several processes match, the last one decides.
        for(final ActivityManager.RunningAppProcessInfo processInfo : procInfos){
            if(processInfo.processName.equals(pkgid)){
                // only a Facebook process that is not in the foreground counts as running
                isAppRunning = processInfo.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }

        if(isAppRunning){
            return a3.a_2.d_2.NATIVE;
        }

        //check facebook is installed
        PackageInfo info = null;
        try{
            info = app.getPackageManager().getPackageInfo(pkgid,0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if(info == null){
            return a3.a_2.d_2.WEB;
        }
        //launch facebook
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(pkgid);
        if(intent != null){
            try{
                app.startActivity(intent);
            } catch (Exception e) {
                return a3.a_2.d_2.WEB;
            }
            return a3.a_2.d_2.NATIVE;
        }
        return a3.a_2.d_2.WEB;
    }

    /**
     * msg is JSON with "title", "msg" and an optional "filter". If parsing fails, title and
     * content stay empty.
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
                // This initial value is always overwritten by the switch below.
                c_2.e_2 filter = c_2.e_2.APP_USERS;
                switch (filters){
                    case "APP_USERS":
                        filter = c_2.e_2.APP_USERS;
                        break;
                    case "EVERYBODY":
                        filter = c_2.e_2.EVERYBODY;
                        break;
                    case "APP_NON_USERS":
                        filter = c_2.e_2.APP_NON_USERS;
                        break;
                    // An unknown value maps to APP_NON_USERS. So does "", which is what a parse
                    // failure leaves.
                    default:
                        filter = c_2.e_2.APP_NON_USERS;
                }

                c_2 request = new c_2.b_2()
                        .k(filter)
                        .l(content)
                        .m(title)
                        .a();
                obj().mRequestDialog.j(request);
            }
        });
    }

    private void InviteInit(Cocos2dxActivity act){
        mRequestDialog = new a_2(act);
        mRequestDialog.h(mCallbackManager, new r1.o_2<a_2.f_2>() {
            @Override
            public void onSuccess(a_2.f_2 appRequest) {
                JSONObject obj = new JSONObject();
                try{
                    obj.put("list", appRequest.b());
                    obj.put("id", appRequest.a());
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
            public void onError(r_2 error) {
                Bridge.obj().Emit("FacebookInviteError", error.toString());
            }
        });
    }

    /**
     * The result of CheckingFacebookAppStart is ignored, but the call may still bring the Facebook
     * app up first.
     */
    public static void HomePage(final String msg){
        obj().app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
               obj().CheckingFacebookAppStart();
               String url = "";
               try{
                   JSONObject obj = new JSONObject(msg);
                   // "id" is read only to require it. If it is missing, the exception skips the
                   // next line, so url stays "".
                   obj.getString("id");
                   url = obj.getString("url");
               } catch (JSONException e) {
                   e.printStackTrace();
               }
               Intent intent = new Intent(Intent.ACTION_VIEW);
               try{
                   // The url is appended without encoding. If no activity accepts the fb: URI,
                   // startActivity throws and the plain url is opened instead. The fallback start
                   // is not inside a try.
                   intent.setData(Uri.parse("fb://facewebmodal/f?href="+url));
                   obj().app.startActivity(intent);
               }catch (Exception e){
                   intent.setData(Uri.parse(url));
                   obj().app.startActivity(intent);
               }
            }
        });
    }

    public static void ShareImg(){

    }

    /**
     * Share and ShareText both do the same thing: each runs GeneralShare on the UI thread.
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
     * Returns null for an empty path, after emitting FacebookSharerError "ShareFailed.NullImage".
     */
    private Uri ImgUri(String ImgPath){
        File ImgFile = new File(ImgPath);
        Uri ImgUri = null;
        Log.i("ImgShare", "ImgUri: " + ImgPath);
        if(!ImgPath.isEmpty()){
            if(Build.VERSION.SDK_INT >= 24){
                // The authority is the package name plus ".fileProvider". For example,
                // "com.example.game" gives "com.example.game.fileProvider", and it must match the
                // provider declared for the app.
                ImgUri = FileProvider.f(app, app.getPackageName() + ".fileProvider", ImgFile);
            }else{
                ImgUri = Uri.fromFile(ImgFile);
            }
        }else{
            Bridge.obj().Emit("FacebookSharerError", "ShareFailed.NullImage");
        }
        return ImgUri;
    }

    /**
     * msg needs "type" and "url". "tag", "quote", "icon" and "path" are optional, and the "path"
     * value is discarded. Any parse error returns before sharing and emits no event.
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
        // The returned Uri is unused. Because icon defaults to "", a message without "icon" emits
        // FacebookSharerError here and then still shares.
        ImgUri(icon);
        //share content
        switch(type){
            case "url":
                // When this check fails, the method returns with no Bridge event.
                if(!a3.a_2.n(g_2.class))return;
                g_2 content11 = new g_2.a_2()
                        .h(Uri.parse(url))
                        .n();
                obj().mShareDialog.j(content11);
                break;
            case "quote-url":
                if(!a3.a_2.n(g_2.class))return;
                g_2 content22 = new g_2.a_2()
                        .h(Uri.parse(url))
                        .p(quote)
                        .n();
                obj().mShareDialog.j(content22);
                break;
            case "tag-url":
                if(!a3.a_2.n(g_2.class))return;
                g_2 content33 = new g_2.a_2()
                        .h(Uri.parse(url))
                        .m(new f_2.a_2().e(tag).a())
                        .n();
                obj().mShareDialog.j(content33);
                break;
            // All three types build the same content. The icon is not part of it, even for
            // "tag-quote-url-icon".
            case "tag-quote-url":
            case "tag-quote-url-icon":
            case "general":
                if (!a3.a_2.n(g_2.class)) {
                    return;
                }
                g_2 content = new g_2.a_2()
                        .h(Uri.parse(url))
                        .p(quote)
                        .m(new f_2.a_2().e(tag).a())
                        .n();
                obj().mShareDialog.j(content);
                break;
            // An unknown type is only logged. No Bridge event is emitted.
            default:
                Log.i("ShareToFacebook", "Type non-existent !");
                break;
        }
    }

}
