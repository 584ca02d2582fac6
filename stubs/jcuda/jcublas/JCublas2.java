package jcuda.jcublas;

import jcuda.Pointer;
import jcuda.Sizeof;

/**
 * Stand-in for JCuda's cuBLAS v2 API on a machine without a GPU: the calls the project makes,
 * done on the CPU. alpha and beta are host pointers to one float each.
 */
public class JCublas2 {

    static final int CUBLAS_STATUS_SUCCESS = 0;
    private static final int CUBLAS_STATUS_INVALID_VALUE = 7;
    private static final int CUBLAS_STATUS_NOT_SUPPORTED = 15;

    public static int cublasCreate(cublasHandle handle) {
        return CUBLAS_STATUS_SUCCESS;
    }

    public static int cublasDestroy(cublasHandle handle) {
        return CUBLAS_STATUS_SUCCESS;
    }

    /** batchCount Sgemms, each matrix stride floats after the one before. */
    public static int cublasSgemmStridedBatched(cublasHandle handle, int transa, int transb, int m, int n, int k,
                                                Pointer alpha, Pointer A, int lda, long strideA,
                                                Pointer B, int ldb, long strideB, Pointer beta,
                                                Pointer C, int ldc, long strideC, int batchCount) {
        int status = CUBLAS_STATUS_SUCCESS;
        for (int i = 0; i < batchCount && status == CUBLAS_STATUS_SUCCESS; i++) {
            status = sgemm(transa, transb, m, n, k, alpha.getFloat(0),
                    A.withByteOffset(i * strideA * Sizeof.FLOAT), lda,
                    B.withByteOffset(i * strideB * Sizeof.FLOAT), ldb, beta.getFloat(0),
                    C.withByteOffset(i * strideC * Sizeof.FLOAT), ldc);
        }
        return status;
    }

    /** Aarray, Barray and Carray hold batchCount device addresses each. */
    public static int cublasSgemmBatched(cublasHandle handle, int transa, int transb, int m, int n, int k,
                                         Pointer alpha, Pointer Aarray, int lda, Pointer Barray, int ldb,
                                         Pointer beta, Pointer Carray, int ldc, int batchCount) {
        int status = CUBLAS_STATUS_SUCCESS;
        for (int i = 0; i < batchCount && status == CUBLAS_STATUS_SUCCESS; i++) {
            status = sgemm(transa, transb, m, n, k, alpha.getFloat(0), Aarray.getPointer(i), lda,
                    Barray.getPointer(i), ldb, beta.getFloat(0), Carray.getPointer(i), ldc);
        }
        return status;
    }

    /** C = alpha·A·B + beta·C, column-major; C is not read when beta is 0. */
    static int sgemm(int transa, int transb, int m, int n, int k, float alpha, Pointer A, int lda,
                     Pointer B, int ldb, float beta, Pointer C, int ldc) {
        if (transa < 0 || transa > 2 || transb < 0 || transb > 2) {
            return CUBLAS_STATUS_INVALID_VALUE;
        }
        if (transa != cublasOperation.CUBLAS_OP_N || transb != cublasOperation.CUBLAS_OP_N) {
            return CUBLAS_STATUS_NOT_SUPPORTED;
        }
        for (int j = 0; j < n; j++) {
            for (int i = 0; i < m; i++) {
                float sum = 0;
                for (int l = 0; l < k; l++) {
                    sum += A.getFloat(i + (long) l * lda) * B.getFloat(l + (long) j * ldb);
                }
                long c = i + (long) j * ldc;
                C.setFloat(c, beta == 0 ? alpha * sum : alpha * sum + beta * C.getFloat(c));
            }
        }
        return CUBLAS_STATUS_SUCCESS;
    }
}
