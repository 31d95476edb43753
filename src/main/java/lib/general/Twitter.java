/*
 * Shares a quote to the Twitter app through an ACTION_SEND intent, adding an image when the icon
 * file exists, and reports the outcome as TwitterEvt events. Share posts GeneralShare to the UI
 * thread. The activity result later reaches OnActivityResult, which turns the result code into
 * ShareTextDone or ShareTextFailed. Init must run first so that the stored activity is set.
 */
package lib.general;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class Twitter {
    final public String evt = "TwitterEvt";
    private static Twitter mInstance = null;
    private Cocos2dxActivity app = null;

    public static Twitter obj() {
        if (mInstance == null)
            mInstance = new Twitter();
        return mInstance;
    }

    public void Init(Cocos2dxActivity _app) {
        app = _app;
    }

    public static void Share(final String json) {
        obj().app.runOnUiThread(new Runnable() {
            public void run() {
                obj().GeneralShare(json);
            }
        });
    }

    private void GeneralShare(String json) {
        try {
            // All six keys must be present. A missing one aborts the share with ShareTextFailed, as
            // does a device without the Twitter app.
            JSONObject obj = new JSONObject(json);
            String type = obj.getString("type");
            String url = obj.getString("url");
            String tag = obj.getString("tag");
            String quote = obj.getString("quote");
            String icon = obj.getString("icon");
            String path = obj.getString("path");

            // ImgUri returns null for a missing file after emitting ShareFailed.NullImage, and the
            // share then goes ahead as text only.
            Uri uri = ImgUri(icon);

            Intent intent = new Intent();
            //设置分享行为
            intent.setAction(Intent.ACTION_SEND);
            //设置分享内容
            intent.putExtra(Intent.EXTRA_TEXT, quote);
            //设置分享内容的类型
            if (uri != null) {
                intent.setType("image/*,text/plain");
                //添加分享图片
                intent.putExtra(Intent.EXTRA_STREAM, uri);
            } else {
                intent.setType("text/plain");
            }
            // Naming the package sends the intent straight to that app, with no chooser.
            intent.setPackage("com.twitter.android");

            app.startActivityForResult(intent, RequestCode.TwitterShare);
        } catch (JSONException | ActivityNotFoundException e) {
            e.printStackTrace();
            Bridge.obj().Emit(evt, "ShareTextFailed");
        }
    }

    private Uri ImgUri(String path) {
        Uri imgUri = null;
        File f = new File(path);
        if (f.exists()) {
            if (Build.VERSION.SDK_INT >= 24)
                imgUri = FileProvider.getUriForFile(app, app.getPackageName() + ".fileProvider", f);
            else
                imgUri = Uri.fromFile(f);
        } else {
            Bridge.obj().Emit(evt, "ShareFailed.NullImage");
        }
        return imgUri;
    }

    public void OnActivityResult(int requestCode, int resultCode, Intent ret) {
        switch (requestCode) {
            case RequestCode.TwitterShare: {
                // Only the TwitterShare code is handled; any other request code is ignored.
                Bridge.obj().Emit(evt, resultCode == Activity.RESULT_OK ? "ShareTextDone" : "ShareTextFailed");
            }
            break;
        }
    }
}
