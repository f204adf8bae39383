/*
 * Runs Google Play in-app purchases for a Unity app: it connects a BillingClient, consumes
 * leftover purchases, asks a remote server through Contact for an order id, opens the Play
 * purchase sheet and reports each consumed purchase back through Contact for verification. A
 * purchase goes purchaseItem, checkPurchase, queryPurchases and queryPurchasesINAPP, then the
 * order id is handed to requsetPayOrderIdCallBack, which calls querySkuDetails; the result arrives
 * in purchasesUpdatedListener and ends in consumePurchase. Steps that must wait for an async
 * result sit in the single m_CallBack slot, fired by billing setup or by the purchase query;
 * storing a new step replaces the old one. m_CurPayItem holds the one purchase in flight. Init
 * must run first, because it builds the BillingClient that the later calls use.
 */
package cn.talritec.platform.pay;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import cn.talritec.platform.Consts;
import cn.talritec.platform.Contact;
import cn.talritec.platform.GoogleContact;
import cn.talritec.platform.util.LogUtil;
import cn.talritec.platform.util.ProgressbarUtil;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能描述：定义支付 并实现支付功能
 *
 */

public class GooglePucharseVersion3 {

    private static final String TAG = "===IGPPay";

    /**
     * Built anew by every Init call through start; queryPurchases, querySkuDetails and
     * requsetPayOrderIdCallBack use it directly, so Init must come before them.
     */
    private BillingClient m_BillingClient;
    private Activity m_Activity;
    /**
     * One pending step that runs after an async stage: a retry of purchaseItem or afreshLastOrders
     * after setup, or the order-id request after the purchase query.
     */
    private OnBillingSetupFinishedCallBack m_CallBack;
    /**
     * Set only when setup returns OK. onBillingServiceDisconnected only logs, so nothing in this
     * class clears it again.
     */
    private boolean m_IsInit = false;
    private boolean m_IsStartPay = false;  //判断是否开始支付
    public Hashtable<String, Purchase> purchaseHashtable = null;

    private static GooglePucharseVersion3 instance = null;

    /**
     * Lazily creates one shared instance; Init still has to be called on it before buying.
     */
    public static GooglePucharseVersion3 getInstance() {
        if (instance == null) {
            instance = new GooglePucharseVersion3();
        }
        return instance;
    }

    public void Init(Activity activity) {
        this.purchaseHashtable = new Hashtable<>();
        m_Activity = activity;
        start();
    }

    private void start() {
        m_BillingClient = BillingClient.newBuilder(m_Activity)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();
        // The client was just built, so the connection is started here; the result arrives in
        // billingClientStateListener.
        if (!m_BillingClient.isReady()) {
            Log.i(TAG, "BillingClient: Start connection...");
            m_BillingClient.startConnection(billingClientStateListener);
        }
    }

    private BillingClientStateListener billingClientStateListener = new BillingClientStateListener() {
        @Override
        public void onBillingSetupFinished(BillingResult billingResult) {
            int responseCode = billingResult.getResponseCode();
            String debugMessage = billingResult.getDebugMessage();
            Log.d(TAG, "onBillingSetupFinished: " + responseCode + " " + debugMessage);
            // Only an OK setup marks the client ready and runs the pending step; any other code
            // leaves m_CallBack stored for a later successful setup.
            if (responseCode == BillingClient.BillingResponseCode.OK) {
                m_IsInit = true;
                if (m_CallBack != null) {
                    m_CallBack.onStepFinished();
                }
            }
        }

        @Override
        public void onBillingServiceDisconnected() {
            Log.d(TAG, "onBillingServiceDisconnected");
        }
    };

    //支付状态的监听
    private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {

            if (billingResult == null) {
                Log.wtf(TAG, "onPurchasesUpdated: null BillingResult");
                return;
            }
            int responseCode = billingResult.getResponseCode();
            String debugMessage = billingResult.getDebugMessage();


            Log.i(TAG, "onPurchasesUpdated: $responseCode $debugMessage");
            // Any purchase result, success or not, ends the pay-in-progress state.
            m_IsStartPay = false;
            switch (responseCode) {
                case BillingClient.BillingResponseCode.OK:
                    Log.i(TAG, "onPurchasesUpdated: BillingClient.BillingResponseCode.OK  ,clear m_CurPayItem size:" + list.size());
                    // Only the first purchase is consumed here. Any others remain unconsumed until
                    // queryPurchasesINAPP, which consumes every purchase it finds.
                    Purchase purchase = list.get(0);
                    Log.d(TAG, "buy success  purchase orderid : " + purchase.getAccountIdentifiers().getObfuscatedAccountId() + " " + m_CurPayItem.orderId);
                    // The item's skuType is the INAPP constant set in purchaseItem, so
                    // consumePurchase takes its consume path and then reports the purchase to the
                    // server.
                    consumePurchase(m_CurPayItem.skuType, list.get(0));
                    // Clearing the item makes a later querySkuDetails return early until
                    // purchaseItem creates a new one.
                    m_CurPayItem = null;
                    break;

                // On cancel the toast is shown but m_CurPayItem is kept; the next purchaseItem
                // replaces it anyway.
                case BillingClient.BillingResponseCode.USER_CANCELED: {
                    Log.i(TAG, "onPurchasesUpdated: User canceled the purchase");
                    Toast.makeText(UnityPlayer.currentActivity, "用戶取消", Toast.LENGTH_SHORT).show();
                }
                break;
                case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                    Log.i(TAG, "onPurchasesUpdated: The user already owns this item");
                    break;
                case BillingClient.BillingResponseCode.DEVELOPER_ERROR: {
                    Log.e(TAG, "onPurchasesUpdated: Developer error means that Google Play " +
                            "does not recognize the configuration. If you are just getting started, " +
                            "make sure you have configured the application correctly in the " +
                            "Google Play Console. The SKU product ID must match and the APK you " +
                            "are using must be signed with release keys."
                    );
                }
                break;
            }
        }
    };

    private GooglePaymentItem m_CurPayItem;

    //点击支付
    /**
     * @param pack 选择的支付档位
     * @param productId 对应的谷歌的内购id
     */
    public void purchaseItem(int pack, String productId) {
        try {
            LogUtil.log(TAG,"sssssssssssssssssss");

            if (!m_IsInit) {
                // There is a single pending step. On the next successful billing setup it reruns
                // this purchase with the same pack and productId.
                m_CallBack = new OnBillingSetupFinishedCallBack() {
                    @Override
                    public void onStepFinished() {
                        purchaseItem(pack, productId);
                    }
                };
                GoogleContact.getInstance().Connection();
                return;
            }

            // Drops the retry step so it cannot fire twice; checkPurchase stores its own step
            // next.
            m_CallBack = null;

            // Each call replaces the current item. The pack id is sent to the server, and productId
            // is the Play product id.
            m_CurPayItem = new GooglePaymentItem();
            // For example, purchaseItem(3, "gem") gives id 3, skuType INAPP and sku "gem"; later
            // the server is asked for an order id for pack 3.
            m_CurPayItem.id = pack;
            m_CurPayItem.skuType = BillingClient.ProductType.INAPP;
            m_CurPayItem.sku = productId;

            LogUtil.log(TAG, "请求支付 ：" + pack + "     " + productId);

            checkPurchase();
        } catch (Exception ex) {
            // Any exception while setting up the purchase ends it with a toast and the pay flag
            // reset.
            Toast.makeText(UnityPlayer.currentActivity, "檢索訂單列表失敗，請稍候重試", Toast.LENGTH_SHORT).show();
            ex.printStackTrace();
            m_IsStartPay = false;
        }
    }

    /**
     * 请求支付  首先查询并消耗未消耗的订单，再获取订单id
     */
    private void checkPurchase() {
        Log.d(TAG, "请求支付 ：" + m_CurPayItem.id + "     " + m_CurPayItem.sku);
        m_CallBack = null;
        // The order-id request is stored as the pending step so that it runs only after the INAPP
        // purchase query has answered and leftover purchases were sent to consumption.
        m_CallBack = new OnBillingSetupFinishedCallBack() {
            @Override
            public void onStepFinished() {
                /**
                 * 向外网获取订单id
                 */

                Contact.getInstance().getPayOrderIdV3(m_CurPayItem.id);
            }
        };
        queryPurchases();
    }

    public void queryPurchases() {
        // Only logs when the client is not ready; the query is still attempted, and a failure
        // there lands in the catch of queryPurchasesINAPP.
        if (!m_BillingClient.isReady()) {
            Log.e(TAG, "queryPurchases: BillingClient is not ready");
        }
        // The loading view stays up until an error path in requsetPayOrderIdCallBack or
        // queryPurchasesINAPP hides it.
        ProgressbarUtil.showLoadingView("支付中，請耐心等待");
        Log.d(TAG, "queryPurchases: INAPP && SUBS");
        queryPurchasesINAPP();
    }

    //  查询未消耗掉的的 INAPP
    private void queryPurchasesINAPP() {
        try {
            m_BillingClient.queryPurchasesAsync(
                    QueryPurchasesParams.newBuilder()
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build(),
                    new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                            Log.d(TAG, "queryPurchases: INAPP  count :" + (list == null ? 0 : list.size()));
                            // A null or empty list skips consumption but still reaches the pending
                            // step below.
                            if (list != null && list.size() > 0) {
                                for (int i = 0; i < list.size(); i++) {
                                    consumePurchase(BillingClient.ProductType.INAPP, list.get(i));
                                }
                            }
                            // The step runs at most once per stored callback and is then cleared,
                            // so a later query from afreshLastOrders does not ask for another
                            // order id. The consume calls above are async, so this step can run
                            // before they finish.
                            if (m_CallBack != null) {
                                m_CallBack.onStepFinished();
                                m_CallBack = null;
                            }
                        }
                    });

        } catch (Exception e) {
            e.printStackTrace();
            if (m_IsStartPay) {
                ProgressbarUtil.hideLoadingView();
                m_IsStartPay = false;
            }
        }
    }



    private void consumePurchase(String skuType, Purchase overduePurchase) {

        Log.d(TAG, "comsumePurchase params : " + skuType);
        // Only INAPP purchases are consumed and reported; any other type is ignored.
        if (skuType == BillingClient.ProductType.INAPP) {
            Log.d(TAG, "comsumePurchase BillingClient.ProductType.INAPP ");
            ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(overduePurchase.getPurchaseToken()).build();
            m_BillingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String s) {
                    int responseCode = billingResult.getResponseCode();
                    // The server is told only after a successful consume. If consumption fails,
                    // the purchase stays owned and the next queryPurchasesINAPP finds it again.
                    if (responseCode == BillingClient.BillingResponseCode.OK) {
                        Log.d(TAG, "onConsumeResponse: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
                        HashMap<String, String> params = new HashMap<>();
                        params.put("purchaseData", overduePurchase.getOriginalJson());  //购买单的json；
                        params.put("signatureData", overduePurchase.getSignature());   //购买单的签名信息；
                        params.put("developerPayload", overduePurchase.getAccountIdentifiers().getObfuscatedAccountId());
                        Contact.getInstance().verifyPayOrderNotifyV3(params);
                    }
                }
            });
        }
    }

    /**
     * Needs m_CurPayItem with sku, skuType and orderId filled in, which requsetPayOrderIdCallBack
     * does just before calling it; without an item it does nothing.
     */
    public void querySkuDetails() {
        if (m_CurPayItem == null) {
            return;
        }
        Log.d(TAG, "querySkuDetails : " + m_CurPayItem.sku + "   " + m_CurPayItem.skuType);

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(
                                ImmutableList.of(
                                        QueryProductDetailsParams.Product.newBuilder()
                                                .setProductId(m_CurPayItem.sku)
                                                .setProductType(m_CurPayItem.skuType)
                                                .build()))
                        .build();


//        查询商品详情
        m_BillingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                new ProductDetailsResponseListener() {
                    public void onProductDetailsResponse(BillingResult billingResult,
                                                         List<ProductDetails> productDetailsList) {
                        // Only the first returned product is used; an empty result ends with a
                        // failure toast and no billing flow.
                        if(productDetailsList.size() > 0){
                        ProductDetails productDetails = productDetailsList.get(0);
                        Log.i(TAG, "onSkuDetailsResponse:  productDetails :" + productDetails.getProductId());
                        Log.i(TAG, "onSkuDetailsResponse:  m_CurPayItem.sku :" + m_CurPayItem.sku);

                        ImmutableList productDetailsParamsList =
                                    ImmutableList.of(
                                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                                    .setProductDetails(productDetails)
                                                    .build()
                                    );


                            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                    .setProductDetailsParamsList(productDetailsParamsList)
                                    .setObfuscatedAccountId(m_CurPayItem.orderId).build();
//                                启动Google支付窗口
                            BillingResult launchResult = m_BillingClient.launchBillingFlow(m_Activity, billingFlowParams);
                            Log.d(TAG, "queryProductDetailsAsync BillingResult : " + launchResult.getResponseCode() + "         " +launchResult.getDebugMessage());
                        } else {
                            Toast.makeText(UnityPlayer.currentActivity, "購買失敗", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
        );


    }




    /**
     * Consts.SUCCESS leads to storing the order id and launching the purchase; any other result
     * hides the loading view and shows a failure toast.
     */
    public void requsetPayOrderIdCallBack(int res, JSONObject orderObj) throws JSONException {
        // Success means the server issued an order id; any other value ends the payment with a
        // failure toast.
        if (res == Consts.SUCCESS) {
            try{
                if (!m_BillingClient.isReady()) {
                    Toast.makeText(UnityPlayer.currentActivity, "購買失敗", Toast.LENGTH_SHORT).show();
                    return;
                }

                // getString throws when "OrderID" is absent; the catch below turns that into a
                // failure toast with the loading view hidden.
                m_CurPayItem.orderId = orderObj.getString("OrderID");

                querySkuDetails();
                Log.i(TAG, "orderId : " + orderObj.getString("OrderID"));
            } catch (Exception ex) {
                ProgressbarUtil.hideLoadingView();
                Toast.makeText(UnityPlayer.currentActivity, "購買失敗", Toast.LENGTH_SHORT).show();
                ex.printStackTrace();
                m_IsStartPay = false;
            }
        } else {
            ProgressbarUtil.hideLoadingView();
            Toast.makeText(UnityPlayer.currentActivity, "購買失敗", Toast.LENGTH_SHORT).show();
            m_IsStartPay = false;
        }
    }

    /**
     * 补单
     */
    public void afreshLastOrders() {
        // With no pending order step it only consumes and reports leftover INAPP purchases, so
        // earlier purchases get delivered without starting a new one. Before setup it stores
        // itself as the retry step and asks for a connection.
        if (!m_IsInit) {
            m_CallBack = new OnBillingSetupFinishedCallBack() {
                @Override
                public void onStepFinished() {
                    afreshLastOrders();
                }
            };
            GoogleContact.getInstance().Connection();
            return;
        }
        m_CallBack = null;
        queryPurchasesINAPP();
    }

    /**
     * Purchase in progress: id is the pack sent to the server, sku the Play product id, skuType
     * the product type passed to product query and consume, and orderId the server order id filled
     * in by requsetPayOrderIdCallBack.
     */
    class GooglePaymentItem {
        public int id;
        public double price;
        public String sku;
        public String skuType;
        public String orderId;
    }

    /**
     * Single-method step stored in m_CallBack and run once its async stage has finished.
     */
    public interface OnBillingSetupFinishedCallBack {
        void onStepFinished();
    }
}
