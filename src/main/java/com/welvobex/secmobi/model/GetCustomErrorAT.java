/*
 * Fetches server-defined error messages over https and stores them in the application's
 * errorCustom map, keyed by message id. The caller's callback fires in onPreExecute, before the
 * request. The map is cleared in the background before the download, and onPostExecute fills it
 * from the JSON in the app's current language. execute expects the server address first and the
 * port second.
 */
package com.welvobex.secmobi.model;

import android.content.Context;
import android.os.AsyncTask;
import android.util.SparseArray;

import com.pribevel.common.base.log;
import com.pribevel.common.utils.NetUtil;
import com.welvobex.secmobi.service.VpnTools;
import com.welvobex.secmobi.utils.Language;
import com.garvira.comm.net.SPHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetCustomErrorAT extends AsyncTask<String, String, String> {
    private static final String CUSTOM_ERROR_PATH = "/client/custom_lang.json";
    private String full_path = "";
    private Context mContext = null;

    IGetCustomErrorAT iGetCustomErrorAT = null;
    public GetCustomErrorAT(IGetCustomErrorAT iGetCustomErrorAT, Context context) {
        this.iGetCustomErrorAT = iGetCustomErrorAT;
        this.mContext = context;
    }

    @Override
    protected void onPreExecute() {
        if (iGetCustomErrorAT != null) {
            iGetCustomErrorAT.callback();
        }
    }

    @Override
    protected String doInBackground(String... params) {
        // params must hold at least two entries: address, then port.
        String svr_ip = params[0];
        String port = params[1];

        // IPv6 addresses need formatting before being put in the url
        if (NetUtil.isValidIPv6(svr_ip)) {
            svr_ip = NetUtil.toIPv6format(svr_ip);
        }

        String result = null;
        // Cleared before the download, so entries from an earlier fetch do not survive it.
        VpnTools.getApplication(mContext).errorCustom.clear();
        full_path = "https://" + svr_ip + ":" + port + CUSTOM_ERROR_PATH;
        log.d("get custom error code => "+full_path);
        result = SPHttpClient.getPage(full_path);
        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        SparseArray<String> map = VpnTools.getApplication(mContext).errorCustom;
        JSONObject lang_i;
        try {
            // Expects an object with a "msgs" array, where each element gives a msgid and a text
            // under "zh_cn" or "en". Missing fields fall back to the defaults of optInt and
            // optString.
            JSONArray error_custom = new JSONObject(result).getJSONArray("msgs");
            for (int i = 0; i < error_custom.length(); i++) {
                lang_i = error_custom.getJSONObject(i);
                // Any language other than English takes the zh_cn text.
                if (!Language.isEnglish())
                    map.put(lang_i.optInt("msgid"), lang_i.optString("zh_cn"));
                else
                    map.put(lang_i.optInt("msgid"), lang_i.optString("en"));
            }
        } catch (JSONException e) {
            log.i("get custom error code failed, parse json error "+result);
        }
    }

    public interface IGetCustomErrorAT {
        void callback();
    }
}
