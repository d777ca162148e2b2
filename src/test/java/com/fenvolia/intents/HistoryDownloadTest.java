package com.fenvolia.intents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.fenvolia.intents.entities.FsCategory;
import com.fenvolia.intents.entities.FsVenue;
import com.fenvolia.intents.entities.FsVenues;
import com.fenvolia.intents.library.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** Downloading the categories, the venue history and the mayorships. */
@RunWith(RobolectricTestRunner.class)
public class HistoryDownloadTest {
	private static final String HISTORY = "/v2/users/self/venuehistory";
	private static final String CATEGORIES = "/v2/venues/categories";
	private static final String CANAL_COWORKING = "52f0a1b2c3d4e5f601000003";
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		ApiStubServer.start();
		ApiStubServer.reset();
		// The framework's clock (Time.setToNow) starts near 1970 here; the stand-in dates its
		// check-ins by the real clock.
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
	}

	/**
	 * The settings' "get history" saves the categories and last month's venues; the venues
	 * then come back grouped under their categories, with the saved categories reused.
	 */
	@Test
	public void settingsGetHistoryGroupsVenuesByCategory() throws Exception {
		ActivityFsIntents.setTokenToPreferences(context, ApiStubServer.TOKEN_A);
		ActivityPreferences settings = Robolectric.buildActivity(ActivityPreferences.class).setup().get();
		Preference getHistory = settings.findPreference(settings.getString(R.string.settings_get_history));
		ListView list = settings.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == getHistory)
				list.performItemClick(null, i, i);
		waitFor(() -> ActivityFsIntents.getPreference(context, ActivityFsIntents.HISTORY) != null);
		assertTrue(ActivityFsIntents.getPreference(context, ActivityFsIntents.CATEGORIES).contains("4f3a2b1c0d0e0f1011120022@Coworking Space"));
		FsVenues saved = new FsVenues(ActivityFsIntents.getPreference(context, ActivityFsIntents.HISTORY));
		// Alex's check-ins of the last month: Cafe de Paris (40 days ago) is left out.
		assertEquals(4, saved.size());
		assertEquals(CANAL_COWORKING, saved.get(0).getVenueId());
		assertEquals(2, saved.get(0).getTimesVisited());
		assertTrue(saved.get(0).getCategoryIds().contains("4f3a2b1c0d0e0f1011120022"));

		ActivityFsIntents.downloadCheckinHistory(context, false);
		final AtomicReference<HashMap<FsCategory, FsVenues>> grouped = new AtomicReference<>();
		ActivityFsIntents.getVenuesByCategory(context, grouped::set);
		waitFor(() -> grouped.get() != null);
		Map<String, String> names = new TreeMap<>();
		for (Map.Entry<FsCategory, FsVenues> entry : grouped.get().entrySet())
			for (FsVenue venue : entry.getValue())
				names.merge(entry.getKey().getName(), venue.getVenueName() + " " + venue.getTimesVisited(), (a, b) -> a + ", " + b);
		assertEquals("{Coworking Space=Canal Coworking 2, Park=Vondelpark 1, Pizza Place=Napoli Pizza 1, Train Station=Central Station 1}",
				names.toString());
		// Once a day unless forced: only the click and getVenuesByCategory fetched the history.
		assertEquals(1, ApiStubServer.countRequests("GET", CATEGORIES));
		assertEquals(2, ApiStubServer.countRequests("GET", HISTORY));
	}

	/** The import/export screen lists the downloaded history, most visited first. */
	@Test
	public void importExportListsDownloadedHistory() throws Exception {
		ActivityFsIntents.setTokenToPreferences(context, ApiStubServer.TOKEN_A);
		ActivityImportExportSettings screen = Robolectric.buildActivity(ActivityImportExportSettings.class).setup().get();
		ListView list = screen.findViewById(R.id.listViewHistory);
		waitFor(() -> list.getAdapter() != null);
		ListAdapter adapter = list.getAdapter();
		assertEquals(4, adapter.getCount());
		FsVenue first = (FsVenue) adapter.getItem(0);
		assertEquals("Canal Coworking", first.getVenueName());
		assertEquals(2, first.getTimesVisited());
		assertEquals(1, ApiStubServer.countRequests("GET", CATEGORIES));
	}

	/**
	 * With a rejected token nothing is saved and the callback gets no venues; unforced,
	 * with nothing saved and the live folder off, no categories are fetched.
	 */
	@Test
	public void rejectedTokenSavesNoHistory() throws Exception {
		ActivityFsIntents.setTokenToPreferences(context, "NOSUCHTOKEN");
		final AtomicReference<FsVenues> result = new AtomicReference<>();
		ActivityFsIntents.getCheckinHistory(context, false, result::set);
		waitFor(() -> result.get() != null);
		assertEquals(0, result.get().size());
		assertNull(ActivityFsIntents.getPreference(context, ActivityFsIntents.HISTORY));
		assertNull(ActivityFsIntents.getPreference(context, ActivityFsIntents.CATEGORIES));
		assertEquals(0, ApiStubServer.countRequests("GET", CATEGORIES));
		assertEquals(1, ApiStubServer.countRequests("GET", HISTORY));
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getNotification(R.string.settings_notification_download_history);
		assertEquals("History Download Error... Please check your connection.", notification.extras.getString(Notification.EXTRA_TEXT));
	}

	/** The mayorships answer is stored and handed over. */
	@Test
	public void mayorshipsAreStored() throws Exception {
		ActivityFsIntents.setTokenToPreferences(context, ApiStubServer.TOKEN_A);
		final AtomicReference<String> result = new AtomicReference<>();
		ActivityFsIntents.getMayorships(context, result::set);
		waitFor(() -> result.get() != null);
		String stored = ActivityFsIntents.getScreenPreference(context, ActivityFsIntents.MAYORSHIP_DOWNLOAD);
		assertEquals(result.get(), stored);
		assertTrue(stored.contains(CANAL_COWORKING));
		// Chris Poe, with three recent check-ins, is the mayor of Central Station.
		assertFalse(stored.contains("52f0a1b2c3d4e5f601000002"));
	}

	/** Runs the main looper until the condition holds, at most about 10 seconds. */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("condition not met in time", condition.getAsBoolean());
	}
}
