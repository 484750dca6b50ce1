/*
 * Turns a decoded INT96 day and nanosecond-of-day into a LocalDateTime with no zone, at full
 * nanosecond precision.
 */
package cloud.belvitro.parquet.converters;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;

public class Int96ToLocalDateTimeValueConverter extends Int96ValueConverter {

  @Override
  protected Object convert(int epochDay, long timeOfDayNanos) {
    return LocalDateTime.of(LocalDate.ofEpochDay(epochDay), LocalTime.ofNanoOfDay(timeOfDayNanos));
  }
}
