/*
 * Holds a decimal column's precision and scale as two ints.
 */
package cloud.belvitro.parquet.meta.schema;

public record ParquetDecimalMetadata(int precision, int scale) {
}
