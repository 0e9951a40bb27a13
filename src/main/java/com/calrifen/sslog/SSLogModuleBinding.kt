package com.calrifen.sslog

/**
 * Marker for a module's log binding, e.g. SSVpnLogBinding.
 */
interface SSLogModuleBinding
