/*
 * Holds a table's name, its ordered columns and a queue of files that back the table. Instances
 * come only from TableBuilder. Files are added, drained and removed under a lock on the queue
 * itself. toTransport copies the name and the columns, but not the files, into a TableTransport.
 */
package cloud.belvitro.parquet.meta;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Collectors;

public final class Table {

    private final String tableName;

    private final LinkedBlockingQueue<File> backingFiles;

    private final List<Column> columns = new ArrayList<>();

    private Table(String tableName) {
        this.tableName = tableName;
        this.backingFiles = new LinkedBlockingQueue<>();
    }

    private Table addColumn(Column column) {
        this.columns.add(column);
        return this;
    }

    public String getTableName() {
        return tableName;
    }

    public List<Column> getColumns() {
        // Returns the live list, so any change the caller makes alters this table.
        return columns;
    }

    /**
     * Draining empties the queue, so a second call returns only the files added after the first.
     * The lock keeps a concurrent add or remove from interleaving with the drain.
     */
    public List<File> getBackingFiles() {
        List<File> ret;
        synchronized (backingFiles) {
            ret = new ArrayList<>();
            backingFiles.drainTo(ret);
        }
        return ret;
    }

    /**
     * Removes every queued entry equal to a listed file. Files already taken by getBackingFiles
     * are no longer in the queue.
     */
    public void removeBackingFiles(List<File> files) {
        synchronized (backingFiles) {
            backingFiles.removeAll(files);
        }
    }

    public static TableBuilder builder(String tableName) {
        return new TableBuilder(tableName);
    }

    /**
     * Duplicates are kept, so adding the same file twice queues it twice.
     */
    public void addBackingFiles(List<File> newFiles) {
        synchronized (backingFiles) {
            this.backingFiles.addAll(newFiles);
        }
    }

    public static class TableBuilder {

        private final Table table;

        protected TableBuilder(String tableName) {
            this.table = new Table(tableName);
        }

        public TableBuilder addColumn(Column column) {
            table.addColumn(column);
            return this;
        }

        public Table build() {
            return table;
        }

    }

    public TableTransport toTransport() {
        TableTransport tableTransport = new TableTransport();
        tableTransport.setTableName(tableName);
        tableTransport.setColumns(columns.stream().map(Column::toTransport)
                .collect(Collectors.toList()));
        return tableTransport;
    }

    public static class TableTransport {

        private String tableName;

        private List<Column.ColumnTransport> columns = new ArrayList<>();

        public String getTableName() {
            return tableName;
        }

        public void setTableName(String tableName) {
            this.tableName = tableName;
        }

        public List<Column.ColumnTransport> getColumns() {
            return columns;
        }

        public void setColumns(List<Column.ColumnTransport> columns) {
            this.columns = columns;
        }

        /**
         * Matches the name ignoring case and returns the first hit, or null if none matches.
         * columnName must not be null, because it is the receiver of equalsIgnoreCase.
         */
        public Column.ColumnTransport getColumn(String columnName) {
            return this.getColumns().stream()
                    .filter((column) -> columnName.equalsIgnoreCase(column.getColumnName()))
                    .findFirst()
                    .orElse(null);
        }

        /**
         * Whitespace is also replaced here, unlike in column names: "my table.v2" gives
         * "my_table_v2".
         */
        @JsonIgnore
        public String getSanitizedTableName() {
            return MetadataUtils.sanitizeTableName(tableName);
        }
    }
}
