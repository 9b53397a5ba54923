package com.welnenia.freerdpcore.utils;

/**
 * Holder of the hot-key listener type that GlobalApp keeps for the RDP session screen.
 */
public class HotKeyView {

    public interface HotKeyListener {
    }
}
