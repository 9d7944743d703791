/*
 * Defines the allowed cache sizes, stored in bytes, with a localized label for each. getProvider
 * adapts them to a long-based preference layer: sizes lists every byte count in declaration order,
 * get maps a stored byte count back to a constant, and getSize gives the byte count.
 */
package org.telderia.geek.bdviewer.gui.option;

import android.content.Context;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

public enum CacheSize {
	SIZE_10M(10L, R.string.option_cache_size_10),
	SIZE_20M(20L, R.string.option_cache_size_20),
	SIZE_50M(50L, R.string.option_cache_size_50),
	SIZE_100M(100L, R.string.option_cache_size_100),
	SIZE_150M(150L, R.string.option_cache_size_150),
	SIZE_200M(200L, R.string.option_cache_size_200),
	SIZE_500M(500L, R.string.option_cache_size_500),
	SIZE_1024M(1024L, R.string.option_cache_size_1024);

    /**
     * This constant is inlined at compile time, so the constructors can use it although it is
     * declared after the constants. Computing it from a non-constant expression would leave it 0
     * while the constants are built, and every size would become 0.
     */
    private final static long MEGA_OCTETS = 1024L * 1024L ; 
    
    public final static CacheSize DEFAULT = CacheSize.SIZE_200M ; 

	private final long size ;
	private final String text;
	
	private CacheSize(final long sizeInMega, final int textId) {
		// For example, SIZE_200M stores 200 × 1,048,576 = 209,715,200 bytes. The largest,
		// SIZE_1024M, is 1,073,741,824 and fits easily in a long.
		this.size = sizeInMega * MEGA_OCTETS ;
		final Context context = ChallengerViewer.getContext();
		this.text = context.getString(textId);
	}

	/**
	 * Expects bytes, not megabytes: get(209715200) gives SIZE_200M, but get(200) gives null. Any
	 * unmatched value yields null with no default fallback.
	 */
	public final static CacheSize get(final long size) {
        CacheSize result = null ;
        for (final CacheSize cacheSize: values()){
            if (cacheSize.size==(size)){
                result = cacheSize ;
                break ;
            }
        }
		return result ;
	}

    public final static long[] sizes(){
        final CacheSize[] sizes = values();
        final long[] result = new long[sizes.length];
        int idx = 0;
        for (final CacheSize size : sizes){
            result[idx++]=size.getSize();
        }
        return result ;
    }

    public final static LongPreferenceProvider<CacheSize> getProvider(){
        return new LongPreferenceProvider<CacheSize>(){

            @Override
            public long[] getPossibles() {
                return sizes();
            }

            @Override
            public long getDefault() {
                return DEFAULT.getSize();
            }

            @Override
            public CacheSize getEnum(long val) {
                return get(val);
            }

            // val must not be null, because getSize is called on it directly.
            @Override
            public long getLong(CacheSize val) {
                return val.getSize();
            }
        };
    }


	public long getSize() {
		return this.size;
	}
	
    @Override
	public String toString() {
		return this.text;
	}
}
