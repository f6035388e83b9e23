/*
 * Serializable promotion details held by a Price. They consist of a first-order reduction and its
 * qualifying total in yuan, several lists of TotalReduceEntity tiers, and a recharge string. Each
 * tier pairs a spending threshold with the amount taken off and carries int ids for a price and a
 * promotion.
 */
package com.ralnolin.bean;

import java.io.Serializable;
import java.util.List;

public class Promotion implements Serializable {

	private static final long serialVersionUID = 4194045561127248836L;
	/**
	 * unit: yuan 首单减免
	 */
	private double first_reduce;
	/**
	 * unit: yuan 首单金额
	 */
	private double first_total;
	/**
	 * 满减对象列表
	 */
	private List<TotalReduceEntity> total_reduce;
	/**
	 * Further tier lists of the same entity type as total_reduce. Each list getter returns the
	 * stored reference, which is null when unset.
	 */
	private List<TotalReduceEntity> first_reduction;
	private List<TotalReduceEntity> team_reduction;
	private String recharge;

	public double getFirst_reduce() {
		return first_reduce;
	}

	public void setFirst_reduce(double first_reduce) {
		this.first_reduce = first_reduce;
	}

	public double getFirst_total() {
		return first_total;
	}

	public void setFirst_total(double first_total) {
		this.first_total = first_total;
	}

	public List<TotalReduceEntity> getTotal_reduce() {
		return total_reduce;
	}

	public void setTotal_reduce(List<TotalReduceEntity> total_reduce) {
		this.total_reduce = total_reduce;
	}

	public List<TotalReduceEntity> getFirst_reduction() {
		return first_reduction;
	}

	public void setFirst_reduction(List<TotalReduceEntity> first_reduction) {
		this.first_reduction = first_reduction;
	}

	public List<TotalReduceEntity> getTeam_reduction() {
		return team_reduction;
	}

	public void setTeam_reduction(List<TotalReduceEntity> team_reduction) {
		this.team_reduction = team_reduction;
	}

	public String getRecharge() {
		return recharge;
	}

	public void setRecharge(String recharge) {
		this.recharge = recharge;
	}

	/**
	 * One tier, in yuan per the field notes: total 50 with reduce 10 describes spending 50 to get
	 * 10 off.
	 */
	public static class TotalReduceEntity implements Serializable {

		private static final long serialVersionUID = -4443519647573252325L;
		/**
		 * unit yuan 满减金额
		 */
		private double total;
		/**
		 * unit yuan 减免金额
		 */
		private double reduce;
		/**
		 * Held as an int, whereas Price exposes its ids as Strings, so matching a tier to a Price
		 * needs a conversion.
		 */
		private int priceId;
		private int promotionId;

		public double getTotal() {
			return total;
		}

		public void setTotal(double total) {
			this.total = total;
		}

		public double getReduce() {
			return reduce;
		}

		public void setReduce(double reduce) {
			this.reduce = reduce;
		}

		public int getPriceId() {
			return priceId;
		}

		public void setPriceId(int priceId) {
			this.priceId = priceId;
		}

		public int getPromotionId() {
			return promotionId;
		}

		public void setPromotionId(int promotionId) {
			this.promotionId = promotionId;
		}

	}
}
