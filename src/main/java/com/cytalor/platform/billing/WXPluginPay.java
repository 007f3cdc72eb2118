/*
 * Routes a payment through a separate WeChat pay plugin app. If the package in strPluginName is
 * installed, the constructor fetches an order id through Tools.getWXPluginPayOrderId while a
 * progress dialog shows, then launches the plugin's MainActivity with it. If not, it clears the
 * billing flags and offers to install the plugin. Installing copies the bundled asset plugin.bin
 * to pay.apk in the app's external "apk" files folder and opens the system package installer on
 * it. A failed order-id fetch shows a dialog whose retry runs the fetch again. Every path that
 * stops before the plugin launches leaves gbIsBilling false.
 */
package com.cytalor.platform.billing;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.Toast;

import com.cytalor.platform.CytalorGameSDK;
import com.cytalor.platform.comm.Constants;
import com.cytalor.platform.comm.LanguageUtil;
import com.cytalor.platform.comm.Tools;
import com.cytalor.platform.http.GetWXPluginPayOrderIdTask;
import com.tencent.mm.opensdk.modelpay.PayReq;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class WXPluginPay{

	private Activity mActivity;
    private String strPluginName = "teebikcn.we.pay";
	/**
	 * Static, so each new WXPluginPay overwrites it. The constructor passes this value on as the
	 * product id for the order-id request.
	 */
	public static String strOrderId = null;
	private PayReq wxReq;
	private String strApkPath;
    /**
     * Used when asking for storage permission. getFileFromAsset returns without copying when it
     * has to ask, and nothing here resumes the copy once the user grants it.
     */
    private final int REQUEST_CODE_ASK_PERMISSIONS = 10001;


	public WXPluginPay(Activity activity, String orderId){
		strOrderId = orderId;
		mActivity = activity;
		if(isAppInstalled(mActivity, strPluginName)) { //插件安装, 直接支付
            Log.d("AndroidTest", "now we can pay directly");
            startWXPluginPay(strOrderId);
        }else{
            // Both flags are cleared before the dialog appears, so neither button needs to reset
            // them.
            Constants.gbIsBilling = false;
            Constants.bIsNeedCheckCloseView = false;
            new AlertDialog.Builder(mActivity).setTitle("支付")
                    .setMessage("没有安装插件,请安装完毕后重试")
                    .setPositiveButton("安装",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Only copies and opens the installer; the payment is not
                                    // restarted after installation.
                                    getFileFromAsset("plugin.bin");
                                }
                            }).setNegativeButton("取消",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            Log.d("AndroidTest", "click cancel ");
                            Toast.makeText(mActivity, "支付失败", Toast.LENGTH_SHORT).show();
                        }
                    }).create().show();
        }

	}

    /**
     * Returns true below API 23, where the permission is granted at install time. On API 23 and up
     * it returns true only if WRITE_EXTERNAL_STORAGE is already granted; otherwise it starts the
     * runtime request and returns false at once, without waiting for the answer.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean checkWritePermission(){
        // Marshmallow＋访问外置sd卡权限
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            Log.d("AndroidTest","------os version 6.0+");
            if(mActivity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED){
                final String[] PERMISSIONS_STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                mActivity.requestPermissions(PERMISSIONS_STORAGE, REQUEST_CODE_ASK_PERMISSIONS);
                return false;
            }
            else
                return true;
        }
        return true;
    }

    private void getFileFromAsset(String strFileName){
        InputStream is = null;
        FileOutputStream fos = null;

        if(!checkWritePermission()){
            Log.d("AndroidTest", "false ---");
            return;
        }

        try {
            is = mActivity.getResources().getAssets().open(strFileName);
            strApkPath = mActivity.getExternalFilesDir("apk").getPath();
            Log.d("AndroidTest","strApkPath is "+strApkPath);
            File path = new File(strApkPath);
            if (!path.exists()) {
                path.mkdirs();
            }
            File apkFile = new File(path, "pay.apk");
            // createNewFile leaves any existing pay.apk in place, but opening the FileOutputStream
            // truncates it, so a previous copy is always overwritten.
            apkFile.createNewFile();
            fos = new FileOutputStream(apkFile);
            byte[] buffer = new byte[1024];
            int j = 0;
            // Copies in 1024-byte chunks until read returns -1 at end of stream.
            while ((j = is.read(buffer))>0) {
                fos.write(buffer, 0, j);
            }
            Intent i = new Intent();
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.setAction(Intent.ACTION_VIEW);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // setFlags replaces every flag, so the NEW_TASK flag added above is dropped on
                // this branch and only the read grant remains. The else branch likewise resets the
                // flags to NEW_TASK alone.
                i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The authority must match a FileProvider declared in the app's manifest that
                // covers this folder; otherwise getUriForFile throws IllegalArgumentException,
                // which is not caught here.
                Uri apkUri = FileProvider.getUriForFile(mActivity, mActivity.getPackageName() + ".fileProvider", apkFile);
                i.setDataAndType(apkUri, "application/vnd.android.package-archive");
            } else {
                i.setDataAndType(Uri.fromFile(apkFile),
                        "application/vnd.android.package-archive");
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            mActivity.startActivity(i);
        } catch (IOException e){
            e.printStackTrace();
        }finally{
            try{
                if (fos != null){
                    fos.close();
                }
                if (is != null){
                    is.close();
                }

            }catch (Exception e){

            }
        }
    }

    /**
     * Shows a non-dismissable progress dialog and requests an order id for productId against the
     * current game server. The callback dismisses the dialog and then either launches the plugin
     * or shows the retry dialog. vProductId keeps the requested id for a retry, while success uses
     * the product id returned by the callback.
     */
    private void startWXPluginPay(String productId){
        final ProgressDialog dialog = ProgressDialog.show(mActivity, "", LanguageUtil.getString(mActivity, LanguageUtil.STRING_ID.tb_dialog_message), true);
        dialog.setCanceledOnTouchOutside(false);
        final String vProductId = productId;
        GetWXPluginPayOrderIdTask.OnWXPluginPayOrderIdGet getListener = new GetWXPluginPayOrderIdTask.OnWXPluginPayOrderIdGet() {
            @Override
            public void onGetOrderId(boolean result, String productId, String orderId) {
                dialog.dismiss();
                if (result) {// order id 创建成功.
                    startPayCore(orderId, productId);
                } else {
                    showGetOrderIdFailure(vProductId);
                }
            }
        };
        Tools.getWXPluginPayOrderId(productId, CytalorGameSDK.getInstance().getGameServer(mActivity), mActivity, getListener);
    }

    private void showGetOrderIdFailure(final String productId) {
        // Cannot be closed with Back. Try Again restarts the whole fetch with the same product id,
        // and Cancel clears gbIsBilling.
        AlertDialog dialog = new AlertDialog.Builder(mActivity)
                .setTitle("Alert")
                .setCancelable(false)
                .setMessage(LanguageUtil.getString(mActivity, LanguageUtil.STRING_ID.tb_failed_to_init_order))
                .setPositiveButton(LanguageUtil.getString(mActivity, LanguageUtil.STRING_ID.tb_try_again), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        startWXPluginPay(productId);
                    }
                }).setNegativeButton(LanguageUtil.getString(mActivity, LanguageUtil.STRING_ID.tb_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Constants.gbIsBilling = false;
                    }
                }).create();
        dialog.setCanceledOnTouchOutside(false);
        // Clears the flag too if the dialog is cancelled in code rather than by a button.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Constants.gbIsBilling = false;
            }
        });
        dialog.show();
    }

    /**
     * Targets the plugin's activity by explicit package and class name. The order id goes in the
     * "content" extra and the product id in "product_id". startActivity throws
     * ActivityNotFoundException if the plugin is no longer installed.
     */
    private void startPayCore(String content, String productId){//启动微信插件支付
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(strPluginName, "teebikcn.we.pay.MainActivity"));
        intent.setAction(Intent.ACTION_MAIN);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("content", content);
        intent.putExtra("product_id", productId);
        mActivity.startActivity(intent);
    }

    /**
     * Collects the names of all installed packages and checks for an exact match, returning false
     * if the list is null. On newer Android versions, the list only includes packages that this
     * app is allowed to see.
     */
    public boolean isAppInstalled(Context context, String packageName) {
        final PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> packages = packageManager.getInstalledPackages(0);
        List<String> packageNames = new ArrayList<String>();
        if (packages != null) {
            for (int i = 0; i < packages.size(); i++) {
                packageNames.add(packages.get(i).packageName);
            }
        }
        return packageNames.contains(packageName);
    }
}
