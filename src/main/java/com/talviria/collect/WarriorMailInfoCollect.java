/*
 * Uploads an email address to a remote HTTPS endpoint, together with the stored id and an app id
 * read from the game config. getInstance lazily creates one shared object. setAdjustId must be
 * called before uploadMailInfo for the id to be sent; otherwise an empty string goes out.
 * uploadMailInfo captures the three values into a map at call time and queues a Handler on
 * HttpThread, whose action serialises the map to JSON and posts it. The outcome is only logged;
 * nothing is returned or retried.
 */
package com.talviria.collect;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.talviria.core.WarriorGame;
import com.talviria.thread.Handler;
import com.talviria.thread.HttpThread;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class WarriorMailInfoCollect {

    private static final String TAG = "WarriorMailInfoCollect";

    // 单例相关
    private static WarriorMailInfoCollect m_Inst;

    // 相关属性
    private String m_AdjustId = "";

    /**
     * 得到全局对象
     */
    public static WarriorMailInfoCollect getInstance() {
        if (m_Inst == null)
            m_Inst = new WarriorMailInfoCollect();
        return m_Inst;
    }

    /**
     * 设置AdjustId
     */
    public void setAdjustId(String id) {
        m_AdjustId = id;
    }

    /**
     * 上传邮箱数据
     */
    public void uploadMailInfo(String mail) {
        // Values are copied into the map now, so a later setAdjustId call does not change an
        // upload that is already queued.
        final Map _param = new HashMap();
        _param.put("mail", mail);
        _param.put("adjustId", m_AdjustId);
        _param.put("appId", WarriorGame.getInstance().getGameConfig("bi_app_id"));
        HttpThread.getInstance().addHandler(new Handler() {
            @Override
            public void action() {
                sendMailInfo2Server(JSON.toJSONString(_param));
            }
        });
    }

    /**
     * Every failure, including a non-200 response, is logged and swallowed, and the finally block
     * disconnects on every path once a connection object exists.
     */
    private void sendMailInfo2Server(String param) {
        HttpsURLConnection conn = null;
        try {
            URL url = new URL("https://gw.mailcollect.example/mail/add");
            conn = (HttpsURLConnection) url.openConnection();
            {
                conn.setRequestMethod("POST");  // 设置请求方法为post
                conn.setConnectTimeout(10000);  // 设置连接超时为10秒
                conn.setReadTimeout(10000);  // 设置读取超时为10秒
                // 设置此方法, 允许向服务器输出内容, post请求必须设置为true
                conn.setDoOutput(true);
            }
            // 获得输出流, 向服务器输出数据
            {
                conn.setRequestProperty("Content-Type", "application/json");  // 设置内容类型
                OutputStream os = conn.getOutputStream();
                // getBytes() with no argument encodes with the platform default charset.
                os.write(param.getBytes());
            }
            int responseCode = conn.getResponseCode(); // 调用此方法就不必再使用conn.connect()方法
            // Only 200 counts as success; any other status, including other 2xx codes such as 201,
            // is logged as a failure.
            if (responseCode == HttpsURLConnection.HTTP_OK) {
                Log.d(TAG, "upload success");
            } else {
                Log.e(TAG, "upload failed");
            }
        } catch (IOException le) {
            Log.e(TAG, "网络IO异常" + le.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "其他异常" + e.getMessage());
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
