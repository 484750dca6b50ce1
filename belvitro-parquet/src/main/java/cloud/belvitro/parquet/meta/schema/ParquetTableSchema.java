/*
 * Describes a Parquet table as an ordered list of column schemas.
 */
package cloud.belvitro.parquet.meta.schema;

import java.util.List;

public record ParquetTableSchema(List<ParquetColumnSchema> fields) {
}
