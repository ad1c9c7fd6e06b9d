/*
 * Each test builds a FitHost under its own token, so the backend account it inspects is the one
 * the module talks to. It then calls module methods as JavaScript would and checks both the
 * callback's map and what reached the account. init must come before any call that needs the
 * token, and grantFitAccess before any read of Fit data. Recorded activity sits at fixed offsets
 * before a single now, so each range falls after or before the account's last sync time as the
 * test needs.
 */
package com.lanrilix.android.googlefit;

import static com.lanrilix.android.googlefit.FitHost.await;
import static com.lanrilix.android.googlefit.FitHost.call;
import static com.lanrilix.android.googlefit.FitHost.utc;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.facebook.react.bridge.WritableNativeMap;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataType;
import com.lanrilix.android.googlefit.helpers.GoogleFitHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.List;

/** Each job of RNGoogleFit, called as JavaScript calls it on the module MainApplication hands over. */
@RunWith(RobolectricTestRunner.class)
public class GoogleFitModuleTest {
    /**
     * Captured once per test instance, so every recorded interval and sync time in a test shares
     * one reference point.
     */
    private final long now = System.currentTimeMillis();

    private List<WorkInfo> worker(FitHost host) throws Exception {
        // Blocks on WorkManager's future. The tag must match the one the module enqueues its
        // worker under.
        return WorkManager.getInstance(host.app).getWorkInfosByTag("GoogleFitWorkerManager").get();
    }

    private boolean fitAccess(FitHost host) {
        GoogleFitHelper helper = GoogleFitHelper.getInstance();
        // True once connect or grantFitAccess has run with the helper's fitness options, and false
        // after disconnect, revoke or clearModule.
        return GoogleSignIn.hasPermissions(GoogleSignIn.getAccountForExtension(host.app, helper.fitnessOptions), helper.fitnessOptions);
    }

    @Test
    public void initModuleReadsTheTokenFromTheKeychain() throws Exception {
        FitHost host = new FitHost("init");
        // Before init the keychain holds no token, so initModule answers with an error instead of
        // success.
        assertEquals("{error=Could not read your sign-in from the keychain.}", call(host.module::initModule).toString());
        host.init();
        assertEquals("init", GoogleFitHelper.getInstance().accessToken);
    }

    @Test
    public void updateAccessTokenSendsTheNewTokenFromThenOn() throws Exception {
        FitHost host = new FitHost("old-token");
        host.init();
        // Only the new token's account is enabled, so an enabled answer proves the status request
        // carried the updated token.
        FitHost.backend.addAccount("new-token").connectionStatus = "enabled";
        WritableNativeMap map = new WritableNativeMap();
        map.putString("password", "new-token");
        host.module.updateAccessToken(map);
        assertEquals("{google_fit={connection_status=enabled, error=null}}",
                call(cb -> host.module.getConnectionStatus("Settings", cb)).toString());
    }

    @Test
    public void getConnectionStatusAnswersTheBackendStatus() throws Exception {
        FitHost host = new FitHost("status");
        host.init();
        host.grantFitAccess();
        host.account.connectionStatus = "enabled";
        assertEquals("{google_fit={connection_status=enabled, error=null}}",
                call(cb -> host.module.getConnectionStatus("Settings", cb)).toString());
        // An enabled status from the backend also turns the sync preference on.
        assertTrue(Pref.isSyncGoogleFitData(host.app));
    }

    @Test
    public void connectAsksPermissionsSignsInPostsEnabledAndSyncs() throws Exception {
        FitHost host = new FitHost("connect");
        host.init();
        // The last sync was two hours ago. The 1200-step walk from 60 to 50 minutes ago falls
        // after it, so the sync that follows connecting posts it.
        host.account.lastSyncedTime = utc(now - 7_200_000);
        Fitness.record(host.app, "walking", DataType.TYPE_STEP_COUNT_DELTA, now - 3_600_000, now - 3_000_000, 1200);
        assertEquals("{google_fit={connection_status=enabled, error=null}}",
                call(host.module::connectToGoogleFit).toString());
        assertEquals("enabled", host.account.connectionStatus);
        assertTrue(fitAccess(host));
        // The sync runs after the callback has answered, so the test waits for the post.
        await(() -> !host.account.distance.isEmpty());
        assertTrue(host.account.distance.get(0).toString().contains("{\"name\":\"steps\",\"value\":\"1200\"}"));
    }

    @Test
    public void disconnectAndRevokePostDisabledAndStopTheSync() throws Exception {
        FitHost host = new FitHost("disconnect");
        host.init();
        // The same host runs twice, disconnecting first and revoking second. Each round grants
        // access and enables auto sync again, so both paths are shown to cancel the worker.
        for (boolean revoke : new boolean[] {false, true}) {
            host.grantFitAccess();
            host.account.connectionStatus = "enabled";
            call(host.module::enableAutoSyncData);
            Object answer = revoke ? call(host.module::revokeAccessGoogleFit) : call(host.module::disconnectGoogleFit);
            assertEquals("{google_fit={connection_status=disabled, error=null}}", answer.toString());
            assertEquals("disabled", host.account.connectionStatus);
            // the module turns the sync off after answering
            await(() -> !Pref.isSyncGoogleFitData(host.app));
            assertEquals(WorkInfo.State.CANCELLED, worker(host).get(0).getState());
            assertFalse(fitAccess(host));
        }
    }

    @Test
    public void syncPostsWhatFitRecordedSinceTheLastSync() throws Exception {
        FitHost host = new FitHost("sync");
        host.init();
        host.grantFitAccess();
        // The last sync was three hours ago. The walk ends 115 minutes ago and the run 50 minutes
        // ago, so both are posted in that order.
        host.account.lastSyncedTime = utc(now - 10_800_000);
        Fitness.record(host.app, "walking", DataType.TYPE_STEP_COUNT_DELTA, now - 7_200_000, now - 6_900_000, 400);
        Fitness.record(host.app, "running", DataType.TYPE_DISTANCE_DELTA, now - 3_600_000, now - 3_000_000, 1500.5f);
        assertEquals("{google_fit={success=true}}", call(host.module::syncGoogleFitDataToServer).toString());
        assertEquals(2, host.account.distance.size());
        assertEquals("walking", host.account.distance.get(0).get("activity").getAsString());
        assertTrue(host.account.distance.get(1).toString().contains("{\"name\":\"distance\",\"value\":\"1500.5\"}"));
        // The new last sync time is the end of the latest posted record, now minus 3,000,000 ms.
        assertEquals(utc(now - 3_000_000), host.account.lastSyncedTime);
    }

    @Test
    public void asyncSyncAndReturnTotalDataNowAnswersTheForcedDailyTotals() throws Exception {
        FitHost host = new FitHost("total-now");
        host.module.enableDailyTotal();
        host.init();
        host.grantFitAccess();
        host.account.connectionStatus = "enabled";
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        // Halfway between today's midnight and now always falls inside today, so the 900 steps
        // count toward today's total.
        long midday = (today.getTimeInMillis() + now) / 2;
        Fitness.record(host.app, "walking", DataType.TYPE_STEP_COUNT_DELTA, midday, midday + 60_000, 900);
        Object answer = call(host.module::asyncSyncAndReturnTotalDataNow);
        String json = ((WritableNativeMap) answer).getString("data");
        assertTrue(json, json.startsWith("{\"success\":true,\"data\":[{\"date\":"));
        // Only steps were recorded, so distance and calories come back as the string 0.
        assertTrue(json, json.contains("\"steps\":\"900\",\"distance\":\"0\",\"calories\":\"0\""));
        assertTrue(host.account.dailyTotals.get(0).get("isForcedSync").getAsBoolean());
    }

    @Test
    public void autoSyncSchedulesTheWorkerThatSyncs() throws Exception {
        FitHost host = new FitHost("auto-sync");
        host.init();
        host.grantFitAccess();
        host.account.lastSyncedTime = utc(now - 7_200_000);
        Fitness.record(host.app, "walking", DataType.TYPE_STEP_COUNT_DELTA, now - 3_600_000, now - 3_000_000, 700);
        assertEquals("{success=true}", call(host.module::enableAutoSyncData).toString());
        WorkInfo work = worker(host).get(0);
        assertEquals(WorkInfo.State.ENQUEUED, work.getState());
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(host.app);
        // Marking the constraints and the initial delay as met lets the enqueued worker run at
        // once on the test executor.
        driver.setAllConstraintsMet(work.getId());
        driver.setInitialDelayMet(work.getId());
        await(() -> !host.account.distance.isEmpty());
        // Turning auto sync off cancels the same tagged worker.
        assertEquals("{success=true}", call(host.module::disableAutoSyncData).toString());
        assertEquals(WorkInfo.State.CANCELLED, worker(host).get(0).getState());
    }

    @Test
    public void dailyTotalSwitchAndClearModule() throws Exception {
        FitHost host = new FitHost("clear");
        host.module.enableDailyTotal();
        // The daily-total switch is kept in Pref and reads back at once.
        assertTrue(Pref.isEnableCollectDailyTotal(host.app));
        host.module.disableDailyTotal();
        assertFalse(Pref.isEnableCollectDailyTotal(host.app));
        host.init();
        host.grantFitAccess();
        call(host.module::enableAutoSyncData);
        host.module.clearModule();
        // clearModule empties the helper's token and stops the sync.
        assertEquals("", GoogleFitHelper.getInstance().accessToken);
        assertFalse(Pref.isSyncGoogleFitData(host.app));
        // The daily-total preference reads true here, even though disableDailyTotal turned it off
        // above.
        assertTrue(Pref.isEnableCollectDailyTotal(host.app));
        assertFalse(fitAccess(host));
    }
}
