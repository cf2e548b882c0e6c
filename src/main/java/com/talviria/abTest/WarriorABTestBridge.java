/*
 * Fetches this device's A/B-test experiment assignments from a remote service and merges them into
 * the caller's list of requested experiments. getInfo checks its arguments, builds a JSON body and
 * queues a job on the shared HTTP thread. That job runs httpPOST, which posts the body and hands a
 * list to the callback whether the request succeeds or fails. On success, formatRequestData and
 * formatInfo match the server's experiments to the caller's entries by experimentType. On failure,
 * defaultData returns the caller's values with empty labels replaced by "default". Each request
 * also reports its start, success or failure and elapsed time to analytics.
 */
package com.talviria.abTest;

import android.app.Activity;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.talviria.common.WarriorUtil;
import com.talviria.core.WarriorGame;
import com.talviria.gameServer.login.thirdPartyLogin.WarriorTouristLogin;
import com.talviria.thread.Handler;
import com.talviria.thread.HttpThread;
import com.talviria.warriorAnalytics.WarriorAnalytics;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class WarriorABTestBridge {
    private final static String TAG = "ABTestBridge";
    /**
     * Created lazily on the first getInstance call and never reset; the bridge keeps no
     * per-request state, so every call shares this one object.
     */
    private static WarriorABTestBridge m_Inst = null;
    private Activity m_Activity;

    public static WarriorABTestBridge getInstance() {
        if (m_Inst == null) {
            m_Inst = new WarriorABTestBridge();
        }
        return m_Inst;
    }

    public void initSDK(Activity act) {
        m_Activity = act;
    }

    // One experiment, on the activity initSDK stored.
    public void getInfo(WarriorABTestBridgeRequestInfo request, WarriorAbTestBridgeCallback callback) {
        getInfo(m_Activity, request.firstVersion, Collections.singletonList(request), callback);
    }

    /**
     * 获取服务器上的配置
     *
     * @param act          当前的Activity
     * @param firstVersion 首次安装游戏的版本号
     * @param inputInfo    需要获取的游戏配置列表
     * @param callback     回调函数
     */
    public void getInfo(final Activity act, String firstVersion, final List<WarriorABTestBridgeRequestInfo> inputInfo, final WarriorAbTestBridgeCallback callback) {
        // A failed check returns without calling the callback, and the error is logged only in
        // debug mode, so the caller gets no answer at all.
        if (act == null) {
            if (WarriorGame.getInstance().getDebugMode()) Log.e(TAG, "getInfo : 传入的Activity不能为空");
            return;
        }
        if (inputInfo == null || inputInfo.isEmpty()) {
            if (WarriorGame.getInstance().getDebugMode()) Log.e(TAG, "getInfo : 传入的类型不能为空");
            return;
        }
        if (callback == null) {
            if (WarriorGame.getInstance().getDebugMode()) Log.e(TAG, "getInfo : 传入的回调不能为空");
            return;
        }
        // A country code of exactly "RU" selects the regional endpoint; any other code goes to the
        // other host.
        String countryCode = WarriorUtil.GetCountryCode();
        String addr = countryCode.equals("RU") ? "https://gw.ru.abtest-service.example/experiment/client/experiment/assign/all" : "https://gw.eo.abtest-service.example/experiment/client/experiment/assign/all";
        if (WarriorGame.getInstance().getDebugMode())
            Log.e(TAG, "getInfo  url: " + addr + "     inputInfo: " + inputInfo.toString());
        String _appId = WarriorGame.getInstance().getGameConfig("warrior_server_app_id");
        // The Android ID is sent as the user id, so assignments are made per device rather than
        // per account.
        String _userID = WarriorTouristLogin.getInstance().getAndroidId(act);
        final String _url = addr;
        // The body is built here on the calling thread, and only its serialized string is handed
        // to the worker job.
        final JSONObject _param = new JSONObject();
        _param.put("userId", _userID);
        _param.put("appId", _appId);
        _param.put("nowVersion", WarriorUtil.GetAppVersionName(act));
        _param.put("firstVersion", firstVersion);
        // The network call is deferred to HttpThread, so the callback is invoked from inside this
        // handler's action rather than on the thread that called getInfo.
        HttpThread.getInstance().addHandler(new Handler() {
            @Override
            public void action() {
                httpPOST(_url, _param.toJSONString(), inputInfo, callback);
            }
        });
    }

    /**
     * 发送POST请求获取实验配置
     *
     * @param url       url路径
     * @param sendMsg   传输的信息
     * @param inputInfo 需要获取的游戏配置列表
     * @param callback  回调函数
     */
    private void httpPOST(String url, String sendMsg, final List<WarriorABTestBridgeRequestInfo> inputInfo, final WarriorAbTestBridgeCallback callback) {
        // One start timestamp is shared by all analytics events of this request. State 1 marks the
        // start, state 2 is sent after an HTTP 200, and state 3 is sent after a non-200 status or
        // an exception.
        long _nowTimeMillis = System.currentTimeMillis();
        //埋点
        event2WarriorAnalytics(1, _nowTimeMillis, "");
        HttpsURLConnection conn = null;
        OutputStream out = null;
        BufferedReader reader = null;
        InputStream in = null;
        try {
            URL _url = new URL(url);
            conn = (HttpsURLConnection) _url.openConnection();
            // 设置请求方式
            conn.setRequestMethod("POST");
            // 设置连接超时时间和读取超时时间
            conn.setConnectTimeout(10000);
            // A connect or read timeout after 10 seconds throws an exception, which falls into the
            // catch path and yields default data.
            conn.setReadTimeout(10000);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setDoOutput(true);
            // 设置输出流
            out = conn.getOutputStream();
            //发送信息
            out.write(sendMsg.getBytes());

            //Handle the connection response code
            if (conn.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                in = conn.getInputStream();
            } else {
                in = conn.getErrorStream();
            }

            //Read the response as UTF-8
            reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));

            //Read the response text
            StringBuffer stringBuffer = new StringBuffer();
            String line;
            // Lines are joined without separators; this does not affect JSON parsing, because line
            // breaks there are only whitespace.
            while ((line = reader.readLine()) != null) {
                stringBuffer.append(line);
            }
            // HttpURLConnection caches the status, so this second call reuses the code read above.
            if (conn.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                Log.d(TAG, "httpPOST 2 访问URL失败：" + stringBuffer.toString());
                event2WarriorAnalytics(3, _nowTimeMillis, stringBuffer.toString());
                // The callback is also used for failures: it receives defaults with isCheckout
                // false and a null config.
                callback.onSuccess(defaultData(inputInfo, false), null);
            } else {
                Log.d(TAG, "httpPOST 访问URL成功：" + stringBuffer.toString());
                // A body that is not JSON, or a missing data object, throws here and ends in the
                // catch block with defaults.
                JSONObject _result = JSON.parseObject(stringBuffer.toString());
                int _code = _result.getIntValue("code");
                // The body's own code is separate from the HTTP status. A code other than 200
                // still yields defaults, but the request is logged as state 2, not 3.
                if (_code == 200) {
                    JSONObject _dataObject = _result.getJSONObject("data");
                    JSONArray _experimentsArray = _dataObject.getJSONArray("experiments");
                    String _config = _dataObject.getString("config");
                    // The config string is passed through to the callback unparsed.
                    callback.onSuccess(formatRequestData(inputInfo, _experimentsArray), _config);
                } else {
                    callback.onSuccess(defaultData(inputInfo, false), null);
                }
                event2WarriorAnalytics(2, _nowTimeMillis, "");
            }
        } catch (Exception e) {
            event2WarriorAnalytics(3, _nowTimeMillis, e.getMessage());
            Log.d(TAG, "httpPOST 访问URL失败：" + e.getMessage());
            callback.onSuccess(defaultData(inputInfo, false), null);
        } finally {
            try {
                // Closing the reader also closes the stream it wraps, so the stream is closed
                // directly only when no reader was created.
                if (reader != null) {
                    reader.close();
                } else if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
            }
            try {
                out.close();
            } catch (Exception e) {
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * 用下载的配置格式化所需要的配置
     *
     * @param inputInfo   需要获取的游戏配置列表
     * @param experiments 下载的游戏配置列表
     */
    private List<WarriorABTestBridgeRequestInfo> formatRequestData(final List<WarriorABTestBridgeRequestInfo> inputInfo, JSONArray experiments) {
        // The result starts from fresh copies made with isCheckout true. The caller's objects are
        // never mutated, entries without a type are dropped, and null labels become empty. When
        // experiments is null, these copies are returned unchanged.
        List<WarriorABTestBridgeRequestInfo> _retList = defaultData(inputInfo, true);
        if (experiments != null) {
            // Server entries are indexed by experimentType, and entries without that key are
            // ignored. If two entries share a type, the later one overwrites the earlier.
            JSONObject _experimentsJSON = new JSONObject();
            for (int i = 0; i < experiments.size(); i++) {
                JSONObject _childObject = experiments.getJSONObject(i);
                if (_childObject.containsKey("experimentType")) {
                    _experimentsJSON.put(_childObject.getString("experimentType"), _childObject);
                }
            }
            for (WarriorABTestBridgeRequestInfo _structInfo : _retList) {
                if (_experimentsJSON.containsKey(_structInfo.experimentType)) {
                    formatInfo(_structInfo, _experimentsJSON.getJSONObject(_structInfo.experimentType));
                } else {
                    // A requested type missing from the server response is cleared: empty label,
                    // parameters and key, and version -1.
                    formatInfo(_structInfo, null);
                }
            }
        }

        return _retList;
    }

    /**
     * 单个物体格式化
     *
     * @param info          需要格式化的物体
     * @param sourceContent 获取的对应的值
     */
    private void formatInfo(WarriorABTestBridgeRequestInfo info, JSONObject sourceContent) {
        // A null source means the server did not assign this experiment, so all assignment fields
        // are reset.
        if (sourceContent == null) {
            info.variantLabel = "";
            info.variantParameters = "";
            info.experimentKey = "";
            info.experimentVersion = -1;
            return;
        }
        String _variantLabel = info.variantLabel;
        String _experimentKey = info.experimentKey;
        Integer _experimentVersion = info.experimentVersion;

        String _serverVariantLabel = sourceContent.getString("variantLabel");
        String _serverKey = sourceContent.getString("experimentKey");
        // getIntValue returns 0 when the version field is absent.
        int _serverVersion = sourceContent.getIntValue("version");
        String _serverParameters = sourceContent.getString("variantParameters");
        // With no local label, all server values are taken. With a local label but no key, only
        // the server key and version are adopted, and parameters stay empty. For example, local
        // label "B" with key "k1" and version 3 stays unchanged if the server sends "A"/"k1"/3,
        // but becomes "A" with version 4 if the server sends "A"/"k1"/4.
        if (_variantLabel != null && !_variantLabel.isEmpty()) {
            if (_experimentKey == null || _experimentKey.isEmpty()) {
                info.experimentKey = _serverKey;
                info.experimentVersion = _serverVersion;
                return;
            }
            // 同一实验同一版本下分组不同时保留本地分组
            if (_experimentKey.equals(_serverKey) && _experimentVersion != null && _experimentVersion == _serverVersion
                    && !_variantLabel.equals(_serverVariantLabel)) {
                return;
            }
        }
        info.variantLabel = _serverVariantLabel;
        info.variantParameters = _serverParameters;
        info.experimentKey = _serverKey;
        info.experimentVersion = _serverVersion;
    }

    /**
     * 若服务器返回的信息异常 使用初始信息进行数据的格式化处理
     *
     * @param list       需要获取的游戏配置列表
     * @param isCheckout 数据是否成功
     */
    private List<WarriorABTestBridgeRequestInfo> defaultData(final List<WarriorABTestBridgeRequestInfo> list, boolean isCheckout) {
        // Builds new objects rather than editing the input: null key becomes empty, null version
        // becomes -1, and parameters are always empty.
        List<WarriorABTestBridgeRequestInfo> _retList = new ArrayList<>();

        for (WarriorABTestBridgeRequestInfo _info : list) {
            String _experimentType = _info.experimentType;
            if (_experimentType == null || _experimentType.isEmpty()) continue;
            String _variantLabel = _info.variantLabel;
            String _experimentKey = _info.experimentKey;
            int _experimentVersion = _info.experimentVersion != null ? _info.experimentVersion : -1;

            if (isCheckout) {
                if (_variantLabel == null) _variantLabel = "";
            } else {
                // On failure a missing label becomes "default", so a caller with an empty label
                // gets "default" rather than an empty string.
                if (_variantLabel == null || _variantLabel.isEmpty()) _variantLabel = "default";
            }
            if (_experimentKey == null) _experimentKey = "";
            WarriorABTestBridgeRequestInfo _structInfo = new WarriorABTestBridgeRequestInfo();
            _structInfo.variantLabel = _variantLabel;
            _structInfo.experimentKey = _experimentKey;
            _structInfo.experimentVersion = _experimentVersion;
            _structInfo.experimentType = _experimentType;
            _structInfo.variantParameters = "";
            _retList.add(_structInfo);
        }
        return _retList;
    }

    /**
     * 埋点处理
     *
     * @param state       操作的状态
     * @param _timeMillis 初始时间
     * @param errorMsg    异常错误信息
     */
    private void event2WarriorAnalytics(int state, long _timeMillis, String errorMsg) {
        long _delTime = System.currentTimeMillis() - _timeMillis;
        // Converts milliseconds to seconds rounded to three decimals; for example, 1234 ms gives
        // round(1234.0) / 1000 = 1.234.
        double _deltaTime = (double) Math.round(_delTime / 1000.0 * 1000) / 1000;
        Map<String, Object> map = new HashMap<>();
        map.put("state", state);
        map.put("delta_time", _deltaTime);
        map.put("msg", errorMsg);
        WarriorAnalytics.getInstance().event("warrior_ab_test", map);
    }
}
