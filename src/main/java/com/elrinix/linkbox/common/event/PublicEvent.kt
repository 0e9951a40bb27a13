/*
 * Marker subtype of GoxBoxEvent with no members, so it travels on the same bus.
 */
package com.elrinix.linkbox.common.event

interface PublicEvent : GoxBoxEvent
