/*
 * Exercises UpdateManager directly on its local database without starting the service. The first
 * test walks two versions of one application through NEW, READY, CANCELLED and INSTALLED. It
 * checks the ready list, the next due time and the refusal of an older version. The second test
 * checks how cancelPendingUpdates settles overdue schedules. Schedules come from schedule(), dated
 * relative to now.
 */
package com.belrelia.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.belrelia.updater.api.ApplicationVersion;
import com.belrelia.updater.api.UpdaterException;
import com.belrelia.updater.api.Version;
import com.belrelia.updater.database.UpdateSchedule;
import com.belrelia.updater.database.UpdateStatus;
import com.belrelia.updater.install.Installer;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * UpdateManager's schedule bookkeeping on the local database (service not started, no parent
 * known: status notices are only logged).
 */
public class UpdateManagerTest {

	/**
	 * One hour in milliseconds, 3,600,000.
	 */
	private static final long HOUR = 60 * 60 * 1000;

	private final UpdateManager updateManager = UpdateManager.getInstance();

	@BeforeClass
	public static void cleanWorkingFolder() throws Exception {
		AgentTestSupport.cleanWorkingFolder();
	}

	@Test
	public void schedulesMoveThroughStatusesAndReadyAndDueLists() throws Exception {
		// Added as "Acme "/"Books", it is later listed under id books and cancelled as acme/books,
		// so vendor and id are stored normalised to those forms.
		UpdateSchedule due = schedule(AgentTestSupport.applicationVersion("Acme ", "Books", "1.0.0"), -60000);
		UpdateSchedule later = schedule(AgentTestSupport.applicationVersion("acme", "books", "1.1.0"), HOUR);
		updateManager.addUpdate(due);
		updateManager.addUpdate(later);
		assertEquals(UpdateStatus.NEW, updateManager.getUpdate(due.getApplicationVersion()).getStatus());
		assertEquals(0, readyOf("books").size());

		updateManager.setAndNotifyUpdate(due, UpdateStatus.READY);
		// Both are READY, but only the one whose date has passed is listed; the one an hour ahead
		// is not yet due.
		updateManager.setAndNotifyUpdate(later, UpdateStatus.READY);
		List<UpdateSchedule> ready = readyOf("books");
		assertEquals(1, ready.size());
		assertEquals(new Version("1.0.0"), ready.get(0).getApplicationVersion().getVersion());

		// A new schedule that matches only by version is enough to cancel, and the cancelled one
		// leaves the ready list.
		updateManager.cancelSchedule(schedule(AgentTestSupport.applicationVersion("acme", "books", "1.0.0"), 0));
		assertEquals(UpdateStatus.CANCELLED, updateManager.getUpdate(due.getApplicationVersion()).getStatus());
		assertEquals(0, readyOf("books").size());
		// With 1.0.0 cancelled, the next due time from now is 1.1.0's date.
		assertEquals(later.getScheduleDate().getTimeInMillis(), updateManager.getNextUpdateTimeFrom(System.currentTimeMillis()));

		updateManager.setAndNotifyUpdate(later, UpdateStatus.INSTALLED);
		// Cancelling an installed version leaves it INSTALLED.
		updateManager.cancelSchedule(schedule(AgentTestSupport.applicationVersion("acme", "books", "1.1.0"), 0));
		assertEquals(UpdateStatus.INSTALLED, updateManager.getUpdate(later.getApplicationVersion()).getStatus());
		assertEquals(new Version("1.1.0"), updateManager.getLatestInstalledVersion(later.getApplicationVersion()));
		try {
			// 1.0.5 is below the installed 1.1.0, so adding it must throw UpdaterException.
			updateManager.addUpdate(schedule(AgentTestSupport.applicationVersion("acme", "books", "1.0.5"), 0));
			fail("an update older than the installed version is refused");
		} catch (UpdaterException expected) {
		}
	}

	@Test
	public void pendingUpdatesOverdueBySixHoursAreSettled() throws Exception {
		ApplicationVersion withPackage = AgentTestSupport.applicationVersion("acme", "pending", "2.0.0");
		ApplicationVersion withoutPackage = AgentTestSupport.applicationVersion("acme", "pending", "2.1.0");
		ApplicationVersion recent = AgentTestSupport.applicationVersion("acme", "pending", "2.2.0");
		AgentTestSupport.writePackage(Installer.getPackagePath("acme", "pending", withPackage.getVersion()), withPackage, new File("."), "x.txt", "x");
		// 7 and 5 hours overdue straddle the six-hour limit. Only the two 7-hour schedules are
		// settled: READY when the package is at the installer's path, ERROR when it is not.
		updateManager.addUpdate(schedule(withPackage, -7 * HOUR));
		updateManager.addUpdate(schedule(withoutPackage, -7 * HOUR));
		updateManager.addUpdate(schedule(recent, -5 * HOUR));

		updateManager.cancelPendingUpdates();

		assertEquals(UpdateStatus.READY, updateManager.getUpdate(withPackage).getStatus());
		assertEquals(UpdateStatus.ERROR, updateManager.getUpdate(withoutPackage).getStatus());
		assertEquals(UpdateStatus.NEW, updateManager.getUpdate(recent).getStatus());
	}

	private List<UpdateSchedule> readyOf(String id) {
		List<UpdateSchedule> ready = new ArrayList<UpdateSchedule>();
		for (UpdateSchedule update : updateManager.getReadyToInstallUpdates()) {
			if (update.getApplicationVersion().getId().equals(id)) {
				ready.add(update);
			}
		}
		return ready;
	}

	private static UpdateSchedule schedule(ApplicationVersion version, long fromNowMillis) {
		UpdateSchedule update = new UpdateSchedule();
		update.setApplicationVersion(version);
		Calendar date = Calendar.getInstance();
		// Negative offsets give past dates, e.g. -7 * HOUR is seven hours ago.
		date.setTimeInMillis(System.currentTimeMillis() + fromNowMillis);
		update.setScheduleDate(date);
		return update;
	}
}
