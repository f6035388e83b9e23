/*
 * Lets the signed-in user create or edit a delivery address made of contact name, phone, door
 * number and a community picked on a location screen. onCreate chooses add or edit mode from the
 * intent extras, initData fills the form from mAddress, and the save button checks the fields,
 * copies them back into mAddress and sends it through UserManager. The community comes back from
 * LocationActivity. The contact can be filled from the phone's contacts, which first needs the
 * READ_CONTACTS permission. After a successful save the screen returns RESULT_OK, and it carries
 * the saved address only in add mode.
 */
package com.ralnolin.activity;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnolin.application.CrashHandler;
import com.ralnolin.bean.Address;
import com.ralnolin.bean.Community;
import com.ralnolin.bean.User;
import com.ralnolin.control.community.CommunityManager;
import com.ralnolin.control.tool.AndroidRomUtil;
import com.ralnolin.control.tool.MyDownloadListener;
import com.ralnolin.control.tool.PermissionsChecker;
import com.ralnolin.control.user.UserManager;
import com.ralnolin.fengwu.R;
import com.ralnolin.view.MyAlertDialog;
import com.ralnolin.view.MyProgressBarDialog;
import com.ralnolin.view.MyToast;

import org.json.JSONObject;

public class EditUsuallyAddressActivity extends MyBaseActivity {

    private static final String Address = null;
    private TextView tvTitle;

    private EditText etName;
    private EditText etPhone;
    private EditText etStreet;
    private TextView tvCommunity;

    /**
     * True when saving should append a new address rather than modify the one passed in. It is
     * settled in onCreate before initData runs, and it is read again at save time and in
     * successFinish.
     */
    private boolean isAddAddress;
    /**
     * The address being worked on. Every form field is read from it on start and written back into
     * it on save, so it must be non-null once initData has run.
     */
    private Address mAddress = null;
    private MyProgressBarDialog mProgressDialog;

    /**
     * Taken from the "isFirst" extra. On append it becomes the address's confirm flag: 1 when
     * true, 0 otherwise.
     */
    private boolean isFirst;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_usually_address);

        // With no signed-in user it opens the splash screen and closes before any view is wired.
        User user = UserManager.getInstance(this).getUser();
        if (user == null) {
            openSplash();
            finish();
            return;
        }

        mAddress = (Address) getIntent().getSerializableExtra("address");
        isFirst = getIntent().getBooleanExtra("isFirst", false);
        // "isDstAddr" forces add mode even when an address extra is supplied. In that case the
        // supplied address is kept, and initData overwrites its contact fields from the user info.
        isAddAddress = getIntent().getBooleanExtra("isDstAddr", false);
        tvTitle = (TextView) findViewById(R.id.address_tv_title);
        etName = (EditText) findViewById(R.id.address_edit_name);
        etPhone = (EditText) findViewById(R.id.address_edit_phone);
        etStreet = (EditText) findViewById(R.id.address_edit_door_num);
        tvCommunity = (TextView) findViewById(R.id.address_edit_tv_community);
        tvCommunity.setOnClickListener(this);
        findViewById(R.id.address_btn_back).setOnClickListener(this);
        findViewById(R.id.address_btn_save).setOnClickListener(this);
        findViewById(R.id.address_edit_btn_select_contact).setOnClickListener(this);
        mProgressDialog = new MyProgressBarDialog(this);

        // 未传入地址时视为添加地址
        if (!isAddAddress) {
            // Example: with no "isDstAddr" and no "address" extra the screen is in add mode; with
            // no "isDstAddr" but an address it is in edit mode.
            isAddAddress = (mAddress == null);
        }

        // Must run after the views are looked up and the mode is settled, since it writes into the
        // views and picks the title by mode.
        initData();
    }

    private void initData() {

        if (isAddAddress) {
            tvTitle.setText("添加地址");
            // A fresh address is seeded from the current supermarket's community. If any part of
            // that lookup throws, the exception is swallowed and the location fields stay unset;
            // the null checks below turn them into empty text.
            if (mAddress == null) {
                mAddress = new Address();
                try {
                    Community community = CommunityManager.getInstance(this)
                            .getSupermarketInfo().getCommunity();
                    mAddress.setCity(community.getCity());
                    mAddress.setArea(community.getArea());
                    mAddress.setName(community.getName());
                    mAddress.setLat(community.getLat());
                    mAddress.setLot(community.getLot());
                    mAddress.setCommunityId(community.getId());
                } catch (Exception e) {
                }
            }
            // 设置默认联系人的信息
            User user = UserManager.getInstance(this).getUser();
            if (user != null) {
                // In add mode the contact name and phone default to the user's nickname and phone
                // from the full user info. This replaces any contact already on a supplied
                // address.
                user = UserManager.getInstance(this).getUserInfo(user.getUserId());
                mAddress.setContactPerson(user.getNick());
                mAddress.setPhone(user.getPhone());
            }
        }
        else {
            tvTitle.setText("编辑地址");
        }

        etName.setText(mAddress.getContactPerson());
        etPhone.setText(mAddress.getPhone());

        String street = mAddress.getDoorNum();
        // The door number is blanked both when it is empty and when it holds the literal text
        // "null".
        if (TextUtils.isEmpty(street) || TextUtils.equals("null", street)) {
            street = "";
        }
        etStreet.setText(street);

        String city = mAddress.getCity();
        String area = mAddress.getArea();
        String name = mAddress.getName();

        if (city == null) {city = "";}
        if (area == null) {area = "";}
        if (name == null) {name = "";}

        // Pieces are joined without separators, e.g. city "A", area "B", name "C" shows "ABC". A
        // missing piece just drops out.
        tvCommunity.setText(city + area + name);
    }

    @Override
    protected void myOnClick(View v) {
        switch (v.getId()) {
            case R.id.address_btn_back: {
                CrashHandler.addTouchAction("EditUsuallyAddressActivity : address_btn_back");
                finish();
            }
            break;
            case R.id.address_edit_tv_community: {
                CrashHandler.addTouchAction("EditUsuallyAddressActivity : address_edit_tv_community");
                Intent intent = new Intent(this, LocationActivity.class);
                intent.putExtra("isFromBuy", true);
                // Request code 1013 is matched in onActivityResult, where the chosen location is
                // merged into mAddress.
                startActivityForResult(intent, 1013);
            }
            break;
            case R.id.address_edit_btn_select_contact: {
                CrashHandler.addTouchAction("EditUsuallyAddressActivity : address_edit_btn_select_contact");
                String[] permission = {Manifest.permission.READ_CONTACTS};
                // The contact picker opens directly only when the ROM check returns false and
                // READ_CONTACTS is already held. Otherwise the permission is requested with code
                // 104, and onRequestPermissionsResult opens the picker once it is granted.
                if (!AndroidRomUtil.isMIUI()
                        && !new PermissionsChecker(this).lacksPermissions(permission)) {
                    Intent intent = new Intent(Intent.ACTION_PICK,
                            ContactsContract.Contacts.CONTENT_URI);
                    startActivityForResult(intent, 333);
                }
                else {
                    // Activity.requestPermissions exists only from API 23, so older versions go
                    // through ActivityCompat.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        requestPermissions(permission, 104);
                    }
                    else {
                        ActivityCompat.requestPermissions(this, permission, 104);
                    }
                }
            }
            break;
            case R.id.address_btn_save: {
                CrashHandler.addTouchAction("EditUsuallyAddressActivity : address_btn_save");
                // Fields are checked in form order, and the first empty one stops the save with
                // its own toast. The trimmed text is what gets stored.
                String name = etName.getText().toString().trim();
                if (TextUtils.isEmpty(name)) {
                    MyToast.showToast(this, "请填写联系人");
                    return;
                }

                String phone = etPhone.getText().toString().trim();
                if (TextUtils.isEmpty(phone)) {
                    MyToast.showToast(this, "请填写联系电话");
                    return;
                }

                String community = tvCommunity.getText().toString().trim();
                if (TextUtils.isEmpty(community)) {
                    MyToast.showToast(this, "请选择收货地址");
                    return;
                }

                String street = etStreet.getText().toString().trim();
                if (TextUtils.isEmpty(street)) {
                    MyToast.showToast(this, "请填写门牌号");
                    return;
                }

                // Only these three fields come from the form. The location fields already in
                // mAddress were set by initData or by the location picker.
                mAddress.setContactPerson(name);
                mAddress.setPhone(phone);
                mAddress.setDoorNum(street);

                if (!isAddAddress) {
                    modifyUserAddress();                        // 修改地址
                }
                else {
                    // Modify and append differ only here: an append also carries the confirm flag
                    // derived from isFirst.
                    mAddress.setIsConfirm(isFirst ? 1 : 0);     // 添加常用地址
                    appendUserAddress();
                }
            }
        }
    }

    //修改用户地址
    private void modifyUserAddress() {
        // 显示ProgressDialog
        mProgressDialog.show();
        // The progress dialog stays up until the listener runs. Both success and failure cancel
        // it, and only success closes the screen.
        UserManager.getInstance(EditUsuallyAddressActivity.this).modifyUserAddress(mAddress, new MyDownloadListener() {

            @Override
            public void onSuccess(JSONObject obj) {
                MyToast.showToast(EditUsuallyAddressActivity.this, "修改成功");
                if (mProgressDialog != null) {mProgressDialog.cancel();}
                successFinish();
            }

            @Override
            public void onFail(String msg) {
                MyToast.showToast(EditUsuallyAddressActivity.this, msg);
                if (mProgressDialog != null) {mProgressDialog.cancel();}
            }
        });
    }

    //添加用户地址
    private void appendUserAddress() {
        // 显示ProgressDialog
        mProgressDialog.show();

        // Same flow as modifyUserAddress, but the address is sent as a new entry. On failure the
        // message is shown and the form stays open for another try.
        UserManager.getInstance(EditUsuallyAddressActivity.this).appendUserAddress(mAddress, new MyDownloadListener() {

            @Override
            public void onSuccess(JSONObject obj) {
                MyToast.showToast(EditUsuallyAddressActivity.this, "添加成功");
                if (mProgressDialog != null) {mProgressDialog.cancel();}
                successFinish();
            }

            @Override
            public void onFail(String msg) {
                MyToast.showToast(EditUsuallyAddressActivity.this, msg);
                if (mProgressDialog != null) {mProgressDialog.cancel();}
            }
        });
    }

    //成功之后返回
    private void successFinish() {
        // Waits 1000 ms before setting the result and finishing, so the success toast is shown
        // while this screen is still open. Add mode returns the saved address under "address";
        // edit mode returns RESULT_OK alone.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                if (isAddAddress) {
                    Intent intent = new Intent();
                    intent.putExtra("address", mAddress);
                    setResult(RESULT_OK, intent);
                }
                else {
                    setResult(RESULT_OK);
                }
                finish();
            }
        }, 1000);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1013
                && resultCode == RESULT_OK) {
            // Only the location fields of the picked address are copied, so the contact name,
            // phone and door number already in mAddress survive the round trip. A null city, area
            // or name is stored as an empty string.
            Address address = (Address)data.getSerializableExtra("address");
            if (address != null) {
                if (mAddress == null) {
                    mAddress = new Address();
                }

                String city = address.getCity();
                String area = address.getArea();
                String name = address.getName();

                if  (city == null) {city = "";}
                if  (area == null) {area = "";}
                if  (name == null) {name = "";}

                mAddress.setCity(city);
                mAddress.setArea(area);
                mAddress.setName(name);
                mAddress.setAddr(address.getAddr());
                mAddress.setCommunityId(address.getCommunityId());
                mAddress.setLat(address.getLat());
                mAddress.setLot(address.getLot());

                // Unlike initData, this text puts a space between city and area, e.g. "A", "B",
                // "C" shows "A BC".
                tvCommunity.setText(city + " " + area + name);
            }
        }

        if (requestCode == 333 && resultCode == RESULT_OK && data != null) {
            boolean success = false;
            //获得通信录中联系人的URI
            Uri uri = data.getData();
            //查询这个联系人
            ContentResolver resolver = getContentResolver();
            // The picked contact URI yields a row with the display name and _ID. That _ID then
            // selects the contact's rows in the phone data table.
            Cursor cursor = resolver.query(uri, null, null, null, null);
            if (cursor.moveToNext()) {
                //获得这个联系人的姓名
                int fieldlndex = cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME);
                String name = cursor.getString(fieldlndex);
                //查询这个联系人的号码
                String ContactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                Cursor phone = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + ContactId, null, null);
                // The first number still non-empty after cleanup fills both fields and ends the
                // loop. If none qualifies, the fields keep their values and a toast is shown.
                while (phone.moveToNext()) {
                    String phoneNum = phone.getString(phone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    if (!TextUtils.isEmpty(phoneNum)) {
                        // Cleanup drops a leading "+86", then every space and hyphen, e.g. "+86
                        // 123-4567" becomes "1234567".
                        if (phoneNum.startsWith("+86")) {
                            phoneNum = phoneNum.substring(3);
                        }
                        phoneNum = phoneNum.replaceAll(" ", "");
                        phoneNum = phoneNum.replaceAll("-", "");
                    }
                    if (!TextUtils.isEmpty(phoneNum)) {
                        //通信录中选择的联系人姓名和电话显示在EditText中
                        etName.setText(name);
                        etPhone.setText(phoneNum);
                        success = true;
                        break;
                    }
                }
                phone.close();
                if (!success) {
                    MyToast.showToast(this, "联系电话需为手机号!");
                }
            } else {
                // An empty contact row is reported to the user as a possible missing contacts
                // permission.
                MyToast.showToast(this, "请确认是否已设置允许风物读取联系人", Toast.LENGTH_LONG);
            }
            cursor.close();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request 104 with every permission granted opens the picker; every other result goes
        // to the settings dialog.
        if (requestCode == 104
                && hasAllPermissionsGranted(grantResults)) {
            Intent intent = new Intent(Intent.ACTION_PICK,
                    ContactsContract.Contacts.CONTENT_URI);
            startActivityForResult(intent, 333);
        }
        else {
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
        // A single denial fails the whole request.
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a two-button dialog. The negative button just dismisses it; the positive one opens
     * this app's settings page and then dismisses it.
     */
    private void showMissingPermissionDialog() {
        final MyAlertDialog pBuilder = new MyAlertDialog(this);
        pBuilder.setTitle("您未开启读取联系人权限");
        pBuilder.setMessage("点击“去开启” -> 权限 -> 允许读取联系人即可选择");
        pBuilder.setNegativeButton("以后再说", new View.OnClickListener() {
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

    // 启动应用的设置
    private void startAppSettings() {
        // The "package:" URI points the settings screen at this app's own details page, where the
        // permission can be switched on.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivity(intent);
    }

    @Override
    protected String currentActivityName() {
        return EditUsuallyAddressActivity.class.getSimpleName();
    }
}
