package com.d4e.proxy;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/** Запись ResultSet в CSV (RFC 4180): UTF-8, запятые, строки через CRLF. */
public final class CsvWriter {
    private CsvWriter() {}

    public static void write(ResultSet rs, Path out) throws IOException, SQLException {
        ResultSetMetaData md = rs.getMetaData();
        int cols = md.getColumnCount();
        // Файл создаётся или перезаписывается; отсутствующая папка не создаётся → IOException
        try (BufferedWriter w = Files.newBufferedWriter(out, StandardCharsets.UTF_8)) {
            // 1) заголовок из меток колонок
            for (int i = 1; i <= cols; i++) {
                if (i > 1) w.write(',');
                w.write(escape(md.getColumnLabel(i)));
            }
            // The header is always written, so a result with no rows still yields one
            // CRLF-terminated line.
            w.write("\r\n");
            // 2) строки пишем по мере чтения, ничего не копим в памяти
            while (rs.next()) {
                for (int i = 1; i <= cols; i++) {
                    if (i > 1) w.write(',');
                    // SQL NULL comes back as null and is written as an empty field, so it looks
                    // the same as an empty string.
                    w.write(escape(rs.getString(i)));
                }
                w.write("\r\n");
            }
        }
    }

    // NULL → пустое поле; запятая, кавычка, CR или LF → в кавычках, внутренние кавычки удваиваются
    private static String escape(String v) {
        if (v == null) return "";
        // Only comma, quote, CR and LF force quoting; spaces pass as is. Example: a,b → "a,b", say
        // "hi" → "say ""hi""".
        if (v.indexOf(',') < 0 && v.indexOf('"') < 0 && v.indexOf('\r') < 0 && v.indexOf('\n') < 0) return v;
        return "\"" + v.replace("\"", "\"\"") + "\"";
    }
}
