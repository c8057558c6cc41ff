// Stand-in for the in-app billing helper.
package tv.calriza.kyawasta.billing;

/**
 * Stand-in for the in-app billing helper's purchase record.
 */
public class Purchase {

    private final String mSku;
    private final String mOrderId;
    private final String mDeveloperPayload;
    private final int mPurchaseState;

    public Purchase(String sku, String orderId, String developerPayload, int purchaseState) {
        mSku = sku;
        mOrderId = orderId;
        mDeveloperPayload = developerPayload;
        mPurchaseState = purchaseState;
    }

    public String getSku() {
        return mSku;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public int getPurchaseState() {
        return mPurchaseState;
    }

    @Override
    public String toString() {
        return "Purchase: " + mSku + " " + mOrderId;
    }
}
