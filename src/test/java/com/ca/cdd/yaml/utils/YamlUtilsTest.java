/*
 * Tests the static helpers: the missing-key report, copying task inputs, trimming paths and
 * removing folders. Each test builds its own data, and the file system case uses a temporary
 * directory.
 */
package com.ca.cdd.yaml.utils;

import com.ca.rp.plugins.dto.model.ExternalTaskInputs;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

class YamlUtilsTest {

    @Test
    void validateAllPropertiesUpdatedListsEachFileAndMissingKey() {
        // A map whose sets are all empty passes.
        assertDoesNotThrow(() -> YamlUtils.validateAllPropertiesUpdated(Map.of("values.yaml", Set.of())));

        // LinkedHashMap keeps insertion order, which the expected message relies on. Files with no
        // missing keys are left out of the report.
        Map<String, Set> missingKeysMap = new LinkedHashMap<>();
        missingKeysMap.put("values.yaml", Set.of("image.tag"));
        missingKeysMap.put("other.yaml", Set.of());
        missingKeysMap.put("prod.yaml", Set.of("replicas"));
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> YamlUtils.validateAllPropertiesUpdated(missingKeysMap));
        // The heading ends in "<br/>", and each listed file ends in " <br/>".
        assertEquals("could not find yaml keys:<br/>file [values.yaml] - missing keys [image.tag] <br/>"
                + "file [prod.yaml] - missing keys [replicas] <br/>", e.getMessage());
    }

    @Test
    void deepCloneExternalTaskInputsCopiesAndAddsFileNameToCopyOnly() throws Exception {
        ExternalTaskInputs inputs = new ExternalTaskInputs();
        inputs.getTaskProperties().put("chartDir", "charts");

        ExternalTaskInputs copy = YamlUtils.deepCloneExternalTaskInputs(inputs);
        // The copy gets its own property map with equal contents.
        assertNotSame(inputs.getTaskProperties(), copy.getTaskProperties());
        assertEquals(inputs.getTaskProperties(), copy.getTaskProperties());

        // With an entry, its key is stored under "filename" in the copy only, and the input's map
        // is left unchanged.
        ExternalTaskInputs named = YamlUtils.deepCloneExternalTaskInputs(inputs, Map.entry("values.yaml", Map.of()));
        assertEquals(Map.of("chartDir", "charts", "filename", "values.yaml"), named.getTaskProperties());
        assertEquals(Map.of("chartDir", "charts"), inputs.getTaskProperties());
    }

    @Test
    void pathHelpers() {
        assertEquals("values.yaml", YamlUtils.extractFileName("charts/app/values.yaml"));
        // "/" has nothing after the last separator, so the name is empty.
        assertEquals("", YamlUtils.extractFileName("/"));
        // Text up to and including "./" is cut and a trailing slash is added once. A blank path
        // comes back unchanged.
        assertEquals("charts/", YamlUtils.normalizeFilePath("x/./charts"));
        assertEquals("charts/", YamlUtils.normalizeFilePath("charts/"));
        assertEquals(" ", YamlUtils.normalizeFilePath(" "));
        // Only the directory part is kept, without the leading "./" and with a trailing slash. A
        // bare file name gives "".
        assertEquals("k8s/", YamlUtils.normalizeK8sManifestPath("./k8s/app.yaml"));
        assertEquals("", YamlUtils.normalizeK8sManifestPath("app.yaml"));
    }

    @Test
    void cleanUpDeletesFolderAndSkipsBlankOrMissingPath(@TempDir Path tmp) throws Exception {
        Path dir = Files.createDirectories(tmp.resolve("chart/templates"));
        Files.writeString(dir.resolve("values.yaml"), "a: 1");

        // The folder is removed along with its nested directory and file.
        YamlUtils.cleanUp(tmp.resolve("chart").toString());
        assertFalse(Files.exists(tmp.resolve("chart")));

        // Neither null nor a missing folder given with a trailing separator throws.
        assertDoesNotThrow(() -> YamlUtils.cleanUp(null));
        assertDoesNotThrow(() -> YamlUtils.cleanUp(tmp.resolve("gone") + File.separator));
    }
}
