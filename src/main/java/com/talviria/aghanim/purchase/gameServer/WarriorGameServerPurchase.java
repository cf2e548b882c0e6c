/*
 * Sends the game server's purchase requests: fetching the item list, spending an item code, and
 * spending points. A request goes out only once the game-server login reports logged in; otherwise
 * the caller's onFailed is called at once with code 1000. Each accepted call stores its callback
 * in a field, then queues httpGET or httpPOST on HttpThread through startUpThreadGET or
 * startUpThreadPOST. Both HTTP methods send the app id, name, version, channel and login token as
 * X-WRE headers, then disconnect. They pass a success flag and body to requestCallback, which
 * parses the JSON and calls the stored callback, reporting 1003 on failure.
 */
package com.talviria.aghanim.purchase.gameServer;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.talviria.aghanim.purchase.bridge.AghanimCostItemCallback;
import com.talviria.aghanim.purchase.bridge.AghanimItemData;
import com.talviria.aghanim.purchase.bridge.AghanimItemListCallback;
import com.talviria.aghanim.purchase.bridge.WarriorAghanimPayBridge;
import com.talviria.core.WarriorGame;
import com.talviria.gameServer.core.WarriorGameServer;
import com.talviria.gameServer.login.WarriorGameServerLogin;
import com.talviria.thread.Handler;
import com.talviria.thread.HttpThread;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class WarriorGameServerPurchase {
    private static WarriorGameServerPurchase m_Inst;
    private static final String TAG = "WarriorAghanimPurchase";

    /**
     * Each field holds the callback of the most recent accepted call of its kind and is read when
     * that kind's reply is handled. A newer call replaces it even if an older reply is still
     * pending.
     */
    private AghanimItemListCallback m_ItemListCallback;
    private AghanimCostItemCallback m_CostItemCallback;
    private WarriorGameServerConsumePointsCallback m_ConsumePointsCallback;

    /**
     * Selects the requestCallback branch, and with it the callback field and the response fields
     * read.
     */
    private enum RequestType {
        ItemList,
        ConsumeItem,
        ConsumePoints
    }

    public static WarriorGameServerPurchase getInstance() {
        if (m_Inst == null)
            m_Inst = new WarriorGameServerPurchase();
        return m_Inst;
    }

    //获取商品列表
    public void getItemList(AghanimItemListCallback callback) {
        // The login check runs on the caller's thread. On failure the callback is called
        // synchronously and no field is changed.
        if(isCanRequest() == false) {
            callback.onFailed(1000,"WarriorGameServer not login in");
            return;
        }

        this.m_ItemListCallback = callback;
        // The URL comes from WarriorGameServer at call time; the empty param is ignored by
        // httpGET.
        startUpThreadGET(WarriorGameServer.getInstance().getAghanimItemUrl(), "", RequestType.ItemList);
    }

    //消耗积分道具
    public void costItem(String code, AghanimCostItemCallback callback) {
        if(isCanRequest() == false) {
            callback.onFailed(1000,"WarriorGameServer not login in");
            return;
        }

        this.m_CostItemCallback = callback;
        // The body is a one-key JSON object, for example {"code":"abc"} for code "abc".
        final Map<String, String> _sendParam = new HashMap<String, String>();
        _sendParam.put("code", code);
        startUpThreadPOST(WarriorGameServer.getInstance().getAghanimCostUrl(), JSON.toJSONString(_sendParam), RequestType.ConsumeItem);
    }

    //消耗积分
    public void consumePoints(String productId, WarriorGameServerConsumePointsCallback callback) {
        if(isCanRequest() == false) {
            // This callback takes only a string code, so the login failure is reported as "1000"
            // with no message.
            callback.onFailed("1000");
            return;
        }

        this.m_ConsumePointsCallback = callback;
        final Map<String, String> _sendParam = new HashMap<String, String>();
        // The body is a one-key JSON object holding the product id under "productId".
        _sendParam.put("productId", productId);
        startUpThreadPOST(WarriorGameServer.getInstance().getAghanimCostPointsUrl(), JSONObject.toJSONString(_sendParam), RequestType.ConsumePoints);
    }

    /**
     * Returns true only when the game-server login reports logged in; otherwise it logs in debug
     * mode and returns false.
     */
    private boolean isCanRequest() {
        if(WarriorGameServerLogin.getInstance().isLoginIn() == false) {
            if(WarriorGame.getInstance().getDebugMode())
                Log.e(TAG, "WarriorGameServer not login in");
            return false;
        }
        return true;
    }

    //开启异步线程处理方法
    private void startUpThreadPOST(final String url, final String param,final RequestType requestType){
        // The parameters are final so the anonymous Handler can capture them; the request runs
        // when HttpThread calls action().
        HttpThread.getInstance().addHandler(new Handler() {
            @Override
            public void action() {
                httpPOST(url, param, requestType);
            }
        });
    }

    private void startUpThreadGET(final String url, final String param,final RequestType requestType){
        HttpThread.getInstance().addHandler(new Handler() {
            @Override
            public void action() {
                httpGET(url, param,requestType);
            }
        });
    }

    /*------------------------------------------------------- HTTP -------------------------------------------------------*/
    private void httpPOST(String url, String sendMsg, RequestType type) {
        // In debug mode the URL and the full request body are logged at error level.
        if(WarriorGame.getInstance().getDebugMode()) {
            Log.e(TAG, "httpPOST url:" + url);
            Log.e(TAG, "httpPOST sendMsg:" + sendMsg);
        }
        boolean isSuccess = false;
        String result = "";
        // Declared outside try so the finally block can disconnect it on every path, including
        // after an exception.
        HttpsURLConnection conn = null;
        try {
            conn = (HttpsURLConnection) new URL(url)
                    .openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            // setDoOutput must be true before getOutputStream is called, or that call throws and
            // the request ends in the catch below.
            conn.setDoOutput(true);

            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("X-WRE-APP-ID", WarriorGame.getInstance().getGameConfig("warrior_server_app_id"));
            conn.setRequestProperty("X-WRE-APP-NAME", WarriorGame.getInstance().getGameConfig("warrior_server_app_name"));
            conn.setRequestProperty("X-WRE-VERSION", WarriorGameServer.getInstance().getAppVersion());
            conn.setRequestProperty("X-WRE-CHANNEL", WarriorGame.getInstance().getGameConfig("warrior_server_app_channel"));
            conn.setRequestProperty("X-WRE-TOKEN", WarriorGameServerLogin.getInstance().getToken());
            // 只记录是否带有令牌，不输出令牌内容
            if(WarriorGame.getInstance().getDebugMode())
                Log.e(TAG, "httpPOST token:" + (WarriorGameServerLogin.getInstance().getToken() != null ? "***" : "null"));

            OutputStream os = conn.getOutputStream();
            os.write(sendMsg.getBytes());

            // Only status 200 sets isSuccess. For other statuses the error-stream body is read
            // into result for the log only.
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
            // On an exception, result holds its message, and requestCallback still runs after
            // finally, so the stored callback gets onFailed.
            result = e.getMessage();
            Log.d(TAG, "httpPOST 访问URL失败："+result);
        } finally {
            if (conn != null) conn.disconnect();
        }
        // Called after finally has disconnected, on the same thread that ran the request, so
        // callbacks run with the connection already closed.
        requestCallback(isSuccess, result, type);
    }

    /**
     * The body is read before the status is checked. HttpURLConnection's getInputStream throws for
     * statuses of 400 and above, which sends those into the catch with the exception message as
     * result.
     */
    private void httpGET(String url, String sendMsg, RequestType type) {
        if(WarriorGame.getInstance().getDebugMode()) {
            Log.e(TAG, "httpGET url:" + url);
        }

        boolean isSuccess = false;
        String result = "";
        HttpsURLConnection conn = null;
        try {
            conn = (HttpsURLConnection) new URL(url)
                    .openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("X-WRE-APP-ID", WarriorGame.getInstance().getGameConfig("warrior_server_app_id"));
            conn.setRequestProperty("X-WRE-APP-NAME", WarriorGame.getInstance().getGameConfig("warrior_server_app_name"));
            conn.setRequestProperty("X-WRE-VERSION", WarriorGameServer.getInstance().getAppVersion());
            conn.setRequestProperty("X-WRE-CHANNEL", WarriorGame.getInstance().getGameConfig("warrior_server_app_channel"));
            conn.setRequestProperty("X-WRE-TOKEN", WarriorGameServerLogin.getInstance().getToken());
            conn.connect();
            // 只记录是否带有令牌，不输出令牌内容
            if(WarriorGame.getInstance().getDebugMode()){
                Log.e(TAG, "httpGET token:" + (WarriorGameServerLogin.getInstance().getToken() != null ? "***" : "null"));
            }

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
            // A non-200 status whose body can still be read, such as another 2xx code, is read and
            // logged but leaves isSuccess false.
            if (conn.getResponseCode() == 200)
                isSuccess = true;
        } catch (Exception e) {
            result = e.getMessage();
            Log.d(TAG, "httpGET 访问URL失败："+result);
        } finally {
            if (conn != null) conn.disconnect();
        }
        requestCallback(isSuccess, result, type);
    }

    private void requestCallback(boolean isSuccess, String result, RequestType type) {
        switch (type) {
            // On success the reply's aghanimPoints is read as a long; fastjson's getLongValue
            // gives 0 when the key is absent.
            case ConsumePoints: {
                if(WarriorGame.getInstance().getDebugMode())
                    Log.d(TAG, "消耗奖励! isSuccess： " + isSuccess + "  result:" + result);

                if(isSuccess){
                    final JSONObject object = JSON.parseObject(result);
                    long pointsNum = object.getLongValue("aghanimPoints");
                    m_ConsumePointsCallback.onSuccess(pointsNum);
                }else{
                    m_ConsumePointsCallback.onFailed("1003");
                }
            }
            break;
            // Reads the same aghanimPoints field as ConsumePoints but reports through the item
            // callback, whose failure takes an int code and an empty message.
            case ConsumeItem: {
                if(WarriorGame.getInstance().getDebugMode())
                    Log.d(TAG, "消耗奖励! isSuccess： " + isSuccess + "  result:" + result);

                if(isSuccess){
                    final JSONObject object = JSON.parseObject(result);
                    long pointsNum = object.getLongValue("aghanimPoints");
                    m_CostItemCallback.onSuccess(pointsNum);
                }else{
                    m_CostItemCallback.onFailed(1003, "");
                }
            }
            break;
            case ItemList: {
                if (WarriorGame.getInstance().getDebugMode())
                    Log.d(TAG, "获取奖励列表! isSuccess： " + isSuccess + "  result:" + result);
                if (isSuccess) {
                    final JSONObject object = JSON.parseObject(result);
                    // payTotal is passed on as the raw string, without conversion.
                    String strPayTotal = object.getString("payTotal");
                    final JSONArray _itemList = object.getJSONArray("itemList");
                    final List<AghanimItemData> itemDataList = new ArrayList<AghanimItemData>();
                    final List<AghanimItemData> officialPayDataList = new ArrayList<AghanimItemData>();
                    for (int i = 0; i < _itemList.size(); ++i) {
                        final JSONObject itemObject = _itemList.getJSONObject(i);
                        final AghanimItemData itemData = new AghanimItemData(itemObject);
                        // itemData.source must be non-null, since equals is called on it. Items
                        // whose source matches payTypeStr() go to itemDataList and all others go
                        // to officialPayDataList, each list keeping itemList order. Example: three
                        // items with one match give lists of sizes 1 and 2.
                        if (itemData.source.equals(WarriorAghanimPayBridge.getInstance().payTypeStr())) {
                            itemDataList.add(itemData);
                        } else {
                            officialPayDataList.add(itemData);
                        }
                    }
                    m_ItemListCallback.onSuccess(strPayTotal, itemDataList,officialPayDataList);
                } else {
                    m_ItemListCallback.onFailed(1003, "");
                }
            }
            break;
            default: {
                // Every RequestType value is handled above, so this branch only logs.
                if(WarriorGame.getInstance().getDebugMode())
                    Log.d(TAG, "模块未知回调类型! isSuccess： " + isSuccess + "  result:" + result);
            }
        }
    }
}
