package com.alrenia.agency;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alrenia.agency.main.CarInfoActivity;
import com.alrenia.agency.main.ShowCarActivity;
import com.alrenia.agency.main.ShowLastLocationActivity;
import com.amap.api.maps.AMap;
import com.amap.api.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;

import androidx.test.platform.app.InstrumentationRegistry;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;

import stub.Host;
import stub.Server;

import static com.alrenia.agency.VehicleDetailTest.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The vehicle map (ShowCarActivity) and the last position of a rental (ShowLastLocationActivity). */
@RunWith(RobolectricTestRunner.class)
public class VehicleMapTest {

    static Activity carMap() {
        // The account string is the one that the expected filter's customer C1 rows are compared
        // against; the drawer item opens the map, and fix is applied to that new activity before
        // any map is read.
        Activity main = VehicleDetailTest.list("13800000003");
        Activity a = VehicleDetailTest.fix(App.drawer(main, R.id.car_map));
        assertTrue(a instanceof ShowCarActivity);
        return a;
    }

    /** The codes of the vehicles on the map. */
    static Set<String> shown(Activity a) {
        // A TreeSet keeps the codes sorted, so a failing assertEquals prints both sets in the same
        // order.
        Set<String> s = new TreeSet<>();
        // Markers with no title are skipped, so the set holds only the vehicle codes, which is
        // what expected produces.
        for (Marker m : map(a).getMapScreenMarkers()) if (m.getTitle() != null) s.add(m.getTitle());
        return s;
    }

    /** The codes of the franchise's vehicles that pass the filter. */
    static Set<String> expected(Predicate<Server.R> p) {
        Set<String> s = new TreeSet<>();
        // Only rows of customer C1 count, whatever the filter; the filter then narrows them, e.g.
        // b.d("electricity") <= 20 for the map's default view.
        for (Server.R b : Server.table("bikes")) if (b.s("custid").equals("C1") && p.test(b)) s.add(b.s("bikecode"));
        return s;
    }

    static PopupWindow popup(View tapped) {
        tapped.performClick();
        // The click must show the popup before it returns, because Robolectric's latest popup
        // window is read right after it.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    static void sort(Activity a, int item) {
        ((ListView) popup(a.findViewById(R.id.tv_sort)).getContentView().findViewById(R.id.lv_sort)).performItemClick(null, item, 0);
        // Each filter change is followed by Host.settle before the markers are read again.
        Host.settle(1500);
    }

    @Test
    public void mapShowsLowBatteryVehiclesTheAreasAndMyPositionAndAMarkerOpensItsVehicle() {
        Activity a = carMap();
        // With no filter chosen, the map shows only vehicles at 20 or less charge.
        assertEquals(expected(b -> b.d("electricity") <= 20), shown(a));
        AMap m = map(a);
        assertEquals(2, m.getPolygons().size());
        assertEquals(30.27, m.getCameraPosition().target.latitude, 1e-9);
        Marker car = null;
        for (Marker k : m.getMapScreenMarkers()) if ("20230005".equals(k.getTitle())) car = k;
        m.clickMarker(car);
        assertEquals("[车        牌：20230005, 剩余电量：8%\n电池类型：XL-16, 车辆详情]", Host.texts(a.findViewById(R.id.map)).toString());
        a.findViewById(R.id.btn_car_info).performClick();
        Activity info = VehicleDetailTest.follow();
        assertTrue(info instanceof CarInfoActivity);
        assertTrue(VehicleDetailTest.window(info).contains("车牌:20230005"));
        assertEquals(3, ((RadioGroup) VehicleDetailTest.edit(info).findViewById(R.id.rg_battery_type)).getChildCount());
    }

    @Test
    public void mapFiltersByBatteryLevelRentStateAndBatteryType() {
        Activity a = carMap();
        // The 50% item widens the charge filter, and the power label then reads "50%".
        popup(a.findViewById(R.id.fl_show_car_electric_power)).getContentView().findViewById(R.id.show_car_ele_50).performClick();
        Host.settle(1500);
        assertEquals("50%", ((TextView) a.findViewById(R.id.tv_show_car_power)).getText().toString());
        assertEquals(expected(b -> b.d("electricity") <= 50), shown(a));
        popup(a.findViewById(R.id.fl_show_car_electric_power)).getContentView().findViewById(R.id.show_car_ele_100).performClick();
        Host.settle(1500);
        // 100% lifts the charge limit, so every C1 vehicle shows.
        assertEquals(expected(b -> true), shown(a));
        // Sort items map to rent states: 1 rented, 2 free and not disabled, 3 disabled.
        sort(a, 1);
        assertEquals("已出租", ((TextView) a.findViewById(R.id.tv_sort)).getText().toString());
        assertEquals(expected(b -> b.s("rented").equals("1")), shown(a));
        sort(a, 2);
        assertEquals(expected(b -> b.s("rented").equals("0") && b.s("disabled").equals("0")), shown(a));
        sort(a, 3);
        assertEquals(expected(b -> b.s("disabled").equals("1")), shown(a));
        // Item 0 clears the rent filter, so the battery-type check below is not combined with a
        // rent state.
        sort(a, 0);
        RecyclerView types = popup(a.findViewById(R.id.fl_show_car_electric_type)).getContentView().findViewById(R.id.show_car_ele_recycle);
        // The RecyclerView creates view holders only after measure and layout; without them
        // findViewHolderForAdapterPosition would return null.
        types.measure(0, 0);
        types.layout(0, 0, 1000, 1000);
        assertEquals(4, types.getAdapter().getItemCount());
        types.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.textElectricType).performClick();
        Host.settle(1500);
        // The label shows the chosen type, so expected can filter on the same string.
        String type = ((TextView) a.findViewById(R.id.tv_show_car_type)).getText().toString();
        assertEquals(expected(b -> b.s("batterytype").equals(type)), shown(a));
    }

    @Test
    public void aVehicleWithoutChargeShowsAsLowBattery() {
        Activity main = VehicleDetailTest.list("13800000003");
        // The charge is emptied before the map opens, so the map reads the empty value. That
        // vehicle's marker must still carry the 20% icon and count among the low-charge set.
        VehicleDetailTest.bike("1").put("electricity", "");
        Activity a = VehicleDetailTest.fix(App.drawer(main, R.id.car_map));
        for (Marker k : map(a).getMapScreenMarkers()) if ("20230001".equals(k.getTitle())) assertEquals(R.mipmap.ic_car20, k.getOptions().getIcon().getResId());
        assertEquals(expected(b -> b.d("electricity") <= 20), shown(a));
    }

    @Test
    public void leavingTheMapReleasesTheOrientationSensor() {
        SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // The rotation-vector sensor is added before the map opens, so the screen has a sensor to
        // register exactly one listener with.
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
        Activity a = carMap();
        assertEquals(1, shadowOf(sm).getListeners().size());
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(a);
        assertTrue(shadowOf(sm).getListeners().isEmpty());
    }

    @Test
    public void lastPositionOfAFinishedRental() {
        Activity info = VehicleDetailTest.vehicle("13800000003", "20230002");
        VehicleDetailTest.rental(info, "刘四", 1);
        // The rental row opens the last-position screen, and Host.follow waits up to 3000 for it.
        Activity last = VehicleDetailTest.fix(Host.follow(3000));
        assertTrue(last instanceof ShowLastLocationActivity);
        AMap m = map(last);
        Marker car = m.getInfoWindowMarker();
        assertEquals("车牌:20230002", car.getTitle());
        assertEquals(30.261259, car.getPosition().latitude, 1e-9);
        assertEquals("[车牌:20230002]", Host.texts(last.findViewById(R.id.map)).toString());
        // The circle centre matches the camera latitude that the vehicle map starts at.
        assertEquals(30.27, m.getCircles().get(0).getOptions().getCenter().latitude, 1e-9);
    }

    @Test
    public void lastPositionWithoutCoordinatesShowsNoVehicle() {
        // The screen is opened with null instead of coordinates, so no titled marker may appear.
        Activity last = VehicleDetailTest.fix(Host.open(ShowLastLocationActivity.class, null));
        assertEquals(Collections.emptySet(), shown(last));
    }
}
