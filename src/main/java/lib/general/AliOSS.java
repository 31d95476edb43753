package lib.general;

import android.util.Log;

import g1.a_2;
import g1.d_2;
import g1.f_2;

import h1.b_2;

import j1.g_2;

import n1.c_2;
import n1.e_2;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class AliOSS {
    public static AliOSS mInstance = null;
    private Cocos2dxActivity app = null;

    /**
     * Runs on the UI thread; the upload itself is asynchronous and reports through
     * OssUploadProgress, OssUploadSuccess and OssUploadFailure events.
     */
    public static void Upload(final String bucket, final String localPath, final String serverImgName, final String endpoint, final String accessKeyId, final String accessKeySecret, final String securityToken) {
        obj().app.runOnUiThread(new Runnable() {
            @Override // java.lang.Runnable
            public final void run() {
                AliOSS.obj().UploadFun(bucket, localPath, serverImgName, endpoint, accessKeyId, accessKeySecret, securityToken);
            }
        });
    }

    public void Init(Cocos2dxActivity cocos2dxActivity) {
        this.app = cocos2dxActivity;
    }

    private void UploadFun(String bucket, String localPath, String serverImgName, String endpoint, String accessKeyId, String accessKeySecret, String securityToken) {
        Log.d("jswrapper", "bucket ---->  " + bucket);
        Log.d("jswrapper", "localPath ---->  " + localPath);
        Log.d("jswrapper", "serverImgName ---->  " + serverImgName);
        Log.d("jswrapper", "endpoint ---->  " + endpoint);
        // Logs the access key id only; the secret and token are not logged.
        Log.d("jswrapper", "AccessKeyId ---->  " + accessKeyId);
        g_2 credentialProvider = new g_2(accessKeyId, accessKeySecret, securityToken);
        a_2 conf = new a_2();
        conf.r(15000);
        conf.u(15000);
        conf.s(5);
        conf.t(2);
        d_2 oss = new d_2(this.app.getApplicationContext(), endpoint, credentialProvider);
        e_2 put = new e_2(bucket, serverImgName, localPath);
        put.q(new b_2() {
            @Override // h1.b_2
            public final void onProgress(Object request, long current, long total) {
                AliOSS.onUploadProgress((e_2) request, current, total);
            }
        });
        oss.a(put, new h1.a_2() {
            @Override // h1.a_2
            public final void onFailure(n1.b_2 request, g1.b_2 clientException, f_2 serviceException) {
                e_2 putRequest = (e_2) request;
                // clientException may be null when only serviceException is set; the failure event
                // is emitted either way, carrying the request's l() value.
                if (clientException != null) {
                    clientException.printStackTrace();
                }
                Bridge.obj().Emit("OssUploadFailure", putRequest.l());
            }

            @Override // h1.a_2
            public final void onSuccess(n1.b_2 request, c_2 result) {
                e_2 putRequest = (e_2) request;
                Bridge.obj().Emit("OssUploadSuccess", putRequest.l());
            }
        });
    }

    /**
     * The payload is {"current": n, "total": n} as received from the callback; request is not
     * used.
     */
    private static void onUploadProgress(e_2 request, long current, long total) {
        try {
            JSONObject jSONObject = new JSONObject();
            jSONObject.put("current", current);
            jSONObject.put("total", total);
            Bridge.obj().Emit("OssUploadProgress", jSONObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Lazy, unsynchronized singleton; Init must set app before Upload is used.
     */
    public static AliOSS obj() {
        if (mInstance == null) {
            mInstance = new AliOSS();
        }
        return mInstance;
    }
}
