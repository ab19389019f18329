/*
 * Drives the venue list, radio map and help screens under Robolectric against a local SPoT server,
 * checking rows, menus, dialogs and rotation. Each test gets a fresh StandInServer from setUp, and
 * tearDown stops it. Most tests reach the venue list through venues(), which logs in from the
 * launcher and waits for the progress bar to hide. Several tests stop that server and start a
 * SpotServer on edited JSON data, pointing the app at it through the "CustomServer" preference or
 * LBSApplication.mServerInfo, and stop it in a finally block. The first venue list after a login
 * starts the help screen by itself, so tests consume that started activity before checking any
 * later one.
 */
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
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.cydebex.spot.LBSApplication;
import com.cydebex.spot.R;
import com.cydebex.spot.StandInServer;
import com.cydebex.spot.response.Floor;
import com.cydebex.spot.response.RadioMap;
import com.cydebex.spot.response.Venue;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.spot.SpotServer;

@RunWith(RobolectricTestRunner.class)
public class VenueJobsTest {

    /**
     * Replaced for each test; tests that swap in their own SpotServer stop this one first, and
     * tearDown still calls stop on it.
     */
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
        // The launcher is expected to be the login screen, so the cast fails if the launcher
        // changes.
        LoginActivity login = (LoginActivity) Screens.launch();
        LoginJobsTest.logIn(login, StandInServer.EMAIL, StandInServer.PASSWORD);
        VenueListActivity venues = Screens.next(login, VenueListActivity.class);
        // Only waits for the list request; localities and thumbnails can still be arriving after
        // this returns.
        Screens.waitFor("venues", () -> !loading(venues));
        return venues;
    }

    private static boolean loading(Activity screen) {
        // True only while progressBar1 is VISIBLE, so a bar that is GONE or INVISIBLE both count
        // as loaded.
        return screen.findViewById(R.id.progressBar1).getVisibility() == View.VISIBLE;
    }

    private static String row(ListView list, int index, int text) {
        // getChildAt indexes the rows currently laid out, not adapter positions, so index 0 is the
        // first visible row.
        return ((TextView) list.getChildAt(index).findViewById(text)).getText().toString();
    }

    @Test
    public void venuesSortedWithLocalityFromDetailsAndThumbnails() throws Exception {
        VenueListActivity venues = venues();
        ListView list = venues.findViewById(R.id.venueListView);
        // Localities and icons fill in after the list itself, so the wait needs both rows, the
        // second row's locality and both icons before the text checks can hold.
        Screens.waitFor("details and thumbnails", () -> list.getChildCount() == 2
                && !row(list, 1, R.id.venueLocality).isEmpty()
                && ((ImageView) list.getChildAt(0).findViewById(R.id.venueIcon)).getDrawable() != null
                && ((ImageView) list.getChildAt(1).findViewById(R.id.venueIcon)).getDrawable() != null);
        // City Library is expected before Harbour Mall, which fits an ordering by name.
        assertEquals("City Library", row(list, 0, R.id.venueTV));
        assertEquals("Old Town", row(list, 0, R.id.venueLocality));
        assertEquals("Harbour Mall", row(list, 1, R.id.venueTV));
        assertEquals("Bayside", row(list, 1, R.id.venueLocality));
        // Consumes the help screen the first list opened by itself; otherwise the help check after
        // the menu click would find this older start.
        Screens.next(venues, HelpActivity.class);

        shadowOf(venues).clickMenuItem(R.id.reload);
        // Reload clears the adapter and shows the progress bar at once, before any answer comes
        // back.
        assertTrue(loading(venues));
        assertEquals(0, list.getAdapter().getCount());
        Screens.waitFor("reloaded", () -> list.getChildCount() == 2 && !row(list, 1, R.id.venueLocality).isEmpty());

        shadowOf(venues).clickMenuItem(R.id.help);
        Screens.next(venues, HelpActivity.class);
    }

    @Test
    public void exitAndLogOutFromMenuAndBack() throws Exception {
        VenueListActivity venues = venues();
        // Consumed here so that exit is the only thing this screen does afterwards.
        Screens.next(venues, HelpActivity.class);
        shadowOf(venues).clickMenuItem(R.id.exit);
        assertTrue(Screens.dialog(venues, BaseActivity.YES_NO_DIALOG).contains("Do you want to exit SPoT?"));
        Screens.press(venues, BaseActivity.YES_NO_DIALOG, R.id.yes);
        assertTrue(venues.isFinishing());
        // Confirming exit finishes the list with isFinish set in its result intent.
        assertTrue(shadowOf(venues).getResultIntent().getBooleanExtra("isFinish", false));

        venues = venues();
        // A second login in the same process must not start help again, so nothing is queued.
        assertNull("help opens on the first venue list only", shadowOf(venues).getNextStartedActivity());
        venues.onBackPressed();
        assertTrue(Screens.dialog(venues, BaseActivity.TWO_BTN_DIALOG).contains("Do you want to log out?"));
        // No keeps the list open; the second back press and Yes then finish it and start the login
        // screen.
        Screens.press(venues, BaseActivity.TWO_BTN_DIALOG, R.id.no);
        assertFalse(venues.isFinishing());
        venues.onBackPressed();
        Screens.press(venues, BaseActivity.TWO_BTN_DIALOG, R.id.yes);
        assertTrue(venues.isFinishing());
        Screens.next(venues, LoginActivity.class);

        venues = venues();
        shadowOf(venues).clickMenuItem(R.id.logout);
        // The logout menu item finishes at once, with no confirming dialog.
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
        // Stopped first so the empty server takes over; the preference makes the coming login and
        // list requests go to it.
        standIn.stop();
        SpotServer empty = SpotServer.start(0, data);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("CustomServer", empty.root()).commit();
        try {
            VenueListActivity venues = venues();
            // Drops the help screen the first list starts, so the dialog below belongs to the
            // list.
            shadowOf(venues).getNextStartedActivity();
            String offer = Screens.dialog(venues, BaseActivity.TWO_BTN_DIALOG);
            // Screens.dialog joins the dialog's texts with "|": the message, then the logout
            // label, then the reload label.
            assertTrue(offer.contains("No venues were found.|Logout|Reload|"));
            // Reload on an empty server gets no venues again, so the same offer must come back
            // before Yes logs out.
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
        // A new server on the same port keeps the app's address valid but has none of the old
        // server's state, so the reload must end in logout.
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
        // Position 1 is Harbour Mall, as the venue_id check on the map intent confirms.
        shadowOf((ListView) venues.findViewById(R.id.venueListView)).performItemClick(1);
        RadioMapList maps = Screens.next(venues, RadioMapList.class);
        ListView list = maps.findViewById(R.id.radipMapFloorListView);
        Screens.waitFor("radio maps", () -> list.getChildCount() == 2);
        assertEquals("Spring 2024", row(list, 0, R.id.radioMapTV));
        assertEquals("2024-03-01", row(list, 0, R.id.startTime));
        // The two radio maps are listed with the later start date first.
        assertEquals("2023-09-15", row(list, 1, R.id.startTime));

        shadowOf(maps).clickMenuItem(R.id.reload);
        // As on the venue list, reload empties the adapter before the new answer arrives.
        assertEquals(0, list.getAdapter().getCount());
        Screens.waitFor("reloaded", () -> list.getChildCount() == 2 && !loading(maps));

        shadowOf(list).performItemClick(0);
        // The map screen starts after an asynchronous step; peek leaves the intent queued so it
        // can be read afterwards.
        Screens.waitFor("map", () -> shadowOf(maps).peekNextStartedActivity() != null);
        Intent map = shadowOf(maps).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("harbour-mall", ((Venue) map.getParcelableExtra("venue")).venue_id);
        assertEquals("Spring 2024", ((RadioMap) map.getParcelableExtra("RadioMap")).name);
        // Floor "1" is the first floor, as the test name requires.
        assertEquals("1", ((Floor) map.getParcelableExtra("Floor")).number);

        maps.onBackPressed();
        assertTrue(maps.isFinishing());
        // Leaving the radio map list sets register_wifi in its result intent.
        assertTrue(shadowOf(maps).getResultIntent().getBooleanExtra("register_wifi", false));
    }

    /** Draws a frame of the screen (the pager's scroll runs from frames); true once it shows the page. */
    private static boolean shows(HelpActivity help, int page) {
        View decor = help.getWindow().getDecorView();
        // Draws the whole window into a throwaway bitmap so the pager's frame-driven scroll
        // advances one step per call.
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        // In Java "\\6" is a backslash then 6, so page 2 reads "2\6".
        return (page + "\\6").equals(((TextView) help.findViewById(R.id.currentpage)).getText().toString());
    }

    /** The indicator's dots as drawn, one a page: the index of the filled one. */
    private static int filledDot(View indicator) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(indicator.getWidth(), indicator.getHeight(), Bitmap.Config.ARGB_8888));
        indicator.draw(canvas);
        // Six pages give six circles; any other count fails here before the filled one is looked
        // for.
        assertEquals(6, shadowOf(canvas).getCirclePaintHistoryCount());
        int filled = -1;
        for (int i = 0; i < 6; i++) {
            if (shadowOf(canvas).getDrawnCircle(i).paint.getStyle() == Paint.Style.FILL) {
                // A second filled circle fails this assert, so exactly one dot may be filled; -1
                // is returned when none is.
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
        // Six pages; the counter starts at "1\6" and the back arrow is hidden on the first page.
        assertEquals(6, pager.getAdapter().getCount());
        assertEquals("1\\6", counter.getText().toString());
        assertEquals(View.INVISIBLE, previous.getVisibility());

        View indicator = help.findViewById(R.id.indicator);
        // Dots are zero-based, so page 1 fills dot 0 and page 5 fills dot 4.
        assertEquals(0, filledDot(indicator));

        next.performClick();
        Screens.waitFor("page 2", () -> shows(help, 2));
        assertEquals(View.VISIBLE, previous.getVisibility());
        assertEquals(1, filledDot(indicator));
        for (int page = 3; page <= 6; page++) {
            next.performClick();
            // The lambda needs an effectively final copy of the loop counter.
            int shown = page;
            Screens.waitFor("page " + page, () -> shows(help, shown));
        }
        // On page 6 the forward arrow is hidden, as the back arrow was on page 1.
        assertEquals(View.INVISIBLE, next.getVisibility());
        previous.performClick();
        Screens.waitFor("page 5", () -> shows(help, 5));
        assertEquals(4, filledDot(indicator));

        // The cross button closes help by finishing it.
        help.findViewById(R.id.cross).performClick();
        assertTrue(help.isFinishing());
    }

    /** Opens the screen while the server has not answered yet, then rebuilds it as a rotation does. */
    private static <T extends Activity> ActivityController<T> rotatedWhileLoading(Class<T> type, Intent intent)
            throws Exception {
        // Saved so the real server address can be put back before the rebuilt screen loads.
        String server = LBSApplication.mServerInfo;
        // A loopback socket with a backlog of 1 that never accepts, so requests to it get no
        // answer and the screen stays loading.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            LBSApplication.mServerInfo = "http://127.0.0.1:" + silent.getLocalPort() + "/api/v1";
            // setup() runs the screen through create, start and resume while its first request is
            // stuck on the silent socket.
            ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
            LBSApplication.mServerInfo = server;
            // recreate() rebuilds the screen as a rotation does, now with the real address
            // restored; the socket closes on return.
            return screen.recreate();
        }
    }

    @Test
    public void screensRotatedWhileLoadingLoadTheirListsAndARotatedDialogStillAnswers() throws Exception {
        // Logs in against the server directly, since these screens are built without going through
        // the login screen.
        standIn.login();
        ActivityController<VenueListActivity> venues = rotatedWhileLoading(VenueListActivity.class, null);
        ListView list = venues.get().findViewById(R.id.venueListView);
        Screens.waitFor("venues", () -> list.getChildCount() == 2 && !loading(venues.get()));
        // Drops the help start so the next started intent is the radio map list from the click.
        shadowOf(venues.get()).getNextStartedActivity();
        shadowOf(list).performItemClick(1);
        RadioMapList maps = rotatedWhileLoading(RadioMapList.class, shadowOf(venues.get()).getNextStartedActivity()).get();
        Screens.waitFor("radio maps", () -> ((ListView) maps.findViewById(R.id.radipMapFloorListView)).getChildCount() == 2);

        venues.get().onBackPressed();
        // The logout dialog opened before the rebuild must still answer Yes on the rebuilt screen.
        venues.recreate();
        Screens.press(venues.get(), BaseActivity.TWO_BTN_DIALOG, R.id.yes);
        assertTrue(venues.get().isFinishing());
    }

    /** Serves the stand-in's world as given and makes it the app's server. */
    private static SpotServer serve(String world) throws Exception {
        Path data = Files.createTempFile("world", ".json");
        // Does not stop the StandInServer; the caller stops the returned server.
        Files.write(data, world.getBytes());
        SpotServer server = SpotServer.start(0, data);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("CustomServer", server.root()).commit();
        // Sets both the login preference and the API base with "/api/v1", so requests made without
        // logging in again also reach this server.
        LBSApplication.mServerInfo = server.root() + "/api/v1";
        return server;
    }

    private static String world() throws Exception {
        // Resolved against the working directory, so tests must run from where "stubs" sits.
        return new String(Files.readAllBytes(Paths.get("stubs/spot-server.json")));
    }

    @Test
    public void reloadsAfterACancelLoadAgainAndARadioMapNamedWithAHashOpens() throws Exception {
        // Renames one radio map so its name contains '#', and the test checks that name survives
        // to the map intent.
        SpotServer renamed = serve(world().replace("Autumn 2023", "Autumn #2"));
        try {
            VenueListActivity venues = venues();
            shadowOf(venues).clickMenuItem(R.id.reload);
            // Back pressed while the reload is running, between the two reloads; the second reload
            // must still fill the list.
            venues.onBackPressed();
            shadowOf(venues).clickMenuItem(R.id.reload);
            ListView venueList = venues.findViewById(R.id.venueListView);
            // Waits on the adapter, not the rows, and on the second venue's locality as the sign
            // that its details arrived.
            Screens.waitFor("localities", () -> venueList.getAdapter().getCount() == 2
                    && ((Venue) venueList.getAdapter().getItem(1)).locality != null);
            shadowOf(venues).getNextStartedActivity();
            shadowOf(venueList).performItemClick(1);
            RadioMapList maps = Screens.next(venues, RadioMapList.class);
            ListView list = maps.findViewById(R.id.radipMapFloorListView);
            Screens.waitFor("radio maps", () -> list.getChildCount() == 2);
            shadowOf(list).performItemClick(0);
            // Back pressed straight after a row click leaves the radio map list open.
            maps.onBackPressed();
            assertFalse(maps.isFinishing());
            shadowOf(maps).clickMenuItem(R.id.reload);
            Screens.waitFor("reloaded", () -> list.getAdapter().getCount() == 2 && !loading(maps));

            // Row 1 is the renamed map.
            shadowOf(list).performItemClick(1);
            Screens.waitFor("map", () -> shadowOf(maps).peekNextStartedActivity() != null);
            assertEquals("Autumn #2", ((RadioMap) shadowOf(maps).getNextStartedActivity().getParcelableExtra("RadioMap")).name);
        } finally {
            renamed.stop();
        }
    }

    /** True once every shown row has a thumbnail like the one recorded for its venue (the first seen). */
    private static boolean ownThumbnails(ListView list, Map<String, Bitmap> recorded) {
        // Starts false when no rows are shown, so an empty list never passes.
        boolean own = list.getChildCount() > 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            Drawable icon = ((ImageView) list.getChildAt(i).findViewById(R.id.venueIcon)).getDrawable();
            Bitmap shown = icon == null ? null : ((BitmapDrawable) icon).getBitmap();
            // computeIfAbsent records each venue's first bitmap by its name; later looks must
            // match it pixel for pixel through sameAs, and &= keeps checking every row.
            own &= shown != null && recorded.computeIfAbsent(row(list, i, R.id.venueTV), name -> shown).sameAs(shown);
        }
        return own;
    }

    @Test
    public void rowsScrolledBackShowTheirOwnThumbnails() throws Exception {
        JsonObject world = JsonParser.parseString(world()).getAsJsonObject();
        JsonArray all = world.getAsJsonArray("venues");
        // Adds ten copies of the second venue as "Branch 10" to "Branch 19", so the list is longer
        // than one screen.
        for (int i = 10; i < 20; i++) {
            JsonObject branch = all.get(1).getAsJsonObject().deepCopy();
            branch.addProperty("venue_id", "branch-" + i);
            branch.addProperty("name", "Branch " + i);
            all.add(branch);
        }
        SpotServer many = serve(world.toString());
        try {
            standIn.login();
            VenueListActivity venues = Robolectric.buildActivity(VenueListActivity.class).setup().get();
            ListView list = venues.findViewById(R.id.venueListView);
            Map<String, Bitmap> recorded = new HashMap<>();
            Screens.waitFor("thumbnails", () -> ownThumbnails(list, recorded));
            for (int screens : new int[] {1, 1, 1, -1, -1, -1}) {
                // Scrolls down three screen heights and back up three, idling after each step so
                // row views are recycled and thumbnails reloaded.
                list.scrollListBy(screens * list.getHeight());
                Screens.idle();
            }
            // Back at the top, each row must show the bitmap first recorded for its venue, not one
            // from a recycled row.
            Screens.waitFor("own thumbnails again", () -> list.getFirstVisiblePosition() == 0 && ownThumbnails(list, recorded));
        } finally {
            many.stop();
        }
    }
}
