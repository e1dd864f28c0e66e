/*
 * Exposes the Partner id property as a reusable reflective getter.
 */
package com.syvator.app.ui

import com.syvator.app.data.Partner
import kotlin.reflect.KProperty1

internal val PartnerIdGetter: KProperty1<Partner, Long> = Partner::id
