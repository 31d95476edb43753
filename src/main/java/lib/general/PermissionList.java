/*
 * Asks for a fixed set of runtime permissions and starts the features that depend on them once
 * they are granted. Go is called with the activity and raises the system request. The activity
 * then passes its permission result to OnRequestPermissionsResultCallback, which filters on
 * RequestCode.PermissionCode. A granted READ_PHONE_STATE starts NetSignalStrength, RECORD_AUDIO
 * starts Recorder, and READ_EXTERNAL_STORAGE starts AlbumCamera.
 */
package lib.general;

import android.Manifest;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import org.cocos2dx.lib.Cocos2dxActivity;

public class PermissionList {
    /**
     * The whole array is passed to each request, so the result arrays describe these entries, not
     * only the missing ones.
     */
    private static final String[] permissions = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.VIBRATE,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.CHANGE_WIFI_STATE,
            Manifest.permission.MODIFY_AUDIO_SETTINGS,
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.READ_MEDIA_IMAGES
    };

    /**
     * ActivityCompat.requestPermissions is called with the full list once for every permission not yet granted. Returns true
     * if any permission was missing.
     */
    public static boolean Go(Cocos2dxActivity app){
        boolean permit = false;
        for (String permission: permissions){
            int pass = ContextCompat.checkSelfPermission(app, permission);
            Log.i("PermissionList", "Go: " + permission + "  " + pass);
            if(pass != PackageManager.PERMISSION_GRANTED){
                // PermissionCode is what lets the result callback recognise this request.
                ActivityCompat.requestPermissions(app, permissions, RequestCode.PermissionCode);
                permit = true;
            }
        }
        return permit;
    }

    /**
     * grantResults[I] is the outcome for permissions[I]. Only the three permissions tested below
     * trigger an Init, and each granted one triggers its own. Results carrying any other request
     * code are ignored.
     */
    public static void OnRequestPermissionsResultCallback(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults, Cocos2dxActivity app){
        if(RequestCode.PermissionCode == requestCode) {

            for(int I = 0; I < permissions.length;I++){
                if(Manifest.permission.READ_PHONE_STATE.equals(permissions[I]) && grantResults[I] == PackageManager.PERMISSION_GRANTED){
                    NetSignalStrength.obj().Init(app);
                }
                if(Manifest.permission.RECORD_AUDIO.equals(permissions[I]) && grantResults[I] == PackageManager.PERMISSION_GRANTED){
                    Recorder.obj().Init(app);
                }
                if(Manifest.permission.READ_EXTERNAL_STORAGE.equals(permissions[I]) && grantResults[I] == PackageManager.PERMISSION_GRANTED){
                    AlbumCamera.obj().Init(app);
                }

                Log.i("PermissionList", "Result: " +  permissions[I] + "  " + grantResults[I] );
            }
        }
    }

}
