/*
 * Turns one redeemed-reward JSON object into either lottery fields or a voucher list, chosen by
 * its category string. A lottery reads only the first redeemed entry. Any other category wraps
 * each entry's nested voucher object in a RewardVoucher and takes storeUrl from the reward's
 * details.
 */
package com.zallatia.data;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RedeemedReward {
    public String category = "";
    public ArrayList<RewardVoucher> vouchers;
    public Reward rewardtype;
    /**
     * -1 marks that no lottery entry was read, either because the category is not lottery or
     * because the redeemed array is empty.
     */
    public int lotteryCount = -1;
    public boolean lotteryWon = false;
    public int lotteryId = -1;
    public String storeUrl = "";
    public String lotteryCode = "";

    public RedeemedReward(JSONObject jsonObject) {
        try {
            category = jsonObject.getString("category");
            JSONObject rewardJsonObject = jsonObject.getJSONObject("rewardtype");

            rewardtype = new Reward(rewardJsonObject);

            JSONArray redeemedJsonArray = jsonObject.getJSONArray("redeemed");
            // Created before the category split, so both branches leave an empty list rather than
            // null, unless an earlier key was missing.
            vouchers = new ArrayList<>();
            if (category.equals("lottery")) {
                if (redeemedJsonArray.length() > 0) {
                    JSONObject lotteryJsonObject = redeemedJsonArray.getJSONObject(0);

                    lotteryCount = lotteryJsonObject.getInt("count");
                    lotteryWon = lotteryJsonObject.getBoolean("won");
                    lotteryId = lotteryJsonObject.getInt("id");

                    lotteryCode = lotteryJsonObject.getString("voucher_code");

                    // org.json's getString returns the text "null" for a JSON null, so that text
                    // is turned into an empty code.
                    if (lotteryCode.equalsIgnoreCase("null")) {
                        lotteryCode = "";
                    }

                    if (lotteryJsonObject.has("voucher_type")) {
                        // This has its own catch, so a missing store_url does not abort the outer
                        // parse; storeUrl then stays empty.
                        try {
                            storeUrl = lotteryJsonObject.getJSONObject("voucher_type").getString("store_url");

                            if (storeUrl.equalsIgnoreCase("null"))
                                storeUrl = "";
                        } catch (JSONException je) {
                            je.printStackTrace();
                        }
                    }
                }
            } else {
                for (int i = 0; i < redeemedJsonArray.length(); i++) {
                    JSONObject redeemedJsonObject = redeemedJsonArray.getJSONObject(i).getJSONObject("voucher");

                    vouchers.add(new RewardVoucher(redeemedJsonObject));
                }

                JSONObject detailsJsonObject = rewardJsonObject.getJSONObject("details");
                storeUrl = detailsJsonObject.getString("store_url");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
