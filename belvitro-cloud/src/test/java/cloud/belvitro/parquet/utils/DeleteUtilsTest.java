/*
 * Checks that DeleteUtils removes a folder with nested content, either at once or on a background
 * task. It also checks that a null or missing target still counts as success.
 */
package cloud.belvitro.parquet.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DeleteUtilsTest {

    @TempDir
    File root;

    /**
     * The file sits in a subfolder, so the delete must recurse through a non-empty child directory
     * before removing the top folder.
     */
    private File folderWithFiles(String name) throws Exception {
        File folder = new File(root, name);
        Files.createDirectories(new File(folder, "sub").toPath());
        Files.writeString(new File(folder, "sub/a.txt").toPath(), "a");
        return folder;
    }

    @Test
    void deletesAFolderWithItsFilesNowOrInTheBackground() throws Exception {
        File folder = folderWithFiles("now");
        assertTrue(DeleteUtils.delete(folder));
        assertFalse(folder.exists());
        // A null file and a path that does not exist both return true rather than failing.
        assertTrue(DeleteUtils.delete(null));
        assertTrue(DeleteUtils.delete(new File(root, "missing")));

        File background = folderWithFiles("background");
        DeleteUtils.deleteAsync(background);
        // deleteAsync returns before the work is done, so the test polls up to 100 times at 50 ms
        // each, about 5 seconds, before asserting.
        for (int i = 0; i < 100 && background.exists(); i++) {
            Thread.sleep(50);
        }
        assertFalse(background.exists());
    }
}
