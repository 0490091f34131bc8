/*
 * Runs a merchant login screen. It prefills the account and password from a cache, offers up to
 * three recently used accounts in a drop-down popup, and blocks login until the agreement checkbox
 * is ticked. A valid tap posts the trimmed credentials to a login endpoint. On a SUCCESS code it
 * caches the token and merchant fields, rotates the recent-account slots, then sends a second
 * request that checks balance and activation before opening MainActivity and finishing. Failures
 * appear in a dialog that closes itself after about one second, and remember-password state lives
 * in its own preferences file keyed by the typed account.
 */
package com.caldalor.zbj.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.caldalor.zbj.R;
import com.caldalor.zbj.debug.HttpPath;
import com.caldalor.zbj.json.AccountAuthorityResult;
import com.caldalor.zbj.json.LoginPhp096Result;
import com.caldalor.zbj.okhttp.FBSimpleCallBack;
import com.caldalor.zbj.okhttp.OkHttpHelper;
import com.caldalor.zbj.tool.BToast;
import com.caldalor.zbj.tool.ClickIntervalUtils;
import com.caldalor.zbj.utils.Util;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
    private Button loginBtn;
    private EditText text_account;
    private EditText text_password;
    private ImageView account_list;
    /**
     * Null until the arrow is first tapped; showPopupWindow builds a new window on every open, and
     * the choose cases in onClick dismiss whichever one is current.
     */
    private PopupWindow popupWindow;
    /**
     * Filled by checkdata with trimmed input; getLogin and savaCurrentUser read these fields, so
     * checkdata must succeed before either runs.
     */
    private String mtext_account;
    private String mtext_password;
    private OkHttpHelper mHttpHelper;
    private CheckBox remember_passwords;
    /**
     * Mirrors the remember-password checkbox; the login success callback reads it to decide
     * whether the typed password is written to rememberPasswordsPrefs.
     */
    private Boolean isRememberPasswords = false;//设置标识是否保存密码
    private SharedPreferences rememberPasswordsPrefs;
    /**
     * A single editor is shared by the checkbox listener and the login callback; each write is
     * followed by commit, which saves synchronously.
     */
    private SharedPreferences.Editor editor;
    /**
     * In-memory consent flag driven only by the ys checkbox; the login button refuses to proceed
     * while it is false, regardless of what the stored flag says.
     */
    private boolean isPubUpPrivacyAgreement = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_login);
        // One helper instance serves both the login request and the authority check.
        mHttpHelper = OkHttpHelper.getInstance(this);
        rememberPasswordsPrefs = getSharedPreferences("IsRememberPasswords", MODE_PRIVATE);
        // The editor must exist before initView, because initRememberPasswordsView installs a
        // listener that writes through it.
        editor = rememberPasswordsPrefs.edit();
        initView();

    }

    private void initView() {

        account_list = findViewById(R.id.account_list);
        account_list.setOnClickListener(this);

        text_account = findViewById(R.id.text_account);
        // Returning false leaves the touch unconsumed, so the EditText still takes focus and shows
        // the keyboard as usual.
        text_account.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return false;
            }
        });
        // The cache key "username" is written after a successful login, so the last account that
        // logged in is shown here.
        text_account.setText(CacheInstance.getInstance().getStoredData(this, "username"));

        text_password = (EditText) findViewById(R.id.text_password);
        text_password.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return false;
            }
        });
        // This value is always replaced right after, because initRememberPasswordsView sets the
        // password field either from the preferences or to an empty string.
        text_password.setText(CacheInstance.getInstance().getStoredData(this, "password"));


        loginBtn = findViewById(R.id.login_btn);
        loginBtn.setOnClickListener(this);

        // Must run after text_account is filled, since the remember-password keys are built from
        // the account text.
        initRememberPasswordsView();

        TextView ver = (TextView) findViewById(R.id.ver);
        ver.setText("当前版本号:" + Util.getVerName(this));

        String pubUpPrivacyAgreement = CacheInstance.getInstance().getStoredData(this, "isPubUpPrivacyAgreement");
        // The user-agreement page (type 2) pops up whenever the stored consent flag is missing or
        // anything other than "true".
        if (pubUpPrivacyAgreement == null || (!pubUpPrivacyAgreement.equals("true"))) {
            popPrivacyAgreement(2);
        }

        CheckBox ys = super.findViewById(R.id.ys);
        // The checkbox and the in-memory flag start from the same stored value, so a user who
        // already consented does not have to tick the box again.
        if ("true".equals(pubUpPrivacyAgreement)) {
            ys.setChecked(true);
            isPubUpPrivacyAgreement = true;
        } else {
            ys.setChecked(false);
            isPubUpPrivacyAgreement = false;
        }
        // Toggling changes only the in-memory flag; "true" is persisted when login is tapped while
        // ticked, or when the agree button in the agreement dialog is pressed.
        ys.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    isPubUpPrivacyAgreement = true;
                } else {
                    isPubUpPrivacyAgreement = false;
                }

            }
        });
    }

    /**
     * Reads the remember flag for whatever account is currently in text_account and fills or
     * clears the password field. It is called again after a recent account is chosen, so the
     * checkbox follows the selected account.
     */
    private void initRememberPasswordsView() {
        remember_passwords = findViewById(R.id.remember_passwords);
        // The flag key is the account text plus "ISCHECKED", so account "abc" uses key
        // "abcISCHECKED", while its saved password sits under the plain key "abc".
        isRememberPasswords = rememberPasswordsPrefs.getBoolean(text_account.getText().toString() + "ISCHECKED", false);
        remember_passwords.setChecked(isRememberPasswords);
        remember_passwords.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isRememberPasswords = isChecked;
                // The key uses the account typed at the moment of the toggle, so switching
                // accounts later does not move an earlier choice.
                editor.putBoolean(text_account.getText().toString() + "ISCHECKED", isChecked);
                editor.commit();

            }
        });
//判断标识是否保存密码
        if (isRememberPasswords) {
            // An account marked as remembered but with no saved password gets an empty field
            // through the "" default.
            String userPassword = rememberPasswordsPrefs.getString(text_account.getText().toString(), "");
            text_password.setText(userPassword);
        } else {
            text_password.setText("");
        }
    }


    /**
     * Checks the account first, so when both fields are blank only the account toast appears.
     */
    private boolean checkdata() {

        // Trimming means input made only of spaces counts as empty and is rejected.
        mtext_account = text_account.getText().toString().trim();
        mtext_password = text_password.getText().toString().trim();

        if (mtext_account.isEmpty()) {
            BToast.show("用户账号不能为空!");
            return false;
        }
        if (mtext_password.isEmpty()) {
            BToast.show("用户密码不能为空!");
            return false;
        }
        return true;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.account_list:
                // The arrow icon tracks popup state: the under arrow while closed, the on arrow
                // while open.
                if (popupWindow != null && popupWindow.isShowing()) {
                    account_list.setImageResource(R.drawable.arrow_under_grey);
                    popupWindow.dismiss();
                } else {
                    account_list.setImageResource(R.drawable.arrow_on_grey);
                    showPopupWindow(v);
                }
                break;
            case R.id.login_btn:
                // The consent gate comes before the click throttle, so a refused tap never uses up
                // the allowed-click interval.
                if (!isPubUpPrivacyAgreement) {
                    BToast.show("请先同意用户协议和隐私协议");
                    return;
                }else{
                    // Persisting consent here keeps the agreement dialog from popping up on the
                    // next launch.
                    CacheInstance.getInstance().setStoredData(this,"isPubUpPrivacyAgreement","true");
                }
                // Taps the throttle rejects are dropped with no message.
                if (ClickIntervalUtils.isClickAllowed()) {
                    if (!checkdata()) {
                        return;
                    } else {
                        getLogin();
                    }
                }

                break;
            // Loads slot 3 into the account field and copies its account and stored (Base64)
            // password into the cache's login_account and password keys with number "0". The slot
            // 2 and slot 1 cases below do the same for their keys.
            case R.id.choose_3:
                text_account.setText(CacheInstance.getInstance().getStoredData(this, "account_3"));
                Map<String, String> data_3 = new HashMap<>();
                data_3.put("login_account", CacheInstance.getInstance().getStoredData(this, "account_3"));
                data_3.put("password", CacheInstance.getInstance().getStoredData(this, "password_3"));
                data_3.put("number", "0");
                CacheInstance.getInstance().setStoredData(this, data_3);

                // Must follow setText, because the remember-password lookup is keyed by the
                // account text just set.
                initRememberPasswordsView();
                popupWindow.dismiss();
                break;

            case R.id.choose_2:
                text_account.setText(CacheInstance.getInstance().getStoredData(this, "account_2"));
                Map<String, String> data_2 = new HashMap<>();
                data_2.put("login_account", CacheInstance.getInstance().getStoredData(this, "account_2"));
                data_2.put("password", CacheInstance.getInstance().getStoredData(this, "password_2"));
                data_2.put("number", "0");
                CacheInstance.getInstance().setStoredData(this, data_2);

                initRememberPasswordsView();
                popupWindow.dismiss();
                break;
            case R.id.choose_1:
                text_account.setText(CacheInstance.getInstance().getStoredData(this, "account_1"));
                Map<String, String> data_1 = new HashMap<>();
                data_1.put("login_account", CacheInstance.getInstance().getStoredData(this, "account_1"));
                data_1.put("password", CacheInstance.getInstance().getStoredData(this, "password_1"));
                data_1.put("number", "0");
                CacheInstance.getInstance().setStoredData(this, data_1);

                initRememberPasswordsView();
                popupWindow.dismiss();
                break;
        }
    }


    /**
     * Inflates the account list fresh each time and fills each slot's text from the cache. A slot
     * whose cached account is empty is hidden together with its separator view, and delete buttons
     * hide rows in place while the popup stays open.
     */
    private void showPopupWindow(View view) {
        View contentView = LayoutInflater.from(this).inflate(R.layout.pop_account_list, null);

        View view_2 = contentView.findViewById(R.id.view_2);
        View view_1 = contentView.findViewById(R.id.view_1);

        LinearLayout choose_3 = contentView.findViewById(R.id.choose_3);
        choose_3.setOnClickListener(this);
        TextView account_3 = contentView.findViewById(R.id.account_3);
        ImageView delete_3 = contentView.findViewById(R.id.delete_3);
        delete_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears only the account key; the matching password key keeps its value, and the
                // emptied account makes the row hidden on the next open.
                CacheInstance.getInstance().setStoredData(LoginActivity.this, "account_3", "");
                choose_3.setVisibility(View.GONE);
                // view_2 is hidden when either slot 3 or slot 2 goes away, and view_1 only with
                // slot 1.
                view_2.setVisibility(View.GONE);
            }
        });

        if (!CacheInstance.getInstance().getStoredData(this, "account_3").isEmpty()) {
            account_3.setText(CacheInstance.getInstance().getStoredData(this, "account_3"));
        } else {
            choose_3.setVisibility(View.GONE);
            view_2.setVisibility(View.GONE);
        }


        LinearLayout choose_2 = contentView.findViewById(R.id.choose_2);
        choose_2.setOnClickListener(this);
        TextView account_2 = contentView.findViewById(R.id.account_2);
        ImageView delete_2 = contentView.findViewById(R.id.delete_2);
        delete_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CacheInstance.getInstance().setStoredData(LoginActivity.this, "account_2", "");
                choose_2.setVisibility(View.GONE);
                view_2.setVisibility(View.GONE);
            }
        });

        if (!CacheInstance.getInstance().getStoredData(this, "account_2").isEmpty()) {
            account_2.setText(CacheInstance.getInstance().getStoredData(this, "account_2"));
        } else {
            choose_2.setVisibility(View.GONE);
            view_2.setVisibility(View.GONE);
        }


        LinearLayout choose_1 = contentView.findViewById(R.id.choose_1);
        choose_1.setOnClickListener(this);
        TextView account_1 = contentView.findViewById(R.id.account_1);
        ImageView delete_1 = contentView.findViewById(R.id.delete_1);
        delete_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CacheInstance.getInstance().setStoredData(LoginActivity.this, "account_1", "");
                choose_1.setVisibility(View.GONE);
                view_1.setVisibility(View.GONE);
            }
        });

        if (!CacheInstance.getInstance().getStoredData(this, "account_1").isEmpty()) {
            account_1.setText(CacheInstance.getInstance().getStoredData(this, "account_1"));
        } else {
            choose_1.setVisibility(View.GONE);
            view_1.setVisibility(View.GONE);
        }


        // The final true makes the window focusable, so it receives touches and key events while
        // open.
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setTouchable(true);

        // 弹窗收到触摸时恢复下拉箭头图标
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                account_list.setImageResource(R.drawable.arrow_under_grey);
                // Returning false lets the popup handle the touch itself after the icon is reset.
                return false;
            }
        });

        // 设置背景后点击窗口外部可关闭弹窗
        popupWindow.setBackgroundDrawable(new BitmapDrawable());

        // Places the popup under the account row: y is the row's top on screen plus its height, so
        // a row at y 300 that is 120 tall puts the popup at 420, with x 0 and full width.
        int[] location = new int[2];
        LinearLayout account_lay = (LinearLayout) findViewById(R.id.account_lay);
        account_lay.getLocationOnScreen(location);
        int y = location[1] + account_lay.getHeight();

        popupWindow.showAtLocation(account_lay, Gravity.NO_GRAVITY, 0, y);

    }


    /**
     * Saves the login and keeps a three-slot recent list with slot 3 newest. An account already in
     * any slot changes nothing. Starting empty, logging in "a" gives ("", "", "a"), then "b" gives
     * ("", "a", "b"), then "c" shifts everything: ("a", "b", "c"), and the oldest entry is
     * dropped.
     */
    private void savaCurrentUser() {

        // NO_WRAP keeps the encoded password on one line, so it can be compared and stored as a
        // single value.
        String base64Password = Base64.encodeToString(mtext_password.getBytes(), Base64.NO_WRAP);

        Map<String, String> data = new HashMap<>();
        data.put("login_account", mtext_account);
        data.put("password", base64Password);
        data.put("number", "0");
        CacheInstance.getInstance().setStoredData(this, data);


        // Matching is exact and case-sensitive against all three slots, so "Abc" and "abc" occupy
        // separate slots.
        if ((!((CacheInstance.getInstance().getStoredData(this, "account_1").equals(mtext_account)) ||
                (CacheInstance.getInstance().getStoredData(this, "account_2").equals(mtext_account)) ||
                (CacheInstance.getInstance().getStoredData(this, "account_3").equals(mtext_account))))) {

            // An empty slot 2 means at most slot 3 is filled: it shifts down and the new account
            // takes slot 3, and the password keys move the same way.
            if (CacheInstance.getInstance().getStoredData(this, "account_2").isEmpty()) {
                CacheInstance.getInstance().setStoredData(this, "account_2", CacheInstance.getInstance().getStoredData(this, "account_3"));
                CacheInstance.getInstance().setStoredData(this, "account_3", mtext_account);

                CacheInstance.getInstance().setStoredData(this, "password_2", CacheInstance.getInstance().getStoredData(this, "password_3"));
                CacheInstance.getInstance().setStoredData(this, "password_3", base64Password);

            } else if (CacheInstance.getInstance().getStoredData(this, "account_3").isEmpty()) {
                CacheInstance.getInstance().setStoredData(this, "account_3", mtext_account);

                CacheInstance.getInstance().setStoredData(this, "password_3", base64Password);

            } else {
                CacheInstance.getInstance().setStoredData(this, "account_1", CacheInstance.getInstance().getStoredData(this, "account_2"));
                CacheInstance.getInstance().setStoredData(this, "account_2", CacheInstance.getInstance().getStoredData(this, "account_3"));
                CacheInstance.getInstance().setStoredData(this, "account_3", mtext_account);

                CacheInstance.getInstance().setStoredData(this, "password_1", CacheInstance.getInstance().getStoredData(this, "password_2"));
                CacheInstance.getInstance().setStoredData(this, "password_2", CacheInstance.getInstance().getStoredData(this, "password_3"));
                CacheInstance.getInstance().setStoredData(this, "password_3", base64Password);

            }
        }
    }

    /**
     * Shows a non-cancelable dialog with a WebView page. pType 1, from ysxy, selects a
     * privacy-policy page and any other value selects the user-agreement page. The app's package
     * name chooses the page in two steps, name to index and index to address, with a fallback page
     * for anything unmatched.
     */
    private void popPrivacyAgreement(int pType) {
        int mIndex = -1;
        LayoutInflater inflater = LayoutInflater.from(this);
        View popView = inflater.inflate(R.layout.activity_login_pop_privacy, null);
        WebView mWebsite = popView.findViewById(R.id.webview_html);
        // Local file loading is allowed, but pages loaded from file URLs cannot read other files
        // or other origins; JavaScript and DOM storage are on for the policy pages.
        mWebsite.getSettings().setAllowFileAccess(true);
        mWebsite.getSettings().setAllowFileAccessFromFileURLs(false);
        mWebsite.getSettings().setAllowUniversalAccessFromFileURLs(false);
        mWebsite.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWebsite.getSettings().setJavaScriptEnabled(true);
        mWebsite.getSettings().setDomStorageEnabled(true);
        mWebsite.getSettings().setAllowContentAccess(true);
        mWebsite.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link is loaded into the same WebView and true is returned, so navigation
                // stays inside the dialog instead of opening another app.
                view.loadUrl(url);
                return true;
            }
        });
        // The package name differs per build of the app, which is how one activity shows a
        // different policy per build.
        String appid = getApplication().getPackageName();
        if (pType == 1) {
            switch (appid) {
                case "com.yl.xinghuo":
                    mIndex = 7;
                    break;
                case "com.yl.dmzb":
                    mIndex = 0;
                    break;
                case "com.yl.huibo":
                    mIndex = 10;
                    break;
                case "com.yl.hengkazb":
                    mIndex = 1;
                    break;
                case "com.yl.izb":
                    mIndex = 2;
                    break;
                case "com.yl.jajfyszc":
                    mIndex = 3;
                    break;
                case "com.yl.jinjiujiu":
                    mIndex = 4;
                    break;
                case "com.yl.jyzbyszc":
                    mIndex = 5;
                    break;
                case "com.yl.qingcheng":
                    mIndex = 6;
                    break;
                case "com.yl.yilinqubo":
                    mIndex = 8;
                    break;
                case "com.yl.yysaizb":
                    mIndex = 9;
                    break;




            }

            // An index with no case here, such as -1 for an unlisted package or 10 from the switch
            // above, falls to the default privacy page.
            switch (mIndex) {
                case 0:
                    mWebsite.loadUrl("https://www.app-vendor.example/policy/mjzb.html");
                    break;
                case 1:
                    mWebsite.loadUrl("https://www.app-vendor.example/policy/hc_index.html");
                    break;
                case 2:
                    mWebsite.loadUrl("https://www.app-vendor.example/policy/i直播app隐私政策.html");
                    break;
                case 3:
                    mWebsite.loadUrl("https://www.app-vendor.example/policy/jajfyszc.html");
                    break;
                case 4:
                    mWebsite.loadUrl("https://www.app-vendor.example/policy/jjjyszc.html");
                    break;
                case 5:
                    mWebsite.loadUrl("https://www.app-vendor.example/policy/jyzbyszc.html");
                    break;
                case 6:
                    mWebsite.loadUrl("https://www.app-vendor.example/policy/轻乘支付隐私政策.html");
                    break;
                case 7:
                    mWebsite.loadUrl("https://www.app-vendor.example/policy/星火app隐私政策.html");
                    break;
                case 8:
                    mWebsite.loadUrl("https://www.app-vendor.example/policy/ylqbyszc.html");
                    break;
                case 9:
                    mWebsite.loadUrl("https://www.app-vendor.example/policy/优颜素Ai智播APP隐私政策.html");
                    break;
                default:
                    mWebsite.loadUrl("https://www.app-vendor.example/policy/来上团直播助手隐私政策.html");
                    break;
            }
        } else {
            // For the user agreement only three packages have dedicated pages; every other package
            // gets -1 and the default agreement page.
            switch (appid) {
                case "com.yl.dmzb":
                    mIndex = 1;
                    break;
                case "com.yl.hengkazb":
                    mIndex = 0;
                    break;
                case "com.yl.yysaizb":
                    mIndex = 2;
                    break;
                default:
                    mIndex = -1;
                    break;
            }
            switch (mIndex) {
                case 0:
                    mWebsite.loadUrl("https://www.app-vendor.example/policy/hc_index.html");
                    break;
                case 1:
                    mWebsite.loadUrl("https://www.app-vendor.example/policy/mjzb.html");
                    break;
                case 2:
                    mWebsite.loadUrl("https://www.app-vendor.example/policy/优颜素Ai智播APP隐私政策.html");
                    break;
                default:
                    mWebsite.loadUrl("https://www.app-vendor.example/policy/用户协议.html");
                    break;
            }
        }


        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(popView);
        final AlertDialog dialog = builder.create();
        // Clears the dialog frame so only the inflated layout's own background shows.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        popView.findViewById(R.id.i_know_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Writes only the stored flag; the ys checkbox and isPubUpPrivacyAgreement are
                // left as they are, so on this screen login still follows the checkbox.
                CacheInstance.getInstance().setStoredData(LoginActivity.this, "isPubUpPrivacyAgreement","true");
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }

            }
        });
        // Refusing just closes the dialog and records nothing; the prompt returns on the next
        // launch while the stored flag is not "true".
        popView.findViewById(R.id.i_refuse).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();

                }

            }
        });
        // Back and outside taps do not close it, so one of the two buttons must be pressed.
        dialog.setCancelable(false);
        dialog.show();

    }

    /**
     * Takes a View, the signature used for handlers named in a layout's onClick attribute, and
     * opens the privacy-policy variant.
     */
    public void ysxy(View view) {
        popPrivacyAgreement(1);
    }

    /**
     * Opens the user-agreement variant, the same one shown automatically at startup.
     */
    public void yhxy(View view) {
        popPrivacyAgreement(2);
    }

    /**
     * Posts the fields checkdata prepared to the login endpoint; on success the chain goes on to
     * checkAccountAuthority, which decides whether MainActivity opens.
     */
    private void getLogin() {

        String path = HttpPath.httpPath5() + "/platformapi/business/site/login";

        Map<String, String> dataMap = new HashMap<>();
        dataMap.put("username", mtext_account);
        dataMap.put("password", mtext_password);
        dataMap.put("service", "unipay.checkstand.login");
        dataMap.put("client_type", "AND");

        mHttpHelper.post(path, dataMap, new FBSimpleCallBack<LoginPhp096Result>(this) {
            @Override
            public void onRequestBefore(Request request) {

            }

            @Override
            public void onSuccess(Response response, LoginPhp096Result result) {
                Log.i("登录成功返回信息", String.valueOf(result.getCode()));
                // The code comparison ignores case, so "success" is accepted as well.
                if ("SUCCESS".equalsIgnoreCase(result.getCode())) {

                    CacheInstance.getInstance().setJwtToken(result.getData().getJwtToken());
                    CacheInstance.getInstance().setMerchantNum(result.getData().getAcquiringOrderApp().getMerchant_num());
                    CacheInstance.getInstance().setMerchantName(result.getData().getAcquiringOrderApp().getMerchant_name());
                    CacheInstance.getInstance().setBusinessId(result.getData().getAcquiringOrderApp().getParentid());
                    CacheInstance.getInstance().setStoredData(LoginActivity.this, "username", mtext_account);
                    // The plain password goes under the "aaa" key, while savaCurrentUser stores
                    // the Base64 form under "password".
                    CacheInstance.getInstance().setStoredData(LoginActivity.this, "aaa", mtext_password);

                    CacheInstance.getInstance().setUsername(mtext_account);
                    CacheInstance.getInstance().setPassword(mtext_password);

                    // Runs after the cache fields above are set and uses the same trimmed
                    // mtext_account and mtext_password.
                    savaCurrentUser();
                    //判断是否保存密码
                    if (isRememberPasswords) {
                        // Uses the raw, untrimmed field text as key and value, matching how
                        // initRememberPasswordsView reads it back.
                        editor.putString(text_account.getText().toString(), text_password.getText().toString());
                        editor.commit();
                    }


                    //保存当前返回信息
                    Map<String, String> data = new HashMap<>();
                    data.put("username", mtext_account);
                    data.put("password", mtext_password);
                    data.put("jwtToken", result.getData().getJwtToken());
                    data.put("merchantName", result.getData().getAcquiringOrderApp().getMerchant_name());
                    data.put("merchantNum", result.getData().getAcquiringOrderApp().getMerchant_num());
                    data.put("businessId", result.getData().getAcquiringOrderApp().getParentid());
                    // Writing "username" here is what prefills the account field on the next
                    // start.
                    CacheInstance.getInstance().setStoredData(LoginActivity.this, data);

                    // 校验账户是否拥有使用权限
                    checkAccountAuthority(data.get("businessId"), data.get("merchantName"));
                } else {
                    FailureDialog("登录失败！" + result.getMessage());
                }
            }

            @Override
            public void onError(Response response, int errorCode, String msg, Exception e) {
                // Without this, string concatenation would show "登录失败！null" for a missing message.
                if (msg == null) {
                    msg = "";
                }
                FailureDialog("登录失败！" + msg);
            }

            @Override
            public void onFail(Request request, IOException e) {
                // Transport failures show a short toast, not the self-closing dialog used for
                // server errors.
                Toast.makeText(LoginActivity.this, "登录失败！网络失败", Toast.LENGTH_SHORT).show();
            }
        });

    }


    /**
     * Posts the businessId from login to a balance endpoint. Only a SUCCESS result that passes the
     * activation and balance test starts MainActivity and finishes this activity.
     */
    private void checkAccountAuthority(String businessId, String merchantName) {

        String accountAmountUrl = HttpPath.mcPath() + "/mc/zb/common/balance";

        Map<String, String> params = new HashMap<>();
        params.put("businessId", businessId);

        mHttpHelper.post(accountAmountUrl, params, new FBSimpleCallBack<AccountAuthorityResult>(this) {
            @Override
            public void onRequestBefore(Request request) {

            }

            @Override
            public void onSuccess(Response response, AccountAuthorityResult result) {

                if ("SUCCESS".equalsIgnoreCase(result.getResultCode())) {


                    AccountAuthorityResult.Authority authority = result.getResultData();

                    // Blocks only when all three hold: data present, not activated, and balance
                    // below zero. For example, inactive with balance -5 is blocked, inactive with
                    // balance 0 proceeds, and missing result data also proceeds.
                    if (authority != null
                            && !authority.isActivation()
                            && authority.getBalance().compareTo(new BigDecimal(0)) < 0) {

                        FailureDialog("登录失败，无法激活！");

                        return;
                    }

                    Intent intent = new Intent();
                    intent.setClass(LoginActivity.this, MainActivity.class);
                    // The extras pass businessId and merchantName on to MainActivity, and finish
                    // removes the login screen from the back stack.
                    intent.putExtra("businessId", businessId);
                    intent.putExtra("merchantName", merchantName);
                    startActivity(intent);
                    finish();

                } else {
                    // A non-SUCCESS code shows the server's result message after the prefix.
                    FailureDialog("权限校验失败！" + result.getResultMsg());
                }

            }

            @Override
            public void onError(Response response, int errorCode, String msg, Exception e) {

                // Replaces a null message with an empty one so the dialog text does not end with
                // "null".
                if (null == msg) {
                    msg = "";
                }

                FailureDialog("权限校验失败！" + msg);

            }

            @Override
            public void onFail(Request request, IOException e) {
                Toast.makeText(LoginActivity.this, "权限校验失败！网络失败", Toast.LENGTH_SHORT).show();

            }
        });

    }

    /**
     * Puts the message into the failure layout's state text view and hands the view to DialogSetUp
     * for display and timed closing.
     */
    private void FailureDialog(String str) {
        View Failure = LayoutInflater.from(this).inflate(R.layout.dialog_failure, null);
        TextView dialog_erroe = Failure.findViewById(R.id.state);
        dialog_erroe.setText(str);
        DialogSetUp(Failure);
    }

    private void DialogSetUp(View view) {
        //设置宽度
        Display display = getWindowManager().getDefaultDisplay();
        // The minimum width is 80% of the display width, truncated to an int: a 1080-pixel display
        // gives 864.
        view.setMinimumWidth((int) (display.getWidth() * 0.8));

        final Dialog dialog = new Dialog(this);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The title feature is requested before any content is set, which is the order Window
        // requires.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        dialog.show();
        dialog.getWindow().setContentView(view);
        // A background thread checks the clock every 100 ms until at least 1000 ms have passed,
        // then closes the dialog. An interrupt closes it early but the loop still runs to the full
        // second.
        new Thread(new Runnable() {
            @Override
            public void run() {
                //让程序睡眠1秒
                long start = System.currentTimeMillis();
                long end = System.currentTimeMillis();
                while (end - start < 1000) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        dialog.dismiss();
                    }
                    end = System.currentTimeMillis();

                }
                dialog.dismiss();
            }
        }).start();
    }

    /**
     * Only delegates to the superclass; this activity releases nothing of its own here.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
