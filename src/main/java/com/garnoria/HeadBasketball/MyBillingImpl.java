/*
 * Connects the app to Google Play Billing through one shared instance, loads prices for the in-app
 * products listed by MySku, and gives purchased items to AppActivity by their MySku index. The
 * constructor builds the SKU list and the per-SKU LiveData maps, then starts the connection. A
 * successful setup triggers a price query and a purchase restore, and a failed one retries with
 * doubling delays on a main-thread handler. Purchases from both the purchase-update callback and
 * the restore query pass through processPurchaseList. It checks signatures, posts per-SKU state,
 * and then consumes auto-consumable items or acknowledges or restores non-consumable ones,
 * depending on m_iCheckPriceSkuType. Items are granted only in the consume or acknowledge
 * callbacks, or directly for purchases that are already acknowledged.
 */
package com.garnoria.HeadBasketball;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Acts as its own purchase-update, connection-state and SKU-details listener, so every
 * asynchronous result from the BillingClient comes back to the methods of this one object.
 */
public class MyBillingImpl implements
        PurchasesUpdatedListener, BillingClientStateListener, SkuDetailsResponseListener {

    // 재조회 시간
    private static final long SKU_DETAILS_REQUERY_TIME = 4 * 60 * 60 * 1000L;
    // 연결 재시도의 최대 지연 시간
    private static final long RECONNECT_TIMER_MAX_TIME_MILLISECONDS = 1000L * 60L * 15L; // 15 minutes
    // 연결 재시도의 시작 지연 시간.
    private static final long RECONNECT_TIMER_START_MILLISECONDS = 1L * 1000L;

    static final String TAG = "HeadBasketball-Billing4";

    /**
     * Volatile so that the unsynchronized first null check in getInstance sees a fully constructed
     * instance published by another thread.
     */
    private static volatile MyBillingImpl sInstance = null;

    /**
     * Built lazily by startBillingSetup and then reused, so repeated setup calls only reconnect
     * and never create a second client.
     */
    private BillingClient billingClient = null;
    /**
     * Current backoff delay: 1000 ms at start, doubled after each scheduled retry and capped at
     * 900000 ms, then reset to 1000 ms after a successful setup.
     */
    private long reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS;
    // 마지막으로 SkuDetails 응답을 받은 시각
    private long skuDetailsResponseTime = -SKU_DETAILS_REQUERY_TIME;
    /**
     * Set true after an OK setup and false on disconnect; the shown methods do not read it before
     * calling the client.
     */
    private boolean billingSetupComplete = false;
    /**
     * Static and bound to the main looper, so delayed reconnect attempts always run on the UI
     * thread.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    // SKU 목록
    private List<String> knownInappSKUs = null;
    private List<String> knownSubscriptionSKUs = null;
    private Set<String> knownAutoConsumeSKUs = null;
    /**
     * One state LiveData per known SKU; a missing key is how the class detects an SKU that is not
     * in its own list.
     */
    private final Map<String, MutableLiveData<SkuState>> skuStateMap = new HashMap<>();
    /**
     * Same keys as skuStateMap; each value holds the latest SkuDetails for its SKU and is the only
     * source launchBillingFlow reads from.
     */
    private final Map<String, MutableLiveData<SkuDetails>> skuDetailsLiveDataMap = new HashMap<>();
    // 소비 진행 중인 구매를 저장, 구매한 품목의 중복 소비를 방지하기 위해 사용.
    private final Set<Purchase> purchaseConsumptionInProcess = new HashSet<>();

    // 결제 진행 플로우를 관리 (일반적으로 UI를 업데이트하여 사용자가 다른 구매 결제를 시작하지 못하도록 함)
    private final MutableLiveData<Boolean> billingFlowInProcess = new MutableLiveData<>();

    /**
     * Receives prices and item grants by MySku index; getInstance never replaces it after the
     * first construction.
     */
    private AppActivity appActivity;
    public int m_iCheckPriceSkuType = 0;    // 비소비성 상품 여부 판정에 쓰는 SKU 타입

    /**
     * Order matters: the SKU list must exist before initializeLiveData builds maps from it, and
     * the auto-consume set must be filled before startBillingSetup, because the connection
     * callbacks process purchases against both.
     */
    private MyBillingImpl(AppActivity appActivity, int checkPriceSkuType) {
        Log.d(TAG, "MyBillingImpl");
        // 이곳에 SKU 상수 등록
        if (knownInappSKUs == null) {
            knownInappSKUs = new ArrayList<>();
            int i = 1;
            // List order follows MySku.values(); the counter i exists only for logging.
            for (MySku mySku : MySku.values()) {
                Log.d(TAG, "MySku i = " + i + ", = " + mySku.getSku());
                knownInappSKUs.add(mySku.getSku());
                i++;
            }
        }
        if (knownSubscriptionSKUs == null) {
            knownSubscriptionSKUs = new ArrayList<>();
        }

        this.appActivity = appActivity;

        // LiveData 초기화
        initializeLiveData();
        // MySku에서 자동 소비 가능한 SKU를 가져옴.
        knownAutoConsumeSKUs = new HashSet<>(MySku.getAllConsumaleSku());

        m_iCheckPriceSkuType = checkPriceSkuType;
        startBillingSetup();
    }

    // 인스턴스는 없을 때 1회만 생성한다.
    public static MyBillingImpl getInstance(AppActivity appActivityRef, int checkPriceSkuType) {
        Log.d(TAG, "getInstance");
        if (sInstance == null) {
            synchronized (MyBillingImpl.class) {
                if (sInstance == null) {
                    Log.d(TAG, "getInstance - 없어서 빌링 생성");
                    sInstance = new MyBillingImpl(appActivityRef, checkPriceSkuType);
                }
            }
        } else { // 이미 있으면 재 호출만 해준다. 굳이 중복생성 할 필요가 없다.
            Log.d(TAG, "getInstance - 이미 있어서 빌링 셋업");
            sInstance.m_iCheckPriceSkuType = checkPriceSkuType;
            sInstance.startBillingSetup();
        }

        return sInstance;
    }

    // BillingClient 생성 후 결제 서비스 연결 시작
    public void startBillingSetup() {
        if (billingClient == null) {
            // enablePendingPurchases lets Play return PENDING purchases, which processPurchaseList
            // records as pending state without granting anything.
            billingClient = BillingClient.newBuilder(appActivity)
                    .setListener(this)
                    .enablePendingPurchases()
                    .build();
        }

        // Runs on every call, including repeat calls from getInstance; the result arrives in
        // onBillingSetupFinished or onBillingServiceDisconnected.
        billingClient.startConnection(this);
    }

    // 연결 설정에 성공하면 구매 가능한 제품 및 이전 구매 내역 쿼리
    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {

        int responseCode = billingResult.getResponseCode();

        Log.d(TAG, "onBillingSetupFinished: code : " + responseCode
                + " / message : " + billingResult.getDebugMessage());

        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK: {
                // Resetting the delay here means the next disconnect starts backing off from 1
                // second again instead of from the last, longer delay.
                reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS;
                billingSetupComplete = true;
                // 판매품목 갱신
                querySkuDetailsAsync();
                // 기존 구입내역 리스토어
                refreshPurchasesAsync();
                break;
            }
            default: {
                // Any non-OK setup code, including temporary ones, schedules another connection
                // attempt instead of giving up.
                retryBillingServiceConnectionWithExponentialBackoff();
                break;
            }
        }
    }

    /**
     * 인앱 결제 연산이 종료될때마다 자동 호출.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult,List<Purchase> purchases) {
        Log.d(TAG, "onPurchasesUpdated");
        Log.d(TAG, "BillingResult [" + billingResult.getResponseCode() + "]: " + billingResult.getDebugMessage());

        switch (billingResult.getResponseCode()) {
            case BillingClient.BillingResponseCode.OK: {
                Log.d(TAG, "onPurchasesUpdated : OK");
                // The OK path with a list returns early, so billingFlowInProcess is reset to false
                // only by the other outcomes below.
                if (purchases != null) {
                    // Passing null for knownSkus means this update only adds or changes states and
                    // never marks other SKUs as unpurchased, unlike a full refresh.
                    processPurchaseList(purchases, null);
                    return;
                } else {
                    Log.d(TAG, "Null Purchase List Returned from OK response!");
                }
                break;
            }
            case BillingClient.BillingResponseCode.USER_CANCELED: {
                Log.d(TAG, "onPurchasesUpdated : USER_CANCELED");
                Log.i(TAG, "onPurchasesUpdated: User canceled the purchase");
                break;
            }
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED: {
                Log.d(TAG, "onPurchasesUpdated : ITEM_ALREADY_OWNED");
                Log.i(TAG, "onPurchasesUpdated: The user already owns this item");
                break;
            }
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR: {
                Log.d(TAG, "onPurchasesUpdated : DEVELOPER_ERROR");
                Log.e(TAG, "onPurchasesUpdated: Developer error means that Google Play " +
                        "does not recognize the configuration. If you are just getting started, " +
                        "make sure you have configured the application correctly in the " +
                        "Google Play Console. The SKU product ID must match and the APK you " +
                        "are using must be signed with release keys."
                );
                break;
            }
            default:
                Log.d(TAG, "BillingResult [" + billingResult.getResponseCode() + "]: " + billingResult.getDebugMessage());
        }
        billingFlowInProcess.postValue(false);
    }

    /**
     * 구매 목록을 검증하고 SKU 상태를 갱신한 뒤, 소비 또는 승인 처리를 한다.
     * knownSkus가 주어지면 목록에 없는 SKU는 미구매 상태로 바꾼다.
     */
    private void processPurchaseList(List<Purchase> purchases, List<String> knownSkus) {
        Log.d(TAG, "processPurchaseList");
        // Collects SKUs seen in this list whatever their purchase state or signature result, so
        // the reset step at the end leaves them alone.
        Set<String> purchasedSkus = new HashSet<>();
        if (null != purchases) {
            for (Purchase purchase : purchases) {
                // 구매한 sku를 기록해 둔다. (등록된 SKU인지 검증)
                for (String sku : purchase.getSkus()) {
                    // An SKU with no state LiveData is not one of ours; it is logged and left out
                    // of purchasedSkus, but the purchase itself is still processed below.
                    if (skuStateMap.get(sku) == null) {
                        Log.e(TAG, "Unknown SKU " + sku + ". Check to " +
                                "make sure SKU matches SKUS in the Play developer console.");
                        continue;
                    }
                    purchasedSkus.add(sku);
                }
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    Log.d(TAG, "processPurchaseList - PURCHASED : sky = " + purchase.getSkus());
                    // A purchase that fails verification gets no state update and no consume or
                    // acknowledge call.
                    if (!isSignatureValid(purchase)) {
                        Log.e(TAG, "Invalid signature on purchase. Check to make " +
                                "sure your public key is correct.");
                        continue;
                    }
                    // State is posted before consuming or acknowledging, so observers see
                    // PURCHASED even if the follow-up call later fails.
                    setSkuStateFromPurchase(purchase);  // 해당 상품의 상태를 구입상태로 바꾼다.

                    // 하나의 구매 안에 소비성과 비소비성 SKU가 섞여 있으면 소비하지 않는다.
                    boolean isConsumable = false;
                    // The flag becomes true at a consumable SKU; a non-consumable SKU seen after
                    // that clears it and stops the loop. Example: SKUs [coins, removeAds] with
                    // only coins auto-consumable gives false, so the purchase is not consumed.
                    for (String sku : purchase.getSkus()) {
                        if (knownAutoConsumeSKUs.contains(sku)) {
                            isConsumable = true;
                        } else {
                            if (isConsumable) {
                                Log.e(TAG, "Purchase cannot contain a mixture of consumable" +
                                        "and non-consumable items: " + purchase.getSkus().toString());
                                isConsumable = false;
                                break;
                            }
                        }
                    }
                    // 소비성 아이템은 소비 후 지급한다.
                    if (isConsumable) {
                        Log.d(TAG, "processPurchaseList - isConsumable");

                        // Consumable items are granted only after Play confirms consumption,
                        // inside consumePurchase's callback.
                        consumePurchase(purchase);
                    }
                    // 비소비성 아이템은 승인이 필요하다.
                    else {
                        // 아직 승인되지 않은 구매는 승인 후 지급한다.
                        if (isConsumable == false && purchase.isAcknowledged() == false &&
                                MySku.isNonConsumableType(m_iCheckPriceSkuType)) {
                            Log.d(TAG, "processPurchaseList - !isAcknowledged");

                            // This branch runs only for a PURCHASED, unacknowledged purchase and
                            // only when MySku.isNonConsumableType accepts the current
                            // m_iCheckPriceSkuType; otherwise a non-consumable purchase is left as
                            // is.
                            AcknowledgePurchaseParams acknowledgePurchaseParams =
                                    AcknowledgePurchaseParams.newBuilder()
                                            .setPurchaseToken(purchase.getPurchaseToken())
                                            .build();
                            AcknowledgePurchaseResponseListener listener = new AcknowledgePurchaseResponseListener() {
                                @Override
                                public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                                    Log.d(TAG, "processPurchaseList - onAcknowledgePurchaseResponse");
                                    // On a failed acknowledgement nothing is granted, and the
                                    // purchase stays unacknowledged for the next refresh to try
                                    // again.
                                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                        // The purchase has been acknowledged.
                                        // Grant entitlement to the user.
                                        for (String sku : purchase.getSkus()) {
                                            Log.d(TAG, "processPurchaseList - onAcknowledgePurchaseResponse - sku :" + sku);
                                            setSkuState(sku, SkuState.SKU_STATE_PURCHASED_AND_ACKNOWLEDGED);
                                            Log.d(TAG, "논커슈머블 지급 준비2  - sku : " + sku);
                                            // Finds the SKU's position in MySku by comparing
                                            // strings at each index, and grants using that index.
                                            // An SKU that is not in MySku grants nothing.
                                            for (int i = 0; i < MySku.getSkuSize(); i++) {
                                                Log.d(TAG, "MySku.getSkuByIndex(i) : " + MySku.getSkuByIndex(i));
                                                if (MySku.getSkuByIndex(i).equals(sku)) {
                                                    Log.d(TAG, "논커슈머블 지급!!! = " + MySku.getSkuByIndex(i) + ", index = " + i);
                                                    appActivity.billingCompleteIAPNonConsumable(i, m_iCheckPriceSkuType);
                                                }
                                            }
                                        }

                                    }
                                }
                            };
                            billingClient.acknowledgePurchase(acknowledgePurchaseParams, listener);
                        }
                        // 이미 승인된 구매는 리스토어로 다시 지급한다.
                        else if (isConsumable == false && purchase.isAcknowledged() == true &&
                                MySku.isNonConsumableType(m_iCheckPriceSkuType)) {
                            // Already-acknowledged purchases are granted again directly, without a
                            // Play call, so each refresh re-delivers owned non-consumable items to
                            // AppActivity.
                            Log.d(TAG, "processPurchaseList - isAcknowledged - 논컨슈머블 리스토어");

                            for (String sku : purchase.getSkus()) {
                                Log.d(TAG, "processPurchaseList - onAcknowledgePurchaseResponse - sku :" + sku);
                                Log.d(TAG, "논커슈머블 리스토어 준비2  - sku : " + sku);
                                for (int i = 0; i < MySku.getSkuSize(); i++) {
                                    Log.d(TAG, "MySku.getSkuByIndex(i) : " + MySku.getSkuByIndex(i));
                                    if (MySku.getSkuByIndex(i).equals(sku)) {
                                        Log.d(TAG, "논커슈머블 리스토어!!! = " + MySku.getSkuByIndex(i) + ", index = " + i);
                                        appActivity.billingCompleteIAPNonConsumable(i, m_iCheckPriceSkuType);
                                    }
                                }
                            }
                        }
                    }

                } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                    // PENDING purchases only update state; no grant happens until a later update
                    // reports them as PURCHASED.
                    setSkuStateFromPurchase(purchase);
                } else {
                    setSkuStateFromPurchase(purchase);
                }
            }
        } else {
            Log.d(TAG, "Empty purchase list.");
        }
        // Clear purchase state of anything that didn't come with this purchase list if this is
        // part of a refresh.
        if (null != knownSkus) {
            // Only for a full refresh: every known SKU missing from the returned list is set back
            // to unpurchased, so ownership dropped on the Play side is reflected locally.
            for (String sku : knownSkus) {
                if (!purchasedSkus.contains(sku)) {
                    setSkuState(sku, SkuState.SKU_STATE_UNPURCHASED);
                }
            }
        }
    }

    // SkuDetails 조회 결과를 받아 LiveData와 가격을 갱신한다.
    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        Log.d(TAG, "onSkuDetailsResponse");
        int response = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        switch (response) {
            case BillingClient.BillingResponseCode.OK: {
                Log.i(TAG, "onSkuDetailsResponse: code : " + response
                        + " / message : " + billingResult.getDebugMessage());
                // An OK response can still carry an empty list, for example when none of the
                // requested SKUs are published; that case only logs.
                if (null != skuDetailsList && !skuDetailsList.isEmpty()) {
                    // 불러온 데이터를 SKU 키로 찾아 값을 설정
                    for (SkuDetails skuDetails : skuDetailsList) {
                        String sku = skuDetails.getSku();
                        MutableLiveData<SkuDetails> detailsMutableLiveData = skuDetailsLiveDataMap.get(sku);
                        if (null != detailsMutableLiveData) {
                            Log.d(TAG, "onSkuDetailsResponse - postValue : " + skuDetails);
                            // postValue delivers on the main thread later, so getValue in
                            // launchBillingFlow may still return null right after this call.
                            detailsMutableLiveData.postValue(skuDetails);

                            // Prices go to AppActivity by MySku index, matched by string
                            // comparison in the same way as grants; getPrice is the formatted
                            // price text from Play.
                            for (int i = 0; i < MySku.getSkuSize(); i++) {
                                if (MySku.getSkuByIndex(i).equals(sku)) {
                                    appActivity.billingSetPrice(i, skuDetails.getPrice());
                                }
                            }
                        } else {
                            Log.e(TAG, "Unknown sku: " + sku);
                        }
                    }
                } else {
                    Log.e(TAG, "onSkuDetailsResponse: " +
                            "Found null or empty SkuDetails. " +
                            "Check to see if the SKUs you requested are correctly published " +
                            "in the Google Play Console.");
                }
                break;
            }
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
            case BillingClient.BillingResponseCode.ERROR:
                Log.e(TAG, "onSkuDetailsResponse: " + response + " " + debugMessage);
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                Log.i(TAG, "onSkuDetailsResponse: " + response + " " + debugMessage);
                break;
            // These response codes are not expected.
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
            default:
                Log.wtf(TAG, "onSkuDetailsResponse: " + response + " " + debugMessage);
        }
        // A failed query sets the timestamp back to minus the requery time, so the next observer
        // activation queries again at once.
        if (response == BillingClient.BillingResponseCode.OK) {
            skuDetailsResponseTime = SystemClock.elapsedRealtime();
        } else {
            skuDetailsResponseTime = -SKU_DETAILS_REQUERY_TIME;
        }
    }

    // 보유 중인 인앱 구매 내역을 조회해 리스토어한다.
    public void refreshPurchasesAsync() {
        Log.d(TAG, "refreshPurchasesAsync");
        PurchasesResponseListener responseListener = new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
                Log.d(TAG, "refreshPurchasesAsync - onQueryPurchasesResponse");
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    Log.e(TAG, "Problem getting purchases: " + billingResult.getDebugMessage());
                } else {
                    Log.d(TAG, "refreshPurchasesAsync - processPurchaseList");
                    Log.d(TAG, "billingResult.getResponseCode() = " + billingResult.getResponseCode());
                    Log.d(TAG, "list = " + list);
                    // Uses the full in-app list as knownSkus, so SKUs absent from this result are
                    // reset to unpurchased.
                    processPurchaseList(list, knownInappSKUs);
                }
            }
        };
        // Only INAPP purchases are queried; subscription SKUs are never restored here.
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, responseListener);

        Log.d(TAG, "Refreshing purchases started.");
    }

    /**
     * 연결 설정 완료 때와, SkuDetails 정보가 오래되었을 때 호출된다.
     */
    private void querySkuDetailsAsync() {
        Log.d(TAG, "querySkuDetailsAsync");

        // The subscription list is created empty and never filled in this class, so in practice
        // only the INAPP query is sent and onSkuDetailsResponse receives its result.
        if (knownInappSKUs != null && !knownInappSKUs.isEmpty()) {
            Log.d(TAG, "querySkuDetailsAsync - INAPP - knownInappSKUs.size() = " + knownInappSKUs.size());
            SkuDetailsParams inappSkuDetailsParams = SkuDetailsParams.newBuilder()
                    .setType(BillingClient.SkuType.INAPP)
                    .setSkusList(knownInappSKUs)
                    .build();
            billingClient.querySkuDetailsAsync(inappSkuDetailsParams, this);
        }
        if (knownSubscriptionSKUs != null && !knownSubscriptionSKUs.isEmpty()) {
            Log.d(TAG, "querySkuDetailsAsync - SUBS");
            SkuDetailsParams subscriptionSkuDetailsParams = SkuDetailsParams.newBuilder()
                    .setType(BillingClient.SkuType.SUBS)
                    .setSkusList(knownSubscriptionSKUs)
                    .build();
            billingClient.querySkuDetailsAsync(subscriptionSkuDetailsParams, this);
        }
    }

    /**
     * Verifies whether signature is valid.
     */
    private boolean isSignatureValid(@NonNull Purchase purchase) {
        Log.d(TAG, "isSignatureValid");

        // Checks the signature against the raw purchase JSON with MySecurity; a false result makes
        // processPurchaseList skip the purchase.
        return MySecurity.verifyPurchase(purchase.getOriginalJson(), purchase.getSignature());
    }

    // 품목의 상태 변경
    private void setSkuState(@NonNull String sku, SkuState newSkuState) {
        Log.d(TAG, "setSkuState - sku : " + sku + ", newSkuState : " + newSkuState);
        // Posts asynchronously; unknown SKUs are only logged, so callers may pass any string.
        MutableLiveData<SkuState> skuStateLiveData = skuStateMap.get(sku);
        if (null == skuStateLiveData) {
            Log.e(TAG, "Unknown SKU " + sku + ". Check to make sure SKU matches SKUS in the Play developer console.");
        } else {
            Log.d(TAG, "setSkuState - skuStateLiveData");
            skuStateLiveData.postValue(newSkuState);
        }
    }

    /** Iterate SKUs in a purchase (could be more than one) and set state. */
    private void setSkuStateFromPurchase(@NonNull Purchase purchase) {
        Log.d(TAG, "setSkuStateFromPurchase");
        for (String purchaseSku : purchase.getSkus()) {
            MutableLiveData<SkuState> skuStateLiveData = skuStateMap.get(purchaseSku);
            if (null == skuStateLiveData) {
                Log.e(TAG, "Unknown SKU " + purchaseSku
                        + ". Check to make sure SKU matches SKUS in the Play developer console.");
            } else {
                // Maps the Play state to local state. PURCHASED splits on the acknowledged flag,
                // and any unlisted state leaves the LiveData unchanged.
                switch (purchase.getPurchaseState()) {
                    case Purchase.PurchaseState.PENDING:
                        skuStateLiveData.postValue(SkuState.SKU_STATE_PENDING);
                        break;
                    case Purchase.PurchaseState.UNSPECIFIED_STATE:
                        skuStateLiveData.postValue(SkuState.SKU_STATE_UNPURCHASED);
                        break;
                    case Purchase.PurchaseState.PURCHASED:
                        if (purchase.isAcknowledged()) {
                            skuStateLiveData.postValue(SkuState.SKU_STATE_PURCHASED_AND_ACKNOWLEDGED);
                        } else {
                            skuStateLiveData.postValue(SkuState.SKU_STATE_PURCHASED);
                        }
                        break;
                    default:
                        Log.e(TAG, "Purchase in unknown state: " + purchase.getPurchaseState());
                }
            }
        }
    }

    /**
     * UI를 호출하여 결제 프로세스를 실행한다. (SKU별 LiveData에 담긴 SkuDetails를 찾아서 호출한다)
     */
    public void launchBillingFlow(Activity activity, @NonNull String sku, String... params) {
        Log.d(TAG, "launchBillingFlow");
        // The SKU must be one of the known SKUs. For an unknown SKU the map returns null and the
        // getValue call below throws when assertions are off.
        LiveData<SkuDetails> skuDetailsLiveData = skuDetailsLiveDataMap.get(sku);
        assert skuDetailsLiveData != null;
        // Null until an OK details response has been delivered for this SKU, in which case the
        // flow is not launched.
        SkuDetails skuDetails = skuDetailsLiveData.getValue();

        if (null != skuDetails) {
            // 추가 매개변수가 없을 때만 아이템 구매창을 연다.
            if (params == null || params.length <= 0) {
                Log.d(TAG, "launchBillingFlow - 1");
                // The purchase screen opens only when no extra params are passed; with any params
                // the method does nothing.
                BillingFlowParams.Builder billingFlowParamsBuilder = BillingFlowParams.newBuilder();
                billingFlowParamsBuilder.setSkuDetails(skuDetails);
                BillingResult result = billingClient.launchBillingFlow(activity, billingFlowParamsBuilder.build());
                // OK here means only that the purchase screen opened; the purchase result arrives
                // later in onPurchasesUpdated.
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.d(TAG, "launchBillingFlow - 2");
                    billingFlowInProcess.postValue(true);
                } else {
                    Log.d(TAG, "launchBillingFlow - 3");
                    Log.e(TAG, "Billing failed: + " + result.getDebugMessage());
                }
            }
        } else {
            Log.e(TAG, "SkuDetails not found for: " + sku);
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        Log.d(TAG, "onBillingServiceDisconnected");
        // Retries use the same backoff as a failed setup, so repeated disconnects space attempts
        // out up to 15 minutes.
        billingSetupComplete = false;
        retryBillingServiceConnectionWithExponentialBackoff();
    }

    private void retryBillingServiceConnectionWithExponentialBackoff() {
        Log.d(TAG, "retryBillingServiceConnectionWithExponentialBackoff");

        // The delay used is the value before doubling: attempts wait 1 s, 2 s, 4 s and so on,
        // reaching the 900 s cap after 1024 s would exceed it.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                billingClient.startConnection(MyBillingImpl.this);
            }
        }, reconnectMilliseconds);
        // Updated right after scheduling, so a new failure before the retry runs schedules its own
        // attempt with the longer delay.
        reconnectMilliseconds = Math.min(reconnectMilliseconds * 2,
                RECONNECT_TIMER_MAX_TIME_MILLISECONDS);
    }

    /**
     * Initialize the hash maps to keep track of SKU states and details.
     * @param skus SKU목록 배열
     */
    private void addSkuLiveData(List<String> skus) {
        Log.d(TAG, "addSkuLiveData");
        for (String sku : skus) {
            Log.d(TAG, "addSkuLiveData : " + sku);

            MutableLiveData<SkuState> skuStateLiveData = new MutableLiveData<>();
            // Anonymous subclass so that a screen observing any SKU's details can trigger a fresh
            // price query.
            MutableLiveData<SkuDetails> skuDetailsLiveData = new MutableLiveData<SkuDetails>() {
                // 관찰이 시작될 때 SkuDetails 정보가 오래되었으면 다시 조회한다.
                @Override
                protected void onActive() {
                    // With a requery time of 14400000 ms and an initial timestamp of -14400000,
                    // the first activation always passes this check, since elapsedRealtime is
                    // positive.
                    if (SystemClock.elapsedRealtime() - skuDetailsResponseTime > SKU_DETAILS_REQUERY_TIME) {
                        // The timestamp is updated before querying, so other details LiveData
                        // activating right after see a fresh time and do not send duplicate
                        // queries.
                        skuDetailsResponseTime = SystemClock.elapsedRealtime();
                        Log.v(TAG, "Skus not fresh, requerying");
                        querySkuDetailsAsync();
                    }
                }
            };
            // A repeated SKU string overwrites its earlier entries, leaving one pair of LiveData
            // per distinct SKU.
            skuStateMap.put(sku, skuStateLiveData);
            skuDetailsLiveDataMap.put(sku, skuDetailsLiveData);
        }
        Log.d(TAG, "addSkuLiveData + skuDetailsLiveDataMap.size() = " + skuDetailsLiveDataMap.size());
    }

    private void initializeLiveData() {

        Log.d(TAG, "initializeLiveData");
        addSkuLiveData(knownInappSKUs);
        addSkuLiveData(knownSubscriptionSKUs);

        // setValue, unlike postValue, must run on the main thread, so the constructor must be
        // called there.
        billingFlowInProcess.setValue(false);
    }

    /**
     * Local purchase state per SKU, posted to the LiveData maps and moved forward as Play reports
     * pending, purchased and acknowledged purchases.
     */
    private enum SkuState {   // 구매가능, 구매대기, 구매완료, 구매완료 및 승인됨
        SKU_STATE_UNPURCHASED, SKU_STATE_PENDING, SKU_STATE_PURCHASED, SKU_STATE_PURCHASED_AND_ACKNOWLEDGED
    }

    /**
     * 소비성 구매를 소비하고, 성공하면 해당 아이템을 지급한다.
     * @param purchase 소비할 구매
     */
    private void consumePurchase(@NonNull Purchase purchase) {
        Log.d(TAG, "consumePurchase");

        // 이미 소비 진행 중인 구매는 다시 소비하지 않는다.
        if (!purchaseConsumptionInProcess.contains(purchase)) {
            // Marking the purchase before the async call keeps a second refresh arriving meanwhile
            // from consuming and granting it twice.
            purchaseConsumptionInProcess.add(purchase);
            ConsumeParams consumeParams =
                    ConsumeParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();

            ConsumeResponseListener onConsumeListener = new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                    Log.d(TAG, "onConsumeResponse");

                    // Removed before the result is checked, so a failed consumption can be retried
                    // on a later refresh.
                    purchaseConsumptionInProcess.remove(purchase);
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        Log.d(TAG, "Consumption successful. Delivering entitlement.");
                        Log.d(TAG, "지급 준비 - MySku.getSkuSize() : " + MySku.getSkuSize() + "purchase.getSkus() = " + purchase.getSkus());
                        for (String sku : purchase.getSkus()) {
                            Log.d(TAG, "지급 준비2  - sku : " + sku);
                            // sku 값으로 인덱스를 찾아 지급
                            for (int i = 0; i < MySku.getSkuSize(); i++) {
                                
                                Log.d(TAG, "MySku.getSkuByIndex(i) : " + MySku.getSkuByIndex(i));
                                // Each matching MySku index triggers billingCompleteIAP once; a
                                // purchase with several SKUs grants each of them.
                                if (MySku.getSkuByIndex(i).equals(sku)){
                                    Log.d(TAG, "지급!!! = " + MySku.getSkuByIndex(i) + ", index = " + i);
                                    appActivity.billingCompleteIAP(i);
                                }
                            }
                        }
                    } else {
                        Log.e(TAG, "Error while consuming: " + billingResult.getDebugMessage());
                    }
                    Log.d(TAG, "End consumption flow.");
                }
            };

            // The listener captures the purchase so it can clear the in-progress mark and read its
            // SKUs when the response arrives.
            billingClient.consumeAsync(consumeParams, onConsumeListener);
        }
    }

}
