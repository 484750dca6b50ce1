/*
 * Detects and replaces unwanted characters in table and column names. Both kinds of name lose
 * backslashes, quotes, percent signs, semicolons and periods, and table names also lose
 * whitespace.
 */
package cloud.belvitro.parquet.meta;

import java.util.regex.Pattern;

public class MetadataUtils {

    /**
     * The lazy +? makes each match a single character, so every bad character becomes its own
     * underscore: "a..b" gives "a__b", not "a_b".
     */
    private static final Pattern UNSAFE_CHARS_PATTERN = Pattern.compile("[\\\\'%;\".]+?");
    private static final Pattern HDFS_BAD_CHARS_PATTERN = Pattern.compile("[\\s]+?");

    // Table name utils
    public static boolean tableNameNeedsSanitization(String tableName) {
        return (UNSAFE_CHARS_PATTERN.matcher(tableName).find() || HDFS_BAD_CHARS_PATTERN.matcher(tableName)
                                                                                        .find());
    }

    public static String sanitizeTableName(String tableName) {
        String sanitized = UNSAFE_CHARS_PATTERN.matcher(tableName).replaceAll("_");
        return HDFS_BAD_CHARS_PATTERN.matcher(sanitized).replaceAll("_");
    }

    // Column name utils
    public static boolean columnNameNeedsSanitization(String columnName) {
        return UNSAFE_CHARS_PATTERN.matcher(columnName).find();
    }

    public static String sanitizeColumnName(String columnName) {
        return UNSAFE_CHARS_PATTERN.matcher(columnName).replaceAll("_");
    }

}
