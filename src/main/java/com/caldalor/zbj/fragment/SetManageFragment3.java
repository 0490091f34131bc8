/*
 * Runs a settings screen whose rows open two settings activities, clear the cache, fetch an app
 * update, or sign out. Updating depends on allPermissionsGranted, which the row tap,
 * onRequestPermissionsResult and onActivityResult refresh from the Android O
 * install-from-unknown-sources grant, tied together by PERMISSION_REQUEST_CODE. Downloads go
 * through the system DownloadManager, or through a background thread with a progress dialog that
 * then opens the package installer. Sign-out posts the stored token and clears it locally whatever
 * the reply. Every method uses the context captured in onCreateView, so the view must be created
 * first.
 */
package com.caldalor.zbj.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caldalor.zbj.App;
import com.caldalor.zbj.R;
import com.caldalor.zbj.activity.AnQuanActivity;
import com.caldalor.zbj.activity.CacheInstance;
import com.caldalor.zbj.activity.LoginActivity;
import com.caldalor.zbj.activity.Set2Activity;
import com.caldalor.zbj.debug.HttpPath;
import com.caldalor.zbj.json.LogoutResult;
import com.caldalor.zbj.okhttp.FBSimpleCallBack;
import com.caldalor.zbj.okhttp.OkHttpHelper;
import com.caldalor.zbj.tool.BToast;
import com.caldalor.zbj.tool.DataCleanManager;
import com.caldalor.zbj.utils.FileUtils;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SetManageFragment3 extends Fragment implements View.OnClickListener {

    /**
     * Set in onCreateView from getActivity(); dialogs, settings lookups and intents all build on
     * it.
     */
    private Context context;
    private LinearLayout lanmu1, lanmu2, lanmu3, lanmu4, ll_logout;
    private TextView cache_size;
    private TextView version_number;
    /**
     * Fixed update source used by both download paths; its last path segment also names the saved
     * file.
     */
    private String apk_url = "https://downloads.example/app-zbzs-release.apk";
    /**
     * Shared by the two navigation rows, which only change its target class before starting it.
     */
    private Intent intent = new Intent();
    private ImageView updated_version_image;
    private OkHttpHelper mHttpHelper;
    /**
     * Used for the install-sources settings screen, the app-details settings screen and this
     * fragment's permission callback, so all of them report back to the same grant check.
     */
    private static final int PERMISSION_REQUEST_CODE = 8012;
    /**
     * Starts true and is only ever changed inside Android O and later branches, so on older
     * versions the update row never blocks on it.
     */
    private boolean allPermissionsGranted = true;
    private int getPermissionsIndex = 0;
    private String[] permissions = new String[]{Manifest.permission.REQUEST_INSTALL_PACKAGES};

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // On Android O and later the flag is re-read from the package manager instead of from
        // grantResults; below O it keeps its previous value.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                boolean canInstall = context.getPackageManager().canRequestPackageInstalls();
                if (canInstall) {//有权限
                    allPermissionsGranted = true;
                    Log.i("安装权限", "111allPermissionsGranted=" + allPermissionsGranted);
                } else {//无权限
                    Log.i("安装权限", "222allPermissionsGranted=" + allPermissionsGranted);
                    allPermissionsGranted = false;
                }
            }
        }
        // A non-cancelable dialog whose only button opens this app's details settings; its result
        // returns to onActivityResult under the same request code.
        if (!allPermissionsGranted) {
            // 给出提示，引导用户去应用设置中开启权限

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("权限设置失败提示！");
            builder.setMessage("使用该应用前，请先去应用设置中，开启应用读写权限和麦克风权限！");
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    Intent settingsIntent = new Intent();
                    settingsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    settingsIntent.setData(Uri.fromParts("package", context.getPackageName(), null));
                    startActivityForResult(settingsIntent, PERMISSION_REQUEST_CODE);
                }
            }).setCancelable(false).create().show();

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Captured before anything else because every later handler and dialog depends on it.
        context = getActivity();
        View v = LayoutInflater.from(context).inflate(R.layout.fg_setting, null);
        mHttpHelper = OkHttpHelper.getInstance(context);
        TextView business_name_tv = (TextView) v.findViewById(R.id.business_name_tv);
        // The business name comes from the value stored under "merchantName".
        business_name_tv.setText(CacheInstance.getInstance().getStoredData(context, "merchantName"));
        lanmu1 = (LinearLayout) v.findViewById(R.id.lanmu1);
        lanmu1.setOnClickListener(this);
        lanmu2 = (LinearLayout) v.findViewById(R.id.lanmu2);
        lanmu2.setOnClickListener(this);
        lanmu3 = (LinearLayout) v.findViewById(R.id.lanmu3);
        lanmu3.setOnClickListener(this);
        lanmu4 = (LinearLayout) v.findViewById(R.id.lanmu4);
        lanmu4.setOnClickListener(this);
        cache_size = (TextView) v.findViewById(R.id.cache_size);
        // If the size lookup throws, the label keeps its layout text and the screen still opens.
        try {
            cache_size.setText(DataCleanManager.getTotalCacheSize(context));
        } catch (Exception e) {
            e.printStackTrace();
        }
        updated_version_image = (ImageView) v.findViewById(R.id.updated_version_image);
        version_number = (TextView) v.findViewById(R.id.version_number);
        // The version label shows App's version string; the update badge's visibility is left as
        // the layout defines it.
        version_number.setText(App.getInstance().getVersion());

        ll_logout = (LinearLayout) v.findViewById(R.id.ll_logout);
        ll_logout.setOnClickListener(this);
        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs after either settings screen returns; only refreshes the flag, so the user must tap
        // the update row again to start a download.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                boolean canInstall = context.getPackageManager().canRequestPackageInstalls();
                if (canInstall) {//有权限
                    allPermissionsGranted = true;
                    Log.i("安装权限", "111allPermissionsGranted=" + allPermissionsGranted);
                } else {//无权限
                    Log.i("安装权限", "222allPermissionsGranted=" + allPermissionsGranted);
                    allPermissionsGranted = false;
                }
            }
        }
    }

    @Override
    public void onClick(View v) {

        // Each row is matched by its view id; an id not listed here does nothing.
        switch (v.getId()) {
            case R.id.lanmu1:
                intent.setClass(context, Set2Activity.class);
                startActivity(intent);
                break;
            case R.id.lanmu2:
                intent.setClass(context, AnQuanActivity.class);
                startActivity(intent);
                break;
            case R.id.lanmu3:
                ClearCacheDialog();
                break;
            case R.id.lanmu4:
                // The update row only reacts while the update badge is visible.
                if (updated_version_image.getVisibility() == View.VISIBLE) {

                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        boolean canInstall = context.getPackageManager().canRequestPackageInstalls();
                        // The flag is overwritten on every tap, so a grant revoked since an
                        // earlier callback is noticed here.
                        allPermissionsGranted = canInstall;
                        if (!canInstall) {
                            //无安装权限
                            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                            intent.setData(Uri.parse("package:" + context.getPackageName()));
                            // No download starts without the grant; onActivityResult reads the
                            // grant chosen there for the next tap.
                            startActivityForResult(intent, PERMISSION_REQUEST_CODE);
                        }
                    }

                    Log.i("安装权限", "allPermissionsGranted=" + allPermissionsGranted);
                    // On Wi-Fi the download starts at once; otherwise the user is asked first
                    // through updatedDialog.
                    if (allPermissionsGranted) {
                        if (App.isWifi(context)) {
                            getUpdatedData();
                        } else {
                            updatedDialog();
                        }
                    }
                }
                break;
            case R.id.ll_logout:
                ll_logout(v);
                break;
        }
    }

    // 利用系统自带的downloadManager进行下载
    private void getUpdatedData() {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // The name is "down_" plus the text after the last slash, e.g. ".../app-zbzs-release.apk"
        // gives "down_app-zbzs-release.apk".
        String fileName = "down_" + apk_url.substring(apk_url.lastIndexOf("/") + 1);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(apk_url));
        request.setTitle(fileName);
        // The file is saved in the public Downloads directory under that name; this method does
        // not install it.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        // Keeps the system notification shown while downloading and after it completes.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // 将下载任务加入下载队列，否则不会进行下载
        downloadManager.enqueue(request);
    }

    /**
     * Reuses a previous download when the path stored under "updatedFile", minus its first seven
     * characters, names an existing file; otherwise, or if the lookup throws, downloads again.
     */
    private void downloadAndInstallUpdate() {
        try {
            if (new File(CacheInstance.getInstance().getStoredData(context, "updatedFile").substring(7)).exists()) {
                installApk(CacheInstance.getInstance().getStoredData(context, "updatedFile"));
                return;
            }
        } catch (Exception e) {
        }
        final ProgressDialog pd; //进度条对话框
        pd = new ProgressDialog(context);
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.setMessage("正在下载更新");
        pd.show();

        // The download runs off the main thread; the progress dialog is handed to FileUtils so it
        // can report progress.
        new Thread() {
            @Override
            public void run() {
                try {
                    File file = FileUtils.getUrlLocalFileWithProgress(apk_url, pd);
                    System.out.println(file.getName());
                    System.out.println(file.getAbsolutePath());
                    System.out.println(file.getPath());
                    System.out.println(file.getCanonicalPath());
                    // After a three-second pause the canonical path is stored under "updatedFile",
                    // the file is handed to the installer, and the dialog is dismissed.
                    sleep(3000);
                    CacheInstance.getInstance().setStoredData(context, "updatedFile", file.getCanonicalPath());
                    installApk(file.getCanonicalPath());
                    pd.dismiss(); //结束掉进度条对话框
                } catch (Exception e) {
                    pd.dismiss();
                    e.printStackTrace();
                }
            }
        }.start();
    }

    protected void installApk(String apkPath) throws IOException {
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);
        if (resolveInfos.size() > 0) {
            startActivity(intent);
        }
        context.getPackageManager().getPackageInstaller();
        // The installer is reached through an ACTION_VIEW intent carrying the path as a Uri and
        // the APK MIME type.
        Intent installIntent = new Intent();
        installIntent.setAction(Intent.ACTION_VIEW);
        installIntent.setDataAndType(Uri.parse(apkPath), "application/vnd.android.package-archive");
        startActivity(installIntent);
    }

    /**
     * Shown only off Wi-Fi; cancelling downloads nothing, and confirming runs the same
     * DownloadManager path used on Wi-Fi.
     */
    private void updatedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage("当前非wifi环境，是否更新");
        builder.setTitle("版本更新");
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getUpdatedData();
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    private void ClearCacheDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("清理缓存");
        builder.setMessage("确定要清除缓存吗？");

        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The size is recomputed after clearing; if that throws, the label keeps its old
                // value but the toast still appears.
                DataCleanManager.clearAllCache(context);
                try {
                    cache_size.setText(DataCleanManager.getTotalCacheSize(context));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                BToast.show("缓存已清空!");
            }
        });
        builder.create().show();
    }

    /**
     * Shows the logout confirmation; the view itself is not used.
     */
    public void ll_logout(View v) {

        // The view argument is unused, so any caller can open this dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("退出登录");
        builder.setMessage("确定退出登录？");

        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Confirming signs out on the server, then opens LoginActivity; this fragment
                // stays in the back stack.
                dialog.dismiss();
                // The post is asynchronous, so LoginActivity opens before the server replies.
                logout();
                Intent intent = new Intent();
                intent.setClass(context, LoginActivity.class);
                startActivity(intent);
            }
        });
        builder.create().show();
    }

    private void logout() {
        String url = HttpPath.httpPath() + "/indexapi.php/ApiAgent/login/loginOut?";
        Map<String, String> map = new HashMap<>();
        // The request carries only the stored JWT token.
        map.put("jwtToken", CacheInstance.getInstance().getJwtToken());
        mHttpHelper.post(url, map, new FBSimpleCallBack<LogoutResult>(context) {
            @Override
            public void onSuccess(Response response, LogoutResult logoutResult) {
                // Success, error and transport failure all clear the local token, so the app signs
                // out even when the server call fails.
                CacheInstance.getInstance().setJwtToken(null);
            }

            @Override
            public void onError(Response response, int httpCode, String message, Exception e) {
                CacheInstance.getInstance().setJwtToken(null);
            }

            @Override
            public void onFail(Request request, IOException e) {
                CacheInstance.getInstance().setJwtToken(null);
            }

            @Override
            public void onRequestBefore(Request request) {
            }
        });
    }
}
