/*
 * Uploads a local file to an OSS bucket using temporary STS credentials and reports progress and
 * the outcome as events. Upload posts UploadFun to the UI thread. UploadFun builds a new client
 * for each call and starts an asynchronous put, whose callbacks emit OssUploadProgress,
 * OssUploadSuccess or OssUploadFailure through Bridge. Init must have run on obj() before Upload
 * is called.
 */
package lib.general;

import android.util.Log;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;

import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;

import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;

import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class AliOSS {
    public static AliOSS mInstance = null;
    /**
     * Set by Init; UploadFun needs its application context to build the client.
     */
    private Cocos2dxActivity app = null;

    /**
     * serverImgName becomes the object key; the success and failure events carry that key, while
     * the progress events carry none.
     */
    public static void Upload(final String bucket, final String localPath, final String serverImgName, final String endpoint, final String accessKeyId, final String accessKeySecret, final String securityToken) {
        obj().app.runOnUiThread(new Runnable() {
            @Override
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
        Log.d("jswrapper", "AccessKeyId ---->  " + accessKeyId);
        OSSStsTokenCredentialProvider credentialProvider = new OSSStsTokenCredentialProvider(accessKeyId, accessKeySecret, securityToken);
        ClientConfiguration conf = new ClientConfiguration();
        // Timeouts are in milliseconds (15 s to connect and 15 s per socket read), with up to 5
        // concurrent requests and 2 retries. Each upload builds its own client, so these limits
        // hold per upload.
        conf.setConnectionTimeout(15000);
        conf.setSocketTimeout(15000);
        conf.setMaxConcurrentRequest(5);
        conf.setMaxErrorRetry(2);
        OSSClient oss = new OSSClient(this.app.getApplicationContext(), endpoint, credentialProvider, conf);
        // Arguments are bucket, object key and local file path, in that order.
        PutObjectRequest put = new PutObjectRequest(bucket, serverImgName, localPath);
        // The SDK calls this repeatedly during the transfer, so each upload can emit many progress
        // events.
        put.setProgressCallback(new OSSProgressCallback() {
            @Override
            public final void onProgress(Object request, long current, long total) {
                AliOSS.onUploadProgress((PutObjectRequest) request, current, total);
            }
        });
        oss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public final void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                // clientException may be null when only serviceException is set; the failure event
                // is emitted either way, carrying the request's getObjectKey() value.
                if (clientException != null) {
                    clientException.printStackTrace();
                }
                Bridge.obj().Emit("OssUploadFailure", request.getObjectKey());
            }

            @Override
            public final void onSuccess(PutObjectRequest request, PutObjectResult result) {
                Bridge.obj().Emit("OssUploadSuccess", request.getObjectKey());
            }
        });
    }

    /**
     * Emits the counts as JSON, for example current 512000 and total 1024000 give
     * {"current":512000,"total":1024000}. A JSONException is only printed, and then no event is
     * sent for that step.
     */
    private static void onUploadProgress(PutObjectRequest request, long current, long total) {
        try {
            JSONObject progress = new JSONObject();
            progress.put("current", current);
            progress.put("total", total);
            Bridge.obj().Emit("OssUploadProgress", progress.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Lazily creates the shared instance that Upload's posted task and Init both use.
     */
    public static AliOSS obj() {
        if (mInstance == null) {
            mInstance = new AliOSS();
        }
        return mInstance;
    }
}
