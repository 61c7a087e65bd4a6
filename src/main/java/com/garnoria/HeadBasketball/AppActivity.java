package com.garnoria.HeadBasketball;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

/**
 * The game's activity. It starts billing and keeps the prices and grants that MyBillingImpl
 * reports, by MySku index, for the game's scenes.
 */
public class AppActivity extends Activity {

    static final String TAG = "HeadBasketball";

    // MySku 인덱스별 가격, 소비성 지급 횟수, 비소비성 보유 여부
    String[] m_strPrices = new String[MySku.getSkuSize()];
    int[] m_iConsumableCounts = new int[MySku.getSkuSize()];
    boolean[] m_bNonConsumableOwned = new boolean[MySku.getSkuSize()];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        MyBillingImpl.getInstance(this, MySku.SKU_TYPE_NON_CONSUMABLE);
    }

    public void billingSetPrice(int index, String price) {
        Log.d(TAG, "billingSetPrice - index : " + index + ", price : " + price);
        m_strPrices[index] = price;
    }

    public void billingCompleteIAP(int index) {
        Log.d(TAG, "billingCompleteIAP - index : " + index);
        m_iConsumableCounts[index]++;
    }

    public void billingCompleteIAPNonConsumable(int index, int skuType) {
        Log.d(TAG, "billingCompleteIAPNonConsumable - index : " + index + ", skuType : " + skuType);
        m_bNonConsumableOwned[index] = true;
    }
}
