package com.welnenia.freerdpcore.application;

import com.welnenia.freerdpcore.domain.BookmarkBase;

/**
 * One RDP session: the native instance id from LibWelneNia.newInstance() and the bookmark it
 * connects to.
 */
public class SessionState {

    private final int instance;
    private final BookmarkBase bookmark;

    public SessionState(int instance, BookmarkBase bookmark) {
        this.instance = instance;
        this.bookmark = bookmark;
    }

    public int getInstance() {
        return instance;
    }
}
