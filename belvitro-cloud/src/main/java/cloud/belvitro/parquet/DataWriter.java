/*
 * Writes the rows of one Table into one directory. The constructor deletes whatever is at that
 * path and picks the writer implementation from the version. addData forwards rows, and finish
 * closes the writer and registers the .parquet files found directly in the directory with the
 * table. Instances come from Builder or from deprecated constructors that fill in the unset
 * options.
 */
package cloud.belvitro.parquet;

import cloud.belvitro.parquet.loader.HadoopConfigurationFactory;
import cloud.belvitro.parquet.meta.SchemaUtils;
import cloud.belvitro.parquet.meta.Table;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.parquet.hadoop.metadata.CompressionCodecName;

public class DataWriter implements AutoCloseable {

    /**
     * Receives the list of .parquet files written here when finish runs.
     */
    private final Table table;
    private final File tableDir;
    private final ParquetWriter parquetWriter;
    private final ParquetWriter.Version version;
    /**
     * Record limit handed to the version 1 writer; zero or less means no limit.
     */
    private final int maxBufferedCount;
    /**
     * Not final because the deprecated constructor leaves it false. It must be set before
     * createParquetWriter reads it.
     */
    private boolean calculateVarcharColumnLength;
    private boolean finished;

    private final HadoopConfigurationFactory hadoopConfigurationFactory = new HadoopConfigurationFactory();

    /**
     * version must be assigned before createParquetWriter, whose switch reads the field.
     * calculateVarcharColumnLength keeps its default false here.
     */
    @Deprecated
    protected DataWriter(Table table, File tableDir, ParquetWriter.Version version, String fileNamePrefix, int maxBufferedCount,
            boolean sanitizationEnabled, CompressionCodecName compressionCodec) throws IOException {
        this.table = table;
        this.tableDir = tableDir;
        this.version = version;
        this.maxBufferedCount = maxBufferedCount;
        this.parquetWriter = createParquetWriter(tableDir, fileNamePrefix, maxBufferedCount, sanitizationEnabled,
                compressionCodec);
        HadoopConfigurationFactory.initializeHadoopDependencies();
    }

    /**
     * Fields are copied first because createParquetWriter reads version and
     * calculateVarcharColumnLength from this object, not from the builder.
     */
    protected DataWriter(Builder builder) throws IOException {
        this.table = builder.table;
        this.tableDir = builder.tableDir;
        this.version = builder.version;
        this.maxBufferedCount = builder.maxBufferedCount;
        this.calculateVarcharColumnLength = builder.calculateVarcharColumnLength;
        this.parquetWriter = createParquetWriter(tableDir, builder.fileNamePrefix, maxBufferedCount,
                builder.sanitizationEnabled, builder.compressionCodec);
        HadoopConfigurationFactory.initializeHadoopDependencies();
    }

    /**
     * @deprecated Use builder to create instead.
     */
    @Deprecated
    public DataWriter(Table table, File tableDir, ParquetWriter.Version version) throws IOException {
        this(table, tableDir, version, "", -1, true, CompressionCodecName.SNAPPY);
    }

    /**
     * @deprecated Use builder to create instead.
     */
    @Deprecated
    public DataWriter(Table table, File tableDir, String fileNamePrefix) throws IOException {
        this(table, tableDir, ParquetWriter.Version.VERSION_1, fileNamePrefix, -1, true, CompressionCodecName.SNAPPY);
    }

    /**
     * @deprecated Use builder to create instead.
     */
    @Deprecated
    public DataWriter(Table table, File tableDir, int maxBufferedCount, String fileNamePrefix) throws IOException {
        this(table, tableDir, ParquetWriter.Version.VERSION_1, fileNamePrefix, maxBufferedCount, true, CompressionCodecName.SNAPPY);
    }

    /**
     * @deprecated Use builder to create instead.
     */
    @Deprecated
    public DataWriter(Table table, File tableDir) throws IOException {
        this(table, tableDir, ParquetWriter.Version.VERSION_1, "", -1, true, CompressionCodecName.SNAPPY);
    }

    private ParquetWriter createParquetWriter(File tableDir, String fileNamePrefix, int maxBufferedCount,
            boolean sanitizationEnabled, CompressionCodecName compressionCodec)
            throws IOException {
        Path tablePath = new Path(tableDir.getAbsolutePath());

        Configuration conf = new Configuration();

        FileSystem fileSystem = tablePath.getFileSystem(conf);

        // Removes anything already at the path recursively, so finish lists only files written by
        // this writer.
        if (fileSystem.exists(tablePath)) {
            fileSystem.delete(tablePath, true);
        }
        switch (version) {
            case VERSION_1:
                BelvitroParquetWriter.Builder builder = new BelvitroParquetWriter.Builder(
                        SchemaUtils.toSchema(table), tablePath)
                        .withFileSystem(fileSystem)
                        .withFileNamePrefix(fileNamePrefix)
                        .withSanitizationEnabled(sanitizationEnabled)
                        .withCompressionCodec(compressionCodec)
                        .withCalculateVarcharColumnLength(calculateVarcharColumnLength);
                // Only a positive count is passed on; -1 or 0 leaves the version 1 builder at its
                // own default.
                boolean hasRecordLimitPerFile = maxBufferedCount > 0;
                if (hasRecordLimitPerFile) {
                    builder.withMaxBufferedCount(maxBufferedCount);
                }
                return builder.build();
            case VERSION_2:
                // Version 2 receives only the schema, path, file system and prefix. Sanitization,
                // the record limit, the varchar length flag and the codec are not passed, so GZIP
                // still yields SNAPPY files.
                return new BelvitroParquetWriter2(SchemaUtils.toSchema(table), tablePath, fileSystem, fileNamePrefix);
            default:
                throw new IllegalArgumentException("The defined parquet writer version is not available.");
        }
    }

    public void setUtcMode(boolean utcMode) {
        // Only the version 1 writer has this setting; for version 2 this throws.
        switch (version) {
            case VERSION_1:
                ((BelvitroParquetWriter) this.parquetWriter).setUtcMode(utcMode);
                break;
            case VERSION_2:
            default:
                throw new UnsupportedOperationException("UTC mode not implemented for this version");
        }
    }

    public void addData(Object[] data) throws IOException {
        this.parquetWriter.addRecord(data);
    }

    public void addData(List<Object[]> data) throws IOException {
        // Rows are added one at a time. If one fails, the rows before it stay written and the rest
        // are not added.
        for (Object[] objs : data) {
            addData(objs);
        }
    }

    public void finish() throws IOException {
        // Runs once, so close() after finish() registers no file twice.
        if (finished) {
            return;
        }
        // Set before closing, so a close that throws is not retried by close() and no files are
        // registered.
        finished = true;
        parquetWriter.close();
        // listFiles returns null when tableDir is not a directory. A version 2 target named
        // t.parquet is one file, so nothing is registered for it.
        File[] files = this.tableDir.listFiles();
        if (files == null) {
            return;
        }
        List<File> newFiles = new ArrayList<>();
        // Only direct children whose names end in .parquet are kept; subdirectories are not
        // searched.
        for (File file : files) {
            if (file.getName().endsWith(".parquet")) {
                newFiles.add(file);
            }
        }
        table.addBackingFiles(newFiles);
    }

    public File getTableDir() {
        return tableDir;
    }

    public Table getTable() {
        return table;
    }

    @Override
    public void close() throws IOException {
        this.finish();
    }

    public ParquetWriter.Statistics getStatistics() {
        return parquetWriter.getStatistics();
    }

    /**
     * True only when a positive record limit was set.
     */
    public boolean hasBufferDefined() {
        return maxBufferedCount > 0;
    }

    public static Builder builder(Table table, File tableDir) {
        return new Builder(table, tableDir);
    }

    /**
     * Defaults: version 1, empty prefix, no record limit, sanitization on, SNAPPY and no varchar
     * length calculation.
     */
    public static class Builder {

        protected Table table;
        protected File tableDir;
        protected ParquetWriter.Version version = ParquetWriter.Version.VERSION_1;
        protected String fileNamePrefix = "";
        /**
         * -1 means no per-file record limit; only a positive value reaches the version 1 writer.
         */
        protected int maxBufferedCount = -1;
        protected boolean sanitizationEnabled = true;
        protected CompressionCodecName compressionCodec = CompressionCodecName.SNAPPY;
        protected boolean calculateVarcharColumnLength = false;

        protected Builder(Table table, File tableDir) {
            this.table = table;
            this.tableDir = tableDir;
        }

        public Builder withVersion(ParquetWriter.Version version) {
            this.version = version;
            return this;
        }

        public Builder withFileNamePrefix(String fileNamePrefix) {
            this.fileNamePrefix = fileNamePrefix;
            return this;
        }

        public Builder withMaxBufferedCount(int maxBufferedCount) {
            this.maxBufferedCount = maxBufferedCount;
            return this;
        }

        public Builder withSanitizationEnabled(boolean sanitizationEnabled) {
            this.sanitizationEnabled = sanitizationEnabled;
            return this;
        }

        public Builder withCompressionCodec(CompressionCodecName compressionCodec) {
            this.compressionCodec = compressionCodec;
            return this;
        }

        public Builder withCalculateVarcharColumnLength(boolean calculateVarcharColumnLength) {
            this.calculateVarcharColumnLength = calculateVarcharColumnLength;
            return this;
        }

        public DataWriter build() throws IOException {
            return new DataWriter(this);
        }
    }
}
