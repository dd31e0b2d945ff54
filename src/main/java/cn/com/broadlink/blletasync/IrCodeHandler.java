/*
 * Answers infrared-code queries by calling BLLet.IRCode and reshaping its JSON into ResponseHelper
 * strings. The lookups share one pattern: validate parameters and make the SDK call. A null SDK
 * result returns null, a failing status passes through with no body, and a success builds a body
 * map. The TV and set-top-box paths download missing script files into
 * BLFileStorageUtils.mIRCodeScriptPath, then read each script present and turn its function list
 * into items with hex-encoded codes. The AC path instead builds a cloud script URL, fetches that
 * script, and returns the URL. Server-supplied names become file names only if isPlainFileName
 * accepts them.
 */
package cn.com.broadlink.blletasync;

import android.text.TextUtils;

import cn.com.broadlink.base.BLApiUrls;
import cn.com.broadlink.base.BLCommonTools;
import cn.com.broadlink.base.BLFileStorageUtils;
import cn.com.broadlink.base.BLFileUtils;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.result.controller.BLBaseBodyResult;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class IrCodeHandler {

	/**
	 * Type values passed to the script-URL requests: TYPE_ONE for TV lists and TYPE_THREE for AC
	 * lists.
	 */
	public static final int TYPE_ONE = 1;
	public static final int TYPE_TWO = 2;
	public static final int TYPE_THREE = 3;

	private static final int KIND_ONE = 1;
	private static final int KIND_TWO = 2;
	private static final int KIND_THREE = 3;

	private static IrCodeHandler instance;

	private IrCodeHandler() {
	}

	/**
	 * Lazily creates the one instance under a class lock; all request methods are static and share
	 * no instance state.
	 */
	public static IrCodeHandler getInstance() {
		synchronized (IrCodeHandler.class) {
			if (instance == null) {
				instance = new IrCodeHandler();
			}
		}
		return instance;
	}

	/**
	 * Routes each IrActions name to its request method; JSON or SDK exceptions propagate to the
	 * caller instead of becoming a status string.
	 */
	private static String handleAction(String actionName, JSONObject paramMapper) throws Exception {
		if (actionName.equals(ActionNames.IrActions.GET_IR_BRAND_LIST)) {
			return getIrBrandList(paramMapper);
		} else if (actionName.equals(ActionNames.IrActions.GET_OPERATOR_LIST)) {
			return getStbOperatorList(paramMapper);
		} else if (actionName.equals(ActionNames.IrActions.GET_STB_LIST_BY_OPERATOR)) {
			return getStbListByOperator(paramMapper);
		} else if (actionName.equals(ActionNames.IrActions.GET_TV_LIST_BY_BRAND)) {
			return getTvListByBrand(paramMapper);
		} else if (actionName.equals(ActionNames.IrActions.GET_AC_LIST_BY_BRAND)) {
			return getAcListByBrand(paramMapper);
		} else if (actionName.equals(ActionNames.IrActions.IR_COMMON_HTTP_REQUEST)) {
			return irCommonHttpRequest(paramMapper);
		}

		return ResponseHelper.buildStatusResponse(-3007);
	}

	private static String getIrBrandList(JSONObject paramMapper) throws Exception {
		// -1 stands for a missing key, so a categoryId of -1 sent on purpose is rejected with
		// -3002 as well.
		int categoryId = paramMapper.optInt("categoryId", -1);
		if (-1 == categoryId) {
			return ResponseHelper.buildStatusResponse(-3002);
		}

		BLBaseBodyResult bodyResult = BLLet.IRCode.requestIRCodeDeviceBrands(categoryId);

		if (bodyResult != null) {
			if (bodyResult.succeed()) {
				HashMap<String, Object> body = new HashMap<>();
                // The server's "brand" array is exposed under the key "brands"; optJSONArray
                // yields null if that key is missing.
                body.put("brands", new JSONObject(bodyResult.getResponseBody()).optJSONArray("brand"));
                return ResponseHelper.buildResponse(bodyResult.getStatus(), body);
			} else {
				return ResponseHelper.buildStatusResponse(bodyResult.getStatus());
			}
		}

		// Returns null, not a status string, when the SDK gave no result; callers must handle it,
		// and the other request methods do the same.
		return null;
	}

	private static String getStbOperatorList(JSONObject paramMapper) throws Exception {

		String countryId = paramMapper.optString("country");
		// Province and city default to null so that only an absent key is rejected; an empty
		// string passes the check, and country is not checked at all.
		String provinceId = paramMapper.optString("province", null);
		String cityId = paramMapper.optString("city", null);

		if (provinceId == null || cityId == null) {
			return ResponseHelper.buildStatusResponse(-3002);
		}

		BLBaseBodyResult bodyResult = BLLet.IRCode.requestSTBProvider(countryId, provinceId, cityId);

		if (bodyResult != null) {
			if (bodyResult.succeed()) {
				HashMap<String, Object> body = new HashMap<>();
				body.put("operators", new JSONObject(bodyResult.getResponseBody()).optJSONArray("providerlist"));
				return ResponseHelper.buildResponse(bodyResult.getStatus(), body);
			} else {
				return ResponseHelper.buildStatusResponse(bodyResult.getStatus());
			}
		}

		return null;

	}

	/**
	 * Builds channel items that are later appended to every set-top-box product; a failed or empty
	 * response yields an empty array, so the box list still loads without channels.
	 */
	private static JSONArray getStbChannelList(int locationId, int operatorId) throws Exception {

		JSONArray chItemList = new JSONArray();

		BLBaseBodyResult bodyResult = BLLet.IRCode.requestSTBChannelList(locationId, operatorId);
		if (bodyResult != null) {
			if (bodyResult.succeed()) {
				JSONObject response = new JSONObject(bodyResult.getResponseBody());

				JSONArray channels = response.optJSONArray("tvchannel");
				if (channels != null && channels.length() > 0) {

					for (int j = 0; j < channels.length(); j++) {
						JSONObject channel = channels.optJSONObject(j);

						JSONObject chItem = new JSONObject();
						// Keys are written exactly as here, including "backgroud"; extend holds
						// serialnum as text (12 becomes "12"), and type is always 3 for channel
						// items.
						chItem.put("backgroud", channel.optString("icon"));
						chItem.put("name", channel.optString("name"));
						chItem.put("extend", String.valueOf(channel.optInt("serialnum")));
						chItem.put("type", 3);
						chItemList.put(chItem);
					}
				}
			}
		}

		return chItemList;
	}

	static String getStbListByOperator(JSONObject paramMapper) throws Exception {
		int locationId = paramMapper.optInt("locationId", -1);
		int operatorId = paramMapper.optInt("operatorId", -1);
		// brandId is optional and is passed as -1 when absent; only location and operator are
		// required.
		int brandId = paramMapper.optInt("brandId", -1);

		if (-1 == locationId || -1 == operatorId) {
			return ResponseHelper.buildStatusResponse(-3002);
		}

		// Fetched before the script URLs so the same channel array can be appended to each product
		// below.
		JSONArray chItemList = getStbChannelList(locationId, operatorId);

		BLBaseBodyResult bodyResult = BLLet.IRCode.requestSTBIRCodeScriptDownloadUrl(locationId, operatorId, brandId);
		if (bodyResult != null) {
			HashMap<String, Object> body = new HashMap<>();

			if (bodyResult.succeed()) {
				String responseBody = bodyResult.getResponseBody();
				JSONArray jsonArray = new JSONObject(responseBody).optJSONArray("downloadinfo");

				if (jsonArray != null) {
					JSONArray products = new JSONArray();

					// 下载本地缺少的code文件
					for (int i = 0; i < jsonArray.length(); i++) {

						// The first pass downloads only scripts not already on disk, so a file
						// stored by an earlier call is reused and not refreshed here.
						JSONObject jsonProduct = jsonArray.getJSONObject(i);

						String scriptName = jsonProduct.optString("name");
						String randkey = jsonProduct.optString("randkey");
						String downloadurl = jsonProduct.optString("downloadurl");

						String scriptFilePath = BLFileStorageUtils.mIRCodeScriptPath + File.separator + scriptName;
						// isPlainFileName rejects empty names, ".", ".." and any name containing a
						// path separator, so the file always lands directly in the script
						// directory.
						if (isPlainFileName(scriptName) && !(new File(scriptFilePath)).exists()) {
							// The download status is ignored; the second pass simply skips any
							// file that still does not exist.
							BLLet.IRCode.downloadIRCodeScript(downloadurl, scriptFilePath, randkey);
						}
					}

					for (int i = 0; i < jsonArray.length(); i++) {

						// The second pass reads every listed script that exists locally, whether
						// it was downloaded just now or earlier.
						JSONObject jsonProduct = jsonArray.getJSONObject(i);

						String scriptName = jsonProduct.optString("name");

						// 本地读取code文件
						String scriptFilePath = BLFileStorageUtils.mIRCodeScriptPath + File.separator + scriptName;
						if (isPlainFileName(scriptName) && (new File(scriptFilePath)).exists()) {
							String content = BLFileUtils.readTextFileContent(scriptFilePath);
							// Content that is empty or contains the text "error" anywhere is
							// skipped, and that product is then left out of the result entirely.
							if (!TextUtils.isEmpty(content) && !content.contains("error")) {

								JSONObject codeObj = new JSONObject(content);
								JSONArray items = new JSONArray();
								JSONArray functionList = codeObj.optJSONArray("functionList");
								// Each function becomes an item with index, name, function and a
								// one-entry codeList holding its code bytes as hex.
								for (int j = 0; j < functionList.length(); j++) {
									JSONObject functionObj = functionList.optJSONObject(j);
									JSONArray codeArray = functionObj.optJSONArray("code");
									String function = functionObj.optString("function");
									String functionName = functionObj.optString("name");
									int index = functionObj.optInt("index");

									JSONArray codeList = new JSONArray();
									JSONObject codeItem = new JSONObject();
									codeItem.put("code", toHexString(codeArray));
									codeList.put(codeItem);

									JSONObject functionItem = new JSONObject();
									functionItem.put("index", index);
									functionItem.put("name", functionName);
									functionItem.put("function", function);
									functionItem.put("codeList", codeList);
									items.put(functionItem);

								}

								// The same channel items are appended after the functions of every
								// product.
								for (int j = 0; j < chItemList.length(); j++) {
									items.put(chItemList.optJSONObject(j));
								}

								// 将code文件内容添加到添加设备结果中
								JSONObject product = new JSONObject();
								product.put("name", jsonProduct.optString("name"));
								// context holds the items serialized as a JSON string, not as a
								// nested array.
								product.put("context", items.toString());
								products.put(product);
							}
						}
					}
					// products is set only when downloadinfo exists, and may be empty if no script
					// could be read.
					body.put("products", products);
				}

				return ResponseHelper.buildResponse(bodyResult.getStatus(), body);
			} else {
				return ResponseHelper.buildStatusResponse(bodyResult.getStatus());
			}
		}
		return null;

	}

	static String getTvListByBrand(JSONObject paramMapper) throws Exception {
		int brandId = paramMapper.optInt("brandId", -1);

		if (-1 == brandId) {
			return ResponseHelper.buildStatusResponse(-3002);
		}

		// Same download-then-read flow as the set-top-box list, requested with TYPE_ONE and
		// without channel items.
		BLBaseBodyResult bodyResult = BLLet.IRCode.requestIRCodeScriptDownloadUrl(TYPE_ONE, brandId);

		if (bodyResult != null) {
			HashMap<String, Object> body = new HashMap<>();
			if (bodyResult.succeed()) {
				String responseBody = bodyResult.getResponseBody();
				JSONArray jsonArray = new JSONObject(responseBody).optJSONArray("downloadinfo");
				if (jsonArray != null) {
					JSONArray products = new JSONArray();

					// 下载本地缺少的code文件
					for (int i = 0; i < jsonArray.length(); i++) {

						JSONObject jsonProduct = jsonArray.getJSONObject(i);

						String scriptName = jsonProduct.optString("name");
						String randkey = jsonProduct.optString("randkey");
						String downloadurl = jsonProduct.optString("downloadurl");

						String scriptFilePath = BLFileStorageUtils.mIRCodeScriptPath + File.separator + scriptName;
						if (isPlainFileName(scriptName) && !(new File(scriptFilePath)).exists()) {
							BLLet.IRCode.downloadIRCodeScript(downloadurl, scriptFilePath, randkey);
						}
					}

					for (int i = 0; i < jsonArray.length(); i++) {

						JSONObject jsonProduct = jsonArray.getJSONObject(i);

						String scriptName = jsonProduct.optString("name");

						// 本地读取code文件
						String scriptFilePath = BLFileStorageUtils.mIRCodeScriptPath + File.separator + scriptName;
						if (isPlainFileName(scriptName) && (new File(scriptFilePath)).exists()) {
							String content = BLFileUtils.readTextFileContent(scriptFilePath);
							if (!TextUtils.isEmpty(content) && !content.contains("error")) {

								JSONObject codeObj = new JSONObject(content);
								JSONArray items = new JSONArray();
								JSONArray functionList = codeObj.optJSONArray("functionList");
								for (int j = 0; j < functionList.length(); j++) {
									JSONObject functionObj = functionList.optJSONObject(j);
									JSONArray codeArray = functionObj.optJSONArray("code");
									String function = functionObj.optString("function");
									String functionName = functionObj.optString("name");
									int index = functionObj.optInt("index");

									JSONArray codeList = new JSONArray();
									JSONObject codeItem = new JSONObject();
									codeItem.put("code", toHexString(codeArray));
									codeList.put(codeItem);

									JSONObject functionItem = new JSONObject();
									functionItem.put("index", index);
									functionItem.put("name", functionName);
									functionItem.put("function", function);
									functionItem.put("codeList", codeList);
									items.put(functionItem);

								}

								// 将code文件内容添加到添加设备结果中
								JSONObject product = new JSONObject();
								product.put("name", jsonProduct.optString("name"));
								product.put("context", items.toString());
								products.put(product);
							}
						}
					}
					body.put("products", products);
				}
				return ResponseHelper.buildResponse(bodyResult.getStatus(), body);
			} else {
				return ResponseHelper.buildStatusResponse(bodyResult.getStatus());
			}
		}

		return null;
	}

	static String getAcListByBrand(JSONObject paramMapper) throws Exception {
		int brandId = paramMapper.optInt("brandId", -1);

		if (-1 == brandId) {
			return ResponseHelper.buildStatusResponse(-3002);
		}

		// AC scripts are not parsed here: each entry's URL is completed, its script is fetched
		// into the local store if missing, and the URL itself is returned.
		BLBaseBodyResult bodyResult = BLLet.IRCode.requestIRCodeCloudScriptDownloadUrl(TYPE_THREE, brandId);
		if (bodyResult != null) {
			HashMap<String, Object> body = new HashMap<>();
			if (bodyResult.succeed()) {
				String responseBody = bodyResult.getResponseBody();
				JSONArray jsonArray = new JSONObject(responseBody).optJSONArray("downloadinfo");
				if (jsonArray != null) {
					JSONArray products = new JSONArray();

					// 生成url地址
					for (int i = 0; i < jsonArray.length(); i++) {

						JSONObject jsonProduct = jsonArray.getJSONObject(i);

						String fixkey = jsonProduct.optString("fixkey");
						String downloadurl = jsonProduct.optString("downloadurl");

						// Example: downloadurl "x/y?id=5" with fixkey "k" becomes base +
						// "/x/y?id=5&mtag=gz", then "...&mtag=gz&mkey=k" because a "?" is already
						// present.
						downloadurl = buildCloudScriptUrl(downloadurl);
						downloadurl = appendMkey(downloadurl, fixkey);

						// The returned status is not checked; the URL is added to the result
						// whether or not the file was stored.
						downloadScript(downloadurl);

						// 将code地址添加到结果中
						JSONObject context = new JSONObject();
						context.put("codeUrl", downloadurl);
						JSONObject product = new JSONObject();
						product.put("name", jsonProduct.optString("name"));
						product.put("context", context.toString());
						products.put(product);
					}
					body.put("products", products);
				}
				return ResponseHelper.buildResponse(bodyResult.getStatus(), body);
			} else {
				return ResponseHelper.buildStatusResponse(bodyResult.getStatus());
			}
		}

		return null;
	}

	/**
	 * Generic pass-through: head, body and urlPath are all required, and the SDK's response string
	 * is returned as is instead of being wrapped by ResponseHelper.
	 */
	static String irCommonHttpRequest(JSONObject paramMapper) throws Exception {
		JSONObject head = paramMapper.optJSONObject("head");
		JSONObject body = paramMapper.optJSONObject("body");
		String urlPath = paramMapper.optString("urlPath", null);

		if (head == null || body == null || TextUtils.isEmpty(urlPath)) {
			return ResponseHelper.buildStatusResponse(-3002);
		}

		Map<String, String> map = new HashMap<>();
		for (Iterator<?> iter = head.keys(); iter.hasNext();) {
			String key = iter.next().toString();
			// Every header value is converted with toString, so numbers and booleans are sent as
			// text; 3 becomes "3".
			String value = head.get(key).toString();
			map.put(key, value);
		}

		return BLLet.IRCode.commonIRCodeHttpPost(urlPath, map, body.toString());
	}

	/**
	 * Returns -3002 for an unusable file name, 200 without downloading when the file already
	 * exists, and otherwise the download call's status; the file key and name both come from the
	 * URL via BLFileUtils.
	 */
	public static int downloadScript(String cloudCodeUrl) {
		String fileKey = BLFileUtils.getFileKeyByUrlNew(cloudCodeUrl);
		String fileName = BLFileUtils.getFileNameByUrlNew(cloudCodeUrl);
		if (!isPlainFileName(fileName)) {
			return -3002;
		}
		String scriptFilePath = BLFileStorageUtils.mIRCodeScriptPath + File.separator + fileName;
		if (!(new File(scriptFilePath)).exists()) {
			return BLLet.IRCode.downloadIRCodeScript(cloudCodeUrl, scriptFilePath, fileKey).getStatus();
		}
		return 200;
	}

	/**
	 * Each JSON integer is narrowed to a byte, so only its low 8 bits survive: 255 and -1 both
	 * become 0xFF, and 256 becomes 0x00. A non-integer element makes getInt throw JSONException.
	 */
	private static String toHexString(JSONArray array) throws JSONException {
		byte[] bytes = new byte[array.length()];
		for (int i = 0; i < array.length(); ++i)
			bytes[i] = (byte) array.getInt(i);
		return BLCommonTools.bytes2HexString(bytes);
	}

	/**
	 * File.getName leaves a name unchanged only when it has no path separator, so "a.txt" passes
	 * while "dir/a.txt" and "../a.txt" fail.
	 */
	private static boolean isPlainFileName(String name) {
		return !TextUtils.isEmpty(name)
				&& name.equals(new File(name).getName())
				&& !".".equals(name)
				&& !"..".equals(name);
	}

	/**
	 * Joins the IR base URL and the path, adding one slash only when the path lacks a leading one,
	 * then appends "&mtag=gz" in both cases; "/s?id=1" gives base + "/s?id=1&mtag=gz".
	 */
	private static String buildCloudScriptUrl(String downloadUrl) {
		StringBuilder sb = new StringBuilder();
		String baseUri = BLApiUrls.IRCode.URL_IRCOCE_BASE_();
		if (downloadUrl.startsWith("/")) {
			sb.append(baseUri);
			sb.append(downloadUrl);
			sb.append("&mtag=gz");
		} else {
			sb.append(baseUri);
			sb.append("/");
			sb.append(downloadUrl);
			sb.append("&mtag=gz");
		}

		return sb.toString();
	}

	/**
	 * Adds mkey with "&" when the URL already holds a "?" and with "?" otherwise; fixkey is
	 * appended as given, without encoding.
	 */
	private static String appendMkey(String downloadUrl, String fixkey) {
		StringBuilder sb = new StringBuilder(downloadUrl);
		if (downloadUrl.contains("?")) {
			sb.append("&");
		} else {
			sb.append("?");
		}
		sb.append("mkey=");
		return sb.append(fixkey).toString();
	}

}
