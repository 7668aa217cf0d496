/*
 * Shows an ad detail web page in a WebView that sits inside a slide-to-dismiss panel. onCreate
 * first wraps the window's content in a sliding pane, then builds the WebView and loads the
 * "detail_url" extra through loadDetailUrl. loadDetailUrl sets up caching and link routing, and it
 * exposes JsBridge as "android" only to pages on the CommonData hosts. Downloads are kept per URL
 * in downloadTasks, so a repeated download reuses its HtcBanner. adController is created before
 * loadDetailUrl runs, because the touch, download and stop handlers all read its floatView.
 */
package com.galtenor.kxqp.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import androidx.slidingpanelayout.widget.SlidingPaneLayout;

import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.info.PhoneInfoUser;
import com.galtenor.kxqp.ui.ad.HtcBanner;
import com.galtenor.kxqp.ui.view.CustomSlidingPaneLayout;
import com.galtenor.kxqp.util.AesUtils;
import com.galtenor.kxqp.util.CommonData;
import com.galtenor.kxqp.util.SpAesUtil;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements PanelSlideListener so that opening the pane, which slides the content fully aside,
 * finishes the activity.
 */
public class CpuAdDetailActivity extends Activity implements SlidingPaneLayout.PanelSlideListener
{
	private WebView webView;
	/**
	 * Keyed by download URL; onDownloadStart adds an entry the first time a URL is downloaded and
	 * looks it up on every later download of that URL.
	 */
	public Map<String, HtcBanner> downloadTasks = new HashMap<>();
	/**
	 * Replaced by a new HtcBanner bound to this activity each time a URL not yet in downloadTasks
	 * starts downloading.
	 */
	public HtcBanner currentDownloadTask = new HtcBanner();
	private FrameLayout webViewContainer;    //用来放webView
	private ScrollView preloadScrollView;
	private RedPocketManager adController;
	private int navigationCount = 0;
	private Context activityContext;
	Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// 初始化抽屉效果
		setupSlidingPane();

		super.onCreate(savedInstanceState);
		final View view = LayoutInflater.from(this).inflate(R.layout.fragment_cpu_ad_content, null);
		setContentView(view);
		activityContext = this;

		webViewContainer = findViewById(R.id.webViewContainer);
		try
		{
			// Created in code and added to the container so that onDestroy can detach and destroy
			// it; if construction throws, webView stays null and the calls in the next try block
			// fail into its catch.
			webView = new WebView(this);
			// Strips these interface names from the new WebView; the only interface this class
			// adds is "android", in loadDetailUrl.
			webView.removeJavascriptInterface("searchBoxJavaBridge_");
			webView.removeJavascriptInterface("accessibility");
			webView.removeJavascriptInterface("accessibilityTraversal");
			webViewContainer.addView(webView);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		preloadScrollView = findViewById(R.id.scroll_preloading);

		// A missing or empty URL loads no page and adds no bridge, but the red pocket query below
		// still runs.
		String detail_url = getIntent().getStringExtra("detail_url");
		adController = new RedPocketManager();

		try
		{
			if (!TextUtils.isEmpty(detail_url))
				loadDetailUrl(detail_url);
			// Returns false so the WebView still handles the touch; any touch only collapses the
			// floating view and moves it to an edge.
			webView.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View view, MotionEvent motionEvent)
				{
					if (adController.floatView != null)
					{
						adController.floatView.collapse();
						adController.floatView.stopAnimation();
						adController.floatView.attachToEdge();
					}
					return false;
				}
			});
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}


		if(!adController.noRedPocket)
			adController.queryRedPocket(activityContext, 1);
	}


	/**
	 * Builds a CustomSlidingPaneLayout with a full-size placeholder view at index 0 and the
	 * window's original content at index 1, then makes the pane the decor's child. The transparent
	 * fade color leaves nothing drawn over the placeholder while sliding.
	 */
	private void setupSlidingPane() {

		CustomSlidingPaneLayout mSlidingPaneLayout = new CustomSlidingPaneLayout(this);

		try {
			// Sets the pane's private field "l" to 0 by reflection; any failure, such as the field
			// not existing, is printed and setup carries on.
			Field f = SlidingPaneLayout.class.getDeclaredField("l");
			f.setAccessible(true);
			f.set(mSlidingPaneLayout, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}

		mSlidingPaneLayout.setPanelSlideListener(this);

		mSlidingPaneLayout.setSliderFadeColor(getResources().getColor(R.color.transparent));

		View mContainer = new View(this);
		mContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mSlidingPaneLayout.addView(mContainer);

		ViewGroup mDecor = (ViewGroup) this.getWindow().getDecorView();
		ViewGroup mDecorChild = (ViewGroup) mDecor.getChildAt(0);
		mDecorChild.setBackgroundColor(getResources().getColor(R.color.app_title_white));

		// The child must leave the decor before it can join the pane, since a view can have only
		// one parent; index 1 puts it above the placeholder.
		mDecor.removeView(mDecorChild);
		mDecor.addView(mSlidingPaneLayout);
		mSlidingPaneLayout.addView(mDecorChild, 1);
	}


	/**
	 * Methods called from page JavaScript as window.android; they return strings
	 * ("success"/"failed", "true"/"false") rather than booleans.
	 */
	public class JsBridge
	{

		//打开MyTicketActivity界面
		@JavascriptInterface
		public String toAndroidUI()
		{
			Log.d("CpuAdDetailActivity", "toAndroidUI");
			String flag = "failed";

			try{

				// A logged-out user gets "failed" with no navigation; otherwise MyTicketActivity
				// opens and this activity finishes.
				boolean logined = SpAesUtil.getInstance().isUserStatus(activityContext);
				if(!logined)
					return flag;

				Intent intent = new Intent();
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// The target is named by a string, so if the class can't be resolved,
				// startActivity throws, the catch logs it, and "failed" is returned.
				intent.setComponent(new ComponentName(getPackageName(), "com.galtenor.kxqp.ui.MyTicketActivity"));
				startActivity(intent);
				overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);

				CpuAdDetailActivity.this.finish();

				flag = "success";
			}catch(Exception e){
				e.printStackTrace();
			}

			return flag;
		}

		//初始化登录界面
		@JavascriptInterface
		public String toLoginUI()
		{
			Log.d("CpuAdDetailActivity", "toLoginUI");
			String flag = "failed";

			try{

				// No login check and no finish here, so this activity stays beneath the login
				// screen.
				Intent intent = new Intent();
				intent.setComponent(new ComponentName(getPackageName(), "com.galtenor.kxqp.user.LoginActivity"));
				startActivity(intent);
				overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);

				flag = "success";
			}catch(Exception e){
				e.printStackTrace();
			}
			return flag;
		}

		//获取uid
		@JavascriptInterface
		public String getUid()
		{
			Log.d("CpuAdDetailActivity", "getUid");
			if(SpAesUtil.getInstance().isUserStatus(activityContext))
			{
				// The id is AES-encrypted with the default key and then URL-encoded in UTF-8 so it
				// can be put into a URL; a logged-out user, or an encoding failure, gives "".
				String uid = SpAesUtil.getInstance().getUserId(activityContext); //AES加密
				uid = AesUtils.encryptWithDefaultKey(uid);
				Log.d("CpuAdDetailActivity", "getUid = " + uid);

				String encode = "";
				try {
					encode = URLEncoder.encode(uid, "utf-8"); //encode编码防止中文乱码
					Log.d("CpuAdDetailActivity", "decode = " + URLDecoder.decode(encode, "utf-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				Log.d("CpuAdDetailActivity", "encode = " + encode);

				return encode;
			}else{
				Log.d("CpuAdDetailActivity", "no uid");
			}
			
			return "";
		}

		//获取登录狀態
		@JavascriptInterface
		public String getLoginStatus(){

			Log.d("CpuAdDetailActivity", "getLoginStatus");
			if(SpAesUtil.getInstance().isUserStatus(activityContext)){
				return "true";
			}

			return "false";
		}

		//关闭此界面
		@JavascriptInterface
		public void backSelf(){
			Log.d("CpuAdDetailActivity", "backSelf");
			// Uses the same slide-out exit as the Back key.
			finishWithSlideOut();
		}
	}

	private void loadDetailUrl(String url)
	{
		// 取消滚动条白边效果
		webView.setVerticalScrollbarOverlay(true);
		webView.setHorizontalScrollbarOverlay(false);

		WebSettings webSettings = webView.getSettings();

		// Offline, LOAD_CACHE_ELSE_NETWORK serves cached copies even when they are stale; online,
		// normal HTTP cache rules apply.
		if(!PhoneInfoUser.isNetworkAvailable(this))
		{
			// 设置缓存模式
			webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		}
		else
		{
			// 设置缓存模式
			webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		}

		// 开启JavaScript支持
		webSettings.setJavaScriptEnabled(true);

		// 添加js方法，只给本应用自己的页面
		if (Build.VERSION.SDK_INT > 17 && isOwnPage(url))
		{
			// Added only on API 18 and above, and only when the first URL's host is one of the own
			// hosts checked by isOwnPage.
			webView.addJavascriptInterface(new JsBridge(), "android");
		}

		// 设置渲染优先级
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

		// 开启DOM storage API 功能
		webSettings.setDomStorageEnabled(true);

		// 开启Application Cache功能
		String appCachePath = getFilesDir().getAbsolutePath() + "/webcache";
		webSettings.setAppCachePath(appCachePath);// 设置缓存路径
		webSettings.setAppCacheEnabled(true);// 设置缓存开启

		// 设置Web视图
		webView.setWebViewClient(new WebViewClient() {

			// A non-empty hit-test extra is taken to mean a tapped link. Taps on tel:, sms: or
			// mailto: go to another app, and any other tap opens the URL in a new
			// CpuAdDetailActivity. Returning true keeps this WebView on its current page. Without
			// a hit, schemes not starting with "http" (which lets https through) go to an external
			// app, with failures caught; http and https load in place.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				if ((webView == null) || (view == null) || (url == null))
					return super.shouldOverrideUrlLoading(view, url);
				WebView.HitTestResult result = webView.getHitTestResult();
				if ((result != null) && (!TextUtils.isEmpty(result.getExtra())))
				{
					//取巧的办法来判断当前有没有发生页面跳转
					navigationCount++;
					if (navigationCount >= 1)
					{
						navigationCount = 0;

						if (url.startsWith("tel:") || url.startsWith("sms:") || url.startsWith("mailto:"))
						{
							Intent intent_to_browser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(intent_to_browser);
						}
						else
						{
							Log.d("CpuAdDetailActivity", "startActivity for self");
							Intent intent_detail = new Intent(CpuAdDetailActivity.this, CpuAdDetailActivity.class);
							intent_detail.putExtra("detail_url", url);
							startActivity(intent_detail);
						}
					}
					else
					{
						view.loadUrl(url);
					}
					return true;
				}
				else
				{
					if (!url.startsWith("http"))
					{
						try
						{
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
							startActivity(intent);
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
						return true;
					}
				}
				// 跳到别的网站时，新页面不带js方法
				if (!isOwnPage(url))
					webView.removeJavascriptInterface("android");
				return super.shouldOverrideUrlLoading(view, url);
			}

		});


		webView.setWebChromeClient(new WebChromeClient()
		{
			@Override
			public void onProgressChanged(WebView view, int newProgress)
			{
				// Progress 0–10 shows the preloading placeholder and anything higher hides it,
				// e.g. 5 shows it and 40 hides it.
				if (newProgress <= 10)
				{
					preloadScrollView.setVisibility(View.VISIBLE);
				}
				else
				{
					preloadScrollView.setVisibility(View.GONE);
				}
				super.onProgressChanged(view, newProgress);
			}
		});

		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String s1, String s2, String s3, long l)
			{
				// Closes the floating view before the download dialog appears, as onStop does.
				if (adController.floatView != null)
				{
					adController.floatView.close(CpuAdDetailActivity.this.activityContext);
					adController.floatView = null;
				}

				if (downloadTasks.containsKey(url))
				{
					downloadTasks.get(url).showDownDialog();
				}
				else
				{
					currentDownloadTask = new HtcBanner(CpuAdDetailActivity.this);
					currentDownloadTask.setUrl(url);
					downloadTasks.put(url, currentDownloadTask);
					currentDownloadTask.showDownDialog();
				}
			}
		});


		// True suppresses showRedPocket; the default false shows it before the page starts
		// loading.
		boolean adNotShowRedpocket = getIntent().getBooleanExtra("ad_not_show_redpocket", false);
		Log.d("CpuAdDetailActivity", "adNotShowRedpocket = " + adNotShowRedpocket);
		if(!adNotShowRedpocket && adController != null)
			adController.showRedPocket(activityContext, handler, 1);

		// 加载网址
		webView.loadUrl(url);

	}





	// 本应用服务器上的页面
	private static boolean isOwnPage(String url)
	{
		String host = Uri.parse(url).getHost();
		for (String own : new String[]{CommonData.ServerHost, CommonData.ServerHost2, CommonData.cdnServerHost, CommonData.h5ServerHost, CommonData.multiOpenServerHost})
		{
			if (host != null && host.equals(Uri.parse("http://" + own).getHost()))
				return true;
		}
		return false;
	}

	@Override
	public void onPanelSlide(View panel, float slideOffset)
	{

	}

	@Override
	public void onPanelOpened(View panel)
	{
		// The pane is fully open only after the content has slid entirely aside, so the activity
		// finishes without its own exit animation.
		finish();
	}

	@Override
	public void onPanelClosed(View panel)
	{

	}

	@Override
	public void onBackPressed()
	{

		finishWithSlideOut();
	}

	private void finishWithSlideOut() {
		finish();
		// Called right after finish: 0 gives the screen below no enter animation, and this one
		// slides out to the right.
		overridePendingTransition(0, R.anim.slide_right_out);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back first steps through the WebView's history; only with no history left does super
		// handle the key, which leads to onBackPressed.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (webView != null) && (webView.canGoBack()))
		{
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// Nulling floatView makes the null checks in the touch and download handlers skip it
		// later.
		if (adController.floatView != null)
		{
			adController.floatView.close(activityContext);
			adController.floatView = null;
		}
	}

	@Override
	protected void onDestroy()
	{
		// The WebView is taken out of the view tree and blanked before destroy; nulling it makes
		// onKeyDown's null check skip it afterwards.
		if (webView != null)
		{
			ViewGroup parent = ((ViewGroup)webView.getParent());
			if (parent != null)
				parent.removeView(webView);
			webViewContainer.removeAllViews();
			webView.onPause();
			webView.removeAllViews();
			webView.loadUrl("about:blank");
			webView.freeMemory();
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
	}

}
