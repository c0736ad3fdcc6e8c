/*
 * Shows a paged list of one agency's vehicles and lets the user filter, search, refresh, page
 * through and add vehicles, and switch between the agencies linked to the account. Each data load
 * goes through the network helper doHttp, and its callback posts codes to the shared handler,
 * which then does the UI work. A successful car query triggers a chain of messages: the
 * rented-count query, then the agency query, then the agency popup build. The fields page,
 * bikeCode and iswhich hold the current query, and every load, refresh and load-more reads or
 * resets them. The drawer menu, back-button behaviour and agency switching all depend on roleType,
 * which is read from preferences at start-up.
 */
package com.alrenia.agency.main;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.alrenia.agency.R;
import com.alrenia.agency.adapter.MainAdapter;
import com.alrenia.agency.ble.ScanActivity;
import com.alrenia.agency.callback.QuickLoadCallBack;
import com.alrenia.agency.util.DialogUtil;
import com.alrenia.agency.util.FormatUtil;
import com.alrenia.agency.util.NetUtil;
import com.alrenia.agency.view.FlowRadioGroup;
import com.alrenia.agency.view.XListView;
import com.alrenia.agency.zxing.activity.CaptureActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.util.DensityUtil;
import org.xutils.http.RequestParams;

/**
 * Implements the drawer-menu listener and the pull-to-refresh/load-more listener of XListView, so
 * this activity itself receives those callbacks.
 */
public class MainActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener, XListView.IXListViewListener{

    private final String TAG = "MainActivity";
    private DrawerLayout drawer;
    private XListView mListView;
    private NavigationView navigationView;
    private FloatingActionButton fab;
    private ActionBarDrawerToggle toggle;
    private Spinner lockType;
    private PopupWindow mpopupWindow;
    private TextView total_rented;
    private TextView tvSort;
    private LinearLayout llsort;
    private LinearLayout llAgency;
    private ImageView iv_username;
    private TextView tv_username;
    private TextView tvAgency;
    private Spinner agencySpinner;

    private SearchView sv_car;
    /**
     * Hold the last values produced by the car-number and licence-plate scans; the add dialog
     * reads its own edit fields, not these.
     */
    private String carNumber = "", licencePlate = "";
    private EditText et_car_number, et_licence_plate, et_imei, et_ble_address;
    private TextView tvScanCarNumber, tvScanLicencePlate;
    /**
     * Lock type chosen in the add-car dialog: 0 or 1 from the radio buttons, and -1 when nothing
     * is chosen; it is reset to -1 after either dialog button.
     */
    private int type = -1;
    private MainAdapter adapter;
    private String addImei, addBleAddress;
    /**
     * Current status filter as text "0" to "3". It matches the positions in sortList and is sent
     * as the filter case in getCarInfoByAgency.
     */
    private String iswhich = "0";
    /**
     * Current page number (1-based). A refresh resets it to 1 and load-more adds 1, and
     * REFUSH_OR_ADD reads it to decide between replacing and appending rows.
     */
    private int page = 1;
    /**
     * Search text sent as bikecode; the empty string means no search. A refresh and a filter
     * change clear it, while load-more keeps it so paging stays within the search.
     */
    private String bikeCode = "";
    private int rentedTatal = 0;

    private static final int GET_UPDATE_INFO = 1;
    private static final int GET_AGENCY_INFO = 2;
    private static final int ADD_CAR = 3;
    private static final int GET_CAR = 4;
    /**
     * While 1, an agency query also rebuilds the agency popup and sets the agency label; a
     * successful switchAgency sets it to 0 so later queries only refresh the data.
     */
    private int flag = 1;
    private ArrayAdapter<String> kindAdapter;
    private ArrayAdapter<String> agencyAdapter;
    private ArrayList<String> sortList = new ArrayList<>();
    private ArrayList<String> agencySpinnerList = new ArrayList<>();
    /**
     * Rows of the most recent car query; the REFUSH_OR_ADD message hands it to the adapter.
     */
    private ArrayList<JSONObject> carList = new ArrayList<>();
    private String truename = "";
    /**
     * Time of the first back press in the double-press-to-exit check; 0 makes the first press
     * always show the hint.
     */
    private long exitTime = 0;
    /**
     * Agency entries shown in the popup. Index 0 is the user's own customer and the linked
     * relations follow, kept in the same order as agencySpinnerList so one click position indexes
     * both.
     */
    private ArrayList<JSONObject> relations = new ArrayList<>();
    private ArrayList<JSONObject> userRelations = new ArrayList<>();
    public static final String RETENTEDSTATUS = "retentedStatus";
    private String rolecode = "";
    /**
     * Static, so one double-click window is shared by every instance of this activity.
     */
    private static long lastClickTime;

    private ListView listView;
    private View popContentView;
    private String districts = "";

    private PopupWindow agencyPop;
    private ListView agencyLv;
    private View agencyContentView;
    private JSONObject ownCustomer;
    private JSONObject customer;
    /**
     * Row total from the first page of the latest car query, and (selc) the filter index it
     * belongs to; UPDETA_TOTAL shows both in the sort label.
     */
    private int spTotal = 0;
    private int selc = 0;
    private String selectedBatteryType = "";
    /**
     * Battery type names from the server. While null, the add-car dialog cannot be built and
     * opening it fetches them first.
     */
    private JSONArray batterytypes;

    private final int REFASH_DATA = 6;
    private final int ADD_DATA = 7;
    private final int REFUSH_OR_ADD = 8;
    private final int GET_TOTAL_RENTED = 9;
    private final int UPDETA_TOTAL_RENTED = 16;
    private final int UPDETA_TOTAL = 18;
    private final int UPDETA_AGENCY_INFO = 9997;
    private final int READ_UPDATE_INFO = 17;

    private final int CAR_NUMBER = 9989;
    private final int LICENCE_PLATE = 9990;
    private final int RESULT_SCAN = 9991;
    private final int RESULT_QR = 9992;

    /**
     * Runs on the thread that created the activity, so network callbacks post codes here instead
     * of touching views themselves. The codes chain: UPDETA_TOTAL_RENTED fetches the rented count,
     * GET_TOTAL_RENTED shows it and sends UPDETA_AGENCY_INFO, and that fetch can send
     * GET_AGENCY_INFO to build the agency popup.
     */
    public Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case GET_UPDATE_INFO:
                    update(false);
                    break;
                case GET_AGENCY_INFO:
                    setAgencyLv();
                    break;
                case ADD_CAR:
                    addCarDialog();
                    break;
                case GET_CAR:
                    bikeCode = "";
                    // GET_CAR reloads with no search and with filter "0" but keeps the current
                    // page value.
                    getCarInfoByAgency(bikeCode, page, "0");
                    break;
                case REFASH_DATA:
                    // A refresh drops any search text and returns to page 1 with the current
                    // filter. onLoad stops the list's spinners as soon as the request is sent, not
                    // when it answers.
                    bikeCode = "";
                    page = 1;
                    getCarInfoByAgency(bikeCode, page, iswhich);
                    onLoad();
                    break;
                case ADD_DATA:
                    getCarInfoByAgency(bikeCode, page, iswhich);
                    onLoad();
                    break;
                case REFUSH_OR_ADD:
                    // Checks the field page when the message is handled. Page 1 replaces the list
                    // contents; any later page appends, so load-more extends the list.
                    if (page == 1){
                        adapter.refresh(carList);
                    }else {
                        adapter.addData(carList);
                    
                    }
                    break;
                case GET_TOTAL_RENTED:
                    total_rented.setText("当前租车:"+rentedTatal+"人");
                    handler.sendEmptyMessage(UPDETA_AGENCY_INFO);
                    break;
                case UPDETA_TOTAL_RENTED:
                    getRentedTatal();
                    break;
                case UPDETA_TOTAL:
                    updateSortSpinner(selc,spTotal);
                    break;
                case UPDETA_AGENCY_INFO:
                    getAgencyInfo();
                    break;
                case READ_UPDATE_INFO:
                    update(true);
                    break;
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK){
            String result = "";
            switch (requestCode){
                case CAR_NUMBER:
                    // All whitespace is removed first. If the text contains the marker before the
                    // brace, the car number is what follows it with every "}" removed; otherwise
                    // the two fixed download-link prefixes are cut off and the rest is taken as
                    // the number.
                    result = data.getStringExtra("result").replaceAll("\\s*", "");
                    Log.e("jj", "result "+result);
                    String[] cn = result.split("\\$zupig\\{");
                    Log.e("jj", cn.length+"");
                    if (cn.length > 1){
                        carNumber = cn[1].replace("}", "");
                    }else {
                        carNumber = result.replace("http://www.fleet.example/index.php/Fleet/AppCustomer/download/","");
                        carNumber = carNumber.replace("http://www.fleet.example/public/download.html?id=","");
                    }
                    et_car_number.setText(carNumber);
                    break;
                case LICENCE_PLATE:
                    licencePlate = data.getStringExtra("result");
                    et_licence_plate.setText(licencePlate);
                    break;
                case RESULT_SCAN:
                    addBleAddress = data.getStringExtra("bleAddress");
                    // Colons are removed so a scanned address in the form AA:BB:CC:DD:EE:FF
                    // becomes the 12-character form typed into the dialog.
                    addBleAddress = addBleAddress.replace(":", "");
                    et_ble_address.setText(addBleAddress);
                    break;

                case RESULT_QR:
                    addImei = data.getStringExtra("result").replaceAll("\\s*", "");
                    // Only text containing "IMEI" is parsed; anything else is placed in the IMEI
                    // field unchanged. The part before "SN" with "IMEI:" removed is kept as the
                    // IMEI.
                    if (addImei.contains("IMEI")){
                        String[] split = addImei.split("SN");
                        addImei = split[0].replace("IMEI:", "");
                        // the Bluetooth address is the last 12 IMEI digits with byte pairs in reverse order
                        int le = addImei.length() - 1;
                        // Needs at least 12 characters. Example: for "123456789012345", le is 14
                        // and the pairs taken are 45, 23, 01, 89, 67, 45, giving "452301896745".
                        String blea = "";
                        blea += addImei.substring(le-1, le+1);
                        blea += addImei.substring(le-3, le-1);
                        blea += addImei.substring(le-5, le-3);
                        blea += addImei.substring(le-7, le-5);
                        blea += addImei.substring(le-9, le-7);
                        blea += addImei.substring(le-11, le-9);
                        addBleAddress = blea;
                        et_ble_address.setText(addBleAddress);
                    }

                    et_imei.setText(addImei);
                    break;

                default:
                    break;
            }
        }else if (resultCode == 0x000100){
            // The "" prefix turns a missing extra into the text "null" rather than a null
            // reference. The chosen name is looked up among the linked relations by custname; with
            // no match the user's own customer is selected.
            String cityName = ""+data.getStringExtra("CityName");
            boolean found = false;
            for (JSONObject json : userRelations) {
                String custname = json.optString("custname");
                Log.e(TAG,"name : "+custname);
                if (cityName.equals(custname)) {
                    switchAgency(json.optString("custid"),custname);
                    found = true;
                    break;
                }
            }
            if (!found){
                switchAgency(ownCustomer.optString("custid"),ownCustomer.optString("custname"));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initData();
        initView();
    }


    @Override
    public void onBackPressed() {
        // Roles 0 and 1 opened this screen from MainGlyActivity, so the current agency label goes
        // back as the result. Other roles close the drawer first, and otherwise need two presses
        // within 3 seconds to finish.
        if (roleType == 0 || roleType == 1) {
            Intent intent = new Intent(this,MainGlyActivity.class);
            intent.putExtra("custname",tvAgency.getText());
            setResult(RESULT_OK, intent);
            super.onBackPressed();
        }else {
            if (drawer.isDrawerOpen(GravityCompat.START)) {
                drawer.closeDrawer(GravityCompat.START);
            }else {
                if (System.currentTimeMillis() - exitTime > 3000){
                    Toast.makeText(MainActivity.this, "再按一次退出应用", Toast.LENGTH_SHORT).show();
                    exitTime = System.currentTimeMillis();
                }else {
                    finish();
                }

            }
        }
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        switch (item.getItemId()) {
            // The order, map and rental-state screens receive districts, the JSON array text
            // stored by the last agency query, which is empty until that query succeeds.
            case R.id.rent_order:
                Intent intent = new Intent(this, CarRentingOrderActivity.class);
                intent.putExtra("districts",districts);
                startActivity(intent);
                break;
            case R.id.car_map:
                Intent intent2 = new Intent(this, ShowCarActivity.class);
                intent2.putExtra("districts",districts);
                startActivity(intent2);
                break;
            case R.id.rent_record:
                startActivity(new Intent(this,CarRentRecordActivity.class));
                break;
            case R.id.more:
                startActivity(new Intent(this,MoreActivity.class));
                break;
            case R.id.cash_manager:
                startActivity(new Intent(this,CashManagerActivity.class));
                break;
            case R.id.customer_manager:
                startActivity(new Intent(this,CustomerManagerActivity.class));
                break;
            case R.id.month_card_order:
                startActivity(new Intent(this,MonthCardOrderActivity.class));
                break;
            case R.id.consumer_phone:
                startActivity(new Intent(this,ConsumerPhoneActivity.class));
                break;
            case R.id.notice_manager:
                startActivity(new Intent(this,NoticeActivity.class));
                break;
            case R.id.suggestions:
                startActivity(new Intent(this,SuggestionsActivity.class));
                break;
            case R.id.car_problem:
                startActivity(new Intent(this,CarProblemActivity.class));
                break;
            case R.id.verify_manager:
                startActivity(new Intent(this,VerifyManagerActivity.class));
                break;
            case R.id.server_manager:
                startActivity(new Intent(this,ServerManagerActivity.class));
                break;
            case R.id.long_rent_apply:
                startActivity(new Intent(this,LongRentApplyActivity.class));
                break;
            case R.id.long_rent_order:
                startActivity(new Intent(this,CarLongRentingOrderActivity.class));
                break;
            case R.id.rent_cars_status:
                Intent i = new Intent(this,CarsRentStateActivity.class);
                i.putExtra("districts",districts);
                startActivity(i);
                break;
            case R.id.main_setting:
                startActivity(new Intent(this,SettingActivity.class));
                break;
        }

        // Closes the drawer for every item, including ids with no case, and returns true so the
        // item shows as selected.
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    private void initData() {
        // Session values come from the preferences field sp. An empty roleType is stored as -1,
        // which matches no special role branch; text that is not a number would make parseInt
        // throw.
        token = sp.getString("token","");
        username = sp.getString("username","");
        truename = sp.getString("truename","");
        rolecode = sp.getString("rolecode","");
        if (!sp.getString("roleType","").equals("")) {
            roleType = Integer.parseInt(sp.getString("roleType",""));
        }else {
            roleType = -1;
        }
        // Loads battery types early so the add-car dialog can usually open without waiting; false
        // means no dialog is opened when they arrive.
        getBattery(false);
        tvAgency = (TextView) findViewById(R.id.tv_agency);
        // Roles 0 and 1 take the agency name from the launching intent. Other roles post
        // GET_UPDATE_INFO, which runs update(false).
        if (roleType == 0 || roleType == 1){
            String str = getIntent().getStringExtra("custname");
            tvAgency.setText(str);
        }else {
            handler.sendEmptyMessage(GET_UPDATE_INFO);
        }
    }

    private void initView() {
        // RETENTEDSTATUS picks the starting filter: 1 selects "1" and 2 selects "2"; any other
        // value keeps "0". The first car query is sent at the end with page 1 and no search.
        int state = getIntent().getIntExtra(RETENTEDSTATUS,0);
        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        llsort = (LinearLayout) findViewById(R.id.ll_sort);
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        // Roles 0 and 1 get a toolbar with back navigation and a locked-closed drawer; every other
        // role gets the drawer toggle and a role menu.
        if (roleType == 0 || roleType == 1){
            initToolbar(true, "车辆管理", "");
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }else {
            initToolbar(false, "车辆管理", "");
            setDrawer();
        }
        setRecyclerView();
        setFab();
        setSpinner();
        if (state == 1){
            iswhich = "1";
        }else if (state == 2){
            iswhich = "2";
        }
        getCarInfoByAgency(bikeCode, page, iswhich);
    }

    @Override
    protected void initToolbar(boolean isMain, String title, String subTitle) {
        super.initToolbar(isMain, title, subTitle);
        sv_car = (SearchView) findViewById(R.id.sv_car);
        sv_car.setIconifiedByDefault(true);
        sv_car.setSubmitButtonEnabled(false);
        sv_car.setQueryHint("输入车牌!");
        sv_car.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // A submitted search clears the shown rows at once and starts over at page 1 with
                // no status filter. Returning false leaves the search view's default submit
                // handling in place.
                adapter.getData().clear();
                adapter.notifyDataSetChanged();
                bikeCode = query;
                page = 1;
                iswhich = "0";
                getCarInfoByAgency(query, 1, "0");
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning true marks text changes as handled, so typing starts no query; only
                // submitting does.
                return true;
            }
        });

        total_rented = (TextView) findViewById(R.id.tv_total_rented);
        tvSort = (TextView) findViewById(R.id.tv_sort);
        tvSort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sort popup is built in setSpinner, which runs after this method, so it
                // exists by the time the label can be clicked.
                int[] ints = calculatePopWindowPos(llsort,popContentView);
                mpopupWindow.showAtLocation(llsort, Gravity.NO_GRAVITY,
                        ints[0], ints[1]);
            }
        });
        llAgency = (LinearLayout) findViewById(R.id.ll_agency);
        llAgency.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With 10 or more linked relations, a searchable list screen is opened with
                // request code 2 and its answer arrives in onActivityResult. With fewer, the
                // dropdown popup is used, and it exists only after setAgencyLv has run.
                if (userRelations.size()>=10){
                    Intent intent = new Intent(MainActivity.this, SearchLocationActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putStringArrayList("CityList", agencySpinnerList);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, 2);
                } else {
                    if (agencyPop != null)
                        agencyPop.showAsDropDown(llAgency, 0, 0);
                }
            }
        });
        if (roleType == 0 || roleType == 1){
            // For roles 0 and 1 the toolbar arrow does the same as the back button: it returns the
            // current agency name and finishes.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MainActivity.this,MainGlyActivity.class);
                    intent.putExtra("custname",tvAgency.getText());
                    setResult(RESULT_OK,intent);
                    finish();
                }
            });
        }
    }

    private void setDrawer() {

        // The toggle links the drawer to the toolbar button, and syncState sets its icon to the
        // drawer's current state. A null tint list keeps the menu icons' own colours.
        toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        navigationView.setItemIconTintList(null);
        drawer.setDrawerListener(toggle);
        toggle.syncState();
        navigationView.setNavigationItemSelectedListener(this);
        View headerView = navigationView.getHeaderView(0);
        iv_username = (ImageView) headerView.findViewById(R.id.iv_username);
        tv_username = (TextView) headerView.findViewById(R.id.tv_username);
        tv_username.setText(truename);

        try {
            // The menu is cleared and refilled by role: 2 and 7 use the repair menu, 3 the record
            // menu and 4 the customer menu. Any other role is left with an empty menu, and errors
            // while inflating are only logged.
            navigationView.getMenu().clear();
            switch (roleType){
                case 2:
                    navigationView.inflateMenu(R.menu.activity_main_role_repair);
                    break;
                case 3:
                    navigationView.inflateMenu(R.menu.activity_main_role_record);
                    break;
                case 4:
                    navigationView.inflateMenu(R.menu.activity_main_role_customer);
                    break;
                case 7:
                    navigationView.inflateMenu(R.menu.activity_main_role_repair);
                    break;
            }
        }catch (Exception e){
            Log.e(TAG,e.getMessage());
        }
    }


    /**
     * Labels the sort control with the chosen filter's name and its row count. Example: pos 2 with
     * total 15 shows the rented label followed by "(15)". Positions outside 0 to 3 leave the text
     * unchanged.
     */
    private void updateSortSpinner(int pos, int total) {
        switch (pos) {
            case 0:
                tvSort.setText("全部"+"("+total+")");
                break;
            case 1:
                tvSort.setText("未出租"+"("+total+")");
                break;
            case 2:
                tvSort.setText("已出租"+"("+total+")");
                break;
            case 3:
                tvSort.setText("未启用"+"("+total+")");
                break;
        }
    }

    /**
     * Runs after each agency query while flag is 1. It rebuilds the popup, and its adapter is
     * backed by agencySpinnerList, which setAgencySpinnerList refills before the adapter is
     * attached.
     */
    private void setAgencyLv() {
        agencyContentView = View.inflate(this, R.layout.popup_agency, null);
        agencyLv = (ListView) agencyContentView.findViewById(R.id.lv_agency);
        agencyLv.setDividerHeight(0);
        agencyAdapter = new ArrayAdapter<String>(this, R.layout.spinner_main_agency, agencySpinnerList);
        agencyPop = new PopupWindow(agencyContentView, org.xutils.common.util.DensityUtil.dip2px(175), ViewGroup.LayoutParams.WRAP_CONTENT, true);
        agencyPop.setFocusable(true);
        agencyPop.setOutsideTouchable(true);
        agencyPop.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        agencyLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                agencyPop.dismiss();
                // The click position indexes relations and agencySpinnerList alike because both
                // are filled in the same order.
                String custId = relations.get(position).optString("custid");
                switchAgency(custId,agencySpinnerList.get(position));
            }
        });
        // Only roles 0, 3, 4 and 7 may open the agency selector; for other roles the row is made
        // unclickable.
        if (roleType == 0 || roleType == 3 || roleType ==4 || roleType == 7){
            llAgency.setClickable(true);
            llAgency.setEnabled(true);
        }else {
            llAgency.setClickable(false);
            llAgency.setEnabled(false);
        }
        setAgencySpinnerList(userRelations);
        agencyLv.setAdapter(agencyAdapter);
    }

    private void setSpinner(){

        // The four labels are in the same order as the iswhich codes "0" to "3", so the clicked
        // position becomes the filter directly.
        sortList.add("全部");
        sortList.add("未出租");
        sortList.add("已出租");
        sortList.add("未启用");
        popContentView = View.inflate(this, R.layout.popup_spinner, null);
        listView = (ListView) popContentView.findViewById(R.id.lv_sort);
        listView.setDividerHeight(0);
        kindAdapter = new ArrayAdapter<String>(this, R.layout.spinner_main_sort, sortList);
        // Focusable and touchable outside with a transparent background, so a tap outside closes
        // the popup.
        mpopupWindow = new PopupWindow(popContentView, DensityUtil.dip2px(60), ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mpopupWindow.setFocusable(true);
        mpopupWindow.setOutsideTouchable(true);
        mpopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        listView.setAdapter(kindAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A new filter resets to page 1 and clears the search, so results are never mixed
                // across filters.
                page = 1;
                bikeCode = "";
                iswhich = position+"";
                mpopupWindow.dismiss();
                getCarInfoByAgency(bikeCode, page, iswhich);
            }
        });
    }

    private void setRecyclerView() {

        mListView = (XListView) findViewById(R.id.xListView);
        mListView.setPullLoadEnable(true);
        ArrayList<JSONObject> list = new ArrayList<>();
        setRecyclerViewData(list);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(MainActivity.this,CarInfoActivity.class);
                // The adapter index is the click position minus one. The detail screen also gets
                // districts and the battery types as JSON text, or null while they are unknown.
                intent.putExtra("bikeid",adapter.getData().get(position-1).optString("bikeid"));
                intent.putExtra("districts",districts);
                intent.putExtra("batteryTypes",batterytypes == null ? null : batterytypes.toString());
                startActivity(intent);
            }
        });
    }

    private void setRecyclerViewData(ArrayList<JSONObject> list) {
        // A new adapter with the given list replaces the old one, and the list's refresh and
        // load-more callbacks come to this activity.
        adapter = null;
        adapter = new MainAdapter(MainActivity.this, list);
        mListView.setAdapter(adapter);
        mListView.setXListViewListener(this);
    }

    private void setFab() {

        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicks within 2 seconds of the last accepted one are dropped so a double tap
                // opens only one dialog.
                if (isFastDoubleClick()){
                   return;
                }
                handler.sendEmptyMessage(ADD_CAR);
            }
        });
    }

    private void addCarDialog() {
        // Without battery types the dialog cannot list them, so they are fetched and
        // getBattery(true) calls this method again on success.
        if (batterytypes == null) {
            getBattery(true);
        }else {
            // Cleared each time so a type chosen in an earlier dialog is not submitted by mistake.
            // The edit fields are stored in fields so onActivityResult can fill them with scan
            // results.
            selectedBatteryType = "";
            View view = LayoutInflater.from(this).inflate(R.layout.dialog_main_add_car, null);
            et_car_number = (EditText) view.findViewById(R.id.et_car_number);
            et_licence_plate = (EditText) view.findViewById(R.id.et_licence_plate);
            et_imei = (EditText) view.findViewById(R.id.et_imei);
            TextView tvQr = (TextView) view.findViewById(R.id.tv_qr);
            et_ble_address = (EditText) view.findViewById(R.id.et_ble_address);
            TextView tvScan = (TextView) view.findViewById(R.id.tv_scan);
            tvScanCarNumber = (TextView) view.findViewById(R.id.tv_scan_car_number);
            tvScanLicencePlate = (TextView) view.findViewById(R.id.tv_scan_licence_plate);
            final RadioGroup lockType = (RadioGroup) view.findViewById(R.id.rg_lock_type);
            FlowRadioGroup batterys = (FlowRadioGroup) view.findViewById(R.id.rg_battery_type);
            // Each battery type becomes a radio button. An entry that is not a string is skipped.
            for (int i = 0; i < batterytypes.length(); i++) {
                try {
                    String str = (String) batterytypes.get(i);
                    RadioButton rbBtn = new RadioButton(this);
                    rbBtn.setText(str);
                    rbBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP,13);
                    batterys.addView(rbBtn);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            lockType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    switch (checkedId) {
                        case R.id.rb_type1:
                            type = 0;
                            break;
                        case R.id.rb_type2:
                            type = 1;
                            break;

                    }
                }

            });

            batterys.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    RadioButton rb = (RadioButton) group.findViewById(checkedId);
                    // The selected button's label is the battery type that is sent, so it must
                    // equal the name received from the server.
                    selectedBatteryType = (String) rb.getText();
                }
            });

            // Each scan button uses its own request code, and onActivityResult routes the result
            // into the matching field by that code.
            tvScanCarNumber.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivityForResult(new Intent(MainActivity.this, CaptureActivity.class), CAR_NUMBER);
                }
            });
            tvScanLicencePlate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivityForResult(new Intent(MainActivity.this, CaptureActivity.class), LICENCE_PLATE);
                }
            });
            tvQr.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivityForResult(new Intent(MainActivity.this, CaptureActivity.class), RESULT_QR);
                }
            });
            tvScan.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivityForResult(new Intent(MainActivity.this, ScanActivity.class), RESULT_SCAN);
                }
            });

            new AlertDialog.Builder( this)
                    .setTitle("添加车辆")
                    .setView(view)
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // All four fields must be non-empty after trimming, and then a lock
                            // type and a battery type must be chosen. Only then is the request
                            // sent. Each failing check shows a toast instead.
                            String carNumber = et_car_number.getText().toString().trim();
                            String licencePlate = et_licence_plate.getText().toString().trim();
                            String imei = et_imei.getText().toString().trim();
                            String bluetoothAddress = et_ble_address.getText().toString().trim();
                            if (!TextUtils.isEmpty(carNumber) && !TextUtils.isEmpty(licencePlate) && !TextUtils.isEmpty(imei) && !TextUtils.isEmpty(bluetoothAddress)) {
                                if (type == -1) {
                                    Toast.makeText(MainActivity.this, "请选择锁类型!", Toast.LENGTH_SHORT).show();
                                }else if (selectedBatteryType.equals("")) {
                                    Toast.makeText(MainActivity.this, "请选择电池类型!", Toast.LENGTH_SHORT).show();
                                }else {
                                    addCarInfo(carNumber, licencePlate, imei, bluetoothAddress, type, selectedBatteryType);
                                }
                            } else {
                                Toast.makeText(MainActivity.this,"输入不能为空!", Toast.LENGTH_SHORT).show();
                            }
                            // Reset on both buttons so the next dialog starts with no lock type
                            // chosen.
                            type = -1;
                        }
                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    type = -1;
                }
            }).setCancelable(false).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 1: after the permission answer, if GPS is off the user is offered the
        // location settings screen.
        if (requestCode == 1) {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            boolean ok = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (!ok) {
                new AlertDialog.Builder(this)
                        .setTitle("提示")
                        .setMessage("打开定位，可以看到你和车辆的位置哦！")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivityForResult(intent, 8);
                            }
                        })
                        .setCancelable(false)
                        .show();
            }
        }
    }



    @Override
    public void onRefresh() {
        // Waits one second before starting over at page 1. REFASH_DATA also clears the search
        // text.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                page = 1;
                handler.sendEmptyMessage(REFASH_DATA);
            }
        }, 1000);
    }

    @Override
    public void onLoadMore() {
        // Advances page one second later, and ADD_DATA fetches it with the current search and
        // filter so the rows are appended.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                page += 1;
                handler.sendEmptyMessage(ADD_DATA);
                Log.e("onLoadMore","onLoadMore");
            }
        }, 1000);
    }

    private void onLoad() {
        // Stops both the refresh and the load-more indicator, since this is called for either
        // action.
        mListView.stopRefresh();
        mListView.stopLoadMore();
        mListView.setRefreshTime("刚刚");
    }

    /**
     * 添加车辆
     *
     * @param carNumber
     * @param licencePlate
     * @param imei
     * @param bluetoothAddress
     */
    private void addCarInfo(final String carNumber, final String licencePlate, final String imei, final String bluetoothAddress, final int lockType,final String batteryType) {

        // Without a connection nothing is sent, and the open progress dialog is only shown once
        // the request is about to go out.
        if (!NetUtil.hasNet(this)) {
            Toast.makeText(this, "请连接网络", Toast.LENGTH_SHORT).show();
            return;
        }

        DialogUtil.showProgressDialog(this, "正在添加电动车");
        RequestParams params = new RequestParams("http://app.fleet.example/android/appcustomer/bike/addBike.json");
        params.addBodyParameter("bikecode", carNumber);
        params.addBodyParameter("vin", licencePlate);
        params.addBodyParameter("bluetooth", bluetoothAddress);
        params.addBodyParameter("imei", imei);
        params.addBodyParameter("locktype", lockType+"");
        params.addBodyParameter("batterytype", batteryType);
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String result) {
                Log.i("添加车辆回调", result);
                DialogUtil.dismissProgressDialog();
                try {
                    JSONObject object = new JSONObject(result);
                    // Status "1" means added, and the list is reloaded from page 1. With status
                    // "0", error code 60001 triggers quickLogin, and on success the same add is
                    // sent again with the same arguments; if quickLogin fails, reLogin is called.
                    // Other error codes show the server message.
                    switch (object.getString("status")) {
                        case "1":
                            Toast.makeText(MainActivity.this, "添加成功", Toast.LENGTH_SHORT).show();
                            selectedBatteryType = "";
                            onRefresh();
                            break;
                        case "0":
                            String errorCode = object.optString("errorcode");
                            String msg = object.optString("msg");
                            if (errorCode.equals("60001")) {
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean o) {
                                        if (o){
                                            addCarInfo(carNumber, licencePlate, imei, bluetoothAddress,lockType,batteryType);
                                        }else {
                                            reLogin(MainActivity.this);
                                        }
                                    }
                                });
                            } else {
                                Toast.makeText(MainActivity.this, "" + msg, Toast.LENGTH_SHORT).show();
                            }
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Requests one page of 40 vehicles sorted by electricity, lowest first. The page and iswhich
     * parameters shadow the fields, so this call and its retry use the values they were given.
     */
    private void getCarInfoByAgency(final String bikecode, final int page, final String iswhich) {
        if (!NetUtil.hasNet(this)) {
            Toast.makeText(this, "请连接网络", Toast.LENGTH_SHORT).show();
            return;
        }
        RequestParams params = new RequestParams("http://app.fleet.example/android/appcustomer/bike/queryBike.json");
        params.addBodyParameter("bikecode", bikecode);
        params.addBodyParameter("page", page+"");
        params.addBodyParameter("pageSize", "40");

        params.addBodyParameter("sorts[0].key", "electricity");
        params.addBodyParameter("sorts[0].value", "ASC");
        // Filter codes: "1" is not rented and not disabled (two filters), "2" is rented, "3" is
        // disabled. "0" or any other value sends no filter.
        if (iswhich.equals("1")){
            params.addBodyParameter("filters[0].key", "rented");
            params.addBodyParameter("filters[0].opr", "EQ");
            params.addBodyParameter("filters[0].values[0]", "0");
            params.addBodyParameter("filters[1].key", "disabled");
            params.addBodyParameter("filters[1].opr", "EQ");
            params.addBodyParameter("filters[1].values[0]", "0");
        }else if (iswhich.equals("2")){
            params.addBodyParameter("filters[0].key", "rented");
            params.addBodyParameter("filters[0].opr", "EQ");
            params.addBodyParameter("filters[0].values[0]", "1");
        }else if (iswhich.equals("3")){
            params.addBodyParameter("filters[0].key", "disabled");
            params.addBodyParameter("filters[0].opr", "EQ");
            params.addBodyParameter("filters[0].values[0]", "1");
        }

        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String result) {
                Log.i("查询车辆回调", result);
                JSONObject jsonObjectResult;
                try {
                    JSONObject object = new JSONObject(result);
                    switch (object.getString("status")) {
                        case "1":
                            jsonObjectResult = object.optJSONObject("result");
                            JSONArray rows = jsonObjectResult.getJSONArray("rows");
                            // The rows are stored and then handled in order on the handler: the
                            // list update first, then the rented-count query, which leads on to
                            // the agency query.
                            carList = FormatUtil.jsonArrayToArrayListJSONObject(rows);
                            handler.sendEmptyMessage(REFUSH_OR_ADD);
                            handler.sendEmptyMessage(UPDETA_TOTAL_RENTED);
                            // The total and the filter index for the sort label are taken only
                            // from page 1, so load-more pages leave the label unchanged. iswhich
                            // must be numeric text here.
                            if(page == 1){
                                spTotal = jsonObjectResult.optInt("total");
                                selc = Integer.parseInt(iswhich);
                                handler.sendEmptyMessage(UPDETA_TOTAL);
                            }
                            break;
                        case "0":
                            String errorCode = object.optString("errorcode");
                            // Only error 60001 is handled, by quickLogin and a retry with the same
                            // query or reLogin. Other failures leave the list as it was with no
                            // message.
                            if (errorCode.equals("60001")) {
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean o) {
                                        if (o){
                                            getCarInfoByAgency(bikecode, page, iswhich);
                                        }else {
                                            reLogin(MainActivity.this);
                                        }
                                    }
                                });
                            }
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }
        });
    }


    /**
     * Starts the intent only when auth is true, and otherwise shows a no-permission toast in the
     * given context.
     */
    private void startActivity(boolean auth, final Context ctx, final Intent intent) {

        if (auth) {
            startActivity(intent);
        } else {
            Toast.makeText(ctx, "您没有权限访问", Toast.LENGTH_SHORT).show();
        }

    }

    private void getRentedTatal(){
        if (!NetUtil.hasNet(MainActivity.this)) {
            Toast.makeText(MainActivity.this, "请连接网络", Toast.LENGTH_SHORT).show();
            return;
        }
        // Same query endpoint as the list, filtered to rented vehicles only; only the total count
        // is used, not the rows.
        RequestParams requestParams = new RequestParams("http://app.fleet.example/android/appcustomer/bike/queryBike.json");
        requestParams.addBodyParameter("bikecode", "");
        requestParams.addBodyParameter("page", "1");
        requestParams.addBodyParameter("pageSize", "40");
        requestParams.addBodyParameter("filters[0].key", "rented");
        requestParams.addBodyParameter("filters[0].opr", "EQ");
        requestParams.addBodyParameter("filters[0].values[0]", "1");
        doHttp(requestParams, new NetUtil.CallBack() {
            @Override
            public void onResponse(String result) {
                try {
                    JSONObject object = new JSONObject(result);
                    switch (object.getString("status")) {
                        case "1":
                            JSONObject resultJson = object.optJSONObject("result");
                            // The total is shown through GET_TOTAL_RENTED, which also sends the
                            // agency query next.
                            rentedTatal = resultJson.optInt("total");
                            handler.sendEmptyMessage(GET_TOTAL_RENTED);
                            break;
                        case "0":
                            String errorCode = object.optString("errorcode");
                            if (errorCode.equals("60001")) {
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean o) {
                                        if (o){
                                            getRentedTatal();
                                        }else {
                                            reLogin(MainActivity.this);
                                        }
                                    }
                                });
                            }
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void logOut() {
        if (!NetUtil.hasNet(MainActivity.this)) {
            Toast.makeText(MainActivity.this, "请连接网络", Toast.LENGTH_SHORT).show();
            return;
        }

        doHttp(new RequestParams("http://app.fleet.example/android/appcustomer/user/logout.json"), new NetUtil.CallBack() {
            @Override
            public void onResponse(String result) {
                try {
                    JSONObject object = new JSONObject(result);
                    // Any status other than "0", including an unknown one, ends the session by
                    // opening the login screen and finishing; "0" keeps the user here.
                    switch (object.getString("status")) {
                        case "1":
                            startActivity(new Intent(MainActivity.this,QuickLoginActivity.class));
                            finish();
                            break;
                        case "0":
                            break;
                        default:
                            startActivity(new Intent(MainActivity.this,QuickLoginActivity.class));
                            finish();
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        });
    }

    private void getAgencyInfo() {
        if (!NetUtil.hasNet(MainActivity.this)) {
            Toast.makeText(MainActivity.this, "请连接网络", Toast.LENGTH_SHORT).show();
            return;
        }

        doHttp(new RequestParams("http://app.fleet.example/android/appcustomer/user/getUser.json"), new NetUtil.CallBack() {

            @Override
            public void onResponse(String result) {
                try {
                    JSONObject object = new JSONObject(result);
                    switch (object.optString("status")) {
                        case "1":
                            // Stores the user's own customer, the linked relations and the
                            // districts array as JSON text; the districts text is passed on to
                            // other screens.
                            JSONObject resultJson = object.optJSONObject("result");
                            customer = resultJson.optJSONObject("customer");
                            JSONObject user = resultJson.optJSONObject("user");
                            userRelations = FormatUtil.jsonArrayToArrayListJSONObject(resultJson.getJSONArray("relations"));
                            districts = resultJson.optJSONArray("districts").toString();
                            // The label and popup are set only while flag is 1, so after a switch
                            // the name chosen by the user is not overwritten. The label is the
                            // relation whose custid matches the user's custid, or else the own
                            // customer's name.
                            if (flag == 1){
                                handler.sendEmptyMessage(GET_AGENCY_INFO);
                                String custid = user.optString("custid");
                                String custName = "加盟商";
                                boolean found = false;
                                for (JSONObject relation : userRelations) {
                                    if (custid.equals(relation.optString("custid"))) {
                                        custName = relation.optString("custname");
                                        found = true;
                                        break;
                                    }
                                }

                                if (!found){
                                    custName = customer.optString("custname");
                                }
                                tvAgency.setText(custName);
                            }


                            break;
                        case "0":
                            String errorCode = object.optString("errorcode");
                            if (errorCode.equals("60001")) {
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean o) {
                                        if (o){
                                            getAgencyInfo();
                                        }else {
                                            reLogin(MainActivity.this);
                                        }
                                    }
                                });
                            }
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void setAgencySpinnerList(ArrayList<JSONObject> arr) {
        // Rebuilds relations as the own customer followed by the given entries, and then rebuilds
        // the names list in that same order. Example: own customer plus 3 relations gives 4
        // entries, with the own one at position 0.
        relations.clear();
        relations.add(customer);
        ownCustomer = customer;
        if (arr.size() > 0) {
            relations.addAll(arr);
        }
        agencySpinnerList.clear();
        for (JSONObject relation : relations) {
            agencySpinnerList.add(relation.optString("custname"));
        }

    }

    /**
     * Asks the server to make custid the active agency. On success it updates the label, sets flag
     * to 0, refreshes the agency data without rebuilding the popup, and reloads the vehicle list
     * from page 1.
     */
    private void switchAgency(final String custid, final String custname) {
        if (!NetUtil.hasNet(MainActivity.this)) {
            Toast.makeText(MainActivity.this, "请连接网络", Toast.LENGTH_SHORT).show();
            return;
        }
        RequestParams rp = new RequestParams("http://app.fleet.example/android/appcustomer/user/changeCustomer.json");
        rp.addBodyParameter("custid",custid);
        doHttp(rp, new NetUtil.CallBack() {
            @Override
            public void onResponse(String result) {
                try {
                    Log.i("switchAgency",result);
                    JSONObject object = new JSONObject(result);
                    switch (object.getString("status")) {
                        case "1":
                            flag = 0;
                            tvAgency.setText(custname);
                            getAgencyInfo();
                            handler.sendEmptyMessage(REFASH_DATA);
                            break;
                        case "0":
                            String errorCode = object.optString("errorcode");
                            String msg = object.optString("msg");
                            if (errorCode.equals("60001")) {
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean o) {
                                        if (o){
                                            switchAgency(custid,custname);
                                        }else {
                                            reLogin(MainActivity.this);
                                        }
                                    }
                                });
                            }else {
                                Toast.makeText(MainActivity.this, "" + msg, Toast.LENGTH_SHORT).show();
                            }
                            break;

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Places the popup half its width to the right of the anchor's left edge, directly below the
     * anchor. Example: anchor at (100, 300) with height 40 and a content width of 120 gives (160,
     * 340).
     */
    private int[] calculatePopWindowPos(final View anchorView, final View contentView) {
        final int[] windowPos = new int[2];
        final int[] anchorLoc = new int[2];
        // 获取锚点View在屏幕上的左上角坐标位置
        anchorView.getLocationOnScreen(anchorLoc);
        final int anchorHeight = anchorView.getHeight();
        // 测量contentView
        contentView.measure(0, 0);
        final int contentViewWidth = contentView.getMeasuredWidth();
        // 设置距离屏幕左边距的距离
        windowPos[0] = anchorLoc[0] + contentViewWidth/2;
        // 设置距离屏幕顶部的距离
        windowPos[1] = anchorLoc[1] + anchorHeight;

        return windowPos;
    }

    /**
     * Returns true for a call less than 2000 ms after the last accepted one, and only accepted
     * calls update lastClickTime. Example: accepted at 0 ms, rejected at 1500 ms, accepted at 2500
     * ms. A gap of zero or less counts as accepted.
     */
    public static boolean isFastDoubleClick() {
        long time = System.currentTimeMillis();
        long timeD = time - lastClickTime;
        if (0 < timeD && timeD < 2000) {
            return true;
        }
        lastClickTime = time;
        return false;
    }

    /**
     * Fetches the battery type names. When showAddDialog is true, the add-car dialog opens as soon
     * as they arrive; the retry after quickLogin keeps the same choice.
     */
    private void getBattery(final boolean showAddDialog){
        if (!NetUtil.hasNet(MainActivity.this)) {
            Toast.makeText(MainActivity.this, "请连接网络", Toast.LENGTH_SHORT).show();
            return;
        }
        doHttp(new RequestParams("http://app.fleet.example/android/appcustomer/open/getBatteryTypes.json"), new NetUtil.CallBack() {
            @Override
            public void onResponse(String result) {
                try {
                    JSONObject object = new JSONObject(result);
                    switch (object.getString("status")) {
                    case "1":
                        JSONObject resultJson = object.optJSONObject("result");
                       // optJSONArray leaves batterytypes null if the array is missing, so a later
                       // add-car click fetches again.
                       batterytypes = resultJson.optJSONArray("batterytypes");
                        if (showAddDialog){
                            addCarDialog();
                        }
                        break;
                    case "0":
                        String errorCode = object.optString("errorcode");
                        String msg = object.optString("msg");
                        if (errorCode.equals("60001")) {
                            quickLogin(new QuickLoadCallBack() {
                                @Override
                                public void doSomeThing(Boolean o) {
                                    if (o){
                                        getBattery(showAddDialog);
                                    }else {
                                        reLogin(MainActivity.this);
                                    }
                                }
                            });
                        }else {
                            Toast.makeText(MainActivity.this, "" + msg, Toast.LENGTH_SHORT).show();
                        }
                        break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
    });
    }

}
