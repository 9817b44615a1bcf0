package com.caldedex.djfullbass;

/**
 * A track that the {@link ItemLoader} has in the cache: its URL and the local file.
 */
final class LoadResult {

    final String url;
    final String path;

    LoadResult(String url, String path) {
        this.url = url;
        this.path = path;
    }
}
