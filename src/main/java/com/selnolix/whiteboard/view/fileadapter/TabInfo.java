package com.selnolix.whiteboard.view.fileadapter;

/**
 * One tab of the file selector: its label (also its tag), the fragment class and the icon.
 */
public class TabInfo {

    private final String tab;
    private final Class<?> cls;
    private final int resource;

    public TabInfo(String tab, Class<?> cls, int resource) {
        this.tab = tab;
        this.cls = cls;
        this.resource = resource;
    }

    public String getTab() {
        return tab;
    }

    public Class<?> getCls() {
        return cls;
    }

    public int getResource() {
        return resource;
    }
}
