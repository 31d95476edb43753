/*
 * Lets the app pick images from the gallery or take photos, optionally crop one to a square
 * avatar, and report the resulting paths as events. The public static entry points only post work
 * to the UI thread, where the open* methods start an activity under a request code.
 * onActivityResult dispatches on that code when the result comes back, copies images into app
 * storage with SaveBitmap, and emits success or failure events through Bridge.obj().Emit. The
 * avatar flows take two activity rounds: the picked or captured image goes to CropHead, and the
 * cropped file is reported when the HeadCrop result arrives. The static files sPhotographFile and
 * sCropFile carry targets between these rounds, and Init must run on obj() before any entry point.
 */
package lib.general;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONException;
import org.json.JSONObject;

public class AlbumCamera {
    /**
     * The one permission that openCamera and openCameraHead check and request.
     */
    private static String[] Permission = {Manifest.permission.CAMERA};
    /**
     * Output file of the avatar crop, set by openAlbumHead or openCameraHead and read by CropHead
     * and by the HeadCrop branch of onActivityResult.
     */
    private static File sCropFile;
    /**
     * File the camera writes to; it is static so that the result handler can find it after the
     * camera activity returns.
     */
    private static File sPhotographFile;
    public static AlbumCamera mInstance = null;
    /**
     * Set only by Init; the entry points reach it through obj(), so they fail with a
     * NullPointerException if Init has not run on that instance.
     */
    private Cocos2dxActivity app = null;

    public void Init(Cocos2dxActivity cocos2dxActivity) {
        this.app = cocos2dxActivity;
    }

    /**
     * This and the other public static entry points return at once; the outcome arrives later as
     * an event emitted from onActivityResult.
     */
    public static void Album(final int count) {
        obj().app.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                AlbumCamera.openAlbum(count);
            }
        });
    }

    // Opens the gallery picker; more than one requested image allows multiple selection.
    private static void openAlbum(int count) {
        // requestPermissions does not block, so the picker below is started in this same call
        // whatever the user answers.
        if (ContextCompat.checkSelfPermission(obj().app, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(obj().app, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, RequestCode.GetAlbum);
        }
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        // count serves only to choose the mode and the request code, which routes the result to a
        // different case in onActivityResult; no limit on the number of images is put in the
        // intent.
        if (count > 1) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            obj().app.startActivityForResult(intent, RequestCode.SelectPhotosMultiple);
            return;
        }
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        obj().app.startActivityForResult(intent, RequestCode.SelectPhotos);
    }

    /**
     * fileName names the file the later crop writes, inside the app's folder under the public
     * Pictures directory.
     */
    public static void AlbumHead(final String fileName) {
        obj().app.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                AlbumCamera.openAlbumHead(fileName);
            }
        });
    }

    private static void openAlbumHead(String fileName) {
        if (ContextCompat.checkSelfPermission(obj().app, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(obj().app, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, RequestCode.GetAlbum);
        }
        // Set before the picker opens because the SelectHead result hands control to CropHead,
        // which writes to this file.
        sCropFile = PhotoFile(fileName);
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        obj().app.startActivityForResult(intent, RequestCode.SelectHead);
    }

    public static void Camera(final String fileName) {
        obj().app.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                AlbumCamera.openCamera(fileName);
            }
        });
    }

    /**
     * Without permission it asks for it and reports failure straight away; nothing retries after a
     * grant, so Camera has to be called again.
     */
    private static void openCamera(String fileName) {
        if (ContextCompat.checkSelfPermission(obj().app, Permission[0]) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(obj().app, Permission, RequestCode.GetCamera);
            Bridge.obj().Emit("OnCameraFailed", "NoCameraPermission");
            return;
        }
        // PhotoFile removes any earlier file with this name, so the path reported later refers to
        // this capture's output.
        sPhotographFile = PhotoFile(fileName);
        // The authority must match a FileProvider declared as the package name plus
        // ".fileProvider" whose paths cover the Pictures folder, or getUriForFile throws
        // IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(obj().app, obj().app.getPackageName() + ".fileProvider", sPhotographFile);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // With EXTRA_OUTPUT the camera writes the full image to the file rather than returning it
        // in the result intent, which is why the Photograph result reads sPhotographFile.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        obj().app.startActivityForResult(intent, RequestCode.Photograph);
    }

    /**
     * Same as Camera, except that a successful capture is cropped before any success event is
     * sent.
     */
    public static void CameraHead(final String fileName) {
        obj().app.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                AlbumCamera.openCameraHead(fileName);
            }
        });
    }

    private static void openCameraHead(String fileName) {
        if (ContextCompat.checkSelfPermission(obj().app, Permission[0]) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(obj().app, Permission, RequestCode.GetCamera);
            Bridge.obj().Emit("OnCameraFailed", "NoCameraPermission");
            return;
        }
        sPhotographFile = PhotoFile(fileName);
        // The crop that request 105 leads to needs its output file: the name chosen as openAlbumHead
        // chooses it, which is the capture's own file.
        sCropFile = sPhotographFile;
        Uri uri = FileProvider.getUriForFile(obj().app, obj().app.getPackageName() + ".fileProvider", sPhotographFile);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        obj().app.startActivityForResult(intent, RequestCode.PhotographHead);
    }

    /**
     * Builds Pictures/<package name>/<fileName>, creating the folder when missing and deleting any
     * old file; the new file itself is not created. Example: package p and name head.jpg give
     * Pictures/p/head.jpg.
     */
    private static File PhotoFile(String fileName) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), obj().app.getPackageName() + "/");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File photo = new File(dir, fileName);
        if (photo.exists()) {
            photo.delete();
        }
        return photo;
    }

    /**
     * Asks for a 1:1 crop scaled to 300x300, written to sCropFile rather than returned in the
     * intent. The flags grant read and write access to the input URI.
     */
    public static void CropHead(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 300);
        intent.putExtra("outputY", 300);
        intent.putExtra("scale", true);
        intent.putExtra("return-data", false);
        intent.putExtra("noFaceDetection", true);
        // sCropFile must already be set; both callers reach CropHead only after openAlbumHead or
        // openCameraHead has set it.
        Uri outputUri = FileProvider.getUriForFile(obj().app, obj().app.getPackageName() + ".fileProvider", sCropFile);
        intent.putExtra("output", outputUri);
        // Let every app that can handle the crop write to the output file
        Iterator<ResolveInfo> it = Cocos2dxHelper.getActivity().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).iterator();
        // The matching apps come from the intent built above, so the grant covers the apps that
        // can take this crop action for this data type.
        while (it.hasNext()) {
            Cocos2dxHelper.getActivity().grantUriPermission(it.next().activityInfo.packageName, outputUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        // Because return-data is false, the HeadCrop result is read from sCropFile rather than
        // from the returned intent.
        obj().app.startActivityForResult(intent, RequestCode.HeadCrop);
    }

    /**
     * Returns the "_data" column of the first row, or "" where the provider gives no such path (no
     * cursor, no row, no column, or a null value).
     */
    public String GetFilePathFromUri(Uri uri, ContentResolver contentResolver) {
        String[] projection = {MediaStore.MediaColumns.DATA};
        Cursor cursor = contentResolver.query(uri, projection, null, null, null);
        String path = null;
        if (cursor != null) {
            // getColumnIndex returns -1 for a missing column, so the index is checked before
            // getString.
            if (cursor.moveToFirst() && cursor.getColumnIndex(projection[0]) >= 0) {
                path = cursor.getString(cursor.getColumnIndex(projection[0]));
            }
            cursor.close();
        }
        return path == null ? "" : path;
    }

    /**
     * Re-encodes the image as JPEG into <writable path>/img under the source file's name,
     * replacing any file already there. Returns the absolute path, or "" on an I/O error. When
     * compress is false the quality stays at 100.
     */
    public String SaveBitmap(File file, boolean compress) {
        try {
            File dir = new File(Cocos2dxHelper.getWritablePath() + "/img");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // The copy keeps the source's file name, so two sources with the same name overwrite
            // one copy; Pictures/p/head.jpg becomes <writable path>/img/head.jpg.
            File copy = new File(dir.getAbsolutePath(), file.getName());
            if (copy.exists()) {
                copy.delete();
            }
            InputStream inputStream = obj().app.getContentResolver().openInputStream(Uri.fromFile(file));
            // decodeStream returns null for data it cannot decode; the copy is then created empty
            // and its path is still returned.
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
            FileOutputStream fileOutputStream = new FileOutputStream(copy);
            if (bitmap != null) {
                int quality = 100;
                if (compress) {
                    // Lower the JPEG quality for images larger than 4 megapixels
                    int pixels = bitmap.getHeight() * bitmap.getWidth();
                    // 4194304 is 2048*2048. Example: 4096x2048 = 8388608 pixels gives scale 0.5, so
                    // quality 50. Images at or below the limit keep 100.
                    float scale = (float) (4194304.0d / pixels);
                    if (scale < 1.0f) {
                        quality = (int) (scale * 100.0f);
                        // Very large images round down to 0, so quality is raised to 1. Example:
                        // 40960x20480 = 838860800 pixels gives scale 0.005, 0.5 after the
                        // multiply, cast to 0, then set to 1.
                        if (quality == 0) {
                            quality = 1;
                        }
                    }
                }
                // The output is always JPEG, even if the name keeps another extension such as
                // .png.
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fileOutputStream);
                bitmap.recycle();
            }
            fileOutputStream.flush();
            fileOutputStream.close();
            return copy.getAbsolutePath();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return "";
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Every result other than RESULT_OK is reported as a failure carrying the code as a string.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The two avatar codes are tested before the switch; any code the switch does not list
        // reaches default and is ignored without an event.
        if (requestCode != RequestCode.PhotographHead) {
            if (requestCode != RequestCode.HeadCrop) {
                switch (requestCode) {
                    case RequestCode.SelectPhotos:
                        if (resultCode == Activity.RESULT_OK) {
                            JSONObject paths = new JSONObject();
                            try {
                                // Event payload shape: {"0": original path, "Compress-0":
                                // compressed copy in app storage}.
                                String path = GetFilePathFromUri(intent.getData(), this.app.getContentResolver());
                                paths.put("0", path);
                                paths.put("Compress-0", SaveBitmap(new File(path), true));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            Bridge.obj().Emit("OnPhotosSuccess", paths.toString());
                            return;
                        }
                        Bridge.obj().Emit("OnPhotosFailed", String.valueOf(resultCode));
                        return;
                    case RequestCode.SelectPhotosMultiple:
                        if (resultCode == Activity.RESULT_OK) {
                            JSONObject paths = new JSONObject();
                            try {
                                // With multiple selection allowed, a single pick may come back in
                                // getData instead of ClipData; it is then reported in the same
                                // shape as SelectPhotos.
                                if (intent.getClipData() == null) {
                                    if (intent.getData() != null) {
                                        String path = GetFilePathFromUri(intent.getData(), this.app.getContentResolver());
                                        paths.put("0", path);
                                        paths.put("Compress-0", SaveBitmap(new File(path), true));
                                        Bridge.obj().Emit("OnPhotosSuccess", paths.toString());
                                        return;
                                    }
                                    // With neither ClipData nor data, no event is emitted.
                                    return;
                                }
                                int index = 0;
                                // Keys follow the pick order, so two images give "0",
                                // "Compress-0", "1" and "Compress-1".
                                while (index < intent.getClipData().getItemCount()) {
                                    String path = GetFilePathFromUri(intent.getClipData().getItemAt(index).getUri(), this.app.getContentResolver());
                                    paths.put(String.valueOf(index), path);
                                    paths.put("Compress-" + index, SaveBitmap(new File(path), true));
                                    index++;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            Bridge.obj().Emit("OnPhotosSuccess", paths.toString());
                            return;
                        }
                        Bridge.obj().Emit("OnPhotosFailed", String.valueOf(resultCode));
                        return;
                    case RequestCode.Photograph:
                        if (resultCode == Activity.RESULT_OK) {
                            JSONObject paths = new JSONObject();
                            try {
                                // "global" is the camera's file under public Pictures and
                                // "inPackage" its compressed copy in app storage.
                                paths.put("global", sPhotographFile.getAbsolutePath());
                                paths.put("inPackage", SaveBitmap(sPhotographFile, true));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            Bridge.obj().Emit("OnCameraSuccess", paths.toString());
                            return;
                        }
                        Bridge.obj().Emit("OnCameraFailed", String.valueOf(resultCode));
                        return;
                    case RequestCode.SelectHead:
                        if (resultCode == Activity.RESULT_OK) {
                            // The picked image is copied uncompressed into app storage, and the
                            // copy is what gets cropped, so its directory must be covered by the
                            // FileProvider paths. An image that cannot be read or copied fails here.
                            File file = new File(SaveBitmap(new File(GetFilePathFromUri(intent.getData(), this.app.getContentResolver())), false));
                            if (file.getPath().isEmpty()) {
                                Bridge.obj().Emit("OnSelectHeadFailed", "");
                                return;
                            }
                            // The crop reads the copy and writes to sCropFile, which openAlbumHead
                            // set from the caller's file name.
                            CropHead(FileProvider.getUriForFile(this.app, this.app.getPackageName() + ".fileProvider", file));
                            return;
                        }
                        Bridge.obj().Emit("OnSelectHeadFailed", String.valueOf(resultCode));
                        return;
                    default:
                        return;
                }
            } else if (resultCode == Activity.RESULT_OK) {
                JSONObject paths = new JSONObject();
                try {
                    paths.put("0", sCropFile.getAbsolutePath());
                    paths.put("Compress-0", SaveBitmap(sCropFile, true));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Bridge.obj().Emit("OnHeadCropSuccess", paths.toString());
                return;
            } else {
                Bridge.obj().Emit("OnHeadCropFailed", String.valueOf(resultCode));
            }
        } else if (resultCode == Activity.RESULT_OK) {
            // A successful capture goes straight to cropping, and the success event follows later
            // with the HeadCrop result.
            CropHead(FileProvider.getUriForFile(this.app, this.app.getPackageName() + ".fileProvider", sPhotographFile));
        } else {
            // A failed avatar capture is reported as OnCameraFailed, the same event the plain
            // camera flow uses.
            Bridge.obj().Emit("OnCameraFailed", String.valueOf(resultCode));
        }
    }

    /**
     * Creates the shared instance on first use; every static entry point goes through it, so Init
     * must be called on this same instance.
     */
    public static AlbumCamera obj() {
        if (mInstance == null) {
            mInstance = new AlbumCamera();
        }
        return mInstance;
    }
}
