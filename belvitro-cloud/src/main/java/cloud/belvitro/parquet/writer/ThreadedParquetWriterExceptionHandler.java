/*
 * Logs every Disruptor worker failure, and marks a failed event with a flag that the writer checks
 * before each publish and on close. Failures in onStart and onShutdown are only logged and leave
 * the flag unset.
 */
package cloud.belvitro.parquet.writer;

import com.lmax.disruptor.ExceptionHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ThreadedParquetWriterExceptionHandler implements ExceptionHandler<Object> {

    private static final Logger logger = LoggerFactory.getLogger(ThreadedParquetWriterExceptionHandler.class);

    /**
     * Volatile because worker threads set it while the producer thread reads it.
     */
    private volatile boolean isExceptionRaised = false;

    @Override
    public void handleEventException(Throwable ex, long sequence, Object event) {
        logger.error("Exception processing sequence: {} ", sequence, ex);
        isExceptionRaised = true;
    }

    @Override
    public void handleOnStartException(Throwable ex) {
        logger.error("Exception during onStart()", ex);
    }

    @Override
    public void handleOnShutdownException(Throwable ex) {
        logger.error("Exception during onShutdown()", ex);
    }

    public boolean isExceptionRaised() {
        return isExceptionRaised;
    }
}
