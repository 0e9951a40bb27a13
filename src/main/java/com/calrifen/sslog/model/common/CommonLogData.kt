/*
 * Declares an empty class with no properties, constructor parameters or methods.
 */
package com.calrifen.sslog.model.common

class CommonLogData
