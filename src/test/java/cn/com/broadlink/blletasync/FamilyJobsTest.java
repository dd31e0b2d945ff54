/*
 * Runs the family-management actions of async as JSON requests, each test acting as a newly
 * registered user who owns one new family. createFamily runs before every test and keeps that
 * family's info and its first room's id in fields. addEndpoint and endpointChange send the current
 * family info and replace it with the info the answer carries, so each later call carries the
 * version that the last change produced. Results are judged by the answer's status: 0 for success,
 * -1002 for a stale version, -3002 for a missing id, version or room, -3007 for an unknown action
 * and -1001 for an unknown path.
 */
package cn.com.broadlink.blletasync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class FamilyJobsTest extends AppTest {
    /**
     * The device cookie that addEndpoint attaches to every device, sealed with
     * ResponseHelper.encryptString; the endpoint test opens the returned cookie again and checks
     * that key, password, id and lock came back unchanged.
     */
    private static final String COOKIE = ResponseHelper.encryptString(
            "{\"lock\":true,\"type\":1003,\"password\":12345,\"id\":7,\"key\":\"00112233445566778899aabbccddeeff\",\"extend\":\"x\"}");

    /**
     * The family info from the most recent answer. Version-checked actions are refused when its
     * version is not the current one, so every helper that makes a change overwrites it.
     */
    private JSONObject family;
    private String roomId;

    /**
     * Runs one action and hands back the answer that the callback passes to f. Single quotes in
     * params become double quotes before sending, so no value written this way can itself contain
     * a quote character.
     */
    JSONObject family(String action, String params) throws Exception {
        return await(f -> async.familyManagement(action, params.replace('\'', '"'), f::complete));
    }

    /**
     * Only reads the family, so the family field and its version are left as they were.
     */
    JSONObject detail() throws Exception {
        return family("GetFamilyDetailInfo", "{'familyId':'" + family.getString("familyId") + "'}");
    }

    /** A new user's new family, and the id of its first room. */
    @Before
    public void createFamily() throws Exception {
        // A new phone number for each test gives a user with no families yet; getFamilyList's
        // expected count of exactly one depends on this.
        regist(newPhone());
        JSONObject created = family("CreateFamily", "{'name':'Home','country':'China','province':'Zhejiang','city':'Hangzhou'}");
        family = created.getJSONObject("familyInfo");
        // Every endpoint that addEndpoint creates goes into this first default room.
        roomId = created.getJSONArray("roomList").getJSONObject(0).getString("roomId");
    }

    /** Adds a device endpoint (a sub-device when gatewayId is given) and keeps the new family version. */
    JSONObject addEndpoint(String did, String gatewayId, String name) throws Exception {
        // All devices share the HUB pid, the fixed mac and COOKIE. putOpt leaves gatewayId out
        // when it is null, so a top-level device carries no gatewayId key at all, which the
        // endpoint test checks.
        JSONObject device = json("{'did':'" + did + "','pid':'" + HUB + "','mac':'02:00:00:00:00:07','name':'" + name + "'}")
                .put("cookie", COOKIE).putOpt("gatewayId", gatewayId);
        JSONObject params = new JSONObject().put("familyInfo", family).put("roomInfo", new JSONObject().put("roomId", roomId))
                .put("endPointInfo", json("{'type':1,'name':'" + name + "','icon':'i.png','context':'c'}").put("deviceInfo", device));
        // Adding an endpoint renews the family version, so family is replaced before any later
        // version-checked call uses it.
        JSONObject answer = family("AddEndpoint", params.toString());
        family = answer.getJSONObject("familyInfo");
        return answer.getJSONObject("endPointInfo");
    }

    JSONObject endpointChange(String action, JSONObject endpoint, JSONObject roomInfo) throws Exception {
        // putOpt drops roomInfo when it is null, which lets the missing-field test send a change
        // without one.
        JSONObject answer = family(action, new JSONObject().put("familyInfo", family).put("endPointInfo", endpoint).putOpt("roomInfo", roomInfo).toString());
        // A refused change may answer without familyInfo; family then keeps the info that was
        // sent, so a test can still inspect the refusal.
        if (answer.has("familyInfo")) {
            family = answer.getJSONObject("familyInfo");
        }
        return answer;
    }

    /**
     * Checks the two default rooms of a new family, and that reading the detail reports the same
     * version CreateFamily answered, because reading renews nothing.
     */
    @Test
    public void createFamilyAnswersItWithTheDefaultRooms() throws Exception {
        assertEquals("Home", family.getString("name"));
        assertEquals("Hangzhou", family.getString("city"));
        JSONObject rooms = detail();
        assertEquals(2, rooms.getJSONArray("roomList").length());
        assertEquals(family.getString("version"), rooms.getJSONObject("familyInfo").getString("version"));
    }

    /**
     * The fresh user owns only the family createFamily made, so the list has exactly one entry
     * with that id.
     */
    @Test
    public void getFamilyListHasTheUsersFamilies() throws Exception {
        JSONArray list = family("GetFamilyList", "{}").getJSONArray("familyList");
        assertEquals(1, list.length());
        assertEquals(family.getString("familyId"), list.getJSONObject(0).getString("familyId"));
    }

    /**
     * Adds a hub and then a switch whose gatewayId is the hub's did, so the switch becomes a
     * sub-device. It then checks the version change, the stored did, gatewayId and cookie fields,
     * and that an IR remote with a bare deviceInfo is also accepted.
     */
    @Test
    public void addedEndpointsComeBackWithTheirDidGatewayAndCookie() throws Exception {
        addEndpoint("00000000000000000000000000000a01", null, "Hub");
        String version = family.getString("version");
        JSONObject sub = addEndpoint("00000000000000000000000000000b01", "00000000000000000000000000000a01", "Switch");
        // The second add must have renewed the version that the first add left.
        assertNotEquals(version, family.getString("version"));
        JSONObject detail = detail();
        // After detail(), the FamilyRequestHandler singleton must hold the id and version of this
        // family, matching what the helpers kept.
        assertEquals(family.getString("familyId"), FamilyRequestHandler.getInstance().familyId);
        assertEquals(family.getString("version"), FamilyRequestHandler.getInstance().familyVersion);
        JSONArray endpoints = detail.getJSONArray("endPointList");
        assertEquals(2, endpoints.length());
        // Endpoints are expected in the order they were added: index 0 is the hub and index 1 is
        // the switch.
        JSONObject listed = endpoints.getJSONObject(1);
        assertEquals(sub.getString("endPointId"), listed.getString("endPointId"));
        JSONObject device = listed.getJSONObject("deviceInfo");
        assertEquals("00000000000000000000000000000b01", device.getString("did"));
        assertEquals("00000000000000000000000000000a01", device.getString("gatewayId"));
        // The hub was added with a null gatewayId, which putOpt left out, so its deviceInfo must
        // have no such key.
        assertFalse(endpoints.getJSONObject(0).getJSONObject("deviceInfo").has("gatewayId"));
        JSONObject cookie = new JSONObject(ResponseHelper.decryptString(device.getString("cookie")));
        assertEquals("00112233445566778899aabbccddeeff", cookie.getString("key"));
        // The password was a JSON number in COOKIE, so getInt reads it back as 12345.
        assertEquals(12345, cookie.getInt("password"));
        assertEquals(7, cookie.getInt("id"));
        assertTrue(cookie.getBoolean("lock"));
        // An IR remote of type 10 whose deviceInfo has only a did and the IR_BLASTER pid, with no
        // mac, name or cookie; the add must still answer status 0.
        JSONObject remote = json("{'type':10,'name':'AC','context':'{}','deviceInfo':{'did':'00000000000000000000000000000c01','pid':'" + IR_BLASTER + "'}}");
        assertEquals(0, family("AddEndpoint", new JSONObject().put("familyInfo", family).put("roomInfo", new JSONObject().put("roomId", roomId))
                .put("endPointInfo", remote).toString()).getInt("status"));
    }

    @Test
    public void modifyFamilyInfoRenamesItAndAStaleVersionIsRefused() throws Exception {
        // The version from before the rename. The first ModifyFamilyInfo renews it, so sending it
        // a second time is refused with -1002, and the detail still shows the name "Flat".
        String stale = family.getString("version");
        JSONObject answer = family("ModifyFamilyInfo", "{'familyId':'" + family.getString("familyId") + "','version':'" + stale + "','name':'Flat'}");
        assertEquals("Flat", answer.getJSONObject("familyInfo").getString("name"));
        assertNotEquals(stale, answer.getJSONObject("familyInfo").getString("version"));
        JSONObject refused = family("ModifyFamilyInfo", "{'familyId':'" + family.getString("familyId") + "','version':'" + stale + "','name':'Loft'}");
        assertEquals(-1002, refused.getInt("status"));
        assertEquals("Flat", detail().getJSONObject("familyInfo").getString("name"));
    }

    @Test
    public void manageRoomAddsThenRenamesARoom() throws Exception {
        // ManageRoom takes action, name and type at the top level next to an empty roomInfo.
        JSONObject added = family("ManageRoom", new JSONObject().put("familyInfo", family).put("roomInfo", new JSONObject())
                .put("action", "add").put("name", "Study").put("type", 3).toString());
        // The add renewed the version, so family is replaced before the following modify sends it.
        family = added.getJSONObject("familyInfo");
        JSONArray rooms = detail().getJSONArray("roomList");
        // Index 2 is the new room: a new family starts with two default rooms at indexes 0 and 1.
        JSONObject study = rooms.getJSONObject(2);
        assertEquals("Study", study.getString("name"));
        JSONObject renamed = family("ManageRoom", new JSONObject().put("familyInfo", family).put("roomInfo", new JSONObject())
                .put("action", "modify").put("roomId", study.getString("roomId")).put("name", "Office").put("type", 3).toString());
        assertEquals(0, renamed.getInt("status"));
        assertEquals("Office", detail().getJSONArray("roomList").getJSONObject(2).getString("name"));
    }

    @Test
    public void updateEndpointChangesItsName() throws Exception {
        JSONObject endpoint = addEndpoint("00000000000000000000000000000a02", null, "Hub");
        endpoint.put("name", "Hall hub").put("roomId", roomId);
        assertEquals(0, endpointChange("UpdateEndpoint", endpoint, null).getInt("status"));
        assertEquals("Hall hub", detail().getJSONArray("endPointList").getJSONObject(0).getString("name"));
    }

    @Test
    public void updateEndpointLocationMovesItToAnotherRoom() throws Exception {
        JSONObject endpoint = addEndpoint("00000000000000000000000000000a03", null, "Hub");
        // Index 1 is the second default room, so it differs from roomId (index 0), where
        // addEndpoint placed the endpoint.
        String bedroom = detail().getJSONArray("roomList").getJSONObject(1).getString("roomId");
        assertEquals(0, endpointChange("UpdateEndpointLocation", endpoint, new JSONObject().put("roomId", bedroom)).getInt("status"));
        assertEquals(bedroom, detail().getJSONArray("endPointList").getJSONObject(0).getString("roomId"));
    }

    @Test
    public void deleteEndpointRemovesIt() throws Exception {
        JSONObject endpoint = addEndpoint("00000000000000000000000000000a04", null, "Hub");
        assertEquals(0, endpointChange("DeleteEndpoint", endpoint, null).getInt("status"));
        // Once the only endpoint is deleted, the detail has no endPointList key at all, not an
        // empty array.
        assertFalse(detail().has("endPointList"));
    }

    @Test
    public void delFamilyRemovesItFromTheList() throws Exception {
        JSONObject answer = family("DelFamily", "{'familyId':'" + family.getString("familyId") + "','version':'" + family.getString("version") + "'}");
        assertEquals(0, answer.getInt("status"));
        assertEquals(0, family("GetFamilyList", "{}").getJSONArray("familyList").length());
    }

    @Test
    public void familyCommonHttpRequestAnswersTheRawReply() throws Exception {
        // The raw reply is answered as it came, with the lowercase key "familyid". An unknown
        // urlPath gives -1001, and a request with no urlPath gives -3002.
        JSONObject reply = family("FamilyCommonHttpRequest", "{'head':{'n':5},'body':{},'urlPath':'/family/list'}");
        assertEquals(family.getString("familyId"), reply.getJSONArray("familyList").getJSONObject(0).getString("familyid"));
        assertEquals(-1001, family("FamilyCommonHttpRequest", "{'head':{},'body':{},'urlPath':'/family/other'}").getInt("status"));
        assertEquals(-3002, family("FamilyCommonHttpRequest", "{'head':{},'body':{}}").getInt("status"));
    }

    @Test
    public void aChangeWithAStaleVersionIsRefused() throws Exception {
        // A copy of the family info taken before addEndpoint renews the version. Putting it back
        // makes DeleteEndpoint send the outdated version, which must be refused with -1002.
        JSONObject stale = new JSONObject(family.toString());
        addEndpoint("00000000000000000000000000000a05", null, "Hub");
        JSONObject endpoint = detail().getJSONArray("endPointList").getJSONObject(0);
        family = stale;
        assertEquals(-1002, endpointChange("DeleteEndpoint", endpoint, null).getInt("status"));
    }

    @Test
    public void missingFamilyIdVersionOrRoomInfoAnswers3002() throws Exception {
        // Each request lacks one required field: a familyId, a version, a roomInfo, or, once
        // version is removed from family, the version on DeleteEndpoint. Every one must answer
        // -3002 even though endpoint "e" does not exist, so the missing field is the reason for
        // the refusal.
        assertEquals(-3002, family("GetFamilyDetailInfo", "{}").getInt("status"));
        assertEquals(-3002, family("ModifyFamilyInfo", "{'name':'x'}").getInt("status"));
        assertEquals(-3002, family("DelFamily", "{'version':'1'}").getInt("status"));
        JSONObject endpoint = json("{'endPointId':'e','deviceInfo':{}}");
        assertEquals(-3002, endpointChange("UpdateEndpointLocation", endpoint, null).getInt("status"));
        assertEquals(-3002, family("AddEndpoint", new JSONObject().put("familyInfo", family).put("endPointInfo", endpoint).toString()).getInt("status"));
        family.remove("version");
        assertEquals(-3002, endpointChange("DeleteEndpoint", endpoint, null).getInt("status"));
    }

    @Test
    public void anUnknownActionAnswers3007() throws Exception {
        assertEquals(-3007, family("MergeFamilies", "{}").getInt("status"));
    }
}
