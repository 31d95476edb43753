/*
 * Tests the photo, camera, head crop and audio recording modules by playing the other apps' parts.
 * A Gallery content provider under the media authority serves image paths. Helpers write images
 * where the camera or crop app would write them and then answer the started activity. Each flow
 * starts from a module call, checks the request code of the activity that was started, answers
 * through the activity's result path and reads the emitted event back as a JSON map of source and
 * copied paths.
 */
package lib.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowMediaRecorder;

public class MediaTest extends AppTest {
    /**
     * This prefix maps to the app's folder in the public Pictures directory, which is where
     * answerWithImage writes the file named by an output Uri.
     */
    private static final String PICTURES = "content://com.eno.game.mdagsh.fileProvider/pictures/";

    /** The gallery: a content Uri whose _data column names an image file. */
    public static class Gallery extends ContentProvider {
        /**
         * Static so that the test writes into the same map the provider instance reads; keys are
         * the last path segment of the content Uri, values are absolute file paths.
         */
        static final Map<String, String> files = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            // Whatever columns are asked for, the single row holds the mapped path, or null for a
            // name that was never added, such as gone.png.
            MatrixCursor cursor = new MatrixCursor(columns);
            cursor.addRow(new Object[]{files.get(uri.getLastPathSegment())});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void gallery() {
        // Registers the provider under the media authority that MediaStore's image Uris use, so
        // the modules' queries reach it.
        Robolectric.setupContentProvider(Gallery.class, "media");
    }

    private Uri inGallery(String name) throws IOException {
        // The image is written into the cache dir, and its absolute path is stored under the name.
        Gallery.files.put(name, image(new File(app.getCacheDir(), name)).getAbsolutePath());
        return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, name);
    }

    /** Writes a 60x40 image into the file. */
    private static File image(File file) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            // A blank 60x40 bitmap saved as PNG; assertCopied checks the width of 60 to show that
            // a copy is a readable image.
            Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** What the camera or crop app does: writes an image to the output Uri, then answers OK. */
    private IntentForResult answerWithImage(int requestCode) throws IOException {
        IntentForResult started = started(requestCode);
        // "output" is the extra in which the capture and crop intents name where the image goes.
        Uri output = started.intent.getParcelableExtra("output");
        assertTrue(output.toString().startsWith(PICTURES));
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        image(new File(pictures, "com.eno.game.mdagsh/" + output.getLastPathSegment()));
        // The result carries no data, so the module must find the image through the output Uri it
        // chose itself.
        answer(started, Activity.RESULT_OK, null);
        return started;
    }

    private void assertCopied(JSONObject paths, String source, String copy) throws Exception {
        assertTrue(new File(paths.getString(source)).exists());
        String copied = paths.getString(copy);
        // The copy must sit in files/img under the source's file name; for a.png that is
        // files/img/a.png.
        assertEquals(new File(app.getFilesDir(), "img/" + new File(paths.getString(source)).getName()).getPath(), copied);
        assertEquals(60, BitmapFactory.decodeFile(copied).getWidth());
    }

    @Test
    public void albumPicksOneOrManyAndReportsACancel() throws Exception {
        // Album(1) starts the picker under request code 101 with multiple selection off, and
        // Album(3) uses code 102.
        AlbumCamera.Album(1);
        IntentForResult single = started(101);
        assertFalse(single.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true));
        answer(single, Activity.RESULT_OK, new Intent().setData(inGallery("a.png")));
        // The event maps each index to a source path and Compress- plus that index to its copy.
        assertCopied(new JSONObject(event("OnPhotosSuccess")), "0", "Compress-0");

        AlbumCamera.Album(3);
        IntentForResult many = started(102);
        ClipData clip = ClipData.newRawUri("", inGallery("b.png"));
        clip.addItem(new ClipData.Item(inGallery("c.png")));
        Intent picked = new Intent();
        picked.setClipData(clip);
        answer(many, Activity.RESULT_OK, picked);
        JSONObject paths = new JSONObject(event("OnPhotosSuccess"));
        // Two picked images give four keys: 0, 1, Compress-0 and Compress-1.
        assertEquals(4, paths.length());
        assertCopied(paths, "1", "Compress-1");

        AlbumCamera.Album(1);
        answer(started(101), Activity.RESULT_CANCELED, null);
        // A cancel reports 0 through OnPhotosFailed instead of a path map.
        assertEquals("0", event("OnPhotosFailed"));
    }

    @Test
    public void cameraNeedsPermissionThenCaptures() throws Exception {
        AlbumCamera.Camera("shot.png");
        // Without the camera grant the module emits the failure reason and requests the permission
        // with code 1002.
        assertEquals("NoCameraPermission", event("OnCameraFailed"));
        assertEquals(1002, shadowOf(app).getLastRequestedPermission().requestCode);

        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        AlbumCamera.Camera("shot.png");
        // The capture uses code 103 and writes to the Pictures Uri of the given name; the event
        // maps global to that file and inPackage to its copy.
        assertEquals(Uri.parse(PICTURES + "shot.png"), answerWithImage(103).intent.getParcelableExtra("output"));
        JSONObject paths = new JSONObject(event("OnCameraSuccess"));
        assertCopied(paths, "global", "inPackage");
    }

    @Test
    public void headPicturesGoOnToTheCrop() throws Exception {
        AlbumCamera.AlbumHead("head.png");
        // The head flows use code 104 for the album and 105 for the camera, and both go on to a
        // crop under 106.
        answer(started(104), Activity.RESULT_OK, new Intent().setData(inGallery("me.png")));
        IntentForResult crop = answerWithImage(106);
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        // An album image is cropped from its copy in files/img, while a camera image is cropped in
        // place from its Pictures Uri.
        assertEquals(Uri.parse("content://com.eno.game.mdagsh.fileProvider/files/img/me.png"), crop.intent.getData());
        assertEquals(Uri.parse(PICTURES + "head.png"), crop.intent.getParcelableExtra("output"));
        assertCopied(new JSONObject(event("OnHeadCropSuccess")), "0", "Compress-0");

        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        AlbumCamera.CameraHead("face.png");
        answerWithImage(105);
        crop = answerWithImage(106);
        assertEquals(Uri.parse(PICTURES + "face.png"), crop.intent.getData());
        assertTrue(event("OnHeadCropSuccess").contains("face.png"));

        AlbumCamera.CameraHead("face.png");
        answerWithImage(105);
        // A cancelled crop reports 0 through OnHeadCropFailed.
        answer(started(106), Activity.RESULT_CANCELED, null);
        assertEquals("0", event("OnHeadCropFailed"));

        // a gallery entry with no file behind it
        AlbumCamera.AlbumHead("head.png");
        answer(started(104), Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "gone.png")));
        // The provider gives a null path for gone.png, and the module reports an empty string
        // through OnSelectHeadFailed.
        assertEquals("", event("OnSelectHeadFailed"));
    }

    @Test
    public void recorderRecordsAacUntilEnd() throws Exception {
        String path = new File(app.getFilesDir(), "voice.aac").getPath();
        Recorder.Begin(path);
        // Without the audio grant, Begin fails with this reason, spelled as the module emits it.
        assertEquals("NoRecodeAudioPermission", event("OnRecordFailed"));

        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Recorder.Begin(path);
        // The recorder is a private field, so reflection reads it from the module's instance.
        Field field = Recorder.class.getDeclaredField("mMediaRecorder");
        field.setAccessible(true);
        ShadowMediaRecorder recorder = shadowOf((MediaRecorder) field.get(Recorder.obj()));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertEquals(MediaRecorder.AudioEncoder.AAC, recorder.getAudioEncoder());
        assertEquals(MediaRecorder.OutputFormat.AAC_ADTS, recorder.getOutputFormat());
        assertEquals(path, recorder.getOutputPath());
        Recorder.End();
        // End stops the recording and emits OnRecordDone; a second End with nothing recording
        // emits OnRecordFailed with an empty string.
        assertEquals("", event("OnRecordDone"));
        Recorder.End();
        assertEquals("", event("OnRecordFailed"));
    }
}
