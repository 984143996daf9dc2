/*
 * Inflates the shared tab layout into this centred row and lets subclasses toggle the badge and
 * set the content description.
 */
package app.tabs;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.melvovio.synergysummit300001185.R;

public class TabItemView extends LinearLayout {

	View content;
	
	public TabItemView(Context context) {
		super(context);
		// With a non-null root, inflate attaches the layout and returns this view, so content is
		// this tab.
		content = LayoutInflater.from(context).inflate(R.layout.component_tab, this);
		setGravity(Gravity.CENTER);
	}

	public void hideBadge() {
		findViewById(R.id.badge).setVisibility(GONE);
	}
	
	public void showBadge() {
		findViewById(R.id.badge).setVisibility(VISIBLE);
	}
	
	public void setContentDescription(String value) {
		content.setContentDescription(value);
	}
}
