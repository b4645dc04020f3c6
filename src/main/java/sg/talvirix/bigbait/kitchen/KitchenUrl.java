/*
 * Holds the fixed start address and the exit link target, and decides whether a URL string is the
 * kitchen page by parsing it and comparing each part in turn.
 */
package sg.talvirix.bigbait.kitchen;

import java.net.URI;
import java.net.URISyntaxException;

public final class KitchenUrl {
    public static final String START = "https://admin.kitchen-portal.example/outlet/kitchen.php?store=2";
    public static final String EXIT = "kitchen-app://exit";

    private KitchenUrl() {
    }

    // Accepts only the exact kitchen page URL.
    public static boolean isKitchenPage(String value) {
        if (value == null) {
            return false;
        }

        try {
            URI uri = new URI(value);
            // Raw path and query must match exactly, so "store=2&x=1" fails; a port of -1 (none
            // given) or 443 passes, and the fragment is not checked.
            return "https".equalsIgnoreCase(uri.getScheme())
                    && "admin.kitchen-portal.example".equalsIgnoreCase(uri.getHost())
                    && uri.getUserInfo() == null
                    && (uri.getPort() == -1 || uri.getPort() == 443)
                    && "/outlet/kitchen.php".equals(uri.getRawPath())
                    && "store=2".equals(uri.getRawQuery());
        } catch (URISyntaxException ignored) {
            return false;
        }
    }
}
