package com.welnenia.freerdpcore.services;

/**
 * Access to the quick-connect history kept in HistoryDB.
 */
public class QuickConnectHistoryGateway {

    private final HistoryDB historyDB;

    public QuickConnectHistoryGateway(HistoryDB historyDB) {
        this.historyDB = historyDB;
    }
}
