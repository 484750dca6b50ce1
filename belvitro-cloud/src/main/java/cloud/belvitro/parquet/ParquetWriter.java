/*
 * Common contract for both writer implementations, which DataWriter chooses by Version: rows are
 * added one at a time as object arrays, and close ends writing. Statistics carries record counts
 * and timings plus a length per binary column. An implementation that does not fill these gets
 * empty statistics from the default method.
 */
package cloud.belvitro.parquet;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public interface ParquetWriter {

    enum Version {VERSION_1, VERSION_2}

    void addRecord(Object[] objs) throws IOException;

    void close() throws IOException;

    /**
     * Gives zero counts and durations and a null length map.
     */
    default Statistics getStatistics() {
        return new Statistics();
    }

    final class Statistics {

        /**
         * The fields are package-private, so only classes in this package fill them.
         */
        long recordCount;
        long writeToDiskDurationMillis;
        long totalWriteDurationInNanos;
        Map<String, Integer> binaryColumnsLength;

        Statistics() {
        }

        public long getRecordCount() {
            return recordCount;
        }

        public long getWriteToDiskDurationMillis() {
            return writeToDiskDurationMillis;
        }

        public long getTotalWriteDurationInNanos() {
            return totalWriteDurationInNanos;
        }

        public Map<String, Integer> getBinaryColumnsLength() {
            return binaryColumnsLength;
        }

        /**
         * Returns a new object and leaves both inputs unchanged. Counts and durations are summed,
         * and lengths are combined by mergeColumnLengths.
         */
        public Statistics merge(Statistics source) {
            Statistics merged = new Statistics();
            merged.recordCount = this.recordCount + source.recordCount;
            merged.writeToDiskDurationMillis = this.writeToDiskDurationMillis + source.writeToDiskDurationMillis;
            merged.totalWriteDurationInNanos = this.totalWriteDurationInNanos + source.totalWriteDurationInNanos;
            merged.binaryColumnsLength = mergeColumnLengths(source);
            return merged;
        }

        /**
         * Both maps null gives null, exactly one null throws, and differing column names throw.
         * Otherwise each column keeps the larger length: {name=10} and {name=25} give {name=25}.
         */
        private Map<String, Integer> mergeColumnLengths(Statistics source) {
            if (this.binaryColumnsLength == null && source.binaryColumnsLength == null) {
                return null;
            }
            if (this.binaryColumnsLength != null && source.binaryColumnsLength != null) {
                if (!this.binaryColumnsLength.keySet().equals(source.binaryColumnsLength.keySet())) {
                    throw new IllegalArgumentException("The column sets don't match!");
                }
                Map<String, Integer> mergedColumnLengths = new HashMap<>();
                for (String columnName : this.binaryColumnsLength.keySet()) {
                    mergedColumnLengths.put(columnName,
                            Math.max(this.binaryColumnsLength.get(columnName),
                                    source.binaryColumnsLength.get(columnName)));
                }
                return mergedColumnLengths;
            }
            throw new IllegalArgumentException("One of the column length maps is null!");
        }
    }
}
