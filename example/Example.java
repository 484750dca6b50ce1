/*
 * Reading starts only after the try block has closed the writer. The files to read come from the
 * table's backing-file list rather than from a listing of the folder.
 */
import cloud.belvitro.parquet.BelvitroParquetReader;
import cloud.belvitro.parquet.DataWriter;
import cloud.belvitro.parquet.converters.Int96ToTimestampValueConverter;
import cloud.belvitro.parquet.meta.Column;
import cloud.belvitro.parquet.meta.Table;
import cloud.belvitro.parquet.shared.ColumnType;

import java.io.File;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;

/**
 * Writes a few rows of a small table into the folder given on the command line, then reads every
 * written file back and prints its rows.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // With no argument, the output goes to target/example.
        File dir = new File(args.length > 0 ? args[0] : "target/example");
        Table table = Table.builder("people")
                .addColumn(Column.builder("id", ColumnType.INTEGER).pkField(true).build())
                .addColumn(Column.builder("name", ColumnType.STRING).length(20).build())
                .addColumn(Column.builder("score", ColumnType.FLOAT).build())
                .addColumn(Column.builder("joined", ColumnType.DATETIME).build())
                .build();

        try (DataWriter writer = DataWriter.builder(table, dir).build()) {
            // UTC mode is set before the first addData call, so all three rows are written under
            // the same setting.
            writer.setUtcMode(true);
            // Each row gives one value per column, in column order: a Long for INTEGER, a String,
            // a Double for FLOAT and a Timestamp for DATETIME.
            writer.addData(new Object[]{1L, "Ada", 9.5, Timestamp.valueOf("2024-01-02 03:04:05")});
            writer.addData(new Object[]{2L, "Grace", 8.25, Timestamp.valueOf("2024-02-03 04:05:06")});
            // Name and joined are null here, but the row still has one slot for each of the four
            // columns.
            writer.addData(new Object[]{3L, null, 7.0, null});
        }

        // As TableTest shows, getBackingFiles empties the list when read, so this is the only pass
        // that sees the written files.
        for (File file : table.getBackingFiles()) {
            System.out.println(file);
            try (BelvitroParquetReader reader = new BelvitroParquetReader(new Path(file.getAbsolutePath()),
                    new Configuration())) {
                // DATETIME columns are stored as int96 by the schema mapping, so the reader is
                // given this converter for those values.
                reader.setInt96ValueConverter(new Int96ToTimestampValueConverter());
                // Chunks are requested at 100 rows each, and the loop ends at the first empty
                // chunk.
                for (List<Object[]> rows = reader.readChunk(100); !rows.isEmpty(); rows = reader.readChunk(100)) {
                    rows.forEach(row -> System.out.println(Arrays.toString(row)));
                }
            }
        }
    }
}
