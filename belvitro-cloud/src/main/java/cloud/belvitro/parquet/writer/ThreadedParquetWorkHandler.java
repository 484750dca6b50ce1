package cloud.belvitro.parquet.writer;

import cloud.belvitro.parquet.ParquetWriter;

import com.lmax.disruptor.LifecycleAware;
import com.lmax.disruptor.WorkHandler;

import java.util.function.Supplier;
import java.util.stream.Stream;

/**
 * Package private (don't expose) implementation of Disruptor's backing workers. Primitive rows from producer are
 * being transferred as Objects to avoid any copies.
 */
class ThreadedParquetWorkHandler implements WorkHandler<Object[]>, LifecycleAware {

    private final ParquetWriter parquetWriter;

    /**
     * Each handler takes its own writer from the supplier, so workers never share one writer
     * unless the supplier hands out the same instance.
     */
    public ThreadedParquetWorkHandler(Supplier<ParquetWriter> workerWriterProvider) {
        this.parquetWriter = workerWriterProvider.get();
    }

    /**
     * In a worker pool each published row is handled by exactly one of these handlers.
     */
    public static WorkHandler[] createWorkers(int workersCount, Supplier<ParquetWriter> workerWriterProvider) {
        return Stream.generate(() -> new ThreadedParquetWorkHandler(workerWriterProvider))
                .limit(workersCount)
                .toArray(WorkHandler[]::new);
    }

    @Override
    public void onEvent(Object[] row) throws Exception {
        parquetWriter.addRecord(row);
    }

    @Override
    public void onStart() {
        // Optional resources allocation
    }

    @Override
    public void onShutdown() {
        // Wrapped because close throws checked exceptions; the Disruptor passes the failure to
        // handleOnShutdownException.
        try {
            parquetWriter.close();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
