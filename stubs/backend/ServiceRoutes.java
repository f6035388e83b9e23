package backend;

import com.google.gson.JsonElement;

/**
 * Part of the stand-in backend server: one service or price item in full, similar and related items, shop pictures, favourites.
 */
public class ServiceRoutes extends Routes {

    public ServiceRoutes(Store store) {
        super(store);
    }

    @Override
    public JsonElement handle(Request r) throws Refused {
        return null;
    }
}
