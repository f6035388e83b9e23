/*
 * Lets the user choose a community, either from the list near their position or from their saved
 * addresses. The device is located with the Baidu location client, or the map centre is used after
 * a pan. That position is turned into a city through UserManager.loadUserCity and into nearby
 * communities through CommunityManager.loadCommunityForAutoPosition, and the results are drawn as
 * rows below the map. onCreate builds the views, shows a placeholder row and loads saved
 * addresses. onStart then runs the permission check that starts locating. A chosen row is either
 * returned to the caller as an Address (buy mode) or stored as the current SupermarketInfo before
 * the activity finishes.
 */
package com.ralnolin.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.ralnolin.application.CrashHandler;
import com.ralnolin.bean.Address;
import com.ralnolin.bean.Community;
import com.ralnolin.bean.SupermarketInfo;
import com.ralnolin.bean.User;
import com.ralnolin.control.community.CommunityManager;
import com.ralnolin.control.tool.AndroidRomUtil;
import com.ralnolin.control.tool.DisplayUtil;
import com.ralnolin.control.tool.MyDownloadListener;
import com.ralnolin.control.tool.PermissionsChecker;
import com.ralnolin.control.tool.Util;
import com.ralnolin.control.user.UserManager;
import com.ralnolin.fengwu.R;
import com.ralnolin.view.MyAlertDialog;
import com.ralnolin.view.MyProgressBarDialog;
import com.ralnolin.view.MyToast;
import com.ralnolin.view.MyVerticalScrollView;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocationActivity extends BackBaseActivity implements BaiduMap.OnMapStatusChangeListener {

    /**
     * Request code for LocationSearchActivity; onActivityResult matches it and reads the
     * "supermarketInfo" extra from the result.
     */
    public static final int INTENT_SEARCH_RESULT = 11000;
    /**
     * City shown in the title and passed to search as "cityName"; starts from the stored community
     * or the default name, then is replaced by each loadCity/loadData result.
     */
    private String mCity;
    private MyVerticalScrollView mScrollView;
    private LinearLayout locationStatusLayout;
    private TextView tvTitleCity;
    private BaiduMap baiduMap;
    private MapView mapView;
    private LocationClient mLocClient;
    /**
     * Gate for onStart: when true, onStart runs checkPermission. checkPermission and
     * onRequestPermissionsResult clear it, so the next onStart skips the check once and sets it
     * back to true.
     */
    private boolean isRequireCheck;
    /**
     * Last map centre used for lookups; set by a location fix, a city picked from the list, a
     * fallback city lookup, or the end of a map gesture.
     */
    private LatLng currll;
    /**
     * Set when opened from the welcome flow; back navigation then uses mFinish, and
     * startMainActivity opens MainActivity instead of returning a result.
     */
    private boolean isFromWelcome;
    private MyAlertDialog pBuilder;
    private LinearLayout addressSaveLayout;
    private LinearLayout btnOpen;
    private TextView btnText;
    /**
     * Whether the saved-address list shows every row (true) or only the first two (false); toggled
     * by the expand button.
     */
    private boolean isOpen;
    /**
     * Saved addresses from the last successful load; stays null until loadUserAddress succeeds.
     */
    private ArrayList<Address> addressList;
    private MyProgressBarDialog mProgressDialog;
    private TextView tvText;
    /**
     * Buy mode: every selection path sends back an Address extra with RESULT_OK instead of
     * switching the current community.
     */
    private boolean isFromBuy;
    /**
     * Set when a confirmed saved address matches the current community, so nearby rows built
     * afterwards do not show a second tag.
     */
    private boolean isShowTag;
    private TextView topTv;
    /**
     * Pixel height of the saved-address section plus its button and a 23 dp margin, measured after
     * a refresh; the scroll listener compares it with the scroll offset to label the sticky
     * header.
     */
    private int layout_height;
    /**
     * Id of the stored current community, or null if reading it failed; rows with the same id get
     * the tag view.
     */
    private String communityId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location);
        mProgressDialog = new MyProgressBarDialog(this);

        isFromWelcome = getIntent().getBooleanExtra("isFromWelcome", false);
        isFromBuy = getIntent().getBooleanExtra("isFromBuy", false);

        // Any exception while reading the stored community falls back to the default city name and
        // leaves communityId null.
        try {
            Community community = CommunityManager.getInstance(this).getSupermarketInfo()
                    .getCommunity();
            communityId = community.getId();
            mCity = community.getCity();
        } catch (Exception e) {
            mCity = getResources().getString(R.string.default_city_name);
        }
        // Armed before the first onStart so the permission check, and with it locating, runs as
        // soon as the activity starts.
        isRequireCheck = true;
        init();
        // The placeholder row is drawn first so the nearby list is not empty while the network
        // lookups run.
        locateCommunities();
        loadSaveCommunities();
    }

    private void init() {
        setUpViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * 6.0动态请求权限处理
     */
    private void checkPermission() {
        isRequireCheck = false;
        String[] permissions = {"android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_COARSE_LOCATION"};
        // On MIUI the request is made even when the checker reports nothing missing. Elsewhere,
        // held permissions start locating directly. Both request paths use code 104, which
        // onRequestPermissionsResult checks.
        if (AndroidRomUtil.isMIUI() || new PermissionsChecker(this).lacksPermissions(permissions)) {
            // API 23+ calls the framework method directly; older versions go through
            // ActivityCompat, which still reports back through onRequestPermissionsResult.
            if (Build.VERSION.SDK_INT >= 23) {
                requestPermissions(permissions, 104);
            } else {
                ActivityCompat.requestPermissions(this, permissions, 104);
            }
        } else {
            allPermissionsGranted();
        }
    }

    private void allPermissionsGranted() {
        initLocation();
    }

    private void setUpViews() {
        findViewById(R.id.btn_title_search).setOnClickListener(this);
        findViewById(R.id.btn_title_back).setOnClickListener(this);
        btnOpen = (LinearLayout) findViewById(R.id.location_communities_btn_open);
        btnText = (TextView) findViewById(R.id.location_communities_btn_text);
        btnOpen.setOnClickListener(this);
        tvText = (TextView) findViewById(R.id.location_communities_tv_text);

        mScrollView = (MyVerticalScrollView) findViewById(R.id.location_scrollview);
        tvTitleCity = (TextView) findViewById(R.id.tv_title_city);
        findViewById(R.id.location_btn_ser).setOnClickListener(this);
        tvTitleCity.setOnClickListener(this);
        mapView = (MapView) findViewById(R.id.location_mapview);

        // The map container is sized to a third of the screen height, e.g. 1920 px gives 640 px.
        View mapLayout = findViewById(R.id.location_mapview_layout);
        ViewGroup.LayoutParams params = mapLayout.getLayoutParams();
        params.height = Util.getScreenHeight(this) / 3;
        mapLayout.setLayoutParams(params);

        baiduMap = mapView.getMap();
        mapView.showZoomControls(false); // 隐藏放大缩小按钮
        baiduMap.setOnMapStatusChangeListener(this);

        locationStatusLayout = (LinearLayout) findViewById(R.id.location_status_list_layout);
        addressSaveLayout = (LinearLayout) findViewById(R.id.location_communities_list_linearlayout);
        topTv = (TextView) findViewById(R.id.location_communities_top_tv);
        // The sticky header is hidden while t is below 3. Otherwise it names the section under it:
        // with layout_height 400, t = 250 shows the saved-address label and t = 450 the nearby
        // label. A layout_height of 0 always gives the nearby label.
        mScrollView.setMyOnScrollChangeListener(new MyVerticalScrollView.MyOnScrollChangeListener() {
            @Override
            public void onScrollChanged(int l, int t, int oldl, int oldt) {
                if (t < 3) {
                    topTv.setVisibility(View.GONE);
                } else {
                    topTv.setVisibility(View.VISIBLE);
                    if (layout_height > 0 && layout_height > t) {
                        topTv.setText("常用地址");
                    } else {
                        topTv.setText("附近小区");
                    }
                }
            }
        });
    }

    private void initLocation() {
        // The client is created and started only once; later calls do nothing, and the locate
        // button restarts the existing client instead.
        if (mLocClient == null) {
            baiduMap.setMyLocationEnabled(true);
            mLocClient = new LocationClient(this);
            mLocClient.registerLocationListener(new BDLocationListener() {

                // Count of invalid fixes in a row, kept per listener and reset to 0 on a valid fix
                // or after giving up.
                int count;

                @Override
                public void onReceiveLocation(BDLocation location) {
                    if (mapView == null) {
                        return;
                    }
                    // A fix is invalid when null, of loc type 162, or with Double.MIN_VALUE
                    // coordinates. The first invalid fix is ignored and the 10 s scan tries again.
                    // The second stops the client, resets the count and asks the server for a city
                    // with (0, 0). Trace: invalid gives count 1 and return; invalid again gives
                    // count 2, so stop and loadCity(0, 0).
                    if (location == null || location.getLocType() == 162 ||
                            location.getLatitude() == Double.MIN_VALUE ||
                            location.getLongitude() == Double.MIN_VALUE) {
                        count++;
                        if (count > 1) {
                            if (mLocClient != null) {
                                mLocClient.stop();
                            }
                            count = 0;
                            loadCity(0, 0);
                        }
                        return;
                    }
                    // One valid fix is enough, so the periodic scan is stopped here; the locate
                    // button restarts it.
                    count = 0;
                    if (mLocClient != null) {
                        mLocClient.stop();
                    }
                    // 更新当前城市
                    loadCity(location.getLatitude(), location.getLongitude());
                    // 更新地图中心点
                    if (baiduMap != null) {
                        currll = new LatLng(location.getLatitude(), location.getLongitude());
                        // 设置地图控制中心
                        MapStatusUpdate u = MapStatusUpdateFactory.newLatLngZoom(currll, 16);
                        baiduMap.animateMapStatus(u);
                    }
                }
            });

            LocationClientOption option = new LocationClientOption();
            option.setOpenGps(true);// 打开gps
            option.setCoorType("bd09ll"); // 设置坐标类型
            // A 10000 ms scan span keeps requesting fixes until stop, which is what gives the
            // invalid-fix retry its second attempt.
            option.setScanSpan(10000);
            mLocClient.setLocOption(option);
            mLocClient.start();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // See isRequireCheck: a skipped check re-arms the flag for the following onStart.
        if (isRequireCheck) {
            checkPermission();
        } else {
            isRequireCheck = true;
        }
    }

    /**
     * 获取附近小区
     */
    private void locateCommunities() {
        // Placeholder shown while nearby communities load; it carries only a name and no id, and
        // the next refreshLocationList replaces it.
        ArrayList<Community> arrayList = new ArrayList<>();
        Community community = new Community();
        community.setName("正在搜索您附近的小区...");
        arrayList.add(community);
        refreshLocationList(arrayList);
    }

    /**
     * 获取常用地址
     */
    private void loadSaveCommunities() {
        // A logged-out user gets no request; the whole saved-address section is hidden.
        User mUser = UserManager.getInstance(this).getUser();
        if (mUser == null) {
            setAddressViewVisibility(0);

        } else {
            mProgressDialog.show();
            UserManager.getInstance(this).loadUserAddress(new MyDownloadListener() {

                @Override
                public void onSuccess(JSONObject obj) {
                    // A response without a "data" array yields an empty list, which hides the
                    // section.
                    JSONArray opt = obj.optJSONArray("data");
                    addressList = new ArrayList<Address>();
                    if (opt != null) {
                        Gson gson = new Gson();
                        for (int i = 0; i < opt.length(); i++) {
                            addressList.add(gson.fromJson(opt.opt(i).toString(), Address.class));
                        }
                    }

                    if (mProgressDialog != null) {
                        mProgressDialog.cancel();
                    }
                    // Visibility is set from the count before the rows are built; the count also
                    // decides whether the expand button appears.
                    setAddressViewVisibility(addressList.size());
                    refreshSavedCommunitiesList(addressList);
                }

                @Override
                public void onFail(String msg) {
                    MyToast.showToast(LocationActivity.this, msg);
                    if (mProgressDialog != null) {
                        mProgressDialog.cancel();
                    }
                }
            });
        }
    }

    /**
     * 进入小区
     */
    private void intoCommunity(final Community c) {
        // Rows without an id are ignored, so the request and progress dialog never start for them.
        if (TextUtils.isEmpty(c.getId())) {
            return;
        }
        mProgressDialog.show();
        CommunityManager.getInstance(this).loadCommunityInto(c.getId(), new MyDownloadListener() {
            @Override
            public void onSuccess(JSONObject obj) {
                // With no "data" object, the tapped community is wrapped in a bare SupermarketInfo
                // so startMainActivity still has a community to store or return.
                JSONObject data = obj.optJSONObject("data");
                SupermarketInfo supermarketInfo;
                if (data == null) {
                    supermarketInfo = new SupermarketInfo();
                    supermarketInfo.setCommunity(c);
                } else {
                    supermarketInfo = new Gson().fromJson(data.toString(), SupermarketInfo.class);
                }
                startMainActivity(supermarketInfo);
                mProgressDialog.cancel();
            }

            @Override
            public void onFail(String msg) {
                mProgressDialog.cancel();
                MyToast.showToast(LocationActivity.this, msg);

            }
        });
    }

    /**
     * Same hand-off as intoCommunity but through the V2 endpoint; it neither checks for an empty
     * id nor shows the progress dialog itself, and it cancels the dialog before building the
     * result.
     */
    private void intoCommunityV2(final Community community) {
        CommunityManager.getInstance(this).loadCommunityIntoV2(community.getId(), new MyDownloadListener() {
            @Override
            public void onSuccess(JSONObject obj) {
                JSONObject data = obj.optJSONObject("data");
                mProgressDialog.cancel();
                SupermarketInfo supermarketInfo;
                if (data == null) {
                    supermarketInfo = new SupermarketInfo();
                    supermarketInfo.setCommunity(community);
                } else {
                    supermarketInfo = new Gson().fromJson(data.toString(), SupermarketInfo.class);
                }
                startMainActivity(supermarketInfo);

            }

            @Override
            public void onFail(String msg) {
                mProgressDialog.cancel();
                MyToast.showToast(LocationActivity.this, msg);
            }
        });
    }

    @Override
    protected void myOnClick(View v) {
        switch (v.getId()) {
            case R.id.btn_title_back:
                // Back from the welcome flow uses the base class's mFinish, otherwise a plain
                // finish; onKeyDown applies the same rule.
                CrashHandler.addTouchAction("LocationActivity : btn_title_back/" + isFromWelcome);
                if (isFromWelcome) {
                    mFinish();
                } else {
                    finish();
                }
                break;
            case R.id.tv_title_city:
                CrashHandler.addTouchAction("LocationActivity : tv_title_city");
                // City picker started with request code 100; onActivityResult only acts on it when
                // the result code is 200.
                Intent i = new Intent(this, MyCityListActivity.class);
                startActivityForResult(i, 100);
                break;
            case R.id.btn_title_search:
                CrashHandler.addTouchAction("LocationActivity : btn_title_search");
                Intent intent = new Intent(this, LocationSearchActivity.class);
                intent.putExtra("cityName", mCity);
                startActivityForResult(intent, INTENT_SEARCH_RESULT);
                break;
            case R.id.location_btn_ser:
                CrashHandler.addTouchAction("LocationActivity : location_btn_ser");
                // If the client exists, it is restarted only when stopped (e.g. after a fix). If
                // it was never created, for example after a denied permission, the permission
                // check runs again.
                if (mLocClient != null) {
                    if (!mLocClient.isStarted()) {
                        mLocClient.start();
                    }
                } else {
                    checkPermission();
                }
                break;
            case R.id.location_communities_btn_open:
                CrashHandler.addTouchAction("LocationActivity : location_communities_btn_open/" + isOpen);
                // Flips the label, arrow and isOpen, then rebuilds the saved list so the two-row
                // limit is applied or lifted.
                if (isOpen) {
                    btnText.setText("展开全部地址");
                    Drawable drawable = ContextCompat.getDrawable(this, R.drawable.img_category_arrow_down);
                    // setCompoundDrawables draws with the drawable's current bounds, so they are
                    // set to its intrinsic minimum size first.
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    btnText.setCompoundDrawables(null, null, drawable, null);
                    isOpen = false;
                } else {
                    btnText.setText("收起部分地址");
                    Drawable drawable = ContextCompat.getDrawable(this, R.drawable.img_category_arrow_up);
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    btnText.setCompoundDrawables(null, null, drawable, null);
                    isOpen = true;
                }
                refreshSavedCommunitiesList(addressList);
                break;

            default:
                break;
        }

    }

    /**
     * 刷新附近小区
     *
     * @param cList
     */
    private void refreshLocationList(ArrayList<Community> cList) {
        if (locationStatusLayout != null) {
            // Scrolls back to the top and replaces every existing row.
            mScrollView.scrollTo(0, 0);
            locationStatusLayout.removeAllViews();
            for (Community item : cList) {
                locationStatusLayout.addView(createLocationItemView(item));
            }
        }
    }

    /**
     * 用于显示地址的View
     *
     * @param item
     * @return
     */
    private View createLocationItemView(Community item) {
        View view = View.inflate(this, R.layout.location_community_item, null);

        TextView tvName = (TextView) view
                .findViewById(R.id.location_community_name);
        TextView tvDesc = (TextView) view
                .findViewById(R.id.location_community_desc);
        View descLayout = view.findViewById(R.id.location_community_desc_layout);
        View vTag = view.findViewById(R.id.location_community_tag);
        // A nearby row is tagged only when its id equals the current community's and no saved
        // address has already claimed the tag.
        if (!isShowTag && TextUtils.equals(communityId, item.getId())) {
            vTag.setVisibility(View.VISIBLE);
        }
        // The parent entry from loadData becomes a bold prompt row whose description joins the
        // parent's city and address.
        if (item.isParent()) {
            tvName.setText("找不到所在的小区？");
            tvName.setTypeface(Typeface.DEFAULT_BOLD);
            tvDesc.setText(String.format("点我选择:%s%s", item.getCity(), item.getAddr()));
            descLayout.setVisibility(View.VISIBLE);
        } else {
            tvName.setText(item.getName());
            if (TextUtils.isEmpty(item.getAddr())) {
                descLayout.setVisibility(View.GONE);
            } else {
                descLayout.setVisibility(View.VISIBLE);
                tvDesc.setText(item.getAddr());
                // A row whose serviceId is non-empty and not the literal text "null" gets a
                // fake-bold name.
                if (!TextUtils.isEmpty(item.getServiceId()) && !TextUtils.equals(item.getServiceId(), "null")) {
                    tvName.getPaint().setFakeBoldText(true);
                }
            }
        }
        view.setTag(item);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Util.isFastDoubleClick filters repeated taps so one row cannot start two
                // requests.
                if (!Util.isFastDoubleClick()) {
                    CrashHandler.addTouchAction("LocationActivity : createLocationItemView");
                    Community item = (Community) v.getTag();
                    // Rows flagged isFromBaidu go to openMapCommunity; every other row is entered
                    // through intoCommunity by id.
                    if (item.isFromBaidu()) {
                        openMapCommunity(item);
                    } else {
                        intoCommunity(item);
                    }
                }
            }
        });
        return view;
    }

    private void openMapCommunity(Community item) {
        mProgressDialog.show();

    }

    /**
     * 刷新地址列表
     *
     * @param cList
     */
    private void refreshSavedCommunitiesList(ArrayList<Address> cList) {
        if (addressSaveLayout != null) {
            addressSaveLayout.removeAllViews();
            for (int i = 0; i < cList.size(); i++) {
                Address item = cList.get(i);
                // When collapsed, only indices 0 and 1 are added: 5 addresses show 2 rows, and
                // after expanding all 5.
                if (i > 1 && !isOpen) {
                    break;
                }
                addressSaveLayout.addView(createSavedCommunitiesItemView(item));
            }
            // Measurement is delayed 500 ms so the new rows have been laid out. Example: rows 300
            // px, 23 dp at 69 px and a 120 px button give layout_height 489; no rows give 0.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (addressSaveLayout.getChildCount() > 0) {
                        layout_height = addressSaveLayout.getMeasuredHeight() + DisplayUtil.dip2px(LocationActivity.this,
                                23f) +
                                btnOpen.getMeasuredHeight();
                    } else {
                        layout_height = 0;
                    }
                }
            }, 500);
        }
    }

    /**
     * 设置地址隐藏状态
     */
    private void setAddressViewVisibility(int size) {
        // No addresses hide the section. One or two addresses hide only the expand button, since
        // the collapsed view already shows two rows.
        if (size == 0) {
            btnOpen.setVisibility(View.GONE);
            addressSaveLayout.setVisibility(View.GONE);
            tvText.setVisibility(View.GONE);
        } else {
            addressSaveLayout.setVisibility(View.VISIBLE);
            tvText.setVisibility(View.VISIBLE);
            btnOpen.setVisibility(size <= 2 ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * 创建保存地址的view
     *
     * @param item
     * @return
     */
    private View createSavedCommunitiesItemView(Address item) {
        View view = View.inflate(this, R.layout.location_saved_community_item, null);
        TextView tvName = (TextView) view
                .findViewById(R.id.location_community_name);
        TextView tvPhone = (TextView) view
                .findViewById(R.id.location_community_phone);
        TextView tvDesc = (TextView) view
                .findViewById(R.id.location_community_desc);

        View descLayout = view.findViewById(R.id.location_community_desc_layout);
        View vTag = view.findViewById(R.id.location_community_tag);
        // Only a confirmed address (isConfirm == 1) for the current community gets the tag; this
        // also sets isShowTag so matching nearby rows skip theirs.
        if (item.getIsConfirm() == 1 && TextUtils.equals(communityId, item.getCommunityId())) {
            vTag.setVisibility(View.VISIBLE);
            isShowTag = true;
        }
        tvName.setText(item.getContactPerson());
        tvPhone.setText(item.getPhone());

        descLayout.setVisibility(View.VISIBLE);
        tvName.setText(item.getContactPerson());
        tvPhone.setText(item.getPhone());

        String city = item.getCity();
        String area = item.getArea();
        String name = item.getName();
        String street = item.getDoorNum();
        // Null parts become empty strings, so the "city area+name street" line never prints
        // "null".
        city = city == null ? "" : city;
        area = area == null ? "" : area;
        name = name == null ? "" : name;
        street = street == null ? "" : street;
        tvDesc.setText(String.format("%s %s%s %s", city, area, name, street));

        view.setTag(item);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Util.isFastDoubleClick()) {
                    CrashHandler.addTouchAction("LocationActivity : createSavedCommunitiesItemView");
                    Address item = (Address) v.getTag();
                    // Addresses without a community id do nothing. In buy mode the address itself
                    // is returned. Otherwise a Community is rebuilt from the address fields and
                    // entered like a nearby row.
                    if (!TextUtils.isEmpty(item.getCommunityId())) {
                        if (isFromBuy) {
                            Intent i = new Intent();
                            i.putExtra("address", item);
                            setResult(RESULT_OK, i);
                            finish();
                        } else {
                            Community c = new Community();
                            c.setId(item.getCommunityId());
                            c.setName(item.getName());
                            c.setCity(item.getCity());
                            c.setAddr(item.getAddr());
                            c.setArea(item.getArea());
                            c.setLat(item.getLat());
                            c.setLot(item.getLot());
                            intoCommunity(c);
                        }
                    }
                }
            }
        });
        return view;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Search result: in buy mode the community is copied into an Address and returned, but
        // only if it is non-null. Otherwise the SupermarketInfo is handed to startMainActivity.
        if (requestCode == INTENT_SEARCH_RESULT && resultCode == RESULT_OK) {
            SupermarketInfo si = (SupermarketInfo) data.getSerializableExtra("supermarketInfo");
            if (isFromBuy) {
                Community c = si.getCommunity();
                if (c != null) {
                    Address addr = new Address();
                    addr.setCommunityId(c.getId());
                    addr.setName(c.getName());
                    addr.setCity(c.getCity());
                    addr.setAddr(c.getAddr());
                    addr.setArea(c.getArea());
                    addr.setLat(c.getLat());
                    addr.setLot(c.getLot());
                    Intent i = new Intent();
                    i.putExtra("address", addr);
                    setResult(RESULT_OK, i);
                    finish();
                }
            } else {
                startMainActivity(si);
            }
        } else if (requestCode == 100 && resultCode == 200) {
            String s = null;
            double lat = 0;
            double lot = 0;
            if (data != null) {
                s = data.getStringExtra("cityName");
                lat = data.getDoubleExtra("lat", 0);
                lot = data.getDoubleExtra("lot", 0);
            }
            if (lat == 0 || lot == 0 || TextUtils.isEmpty(s)) {
                loadCity(0, 0);
            } else {
                loadData(s, lat, lot);
                //移动中心点
                currll = new LatLng(lat, lot);
                MapStatusUpdate u = MapStatusUpdateFactory.newLatLngZoom(currll, 10);
                baiduMap.animateMapStatus(u);
            }
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Locating starts only for request 104 with every result granted. Any other outcome,
        // including an empty result array, falls back to a server city lookup and shows the
        // settings dialog. Both branches clear isRequireCheck so the following onStart does not
        // ask again.
        if (requestCode == 104 && hasAllPermissionsGranted(grantResults)) {
            isRequireCheck = false;
            allPermissionsGranted();
        } else {
            isRequireCheck = false;
            loadCity(0, 0);
            showMissingPermissionDialog();
        }
    }

    /**
     * Returns true when no entry is PERMISSION_DENIED. An empty array means the request was
     * interrupted, so it counts as not granted.
     */
    private boolean hasAllPermissionsGranted(@NonNull int[] grantResults) {
        if (grantResults.length == 0) {
            return false;
        }
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    private void showMissingPermissionDialog() {
        // The dialog and its two buttons are built on first use and reused on later denials.
        if (pBuilder == null) {
            pBuilder = new MyAlertDialog(this);
            pBuilder.setTitle("您未开启定位服务");
            pBuilder.setMessage("点击“去开启” -> 权限 -> 允许定位，即可自动定位您附近的小区");

            pBuilder.setNegativeButton("我手动定位", new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    pBuilder.dismiss();
                }
            });

            pBuilder.setPositiveButton("去开启", new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // 跳转到设置权限页面
                    startAppSettings();
                    pBuilder.dismiss();
                }
            });
        }
        pBuilder.show();
    }

    /**
     * 启动应用的设置
     */
    private void startAppSettings() {
        Intent intent = new Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The "package:" URI opens the details page of this app rather than the general settings
        // list.
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivity(intent);
    }

    /**
     * An empty city falls back to the default name before it is shown and stored. Nearby
     * communities come from data.communities, with the optional data.parent appended last and
     * flagged as a parent so it renders as the prompt row.
     */
    public void loadData(String city, double lat, double lot) {
        if (TextUtils.isEmpty(city)) {
            city = getResources().getString(R.string.default_city_name);
        }
        mCity = city;
        tvTitleCity.setText(city);
        CommunityManager.getInstance(this).loadCommunityForAutoPosition(lat, lot,
                new MyDownloadListener() {

                    @Override
                    public void onSuccess(JSONObject obj) {
                        ArrayList<Community> communitys = new ArrayList<Community>();
                        // A parse error is printed and the rows parsed so far are still shown; an
                        // empty list clears the placeholder.
                        try {
                            JSONObject jsonObj = obj.optJSONObject("data");
                            JSONArray data = jsonObj.optJSONArray("communities");
                            if (data != null) {
                                for (int i = 0; i < data.length(); i++) {
                                    Community fromJson = new Gson().fromJson(data.optString(i), Community.class);
                                    communitys.add(fromJson);
                                }
                            }
                            JSONObject optJSONObject = jsonObj.optJSONObject("parent");
                            if (optJSONObject != null) {
                                Community fromJson = new Gson().fromJson(optJSONObject.toString(), Community.class);
                                fromJson.setParent(true);
                                communitys.add(fromJson);

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        refreshLocationList(communitys);
                    }

                    @Override
                    public void onFail(String msg) {
                        MyToast.showToast(LocationActivity.this, msg);
                    }
                });

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key follows the same rule as the title back button and is consumed by returning
        // true.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (isFromWelcome) {
                mFinish();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void startMainActivity(SupermarketInfo supermarketInfo) {

        // Buy mode converts the chosen community into an Address result, so the stored current
        // community is left unchanged.
        if (isFromBuy) {
            Community item = supermarketInfo.getCommunity();
            Address addr = new Address();
            addr.setCommunityId(item.getId());
            addr.setName(item.getName());
            addr.setCity(item.getCity());
            addr.setAddr(item.getAddr());
            addr.setArea(item.getArea());
            addr.setLat(item.getLat());
            addr.setLot(item.getLot());
            Intent i = new Intent();
            i.putExtra("address", addr);
            setResult(RESULT_OK, i);
            finish();
        } else {
            // Otherwise the choice becomes the stored SupermarketInfo and home data is flagged for
            // refresh. From welcome, MainActivity is opened and a change_activity broadcast with
            // id 0 is sent. Elsewhere RESULT_OK is set and REFRESH_COMMUNITY_DATA is broadcast.
            // The activity finishes in both cases.
            CommunityManager.getInstance(this)
                    .setSupermarketInfo(supermarketInfo);
            CommunityManager.getInstance(this).setRefreshHomeData(true);
            if (isFromWelcome) {
                Intent intent = new Intent();
                intent.setClass(this, MainActivity.class);
                startActivity(intent);
                Intent i = new Intent("com.ralnolin.ralnolin.broadcast.change_activity");
                i.putExtra("changeActivityId", 0);
                sendBroadcast(i);
            } else {
                setResult(RESULT_OK);
                sendBroadcast(new Intent("REFRESH_COMMUNITY_DATA"));
            }
            finish();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The location client is stopped before the map view is destroyed so no further fixes
        // arrive.
        if (mLocClient != null) {
            mLocClient.stop();
        }
        mapView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onMapStatusChange(MapStatus mapStatus) {

    }

    @Override
    public void onMapStatusChangeFinish(MapStatus mapStatus) {
        // When a drag or zoom ends, the new centre becomes currll and the city and nearby list are
        // reloaded for it; non-zero coordinates mean loadCity does not pan again.
        currll = mapStatus.target;
        loadCity(currll.latitude, currll.longitude);
    }

    /**
     * Asks the server for the city at lat/lot, then loads nearby communities. Server coordinates
     * replace the input only when both are non-zero. Example: loadCity(0, 0) returning 31.2/121.5
     * pans there at zoom 16 and lists communities there.
     */
    private void loadCity(final double lat, final double lot) {
        UserManager.getInstance(this).loadUserCity(lat, lot, new MyDownloadListener() {

            @Override
            public void onSuccess(JSONObject obj) {
                JSONObject data = obj.optJSONObject("data");
                mCity = data.optString("city", "");
                double latNew = data.optDouble("lat", 0);
                double lotNew = data.optDouble("lot", 0);
                if (latNew == 0 || lotNew == 0) {
                    latNew = lat;
                    lotNew = lot;
                }
                // The map is moved only when either input coordinate was zero (the fallback
                // calls); real coordinates come from a fix or map gesture whose caller already
                // positioned the map.
                if (!(lat != 0 && lot != 0)) {
                    if (baiduMap != null) {
                        currll = new LatLng(latNew, lotNew);
                        MapStatusUpdate u = MapStatusUpdateFactory.newLatLngZoom(currll, 16);
                        baiduMap.animateMapStatus(u);
                    }
                }
                loadData(mCity, latNew, lotNew);
            }

            @Override
            public void onFail(String msg) {
                MyToast.showToast(LocationActivity.this, msg);
            }
        });

    }

    @Override
    public void onMapStatusChangeStart(MapStatus mapStatus) {

    }

    @Override
    protected String currentActivityName() {
        return LocationActivity.class.getSimpleName();
    }

}
