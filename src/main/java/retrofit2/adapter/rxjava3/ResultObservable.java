/*
 * Wraps an Observable of Retrofit responses so that subscribers receive Result values, and an
 * upstream failure arrives as an item rather than as a terminal error. Each subscription wraps the
 * downstream observer in a ResultObserver. Subscribe and complete signals pass straight through,
 * and each Response becomes a success Result.
 */
package retrofit2.adapter.rxjava3;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.exceptions.CompositeException;
import io.reactivex.rxjava3.exceptions.Exceptions;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;

import retrofit2.Response;

final class ResultObservable<T> extends Observable<Result<T>> {
  private final Observable<Response<T>> upstream;

  ResultObservable(Observable<Response<T>> upstream) {
    this.upstream = upstream;
  }

  @Override
  protected void subscribeActual(Observer<? super Result<T>> observer) {
    upstream.subscribe(new ResultObserver<>(observer));
  }

  private static class ResultObserver<R> implements Observer<Response<R>> {
    private final Observer<? super Result<R>> observer;

    ResultObserver(Observer<? super Result<R>> observer) {
      this.observer = observer;
    }

    @Override
    public void onNext(Response<R> response) {
      observer.onNext(Result.response(response));
    }

    @Override
    public void onComplete() {
      observer.onComplete();
    }

    @Override
    public void onError(Throwable e) {
      // An upstream error becomes one error Result followed by completion. If downstream onNext
      // throws, that throwable goes to onError instead. If onError throws too, fatal errors are
      // rethrown and both throwables are reported together to the global RxJava error handler.
      try {
        observer.onNext(Result.<R>error(e));
      } catch (Throwable e1) {
        try {
          observer.onError(e1);
        } catch (Throwable e2) {
          Exceptions.throwIfFatal(e2);
          RxJavaPlugins.onError(new CompositeException(e1, e2));
        }
        return;
      }
      observer.onComplete();
    }

    @Override
    public void onSubscribe(Disposable disposable) {
      observer.onSubscribe(disposable);
    }
  }
}
