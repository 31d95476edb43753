/*
 * Records microphone audio to an AAC file and reports each outcome as a Bridge event. One shared
 * instance holds the activity from Init and at most one MediaRecorder. Begin and End post to the
 * UI thread, which runs Start and EndRecord in turn. Init must run before Begin or End, because
 * both use the stored activity.
 */
package lib.general;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.IOException;

import org.cocos2dx.lib.Cocos2dxActivity;

public class Recorder {
    public static Recorder mInstance = null;

    public static Recorder obj() {
        if (mInstance == null)
            mInstance = new Recorder();
        return mInstance;
    }

    private static String[] Permission = new String[]{
            Manifest.permission.RECORD_AUDIO};
    private MediaRecorder mMediaRecorder = null;
    private Cocos2dxActivity app = null;

    public void Init(Cocos2dxActivity _app) {
        app = _app;
    }

    public void EndRecord() {
        // Nothing is being recorded
        if (mMediaRecorder == null) {
            Bridge.obj().Emit("OnRecordFailed", "");
            return;
        }
        try {

            // stop throws a RuntimeException when no valid audio was captured, for example when it
            // is called right after start. The catch below then frees the recorder and reports
            // failure.
            mMediaRecorder.stop();
            mMediaRecorder.release();
            mMediaRecorder = null;
            Bridge.obj().Emit("OnRecordDone", "");
        } catch (RuntimeException stopException) { //java.lang.RuntimeException: stop failed.
            // reset returns the recorder to its initial state before release. The field is cleared
            // in both branches so that the next Start creates a new recorder.
            mMediaRecorder.reset();
            mMediaRecorder.release();
            mMediaRecorder = null;
            Bridge.obj().Emit("OnRecordFailed", "");
        }
    }

    public void Start(String savePath) {
        boolean recording = mMediaRecorder != null;
        if (mMediaRecorder == null)
            mMediaRecorder = new MediaRecorder();
        try {
            // The source is set before the output format, the encoder after it, and prepare before
            // start, as the MediaRecorder state machine requires; a recorder past its initial
            // state throws at this first setter.
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mMediaRecorder.setAudioChannels(2);
            mMediaRecorder.setAudioSamplingRate(48000);
            // 16 * 1500 gives 24000 bits per second for stereo audio sampled at 48 kHz.
            mMediaRecorder.setAudioEncodingBitRate(16 * 1500);
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mMediaRecorder.setOutputFile(savePath);
            mMediaRecorder.prepare();
            mMediaRecorder.start();

        } catch (RuntimeException | IOException e) {
            // A recorder made here that failed to start is released, so the next Start builds a
            // fresh one; one that is already recording goes on.
            if (!recording) {
                mMediaRecorder.release();
                mMediaRecorder = null;
            }
            Bridge.obj().Emit("OnRecordFailed", savePath);
        }
    }

    public static void Begin(final String savePath) {
        obj().app.runOnUiThread(new Runnable() {
            public void run() {
                // requestPermissions only shows the prompt and returns at once, so this attempt is
                // reported as failed. The caller must call Begin again once permission is granted.
                if (ContextCompat.checkSelfPermission(obj().app, Permission[0]) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(obj().app, Permission, RequestCode.PermissionGetRecodeAudio);
                    Bridge.obj().Emit("OnRecordFailed", "NoRecodeAudioPermission");
                } else {
                    obj().Start(savePath);
                }
            }
        });
    }

    public static void End() {
        obj().app.runOnUiThread(new Runnable() {
            public void run() {
                obj().EndRecord();
            }
        });
    }
}
