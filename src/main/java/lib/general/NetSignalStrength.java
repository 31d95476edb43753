package lib.general;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import org.cocos2dx.lib.Cocos2dxActivity;

public class NetSignalStrength {
    public static NetSignalStrength mInstance;
    private Cocos2dxActivity app = null;
    private WifiInfo mWifiInfo = null;
    private TelephonyManager mTm = null;

    public static NetSignalStrength obj(){
        if(mInstance == null){
            mInstance =new NetSignalStrength();
        }
        return mInstance;
    }

    /**
     * mWifiInfo is fetched here, and again on each WifiRssi, since it is a snapshot. Telephony
     * listening starts only once READ_PHONE_STATE is granted. The start runs Init only then, so
     * until it has run the entry points below emit nothing.
     */
    public void Init(Cocos2dxActivity act) {
        app = act;
        WifiManager wm = (WifiManager) app.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        mWifiInfo = wm.getConnectionInfo();
        //permission check
        if (ContextCompat.checkSelfPermission(app,Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED){
            // Request code 300601 must match OnRequestPermissionsResultCallback. NoPermission is
            // emitted right away while the request is still pending. A later grant starts
            // listening from the callback.
            ActivityCompat.requestPermissions(app,new String[]{Manifest.permission.READ_PHONE_STATE},RequestCode.NetSignalStrengthCode);
            Bridge.obj().Emit("GsmSignalStrengthPermission","NoPermission");
        }else{
            mTm = (TelephonyManager) app.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            mTm.listen(listener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_CALL_STATE | PhoneStateListener.LISTEN_SIGNAL_STRENGTH);
        }
    }
    //request permission response
    public void OnRequestPermissionsResultCallback(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        if(RequestCode.NetSignalStrengthCode == requestCode){
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                mTm = (TelephonyManager) app.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
                mTm.listen(listener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_CALL_STATE | PhoneStateListener.LISTEN_SIGNAL_STRENGTH);
            }else{
                Bridge.obj().Emit("GsmSignalStrengthPermission","NoPermission");
            }
        }
    }



    private PhoneStateListener listener = new PhoneStateListener(){

        public int signalDbm = 0;
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            // Converts GSM ASU to dBm as 2*asu - 113. For example, 31 gives -51 and 0 gives -113.
            // The value 99 means unknown, and nothing is emitted for it.
            if (signalStrength.getGsmSignalStrength() != 99) {
                signalDbm = signalStrength.getGsmSignalStrength() * 2 - 113;
                Bridge.obj().Emit("GsmSignalStrength", String.valueOf(signalDbm));
            }
            super.onSignalStrengthsChanged(signalStrength);
        }

    };

    public static void WifiRssi(){
        if(obj().app == null){
            return;
        }
        obj().app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                obj().mWifiInfo = ((WifiManager) obj().app.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
                Bridge.obj().Emit("WifiRssi", String.valueOf(obj().mWifiInfo.getRssi()));
            }
        });
    }

    public static void RefreshPhoneState(){
        if(obj().app == null){
            return;
        }
        obj().app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // getSignalStrength needs API 28, so older devices emit nothing. The signal goes
                // through the listener, which sends it as dBm. mTm is null, and nothing is emitted,
                // until the permission is granted; so is an unavailable signal.
                if(Build.VERSION.SDK_INT >= 28 && obj().mTm != null){
                    SignalStrength signal = obj().mTm.getSignalStrength();
                    if(signal != null){
                        obj().listener.onSignalStrengthsChanged(signal);
                    }
                }
            }
        });
    }

    public static void IsWifi(){
        if(obj().app == null){
            return;
        }
        obj().app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Bridge.obj().Emit("IsWifi", String.valueOf(obj().isWifi(obj().app)));
            }
        });
    }

    private boolean isWifi(Context context){
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = cm.getActiveNetworkInfo();
        // Returns true only when there is an active network and its type is WIFI.
        if (activeNetInfo != null && activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            return true;
        }
        return false;
    }


}
