/*
 * Serves as the single entry point a game calls for initialization, login, payment, floating
 * navigation bar control and event reporting. One lazily created instance holds the last context,
 * the debug settings, the auth flag and cached server and role values. The getters fall back to
 * PreferenceHelper when the in-memory value is empty, so the setters write to both. Login entries
 * copy the debug flag and host into preferences before starting a background task, and payment
 * needs a game server to have been set first. onDestory tears down the floating windows and drops
 * the instance, so the next getInstance call builds a fresh one with default fields.
 */
package com.cytalor.platform;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.cytalor.platform.bean.AppflyerEvent;
import com.cytalor.platform.billing.BillingActivity;
import com.cytalor.platform.comm.AutoLoginTask;
import com.cytalor.platform.comm.CheckAuthTask;
import com.cytalor.platform.comm.Constants;
import com.cytalor.platform.comm.EmulatorUtils;
import com.cytalor.platform.comm.GuestLoginTask;
import com.cytalor.platform.comm.InfoBoardTask;
import com.cytalor.platform.comm.LanguageUtil;
import com.cytalor.platform.comm.LogHelp;
import com.cytalor.platform.comm.LoginUtil;
import com.cytalor.platform.comm.NoticeReceiver;
import com.cytalor.platform.comm.PreferenceHelper;
import com.cytalor.platform.comm.SilenceLoginTask;
import com.cytalor.platform.comm.Tools;
import com.cytalor.platform.listener.OnAuthListener;
import com.cytalor.platform.manager.MyWindowManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CytalorGameSDK {
	public static final String SDK_VERSION = "4.0.4.2";

	/**
	 * Created on the first getInstance call and cleared by onDestory.
	 */
	private static CytalorGameSDK instance;

	/**
	 * Last context passed to initialize, login or showNavigationbar, used by calls that take no
	 * context; the permission dialog casts it to Activity to start the settings screen.
	 */
	private Context mCtx;

	/**
	 * Title and message of the overlay-permission dialog built in requestSystemAlertPermisssion.
	 */
	private String strPermisstionTitle = "需要权限";
	private String strPermisstionAuthrized = "为了增加游戏体验更舒适,请授予[SYSTEM_ALERT_WINDOW]权限";
	/**
	 * Built once and reused, so repeated requests reshow the same dialog instead of stacking new
	 * ones.
	 */
	private Dialog permissionDialog;

	/**
	 * The outer null test skips locking once the instance exists; the inner test stops two threads
	 * that both saw null from creating two instances.
	 */
	public static CytalorGameSDK getInstance() {
		if (instance == null) {
			synchronized (CytalorGameSDK.class) {
				if (instance == null) {
					instance = new CytalorGameSDK();
				}
			}
		}
		return instance;
	}

	public Context getContext() {
		return mCtx;
	}

	// for debug
	private boolean enableDebug;
	/**
	 * Copied into preferences by login and regularLogin; getHost returns the same value.
	 */
	private String debugHost;
	// record last server and roleid
	private String gameServer;
	private String roleId;
	private String gameServerId;
	// record is authed or  not
	private boolean isAuth;

	// 是否为模拟器
	public boolean isEmulator;
	private NoticeReceiver noticeReceiver;
	/**
	 * Stays false until setPaymentFinishCloseView is called.
	 */
	private boolean isCloseView;

	private CytalorGameSDK() {
	}

	/**
	 * 初始化, appId使用Teebik提供的游戏id
	 * 
	 * @param ctx
	 * @param appId
	 * @param screenOrientation
	 */
	public void initialize(Context ctx, String appId, int screenOrientation) {
		// Assigned before the report below, because reportEvent sends with mCtx rather than with
		// ctx.
		this.mCtx = ctx;
		LogHelp.i("initialize", "appId: " + appId);
		LogHelp.i("initialize", "screenOrientation: " + screenOrientation);

		//设置是否为模拟器
		isEmulator = EmulatorUtils.isEmulator(ctx);
		LogHelp.i("isEmulator", isEmulator);
		// save appId
		PreferenceHelper.setAppId(ctx, appId);

		//first open report DAILY_ACTIVE
		if ( !PreferenceHelper.isReportActive(ctx)){
			// Runs once per install: the flag is stored right after the first report, so later
			// initialize calls skip it.
			reportEvent(AppflyerEvent.DAILY_ACTIVE, null);
			PreferenceHelper.setReportActive(ctx);

		}

		//记录当前屏幕的方向
		PreferenceHelper.setScreenOrientation(ctx, screenOrientation);
	}

	/**
	 * 自定义登陆方式时调用此接口, 执行自动登录。
	 * 
	 * @param ctx
	 */
	public void login(Context ctx) {
		Log.i("AndroidTest", "login -------");
		this.mCtx = ctx;
		// Copies the in-memory debug settings into preferences before the task runs;
		// setEnableDebug or setDebugHost called later only reach preferences on the next login or
		// regularLogin.
		PreferenceHelper.setEnableDebug(ctx, enableDebug);
		PreferenceHelper.setDebugHost(ctx, debugHost);
		// set is not auth
		getInstance().setAuth(false);
		new AutoLoginTask(ctx).execute();
	}

	//显示infoBorad布告栏
	public void showInfoBoard(Context ctx){
		new InfoBoardTask(ctx).execute();
	}

	/**
	 * 符合自动登录条件时静默登录, 否则打开SDK的登陆页面。
	 * 
	 * @param ctx
	 */
	public void regularLogin(Context ctx) {
		Log.i("AndroidTest", "regularLogin ----");
		PreferenceHelper.setEnableDebug(ctx, enableDebug);
		PreferenceHelper.setDebugHost(ctx, debugHost);
		// Stored uid and token decide the path: with both present the silent task runs, otherwise
		// the platform web page opens; unlike login, mCtx and the auth flag are left unchanged.
		if (canSilentLogin(ctx)) {
			Log.i("AndroidTest", "silencelogin ----");
			new SilenceLoginTask(ctx).execute();
		} else {
			Log.i("AndroidTest", "platform webview -------");
			Tools.intentActivity(ctx, PlatformMainActivity.class);
		}
	}
	
	/**
	 * 游客登录
	 * @param ctx
	 */
	public void guestLogin(Context ctx){
		LogHelp.i("guestLogin");
		// set is not auth
		getInstance().setAuth(false);
		new GuestLoginTask(ctx).execute();
	}

	/**
	 * 返回当前SDK是否可以自动登录
	 * 
	 * @param ctx
	 * @return
	 */
	public boolean canSilentLogin(Context ctx) {
		// Both stored values must be non-empty; for example, a uid with an empty token returns
		// false.
		String uid = PreferenceHelper.getUid(ctx);
		String token = PreferenceHelper.getToken(ctx);
		if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(token)) {
			return false;
		}
		return true;
	}

	/**
	 * 直接拉取Teebik SDK的付费界面
	 * 
	 * @param productId
	 */
	public void pay(final Context ctx, final String productId) {

		// A game server, from memory or preferences, must exist; otherwise a status broadcast
		// reports it missing and no billing screen opens.
		if (TextUtils.isEmpty(getGameServer(ctx))) {
			// gameServer is null
			Tools.sendStatusBroadcast(ctx, Constants.GAME_SERVER_NOT_EXIST);
		} else {
			//check is auth or not
			if (!isAuth) {
				// When not yet authorized, the check runs first and BillingActivity starts from
				// its callback with the product id under the "pay_id" extra.
				new CheckAuthTask(ctx, new OnAuthListener() {

					@Override
					public void onFinish(boolean isAuth) {
						// Billing opens whether the check passed or not; 2004 opens the
						// authentication page instead of calling this.
						ctx.startActivity(new Intent(ctx,
								BillingActivity.class).putExtra(
								"pay_id", productId));
					}
				}).execute();
			} else {
				// Already authorized: billing opens directly with the same extra.
				ctx.startActivity(new Intent(ctx,
						BillingActivity.class).putExtra("pay_id",
						productId));
			}
		}
	}
	
	/**
	 * @param ctx
	 * @param strTitle
	 */
	private void showGetAmazonOrderIdFailure(final Context ctx, String strTitle) {

		// Shows a localized two-button alert; since the retry handler is empty, either button
		// simply closes the dialog.
		new AlertDialog.Builder(ctx)
				.setTitle("Alert")
				.setMessage(
						LanguageUtil.getString(ctx,
								LanguageUtil.STRING_ID.tb_failed_to_init_order))
				.setPositiveButton(
						LanguageUtil.getString(ctx,
								LanguageUtil.STRING_ID.tb_try_again),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {

							}
						}).setNegativeButton(LanguageUtil.getString(ctx,LanguageUtil.STRING_ID.tb_cancel), null).show();
	}

	public void amazonPay(final Context ctx, final String productId) {


	}

	/**
	 * set if TPayament UI view is closed after get message by onPaymentFinish
	 * method
	 * 
	 * @param bIsCloseView
	 */
	public void setPaymentFinishCloseView(boolean bIsCloseView) {
		Log.w("AndroidTest", "setPaymentFinishCloseView is " + bIsCloseView);
		isCloseView = bIsCloseView;
	}

	/**
	 * get TPayament UI view  is closed after get message by onPaymentFinish
	 * method
	 */
	public boolean isClosePaymentView() {
		Log.w("AndroidTest", "getCloseView is " + isCloseView);
		return isCloseView;
	}

	/**
	 * 申请android os >= 26 权限
	 */
	public void requestSystemAlertPermisssion() {
		LogHelp.i("requestSystemAlertPermisssion");
		// Needs a stored context; without one nothing is shown.
		if(mCtx == null){
			return;
		}

		// Only on API 26 and above, and only while the stored show flag is still true; either
		// button clears that flag, so once answered the dialog is not offered again.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && PreferenceHelper.getAlertPermissionShow(mCtx) == true) {
			LogHelp.i("requestSystemAlertPermisssion in");
			// A later call reuses this dialog and shows it again only if it is not already on
			// screen.
			if (permissionDialog == null) {
				permissionDialog = new AlertDialog.Builder(mCtx)
						.setTitle(strPermisstionTitle)
						.setMessage(strPermisstionAuthrized)
						.setPositiveButton("确定",new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,int which) {
										LogHelp.i("requestSystemAlertPermisssion go to setting");
										// Opens the overlay-permission settings screen for this
										// package; the result returns under
										// Constants.ALERT_PERMISSION_REQUEST to the activity held
										// in mCtx.
										String packageName = mCtx.getPackageName();
										Intent myIntent = new Intent(
												Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
												Uri.parse("package:"	+ packageName));
										((Activity) mCtx).startActivityForResult(myIntent, Constants.ALERT_PERMISSION_REQUEST);
										//设置非第一次申请将不再提示申请权限窗口
										PreferenceHelper.setAlertPermissionShow(mCtx, false);
									}
				}).setNegativeButton("不再提醒",
						new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,int which) {
										// A failure while saving the choice is caught, so the
										// click cannot crash the game.
										try {
											LogHelp.i("requestSystemAlertPermisssion 不再提醒");
											PreferenceHelper.setAlertPermissionShow(mCtx, false);
										} catch (Exception e) {
										}
									}
						}).create();
				permissionDialog.show();

			} else if (!permissionDialog.isShowing()) {
				permissionDialog.show();
			}
		}
	}


	/**
	 * 显示Navigatior Bar, 需要在login成功后调用。
	 * android os >= 26 且没有悬浮窗权限时, 会申请权限。
	 * 
	 * @param ctx
	 */
	public void showNavigationbar(Context ctx) {
		LogHelp.i("showNavigationbar mCtx", mCtx);
		//如果已经设置关闭功能, 调用直接无效
		if (PreferenceHelper.isCloseNavigationBar(ctx) == true) {
			return;
		}

		// Keeps an earlier context if one is set; mCtx is only filled here when no earlier call
		// has set it.
		if (mCtx == null) {
			mCtx = ctx;
		}
		LogHelp.i("showNavigationbar isLogin = " + LoginUtil.getInstance().isLogin());
		// Nothing is shown before login succeeds.
		if (LoginUtil.getInstance().isLogin()) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				LogHelp.i("showNavigationbar os > 26" + Settings.canDrawOverlays(ctx));
				// On API 26 and above the icon appears only with overlay permission; the grant is
				// recorded and the prompt flag cleared, otherwise the permission dialog is
				// requested.
				if (Settings.canDrawOverlays(ctx)) {
					LogHelp.i("showNavigationbar setVisibleTBIcon");
					//设置权限是true 将默认不再弹出权限窗口
					PreferenceHelper.setIsPermissionGranted(ctx, true);
					MyWindowManager.getInstance(ctx).setVisibleTBIcon();
					//设置非第一次申请将不再提示申请权限窗口
					PreferenceHelper.setAlertPermissionShow(ctx, false);
				} else {
					LogHelp.i("showNavigationbar requestSystemAlertPermisssion");
					requestSystemAlertPermisssion();
				}
			} else {
				// Below API 26 there is no runtime overlay check, so the icon is shown directly.
				LogHelp.i("showNavigationbar setVisibleTBIcon");
				//设置权限是true 将默认不再弹出权限窗口
				PreferenceHelper.setIsPermissionGranted(ctx, true);
				MyWindowManager.getInstance(ctx).setVisibleTBIcon();
			}
		}

	}

	/**
	 * 临时不显示Navigatior Bar, 在没有获得悬浮窗权限之前无法控制按钮的隐藏。
	 *
	 */
	public void invisibleNavigationbar(Context ctx) {
		LogHelp.i("invisibleNavigationbar");
		//如果已经设置关闭功能, 调用直接无效
		if (PreferenceHelper.isCloseNavigationBar(ctx) == true) {
			return;
		}

		// On API 26 and above without overlay permission nothing is dismissed, matching
		// showNavigationbar, which adds the icon only after permission.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (Settings.canDrawOverlays(ctx)) {
				MyWindowManager.getInstance(ctx).dismisTbButton();
				MyWindowManager.getInstance(ctx).dismissNavigationBar();
			}
		} else {
			MyWindowManager.getInstance(ctx).dismisTbButton();
			MyWindowManager.getInstance(ctx).dismissNavigationBar();
		}
	}
	
	/**
	 * 不显示Navigatior Bar, 同 invisibleNavigationbar
	 * @param ctx
	 */
	@Deprecated
	public void removeNavigationbar(Context ctx) {
		LogHelp.i("removeNavigationbar");
		invisibleNavigationbar(ctx);
	}

	/**
	 * 当游戏关闭时调用，回收资源, 这里调用会把全局悬浮窗口销毁
	 *
	 */
	public void onDestoryNavigationbar(Context ctx) {
		LogHelp.i("onDestoryNavigationbar");
		//如果已经设置关闭功能, 调用直接无效
		if (PreferenceHelper.isCloseNavigationBar(ctx) == true) {
			return;
		}
		// Destroys both windows rather than dismissing them as invisibleNavigationbar does.
		MyWindowManager.getInstance(ctx).destoryNavigationBar();
		MyWindowManager.getInstance(ctx).destoryTbButton();
	}

	/**
	 * 判断应用是否处于前台 true 表示处于前台，false 表示不处于前台
	 * 
	 * @param ctx
	 * @return
	 */
	public boolean isInMyApp(Context ctx) {
		// Walks the running processes and returns true at the first foreground one whose name
		// equals the package name; a separately named process such as "pkg:remote" does not match
		// "pkg".
		ActivityManager am = (ActivityManager) ctx
				.getSystemService(Context.ACTIVITY_SERVICE);

		String packageName = ctx.getPackageName();
		for (ActivityManager.RunningAppProcessInfo appProcess : am
				.getRunningAppProcesses()) {

			if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
					&& appProcess.processName.equals(packageName)) { // 前台程序
				return true;
			}
			Log.i("AndroidTest", "processName is :" + appProcess.processName);
		}
		return false;
	}

	// ++++++For Debug+++++
	public boolean isEnableDebug() {
		return enableDebug;
	}

	public void setEnableDebug(boolean enableDebug) {
		this.enableDebug = enableDebug;
	}

	public String getDebugHost() {
		return debugHost;
	}
	
	/**
	 * Same value as getDebugHost.
	 */
	public String getHost() {
		return debugHost;
	}

	public void setDebugHost(String debugHost) {
		Log.d("AndroidTest", "debughost is " + debugHost);
		this.debugHost = debugHost;
	}

	// ============Debug==============

	/**
	 * 当游戏结束的时候调用
	 */
	public void onDestory(Context ctx) {
		//回收全局资源释放
		onDestoryNavigationbar(ctx);
		enableDebug = false;

		// The next getInstance creates a new object, so the cached server, role, auth flag and
		// debug host are gone and the getters read from preferences.
		instance = null;
	}

	public String getGameServer(Context ctx) {
		// Memory first, then preferences; for example, after onDestory the new instance has a null
		// gameServer and returns the stored value.
		if (!TextUtils.isEmpty(gameServer)) {
			return gameServer;
		}
		return PreferenceHelper.getGameServer(ctx);
	}

	public String getGameServerId(Context ctx) {
		if (!TextUtils.isEmpty(gameServerId)) {
			return gameServerId;
		}
		return PreferenceHelper.getGameServerId(ctx);
	}

	public String getRoleId(Context ctx) {
		if (!TextUtils.isEmpty(roleId)) {
			return roleId;
		}
		return PreferenceHelper.getRoleId(ctx);
	}

	/**
	 * 充值选择“游戏服”时调用
	 *
	 * @param ctx
	 * @param server
	 */
	public void setGameServer(Context ctx, String server) {

		try {
			// The URL-encoded form is both cached and stored, so getGameServer returns it encoded:
			// "S1 Asia" becomes "S1+Asia".
			gameServer = URLEncoder.encode(server, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		PreferenceHelper.setGameServer(ctx, gameServer);
	}

	/**
	 * 上报playinit 角色初始化状态
	 *
	 * @param ctx
	 * @param severid
	 * @param roleid
	 */
	public void reportGamePlay(Context ctx, String severid, String roleid) {
		// Cached and persisted before the helper call, so getGameServerId and getRoleId return
		// these values after a restart too.
		gameServerId = severid;
		roleId = roleid;
		PreferenceHelper.setGameServerId(ctx, gameServerId);
		PreferenceHelper.setRoleId(ctx, roleId);
		CytalorSDKHelper.playInit(ctx, severid, roleid);
	}

	public void eventUpload(Context ctx, String number, String serverName,
			String playerId, String extend) {
		CytalorSDKHelper.uploadEvent(ctx, number, serverName, playerId, extend);
	}

	/**
	 * Builds "&key=value" pairs in map iteration order with URL-encoded values and a leading "&":
	 * {a: "x y"} gives "&a=x+y".
	 */
	private String appendParam(HashMap<String, String> params) {
		Iterator<String> it = params.keySet().iterator();
		StringBuilder list = new StringBuilder();
		while (it.hasNext()) {
			String key = it.next();
			list.append("&");
			list.append(key);
			list.append("=");
			list.append(URLEncoder.encode(params.get(key)));
		}
		return list.toString();
	}

	public void reportEvent(AppflyerEvent appflyerEvent,Map<String, Object> map) {
		Log.d("AndroidTest", "reportEvent ---- event is :" + appflyerEvent.getEventString());
		// Without a tracker instance the event is dropped.
		if (AppsFlyerLib.getInstance() == null) {
			return;
		}

		// Consume events also go through the SDK helper; each map value is cast to String, so this
		// event's map must hold only String values.
		if (appflyerEvent.equals(AppflyerEvent.CONSUME_EVENT)) {
			HashMap<String, String> extendMap = new HashMap<String, String>();
			for (Map.Entry<String, Object> entry : map.entrySet()) {
				extendMap.put(entry.getKey(), (String)entry.getValue());
			}
			CytalorSDKHelper.uploadConsumeEvent(mCtx, extendMap);

			// The original map is sent to AppsFlyer as well as to the Cytalor upload.
			AppsFlyerLib.getInstance().trackEvent(mCtx, appflyerEvent.getEventString(), map);

		} else {
			AppsFlyerLib.getInstance().trackEvent(mCtx, appflyerEvent.getEventString(), map);
		}
	}

	public void setPaymengTest(boolean bIsPayTest){
    	// Writes a static field in Constants, so the setting is shared by every reader of that
    	// field.
    	Constants.bIsPayTest = bIsPayTest;
	}

	public void authentication(){
		// Uses mCtx, so initialize or login must already have supplied a context.
		Tools.authentication(mCtx);
	}

	public boolean isAuth() {
		return isAuth;
	}

	public void setAuth(boolean isAuth) {
		this.isAuth = isAuth;
	}
}
