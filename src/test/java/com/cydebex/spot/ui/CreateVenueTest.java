package com.cydebex.spot.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.cydebex.spot.R;
import com.cydebex.spot.StandInServer;
import com.cydebex.spot.ui.components.CreateFloorPlan;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A new venue's floor plan, picked from the venue list, marked, named and calibrated. */
@RunWith(RobolectricTestRunner.class)
public class CreateVenueTest {

    StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        server.login();
        MapActivityTest.device("SpotLab");
        RuntimeEnvironment.getApplication().getSharedPreferences("LBS_First_App",
                Context.MODE_PRIVATE).edit().putBoolean("firstrun", false).commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void pickedFloorPlanPointsFollowTheFingersAndDonePassesTheSnapshot() {
        VenueListActivity venues = Robolectric.buildActivity(VenueListActivity.class).setup().get();
        Menu menu = shadowOf(venues).getOptionsMenu();
        venues.onOptionsItemSelected(menu.findItem(R.id.create_venue));
        Intent pick = shadowOf(venues).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        // The system's picker hands back a content Uri of the chosen image.
        Uri image = Uri.parse("content://com.android.providers.media.documents/document/image%3A42");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(image, new ByteArrayInputStream(png(640, 400)));
        shadowOf(venues).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
        Intent open = shadowOf(venues).getNextStartedActivity();
        assertEquals(CalibratorActivity.class.getName(), open.getComponent().getClassName());

        CalibratorActivity calibrator = Robolectric.buildActivity(CalibratorActivity.class, open)
                .setup().get();
        CreateFloorPlan plan = (CreateFloorPlan) ((ViewGroup)
                calibrator.findViewById(R.id.canvas_map)).getChildAt(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Frame frame = Frame.of(plan);
        float[] a = frame.points.get(0);
        float[] b = frame.points.get(1);
        // The image is fitted inside the view, so view and image coordinates differ.
        assertTrue(plan.mScaleParams.yOffset > 1 || plan.mScaleParams.xOffset > 1);

        frame = drag(plan, frame, a[0], a[1], a[0] + 60, a[1] + 40);
        frame = drag(plan, frame, b[0], b[1], b[0] - 50, b[1] + 20);
        assertFinger(a[0] + 60, a[1] + 40, frame.points.get(0));
        assertFinger(b[0] - 50, b[1] + 20, frame.points.get(1));
        assertFinger(a[0] + 60, a[1] + 40, new float[] {frame.line[0], frame.line[1]});
        assertFinger(b[0] - 50, b[1] + 20, new float[] {frame.line[2], frame.line[3]});
        assertTrue(frame.labels.get(0).startsWith("Point A"));
        assertFinger(a[0] + 85, a[1] + 65, frame.labelAt.get(0));
        assertFinger(b[0] - 25, b[1] + 45, frame.labelAt.get(1));

        calibrator.findViewById(R.id.done).performClick();
        Intent next = shadowOf(calibrator).getNextStartedActivity();
        assertEquals(CreateVenueActivity.class.getName(), next.getComponent().getClassName());
        Bitmap shot = BitmapFactory.decodeFile(next.getStringExtra("bitmap"));
        assertEquals(plan.getWidth(), shot.getWidth());
        assertEquals(plan.getHeight(), shot.getHeight());
    }

    @Test
    public void namingShowsTheSnapshotRefusesAnEmptyNameAndOpensTheMarkScreen() throws Exception {
        String png = pngFile(480, 640);
        CreateVenueActivity create = Robolectric.buildActivity(CreateVenueActivity.class,
                new Intent().putExtra("bitmap", png)).setup().get();
        Bitmap shown = ((android.graphics.drawable.BitmapDrawable) ((ImageView)
                create.findViewById(R.id.floor_plan)).getDrawable()).getBitmap();
        assertEquals(480, shown.getWidth());
        assertEquals(640, shown.getHeight());

        ((EditText) create.findViewById(R.id.floor_name)).setText("Ground floor");
        create.findViewById(R.id.next).performClick();
        assertEquals(create.getString(R.string.create_venue_empty_name), MapActivityTest.toast());
        assertNull(shadowOf(create).getNextStartedActivity());

        ((EditText) create.findViewById(R.id.venue_name)).setText("Harbour Annex");
        create.findViewById(R.id.next).performClick();
        Intent mark = shadowOf(create).getNextStartedActivity();
        assertEquals(CalibrationMarkActivity.class.getName(), mark.getComponent().getClassName());
        assertEquals(png, mark.getStringExtra("bitmap"));
    }

    @Test
    public void eachTapOnTheMarkScreenAddsAPointDrawnWhereItWasTapped() throws Exception {
        CalibrationMarkActivity mark = Robolectric.buildActivity(CalibrationMarkActivity.class,
                new Intent().putExtra("bitmap", pngFile(480, 300))).setup().get();
        CreateFloorPlan plan = (CreateFloorPlan) ((ViewGroup)
                mark.findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(Looper.getMainLooper()).idle();
        Frame frame = Frame.of(plan);
        android.graphics.RectF image = plan.getBitmapRect();
        float[][] taps = {{image.left + 30, image.top + 20}, {image.centerX(), image.bottom - 10},
                {image.right - 40, image.centerY()}};
        for (float[] t : taps) {
            long now = SystemClock.uptimeMillis();
            plan.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, t[0], t[1], 0));
            plan.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, t[0], t[1], 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
            frame = Frame.next(plan, frame);
        }
        assertEquals(3, frame.points.size());
        for (int i = 0; i < taps.length; i++) {
            assertFinger(taps[i][0], taps[i][1], frame.points.get(i));
        }
    }

    /** Drags with the finger as a user does; the display draws the view whenever it is dirty. */
    static Frame drag(View view, Frame frame, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
            frame = Frame.next(view, frame);
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x1, y1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return Frame.next(view, frame);
    }

    /** Drawn within the rounding of image coordinates (one image unit) of the finger. */
    static void assertFinger(float x, float y, float[] drawn) {
        assertEquals(x, drawn[0], 1.5);
        assertEquals(y, drawn[1], 1.5);
    }

    static byte[] png(int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.LTGRAY);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** A PNG in the app's cache, as the snapshot of the marked floor plan is handed on. */
    static String pngFile(int w, int h) throws java.io.IOException {
        java.io.File file = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(),
                "floor_plan.png");
        java.nio.file.Files.write(file.toPath(), png(w, h));
        return file.getPath();
    }

    /** What one draw of the floor plan put on the screen: point centres, labels, the line. */
    static class Frame extends Canvas {
        final List<float[]> points = new ArrayList<>();
        final List<String> labels = new ArrayList<>();
        final List<float[]> labelAt = new ArrayList<>();
        float[] line;
        private final Paint pointPaint;

        Frame(CreateFloorPlan plan) {
            super(Bitmap.createBitmap(plan.getWidth(), plan.getHeight(), Bitmap.Config.ARGB_8888));
            pointPaint = plan.cpPaint;
        }

        static Frame of(View view) {
            Frame f = new Frame((CreateFloorPlan) view);
            view.draw(f);
            return f;
        }

        /** The screen keeps showing the last frame until the view asks to be drawn again. */
        static Frame next(View view, Frame last) {
            return view.isDirty() ? of(view) : last;
        }

        @Override
        public void drawCircle(float cx, float cy, float radius, Paint paint) {
            if (paint == pointPaint) {
                points.add(new float[] {cx, cy});
            }
            super.drawCircle(cx, cy, radius, paint);
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            labels.add(text);
            labelAt.add(new float[] {x, y});
            super.drawText(text, x, y, paint);
        }

        @Override
        public void drawLine(float x0, float y0, float x1, float y1, Paint paint) {
            line = new float[] {x0, y0, x1, y1};
            super.drawLine(x0, y0, x1, y1, paint);
        }
    }

    @Test
    public void aLinedPlanWithMoreThanTwoPointsLabelsTheFirstTwo() {
        CreateFloorPlan plan = new CreateFloorPlan(Robolectric.setupActivity(Activity.class));
        plan.setImageBitmap(Bitmap.createBitmap(480, 300, Bitmap.Config.ARGB_8888));
        plan.setLine(true);
        plan.setCalibrationPoints(new com.cydebex.spot.response.CalibrationPoint[] {
            new com.cydebex.spot.response.CalibrationPoint(40f, 40f),
            new com.cydebex.spot.response.CalibrationPoint(200f, 40f),
            new com.cydebex.spot.response.CalibrationPoint(200f, 200f)}, 480, 300);
        plan.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        plan.layout(0, 0, 480, 300);
        Frame frame = Frame.of(plan);
        assertEquals(3, frame.points.size());
        assertEquals(2, frame.labels.size());
    }
}
