package jcuda.runtime;

/** Stand-in for JCuda's cudaMemcpyKind: the copy directions the project uses. */
public class cudaMemcpyKind {
    public static final int cudaMemcpyHostToDevice = 1;
    public static final int cudaMemcpyDeviceToHost = 2;
}
