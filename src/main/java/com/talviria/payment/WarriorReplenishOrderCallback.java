package com.talviria.payment;

import java.util.List;
import java.util.Map;

public interface WarriorReplenishOrderCallback {
    // Each order as {"serialId", "productId", "orderId"}; empty when none is unfinished.
    void onSuccess(List<Map<String, String>> orders);

    void onFailed(String errorMessage);
}
