/*
 * Five plain status constants; their declaration order fixes each constant's ordinal.
 */
package com.elrinix.linkbox.common.bean

enum class GoxBoxStatus {
    Stopped, Starting, Started, Stopping, Default
}
