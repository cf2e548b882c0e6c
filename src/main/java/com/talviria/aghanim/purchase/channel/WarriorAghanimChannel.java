/*
 * Fetches a dynamic pay config and creates payment orders against a pay gateway. Each request is
 * queued as a Handler on HttpThread, and its action() does the HTTP work. The public methods store
 * the caller's callback in a field, build the URL and body, and queue the request. httpGET or
 * httpPOST then collects the body and a success flag and hands both to requestCallback, which
 * switches on RequestType to pick the stored callback and the arguments. The two callback fields
 * are the only state a request shares with its reply.
 */
package com.talviria.aghanim.purchase.channel;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.talviria.adjust.WarriorAdjust;
import com.talviria.aghanim.purchase.bridge.AghanimDynamicParamCallback;
import com.talviria.core.WarriorGame;
import com.talviria.thread.Handler;
import com.talviria.thread.HttpThread;
import com.talviria.warriorAnalytics.WarriorThinkingAnalytics;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class WarriorAghanimChannel {
    private static WarriorAghanimChannel m_Inst;
    private static final String TAG = "WarriorAghanimChannel";

    /**
     * Set by createOrder and read in requestCallback. Each call replaces it, so a reply goes to
     * whichever callback was stored most recently when that reply is handled.
     */
    private CreateOrderCallback m_createOrderCallback;
    /**
     * Set by getDynamicParameter and read in requestCallback, with the same replace-on-each-call
     * rule as m_createOrderCallback.
     */
    private AghanimDynamicParamCallback m_dynamicParameterCallback;

    /**
     * Tags each queued request so requestCallback knows which stored callback and which response
     * format apply.
     */
    private enum RequestType {
        DynamicParameter,
        CreateOrder
    }

    public static WarriorAghanimChannel getInstance() {
        if (m_Inst == null)
            m_Inst = new WarriorAghanimChannel();
        return m_Inst;
    }

    /**
     * 获取动态商品配置
     */
    public void getDynamicParameter(AghanimDynamicParamCallback callback) {
        this.m_dynamicParameterCallback = callback;
        // The app id is read from game config when the request is queued, not when it is sent.
        final String _url = String.format("https://gw.pay-gateway.example/client-api/rfm/web/pay/config?appId=%s",
                WarriorGame.getInstance().getGameConfig("warrior_server_app_id"));

        HttpThread.getInstance().addHandler(new Handler() {
            @Override
            public void action() {
                // The empty second argument is not used by httpGET, which sends no body.
                httpGET(_url, "",RequestType.DynamicParameter);
            }
        });
    }

    public void createOrder(String userId, String sku, String extra , CreateOrderCallback callback) {
        this.m_createOrderCallback = callback;
        String url  =   String.format("%s%s", "https://gw.pay-gateway.example/", "aghanim/pay/order");
        // Debug mode switches the target to the sandbox order path; otherwise the production order
        // path is used.
        if(WarriorGame.getInstance().getDebugMode())
            url =   String.format("%s%s", "https://gw.pay-gateway.example/", "aghanim/pay/order/sandbox");
        final String final_url_str  = url;

        // Every value, including the Adjust id and the discount id, is read now on the calling
        // thread. Later changes to them do not affect this order.
        final Map<String, Object> _sendParam = new HashMap<String, Object>();
        _sendParam.put("userId", userId);
        _sendParam.put("sku", sku);
        _sendParam.put("extra", extra);
        _sendParam.put("adjustId", WarriorAdjust.getInstance().getAdid());
        _sendParam.put("discountId", WarriorThinkingAnalytics.getInstance().getDiscountId());

        HttpThread.getInstance().addHandler(new Handler() {
            @Override
            public void action() {
                // The map is serialized to JSON inside the handler, at send time.
                httpPOST(final_url_str, JSON.toJSONString(_sendParam), RequestType.CreateOrder);
            }
        });
    }

    /*------------------------------------------------------- HTTP -------------------------------------------------------*/
    private void httpPOST(String url, String sendMsg, RequestType type) {
        // In debug mode the full URL and body are logged at error level before sending.
        if(WarriorGame.getInstance().getDebugMode()) {
            Log.e(TAG, "httpPOST url:" + url);
            Log.e(TAG, "httpPOST sendMsg:" + sendMsg);
        }
        boolean isSuccess = false;
        String result = "";
        try {
            HttpsURLConnection conn = (HttpsURLConnection) new URL(url)
                    .openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);

             conn.setRequestProperty("Content-Type", "application/json");
             conn.setRequestProperty("X-APP-ID", WarriorGame.getInstance().getGameConfig("warrior_server_app_id"));
            conn.setDoOutput(true);

            // Writing the body and then calling getResponseCode sends the request.
            OutputStream os = conn.getOutputStream();
            os.write(sendMsg.getBytes());

            // Only status 200 counts as success. On any other status the error-stream body is kept
            // in result for logging, but requestCallback only sees isSuccess false.
            if (conn.getResponseCode() == 200) {
                InputStream is = conn.getInputStream();
                BufferedReader in = new BufferedReader(new InputStreamReader(is,
                        "UTF-8"));
                StringBuffer sb = new StringBuffer();
                String line = "";
                // Lines are joined without separators, so line breaks in the response are dropped;
                // JSON parsing is unaffected.
                while ((line = in.readLine()) != null) {
                    sb.append(line);
                }
                result = sb.toString();
                isSuccess = true;
            } else {
                InputStream is = conn.getErrorStream();
                BufferedReader in = new BufferedReader(new InputStreamReader(is,
                        "UTF-8"));
                StringBuffer sb = new StringBuffer();
                String line = "";
                while ((line = in.readLine()) != null) {
                    sb.append(line);
                }
                result = sb.toString();
                Log.d(TAG, "httpPOST 2 访问URL失败："+result);
            }
        } catch (Exception e) {
            // On an exception, result holds its message and requestCallback is still called below,
            // so the order caller gets onFailed rather than no reply.
            result = e.getMessage();
            Log.d(TAG, "httpPOST 访问URL失败："+result);
        }
        requestCallback(isSuccess, result, type);
    }

    /**
     * Unlike httpPOST, a non-200 status or an exception leaves result empty; only isSuccess false
     * reaches requestCallback.
     */
    private void httpGET(String url, String sendMsg, RequestType type) {
        boolean isSuccess = false;
        String result = "";
        try {
            HttpsURLConnection conn = (HttpsURLConnection) new URL(url)
                    .openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("accept", "*/*");
            conn.setRequestProperty("connection", "Keep-Alive");// 维持长连接
            conn.setRequestProperty("user-agent",
                    "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.connect();


            if (conn.getResponseCode() == 200) {
                InputStream is = conn.getInputStream();
                BufferedReader in = new BufferedReader(new InputStreamReader(is,
                        "UTF-8"));
                StringBuffer sb = new StringBuffer();
                String line = "";
                while ((line = in.readLine()) != null) {
                    sb.append(line);
                }
                result = sb.toString();

                if(WarriorGame.getInstance().getDebugMode())
                    Log.d(TAG, "httpGET result : " + result);
                isSuccess = true;
            }
        } catch (Exception e) {
            Log.d(TAG, "httpGET 访问URL失败："+e);

        }
        requestCallback(isSuccess, result, type);
    }

    private void requestCallback(boolean isSuccess, String result, RequestType type) {
        switch (type) {
            // Order replies: a 200 response is parsed and its checkoutUrl passed on. Any transport
            // or status failure reports code 1001.
            case CreateOrder:{
                if(isSuccess) {
                    JSONObject object = JSONObject.parseObject(result);
                    m_createOrderCallback.onSuccess(object.getString("checkoutUrl"));
                }else{
                    m_createOrderCallback.onFailed("1001");
                }
            }
            break;
            // Config replies use two codes: 1002 when the HTTP request itself failed, and 1001
            // when it returned 200 but the body's code field is not 200. Example: body
            // {"code":500} gives onFailed("1001").
            case DynamicParameter:{
                String code = "1001";
                if(isSuccess) {
                    final JSONObject object = JSONObject.parseObject(result);
                    isSuccess = object.getIntValue("code")==200;
                    if(isSuccess) {
                        m_dynamicParameterCallback.onSuccess(object.getJSONObject("data"));
                        // This break leaves the switch and skips the failure check below, so
                        // onSuccess and onFailed are not both called for one reply.
                        break;
                    } else
                        code = "1001";
                }else
                    code = "1002";

                if(isSuccess==false)
                    m_dynamicParameterCallback.onFailed(code);
            }
            break;
            // Both RequestType values are handled above, so this branch only logs.
            default: {
                if(WarriorGame.getInstance().getDebugMode())
                    Log.d(TAG, "模块未知回调类型! isSuccess： " + isSuccess + "  result:" + result);
            }
        }
    }
}
