/*
 * Shared string keys and a class name for server records; Api implements this interface, which
 * brings them into its scope unqualified.
 */
package com.melranex.places.server;

public interface ApiConstants {

    String CLASS_PLACE = "Places";

    String NAME = "name";
    String CATEGORY_NAME = "category_name";
    String CATEGORY_TYPE = "category_type";
    String DESCRIPTION = "description";
    String LANDMARK = "landmark";
    String ADDRESS = "address";

    String LOCATION = "location";

    String USER = "user";

}
