package backend;

import com.google.gson.JsonElement;

/**
 * Part of the stand-in backend server: the chat service's friend list and the app's update package.
 */
public class MessageRoutes extends Routes {

    public MessageRoutes(Store store) {
        super(store);
    }

    @Override
    public JsonElement handle(Request r) throws Refused {
        return null;
    }
}
