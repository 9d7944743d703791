/*
 * A click listener with no view instance. On each click it calls the static
 * AbstractChallengerImageView._lambda$getUpdateColorDialog$13 with three SeekBars,
 * SharedPreferences, a CheckBox and an Activity, followed by the clicked view.
 */
package org.telderia.geek.bdviewer.gui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;

public final /* synthetic */ class AbstractChallengerImageView$$ExternalSyntheticLambda13 implements View.OnClickListener {
    public final /* synthetic */ /* data */ SeekBar f$0;
    public final /* synthetic */ /* data */ SeekBar f$1;
    public final /* synthetic */ /* data */ SeekBar f$2;
    public final /* synthetic */ /* data */ SharedPreferences f$3;
    public final /* synthetic */ /* data */ CheckBox f$4;
    public final /* synthetic */ /* data */ Activity f$5;

    /**
     * The arguments fill f$0 to f$5 in order and never change, because the fields are final.
     */
    public AbstractChallengerImageView$$ExternalSyntheticLambda13(SeekBar bar, SeekBar bar1, SeekBar bar2,
            SharedPreferences preferences, CheckBox box, Activity activity) {
        this.f$0 = bar;
        this.f$1 = bar1;
        this.f$2 = bar2;
        this.f$3 = preferences;
        this.f$4 = box;
        this.f$5 = activity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        AbstractChallengerImageView._lambda$getUpdateColorDialog$13(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, view);
    }
}
