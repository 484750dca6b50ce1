/*
 * Unchecked exception for Parquet failures, built from a cause, a message, or both.
 */
package cloud.belvitro.parquet.exceptions;

public class ParquetException extends RuntimeException {

  public ParquetException(Throwable throwable) {
    super(throwable);
  }

  public ParquetException(String s) {
    super(s);
  }

  public ParquetException(String s, Throwable throwable) {
    super(s, throwable);
  }
}
