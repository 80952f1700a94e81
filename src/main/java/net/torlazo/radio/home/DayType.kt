/*
 * Two-valued day category; TimeContext.at maps Saturday and Sunday to WEEKEND, every other day to
 * WEEKDAY.
 */
package net.torlazo.radio.home

enum class DayType { WEEKDAY, WEEKEND }
