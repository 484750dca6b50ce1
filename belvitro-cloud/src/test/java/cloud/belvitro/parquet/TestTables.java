package cloud.belvitro.parquet;

import cloud.belvitro.parquet.converters.Int96ValueConverter;
import cloud.belvitro.parquet.meta.Column;
import cloud.belvitro.parquet.meta.SchemaUtils;
import cloud.belvitro.parquet.meta.Table;
import cloud.belvitro.parquet.shared.ColumnType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/**
 * Test helper: tables to write and the rows of a written file.
 */
public final class TestTables {

    private TestTables() {
    }

    /**
     * One column for each of the given types, named c0, c1, ...
     */
    public static Table table(ColumnType... types) {
        Table.TableBuilder builder = Table.builder("t");
        for (int i = 0; i < types.length; i++) {
            builder.addColumn(Column.builder("c" + i, types[i]).build());
        }
        return builder.build();
    }

    /**
     * Writes the rows with a default VERSION_1 DataWriter and returns the registered files.
     */
    public static List<File> write(File dir, Table table, Object[]... rows) throws IOException {
        try (DataWriter writer = DataWriter.builder(table, dir).build()) {
            for (Object[] row : rows) {
                writer.addData(row);
            }
        }
        return table.getBackingFiles();
    }

    /**
     * Writes the given number of rows of a one-column table as the one file target.
     */
    public static void writeFile(FileSystem fileSystem, Path target, int rows) throws IOException {
        try (BelvitroParquetWriter writer = new BelvitroParquetWriter.Builder(
                SchemaUtils.toSchema(table(ColumnType.INTEGER)), target).withFileSystem(fileSystem).build()) {
            for (long i = 0; i < rows; i++) {
                writer.addRecord(new Object[]{i});
            }
        }
    }

    public static List<Object[]> readAll(File file, Int96ValueConverter converter) throws Exception {
        List<Object[]> rows = new ArrayList<>();
        try (BelvitroParquetReader reader = new BelvitroParquetReader(new Path(file.getAbsolutePath()),
                new Configuration())) {
            reader.setInt96ValueConverter(converter);
            for (List<Object[]> chunk = reader.readChunk(1000); !chunk.isEmpty(); chunk = reader.readChunk(1000)) {
                rows.addAll(chunk);
            }
        }
        return rows;
    }
}
