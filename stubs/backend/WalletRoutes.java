package backend;

import com.google.gson.JsonElement;

/**
 * Part of the stand-in backend server: the profile and its pictures, the wallet, recharges, accounts and withdrawals, income, referral and coupons.
 */
public class WalletRoutes extends Routes {

    public WalletRoutes(Store store) {
        super(store);
    }

    @Override
    public JsonElement handle(Request r) throws Refused {
        return null;
    }
}
