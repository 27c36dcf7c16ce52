/*
 * Runs one SQL statement described by a JSON request read from stdin and reports the outcome as a
 * single JSON line. Driver jars from a folder are registered first, so their drivers are available
 * when DriverManager picks one by URL. A statement that returns rows is streamed to a CSV file
 * through CsvWriter. A statement that returns no rows prints its update count instead. Every
 * failure is turned into a JSON error on stderr with an exit code that depends on the exception
 * type, so stdout only ever carries the success line.
 */
package com.d4e.proxy;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLTimeoutException;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.logging.Logger;
import java.util.stream.Stream;

public final class Main {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static void main(String[] args) {
        try {
            // ===== ВАЖНО: сначала загрузить все JDBC-драйверы из папки drivers/ =====
            loadExternalDrivers();

            // 1) читаем JSON из stdin
            ProxyRequest req = MAPPER.readValue(System.in, ProxyRequest.class);
            // Runs before any connection attempt, so a request without url or sql fails with exit
            // code 2 and no network traffic.
            validate(req);

            // 2) подготовка параметров
            String pwd = choosePassword(req.password, req.passEnv);
            Properties props = new Properties();
            if (req.user != null && !req.user.isBlank()) props.setProperty("user", req.user);
            if (pwd != null && !pwd.isBlank()) props.setProperty("password", pwd);

            // Таймаут анти-зависания. Драйвер-специфично свои таймауты можно добавить в URL при желании.
            int loginTimeout = req.timeoutSec != null ? Math.max(1, req.timeoutSec) : 15;
            DriverManager.setLoginTimeout(loginTimeout);

            // 3) подключаемся (DriverManager найдёт драйвер по URL)
            // Но на всякий случай попробуем Class.forName для известных схем.
            try {
                // Lower-casing makes the scheme check case-insensitive, so "JDBC:MySQL:" also
                // matches.
                String u = req.url.toLowerCase();
                if (u.startsWith("jdbc:mysql:")) Class.forName("com.mysql.cj.jdbc.Driver");
                else if (u.startsWith("jdbc:mariadb:")) Class.forName("org.mariadb.jdbc.Driver");
            } catch (ClassNotFoundException ignored) { /* вдруг драйвер уже зарегистрирован сервис-лоадером */ }

            try (Connection c = DriverManager.getConnection(req.url, props)) {
                if (req.timeoutSec != null) {
                    // Uses the raw timeoutSec in milliseconds, e.g. 30 becomes 30000. The executor
                    // runs any abort work on the calling thread. Drivers that reject this call are
                    // tolerated.
                    try { c.setNetworkTimeout(Runnable::run, req.timeoutSec * 1000); } catch (Throwable ignored) {}
                }

                // 4) готовим запрос
                try (PreparedStatement ps = c.prepareStatement(req.sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY)) {
                    if (req.fetchSize != null) {
                        try { ps.setFetchSize(req.fetchSize); } catch (Throwable ignored) {}
                    }
                    // Rows beyond this limit are dropped by the driver, so the CSV is silently
                    // truncated rather than failing.
                    if (req.maxRows != null) ps.setMaxRows(req.maxRows);

                    // Returns true only when the first result is a ResultSet, which is the signal
                    // for the CSV path.
                    boolean hasResult = ps.execute();

                    // 5) если это не SELECT — вернём rowsAffected
                    if (!hasResult) {
                        // When no ResultSet is returned, getUpdateCount reports the affected row
                        // count, or -1 if there is no update count.
                        System.out.println("{\"ok\":true,\"rowsAffected\":" + ps.getUpdateCount() + "}");
                        System.exit(0);
                    }

                    // 6) это SELECT — требуем outFile и пишем CSV
                    if (req.outFile == null || req.outFile.isBlank()) {
                        // The statement has already executed at this point. A row-returning query
                        // without outFile has still run against the database before it is reported
                        // as a config error with exit code 2.
                        throw new IllegalArgumentException("outFile is required for SELECT statements");
                    }
                    Path out = Paths.get(req.outFile);
                    try (ResultSet rs = ps.getResultSet()) {
                        CsvWriter.write(rs, out);
                    }

                    // Printed only after CsvWriter returns, so a success line means the file was
                    // fully written.
                    System.out.println("{\"ok\":true}");
                }
            }
            System.exit(0);

        } catch (IllegalArgumentException e) {
            // Catch order matters. SQLTimeoutException must come before SQLException. Jackson
            // parse errors are IOExceptions, so malformed JSON ends with kind "io" and exit code
            // 5.
            stderrJson("config", e.getMessage());
            System.exit(2);
        } catch (SQLTimeoutException e) {
            stderrJson("timeout", e.getMessage());
            System.exit(3);
        } catch (SQLException e) {
            stderrJson("sql", e.getMessage());
            System.exit(4);
        } catch (IOException e) {
            stderrJson("io", e.getMessage());
            System.exit(5);
        } catch (Exception e) {
            stderrJson("fatal", e.toString());
            System.exit(1);
        }
    }

    private static void validate(ProxyRequest r) {
        // Covers a request body that is the JSON literal null, which Jackson maps to a null
        // object.
        if (r == null) throw new IllegalArgumentException("Empty request");
        if (r.url == null || r.url.isBlank()) throw new IllegalArgumentException("url is required");
        if (r.sql == null || r.sql.isBlank()) throw new IllegalArgumentException("sql is required");
    }

    private static String choosePassword(String password, String passEnv) {
        // An explicit password takes precedence over passEnv. Blank values count as absent at each
        // step. A null result means no password property is set.
        if (password != null && !password.isBlank()) return password;
        if (passEnv != null && !passEnv.isBlank()) {
            String v = System.getenv(passEnv);
            if (v != null && !v.isBlank()) return v;
        }
        return null;
    }

    private static void stderrJson(String kind, String msg) {
        // Экранируем обратные слэши и переводы строк, чтобы вывод оставался валидным JSON
        String m = msg == null ? "" : msg.replace("\\", "\\\\").replace("\"", "'").replace("\r", " ").replace("\n", " ");
        System.err.println("{\"ok\":false,\"kind\":\"" + kind + "\",\"error\":\"" + m + "\"}");
    }

    // ===== Загрузка внешних JDBC-драйверов =====
    private static void loadExternalDrivers() {
        try {
            // 1) Путь к папке с драйверами:
            // - Если задана переменная окружения JDBC_PROXY_DRIVERS → используем её.
            // - Иначе используем относительный путь "drivers".
            String envPath = System.getenv("JDBC_PROXY_DRIVERS");
            Path driversDir;

            if (envPath != null && !envPath.isBlank()) {
                driversDir = Paths.get(envPath);
                // Diagnostics go to stderr, so stderr may hold plain-text lines before the final
                // JSON error line.
                System.err.println("Using JDBC drivers folder from env: " + driversDir);
            } else {
                driversDir = Paths.get("drivers");
                System.err.println("Using default JDBC drivers folder: " + driversDir);
            }
            // Если папка не существует — возвращаем управление обратно, встроенные драйверы остаются.
            if (!Files.isDirectory(driversDir)) {
                System.err.println("No drivers directory found: " + driversDir.toAbsolutePath());
                return;
            }

            // Берём все .jar из папки
            try (Stream<Path> files = Files.list(driversDir)) {
                files.filter(p -> p.toString().toLowerCase().endsWith(".jar"))
                        .forEach(jar -> {
                            try {
                                // "Открываем" JAR как отдельный класслоадер
                                URLClassLoader cl = new URLClassLoader(new URL[]{jar.toUri().toURL()}, Main.class.getClassLoader());
                                // Сервис-поиск: находим в этом jar классы, реализующие java.sql.Driver
                                ServiceLoader.load(Driver.class, cl).forEach(driver -> {
                                    try {
                                        // Регистрируем обёртку, иначе DriverManager может не принять чужой класслоадер
                                        DriverManager.registerDriver(new DriverShim(driver));
                                        System.err.println("Loaded external driver: " + driver.getClass().getName());
                                    } catch (SQLException e) {
                                        System.err.println("Failed to register driver " + driver + ": " + e);
                                    }
                                });
                            } catch (Exception e) {
                                // A bad jar is logged and skipped, and the remaining jars are
                                // still processed.
                                System.err.println("Failed to load driver jar: " + jar + " -> " + e);
                            }
                        });
            }
        } catch (Exception ignored) {
            // Если что-то пошло не так — не критично.
        }
    }

    /** Обёртка драйвера, чтобы DriverManager принял драйвер из внешнего класслоадера. */
    private static final class DriverShim implements Driver {
        /**
         * Every Driver method forwards to this delegate. The shim's own class comes from the
         * application loader, which passes DriverManager's caller-visibility check.
         */
        private final Driver d;
        private DriverShim(Driver d) { this.d = d; }
        @Override public boolean acceptsURL(String url) throws SQLException { return d.acceptsURL(url); }
        @Override public Connection connect(String url, Properties info) throws SQLException { return d.connect(url, info); }
        @Override public int getMajorVersion() { return d.getMajorVersion(); }
        @Override public int getMinorVersion() { return d.getMinorVersion(); }
        @Override public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException { return d.getPropertyInfo(url, info); }
        @Override public boolean jdbcCompliant() { return d.jdbcCompliant(); }
        @Override public Logger getParentLogger() throws SQLFeatureNotSupportedException { return d.getParentLogger(); }
    }
}
