/*
 * Checks the product and IR catalogue jobs against the answers they give and the IR script files
 * they leave in BLFileStorageUtils.mIRCodeScriptPath. The later tests tie catalogue and control
 * together: a context string answered by an IR listing is passed unchanged to deviceControl on a
 * configured IR blaster, which builds and sends the code, and lastIrCode reads back what the
 * blaster received.
 */
package cn.com.broadlink.blletasync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.com.broadlink.base.BLFileStorageUtils;
import cn.com.broadlink.base.BLFileUtils;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class CatalogueJobsTest extends AppTest {

    JSONObject product(String action, String params) throws Exception {
        return await(f -> async.productManagement(action, params.replace('\'', '"'), f::complete));
    }

    JSONObject ir(String action, String params) throws Exception {
        return await(f -> async.iRService(action, params.replace('\'', '"'), f::complete));
    }

    JSONObject control(JSONObject device, int type, String context, String params) throws Exception {
        // The endpoint carries device, type and context; the third argument to deviceControl is
        // always null here.
        return await(f -> async.deviceControl("DevControl", endPoint(device, type, context).toString(), null, params.replace('\'', '"'), f::complete));
    }

    /** The last IR code that the device was sent, as the device reports it. */
    String lastIrCode(JSONObject device) throws Exception {
        // A get of irda with type 1 and empty context; the code is the val of the first entry of
        // the first vals array.
        JSONObject data = control(device, 1, "", "{'act':'get','params':['irda'],'vals':[]}").getJSONObject("data");
        return data.getJSONArray("vals").getJSONArray(0).getJSONObject(0).getString("val");
    }

    @Test
    public void getBrandListAnswersTheCategorysBrands() throws Exception {
        JSONArray brands = product("GetBrandList", "{'category':'1'}").getJSONArray("brands");
        // Category 1 has exactly two brands, expected in this order.
        assertEquals(2, brands.length());
        assertEquals("Ohmly", brands.getJSONObject(0).getString("brandname"));
        assertEquals("Voltra", brands.getJSONObject(1).getString("brandname"));
    }

    @Test
    public void getProductListByBrandFiltersByCategoryAndBrand() throws Exception {
        JSONArray products = product("GetProductListByBrand", "{'category':'1','brand':'Ohmly'}").getJSONArray("products");
        assertEquals(2, products.length());
        // Only products of both category 1 and brand Ohmly: the plug and the hub, in that order.
        assertEquals(PLUG, products.getJSONObject(0).getString("pid"));
        assertEquals(HUB, products.getJSONObject(1).getString("pid"));
    }

    @Test
    public void productCommonHttpRequestAnswersTheRawReply() throws Exception {
        JSONObject reply = product("ProductCommonHttpRequest", "{'head':{'v':1},'body':{'categoryid':'2'},'urlPath':'/appmanager/brand/list'}");
        // The server's reply is answered as-is, not reshaped into a brands list.
        assertEquals("Lumo", reply.getJSONArray("brandnamelist").getJSONObject(0).getString("brandname"));
        // Leaving out head, body or urlPath answers -3002.
        assertEquals(-3002, product("ProductCommonHttpRequest", "{'body':{},'urlPath':'/appmanager/brand/list'}").getInt("status"));
        assertEquals(-3002, product("ProductCommonHttpRequest", "{'head':{},'urlPath':'/appmanager/brand/list'}").getInt("status"));
        assertEquals(-3002, product("ProductCommonHttpRequest", "{'head':{},'body':{}}").getInt("status"));
    }

    @Test
    public void irGetBrandListAnswersTheCategorysBrands() throws Exception {
        // categoryId is a number here, unlike the string category of productManagement.
        JSONArray brands = ir("GetBrandList", "{'categoryId':1}").getJSONArray("brands");
        assertEquals(2, brands.length());
        assertEquals("Vistar", brands.getJSONObject(0).getString("brand"));
        assertEquals(12, brands.getJSONObject(1).getInt("brandid"));
    }

    @Test
    public void getOperatorListAnswersThePlacesOperators() throws Exception {
        JSONArray operators = ir("GetOperatorList", "{'country':'China','province':'Zhejiang','city':'Hangzhou'}").getJSONArray("operators");
        assertEquals(1, operators.length());
        // providerid and locateid are the operatorId and locationId passed to GetSTBListByOperator
        // below.
        assertEquals(5711, operators.getJSONObject(0).getInt("providerid"));
        assertEquals(571, operators.getJSONObject(0).getInt("locateid"));
    }

    @Test
    public void getStbListByOperatorDownloadsTheScriptOnceAndListsItsFunctionsAndChannels() throws Exception {
        String params = "{'locationId':571,'operatorId':5711,'brandId':21}";
        JSONArray products = ir("GetSTBListByOperator", params).getJSONArray("products");
        assertEquals("stb_boxly_1", products.getJSONObject(0).getString("name"));
        // context is a JSON array held in a string, mixing function entries with a codeList and
        // channel entries with name and extend, as index 3 shows.
        JSONArray context = new JSONArray(products.getJSONObject(0).getString("context"));
        assertEquals("power", context.getJSONObject(0).getString("function"));
        assertEquals("26001e01", context.getJSONObject(0).getJSONArray("codeList").getJSONObject(0).getString("code"));
        assertEquals("Sports", context.getJSONObject(3).getString("name"));
        assertEquals("5", context.getJSONObject(3).getString("extend"));
        File script = new File(BLFileStorageUtils.mIRCodeScriptPath, "stb_boxly_1");
        // Overwrites the downloaded script with different content; if the second listing shows
        // mute, the script was read from disk rather than fetched again.
        Files.write(script.toPath(), "{'functionList':[{'function':'mute','code':[1]}]}".replace('\'', '"').getBytes());
        context = new JSONArray(ir("GetSTBListByOperator", params).getJSONArray("products").getJSONObject(0).getString("context"));
        assertEquals("mute", context.getJSONObject(0).getString("function"));
    }

    @Test
    public void getTvListByBrandListsEachScriptsFunctions() throws Exception {
        JSONArray products = ir("GetTVListByBrand", "{'brandId':11}").getJSONArray("products");
        JSONArray context = new JSONArray(products.getJSONObject(0).getString("context"));
        // Two functions from the brand's script; the code of volume_up is checked again by the TV
        // control test.
        assertEquals(2, context.length());
        assertEquals("volume_up", context.getJSONObject(1).getString("function"));
        assertEquals("26001402", context.getJSONObject(1).getJSONArray("codeList").getJSONObject(0).getString("code"));
    }

    @Test
    public void aScriptNameThatIsNoPlainFileNameIsNeitherDownloadedNorRead() throws Exception {
        JSONArray products = ir("GetTVListByBrand", "{'brandId':12}").getJSONArray("products");
        // The brand's listing also names a script that is a relative path, ../tv_zenix_2; it is
        // left out of the answer and no file is written beside the script directory.
        assertEquals(1, products.length());
        assertEquals("tv_zenix_1", products.getJSONObject(0).getString("name"));
        assertFalse(new File(BLFileStorageUtils.mIRCodeScriptPath, "../tv_zenix_2").exists());
    }

    @Test
    public void getAcListByBrandAnswersCodeUrlsAndDownloadsTheirScripts() throws Exception {
        JSONObject product = ir("GetACListByBrand", "{'brandId':31}").getJSONArray("products").getJSONObject(0);
        String codeUrl = new JSONObject(product.getString("context")).getString("codeUrl");
        // The codeUrl names the script and carries mtag and mkey parameters.
        assertTrue(codeUrl.contains("name=ac_frostair_1&mtag=gz&mkey="));
        // The script is stored under the file name derived from the url, so it is downloaded
        // during the listing, before any control call.
        assertTrue(new File(BLFileStorageUtils.mIRCodeScriptPath, BLFileUtils.getFileNameByUrlNew(codeUrl)).exists());
    }

    @Test
    public void irCommonHttpRequestAnswersTheRawReply() throws Exception {
        JSONObject reply = ir("IRCommonHttpRequest", "{'head':{},'body':{'categoryid':3},'urlPath':'/ircode/brand/list'}");
        // An empty head object is accepted; without urlPath the call answers -3002.
        assertEquals("Frostair", reply.getJSONArray("brand").getJSONObject(0).getString("brand"));
        assertEquals(-3002, ir("IRCommonHttpRequest", "{'head':{},'body':{}}").getInt("status"));
    }

    @Test
    public void anAirConditionerCodeIsBuiltFromTheScriptAndStateAndSent() throws Exception {
        JSONObject blaster = configure(IR_BLASTER);
        String context = ir("GetACListByBrand", "{'brandId':31}").getJSONArray("products").getJSONObject(0).getString("context");
        // Sets all four AC params, each as a single val with idx 1.
        String state = "{'act':'set','params':['rm_acpwr','rm_actemperature','rm_acmode','rm_acwindspeed'],"
                + "'vals':[[{'val':1,'idx':1}],[{'val':26,'idx':1}],[{'val':1,'idx':1}],[{'val':2,'idx':1}]]}";
        // Type 10 with the AC context makes the blaster build the code from the script and this
        // state.
        assertEquals(0, control(blaster, 10, context, state).getInt("status"));
        String code = lastIrCode(blaster);
        // Only the length and the leading characters of the built code are pinned down.
        assertEquals(22, code.length());
        assertTrue(code.startsWith("2600282601" + "1a0102"));
        // With rm_acmode renamed the state is incomplete and the call answers -3002.
        assertEquals(-3002, control(blaster, 10, context, state.replace("'rm_acmode',", "'other',")).getInt("status"));
    }

    @Test
    public void aTvFunctionsCodeIsSentFromTheContext() throws Exception {
        JSONObject blaster = configure(IR_BLASTER);
        String context = ir("GetTVListByBrand", "{'brandId':11}").getJSONArray("products").getJSONObject(0).getString("context");
        // Type 11 takes a function name from the TV context and sends that function's code
        // unchanged.
        assertEquals(0, control(blaster, 11, context, "{'act':'set','params':['function'],'vals':[[{'val':'volume_up','idx':1}]]}").getInt("status"));
        assertEquals("26001402", lastIrCode(blaster));
        // mute is not among this script's functions, so -3002.
        assertEquals(-3002, control(blaster, 11, context, "{'act':'set','params':['function'],'vals':[[{'val':'mute','idx':1}]]}").getInt("status"));
    }

    @Test
    public void missingIdsAnswer3002() throws Exception {
        assertEquals(-3002, ir("GetBrandList", "{}").getInt("status"));
        assertEquals(-3002, ir("GetTVListByBrand", "{}").getInt("status"));
        assertEquals(-3002, ir("GetACListByBrand", "{}").getInt("status"));
        // Either of locationId and operatorId missing answers -3002.
        assertEquals(-3002, ir("GetSTBListByOperator", "{'operatorId':5711}").getInt("status"));
        assertEquals(-3002, ir("GetSTBListByOperator", "{'locationId':571}").getInt("status"));
    }
}
