/*
 * Reads a properties file, groups its keys by target YAML file, and for each file opens it under
 * the chart directory, then prints a header line and the rewritten text. Keys not found in any
 * file collect in one map shared across files. Validation runs only after every file has printed,
 * so one report covers them all.
 */
import com.ca.cdd.yaml.process.YamlFileProcessor;
import com.ca.cdd.yaml.utils.YamlUtils;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Updates the YAML files of a chart from a task's property text and prints them:
 * UpdateValues CHART_DIR PROPERTIES_FILE
 */
public class UpdateValues {

    public static void main(String[] args) throws Exception {
        Path chartDir = Path.of(args[0]);
        // Keys split at their first dot into a file and a path, so values.image.tag=2.0 targets
        // values.yaml with key image.tag.
        Map<String, Map<String, String>> files = YamlFileProcessor.extractFilesWithContent(Files.readString(Path.of(args[1])));
        Map<String, Set> missingKeysMap = new HashMap<>();
        for (Map.Entry<String, Map<String, String>> entry : files.entrySet()) {
            Path file = chartDir.resolve(entry.getKey());
            try (InputStream stream = Files.newInputStream(file)) {
                System.out.println("--- " + entry.getKey());
                System.out.print(YamlFileProcessor.getUpdatedFile(file.toString(), stream, missingKeysMap, entry));
            }
        }
        YamlUtils.validateAllPropertiesUpdated(missingKeysMap);
    }
}
