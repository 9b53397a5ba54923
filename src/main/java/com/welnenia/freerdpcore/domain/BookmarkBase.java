package com.welnenia.freerdpcore.domain;

import java.io.Serializable;

/**
 * A saved RDP connection target. The app hands it to GlobalApp.createSession() only as a
 * reference; no field of it is read here.
 */
public class BookmarkBase implements Serializable {
}
