package com.talviria.paychannel;

import java.util.List;

/**
 * The store's owned, unconsumed purchases; Google's channel gives each as {"dataJson", "sign"}.
 */
public interface WarriorPayQueryCallback<T> {
    void onSuccess(List<T> orders);

    void onFailed(String code);
}
