/*
 * Checks that Main exits with 1 and says why on standard error when it gets no arguments, and when
 * its config file names a task it does not know.
 */
package bt.signer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainErrorsTest {

    @Test
    void wrongArgumentCountAndInvalidTaskExitWithOne(@TempDir Path dir) throws Exception {
        MainRunner none = MainRunner.run(dir, List.of());
        assertEquals(1, none.exitCode);
        assertTrue(none.err.contains("Invalid number of arguments"), none.err);

        // runConfig writes the config encrypted and passes its path as Main's one argument.
        MainRunner task = MainRunner.runConfig(dir, List.of(), new JSONObject().put("task", "verify").put("tempdir", dir.toString()));
        assertEquals(1, task.exitCode);
        assertTrue(task.err.contains("Invalid task"), task.err);
    }
}
