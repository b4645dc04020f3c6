package sg.talvirix.bigbait.kitchen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final ActivityController<MainActivity> controller =
            Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity activity = controller.get();
    private final ViewGroup root =
            (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);

    // J1: the kitchen page loads under the loading panel, Retry hidden.
    @Test
    public void launchLoadsKitchenPage() {
        assertEquals(KitchenUrl.START, shadowOf(webView()).getLastLoadedUrl());
        assertPanel(R.string.loading);
    }

    // J9: R.java's ids match the linked resources.
    @Test
    public void everyRFieldNamesItsOwnResource() throws Exception {
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field field : type.getDeclaredFields()) {
                int id = field.getInt(null);
                assertEquals(type.getSimpleName(), activity.getResources().getResourceTypeName(id));
                assertEquals(field.getName(), activity.getResources().getResourceEntryName(id));
            }
        }
    }

    private WebView webView() {
        return (WebView) root.getChildAt(0);
    }

    private ViewGroup panel() {
        return (ViewGroup) root.getChildAt(root.getChildCount() - 1);
    }

    private View retry() {
        return ((ViewGroup) panel().getChildAt(2)).getChildAt(0);
    }

    private void assertPanel(int messageId) {
        assertEquals(View.VISIBLE, panel().getVisibility());
        assertEquals(activity.getString(messageId), ((TextView) panel().getChildAt(1)).getText());
        int retryShown = messageId == R.string.loading ? View.GONE : View.VISIBLE;
        assertEquals(retryShown, retry().getVisibility());
    }
}
