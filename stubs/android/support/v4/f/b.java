// Stand-in for the support library's ArraySet as the app's bundled, shortened build names it
// (android.support.v4.f.b); java.util.HashSet does the work.
package android.support.v4.f;

import java.util.HashSet;

public class b<E> extends HashSet<E> {
}
