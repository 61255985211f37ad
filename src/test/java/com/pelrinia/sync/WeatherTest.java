/*
 * Runs the weather flow against a local HTTP server. The screen or the watch asks for a city,
 * SearchForecastService fetches it, and the result goes to the watch under WEATHER; a screen
 * search also opens WeatherInfoBrowserActivity. Before each test the setup starts a
 * WeatherServiceStandIn, points the app at it through the weather.service property, and links the
 * watch. search drives the screen and hands the started service to runSearch, which runs it and
 * takes a stopget broadcast as the sign that it is done.
 */
package com.pelrinia.sync;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.pelrinia.sync.data.DefaultProjo;
import com.pelrinia.sync.data.Projo;
import com.pelrinia.sync.data.ProjoType;
import com.pelrinia.sync.weather.SearchForecastService;
import com.pelrinia.sync.weather.Syncweather;
import com.pelrinia.sync.weather.WeatherColumn;
import com.pelrinia.sync.weather.WeatherInfoBrowserActivity;
import com.pelrinia.sync.weather.WeatherServiceStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WeatherTest extends SyncTestCase {
	private WeatherServiceStandIn server;
	private WatchStandIn watch;

	@Before
	public void startService() throws Exception {
		server = new WeatherServiceStandIn(0, "stubs/weather-cities.txt");
		// Set before any search runs, so the app's requests go to the port this server reports.
		System.setProperty("weather.service", "http://localhost:" + server.getPort());
		// Linked before each test so that results sent under WEATHER reach the watch.
		watch = link();
	}

	@After
	public void stopService() {
		// Stops the server after each test; the link is closed in SyncTestCase's own @After, which
		// JUnit runs after this one.
		server.stop();
	}

	/** Types the city, picks the unit and presses the sure button, then runs the search it starts. */
	private Intent search(Syncweather screen, String city, int unit) {
		((EditText) screen.findViewById(R.id.input_city_name)).setText(city);
		((RadioButton) screen.findViewById(unit)).setChecked(true);
		// Pressing the button only queues the service start; the search itself does not run until
		// runSearch builds the service.
		screen.findViewById(R.id.sure_button).performClick();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(SearchForecastService.class.getName(), started.getComponent().getClassName());
		return runSearch(started);
	}

	/** Runs SearchForecastService on the intent and returns the screen it opens, or null. */
	private Intent runSearch(Intent start) {
		// Counting first and waiting for one more stopget works even when earlier searches in the
		// same test have already sent theirs.
		int before = broadcasts("cn.ingenic.syncweather.stopget").size();
		// startCommand(0, 1) passes no flags and start id 1, running the search as a started
		// service.
		Robolectric.buildService(SearchForecastService.class, start).create().startCommand(0, 1);
		waitFor("the search", () -> broadcasts("cn.ingenic.syncweather.stopget").size() > before);
		// The search thread may send stopget just after waitFor's last idle: deliver it too.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// The browser intent, or null when the search opened no screen.
		return shadowOf(app).getNextStartedActivity();
	}

	/** Opens the weather screen once its worker thread has filled the city list. */
	private Syncweather open() {
		Syncweather screen = Robolectric.buildActivity(Syncweather.class).setup().get();
		// The adapter is set only after the worker thread loads the cities, so the screen cannot
		// be used before then.
		waitFor("the city list", () -> ((ListView) screen.findViewById(R.id.list_citys)).getAdapter() != null);
		return screen;
	}

	private List<Projo> lastWeather() {
		List<ArrayList<Projo>> sent = watch.projos("WEATHER");
		// The list the watch received last, or null if nothing has arrived under WEATHER.
		return sent.isEmpty() ? null : sent.get(sent.size() - 1);
	}

	@Test
	public void twoCitiesInTurnReachTheWatchAndTheBrowserInTheirUnit() {
		Syncweather screen = open();
		Intent browse = search(screen, "London", R.id.fahrenheit);
		waitFor("London at the watch", () -> lastWeather() != null);
		assertEquals("London", lastWeather().get(0).get(WeatherColumn.cur_city));
		// Fahrenheit is sent to the watch as the unit "f".
		assertEquals("f", lastWeather().get(0).get(WeatherColumn.cur_temp_unit));

		browse = search(screen, "Beijing", R.id.celsius);
		// Until Beijing's list arrives, lastWeather still returns London's, so the wait checks the
		// city and not just for a non-null list.
		waitFor("Beijing at the watch", () -> "Beijing".equals(lastWeather().get(0).get(WeatherColumn.cur_city)));
		assertEquals(4, lastWeather().size());
		// The browser is opened from the intent that the Beijing search started, then the looper
		// is idled so its views are filled.
		Activity browser = Robolectric.buildActivity(WeatherInfoBrowserActivity.class, browse).setup().get();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("Beijing", ((TextView) browser.findViewById(R.id.city)).getText().toString());
		assertEquals("3°C", ((TextView) browser.findViewById(R.id.temperature)).getText().toString());
		assertEquals(3, ((LinearLayout) browser.findViewById(R.id.feather_weathers_linearlayout)).getChildCount());

		browser.findViewById(R.id.refresh_imagebutton).performClick();
		// A one-element array lets the lambda store the started intent, since lambdas capture only
		// effectively final locals.
		Intent[] again = new Intent[1];
		waitFor("the refresh", () -> (again[0] = shadowOf(app).getNextStartedService()) != null);
		assertEquals("Beijing", again[0].getStringExtra("city"));

		// With the static city cleared, the field still shows Beijing when the screen reopens, so
		// the last city must be kept somewhere besides that static.
		ReflectionHelpers.setStaticField(Syncweather.class, "city", null);
		EditText input = open().findViewById(R.id.input_city_name);
		assertEquals("Beijing", input.getText().toString());
	}

	@Test
	public void anUnknownCityOrAWatchRequestWithoutAUnitEndsInTheNullRow() throws Exception {
		Syncweather screen = open();
		// An unknown city opens no screen, shows the error tip and still sends the watch a row
		// whose city is the text "null".
		assertNull(search(screen, "Atlantis", R.id.celsius));
		assertEquals(app.getString(R.string.weather_info_error),
				((TextView) screen.findViewById(R.id.tips)).getText().toString());
		waitFor("the null row", () -> lastWeather() != null);
		assertEquals("null", lastWeather().get(0).get(WeatherColumn.cur_city));

		// A request from the watch that carries every column but sets only the city, so it has no
		// unit.
		Projo ask = new DefaultProjo(EnumSet.allOf(WeatherColumn.class), ProjoType.DATA);
		ask.put(WeatherColumn.cur_city, "London");
		watch.send("WEATHER", ask);
		Intent[] started = new Intent[1];
		waitFor("the search", () -> (started[0] = shadowOf(app).getNextStartedService()) != null);
		// This search also opens no screen, and it sends the watch a second null row.
		assertNull(runSearch(started[0]));
		waitFor("the second null row", () -> watch.projos("WEATHER").size() == 2);
		assertEquals("null", lastWeather().get(0).get(WeatherColumn.cur_city));
	}

	@Test
	public void anEmptyFieldAsksForACity() {
		Syncweather screen = open();
		((EditText) screen.findViewById(R.id.input_city_name)).setText("");
		screen.findViewById(R.id.sure_button).performClick();
		assertEquals(app.getString(R.string.please_input_city), ShadowToast.getTextOfLatestToast());
		// An empty field starts no service.
		assertNull(shadowOf(app).getNextStartedService());
	}
}
