package com.calreto.iap;

/**
 * A registered product as the game shows it: its code, price, currency code and name.
 */
public class ItemDetailInfo {
    /**
     * These fields are set once by the constructor and read directly within the package.
     */
    final String mItemCode;
    final String mItemPrice;
    final String mItemType;
    final String mItemName;

    public ItemDetailInfo(String itemCode, String itemPrice, String itemType, String itemName) {
        mItemCode = itemCode;
        mItemPrice = itemPrice;
        mItemType = itemType;
        mItemName = itemName;
    }
}
