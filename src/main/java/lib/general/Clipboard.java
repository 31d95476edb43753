/*
 * Reads and writes plain clipboard text for script callers. GetText and SetText are static entry
 * points that hop to the UI thread through the activity stored by Init. GetText returns nothing
 * directly: its result arrives later as a ClipboardText event through Bridge.Emit.
 */
package lib.general;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import org.cocos2dx.lib.Cocos2dxActivity;

public class Clipboard {
    public static Clipboard mInstance; 
    private Cocos2dxActivity app = null;

    public static Clipboard obj() {
        if(Clipboard.mInstance == null) {
            Clipboard.mInstance = new Clipboard();
        }
        return  Clipboard.mInstance;
    }

    public boolean Init(Cocos2dxActivity _app) {
        app = _app;
        return true;
    }

    /**
     * The event data is an empty string when the clipboard holds no text, so listeners never
     * receive null from here.
     */
    public static void GetText() {
        final Clipboard obj = Clipboard.obj();
        obj.app.runOnUiThread(new Runnable() {
            public final void run() {
                String text = Clipboard.obj().ClipboardContent(Clipboard.obj().app);
                Bridge.obj().Emit("ClipboardText", text);
            }
        });
    }

    public static void SetText(final String value) {
        final Clipboard obj = Clipboard.obj();
        obj.app.runOnUiThread(new Runnable() {
            public final void run() {
                Clipboard.obj().SetClipboardContent(Clipboard.obj().app, value);
            }
        });
    }

    /**
     * Reads only the first item of the primary clip. Returns "" when there is no clipboard
     * service, no clip, no items, or no text. Any exception while reading is rethrown unchecked.
     */
    public String ClipboardContent(Context context) {
        String string = "";
        ClipboardManager clip = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if(clip == null) return "";
        try {
            ClipData clipData = clip.getPrimaryClip();
            if (clipData != null && clipData.getItemCount() > 0) {
                ClipData.Item item = clipData.getItemAt(0);
                if (item != null && item.getText() != null) string = item.getText().toString();
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return string;
    }

    public void SetClipboardContent(Context context, String string) {
        ClipboardManager clip = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Replaces the whole primary clip with a single plain-text item.
        ClipData clipData = ClipData.newPlainText("Label", string);
        clip.setPrimaryClip(clipData);
    }
}
