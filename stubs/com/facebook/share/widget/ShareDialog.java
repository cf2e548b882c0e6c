/*
 * Stand-in for the Facebook SDK's ShareDialog (com.facebook.share.widget). Photo content is shared
 * through the Facebook app (package com.facebook.katana), so canShow is false when it is not
 * installed. show() starts the app's share screen for a result with REQUEST_CODE: an Intent to
 * that package with the action ACTION_SHARE and the photos' Bitmaps in the extra "photos". The app
 * passes the result to its CallbackManager, which reaches the registered callback: RESULT_OK ->
 * onSuccess with the post id from the result's extra "post_id", RESULT_CANCELED -> onCancel,
 * anything else -> onError. Content it cannot share is reported to onError at once.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;

import java.util.ArrayList;

public class ShareDialog {
    public static final int REQUEST_CODE = 0xface + 1;
    public static final String FACEBOOK_APP = "com.facebook.katana";
    public static final String ACTION_SHARE = "com.facebook.platform.PLATFORM_ACTIVITY";
    public static final String EXTRA_PHOTOS = "photos";
    public static final String EXTRA_POST_ID = "post_id";

    private final Activity activity;
    private FacebookCallback<Sharer.Result> callback;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public static boolean canShow(Class<? extends ShareContent> contentType) {
        try {
            FacebookSdk.getApplicationContext().getPackageManager().getPackageInfo(FACEBOOK_APP, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Sharer.Result> callback) {
        this.callback = callback;
        ((CallbackManagerImpl) callbackManager).registerCallback(REQUEST_CODE, new CallbackManagerImpl.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK) {
                    callback.onSuccess(new Sharer.Result(data != null ? data.getStringExtra(EXTRA_POST_ID) : null));
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    callback.onCancel();
                } else {
                    callback.onError(new FacebookException("Share failed, result code " + resultCode));
                }
                return true;
            }
        });
    }

    public void show(ShareContent content) {
        ArrayList<Bitmap> bitmaps = new ArrayList<>();
        for (SharePhoto photo : ((SharePhotoContent) content).getPhotos()) {
            if (photo.getBitmap() == null) {
                fail("A photo has no bitmap");
                return;
            }
            bitmaps.add(photo.getBitmap());
        }
        if (!canShow(content.getClass())) {
            fail("The Facebook app is not installed");
            return;
        }
        Intent intent = new Intent(ACTION_SHARE).setPackage(FACEBOOK_APP).putParcelableArrayListExtra(EXTRA_PHOTOS, bitmaps);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    private void fail(String message) {
        if (callback != null) {
            callback.onError(new FacebookException(message));
        }
    }
}
