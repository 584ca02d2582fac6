package jcuda.runtime;

import jcuda.Pointer;

/**
 * Stand-in for JCuda's runtime API on a machine without a GPU: device memory lives in host memory
 * (see Pointer), and every call returns cudaSuccess.
 */
public class JCuda {

    private static final int cudaSuccess = 0;

    public static void initialize() {
    }

    public static int cudaMalloc(Pointer devPtr, long size) {
        devPtr.allocateDevice(size);
        return cudaSuccess;
    }

    public static int cudaFree(Pointer devPtr) {
        devPtr.freeDevice();
        return cudaSuccess;
    }

    /** The direction follows from the two pointers, so kind is not needed here. */
    public static int cudaMemcpy(Pointer dst, Pointer src, long count, int kind) {
        dst.copyFrom(src, count);
        return cudaSuccess;
    }

    public static int cudaMemset(Pointer devPtr, int value, long count) {
        devPtr.fill(value, count);
        return cudaSuccess;
    }
}
