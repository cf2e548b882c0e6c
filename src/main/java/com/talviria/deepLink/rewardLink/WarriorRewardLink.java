/*
 * Reads a reward code from an incoming deep-link URI and uses it, together with the configured app
 * id and the logged-in user id, to look up a reward and then claim it from the backend. decodeData
 * must run first to store the code, and setListener must supply a listener; without both,
 * requstReward and getReward return without doing anything. Each HTTP outcome is passed to the
 * listener: the server code, the reward state, the transport failure code, or -1 when the call
 * throws. The code and listener live on a lazily created singleton shared by both requests.
 */
package com.talviria.deepLink.rewardLink;

import android.net.Uri;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.talviria.core.WarriorGame;
import com.talviria.gameServer.login.WarriorGameServerLogin;
import com.talviria.socket.WarriorHttpCallback;
import com.talviria.socket.WarriorHttpTools;

import java.util.HashMap;
import java.util.Map;

public class WarriorRewardLink
{
	private static WarriorRewardLink m_Inst = null;

	private WarriorRewardLinkListener m_Listener = null;
	/**
	 * Set from the "id" query parameter by decodeData; stays null when the link has no id, which
	 * turns both requests into no-ops.
	 */
	private String m_LinkId = null;

	private static String TAG = "WarriorRewardLink";
	public static WarriorRewardLink getInstance()
	{
		if( null==m_Inst )
		{
			m_Inst = new WarriorRewardLink();
		}

		return m_Inst;
	}

	public void decodeData( Uri data )
	{
		// The raw query string is logged only in debug mode.
		if(WarriorGame.getInstance().getDebugMode())
		{
			String _query = data.getQuery();
			Log.e(TAG,"_query:"+_query);
		}

		// Overwrites any code from an earlier link, so the most recently decoded link wins.
		m_LinkId = data.getQueryParameter("id");
	}

	public void setListener( final WarriorRewardLinkListener listener )
	{
		m_Listener = listener;
	}

	public void requstReward( )
	{
		if(null==m_LinkId || m_LinkId.equals("")) return;
		if(null==m_Listener) return;

		String url = String.format("https://api.studio-backend.example/client-api/rfm/user/award/info?appId=%s&code=%s&userId=%s", WarriorGame.getInstance().getGameConfig("warrior_server_app_id"), m_LinkId, WarriorGameServerLogin.getInstance().getUserId());
		WarriorHttpTools.doHttpGet(url, new HashMap<String,String>(), new WarriorHttpCallback()
		{
			@Override
			public void onSuccess(String data)
			{
				com.alibaba.fastjson.JSONObject jsonObject = JSON.parseObject(data);

				// Any server code other than 200 is passed on with an empty description, e.g. a
				// reply code of 500 gives onRequestRewarded(500, "").
				int code = jsonObject.getInteger("code");
				if(code!=200)
				{
					m_Listener.onRequestRewarded(code,"");
					return;
				}

				JSONObject datajson = jsonObject.getJSONObject("data");
				int state = datajson.getIntValue("state");
				// Only state 0 carries a description, read from the nested data.data string; every
				// other state is passed on with an empty description.
				if(state==0)
				{
					String desc = datajson.getString("data");
					m_Listener.onRequestRewarded(state,desc);
				}
				else
				{
					m_Listener.onRequestRewarded(state,"");
				}
			}

			@Override
			public void onFailed(int code, String data)
			{
				// Transport failure codes go through the same callback as server codes and reward
				// states.
				m_Listener.onRequestRewarded(code,"");
			}

			@Override
			public void onThrow(String data)
			{
				// -1 marks a request that threw rather than returned a status.
				m_Listener.onRequestRewarded(-1,"");
			}
		});
	}

	public void getReward( )
	{
		if(null==m_LinkId || m_LinkId.equals("")) return;
		if(null==m_Listener) return;

		Map<String,Object> body = new HashMap<String,Object>();
		// The POST body carries the same three values the info request sends as query parameters,
		// serialized as JSON.
		body.put("code",m_LinkId);
		body.put("userId",WarriorGameServerLogin.getInstance().getUserId());
		body.put("appId",WarriorGame.getInstance().getGameConfig("warrior_server_app_id"));

		String data = JSON.toJSONString(body);

		Map<String,String> headers = new HashMap<String,String>();
		headers.put("Content-Type","application/json");

		WarriorHttpTools.doHttpPost("https://api.studio-backend.example/client-api/rfm/user/award/receive", data, headers, new WarriorHttpCallback()
		{
			@Override
			public void onSuccess(String data)
			{
				com.alibaba.fastjson.JSONObject jsonObject = JSON.parseObject(data);

				int code = jsonObject.getInteger("code");
				// Same rule as the info request: a non-200 server code is reported directly in
				// place of a state.
				if(code!=200)
				{
					m_Listener.onGetRewared(code);
					return;
				}

				JSONObject datajson = jsonObject.getJSONObject("data");
				int state = datajson.getIntValue("state");
				if(20==state)
				{
					m_Listener.onGetRewared(state);
				}
				else
				{
					m_Listener.onGetRewared(state);
				}
			}

			@Override
			public void onFailed(int code, String data)
			{
				m_Listener.onGetRewared(code);
			}

			@Override
			public void onThrow(String data)
			{
				m_Listener.onGetRewared(-1);
			}
		});
	}
}
