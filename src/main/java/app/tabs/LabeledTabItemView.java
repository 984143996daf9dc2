/*
 * Builds a tab showing its title in the text view, with the badge toggled by the base class; the
 * content description is the title, or the separate description when a badge shows.
 */
package app.tabs;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import uk.co.chrisjenx.calligraphy.R;

public class LabeledTabItemView extends TabItemView {

	public LabeledTabItemView(Context context, String title) {
		// Without a badge the description goes unused, so passing the title is enough.
		this(context, title, false, title);
	}

	public ImageView getImageView(){
		return findViewById(R.id.icon);
	}

	public TextView getTextView(){
		return findViewById(com.melvovio.synergysummit300001185.R.id.textView);
	}


	public LabeledTabItemView(Context context, String title, boolean badge, String description) {
		super(context);
		
		// Show text
		findViewById(com.melvovio.synergysummit300001185.R.id.textView).setVisibility(VISIBLE);
		((TextView) findViewById(com.melvovio.synergysummit300001185.R.id.textView)).setText(title);
		
		if (!badge) {
			setContentDescription(title);
		} else {
			setContentDescription(description);
		}

		// Show badge if desired
		if (badge) {
			showBadge();
		} else {
			hideBadge();
		}
	}

}
