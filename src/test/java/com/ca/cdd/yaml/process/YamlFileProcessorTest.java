/*
 * Tests how property text is grouped per file and how YAML text is rewritten from it. Each case
 * builds its per-file entry through extractFilesWithContent, then checks the returned text against
 * a fixture and the missing-key map. That map is keyed by the path passed in, not by the entry's
 * file name.
 */
package com.ca.cdd.yaml.process;

import com.ca.cdd.yaml.utils.YamlUtils;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONObject;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class YamlFileProcessorTest {

    /**
     * Holds a leading comment, a nested comment, a trailing comment and a blank line, so the
     * rewrite must put each back in its place.
     */
    private static final String VALUES = "# Default values\n"
            + "replicaCount: 1\n"
            + "\n"
            + "image:\n"
            + "  # the image to run\n"
            + "  repository: nginx\n"
            + "  tag: \"1.0\"\n"
            + "# trailing comment\n";

    /**
     * Same as VALUES except replicaCount is 3 and tag is 2.0. Changed scalars come back
     * single-quoted, while untouched ones like nginx keep their form.
     */
    private static final String UPDATED = "# Default values\n"
            + "replicaCount: '3'\n"
            + "\n"
            + "image:\n"
            + "  # the image to run\n"
            + "  repository: nginx\n"
            + "  tag: '2.0'\n"
            + "# trailing comment\n";

    private static Map.Entry<String, Map<String, String>> valuesEntry(String properties) {
        // Takes only the first file's entry, so callers pass properties that name one file.
        return YamlFileProcessor.extractFilesWithContent(properties).entrySet().iterator().next();
    }

    @Test
    void extractFilesWithContentGroupsKeysByFileAndDropsKeysWithoutFile() {
        Map<String, Map<String, String>> files = YamlFileProcessor.extractFilesWithContent(
                "values.image.tag=2.0\nnodot=1\n.leading=2\nother.a.b=3\n");

        // nodot and .leading have no file part before a dot and are dropped. other.a.b=3 becomes
        // other.yaml with key a.b.
        assertEquals(Map.of("values.yaml", Map.of("image.tag", "2.0"), "other.yaml", Map.of("a.b", "3")), files);
    }

    @Test
    void getUpdatedFileFromStreamKeepsCommentAndBlankLines() throws Exception {
        Map<String, Set> missingKeysMap = new HashMap<>();

        String updated = YamlFileProcessor.getUpdatedFile("chart/values.yaml",
                new ByteArrayInputStream(VALUES.getBytes(StandardCharsets.UTF_8)), missingKeysMap,
                valuesEntry("values.image.tag=2.0\nvalues.replicaCount=3"));

        assertEquals(UPDATED, updated);
        // Even when every key is found, the path gets an entry holding an empty set.
        assertEquals(Map.of("chart/values.yaml", Set.of()), missingKeysMap);
    }

    @Test
    void getUpdatedFileFromJsonDecodesBase64Content() throws Exception {
        JSONObject response = new JSONObject();
        // The response carries the file text as Base64, and decoding must give back VALUES exactly
        // before the rewrite is checked.
        response.put("content", Base64.getEncoder().encodeToString(VALUES.getBytes(StandardCharsets.UTF_8)));

        assertEquals(VALUES, YamlUtils.getFileContentFromJson(response));
        assertEquals(UPDATED, YamlFileProcessor.getUpdatedFile("values.yaml", response, new HashMap<>(),
                valuesEntry("values.image.tag=2.0\nvalues.replicaCount=3")));
    }

    @Test
    void leavesWithNoValueOrOtherScalarTypesAreUpdated() throws Exception {
        Map<String, Set> missingKeysMap = new HashMap<>();

        String updated = YamlFileProcessor.updateFileContent(missingKeysMap,
                valuesEntry("values.tag=2.0\nvalues.debug=false\nvalues.ratio=0.7"), "values.yaml", "tag:\ndebug: true\nratio: 0.5\n");

        // An empty value, a boolean and a decimal are all replaced, each written as a quoted
        // string.
        assertEquals("tag: '2.0'\ndebug: 'false'\nratio: '0.7'\n", updated);
        assertEquals(Map.of("values.yaml", Set.of()), missingKeysMap);
    }

    @Test
    void keysNotInFileAreRecordedUnderFilePathAndChangeNothingElse() throws Exception {
        Map<String, Set> missingKeysMap = new HashMap<>();

        String updated = YamlFileProcessor.updateFileContent(missingKeysMap,
                valuesEntry("values.image.tag=2.0\nvalues.missing=1\nvalues.image.missing=2"
                        + "\nvalues.img.replicaCount=5\nvalues.image.repository.name=x"), "chart/values.yaml", VALUES);

        // Only image.tag is found, so replicaCount stays 1 and the output is otherwise UPDATED.
        assertEquals(UPDATED.replace("'3'", "1"), updated);
        // Besides absent top-level keys, a wrong parent (img) and a path below a scalar leaf
        // (repository.name) also count as missing.
        assertEquals(Map.of("chart/values.yaml",
                Set.of("missing", "image.missing", "img.replicaCount", "image.repository.name")), missingKeysMap);
    }
}
