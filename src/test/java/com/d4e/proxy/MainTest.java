/*
 * Runs Main the way a user does: in a separate JVM, with the request serialized as JSON on its
 * stdin, checking the exit code and the last line of output. The H2 jar is stripped from the child
 * classpath and copied into a per-test jdbc folder named by JDBC_PROXY_DRIVERS, so the driver
 * loads only through that folder. The tests expect exit code 0 on success, 2 for config errors, 4
 * for SQL errors and 5 for I/O errors.
 */
package com.d4e.proxy;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Main запускается как у пользователя: отдельная JVM, JSON в stdin; H2 приходит только через папку драйверов. */
class MainTest {
    @TempDir
    Path dir;
    private Path drivers;

    @BeforeEach
    void copyH2() throws Exception {
        // The temp dir is new for each test, so createDirectory never meets an existing folder.
        drivers = Files.createDirectory(dir.resolve("jdbc"));
        Files.copy(h2Jar(), drivers.resolve("h2.jar"));
    }

    @Test
    void insertAnswersRowsAffected() throws Exception {
        run(request("CREATE TABLE t(id INT, v VARCHAR(20))"), 0);
        // One multi-row INSERT reports the total count, here 2.
        assertEquals("{\"ok\":true,\"rowsAffected\":2}", run(request("INSERT INTO t VALUES (1, 'a'), (2, 'b')"), 0));
    }

    @Test
    void passwordComesFromPassEnvAndWrongOneIsSqlError() throws Exception {
        ProxyRequest r = request("CREATE TABLE t(id INT)");
        r.passEnv = "PROXY_PWD";
        // The first connection creates the database under password "secret", which is read from
        // the variable named by passEnv rather than from the JSON.
        assertEquals("{\"ok\":true,\"rowsAffected\":0}", run(r, 0, passEnv("secret")));
        r.sql = "DROP TABLE t";
        // The same database rejects "wrong", and a failed login is reported as an SQL error.
        assertTrue(run(r, 4, passEnv("wrong")).contains("\"kind\":\"sql\""));
    }

    @Test
    void missingUrlOrOutFileIsConfigError() throws Exception {
        ProxyRequest r = request("SELECT 1");
        // The URL is set but a SELECT has no outFile.
        assertTrue(run(r, 2).contains("\"kind\":\"config\",\"error\":\"outFile is required"));
        r.url = null;
        // With both url and outFile missing, url is reported, so url is checked first.
        assertTrue(run(r, 2).contains("\"kind\":\"config\",\"error\":\"url is required"));
    }

    @Test
    void withoutDriversFolderH2IsNotFound() throws Exception {
        // An empty map leaves no JDBC_PROXY_DRIVERS variable, so H2 cannot be loaded.
        assertTrue(run(request("SELECT 1"), 4, Map.of()).contains("\"kind\":\"sql\""));
    }

    @Test
    void selectWritesCsvAndMaxRowsLimitsIt() throws Exception {
        run(request("CREATE TABLE t(id INT, v VARCHAR(20))"), 0);
        run(request("INSERT INTO t VALUES (1, 'a,b'), (2, 'say \"hi\"'), (3, 'x\ny'), (4, NULL)"), 0);
        ProxyRequest r = request("SELECT id AS \"n\", v FROM t ORDER BY id");
        Path out = dir.resolve("out.csv");
        r.outFile = out.toString();
        assertEquals("{\"ok\":true}", run(r, 0));
        // The quoted alias keeps "n" in lowercase, while H2 reports unquoted v as "V". The comma
        // and LF values are quoted, quotes are doubled, and NULL becomes an empty field.
        assertEquals("n,V\r\n1,\"a,b\"\r\n2,\"say \"\"hi\"\"\"\r\n3,\"x\ny\"\r\n4,\r\n", Files.readString(out));
        r.maxRows = 1;
        // This run overwrites out.csv with only the first row.
        run(r, 0);
        assertEquals("n,V\r\n1,\"a,b\"\r\n", Files.readString(out));
    }

    @Test
    void outFileInMissingFolderIsIoError() throws Exception {
        ProxyRequest r = request("SELECT 1");
        r.outFile = dir.resolve("missing").resolve("out.csv").toString();
        // The parent folder is not created, so the writer fails with exit code 5.
        assertTrue(run(r, 5).contains("\"kind\":\"io\""));
    }

    private ProxyRequest request(String sql) {
        ProxyRequest r = new ProxyRequest();
        // A file-based database under dir lets successive child JVMs see the same tables.
        r.url = "jdbc:h2:" + dir.resolve("db");
        r.user = "sa";
        r.sql = sql;
        return r;
    }

    private Map<String, String> passEnv(String password) {
        return Map.of("JDBC_PROXY_DRIVERS", drivers.toString(), "PROXY_PWD", password);
    }

    private String run(ProxyRequest r, int exitCode) throws Exception {
        return run(r, exitCode, Map.of("JDBC_PROXY_DRIVERS", drivers.toString()));
    }

    /** Запускает Main, проверяет код выхода; возвращает последнюю строку stdout (успех) или stderr (ошибка). */
    private String run(ProxyRequest r, int exitCode, Map<String, String> env) throws Exception {
        String h2 = h2Jar().toString();
        String cp = Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
                .filter(p -> !p.equals(h2)).collect(Collectors.joining(File.pathSeparator));
        Path stdout = dir.resolve("stdout"), stderr = dir.resolve("stderr");
        ProcessBuilder pb = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", cp, "com.d4e.proxy.Main").directory(dir.toFile())
                .redirectOutput(stdout.toFile()).redirectError(stderr.toFile());
        // Removing the inherited value ensures that only env decides whether a drivers folder
        // exists.
        pb.environment().remove("JDBC_PROXY_DRIVERS");
        pb.environment().putAll(env);
        Process p = pb.start();
        // Closing stdin marks the end of the JSON for the child.
        try (var in = p.getOutputStream()) {
            in.write(new ObjectMapper().writeValueAsBytes(r));
        }
        int code = p.waitFor();
        List<String> lines = Files.readAllLines(code == 0 ? stdout : stderr, StandardCharsets.UTF_8);
        // The assertion message carries stderr, so a wrong exit code shows the child's error.
        assertEquals(exitCode, code, String.join("\n", Files.readAllLines(stderr)));
        return lines.get(lines.size() - 1);
    }

    private static Path h2Jar() throws Exception {
        return Path.of(org.h2.Driver.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    }
}
