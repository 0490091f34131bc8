/*
 * Hosts a web page in one of two web views and connects it to file and photo upload, image saving
 * and file download. onCreate picks the mode: a caller-given URL in a plain WebView, or a server
 * transit URL built from merchant extras and the cached token in ZpWebView, which gets the full
 * upload and download wiring. An upload request parks the page's ValueCallback in mUploadMsg or
 * mUploadMsgs and records its path in tag. It then passes a consent dialog and a runtime
 * permission check before a picker or the camera starts, and onActivityResult answers the parked
 * callback. Download and image-save requests park their URL in pendingDownloadUrl or
 * pendingImageUrl, so onRequestPermissionsResult can resume them once storage access is granted.
 */
package com.caldalor.zbj.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.BottomSheetDialog;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.caldalor.zbj.R;
import com.caldalor.zbj.debug.HttpPath;
import com.caldalor.zbj.okhttp.BaseCallback;
import com.caldalor.zbj.okhttp.OkHttpHelper;
import com.caldalor.zbj.tool.PermissionTool;
import com.caldalor.zbj.tool.SysUtils;
import com.caldalor.zbj.zpwebview.ZpImageUtils;
import com.caldalor.zbj.zpwebview.ZpWebChromeClient;
import com.caldalor.zbj.zpwebview.ZpWebView;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLDecoder;

public class QuickLoanActivity extends Activity implements View.OnClickListener {
	/**
	 * These three limits are used only by takePictureFromCamera, which passes them to
	 * ZpImageUtils.compressImage as minimum width, minimum height and size.
	 */
	public static final int IMAGE_COMPRESS_SIZE_DEFAULT = 1024;
	public static final int COMPRESS_MIN_WIDTH = 675;
	public static final int COMPRESS_MIN_HEIGHT = 900;
	/**
	 * The URL the visible web view loads: the caller's URL in "url" mode, otherwise the built
	 * transit URL.
	 */
	private String url_xin;
	private BottomSheetDialog selectPicDialog;
	private LinearLayout linearLayout_back;
	private String advertising_url;
	private String source;
	/**
	 * The four merchant fields start empty, but onCreate overwrites them with intent extras, which
	 * are null when absent; string concatenation then writes the text "null" into the query.
	 */
	private String merchant_num = "";
	private String rate_set_id = "";
	private String agent_serial_no = "";
	private String business_serial_no = "";
	private ZpWebView browser;
	/**
	 * Single-URI callback from the older chooser entry; filled by openFileChooserCallBack,
	 * answered by onActivityResult, takePictureFromCamera or cancelCallback, and then set back to
	 * null so it is answered once.
	 */
	private ValueCallback<Uri> mUploadMsg;
	/**
	 * These request codes route onActivityResult: 100 for the page's own chooser intent, 101 for
	 * the generic content picker, 102 for the camera.
	 */
	private static final int REQUEST_FILE_CHOOSER_CODE = 101;
	private static final int REQUEST_FILE_CAMERA_CODE = 102;
	/**
	 * Multi-URI callback from showFileChooserCallBack, with the same life cycle as mUploadMsg.
	 */
	private ValueCallback<Uri[]> mUploadMsgs;
	public final static int REQUEST_SELECT_FILE_CODE = 100;
	/**
	 * Optional extra; when present it is appended raw to the transit query, and it switches the
	 * permission prompts to the mini-program wording.
	 */
	String page;
	private WebView wb;
	/**
	 * Photo file that takePictureFromCamera compresses and hands to the page; it must exist on
	 * disk or both callbacks receive null.
	 */
	private File mFileFromCamera;
	private File mTakePhotoFile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.activity_advertising_url);


		browser = (ZpWebView) super.findViewById(R.id.webView);

		Intent intent = getIntent();
		source = intent.getStringExtra("Source");
		page = intent.getStringExtra("page");
		// The "Source" extra selects the mode; in "url" mode only wb is set up, so browser keeps
		// its default settings and its upload and download hooks are not installed.
		if ("url".equals(source)) {
			url_xin = intent.getStringExtra("url");
			super.findViewById(R.id.back).setVisibility(View.VISIBLE);
			String title = intent.getStringExtra("title");
			((TextView)findViewById(R.id.title)).setText(title);
			// Hiding the ZpWebView and showing webview_html makes wb the only visible page;
			// onKeyDown repeats the same source check to pick which view to navigate back in.
			super.findViewById(R.id.webView).setVisibility(View.GONE);
			wb = (WebView) super.findViewById(R.id.webview_html);
			wb.setVisibility(View.VISIBLE);
			initView2();
			wb.loadUrl(url_xin);
		} else {
			merchant_num = intent.getStringExtra("MERCHANT_NUM");
			rate_set_id = intent.getStringExtra("RATE_SET_ID");
			agent_serial_no = intent.getStringExtra("AGENT_SERIAL_NO");
			business_serial_no = intent.getStringExtra("BUSINESS_SERIAL_NO");
			// Example: extras M1, R2, A3 and B4 give base +
			// "ui/web/transit?merchant_num=M1&rate_set_id=R2&agent_serial_no=A3&merchant_serial_no=B4&type=5&jwtToken="
			// + token. BUSINESS_SERIAL_NO is sent under the merchant_serial_no key, and no value
			// is URL-encoded here.
			url_xin = HttpPath.httpPath5() + "ui/web/transit?merchant_num=" + merchant_num +
					"&rate_set_id=" + rate_set_id +
					"&agent_serial_no=" + agent_serial_no +
					"&merchant_serial_no=" + business_serial_no +
					"&type=" + 5 +
					"&jwtToken=" + CacheInstance.getInstance().getJwtToken() ;
			// A page extra such as "tab=2" is joined with a plain "&", so it must already be a
			// key=value query fragment.
			if(page != null){
				url_xin = url_xin + "&" + page;
			}
			// 日志中隐藏token
			Log.i("url_xin",url_xin.replaceAll("jwtToken=[^&]*", "jwtToken=***"));
			// initView runs before loadUrl so the user agent, client and chooser hooks already
			// apply to the first request.
			initView();
			browser.loadUrl(url_xin);
		}

	}
	/**
	 * Minimal setup for the "url" mode web view: JavaScript and DOM storage on, and no upload,
	 * download or long-press handling.
	 */
	private void initView2(){
		wb.getSettings().setAllowFileAccess(true);
		// A file: page may read no other file and reach no other origin.
		wb.getSettings().setAllowFileAccessFromFileURLs(false);
		wb.getSettings().setAllowUniversalAccessFromFileURLs(false);
		wb.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
//启用JavaScript
		wb.getSettings().setJavaScriptEnabled(true);
		wb.getSettings().setDomStorageEnabled(true);
		wb.getSettings().setAllowContentAccess(true);

		// Loading the URL in the same view and returning true keeps link navigation inside this
		// web view instead of handing it to another app.
		wb.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});

	}

	/**
	 * Full setup for the transit-mode ZpWebView. Several settings are written more than once with
	 * the same value, so the last write is the one that counts, and changing only one copy has no
	 * effect.
	 */
	private void initView() {
		// The marker is appended with no space, so a user agent ending "...Safari/537.36" becomes
		// "...Safari/537.36webJSY".
		browser.getSettings().setUserAgentString(browser.getSettings().getUserAgentString()+"webJSY");
		browser.getSettings().setSupportZoom(true);
		browser.getSettings().setBuiltInZoomControls(true);
		// With LOAD_NO_CACHE every resource is fetched from the network and never served from the
		// cache.
		browser.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		browser.getSettings().setDomStorageEnabled(true);
		browser.getSettings().setDatabaseEnabled(true);
		browser.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		browser.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		browser.getSettings().setLoadsImagesAutomatically(true);
		browser.getSettings().setLoadWithOverviewMode(true);

		browser.getSettings().setJavaScriptEnabled(true);
		browser.requestFocus();
		browser.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		// 设置布局
		browser.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		// 设置c dom storage
		browser.getSettings().setDomStorageEnabled(true);
		browser.getSettings().supportMultipleWindows();
		// 打开内容访问
		browser.getSettings().setAllowContentAccess(true);
		browser.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		browser.getSettings().setUseWideViewPort(true);
		browser.getSettings().setLoadWithOverviewMode(true);
		// 记住密码
		browser.getSettings().setSavePassword(true);
		browser.getSettings().setSaveFormData(true);
		browser.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		// WebView载入图片
		browser.getSettings().setLoadsImagesAutomatically(true);
		// 设置允许访问文件数据
		browser.getSettings().setAllowFileAccess(true);
		Log.d("UserAgent", browser.getSettings().getUserAgentString());
		// Same in-view link handling as the plain web view.
		browser.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		// The two hooks cover the two chooser entries that ZpWebChromeClient reports; each parks
		// its callback and opens the picker dialog with tag 0 or 1, which later steps use to pick
		// the matching intent and callback.
		browser.setOpenFileChooserCallBack(new ZpWebChromeClient.OpenFileChooserCallBack() {
			/**
			 * 体现在点击button选择文件上传时才会回调
			 *
			 * @param uploadMsg
			 * @param acceptType
			 */
			@Override
			public void openFileChooserCallBack(ValueCallback<Uri> uploadMsg, String acceptType) {
				mUploadMsg = uploadMsg;
				showSelectPictrueDialog(0,null);
			}

			/**
			 * 体现html input file标签的onClick事件
			 *
			 * @param filePathCallback
			 * @param fileChooserParams
			 */
			@Override
			public void showFileChooserCallBack(ValueCallback<Uri[]> filePathCallback,
												WebChromeClient.FileChooserParams fileChooserParams) {
				// If a new request arrives while an earlier one is still parked, the old callback
				// is answered with null first, so the page's earlier chooser completes before its
				// callback is replaced.
				if (mUploadMsgs != null) {
					mUploadMsgs.onReceiveValue(null);
				}
				mUploadMsgs = filePathCallback;
				showSelectPictrueDialog(1,fileChooserParams);
			}
		});
		// A long press on an image offers one action, saving it; returning true consumes the
		// press, while returning false for other targets leaves the default handling.
		browser.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				final WebView.HitTestResult hitTestResult = browser.getHitTestResult();

				if (hitTestResult.getType() == WebView.HitTestResult.IMAGE_TYPE ||
						hitTestResult.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
					AlertDialog.Builder builder = new AlertDialog.Builder(QuickLoanActivity.this);
					String[] s = new String[]{"保存图片"};
					builder.setItems(s, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							dialogInterface.dismiss();
							// For image hit types getExtra holds the image URL; a null URL ends
							// the action without saving anything.
							String picUrl = hitTestResult.getExtra();
							if (picUrl == null) {
								return;
							}
							saveAlbunPhoto(picUrl);
						}
					}).show();
					return true;
				}
				return false;
			}
		});
		// Every download the page starts is handed to down with its URL only; user agent,
		// disposition, type and length are ignored.
		browser.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,long contentLength) {
				down(url);
			}
		});
		// The check is strictly greater, so mixed content is allowed only on API 22 and up, not on
		// Lollipop (21) itself.
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP)
			browser.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
		browser.getSettings().setBlockNetworkImage(false);
	}
	/**
	 * URL kept across a permission request; it is set on entry to down and cleared once a download
	 * starts, so onRequestPermissionsResult starts it at most once.
	 */
	String pendingDownloadUrl;
	/**
	 * Downloads into the public Downloads directory after two gates: a stored consent flag, keyed
	 * by the MD5 of the prompt text, and the read and write storage permissions. If both are met
	 * the download starts at once; otherwise a prompt dialog asks first.
	 */
	private void down(String url) {
		pendingDownloadUrl = url;
		tag = -1; // no file chooser waits on this permission
		// The flag becomes "true" only after OK is tapped on this exact prompt; changing the
		// prompt text changes the MD5 key, so the prompt is shown again.
		if ("true".equals(CacheInstance.getInstance().getStoredData(this,
				SysUtils.MD5("需要存储权限，用以保存文件。"))) && PermissionTool.checkPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			pendingDownloadUrl = null;
			try {
				Toast.makeText(this, "开始下载", Toast.LENGTH_LONG).show();
				// downloadFileName throws for a "." or ".." name, which lands in the catch with a
				// failure toast; for example ".../report%201.pdf" is saved as "report 1.pdf" under
				// the external storage's Download folder.
				String fileName = downloadFileName(url);
				String dirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + Environment.DIRECTORY_DOWNLOADS;
				OkHttpHelper.getInstance(this).down(url, fileName, dirPath, this, new BaseCallback() {
					@Override
					public void onRequestBefore(Request request) {
					}
					@Override
					public void onFailure(Request request, IOException e) {
						Toast.makeText(QuickLoanActivity.this, "下载失败", Toast.LENGTH_LONG).show();
					}
					@Override
					public void onSuccess(Response response, Object result) {

						// A null result counts as a failure even though the request itself
						// completed.
						if (null != result) {
							Toast.makeText(QuickLoanActivity.this, "文件已保存:" + dirPath + "/" + fileName, Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(QuickLoanActivity.this, "下载失败", Toast.LENGTH_LONG).show();
						}
					}
					@Override
					public void onError(Response response, int errorCode, String msg, Exception e) {
						Toast.makeText(QuickLoanActivity.this, "下载失败", Toast.LENGTH_LONG).show();
					}
					@Override
					public void onResponse(Response response) {
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(this, "下载失败", Toast.LENGTH_LONG).show();
			}
		} else {
			// The prompt is a borderless custom dialog 80% of the display wide, for example 864 px
			// on a 1080 px screen; the other three permission prompts in this class use the same
			// layout and sizing.
			View view = LayoutInflater.from(this).inflate(R.layout.dialog_reqp,null);
			TextView tv_dialog_reqp_t = view.findViewById(R.id.t);
			tv_dialog_reqp_t.setText("需要存储权限，用以保存文件。");
			final Button btn_reqp_false=view.findViewById(R.id.cancel);
			final Button btn_reqp_true=view.findViewById(R.id.ok);
			view.setMinimumWidth((int)(this.getWindowManager().getDefaultDisplay().getWidth()*0.8));
			final Dialog dialog = new Dialog(this);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			// Dialog window features must be requested before content is set, so this call comes
			// before setContentView.
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

			dialog.setContentView(view,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));

			dialog.show();

			// After show() the width is applied to the window attributes as well as to the view's
			// minimum width, so the dialog window itself spans 80%.
			Display display = this.getWindowManager().getDefaultDisplay();
			WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
			lp.width = (int)(display.getWidth()*0.8);//宽度
			lp.height = lp.height;
			dialog.getWindow().setAttributes(lp);
			btn_reqp_true.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					// Tapping OK records consent before Android is asked, so a later call skips
					// this dialog once the permissions are granted.
					CacheInstance.getInstance().setStoredData(QuickLoanActivity.this, SysUtils.MD5("需要存储权限，用以保存文件。"), "true");
					if(!PermissionTool.checkPermission(QuickLoanActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
						// While the permissions are missing, the download waits in
						// pendingDownloadUrl for onRequestPermissionsResult.
						PermissionTool.requestPermission(QuickLoanActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
					}else {
						pendingDownloadUrl = null;
						try {
							Toast.makeText(QuickLoanActivity.this, "开始下载", Toast.LENGTH_LONG).show();
							String fileName = downloadFileName(url);
							String dirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + Environment.DIRECTORY_DOWNLOADS;
							OkHttpHelper.getInstance(QuickLoanActivity.this).down(url, fileName, dirPath, QuickLoanActivity.this, new BaseCallback() {
								@Override
								public void onRequestBefore(Request request) {
								}
								@Override
								public void onFailure(Request request, IOException e) {
									Toast.makeText(QuickLoanActivity.this, "下载失败", Toast.LENGTH_LONG).show();
								}
								@Override
								public void onSuccess(Response response, Object result) {
									if (null != result) {
										Toast.makeText(QuickLoanActivity.this, "文件已保存:" + dirPath + "/" + fileName, Toast.LENGTH_LONG).show();
									} else {
										Toast.makeText(QuickLoanActivity.this, "下载失败", Toast.LENGTH_LONG).show();
									}
								}
								@Override
								public void onError(Response response, int errorCode, String msg, Exception e) {
									Toast.makeText(QuickLoanActivity.this, "下载失败", Toast.LENGTH_LONG).show();
								}
								@Override
								public void onResponse(Response response) {
								}
							});
						} catch (Exception e) {
							e.printStackTrace();
							Toast.makeText(QuickLoanActivity.this, "下载失败", Toast.LENGTH_LONG).show();
						}
					}
				}
			});
			// Cancel only closes the dialog; pendingDownloadUrl stays set, so a later granted
			// storage request from any flow also starts this download.
			btn_reqp_false.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();//销毁dialog
				}
			});
		}
	}
	/**
	 * Image URL kept across a permission request; unlike pendingDownloadUrl, it is cleared only
	 * when a save succeeds.
	 */
	String pendingImageUrl;
	/**
	 * Uses the same consent-and-permission gate as down, with its own prompt text and key; here
	 * the helper chooses where the file goes and reports the saved path as the result.
	 */
	public void saveAlbunPhoto(String picUrl) {
		pendingImageUrl = picUrl;
		tag = -1; // no file chooser waits on this permission
		if ("true".equals(CacheInstance.getInstance().getStoredData(this,
				SysUtils.MD5("需要存储相册权限，用以保存照片。"))) && PermissionTool.checkPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			OkHttpHelper.getInstance(this).down(picUrl, this, new BaseCallback() {
				@Override
				public void onRequestBefore(Request request) {

				}

				@Override
				public void onFailure(Request request, IOException e) {
					Toast.makeText(QuickLoanActivity.this, "图片下载失败", Toast.LENGTH_LONG).show();
				}

				@Override
				public void onSuccess(Response response, Object result) {
					String v = (String) result;
					File file = new File(v);
					// On this path a zero-length file is taken as blocked storage access, and the
					// toast points the user to system settings instead of reporting success.
					if (0 == file.length()) {
						Toast.makeText(QuickLoanActivity.this, "请进入系统设置授权" + v, Toast.LENGTH_LONG).show();
						return;
					}
					// The media scanner broadcast makes the saved file appear in the gallery.
					sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
							Uri.parse("file://" + file.getPath())));
					Toast.makeText(QuickLoanActivity.this, "图片保存成功" + v, Toast.LENGTH_LONG).show();
					pendingImageUrl = null;
				}

				@Override
				public void onError(Response response, int errorCode, String msg, Exception e) {
					Toast.makeText(QuickLoanActivity.this, "图片下载失败", Toast.LENGTH_LONG).show();
				}

				@Override
				public void onResponse(Response response) {
				}
			});
		} else {
			View view = LayoutInflater.from(this).inflate(R.layout.dialog_reqp, null);
			TextView tv_dialog_reqp_t = view.findViewById(R.id.t);
			tv_dialog_reqp_t.setText("需要存储相册权限，用以保存照片。");
			final Button btn_reqp_false = view.findViewById(R.id.cancel);
			final Button btn_reqp_true = view.findViewById(R.id.ok);
			view.setMinimumWidth((int) (this.getWindowManager().getDefaultDisplay().getWidth() * 0.8));
			final Dialog dialog = new Dialog(this);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

			dialog.setContentView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			dialog.show();

			Display display = this.getWindowManager().getDefaultDisplay();
			WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
			lp.width = (int) (display.getWidth() * 0.8);//宽度
			lp.height = lp.height;
			dialog.getWindow().setAttributes(lp);
			btn_reqp_true.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					CacheInstance.getInstance().setStoredData(QuickLoanActivity.this, SysUtils.MD5("需要存储相册权限，用以保存照片。"), "true");
					if (!PermissionTool.checkPermission(QuickLoanActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
						PermissionTool.requestPermission(QuickLoanActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
					} else {
						OkHttpHelper.getInstance(QuickLoanActivity.this).down(picUrl, QuickLoanActivity.this, new BaseCallback() {
							@Override
							public void onRequestBefore(Request request) {

							}

							@Override
							public void onFailure(Request request, IOException e) {
								Toast.makeText(QuickLoanActivity.this, "图片下载失败", Toast.LENGTH_LONG).show();
							}

							@Override
							public void onSuccess(Response response, Object result) {
								String v = (String) result;
								File file = new File(v);
								sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
										Uri.parse("file://" + file.getPath())));
								Toast.makeText(QuickLoanActivity.this, "图片保存成功" + v, Toast.LENGTH_LONG).show();
								pendingImageUrl = null;
							}

							@Override
							public void onError(Response response, int errorCode, String msg, Exception e) {
								Toast.makeText(QuickLoanActivity.this, "图片下载失败", Toast.LENGTH_LONG).show();
							}

							@Override
							public void onResponse(Response response) {
							}
						});
					}
				}
			});
			btn_reqp_false.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();//销毁dialog
				}
			});
		}
	}

	/**
	 * Back walks the history of whichever web view onCreate made visible; only when that view has
	 * no history does the activity handle the key and close.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			WebView shown = "url".equals(source) ? wb : browser;
			if (null != shown && shown.canGoBack()) {
				shown.goBack();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Answers any parked chooser callback with null so the page's file input completes empty, then
	 * clears it so it is not answered twice.
	 */
	public void cancelCallback() {
		if (mUploadMsg != null) {
			mUploadMsg.onReceiveValue(null);
			mUploadMsg = null;
		}

		if (mUploadMsgs != null) {
			mUploadMsgs.onReceiveValue(null);
			mUploadMsgs = null;
		}
	}

	/**
	 * tag and params are stored before the dialog opens, so the album path and a later permission
	 * result can tell which chooser entry to serve.
	 */
	private void showSelectPictrueDialog(int tag, WebChromeClient.FileChooserParams fileChooserParams) {
		this.tag = tag;
		this.fileChooserParams = fileChooserParams;
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_bottom_select_pictrue, null);
		final AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Dialog_NoTitle))
				.setView(view)
				.create();
		// Touches outside do not dismiss the dialog, so the choice comes from the album, camera or
		// cancel button.
		dialog.setCanceledOnTouchOutside(false);

		TextView albumTextView = (TextView) view.findViewById(R.id.tv_select_pictrue_album);
		TextView cameraTextView = (TextView) view.findViewById(R.id.tv_select_pictrue_camera);
		TextView cancelTextView = (TextView) view.findViewById(R.id.tv_select_pictrue_cancel);

		albumTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				takeAlbunPhoto();
			}
		});

		cameraTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				takeCameraPhoto();
			}
		});

		cancelTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Cancel answers the parked callback with null; without this the page's file input
				// would keep waiting.
				cancelCallback();
			}
		});

		dialog.show();
	}

	/**
	 * 0 means the single-URI chooser, 1 the array chooser with fileChooserParams, 2 the camera,
	 * and -1 storage for a download or image save; onRequestPermissionsResult branches on it.
	 */
	int tag;
	WebChromeClient.FileChooserParams fileChooserParams;

	/**
	 * 打开系统相册选择照片
	 */
	public void takeAlbunPhoto() {
		// When page is null the ID-photo wording is used; the prompt text doubles as the consent
		// key, so the two modes keep separate consent.
		String s;
		if(page == null)
			s = "需要读取相册权限，用以上传证件等照片。";
		else s = "需要读取相册权限，用以上传图片开通小程序。";
		if ("true".equals(CacheInstance.getInstance().getStoredData(this,
				SysUtils.MD5(s))) && PermissionTool.checkPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			try {
				// Tag 0 opens a generic picker for any type under code 101; otherwise the page's
				// own params build the intent, under code 100.
				if (tag == 0) {
					Intent i = new Intent(Intent.ACTION_GET_CONTENT);
					i.addCategory(Intent.CATEGORY_OPENABLE);
					i.setType("*/*");
					startActivityForResult(Intent.createChooser(i, "File Browser"), REQUEST_FILE_CHOOSER_CODE);
				} else {
					Intent intent = fileChooserParams.createIntent();
					startActivityForResult(intent, REQUEST_SELECT_FILE_CODE);
				}
			} catch (ActivityNotFoundException e) {
				mUploadMsgs = null;
			}
		} else {
			View view = LayoutInflater.from(this).inflate(R.layout.dialog_reqp, null);
			TextView tv_dialog_reqp_t = view.findViewById(R.id.t);
			tv_dialog_reqp_t.setText(s);
			final Button btn_reqp_false = view.findViewById(R.id.cancel);
			final Button btn_reqp_true = view.findViewById(R.id.ok);
			view.setMinimumWidth((int) (this.getWindowManager().getDefaultDisplay().getWidth() * 0.8));
			final Dialog dialog = new Dialog(this);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

			dialog.setContentView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			dialog.show();

			Display display = this.getWindowManager().getDefaultDisplay();
			WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
			lp.width = (int) (display.getWidth() * 0.8);//宽度
			lp.height = lp.height;
			dialog.getWindow().setAttributes(lp);
			btn_reqp_true.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					CacheInstance.getInstance().setStoredData(QuickLoanActivity.this, SysUtils.MD5(s), "true");
					if (!PermissionTool.checkPermission(QuickLoanActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
						PermissionTool.requestPermission(QuickLoanActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
					} else {
						try {
							if (tag == 0) {
								Intent i = new Intent(Intent.ACTION_GET_CONTENT);
								i.addCategory(Intent.CATEGORY_OPENABLE);
								i.setType("*/*");
								startActivityForResult(Intent.createChooser(i, "File Browser"), REQUEST_FILE_CHOOSER_CODE);
							} else {
								Intent intent = fileChooserParams.createIntent();
								startActivityForResult(intent, REQUEST_SELECT_FILE_CODE);
							}
						} catch (ActivityNotFoundException e) {
							mUploadMsgs = null;
						}
					}
				}
			});
			btn_reqp_false.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();//销毁dialog
					// Declining answers the callback with null, so the upload ends instead of
					// waiting.
					cancelCallback();
				}
			});
		}
	}

	/**
	 * 拍照获取图片
	 */
	public void takeCameraPhoto() {
		// tag is set to 2 first, so a permission grant resumes with the camera.
		tag = 2;
		String s;
		if(page == null)
			s = "需要相机和存储权限，用以拍照上传证件等照片。";
		else s = "需要相机和存储权限，用以上传图片开通小程序。";
		if ("true".equals(CacheInstance.getInstance().getStoredData(this,
				SysUtils.MD5(s))) && PermissionTool.checkPermission(this, Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			try {
				// No output URI is given, so the camera app returns only a small bitmap in the
				// "data" extra, which onActivityResult writes to a file.
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				startActivityForResult(intent, REQUEST_FILE_CAMERA_CODE);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			View view = LayoutInflater.from(this).inflate(R.layout.dialog_reqp, null);
			TextView tv_dialog_reqp_t = view.findViewById(R.id.t);
			tv_dialog_reqp_t.setText(s);
			final Button btn_reqp_false = view.findViewById(R.id.cancel);
			final Button btn_reqp_true = view.findViewById(R.id.ok);
			view.setMinimumWidth((int) (this.getWindowManager().getDefaultDisplay().getWidth() * 0.8));
			final Dialog dialog = new Dialog(this);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

			dialog.setContentView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			dialog.show();

			Display display = this.getWindowManager().getDefaultDisplay();
			WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
			lp.width = (int) (display.getWidth() * 0.8);//宽度
			lp.height = lp.height;
			dialog.getWindow().setAttributes(lp);
			btn_reqp_true.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					CacheInstance.getInstance().setStoredData(QuickLoanActivity.this, SysUtils.MD5(s), "true");
					if (!PermissionTool.checkPermission(QuickLoanActivity.this, Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
						PermissionTool.requestPermission(QuickLoanActivity.this, Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
					} else {
						try {
							Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							startActivityForResult(intent, REQUEST_FILE_CAMERA_CODE);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});
			btn_reqp_false.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();//销毁dialog
					cancelCallback();
				}
			});
		}
	}


	@Override
	public void onClick(View view) {
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * A non-OK result first answers both callbacks with null. The switch still runs afterwards,
	 * and any exception it throws, for example from an already cleared callback or a null intent,
	 * is only printed.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (resultCode != Activity.RESULT_OK) {
			try {
				cancelCallback();
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
		}

		switch (requestCode) {
			case REQUEST_FILE_CHOOSER_CODE:
				try {
					// intent.getData is the picked content URI and is handed over as it is.
					mUploadMsg.onReceiveValue(intent.getData());
					mUploadMsg = null;
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case REQUEST_SELECT_FILE_CODE:
				try {
					// FileChooserParams exists from Lollipop onward, so parseResult, which turns
					// the result intent into a Uri array, runs only there.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						mUploadMsgs.onReceiveValue(
								WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
						mUploadMsgs = null;
					}
					break;
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case REQUEST_FILE_CAMERA_CODE:
				try {
					Bitmap photo = (Bitmap) intent.getExtras().get("data");
					// The file is named after the current time in milliseconds plus ".jpg" and is
					// placed in the app's external cache directory.
					File file = new File(this.getExternalCacheDir().getAbsolutePath(), System.currentTimeMillis() + ".jpg");

					FileOutputStream fos = new FileOutputStream(file);
					// Quality 10 on the 0–100 scale keeps the upload small at the cost of image
					// detail.
					photo.compress(Bitmap.CompressFormat.JPEG, 10, fos);

					fos.close();
					Uri fileUri = Uri.fromFile(file);
					// Whichever callback is parked gets the file URI; the other one is null and is
					// skipped.
					if (mUploadMsg != null) {
						mUploadMsg.onReceiveValue(fileUri);
						mUploadMsg = null;
					}
					if (mUploadMsgs != null) {
						mUploadMsgs.onReceiveValue(new Uri[]{fileUri});
						mUploadMsgs = null;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
		}
	}

	/**
	 * 拍照或者选取图片后 处理获取的图片
	 */
	private void takePictureFromCamera() {
		// Compresses the camera file and hands it to the page; when no file exists, both callbacks
		// get null so the input completes empty.
		if (mFileFromCamera != null && mFileFromCamera.exists()) {
			String photoUrl = mFileFromCamera.getAbsolutePath();
			File file = ZpImageUtils.compressImage(QuickLoanActivity.this, photoUrl, COMPRESS_MIN_WIDTH, COMPRESS_MIN_HEIGHT, IMAGE_COMPRESS_SIZE_DEFAULT);
			Uri fileUri = Uri.fromFile(file);
			sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri));
			if (mUploadMsg != null) {
				// The single-URI callback gets the original path parsed as a URI, while the array
				// callback gets the compressed file's URI.
				mUploadMsg.onReceiveValue(Uri.parse(photoUrl));
				mUploadMsg = null;
			}
			if (mUploadMsgs != null) {
				mUploadMsgs.onReceiveValue(new Uri[]{fileUri});
				mUploadMsgs = null;
			}
		} else {
			if (mUploadMsg != null) {
				mUploadMsg.onReceiveValue(null);
				mUploadMsg = null;
			}
			if (mUploadMsgs != null) {
				mUploadMsgs.onReceiveValue(null);
				mUploadMsgs = null;
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only the first grant result is checked. On a grant, tag decides which flow resumes: 2
		// opens the camera, 0 or 1 opens the matching chooser, and -1 opens neither; any parked
		// image or download URL is then started as well. On a denial nothing runs, and parked
		// callbacks and URLs stay as they are.
		if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
			if(tag == 2) {
				try {
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					startActivityForResult(intent, REQUEST_FILE_CAMERA_CODE);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			try {
				if (tag == 0) {
					Intent i = new Intent(Intent.ACTION_GET_CONTENT);
					i.addCategory(Intent.CATEGORY_OPENABLE);
					i.setType("*/*");
					startActivityForResult(Intent.createChooser(i, "File Browser"), REQUEST_FILE_CHOOSER_CODE);
				} else if(tag == 1) {
					startActivityForResult(fileChooserParams.createIntent(), REQUEST_SELECT_FILE_CODE);
				}
				// pendingImageUrl is kept until a save succeeds, so if this attempt fails, a later
				// grant tries to save it again.
				if(pendingImageUrl != null) {
					OkHttpHelper.getInstance(this).down(pendingImageUrl, this, new BaseCallback() {
						@Override
						public void onRequestBefore(Request request) {

						}

						@Override
						public void onFailure(Request request, IOException e) {
							Toast.makeText(QuickLoanActivity.this, "图片下载失败", Toast.LENGTH_LONG).show();
						}

						@Override
						public void onSuccess(Response response, Object result) {
							String v = (String) result;
							File file = new File(v);
							sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
									Uri.parse("file://" + file.getPath())));
							Toast.makeText(QuickLoanActivity.this, "图片保存成功" + v, Toast.LENGTH_LONG).show();
							pendingImageUrl = null;
						}

						@Override
						public void onError(Response response, int errorCode, String msg, Exception e) {
							Toast.makeText(QuickLoanActivity.this, "图片下载失败", Toast.LENGTH_LONG).show();
						}

						@Override
						public void onResponse(Response response) {
						}
					});
				}
				if(pendingDownloadUrl != null) {
					try {
						// The URL is read and cleared before the request, so a repeated grant
						// cannot start the same download twice; this path shows no failure toast.
						String url = pendingDownloadUrl;
						pendingDownloadUrl = null;
						String fileName = downloadFileName(url);
						String dirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + Environment.DIRECTORY_DOWNLOADS;
						OkHttpHelper.getInstance(this).down(url, fileName, dirPath, this, new BaseCallback() {
							@Override
							public void onRequestBefore(Request request) {
							}
							@Override
							public void onFailure(Request request, IOException e) {
							}
							@Override
							public void onSuccess(Response response, Object result) {

								if (null != result) {
									Toast.makeText(QuickLoanActivity.this, "文件已保存:" + dirPath + "/" + fileName, Toast.LENGTH_LONG).show();
								}
							}
							@Override
							public void onError(Response response, int errorCode, String msg, Exception e) {
							}
							@Override
							public void onResponse(Response response) {
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (ActivityNotFoundException e) {
				mUploadMsgs = null;
			}
		}
	}

	private static String downloadFileName(String url) throws IOException {
		String name = new File(URLDecoder.decode(url.substring(url.lastIndexOf("/") + 1), "UTF-8")).getName();
		if (".".equals(name) || "..".equals(name)) {
			throw new IOException("invalid file name: " + name);
		}
		return name;
	}

	/**
	 * Closes the activity without walking the web history, unlike the back key.
	 */
	public void back(View view) {
		finish();
	}
}
