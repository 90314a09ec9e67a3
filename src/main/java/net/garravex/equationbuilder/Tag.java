package net.garravex.equationbuilder;

/**
 * A tag that TagSelectionDialog lists by its text and reports by its id.
 */
public class Tag {
    private final long id;
    private final String tag;

    public Tag(long id, String tag) {
        this.id = id;
        this.tag = tag;
    }

    public long getId() {
        return id;
    }

    public String getTag() {
        return tag;
    }
}
