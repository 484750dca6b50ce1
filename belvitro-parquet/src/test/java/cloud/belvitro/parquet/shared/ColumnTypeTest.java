/*
 * Checks how ColumnType maps to and from JDBC java.sql.Types codes and to and from the library's
 * own type names. These mappings are not inverses, because several codes or names fold into one
 * type. For example, Types.TIME becomes DATETIME, which maps back to Types.TIMESTAMP.
 */
package cloud.belvitro.parquet.shared;

import static cloud.belvitro.parquet.shared.ColumnType.BINARY;
import static cloud.belvitro.parquet.shared.ColumnType.BOOLEAN;
import static cloud.belvitro.parquet.shared.ColumnType.DATE;
import static cloud.belvitro.parquet.shared.ColumnType.DATETIME;
import static cloud.belvitro.parquet.shared.ColumnType.FLOAT;
import static cloud.belvitro.parquet.shared.ColumnType.INTEGER;
import static cloud.belvitro.parquet.shared.ColumnType.STRING;
import static cloud.belvitro.parquet.shared.ColumnType.TIME;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Types;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ColumnTypeTest {

    @Test
    void fromSqlTypeFoldsJdbcCodesIntoColumnTypes() {
        // JDBC TIME folds into DATETIME rather than TIME. The raw codes -101 and -102, which are
        // not java.sql.Types constants, also give DATETIME, and ARRAY falls back to STRING.
        Map<Integer, ColumnType> expected = Map.ofEntries(
                Map.entry(Types.TIMESTAMP, DATETIME), Map.entry(Types.TIMESTAMP_WITH_TIMEZONE, DATETIME),
                Map.entry(-101, DATETIME), Map.entry(-102, DATETIME), Map.entry(Types.TIME, DATETIME),
                Map.entry(Types.DATE, DATE), Map.entry(Types.NUMERIC, FLOAT), Map.entry(Types.DOUBLE, FLOAT),
                Map.entry(Types.BIT, BOOLEAN), Map.entry(Types.BIGINT, INTEGER), Map.entry(Types.CHAR, STRING),
                Map.entry(Types.VARBINARY, BINARY), Map.entry(Types.ARRAY, STRING));
        expected.forEach((sqlType, type) -> assertEquals(type, ColumnType.fromSqlType(sqlType), "code " + sqlType));
    }

    @Test
    void toSqlTypeGivesOneJdbcCodePerColumnType() {
        // BINARY and STRING both map to VARCHAR, so toSqlType cannot tell them apart.
        Map<ColumnType, Integer> expected = Map.of(TIME, Types.TIME, DATE, Types.DATE, DATETIME, Types.TIMESTAMP,
                FLOAT, Types.FLOAT, INTEGER, Types.INTEGER, BOOLEAN, Types.BIT, BINARY, Types.VARCHAR,
                STRING, Types.VARCHAR);
        expected.forEach((type, sqlType) -> assertEquals(sqlType, ColumnType.toSqlType(type), type.name()));
    }

    @Test
    void belvitroTypeNamesIgnoreCaseAndDefaultToString() {
        // Name matching ignores case. "BOOLEAN" is not recognised and, like null, falls back to
        // STRING.
        assertEquals(INTEGER, ColumnType.fromBelvitroType("int"));
        assertEquals(DATE, ColumnType.fromBelvitroType("Date"));
        assertEquals(FLOAT, ColumnType.fromBelvitroType("FLOAT"));
        assertEquals(STRING, ColumnType.fromBelvitroType("BOOLEAN"));
        assertEquals(STRING, ColumnType.fromBelvitroType(null));

        // Only four names are produced. BOOLEAN becomes INT, TIME and DATETIME become DATE, and
        // BINARY becomes STRING, so BOOLEAN turns into "INT" and reads back as INTEGER.
        Map<ColumnType, String> expected = Map.of(INTEGER, "INT", BOOLEAN, "INT", DATETIME, "DATE", TIME, "DATE",
                DATE, "DATE", FLOAT, "FLOAT", STRING, "STRING", BINARY, "STRING");
        expected.forEach((type, name) -> assertEquals(name, ColumnType.toBelvitroType(type), type.name()));
    }
}
