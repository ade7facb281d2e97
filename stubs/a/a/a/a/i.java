// Stand-in for the crash-reporting framework's kit type: the base of every kit handed to c_2.a.
package a.a.a.a;

public abstract class i {
}
