/*
 * Holds the integer request codes that tag activity launches and permission requests, so that each
 * result callback can match a reply to the call that made it.
 */
package lib.general;

public class RequestCode {
    public static final int PermissionCode = 600001;

    public static final int SelectPhotos = 101;
    public static final int SelectPhotosMultiple = 102;
    public static final int Photograph = 103;
    public static final int SelectHead = 104;
    public static final int PhotographHead = 105;
    public static final int HeadCrop = 106;

    public static final int GetCamera = 1002;
    public static final int GetAlbum = 1003;

    /**
     * These codes go to startActivityForResult and are checked again in each share class's
     * OnActivityResult, so each must stay distinct from the others in the same switch.
     */
    public static final int FacebookShare = 2004;
    public static final int WhatsAppSendText = 2001;
    public static final int WhatsAppSendImage = 2002;
    public static final int WhatsAppSendTextImage = 2003;
    public static final int TwitterShare = 2005;
    public static final int RC_SIGN_IN = 9001;

    public static final int NetSignalStrengthCode = 300601;
    public static final int PermissionGetRecodeAudio = 300602;
    public static final int PermissionReadPhoneState = 300603;
    public static final int ImeiPermissionCode = 300603;
}
