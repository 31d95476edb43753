/*
 * Drives the Facebook, Google sign-in, Twitter and WhatsApp wrappers as the game's scripts call
 * them, then plays the other side. Each call must start an activity for result under a fixed
 * request code. started() returns that activity, and answer() feeds back the result it would give.
 * The text the wrapper then sends to the scripts is read with event() or events() under the
 * event's name. Those helpers and app come from AppTest.
 */
package lib.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.internal.NativeProtocol;
import com.facebook.login.LoginClient;
import com.facebook.login.LoginFragment;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

public class SocialTest extends AppTest {
    /** What the Facebook dialog answers, as its activity builds it. */
    private void answerFacebook(IntentForResult started, Bundle results, FacebookException error) {
        // A result is OK only when no error is given. createProtocolResultIntent builds the reply
        // from the request it answers and carries either the results bundle or the error, so the
        // SDK reads it as that dialog's outcome.
        answer(started, error == null ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                NativeProtocol.createProtocolResultIntent(started.intent, results, error));
    }

    private static Bundle dialogParams(IntentForResult started) {
        // Protocol dialogs carry their parameters in a "params" bundle inside the method
        // arguments. An intent without those extras makes this throw NullPointerException, so call
        // it only on a started dialog.
        return started.intent.getBundleExtra(NativeProtocol.EXTRA_PROTOCOL_METHOD_ARGS).getBundle("params");
    }

    @Test
    public void facebookLogin() {
        Facebook.Login();
        IntentForResult login = started(64206);
        assertEquals("com.facebook.FacebookActivity", login.intent.getComponent().getClassName());
        // A cancelled result with no data intent is what backing out of the login gives; the
        // wrapper reports it as FacebookLoginCancel with the text Cancel.
        answer(login, Activity.RESULT_CANCELED, null);
        assertEquals("Cancel", event("FacebookLoginCancel"));

        Facebook.Login();
        login = started(64206);
        // The token is for the app's own Facebook app id and user user9, with only the email
        // permission granted; the nulls leave declined and expired permissions, source and times
        // unset.
        AccessToken token = new AccessToken("token7", app.getString(com.eno.game.mdagsh.R.string.facebook_app_id),
                "user9", Collections.singletonList("email"), null, null, null, null, null, null);
        // The login request is read back from the started intent so that the token result is built
        // for that same request.
        LoginClient.Request request = login.intent.getBundleExtra(LoginFragment.REQUEST_KEY).getParcelable(LoginFragment.EXTRA_REQUEST);
        answer(login, Activity.RESULT_OK, new Intent().putExtra(LoginFragment.RESULT_KEY, LoginClient.Result.Companion.createTokenResult(request, token)));
        // A second Login while the token is current still sends a success event with the same
        // data, hence the two equal entries below.
        Facebook.Login();
        String success = "{\"token\":\"token7\",\"id\":\"user9\",\"name\":\"\"}";
        assertEquals(Arrays.asList(success, success), events("FacebookLoginSuccess"));
        // the token reaches the scripts, and no log
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Every log line except those tagged evalString, where the bridge stub logs each
            // script, must be free of the token; a failing line is reported by its tag.
            assertFalse(item.tag, !item.tag.equals("evalString") && item.msg.contains("token7"));
        }
        Facebook.IsLogin();
        // IsLogin answers through OnIsLogin with the text true or false, so the second check
        // passes only if Logout dropped the token.
        assertEquals("true", event("OnIsLogin"));
        Facebook.Logout();
        Facebook.IsLogin();
        assertEquals("false", event("OnIsLogin"));
    }

    @Test
    public void facebookShareBuildsTheLinkOfEachType() {
        // Each share type is paired with the sorted keys its dialog must get. The JSON always
        // holds a quote and a tag, so the list shows which types drop them; tag-quote-url-icon and
        // general send the same keys as tag-quote-url.
        String[][] types = {{"url", "[link]"}, {"quote-url", "[link, quote]"}, {"tag-url", "[hashtag, link]"},
                {"tag-quote-url", "[hashtag, link, quote]"}, {"tag-quote-url-icon", "[hashtag, link, quote]"},
                {"general", "[hashtag, link, quote]"}};
        for (String[] type : types) {
            Facebook.Share("{'type':'" + type[0] + "','url':'https://game.example/p','quote':'Join','tag':'#game'}");
            Bundle params = dialogParams(started(64207));
            // Sorting the keys in a TreeSet makes the check independent of bundle order, e.g.
            // "[hashtag, link, quote]".
            assertEquals(type[1], new java.util.TreeSet<>(params.keySet()).toString());
            assertEquals("https://game.example/p", params.getString("link"));
        }
        assertNull(event("FacebookSharerError"));
        // ShareText with the photo type starts no dialog, while the url type below does.
        Facebook.ShareText("{'type':'photo','url':'https://game.example/p'}");
        assertNull(shadowOf(app).getNextStartedActivityForResult());

        Facebook.ShareText("{'type':'url','url':'https://game.example/p'}");
        Bundle post = new Bundle();
        post.putString("post_id", "p1");
        // A post id in the results means the share succeeded; the event carries an empty text, not
        // the id.
        answerFacebook(started(64207), post, null);
        assertEquals("", event("FacebookSharerSuccess"));
        Facebook.Share("{'type':'url','url':'https://game.example/p'}");
        // The SDK's cancel exception, answered with RESULT_CANCELED, becomes FacebookSharerCancel
        // with the text Cancel; any other FacebookException gives its message, here offline.
        answerFacebook(started(64207), null, new FacebookOperationCanceledException());
        assertEquals("Cancel", event("FacebookSharerCancel"));
        Facebook.Share("{'type':'url','url':'https://game.example/p'}");
        answerFacebook(started(64207), null, new FacebookException("offline"));
        assertEquals("offline", event("FacebookSharerError"));
    }

    @Test
    public void facebookInviteMapsTheFilter() {
        // Each filter in the invite JSON is paired with the dialog filter it must become:
        // APP_USERS and EVERYBODY map across, while no filter or FRIENDS both give app_non_users.
        String[][] filters = {{",'filter':'APP_USERS'", "app_users"}, {",'filter':'EVERYBODY'", "everybody"},
                {"", "app_non_users"}, {",'filter':'FRIENDS'", "app_non_users"}};
        IntentForResult started = null;
        for (String[] filter : filters) {
            Facebook.InviteFriend("{'title':'Play','msg':'Come'" + filter[0] + "}");
            started = started(64210);
            Bundle params = dialogParams(started);
            assertEquals(filter[1] + " Play Come", params.getString("filters") + " " + params.getString("title") + " " + params.getString("message"));
            // Only the invite without a filter is answered. The reply's request id and its to[0]
            // recipient come back as JSON, with the recipient ids in brackets as the list.
            if (filter[0].isEmpty()) {
                Bundle sent = new Bundle();
                sent.putString("request", "r1");
                sent.putString("to[0]", "f1");
                answerFacebook(started, sent, null);
                assertEquals("{\"list\":\"[f1]\",\"id\":\"r1\"}", event("FacebookInviteSuccess"));
            }
        }
        // started still holds the last dialog, the FRIENDS one, so this cancel answers it and is
        // reported with an empty text. The first two dialogs stay unanswered.
        answerFacebook(started, null, new FacebookOperationCanceledException());
        assertEquals("", event("FacebookInviteCancel"));
    }

    @Test
    public void facebookHomePageFallsBackToTheUrl() {
        String page = "{'id':'42','url':'https://www.facebook.com/game'}";
        Facebook.HomePage(page);
        assertEquals("fb://facewebmodal/f?href=https://www.facebook.com/game", shadowOf(app).getNextStartedActivity().getDataString());

        ComponentName browser = new ComponentName("org.browser", "org.browser.View");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        shadowOf(app.getApplication()).checkActivities(true);
        Facebook.HomePage(page);
        // The call that follows, with no id, passes as long as it does not throw.
        assertEquals("https://www.facebook.com/game", shadowOf(app).getNextStartedActivity().getDataString());
        // without an id the url stays empty, and nothing opens it
        Facebook.HomePage("{'url':'https://www.facebook.com/game'}");
    }

    @Test
    public void googleSignInThenOut() {
        // no sign-in yet in this process, as after a restart
        GoogleLogin.Logout();
        // Logout with no account signed in still reports success, with an empty text.
        assertEquals("", event("GoogleLogoutSuccess"));
        GoogleLogin.Login();
        IntentForResult signIn = started(9001);
        // The account is built through zaa with id 7, the id token the wrapper must pass on, an
        // email and a name. Its expiry is Long.MAX_VALUE / 1000, the largest seconds value that
        // still fits in a long once multiplied by 1000.
        GoogleSignInAccount account = GoogleSignInAccount.zaa("7", "id-token-7", "p@game.example", "P", null, null, null,
                Long.MAX_VALUE / 1000, "7", Collections.emptySet());
        // The result carries the account under googleSignInAccount, and the wrapper reports its id
        // token as GoogleLoginSuccess.
        answer(signIn, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
        assertEquals("id-token-7", event("GoogleLoginSuccess"));
        // The same request is answered again, now cancelled with status 12501, the sign-in
        // cancelled status; GoogleLoginError carries that status's message.
        answer(signIn, Activity.RESULT_CANCELED, new Intent().putExtra("googleSignInStatus", new Status(12501)));
        assertEquals("Sign in action cancelled", event("GoogleLoginError"));

        GoogleLogin.Logout();
        GoogleLogin.RevokeAccess();
        assertEquals("", event("GoogleLogoutSuccess"));
        assertEquals("", event("GoogleRevokeAccessSuccess"));
    }

    private static String share(String icon) {
        return "{'type':'general','url':'https://game.example/p','tag':'#game','quote':'Join me','icon':'" + icon + "','path':''}";
    }

    @Test
    public void twitterSendsToItsApp() throws Exception {
        File icon = new File(app.getFilesDir(), "icon.png");
        // The icon must exist; the case below shows that a missing file turns into a text-only
        // share.
        icon.createNewFile();
        Twitter.Share(share(icon.getPath()));
        IntentForResult sent = started(2005);
        assertEquals("com.twitter.android " + Intent.ACTION_SEND + " Join me", sent.intent.getPackage() + " "
                + sent.intent.getAction() + " " + sent.intent.getStringExtra(Intent.EXTRA_TEXT));
        // The icon is sent as a content URI of the app's file provider, with the files directory
        // mapped to files/, not as a path.
        assertEquals(Uri.parse("content://com.eno.game.mdagsh.fileProvider/files/icon.png"), sent.intent.getParcelableExtra(Intent.EXTRA_STREAM));
        answer(sent, Activity.RESULT_OK, null);
        assertEquals("ShareTextDone", event("TwitterEvt"));

        // A missing icon is reported as ShareFailed.NullImage, yet the share still starts as plain
        // text.
        Twitter.Share(share("/no/such.png"));
        assertEquals("ShareFailed.NullImage", event("TwitterEvt"));
        sent = started(2005);
        assertEquals("text/plain", sent.intent.getType());
        answer(sent, Activity.RESULT_CANCELED, null);
        assertEquals("ShareTextFailed", event("TwitterEvt"));

        // Without a url the wrapper starts nothing.
        Twitter.Share("{'type':'general'}");
        assertNull(shadowOf(app).getNextStartedActivityForResult());
        // without the Twitter app
        shadowOf(app.getApplication()).checkActivities(true);
        Twitter.Share(share(icon.getPath()));
        assertEquals("ShareTextFailed", event("TwitterEvt"));
    }

    @Test
    public void whatsAppSendsToItsApp() throws Exception {
        // WhatsApp has one request code per kind of share: 2001 for text, 2002 for an image and
        // 2003 for text with an image.
        WhatsApp.Text("Join me");
        IntentForResult sent = started(2001);
        assertEquals("com.whatsapp Join me", sent.intent.getPackage() + " " + sent.intent.getStringExtra(Intent.EXTRA_TEXT));
        answer(sent, Activity.RESULT_OK, null);
        assertEquals("ShareTextDone", event("WhatsAppEvt"));

        File icon = new File(app.getFilesDir(), "icon.png");
        WhatsApp.Image(icon.getPath());
        sent = started(2002);
        assertEquals(Uri.parse("content://com.eno.game.mdagsh.fileProvider/files/icon.png"), sent.intent.getParcelableExtra(Intent.EXTRA_STREAM));
        answer(sent, Activity.RESULT_CANCELED, null);
        assertEquals("ShareImageFailed", event("WhatsAppEvt"));

        WhatsApp.Share(share(icon.getPath()));
        answer(started(2003), Activity.RESULT_OK, null);
        assertEquals("ShareTextImageDone", event("WhatsAppEvt"));
        // An empty icon makes the share text-only, so it starts under 2001.
        WhatsApp.Share(share(""));
        started(2001);

        // An empty path is reported as ShareFailed.NullImage, and a share without a url starts
        // nothing.
        WhatsApp.Image("");
        assertEquals("ShareFailed.NullImage", event("WhatsAppEvt"));
        WhatsApp.Share("{'type':'general'}");
        assertNull(shadowOf(app).getNextStartedActivityForResult());
    }
}
