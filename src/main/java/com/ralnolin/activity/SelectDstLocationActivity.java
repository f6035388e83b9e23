/*
 * Lets the user pick a destination address and hands the chosen Address back to the caller in the
 * "address" extra with RESULT_OK. Saved addresses come from the user's account, and nearby
 * communities come from the device location or a city the user picks. onStart checks location
 * permissions, which starts the Baidu LocationClient; a fix, two bad readings in a row, or a
 * denied permission leads to loadCity, and its server reply feeds loadData, which rebuilds the
 * nearby list. A tapped community goes through convertItem, which either returns it at once or
 * opens the address editor and forwards that result. addressList, communityId, isShowTag,
 * layout_height and mCity are the state these paths share.
 */
package com.ralnolin.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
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

public class SelectDstLocationActivity extends BackBaseActivity {

    private MyVerticalScrollView mScrollView;
    private LinearLayout locationStatusLayout;
    private MyProgressBarDialog mProgressDialog;
    private LocationClient mLocClient;
    private LinearLayout addressSaveLayout;
    private TextView topTv;
    /**
     * Pixel height of the saved-address section plus 23dp, measured 500 ms after that list is
     * rebuilt; the scroll listener compares the scroll offset against it to pick the floating
     * header text.
     */
    private int layout_height;
    /**
     * Request code for LocationSearchActivity; onActivityResult matches it to read the searched
     * community.
     */
    public static final int INTENT_SEARCH_RESULT = 11000;
    /**
     * Stays null until the first successful saved-address load; convertItem matches tapped
     * communities against it by community id.
     */
    private ArrayList<Address> addressList;
    /**
     * Counts consecutive failed saved-address loads to limit retries; reset to 0 on success.
     */
    private int reloadCount;
    /**
     * Created on the first denial and reused for later ones.
     */
    private MyAlertDialog pBuilder;
    /**
     * Id of the community in the stored supermarket info; stays null if that lookup throws. Rows
     * whose id matches it get the tag mark.
     */
    private String communityId;
    /**
     * Set once a confirmed saved address has shown the tag mark, so location rows stop showing it.
     */
    private boolean isShowTag;
    private TextView tvCity;
    /**
     * Current city; shown in the city text, sent to the search screen, and replaced by the city
     * picker and server lookups.
     */
    private String mCity;
    private TextView tvText;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dst_location);
        mProgressDialog = new MyProgressBarDialog(this);

        // Any exception in this chain, for example when no supermarket info is stored, leaves
        // communityId null and falls back to the default city name.
        try {
            Community community = CommunityManager.getInstance(this).getSupermarketInfo().getCommunity();
            communityId = community.getId();
            mCity = community.getCity();
        } catch (Exception e) {
            mCity = getResources().getString(R.string.default_city_name);
        }
        // Must run before locateCommunities, because refreshLocationList uses the scroll view and
        // layout bound here.
        setUpViews();

        //定位小区
        locateCommunities();

        //加载保存过的小区
        loadSaveCommunities();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void checkPermission() {
        String[] permissions = {android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION};
        // On MIUI the request is always made, even when the checker reports the permissions as
        // held, so the grant arrives through onRequestPermissionsResult with code 104.
        if (AndroidRomUtil.isMIUI() || new PermissionsChecker(this).lacksPermissions(permissions)) {
            // API 23 and later use the platform call; older versions go through ActivityCompat
            // with the same code 104.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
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

    /**
     * 绑定控件
     */
    private void setUpViews() {
        findViewById(R.id.dst_location_btn_search).setOnClickListener(this);
        findViewById(R.id.dst_location_btn_back).setOnClickListener(this);
        tvText = (TextView) findViewById(R.id.dst_location_communities_tv_text);
        tvCity = (TextView) findViewById(R.id.dst_location_select_city_text);
        tvCity.setOnClickListener(this);

        mScrollView = (MyVerticalScrollView) findViewById(R.id.dst_location_scrollview);
        locationStatusLayout = (LinearLayout) findViewById(R.id.dst_location_status_list_layout);
        addressSaveLayout = (LinearLayout) findViewById(R.id.dst_location_communities_list_linearlayout);
        topTv = (TextView) findViewById(R.id.dst_location_communities_top_tv);
        mScrollView.setMyOnScrollChangeListener(new MyVerticalScrollView.MyOnScrollChangeListener() {
            @Override
            public void onScrollChanged(int l, int t, int oldl, int oldt) {
                // Offsets below 3 hide the header. With layout_height 400, t=200 shows "常用地址" and
                // t=500 shows "附近小区"; with layout_height 0 every offset of 3 or more shows "附近小区".
                if(t<3){
                    topTv.setVisibility(View.GONE);
                }else{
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

    /**
     * 初始化定位sdk
     */
    private void initLocation() {
        if (mLocClient == null) {
            // 定位初始化
            mLocClient = new LocationClient(this);
            mLocClient.registerLocationListener(new BDLocationListener() {
                // Counts consecutive unusable readings; it lives in this listener instance and is
                // cleared on any good fix.
                int count;
                @Override
                public void onReceiveLocation(BDLocation location) {
                    //Receive Location
                    if (location == null || location.getLocType() == 162 || location.getLatitude() == Double.MIN_VALUE || location.getLongitude() == Double.MIN_VALUE) {
                        count++;
                        // The first unusable reading is ignored while the client keeps scanning
                        // every 10 s. The second stops the client and asks for the city with
                        // coordinates 0,0, so the list still loads.
                        if (count > 1) {
                            //定位失败
                            if (mLocClient != null) {
                                mLocClient.stop();
                            }
                            count = 0;
                            loadCity(0, 0);
                        }
                        return;
                    }

                    count = 0;//清零
                    if (mLocClient != null) {
                        // Stopping after the first good fix keeps the 10 s scan from triggering
                        // repeated city and community loads.
                        mLocClient.stop();
                    }
                    loadCity(location.getLatitude(), location.getLongitude());
                }
            });
            LocationClientOption option = new LocationClientOption();
            option.setOpenGps(true);// 打开gps
            option.setCoorType("bd09ll"); // 设置坐标类型
            option.setScanSpan(10000); // 设置发起定位请求的间隔时间为10000ms
            mLocClient.setLocOption(option);
            mLocClient.start();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so permissions are checked again after returning from the settings
        // screen; initLocation builds the client only while mLocClient is null.
        checkPermission();
    }

    /**
     * 定位小区
     */
    private void locateCommunities() {
        // A single placeholder community that has only a name, so the nearby list shows a
        // searching message until loadData replaces it.
        ArrayList<Community> arrayList = new ArrayList<>();
        Community community = new Community();
        community.setName("正在搜索您附近的小区...");
        arrayList.add(community);
        refreshLocationList(arrayList);
    }

    /**
     * 加载保存过的小区
     */
    private void loadSaveCommunities() {
        // Guard for re-entry from the login callback and the delayed retry, which can fire after
        // the activity starts finishing.
        if (isFinishing()) return;
        User mUser = UserManager.getInstance(this).getUser();
        // With no user in memory, a local login is attempted first: success runs this method
        // again, and failure hides the saved-address section.
        if (mUser == null) {
            UserManager.getInstance(this).loginFromLocal(new UserManager.LoginListener() {
                @Override
                public void onSuccess(User user) {
                    loadSaveCommunities();
                }

                @Override
                public void onFail(String msg) {
                    setAddressViewVisibility(0);
                }
            });
            return;
        }
        mProgressDialog.show();
        UserManager.getInstance(SelectDstLocationActivity.this).loadUserAddress(new MyDownloadListener() {
            @Override
            public void onSuccess(JSONObject obj) {

                // Each element of "data" is parsed by Gson into an Address. A missing array leaves
                // the list empty, and the size of 0 then hides the section.
                JSONArray dataArray = obj.optJSONArray("data");
                addressList = new ArrayList<>();
                if (dataArray != null) {
                    Gson gson = new Gson();
                    for (int i = 0; i < dataArray.length(); i++) {
                        Address tmpAddr = gson.fromJson(dataArray.opt(i).toString(), Address.class);
                        addressList.add(tmpAddr);
                    }
                }

                if (mProgressDialog != null) {
                    mProgressDialog.cancel();
                }
                // Receives the address count, not a View visibility constant.
                setAddressViewVisibility(addressList.size());
                refreshSavedCommunitiesList(addressList);
                reloadCount = 0;
            }

            @Override
            public void onFail(String msg) {
                MyToast.showToast(SelectDstLocationActivity.this, msg);
                if (mProgressDialog != null) {
                    mProgressDialog.cancel();
                }
                // The first and second failures each schedule a retry after 1 s; the third fails
                // the test 3 < 3, so at most three attempts are made in a row.
                if (++reloadCount < 3) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadSaveCommunities();
                        }
                    }, 1000);
                }
            }
        });
    }

    /**
     * Treats its argument as a count: 0 hides the saved-address section and its title, and any
     * other value shows them.
     */
    private void setAddressViewVisibility(int visibility) {
        if (visibility == 0) {
            addressSaveLayout.setVisibility(View.GONE);
            tvText.setVisibility(View.GONE);
        } else {
            addressSaveLayout.setVisibility(View.VISIBLE);
            tvText.setVisibility(View.VISIBLE);
        }
    }


    @Override
    protected void myOnClick(View v) {
        switch (v.getId()) {
            case R.id.dst_location_btn_back:
                CrashHandler.addTouchAction("LocationActivity : btn_title_back/");
                finish();
                break;
            case R.id.dst_location_select_city_text://选择城市
                CrashHandler.addTouchAction("LocationActivity : " + "dst_location_select_city_text");
                // The city picker replies with result code 200, which onActivityResult checks for
                // request code 100.
                startActivityForResult(new Intent(this, MyCityListActivity.class), 100);
                break;
            case R.id.dst_location_btn_search://搜索小区
                CrashHandler.addTouchAction("LocationActivity : btn_title_search");
                Intent intent = new Intent(SelectDstLocationActivity.this, LocationSearchActivity.class);
                // The search screen receives the current city under "cityName".
                intent.putExtra("cityName",mCity);
                startActivityForResult(intent, INTENT_SEARCH_RESULT);
                break;
            default:
                break;
        }
    }

    /**
     * 刷新定位小区
     *
     * @param cList 小区类列表
     */
    private void refreshLocationList(ArrayList<Community> cList) {
        if (locationStatusLayout != null) {
            // Scrolls back to the top and replaces every row, so the placeholder or an earlier
            // result never stays beside new results.
            mScrollView.scrollTo(0, 0);
            locationStatusLayout.removeAllViews();
            for (Community item : cList) {
                locationStatusLayout.addView(createLocationItemView(item));
            }
        }
    }


    /**
     * 创建列表item【定位】
     *
     * @param item 小区实体类
     * @return View
     */
    private View createLocationItemView(Community item) {
        View view = View.inflate(this, R.layout.location_community_item, null);
        TextView tvName = (TextView) view.findViewById(R.id.location_community_name);
        TextView tvDesc = (TextView) view.findViewById(R.id.location_community_desc);
        View descLayout = view.findViewById(R.id.location_community_desc_layout);

        View vTag = view.findViewById(R.id.location_community_tag);
        // The tag mark appears only when no confirmed saved address has claimed it and the row's
        // id equals the stored community id.
        if (!isShowTag) {
            if (TextUtils.equals(communityId, item.getId())) {
                vTag.setVisibility(View.VISIBLE);
            }
        }

        // The parent entry, appended last by loadData, is shown as a bold fallback prompt with its
        // city and address.
        if (item.isParent()){
            tvName.setText("找不到所在的小区？");
            tvName.setTypeface(Typeface.DEFAULT_BOLD);
            tvDesc.setText(String.format("点我选择:%s%s", item.getCity(), item.getAddr()));
            descLayout.setVisibility(View.VISIBLE);
        }else {
            tvName.setText(item.getName());

            if (TextUtils.isEmpty(item.getAddr())) {
                descLayout.setVisibility(View.GONE);
            } else {
                descLayout.setVisibility(View.VISIBLE);
                tvDesc.setText(item.getAddr());
                // The name is bolded only when the service id is non-empty and is not the literal
                // text "null".
                if (!TextUtils.isEmpty(item.getServiceId())) {
                    if (!TextUtils.equals(item.getServiceId(),"null")){
                        tvName.getPaint().setFakeBoldText(true);
                    }
                }
            }
        }
        // The row keeps its Community as the tag so the click handler can read it back.
        view.setTag(item);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rapid repeat taps are dropped so a tap cannot start two result or editor flows.
                if(Util.isFastDoubleClick()) return;
                CrashHandler.addTouchAction("LocationActivity : " + "createLocationItemView");
                Community item = (Community) v.getTag();
                if (item.isFromBaidu()){
                    openMapCommunity(item);
                }else {
                    convertItem(item);
                }
            }
        });

        return view;
    }

    private void openMapCommunity(Community item) {
        mProgressDialog.show();
    }


    /**
     * 刷新保存过的小区列表
     *
     * @param cList 地址实体类列表
     */
    private void refreshSavedCommunitiesList(ArrayList<Address> cList) {
        if (addressSaveLayout != null) {
            tvText.setText("常用地址");
            addressSaveLayout.removeAllViews();
            for (int i = 0; i < cList.size(); i++) {
                Address item = cList.get(i);
                addressSaveLayout.addView(createSavedCommunitiesItemView(item));
            }
            // The delay lets the new rows be laid out first, because the measured height is only
            // valid after layout. Example: 600 px measured at density 2 gives 600 + 46 = 646.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (addressSaveLayout.getChildCount() > 0) {
                        layout_height = addressSaveLayout.getMeasuredHeight() + DisplayUtil.dip2px(SelectDstLocationActivity.this, 23);
                    } else {
                        layout_height = 0;
                    }
                }
            }, 500);
        }
    }


    /**
     * 创建列表item【保存过的】
     *
     * @param item 地址实体类
     * @return View
     */
    private View createSavedCommunitiesItemView(Address item) {
        View view = View.inflate(this, R.layout.location_saved_community_item, null);
        TextView tvName = (TextView) view.findViewById(R.id.location_community_name);
        TextView tvPhone = (TextView) view.findViewById(R.id.location_community_phone);
        TextView tvDesc = (TextView) view.findViewById(R.id.location_community_desc);
        View descLayout = view.findViewById(R.id.location_community_desc_layout);
        View vTag = view.findViewById(R.id.location_community_tag);
        // Only a confirmed address (isConfirm 1) whose community id matches the stored one is
        // marked, and it sets isShowTag.
        if (item.getIsConfirm() == 1) {
            if (TextUtils.equals(communityId, item.getCommunityId())) {
                vTag.setVisibility(View.VISIBLE);
                isShowTag = true;
            }
        }

        tvName.setText(item.getContactPerson());
        tvPhone.setText(item.getPhone());
        descLayout.setVisibility(View.VISIBLE);

        String city = item.getCity();
        String area = item.getArea();
        String name = item.getName();
        String street = item.getDoorNum();
        // Null parts become empty strings so the text never shows "null". For example, city "A",
        // area null, name "B" and door number "3" give "A B 3".
        if (city == null) city = "";
        if (area == null) area = "";
        if (name == null) name = "";
        if (street == null) street = "";

        tvDesc.setText(String.format("%s %s%s %s", city,
                area,
                name, street));

        view.setTag(item);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Util.isFastDoubleClick()) return;
                CrashHandler.addTouchAction("LocationActivity : " + "createSavedCommunitiesItemView");
                // The tapped saved Address is returned to the caller unchanged with RESULT_OK.
                Address item = (Address) v.getTag();
                Intent i = new Intent();
                i.putExtra("address", item);
                setResult(Activity.RESULT_OK, i);
                finish();
            }
        });

        return view;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == INTENT_SEARCH_RESULT
                && resultCode == RESULT_OK) {
            // The search screen returns a SupermarketInfo; its community goes through the same
            // path as a tapped nearby row.
            SupermarketInfo supermarketInfo = (SupermarketInfo) data.getSerializableExtra("supermarketInfo");
            Community community = supermarketInfo.getCommunity();
            convertItem(community);
        } else if (requestCode == 106 && resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        } else if (requestCode == 100 && resultCode == 200) {//选择城市
            String cityName;
            double lat;
            double lot;
            if (data == null) {
                cityName = getResources().getString(R.string.default_city_name);
                lat = 39.928346510386;
                lot = 116.45965271903;
            } else {
                cityName = data.getStringExtra("cityName");
                lat = data.getDoubleExtra("lat", 39.928346510386);
                lot = data.getDoubleExtra("lot", 116.45965271903);
            }
            mCity = cityName;
            // Reloads the nearby list for the chosen city and coordinates.
            loadData(cityName,lat,lot);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // On a denial the list still loads through a city lookup with coordinates 0,0, and a
        // dialog points the user to the app settings.
        if (requestCode == 104 && hasAllPermissionsGranted(grantResults)) {
            allPermissionsGranted();
        } else {
            loadCity(0, 0);
            showMissingPermissionDialog();
        }
    }

    /**
     * An empty result array means the request was interrupted, so it counts as not granted.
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

    /**
     * 显示提示信息
     */
    private void showMissingPermissionDialog() {
        // The dialog is built once and shown again on each later denial.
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
        // Opens this app's details page, addressed by its package URI.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivity(intent);
    }



    /**
     * 加载自动定位的数据
     *
     * @param latitude
     * @param lontitude
     */
    public void loadData(String city, double latitude, double lontitude) {
        // An empty city falls back to the default name. Only the coordinates go to the server; the
        // city is used for display and mCity.
        if (TextUtils.isEmpty(city)) {
            city = getResources().getString(R.string.default_city_name);
        }
        mCity = city;
        tvCity.setText(city);
      CommunityManager.getInstance(this).loadCommunityForAutoPosition(latitude, lontitude, new MyDownloadListener() {
            @Override
            public void onSuccess(JSONObject obj) {
                ArrayList<Community> communitys = new ArrayList<Community>();
                try {

                    // The reply is expected to hold "data" with a "communities" array and an
                    // optional "parent" object. If "data" is missing, the next call throws, and
                    // the catch leaves the list empty.
                    JSONObject jsonObj=obj.optJSONObject("data");
                    JSONArray data = jsonObj.optJSONArray("communities");
                    if (data != null) {
                        for (int i = 0; i < data.length(); i++) {
                            Community fromJson = new Gson().fromJson(data.optString(i), Community.class);
                            communitys.add(fromJson);
                        }
                    }

                    JSONObject parentObj=jsonObj.optJSONObject("parent");
                    if (parentObj!=null){
                        Community fromJson = new Gson().fromJson(parentObj.toString(), Community.class);
                        // The parent is flagged and appended after the nearby communities, so it
                        // always shows as the last row.
                        fromJson.setParent(true);
                        communitys.add(fromJson);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Runs even after a parse failure, so the placeholder is always replaced by
                // whatever was parsed. On failure only a toast is shown and the placeholder stays.
                refreshLocationList(communitys);
            }

            @Override
            public void onFail(String msg) {
                MyToast.showToast(SelectDstLocationActivity.this, msg);
            }
        });
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes without setting a result, so the caller receives RESULT_CANCELED.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            this.finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);

    }


    /**
     * Null is ignored. Otherwise the community's fields are copied into a new Address for the
     * result or the editor.
     */
    private void convertItem(Community item) {
        if (item != null) {
            Address addr = new Address();
            addr.setCommunityId(item.getId());
            addr.setName(item.getName());
            addr.setCity(item.getCity());
            addr.setAddr(item.getAddr());
            addr.setArea(item.getArea());
            addr.setLat(item.getLat());
            addr.setLot(item.getLot());

            // A match is decided only by community id. While addressList is still null, every
            // community goes to the editor.
            boolean hasAddr = false;//判断是否有该常用地址
            if (addressList != null) {
                for (Address address : addressList) {
                    if (TextUtils.equals(addr.getCommunityId(), address.getCommunityId())) {
                        hasAddr = true;
                        break;
                    }
                }
            }
            if (hasAddr) {
                Intent i = new Intent();
                // The Address returned here is the one built from the community, not the matching
                // saved entry, so it has no contact person or phone.
                i.putExtra("address", addr);
                setResult(Activity.RESULT_OK, i);
                finish();
            } else {
                // The editor is started with isDstAddr true under code 106, and onActivityResult
                // forwards its result.
                Intent i = new Intent(this, EditUsuallyAddressActivity.class);
                i.putExtra("isDstAddr", true);
                i.putExtra("address", addr);
                startActivityForResult(i, 106);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Stops location callbacks before the activity is torn down.
        if (mLocClient != null) {
            mLocClient.stop();
        }
        super.onDestroy();
    }

    /**
     * Asks the server for the city at these coordinates, which are 0,0 after a failed fix or a
     * denied permission, then loads nearby communities.
     */
    private void loadCity(double lat, double lot) {
        UserManager.getInstance(this).loadUserCity(lat, lot, new MyDownloadListener() {
            @Override
            public void onSuccess(JSONObject obj) {
                JSONObject data = obj.optJSONObject("data");
                mCity = data.optString("city", "");
                double latNew = data.optDouble("lat", 0);
                double lotNew = data.optDouble("lot", 0);
                // If either returned coordinate is 0, the caller's coordinates are used instead.
                // For example, loadCity(0,0) with a reply lacking "lat" ends in loadData(city, 0,
                // 0).
                if (latNew == 0 || lotNew == 0) {
                    latNew = lat;
                    lotNew = lot;
                }
                // An empty returned city is replaced with the default name inside loadData.
                loadData(mCity, latNew, lotNew);
            }

            @Override
            public void onFail(String msg) {
                MyToast.showToast(SelectDstLocationActivity.this, msg);
            }
        });
    }

    @Override
    protected String currentActivityName() {
        // Returns the simple class name as this activity's name.
        return SelectDstLocationActivity.class.getSimpleName();
    }
}
