package com.ralnolin.control;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ralnolin.bean.Price;
import com.ralnolin.bean.Service1;
import com.ralnolin.control.community.CommunityManager;
import com.ralnolin.control.tool.ArithTool;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * 购物车
 * <p>
 * The cart is a map from service id to the cart's own copy of that service, whose price list holds
 * the cart lines (one Price per item, its quantity being the count in the cart). Screens keep their
 * own Price objects: they push their counts in with refreshServicePriceCount / refreshGoodsCount and
 * read the cart's counts back with setPricesBuyCount. getGoods hands out the cart's own objects, so
 * the cart screen changes counts and checked flags in place.
 * </p>
 * <p>
 * The cart lives in memory and is written as JSON to the preferences file "shopping_cart" by
 * saveGoodsMap (when the app goes to the background) and clearAndSave (clearing, logout). It is read
 * back when the manager is created and by checkLoadCartData.
 * </p>
 */
public class CartManager {

	private static final String PREF_NAME = "shopping_cart";
	private static final String KEY_GOODS = "goods";

	private static CartManager mInstance;

	private Context mContext;
	/**
	 * 购物车数据: service id → the cart's copy of the service, in the order the shops were added.
	 */
	private LinkedHashMap<String, Service1> goodsMap = new LinkedHashMap<String, Service1>();

	private CartManager(Context context) {
		this.mContext = context.getApplicationContext();
		loadGoodsMap();
	}

	/**
	 * Only the application context is kept. The saved cart is read when the instance is created.
	 */
	public static CartManager getInstance(Context context) {
		if (mInstance == null) {
			synchronized (CartManager.class) {
				if (mInstance == null) {
					mInstance = new CartManager(context);
				}
			}
		}
		return mInstance;
	}

	// ******************** 读取 ********************

	/**
	 * The cart's services (its own objects, not copies), in the order they were added. A new list
	 * each call; empty when the cart is empty.
	 */
	public ArrayList<Service1> getGoods() {
		return new ArrayList<Service1>(goodsMap.values());
	}

	/**
	 * The cart's copy of the given service (matched by id), or the given service itself when the
	 * cart has none, so callers can always read its prices and minimum.
	 */
	public Service1 getCartService(Service1 service) {
		Service1 cartService = goodsMap.get(service.getId());
		return cartService == null ? service : cartService;
	}

	/**
	 * 购物车商品总数: the sum of the quantities of all lines in the cart, 0 when empty.
	 */
	public int getGoodsTotalCount() {
		int count = 0;
		for (Service1 service : goodsMap.values()) {
			for (Price price : pricesOf(service)) {
				if (price.getQuantity() > 0) {
					count += price.getQuantity();
				}
			}
		}
		return count;
	}

	/**
	 * The ids of all lines with a quantity above 0, joined with ",", as the servicePriceIds of
	 * /servicePrice/shoppingcar. "" when there is none.
	 */
	public String getGoodsTotalPriceId() {
		StringBuilder sb = new StringBuilder();
		for (Service1 service : goodsMap.values()) {
			for (Price price : pricesOf(service)) {
				if (price.getQuantity() > 0 && !TextUtils.isEmpty(price.getId())) {
					if (sb.length() > 0) {
						sb.append(",");
					}
					sb.append(price.getId());
				}
			}
		}
		return sb.toString();
	}

	/**
	 * The amount of one shop in the cart: price × quantity summed over its checked lines with a
	 * quantity above 0 (the lines a settle would buy).
	 */
	public double getTotalPrice(Service1 service) {
		double total = 0;
		for (Price price : pricesOf(service)) {
			if (price.isChecked() && price.getQuantity() > 0) {
				total = ArithTool.add(total, ArithTool.mul(price.getPrice(), price.getQuantity()));
			}
		}
		return total;
	}

	/**
	 * 设置数量: sets the price's quantity to its count in the cart, or 0 when it is not in the cart.
	 */
	public void setPricesBuyCount(Price price) {
		if (price == null) {
			return;
		}
		Price line = findLine(price.getServiceId(), price.getId());
		price.setQuantity(line == null ? 0 : line.getQuantity());
	}

	/**
	 * 设置数量: sets the quantity of each of the service's prices to its count in the cart, 0 for
	 * those not in the cart.
	 */
	public void setPricesBuyCount(Service1 service) {
		if (service == null) {
			return;
		}
		Service1 cartService = goodsMap.get(service.getId());
		for (Price price : pricesOf(service)) {
			Price line = cartService == null ? null : findLine(cartService, price.getId());
			price.setQuantity(line == null ? 0 : line.getQuantity());
		}
	}

	// ******************** 修改 ********************

	/**
	 * Takes the counts of all the service's prices into the cart: a price with a quantity above 0
	 * is added (a copy) or gets its count updated, a price with 0 leaves the cart. Cart lines of this
	 * service that the given list lacks are kept. The service enters the cart (as a copy) with its
	 * first line and leaves it with its last.
	 */
	public void refreshServicePriceCount(Service1 service) {
		if (service == null || TextUtils.isEmpty(service.getId())) {
			return;
		}
		String serviceId = service.getId();
		for (Price price : pricesOf(service)) {
			Service1 cartService = goodsMap.get(serviceId);
			if (price.getQuantity() > 0 && cartService == null) {
				cartService = copyService(service);
				goodsMap.put(serviceId, cartService);
			}
			if (cartService != null) {
				refreshLine(cartService, price);
			}
		}
		removeIfEmpty(serviceId);
	}

	/**
	 * Takes one price's count into the cart under the given service (the market's goods): added or
	 * updated when above 0, removed at 0. A service not yet in the cart is made from the current
	 * community's market (CommunityManager.initToService1).
	 */
	public void refreshGoodsCount(String serviceId, Price price) {
		if (TextUtils.isEmpty(serviceId) || price == null) {
			return;
		}
		Service1 cartService = goodsMap.get(serviceId);
		if (cartService == null) {
			if (price.getQuantity() <= 0) {
				return;
			}
			cartService = new Service1();
			CommunityManager communityManager = CommunityManager.getInstance(mContext);
			// initToService1 reads the cached market directly, so it is made non-null first.
			communityManager.getSupermarketInfo();
			communityManager.initToService1(cartService);
			cartService.setId(serviceId);
			cartService.setPrices(new ArrayList<Price>());
			goodsMap.put(serviceId, cartService);
		}
		refreshLine(cartService, price);
		removeIfEmpty(serviceId);
	}

	/**
	 * Removes the whole service (all its lines) from the cart.
	 */
	public void removeGoods(Service1 service) {
		if (service != null) {
			removeGoods(service.getId());
		}
	}

	/**
	 * Removes the service with this id (all its lines) from the cart.
	 */
	public void removeGoods(String serviceId) {
		if (serviceId != null) {
			goodsMap.remove(serviceId);
		}
	}

	/**
	 * Removes one line (matched by price id) from the cart; its service leaves the cart when no line
	 * with a quantity above 0 is left.
	 */
	public void removeGoodsItem(Price price) {
		if (price == null) {
			return;
		}
		for (Service1 service : getGoods()) {
			ArrayList<Price> lines = pricesOf(service);
			for (int i = 0; i < lines.size(); i++) {
				if (TextUtils.equals(lines.get(i).getId(), price.getId())) {
					lines.remove(i);
					removeIfEmpty(service.getId());
					return;
				}
			}
		}
	}

	/**
	 * 清除购物车并保存: empties the cart and writes the empty cart.
	 */
	public void clearAndSave() {
		goodsMap.clear();
		saveGoodsMap();
	}

	// ******************** 保存 / 读取 ********************

	/**
	 * Writes the cart (services with their lines) as JSON to the preferences.
	 */
	public void saveGoodsMap() {
		SharedPreferences sp = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		String json = new Gson().toJson(new ArrayList<Service1>(goodsMap.values()));
		sp.edit().putString(KEY_GOODS, json).commit();
	}

	/**
	 * Reads the saved cart when the cart in memory is empty (after the user is signed in again).
	 */
	public void checkLoadCartData() {
		if (goodsMap.isEmpty()) {
			loadGoodsMap();
		}
	}

	private void loadGoodsMap() {
		SharedPreferences sp = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		String json = sp.getString(KEY_GOODS, "");
		if (TextUtils.isEmpty(json)) {
			return;
		}
		try {
			ArrayList<Service1> list = new Gson().fromJson(json, new TypeToken<ArrayList<Service1>>() {
			}.getType());
			goodsMap.clear();
			if (list != null) {
				for (Service1 service : list) {
					if (service != null && !TextUtils.isEmpty(service.getId()) && hasLines(service)) {
						goodsMap.put(service.getId(), service);
					}
				}
			}
		} catch (Exception e) {
			// An unreadable cart is dropped: the cart starts empty.
			e.printStackTrace();
		}
	}

	// ******************** 内部 ********************

	/**
	 * Adds a copy of the price to the cart service, updates the count of the line with the same id,
	 * or removes that line when the price's quantity is 0.
	 */
	private void refreshLine(Service1 cartService, Price price) {
		ArrayList<Price> lines = pricesOf(cartService);
		for (int i = 0; i < lines.size(); i++) {
			Price line = lines.get(i);
			if (TextUtils.equals(line.getId(), price.getId())) {
				if (price.getQuantity() > 0) {
					line.setQuantity(price.getQuantity());
				} else {
					lines.remove(i);
				}
				return;
			}
		}
		if (price.getQuantity() > 0) {
			lines.add(copyPrice(price));
		}
	}

	private void removeIfEmpty(String serviceId) {
		Service1 cartService = goodsMap.get(serviceId);
		if (cartService != null && !hasLines(cartService)) {
			goodsMap.remove(serviceId);
		}
	}

	private boolean hasLines(Service1 service) {
		for (Price price : pricesOf(service)) {
			if (price.getQuantity() > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The cart line with this price id: under the given service when it is in the cart, else in any
	 * service.
	 */
	private Price findLine(String serviceId, String priceId) {
		Service1 cartService = serviceId == null ? null : goodsMap.get(serviceId);
		if (cartService != null) {
			return findLine(cartService, priceId);
		}
		for (Service1 service : goodsMap.values()) {
			Price line = findLine(service, priceId);
			if (line != null) {
				return line;
			}
		}
		return null;
	}

	private Price findLine(Service1 cartService, String priceId) {
		for (Price line : pricesOf(cartService)) {
			if (TextUtils.equals(line.getId(), priceId)) {
				return line;
			}
		}
		return null;
	}

	/** The service's price list, made empty (and set) when it has none. */
	private ArrayList<Price> pricesOf(Service1 service) {
		ArrayList<Price> prices = service.getPrices();
		if (prices == null) {
			prices = new ArrayList<Price>();
			service.setPrices(prices);
		}
		return prices;
	}

	/** A copy of the service for the cart, without its prices (the cart adds its own lines). */
	private Service1 copyService(Service1 service) {
		Gson gson = new Gson();
		Service1 copy = gson.fromJson(gson.toJson(service), Service1.class);
		copy.setPrices(new ArrayList<Price>());
		return copy;
	}

	private Price copyPrice(Price price) {
		Gson gson = new Gson();
		return gson.fromJson(gson.toJson(price), Price.class);
	}
}
