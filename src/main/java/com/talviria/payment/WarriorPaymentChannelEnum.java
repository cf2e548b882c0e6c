/*
 * Lists the payment channels; Google is the only one.
 */
package com.talviria.payment;

public enum WarriorPaymentChannelEnum {
    Google
}
