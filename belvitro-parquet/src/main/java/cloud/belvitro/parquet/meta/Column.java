/*
 * Describes one table column as a mutable bean: its name, internal ColumnType, length, decimal
 * count and primary-key flag. A Column comes from Jackson through the annotated constructor or
 * from callers through ColumnBuilder. toTransport copies the five values into a separate
 * ColumnTransport. That transport adds a derived name in which MetadataUtils has replaced unsafe
 * characters, and it keeps this derived name out of JSON.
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
     * The defaults of 0, 0 and false apply only through the two-argument constructor and the
     * builder. The five-argument constructor overwrites them with whatever it is given.
     */
    private Integer fieldLength = 0;

    private Integer decimals = 0;

    private Boolean pkField = false;

    public Column(String columnName, ColumnType columnType) {
        this.columnName = columnName;
        this.columnType = columnType;
    }

    /**
     * Jackson matches each JSON property to the argument of the same name. A property missing from
     * the JSON arrives as null, so these fields can end up null rather than 0 or false.
     */
    @JsonCreator
    public Column(@JsonProperty("columnName") String columnName,
                  @JsonProperty("columnType") ColumnType columnType,
                  @JsonProperty("fieldLength") Integer fieldLength,
                  @JsonProperty("decimals") Integer decimals,
                  @JsonProperty("pkField") Boolean pkField) {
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
     * Wraps one Column created up front, and each call mutates that instance. build returns it
     * without copying, so builder calls made after build still change the built column.
     */
    public static final class ColumnBuilder {

        private final Column column;

        private ColumnBuilder(String columnName, ColumnType columnType) {
            this.column = new Column(columnName, columnType);
        }

        /**
         * These take primitives, so unlike the bean setters they never store null.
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
     * Copies the values field by field, so later setter calls on this Column do not reach the
     * returned transport.
     */
    public ColumnTransport toTransport() {
        ColumnTransport transport = new ColumnTransport();

        transport.setColumnName(columnName);
        transport.setColumnType(columnType);
        transport.setDecimals(decimals);
        transport.setFieldLength(fieldLength);
        transport.setPkField(pkField);

        return transport;
    }

    /**
     * A plain copy of a column's values for Table.TableTransport, with only a default constructor
     * and bean accessors.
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
         * Kept out of JSON so that only the raw name is written. The name is computed on every
         * call, so columnName must already be set. For example "net.sales" gives "net_sales".
         * Whitespace is kept, because column sanitizing skips the whitespace pattern.
         */
        @JsonIgnore
        public String getSanitizedColumnName() {
            return MetadataUtils.sanitizeColumnName(columnName);
        }
    }
}
