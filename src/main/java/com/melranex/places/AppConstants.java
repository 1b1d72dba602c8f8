/*
 * Shared constants: package names, a terms URL, caps on text field lengths and photo size, and
 * paired limits for geofences, contacts, photos and places, where each resource has a larger MAX
 * and a smaller FREE value.
 */
package com.melranex.places;

public interface AppConstants {

    String PN_APP = "com.melranex.places";
    String URL_TOS = "https://places.example/tos.html";

    String PN_SHOUTER = "com.melranex.shouter";
    String PN_SHOUTER_PRO = "com.melranex.proshouter";

    int LENGTH_NAME = 70;
    int LENGTH_EMAIL = 70;
    int LENGTH_ADDRESS = 200;
    int LENGTH_DESCRIPTION = 140;

    /**
     * Evaluates to 524288.
     */
    int MAX_SIZE_PHOTO = 512 * 1024;

    int LIMIT_GEOFENCES_MAX = 50;
    int LIMIT_GEOFENCES_FREE = 3;
    int LIMIT_CONTACTS_MAX = 10;
    int LIMIT_CONTACTS_FREE = 2;
    int LIMIT_PHOTOS_MAX = 3;
    int LIMIT_PHOTOS_FREE = 1;
    int LIMIT_PLACES_MAX = 500;
    int LIMIT_PLACES_FREE = 40;
}
