/*
 * Hands a portal URL from MainActivity to PortalViewerActivity without putting it in an Intent.
 * take returns the URL once and clears it, so a second viewer started later finds nothing.
 */
package in.lantefen.app;

/** One-shot static hand-over of the URL the portal viewer opens. */
final class PortalSession {

    private static String url;

    private PortalSession() {}

    static synchronized void put(String portalUrl) { url = portalUrl; }

    static synchronized String take() {
        String u = url;
        url = null;
        return u;
    }
}
