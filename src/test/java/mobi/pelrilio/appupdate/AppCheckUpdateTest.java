/*
 * Robolectric tests drive AppCheckUpdate against a local HTTP server that answers each request
 * path from the in-memory files map. Each test stores an XML answer with answer(), calls
 * launchUpdate, and then clicks through the dialogs that appear. Results arrive asynchronously, so
 * idleUntil alternately runs the main looper and sleeps until a counter, a toast or a dialog title
 * shows up. The callback raises the finished and failures counters that most tests wait on. The
 * gate latch lets a test hold a download part-way through.
 */
package mobi.pelrilio.appupdate;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppCheckUpdateTest {
    /**
     * Keyed by request path such as "/demo.xml"; the server answers 404 for any path not in this
     * map.
     */
    private final Map<String, byte[]> files = new HashMap<String, byte[]>();
    /**
     * Starts with count 0, so the server sends every body in one go; a test swaps in a latch of 1
     * to hold the body after its first 1024 bytes.
     */
    private CountDownLatch gate = new CountDownLatch(0);
    private HttpServer server;
    private String base;
    /**
     * Its public text fields are overwritten in setUp, so dialog and toast texts can be asserted
     * by field name.
     */
    private final AppCheckUpdate.ParameterBuilder builder = new AppCheckUpdate.ParameterBuilder();
    private Activity activity;
    private AppCheckUpdate update;
    /**
     * Raised by operateFinished, and failures by downloadFailure; the tests poll these instead of
     * waiting on threads.
     */
    private int finished;
    private int failures;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath());
            if (body == null) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                // the first 1024 bytes go at once, the rest when the gate opens
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body, 0, Math.min(1024, body.length));
                out.flush();
                if (body.length > 1024) {
                    try {
                        gate.await();
                    } catch (InterruptedException ex) {
                        // The handler may only throw IOException, so the interrupt is wrapped.
                        throw new IOException(ex);
                    }
                    out.write(body, 1024, body.length - 1024);
                }
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        // every text is its own name
        for (Field field : AppCheckUpdate.ParameterBuilder.class.getFields()) {
            field.set(builder, field.getName());
        }
        // Answers are stored under "/demo.xml", so the check is expected to fill %s with the name
        // "demo" passed to the constructor.
        builder.ApiUrl = base + "/%s.xml";
        // Wrapping the intro lets tests see it was substituted, e.g. intro "New & better" gives
        // "Content: New & better".
        builder.Content = "Content: %s";
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        update = new AppCheckUpdate(activity, "demo", android.R.drawable.ic_dialog_info, builder, new GenericHandleCallBack() {
            public void operateFinished() {
                finished++;
            }

            public void downloadFailure() {
                failures++;
            }
        });
    }

    @After
    public void tearDown() {
        // Opens the gate before stopping, so a handler blocked in await can finish its exchange.
        gate.countDown();
        server.stop(0);
    }

    @Test
    public void offersNewerVersionWhileLoadingViewShowsDuringCheck() throws Exception {
        answer("2.0", "0", base + "/demo-2.0.apk", "New & better");
        LinearLayout loading = new LinearLayout(activity);
        loading.setVisibility(View.GONE);
        update.launchUpdate(loading, true);
        // The loading view is made visible during launchUpdate itself, before any answer arrives,
        // and is hidden again once the offer is shown.
        assertEquals(View.VISIBLE, loading.getVisibility());

        AlertDialog offer = awaitDialog("BuildTitle");
        assertEquals(View.GONE, loading.getVisibility());
        // answer() URL-encodes the intro, so this also checks that the text is decoded before
        // display.
        assertEquals("Content: New & better", shadowOf(offer).getMessage().toString());
        assertEquals("ButtonConfirm", offer.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("ButtonCancel", offer.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertTrue(shadowOf(offer).isCancelable());
    }

    @Test
    public void forcedOfferHasNoCancelAndEmptyIntroUsesContentEmpty() throws Exception {
        // AppIsNeed "1" marks the update as forced, and an intro of "-1" stands for no intro,
        // which selects the ContentEmpty text.
        answer("1.0.1", "1", base + "/demo-2.0.apk", "-1");
        update.launchUpdate(true);

        AlertDialog offer = awaitDialog("BuildTitle");
        assertEquals("Content: ContentEmpty", shadowOf(offer).getMessage().toString());
        assertEquals(View.GONE, offer.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        assertFalse(shadowOf(offer).isCancelable());
    }

    @Test
    public void sameVersionSaysThereIsNone() throws Exception {
        answer("1.0", "0", base + "/demo-2.0.apk", "intro");
        update.launchUpdate(true);

        idleUntil(() -> finished == 1);
        assertEquals("UnavaiableUpdateMsg", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void everyNoUpdateAnswerSaysThereIsNone() throws Exception {
        // Each row must end in the "no update" toast: version "-1", AppIsNeed "-1", download URL
        // "-1", an empty URL, a version with a "v" prefix, and null for a cut-off XML document.
        String[][] answers = {{"-1", "0", base + "/demo-2.0.apk"}, {"2.0", "-1", base + "/demo-2.0.apk"},
                {"2.0", "0", "-1"}, {"2.0", "0", ""}, {"v2.0", "0", base + "/demo-2.0.apk"}, null};
        for (int i = 0; i < answers.length; i++) {
            if (answers[i] != null) {
                answer(answers[i][0], answers[i][1], answers[i][2], "intro");
            } else {
                files.put("/demo.xml", "<root><item>".getBytes("UTF-8"));
            }
            update.launchUpdate(true);
            // A final copy for the lambda; comparing the toast count each round shows each launch
            // adds exactly one toast.
            int count = i + 1;
            idleUntil(() -> finished == count);
            assertEquals(count, ShadowToast.shownToastCount());
            assertEquals("UnavaiableUpdateMsg", ShadowToast.getTextOfLatestToast());
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void backgroundCheckShowsNoToastButStillOffers() throws Exception {
        answer("1.0", "0", base + "/demo-2.0.apk", "intro");
        // false runs the check without the "no update" toast, yet a newer version still gets an
        // offer.
        update.launchUpdate(false);
        idleUntil(() -> finished == 1);
        assertEquals(0, ShadowToast.shownToastCount());

        answer("2.0", "0", base + "/demo-2.0.apk", "intro");
        update.launchUpdate(false);
        awaitDialog("BuildTitle");
    }

    @Test
    public void declineFinishes() throws Exception {
        offer().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idleUntil(() -> finished == 1);
        assertEquals(0, failures);
    }

    @Test
    public void downloadReplacesOldCopyWithProgressThenOffersInstall() throws Exception {
        File apk = savedApk();
        apk.getParentFile().mkdirs();
        // An existing file at the target path, so the byte comparison below proves it was
        // overwritten rather than kept or appended to.
        Files.write(apk.toPath(), "old copy".getBytes("UTF-8"));
        byte[] body = download();

        // Index 0 is the offer and index 1 is the progress dialog opened by the positive click.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().get(1);
        assertEquals("ProgressDialogTitle", shadowOf(progress).getTitle().toString());
        assertEquals(100, progress.getProgress());
        assertArrayEquals(body, Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void downloadFailsWithoutCardOrFile() throws Exception {
        // External storage is not mounted yet, so the first download fails; the second is mounted
        // but "/demo-2.0.apk" is not in files, so the server answers 404.
        offer().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> failures == 1);

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Clears the old offer, so awaitDialog waits for the new one instead of returning it at
        // once.
        ShadowAlertDialog.reset();
        offer().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> failures == 2);
    }

    @Test
    public void cancelStopsDownloadAndDeletesPartialFile() throws Exception {
        File apk = savedApk();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        files.put("/demo-2.0.apk", new byte[4096]);
        gate = new CountDownLatch(1);
        offer().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // With the gate closed only the first 1024 of the 4096 bytes can reach the file.
        idleUntil(() -> apk.length() == 1024);

        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        progress.getButton(ProgressDialog.BUTTON_NEGATIVE).performClick();
        // The cancel is processed on the main looper before the rest of the body is released.
        shadowOf(Looper.getMainLooper()).idle();
        gate.countDown();
        idleUntil(() -> failures == 1);
        assertFalse(apk.exists());

        // a later download from the same AppCheckUpdate runs to the end
        ShadowAlertDialog.reset();
        // The gate is now open, so this run gets all 4096 bytes.
        offer().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitDialog("AlertBuilderInstallTitle");
        assertEquals(4096, apk.length());
    }

    @Test
    public void installStartsApkViewOrFinishesOnCancel() throws Exception {
        download();
        AlertDialog install = ShadowAlertDialog.getLatestAlertDialog();
        install.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("file://" + savedApk(), intent.getDataString());
        assertEquals("application/vnd.android.package-archive", intent.getType());

        // Cancelling the same install dialog reports operateFinished.
        install.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idleUntil(() -> finished == 1);
    }

    @Test
    public void failedCheckSaysWhy() throws Exception {
        InetAddress local = InetAddress.getByName("127.0.0.1");
        try (ServerSocket closed = new ServerSocket(0, 1, local)) {
            // The port is released when the block ends, so connecting to it is refused and the
            // check reports ErrorMsg.
            builder.ApiUrl = "http://127.0.0.1:" + closed.getLocalPort() + "/%s.xml";
        }
        update.launchUpdate(true);
        idleUntil(() -> finished == 1);
        assertEquals("ErrorMsg", ShadowToast.getTextOfLatestToast());

        // accepts the connection and never answers
        try (ServerSocket silent = new ServerSocket(0, 1, local)) {
            builder.ApiUrl = "http://127.0.0.1:" + silent.getLocalPort() + "/%s.xml";
            update.launchUpdate(true);
            idleUntil(() -> finished == 2);
        }
        assertEquals("ConnectionTimeoutMsg", ShadowToast.getTextOfLatestToast());

        // With no active network the check reports NetworkUnavailableMsg.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        update.launchUpdate(true);
        idleUntil(() -> finished == 3);
        assertEquals("NetworkUnavailableMsg", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Accepts the offer of a 3000-byte APK and waits for the install dialog.
     */
    private byte[] download() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        byte[] body = new byte[3000];
        // A non-zero last byte makes a file that misses its end differ from the body.
        body[2999] = 7;
        files.put("/demo-2.0.apk", body);
        offer().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitDialog("AlertBuilderInstallTitle");
        assertEquals("AlertBuilderInstallMsg", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        return body;
    }

    /**
     * Answers an optional update to 2.0, checks in the foreground and returns the offer.
     */
    private AlertDialog offer() throws Exception {
        answer("2.0", "0", base + "/demo-2.0.apk", "intro");
        update.launchUpdate(true);
        return awaitDialog("BuildTitle");
    }

    /**
     * The path is the external storage directory, then "mobi.pelrilio.appupdate", the app name and
     * the file name from the download URL.
     */
    private static File savedApk() {
        return new File(Environment.getExternalStorageDirectory(), "mobi.pelrilio.appupdate/demo/demo-2.0.apk");
    }

    private void answer(String appVer, String appIsNeed, String appDown, String intro) throws Exception {
        // The download URL and intro are URL-encoded inside the XML; version and AppIsNeed go in
        // as given.
        files.put("/demo.xml", String.format("<root><item><AppVer>%s</AppVer><AppIsNeed>%s</AppIsNeed>"
                        + "<AppDown>%s</AppDown><AppUpdateintro>%s</AppUpdateintro></item></root>", appVer, appIsNeed,
                URLEncoder.encode(appDown, "UTF-8"), URLEncoder.encode(intro, "UTF-8")).getBytes("UTF-8"));
    }

    private static AlertDialog awaitDialog(String title) throws InterruptedException {
        // Matching on the title avoids returning an earlier dialog that is still the latest one.
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Up to 3000 rounds of about 10 ms, roughly 30 seconds; the assert then turns a timeout
        // into a failure instead of a hang.
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }
}
