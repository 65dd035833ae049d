/*
 * Checks under Robolectric that BinderConverter.INSTANCE turns an IBinder into an interface over
 * that same binder, passes null through as null, and throws ClassCastException for an argument
 * that is not a binder.
 */
package io.appmetrica.analytics.identifiers.impl;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.os.Binder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** BinderConverter.kt (built by the Kotlin plugin): a bound service's binder becomes its interface. */
@RunWith(RobolectricTestRunner.class)
public class BinderConverterTest {

    @Test
    public void binderBecomesItsInterfaceNullStaysNullAnythingElseIsRefused() {
        Binder binder = new Binder();
        // assertSame shows the wrapper holds this very binder.
        assertSame(binder, BinderConverter.INSTANCE.invoke(binder).asBinder());
        assertNull(BinderConverter.INSTANCE.invoke(null));
        assertThrows(ClassCastException.class, () -> BinderConverter.INSTANCE.invoke("not a binder"));
    }
}
