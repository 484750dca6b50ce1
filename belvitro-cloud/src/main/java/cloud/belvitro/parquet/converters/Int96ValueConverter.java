/*
 * Decodes a 12-byte INT96 Parquet value whose first 8 bytes, little-endian, hold nanoseconds
 * within the day and whose next 4 hold the Julian day, then lets subclasses pick the result type.
 */
package cloud.belvitro.parquet.converters;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import cloud.belvitro.parquet.BelvitroParquetReader;

import org.apache.parquet.io.api.Binary;

public abstract class Int96ValueConverter {

  public Object convert(Binary value) {
    ByteBuffer bb = value.toByteBuffer();
    bb.order(ByteOrder.LITTLE_ENDIAN);
    long timeOfDayNanos = bb.getLong();
    // The Julian day number becomes days since 1970-01-01, as ofEpochDay expects: 2440588
    // becomes 0.
    int epochDay = bb.getInt() - BelvitroParquetReader.JULIAN_DAY_OFFSET;
    return convert(epochDay, timeOfDayNanos);
  }

  protected abstract Object convert(int epochDay, long timeOfDayNanos);
}
