/*
 * Turns a decoded INT96 day and nanosecond-of-day into a java.sql.Timestamp of epoch milliseconds,
 * dropping sub-millisecond digits.
 */
package cloud.belvitro.parquet.converters;

import java.sql.Timestamp;
import java.util.concurrent.TimeUnit;

public class Int96ToTimestampValueConverter extends Int96ValueConverter {

  private static final long MILLIS_PER_DAY = TimeUnit.DAYS.toMillis(1);
  private static final long NANOS_PER_MILLI = TimeUnit.MILLISECONDS.toNanos(1);

  @Override
  protected Object convert(int epochDay, long timeOfDayNanos) {
    // Example: day 1 and 1_500_000 nanos give 86_400_000 + 1 = 86_400_001 ms.
    return new Timestamp(epochDay * MILLIS_PER_DAY + timeOfDayNanos / NANOS_PER_MILLI);
  }
}
