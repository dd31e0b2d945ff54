// Stand-in for the outside device SDK: a family's own fields in the family cloud.
package cn.com.broadlink.sdk.param.family;

import org.json.JSONObject;

public class BLFamilyInfo {
    private String familyId;
    private String familyVersion;
    private String familyName;
    private String familyIconPath;
    private String familyCountry;
    private String familyProvince;
    private String familyCity;

    public BLFamilyInfo() {
    }

    /** Reads the keys that the family replies use: familyId, version, name, icon, country, province, city. */
    public BLFamilyInfo(JSONObject json) {
        familyId = json.optString("familyId", null);
        familyVersion = json.optString("version", null);
        familyName = json.optString("name", null);
        familyIconPath = json.optString("icon", null);
        familyCountry = json.optString("country", null);
        familyProvince = json.optString("province", null);
        familyCity = json.optString("city", null);
    }

    public String getFamilyId() {
        return familyId;
    }

    public void setFamilyId(String familyId) {
        this.familyId = familyId;
    }

    public String getFamilyVersion() {
        return familyVersion;
    }

    public void setFamilyVersion(String familyVersion) {
        this.familyVersion = familyVersion;
    }

    public String getFamilyName() {
        return familyName;
    }

    public void setFamilyName(String familyName) {
        this.familyName = familyName;
    }

    public String getFamilyIconPath() {
        return familyIconPath;
    }

    public void setFamilyIconPath(String familyIconPath) {
        this.familyIconPath = familyIconPath;
    }

    public String getFamilyCountry() {
        return familyCountry;
    }

    public void setFamilyCountry(String familyCountry) {
        this.familyCountry = familyCountry;
    }

    public String getFamilyProvince() {
        return familyProvince;
    }

    public void setFamilyProvince(String familyProvince) {
        this.familyProvince = familyProvince;
    }

    public String getFamilyCity() {
        return familyCity;
    }

    public void setFamilyCity(String familyCity) {
        this.familyCity = familyCity;
    }
}
