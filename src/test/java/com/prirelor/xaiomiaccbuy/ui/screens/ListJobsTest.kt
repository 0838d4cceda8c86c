/*
 * Robolectric tests for the list screens' helpers: the product and transaction orderings, the
 * lazy-list key and content-type lookups, the DisposableEffect results that remove Firestore
 * listeners, and the press gesture that shows a credential. The press test feeds
 * trackCredentialPress hand-built pointer events through a channel and checks the visibility state
 * after each event.
 */
package com.prirelor.xaiomiaccbuy.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.platform.ViewConfiguration
import androidx.compose.ui.unit.IntSize
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.prirelor.xaiomiaccbuy.models.Product
import com.prirelor.xaiomiaccbuy.models.Transaction
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ListJobsTest {
    private fun at(seconds: Long) = Timestamp(seconds, 0)

    @Test
    fun productsListAvailableFirstThenNewest() {
        val soldOld = Product(isSoldOut = true, soldAt = at(10))
        val soldNew = Product(isSoldOut = true, soldAt = at(5), submittedAt = at(1), createdAt = at(90))
        // The product's date is the first present of soldAt, submittedAt and createdAt: here 30,
        // not the later createdAt.
        val submitted = Product(submittedAt = at(30), createdAt = at(1))
        val created = Product(createdAt = at(20))
        val undated = Product()
        val products = listOf(undated, soldNew, created, soldOld, submitted)

        // Available products come first. soldNew sorts by its soldAt 5, after soldOld's 10, even
        // though its createdAt is 90. The undated product comes after the dated available ones.
        assertEquals(
            listOf(submitted, created, undated, soldOld, soldNew),
            products.sortedWith(SoldAtDescendingComparator(SoldOutComparator()))
        )
    }

    @Test
    fun transactionsListNewestFirst() {
        val old = Transaction(at(1))
        val new = Transaction(at(2))
        val undated = Transaction()
        // A transaction with no submittedAt sorts after the dated ones.
        assertEquals(listOf(new, old, undated), listOf(old, undated, new).sortedWith(TransactionSubmittedAtDescending()))
    }

    @Test
    fun lazyListLookupsReadTheItemAtThePosition() {
        val items = listOf("alpha", "beta")
        // Both lookups apply their function to the item at the given index: index 1 gives "BETA",
        // and index 0 gives 5, the length of "alpha".
        assertEquals("BETA", ItemKeyLookup<String>({ it.uppercase() }, items)(1))
        assertEquals(5, ItemContentTypeLookup<String>({ it.length }, items)(0))
        assertNull(ItemKeyNull("alpha"))
    }

    @Test
    fun disposersStopTheirSnapshots() {
        val doc = FirebaseFirestore.getInstance().collection("products").document("phone")
        var snapshots = 0
        fun listen(): ListenerRegistration = doc.addSnapshotListener { _, _ -> snapshots++ }
        // Seven listeners are registered: ListenersDisposable holds two, while
        // ListenerDisposer21(null) and NoOpDisposable hold none.
        val disposers: List<DisposableEffectResult> = listOf(
            ListenerDisposer21(listen()), ListenerDisposer21(null), ListenerDisposer39(listen()),
            ListenerDisposer43(listen()), ListenerDisposer65(listen()), ProductsListenerDisposer(listen()),
            ListenersDisposable(listen(), listen()), NoOpDisposable()
        )
        doc.set(mapOf("price" to 1))
        // Each of the 7 listeners fires twice, once when it is registered and once for the write,
        // giving 14.
        assertEquals(14, snapshots)

        disposers.forEach { it.dispose() }
        doc.set(mapOf("price" to 2))
        // After every dispose, a further write reaches no listener; the null registration and
        // NoOpDisposable dispose without throwing.
        assertEquals(14, snapshots)
    }

    @Test
    fun credentialPressShowsTheValueOnlyWhileHeld() = runBlocking {
        // Unlimited, so send never suspends the test while the tracker has not yet consumed an
        // event.
        val events = Channel<Boolean>(Channel.UNLIMITED)
        var last = false
        val pointer = object : AwaitPointerEventScope {
            override val size = IntSize(100, 100)
            override val viewConfiguration: ViewConfiguration get() = error("not read by a press")
            override var currentEvent = PointerEvent(emptyList())
            override val density = 1f
            override val fontScale = 1f

            override suspend fun awaitPointerEvent(pass: PointerEventPass): PointerEvent {
                val pressed = events.receive()
                // The previous pressed state is passed in from last, so each event is a real down
                // or up transition rather than a repeated state.
                val change = PointerInputChange(PointerId(0), 0L, Offset(5f, 5f), pressed, 0L, Offset(5f, 5f), last, false)
                last = pressed
                return PointerEvent(listOf(change)).also { currentEvent = it }
            }
        }
        val visible = mutableStateOf(false)
        val tracking = launch { pointer.trackCredentialPress(visible) }

        // Two rounds show that the tracker keeps waiting for presses after a release.
        for (press in 1..2) {
            events.send(true)
            yield()
            assertTrue(visible.value)
            events.send(false)
            yield()
            assertFalse(visible.value)
        }
        // The tracker loops, so it must be cancelled or runBlocking would never return.
        tracking.cancel()
    }
}
