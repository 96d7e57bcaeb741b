package com.melromex.equitrace;

import static com.melromex.equitrace.FarmMembershipTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.webkit.WebView;
import android.widget.TextView;

import com.melromex.equitrace.logger.EquitraceLogger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

import io.intercom.android.sdk.Intercom;

/**
 * The help chat knows the signed-in user, the HFM connection request and HFM sync, links to horse
 * details, the message screen, and the upload of the logs of an earlier run.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpAndLinksTest {

    private static final String CHIP = "985121045296938";
    private FarmFixture.Account olive;

    @Before
    public void setUp() throws Exception {
        StandIns.start();
        olive = FarmFixture.createFarm(FarmFixture.uniqueFarm("Oak"), "Olive", "oak-pass");
        FarmFixture.signIn(olive, true, 1);
    }

    @Test
    public void theHelpChatIsOpenedForTheSignedInUser() {
        Intercom.client().logout();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("NoSplash", true)).setup();
        MainActivity main = controller.get();
        // Once the server's user info (with its Intercom token) arrives, the chat logs the user in by name.
        String userId = olive.name + "_" + olive.farm;
        FarmFixture.await("chat login", 10000, () -> userId.equals(Intercom.client().getUserAttributes().get("user_id")));
        assertEquals("Olive", Intercom.client().getUserAttributes().get("name"));

        main.contactSupportPressed(null);
        FarmFixture.await("chat", 5000, () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Support chat is not available in this build.", ShadowToast.getTextOfLatestToast());
        // The user leaves the app, so the scanner start its background sync posts does not run in the next test.
        controller.pause();
        awaitSignInCheckAndSyncs();
    }

    @Test
    public void anHfmConnectionIsRequestedThenSyncs() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The app woken on its settings: HfmDB set up for the farm.
        Robolectric.buildActivity(ConfigMenuActivity.class).setup();
        assertFalse(HfmDB.getInstance().getHFMRequested());

        Intent formIntent = new Intent(app, HFMConnectionRequestWebFormActivity.class)
                .putExtra(HFMConnectionRequestWebFormActivity.FARM_NAME, "Equitrace");
        HFMConnectionRequestWebFormActivity form = Robolectric.buildActivity(HFMConnectionRequestWebFormActivity.class,
                formIntent).setup().get();
        WebView web = form.findViewById(R.id.webViewId);
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("?equitraceaccount=" + olive.farm));
        // A page of the form that is not the confirmation changes nothing.
        shadowOf(web).getWebViewClient().onLoadResource(web, "https://forms.example/page2");
        assertFalse(form.isFinishing());
        // The form's confirmation page.
        shadowOf(web).getWebViewClient().onLoadResource(web, "https://forms.example/confirm?SUBMISSION_SUCCESS=1");
        assertTrue(form.isFinishing());
        assertEquals(HFMConnectionRequestWebFormActivity.SUBMITTED, shadowOf(form).getResultCode());
        assertTrue(HfmDB.getInstance().getHFMRequested());

        // Until HFM connects the farm, nothing is recorded for it.
        HfmEntry scan = new HfmEntry(CHIP, "Bluebell", "Scan", System.currentTimeMillis() / 1000);
        HfmDB.getInstance().addToLocalDB(scan, 0, olive.farm);
        assertEquals(0, HfmDB.getInstance().numberUnSyncedRecords());

        // HFM connects the farm; the next HFM sync brings the settings.
        FarmFixture.get("stubs/hfm?farm=" + olive.farm + "&enabled=1&pregnancyDaysEnabled=1");
        HfmDB.getInstance().syncData();
        FarmFixture.await("HFM connected", 10000, () -> HfmDB.getInstance().isEnabled());
        assertFalse(HfmDB.getInstance().getHFMRequested());

        // From then on the farm's HFM entries are sent.
        HfmDB.getInstance().addToLocalDB(scan, 0, olive.farm);
        assertEquals(1, HfmDB.getInstance().numberUnSyncedRecords());
        HfmDB.getInstance().syncData();
        FarmFixture.await("HFM synced", 10000, () -> HfmDB.getInstance().numberUnSyncedRecords() == 0);
        ResetDBsActivity reset = Robolectric.buildActivity(ResetDBsActivity.class).setup().get();
        assertEquals(android.view.View.VISIBLE, reset.findViewById(R.id.sync_hfm_button).getVisibility());
        assertEquals(app.getString(R.string.hfm_all_synced), ((TextView) reset.findViewById(R.id.sync_hfm_button)).getText());
    }

    @Test
    public void aLinkInAPageOpensTheHorsesDetails() {
        String html = "<html><body><a href=\"" + WebViewActivity.EQUITRACE_MICROCHIP_COM + CHIP + "\">Bluebell</a></body></html>";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).putExtra("html", html);
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        WebView web = page.findViewById(R.id.webViewId);
        assertEquals(html, shadowOf(web).getLastLoadDataWithBaseURL().data);

        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, WebViewActivity.EQUITRACE_MICROCHIP_COM + CHIP));
        assertEquals(CHIP, next(page, HorseDetailsActivity.class).getStringExtra("microchip"));
    }

    @Test
    public void theMessageScreenShowsItsMessageAndHoldsBackUnlessAllowed() {
        Context app = RuntimeEnvironment.getApplication();
        Activity held = Robolectric.buildActivity(MessageView.class,
                new Intent(app, MessageView.class).putExtra("message", "Scanner not found")).setup().get();
        assertEquals("Scanner not found", ((TextView) held.findViewById(R.id.Message)).getText().toString());
        held.onBackPressed();
        assertFalse(held.isFinishing());

        Activity free = Robolectric.buildActivity(MessageView.class, new Intent(app, MessageView.class)
                .putExtra("message", "Done").putExtra("backButton", true)).setup().get();
        free.onBackPressed();
        assertTrue(free.isFinishing());
    }

    @Test
    public void logsLeftFromAnEarlierRunAreUploadedAtStart() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // An earlier run left its log (and the one-time wipe of old logs is done).
        EquitraceLogger.setLoggerDeleteOnceCheck(app);
        File logs = new File(app.getFilesDir(), "logs");
        logs.mkdirs();
        File old = new File(logs, "logcat_1700000000.log");
        Files.write(old.toPath(), "App Version: 5.5.44\nE/HorseDB: sync failed\n".getBytes(StandardCharsets.UTF_8));

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("NoSplash", true)).setup();
        FarmFixture.await("log uploaded", 15000, () -> !old.exists());
        controller.pause();
        awaitSignInCheckAndSyncs();

        Path uploads = Paths.get(System.getProperty("stubs.store", "target/stubs-data"), "logs");
        try (Stream<Path> files = Files.list(uploads)) {
            Path uploaded = files.filter(p -> p.getFileName().toString().startsWith(olive.farm + "-Olive-0-"))
                    .findFirst().orElseThrow(() -> new AssertionError("no upload for " + olive.farm));
            assertTrue(new String(Files.readAllBytes(uploaded), StandardCharsets.UTF_8).contains("E/HorseDB: sync failed"));
        }
    }

    /**
     * Waits for the sign-in check MainActivity sent and the syncs its answer queues on the AsyncTasks' one serial
     * executor: they save this user, and the next test's new application hands its preferences to that old
     * UserDetails, so a late save would put this farm in place of the next test's.
     */
    private static void awaitSignInCheckAndSyncs() {
        FarmFixture.await("sign-in checked", 15000, () -> HorseDB.getInstance().getMaxHorses() > 0);
        // The check's answer queues the syncs, and some syncs queue more.
        for (int round = 0; round < 3; round++) {
            AtomicBoolean reached = new AtomicBoolean();
            AsyncTask.SERIAL_EXECUTOR.execute(() -> reached.set(true));
            FarmFixture.await("syncs done", 30000, reached::get);
        }
    }
}
