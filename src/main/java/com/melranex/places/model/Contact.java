package com.melranex.places.model;

import android.text.TextUtils;
import android.util.Patterns;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Place's Contact object, each contact are NOT part of devise contacts!
 * All that Contact class do, is store Name and Number
 */
public class Contact implements Serializable {
    /**
     * True when the id was generated here because the given one was empty.
     */
    public final boolean isNewID;
    public final String id;
    public String placeId;
    private String name;
    private String number;

    /**
     * Create a Contact object, with null values
     */
    public Contact(String id) {
        this(id, null, null);
    }

    /**
     * Create a Contact object with id, name and number
     *
     * @param id     unique contact ID
     * @param name   contact name
     * @param number contact phone number
     */
    public Contact(String id, String name, String number) {
        this.isNewID = TextUtils.isEmpty(id);
        // The fallback id is the current time in milliseconds, as text.
        this.id = isNewID ? System.currentTimeMillis() + "" : id;
        this.name = name;
        this.number = number;
    }

    /**
     * Check if contact is equals by its id filed
     *
     * @param o second object to compare
     * @return true if contact have same id
     */
    @Override
    public boolean equals(Object o) {
        // Identity is the id alone; name and number are ignored.
        return o != null && o instanceof Contact && ((Contact) o).id.equals(this.id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    /**
     * Build and return a map presentation of this contact
     *
     * @return map presentation of this contact
     */
    public HashMap<String, Object> toMap() {
        HashMap<String, Object> map = new HashMap<>(2);
        // "num" is always written, even when null; "name" only when non-empty.
        map.put("num", number);
        if (!TextUtils.isEmpty(name)) {
            map.put("name", name);
        }
        return map;
    }
    /**
     * Load this contact from map
     *
     * @param map map presentation of this contact
     */
    public void extractFromMap(HashMap<String, Object> map) {
        // A missing key leaves the field null; a non-String value makes the cast throw.
        number = (String) map.get("num");
        name = (String) map.get("name");
    }
    /**
     * Set this contact Name and Number
     *
     * @param name   new contact name
     * @param number new contact number
     */
    public void setData(String name, String number) {
        this.number = number;
        this.name = name;
    }
    /**
     * Returns this Name field. Note that this value should never be null! this method will
     * return "No Name" if name field is empty
     *
     * @return contact's Name
     */
    public String getDisplayName() {
        return TextUtils.isEmpty(name) ? "No Name" : name;
    }
    /**
     * Returns this Number field. Note that this value can be null or another then actual number.
     *
     * @return contact's Number
     */
    public String getNumber() {
        return number;
    }

    /**
     * Check if number field was formatted by Patterns.EMAIL_ADDRESS
     *
     * @return true if number field is formatted as an email address
     */
    public boolean isValidEmail() {
        // Any non-null number matching the pattern counts, so the number field may hold either a
        // phone number or an email.
        return number != null && Patterns.EMAIL_ADDRESS.matcher(number).matches();
    }
    /**
     * Check if number field was formatted by Patterns.PHONE
     *
     * @return true if number field is a number
     */
    public boolean isNumber() {
        return number != null && Patterns.PHONE.matcher(number).matches();
    }
    /**
     * Load contact from json object
     * @param json
     */
    public void extractFromJson(JSONObject json) {
        // optString yields an empty string for absent keys, so after a JSON load these fields are
        // not null.
        name = json.optString("name");
        number = json.optString("num");
    }
    public boolean isKnown() {
        return true;
    }
}
