/*
 * Exposes Google Play one-time in-app purchases to the web layer as a Capacitor plugin, covering
 * product lookup, starting a purchase, consuming a purchase, and listing owned or pending
 * purchases. Every method that needs Play goes through withClient, which builds one shared
 * BillingClient, connects it on demand and queues calls in waiting until setup finishes. Billing
 * callbacks arrive on other threads and are posted back to the main handler, so waiting,
 * connecting, buyCall and the details cache are read and written only on the main thread. Purchase
 * results come back through onPurchasesUpdated, which broadcasts them and resolves the single open
 * buy call.
 */
package dev.pages.panda_bsz.twa;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.UnfetchedProduct;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Registered as the listener of its own BillingClient, so every purchase update reaches
 * onPurchasesUpdated, including updates Play sends while no purchase flow is open.
 */
@CapacitorPlugin(name = "PandaBilling")
public class PandaBilling extends Plugin implements PurchasesUpdatedListener {

  // Lowercase product ids, at most 140 characters.
  private static final Pattern PRODUCT_ID = Pattern.compile("^[a-z0-9][a-z0-9._]{0,139}$");
  // Passed to Play as the obfuscated account id.
  private static final Pattern ACCOUNT_ID = Pattern.compile("^[A-Za-z0-9_-]{1,64}$");
  // Real purchase tokens are long, url safe strings.
  private static final Pattern TOKEN = Pattern.compile("^[A-Za-z0-9._:-]{10,4096}$");
  /**
   * Cap on ids per billingProducts request; productIds stops reading once it has kept this many
   * distinct ids.
   */
  private static final int MAX_IDS = 20;

  /**
   * Handler on the main looper; each billing callback is posted here so shared fields are never
   * touched from a billing thread.
   */
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Calls held while the connection is being set up. They are emptied by setupFinished,
   * failWaiting or handleOnDestroy, and each of these settles every held call.
   */
  private final List<Waiter> waiting = new ArrayList<>();
  /**
   * Details from every successful queryDetails, keyed by product id. billingBuy reads this map to
   * skip a second lookup, and it is cleared only on destroy.
   */
  private final Map<String, ProductDetails> details = new HashMap<>();

  /**
   * Created lazily by client() and set back to null in handleOnDestroy.
   */
  private BillingClient client;
  /**
   * True from startConnection until setup finishes, the service disconnects or the start throws;
   * it stops a second startConnection while one is running.
   */
  private boolean connecting;
  /**
   * The purchase call waiting for onPurchasesUpdated; there is at most one at a time, and it is
   * null when no flow is open.
   */
  private PluginCall buyCall;

  /**
   * Continuation that runs once a connected client is available.
   */
  private interface Ready {
    void run(BillingClient ready);
  }

  /**
   * Continuation for queryDetails, called on the main thread after the details cache has been
   * updated.
   */
  private interface DetailsDone {
    void done(BillingResult result, QueryProductDetailsResult query);
  }

  /**
   * Pairs a queued call with its continuation so that a failed setup can reject the call instead.
   */
  private static final class Waiter {
    final PluginCall call;
    final Ready then;

    Waiter(PluginCall call, Ready then) {
      this.call = call;
      this.then = then;
    }
  }

  // Play builds only.
  private boolean supported() {
    // PandaChannel gives false when the build flag can't be read, so an unreadable flag disables
    // billing.
    return PandaChannel.isPlay(getContext());
  }

  /**
   * Builds the client only once. If the builder throws, the field stays null and the next call
   * tries again.
   */
  private BillingClient client() {
    if (client == null) {
      client = BillingClient
          .newBuilder(getContext())
          .setListener(this)
          .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
          .enableAutoServiceReconnection()
          .build();
    }
    return client;
  }

  // Gate every call that needs the billing connection. Runs on the main thread.
  // Calls that arrive while connecting wait until setup finishes.
  private void withClient(final PluginCall call, final Ready then) {
    // All of this runs on the main handler, so the ready check, the queue and the connecting flag
    // are never raced.
    main.post(new Runnable() {
      @Override
      public void run() {
        if (!supported()) {
          call.reject("Google Play purchases are only available in the app from Google Play.", "unsupported");
          return;
        }
        BillingClient b;
        // A builder failure is reported to this call alone, and nothing is queued.
        try {
          b = client();
        } catch (RuntimeException err) {
          call.reject("Google Play purchases are not available on this phone.", "billing_unavailable");
          return;
        }
        // Already connected: run at once without queuing.
        if (b.isReady()) {
          then.run(b);
          return;
        }
        // Queued before any connection starts so that whichever outcome comes next settles this
        // waiter.
        waiting.add(new Waiter(call, then));
        // A connection attempt is already running; its result will run or reject this waiter too.
        if (connecting) return;
        connecting = true;
        try {
          b.startConnection(
              new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(final BillingResult result) {
                  // Setup results arrive on a billing thread; posting makes setupFinished run on
                  // the main thread.
                  main.post(new Runnable() {
                    @Override
                    public void run() {
                      setupFinished(result);
                    }
                  });
                }

                @Override
                public void onBillingServiceDisconnected() {
                  // Auto reconnect is on; just note that the next call reconnects.
                  main.post(new Runnable() {
                    @Override
                    public void run() {
                      // Queued waiters are rejected now; a setup cut off by the disconnect would
                      // otherwise leave them waiting for good.
                      connecting = false;
                      failWaiting(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, 0);
                    }
                  });
                }
              });
        } catch (RuntimeException err) {
          // Reset so the next call can try to connect again, and reject everything queued so far,
          // this call included.
          connecting = false;
          failWaiting(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE, 0);
        }
      }
    });
  }

  // Main thread.
  private void setupFinished(BillingResult result) {
    // Copy then clear before running continuations, so a continuation that calls withClient again
    // adds to a fresh list instead of the one being looped over.
    connecting = false;
    List<Waiter> pending = new ArrayList<>(waiting);
    waiting.clear();
    // Waiters run only on OK and while the client still exists; any other code rejects each waiter
    // with that code's text.
    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && client != null) {
      for (Waiter w : pending) {
        // Each waiter is guarded on its own, so one throwing continuation still lets the rest run.
        try {
          w.then.run(client);
        } catch (RuntimeException err) {
          w.call.reject("Google Play had a problem. Please try again.", "error");
        }
      }
    } else {
      for (Waiter w : pending) reject(w.call, result.getResponseCode(), 0);
    }
  }

  // Main thread.
  private void failWaiting(int code, int sub) {
    // Same copy-then-clear order as setupFinished; with an empty queue this does nothing.
    List<Waiter> pending = new ArrayList<>(waiting);
    waiting.clear();
    for (Waiter w : pending) reject(w.call, code, sub);
  }

  @Override
  protected void handleOnDestroy() {
    // Main thread.
    main.removeCallbacksAndMessages(null);
    if (buyCall != null) {
      buyCall.reject("The app closed during the purchase. If you paid, it is added the next time you open the app.", "closed");
      buyCall = null;
    }
    // Queued calls get the disconnected text and code.
    failWaiting(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, 0);
    if (client != null) {
      try {
        // Errors from ending the connection are ignored so that teardown still resets the state
        // below.
        client.endConnection();
      } catch (RuntimeException ignored) {
      }
      client = null;
    }
    connecting = false;
    // Cleared so that a later client queries details afresh.
    details.clear();
    super.handleOnDestroy();
  }

  // -------- Methods --------

  @PluginMethod
  public void billingInfo(final PluginCall call) {
    // Posted to the main thread so it reads client alongside the other state; it never starts a
    // connection.
    main.post(new Runnable() {
      @Override
      public void run() {
        JSObject ok = new JSObject();
        ok.put("v", 1);
        ok.put("supported", supported());
        // ready is false before the first call that connects and after destroy, because client is
        // null then.
        ok.put("ready", client != null && client.isReady());
        call.resolve(ok);
      }
    });
  }

  @PluginMethod
  public void billingProducts(final PluginCall call) {
    // Null means a bad or missing array. An empty array passes productIds but is refused here as
    // well.
    final List<String> ids = productIds(call.getArray("ids"));
    if (ids == null || ids.isEmpty()) {
      call.reject("No products asked for.", "bad_request");
      return;
    }
    withClient(
        call,
        new Ready() {
          @Override
          public void run(BillingClient ready) {
            queryDetails(
                ready,
                ids,
                new DetailsDone() {
                  @Override
                  public void done(BillingResult result, QueryProductDetailsResult query) {
                    // A non-OK code rejects with that code, for example NETWORK_ERROR gives code
                    // network.
                    if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || query == null) {
                      reject(call, result.getResponseCode(), 0);
                      return;
                    }
                    JSArray products = new JSArray();
                    // Products without a one-time offer yield no row, so they appear in neither
                    // products nor missing.
                    for (ProductDetails p : query.getProductDetailsList()) {
                      JSObject row = productJson(p);
                      if (row != null) products.put(row);
                    }
                    JSArray missing = new JSArray();
                    // Ids Play could not return, each with its status code passed through
                    // unchanged.
                    for (UnfetchedProduct u : query.getUnfetchedProductList()) {
                      JSObject row = new JSObject();
                      row.put("id", u.getProductId());
                      row.put("status", u.getStatusCode());
                      missing.put(row);
                    }
                    JSObject ok = new JSObject();
                    ok.put("products", products);
                    ok.put("missing", missing);
                    call.resolve(ok);
                  }
                });
          }
        });
  }

  @PluginMethod
  public void billingBuy(final PluginCall call) {
    // Missing values default to the empty string, which neither pattern accepts, so an absent id
    // or account is refused.
    String idIn = call.getString("id", "");
    String accountIn = call.getString("account", "");
    if (idIn == null || !PRODUCT_ID.matcher(idIn).matches()) {
      call.reject("Unknown product.", "bad_request");
      return;
    }
    if (accountIn == null || !ACCOUNT_ID.matcher(accountIn).matches()) {
      call.reject("Please sign in again.", "bad_request");
      return;
    }
    final String id = idIn;
    final String account = accountIn;
    withClient(
        call,
        new Ready() {
          @Override
          public void run(final BillingClient ready) {
            // A second call while one is open is refused.
            if (buyCall != null) {
              call.reject("A purchase is already open.", "busy");
              return;
            }
            // Cached details skip the query and launch at once.
            ProductDetails known = details.get(id);
            if (known != null) {
              launch(ready, call, known, account);
              return;
            }
            queryDetails(
                ready,
                Collections.singletonList(id),
                new DetailsDone() {
                  @Override
                  public void done(BillingResult result, QueryProductDetailsResult query) {
                    if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || query == null) {
                      reject(call, result.getResponseCode(), 0);
                      return;
                    }
                    // Read back from the cache that queryDetails has just filled; an OK answer
                    // that lacks this id becomes item_unavailable.
                    ProductDetails fetched = details.get(id);
                    if (fetched == null) {
                      reject(call, BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, 0);
                      return;
                    }
                    // Checked again because the lookup is asynchronous, and another buy may have
                    // opened a flow meanwhile.
                    if (buyCall != null) {
                      call.reject("A purchase is already open.", "busy");
                      return;
                    }
                    launch(ready, call, fetched, account);
                  }
                });
          }
        });
  }

  // Main thread.
  private void launch(BillingClient b, PluginCall call, ProductDetails product, String account) {
    // Play needs a live activity to show its sheet; without one the call is rejected before
    // buyCall is set.
    Activity activity = getActivity();
    if (activity == null || activity.isFinishing()) {
      call.reject("Open the app and try again.", "error");
      return;
    }
    BillingFlowParams.ProductDetailsParams.Builder item =
        BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(product);
    // When there is no offer or its token is empty, no token is set and the builder gets the
    // product alone.
    String offer = offerToken(product);
    if (offer != null && !offer.isEmpty()) item.setOfferToken(offer);
    BillingFlowParams flow = BillingFlowParams
        .newBuilder()
        .setProductDetailsParamsList(Collections.singletonList(item.build()))
        .setObfuscatedAccountId(account)
        .build();
    // onPurchasesUpdated resolves this call; a failed launch rejects it here.
    buyCall = call;
    // buyCall is set before launching, so the update that onPurchasesUpdated posts to this thread
    // always finds it.
    BillingResult result;
    try {
      result = b.launchBillingFlow(activity, flow);
    } catch (RuntimeException err) {
      buyCall = null;
      call.reject("Google Play had a problem. Please try again.", "error");
      return;
    }
    // A non-OK launch means no flow opened: buyCall is cleared so the next buy isn't refused as
    // busy, and the launch's sub code is passed on for errorText.
    if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
      buyCall = null;
      reject(call, result.getResponseCode(), result.getOnPurchasesUpdatedSubResponseCode());
    }
  }

  @PluginMethod
  public void billingConsume(final PluginCall call) {
    // The token must be 10 to 4096 of the listed characters; anything else never reaches Play.
    String tokenIn = call.getString("token", "");
    if (tokenIn == null || !TOKEN.matcher(tokenIn).matches()) {
      call.reject("Bad purchase.", "bad_request");
      return;
    }
    final String token = tokenIn;
    withClient(
        call,
        new Ready() {
          @Override
          public void run(BillingClient ready) {
            ready.consumeAsync(
                ConsumeParams.newBuilder().setPurchaseToken(token).build(),
                new ConsumeResponseListener() {
                  @Override
                  public void onConsumeResponse(final BillingResult result, String outToken) {
                    main.post(new Runnable() {
                      @Override
                      public void run() {
                        int code = result.getResponseCode();
                        // NOT_OWNED counts as done and is reported as "already".
                        if (code != BillingClient.BillingResponseCode.OK && code != BillingClient.BillingResponseCode.ITEM_NOT_OWNED) {
                          reject(call, code, 0);
                          return;
                        }
                        // For example, consuming an already consumed token gives ITEM_NOT_OWNED
                        // and resolves with ok true and already true.
                        JSObject ok = new JSObject();
                        ok.put("ok", true);
                        ok.put("already", code == BillingClient.BillingResponseCode.ITEM_NOT_OWNED);
                        call.resolve(ok);
                      }
                    });
                  }
                });
          }
        });
  }

  @PluginMethod
  public void billingPending(final PluginCall call) {
    withClient(
        call,
        new Ready() {
          @Override
          public void run(BillingClient ready) {
            // Only one-time products are queried; purchasesJson labels each result as purchased,
            // pending or unspecified.
            ready.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                new PurchasesResponseListener() {
                  @Override
                  public void onQueryPurchasesResponse(final BillingResult result, final List<Purchase> list) {
                    main.post(new Runnable() {
                      @Override
                      public void run() {
                        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                          reject(call, result.getResponseCode(), 0);
                          return;
                        }
                        JSObject ok = new JSObject();
                        ok.put("purchases", purchasesJson(list));
                        call.resolve(ok);
                      }
                    });
                  }
                });
          }
        });
  }

  // Every update goes to the listeners; an open purchase call is resolved with it.
  @Override
  public void onPurchasesUpdated(final BillingResult result, final List<Purchase> list) {
    // Posted to the main thread because buyCall is read and cleared there.
    main.post(new Runnable() {
      @Override
      public void run() {
        int code = result.getResponseCode();
        int sub = result.getOnPurchasesUpdatedSubResponseCode();
        JSObject payload = new JSObject();
        payload.put("code", codeName(code));
        // message is empty on success; otherwise it holds the same text that reject would give.
        payload.put("message", code == BillingClient.BillingResponseCode.OK ? "" : errorText(code, sub));
        payload.put("sub", sub);
        payload.put("purchases", purchasesJson(list));
        // The third argument keeps the event for listeners that register later.
        notifyListeners("purchasesUpdated", payload, true);
        // The open buy call is resolved, not rejected, even for canceled or failed results, and JS
        // reads code from the payload. It is cleared before resolving so a later update finds no
        // call.
        if (buyCall != null) {
          PluginCall pending = buyCall;
          buyCall = null;
          pending.resolve(payload);
        }
      }
    });
  }

  // -------- Helpers --------

  private void queryDetails(final BillingClient ready, List<String> ids, final DetailsDone done) {
    // Each id becomes an in-app product entry, and all of them go in one request.
    List<QueryProductDetailsParams.Product> products = new ArrayList<>();
    for (String id : ids) {
      products.add(
          QueryProductDetailsParams.Product
              .newBuilder()
              .setProductId(id)
              .setProductType(BillingClient.ProductType.INAPP)
              .build());
    }
    ready.queryProductDetailsAsync(
        QueryProductDetailsParams.newBuilder().setProductList(products).build(),
        new ProductDetailsResponseListener() {
          @Override
          public void onProductDetailsResponse(final BillingResult result, final QueryProductDetailsResult query) {
            main.post(new Runnable() {
              @Override
              public void run() {
                // Cache only on OK with a result, then hand the raw answer to the caller, which
                // checks the code itself.
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && query != null) {
                  for (ProductDetails p : query.getProductDetailsList()) details.put(p.getProductId(), p);
                }
                done.done(result, query);
              }
            });
          }
        });
  }

  // Cleans the ids. Drops repeats, keeps at most MAX_IDS and refuses the whole
  // list if any entry is not a valid product id.
  private static List<String> productIds(JSONArray raw) {
    // Example: ["coins", "coins", "gems"] gives [coins, gems], while ["coins", "Gems"] gives null
    // because of the capital letter.
    if (raw == null) return null;
    List<String> out = new ArrayList<>();
    // The loop stops once MAX_IDS distinct ids are kept, so later entries are neither read nor
    // validated.
    for (int i = 0; i < raw.length() && out.size() < MAX_IDS; i++) {
      String value;
      try {
        // An entry that getString cannot read rejects the whole list.
        value = raw.getString(i);
      } catch (JSONException err) {
        return null;
      }
      if (value == null || !PRODUCT_ID.matcher(value).matches()) return null;
      if (!out.contains(value)) out.add(value);
    }
    return out;
  }

  // The first one-time purchase offer, else the single offer.
  private static ProductDetails.OneTimePurchaseOfferDetails offer(ProductDetails product) {
    List<ProductDetails.OneTimePurchaseOfferDetails> offers = product.getOneTimePurchaseOfferDetailsList();
    // The list's first element wins when present and non-null; otherwise the single-offer getter
    // is used, and that may also return null.
    if (offers != null && !offers.isEmpty() && offers.get(0) != null) return offers.get(0);
    return product.getOneTimePurchaseOfferDetails();
  }

  private static String offerToken(ProductDetails product) {
    ProductDetails.OneTimePurchaseOfferDetails o = offer(product);
    // Null when the product has no one-time offer.
    return o == null ? null : o.getOfferToken();
  }

  private static JSObject productJson(ProductDetails product) {
    ProductDetails.OneTimePurchaseOfferDetails o = offer(product);
    // No one-time offer means no price, so the product is left out.
    if (o == null) return null;
    JSObject out = new JSObject();
    out.put("id", product.getProductId());
    out.put("name", nz(product.getName()));
    out.put("title", nz(product.getTitle()));
    out.put("description", nz(product.getDescription()));
    out.put("price", nz(o.getFormattedPrice()));
    // Price in millionths of the currency unit as a whole number, e.g. 1.99 becomes 1990000.
    out.put("micros", o.getPriceAmountMicros());
    out.put("currency", nz(o.getPriceCurrencyCode()));
    return out;
  }

  private static JSArray purchasesJson(List<Purchase> list) {
    JSArray out = new JSArray();
    // A null list gives an empty array, so JS always receives an array.
    if (list == null) return out;
    for (Purchase p : list) {
      if (p == null) continue;
      JSObject row = new JSObject();
      row.put("token", nz(p.getPurchaseToken()));
      JSArray products = new JSArray();
      List<String> ids = p.getProducts();
      if (ids != null) {
        for (String id : ids) products.put(id);
      }
      row.put("products", products);
      int state = p.getPurchaseState();
      // Any state other than purchased or pending is reported as unspecified.
      row.put("state", state == Purchase.PurchaseState.PURCHASED ? "purchased" : (state == Purchase.PurchaseState.PENDING ? "pending" : "unspecified"));
      row.put("orderId", nz(p.getOrderId()));
      row.put("time", p.getPurchaseTime());
      row.put("quantity", p.getQuantity());
      row.put("acknowledged", p.isAcknowledged());
      AccountIdentifiers account = p.getAccountIdentifiers();
      row.put("account", account == null ? "" : nz(account.getObfuscatedAccountId()));
      row.put("packageName", nz(p.getPackageName()));
      out.put(row);
    }
    return out;
  }

  /**
   * Turns null into the empty string so these JSON fields are never null.
   */
  private static String nz(String value) {
    return value == null ? "" : value;
  }

  static String codeName(int code) {
    // Short code strings used as the rejection code and as code in the purchase payload.
    switch (code) {
      case BillingClient.BillingResponseCode.OK:
        return "ok";
      case BillingClient.BillingResponseCode.USER_CANCELED:
        return "canceled";
      case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
        return "service_unavailable";
      case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
        return "billing_unavailable";
      case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
        return "item_unavailable";
      case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
        return "developer_error";
      case BillingClient.BillingResponseCode.ERROR:
        return "error";
      case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
        return "already_owned";
      case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
        return "not_owned";
      case BillingClient.BillingResponseCode.NETWORK_ERROR:
        return "network";
      case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
        return "not_supported";
      case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
        return "disconnected";
      default:
        // Codes not listed keep their number, e.g. 99 gives error_99.
        return "error_" + code;
    }
  }

  // Plain text for the user, saying what to do next.
  static String errorText(int code, int sub) {
    // Sub response 1: payment declined for insufficient funds.
    if (sub == 1) return "The payment was declined: not enough money in that payment method. Try another one.";
    // Because the sub code is tested first, a declined payment shows that text whatever the
    // response code is.
    switch (code) {
      case BillingClient.BillingResponseCode.USER_CANCELED:
        return "Purchase canceled. No money was taken.";
      case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
        return "Google Play purchases are not available on this phone or Google account. Update the Play Store app or sign in to Google Play.";
      case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
        return "This item is not available to buy right now.";
      case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
        return "This purchase could not start. Please try again later.";
      case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
        return "You already have an unfinished purchase of this item. We are adding it to your account now.";
      case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
        return "This purchase was not found.";
      case BillingClient.BillingResponseCode.NETWORK_ERROR:
        return "No internet connection. Please try again.";
      case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
        return "The Play Store on this phone is too old for purchases. Please update it.";
      case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
      // Both service codes share one text.
      case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
        return "Google Play is not reachable right now. Check your internet and try again.";
      default:
        return "Google Play had a problem. Please try again.";
    }
  }

  /**
   * Every billing rejection goes through here: user text from errorText, machine code from
   * codeName, e.g. USER_CANCELED gives code canceled.
   */
  private void reject(PluginCall call, int code, int sub) {
    call.reject(errorText(code, sub), codeName(code));
  }
}
