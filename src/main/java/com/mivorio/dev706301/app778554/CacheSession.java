package com.mivorio.dev706301.app778554;

/**
 * A screen's use of the cache service, dropped when the service disconnects.
 */
final class CacheSession {
}
