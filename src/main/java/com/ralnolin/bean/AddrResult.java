package com.ralnolin.bean;

import java.io.Serializable;
import java.util.List;

/**
 * Reply of the map web API's place suggestion call (OrderManager.findAddressSuggestion), read with
 * Gson: message is "ok" on success and result holds the suggestions.
 */
public class AddrResult {

	private String message; // "ok" 表示成功
	private List<ResultEntity> result; // 建议列表

	public String getMessage() {
		return message;
	}

	public List<ResultEntity> getResult() {
		return result;
	}

	/**
	 * One suggestion: place name, city, district and point.
	 */
	public static class ResultEntity {

		private String name; // 名称
		private String city; // 城市
		private String district; // 区县
		private LocationEntity location; // 坐标

		public String getName() {
			return name;
		}

		public String getCity() {
			return city;
		}

		public String getDistrict() {
			return district;
		}

		public LocationEntity getLocation() {
			return location;
		}

		/**
		 * The suggestion's point. Nothing reads it here; it is handed back whole in the "location" extra.
		 */
		public static class LocationEntity implements Serializable {

			private static final long serialVersionUID = -6921692654056874783L;

			private double lat; // 纬度
			private double lng; // 经度
		}
	}
}
