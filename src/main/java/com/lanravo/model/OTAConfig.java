package com.lanravo.model;

/**
 * Where this version's theme, bundle and image list are downloaded from.
 */
public class OTAConfig {
    private boolean required;
    private String bundleUrl;
    private String themeUrl;
    private String imagesUrl;

    public boolean isRequired() {
        return required;
    }

    public String getBundleUrl() {
        return bundleUrl;
    }

    public String getThemeUrl() {
        return themeUrl;
    }

    public String getImagesUrl() {
        return imagesUrl;
    }
}
