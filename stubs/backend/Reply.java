package backend;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stands in for the back-end's result writer: the tab format CSocketData parses,
 * "count \t fields \t names... \t values...", or "-1 \t message" for an error.
 * Values carry no tab; NULL goes as "", booleans as 1/0, times as "yyyy-MM-dd HH:mm:ss.SSS".
 */
public class Reply {
    private final List<String> mColumns;
    private final List<String[]> mRows = new ArrayList<>();
    private String mError = null;

    public Reply(String... aColumns) {
        mColumns = Arrays.asList(aColumns);
    }

    public static Reply Error(String aMessage) {
        Reply lReply = new Reply();
        lReply.mError = aMessage == null ? "error" : aMessage;
        return lReply;
    }

    /** The answer a queued command needs: first column IsOK, value 1. */
    public static Reply Ok() {
        return new Reply("IsOK").AddRow(1);
    }

    public static Reply FromResultSet(ResultSet aRs) throws SQLException {
        ResultSetMetaData lMeta = aRs.getMetaData();
        String[] lColumns = new String[lMeta.getColumnCount()];
        for (int i = 0; i < lColumns.length; i++) lColumns[i] = lMeta.getColumnLabel(i + 1);
        Reply lReply = new Reply(lColumns);
        while (aRs.next()) {
            Object[] lValues = new Object[lColumns.length];
            for (int i = 0; i < lColumns.length; i++)
                lValues[i] = aRs.getObject(i + 1) instanceof java.sql.Clob ? aRs.getString(i + 1) : aRs.getObject(i + 1);
            lReply.AddRow(lValues);
        }
        return lReply;
    }

    public Reply AddRow(Object... aValues) {
        String[] lRow = new String[mColumns.size()];
        for (int i = 0; i < lRow.length; i++) lRow[i] = Format(i < aValues.length ? aValues[i] : null);
        mRows.add(lRow);
        return this;
    }

    /** The same columns with no rows. */
    public Reply NoRows() {
        return new Reply(mColumns.toArray(new String[0]));
    }

    public int GetRowCount() {
        return mRows.size();
    }

    public String GetValue(int aRow, String aColumn) {
        return mRows.get(aRow)[mColumns.indexOf(aColumn)];
    }

    private static String Format(Object aValue) {
        String lText;
        if (aValue == null) lText = "";
        else if (aValue instanceof Boolean) lText = ((Boolean) aValue) ? "1" : "0";
        else if (aValue instanceof Timestamp) lText = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(aValue);
        else if (aValue instanceof LocalDateTime) lText = ((LocalDateTime) aValue).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS"));
        else if (aValue instanceof BigDecimal) lText = ((BigDecimal) aValue).stripTrailingZeros().toPlainString();
        else lText = aValue.toString();
        return lText.replace('\t', ' ');
    }

    public String Encode() {
        if (mError != null) return "-1\t" + mError.replace('\t', ' ');
        StringBuilder lText = new StringBuilder().append(mRows.size()).append('\t').append(mColumns.size());
        for (String lColumn : mColumns) lText.append('\t').append(lColumn);
        for (String[] lRow : mRows)
            for (String lValue : lRow) lText.append('\t').append(lValue);
        return lText.toString();
    }
}
