package io.npay.countries;

/**
 * One carrier of a country from the countries response.
 */
public class NPayCarrier {

	private String identifier;
	private String name;

	public String getIdentifier() {
		return identifier;
	}

	public String getName() {
		return name;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public void setName(String name) {
		this.name = name;
	}
}
