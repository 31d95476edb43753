/*
 * Sends analytics events to Firebase. Init stores the activity, and Report posts ReportFun to the
 * UI thread. ReportFun splits comma-separated keys and values into a Bundle of string parameters
 * and logs it under the given event name.
 */
package lib.general;

import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.cocos2dx.lib.Cocos2dxActivity;

public class Firebase {
    public static Firebase mInstance;
    private Cocos2dxActivity app = null;

    public static Firebase obj(){
        if(mInstance == null){
            mInstance = new Firebase();
        }
        return mInstance;
    }

    public void Init(Cocos2dxActivity act){
        app = act;
    }

    public static void Report(final String AF_id, final String keys, final String vals){
        obj().app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                obj().ReportFun(AF_id, keys, vals);
            }
        });
    }

    /**
     * Keys and values pair up by position. For example, keys "level,score" with vals "3,90" gives
     * level=3 and score=90, while vals "3" alone gives level=3 and score="".
     */
    public void ReportFun(String AF_id, String keys, String vals){
        Bundle bundle = new Bundle();
        String[] key = keys.split(",");
        String[] val = vals.split(",");
        // Extra vals are ignored. A key without a val gets "", as split drops trailing empties,
        // so vals "1," yields one entry.
        for(int i = 0; i < key.length; i++){
            bundle.putString(key[i], i < val.length ? val[i] : "");
        }
        Log.v("FirebaseAnalytics", "AF_id ::" + AF_id);
        Log.v("FirebaseAnalytics", "keys ::" + keys);
        Log.v("FirebaseAnalytics", "vals ::" + vals);
        FirebaseAnalytics.getInstance(app).logEvent(AF_id, bundle);
    }
}
