/*
 * A fixed set of three backend modes, so a `when` over it can be exhaustive.
 */
package de.calsatra

enum class BackendMode {
    AUTO,
    OEM_CAR_SERVICE,
    FM_RADIO_AIDL
}
