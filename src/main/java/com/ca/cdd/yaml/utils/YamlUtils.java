package com.ca.cdd.yaml.utils;

import com.ca.cdd.yaml.process.YamlParser;
import com.ca.rp.plugins.dto.model.ExternalTaskInputs;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.io.CharSource;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.representer.Representer;

import static com.ca.cdd.yaml.utils.Constants.COMMENT;
import static com.ca.cdd.yaml.utils.Constants.CONTENT;
import static com.ca.cdd.yaml.utils.Constants.CURRENT_DIR;
import static com.ca.cdd.yaml.utils.Constants.DOT_YAML;
import static com.ca.cdd.yaml.utils.Constants.EMPTY_STRING;
import static com.ca.cdd.yaml.utils.Constants.FILE_NAME;
import static com.ca.cdd.yaml.utils.Constants.LINE_SEPARATOR;
import static com.ca.cdd.yaml.utils.Constants.URL_SLASH;

public class YamlUtils {

    private static final Logger logger = LoggerFactory.getLogger(YamlUtils.class);

    /**
     * Get file content from Json object
     *
     * @param response
     * @return file content as String
     * @throws IOException
     */
    public static String getFileContentFromJson(JSONObject response) throws IOException {
        InputStream inputStream = null;
        try {
            inputStream = convertBase64String((String) response.get(CONTENT));
            return IOUtils.toString(inputStream, StandardCharsets.UTF_8.name());
        } finally {
            if (null != inputStream) {
                inputStream.close();
            }
        }
    }

    /**
     * As file content comes into Base64 format decode it
     *
     * @param fileContent
     * @return file content as inputStream
     */
    public static InputStream convertBase64String(String fileContent) {
        logger.debug("Try to decode file content");
        // The MIME decoder skips line breaks, so content wrapped across several lines still
        // decodes.
        byte[] decode = Base64.getMimeDecoder().decode(fileContent);
        return new ByteArrayInputStream(decode);
    }

    /**
     * Process the CDD properties and create a map based on CDD string supplied
     *
     * @param iniString
     * @return map containing all CDD properties supplied
     * @throws IOException
     */
    public static Map<String, String> createMapFromINI(String iniString) throws IOException {
        Properties props = new Properties();
        props.load(IOUtils.toInputStream(iniString, StandardCharsets.UTF_8));
        // Properties values are Strings after load, which is what makes this raw cast usable as a
        // String map.
        return (Map) props;
    }

    /**
     * Group in a two dimension map the YAML properties supplied with CDD
     * inner map contains the CDD properties and outer has YAML file names
     * YAML file name is extracted based on CDD property key
     *
     * @param taskMap
     * @return two dimension map with files as key and properties as Map
     */
    public static Map<String, Map<String, String>> getPropertiesMapForFileKey(Map<String, String> taskMap) {
        logger.info("Getting File and Properties to be updated");
        Map<String, Map<String, String>> superHashMap = new HashMap<String, Map<String, String>>();

        for (Map.Entry<String, String> taskEntry : taskMap.entrySet()) {
            Map<String, String> innerHashMap = new HashMap<String, String>();
            // The file name is everything before the first dot, e.g. "values.image.tag" gives file
            // "values.yaml" and key "image.tag"; keys with no dot or a leading dot are dropped.
            int dotIndex = taskEntry.getKey().indexOf(".");
            if (dotIndex > 0) {
                String fileName = taskEntry.getKey().substring(0, dotIndex);

                if (!superHashMap.containsKey(fileName + DOT_YAML)) {
                    superHashMap.put(fileName + DOT_YAML, innerHashMap);
                } else {
                    innerHashMap = superHashMap.get(fileName + DOT_YAML);
                }
                // replaceFirst takes a regex, so the dot matches any character and a name with
                // regex metacharacters may not match as intended.
                innerHashMap.put(taskEntry.getKey().replaceFirst(fileName + ".", ""), taskEntry.getValue());
            }
        }
        logger.debug("List of Files and Properties to be updated: [{}]", superHashMap);
        return superHashMap;
    }

    /**
     * Separate from YAML file content the comment lines and values
     *
     * @param yamlString
     * @return map with comment linked to line and without comment lines
     * @throws IOException
     */
    public static YamlParser separateBetweenCommentToValues(String yamlString) throws IOException {
        logger.trace("Start separating between comment to values");
        StringBuffer withoutCommentString = new StringBuffer();
        BufferedReader bufReader = new BufferedReader(new StringReader(yamlString));

        String line;
        Map<Integer, String> commentOnLineMap = new HashMap<>();
        Integer i = 0;
        while ((line = bufReader.readLine()) != null) {
            i++;
            // A "#" later in the line does not count, so trailing comments stay in the values and
            // are lost by the YAML round trip.
            int indexOfComment = line.trim().indexOf(COMMENT);
            Boolean isEmptyLine = line.trim().isEmpty();
            if (indexOfComment == 0 || isEmptyLine) {
                // Line numbers start at 1 and match the numbering rebuilt in
                // convertMapBackToYamlWithComment.
                commentOnLineMap.put(i, line + System.getProperty(LINE_SEPARATOR));
            } else {
                withoutCommentString.append(line).append(System.getProperty(LINE_SEPARATOR));
            }
        }
        YamlParser yamlParser = new YamlParser(yamlString, withoutCommentString.toString(), commentOnLineMap);
        logger.trace("Finished separating between comment to values");
        return yamlParser;
    }

    /**
     * Modify the YAML properties values that exists in entry list of properties
     *
     * @param propertiesMap
     * @param missingKeys
     * @param yamlMap
     * @param fileName
     * @return YAML file content represented in a Map
     */
    public static Map<String, Object> updateYmlValues(Map.Entry<String, Map<String, String>> propertiesMap, Set missingKeys,
                                                      Map<String, Object> yamlMap,
                                                      String fileName) {
        logger.trace("[START] Updating property value on file: [{}]", fileName);
        for (Map.Entry<String, String> propertiesToUpdateFromCDD : propertiesMap.getValue().entrySet()) {
            String property = propertiesToUpdateFromCDD.getKey();
            String value = propertiesToUpdateFromCDD.getValue();
            logger.debug("Updating [{}]: [{}]", property, value);

            Map<String, Object> loopYamlMap = yamlMap;

            // Depth is the number of dots, so "a.b.c" walks segments a, b and c (i = 0..2).
            int propertiesDepth = StringUtils.countMatches(property, ".");

            for (int i = 0; i <= propertiesDepth; i++) {

                // ordinalIndexOf with ordinal 0 returns -1, so the first segment starts at index
                // 0; e.g. for "a.b.c" at i = 1 the segment is index 2 to 3, "b".
                int indexStart = StringUtils.ordinalIndexOf(property, ".", i);
                indexStart = indexStart == -1 ? 0 : indexStart + 1;
                int indexEnd = StringUtils.ordinalIndexOf(property, ".", i + 1);
                indexEnd = indexEnd == -1 ? property.length() : indexEnd;

                // The first segment missing at its level, or holding a value where more segments
                // follow, adds the whole dotted property and ends the walk for it.
                if (loopYamlMap.containsKey(property.substring(indexStart, indexEnd))) {
                    Object object = loopYamlMap.get(property.substring(indexStart, indexEnd));
                    logger.trace("Found property object: [{}] on file: [{}]", object, fileName);
                    if (object instanceof Map) {
                        loopYamlMap = (Map<String, Object>) object;
                        logger.trace("Found property: [{}] on file: [{}]", loopYamlMap.toString(), fileName);
                    } else if (i == propertiesDepth) {
                        loopYamlMap.put(property.substring(indexStart, indexEnd), value);
                    } else {
                        missingKeys.add(property);
                        break;
                    }
                } else {
                    logger.trace("Didn't find property: [{}] on file: [{}], Add property to missing keys", property.substring(indexStart, indexEnd), fileName);
                    missingKeys.add(property);
                    break;
                }
            }
        }
        logger.trace("[END] Updating property value on file: [{}]", fileName);
        return yamlMap;
    }

    /**
     * Parse the YAML content into a Map object
     *
     * @param yamlString
     * @return Yaml content as Map
     */
    public static Map<String, Object> convertStringToYamlMap(String yamlString) {
        // Stays empty if opening the reader throws or the document is empty (load returns null).
        Map<String, Object> yamlMaps = Collections.emptyMap();

        org.yaml.snakeyaml.Yaml yaml = buildYaml();

        try {
            Reader yamlFile = CharSource.wrap(yamlString).openStream();
            // The YAML root must be a mapping or the assignment to a Map fails with a cast error.
            yamlMaps = Objects.requireNonNullElse(yaml.load(yamlFile), yamlMaps);
        } catch (IOException e) {
            e.printStackTrace();
        }
        logger.trace("Content converted to YAML Map: {}", yamlMaps.keySet());
        return yamlMaps;
    }

    /**
     * After values were updated on Yaml file content Map convert it back to yaml format (in a string),
     * restoring the comment lines
     *
     * @param newYamlMap
     * @param yamlParser
     * @return YAML content with comment in String format
     * @throws IOException
     */
    public static String convertMapBackToYamlWithComment(Map<String, Object> newYamlMap, YamlParser yamlParser)
            throws IOException {
        org.yaml.snakeyaml.Yaml yaml = buildYaml();
        String updatedWithoutComment = yaml.dump(newYamlMap);

        StringBuffer updatedWithComment = new StringBuffer();

        BufferedReader bufReader = new BufferedReader(new StringReader(updatedWithoutComment));
        String line;

        Map<Integer, String> commentMap = yamlParser.getCommentMap();

        int totalIter = 0;
        while ((line = bufReader.readLine()) != null) {
            // Before each dumped line, comment lines whose original number is the next output line
            // are inserted, e.g. with comments at 1 and 2, both precede the first value line.
            updatedWithComment = addCommentsToValuesYaml(updatedWithComment, totalIter, commentMap);
            updatedWithComment.append(line).append(System.getProperty(LINE_SEPARATOR));
            // Recounts the output so far; comments stored with their own line separator keep the
            // count aligned with original line numbers.
            totalIter = countLines(updatedWithComment.toString());
        }
        // Comment and blank lines after the last value line are added once the loop is done.
        updatedWithComment = addCommentsToValuesYaml(updatedWithComment, totalIter, commentMap);
        return updatedWithComment.toString();
    }

    private static int countLines(String str) {
        // split drops trailing empty strings, so a trailing separator does not add an extra
        // counted line.
        String lines[] = str.split("\r\n|\r|\n");
        return lines.length;
    }

    private static StringBuffer addCommentsToValuesYaml(StringBuffer updatedWithComment, int totalIter, Map<Integer, String> commentMap) {
        totalIter++;
        if (commentMap.containsKey(totalIter)) {
            updatedWithComment.append(commentMap.get(totalIter));
            // Recursion handles runs of consecutive comment or blank lines, one call per line.
            return addCommentsToValuesYaml(updatedWithComment, totalIter, commentMap);
        } else {
            return updatedWithComment;
        }
    }

    /**
     * Build a Yaml object with custom indentation, options, flow style and split
     *
     * @return yaml object
     */
    private static org.yaml.snakeyaml.Yaml buildYaml() {
        DumperOptions options = new DumperOptions();
        // Two-space block style with no line splitting keeps dumped lines one per entry so comment
        // positions line up.
        options.setIndent(2);
        options.setPrettyFlow(true);
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setSplitLines(false);
        // SafeConstructor limits loading to standard YAML types, never arbitrary Java classes.
        return new org.yaml.snakeyaml.Yaml(new SafeConstructor(), new Representer(), options);
    }

    /**
     * Deep copy TaskInputs and add a filename property with yaml key name
     *
     * @param taskInputs
     * @param innerPropertiesMapForFileKey
     * @return a copy containing filename property
     * @throws IOException
     */
    public static ExternalTaskInputs deepCloneExternalTaskInputs(ExternalTaskInputs taskInputs, Map.Entry<String, Map<String, String>> innerPropertiesMapForFileKey) throws IOException {

        ObjectMapper objectMapper = new ObjectMapper();
        // A JSON round trip gives an independent copy, so putting filename does not change the
        // caller's task properties.
        ExternalTaskInputs manipulateTaskInputs = objectMapper.readValue(objectMapper.writeValueAsString(taskInputs), ExternalTaskInputs.class);

        manipulateTaskInputs.getTaskProperties().put(FILE_NAME, innerPropertiesMapForFileKey.getKey());

        return manipulateTaskInputs;
    }

    /**
     * Deep copy TaskInputs
     *
     * @param taskInputs
     * @return a copy of the task inputs
     * @throws IOException
     */
    public static ExternalTaskInputs deepCloneExternalTaskInputs(ExternalTaskInputs taskInputs) throws IOException {

        ObjectMapper objectMapper = new ObjectMapper();
        return objectMapper.readValue(objectMapper.writeValueAsString(taskInputs), ExternalTaskInputs.class);
    }


    /**
     * Validate all properties are updated on yaml files, if there was any that could not update fail the plugin
     *
     * @param missingKeysMap
     */
    public static void validateAllPropertiesUpdated(Map<String, Set> missingKeysMap) {

        logger.info("[START] Validate all properties updated");

        boolean isMissingKey = false;
        // The message uses HTML line breaks between files.
        StringBuffer missingKeyMessage = new StringBuffer().append("could not find yaml keys:<br/>");
        for (Map.Entry<String, Set> fileMissingKeys : missingKeysMap.entrySet()) {
            // Files whose set is empty do not fail the check; any non-empty set throws once,
            // listing every file with missing keys.
            if (fileMissingKeys.getValue().size() > 0) {
                isMissingKey = true;
                missingKeyMessage.append("file [" + fileMissingKeys.getKey() + "] - missing keys ");
                fileMissingKeys.getValue().stream().forEach(s -> missingKeyMessage.append("[" + s + "] "));
                missingKeyMessage.append("<br/>");
            }
        }
        if (isMissingKey) {
            throw new IllegalArgumentException(missingKeyMessage.toString());
        }
        logger.info("[END] Validate all properties updated");
    }

    /**
     * Extract the filename from a file path
     *
     * @param fileName
     * @return file name
     */
    public static String extractFileName(String fileName) {
        Path path = Paths.get(fileName).getFileName();
        // getFileName returns null for a root path, in which case the text after the last "/" is
        // used.
        return null != path ? path.toString() : extractbyCode(fileName);
    }

    private static String extractbyCode(String fileName) {
        return fileName.substring(fileName.lastIndexOf("/") + 1);
    }

    /**
     * Normalize path in order to contain always ends with "/"
     *
     * @param chartDir
     * @return normalized path
     */
    public static String normalizeFilePath(String chartDir) {
        // Null or blank input is returned as is, without a trailing slash.
        if (StringUtils.isNotBlank(chartDir)) {
            // Everything up to and including the first "./" is removed, e.g. "x/./charts" becomes
            // "charts/"; a path with a parent reference "../" is kept whole.
            if (chartDir.contains(CURRENT_DIR) && !chartDir.contains("../")) {
                chartDir = chartDir.substring(chartDir.indexOf(CURRENT_DIR) + CURRENT_DIR.length());
            }
            if (!chartDir.endsWith(URL_SLASH)) {
                chartDir = chartDir.concat(URL_SLASH);
            }
        }
        return chartDir;
    }

    /**
     * Reduce a manifest path to its directory, ending with "/"
     *
     * @param manifestPath
     * @return directory of the manifest, or empty string when it has none
     */
    public static String normalizeK8sManifestPath(String manifestPath) {
        if (StringUtils.isNotBlank(manifestPath)) {
            if (manifestPath.contains(CURRENT_DIR) && !manifestPath.contains("../")) {
                manifestPath = manifestPath.substring(manifestPath.indexOf(CURRENT_DIR) + CURRENT_DIR.length());
            }
            // A bare file name has no directory part and gives an empty string.
            if (!manifestPath.contains(URL_SLASH)) {
                return EMPTY_STRING;
            }
            // Keeps the directory with its slash restored, e.g. "./k8s/app.yaml" gives "k8s/".
            manifestPath = manifestPath.substring(0, manifestPath.lastIndexOf(URL_SLASH));
            if (!manifestPath.endsWith(URL_SLASH)) {
                manifestPath = manifestPath.concat(URL_SLASH);
            }
        }
        return manifestPath;
    }

    /**
     * Clean up downloaded temporarly folders where files were processed
     *
     * @param dir
     */
    public static void cleanUp(String dir) {
        // A blank path is skipped so nothing relative to the working directory gets deleted.
        if (StringUtils.isBlank(dir)) return;
        try {
            logger.warn("Cleaning the resources donwloaded to: [{}]", dir);
            // forceDelete removes directories recursively; failures, including a missing path, are
            // only logged.
            FileUtils.forceDelete(new File(dir));
        } catch (IOException e) {
            logger.warn("An error occurred while trying to clean the resources downloaded");
        }
    }
}
