package com.d4e.proxy;

import java.util.Map;

/** Входная структура запроса в прокси (приходит в stdin). */
public final class ProxyRequest {
    public String driver;

    // jdbc:...
    public String url;
    /**
     * A blank user is not sent to the driver.
     */
    public String user;

    // либо напрямую...
    public String password;

    // ...либо имя env-переменной, откуда взять пароль
    public String passEnv;

    // SQL-запрос
    public String sql;

    public Map<String, Object> params;

    // Путь для CSV (обязателен для SELECT)
    public String outFile;

    // Тюнинг производительности
    public Integer fetchSize;
    /**
     * Passed to setMaxRows, where 0 means no limit.
     */
    public Integer maxRows;     // ограничить число строк
    /**
     * Sets the login timeout, clamped to at least 1 s, and the network timeout in milliseconds.
     */
    public Integer timeoutSec;  // таймаут на подключение/запрос

    public String format;
}
