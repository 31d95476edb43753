/*
 * Sends text, an image, or both to the WhatsApp app through ACTION_SEND intents and reports
 * results as WhatsAppEvt events. The static Share, Text and Image entry points post their work to
 * the UI thread. Share parses JSON and picks a text-only or a text-and-image send depending on
 * whether icon is empty. Each kind of send uses its own request code, and OnActivityResult maps
 * that code and the result to a matching Done or Failed event. Init must run first.
 */
package lib.general;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class WhatsApp {
    final private String pkg = "com.whatsapp";
    final private String evt = "WhatsAppEvt";
    private static WhatsApp mInstance = null;
    private Cocos2dxActivity app = null;

    public static WhatsApp obj() {
        if (mInstance == null)
            mInstance = new WhatsApp();
        return mInstance;
    }

    public void Init(Cocos2dxActivity _app) {
        app = _app;
    }

    public boolean HasApp() {
        Log.i("ShareToWhatsApp", "Type non-existent !");
        return true;
    }

    public static void Share(final String json) {
        obj().app.runOnUiThread(new Runnable() {
            public void run() {
                obj().GeneralShare(json);
            }
        });
    }

    public static void Text(final String txt) {
        obj().app.runOnUiThread(new Runnable() {
            public void run() {
                obj().ShareText(txt);
            }
        });
    }

    public static void Image(final String path) {
        obj().app.runOnUiThread(new Runnable() {
            public void run() {
                obj().ShareImage(path);
            }
        });
    }

    /**
     * All six keys must be present, or ShareFailed is emitted. An empty icon selects a text-only
     * share.
     */
    private void GeneralShare(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            String type = obj.getString("type");
            String url = obj.getString("url");
            String tag = obj.getString("tag");
            String quote = obj.getString("quote");
            String icon = obj.getString("icon");
            String path = obj.getString("path");
            if (icon.isEmpty())
                ShareText(quote);
            else
                ShareTextAndImage(quote, icon);
        } catch (JSONException e) {
            e.printStackTrace();
            Bridge.obj().Emit(evt, "ShareFailed");
        }
    }

    private void ShareText(String txt) {
        if (!HasApp())
            return;
        Intent intent = null;
        try {
            intent = new Intent();
            //设置分享行为
            intent.setAction(Intent.ACTION_SEND);
            //设置分享内容
            intent.putExtra(Intent.EXTRA_TEXT, txt);
            intent.setType("text/plain");
            intent.setPackage("com.whatsapp");
            // Launch failures, such as ActivityNotFoundException when WhatsApp is absent, are
            // caught by the broad catch and reported as ShareTextFailed. The result of the share
            // itself arrives later in OnActivityResult.
            obj().app.startActivityForResult(intent, RequestCode.WhatsAppSendText);
        } catch (Exception e) {
            Bridge.obj().Emit(evt, "ShareTextFailed");
        }
    }

    private void ShareImage(String img) {
        if (!HasApp())
            return;
        Intent intent = null;
        try {
            Uri imgUri = ImgUri(img);
            // A null Uri means the path was empty. ImgUri has already emitted
            // ShareFailed.NullImage, so no second event is sent.
            if (imgUri == null)
                return;
            intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, imgUri);
            intent.setType("image/*");
            intent.setPackage("com.whatsapp");
            obj().app.startActivityForResult(intent, RequestCode.WhatsAppSendImage);
        } catch (Exception e) {
            Bridge.obj().Emit(evt, "ShareImageFailed");
        }
    }

    private void ShareTextAndImage(String txt, String img) {
        if (!HasApp())
            return;
        Intent intent = null;
        try {
            intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, txt);
            Uri imgUri = ImgUri(img);
            // Without an image Uri the intent falls back to plain text, but it still carries the
            // text-and-image request code, so its result is reported as ShareTextImageDone or
            // ShareTextImageFailed.
            if (imgUri != null) {
                intent.setType("image/*,text/plain");
                intent.putExtra(Intent.EXTRA_STREAM, imgUri);
            } else {
                intent.setType("text/plain");
            }
            intent.setPackage("com.whatsapp");
            obj().app.startActivityForResult(intent, RequestCode.WhatsAppSendTextImage);
        } catch (Exception e) {
            Bridge.obj().Emit(evt, "ShareFailed");
        }
    }

    private Uri ImgUri(String path) {
        Uri imgUri = null;
        File f = new File(path);
        Log.i("ImgShare", "ImgUri: " + path);
        // Only an empty path is rejected here; a non-empty path to a missing file still yields a
        // Uri.
        if (!path.isEmpty()) {
            if (Build.VERSION.SDK_INT >= 24)
                imgUri = FileProvider.getUriForFile(obj().app, obj().app.getPackageName() + ".fileProvider", f);
            else
                imgUri = Uri.fromFile(f);
        } else {
            Bridge.obj().Emit(evt, "ShareFailed.NullImage");
        }
        return imgUri;
    }

    public void OnActivityResult(int requestCode, int resultCode, Intent ret) {

        // Request codes other than the three WhatsApp ones are ignored. Each Done or Failed event
        // name depends only on whether resultCode is RESULT_OK.
        switch (requestCode) {
            case RequestCode.WhatsAppSendText: {
                Bridge.obj().Emit(evt, resultCode == Activity.RESULT_OK ? "ShareTextDone" : "ShareTextFailed");
            }
            break;
            case RequestCode.WhatsAppSendImage: {
                Bridge.obj().Emit(evt, resultCode == Activity.RESULT_OK ? "ShareImageDone" : "ShareImageFailed");
            }
            break;
            case RequestCode.WhatsAppSendTextImage: {
                Bridge.obj().Emit(evt, resultCode == Activity.RESULT_OK ? "ShareTextImageDone" : "ShareTextImageFailed");
            }
            break;
        }
    }
}
