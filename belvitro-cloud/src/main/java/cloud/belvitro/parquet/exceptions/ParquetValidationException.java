/*
 * Checked exception for Parquet validation failures, built from a cause or a message.
 */
package cloud.belvitro.parquet.exceptions;

public class ParquetValidationException extends Exception {

  public ParquetValidationException(Throwable cause) {
    super(cause);
  }

  public ParquetValidationException(String message) {
    super(message);
  }
}
