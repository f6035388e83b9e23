/*
 * Serializable, cloneable area record holding a displayed address, lot and lat strings, a radius,
 * a name, a city and a valid string, plus two UI flags. json2Scope builds a Scope from a JSON
 * object and scope2Json writes one back. scopeArray2JsonArray applies scope2Json to each element
 * of a list. The JSON keys "name" and "city" map to addrName and cityName. isSelected and
 * isShowCity are neither written to nor read from JSON, so a round trip resets them to false.
 */
package com.ralnolin.bean;

import com.mobi.controler.tools.JSONObjectTool;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Scope implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    private String displayAddr;
    private String lot;
    private String lat;
    private int radius;

    private boolean isSelected;

    private String addrName;
    private String cityName;

    private boolean isShowCity;

    private String valid;

    public Scope() {
        super();
    }

    public Scope(String displayAddr, String lot, String lat, int radius) {
        super();
        this.displayAddr = displayAddr;
        this.lot = lot;
        this.lat = lat;
        this.radius = radius;
    }

    /**
     * Field-by-field copy through Object.clone. Every field is a primitive or an immutable String,
     * so the copy shares nothing changeable with the original. The catch cannot run because Scope
     * implements Cloneable, so this does not return null.
     */
    @Override
    public Scope clone() {
        Scope scope = null;
        try {
            scope = (Scope) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return scope;
    }

    public static Scope json2Scope(JSONObject json) throws JSONException,
            ParseException {
        // Each read passes a fallback as the second argument to JSONObjectTool: "" for the strings
        // and 0 for radius.
        JSONObjectTool jsonObject = new JSONObjectTool(json);

        Scope scope = new Scope();

        scope.setDisplayAddr(jsonObject.getString("displayAddr", ""));
        scope.setLot(jsonObject.getString("lot", ""));
        scope.setLat(jsonObject.getString("lat", ""));
        scope.setRadius(jsonObject.getInt("radius", 0));

        // Reads the key "name" into addrName and "city" into cityName, the same keys scope2Json
        // writes.
        scope.setAddrName(jsonObject.getString("name", ""));
        scope.setCityName(jsonObject.getString("city", ""));

        scope.setValid(jsonObject.getString("valid", ""));

        return scope;
    }

    public static JSONObject scope2Json(Scope scope) throws JSONException {
        // With org.json, putting a null value removes the key. A Scope whose displayAddr is null
        // therefore yields JSON without displayAddr, and json2Scope reads that key back through
        // its fallback.
        JSONObject json = new JSONObject();

        json.put("displayAddr", scope.getDisplayAddr());
        json.put("lot", scope.getLot());
        json.put("lat", scope.getLat());
        json.put("radius", scope.getRadius());

        json.put("name", scope.getAddrName());
        json.put("city", scope.getCityName());

        json.put("valid", scope.getValid());

        return json;
    }

    public static JSONArray scopeArray2JsonArray(ArrayList<Scope> scopeList)
            throws JSONException {
        JSONArray jsonArray = new JSONArray();
        // A null or empty list yields an empty array rather than null; otherwise the list's order
        // is kept.
        if (null == scopeList || scopeList.size() == 0)
            return jsonArray;
        for (int i = 0; i < scopeList.size(); i++) {
            jsonArray.put(scope2Json(scopeList.get(i)));
        }
        return jsonArray;
    }

    @Override
    public String toString() {

        // Concatenates the fields without separators and prints null fields as "null". Example:
        // city "A", name "B", address "C", lot "1", lat "2", radius 3 and valid "x" give
        // "ABC123x".
        return cityName + addrName + displayAddr + lot + lat + radius + valid;
    }

    public String getDisplayAddr() {
        return displayAddr;
    }

    public void setDisplayAddr(String displayAddr) {
        this.displayAddr = displayAddr;
    }

    public String getLot() {
        return lot;
    }

    public void setLot(String lot) {
        this.lot = lot;
    }

    public String getLat() {
        return lat;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public int getRadius() {
        return radius;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    public String getAddrName() {
        return addrName;
    }

    public void setAddrName(String addrName) {
        this.addrName = addrName;
    }

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public boolean isShowCity() {
        return isShowCity;
    }

    public void setShowCity(boolean isShowCity) {
        this.isShowCity = isShowCity;
    }

    public String getValid() {
        return valid;
    }

    public void setValid(String valid) {
        this.valid = valid;
    }
}
