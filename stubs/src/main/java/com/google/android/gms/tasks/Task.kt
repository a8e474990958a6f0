/*
 * Stand-in for Google Play services' Task API: every task of these stand-ins is made already
 * complete, so its listeners run at once.
 */
package com.google.android.gms.tasks

class Task<T> private constructor(val result: T?, val exception: Exception?) {
    val isSuccessful: Boolean get() = exception == null

    fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T> = apply { listener.onComplete(this) }

    fun addOnSuccessListener(listener: OnSuccessListener<T>): Task<T> =
        apply { if (isSuccessful) listener.onSuccess(result) }

    fun addOnFailureListener(listener: OnFailureListener): Task<T> = apply { exception?.let(listener::onFailure) }

    companion object {
        fun <T> forResult(result: T?): Task<T> = Task(result, null)
        fun <T> forException(exception: Exception): Task<T> = Task(null, exception)
    }
}

fun interface OnCompleteListener<T> { fun onComplete(task: Task<T>) }

fun interface OnSuccessListener<T> { fun onSuccess(result: T?) }

fun interface OnFailureListener { fun onFailure(exception: Exception) }
