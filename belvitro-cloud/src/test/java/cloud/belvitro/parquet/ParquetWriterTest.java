/*
 * Tests for merging two ParquetWriter.Statistics objects, whose fields the helper sets directly.
 */
package cloud.belvitro.parquet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Map;

import org.junit.jupiter.api.Test;

class ParquetWriterTest {

    /**
     * The durations scale with the record count, so the merged sums are easy to predict.
     */
    private static ParquetWriter.Statistics statistics(long records, Map<String, Integer> lengths) {
        ParquetWriter.Statistics statistics = new ParquetWriter.Statistics();
        statistics.recordCount = records;
        statistics.writeToDiskDurationMillis = records * 10;
        statistics.totalWriteDurationInNanos = records * 100;
        statistics.binaryColumnsLength = lengths;
        return statistics;
    }

    @Test
    void mergeSumsCountsAndKeepsTheLongerLengthPerColumn() {
        // Counts and durations add up: 2 + 3 = 5 records, 20 + 30 milliseconds and 200 + 300
        // nanoseconds. Lengths keep the larger value per column, 25 for a and 7 for b, and two
        // null maps merge to null.
        ParquetWriter.Statistics merged = statistics(2, Map.of("a", 10, "b", 7))
                .merge(statistics(3, Map.of("a", 25, "b", 4)));
        assertEquals(5, merged.getRecordCount());
        assertEquals(50, merged.getWriteToDiskDurationMillis());
        assertEquals(500, merged.getTotalWriteDurationInNanos());
        assertEquals(Map.of("a", 25, "b", 7), merged.getBinaryColumnsLength());
        assertNull(statistics(1, null).merge(statistics(1, null)).getBinaryColumnsLength());
    }

    @Test
    void mergeRejectsOtherColumnsOrOneMissingMap() {
        ParquetWriter.Statistics statistics = statistics(1, Map.of("a", 1));
        // Merging needs the same column names on both sides, and either both maps or neither.
        assertThrows(IllegalArgumentException.class, () -> statistics.merge(statistics(1, Map.of("b", 1))));
        assertThrows(IllegalArgumentException.class, () -> statistics.merge(statistics(1, null)));
    }
}
