/*
 * Copies one voucher JSON object into flat fields, reading keys in declaration order. The first
 * missing or mistyped key ends the copy, leaving that field and every later one at its initial
 * value.
 */
package com.zallatia.data;

import org.json.JSONException;
import org.json.JSONObject;

public class RewardVoucher {
    public int id = 0;
    public String value = "";
    public int coinCost = 0;
    public String expiryDate = "";
    public String voucherCode = "";
    public String redeemedDate = "";

    public RewardVoucher(JSONObject jsonObject) {
        try {
            id = jsonObject.getInt("id");
            value = jsonObject.getString("value");
            coinCost = jsonObject.getInt("coin_cost");
            expiryDate = jsonObject.getString("expiry_date");
            voucherCode = jsonObject.getString("voucher_code");
            redeemedDate = jsonObject.getString("redeemed_date");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
