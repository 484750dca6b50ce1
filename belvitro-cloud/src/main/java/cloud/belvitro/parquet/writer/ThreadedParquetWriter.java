package cloud.belvitro.parquet.writer;

import cloud.belvitro.parquet.BelvitroParquetWriter;
import cloud.belvitro.parquet.ParquetWriter;

import com.lmax.disruptor.EventFactory;
import com.lmax.disruptor.RingBuffer;
import com.lmax.disruptor.SleepingWaitStrategy;
import com.lmax.disruptor.WorkHandler;
import com.lmax.disruptor.dsl.Disruptor;
import com.lmax.disruptor.dsl.ProducerType;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.parquet.schema.MessageType;

/**
 * High throughput {@link ParquetWriter} based on {@link Disruptor}. Multiple threads can consume the input ring
 * buffer and write it separately. Every thread holds sole copy of {@link ParquetWriter}
 * implementation.
 *
 * <p> One producer fills the buffer and waits for events to be consumed in a parquet file. No more than one producer
 * should fill the ring buffer.
 *
 * <p>User of this writer should call {@link #getNextRow()} to get a row to be filled,
 * put the values and signal that row was filled using: {@link #publishRow}.
 *
 * <p>If writer is closed, all entries will be properly wrote into a parquet file and finished. After receiving
 * Exception no more entry can be send - IllegalStateException will be thrown. Exception should be treated as fatal
 * error.
 */
public class ThreadedParquetWriter implements AutoCloseable, ParquetWriter {

    // graceful timeout that made executor terminates all threads
    private static final int EXECUTOR_TERMINATION_TIMEOUT = 60;
    private static final int DEFAULT_RING_BUFFER_SIZE = 1024;

    private final RingBuffer<Object[]> ringBuffer;
    private final Disruptor<Object[]> disruptor;
    private final ThreadedParquetWriterExceptionHandler exceptionHandler;
    private final ExecutorService executor;
    /**
     * Sequence of the last claimed slot, -1 until the first claim. publishRow publishes this
     * value, so claims and publishes must alternate one by one on a single thread.
     */
    private long currentCounter = -1L;

    /**
     * Creates {@link ThreadedParquetWriter}.
     *
     * @param workersCount      how many worker threads should be used
     * @param schema            message type of parquet file
     * @param targetPath        where to write file
     * @param fileSystem        file system for target file
     * @param rowBufferSize     size of disruptor buffer
     * @param shouldSanitize    flag indicating if passed rows should be sanitized for corner cases during write phase
     */
    public ThreadedParquetWriter(int workersCount,
                                 MessageType schema,
                                 Path targetPath,
                                 FileSystem fileSystem,
                                 int rowBufferSize,
                                 boolean shouldSanitize) {
        // Every ring slot is preallocated as an array sized to the schema's field count. Each
        // worker gets its own BelvitroParquetWriter with a fresh random UUID string, so workers
        // never write through the same writer.
        this(workersCount,
             () -> new Object[schema.getFieldCount()],
             () -> new BelvitroParquetWriter(schema,
                                            targetPath,
                                            fileSystem,
                                            fileSystem.getConf(),
                                            UUID.randomUUID().toString(),
                                            shouldSanitize),
             rowBufferSize);
    }

    /**
     * Creates {@link ThreadedParquetWriter} with two worker threads.
     *
     * @param schema            message type of parquet file
     * @param targetPath        where to write file
     * @param fileSystem        file system for target file
     * @param rowBufferSize     size of disruptor buffer
     * @param shouldSanitize    flag indicating if passed rows should be sanitized for corner cases during write phase
     */
    public ThreadedParquetWriter(MessageType schema,
                                 Path targetPath,
                                 FileSystem fileSystem,
                                 int rowBufferSize,
                                 boolean shouldSanitize) {
        this(2, schema, targetPath, fileSystem, rowBufferSize, shouldSanitize);
    }

    /**
     * Additional constructor for custom {@link Disruptor} providers with default ring buffer size / internal
     * implementation.
     */
    public ThreadedParquetWriter(int workersCount, EventFactory<Object[]> rowProvider,
            Supplier<ParquetWriter> workerWriterProvider) {
        this(workersCount, rowProvider, workerWriterProvider, DEFAULT_RING_BUFFER_SIZE);
    }

    /**
     * Additional constructor for custom {@link Disruptor} providers with default internal implementation.
     */
    public ThreadedParquetWriter(int workersCount, EventFactory<Object[]> rowProvider,
            Supplier<ParquetWriter> workerWriterProvider, int rowBufferSize) {
        // One thread per worker: the Disruptor runs each worker on its own executor thread, so a
        // smaller pool would leave workers without a thread.
        this(workersCount, rowProvider, workerWriterProvider, rowBufferSize, Executors.newFixedThreadPool(workersCount));
    }

    /**
     * Constructor with a given executor running the worker threads.
     */
    ThreadedParquetWriter(int workersCount, EventFactory<Object[]> rowProvider,
            Supplier<ParquetWriter> workerWriterProvider, int ringBufferSize, ExecutorService executor) {

        // The supplier is called workersCount times here, so every writer is created before the
        // Disruptor starts.
        WorkHandler<Object[]>[] workers
                = ThreadedParquetWorkHandler.createWorkers(workersCount, workerWriterProvider);

        this.executor = executor;
        SleepingWaitStrategy waitStrategy = new SleepingWaitStrategy();
        // The Disruptor requires a power-of-two size such as the default 1024. SINGLE matches the
        // one-producer rule; claiming from several threads breaks sequence tracking. Idle workers
        // back off to short sleeps instead of busy spinning.
        this.disruptor = new Disruptor<>(rowProvider,
                                         ringBufferSize,
                                         this.executor,
                                         ProducerType.SINGLE,
                                         waitStrategy);

        disruptor.handleEventsWithWorkerPool(workers);

        // Exception handler is injected to handle lifecycle exceptions (like thrown in IO) during flush / closure
        // Requires that these exceptions does not propagate up (are swallowed) by injecting callback handler separately
        exceptionHandler = new ThreadedParquetWriterExceptionHandler();
        // Because the handler only records the failure, a worker that fails an event keeps
        // running, though its writer refuses every later row.
        disruptor.setDefaultExceptionHandler(exceptionHandler);

        disruptor.start();
        this.ringBuffer = disruptor.getRingBuffer();
    }

    @Override
    public void close() {
        try {
            // Halt the disruptor and it's threads after all events in the ring buffer are processed
            disruptor.shutdown();
        } finally {
            // Shutdown the executor after disruptor
            executor.shutdown();
            try {
                // Bounded at 60 seconds; the Disruptor shutdown above already waits until every
                // published row is processed.
                if (!executor.awaitTermination(EXECUTOR_TERMINATION_TIMEOUT, TimeUnit.SECONDS)) {
                    // exceeded waiting timeout - try to terminate by force
                    executor.shutdownNow();
                }
            } catch (InterruptedException ie) {
                executor.shutdownNow();
                // Restores the interrupt status so the caller can still see the interruption.
                Thread.currentThread().interrupt();
            }
            // Throw fatal error if some worker failed during lifecycle
            checkConsumersAreHealthy();
        }
    }

    /**
     * Claims the next row to be filled. After the row is published, it should not be used / modified - it will be
     * claimed by other threads!
     *
     * @return row to be filled
     */
    public Object[] getNextRow() {
        // Blocks while the ring buffer is full, which holds the producer back until workers free a
        // slot.
        currentCounter = ringBuffer.next();
        return ringBuffer.get(currentCounter);
    }

    /**
     * To be called after a current row is not used.
     * <p>
     * Checks if consumers are still running, otherwise it will throw a runtime exception.
     */
    public void publishRow() {
        // Once any worker has failed an event, this throws IllegalStateException before
        // publishing.
        checkConsumersAreHealthy();
        ringBuffer.publish(currentCounter);
    }

    /**
     * Adds record with given objects.
     *
     * @param objs objects to add as a record
     */
    @Override
    public void addRecord(Object[] objs) {
        // The finally block publishes the claimed sequence even if copying fails, so a claimed
        // slot is not left unpublished.
        try {
            Object[] row = getNextRow();
            // Copies references only, up to the row length; objs needs at least that many elements
            // and any extra ones are ignored.
            for (int i = 0; i < row.length; i++) {
                row[i] = objs[i];
            }
        } finally {
            publishRow();
        }
    }

    /**
     * Validates that all consumers are still processing the input. If not, it throws Runtime Exception - writing
     * input further is not valid.
     */
    private void checkConsumersAreHealthy() {
        if (exceptionHandler.isExceptionRaised()) {
            throw new IllegalStateException("Exception in parquet writer occurred");
        }
    }

}
