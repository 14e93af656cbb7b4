/*
 * Sits in package com.parse so that tests can reach Parse's package-private statics: tearing Parse
 * down between tests, shortening request retries and pointing requests at another server.
 */
package com.parse;

/** Reaches package-private Parse 1.13.1 API from tests (same package name on the class path). */
public final class ParseTestAccess {
    private ParseTestAccess() {}

    /**
     * Parse keeps static singletons; a second Parse.initialize in the same JVM throws without this.
     * ElseApplication initialises Parse before a test can grant ACCESS_NETWORK_STATE, so the command
     * cache has no connectivity listener to remove: the plugins are reset all the same.
     */
    public static void destroy() {
        try {
            Parse.destroy();
        } catch (NullPointerException noConnectivityNotifier) {
            // Only a NullPointerException leads to this reset; any other failure of destroy
            // reaches the test.
            ParseCorePlugins.getInstance().reset();
            ParsePlugins.reset();
        }
    }

    /** ParseRequest retries 5xx / i/o errors 4 times, starting at ~1 s and doubling (~25 s in all). */
    public static void setInitialRetryDelayMillis(long millis) { ParseRequest.setDefaultInitialRetryDelay(millis); }

    /** Points the app's requests at another server: a closed port is a network that has dropped. */
    public static void setServer(String url) throws java.net.MalformedURLException { ParseRESTCommand.server = new java.net.URL(url); }
}
