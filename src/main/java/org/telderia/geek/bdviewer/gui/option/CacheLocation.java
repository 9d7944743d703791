/*
 * Names the three places a cache can live, each carrying only a localized label read at enum load
 * and returned by toString.
 */
package org.telderia.geek.bdviewer.gui.option;

import android.content.Context;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

public enum CacheLocation {
    LOCAL(R.string.option_cache_location_local),
    INTERNAL_SDCARD(R.string.option_cache_location_internal_sdcard),
    EXTERNAL_SDCARD(R.string.option_cache_location_sdcard);
    
    public final static CacheLocation DEFAULT = CacheLocation.LOCAL ; 

    private final String text ;
    
    private CacheLocation(final int textId){
        final Context context = ChallengerViewer.getContext();
        this.text = context.getString(textId);
    }
    
    @Override
    public String toString(){
        return this.text ;
    }
}
