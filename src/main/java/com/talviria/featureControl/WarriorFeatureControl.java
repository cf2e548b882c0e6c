/*
 * Fetches the feature configuration for the configured app id and passes the "data" object of the
 * JSON reply to a callback. GetFeatureInfo queues the work as a Handler on HttpThread; doHttp then
 * makes the blocking HTTPS request, so callbacks run on whatever thread executes that handler.
 * Non-200 statuses, JSON errors and connection exceptions are all reported through onFailed.
 */
package com.talviria.featureControl;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.talviria.core.WarriorGame;
import com.talviria.thread.Handler;
import com.talviria.thread.HttpThread;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class WarriorFeatureControl
{
	private static final String TAG = "FeatureControl";
	private static WarriorFeatureControl m_Inst = null;

	public static WarriorFeatureControl getInstance()
	{
		if (null == m_Inst)
		{
			m_Inst = new WarriorFeatureControl();
		}
		return m_Inst;
	}

	public void GetFeatureInfo(final WarriorFeatureInfoCallback callback)
	{
		HttpThread.getInstance().addHandler(new Handler()
		{
			@Override
			public void action()
			{
				doHttp(callback);
			}
		});
	}

	private void doHttp(final WarriorFeatureInfoCallback callback)
	{
		String url = null;
		url = String.format("https://api.studio-backend.example/client-api/rfm/user/feature/config/get?appId=%s",
				WarriorGame.getInstance().getGameConfig("warrior_server_app_id"));

		HttpsURLConnection connection = null;
		try
		{
			URL _url = new URL(url);
			connection = (HttpsURLConnection) _url.openConnection();
			connection.setRequestMethod("GET");
			connection.setRequestProperty("accept", "*/*");
			connection.setRequestProperty("connection", "Keep-Alive");
			connection.setRequestProperty("user-agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");
			// Connect and read are each limited to 6000 ms; a timeout throws and ends up in the
			// outer catch, so onFailed gets the exception text.
			connection.setConnectTimeout(6000);
			connection.setReadTimeout(6000);
			connection.connect();
			int respCode = connection.getResponseCode();

			if (respCode == HttpsURLConnection.HTTP_OK)
			{
				InputStream inputStream = connection.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));

				StringBuffer sb = new StringBuffer();
				String line;
				// readLine strips line breaks, so lines are joined without separators; JSON is
				// still valid after this.
				while ((line = reader.readLine()) != null)
				{
					sb.append(line);
				}

				try
				{
					JSONObject jsonObject = JSON.parseObject(sb.toString());
					// If the reply has no "data" key, null is passed to onSuccess instead of
					// failing.
					JSONObject data = jsonObject.getJSONObject("data");
					callback.onSuccess( data );
				}
				catch (Exception e)
				{
					Log.e(TAG, "无法解析json数据(" + e.getMessage() + ")");
					callback.onFailed(e.getMessage());
				}
			}
			else
			{
				Log.d(TAG, "访问url报错 : " + respCode);
				// The HTTP status is sent as text, e.g. "404".
				callback.onFailed(String.valueOf(respCode));
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "GetGameDynamicParam 访问url报错:" + e.toString());
			callback.onFailed(e.toString());
		}
		finally
		{
			// Runs on every path, including exceptions, so the connection is always released.
			if (connection != null) connection.disconnect();
		}
	}
}
