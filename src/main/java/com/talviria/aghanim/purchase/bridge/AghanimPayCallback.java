/*
 * One-shot result of pay; success arrives when onResume is called after the browser.
 */
package com.talviria.aghanim.purchase.bridge;

public interface AghanimPayCallback {
    void onSuccess();
    void onFailed(String msg);
}
