// Stand-in for the AppMetrica identifiers module's AIDL interface IdentifierService, which
// BinderConverter.kt turns a bound service's binder into. No method of it is called.
package io.appmetrica.analytics.identifiers.impl;

import android.os.IBinder;
import android.os.IInterface;

public interface IdentifierService extends IInterface {

    abstract class Stub {

        private static final String DESCRIPTOR = "io.appmetrica.analytics.identifiers.impl.IdentifierService";

        public static IdentifierService asInterface(final IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IdentifierService) {
                return (IdentifierService) local;
            }
            return new IdentifierService() {
                @Override
                public IBinder asBinder() {
                    return obj;
                }
            };
        }
    }
}
