/*
 * Checks the rules that module calls depend on. Some tests call helpers directly, one against a
 * local HTTP server that always fails. Others build a FitHost and watch what reaches the backend
 * account. Together they pin down the retry count, how a sync range is split into days, the guard
 * that drops a post while one is in flight, zone-independent UTC parsing, handling of a disabled
 * status, and an empty token.
 */
package com.lanrilix.android.googlefit;

import static com.lanrilix.android.googlefit.FitHost.await;
import static com.lanrilix.android.googlefit.FitHost.call;
import static com.lanrilix.android.googlefit.FitHost.utc;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataType;
import com.lanrilix.android.googlefit.helpers.APIHelper;
import com.lanrilix.android.googlefit.helpers.GoogleFitHelper;
import com.lanrilix.android.googlefit.helpers.KeyStoreHelper;
import com.lanrilix.android.googlefit.listeners.PostDataToServerListener;
import com.lanrilix.android.googlefit.models.FitData;
import com.lanrilix.android.googlefit.models.FitDataDaily;
import com.lanrilix.android.googlefit.models.StatusResponse;
import com.lanrilix.android.googlefit.network.ServerAPI;
import com.lanrilix.android.googlefit.utils.Utils;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/** The rules the RNGoogleFit jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class GoogleFitRulesTest {

    @Test
    public void apiHelperRetriesAServerErrorThenAnswersOnce() throws Exception {
        AtomicInteger hits = new AtomicInteger();
        // Port 0 lets the system pick a free loopback port, read back below to build the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            // A 503 with length -1 sends no body, so each attempt fails as a server error.
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        server.start();
        ServerAPI api = new Retrofit.Builder().baseUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/")
                .addConverterFactory(GsonConverterFactory.create()).build().create(ServerAPI.class);
        List<Object> answers = new CopyOnWriteArrayList<>();
        // The ServerAPI is built against the local server, so only APIHelper's retry logic is
        // exercised.
        APIHelper.enqueueWithRetry(api.getStatusFromServer(), new Callback<StatusResponse>() {
            @Override
            public void onResponse(Call<StatusResponse> call, Response<StatusResponse> response) {
                answers.add(response.code());
            }

            @Override
            public void onFailure(Call<StatusResponse> call, Throwable t) {
                answers.add(t);
            }
        });
        await(() -> !answers.isEmpty());
        server.stop(0);
        // After the last retry the 503 arrives once, as a response rather than a failure.
        assertEquals(Collections.singletonList(503), answers);
        // One first attempt plus one per retry. If MAX_RETRIES were 3, the server would count 4
        // hits.
        assertEquals(1 + Constants.MAX_RETRIES, hits.get());
    }

    @Test
    public void syncSplitsTheRangeSinceTheLastSyncIntoDays() throws Exception {
        FitHost host = new FitHost("split");
        host.init();
        host.grantFitAccess();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, -2);
        day.set(Calendar.HOUR_OF_DAY, 10);
        day.set(Calendar.MINUTE, 0);
        // Two days ago at 10:00 local time, with seconds left as they were.
        long twoDaysAgoAt10 = day.getTimeInMillis();
        Fitness.record(host.app, "walking", DataType.TYPE_STEP_COUNT_DELTA, twoDaysAgoAt10, twoDaysAgoAt10 + 600_000, 100);
        Fitness.record(host.app, "walking", DataType.TYPE_STEP_COUNT_DELTA, twoDaysAgoAt10 + 7_200_000, twoDaysAgoAt10 + 7_800_000, 300);
        // The records are 100 steps at 10:00, 300 steps at 12:00, and 500 steps 26 hours later at
        // 12:00 the next day.
        Fitness.record(host.app, "walking", DataType.TYPE_STEP_COUNT_DELTA, twoDaysAgoAt10 + 93_600_000, twoDaysAgoAt10 + 94_200_000, 500);

        // intraday: from the last sync on, one read per day; the first day starts at the sync time
        host.account.lastSyncedTime = utc(twoDaysAgoAt10 + 3_600_000);
        // The last sync time is 11:00, so the 100-step record is skipped and the first post starts
        // at 12:00.
        call(host.module::syncGoogleFitDataToServer);
        assertEquals(twoDaysAgoAt10 + 7_200_000, host.account.distance.get(0).get("startTime").getAsLong());
        assertEquals(twoDaysAgoAt10 + 93_600_000, host.account.distance.get(1).get("startTime").getAsLong());

        // daily totals: whole days, newest first, days without data left out
        host.module.enableDailyTotal();
        host.account.lastSyncedDailyTotalTime = utc(twoDaysAgoAt10 + 3_600_000);
        // Daily totals run over whole days, so the day with the 11:00 sync time counts all of it:
        // 100 + 300 = 400, listed after the newer day's 500.
        assertEquals("{google_fit_daily_total={success=true}}", call(host.module::syncGoogleFitDataToServer).toString());
        assertEquals(2, host.account.dailyTotals.size());
        assertEquals("500", host.account.dailyTotals.get(0).get("steps").getAsString());
        assertEquals("400", host.account.dailyTotals.get(1).get("steps").getAsString());
    }

    @Test
    public void aPostWhileAnotherIsInFlightIsDropped() throws Exception {
        FitHost host = new FitHost("syncing");
        host.init();
        GoogleFitHelper helper = GoogleFitHelper.getInstance();
        AtomicReference<String> first = new AtomicReference<>();
        AtomicReference<String> second = new AtomicReference<>();
        // While the flag is set, the first post is dropped without calling its listener, so first
        // stays null.
        GoogleFitHelper.isSyncing = true;
        helper.postDailyTotalToServer(host.app, days("1"), posted(first), false);
        GoogleFitHelper.isSyncing = false;
        helper.postDailyTotalToServer(host.app, days("2"), posted(second), false);
        await(() -> second.get() != null);
        // The flag is cleared again once the second post has finished.
        assertFalse(GoogleFitHelper.isSyncing);
        assertNull(first.get());
        assertEquals(1, host.account.dailyTotals.size());
        assertEquals("2", host.account.dailyTotals.get(0).get("steps").getAsString());
    }

    private static List<FitDataDaily> days(String steps) {
        FitDataDaily day = new FitDataDaily();
        // One day dated today, carrying only a step count.
        day.date = Utils.getFormattedTimeDate(System.currentTimeMillis());
        day.steps = steps;
        return Collections.singletonList(day);
    }

    private static PostDataToServerListener posted(AtomicReference<String> answer) {
        return new PostDataToServerListener() {
            @Override
            public void onSuccessPostDataToServer(List<FitData> data) {
                answer.set("data");
            }

            @Override
            public void onSuccessPostDailyTotalToServer(List<FitDataDaily> dailyData) {
                answer.set("daily");
            }

            @Override
            public void onFailedPostDataToServer(String error) {
                answer.set(error);
            }
        };
    }

    @Test
    public void aUtcTimestampReadsTheSameInAnyZone() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
        try {
            // Formatted as UTC and parsed back under a GMT+02:00 default. Reading it in the local
            // zone would shift it by 7,200,000 ms.
            assertEquals(1_700_000_000_000L, Utils.getMillisecondUtc(utc(1_700_000_000_000L)));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void withoutAKeyStoreTextIsKeptAsItIs() {
        KeyStoreHelper helper = KeyStoreHelper.getInstance(RuntimeEnvironment.getApplication());
        // Here the helper hands the text back unchanged instead of encrypting it.
        assertEquals("token", helper.encryptString("token"));
    }

    @Test
    public void aDisabledStatusFromTheBackendStopsTheWorker() throws Exception {
        FitHost host = new FitHost("disabled");
        host.init();
        host.grantFitAccess();
        call(host.module::enableAutoSyncData);
        // This account's status was never set, and the backend answers disabled. The screen name
        // is empty.
        assertEquals("{google_fit={connection_status=disabled, error=null}}",
                call(cb -> host.module.getConnectionStatus("", cb)).toString());
        // The cancel happens after the callback has answered, so the state is polled.
        await(() -> {
            try {
                return WorkManager.getInstance(host.app).getWorkInfosByTag("GoogleFitWorkerManager").get().get(0)
                        .getState() == WorkInfo.State.CANCELLED;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void anEmptyTokenIsRefusedAndTheSyncSaysWhy() throws Exception {
        FitHost host = new FitHost("");
        host.init();
        host.grantFitAccess();
        // The backend refuses the empty token, and the sync answer carries both the error and
        // success=false.
        assertEquals("{error=Unauthorized, google_fit={success=false}}",
                call(host.module::syncGoogleFitDataToServer).toString());
    }
}
