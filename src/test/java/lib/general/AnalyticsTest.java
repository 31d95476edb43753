/*
 * Tests the upload and analytics modules end to end, working through the events and logs that
 * AppTest collects. An OSS upload runs against a local OssServer, once with a matching key id and
 * once with a different one. A Firebase report is checked through the measurement service's log.
 * The trace registrar is checked by what each component factory sees of the open trace sections,
 * and await covers the SDKs that answer on their own threads.
 */
package lib.general;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.measurement.AppMeasurementService;
import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.components.ComponentRuntime;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import l7.TraceComponentRegistrar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTrace;

import oss.OssServer;

public class AnalyticsTest extends AppTest {
    @Test
    public void ossUploadStoresTheFileOrReportsTheRefusal() throws Exception {
        // The server accepts uploads to this bucket signed with this key id; the second upload
        // below uses another id, so the test expects it to be refused and nothing to be stored.
        OssServer server = new OssServer("game-bucket", "key-id");
        byte[] picture = "picture bytes".getBytes(StandardCharsets.UTF_8);
        File file = new File(app.getFilesDir(), "avatar.png");
        Files.write(file.toPath(), picture);
        AliOSS.Upload("game-bucket", file.getPath(), "avatars/7.png", server.endpoint(), "key-id", "secret", "token");
        // The upload finishes on the SDK's own threads, so the test polls the emitted events
        // rather than asserting at once.
        await(() -> event("OssUploadSuccess") != null);
        assertEquals("avatars/7.png", event("OssUploadSuccess"));
        // "picture bytes" is 13 bytes long, so the last progress event reports all 13 of 13 as
        // sent.
        assertEquals("{\"current\":13,\"total\":13}", event("OssUploadProgress"));
        assertArrayEquals(picture, server.object("avatars/7.png"));

        AliOSS.Upload("game-bucket", file.getPath(), "avatars/8.png", server.endpoint(), "other-id", "secret", "token");
        await(() -> event("OssUploadFailure") != null);
        assertEquals("avatars/8.png", event("OssUploadFailure"));
        assertNull(server.object("avatars/8.png"));
        server.stop();
    }

    @Test
    public void firebaseReportLogsTheAnalyticsEvent() throws Exception {
        // Makes the tag's verbose logs loggable, because the report is only seen through what the
        // measurement code logs.
        ShadowLog.setLoggable("FA", Log.VERBOSE);
        // Android binds the app's measurement service; Robolectric is handed it
        Intent start = new Intent("com.google.android.gms.measurement.START").setClassName(app, AppMeasurementService.class.getName());
        shadowOf(app.getApplication()).setComponentNameAndServiceForBindService(start.getComponent(),
                Robolectric.buildService(AppMeasurementService.class, start).create().get().onBind(start));
        // Names and values are comma-separated lists paired by position, so "level,character" with
        // "7,knight" yields level=7 and character=knight; only the last report is checked.
        Firebase.Report("share", "method,target", "link");
        Firebase.Report("level_up", "level,character", "7,knight");
        await(() -> logged("FA", "Logging event: origin=app,name=level_up,params=Bundle[{"));
        assertTrue(logged("FA", "level=7, character=knight}]"));
    }

    @Test
    public void traceRegistrarTracesNamedFactoriesOnly() {
        // The named factory returns the trace sections open while it runs, which shows whether the
        // registrar wrapped it in a section named after the component.
        Component<StringBuilder> named = Component.builder(StringBuilder.class).name("game-store")
                .factory(container -> new StringBuilder(String.join(",", ShadowTrace.getCurrentSections()))).build();
        Component<Integer> unnamed = Component.builder(Integer.class).factory(container -> ShadowTrace.getCurrentSections().size()).build();
        ComponentRegistrar registrar = () -> Arrays.asList(named, unnamed);
        // A component without a name comes back as the very same object, at its place in the list.
        assertSame(unnamed, new TraceComponentRegistrar().processRegistrar(registrar).get(1));

        ComponentRuntime runtime = ComponentRuntime.builder(Runnable::run).addComponentRegistrar(registrar)
                .setProcessor(new TraceComponentRegistrar()).build();
        assertEquals("game-store", runtime.get(StringBuilder.class).toString());
        // The unnamed factory saw no open section, and after both gets every section has been
        // closed again.
        assertEquals(Integer.valueOf(0), runtime.get(Integer.class));
        assertTrue(ShadowTrace.getCurrentSections().isEmpty());
    }
}
