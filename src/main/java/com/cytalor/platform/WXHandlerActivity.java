/*
 * Receives WeChat SDK result intents and routes them to onResp. A successful login response stores
 * its code in Constants and sets bIsNeedSendCode for other code to pick up, while a failed one
 * only logs. A share response shows the share-success toast. Both login and share responses finish
 * the activity; requests and other response types leave it open.
 */
package com.cytalor.platform;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.cytalor.platform.comm.Constants;
import com.cytalor.platform.comm.LanguageUtil;
import com.cytalor.platform.comm.WXUtil;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public class WXHandlerActivity extends Activity implements IWXAPIEventHandler{
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    WXUtil.getInstance();
	    WXUtil.g_wxapi.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		WXUtil.getInstance();
	    // Hands the new intent to the SDK so repeat callbacks still reach onResp.
	    WXUtil.g_wxapi.handleIntent(intent, this);
	}
	
	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
	    Log.d("AndroidTest", "return code is " + resp.errCode);
	    if (resp instanceof SendAuth.Resp) {
	        if(resp.errCode == BaseResp.ErrCode.ERR_OK){
		        Constants.WX_Code = ((SendAuth.Resp)resp).code;
				Constants.bIsNeedSendCode = true;
				finish();
	        }
	        else{
	        	Log.d("AndroidTest", "return code is " + resp.errCode);
	        	finish();
	        }
	    } else if (resp instanceof SendMessageToWX.Resp) {
	    	Toast.makeText(this, LanguageUtil.getString(this, LanguageUtil.STRING_ID.tb_share_success), Toast.LENGTH_SHORT).show();
	    	finish();
	    }
	}
}
