package org.telderia.geek.bdviewer.core.access.onedrive;

/**
 * Class containing the constants used by the application.
 */
public class ServiceConstants {
    /**
     * Scopes requested at sign-in; Files.Read.All grants read-only access to files.
     */
    public static final String[] SCOPES = {
        "openid",
        "Files.Read.All"
    };

    public static final String AUTHENTICATION_RESOURCE_ID = "https://graph.microsoft.com";

    /**
     * Must match the redirect URI registered for the app.
     */
    public static final String REDIRECT_URI = "https://comic-reader.example";

}
