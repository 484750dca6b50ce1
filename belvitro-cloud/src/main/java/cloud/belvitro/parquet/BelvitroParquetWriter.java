/*
 * Writes rows given as Object arrays into Parquet files that follow one MessageType schema,
 * turning JDBC, java.time and boxed Java values into the schema's primitive column types. Each
 * record goes through a RecordConsumer into column and page stores that buffer it in memory. After
 * maxBufferedCount records the buffered rows are flushed as a row group and fresh stores are built
 * for the next batch. A target path ending in .parquet is one file that collects every row group
 * and gets its footer on close; any other target is a directory that receives one numbered file
 * per flush. The Builder or constructors must be followed by addRecord calls and then close, which
 * writes the last row group or an empty file.
 */
package cloud.belvitro.parquet;

import cloud.belvitro.parquet.exceptions.ParquetCastException;
import cloud.belvitro.parquet.exceptions.ParquetException;
import cloud.belvitro.parquet.meta.ParquetDefaults;

import com.google.common.collect.ImmutableMap;
import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Month;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.LocalFileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.parquet.bytes.DirectByteBufferAllocator;
import org.apache.parquet.column.ColumnDescriptor;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BelvitroParquetWriter implements ParquetWriter, AutoCloseable {
  /**
   * Used as the default number of records per row group, both here and in the Builder, which
   * compares against it to detect a non-default setting.
   */
  private static final int DEFAULT_BUFFER_SIZE = 200000;

  private static final int VERSION = 1;

  /**
   * Day zero for DATE columns, which hold whole days counted from this date.
   */
  private final LocalDate epoch = LocalDate.of(1970, Month.JANUARY, 1);

  /**
   * Stored as key/value metadata in the footer of each file this writer finishes.
   */
  private static final ImmutableMap<String, String> extraMetadata = ImmutableMap.<String, String>builder()
      .put("belvitro.parquet.writer.version", String.valueOf(VERSION))
      .build();

  private static final Logger logger = LoggerFactory.getLogger(BelvitroParquetWriter.class);

  /**
   * The consumer, page store and column store are rebuilt together by newConsumer and belong to
   * one row group; flush sets the two stores to null.
   */
  private RecordConsumer consumer;

  private PageWriteStore pageStore;

  private ColumnWriteStore columnStore;

  private ParquetFileWriter parquetFileWriter;

  /**
   * Records buffered since the last flush; a value of zero makes flush write no row group.
   */
  private long recordCountPerRowGroup = 0L;

  /**
   * Number part of the next directory-mode file name; newWriter skips past names that already
   * exist and flush adds one after each row group.
   */
  private int index = 0;

  private CodecFactory codecFactory;

  private boolean calculateVarcharColumnLength;

  private final Path targetPath;

  private final FileSystem fileSystem;

  private final Configuration conf;

  private final MessageType schema;

  private final String fileNamePrefix;

  private final boolean shouldSanitize;

  private CompressionCodecName compressionCodec = CompressionCodecName.SNAPPY;

  /**
   * Set once by cleanup; flush reads it to decide whether a .parquet target gets its footer now.
   */
  private boolean closed = false;

  /**
   * Set while a record's fields are written. It stays set when a field fails, because the fields
   * written before it stay in the column buffers, where later records would not line up with them.
   */
  private boolean recordOpen = false;

  /**
   * Rows per row group, also passed to ParquetFileWriter as the row group size.
   */
  private int maxBufferedCount = DEFAULT_BUFFER_SIZE;

  /**
   * When set, Timestamp and java.util.Date values for INT96 columns are read as wall-clock time in
   * UTC instead of the JVM's default zone.
   */
  private boolean utcMode = false;

  /**
   * These Matchers are reset and reused for every string, so they are shared state that only the
   * synchronized addRecord path may touch.
   */
  private final Matcher stringSanitizer = Pattern.compile("[\\p{Cf}\\p{Co}\\p{Cs}\\p{Cn}]").matcher("");

  private final Matcher lineEndingPattern = Pattern.compile("\\R+").matcher("");

  private final Statistics statistics = new Statistics();

  /**
   * Sets the final fields first, then builds the consumer and stores, which need the schema, so
   * the writer can take records right after construction.
   */
  public BelvitroParquetWriter(MessageType schema, Path targetPath, FileSystem fileSystem,
      Configuration conf, String fileNamePrefix, boolean shouldSanitize) {
    this.schema = schema;
    this.targetPath = targetPath;
    this.fileSystem = fileSystem;
    this.conf = conf;
    this.fileNamePrefix = fileNamePrefix;
    this.shouldSanitize = shouldSanitize;
    this.newConsumer();
  }

  @Deprecated
  public BelvitroParquetWriter(MessageType schema, Path targetPath, FileSystem fileSystem,
      Configuration conf, String fileNamePrefix) {
    this(schema, targetPath, fileSystem, conf, fileNamePrefix, true);
  }

  /**
   * The length map is filled after the chained constructor has built the consumer, so it starts
   * with one entry per BINARY column at length 1.
   */
  private BelvitroParquetWriter(boolean calculateVarcharColumnLength, MessageType schema, Path targetPath,
      FileSystem fileSystem, Configuration conf, String fileNamePrefix){
    this(schema, targetPath, fileSystem, conf, fileNamePrefix);
    this.calculateVarcharColumnLength = calculateVarcharColumnLength;
    if (calculateVarcharColumnLength) {
      initializeBinaryColumnsLengthMap(schema);
    }
  }

  @Deprecated
  public BelvitroParquetWriter(MessageType schema, Path targetPath, FileSystem fileSystem,
      Configuration conf) {
    this(schema, targetPath, fileSystem, conf, "");
  }

  @Deprecated
  public BelvitroParquetWriter(MessageType schema, Path targetPath, FileSystem fileSystem,
      String fileNamePrefix, int maxBufferedCount, boolean shouldSanitize) {
    // Takes its Configuration from the given file system, unlike the constructor that is passed
    // one.
    this.schema = schema;
    this.targetPath = targetPath;
    this.fileSystem = fileSystem;
    this.conf = fileSystem.getConf();
    this.maxBufferedCount = maxBufferedCount;
    this.fileNamePrefix = fileNamePrefix;
    this.shouldSanitize = shouldSanitize;
    this.newConsumer();
  }

  private BelvitroParquetWriter(boolean calculateVarcharColumnLength, MessageType schema, Path targetPath,
      FileSystem fileSystem, String fileNamePrefix, int maxBufferedCount, boolean shouldSanitize){
    this(schema, targetPath, fileSystem, fileNamePrefix, maxBufferedCount, shouldSanitize);
    this.calculateVarcharColumnLength = calculateVarcharColumnLength;
    if (calculateVarcharColumnLength) {
      initializeBinaryColumnsLengthMap(schema);
    }
  }

  @Deprecated
  public BelvitroParquetWriter(MessageType schema, Path targetPath, FileSystem fileSystem,
      String fileNamePrefix, int maxBufferedCount) {
    this(schema, targetPath, fileSystem, fileNamePrefix, maxBufferedCount, true);
  }

  @Deprecated
  public BelvitroParquetWriter(MessageType schema, Path targetPath, FileSystem fileSystem,
      int maxBufferedCount) {
    this(schema, targetPath, fileSystem, "", maxBufferedCount);
  }

  @Deprecated
  public BelvitroParquetWriter(MessageType schema, Path targetPath, FileSystem fileSystem) {
    this(schema, targetPath, fileSystem, fileSystem.getConf());
  }

  @Deprecated
  public BelvitroParquetWriter(MessageType schema, Path targetPath, FileSystem fileSystem,
      String fileNamePrefix) {
    this(schema, targetPath, fileSystem, fileSystem.getConf(), fileNamePrefix);
  }

  @Deprecated
  public BelvitroParquetWriter(MessageType schema, Path targetPath) {
    this(schema, targetPath, new LocalFileSystem(), new Configuration());
  }

  /**
   * Read on each INT96 Timestamp or java.util.Date value, so a change affects only records added
   * after the call.
   */
  public void setUtcMode(boolean utcMode) {
    this.utcMode = utcMode;
  }

  @Override
  public synchronized void addRecord(Object[] objs) throws IOException {
    // A failed earlier record leaves partial columns buffered, and adding more rows after it would
    // misalign them.
    if (recordOpen) {
      throw new ParquetException("An earlier record failed, so no more records can be added");
    }
    if (objs.length != schema.getFieldCount()) {
      throw new ParquetException("Number of fields does not match schema");
    }
    final long startTimeInNanos = System.nanoTime();
    try {
      // Once startMessage has run, a failure in any field leaves the record unfinished, so the
      // flag is set right after it.
      this.startRecord();
      recordOpen = true;

      for (int i = 0; i < schema.getFieldCount(); i++) {
        String fieldName = schema.getFieldName(i);
        Type fieldType = schema.getType(i);
        try {
          this.addField(fieldType, objs[i], i, fieldName);
        } catch (ClassCastException e) {
          // The message names the logical type when the column has one, otherwise the primitive
          // type, for example INT64 for a plain long column.
          throw new ParquetCastException(fieldName, objs[i], fieldType, String.format(
              "Can not cast value  \"%s\" to type %s in column \"%s\"", objs[i],
              fieldType.getOriginalType() == null ? fieldType.asPrimitiveType().getPrimitiveTypeName()
                  : fieldType.getOriginalType(), fieldName));
        }
      }
      // All fields are now written, so the columns line up; the flag is cleared before endRecord,
      // which may flush.
      recordOpen = false;
      this.endRecord();
    } finally {
      // Counted in the finally block, so time spent on a failed record is included too.
      statistics.totalWriteDurationInNanos += (System.nanoTime() - startTimeInNanos);
    }
  }

  /**
   * Only the first call flushes and releases the codec factory, also when the flush fails. The flag
   * is set under the lock, so concurrent close calls cannot flush twice.
   */
  public void cleanup() throws IOException {
    synchronized (this) {
      if (closed) {
        return;
      } else {
        closed = true;
      }
    }
    // Clearing the count makes flush skip the row group and take the empty path instead.
    if (recordOpen) {
      // The buffered records are dropped with the failed record's uneven columns.
      recordCountPerRowGroup = 0;
    }
    try {
      this.flush();
    } finally {
      this.codecFactory.release();
      // Still open only when the footer could not be written.
      if (parquetFileWriter != null) {
        parquetFileWriter.close();
      }
    }
  }

  /**
   * Returns the codec field; the page store uses the codec that was set when newConsumer last ran.
   */
  public CompressionCodecName getCompressionCodec() {
    return compressionCodec;
  }

  /**
   * Writes one value through the consumer, picking a conversion from the column's primitive type
   * and the value's Java class. A null value returns before startField, so the field is left out
   * of the record. Values of a class that no branch handles either hit a cast and throw
   * ClassCastException, which addRecord turns into a ParquetCastException, or throw that exception
   * directly.
   */
  private void addField(Type type, Object o, int fieldId, String fieldName) {
    if (o == null) {
      return;
    }
    consumer.startField(fieldName, fieldId);
    final PrimitiveType.PrimitiveTypeName typeName = type.asPrimitiveType().getPrimitiveTypeName();
    switch (typeName) {
      case BINARY:
        Binary binary;
        // Clob and Blob contents are read fully into memory.
        if (o instanceof Clob) {
          try {
            binary = Binary.fromString(IOUtils.toString(((Clob) o).getCharacterStream()));
          } catch (SQLException | IOException e) {
            throw new ParquetException("Error reading Clob for column " + fieldName, e);
          }
        } else if (o instanceof Blob) {
          try {
            binary = Binary.fromConstantByteArray(ByteStreams.toByteArray(((Blob) o).getBinaryStream()));
          } catch (SQLException | IOException e) {
            throw new ParquetException("Error reading Blob for column " + fieldName, e);
          }
        } else if (o instanceof byte[]) {
          binary = Binary.fromConstantByteArray((byte[]) o);
        } else if (o instanceof CharSequence) {
          CharSequence s = (CharSequence) o;
          if (shouldSanitize) {
            // strip format, private-use, surrogate and unassigned code points
            s = stringSanitizer.reset(s).replaceAll("");
            // replace multiple line terminators that are interpreted differently on different operating systems
            // with only a single line feed
            s = lineEndingPattern.reset(s).replaceAll("\n");
          }
          // The string is stored as UTF-8 bytes.
          binary = Binary.fromCharSequence(s);
        } else {
          // Any other object is stored as its toString text; o is never null here.
          binary = Binary.fromString(Objects.toString(o));
        }
        if (calculateVarcharColumnLength) {
          calculateVarcharColumnLengthMap(binary, fieldName);
        }
        consumer.addBinary(binary);
        break;
      case FLOAT:
        // A FLOAT column holds 4-byte values: a Float as it is, a Double or BigDecimal narrowed.
        consumer.addFloat(o instanceof Float ? (Float) o
            : o instanceof BigDecimal ? ((BigDecimal) o).floatValue() : ((Double) o).floatValue());
        break;
      case DOUBLE:
        if (o instanceof BigDecimal) {
          consumer.addDouble(((BigDecimal) o).doubleValue());
          break;
        }
        if (o instanceof Float) {
          // Going through the decimal string keeps the short form: 0.1f becomes 0.1, while plain
          // widening would give 0.10000000149011612.
          consumer.addDouble(Double.parseDouble(String.valueOf(o)));
          break;
        }
        consumer.addDouble((Double) o);
        break;
      case BOOLEAN:
        consumer.addBoolean((Boolean) o);
        break;
      case INT32:
        if (o instanceof java.sql.Date) {
          // For example, 1970-01-11 is stored as 10.
          consumer.addInteger((int) ChronoUnit.DAYS.between(epoch, ((Date) o).toLocalDate()));
        } else if (o instanceof java.sql.Time) {
          java.time.LocalTime dt = ((java.sql.Time) o).toLocalTime();
          // Milliseconds since midnight: 01:00:00 is stored as 3600000.
          consumer.addInteger((int) (dt.toNanoOfDay() / 1000L / 1000L));
        } else if (o instanceof Short) {
          consumer.addInteger(((Short) o).intValue());
        } else {
          consumer.addInteger((Integer) o);
        }
        break;
      case INT96:
        // Timestamp is checked before java.util.Date because it is a subclass, and toInstant keeps
        // its nanoseconds while getTime keeps only milliseconds.
        if (o instanceof Timestamp) {
          // The instant becomes wall-clock time in the chosen zone: 1970-01-01T00:00Z in a UTC+2
          // zone is written as 02:00.
          java.time.ZoneId zone = utcMode ? java.time.ZoneId.of("UTC") : java.time.ZoneId.systemDefault();
          consumer.addBinary(localDateTimeToBinary(((Timestamp) o).toInstant().atZone(zone).toLocalDateTime()));
        } else if (o instanceof java.util.Date) {
          java.time.ZoneId zone = utcMode ? java.time.ZoneId.of("UTC") : java.time.ZoneId.systemDefault();
          consumer.addBinary(localDateTimeToBinary(LocalDateTime.ofInstant(
              java.time.Instant.ofEpochMilli(((java.util.Date) o).getTime()), zone)));
        } else if (o instanceof java.time.LocalDateTime) {
          // A LocalDateTime has no zone and is written as it stands.
          consumer.addBinary(localDateTimeToBinary((java.time.LocalDateTime) o));
        } else if (o instanceof BigInteger) {
          // The value's big-endian bytes are right-aligned in a 12-byte array: 258 gives bytes 1
          // and 2 at positions 10 and 11, with zeros before them.
          BigInteger bigInteger = (BigInteger) o;
          byte[] bytes = bigInteger.toByteArray();
          int len = Math.min(bytes.length, 12);
          byte[] target = new byte[12];
          int targetpos = 12 - len;
          System.arraycopy(bytes, 0, target, targetpos, len);
          consumer.addBinary(Binary.fromConstantByteArray(target));
        } else {
          throw new ParquetCastException(fieldName, o, type, String.format("Unsupported type for INT96 column \"%s\", %s",
              fieldName, o.getClass()));
        }
        break;
      case INT64:
        if (o instanceof java.util.Date) {
          // Milliseconds since the epoch.
          consumer.addLong(((java.util.Date) o).getTime());
        } else if (o instanceof Integer) {
          consumer.addLong(((Integer) o).intValue());
        } else if (o instanceof Short) {
          consumer.addLong(((Short) o).shortValue());
        } else if (o instanceof Boolean) {
          consumer.addLong(((Boolean) o) ? 1L : 0L);
        } else if (o instanceof Byte) {
          consumer.addLong(((Byte) o).byteValue());
        } else if (o instanceof BigDecimal) {
          // The fraction is dropped, so 1.9 is written as 1.
          consumer.addLong(((BigDecimal) o).longValue());
        } else if (o instanceof Long) {
          consumer.addLong((Long) o);
        } else {
          throw new ParquetCastException(fieldName, o, type, String.format("Unsupported type for INT64 column "
              + "\"%s\" -- type %s couldn't be cast to java.lang.Long", fieldName, o.getClass().getCanonicalName()));
        }
        break;
      default:
        throw new ParquetCastException(fieldName, o, type,
            String.format("Type not supported: %s, column \"%s\"", typeName, fieldName));
    }
    consumer.endField(fieldName, fieldId);
  }

  /**
   * Keeps, per column, the largest byte length seen so far; the map must already hold the column,
   * as initializeBinaryColumnsLengthMap arranges. For example, after "ab" and "héllo" the entry is
   * 6, since é takes two UTF-8 bytes.
   */
  protected void calculateVarcharColumnLengthMap(Binary binary, String fieldName) {
    statistics.binaryColumnsLength.put(fieldName,
        Math.max(statistics.binaryColumnsLength.get(fieldName), binary.length()));
  }

  private void initializeBinaryColumnsLengthMap(MessageType schema) {
    // Keys are the first path element of each BINARY column, which matches the field name used by
    // addField for top-level columns.
    final List<ColumnDescriptor> binaryColumnDescriptorList = schema.getColumns().stream()
        .filter(col -> PrimitiveType.PrimitiveTypeName.BINARY.equals(col.getPrimitiveType().getPrimitiveTypeName()))
        .toList();
    statistics.binaryColumnsLength = new HashMap<>(binaryColumnDescriptorList.size());
    for (ColumnDescriptor columnDescriptor : binaryColumnDescriptorList) {
      // Default length is 1
      statistics.binaryColumnsLength.put(columnDescriptor.getPath()[0], 1);
    }
  }

  /**
   * Builds the 12-byte INT96 layout: the nanosecond of the day as a little-endian long, then the
   * Julian day as a little-endian int.
   */
  private Binary localDateTimeToBinary(java.time.LocalDateTime timestamp) {

    long time = timestamp.toLocalTime().toNanoOfDay();
    // JULIAN_DAY_OFFSET is the Julian day number of 1970-01-01, so 1970-01-02 12:00 gives
    // julianDay 2440589 and time 43200000000000.
    long julianDay = timestamp.toLocalDate().toEpochDay() + BelvitroParquetReader.JULIAN_DAY_OFFSET;

    ByteBuffer buffer = ByteBuffer.allocate(12);
    buffer.order(ByteOrder.LITTLE_ENDIAN);
    buffer.putLong(time);
    buffer.putInt((int) julianDay);
    // Flip sets the limit to the 12 bytes written and the position back to zero, so the Binary
    // covers exactly those bytes.
    buffer.flip();
    return Binary.fromConstantByteBuffer(buffer);
  }

  private void newConsumer() {
    int pageSize = ParquetDefaults.DEFAULT_PAGE_SIZE;
    int blockSize = ParquetDefaults.DEFAULT_BLOCK_SIZE;

    // Math.max(1, ...) guards against a schema with no columns. For example, a block size of
    // 1000000 over 4 columns gives 50000, unless the minimum buffer is larger.
    int initialBlockBufferSize = Math.max(ParquetDefaults.DEFAULT_MIN_BUFFER, blockSize / Math.max(1, schema.getColumns().size()) / 5);
    // The page buffer is the page size plus a tenth, capped at the block buffer and raised to the
    // minimum; it is used as the dictionary page size.
    int initialPageBufferSize = Math.max(ParquetDefaults.DEFAULT_MIN_BUFFER, Math.min(pageSize + pageSize / 10, initialBlockBufferSize));

    Configuration configuration = new Configuration();

    // The previous factory's compressor went with the flushed page store.
    if (codecFactory != null) {
      codecFactory.release();
    }
    codecFactory = CodecFactory.createDirectCodecFactory(configuration, DirectByteBufferAllocator.getInstance(), pageSize);
    // The compressor is taken from the codec field now, so a later codec change takes effect only
    // when this method runs again.
    pageStore = ColumnChunkPageWriteStoreExposer.newColumnChunkPageWriteStore(codecFactory.getCompressor(compressionCodec), schema);

    ParquetProperties parquetProperties = ParquetProperties
        .builder()
        .withDictionaryEncoding(ParquetDefaults.DEFAULT_DICTIONARY_ENABLED)
        .withPageSize(pageSize)
        .withDictionaryPageSize(initialPageBufferSize)
        .withWriterVersion(ParquetDefaults.PARQUET_WRITER_VERSION)
        .build();

    // The record writer turns startMessage/startField calls into values in the column store, which
    // in turn writes pages into the page store.
    MessageColumnIO columnIO = new ColumnIOFactory(false).getColumnIO(schema);
    columnStore = parquetProperties.newColumnWriteStore(schema, pageStore);
    consumer = columnIO.getRecordWriter(columnStore);
  }

  /**
   * Writes the buffered records as one row group and closes the file, so each file holds exactly
   * one row group. A target ending in .parquet is the one file, so it takes every row group and
   * gets its footer only on close. Afterwards the column and page stores are null, and newConsumer must run
   * before the next record.
   */
  private void flush() throws IOException {
    // Each .parquet-target row group is flushed into the same open ParquetFileWriter; for a
    // directory target, newWriter opens a new file each time.
    final long startTimeInNanos = System.nanoTime();
    try {
      // With nothing buffered, an empty file (schema and footer only) is written only if no file
      // exists yet, and a still open .parquet target gets its footer. A writer that got no records
      // still leaves a valid file, and closing right after a rollover adds no extra file.
      if (recordCountPerRowGroup == 0) {
        if (index == 0 || parquetFileWriter != null) {
          writeEmptyParquetFile();
        }
        return;
      }

      long writeToDiskStartTime = System.currentTimeMillis();
      if (parquetFileWriter == null) {
        newWriter();
      }
      // The order matters: the block is opened, the consumer and column store push their pending
      // values into pages, and the page store then writes those pages into the open block.
      parquetFileWriter.startBlock(recordCountPerRowGroup);
      consumer.flush();
      columnStore.flush();
      ColumnChunkPageWriteStoreExposer.flushPageStore(pageStore, parquetFileWriter);
      recordCountPerRowGroup = 0L;
      parquetFileWriter.endBlock();
      if (closed || !targetPath.getName().endsWith(".parquet")) {
        parquetFileWriter.end(extraMetadata);
        parquetFileWriter = null;
      }
      columnStore.close();
      statistics.writeToDiskDurationMillis += (System.currentTimeMillis() - writeToDiskStartTime);
      columnStore = null;
      pageStore = null;
      index++;
    } finally {
      // to improve: We are summing up the execution time of flush and add record.
      // If the correct accounting is wanted, then instead of using System.nanoTime(),
      // keep track of the time spent in the sub-section of the overall measured piece
      statistics.totalWriteDurationInNanos += (System.nanoTime() - startTimeInNanos);
    }
  }

  /**
   * Opens a new file only when none is open, then ends it at once, so the file has the schema and
   * footer and no row group; an open .parquet target just gets its footer.
   */
  private void writeEmptyParquetFile() throws IOException {
    long writeToDiskStartTime = System.currentTimeMillis();
    if (parquetFileWriter == null) {
      newWriter();
    }
    parquetFileWriter.end(extraMetadata);
    parquetFileWriter = null;
    statistics.writeToDiskDurationMillis += (System.currentTimeMillis() - writeToDiskStartTime);
  }

  private void startRecord() {
    consumer.startMessage();
  }

  /**
   * OVERWRITE replaces an existing file at the chosen path, and 0 is passed as the maximum
   * padding.
   */
  private void newWriter() throws IOException {
    if (targetPath.getName().endsWith(".parquet")) {
      parquetFileWriter = new ParquetFileWriter(HadoopOutputFile.fromPath(targetPath, conf), schema,
          ParquetFileWriter.Mode.OVERWRITE, maxBufferedCount, 0);
    } else {
      // The file name is prefix_0_0_index.parquet, or 0_0_index.parquet without a prefix; with
      // prefix "part" and index 3 that is part_0_0_3.parquet.
      final String prefix = fileNamePrefix.isEmpty() ? fileNamePrefix : fileNamePrefix + "_";
      Path path;
      // Existing files are skipped by raising index, and the raised value is kept for later files.
      while (fileSystem.exists(path = new Path(targetPath, prefix + "0_0_" + index + ".parquet"))) {
        index++;
      }
      fileSystem.mkdirs(targetPath);
      parquetFileWriter = new ParquetFileWriter(HadoopOutputFile.fromPath(path, conf), schema,
          ParquetFileWriter.Mode.OVERWRITE, maxBufferedCount, 0);
    }
    parquetFileWriter.start();
  }

  /**
   * The record counters rise only after endMessage succeeds, so a record that failed earlier is
   * never counted.
   */
  private void endRecord() throws IOException {
    consumer.endMessage();
    statistics.recordCount++;
    recordCountPerRowGroup++;
    checkFileSizeReached();
  }

  private void checkFileSizeReached() throws IOException {
    // At the limit the row group is flushed and fresh stores are built, because flush leaves them
    // null.
    if (recordCountPerRowGroup >= maxBufferedCount) {
      logger.debug("Reached maximum file size {}", maxBufferedCount);
      this.flush();
      this.newConsumer();
    }
  }

  @Override
  public void close() throws IOException {
    // AutoCloseable entry point; all work is done in cleanup, so repeated calls do nothing.
    cleanup();
  }

  @Override
  public Statistics getStatistics() {
    // Returns the writer's own instance, which keeps changing as records are added and flushed.
    return statistics;
  }

  /**
   * Collects settings and picks a constructor; codec and varchar-length tracking can only be set
   * here.
   */
  public static class Builder {

    private MessageType schema;

    private Path targetPath;

    private FileSystem fileSystem;

    private String fileNamePrefix = "";

    private int maxBufferedCount = DEFAULT_BUFFER_SIZE;

    private boolean sanitizationEnabled = true;

    private CompressionCodecName compressionCodec = CompressionCodecName.SNAPPY;

    private boolean calculateVarcharColumnLength;

    public Builder(MessageType schema, Path targetPath) {
      this.schema = schema;
      this.targetPath = targetPath;
    }

    public Builder withFileSystem(FileSystem fileSystem) {
      this.fileSystem = fileSystem;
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

    public Builder withCompressionCodec(CompressionCodecName compressionCodecName) {
      compressionCodec = compressionCodecName;
      return this;
    }

    public Builder withCalculateVarcharColumnLength(boolean calculateVarcharColumnLength) {
      this.calculateVarcharColumnLength = calculateVarcharColumnLength;
      return this;
    }

    public BelvitroParquetWriter build() {
      // Without a file system the chosen constructor always uses the default buffer and sanitizes
      // strings, so other settings cannot be honoured and are rejected.
      if ((fileSystem == null) && ((maxBufferedCount != DEFAULT_BUFFER_SIZE) || !sanitizationEnabled)) {
        throw new UnsupportedOperationException(
            "Builder does not support local file system and non-default buffer, please provide a file system");
      }

      // A missing file system means a new LocalFileSystem with a fresh Configuration.
      BelvitroParquetWriter writer = fileSystem == null ?
          new BelvitroParquetWriter(calculateVarcharColumnLength, schema, targetPath, new LocalFileSystem(),
              new Configuration(), fileNamePrefix) :
          new BelvitroParquetWriter(calculateVarcharColumnLength, schema, targetPath, fileSystem, fileNamePrefix,
              maxBufferedCount, sanitizationEnabled);

      writer.compressionCodec = compressionCodec;
      // The constructor built the page store with the default codec, so it is built again.
      writer.newConsumer();

      return writer;
    }
  }
}
