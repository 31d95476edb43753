/*
 * Connects the Android activity to the JavaScript side of a Cocos2d-x game. Init stores the
 * activity, initializes each feature singleton in a fixed order and starts the permission flow.
 * Emit and sendMsgToJs turn a name and data into a JS call posted to the GL thread. Until Boot
 * runs, they instead queue events in two lists, which Boot later drains in order on the UI thread.
 * Activity and permission results arriving from the activity are forwarded to the feature
 * singletons.
 */
package lib.general;

import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;

import java.util.LinkedList;

import lib.ThirdConfig;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.cocos2dx.lib.Cocos2dxVideoHelper;

public class Bridge {
    /**
     * The one shared instance, created on the first obj call; all state below lives on it.
     */
    private static Bridge mInstance; 
    /**
     * Set by Init. Boot dereferences it, so Init must run before Boot.
     */
    private Cocos2dxActivity app = null;
    /**
     * False until Boot runs. While false, Emit and sendMsgToJs queue their events instead of
     * evaluating JS.
     */
    private boolean mIsBoot = false;
    /**
     * Events waiting for cc.systemEvent.emit, kept in arrival order and drained first by Boot.
     */
    private LinkedList<Event> mEvts = new LinkedList<Event>();
    /**
     * Events waiting for cc.GM.nativeMsg, drained by Boot only after mEvts is empty.
     */
    private LinkedList<Event> mEvtsGM = new LinkedList<Event>();

    /**
     * A queued name and data pair, replayed unchanged when Boot drains its list.
     */
    public final class Event {
        public String name;
        public String data;
        public Event(String _name, String _data) {
            name = _name;
            data = _data;
        }
    }

    /**
     * Every feature reaches the bridge through this call, so they all share the queues and boot
     * flag.
     */
    public static Bridge obj() {
        if(Bridge.mInstance == null) {
            Bridge.mInstance = new Bridge();
        }
        return  Bridge.mInstance;
    }

    /**
     * Device gets the channel and is initialized first. Umeng's key comes from ThirdConfig.
     */
    public void Init(Cocos2dxActivity _app, String _channel) {
        app = _app;
        Device.obj().Init(app, _channel);
        AliOSS.obj().Init(app);
        AppsFlyer.obj().Init(app);
        Facebook.obj().Init(app);
        Firebase.obj().Init(app);
        GoogleLogin.obj().Init(app);
        Twitter.obj().Init(app);
        Vibrator.obj().Init(app);
        WhatsApp.obj().Init(app);

        Battery.obj().Init(app);
        Clipboard.obj().Init(app);
        AlbumCamera.obj().Init(app);
        Recorder.obj().Init(app);
        Bugly.obj().Init(app);
        Umeng.obj().Init(app, ThirdConfig.obj().UmengAppKey());

        // When PermissionList.Go returns false, the signal-strength feature is initialized here at
        // once; when it returns true, it is not initialized in this method.
        boolean isPermissions = PermissionList.Go(app);
        if (!isPermissions){
            InitPermissionsHandle();
        }
    }

    /**
     * Relies on app having been set by Init.
     */
    public void InitPermissionsHandle() {
        NetSignalStrength.obj().Init(app);
    }

    /**
     * Static so it can be called without an instance. Everything it does runs later on the UI
     * thread, not on the caller's thread.
     */
    public static void Boot() {
        final Bridge _obj = Bridge.obj();
        _obj.app.runOnUiThread(new Runnable() {
            public final void run() {
                // Must be set before draining. While mIsBoot is false, Emit would add each polled
                // event back to mEvts and the loop would never end. The lock keeps an event that
                // another thread raises meanwhile behind the queued ones.
                synchronized (_obj) {
                    _obj.mIsBoot = true;
                    while(_obj.mEvts.size() > 0) {
                        Event it = _obj.mEvts.poll();
                        // Emit is synchronized on the same instance, and Java locks are reentrant,
                        // so calling it inside this block does not deadlock. With mIsBoot already
                        // true, each replayed event is posted to the GL thread.
                        _obj.Emit(it.name, it.data);
                    }
                    while(_obj.mEvtsGM.size() > 0) {
                        Event it = _obj.mEvtsGM.poll();
                        _obj.sendMsgToJs(it.name, it.data);
                    }
                }
            }
        });
    }

    /**
     * Stops videos on the calling thread, whereas Device.VideoStopAll posts the same call to the
     * UI thread.
     */
    public static void VideoStopAll() {
        Cocos2dxVideoHelper.stopAll();
    }

    // Escapes a value for use inside a JS string literal delimited by the given quote
    private static String escapeJs(String s, char quote) {
        // A null input gives null, which the callers' string concatenation renders as the text
        // null.
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Example with quote ': it's a\b becomes it\'s a\\b, so neither character can end the
            // literal early.
            if (c == '\\' || c == quote) {
                sb.append('\\');
                sb.append(c);
            } else if (c == '\n') {
                sb.append("\\n");
            } else if (c == '\r') {
                sb.append("\\r");
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Synchronized with Boot's drain, so an event cannot slip between the queue check and the
     * append.
     */
    public synchronized void Emit(final String name, final String data) {
        if (mIsBoot && app != null){
            // Only the name is logged: the data may carry a credential, such as a login's token.
            Log.i("[Bridge].Emit", name);
            // Newlines in data become spaces, so "a\nb" is sent as "a b". data must be non-null
            // once booted, because replace is called on it; the name is not flattened.
            final String singleLine = data.replace('\n', ' ');
            // Cocos2d-x evaluates script on its GL thread, so the call is posted there.
            app.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxJavascriptJavaBridge.evalString("cc.systemEvent.emit('" + escapeJs(name, '\'') + "','" + escapeJs(singleLine, '\'') + "')");
                }
            });
        }else{
            // Reached before Boot or when no activity is set. Boot replays the queued event later
            // in the same order.
            mEvts.add(new Event(name, data));
        }

    }

    /**
     * Unlike Emit, this path neither logs nor flattens newlines. escapeJs turns them into \n, and
     * the values go inside double quotes.
     */
    public synchronized void sendMsgToJs(final String name, final String data) {
        if (mIsBoot && app != null){
            app.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxJavascriptJavaBridge.evalString("cc.GM.nativeMsg(\"" + escapeJs(name, '"') + "\",\"" + escapeJs(data, '"') + "\");");
                }
            });
        }else{
            mEvtsGM.add(new Event(name, data));
        }

    }

    //lifecycle
    public void OnActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result reaches all five handlers regardless of requestCode, always in this order.
        GoogleLogin.obj().onActivityResult(requestCode, resultCode, data);
        AlbumCamera.obj().onActivityResult(requestCode, resultCode, data);
        Facebook.obj().OnActivityResult(requestCode, resultCode, data);
        WhatsApp.obj().OnActivityResult(requestCode, resultCode, data);
        Twitter.obj().OnActivityResult(requestCode, resultCode, data);
    }

    public void OnRequestPermissionsResultCallback(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Device and PermissionList also receive the activity stored by Init.
        NetSignalStrength.obj().OnRequestPermissionsResultCallback(requestCode, permissions, grantResults);
        Device.obj().OnRequestPermissionsResultCallback(requestCode, permissions, grantResults, app);
        PermissionList.OnRequestPermissionsResultCallback(requestCode, permissions, grantResults, app);
    }
}
