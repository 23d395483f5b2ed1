/*
 * Calls subscribeActual with a fresh holder and returns whatever Disposable the holder has by the
 * time that call returns, so only a synchronous delivery is seen.
 */
package app.reactive;

import results.ResultHolder;

import callbacks.Observable;

import disposables.Disposable;

import observers.Observer;

public abstract class SingleResultObservable<T> extends Observable<T> {
    // Subscribes a holder and returns the Disposable it received.
    public final Disposable firstValue() {
        final ResultHolder holder = new ResultHolder();
        subscribeActual(holder);
        return holder.value;
    }

    public abstract void subscribeActual(Observer<? super Disposable> observer);
}
