package com.cydebex.spot.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.cydebex.spot.R;
import com.cydebex.spot.StandInServer;
import com.cydebex.spot.response.Floor;
import com.cydebex.spot.response.RadioMap;
import com.cydebex.spot.response.Venue;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.spot.SpotServer;

@RunWith(RobolectricTestRunner.class)
public class VenueJobsTest {

    private StandInServer standIn;

    @Before
    public void setUp() throws Exception {
        standIn = StandInServer.start();
        Screens.device();
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    /** Logs in from the launcher; the first venue list opens the help by itself. */
    private VenueListActivity venues() throws Exception {
        LoginActivity login = (LoginActivity) Screens.launch();
        LoginJobsTest.logIn(login, StandInServer.EMAIL, StandInServer.PASSWORD);
        VenueListActivity venues = Screens.next(login, VenueListActivity.class);
        Screens.waitFor("venues", () -> !loading(venues));
        return venues;
    }

    private static boolean loading(Activity screen) {
        return screen.findViewById(R.id.progressBar1).getVisibility() == View.VISIBLE;
    }

    private static String row(ListView list, int index, int text) {
        return ((TextView) list.getChildAt(index).findViewById(text)).getText().toString();
    }

    @Test
    public void venuesSortedWithLocalityFromDetailsAndThumbnails() throws Exception {
        VenueListActivity venues = venues();
        ListView list = venues.findViewById(R.id.venueListView);
        Screens.waitFor("details and thumbnails", () -> list.getChildCount() == 2
                && !row(list, 1, R.id.venueLocality).isEmpty()
                && ((ImageView) list.getChildAt(0).findViewById(R.id.venueIcon)).getDrawable() != null
                && ((ImageView) list.getChildAt(1).findViewById(R.id.venueIcon)).getDrawable() != null);
        assertEquals("City Library", row(list, 0, R.id.venueTV));
        assertEquals("Old Town", row(list, 0, R.id.venueLocality));
        assertEquals("Harbour Mall", row(list, 1, R.id.venueTV));
        assertEquals("Bayside", row(list, 1, R.id.venueLocality));
        Screens.next(venues, HelpActivity.class);

        shadowOf(venues).clickMenuItem(R.id.reload);
        assertTrue(loading(venues));
        assertEquals(0, list.getAdapter().getCount());
        Screens.waitFor("reloaded", () -> list.getChildCount() == 2 && !row(list, 1, R.id.venueLocality).isEmpty());

        shadowOf(venues).clickMenuItem(R.id.help);
        Screens.next(venues, HelpActivity.class);
    }

    @Test
    public void exitAndLogOutFromMenuAndBack() throws Exception {
        VenueListActivity venues = venues();
        Screens.next(venues, HelpActivity.class);
        shadowOf(venues).clickMenuItem(R.id.exit);
        assertTrue(Screens.dialog(venues, BaseActivity.YES_NO_DIALOG).contains("Do you want to exit SPoT?"));
        Screens.press(venues, BaseActivity.YES_NO_DIALOG, R.id.yes);
        assertTrue(venues.isFinishing());
        assertTrue(shadowOf(venues).getResultIntent().getBooleanExtra("isFinish", false));

        venues = venues();
        assertNull("help opens on the first venue list only", shadowOf(venues).getNextStartedActivity());
        venues.onBackPressed();
        assertTrue(Screens.dialog(venues, BaseActivity.TWO_BTN_DIALOG).contains("Do you want to log out?"));
        Screens.press(venues, BaseActivity.TWO_BTN_DIALOG, R.id.no);
        assertFalse(venues.isFinishing());
        venues.onBackPressed();
        Screens.press(venues, BaseActivity.TWO_BTN_DIALOG, R.id.yes);
        assertTrue(venues.isFinishing());
        Screens.next(venues, LoginActivity.class);

        venues = venues();
        shadowOf(venues).clickMenuItem(R.id.logout);
        assertTrue(venues.isFinishing());
        Screens.next(venues, LoginActivity.class);
    }

    @Test
    public void emptyListOffersReloadOrLogout() throws Exception {
        Path data = Files.createTempFile("no-venues", ".json");
        JsonObject world = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/spot-server.json"))))
                .getAsJsonObject();
        world.add("venues", new JsonArray());
        Files.write(data, world.toString().getBytes());
        standIn.stop();
        SpotServer empty = SpotServer.start(0, data);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("CustomServer", empty.root()).commit();
        try {
            VenueListActivity venues = venues();
            shadowOf(venues).getNextStartedActivity();
            String offer = Screens.dialog(venues, BaseActivity.TWO_BTN_DIALOG);
            assertTrue(offer.contains("No venues were found.|Logout|Reload|"));
            Screens.press(venues, BaseActivity.TWO_BTN_DIALOG, R.id.no);
            Screens.waitFor("offer again", () -> Screens.dialog(venues, BaseActivity.TWO_BTN_DIALOG) != null);
            Screens.press(venues, BaseActivity.TWO_BTN_DIALOG, R.id.yes);
            Screens.next(venues, LoginActivity.class);
        } finally {
            empty.stop();
        }
    }

    @Test
    public void unknownApiKeyLogsOut() throws Exception {
        VenueListActivity venues = venues();
        shadowOf(venues).getNextStartedActivity();
        int port = Integer.parseInt(standIn.server.root().replaceAll(".*:", ""));
        standIn.stop();
        SpotServer restarted = SpotServer.start(port);
        try {
            shadowOf(venues).clickMenuItem(R.id.reload);
            Screens.waitFor("logout", venues::isFinishing);
            Screens.next(venues, LoginActivity.class);
        } finally {
            restarted.stop();
        }
    }

    @Test
    public void radioMapsWithStartDatesOpenTheMapOnTheFirstFloor() throws Exception {
        VenueListActivity venues = venues();
        shadowOf(venues).getNextStartedActivity();
        shadowOf((ListView) venues.findViewById(R.id.venueListView)).performItemClick(1);
        RadioMapList maps = Screens.next(venues, RadioMapList.class);
        ListView list = maps.findViewById(R.id.radipMapFloorListView);
        Screens.waitFor("radio maps", () -> list.getChildCount() == 2);
        assertEquals("Spring 2024", row(list, 0, R.id.radioMapTV));
        assertEquals("2024-03-01", row(list, 0, R.id.startTime));
        assertEquals("2023-09-15", row(list, 1, R.id.startTime));

        shadowOf(maps).clickMenuItem(R.id.reload);
        assertEquals(0, list.getAdapter().getCount());
        Screens.waitFor("reloaded", () -> list.getChildCount() == 2 && !loading(maps));

        shadowOf(list).performItemClick(0);
        Screens.waitFor("map", () -> shadowOf(maps).peekNextStartedActivity() != null);
        Intent map = shadowOf(maps).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("harbour-mall", ((Venue) map.getParcelableExtra("venue")).venue_id);
        assertEquals("Spring 2024", ((RadioMap) map.getParcelableExtra("RadioMap")).name);
        assertEquals("1", ((Floor) map.getParcelableExtra("Floor")).number);

        maps.onBackPressed();
        assertTrue(maps.isFinishing());
        assertTrue(shadowOf(maps).getResultIntent().getBooleanExtra("register_wifi", false));
    }

    /** Draws a frame of the screen (the pager's scroll runs from frames); true once it shows the page. */
    private static boolean shows(HelpActivity help, int page) {
        View decor = help.getWindow().getDecorView();
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        return (page + "\\6").equals(((TextView) help.findViewById(R.id.currentpage)).getText().toString());
    }

    /** The indicator's dots as drawn, one a page: the index of the filled one. */
    private static int filledDot(View indicator) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(indicator.getWidth(), indicator.getHeight(), Bitmap.Config.ARGB_8888));
        indicator.draw(canvas);
        assertEquals(6, shadowOf(canvas).getCirclePaintHistoryCount());
        int filled = -1;
        for (int i = 0; i < 6; i++) {
            if (shadowOf(canvas).getDrawnCircle(i).paint.getStyle() == Paint.Style.FILL) {
                assertEquals(-1, filled);
                filled = i;
            }
        }
        return filled;
    }

    @Test
    public void helpPagesArrowsCounterIndicatorAndClose() throws Exception {
        VenueListActivity venues = venues();
        HelpActivity help = Screens.next(venues, HelpActivity.class);
        ViewPager pager = help.findViewById(R.id.view_pager);
        TextView counter = help.findViewById(R.id.currentpage);
        View previous = help.findViewById(R.id.leftarrow);
        View next = help.findViewById(R.id.rightarrow);
        assertEquals(6, pager.getAdapter().getCount());
        assertEquals("1\\6", counter.getText().toString());
        assertEquals(View.INVISIBLE, previous.getVisibility());

        View indicator = help.findViewById(R.id.indicator);
        assertEquals(0, filledDot(indicator));

        next.performClick();
        Screens.waitFor("page 2", () -> shows(help, 2));
        assertEquals(View.VISIBLE, previous.getVisibility());
        assertEquals(1, filledDot(indicator));
        for (int page = 3; page <= 6; page++) {
            next.performClick();
            int shown = page;
            Screens.waitFor("page " + page, () -> shows(help, shown));
        }
        assertEquals(View.INVISIBLE, next.getVisibility());
        previous.performClick();
        Screens.waitFor("page 5", () -> shows(help, 5));
        assertEquals(4, filledDot(indicator));

        help.findViewById(R.id.cross).performClick();
        assertTrue(help.isFinishing());
    }
}
