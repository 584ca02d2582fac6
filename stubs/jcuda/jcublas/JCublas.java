package jcuda.jcublas;

import jcuda.Pointer;

/**
 * Stand-in for JCuda's legacy cuBLAS API on a machine without a GPU: the calls the project makes,
 * done on the CPU over the memory behind the pointers (see Pointer).
 */
public class JCublas {

    public static int cublasInit() {
        return JCublas2.CUBLAS_STATUS_SUCCESS;
    }

    public static int cublasShutdown() {
        return JCublas2.CUBLAS_STATUS_SUCCESS;
    }

    /** Copies a column-major rows×cols matrix from A to B, each with its own leading dimension. */
    public static int cublasSetMatrix(int rows, int cols, int elemSize, Pointer A, int lda, Pointer B, int ldb) {
        for (int j = 0; j < cols; j++) {
            for (int i = 0; i < rows; i++) {
                B.setFloat(i + (long) j * ldb, A.getFloat(i + (long) j * lda));
            }
        }
        return JCublas2.CUBLAS_STATUS_SUCCESS;
    }

    public static int cublasGetMatrix(int rows, int cols, int elemSize, Pointer A, int lda, Pointer B, int ldb) {
        return cublasSetMatrix(rows, cols, elemSize, A, lda, B, ldb);
    }

    /** C = alpha·A·B + beta·C; the legacy API reports no status, so a transa or transb other than 'n' does nothing. */
    public static void cublasSgemm(char transa, char transb, int m, int n, int k, float alpha, Pointer A, int lda,
                                   Pointer B, int ldb, float beta, Pointer C, int ldc) {
        JCublas2.sgemm(legacyOperation(transa), legacyOperation(transb), m, n, k, alpha, A, lda, B, ldb, beta, C, ldc);
    }

    public static void cublasSscal(int n, float alpha, Pointer x, int incx) {
        for (long i = 0; i < n; i++) {
            x.setFloat(i * incx, alpha * x.getFloat(i * incx));
        }
    }

    private static int legacyOperation(char trans) {
        return trans == 'n' || trans == 'N' ? cublasOperation.CUBLAS_OP_N : -1;
    }
}
