/*
 * Pairs a column name with its Parquet primitive and original types and its decimal precision and
 * scale.
 */
package cloud.belvitro.parquet.meta.schema;

import org.apache.parquet.schema.OriginalType;
import org.apache.parquet.schema.PrimitiveType;

public record ParquetColumnSchema(String name, OriginalType originalType,
                                  PrimitiveType.PrimitiveTypeName primitiveTypeName, ParquetDecimalMetadata
                                          decimalMetadata) {
}
