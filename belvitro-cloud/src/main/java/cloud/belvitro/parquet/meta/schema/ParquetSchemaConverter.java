/*
 * Converts a Parquet message schema into the program's own table schema, with one column schema
 * per top-level field in field order. Each column keeps its name, original type, primitive type
 * name and, for decimals, precision and scale.
 */
package cloud.belvitro.parquet.meta.schema;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.parquet.schema.MessageType;
import org.apache.parquet.schema.Type;

public class ParquetSchemaConverter
{
    public static ParquetTableSchema convertToParquetTableSchema(MessageType schema)
    {
        // Only top-level fields are mapped, and each one must be primitive, since asPrimitiveType
        // fails on a group field.
        List<ParquetColumnSchema> columns = schema.getFields()
                .stream()
                .map(ParquetSchemaConverter::convertToParquetColumnSchema)
                .collect(Collectors.toList());
        return new ParquetTableSchema(columns);
    }

    public static ParquetColumnSchema convertToParquetColumnSchema(Type type)
    {
        // Stays null for non-decimal columns, so those columns carry no decimal metadata.
        ParquetDecimalMetadata parquetDecimalMetadata = null;
        if (type.asPrimitiveType().getDecimalMetadata() != null)
        {
            parquetDecimalMetadata =
                    new ParquetDecimalMetadata(
                            type.asPrimitiveType().getDecimalMetadata().getPrecision(),
                            type.asPrimitiveType().getDecimalMetadata().getScale()
                    );
        }

        return new ParquetColumnSchema(
                type.getName(),
                type.getOriginalType(),
                type.asPrimitiveType().getPrimitiveTypeName(),
                parquetDecimalMetadata);
    }
}
