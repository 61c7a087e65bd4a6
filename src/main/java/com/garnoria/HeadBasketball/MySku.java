/*
 * Fixes the game's products in declaration order, each constant pairing a store id with a
 * consumable or non-consumable type. The static helpers expose that order as integer indexes, an
 * array size and the list of consumable ids.
 */
package com.garnoria.HeadBasketball;

import java.util.ArrayList;
import java.util.List;

/**
 * The game's in-app products. MyBillingImpl hands their positions in this order to AppActivity as
 * the item index.
 */
public enum MySku {
    /**
     * Order is the index: moving or inserting a constant shifts every price and grant slot keyed
     * by position.
     */
    COIN_PACK_SMALL("coin_pack_small", MySku.SKU_TYPE_CONSUMABLE),
    COIN_PACK_LARGE("coin_pack_large", MySku.SKU_TYPE_CONSUMABLE),
    REMOVE_ADS("remove_ads", MySku.SKU_TYPE_NON_CONSUMABLE);

    public static final int SKU_TYPE_CONSUMABLE = 0;
    public static final int SKU_TYPE_NON_CONSUMABLE = 1;

    private final String sku;
    private final int skuType;

    MySku(String sku, int skuType) {
        this.sku = sku;
        this.skuType = skuType;
    }

    public String getSku() {
        return sku;
    }

    // 소비성 상품의 SKU 목록
    public static List<String> getAllConsumaleSku() {
        List<String> skus = new ArrayList<>();
        for (MySku mySku : values()) {
            if (mySku.skuType == SKU_TYPE_CONSUMABLE) {
                skus.add(mySku.sku);
            }
        }
        return skus;
    }

    public static boolean isNonConsumableType(int skuType) {
        return skuType == SKU_TYPE_NON_CONSUMABLE;
    }

    public static int getSkuSize() {
        return values().length;
    }

    /**
     * An index outside 0 to getSkuSize()-1 throws ArrayIndexOutOfBoundsException.
     */
    public static String getSkuByIndex(int index) {
        return values()[index].sku;
    }
}
