/*
 * Performs on the CPU the cuDNN calls the project makes. Creating handles and descriptors
 * allocates nothing here.
 */
package jcuda.jcudnn;

import jcuda.Pointer;

/**
 * Stand-in for JCuda's cuDNN API on a machine without a GPU: the calls the project makes, the
 * softmax done on the CPU over the memory behind the pointers (see Pointer).
 */
public class JCudnn {

    private static final int CUDNN_STATUS_SUCCESS = 0;
    private static final int CUDNN_STATUS_NOT_SUPPORTED = 9;

    public static void initialize() {
    }

    public static int cudnnCreate(cudnnHandle handle) {
        return CUDNN_STATUS_SUCCESS;
    }

    public static int cudnnDestroy(cudnnHandle handle) {
        return CUDNN_STATUS_SUCCESS;
    }

    public static int cudnnCreateTensorDescriptor(cudnnTensorDescriptor tensorDesc) {
        return CUDNN_STATUS_SUCCESS;
    }

    public static int cudnnDestroyTensorDescriptor(cudnnTensorDescriptor tensorDesc) {
        return CUDNN_STATUS_SUCCESS;
    }

    public static int cudnnSetTensor4dDescriptor(cudnnTensorDescriptor tensorDesc, int format, int dataType,
                                                 int n, int c, int h, int w) {
        tensorDesc.n = n;
        tensorDesc.c = c;
        tensorDesc.h = h;
        tensorDesc.w = w;
        return CUDNN_STATUS_SUCCESS;
    }

    /** y = alpha·softmax(x) + beta·y, each of the n instances normalised over its c·h·w floats. */
    public static int cudnnSoftmaxForward(cudnnHandle handle, int algo, int mode, Pointer alpha,
                                          cudnnTensorDescriptor xDesc, Pointer x, Pointer beta,
                                          cudnnTensorDescriptor yDesc, Pointer y) {
        // Any other algorithm or mode gives not-supported in this stub, unlike cuDNN, which also
        // runs the fast and log algorithms and channel mode.
        if (algo != cudnnSoftmaxAlgorithm.CUDNN_SOFTMAX_ACCURATE || mode != cudnnSoftmaxMode.CUDNN_SOFTMAX_MODE_INSTANCE) {
            return CUDNN_STATUS_NOT_SUPPORTED;
        }
        long size = (long) xDesc.c * xDesc.h * xDesc.w;
        float a = alpha.getFloat(0);
        float b = beta.getFloat(0);
        for (long start = 0; start < xDesc.n * size; start += size) {
            float max = Float.NEGATIVE_INFINITY;
            for (long i = start; i < start + size; i++) {
                max = Math.max(max, x.getFloat(i));
            }
            double sum = 0;
            for (long i = start; i < start + size; i++) {
                sum += Math.exp(x.getFloat(i) - max);
            }
            for (long i = start; i < start + size; i++) {
                float softmax = (float) (Math.exp(x.getFloat(i) - max) / sum);
                y.setFloat(i, b == 0 ? a * softmax : a * softmax + b * y.getFloat(i));
            }
        }
        return CUDNN_STATUS_SUCCESS;
    }
}
