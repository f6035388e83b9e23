package backend;

import com.google.gson.JsonElement;

/**
 * Part of the stand-in backend server: comments on orders, services and technicians, their replies and likes.
 */
public class CommentRoutes extends Routes {

    public CommentRoutes(Store store) {
        super(store);
    }

    @Override
    public JsonElement handle(Request r) throws Refused {
        return null;
    }
}
