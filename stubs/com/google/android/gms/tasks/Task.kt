// Stand-in for Google's task library (com.google.android.gms:play-services-tasks), which no registry here
// serves: a Task with the getters that kotlinx-coroutines-play-services' await() reads, and a task that
// is already complete, with the result or the exception of the work that the Firebase stand-ins hand it.
package com.google.android.gms.tasks

abstract class Task<TResult> {
    abstract val isComplete: Boolean
    abstract val isCanceled: Boolean
    abstract val result: TResult
    abstract val exception: Exception?
}

internal fun <T> completedTask(work: () -> T): Task<T> =
    try {
        CompletedTask(work(), null)
    } catch (e: Exception) {
        CompletedTask(null, e)
    }

private class CompletedTask<T>(private val value: T?, override val exception: Exception?) : Task<T>() {
    override val isComplete get() = true
    override val isCanceled get() = false

    @Suppress("UNCHECKED_CAST")
    override val result: T
        get() = if (exception == null) value as T else throw IllegalStateException(exception)
}
