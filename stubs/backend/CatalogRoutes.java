package backend;

import com.google.gson.JsonElement;

/**
 * Part of the stand-in backend server: the home page, categories and tags, service and goods lists, search, hot words and auto-complete.
 */
public class CatalogRoutes extends Routes {

    public CatalogRoutes(Store store) {
        super(store);
    }

    @Override
    public JsonElement handle(Request r) throws Refused {
        return null;
    }
}
