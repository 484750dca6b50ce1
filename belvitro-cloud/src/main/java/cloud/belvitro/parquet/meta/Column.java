/*
 * Describes one table column by name, type, field length, decimal count and primary-key flag. A
 * Column is built either through ColumnBuilder or by Jackson through the annotated constructor.
 * toTransport copies it into ColumnTransport, a setter-based form that also offers a sanitized
 * name.
 */
package cloud.belvitro.parquet.meta;

import cloud.belvitro.parquet.shared.ColumnType;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class Column {
    private String columnName;
    private ColumnType columnType;
    /**
     * These defaults apply through the two-argument constructor and the builder; the JSON
     * constructor overwrites all three.
     */
    private Integer fieldLength = 0;
    private Integer decimals = 0;
    private Boolean pkField = false;

    public Column(String columnName, ColumnType columnType) {
        this.columnName = columnName;
        this.columnType = columnType;
    }

    /**
     * Jackson passes null for a property absent from the input, so fieldLength, decimals and
     * pkField can be null here.
     */
    @JsonCreator
    public Column(@JsonProperty("columnName") String columnName, @JsonProperty("columnType") ColumnType columnType, @JsonProperty("fieldLength") Integer fieldLength, @JsonProperty("decimals") Integer decimals, @JsonProperty("pkField") Boolean pkField) {
        this.columnName = columnName;
        this.columnType = columnType;
        this.fieldLength = fieldLength;
        this.decimals = decimals;
        this.pkField = pkField;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public ColumnType getColumnType() {
        return columnType;
    }

    public void setColumnType(ColumnType columnType) {
        this.columnType = columnType;
    }

    public Integer getFieldLength() {
        return fieldLength;
    }

    public void setFieldLength(Integer fieldLength) {
        this.fieldLength = fieldLength;
    }

    public Integer getDecimals() {
        return decimals;
    }

    public void setDecimals(Integer decimals) {
        this.decimals = decimals;
    }

    public Boolean getPkField() {
        return pkField;
    }

    public void setPkField(Boolean pkField) {
        this.pkField = pkField;
    }

    public static ColumnBuilder builder(String columnName, ColumnType columnType) {
        return new ColumnBuilder(columnName, columnType);
    }

    /**
     * Holds one Column and changes it in place. build returns that same object, so builder calls
     * made after build still change the built column.
     */
    public static class ColumnBuilder {
        private final Column column;

        private ColumnBuilder(String columnName, ColumnType columnType) {
            column = new Column(columnName, columnType);
        }

        /**
         * The int is boxed, so values set through the builder are never null.
         */
        public ColumnBuilder length(int length) {
            column.setFieldLength(length);
            return this;
        }

        public ColumnBuilder decimals(int decimals) {
            column.setDecimals(decimals);
            return this;
        }

        public ColumnBuilder pkField(boolean pkField) {
            column.setPkField(pkField);
            return this;
        }

        public Column build() {
            return column;
        }
    }

    /**
     * Copies each field into a new transport object; later setter calls on the transport leave
     * this column unchanged.
     */
    public ColumnTransport toTransport() {
        ColumnTransport transport = new ColumnTransport();
        transport.setColumnName(this.columnName);
        transport.setColumnType(this.columnType);
        transport.setDecimals(this.decimals);
        transport.setFieldLength(this.fieldLength);
        transport.setPkField(this.pkField);
        return transport;
    }

    /**
     * Has the same fields and defaults as Column but only a no-argument constructor, so it is
     * filled through its setters.
     */
    public static class ColumnTransport {

        private String columnName;
        private ColumnType columnType;
        private Integer fieldLength = 0;
        private Integer decimals = 0;
        private Boolean pkField = false;

        public String getColumnName() {
            return columnName;
        }

        public void setColumnName(String columnName) {
            this.columnName = columnName;
        }

        public ColumnType getColumnType() {
            return columnType;
        }

        public void setColumnType(ColumnType columnType) {
            this.columnType = columnType;
        }

        public Integer getFieldLength() {
            return fieldLength;
        }

        public void setFieldLength(Integer fieldLength) {
            this.fieldLength = fieldLength;
        }

        public Integer getDecimals() {
            return decimals;
        }

        public void setDecimals(Integer decimals) {
            this.decimals = decimals;
        }

        public Boolean getPkField() {
            return pkField;
        }

        public void setPkField(Boolean pkField) {
            this.pkField = pkField;
        }

        /**
         * Ignored by Jackson, so the derived name is not written as a property; MetadataUtils
         * computes it on every call.
         */
        @JsonIgnore
        public String getSanitizedColumnName() {
            return MetadataUtils.sanitizeColumnName(columnName);
        }
    }
}
