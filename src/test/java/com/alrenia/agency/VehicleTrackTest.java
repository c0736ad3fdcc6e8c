/*
 * Tests track replay for an entered span and for one rental. fill types a span, given in minutes
 * before now, into the latest time dialog and stores the minute-rounded time in base. ok presses
 * the dialog button and waits for a toast. points then predicts how many 5-minute points a span
 * holds, using that same base. line and icons read the newest polyline and count markers with a
 * given icon, so each test can compare what the map drew with that prediction.
 */
package com.alrenia.agency;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.alrenia.agency.main.CarHistoryLocation2Activity;
import com.alrenia.agency.main.CarHistoryLocationActivity;
import com.alrenia.agency.util.DateUtil;
import com.amap.api.maps.AMap;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;

import androidx.test.platform.app.InstrumentationRegistry;

import stub.Host;
import stub.Server;

import static com.alrenia.agency.VehicleDetailTest.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Track replay: a span the user enters (CarHistoryLocationActivity) and one rental (CarHistoryLocation2Activity). */
@RunWith(RobolectricTestRunner.class)
public class VehicleTrackTest {
    /**
     * One minute in milliseconds.
     */
    static final long MIN = 60000;

    static Activity track() {
        Activity info = VehicleDetailTest.vehicle("13800000003", "20230001");
        // Host.nextStarted runs before the menu tap, and Host.follow then waits up to 3000 for the
        // screen that the tap opens.
        Host.nextStarted();
        VehicleDetailTest.menu(info, R.id.menu_history_location);
        Activity a = Host.follow(3000);
        assertTrue(a instanceof CarHistoryLocationActivity);
        return a;
    }

    /**
     * Set by fill and read by points(int, int), so the minute counts only line up after a fill.
     */
    static long base;

    /** Enters the span from-to (minutes before now) in the open time dialog. */
    static AlertDialog fill(int from, int to) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        int[] ids = {R.id.et_start_year, R.id.et_start_month, R.id.et_start_day, R.id.et_start_hour, R.id.et_start_minute,
                R.id.et_end_year, R.id.et_end_month, R.id.et_end_day, R.id.et_end_hour, R.id.et_end_minute};
        int[] fields = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY, Calendar.MINUTE};
        // Cuts now down to a whole minute, since the dialog has no seconds; e.g. 12:34:56.789
        // becomes 12:34:00.000.
        base = System.currentTimeMillis() / MIN * MIN;
        for (int i = 0; i < 10; i++) {
            Calendar c = Calendar.getInstance();
            // The first five ids take the start time (from), the last five the end time (to); from
            // 60 gives base minus 3,600,000 ms.
            c.setTimeInMillis(base - (i < 5 ? from : to) * MIN);
            // Calendar.MONTH counts from 0, so 1 is added for the month field; January is typed as
            // "1".
            VehicleDetailTest.type(d, ids[i], "" + (c.get(fields[i % 5]) + (i % 5 == 1 ? 1 : 0)));
        }
        return d;
    }

    /** Presses 确定 and waits for the whole track (or the refusal). */
    static void ok(AlertDialog d) {
        // The old toast is cleared first; otherwise the wait below would end at once on a stale
        // one.
        ShadowToast.reset();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Success and refusal both end in a toast, so waiting up to 10000 for any toast covers
        // both.
        Host.until(() -> App.toast() != null, 10000);
    }

    static void span(int from, int to) {
        ok(fill(from, to));
    }

    static void again(Activity a, int from, int to) {
        a.findViewById(R.id.tv_toolbar).performClick();
        // The toolbar tap reopens the time dialog, and settle lets it show before fill takes the
        // latest dialog.
        Host.settle(300);
        span(from, to);
    }

    /** How many 5-minute points the stand-in reports between two times. */
    static long points(long from, long to) {
        long step = 5 * MIN;
        // Counts the multiples of step between from and to, rounding the start up and the end
        // down. In minutes with step 5: from 62 and to 122 give 24 - 13 + 1 = 12 points.
        return to / step - (from + step - 1) / step + 1;
    }

    static long points(int from, int to) {
        return points(base - from * MIN, base - to * MIN);
    }

    static List<LatLng> line(AMap m) {
        // The last polyline is the newest one, so lines left by an earlier span or page do not
        // count.
        return m.getPolylines().get(m.getPolylines().size() - 1).getOptions().getPoints();
    }

    static int icons(AMap m, int res) {
        int n = 0;
        // Markers without an icon are skipped before getResId is read.
        for (Marker k : m.getMapScreenMarkers()) if (k.getOptions().getIcon() != null && k.getOptions().getIcon().getResId() == res) n++;
        return n;
    }

    @Test
    public void trackOfAnEnteredSpanIsDrawnWithStartAndEnd() {
        Activity a = track();
        span(60, 0);
        assertEquals("已无更多数据", App.toast());
        AMap m = map(a);
        assertEquals(points(60, 0), line(m).size());
        // There is one more marker than there are points on the line, and only one of them carries
        // the green start icon.
        assertEquals(points(60, 0) + 1, m.getMapScreenMarkers().size());
        assertEquals(1, icons(m, R.mipmap.gps_green));
        Marker end = m.getInfoWindowMarker();
        assertEquals(R.mipmap.gps_red, end.getOptions().getIcon().getResId());
        assertTrue(end.getSnippet().startsWith("结束时间:"));
    }

    @Test
    public void spanChecksRefuseEmptyFieldsAndMoreThanADay() {
        Activity a = track();
        AlertDialog d = fill(60, 0);
        // Clearing one field makes the dialog refuse the whole span.
        VehicleDetailTest.type(d, R.id.et_start_hour, "");
        ok(d);
        assertEquals("输入不能为空", App.toast());
        again(a, 2 * 24 * 60, 0);
        assertEquals("输入的时间请不要超过一天", App.toast());
        // A span of 26 hours is refused like two days, and neither draws a line.
        again(a, 26 * 60, 0);
        assertEquals("输入的时间请不要超过一天", App.toast());
        assertEquals(0, map(a).getPolylines().size());
    }

    @Test
    public void aLongSpanComesInPagesAndTheMapCentresOnTheNewestPoint() {
        Activity a = track();
        span(300, 0);
        AMap m = map(a);
        List<LatLng> line = line(m);
        // The newest polyline holds every point of the 5-hour span, and the camera sits on its
        // last point.
        assertEquals(points(300, 0), line.size());
        assertEquals(line.get(line.size() - 1).latitude, m.getCameraPosition().target.latitude, 1e-9);
        assertEquals(line.get(line.size() - 1).longitude, m.getCameraPosition().target.longitude, 1e-9);
    }

    @Test
    public void aSecondSpanShowsOnlyItsOwnTrack() {
        Activity a = track();
        span(60, 0);
        again(a, 180, 120);
        AMap m = map(a);
        assertEquals(points(180, 120), line(m).size());
        // One green icon means the first span's markers were removed before the second was drawn.
        assertEquals(1, icons(m, R.mipmap.gps_green));
        // A span five days back has no points: the toast says so, and the same map then holds no
        // markers.
        again(a, 5 * 24 * 60, 5 * 24 * 60 - 60);
        assertEquals("已无更多数据", App.toast());
        assertEquals(0, m.getMapScreenMarkers().size());
    }

    @Test
    public void aTrackReplyAfterTheScreenIsGoneDrawsNothing() {
        Activity a = track();
        AlertDialog d = fill(300, 0);
        // Holding the Server class lock across the click and the destroy keeps any Server code
        // that synchronizes on that class from replying until onDestroy has run.
        synchronized (Server.class) { // the reply comes after the screen is gone
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(a);
        }
        Host.settle(2000);
        assertEquals(0, map(a).getPolylines().size());
    }

    @Test
    public void trackOfOneRental() {
        Activity info = VehicleDetailTest.vehicle("13800000003", "20230002");
        ShadowToast.reset();
        VehicleDetailTest.rental(info, "陈一", 1);
        Activity a = Host.follow(3000);
        assertTrue(a instanceof CarHistoryLocation2Activity);
        Host.until(() -> App.toast() != null, 10000);
        assertEquals("已无更多数据", App.toast());
        AMap m = map(a);
        List<LatLng> line = line(m);
        // The rental's track is expected to run from order 501's start time until now.
        long start = DateUtil.parseDate(VehicleDetailTest.row("orders", "orderid", "501").s("starttime"));
        assertEquals(points(start, System.currentTimeMillis()), line.size());
        assertEquals(1, icons(m, R.mipmap.gps_green));
        assertEquals(1, icons(m, R.mipmap.gps_red));
        // Like the entered span, the rental track ends with the camera on its newest point.
        assertEquals(line.get(line.size() - 1).latitude, m.getCameraPosition().target.latitude, 1e-9);
    }
}
