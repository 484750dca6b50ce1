/*
 * Single-method callback, usable as a lambda, whose result HdfsContext.execute returns.
 */
package cloud.belvitro.parquet.loader;

public interface Action<T> {

  T run();
}
