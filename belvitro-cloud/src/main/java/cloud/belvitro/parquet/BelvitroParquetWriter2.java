/*
 * Turns rows of Java objects into Parquet files on a Hadoop file system by driving the Parquet
 * column API directly. addRecord converts each value by its column's primitive type and feeds a
 * RecordConsumer, whose column and page stores hold the current row group in memory. Every
 * MAX_ROW_GROUP_SIZE records, flushRowGroup writes those stores out as one row group and
 * createConsumer builds fresh ones. The file writer is opened lazily at the first flush and ended
 * by flushFile, either when a file reaches its row group quota or on close. After a failed field
 * the writer refuses further records, and close then keeps only the row groups already written.
 */
package cloud.belvitro.parquet;

import cloud.belvitro.parquet.exceptions.ParquetCastException;
import cloud.belvitro.parquet.exceptions.ParquetException;
import cloud.belvitro.parquet.meta.ParquetDefaults;

import com.google.common.collect.ImmutableMap;
import com.google.common.io.ByteStreams;

import java.io.Closeable;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.time.LocalDate;
import java.time.Month;
import java.time.temporal.ChronoUnit;
import java.util.Objects;

import org.apache.commons.io.IOUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.parquet.bytes.DirectByteBufferAllocator;
import org.apache.parquet.column.ColumnWriteStore;
import org.apache.parquet.column.ParquetProperties;
import org.apache.parquet.column.page.PageWriteStore;
import org.apache.parquet.hadoop.CodecFactory;
import org.apache.parquet.hadoop.ColumnChunkPageWriteStoreExposer;
import org.apache.parquet.hadoop.ParquetFileWriter;
import org.apache.parquet.hadoop.metadata.CompressionCodecName;
import org.apache.parquet.hadoop.util.HadoopOutputFile;
import org.apache.parquet.io.ColumnIOFactory;
import org.apache.parquet.io.MessageColumnIO;
import org.apache.parquet.io.api.Binary;
import org.apache.parquet.io.api.RecordConsumer;
import org.apache.parquet.schema.MessageType;
import org.apache.parquet.schema.PrimitiveType;
import org.apache.parquet.schema.Type;
import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.DateTimeZone;

/**
 * Writes records into Parquet files without a buffering writer. Records are rolled into row groups
 * of MAX_ROW_GROUP_SIZE records, and a file is ended once it has about MAX_FILE_SIZE records (100
 * row groups), unless the target is a single .parquet file.
 */
public class BelvitroParquetWriter2 implements ParquetWriter, Closeable {

    /**
     * Stored as a string in the key-value metadata that flushFile adds to each footer it writes.
     */
    private static final int VERSION = 1;
    /**
     * Day zero for INT32 dates: convertInt32 counts days from it, so 1970-01-11 becomes 10.
     */
    private final LocalDate epoch = LocalDate.of(1970, Month.JANUARY, 1);
    private static final ImmutableMap<String, String> extraMetadata = ImmutableMap.<String, String>builder()
            .put("belvitro.parquet.writer.version", String.valueOf(VERSION)).build();

    /**
     * Turns the startField, add and endField calls into column values. createConsumer replaces it,
     * together with pageStore and columnStore, after every full row group.
     */
    private RecordConsumer consumer;
    private PageWriteStore pageStore;
    private ColumnWriteStore columnStore;
    private ParquetFileWriter parquetFileWriter;
    /**
     * Records held by the current stores; only flushRowGroup sets it back to 0.
     */
    private long recordCountPerRowGroup = 0;
    /**
     * Row groups written into the current file. flushFile sets it back to 0, and
     * checkFileSizeReached compares it with the file quota.
     */
    private long rowGroupCount = 0;
    /**
     * Number tried first for the next generated file name. createWriter moves it past names that
     * already exist, and flushFile moves it on after each ended file.
     */
    private int index = 0;

    /**
     * Owns the compressor used by pageStore; createConsumer releases the old factory before making
     * a new one.
     */
    private CodecFactory codecFactory;

    private final Path targetPath;
    private final FileSystem fileSystem;
    private final Configuration configuration;
    private final MessageType schema;
    private final String fileNamePrefix;
    /**
     * Only the check-and-set in cleanup reads this flag under the lock, so concurrent close calls
     * run the rest of cleanup once.
     */
    private boolean closed = false;
    /**
     * Set while a record's fields are written. It stays set when a field fails, because the fields
     * written before it stay in the column buffers, where later records would not line up with them.
     */
    private boolean recordOpen = false;

    private final static int MAX_ROW_GROUP_SIZE = 5000;
    private final static int MAX_FILE_SIZE = 500_000;

    /**
     * No file is created here. Only the stores for the first row group are built, and the file
     * appears at the first flushRowGroup that has records.
     */
    public BelvitroParquetWriter2(MessageType schema, Path targetPath, FileSystem fileSystem,
                                 String fileNamePrefix) {
        this.schema = schema;
        this.targetPath = targetPath;
        this.fileSystem = fileSystem;
        this.configuration = fileSystem.getConf();
        this.fileNamePrefix = fileNamePrefix;

        createConsumer();
    }

    @Override
    public void addRecord(Object[] objs) throws IOException {
        if (recordOpen) {
            throw new ParquetException("An earlier record failed, so no more records can be added");
        }
        // Checked before startRecord and recordOpen are touched, so a wrongly sized array is
        // refused and the writer stays usable.
        if (objs.length != schema.getFieldCount()) {
            throw new ParquetException("Number of fields does not match schema");
        }
        startRecord();
        // Set only after startMessage and cleared only when every field has succeeded, so any
        // exception from addField leaves it set.
        recordOpen = true;
        //loop through the fields that are being written
        for (int i = 0; i < schema.getFieldCount(); i++) {
            String fieldName = schema.getFieldName(i);
            Type fieldType = schema.getType(i);
            // null case is handled inside addField
            try {
                addField(fieldType, objs[i], i, fieldName);
            } catch (ClassCastException ex) {
                // Only a ClassCastException from the unchecked casts in the converters is wrapped
                // here; a ParquetCastException or ParquetException thrown inside addField passes
                // through unchanged. Example: a Double given for an INT32 column fails the Integer
                // cast in convertInt32, and the message names INT32 when the column has no
                // original type.
                throw new ParquetCastException(fieldName, objs[i], fieldType,
                        String.format("Can not cast value  \"%s\" to type %s in column \"%s\"",
                                objs[i], fieldType.getOriginalType() == null
                                        ? fieldType.asPrimitiveType().getPrimitiveTypeName() :
                                        fieldType.getOriginalType(), fieldName));
            }
        }
        // Cleared before endRecord, so an IOException from a row group flush there does not block
        // later records.
        recordOpen = false;
        endRecord();
    }

    @Override
    public void close() throws IOException {
        cleanup();
    }

    /**
     * A second close returns at once, so the tail is never flushed twice. The partial row group
     * must be written before the file footer, because flushFile ends the file writer. The codec
     * factory and an open file are released also when writing fails.
     */
    private void cleanup() throws IOException {
        synchronized (this) {
            if (closed)
                return;
            closed = true;
        }
        try {
            // A failed record leaves its row group's columns uneven, so only the full row groups stay.
            if (!recordOpen) {
                flushRowGroup();
            }
            flushFile();
        } finally {
            codecFactory.release();
            // Still open only when the footer could not be written.
            if (parquetFileWriter != null) {
                parquetFileWriter.close();
            }
        }
    }

    /**
     * Adds single value to the record
     *
     * @param type          Data type of the field
     * @param o             Value to be written
     * @param fieldId       Id of the field (column number -1)
     * @param fieldName     Name of the field (column name)
     */
    private void addField(Type type, Object o, int fieldId, String fieldName) {
        if (o == null) {
            return; // NULL values are missing field values
        }
        consumer.startField(fieldName, fieldId);

        // Dispatch is on the physical type only; a logical type such as a date matters only
        // through the Java class of the value.
        PrimitiveType.PrimitiveTypeName typeName = type.asPrimitiveType().getPrimitiveTypeName();
        switch (typeName) {
            case INT32:
                convertInt32(o);
                break;
            case INT96:
                convertInt96(type,o, fieldName);
                break;
            case INT64:
                convertInt64(type,o, fieldName);
                break;
            case BINARY:
                convertBinary(o, fieldName);
                break;
            case FLOAT:
                // A FLOAT column holds 4-byte values: a Float as it is, a Double or BigDecimal narrowed.
                consumer.addFloat(o instanceof Float ? (float) o
                        : o instanceof BigDecimal ? ((BigDecimal) o).floatValue() : (float) (double) o);
                break;
            case DOUBLE:
                convertDouble(o);
                break;
            case BOOLEAN:
                // The cast needs a Boolean; any other class throws a ClassCastException, which
                // addRecord reports.
                consumer.addBoolean((boolean) o);
                break;
            default:
                // Reached for FIXED_LEN_BYTE_ARRAY, the one primitive type without a case here.
                // startField has already run and the record stays open, so the writer then refuses
                // further records.
                throw new ParquetCastException(fieldName, o, type,
                        String.format("Type not supported: %s, column \"%s\"",
                                typeName, fieldName));
        }

        consumer.endField(fieldName, fieldId);
    }

    /**
     * Accepts java.sql.Date, java.sql.Time, Short or Integer. Any other class, including Long and
     * a plain java.util.Date, fails the last cast with a ClassCastException.
     */
    private void convertInt32(Object o) {
        if (o instanceof java.sql.Date) {
            // Counts whole days from epoch: 1970-01-11 gives 10 and 1969-12-31 gives -1.
            // toLocalDate takes the date's calendar fields in the JVM's default time zone.
            consumer.addInteger((int) ChronoUnit.DAYS.between(epoch, ((Date) o).toLocalDate()));
        } else if (o instanceof java.sql.Time) {
            // Gives milliseconds since midnight in UTC, not in local time, and drops any date
            // part. A Time holding 3_600_000 ms gives 3_600_000, which is 01:00.
            DateTime dt = new DateTime(((Time) o).getTime(), DateTimeZone.UTC);
            consumer.addInteger(dt.millisOfDay().get());
        } else if (o instanceof Short) {
            consumer.addInteger((short) o);
        } else {
            consumer.addInteger((int) o);
        }
    }

    private void convertDouble(Object o) {
        if (o instanceof BigDecimal) {
            consumer.addDouble(((BigDecimal) o).doubleValue());
        } else if (o instanceof Float) {
            // Going through the decimal text keeps the value as printed: 0.1f becomes 0.1 instead
            // of the 0.10000000149011612 that plain widening of the float gives.
            consumer.addDouble(Double.parseDouble(String.valueOf(o)));
        } else {
            // Any class other than BigDecimal, Float or Double, such as Integer, fails here with a
            // ClassCastException.
            consumer.addDouble((double) o);
        }
    }

    /**
     * Every non-null value is accepted. Text values become UTF-8 bytes and byte arrays go in as
     * they are.
     */
    private void convertBinary(Object o, String fieldName){
        if (o instanceof Clob) {
            try {
                // The Clob is read through its character stream. If reading fails, the record fails.
                consumer.addBinary(Binary.fromString(IOUtils.toString(((Clob) o).getCharacterStream())));
            } catch (SQLException | IOException e) {
                throw new ParquetException("Error reading Clob for column " + fieldName, e);
            }
        } else if (o instanceof Blob) {
            try {
                // The whole Blob stream is read into memory before the value is added.
                consumer.addBinary(Binary.fromConstantByteArray(ByteStreams.toByteArray(((Blob) o).getBinaryStream())));
            } catch (SQLException | IOException e) {
                throw new ParquetException("Error reading Blob for column " + fieldName, e);
            }
        } else if (o instanceof byte[]) {
            consumer.addBinary(Binary.fromConstantByteArray((byte[]) o));
        } else if (o instanceof String) {
            consumer.addBinary(Binary.fromString((String) o));
        } else {
            // Any other object is written as its toString text, so Integer 42 becomes the bytes of
            // "42".
            consumer.addBinary(Binary.fromString(Objects.toString(o)));
        }
    }

    /**
     * java.util.Date also matches its java.sql subclasses. Each other accepted class is widened to
     * long, and any other class, such as Double or String, throws a ParquetCastException rather
     * than a ClassCastException.
     */
    private void convertInt64(Type type, Object o, String fieldName) {
        if (o instanceof java.util.Date) {
            // The UTC DateTime does not shift the value: getMillis returns the same epoch
            // milliseconds as getTime, so 1970-01-01T00:00:01Z gives 1000.
            DateTime dt = new DateTime(((java.util.Date) o).getTime(), DateTimeZone.UTC);
            consumer.addLong(dt.getMillis());
        } else if (o instanceof Integer) {
            consumer.addLong((int) o);
        } else if (o instanceof Short) {
            consumer.addLong((short) o);
        } else if (o instanceof Boolean) {
            // A Boolean is stored as 1 for true and 0 for false.
            consumer.addLong(((boolean) o) ? 1 : 0);
        } else if (o instanceof Byte) {
            consumer.addLong((byte) o);
        } else if (o instanceof BigDecimal) {
            // longValue drops the fraction, so 12.9 is written as 12.
            consumer.addLong(((BigDecimal) o).longValue());
        } else if (o instanceof Long) {
            consumer.addLong((long) o);
        } else {
            throw new ParquetCastException(fieldName, o, type,
                    String.format("Unsupported type for INT64 column \"%s\" -- type %s couldn't be "
                                    + "cast to java.lang.Long",
                            fieldName, o.getClass().getCanonicalName()));
        }
    }

    /**
     * A java.util.Date becomes 12 bytes: nanoseconds within the day, then the Julian day number,
     * both little-endian.
     */
    private void convertInt96(Type type, Object o, String fieldName){
        if (o instanceof java.util.Date) {
            java.util.Date date = (java.util.Date) o;
            long timestamp = date.getTime();

            DateTime dt = new DateTime(timestamp, DateTimeZone.UTC);

            // The 1000L makes the product a long; as an int, a millisOfDay of up to 86_399_999
            // times 1_000_000 would overflow. Precision stays at milliseconds, so the last six
            // digits are zero.
            long time = dt.millisOfDay().get() * 1000L * 1000; // Nano time
            // For 1970-01-01T00:00:00.500Z this gives 2440588, with time at 500_000_000.
            long julianDay = DateTimeUtils.toJulianDayNumber(timestamp);

            ByteBuffer buffer = ByteBuffer.allocate(12);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            buffer.putLong(time);
            buffer.putInt((int) julianDay);
            // flip sets the limit to the 12 written bytes and moves the position back to 0;
            // without it the buffer would have no remaining bytes.
            buffer.flip();

            consumer.addBinary(Binary.fromConstantByteBuffer(buffer));
        } else if (o instanceof BigInteger) {  // TIMESTAMPS should be converted to java.util.Date; fallback conversion
            // toByteArray is big-endian two's complement. A shorter array is right-aligned in the
            // 12 bytes with zeros in front: 256 gives [1, 0], which fills the last two bytes. A
            // longer array keeps only its first 12 bytes.
            byte[] bytes = ((BigInteger) o).toByteArray();
            int len = Math.min(bytes.length, 12);
            byte[] target = new byte[12];
            final int targetpos = 12 - len;
            System.arraycopy(bytes, 0, target, targetpos, len);
            consumer.addBinary(Binary.fromConstantByteArray(target));
        } else {
            throw new ParquetCastException(fieldName, o, type,
                    String.format("Unsupported type for INT96 column \"%s\", %s", fieldName,
                            o.getClass()));
        }
    }

    private void startRecord() {
        consumer.startMessage();
    }

    /**
     * Counting after endMessage means the row group check sees the record just finished, so the
     * 5000th record triggers the flush.
     */
    private void endRecord() throws IOException {
        consumer.endMessage();
        recordCountPerRowGroup++;
        checkRowGroupSizeReached();
    }

    /**
     * A target whose name ends in .parquet is written directly and replaced if it exists. Any
     * other target is treated as a directory and gets a generated file name.
     */
    private void createWriter() throws IOException {
        Path path;
        if (targetPath.getName().endsWith(".parquet")) {
            this.parquetFileWriter = new ParquetFileWriter(
                    HadoopOutputFile.fromPath(targetPath, configuration),
                    schema, ParquetFileWriter.Mode.OVERWRITE, MAX_ROW_GROUP_SIZE, 0);
        } else {
            // An empty prefix gives names like 0_0_3.parquet, and prefix "orders" gives
            // orders_0_0_3.parquet.
            String prefix = fileNamePrefix.isEmpty() ? fileNamePrefix : fileNamePrefix + "_";
            // Probes upward from index and stops at the first free name. With orders_0_0_0 and
            // orders_0_0_1 present and index 0, the file becomes orders_0_0_2.parquet and index
            // stays 2.
            while (fileSystem.exists(path = new Path(targetPath, prefix + "0_0_" + index + ".parquet"))) {
                index++;
            }
            fileSystem.mkdirs(targetPath);
            this.parquetFileWriter = new ParquetFileWriter(
                    HadoopOutputFile.fromPath(path, configuration),
                    schema, ParquetFileWriter.Mode.OVERWRITE, MAX_ROW_GROUP_SIZE, 0);
        }
        // start must run before the first startBlock in flushRowGroup.
        parquetFileWriter.start();
    }

    /**
     * Builds a fresh codec factory, page store, column store and consumer for one row group.
     * flushRowGroup leaves the stores null, so this must run again before another record is added.
     */
    private void createConsumer() {

        // Math.max(1, …) avoids dividing by zero for a schema without columns. The result feeds
        // only the dictionary page size below.
        int initialBlockBufferSize = Math.max(ParquetDefaults.DEFAULT_MIN_BUFFER, ParquetDefaults.DEFAULT_BLOCK_SIZE / Math.max(1,
                schema.getColumns().size()) / 5);
        int initialPageBufferSize = Math.max(ParquetDefaults.DEFAULT_MIN_BUFFER, Math.min(1153433, initialBlockBufferSize));

        // This local variable hides the field, so the codec factory is built from a new default
        // Configuration, not from the file system's.
        Configuration configuration = new Configuration();

        // Populate compression setting. The previous factory's compressor went with the flushed
        // page store.
        if (codecFactory != null) {
            codecFactory.release();
        }
        codecFactory = CodecFactory.createDirectCodecFactory(configuration, DirectByteBufferAllocator.getInstance(),
                ParquetDefaults.DEFAULT_PAGE_SIZE);

        // Takes the compressor from the factory made just above, and it is always SNAPPY.
        pageStore = ColumnChunkPageWriteStoreExposer.newColumnChunkPageWriteStore(
                codecFactory.getCompressor(CompressionCodecName.SNAPPY),
                schema
        );
        ParquetProperties parquetProperties = ParquetProperties.builder()
                .withDictionaryEncoding(ParquetDefaults.DEFAULT_DICTIONARY_ENABLED)
                .withPageSize(ParquetDefaults.DEFAULT_PAGE_SIZE)
                .withDictionaryPageSize(initialPageBufferSize)
                .withWriterVersion(ParquetDefaults.PARQUET_WRITER_VERSION)
                .build();
        MessageColumnIO columnIO = new ColumnIOFactory(false).getColumnIO(schema);

        // The consumer writes into the column store, and the column store writes pages into
        // pageStore, so a flush must run in that same order.
        this.columnStore = parquetProperties.newColumnWriteStore(schema, pageStore);
        this.consumer = columnIO.getRecordWriter(columnStore);
    }

    /**
     * The stores are rebuilt after the flush because the next record needs them. The file check
     * runs last, so it counts the row group just written.
     */
    private void checkRowGroupSizeReached() throws IOException {
        if (recordCountPerRowGroup >= MAX_ROW_GROUP_SIZE) {
            flushRowGroup();
            createConsumer();
            checkFileSizeReached();
        }
    }

    private void checkFileSizeReached() throws IOException {
        // This assumes every counted row group is full: 5000 × 100 = 500_000. Only the last group,
        // written on close, can be smaller. A target ending in .parquet is the one file, so it
        // takes every row group.
        if (MAX_ROW_GROUP_SIZE * rowGroupCount >= MAX_FILE_SIZE && !targetPath.getName().endsWith(".parquet")) {
            flushFile();
        }
    }

    private void flushRowGroup() throws IOException {
        // Returns for an empty row group, so a writer that never got a record creates no file at
        // all.
        if (recordCountPerRowGroup == 0) {
            return;
        }
        // Also runs after flushFile has ended a file, which starts the next one.
        if (parquetFileWriter == null) {
            createWriter();
        }

        rowGroupCount++;
        // startBlock takes the record count of this group and must come before its column chunks
        // are written; endBlock closes the group.
        parquetFileWriter.startBlock(recordCountPerRowGroup);
        consumer.flush();
        columnStore.flush();
        ColumnChunkPageWriteStoreExposer.flushPageStore(pageStore, parquetFileWriter);
        parquetFileWriter.endBlock();
        recordCountPerRowGroup = 0;
        // The stores belong to this row group only and are dropped here, so createConsumer must
        // run before more records arrive.
        columnStore.close();
        columnStore = null;
        pageStore = null;
    }

    private void flushFile() throws IOException {
        // Reset even when no file is open. Ending writes the footer with extraMetadata, and
        // nulling the writer makes the next flushRowGroup open a new file.
        rowGroupCount = 0;
        if (parquetFileWriter == null) {
            return;
        }
        parquetFileWriter.end(extraMetadata);
        parquetFileWriter = null;
        // The next name probe starts one past the file just ended.
        index++;
    }
}
