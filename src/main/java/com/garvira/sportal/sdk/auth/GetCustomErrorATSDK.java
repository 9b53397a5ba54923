/*
 * Downloads the custom error text file from the host and port given as execute arguments, parses
 * it with SPErrorUtil and merges the entries into the static errorBox.
 * SPAuthSDKTask.fireLoginMessage reads errorBox to replace message text. doInBackground clears the
 * map before fetching, so an empty download leaves it empty. onPostExecute then notifies the
 * optional SPMessageCallback with 0 for content or -1 for empty content, and after that the
 * optional IGetCustomErrorAT.
 */
package com.garvira.sportal.sdk.auth;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.garvira.PLog;
import com.garvira.comm.entry.SPMessageCallback;
import com.garvira.comm.net.SPHttpClient;
import com.garvira.comm.utils.SPErrorUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 获取/client/custom_lang.json文件，保存自定义文本映射到map
 */

public class GetCustomErrorATSDK extends AsyncTask<String, String, String> {
	private static final String CUSTOM_ERROR_PATH = "/client/custom_lang.json";
	SPMessageCallback mResultCallback;
	/**
	 * The map is static, so every instance and SPAuthSDKTask share one map. It is cleared on the
	 * background thread and filled in onPostExecute, and its keys are matched as substrings of
	 * login message text.
	 */
	public static Map<String,String> errorBox = new HashMap<String,String>();
	private String full_path = "";
	private Context mContext = null;
	IGetCustomErrorAT iGetCustomErrorAT = null;
	
	public interface IGetCustomErrorAT{
		void callback();
	}
	
	public GetCustomErrorATSDK(Context context, SPMessageCallback messageCallback) {
		mContext = context;
		mResultCallback = messageCallback;
	}
	
	public GetCustomErrorATSDK(IGetCustomErrorAT cat, Context context){
		iGetCustomErrorAT = cat;
		mContext = context;
	}
	
	public void setResultCallback(SPMessageCallback messageCallback) {
		mResultCallback = messageCallback;
	}
	
	public void setGetCustomErrorAT(IGetCustomErrorAT cat){
		iGetCustomErrorAT = cat;
	}
	
	@Override protected String doInBackground(String... strings) {
		// execute needs at least two arguments, host first and then port. With fewer, this
		// indexing throws ArrayIndexOutOfBoundsException.
		String host = strings[0];
		String port = strings[1];

		errorBox.clear();

		full_path = "https://" + host + ":" + port + CUSTOM_ERROR_PATH;

		PLog.d("doInBackground: get from url=" + full_path);
		return SPHttpClient.getPage(full_path);
	}

	@Override protected void onPostExecute(String result) {
		PLog.i("onPostExecute load content \n" + result);

		if(TextUtils.isEmpty(result)) {
			PLog.i("onPostExecute: result is empty from url=%s", full_path);

			doMessageCallback(-1, result);
			return;
		}

		Map<String, String> errorMap = SPErrorUtil.parseCustomError(result);
		if(errorMap != null) {
			PLog.d("onPostExecute: Parsed errorMap=%s", errorMap);
			errorBox.putAll(errorMap);
		}
		
		doMessageCallback(0, result);
	}
	
	
	/**
	 * The callback is optional. The IGetCustomErrorAT constructor leaves it null until
	 * setResultCallback is called. The IGetCustomErrorAT callback follows, once the download ended.
	 */
	private void doMessageCallback(int ret, String s) {
		if (mResultCallback != null) {
			mResultCallback.onMessageCallback(ret, s);
		}
		if(iGetCustomErrorAT!=null){
			iGetCustomErrorAT.callback();
		}
	}
}
