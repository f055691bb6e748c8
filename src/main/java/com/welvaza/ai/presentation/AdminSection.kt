/*
 * Enumerates the admin panel sections in declaration order, each with a Russian label.
 */
package com.welvaza.ai.presentation

enum class AdminSection(val label: String) {
    Overview("Обзор"),
    Users("Пользователи"),
    Providers("Провайдеры"),
    Models("Модели"),
    Plans("Тарифы"),
    Settings("Настройки"),
    Jobs("Задачи"),
}
