package cloud.belvitro.parquet.utils;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.common.util.concurrent.Uninterruptibles;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;

public class DeleteUtils {

    // Daemon threads: the pool is never shut down, so they must not keep the JVM from exiting.
    private static final ExecutorService executorService = Executors.newFixedThreadPool(10,
            new ThreadFactoryBuilder().setDaemon(true).build());

    public static void deleteAsync(File dir) {
        executorService.submit(() -> delete(dir));
    }

    public static boolean delete(File dir) {
        // A null or already absent directory counts as deleted.
        if (dir == null) {
            return true;
        }

        if (!dir.exists()) {
            return true;
        }

        // retry deletion, waiting a second between attempts
        int tries = 0;
        while (!FileUtils.deleteQuietly(dir)) {
            // At most 31 delete attempts with 30 one-second pauses, so a stuck directory can block
            // the calling thread for about 30 seconds.
            if (tries++ < 30) {
                Uninterruptibles.sleepUninterruptibly(1, TimeUnit.SECONDS);
            } else {
                break;
            }

        }
        // Reports the final state on disk rather than the last deleteQuietly result.
        return !dir.exists();
    }

}
