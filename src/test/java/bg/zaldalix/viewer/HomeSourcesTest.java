/*
 * Renders HomeView with no recents inside a plain activity. The row tagged "home.sources" must
 * hold three cards. Each card's first child must be a SourceIcon for its source, with nonzero
 * width, that draws onto a bitmap. Clicking the cards in turn must pass ONEDRIVE, GOOGLE and
 * DEVICE to Actions.source in that order.
 */
package bg.zaldalix.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.ViewGroup;
import java.util.ArrayList;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The home screen: the three source cards, each with its icon, open their source. */
@RunWith(RobolectricTestRunner.class)
public class HomeSourcesTest {
    @Test
    public void showsTheThreeSourceCardsWithTheirIcons() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Collects every source passed to Actions.source, in click order.
        ArrayList<DrawingSource> chosen = new ArrayList<>();
        HomeView home = new HomeView(activity, new HomeView.Actions() {
            @Override public void source(DrawingSource source) { chosen.add(source); }
            @Override public void recent(RecentDrawings.Entry entry) {}
            @Override public void remove(RecentDrawings.Entry entry) {}
            @Override public void resume() {}
        });
        activity.setContentView(home);
        home.render(Collections.emptyList(), null, false);
        // Queued main-looper work runs before the checks; the icon width assertion below expects
        // layout to have happened by then.
        ShadowLooper.idleMainLooper();
        ViewGroup row = home.findViewWithTag("home.sources");
        assertEquals(3, row.getChildCount());
        for (DrawingSource source : new DrawingSource[] {
                DrawingSource.ONEDRIVE, DrawingSource.GOOGLE, DrawingSource.DEVICE}) {
            // Card tags are built from each source's id, so a renamed id breaks the lookup.
            ViewGroup card = home.findViewWithTag("home.source." + source.id);
            SourceIcon icon = (SourceIcon) card.getChildAt(0);
            assertEquals(source, icon.source);
            assertTrue(icon.getWidth() > 0);
            // Drawing onto a 96 × 84 ARGB bitmap must complete without throwing.
            icon.draw(new Canvas(Bitmap.createBitmap(96, 84, Bitmap.Config.ARGB_8888)));
            // Each click must append its own source to chosen.
            card.performClick();
        }
        assertEquals(java.util.Arrays.asList(DrawingSource.ONEDRIVE, DrawingSource.GOOGLE,
                DrawingSource.DEVICE), chosen);
    }
}
