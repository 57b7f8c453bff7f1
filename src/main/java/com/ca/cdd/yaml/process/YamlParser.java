package com.ca.cdd.yaml.process;

import java.util.Map;

/**
 * A YAML file's text split in two: the value lines, and the comment and blank lines keyed by
 * their original line number.
 */
public class YamlParser {

    private final String original;
    private final String values;
    private final Map<Integer, String> commentMap;

    /**
     * The map is stored as given, not copied, so later changes by the caller show through
     * getCommentMap.
     */
    public YamlParser(String original, String values, Map<Integer, String> commentMap) {
        this.original = original;
        this.values = values;
        this.commentMap = commentMap;
    }

    public String getValues() {
        return values;
    }

    public Map<Integer, String> getCommentMap() {
        return commentMap;
    }
}
