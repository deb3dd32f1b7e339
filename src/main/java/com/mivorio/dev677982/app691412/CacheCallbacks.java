package com.mivorio.dev677982.app691412;

/**
 * The side of AudioCacheService that its clients hold on to.
 */
public interface CacheCallbacks {
}
