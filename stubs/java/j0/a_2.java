/* Stand-in for Play services' Api: b_2 is the client that an API runs its calls on. */
package j0;

public final class a_2 {
    private a_2() {
    }

    public interface b_2 {
    }
}
