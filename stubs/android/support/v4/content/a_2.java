// Stand-in for the support library's ContextCompat as the app's bundled, shortened build names it
// (android.support.v4.content.a_2); the real ContextCompat does the work.
package android.support.v4.content;

public class a_2 extends ContextCompat {
}
