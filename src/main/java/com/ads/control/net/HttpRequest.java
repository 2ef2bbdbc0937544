/*
 * Sends one blocking form POST of the Param fields to the address in the ad_control_url string
 * resource. On HTTP 200 it stores the whole response text through SharedPreferencesUtil.putCfg.
 * Every failure, whether a non-200 status, a timeout or any exception, becomes UPDATEFAILED, and
 * the connection is disconnected on every path.
 */
package com.ads.control.net;

import android.content.Context;

import com.ads.control.adController.ControllerCodes;
import com.ads.control.utils.LogUtil;
import com.ads.control.utils.SharedPreferencesUtil;
import com.dratara.weather.timestamp.camera.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class HttpRequest {

    /**
     * Posts the parameters to the ad-control address and stores the answer, the encrypted config,
     * as it came. Blocks; never returns null.
     */
    public static ControllerCodes requestUpdate(Context context, Param param) {
        HttpURLConnection connection = null;
        try {
            StringBuilder body = new StringBuilder();
            // Keys go in as they are and only values are URL-encoded, joined with "&"; a value "a
            // b" becomes "a+b".
            for (Map.Entry<String, String> field : param.fields.entrySet()) {
                body.append(body.length() == 0 ? "" : "&").append(field.getKey()).append('=')
                        .append(URLEncoder.encode(field.getValue(), "UTF-8"));
            }
            connection = (HttpURLConnection) new URL(context.getString(R.string.ad_control_url)).openConnection();
            // Connecting and reading each give up after ten seconds, which lands in the catch as
            // UPDATEFAILED.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            // Any status other than 200 fails before the body is read, so the stored config is
            // kept.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return ControllerCodes.UPDATEFAILED;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // The bytes are gathered whole and decoded once at the end, so a UTF-8 character split
            // across two 4096-byte reads stays intact.
            for (int n; (n = in.read(buffer)) != -1; ) {
                answer.write(buffer, 0, n);
            }
            in.close();
            SharedPreferencesUtil.putCfg(context, answer.toString("UTF-8"));
            return ControllerCodes.UPDATESUCCESS;
        } catch (Exception e) {
            // Logged only when LogUtil.DEBUG is set.
            LogUtil.w("HttpRequest", "requestUpdate failed : " + e);
            return ControllerCodes.UPDATEFAILED;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
