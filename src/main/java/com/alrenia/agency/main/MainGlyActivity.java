/*
 * Runs the agency operator's home screen: a navigation drawer whose menu depends on the user's
 * role, a label naming the current agency, and a grid of counters loaded from the agency API. The
 * work runs through one Handler created in initData. onResume asks for the agency info; when that
 * succeeds it asks for the dashboard, and when that succeeds it fills the counters. The first
 * successful info load also builds the agency picker, which calls switchAgency, and a successful
 * switch loads the info again. On error code 60001 each of the three requests calls quickLogin and
 * then either repeats the chain or calls reLogin.
 */
package com.alrenia.agency.main;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.alrenia.agency.R;
import com.alrenia.agency.callback.QuickLoadCallBack;
import com.alrenia.agency.util.FormatUtil;
import com.alrenia.agency.util.NetUtil;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.util.DensityUtil;
import org.xutils.http.RequestParams;

/**
 * The activity is both the drawer's item listener and the click listener for every dashboard tile,
 * so all navigation from this screen goes through onNavigationItemSelected and onSelectedAction.
 */
public class MainGlyActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener, View.OnClickListener {

    /**
     * The constants from here down to SET_DASH_BOARD, except the two request codes, are
     * Message.what values. Each one matches exactly one case in the handler built in initData, so
     * a new step needs both a constant and a case there.
     */
    private static final int GET_AGENCY_INFO = 2;
    private static final int READ_UPDATE_INFO = 17;
    private static final int GET_DASH_BOARD = 16;
    private static final int GET_UPDATE_INFO = 8;
    private final String TAG = "MainGlyActivity";
    /**
     * Request code for the bike list screen. onActivityResult treats a RESULT_OK under this code
     * as a new agency name to show.
     */
    private static final int REQUEST_CODE_MAIN = 2000;
    /**
     * Request code shared by the rent order and long rent apply screens. onActivityResult has no
     * branch of its own for it.
     */
    private static final int REQUEST_CODE = 2001;
    private static final int SET_AGENCY_INFO = 1;
    private static final int SET_DASH_BOARD = 9;
    private ActionBarDrawerToggle toggle;
    private NavigationView navigationView;
    /**
     * Public and only set in initData. It is null until onCreate has run initData, and onResume
     * and the refresh listener rely on that order.
     */
    public Handler handler;
    private TextView tv_username;// 顶部用户名
    /**
     * user, customer and the relation lists below are replaced on every successful getAgencyInfo
     * response.
     */
    private JSONObject user;
    private JSONObject customer;
    /**
     * Latest dashboard result. getdashboard stores it, and the SET_DASH_BOARD case passes it to
     * setDashBoard.
     */
    private JSONObject summary;
    /**
     * Always the same object as the customer placed at index 0 of relations. It is the fallback
     * target when a searched city name matches no relation.
     */
    private JSONObject ownCustomer;
    private ArrayAdapter<String> kindAdapter;
    private ListView listView;
    private View popContentView;
    private PopupWindow mpopupWindow;
    /**
     * Starts at 1 and is set to 0 after a successful switchAgency. While it is 1, getAgencyInfo
     * rebuilds the picker and picks the label; after a switch it leaves both alone. No shown code
     * sets it back to 1.
     */
    private int flag = 1;
    private DrawerLayout drawer;
    /**
     * Names shown in the picker, kept index for index with relations so that a tapped position
     * also picks the custid.
     */
    private ArrayList<String> agencySpinnerList = new ArrayList<String>();
    private String truename = "";
    /**
     * Time of the last back press that showed the exit toast. onBackPressed compares against it.
     */
    private long exitTime = 0;
    /**
     * Picker source: the current customer first, then every entry of userRelations. It is rebuilt
     * by setAgencySpinnerList.
     */
    private ArrayList<JSONObject> relations = new ArrayList<>();
    /**
     * Related agencies exactly as the server sent them. This is the list the search screen result
     * is matched against.
     */
    private ArrayList<JSONObject> userRelations = new ArrayList<>();
    private String rolecode = "";
    /**
     * The server's districts array kept as JSON text and passed as an extra to the order, map and
     * rent status screens.
     */
    private String districts = "";
    /**
     * Set to 1 after a search screen pick starts a switch, so the next onResume skips its own info
     * request. That onResume sets it back to 0.
     */
    private int backCode = 0;

    protected LinearLayout llLongRentWait;
    protected LinearLayout llMemberverifyWait;
    protected LinearLayout llCarproblemWait;
    protected LinearLayout llShortrentAmount;
    protected LinearLayout llShortrentOvertime;
    protected LinearLayout llLongrentAmount;
    protected LinearLayout llLongrentDeping;
    protected LinearLayout llLongrentDeped;
    protected LinearLayout llMemberAmount;
    protected LinearLayout llMemberIncrease;
    protected LinearLayout llCarAcount;
    protected LinearLayout llCarRent;
    protected LinearLayout llCarUnrent;

    protected LinearLayout ancher;
    protected TextView tvAgency;
    protected TextView tvOrderAmount;
    protected LinearLayout llSummary;

    protected LinearLayout llCustomerReport;
    protected LinearLayout llUserReport;
    protected TextView tvCustomerReportValue;
    protected TextView tvUserReportValue;

    protected NavigationView navView;
    protected DrawerLayout drawerLayout;

    protected TextView tvLongRentWait;
    protected TextView tvMemberverifyWait;
    protected TextView tvCarproblemWait;
    protected TextView tvShortrentAmount;
    protected TextView tvShortrentOvertime;
    protected TextView tvLongrentAmount;
    protected TextView tvLongrentDeping;
    protected TextView tvLongrentDeped;
    protected TextView tvMemberAmount;
    protected TextView tvMemberIncrease;
    protected TextView tvCarAcount;
    protected TextView tvCarRent;
    protected TextView tvCarUnrent;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * The order matters. initData must run before setDrawer so truename is loaded for the drawer
     * header, and initView must run first because initData writes into tvAgency.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_main_gly);
        initView();
        initData();
        setDrawer();
    }

    /**
     * Looks up every view and registers this activity as the click listener for each tile, the
     * summary row and the agency label. Tiles without a listener here never reach
     * onSelectedAction.
     */
    private void initView() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        ancher = (LinearLayout) findViewById(R.id.ll_ancher);
        tvOrderAmount = (TextView) findViewById(R.id.tv_order_amount);
        llSummary = (LinearLayout) findViewById(R.id.ll_summary);
        llSummary.setOnClickListener(this);
        tvAgency = (TextView) findViewById(R.id.tv_agency);
        tvAgency.setOnClickListener(this);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.srl_dashboard);
        swipeRefreshLayout.setNestedScrollingEnabled (true);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);
        // Pulling to refresh only reloads the dashboard, not the agency info. The spinner is
        // stopped inside getdashboard, both when there is no network and when a response arrives.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                handler.sendEmptyMessage(GET_DASH_BOARD);
            }
        });



        tvLongRentWait = (TextView)findViewById(R.id.tv_long_rent_wait);
        tvMemberverifyWait = (TextView) findViewById(R.id.tv_memberverify_wait);
        tvCarproblemWait = (TextView) findViewById(R.id.tv_carproblem_wait);
        tvShortrentAmount = (TextView)findViewById(R.id.tv_shortrent_amount);
        tvShortrentOvertime = (TextView)findViewById(R.id.tv_shortrent_overtime);
        tvLongrentAmount = (TextView)findViewById(R.id.tv_longrent_amount);
        tvLongrentDeping = (TextView)findViewById(R.id.tv_longrent_deping);
        tvLongrentDeped = (TextView)findViewById(R.id.tv_longrent_deped);
        tvMemberAmount = (TextView)findViewById(R.id.tv_member_amount);
        tvMemberIncrease = (TextView)findViewById(R.id.tv_member_increase);
        tvCarAcount = (TextView)findViewById(R.id.tv_car_acount);
        tvCarRent = (TextView)findViewById(R.id.tv_car_rent);
        tvCarUnrent = (TextView)findViewById(R.id.tv_car_unrent);
        navView = (NavigationView)findViewById(R.id.nav_view);
        drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);

        llLongRentWait = (LinearLayout) findViewById(R.id.ll_long_rent_wait);
        llLongRentWait.setOnClickListener(this);
        llMemberverifyWait = (LinearLayout) findViewById(R.id.ll_memberverify_wait);
        llMemberverifyWait.setOnClickListener(this);
        llCarproblemWait = (LinearLayout) findViewById(R.id.ll_carproblem_wait);
        llCarproblemWait.setOnClickListener(this);
        llLongrentAmount = (LinearLayout) findViewById(R.id.ll_longrent_amount);
        llLongrentAmount.setOnClickListener(this);
        llLongrentDeping = (LinearLayout) findViewById(R.id.ll_longrent_deping);
        llLongrentDeping.setOnClickListener(this);
        llLongrentDeped = (LinearLayout) findViewById(R.id.ll_longrent_deped);
        llLongrentDeped.setOnClickListener(this);
        llMemberAmount = (LinearLayout) findViewById(R.id.ll_member_amount);
        llMemberAmount.setOnClickListener(this);
        llMemberIncrease = (LinearLayout) findViewById(R.id.ll_member_increase);
        llMemberIncrease.setOnClickListener(this);
        llCarAcount = (LinearLayout) findViewById(R.id.ll_car_acount);
        llCarAcount.setOnClickListener(this);
        llCarRent = (LinearLayout) findViewById(R.id.ll_car_rent);
        llCarRent.setOnClickListener(this);
        llCarUnrent = (LinearLayout) findViewById(R.id.ll_car_unrent);
        llCarUnrent.setOnClickListener(this);
        llShortrentAmount = (LinearLayout) findViewById(R.id.ll_shortrent_amount);
        llShortrentAmount.setOnClickListener(this);
        llShortrentOvertime = (LinearLayout) findViewById(R.id.ll_shortrent_overtime);
        llShortrentOvertime.setOnClickListener(this);
        llCustomerReport = (LinearLayout) findViewById(R.id.ll_customer_report);
        llUserReport = (LinearLayout) findViewById(R.id.ll_user_report);
        llCustomerReport.setOnClickListener(this);
        llUserReport.setOnClickListener(this);
        tvCustomerReportValue = (TextView) findViewById(R.id.tv_customer_report);
        tvUserReportValue = (TextView) findViewById(R.id.tv_user_report);
    }

    /**
     * Copies the counters into the tiles, using optString so that a missing key gives "" and is
     * shown as "0". The one strict read is getJSONObject for todayStatistic. If that object is
     * missing, a JSONException is thrown before any view is touched, it is only logged, and every
     * tile keeps its old value.
     */
    private void setDashBoard(JSONObject summary) {
        try {
            String ordercount = summary.getJSONObject("todayStatistic").optString("countorder");
            tvOrderAmount.setText(ordercount.isEmpty()?"0":ordercount);

            // bikeErrorReports feeds two views: the pending fault tile here and the user report
            // value below.
            String bikeErrorReports = summary.optString("bikeErrorReports");
            tvCarproblemWait.setText(bikeErrorReports.isEmpty()?"0":bikeErrorReports);
            String verifyNums = summary.optString("verifyNums");
            tvMemberverifyWait.setText(summary.optString("verifyNums").isEmpty()?"0":verifyNums);
            String longrentApplys =summary.optString("longrentApplys");
            tvLongRentWait.setText(longrentApplys.isEmpty()?"0":longrentApplys);
            String errorRepairs =summary.optString("bikeErrorRepairs");
            String errorReports =summary.optString("bikeErrorReports");
            // Unlike the other tiles, the two report values get no "0" default, so a missing key
            // leaves them blank.
            tvUserReportValue.setText(errorReports);
            tvCustomerReportValue.setText(errorRepairs);
            String rentNums =  summary.optString("rentNums");
            tvShortrentAmount.setText(summary.optString("rentNums").isEmpty()?"0":rentNums);
            String overrent =summary.optString("overRentNums");
            tvShortrentOvertime.setText(overrent.isEmpty()?"0":overrent);

            String longrentNums =summary.optString("longrentNums");
            tvLongrentAmount.setText(longrentNums.isEmpty()?"0":longrentNums);
            String soonlongrentNums =summary.optString("soonlongrentNums");
            tvLongrentDeping.setText(soonlongrentNums.isEmpty()?"0":soonlongrentNums);
            String overlongrentNums =summary.optString("overlongrentNums");
            tvLongrentDeped.setText(overlongrentNums.isEmpty()?"0":overlongrentNums);
            String memberNums =summary.optString("memberNums");
            tvMemberAmount.setText(memberNums.isEmpty()?"0":memberNums);
            String newMemberNums=summary.optString("newMemberNums");
            tvMemberIncrease.setText(newMemberNums.isEmpty()?"0":newMemberNums);
            String bikeNums =summary.optString("bikeNums");
            tvCarAcount.setText(bikeNums.isEmpty()?"0":bikeNums);
            String rentedBikeNums =summary.optString("rentedBikeNums");
            tvCarRent.setText(rentedBikeNums.isEmpty()?"0":rentedBikeNums);
            String unrentedBikeNums =summary.optString("unrentedBikeNums");
            tvCarUnrent.setText(unrentedBikeNums.isEmpty()?"0":unrentedBikeNums);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Every registered view ends up in onSelectedAction, which dispatches on the view id.
     */
    public void onClick(View v) {
        onSelectedAction(v);
    }

    /**
     * 选择切换城市
     * @param v
     */
    private void onSelectedLocation(View v) {
        // With 10 or more names, for example a customer and 9 relations, the search screen opens
        // with the full name list under request code 2. It answers with result code 256, which
        // onActivityResult handles.
        if (agencySpinnerList.size() >= 10){//条目较多时跳转到搜索页选择
            Intent i = new Intent(MainGlyActivity.this,SearchLocationActivity.class);
            Bundle bundle=new Bundle();
            bundle.putStringArrayList("CityList",agencySpinnerList);
            i.putExtras(bundle);
            startActivityForResult(i,2);
        }else {
            try {
                // Centers the popup under the anchor and raises it by 18dp. For example, a 1080px
                // anchor and a 150dp popup at density 3 (450px) give an x offset of (1080 - 450) /
                // 2 = 315px and a y offset of -54px. Any exception, such as mpopupWindow not yet
                // built because SET_AGENCY_INFO has not run, is swallowed and the tap does
                // nothing.
                mpopupWindow.showAsDropDown(ancher,(ancher.getWidth() - mpopupWindow.getWidth())/2,-DensityUtil.dip2px(18));
            }catch (Exception e){}
        }
    }

    /**
     * 点击事件
     * 包含各条目的点击
     * @param view
     */
    private void onSelectedAction(View view) {
        Intent intent = null;
        // The agency label is handled before the role check below, so a role-5 user can still
        // switch agencies while the tiles stay inert.
        if (R.id.tv_agency == view.getId()){
            onSelectedLocation(view);
        }

        if (roleType == 5){//观察者角色不能点击各条目
            return;
        }
        switch (view.getId()) {
            case R.id.ll_shortrent_amount:
                intent = new Intent(this, CarRentingOrderActivity.class);
                intent.putExtra("districts",districts);
                startActivityForResult(intent, REQUEST_CODE);
                break;
            case R.id.ll_shortrent_overtime:
                intent = new Intent(this, CarRentingOrderActivity.class);
                intent.putExtra("districts",districts);
                startActivityForResult(intent, REQUEST_CODE);
                break;
            case R.id.ll_car_acount:
            case R.id.ll_car_rent:
            case R.id.ll_car_unrent://单车台账，跳转到我的单车
                intent = new Intent(this, MainActivity.class);
                // Maps the tile to a status for the bike list: ll_car_rent gives 2, ll_car_unrent
                // keeps 1, and ll_car_acount falls to 0.
                int retentedStatus = 1;
                if (view.getId() == R.id.ll_car_rent) {
                    retentedStatus = 2;
                }else if (view.getId() != R.id.ll_car_unrent) {
                    retentedStatus = 0;
                }
                intent.putExtra("retentedStatus",retentedStatus);
                // The current agency name is sent along. If that screen returns RESULT_OK with a
                // different name, onActivityResult shows it.
                intent.putExtra("custname",tvAgency.getText());
                startActivityForResult(intent, REQUEST_CODE_MAIN);
                break;
            case R.id.ll_user_report:
            case R.id.ll_carproblem_wait:
                intent = new Intent(this, CarProblemActivity.class);
                intent.putExtra("FaultType",0);//0用户上报，1客服上报
                startActivity(intent);
                break;
            case R.id.ll_summary:
                startActivity(new Intent(this, CarRentRecordActivity.class));
                break;
            case R.id.ll_customer_report:
                intent = new Intent(this, CarProblemActivity.class);
                intent.putExtra("FaultType", 1);//0用户上报，1客服上报
                startActivity(intent);
                break;
            case R.id.ll_long_rent_wait: //长租消息跳转
                intent = new Intent(this, LongRentApplyActivity.class);
                startActivityForResult(intent,REQUEST_CODE);
                break;
            case R.id.ll_memberverify_wait:
                startActivity(new Intent(this, VerifyManagerActivity.class));
                break;
            case R.id.ll_longrent_amount:
            case R.id.ll_longrent_deping:
            case R.id.ll_longrent_deped:
                intent = new Intent(this, CarLongRentingOrderActivity.class);
                intent.putExtra("districts",districts);
                startActivity(intent);
                break;
            case R.id.ll_member_amount:
            case R.id.ll_member_increase:
                startActivity(new Intent(this, CustomerManagerActivity.class));
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A RESULT_OK from the bike list only relabels the agency. No switch request is sent.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_MAIN) {
                String custname = data.getStringExtra("custname");
                if (!custname.equals(tvAgency.getText())) {
                    tvAgency.setText(custname);
                }
            }
        } else if (256 == resultCode) {
            String cityName = "";
            // Concatenating onto "" turns a missing extra into the text "null", which matches no
            // relation and so falls through to the own-customer switch.
            cityName += data.getStringExtra("CityName");
            for (JSONObject jsonObject:userRelations){
                String cusname = jsonObject.optString("custname");
                if (cityName.equals(cusname)) {
                    switchAgency(jsonObject.optString("custid"),cusname);
                    // Tells the onResume that follows this result to skip GET_AGENCY_INFO, because
                    // a successful switchAgency requests it anyway.
                    backCode = 1;
                    break;
                }
            }
            // No relation matched, so the operator's own customer is selected again.
            if (backCode == 0){
                switchAgency(ownCustomer.optString("custid"),ownCustomer.optString("custname"));
            }
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        Intent intent = null;
        switch (id) {
            case R.id.verify_manager:
                startActivity(new Intent(this, VerifyManagerActivity.class));
                break;
            case R.id.month_card_order:
                startActivity(new Intent(this, MonthCardOrderActivity.class));
                break;
            case R.id.more:
                startActivity(new Intent(this, MoreActivity.class));
                break;
            case R.id.cash_manager:
                startActivity(new Intent(this, CashManagerActivity.class));
                break;
            case R.id.server_manager:
                startActivity(new Intent(this, ServerManagerActivity.class));
                break;
            case R.id.long_rent_order:
                startActivity(new Intent(this, CarLongRentingOrderActivity.class));
                break;
            case R.id.customer_manager:
                startActivity(new Intent(this, CustomerManagerActivity.class));
                break;
            case R.id.car_map:
                intent = new Intent(this, ShowCarActivity.class);
                intent.putExtra("districts",districts);
                startActivity(intent);
                break;
            case R.id.rent_cars_status:
                intent = new Intent(this, CarsRentStateActivity.class);
                intent.putExtra("districts",districts);
                startActivity(intent);
                break;
            case R.id.rent_order:
                intent = new Intent(this, CarRentingOrderActivity.class);
                intent.putExtra("districts",districts);
                startActivity(intent);
                break;
            case R.id.car_problem:
                startActivity(new Intent(this, CarProblemActivity.class));
                break;
            case R.id.long_rent_apply:
                startActivity(new Intent(this, LongRentApplyActivity.class));
                break;
            case R.id.rent_record:
                startActivity(new Intent(this, CarRentRecordActivity.class));
                break;
            case R.id.consumer_phone:
                startActivity(new Intent(this, ConsumerPhoneActivity.class));
                break;
            case R.id.notice_manager:
                startActivity(new Intent(this, NoticeActivity.class));
                break;
            case R.id.suggestions:
                startActivity(new Intent(this, SuggestionsActivity.class));
                break;
            case R.id.main_setting:
                startActivity(new Intent(this, SettingActivity.class));
                break;
            default:
                break;
        }
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Reads the saved session values into the inherited fields, puts a placeholder label in place,
     * and creates the handler. A Handler built with no Looper argument binds to the current
     * thread's Looper, here the main thread, so every case runs on the UI thread and may touch
     * views.
     */
    private void initData() {
        token = sp.getString("token", "");
        username = sp.getString("username", "");
        truename = sp.getString("truename", "");
        rolecode = sp.getString("rolecode", "");
        tvAgency.setText("加盟商");
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case GET_DASH_BOARD:
                        getdashboard();
                        break;
                    case SET_DASH_BOARD:
                        setDashBoard(summary);
                        break;
                    case SET_AGENCY_INFO:
                        setSpinner();
                        break;
                    case GET_AGENCY_INFO:
                        getAgencyInfo();
                        break;
                    case GET_UPDATE_INFO:
                        update(false);
                        break;
                    case READ_UPDATE_INFO:
                        update(true);
                        break;
                    default:
                        break;
                }
            }
        };
        // The first message asks for update info without reading it (update(false)). The agency
        // and dashboard loads are started by onResume.
        handler.sendEmptyMessage(GET_UPDATE_INFO);
    }
    /**
     * navigationView and drawer are looked up again here from the same ids that initView already
     * stored as navView and drawerLayout, so both pairs refer to the same views.
     */
    private void setDrawer() {
        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setItemIconTintList(null);//设置item图标为原图
        drawer.setDrawerListener(toggle);
        toggle.syncState();
        navigationView.setNavigationItemSelectedListener(this);
        tv_username = (TextView) navigationView.getHeaderView(0).findViewById(R.id.tv_username);
        tv_username.setText(truename);

        // Must run before the roleType checks below. setSpinner and onSelectedAction read roleType
        // later as well.
        getRoleTypes(rolecode);
        // Only roles 5 and 1 get a replacement menu. Any other role keeps the menu declared in the
        // layout. Inflation errors are logged and the menu is left cleared.
        if (roleType == 5) {
            try {
                navView.getMenu().clear();
                navView.inflateMenu(R.menu.activity_main_role_observer);
            } catch (Exception e) {
                Log.i(TAG, "" + e.getMessage());
            }
        } else if (roleType == 1) {
            try {
                navView.getMenu().clear();
                navView.inflateMenu(R.menu.activity_main_role_manager);
            } catch (Exception e) {
                Log.i(TAG, "" + e.getMessage());
            }
        }
    }

    /**
     * Builds a new popup and list each time SET_AGENCY_INFO is handled, replacing the previous
     * mpopupWindow.
     */
    private void setSpinner() {
        popContentView = View.inflate(MainGlyActivity.this, R.layout.popup_spinner, null);
        listView = (ListView) popContentView.findViewById(R.id.lv_sort);
        listView.setDividerHeight(0);
        listView.setBackgroundResource(R.color.colorAccent);
        kindAdapter = new ArrayAdapter<String>(this,R.layout.spinner_main_agency, agencySpinnerList);
        // The popup is 150dp by 500dp and focusable, and with a transparent background drawable a
        // touch outside dismisses it.
        mpopupWindow = new PopupWindow(popContentView,DensityUtil.dip2px(150), DensityUtil.dip2px(500), true);
        mpopupWindow.setFocusable(true);
        mpopupWindow.setOutsideTouchable(true);
        mpopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mpopupWindow.dismiss();
                // The position indexes relations and agencySpinnerList alike, because
                // setAgencySpinnerList builds them in the same order.
                String custid = relations.get(position).optString("custid");
                switchAgency(custid, agencySpinnerList.get(position));//设定spinner的点击事件
            }
        });
        // Roles 0, 3, 4 and 5 may switch agencies, role -1 leaves the label as it was, and every
        // other role gets a disabled label.
        if (roleType == 0 || roleType == 3 || roleType == 4 || roleType == 5) {
            tvAgency.setClickable(true);
            tvAgency.setEnabled(true);
        } else if (roleType == -1) {
            //角色未知时保持当前状态
        }else {
            tvAgency.setClickable(false);
            tvAgency.setEnabled(false);
        }
        // The lists are filled before setAdapter below, so the first display already shows every
        // name.
        setAgencySpinnerList(userRelations);//设定userRelations
        listView.setAdapter(kindAdapter);
    }


    /**
     * Puts the current customer at index 0, then appends the relations, and derives the names from
     * that combined list. For example, customer A with relations [B, C] gives ["A", "B", "C"], and
     * tapping index 2 switches to C's custid. A null or empty list leaves only the customer.
     */
    private void setAgencySpinnerList(ArrayList<JSONObject> relationList) {
        relations.clear();
        relations.add(customer);
        ownCustomer = customer;
        if (relationList != null && relationList.size() > 0) {
            relations.addAll(relationList);
        }
        agencySpinnerList.clear();
        for (JSONObject jsonObject:relations) {
            agencySpinnerList.add(jsonObject.optString("custname"));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After a search screen pick, the pending switchAgency reloads the info itself, so this
        // resume only clears the marker. Every other resume, including the first after onCreate,
        // reloads the info.
        if (backCode ==1) {
            backCode = 0;
        }else {
            handler.sendEmptyMessage(GET_AGENCY_INFO);
        }
    }

    @Override
    public void onBackPressed() {
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            // Exits only when the second back press comes within 3000 ms of the toast. For
            // example, presses at t and t+2000 finish the activity, while a press at t+4000 shows
            // the toast again and restarts the window.
            if (System.currentTimeMillis() - exitTime > 3000) {
                Toast.makeText(MainGlyActivity.this, "再按一次退出应用", Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
            } else {
                finish();
            }
        }
    }

    //获取当前加盟商信息
    private void getAgencyInfo() {
        // Without a network a toast is shown and nothing is sent. Any earlier data stays on
        // screen.
        if (!NetUtil.hasNet(this)) {
            Toast.makeText(MainGlyActivity.this, "请连接网络", Toast.LENGTH_SHORT).show();
            return;
        }
        RequestParams requestParams = new RequestParams("http://agency-api.example/android/appcustomer/user/getUser.json");
        doHttp(requestParams, new NetUtil.CallBack() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String status = jsonObject.optString("status");

                    Log.i("查询当前加盟商信息", "" + response);
                    switch (status) {
                        case "1":
                            // relations is read with getJSONArray, so if it is missing, a
                            // JSONException skips the rest of this case, including the dashboard
                            // request, and is only logged.
                            JSONObject result = jsonObject.optJSONObject("result");
                            user = result.optJSONObject("user");
                            customer = result.optJSONObject("customer");
                            userRelations = FormatUtil.jsonArrayToArrayListJSONObject(result.getJSONArray("relations"));
                            districts = result.optJSONArray("districts").toString();
                            // Only until the first successful switch. After that, switchAgency has
                            // already set the label and the picker keeps its earlier entries.
                            if (flag == 1) {
                                handler.sendEmptyMessage(SET_AGENCY_INFO);
                                String custname = "加盟商";
                                // The label prefers the relation whose custid equals the user's
                                // own custid. If there is none it uses the customer's name. For
                                // example, user custid 7 with a relation {custid 7, custname X}
                                // shows X.
                                String userCustId = user.optString("custid");//用户
                                boolean found =false;
                                for (JSONObject relation:userRelations) {
                                    String customId = relation.optString("custid");
                                    if (userCustId.equals(customId)) {
                                        found = true;
                                        custname = relation.optString("custname");
                                        break;
                                    }
                                }
                                if (!found) {
                                    custname = customer.optString("custname");
                                }
                                tvAgency.setText(custname);
                            }
                            // Runs on every success, whatever flag is, so the counters always
                            // follow the agency that was just loaded.
                            handler.sendEmptyMessage(GET_DASH_BOARD);
                            break;
                        case "0":
                            // Only session error 60001 is handled. Any other error, or a status
                            // other than "0" or "1", is ignored without a message.
                            if (jsonObject.optString("errorcode").equals("60001")) {
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean result) {
                                        if (result) {
                                            // After a successful quick login the whole request is
                                            // repeated, and a success then continues down the
                                            // normal chain.
                                            getAgencyInfo();
                                        } else {
                                            reLogin(MainGlyActivity.this);
                                        }
                                    }
                                });
                            }
                            break;
                    }
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        });
    }

    //切换加盟商
    private void switchAgency(final String custid, final String custname) {
        if (!NetUtil.hasNet(this)) {
            Toast.makeText(MainGlyActivity.this, "请连接网络", Toast.LENGTH_SHORT).show();
            return;
        }
        RequestParams requestParams = new RequestParams("http://agency-api.example/android/appcustomer/user/changeCustomer.json");
        requestParams.addBodyParameter("custid", custid);
        doHttp(requestParams, new NetUtil.CallBack() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // getString, unlike optString elsewhere, throws when status is missing. The
                    // exception is only logged and the label stays as it was.
                    String status = jsonObject.getString("status");
                    switch (status) {
                        case "0":
                            String errorcode = jsonObject.optString("errorcode");
                            String msg = jsonObject.optString("msg");
                            if (errorcode.equals("60001")) {
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean result) {
                                        if (result) {
                                            switchAgency(custid,custname);
                                        } else {
                                            reLogin(MainGlyActivity.this);
                                        }
                                    }
                                });
                            } else {
                                // Any other error shows the server's msg. The "" prefix makes a
                                // null message show as "null" rather than failing.
                                Toast.makeText(MainGlyActivity.this, "" + msg, Toast.LENGTH_SHORT).show();
                            }
                            break;
                        case "1":
                            // Clearing flag stops the next getAgencyInfo from rebuilding the
                            // picker or replacing the label set on the next line.
                            flag = 0;
                            tvAgency.setText(custname);
                            handler.sendEmptyMessage(GET_AGENCY_INFO);
                            break;
                    }
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        });
    }

    //获取加盟商首页统计数据信息
    private void getdashboard() {
        // The refresh spinner is stopped here and in the callback, so a pull never leaves it
        // spinning whatever the outcome.
        if (!NetUtil.hasNet(this)) {
            Toast.makeText(MainGlyActivity.this, "请连接网络", Toast.LENGTH_SHORT).show();
            swipeRefreshLayout.setRefreshing(false);
            return;
        }
        RequestParams requestParams = new RequestParams("http://agency-api.example/android/appcustomer/open/dashboard.json");
        doHttp(requestParams, new NetUtil.CallBack() {
            @Override
            public void onResponse(String response) {
                swipeRefreshLayout.setRefreshing(false);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String status = jsonObject.optString("status");
                    switch (status) {
                        case "0":
                            if (jsonObject.optString("errorcode").equals("60001")) {
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean result) {
                                        if (result) {
                                            // On session expiry the chain restarts from the agency
                                            // info rather than from this call, and its success
                                            // posts GET_DASH_BOARD again.
                                            getAgencyInfo();
                                        } else {
                                            reLogin(MainGlyActivity.this);
                                        }
                                    }
                                });
                            }
                            break;
                        case "1":
                            // summary is stored before SET_DASH_BOARD is posted, so the handler
                            // renders this response. A "1" without a result object stores null.
                            summary = jsonObject.optJSONObject("result");
                            handler.sendEmptyMessage(SET_DASH_BOARD);
                            break;
                    }
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        });
    }
}
