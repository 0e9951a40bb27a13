/*
 * Marker interface with no members; the event bus only carries its implementations.
 */
package com.elrinix.linkbox.common.event

interface GoxBoxEvent
