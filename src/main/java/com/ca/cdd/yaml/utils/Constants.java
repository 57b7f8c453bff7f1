/*
 * Shared string constants used to build YAML file names, read content from JSON responses, spot
 * comment lines and normalize paths.
 */
package com.ca.cdd.yaml.utils;

public class Constants {
    public static final String DOT_YAML = ".yaml";
    public static final String FILE_NAME = "filename";
    public static final String JSON_PATH = "path";
    public static final String COMMENT = "#";
    /**
     * A system property key, passed to System.getProperty for the platform line separator.
     */
    public static final String LINE_SEPARATOR = "line.separator";
    public static final String CONTENT = "content";
    public static final String CURRENT_DIR = "./";
    public static final String URL_SLASH = "/";
    public static final String EMPTY_STRING = "";
}
