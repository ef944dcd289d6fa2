/*
 * Holds one country's phone-number rules: dialling prefix, minimum and maximum number length,
 * MSISDN regex and its carriers. NPayAsyncCountriesTask fills it from JSON. Values are stored
 * without checks, and the Integer fields are null until set.
 */
package io.npay.countries;

import java.util.ArrayList;

public class NPayCountry 
{

	private String countryName;
	private String countryCode;
	private Integer minLength;
	private Integer maxLength;
	private Integer prefix;
	private String msisdnRegex;
	private ArrayList<NPayCarrier> carriers;
	public ArrayList<NPayCarrier> getCarriers() {
		return carriers;
	}
	public String getCountryCode() {
		return countryCode;
	}
	public String getCountryName() {
		return countryName;
	}
	public Integer getMaxLength() {
		return maxLength;
	}
	public Integer getMinLength() {
		return minLength;
	}
	public String getMsisdnRegex() {
		return msisdnRegex;
	}
	public Integer getPrefix() {
		return prefix;
	}
	/**
	 * Stores the given list itself, so later changes to that list show through getCarriers.
	 */
	public void setCarriers(ArrayList<NPayCarrier> carriers) {
		this.carriers = carriers;
	}
	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}
	public void setCountryName(String countryName) {
		this.countryName = countryName;
	}
	public void setMaxLength(Integer maxLength) {
		this.maxLength = maxLength;
	}
	public void setMinLength(Integer minLength) {
		this.minLength = minLength;
	}
	public void setMsisdnRegex(String msisdnRegex) {
		this.msisdnRegex = msisdnRegex;
	}
	public void setPrefix(Integer prefix) {
		this.prefix = prefix;
	}
	
}
