package com.welvobex.secmobi.model;

import java.util.ArrayList;
import java.util.List;

public class AppstoreList {
    private final List<AppstoreItem> appstore = new ArrayList<AppstoreItem>();

    public List<AppstoreItem> getAppstore() {
        return appstore;
    }

    public void addItem2AppList(AppstoreItem item) {
        appstore.add(item);
    }
}
