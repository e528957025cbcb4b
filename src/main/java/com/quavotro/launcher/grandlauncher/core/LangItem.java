package com.quavotro.launcher.grandlauncher.core;

/**
 * One editable label of the language settings: the resource name and id of a "gl_" string, its
 * current text, and whether its row is being edited. Sorted by text, then by name.
 */
public class LangItem implements Comparable<LangItem> {
    private String name;
    private int resourceId;
    private String value;
    private boolean edit;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getResourceId() {
        return resourceId;
    }

    public void setResourceId(int resourceId) {
        this.resourceId = resourceId;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean isEdit() {
        return edit;
    }

    public void setEdit(boolean edit) {
        this.edit = edit;
    }

    @Override
    public int compareTo(LangItem other) {
        final int result = value.compareToIgnoreCase(other.value);
        return result != 0 ? result : name.compareTo(other.name);
    }
}
