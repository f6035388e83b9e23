package backend;

import com.google.gson.JsonElement;

/**
 * Part of the stand-in backend server: communities, cities near a point, saved addresses, and the map web API's suggestion and geocoder paths.
 */
public class PlaceRoutes extends Routes {

    public PlaceRoutes(Store store) {
        super(store);
    }

    @Override
    public JsonElement handle(Request r) throws Refused {
        return null;
    }
}
