/* Stand-in for Play services' ResultCallback: b(result) gets the result of a call. */
package j0;

public interface k_2<R> {
    void b(R result);
}
