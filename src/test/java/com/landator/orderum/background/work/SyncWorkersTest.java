/*
 * Runs the app's WorkManager jobs through the test driver against a local stub sync server. It
 * covers the reference import at startup and nightly, visit finalization followed by upload,
 * upload retry while the server is down, and nightly cleanup of old sent documents. Each test gets
 * a fresh database and WorkManager from TestSupport.setUp and a new stub, which tearDown stops.
 * From the assertions, archive 2 marks a document waiting to be sent and archive 1 a sent one.
 */
package com.landator.orderum.background.work;

import static com.landator.orderum.ui.sync.SyncActivityTest.archive;
import static com.landator.orderum.ui.sync.SyncActivityTest.count;
import static com.landator.orderum.ui.sync.SyncActivityTest.docNumber;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import androidx.preference.PreferenceManager;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.landator.orderum.TestSupport;
import com.landator.orderum.stub.SyncStubServer;
import com.landator.orderum.ui.MainActivity;
import com.landator.orderum.ui.sync.SyncActivityTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SyncWorkersTest {

    private Context context;
    private SyncStubServer stub;
    private TestDriver driver;

    @Before
    public void setUp() throws Exception {
        context = TestSupport.setUp();
        driver = WorkManagerTestInitHelper.getTestDriver(context);
        // The stub is started only after the test WorkManager exists, using the same starter as
        // SyncActivityTest.
        stub = SyncActivityTest.startStub(context, "secret");
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    private WorkInfo work(String uniqueName) throws Exception {
        List<WorkInfo> infos = WorkManager.getInstance(context).getWorkInfosForUniqueWork(uniqueName).get();
        // The last entry for the unique name is taken as the current job.
        return infos.get(infos.size() - 1);
    }

    /** Выполняет задачу: сеть есть, задержка прошла. */
    private WorkInfo run(String uniqueName, boolean periodic) throws Exception {
        WorkInfo info = work(uniqueName);
        // Marks constraints and initial delay as met so the job runs at once on the synchronous
        // executor; a periodic job also needs its period delay marked met.
        driver.setAllConstraintsMet(info.getId());
        driver.setInitialDelayMet(info.getId());
        if (periodic) {
            driver.setPeriodDelayMet(info.getId());
        }
        // The state is read again after the run, because the info fetched before it is a snapshot
        // that still shows ENQUEUED.
        return WorkManager.getInstance(context).getWorkInfoById(info.getId()).get();
    }

    @Test
    public void startupAndNightlyImportsLoadReferences() throws Exception {
        // The import jobs looked up below must exist once the main screen has been set up; nothing
        // else in this test enqueues them.
        Robolectric.buildActivity(MainActivity.class).setup();
        // Задачи JobScheduler не переживают перезагрузку: их заново планирует приёмник загрузки.
        assertEquals(1, context.getPackageManager().queryBroadcastReceivers(new Intent(Intent.ACTION_BOOT_COMPLETED), 0).size());

        // Expected from the stub's data: five clients, and revision 3 saved to default preferences
        // after a successful import.
        assertEquals(WorkInfo.State.SUCCEEDED, run("sync_startup_reference_import", false).getState());
        assertEquals(5, count(context, "client"));
        assertEquals(3, PreferenceManager.getDefaultSharedPreferences(context).getInt("revision", 0));

        // Removing a client and rolling the revision back to 1 shows that the nightly job sends
        // the stored revision as a query parameter and stores the server's revision again.
        TestSupport.db(context).execSQL("DELETE FROM client WHERE _id=1");
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("revision", 1).apply();
        // A periodic job goes back to ENQUEUED after a successful run instead of SUCCEEDED, so
        // this state means it ran and was rescheduled.
        assertEquals(WorkInfo.State.ENQUEUED, run("sync_periodic_reference_import", true).getState());
        assertTrue(stub.getRequests().contains("GET /api/clients?revision=1"));
        assertEquals(3, PreferenceManager.getDefaultSharedPreferences(context).getInt("revision", 0));
    }

    @Test
    public void finalizeVisitWorkerClosesVisitAndUploadFollows() throws Exception {
        // Index 0 holds the visit id and index 1 the id of its order.
        long[] docs = SyncActivityTest.makeVisitWithOrder(context, 1);
        SyncWorkScheduler.scheduleVisitFinalization(context, docs[0]);

        assertEquals(WorkInfo.State.SUCCEEDED, run("finalize_visit_" + docs[0], false).getState());
        // After finalization, both the visit and its order are at archive 2, waiting to be sent.
        assertEquals(2, archive(context, "doc_visit", docs[0]));
        assertEquals(2, archive(context, "doc_order", docs[1]));

        // The upload job is never enqueued directly in this test, so finalization must enqueue it.
        assertEquals(WorkInfo.State.SUCCEEDED, run("sync_upload_documents", false).getState());
        // The server keys documents by number, which is read back from the database.
        assertTrue(stub.getVisits().containsKey(docNumber(context, "doc_visit", docs[0])));
        assertTrue(stub.getOrders().containsKey(docNumber(context, "doc_order", docs[1])));
        assertEquals(1, archive(context, "doc_visit", docs[0]));
        assertEquals(1, archive(context, "doc_order", docs[1]));
    }

    @Test
    public void uploadIsRetriedWhileServerIsUnreachable() throws Exception {
        long[] docs = SyncActivityTest.makeReadyVisitWithOrder(context, 1);
        // Stopping the stub before enqueueing leaves no server listening, so every request fails.
        stub.stop();
        SyncWorkScheduler.enqueueUpload(context);

        WorkInfo info = run("sync_upload_documents", false);

        // A retry result puts the job back to ENQUEUED with one attempt counted, and the visit
        // stays at archive 2, still unsent.
        assertEquals(WorkInfo.State.ENQUEUED, info.getState());
        assertEquals(1, info.getRunAttemptCount());
        assertEquals(2, archive(context, "doc_visit", docs[0]));
    }

    @Test
    public void nightlyCleanupDropsOldSentDocumentsButKeepsLastOrderPerClient() throws Exception {
        // With arch_depth set to 20 below, documents 40 and 45 days old are beyond the depth and a
        // 5-day-old one is within it.
        String old = day(-40);
        String older = day(-45);
        long oldVisit = TestSupport.insert(context, "doc_visit", "doc_number", "V1", "doc_date", old, "client_id", 1, "archive", 1);
        TestSupport.insert(context, "doc_visit_prod", "doc_id", oldVisit, "product_id", 1, "qty", "1");
        long recentVisit = TestSupport.insert(context, "doc_visit", "doc_number", "V2", "doc_date", day(-5), "client_id", 1, "archive", 1);
        long lastOrder = TestSupport.insert(context, "doc_order", "doc_number", "O1", "doc_date", old, "client_id", 1, "archive", 1);
        // Client 1 has two old sent orders: the 40-day one is its latest and must survive, and the
        // 45-day one is removed together with its item row.
        long olderOrder = TestSupport.insert(context, "doc_order", "doc_number", "O2", "doc_date", older, "client_id", 1, "archive", 1);
        TestSupport.insert(context, "doc_order_items", "doc_id", olderOrder, "product_id", 1, "qty", "1");
        // This row with archive 4 is removed, as the assertion below shows, while the archive 2
        // row for the same client stays even though it is just as old.
        TestSupport.insert(context, "doc_order", "doc_number", "O3", "doc_date", older, "client_id", 2, "archive", 4);
        long unsent = TestSupport.insert(context, "doc_order", "doc_number", "O4", "doc_date", older, "client_id", 2, "archive", 2);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("arch_depth", 20).apply();
        SyncWorkScheduler.schedulePeriodicDocumentCleanup(context);

        assertEquals(WorkInfo.State.ENQUEUED, run("document_periodic_cleanup", true).getState());

        // group_concat over a single remaining row gives just that id, so this asserts that the
        // old visit is gone and the recent one remains.
        assertEquals(String.valueOf(recentVisit), SyncActivityTest.queryString(context, "SELECT group_concat(_id) FROM doc_visit"));
        assertEquals(lastOrder + "," + unsent, SyncActivityTest.queryString(context, "SELECT group_concat(_id) FROM doc_order ORDER BY _id"));
        // Child rows of the deleted documents are removed too, so both item tables end up empty.
        assertEquals(0, count(context, "doc_visit_prod") + count(context, "doc_order_items"));
    }

    /**
     * Builds dates relative to the real current day in the format the app writes, so the test does
     * not depend on a fixed clock.
     */
    private static String day(int offset) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, offset);
        return com.landator.orderum.utils.system.DateUtils.dateToStrSql(calendar.getTime());
    }
}
