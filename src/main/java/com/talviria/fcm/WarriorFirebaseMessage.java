/*
 * Registers the device's Firebase Cloud Messaging token with a remote endpoint. init caches the
 * bound Activity and the app id from WarriorGame's config; sendToken2Server then queues sendMsg on
 * HttpThread, which builds a JSON body, POSTs it over HTTPS and logs whatever the server returns.
 * checkTokenChanged asks Firebase for the current token asynchronously and only logs it. init and
 * setDebug must run before a send, since the body reads the app id, the Activity and the debug
 * flag.
 */
package com.talviria.fcm;

import android.app.Activity;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.talviria.core.WarriorGame;
import com.talviria.gameServer.login.thirdPartyLogin.WarriorTouristLogin;
import com.talviria.thread.Handler;
import com.talviria.thread.HttpThread;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

// Firebase信息推送
public class WarriorFirebaseMessage {
    // 静态实例
    private static WarriorFirebaseMessage m_Inst = null;

    // 日志标签
    private static final String TAG = "Warrior FireBaseMessage";

    // 是否初始化状态
    private boolean m_IsInited = false;

    // sendMsg url
    private static final String URL = "https://api.studio.example/client-api/rfm/user/firebase/token/add";

    // appId
    private String m_AppId = null;

    // 调试模式
    private boolean m_Debug = false;

    // 绑定的activity
    private Activity m_BindActivity = null;

    // 单例
    public static WarriorFirebaseMessage getInstance() {
        if (m_Inst == null) {
            m_Inst = new WarriorFirebaseMessage();
        }

        return m_Inst;
    }

    public void init(Activity act) {
        // Repeat calls log and return without replacing the Activity or app id.
        if (m_IsInited) {
            Log.e(TAG, "SDK重复初始化");
            return;
        }

        m_IsInited = true;
        m_BindActivity = act;

        // Read from WarriorGame's parsed config, so that must be loaded first; a missing key gives
        // "" rather than null.
        m_AppId = WarriorGame.getInstance().getGameConfig("statistics_app_key");
    }

    public void setDebug(boolean debug) {
        m_Debug = debug;
    }

    public void checkTokenChanged() {
        // The token arrives later on the listener; this method returns before it is known.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        // On failure the exception is logged and nothing else happens.
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "checkTokenChanged Fetching FCM registration token failed", task.getException());
                            return;
                        }

                        // Get new FCM registration token
                        String currentToken = task.getResult();

                        // Log
                        Log.d(TAG, "checkTokenChanged token : " + currentToken);
                    }
                });
    }

    public void sendToken2Server(final String token) {
        // The send runs as a handler action on HttpThread rather than in the caller; token is
        // final so the anonymous class can capture it.
        HttpThread.getInstance().addHandler(new Handler() {
            @Override
            public void action() {
                sendMsg(token);
            }
        });
    }

    // 推送token至服务器
    private void sendMsg(String token) {
        HttpsURLConnection conn = null;
        try {
            Log.d(TAG, "开始推送token给服务器 : " + token);

            JSONObject json = new JSONObject();
            json.put("appId", m_AppId);
            json.put("token", token);
            // deviceCode is derived from the Activity stored by init.
            json.put("deviceCode", WarriorTouristLogin.getInstance().getAndroidId(m_BindActivity));
            // isTest is 1 when setDebug(true) was called, otherwise 0.
            json.put("isTest", m_Debug ? 1 : 0);

            URL realUrl = new URL(URL);
            // The cast holds because the endpoint is an https URL.
            conn = (HttpsURLConnection) realUrl.openConnection();
            conn.setRequestMethod("POST"); //设置请求方法为post,这里要全大写
            // Both timeouts are 10000 ms, so a stalled connect or read fails after 10 seconds and
            // lands in the catch.
            conn.setConnectTimeout(10000); //超时设置
            conn.setReadTimeout(10000); //连接服务器后的读取到请求的时间
            conn.setDoOutput(true); //设置是否传入参数
            conn.setRequestProperty("Content-Type", "application/json");
            OutputStream os = conn.getOutputStream();
            // The body is encoded with the platform default charset, and the request goes out once
            // the response code is read.
            os.write(json.toJSONString().getBytes());

            //判断请求Url是否成功
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = conn.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(
                        new InputStreamReader(inputStream, "UTF-8"));
                StringBuffer sb = new StringBuffer();
                String line = "";
                String response = "";
                while ((line = bufferedReader.readLine()) != null) {
                    // Lines are joined without separators, so a multi-line reply is logged as one
                    // line.
                    sb.append(line);
                }
                response = sb.toString();
                Log.d(TAG, "sendMsg result : " + response);
            } else {
                //请求不成功时读取错误信息
                InputStream errorStream = conn.getErrorStream();
                BufferedReader bufferedReader = new BufferedReader(
                        new InputStreamReader(errorStream, "UTF-8"));
                StringBuffer sb = new StringBuffer();
                String line = "";
                String response = "";
                while ((line = bufferedReader.readLine()) != null) {
                    sb.append(line);
                }
                response = sb.toString();
                Log.d(TAG, "sendMsg error : " + response);
            }
        } catch (final Exception e) {
            // All failures, including network errors and timeouts, are only logged, and the token
            // is not resent.
            Log.d(TAG, "sendMsg exception : " + e.getMessage());
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    public Activity getBindActivity() {
        // null until init has run.
        return m_BindActivity;
    }
}
