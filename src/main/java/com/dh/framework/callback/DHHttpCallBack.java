/*
 * Base for HTTP result handlers that can show a loading dialog while a request runs. onStart shows
 * the dialog, and onSuccess or onFailure dismiss it and drop the reference, so a later onStart
 * shows nothing.
 */
package com.dh.framework.callback;

import android.content.Context;

import com.dh.framework.widget.DHLoadingDialog;
import com.dh.logsdk.log.Log;

/**
 * 
 * 网络请求回调。
 * 
 */
public abstract class DHHttpCallBack<T> {

	private DHLoadingDialog loadingDialog;

	/**
	 * Controls only the success log; failures are always logged.
	 */
	private boolean printLog = true ;

	public DHHttpCallBack(){
	}


	public DHHttpCallBack(Context context, boolean isShowDialog) {
		if (isShowDialog) {
			loadingDialog = new DHLoadingDialog(context);
		}
	}

	public DHHttpCallBack(Context context,boolean isShowDialog ,boolean printLog){
		if (isShowDialog) {
			loadingDialog = new DHLoadingDialog(context);
		}
		this.printLog = printLog ;
	}

	/**
	 * The context-only form shows the dialog; the no-argument form never creates one.
	 */
	public DHHttpCallBack(Context context) {
		this(context, true);
	}

	public void onStart() {
		if (loadingDialog != null && !loadingDialog.isShowing()) {
			loadingDialog.showDialog();
		}
	}

	public void onSuccess(T t) {
		if(printLog) {
			Log.d(t != null ? t.toString() : "no http result");
		}
		if (loadingDialog != null) {
			loadingDialog.dismissDialog();
			loadingDialog = null;
		}
	}

	public void onFailure(Throwable t, int errorNo, String strMsg) {
		Log.e(" Throwable-->>"+ (t==null?"":t.getMessage()) +", strMsg -->>" + strMsg +",  errorno -->>" + errorNo);

		if (loadingDialog != null) {
			loadingDialog.dismissDialog();
			loadingDialog = null;
		}
	}
}
