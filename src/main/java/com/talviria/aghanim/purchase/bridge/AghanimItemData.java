/*
 * Holds one store item parsed from a fastjson object, copying each field by key in the
 * constructor. Absent keys leave the String fields and nestedItems null and quantity 0, so callers
 * must allow for missing data; js itself must not be null.
 */
package com.talviria.aghanim.purchase.bridge;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class AghanimItemData {
    public String    id;
    public String    name;
    public String    description;
    public String    sku;
    public int       quantity;
    public String    orderId;
    public String    usdPrice;
    public String    source;
    public String    extra;
    public String    currency;
    public String    type;
    /**
     * Kept as raw JSON; its entries are not parsed into AghanimItemData.
     */
    public JSONArray nestedItems;
    public String    code;

    public AghanimItemData(JSONObject js)
    {
        id          = js.getString("id");
        name        = js.getString("name");
        description = js.getString("description");
        sku         = js.getString("sku");
        quantity    = js.getIntValue("quantity");
        orderId     = js.getString("orderId");
        usdPrice    = js.getString("usdPrice");
        source      = js.getString("source");
        extra       = js.getString("extra");
        currency    = js.getString("currency");
        type        = js.getString("type");
        nestedItems = js.getJSONArray("nestedItems");
        code        = js.getString("code");
    }
}
