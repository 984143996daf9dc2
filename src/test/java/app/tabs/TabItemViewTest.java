/*
 * Robolectric tests of the tab views. TabItemView toggles its badge between VISIBLE and GONE and
 * keeps a set content description; LabeledTabItemView shows its title, shows the badge only when
 * its flag is true, and takes the given description only then, else the title.
 */
package app.tabs;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.melvovio.synergysummit300001185.R;

@RunWith(RobolectricTestRunner.class)
public class TabItemViewTest {

	@Test
	public void badgeShowsAndHidesAndDescriptionIsSet() {
		TabItemView tab = new TabItemView(RuntimeEnvironment.getApplication());
		tab.showBadge();
		assertEquals(View.VISIBLE, tab.findViewById(R.id.badge).getVisibility());
		tab.hideBadge();
		assertEquals(View.GONE, tab.findViewById(R.id.badge).getVisibility());
		tab.setContentDescription("Photos");
		assertEquals("Photos", tab.getContentDescription());
	}

	@Test
	public void labeledTabShowsTitleAndTakesDescriptionOnlyWithBadge() {
		// With the badge flag false the fourth argument is not used: the description falls back to
		// the title "Photo".
		LabeledTabItemView plain = new LabeledTabItemView(RuntimeEnvironment.getApplication(), "Photo", false, "New photos");
		TextView title = plain.getTextView();
		assertEquals(View.VISIBLE, title.getVisibility());
		assertEquals("Photo", title.getText().toString());
		assertEquals(View.GONE, plain.findViewById(R.id.badge).getVisibility());
		assertEquals("Photo", plain.getContentDescription());

		// Same arguments with the flag true: the badge appears and "New photos" replaces the title
		// as description.
		LabeledTabItemView badged = new LabeledTabItemView(RuntimeEnvironment.getApplication(), "Photo", true, "New photos");
		assertEquals(View.VISIBLE, badged.findViewById(R.id.badge).getVisibility());
		assertEquals("New photos", badged.getContentDescription());
	}
}
