/*
 * Drives the promotion flow under Robolectric. Each test writes a JSON record to a temporary file
 * that PromoteServer serves on port 8357, and starts DayTrackerService through AppLauncher.init so
 * that PromoteManager fetches the record. It then runs the service's delayed check with a faked
 * task list and inspects the PromptActivity intent that the check starts. State passes between
 * steps through the PromoteManager singleton's record and the day stamps in the default
 * SharedPreferences. Order matters: launch must come before check, and check() asserts that the
 * record is gone afterwards.
 */
package valdatia.euyp.popup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Collections;

import stubs.PromoteServer;
import valdatia.euyp.b.PromoteInfo;
import valdatia.euyp.b.PromoteManager;

/**
 * The flow from AppLauncher.init on: the fetch from the stand-in server, the service's decision
 * and the prompt it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class PromotionTest {

    private static final long HOUR = 60 * 60 * 1000;
    private static final String GAME = "com.example.game";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Application app;
    private Path file;
    private HttpServer server;
    private ServiceController<DayTrackerService> service;

    @Before
    public void startServer() throws Exception {
        // The singleton keeps its record between tests, so it is cleared here; otherwise
        // awaitRecord(true) could return a record left over from a previous test.
        PromoteManager.getInstance().clearRecord();
        app = RuntimeEnvironment.getApplication();
        file = folder.newFile().toPath();
        server = PromoteServer.serve(8357, file);
    }

    @After
    public void stopServer() {
        // This frees the fixed port, so that the next test can bind the server to the same port
        // again.
        server.stop(0);
    }

    /**
     * Values are joined into the JSON without escaping, so webUrl must not contain quotes.
     */
    private static String record(int downloadDayCount, int popupWindowDisplayCount, String webUrl) {
        return "{\"gamePackageName\":\"" + GAME + "\",\"downloadDayCount\":" + downloadDayCount
                + ",\"popupWindowDisplayCount\":" + popupWindowDisplayCount
                + ",\"popUpCopywriter\":\"Try it\",\"webUrl\":\"" + webUrl + "\"}";
    }

    /** Starts as a game does (or starts the fetch again), then waits for the record. */
    private PromoteInfo launch(String json) throws Exception {
        // The server reads the file on each request, so the file is written before the fetch
        // starts.
        Files.writeString(file, json);
        if (service != null) {
            // When a service already exists, a new start id makes it fetch again; the tests rely
            // on each startCommand starting a new fetch.
            service.startCommand(0, 2);
            return awaitRecord(true);
        }
        AppLauncher.init(Robolectric.buildActivity(Activity.class).setup().get());
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(DayTrackerService.class.getName(), intent.getComponent().getClassName());
        // Robolectric only records the startService call, so the service is built from the
        // recorded intent and then created and started by hand.
        service = Robolectric.buildService(DayTrackerService.class, intent).create().startCommand(0, 1);
        return awaitRecord(true);
    }

    private static PromoteInfo awaitRecord(boolean present) throws InterruptedException {
        // Polls every 10 ms for at most 1000 rounds, about 10 seconds in all. On timeout it
        // returns whatever is present, and the caller's assertion reports the failure.
        for (int i = 0; i < 1000 && (PromoteManager.getInstance().getRecord() != null) != present; i++) {
            Thread.sleep(10);
        }
        return PromoteManager.getInstance().getRecord();
    }

    /** Runs the 5-second check with the game in front; gives what it started. */
    private Intent check() {
        Intent started = check("valdatia.euyp.popup.Game");
        assertNull(PromoteManager.getInstance().getRecord());
        return started;
    }

    private Intent check(String topClass) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app.getPackageName(), topClass);
        // The service looks at the top task, so this makes an activity of the app's own package,
        // of the given class, appear to be in front.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        // Advancing the main looper's clock by 5 seconds runs the check that the service posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        return shadowOf(app).getNextStartedActivity();
    }

    private void setDay(String key, long ago) {
        // Stores a timestamp that lies the given number of milliseconds in the past, as the day
        // stamps that the service reads.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong(key, System.currentTimeMillis() - ago).apply();
    }

    @Test
    public void fetchesTheRecordThatTheServerServes() throws Exception {
        PromoteInfo info = launch(record(3, 2, "https://example.com/game"));
        assertEquals(GAME, info.getGamePackageName());
        assertEquals(3, info.getDownloadDayCount());
        assertEquals(2, info.getPopupWindowDisplayCount());
        assertEquals("Try it", info.getPopUpCopywriter());
        assertEquals("https://example.com/game", info.getWebUrl());
    }

    @Test
    public void aFailedFetchLeavesNoRecord() throws Exception {
        // A good record first, so that the service exists before the failing fetches.
        launch(record(0, 0, ""));
        Files.writeString(file, "<html>not json</html>");
        service.startCommand(0, 2);
        assertNull(awaitRecord(false));

        Files.writeString(file, record(0, 0, ""));
        service.startCommand(0, 3);
        assertNotNull(awaitRecord(true));
        // With the server stopped the connection fails, and the fetch clears the earlier record to
        // null.
        server.stop(0);
        service.startCommand(0, 4);
        assertNull(awaitRecord(false));
    }

    @Test
    public void promptsWhenTheGameIsInFrontAndTheDaysHavePassed() throws Exception {
        // A 48-hour age is 2 whole days, which meets both counts of 2.
        setDay("first_day", 48 * HOUR);
        setDay("last_day", 48 * HOUR);
        launch(record(2, 2, ""));
        Intent prompt = check();
        assertEquals(PromptActivity.class.getName(), prompt.getComponent().getClassName());
        assertEquals(GAME, ((PromoteInfo) prompt.getSerializableExtra("EXTRA_NAME_INFO_BEAN")).getGamePackageName());
    }

    @Test
    public void noPromptBeforeTheWholeDaysHavePassed() throws Exception {
        // A 47-hour age is only 1 whole day, under the count of 2. With a display count of 0, only
        // first_day gates the prompt here.
        setDay("first_day", 47 * HOUR);
        launch(record(2, 0, ""));
        assertNull(check());

        setDay("first_day", 48 * HOUR);
        // first_day now passes, but last_day is only 1 whole day old against a display count of 2,
        // so there is still no prompt.
        setDay("last_day", 47 * HOUR);
        launch(record(2, 2, ""));
        assertNull(check());
    }

    @Test
    public void noPromptWhenTheGameIsInstalledOrThePromptIsOnTop() throws Exception {
        PackageInfo game = new PackageInfo();
        game.packageName = GAME;
        // With the promoted package installed there is no prompt, even with both counts at 0.
        shadowOf(app.getPackageManager()).installPackage(game);
        launch(record(0, 0, ""));
        assertNull(check());

        launch(record(0, 0, ""));
        // With PromptActivity itself in front, the check neither prompts nor consumes the record.
        assertNull(check(PromptActivity.class.getName()));
        assertNotNull(PromoteManager.getInstance().getRecord());
    }

    @Test
    public void noCheckAfterTheServiceIsDestroyed() throws Exception {
        launch(record(0, 0, ""));
        // Destroying the service stops the pending check, so nothing starts and the record stays.
        service.destroy();
        assertNull(check("valdatia.euyp.popup.Game"));
        assertNotNull(PromoteManager.getInstance().getRecord());
    }

    /** Decides as the service does, then opens the prompt with the intent that it started. */
    private Activity prompt(String webUrl) throws Exception {
        launch(record(0, 0, webUrl));
        // The prompt is built from the intent that the check started, which carries the record as
        // EXTRA_NAME_INFO_BEAN.
        return Robolectric.buildActivity(PromptActivity.class, check()).setup().get();
    }

    private static ViewGroup dialog(Activity activity) {
        // The dialog's first child holds the texts, with the message at index 1; its second child
        // holds the buttons.
        ViewGroup view = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return (ViewGroup) view.getChildAt(0);
    }

    private static void click(Activity activity, int button) {
        ((ViewGroup) dialog(activity).getChildAt(1)).getChildAt(button).performClick();
    }

    @Test
    public void theDownloadButtonOpensTheUrlWithTheChannel() throws Exception {
        Activity activity = prompt("https://example.com/game?id=7");
        TextView message = (TextView) ((ViewGroup) dialog(activity).getChildAt(0)).getChildAt(1);
        assertEquals("Try it", message.getText().toString());
        click(activity, 1);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The URL already has a query, so the channel is joined with "&".
        assertEquals("https://example.com/game?id=7&channel=popup", intent.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theOtherButtonsCloseWithoutOpeningAnything() throws Exception {
        Activity activity = prompt("https://example.com/game");
        click(activity, 0);
        assertTrue(activity.isFinishing());

        activity = prompt("");
        // With an empty webUrl, the download button only closes the prompt.
        click(activity, 1);
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void closesAtOnceWithoutARecord() {
        // Without the record extra, the activity finishes during creation.
        assertTrue(Robolectric.buildActivity(PromptActivity.class).create().get().isFinishing());
    }
}
