/*
 * Receives the feature config "data" object or an error message.
 */
package com.talviria.featureControl;

import com.alibaba.fastjson.JSONObject;

public interface WarriorFeatureInfoCallback
{
	void onSuccess( JSONObject featureConfig );
	void onFailed( String err );
}
