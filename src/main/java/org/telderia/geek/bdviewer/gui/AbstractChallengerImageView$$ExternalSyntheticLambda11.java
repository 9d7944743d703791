/*
 * A click listener that holds an AbstractChallengerImageView, three SeekBars, three TextViews and
 * a CheckBox. On each click it passes these to the view's
 * _lambda$getUpdateColorDialog$12$org_telderia_geek_bdviewer_gui_AbstractChallengerImageView
 * method, with the clicked view last.
 */
package org.telderia.geek.bdviewer.gui;

import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

public final /* synthetic */ class AbstractChallengerImageView$$ExternalSyntheticLambda11 implements View.OnClickListener {
    public final /* synthetic */ /* data */ AbstractChallengerImageView f$0;
    public final /* synthetic */ /* data */ SeekBar f$1;
    public final /* synthetic */ /* data */ SeekBar f$2;
    public final /* synthetic */ /* data */ SeekBar f$3;
    public final /* synthetic */ /* data */ TextView f$4;
    public final /* synthetic */ /* data */ TextView f$5;
    public final /* synthetic */ /* data */ TextView f$6;
    public final /* synthetic */ /* data */ CheckBox f$7;

    /**
     * The arguments fill f$0 to f$7 in order, and f$0 receives the call.
     */
    public AbstractChallengerImageView$$ExternalSyntheticLambda11(AbstractChallengerImageView view, SeekBar bar,
            SeekBar bar1, SeekBar bar2, TextView view1, TextView view2, TextView view3, CheckBox box) {
        this.f$0 = view;
        this.f$1 = bar;
        this.f$2 = bar1;
        this.f$3 = bar2;
        this.f$4 = view1;
        this.f$5 = view2;
        this.f$6 = view3;
        this.f$7 = box;
    }

    /**
     * The widgets are passed in the order they were stored, and the clicked view is added as the
     * final argument.
     */
    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        this.f$0._lambda$getUpdateColorDialog$12$org_telderia_geek_bdviewer_gui_AbstractChallengerImageView(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, view);
    }
}
