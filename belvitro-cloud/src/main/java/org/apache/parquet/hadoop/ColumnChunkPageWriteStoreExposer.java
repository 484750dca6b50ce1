package org.apache.parquet.hadoop;

import java.io.IOException;

import org.apache.parquet.bytes.DirectByteBufferAllocator;
import org.apache.parquet.column.page.PageWriteStore;
import org.apache.parquet.schema.MessageType;

/**
 * This class exposes some package-private classes of Parquet so that they can be used outside this package.
 * Also some of its methods are exposed to public usage along with raising its visibility.
 */
public class ColumnChunkPageWriteStoreExposer {

    /**
     * This class lives in Parquet's package so it can reach the package-private
     * ColumnChunkPageWriteStore. Page buffers come from a direct, off-heap allocator.
     */
    public static ColumnChunkPageWriteStore newColumnChunkPageWriteStore(CodecFactory.BytesCompressor compressor,
            MessageType schema) {
        return new ColumnChunkPageWriteStore(compressor, schema, new DirectByteBufferAllocator(), 64);
    }

    /**
     * The cast throws ClassCastException unless the store is a ColumnChunkPageWriteStore, as
     * returned by newColumnChunkPageWriteStore.
     */
    public static void flushPageStore(PageWriteStore pageStore, ParquetFileWriter writer) throws IOException {
        ((ColumnChunkPageWriteStore)pageStore).flushToFileWriter(writer);
    }
}
