package com.ibm.pvc.wct.platform.provisioning.installer;

/**
 * One feature to provision, as read from install.properties (siteN.featureM.*), with the
 * update site it comes from and that site's credentials.
 */
public class OptionalFeature
{
    /**
     * Every field is set once in the constructor and never changed; nulls are kept as given.
     */
    private String id;
    private String siteName;
    private String url;
    private String version;
    private String siteUsername;
    private String sitePassword;

    public OptionalFeature(String id, String siteName, String url, String version, String siteUsername, String sitePassword)
    {
        this.id = id;
        this.siteName = siteName;
        this.url = url;
        this.version = version;
        this.siteUsername = siteUsername;
        this.sitePassword = sitePassword;
    }

    public String getId()
    {
        return id;
    }

    public String getSiteName()
    {
        return siteName;
    }

    /** The URL of the update site. */
    public String getUrl()
    {
        return url;
    }

    public String getVersion()
    {
        return version;
    }

    public String getSiteUsername()
    {
        return siteUsername;
    }

    /**
     * Returned exactly as it was passed to the constructor.
     */
    public String getSitePassword()
    {
        return sitePassword;
    }
}
