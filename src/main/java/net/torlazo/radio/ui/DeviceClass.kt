/*
 * Two device classes. DeviceClassifier picks Tablet at a smallest width of 600dp or more.
 */
package net.torlazo.radio.ui

enum class DeviceClass {
    Phone,
    Tablet,
}
