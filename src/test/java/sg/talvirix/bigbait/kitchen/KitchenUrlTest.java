/*
 * Checks that KitchenUrl.isKitchenPage accepts the start address and a variant with an upper-case
 * scheme and host and an explicit port 443, and rejects each near miss in a list.
 */
package sg.talvirix.bigbait.kitchen;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class KitchenUrlTest {
    @Test
    public void acceptsOnlyTheKitchenPage() {
        assertTrue(KitchenUrl.isKitchenPage(KitchenUrl.START));
        assertTrue(KitchenUrl.isKitchenPage(
                "HTTPS://Admin.Kitchen-Portal.example:443/outlet/kitchen.php?store=2"));

        // Each entry differs from the start page in one way: an extra query parameter, an encoded
        // dot, user info, another port, plain http, null, or trailing text.
        String[] refused = {
            KitchenUrl.START + "&x=1",
            "https://admin.kitchen-portal.example/outlet/kitchen%2Ephp?store=2",
            "https://cook@admin.kitchen-portal.example/outlet/kitchen.php?store=2",
            "https://admin.kitchen-portal.example:8443/outlet/kitchen.php?store=2",
            "http://admin.kitchen-portal.example/outlet/kitchen.php?store=2",
            null,
            "https://admin.kitchen-portal.example/outlet/kitchen.php?store=2 x",
        };
        for (String url : refused) {
            assertFalse(url, KitchenUrl.isKitchenPage(url));
        }
    }
}
