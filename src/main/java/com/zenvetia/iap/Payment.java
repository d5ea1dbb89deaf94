/*
 * Runs a Google Play Billing check for one in-app product and ends by reporting a licensed or
 * unlicensed outcome. onCreate reads the VERIFY_ENABLE extra. When it is true (verify mode) the
 * activity shows a wait dialog and queries purchases the user already owns. When it is false (buy
 * mode) it requires a network, queries the product details and launches the purchase flow. The
 * billing callbacks lead into completePurchase, checkLocalLicense or startAppLauncher, and
 * startAppLauncher sets the activity result and finishes. Shared state is the billing client, the
 * product details that queryProduct stores for makePurchase, and a progress dialog that only
 * verify mode creates.
 */
package com.zenvetia.iap;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;
import com.zenvetia.bcr.worldcard.activities.ImportActivity;
import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.VersionManager;
import com.zenvetia.bcr.worldcard.utilities.AccountUtil;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.NetworkUtil;
import com.zenvetia.lite.JNISDK_LITE;

import java.io.File;
import java.util.Iterator;
import java.util.List;

public class Payment extends AppCompatActivity {
    private static final String TAG = "Payment";
    /**
     * Intent extra key; true makes the activity verify an existing purchase instead of selling
     * one.
     */
    public static final String VERIFY_ENABLE = "VERIFY_ENABLE";
    /**
     * Product id sent to Play in queryProduct, and also passed as bytes to GeneratePaymentFile.
     */
    public static final String LICENSE = "bcr_license";
    /**
     * Stays false when the intent has no extras, so a bare launch runs in buy mode.
     */
    private boolean mVerifyEnable = false;

    /**
     * Dialog ids that showPaymentDialog uses to choose the message and what its exit button does.
     */
    private static final int DIALOG_CANNOT_CONNECT_ID = 1;
    private static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;
    private static final int DIALOG_NOT_NETWORK_ID = 3;

    /**
     * Created only in verify mode and null otherwise, so every dismissal checks for null first.
     */
    private AlertDialog mProgressDialog;
    private BillingClient mBillingClient = null;
    /**
     * Filled by queryProduct from the first returned details; makePurchase reads it, so it is only
     * meaningful after a successful query.
     */
    private ProductDetails mProductDetails = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = this.getIntent().getExtras();
        Log.i("Dev20260820", "Payment getBundle=" + bundle);
        // getExtras returns null when the activity was started without extras, so the flag keeps
        // its default.
        if (bundle != null) {
            mVerifyEnable = bundle.getBoolean(VERIFY_ENABLE, false);
        }
        Log.i("Dev20260820", "Payment mVerifyEnable=" + mVerifyEnable);
        // Only buy mode needs a connection up front; verify mode skips this check and goes
        // straight to billingSetup.
        if(!mVerifyEnable){
            if(!NetworkUtil.isConnected(this)){
                // Returning here means no billing client is ever built; onDestroy checks for null
                // because of this path.
                showPaymentDialog(DIALOG_NOT_NETWORK_ID);
                return;
            }
        }

        Log.i("Dev20260820", "Payment mVerifyEnable=" + mVerifyEnable);
        if(mVerifyEnable) {
            // Built non-cancellable so the user cannot dismiss it while the async queries run;
            // doDialogDismiss closes it once a result is known.
            mProgressDialog = new AlertDialog.Builder(this)
                    .setMessage(R.string.Prot_license_validating_message_wait)
                    .setView(new ProgressBar(this))
                    .setCancelable(false)
                    .create();
            mProgressDialog.show();
        }
        // Starts an async connection; everything after this happens in billing callbacks.
        billingSetup();
    }

    /**
     * Receives the outcome of launchBillingFlow. An OK code with a non-null list hands each
     * purchase to completePurchase. Any other code, including a user cancel, reports unlicensed
     * through startAppLauncher.
     */
    private final PurchasesUpdatedListener mPurchasesUpdatedListener = (billingResult, list) -> {
            Log.i(TAG, "onPurchasesUpdated billingResult=" + billingResult);
            Log.i("Dev20260820", "onPurchasesUpdated billingResult=" + billingResult);
            // 購買成功
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                Purchase purchase;
                // completePurchase sits in the update clause, so it runs after each next() call.
                // Every element is completed once, in list order.
                for (Iterator iterator = list.iterator(); iterator.hasNext(); completePurchase(purchase)) {
                    purchase = (Purchase)iterator.next();
                }
            } else {
                // 取消購買
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                    Log.i(TAG, "onPurchasesUpdated: Purchase Canceled");
                    Log.i("Dev20260820", "onPurchasesUpdated Canceled");
                    startAppLauncher(false);
                } else {
                    Log.i("Dev20260820", "onPurchasesUpdated Error");
                    Log.i(TAG, "onPurchasesUpdated: Error");
                    startAppLauncher(false);
                }
            }
        };

    /**
     * Callback for acknowledgePurchase. On OK it repeats the account and payment-file steps of the
     * already-acknowledged branch in completePurchase. Any other code only closes the dialog.
     */
    private final AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = billingResult -> {
            Log.i(TAG, "onAcknowledgePurchaseResponse=" + billingResult);
            Log.i("Dev20260820", "onAcknowledgePurchaseResponse=" + billingResult);
            doDialogDismiss();
            if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
                // Only an account containing '@' is accepted. Any other value becomes empty and is
                // reported as unlicensed.
                String getAccount = AccountUtil.getBuyAccount(this);
                if (!getAccount.contains("@"))
                    getAccount = "";
                Log.d(TAG,"mGotInventoryListener Account="+getAccount);
                Log.i("Dev20260820", "onAcknowledgePurchaseResponse getAccount="+getAccount);
                if (!getAccount.isEmpty()) {
                    // 購買成功
                    JNISDK_LITE.GeneratePaymentFile((this.getApplicationInfo().dataDir + File.separator).getBytes(), this.getPackageName().getBytes(), Payment.LICENSE.getBytes(),
                            getAccount.getBytes());
                    // Runs after GeneratePaymentFile has been called with the data directory,
                    // package name, product id and account. It stores activation mode value 4 and
                    // the current Unix time as the license check time.
                    AppPreferenceManager.getInstance().setActivationMode(this, 4);
                    AppPreferenceManager.getInstance().setLicenseCheckTime(this, DateTimeUtil.getCurrentUnixTime());
                    startAppLauncher(true);
                } else {
                    startAppLauncher(false);
                }
            }
    };


    /**
     * Acts only on the PURCHASED state, so a pending purchase passes through without any result.
     * An unacknowledged purchase is acknowledged first, and the async listener then finishes the
     * work. An already acknowledged one is handled immediately here.
     */
    private void completePurchase(Purchase item) {
        Log.i(TAG, "completePurchase purchase=" + item);
        Log.i("Dev20260820", "completePurchase purchase=" + item);
        if(item.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if(!item.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(item.getPurchaseToken())
                                .build();
                // The reply arrives on acknowledgePurchaseResponseListener, which performs the
                // account check and the launcher call.
                mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
            }else {
                // This branch mirrors the acknowledge listener's OK path, so the two copies must
                // be changed together.
                doDialogDismiss();
                String getAccount = AccountUtil.getBuyAccount(this);
                if (!getAccount.contains("@"))
                    getAccount = "";
                Log.d(TAG,"mGotInventoryListener Account="+getAccount);
                if (!getAccount.isEmpty()) {
                    // 購買成功
                    JNISDK_LITE.GeneratePaymentFile((this.getApplicationInfo().dataDir + File.separator).getBytes(), this.getPackageName().getBytes(), Payment.LICENSE.getBytes(),
                            getAccount.getBytes());
                    AppPreferenceManager.getInstance().setActivationMode(this, 4);
                    AppPreferenceManager.getInstance().setLicenseCheckTime(this, DateTimeUtil.getCurrentUnixTime());
                    startAppLauncher(true);
                } else {
                    startAppLauncher(false);
                }
            }
        }
    }

    /**
     * Builds the billing client with mPurchasesUpdatedListener as its purchase listener and
     * connects. The client is stored in a field because the query, acknowledge and purchase
     * methods all reuse it.
     */
    private void billingSetup() {
        Log.i("Dev20260820", "Payment billingSetup START" );
        // Enables pending purchases for one-time products; the billing library requires this
        // before build() succeeds.
        PendingPurchasesParams pendingPurchasesParams = PendingPurchasesParams.newBuilder().enableOneTimeProducts().build();
        mBillingClient = BillingClient.newBuilder(this)
                .setListener(mPurchasesUpdatedListener)
                .enablePendingPurchases(pendingPurchasesParams)
                .build();
        Log.i("Dev20260820", "Payment billingSetup mBillingClient=" + mBillingClient);
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.i("Dev20260820", "onBillingSetupFinished code=" + billingResult.getResponseCode() + ", msg=" + billingResult.getDebugMessage());
                // The mode chosen in onCreate picks the next query: owned purchases for verify
                // mode, product details for buy mode.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.i(TAG, "OnBillingSetupFinish connected");
                    Log.i("Dev20260820", "OnBillingSetupFinish connected=" + mVerifyEnable );
                    if (mVerifyEnable)
                        queryPurchases();
                    else
                        queryProduct();
                } else {
                    // Handle any other error codes.
                    Log.i("Dev20260820", "OnBillingSetupFinish failed" );
                    Log.i(TAG, "OnBillingSetupFinish failed");
                    // Close the dialog before falling back to the stored payment file, because
                    // checkLocalLicense ends the activity.
                    doDialogDismiss();
                    checkLocalLicense();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A lost connection only closes the wait dialog; nothing here reconnects or
                // finishes the activity.
                Log.i(TAG, "onBillingServiceDisconnected");
                Log.i("Dev20260820", "OnBillingSetupFinish connection lost" );
                doDialogDismiss();
            }
        });
        Log.i("Dev20260820", "Payment billingSetup END" );
    }

    /**
     * Asks Play for owned in-app purchases. Only the first returned purchase is examined. An empty
     * list falls back to the local payment file check.
     */
    private void queryPurchases() {
        Log.i("Dev20260820", "OnBillingSetupFinish queryPurchases" );
        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();
        mBillingClient.queryPurchasesAsync(queryPurchasesParams, (subBillingResult, list) -> {
            // The log calls list.isEmpty(), so the callback relies on the library passing a
            // non-null list.
            Log.i("Dev20260820", "Payment onQueryPurchasesResponse code=" + subBillingResult.getResponseCode() + ", msg=" + subBillingResult.getDebugMessage() + ", list empty=" + list.isEmpty());
            if (!list.isEmpty()) {
                final Purchase purchase = list.get(0);
                Log.i(TAG, "queryPurchases purchase: " + purchase);
                Log.i("Dev20260820", "OnBillingSetupFinish connection purchase=" + purchase );
                completePurchase(purchase);
            } else {
                doDialogDismiss();
                checkLocalLicense();
            }
        });
    }

    /**
     * Requests details for the single LICENSE product of type INAPP. The callback either starts
     * the purchase, verifies ownership, or reports failure.
     */
    private void queryProduct() {
        Log.i("Dev20260820", "OnBillingSetupFinish queryProduct" );
        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(
                        ImmutableList.of(
                                QueryProductDetailsParams.Product.newBuilder()
                                        .setProductId(LICENSE)
                                        .setProductType(BillingClient.ProductType.INAPP)
                                        .build()))
                .build();
        mBillingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                (billingResult, queryProductDetailsResult) -> {
                    Log.i("Dev20260820", "Payment onProductDetailsResponse code=" + billingResult.getResponseCode() + ", msg=" + billingResult.getDebugMessage());
                    Log.i("Dev20260820", "Payment onProductDetailsResponse queryProductDetailsResult1=" + queryProductDetailsResult);
                    Log.i("Dev20260820", "Payment onProductDetailsResponse queryProductDetailsResult2=" + queryProductDetailsResult.getUnfetchedProductList());
                    // getProductDetailsList is checked for emptiness below; an empty list means
                    // Play returned nothing for LICENSE.
                    List<ProductDetails> pDetailsList = queryProductDetailsResult.getProductDetailsList();
                    Log.i("Dev20260820", "Payment onProductDetailsResponse queryProductDetailsResult3=" + queryProductDetailsResult.getProductDetailsList());
                    if (!pDetailsList.isEmpty()) {
                        mProductDetails = pDetailsList.get(0);
                        Log.i("Dev20260820", "onProductDetailsResponse: " + mProductDetails);
                        Log.i("Dev20260820", "onProductDetailsResponse getResponseCode: " + billingResult.getResponseCode());
                        Log.i(TAG, "onProductDetailsResponse: " + mProductDetails);
                        Log.i(TAG, "onProductDetailsResponse getResponseCode: " + billingResult.getResponseCode());
                        // For an ALREADY_OWNED code the stored payment file is verified instead of
                        // starting a new purchase.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                            int VerifyPaymentFileResult = -1;
                            doDialogDismiss();
                            // The lite language value is passed to VerifyPaymentFile together with
                            // the data directory and account.
                            int language = VersionManager.getLiteLanguage(this);
                            String getAccount = AccountUtil.getBuyAccount(this);
                            if (!getAccount.contains("@"))
                                getAccount = "";
                            Log.d(TAG,"mGotInventoryListener Account="+getAccount);
                            Log.i("Dev20260820", "mGotInventoryListener Account="+getAccount);
                            if (!getAccount.isEmpty()) {
                                // A result of 0 is treated as licensed; -1, the initial value, or
                                // any other number is treated as unlicensed.
                                VerifyPaymentFileResult = JNISDK_LITE.VerifyPaymentFile((this.getApplicationInfo().dataDir + File.separator).getBytes(), getAccount.getBytes(),
                                        language);
                                Log.d(TAG,("mGotInventoryListener VerifyPaymentFile="+VerifyPaymentFileResult));
                                Log.i("Dev20260820", "mGotInventoryListener VerifyPaymentFile="+VerifyPaymentFileResult);
                                // 購買資訊驗證成功
                                if(VerifyPaymentFileResult == 0)
                                    startAppLauncher(true);
                                else
                                    startAppLauncher(false);
                            } else {
                                startAppLauncher(false);
                            }
                        } else {
                            // The RESULT_CANCELED intent set here carries BCR_LICENSE false.
                            // startAppLauncher then sets its own result and finishes.
                            if (this.mVerifyEnable) {
                                Bundle bundle = new Bundle();
                                bundle.putBoolean("BCR_LICENSE", false);
                                Intent intent = new Intent();
                                intent.putExtras(bundle);
                                setResult(RESULT_CANCELED, intent);
                                startAppLauncher(false);
                            } else {
                                // Uses the mProductDetails assigned just above, so the purchase
                                // flow always targets the product that was just fetched.
                                makePurchase();
                            }
                        }
                    } else {
                        Log.i("Dev20260820", "onProductDetailsResponse: " + "No products");
                        Log.i(TAG, "onProductDetailsResponse: " + "No products");
                        // The dialog is closed before either exit path so it does not outlive the
                        // activity.
                        doDialogDismiss();
                        if (this.mVerifyEnable)
                        {
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("BCR_LICENSE", false);
                            Intent intent = new Intent();
                            intent.putExtras(bundle);
                            setResult(RESULT_CANCELED, intent);
                            startAppLauncher(false);
                        } else {
                            // The dialog's exit button or cancel reports unlicensed through
                            // startAppLauncher.
                            showPaymentDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
                        }
                    }
                });
    }

    /**
     * Wraps mProductDetails in flow parameters and opens the Play purchase sheet. The outcome
     * returns through mPurchasesUpdatedListener, not as a return value.
     */
    public void makePurchase() {
        Log.i("Dev20260820", "Payment makePurchase" );
        Log.i("Dev20260820", "Payment makePurchase mProductDetails=" + mProductDetails );
        ImmutableList productDetailsParamsList =
                ImmutableList.of(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(mProductDetails)
                                .build()
                );
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();

        mBillingClient.launchBillingFlow(this, billingFlowParams);
    }

    /**
     * Any exception from dismiss, for example when the window is already gone, is ignored. The
     * finally block nulls the field, so later calls do nothing.
     */
    private void doDialogDismiss() {
        try {
            if (mProgressDialog != null && mProgressDialog.isShowing())
                mProgressDialog.dismiss();
        } catch (Exception e) {

        } finally {
            mProgressDialog = null;
        }
    }

    /**
     * Decides the license from the stored payment file when Play gives no usable answer. It reads
     * the account and language, calls VerifyPaymentFile when the account holds '@', and passes
     * true only for a 0 result.
     */
    private void checkLocalLicense(){
        int VerifyPaymentFileResult = -1;
        int language = VersionManager.getLiteLanguage(this);
        String getAccount = AccountUtil.getBuyAccount(this);
        if (!getAccount.contains("@"))
            getAccount = "";
        Log.i("Dev20260820",  "Payment makePurchase Account=" + getAccount);
        Log.d(TAG,"Account="+getAccount);
        if (!getAccount.isEmpty()) {
            VerifyPaymentFileResult = JNISDK_LITE.VerifyPaymentFile((this.getApplicationInfo().dataDir + File.separator).getBytes(), getAccount.getBytes(),language);
            Log.d(TAG,"VerifyPaymentFile="+VerifyPaymentFileResult);
            // 購買資訊驗證成功
            startAppLauncher(VerifyPaymentFileResult == 0);
        } else {
            startAppLauncher(false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        Log.i("Dev20260820", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        finish();
    }

    @Override
    public void onDestroy() {
        // Ends the billing connection only if billingSetup ran, because the no-network path
        // returns before a client exists.
        super.onDestroy();
        Log.d(TAG, "Destroying helper.");
        if (mBillingClient != null) {
            mBillingClient.endConnection();
        }

        try {
            // Same dismissal as doDialogDismiss, so the dialog cannot leak with the destroyed
            // window.
            if (mProgressDialog != null && mProgressDialog.isShowing())
                mProgressDialog.dismiss();
        } catch (Exception e) {
        } finally {
            mProgressDialog = null;
        }
    }

    /**
     * 啟動主畫面
     */
    private void startAppLauncher(boolean aIsLicensed) {
        // In verify mode this starts MainActivity, or ImportActivity for a supported file, with a
        // BCR_LICENSE extra, and sets that intent as the result. In buy mode it only sets a result
        // code. Every path finishes the activity.
        Log.d("Contoso", "startAppLauncher aIsLicensed=" + aIsLicensed);
        Log.i("Dev20260820", "startAppLauncher aIsLicensed=" + aIsLicensed);
        if(this.mVerifyEnable){
            Intent sIntent = new Intent(this, MainActivity.class).addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The stored import flag is only kept true when the starting intent is ACTION_VIEW
            // with a path ending in .wcxf or .vcf. Every other case resets it to false.
            Boolean sValue = AppPreferenceManager.getInstance().getImportValue(this);
            Log.d("Contoso", "startAppLauncher getImportValue=" + sValue);
            if (sValue) {
                final Intent intent = getIntent();
                if (intent == null) {
                    AppPreferenceManager.getInstance().setImportValue(this, false);
                } else {
                    if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                        final Uri uri = intent.getData();
                        if (uri == null || uri.getPath() == null)
                            AppPreferenceManager.getInstance().setImportValue(this, false);
                        else {
                            // Lowercasing makes the match case-insensitive; a path such as
                            // /dir/Card.VCF becomes /dir/card.vcf and goes to ImportActivity.
                            final String filePath = uri.getPath().toLowerCase();
                            Log.d("Contoso", "startAppLauncher filePath=" + filePath);
                            if (filePath.endsWith(".wcxf") || filePath.endsWith(".vcf")) {
                                sIntent = new Intent(this, ImportActivity.class).addFlags(
                                        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                // The original URI and the VIEW action are copied so
                                // ImportActivity receives the file the user opened.
                                sIntent.setAction(Intent.ACTION_VIEW);
                                sIntent.setData(uri);
                            } else {
                                AppPreferenceManager.getInstance().setImportValue(this, false);
                            }
                        }
                    } else {
                        AppPreferenceManager.getInstance().setImportValue(this, false);
                    }
                }
            }
            Bundle bundle = new Bundle();
            // The license outcome travels to the launched screen as the BCR_LICENSE boolean.
            bundle.putBoolean("BCR_LICENSE",aIsLicensed);
            sIntent.putExtras(bundle);
            // setFlags replaces the NEW_TASK and SINGLE_TOP flags added earlier, so the launch
            // carries only REORDER_TO_FRONT.
            startActivity(sIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
            // The same intent is also the activity result, so a caller waiting on this activity
            // sees BCR_LICENSE too.
            if(!aIsLicensed)
                setResult(RESULT_CANCELED, sIntent);
            else
                setResult(RESULT_OK, sIntent);

        } else {
            // Buy mode reports only the code: RESULT_OK for licensed, RESULT_CANCELED otherwise.
            setResult(aIsLicensed ? RESULT_OK : RESULT_CANCELED);
        }
        // Finishing here means each caller of startAppLauncher must treat it as the end of the
        // flow.
        finish();
    }

    /**
     * The builder starts non-cancellable, and each known id turns cancelling back on. The
     * cannot-connect and billing-not-supported dialogs report unlicensed on exit or cancel. The
     * no-network dialog just finishes without setting a result.
     */
    private void showPaymentDialog(int aId) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.Com_AppName_WorldCardMobile)
                .setCancelable(false);
        switch (aId) {
            case DIALOG_CANNOT_CONNECT_ID:
                dialog.setMessage(R.string.Net_network_error_unavailable)
                        .setNegativeButton(R.string.Prot_dialog_button_exit_label,
                                (dialog12, which) -> {
                                    dialog12.dismiss();
                                    startAppLauncher(false);
                                })
                        .setOnCancelListener(dialog1 -> startAppLauncher(false))
                        .setCancelable(true);
                break;

            case DIALOG_BILLING_NOT_SUPPORTED_ID:
                dialog.setMessage(R.string.Prot_license_validating_message_not_support)
                        .setNegativeButton(R.string.Prot_dialog_button_exit_label,
                                (dialog12, which) -> {
                                    dialog12.dismiss();
                                    startAppLauncher(false);
                                })
                        .setOnCancelListener(dialog1 -> startAppLauncher(false))
                        .setCancelable(true);
                break;

            case DIALOG_NOT_NETWORK_ID:
                dialog.setMessage(R.string.Net_network_error_unavailable)
                        .setNegativeButton(R.string.Prot_dialog_button_exit_label,
                                (dialog12, which) -> {
                                    dialog12.dismiss();
                                    // Plain finish leaves the default activity result, since
                                    // startAppLauncher is not called here.
                                    finish();
                                })
                        .setOnCancelListener(dialog1 -> finish())
                        .setCancelable(true);
                break;
        }
        // An id outside the three cases shows a dialog with only the title, and the user cannot
        // cancel it.
        dialog.create().show();
    }


}
