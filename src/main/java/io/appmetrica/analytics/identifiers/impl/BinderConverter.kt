package io.appmetrica.analytics.identifiers.impl

import android.os.IBinder

// Turns a bound service's binder into its interface proxy.
internal object BinderConverter : (Any?) -> IdentifierService? {

    override fun invoke(value: Any?): IdentifierService? {
        // Null passes through as null; any non-binder value throws ClassCastException.
        return IdentifierService.Stub.asInterface(value as IBinder?)
    }
}
