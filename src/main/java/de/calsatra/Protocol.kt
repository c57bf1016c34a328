/*
 * Enumerates three protocol settings: AUTO, V1 and V2.
 */
package de.calsatra

enum class Protocol { AUTO, V1, V2 }
