/*
 * Holds a table's name, its ordered columns and a blocking queue of backing files. Tables are
 * assembled through TableBuilder. toTransport produces a TableTransport carrying only the name and
 * columns, and backing files are handed out by draining the queue.
 */
package cloud.belvitro.parquet.meta;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Collectors;

public class Table {
    private final String tableName;
    /**
     * Every access is synchronized on the queue itself, so a drain, add or remove never
     * interleaves with another.
     */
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
        // Returns the live list, so a caller's changes alter this table's columns.
        return columns;
    }

    /**
     * Draining empties the queue, so each file is returned once and a later call returns only
     * files added since. Example: after adding a and b, two calls return [a, b] and then [].
     */
    public List<File> getBackingFiles() {
        synchronized (backingFiles) {
            List<File> ret = new ArrayList<>();
            this.backingFiles.drainTo(ret);
            return ret;
        }
    }

    public void removeBackingFiles(List<File> files) {
        synchronized (backingFiles) {
            this.backingFiles.removeAll(files);
        }
    }

    public static TableBuilder builder(String tableName) {
        return new TableBuilder(tableName);
    }

    public void addBackingFiles(List<File> newFiles) {
        synchronized (backingFiles) {
            this.backingFiles.addAll(newFiles);
        }
    }

    public static class TableBuilder {

        private final Table table;

        /**
         * Protected, so builders come from Table.builder, a subclass or this package.
         */
        protected TableBuilder(String tableName) {
            this.table = new Table(tableName);
        }


        public TableBuilder addColumn(Column column) {
            this.table.addColumn(column);
            return this;
        }

        /**
         * Returns the same Table each time, so columns added after build also appear in it.
         */
        public Table build() {
            return this.table;
        }
    }

    public TableTransport toTransport() {
        TableTransport tableTransport = new TableTransport();
        tableTransport.setTableName(this.tableName);
        tableTransport.setColumns(this.columns.stream().map(Column::toTransport).collect(Collectors.toList()));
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
         * Returns the first column whose name matches ignoring case, or null when none does.
         * Example: ID finds a column named id.
         */
        public Column.ColumnTransport getColumn(String columnName) {
            return getColumns().stream().filter(column -> columnName.equalsIgnoreCase(column.getColumnName())).findFirst().orElse(null);
        }

        @JsonIgnore
        public String getSanitizedTableName() {
            return MetadataUtils.sanitizeTableName(tableName);
        }
    }
}
