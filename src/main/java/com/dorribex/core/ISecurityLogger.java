package com.dorribex.core;

/**
 * Receives user actions for a security log; storage is up to implementations.
 */
public interface ISecurityLogger {
    /**
     * Зарегистрировать действие пользователя
     * @param user пользователь
     * @param category категория
     * @param message короткое сообщение
     * @param details подробные данные
     */
    void register(String user, String category, String message, String details);
}
