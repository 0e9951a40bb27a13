/*
 * Lists seven alert kinds as plain enum constants carrying no data or behaviour.
 */
package com.elrinix.linkbox.common.bean

enum class GoxBoxAlert {
    RequestVPNPermission,
    RequestNotificationPermission,
    RequestLocationPermission,
    EmptyConfiguration,
    StartCommandServer,

    CreateService,
    StartService
}
