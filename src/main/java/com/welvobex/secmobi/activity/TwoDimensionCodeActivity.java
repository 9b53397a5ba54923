package com.welvobex.secmobi.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.pribevel.common.base.log;
import com.pribevel.common.utils.NetUtil;
import com.welvobex.secmobi.utils.Language;
import com.welvobex.sslvpn.R;
import com.welvobex.sslvpn.development.tool.PublicData;

/**
 * Shows the gateway's QR code of the client (/download/mobile/resource/android/pic/qrcode.png),
 * fetched once per session and kept in TwoDimensionCodeBtimap until logout.
 */
public class TwoDimensionCodeActivity extends FragmentActivity {
    public static Bitmap TwoDimensionCodeBtimap = null;

    private ImageView codeImage;
    private TextView emptyText;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(Language.setLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_two_dimension_code);
        codeImage = (ImageView) findViewById(R.id.two_dimension_code_image);
        emptyText = (TextView) findViewById(R.id.two_dimension_code_empty);
        findViewById(R.id.two_dimension_code_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        if (TwoDimensionCodeBtimap != null) {
            show(TwoDimensionCodeBtimap);
        } else if (PublicData.userData != null) {
            load();
        } else {
            show(null);
        }
    }

    private void load() {
        String ip = PublicData.userData.getIp();
        if (NetUtil.isValidIPv6(ip)) {
            ip = NetUtil.toIPv6format(ip);
        }
        String url = "https://" + ip + ":" + PublicData.userData.getPort() + "/download/mobile/resource/android/pic/qrcode.png";
        log.i("TwoDimensionCodeActivity: load " + url);
        ImageRequest request = new ImageRequest(url, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                TwoDimensionCodeBtimap = response;
                show(response);
            }
        }, 0, 0, Bitmap.Config.ARGB_8888, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                log.w("TwoDimensionCodeActivity: load failed " + error);
                show(null);
            }
        });
        Volley.newRequestQueue(getApplicationContext()).add(request);
    }

    private void show(Bitmap bitmap) {
        if (isFinishing()) {
            return;
        }
        codeImage.setImageBitmap(bitmap);
        codeImage.setVisibility(bitmap == null ? View.GONE : View.VISIBLE);
        emptyText.setVisibility(bitmap == null ? View.VISIBLE : View.GONE);
    }
}
