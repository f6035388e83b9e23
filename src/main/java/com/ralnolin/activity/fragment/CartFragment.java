package com.ralnolin.activity.fragment;

import android.support.v4.app.Fragment;

/**
 * 购物车. The cart's screen is MyCartActivity; its rows (CartGoodsAdapter) tell their host
 * through OnCartInteractionListener.
 */
public class CartFragment extends Fragment {

	/**
	 * Told by CartGoodsAdapter each time it reloads the cart, so the host can show the empty view.
	 */
	public interface OnCartInteractionListener {
		void onEnterSupermarket();
	}
}
