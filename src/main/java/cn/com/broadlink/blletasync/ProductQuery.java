/*
 * Sends product catalogue requests to the cloud through BLLet.Product.productHttpPost and wraps
 * the replies into response strings with ResponseHelper. The brand and product list calls build a
 * small body from the request's category (and brand), parse the JSON reply and copy its status,
 * msg and list into the response. The common request forwards caller-supplied headers, body and
 * URL path and returns the reply text unparsed. handleRequest dispatches by action name to the
 * same steps as the standalone methods.
 */
package cn.com.broadlink.blletasync;

import android.text.TextUtils;

import cn.com.broadlink.base.BLApiUrls;
import cn.com.broadlink.sdk.BLLet;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class ProductQuery {
    private static ProductQuery instance;

    private ProductQuery() {
    }

    public static ProductQuery getInstance() {
        synchronized (ProductQuery.class) {
            if (instance == null) {
                instance = new ProductQuery();
            }
        }
        return instance;
    }

    /**
     * Matches the action name exactly; unknown names give status -3007. The two list actions
     * return null when productHttpPost returns null.
     */
    private static String handleRequest(String action, JSONObject body) throws Exception {
        if (action.equals("GetBrandList")) {
            // optString without a fallback gives "" for a missing key, so the isEmpty check
            // catches both missing and empty categories.
            String category = body.optString("category");
            if (TextUtils.isEmpty(category)) {
                return ResponseHelper.buildStatusResponse(-3002);
            }
            JSONObject webBody = new JSONObject();
            webBody.put("categoryid", category);
            String response = BLLet.Product.productHttpPost(BLApiUrls.APPManager.QUERY_BRADN_LIST(), null, webBody.toString());
            if (response != null) {
                JSONObject webResponse = new JSONObject(response);
                JSONArray brands = webResponse.optJSONArray("brandnamelist");
                // status is taken from the reply and is 0 when absent; the list is null when the
                // reply lacks it.
                int status = webResponse.optInt("status");
                String msg = webResponse.optString("msg");
                Map result = new HashMap();
                result.put("msg", msg);
                result.put("brands", brands);
                return ResponseHelper.buildResponse(status, result);
            }
        } else if (action.equals("GetProductListByBrand")) {
            String category = body.optString("category");
            // Brand is not checked and may be sent as an empty string.
            String brand = body.optString("brand");
            if (TextUtils.isEmpty(category)) {
                return ResponseHelper.buildStatusResponse(-3002);
            }
            JSONObject webBody = new JSONObject();
            webBody.put("categoryid", category);
            webBody.put("brandname", brand);
            String response = BLLet.Product.productHttpPost(BLApiUrls.APPManager.QUERY_PRODUCT_LIST_BY_BRADN(), null, webBody.toString());
            if (response != null) {
                JSONObject webResponse = new JSONObject(response);
                JSONArray products = webResponse.optJSONArray("productlist");
                int status = webResponse.optInt("status");
                String msg = webResponse.optString("msg");
                Map result = new HashMap();
                result.put("msg", msg);
                result.put("products", products);
                return ResponseHelper.buildResponse(status, result);
            }
        } else if (action.equals("ProductCommonHttpRequest")) {
            return productCommonHttpRequest(body);
        } else {
            return ResponseHelper.buildStatusResponse(-3007);
        }
        return null;
    }

    /**
     * Same steps as the GetBrandList branch of handleRequest; a reply that is not valid JSON makes
     * the JSONObject constructor throw.
     */
    static String queryBrandList(JSONObject body) throws Exception {
        String category = body.optString("category");
        if (TextUtils.isEmpty(category)) {
            return ResponseHelper.buildStatusResponse(-3002);
        }
        JSONObject webBody = new JSONObject();
        webBody.put("categoryid", category);
        String response = BLLet.Product.productHttpPost(BLApiUrls.APPManager.QUERY_BRADN_LIST(), null, webBody.toString());
        if (response != null) {
            JSONObject webResponse = new JSONObject(response);
            JSONArray brands = webResponse.optJSONArray("brandnamelist");
            int status = webResponse.optInt("status");
            String msg = webResponse.optString("msg");
            Map result = new HashMap();
            result.put("msg", msg);
            result.put("brands", brands);
            return ResponseHelper.buildResponse(status, result);
        }
        return null;
    }

    /**
     * Same steps as GetProductListByBrand; only the category is required.
     */
    static String queryProductListByBrand(JSONObject body) throws Exception {
        String category = body.optString("category");
        String brand = body.optString("brand");
        if (TextUtils.isEmpty(category)) {
            return ResponseHelper.buildStatusResponse(-3002);
        }
        JSONObject webBody = new JSONObject();
        webBody.put("categoryid", category);
        webBody.put("brandname", brand);
        String response = BLLet.Product.productHttpPost(BLApiUrls.APPManager.QUERY_PRODUCT_LIST_BY_BRADN(), null, webBody.toString());
        if (response != null) {
            JSONObject webResponse = new JSONObject(response);
            JSONArray products = webResponse.optJSONArray("productlist");
            int status = webResponse.optInt("status");
            String msg = webResponse.optString("msg");
            Map result = new HashMap();
            result.put("msg", msg);
            result.put("products", products);
            return ResponseHelper.buildResponse(status, result);
        }
        return null;
    }

    /**
     * Needs "head" and "body" objects and a non-empty "urlPath", otherwise status -3002. Each
     * header value is turned into a string with toString, so a numeric 5 is sent as "5". The raw
     * reply is returned as is and may be null.
     */
    static String productCommonHttpRequest(JSONObject body) throws Exception {
        JSONObject head = body.optJSONObject("head");
        JSONObject postBody = body.optJSONObject("body");
        String urlPath = body.optString("urlPath", null);
        if (head == null || postBody == null || TextUtils.isEmpty(urlPath)) {
            return ResponseHelper.buildStatusResponse(-3002);
        }
        Map heads = new HashMap();
        Iterator it = head.keys();
        while (it.hasNext()) {
            String key = it.next().toString();
            heads.put(key, head.get(key).toString());
        }
        return BLLet.Product.productHttpPost(urlPath, heads, postBody.toString());
    }
}
