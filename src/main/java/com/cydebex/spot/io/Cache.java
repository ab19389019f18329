package com.cydebex.spot.io;

/**
 * Key-value store of byte entries. get returns null on a miss, and put replaces any entry already
 * under the key.
 */
public interface Cache {

  /**
   * An entry stored in a {@link Cache}.
   */
  public static class Entry {
    /** The data returned from cache. */
    public byte[] data;
  }

  /**
   * Initializes the cache.
   */
  public void initialize();

  /**
   * Retrieves an entry from the cache.
   * @param key Cache key
   * @return An {@link Entry} or null in the event of a cache miss
   */
  public Entry get(String key);

  /**
   * Adds or replaces an entry to the cache.
   * @param key Cache key
   * @param entry Data to store
   */
  public void put(String key, Entry entry);

  /**
   * Invalidates an entry in the cache.
   * @param key Cache key
   * @param fullExpire True to fully expire the entry, false to soft expire
   */
  public void invalidate(String key, boolean fullExpire);

  /**
   * Removes an entry from the cache.
   * @param key Cache key
   */
  public void remove(String key);

  /**
   * Empties the cache.
   */
  public void clear();

}
