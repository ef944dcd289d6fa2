/*
 * Holds one language code with a name and description for it. It has plain getters and setters and
 * no checks, so any field may be null.
 */
package io.npay.catalog;

public class NPayTranslation
{
    private String language_code;
	 private String name;
	 private String description;
	
	 
	public NPayTranslation(String language_code,String name,String description)
	{
		this.language_code=language_code;
		this.name=name;
		this.description=description;
	}
	
	public String getDescription() {
		return description;
	}
	public String getLanguage_code() {
		return language_code;
	}
	
	public String getName() {
		
		return name;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public void setLanguage_code(String language_code) {
		this.language_code = language_code;
	}
	public void setName(String name) {
		this.name = name;
	}
	
}
