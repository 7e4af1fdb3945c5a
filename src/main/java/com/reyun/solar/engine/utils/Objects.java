/*
 * Holds the null and empty checks used across the SDK and builds the predefined data of each
 * preset event. Each create method passes its arguments to create as alternating keys and values,
 * so the result holds only the values that were given, and the trackers later merge it into the
 * event's properties. setCustomProperties copies the caller's own properties next to them.
 */
package com.reyun.solar.engine.utils;

import android.app.Activity;
import android.util.Pair;
import android.view.View;

import com.reyun.solar.engine.Global;
import com.reyun.solar.engine.R;
import com.reyun.solar.engine.utils.store.Util;
import com.reyun.solar.engine.utils.store.ViewUtil;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Null and empty checks, and the predefined data of each preset event: the "_" keys that the
 * trackers merge into the event's properties.
 */
public final class Objects {

    private static final String TAG = "SELog.Objects";

    private Objects() {
    }

    public static boolean isNull(Object object) {
        return object == null;
    }

    public static boolean isNotNull(Object object) {
        return object != null;
    }

    /**
     * A string of only spaces counts as not empty.
     */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    /**
     * Copies the caller's properties into target after CheckUtil has dropped the keys that start
     * with "_", which are reserved for the SDK's own properties.
     */
    public static void setCustomProperties(JSONObject target, JSONObject source) throws JSONException {
        // Keys that pass the check overwrite same-named keys already in target, since put replaces
        // an existing value.
        CheckUtil.checkCustomProperties(source);
        for (Iterator<String> it = source.keys(); it.hasNext(); ) {
            String key = it.next();
            target.put(key, source.get(key));
        }
    }

    public static JSONObject createApplicationImpression(String adNetworkPlatform, String mediationPlatform, int adType,
                                                         String adNetworkAppID, String adNetworkADID, double ecpm,
                                                         String currencyType, boolean isRenderSuccess) {
        // Numeric and boolean values are always kept, so _ad_type, _ecpm and _is_render_success
        // are present even when zero or false. A NaN or infinite ecpm makes put throw, and create
        // then returns only the five keys before _ecpm.
        return create("_ad_network_platform", adNetworkPlatform, "_mediation_platform", mediationPlatform,
                "_ad_type", adType, "_ad_network_app_id", adNetworkAppID, "_ad_network_ad_id", adNetworkADID,
                "_ecpm", ecpm, "_currency_type", currencyType, "_is_render_success", isRenderSuccess);
    }

    public static JSONObject createApplicationPurchase(String orderID, double payAmount, String currencyType, String payType,
                                                       String productID, String productName, int productNum, int payState,
                                                       String failedCode) {
        // _fail_reason, like every string here, is left out when failedCode is null or empty,
        // while _product_num and _pay_status are always sent.
        return create("_order_id", orderID, "_pay_amount", payAmount, "_currency_type", currencyType,
                "_pay_type", payType, "_product_id", productID, "_product_name", productName,
                "_product_num", productNum, "_pay_status", payState, "_fail_reason", failedCode);
    }

    public static JSONObject createApplicationDiversionService(String groupID, int groupState) {
        return create("_group_id", groupID, "_group_state", groupState);
    }

    public static JSONObject createApplicationABtestShunt(String experimentID, String experimentGroupID, int accessState) {
        return create("_experiment_id", experimentID, "_experiment_group_id", experimentGroupID,
                "_access_state", accessState);
    }

    public static JSONObject createApplicationRegister(String regType, String status) {
        return create("_reg_type", regType, "_status", status);
    }

    public static JSONObject createApplicationLogin(String loginType, String status) {
        return create("_login_type", loginType, "_status", status);
    }

    public static JSONObject createApplicationOrder(String orderId, double payAmount, String currencyType, String payType,
                                                    String status) {
        return create("_order_id", orderId, "_pay_amount", payAmount, "_currency_type", currencyType,
                "_pay_type", payType, "_status", status);
    }

    public static JSONObject createApplicationAdClick(String adPlatform, String mediationPlatform, int adType,
                                                      String adNetworkADID) {
        return create("_ad_platform", adPlatform, "_mediation_platform", mediationPlatform, "_ad_type", adType,
                "_ad_network_ad_id", adNetworkADID);
    }

    public static JSONObject createApplicationAttr(String adNetwork, String subChannel, String adAccountId,
                                                   String adAccountName, String adCampaignId, String adCampaignName,
                                                   String adOfferId, String adOfferName, String adCreativeId,
                                                   String adCreativeName, String attributionPlatform) {
        return create("_ad_network", adNetwork, "_sub_channel", subChannel, "_ad_account_id", adAccountId,
                "_ad_account_name", adAccountName, "_ad_campaign_id", adCampaignId, "_ad_campaign_name", adCampaignName,
                "_ad_offer_id", adOfferId, "_ad_offer_name", adOfferName, "_ad_creative_id", adCreativeId,
                "_ad_creative_name", adCreativeName, "_attribution_platform", attributionPlatform);
    }

    /**
     * The same page fields the lifecycle callbacks send for an auto-tracked page view.
     */
    public static JSONObject createApplicationAppViewScreen(Activity activity) {
        // A null title becomes "" in getActivityTitle and so drops _page_title. getCanonicalName
        // is null for an anonymous or local activity class, and put then leaves _page_name out.
        return create("_page_title", Util.getActivityTitle(activity), "_page_name", activity.getClass().getCanonicalName());
    }

    /**
     * The same element fields HookUtil sends for an auto-tracked click: an id set with setViewId
     * replaces the view's own id, content and type.
     */
    public static JSONObject createApplicationApplicationClick(View view) {
        // The tag is read under the SDK's own resource id; when it is null or empty, the element
        // fields come from ViewUtil instead.
        String elementId = (String) view.getTag(R.id.solar_engine_tag_view_id);
        if (isNotEmpty(elementId)) {
            return create("_element_id", elementId);
        }
        Pair<String, String> contentAndType = ViewUtil.getViewContentAndType(view);
        // An empty id, content or type from ViewUtil is dropped by create, so a view with no text
        // sends no _element_content.
        return create("_element_id", ViewUtil.getViewId(view), "_element_content", contentAndType.first,
                "_element_type", contentAndType.second);
    }

    /**
     * Builds an object from key, value pairs; a null or empty string value leaves its key out.
     */
    private static JSONObject create(Object... keysAndValues) {
        // Keys must be strings at even positions with their values right after them, so the
        // argument count must be even. An odd count indexes past the array, and that error is not
        // caught here.
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                Object value = keysAndValues[i + 1];
                // A null value is not a String, so it reaches put, which in org.json removes the
                // key instead of storing it; numbers and booleans pass unchanged. For example,
                // create("_reg_type", "", "_status", "ok") gives {"_status":"ok"}.
                if (!(value instanceof String) || isNotEmpty((String) value)) {
                    json.put((String) keysAndValues[i], value);
                }
            }
        } catch (JSONException e) {
            // On a JSONException, the keys put before the failing pair are kept and the partial
            // object is returned, not null.
            Global.getInstance().getLogger().logError(TAG, e.toString(), e);
        }
        return json;
    }
}
