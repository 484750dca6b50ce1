/*
 * Reads a Parquet file through Hadoop and hands back its rows as Object arrays, a chunk at a time.
 * The first readChunk call opens the file and loads a row group; nextRowGroup then builds one
 * Column per leaf of the requested schema, pairing a column reader with a Converter that writes
 * into the shared backingList at that column's index. A chunk is filled column by column, with
 * each converter keeping its own row cursor that is reset per chunk. getSchema and
 * getSizingInformation open their own short-lived readers and only read the footer, and
 * validateParquetFile reads everything while discarding the rows.
 */
package cloud.belvitro.parquet;

import cloud.belvitro.parquet.converters.Int96ToTimestampValueConverter;
import cloud.belvitro.parquet.converters.Int96ValueConverter;
import cloud.belvitro.parquet.exceptions.ParquetException;
import cloud.belvitro.parquet.exceptions.ParquetValidationException;
import cloud.belvitro.parquet.meta.SizingInformation;

import java.io.IOException;
import java.math.BigInteger;
import java.sql.Date;
import java.sql.Time;
import java.time.LocalDateTime;
import java.time.Month;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.parquet.ParquetReadOptions;
import org.apache.parquet.column.ColumnDescriptor;
import org.apache.parquet.column.ColumnReader;
import org.apache.parquet.column.impl.ColumnReaderImpl;
import org.apache.parquet.column.page.PageReadStore;
import org.apache.parquet.column.page.PageReader;
import org.apache.parquet.format.converter.ParquetMetadataConverter;
import org.apache.parquet.hadoop.ParquetFileReader;
import org.apache.parquet.hadoop.metadata.BlockMetaData;
import org.apache.parquet.hadoop.metadata.ColumnChunkMetaData;
import org.apache.parquet.hadoop.metadata.ParquetMetadata;
import org.apache.parquet.hadoop.util.HadoopInputFile;
import org.apache.parquet.io.api.Binary;
import org.apache.parquet.io.api.PrimitiveConverter;
import org.apache.parquet.schema.MessageType;
import org.apache.parquet.schema.OriginalType;
import org.apache.parquet.schema.PrimitiveType;
import org.apache.parquet.schema.Type;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lifecycle runs INIT, then READING once the first chunk opens the file, then CLOSED; after close,
 * readChunk throws.
 */
public class BelvitroParquetReader implements AutoCloseable {


    public static final int JULIAN_DAY_OFFSET = 2440588;

    private enum State {
        INIT,
        READING,
        CLOSED
    }

    private final Logger logger = LoggerFactory.getLogger(this.getClass());
    /**
     * Base point for turning DATE day counts into milliseconds in addInt.
     */
    private final LocalDateTime epoch = LocalDateTime.of(1970, Month.JANUARY, 1, 0, 0, 0);
    private final Path targetPath;
    private final Configuration conf;
    /**
     * Rows already consumed in the current row group; once it equals maxRows, the next chunk loads
     * a new row group.
     */
    private int position;
    private long maxRows;
    private ParquetFileReader parquetFileReader;
    private Int96ValueConverter int96ValueConverter;
    /**
     * Requested schema; when null, the file's own schema is taken on the first read. Requested
     * columns the file lacks come back as null.
     */
    private MessageType schema;
    private PageReadStore readStore;
    private List<Column> columns;
    /**
     * One list shared by every converter and returned from readChunk; the same instance is cleared
     * and refilled on the next call, so callers must copy what they keep.
     */
    private List<Object[]> backingList;
    private State state = State.INIT;

    @Override
    public void close() throws IOException {
        // Only READING has an open parquetFileReader; closing from INIT just marks the reader
        // closed, and a second close does nothing.
        if (state == State.READING) {
            parquetFileReader.close();
        }
        state = State.CLOSED;
    }

    public BelvitroParquetReader(Path targetPath, Configuration configuration) {
        this.targetPath = targetPath;
        this.conf = configuration;
    }

    public BelvitroParquetReader(Path targetPath, Configuration configuration, MessageType schema) {
        this.targetPath = targetPath;
        this.conf = configuration;
        this.schema = schema;
    }

    public MessageType getSchema() throws IOException {
        try (ParquetFileReader reader = new ParquetFileReader(this.conf, this.targetPath, ParquetMetadataConverter.NO_FILTER)) {
            ParquetMetadata parquetMetadata = reader.getFooter();
            return parquetMetadata.getFileMetaData().getSchema();
        }
    }

    public SizingInformation getSizingInformation() throws IOException {
        // AtomicLong is used because the lambdas below cannot reassign local long variables.
        final AtomicLong totalUncompressed = new AtomicLong(0);
        final AtomicLong totalCompressed = new AtomicLong(0);
        try (ParquetFileReader reader = new ParquetFileReader(this.conf, this.targetPath, ParquetMetadataConverter.NO_FILTER)) {
            reader.getFooter().getBlocks().forEach((block) -> {
                block.getColumns().forEach(column -> {
                    totalCompressed.addAndGet(column.getTotalSize());
                    totalUncompressed.addAndGet(column.getTotalUncompressedSize());
                });
            });
        }
        SizingInformation sizingInformation = new SizingInformation();
        sizingInformation.setTotalCompressedSize(totalCompressed.get());
        sizingInformation.setTotalUncompressedSize(totalUncompressed.get());
        return sizingInformation;
    }

    public void validateParquetFile() throws ParquetValidationException {
        try {
            final int CHUNK_SIZE = 10000;
            // The loop stops when readChunk returns an empty list, either for a file with zero
            // records or after the last row group. In validate mode each non-empty chunk holds
            // only one placeholder row.
            while (!readChunk(CHUNK_SIZE, true).isEmpty()) {
                logger.debug("Successfully validated up to {} rows from Parquet file at path: {}", CHUNK_SIZE, this.targetPath);
            }
            // parquetFileReader exists here because the first readChunk call opened it.
            logger.info("Successfully validated entire Parquet file with {} rows at path {}", parquetFileReader.getRecordCount(), this.targetPath);
        } catch (Exception e) {
            // Any failure, including I/O errors and ParquetException, surfaces as a validation
            // failure.
            throw new ParquetValidationException(e);
        }
    }

    public List<Object[]> readChunk(int chunkSize) throws IOException, ParquetValidationException {
        return readChunk(chunkSize, false);
    }


    /**
     * Chunks never cross a row group; for example, a 25000-row group read with chunkSize 10000
     * yields 10000, 10000 and 5000 rows before the next group is loaded.
     */
    private List<Object[]> readChunk(int chunkSize, boolean validateMode) throws IOException, ParquetValidationException {
        if (state == State.CLOSED) {
            throw new ParquetException("Reader is already closed");
        }
        if (state == State.INIT) {
            // All filters are off, so every row of every row group is returned.
            this.parquetFileReader = new ParquetFileReader(
                    HadoopInputFile.fromPath(this.targetPath, this.conf),
                    ParquetReadOptions.builder()
                            .useDictionaryFilter(false)
                            .useRecordFilter(false)
                            .useStatsFilter(false)
                            .build());
            if (this.schema == null) {
                this.schema = parquetFileReader.getFooter().getFileMetaData().getSchema();
            }
            this.backingList = new ArrayList<>();
            state = State.READING;

            //If empty file return immediately. This is to consolidate all checks for empty case:
            //This can fail readStore is null
            if (parquetFileReader.getRecordCount() == 0) {
                // The state is already READING, so the next call sees position and maxRows both 0,
                // nextRowGroup finds no row group, and an empty list is returned.
                return backingList;
            }

            this.nextRowGroup();
        }

        // Runs over every row group in the footer on each call and throws if a chunk has
        // compressed bytes but reports zero uncompressed size.
        validateMetadata(parquetFileReader.getFooter());

        if (position == maxRows) {
            if (!nextRowGroup()) {
                return new ArrayList<>();
            }
        }
        // With the list emptied and each converter's cursor back at 0, the first column allocates
        // fresh row arrays, so arrays returned by the previous chunk are not overwritten.
        backingList.clear();
        columns.forEach(c -> c.converter.reset());
        //TODO handle hypothetical case of chunkSize > rowGroupSize

        long maxRowCount = position + chunkSize > maxRows ? maxRows - position : chunkSize;
        // maxRowCount clamps the chunk to the rows left in this group, e.g. position 20000,
        // maxRows 25000 and chunkSize 10000 give 5000. Later columns write into the row arrays the
        // first column created.
        for (Column column : columns) {
            Converter converter = column.converter;
            ColumnReader reader = column.reader;
            if (reader != null) {
                boolean mayNull = column.mayNull;
                for (int i = 0; i < maxRowCount; i++) {
                    // For a top-level optional column the repetition level is 0, so this treats a
                    // definition level of 0, meaning no value, as null.
                    if (mayNull && reader.getCurrentRepetitionLevel() == reader.getCurrentDefinitionLevel()) {
                        converter.addNull();
                    } else {
                        reader.writeCurrentValueToConverter();
                    }
                    // Advances to the next value whether or not it was null; without it the same
                    // value would be read for every row.
                    reader.consume();
                }
            } else {
                // A column the file lacks is null in every row of the chunk.
                for (int i = 0; i < maxRowCount; i++) {
                    converter.addNull();
                }
            }
            // In validate mode the rows are dropped after each column and one full-width
            // placeholder row is kept. This bounds memory to about one column's chunk and keeps
            // the returned list non-empty for the validation loop.
            if (validateMode && backingList.size() > 0) {
                backingList.clear(); //Empty the results to prevent OOM
                backingList.add(new Object[this.columns.size()]); //This is to ensure that we get the correct number of columns in the next iteration if more data
            }
        }

        // Counts rows against the row group so the position == maxRows check can switch groups.
        this.position += maxRowCount;
        return backingList;
    }

    private void validateMetadata(ParquetMetadata footer) throws ParquetValidationException {
        for (BlockMetaData block : footer.getBlocks()) {
            for (ColumnChunkMetaData column : block.getColumns()) {
                if (column.getTotalSize() > 0 && column.getTotalUncompressedSize() == 0) {
                    throw new ParquetValidationException("total_uncompressed_size should not equal 0");
                }
            }
        }
    }

    /**
     * True installs the timestamp converter; false removes the current converter only if it is of
     * that timestamp type, leaving one set through setInt96ValueConverter in place.
     */
    @Deprecated
    public void setTreatUINT96asTimestamp(boolean treatUINT96asTimestamp) {
        if (treatUINT96asTimestamp) {
            this.int96ValueConverter = new Int96ToTimestampValueConverter();
        } else if (this.int96ValueConverter instanceof Int96ToTimestampValueConverter) {
            this.int96ValueConverter = null;
        }
    }

    /**
     * Read by addBinary each time an INT96 value arrives, so a change applies to values decoded
     * after it; null makes INT96 values come back as BigInteger.
     */
    public void setInt96ValueConverter(Int96ValueConverter int96ValueConverter) {
        this.int96ValueConverter = int96ValueConverter;
    }

    private boolean nextRowGroup() throws IOException {
        // Returns null once every row group has been read.
        readStore = parquetFileReader.readNextRowGroup();
        //No more row groups
        if (readStore == null) {
            return false;
        }
        position = 0;
        maxRows = readStore.getRowCount();

        int id = 0;
        // Rebuilt for each row group because the page readers belong to this group's read store.
        columns = new ArrayList<>();
        MessageType currentSchema = parquetFileReader.getFooter().getFileMetaData().getSchema();
        for (ColumnDescriptor columnDescriptor : schema.getColumns()) {
            Column column = new Column();
            column.id = id;
            Type columnType = schema.getType(columnDescriptor.getPath());
            //Add all columns specified in schema even though they are not present in physical parquet file
            if (currentSchema.containsPath(columnDescriptor.getPath())) {
                // When the file has the column, its own type and descriptor drive decoding and
                // conversion instead of the requested ones.
                columnType = currentSchema.getType(columnDescriptor.getPath());
                ColumnDescriptor actualDescriptor = currentSchema.getColumnDescription(columnDescriptor.getPath());
                PageReader pageReader = readStore.getPageReader(actualDescriptor);
                column.converter = new Converter(id, backingList, schema.getColumns().size(), columnType);
                column.reader = new ColumnReaderImpl(actualDescriptor, pageReader, column.converter, null);
                column.descriptor = actualDescriptor;
            } else {
                // The column gets no reader, so readChunk fills it with nulls.
                logger.info("Column {} not in current page.", columnDescriptor);
                column.descriptor = columnDescriptor;
                column.converter = new Converter(id, backingList, schema.getColumns().size(), columnType);
            }
            // A required top-level column has maximum definition level 0, so readChunk skips the
            // null test for it.
            column.mayNull = column.descriptor.getMaxDefinitionLevel() > 0;
            columns.add(column);
            id++;
        }
        return true;
    }

    /**
     * Per-column state for the current row group: position in the output row, descriptor,
     * converter, an optional reader that is null when the file lacks the column, and whether nulls
     * can occur.
     */
    private class Column {
        private int id;
        private ColumnDescriptor descriptor;
        private Converter converter;
        private ColumnReader reader;
        private boolean mayNull;
    }

    /**
     * Receives each decoded value from the column reader, converts it by physical and logical
     * type, and stores it in this column's slot of successive rows in backingList.
     */
    private class Converter extends PrimitiveConverter {

        private final int columnId;

        private final int numColumns;

        /**
         * Row index within the current chunk; reset by readChunk before each chunk.
         */
        private int pos = 0;

        private final List<Object[]> backingList;

        private final OriginalType originalType;

        private final Type type;

        Converter(int columnId, List<Object[]> backingList, int numColumns, Type type) {
            this.columnId = columnId;
            this.backingList = backingList;
            this.numColumns = numColumns;
            this.type = type;
            this.originalType = type.getOriginalType();
        }

        private void addValue(Object obj) {
            // Whichever column reaches a row first creates that row's array, sized to the number
            // of schema columns.
            if (backingList.size() <= pos) {
                backingList.add(new Object[numColumns]);
            }
            Object[] curRow = backingList.get(pos);
            curRow[columnId] = obj;
            pos++;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void addBinary(Binary value) {
            try {
                // Physical INT96 is checked before any logical type.
                if (type.asPrimitiveType().getPrimitiveTypeName() == PrimitiveType.PrimitiveTypeName.INT96) {
                    if (int96ValueConverter != null) {
                        addValue(int96ValueConverter.convert(value));
                    } else {
                        // BigInteger reads the bytes as a big-endian two's-complement number.
                        addValue(new BigInteger(value.getBytes()));
                    }
                } else if (originalType == OriginalType.UTF8) {
                    addValue(value.toStringUsingUTF8());
                } else {
                    // Other binary and fixed-length values, including decimals, are returned as
                    // raw byte arrays.
                    addValue(value.getBytes());
                }
            } catch (Exception e) {
                throw new ParquetException("Error adding binary", e);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void addBoolean(boolean value) {
            addValue(value);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void addDouble(double value) {
            addValue(value);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void addFloat(float value) {
            addValue(value);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void addInt(int value) {
            Object converted = value;
            if (originalType == OriginalType.DATE) {
                // DATE counts days since 1970-01-01; for example, value 1 gives 86400000 ms, the
                // next day's midnight UTC as a java.sql.Date.
                converted = new Date(ChronoUnit.MILLIS.between(epoch, epoch.plusDays(value)));
            } else if (originalType == OriginalType.TIME_MILLIS) {
                // TIME_MILLIS is milliseconds since midnight, passed straight to Time.
                converted = new Time(value);
            }
            addValue(converted);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void addLong(long value) {
            Object converted = value;
            if (originalType == OriginalType.TIMESTAMP_MILLIS) {
                // TIMESTAMP_MILLIS is milliseconds since the epoch; any other INT64 stays a Long.
                converted = new java.util.Date(value);
            }
            addValue(converted);
        }

        /**
         * Not part of PrimitiveConverter; readChunk calls it for null values and for columns the
         * file lacks.
         */
        public void addNull() {
            addValue(null);
        }

        public void reset() {
            // Only rewinds the cursor; readChunk clears the old rows itself.
            pos = 0;
        }
    }


}
