/*
 * Checks, under Robolectric, the geometry and drawing rules behind the floor-plan screens. It
 * covers how FloorPlan's ScaleParams map image pixels to view pixels through fitting, zooming and
 * panning, how TestSummaryActivity buckets locator test errors, that locator and tracking plans
 * draw one icon per point, and that CircularProgressBar centres its ring. Each test builds a view
 * or activity and gives it a fixed size with layout. It then reads either the view's own state or
 * a Recorder canvas, which captures draw calls instead of painting them. points and result build
 * the input records the tests feed in.
 */
package com.cydebex.spot.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cydebex.spot.R;
import com.cydebex.spot.lib.imagezoom.ImageViewTouch;
import com.cydebex.spot.response.CalibrationPoint;
import com.cydebex.spot.response.LocatorPoint;
import com.cydebex.spot.response.LocatorTestResult;
import com.cydebex.spot.ui.components.CircularProgressBar;
import com.cydebex.spot.ui.components.FloorPlan;
import com.cydebex.spot.ui.components.LocatorFloorPlan;
import com.cydebex.spot.ui.components.TrackFloorPlan;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules the map jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class MapRulesTest {

    @Test
    public void imageAndViewCoordinatesMapBothWaysThroughZoomAndPan() {
        // setupActivity returns an activity already taken through create, start and resume, used
        // here only as the views' context.
        Activity activity = Robolectric.setupActivity(Activity.class);
        FloorPlan plan = new FloorPlan(activity);
        plan.setImageBitmap(Bitmap.createBitmap(1200, 800, Bitmap.Config.ARGB_8888));
        plan.setCalibrationPoints(new ArrayList<CalibrationPoint>(), 1200, 800);
        // A fixed 600 by 600 size is needed before the fit scale and offsets can be computed.
        layout(plan, 600, 600);

        // Fitted: 1200 x 800 in 600 x 600 is half size, centred with 100 above and below.
        ImageViewTouch.ScaleParams p = plan.mScaleParams;
        // The assertions read p, which was fetched before this call, so they rely on
        // UpdateScaleParams writing into that same object rather than replacing it.
        plan.UpdateScaleParams();
        // The scale is the smaller of 600/1200 and 600/800, so width fills the view and height
        // leaves 200 spare.
        assertEquals(0.5f, p.xScale, 1e-4);
        assertEquals(0.5f, p.yScale, 1e-4);
        assertEquals(0f, p.xOffset, 1e-3);
        assertEquals(100f, p.yOffset, 1e-3);

        // Zoomed twice about the centre: the centre of the image stays at the centre of the view.
        plan.setMaxScale(10);
        plan.zoomTo(2f, 200f);
        // Advances the main looper's clock by a second so anything the zoom posted there has run
        // before the scale is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        plan.UpdateScaleParams();
        assertEquals(2f, plan.getScale(), 1e-3);
        // getScale is relative to the fitted size, so the image-to-view factor becomes 0.5 times
        // 2, which is 1.
        assertEquals(1f, p.xScale, 1e-4);
        // The image centre (600, 400) maps to the view centre (300, 300), which means xOffset is
        // -300 and yOffset is -100.
        assertEquals(300f, 600 * p.xScale + p.xOffset, 0.5);
        assertEquals(300f, 400 * p.yScale + p.yOffset, 0.5);

        // Panned: the offsets follow the pan.
        plan.scrollBy(-50f, -30f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        plan.UpdateScaleParams();
        // The image moves by the same amounts passed to scrollBy: (300, 300) becomes (250, 270).
        assertEquals(250f, 600 * p.xScale + p.xOffset, 0.5);
        assertEquals(270f, 400 * p.yScale + p.yOffset, 0.5);
    }

    @Test
    public void locatorTestErrorsFallIntoFiveBucketsOfEstimatesOnly() {
        ArrayList<LocatorTestResult> results = new ArrayList<>();
        // This record's actual is "A", not "E", so it is left out of the buckets; counting it
        // would make the percentages out of 9 instead of 8.
        results.add(result("A", "6"));
        // Of the eight errors, 0 and 2 fall in 0-3, 3 in 3-5, 5 and 7 in 5-8, 8 in 8-10, and 10
        // and 40 in the last bucket. Each lower bound is inclusive, and each record is one eighth,
        // 12.5%.
        for (String error : new String[] {"0", "2", "3", "5", "7", "8", "10", "40"}) {
            results.add(result("E", error));
        }
        Bundle extras = new Bundle();
        // The summary screen reads its records from the extras under this key.
        extras.putSerializable("testdata", results);
        TestSummaryActivity summary = Robolectric.buildActivity(TestSummaryActivity.class,
                new Intent().putExtras(extras)).setup().get();
        ListView list = summary.findViewById(R.id.testsummarylist);
        String[] expected = {"0m-3m 25.0%", "3m-5m 12.5%", "5m-8m 25.0%", "8m-10m 12.5%",
                "More than 10m 25.0%"};
        for (int i = 0; i < 5; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(expected[i], ((TextView) row.findViewById(R.id.accuracyValue)).getText()
                    + " " + ((TextView) row.findViewById(R.id.percentValue)).getText());
        }
        // The date line shows dateTest1 with slashes in place of its dashes.
        assertEquals("Date : 01/03/2026",
                ((TextView) summary.findViewById(R.id.dateoftest)).getText().toString());
    }

    /**
     * Only actual and distance vary between records; every other field is identical.
     */
    private static LocatorTestResult result(String kind, String error) {
        LocatorTestResult r = new LocatorTestResult();
        r.testId = "1";
        r.actual = kind;
        r.floorNo = "1";
        r.floorName = "Ground floor";
        r.xCoordinate = "420";
        r.yCoordinate = "320";
        r.distance = error;
        r.dateTest = "10:00:00";
        r.dateTest1 = "01-03-2026";
        return r;
    }

    /**
     * EXACTLY specs followed by layout give the view precisely this size, as a parent would,
     * without attaching it to a window.
     */
    private static void layout(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    @Test
    public void trackedPointsAreAllDrawn() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        LocatorFloorPlan plan = new LocatorFloorPlan(activity);
        plan.setImageBitmap(Bitmap.createBitmap(1200, 800, Bitmap.Config.ARGB_8888));
        // The floor "1" passed here equals each point's floor_number.
        plan.setLocatorPoints(points(3), 1200, 800, "1", true, null);
        layout(plan, 600, 600);
        Recorder canvas = new Recorder();
        plan.onDraw(canvas);
        // Recorder counts only the drawBitmap(Bitmap, float, float, Paint) overload, so 3 means
        // one such call per point.
        assertEquals(3, canvas.bitmaps);

        TrackFloorPlan track = new TrackFloorPlan(activity);
        track.setImageBitmap(Bitmap.createBitmap(1200, 800, Bitmap.Config.ARGB_8888));
        track.setTrackingPoints(points(2), 1200, 800, "1");
        layout(track, 600, 600);
        // Setting five points after an earlier two must replace the list: five icons are expected,
        // not seven.
        track.setTrackingPoints(points(5), 1200, 800, "1");
        canvas = new Recorder();
        track.onDraw(canvas);
        assertEquals(5, canvas.bitmaps);
    }

    @Test
    public void progressRingIsCentredInItsView() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // A portrait size and a landscape size catch centring that uses the wrong axis.
        for (int[] size : new int[][] {{400, 600}, {600, 400}}) {
            CircularProgressBar bar = new CircularProgressBar(activity);
            bar.circularBackgroundEnable(true);
            bar.setCircularBgPaintColor(0xff302f2e);
            layout(bar, size[0], size[1]);
            Recorder canvas = new Recorder();
            bar.draw(canvas);
            // dx and dy are sums of every translate call, so the net shift must land at the view's
            // centre.
            assertEquals(bar.getMeasuredWidth() / 2f, canvas.dx, 0.5f);
            assertEquals(bar.getMeasuredHeight() / 2f, canvas.dy, 0.5f);
            for (PointF centre : canvas.circles) {
                assertEquals(new PointF(canvas.arc.centerX(), canvas.arc.centerY()), centre);
            }
            // With the background enabled, exactly two circles are drawn, and each shares the
            // arc's centre.
            assertEquals(2, canvas.circles.size());
        }
    }

    private static ArrayList<LocatorPoint> points(int n) {
        ArrayList<LocatorPoint> points = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            // Points sit 100 apart along x at y 200, well inside the 1200 by 800 image.
            LocatorPoint p = new LocatorPoint(100 + 100 * i, 200);
            p.mac = "020000000000";
            p.floor_number = "1";
            p.iconLocator = R.drawable.spot5blue;
            points.add(p);
        }
        return points;
    }

    /** Records what a view draws: icons, the translation, circle centres and the arc. */
    private static class Recorder extends Canvas {
        int bitmaps;
        float dx, dy;
        RectF arc;
        ArrayList<PointF> circles = new ArrayList<>();

        Recorder() {
            // The backing 600 by 600 bitmap gives Canvas a valid target for calls Recorder does
            // not override.
            super(Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
            bitmaps++;
        }

        @Override
        public void translate(float x, float y) {
            // The shift is accumulated and never passed to Canvas, so later coordinates are
            // recorded unshifted.
            dx += x;
            dy += y;
        }

        @Override
        public void drawCircle(float cx, float cy, float radius, Paint paint) {
            circles.add(new PointF(cx, cy));
        }

        @Override
        public void drawArc(RectF oval, float start, float sweep, boolean useCenter, Paint paint) {
            // Copied so that later changes to the caller's RectF don't alter the recorded arc.
            arc = new RectF(oval);
        }
    }
}
