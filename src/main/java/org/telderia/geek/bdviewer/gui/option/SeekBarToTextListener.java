/*
 * Copies a seek bar's progress into a text view and then passes each change to a subclass hook.
 */
package org.telderia.geek.bdviewer.gui.option;

import android.widget.SeekBar;
import android.widget.TextView;

public abstract class SeekBarToTextListener implements SeekBar.OnSeekBarChangeListener {

	private final TextView text;

	public SeekBarToTextListener(final TextView aText) {
		text = aText;
	}

	/**
	 * Runs for every change, whether from the user or from code, because fromUser is ignored; the
	 * text is set before doUpdate is called.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		text.setText(String.valueOf(progress));
		doUpdate(seekBar, progress);
	}

	/**
	 * Subclasses apply the new value here.
	 */
	public abstract void doUpdate(SeekBar seekBar, int progress);

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// nothing
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// nothing
	}

}
