/*
 * Collects user consent through Google's User Messaging Platform and passes the result on to the
 * game and to Adjust. requestConsent stores the activity and listener, builds request parameters,
 * and fetches consent information. When a form is available, loadForm shows it until the consent
 * status is no longer REQUIRED; otherwise the flow finishes at once. Finishing always goes through
 * resultCallback, and the success paths then call shareData2Adjust. requestConsent must run before
 * isPrivacySettingsButtonEnabled, showPrivacyOption or getHasConsent give meaningful results,
 * because they rely on the activity, consent information or value it sets.
 */
package com.talviria.googleUMP;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustThirdPartySharing;
import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.talviria.common.WarriorUtil;
import com.talviria.googleUMP.UMP.UMPView;

public class WarriorGoogleUMP {

    private static final String TAG = "WarriorGoogleUMP";
    /**
     * Created lazily on the first getInstance call and then shared by every caller.
     */
    private static WarriorGoogleUMP m_Inst;

    private boolean m_IsInited = false;
    /**
     * Stays -1 until shareData2Adjust runs. The info-update failure path never reaches it, so
     * after a failed update this keeps its earlier value.
     */
    private int m_hasConsent = -1; // -1初始化 0未同意 1已同意
    private Activity m_BindAct;
    private ConsentRequestParameters m_ConsentParam;
    private ConsentInformation m_ConsentInformation;
    private ConsentForm m_ConsentForm;
    private RequestConsentListener m_Listener;
    private UMPView m_UIView;

    public static WarriorGoogleUMP getInstance()
    {
        if (m_Inst == null)
        {
            m_Inst = new WarriorGoogleUMP();
        }

        return m_Inst;
    }

    /**
     * Each call replaces the stored activity and listener. A null or empty test id gives
     * production parameters with the under-age tag set to false. Any other value builds debug
     * parameters, which do not set that tag.
     */
    public void requestConsent(Activity act, String TestDeviceHashedId, RequestConsentListener listener)
    {
        m_BindAct = act;
        m_Listener = listener;

        // Set tag for under age of consent. Here false means users are not under age
        // of consent.
        if (TestDeviceHashedId == null || TestDeviceHashedId.equals("")) {
            m_ConsentParam = new ConsentRequestParameters.Builder()
                    .setTagForUnderAgeOfConsent(false)
                    .build();
        }
        else {
            // Forces EEA geography for the given hashed test device, so the consent flow behaves
            // as for an EEA user on that device.
            ConsentDebugSettings debugSettings = new ConsentDebugSettings.Builder(act)
                    .setDebugGeography(ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA)
                    .addTestDeviceHashedId(TestDeviceHashedId)
                    .build();

            m_ConsentParam = new ConsentRequestParameters.Builder()
                    .setConsentDebugSettings(debugSettings)
                    .build();
        }


        m_ConsentInformation = UserMessagingPlatform.getConsentInformation(m_BindAct);
        // The activity and consent information must be stored before this call, because the update
        // callbacks and loadForm read them from the fields.
        requestConsentInfoUpdate();
    }

    public boolean isPrivacySettingsButtonEnabled()
    {
        // Throws if requestConsent has not run yet, since m_ConsentInformation is still null. Its
        // result also decides the "eea" flag sent to Adjust.
        return m_ConsentInformation.getPrivacyOptionsRequirementStatus() == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
    }

    /**
     * Shows the privacy options form on the activity stored by requestConsent.
     */
    public void showPrivacyOption()
    {
        // The callback returns an error if the form could not be shown, but we are ignoring that.
        UserMessagingPlatform.showPrivacyOptionsForm(
                m_BindAct,
                new ConsentForm.OnConsentFormDismissedListener() {
                    @Override
                    public void onConsentFormDismissed(FormError formError) {}
                });
    }

    // 更新条款信息
    private void requestConsentInfoUpdate(){
        m_ConsentInformation.requestConsentInfoUpdate(
                m_BindAct,
                m_ConsentParam,
                new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                    @Override
                    public void onConsentInfoUpdateSuccess() {
                        // With no form available there is nothing to show, so the flow completes
                        // right away and Adjust still gets the current consent data.
                        if(m_ConsentInformation.isConsentFormAvailable()) {
                            loadForm();
                        }
                        else
                        {
                            resultCallback();
                            shareData2Adjust();
                        }
                    }
                },
                new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                    @Override
                    public void onConsentInfoUpdateFailure(FormError formError) {
                        Log.e(TAG, "onConsentInfoUpdateFailure : " + formError.getMessage());
                        Log.e(TAG, "onConsentInfoUpdateFailure Code : " + formError.getErrorCode());

                        // The failure path completes without calling shareData2Adjust, so Adjust
                        // gets no DMA options from this request.
                        resultCallback();
                    }
                });
    }

    private void loadForm(){
        UserMessagingPlatform.loadConsentForm(
                m_BindAct,
                new UserMessagingPlatform.OnConsentFormLoadSuccessListener() {
                    @Override
                    public void onConsentFormLoadSuccess(ConsentForm consentForm) {
                        // set Form
                        m_ConsentForm = consentForm;

                        // The form is shown only while consent is REQUIRED; any other status
                        // completes the flow with the form kept but not shown.
                        if(m_ConsentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
                            consentForm.show(
                                    m_BindAct,
                                    new ConsentForm.OnConsentFormDismissedListener() {
                                        @Override
                                        public void onConsentFormDismissed(FormError formError) {

                                            m_ConsentInformation.getConsentStatus();

                                            // Reloading after a dismissal checks the status again.
                                            // The form keeps coming back until the user leaves the
                                            // REQUIRED state, and only then does the else branch
                                            // complete the flow.
                                            loadForm();
                                        }
                                    });
                        }
                        else
                        {
                            resultCallback();
                            shareData2Adjust();
                        }

                    }
                },
                new UserMessagingPlatform.OnConsentFormLoadFailureListener() {
                    @Override
                    public void onConsentFormLoadFailure(FormError formError) {
                        Log.e(TAG, "onConsentFormLoadFailure : " + formError.getErrorCode());
                        // A load failure completes the flow without a form, as when none is
                        // available, so the listener and Adjust are still notified.
                        resultCallback();
                        shareData2Adjust();
                    }
                });
    }

    /**
     * When the country code is "BR", this hands the activity and listener to UMPView, reusing one
     * view across calls. Otherwise it calls the listener directly, and a null listener is skipped.
     */
    private void resultCallback()
    {
        //根据国家code来决定是否展示
        String countryCode = WarriorUtil.GetCountryCode();
        if(countryCode.equals("BR"))
        {
            if (m_UIView == null) {
                m_UIView = new UMPView();
            }
            m_UIView.init(m_BindAct, m_Listener);
        }
        else if (m_Listener != null)
        {
            m_Listener.onResult();
        }
    }

    private void shareData2Adjust() {
        String status;
        String isEaa;

        // Starts at 0 so that a missing or non-"1" purpose string counts as no consent.
        m_hasConsent = 0;
        // 是否允许个性化广告推荐
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(m_BindAct);
        String purposeConsents = sharedPreferences.getString("IABTCF_PurposeConsents", "");
        // Reads the first character of the stored IAB TCF purpose-consent string. For example,
        // "1101" gives consent (1), while "" or "0111" gives no consent (0).
        boolean hasConsentForPurposeOne = !purposeConsents.isEmpty() && String.valueOf(purposeConsents.charAt(0)).equals("1");
        if (hasConsentForPurposeOne)
        {
            m_hasConsent = 1;
            status = "1";
        }
        else
        {
            status = "0";
        }


        AdjustThirdPartySharing adjustThirdPartySharing = new AdjustThirdPartySharing(null);
        // The privacy-options requirement stands in for EEA status: REQUIRED sends "1", anything
        // else sends "0".
        isEaa = isPrivacySettingsButtonEnabled() ? "1":"0";
        adjustThirdPartySharing.addGranularOption("google_dma", "eea", isEaa);
        // Ad personalization and ad user data both get the same purpose-one status.
        adjustThirdPartySharing.addGranularOption("google_dma", "ad_personalization", status);
        adjustThirdPartySharing.addGranularOption("google_dma", "ad_user_data", status);
        Adjust.trackThirdPartySharing(adjustThirdPartySharing);
        Log.e(TAG, "isEaa : " + isEaa + ", status : " + status);

    }

    /**
     * Returns -1, 0 or 1 as set by shareData2Adjust.
     */
    public int getHasConsent()
    {
        return m_hasConsent;
    }

    public interface RequestConsentListener {
        void onResult();
    }
}
