/*
 * Caches provider entries by path and folder listings by folder path, each in its own
 * synchronized, insertion-ordered map. Storing a folder list keeps at most twenty lists; each
 * evicted list also clears its entries' cache paths from the per-path map.
 */
package org.telderia.geek.bdviewer.provider.cache;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.telderia.geek.bdviewer.provider.ProviderEntry;

public final class ProviderCache<T extends ProviderEntry> {
	
	/**
	 * Upper bound on stored folder lists.
	 */
	private static final int CACHE_MAX_SIZE =20;
	
	/**
	 * This map has no size bound of its own and shrinks only through folder-list eviction or
	 * clearCache.
	 */
	private final Map<String, T> entryForPathCache = Collections.synchronizedMap(new LinkedHashMap<String, T>(50));
	private final Map<String, List<CachedProviderEntry<T>>> entryListForFolderCache = Collections.synchronizedMap(new LinkedHashMap<String, List<CachedProviderEntry<T>>>(CACHE_MAX_SIZE));
	
	public T getEntryFromCache(final String pPath) {
		return entryForPathCache.get(pPath); 
	}
	public void setEntryFromCache(final String pPath, final T pProviderEntry) {
		entryForPathCache.put(pPath, pProviderEntry); 
	}
	/**
	 * The providers keep their folder lists as List&lt;ProviderEntry&gt; or List&lt;CachedProviderEntry&gt;;
	 * every element is a CachedProviderEntry of T.
	 */
	@SuppressWarnings("unchecked")
	public <L extends List<? extends ProviderEntry>> L getEntriesForFolderFromCache(final String pPath) {
		return (L) entryListForFolderCache.get(pPath); 
	}
	@SuppressWarnings("unchecked")
	public void setEntriesForFolderFromCache(final String pPath, final List<? extends ProviderEntry> pList) {
		entryListForFolderCache.put(pPath, (List<CachedProviderEntry<T>>) pList);
		// Computed after the put, so storing the 21st distinct folder gives diff 1 and removes one
		// list. Re-putting a known folder keeps its old position.
		final int diff = entryListForFolderCache.size() - CACHE_MAX_SIZE;
		synchronized (entryListForFolderCache) {
			for (int i=0; i<diff; i++) {
				// The key iterator of an insertion-ordered map yields the earliest inserted folder
				// first.
				final List<CachedProviderEntry<T>> cacheEntryList = entryListForFolderCache.remove(entryListForFolderCache.keySet().iterator().next());
				if (cacheEntryList != null) {
					for (final CachedProviderEntry<T> entry : cacheEntryList) {
						synchronized (entry) {
							final String cachePath = entry.getCachePath();
							entryForPathCache.remove(cachePath);
						}
					}
				}
			}
		}
	}
	
	public void clearCache() {
		entryForPathCache.clear();
		entryListForFolderCache.clear();
	}
	
	/**
	 * Exposes the per-path map as a monitor, so callers can lock the same object that
	 * Collections.synchronizedMap uses internally.
	 */
	public Object getEntryForPathLock() {
		return entryForPathCache;
	}

}
