/*
 * Abstract subclass of PageBar that adds no members or behaviour.
 */
package com.elrinix.proxy.app.ui

abstract class PageActivity : PageBar()
