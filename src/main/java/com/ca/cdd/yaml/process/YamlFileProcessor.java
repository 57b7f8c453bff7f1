package com.ca.cdd.yaml.process;

import com.ca.cdd.yaml.exceptions.YamlFileProcessException;
import com.ca.cdd.yaml.utils.YamlUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.ca.cdd.yaml.utils.Constants.CONTENT;

public class YamlFileProcessor {

    private static final Logger logger = LoggerFactory.getLogger(YamlFileProcessor.class);

    /**
     * Deserialize the helm chart input and extract file names and properties
     *
     * @param helmChartInput
     * @return file names and properties
     */
    public static Map<String, Map<String, String>> extractFilesWithContent(String helmChartInput) {
        try {
            // Input is parsed as Java properties text, so a later duplicate key overwrites an
            // earlier one and comment lines are dropped.
            Map<String, String> helmSettingsMap = YamlUtils.createMapFromINI(helmChartInput);
            return YamlUtils.getPropertiesMapForFileKey(helmSettingsMap);
        } catch (IOException e) {
            logger.error("A problem occurred while trying to extract YAML file content: {}, {}", e.getMessage(), e);
            // Only the message is kept; the cause is logged here but not chained onto the thrown
            // exception.
            throw new YamlFileProcessException(e.getMessage());
        }
    }

    /**
     * Get the CDD properties supplied and update the YAML file content by modifying properties values
     *
     * @param filePath
     * @param response
     * @param missingKeysMap
     * @param propertiesMap
     * @return updated file content
     * @throws IOException
     */
    public static String getUpdatedFile(String filePath, Object response, Map<String, Set> missingKeysMap,
                                        Map.Entry<String, Map<String, String>> propertiesMap) throws IOException {
        InputStream fileStream = null;
        JSONObject jsonResponse = null;
        try {
            // Any other response type leaves the stream null, and the UTF-8 read below then fails
            // instead of reading content.
            if (response instanceof InputStream) {
                fileStream = (InputStream) response;
            } else if (response instanceof JSONObject) {
                jsonResponse = (JSONObject) response;
                // The JSON form carries the file Base64-encoded under "content"; a missing key
                // passes null to the decoder.
                fileStream = YamlUtils.convertBase64String((String) jsonResponse.get(CONTENT));
            }
            String originalFileContent = org.apache.commons.io.IOUtils.toString(fileStream, StandardCharsets.UTF_8.name());
            logger.trace("Original File Content [{}]: [{}]", filePath, originalFileContent);
            String updatedYaml = updateFileContent(missingKeysMap, propertiesMap, filePath, originalFileContent);
            logger.trace("Updated File Content [{}]: [{}]", filePath, updatedYaml);
            return updatedYaml;
        } finally {
            if (null != fileStream) {
                fileStream.close();
            }
        }
    }

    /**
     * Create a new Map based on content file and update the file content with properties values supplied by final user
     *
     * @param missingKeysMap
     * @param propertiesMap
     * @param filePath
     * @param originalFileContent
     * @return updated file content
     * @throws IOException
     */
    public static String updateFileContent(Map<String, Set> missingKeysMap, Map.Entry<String, Map<String, String>> propertiesMap,
                                           String filePath, String originalFileContent) throws IOException {

        // Comment and blank lines are lifted out first, keyed by their original line number, so
        // they can be put back after dumping.
        YamlParser yamlParser = YamlUtils.separateBetweenCommentToValues(originalFileContent);
        Map<String, Object> yamlMap = YamlUtils.convertStringToYamlMap(yamlParser.getValues());
        // The set is registered in the shared map before it is filled, so the entry for this file
        // exists even when nothing is missing.
        Set missingKeys = new HashSet<>();
        missingKeysMap.put(filePath, missingKeys);
        Map<String, Object> newYamlMap = YamlUtils.updateYmlValues(propertiesMap, missingKeys, yamlMap, filePath);

        logger.debug("Missing Key Properties: {}", missingKeys);
        return YamlUtils.convertMapBackToYamlWithComment(newYamlMap, yamlParser);
    }

}
