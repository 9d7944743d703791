/*
 * A Runnable that holds an AbstractChallengerImageView and eight values, all fixed when it is
 * built. When run, it passes the eight values, in field order f$1 to f$8, to that view's
 * _lambda$applyOption$20$org_telderia_geek_bdviewer_gui_AbstractChallengerImageView method.
 */
package org.telderia.geek.bdviewer.gui;

import org.telderia.geek.bdviewer.gui.option.ReadingOrientation;
import org.telderia.geek.bdviewer.provider.Provider;
import org.telderia.geek.bdviewer.provider.ProviderEntry;

public final /* synthetic */ class AbstractChallengerImageView$$ExternalSyntheticLambda10 implements Runnable {
    public final /* synthetic */ /* data */ AbstractChallengerImageView f$0;
    public final /* synthetic */ /* data */ int f$1;
    public final /* synthetic */ /* data */ Provider f$2;
    public final /* synthetic */ /* data */ String f$3;
    public final /* synthetic */ /* data */ String f$4;
    public final /* synthetic */ /* data */ ProviderEntry f$5;
    public final /* synthetic */ /* data */ boolean f$6;
    public final /* synthetic */ /* data */ ReadingOrientation f$7;
    public final /* synthetic */ /* data */ boolean f$8;

    /**
     * The arguments fill f$0 to f$8 in order, and f$0 is the view that receives the later call.
     */
    public AbstractChallengerImageView$$ExternalSyntheticLambda10(AbstractChallengerImageView view, int i,
            Provider provider, String s, String s1, ProviderEntry entry, boolean z, ReadingOrientation orientation,
            boolean z1) {
        this.f$0 = view;
        this.f$1 = i;
        this.f$2 = provider;
        this.f$3 = s;
        this.f$4 = s1;
        this.f$5 = entry;
        this.f$6 = z;
        this.f$7 = orientation;
        this.f$8 = z1;
    }

    /**
     * Each run makes the same call with the same stored values, because every field is final.
     */
    @Override // java.lang.Runnable
    public final void run() {
        this.f$0._lambda$applyOption$20$org_telderia_geek_bdviewer_gui_AbstractChallengerImageView(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8);
    }
}
