/*
 * Shows a queue of HTML pages, taken from the launching intent's htmlList, one at a time in a
 * WebView inside a dialog-width window, with a bottom bar holding a checkbox, a message and a
 * close button. onCreate and onNewIntent load entry 0. Each close, from the button or the back
 * key, saves the checkbox state and the last-shown time, then loads the next entry until the list
 * runs out. HtmlIndex, mUrlString and the WebView are shared by the load, tap and close paths,
 * while page-load callbacks resize the window and switch views between hidden and shown.
 */
package com.cytalor.platform;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avazu.lib.imageloader.widget.BasicLazyLoadImageView;
import com.cytalor.platform.comm.Constants;
import com.cytalor.platform.comm.LogHelp;
import com.cytalor.platform.comm.PreferenceHelper;
import com.cytalor.platform.comm.Tools;
import com.cytalor.platform.view.MainLayout;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class CytalorInfoBoardActivity extends BaseActivity {

	private WebView mWebView = null;
	private CheckBox mCheckbox = null;
	private TextView mTextView = null;
	private BasicLazyLoadImageView mCloseImage = null;
	private String mUrlString = null;
	private String mHtmlString = null;
	private String msgString = null;
	private String closeIconUrl = null;
	/**
	 * Position in mHtmlList of the page on screen; mUrlString is kept in step with it so a tap
	 * opens that entry's url.
	 */
	private int HtmlIndex = 0;
	private RelativeLayout mButtomBarLayout = null;
	private RelativeLayout.LayoutParams mBottomBarParam = null;
	private ArrayList<HashMap<String, String>> mHtmlList = null;
	private MainLayout mainLayout = null;
	/**
	 * Dialog width in dp, at most 500, from caculateWebViewWidth; every view and window size here
	 * is derived from it.
	 */
	private int width;
	/**
	 * Mirror of the checkbox, written to preferences on every close.
	 */
	private boolean mIsChecked = false;
	private long startClickTime;
	/**
	 * Longest press, in milliseconds, that still counts as a tap on the page.
	 */
	private static final int MAX_CLICK_DURATION = 200;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		// width is set first because initContentView, onResume and the load callbacks all size
		// views and the window from it.
		width = caculateWebViewWidth();
	    super.onCreate(savedInstanceState);
	    
	    LogHelp.i("onCreate", "activity");
	    
	    getHtmlListFromIntent(getIntent());
	    closeIconUrl = getIconStringFromIntent(getIntent());
	    msgString = getMsgStringFromIntent(getIntent());
	    // Entry 0 supplies both the page markup and the url that a tap on the page opens.
	    mHtmlString = mHtmlList.get(0).get("html");
		mUrlString = mHtmlList.get(0).get("url");
		LogHelp.i("mUrlString", mUrlString);
		// An empty first html is reported as failure 11 and closes the board instead of being loaded.
		if (!TextUtils.isEmpty(mHtmlString)) {
			LogHelp.i("mHtmlString", mHtmlString);
			loadData(mHtmlString);
		}else {
			onShowInfoBoardFailed();
			finish();
		}
		if (!TextUtils.isEmpty(msgString)) {
			LogHelp.i("mHtmlString", msgString);
			mTextView.setText(msgString);
		}
		
		if (!TextUtils.isEmpty(closeIconUrl)) {
			LogHelp.i("closeIconUrl", closeIconUrl);
			mCloseImage.requestDisplayURL(closeIconUrl);
		}
		
		// Hidden until a page finishes loading, when end makes it visible again.
		View mainLayout = getMainLayout();
		if (mainLayout != null) {
			mainLayout.setVisibility(View.GONE);
		}
    }
	
	 @Override
	 protected void onNewIntent(Intent intent) {
	        super.onNewIntent(intent);
	        setIntent(intent);
	        getHtmlListFromIntent(getIntent());
	        closeIconUrl = getIconStringFromIntent(getIntent());
	        msgString = getMsgStringFromIntent(getIntent());
	        if (!TextUtils.isEmpty(msgString)) {
	        	mTextView.setText(msgString);
	        }
	        if (!TextUtils.isEmpty(closeIconUrl)) {
	        	mCloseImage.requestDisplayURL(closeIconUrl);
	        }
	        // The new list is shown from its first entry.
	        HtmlIndex = 0;
	        mHtmlString = mHtmlList.get(0).get("html");
	        mUrlString = mHtmlList.get(0).get("url");
			if (!TextUtils.isEmpty(mHtmlString)) {
				loadData(mHtmlString);
			}
	    }
	    
	@Override
    protected void onResume() {
        super.onResume();

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Example: width 360 dp at density 3 gives 1080 px; with a 72 px status bar the window is
        // 1008 px wide.
        lp.width = Tools.dip2px(this, width) - getStatusBarHeight();
        getWindow().setAttributes(lp);

        setCorner();
    }
	
	@Override
    protected void onDestroy() {
        super.onDestroy();
    }
	
	private ArrayList<HashMap<String, String>> getHtmlListFromIntent(Intent intent) {
		if (intent == null) {
			return null;
		}
		// Sets mHtmlList as a side effect; callers read the field rather than the return value.
		mHtmlList = (ArrayList<HashMap<String, String>>) intent.getSerializableExtra("htmlList");
		LogHelp.i("showInfoBoard", String.valueOf(mHtmlList.size()));
		return mHtmlList;
	}
	
	private String getIconStringFromIntent(Intent intent) {
		if (intent == null) {
			return null;
		}
		return intent.getStringExtra("closeButtonUrl");
	}
	
	private String getMsgStringFromIntent(Intent intent) {
		if (intent == null) {
			return null;
		}
		return intent.getStringExtra("msgString");
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back runs the same close path as the close button: with pages left it shows the next
		// one, otherwise the board finishes.
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			closeInfoBoard();
		    return false;
		} else {
		    return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected MainLayout initContentView() {
		int statusBarHeight = getStatusBarHeight();
		mainLayout = new MainLayout(this);
		
		// Same width as the window set in onResume, so the page fills it; the height follows the
		// content.
		RelativeLayout.LayoutParams webviewParam = new RelativeLayout.LayoutParams(Tools.dip2px(this, width) - statusBarHeight, RelativeLayout.LayoutParams.WRAP_CONTENT);
		mWebView = new WebView(this);
		mWebView.setBackgroundColor(0xff000000);
		mWebView.setLayoutParams(webviewParam);
		// Id 12345 is the anchor for the bottom bar's BELOW rule, so both must change together.
		mWebView.setId(12345);
		mWebView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true consumes every touch, so the page itself gets none; a down-up
				// pair shorter than MAX_CLICK_DURATION opens the entry's url instead. Example:
				// down at 1000 ms and up at 1150 ms gives 150 and opens it, while up at 1250 ms
				// gives 250 and does nothing.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					startClickTime = Calendar.getInstance().getTimeInMillis();
					break;
				case MotionEvent.ACTION_UP:
					long clickDuration = Calendar.getInstance().getTimeInMillis() - startClickTime;
					if(clickDuration < MAX_CLICK_DURATION) {
						openUrl();
					}
					break;
				}
				return true;
			}
		});
		mainLayout.addWorkFrame(mWebView);
		
		mButtomBarLayout = new RelativeLayout(this);
		// A 30 dp strip placed directly under the WebView.
		mBottomBarParam = new RelativeLayout.LayoutParams(Tools.dip2px(this, width) - statusBarHeight, Tools.dip2px(this, 30));
		mBottomBarParam.addRule(RelativeLayout.BELOW, 12345);
		mButtomBarLayout.setBackgroundColor(0xffffffff);
		mainLayout.addView(mButtomBarLayout, mBottomBarParam);
		
		mCheckbox = new CheckBox(this);
		// Id 123456 anchors the message text's RIGHT_OF rule.
		mCheckbox.setId(123456);
		mCheckbox.setScaleX(0.6f);
		mCheckbox.setScaleY(0.6f);
		mCheckbox.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		// Keeps mIsChecked in step whether the box itself or the message text is tapped.
		mCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(
					CompoundButton buttonView, boolean isChecked) {
				mIsChecked = isChecked;
			}
		});
		RelativeLayout.LayoutParams checkboxParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT , RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		checkboxParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		// Negative margins pull the scaled-down checkbox 5 dp past the bar's edges.
		checkboxParam.setMargins(Tools.dip2px(this, -5), Tools.dip2px(this, -5), Tools.dip2px(this, -5), Tools.dip2px(this, -5));
		
		mButtomBarLayout.addView(mCheckbox, checkboxParam);
		
		mTextView = new TextView(this);
		mTextView.setTextSize(10);
		mTextView.setMaxLines(1);
		mTextView.setTextColor(0xff000000);
		mTextView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				setCheckboxValue();
			}
		});
		RelativeLayout.LayoutParams textviewParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT , RelativeLayout.LayoutParams.WRAP_CONTENT);
		textviewParam.addRule(RelativeLayout.RIGHT_OF, 123456);
		textviewParam.addRule(RelativeLayout.CENTER_VERTICAL);
		mButtomBarLayout.addView(mTextView, textviewParam);
		
		RelativeLayout closeLayout = new RelativeLayout(this);
		// Close taps land anywhere on this 30 dp square, not only on the 10 dp icon centered in
		// it.
		RelativeLayout.LayoutParams closeLayoutParam = new RelativeLayout.LayoutParams(Tools.dip2px(this, 30) , Tools.dip2px(this, 30));
		closeLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		closeLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				closeInfoBoard();
			}
		});
		mButtomBarLayout.addView(closeLayout, closeLayoutParam);
		
		mCloseImage = new BasicLazyLoadImageView(this);
		RelativeLayout.LayoutParams imageParam = new RelativeLayout.LayoutParams(Tools.dip2px(this, 10) , Tools.dip2px(this, 10));
		imageParam.addRule(RelativeLayout.CENTER_VERTICAL);
		imageParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
		closeLayout.addView(mCloseImage, imageParam);
		
		return mainLayout;
	}
	
	private void openUrl() {
		LogHelp.i("openUrl");
		// A null url does nothing; otherwise the url goes to whichever app handles ACTION_VIEW for
		// it.
		if (mUrlString != null) {
			Intent intent = new Intent(Intent.ACTION_VIEW);  
			Uri uri = Uri.parse(mUrlString);  
			intent.setData(uri);  
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				// An empty url, or one no installed app can view, leaves the board as it is.
			}
		}
	}
	
	private void closeInfoBoard() {
		// Both preferences are written on every close, so the stored checkbox state is the one at
		// the last close.
		PreferenceHelper.setIsNotShowBoardToday(this, mIsChecked);
		PreferenceHelper.setLastShowInfoBoardTime(this, System.currentTimeMillis());
		// Example: with three entries, closes at index 0 and 1 move to 1 and 2, and the close at
		// index 2 ends the board.
		if (mHtmlList != null && HtmlIndex < (mHtmlList.size() - 1)) {
			HtmlIndex = HtmlIndex + 1;
			// The WebView stays hidden until end runs for the new page, so the blank page and the
			// reload are not seen.
			mWebView.setVisibility(View.GONE);
			mUrlString = mHtmlList.get(HtmlIndex).get("url");
			loadUrl("about:blank");
			LogHelp.i("URL", mHtmlList.get(0).get("url"));
			LogHelp.i("html", mHtmlList.get(0).get("html"));
			loadData(mHtmlList.get(HtmlIndex).get("html"));
		}else {
			onInfoBoardClosed();
			finish();
		}
	}
	
	private void setCheckboxValue() {
		// Flips the field first; setChecked then fires the change listener, which writes the same
		// value back.
		mIsChecked = !mIsChecked;
		mCheckbox.setChecked(mIsChecked);
	}

	@Override
	protected WebView getWebView() {
		return mWebView;
	}
	
	@Override
	public void start(WebView view, String url, Bitmap favicon) {
		super.start(view, url, favicon);
		// Each load start hides the layout again; end shows it once the page is ready.
		getMainLayout().setVisibility(View.GONE);
	}
	
	@Override
	public void end(WebView view, String url) {
		super.end(view, url);
		// After a load the height wraps the content while the width keeps the dialog width.
		WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = Tools.dip2px(this, width) - getStatusBarHeight();
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(lp);
		LogHelp.i("load end url: " + url);
		getMainLayout().setVisibility(View.VISIBLE);
		// Undoes the GONE set in closeInfoBoard when it moves to the next page.
		mWebView.setVisibility(View.VISIBLE);
		mainLayout.setVisibility(View.VISIBLE);
		setCorner();
	}
	
	@Override
	public void urlLoading(WebView view, String url) {
		// On urlLoading the window becomes square, with width and height both the dialog width
		// minus the status bar height.
		WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = Tools.dip2px(this, width) - getStatusBarHeight();
        lp.height = Tools.dip2px(this, width) - getStatusBarHeight();
        getWindow().setAttributes(lp);
	}
	
 	@Override
 	public void error(WebView view, int errorCode, String description,
 			String failingUrl) {
 		// Any load error reports failure and closes the whole board, even when pages are left.
 		onShowInfoBoardFailed();
		finish();
 	}
 	
 	private int caculateWebViewWidth() {
 		int widthPixels = getResources().getDisplayMetrics().widthPixels;
 		int heightPixels = getResources().getDisplayMetrics().heightPixels;
 		// Uses the shorter screen side so the width fits in either orientation. Example: a shorter
 		// side of 360 dp returns 360, one of 800 dp is capped at 500.
 		int screenWidth = Tools.px2dp(this, widthPixels > heightPixels ? heightPixels : widthPixels);
 		return screenWidth >= 500 ? 500 : screenWidth;
 	}
 	
 	private int getStatusBarHeight(){
	    int statusBarHeight = 0;
	    Rect frame = new Rect();
	    getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
	    // frame.top is the visible frame's offset from the top of the screen, taken as the status
	    // bar height.
	    statusBarHeight = frame.top;
	    LogHelp.i("statusBarHeight window: " + statusBarHeight);
	 
	    // Fall back to the system dimension when the window frame is not laid out yet
	    if (statusBarHeight == 0) {
		    try {
		    	Class<?> dimenClass = Class.forName("com.android.internal.R$dimen");
		    	Object dimenInstance = dimenClass.newInstance();
		    	Field field = dimenClass.getField("status_bar_height"); 
				// The field holds a resource id; if any of the caught exceptions occurs, the
				// height stays 0.
				int statusBarHeightId = Integer.parseInt(field.get(dimenInstance).toString());
	            statusBarHeight = getResources().getDimensionPixelSize(statusBarHeightId);
	            LogHelp.i("statusBarHeight reflect: " + statusBarHeight);
		    } catch (ClassNotFoundException e) {
		            e.printStackTrace();
		    } catch (IllegalAccessException e) {
		            e.printStackTrace();
		    } catch (InstantiationException e) {
		            e.printStackTrace();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}catch (IllegalArgumentException e) {
				e.printStackTrace();
			}catch (SecurityException e) {
				e.printStackTrace();
			}catch (NoSuchFieldException e) {
				e.printStackTrace();
			}	    
	    }

	 return statusBarHeight;
 	}
 	
 	private void setCorner() {
 		// A transparent fill with 10 dp corners replaces the window background; it is applied
 		// again on each resume and after each load.
 		GradientDrawable gd = new GradientDrawable();
 		gd.setCornerRadius(Tools.dip2px(this, 10));
        gd.setColor(0x00000000);
        getWindow().setBackgroundDrawable(gd);
 	}
 	
 	private void onInfoBoardClosed() {
		Tools.sendStatusBroadcast(this, Constants.INFO_BOARD_CLOSED);
	}
	
	private void onShowInfoBoardFailed() {
		Tools.sendStatusBroadcast(this, Constants.SHOW_INFO_BOARD_FAILED);
	}
}
