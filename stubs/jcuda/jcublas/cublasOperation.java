package jcuda.jcublas;

/** Stand-in for JCuda's cublasOperation: the operation the project uses. */
public class cublasOperation {
    public static final int CUBLAS_OP_N = 0;
}
