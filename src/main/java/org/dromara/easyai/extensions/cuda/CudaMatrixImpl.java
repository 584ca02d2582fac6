/*
 * Implements the CudaMatrix interface by converting each Matrix to a float array in the layout the
 * GPU helper expects, running that helper and writing or wrapping the result. init must run before
 * any operation, because it brings up the CUDA runtime, legacy cuBLAS, cuDNN and JCudax.
 */
package org.dromara.easyai.extensions.cuda;

import java.util.List;

import jcuda.jcublas.JCublas;
import jcuda.jcudnn.JCudnn;
import jcuda.runtime.JCuda;

import org.dromara.easyai.matrixTools.CudaMatrix;
import org.dromara.easyai.matrixTools.Matrix;
import org.dromara.jcudax.JCudax;

public class CudaMatrixImpl implements CudaMatrix {

    static {
        // Printed once, when the class is loaded.
        System.out.println("EasyAI CUDA-12.0.0 extensions loaded.");
    }

    public void init() throws Exception {
        JCuda.initialize();
        JCublas.cublasInit();
        JCudnn.initialize();
        JCudax.initialize();
        System.out.println("EasyAI CUDA-12.0.0 extensions init success.");
    }

    public void destroy() throws Exception {
        // Only legacy cuBLAS is shut down here.
        JCublas.cublasShutdown();
    }

    @Override
    public void softMax(Matrix a) throws Exception {
        // Row-major order makes cuDNN's per-instance softmax normalise each row; the result is
        // written back into a.
        float[] h_A = MatrixUtil.toRowMajorArray(a);
        float[] h_C = CudaFp32Util.matrixSoftmax(h_A, a.getX(), a.getY());
        MatrixUtil.setRowMajorArray(a, h_C);
    }

    @Override
    public Matrix matrixSoftMaxPd(Matrix qkt, Matrix errorMatrix, float wordVectorDimension) throws Exception {
        float[] h_qkt = MatrixUtil.toRowMajorArray(qkt);
        float[] h_errorMatrix = MatrixUtil.toRowMajorArray(errorMatrix);
        float[] h_grMatrix = new float[qkt.getX() * qkt.getY()];
        CudaFp32Util.matrixSoftMaxPd(h_qkt, h_errorMatrix,
                h_grMatrix,
                qkt.getX(), qkt.getY(), wordVectorDimension);
        // The gradient is returned as a new matrix with qkt's shape.
        return MatrixUtil.rowMajorArrayToMatrix(h_grMatrix, qkt.getX(), qkt.getY());
    }

    @Override
    public Matrix mulMatrix(Matrix a, Matrix b) throws Exception {

        // getCudaMatrix is used as the column-major input to the GEMM; the result is a.getX() ×
        // b.getY().
        float[] h_A = a.getCudaMatrix();
        float[] h_B = b.getCudaMatrix();
        float[] h_C = CudaFp32Util.matrixMulMatrix(h_A, h_B, a.getX(), a.getY(), b.getY());

        Matrix res = new Matrix(a.getX(), b.getY());
        res.setCudaMatrix(h_C,a.getX(),b.getY());

        return res;
    }

    @Override
    public List<Matrix> mulMatrix(List<Matrix> list1, List<Matrix> list2) throws Exception {
        // A null list or lists of unequal length give null instead of an exception.
        if (null == list1 || null == list2 || list1.size() != list2.size()) {
            return null;
        }
        return CudaFp32Util.matrixMulMatrix(list1, list2, list1.size());
    }

    @Override
    public void mathAdd(Matrix a, float scalar) throws Exception {
        float[] h_A = a.getCudaMatrix();
        float[] h_C = CudaFp32Util.matrixAddScalar(h_A, scalar, a.getX(), a.getY());
        a.setCudaMatrix(h_C,a.getX(),a.getY());
    }

    @Override
    public void mathSub(Matrix a, float scalar) throws Exception {
        //同加减法
        float[] h_A = a.getCudaMatrix();
        // Subtraction is addition of the negated scalar.
        float[] h_C = CudaFp32Util.matrixAddScalar(h_A, -scalar, a.getX(), a.getY());
        a.setCudaMatrix(h_C,a.getX(),a.getY());
    }

    @Override
    public void mathMul(Matrix a, float scalar) throws Exception {
        float[] h_A = a.getCudaMatrix();
        float[] h_C = CudaFp32Util.matrixScale(h_A,scalar, a.getX(), a.getY());
        a.setCudaMatrix(h_C,a.getX(),a.getY());
    }

    @Override
    public void mathDiv(Matrix a, float scalar) throws Exception {
        float[] h_A = a.getCudaMatrix();
        // Division multiplies by 1/scalar; a scalar of 0 makes the factor Infinity.
        float[] h_C = CudaFp32Util.matrixScale(h_A,1/scalar, a.getX(), a.getY());
        // The scaled array is stored through setColumnMajorArray.
        MatrixUtil.setColumnMajorArray(a, h_C);
    }
}
