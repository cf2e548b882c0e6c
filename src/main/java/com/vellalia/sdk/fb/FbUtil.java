/*
 * Holds the most recent Activity from initSDK or fbLogin in a static field, which a static Handler
 * uses as the context for a long toast showing userId whenever it receives a message whose what
 * equals TIP.
 */
package com.vellalia.sdk.fb;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.vellalia.sdk.FBLoginResultCallback;

public class FbUtil {

	private static final int TIP = 0 ;
	private static String TAG = "system.out";
	private static String userId ;
	private static Activity mActivity;
	private static Handler mHandler = new Handler(){
		 @Override
		 public void handleMessage(Message msg) {
		 	 switch (msg.what) {
			case TIP:
				Toast.makeText(mActivity, "userId: " + userId, Toast.LENGTH_LONG).show();
				break;

			default:
				break;
	        	 
		 	 }
		   
		 }
	};
	public static void initSDK(Activity activity) {
		mActivity = activity;
	}
	public static void fbLogin(Activity activity, FBLoginResultCallback callback) {
		mActivity = activity;
	}

}
