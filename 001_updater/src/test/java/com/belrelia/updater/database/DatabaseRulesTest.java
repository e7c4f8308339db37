/*
 * Exercises the agent's local database through UpdateScheduleDAO and ApplicationUpdateDownloadDAO,
 * on a working folder emptied once before the class runs. The tests share that database, so each
 * uses its own application id (rows, due, retries, order) to keep its rows apart. Times are set
 * relative to now through at(), so due and future rows sit an hour or more either side of the
 * clock.
 */
package com.belrelia.updater.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.belrelia.updater.AgentTestSupport;
import com.belrelia.updater.api.Application;
import com.belrelia.updater.api.ApplicationVersion;
import com.belrelia.updater.api.Version;
import com.belrelia.updater.database.ApplicationUpdateDownload.DownloadStatus;

import java.util.Calendar;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The local database rules the agent's jobs rest on, on a fresh H2 database (schema created on
 * first use, the DAOs' SQL unchanged).
 */
public class DatabaseRulesTest {

	/**
	 * One hour in milliseconds, 3,600,000; being a long, it keeps products such as -2 * HOUR in
	 * long arithmetic.
	 */
	private static final long HOUR = 60 * 60 * 1000;

	@BeforeClass
	public static void cleanWorkingFolder() throws Exception {
		AgentTestSupport.cleanWorkingFolder();
	}

	@Test
	public void persistInsertsOnceThenUpdatesTheSameRow() throws Exception {
		UpdateScheduleDAO dao = new UpdateScheduleDAO();
		ApplicationVersion version = AgentTestSupport.applicationVersion("acme", "rows", "1.0.0");
		UpdateSchedule update = new UpdateSchedule();
		update.setApplicationVersion(version);
		// The first persist inserts: no status was set, so the stored row reads back as NEW and
		// carries a request date.
		dao.persist(update);
		UpdateSchedule inserted = dao.read(version);
		assertEquals("a new row without status is NEW", UpdateStatus.NEW, inserted.getStatus());
		assertNotNull(inserted.getRequestDate());

		update.setStatus(UpdateStatus.READY);
		update.setScheduleDate(at(HOUR));
		// Persisting the same object again updates the row read by its application version instead
		// of adding one, and the original request date stays.
		dao.persist(update);

		UpdateSchedule updated = dao.read(version);
		assertEquals(UpdateStatus.READY, updated.getStatus());
		assertEquals(update.getScheduleDate().getTimeInMillis(), updated.getScheduleDate().getTimeInMillis());
		assertEquals("request date kept", inserted.getRequestDate(), updated.getRequestDate());
	}

	@Test
	public void onlyDueReadyUpdatesComeOutEarliestFirst() throws Exception {
		UpdateScheduleDAO dao = new UpdateScheduleDAO();
		persist(dao, "1.0.1", UpdateStatus.READY, -HOUR);
		persist(dao, "1.0.2", UpdateStatus.READY, -2 * HOUR);
		persist(dao, "1.0.3", UpdateStatus.READY, HOUR);
		persist(dao, "1.0.4", UpdateStatus.NEW, -3 * HOUR);

		// getNextUpdate picks the READY, past-due row with the earliest schedule date, 1.0.2 at
		// two hours ago. getReadyToInstallUpdates lists the same two rows with 1.0.1 first. 1.0.3
		// is an hour ahead and 1.0.4 is NEW, so neither is listed.
		assertEquals(new Version("1.0.2"), dao.getNextUpdate().getApplicationVersion().getVersion());
		List<UpdateSchedule> ready = dao.getReadyToInstallUpdates();
		assertEquals(2, ready.size());
		assertEquals(new Version("1.0.1"), ready.get(0).getApplicationVersion().getVersion());
		assertEquals(new Version("1.0.2"), ready.get(1).getApplicationVersion().getVersion());
		Calendar third = dao.read(AgentTestSupport.applicationVersion("acme", "due", "1.0.3")).getScheduleDate();
		// Expected to equal the schedule time of 1.0.3, the READY row still in the future.
		assertEquals(third.getTimeInMillis(), dao.getNextUpdateTimeFrom(System.currentTimeMillis()));
	}

	@Test
	public void downloadsStopAtOneHundredRetriesAndWaitForTheirRetryDate() throws Exception {
		ApplicationUpdateDownloadDAO dao = new ApplicationUpdateDownloadDAO();
		ApplicationVersion version = AgentTestSupport.applicationVersion("acme", "retries", "1.0.0");
		ApplicationUpdateDownload download = new ApplicationUpdateDownload();
		download.setApplicationVersion(version);
		dao.persist(download);
		// A fresh download with no status or retry date is handed out at once.
		assertEquals(version, dao.getNextDownload().getApplicationVersion());

		download = dao.read(version);
		download.setStatus(DownloadStatus.ERROR);
		download.setRetries(99);
		download.setNextRetryDate(at(HOUR));
		dao.persist(download);
		// ERROR with 99 retries and a retry date an hour ahead is not handed out yet, and
		// getNextDownloadTime reports that retry date.
		assertNull("not due yet", dao.getNextDownload());
		assertEquals(download.getNextRetryDate().getTimeInMillis(), dao.getNextDownloadTime());

		download.setNextRetryDate(at(-1000));
		dao.persist(download);
		// A retry date one second in the past counts as due.
		assertNotNull(dao.getNextDownload());

		download.setRetries(100);
		dao.persist(download);
		// At 100 retries the download is no longer offered, and the next download time drops to 0.
		assertNull("retries exhausted", dao.getNextDownload());
		assertEquals(0, dao.getNextDownloadTime());
	}

	@Test
	public void installedVersionsCompareAsNumbersNotText() throws Exception {
		UpdateScheduleDAO dao = new UpdateScheduleDAO();
		persist(dao, "order", "1.9.0", UpdateStatus.INSTALLED, -HOUR);
		persist(dao, "order", "1.10.0", UpdateStatus.INSTALLED, -HOUR);
		persist(dao, "order", "1.9.5", UpdateStatus.READY, HOUR);
		persist(dao, "order", "1.11.0", UpdateStatus.READY, HOUR);

		// 1.10.0 must win over 1.9.0 as the latest INSTALLED version; comparing the text would
		// pick 1.9.0.
		assertEquals(new Version("1.10.0"), dao.getLatestInstalledVersion(new Application("acme", "order")));
		// Marking updates older than 1.10.0 touches one row, the READY 1.9.5, which becomes
		// UNNECESSARY; the newer 1.11.0 stays READY.
		assertEquals(1, dao.setUpdatesUnnecessary(AgentTestSupport.applicationVersion("acme", "order", "1.10.0")));
		assertEquals(UpdateStatus.UNNECESSARY, dao.read(AgentTestSupport.applicationVersion("acme", "order", "1.9.5")).getStatus());
		assertEquals(UpdateStatus.READY, dao.read(AgentTestSupport.applicationVersion("acme", "order", "1.11.0")).getStatus());
	}

	private static void persist(UpdateScheduleDAO dao, String version, UpdateStatus status, long fromNowMillis) throws Exception {
		persist(dao, "due", version, status, fromNowMillis);
	}

	private static void persist(UpdateScheduleDAO dao, String id, String version, UpdateStatus status, long fromNowMillis) throws Exception {
		UpdateSchedule update = new UpdateSchedule();
		update.setApplicationVersion(AgentTestSupport.applicationVersion("acme", id, version));
		update.setStatus(status);
		update.setScheduleDate(at(fromNowMillis));
		dao.persist(update);
		// A short pause keeps the insert times of rows written back to back apart.
		Thread.sleep(5);
	}

	/**
	 * Now shifted by fromNowMillis; negative values give past times, so at(-1000) is one second
	 * ago.
	 */
	private static Calendar at(long fromNowMillis) {
		Calendar date = Calendar.getInstance();
		date.setTimeInMillis(System.currentTimeMillis() + fromNowMillis);
		return date;
	}
}
