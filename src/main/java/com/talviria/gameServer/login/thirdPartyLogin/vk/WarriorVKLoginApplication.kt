/*
 * Wraps VK ID sign-in for the login flow. init starts the VK SDK and a main-thread coroutine
 * scope. login stores the caller's callback and launches the authorization in that scope. The VK
 * result is forwarded to the stored callback as a user ID on success or as a failure description
 * on failure. init must run first, because login launches nothing while the scope is still null.
 */
package com.talviria.gameServer.login.thirdPartyLogin.vk

import android.content.Context
import android.util.Log
import com.vk.id.AccessToken
import com.vk.id.VKID
import com.vk.id.VKIDAuthFail
import com.vk.id.auth.VKIDAuthCallback
import com.vk.id.auth.VKIDAuthParams
import com.talviria.gameServer.login.thirdPartyLogin.WarriorLoginCallBack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**VK 验证类，请在 application 里初始化
 *
 *
    override fun onCreate() {
        super.onCreate()
        //初始化 vk login
        WarriorVKLoginApplication.init(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        WarriorVKLoginApplication.onDestroy()
    }
 *
 * */
object WarriorVKLoginApplication {
    val TAG = this::class.java.simpleName
    /**
     * Only one callback is held, so results always go to the most recent login caller.
     */
    var mCallback: WarriorLoginCallBack<WarriorVKLoginResult>? = null

    private var mainScope: CoroutineScope? = null

    @JvmStatic
    fun init(context: Context){
        VKID.init(context)

        mainScope = CoroutineScope(Dispatchers.Main)
    }

    //登录  结果回调 callback
    @JvmStatic
    fun login(callback: WarriorLoginCallBack<WarriorVKLoginResult>) {
        mCallback = callback
        mainScope?.launch {
            loginLogic()
        }
    }

    @JvmStatic
    fun onDestroy(){
        // The scope is not recreated here, so login runs nothing after this until init is called
        // again.
        mainScope?.cancel()
    }

    private suspend fun loginLogic(){
        val callback = object: VKIDAuthCallback {
            override fun onAuth(accessToken: AccessToken) {
               // successfully authorized
                Log.e(TAG, "login success ： ${accessToken.userID}")

                if (mCallback != null ){
                    val dataModel =
                        WarriorVKLoginResult(accessToken.userID.toString())
                    mCallback?.onSuccess(dataModel)
                }
            }

            override fun onFail(fail: VKIDAuthFail) {
                // auth failed
                Log.e(TAG, "login fail ： ${fail.description}")
                mCallback?.onFailed(fail.description)
            }
        }

        VKID.instance.authorize(
            callback = callback,
            params = VKIDAuthParams {
                // These scopes are the permissions requested from VK.
                scopes = setOf("status", "email")
            }
        )
    }
}
