/*
 * Mutable holder for purchase settings: a free-submission limit, a free-submission rate kept as a
 * string, a registration flag, and product ids for ad removal and monthly and yearly
 * subscriptions. Every setter stores its argument as given, with no validation or conversion.
 * Until a setter runs, the strings and the Integer limit read as null and the flag reads as false.
 */
package com.solrafen.snappii.iap;

public class PurchaseConfig {
	/**
	 * Boxed Integer, so null stands for a limit that was never configured and callers must check
	 * it before unboxing.
	 */
	private Integer maxFreeSubmissions;
	private String freeSubmissionRate;
	private boolean enforceRegistration;
	private String adRemovalProductId;
	private String monthlySubscription;
	private String yearlySubscription;

	/**
	 * The maximum number of free submissions allowed per free period per device
	 * 
	 * @param maxFreeSubmissions
	 */
	public void setMaxFreeSubmissions(Integer maxFreeSubmissions) {
		this.maxFreeSubmissions = maxFreeSubmissions;
	}

	/**
	 * The maximum number of free submissions allowed per free period per device
	 */
	public Integer getMaxFreeSubmissions() {
		return maxFreeSubmissions;
	}

	public void setFreeSubmissionRate(String freeSubmissionRate) {
		this.freeSubmissionRate = freeSubmissionRate;
	}

	public String getFreeSubmissionRate() {
		return freeSubmissionRate;
	}

	public void setEnforceRegistration(boolean enforceRegistration) {
		this.enforceRegistration = enforceRegistration;
	}

	public boolean isEnforceRegistration() {
		return enforceRegistration;
	}

	public void setAdRemovalProductId(String adRemovalProductId) {
		this.adRemovalProductId = adRemovalProductId;
	}

	public String getAdRemovalProductId() {
		return adRemovalProductId;
	}

	public String getMonthlySubscription() {
		return monthlySubscription;
	}
	
	public void setMonthlySubscription(String monthlySubscription) {
		this.monthlySubscription = monthlySubscription;
	}

	public String getYearlySubscription() {
		return yearlySubscription;
	}

	public void setYearlySubscription(String yearlySubscription) {
		this.yearlySubscription = yearlySubscription;
	}
}
