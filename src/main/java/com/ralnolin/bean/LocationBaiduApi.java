package com.ralnolin.bean;

import java.util.List;

/**
 * Reply of the map web API's reverse geocoding call with places around the point
 * (CommunityManager.loadLocationForBaiduApi), read with Gson. MyBaiduApiDownloadListener has
 * already checked status 0 before this is parsed.
 */
public class LocationBaiduApi {

	private ResultEntity result; // 结果

	public ResultEntity getResult() {
		return result;
	}

	/**
	 * The reply's result: the point's address and the places near it.
	 */
	public static class ResultEntity {

		private AddressComponentEntity addressComponent; // 地址
		private List<PoisEntity> pois; // 周边地点

		public AddressComponentEntity getAddressComponent() {
			return addressComponent;
		}

		public List<PoisEntity> getPois() {
			return pois;
		}

		/**
		 * The address of the point itself.
		 */
		public static class AddressComponentEntity {

			private String province; // 省份
			private String city; // 城市
			private String district; // 区县
			private String street; // 街道

			public String getProvince() {
				return province;
			}

			public String getCity() {
				return city;
			}

			public String getDistrict() {
				return district;
			}

			public String getStreet() {
				return street;
			}
		}

		/**
		 * One place near the point. The reply gives name, addr and point; city, district, province and
		 * street are copied in from the reply's address component.
		 */
		public static class PoisEntity {

			private String name; // 名称
			private String addr; // 地址
			private PointEntity point; // 坐标
			private String city; // 城市
			private String district; // 区县
			private String province; // 省份
			private String street; // 街道

			public String getName() {
				return name;
			}

			public void setName(String name) {
				this.name = name;
			}

			public String getAddr() {
				return addr;
			}

			public void setAddr(String addr) {
				this.addr = addr;
			}

			public PointEntity getPoint() {
				return point;
			}

			public void setCity(String city) {
				this.city = city;
			}

			public void setDistrict(String district) {
				this.district = district;
			}

			public void setProvince(String province) {
				this.province = province;
			}

			public void setStreet(String street) {
				this.street = street;
			}

			/**
			 * The place's point in map coordinates. The fixed trial entry has none.
			 */
			public static class PointEntity {

				private double x; // 经度
				private double y; // 纬度

				public double getX() {
					return x;
				}

				public double getY() {
					return y;
				}
			}
		}
	}
}
