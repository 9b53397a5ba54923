package com.welnenia.freerdpcore.services;

/**
 * Access to the manual bookmarks kept in BookmarkDB.
 */
public class ManualBookmarkGateway {

    private final BookmarkDB bookmarkDB;

    public ManualBookmarkGateway(BookmarkDB bookmarkDB) {
        this.bookmarkDB = bookmarkDB;
    }
}
