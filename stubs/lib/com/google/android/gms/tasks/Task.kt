// Stand-in for Google Play services' Task (not the real library): a result that is already known, handed to listeners.
package com.google.android.gms.tasks

fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}

class Task<T>(private val value: T?, private val error: Exception?) {
    val isSuccessful: Boolean get() = error == null
    val result: T? get() = value
    val exception: Exception? get() = error

    fun addOnCompleteListener(l: OnCompleteListener<T>): Task<T> = also { l.onComplete(it) }
}
