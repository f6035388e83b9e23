package backend;

import com.google.gson.JsonElement;

/**
 * Part of the stand-in backend server: the cart, placing orders, paying, the orders and their changes, tracking and express.
 */
public class OrderRoutes extends Routes {

    public OrderRoutes(Store store) {
        super(store);
    }

    @Override
    public JsonElement handle(Request r) throws Refused {
        return null;
    }
}
