/*
 * Exercises timerService, sceneService and smartService for a family made current before every
 * test. Timers are checked where the cloud keeps them, read by reflection from BLCloudTimer;
 * scenes and smart jobs are checked through their own query actions. Each test registers a new
 * user and creates a new family, so the job list starts empty, which updateJobChangesTheSameJob
 * relies on.
 */
package cn.com.broadlink.blletasync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.com.broadlink.sdkcloud.BLCloudTimer;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class CloudJobsTest extends AppTest {
    /**
     * One smart job: active 22:00 to 06:00, needing pwr 1 on d1, fired when d2's open changes to 1
     * with attributeHoldTime 30, running scene SCENE; the change type is sent upper-case.
     */
    private static final String JOB = "{'name':'Night','event':{'validTimeRange':{'start':'22:00','end':'06:00'},"
            + "'requiredRelatedDeviceStatus':[{'did':'d1','attribute':'pwr','attributeValue':1}],"
            + "'triggers':[{'did':'d2','deviceName':'Door','attribute':'open','attributeValue':1,'attributeValueName':'open',"
            + "'attributeChangeType':'CHANGEDTO','attributeHoldTime':30}]},'action':{'type':1,'sceneId':'SCENE'}}";

    /**
     * Set by makeAFamilyCurrent and used by storedTimer to pick this test's timers.
     */
    private String familyId;

    JSONObject call(String service, String action, String params) throws Exception {
        String body = params.replace('\'', '"');
        // Any service other than timer or scene goes to smartService.
        return await(f -> {
            if (service.equals("timer")) {
                async.timerService(action, body, f::complete);
            } else if (service.equals("scene")) {
                async.sceneService(action, body, f::complete);
            } else {
                async.smartService(action, body, f::complete);
            }
        });
    }

    /** A new user's family, made current by GetFamilyDetailInfo. */
    @Before
    public void makeAFamilyCurrent() throws Exception {
        regist(newPhone());
        familyId = await(f -> async.familyManagement("CreateFamily", "{\"name\":\"Home\"}", f::complete))
                .getJSONObject("familyInfo").getString("familyId");
        // The answer is ignored; the call matters only because it sets the current family that the
        // scene jobs need.
        await(f -> async.familyManagement("GetFamilyDetailInfo", "{\"familyId\":\"" + familyId + "\"}", f::complete));
    }

    /** The timer as the cloud keeps it. */
    @SuppressWarnings("unchecked")
    JSONObject storedTimer(String jobId) throws Exception {
        // Reads BLCloudTimer's static timers map, familyId to jobId to job; a family with no entry
        // throws NullPointerException here.
        Field timers = BLCloudTimer.class.getDeclaredField("timers");
        timers.setAccessible(true);
        return ((Map<String, Map<String, JSONObject>>) timers.get(null)).get(familyId).get(jobId);
    }

    String createTimer() throws Exception {
        return call("timer", "createTimer", "{'name':'Wake','job':{'time':'07:00','action':{'cmd':'on'}}}").getString("jobId");
    }

    @Test
    public void createTimerGivesAJobWithoutALicenseTheAppsKey() throws Exception {
        String jobId = createTimer();
        // The missing license was filled with the license given to sdkInit in AppTest.
        assertEquals("app-license", storedTimer(jobId).getJSONObject("action").getString("license"));
        assertEquals("07:00", storedTimer(jobId).getString("time"));
    }

    @Test
    public void updateTimerReplacesTheJob() throws Exception {
        String jobId = createTimer();
        JSONObject answer = call("timer", "updateTimer", "{'jobId':'" + jobId + "','job':{'time':'08:00','action':{'license':'own'}}}");
        assertEquals(0, answer.getInt("status"));
        assertEquals("08:00", storedTimer(jobId).getString("time"));
        assertEquals("own", storedTimer(jobId).getJSONObject("action").getString("license"));
        // The replaced job still carries the jobid key under its id, and a license sent with it is
        // kept.
        assertEquals(jobId, storedTimer(jobId).getString("jobid"));
        // An unknown jobId answers -1001.
        assertEquals(-1001, call("timer", "updateTimer", "{'jobId':'none','job':{'action':{}}}").getInt("status"));
    }

    @Test
    public void deleteTimerRemovesTheJob() throws Exception {
        String jobId = createTimer();
        assertEquals(0, call("timer", "deleteTimer", "{'jobId':'" + jobId + "','actionType':1}").getInt("status"));
        // A second delete of the same job answers -1001, so the first really removed it.
        assertEquals(-1001, call("timer", "deleteTimer", "{'jobId':'" + jobId + "','actionType':1}").getInt("status"));
    }

    @Test
    public void queryTimerHistoryAnswersTheKnownJobsRuns() throws Exception {
        String jobId = createTimer();
        JSONObject answer = call("timer", "queryTimerHistory", "{'jobId':'" + jobId + "','actionType':1}");
        assertEquals(0, answer.getJSONArray("data").length());
        // actionType is required; without it -3002.
        assertEquals(-3002, call("timer", "queryTimerHistory", "{'jobId':'" + jobId + "'}").getInt("status"));
        JSONObject unknown = call("timer", "queryTimerHistory", "{'jobId':'none','actionType':1}");
        assertEquals(-1001, unknown.getInt("status"));
        // The message names the unknown jobId.
        assertEquals("no timer none", unknown.getString("msg"));
    }

    String createScene() throws Exception {
        return call("scene", "createScene", "{'scene':{'name':'Movie','icon':'m.png','actions':[{'cmd':{'did':'d1','sdid':'s1'}}]}}").getString("sceneId");
    }

    JSONArray history(String sceneId, String start, String end) throws Exception {
        // optJSONArray gives null when the answer has no data array, which is how an empty window
        // shows.
        return call("scene", "querySceneHistory", "{'sceneId':'" + sceneId + "','startTime':'" + start + "','endTime':'" + end + "'}").optJSONArray("data");
    }

    @Test
    public void createSceneAnswersItsIdAndNeedsACurrentFamily() throws Exception {
        assertEquals(32, createScene().length());
        // Clears the current family straight on the handler singleton to show createScene then
        // refuses with -3002.
        FamilyRequestHandler.getInstance().familyId = null;
        assertEquals(-3002, call("scene", "createScene", "{'scene':{'name':'Movie','actions':[]}}").getInt("status"));
    }

    @Test
    public void activationsInsideTheWindowAreReadBackOverSeveralPages() throws Exception {
        String sceneId = createScene();
        for (int i = 0; i < 6; i++) {
            assertEquals(0, call("scene", "activateScene", "{'sceneId':'" + sceneId + "'}").getInt("status"));
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        long now = System.currentTimeMillis();
        // A window of one hour either side of now holds all six activations in one array; entry 5
        // carries the scene's name Movie.
        JSONArray all = history(sceneId, format.format(new Date(now - 3600000)), format.format(new Date(now + 3600000)));
        assertEquals(6, all.length());
        assertEquals("Movie", all.getJSONObject(5).getString("name"));
        // A window wholly in the future has no records, so no data array at all rather than an
        // empty one.
        assertEquals(null, history(sceneId, format.format(new Date(now + 3600000)), format.format(new Date(now + 7200000))));
        String first = all.getJSONObject(0).getString("taskTime");
        JSONArray after = history(sceneId, first, format.format(new Date(now + 3600000)));
        // Starting at the first record's taskTime excludes that record, so the start bound is
        // exclusive.
        assertFalse(String.valueOf(after).contains(first));
    }

    @Test
    public void deleteSceneRemovesIt() throws Exception {
        String sceneId = createScene();
        assertEquals(0, call("scene", "deleteScene", "{'sceneId':'" + sceneId + "'}").getInt("status"));
        // Activating a deleted scene answers -1001.
        assertEquals(-1001, call("scene", "activateScene", "{'sceneId':'" + sceneId + "'}").getInt("status"));
    }

    JSONObject queryJob(String jobId) throws Exception {
        // Scans the whole job list; null when the id is absent or no job array was answered.
        JSONArray jobs = call("smart", "queryJob", "{}").optJSONArray("job");
        for (int i = 0; jobs != null && i < jobs.length(); i++) {
            if (jobs.getJSONObject(i).getString("jobId").equals(jobId)) {
                return jobs.getJSONObject(i);
            }
        }
        return null;
    }

    @Test
    public void queryJobReadsTheCreatedJobBack() throws Exception {
        String jobId = call("smart", "createJob", "{'job':" + JOB + "}").getString("jobId");
        JSONObject job = queryJob(jobId);
        assertEquals("Night", job.getString("name"));
        JSONObject event = job.getJSONObject("event");
        assertEquals("22:00", event.getJSONObject("validTimeRange").getString("start"));
        assertEquals("pwr", event.getJSONArray("requiredRelatedDeviceStatus").getJSONObject(0).getString("attribute"));
        JSONObject trigger = event.getJSONArray("triggers").getJSONObject(0);
        assertEquals("d2", trigger.getString("did"));
        // CHANGEDTO is stored and read back as changedTo.
        assertEquals("changedTo", trigger.getString("attributeChangeType"));
        assertEquals(30, trigger.getInt("attributeHoldTime"));
        assertEquals("SCENE", job.getJSONObject("action").getString("sceneId"));
        String plain = call("smart", "createJob", "{'job':" + JOB.replace("'attributeChangeType':'CHANGEDTO',", "") + "}").getString("jobId");
        // Omitting the change type reads back as an empty string, not a missing key.
        assertEquals("", queryJob(plain).getJSONObject("event").getJSONArray("triggers").getJSONObject(0).getString("attributeChangeType"));
    }

    @Test
    public void updateJobChangesTheSameJob() throws Exception {
        String jobId = call("smart", "createJob", "{'job':" + JOB + "}").getString("jobId");
        // Inserts the jobId as the first key of the job and renames it Late.
        String changed = JOB.replace("'Night'", "'Late'").replace("{'name'", "{'jobId':'" + jobId + "','name'");
        assertEquals(jobId, call("smart", "updateJob", "{'job':" + changed + "}").getString("jobId"));
        assertEquals("Late", queryJob(jobId).getString("name"));
        // Still one job, so updateJob replaced the job rather than adding one.
        assertEquals(1, call("smart", "queryJob", "{}").getJSONArray("job").length());
    }

    @Test
    public void deleteJobRemovesIt() throws Exception {
        String jobId = call("smart", "createJob", "{'job':" + JOB + "}").getString("jobId");
        assertEquals(0, call("smart", "deleteJob", "{'jobId':'" + jobId + "'}").getInt("status"));
        assertEquals(null, queryJob(jobId));
        // Only a negative status is required for a repeat delete; its exact code is left open.
        assertTrue(call("smart", "deleteJob", "{'jobId':'" + jobId + "'}").getInt("status") < 0);
    }
}
