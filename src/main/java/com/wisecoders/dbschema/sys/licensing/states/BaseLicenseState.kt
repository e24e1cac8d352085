package com.wisecoders.dbschema.sys.licensing.states

/** A licence state: which licensed features are on. */
open class BaseLicenseState(val pro: Boolean, val architect: Boolean)
