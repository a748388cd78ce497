package fr.velletro.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout row that a multiple-choice ListView can check: it keeps the checked state and
 * shows it as the activated state, so that checked and unchecked rows look apart.
 */
public class CheckableRelativeLayout extends RelativeLayout implements Checkable {

	private boolean checked;

	public CheckableRelativeLayout(Context context, AttributeSet attrs) {
		// The constructor that layout inflation calls.
		super(context, attrs);
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
		// setActivated makes state_activated drawables match checked rows.
		setActivated(checked);
	}

	public void toggle() {
		setChecked(!checked);
	}
}
