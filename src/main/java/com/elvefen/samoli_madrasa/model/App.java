/*
 * Plain data holder for one other-apps entry. It is filled through setters and read back through
 * getters, with no checks and no defaults beyond Java's null and false.
 */
package com.elvefen.samoli_madrasa.model;

/**
 * An entry of the other-apps JSON.
 */
public class App {
    private String title;
    private String urlIcon;
    private String url;
    private String packageApp;
    /**
     * Both flags stay false unless their setter is called.
     */
    private boolean useInBanner;
    private boolean goDirect;

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrlIcon() {
        return urlIcon;
    }

    public void setUrlIcon(String urlIcon) {
        this.urlIcon = urlIcon;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPackageApp() {
        return packageApp;
    }

    public void setPackageApp(String packageApp) {
        this.packageApp = packageApp;
    }

    public boolean isUseInBanner() {
        return useInBanner;
    }

    public void setUseInBanner(boolean useInBanner) {
        this.useInBanner = useInBanner;
    }

    public boolean isGoDirect() {
        return goDirect;
    }

    public void setGoDirect(boolean goDirect) {
        this.goDirect = goDirect;
    }
}
