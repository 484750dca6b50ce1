/*
 * Shared Parquet writer settings: format version 1.0, a 1 MiB page size, a 64 KiB minimum buffer,
 * a 512 MiB block size and no dictionary encoding.
 */
package cloud.belvitro.parquet.meta;

import org.apache.parquet.column.ParquetProperties;

public class ParquetDefaults {

    public static final ParquetProperties.WriterVersion PARQUET_WRITER_VERSION = ParquetProperties.WriterVersion.PARQUET_1_0;
    public static final int DEFAULT_PAGE_SIZE = 1024 * 1024;
    public static final int DEFAULT_MIN_BUFFER = 64 * 1024;
    public static final int DEFAULT_BLOCK_SIZE = 512 * 1024 * 1024;
    public static final boolean DEFAULT_DICTIONARY_ENABLED = false;

}
