/*
 * A Runnable that holds an AbstractChallengerImageView and nine values, all fixed when it is
 * built. Unlike the companion lambda for applyOption$20, it carries three Strings. When run, it
 * passes f$1 to f$9 in order to that view's
 * _lambda$applyOption$19$org_telderia_geek_bdviewer_gui_AbstractChallengerImageView method.
 */
package org.telderia.geek.bdviewer.gui;

import org.telderia.geek.bdviewer.gui.option.ReadingOrientation;
import org.telderia.geek.bdviewer.provider.Provider;
import org.telderia.geek.bdviewer.provider.ProviderEntry;

public final /* synthetic */ class AbstractChallengerImageView$$ExternalSyntheticLambda9 implements Runnable {
    public final /* synthetic */ /* data */ AbstractChallengerImageView f$0;
    public final /* synthetic */ /* data */ int f$1;
    public final /* synthetic */ /* data */ Provider f$2;
    public final /* synthetic */ /* data */ String f$3;
    public final /* synthetic */ /* data */ String f$4;
    public final /* synthetic */ /* data */ String f$5;
    public final /* synthetic */ /* data */ ProviderEntry f$6;
    public final /* synthetic */ /* data */ boolean f$7;
    public final /* synthetic */ /* data */ ReadingOrientation f$8;
    public final /* synthetic */ /* data */ boolean f$9;

    /**
     * The arguments fill f$0 to f$9 in order, and f$0 is the view that receives the later call.
     */
    public AbstractChallengerImageView$$ExternalSyntheticLambda9(AbstractChallengerImageView view, int i,
            Provider provider, String s, String s1, String s2, ProviderEntry entry, boolean z,
            ReadingOrientation orientation, boolean z1) {
        this.f$0 = view;
        this.f$1 = i;
        this.f$2 = provider;
        this.f$3 = s;
        this.f$4 = s1;
        this.f$5 = s2;
        this.f$6 = entry;
        this.f$7 = z;
        this.f$8 = orientation;
        this.f$9 = z1;
    }

    /**
     * Every run repeats the same call with the stored values, because the fields are final.
     */
    @Override // java.lang.Runnable
    public final void run() {
        this.f$0._lambda$applyOption$19$org_telderia_geek_bdviewer_gui_AbstractChallengerImageView(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9);
    }
}
