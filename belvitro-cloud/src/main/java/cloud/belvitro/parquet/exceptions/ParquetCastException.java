package cloud.belvitro.parquet.exceptions;

import org.apache.parquet.schema.Type;

/**
 * Unchecked, like ParquetException: thrown when a value does not fit its column's Parquet type.
 */
public class ParquetCastException extends ParquetException {

  public ParquetCastException(String fieldName, Object value, Type type, String message) {
    super(message);
  }
}
